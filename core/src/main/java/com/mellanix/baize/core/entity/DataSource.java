/*
 * A user's saved datasource entry, with its name, source type and place among dirs.
 */
package com.mellanix.baize.core.entity;

import lombok.Data;

@Data
public class DataSource {

  private Long id;

  private Long userId;

  private String name;

  private String sourceType;

  private String dirId;

  private Integer sortNo;
}
