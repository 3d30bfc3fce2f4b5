/*
 * Runs a SocketBridge on a free port in its own thread and checks two things. Two clients whose
 * requests arrive in interleaved pieces each get their own answer, and a client closed with a
 * reset doesn't end the others. send writes and then waits 200 ms so the bridge reads each piece
 * separately; receive reads single bytes until the blank-line separator and strips it off.
 */
package com.mellanix.baize.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.test.util.ReflectionTestUtils;

class SocketBridgeTest {

  @Test
  void eachConnectionKeepsItsOwnRequestsAndAResetEndsOnlyItsOwn() throws Exception {
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      // The server socket is opened only to learn a free port, then closed so the bridge can bind
      // it.
      port = free.getLocalPort();
    }
    SocketBridge bridge = new SocketBridge();
    ReflectionTestUtils.setField(bridge, "environment", new MockEnvironment().withProperty("socket.bridge.port", "" + port));
    Thread thread = new Thread(bridge::start);
    thread.start();
    // Gives the bridge time to bind before the clients connect.
    Thread.sleep(1000);
    try (Socket a = new Socket("localhost", port); Socket b = new Socket("localhost", port)) {
      send(a, "{\"id\":\"a\",");
      send(b, "{\"id\":\"b\",");
      send(a, "\"request\":\"tick\"}\r\n\r\n");
      send(b, "\"request\":\"tick\"}\r\n\r\n");
      // Answers end with the same separator and show their keys in sorted order.
      assertEquals("{\"code\":200,\"data\":\"pong\",\"id\":\"a\",\"request\":\"tick\"}", receive(a));
      assertEquals("{\"code\":200,\"data\":\"pong\",\"id\":\"b\",\"request\":\"tick\"}", receive(b));

      Socket reset = new Socket("localhost", port);
      send(reset, "{");
      // A linger of 0 makes close send a reset instead of a normal close, leaving an unfinished
      // request behind.
      reset.setSoLinger(true, 0);
      reset.close();
      Thread.sleep(300);
      // Connection a still works after the other client's reset.
      send(a, "{\"id\":\"c\",\"request\":\"tick\"}\r\n\r\n");
      assertEquals("{\"code\":200,\"data\":\"pong\",\"id\":\"c\",\"request\":\"tick\"}", receive(a));
    } finally {
      bridge.close();
      thread.join();
    }
  }

  private void send(Socket socket, String data) throws Exception {
    OutputStream out = socket.getOutputStream();
    out.write(data.getBytes(StandardCharsets.UTF_8));
    out.flush();
    Thread.sleep(200);
  }

  private String receive(Socket socket) throws Exception {
    socket.setSoTimeout(5000);
    InputStream in = socket.getInputStream();
    StringBuilder response = new StringBuilder();
    while (response.indexOf("\r\n\r\n") < 0) {
      // Casting each byte to a char is enough for ASCII answers like these.
      response.append((char) in.read());
    }
    // Drops the four separator characters.
    return response.substring(0, response.length() - 4);
  }
}
