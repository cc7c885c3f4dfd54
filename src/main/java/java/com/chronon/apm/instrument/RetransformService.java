/*
 * Batches requests to re-weave already loaded classes with newly generated delegating points.
 * retransformWith stores the points and, unless a cycle is already pending, schedules one on a
 * single background thread five seconds later, so calls arriving in that window share one pass.
 * The pass retransforms each loaded class that some stored point matches and that canRetransform
 * allows. It blacklists any class whose retransformation throws, so later passes leave that class
 * alone. init must run before retransformWith, because init creates the executor.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.instrument.ip.GeneratedIPCollection;
import java.com.chronon.apm.instrument.ip.points.DelegatingIP;
import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.libs.com.google.common.base.Strings;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableList;
import java.com.chronon.apm.utils.APMThreadFactory;
import java.lang.instrument.Instrumentation;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RetransformService {
    private static final int DELAY = 5;
    private ScheduledExecutorService executorService;
    private Set<String> blackList;
    private Instrumentation instrumentation;
    private volatile boolean scheduledRetransform;

    public RetransformService() {
        blackList = new HashSet<>();
    }

    public void init(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
        executorService = Executors.newSingleThreadScheduledExecutor(new APMThreadFactory("Retransform Service"));
    }

    public synchronized void retransformWith(List<DelegatingIP> points) {
        GeneratedIPCollection.INSTANCE.addPoints(points);

        if (!scheduledRetransform) {
            scheduledRetransform = true;

            executorService.schedule(new Runnable() {
                @Override
                public void run() {
                    // Cleared before the pass starts, so points added while the pass runs schedule
                    // another cycle instead of being missed.
                    scheduledRetransform = false;
                    Log.logger.trace("Retransform cycle begin");
                    retransform(instrumentation);
                    Log.logger.trace("Retransform cycle end");
                }
            }, DELAY, TimeUnit.SECONDS);
        }
    }

    private void retransform(Instrumentation instrumentation) {
        ImmutableList<DelegatingIP> ips = GeneratedIPCollection.INSTANCE.getAll();
        if (!ips.isEmpty()) {
            Class[] allLoadedClasses = instrumentation.getAllLoadedClasses();
            for (Class cls : allLoadedClasses) {
                if (canRetransform(cls)) {
                    boolean matches = false;

                    // The loop does not stop at the first match, but a class is retransformed only
                    // once however many points match it.
                    for (DelegatingIP ip: ips) {
                        if (ip.classPoint.matches(cls)) {
                            matches = true;
                        }
                    }

                    if (matches) {
                        try {
                            instrumentation.retransformClasses(cls);
                        } catch (Throwable t) {
                            blackList.add(cls.getCanonicalName());
                            Log.logger.trace("Retransform blacklist " + cls.getCanonicalName());
                        }
                    }
                }
            }
        }
    }

    private boolean canRetransform(Class cls) {
        String canonicalName = cls.getCanonicalName();

        // Excludes classes with no canonical name, such as anonymous and local classes, along with
        // arrays, classes under java.lang, classes already recorded in InstrumentationHistory, and
        // blacklisted names.
        return !Strings.isNullOrEmpty(canonicalName) &&
               !cls.isArray() &&
               !canonicalName.startsWith("java.lang.") &&
               !InstrumentationHistory.INSTANCE.isInstrumented(InstrumentationHelper.toInternal(canonicalName)) &&
               !blackList.contains(canonicalName);
    }

}
