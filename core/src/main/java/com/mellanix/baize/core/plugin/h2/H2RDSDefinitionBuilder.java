/*
 * Fills in H2 column types from Java type names, and turns a catalog Table into a TableDefinition.
 */
package com.mellanix.baize.core.plugin.h2;

import com.mellanix.baize.core.entity.Table;
import com.mellanix.baize.core.jdbc.TableDefinition;

import java.util.Map;

public class H2RDSDefinitionBuilder {

  /**
   * Keys are simple Java type names; any name not listed falls back to VARCHAR(255), so UUID
   * becomes VARCHAR(255).
   */
  private static final Map<String, String> TYPES = Map.of(
      "Long", "BIGINT", "Integer", "INT", "String", "VARCHAR(255)", "Date", "TIMESTAMP",
      "Boolean", "BOOLEAN", "Double", "DOUBLE", "BigDecimal", "DECIMAL(20, 6)");

  /**
   * Sets the H2 type of each column that has a Java type.
   */
  public void mapTableColumnType(TableDefinition definition) {
    for (TableDefinition.Column column : definition.getColumns()) {
      // Columns without a Java type, such as those read from the catalog, keep the SQL type they
      // already have.
      if (column.getJavaType() != null) {
        column.setType(TYPES.getOrDefault(column.getJavaType(), "VARCHAR(255)"));
      }
    }
  }

  public TableDefinition convertTableDefinition(Table table) {
    // Shares the table's column list rather than copying it.
    return new TableDefinition(table.getName(), table.getColumns());
  }
}
