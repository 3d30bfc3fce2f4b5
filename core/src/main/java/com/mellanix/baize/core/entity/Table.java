/*
 * Catalog table entry: a display name, a schema-qualified id and, when loaded in full, its
 * columns.
 */
package com.mellanix.baize.core.entity;

import com.mellanix.baize.core.jdbc.TableDefinition;

import java.util.List;

import lombok.Data;

@Data
public class Table {

  /**
   * schema.table
   */
  private String id;

  private String name;

  private List<TableDefinition.Column> columns;
}
