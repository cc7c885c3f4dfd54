/*
 * Fetches a servlet's config reflectively through its getServletConfig method, found on the
 * object's runtime class.
 */
package java.com.chronon.apm.instrument.methods;

import java.com.chronon.apm.instrument.utils.ReflectionUtils;

public class ServletMethods {

  public static Object getServletConfig(Object servlet) throws Exception {
    return ReflectionUtils.invoke(servlet, servlet.getClass(), "getServletConfig");
  }
}
