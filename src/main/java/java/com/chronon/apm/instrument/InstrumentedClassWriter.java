/*
 * A ClassWriter that computes stack frames for rewritten classes. ASM calls getCommonSuperClass
 * while computing frames, and it answers by reading class files through the loader of the class
 * being written, never loading any class. Both types' super class chains are walked with read,
 * which throws TypeNotPresentException when a class file cannot be found.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassWriter;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.CheckForNull;

/**
 * Writer for rewritten classes: computes frames and maxs. Common super classes are found by
 * reading the class files through the loader of the class being written, without loading any
 * class, since the writer runs inside a ClassFileTransformer.
 */
public class InstrumentedClassWriter extends ClassWriter {
  private static final String OBJECT = "java/lang/Object";

  /**
   * Null for the boot loader.
   */
  @CheckForNull
  private final ClassLoader loader;

  public InstrumentedClassWriter(ClassReader classReader, @CheckForNull ClassLoader loader) {
    // COMPUTE_FRAMES also makes ASM compute max stack and max locals.
    super(classReader, COMPUTE_FRAMES);
    this.loader = loader;
  }

  @Override
  protected String getCommonSuperClass(String type1, String type2) {
    ClassReader reader1 = read(type1);
    ClassReader reader2 = read(type2);
    // The verifier takes any interface as Object.
    if (InstrumentationHelper.isInterface(reader1.getAccess())
        || InstrumentationHelper.isInterface(reader2.getAccess())) {
      return OBJECT;
    }

    // Collects type1 and all its super classes up to java/lang/Object, whose super name is null.
    Set<String> superClasses1 = new HashSet<>();
    for (ClassReader reader = reader1; ; ) {
      superClasses1.add(reader.getClassName());
      String superName = reader.getSuperName();
      if (superName == null) {
        break;
      }
      reader = read(superName);
    }

    // The first class up from type2 that is also type1 or one of its super classes.
    for (ClassReader reader = reader2; ; ) {
      if (superClasses1.contains(reader.getClassName())) {
        return reader.getClassName();
      }
      String superName = reader.getSuperName();
      if (superName == null) {
        // Reached only if type2's chain never meets the first set; Object ends every chain, so the
        // check above normally returns first.
        return OBJECT;
      }
      reader = read(superName);
    }
  }

  private ClassReader read(String type) {
    ClassReader reader = InstrumentationHelper.readClass(loader, type);
    if (reader == null) {
      // A type whose class file cannot be read stops the frame computation with an exception
      // instead of giving a guessed answer.
      throw new TypeNotPresentException(type, null);
    }
    return reader;
  }
}
