package jp.ralrerel.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import com.google.android.gms.ads.rewarded.RewardedAd;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Banner, interstitial and the 24-hour ad-free reward, through the ads stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {
	/**
	 * One hour in milliseconds.
	 */
	static final long HOUR = 3600000L;

	/**
	 * Each launch here is a new process on a device: the activity's statics start unset, and no
	 * other test class finds them set.
	 */
	@Before
	@After
	public void newProcess() {
		// Statics outlive a test within the JVM, so they are cleared both before and after each
		// test.
		FreeCell.adsDisabled = false;
		FreeCell.isInterstitialShowing = false;
		// Makes every rewarded load fail while true; cleared so only the test that sets it sees
		// failures.
		RewardedAd.failLoads = false;
	}

	static Harness launch() {
		Harness game = new Harness();
		// State 0 is the title. The extra 1.5 s lets the work queued at start-up run.
		game.runUntilState(0);
		game.run(1500);
		return game;
	}

	/** Ends the game thread and the activity, so a second launch in the test owns the screen. */
	static void close(Harness game) {
		game.set("gameThread", null);
		// Gives the game loop time to see the cleared thread before the activity goes.
		game.run(300);
		game.controller.pause().stop().destroy();
		// Cleared so the next launch gets ads-off only from the saved config.
		FreeCell.adsDisabled = false;
	}

	static Object field(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	static int banner(Harness game) throws Exception {
		// Waits 600 ms so a visibility change posted to the main looper has landed before it is
		// read.
		game.run(600);
		return ((View) field(game.activity, "adView")).getVisibility();
	}

	/** The settings dialog, from the menu button of the title menu. */
	static void openSettings(Harness game) {
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		game.tap(254, 352);
		game.run(800);
	}

	/** Settings row "hide ads", then はい on the offer. */
	static void acceptOffer(Harness game) {
		game.tap(220, 172);
		// Waits until the offer is up, then gives it 300 ms more before the answer is tapped.
		until(game, () -> (Boolean) game.get("autoPlay2") && (int) game.get("itemCount") == 2);
		game.run(300);
		game.tap(125, 195);
		// The accepted offer ends either ready or failed; both tests use this, so either one ends
		// the wait.
		until(game, () -> (Boolean) game.get("movieReady") || game.activity.rewardLoadFailed);
		game.run(300);
	}

	/** Runs the game until the condition holds, for at most 5 s. */
	static void until(Harness game, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		// Gives up after 5 s without failing; the asserts that follow report the unmet condition.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			game.run(50);
		}
	}

	static long expiry(Harness game) {
		// Slot 0 holds the ad-free end in epoch milliseconds; 0 means no end is stored.
		return ((long[]) game.get("expiry"))[0];
	}

	@Test
	public void watchingTheVideoTurnsAdsOffFor24Hours() throws Exception {
		Harness game = launch();
		assertEquals(View.GONE, banner(game));
		openSettings(game);
		assertEquals("the dialog asks for the banner", View.VISIBLE, banner(game));
		acceptOffer(game);
		assertTrue("video ready, touch to start", (Boolean) game.get("movieReady"));
		assertEquals(0, (int) game.get("flags") & 0x10);

		// The tap starts the video, and the reward is expected within the second that follows.
		game.tap(160, 300);
		game.run(1000);
		long now = System.currentTimeMillis();
		assertEquals(0x10, (int) game.get("flags") & 0x10);
		assertTrue(FreeCell.adsDisabled);
		// Checked as a range, because the end was set before now was read: it must be at most 24 h
		// and more than 23 h ahead.
		assertTrue(expiry(game) > now + 23 * HOUR && expiry(game) <= now + 24 * HOUR);
		assertEquals("no banner while ads are off", View.GONE, banner(game));
		game.activity.showInterstitialIfReady();
		assertFalse("no interstitial while ads are off", FreeCell.isInterstitialShowing);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		close(game);

		// Saved in config.dat: the next launch starts with ads off, builds no banner, and the
		// settings row shows the time left.
		game = launch();
		assertEquals(0x10, (int) game.get("flags") & 0x10);
		assertTrue(FreeCell.adsDisabled);
		assertNull(field(game.activity, "adView"));
		openSettings(game);
		assertEquals("\u5f8c24\u6642\u959300\u5206", ((String[]) game.get("annotationTexts"))[3]);
	}

	@Test
	public void aFailedLoadShowsItsMessageAndGivesNoReward() throws Exception {
		RewardedAd.failLoads = true;
		Harness game = launch();
		openSettings(game);
		acceptOffer(game);
		assertTrue(game.activity.rewardLoadFailed);
		assertFalse((Boolean) game.get("movieReady"));
		game.tap(160, 300);
		game.run(800);
		assertEquals(0, (int) game.get("flags") & 0x10);
		assertEquals(0L, expiry(game));
		assertFalse(FreeCell.adsDisabled);
	}

	/** Sets slot 0 to end at the given time, saves the config and launches again. */
	static Harness relaunchWithExpiry(Harness game, long end) throws Exception {
		((long[]) game.get("expiry"))[0] = end;
		// saveConfig is private, so reflection is used to write the changed end to config.dat
		// before the relaunch.
		Method save = FreeCellView.class.getDeclaredMethod("saveConfig");
		save.setAccessible(true);
		save.invoke(game.view);
		close(game);
		return launch();
	}

	@Test
	public void rewardTimerWindowExtensionAndRollback() throws Exception {
		Harness game = launch();
		// Time left within the 24 hours: ads stay off, and the offer adds the 2 hours left.
		game = relaunchWithExpiry(game, System.currentTimeMillis() + 2 * HOUR + 60000);
		assertEquals(0x10, (int) game.get("flags") & 0x10);
		openSettings(game);
		game.tap(220, 172);
		// The lambda needs an effectively final variable, and game is reassigned below.
		Harness offered = game;
		until(game, () -> (int) offered.get("hours") != 0);
		assertEquals(26, (int) game.get("hours"));
		assertTrue(((String) game.get("resultTextB")).contains("26\u6642\u9593"));
		long before = expiry(game);
		// Run on the main looper, which game.run then drains.
		game.activity.mainHandler.post(game.view::recordTimeout);
		game.run(300);
		// The end before was about now + 2 h. After the extension it lies between now + 22 h and
		// now + 24 h, because the window caps it.
		assertTrue("extended", expiry(game) > before + 20 * HOUR);
		assertTrue("inside the window", expiry(game) - System.currentTimeMillis() < 24 * HOUR);

		// Past its end, ads come back on the next launch.
		game = relaunchWithExpiry(game, System.currentTimeMillis() - 1000);
		assertEquals(0, (int) game.get("flags") & 0x10);
		assertFalse(FreeCell.adsDisabled);
		assertEquals(0L, expiry(game));

		// An end further off than 24 hours means the clock was set back: cleared, ads on.
		game = relaunchWithExpiry(game, System.currentTimeMillis() + 30 * HOUR);
		assertEquals(0, (int) game.get("flags") & 0x10);
		assertEquals(0L, expiry(game));
		assertEquals(View.GONE, banner(game));
	}

	@Test
	public void leavingTheResultsAfterPlayShowsOneInterstitial() throws Exception {
		Harness game = launch();
		assertTrue(game.activity.interstitialReady);
		// The result screen as a won game leaves it (a rank in resultCode); the right soft key
		// leaves it.
		game.set("state", 5);
		// State 5 is the result screen, and a non-zero resultCode marks a won game.
		game.set("resultCode", 1);
		game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
		game.run(1000);
		assertEquals(0, game.state());
		assertTrue(FreeCell.isInterstitialShowing);
		// The music is paused while the interstitial covers the game.
		assertFalse(((SoundPlayer) game.get("bgmPlayer")).player.isPlaying());
		assertTrue("the next one is loaded", game.activity.interstitialReady);
		assertFalse("shown once", (Boolean) field(game.activity, "interstitialPending"));

		// The ad covers the game; when it comes back, input is reset.
		game.controller.pause().stop();
		// A non-zero count stands for keys still down when the ad covered the game. Coming back
		// must clear it.
		game.set("activeTasks", 5);
		game.controller.restart().start().resume();
		assertEquals(0, (int) game.get("activeTasks"));
		assertFalse(FreeCell.isInterstitialShowing);

		// None while ads are off (flag 0x10).
		game.set("flags", (int) game.get("flags") | 0x10);
		Object loaded = field(game.activity, "interstitialAd");
		game.set("state", 5);
		game.set("resultCode", 1);
		game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
		game.run(1000);
		assertFalse(FreeCell.isInterstitialShowing);
		// The very same object: no interstitial was shown, so no new one was loaded.
		assertTrue(loaded == field(game.activity, "interstitialAd"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void tallPortraitShowsTheBannerAboveTheBoard() throws Exception {
		Harness game = launch();
		// The tall portrait qualifier makes the banner always present.
		assertTrue(FreeCell.isAlwaysAd);
		assertEquals(View.VISIBLE, banner(game));
		assertTrue("the board starts below the banner", (int) game.get("adOriginY") >= FreeCell.adHeight);
		// Options: no game and no request, so the banner goes once it has been up five ticks.
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		// Three steps down and a confirm reach the options, state 13.
		for (int i = 0; i < 3; i++) {
			game.key(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(13, game.state());
		assertEquals(View.GONE, banner(game));
	}
}
