/*
 * Attaches plain MethodTracerFactory timing to doFilter of every javax.servlet.Filter
 * implementation, matched by name and by the descriptor taking request, response and chain.
 */
package java.com.chronon.apm.instrument.ip.points.servlet;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.txn.MethodTracerFactory;

/**
 * Filter.doFilter: times each filter. A filter reached first becomes the root tracer, and the
 * servlet behind it a child that names the same transaction.
 */
public class ServletFilterDoFilterIP extends InstrumentationPoint {

  public ServletFilterDoFilterIP() {
    // The tracer is the plain one, so the filter does not name the transaction itself; naming is
    // left to the servlet points.
    super(new InterfacePoint("javax.servlet.Filter"),
        new MethodPoint("doFilter", "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V"),
        new MethodTracerFactory()
    );
  }
}
