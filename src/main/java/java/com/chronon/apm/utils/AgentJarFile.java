/*
 * Static lookups of the agent jar: getVersion reads the manifest version through this class's
 * Package, and getJarLocation turns the jar: URL of this class's own file into a File.
 */
package java.com.chronon.apm.utils;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Facts about the agent jar. Its classes are loaded by the boot loader (Boot-Class-Path), so they
 * have no CodeSource; the jar is found from the URL of this class file instead.
 */
public class AgentJarFile {

  /**
   * An absolute resource name with a leading '/', so getResource looks it up as written rather
   * than relative to this class's package.
   */
  private static final String CLASS_RESOURCE = "/java/com/chronon/apm/utils/AgentJarFile.class";

  private AgentJarFile() {}

  /**
   * The Implementation-Version of the agent jar's manifest; null when the manifest has none.
   */
  public static String getVersion() {
    final Package pkg = AgentJarFile.class.getPackage();
    // getPackage can return null, and so can a manifest without the attribute; both give null.
    return pkg == null ? null : pkg.getImplementationVersion();
  }

  /**
   * The agent jar file. The class URL has the form "jar:file:/path/agent.jar!/java/...".
   *
   * @throws IllegalStateException when the classes are not loaded from a jar
   */
  public static File getJarLocation() {
    final URL url = AgentJarFile.class.getResource(CLASS_RESOURCE);
    if (url == null || !"jar".equals(url.getProtocol()))
      throw new IllegalStateException("Agent classes are not loaded from a jar: " + url);
    try {
      // Opening the connection only parses the URL; nothing is read yet.
      final URL jarFileUrl = ((JarURLConnection) url.openConnection()).getJarFileURL();
      // toURI turns escapes such as %20 back into characters, so a jar under a folder with spaces
      // maps to the right File.
      return new File(jarFileUrl.toURI());
    } catch (IOException e) {
      throw new IllegalStateException("Cannot locate agent jar from " + url, e);
    } catch (URISyntaxException e) {
      throw new IllegalStateException("Cannot locate agent jar from " + url, e);
    }
  }
}
