/*
 * Runs a single background worker that turns finished transactions into statistics. Request
 * threads queue transactions through addTxn, and the worker started by init folds them one at a
 * time into the current TxnStatsCollection. onDrip swaps that collection for an empty one under
 * the same lock, so each processed transaction lands in only one returned collection. terminate
 * queues a marker that stops the worker after everything queued before it; init must run before
 * shutDown.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.utils.APMThreadFactory;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TxnStatsProcessService implements Runnable {

    public static final TxnStatsProcessService INSTANCE = new TxnStatsProcessService();

    private static volatile ExecutorService executorService;

    /**
     * Compared by identity; a private object that is never a Transaction.
     */
    private final Object POISON_PILL = new Object();

    /**
     * Unbounded, so put never waits for capacity.
     */
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();

    private TxnStatsCollection txnStatsCollection = new TxnStatsCollection();

    public static void init() {
        executorService = Executors.newFixedThreadPool(1, new APMThreadFactory("Txn Data Processor"));
        executorService.submit(INSTANCE);
    }

    public static void shutDown() {
        INSTANCE.terminate();
        executorService.shutdown();
        try {
            // Waits up to 4 seconds for the worker to reach the marker, then returns whether or
            // not it has.
            executorService.awaitTermination(4000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {

        }
    }

    private TxnStatsProcessService() {}

    @Override
    public void run() {
        while (true) {
            try {
                Object object = queue.take();
                if (object == POISON_PILL) {
                    return;
                }
                Transaction transaction = (Transaction) object;
                // Locks on this, as onDrip does, so a swap cannot happen halfway through
                // processTxn.
                synchronized (this) {
                    txnStatsCollection.processTxn(transaction);
                }
            } catch (InterruptedException e) {
                // An interrupt ends the worker and leaves any still-queued transactions
                // unprocessed.
                return;
            }
        }
    }

    /**
     * Returns everything processed since the last call; the worker fills the new empty collection
     * from then on.
     */
    public TxnStatsCollection onDrip() {
        TxnStatsCollection oldCollection;
        synchronized (this) {
            oldCollection = txnStatsCollection;
            txnStatsCollection = new TxnStatsCollection();
        }
        return oldCollection;
    }

    public void addTxn(Transaction transaction) {
        try {
            queue.put(transaction);
        } catch (InterruptedException e) {

        }
    }

    public void terminate() {
        try {
            queue.put(POISON_PILL);
        } catch (InterruptedException e) {

        }
    }
}
