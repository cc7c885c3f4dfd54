/*
 * Supplies threads to any ThreadFactory user; each factory numbers its own threads from 1 and
 * returns APMThread instances, a subclass that adds no behavior of its own.
 */
package java.com.chronon.apm.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the agent's own threads: daemon threads named after the service and numbered, e.g.
 * "Data Sender Service 1". Their type marks them as agent threads.
 */
public class APMThreadFactory implements ThreadFactory {

  private final String serviceName;
  /**
   * Shared by every thread this factory makes; getAndIncrement keeps the numbers unique when
   * threads are created concurrently.
   */
  private final AtomicInteger threadNumber = new AtomicInteger(1);

  public APMThreadFactory(String serviceName) {
    this.serviceName = serviceName;
  }

  @Override
  public Thread newThread(Runnable r) {
    final APMThread thread = new APMThread(r, serviceName + ' ' + threadNumber.getAndIncrement());
    // Daemon, so the agent's threads never keep the monitored JVM alive.
    thread.setDaemon(true);
    return thread;
  }

  /**
   * A thread of the agent; TxnHolder never gives it a transaction.
   */
  public static class APMThread extends Thread {
    public APMThread(Runnable target, String name) {
      super(target, name);
    }
  }
}
