/*
 * One schema as the catalog lists it, known by its name only.
 */
package com.mellanix.baize.core.entity;

import lombok.Data;

@Data
public class Database {

  private String name;
}
