/*
 * Caches one connection per session key. The factory creates it on the first request, and it is
 * closed on release or when the whole pool closes. Calls that have no session, or a session
 * without an id, all share one connection.
 */
package com.mellanix.baize.core.plugin;

import com.mellanix.baize.core.jdbc.JdbcConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * One connection a session id, made on first use.
 */
public class ConnectionPool {

  /**
   * the key of calls made without a session
   */
  private static final String DEFAULT_KEY = "";

  private final Function<ConnectionSession, JdbcConnection> connectionFactory;

  private final Map<String, JdbcConnection> connections = new ConcurrentHashMap<>();

  public ConnectionPool(Function<ConnectionSession, JdbcConnection> connectionFactory) {
    this.connectionFactory = connectionFactory;
  }

  public JdbcConnection getConnection(ConnectionSession session) {
    // computeIfAbsent runs the factory at most once per key, even under concurrent calls; if the
    // factory throws, nothing is stored.
    return connections.computeIfAbsent(key(session), key -> connectionFactory.apply(session));
  }

  public void release(ConnectionSession session) {
    JdbcConnection connection = connections.remove(key(session));
    if (connection != null) {
      connection.close();
    }
  }

  public void close() {
    // Every connection is closed before the map is cleared, so none is dropped while still open.
    connections.values().forEach(JdbcConnection::close);
    connections.clear();
  }

  private String key(ConnectionSession session) {
    return session == null || session.getId() == null ? DEFAULT_KEY : session.getId();
  }
}
