/*
 * Declares handleData, which takes a socket channel and received bytes, with an empty body.
 */
package com.mellanix.baize.application;

import java.nio.channels.SocketChannel;

public class LengthFieldBasedRequestHandler {

  public void handleData(SocketChannel channel, byte[] dataBytes) {
  }
}
