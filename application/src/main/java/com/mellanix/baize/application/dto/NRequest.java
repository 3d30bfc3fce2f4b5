/*
 * Carries one request from a bridge: its id, the request path such as dataSource/save, and a body
 * already parsed from JSON.
 */
package com.mellanix.baize.application.dto;

import lombok.Data;

@Data
public class NRequest {

  private String id;

  private String request;

  private Object body;
}
