/*
 * Installs the agent from the command line by parsing the arguments, writing config.properties
 * next to the running jar, and optionally hooking the jar into an app server's start. main calls
 * writeConfig before addToAppServer, so the config is written even when the server step fails. Any
 * IOException from either step prints a message and ends the process with status 1.
 */
package com.telmemex.apminstall;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

/**
 * Main class of the agent jar: "java -jar apm-agent.jar -n name -l key [-a appserver] install".
 */
public class Installer {

  public static void main(String[] args) {
    final CmdLine.CmdLineData data = new CmdLine().parseCmdLineArgs(args);
    // The config file is placed in the directory that holds the jar, taken from its parent file.
    final File jar = JarFileProperties.getJarFile();
    try {
      writeConfig(new File(jar.getParentFile(), "config.properties"), data);
      // An empty appServer skips the server step. The path is made absolute so that the messages
      // print a full directory.
      if (!data.appServer.isEmpty())
        addToAppServer(new File(data.appServer).getAbsoluteFile(), jar);
    } catch (IOException e) {
      // Only IOException is caught here; other exceptions end main with a stack trace instead.
      System.err.println("Install failed: " + e);
      System.exit(1);
    }
  }

  /**
   * Sets appName and licenseKey in the config file the agent reads, keeping any other keys
   * already there.
   */
  private static void writeConfig(File file, CmdLine.CmdLineData data) throws IOException {
    final Properties props = new Properties();
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        // Loading first keeps any keys already in the file, so only appName and licenseKey are
        // replaced below.
        props.load(in);
      }
    }
    props.setProperty("appName", data.name);
    props.setProperty("licenseKey", data.license);
    try (OutputStream out = new FileOutputStream(file)) {
      // store rewrites the whole file, so the old file's comments and key order are lost; a date
      // comment line is still written with a null comment.
      props.store(out, null);
    }
    System.out.println("Wrote " + file.getAbsolutePath() + ":");
    System.out.println("  appName=" + props.getProperty("appName"));
    System.out.println("  licenseKey=" + props.getProperty("licenseKey"));
  }

  /**
   * Adds -javaagent to the app server's start; only Tomcat (bin/catalina.sh) is recognised.
   */
  private static void addToAppServer(File root, File jar) throws IOException {
    final String javaAgent = "-javaagent:" + jar.getAbsolutePath();
    final File bin = new File(root, "bin");
    // Tomcat is recognised only by bin/catalina.sh being a regular file; any other layout leaves
    // the server untouched.
    if (!new File(bin, "catalina.sh").isFile()) {
      System.out.println("The app server at " + root + " was not recognised; nothing was changed there.");
      System.out.println("Add this to its JVM options by hand: " + javaAgent);
      return;
    }
    final File setenv = new File(bin, "setenv.sh");
    // A setenv.sh that does not exist yet starts as a shell script holding just the shebang line.
    String text = setenv.exists() ? new String(Files.readAllBytes(setenv.toPath()), StandardCharsets.UTF_8)
                                  : "#!/bin/sh\n";
    // A plain substring check makes a rerun with the same jar path change nothing.
    if (text.contains(javaAgent)) {
      System.out.println("Tomcat at " + root + " already starts with " + javaAgent + " (" + setenv + ")");
      return;
    }
    // Keeps the appended line from joining the last line of a file that has no trailing newline.
    if (!text.isEmpty() && !text.endsWith("\n"))
      text += "\n";
    // Appends to whatever CATALINA_OPTS already holds instead of replacing it.
    text += "CATALINA_OPTS=\"$CATALINA_OPTS " + javaAgent + "\"\n";
    // Writes the full text back, creating the file when absent and replacing its old content.
    Files.write(setenv.toPath(), text.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    System.out.println("Added " + javaAgent + " to CATALINA_OPTS in " + setenv);
  }
}
