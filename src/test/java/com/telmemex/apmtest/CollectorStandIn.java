package com.telmemex.apmtest;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/** stubs/collector/Collector.java started on port 80, with its records read back. */
class CollectorStandIn implements AutoCloseable {
  private final Process process;
  private final Path records;

  CollectorStandIn() throws Exception {
    // A new temporary directory per instance means each run starts with no records file, so the
    // existence check below means only this run's collector has written something.
    records = Files.createTempDirectory("collector").resolve("requests.jsonl");
    process = new ProcessBuilder(AgentRun.java(), new File(AgentRun.STUBS, "collector/Collector.java").getPath(),
        "80", records.toString()).inheritIO().start();
    // Pings until the records file exists, at most 100 times; a refused connection means the
    // collector is not listening yet, so it sleeps 200 ms before retrying. If the file never
    // appears, the constructor still returns, and a later records() call fails because the file is
    // missing.
    for (int i = 0; i < 100 && !records.toFile().exists(); i++) {
      try {
        get("/agent/v1/ping");
      } catch (IOException notYet) {
        Thread.sleep(200);
      }
    }
  }

  static int get(String path) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1" + path).openConnection();
    // Admin paths are sent as POST and all others as GET, so "/admin/forget-tokens" posts and
    // "/agent/v1/ping" gets.
    c.setRequestMethod(path.startsWith("/admin") ? "POST" : "GET");
    // Asking for the response code is what sends the request; it throws IOException while nothing
    // listens on port 80.
    return c.getResponseCode();
  }

  List<JSONObject> records() throws IOException {
    List<JSONObject> list = new ArrayList<>();
    for (String line : Files.readAllLines(records)) {
      list.add((JSONObject) JSONValue.parse(line));
    }
    return list;
  }

  /** The records of one path, e.g. "/agent/v1/v3/data". */
  List<JSONObject> records(String path) throws IOException {
    return recordsOf(records(), path);
  }

  List<JSONObject> recordsOf(List<JSONObject> records, String path) {
    List<JSONObject> list = new ArrayList<>();
    for (JSONObject r : records) {
      // Records without a "path" key compare unequal to the path, and the order of the records is
      // kept.
      if (path.equals(r.get("path"))) list.add(r);
    }
    return list;
  }

  /** Waits, up to the given seconds, until the records satisfy the condition. */
  void await(int seconds, Predicate<List<JSONObject>> condition) throws Exception {
    // The condition is tested before each one-second sleep against a fresh read of the file; the
    // deadline uses a long so seconds * 1000 cannot overflow. With 150 seconds, that is about 150
    // checks before the AssertionError lists every record.
    for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.test(records()); Thread.sleep(1000)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("collector records: " + records());
    }
  }

  @Override
  public void close() {
    process.destroy();
  }
}
