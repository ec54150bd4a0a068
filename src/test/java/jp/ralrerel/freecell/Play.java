/*
 * Runs one JUnit test under Robolectric that links the app's files folder to a folder kept between
 * runs, starts the game through Harness, and then drives it from standard input. Each input line
 * is split into words. The first word picks an action: a key, a trackball or touch event on the
 * view, text typed into the latest dialog, a timed wait, or a PNG snapshot of the back buffer. The
 * loop stops on quit or end of input, and then the activity is finished.
 */
package jp.ralrerel.freecell;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the game under Robolectric for a person to play (README, "Play"). Harness does the
 * device's part; this reads the commands from standard input: key NAME, pad NAME,
 * hold NAME MS, ball DX DY, ball press, tap X Y,
 * drag X1 Y1 X2 Y2, text WORDS, wait MS, shot FILE.png, quit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

	/**
	 * Runs the test through JUnitCore so it can be started as a plain program; each failure's
	 * trace is printed and the exit status is 0 only if all passed.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Play.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void play() throws Exception {
		// The app's files stay between runs in the folder the build names (target/files), as on a phone.
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		File kept = new File(System.getProperty("freecell.files"));
		kept.mkdirs();
		// The files folder is deleted first because Files.createSymbolicLink throws if anything is
		// already at that path.
		files.delete();
		Files.createSymbolicLink(files.toPath(), kept.getAbsoluteFile().toPath());
		Harness game = new Harness();
		System.out.println("ready: surface " + game.view.getWidth() + "x" + game.view.getHeight());
		// The game runs for 1500 ms before the first command is read.
		game.run(1500);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			// A blank line splits to a single empty word, so it is skipped here along with lines
			// starting with '#'.
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#")) {
				continue;
			}
			if (w[0].equals("quit")) {
				break;
			} else if (w[0].equals("key")) {
				// Names are KeyEvent names without their prefix, so "key DPAD_CENTER" sends
				// KEYCODE_DPAD_CENTER.
				game.key(KeyEvent.keyCodeFromString("KEYCODE_" + w[1]));
			} else if (w[0].equals("pad")) {
				game.key(KeyEvent.keyCodeFromString("KEYCODE_" + w[1]), InputDevice.SOURCE_GAMEPAD, 60);
			} else if (w[0].equals("hold")) {
				game.key(KeyEvent.keyCodeFromString("KEYCODE_" + w[1]), InputDevice.SOURCE_KEYBOARD, Long.parseLong(w[2]));
			} else if (w[0].equals("ball")) {
				// A press is a down event, 60 ms of running, then an up event, all with no motion.
				if (w[1].equals("press")) {
					game.ball(MotionEvent.ACTION_DOWN, 0, 0);
					game.run(60);
					game.ball(MotionEvent.ACTION_UP, 0, 0);
				} else {
					game.ball(MotionEvent.ACTION_MOVE, Float.parseFloat(w[1]), Float.parseFloat(w[2]));
				}
				game.run(200);
			} else if (w[0].equals("tap")) {
				game.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
			} else if (w[0].equals("drag")) {
				game.drag(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]),
						Float.parseFloat(w[4]));
			} else if (w[0].equals("text")) {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				EditText field = dialog == null ? null : findEditText((ViewGroup) dialog.getWindow().getDecorView());
				if (field == null) {
					System.out.println("no text dialog is open");
				} else {
					// Takes the raw line after the four-letter word, so inner spaces survive:
					// "text  a b" gives "a b".
					field.setText(line.trim().substring(4).trim());
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					game.run(200);
				}
			} else if (w[0].equals("wait")) {
				game.run(Long.parseLong(w[1]));
			} else if (w[0].equals("shot")) {
				try (FileOutputStream out = new FileOutputStream(w[1])) {
					((ImageBuffer) game.get("backBuffer")).bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("wrote " + w[1]);
			} else {
				System.out.println("unknown command: " + line);
			}
		}
		// Running 100 ms after finish lets the activity handle its shutdown before the test
		// returns.
		game.activity.finish();
		game.run(100);
	}

	/**
	 * Depth-first search in child order that returns the first EditText found, or null when the
	 * tree has none.
	 */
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
}
