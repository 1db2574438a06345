/*
 * Holds a fixed debug flag, which is set to false.
 */
package app.athena;

public final class TrackConfig {
    public static final Boolean DEBUG_FLAG = Boolean.FALSE;

}
