/*
 * Callback that receives a string-to-string map result and a separate completion signal.
 */
package app.listener2;

import java.util.Map;

public interface MapCallback {
    void onResult(Map<String, String> result);
    void onComplete();
}
