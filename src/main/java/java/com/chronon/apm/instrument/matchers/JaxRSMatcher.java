/*
 * Reads the @Path of a matched JAX-RS class, then each method's annotations, adding a DelegatingIP
 * to the shared matches list for each resource method. matchAnnotation must run before
 * createMethodVisitor, since it sets classPath and a null classPath makes every method be skipped.
 * The URL is built in visitEnd, once the method's annotations are all read.
 */
package java.com.chronon.apm.instrument.matchers;

import java.com.chronon.apm.instrument.ip.clspoints.ClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.DelegatingIP;
import java.com.chronon.apm.instrument.ip.points.jaxrs.JaxRSIP;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableSet;
import java.com.chronon.apm.libs.org.objectweb.asm.AnnotationVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.MethodVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Finds the resource methods of a JAX-RS class or interface carrying @Path: those with an HTTP
 * method annotation or a @Path of their own. The URL of each is the class path joined with the
 * method path.
 */
public class JaxRSMatcher extends AnnotationMatcher implements IPGenerator {
  /**
   * Descriptors of the JAX-RS HTTP method annotations that mark a resource method.
   */
  private static final ImmutableSet<String> methodAnnotations = ImmutableSet.of(
      toDesc("javax.ws.rs.GET"),
      toDesc("javax.ws.rs.POST"),
      toDesc("javax.ws.rs.PUT"),
      toDesc("javax.ws.rs.DELETE"),
      toDesc("javax.ws.rs.HEAD"),
      toDesc("javax.ws.rs.OPTIONS")
  );
  /**
   * Compared against each method annotation to pick up the method's own path segment.
   */
  private static final String PATH_DESC = toDesc("javax.ws.rs.Path");

  /**
   * Stays null until the class @Path is seen; class annotations are visited before methods, so
   * it is complete when the methods come.
   */
  @CheckForNull
  private String classPath;

  @Override
  ClassPoint getClassPoint() {
    // Shares JaxRSIP's class point, so the DelegatingIPs made here match the same classes as that
    // point.
    return JaxRSIP.INSTANCE.classPoint;
  }

  @Nonnull
  @Override
  AnnotationVisitor matchAnnotation(AnnotationVisitor annotationVisitor, List<DelegatingIP> matches, String clsNameInternal) {
    // Set to empty at once, so a class @Path with no value element still counts as present; a
    // value read below replaces it.
    classPath = "";
    return new AnnotationVisitor(Opcodes.ASM9, annotationVisitor) {
      @Override
      public void visit(String name, Object value) {
        super.visit(name, value);
        // Only the String element "value" holds the path; other elements are passed on untouched.
        if ("value".equals(name) && value instanceof String) {
          classPath = (String) value;
        }
      }
    };
  }

  @Override
  @Nonnull
  MethodVisitor createMethodVisitor(String methodName, String methodDesc, MethodVisitor mv, String clsNameInternal, List<DelegatingIP> matches) {
    // A class with no @Path yields no resource methods, and the method visitor is returned
    // unwrapped.
    if (classPath == null) {
      return mv;
    }

    return new MethodVisitor(Opcodes.ASM9, mv) {
      private boolean httpMethod;
      /** Null while the method has no @Path. */
      private String methodPath;

      @Override
      public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        AnnotationVisitor annotationVisitor = super.visitAnnotation(desc, visible);

        // An HTTP method annotation only sets the flag, so a method with @GET and no @Path gets
        // the class path alone.
        if (methodAnnotations.contains(desc)) {
          httpMethod = true;
        } else if (PATH_DESC.equals(desc)) {
          // Set before the value arrives, so a bare @Path still marks a resource method and joins
          // as an empty segment.
          methodPath = "";
          // The value comes after visitAnnotation returns, through this visitor.
          return new AnnotationVisitor(Opcodes.ASM9, annotationVisitor) {
            @Override
            public void visit(String name, Object value) {
              super.visit(name, value);
              if ("value".equals(name) && value instanceof String) {
                methodPath = (String) value;
              }
            }
          };
        }
        return annotationVisitor;
      }

      @Override
      public void visitEnd() {
        super.visitEnd();
        // Every annotation of the method, values included, has been read by now.
        if (httpMethod || methodPath != null) {
          // Added once per method even when it carries both an HTTP method annotation and @Path.
          matches.add(new DelegatingIP(
              getClassPoint(),
              new MethodPoint(methodName, methodDesc),
              JaxRSIP.INSTANCE,
              joinPaths(classPath, methodPath)
          ));
        }
      }
    };
  }

  /**
   * For example, "/users/" and "{id}" give "/users/{id}"; a null or empty method path gives the
   * class path alone, and two empty paths give "/".
   */
  static String joinPaths(String classPath, @CheckForNull String methodPath) {
    StringBuilder url = new StringBuilder();
    appendSegment(url, classPath);
    if (methodPath != null) {
      appendSegment(url, methodPath);
    }
    // For example, class path "/" and a null method path leave the builder empty, so "/" is
    // returned.
    return url.length() == 0 ? "/" : url.toString();
  }

  /**
   * Appends the path with one leading slash and no trailing slash; an empty path adds nothing.
   */
  private static void appendSegment(StringBuilder url, String path) {
    int start = 0;
    int end = path.length();
    // Strips every leading slash, so "//a" and "/a" both give "/a".
    while (start < end && path.charAt(start) == '/') {
      start++;
    }
    while (end > start && path.charAt(end - 1) == '/') {
      end--;
    }
    // A path made only of slashes, such as "///", leaves start equal to end and adds nothing.
    if (start < end) {
      url.append('/').append(path, start, end);
    }
  }
}
