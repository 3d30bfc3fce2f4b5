/*
 * Records that a user accessed an item of some type, and when it happened.
 */
package com.mellanix.baize.core.entity;

import java.util.Date;

import lombok.Data;

@Data
public class UserAccessRecord {

  private Long id;

  private Long userId;

  private String accessType;

  private Long accessId;

  private Date accessTime;
}
