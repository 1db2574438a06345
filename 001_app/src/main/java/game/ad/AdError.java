package game.ad;

/**
 * Marker type for errors passed to onError.
 */
public interface AdError {
}
