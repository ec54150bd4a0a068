package jp.ralrerel.freecell;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class FreeCellView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	static final int game_state_levelSelect2=-10399;
	static final int level_default=0;

	public static GameCanvas canvas;
	public static boolean destroyed;

	private FreeCell activity;

	private volatile boolean running;
	private volatile boolean isReady;
	private Thread gameThread;

	private int state = -10341;
	private int lastState;
	private int fontSize;
	private int scrollX;
	private int scrollY;
	private float scaleX;
	private float scaleFactor;
	private int adOriginX;
	private int adOriginY;
	private boolean allowKeysBoth;
	private boolean redrawNeeded;
	private boolean deferredRedraw;
	private boolean dpadHeld;
	public int flags;
	public int deckSeed;
	private boolean autoPlay2;
	private boolean autoMove;
	private boolean forcedMove;
	private boolean canUndo;
	private boolean isInfoShown;
	private boolean isMusicOn;
	private boolean isSelecting;
	private boolean isGameStarted;
	private boolean isWaitingTap;
	private boolean movieReady;
	private boolean autoMode;
	private boolean canContinue;
	private int pageIndex;
	private int frameCounter;
	private int cardTotal;

	private String statusText;
	private String[] labels;
	private int[] cellRects;
	private int elapsedSeconds;
	private long startTime2;
	private int hoverSlot;
	private int cellSpacing;
	private boolean hasFlag;
	private boolean isHandled;
	private long startTime3;
	private long lastTapTime2;
	private int buttonCount;
	private boolean confirmed;
	private boolean animating2;
	private boolean animating3;
	private int boardLeft2;
	private int columnCount;
	private int cardCount2;
	private int cardCount;
	private int buttonC;
	private int buttonD;
	private boolean dirty;
	private boolean muted;
	private boolean debugMode;
	private boolean blink;
	private boolean animating;
	private boolean autoPlay;
	private boolean rewardFired;
	private long frameTime;
	private long lastRightTime;
	private long lastFrameTime2;

	public int lastRecordLevel;
	private int [] cardWidths;
	private int [] cardYs;
	private boolean [] cardVisible;
	private boolean [] cellEnabled;
	private boolean [] keyHeld;
	private boolean [] dirtyFlags;
	private int [] lastX;
	int [] colorIndex;
	private int lastKeyDown;
	private int animationStep;
	private boolean doubleTap;
	private float scaleX2;
	private float scale;
	private int activeTasks;

	private AudioPlayer audio;

	ImageBuffer bgSprite;
	private ImageBuffer cancelButton;
	private ImageBuffer labelImage2;
	private ImageBuffer undoButton;
	private ImageBuffer buttonSheet;
	private ImageBuffer pileD;
	private ImageBuffer menuSprite;
	private ImageBuffer highlightSprite;

	private final String[] menuLabels;
	private final String[] helpLabels;
	private final String[] messages2;

	@Override
	public boolean onKeyDown(int i, KeyEvent keyevent) {
		if(i == KeyEvent.KEYCODE_BACK) {
			allowKeysBoth = true;
		}

		//メニューキーが押されたフラグを立てる
		if(i == KeyEvent.KEYCODE_MENU) {
			isWaitingTap = true;
		}

		//音量アップキーが押されたフラグを立てる
		if(i == KeyEvent.KEYCODE_VOLUME_UP) {
			isSelecting = true;
		}

		//音量ダウンキーが押されたフラグを立てる
		if(i == KeyEvent.KEYCODE_VOLUME_DOWN) {
			isGameStarted = true;
		}

		// Only a non-gamepad Back in these two states, and only when autoMode is off, asks the
		// game loop to run its exit path.
		if (state == game_state_levelSelect2 || state == level_default) {
			if((keyevent.getSource() & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD &&
					(keyevent.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) {
				if(i == KeyEvent.KEYCODE_BACK && !autoMode) {
					autoMove = true;
				}
			}
		}

		if (!autoMove) {
			// Each new key is handled once per press: a repeat of the same code is skipped until
			// onKeyUp resets lastKeyDown to -1, so holding a key does not queue it again.
			if (lastKeyDown != i) {
				if((keyevent.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
						(keyevent.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
					Log.i("MyTrace", "onKeyDown by Joystick key=" + i + ",isPrevFire=" + isInfoShown);
					if(i == KeyEvent.KEYCODE_BACK) {
						canUndo = true;
					}
					//戻るキーが押されている間はtrueで返す
					if(canUndo && i == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					//直前が発火ボタンでなければゲームパッドの決定キーは無視する
					if (!isInfoShown && i == KeyEvent.KEYCODE_DPAD_CENTER && (keyevent.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
						return true;
					}
					else{
						// Back and the gamepad center key are folded into BUTTON_B here, so the
						// switch and mapKeyCode below treat them as one fire button; onKeyUp does
						// the same mapping so the release clears the same pending key.
						if (i == KeyEvent.KEYCODE_BACK || (i == KeyEvent.KEYCODE_DPAD_CENTER && (keyevent.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)){
							i = KeyEvent.KEYCODE_BUTTON_B;  //発火ボタン
						}
					}

					switch (i) {
					case KeyEvent.KEYCODE_BUTTON_A:
					case KeyEvent.KEYCODE_BUTTON_B:
					case KeyEvent.KEYCODE_BUTTON_X:
					case KeyEvent.KEYCODE_BUTTON_Y:
						dpadHeld = true;
						break;
					default:
						break;
					}

					//発火ボタンが押されたかを記録する
					isInfoShown = (i == KeyEvent.KEYCODE_BUTTON_B);

					//ボタン入力があった後は方向キーと肩・スティックボタン以外を無視する
					if (dpadHeld) {
						switch (i) {
						case KeyEvent.KEYCODE_BUTTON_A:
						case KeyEvent.KEYCODE_BUTTON_B:
						case KeyEvent.KEYCODE_BUTTON_X:
						case KeyEvent.KEYCODE_BUTTON_Y:
						case KeyEvent.KEYCODE_DPAD_UP:
						case KeyEvent.KEYCODE_DPAD_DOWN:
						case KeyEvent.KEYCODE_DPAD_LEFT:
						case KeyEvent.KEYCODE_DPAD_RIGHT:
						case KeyEvent.KEYCODE_BUTTON_L1:
						case KeyEvent.KEYCODE_BUTTON_R1:
						case KeyEvent.KEYCODE_BUTTON_L2:
						case KeyEvent.KEYCODE_BUTTON_R2:
						case KeyEvent.KEYCODE_BUTTON_THUMBL:
						case KeyEvent.KEYCODE_BUTTON_THUMBR:
							break;
						default:
							return true;
						}
					}
				}
				lastKeyDown = i;
				markPending(mapKeyCode(i));
			}
		}
		// Back and Menu are always reported as consumed so the system does not also act on them;
		// other keys go to the default handling.
		if (i == KeyEvent.KEYCODE_BACK || i == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		else{
			return super.onKeyDown(i, keyevent);
		}
	}

	@Override
	public boolean onKeyUp(int i, KeyEvent keyevent) {
		if(i == KeyEvent.KEYCODE_BACK) {
			allowKeysBoth = false;
		}

		//メニューキーを離したフラグを立てる
		if(i == KeyEvent.KEYCODE_MENU) {
			isWaitingTap = false;
		}

		//音量アップキーを離したフラグを立てる
		if(i == KeyEvent.KEYCODE_VOLUME_UP) {
			isSelecting = false;
		}

		//音量ダウンキーを離したフラグを立てる
		if(i == KeyEvent.KEYCODE_VOLUME_DOWN) {
			isGameStarted = false;
		}

		// Releasing any key allows the next press of any key, including the same one, to be
		// handled by onKeyDown.
		lastKeyDown = -1;
		if((keyevent.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
				(keyevent.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
			Log.i("MyTrace", "onKeyUp by Joystick key=" + i);
			if(i == KeyEvent.KEYCODE_BACK) {
				canUndo = false;
			}

			if (i == KeyEvent.KEYCODE_BACK || (i == KeyEvent.KEYCODE_DPAD_CENTER && (keyevent.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)) {
				i = KeyEvent.KEYCODE_BUTTON_B; //発火ボタン
			}

			clearPending(mapKeyCode(i));
		}
		cellSpacing = -1;
		hoverSlot = -1;

		if (i == KeyEvent.KEYCODE_BACK) {
			activeTasks = 0;
		}

		if (i == KeyEvent.KEYCODE_BACK || i == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		else{
			return super.onKeyUp(i, keyevent);
		}
	}

	@Override
	public void run() {
		// Sleep before each frame in milliseconds; recomputed below from the nearest cell timer
		// but never below 15.
		int patience = 35;

		// スレッドが登録されるまで待つ
		while (gameThread == null) {
			sleepQuietly(50);
		}

		showSplash();

		SaveData.createFileIfMissing("0", 32000);

		resetGame();

		buildTouchTargets();

		if ((flags & 0x10)!=0) {
			activity.setAdsDisabled(true);
		}

		loadAndroidImages();
		loadMainResources();
		releaseResources();
		drawMainMenu();
		drawScreen();

		while (gameThread != null) {
			long frameStart = System.currentTimeMillis();

			sleepQuietly(patience);

			waitUntilReady();

			if (lastState == state) {
				;
			} else {
				lastState = state;
				canvas.invalidate(1);
			}
			updateClock();
			updateLongPress();
			updateTimers();
			drawPendingReward();

			// updateHighlights runs before noop in most states but after it in these two, so the
			// order of the two calls depends on state.
			if ((state!=level_default) && (state!=game_state_levelSelect2)) {
				updateHighlights();
			}
			noop();
			if (state == level_default || state == game_state_levelSelect2) {
				updateHighlights();
			}
			if (pageIndex>0) {
				pageIndex--;
			}

			if (frameCounter!=0) {
				canvas.invalidate(3);
				setInputText(frameCounter, statusText);
				frameCounter=0;
			}

			int ascii=findFirstSetSuit();
			if (ascii!=-1) {
				dirtyFlags[ascii]=false;
				int t=markPending2(ascii);
				if (t!=-1) {
					// A pending suit key is dropped, not retried, while pageIndex is still
					// counting down.
					if (pageIndex==0)
					{
						forcedMove=true;
						handleTouch(0, t);
						forcedMove=false;
					}
				}
			}

			int ltif=findFirstSetRank();
			if (ltif!=-1) {
				cardVisible[ltif]=false;
				forcedMove=true;
				handleTouch(1, ltif);
				forcedMove=false;
			}

			if (autoMove) {
				handleTouch(3, 0);
				exitGame();
				autoMove=false;
				redrawNeeded=true;
			}

			if (autoPlay2) {
				if (lastRecordLevel==0) {
					handleTouch(3, 0);
				}
				runRound();
				autoPlay2=false;
				redrawNeeded=true;
			}

			// 再描画フラッグの初期化
			if (redrawNeeded||animating2) {
				redrawNeeded=false;
				animating2=false;
				handleTouch(3, 0);
			}

			if (deferredRedraw) {
				deferredRedraw=false;
				flushPendingDraws();
				flushPending();
			}

			isHandled=false;
			if(isMusicOn){
				isMusicOn=false;
				restartGame();
			}

			if (canContinue) {
				canContinue=false;
				synchronized (LockHolder.lock) {
					canvas.lock();
					setKeyState(4,false);
					setKeyState(5,false);
					setKeyState(6,false);
					canvas.unlock();
				}
			}

			// タイマー処理
			long t1 = System.currentTimeMillis();
			long timePassed = t1 - frameStart;

			int minTime = 35;

			// cardYs holds the remaining delay per cell. When it falls under 15 a held key reloads
			// it by cardWidths, first raising anything below -100 to -100 so a long stall gives at
			// most one catch-up; an unheld key disables the cell. Example: delay 10, width 200
			// gives 210.
			for (int index = 0; index < 7; index++) {
				if (cellEnabled[index])
				{
					cardYs[index] -= timePassed;
					int delay = cardYs[index];
					if (delay < 15) {
						if (keyHeld[index])
						{
							if (delay < -100)
							{
								cardYs[index]=-100;
							}
							cardYs[index] += cardWidths[index];
						}
						else{
							cellEnabled[index]=false;
						}
						animating3=true;
						handleTouch(2, index);
						animating3=false;
					}
					delay = cardYs[index];
					if (minTime > delay) {
						minTime = delay;
					}
				}
			}
			// minTime starts at 35, so with no enabled cell the loop sleeps 35 ms; a nearer timer
			// shortens it, down to 15.
			patience = (minTime < 15 ? 15 : minTime);//15ms以上の待ち時間

			long t2 = System.currentTimeMillis();
			timePassed = t2 - t1;

			// Time spent in the handlers above is also taken off the timers so the next delay
			// stays accurate.
			for (int i = 0; i < 7; i++) {
				if (cellEnabled[i]) {
					cardYs[i]-=timePassed;
				}
			}

			releaseExpired(t2);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		if (((event.getAction() != MotionEvent.ACTION_UP) && (movieReady) || (activity.rewardShowing))) {
			movieReady = false;
			stopSound();
			activity.displayRewardAd();
			return true;
		} else {
			if (canvas==null) {
				return true;
			}
		}

		// startTime2 is only refreshed when already nonzero, so zero keeps meaning not started.
		if(startTime2!=0)startTime2=System.currentTimeMillis();

		float[] xs = new float[4];
		float[] ys = new float[4];
		int j = event.getAction();
		xs[0] = event.getX();
		ys[0] = event.getY();

		// マルチタッチの情報を取得する
		int pointerCount = 1;
		int pointerId = 0;
		if (animationStep >= 5) {
			j = audio.getAction(event);
			if(j==3){
				return true;
			}
			pointerCount = audio.getPointerCount(); //マルチタッチの数を返す
			pointerId = audio.getPointerIndex(); //タッチインデックスを返す
			audio.getCoordinates(xs, ys); //座標の値を配列にセットする
		}

		// タッチした位置座標定義
		for(int i=0; i<pointerCount; i++){
			// Converts screen pixels to game coordinates: remove the ad offset and the scaled
			// scroll, then divide by the scale. Example: x 300, origin 20, scroll 0, scale 2 gives
			// 140. Y is shifted up 2 more.
			xs[i] = (xs[i] - (float)adOriginX - (float)scrollX * scaleFactor) / scaleFactor - 0.0f;
			ys[i] = (ys[i] - (float)adOriginY - (float)scrollY * scaleFactor) / scaleFactor - (float)2;
			if(state != -10340){
				xs[i] = (int)easeY((int)xs[i]);
				ys[i] = (int)easeZ((int)ys[i]);
			}
		}

		//ロックを解除
		int lockcnt = 0;
		// Waits 5 ms per try; after about 180 tries, roughly 0.9 s, the lock is forced open so
		// touch input cannot block for good.
		while(canvas.isLocked() == true){
			sleepQuietly(5);
			if(lockcnt++ > 180){
				// 待ちすぎた場合は強制的に解除
				Log.i("MyTrace", "Force unlock!!!");
				canvas.forceUnlock();
			}
		}

		// イベントを渡す
		int cnt = 0;
		// A rejected event is retried up to about four times, 25 ms apart, and then dropped.
		while(handleTouchEvents(j, pointerId, pointerCount, xs, ys) == false){
			sleepQuietly(25);
			if(cnt++ > 2){
				break;
			}
		}

		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent paramMotionEvent) {
		this.scaleX2 = paramMotionEvent.getX();
		this.scale = paramMotionEvent.getY();
		switch (paramMotionEvent.getAction()) {
		case 0:
			this.doubleTap = true;
			markPending(1);
			break;
		case 1:
			this.doubleTap = false;
			clearPending(1);
			break;
		case 2:
			// 移動量の大きい方向を取る
			int k = 0;
			// The larger axis wins; on equal magnitude the vertical direction is used, and zero
			// motion gives direction 0.
			if (Math.abs(this.scaleX2) > Math.abs(this.scale)) {
				if (this.scaleX2 > 0.0F)
					k = 5;
				else if (this.scaleX2 < -0.0F)
					k = 4;
			}
			else if (this.scale > 0.0F){
				k = 3;
			}
			else if (this.scale < -0.0F){
				k = 2;
			}
			int m;
			long l = System.currentTimeMillis();
			// Repeating the same direction shortens the interval, clamped at 25 ms, so n grows as
			// moves come faster. Example: 50 ms gives 1 + 100 / 50 = 3, and 1000 ms gives 1.
			if (k == this.cardTotal) {
				m = (int)(l - this.startTime3);
			}
			else {
				m = 1000;
			}
			if (m <= 25){
				m = 25;
			}
			int n = 1 + 100 / m ;
			if (onFlingEvent(k, this.scaleX2, this.scale, n)) {
				this.cardTotal = k;
				this.startTime3 = l;
			}
			else {
				this.startTime3 = l;
				// When the fling is not taken, a discrete move is queued at most once per 100 ms.
				if (l - this.lastTapTime2 > 100L) {
					queueAction(k);
					this.cardTotal = k;
					this.lastTapTime2 = l;
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * サーフェス変更イベント通知リスナのメソッド
	 * @param holder サーフェスホルダ
	 * @param format 画面形式(PixelFormat などで定義された定数)
	 * @param width サーフェスの幅(ピクセル)
	 * @param height サーフェスの高さ(ピクセル)
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i("MyTrace", "surfaceChanged is called!");
		// Once running, a size change does not rebuild the surface setup.
		if (!running) {
			setupSurface(width,height);
		}
	}

	/**
	 * サーフェス生成イベント通知リスナのメソッド
	 * @param holder サーフェスホルダ
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("MyTrace", "surfaceCreated is called!");
		destroyed = false;

		if (gameThread == null) {
			setupSurface(getWidth(),getHeight());

			// スレッドの生成
			gameThread = new Thread(new ThreadGroup("main"), this, "name", 1048576L);

			// Canvas用のThreadを起動
			gameThread.start();
		} else {
			// A surface recreated after destroy reuses the running thread and only resumes the
			// canvas.
			canvas.resume();
		}
	}

	/**
	 * サーフェス破棄イベント通知リスナのメソッド
	 * @param holder サーフェスホルダ
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("MyTrace", "surfaceDestroyed is called!");
		destroyed = true;
	}
}
