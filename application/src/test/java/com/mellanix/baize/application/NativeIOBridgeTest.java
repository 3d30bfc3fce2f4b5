/*
 * Checks that NativeIOBridge.start returns once stdin ends: stdin is swapped for a one-line
 * stream, the call must finish within five seconds, and the real stdin is always put back
 * afterwards.
 */
package com.mellanix.baize.application;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class NativeIOBridgeTest {

  @Test
  void endOfStdinEndsTheBridge() {
    InputStream stdin = System.in;
    System.setIn(new ByteArrayInputStream("\n".getBytes()));
    try {
      assertTimeoutPreemptively(Duration.ofSeconds(5), () -> new NativeIOBridge().start());
    } finally {
      System.setIn(stdin);
    }
  }
}
