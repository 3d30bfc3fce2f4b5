/*
 * Lombok data holder reporting a task's state, progress, message and result; State has four
 * values.
 */
package com.mellanix.baize.service.manage.dto;

import lombok.Data;

@Data
public class TaskStatus {

  private String id;

  private String name;

  private State state;

  private long progress;

  private String message;

  private Object result;

  public enum State {
    RUNNING, SUCCESS, FAILED, CANCELED
  }
}
