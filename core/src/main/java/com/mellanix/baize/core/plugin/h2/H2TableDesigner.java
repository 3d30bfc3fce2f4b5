/*
 * Serves the UI's table designer: load turns a stored table into a definition, and ddl turns an
 * edited definition into CREATE or ALTER text. Both work through the executor, so they read
 * metadata on the current thread's session connection.
 */
package com.mellanix.baize.core.plugin.h2;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.core.entity.Table;
import com.mellanix.baize.core.jdbc.DDLSqlResult;
import com.mellanix.baize.core.jdbc.TableDefinition;

import java.sql.SQLException;

/**
 * The table designer of the H2 plugin: its public methods are called by name. It returns DDL and runs
 * nothing.
 */
public class H2TableDesigner {

  private final H2ConnectExecutor executor;

  public H2TableDesigner(H2ConnectExecutor executor) {
    this.executor = executor;
  }

  /**
   * {tableId} -> the table's definition
   */
  public TableDefinition load(JSONObject param) throws SQLException {
    return executor.getDefinitionBuilder().convertTableDefinition(executor.getTable(param.getString("tableId")));
  }

  /**
   * CREATE TABLE for a new table of the session's schema, ADD COLUMN for what an existing one lacks.
   */
  public DDLSqlResult ddl(TableDefinition definition) throws SQLException {
    // Types are mapped before the comparison, so the added columns carry H2 types in the ALTER
    // text.
    executor.getDefinitionBuilder().mapTableColumnType(definition);
    // The table is looked up in the connection's current schema, so a definition named ORDERS on
    // schema PUBLIC is checked as PUBLIC.ORDERS.
    Table table = executor.getTable(executor.getConnection().getSchema() + "." + definition.getName());
    if (table == null) {
      return executor.getSqlHandler().createTableDDL(definition);
    }
    return executor.getSqlHandler().alterTableDDLForPO(definition, executor.getDefinitionBuilder().convertTableDefinition(table));
  }
}
