/*
 * Holds one package-wide static Object, shared through LockHolder.lock.
 */
package jp.ralrerel.freecell;

abstract class LockHolder {
	static Object lock = new Object();
}
