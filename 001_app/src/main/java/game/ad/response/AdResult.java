package game.ad.response;

/**
 * Outcome of an ad operation. {@link #success} tells whether it succeeded,
 * {@link #error} carries an error message and {@link #data} the result payload.
 */
public class AdResult<T> {
    /**
     * Whether the operation was successful.
     */
    public final boolean success;

    /**
     * Error message of the operation, if any.
     */
    public final String error;

    /**
     * Data delivered by the operation.
     */
    public final T data;

    /**
     * The fields are final, so a result keeps its values once built.
     */
    public AdResult(boolean success, String error, T data) {
        this.success = success;
        this.error = error;
        this.data = data;
    }
}
