/*
 * Shared base of the endpoint tests: it points base.path at a new temp folder and calls
 * MessageEndpoint.handleMessage directly with an NRequest built from a request path and JSON text.
 * ok and its typed forms assert code 200 and turn the answer's data into fastjson values. call
 * returns the raw NResponse for tests that expect a failure code or message.
 */
package com.mellanix.baize.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.application.dto.NRequest;
import com.mellanix.baize.application.dto.NResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Resource;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Sends requests to MessageEndpoint as the bridges do, on a store in a new folder.
 */
@SpringBootTest
abstract class EndpointTest {

  /**
   * Filled by properties before the Spring context starts; tests put datasource files, exports and
   * drivers under it.
   */
  static Path basePath;

  @Resource
  MessageEndpoint messageEndpoint;

  @DynamicPropertySource
  static void properties(DynamicPropertyRegistry registry) throws IOException {
    // A fresh temp folder keeps this run's store apart from any earlier run.
    basePath = Files.createTempDirectory("baize");
    registry.add("base.path", basePath::toString);
  }

  NResponse call(String request, String body) {
    NRequest nRequest = new NRequest();
    // Every request uses id 1, since the answers aren't matched by id here.
    nRequest.setId("1");
    nRequest.setRequest(request);
    // The body is parsed into fastjson values, as a bridge would deliver it; null text sends no
    // body at all.
    nRequest.setBody(body == null ? null : JSON.parse(body));
    return messageEndpoint.handleMessage(nRequest);
  }

  /**
   * the answer's data as JSON; the answer must succeed
   */
  Object ok(String request, String body) {
    NResponse response = call(request, body);
    // The answer's msg is the assertion message, so a failing test shows the server's error.
    assertEquals(200, response.getCode(), response.getMsg());
    // toJSON turns the data into a JSONObject, a JSONArray or a plain value, which okObject and
    // okArray then cast.
    return JSON.toJSON(response.getData());
  }

  JSONObject okObject(String request, String body) {
    return (JSONObject) ok(request, body);
  }

  JSONArray okArray(String request, String body) {
    return (JSONArray) ok(request, body);
  }

  /**
   * a new H2 datasource on a new file
   */
  long newDatasource(String name) {
    // Each name gets its own H2 file under user-db, so tests with different names don't share
    // tables.
    String url = "jdbc:h2:file:" + basePath.resolve("user-db").resolve(name);
    return okObject("dataSource/save", "{\"datasource\":{\"name\":\"" + name + "\",\"sourceType\":\"H2\"},"
        + "\"connection\":{\"url\":\"" + url + "\",\"user\":\"sa\",\"password\":\"\"}}").getLongValue("id");
  }
}
