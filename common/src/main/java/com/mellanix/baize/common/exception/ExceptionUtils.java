/*
 * Reduces an exception chain to one line of text taken from its innermost cause.
 */
package com.mellanix.baize.common.exception;

public class ExceptionUtils {

  /**
   * The root cause's message, or its class name where it has none.
   */
  public static String getEssentialMessage(Throwable throwable) {
    Throwable root = throwable;
    // For a wrapper around an SQLException, the loop stops on the SQLException and reports its
    // message.
    while (root.getCause() != null && root.getCause() != root) {
      root = root.getCause();
    }
    return root.getMessage() != null ? root.getMessage() : root.getClass().getName();
  }
}
