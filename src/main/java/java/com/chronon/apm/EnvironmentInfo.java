/*
 * Collects facts about the host OS, the JVM and the agent into a name-to-value map and writes that
 * map out as a JSON object. The constructor fills the map once from management beans, system
 * properties, /proc/meminfo and an app server guessed from known properties. Later,
 * setAppServerInfo overwrites the server name and adds its version. That setter and
 * writeJSONString both hold the object's lock, so a JSON write never sees the map mid-update. The
 * volatile name and version fields let the getters read without locking.
 */
package java.com.chronon.apm;

import java.com.chronon.apm.libs.com.google.common.collect.Maps;
import java.com.chronon.apm.libs.org.json.simple.JSONObject;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.com.chronon.apm.utils.AgentJarFile;
import java.com.chronon.apm.utils.Hostname;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * Holds environment information about the system and the jvm
 */
public class EnvironmentInfo implements JSONStreamAware {
  /**
   * Matches one or more backslashes at the end of a string, so an argument ending in a Windows
   * path separator loses all its trailing backslashes.
   */
  private static final Pattern PATTERN_JSON_FIXER = Pattern.compile("\\\\+$");

  EnvironmentInfo() {
    initEnvMap();
  }

  private void initEnvMap() {
    final OperatingSystemMXBean systemMXBean = ManagementFactory.getOperatingSystemMXBean();

    setEnvVar("cpuCount", systemMXBean.getAvailableProcessors());
    setEnvVar("arch", systemMXBean.getArch());
    setEnvVar("osVersion", systemMXBean.getVersion());
    setEnvVar("osName", systemMXBean.getName());
    setEnvVar("javaVendor", System.getProperty("java.vendor"));
    setEnvVar("javaVersion", System.getProperty("java.version"));
    setEnvVar("javaVMName", System.getProperty("java.vm.name"));
    setEnvVar("javaVMVersion", System.getProperty("java.vm.version"));
    setEnvVar("pid", fetchPID());
    setEnvVar("host", Hostname.getHostname());
    setEnvVar("agentVersion", AgentJarFile.getVersion());

    // The guessed name is also kept in the field, so getAppServerName has a value before
    // setAppServerInfo is ever called.
    appServerName = lookupAppServer();
    setEnvVar("appServer", appServerName);

    final List<String> inputArguments = massageInputArgs(ManagementFactory.getRuntimeMXBean().getInputArguments());
    setEnvVar("jvmArgs", inputArguments);

    final MemoryUsage heapUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    setEnvVar("heapInitialBytes", heapUsage.getInit());
    // The heap maximum can be -1 when the JVM defines no limit.
    setEnvVar("heapMaxBytes", heapUsage.getMax());

    int ramSize = fetchPhysicalMemorySize();
    // A missing /proc/meminfo or a missing MemTotal line gives 0, and then the systemRam key is
    // left out of the map rather than sent as zero.
    if (ramSize > 0) {
      setEnvVar("systemRam", ramSize);
      Log.logger.info("Successfully fetched RAM size");
    }
  }

  private static String lookupAppServer() {
    // Checks run in this order and the first property present wins, so a JVM with both jboss.home
    // and catalina.home set reports JBoss.
    if (appServerCheck("com.sun.aas.installRoot")) return "Glassfish";
    if (appServerCheck("resin.home")) return "Resin";
    if (appServerCheck("org.apache.geronimo.base.dir")) return "Apache Geronimo";
    if (appServerCheck("weblogic.home")) return "WebLogic";
    if (appServerCheck("was.install.root")) return "WebSphere";
    if (appServerCheck("jboss.home")) return "JBoss";
    if (appServerCheck("catalina.home")) return "Apache Tomcat";
    if (appServerCheck("jetty.home")) return "Jetty";
    return "Unknown";
  }

  private static boolean appServerCheck(String property) {
    return System.getProperty(property) != null;
  }
  
  /**
   * Fetches the amount of RAM in kB on the local machine
   * 
   * @return
   *     the RAM amount, if the fetch is successful and 0 otherwise
   */
  private static int fetchPhysicalMemorySize() {
    final Scanner fileScanner;
    try {
      fileScanner = new Scanner(new FileReader("/proc/meminfo"));
    } catch (FileNotFoundException e) {
      return 0;
    }
    int systemRAM = 0;
    while(fileScanner.hasNextLine()) {
      final String line = fileScanner.nextLine();
      if (!line.contains("MemTotal:"))
        continue;
      // A line such as "MemTotal:  16318480 kB" splits into "MemTotal:", "16318480" and "kB", so
      // parts[1] is the size in kB.
      final String[] parts = line.split("\\s+");
      if (parts.length > 1) {
        systemRAM = Integer.decode(parts[1]);
        break;
      }   
    }

    fileScanner.close();

    return systemRAM;
  }

  /**
   * Replaces the guessed appServer entry in the map and adds appServerVersion, under the same lock
   * that the JSON writer holds.
   */
  public synchronized void setAppServerInfo(String name, String version) {
    setEnvVar("appServer", name);
    setEnvVar("appServerVersion", version);
    this.appServerName = name;
    this.appServerVersion = version;
    Log.logger.debug("set app server info " + name + " " + version);
  }

  public String getAppServerName() {
    return appServerName;
  }

  public String getAppServerVersion() {
    return appServerVersion;
  }

  private void setEnvVar(String name, Object value) {
    envMap.put(name, value);
  }

  /**
   * Strips trailing backslashes from args since they confuse some json parsers.
   */
  private static List<String> massageInputArgs(List<String> inputArgs) {
    List<String> fixed = new ArrayList<String>(inputArgs.size());
    for(String arg : inputArgs) fixed.add(fixString(arg));
    return fixed;
  }

  private static String fixString(String arg) {
    return PATTERN_JSON_FIXER.matcher(arg).replaceAll("");
  }

  @Override
  public synchronized void writeJSONString(Writer out) throws IOException {
    JSONObject.writeJSONString(envMap, out);
  }

  private static int fetchPID() {
    final String nameOfRunningVM = ManagementFactory.getRuntimeMXBean().getName();
    // Takes the text before the first '@' of the runtime name, so "4321@myhost" gives 4321.
    final String pid = nameOfRunningVM.substring(0, nameOfRunningVM.indexOf('@'));
    return Integer.parseInt(pid);
  }

  private final Map<String, Object> envMap = Maps.newHashMap();

  private volatile String appServerName;
  private volatile String appServerVersion;
}
