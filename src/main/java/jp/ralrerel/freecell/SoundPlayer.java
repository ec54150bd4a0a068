/*
 * Wraps one MediaPlayer per sound slot, keeping four players in a static array indexed by
 * soundIndex, so instances with the same index share one player. create sets the slot, and
 * loadSound resets the player and prepares a raw resource on it. play, volume, looping and pause
 * are skipped while the player is disabled or unloaded.
 */
package jp.ralrerel.freecell;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

class SoundPlayer {
	private static MediaPlayer[] players = new MediaPlayer[4];
	private boolean disabled;
	public  int soundIndex;
	
	MediaPlayer player;
    private long lastPlayTime;

	public static SoundPlayer create(int i) {
		SoundPlayer p = new SoundPlayer();
		p.soundIndex = i;

		return p;
	}
	
	/**
	 * Example: of two calls 20 ms apart, only the first restarts the sound from its beginning.
	 */
	public void play() {
		if (!disabled && player != null && !FreeCell.inBackground) {
			long time = System.currentTimeMillis();
	    	if (time - lastPlayTime < 30) { // Anti Chattering
	    		return;
	    	}
			player.seekTo(0);
			player.start();
	    	lastPlayTime = time;
		}
	}
	
	public void setLooping(boolean loop) {
		if (!disabled && player != null) {
			player.setLooping(loop);
		}
	}
	
    public void loadSound(MldResource res) {
    	// soundIndex must be 0 to 3. A later instance with the same index resets the shared player
    	// and takes it over.
    	if (players[soundIndex] == null) {
    		players[soundIndex] = new MediaPlayer();
    	}
    	player = players[soundIndex];
        if (player != null) {
            player.reset();
        } 
    	try {
			int resId = res.getResourceId();
			AssetFileDescriptor fd =
				FreeCellView.appContext.getResources().openRawResourceFd(resId);
			player.setDataSource(
				fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
            player.prepare();
            // Cleared on success, so reloading a slot whose earlier load failed makes it playable
            // again.
            disabled = false;
    	} catch (Exception e) {
    		Log.e("MyInfo", "Exception in setSound");
    		// A sound that fails to load stays silent: play and the setters skip the player.
    		disabled = true;
    	}
    }
    
    public void setVolume(int level) {
    	// 音量は level の二乗に比例させる
		if (!disabled && player != null) {
			// Integer math before the float division: level 50 gives 2500/100 = 25 and a volume of
			// 0.25, level 100 gives 1.0, and level 7 gives 49/100 = 0 and silence.
			player.setVolume(level*level/100/100.0f, level*level/100/100.0f);
		}
    }
    
	public void pause() {
    	if (!disabled && player != null) {
        	if (player.isPlaying()) {
        		player.pause();
        		try {
        			Thread.sleep(30L);
        		} catch(Exception e) {
        		}
        	}
		}
    	
    }
}
