/*
 * Times one traced method call and works out its exclusive time: its own elapsed time minus that
 * of its direct child tracers. On construction a tracer takes the transaction's current tracer as
 * its parent. When it finishes, it subtracts its duration from that parent, so children must
 * finish before their parent.
 */
package java.com.chronon.apm.txn;

import javax.annotation.CheckForNull;

public class MethodTracer  {

    protected final Transaction transaction;

    @CheckForNull
    private MethodTracer parent;

    private final long startTime = System.nanoTime();

    private long duration;
    protected long exclusiveDuration;

    private final String classMethodSig;

    public MethodTracer(Transaction transaction, String classMethodSig) {
        this.classMethodSig = classMethodSig;
        this.transaction = transaction;
        this.parent = transaction.getCurrentMethodTracer();
    }

    @CheckForNull
    MethodTracer getParent() {
        return parent;
    }

    /**
     * Finished children have already subtracted their durations, so exclusiveDuration is usually
     * negative on entry. Example: a 10 ms call with children of 3 ms and 4 ms enters at -7 and
     * ends at 3 ms.
     */
    protected void finish(Object returnValue) {
        this.duration = Math.max(0, (System.nanoTime() - startTime));
        exclusiveDuration += duration;

        // A result below zero (children summing to more than the call) or above the full duration
        // is replaced by the full duration.
        if (exclusiveDuration < 0 || exclusiveDuration > duration) {
            exclusiveDuration = duration;
        }

        if (parent != null) {
            parent.childTracerFinished(this);
        }
    }

    public void childTracerFinished(MethodTracer child) {
        exclusiveDuration -= child.getDuration();
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return "MethodTracer{" +
                classMethodSig.replace('/', '.') +
                '}';
    }
}
