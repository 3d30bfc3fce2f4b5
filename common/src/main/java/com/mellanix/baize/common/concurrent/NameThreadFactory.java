/*
 * Thread factory whose names come from a format and a counter starting at 1; for example, the
 * format worker-%d gives worker-1, then worker-2.
 */
package com.mellanix.baize.common.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names thread n String.format(nameFormat, n).
 */
public class NameThreadFactory implements ThreadFactory {

  private final String nameFormat;

  /**
   * Atomic, so threads created at the same time still get distinct numbers.
   */
  private final AtomicInteger count = new AtomicInteger();

  public NameThreadFactory(String nameFormat) {
    this.nameFormat = nameFormat;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    // The format should take one integer; a format without one gives every thread the same name.
    return new Thread(runnable, String.format(nameFormat, count.incrementAndGet()));
  }
}
