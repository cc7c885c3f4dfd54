/*
 * Static helpers for bytecode work: access-flag tests, dotted-to-internal class names, and reading
 * a class file through a loader's resources so a ClassReader can be built for any class that
 * loader can see.
 */
package java.com.chronon.apm.instrument.utils;

import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.CheckForNull;

public class InstrumentationHelper {

  public static boolean isStatic(int access) {
    // A bitwise test, so other flags set alongside ACC_STATIC, such as public or final, do not
    // matter.
    return (access & Opcodes.ACC_STATIC) != 0;
  }

  public static boolean isInterface(int access) {
    return (access & Opcodes.ACC_INTERFACE) != 0;
  }

  /**
   * For example, "javax.servlet.Servlet" gives "javax/servlet/Servlet"; an internal name is
   * returned unchanged.
   */
  public static String toInternal(String className) {
    return className.replace('.', '/');
  }

  /**
   * Reads the class file of a class as the given loader (null for the boot loader) would find it,
   * without loading the class. Returns null when the loader has no such class file or it cannot be
   * read.
   */
  @CheckForNull
  public static ClassReader readClass(@CheckForNull ClassLoader loader, String internalName) {
    // Resource names use the internal form, such as "javax/servlet/Servlet.class", so a dotted
    // name must go through toInternal first.
    String resource = internalName + ".class";
    // The system loader delegates to the boot loader first, so it finds the boot classes.
    InputStream in = loader != null
        ? loader.getResourceAsStream(resource)
        : ClassLoader.getSystemResourceAsStream(resource);
    if (in == null) {
      return null;
    }

    try {
      try {
        return new ClassReader(in);
      } finally {
        // Closed whether or not parsing succeeds; ClassReader has read the whole stream by the
        // time its constructor returns.
        in.close();
      }
    } catch (IOException | RuntimeException e) {
      // A truncated or unsupported class file is taken as missing.
      return null;
    }
  }
}
