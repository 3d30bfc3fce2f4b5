/*
 * Drives the dataSource requests end to end through the shared endpoint harness, and each test
 * creates its own H2 file datasource. The tests check the JSON answers for the save, read, update,
 * list and delete cycle. They also cover the plugin metadata requests, connection testing, moving
 * into and out of directories, and browsing the catalog with drop and refresh events. The two
 * helpers pick names, or a single node by id, out of a JSON array of tree nodes.
 */
package com.mellanix.baize.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DataSourceEndpointTest extends EndpointTest {

  @Test
  void saveGetUpdateListDelete() {
    long id = newDatasource("alpha");
    assertEquals("alpha", okObject("dataSource", "{\"id\":" + id + "}").getString("name"));
    // The connection keeps the user that newDatasource saved, sa.
    assertEquals("sa", okObject("dataSource/connection", "{\"id\":" + id + "}").getString("user"));
    assertEquals("alpha2", okObject("dataSource/update", "{\"id\":" + id + ",\"name\":\"alpha2\"}").getString("name"));
    // list matches by substring, so the filter lpha finds the renamed alpha2.
    assertEquals(List.of("alpha2"), names(okArray("dataSource/list", "{\"name\":\"lpha\"}")));
    assertEquals(true, ok("dataSource/delete", "{\"id\":" + id + "}"));
    // After delete, reading the same id answers 404 rather than an empty success.
    assertEquals(404, call("dataSource", "{\"id\":" + id + "}").getCode());
  }

  @Test
  void pluginTypeFormDocsAndResources() {
    // Only H2 is listed as a source type, so asking for another type's component form answers 400,
    // and a prompt-doc language with no docs answers 404.
    assertEquals(List.of("H2"), okArray("dataSource/type", null));
    assertEquals("url", okArray("dataSource/component", "{\"sourceType\":\"H2\"}").getJSONObject(0).getString("name"));
    assertTrue(okArray("dataSource/promptDocs", "{\"lang\":\"zh\"}").size() > 0);
    // The body is a bare JSON string naming a resource path, and the answer is that file's text.
    assertTrue(((String) ok("dataSource/resource", "\"h2/language.json\"")).contains("keywords"));
    assertEquals(400, call("dataSource/component", "{\"sourceType\":\"MySQL\"}").getCode());
    assertEquals(404, call("dataSource/promptDocs", "{\"lang\":\"fr\"}").getCode());
  }

  @Test
  void testConnection() {
    assertEquals(true, ok("dataSource/testConnection", "{\"sourceType\":\"H2\",\"connection\":{\"url\":\"jdbc:h2:mem:t\"}}"));
    // IFEXISTS=TRUE stops H2 from creating the file, so connecting to a path that isn't there
    // fails with a not-found message instead of making a new database.
    String bad = "{\"sourceType\":\"H2\",\"connection\":{\"url\":\"jdbc:h2:file:" + basePath + "/none;IFEXISTS=TRUE\"}}";
    assertTrue(call("dataSource/testConnection", bad).getMsg().contains("not found"));
  }

  @Test
  void datasourceMovesIntoADirAndBackToTheRootWhenItGoes() {
    long id = newDatasource("beta");
    String dirId = okObject("dataSource/saveDir", "{\"name\":\"dirB\"}").getString("id");
    // Moving sets dirId and sortNo, and the tree then shows the datasource as the dir's first
    // child.
    ok("dataSource/updateDatasourceDir", "{\"id\":" + id + ",\"dirId\":\"" + dirId + "\",\"sortNo\":1}");
    JSONObject dir = node(okArray("dataSource/tree", "{}"), dirId);
    assertEquals(String.valueOf(id), dir.getJSONArray("children").getJSONObject(0).getString("id"));
    // Deleting the dir puts its datasource back at the tree root rather than deleting it.
    ok("dataSource/deleteDir", "{\"id\":\"" + dirId + "\"}");
    JSONArray tree = okArray("dataSource/tree", "{}");
    assertEquals(null, node(tree, dirId));
    assertEquals("datasource", node(tree, String.valueOf(id)).getString("type"));
  }

  @Test
  void catalogTreeAndEvents() {
    long id = newDatasource("gamma");
    // The tables are made through the execute request on session c; H2 folds unquoted names to
    // upper case, which is why the checks use SHOP, A, B, X and Y.
    ok("execute", "{\"datasourceId\":" + id + ",\"session\":{\"id\":\"c\"},\"content\":"
        + "\"CREATE SCHEMA shop; CREATE TABLE shop.a(x INT, y INT); CREATE TABLE shop.b(z INT)\"}");
    assertEquals(true, ok("dataSource/connectDatasource", "{\"id\":" + id + "}"));
    assertTrue(names(okArray("dataSource/catalog", "{\"id\":" + id + "}")).contains("SHOP"));
    String schema = "{\"id\":\"SHOP\",\"type\":\"schema\"}";
    // Expanding a schema node lists its tables, and expanding a table node, whose id is
    // schema.table, lists its columns.
    assertEquals(List.of("A", "B"), names(okArray("dataSource/catalog", "{\"id\":" + id + ",\"catalog\":" + schema + "}")));
    assertEquals(List.of("X", "Y"), names(okArray("dataSource/catalog",
        "{\"id\":" + id + ",\"catalog\":{\"id\":\"SHOP.A\",\"type\":\"table\"}}")));
    assertEquals(List.of("A", "B"), names(node(okArray("dataSource/getDatabaseTree", "{\"id\":" + id + "}"), "SHOP")
        .getJSONArray("children")));

    String event = "{\"datasourceId\":" + id + ",\"event\":\"%s\",\"node\":%s}";
    // drop on table SHOP.B answers true; a later refresh of the schema lists only A, and the
    // unknown event rename answers 400.
    assertEquals(true, ok("dataSource/actionEvent", String.format(event, "drop", "{\"id\":\"SHOP.B\",\"type\":\"table\"}")));
    assertEquals(List.of("A"), names(okArray("dataSource/actionEvent", String.format(event, "refresh", schema))));
    assertEquals(400, call("dataSource/actionEvent", String.format(event, "rename", schema)).getCode());
    assertEquals(true, ok("dataSource/closeConnection", "{\"id\":" + id + "}"));
  }

  private List<String> names(JSONArray nodes) {
    // Names of the nodes in array order; a node without a name gives null.
    return nodes.stream().map(node -> ((JSONObject) node).getString("name")).collect(Collectors.toList());
  }

  private JSONObject node(JSONArray nodes, String id) {
    // Returns the first node whose id equals the given one, or null; only the top level is
    // searched, not the children.
    return nodes.stream().map(JSONObject.class::cast).filter(node -> id.equals(node.getString("id"))).findFirst().orElse(null);
  }
}
