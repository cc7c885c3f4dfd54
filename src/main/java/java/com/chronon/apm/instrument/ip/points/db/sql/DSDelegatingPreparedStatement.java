package java.com.chronon.apm.instrument.ip.points.db.sql;

import java.com.chronon.apm.instrument.adapters.InterfaceAdapter;
import java.sql.Statement;

/**
 * The connection pools' prepared statement wrappers, made to implement this interface by
 * InterfaceAdapterTransformer. Each already has these methods (inherited from its
 * DelegatingStatement) with the same descriptors.
 */
@InterfaceAdapter(originalClassName = {
    "org.apache.commons.dbcp.DelegatingPreparedStatement",
    "org.apache.commons.dbcp2.DelegatingPreparedStatement",
    "org.apache.tomcat.dbcp.dbcp2.DelegatingPreparedStatement"
})
public interface DSDelegatingPreparedStatement {
  /**
   * The driver's statement beneath all wrappers; null once the wrapper is closed. Callers in the
   * agent keep the result as an Object: the boot loader cannot resolve java.sql types on Java 9+.
   */
  Statement getInnermostDelegate();
}
