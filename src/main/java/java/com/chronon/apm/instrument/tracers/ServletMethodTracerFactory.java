/*
 * Names the transaction after the servlet's configured name at SERVLET priority, then creates the
 * default tracer whether or not the naming succeeded.
 */
package java.com.chronon.apm.instrument.tracers;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.instrument.methods.ServletConfigMethods;
import java.com.chronon.apm.instrument.methods.ServletMethods;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnNamePriority;

public class ServletMethodTracerFactory extends MethodTracerFactory{
  @Override
  public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object servletObj, Object[] methodArgs) {
    setTxnName(transaction, servletObj);

    return super.newTracer(transaction, classMethodSig, servletObj, methodArgs);
  }

  private void setTxnName(Transaction transaction, Object servletObj) {
    // Skips the reflective lookup when a servlet name would not be accepted.
    if (transaction.canSetName(TxnNamePriority.SERVLET)) {
      try {
        // The name is reached from the servlet to its config and then through getServletName. A
        // null config, or a null or empty name, leaves the current name unchanged.
        Object servletConfig = ServletMethods.getServletConfig(servletObj);
        if (servletConfig != null) {
          String servletName = ServletConfigMethods.getServletName(servletConfig);
          if (servletName != null && !servletName.isEmpty()) {
            transaction.setName(servletName, TxnNamePriority.SERVLET);
          }
        }
      } catch (Exception e) {
        // Reflective failures are logged as warnings and swallowed, so they never stop tracer
        // creation.
        Log.logger.warn("Error setting transaction name ", e);
      }
    }
  }
}
