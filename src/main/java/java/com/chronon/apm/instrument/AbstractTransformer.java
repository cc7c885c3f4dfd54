/*
 * Base ClassFileTransformer that parses the class bytes and hands them to a subclass's
 * doTransform. By default it skips classes already recorded in InstrumentationHistory and records
 * a class only after a successful transform. A null result, or any exception, leaves the original
 * class unchanged.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassWriter;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public abstract class AbstractTransformer implements ClassFileTransformer {

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer)
      throws IllegalClassFormatException {

    // Instrument when history is disabled, or when the class has not been instrumented yet.
    boolean instrument = !useInstrumentationHistory()
        || !InstrumentationHistory.INSTANCE.isInstrumented(className);

    if (instrument) {
      ClassReader classReader = new ClassReader(classfileBuffer);

      try {
        byte[] transformedBytes = doTransform(loader, className, classfileBuffer, classReader);
        // Null from doTransform means there is nothing to change, and the class is not recorded,
        // so a later load may try it again.
        if (null == transformedBytes) {
          return null;
        }

        if(useInstrumentationHistory()) {
          InstrumentationHistory.INSTANCE.addInstrumentedClass(className);
        }

        return transformedBytes;
      } catch(Exception e) {
        // Exceptions are printed and null is returned, so the JVM keeps the original bytes.
        e.printStackTrace();
        return null;
      }
    }
    return null;
  }

  protected InstrumentedClassWriter createWriter(ClassLoader loader, ClassReader classReader) {
    return new InstrumentedClassWriter(classReader, loader);
  }

  protected abstract byte[] doTransform(ClassLoader loader, String className, byte[] classfileBuffer, ClassReader classReader);

  protected byte[] instrument(ClassReader classReader, ClassWriter classWriter, ClassVisitor classVisitor) {
    // SKIP_FRAMES keeps the existing stack map frames from being passed to the visitor.
    classReader.accept(classVisitor, ClassReader.SKIP_FRAMES);
    return classWriter.toByteArray();
  }

  /**
   * Subclasses return false to instrument a class every time, without consulting or updating the
   * history.
   */
  protected boolean useInstrumentationHistory() {
    return true;
  }
}
