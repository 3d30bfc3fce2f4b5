/*
 * Log entry of one query run by a user: its text, whether it succeeded, its message and its cost.
 */
package com.mellanix.baize.core.entity.query;

import java.util.Date;

import lombok.Data;

@Data
public class QueryLog {

  private Long id;

  private Long userId;

  private Long queryId;

  private String content;

  private Boolean success;

  private String message;

  private Long cost;

  private Date createTime;
}
