package java.com.chronon.apm.instrument;

import java.com.chronon.apm.instrument.adapters.InterfaceAdapterTransformer;
import java.com.chronon.apm.instrument.ip.IPCollection;
import java.com.chronon.apm.instrument.ip.points.db.sql.JDBCTransformer;
import java.lang.instrument.Instrumentation;

public class InstrumentationService {

    public void init(Instrumentation inst) {
        IPCollection ipCollection = new IPCollection();
        // The table is filled before any transformer is registered, because MethodInstrumentor
        // looks point ids up in it while transforming.
        TracerFactoryTable.INSTANCE.create(ipCollection);

        inst.addTransformer(new JDBCTransformer());
        inst.addTransformer(new InterfaceAdapterTransformer());

        IPTransformer ipTransformer = new IPTransformer(ipCollection);
        // Only this transformer is retransform-capable, so retransformClasses re-runs it and skips
        // the two above.
        inst.addTransformer(ipTransformer, true);
    }
}
