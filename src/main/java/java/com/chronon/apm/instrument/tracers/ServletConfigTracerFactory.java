/*
 * Never creates a tracer; it uses the intercepted call's first argument as a servlet config and
 * records the server info once. The path runs from the config to its servlet context and then to
 * the context's getServerInfo, and the string found is stored in the environment service.
 */
package java.com.chronon.apm.instrument.tracers;

import java.com.chronon.apm.EnvironmentService;
import java.com.chronon.apm.ServiceManager;
import java.com.chronon.apm.instrument.methods.ServletConfigMethods;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

public class ServletConfigTracerFactory extends MethodTracerFactory {
  @Nullable
  @Override
  public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
    serverConfig(methodArgs[0]);
    return null;
  }

  private static void serverConfig(Object servletConfig) {
    EnvironmentService environmentService = ServiceManager.INSTANCE.getEnvironmentService();
    // A null config, or server info that is already set, skips the reflective calls entirely.
    if (servletConfig != null && !environmentService.isServerInfoSet()) {
      try {
        Object servletContext = ServletConfigMethods.getServletContext(servletConfig);
        String serverInfo = getServerInfoFromServletContext(servletContext);
        environmentService.setServerInfo(serverInfo);
      } catch (Exception e) {
        // Failures are printed, not rethrown, so the intercepted call continues and a later call
        // may try again.
        e.printStackTrace();
      }
    }
  }

  private static String getServerInfoFromServletContext(Object servletContext) throws Exception {
    // A null context leads to null being passed to setServerInfo.
    if (servletContext != null) {
      return (String) ReflectionUtils.invoke(servletContext, servletContext.getClass(), "getServerInfo");
    }
    return null;
  }
}
