/*
 * One earlier text of a saved query, with the time it was created.
 */
package com.mellanix.baize.core.entity.query;

import java.util.Date;

import lombok.Data;

@Data
public class QueryHistory {

  private Long id;

  private Long queryId;

  private String content;

  private Date createTime;
}
