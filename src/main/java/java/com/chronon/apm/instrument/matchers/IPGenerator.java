package java.com.chronon.apm.instrument.matchers;

/**
 * Marks an AnnotationMatcher that, on an annotated interface, also makes points for the
 * interface's implementations (see AnnotationMatcher.generateInstrumentationPoints).
 */
public interface IPGenerator {
}
