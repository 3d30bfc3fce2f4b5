/*
 * Every call builds a new UserPrincipal with the fixed id 1, so callers can change it without
 * affecting others.
 */
package com.mellanix.baize.core.support;

import com.mellanix.baize.core.entity.UserPrincipal;

/**
 * The program has no login: there is one local user.
 */
public class SessionContext {

  private static final long LOCAL_USER_ID = 1L;

  public static UserPrincipal getUser() {
    UserPrincipal user = new UserPrincipal();
    user.setId(LOCAL_USER_ID);
    return user;
  }
}
