package java.com.chronon.apm.instrument.adapters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface that the classes named in originalClassName are made to implement when they
 * are loaded. Those classes already have the interface's methods.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InterfaceAdapter {
    /**
     * Dotted or internal names of the classes to adapt.
     */
    String[] originalClassName();
}
