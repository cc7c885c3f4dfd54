/*
 * Creates a Mongo tracer, recorded under the single metric "Mongo/all", for calls made inside an
 * already-traced transaction.
 */
package java.com.chronon.apm.instrument.tracers;

import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.MongoMethodTracer;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

public class MongoTracerFactory extends MethodTracerFactory {

  @Nullable
  @Override
  public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
    MethodTracer currentMethodTracer = transaction.getCurrentMethodTracer();
    // Returns null when there is no current tracer or when it is already a Mongo tracer, so nested
    // Mongo calls do not stack tracers.
    if (currentMethodTracer != null && !(currentMethodTracer instanceof MongoMethodTracer)) {
      String metric = "Mongo/all";
      return new MongoMethodTracer(transaction, classMethodSig, metric);
    }
    return null;
  }
}
