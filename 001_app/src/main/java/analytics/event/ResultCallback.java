/*
 * Callback handing one result of type T back to its caller.
 */
package analytics.event;

public interface ResultCallback<T> {
    void onResult(T t);
}
