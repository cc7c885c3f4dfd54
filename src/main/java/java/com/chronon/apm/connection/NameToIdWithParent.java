/*
 * Adds the parent name under which IdMappingService stores a name-to-id entry.
 */
package java.com.chronon.apm.connection;

public class NameToIdWithParent extends NameToId {
    public final String parent;

    NameToIdWithParent(String name, long id, String parent) {
        super(name, id);
        this.parent = parent;
    }
}
