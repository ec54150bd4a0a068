/*
 * Drives the title screen with keyboard, gamepad and trackball events through Harness, then reads
 * the view's fields back by reflection: the menu cursor, the last key command, the dialog flags
 * and the count of keys held. Each test starts from title(), which waits for state 0 and then for
 * the title's second timer tick, since keys sent earlier are not taken.
 */
package jp.ralrerel.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeysTest {

	private static Harness title() {
		Harness game = new Harness();
		assertEquals(0, game.runUntilState(0));
		// The title takes keys from its second timer tick on
		for (int i = 0; i < 100 && (Integer) game.get("titleStep") < 2; i++) {
			// At most 100 waits of 50 ms, so about 5 s, for titleStep to reach 2.
			game.run(50);
		}
		game.run(200);
		return game;
	}

	private static void send(Harness game, int action, int code, int source, int repeat) {
		long now = SystemClock.uptimeMillis();
		// Unlike Harness.key, this sends a single event with its own repeat count and source and
		// lets no time pass, so the caller sets the timing.
		game.activity.dispatchKeyEvent(new KeyEvent(now, now, action, code, repeat, 0, -1, 0, 0, source));
	}

	private static void pad(Harness game, int code) {
		// A gamepad key held 60 ms; Harness.key then runs 200 ms more after the release.
		game.key(code, InputDevice.SOURCE_GAMEPAD, 60);
	}

	private static int level(Harness game) {
		return (Integer) game.get("titleMenuCursor");
	}

	/** D-pad keys drive the title menu; Back opens the quit dialog, which the keys answer. */
	@Test
	public void keysDriveTheTitleAndBackAsksToQuit() {
		Harness game = title();
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("menu shown", (Boolean) game.get("titleMenuShown"));
		// After a press and its release, activeTasks must be back to 0, so no key is left counted
		// as held.
		assertEquals("releases leave no key down", 0, (int) (Integer) game.get("activeTasks"));

		game.key(KeyEvent.KEYCODE_BACK);
		assertTrue("quit dialog open", (Boolean) game.get("modalDialogOpen"));
		assertFalse("the quit question, not the settings", (Boolean) game.get("settingsDialogMode"));
		assertTrue("Yes first", (Boolean) game.get("answerYes"));
		// The dialog opens on Yes; one press of right moves the answer to No.
		game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertFalse("No chosen", (Boolean) game.get("answerYes"));
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		game.run(300);
		assertFalse("dialog closed", (Boolean) game.get("modalDialogOpen"));
		assertEquals(0, game.state());
		// Answering No keeps the title and the activity running.
		assertFalse(game.activity.isFinishing());

		// Without focus on the view the activity hands Back to it; a tap on No answers as well
		game.view.clearFocus();
		assertFalse(game.view.hasFocus());
		game.key(KeyEvent.KEYCODE_BACK);
		assertTrue("quit dialog open again", (Boolean) game.get("modalDialogOpen"));
		// With the dialog open again, a tap on No must answer it just as the keys did.
		game.tap(220, 177);
		game.run(300);
		assertFalse((Boolean) game.get("modalDialogOpen"));
		assertEquals(0, game.state());
	}

	/** Each key of the table gives its command; volume keys give none. */
	@Test
	public void keyTableGivesTheCommands() {
		Harness game = title();
		game.key(KeyEvent.KEYCODE_SOFT_LEFT);
		// Each row is a key code and the lastKeyCommand it should leave. The volume rows expect 23
		// because R2, the row before them, sets 23 and a volume key gives no command. F1 then
		// gives 6, which shows that keys are still taken afterwards.
		int[][] table = {
			{KeyEvent.KEYCODE_SOFT_LEFT, 6}, {KeyEvent.KEYCODE_0, 8}, {KeyEvent.KEYCODE_9, 17},
			{KeyEvent.KEYCODE_STAR, 18}, {KeyEvent.KEYCODE_POUND, 19}, {KeyEvent.KEYCODE_D, 20},
			{KeyEvent.KEYCODE_F, 21}, {KeyEvent.KEYCODE_Z, 22}, {KeyEvent.KEYCODE_X, 23},
			{KeyEvent.KEYCODE_V, 18}, {KeyEvent.KEYCODE_B, 19}, {KeyEvent.KEYCODE_A, 6},
			{KeyEvent.KEYCODE_BUTTON_START, 19}, {KeyEvent.KEYCODE_BUTTON_SELECT, 18},
			{KeyEvent.KEYCODE_BUTTON_X, 6}, {KeyEvent.KEYCODE_BUTTON_Y, 20},
			{KeyEvent.KEYCODE_BUTTON_L1, 20}, {KeyEvent.KEYCODE_BUTTON_R1, 21},
			{KeyEvent.KEYCODE_BUTTON_L2, 22}, {KeyEvent.KEYCODE_BUTTON_R2, 23},
			{KeyEvent.KEYCODE_VOLUME_UP, 23}, {KeyEvent.KEYCODE_VOLUME_DOWN, 23}, {KeyEvent.KEYCODE_F1, 6},
		};
		for (int[] row : table) {
			game.key(row[0]);
			assertEquals("key " + KeyEvent.keyCodeToString(row[0]), row[1], (int) (Integer) game.get("lastKeyCommand"));
		}
		game.key(KeyEvent.KEYCODE_M);
		assertEquals("M is down", 2, level(game));
	}

	/** A held direction moves once, repeats after 400 ms and stops on release. */
	@Test
	public void heldKeyRepeatsUntilReleased() {
		Harness game = title();
		game.key(KeyEvent.KEYCODE_ENTER);
		int changes = 0;
		int last = level(game);
		send(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, InputDevice.SOURCE_KEYBOARD, 0);
		// Only the first press is taken here; the event below carries repeat count 1, and the
		// assert after it expects a single step.
		game.run(60);
		// The system's own key repeat is taken once per press
		send(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, InputDevice.SOURCE_KEYBOARD, 1);
		game.run(60);
		assertEquals("one step first", 2, level(game));
		// About 1 s of holding in 20 polls of 50 ms; at least 4 cursor changes must be seen after
		// the 400 ms repeat delay.
		for (int i = 0; i < 20; i++) {
			game.run(50);
			if (level(game) != last) {
				changes++;
				last = level(game);
			}
		}
		assertTrue("repeats while held: " + changes, changes >= 4);
		send(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN, InputDevice.SOURCE_KEYBOARD, 0);
		game.run(100);
		last = level(game);
		// 700 ms, longer than the repeat delay, with no change allowed after the release.
		game.run(700);
		assertEquals("stops on release", last, level(game));
	}

	/** Gamepad: Back and the pad's centre are the fire button B; after a face button only
	 * direction, face and shoulder keys pass. */
	@Test
	public void gamepadFoldsIntoTheFireButton() {
		Harness game = title();
		pad(game, KeyEvent.KEYCODE_DPAD_CENTER);
		// Before any fire button, the pad's centre key does not open the menu.
		assertFalse("centre before fire is ignored", (Boolean) game.get("titleMenuShown"));
		pad(game, KeyEvent.KEYCODE_BACK);
		assertTrue("Back is fire: confirm", (Boolean) game.get("titleMenuShown"));
		assertFalse("a pad's Back does not quit", (Boolean) game.get("modalDialogOpen"));
		pad(game, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("centre after fire confirms: mode list", 1, game.state());
		// After a face button, a soft key from the pad is dropped and the state stays 1.
		pad(game, KeyEvent.KEYCODE_SOFT_RIGHT);
		assertEquals("other keys ignored after a face button", 1, game.state());
		pad(game, KeyEvent.KEYCODE_BUTTON_A);
		assertEquals("A is back", 0, game.state());
		assertEquals(0, (int) (Integer) game.get("activeTasks"));
	}

	/** Trackball: a press confirms; moves give one direction at most every 100 ms. */
	@Test
	public void trackballConfirmsAndSteps() {
		Harness game = title();
		game.ball(MotionEvent.ACTION_DOWN, 0, 0);
		game.run(60);
		game.ball(MotionEvent.ACTION_UP, 0, 0);
		game.run(200);
		assertTrue("press confirms", (Boolean) game.get("titleMenuShown"));
		// Two moves with no time between them fall inside one 100 ms window, so the cursor moves
		// only one step.
		game.ball(MotionEvent.ACTION_MOVE, 0, 1);
		game.ball(MotionEvent.ACTION_MOVE, 0, 1);
		game.run(300);
		assertEquals("one step within 100 ms", 2, level(game));
		game.ball(MotionEvent.ACTION_MOVE, 0, -1);
		game.run(300);
		assertEquals("up", 0, level(game));
	}
}
