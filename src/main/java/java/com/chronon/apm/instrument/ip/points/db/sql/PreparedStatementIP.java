/*
 * Times the argument-free execute methods of any PreparedStatement under the SQL it was prepared
 * with. The factory calls getSQL on the statement, which reads the field that JDBCTransformer
 * added and NewPreparedStatementIP filled, and passes the result to an SQLStatementMethodTracer.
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

import javax.annotation.CheckForNull;

/**
 * PreparedStatement's execute methods without arguments, measured under the SQL the statement was
 * prepared with (see NewPreparedStatementIP).
 */
public class PreparedStatementIP extends InstrumentationPoint {

  public PreparedStatementIP() {
    // Overloads taking the SQL text are not listed; SQLStatementIP covers those and reads the SQL
    // from the argument.
    super(new InterfacePoint("java.sql.PreparedStatement"),
        new OrMethodPoint(
            new MethodPoint("execute", "()Z"),
            new MethodPoint("executeQuery", "()Ljava/sql/ResultSet;"),
            new MethodPoint("executeUpdate", "()I"),
            new MethodPoint("executeLargeUpdate", "()J")
        ),
        new PreparedStatementTracerFactory()
    );
  }

  /**
   * A statement run inside another statement's call (a pool's wrapper calling the driver) is not
   * counted again.
   */
  static class PreparedStatementTracerFactory extends CheckParentMethodTracerFactory {
    @Override
    protected boolean checkTracerInstance(MethodTracer methodTracer) {
      // Checking the shared SQLStatementMethodTracer type also stops an execute nested inside a
      // traced Statement execute from being counted twice.
      return methodTracer instanceof SQLStatementMethodTracer;
    }

    @Override
    protected MethodTracer onNewTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
      // getSQL can return null, so the tracer may carry no SQL.
      return new SQLStatementMethodTracer(transaction, classMethodSig, getSQL(thisObj));
    }
  }

  /**
   * The statement's own SQL or else, for a pool's wrapper, that of the driver's statement beneath
   * it; null when neither is known.
   */
  @CheckForNull
  static String getSQL(Object statement) {
    String sql = null;
    if (statement instanceof JDBCTransformer.SQLHolder) {
      sql = ((JDBCTransformer.SQLHolder) statement)._apmGetSQL();
    }
    // The wrapper is looked through only when it holds no SQL of its own; a closed wrapper's null
    // delegate fails the instanceof test below.
    if (sql == null && statement instanceof DSDelegatingPreparedStatement) {
      Object innermost = ((DSDelegatingPreparedStatement) statement).getInnermostDelegate();
      if (innermost instanceof JDBCTransformer.SQLHolder) {
        sql = ((JDBCTransformer.SQLHolder) innermost)._apmGetSQL();
      }
    }
    return sql;
  }
}
