/*
 * Callbacks for the start of a float ad list request and for its result.
 */
package game.ad.response;

public interface FloatAdRequestEvents {
    void onRequestStart();

    void onRequestResult(AdResult<FloatAdOptions> result);
}
