/*
 * Times RestTemplate exchanges at their common doExecute entry, reporting the host of its URI
 * argument under the RestTemplate label.
 */
package java.com.chronon.apm.instrument.ip.points.external;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.tracers.RestTracerFactory;
import java.net.URI;

/**
 * Spring's RestTemplate: every exchange passes through doExecute(URI, HttpMethod, RequestCallback,
 * ResponseExtractor).
 */
public class SpringRestTemplateIP extends InstrumentationPoint {

  public SpringRestTemplateIP() {
    // The descriptor fixes four parameters with the URI first, so a doExecute of another shape on
    // this class is not matched.
    super(new InterfacePoint("org.springframework.web.client.RestTemplate"),
        new MethodPoint("doExecute", "(Ljava/net/URI;Lorg/springframework/http/HttpMethod;Lorg/springframework/web/client/RequestCallback;Lorg/springframework/web/client/ResponseExtractor;)Ljava/lang/Object;"),
        new SpringRestTemplateTracerFactory()
    );
  }

  static class SpringRestTemplateTracerFactory extends RestTracerFactory {
    @Override
    protected String getHost(Object thisObj, Object[] methodArgs) {
      // A null URI, or one without a host part, reports a null host.
      URI uri = (URI) methodArgs[0];
      return uri != null ? uri.getHost() : null;
    }

    @Override
    protected String getLibrary() {
      return "RestTemplate";
    }
  }
}
