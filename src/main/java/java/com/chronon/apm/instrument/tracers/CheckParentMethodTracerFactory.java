package java.com.chronon.apm.instrument.tracers;

import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

/**
 * Creates a tracer only beneath an existing tracer whose type check fails.
 */
public abstract class CheckParentMethodTracerFactory extends MethodTracerFactory {
  @Nullable
  @Override
  public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {

    MethodTracer currentMethodTracer = transaction.getCurrentMethodTracer();
    // Returns null when there is no current tracer, and also when the check passes. This keeps a
    // tracer of the same kind from nesting directly under itself.
    if (currentMethodTracer != null && !checkTracerInstance(currentMethodTracer)) {
      return onNewTracer(transaction, classMethodSig, thisObj, methodArgs);
    }
    return null;
  }

  /**
   * This is the method where the factory will check the instance of the current {@link MethodTracer}
   * @return {@code true} if the factory should not create a new method tracer. {@code false} if
   *                     the factory should create one
   */
  protected abstract boolean checkTracerInstance(MethodTracer methodTracer);


  /**
   * Creates the new {@link MethodTracer} once the current tracer has passed the check.
   * @return the new {@link MethodTracer}, or {@code null}
   */
  @CheckForNull
  protected abstract MethodTracer onNewTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs);
}
