/*
 * Binds HttpServlet's two-argument service method, found by name and exact JVM descriptor, to
 * ServletMethodTracerFactory, so each request passing through it gets a tracer that names the
 * transaction.
 */
package java.com.chronon.apm.instrument.ip.points.servlet;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.tracers.ServletMethodTracerFactory;

/**
 * HttpServlet.service(HttpServletRequest, HttpServletResponse), in HttpServlet and the subclasses
 * that override it; names the transaction after the servlet.
 */
public class HttpServletIP extends InstrumentationPoint {

  public HttpServletIP() {
    // The descriptor must match exactly, so a service method with other parameter types is not
    // matched by this point.
    super(new InterfacePoint("javax.servlet.http.HttpServlet"),
        new MethodPoint("service", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V"),
        new ServletMethodTracerFactory()
    );
  }
}
