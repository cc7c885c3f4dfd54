/*
 * The name and numeric value of one collector metric, serialized by writeJSONString through a
 * two-entry map.
 */
package java.com.chronon.apm.poll;

import java.com.chronon.apm.libs.com.google.common.collect.ImmutableMap;
import java.com.chronon.apm.libs.org.json.simple.JSONObject;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.io.IOException;
import java.io.Writer;

/**
 * One collector metric, written as {"name": ..., "value": ...}.
 */
public class MetricData implements JSONStreamAware {

    private final String name;
    /**
     * Any Number subclass is accepted; how it is printed is left to JSONObject.writeJSONString.
     */
    private final Number value;

    public MetricData(String name, Number value) {
        this.name = name;
        this.value = value;
    }

    /**
     * The map factory rejects nulls, so name and value must be set.
     */
    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONObject.writeJSONString(ImmutableMap.of("name", name, "value", value), out);
    }
}
