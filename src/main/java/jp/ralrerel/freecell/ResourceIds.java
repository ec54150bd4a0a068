package jp.ralrerel.freecell;

/**
 * File names of the art and music, mapped to their raw resources. A raw resource is named by the
 * file's base name in lower case ("Title.gif" is R.raw.title, "Main.mld" is R.raw.main). No
 * "-i2x" form is shipped, so such names are not found.
 */
abstract class ResourceIds {
	/**
	 * Returns the raw resource id for fileName, or -1 when there is none.
	 */
	public static int lookup(String fileName) {
		// A switch on a null String would throw a NullPointerException, so null is answered first.
		if (fileName == null) {
			return -1;
		}
		// Names must match exactly, case and extension included; for example, "title.gif" gives
		// -1.
		switch (fileName) {
		case "AndSplash.png":
			return R.raw.andsplash;
		case "AndBase.png":
			return R.raw.andbase;
		case "AndUp.png":
			return R.raw.andup;
		case "AndDown.png":
			return R.raw.anddown;
		case "AndLeft.png":
			return R.raw.andleft;
		case "AndRight.png":
			return R.raw.andright;
		case "AndType21.png":
			return R.raw.andtype21;
		case "AndType22.png":
			return R.raw.andtype22;
		case "AndType23.png":
			return R.raw.andtype23;
		case "AndLabel2.png":
			return R.raw.andlabel2;
		case "AndLabel3.png":
			return R.raw.andlabel3;
		case "AndLabel4.png":
			return R.raw.andlabel4;
		case "AndEnter.png":
			return R.raw.andenter;
		case "AndYBase1.png":
			return R.raw.andybase1;
		case "AndYBase2.png":
			return R.raw.andybase2;
		case "AndYUp.png":
			return R.raw.andyup;
		case "AndYDown.png":
			return R.raw.andydown;
		case "AndYLeft.png":
			return R.raw.andyleft;
		case "AndYRight.png":
			return R.raw.andyright;
		case "AndYEnter.png":
			return R.raw.andyenter;
		case "AndYLabel2.png":
			return R.raw.andylabel2;
		case "AndMGames.png":
			return R.raw.andmgames;
		case "AndYMini.png":
			return R.raw.andymini;
		case "Title.gif":
			return R.raw.title;
		case "MenuArrow.gif":
			return R.raw.menuarrow;
		case "RightArrow.gif":
			return R.raw.rightarrow;
		case "Base.gif":
			return R.raw.base;
		case "Congra.gif":
			return R.raw.congra;
		case "TrampMark.gif":
			return R.raw.trampmark;
		case "TrampNumber.gif":
			return R.raw.trampnumber;
		case "TrampNumberR.gif":
			return R.raw.trampnumberr;
		case "TrampFrame.gif":
			return R.raw.trampframe;
		case "Time.gif":
			return R.raw.time;
		case "Move.gif":
			return R.raw.move;
		case "Finger.gif":
			return R.raw.finger;
		case "Main.mld":
			return R.raw.main;
		// Any other name, an "-i2x" form included, gives -1, which the callers take as missing.
		default:
			return -1;
		}
	}
}
