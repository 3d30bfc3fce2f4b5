/*
 * TABLE_DESIGNER is the only constant; H2ConnectExecutor maps it to an H2TableDesigner.
 */
package com.mellanix.baize.core.interaction;

/**
 * The action components a datasource's plugin offers.
 */
public enum UITemplate {
  TABLE_DESIGNER
}
