/*
 * End-to-end checks that the agent, started from a copied jar with a given config.properties,
 * never stops the app. Each test runs HelloApp in a child JVM, expects exit code 0 and the app's
 * printed line, then checks the agent log for start, shutdown and configuration errors.
 */
package com.telmemex.apmtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AgentStartTest {

  /** The monitored app: prints a line and ends. */
  public static class HelloApp {
    public static void main(String[] args) {
      System.out.println("hello from the app");
    }
  }

  @Test
  public void appRunsUnderTheAgentWhichLogsItsStartAndShutdown() throws Exception {
    AgentRun run = new AgentRun("appName=hello", "licenseKey=key-1", "useSSL=false");
    assertEquals(0, run.run(HelloApp.class));
    assertTrue(run.output(), run.output().contains("hello from the app"));
    String log = run.log();
    // (?s) lets .* cross newlines, so the start line may sit anywhere in the multi-line log.
    assertTrue(log, log.matches("(?s).*starting \\w+ version 1\\.0\\.0.*"));
    assertTrue(log, log.contains("Shutting down"));
    assertFalse(log, log.contains("Couldn't create valid configuration"));
  }

  @Test
  public void aConfigWithoutAppNameStopsTheAgentButNotTheApp() throws Exception {
    AgentRun run = new AgentRun("licenseKey=key-1");
    assertEquals(0, run.run(HelloApp.class));
    assertTrue(run.output().contains("hello from the app"));
    String log = run.log();
    assertTrue(log, log.contains("No value present for property 'appName'"));
    assertTrue(log, log.contains("Couldn't create valid configuration"));
    assertFalse(log, log.contains("Shutting down"));
  }

  @Test
  public void noConfigFileStopsTheAgentButNotTheApp() throws Exception {
    // The cast passes a null array rather than an array holding one null, which the constructor
    // takes to mean no config file.
    AgentRun run = new AgentRun((String[]) null);
    assertEquals(0, run.run(HelloApp.class));
    assertTrue(run.output().contains("hello from the app"));
    String log = run.log();
    assertTrue(log, log.contains("Configuration file doesnt exist at location: " + run.dir.resolve("config.properties")));
    assertTrue(log, log.contains("Couldn't create valid configuration"));
  }
}
