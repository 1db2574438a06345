package app.network.base;

/**
 * The host a task reports back to when it finishes.
 */
public interface Marker {
}
