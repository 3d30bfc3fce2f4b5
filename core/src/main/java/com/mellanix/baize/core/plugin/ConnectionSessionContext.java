/*
 * Thread-local holder for the current ConnectionSession, which H2ConnectExecutor reads to choose
 * its pooled connection.
 */
package com.mellanix.baize.core.plugin;

/**
 * The session of the request this thread serves.
 */
public class ConnectionSessionContext {

  private static final ThreadLocal<ConnectionSession> SESSION = new ThreadLocal<>();

  public static void setSession(ConnectionSession session) {
    SESSION.set(session);
  }

  public static ConnectionSession getSession() {
    return SESSION.get();
  }

  public static void remove() {
    // Pooled threads keep their value until it is removed, so it has to be cleared after each
    // request.
    SESSION.remove();
  }
}
