/*
 * Records, by internal class name, which classes have been instrumented, in one process-wide
 * instance that RetransformService checks to skip classes already handled. Both methods
 * synchronize on that instance; a null name is ignored on add and reported as not instrumented.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.Log;
import java.util.HashSet;
import java.util.Set;

public class InstrumentationHistory {
    public static final InstrumentationHistory INSTANCE = new InstrumentationHistory();

    private final Set<String> instrumentedClasses;

    private InstrumentationHistory() {
        instrumentedClasses = new HashSet<>();
    }

    public synchronized void addInstrumentedClass(String clsNameInternal) {
        if (clsNameInternal != null) {
            instrumentedClasses.add(clsNameInternal);
            Log.logger.trace("Instrumented class " + clsNameInternal);
        }
    }

    public synchronized boolean isInstrumented(String clsNameInternal) {
        return clsNameInternal != null &&
               instrumentedClasses.contains(clsNameInternal);
    }
}
