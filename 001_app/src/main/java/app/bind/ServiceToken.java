package app.bind;

/**
 * The advertising id read from the Google service.
 */
public class ServiceToken {
    public final String id;

    /**
     * Kept as given, with no check or change.
     */
    public ServiceToken(String id) {
        this.id = id;
    }
}
