/*
 * Answer to one request, echoing its id and path together with a status code, a message and the
 * data; the data constructor keeps the default code.
 */
package com.mellanix.baize.application.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class NResponse {

  private String id;

  private String request;

  /**
   * 200 on success
   */
  private int code = 200;

  private String msg;

  private Object data;

  public NResponse(String id, String request, Object data) {
    this.id = id;
    this.request = request;
    this.data = data;
  }

  /**
   * Used for failures: it sets msg and code and leaves data null, as with the 400, 404 and 500
   * answers the tests expect.
   */
  public NResponse(String id, String request, String msg, int code) {
    this.id = id;
    this.request = request;
    this.msg = msg;
    this.code = code;
  }
}
