/*
 * An immutable record pairing a class point and a method point, which together select the methods
 * to instrument, with the factory whose tracers run on each call.
 */
package java.com.chronon.apm.instrument.ip;

import java.com.chronon.apm.instrument.ip.clspoints.ClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.txn.MethodTracerFactory;

/**
 * The methods to instrument (a class point and a method point) and the factory that makes the
 * tracers for their calls.
 */
public class InstrumentationPoint {
    public final ClassPoint classPoint;
    public final MethodPoint methodPoint;
    /**
     * TracerFactoryTable files this factory under the id of the point.
     */
    public final MethodTracerFactory tracerFactory;

    public InstrumentationPoint(ClassPoint classPoint, MethodPoint methodPoint, MethodTracerFactory tracerFactory) {
        this.classPoint = classPoint;
        this.methodPoint = methodPoint;
        this.tracerFactory = tracerFactory;
    }
}
