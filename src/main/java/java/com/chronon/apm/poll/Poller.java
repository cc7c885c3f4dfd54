/*
 * Runs one poll cycle over a list of collectors. collectDripData hands one fresh MetricCollection
 * to each collector in registration order, then attaches the transaction statistics gathered since
 * the previous drip. afterDrip is called later with the sender, so each collector can act once the
 * cycle's data is out.
 */
package java.com.chronon.apm.poll;

import java.com.chronon.apm.collectors.DataCollector;
import java.com.chronon.apm.connection.DataSenderService;
import java.com.chronon.apm.txn.TxnStatsProcessService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

public class Poller {

    /**
     * Package-private, so code outside this package gets a Poller through PollerFactory.
     */
    Poller() {
    }

    private final List<DataCollector> collectorList = new ArrayList<DataCollector>(2);

    public void addDataCollectors(DataCollector... collectors) {
        collectorList.addAll(Arrays.asList(collectors));
    }

    @Nonnull
    public MetricCollection collectDripData() {
        final MetricCollection metricCollection = new MetricCollection();
        for (DataCollector collector : collectorList) {
            collector.onPoll(metricCollection);
        }
        // onDrip hands over the current statistics batch and starts an empty one, so a transaction
        // is reported in only one drip.
        metricCollection.setTxnStats(TxnStatsProcessService.INSTANCE.onDrip());
        return metricCollection;
    }

    public void afterDrip(DataSenderService dataSenderService) {
        for (DataCollector dataCollector : collectorList) {
            dataCollector.afterPollCycle(dataSenderService);
        }
    }

}
