/*
 * Tests driver downloads against a local HTTP server that is started on a free loopback port
 * before each test and stopped after it. Both /fast/ and /slow/ serve the same 200000 random bytes
 * in 10000-byte chunks, and /slow/ pauses between them so a download can be cancelled part way.
 * download submits driver/download and polls driver/progress until the wanted state appears or
 * about five seconds pass. It returns the last progress with the task id added.
 */
package com.mellanix.baize.application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DriverEndpointTest extends EndpointTest {

  /**
   * Body served by both paths: 20 chunks of 10000 bytes.
   */
  private final byte[] content = new byte[200_000];

  private HttpServer server;

  @BeforeEach
  void serve() throws Exception {
    // The fixed seed gives the same bytes on every run, and the saved jar is compared with them
    // byte for byte.
    new Random(7).nextBytes(content);
    // Port 0 lets the system pick a free port, which url reads back from the server address.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // /slow/ sends a chunk every 100 ms
    for (String path : new String[] {"/fast/", "/slow/"}) {
      server.createContext(path, exchange -> {
        // Declaring the full length up front lets progress report a total of 200000.
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
          for (int i = 0; i < content.length; i += 10_000) {
            out.write(content, i, 10_000);
            out.flush();
            if (path.startsWith("/slow")) {
              // Twenty chunks with 100 ms pauses keep a slow download running for about two
              // seconds, which is long enough to cancel it.
              Thread.sleep(100);
            }
          }
        } catch (Exception e) {
          // the client went away
        }
      });
    }
    server.start();
  }

  @AfterEach
  void stop() {
    server.stop(0);
  }

  private JSONObject download(String driverName, String url, String endState) throws Exception {
    String id = (String) ok("driver/download", "{\"driverName\":\"" + driverName + "\",\"url\":\"" + url + "\"}");
    JSONObject progress = okObject("driver/progress", "{\"id\":\"" + id + "\"}");
    // At most 100 polls 50 ms apart; if the state never comes, the last progress is returned and
    // the test's assertions fail.
    for (int i = 0; i < 100 && !endState.equals(progress.getString("state")); i++) {
      Thread.sleep(50);
      progress = okObject("driver/progress", "{\"id\":\"" + id + "\"}");
    }
    progress.put("id", id);
    return progress;
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  @Test
  void downloadListsTheFile() throws Exception {
    JSONObject progress = download("fast", url("/fast/d.jar"), "DONE");
    assertEquals(content.length, progress.getLongValue("downloaded"));
    assertEquals(content.length, progress.getLongValue("total"));
    // The driver request lists the jars saved under driver/<driverName>.
    assertEquals(List.of("d.jar"), ok("driver", "{\"driverName\":\"fast\"}"));
    assertArrayEquals(content, Files.readAllBytes(basePath.resolve("driver/fast/d.jar")));
  }

  @Test
  void cancelStopsAndDeletesThePartFile() throws Exception {
    JSONObject progress = download("slow", url("/slow/s.jar"), "RUNNING");
    // Waits for the first bytes so that the cancel hits a download that has really started.
    while (progress.getLongValue("downloaded") == 0) {
      Thread.sleep(50);
      progress = okObject("driver/progress", "{\"id\":\"" + progress.getString("id") + "\"}");
    }
    ok("driver/cancel", "{\"id\":\"" + progress.getString("id") + "\"}");
    // Gives the download thread time to see the cancel and remove its part file before the state
    // and the listing are checked.
    Thread.sleep(300);
    assertEquals("CANCELED", okObject("driver/progress", "{\"id\":\"" + progress.getString("id") + "\"}").getString("state"));
    assertEquals(List.of(), ok("driver", "{\"driverName\":\"slow\"}"));
  }

  @Test
  void unreadableUrlFails() throws Exception {
    // A file URL to a path that doesn't exist must fail with a message naming the file and must
    // leave no jar in driver/bad.
    JSONObject progress = download("bad", "file:" + basePath.resolve("missing.jar"), "FAILED");
    assertEquals("FAILED", progress.getString("state"));
    assertTrue(progress.getString("message").contains("missing.jar"));
    assertFalse(Files.exists(basePath.resolve("driver/bad/missing.jar")));
  }
}
