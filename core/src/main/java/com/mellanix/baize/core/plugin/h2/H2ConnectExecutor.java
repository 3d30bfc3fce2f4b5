/*
 * Reads H2 catalog metadata through JDBC DatabaseMetaData and drops tables, always on the pool
 * connection chosen by the thread's ConnectionSessionContext. The pool and datasource are set
 * after construction, so setConnectionPool has to come before any other call. It also owns the H2
 * SQL handler and definition builder, which H2TableDesigner uses through the executor it gets from
 * getActionComponent.
 */
package com.mellanix.baize.core.plugin.h2;

import com.mellanix.baize.core.entity.DataSource;
import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.entity.Table;
import com.mellanix.baize.core.interaction.UITemplate;
import com.mellanix.baize.core.jdbc.TableDefinition;
import com.mellanix.baize.core.plugin.ConnectionPool;
import com.mellanix.baize.core.plugin.ConnectionSessionContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The H2 plugin: reads the catalog of a datasource on the pool's connection of the current session.
 */
public class H2ConnectExecutor {

  /**
   * Only rows of these table types are returned, so views and other types are left out of every
   * listing.
   */
  private static final String[] TABLE_TYPES = {"TABLE", "BASE TABLE"};

  private ConnectionPool connectionPool;

  private DataSource dataSource;

  private final H2SqlHandler sqlHandler = new H2SqlHandler();

  private final H2RDSDefinitionBuilder definitionBuilder = new H2RDSDefinitionBuilder();

  public Connection getConnection() {
    // When no session is set on the thread, this is the pool's shared default connection.
    return connectionPool.getConnection(ConnectionSessionContext.getSession()).getConnection();
  }

  public List<Database> listDatabases() throws SQLException {
    List<Database> databases = new ArrayList<>();
    // Each schema row's TABLE_SCHEM becomes one Database name; the result set closes after the
    // loop.
    try (ResultSet rs = getConnection().getMetaData().getSchemas()) {
      while (rs.next()) {
        Database database = new Database();
        database.setName(rs.getString("TABLE_SCHEM"));
        databases.add(database);
      }
    }
    return databases;
  }

  public List<Table> listTables(Database database) throws SQLException {
    List<Table> tables = new ArrayList<>();
    // A null catalog does not narrow the search, the schema name acts as a pattern, and % matches
    // every table name.
    try (ResultSet rs = getConnection().getMetaData().getTables(null, database.getName(), "%", TABLE_TYPES)) {
      while (rs.next()) {
        Table table = new Table();
        table.setName(rs.getString("TABLE_NAME"));
        // The id is schema.name, for example PUBLIC.USERS, which getTable and dropTable split at
        // the first dot.
        table.setId(database.getName() + "." + table.getName());
        tables.add(table);
      }
    }
    return tables;
  }

  /**
   * The table with its columns, null when there is none.
   */
  public Table getTable(String id) throws SQLException {
    // The split is at the first dot, so a name may itself hold dots: PUBLIC.a.b gives schema
    // PUBLIC and name a.b.
    String schema = id.substring(0, id.indexOf('.'));
    String name = id.substring(id.indexOf('.') + 1);
    DatabaseMetaData metaData = getConnection().getMetaData();
    // The first query only tests whether the table exists, so a missing table returns null before
    // keys and columns are read.
    try (ResultSet rs = metaData.getTables(null, schema, name, TABLE_TYPES)) {
      if (!rs.next()) {
        return null;
      }
    }
    List<String> primaryKeys = new ArrayList<>();
    // Primary-key column names are gathered first, so each column below can be flagged by name.
    try (ResultSet rs = metaData.getPrimaryKeys(null, schema, name)) {
      while (rs.next()) {
        primaryKeys.add(rs.getString("COLUMN_NAME"));
      }
    }
    Table table = new Table();
    table.setId(id);
    table.setName(name);
    table.setColumns(new ArrayList<>());
    try (ResultSet rs = metaData.getColumns(null, schema, name, "%")) {
      while (rs.next()) {
        TableDefinition.Column column = new TableDefinition.Column();
        column.setName(rs.getString("COLUMN_NAME"));
        column.setType(rs.getString("TYPE_NAME"));
        // Only columnNoNulls counts as not null; columnNullableUnknown is kept as nullable.
        column.setNullable(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
        column.setPrimaryKey(primaryKeys.contains(column.getName()));
        table.getColumns().add(column);
      }
    }
    return table;
  }

  public void dropTable(String id) throws SQLException {
    String schema = id.substring(0, id.indexOf('.'));
    String name = id.substring(id.indexOf('.') + 1);
    try (Statement statement = getConnection().createStatement()) {
      // Both parts go through the handler's quote mark, so H2 keeps the case of each name.
      statement.execute("DROP TABLE " + sqlHandler.quote(schema) + "." + sqlHandler.quote(name));
    }
  }

  /**
   * The component of this plugin for the template.
   */
  public Object getActionComponent(UITemplate template) {
    switch (template) {
      case TABLE_DESIGNER:
        // Builds a new designer on every call, bound to this executor and therefore to the current
        // thread's session.
        return new H2TableDesigner(this);
      default:
        throw new IllegalArgumentException("unsupported template: " + template);
    }
  }

  public ConnectionPool getConnectionPool() {
    return connectionPool;
  }

  public void setConnectionPool(ConnectionPool connectionPool) {
    this.connectionPool = connectionPool;
  }

  public DataSource getDataSource() {
    return dataSource;
  }

  public void setDataSource(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  public H2SqlHandler getSqlHandler() {
    return sqlHandler;
  }

  public H2RDSDefinitionBuilder getDefinitionBuilder() {
    return definitionBuilder;
  }
}
