/*
 * Maps thread ids to that thread's active transaction in a concurrent map. Both methods act on the
 * calling thread, so they must run on the thread that owns the transaction; adding again replaces
 * the entry.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.libs.com.google.common.collect.Maps;
import java.util.Map;

public class TxnService {

    private final Map<Long, Transaction> threadToTxnMap = Maps.newConcurrentMap();

    void addTransaction(Transaction txn) {
        threadToTxnMap.put(Thread.currentThread().getId(), txn);
    }

    void removeTransaction() {
        threadToTxnMap.remove(Thread.currentThread().getId());
    }

}
