/*
 * Gives the annotation matchers a visitor to delegate to that drops every event it receives.
 */
package java.com.chronon.apm.instrument.matchers;

import java.com.chronon.apm.libs.org.objectweb.asm.ClassVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;

/**
 * A ClassVisitor that does nothing: it has no delegate, so the annotation, field and method
 * visitors it returns are null. It ends the chain of the annotation matchers.
 */
public class EmptyVisitor extends ClassVisitor {

  public EmptyVisitor() {
    // Built at the same ASM9 API level as the matcher visitors that wrap it.
    super(Opcodes.ASM9);
  }
}
