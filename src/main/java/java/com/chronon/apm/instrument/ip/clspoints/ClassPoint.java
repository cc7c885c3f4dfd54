/*
 * The base type for class selectors of instrumentation points. It offers one check on a class file
 * being loaded, one on a loaded Class, and an optional check on a single annotation descriptor.
 */
package java.com.chronon.apm.instrument.ip.clspoints;

import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;

/**
 * Selects the classes whose methods an instrumentation point applies to.
 */
public abstract class ClassPoint {
    /**
     * A class being loaded (or retransformed) by the given loader, which is null for the boot loader.
     */
    public abstract boolean matches(ClassLoader loader, ClassReader classReader);

    /**
     * A class already loaded.
     */
    public abstract boolean matches(Class<?> cls);

    /**
     * A class annotation, in descriptor form such as "Ljavax/ws/rs/Path;".
     */
    public boolean matchesAnnotation(String desc) {
        // By default no annotation selects a class; AnnotationClassPoint overrides this.
        return false;
    }
}
