/*
 * Keeps settings and cache values in the store through JdbcTemplate. Each save uses H2's MERGE ...
 * KEY, so it inserts a new row or replaces the row with that key. It also offers a generic insert
 * that returns the generated id.
 */
package com.mellanix.baize.service.manage;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.core.entity.Setting;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Service;

/**
 * The user's settings and the key-value cache of the store.
 */
@Service
public class CommonService {

  @Resource
  private JdbcTemplate jdbcTemplate;

  /**
   * The stored settings, or empty ones.
   */
  public Setting get(Long userId) {
    Setting setting = new Setting();
    setting.setUserId(userId);
    // queryForList returns an empty list when there is no row, where queryForObject would throw;
    // only the first row is used.
    List<String> contents = jdbcTemplate.queryForList("SELECT content FROM setting WHERE user_id = ?", String.class, userId);
    if (!contents.isEmpty()) {
      // Stored keys are merged into the new, empty Setting, so the result holds exactly what was
      // stored.
      setting.parseJson(JSONObject.parseObject(contents.get(0)));
    }
    return setting;
  }

  public void save(Setting setting) {
    // Writes the whole settings object, replacing that user_id's row, or inserting one if none
    // exists.
    jdbcTemplate.update("MERGE INTO setting (user_id, content) KEY (user_id) VALUES (?, ?)",
        setting.getUserId(), setting.getSettings().toJSONString());
  }

  public String getCache(String key) {
    List<String> values = jdbcTemplate.queryForList("SELECT cache_value FROM cache WHERE cache_key = ?", String.class, key);
    // A missing key gives null.
    return values.isEmpty() ? null : values.get(0);
  }

  public void putCache(String key, String value) {
    jdbcTemplate.update("MERGE INTO cache (cache_key, cache_value) KEY (cache_key) VALUES (?, ?)", key, value);
  }

  /**
   * Inserts a row of the store whose columns are named like the row's properties; returns its new id.
   */
  public long insert(String table, SqlParameterSource row) {
    // A new SimpleJdbcInsert is built on every call and reads the table's columns from metadata;
    // the table needs a generated key column named id.
    return new SimpleJdbcInsert(jdbcTemplate).withTableName(table).usingGeneratedKeyColumns("id")
        .executeAndReturnKey(row).longValue();
  }
}
