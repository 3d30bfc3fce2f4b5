/*
 * Tests CSV export in two ways: the direct file/export request, and export tasks submitted through
 * execute and then polled or cancelled through the task requests.
 */
package com.mellanix.baize.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class TaskEndpointTest extends EndpointTest {

  @Test
  void exportWritesCsv() throws Exception {
    Path file = basePath.resolve("rows.csv");
    // Fields with a comma or quote are quoted with inner quotes doubled, and null writes an empty
    // field.
    assertEquals(file.toString(), ok("file/export", "{\"filePath\":\"" + file + "\",\"columns\":[\"a\",\"b\"],"
        + "\"rows\":[[\"x,y\",\"say \\\"hi\\\"\"],[null,2]]}"));
    assertEquals(List.of("a,b", "\"x,y\",\"say \"\"hi\"\"\"", ",2"), Files.readAllLines(file));
    // Without a filePath the export answers 400.
    assertEquals(400, call("file/export", "{\"columns\":[\"a\"]}").getCode());
  }

  @Test
  void exportTaskWritesEveryRow() throws Exception {
    Path file = basePath.resolve("task.csv");
    // Submit returns a task id; the status is read first with getRdsExportTask and then polled
    // with task/get.
    String id = (String) ok("execute/submitRdsExportTask", "{\"exportTask\":{\"datasourceId\":" + newDatasource("export")
        + ",\"sql\":\"SELECT X FROM SYSTEM_RANGE(1, 3000)\",\"filePath\":\"" + file + "\"}}");
    JSONObject status = okObject("execute/getRdsExportTask", "{\"id\":\"" + id + "\"}");
    // Polls up to about ten seconds while the state is RUNNING.
    for (int i = 0; i < 100 && "RUNNING".equals(status.getString("state")); i++) {
      Thread.sleep(100);
      status = okObject("task/get", "{\"id\":\"" + id + "\"}");
    }
    assertEquals("SUCCESS", status.getString("state"));
    // progress counts the rows written, 3000, and the file has 3001 lines including the header.
    assertEquals(3000, status.getLongValue("progress"));
    assertEquals(3001, Files.readAllLines(file).size());
    assertTrue(okArray("task/list", null).stream().anyMatch(task -> id.equals(((JSONObject) task).getString("id"))));
  }

  @Test
  void cancelStopsTheExport() throws Exception {
    String submit = "{\"exportTask\":{\"datasourceId\":" + newDatasource("cancel")
        + ",\"sql\":\"SELECT X FROM SYSTEM_RANGE(1, 10000000)\",\"filePath\":\"" + basePath.resolve("big%d.csv") + "\"}}";
    // Each cancel request is tried on a task of its own.
    for (String cancel : new String[] {"task/cancel", "execute/cancelRdsExportTask"}) {
      String id = (String) ok("execute/submitRdsExportTask", String.format(submit, cancel.length()));
      Thread.sleep(200);
      ok(cancel, "{\"id\":\"" + id + "\"}");
      Thread.sleep(300);
      // Progress read after the cancel must not change over the next 300 ms, which shows the
      // export really stopped.
      long progress = okObject("task/get", "{\"id\":\"" + id + "\"}").getLongValue("progress");
      Thread.sleep(300);
      JSONObject status = okObject("task/get", "{\"id\":\"" + id + "\"}");
      assertEquals("CANCELED", status.getString("state"));
      assertEquals(progress, status.getLongValue("progress"));
    }
    assertEquals(404, call("task/cancel", "{\"id\":\"unknown\"}").getCode());
    // task/get without an id fails with this msg.
    assertEquals("id is null", call("task/get", "{}").getMsg());
  }
}
