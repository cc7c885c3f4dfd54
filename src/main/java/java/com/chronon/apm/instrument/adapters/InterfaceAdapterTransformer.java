/*
 * Makes selected classes implement extra interfaces when they load. Each adapter class carries an
 * InterfaceAdapter annotation naming the original classes. When one of those classes loads, its
 * bytecode is rewritten through InterfaceAdder with the matching adapter. Every other class gets
 * null back, leaving its bytes as they were.
 */
package java.com.chronon.apm.instrument.adapters;

import java.com.chronon.apm.instrument.AbstractTransformer;
import java.com.chronon.apm.instrument.ip.points.db.sql.DSDelegatingPreparedStatement;
import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableList;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassWriter;
import java.util.HashMap;
import java.util.Map;

public class InterfaceAdapterTransformer extends AbstractTransformer {
    /** Maps the original class name to interface adapter */
    private final Map<String, Class<?>> originalClsNameToAdapter;

    public InterfaceAdapterTransformer() {
        originalClsNameToAdapter = new HashMap<>();
        init();
    }

    private void init() {
        // Only one adapter is registered; adding another means listing its class here, and that
        // class must carry the InterfaceAdapter annotation.
        ImmutableList<Class<?>> adapters = ImmutableList.<Class<?>>of(
                DSDelegatingPreparedStatement.class
        );

        for (Class<?> c : adapters) {
            addInterfaceAdapter(c);
        }
    }

    private void addInterfaceAdapter(Class<?> adapterCls) {
        if (adapterCls != null) {
            InterfaceAdapter mixin = adapterCls.getAnnotation(InterfaceAdapter.class);
            if (mixin != null) {
                for (String className : mixin.originalClassName()) {
                    // Keys are stored in internal form because that is the form of the className
                    // that doTransform looks up.
                    className = InstrumentationHelper.toInternal(className);
                    // If two adapters name the same class, the one added later replaces the
                    // earlier one.
                    originalClsNameToAdapter.put(className, adapterCls);
                }
            }
        }
    }

    @Override
    protected byte[] doTransform(ClassLoader loader, String className, byte[] classfileBuffer, ClassReader classReader) {
        Class<?> adapterCls = originalClsNameToAdapter.get(className);
        if (adapterCls != null) {
            ClassWriter cw = createWriter(loader, classReader);

            ClassVisitor classVisitor = createClassVisitor(cw, adapterCls);
            return instrument(classReader, cw, classVisitor);
        }

        return null;
    }


    @Override
    protected boolean useInstrumentationHistory() {
        return false;
    }

    private static ClassVisitor createClassVisitor(ClassWriter cw, Class<?> adapterClass) {
        return new InterfaceAdder(cw, adapterClass);
    }
}
