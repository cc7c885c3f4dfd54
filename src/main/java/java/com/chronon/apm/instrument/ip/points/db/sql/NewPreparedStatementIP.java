/*
 * Links the SQL text passed to a Connection's prepare calls with the statement each call returns.
 * The factory builds a PrepareMethodTracer holding methodArgs[0]. On return, finish writes that
 * SQL into the statement through the SQLHolder methods that JDBCTransformer added.
 * PreparedStatementIP later reads the same field, so neither side sees anything unless the
 * statement's class was rewritten.
 */
package java.com.chronon.apm.instrument.ip.points.db.sql;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.tracers.CheckParentMethodTracerFactory;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;

/**
 * Connection.prepareStatement and prepareCall (SQL first): the returned statement is told its SQL,
 * which PreparedStatementIP reads when the statement runs. No metric is recorded here.
 */
public class NewPreparedStatementIP extends InstrumentationPoint {

  public NewPreparedStatementIP() {
    // Only overloads whose first parameter is the SQL string are listed, because the factory casts
    // methodArgs[0] to String.
    super(new InterfacePoint("java.sql.Connection"),
        new OrMethodPoint(
            new MethodPoint("prepareStatement", "(Ljava/lang/String;)Ljava/sql/PreparedStatement;"),
            new MethodPoint("prepareStatement", "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;"),
            new MethodPoint("prepareStatement", "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;"),
            new MethodPoint("prepareStatement", "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;"),
            new MethodPoint("prepareStatement", "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;"),
            new MethodPoint("prepareStatement", "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;"),
            new MethodPoint("prepareCall", "(Ljava/lang/String;)Ljava/sql/CallableStatement;"),
            new MethodPoint("prepareCall", "(Ljava/lang/String;II)Ljava/sql/CallableStatement;"),
            new MethodPoint("prepareCall", "(Ljava/lang/String;III)Ljava/sql/CallableStatement;")
        ),
        new NewPreparedStatementTracerFactory()
    );
  }

  /**
   * Only the outermost prepare call (a pool's connection, say) gets a tracer; the driver's call
   * nested in it does not.
   */
  static class NewPreparedStatementTracerFactory extends CheckParentMethodTracerFactory {
    @Override
    protected boolean checkTracerInstance(MethodTracer methodTracer) {
      // Only tracers of this class count as an enclosing prepare call.
      return methodTracer instanceof PrepareMethodTracer;
    }

    @Override
    protected MethodTracer onNewTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
      // The cast holds for every listed descriptor: prepareStatement("select 1", 1) yields a
      // tracer holding "select 1", and a null argument is stored as null.
      return new PrepareMethodTracer(transaction, classMethodSig, (String) methodArgs[0]);
    }
  }

  /**
   * Stores the SQL in the returned statement and, when that is a pool's wrapper, in the driver's
   * statement beneath it, whose own prepare call had no tracer.
   */
  static class PrepareMethodTracer extends MethodTracer {
    private final String sql;

    PrepareMethodTracer(Transaction transaction, String classMethodSig, String sql) {
      super(transaction, classMethodSig);
      this.sql = sql;
    }

    @Override
    protected void finish(Object returnValue) {
      super.finish(returnValue);
      // A throwing call passes its exception here, which holds no SQL.
      setSQL(returnValue);
      // Also writing into the driver's statement beneath a pool wrapper lets PreparedStatementIP
      // find the SQL whether execute is later called on the wrapper or on the driver statement.
      if (returnValue instanceof DSDelegatingPreparedStatement) {
        Object innermost = ((DSDelegatingPreparedStatement) returnValue).getInnermostDelegate();
        // Skips a second write when the delegate chain ends at the wrapper itself; setSQL's
        // instanceof test ignores a null result.
        if (innermost != returnValue) {
          setSQL(innermost);
        }
      }
    }

    /**
     * Nulls, exceptions and objects whose class JDBCTransformer did not rewrite fail the
     * instanceof test and are left alone.
     */
    private void setSQL(Object statement) {
      if (statement instanceof JDBCTransformer.SQLHolder) {
        ((JDBCTransformer.SQLHolder) statement)._apmSetSQL(sql);
      }
    }
  }
}
