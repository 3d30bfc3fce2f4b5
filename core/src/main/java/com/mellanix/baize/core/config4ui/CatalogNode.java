/*
 * Tree node handed to the UI: it points up through parentId and down through its children list.
 */
package com.mellanix.baize.core.config4ui;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One node of a tree: a dir, a datasource or a saved query, or a schema, table or column.
 */
@Data
@NoArgsConstructor
public class CatalogNode {

  private String id;

  private String name;

  private String type;

  private String parentId;

  private Integer sortNo;

  /**
   * Starts as an empty list, not null, so children can be added at once; the five-argument
   * constructor also leaves it empty.
   */
  private List<CatalogNode> children = new ArrayList<>();

  public CatalogNode(String id, String name, String type, String parentId, Integer sortNo) {
    this.id = id;
    this.name = name;
    this.type = type;
    this.parentId = parentId;
    this.sortNo = sortNo;
  }
}
