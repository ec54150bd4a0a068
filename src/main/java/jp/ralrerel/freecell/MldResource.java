package jp.ralrerel.freecell;

/**
 * The music file among the raw resources, found by its file name ("Main.mld"). SoundPlayer plays
 * it by its resource id; the "-i2x" form is not looked for here.
 */
class MldResource {
	private String name;
	/**
	 * -1 until load, and after load when the name maps to no resource.
	 */
	private int resourceId = -1;

	MldResource(String name) {
		this.name = name;
	}

	/**
	 * Looks the id up; it stays -1 when there is no such resource.
	 */
	public void load() {
		// Each call looks the id up again.
		resourceId = ResourceIds.lookup(name);
	}

	public int getResourceId() {
		return resourceId;
	}
}
