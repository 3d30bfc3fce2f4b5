/*
 * Reflects over a class and its superclasses, up to Object, to build a TableDefinition with one
 * column per non-static field and a table name taken from the class name.
 */
package com.mellanix.baize.service.manage;

import com.mellanix.baize.core.jdbc.TableDefinition;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The table definition of a PO class: the table is the snake_case class name less PO, a column each
 * field, id the primary key.
 */
public class PO2DDLGenerator {

  public TableDefinition parse(Class<?> poClass) {
    List<TableDefinition.Column> columns = new ArrayList<>();
    // Each level's fields are put in front of those gathered so far, so for a PO that extends a
    // base class, the base's columns come first; within one class, getDeclaredFields guarantees no
    // order.
    for (Class<?> type = poClass; type != null && type != Object.class; type = type.getSuperclass()) {
      List<TableDefinition.Column> own = new ArrayList<>();
      for (Field field : type.getDeclaredFields()) {
        // Only static fields are skipped; transient and final fields still become columns.
        if (Modifier.isStatic(field.getModifiers())) {
          continue;
        }
        TableDefinition.Column column = new TableDefinition.Column();
        column.setName(snakeCase(field.getName()));
        column.setJavaType(field.getType().getSimpleName());
        // The primary key is decided only by the field name being exactly "id".
        column.setPrimaryKey("id".equals(field.getName()));
        own.add(column);
      }
      // superclass fields first
      columns.addAll(0, own);
    }
    // Only a trailing "PO" is removed: "UserInfoPO" becomes "UserInfo", then "user_info".
    String name = poClass.getSimpleName().replaceAll("PO$", "");
    return new TableDefinition(snakeCase(name), columns);
  }

  private String snakeCase(String name) {
    // An underscore goes only between a lowercase letter or digit and an uppercase letter:
    // "createTime" gives "create_time", but "URLName" gives "urlname".
    return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
  }
}
