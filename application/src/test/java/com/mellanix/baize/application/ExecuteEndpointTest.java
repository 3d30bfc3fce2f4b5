/*
 * Tests the execute requests on a new H2 datasource made before each test and used on session s.
 * body builds the common JSON with the datasource id and session, and it adds content only when
 * content is given. Content is inserted raw, so it must already be escaped for JSON. The tests
 * cover session setup and language config, paged results and errors, statement splitting and batch
 * runs, formatting and table query SQL, and the table designer component.
 */
package com.mellanix.baize.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExecuteEndpointTest extends EndpointTest {

  private long id;

  @BeforeEach
  void datasource() {
    // nanoTime gives each test its own database file, so tables from other tests never show up.
    id = newDatasource("exec" + System.nanoTime());
  }

  private String body(String content) {
    return "{\"datasourceId\":" + id + ",\"session\":{\"id\":\"s\"}" + (content == null ? "" : ",\"content\":\"" + content + "\"") + "}";
  }

  private JSONObject execute(String content) {
    return okObject("execute", body(content));
  }

  @Test
  void sessionAndLanguageConfig() {
    // prepareSession returns a session id made by the server, which is released at the end.
    String sessionId = okObject("execute/prepareSession", "{\"datasourceId\":" + id + "}").getString("id");
    assertNotNull(sessionId);
    execute("CREATE TABLE note(id INT)");
    JSONObject config = okObject("execute/languageConfig", body(null));
    assertTrue(config.getJSONArray("keywords").contains("SELECT"));
    // Only NOTE is listed, which relies on the fresh database each test gets.
    assertEquals(List.of("NOTE"), config.getJSONArray("tables"));
    ok("execute/releaseSession", "{\"datasourceId\":" + id + ",\"session\":{\"id\":\"" + sessionId + "\"}}");
  }

  @Test
  void executePagesAndErrors() {
    // DDL reports updateCount 0, and inserting the range 1 to 450 reports 450.
    assertEquals(0, execute("CREATE TABLE n(x INT)").getIntValue("updateCount"));
    assertEquals(450, execute("INSERT INTO n SELECT X FROM SYSTEM_RANGE(1, 450)").getIntValue("updateCount"));
    // Results come in pages: dataId names the next page and is null on the last one.
    JSONObject page = execute("SELECT x FROM n ORDER BY x");
    assertEquals(List.of("X"), page.getJSONArray("columns"));
    int rows = page.getJSONArray("rows").size();
    String dataId = page.getString("dataId");
    while (dataId != null) {
      page = okObject("execute/nextData", "{\"session\":{\"id\":\"s\"},\"dataId\":\"" + dataId + "\"}");
      rows += page.getJSONArray("rows").size();
      dataId = page.getString("dataId");
    }
    assertEquals(450, rows);
    // The last row of the last page holds 450, so the ORDER BY held across pages.
    assertEquals(450, page.getJSONArray("rows").getJSONArray(page.getJSONArray("rows").size() - 1).getIntValue(0));
    // An unknown dataId answers 404.
    assertEquals(404, call("execute/nextData", "{\"session\":{\"id\":\"s\"},\"dataId\":\"gone\"}").getCode());

    // A failing statement still answers 200, with success false and H2's message naming the table.
    JSONObject error = execute("SELECT * FROM missing");
    assertFalse(error.getBooleanValue("success"));
    assertTrue(error.getString("message").contains("MISSING"));
    // Without a session the request fails with this msg.
    assertEquals("session is null", call("execute", "{\"datasourceId\":" + id + ",\"content\":\"SELECT 1\"}").getMsg());
  }

  @Test
  void batchAndSplit() {
    // The escaped backslash-n becomes a newline inside the JSON string. Semicolons inside quotes
    // or inside the block comment don't split, and the comments are dropped, which leaves three
    // statements.
    String content = "CREATE TABLE q(s VARCHAR(9)); INSERT INTO q VALUES ('a;b'); /* x;y */ SELECT s FROM q -- z;\\n";
    assertEquals(List.of("CREATE TABLE q(s VARCHAR(9))", "INSERT INTO q VALUES ('a;b')", "SELECT s FROM q"),
        okArray("execute/splitExecutableParagraph", body(content)));
    // batch runs all three statements; the third result is the select, and its first cell holds
    // a;b intact.
    JSONArray results = okArray("execute/batch", body(content));
    assertEquals(3, results.size());
    assertEquals("a;b", results.getJSONObject(2).getJSONArray("rows").getJSONArray(0).getString(0));
  }

  @Test
  void formatAndTableSql() {
    // With the uppercase option, keywords come out in upper case and each clause sits on its own
    // line with a two-space indent.
    assertEquals("SELECT\n  a\nFROM\n  t", ok("execute/formatContent",
        "{\"datasourceId\":" + id + ",\"session\":{\"id\":\"s\"},\"content\":\"select a from t\",\"options\":{\"uppercase\":true}}"));
    // The schema and table are quoted, and where, orderBy and limit are appended in that order.
    assertEquals("SELECT * FROM \"PUBLIC\".\"T\" WHERE a > 1 ORDER BY a LIMIT 10", ok("execute/createQueryTableSql",
        "{\"datasourceId\":" + id + ",\"session\":{\"id\":\"s\"},\"tableQuery\":"
            + "{\"schema\":\"PUBLIC\",\"table\":\"T\",\"where\":\"a > 1\",\"orderBy\":\"a\",\"limit\":10}}"));
  }

  @Test
  void tableDesigner() {
    execute("CREATE TABLE item(id INT PRIMARY KEY, title VARCHAR(9))");
    String call = "{\"componentName\":\"TABLE_DESIGNER\",\"datasourceId\":" + id + ",\"method\":\"%s\",\"param\":%s}";
    // load takes a schema.table id and marks the id column as a primary key.
    JSONObject table = okObject("actionComponent", String.format(call, "load", "{\"tableId\":\"PUBLIC.ITEM\"}"));
    assertTrue(table.getJSONArray("columns").getJSONObject(0).getBooleanValue("primaryKey"));
    // For a table that exists, ddl gives only an ALTER for the new column, with javaType Double
    // mapped to DOUBLE.
    assertEquals("ALTER TABLE \"ITEM\" ADD COLUMN \"PRICE\" DOUBLE;", okObject("actionComponent", String.format(call, "ddl",
        "{\"name\":\"ITEM\",\"columns\":[{\"name\":\"ID\",\"type\":\"INTEGER\"},{\"name\":\"PRICE\",\"javaType\":\"Double\"}]}")).getString("sql"));
    // For a table that doesn't exist yet, ddl gives a CREATE with Long as BIGINT NOT NULL plus the
    // primary key clause.
    assertEquals("CREATE TABLE \"toy\" (\n  \"id\" BIGINT NOT NULL,\n  PRIMARY KEY (\"id\")\n);", okObject("actionComponent",
        String.format(call, "ddl", "{\"name\":\"toy\",\"columns\":[{\"name\":\"id\",\"javaType\":\"Long\",\"primaryKey\":true}]}")).getString("sql"));
    // An unknown component method answers 400.
    assertEquals(400, call("actionComponent", String.format(call, "drop", "{}")).getCode());
  }
}
