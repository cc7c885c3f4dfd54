package com.telmemex.apmtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One app under the agent in audit mode, against the collector stand-in: the first data send, the
 * module list, then the collector forgets its tokens and the agent authenticates again and sends
 * data keyed by the ids it was given.
 */
public class CollectorTest {
  static final String DATA = "/agent/v1/v3/data";
  static CollectorStandIn collector;
  static AgentRun run;
  static Process app;

  /**
   * Its JAX-RS path annotations give the transaction name "/orders/list" that the data send is
   * checked for. The 20 ms sleep makes each call last at least 20,000,000 ns.
   */
  @Path("/orders")
  public static class Orders {
    @GET
    @Path("list")
    public String list() throws InterruptedException {
      Thread.sleep(20);
      return "orders";
    }
  }

  /** The monitored app: loads classes from three jars, then calls a JAX-RS resource method every second. */
  public static class BusyApp {
    public static void main(String[] args) throws Exception {
      // Reading the annotation and loading ResourceConfig pull in classes from the JAX-RS API and
      // jersey-server jars, and the Assert call pulls in junit. These are the three jars whose
      // versions the module test checks.
      org.junit.Assert.assertEquals("/orders", Orders.class.getAnnotation(Path.class).value());
      Class.forName("org.glassfish.jersey.server.ResourceConfig");
      // 400 one-second calls keep the app running for about 400 s, longer than the two 150-second
      // waits in setup.
      for (int i = 0; i < 400; i++) {
        new Orders().list();
        Thread.sleep(1000);
      }
    }
  }

  @BeforeClass
  public static void runAppAgainstCollector() throws Exception {
    collector = new CollectorStandIn();
    run = new AgentRun("appName=shop", "licenseKey=key-1", "useSSL=false", "auditMode=true");
    app = run.start(BusyApp.class);
    // The first wait needs at least one data send that got status 200 and at least one module
    // update.
    collector.await(150, r -> okData(r) >= 1 && !collector.recordsOf(r, "/agent/v1/moduleUpdate").isEmpty());
    assertEquals(200, CollectorStandIn.get("/admin/forget-tokens"));
    // The count is taken after the tokens are forgotten and held in an effectively final local so
    // the lambda can use it. The setup is done only when a later send succeeds, that is, after the
    // agent has authenticated again.
    int sent = okData(collector.records());
    collector.await(150, r -> okData(r) > sent);
  }

  /**
   * Uses the static collector, so this is valid only after setup has created it.
   */
  static int okData(List<JSONObject> records) {
    int n = 0;
    for (JSONObject r : collector.recordsOf(records, DATA)) {
      if (((Number) r.get("status")).intValue() == 200) n++;
    }
    return n;
  }

  @AfterClass
  public static void stop() {
    // The null checks cover a setup that failed before the app or the collector was created.
    if (app != null) app.destroy();
    if (collector != null) collector.close();
  }

  static JSONObject body(JSONObject record) {
    return (JSONObject) record.get("body");
  }

  @Test
  public void agentAuthenticatesWithLicenseAppNameAndEnvironment() throws Exception {
    JSONObject init = collector.records("/agent/v1/init").get(0);
    JSONObject headers = (JSONObject) init.get("headers");
    assertEquals("key-1", headers.get("X-License-Key"));
    assertEquals("shop", headers.get("X-App-Name"));
    JSONObject env = body(init);
    assertEquals(System.getProperty("java.version"), env.get("javaVersion"));
    assertEquals("1.0.0", env.get("agentVersion"));
    assertTrue(((Number) env.get("cpuCount")).intValue() > 0 && ((Number) env.get("pid")).intValue() > 0);
    assertTrue(((List<?>) env.get("jvmArgs")).contains("-javaagent:" + run.jar));
    assertTrue(env.containsKey("host") && env.containsKey("heapMaxBytes") && env.containsKey("appServer"));
  }

  @Test
  public void everyWholeMinuteTheMetricsAndTransactionsAreSent() throws Exception {
    JSONObject data = null;
    for (JSONObject r : collector.records(DATA)) {
      // The null guard keeps the first successful send, not the last.
      if (data == null && ((Number) r.get("status")).intValue() == 200) data = r;
    }
    String time = (String) data.get("time");
    // In a yyyy-MM-ddTHH:mm:ss time, indexes 17 and 18 are the seconds. A send at second 03 passes
    // and one at second 07 fails.
    assertTrue(time, Integer.parseInt(time.substring(17, 19)) < 5);
    Map<String, Number> metrics = new java.util.HashMap<>();
    for (Object m : (JSONArray) body(data).get("metrics")) {
      metrics.put((String) ((JSONObject) m).get("name"), (Number) ((JSONObject) m).get("value"));
    }
    for (String name : new String[] {"Processor.CPU", "Processor.GC", "Memory.HeapCommitted", "Memory.HeapMax",
        "Memory.HeapUsed", "Threads.daemon", "Threads.nonDaemon", "ClassCount.loaded"}) {
      assertTrue(name + " in " + metrics, metrics.containsKey(name));
    }
    assertTrue(metrics.get("Memory.HeapUsed").longValue() > 0);
    assertTrue(metrics.get("ClassCount.loaded").intValue() > 500);
    assertTrue(metrics.get("Threads.nonDaemon").intValue() >= 1);
    JSONObject txns = (JSONObject) ((JSONObject) body(data).get("txns")).get("noParent");
    JSONArray stats = (JSONArray) txns.get("/orders/list");
    assertTrue(txns.toString(), stats != null && ((Number) stats.get(0)).intValue() >= 1);
    // Index 1 is the minimum time in nanoseconds, so it must cover the 20 ms sleep in Orders.list.
    assertTrue(stats.toString(), ((Number) stats.get(1)).longValue() >= 20_000_000L);
  }

  @Test
  public void afterASendTheJarsOfTheAppAreListed() throws Exception {
    JSONArray jars = (JSONArray) body(collector.records("/agent/v1/moduleUpdate").get(0)).get("jars");
    Map<Object, Object> versions = new java.util.HashMap<>();
    for (Object jar : jars) {
      versions.put(((JSONObject) jar).get("name"), ((JSONObject) jar).get("version"));
    }
    assertEquals(jars.toString(), "4.13.2", versions.get("junit"));
    assertEquals(jars.toString(), "2.1.6", versions.get("jakarta.ws.rs-api"));
    assertEquals(jars.toString(), "2.45.0", versions.get("jersey-server"));
  }

  @Test
  public void auditModeLogsEachRequestAndTheDataResponse() throws Exception {
    String log = run.log();
    assertTrue(log, log.contains("X-License-Key: key-1") && log.contains("X-App-Name: shop"));
    assertTrue(log, log.contains("X-Auth-Token: ") && log.contains("\"metrics\":"));
    assertTrue(log, log.contains("Response: {\"noparent\":"));
  }

  @Test
  public void aForgottenTokenIsRenewedAndTheNextSendIsKeyedByIds() throws Exception {
    List<JSONObject> data = collector.records(DATA);
    int rejected = -1;
    for (int i = 0; i < data.size(); i++) {
      // Ends as the index of the last 401. Being above 0 shows that some send came before the
      // rejected one.
      if (((Number) data.get(i).get("status")).intValue() == 401) rejected = i;
    }
    assertTrue(data.toString(), rejected > 0);
    // At least two inits are expected: the first one and the renewal after the 401.
    assertTrue(collector.records("/agent/v1/init").size() >= 2);
    JSONObject last = data.get(data.size() - 1);
    assertEquals(200, ((Number) last.get("status")).intValue());
    JSONObject txns = (JSONObject) ((JSONObject) body(last).get("txns")).get("noParent");
    // After re-authenticating, transaction names are replaced by ids. The name must be gone, and
    // each key must parse as a long, or parseLong throws and fails the test.
    assertTrue(txns.toString(), !txns.isEmpty() && !txns.containsKey("/orders/list"));
    for (Object key : txns.keySet()) {
      Long.parseLong((String) key);
    }
  }
}
