package jp.ralrerel.freecell;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Does the device's part for the game under Robolectric: a surface for the view, focus, the
 * main looper, key and touch events, the music source; and reads the view's fields back.
 */
class Harness {
	final ActivityController<FreeCell> controller;
	final FreeCell activity;
	final FreeCellView view;
	final List<Intent> intents = new ArrayList<Intent>();

	Harness() {
		// The music's source is opened anew on each load, so every source gets the tone's length.
		// Robolectric's player schedules a looping tune's next end twice; the end drops one of them.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// A 2000 ms tune with no preparation delay.
			ShadowMediaPlayer.MediaInfo tone = new ShadowMediaPlayer.MediaInfo(2000, 0);
			tone.scheduleEventAtOffset(2000, (player, shadow) -> shadow.getHandler().removeMessages(ShadowMediaPlayer.MEDIA_EVENT));
			return tone;
		});
		// setup runs the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(FreeCell.class).setup();
		activity = controller.get();
		// A window opens in the orientation the activity asked for in onCreate.
		turnIfRequested();
		ViewGroup content = activity.findViewById(android.R.id.content);
		view = (FreeCellView) content.getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			// Each callback gets surfaceCreated and then the size, in the order a device gives
			// them.
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		// A window that gains focus hands it to its focusable view, which then takes the keys.
		view.requestFocus();
	}

	/** Lets the game thread run for ms of real time while the main looper keeps pace. */
	void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			// Looper time and real time advance together in 10 ms steps, so main-thread work keeps
			// pace with the game thread.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the run early.
				return;
			}
			if (turnIfRequested()) {
				// The surface takes the new size.
				shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
			}
			Intent started;
			// Drains every started intent, so each is recorded once; each one is also printed to
			// the test log.
			while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
				intents.add(started);
				System.out.println("intent: " + started.getAction() + " " + started.getDataString());
			}
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * The device turns when the activity asks for the other orientation: the configuration
	 * changes (FreeCell handles it itself). Returns whether it turned.
	 */
	private boolean turnIfRequested() {
		int requested = activity.getRequestedOrientation();
		boolean land = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && !land
				|| requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && land) {
			// The qualifier is added to the current ones, flipping only the orientation.
			RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
			// A configuration change, not a recreate, because the activity handles orientation
			// itself.
			controller.configurationChange();
			// Runs what the change posted before the surface is resized.
			shadowOf(Looper.getMainLooper()).idle();
			return true;
		}
		return false;
	}

	/** Runs until the view's state is the given one, for at most 10 s; returns the state then. */
	int runUntilState(int wanted) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end && state() != wanted) {
			run(20);
		}
		// Returns the state reached, so the caller's assert shows it even after a timeout.
		return state();
	}

	int state() {
		return (Integer) get("state");
	}

	void key(int code) {
		// A down with repeat 0 from the default source. It is held 60 ms, and the 200 ms after the
		// up lets the game act on it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		run(60);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		run(200);
	}

	/** Presses a key from the given source (InputDevice.SOURCE_GAMEPAD for a pad), holds it ms. */
	void key(int code, int source, long ms) {
		long now = SystemClock.uptimeMillis();
		// The arguments are repeat 0, meta 0 and device id -1, then scan code, flags and the given
		// source.
		activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, -1, 0, 0, source));
		run(ms);
		// The up keeps the down time of its press, as a device sends it.
		activity.dispatchKeyEvent(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0, 0, -1, 0, 0, source));
		run(200);
	}

	/** A trackball event: ACTION_DOWN or ACTION_UP for its button, ACTION_MOVE by dx, dy. */
	void ball(int action, float dx, float dy) {
		long now = SystemClock.uptimeMillis();
		// For a trackball, x and y carry the move dx and dy.
		MotionEvent event = MotionEvent.obtain(now, now, action, dx, dy, 0);
		event.setSource(InputDevice.SOURCE_TRACKBALL);
		activity.dispatchTrackballEvent(event);
		event.recycle();
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		// Sent to the view itself, so x and y are in view pixels.
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		run(60);
		touch(MotionEvent.ACTION_UP, x, y);
		run(200);
	}

	void drag(float x1, float y1, float x2, float y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		run(60);
		touch(MotionEvent.ACTION_MOVE, x2, y2);
		run(60);
		touch(MotionEvent.ACTION_UP, x2, y2);
		run(200);
	}

	Object get(String name) {
		try {
			Field f = FreeCellView.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(view);
		} catch (ReflectiveOperationException e) {
			// A misspelt field fails the test instead of reading as null.
			throw new AssertionError(e);
		}
	}

	void set(String name, Object value) {
		try {
			Field f = FreeCellView.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(view, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
