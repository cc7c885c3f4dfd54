/*
 * Matches the generic Servlet.service taking ServletRequest and ServletResponse, where
 * HttpServletIP matches the HTTP overload, and gives it the same ServletMethodTracerFactory.
 */
package java.com.chronon.apm.instrument.ip.points.servlet;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.tracers.ServletMethodTracerFactory;

/**
 * Servlet.service(ServletRequest, ServletResponse): traces the call and names the transaction
 * after the servlet.
 */
public class ServletServicePoint extends InstrumentationPoint {

  public ServletServicePoint() {
    // The two descriptors differ, so a class that overrides both overloads has each matched by its
    // own point.
    super(new InterfacePoint("javax.servlet.Servlet"),
        new MethodPoint("service", "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V"),
        new ServletMethodTracerFactory()
    );
  }
}
