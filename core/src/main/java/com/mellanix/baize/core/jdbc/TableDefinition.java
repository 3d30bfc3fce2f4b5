/*
 * A table shape that DDL is built from: a name and an ordered list of columns, each with a Java
 * type, an SQL type, and key and null flags.
 */
package com.mellanix.baize.core.jdbc;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TableDefinition {

  private String name;

  private List<Column> columns = new ArrayList<>();

  @Data
  public static class Column {

    private String name;

    /**
     * simple name of the Java type, e.g. Long
     */
    private String javaType;

    /**
     * SQL type
     */
    private String type;

    private boolean primaryKey;

    /**
     * Defaults to true, so a column is nullable unless marked otherwise; H2SqlHandler still adds
     * NOT NULL to primary keys.
     */
    private boolean nullable = true;
  }
}
