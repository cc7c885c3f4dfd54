/*
 * Holds the state of one traced request on one thread: the root and current method tracers as
 * calls nest, a name chosen by priority, and per-metric child statistics. Tracers are started and
 * ended in stack order. When the root tracer, or any tracer that is not the current one, ends, the
 * transaction takes the root's duration as its total, queues itself for statistics processing and
 * clears itself from the thread.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.db.sql.CachedSQLParsingManager;
import java.com.chronon.apm.db.sql.ISQLParsingManager;
import java.com.chronon.apm.db.sql.parse.SQLParsingManager;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.CheckForNull;

public class Transaction {

    private final long beginTime;

    private MethodTracer rootMethodTracer;
    private MethodTracer currentMethodTracer;

    private int segments;
    private String name;
    private int namePriority;

    private long totalDuration;

    private final Map<String, Stats> childStats = new HashMap<String, Stats>();

    private ISQLParsingManager sqlParsingManager;

    Transaction() {
        this.beginTime = System.nanoTime();
    }

    public Map<String, Stats> getChildStats() {
        return childStats;
    }

    /**
     * Strictly greater, and namePriority starts at 0. Example: SERVLET (1) then FRAMEWORK (3)
     * replaces the name; a later SERVLET_ANNOTATION (2) is ignored.
     */
    public boolean canSetName(int priority) {
        return priority > namePriority;
    }

    public void setName(String name, int priority) {
        if (priority > namePriority) {
            this.name = name;
            namePriority = priority;
        }
    }

    /**
     * Null metric names are dropped; repeated names accumulate into one Stats.
     */
    void addChildStat(String metric, long duration) {
        if (metric != null) {
            Stats txnStats = childStats.get(metric);
            if (txnStats == null) {
                txnStats = new Stats();
                childStats.put(metric, txnStats);
            }
            txnStats.add(duration);
        }
    }

    /**
     * Created on first use as a caching wrapper around the shared SQLParsingManager.INSTANCE, and
     * kept for this transaction.
     */
    public ISQLParsingManager getSqlParsingManager() {
        if (sqlParsingManager == null) {
            sqlParsingManager = new CachedSQLParsingManager(SQLParsingManager.INSTANCE);
        }
        return sqlParsingManager;
    }

    public String getName() {
        return name;
    }

    /**
     * The first tracer becomes root and current and is not counted in segments; each later one
     * becomes current and adds one segment. Its parent was read from getCurrentMethodTracer at
     * construction, so it must be constructed after the previous tracer was started.
     */
    public void startMethodTrace(MethodTracer methodTracer) {
        if (methodTracer != null) {
            final boolean isRoot = rootMethodTracer == null;

            if (isRoot) {
                setRootMethodTracer(methodTracer);
            } else {
                currentMethodTracer = methodTracer;
                segments++;
            }
        }
    }

    /**
     * finish runs first, so the tracer's duration reaches its parent before current moves back to
     * that parent.
     */
    public void endMethodTrace(MethodTracer methodTracer, Object returnValue) {
        if (methodTracer != null) {
            methodTracer.finish(returnValue);
            // Ending the root, or any tracer other than the current one, ends the whole
            // transaction and removes it from the thread.
            if (methodTracer != currentMethodTracer || methodTracer == rootMethodTracer) {
                finish();
                TxnHolder.clearTransaction();
            } else {
                currentMethodTracer = methodTracer.getParent();
            }
        }
    }

    /**
     * Without a root nothing is queued, though the caller still clears the thread's transaction.
     */
    private void finish() {
        if (rootMethodTracer != null) {
            totalDuration = rootMethodTracer.getDuration();
            TxnStatsProcessService.INSTANCE.addTxn(this);
        }
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    private void setRootMethodTracer(MethodTracer methodTracer) {
        rootMethodTracer = methodTracer;
        currentMethodTracer = methodTracer;
    }

    @CheckForNull
    public MethodTracer getCurrentMethodTracer() {
        return currentMethodTracer;
    }

    @CheckForNull
    public MethodTracer getRootMethodTracer() {
        return rootMethodTracer;
    }
}
