/*
 * Creates the default tracer only when the transaction has no root tracer yet. A dispatch inside a
 * transaction that already has one gets no tracer and returns null.
 */
package java.com.chronon.apm.instrument.tracers;

import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

public class RequestDispatcherTracerFactory extends MethodTracerFactory {

  @Nullable
  @Override
  public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
    if (transaction.getRootMethodTracer() != null) {
      return null;
    }
    return super.newTracer(transaction, classMethodSig, thisObj, methodArgs);
  }
}
