/*
 * Tracer that, after the base timing, lets a subclass settle the metric name in onFinish and then
 * records its exclusive time under that name in the transaction's child statistics.
 */
package java.com.chronon.apm.txn;

public abstract class MetricMethodTracer extends MethodTracer  {

    private String metricName;

    public MetricMethodTracer(Transaction transaction, String classMethodSig, String metricName) {
        super(transaction, classMethodSig);
        this.metricName = metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    @Override
    protected void finish(Object returnValue) {
        super.finish(returnValue);
        // Runs before addChildStat, so a name set here is the one recorded; a null name records
        // nothing.
        onFinish(returnValue);
        transaction.addChildStat(metricName, exclusiveDuration);
    }

    protected void onFinish(Object returnValue) {

    }
}
