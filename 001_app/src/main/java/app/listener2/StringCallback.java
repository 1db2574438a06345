/*
 * Callback that receives an error code as a string and a separate done signal.
 */
package app.listener2;

public interface StringCallback {
    void onError(String errorCode);
    void onDone();
}
