/*
 * Scans a class file's header and annotations with ASM, without reading method bodies, and
 * collects the DelegatingIP matches that a subclass chooses. The subclass supplies three things:
 * the class point whose annotations count, a wrapper for each matching class annotation, and a
 * visitor for every method. The wrapper and the method visitors both append to the shared matches
 * list. After the scan, if the class is an interface and the subclass is also an IPGenerator,
 * copies of the matches keyed to that interface are handed to the retransform service.
 */
package java.com.chronon.apm.instrument.matchers;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.ServiceManager;
import java.com.chronon.apm.instrument.ip.clspoints.ClassPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.points.DelegatingIP;
import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.libs.org.objectweb.asm.AnnotationVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.MethodVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;
import java.com.chronon.apm.libs.org.objectweb.asm.Type;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public abstract class AnnotationMatcher {

  /**
   * Method bodies are skipped, and only headers and annotations are visited.
   */
  static final int FLAGS_CLASS_MATCHER_VISITOR = ClassReader.SKIP_CODE;
  /**
   * Both fields are set in each scan's visit callback and read after the scan by
   * generateInstrumentationPoints, so they describe the most recently scanned class.
   */
  private boolean isInterface;
  private String classNameInternal;

  /**
   * Reduces an internal name to its simple name: "pkg/web/OrderController" becomes
   * "pkg.web.OrderController" and then "OrderController". A name with no package stays whole,
   * because lastIndexOf returns -1 and the substring starts at 0.
   */
  static String extractClassNameForController(String clsNameInternal) {
    String className = Type.getObjectType(clsNameInternal).getClassName();
    return className.substring(className.lastIndexOf('.') + 1);
  }

  /**
   * Yields the "L...;" object descriptor form that ASM passes to visitAnnotation, so the result
   * can be compared with its desc argument.
   */
  static String toDesc(String className) {
    return Type.getObjectType(InstrumentationHelper.toInternal(className)).getDescriptor();
  }

  /**
   * Checks the class for matching annotations and collects instrumentation points to delegate to.
   *
   * @param clsBytes bytes of the class for checking annotation
   * @return returns a list of instrumentation points that delegate to a common instrumentation point
   */
  public List<DelegatingIP> checkAnnotationMatch(byte[] clsBytes) {
    List<DelegatingIP> matches = new ArrayList<>();
    ClassReader classReader = new ClassReader(clsBytes);

    classReader.accept(new ClassVisitor(Opcodes.ASM9, new EmptyVisitor()) {
      @Override
      public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        AnnotationVisitor annotationVisitor = super.visitAnnotation(desc, visible);

        if (getClassPoint().matchesAnnotation(desc)) {
          return matchAnnotation(annotationVisitor, matches, classNameInternal);
        }
        return annotationVisitor;
      }

      @Override
      public void visit(int version, int access, String name, String signature, String superName,
                        String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        // ASM calls visit before any annotation or method callback, so the name is already set
        // when matchAnnotation and createMethodVisitor receive it.
        classNameInternal = name;
        isInterface = InstrumentationHelper.isInterface(access);
      }

      @Override
      public MethodVisitor visitMethod(int access, String methodName, String desc,
                                       String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, methodName, desc, signature, exceptions);
        // Every method gets a subclass visitor, whether or not a class annotation matched.
        return createMethodVisitor(methodName, desc, mv, classNameInternal, matches);
      }
    }, FLAGS_CLASS_MATCHER_VISITOR);

    generateInstrumentationPoints(matches);

    return matches;
  }

  private void generateInstrumentationPoints(List<DelegatingIP> matches) {
    if (isInterface && this instanceof IPGenerator && !matches.isEmpty()) {
      List<DelegatingIP> points = new ArrayList<>(matches.size());
      for (DelegatingIP match : matches) {
        // Each copy keeps the match's method point, delegate and URL but swaps in an
        // InterfacePoint on this interface's name. The list returned to the caller still holds the
        // original matches.
        DelegatingIP point = new DelegatingIP(
            new InterfacePoint(classNameInternal),
            match.methodPoint,
            match.delegatingPoint,
            match.getUrl()
        );
        points.add(point);
      }
      ServiceManager.INSTANCE.getRetransformService().retransformWith(points);
      Log.logger.trace("Generated Instrumentation Point for " + classNameInternal);
    }
  }

  abstract ClassPoint getClassPoint();

  @Nonnull
  abstract MethodVisitor createMethodVisitor(String methodName, String methodDesc, MethodVisitor mv, String clsNameInternal, List<DelegatingIP> matches);

  @Nonnull
  abstract AnnotationVisitor matchAnnotation(AnnotationVisitor annotationVisitor, List<DelegatingIP> matches, String clsNameInternal);
}
