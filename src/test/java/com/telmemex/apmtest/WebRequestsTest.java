/*
 * Most tests check transaction names and counts from the shared WebAppRun against the requests it
 * made, so each expected number follows from WebAppRun.REQUESTS. The last test starts its own
 * collector and a small Netty app. It checks that the app server is reported in the init body.
 */
package com.telmemex.apmtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import org.json.simple.JSONObject;
import org.junit.Test;

/** Web requests to WebApp become named, timed transactions; the app server is reported. */
public class WebRequestsTest {

  static long count(String txn) throws Exception {
    return WebAppRun.count(WebAppRun.get().txn(txn));
  }

  @Test
  public void aPlainServletIsNamedAfterItsServletName() throws Exception {
    assertEquals(3, count("/plain"));
    // Index 1 is the minimum, which must cover Plain's 50 ms sleep.
    assertTrue(((Number) WebAppRun.get().txn("/plain").get(1)).longValue() >= 50_000_000L);
  }

  @Test
  public void anAnnotatedServletIsNamedByItsUrlPattern() throws Exception {
    assertEquals(2, count("/annotated"));
  }

  @Test
  public void aSpringControllerIsNamedByClassAndMethod() throws Exception {
    // Named by controller class and method, not by the "/spring/hello" URL.
    assertEquals(2, count("/HelloController/hello"));
  }

  @Test
  public void jaxRsResourcesAreNamedByTheirJoinedPathAlsoWhenTheInterfaceCarriesIt() throws Exception {
    // /jaxrs/orders/7 and /jaxrs/orders/8 are merged under the path template.
    assertEquals(2, count("/orders/{id}"));
    assertEquals(2, count("/items/list"));
  }

  @Test
  public void aRestxResourceMethodNamesTheRequest() throws Exception {
    // The name is the class name without its package; RestxHello is nested in WebApp.
    assertEquals(1, count("/WebApp$RestxHello/hello"));
  }

  @Test
  public void aFilteredAndADispatchedRequestAreEachOneTransaction() throws Exception {
    assertEquals(2, count("/filtered"));
    assertEquals(1, count("/forwarder"));
    // The forwarded /target is part of the /forwarder transaction, so it is never counted under
    // its own name.
    assertEquals(0, count("/target"));
  }

  @Test
  public void tomcatIsReportedAfterASend() throws Exception {
    JSONObject env = null;
    for (JSONObject r : WebAppRun.get().records) {
      // Keeps the last env update if there are several.
      if ("/agent/v1/envUpdate".equals(r.get("path"))) env = (JSONObject) r.get("body");
    }
    assertEquals("Apache Tomcat", env.get("appServerName"));
    assertTrue(env.toString(), ((String) env.get("appServerVersion")).startsWith("9.0."));
  }

  /** A Netty pipeline handles a request before the agent authenticates. */
  public static class NettyApp {
    public static void main(String[] args) throws Exception {
      // EmbeddedChannel pushes one inbound message through a pipeline without a socket. The 30 s
      // sleep keeps the JVM alive while the agent reaches init.
      new EmbeddedChannel(new ChannelInboundHandlerAdapter()).writeInbound("request");
      Thread.sleep(30_000);
    }
  }

  @Test
  public void playOnNettyIsReportedAtInit() throws Exception {
    try (CollectorStandIn collector = new CollectorStandIn()) {
      AgentRun run = new AgentRun("appName=play", "licenseKey=key-1", "useSSL=false");
      // The test expects this property's value as the reported Play version.
      run.jvmOptions.add("-Dplay.version=2.8.19");
      Process app = run.start(NettyApp.class);
      try {
        collector.await(30, r -> !collector.recordsOf(r, "/agent/v1/init").isEmpty());
        JSONObject env = (JSONObject) collector.records("/agent/v1/init").get(0).get("body");
        assertEquals("Play", env.get("appServer"));
        assertEquals("2.8.19", env.get("appServerVersion"));
      } finally {
        app.destroy();
      }
    }
  }
}
