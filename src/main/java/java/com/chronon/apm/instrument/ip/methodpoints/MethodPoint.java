/*
 * Selects methods by name and, optionally, by exact descriptor.
 */
package java.com.chronon.apm.instrument.ip.methodpoints;

/**
 * A method by name and descriptor; a null descriptor matches every method of that name.
 */
public class MethodPoint {
    private final String name;
    private final String desc;

    public MethodPoint(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }

    public boolean matches(String name, String desc) {
        // The name is compared with this.name.equals, so this form needs a non-null name;
        // OrMethodPoint overrides matches and never uses its null one.
        return this.name.equals(name) && (this.desc == null || this.desc.equals(desc));
    }
}
