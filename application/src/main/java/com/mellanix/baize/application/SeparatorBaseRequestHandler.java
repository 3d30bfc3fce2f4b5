/*
 * Frames text requests by a separator string within a stream of byte chunks, and writes framed
 * JSON responses to socket channels. write appends each chunk to a byte buffer and moves every
 * complete, non-blank request into requestCache. getRequests hands that batch over and starts an
 * empty one, so a caller calls write and then getRequests. sendResponse serializes a response,
 * appends the separator and keeps writing until every byte has gone out. It is synchronized, so
 * concurrent callers on one instance cannot interleave their frames.
 */
package com.mellanix.baize.application;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.mellanix.baize.application.dto.NResponse;
import com.mellanix.baize.common.util.ArraysUtils;
import com.mellanix.baize.common.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用分隔符来区分各个请求
 * <p>
 * Joins incoming byte chunks and splits them into requests at lineSeparator, keeping a trailing
 * partial request buffered.
 */
public class SeparatorBaseRequestHandler {

  private static final Logger log = LoggerFactory.getLogger(SeparatorBaseRequestHandler.class);

  /**
   * 标志请求完成
   */
  private final String lineSeparator;

  /**
   * 分隔符对应的byte
   */
  private final byte[] lineSeparatorBytes;

  private final int sendBatchSize;

  /**
   * Queue of encoded responses; flushData takes one entry per call.
   */
  private final LinkedBlockingQueue<byte[]> responseBuffer;

  public SeparatorBaseRequestHandler(String lineSeparator, int sendBatchSize) {
    this.lineSeparator = lineSeparator;
    // The separator is searched for as UTF-8 bytes, so matching happens before any decoding.
    this.lineSeparatorBytes = lineSeparator.getBytes(StandardCharsets.UTF_8);
    this.sendBatchSize = sendBatchSize;
    this.responseBuffer = new LinkedBlockingQueue<>();
  }

  public ByteArrayOutputStream cachedContentOutputStream = new ByteArrayOutputStream();
  /**
   * The pending request list is swapped wholesale by getRequests and, in the branch below, by
   * write.
   */
  public AtomicReference<List<String>> requestCache = new AtomicReference<>(new ArrayList<>(1));

  public void write(byte[] dataBytes) throws IOException {

    cachedContentOutputStream.write(dataBytes);

    // 判断是否全部完成
    byte[] totalBytes = cachedContentOutputStream.toByteArray();

    // In this branch all buffered bytes form complete requests, so the buffer is decoded whole and
    // then emptied.
    if (ArraysUtils.endWithBytes(totalBytes, lineSeparatorBytes)) {
      String content = cachedContentOutputStream.toString(StandardCharsets.UTF_8);
      cachedContentOutputStream = new ByteArrayOutputStream();

      // split treats lineSeparator as a regular expression, so "a\r\n\r\nb\r\n\r\n" gives "a" and
      // "b". The hasText filter drops blank pieces such as those between doubled separators. The
      // result replaces the pending list.
      requestCache.set(Stream.of(content.split(lineSeparator))
          .filter(StringUtils::hasText).collect(Collectors.toList()));

      return;
    }

    // 判断是否包含lineSeparator
    int lastLineSep = ArraysUtils.lastIndexOf(totalBytes, lineSeparatorBytes);

    //==== 没有LineSeparator
    if (lastLineSep < 0) {
      //没有找到LineSeparator, 所有内容则缓存
      return;
    }

    // The separator is present but is not at the end. Every piece before the last separator is
    // complete, and the bytes after it are put back into the buffer undecoded, so a character cut
    // between two reads stays whole. Example: "A\r\n\r\nB" queues "A" and keeps "B".
    String content = new String(totalBytes, 0, lastLineSep, StandardCharsets.UTF_8);
    List<String> requests = Stream.of(content.split(lineSeparator))
        .filter(StringUtils::hasText).collect(Collectors.toList());

    requestCache.get().addAll(requests);

    // For "A\r\n\r\nB" the last separator starts at byte 1, so the kept tail starts at 1 + 4 = 5
    // and is the single byte "B".
    int lastRequestStart = lastLineSep + lineSeparatorBytes.length;
    cachedContentOutputStream = new ByteArrayOutputStream();
    cachedContentOutputStream.write(totalBytes, lastRequestStart, totalBytes.length - lastRequestStart);
  }

  public List<String> getRequests() {
    // The batch is taken and replaced in one atomic step, so each request is handed out once.
    return requestCache.getAndSet(new ArrayList<>(1));
  }

  public synchronized void sendResponse(SocketChannel socketChannel, NResponse res) throws IOException {
    byte[] bytes = (JSONObject.toJSONString(res, SerializerFeature.WriteEnumUsingToString,
        SerializerFeature.DisableCircularReferenceDetect) + lineSeparator).getBytes(StandardCharsets.UTF_8);
    ByteBuffer byteBuffer = ByteBuffer.allocate(bytes.length);
    byteBuffer.put(bytes);
    byteBuffer.flip();
    // A non-blocking channel may take only part of the buffer in one write.
    socketChannel.write(byteBuffer);

    // Keeps writing until the whole frame is out, so the separator always reaches the peer with
    // its response.
    while (byteBuffer.hasRemaining()) {
      int bytesWritten = socketChannel.write(byteBuffer);
      if (bytesWritten < 0) {
        throw new EOFException("write error");
      }
    }

  }

  public boolean flushData(SocketChannel socketChannel) throws IOException {
    // Returns true when a queued entry was taken and given to one write call, and false when the
    // queue was empty.
    byte[] bytes = responseBuffer.poll();
    if (bytes != null) {
      ByteBuffer byteBuffer = ByteBuffer.allocate(bytes.length);
      byteBuffer.put(bytes);
      byteBuffer.flip();
      socketChannel.write(byteBuffer);
      return true;
    }
    return false;
  }

  public boolean hasResponse() {
    return !responseBuffer.isEmpty();
  }
}
