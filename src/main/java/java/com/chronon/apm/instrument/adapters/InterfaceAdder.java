/*
 * A class visitor that adds the adapter interface to the visited class's interface list. It passes
 * everything else on to the ClassWriter it wraps. When the class has a generic signature, that
 * signature is extended so it still lists every interface.
 */
package java.com.chronon.apm.instrument.adapters;

import java.com.chronon.apm.libs.org.objectweb.asm.ClassVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassWriter;
import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;
import java.com.chronon.apm.libs.org.objectweb.asm.Type;
import java.util.Arrays;

/**
 * Makes the visited class implement the adapter interface; the rest of the class passes through
 * unchanged.
 */
public class InterfaceAdder extends ClassVisitor {
    private final String adapterInternalName;

    public InterfaceAdder(ClassWriter cw, Class<?> adapter) {
        super(Opcodes.ASM9, cw);
        // Internal form such as "a/b/Adapter", as it is written in the class file.
        this.adapterInternalName = Type.getInternalName(adapter);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // A null interface list is treated as an empty one.
        String[] newInterfaces = interfaces == null ? new String[0] : interfaces;
        // A class that already implements the adapter passes through with its interfaces and
        // signature untouched.
        if (!Arrays.asList(newInterfaces).contains(adapterInternalName)) {
            newInterfaces = Arrays.copyOf(newInterfaces, newInterfaces.length + 1);
            newInterfaces[newInterfaces.length - 1] = adapterInternalName;
            // A generic signature lists the super interfaces too, so it must name the new one.
            if (signature != null) {
                // A class signature ends with its super interfaces, so appending the descriptor,
                // for example "La/b/Adapter;", adds the new one in the right place.
                signature = signature + Type.getObjectType(adapterInternalName).getDescriptor();
            }
        }
        super.visit(version, access, name, signature, superName, newInterfaces);
    }
}
