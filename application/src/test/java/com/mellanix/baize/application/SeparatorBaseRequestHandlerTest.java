/*
 * Tests SeparatorBaseRequestHandler, which collects written bytes and hands back each request
 * ended by a blank-line separator, keeping any unfinished rest for later writes. Each write call
 * returns the requests that have become complete so far.
 */
package com.mellanix.baize.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SeparatorBaseRequestHandlerTest {

  private final SeparatorBaseRequestHandler handler = new SeparatorBaseRequestHandler("\r\n\r\n", 1024);

  private List<String> write(String data) throws Exception {
    handler.write(data.getBytes(StandardCharsets.UTF_8));
    return handler.getRequests();
  }

  @Test
  void requestSplitAcrossWrites() throws Exception {
    assertEquals(List.of(), write("{\"id\":\"1\","));
    // A single CRLF isn't yet a separator; the next write's CRLF completes it.
    assertEquals(List.of(), write("\"request\":\"tick\"}\r\n"));
    assertEquals(List.of("{\"id\":\"1\",\"request\":\"tick\"}"), write("\r\n"));
  }

  @Test
  void severalRequestsInOneWrite() throws Exception {
    // C has no separator yet, so it waits and is joined to D on the next write.
    assertEquals(List.of("A", "B"), write("A\r\n\r\nB\r\n\r\nC"));
    assertEquals(List.of("CD"), write("D\r\n\r\n"));
  }

  @Test
  void characterCutBetweenWritesAfterARequest() throws Exception {
    // The character takes three UTF-8 bytes; cutting at byte 6 sends A, the separator and only the
    // first byte of it, so the handler must keep the partial character.
    byte[] bytes = "A\r\n\r\n中\r\n\r\n".getBytes(StandardCharsets.UTF_8);
    handler.write(Arrays.copyOfRange(bytes, 0, 6));
    assertEquals(List.of("A"), handler.getRequests());
    handler.write(Arrays.copyOfRange(bytes, 6, bytes.length));
    assertEquals(List.of("中"), handler.getRequests());
  }
}
