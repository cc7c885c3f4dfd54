/*
 * Exposes the URL by which an implementing point names its transaction.
 */
package java.com.chronon.apm.instrument.ip.points;

/**
 * A point whose methods name their transaction by a URL.
 */
public interface IURLPoint {
    String getUrl();
}
