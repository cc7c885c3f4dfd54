/*
 * Reports the process's CPU and garbage-collection load as percentages of total processor capacity
 * on each poll. Each pollCycle reads cumulative process CPU time and the summed collection time of
 * all collectors, subtracts the values saved by the previous cycle, and divides by the wall-clock
 * time since then multiplied by the processor count. The three last* fields carry state between
 * cycles; they start at zero, so the first cycle measures the totals accumulated so far.
 */
package java.com.chronon.apm.collectors;

import com.sun.management.OperatingSystemMXBean;

import java.com.chronon.apm.Log;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;

public class CPUUsageDataCollector extends DataCollector {
    private final int processorCount = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
    private final OperatingSystemMXBean osMBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    private long lastGcTimeMillis;
    private double lastCPUTimeSeconds;
    private long lastTimestampNanos;

    public CPUUsageDataCollector() {
        Log.logger.debug(processorCount + " processor(s)");
    }

    @Override
    protected void pollCycle() {
        double currentProcessTime = getProcessCpuTimeInSeconds();
        double dCPUSeconds = currentProcessTime - lastCPUTimeSeconds;
        lastCPUTimeSeconds = currentProcessTime;

        long currentGcTime = getGCTimeInMillis();
        long dGC = currentGcTime - lastGcTimeMillis;
        lastGcTimeMillis = currentGcTime;

        final long now = System.nanoTime();
        final long elapsedNanos = now - lastTimestampNanos;
        lastTimestampNanos = now;

        double gcUtilization = 0.0;
        double cpuUtilization = 0.0;

        // Converts nanoseconds to seconds. For example, 3 CPU-seconds used over 2 s elapsed on 4
        // processors gives 3 / (2 * 4) * 100 = 37.5.
        final double elapsedTime = elapsedNanos / (double) TimeUnit.SECONDS.toNanos(1);
        // If two cycles read the same nanoTime, the divisor would be zero, so both utilizations
        // stay 0.0.
        if (elapsedTime > 0) {
            // CPU Utilization is of all processors. Could be more than 100. Need to normalize it to 100. For 8 processors -> divide by 8.
            cpuUtilization = (dCPUSeconds / (elapsedTime * processorCount)) * 100;

            // Collection time is in milliseconds. For example, 1500 ms becomes 1.5 s, which over 2
            // s on 4 processors gives 18.75.
            double dGCSeconds = dGC / (double) TimeUnit.SECONDS.toMillis(1);
            gcUtilization = (dGCSeconds / (elapsedTime * processorCount)) * 100;
        }

        reportMetric("Processor.CPU", cpuUtilization);
        reportMetric("Processor.GC", gcUtilization);
    }

    private double getProcessCpuTimeInSeconds() {
        return osMBean.getProcessCpuTime() / (double) TimeUnit.SECONDS.toNanos(1);
    }

    /**
     * Sums the collection time of every collector bean; the total is cumulative since JVM start,
     * so pollCycle subtracts the previous total.
     */
    private static long getGCTimeInMillis() {
        long totalGCTime = 0;
        for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
            totalGCTime += gcBean.getCollectionTime();
        }
        return totalGCTime;
    }
}
