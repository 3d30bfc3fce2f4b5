/*
 * Checks convertCreate on one MySQL table that contains every part the converter removes.
 */
package com.mellanix.baize.core.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MysqlDDl2H2DBTest {

  @Test
  void convertCreateDropsTheMysqlParts() {
    // The ( inside 'the (id)' is quoted, so the depth tracking has to skip it, and 'it''s' tests
    // doubled quotes in the COMMENT removal.
    String mysql = "CREATE TABLE `t` (\n"
        + "  `id` bigint NOT NULL AUTO_INCREMENT COMMENT 'the (id)',\n"
        + "  `name` varchar(9) DEFAULT NULL COMMENT 'it''s',\n"
        + "  PRIMARY KEY (`id`),\n"
        + "  UNIQUE KEY `uk_name` (`name`),\n"
        + "  KEY `idx_name` (`name`)\n"
        + ") ENGINE=InnoDB AUTO_INCREMENT=3 DEFAULT CHARSET=utf8mb4 COMMENT='a (table)'";
    // The expected text has no table options, comments or KEY line, and no comma is left before
    // the closing parenthesis.
    assertEquals("CREATE TABLE `t` (\n"
        + "  `id` bigint NOT NULL AUTO_INCREMENT,\n"
        + "  `name` varchar(9) DEFAULT NULL,\n"
        + "  PRIMARY KEY (`id`),\n"
        + "  UNIQUE (`name`)\n"
        + ")", new MysqlDDl2H2DB().convertCreate(mysql));
  }
}
