/*
 * Parses a server response into two lists of entries, flat name-to-id and name-to-id with a
 * parent, for IdMappingService. parse expects a JSON object with arrays under "noparent" and
 * "parented". A missing key or a value that isn't an array yields an empty list. Entries with
 * missing or wrongly typed fields are dropped silently rather than failing the whole parse.
 */
package java.com.chronon.apm.connection;

import java.com.chronon.apm.libs.org.json.simple.JSONArray;
import java.com.chronon.apm.libs.org.json.simple.JSONObject;
import java.com.chronon.apm.libs.org.json.simple.parser.JSONParser;
import java.com.chronon.apm.libs.org.json.simple.parser.ParseException;
import java.util.ArrayList;
import java.util.List;

public class IdInfo {
    final List<NameToId> nameToIds;
    final List<NameToIdWithParent> nameToIdWithParents;

    /**
     * Private, so instances come only from parse.
     */
    private IdInfo(List<NameToId> nameToIds,
                   List<NameToIdWithParent> nameToIdWithParents)
    {
        this.nameToIds = nameToIds;
        this.nameToIdWithParents = nameToIdWithParents;
    }

    static IdInfo parse(JSONParser parser, String s) throws ParseException {
        // Malformed JSON text raises ParseException to the caller.
        JSONObject retObj = (JSONObject) parser.parse(s);

        List<NameToId> nameToIds = nameToIdList(retObj.get("noparent"));
        List<NameToIdWithParent> nameToIdWithParents = nameToIdWithParentList(retObj.get("parented"));

        return new IdInfo(nameToIds, nameToIdWithParents);
    }

    private static List<NameToId> nameToIdList(Object value) {
        List<NameToId> list = new ArrayList<>();
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (Object o : array) {
                if (o instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) o;
                    Object name = jsonObject.get("name");
                    Object id = jsonObject.get("id");

                    // The id must be a Long; this JSON parser yields Long for whole numbers, so an
                    // id written as 3.5 parses as Double and is skipped.
                    if (name instanceof String && id instanceof Long) 
                        list.add(new NameToId((String)name, (Long)id));
                }
            }
        }

        return list;
    }

    private static List<NameToIdWithParent> nameToIdWithParentList(Object value) {
        List<NameToIdWithParent> list = new ArrayList<>();

        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (Object o : array) {
                if (o instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) o;
                    Object name = jsonObject.get("name");
                    Object id = jsonObject.get("id");
                    Object parent = jsonObject.get("parent");

                    // For example, {"name":"a","id":5,"parent":"p"} is kept, while the same entry
                    // without "parent" is dropped.
                    if (name instanceof String && id instanceof Long && parent instanceof String) 
                        list.add(new NameToIdWithParent((String)name, (Long)id, (String)parent));
                }
            }
        }

        return list;
    }
}
