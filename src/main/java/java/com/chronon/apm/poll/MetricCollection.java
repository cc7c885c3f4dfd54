/*
 * Collects metric entries from the poll collectors plus one batch of transaction statistics, and
 * writes them as one JSON object under the keys "metrics" and "txns". Collectors append through
 * addMetric, and the poller then attaches the batch through setTxnStats. Both createIdMap and
 * writing need that batch set first: createIdMap calls into it directly, and ImmutableMap.of
 * rejects a null value.
 */
package java.com.chronon.apm.poll;

import java.com.chronon.apm.connection.IdMappingService;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableMap;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.com.chronon.apm.libs.org.json.simple.JSONValue;
import java.com.chronon.apm.txn.TxnStatsCollection;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class MetricCollection implements JSONStreamAware {

    private final List<MetricData> dataList = new ArrayList<MetricData>();
    private TxnStatsCollection txnStats;

    public void addMetric(MetricData metricData) {
        dataList.add(metricData);
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONValue.writeJSONString(ImmutableMap.of("metrics", dataList, "txns", txnStats), out);
    }

    public void setTxnStats(TxnStatsCollection txnStats) {
        this.txnStats = txnStats;
    }

    public void createIdMap(IdMappingService mappingService) {
        txnStats.createIdMap(mappingService);
    }
}
