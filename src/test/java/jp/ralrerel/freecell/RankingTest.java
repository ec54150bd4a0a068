package jp.ralrerel.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.widget.EditText;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Net ranking, the name dialog, mini notices and links, against the stand-in server (README). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RankingTest {
	static Process server;
	static String address;
	/** The build's setting, put back for the test classes after this one. */
	static final String buildSetting = System.getProperty("freecell.server", "");
	/** What the stand-in printed: each request it was sent and its reply. */
	static final List<String> log = new ArrayList<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs the stub's source with this JVM; port 0 lets the system choose a free one. The
		// first line must read "listening on ADDRESS", and readLine waits for it.
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/server/RankingServer.java", "0").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
		address = out.readLine().replace("listening on ", "");
		// Keeps reading the server's output into log so its output pipe does not fill; the thread
		// ends quietly when the stream closes.
		new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) {
					synchronized (log) {
						log.add(line);
					}
				}
			} catch (Exception e) {
			}
		}).start();
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
		// Puts back the build's value, "" when it was unset, since Harness reads this property.
		System.setProperty("freecell.server", buildSetting);
	}

	static String logged() {
		synchronized (log) {
			return String.join("\n", log);
		}
	}

	Harness start(String serverAddress) {
		System.setProperty("freecell.server", serverAddress);
		Harness game = new Harness();
		assertEquals(0, game.runUntilState(0));
		game.run(1500);
		return game;
	}

	/** Title -> records -> the level's row -> result screen (state 5). */
	void toResults(Harness game, int level) {
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		game.key(KeyEvent.KEYCODE_DPAD_DOWN);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		for (int i = 0; i < level; i++) {
			game.key(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(5, game.runUntilState(5));
	}

	/** Result screen: the left soft key, then Yes (preselected once answered). */
	void askRanking(Harness game, boolean moveToYes) {
		// State 14 asks whether to register; the first time No is preselected, so moveToYes moves
		// left to Yes.
		game.key(KeyEvent.KEYCODE_SOFT_LEFT);
		assertEquals(14, game.state());
		if (moveToYes) {
			game.key(KeyEvent.KEYCODE_DPAD_LEFT);
		}
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(7, game.runUntilState(7));
		game.run(300);
	}

	/** Pixels of the highlight yellow in a band of rows of the shown screen. */
	int yellowIn(Harness game, int top, int bottom) {
		Bitmap shown = ((ImageBuffer) game.get("backBuffer")).bitmap;
		int count = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = 0; x < shown.getWidth(); x++) {
				int p = shown.getPixel(x, y);
				// Counts near-yellow (red and green above 200, blue below 80), not only exact
				// 0xFFFF00.
				count += (p >> 16 & 255) > 200 && (p >> 8 & 255) > 200 && (p & 255) < 80 ? 1 : 0;
			}
		}
		return count;
	}

	/** A won best time is registered and ranked, then a comment goes through the name dialog. */
	@Test
	public void registersScoreAndComment() throws Exception {
		Harness game = start(address);
		((int[][]) game.get("highScores"))[1][0] = 9000;
		toResults(game, 1);
		// The result screen of a win: records from the title carry no new-record flag
		game.set("hasNewRecord", true);
		askRanking(game, true);
		assertTrue(logged(), logged().contains("?app=FreeCell_2&score=9000&id=0&ver=1&android=on"));
		assertEquals(1, game.get("netRankingResult"));
		assertEquals(1, game.get("netRank"));
		assertEquals(9000, ((int[]) game.get("netRegisteredScores"))[1]);
		// Rows 196 to 214 of the shown image hold rank 1's row.
		assertTrue("own row 1 highlighted", yellowIn(game, 196, 214) > 20);

		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(14, game.state());
		// The dialog opens when the touch OK button is let go
		game.tap(105, 390);
		game.run(500);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		EditText field = (EditText) game.get("inputField");
		// An emoji appended is refused, leaving the field empty.
		field.append("\ud83d\ude00");
		assertEquals("", field.getText().toString());
		// 23 characters typed, 20 kept: 20 × 3 UTF-8 bytes = 60, the %e3%81%82 checked below plus
		// 57 more.
		field.setText("あいうえおかきくけこさしすせそたちつてとなにぬ");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(10, game.runUntilState(10));
		// confirmType 1 follows a sent comment, 0 a cancelled one.
		assertEquals(1, game.get("confirmType"));
		// 20 characters, each byte as a lower-case %xx
		assertTrue(logged(), logged().matches("(?s).*&id=1&comment=%e3%81%82(%[0-9a-f]{2}){57}&ver=1&.*"));
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(5, game.state());

		// A better time again; Cancel ends at "registration stopped", then the results
		((int[][]) game.get("highScores"))[1][0] = 9500;
		askRanking(game, false);
		assertTrue(logged(), logged().contains("&score=9500&id=1&ver=1"));
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		game.tap(105, 390);
		game.run(500);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(10, game.runUntilState(10));
		assertEquals(0, game.get("confirmType"));
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(5, game.state());
	}

	/**
	 * volatile because the server's handler thread reads it.
	 */
	static volatile String cannedReply;
	static final List<String> cannedPaths = new ArrayList<String>();

	/** Replies that are not OK, a short reply, no server; and the monthly notice fetch rule. */
	@Test
	public void failedAndShortReplies() throws Exception {
		HttpServer canned = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		canned.createContext("/", ex -> {
			cannedPaths.add(ex.getRequestURI().getPath());
			byte[] body = cannedReply.getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		canned.start();
		cannedReply = "NG|maintenance";
		Harness game = start("http://localhost:" + canned.getAddress().getPort());
		toResults(game, 0);
		askRanking(game, true);
		assertEquals(-1, game.get("netRankingResult"));
		int id = ((int[]) game.get("rankingIds"))[0];
		// The stored id is negative, unlike the 4242 a server gives.
		assertTrue("a failed request stores a random negative id", id < 0);
		// The notices are fetched along with the first request, as this month's have not been
		// taken yet.
		assertTrue(cannedPaths.toString(), cannedPaths.contains("/common/getinfo.php"));

		// Notices of this month are not fetched again unless forced
		Calendar now = Calendar.getInstance();
		// infoDate is year * 100 + month; Calendar counts months from 0, so March is month index
		// 2, giving ...03.
		game.set("infoDate", now.get(Calendar.YEAR) * 100 + now.get(Calendar.MONTH) + 1);
		game.set("paused", false);
		cannedPaths.clear();
		// After OK come rank, a flag, count, top three scores, id and recent rank, as the asserts
		// below read them.
		cannedReply = "OK|7|1|250|9800|9700|9600|4242|12";
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		askRanking(game, false);
		// Only the registration request is sent: no notice fetch this month.
		assertEquals("[/app/FreeCell/rankingreg.php]", cannedPaths.toString());
		assertEquals(0, game.get("netRankingResult"));
		assertEquals(true, game.get("netRankOrLower"));
		int[] fields = { (Integer) game.get("netRank"), (Integer) game.get("registeredCount"),
				(Integer) game.get("netFirstScore"), (Integer) game.get("netSecondScore"),
				(Integer) game.get("netThirdScore"), ((int[]) game.get("rankingIds"))[0], (Integer) game.get("recentRank") };
		assertEquals("[7, 250, 9800, 9700, 9600, 4242, 12]", Arrays.toString(fields));

		// An error reply keeps the server's id, and a lone sign in a field reads as 0
		cannedReply = "NG|-";
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		askRanking(game, false);
		assertEquals(-1, game.get("netRankingResult"));
		assertEquals(4242, ((int[]) game.get("rankingIds"))[0]);

		// A short reply: the missing fields are 0, and a missing id is replaced again
		cannedReply = "OK|3";
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		askRanking(game, false);
		assertEquals(0, game.get("netRankingResult"));
		assertEquals(3, game.get("netRank"));
		assertEquals(0, game.get("registeredCount"));
		assertTrue(((int[]) game.get("rankingIds"))[0] < 0);

		// With the server gone the request fails and reads as -1, like an NG reply.
		canned.stop(0);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		askRanking(game, false);
		assertEquals(-1, game.get("netRankingResult"));
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(5, game.state());
	}

	/** Notices on the title (third launch) and on the closing screen, and their links. */
	@Test
	public void noticesAndLinks() throws Exception {
		Harness game = start(address);
		// The third launch is the one that shows the title notice; the frame count restarts and a
		// redraw is forced.
		game.set("attemptCount", 3);
		game.set("frameCount", 0);
		game.set("needsRedraw", true);
		game.run(500);
		assertEquals("新作カードゲーム\n公開しました", ((String[]) game.get("noticeTexts"))[0]);
		assertTrue((Boolean) game.get("bannerShowing"));
		// Read as ISO-8859-1 so every byte maps to one character and the ASCII link is found
		// whatever the other bytes are.
		byte[] saved = Files.readAllBytes(new File(game.activity.getFilesDir(), "0.dat").toPath());
		assertTrue(new String(saved, "ISO-8859-1").contains("https://news.example/10"));

		// The link opens on each frame the finger stays on the notice; a device's browser then
		// takes the window, here the intents only pile up
		game.tap(30, 30);
		assertFalse(game.intents.isEmpty());
		assertTrue(game.intents.stream().allMatch(i -> "https://news.example/cards".equals(i.getDataString())));
		game.intents.clear();

		// Back, then Yes on the quit question, leads to the closing screen, state -4.
		game.key(KeyEvent.KEYCODE_BACK);
		game.tap(105, 165);
		assertEquals(-4, game.runUntilState(-4));
		game.run(1000);
		game.key(KeyEvent.KEYCODE_SOFT_LEFT);
		// On the closing screen the left soft key opens its notice's link as a VIEW intent, and
		// the activity keeps running.
		assertEquals("https://news.example/6", game.intents.get(0).getDataString());
		assertEquals("android.intent.action.VIEW", game.intents.get(0).getAction());
		assertFalse(game.activity.isFinishing());
	}
}
