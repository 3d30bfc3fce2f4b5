/*
 * Stores queries in the query table, adds a query_history row on every save, records runs in
 * query_log, and builds the tree through DirService under the queryDir type. The current user
 * comes from SessionContext when a query is inserted or a run is logged; the other reads take the
 * user id from the caller.
 */
package com.mellanix.baize.service.manage;

import com.mellanix.baize.common.exception.ServiceException;
import com.mellanix.baize.common.page.PageCondition;
import com.mellanix.baize.core.config4ui.CatalogNode;
import com.mellanix.baize.core.entity.ExecuteResult;
import com.mellanix.baize.core.entity.query.Query;
import com.mellanix.baize.core.entity.query.QueryHistory;
import com.mellanix.baize.core.entity.query.QueryLog;
import com.mellanix.baize.core.support.SessionContext;
import com.mellanix.baize.service.dao.query.QueryQuery;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.stereotype.Service;

/**
 * Saved queries, the history of their content and the log of their runs.
 */
@Service
public class QueryService {

  private static final String DIR_TYPE = "queryDir";

  private static final RowMapper<Query> MAPPER = new BeanPropertyRowMapper<>(Query.class);

  @Resource
  private JdbcTemplate jdbcTemplate;

  @Resource
  private CommonService commonService;

  @Resource
  private DirService dirService;

  /**
   * Inserts the query, or updates it by id; each save records the content in the history.
   */
  public void saveQuery(Query query) {
    if (query.getId() == null) {
      // The owner comes from the session and overrides any userId on the object, but only on
      // insert.
      query.setUserId(SessionContext.getUser().getId());
      // Every bean property of the query becomes an insert parameter; the returned id is set on
      // the query so the history row below links to it.
      query.setId(commonService.insert("query", new BeanPropertySqlParameterSource(query)));
    } else {
      // An existence check, so a missing id is 404 before the update.
      getQueryById(query.getId());
      // COALESCE keeps the stored value for each null field; user_id is never changed here.
      jdbcTemplate.update("UPDATE query SET name = COALESCE(?, name), content = COALESCE(?, content), datasource_id = COALESCE(?, datasource_id), "
              + "dir_id = COALESCE(?, dir_id), sort_no = COALESCE(?, sort_no) WHERE id = ?",
          query.getName(), query.getContent(), query.getDatasourceId(), query.getDirId(), query.getSortNo(), query.getId());
    }
    // Runs after either branch and records the content as passed, which on an update that did not
    // send content is null.
    jdbcTemplate.update("INSERT INTO query_history (query_id, content, create_time) VALUES (?, ?, ?)",
        query.getId(), query.getContent(), LocalDateTime.now());
  }

  public void updateQueryDir(Long id, String dirId, Integer sortNo) {
    // Neither the row nor its owner is checked, and null arguments clear dir_id and sort_no.
    jdbcTemplate.update("UPDATE query SET dir_id = ?, sort_no = ? WHERE id = ?", dirId, sortNo, id);
  }

  /**
   * The query goes with its history and log.
   */
  public void deleteQuery(Long id) {
    // Child rows go before the query row; an unknown id deletes nothing and raises no error.
    jdbcTemplate.update("DELETE FROM query_history WHERE query_id = ?", id);
    jdbcTemplate.update("DELETE FROM query_log WHERE query_id = ?", id);
    jdbcTemplate.update("DELETE FROM query WHERE id = ?", id);
  }

  public Query getQueryById(Long id) {
    return first(jdbcTemplate.query("SELECT * FROM query WHERE id = ?", MAPPER, id), "query", id);
  }

  /**
   * newest first
   */
  public List<QueryHistory> pageQueryHistory(Long queryId, PageCondition page) {
    PageCondition condition = page == null ? new PageCondition() : page;
    // The offset skips whole pages: pageNo 3 with pageSize 20 gives OFFSET 40, which returns rows
    // 41 to 60.
    return jdbcTemplate.query("SELECT * FROM query_history WHERE query_id = ? ORDER BY id DESC LIMIT ? OFFSET ?",
        new BeanPropertyRowMapper<>(QueryHistory.class), queryId, condition.getPageSize(),
        (condition.getPageNo() - 1) * condition.getPageSize());
  }

  public QueryHistory getQueryHistoryById(Long id) {
    return first(jdbcTemplate.query("SELECT * FROM query_history WHERE id = ?",
        new BeanPropertyRowMapper<>(QueryHistory.class), id), "query history", id);
  }

  public void saveQueryLog(Long queryId, ExecuteResult result) {
    // content is the SQL that actually ran, taken from the result, not the saved query's content.
    jdbcTemplate.update("INSERT INTO query_log (user_id, query_id, content, success, message, cost, create_time) VALUES (?, ?, ?, ?, ?, ?, ?)",
        SessionContext.getUser().getId(), queryId, result.getSql(), result.isSuccess(), result.getMessage(), result.getCost(),
        LocalDateTime.now());
  }

  /**
   * the newest 100 runs of the query
   */
  public List<QueryLog> listLast100QueryLog(Long userId, Long queryId) {
    // id DESC puts the most recently inserted rows first.
    return jdbcTemplate.query("SELECT * FROM query_log WHERE user_id = ? AND query_id = ? ORDER BY id DESC LIMIT 100",
        new BeanPropertyRowMapper<>(QueryLog.class), userId, queryId);
  }

  /**
   * The user's dirs holding their queries, then the queries at the root.
   */
  public List<CatalogNode> getTree(QueryQuery query) {
    // Every query of the user, with no name filter; each becomes a leaf whose parent is its dirId.
    List<CatalogNode> nodes = jdbcTemplate.query("SELECT * FROM query WHERE user_id = ? ORDER BY sort_no, id", MAPPER, query.getUserId())
        .stream().map(q -> new CatalogNode(String.valueOf(q.getId()), q.getName(), "query", q.getDirId(), q.getSortNo()))
        .collect(Collectors.toList());
    return dirService.buildTree(query.getUserId(), DIR_TYPE, nodes);
  }

  public List<Query> listByDir(Long userId, String dirId) {
    // IS NOT DISTINCT FROM matches NULL to NULL, so a null dirId lists the root queries, where "=
    // ?" would match none.
    return jdbcTemplate.query("SELECT * FROM query WHERE user_id = ? AND dir_id IS NOT DISTINCT FROM ? ORDER BY sort_no, id",
        MAPPER, userId, dirId);
  }

  /**
   * The dir goes; its queries move to the root.
   */
  public void deleteQueryDir(Long userId, String dirId) {
    // query is the item table whose dir_id is cleared.
    dirService.deleteDir(userId, dirId, "query");
  }

  private <T> T first(List<T> list, String what, Long id) {
    // The 404 shared by the lookups; what names the entity in the message.
    if (list.isEmpty()) {
      throw new ServiceException(404, what + " not found: " + id);
    }
    return list.get(0);
  }
}
