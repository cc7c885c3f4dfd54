/*
 * Binds one Tomcat method, matched by exact name and descriptor, to the request dispatcher tracer
 * factory; the InstrumentationPoint base takes the class matcher, the method matcher and the
 * factory in that order.
 */
package java.com.chronon.apm.instrument.ip.points.appservers.tomcat;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.tracers.RequestDispatcherTracerFactory;

/**
 * Tomcat's hand-over of a request to its servlet: StandardWrapperValve.invoke allocates the
 * servlet and runs the filter chain and the servlet, for every request and every async dispatch.
 * The factory traces only when no root tracer exists, so this starts the transaction.
 */
public class TomcatDispatcherPointcut extends InstrumentationPoint {

  public TomcatDispatcherPointcut() {
    // The descriptor is fixed, so an invoke on this class with other parameter types is not
    // matched.
    super(new InterfacePoint("org.apache.catalina.core.StandardWrapperValve"),
        new MethodPoint("invoke", "(Lorg/apache/catalina/connector/Request;Lorg/apache/catalina/connector/Response;)V"),
        new RequestDispatcherTracerFactory()
    );
  }
}
