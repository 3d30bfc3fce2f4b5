/*
 * Builds H2 DDL text from a TableDefinition: either a full CREATE TABLE, or ADD COLUMN statements
 * for the columns a table lacks. Every identifier goes through quote, so changing the quote mark
 * changes all generated SQL.
 */
package com.mellanix.baize.core.plugin.h2;

import com.mellanix.baize.core.jdbc.DDLSqlResult;
import com.mellanix.baize.core.jdbc.TableDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class H2SqlHandler {

  private String quote = "\"";

  public void setQuote(String quote) {
    this.quote = quote;
  }

  public String quote(String identifier) {
    return quote + identifier + quote;
  }

  public DDLSqlResult createTableDDL(TableDefinition definition) {
    List<String> lines = new ArrayList<>();
    List<String> primaryKeys = new ArrayList<>();
    for (TableDefinition.Column column : definition.getColumns()) {
      lines.add(columnDDL(column));
      if (column.isPrimaryKey()) {
        // Key names are collected already quoted, so they join straight into one PRIMARY KEY
        // clause.
        primaryKeys.add(quote(column.getName()));
      }
    }
    if (!primaryKeys.isEmpty()) {
      lines.add("PRIMARY KEY (" + String.join(", ", primaryKeys) + ")");
    }
    // For example, columns id (BIGINT, key) and name (VARCHAR(255)) give CREATE TABLE "t" with the
    // lines "id" BIGINT NOT NULL, "name" VARCHAR(255) and PRIMARY KEY ("id"), each on its own
    // indented line.
    return new DDLSqlResult("CREATE TABLE " + quote(definition.getName()) + " (\n  " + String.join(",\n  ", lines) + "\n);");
  }

  /**
   * An ADD COLUMN for each column of newDefinition that oldDefinition lacks; blank when none.
   */
  public DDLSqlResult alterTableDDLForPO(TableDefinition newDefinition, TableDefinition oldDefinition) {
    // Names are compared in lower case, so a new column called Name is not added to a table that
    // has NAME; dropped or retyped columns produce no statement.
    List<String> oldColumns = oldDefinition.getColumns().stream()
        .map(column -> column.getName().toLowerCase()).collect(Collectors.toList());
    return new DDLSqlResult(newDefinition.getColumns().stream()
        .filter(column -> !oldColumns.contains(column.getName().toLowerCase()))
        .map(column -> "ALTER TABLE " + quote(newDefinition.getName()) + " ADD COLUMN " + columnDDL(column) + ";")
        .collect(Collectors.joining("\n")));
  }

  private String columnDDL(TableDefinition.Column column) {
    // A primary key always gets NOT NULL, whatever its nullable flag says.
    return quote(column.getName()) + " " + column.getType() + (column.isNullable() && !column.isPrimaryKey() ? "" : " NOT NULL");
  }
}
