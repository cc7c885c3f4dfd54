/*
 * Stores the ids the server assigned to names across drips, either flat or scoped under a parent
 * name. addAll merges parsed entries, and a later id for the same name replaces the earlier one.
 * getId and getIdForScoped return null for unknown names.
 */
package java.com.chronon.apm.connection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IdMappingService {
    private final Map<String, Long> nameToIdMap = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Long>> parentedNameToIdMap = new ConcurrentHashMap<>();

    public void addAll(IdInfo idInfo) {
        for (NameToId nameToId : idInfo.nameToIds) {
            nameToIdMap.put(nameToId.name, nameToId.id);
        }

        for (NameToIdWithParent nameToIdWithParent : idInfo.nameToIdWithParents) {
            String parent = nameToIdWithParent.parent;
            // The inner map is created the first time a parent appears; later entries for that
            // parent are added to it.
            Map<String, Long> nameIdMap = parentedNameToIdMap.get(parent);
            if (nameIdMap == null) {
                nameIdMap = new ConcurrentHashMap<>();
                parentedNameToIdMap.put(parent, nameIdMap);
            }
            nameIdMap.put(nameToIdWithParent.name, nameToIdWithParent.id);
        }
    }

    public Long getId(String name) {
        return nameToIdMap.get(name);
    }

    public Long getIdForScoped(String name, String parent) {
        Map<String, Long> nameIdMap = parentedNameToIdMap.get(parent);
        if (nameIdMap != null) {
            return nameIdMap.get(name);
        }
        return null;
    }
}
