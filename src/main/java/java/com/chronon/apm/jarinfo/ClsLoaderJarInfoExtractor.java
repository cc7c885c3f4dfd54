/*
 * Jars come from two sources that both feed addFrom: init scans every class already loaded, and a
 * transformer catches classes loaded later. addFrom narrows each code location to a local .jar
 * file, skips URLs already seen across threads, reads a version from the manifest or the file name
 * and hands a JarInfo to the collector service. seenLocations is the only state the callers share.
 */
package java.com.chronon.apm.jarinfo;

import java.com.chronon.apm.Log;
import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the jars that classes are loaded from, using each class's CodeSource, and hands each jar
 * once to the collector service. Boot-loaded classes have no CodeSource, and JDK modules (jrt:)
 * and directories are not jars, so only the app's jars are reported.
 */
public class ClsLoaderJarInfoExtractor {

  /**
   * The version part of a file name, e.g. "1.2.3" of "foo-1.2.3": from the first '-' before a
   * digit to the end.
   */
  private static final Pattern VERSION_IN_NAME = Pattern.compile("-(\\d.*)$");

  /**
   * Receives each JarInfo; its addJarInfo is synchronized because the transformer calls arrive on
   * class-loading threads.
   */
  private final JarInfoCollectorService collectorService;

  /**
   * Locations (URL strings) already looked at, jars or not.
   */
  private final Set<String> seenLocations = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  public ClsLoaderJarInfoExtractor(JarInfoCollectorService collectorService) {
    this.collectorService = collectorService;
  }

  /**
   * The transformer is added before the loaded classes are scanned, so no class falls between the
   * two.
   */
  public void init(Instrumentation inst) {
    inst.addTransformer(new ClassFileTransformer() {
      @Override
      public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
          ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        try {
          // Runs for every class defined after registration; an already-seen location returns
          // after one set lookup.
          addFrom(protectionDomain);
        } catch (Throwable t) {
          // never throw out of a transformer
        }
        // The class bytes are never changed.
        return null;
      }
    });

    // A class loaded after the transformer was added can reach addFrom by both paths;
    // seenLocations keeps its jar from being reported twice.
    for (Class<?> cls : inst.getAllLoadedClasses()) {
      addFrom(cls.getProtectionDomain());
    }
  }

  private void addFrom(ProtectionDomain protectionDomain) {
    if (protectionDomain == null)
      return;
    final CodeSource codeSource = protectionDomain.getCodeSource();
    if (codeSource == null)
      return;
    final URL location = codeSource.getLocation();
    // add returns false for a URL already present, so each location is handled once even when two
    // threads race; it is recorded before the jar test, so non-jar locations are also checked only
    // once.
    if (location == null || !seenLocations.add(location.toString()))
      return;
    // Only a file: URL ending in .jar, in any letter case, passes; jrt: module URLs and class
    // directories stop here.
    if (!"file".equals(location.getProtocol()) || !location.getPath().toLowerCase().endsWith(".jar"))
      return;

    final File file;
    try {
      // toURI lets the File decode escapes such as %20 in the path; a URL that is not a valid URI
      // lands in the catch.
      file = new File(location.toURI());
    } catch (Exception e) {
      Log.logger.debug("Cannot read jar location " + location + ": " + e);
      return;
    }
    if (!file.isFile())
      return;

    final String fileName = file.getName();
    // Cuts four characters; the suffix test above ignored case, so "Foo.JAR" gives "Foo".
    String name = fileName.substring(0, fileName.length() - ".jar".length());
    final String version = readVersion(file, name);
    // The version part of the file name is dropped whatever the version was read from:
    // "jersey-server-2.45" with version 2.45.0 is reported as jersey-server, 2.45.0.
    name = VERSION_IN_NAME.matcher(name).replaceFirst("");
    final JarInfo jarInfo = new JarInfo(name, version);
    Log.logger.debug("Found jar " + jarInfo);
    collectorService.addJarInfo(jarInfo);
  }

  /**
   * Implementation-Version of the manifest, else Bundle-Version, else the version in the file
   * name, else "".
   */
  private static String readVersion(File file, String name) {
    try {
      // Opened without verifying signatures, since only the manifest is read.
      final JarFile jarFile = new JarFile(file, false);
      try {
        final Manifest manifest = jarFile.getManifest();
        if (manifest != null) {
          final Attributes attributes = manifest.getMainAttributes();
          String version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
          if (version == null)
            version = attributes.getValue("Bundle-Version");
          if (version != null)
            return version.trim();
        }
      } finally {
        jarFile.close();
      }
    } catch (IOException e) {
      Log.logger.debug("Cannot read manifest of " + file + ": " + e);
    }

    final Matcher matcher = VERSION_IN_NAME.matcher(name);
    // For example, "guava-31.1-jre" gives "31.1-jre"; a name with no '-' followed by a digit gives
    // "".
    return matcher.find() ? matcher.group(1) : "";
  }
}
