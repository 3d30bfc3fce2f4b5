/*
 * Keeps tree dirs in the dir table, scoped by user and dirType, and nests them with item nodes
 * that the caller supplies into one tree. Dirs and items share the same parent link: an item's
 * parentId is its dir's id. Deleting a dir first moves its child dirs and items to the root, then
 * removes the row.
 */
package com.mellanix.baize.service.manage;

import com.mellanix.baize.core.config4ui.CatalogNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * The dirs of the left-hand trees; dirType is datasourceTree or queryDir.
 */
@Service
public class DirService {

  @Resource
  private JdbcTemplate jdbcTemplate;

  /**
   * Inserts the dir with a new id, or updates it by id.
   */
  public void saveDir(Long userId, String dirType, CatalogNode node) {
    if (node.getId() == null) {
      // A new dir gets a random UUID as its id, which is set on the node so the caller can see it.
      node.setId(UUID.randomUUID().toString());
      jdbcTemplate.update("INSERT INTO dir (id, user_id, dir_type, name, parent_id, sort_no) VALUES (?, ?, ?, ?, ?, ?)",
          node.getId(), userId, dirType, node.getName(), node.getParentId(), node.getSortNo());
    } else {
      // user_id in the WHERE means another user's dir, or an unknown id, updates nothing; dirType
      // is never changed.
      jdbcTemplate.update("UPDATE dir SET name = ?, parent_id = ?, sort_no = ? WHERE id = ? AND user_id = ?",
          node.getName(), node.getParentId(), node.getSortNo(), node.getId(), userId);
    }
    // Mutates the passed node so it reads as a dir after either branch.
    node.setType("dir");
  }

  /**
   * The user's dirs nested by parentId, each holding the items whose parentId is its id, then the
   * items at the root.
   */
  public List<CatalogNode> buildTree(Long userId, String dirType, List<CatalogNode> items) {
    // Rows come ordered by sort_no then name, and that order carries into each parent's children
    // because nodes are appended in list order.
    List<CatalogNode> dirs = jdbcTemplate.query("SELECT id, name, parent_id, sort_no FROM dir WHERE user_id = ? AND dir_type = ? ORDER BY sort_no, name",
        (rs, rowNum) -> new CatalogNode(rs.getString("id"), rs.getString("name"), "dir", rs.getString("parent_id"),
            (Integer) rs.getObject("sort_no")), userId, dirType);
    // Built before the loop, so a dir finds its parent whatever the order of the rows.
    Map<String, CatalogNode> dirById = dirs.stream().collect(Collectors.toMap(CatalogNode::getId, Function.identity()));
    List<CatalogNode> roots = new ArrayList<>();
    // Dirs go before items, so in every children list the dirs come first.
    List<CatalogNode> nodes = new ArrayList<>(dirs);
    nodes.addAll(items);
    for (CatalogNode node : nodes) {
      // A parentId with no dir of this user and type, for example an item whose dirId is "x" when
      // no dir "x" exists, places the node at the root.
      CatalogNode parent = node.getParentId() == null ? null : dirById.get(node.getParentId());
      (parent == null ? roots : parent.getChildren()).add(node);
    }
    return roots;
  }

  /**
   * The dir goes; its dirs and the items of itemTable that it held move to the root.
   */
  public void deleteDir(Long userId, String dirId, String itemTable) {
    // Only direct child dirs move to the root; their own children stay under them.
    jdbcTemplate.update("UPDATE dir SET parent_id = NULL WHERE parent_id = ? AND user_id = ?", dirId, userId);
    // itemTable is joined into the SQL text; the callers in these services pass "data_source" or
    // "query".
    jdbcTemplate.update("UPDATE " + itemTable + " SET dir_id = NULL WHERE dir_id = ? AND user_id = ?", dirId, userId);
    // The row is deleted last, after every reference to it is cleared.
    jdbcTemplate.update("DELETE FROM dir WHERE id = ? AND user_id = ?", dirId, userId);
  }
}
