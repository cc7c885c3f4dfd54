/*
 * Reports facts about the code the installer runs from. getVersion reads the manifest version
 * through the package, and getJarFile turns the code source location into an absolute File.
 */
package com.telmemex.apminstall;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Facts about the jar the installer runs from.
 */
public class JarFileProperties {

  /**
   * The Implementation-Version of the running jar, or null when it has none.
   */
  public static String getVersion() {
    return JarFileProperties.class.getPackage().getImplementationVersion();
  }

  /**
   * The running jar (a classes folder when not run from a jar), as an absolute file.
   */
  public static File getJarFile() {
    try {
      // The code source URL goes through a URI so that escaped characters such as %20 become a
      // usable file path.
      return new File(JarFileProperties.class.getProtectionDomain().getCodeSource().getLocation().toURI())
        .getAbsoluteFile();
    } catch (URISyntaxException e) {
      // A location that is not a valid URI is reported as an unchecked error.
      throw new IllegalStateException(e);
    }
  }
}
