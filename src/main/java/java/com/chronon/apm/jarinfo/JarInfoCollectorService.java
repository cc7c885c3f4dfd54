/*
 * Jars arrive through addJarInfo on class-loading threads and leave in batches from afterPollCycle
 * through DataSenderService.sendModules. The instance lock guards pendingJars on both sides, while
 * the send runs outside it, so addJarInfo never waits for a send.
 */
package java.com.chronon.apm.jarinfo;

import java.com.chronon.apm.collectors.DataCollector;
import java.com.chronon.apm.connection.DataSenderService;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the jars found and not yet reported, and reports them after a poll cycle.
 */
public class JarInfoCollectorService extends DataCollector {

  /**
   * Called from class-loading threads.
   */
  synchronized void addJarInfo(JarInfo jarInfo) {
    pendingJars.add(jarInfo);
  }

  @Override
  protected void pollCycle() {
    // NA
  }

  @Override
  public boolean afterPollCycle(DataSenderService dataSenderService) {
    final List<JarInfo> toSend;
    synchronized (this) {
      // Returns true when nothing is pending.
      if (pendingJars.isEmpty())
        return true;
      // A copy, so jars added while the send runs are not in this batch and stay pending.
      toSend = new ArrayList<JarInfo>(pendingJars);
    }
    // The jars are dropped only after a successful send, so a failed send is retried next cycle.
    // Jars only get appended and only this method removes, so the sent ones are still the first.
    final boolean success = dataSenderService.sendModules(toSend);
    if (success) {
      synchronized (this) {
        // For example, three jars copied and sent while a fourth was added: the first three are
        // cleared and the fourth waits for the next cycle.
        pendingJars.subList(0, toSend.size()).clear();
      }
    }
    return success;
  }

  private final List<JarInfo> pendingJars = new ArrayList<JarInfo>();
}
