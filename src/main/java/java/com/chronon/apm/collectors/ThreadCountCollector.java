/*
 * Reports daemon and non-daemon thread counts on each poll.
 */
package java.com.chronon.apm.collectors;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class ThreadCountCollector extends DataCollector {
    private final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

    @Override
    protected void pollCycle() {
        int totalThreadCount = threadMXBean.getThreadCount();
        int daemonThreadCount = threadMXBean.getDaemonThreadCount();
        // The two counts are read separately, so threads can start or stop between the reads. If
        // 10 threads are counted and then 11 daemons, the result would be -1, which is clamped to
        // 0.
        int nonDaemonThreadCount = totalThreadCount - daemonThreadCount;
        if (nonDaemonThreadCount < 0)
            nonDaemonThreadCount = 0;

        reportMetric("Threads.daemon", daemonThreadCount);
        reportMetric("Threads.nonDaemon", nonDaemonThreadCount);
    }
}
