/*
 * Empty class with no members, state or behaviour.
 */
package java.com.chronon.apm.txn;

public class TracingService {

}
