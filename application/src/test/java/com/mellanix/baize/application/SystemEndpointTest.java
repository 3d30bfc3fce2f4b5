/*
 * Tests the system requests: version info and unknown paths, settings saved by merging keys, the
 * key-value cache, the md5 tool, and the user-access list. key joins accessType and accessId so
 * that a record is checked as one string.
 */
package com.mellanix.baize.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.application.dto.NResponse;

import org.junit.jupiter.api.Test;

class SystemEndpointTest extends EndpointTest {

  @Test
  void versionAndUnknownRequest() {
    JSONObject version = okObject("version", null);
    assertEquals("1.0.0", version.getString("version"));
    // buildTime has the form yyyy-MM-dd HH:mm:ss.
    assertTrue(version.getString("buildTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    NResponse unknown = call("nope", null);
    // An unknown path answers 500 with a msg ending in that path.
    assertEquals(500, unknown.getCode());
    assertTrue(unknown.getMsg().endsWith("nope"));
  }

  @Test
  void settingSaveMergesKeys() {
    ok("setting/save", "{\"theme\":\"dark\",\"pageSize\":50}");
    // The second save sets only theme, and pageSize from the first save is kept.
    ok("setting/save", "{\"theme\":\"light\"}");
    JSONObject settings = okObject("setting", null).getJSONObject("settings");
    assertEquals("light", settings.getString("theme"));
    assertEquals(50, settings.getIntValue("pageSize"));
  }

  @Test
  void cacheKeepsTheLastValue() {
    ok("cache/save", "{\"key\":\"k1\",\"value\":\"v1\"}");
    assertEquals("v1", ok("cache", "{\"key\":\"k1\"}"));
    ok("cache/save", "{\"key\":\"k1\",\"value\":\"v2\"}");
    assertEquals("v2", ok("cache", "{\"key\":\"k1\"}"));
    // An unknown key answers success with null data.
    assertNull(ok("cache", "{\"key\":\"unknown\"}"));
  }

  @Test
  void md5() {
    // The 32-digit lowercase hex digest expected for the input abc.
    assertEquals("900150983cd24fb0d6963f7d28e17f72", ok("tool/md5", "{\"value\":\"abc\"}"));
  }

  @Test
  void userAccessListsEachItemOnceNewestFirst() throws InterruptedException {
    // Each string completes the body after accessType and closes it with accessId: datasource 71,
    // datasource 72, query 71, then datasource 71 again.
    for (String access : new String[] {"datasource\",\"accessId\":71", "datasource\",\"accessId\":72", "query\",\"accessId\":71",
        "datasource\",\"accessId\":71"}) {
      ok("userAccess", "{\"accessType\":\"" + access + "}");
      // The short sleeps give each record a later time, so the newest-first order is certain.
      Thread.sleep(5);
    }
    // Four saves make three distinct items, newest first: datasource71 (saved again last),
    // query71, datasource72; page 2 of size 2 therefore starts with datasource72.
    JSONArray first = okArray("userAccess/list", "{\"pageNo\":1,\"pageSize\":2}");
    JSONArray second = okArray("userAccess/list", "{\"pageNo\":2,\"pageSize\":2}");
    assertEquals("datasource71", key(first, 0));
    assertEquals("query71", key(first, 1));
    assertEquals("datasource72", key(second, 0));
  }

  private String key(JSONArray records, int index) {
    JSONObject record = records.getJSONObject(index);
    return record.getString("accessType") + record.getString("accessId");
  }
}
