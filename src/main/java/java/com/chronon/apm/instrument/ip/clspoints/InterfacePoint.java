/*
 * Matches a named type and every class or interface below it. For a class being loaded it reads
 * the class file headers of its super types through the same loader, and caches the set of all
 * super types per type name and loader so each header is read once. A loaded Class is checked
 * instead by walking its super class and interfaces by reflection.
 */
package java.com.chronon.apm.instrument.ip.clspoints;

import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableSet;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.CheckForNull;

/**
 * Classes that are the named class or interface, or extend or implement it, directly or through
 * any of their super classes and super interfaces. Super types of a class being loaded are found
 * by reading their class files through its loader, never by loading them.
 */
public class InterfacePoint extends ClassPoint {
    /**
     * Per loader, the internal name of each super type read so far to the names of all its own
     * super types, itself included. Every point uses it for every class loaded.
     */
    private static final Map<ClassLoader, Map<String, Set<String>>> SUPER_TYPES =
            Collections.synchronizedMap(new WeakHashMap<ClassLoader, Map<String, Set<String>>>());
    /**
     * The same for the boot loader, which WeakHashMap cannot hold as the null key.
     */
    private static final Map<String, Set<String>> BOOT_SUPER_TYPES = new ConcurrentHashMap<>();

    private final String internalName;
    private final String className;

    /**
     * @param name dotted ("javax.servlet.Servlet") or internal ("javax/servlet/Servlet") name
     */
    public InterfacePoint(String name) {
        this.internalName = InstrumentationHelper.toInternal(name);
        this.className = internalName.replace('/', '.');
    }

    @Override
    public boolean matches(ClassLoader loader, ClassReader classReader) {
        // The class being loaded may itself be the named type.
        if (internalName.equals(classReader.getClassName())) {
            return true;
        }

        Map<String, Set<String>> cache = cacheOf(loader);
        String superName = classReader.getSuperName();
        // The super class chain is checked first and then each direct interface; each lookup adds
        // all of that type's super types to the cache.
        if (superName != null && superTypes(loader, cache, superName).contains(internalName)) {
            return true;
        }
        for (String interfaceName : classReader.getInterfaces()) {
            if (superTypes(loader, cache, interfaceName).contains(internalName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean matches(Class<?> cls) {
        return isOrExtends(cls);
    }

    private boolean isOrExtends(@CheckForNull Class<?> cls) {
        if (cls == null) {
            return false;
        }
        // Recursion ends at a null super class, which is what Object and every interface give.
        if (cls.getName().equals(className) || isOrExtends(cls.getSuperclass())) {
            return true;
        }
        for (Class<?> interfaceCls : cls.getInterfaces()) {
            if (isOrExtends(interfaceCls)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Set<String>> cacheOf(@CheckForNull ClassLoader loader) {
        if (loader == null) {
            return BOOT_SUPER_TYPES;
        }
        // The lock makes the lookup and the put one step, so two threads cannot create separate
        // caches for the same loader.
        synchronized (SUPER_TYPES) {
            Map<String, Set<String>> cache = SUPER_TYPES.get(loader);
            if (cache == null) {
                // A concurrent map, since threads loading different classes through the same
                // loader share it.
                cache = new ConcurrentHashMap<>();
                SUPER_TYPES.put(loader, cache);
            }
            return cache;
        }
    }

    /**
     * The type and all its super types. No lock is held while the class files are read, as a
     * loader may lock itself while finding a resource; two threads may then read the same type,
     * and the last one stores it.
     */
    private static Set<String> superTypes(@CheckForNull ClassLoader loader, Map<String, Set<String>> cache, String type) {
        Set<String> types = cache.get(type);
        if (types != null) {
            return types;
        }

        // The type counts as its own super type. For example, java/util/ArrayList gives ArrayList,
        // AbstractList, AbstractCollection, Object, List, Collection, Iterable, RandomAccess,
        // Cloneable and Serializable.
        Set<String> found = new HashSet<>();
        found.add(type);
        ClassReader reader = InstrumentationHelper.readClass(loader, type);
        // A type whose class file the loader cannot give is kept with no super types.
        if (reader != null) {
            String superName = reader.getSuperName();
            if (superName != null) {
                // Recursion fills the cache for each super type on the way, so later lookups of
                // those types are direct hits.
                found.addAll(superTypes(loader, cache, superName));
            }
            for (String interfaceName : reader.getInterfaces()) {
                found.addAll(superTypes(loader, cache, interfaceName));
            }
        }
        // The immutable set is shared by every caller that reads it from the cache.
        types = ImmutableSet.copyOf(found);
        cache.put(type, types);
        return types;
    }
}
