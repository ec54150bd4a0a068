package jp.ralrerel.freecell;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * An image file among the raw resources, found by its file name ("Title.gif"). load reads its
 * bytes and createImage decodes them. Neither throws: a missing or undecodable file gives a null
 * image.
 */
class ImageResource {
	private String name;
	private byte[] data;

	ImageResource(String name) {
		this.name = name;
	}

	/**
	 * Reads the bytes through SaveData.openRawStream. When that opened the "-i2x" form
	 * (ResourceLoader.encoded), nothing is kept: no decoder for that form exists here.
	 */
	public void load() {
		// Cleared first, so a failed load never leaves the bytes of an earlier load behind.
		data = null;
		InputStream in = SaveData.openRawStream(name);
		if (in == null) {
			return;
		}
		try {
			// encoded is a shared static written by the openRawStream call above, so it is read
			// right after that call, before any other resource is opened.
			if (!ResourceLoader.encoded) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Read in 4096-byte chunks until end of stream, because the length is not known up
				// front.
				byte[] buff = new byte[4096];
				int n;
				while ((n = in.read(buff)) != -1) {
					out.write(buff, 0, n);
				}
				data = out.toByteArray();
			}
		} catch (Exception e) {
			// A read that fails partway keeps nothing, not the bytes read so far.
			data = null;
		}
		// The stream is closed on every path, including after a failed read.
		try {
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Decodes the loaded bytes (PNG or GIF) at their own size, or returns null.
	 */
	public ImageBuffer createImage() {
		if (data == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Without inScaled = false, the decoder could scale for screen density. Keeping the file's
		// own size keeps sprite-sheet offsets in pixels right.
		opts.inScaled = false;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		if (b == null) {
			return null;
		}
		return new ImageBuffer(b);
	}
}
