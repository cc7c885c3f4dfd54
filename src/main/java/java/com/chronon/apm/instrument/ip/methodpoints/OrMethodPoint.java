/*
 * Matches a method when any of the points it holds does.
 */
package java.com.chronon.apm.instrument.ip.methodpoints;

/**
 * Matches when any of its points does; with no points it matches nothing.
 */
public class OrMethodPoint extends MethodPoint {
    private final MethodPoint[] points;

    public OrMethodPoint(MethodPoint... points) {
        // Passes null name and desc, which are never read, since matches is overridden.
        super(null, null);
        this.points = points;
    }

    @Override
    public boolean matches(String name, String desc) {
        // Points are tried in order, and the first match ends the search.
        for (MethodPoint point : points) {
            if (point.matches(name, desc)) {
                return true;
            }
        }
        return false;
    }
}
