/*
 * Unchecked exception that pairs a message with a numeric code; the code here uses HTTP-like codes
 * such as 400, 404 and 500.
 */
package com.mellanix.baize.common.exception;

/**
 * A failure that is answered to the client with its response code.
 */
public class ServiceException extends RuntimeException {

  private final int code;

  public ServiceException(int code, String msg) {
    super(msg);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
