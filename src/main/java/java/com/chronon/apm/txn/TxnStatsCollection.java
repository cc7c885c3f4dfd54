/*
 * Aggregates finished transactions for one reporting interval. Each transaction's total time goes
 * into a Stats keyed by its name, and its per-metric child stats are merged into a second map
 * keyed by transaction name, then metric. Before sending, createIdMap replaces names known to the
 * IdMappingService with id strings: top-level keys are swapped in place, and scoped entries move
 * to a separate id-keyed map. The result is written as JSON under "noParent" and "parent", the
 * latter holding "named" and "id".
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.connection.IdMappingService;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableMap;
import java.com.chronon.apm.libs.com.google.common.collect.Maps;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.com.chronon.apm.libs.org.json.simple.JSONValue;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TxnStatsCollection implements JSONStreamAware{

    /**
     * Transaction name to stats of total durations; after createIdMap, mapped keys are id strings.
     */
    private final Map<String, Stats> statsMap = Maps.newHashMap();
    /**
     * Transaction name to metric name to merged child stats; pairs that received an id are removed
     * by createIdMap.
     */
    private final Map<String, Map<String, Stats>> scopedStatsNamedMap = Maps.newHashMap();
    /**
     * Id string of a (metric, transaction) pair to its stats; filled only by createIdMap.
     */
    private final Map<String, Stats> scopedStatsIdMap = Maps.newHashMap();

    void processTxn(Transaction transaction) {
        String name = transaction.getName();
        long totalDuration = transaction.getTotalDuration();
        // A transaction with a null or empty name is dropped, child stats included.
        if (name != null && !name.isEmpty()) {
            // Adding the leading slash makes "users" and "/users" share one entry.
            if (!name.startsWith("/")) {
                name = "/" + name;
            }

            Stats txnStats = statsMap.get(name);
            if (txnStats == null) {
                txnStats = new Stats();
                statsMap.put(name, txnStats);
            }
            txnStats.add(totalDuration);

            final Map<String, Stats> childStats = transaction.getChildStats();
            // No child stats means no inner map is created, so "named" holds no empty maps from
            // here.
            if (childStats.size() > 0) {
                Map<String, Stats> scopedStats = scopedStatsNamedMap.get(name);
                if (scopedStats == null) {
                    scopedStats = new HashMap<String, Stats>();
                    scopedStatsNamedMap.put(name, scopedStats);
                }
                for (Map.Entry<String, Stats> entry : childStats.entrySet()) {
                    Stats stats = scopedStats.get(entry.getKey());
                    if (stats == null) {
                        stats = new Stats();
                        scopedStats.put(entry.getKey(), stats);
                    }
                    // Merging copies the numbers into the collection's own Stats instead of
                    // keeping the transaction's object.
                    stats.merge(entry.getValue());
                }
            }
        }
    }

    public void createIdMap(IdMappingService mappingService) {
        replaceWithId(mappingService, statsMap);

        // Matches are removed after the loop, because removing while iterating entrySet would
        // throw ConcurrentModificationException.
        final List<String[]> matchedParentedKeys = new ArrayList<String[]>();
        for (Map.Entry<String, Map<String, Stats>> entry : scopedStatsNamedMap.entrySet()) {
            final String parent = entry.getKey();
            for (Map.Entry<String, Stats> nameToStats : entry.getValue().entrySet()) {
                final String name = nameToStats.getKey();
                // The id is looked up by metric name together with its transaction name, so the
                // same metric under two transactions can get two ids.
                final Long idForScoped = mappingService.getIdForScoped(name, parent);
                if (idForScoped != null) {
                    matchedParentedKeys.add(new String[]{name, parent});
                    // If two pairs map to the same id, the later one in iteration order overwrites
                    // the earlier.
                    scopedStatsIdMap.put(idForScoped.toString(), nameToStats.getValue());
                }
            }
        }
        for (String[] matchedParentedKey : matchedParentedKeys) {
            final String name = matchedParentedKey[0];
            final String parent = matchedParentedKey[1];
            final Map<String, Stats> nameToStatsMap = scopedStatsNamedMap.get(parent);
            if (nameToStatsMap != null) {
                nameToStatsMap.remove(name);
                // An inner map emptied by mapping is removed, so a fully mapped transaction leaves
                // no "named" entry.
                if (nameToStatsMap.isEmpty()) {
                    scopedStatsNamedMap.remove(parent);
                }
            }
        }
    }

    /**
     * Collects matches first, then removes them, then inserts the id keys, so the map is never
     * changed while being iterated. Example: {"/a": s1, "/b": s2} with getId("/a") = 7 and "/b"
     * unknown becomes {"7": s1, "/b": s2}.
     */
    private static <T> void replaceWithId(IdMappingService mappingService, Map<String, T> map) {
        final Map<String, T> idMap = Maps.newHashMap();
        final HashSet<String> matchedKeys = new HashSet<String>();
        for (Map.Entry<String, T> entry : map.entrySet()) {
            final String key = entry.getKey();
            final Long id = mappingService.getId(key);
            if (id != null) {
                idMap.put(id.toString(), entry.getValue());
                matchedKeys.add(key);
            }
        }
        for (String key : matchedKeys) {
            map.remove(key);
        }
        for (Map.Entry<String, T> entry : idMap.entrySet()) {
            map.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONValue.writeJSONString(ImmutableMap.of("noParent", statsMap, "parent", ImmutableMap.of("named", scopedStatsNamedMap, "id", scopedStatsIdMap)), out);
    }
}
