/*
 * Starts the game under Robolectric through Harness and checks that the title art reaches the
 * screen's back buffer, and that recreating the activity ends the old game thread.
 */
package jp.ralrerel.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeCellTest {

	/** FreeCell starts, its view gets a surface, the game thread runs and draws the title. */
	@Test
	public void startsAndDrawsTheTitle() throws Exception {
		Harness game = new Harness();
		assertEquals(0, game.runUntilState(0));
		game.run(500);

		// The reference colour is one pixel of the title art, decoded straight from its raw
		// resource.
		int navy = BitmapFactory.decodeResource(game.activity.getResources(), R.raw.title).getPixel(120, 200);
		Bitmap shown = ((ImageBuffer) game.get("backBuffer")).bitmap;
		// Every second pixel in each direction is sampled, a quarter of the buffer, so over 1000
		// hits means a large area was drawn.
		int count = 0;
		for (int y = 0; y < shown.getHeight(); y += 2) {
			for (int x = 0; x < shown.getWidth(); x += 2) {
				if (shown.getPixel(x, y) == navy) {
					count++;
				}
			}
		}
		assertTrue("title drawn into the back buffer", count > 1000);

		// A recreated activity ends the old view's game loop
		Thread old = (Thread) game.get("gameThread");
		game.controller.recreate();
		// The join is bounded at 5 s, so a loop that never ends fails the assert below instead of
		// hanging the test.
		old.join(5000);
		assertFalse(old.isAlive());
	}
}
