/*
 * Byte-array search helpers: a suffix test and a backward search, both built on one position
 * compare.
 */
package com.mellanix.baize.common.util;

public class ArraysUtils {

  public static boolean endWithBytes(byte[] data, byte[] end) {
    return data.length >= end.length && indexAt(data, end, data.length - end.length);
  }

  /**
   * The last index of part in data, -1 when absent.
   */
  public static int lastIndexOf(byte[] data, byte[] part) {
    // Starts at the last position where part still fits: for 5 bytes of data and a 2-byte part, it
    // tries 3, 2, 1 and 0.
    for (int i = data.length - part.length; i >= 0; i--) {
      if (indexAt(data, part, i)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Callers keep from + part.length within data.
   */
  private static boolean indexAt(byte[] data, byte[] part, int from) {
    for (int i = 0; i < part.length; i++) {
      if (data[from + i] != part[i]) {
        return false;
      }
    }
    return true;
  }
}
