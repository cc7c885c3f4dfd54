/*
 * Calls getServletContext and getServletName reflectively on a servlet config held as a plain
 * Object, looking each method up on the object's runtime class. Any reflective failure propagates
 * as an Exception.
 */
package java.com.chronon.apm.instrument.methods;

import java.com.chronon.apm.instrument.utils.ReflectionUtils;

public class ServletConfigMethods {

  public static Object getServletContext(Object servletConfig) throws Exception {
    return ReflectionUtils.invoke(servletConfig, servletConfig.getClass(), "getServletContext");
  }

  public static String getServletName(Object servletConfig) throws Exception {
    return (String) ReflectionUtils.invoke(servletConfig, servletConfig.getClass(), "getServletName");
  }
}
