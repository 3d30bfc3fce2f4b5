/*
 * Emptiness test for any collection, where null counts as empty.
 */
package com.mellanix.baize.common.util;

import java.util.Collection;

public class CollectionUtils {

  public static boolean isNotEmpty(Collection<?> collection) {
    return collection != null && !collection.isEmpty();
  }
}
