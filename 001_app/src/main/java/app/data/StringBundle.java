package app.data;

/**
 * The float ad being loaded or shown, as its events report it.
 */
public class StringBundle {
    public final String id;
    public final String imageUrl;
    public final String downUrl;
    public final String ahaDownUrl;

    /**
     * Stored as given with no check, so any of the four may be null.
     */
    public StringBundle(String id, String imageUrl, String downUrl, String ahaDownUrl) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.downUrl = downUrl;
        this.ahaDownUrl = ahaDownUrl;
    }
}
