/*
 * Weaves tracing around one method body with ASM's AdviceAdapter. On entry it calls the begin hook
 * on InstrumentationCode with the receiver (null when static), the point id, a
 * "class:method:descriptor" string and the boxed arguments, and it keeps the returned tracer in a
 * new local. On each normal return it passes the return value (null for void) and the tracer to
 * the end hook. A catch-all handler added in visitMaxs does the same for thrown exceptions and
 * then rethrows.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.points.DelegatingIP;
import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.libs.org.objectweb.asm.Label;
import java.com.chronon.apm.libs.org.objectweb.asm.MethodVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;
import java.com.chronon.apm.libs.org.objectweb.asm.Type;
import java.com.chronon.apm.libs.org.objectweb.asm.commons.AdviceAdapter;
import java.com.chronon.apm.libs.org.objectweb.asm.commons.Method;

import javax.annotation.CheckForNull;

public class MethodInstrumentor extends AdviceAdapter {
    private final Label startFinally = new Label();
    private final Label endFinally = new Label();
    private final InstrumentationPoint matchingIp;
    private final boolean isStatic;
    private final String className;
    @CheckForNull
    private final String txnName;
    private final String methodName;
    private int localTracer;

    protected MethodInstrumentor(MethodVisitor mv,
                                 int access,
                                 String name,
                                 String desc,
                                 InstrumentationPoint matchingIp,
                                 String className,
                                 @CheckForNull String txnName) {
        super(Opcodes.ASM9, mv, access, name, desc);
        this.methodName = name;
        this.matchingIp = matchingIp;
        this.className = className;
        this.txnName = txnName;
        isStatic = InstrumentationHelper.isStatic(access);
    }

    @Override
    public void onMethodEnter() {
        // For a DelegatingIP the id is looked up for the point it delegates to, not for the
        // DelegatingIP itself.
        int ipId = getPointId();
        localTracer = newLocal(InstrumentationConstants.Type_MethodTracer);

        if (!isStatic) {
            loadThis();
        } else {
            push((Type) null);
        }
        push(ipId);
        String clsMethodSig = className + ':' + methodName + ':' + methodDesc;
        push(clsMethodSig);
        loadArgArray();

        Method tracerMethod = InstrumentationConstants.Method_onMethodBegin;
        // With a transaction name the longer hook is used, and the name is pushed last to match
        // its final String parameter.
        if (txnName != null) {
            tracerMethod = InstrumentationConstants.Method_onMethodBeginWithTxnName;
            push(txnName);
        }

        invokeStatic(InstrumentationConstants.Type_InstrumentationCode, tracerMethod);
        storeLocal(localTracer);
        // The protected range opens only after the tracer is stored, so the throw handler always
        // finds localTracer set.
        visitLabel(startFinally);
    }

    private int getPointId() {
        InstrumentationPoint point = matchingIp;
        if (matchingIp instanceof DelegatingIP) {
            point = ((DelegatingIP) matchingIp).delegatingPoint;
        }

        return TracerFactoryTable.INSTANCE.getId(point);
    }

    @Override
    protected void onMethodExit(int opcode) {
        // ATHROW exits are skipped here because the catch-all handler already reports them;
        // handling them here too would end the same trace twice.
        if (opcode != ATHROW) {
            exitMethod(false, opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // visitMaxs comes after all body instructions, so the handler is appended past the
        // protected range. A null type catches every throwable; it is the last entry of the
        // exception table, so the method's own handlers still catch first.
        super.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        super.visitLabel(endFinally);
        exitMethod(true, ATHROW);

        super.visitMaxs(0, 0);
    }

    private void exitMethod(boolean throwing, int opcode) {
        // Copies the value on top of the stack so the original stays for the return or throw. A
        // reference or exception is duplicated as is, long and double use dup2 for their two
        // slots, and other primitives are boxed by valueOf. Example: IRETURN with int 7 leaves 7,
        // Integer(7), tracer before the call.
        if (opcode == ARETURN || opcode == ATHROW) {
            dup();
        } else if (opcode == RETURN) {
            push((Type) null);
        } else if (opcode >= IRETURN && opcode <= ARETURN) {
            if (opcode == LRETURN || opcode == DRETURN) {
                dup2();
            } else {
                dup();
            }
            valueOf(Type.getReturnType(methodDesc));
        }

        loadLocal(localTracer);
        invokeStatic(InstrumentationConstants.Type_InstrumentationCode, InstrumentationConstants.Method_onMethodEnd);

        if (throwing) {
            // Written to mv directly so AdviceAdapter does not treat this rethrow as another exit
            // and call onMethodExit again.
            mv.visitInsn(ATHROW);
        }
    }
}
