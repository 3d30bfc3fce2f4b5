/*
 * Paging arguments of a list query, defaulting to the first page of 20 rows.
 */
package com.mellanix.baize.common.page;

import lombok.Data;

@Data
public class PageCondition {

  /**
   * from 1
   */
  private int pageNo = 1;

  private int pageSize = 20;
}
