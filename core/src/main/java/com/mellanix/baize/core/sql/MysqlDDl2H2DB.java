/*
 * Makes MySQL CREATE TABLE text acceptable to H2. It cuts off the table options and strips column
 * comments, plain indexes and unique-key names.
 */
package com.mellanix.baize.core.sql;

/**
 * Converts a MySQL CREATE TABLE to H2.
 */
public class MysqlDDl2H2DB {

  public String convertCreate(String sql) {
    // the table options (ENGINE, CHARSET, COMMENT...) follow the parenthesis that closes the columns
    int depth = 0;
    int end = sql.length();
    boolean quoted = false;
    // Depth counts only parentheses outside single quotes; if no closing parenthesis is found, end
    // stays at the full length.
    for (int i = 0; i < sql.length(); i++) {
      char c = sql.charAt(i);
      if (c == '\'') {
        quoted = !quoted;
      } else if (!quoted && c == '(') {
        depth++;
      } else if (!quoted && c == ')' && --depth == 0) {
        end = i + 1;
        break;
      }
    }
    // The steps run in order: drop each COMMENT '...' (doubled quotes inside are allowed), drop
    // lines that start with KEY or INDEX (PRIMARY KEY and UNIQUE KEY lines stay), rewrite UNIQUE
    // KEY name ( as UNIQUE (, then remove the comma left before the final ), as when the KEY line
    // after the UNIQUE line is removed.
    return sql.substring(0, end).trim()
        .replaceAll("(?i)\\s+COMMENT\\s+'(?:[^']|'')*'", "")
        .replaceAll("(?im)^\\s*(KEY|INDEX)\\s.*(\\R|$)", "")
        .replaceAll("(?i)UNIQUE\\s+KEY\\s+`?\\w+`?\\s*\\(", "UNIQUE (")
        .replaceAll(",\\s*\\)$", "\n)");
  }
}
