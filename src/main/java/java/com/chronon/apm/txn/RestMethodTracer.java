/*
 * Adds nothing to MetricMethodTracer; the metric name is fixed by the caller at construction.
 */
package java.com.chronon.apm.txn;

public class RestMethodTracer extends MetricMethodTracer {

    public RestMethodTracer(Transaction transaction, String classMethodSig, String metricName) {
        super(transaction, classMethodSig, metricName);
    }
}
