/*
 * Declares the shared instrumentation point for classes carrying the RestxResource annotation,
 * pairing an AnnotationClassPoint with an OrMethodPoint given no method points and plain
 * MethodTracer timing.
 */
package java.com.chronon.apm.instrument.ip.points.restx;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.AnnotationClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.txn.MethodTracerFactory;

/**
 * RESTX resources (classes carrying @RestxResource). It matches no method itself: RestXMatcher
 * makes a DelegatingIP for each handler method, traced under this point's id.
 */
public class RestXIP extends InstrumentationPoint {
  /**
   * The private constructor keeps this the only instance, so every RESTX handler is traced under
   * one shared id.
   */
  public static final RestXIP INSTANCE = new RestXIP();

  private RestXIP() {
    super(new AnnotationClassPoint("restx.annotations.RestxResource"),
        new OrMethodPoint(),
        new MethodTracerFactory()
    );
  }
}
