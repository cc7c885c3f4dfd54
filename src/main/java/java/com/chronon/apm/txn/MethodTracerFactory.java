/*
 * The default tracer factory: the receiver and arguments of the instrumented call are passed in
 * but ignored here, so only the transaction and signature reach the MethodTracer.
 */
package java.com.chronon.apm.txn;

/**
 * Makes the tracer for one call of an instrumented method; the base version times the call with a
 * plain MethodTracer.
 */
public class MethodTracerFactory {
    public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
        return new MethodTracer(transaction, classMethodSig);
    }
}
