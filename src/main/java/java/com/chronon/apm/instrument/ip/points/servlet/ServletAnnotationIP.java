/*
 * Defines the point for @WebServlet classes: five handler methods sharing one descriptor are
 * joined in an OrMethodPoint and timed by plain MethodTracers. onClassAnnotationMatch turns each
 * URL pattern into a transaction name, and the single instance is shared through INSTANCE.
 */
package java.com.chronon.apm.instrument.ip.points.servlet;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.AnnotationClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.txn.MethodTracerFactory;

/**
 * The HttpServlet handler methods of a class carrying @WebServlet. ServletMatcher makes a
 * DelegatingIP per URL pattern of the annotation, which names the transaction by that pattern.
 */
public class ServletAnnotationIP extends InstrumentationPoint {
  public static final ServletAnnotationIP INSTANCE = new ServletAnnotationIP();

  /**
   * The request and response descriptor shared by all five handlers; a method with one of these
   * names but other parameters is not matched.
   */
  private static final String HANDLER_DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

  private ServletAnnotationIP() {
    super(new AnnotationClassPoint("javax.servlet.annotation.WebServlet"),
        new OrMethodPoint(
            new MethodPoint("doGet", HANDLER_DESC),
            new MethodPoint("doPost", HANDLER_DESC),
            new MethodPoint("doPut", HANDLER_DESC),
            new MethodPoint("doDelete", HANDLER_DESC),
            new MethodPoint("service", HANDLER_DESC)
        ),
        new MethodTracerFactory()
    );
  }

  /**
   * The transaction name for a URL pattern of the annotation: the pattern itself, less a trailing
   * "/*" ("/api/*" gives "/api", "/*" gives "/"); the empty pattern, the context root, gives "/".
   */
  public String onClassAnnotationMatch(String urlPattern) {
    String name = urlPattern;
    if (name.endsWith("/*")) {
      name = name.substring(0, name.length() - 2);
    }
    return name.isEmpty() ? "/" : name;
  }
}
