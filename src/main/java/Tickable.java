/**
 * Adds no members; implementers inherit the Drawable table and flag.
 */
interface Tickable extends Drawable {
}
