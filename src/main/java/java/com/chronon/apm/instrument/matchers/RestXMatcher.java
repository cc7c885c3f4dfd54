/*
 * Finds RestX endpoints. A class annotation matching RestXIP's class point records the class's
 * simple name. Each method then annotated with GET, PUT, POST or DELETE adds a DelegatingIP to
 * RestXIP with the path "<name>/<method>", for example "OrderController/list".
 */
package java.com.chronon.apm.instrument.matchers;

import java.com.chronon.apm.instrument.ip.clspoints.ClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.DelegatingIP;
import java.com.chronon.apm.instrument.ip.points.restx.RestXIP;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableSet;
import java.com.chronon.apm.libs.org.objectweb.asm.AnnotationVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.MethodVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;
import java.util.List;

import javax.annotation.Nonnull;

public class RestXMatcher extends AnnotationMatcher {
  /**
   * These are held as descriptors so they compare directly with the desc that ASM hands to
   * visitAnnotation.
   */
  private static final ImmutableSet<String> methodAnnotations = ImmutableSet.of(
      toDesc("restx.annotations.GET"),
      toDesc("restx.annotations.PUT"),
      toDesc("restx.annotations.POST"),
      toDesc("restx.annotations.DELETE")
  );
  /**
   * Stays null until matchAnnotation runs, and no method matches are added while it is null.
   */
  private String controllerPath;

  @Override
  ClassPoint getClassPoint() {
    return RestXIP.INSTANCE.classPoint;
  }

  @Override
  @Nonnull
  MethodVisitor createMethodVisitor(String methodName, String methodDesc, MethodVisitor mv, String clsNameInternal, List<DelegatingIP> matches) {

    return new MethodVisitor(Opcodes.ASM9, mv) {

      @Override
      public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        AnnotationVisitor annotationVisitor = super.visitAnnotation(desc, visible);

        // Class annotations are visited before methods, so a matching class annotation has already
        // set the controller path by the time this runs.
        if (controllerPath != null && methodAnnotations.contains(desc)) {
          String path = controllerPath + '/' + methodName;
          DelegatingIP instrumentationPoint = new DelegatingIP(
              getClassPoint(),
              new MethodPoint(methodName, methodDesc),
              RestXIP.INSTANCE,
              path

          );
          matches.add(instrumentationPoint);
        }

        return annotationVisitor;
      }
    };

  }

  @Nonnull
  @Override
  AnnotationVisitor matchAnnotation(AnnotationVisitor annotationVisitor, List<DelegatingIP> matchToUrlMap, String clsNameInternal) {
    // Adds nothing to the list; it only records the name from which method matches build their
    // paths.
    controllerPath = extractClassNameForController(clsNameInternal);
    return annotationVisitor;
  }
}
