/*
 * Builds the poller with four collectors created fresh here and two taken from
 * ServiceManager.INSTANCE, registered in the order each poll cycle will call them.
 */
package java.com.chronon.apm.poll;

import java.com.chronon.apm.ServiceManager;
import java.com.chronon.apm.collectors.CPUUsageDataCollector;
import java.com.chronon.apm.collectors.ClassCountCollector;
import java.com.chronon.apm.collectors.HeapDataCollector;
import java.com.chronon.apm.collectors.ThreadCountCollector;

public class PollerFactory {
    public static Poller createPoller() {
        final Poller poller = new Poller();
        poller.addDataCollectors(new CPUUsageDataCollector(), new HeapDataCollector(), new ThreadCountCollector(),
                new ClassCountCollector(), ServiceManager.INSTANCE.getJarInfoCollectorService(), ServiceManager.INSTANCE.getEnvironmentService());
        return poller;
    }
}
