/*
 * Arguments for browsing one table's rows: filter, order and row limit.
 */
package com.mellanix.baize.core.entity;

import lombok.Data;

@Data
public class TableDataQuery {

  private String schema;

  private String table;

  private String where;

  private String orderBy;

  private Integer limit;
}
