/*
 * Declares an empty abstract class with no members.
 */
package jp.ralrerel.freecell;

public abstract class ReservedBaseC {
}
