package jp.ralrerel.freecell;

import android.view.MotionEvent;

/**
 * Multi-touch reading of a MotionEvent (SDK 5 and later). getAction keeps the event; the other
 * methods read that event.
 */
class TouchHelper {
	/**
	 * The view follows at most three pointers.
	 */
	private static final int MAX_POINTERS = 3;

	private MotionEvent event;

	/**
	 * Keeps e and returns 0 for a press, 1 for a release, 2 for a move and 3 for anything else
	 * (cancel, or a press or release of a pointer past the third), which the caller drops.
	 */
	public int getAction(MotionEvent e) {
		// Kept for the other methods, which read this event and so must come after a getAction
		// call.
		event = e;
		int code;
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			code = 0;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			code = 1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A move returns before the index check: its action index is 0, and it carries every
			// pointer.
			return 2;
		default:
			return 3;
		}
		// A pointer past the third is dropped when it goes down or up, so the caller's three slots
		// stay in range.
		if (e.getActionIndex() >= MAX_POINTERS) {
			return 3;
		}
		return code;
	}

	/**
	 * Number of pointers in the event, at most three.
	 */
	public int getPointerCount() {
		// For example, four fingers down report 3.
		return Math.min(event.getPointerCount(), MAX_POINTERS);
	}

	/**
	 * Index of the pointer that went down or up (0 for the first pointer and for a move).
	 */
	public int getPointerIndex() {
		return event.getActionIndex();
	}

	/**
	 * Screen x and y of each pointer, by index, as far as the arrays reach.
	 */
	public void getCoordinates(float[] xs, float[] ys) {
		// Filled only as far as the shorter array: with 3 pointers and arrays of 2, slots 0 and 1
		// are filled.
		int count = Math.min(getPointerCount(), Math.min(xs.length, ys.length));
		for (int i = 0; i < count; i++) {
			xs[i] = event.getX(i);
			ys[i] = event.getY(i);
		}
	}
}
