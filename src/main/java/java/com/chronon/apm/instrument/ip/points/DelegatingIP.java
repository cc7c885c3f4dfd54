/*
 * An instrumentation point built at run time for one method with a URL. It reuses the tracer
 * factory of the point it delegates to, and delegatingPoint lets callers reach that point, whose
 * id in TracerFactoryTable is used for its calls.
 */
package java.com.chronon.apm.instrument.ip.points;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;

/**
 * A point found at run time (from an annotation) for one method and URL; its calls are traced by
 * the point it delegates to, under that point's id.
 */
public class DelegatingIP extends InstrumentationPoint implements IURLPoint {
    public final InstrumentationPoint delegatingPoint;
    private final String url;

    public DelegatingIP(ClassPoint classPoint, MethodPoint methodPoint, InstrumentationPoint delegatingPoint, String url) {
        // The factory is taken from the delegate, so both points create the same kind of tracer.
        super(classPoint, methodPoint, delegatingPoint.tracerFactory);
        this.delegatingPoint = delegatingPoint;
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
