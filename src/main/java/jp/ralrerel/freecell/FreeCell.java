/*
 * Hosts the game's FreeCellView as a single activity and manages the screen mode, the orientation
 * and the AdMob banner, interstitial and rewarded ads around it. onCreate builds the view and
 * picks the orientation and full-screen mode through createScreenView. It then places the banner
 * and starts loading an interstitial. While the activity is resumed, a RefreshHandler ticks every
 * 500 ms on the main thread and acts on flags that other code sets: it shows a queued
 * interstitial, switches the banner on or off and starts rewarded-ad loads. Static fields such as
 * inBackground and adsDisabled share state with other classes, and an exit through finishGame lets
 * onDestroy end the process.
 */
package jp.ralrerel.freecell;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Map;

public class FreeCell extends Activity {
	
	/**
	 * Set in onStop and cleared in onResume; SoundPlayer.play stays silent while it is true. It is
	 * volatile so reads from other threads see the latest value.
	 */
	public static volatile boolean inBackground;
	public static String androidId;
	public static boolean isEmulator;
	public static boolean noPlayServices;
	public static boolean isTablet;
	public static boolean isAlwaysAd;
	public static boolean orientationChanging;
	public static boolean adsDisabled;
	public static boolean touchAdjustDisabled;
	/**
	 * Raised as soon as an interstitial is queued and cleared in onResume, so onUserLeaveHint does
	 * not close the game while the ad covers it.
	 */
	public static volatile boolean isInterstitialShowing;
	/**
	 * Banner size in pixels, recomputed each time createBannerAd builds a banner.
	 */
	public static int adWidth;
	public static int adHeight;
	
	private FreeCellView gameView;
	/**
	 * Same object as this, set in onCreate; the interstitial load callback stores the loaded ad
	 * through it.
	 */
	private FreeCell activity;
	private boolean wasStopped;
	private boolean exitRequested;
	/**
	 * Last orientation applied by createScreenView; 1 means landscape and any other value means
	 * portrait.
	 */
	private int orientation;
	private int screenWidth;
	private int screenHeight;
	private boolean bannerRequested;
	private boolean interstitialPending;
	/**
	 * Counts refresh ticks with the banner shown and stops at 5; handleMessage uses it to decide
	 * when a finished game may drop the banner.
	 */
	private int adCounter;
    
	/**
	 * True once an interstitial load has finished, whether or not it succeeded, or straight away
	 * when ads are disabled.
	 */
	public boolean interstitialChecked;
	public boolean interstitialReady;    // Admob is ready?
	private InterstitialAd interstitialAd;
	
	public boolean rewardShowing;
	public boolean rewardReady;
	public boolean rewardLoadFailed;
	/**
	 * Request flag: the next refresh tick clears it and calls loadRewardedAd on the main thread.
	 */
	public boolean rewardLoadPending;
	private RewardedAd rewardedAd;
	
    // ハンドラ
    private RefreshHandler refreshHandler = new RefreshHandler(Looper.getMainLooper());
	public  final Handler mainHandler = new Handler(Looper.getMainLooper());
	
    // ハンドラクラス
    	
    public class RefreshHandler extends Handler {
    	
		/**
		 * Removing any queued message first keeps at most one tick pending, so a second call
		 * restarts the delay instead of starting a second loop.
		 */
		public void scheduleRefresh(long delayMillis) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}

		RefreshHandler(Looper looper) {
    		super(looper);
    	}
    	
    	/**
    	 * One poll of the ad flags. The first three branches are exclusive, so a tick that handles
    	 * a queued interstitial leaves the banner's visibility alone.
    	 */
    	@Override
    	public void handleMessage(Message msg) {
			if (adsDisabled) {
				if (bannerRequested || isAlwaysAd) {
					bannerRequested = false;
					isAlwaysAd = false;
				}
				if (adView != null) {
					adView.setVisibility(View.GONE);
				}
			} else if (interstitialPending) {      // Beginning of inter
				if (interstitialReady) {
					Log.i("MyTrace", "interstitial now isLoaded! ANDROID_ADMOB_INTER=2");
					// Sound is stopped and wasStopped is set so that onResume resets input once
					// the ad closes. A new interstitial is requested at once because this one is
					// used up.
					gameView.stopSound();
					wasStopped = true;
					interstitialAd.show(activity);
					interstitialReady = false;
					loadInterstitial();
				}
				// Cleared even when no ad was loaded, so a request made before loading finished is
				// dropped rather than shown later.
				interstitialPending = false;
			} else if (adView != null) {
				// Example: after five ticks with the banner shown (about 2.5 s), a finished game
				// hides the banner unless bannerRequested is set, even when isAlwaysAd holds.
				if (gameView.isFinished() && adCounter == 5 && !bannerRequested) {
					adView.setVisibility(View.GONE);
				} else if (bannerRequested || isAlwaysAd) {
					adView.setVisibility(View.VISIBLE);
					if (adCounter < 5) {
						adCounter++;
					}
				} else {
					adView.setVisibility(View.GONE);
				}
			}
			if (rewardLoadPending) {
				rewardLoadPending = false;
				loadRewardedAd();
			}
			
			// Reschedules through the activity's current handler, not necessarily this one. After
			// onPause nulls the handler, the loop ends after this tick. After onResume, the old
			// handler's last message only restarts the new handler's delay and does not form a
			// second loop.
			if (refreshHandler != null) {
	    		refreshHandler.scheduleRefresh(500L);
	    	}
		}
		
    };
	
	/**
	 * 報酬型動画広告の読み込み完了リスナー
	 */
	RewardedAdLoadCallback rewardedLoadCallback = new RewardedAdLoadCallback() {
	    // A failed load sets rewardLoadFailed for other code to read and leaves rewardReady
	    // unchanged. The ad reference is cleared so the next loadRewardedAd tries again.
	    @Override
	    public void onAdFailedToLoad(LoadAdError loadAdError) {
	        rewardedAd = null;
	        rewardLoadFailed = true;
	        Log.i("MyTrace","onAdFailedToLoad!");
	    }

	    @Override
	    public void onAdLoaded(RewardedAd ad) {
	        rewardedAd = ad;
	        rewardReady = true;
	        Log.i("MyTrace","onAdLoaded!");
	    }
	};
	
	RewardedAdLoadCallback emptyRewardCallback = new RewardedAdLoadCallback() { };
	
	/**
	 * ユーザーに報酬を付与するリスナー
	 * 報酬型動画広告で、ユーザーが視聴完了した際に呼ばれるので
	 * ユーザーに報酬を付与する処理を実装する
	 */
	OnUserEarnedRewardListener rewardEarnedListener = new OnUserEarnedRewardListener() {
	    @Override
	    public void onUserEarnedReward(RewardItem rewardItem) {
	    	// Runs only when the SDK reports the reward as earned, not on every dismissal.
	    	gameView.recordTimeout();
	        Log.i("MyTrace","onUserEarnedReward!");
	    }
	};
	
	/**
	 * 広告の表示状態のリスナー
	 */
	FullScreenContentCallback rewardContentCallback = new FullScreenContentCallback() {
	    /**
	     * 動画広告が表示させた時に呼ばれる
	     */
	    @Override
	    public void onAdShowedFullScreenContent() {
	        Log.i("MyTrace","onAdShowedFullScreenContent!");
	    }

	    /**
	     * 動画広告の表示に失敗した時に呼ばれる
	     */
	    @Override
	    public void onAdFailedToShowFullScreenContent(AdError adError) {
	        Log.i("MyTrace","onAdFailedToShowFullScreenContent!");
	        // Both ways of ending the ad clear rewardShowing, reset input and drop the spent ad.
	        // The drop is needed because loadRewardedAd only loads while rewardedAd is null.
	        rewardShowing = false;
	        gameView.resetInputState();
	        rewardedAd = null;
	    }

	    /**
	     * 動画広告が閉じた時に呼ばれる
	     */
	    @Override
	    public void onAdDismissedFullScreenContent() {
	    	rewardShowing = false;
	        Log.i("MyTrace","onAdDismissedFullScreenContent!");
	        gameView.resetInputState();
	        rewardedAd = null;
	    }
	};
	
	private AdView adView = null;
	
    private void loadRewardedAd() {
	    Log.i("MyTrace","loadRewardedVideoAd rid="+gameView.lastRecordLevel);
        // A loaded but unshown ad is kept. The unit depends on gameView.lastRecordLevel: 0 uses
        // the LV1 unit, 10 or more uses LV3, and any other value, such as 5, uses LV2.
        if (rewardedAd == null) {
        	if (gameView.lastRecordLevel == 0) {
        		RewardedAd.load(this, "YOUR_ADMOB_REWARDED_LV1_ID",
                        new AdRequest.Builder().build(), rewardedLoadCallback);
        	} else if (gameView.lastRecordLevel >= 10) {
        		RewardedAd.load(this, "YOUR_ADMOB_REWARDED_LV3_ID",
                        new AdRequest.Builder().build(), rewardedLoadCallback);
        	} else {
        		RewardedAd.load(this, "YOUR_ADMOB_REWARDED_LV2_ID",
                        new AdRequest.Builder().build(), rewardedLoadCallback);
        	}
        }
    }
    
	/**
	 * フルスクリーン、ロータスクリーン処理
	 */
	@SuppressWarnings("deprecation")
	private void setFullScreen(boolean set) {
		// Below API 30, window flags hide or show the status bar. From API 30 the insets
		// controller hides it, and a swipe shows it for a short time.
		if (Build.VERSION.SDK_INT < 30) {
			if (set) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}
		} else {
			Log.i("MyTrace","setFullScreen set="+set);
			if (set) {
				getWindow().getDecorView().getWindowInsetsController().hide(
						android.view.WindowInsets.Type.statusBars());
				getWindow().getDecorView().getWindowInsetsController().setSystemBarsBehavior(
						WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			} else {
				getWindow().getDecorView().getWindowInsetsController().show(
						android.view.WindowInsets.Type.statusBars());
			}
		}
	}

	private void hookAfterCreate() {
	}
	
	/**
	 * AdViewの作成
	 */
	@SuppressWarnings("deprecation")
	private void createBannerAd(int orientation) {
		// No banner is built when bit 0x0010 of gameView.flags is set or Play services are
		// missing; onCreate uses the same conditions to set adsDisabled.
		if ((gameView.flags & 0x0010) != 0) {
			return;
		}

		if (noPlayServices) {
			return;
		}
		
		// An existing banner is hidden and destroyed before its replacement is built, as happens
		// on an orientation change.
		if (adView != null) {
			adView.setVisibility(View.GONE);
			adView.destroy();
		}
		
		AdSize adSize = getAdSize();
		adWidth = adSize.getWidthInPixels(this);
		adHeight = adSize.getHeightInPixels(this);

		Log.i("MyTrace","adWidth = " + adWidth + " adHeight = " + adHeight + " isAlwaysAd = " + isAlwaysAd);
		
		adView = new AdView(this);
        adView.setAdUnitId("YOUR_ADMOB_BANNER_ID");
        adView.setAdSize(adSize);
        adView.setBackgroundColor(0xff000000);
        
        adView.loadAd(new AdRequest.Builder().build());

        adView.setBackgroundColor(0); // 透明
		
		LinearLayout layout = new LinearLayout(this);
        layout.setPadding(0, 0, 0, 0);
        layout.addView(adView);
        
        // addContentView layers this full-size layout over the content set in onCreate, so the
        // banner sits at the top-left, above the game view.
        addContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	}
	
	// Determine the screen width in dp to use for the adaptive banner width.
	private AdSize getAdSize() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		
		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;
		
		// Example: 1080 px at density 3.0 gives 360 dp, and the adaptive height then depends on
		// the current orientation.
		int adWidth = (int) (widthPixels / density);
		
		// For adaptive banner
		return AdSize. getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}
	
	/**
	 * 画面の高さを取得する
	 */
	private int getScreenHeight() {
		Display display = getWindowManager().getDefaultDisplay();
		Point pt = new Point();
		display.getSize(pt);
		return pt.y;
	}

	/**
	 * 画面の幅を取得する
	 */
	private int getScreenWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		Point pt = new Point();
		display.getSize(pt);
		return pt.x;
	}

	/**
	 * Below API 30, sticky immersive flags hide the navigation bar and a swipe shows it for a
	 * short time; from API 30 the insets controller does the same.
	 */
	@SuppressWarnings("deprecation")
	private void hideNavigationBars() {
		// hide the navigation bars
		if (Build.VERSION.SDK_INT >= 30) {
			getWindow().getDecorView().getWindowInsetsController().hide(
					android.view.WindowInsets.Type.navigationBars());
			getWindow().getDecorView().getWindowInsetsController().setSystemBarsBehavior(
					WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		} else {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_IMMERSIVE
					// Hide navigation bars
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void loadInterstitial() {
		// Each call requests one interstitial. The callback reports the result through
		// interstitialChecked and interstitialReady, and on success it stores the ad for the
		// refresh tick to show.
		InterstitialAd.load(this, "YOUR_ADMOB_INTERSTITIAL_ID",
				new AdRequest.Builder().build(),
				new InterstitialAdLoadCallback() {
					@Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    	Log.i("MyTrace", "Intastitlal unload!");
						interstitialChecked = true;
                        interstitialReady = false;
                        super.onAdFailedToLoad(loadAdError);
                    }
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                    	Log.i("MyTrace", "Intastitlal load!");
						interstitialChecked = true;
                        interstitialReady = true;
                        super.onAdLoaded(ad);
                        activity.interstitialAd = ad;
                    }
				});
	}
	
	public void setAdsDisabled(boolean disabled) {
		adsDisabled = disabled;
	}
	
	public void setBannerRequested(boolean set) {
		bannerRequested = set;
	}
	
	public void requestExit() {
		finishGame();
	}

	/**
	 * 画面サイズが決まってからの設定を行う
	 */
	public void createScreenView(int orientation) {
		Log.i("MyTrace","createScreenView orient="+orientation);
		int width;
		int height;
		
		// Reset first so that landscape never forces the banner; only the portrait phone branch
		// below can set it.
		isAlwaysAd = false;
		if (orientation == 1) { // ロータ画面
			setFullScreen(true);
			
			setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			
			width = getScreenWidth();
			height = getScreenHeight();
		} else { // 正常画面
			setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			width = getScreenWidth();
			// Portrait picks the status-bar mode from height divided by width. With bit 0x0200 set
			// and no Play services, a ratio of 1.42 or more keeps the bar. Phones that are not
			// tablets or emulators get isAlwaysAd at 1.64 or more unless bit 0x0010 is set, and
			// keep the bar at 1.84 or more or when isAlwaysAd is off. For example, 1080x1920
			// (1.78) with ads goes full screen, while 1080x2160 (2.0) keeps the bar. Tablets and
			// emulators keep the bar at 1.64 or more, and lower ratios such as 1200x1920 (1.6) go
			// full screen.
			height = getScreenHeight();
			// Full Screen
			if ((gameView.flags & 0x0200) != 0
					&& ((float) height / width >= 1.42f) && noPlayServices) {
				setFullScreen(false);
			} else if (((float) height / width >= 1.64f) && !isTablet && !isEmulator) {
				if ((gameView.flags & 0x0010) == 0) {
					isAlwaysAd = true;
				}
				if (((float) height / width >= 1.84f) || (!isAlwaysAd && ((float) height / width >= 1.64f))) {
					setFullScreen(false);
				} else {
					setFullScreen(true);
				}
			} else if (((float) height / width >= 1.64f) ) {
				setFullScreen(false);
			} else {
				setFullScreen(true);
			}
			// Height is read again after the full-screen choice, and this later value is what the
			// view receives and what gets stored.
			height = getScreenHeight();
		}
		Log.i("MyTrace","width = " + width + " height = " + height + " isTablet = " + isTablet);

		// The view is told the new size before the fields are updated, and orientationChanging is
		// cleared only after that call returns.
		gameView.onOrientationChanged(orientation, width, height);

		this.orientation = orientation;
		screenWidth = width;
		screenHeight = height;
		orientationChanging = false;
	}
	
	public void showInterstitialIfReady() {
        // Only queues the ad; the next refresh tick, within 500 ms, shows it.
        // isInterstitialShowing is raised at once so that leaving the app in the meantime does not
        // end the game.
        if (!adsDisabled && interstitialReady) {
        	Log.i("MyTrace", "isAdInterNow = "+isInterstitialShowing);
    		interstitialPending = true;
    		isInterstitialShowing = true;
        }
	}
	
	public void displayRewardAd() {
		Log.i("MyTrace","displayRewardAd!");
        // Does nothing unless a rewarded ad has loaded. Callbacks are attached before show so a
        // dismissal or failure resets state, and rewardReady is cleared so a second call cannot
        // show the same ad.
        if (rewardReady) {
            rewardedAd.setFullScreenContentCallback(rewardContentCallback);
            rewardedAd.show(this, rewardEarnedListener);
            rewardShowing = true;
            rewardReady = false;
        }
    }
	
	public void finishGame() {
	    // finish only schedules teardown, so exitRequested, set afterwards, is still seen by
	    // onDestroy, which then ends the process.
	    this.finish();
	    exitRequested = true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i("MyTrace", "onConfigurationChanged is called!");
		// 向きを取得
		int orientation = gameView.bestMoves2;
		// The wanted orientation comes from gameView.bestMoves2, not from newConfig. The screen
		// and banner are rebuilt only when it differs from the orientation last applied.
		if (this.orientation != orientation) {
	
	        createScreenView(orientation);
	        createBannerAd(gameView.bestMoves2);
		}
		
        super.onConfigurationChanged(newConfig);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("MyTrace", "--------- onCreate is called! ---------");
		// Window features must be requested before setContentView runs further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		androidId = android.provider.Settings.System.getString(
                getContentResolver(),
                android.provider.Settings.System.ANDROID_ID);
		
		gameView = new FreeCellView(this);
		activity = this;
		// A device counts as an emulator only when that model string, a userdebug build and a
		// QWERTY keyboard occur together; the flag exempts it from the forced banner in
		// createScreenView.
		isEmulator = (android.os.Build.MODEL.equals("Android SDK built for x86_64") && android.os.Build.TYPE.equals("userdebug")) &&
	  		    (getResources().getConfiguration().keyboard
	  		      == Configuration.KEYBOARD_QWERTY);  // to Identify Emulator
		int dpi = getApplicationContext().getResources().getConfiguration().smallestScreenWidthDp;
		// A smallestScreenWidthDp of 600 or more counts as a tablet, so 800 counts and 411 does
		// not.
		isTablet = (dpi >= 600);
		Log.i("MyTrace", "googleId = " + androidId + " isEmulator = " + isEmulator + " dpi = " + dpi);
		// Both 100-byte save files are created zero-filled if they are absent, before
		// gameView.updateOrientation runs; files that already exist are left unchanged.
		SaveData.createFileIfMissing("config", 100);
		SaveData.createFileIfMissing("soft", 100);
        int orientation = gameView.updateOrientation();

		// Play services are checked only when bit 0x0200 is set, and the check comes before
		// createScreenView because that method reads noPlayServices.
		if ((gameView.flags & 0x0200) != 0) {
			noPlayServices = GoogleApiAvailability.getInstance().
				    isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS;
		}

        createScreenView(orientation);
        
   		gameView.bestScore = gameView.bestMoves2;

   		if (gameView.screenSleepSetting == 1) { // No Sleep
       		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		int sdkVersion = android.os.Build.VERSION.SDK_INT;
			// Hardware acceleration is requested on every API level; sdkVersion is only logged.
			getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

			Log.i("MyTrace", "Build.VERSION.SDK_INT = " + sdkVersion
				+ " view.isTabletAts() = " + gameView.isTabletDevice());
		// The game view becomes the content first, so the banner that createBannerAd adds later
		// lies above it.
		setContentView(gameView);
		gameView.setApp(this);
		
			// AdMob SDKの初期化
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
	      @Override
	      public void onInitializationComplete(InitializationStatus initializationStatus) {
	        Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
	        for (String adapterClass : statusMap.keySet()) {
	          AdapterStatus status = statusMap.get(adapterClass);
	          Log.i("MyTrace", String.format(
	              "Adapter name: %s, Description: %s, Latency: %d",
	              adapterClass, status.getDescription(), status.getLatency()));
	        }
	      }
	    });
    	
		// Same conditions as in createBannerAd. When they fail, all ads are turned off and the
		// interstitial is marked as checked and not ready.
		if ((gameView.flags & 0x0010) == 0 && !noPlayServices) {
			createBannerAd(orientation);
		} else {
			Log.i("MyTrace", "No ads. DX Version.");
			adsDisabled = true;
			interstitialChecked = true;
            interstitialReady = false;
		}

		if (!adsDisabled) {
	        loadInterstitial();
		}
		
		hookAfterCreate();
	}

	@Override
	public void onDestroy() {
    	// Destroy the AdView.
		if (adView != null) {
			adView.destroy();
		}
        super.onDestroy();
		// Ends the game loop of this activity's view, so a recreated activity's thread runs alone.
		gameView.gameThread = null;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Only an exit through finishGame ends the process, after a 500 ms pause; any other
		// destroy leaves the process running.
		if (exitRequested) {
			try {
				Thread.sleep(500L);
			}
			catch(Exception e) {
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (Build.VERSION.SDK_INT >= 28) {
	    	// Android9以降のときにキー入力のイベントを取得して cancel 指示させる
	    	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    		return gameView.onKeyDown(keyCode, event);
	    	}
	    }
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    if (Build.VERSION.SDK_INT >= 28) {
	    	// Android9以降のときにキー入力のイベントを取得して back 指示させる
	    	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    		return gameView.onKeyUp(keyCode, event);
	    	}
	    }
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onPause() {
		Log.i("MyTrace", "onPause is called!");
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
        // Dropping the handler ends the refresh loop: the tick already queued runs once more but
        // finds no handler to reschedule on.
        refreshHandler = null;
	}
	
	@Override
	public void onRestart() {
		Log.i("MyTrace", "onRestart is called!");
		super.onRestart();
	}
	
	@Override
	public void onResume() {
		Log.i("MyTrace", "onResume is called!");
	    super.onResume();
	    // Called when returns to this activity
	    if (adView != null) {
	    	adView.resume();
	    }
	    // Returning to the activity means any interstitial has closed, so the flag is cleared.
	    // Clearing inBackground lets SoundPlayer.play make sound again.
	    isInterstitialShowing = false;
	    inBackground = false;
	    // After onStop or an interstitial, input state left from before the interruption is reset.
	    if (wasStopped) {
	    	gameView.resetInputState();
	    }
	    // Navigation bars are hidden again on every resume while bit 0x1000 is set.
	    if ((gameView.flags & 0x1000) != 0) {
			hideNavigationBars();
		}
   		// A fresh handler restarts the loop that onPause stopped, with its first tick after 500
   		// ms.
   		refreshHandler = new RefreshHandler(Looper.getMainLooper());
        refreshHandler.scheduleRefresh(500L);
	}
	
	@Override
	public void onStop() {
		Log.i("MyTrace", "onStop is called!");
		super.onStop();
		// Silences SoundPlayer.play until onResume and marks that input needs a reset.
		inBackground = true;
		gameView.stopSound();
		wasStopped = true;
	}
	
	@Override
	public void onUserLeaveHint () {
		Log.i("MyTrace", "onUserLeaveHint is called!");
		if (isInterstitialShowing) {
			return;
		}
		if (rewardShowing) {
			return;
		}

		// Leaving with Home closes the app only when no game is on screen (isFinished),
		// never during a full-screen ad.
		if (gameView.isFinished()) {
			finishGame();
		}
	}
	
}
