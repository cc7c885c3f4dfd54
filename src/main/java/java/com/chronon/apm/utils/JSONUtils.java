/*
 * Renders any JSONStreamAware, such as JarInfo or MetricData, to a String by writing it into an
 * in-memory StringWriter.
 */
package java.com.chronon.apm.utils;

import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.io.IOException;
import java.io.StringWriter;

public class JSONUtils {

  private JSONUtils() {}

  public static String toJSONString(JSONStreamAware json) {
    final StringWriter writer = new StringWriter();
    try {
      json.writeJSONString(writer);
    } catch (IOException e) {
      // A StringWriter does not throw.
      throw new RuntimeException(e);
    }
    return writer.toString();
  }
}
