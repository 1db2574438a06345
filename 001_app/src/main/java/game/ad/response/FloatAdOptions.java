/*
 * The constructor accepts a success flag and a count but stores neither.
 */
package game.ad.response;

public class FloatAdOptions {
    public FloatAdOptions(boolean success, int count) {

    }
}
