package ir.pelravik;

/**
 * Marker for the classes and interfaces that apps use directly, so that shrinking keeps their names.
 */
public interface Proguard {
}
