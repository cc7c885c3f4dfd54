package java.com.chronon.apm.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Hostname {

  private Hostname() {}

  /**
   * The local host's name, or null when it cannot be resolved.
   */
  public static String getHostname() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      return null;
    }
  }
}
