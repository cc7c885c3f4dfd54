package java.com.chronon.apm.instrument;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.AnnotationClassPoint;
import java.com.chronon.apm.instrument.ip.points.DelegatingIP;
import java.com.chronon.apm.instrument.ip.points.IURLPoint;
import java.com.chronon.apm.libs.com.google.common.collect.Sets;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.MethodVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;
import java.com.chronon.apm.libs.org.objectweb.asm.commons.JSRInlinerAdapter;
import java.util.Set;

/**
 * A ClassVisitor class for a class being instrumented.
 */
public class ClassInstrumentor extends ClassVisitor {

  /**
   * Matched points in the class which are to be instrumented.
   */
  private final Set<InstrumentationPoint> matchedPoints;

  /**
   * Set in visit, which ASM calls before any visitMethod.
   */
  private String className;

  public ClassInstrumentor(ClassVisitor cv, Set<InstrumentationPoint> matchPoints) {
    super(Opcodes.ASM9, cv);
    this.matchedPoints = matchPoints;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    super.visit(version, access, name, signature, superName, interfaces);

    this.className = name;
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    // Inlines JSR/RET subroutines so the instrumentor sees linear code; every instrumented method
    // passes through this adapter.
    mv = new JSRInlinerAdapter(mv, access, name, desc, signature, exceptions);
    // Abstract methods have no body to instrument.
    if(!isAbstract(access)) {
      Set<InstrumentationPoint> currentMatches = Sets.newHashSet();

      for (InstrumentationPoint point : matchedPoints) {
        // Only points whose method pattern matches both the name and the descriptor apply.
        if (point.methodPoint.matches(name, desc)) {
          currentMatches.add(point);
        }
      }

      if(!currentMatches.isEmpty()) {
        String txnName = null;
        InstrumentationPoint instrumentationPoint = chooseMostRelevantMatch(currentMatches);

        if(instrumentationPoint instanceof IURLPoint) {
          txnName = ((IURLPoint)instrumentationPoint).getUrl();
        }
        // txnName is non-null only when the chosen point is a URL point.
        return new MethodInstrumentor(mv, access, name, desc, instrumentationPoint, className, txnName);
      }
    }

    return mv;
  }

  /**
   * Keeps the first point, then replaces it with any later one whose class point is an annotation
   * point or which is a DelegatingIP; a DelegatingIP, which carries the URL, is never replaced by
   * a point that is not one. Among several DelegatingIPs the last one iterated wins.
   */
  private static InstrumentationPoint chooseMostRelevantMatch(Set<InstrumentationPoint> currentMatches) {
    InstrumentationPoint match = null;
    for (InstrumentationPoint currentMatch : currentMatches) {
      if(match == null) {
        match = currentMatch;
      } else {
        if (!(match instanceof DelegatingIP) && currentMatch.classPoint instanceof AnnotationClassPoint) {
          match = currentMatch;
        } else if (currentMatch instanceof DelegatingIP) {
          match = currentMatch;
        }
      }
    }
    return match;
  }

  private static boolean isAbstract(int access) {
    return (access & Opcodes.ACC_ABSTRACT) != 0;
  }
}
