/*
 * The current user, identified only by id.
 */
package com.mellanix.baize.core.entity;

import lombok.Data;

@Data
public class UserPrincipal {

  private Long id;
}
