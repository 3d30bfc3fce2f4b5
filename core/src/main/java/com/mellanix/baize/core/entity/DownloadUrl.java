/*
 * A request to fetch a file from a URL into a named driver's folder.
 */
package com.mellanix.baize.core.entity;

import lombok.Data;

@Data
public class DownloadUrl {

  private String driverName;

  private String url;
}
