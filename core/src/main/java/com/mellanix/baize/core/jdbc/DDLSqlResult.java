/*
 * Wraps generated DDL text, which may hold several statements or be empty.
 */
package com.mellanix.baize.core.jdbc;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DDLSqlResult {

  private String sql;
}
