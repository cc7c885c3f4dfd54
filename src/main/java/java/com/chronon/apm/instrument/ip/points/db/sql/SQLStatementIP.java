/*
 * Times plain Statement executions that carry their SQL as the first argument, building an
 * SQLStatementMethodTracer from that argument. The OrMethodPoint pins every overload by its full
 * descriptor, including the int, int[] and String[] key-generation variants of execute,
 * executeUpdate and executeLargeUpdate. The argument-free forms are left to PreparedStatementIP.
 */
package java.com.chronon.apm.instrument.ip.points.db.sql;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.tracers.CheckParentMethodTracerFactory;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.SQLStatementMethodTracer;
import java.com.chronon.apm.txn.Transaction;

/**
 * Statement's execute methods taking the SQL as first argument.
 */
public class SQLStatementIP extends InstrumentationPoint {

  public SQLStatementIP() {
    // PreparedStatement extends Statement, so statement classes that implement these overloads are
    // matched here too.
    super(new InterfacePoint("java.sql.Statement"),
        new OrMethodPoint(
            new MethodPoint("execute", "(Ljava/lang/String;)Z"),
            new MethodPoint("execute", "(Ljava/lang/String;I)Z"),
            new MethodPoint("execute", "(Ljava/lang/String;[I)Z"),
            new MethodPoint("execute", "(Ljava/lang/String;[Ljava/lang/String;)Z"),
            new MethodPoint("executeQuery", "(Ljava/lang/String;)Ljava/sql/ResultSet;"),
            new MethodPoint("executeUpdate", "(Ljava/lang/String;)I"),
            new MethodPoint("executeUpdate", "(Ljava/lang/String;I)I"),
            new MethodPoint("executeUpdate", "(Ljava/lang/String;[I)I"),
            new MethodPoint("executeUpdate", "(Ljava/lang/String;[Ljava/lang/String;)I"),
            new MethodPoint("executeLargeUpdate", "(Ljava/lang/String;)J"),
            new MethodPoint("executeLargeUpdate", "(Ljava/lang/String;I)J"),
            new MethodPoint("executeLargeUpdate", "(Ljava/lang/String;[I)J"),
            new MethodPoint("executeLargeUpdate", "(Ljava/lang/String;[Ljava/lang/String;)J")
        ),
        new SQLStatementTracerFactory()
    );
  }

  /**
   * The driver's statement called by a pool's wrapper (or the wrapper's own overloads calling each
   * other) is counted once, under the outermost call.
   */
  static class SQLStatementTracerFactory extends CheckParentMethodTracerFactory {
    @Override
    protected boolean checkTracerInstance(MethodTracer methodTracer) {
      // Sharing the tracer type with PreparedStatementIP means a wrapper's execute(sql) that
      // reaches a prepared execute on the driver, or the reverse, is also counted once.
      return methodTracer instanceof SQLStatementMethodTracer;
    }

    @Override
    protected MethodTracer onNewTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
      // Every listed descriptor starts with String, so the cast holds: executeUpdate("delete from
      // t", 1) records "delete from t".
      return new SQLStatementMethodTracer(transaction, classMethodSig, (String) methodArgs[0]);
    }
  }
}
