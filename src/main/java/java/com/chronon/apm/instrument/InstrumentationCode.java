/*
 * Static hooks called at the start and end of instrumented methods, which tie a method tracer to
 * the current thread's transaction.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnHolder;
import java.com.chronon.apm.txn.TxnNamePriority;

import javax.annotation.Nullable;

/**
 * Class containing code that actually gets added to the instrumented class.
 */
public class InstrumentationCode {

  @Nullable
  public static MethodTracer onMethodBegin(Object thisObj, int pointCutId, String classMethodSig, Object[] methodArgs) {
    // pointCutId is used directly as an index into the shared factory table.
    MethodTracerFactory tracerFactory = TracerFactoryTable.factoryTable[pointCutId];

    Transaction transaction = TxnHolder.getTransaction();
    // Without a current transaction nothing is traced and null is returned.
    if(transaction != null) {
      MethodTracer methodTracer = tracerFactory.newTracer(transaction, classMethodSig, thisObj, methodArgs);
      // The factory may decline by returning null, in which case no trace is started.
      if(methodTracer != null) {
        transaction.startMethodTrace(methodTracer);
        return methodTracer;
      }
    }

    return null;
  }

  @Nullable
  public static MethodTracer onMethodBeginWithTxnName(
      Object thisObj, int pointCutId, String classMethodSig, Object[] methodArgs, String txnName) {
    MethodTracer tracer = onMethodBegin(thisObj, pointCutId, classMethodSig, methodArgs);

    if(tracer != null) {
      // Uses the existing transaction, which should be present because a non-null tracer means
      // onMethodBegin found one.
      Transaction transaction = TxnHolder.getExistingTransaction();
      // Names the transaction with the given name at SERVLET_ANNOTATION priority.
      transaction.setName(txnName, TxnNamePriority.SERVLET_ANNOTATION);
    }

    return tracer;
  }

  public static void onMethodEnd(@Nullable Object returnValue, @Nullable MethodTracer tracer) {
    // Only ends a trace started by onMethodBegin; a null tracer means none was started.
    if(tracer != null) {
      TxnHolder.getTransaction().endMethodTrace(tracer, returnValue);
    }
  }
}
