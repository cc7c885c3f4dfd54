/*
 * Never creates a tracer. Each intercepted call instead records Play as the application server in
 * the environment info, using the play.version system property.
 */
package java.com.chronon.apm.instrument.tracers;

import java.com.chronon.apm.EnvironmentService;
import java.com.chronon.apm.ServiceManager;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

public class NettyTracerFactory extends MethodTracerFactory {

  @Nullable
  @Override
  public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
    handleNettyIP();
    return null;
  }

  private static void handleNettyIP() {
    EnvironmentService environmentService = ServiceManager.INSTANCE.getEnvironmentService();

    final String playVersion = System.getProperty("play.version");
    // Without that property nothing is recorded, and the lookup and set repeat on every call.
    if (playVersion != null) {
      environmentService.getEnvironmentInfo().setAppServerInfo("Play", playVersion);
    }
  }
}
