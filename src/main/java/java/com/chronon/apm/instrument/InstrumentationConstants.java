/*
 * Holds the ASM types and method descriptors that woven bytecode uses to call the tracing hooks,
 * so that MethodInstrumentor builds its invokeStatic calls from one shared set. The begin hooks
 * return a MethodTracer, which the end hook takes back as its second argument.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.libs.org.objectweb.asm.Type;
import java.com.chronon.apm.libs.org.objectweb.asm.commons.Method;
import java.com.chronon.apm.txn.MethodTracer;

public interface InstrumentationConstants {
    public static final String MethodTracer_CLS_NAME = MethodTracer.class.getName();
    public static final Type Type_MethodTracer = Type.getType(MethodTracer.class);
    public static final Type Type_InstrumentationCode = Type.getType(InstrumentationCode.class);
    public static final Method Method_ServerConfig = Method.getMethod("void serverConfig(Object)");
    public static final Method Method_handleNettyIP = Method.getMethod("void handleNettyIP()");
    public static final Method Method_onMethodBegin = Method.getMethod(MethodTracer_CLS_NAME + " onMethodBegin(Object, int, String, Object[])");
    /**
     * Same as onMethodBegin with one extra trailing String, which is pushed after the argument
     * array when a transaction name is set.
     */
    public static final Method Method_onMethodBeginWithTxnName = Method.getMethod(MethodTracer_CLS_NAME + " onMethodBeginWithTxnName(Object, int, String, Object[],String)");
    public static final Method Method_onMethodEnd = Method.getMethod("void onMethodEnd(Object," + MethodTracer_CLS_NAME + ")");

}
