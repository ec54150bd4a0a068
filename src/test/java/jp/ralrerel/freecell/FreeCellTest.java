package jp.ralrerel.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeCellTest {

	private static Object field(Object o, String name) throws Exception {
		Field f = FreeCellView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** FreeCell starts, its view gets a surface, the game thread runs and draws the title. */
	@Test
	public void startsAndDrawsTheTitle() throws Exception {
		FreeCell activity = Robolectric.buildActivity(FreeCell.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		FreeCellView view = (FreeCellView) content.getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());

		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end && (int) field(view, "state") != 0) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(0, (int) field(view, "state"));
		Thread.sleep(500);

		int navy = BitmapFactory.decodeResource(activity.getResources(), R.raw.title).getPixel(120, 200);
		Bitmap shown = ((ImageBuffer) field(view, "backBuffer")).bitmap;
		int count = 0;
		for (int y = 0; y < shown.getHeight(); y += 2) {
			for (int x = 0; x < shown.getWidth(); x += 2) {
				if (shown.getPixel(x, y) == navy) {
					count++;
				}
			}
		}
		assertTrue("title drawn into the back buffer", count > 1000);
	}
}
