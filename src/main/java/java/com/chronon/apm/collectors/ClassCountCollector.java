/*
 * Reports the number of classes currently loaded in the JVM as one metric on each poll.
 */
package java.com.chronon.apm.collectors;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;

public class ClassCountCollector extends DataCollector {
    private final ClassLoadingMXBean classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();

    @Override
    protected void pollCycle() {
        reportMetric("ClassCount.loaded", classLoadingMXBean.getLoadedClassCount());
    }
}
