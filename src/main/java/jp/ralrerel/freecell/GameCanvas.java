package jp.ralrerel.freecell;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;

/**
 * Drawing target of the game, in the style of a phone Graphics: a current colour and font size,
 * rectangles, baseline text and images, all in logical pixels.
 * <p>
 * Built from an ImageBuffer alone it draws into that image 1:1. Built with a SurfaceHolder it is
 * the screen: it draws into the back buffer through the viewport set by setViewport, and shows
 * the whole back buffer on the surface when a frame ends (beginDraw/endDraw). The game thread
 * draws; the UI thread polls isLocked before it handles a touch, and draws buttons itself only
 * when no frame is open. Drawing calls are synchronized so the two threads never share the
 * Canvas at the same moment.
 */
class GameCanvas {
	private static final int DEFAULT_COLOR = 0xFF000000;
	private static final int DEFAULT_FONT_SIZE = 12;

	private ImageBuffer target;
	private SurfaceHolder holder;
	private Canvas canvas;

	private Paint fillPaint = new Paint();
	private Paint textPaint = new Paint();
	private Paint imagePaint = new Paint();
	private Rect srcRect = new Rect();
	private RectF dstRect = new RectF();

	private int fontSize;

	/** True from beginDraw until endDraw, forceUnlock or reset. Read by the UI thread. */
	private volatile boolean locked;

	/**
	 * Draws straight into target, 1 unit = 1 pixel. Nothing is shown anywhere; beginDraw and
	 * endDraw only mark the lock.
	 */
	public GameCanvas(ImageBuffer target) {
		this(target, null);
	}

	/**
	 * The screen canvas: draws into backBuffer (the physical surface size) and shows it on holder
	 * at the end of each frame. activity is the owner; drawing needs nothing from it.
	 */
	public GameCanvas(ImageBuffer backBuffer, SurfaceHolder holder, FreeCell activity) {
		this(backBuffer, holder);
	}

	private GameCanvas(ImageBuffer target, SurfaceHolder holder) {
		this.target = target;
		this.holder = holder;
		// All drawing goes into the target image; the surface only ever receives a copy of it in
		// show.
		canvas = new Canvas(target.bitmap);
		fillPaint.setAntiAlias(false);
		fillPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		// Pixel art is scaled without filtering, so sprite sheets do not bleed into neighbours.
		imagePaint.setFilterBitmap(false);
		setColor(DEFAULT_COLOR);
		setFontSize(DEFAULT_FONT_SIZE);
	}

	/**
	 * Sets the transform phys = origin + (logical + scroll) * scale for x and y.
	 */
	public synchronized void setViewport(int originX, int originY, int scrollX, int scrollY, float scale) {
		// setScale followed by postTranslate gives phys = logical * scale + origin + scroll *
		// scale. For example, origin 40, scroll -10 and scale 2 put logical x 50 at 40 + (50 - 10)
		// * 2 = 120.
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		m.postTranslate(originX + scrollX * scale, originY + scrollY * scale);
		canvas.setMatrix(m);
	}

	// ---------- frames ----------

	/**
	 * Opens a frame: isLocked is true until endDraw. Calling it while a frame is open keeps it
	 * open (there is no nesting count).
	 */
	public void beginDraw() {
		// Only a volatile write, with no lock taken, so the UI thread can poll isLocked while the
		// game thread is inside a drawing call.
		locked = true;
	}

	/**
	 * Shows the back buffer on the surface and closes the frame. Without an open frame it just
	 * shows the buffer.
	 */
	public void endDraw() {
		// The lock is cleared only after the copy is on the surface, so the UI thread cannot draw
		// its buttons while a frame is still being shown.
		show();
		locked = false;
	}

	public boolean isLocked() {
		return locked;
	}

	/**
	 * Clears the lock without showing anything, for a frame that was never closed.
	 */
	public void forceUnlock() {
		locked = false;
	}

	/**
	 * The surface was made again: shows the whole back buffer on it.
	 */
	public void resume() {
		show();
	}

	/**
	 * Asks for the whole screen to be shown for the next frames. Every show here copies the whole
	 * back buffer, so this shows it once now when no frame is open; an open frame shows it at its
	 * endDraw. frames is the number of frames the screen is shown in full.
	 */
	public void invalidate(int frames) {
		if (!locked) {
			show();
		}
	}

	/**
	 * Colour black and font size 12 again; a frame left open is shown and closed.
	 */
	public void reset() {
		// A frame left open is shown first, so its drawing is not lost when the defaults come
		// back.
		if (locked) {
			endDraw();
		}
		setColor(DEFAULT_COLOR);
		setFontSize(DEFAULT_FONT_SIZE);
	}

	/**
	 * Copies the back buffer to the surface. Skipped for an image canvas, while the surface is
	 * destroyed, and when the holder gives no canvas (as before the surface exists).
	 */
	private void show() {
		if (holder == null || FreeCellView.destroyed) {
			return;
		}
		Canvas screen = null;
		try {
			// lockCanvas is taken outside the monitor, so waiting for the surface never holds up
			// the game thread's drawing calls.
			screen = holder.lockCanvas();
			if (screen != null) {
				// Holds the monitor of the drawing calls, so the game thread cannot draw into the
				// back buffer halfway through this copy.
				synchronized (this) {
					// Copied at (0, 0) with no matrix, because the back buffer already has the
					// physical size of the surface.
					screen.drawBitmap(target.bitmap, 0, 0, null);
				}
			}
		} catch (Exception e) {
		} finally {
			// The surface is released and posted even when the copy throws, as long as a canvas
			// was given.
			if (screen != null) {
				try {
					holder.unlockCanvasAndPost(screen);
				} catch (Exception e) {
				}
			}
		}
	}

	// ---------- state ----------

	/**
	 * argb keeps its alpha, so a translucent colour blends over what is below.
	 */
	public synchronized void setColor(int argb) {
		fillPaint.setColor(argb);
		textPaint.setColor(argb);
	}

	public synchronized void setFontSize(int size) {
		fontSize = size;
		textPaint.setTextSize(size);
	}

	public int getFontSize() {
		return fontSize;
	}

	/**
	 * Font descent below the baseline, in logical pixels.
	 */
	public synchronized int getFontDescent() {
		// Rounded to the nearest logical pixel; for example, a descent of 2.6 gives 3.
		return Math.round(textPaint.descent());
	}

	/**
	 * Width of one line of text at the current font size, in logical pixels.
	 */
	public synchronized int stringWidth(String s) {
		if (s == null) {
			return 0;
		}
		// Rounded up, so a measured width is never narrower than the text as drawn; for example,
		// 30.2 gives 31.
		return (int) Math.ceil(textPaint.measureText(s));
	}

	// ---------- drawing ----------

	public synchronized void fillRect(int x, int y, int w, int h) {
		// A zero or negative width or height draws nothing.
		if (w <= 0 || h <= 0) {
			return;
		}
		canvas.drawRect(x, y, x + w, y + h, fillPaint);
	}

	/**
	 * One-pixel outline covering (w+1)x(h+1) pixels from (x, y), as phone Graphics do.
	 */
	public synchronized void drawRect(int x, int y, int w, int h) {
		// Unlike fillRect, a width or height of 0 still draws: w = 0, h = 0 gives a single pixel.
		if (w < 0 || h < 0) {
			return;
		}
		// The top and bottom rows take the corners; the sides cover only y + 1 to y + h - 1. With
		// a translucent colour, no pixel is blended twice.
		canvas.drawRect(x, y, x + w + 1, y + 1, fillPaint);
		canvas.drawRect(x, y + h, x + w + 1, y + h + 1, fillPaint);
		canvas.drawRect(x, y + 1, x + 1, y + h, fillPaint);
		canvas.drawRect(x + w, y + 1, x + w + 1, y + h, fillPaint);
	}

	/**
	 * One line of text; y is the baseline.
	 */
	public synchronized void drawString(String s, int x, int y) {
		if (s == null) {
			return;
		}
		canvas.drawText(s, x, y, textPaint);
	}

	public synchronized void drawImage(ImageBuffer img, int x, int y) {
		if (img == null || img.bitmap == null) {
			return;
		}
		canvas.drawBitmap(img.bitmap, x, y, imagePaint);
	}

	/**
	 * Draws the w x h part of img at (sx, sy) to (dx, dy).
	 */
	public synchronized void drawRegion(ImageBuffer img, int dx, int dy, int sx, int sy, int w, int h) {
		drawPart(img, dx, dy, sx, sy, w, h, imagePaint);
	}

	/**
	 * drawRegion with an alpha of 0 (invisible) to 255 (opaque).
	 */
	public synchronized void drawImageAlpha(ImageBuffer img, int dx, int dy, int sx, int sy, int w, int h, int alpha) {
		// A copy, so the shared imagePaint keeps full alpha; alpha is clamped, so 300 becomes 255
		// and -5 becomes 0.
		Paint p = new Paint(imagePaint);
		p.setAlpha(Math.max(0, Math.min(255, alpha)));
		drawPart(img, dx, dy, sx, sy, w, h, p);
	}

	private void drawPart(ImageBuffer img, int dx, int dy, int sx, int sy, int w, int h, Paint p) {
		if (img == null || img.bitmap == null || w <= 0 || h <= 0) {
			return;
		}
		// srcRect and dstRect are shared fields; drawPart is called only from synchronized
		// methods, so they are never filled by two threads at once.
		srcRect.set(sx, sy, sx + w, sy + h);
		// Same size as the source: the copy is 1:1 in logical pixels, and the canvas matrix does
		// any scaling.
		dstRect.set(dx, dy, dx + w, dy + h);
		canvas.drawBitmap(img.bitmap, srcRect, dstRect, p);
	}
}
