/*
 * Serves JSON requests over a localhost TCP socket, with every request and response ended by
 * "\r\n\r\n". start runs a selector loop on the calling thread. It accepts connections, attaches a
 * fresh SeparatorBaseRequestHandler to each for framing, reads the bytes that are available, and
 * submits each complete request to a thread pool. Workers parse the request, answer "tick" with
 * "pong" or delegate to MessageEndpoint, and write the reply through the one shared handler.
 * close, also run from a shutdown hook, clears isRunning so the loop stops within one select
 * timeout, after which try-with-resources closes the selector and the server channel.
 */
package com.mellanix.baize.application;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.application.dto.NRequest;
import com.mellanix.baize.application.dto.NResponse;
import com.mellanix.baize.common.concurrent.NameThreadFactory;
import com.mellanix.baize.common.util.CollectionUtils;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class SocketBridge implements InitializingBean, Closeable {

  private static final Logger log = LoggerFactory.getLogger(SocketBridge.class);

  /**
   * Holds the connection accepted most recently; reads use the channel of each selection key
   * instead.
   */
  private volatile SocketChannel socketChannel;

  @Resource
  private MessageEndpoint messageEndpoint;

  @Resource
  private Environment environment;

  /**
   * 1 MiB, used as each connection's socket send buffer size and passed to every handler.
   */
  public static final int BATCH_WRITE_SIZE = 1024 * 1024;

  /**
   * Writes the responses. Each accepted connection gets its own handler, attached to its key, for
   * its partial-request buffer.
   */
  private final SeparatorBaseRequestHandler lineSeparatorRequestHandler =
      new SeparatorBaseRequestHandler("\r\n\r\n", BATCH_WRITE_SIZE);

  /**
   * Volatile so a close() call from the shutdown hook thread is seen by the selector loop.
   */
  private volatile boolean isRunning;

  private ExecutorService executorService;

  /**
   * 开始ServerSocket
   */
  public void start() {

    // A SynchronousQueue holds no tasks, so each request runs on an idle thread or a new one. The
    // pool keeps as many threads as there are processors and lets extra ones die after 60 idle
    // seconds.
    executorService =
        new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(), Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
            new SynchronousQueue<>(), new NameThreadFactory("SocketBridge-%d"));

    // The port defaults to 8810. A non-numeric value makes parseInt below throw
    // NumberFormatException, which the IOException handler does not catch.
    String port = environment.getProperty("socket.bridge.port", "8810");
    log.info("start socket bridge, port: {}", port);

    isRunning = true;

    //1. 创建通道, 4. 开启选择器
    try (ServerSocketChannel serverSocketChannel = ServerSocketChannel.open(); Selector selector = Selector.open()) {
      //2. 绑定端口号
      serverSocketChannel.bind(new InetSocketAddress("localhost", Integer.parseInt(port)));
      //3. 设置非阻塞模式
      serverSocketChannel.configureBlocking(false);
      // 5.把channel注册到selector上
      serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);

      // 6.轮询等待请求
      while (isRunning) {
        // The 2-second timeout lets the loop recheck isRunning even when no traffic arrives.
        selector.select(2000L);
        // 取出事件
        Set<SelectionKey> selectionKeys = selector.selectedKeys();
        // 遍历事件
        Iterator<SelectionKey> iterator = selectionKeys.iterator();
        while (iterator.hasNext()) {
          SelectionKey key = iterator.next();
          if (key.isAcceptable()) {
            // 接受客户端连接
            socketChannel = serverSocketChannel.accept();
            // 设置非阻塞
            socketChannel.configureBlocking(false);

            log.info("client:" + socketChannel.getLocalAddress() + " is connect");
            // Each connection gets its own handler, so partial requests from two clients never mix
            // in one buffer.
            socketChannel.register(selector, SelectionKey.OP_READ,
                new SeparatorBaseRequestHandler("\r\n\r\n", BATCH_WRITE_SIZE));
            socketChannel.socket().setSendBufferSize(BATCH_WRITE_SIZE);
          } else if (key.isReadable()) {
            // The 512-byte buffer is reused within this event and cleared after each chunk is
            // copied out.
            ByteBuffer buffer = ByteBuffer.allocate(512);
            SocketChannel clientChannel = (SocketChannel) key.channel();
            SeparatorBaseRequestHandler requestHandler = (SeparatorBaseRequestHandler) key.attachment();
            for (; ; ) {
              int read;
              try {
                read = clientChannel.read(buffer);
              } catch (IOException e) {
                // a connection reset by its client ends that connection alone
                log.info("Connection Error:{}", e.toString());
                // Closing the channel also cancels its key, so the selector stops reporting it.
                clientChannel.close();
                break;
              }
              // Zero means no more bytes for now; the selector reports the key again when more
              // arrive.
              if (read == 0) break;
              if (read == -1) {
                log.info("Connection Close:{}", clientChannel.getLocalAddress());
                clientChannel.close();
                break;
              }
              buffer.flip();
              byte[] dataBytes = new byte[read];
              buffer.get(dataBytes);
              buffer.clear();

              // 写入处理器
              requestHandler.write(dataBytes);
              List<String> requests = requestHandler.getRequests();
              if (CollectionUtils.isNotEmpty(requests)) {
                for (String requestData : requests) {
                  // 开始处理请求
                  executorService.execute(() -> {
                    try {
                      handleRequest(clientChannel, requestData);
                    } catch (IOException e) {
                      log.error("handleRequest Error:" + e);

                      try {
                        // After a failed response the worker tries once to send a 500 reply on the
                        // same channel.
                        send(clientChannel, new NResponse(null, null, "handle request error", 500));
                      } catch (IOException ex) {
                        log.error("send error:" + ex);
                      }
                    }
                  });

                }

              }
            }
          }
          // The selector never removes keys from its selected set, so without this the same key
          // would be handled again on the next round.
          iterator.remove();
        }
      }
    } catch (IOException e) {
      // Failures opening, binding or selecting end start with an unchecked exception after
      // try-with-resources has closed both channels.
      throw new RuntimeException(e);
    }

  }

  private void handleRequest(SocketChannel socketChannel, String data) throws IOException {
    NRequest nRequest;
    try {
      nRequest = JSONObject.parseObject(data, NRequest.class);
    } catch (Exception e) {
      log.info("Parse Request Error:" + data);
      // Unparseable JSON gets a 500 "param error" reply without an id.
      send(socketChannel, new NResponse(null, null, "param error", 500));
      return;
    }

    String request = nRequest.getRequest();

    if (Objects.isNull(request)) {
      log.info("Request is null:" + nRequest);
      send(socketChannel, new NResponse(null, null, "param error", 500));
      return;
    }

    // 心跳数据，直接做响应
    if ("tick".equals(request)) {
      NResponse response = new NResponse();
      response.setId(nRequest.getId());
      response.setRequest(request);
      response.setData("pong");
      send(socketChannel, response);
    } else {
      log.info("Request:" + nRequest);
      NResponse response = messageEndpoint.handleMessage(nRequest);
      send(socketChannel, response);
    }
  }

  private void send(SocketChannel socketChannel, NResponse res) throws IOException {
    // Every worker on every connection writes through this one handler, so its synchronized
    // sendResponse sends one whole frame at a time.
    lineSeparatorRequestHandler.sendResponse(socketChannel, res);
  }

  @PreDestroy
  @Override
  public void close() throws IOException {
    // Only clears the flag; @PreDestroy and the shutdown hook can both call this, and the guard
    // logs the shutdown only once.
    if (isRunning) {
      log.info("close SocketBridge");
      isRunning = false;
    }
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    // The hook lets a JVM shutdown stop the selector loop even when the Spring context does not
    // close the bean.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        log.info("end SocketBridge");
        this.close();
      } catch (IOException e) {
        // ignored
      }
    }));
  }
}
