/*
 * Base for outbound REST call tracers: subclasses name the host and library. A RestMethodTracer is
 * created only when a non-REST tracer is current, so nested REST calls are not traced twice.
 */
package java.com.chronon.apm.instrument.tracers;

import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.RestMethodTracer;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

public abstract class RestTracerFactory extends MethodTracerFactory {

  @Nullable
  @Override
  public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
    MethodTracer currentMethodTracer = transaction.getCurrentMethodTracer();
    // if parent is not null, and is not a RestMethodTracer, move to next step
    if (currentMethodTracer != null && !(currentMethodTracer instanceof RestMethodTracer)) {
      String lib = getLibrary();
      String host = getHost(thisObj, methodArgs);
      // If getHost returns "svc" and getLibrary returns "lib", the metric is "Rest/svc/lib"; a
      // null host appears as "null".
      String metric = "Rest/" + host + '/' + lib;
      return new RestMethodTracer(transaction, classMethodSig, metric);
    }
    return null;
  }

  protected abstract String getHost(Object thisObj, Object[] methodArgs);

  protected abstract String getLibrary();
}
