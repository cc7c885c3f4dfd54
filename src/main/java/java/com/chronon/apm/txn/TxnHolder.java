/*
 * Keeps one Transaction per thread in a ThreadLocal whose set and remove also register and
 * unregister it with the TxnService from ServiceManager. getTransaction creates a transaction on
 * demand. getExistingTransaction and hasTransaction never create one.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.ServiceManager;
import java.com.chronon.apm.utils.APMThreadFactory;

import javax.annotation.CheckForNull;

public class TxnHolder {

    private static final ThreadLocal<Transaction> txnPerThread = new ThreadLocal<Transaction>() {
        @Override
        protected Transaction initialValue() {
            // Null means the thread has no transaction until getTransaction creates one.
            return null;
        }

        @Override
        public void remove() {
            ServiceManager.INSTANCE.getTxnService().removeTransaction();
            super.remove();
        }

        @Override
        public void set(Transaction txn) {
            super.set(txn);
            ServiceManager.INSTANCE.getTxnService().addTransaction(txn);
        }
    };

    public static void clearTransaction() {
        txnPerThread.remove();
    }

    public static Transaction getTransaction() {
        return getOrCreateTransaction(true);
    }

    public static Transaction getExistingTransaction() {
        return getOrCreateTransaction(false);
    }

    public static boolean hasTransaction() {
        return getOrCreateTransaction(false) != null;
    }

    @CheckForNull
    private static Transaction getOrCreateTransaction(boolean create) {
        Transaction tx = txnPerThread.get();
        // Threads made by APMThreadFactory never get a transaction, so getTransaction returns null
        // on them.
        if (create && tx == null && !(Thread.currentThread() instanceof APMThreadFactory.APMThread)) {
            tx = new Transaction();
            // set registers it again under the same thread id, so the second put just overwrites
            // the first.
            ServiceManager.INSTANCE.getTxnService().addTransaction(tx);
            txnPerThread.set(tx);
        }
        return tx;
    }

}
