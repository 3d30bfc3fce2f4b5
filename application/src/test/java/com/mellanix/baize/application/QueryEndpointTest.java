/*
 * Tests saved queries through the query requests. Saving with an id updates the same query and
 * adds history, and queries can move into dirs and show in the tree. Executes that carry a queryId
 * are logged. save returns the id from the query/save answer.
 */
package com.mellanix.baize.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class QueryEndpointTest extends EndpointTest {

  private long save(String body) {
    return okObject("query/save", body).getLongValue("id");
  }

  @Test
  void saveHistoryAndDelete() {
    long id = save("{\"name\":\"q\",\"content\":\"select 1\"}");
    // Saving with the id changes only the content and keeps the name q.
    save("{\"id\":" + id + ",\"content\":\"select 2\"}");
    JSONObject query = okObject("query/getById", "{\"id\":" + id + "}");
    assertEquals("q", query.getString("name"));
    assertEquals("select 2", query.getString("content"));
    // History is newest first, so select 2 comes before select 1.
    JSONArray history = okArray("query/pageHistory", "{\"queryId\":" + id + ",\"page\":{\"pageNo\":1,\"pageSize\":5}}");
    assertEquals("select 2", history.getJSONObject(0).getString("content"));
    assertEquals("select 1", history.getJSONObject(1).getString("content"));
    assertEquals("select 1", okObject("query/history", "{\"id\":" + history.getJSONObject(1).getLongValue("id") + "}").getString("content"));
    // Page 2 of size 1 holds the one remaining entry.
    assertEquals(1, okArray("query/pageHistory", "{\"queryId\":" + id + ",\"page\":{\"pageNo\":2,\"pageSize\":1}}").size());
    ok("query/delete", "{\"id\":" + id + "}");
    assertEquals(404, call("query/getById", "{\"id\":" + id + "}").getCode());
    // Once the query is deleted its history is gone, and pageHistory without a page still answers.
    assertEquals(0, okArray("query/pageHistory", "{\"queryId\":" + id + "}").size());
  }

  @Test
  void dirsAndTree() {
    String dirId = okObject("query/saveDir", "{\"name\":\"reports\"}").getString("id");
    long id = save("{\"name\":\"r\",\"content\":\"select 3\"}");
    ok("query/updateQueryDir", "{\"id\":" + id + ",\"dirId\":\"" + dirId + "\"}");
    assertEquals(id, okArray("query/listByDir", "{\"dirId\":\"" + dirId + "\"}").getJSONObject(0).getLongValue("id"));
    // orElseThrow fails the test if the dir isn't at the top level of the tree.
    JSONObject dir = okArray("query/tree", null).stream().map(JSONObject.class::cast)
        .filter(node -> dirId.equals(node.getString("id"))).findFirst().orElseThrow();
    assertEquals(String.valueOf(id), dir.getJSONArray("children").getJSONObject(0).getString("id"));
    // After its dir is deleted the query is still listed by listByDir without a dirId, so deleting
    // a dir keeps its queries.
    ok("query/deleteDir", "{\"id\":\"" + dirId + "\"}");
    assertTrue(okArray("query/listByDir", "{}").stream()
        .anyMatch(query -> ((JSONObject) query).getLongValue("id") == id));
  }

  @Test
  void executeWithQueryIdIsLogged() {
    long id = save("{\"name\":\"l\",\"content\":\"select 4\"}");
    String execute = "{\"datasourceId\":" + newDatasource("log") + ",\"session\":{\"id\":\"l\"},\"queryId\":" + id + ",\"content\":\"%s\"}";
    ok("execute", String.format(execute, "SELECT 4"));
    // The misspelled SELEC fails in the database yet still answers 200 and is logged.
    ok("execute", String.format(execute, "SELEC 4"));
    JSONArray log = okArray("query/log", "{\"queryId\":" + id + "}");
    assertEquals(2, log.size());
    // The log is newest first: the failed run, then SELECT 4.
    assertEquals(false, log.getJSONObject(0).getBoolean("success"));
    assertEquals("SELECT 4", log.getJSONObject(1).getString("content"));
  }
}
