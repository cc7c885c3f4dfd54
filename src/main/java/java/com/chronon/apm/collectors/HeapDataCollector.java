/*
 * Reports the heap's committed, maximum and used byte counts from the JVM memory bean on each
 * poll.
 */
package java.com.chronon.apm.collectors;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

public class HeapDataCollector extends DataCollector {

    private final MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

	@Override
    public void pollCycle() {
		MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
		long usedMem = heapMemoryUsage.getUsed();
		// The maximum is reported as returned, including -1 when the JVM defines no maximum.
		long maxHeap = heapMemoryUsage.getMax();
		long committed = heapMemoryUsage.getCommitted();

		reportMetric("Memory.HeapCommitted", committed);
		reportMetric("Memory.HeapMax", maxHeap);
		reportMetric("Memory.HeapUsed", usedMem);

	}

}
