/*
 * Priority levels for Transaction.setName; a higher number replaces a name set at a lower one, and
 * an equal one does not.
 */
package java.com.chronon.apm.txn;

public interface TxnNamePriority {
    int SERVLET = 1;
    int SERVLET_ANNOTATION = 2;
    int FRAMEWORK = 3;
}
