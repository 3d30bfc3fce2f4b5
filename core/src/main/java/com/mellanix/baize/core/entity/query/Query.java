/*
 * A user's saved query: its text, its datasource and its place in a dir.
 */
package com.mellanix.baize.core.entity.query;

import lombok.Data;

@Data
public class Query {

  private Long id;

  private Long userId;

  private String name;

  private String content;

  private Long datasourceId;

  private String dirId;

  private Integer sortNo;
}
