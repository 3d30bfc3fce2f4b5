/*
 * Serves requests over standard input and output. Each stdin line is one JSON request, and each
 * reply goes to stdout as "Response:" plus JSON. start runs the read loop on the calling thread,
 * answers "tick" itself with "pong" and passes every other request to MessageEndpoint, one at a
 * time. The first tick starts a check that reschedules itself every 30 seconds and ends the
 * process once no tick has arrived for more than 60 seconds.
 */
package com.mellanix.baize.application;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.application.dto.NRequest;
import com.mellanix.baize.application.dto.NResponse;
import com.mellanix.baize.common.concurrent.NameThreadFactory;
import com.mellanix.baize.common.util.StringUtils;

import java.io.Closeable;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
  * 用于作为其它程序的ipc调用的桥梁
  * <p>
  *
  */
@Component
public class NativeIOBridge implements InitializingBean, Closeable {

  private static final Logger log = LoggerFactory.getLogger(NativeIOBridge.class);

  /**
   * checkLastTickTime is the only method that schedules work on this pool.
   */
  private ScheduledExecutorService executorService =
      Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors(),
          new NameThreadFactory("NativeIOBridge"));

  private LocalDateTime lastTickTime;

  /**
   * Ensures the tick watchdog is scheduled once, on the first tick only.
   */
  private AtomicBoolean tickCheck = new AtomicBoolean(false);

  /**
   * Volatile so that a close() call from another thread is seen by the read loop.
   */
  private volatile boolean isRunning = false;

  @Resource
  private MessageEndpoint messageEndpoint;

  /**
   * 响应数据给主工程
   * 
   * @param rep
   */
  public void send(NResponse rep) {
    System.out.println("Response:" + JSONObject.toJSONString(rep));
  }

  /**
   * 开始读写管道
   */
  public void start() {
    // Blocks the calling thread, reading one request per stdin line until "exit", the end of stdin
    // or close().
    isRunning = true;
    // Reset here so the 60-second limit is measured from the start of serving, not from bean
    // creation.
    lastTickTime = LocalDateTime.now();

    // 表示启动成功
    send(new NResponse("0", "success", null));

    Scanner scanner = new Scanner(System.in);

    // hasNextLine blocks, so a cleared isRunning only takes effect after the next line arrives or
    // stdin ends.
    while (isRunning && scanner.hasNextLine()) {
      try {
        String data = scanner.nextLine();
        // Every incoming line, blank ones included, is echoed to stdout before it is checked.
        System.out.println("Request:" + data);

        // Blank lines are skipped without any response.
        if (StringUtils.isBlank(data)) {
          continue;
        }

        if ("exit".equals(data)) {
          break;
        }

        NRequest nRequest;
        try {
          // Malformed JSON gets a 500 response with no id, and the loop moves on to the next line.
          nRequest = JSONObject.parseObject(data, NRequest.class);
        } catch (Exception e) {
          send(new NResponse(null, null, "参数异常", 500));
          continue;
        }

        String request = nRequest.getRequest();

        if (Objects.isNull(request)) {
          send(new NResponse(null, null, "参数异常", 500));
          continue;
        }

        // 心跳数据，直接做响应
        if ("tick".equals(request)) {

          NResponse response = new NResponse();
          response.setId(nRequest.getId());
          response.setRequest(request);
          response.setData("pong");

          this.lastTickTime = LocalDateTime.now();
          // Later ticks only refresh lastTickTime; the watchdog is already running.
          if (tickCheck.compareAndSet(false, true))
            this.checkLastTickTime();

          send(response);
          continue;
        }

        // Handled synchronously on the reading thread, so the next line is not read until this
        // reply is sent.
        NResponse response = messageEndpoint.handleMessage(nRequest);

        send(response);

      } catch (Throwable throwable) {
        // Any failure, including one inside MessageEndpoint, is logged and the loop continues.
        log.error("", throwable);
      }
    }
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    lastTickTime = LocalDateTime.now();
  }

  private void checkLastTickTime() {
    // With the first tick at T and the last at T+5, checks at T+30 and T+60 pass, and the check at
    // T+90 exits, since T+90 is after T+65.
    executorService.schedule(() -> {
      LocalDateTime now = LocalDateTime.now();
      LocalDateTime check = lastTickTime.plusSeconds(60);

      if (now.isAfter(check)) {
        log.error("和主进程之间的tick断开");
        // Ends the JVM with status 0, which runs its shutdown hooks.
        Runtime.getRuntime().exit(0);
        return;
      }

      checkLastTickTime();
    }, 30, TimeUnit.SECONDS);
  }

  @PreDestroy
  @Override
  public void close() throws IOException {

    // Only clears the flag; the loop sees it after its current blocking read returns.
    if (isRunning) {
      isRunning = false;
      log.info("关闭 NativeIOBridge");
    }
  }
}
