/*
 * Stores binary save data in private app files named base plus ".dat", read and patched at byte
 * offsets. Writing takes two steps: beginWrite records the file and offset and returns a stream
 * over a memory buffer, then flushBuffer splices that buffer into the file at the offset and keeps
 * the bytes before and after. The pending write lives in static fields, so only one write can be
 * open at a time, and flushBuffer must follow its beginWrite. Reads copy up to 1 MiB from an
 * offset into memory, and openRawStream opens bundled raw resources.
 */
package jp.ralrerel.freecell;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class SaveData {
	private static String fileBaseName;
	private static int writeOffset;
	private static ByteArrayOutputStream writeBuffer;
	
	public static void flushBuffer() {
		try {
			byte[] rBuff = new byte[0x100000];
			byte[] wBuff = writeBuffer.toByteArray();

			// Example: an offset of 10 and 4 new bytes give savedEof 14, and the file is rewritten
			// as its first 10 bytes, the 4 new ones, then its old bytes from 14 to the end.
			int savedEof = writeOffset + wBuff.length;
			String fileName = fileBaseName + ".dat";
			
			InputStream in = FreeCellView.appContext.openFileInput(fileName);
    		int maxSize = in.read(rBuff, 0, rBuff.length);
    		in.close();
    		
    		OutputStream os = FreeCellView.appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
    		if (writeOffset > 0) {
    			os.write(rBuff, 0, writeOffset);
    		}
    		os.write(wBuff);
    		// When the new bytes reach or pass the old end, no tail is kept and the file grows.
    		if (savedEof < maxSize) {
    			for (int j = savedEof, k = 0; j < maxSize; j++, k++) {
    				rBuff[k] = rBuff[j];
    			}
    			os.write(rBuff, 0, maxSize - savedEof);
    		}
    		os.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes a zero-filled file of size bytes only when the file cannot be opened; an existing
	 * file is left alone whatever its length.
	 */
	public static void createFileIfMissing(String baseName, int size) {
		String fileName = baseName + ".dat";
		try {
			try {
    			// OPENを試みる
    			InputStream in = FreeCellView.appContext.openFileInput(fileName);
    			in.close();
    		} catch (FileNotFoundException e1) {
    			OutputStream os = FreeCellView.appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
    			
    			// ---------- 初期化 -----------
    	        byte[] bytes = new byte[size];
    	        for (int i = 0 ; i < bytes.length; ++i) {
    	            bytes[i] = 0;
    	        }
    	        // ---------- 初期化 -----------
    	        
    			os.write(bytes, 0, bytes.length);
    			os.close();
    		}
    	} catch (Exception e) {
    	}
  	}
	
	public static DataInputStream openReadStream(String baseName, int offset) {
		try {
			byte[] buff = new byte[0x100000];
			String fileName = baseName + ".dat";
			InputStream in = FreeCellView.appContext.openFileInput(fileName);
			// The returned stream always spans the full 1 MiB buffer, so bytes past the file's end
			// read as zeros. Any exception returns null.
			in.skip(offset);
			in.read(buff, 0, buff.length);
    		in.close();
    		return new DataInputStream(new ByteArrayInputStream(buff));
		} catch (Exception e) {
		}
    	return null;
  	}
	
	public static DataOutputStream beginWrite(String baseName, int offset) {
		fileBaseName = baseName;
		writeOffset = offset;
		writeBuffer = new ByteArrayOutputStream();
		return new DataOutputStream(writeBuffer);
	}
	
    public static InputStream openRawStream(String path) {
    	try {
	    	// First tries the name with "-i2x." in place of every dot, so "card.png" becomes
	    	// "card-i2x.png", and records in ResourceLoader.encoded which form was found. If
	    	// neither form resolves, opening the resource throws and null is returned.
	    	int resId = ResourceIds.lookup(path.replaceAll("\\.", "-i2x\\."));
	    	if (resId != -1) {
	    		ResourceLoader.encoded = true;
	    	} else {
		    	resId = ResourceIds.lookup(path);
		    	ResourceLoader.encoded = false;
	    	}
	    	return FreeCellView.appContext.getResources().openRawResource(resId);	    	
    	} catch (Exception e) {
    		return null;
    	}
   }
}
