/*
 * Robolectric tests that start the game through Harness and check the title flow: the splash,
 * first-start setup of 0.dat, the title menu and its site link, the how-to-play pages, the music
 * volume option and the quit dialog. Each test drives the game with key presses and taps, then
 * reads its fields by name through game.get, the bytes of 0.dat through saved(), the music
 * player's shadow, and pixel counts on the back buffer. Files persist within a test, so a second
 * Harness started after quit() sees what the first one saved.
 */
package jp.ralrerel.freecell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Launch, the title menu, how to play, options and music, the site link and quitting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleTest {

	/** Logical board point to surface pixels (the 240-wide board fills the 320-wide surface). */
	private static void tapBoard(Harness game, int x, int y) {
		// Worked example: the Yes button at board (75, 131) becomes surface (100, 177.3), since
		// the +2 shifts y down two board rows before scaling by 4/3.
		game.tap(x * 4 / 3f, (y + 2) * 4 / 3f);
	}

	private static Harness title() {
		Harness game = new Harness();
		// runUntilState returns the state it stopped in, so this fails if the title state is never
		// reached; the extra 600 ms lets the title settle before the test acts.
		assertEquals(0, game.runUntilState(0));
		game.run(600);
		return game;
	}

	private static void keys(Harness game, int... codes) {
		for (int code : codes) {
			game.key(code);
		}
	}

	/** The data version, the music volume and the first best-five entry of mode 0 in 0.dat. */
	private static int[] saved() throws Exception {
		// 0.dat starts with a one-byte version and three skipped bytes, so the volume is the int
		// at offset 4 and the first best-five entry the int at offset 8.
		try (DataInputStream in = new DataInputStream(
				new FileInputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "0.dat")))) {
			int version = in.readByte();
			in.skipBytes(3);
			return new int[] {version, in.readInt(), in.readInt()};
		}
	}

	private static ShadowMediaPlayer music(Harness game) {
		// The volume checks read the Robolectric shadow of the MediaPlayer held inside the game's
		// SoundPlayer.
		return shadowOf(((SoundPlayer) game.get("bgmPlayer")).player);
	}

	private static int count(Bitmap shown, int color, int top, int bottom) {
		// Counts exact matches of color over the full width, from row top up to but not including
		// row bottom.
		int n = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = 0; x < shown.getWidth(); x++) {
				n += shown.getPixel(x, y) == color ? 1 : 0;
			}
		}
		return n;
	}

	/** Quits through the game's own dialog: Back on the title, then a tap on Yes. */
	private static void quit(Harness game) {
		game.key(KeyEvent.KEYCODE_BACK);
		tapBoard(game, 75, 131);
		game.run(500);
	}

	@Test
	public void launchShowsSplashThenTitleAndSetsUpData() throws Exception {
		Harness game = new Harness();
		int grey = BitmapFactory.decodeResource(game.activity.getResources(), R.raw.andsplash).getPixel(2, 2);
		boolean splash = false;
		// Polls in 20 ms steps until the splash's grey fills more than 2000 pixels or the title
		// state arrives; reaching the title first leaves splash false and fails the next
		// assertion.
		while (!splash && game.state() != 0) {
			splash = count(((ImageBuffer) game.get("backBuffer")).bitmap, grey, 0, 470) > 2000;
			game.run(20);
		}
		assertTrue("AndSplash shown before the title", splash);
		assertEquals(0, game.runUntilState(0));
		game.run(600);
		assertFalse("TAP SCREEN! before the menu", (Boolean) game.get("titleMenuShown"));
		// First start: 0.dat is set up with version 18, volume 3 and empty best-five tables
		assertArrayEquals(new int[] {18, 3, -8000}, saved());
		// The volume is scaled by 20/100 and then squared: level 3 gives 0.6, and 0.6 * 0.6 =
		// 0.36.
		assertEquals(0.36f, music(game).getLeftVolume(), 0.001f);
		assertEquals(ShadowMediaPlayer.State.STARTED, music(game).getState());
		// config.dat is read and its launch counter counts this start
		assertEquals(1, game.get("attemptCount"));
		// Home on the title finishes the activity
		game.controller.userLeaving();
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void anotherDataVersionIsReset() throws Exception {
		try (DataOutputStream out = new DataOutputStream(
				RuntimeEnvironment.getApplication().openFileOutput("0.dat", 0))) {
			// Writes a 32000-byte 0.dat with version 17, three padding bytes, volume 5 and zeros,
			// so the start must discard it rather than keep volume 5.
			out.writeByte(17);
			out.write(new byte[3]);
			out.writeInt(5);
			out.write(new byte[32000 - 8]);
		}
		Harness game = title();
		assertEquals(3, game.get("musicVolume"));
		assertArrayEquals(new int[] {18, 3, -8000}, saved());
	}

	@Test
	public void titleMenuKeysSiteAndContinue() throws Exception {
		Harness game = title();
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue((Boolean) game.get("titleMenuShown"));
		// Without a saved game Continue (1) is stepped over; up and down wrap
		game.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(2, game.get("titleMenuCursor"));
		// From cursor 2, the first up skips 1 and lands on 0, and the second wraps to the last
		// entry, 5.
		keys(game, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(5, game.get("titleMenuCursor"));
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		Intent site = game.intents.get(game.intents.size() - 1);
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://vendor.example/", site.getDataString());
	}

	@Test
	public void howToPlayPagesWrapAndBackReturns() {
		Harness game = title();
		tapBoard(game, 120, 140);
		tapBoard(game, 120, 158);
		assertEquals(12, game.state());
		assertEquals(1, game.get("helpPage"));
		// Center and right step forward and left steps back; right from page 4 wraps to 1, and
		// left from 1 wraps to 4.
		int[] pages = {2, 3, 4, 1, 4, 3};
		int[] codes = {KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT,
				KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT};
		for (int i = 0; i < pages.length; i++) {
			game.key(codes[i]);
			assertEquals(pages[i], game.get("helpPage"));
		}
		game.key(KeyEvent.KEYCODE_BACK);
		assertEquals(0, game.state());
	}

	@Test
	public void optionsStepTheMusicAndKeepItAfterARestart() throws Exception {
		Harness game = title();
		// From cursor 0, up wraps to 5 and a second up reaches 4, which opens the options (state
		// 13).
		keys(game, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP,
				KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(13, game.state());
		// right: 4, 5, then wraps to 0 (paused); left wraps 0 to 5, then 4
		int[] volumes = {4, 5, 0, 5, 4};
		int[] codes = {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT,
				KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT};
		for (int i = 0; i < volumes.length; i++) {
			game.key(codes[i]);
			assertEquals(volumes[i], game.get("musicVolume"));
			if (volumes[i] == 0) {
				assertEquals(ShadowMediaPlayer.State.PAUSED, music(game).getState());
			} else {
				assertEquals(ShadowMediaPlayer.State.STARTED, music(game).getState());
				// For volume 4 this gives 0.8 and 0.64, the value the restarted game is checked
				// for.
				float level = volumes[i] * 20 / 100f;
				assertEquals(level * level, music(game).getLeftVolume(), 0.001f);
			}
		}
		game.key(KeyEvent.KEYCODE_BACK);
		assertEquals(0, game.state());
		// Leaving the options writes the last volume, 4, to 0.dat.
		assertEquals(4, saved()[1]);

		quit(game);
		Harness again = title();
		assertEquals(4, again.get("musicVolume"));
		assertEquals(0.64f, music(again).getLeftVolume(), 0.001f);
		// The launch counter in config.dat went from 1 to 2, showing the second Harness read the
		// first one's files.
		assertEquals(2, again.get("attemptCount"));
	}

	@Test
	public void quitAsksThenShowsTheEndWithTheMiniNotice() {
		Harness game = title();
		String[] notices = (String[]) game.get("noticeTexts");
		// Filling every notice with a long text makes the mini notice draw enough white pixels for
		// the count below.
		java.util.Arrays.fill(notices, "NOTICE NOTICE NOTICE");
		// Back on "TAP SCREEN!" asks to quit; Yes ends the app
		game.key(KeyEvent.KEYCODE_BACK);
		assertTrue((Boolean) game.get("modalDialogOpen"));
		tapBoard(game, 75, 131);
		game.run(500);
		assertEquals(-4, game.state());
		Bitmap shown = ((ImageBuffer) game.get("backBuffer")).bitmap;
		int white = 0xffffffff;
		// Rows 98 to 116 hold the closing message and rows 188 to 206 the notice; each must have
		// more than 50 white pixels.
		assertTrue("app has ended", count(shown, white, 98, 116) > 50);
		assertTrue("mini notice", count(shown, white, 188, 206) > 50);
		// The closing screen stays until confirm, which finishes the activity
		assertFalse(game.activity.isFinishing());
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.activity.isFinishing());
	}
}
