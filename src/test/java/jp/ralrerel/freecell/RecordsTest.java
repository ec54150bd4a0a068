package jp.ralrerel.freecell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordsTest {
	static final int CENTER = KeyEvent.KEYCODE_DPAD_CENTER;

	static Harness title() {
		Harness h = new Harness();
		h.runUntilState(0);
		h.run(2000);
		h.key(CENTER);
		return h;
	}

	/** From the title menu through the mode list to mode (0 Normal, 4 the number input). */
	static void startMode(Harness h, int mode) {
		h.key(CENTER);
		// Setting rankingLevel picks the mode in the list without cursor keys.
		h.set("rankingLevel", mode);
		h.key(CENTER);
	}

	/** Leaves K and Q of suit 4 on column 0, the rest at home; the Q to a free cell wins. */
	static void win(Harness h) {
		h.run(1100);
		int[][] tableau = (int[][]) h.get("tableau");
		for (int[] column : tableau) {
			Arrays.fill(column, 255);
		}
		// Q on top of K; with the J home, the Q sent to a free cell lets both go home, leaving 0
		// of cardsLeft 2.
		tableau[0][0] = 0x4D;
		tableau[0][1] = 0x4C;
		h.set("foundationTops", new int[] {0x1D, 0x2D, 0x3D, 0x4B});
		h.set("cardsLeft", 2);
		h.set("columnCursor", 0);
		h.set("cursorRow", 0);
		h.key(CENTER);
		h.key(KeyEvent.KEYCODE_DPAD_UP);
		h.key(CENTER);
		// The panel waits for a fresh press; one made after more than 3 s still counts.
		h.run(3300);
		h.key(CENTER);
		assertEquals(5, h.runUntilState(5));
		h.run(300);
	}

	/** Moves one card from column 0 to free cell 0 by keys. */
	static void move(Harness h) {
		h.key(CENTER);
		h.key(KeyEvent.KEYCODE_DPAD_UP);
		h.key(CENTER);
		// Cards that can go home then go one by one before the move ends.
		h.run(1500);
		assertTrue((Boolean) h.get("gameMoved"));
	}

	static int[] stat(Harness h, String name) {
		return (int[]) h.get(name);
	}

	/** The best-five row (0-4) drawn in the highlight yellow, or -1. */
	static int yellowRow(Harness h) {
		Bitmap shown = ((ImageBuffer) h.get("backBuffer")).bitmap;
		// Scale from the 240-wide board, e.g. 4 / 3 on a 320-wide surface.
		float scale = shown.getWidth() / 240f;
		for (int row = 0; row < 5; row++) {
			// Row r spans board y 37 + 16r to 49 + 16r, e.g. row 4 is 101 to 113; only exact
			// Color.YELLOW counts.
			for (int y = (int) ((row * 16 + 37) * scale); y < (row * 16 + 49) * scale; y++) {
				for (int x = (int) (40 * scale); x < 200 * scale; x++) {
					if (shown.getPixel(x, y) == Color.YELLOW) {
						return row;
					}
				}
			}
		}
		return -1;
	}

	/** Whether a notice line is drawn at board y 120 (between the best five and the play data). */
	static boolean noticeShown(Harness h) {
		Bitmap shown = ((ImageBuffer) h.get("backBuffer")).bitmap;
		float scale = shown.getWidth() / 240f;
		for (int y = (int) (122 * scale); y < 134 * scale; y++) {
			for (int x = (int) (40 * scale); x < 200 * scale; x++) {
				if (shown.getPixel(x, y) == Color.WHITE) {
					return true;
				}
			}
		}
		return false;
	}

	static String winLoss(Harness h, int wins, int losses) throws Exception {
		Method m = FreeCellView.class.getDeclaredMethod("winLossText", int.class, int.class);
		m.setAccessible(true);
		return (String) m.invoke(h.view, wins, losses);
	}

	/** A win goes into the best five and the play data, shown after it and from Records after a restart. */
	@Test
	public void winIsRecordedShownAndKept() throws Exception {
		Harness h = title();
		startMode(h, 0);
		assertEquals(102, h.runUntilState(102));
		move(h);
		win(h);
		int score = ((int[][]) h.get("highScores"))[0][0];
		// A quick win scores just under 10000, in steps of 10.
		assertTrue(score > 9900 && score < 10000 && score % 10 == 0);
		// resultCode is the win's place in the table, 1 here; 0 when it is not placed.
		assertEquals(1, h.get("resultCode"));
		assertEquals(0, yellowRow(h));
		assertTrue((Boolean) h.get("netRegistrable"));
		assertTrue(noticeShown(h));
		h.key(CENTER);
		assertEquals(0, h.state());
		// Records from the title: the table without the win's highlight and notice
		h.key(KeyEvent.KEYCODE_DPAD_DOWN);
		h.key(CENTER);
		h.key(CENTER);
		assertEquals(5, h.state());
		h.run(300);
		assertEquals(-1, yellowRow(h));
		assertFalse(noticeShown(h));
		h.controller.pause().stop().destroy();
		h.run(300);

		Harness g = title();
		g.key(KeyEvent.KEYCODE_DPAD_DOWN);
		g.key(CENTER);
		assertEquals(2, g.state());
		g.key(CENTER);
		assertEquals(5, g.state());
		g.run(300);
		assertEquals(score, ((int[][]) g.get("highScores"))[0][0]);
		assertEquals(-1, yellowRow(g));
		// Two moves: the one by move() and the Q to the free cell; level 1 still holds the 99999
		// of no record.
		assertArrayEquals(new int[] {1, 0, 1, 0, 1, 1, 2, 99999}, new int[] {stat(g, "totalWins")[0], stat(g, "totalLosses")[0],
				stat(g, "firstPlayWins")[0], stat(g, "firstPlayLosses")[0], stat(g, "firstPlayStreak")[0],
				stat(g, "bestFirstPlayStreak")[0], stat(g, "minMoveCounts")[0], stat(g, "minMoveCounts")[1]});
		assertEquals("1\u52dd\u7121\u6557 1.000", winLoss(g, 1, 0));
	}

	/** Abandoning a counted game with moves is a loss and ends the run; a win's rank in the table. */
	@Test
	public void lossesStreaksRanksAndRates() throws Exception {
		Harness h = title();
		startMode(h, 0);
		assertEquals(102, h.runUntilState(102));
		// A run of two, so the losses below can be seen to keep or end it.
		h.set("firstPlayStreak", new int[] {2, 0, 0, 0, 0});
		h.set("bestFirstPlayStreak", new int[] {2, 0, 0, 0, 0});
		// Retry before any move is no loss and leaves the deal uncounted.
		h.key(KeyEvent.KEYCODE_SOFT_LEFT);
		assertEquals(0, stat(h, "firstPlayLosses")[0] + stat(h, "totalLosses")[0]);
		assertFalse((Boolean) h.get("gameCounted"));
		move(h);
		// The retried deal is uncounted, so the move makes a total loss only and the run of two
		// stands.
		h.key(KeyEvent.KEYCODE_SOFT_LEFT);
		assertEquals(0, stat(h, "firstPlayLosses")[0]);
		assertEquals(1, stat(h, "totalLosses")[0]);
		assertEquals(2, stat(h, "firstPlayStreak")[0]);

		// Menu, another problem: a new counted deal; abandoning it after a move ends the run.
		h.key(KeyEvent.KEYCODE_1);
		h.key(KeyEvent.KEYCODE_1);
		assertTrue((Boolean) h.get("gameCounted"));
		move(h);
		h.key(KeyEvent.KEYCODE_1);
		h.key(KeyEvent.KEYCODE_1);
		assertArrayEquals(new int[] {1, 2, 0}, new int[] {stat(h, "firstPlayLosses")[0], stat(h, "totalLosses")[0],
				stat(h, "firstPlayStreak")[0]});

		// The win's score lands at index 2, between 9998 and 10, pushing 10 down to index 3; the
		// table holds 10 per level, 5 shown.
		h.set("highScores", new int[][] {{9999, 9998, 10, -8000, -8000, -8000, -8000, -8000, -8000, -8000},
				new int[10], new int[10], new int[10], new int[10]});
		win(h);
		assertEquals(3, h.get("resultCode"));
		assertEquals(10, ((int[][]) h.get("highScores"))[0][3]);
		assertEquals(2, yellowRow(h));
		assertTrue(noticeShown(h));
		assertArrayEquals(new int[] {1, 1, 1, 2}, new int[] {stat(h, "totalWins")[0], stat(h, "firstPlayWins")[0],
				stat(h, "firstPlayStreak")[0], stat(h, "bestFirstPlayStreak")[0]});
		assertEquals("1\u52dd1\u6557 0.500", winLoss(h, 1, 1));
		// The rate is cut, not rounded: 2 / 3 shows 0.666; 0 games show -.---.
		assertEquals("2\u52dd1\u6557 0.666", winLoss(h, 2, 1));
		assertEquals("-.---", winLoss(h, 0, 0));
		// The next deal does not count the won game as played and lost.
		h.key(CENTER);
		startMode(h, 0);
		assertEquals(102, h.runUntilState(102));
		assertEquals(2, stat(h, "totalLosses")[0]);
	}

	/** Fixed numbers: new, tried, cleared; the jump to the first uncleared; only a new one counts. */
	@Test
	public void fixedNumberStatus() throws Exception {
		Harness h = title();
		startMode(h, 4);
		assertEquals(104, h.state());
		h.key(CENTER);
		assertEquals(102, h.runUntilState(102));
		assertEquals(1, h.get("gameNumber"));
		assertTrue((Boolean) h.get("gameCounted"));
		byte[] status = (byte[]) h.get("problemStatusBits");
		assertEquals(1, status[0]);
		// Two bits per number: No.1 in bits 0-1, No.2 in bits 2-3; 1 means tried, 2 cleared. This
		// marks No.2 tried.
		status[0] |= 1 << 2;

		// Menu, another problem: number 2, tried before, is no first attempt.
		h.key(KeyEvent.KEYCODE_1);
		h.key(KeyEvent.KEYCODE_1);
		assertEquals(104, h.state());
		h.key(KeyEvent.KEYCODE_DPAD_DOWN);
		h.key(CENTER);
		assertEquals(2, h.get("gameNumber"));
		assertFalse((Boolean) h.get("gameCounted"));
		h.set("highScores", new int[][] {new int[10], new int[10], new int[10], new int[10],
				{9999, 9999, 9999, 9999, 9999, 9999, 9999, 9999, 9999, 9999}});
		win(h);
		// A table full of 9999 leaves the win unplaced.
		assertEquals(0, h.get("resultCode"));
		assertTrue(noticeShown(h));
		// No.2 is now cleared (2 << 2) and No.1 still tried.
		assertEquals(2 << 2 | 1, status[0]);
		assertArrayEquals(new int[] {1, 0}, new int[] {stat(h, "totalWins")[4], stat(h, "firstPlayWins")[4]});

		h.key(CENTER);
		startMode(h, 4);
		assertEquals(104, h.state());
		h.key(KeyEvent.KEYCODE_2);
		// Key 2 jumps to the first number not cleared, and a tried one counts: No.1, low 0.
		assertEquals(0, h.get("gameNumberLow"));
		// 50000 numbers × 2 bits / 8 = 12500 bytes.
		h.set("problemStatusBits", new byte[12500]);
		status = (byte[]) h.get("problemStatusBits");
		// Nos. 1 and 2 cleared, No.3 tried, so the jump lands on No.3, low 2.
		status[0] = (byte) (2 | 2 << 2 | 1 << 4);
		h.key(KeyEvent.KEYCODE_2);
		assertEquals(2, h.get("gameNumberLow"));
	}
}
