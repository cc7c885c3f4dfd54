/*
 * Base for collectors: onPoll exposes the poll's MetricCollection to the subclass's pollCycle, so
 * reportMetric can append to it, then clears it.
 */
package java.com.chronon.apm.collectors;

import java.com.chronon.apm.connection.DataSenderService;
import java.com.chronon.apm.poll.MetricCollection;
import java.com.chronon.apm.poll.MetricData;

public abstract class DataCollector {
	private MetricCollection currentCollection;

	public void onPoll(MetricCollection metricCollection) {
		currentCollection = metricCollection;
		pollCycle();
		currentCollection = null;
	}

	protected abstract void pollCycle();

	/**
	 * Returns true unless a subclass overrides it.
	 */
	public boolean afterPollCycle(DataSenderService dataSenderService) {
		return true;
	}

	/**
	 * Valid only during pollCycle; at any other time currentCollection is null.
	 */
	void reportMetric(String metricName, Number value) {
		currentCollection.addMetric(new MetricData(metricName, value));
	}
}
