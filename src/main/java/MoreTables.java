/**
 * Extends Drawable without adding members, inheriting its table and flag.
 */
interface MoreTables extends Drawable {
}
