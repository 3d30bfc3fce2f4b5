/*
 * Keeps one access-time row per user, access type and id, refreshing it on every access, and pages
 * a user's rows newest first through JdbcTemplate.
 */
package com.mellanix.baize.service.manage;

import com.mellanix.baize.common.page.PageCondition;
import com.mellanix.baize.core.entity.UserAccessRecord;

import java.time.LocalDateTime;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * The latest access of each item: one row per user, access type and id.
 */
@Service
public class UserAccessRecordService {

  @Resource
  private JdbcTemplate jdbcTemplate;

  public void addUserAccessRecord(UserAccessRecord record) {
    LocalDateTime now = LocalDateTime.now();
    int updated = jdbcTemplate.update("UPDATE user_access_record SET access_time = ? WHERE user_id = ? AND access_type = ? AND access_id = ?",
        now, record.getUserId(), record.getAccessType(), record.getAccessId());
    // A zero row count means no row exists yet for this user, type and id, so one is inserted with
    // the same timestamp.
    if (updated == 0) {
      jdbcTemplate.update("INSERT INTO user_access_record (user_id, access_type, access_id, access_time) VALUES (?, ?, ?, ?)",
          record.getUserId(), record.getAccessType(), record.getAccessId(), now);
    }
  }

  /**
   * newest first
   */
  public List<UserAccessRecord> listUserLatestAccessRecord(PageCondition page, Long userId) {
    // The offset is (pageNo - 1) * pageSize, so page 1 of size 20 skips 0 rows and page 3 skips
    // 40. The id breaks ties between equal access times.
    return jdbcTemplate.query("SELECT * FROM user_access_record WHERE user_id = ? ORDER BY access_time DESC, id DESC LIMIT ? OFFSET ?",
        new BeanPropertyRowMapper<>(UserAccessRecord.class), userId, page.getPageSize(), (page.getPageNo() - 1) * page.getPageSize());
  }
}
