/*
 * Times Resty's outgoing requests by hooking its two request methods and reporting the host of the
 * URI each receives.
 */
package java.com.chronon.apm.instrument.ip.points.external;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.tracers.RestTracerFactory;
import java.net.URI;

/**
 * Resty: every request (json, text, xml, bytes, with or without content) passes through doGET or
 * doPOSTOrPUT, both taking the URI first.
 */
public class RestyIP extends InstrumentationPoint {

  public RestyIP() {
    // Both entries name a full descriptor whose first parameter is the URI that getHost reads.
    super(new InterfacePoint("us.monoid.web.Resty"),
        new OrMethodPoint(
            new MethodPoint("doGET", "(Ljava/net/URI;Lus/monoid/web/AbstractResource;)Lus/monoid/web/AbstractResource;"),
            new MethodPoint("doPOSTOrPUT", "(Ljava/net/URI;Lus/monoid/web/AbstractContent;Lus/monoid/web/AbstractResource;)Lus/monoid/web/AbstractResource;")
        ),
        new RestyTracerFactory()
    );
  }

  static class RestyTracerFactory extends RestTracerFactory {
    @Override
    protected String getHost(Object thisObj, Object[] methodArgs) {
      // A relative URI or a null argument gives a null host rather than an exception.
      URI uri = (URI) methodArgs[0];
      return uri != null ? uri.getHost() : null;
    }

    @Override
    protected String getLibrary() {
      return "Resty";
    }
  }
}
