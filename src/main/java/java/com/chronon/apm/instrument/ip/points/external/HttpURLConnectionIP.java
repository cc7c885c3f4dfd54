/*
 * Times the first response fetch of each JDK HTTP connection and names it by the host in the
 * connection's URL. newTracer wraps the base RestTracerFactory with a per-connection record, so a
 * connection that has already produced a tracer gets no more.
 */
package java.com.chronon.apm.instrument.ip.points.external;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.tracers.RestTracerFactory;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The JDK's HttpURLConnection and its subclasses: the request is sent and its response read when
 * the response is first asked for. getResponseCode calls getInputStream and the HTTPS connection
 * calls its delegate, so only the outermost call is timed, and only the first on a connection:
 * the later ones return what it fetched.
 */
public class HttpURLConnectionIP extends InstrumentationPoint {

  public HttpURLConnectionIP() {
    super(new InterfacePoint("java.net.HttpURLConnection"),
        new OrMethodPoint(
            new MethodPoint("getInputStream", "()Ljava/io/InputStream;"),
            new MethodPoint("getResponseCode", "()I")
        ),
        new HttpURLConnectionTracerFactory()
    );
  }

  static class HttpURLConnectionTracerFactory extends RestTracerFactory {
    /**
     * Weak keys let a connection be collected without being removed from the map; the Boolean
     * values are never read, only the presence of a key counts.
     */
    private final Map<Object, Boolean> timedConnections = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());

    @Override
    public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
      if (timedConnections.containsKey(thisObj)) {
        return null;
      }
      MethodTracer tracer = super.newTracer(transaction, classMethodSig, thisObj, methodArgs);
      // A connection is marked only when a tracer was made, so a call that the base factory
      // declined leaves the connection eligible for its next call.
      if (tracer != null) {
        timedConnections.put(thisObj, Boolean.TRUE);
      }
      return tracer;
    }

    @Override
    protected String getHost(Object thisObj, Object[] methodArgs) {
      // The host comes from the connection's own URL, because the two traced methods take no
      // arguments.
      return ((URLConnection) thisObj).getURL().getHost();
    }

    @Override
    protected String getLibrary() {
      return "HttpURLConnection";
    }
  }
}
