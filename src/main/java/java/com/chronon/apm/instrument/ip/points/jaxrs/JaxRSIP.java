/*
 * Holds the single JaxRSIP instance, which picks JAX-RS resource classes by their Path annotation
 * and carries a plain MethodTracerFactory for the resource methods delegated to it.
 */
package java.com.chronon.apm.instrument.ip.points.jaxrs;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.AnnotationClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.txn.MethodTracerFactory;

/**
 * JAX-RS resources (classes carrying @Path). It matches no method itself: JaxRSMatcher makes a
 * DelegatingIP for each resource method, traced under this point's id.
 */
public class JaxRSIP extends InstrumentationPoint {
  public static final JaxRSIP INSTANCE = new JaxRSIP();

  /**
   * The private constructor leaves INSTANCE as the only instance.
   */
  private JaxRSIP() {
    super(new AnnotationClassPoint("javax.ws.rs.Path"),
        new OrMethodPoint(),
        new MethodTracerFactory()
    );
  }
}
