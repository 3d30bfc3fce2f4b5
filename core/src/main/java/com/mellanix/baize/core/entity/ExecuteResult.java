/*
 * Outcome of running one SQL text: either query columns with a page of rows, or an update count,
 * plus the run time in milliseconds.
 */
package com.mellanix.baize.core.entity;

import java.util.List;

import lombok.Data;

@Data
public class ExecuteResult {

  private String sql;

  private boolean success;

  private String message;

  private Integer updateCount;

  private List<String> columns;

  private List<List<Object>> rows;

  private String dataId;

  private long cost;
}
