/*
 * Holds one JDBC connection for a pool, and closes it without throwing.
 */
package com.mellanix.baize.core.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one connection.
 */
public class JdbcConnection {

  private static final Logger log = LoggerFactory.getLogger(JdbcConnection.class);

  private final Connection connection;

  public JdbcConnection(Connection connection) {
    this.connection = connection;
  }

  public Connection getConnection() {
    return connection;
  }

  public void close() {
    try {
      connection.close();
    } catch (SQLException e) {
      // A failed close is only logged, so closing a whole pool still goes on to the remaining
      // connections.
      log.warn("close connection error: {}", e.getMessage());
    }
  }
}
