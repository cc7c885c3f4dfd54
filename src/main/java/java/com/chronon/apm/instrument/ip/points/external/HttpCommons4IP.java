/*
 * Times outgoing Apache HttpClient 4 requests. ExecuteMethodPoint widens the match to any execute
 * whose first parameter is a request or a host. HttpCommons4TracerFactory, a RestTracerFactory,
 * supplies the host name and the library label that the base factory needs.
 */
package java.com.chronon.apm.instrument.ip.points.external;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.tracers.RestTracerFactory;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.net.URI;

import javax.annotation.CheckForNull;

/**
 * Apache HttpClient 4: every execute overload of an HttpClient, whose first argument is the target
 * HttpHost or the HttpUriRequest. The overloads call one another; only the outermost is counted.
 */
public class HttpCommons4IP extends InstrumentationPoint {

  public HttpCommons4IP() {
    super(new InterfacePoint("org.apache.http.client.HttpClient"),
        new ExecuteMethodPoint(),
        new HttpCommons4TracerFactory()
    );
  }

  /**
   * The execute overloads, whatever the rest of their arguments and their return type (the
   * interface's, CloseableHttpClient's covariant ones and the bridges to them).
   */
  static class ExecuteMethodPoint extends MethodPoint {
    ExecuteMethodPoint() {
      // The matches override below never consults this null descriptor.
      super("execute", null);
    }

    @Override
    public boolean matches(String name, String desc) {
      // Only the leading parameter is checked:
      // (Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;)Lorg/apache/http/HttpResponse;
      // matches, while an execute that starts with HttpRequest does not.
      return "execute".equals(name)
          && (desc.startsWith("(Lorg/apache/http/client/methods/HttpUriRequest;")
              || desc.startsWith("(Lorg/apache/http/HttpHost;"));
    }
  }

  static class HttpCommons4TracerFactory extends RestTracerFactory {
    /**
     * The library's classes belong to the app's loader, so they are reached by reflection.
     */
    @CheckForNull
    @Override
    protected String getHost(Object thisObj, Object[] methodArgs) {
      // Every matched overload has the host or the request first, so index 0 always exists.
      Object target = methodArgs[0];
      if (target == null) {
        return null;
      }
      try {
        // HttpHost is final, so its name identifies it.
        if ("org.apache.http.HttpHost".equals(target.getClass().getName())) {
          return (String) ReflectionUtils.invoke(target, target.getClass(), "getHostName");
        }
        // Anything other than an HttpHost is taken to be an HttpUriRequest; a relative URI has no
        // host and yields null.
        URI uri = (URI) ReflectionUtils.invoke(target, target.getClass(), "getURI");
        return uri != null ? uri.getHost() : null;
      } catch (Exception e) {
        // A reflection failure or a wrong cast yields no host instead of throwing out of the
        // tracer factory.
        return null;
      }
    }

    @Override
    protected String getLibrary() {
      return "HttpClient";
    }
  }
}
