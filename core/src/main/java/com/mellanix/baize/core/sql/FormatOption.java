/*
 * Formatter settings: the indent text and whether keywords are uppercased.
 */
package com.mellanix.baize.core.sql;

import lombok.Data;

@Data
public class FormatOption {

  private String indent = "  ";

  private boolean uppercase;
}
