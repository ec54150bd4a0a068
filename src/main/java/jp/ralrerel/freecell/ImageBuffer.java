package jp.ralrerel.freecell;

import android.graphics.Bitmap;

/**
 * An image held in an ARGB_8888 Bitmap. Sizes are the bitmap's own pixels: logical pixels for
 * the game's art and its 240x240 images, physical pixels for the screen's back buffer.
 */
class ImageBuffer {
	/**
	 * Null after dispose. GameCanvas skips a null bitmap, but getWidth and getHeight need one.
	 */
	public Bitmap bitmap;

	ImageBuffer(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * An opaque image, black all over.
	 */
	public static ImageBuffer create(int w, int h) {
		return create(w, h, false);
	}

	/**
	 * An image that starts fully transparent when transparent is true, opaque black otherwise.
	 * A size under 1 is taken as 1, since a Bitmap cannot be empty.
	 */
	public static ImageBuffer create(int w, int h, boolean transparent) {
		// For example, create(0, 5) gives a 1x5 image.
		Bitmap b = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
		if (!transparent) {
			// A new ARGB_8888 bitmap starts with every pixel transparent, so only the opaque case
			// is filled.
			b.eraseColor(0xFF000000);
		}
		return new ImageBuffer(b);
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	/**
	 * Frees the bitmap; the image must not be drawn afterwards.
	 */
	public void dispose() {
		// A second dispose does nothing.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
