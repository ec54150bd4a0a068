package jp.ralrerel.freecell;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.EditText;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the game under Robolectric for a person to play: it does the device's part (a surface,
 * the main looper, key and touch events, the music source) and reads commands from standard
 * input: key NAME, tap X Y, drag X1 Y1 X2 Y2, text WORDS, wait MS, shot FILE.png, quit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Play.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private FreeCell activity;
	private FreeCellView view;

	@Test
	public void play() throws Exception {
		// The music's source is opened anew on each load, so every source gets the tone's length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		activity = Robolectric.buildActivity(FreeCell.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		view = (FreeCellView) content.getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		// A window that gains focus hands it to its focusable view, which then takes the keys.
		view.requestFocus();
		System.out.println("ready: surface " + view.getWidth() + "x" + view.getHeight());
		run(1500);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#")) {
				continue;
			}
			if (w[0].equals("quit")) {
				break;
			} else if (w[0].equals("key")) {
				int code = KeyEvent.keyCodeFromString("KEYCODE_" + w[1]);
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				run(60);
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			} else if (w[0].equals("tap")) {
				touch(MotionEvent.ACTION_DOWN, w[1], w[2]);
				run(60);
				touch(MotionEvent.ACTION_UP, w[1], w[2]);
			} else if (w[0].equals("drag")) {
				touch(MotionEvent.ACTION_DOWN, w[1], w[2]);
				run(60);
				touch(MotionEvent.ACTION_MOVE, w[3], w[4]);
				run(60);
				touch(MotionEvent.ACTION_UP, w[3], w[4]);
			} else if (w[0].equals("text")) {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				EditText field = dialog == null ? null : findEditText((ViewGroup) dialog.getWindow().getDecorView());
				if (field == null) {
					System.out.println("no text dialog is open");
				} else {
					field.setText(line.trim().substring(4).trim());
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				}
			} else if (w[0].equals("wait")) {
				run(Long.parseLong(w[1]));
				continue;
			} else if (w[0].equals("shot")) {
				Field f = FreeCellView.class.getDeclaredField("backBuffer");
				f.setAccessible(true);
				try (FileOutputStream out = new FileOutputStream(w[1])) {
					((ImageBuffer) f.get(view)).bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("wrote " + w[1]);
				continue;
			} else {
				System.out.println("unknown command: " + line);
				continue;
			}
			run(200);
		}
		activity.finish();
		run(100);
	}

	private void touch(int action, String x, String y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, Float.parseFloat(x), Float.parseFloat(y), 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static EditText findEditText(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof EditText) {
				return (EditText) group.getChildAt(i);
			}
			if (group.getChildAt(i) instanceof ViewGroup) {
				EditText found = findEditText((ViewGroup) group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Lets the game thread run for ms of real time while the main looper keeps pace. */
	private void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
			Intent started;
			while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
				System.out.println("intent: " + started.getAction() + " " + started.getDataString());
			}
		} while (System.currentTimeMillis() < end);
	}
}
