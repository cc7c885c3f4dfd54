/*
 * Each test gets its own AgentRun with no config arguments, because JUnit builds a new instance
 * for every test. The install helper runs the agent jar with java -jar as a child process and
 * stores its merged stdout and stderr in output, then returns the exit code. The tests check exit
 * codes, printed text and the files the installer writes.
 */
package com.telmemex.apmtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** `java -jar apm-agent.jar ... install`, run on a copy of the built jar. */
public class InstallerTest {
  private final AgentRun run;
  private String output;

  public InstallerTest() throws Exception {
    // The cast passes a null array to the varargs constructor rather than an array holding one
    // null.
    run = new AgentRun((String[]) null);
  }

  private int install(String... args) throws Exception {
    List<String> cmd = new java.util.ArrayList<>(Arrays.asList(AgentRun.java(), "-jar", run.jar.getPath()));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // All output is read before waitFor, so a full pipe cannot stall the child. The read ends when
    // the child closes its output.
    output = new String(p.getInputStream().readAllBytes());
    assertTrue(p.waitFor(30, TimeUnit.SECONDS));
    return p.exitValue();
  }

  @Test
  public void versionHelpAndWrongArgumentsExitAsCmdLineSays() throws Exception {
    assertEquals(0, install("-v"));
    assertEquals("1.0.0", output.trim());
    assertEquals(0, install("-h"));
    assertTrue(output, output.contains("usage: install [options]") && output.contains(" -a | --appserver"));
    // An unknown option exits with 2 and prints usage. A missing command, an uninstall, or an
    // install without -n exit with 1.
    assertEquals(2, install("--bogus", "install"));
    assertTrue(output, output.contains("usage: install"));
    assertEquals(1, install("-n", "app"));
    assertEquals(1, install("-n", "app", "uninstall"));
    assertEquals(1, install("install"));
    assertTrue(output, output.contains("Please specify an app name"));
    // None of the failed invocations may have written a config file.
    assertFalse(run.dir.resolve("config.properties").toFile().exists());
  }

  @Test
  public void installWritesTheConfigThatTheAgentThenReads() throws Exception {
    assertEquals(0, install("-n", "shop", "--license=key-9", "install"));
    String config = AgentRun.read(run.dir.resolve("config.properties"));
    assertTrue(config, config.contains("appName=shop") && config.contains("licenseKey=key-9"));
    // Runs an app under the agent using only the file the installer wrote. The log must show no
    // configuration error and must show a clean shutdown.
    assertEquals(0, run.run(AgentStartTest.HelloApp.class));
    assertFalse(run.log(), run.log().contains("Couldn't create valid configuration"));
    assertTrue(run.log(), run.log().contains("Shutting down"));
  }

  @Test
  public void tomcatGetsTheAgentInSetenvAndAnUnknownServerIsLeftAlone() throws Exception {
    Path tomcat = Files.createTempDirectory("tomcat");
    Files.createDirectories(tomcat.resolve("bin"));
    // A bin/catalina.sh is what makes this directory count as Tomcat. Install must then write
    // bin/setenv.sh carrying the jar's absolute path.
    Files.createFile(tomcat.resolve("bin/catalina.sh"));
    assertEquals(0, install("-n", "shop", "-l", "k", "-a", tomcat.toString(), "install"));
    String setenv = AgentRun.read(tomcat.resolve("bin/setenv.sh"));
    assertTrue(setenv, setenv.contains("-javaagent:" + run.jar.getAbsolutePath()));

    Path other = Files.createTempDirectory("jetty");
    // A directory without it still exits with 0. The installer prints "not recognised" with the
    // -javaagent option to add by hand and leaves the directory empty.
    assertEquals(0, install("-n", "shop", "-a", other.toString(), "install"));
    assertTrue(output, output.contains("not recognised") && output.contains("-javaagent:" + run.jar.getAbsolutePath()));
    assertEquals(0, other.toFile().list().length);
  }
}
