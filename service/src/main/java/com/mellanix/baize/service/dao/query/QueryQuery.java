/*
 * Filter for listing saved queries by the user who owns them.
 */
package com.mellanix.baize.service.dao.query;

import lombok.Data;

@Data
public class QueryQuery {

  private Long userId;
}
