/*
 * Returns the local host name, falling back to parsing it out of the lookup exception's message.
 */
package java.com.chronon.apm.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Hostname {

  private Hostname() {}

  /**
   * The local host's name. When the name does not resolve to an address (e.g. a hosts file that
   * lacks it), the JDK's exception message still starts with the name: "name: reason".
   */
  public static String getHostname() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      final String message = String.valueOf(e.getMessage());
      // For example, "myhost: Name or service not known" gives "myhost"; a message without a
      // colon, or a null one, gives null.
      return message.contains(":") ? message.substring(0, message.indexOf(':')) : null;
    }
  }
}
