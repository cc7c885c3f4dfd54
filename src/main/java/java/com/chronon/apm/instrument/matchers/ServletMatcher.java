/*
 * Turns servlet URL patterns declared in a class annotation into DelegatingIPs. When the
 * annotation matches ServletAnnotationIP's class point, each String in its value or urlPatterns
 * array becomes one match on that IP's class and method points, with the URL taken from
 * onClassAnnotationMatch. Methods are not inspected.
 */
package java.com.chronon.apm.instrument.matchers;

import java.com.chronon.apm.instrument.ip.clspoints.ClassPoint;
import java.com.chronon.apm.instrument.ip.points.DelegatingIP;
import java.com.chronon.apm.instrument.ip.points.servlet.ServletAnnotationIP;
import java.com.chronon.apm.libs.org.objectweb.asm.AnnotationVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.MethodVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;
import java.util.List;

import javax.annotation.Nonnull;

public class ServletMatcher extends AnnotationMatcher {
  @Override
  @Nonnull
  AnnotationVisitor matchAnnotation(AnnotationVisitor annotationVisitor, List<DelegatingIP> matches, String clsNameInternal) {
    return new AnnotationVisitor(Opcodes.ASM9, annotationVisitor) {
      @Override
      public AnnotationVisitor visitArray(String name) {
        AnnotationVisitor annotationVisitor = super.visitArray(name);

        // Only array-valued attributes reach visitArray; other attributes pass through unread.
        if (name.equals("value") || name.equals("urlPatterns")) {
          return new AnnotationVisitor(Opcodes.ASM9, annotationVisitor) {
            @Override
            public void visit(String name, Object value) {
              super.visit(name, value);
              // Array elements arrive one visit call at a time, so an annotation listing two
              // patterns yields two matches.
              if (value instanceof String) {
                ServletAnnotationIP point = ServletAnnotationIP.INSTANCE;
                DelegatingIP delegatingIP = new DelegatingIP(
                    point.classPoint,
                    point.methodPoint,
                    point,
                    point.onClassAnnotationMatch((String) value)
                );
                matches.add(delegatingIP);
              }
            }
          };
        }
        return annotationVisitor;
      }
    };

  }

  @Override
  ClassPoint getClassPoint() {
    return ServletAnnotationIP.INSTANCE.classPoint;
  }

  @Override
  @Nonnull
  MethodVisitor createMethodVisitor(String methodName, String desc, MethodVisitor mv, String clsNameInternal, List<DelegatingIP> matchToUrlMap) {
    // Returning the given visitor unchanged leaves method visiting to the delegate chain.
    return mv;
  }
}
