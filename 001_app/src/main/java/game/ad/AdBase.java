/*
 * Declares an empty abstract type that has no members and no behavior.
 */
package game.ad;

public abstract class AdBase {
}
