/*
 * Sets up the shared log4j logger used by the whole agent. In normal mode it writes to a rolling
 * file in a logs directory beside the agent jar and to the console; in debug mode it writes only
 * to the console. init must run before other code logs, and each call adds more appenders to the
 * same static logger.
 */
package java.com.chronon.apm;

import java.com.chronon.apm.libs.org.apache.log4j.ConsoleAppender;
import java.com.chronon.apm.libs.org.apache.log4j.Level;
import java.com.chronon.apm.libs.org.apache.log4j.Logger;
import java.com.chronon.apm.libs.org.apache.log4j.PatternLayout;
import java.com.chronon.apm.libs.org.apache.log4j.RollingFileAppender;
import java.com.chronon.apm.utils.AgentJarFile;
import java.io.File;
import java.io.IOException;

/**
 * Main logging class
 */
public class Log {


  public static void init(boolean debugMode) {
    DEBUG_MODE = debugMode;

    try {
      if (DEBUG_MODE) {
        configureDebug();
      } else {
        configure(new File(AgentJarFile.getJarLocation().getParentFile(), "logs"));
      }
    } catch (IOException e) {
      // If the log file can't be opened, the error goes to stderr and no appender is attached,
      // since both appenders are added only after the file opens.
      e.printStackTrace();
    }
  }


  public static void setLogLevel(String logLevel) {
    // An empty string keeps the current level; an unrecognised name makes log4j's toLevel fall
    // back to DEBUG.
    if (!logLevel.isEmpty()) {
      Level level = Level.toLevel(logLevel);
      logger.setLevel(level);
    }
  }

  private static void configure(File logDir) throws IOException {
    logDir.mkdirs();
    if (!logDir.isDirectory()) System.err.println("DripStat Error: Could not create logs directory");

    File logFile = new File(logDir, LOG_FILENAME);

    final PatternLayout pl = new PatternLayout("%d{ISO8601} [%t] %p  %x - %m%n");
    final RollingFileAppender rfp = new RollingFileAppender(pl, logFile.getCanonicalPath(), true);
    // The file rolls over at 1024KB and up to ten backups are kept, which bounds disk use near 11
    // MB.
    rfp.setMaxBackupIndex(MAX_LOG_BACKUP_FILES);
    rfp.setMaxFileSize(MAX_LOG_FILE_SIZE);
    logger.addAppender(rfp);
    logger.addAppender(new ConsoleAppender(pl));
  }

  private static void configureDebug() {
    final PatternLayout pl = new PatternLayout("%d{ISO8601} [%t] %p  %x - %m%n");
    logger.addAppender(new ConsoleAppender(pl));
  }


  public static void exception(Throwable e) {
    logger.error(e.getMessage(), e);
  }

  public static final Logger logger = Logger.getLogger(Log.class);
  private static final String LOG_FILENAME = "dripstat.log";
  private static final int MAX_LOG_BACKUP_FILES = 10;
  private static final String MAX_LOG_FILE_SIZE = "1024KB";
  
  public static volatile boolean DEBUG_MODE;
}
