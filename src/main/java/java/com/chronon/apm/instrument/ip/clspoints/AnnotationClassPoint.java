/*
 * Matches classes by one class annotation, named by its descriptor. matches with a ClassReader
 * scans the class file of a class being loaded, and matches with a Class checks an already loaded
 * class by annotation type name. Both forms are derived from one dotted name in the constructor.
 */
package java.com.chronon.apm.instrument.ip.clspoints;

import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.libs.org.objectweb.asm.AnnotationVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;
import java.lang.annotation.Annotation;

/**
 * Classes carrying a given class annotation.
 */
public class AnnotationClassPoint extends ClassPoint {
    private final String className;
    /**
     * For example "Ljavax/ws/rs/Path;", as ASM gives it to visitAnnotation.
     */
    private final String desc;

    /**
     * @param annotationClassName dotted name, such as "javax.ws.rs.Path"
     */
    public AnnotationClassPoint(String annotationClassName) {
        String internalName = InstrumentationHelper.toInternal(annotationClassName);
        // The dotted form is used to compare against annotation types of loaded classes.
        this.className = internalName.replace('/', '.');
        this.desc = 'L' + internalName + ';';
    }

    @Override
    public boolean matchesAnnotation(String desc) {
        return this.desc.equals(desc);
    }

    @Override
    public boolean matches(ClassLoader loader, ClassReader classReader) {
        // A one-element array lets the anonymous visitor record a hit.
        final boolean[] found = {false};
        // Only the class annotations are wanted, so method bodies are not read.
        classReader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String annotationDesc, boolean visible) {
                // The visible flag is ignored, so annotations with both runtime and class
                // retention match.
                if (matchesAnnotation(annotationDesc)) {
                    found[0] = true;
                }
                // Returning null skips the annotation's values, which are not needed.
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return found[0];
    }

    @Override
    public boolean matches(Class<?> cls) {
        // The annotation class is the application's, not the agent's, so names are compared.
        for (Annotation annotation : cls.getAnnotations()) {
            if (annotation.annotationType().getName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
