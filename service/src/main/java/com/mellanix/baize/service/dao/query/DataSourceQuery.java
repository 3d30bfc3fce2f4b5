/*
 * Filter for listing a user's datasources, optionally by part of the name.
 */
package com.mellanix.baize.service.dao.query;

import lombok.Data;

@Data
public class DataSourceQuery {

  private Long userId;

  /**
   * part of the name
   */
  private String name;
}
