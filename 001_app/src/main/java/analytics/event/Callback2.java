package analytics.event;

/**
 * Single-method callback that hands back one result.
 */
public interface Callback2<T> {
    void onResult(T t);
}
