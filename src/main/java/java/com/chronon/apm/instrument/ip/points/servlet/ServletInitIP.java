/*
 * Points Servlet.init(ServletConfig) in every javax.servlet.Servlet implementation at
 * ServletConfigTracerFactory, which ServletFilterIP also uses for filters.
 */
package java.com.chronon.apm.instrument.ip.points.servlet;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.tracers.ServletConfigTracerFactory;

/**
 * Servlet.init(ServletConfig): records the app server info from the config's servlet context.
 */
public class ServletInitIP extends InstrumentationPoint {

  public ServletInitIP() {
    // Only the overload taking a ServletConfig matches, by exact descriptor; a no-argument init
    // gets no tracer.
    super(new InterfacePoint("javax.servlet.Servlet"),
        new MethodPoint("init", "(Ljavax/servlet/ServletConfig;)V"),
        new ServletConfigTracerFactory()
    );
  }
}
