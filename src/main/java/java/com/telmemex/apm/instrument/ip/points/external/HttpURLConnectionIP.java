package java.com.chronon.apm.instrument.ip.points.external;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.tracers.RestTracerFactory;
import java.net.URLConnection;

/**
 * The JDK's HttpURLConnection and its subclasses: connecting, sending and reading the response.
 * These call one another (getResponseCode calls getInputStream, which connects; the HTTPS
 * connection calls its delegate), and only the outermost call is counted.
 */
public class HttpURLConnectionIP extends InstrumentationPoint {

  public HttpURLConnectionIP() {
    super(new InterfacePoint("java.net.HttpURLConnection"),
        new OrMethodPoint(
            new MethodPoint("connect", "()V"),
            new MethodPoint("getOutputStream", "()Ljava/io/OutputStream;"),
            new MethodPoint("getInputStream", "()Ljava/io/InputStream;"),
            new MethodPoint("getResponseCode", "()I")
        ),
        new HttpURLConnectionTracerFactory()
    );
  }

  static class HttpURLConnectionTracerFactory extends RestTracerFactory {
    @Override
    protected String getHost(Object thisObj, Object[] methodArgs) {
      return ((URLConnection) thisObj).getURL().getHost();
    }

    @Override
    protected String getLibrary() {
      return "HttpURLConnection";
    }
  }
}
