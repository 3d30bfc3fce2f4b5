/*
 * Version string and build time of the running product, both as plain text.
 */
package com.mellanix.baize.core.entity;

import lombok.Data;

@Data
public class ProductVersion {

  private String version;

  private String buildTime;
}
