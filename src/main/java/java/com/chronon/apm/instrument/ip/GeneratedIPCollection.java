/*
 * Holds the points generated at run time in an immutable list behind a lock. The list is replaced
 * as a whole when points are added.
 */
package java.com.chronon.apm.instrument.ip;

import java.com.chronon.apm.instrument.ip.points.DelegatingIP;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableList;
import java.util.List;

/**
 * Points generated at run time from annotated interfaces. Written by the retransform service and
 * read by the transformer on class loading threads, so every access takes the lock.
 */
public class GeneratedIPCollection {
    public static final GeneratedIPCollection INSTANCE = new GeneratedIPCollection();

    private ImmutableList<DelegatingIP> points = ImmutableList.of();

    private GeneratedIPCollection() {}

    public synchronized void addPoints(List<DelegatingIP> newPoints) {
        // A new list is built on every add, so a list handed out earlier by getAll never changes.
        // Order is kept and duplicates are not removed.
        points = ImmutableList.<DelegatingIP>builder().addAll(points).addAll(newPoints).build();
    }

    public synchronized boolean hasElements() {
        return !points.isEmpty();
    }

    public synchronized ImmutableList<DelegatingIP> getAll() {
        // The caller may read the list without the lock, since it is immutable.
        return points;
    }
}
