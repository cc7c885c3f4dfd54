package com.telmemex.apminstall;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Facts about the jar the installer runs from.
 */
public class JarFileProperties {

  /**
   * The Implementation-Version of the running jar, or null when it has none.
   */
  public static String getVersion() {
    final Package pkg = JarFileProperties.class.getPackage();
    if (pkg != null && pkg.getImplementationVersion() != null)
      return pkg.getImplementationVersion();
    // The package may carry no manifest data, so the jar's manifest is read directly.
    final File jar = getJarFile();
    if (!jar.isFile())
      return null;
    try (JarFile jarFile = new JarFile(jar)) {
      final Manifest manifest = jarFile.getManifest();
      return manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Version");
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * The running jar (a classes folder when not run from a jar), as an absolute file.
   */
  public static File getJarFile() {
    try {
      return new File(JarFileProperties.class.getProtectionDomain().getCodeSource().getLocation().toURI())
        .getAbsoluteFile();
    } catch (URISyntaxException e) {
      throw new IllegalStateException(e);
    }
  }
}
