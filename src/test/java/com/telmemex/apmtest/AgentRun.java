/*
 * A test helper that builds a fresh agent folder for each run, launches a child JVM with
 * -javaagent pointing into it, and reads back its console output and first log file. jvmOptions
 * may be filled between construction and start, and they are placed before the main class name.
 */
package com.telmemex.apmtest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A JVM started the way a user starts an app under the agent: a copy of the built apm-agent.jar in
 * a folder of its own, config.properties beside it, and the test classes as the app.
 */
class AgentRun {
  /**
   * Can be overridden with -Dagent.jar; the default path is relative to the test JVM's working
   * directory.
   */
  static final File AGENT_JAR = new File(System.getProperty("agent.jar", "agent/target/apm-agent.jar"));
  static final File STUBS = new File(System.getProperty("stubs.dir", "stubs"));

  final Path dir;
  final File jar;
  final List<String> jvmOptions = new ArrayList<>();

  /** config: the lines of config.properties, or null for no config file. */
  AgentRun(String... config) throws IOException {
    // A new temporary folder each time, so runs never see each other's config, logs or output.
    dir = Files.createTempDirectory("apm-run");
    jar = dir.resolve("apm-agent.jar").toFile();
    Files.copy(AGENT_JAR.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
    if (config != null) {
      Files.write(dir.resolve("config.properties"), Arrays.asList(config), StandardCharsets.UTF_8);
    }
  }

  static String java() {
    return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
  }

  /** Starts the app's main class with the agent, pointed at the collector stand-in on this machine. */
  Process start(Class<?> main, String... args) throws IOException {
    // jdk.net.hosts.file makes the child resolve host names from the stubs hosts file; it inherits
    // the test classpath, so test classes such as HelloApp serve as its app.
    List<String> cmd = new ArrayList<>(Arrays.asList(java(), "-javaagent:" + jar,
        "-Djdk.net.hosts.file=" + new File(STUBS, "hosts").getAbsolutePath(),
        "-cp", System.getProperty("java.class.path")));
    cmd.addAll(jvmOptions);
    cmd.add(main.getName());
    cmd.addAll(Arrays.asList(args));
    // stderr is merged into stdout, and both go to out.txt, which output() reads.
    return new ProcessBuilder(cmd).redirectErrorStream(true)
        .redirectOutput(dir.resolve("out.txt").toFile()).start();
  }

  /** Runs the app to its end and returns its exit code. */
  int run(Class<?> main, String... args) throws Exception {
    Process p = start(main, args);
    if (!p.waitFor(60, TimeUnit.SECONDS)) {
      p.destroyForcibly();
      throw new AssertionError("app did not end: " + output());
    }
    return p.exitValue();
  }

  String output() throws IOException {
    return read(dir.resolve("out.txt"));
  }

  String log() throws IOException {
    File[] logs = dir.resolve("logs").toFile().listFiles();
    // Takes the first file listed in dir/logs; listFiles returns null when that folder is missing,
    // which gives "".
    return logs == null || logs.length == 0 ? "" : read(logs[0].toPath());
  }

  static String read(Path file) throws IOException {
    // A missing file reads as "", so an assertion fails on the content instead of throwing.
    return file.toFile().exists() ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
  }
}
