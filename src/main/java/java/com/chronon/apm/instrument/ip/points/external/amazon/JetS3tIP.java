/*
 * Times JetS3t storage requests at the two performRequest overloads. Through JetS3tTracerFactory
 * it reports the host of the HTTP request or, failing that, the service's endpoint.
 */
package java.com.chronon.apm.instrument.ip.points.external.amazon;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.tracers.RestTracerFactory;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.net.URI;

import javax.annotation.CheckForNull;

/**
 * JetS3t: every REST call of a RestStorageService (S3, Google Storage) passes through
 * performRequest(HttpUriRequest, int[], ...), retries included.
 */
public class JetS3tIP extends InstrumentationPoint {

  public JetS3tIP() {
    super(new InterfacePoint("org.jets3t.service.impl.rest.httpclient.RestStorageService"),
        new OrMethodPoint(
            new MethodPoint("performRequest", "(Lorg/apache/http/client/methods/HttpUriRequest;[I)Lorg/apache/http/HttpResponse;"),
            new MethodPoint("performRequest", "(Lorg/apache/http/client/methods/HttpUriRequest;[ILorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;")
        ),
        new JetS3tTracerFactory()
    );
  }

  static class JetS3tTracerFactory extends RestTracerFactory {
    /**
     * The request's host or else the service's endpoint; the library's classes are reached by
     * reflection.
     */
    @CheckForNull
    @Override
    protected String getHost(Object thisObj, Object[] methodArgs) {
      try {
        // In both descriptors the HttpUriRequest is at index 0.
        Object request = methodArgs[0];
        if (request != null) {
          URI uri = (URI) ReflectionUtils.invoke(request, request.getClass(), "getURI");
          // A request whose URI has no host, such as a relative path, falls through to the
          // service's endpoint.
          if (uri != null && uri.getHost() != null) {
            return uri.getHost();
          }
        }
        // getEndpoint is looked up on the runtime class of the service; if its result is not a
        // String, the cast fails inside the try.
        return (String) ReflectionUtils.invoke(thisObj, thisObj.getClass(), "getEndpoint");
      } catch (Exception e) {
        // Reflection and cast failures give a null host instead of escaping into the traced call.
        return null;
      }
    }

    @Override
    protected String getLibrary() {
      return "JetS3t";
    }
  }
}
