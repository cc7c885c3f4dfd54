package com.telmemex.apmtest;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Instant;
import java.time.LocalTime;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * One run of WebApp under the agent against the collector stand-in, shared by the tests of web
 * requests, outgoing calls and database calls: the requests are made within one minute, and the
 * next data send holds them all.
 */
class WebAppRun {
  /**
   * The repeats set the expected counts, e.g. three /plain, two /annotated, and one each of
   * /restx, /external and /db.
   */
  static final String[] REQUESTS = {"/plain", "/plain", "/plain", "/annotated", "/annotated", "/forward",
      "/filtered", "/filtered", "/spring/hello", "/spring/hello", "/jaxrs/orders/7", "/jaxrs/orders/8",
      "/jaxrs/items/list", "/jaxrs/items/list", "/restx", "/external", "/db"};
  private static WebAppRun instance;

  final List<JSONObject> records;
  final JSONObject data;

  /**
   * Synchronized so that concurrent first calls build only one run. If the constructor throws,
   * instance stays null and the next call tries again.
   */
  static synchronized WebAppRun get() throws Exception {
    if (instance == null) instance = new WebAppRun();
    return instance;
  }

  private WebAppRun() throws Exception {
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    try (CollectorStandIn collector = new CollectorStandIn()) {
      AgentRun run = new AgentRun("appName=web", "licenseKey=key-1", "useSSL=false");
      // The S3 client is given its credentials and endpoint: it must not look for cloud metadata.
      run.jvmOptions.add("-Dcom.amazonaws.sdk.disableEc2Metadata=true");
      Process app = run.start(WebApp.class, String.valueOf(port));
      try {
        collector.await(60, r -> !collector.recordsOf(r, "/agent/v1/init").isEmpty());
        // Points generated from the annotated interface are retransformed in 5 s after it loads.
        Thread.sleep(6000);
        while (LocalTime.now().getSecond() > 40 || LocalTime.now().getSecond() < 2) Thread.sleep(500);
        for (String path : REQUESTS) {
          HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
          assertEquals(path, 200, c.getResponseCode());
          c.getInputStream().readAllBytes();
        }
        // dataAfter compares this Instant text with each send's "time" as strings. That orders
        // them correctly only when both use the same fixed layout.
        String done = Instant.now().toString();
        collector.await(90, r -> dataAfter(collector.recordsOf(r, "/agent/v1/v3/data"), done) != null
            && !collector.recordsOf(r, "/agent/v1/envUpdate").isEmpty());
        records = collector.records();
        data = dataAfter(collector.recordsOf(records, "/agent/v1/v3/data"), done);
      } finally {
        // Only the app is destroyed here; the try-with-resources then closes the collector.
        app.destroy();
      }
    }
  }

  private static JSONObject dataAfter(List<JSONObject> sends, String time) {
    for (JSONObject send : sends) {
      // Returns the body of the first send after the given time that has status 200, or null if
      // there is none.
      if (((String) send.get("time")).compareTo(time) > 0 && ((Number) send.get("status")).intValue() == 200) {
        return (JSONObject) send.get("body");
      }
    }
    return null;
  }

  /** [count, min, max, total] of a transaction. */
  JSONArray txn(String name) {
    return (JSONArray) ((JSONObject) ((JSONObject) data.get("txns")).get("noParent")).get(name);
  }

  /** The child metrics scoped under a transaction. */
  JSONObject children(String txnName) {
    JSONObject parent = (JSONObject) ((JSONObject) data.get("txns")).get("parent");
    return (JSONObject) ((JSONObject) parent.get("named")).get(txnName);
  }

  static long count(JSONArray stats) {
    // A missing metric counts as 0, e.g. count for "/target" is expected to be 0.
    return stats == null ? 0 : ((Number) stats.get(0)).longValue();
  }
}
