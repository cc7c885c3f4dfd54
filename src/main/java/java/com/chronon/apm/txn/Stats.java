/*
 * Accumulates the count, minimum, maximum and total of durations, and writes them as a
 * four-element JSON array in that order. A minimum of zero stands for "no value yet".
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.libs.com.google.common.collect.ImmutableList;
import java.com.chronon.apm.libs.org.json.simple.JSONArray;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.io.IOException;
import java.io.Writer;

public class Stats implements JSONStreamAware {

    private int count;
    private long minTime;
    private long maxTime;
    private long totalTime;

    void add(long totalDuration) {
        this.count++;
        this.maxTime = Math.max(maxTime, totalDuration);
        // Example: adding 5 and then 3 gives min 5, then 3. Adding 0 and then 4 gives min 0, then
        // 4, because a zero minimum counts as unset.
        this.minTime = minTime == 0 ? totalDuration : Math.min(totalDuration, minTime);
        this.totalTime += totalDuration;
    }

    void merge(Stats stats) {
        this.count += stats.count;
        this.totalTime += stats.totalTime;
        this.maxTime = Math.max(maxTime, stats.maxTime);
        // Zero on either side counts as unset. Merging min 0 with 6 gives 6, and merging 4 with 0
        // keeps 4.
        if (minTime == 0) {
            minTime = stats.minTime;
        } else if (stats.minTime > 0){
            minTime = Math.min(minTime, stats.minTime);
        }
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONArray.writeJSONString(ImmutableList.of(count, minTime, maxTime, totalTime), out);
    }
}
