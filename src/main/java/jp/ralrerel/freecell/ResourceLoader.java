package jp.ralrerel.freecell;

/**
 * Handles on the raw resources, by file name. Nothing is read until the handle's load.
 */
abstract class ResourceLoader {
	/**
	 * Set by SaveData.openRawStream: true when it opened the "-i2x" form of a resource.
	 */
	public static boolean encoded;

	/**
	 * Only a handle is made here; no file is read until its load.
	 */
	public static ImageResource openImage(String name) {
		return new ImageResource(name);
	}

	public static MldResource openMld(String name) {
		return new MldResource(name);
	}
}
