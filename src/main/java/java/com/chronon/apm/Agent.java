/*
 * Starts the agent when the JVM loads it before main. premain sets up logging, then init reads
 * config.properties from beside the agent jar. Only a valid config lets the services, the shutdown
 * hook and the data sender start. The configured log level is applied before the services start,
 * and ServiceManager is initialised before the sender begins polling.
 */
package java.com.chronon.apm;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.config.ConfigFileReader;
import java.com.chronon.apm.connection.DataSenderService;
import java.com.chronon.apm.poll.Poller;
import java.com.chronon.apm.poll.PollerFactory;
import java.com.chronon.apm.utils.AgentJarFile;
import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URISyntaxException;
import java.net.URL;

/**
 *  The DripStat Agent
 */
public class Agent {

  /**
   * Main entry point
   *
   * @param agentArgs       agent arguments
   * @param instrumentation instrumentation object passed from the jvm
   */

  public static void premain(String agentArgs, Instrumentation instrumentation) {
    Log.init(false);
    init(instrumentation);
  }

  /**
   * Initializes the agent
   *
   * @param inst instrumentation object passed from the jvm
   */
  public static void init(Instrumentation inst) {
    Log.logger.info("starting DripStat version " + AgentJarFile.getVersion());
    final ConfigFileReader configFileReader = new ConfigFileReader();
    final AgentConfig agentConfig = configFileReader.readConfigFile(getConfigFileLocation());
    // A null config ends startup here, so no services, hook or sender exist for the rest of the
    // JVM's life.
    if (agentConfig == null) {
      Log.logger.fatal("Couldn't create valid configuration. Stopping DripStat Agent.");
      return;
    }

    Log.setLogLevel(agentConfig.getLogLevel());

    ServiceManager.INSTANCE.init(inst);

    // At JVM exit the hook asks ServiceManager to stop its background work.
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      @Override
      public void run() {
        ServiceManager.INSTANCE.shutDown();
      }
    }, "DripStat Shutdown Hook"));

    final Poller poller = PollerFactory.createPoller();
    final DataSenderService senderService = new DataSenderService(poller, agentConfig);
    senderService.initDataSender();
  }

  private static File getConfigFileLocation() {
    // Debug mode reads a test config from the classpath; if its URI is malformed the error is
    // logged and the file beside the jar is used instead.
    if (Log.DEBUG_MODE) {
      final URL url = Agent.class.getResource("/com/apmagent/test/config.properties");
      try {
        return new File(url.toURI());
      } catch (URISyntaxException e) {
        Log.exception(e);
      }
    }
    return new File(AgentJarFile.getJarLocation().getParent(), "config.properties");
  }
}
