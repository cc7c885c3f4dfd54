package java.com.chronon.apm.instrument;

import java.com.chronon.apm.instrument.adapters.InterfaceAdapterTransformer;
import java.com.chronon.apm.instrument.ip.IPCollection;
import java.com.chronon.apm.instrument.ip.points.db.sql.JDBCTransformer;
import java.com.chronon.apm.Log;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;

public class InstrumentationService {

    public void init(Instrumentation inst) {
        IPCollection ipCollection = new IPCollection();
        // The table is filled before any transformer is registered, because MethodInstrumentor
        // looks point ids up in it while transforming.
        TracerFactoryTable.INSTANCE.create(ipCollection);

        inst.addTransformer(new JDBCTransformer());
        inst.addTransformer(new InterfaceAdapterTransformer());

        letJdkModulesReadAgent(inst);

        IPTransformer ipTransformer = new IPTransformer(ipCollection);
        // Only this transformer is retransform-capable, so retransformClasses re-runs it and skips
        // the two above.
        inst.addTransformer(ipTransformer, true);
    }

    /**
     * From Java 9 the JDK's classes sit in named modules, and an instrumented one (such as
     * java.base's HttpURLConnection) can call InstrumentationCode only once its module reads the
     * boot loader's unnamed module, which holds the agent. Java 8 has no modules; reflection keeps
     * the agent running there.
     */
    private static void letJdkModulesReadAgent(Instrumentation inst) {
        try {
            Method getModule = Class.class.getMethod("getModule");
            Object agentModule = getModule.invoke(InstrumentationCode.class);
            Object bootLayer = Class.forName("java.lang.ModuleLayer").getMethod("boot").invoke(null);
            Set<?> modules = (Set<?>) bootLayer.getClass().getMethod("modules").invoke(bootLayer);
            Method redefineModule = null;
            for (Method m : Instrumentation.class.getMethods()) {
                if (m.getName().equals("redefineModule")) redefineModule = m;
            }
            for (Object module : modules) {
                redefineModule.invoke(inst, module, Collections.singleton(agentModule), Collections.emptyMap(),
                        Collections.emptyMap(), Collections.emptySet(), Collections.emptyMap());
            }
        } catch (NoSuchMethodException e) {
            // Java 8
        } catch (Exception e) {
            Log.exception(e);
        }
    }
}
