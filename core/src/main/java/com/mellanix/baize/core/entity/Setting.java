/*
 * Holds a user's settings document. Loading merges the stored keys into the existing object
 * instead of replacing it.
 */
package com.mellanix.baize.core.entity;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * The user's settings, kept as one JSON object.
 */
@Data
public class Setting {

  private Long userId;

  private JSONObject settings = new JSONObject();

  /**
   * Merges the keys given, so a save changes only what it names.
   */
  public void parseJson(JSONObject json) {
    if (json != null) {
      // A null json leaves the settings unchanged.
      settings.putAll(json);
    }
  }
}
