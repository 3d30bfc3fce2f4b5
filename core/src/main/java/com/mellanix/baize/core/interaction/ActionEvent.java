/*
 * A named event that carries a payload of any type.
 */
package com.mellanix.baize.core.interaction;

import lombok.Data;

@Data
public class ActionEvent<T> {

  private String event;

  private T data;
}
