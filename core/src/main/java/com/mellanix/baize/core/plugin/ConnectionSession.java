/*
 * Identifies a connection in the pool by its string id.
 */
package com.mellanix.baize.core.plugin;

import lombok.Data;

/**
 * One editor tab's connection.
 */
@Data
public class ConnectionSession {

  private String id;
}
