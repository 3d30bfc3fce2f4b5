/*
 * Blank tests where null, empty and whitespace-only strings all count as blank.
 */
package com.mellanix.baize.common.util;

public class StringUtils {

  public static boolean isBlank(String value) {
    return value == null || value.isBlank();
  }

  public static boolean hasText(String value) {
    return !isBlank(value);
  }
}
