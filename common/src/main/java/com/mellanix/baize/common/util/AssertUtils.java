/*
 * Argument check that turns a null value into a 400 ServiceException with the given message.
 */
package com.mellanix.baize.common.util;

import com.mellanix.baize.common.exception.ServiceException;

public class AssertUtils {

  public static void notNull(Object value, String msg) {
    if (value == null) {
      throw new ServiceException(400, msg);
    }
  }
}
