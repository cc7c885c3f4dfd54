/*
 * An immutable pair holding a metric name and the id the server gave it.
 */
package java.com.chronon.apm.connection;

/**
 * A server-assigned id for a metric name.
 */
public class NameToId {
    public final String name;
    public final long id;

    /**
     * Package-private, so only classes of this package can build one.
     */
    NameToId(String name, long id) {
        this.name = name;
        this.id = id;
    }
}
