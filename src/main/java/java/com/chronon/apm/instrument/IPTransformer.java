/*
 * Gathers every instrumentation point that applies to a class being loaded and rewrites the class
 * through a ClassInstrumentor when at least one matches. Points come from three places: the
 * injected IPCollection, any points in the global GeneratedIPCollection, and three annotation
 * matchers that scan the raw class bytes. They go into a HashSet, so a point found twice is kept
 * once.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.instrument.ip.GeneratedIPCollection;
import java.com.chronon.apm.instrument.ip.IPCollection;
import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.matchers.JaxRSMatcher;
import java.com.chronon.apm.instrument.matchers.RestXMatcher;
import java.com.chronon.apm.instrument.matchers.ServletMatcher;
import java.com.chronon.apm.libs.com.google.common.collect.Sets;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassWriter;
import java.util.Set;

public class IPTransformer extends AbstractTransformer {

  private final IPCollection ipCollection;

  public IPTransformer(IPCollection ipCollection) {
    this.ipCollection = ipCollection;
  }

  @Override
  protected byte [] doTransform(ClassLoader loader, String className, byte[] classfileBuffer, ClassReader classReader) {
    Set<InstrumentationPoint> matchingPoints = Sets.newHashSet();

    // Static points are tested against the loader and the parsed class.
    for (InstrumentationPoint point:ipCollection.points) {
      if(point.classPoint.matches(loader, classReader)) {
        matchingPoints.add(point);
      }
    }

    // Generated points are read from the global singleton on each call, so points added at runtime
    // apply to classes loaded afterwards.
    if(GeneratedIPCollection.INSTANCE.hasElements()) {
      for (InstrumentationPoint generatedPoint:GeneratedIPCollection.INSTANCE.getAll()) {
        if(generatedPoint.classPoint.matches(loader, classReader)) {
          matchingPoints.add(generatedPoint);
        }
      }
    }

    // New matcher instances are created for every class, and they inspect the raw bytes rather
    // than the ClassReader.
    matchingPoints.addAll(new ServletMatcher().checkAnnotationMatch(classfileBuffer));
    matchingPoints.addAll(new JaxRSMatcher().checkAnnotationMatch(classfileBuffer));
    matchingPoints.addAll(new RestXMatcher().checkAnnotationMatch(classfileBuffer));

    // With no matches this returns null, so the class stays unchanged and is not recorded in the
    // history.
    if(matchingPoints.size() > 0) {
      ClassWriter classWriter = createWriter(loader, classReader);
      ClassInstrumentor classVisitor = new ClassInstrumentor(classWriter, matchingPoints);

      return instrument(classReader, classWriter, classVisitor);
    }

    return null;
  }
}
