/*
 * Points Filter.init, matched by its single FilterConfig parameter, at ServletConfigTracerFactory,
 * the same factory ServletInitIP uses for Servlet.init.
 */
package java.com.chronon.apm.instrument.ip.points.servlet;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.tracers.ServletConfigTracerFactory;

/**
 * Filter.init(FilterConfig): a FilterConfig also has getServletContext, so the app server info is
 * recorded as for a servlet's init.
 */
public class ServletFilterIP extends InstrumentationPoint {

  public ServletFilterIP() {
    // Only the init taking a FilterConfig is matched; any other init overload gets no tracer.
    super(new InterfacePoint("javax.servlet.Filter"),
        new MethodPoint("init", "(Ljavax/servlet/FilterConfig;)V"),
        new ServletConfigTracerFactory()
    );
  }
}
