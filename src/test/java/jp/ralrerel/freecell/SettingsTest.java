package jp.ralrerel.freecell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.KeyEvent;
import android.view.WindowManager;
import java.io.DataOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics makes drawn bitmaps hold real pixels, which the pad check reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	/** The title up to its menu, portrait, 320x470: the view maps x = 7 + 1.275 * bx. */
	private static Harness title() {
		Harness game = new Harness();
		game.runUntilState(0);
		game.run(1000);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		return game;
	}

	/** Taps the board point (bx, by) of the current layout. */
	private static void tapBoard(Harness game, float bx, float by) {
		// Board to screen is (bx + scrollX) * scale + adOriginX, and y likewise after adding 2; on
		// the title bx 168 lands at x 221.2.
		float scale = (Float) game.get("scaleFactor");
		game.tap((bx + (Integer) game.get("scrollX")) * scale + (Integer) game.get("adOriginX"),
				(by + 2 + (Integer) game.get("scrollY")) * scale + (Integer) game.get("adOriginY"));
	}

	private static Harness restart(Harness game) {
		// The first activity is fully torn down before the second starts, so only what it wrote to
		// files carries over.
		game.controller.pause().stop().destroy();
		Harness again = new Harness();
		again.runUntilState(0);
		again.run(500);
		return again;
	}

	/** The title's menu soft key opens the settings; each row acts; closing saves config.dat. */
	@Test
	public void settingsRowsActAndAreKeptAfterRestart() {
		Harness game = title();
		game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
		// The dialog waits for the key to be let go first.
		game.run(500);
		assertTrue((Boolean) game.get("modalDialogOpen"));
		assertTrue((Boolean) game.get("settingsDialogMode"));
		// One tap on each row changes its value; the first two labels then show the new values.
		tapBoard(game, 168, 56); // screen sleep
		tapBoard(game, 168, 82); // navigation bar
		String[] labels = (String[]) game.get("annotationTexts");
		assertEquals("\u3057\u306a\u3044", labels[0]);
		assertEquals("\u8868\u793a\u7121\u3057", labels[1]);
		tapBoard(game, 168, 160); // privacy policy
		game.run(100);
		Intent link = game.intents.get(game.intents.size() - 1);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertTrue(link.getDataString().contains("privacy"));
		game.key(KeyEvent.KEYCODE_SOFT_LEFT); // OK; the dialog closes once the key is let go
		game.run(500);
		assertFalse((Boolean) game.get("modalDialogOpen"));

		Harness again = restart(game);
		// Screen sleep 1 comes back from config.dat with flag bit 0x1000 set and the window kept
		// on.
		assertEquals(1, again.get("screenSleepSetting"));
		assertEquals(0x1000, (Integer) again.get("flags") & 0x1000);
		assertTrue((again.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	/** Nine taps, each within 32 px of its square, give the corrections every later tap gets. */
	@Test
	public void calibrationRecordsTapsAndCorrectsLaterTaps() {
		Harness game = title();
		game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
		// The dialog waits for the key to be let go first.
		game.run(500);
		tapBoard(game, 168, 108); // touch position
		game.run(1000);
		assertEquals(-10340, game.state());
		game.key(KeyEvent.KEYCODE_SOFT_LEFT); // 初期化 at step 0
		assertTrue((Boolean) game.get("calibrationReset"));
		tapBoard(game, 80, 40); // 40 px off the first square: asked again
		assertEquals(0, game.get("calibrationCount"));
		for (int i = 0; i < 9; i++) {
			// Square centres are at 40, 120 and 200 on each axis; every tap is 5 right of and 4
			// above its centre, e.g. i = 4 taps (125, 116).
			tapBoard(game, 40 + 80 * (i % 3) + 5, 40 + 80 * (i / 3) - 4);
		}
		assertEquals(9, game.get("calibrationCount"));
		game.key(KeyEvent.KEYCODE_SOFT_LEFT); // 設定
		game.run(300);
		assertEquals(0, game.state());
		assertArrayEquals(new int[] {5, 5, 5}, (int[]) game.get("touchOffsetX"));
		assertArrayEquals(new int[] {-4, -4, -4}, (int[]) game.get("touchOffsetY"));
		// A tap at (125, 116) is moved back by the corrections and starts the drag at (120, 120).
		tapBoard(game, 125, 116);
		assertArrayEquals(new int[] {120, 120}, new int[] {((int[]) game.get("dragX"))[0], ((int[]) game.get("dragY"))[0]});
	}

	/**
	 * Order read back: orientation, flags, an int, three zero ints, corrections as x, y pairs,
	 * device name, zero fill.
	 */
	private static void writeConfig(int orientation, int[] corrections, String device) throws Exception {
		try (DataOutputStream out = new DataOutputStream(
				RuntimeEnvironment.getApplication().openFileOutput("config.dat", 0))) {
			out.writeInt(orientation);
			out.writeInt(0x1);
			out.writeInt(1);
			for (int i = 0; i < 3; i++) {
				out.writeInt(0);
			}
			for (int v : corrections) {
				out.writeInt(v);
			}
			out.writeUTF(device);
			// 15 * 8 + 50 * 4 = 320 zero bytes fill the fields this test does not set.
			out.write(new byte[15 * 8 + 50 * 4]);
		}
	}

	/** config.dat: corrections beyond 16 px are dropped on load, and all of them on another device. */
	@Test
	public void configDatClampsCorrectionsAndDropsThemFromAnotherDevice() throws Exception {
		// Pairs (20, -16), (3, -17), (16, 2): 20 and -17 are over 16 in size and become 0, while
		// ±16 is kept.
		writeConfig(2, new int[] {20, -16, 3, -17, 16, 2}, Build.PRODUCT + " " + Build.MODEL);
		Harness game = new Harness();
		game.runUntilState(0);
		assertArrayEquals(new int[] {0, 3, 16}, (int[]) game.get("touchOffsetX"));
		assertArrayEquals(new int[] {-16, 0, 2}, (int[]) game.get("touchOffsetY"));
		assertEquals(1, (Integer) game.get("flags") & 1);
		game.controller.pause().stop().destroy();

		// Any name other than Build.PRODUCT + " " + Build.MODEL drops every correction.
		writeConfig(1, new int[] {5, 5, 5, 5, 5, 5}, "other device");
		Harness other = new Harness();
		other.runUntilState(0);
		assertArrayEquals(new int[] {0, 0, 0}, (int[]) other.get("touchOffsetX"));
		assertArrayEquals(new int[] {0, 0, 0}, (int[]) other.get("touchOffsetY"));
		assertEquals(2, other.get("bestMoves2"));
	}

	/** The orientation button turns the screen through the activity; the pad acts; it is kept. */
	@Test
	public void orientationButtonTurnsTheScreenAndIsKept() {
		Harness game = title();
		game.tap(40, 435); // 向き(縦)
		game.run(4000);
		assertEquals(1, game.get("bestMoves2"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.activity.getRequestedOrientation());
		assertTrue(game.view.getWidth() > game.view.getHeight());
		assertFalse((Boolean) game.get("portraitLayout")); // the 400x240 layout
		// The pad is drawn where it is touched.
		Bitmap shown = ((ImageBuffer) game.get("backBuffer")).bitmap;
		int face = BitmapFactory.decodeResource(game.activity.getResources(), R.raw.andydown).getPixel(30, 12);
		// The pad's arrows sit 33 px above and below and 30 px beside (50, 229), each showing the
		// andydown pixel.
		for (int[] p : new int[][] {{50, 196}, {50, 262}, {20, 229}, {80, 229}}) {
			assertEquals(face, shown.getPixel(p[0], p[1]));
		}
		game.tap(50, 262);
		assertEquals(2, game.get("titleMenuCursor"));
		// Without a saved game the cursor steps over Continue: down goes 0 to 2, up goes 2 to 0.
		game.tap(50, 196);
		assertEquals(0, game.get("titleMenuCursor"));
		game.tap(150, 314); // where portrait's ボタン配置 was: gone with that layout
		game.run(500);
		assertEquals(0, (Integer) game.get("flags") & 0x400);
		game.tap(433, 233); // OK beside the board
		assertEquals(1, game.state());

		Harness again = restart(game);
		assertEquals(1, again.get("bestMoves2"));
		assertTrue(again.view.getWidth() > again.view.getHeight());
		// In landscape the settings offer the clock, drawn beside the board.
		again.key(KeyEvent.KEYCODE_DPAD_CENTER);
		again.key(KeyEvent.KEYCODE_SOFT_RIGHT);
		again.run(500);
		assertEquals(0, ((int[]) again.get("buttonTypes"))[0]);
		// The first row here is the clock (type 0); tapping it sets flag bit 1.
		tapBoard(again, 168, 45);
		assertEquals(1, (Integer) again.get("flags") & 1);
	}

	/** The pad and OK act as keys; the layout buttons switch as their labels say. */
	@Test
	public void onScreenButtonsActAsKeys() {
		Harness game = new Harness();
		game.runUntilState(0);
		game.run(1000);
		game.tap(106, 391); // OK: TAP SCREEN! -> menu
		assertTrue((Boolean) game.get("titleMenuShown"));
		game.tap(106, 391); // OK: Start game -> the mode list
		game.tap(106, 443); // down
		assertEquals(1, game.get("rankingLevel"));
		game.tap(254, 352); // 戻る
		game.tap(175, 435); // ボタン反転
		game.run(500);
		assertEquals(0x80, (Integer) game.get("flags") & 0x80);
		game.tap(145, 435); // ボタン反転 again, mirrored with the pad to its lower left
		game.run(500);
		assertEquals(0, (Integer) game.get("flags") & 0x80);
		game.tap(175, 335); // ボタン配置
		game.run(500);
		assertEquals(0x400, (Integer) game.get("flags") & 0x400);
	}
}
