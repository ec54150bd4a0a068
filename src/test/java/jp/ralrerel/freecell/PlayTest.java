package jp.ralrerel.freecell;

import static android.view.KeyEvent.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Drives the game through Harness and reads the view's fields by name, so renaming a field breaks
 * these tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {

	/** From the title: Start game, then mode m of the list (4 = fixed problems, which asks a number). */
	static Harness start(int mode) {
		Harness g = new Harness();
		g.runUntilState(0);
		g.run(1500);
		// From the title, two confirms reach the mode list, state 1.
		g.key(KEYCODE_DPAD_CENTER);
		g.key(KEYCODE_DPAD_CENTER);
		assertEquals(1, g.state());
		for (int i = 0; i < mode; i++) {
			g.key(KEYCODE_DPAD_DOWN);
		}
		g.key(KEYCODE_DPAD_CENTER);
		return g;
	}

	/** Fixed problem No.1, whose first columns end J♥ (col 0) and A♦ (col 1), 2♦ on col 5. */
	static Harness problemOne() {
		// Mode 4 is the number input, state 104; confirming takes the number shown, No.1 here.
		Harness g = start(4);
		assertEquals(104, g.state());
		g.key(KEYCODE_DPAD_CENTER);
		assertEquals(102, g.runUntilState(102));
		return g;
	}

	/**
	 * Columns are cloned, so later moves do not change a board taken earlier.
	 */
	static int[][] board(Harness g) {
		int[][] t = (int[][]) g.get("tableau");
		int[][] copy = new int[8][];
		for (int c = 0; c < 8; c++) {
			copy[c] = t[c].clone();
		}
		return copy;
	}

	static int[] lengths(Harness g) {
		int[][] t = board(g);
		int[] n = new int[8];
		for (int c = 0; c < 8; c++) {
			// 255 marks the end of a column; a column array must hold a 255 after its last card,
			// or the count runs off the array.
			while (t[c][n[c]] != 255) {
				n[c]++;
			}
		}
		return n;
	}

	static int top(Harness g, int col) {
		// An empty column gives index -1 and throws.
		return board(g)[col][lengths(g)[col] - 1];
	}

	static int[] ints(Harness g, String name) {
		return ((int[]) g.get(name)).clone();
	}

	/**
	 * Picks the first declared method with this name and argument count; an overload of the same
	 * count may be picked instead.
	 */
	static Object call(Harness g, String name, Object... args) throws Exception {
		for (Method m : FreeCellView.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(g.view, args);
			}
		}
		throw new AssertionError(name);
	}

	static int number(Harness g) {
		// Shown number = high * 10 + low + 1, e.g. high 4999, low 0 gives 49991; high 0, low 0
		// gives 1.
		return (Integer) g.get("gameNumberHigh") * 10 + (Integer) g.get("gameNumberLow") + 1;
	}

	/** Tap at board point (x, y) of the 240-wide board, scaled to the 320-wide surface. */
	static void tapBoard(Harness g, int x, int y) {
		// 320 / 240 = 4 / 3, with y shifted 2 board units: board (160, 160) lands at (213.3, 216).
		g.tap(x * 4 / 3f, (y + 2) * 4 / 3f);
	}

	@Test
	public void dealsEveryModeWithItsLayout() {
		Harness g = start(0);
		assertEquals(102, g.runUntilState(102));
		assertArrayEquals(new int[] {7, 7, 7, 7, 6, 6, 6, 6}, lengths(g));
		// 112 marks an empty free cell.
		assertArrayEquals(new int[] {112, 112, 112, 112}, ints(g, "freeCells"));
		int[][] normal = board(g);
		// Column lengths of modes 1 to 3; each adds up to 52, e.g. 3 + 4 + ... + 10 = 52.
		int[][] expected = {{7, 7, 7, 7, 6, 6, 6, 6}, {3, 4, 5, 6, 7, 8, 9, 10}, {10, 10, 3, 3, 10, 10, 3, 3}};
		for (int mode = 1; mode <= 3; mode++) {
			// Key 2 opens the in-game menu on "another mode", which leads to the mode list.
			g.key(KEYCODE_2);
			assertEquals(103, g.state());
			g.key(KEYCODE_DPAD_CENTER);
			assertEquals(1, g.state());
			g.key(KEYCODE_DPAD_DOWN);
			g.key(KEYCODE_DPAD_CENTER);
			assertEquals(102, g.runUntilState(102));
			assertArrayEquals(expected[mode - 1], lengths(g));
			assertEquals(mode, g.get("gameMode"));
			// Mode 1 has 255 in free cell 3 where the other modes have an empty cell.
			assertEquals(mode == 1 ? 255 : 112, ints(g, "freeCells")[3]);
		}
		assertFalse(java.util.Arrays.deepEquals(normal, board(g)));
		// Key 1 opens the menu on "another problem": a new deal of the same mode.
		int[][] bumpy = board(g);
		g.key(KEYCODE_1);
		g.key(KEYCODE_DPAD_CENTER);
		assertEquals(102, g.runUntilState(102));
		assertArrayEquals(expected[2], lengths(g));
		assertFalse(java.util.Arrays.deepEquals(bumpy, board(g)));
	}

	@Test
	public void fixedProblemsByNumber() throws Exception {
		Harness g = start(4);
		assertEquals(104, g.state());
		// Each key's number is checked after it, so the steps build on each other: LEFT from No.1
		// wraps to 49991 and RIGHT comes back.
		int[] keys = {KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, KEYCODE_3, KEYCODE_3, KEYCODE_1, KEYCODE_DPAD_DOWN};
		int[] numbers = {10, 1, 49991, 1, 101, 201, 101, 102};
		for (int i = 0; i < keys.length; i++) {
			g.key(keys[i]);
			assertEquals(numbers[i], number(g));
		}
		// Value 2 is what a cleared problem stores (see getPackedValue after the win below), so
		// key 2 skips Nos. 1 and 2 to No.3.
		call(g, "setPackedValue", 1, 2);
		call(g, "setPackedValue", 2, 2);
		g.key(KEYCODE_2);
		assertEquals(3, number(g));
		g.key(KEYCODE_DPAD_UP);
		g.key(KEYCODE_DPAD_UP);
		g.key(KEYCODE_DPAD_CENTER);
		assertEquals(102, g.runUntilState(102));
		assertEquals(1, g.get("gameNumber"));
		int[][] first = board(g);
		// 0x3B is J♥: suit in the high digit, rank 11 in the low one.
		assertEquals(0x3B, first[0][6]);
		// Menu, another problem: No.50000 is the fixed layout.
		g.key(KEYCODE_1);
		g.key(KEYCODE_DPAD_CENTER);
		assertEquals(104, g.state());
		// From No.1, LEFT then UP reaches No.50000, which deals fixedDeals[0].
		g.key(KEYCODE_DPAD_LEFT);
		g.key(KEYCODE_DPAD_UP);
		g.key(KEYCODE_DPAD_CENTER);
		assertEquals(102, g.runUntilState(102));
		int[] fixed = ((int[][]) g.get("fixedDeals"))[0];
		int[][] t = board(g);
		assertArrayEquals(new int[] {7, 7, 7, 7, 6, 6, 6, 6}, lengths(g));
		// A fixed deal is laid column by column: cards 0 to 6 fill column 0, and columns 4 to 7
		// take 6 cards each.
		for (int i = 0, c = 0, r = 0; i < 52; i++) {
			assertEquals(fixed[i], t[c][r]);
			if (++r == (c < 4 ? 7 : 6)) {
				c++;
				r = 0;
			}
		}
	}

	@Test
	public void remappedNumberDealsItsSeed() throws Exception {
		Harness g = problemOne();
		// Each dealSeeds pair is a fixed number and the seed its Normal deal uses.
		int[] pair = ((int[][]) g.get("dealSeeds"))[0];
		g.set("gameNumber", pair[0]);
		call(g, "deal");
		int[][] mapped = board(g);
		// A Normal deal of the same seed lays the same cards row by row.
		g.set("gameMode", 0);
		g.set("gameCounted", false);
		g.set("dealSeed", (long) pair[1]);
		call(g, "deal");
		assertArrayEquals(mapped, board(g));
	}

	@Test
	public void movesByKeysAndTouch() {
		Harness g = problemOne();
		int[][] first = board(g);
		// Keys: pick up J♥, up to free cell 0, place; the aces it uncovered go home by themselves.
		g.key(KEYCODE_DPAD_CENTER);
		g.key(KEYCODE_DPAD_UP);
		g.key(KEYCODE_DPAD_CENTER);
		g.run(1000);
		assertEquals(0x3B, ints(g, "freeCells")[0]);
		// 0x31 and 0x41 are the aces of suits 3 and 4; 112 is an empty home pile.
		assertArrayEquals(new int[] {112, 112, 0x31, 0x41}, ints(g, "foundationTops"));
		assertEquals(1, g.get("moveCount"));
		// 6♠ (column 4) on K♥ (column 2) is refused and the card is put down.
		int[][] before = board(g);
		for (int i = 0; i < 4; i++) {
			g.key(KEYCODE_DPAD_RIGHT);
		}
		g.key(KEYCODE_DPAD_CENTER);
		g.key(KEYCODE_DPAD_LEFT);
		g.key(KEYCODE_DPAD_LEFT);
		g.key(KEYCODE_DPAD_CENTER);
		assertArrayEquals(before, board(g));
		assertEquals(false, g.get("selecting"));
		assertEquals(1, g.get("moveCount"));
		// Touch: a double tap sends 2♦ home; then 9♥ goes on 10♣ by two taps.
		tapBoard(g, 160, 160);
		tapBoard(g, 160, 160);
		assertEquals(0x42, ints(g, "foundationTops")[3]);
		tapBoard(g, 160, 140);
		tapBoard(g, 15, 130);
		assertEquals(0x39, top(g, 0));
		assertEquals(2, g.get("moveCount"));
		// A drag picks up where it is released: from column 7 across to 7♦ on column 6, then into
		// free cell 1.
		g.drag(295, 200, 256, 200);
		assertEquals(6, g.get("srcIndex"));
		tapBoard(g, 40, 40);
		assertEquals(0x47, ints(g, "freeCells")[1]);
		// Retry deals the same problem again.
		g.key(KEYCODE_SOFT_LEFT);
		assertEquals(0, g.get("moveCount"));
		assertArrayEquals(first, board(g));
	}

	/** Columns of the given cards; the rest of the board empty, the home piles as given. */
	static void lay(Harness g, int[] home, int[]... cols) {
		int[][] t = (int[][]) g.get("tableau");
		for (int c = 0; c < 8; c++) {
			java.util.Arrays.fill(t[c], 255);
			for (int r = 0; c < cols.length && r < cols[c].length; r++) {
				t[c][r] = cols[c][r];
			}
		}
		System.arraycopy(home, 0, (int[]) g.get("foundationTops"), 0, 4);
	}

	@Test
	public void runLimitHomePileAndWin() throws Exception {
		Harness g = problemOne();
		// Four cells full, no empty column: 8♥ 7♠ onto 9♠ is one card too many.
		int[] cells = (int[]) g.get("freeCells");
		// Kings in all four cells keep them full for the run-limit check.
		System.arraycopy(new int[] {0x1D, 0x2D, 0x3D, 0x4D}, 0, cells, 0, 4);
		lay(g, new int[] {0x18, 0x25, 0x35, 0x41}, new int[] {0x19, 0x38, 0x27}, new int[] {0x29},
				new int[] {0x1C}, new int[] {0x2C}, new int[] {0x3C}, new int[] {0x4C}, new int[] {0x1B}, new int[] {0x2B});
		g.key(KEYCODE_DPAD_CENTER);
		// Center on column 0 takes all three cards, 9♣ 8♥ 7♠, as one selection.
		assertEquals(3, g.get("selectedCount"));
		g.key(KEYCODE_DPAD_RIGHT);
		g.key(KEYCODE_DPAD_CENTER);
		assertTrue("not enough free spaces", (Boolean) g.get("waitingForKey"));
		assertEquals(1, lengths(g)[1]);
		// A tap closes the message and picks up nothing.
		tapBoard(g, 20, 150);
		assertFalse((Boolean) g.get("waitingForKey"));
		assertFalse((Boolean) g.get("selecting"));
		// With one free cell the run of two goes (the selection of three is cut at the 9).
		cells[3] = 112;
		g.key(KEYCODE_DPAD_LEFT);
		g.key(KEYCODE_DPAD_CENTER);
		g.key(KEYCODE_DPAD_RIGHT);
		g.key(KEYCODE_DPAD_CENTER);
		assertArrayEquals(new int[] {0x29, 0x38, 0x27}, java.util.Arrays.copyOf(board(g)[1], 3));
		// The cursor on a home pile places the held card: 9♣ onto 8♣.
		g.key(KEYCODE_DPAD_LEFT);
		g.key(KEYCODE_DPAD_CENTER);
		g.key(KEYCODE_DPAD_UP);
		g.key(KEYCODE_DPAD_RIGHT);
		// Cursor 4 is the first home pile, just past free cells 0 to 3.
		assertEquals(4, g.get("cellCursor"));
		g.key(KEYCODE_DPAD_CENTER);
		assertEquals(0x19, ints(g, "foundationTops")[0]);
		assertEquals(0, lengths(g)[0]);
		// Win: the last king goes home by a double confirm; the clear panel waits for a key, then
		// the mode's records show and the problem counts as cleared.
		java.util.Arrays.fill(cells, 112);
		lay(g, new int[] {0x1D, 0x2D, 0x3D, 0x4C}, new int[] {0x4D});
		g.set("cursorRow", 0);
		g.set("columnCursor", 0);
		g.key(KEYCODE_DPAD_CENTER);
		g.key(KEYCODE_DPAD_CENTER);
		g.run(500);
		assertTrue((Boolean) g.get("waitingForKey"));
		g.run(3000);
		g.key(KEYCODE_DPAD_LEFT);
		assertEquals(5, g.runUntilState(5));
		// Level 4 is the records of the fixed problems.
		assertEquals(4, g.get("rankingLevel"));
		// No.1 now holds value 2, cleared.
		assertEquals(2, call(g, "getPackedValue", 1));
		assertFalse((Boolean) g.get("hasSavedGame"));
	}

	@Test
	public void saveAndContinue() throws Exception {
		Harness g = problemOne();
		// A played board: J♥ in free cell 0, one move.
		((int[][]) g.get("tableau"))[0][6] = 255;
		((int[]) g.get("freeCells"))[0] = 0x3B;
		g.set("moveCount", 1);
		int[][] played = board(g);
		// '#' saves and continues: "Saved!" waits for a key, which closes it and picks up nothing.
		g.key(KEYCODE_POUND);
		assertTrue((Boolean) g.get("waitingForKey"));
		assertTrue((Boolean) g.get("hasSavedGame"));
		g.key(KEYCODE_DPAD_CENTER);
		assertEquals(102, g.state());
		assertFalse((Boolean) g.get("selecting"));
		// The ﾒﾆｭｰ soft key opens the in-game menu, back closes it.
		g.key(KEYCODE_SOFT_RIGHT);
		assertEquals(105, g.state());
		g.key(KEYCODE_SOFT_RIGHT);
		assertEquals(102, g.state());
		// Menu: save and go to the title; Continue brings the same game back.
		g.key(KEYCODE_SOFT_RIGHT);
		// The fourth menu item saves and goes to the title.
		for (int i = 0; i < 3; i++) {
			g.key(KEYCODE_DPAD_DOWN);
		}
		g.key(KEYCODE_DPAD_CENTER);
		assertEquals(0, g.state());
		int seconds = (Integer) g.get("playTimeMillis");
		// A new game over the saved one asks first; No goes back to the mode list.
		g.key(KEYCODE_DPAD_CENTER);
		g.key(KEYCODE_DPAD_CENTER);
		// State 14 is the yes/no question; SOFT_RIGHT answers No.
		assertEquals(14, g.state());
		g.key(KEYCODE_SOFT_RIGHT);
		assertEquals(1, g.state());
		g.key(KEYCODE_SOFT_RIGHT);
		assertEquals(0, g.state());
		// Continue is the second item on the title.
		g.key(KEYCODE_DPAD_DOWN);
		g.key(KEYCODE_DPAD_CENTER);
		assertEquals(102, g.state());
		assertArrayEquals(played, board(g));
		assertEquals(1, g.get("moveCount"));
		assertEquals(0x3B, ints(g, "freeCells")[0]);
		assertTrue((Integer) g.get("playTimeMillis") >= seconds);
		// The saved game is read back by the next start of the app.
		g.key(KEYCODE_1);
		for (int i = 0; i < 3; i++) {
			g.key(KEYCODE_DPAD_DOWN);
		}
		g.key(KEYCODE_DPAD_CENTER);
		// Tearing the activity down makes the next Harness read the game back from the kept files.
		g.controller.pause().stop().destroy();
		Harness h = new Harness();
		h.runUntilState(0);
		h.run(1500);
		h.key(KEYCODE_DPAD_CENTER);
		h.key(KEYCODE_DPAD_DOWN);
		h.key(KEYCODE_DPAD_CENTER);
		assertEquals(102, h.state());
		assertArrayEquals(played, board(h));
		assertEquals(1, h.get("moveCount"));
		// Home during a game leaves the activity running.
		h.controller.userLeaving();
		assertFalse(h.activity.isFinishing());
	}
}
