package jp.ralrerel.freecell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Random;

class FreeCellView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
	private boolean portraitLayout;
	private boolean hasSavedGame;
	private boolean optionEnabled;
	private boolean gameMoved;
	private boolean gameCounted;
	private boolean alternateLayout;
	private boolean altMenu;
	private boolean wideLayoutFixed;
	private boolean dimCards;
	private boolean autoPlay2;
	private boolean hasLayout;
	private volatile boolean running;
	private boolean bannerShowing;
	private boolean bannerDone;
	private boolean noticeReady;
	private boolean modalDialogOpen;
	private boolean dialogShown;
	private boolean menuHidden;
	private boolean titleMenuShown;
	private boolean selecting;
	private boolean moveConfirmPending;
	private boolean dragActive;
	private boolean mirrorButtons;
	private boolean paused;
	private boolean blink;
	private boolean netRegistrable;
	private boolean newStreakRecord;
	private boolean newMinMovesRecord;
	private boolean dragging;
	private boolean fullscreen;
	private boolean redrawNeeded;
	private boolean needsRedraw;
	private boolean calibrationReset;
	private boolean hasHardwareKeys;
	private boolean numberInputActive;
	private boolean answerYes;
	private boolean keyRepeat;
	private boolean netRankOrLower;
	private boolean wideZoneHit;
	private boolean touchInside;
	private boolean waitingInput;
	private boolean canContinue;
	private boolean movieReady;
	private boolean isLocked;
	private boolean showLmw;
	private boolean clockHidden;
	private boolean keyPressedInDialog;
	private boolean highlightActive;
	private boolean allowKeyFour;
	private boolean redrawNow;
	private boolean touchMoved;
	private boolean hasNewRecord;
	private boolean waitingForKey;
	private boolean pendingFlush;
	private boolean hasColumns;
	private boolean dirty;
	private boolean isRunning;
	private boolean exitKeyHidden;
	private boolean isLocked2;
	private boolean isInfoShown2;
	private boolean muted;
	private boolean adBannerDue;
	private boolean adBannerTimerStarted;
	private boolean isFirstRun;
	private boolean altLayout;
	private boolean bannerDismissible;
	private boolean touchArrowHeld;
	private boolean calibrationUpdated;
	private boolean dialogOpen;
	private boolean initialOrientation;
	private boolean leftEdgeHit;
	private boolean rightEdgeHit;
	private boolean altEdgeHit;
	private boolean layoutChanged;
	private boolean settingsDialogMode;
	private boolean flipRequested;
	private boolean hasLayout2;
	private boolean swapSideSlots;
	private boolean forceHintSwap;
	private boolean alertShown;
	private volatile boolean calibrationRequested;
	private boolean titleTextDirty;
	private boolean rankTitleDirty;
	private boolean padImagesReady;
	private boolean padVisible;
	private boolean flipRequested2;
	private boolean fastDraw;
	private boolean isInputOpen;
	private boolean isFlipped;
	private boolean pendingReward;
	private boolean exitAcknowledged;
	private boolean keyPanelMode;
	private boolean quitRequested;
	private boolean lastMoveInvalid;
	private boolean mocoEnabled;
	private boolean layoutReady;
	private boolean dragActive2;
	private boolean dragStarted;
	private boolean longPress;
	private boolean screenDrawn;
	private boolean tapHandled;
	private boolean buttonHeld;
	private boolean menuButtonTapped;
	private boolean helpShown;
	private boolean animating;
	private boolean autoMoving;
	private boolean buttonsLocked;
	private boolean cardPicked;
	private boolean paused2;
	private boolean undoAvailable;
	private boolean menuItemsVisible;
	private boolean pageBackVisible;
	private boolean pageNextVisible;
	private boolean monochromeButtons;
	private boolean optionButtonsVisible;
	private boolean hintShown;
	private boolean releaseBlocked;
	private boolean busy;
	private boolean autoFinishAvailable;
	private boolean usePortraitPad;
	private boolean noticeSuppressed;
	public static boolean destroyed;
	private boolean backKeyHeld;
	private boolean deferredRedraw;
	private boolean gamepadButtonUsed;
	private boolean backQuitRequested;
	private boolean forcedMove;
	private boolean gamepadBackHeld;
	private boolean prevKeyWasFire;
	private boolean bgmRestartPending;
	private boolean volumeUpHeld;
	private boolean volumeDownHeld;
	private boolean menuKeyHeld;
	private boolean isHandled;
	private boolean inTimerCallback;
	private boolean trackballPressed;
	private int state = -10341;
	static final int altTitleState=-10399;
	static final int titleState=0;
	public int bestMoves2;
	public int bestScore;
	public int flags;
	public int screenSleepSetting;
	public int attemptCount;
	private int labelBaseX;
	private int frameCount;
	private int layoutWidth;
	private int topMargin;
	private int bannerGap;
	private int leftPanelWidth;
	private int rightPanelWidth;
	private int scrollX;
	private int scrollY;
	private int adOriginX;
	private int adOriginY;
	private int dialogLeft;
	private int dialogTop;
	private int dialogWidth;
	private int dialogHeight;
	private int bannerX;
	private int bannerY;
	private int bannerWidth;
	private int bannerHeight;
	private int noticeIndex;
	private int calibrationCount;
	private int listState;
	private int buttonCount;
	private int listLeft;
	private int listTop;
	private int listWidth;
	private int buttonRowHeight;
	private int itemCount;
	private int touchItemsState;
	private int arrowsState;
	private int buttonSlotCount;
	private int columnCursor;
	private int cellCursor;
	private int cursorRow;
	private int srcIndex;
	private int srcType;
	private int selectedCount;
	private int playTimeMillis;
	private int cardsLeft;
	private int moveCount;
	private int infoDate;
	private int nextInfoDate;
	private int musicVolume;
	private int gameMode;
	private int dealtMode;
	private int gameNumber;
	private int gameNumberHigh;
	private int gameNumberLow;
	private int currentStage;
	private int savedMode;
	private int mode;
	private int rankingLevel;
	private int returnState;
	private int netRank;
	private int recentRank;
	private int registeredCount;
	private int netFirstScore;
	private int netSecondScore;
	private int netThirdScore;
	private int netRankingResult;
	private int resultCode;
	private int confirmType;
	private int resultDetail;
	private int keyLockFrames;
	private int inputDialogResult;
	public int lastRecordLevel;
	private int activeTasks;
	private int sdkVersion;
	private int arrowPadX;
	private int arrowPadY;
	private int hitColumn;
	private int hitType;
	private int titleMenuCursor;
	private int helpPage;
	private int settingRowCount;
	private int lastClockMinute;
	private int dialogMessageType;
	private int optionValue;
	private int menuOption;
	private int panelX;
	private int panelY;
	private int panelWidth;
	private int panelHeight;
	private int lastTouchX;
	private int lastTouchY;
	private int flingX;
	private int flingY;
	private int heldKeyValue;
	private int inputLength;
	private int inputCursor;
	private int subMenuIndex;
	private int hours;
	private int arrowPadWidth;
	private int arrowPadHeight;
	private int pressedButton2;
	private int touchStartX;
	private int touchStartY;
	private int touchDeltaX;
	private int touchDeltaY;
	private int previousState;
	private int pressedListRow;
	private int touchedItem;
	private int titleStep;
	private int gameMenuCursor;
	private int levelCursor;
	private int optionCursor;
	private int lastKeyCommand;
	private int ticksSinceCommand;
	private int keyIndex;
	private int lastState;
	private int lastTrackballDirection;
	private int hoverSlot;
	private int cellSpacing;
	private int cellSpacing2;
	private int lastKeyDown;
	private int highScores[][];
	private int[] netRegisteredScores;
	private int[] rankingIds;
	private int[] totalWins;
	private int[] totalLosses;
	private int[] firstPlayWins;
	private int[] firstPlayLosses;
	private int firstPlayStreak[];
	private int cellTotals[];
	private int[] bestFirstPlayStreak;
	private int[] minMoveCounts;
	private int[] dealtCards;
	// 列ごとのカード。255 はカードなし。
	private int[][] tableau;
	// フリーセルのカード。112 は空きセル。
	private int[] freeCells;
	private int foundationTops[];
	private int[][] dealSeeds;
	final int[][] fixedDeals;
	private int[] timerIntervals;
	private int [] timerRemaining;
	private int[] touchOffsetX;
	private int[] touchOffsetY;
	private int[] pressedButton;
	private int[] pressedCommand;
	private int[] dragX;
	private int[] dragY;
	private int[] pointerStartX;
	private int[] pointerStartY;
	int[] gameKeyCodes;
	private int[] bounds;
	private int[] buttonTops;
	private int[] buttonWidths;
	private int[] buttonHeights;
	private int[] buttonBaseX;
	private int[] buttonBaseY;
	private int[] buttonImageWidth;
	private int[] buttonImageHeight;
	private int[] buttonIds;
	private int annotationX[];
	private int annotationY[];
	private int annotationWidth[];
	private int annotationHeight[];
	private int annotationKind[];
	private int[] annotationFontSize;
	private int[] buttonTypes;
	private int[] calibrationOffsetX;
	private int[] calibrationOffsetY;
	final int[][] calibrationTargets;
	private int[] usedConfigBits;
	private int[] pileOffsets;
	ImageBuffer titleImage;
	ImageBuffer menuArrowImage;
	ImageBuffer rightArrowImage;
	ImageBuffer baseGifImage;
	ImageBuffer congraImage;
	ImageBuffer suitMarkImage;
	ImageBuffer rankNumberImage;
	ImageBuffer rankNumberImageR;
	ImageBuffer cardFrameImage;
	ImageBuffer digitsImage;
	ImageBuffer moveDigitsImage;
	ImageBuffer cursorSprite;
	private ImageBuffer barImage;
	private ImageBuffer padUpImage;
	private ImageBuffer padDownImage;
	private ImageBuffer padLeftImage;
	private ImageBuffer padRightImage;
	private ImageBuffer labelImage2;
	private ImageBuffer labelImage3;
	private ImageBuffer labelImage4;
	private ImageBuffer padEnterImage;
	private ImageBuffer type21Image;
	private ImageBuffer type22Image;
	private ImageBuffer type23Image;
	private ImageBuffer leftBaseImage;
	private ImageBuffer rightBaseImage;
	private ImageBuffer upImage;
	private ImageBuffer downImage;
	private ImageBuffer leftImage;
	private ImageBuffer rightImage;
	private ImageBuffer actionImage;
	private ImageBuffer centerImage;
	private ImageBuffer mocoGamesImage;
	private ImageBuffer helpSprite;
	private ImageBuffer backBuffer;
	private ImageBuffer frameBuffer;
	private ImageBuffer splashImage;
	ImageBuffer offscreenImage;
	private String[] noticeTexts;
	private String[] displayTexts;
	private final String[] menuLabels;
	private final String[] gameTypeNames;
	private final String[] levelNames;
	private final String[] helpTexts;
	private String[] annotationTexts;
	private String[] annotationSubtexts;
	private StringBuffer[] buttonLabels;
	private StringBuffer leftSoftLabel;
	private StringBuffer rightSoftLabel;
	private String savedLeftSoftLabel;
	private String savedRightSoftLabel;
	private String leftLabel = "\u3000\u3000";
	private String rightLabel = "\u3000\u3000";
	private String resultTextA;
	private String resultTextB;
	private String dialogInputText;
	private String inputText;
	private String pendingText;
	private String dialogMessage;
	private long dealSeed;
	private long lastClockTickTime;
	private long bannerStartTime;
	private long lastMoveTime;
	private long startTime2;
	private long activeTasksSince;
	private long hintStartTime;
	private long lastMocoToggleTime;
	private long lastAltEdgeTime;
	private long lastCenterTouchTime;
	private long lastLeftEdgeTime;
	private long lastRightEdgeTime;
	private long redrawTime;
	private long deltaTime;
	private long lastTrackballStepTime;
	private long lastTrackballTime;
	private long[] expiry;
	private long[] columnTimes;
	private byte[] problemStatusBits;
	private byte dataVersion;
	private byte scoreVersion;
	private byte optionVersion;
	private byte gameTutorial;
	private byte configByte;
	private float scaleFactor;
	private float displayWidth;
	private float displayHeight;
	private float trackballDy;
	private float trackballDx;
	private boolean [] timerActive;
	private boolean[] keyHeld;
	private boolean pendingPresses[];
	private boolean[] cardVisible;
	private boolean canMove[];
	private boolean[] hasSequence;
	private boolean[] pointerMoved;
	private boolean pointerHeld[];
	private boolean[] buttonShown;
	private boolean[] buttonPressed;
	private boolean[] dialogItemEnabled;
	public static GameCanvas canvas;
	private GameCanvas painter;
	private FreeCell activity;
	static Context appContext;
	private SurfaceHolder surfaceHolder;
	SoundPlayer bgmPlayer;
	private TouchHelper multiTouchHelper;
	Random random;
	Thread gameThread;
	private NoEmojiEditText inputField;



    /**
     * Dispatches one key code during play. Codes 9 and 10 open the menu with option 0 or 1
     * preselected, 19 goes to saveGameAndNotify, and 1 to 7 are handled in the switch. Key 2 and key
     * 3 leave the switch by break only to store a new selectedCount.
     */
    private void handleGameKey(int key) {
        int index = 0;
        if (key != 9) {
            if (key != 10) {
                if (key != 19) {
                    int lastColumn = 7;
                    int lastCell = 3;
                    int newCount;
                    switch (key) {
                        case 1:
                            {
                                int row = this.cursorRow;
                                // While a card is held, the top row has eight positions: 0 to 3
                                // are free cells and 4 to 7 are foundations. Confirming on a
                                // foundation position only does something when a card is held.
                                if (row == 1 && 4 <= this.cellCursor) {
                                    if (selecting) {
                                        placeOnFoundation();
                                    }
                                    return;
                                }
                                // A second confirm right after picking up a card runs the move.
                                // Any cursor key clears moveConfirmPending first, so the move only
                                // happens on an immediate repeat.
                                if (moveConfirmPending) {
                                    moveConfirmPending = false;
                                    setInputMode(2);
                                    executeMove();
                                    return;
                                }
                                if (selecting) {
                                    placeSelection();
                                    return;
                                }
                                // Picking up from a column takes every card that countMovableRun
                                // allows. Keys 2 and 3 can then change that count while the cursor
                                // stays on the source column.
                                if (row != 1) {
                                    if (countRow(this.columnCursor) <= 0) {
                                        return;
                                    }
                                    this.selectedCount = countMovableRun(this.columnCursor);
                                    selecting = true;
                                    srcType = 0;
                                    this.srcIndex = this.columnCursor;
                                } else {
                                    int[] cellCards = freeCells;
                                    int cell = this.cellCursor;
                                    // 112 marks an empty free cell
                                    if (cellCards[cell] == 112) {
                                        return;
                                    }
                                    this.selectedCount = 1;
                                    selecting = true;
                                    srcType = 1;
                                    this.srcIndex = cell;
                                }
                                setInputMode(2);
                                setRepeatMode(2);
                                moveConfirmPending = true;
                                return;
                            }
                        case 2:
                            {
                                moveConfirmPending = false;
                                // While holding cards in the source column, up adds one card to
                                // the selection instead of moving the cursor, up to countMovableRun.
                                if (selecting && this.cursorRow == 0) {
                                    int source = this.srcIndex;
                                    int column = this.columnCursor;
                                    if (source == column && this.selectedCount < countMovableRun(column)) {
                                        newCount = this.selectedCount + 1;
                                        break;
                                    }
                                }
                                if (this.cursorRow == 1) {
                                    return;
                                }
                                this.cursorRow = 1;
                                boolean holding = selecting;
                                int column;
                                // While holding, the top-row cursor takes the column index (0 to
                                // 7), so columns 4 to 7 land on the foundations. Otherwise it only
                                // reaches free cells, so columns 4 to 7 land on cell 3.
                                if (holding) {
                                    column = this.columnCursor;
                                    this.cellCursor = column;
                                } else {
                                    this.cellCursor = 3;
                                    column = this.columnCursor;
                                    if (column < 4) {
                                        this.cellCursor = column;
                                    }
                                }
                                if (holding) {
                                    int cell = this.cellCursor;
                                    // If the held card would land on an occupied free cell, the
                                    // cursor jumps to the first empty free cell. If all four are
                                    // full, it stays where it is.
                                    if (cell <= 3 && freeCells[cell] != 112 && this.columnCursor <= 3) {
                                        for (; index < 4; index++) {
                                            if (freeCells[index] == 112) {
                                                this.cellCursor = index;
                                                return;
                                            }
                                        }
                                        return;
                                    }
                                }
                                return;
                            }
                        case 3:
                            moveConfirmPending = false;
                            // While holding in the column row, down removes one card from the
                            // selection but never goes below one.
                            if (selecting && this.cursorRow == 0) {
                                int count = this.selectedCount;
                                if (count > 1) {
                                    newCount = count - 1;
                                    break;
                                }
                                return;
                            }
                            // Going back down puts the column cursor under the current top-row
                            // position. On row 0 the cursor stays where it is.
                            if (this.cursorRow == 0) {
                                return;
                            }
                            this.columnCursor = this.cellCursor;
                            this.cursorRow = 0;
                            return;
                        case 4:
                            {
                                moveConfirmPending = false;
                                // Left wraps around. Columns go from 0 to 7. The top row goes from
                                // 0 to 7 while holding and from 0 to 3 otherwise. lastColumn and
                                // lastCell are reused here as the wrapped value.
                                if (this.cursorRow != 1) {
                                    int column = this.columnCursor;
                                    if (column <= 0) {
                                        this.columnCursor = 7;
                                    } else {
                                        lastColumn = column - 1;
                                    }
                                    this.columnCursor = lastColumn;
                                    return;
                                }
                                if (selecting) {
                                    int cell = this.cellCursor;
                                    if (cell <= 0) {
                                        this.cellCursor = 7;
                                    } else {
                                        lastColumn = cell - 1;
                                    }
                                    this.cellCursor = lastColumn;
                                    return;
                                }
                                int cell = this.cellCursor;
                                if (cell <= 0) {
                                    this.cellCursor = 3;
                                } else {
                                    lastCell = cell - 1;
                                }
                                this.cellCursor = lastCell;
                                return;
                            }
                        case 5:
                            moveConfirmPending = false;
                            if (this.cursorRow != 1) {
                                int column = this.columnCursor;
                                if (column >= 7) {
                                    this.columnCursor = 0;
                                } else {
                                    index = column + 1;
                                }
                                this.columnCursor = index;
                                return;
                            }
                            // Right wraps the same way as left. When gameMode is 1, position 3
                            // is skipped by stepping again. For example, with no card held it goes
                            // 2 -> 0, and while holding it goes 2 -> 4.
                            do {
                                int cell;
                                if (selecting) {
                                    cell = this.cellCursor;
                                    if (cell < 7) {
                                        cell++;
                                    } else {
                                        this.cellCursor = 0;
                                        cell = 0;
                                    }
                                } else {
                                    cell = this.cellCursor;
                                    if (cell < 3) {
                                        cell++;
                                    } else {
                                        this.cellCursor = 0;
                                        cell = 0;
                                    }
                                }
                                this.cellCursor = cell;
                            } while (gameMode == 1 && this.cellCursor == 3);
                            return;
                        case 6:
                            // Starting a new game counts the current one as a loss and ends the
                            // win streak, but only if it was counted and at least one move was
                            // made.
                            if (gameCounted && gameMoved) {
                                int[] counts = firstPlayLosses;
                                int level = this.dealtMode;
                                counts[level]++;
                                firstPlayStreak[level] = 0;
                            }
                            gameCounted = false;
                            startGame();
                            return;
                        case 7:
                            moveConfirmPending = false;
                            menuOption = 0;
                            // The in-game menu as keys 1 and 2 open it, in state 105, where the
                            // clock keeps running.
                            openMenu(1);
                            state = 105;
                            this.displayTexts = helpTexts;
                            return;
                        default:
                            return;
                    }
                    this.selectedCount = newCount;
                    return;
                }
                saveGameAndNotify();
                return;
            }
            menuOption = 1;
        } else {
            menuOption = 0;
        }
        openMenu(1);
    }

    /**
     * First waits for any held key or touch to be released, so a press carried over from the
     * previous screen does not dismiss this one. Then waits for a fresh press. Both loops poll
     * every 15 ms.
     * A key press that ends the wait is dropped (clearFlags), so it does not act on the screen
     * underneath as well; onDialogTap keeps a touch that ends it from the screen.
     */
    private void waitForKeyPress() {
        waitingForKey = true;
        while (getHeldKeys() != 0 || pointerHeld[0]) {
            sleep(15L);
        }
        while (getHeldKeys() == 0 && !pointerHeld[0]) {
            sleep(15L);
        }
        clearFlags();
        waitingForKey = false;
    }

    /**
     * Remembers the current state so the dialog can return to it. Every item starts enabled, and
     * only the first three can be turned off through the flags. itemCount must not exceed the size
     * of dialogItemEnabled.
     */
    private void showDialog(int x, int y, int width, int height, int itemCount, boolean firstEnabled, boolean secondEnabled, boolean thirdEnabled) {
        listState = state;
        listLeft = x;
        listTop = y;
        listWidth = width;
        buttonRowHeight = height;
        buttonCount = itemCount;
        for (int item = 0; item < itemCount; item++) {
            dialogItemEnabled[item] = true;
        }
        if (itemCount > 0) {
            dialogItemEnabled[0] = firstEnabled;
        }
        if (1 < itemCount) {
            dialogItemEnabled[1] = secondEnabled;
        }
        if (2 < itemCount) {
            dialogItemEnabled[2] = thirdEnabled;
        }
        dropStaleRowPress();
    }

    private void showMessageBox(String text) {
        // The extra 24 pixels match the 24 that showMessageBoxWithWidth subtracts for the text
        // area, which leaves 12 pixels of padding on each side.
        showMessageBoxWithWidth(text, textWidth(text) + 24);
    }

    /**
     * Draws the local top five for rankingLevel. State 5 is the local result view and state 7
     * shows the network ranking result. Rows are 16 pixels apart starting at y 35.
     */
    private void drawRankingScreen() {
        drawBackground();
        drawTextCentered(levelNames[this.rankingLevel] + " - \u30d9\u30b9\u30c8\uff15", 12);
        painter.setColor(Color.rgb(255, 255, 255));
        drawText("1\u4f4d", 40, 35);
        drawTextRight(getCellText(this.rankingLevel, 0), 200, 35);
        drawText("2\u4f4d", 40, 51);
        drawTextRight(getCellText(this.rankingLevel, 1), 200, 51);
        drawText("3\u4f4d", 40, 67);
        drawTextRight(getCellText(this.rankingLevel, 2), 200, 67);
        drawText("4\u4f4d", 40, 83);
        drawTextRight(getCellText(this.rankingLevel, 3), 200, 83);
        drawText("5\u4f4d", 40, 99);
        drawTextRight(getCellText(this.rankingLevel, 4), 200, 99);
        int current = this.state;
        if (current != 5) {
            if (current == 7) {
                int result = this.netRankingResult;
                // A netRankingResult of -1 means the request failed. A netRankingResult of 1 adds the player's
                // own rank and recent rank above the top three.
                if (result == -1) {
                    drawCentered("\u30a8\u30e9\u30fc", 138, Color.rgb(255, 0, 0));
                    drawWrappedText("\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\u96fb\u6ce2\u30fb\u901a\u4fe1\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u3066\u4e0b\u3055\u3044\u3002\uff8a\uff9e\uff70\uff7c\uff9e\uff6e\uff9d\uff71\uff6f\uff8c\uff9f\u304c\u5fc5\u8981\u306a\u53ef\u80fd\u6027\u304c\u3042\u308a\u307e\u3059\u3002\n",
                            160, Color.rgb(255, 255, 255), 196);
                } else {
                    if (result == 1) {
                        drawCentered("\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0", 118, Color.rgb(255, 255, 255));
                        drawTextCentered(new StringBuilder().append(netRank).append("\u4f4d").append(netRankOrLower ? "\u4ee5\u4e0b" : "")
                                .append("\u3067\u3059").toString(), 136);
                        drawTextCentered("\u6700\u65b0100\u4eba\u4e2d" + recentRank + "\u4f4d", 220);
                    } else {
                        drawCentered("\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0", 132, Color.rgb(255, 255, 255));
                    }
                    drawText("1\u4f4d", 40, 152);
                    drawTextRight(formatScore(this.rankingLevel, netFirstScore), 200, 152);
                    drawText("2\u4f4d", 40, 168);
                    drawTextRight(formatScore(this.rankingLevel, netSecondScore), 200, 168);
                    drawText("3\u4f4d", 40, 184);
                    drawTextRight(formatScore(this.rankingLevel, this.netThirdScore), 200, 184);
                    drawTextCentered("\u767b\u9332\u8005\u6570 " + registeredCount + "\u4eba", 206);
                    // The player's own row in the network top three is highlighted only after a
                    // successful request that carried a new record.
                    if (this.netRankingResult == 1 && hasNewRecord) {
                        int rank = netRank;
                        if (1 <= rank && rank <= 3) {
                            int rowY;
                            int level;
                            int entryIndex;
                            if (rank != 1) {
                                if (rank != 2) {
                                    if (rank != 3) {
                                        return;
                                    }
                                    int textColor = Color.rgb(255, 255, 0);
                                    int outlineColor = Color.rgb(0, 0, 0);
                                    rowY = 184;
                                    drawOutlinedText("3\u4f4d", 40, 184, textColor, outlineColor);
                                    level = this.rankingLevel;
                                    entryIndex = this.netThirdScore;
                                } else {
                                    int textColor = Color.rgb(255, 255, 0);
                                    int outlineColor = Color.rgb(0, 0, 0);
                                    rowY = 168;
                                    drawOutlinedText("2\u4f4d", 40, 168, textColor, outlineColor);
                                    level = this.rankingLevel;
                                    entryIndex = netSecondScore;
                                }
                            } else {
                                int textColor = Color.rgb(255, 255, 0);
                                int outlineColor = Color.rgb(0, 0, 0);
                                rowY = 152;
                                drawOutlinedText("1\u4f4d", 40, 152, textColor, outlineColor);
                                level = this.rankingLevel;
                                entryIndex = netFirstScore;
                            }
                            drawRightText(formatScore(level, entryIndex), 200, rowY, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                        }
                    }
                }
            }
        } else {
            if (hasNewRecord) {
                int textColor;
                int outlineColor;
                String message;
                // Levels 0 to 3 show a network ranking notice. Higher levels only announce a local
                // top-five entry.
                if (this.rankingLevel <= 3) {
                    if (netRegistrable) {
                        textColor = Color.rgb(255, 255, 255);
                        outlineColor = Color.rgb(0, 0, 0);
                        message = "\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0\u767b\u9332\u53ef\u80fd\uff01";
                    } else {
                        textColor = Color.rgb(255, 255, 255);
                        outlineColor = Color.rgb(0, 0, 0);
                        message = "\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0\u898b\u308c\u307e\u3059\uff01";
                    }
                    drawCenteredText(message, 120, textColor, outlineColor);
                } else {
                    int rank = resultCode;
                    if (1 <= rank && rank <= 5) {
                        textColor = Color.rgb(255, 255, 255);
                        outlineColor = Color.rgb(0, 0, 0);
                        message = "\u30e9\u30f3\u30ad\u30f3\u30b0IN\uff01";
                        drawCenteredText(message, 120, textColor, outlineColor);
                    }
                }
                int rank = resultCode;
                int entryIndex = rank - 1;
                if (1 <= rank && rank <= 5) {
                    String rankLabel = resultCode + "\u4f4d";
                    int highlightColor = Color.rgb(255, 255, 0);
                    int highlightOutline = Color.rgb(0, 0, 0);
                    // For example, resultCode 3 gives entryIndex 2 and rowY 2 * 16 + 35 = 67, the
                    // same row as the plain 3rd-place line.
                    int rowY = entryIndex * 16 + 35;
                    drawOutlinedText(rankLabel, 40, rowY, highlightColor, highlightOutline);
                    drawRightText(getCellText(this.rankingLevel, entryIndex), 200, rowY, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                }
            }
            if (this.rankingLevel > 3) {
                int rank = resultCode;
                // A resultCode of -99 suppresses the "not ranked" notice. Any other value outside 1
                // to 5 shows it.
                if ((1 > rank || rank > 5) && rank != -99) {
                    drawCenteredText("\u30e9\u30f3\u30ad\u30f3\u30b0IN\u306a\u3089\u305a\u2026", 120, Color.rgb(255, 255, 255),
                            Color.rgb(0, 0, 0));
                }
            }
            drawStatistics();
        }
    }

    /**
     * Reads at most 65535 bytes. The loop ends when read returns 0 or -1. Once the buffer is full,
     * the requested length becomes 0, so the read stops there.
     */
    private byte[] readAll(InputStream stream) throws IOException {
        byte[] buffer = new byte[65535];
        int length = 0;
        while (true) {
            int read = stream.read(buffer, length, 65535 - length);
            if (read <= 0) {
                byte[] result = new byte[length];
                System.arraycopy(buffer, 0, result, 0, length);
                return result;
            }
            length += read;
        }
    }

    /**
     * Flushes the graphics at most once per request. Returns whether a flush happened.
     */
    private boolean flushIfPending() {
        if (pendingFlush) {
            pendingFlush = false;
            painter.endDraw();
            return true;
        }
        return false;
    }

    /**
     * Edits the game number as gameNumberHigh * 10 + gameNumberLow + 1. High runs from 0 to 4999
     * and low from 0 to 9, so games 1 to 50000 can be chosen. For example, high 12 and low 3 give
     * game 124.
     */
    private void handleNumberInputKey(int key) {
        int maxLow = 9;
        int maxHigh = 4999;
        int value = 0;
        int previous;
        switch (key) {
            case 1:
                {
                    previous = this.returnState;
                    // Confirming the game already being played from state 102 just closes the
                    // input without restarting.
                    if (previous == 102 && gameNumber == gameNumberHigh * 10 + gameNumberLow + 1) {
                        numberInputActive = false;
                        state = previous;
                        return;
                    }
                    if (previous == 103) {
                        mode = savedMode;
                    }
                    int number = gameNumber = gameNumberHigh * 10 + gameNumberLow + 1;
                    // Switching away from a counted game that has moves records a loss and resets
                    // the streak before the new game starts.
                    if (gameCounted && gameMoved) {
                        int[] counts = firstPlayLosses;
                        int level = this.dealtMode;
                        counts[level]++;
                        firstPlayStreak[level] = 0;
                    }
                    gameMoved = false;
                    // The new game is only counted toward statistics when its status is 0.
                    gameCounted = getPackedValue(number) == 0;
                    startGame();
                    return;
                }
            case 2:
                {
                    int low = gameNumberLow;
                    gameNumberLow = low > 0 ? low - 1 : maxLow;
                    return;
                }
            case 3:
                {
                    int low = gameNumberLow;
                    // Low digit keys wrap around: 9 goes up to 0, and 0 goes down to 9.
                    if (low >= 9) {
                        break;
                    }
                    value = low + 1;
                    break;
                }
            case 4:
                {
                    int high = gameNumberHigh;
                    gameNumberHigh = high > 0 ? high - 1 : maxHigh;
                    return;
                }
            case 5:
                {
                    int high = gameNumberHigh;
                    // The high part wraps from 4999 to 0 going up and from 0 to 4999 going down.
                    if (high >= 4999) {
                        gameNumberHigh = value;
                        return;
                    }
                    value = high + 1;
                    gameNumberHigh = value;
                    return;
                }
            case 7:
                numberInputActive = false;
                previous = this.returnState;
                if (previous != -1) {
                    state = previous;
                    return;
                }
                return;
            case 9:
                {
                    // Steps down by 10 and clamps at 0, so 7 becomes 0 rather than wrapping.
                    int high = gameNumberHigh - 10;
                    gameNumberHigh = high;
                    if (high > 0) {
                        value = high;
                    }
                    gameNumberHigh = value;
                    return;
                }
            case 10:
                {
                    // jump to the first game that has not been cleared yet
                    int next;
                    // value holds the game number minus 1, which is the form the two digit fields
                    // use. If every game from 1 to 50000 is cleared, the digits stay unchanged.
                    for (; value < 50000; value = next) {
                        next = value + 1;
                        if ((getPackedValue(next) & 2) == 0) {
                            gameNumberHigh = value / 10;
                            value %= 10;
                            gameNumberLow = value;
                            return;
                        }
                    }
                    return;
                }
            case 11:
                {
                    // Steps up by 10 and clamps at 4999.
                    int high = gameNumberHigh + 10;
                    gameNumberHigh = high;
                    gameNumberHigh = high >= 4999 ? 4999 : high;
                    return;
                }
            default:
                return;
        }
        gameNumberLow = value;
    }

    private void waitForAnyKey() {
        waitingForKey = true;
        waitForKey(-1);
        drawScreen();
        waitingForKey = false;
    }

    /**
     * Returns the widest line in pixels, or 0 for an empty array.
     */
    private int maxTextWidth(String[] lines) {
        int maxWidth = 0;
        for (int line = 0; line < lines.length; line++) {
            if (maxWidth <= painter.stringWidth(lines[line])) {
                maxWidth = painter.stringWidth(lines[line]);
            }
        }
        return maxWidth;
    }

    private void showMessageBoxWithWidth(String text, int width) {
        // Centers the box on a 240-pixel area. Height is 16 pixels per newline in the wrapped text
        // plus 34. For example, two newlines give 66, so top is 87.
        int left = (240 - width) / 2;
        int textWidth = width - 24;
        int height = countChar(wrapText(text, textWidth), '\n') * 16 + 34;
        int top = (240 - height) / 2;
        drawGradientPanel(left, top, width, height);
        painter.setColor(Color.rgb(255, 255, 255));
        drawCenteredLine(wrapText(text, textWidth), top + 8);
    }

    private void drawRankingRow(String label, String entry, int y, boolean highlighted) {
        if (highlighted) {
            drawOutlinedText(label, 40, y, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
            drawRightText(entry, 200, y, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
        } else {
            painter.setColor(Color.rgb(255, 255, 255));
            drawText(label, 40, y);
            drawTextRight(entry, 200, y);
        }
    }

    /**
     * Returns the slot of the first button with this id, or -1 if no button has it.
     */
    private int findButtonIndex(int buttonId) {
        for (int index = 0; index < buttonSlotCount; index++) {
            if (buttonIds[index] == buttonId) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The message is kept in a field and shown on the UI thread through the activity handler. A
     * later call made before the post runs replaces the text that gets shown.
     */
    private void postInputDialog(String message, int messageType) {
        canvas.reset();
        canvas.setFontSize(12);
        dialogMessage = message;
        dialogMessageType = messageType;
        activity.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                FreeCellView view = FreeCellView.this;
                view.showInputDialog(view.dialogMessage);
            }
        });
    }

    /**
     * timeoutMs is counted in 15 ms frames, and -1 waits without limit. Waits for release first so
     * a held key does not end the wait. Clears keys and resets input and repeat modes afterwards.
     */
    private void waitForKey(int timeoutMs) {
        waitingForKey = true;
        int remainingFrames = timeoutMs / 15;
        setInputMode(0);
        while (getHeldKeys() != 0) {
            sleep(15);
        }
        while (getHeldKeys() == 0) {
            sleep(15);
            if (timeoutMs != -1 && --remainingFrames == 0) {
                break;
            }
        }
        clearFlags();
        setInputMode(0);
        setRepeatMode(0);
        drawScreen();
        waitingForKey = false;
    }

    private void idle() {}

    private void drawTextLines(String[] lines, int y) {
        drawCenteredList(lines, y, null);
    }

    private void fillColoredRect(int x, int y, int width, int height, int color) {
        painter.setColor(color);
        painter.fillRect(x, y, width, height);
    }

    /**
     * Returns -1 when touches are disabled for this area, otherwise the findTappedSlot result.
     */
    private int hitTestIfEnabled(int x, int y, int area) {
        if (!canMove[area]) {
            return -1;
        }
        return findTappedSlot(x, y, area);
    }

    /**
     * A dataVersion other than 18 resets all records and loads the defaults again. configByte is
     * kept across the reset, and scoreVersion is set to -1 so the score block below is reset as
     * well.
     */
    private void initData() {
        loadSaveData();
        byte savedConfig = configByte;
        if (dataVersion != 18) {
            writeBlankFile(0, 32000, 0);
            loadSaveData();
            musicVolume = 3;
            for (int index = 0; index < 5; index++) {
                // 99999 marks that no best time has been recorded yet.
                minMoveCounts[index] = 99999;
            }
            configByte = savedConfig;
            saveGame();
            scoreVersion = -1;
        }
        if (scoreVersion != 1) {
            for (int level = 0; level < 5; level++) {
                for (int entry = 0; entry < 10; entry++) {
                    // -8000 marks an empty score slot and total.
                    highScores[level][entry] = -8000;
                }
                netRegisteredScores[level] = -8000;
            }
            saveGame();
        }
        if (optionVersion != 1) {
            optionEnabled = false;
            saveGame();
        }
        if (optionEnabled) {
            optionValue = 1;
        }
        // Counters are set up only after the saved data is settled.
        configureTimerSlot(0, 100, true);
        configureTimerSlot(1, 1000, true);
        configureTimerSlot(2, 300, true);
        random = new Random();
        state = -2;
        mode = savedMode = gameMode;
    }

    /**
     * Key 1 executes the current selection. Key 2 cancels a pending move confirmation. Other keys
     * are ignored.
     */
    private void handleMoveKey(int key) {
        if (key != 1) {
            if (key == 2) {
                moveConfirmPending = false;
                setInputMode(2);
            }
        } else {
            placeSelection();
        }
    }


	private boolean moveCursorToTouch(int x, int y, boolean pressed) {
		if (!pressed) {
			return false;
		}

		hitColumn = -1;

		if (state != 102) {
			return false;
		}

		if (findHitTarget(x, y)) {
			// 選択位置が変わったかどうか
			boolean changed = false;
			if (cursorRow != hitType)
				changed = true;
			// hitType 1 selects a foundation slot (accumulator); any other value selects a tableau
			// column (columnCursor). A change of mode or index counts as a new selection.
			if (hitType == 1) {
				if (cellCursor != hitColumn)
					changed = true;
				cellCursor = hitColumn;
				cursorRow = 1;
			} else {
				if (columnCursor != hitColumn)
					changed = true;
				columnCursor = hitColumn;
				cursorRow = 0;
			}
			
			// Slot 2 is deactivated only when the selection really changed while ended was set.
			if (changed && moveConfirmPending) {
				moveConfirmPending = false;
				stopTimer(2);
			}

			redrawNeeded = true;
		}
		return true;
	}

	private void drawCenteredList(String[] items, int top, boolean[] selected) {
		// Centres the box on a 240-wide screen. Each item adds 16 and the frame adds 11; for 3
		// items x = (240 - 59) / 2 = 90.
		showMenuBox(items, (240 - (items.length * 16 + 11)) / 2, top, selected);
	}

	private void restoreBoard() {
		canvas.beginDraw();
		drawMessageBox(resultTextA);
		canvas.endDraw();
	}

	private int findTappedSlot(int x, int y, int initialX) {
		if (dialogShown) {
			if (isInRect(dialogLeft, dialogLeft + dialogWidth, dialogTop, dialogTop
					+ dialogHeight, x, y)) {
				return 7;
			}
		}

		// Hit tests run in board coordinates, so the scroll offset is added before any rectangle
		// check. The dialog test above runs first and uses raw screen coordinates.
		x += scrollX;
		y += scrollY;

		if (hasColumns) {
			if (isInRect(arrowPadX, arrowPadX + scaleByPercent(47), arrowPadY - scaleByPercent(20), arrowPadY
					- scaleByPercent(20) + scaleByPercent(134), x, y) && buttonShown[2]) {
				return 2;
			}
			if (isInRect(arrowPadX + scaleByPercent(47), arrowPadX + scaleByPercent(96), arrowPadY - scaleByPercent(20),
					arrowPadY - scaleByPercent(20) + scaleByPercent(134), x, y) && buttonShown[3]) {
				return 3;
			}
		}

		// The first pass tests each face-up cell against its own rectangle, padded per slot and
		// orientation. Because the loop returns on the first match, the order of entries in
		// buttonIds decides which one wins where rectangles overlap.
		if (!wideZoneHit) {
			for (int i = 0; i < buttonSlotCount; i++) {
				int slot = buttonIds[i];
				int topPad = slot == 1 ? -2 : 0;
				int bottomPad = slot == 0 ? -2 : 8;
				if (!portraitLayout && 21 <= slot && slot <= 30) {
					bottomPad = 2;
				}
				int rightPad;
				if (!portraitLayout) {
					rightPad = slot == 11 ? 8 : 0;
					if (200 < x) {
						rightPad = fullscreen && (slot == 5 || slot == 6) ? 6 : 24;
					}
				} else {
					rightPad = 0;
				}

				int left = bounds[i];
				int right = left + buttonWidths[i];

				if (isInRect(left, right + scaleByPercent(rightPad), buttonTops[i] + scaleByPercent(topPad),
						buttonTops[i] + buttonHeights[i] + scaleByPercent(bottomPad), x, y)
						&& buttonShown[i]) {
					return buttonIds[i];
				}
			}
		}

		// The second pass uses wide edge zones for slots 4, 7 to 12. In landscape the zone runs off
		// the left or right screen edge depending on which half the cell sits in. A hit here sets
		// wideZoneHit, which turns off the first pass on later calls.
		for (int i = 0; i < buttonSlotCount; i++) {

			boolean isValidCard;
			int cellType = buttonIds[i];
			switch (cellType) {
			case 4:
				isValidCard = !portraitLayout;break;
			case 7:
			case 8:
			case 9:
			case 10:
				isValidCard = !portraitLayout
								&& buttonTops[i] >= getSlotOffsetY(cellType) + 88;
				break;
			case 11:
			case 12:isValidCard = true;break;
			default:isValidCard = false;break;
			}

			if (isValidCard) {
				// Applies when the initialX entry has no sequence, or when it may move and its
				// target type matches this slot.
				if (!hasSequence[initialX]
						|| (canMove[initialX] && cellType == pressedButton[initialX])) {
					int left = bounds[i];
					int right = left + buttonWidths[i];
					int top = buttonTops[i];
					int bottom = top + buttonHeights[i];
					if (portraitLayout) {
						left -= 32;
						right += 32;
						top -= 32;
						bottom += 32;
					} else {
						if (left < 200) {
							left = -scaleByPercent(32);
							right = scrollX;
							top -= scaleByPercent(16);
							bottom += scaleByPercent(32);
						} else {
							top -= scaleByPercent(16);
							bottom += scaleByPercent(32);
							left = scrollX + 240;
							right = layoutWidth + scaleByPercent(32);
						}
					}

					if (isInRect(left, right, top, bottom, x, y)
							&& buttonShown[i]) {
						wideZoneHit = true;
						return buttonIds[i];
					}
				}
			}
		}

		if (hasLayout) {
			// Result is discarded; kept as it stands.
			scaleByPercent(32);
			int buttonHeight = scaleByPercent(26);
			if (!portraitLayout && !FreeCell.isTablet) {
				if (isInRect(-8, bounds[2] + 20, buttonTops[2]
						- 8, buttonTops[2] + buttonHeights[2] + 8, x, y)
						&& buttonShown[2]) {
					return 2;
				}
				if (isInRect(bounds[3] + buttonWidths[3] - 20, leftPanelWidth,
						buttonTops[3] - 8, buttonTops[3] + buttonHeights[3] + 8, x,
						y)
						&& buttonShown[3]) {
					return 3;
				}
			} else {
				if (isInRect(bounds[2] - 4, bounds[2] + 20, buttonTops[2]
						- 8, buttonTops[2] + buttonHeights[2] + 8, x, y)
						&& buttonShown[2]) {
					return 2;
				}
				if (isInRect(bounds[3] + buttonWidths[3] - 20, bounds[3]
						+ buttonWidths[3] + 4, buttonTops[3] - 8, buttonTops[3]
						+ buttonHeights[3] + 8, x, y)
						&& buttonShown[3]) {
					return 3;
				}
			}

			if (isInRect(bounds[0] - 8, bounds[0] + buttonWidths[0] + 8,
					buttonTops[0], buttonTops[0] + 20, x, y)
					&& buttonShown[0]) {
				return 0;
			}
			if (isInRect(bounds[1] - 8, bounds[1] + buttonWidths[1] + 8,
					buttonTops[1] + buttonHeights[1] - 20, buttonTops[1]
							+ buttonHeights[1], x, y)
					&& buttonShown[1]) {
				return 1;
			}

			// In portrait the top of the band is a fixed 240.
			int top = portraitLayout ? 240 : buttonTops[0] - scaleByPercent(26);
			int bottom = buttonTops[0] + buttonHeight;
			if (isInRect(bounds[0] - 24, bounds[0] + buttonWidths[0] + 24,
					top, bottom, x, y)
					&& buttonShown[0]) {
				return 0;
			}
			top = buttonTops[1] + buttonHeights[1] - buttonHeight;
			bottom = buttonTops[1] + buttonHeights[1] + 32;
			if (isInRect(bounds[1] - 24, bounds[1] + buttonWidths[1] + 24,
					top, bottom, x, y)
					&& buttonShown[1]) {
				return 1;
			}

			if (isInRect(arrowPadX + scaleByPercent(40), arrowPadX + scaleByPercent(96), arrowPadY - scaleByPercent(20),
					arrowPadY - scaleByPercent(20) + scaleByPercent(134), x, y) && buttonShown[3]) {
				return 3;
			}

		}
		return -1;
	}

	private void updateDailyReward() {

		// 広告
		if (isTimerValid(0)) { // ID 0
			flags |= 0x10;
			Log.i("MyTrace", "isRewardValid(REWARD_ID_NOAD) is valid!");
		} else {
			flags &= ~0x10;
		}
		bestScore = bestMoves2;

		// Whole days since the epoch in UTC: 86,400,000 ms per day, so a value of 19000 is day
		// 19000. Differences between two such values count calendar days, not 24-hour spans from
		// the last launch.
		int today = (int) (System.currentTimeMillis() / (1000 * 60 * 60 * 24));

		// attemptCount rises on every call. While it is 3 or less, frameCount is set to
		// attemptCount - 3 (0 down to -2). After that frameCount grows by one per call and resets
		// to 0 once five or more days have passed since the stored day.
		if (++attemptCount > 3) {
			frameCount++;
			if (today - labelBaseX >= 5) {
				frameCount = 0;
				paused = true;
			}
		} else {
			frameCount = attemptCount - 3;
		}

		// A stored day of 0 means no earlier run was recorded, so paused is set on the first run
		// whatever the count.
		if (labelBaseX == 0) {
			paused = true;

		}
		// Stored only after both checks above, so they compare against the previous run's day, not
		// today.
		labelBaseX = today;
		checkRewardTimers();

		saveConfig();
	}

	private void executeMove() {
		switch (cursorRow) {
		case 0:
			if (countRow(columnCursor) <= 0) {
				return;
			}
			selecting = false;
			gameMoved = true;
			if (!moveCardToFoundation(
					tableau[columnCursor][countRow(columnCursor) - 1],
					false)) {
				return;
			}
			// 255 marks the tableau position empty once the card has moved; countRow is expected
			// to stop counting there.
			tableau[columnCursor][countRow(columnCursor) - 1] = 255;
			break;
		case 1:
			// 112 marks an empty foundation entry; an empty one is ignored.
			if (freeCells[cellCursor] == 112) {
				return;
			}
			selecting = false;
			if (!moveCardToFoundation(freeCells[cellCursor], false)) {
				return;
			}
			freeCells[cellCursor] = 112;
			break;
		default:
			return;
		}
		renderBoardImage(0, 0);
		autoMoveToHome();
	}

	private boolean handleDrag(int x, int y, boolean pressed) {
		if (!pressed) {
			return false;
		}
		if (state != 102) {
			return false;
		}
		if (pointerMoved[0]) {
			this.moveCursorToTouch(x, y, pressed);
			this.dirty = true;
		}
		return true;
	}

	private void drawList(String[] items, int left, int top, int selected, boolean[] enabled) {
		drawListItems(items, left, top, selected, enabled, 0);
	}

	private boolean runRound() {
		modalDialogOpen = true;
		answerYes = false;
		this.savedLeftSoftLabel = new String(this.leftSoftLabel);
		this.savedRightSoftLabel = new String(this.rightSoftLabel);
		// The current screen is copied into frameBuffer before the overlay, then drawn back to
		// backBuffer afterwards. This restores the board under the dialog.
		this.frameBuffer = ImageBuffer.create(this.getWidth(), this.getHeight());
		new GameCanvas(this.frameBuffer).drawImage(this.backBuffer, 0, 0);
		this.updateSoftKeyLabel(1, "");
		this.updateSoftKeyLabel(2, "");
		this.flushPendingDraws();
		this.updateHighlights();
		canvas.invalidate(12);
		this.restoreBoard();
		// Waits until every pending input flag has cleared, so the press that opened the dialog
		// does not count as an answer.
		while (getHeldKeys() != 0) {
			this.sleep(15L);
		}
		// Bit 0x2 ends the dialog. Bits 0x10 and 0x20 toggle answerYes and redraw; each toggle then
		// waits for release, so holding a key toggles only once.
		while ((this.getHeldKeys() & 2) == 0) {
			if ((this.getHeldKeys() & 0x10) == 0 && (this.getHeldKeys() & 0x20) == 0) {
				this.sleep(15L);
				continue;
			}
			this.answerYes = !this.answerYes;
			this.restoreBoard();
			while (getHeldKeys() != 0) {
				this.sleep(15L);
			}
		}
		resetState();
		clearFlags();
		keyLockFrames = 3;
		new GameCanvas(this.backBuffer).drawImage(this.frameBuffer, 0, 0);
		canvas.invalidate(3);
		// State -4 with no confirmation stops the game; any other state restores the rank texts
		// saved at entry.
		if (state != -4) {
			this.updateSoftKeyLabel(1, this.savedLeftSoftLabel);
			this.updateSoftKeyLabel(2, this.savedRightSoftLabel);
			this.flushPendingDraws();
		} else if (!this.answerYes) {
			stopGame();
		}
		modalDialogOpen = false;
		if (this.answerYes) {
			this.loadMovie();
			saveConfig();
		}
		return this.answerYes;
	}

	private int[] getSlotOffsets(int slot, int x, int y) {
		int[] offsets = new int[2];
		if (slot == -1) {
			return offsets;
		}

		if (FreeCell.isAlwaysAd && !portraitLayout) {
			switch (slot) {
			case 7:
			case 8:
			case 9:
			case 10:
				if (x != 4 && x != 52) {
					break;
				}
				offsets[1] = 6;
				break;
			default:
				break;
			}
		}
		
		return offsets;
	}

	private void checkRewardTimers() {
		for (int i = 0; i < 15; i++) {
			// A remaining time longer than the slot's full length (pileOffsets[i] hours, for
			// example 24 gives 86,400,000 ms) is treated as a bad value and cleared. This catches
			// a device clock that was set backwards.
			if (expiry[i] - System.currentTimeMillis() > pileOffsets[i] * 3600000L) {
				Log.i("MyTrace", "Reward time limit error!");
				expiry[i] = 0;
			}
			// Only positive entries can expire; 0 already means the slot is off, so it is not
			// checked again.
			if (expiry[i] > 0
					&& expiry[i] - System.currentTimeMillis() <= 0) {
				Log.i("MyTrace", "Reward time limit over!");
				expiry[i] = 0;
			}
		}
	}

	private boolean submitScore(int score, int level, String comment, int ch) {

		boolean result;
		// コメントを20文字にカット
		String s = comment;
		// The comment is cut to 20 characters before URL encoding, so the encoded form can still
		// be longer.
		if (s.length() > 20)
			s = comment.substring(0, 20);

		String src = "http://ranking.example/app/FreeCell/rankingreg.php" + "?app="
				+ "FreeCell_" + (ch + 1) + "&score="
				+ generateCode(score) + "&id=" + this.rankingIds[ch];

		src += "&comment=" + urlEncode(s);

		String response = fetchText(src + "&ver=" + "1");

		// Expects at least one '|' separated field; the first must be "OK" for the submit to count
		// as accepted.
		String[] json = split('|', response);// セパレータで文字列を分割
		result = json[0].equals("OK");

		return result;
	}

	private boolean handleBoardRelease(int x, int y, boolean pressed) {
		if (!pressed) {
			return false;
		}
		if (state != 102) {
			return false;
		}
		if (this.hitColumn != -1) {
			this.queueAction(1);
			this.dirty = false;
		}
		return true;
	}

	private void drawListItems(String[] items, int left, int top, int selected, boolean[] enabled, int cursorWidth) {
		int n3 = items.length;
		this.showDialog(left + 20, top + 7, this.maxTextWidth(items), 16, n3, true,
				this.state != titleState || this.hasSavedGame, true);
		for (int i = 0; i < n3; ++i) {
			if (enabled != null && !enabled[i]) {
				this.drawTextShadowed(items[i], left + 24, top + 7, false);
			} else {
				this.drawTextShadowed(items[i], left + 24,
						top + 7, true);
			}
			if (i == selected) {
				this.drawCursor(left + 10 + cursorWidth, top + 7);
			}
			if (this.getSelectedIndex() == i) {
				this.fillRect(left + 22, top + 6, this.maxTextWidth(items) + 4,
						this.painter.getFontSize() + 2, Color.rgb(255, 255, 0));
				this.drawTextColored(items[i], left + 24, top + 7, Color.rgb(0, 0, 0));
			}
			top += 16;
		}
	}

	private void drawShadowedText(String text, int x, int y, int color, int shadowColor) {
		drawTextColored(text, x + 1, y + 1, shadowColor);
		drawTextColored(text, x, y, color);
	}

	private int getSlotOffsetY(int slot) {
		int slotIdx = findButtonIndex(slot);
		return getSlotOffsets(slot, bounds[slotIdx], buttonTops[slotIdx])[1];
	}

	private boolean isBannerState(int val) {
		return val == altTitleState || val == -10398
				|| val == titleState || val == 5;
	}

	private boolean fetchRankingScores(int score, int level) {
		String src = "http://ranking.example/app/FreeCell/rankingreg.php" + "?app="
				+ "FreeCell_" + (level + 1) + "&score="
				+ generateCode(score) + "&id=" + this.rankingIds[level];

		src += "&ver=" + "1";
		if (score == -1) {
			src += "&getonly=on";
		}

		updateInfo(false);
		String response = fetchText(src);

		// Fields 1 to 8 of the reply are read by position; split pads a short reply with empty
		// fields, which read as 0. The id is taken only from an OK reply.
		String[] json = split('|', response);// セパレータで文字列を分割
		netRank = parseLeadingInt(json[1]);
		netRankOrLower = parseLeadingInt(json[2]) == 1;
		registeredCount = parseLeadingInt(json[3]);
		netFirstScore = parseLeadingInt(json[4]);
		netSecondScore = parseLeadingInt(json[5]);
		netThirdScore = parseLeadingInt(json[6]);
		if (json[0].equals("OK")) {
			this.rankingIds[level] = parseLeadingInt(json[7]);
		}
		recentRank = parseLeadingInt(json[8]);
		
		// An id of 0 means none is assigned yet. A random negative id is stored instead, so later
		// requests send a non-zero id.
		if (this.rankingIds[level] == 0) {
			this.rankingIds[level] = -randomIndex(1073741823);
		}

		return json[0].equals("OK");
	}

	private boolean onFlingEvent(int fromCard, float velX, float velY, int toCard) {

		return false;
	}

	private void drawGradientPanel(int x, int y, int w, int h) {
		int frameColor = Color.rgb(0, 32, 0);
		drawFrame(x, y, w, h, frameColor);
		drawFrame(x + 1, y + 1, w - 2, h - 2, Color.rgb(255, 255, 255));
		drawFrame(x + 2, y + 2, w - 4, h - 4, frameColor);
		int innerWidth = w - 6;
		int innerHeight = h - 8;
		// 帯の高さと本数
		int step = innerHeight / 40 + 1;
		int steps = innerHeight / step;
		int centerX = x + 4;
		int[] rgb0 = { 0, 0, 0 };
		int[] rgb1 = { 0, 0, 0 };
		int top = y + 3;
		for (int i = 0; i < steps; i++) {
			int r = rgb0[0] + ((rgb1[0] - rgb0[0]) * i / steps);
			int g = rgb0[1] + ((rgb1[1] - rgb0[1]) * i / steps);
			int b = rgb0[2] + ((rgb1[2] - rgb0[2]) * i / steps);
			int color = Color.rgb(r, g, b);
			if (i == 0) {
				this.fillRect(x + 5, top, w - 8, 1, color);
				top++;
			}
			this.fillRect(centerX, top, innerWidth, step, color);
			top += step;
			if (i == steps - 1) {
				// Leftover height after the bands is filled as one extra strip when it is large
				// enough, so the panel reaches its full height.
				int dif = h - steps * step;
				if (dif - 7 > 1) {
					this.fillRect(centerX, top, innerWidth, dif - 8, color);
					top += (dif - 8);
				}
				this.fillRect(x + 5, top, w - 8, 1, color);
			}

		}
		if (this.isRunning) {
			this.isRunning = false;
			this.painter.drawRegion(this.rightArrowImage, x + w - 28, y, 0, 0, 22, 5);
		}
		// The panel's rectangle is stored for later use by other drawing code.
		this.panelX = x;
		this.panelY = y;
		this.panelWidth = w;
		this.panelHeight = h;
	}

	private void drawFrame(int x, int top, int w, int h, int color) {
		fillRect(x + 2, top, w - 2, 1, color);
		fillRect(x + 1, top + 1, w, h - 2, color);
		fillRect(x + 2, top + 1 + h - 2, w - 2, 1, color);
	}

	private int adjustSlotX(int slot, int pos, int level, boolean[] adjusted) {
		// In portrait touch layouts without wide or fixed layout and with flag 0x400 clear,
		// positions are shifted only when flag 0x80 is set. The earlier return skips the
		// topMargin rules below.
		if (portraitLayout && !alternateLayout && !altMenu && (flags & 0x400) == 0 && isSupported()) {
			switch (slot) {
			case 5:
			case 6:
				adjusted[0] = true;
				return (flags & 0x80) != 0 ? pos - 140 : pos;
			case 7:
			case 8:
			case 9:
			case 10:
				adjusted[0] = true;
				return (flags & 0x80) != 0 ? pos + 98 : pos;
			default:
				return pos;
			}
		}
		// When level is within topMargin, slots are moved to fixed positions, and slots 21 to 30
		// are shifted down by 64.
		if (topMargin > 0 && level <= topMargin && (flags & 0x20) == 0 && !altMenu) {
			if (slot == 5 || slot == 6) {
				pos = 4;
			} else if (slot == 13) {
				pos = 8;
			} else if (slot == 14 || slot == 18) {
				pos = 186;
			} else if (slot == 20) {
				pos = 132;
			} else if (7 <= slot && slot <= 10) {
				pos = subKeyX(slot, pos);
			} else if (21 <= slot && slot <= 30) {
				pos += 64;
			}
			adjusted[0] = true;
		}
		if (!wideLayoutFixed && alternateLayout && (flags & 0x40) != 0) {
			if (slot == 5) {
				adjusted[0] = true;
				return 186;
			}
			if (slot == 6) {
				adjusted[0] = true;
				return 8;
			}
		}
		return pos;
	}

	private boolean isRedCard(int card) {
		// Only the high nibble is tested: 0x10 to 0x2F count as red.
		card = card & 0xF0;
		return card == 0x10 || card == 0x20;
	}

	private String replaceText(String text, String from, String to) {
		int offset = text.indexOf(from);
		if (offset == -1) {
			return text;
		}
		StringBuffer buf = new StringBuffer();
		buf.append(text.substring(0, offset) + to);
		// Recursion on the remaining text replaces every match, not only the first one.
		if (from.length() + offset < text.length()) {
			buf.append(replaceText(
					text.substring(offset + from.length(), text.length()),
					from, to));
		}
		return buf.toString();
	}

	private void drawWinBanner(int x, int y, int w, int h) {
		drawGradientPanel(x, y, w, h);
		y += h;
		int tx = y - 20;
		drawButtonCentered("了解", tx, Color.rgb(0, 0, 0), Color.rgb(255, 255, 0));
		clearTouchItems();
		addFittedOkButton(tx);
	}


	/**
	 * Sizes the dialog from the text width and the line count (16 px per line plus 14 px of
	 * padding) and stores its rectangle, which canTouchAt uses to block touches inside it.
	 */
	private void showDialog(final String message, final int bar, final int bx) {
		this.dialogShown = true;
		if (!this.exitKeyHidden) {
			updateSoftKeyLabel(2, "終了");
			flushPendingDraws();
		}
		int lines = 0;
		for (int n = 0; n < message.length(); ++n) {
			if (message.charAt(n) == '\n') {
				++lines;
			}
		}
		// The box is 12 px wider than the text on each side, centred on the 240 px logical width.
		final int dlX = (240 - textWidth(message)) / 2 - 12;
		this.dialogLeft = dlX;
		this.dialogTop = 142;
		this.dialogWidth = 240 - dlX * 2;
		this.dialogHeight = (lines + 1) * 16 + 14;
		drawDialogBackground(dlX, 142, this.dialogWidth, this.dialogHeight);
		drawCenteredColored(message, 150, Color.rgb(0xff, 0xff, 0xff));
	}

	/**
	 * Negative offsets from invalidIndex are sentinels: -3 mirrors the value around 190, and -2 or
	 * -1 place it at base 136.
	 */
	private int resolvePosition(final int column, final int value) {
		final int offset = invalidIndex(column);
		if (offset == -3) {
			return 190 - value;
		}
		if (offset == -2 || offset == -1) {
			return value + 136;
		}
		return value + invalidIndex(column);
	}

	private boolean isInRect(final int left, final int right, final int top,
			final int bottom, final int x, final int y) {
		return left <= x && x <= right && top <= y && y <= bottom;
	}

	private int baseOffset(final int index) {
		return 0;
	}

	/**
	 * The highlighted choice is drawn with a yellow background. The two annotations register "yes"
	 * as kind 0 and "no" as kind 1 for touch hit-testing.
	 */
	private void drawYesNoDialog(final int left, final int top,
			final int width, final int bodyH, final boolean isConfirmShown) {
		drawGradientPanel(left, top, width, bodyH);
		int buttonY = top + bodyH - 20;
		if (isConfirmShown) {
			drawButtonText("はい", 80, buttonY, Color.rgb(0, 0, 0),
					Color.rgb(0xff, 0xff, 0x00));
			drawTextColored("いいえ", 132, buttonY, Color.rgb(0xff, 0xff, 0xff));

		} else {
			drawTextColored("はい", 80, buttonY, Color.rgb(0xff, 0xff, 0xff));
			drawButtonText("いいえ", 132, buttonY, Color.rgb(0, 0, 0),
					Color.rgb(0xff, 0xff, 0x00));
		}
		clearTouchItems();
		addDialogButton(80, buttonY, 0);
		addDialogButton(132, buttonY, 1);
	}

	private void drawDialogBackground(final int x, final int y, final int w,
			final int h) {
		for (int i = 0; i < h; i++) {
			fillRect(x, y + i, w, 1, Color.rgb(0x30, 0x30, 0x30));
		}
	}

	/**
	 * Hit-testing uses a 12 px margin on every side so that small targets are easy to touch. The
	 * first match in array order wins.
	 */
	private int findTouchedEntryWide(final int x, final int y) {
		for (int i = 0; i < itemCount; i++) {
			if ((annotationX[i] - 12 <= x)
					&& (x <= annotationX[i] + annotationWidth[i] + 12)) {
				if ((annotationY[i] - 12 <= y)
						&& (y <= annotationY[i] + annotationHeight[i] + 12)) {

					return annotationKind[i];
				}
			}
		}
		return -1;
	}

	/**
	 * Places the card on the foundation of its suit. When noBaseCheck is set, a non-ace is
	 * accepted only if its rank is at most one above the lowest foundation rank. Returns false
	 * without changing anything if no pile takes the card.
	 */
	private boolean moveCardToFoundation(final int cardId,
			final boolean noBaseCheck) {
		int minRank = 9999;
		for (int i = 0; i < 4; i++) {
			if ((foundationTops[i] & 0xf) < minRank) {
				minRank = foundationTops[i] & 0xf;
			}
		}
		// low nibble is the rank, high nibble the suit (1-based)
		if ((cardId & 0xf) == 1) {
			// An ace always goes into the slot for its suit, for example 0x21 goes to slot 1, with
			// no check of what the slot held.
			foundationTops[((cardId & 0xf0) >> 4) - 1] = cardId;

		} else {
			boolean canMove = false;
			for (int i = 0; i < 4; i++) {
				// A card fits only when it is exactly one above the pile top in both rank and
				// suit, because the comparison is on the whole id.
				if (foundationTops[i] + 1 == cardId
						&& (!noBaseCheck || ((cardId & 0xf) <= minRank + 1))) {
					foundationTops[i] = cardId;
					canMove = true;
					break;
				}
			}
			if (!canMove) {
				return false;
			}
		}
		// cardsLeft drops only on a successful placement.
		this.cardsLeft--;
		return true;
	}

	/**
	 * Writes the config stream in a fixed order that must match the reader. All I/O errors are
	 * swallowed, so a failed save leaves no trace.
	 */
	private void saveConfig() {

		try {
			final DataOutputStream dos = SaveData.beginWrite("config", 0);
			final int checksum = this.flags;
			dos.writeInt((this.bestScore == this.bestMoves2) ? this.bestMoves2
					: this.bestScore);
			dos.writeInt(checksum);
			dos.writeInt(this.screenSleepSetting);
			dos.writeInt(this.attemptCount);
			dos.writeInt(this.labelBaseX);
			dos.writeInt(this.frameCount);
			int i;
			for (i = 0; i < 3; i++) {
				dos.writeInt(this.touchOffsetX[i]);
				dos.writeInt(this.touchOffsetY[i]);
			}

			dos.writeUTF(this.deviceName());

			for (i = 0; i < 15; i++) {
				dos.writeLong(this.expiry[i]);
			}

			for (i = 0; i < 50; i++) {
				dos.writeInt(this.usedConfigBits[i]);
			}

			dos.close();

			SaveData.flushBuffer();
		} catch (Exception e) {
		}
	}

	private int scaleByPercent(final int value) {
		return value * layoutScale() / 100;
	}

	private void drawBoxedText(final String text, final int x, final int y) {
		final int boxWidth = textWidth(text) + 20;
		final int boxHeight = countChar(text, '\n') * 16 + 16 + 10;
		drawGradientPanel(x, y, boxWidth, boxHeight);
		drawText(text, x + 10, y + 7);
	}

	/**
	 * The splash is centred using its 200x33 size on the scaled screen, corrected for the ad
	 * origin and the scroll offset. It is disposed of straight away after a 250 ms hold.
	 */
	private void showSplash() {
		final ImageResource res = ResourceLoader.openImage("AndSplash.png");
		res.load();
		this.splashImage = res.createImage();
		canvas.beginDraw();
		final float width = this.displayWidth;
		final float scale = this.scaleFactor;
		final int height = (int) (this.displayHeight / scale);
		final int originX = (int) (this.adOriginX / scale);
		final int originY = (int) (this.adOriginY / scale);
		// centre the splash image on the scaled screen
		canvas.drawImage(this.splashImage,
				((int) (width / scale) - 200) / 2 - originX - this.scrollX,
				(height - 33) / 2 - originY - this.scrollY);
		canvas.endDraw();
		this.splashImage.dispose();
		this.splashImage = null;
		sleep(250L);
	}

	private int indexOfEntry(final int id) {
		for (int i = 0; i < itemCount; i++) {
			if (annotationKind[i] == id) {
				return i;
			}
		}
		return -1;
	}

	private boolean isAllFoundationsFull() {
		for (int i = 0; i < 4; i++) {
			if ((foundationTops[i] & 0xf) != 13) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes this board's 10-entry descending score table back at its slot, inserting value before
	 * the first entry it is greater than or equal to; the last old entry drops off. Returns the
	 * 1-based rank taken, or 0 when value is below all ten or the write fails.
	 */
	private int saveScoreRecord(final int value, final int boardIndex) {
		// each board record is 48 bytes after an 8-byte header
		final int OFFSET = boardIndex * 48 + 8;
		int pos = 0;
		int inserted = 0;
		int insertedCount = 0;
		try {

			final DataOutputStream dos = SaveData.beginWrite("0", OFFSET);
			for (int i = 0; i < 10; i++) {
				// Once value has been placed, pos lags i by one, so later entries shift down one
				// place; for value 50 over {90,70,40,...} the result is {90,70,50,40,...} and the
				// method returns 3.
				if (value >= highScores[boardIndex][i] && inserted == 0) {
					dos.writeInt(value);
					insertedCount = i + 1;
					inserted = 1;
				} else {
					dos.writeInt(highScores[boardIndex][pos]);
					pos++;
				}
			}
			dos.close();
			SaveData.flushBuffer();
			// Reads the table back from storage, so the in-memory copy matches what was committed.
			final DataInputStream dis = SaveData.openReadStream("0", OFFSET);
			for (int i = 0; i < 10; i++) {
				highScores[boardIndex][i] = dis.readInt();
			}
			dis.close();
		} catch (final Exception e) {
		}
		return insertedCount;

	}

	private void drawCenteredText(final String msg, final int my) {
		final int boxWidth = textWidth(msg) + 20;
		final int x = (240 - boxWidth) / 2;
		drawBoxedText(msg, x, my);
	}

	/**
	 * Draws text one line per newline, 16 px apart. The first baseline is offset by the font
	 * height minus its descent, so y is the top of the text.
	 */
	private void drawMultilineText(final String text, final int x, final int y) {
		int rowY = y + (painter.getFontSize() - painter.getFontDescent());
		int start = 0;
		int idx;
		while ((idx = text.indexOf('\n', start)) != -1) {
			painter.drawString(text.substring(start, idx), x, rowY);
			start = idx + 1;
			rowY += 16;
		}
		painter.drawString(text.substring(start), x, rowY);
	}

	/**
	 * Hit-testing only applies while the list state is current and canMove[0] is set. The tight
	 * bounds are tried first; with allowExtra, a second pass uses a wider 12 px horizontal margin.
	 */
	private int findTouchedEntry(final int x, final int y,
			final boolean allowExtra) {
		if (state != this.touchItemsState) {
			return -1;
		}
		if (!this.canMove[0]) {
			return -1;
		}
		for (int i = 0; i < itemCount; i++) {
			if ((annotationX[i] - 4 <= x)
					&& (x <= annotationX[i] + annotationWidth[i] + 4)) {
				if ((annotationY[i] <= y)
						&& (y <= annotationY[i] + annotationHeight[i] + 2)) {
					return annotationKind[i];
				}
			}
		}
		if (allowExtra) {
			for (int i = 0; i < itemCount; i++) {
				if ((annotationX[i] - 12 <= x)
						&& (x <= annotationX[i] + annotationWidth[i] + 12)) {
					if ((annotationY[i] - 4 <= y)
							&& (y <= annotationY[i] + annotationHeight[i] + 6)) {
						return annotationKind[i];
					}
				}
			}
		}
		return -1;
	}

	private boolean isNotGameMode() {
		return state != 101;
	}

	/**
	 * Writes the whole game to slot "0" from offset 0. The order of the fields is the file format,
	 * and saveScoreRecord patches the score tables in place at fixed offsets, so any field added
	 * before the tableau data moves those offsets.
	 */
	private void saveGame() {

		DataOutputStream dos = null;
		try {
			dos = SaveData.beginWrite("0", 0);
			dos.writeByte(18);
			dos.writeByte(1);
			dos.writeByte(1);
			dos.writeByte(1);
			dos.writeInt(this.musicVolume);
			int i;
			int j;
			for (j = 0; j < 5; j++) {
				for (i = 0; i < 10; i++) {
					dos.writeInt(highScores[j][i]);
				}
				dos.writeInt(netRegisteredScores[j]);
				dos.writeInt(rankingIds[j]);
			}
			dos.writeBoolean(this.hasSavedGame);
			dos.writeBoolean(this.optionEnabled);
			dos.writeBoolean(this.gameMoved);
			dos.writeBoolean(this.gameCounted);

			dos.writeInt(this.gameMode);
			dos.writeInt(this.dealtMode);
			dos.writeInt(this.gameNumber);
			dos.writeInt(this.gameNumberHigh);
			dos.writeInt(this.gameNumberLow);
			dos.writeInt(this.currentStage);
			dos.writeLong(this.dealSeed);

			for (j = 0; j < 8; j++) {
				for (i = 0; i < 50; i++) {
					dos.writeInt(tableau[j][i]);
				}
			}
			for (i = 0; i < 4; i++) {
				dos.writeInt(freeCells[i]);
			}
			for (i = 0; i < 4; i++) {
				dos.writeInt(foundationTops[i]);
			}
			for (i = 0; i < 12500; i++) {
				dos.writeByte(problemStatusBits[i]);
			}
			for (i = 0; i < 5; i++) {
				dos.writeInt(this.totalWins[i]);
				dos.writeInt(this.totalLosses[i]);
				dos.writeInt(this.firstPlayWins[i]);
				dos.writeInt(this.firstPlayLosses[i]);
				dos.writeInt(this.firstPlayStreak[i]);
				dos.writeInt(this.cellTotals[i]);
				dos.writeInt(this.bestFirstPlayStreak[i]);
				dos.writeInt(this.minMoveCounts[i]);
			}

			dos.writeInt(this.columnCursor);
			dos.writeInt(this.cellCursor);
			dos.writeInt(this.cursorRow);
			dos.writeInt(this.srcIndex);
			dos.writeInt(this.srcType);
			dos.writeInt(this.playTimeMillis);
			dos.writeInt(this.cardsLeft);
			dos.writeInt(this.moveCount);

			dos.writeInt(this.infoDate);

			dos.writeInt(this.nextInfoDate);
			for (i = 0; i < 20; i++) {
				dos.writeUTF(this.noticeTexts[i]);
			}

			dos.close();

			SaveData.flushBuffer();
		} catch (final Exception e) {
			// On failure, whatever was written so far is still closed and committed. If beginWrite
			// itself threw, dos is null and the inner catch absorbs the error.
			try {
				dos.close();
				SaveData.flushBuffer();
			} catch (final Exception e2) {
			}

		}
	}

	private void drawTextAt(final String text) {
		showMessageBoxWithWidth(text, textWidth(text) + 24);
	}

	private void drawTextColored(final String s, final int x, final int y,
			final int c) {
		painter.setColor(c);
		drawMultilineText(s, x, y);
	}

	/**
	 * Returns the button row under the point. The row is (y - listTop) / buttonRowHeight, so with
	 * listTop 40 and a row height of 20, y = 85 gives row 2; disabled rows give -1.
	 */
	private int findTouchedDialogRow(final int x, final int y) {
		if (state != this.listState || !this.canMove[0]) {
			return -1;
		}
		if (!(this.listLeft <= x && x <= this.listLeft + this.listWidth)
				|| y < this.listTop
				|| y >= this.buttonCount * this.buttonRowHeight
						+ this.listTop) {
			return -1;
		}
		final int i = (y - this.listTop) / this.buttonRowHeight;
		return this.dialogItemEnabled[i] ? i : -1;
	}

	/**
	 * Decides whether a touch may reach the board. Touches are refused while an info view, a menu
	 * or a list is up, or when they land inside the dialog rectangle.
	 */
	private boolean canTouchAt(final int x, final int y) {
		if (isInfoShown2) {
			return false;
		}
		if (isLocked2) {
			return true;
		}

		if (buttonCount > 0 && listState == state) {
			return false;
		}
		if (itemCount > 0 && touchItemsState == state) {
			return false;
		}

		if ((state == altTitleState || state == titleState) && isFirstRun && isInRect(dialogLeft, dialogLeft + dialogWidth, dialogTop, dialogTop + dialogHeight, x, y)) {
			return false;
		}

		if (dialogShown && isInRect(dialogLeft, dialogLeft + dialogWidth, dialogTop, dialogTop + dialogHeight, x, y)) {
			return false;
		}

		return true;
	}

	private void dispatchGameEvent(final int x, final int y) {
		if (handleKey(x, y)) {
			return;
		}
		handleCommand(x, y);
	}

	private void drawText(final String text, final int x, final int y) {
		drawTextShadowed(text, x, y, true);
	}

	private void drawButtonText(final String text, final int x, final int y,
			final int textColor, final int bgColor) {
		drawTextBackground(text, x, y, bgColor);
		painter.setColor(textColor);
		drawMultilineText(text, x, y);
	}

	/**
	 * Maps button ids to command codes. Ids 13 through 20 and anything above 30 have no command and
	 * give -1.
	 */
	private int buttonToCommand(final int buttonId) {
		switch (buttonId) {
		case 0:
			return 2;
		case 1:
			return 3;
		case 2:
			return 4;
		case 3:
			return 5;
		case 4:
			return 1;
		case 5:
			return 6;
		case 6:
			return 7;

		case 7:
			return 20;
		case 8:
			return 21;
		case 9:
			return 22;
		case 10:
			return 23;
		case 11:
			return 24;
		case 12:
			return 25;

		case 21:
			return 8;
		case 22:
			return 9;
		case 23:
			return 10;
		case 24:
			return 11;
		case 25:
			return 12;
		case 26:
			return 13;
		case 27:
			return 14;
		case 28:
			return 15;
		case 29:
			return 16;
		case 30:
			return 17;
		default:
			return -1;
		}
	}

	private boolean[] createAllTrue() {
		boolean[] normal_notan = new boolean[7];
		for (int i = 0; i < normal_notan.length; i++) {
			normal_notan[i] = true;
		}
		return normal_notan;
	}

	private void drawTextShadowed(final String text, final int x, final int y,
			final boolean selected) {
		final int base = selected ? 0xff : 0xaa;
		drawShadowedText(text, x, y, Color.rgb(base, base, base),
				Color.rgb(0, 0, 0));
	}

	private void drawCenteredLine(final String text, final int y) {
		drawMultilineText(text, (240 - textWidth(text)) / 2, y);

	}

	/**
	 * Index 0 is never checked; the search covers 1 through 25 only.
	 */
	private int findFirstPressedCode() {
		for (int i = 1; i < 26; i++) {
			if (pendingPresses[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * In portrait with ads always shown, this returns before doing anything. Otherwise it
	 * requests the banner and blanks the letterbox margins outside the 240 px area.
	 */
	private void clearLetterbox() {
		if (portraitLayout && FreeCell.isAlwaysAd) {
			return;
		}

		this.activity.setBannerRequested(true);
		updateSoftKeyLabel(1, "");
		updateSoftKeyLabel(2, "");
		flushPendingDraws();
		if (portraitLayout) {
			if (!(alternateLayout || altMenu)) {
				return;
			}
			painter.beginDraw();
			fillRect(0, -scrollY, 240, scrollY, Color.rgb(0, 0, 0));
		} else {
			painter.beginDraw();
			fillRect(-scrollX, 0, scrollX, 240, Color.rgb(0, 0, 0));
			fillRect(240, 0, rightPanelWidth, 240, Color.rgb(0, 0, 0));
		}
		painter.endDraw();
	}

	private void drawTextCentered(final String text, final int y) {
		drawTextCenteredAt(text, y, true);
	}

	private void drawCenteredColored(final String text, final int y,
			final int textColor) {
		drawTextColored(text, (240 - textWidth(text)) / 2, y, textColor);
	}

	/**
	 * Index 0 is never checked; the search covers 1 through 25 only.
	 */
	private int findFirstReleasedCode() {
		for (int i = 1; i < 26; i++) {
			if (cardVisible[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True while the expiry time lies in the future and no more than expiryHours hours away
	 * (3,600,000 ms per hour), or whenever the stored expiry is negative.
	 */
	private boolean isTimerValid(final int index) {
		return ((expiry[index] - System.currentTimeMillis() >= 0) && (expiry[index]
				- System.currentTimeMillis() < pileOffsets[index] * 3600000L)
				&& (System.currentTimeMillis() != 0) || (expiry[index] < 0));
	}

	/**
	 * Runs every frame. It toggles muted at most once per minute while slot 13 is present, then
	 * tracks how long a special state has been held, ignoring the first few attempts.
	 */
	private void updateBannerRequest() {
		if (findButtonIndex(13) != -1 && this.state != -4) {
			if (this.lastMocoToggleTime == 0) {
				this.lastMocoToggleTime = System.currentTimeMillis();
			}
			if (System.currentTimeMillis() - this.lastMocoToggleTime >= 1000 * 60) {
				this.muted = !this.muted;
				this.lastMocoToggleTime = System.currentTimeMillis();
				updateButtonLabel(13, " Moco\nゲーム");
			}
		}
		if (state == -4 || this.isFirstRun || this.attemptCount < 3) {
			return;
		}
		if (isBannerState(state)) {
			if (!this.adBannerTimerStarted) {
				this.adBannerTimerStarted = true;
				this.hintStartTime = System.currentTimeMillis();
			}
		} else {
			this.adBannerTimerStarted = false;
			this.adBannerDue = false;
		}
		if (this.canMove[0]) {
			this.adBannerTimerStarted = false;
			this.adBannerDue = false;
		}
		// The hint turns on after 1000 ms in the same special state, and is cancelled as soon as
		// canMove[0] is set.
		if (this.adBannerTimerStarted
				&& (System.currentTimeMillis() - this.hintStartTime >= 1000)) {
			this.adBannerDue = true;
		} else {
			this.adBannerDue = false;
		}
		if (FreeCell.isAlwaysAd) {
			this.activity.setBannerRequested(this.adBannerDue);
		}
	}

	private void drawTextCenteredAt(final String text, final int y,
			final boolean selected) {
		drawTextShadowed(text, (240 - textWidth(text)) / 2, y, selected);
	}

	private void drawButtonCentered(final String text, final int y,
			final int textColor, final int bgColor) {
		drawButtonText(text, (240 - textWidth(text)) / 2, y, textColor,
				bgColor);
	}

	/**
	 * Clears activeTasks if it stays nonzero for 3 seconds while pointerHeld[0] is off. The first
	 * call only starts the clock.
	 */
	private int getHeldKeys() {
		releaseExpired(System.currentTimeMillis());
		if (!this.pointerHeld[0] && this.activeTasks != 0) {
			if (this.activeTasksSince == 0) {
				this.activeTasksSince = System.currentTimeMillis();

			} else if ((System.currentTimeMillis() - this.activeTasksSince >= 3000)) {
				this.activeTasksSince = 0;
				this.activeTasks = 0;
			}
		} else if (this.activeTasks == 0) {
			// Keys are released (onKeyUp) before 3 s pass: the next press gets its own 3 s.
			this.activeTasksSince = 0;
		}
		return this.activeTasks;
	}

	/**
	 * Redraws buttons 14 through 20 only when their face-up state changes, so no frame is spent on
	 * buttons that did not change. A button is shown face up only in the title states and only
	 * when either text buffer is non-empty.
	 */
	private void updateHighlights() {
		for (int i = -1; i < 31; i++) {
			if (14 <= i && i <= 20) {
				final int idx = findButtonIndex(i);
				if (idx >= 0) {
					if ((this.state == altTitleState || this.state == titleState) && !this.menuHidden) {
						if (!buttonShown[idx]
								&& (!(leftSoftLabel.toString().equals("")
										&& rightSoftLabel.toString().equals("")))) {
							buttonShown[idx] = true;
							// The canvas is drawn under the shared lock, so this does not
							// interleave with the render thread.
							synchronized (LockHolder.lock) {
								canvas.beginDraw();
								drawButton(i, false);
								canvas.endDraw();
							}

						}
					} else {
						if (buttonShown[idx]) {
							buttonShown[idx] = false;
							synchronized (LockHolder.lock) {
								canvas.beginDraw();
								drawButton(i, false);
								canvas.endDraw();
							}

						}
					}
				}
			}
		}
	}

	/**
	 * Centres a yes/no box on the 240x240 area; the body is the text lines plus three 16 px rows
	 * plus paddingY. Returns the y position just below the message for the caller's next row.
	 */
	private int drawMessageBox(final String text, final int paddingY,
			final int msgW, final boolean useSecondColor) {
		final int lines = countChar(text, '\n');
		final int bodyW = msgW;
		final int bodyH = lines * 16 + 16 * 3 + paddingY;
		final int x = (240 - bodyW) / 2;
		final int y = (240 - bodyH) / 2;
		drawYesNoDialog(x, y, bodyW, bodyH, useSecondColor);

		final int msgY = y + 8;
		drawTextCentered(text, msgY);
		return msgY + (lines + 1) * 16 + 4;
	}


    private void drawWrappedText(String text, int y, int color, int width) {
        // Centring assumes a logical screen width of 240 px.
        drawTextInWidth(text, (240 - width) / 2, y, color, width);
    }

    private String getButtonSwapLabel() {
        return "\u30dc\u30bf\u30f3\n \u53cd\u8ee2";
    }

    private boolean isSupported() {
        return true;
    }

    /**
     * A redrawTime of 0 means no redraw is scheduled.
     */
    private void checkScheduledRedraw() {
        long currentTimeMillis = System.currentTimeMillis();
        long scheduled = redrawTime;
        if (currentTimeMillis >= scheduled && scheduled != 0L) {
            redrawTime = 0L;
            needsRedraw = true;
        }
    }

    private boolean handleTap(int x, int y, boolean touchUp) {
        if (!touchUp) {
            return false;
        }
        int state = this.state;
        if (state != -10398) {
            if (state == -10340) {
                // touch position calibration: record the offset from the current target
                calibrationReset = false;
                int count = calibrationCount;
                if (count >= 9) {
                    return false;
                }
                int[] target = calibrationTargets[count];
                int offsetX = x - target[0];
                int offsetY = y - target[1];
                Log.i("MyTrace", "andSetTPosTimes = " + calibrationCount + " xzure = " + offsetX + " yzure = " + offsetY);
                // Offsets larger than 32 px on either axis reject the tap without advancing, so
                // the same target is asked again.
                if ((offsetX > 0 ? offsetX : -offsetX) <= 32 && (offsetY > 0 ? offsetY : -offsetY) <= 32) {
                    int[] offsetsX = calibrationOffsetX;
                    int index = calibrationCount;
                    offsetsX[index] = offsetX;
                    calibrationOffsetY[index] = offsetY;
                    calibrationCount = index + 1;
                    calibrationUpdated = true;
                    return true;
                }
                return false;
            }
            if (state != 5) {
                return false;
            }
        }
        // In state 5 or -10398, a tap that hits no target issues command 1, unless the state
        // equals listState.
        if (findTouchedEntryWide(x, y) == -1 && this.state != listState) {
            queueAction(1);
            return true;
        }
        return false;
    }

    private void drawBackground() {
        painter.drawImage(titleImage, 0, 0);
    }

    private void drawWrappedTextAt(String text, int x, int y, int width) {
        drawText(wrapText(text, width), x, y);
    }

    /**
     * Example: 3 cards with a spacing of 20 give 2 * 20 + 60 = 100. An empty column gives 60.
     */
    private int getColumnBottomY(int column) {
        int length = countRow(column);
        if (length <= 0) {
            return 60;
        }
        length--;
        return length * getCardSpacing(column) + 60;
    }

    private void startInputDelay() {
        keyLockFrames = 3;
    }

    private void updateBanner() {
        checkScheduledRedraw();
        if (bannerDone) {
            return;
        }
        // The banner hides itself 8 s after it is shown and then stays hidden, because bannerDone
        // is set.
        if (bannerShowing && System.currentTimeMillis() - bannerStartTime >= 8000L) {
            bannerShowing = false;
            bannerDone = true;
            needsRedraw = true;
        }
        int state = this.state;
        // Leaving states -10399 and 0 dismisses the banner for good.
        if (state != altTitleState && state != titleState) {
            if (bannerShowing) {
                bannerShowing = false;
                bannerDone = true;
            }
        } else {
            if (canMove[0] && bannerShowing) {
                int x = dragX[0];
                int y = dragY[0];
                int left = bannerX;
                int right = left + bannerWidth;
                int top = bannerY;
                if (isInRect(left, right, top, top + bannerHeight, x, y)) {
                    // Banner links are indexed one past noticeIndex.
                    openUrl(noticeTexts[noticeIndex + 1]);
                }
            }
            // An open menu or dialog, or content scrolled to 82 px or less, hides the banner.
            if ((this.state == altTitleState || bannerDismissible) && (titleMenuShown || dialogOpen || listTop <= 82)) {
                bannerShowing = false;
                bannerDone = true;
                needsRedraw = true;
            }
        }
    }

    private void updateFlingVelocity() {
        // The interval is kept at least 1 ms so the weight below never exceeds 99.
        long elapsed = System.currentTimeMillis() - lastMoveTime;
        long interval = 1L;
        if (1L <= elapsed) {
            interval = System.currentTimeMillis() - lastMoveTime;
        }
        // Only moves made within 100 ms of the previous one set a fling. Slower moves reset the
        // fling to zero.
        if (interval < 100L) {
            int x = dragX[0];
            int prevX = lastTouchX;
            int weight;
            // Moves of 2 px or less on both axes leave the previous fling unchanged. Example: dx
            // 10 after 30 ms gives flingX = 10 * (100 - 30) = 700.
            if ((x - prevX > 0 ? x - prevX : -(x - prevX)) <= 2) {
                int y = dragY[0];
                int prevY = lastTouchY;
                int dy = y - prevY;
                if ((y - prevY <= 0 ? -dy : dy) > 2) {
                    weight = 100 - (int) interval;
                    flingX = (x - prevX) * weight;
                    flingY = (dragY[0] - lastTouchY) * weight;
                }
            } else {
                weight = 100 - (int) interval;
                flingX = (x - prevX) * weight;
                flingY = (dragY[0] - lastTouchY) * weight;
            }
        } else {
            flingX = 0;
            flingY = 0;
        }
        // The reference point and time are updated on every call, including when no fling is set.
        lastTouchX = dragX[0];
        lastTouchY = dragY[0];
        lastMoveTime = System.currentTimeMillis();
    }

    private void redrawBackground() {
        painter.drawImage(titleImage, 0, 0);
    }

    private void drawTextInWidth(String text, int x, int y, int color, int width) {
        painter.setColor(color);
        drawWrappedTextAt(text, x, y, width);
    }

    // Maps an Android key code to the game's command number, -1 if none.
    private int mapKeyCode(int keyCode) {
        // Key codes 24 and 25 are the volume keys. They return -1 so the system still handles
        // them.
        if (keyCode != 24 && keyCode != 25) {
            // A custom mapping takes priority over every built-in mapping below.
            int code = keyToItem(keyCode);
            if (code != -1) {
                return code;
            }
            // Key code 4 (back) maps to command 1 only when the device has key 108. Otherwise it
            // falls through to command 7 below.
            boolean deviceHasKey = KeyCharacterMap.deviceHasKey(108);
            int leftCommand = 4;
            if (deviceHasKey && keyCode == 4) {
                return 1;
            }
            // Key codes 96, 97, 99 and 100 use the configurable gameKeyCodes. They are returned by
            // the inner switch.
            switch (keyCode) {
                case 96:
                    code = gameKeyCodes[0];
                    break;
                case 97:
                    code = gameKeyCodes[1];
                    break;
                case 99:
                    code = gameKeyCodes[2];
                    break;
                case 100:
                    code = gameKeyCodes[3];
                    break;
                default:
                    break;
            }
            if (keyCode != 1) {
                if (keyCode != 2 && keyCode != 4 && keyCode != 27) {
                    if (keyCode != 32) {
                        if (keyCode != 34) {
                            if (keyCode != 47) {
                                if (keyCode != 50) {
                                    if (keyCode != 52) {
                                        if (keyCode != 54) {
                                            if (keyCode != 62) {
                                                if (keyCode != 82 && keyCode != 29) {
                                                    if (keyCode != 30) {
                                                        if (keyCode != 44) {
                                                            if (keyCode != 45) {
                                                                if (keyCode != 65) {
                                                                    if (keyCode != 66) {
                                                                        if (keyCode != 108) {
                                                                            if (keyCode != 109) {
                                                                                switch (keyCode) {
                                                                                    case 7:
                                                                                        return 8;
                                                                                    case 8:
                                                                                        return 9;
                                                                                    case 9:
                                                                                        return 10;
                                                                                    case 10:
                                                                                        return 11;
                                                                                    case 11:
                                                                                        return 12;
                                                                                    case 12:
                                                                                        return 13;
                                                                                    case 13:
                                                                                        return 14;
                                                                                    case 14:
                                                                                        return 15;
                                                                                    case 15:
                                                                                        return 16;
                                                                                    case 16:
                                                                                        return 17;
                                                                                    case 17:
                                                                                        return 18;
                                                                                    case 18:
                                                                                        return 19;
                                                                                    case 19:
                                                                                        return 2;
                                                                                    // Key code 20 breaks out of the switch and maps to
                                                                                    // command 3.
                                                                                    case 20:
                                                                                        break;
                                                                                    case 21:
                                                                                        return leftCommand;
                                                                                    case 22:
                                                                                        return 5;
                                                                                    case 23:
                                                                                        return 1;
                                                                                    default:
                                                                                        switch (keyCode) {
                                                                                            case 37:
                                                                                                return 2;
                                                                                            case 38:
                                                                                                return leftCommand;
                                                                                            case 39:
                                                                                            case 40:
                                                                                                return 5;
                                                                                            case 41:
                                                                                                return 3;
                                                                                            default:
                                                                                                switch (keyCode) {
                                                                                                case 94:
                                                                                                return 6;
                                                                                                case 95:
                                                                                                return 7;
                                                                                                case 96:
                                                                                                case 97:
                                                                                                case 99:
                                                                                                case 100:
                                                                                                return code;
                                                                                                case 98:
                                                                                                case 104:
                                                                                                return 22;
                                                                                                case 101:
                                                                                                case 105:
                                                                                                return 23;
                                                                                                case 102:
                                                                                                return 20;
                                                                                                case 103:
                                                                                                return 21;
                                                                                                default:
                                                                                                switch (keyCode) {
                                                                                                case 131:
                                                                                                case 133:
                                                                                                return 6;
                                                                                                case 132:
                                                                                                case 134:
                                                                                                return 7;
                                                                                                default:
                                                                                                return -1;
                                                                                                }
                                                                                                }
                                                                                        }
                                                                                }
                                                                                return 3;
                                                                            }
                                                                            return 18;
                                                                        }
                                                                        return 19;
                                                                    }
                                                                    return 1;
                                                                }
                                                                return 6;
                                                            }
                                                            return leftCommand;
                                                        }
                                                        return 5;
                                                    }
                                                    return 19;
                                                }
                                                return 6;
                                            }
                                            return 1;
                                        }
                                        return 22;
                                    }
                                    return 23;
                                }
                                return 18;
                            }
                            return 7;
                        }
                        return 21;
                    }
                    return 20;
                }
                return 7;
            }
            return 6;
        }
        return -1;
    }

    private int mapHelpKey(int command) {
        // In state -4, commands 7 and 20 are remapped before the general translation.
        if (state == -4) {
            if (command == 7) {
                return 1;
            }
            if (command == 20) {
                return 6;
            }
        }
        return translateKey(command);
    }

    private void onIdle() {}

    /**
     * This blocks with sleeps and waits on a runnable posted to the activity handler. Running it
     * on that handler's thread would never finish.
     */
    private void changeOrientation(int newOrientation) {
        Log.i("MyTrace", "orient = " + newOrientation + " andConfigOrient = " + this.bestMoves2);
        Configuration configuration = getResources().getConfiguration();
        this.bestMoves2 = newOrientation;
        // This is cleared before waiting, so the wait at the end only ends once the surface has
        // been recreated for the new layout.
        running = false;
        if (!initialOrientation) {
            sleep(250L);
        }
        int tries = 0;
        // Waits for pending draws for at most 50 tries of 50 ms, about 2.5 s, then continues
        // anyway.
        while (getHeldKeys() != 0) {
            int next = tries + 1;
            if (tries >= 50) {
                break;
            }
            sleep(50L);
            tries = next;
        }
        sleep(50L);
        int current = this.bestMoves2;
        // the configuration already matches the requested orientation
        if ((current != 1 && current != -1 || configuration.orientation == 2)
                && (current == 1 || current == -1 || configuration.orientation != 2)) {
            onOrientationChanged(current, (int) displayWidth, (int) displayHeight);
            if (initialOrientation) {
                FreeCell owner = this.activity;
                FreeCell.orientationChanging = true;
                owner.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FreeCellView.this.activity.createScreenView(FreeCellView.this.bestMoves2);
                    }
                });
                // FreeCell.orientationChanging is cleared on the other side of the posted runnable.
                // This spins until then.
                while (FreeCell.orientationChanging) {
                    sleep(50L);
                }
            }
            setupSurface(getWidth(), getHeight());
        } else {
            this.bestMoves2 = newOrientation;
            // Requested orientation 1 is portrait and 0 is landscape. The layout is set now, and
            // the surface change completes the switch.
            if (newOrientation != -1 && newOrientation != 1) {
                this.activity.setRequestedOrientation(1);
            } else {
                this.activity.setRequestedOrientation(0);
            }
            onOrientationChanged(this.bestMoves2, (int) displayWidth, (int) displayHeight);
        }
        while (!running) {
            sleep(50L);
        }
        layoutChanged = true;
        // Text input and all 31 button states are reset because their positions belong to the old
        // layout.
        leftSoftLabel = null;
        rightSoftLabel = null;
        inputCursor = 0;
        inputLength = 0;
        pointerHeld[0] = false;
        initialOrientation = false;
        relayoutButtons();
    }

    private void drawSubScreen() {
        int state = this.state;
        String back = "\u623b\u308b";
        switch (state) {
            case 102:
                setSoftKeyLabels("\uff98\uff84\uff97\uff72", "\uff92\uff86\uff6d\uff70");
                drawGame();
                break;
            case 103:
            case 105:
                setSoftKeyLabels("", subMenuIndex == -1 ? "" : back);
                drawBackground();
                drawGameInfo();
                break;
            case 104:
                setSoftKeyLabels("", returnState == -1 ? "" : back);
                drawBackground();
                drawDetail();
                break;
            default:
                break;
        }
    }

    private void drawTextRight(String text, int right, int y) {
        drawText(text, right - painter.stringWidth(text), y);
    }

    // Pulls taps near the screen edges onto the edge areas when they follow an edge tap quickly.
    private int adjustEdgeTouchX(int x) {
        if (!altLayout && !FreeCell.touchAdjustDisabled) {
            long currentTimeMillis = System.currentTimeMillis();
            // Within 1200 ms of a centre tap (x 24..215), no adjustment is made and the edge state
            // is left unchanged.
            if (currentTimeMillis - lastCenterTouchTime < 1200L) {
                return x;
            }
            boolean edgeActive = leftEdgeHit || rightEdgeHit;
            if (currentTimeMillis - lastLeftEdgeTime < 600L) {
                if (edgeActive && x >= 0 && x < 20) {
                    x = -8;
                }
                leftEdgeHit = -128 <= x && x < 0;
            } else {
                leftEdgeHit = false;
            }
            lastLeftEdgeTime = currentTimeMillis;
            if (currentTimeMillis - lastRightEdgeTime < 600L) {
                if (edgeActive && 220 <= x && x < 240) {
                    x = 248;
                }
                rightEdgeHit = 240 <= x && x < 288;
            } else {
                rightEdgeHit = false;
            }
            lastRightEdgeTime = currentTimeMillis;
            if (24 <= x && x < 216) {
                lastCenterTouchTime = currentTimeMillis;
            }
        }
        return x;
    }

    private void updateHeldKey(int command, int value, boolean down) {
        if (down) {
            // Only commands 0-3 and 31-34 start a held key. Releasing any key clears the hold.
            if (command != 0 && command != 1 && command != 2 && command != 3) {
                switch (command) {
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                        break;
                    default:
                        return;
                }
            }
            touchArrowHeld = true;
            heldKeyValue = value;
        } else {
            touchArrowHeld = false;
        }
    }

    private void showConnecting() {
        showCenteredMessage("\u901a\u4fe1\u4e2d\u2026");
        // Unlocking and then relocking pushes the message to the screen before the blocking work
        // that follows.
        painter.endDraw();
        painter.beginDraw();
    }

    private void drawTextRightColored(String text, int right, int y, int color) {
        drawTextColored(text, right - painter.stringWidth(text), y, color);
    }

    /**
     * This is the alternate-layout variant. Only the right edge is used, and it counts as hit for
     * 240..263.
     */
    private int adjustAltEdgeTouchX(int x) {
        if (altLayout && !FreeCell.touchAdjustDisabled) {
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - lastCenterTouchTime < 1200L) {
                return x;
            }
            long elapsed = currentTimeMillis - lastAltEdgeTime;
            boolean hit = false;
            if (elapsed < 600L) {
                if (altEdgeHit && 220 <= x && x < 240) {
                    x = 248;
                }
                if (240 <= x && x <= 263) {
                    hit = true;
                }
            }
            altEdgeHit = hit;
            lastAltEdgeTime = currentTimeMillis;
            if (24 <= x && x < 216) {
                lastCenterTouchTime = currentTimeMillis;
            }
        }
        return x;
    }

    private void setSoftKeyLabels(String left, String right) {
        leftLabel = left;
        this.rightLabel = right;
        updateSoftKeyLabel(1, left);
        updateSoftKeyLabel(2, right);
        flushPendingDraws();
    }

    // Moves cards from the free cells and column tops to the home piles while possible.
    private void autoMoveToHome() {
        painter.beginDraw();
        drawGame();
        painter.endDraw();
        boolean moved;
        do {
            moved = false;
            for (int cell = 0; cell < 4; cell++) {
                // The value 112 marks an empty free cell.
                int card = freeCells[cell];
                if (card != 112 && moveCardToFoundation(card, true)) {
                    freeCells[cell] = 112;
                    moved = true;
                    break;
                }
            }
            if (!moved) {
                for (int column = 0; column < 8; column++) {
                    int length = countRow(column);
                    if (length > 0) {
                        int[] cards = tableau[column];
                        length--;
                        if (moveCardToFoundation(cards[length], true)) {
                            // The value 255 marks an empty column slot.
                            tableau[column][length] = 255;
                            moved = true;
                            break;
                        }
                    }
                }
            }
            if (moved) {
                playSound(0);
                painter.beginDraw();
                drawGame();
                painter.endDraw();
                // Each move is drawn and followed by a 20-frame wait, so moves are animated one at
                // a time.
                waitFrames(20);
            }
        } while (moved);
        if (isAllFoundationsFull()) {
            onGameCleared();
        }
    }

    private void drawClippedRow(String text, int y, boolean highlighted) {
        drawTextShadowed(wrapText(text, 240), 0, y + 16, highlighted);
    }

    private void drawHighlightedText(String text, int x, int y) {
        drawOutlinedText(text, x, y, Color.rgb(170, 255, 255), Color.rgb(0, 0, 0));
    }

    private String getEncodedUserId() {
        String id = FreeCell.androidId;
        return exchangeChars(exchangeChars(exchangeChars(exchangeChars(exchangeChars(exchangeChars(exchangeChars(exchangeChars(exchangeChars(exchangeChars(exchangeChars(exchangeChars(exchangeChars(exchangeChars(exchangeChars(exchangeChars(id == null ? "62bw245v46" : id, "1", "4"), "3", "0"), "5",
                "2"), "7", "8"), "9", "6"), "a", "z"), "c", "u"), "e", "f"), "g", "k"), "j", "b"), "l", "d"), "o", "r"),
                "q", "h"), "t", "i"), "v", "m"), "w", "n");
    }

    private void updateButtonLabel(int buttonId, String label) {
        int index = findButtonIndex(buttonId);
        if (index >= 0) {
            // The button is redrawn only when its text changed and it is visible. Drawing holds
            // DrawLock.lock.
            boolean changed = !buttonLabels[index].toString().equals(label);
            buttonLabels[index] = new StringBuffer(label);
            if (changed && buttonShown[index]) {
                synchronized (LockHolder.lock) {
                    // beginDraw and endDraw bracket the button redraw on the shared graphics.
                    canvas.beginDraw();
                    drawButton(buttonId, false);
                    canvas.endDraw();
                }
            }
        }
    }

    private void drawSettingRow(int index, int y) {
        int item = buttonTypes[index];
        String empty = "";
        String label;
        String value;
        switch (item) {
            case 0:
                value = getClockSettingText();
                label = "\u6642\u8a08\u8868\u793a";
                break;
            case 1:
                value = getSubKeyPositionText();
                label = "\u30b5\u30d6\u30ad\u30fc\u4f4d\u7f6e";
                break;
            case 2:
                label = "\u753b\u9762\u30b9\u30ea\u30fc\u30d7" + (hasHardwareKeys ? "(#)" : empty);
                value = screenSleepSettingText();
                break;
            case 3:
                value = displaySettingText();
                label = "\uff85\uff8b\uff9e\uff79\uff9e\uff70\uff7c\uff6e\uff9d\uff8a\uff9e\uff70";
                break;
            case 4:
                label = "\u30bf\u30c3\u30c1\u4f4d\u7f6e";
                value = "\u8abf\u6574\u3059\u308b";
                break;
            case 5:
                label = getRemainingHours(0) <= 20 ? "\u5e83\u544a\u975e\u8868\u793a" : "\u5e83\u544a\u975e\u8868\u793a\u4e2d";
                value = isTimerValid(0) ? "\u5f8c" + formatRemainingTime(0) : "\u3059\u308b";
                break;
            case 6:
                label = "\uff8c\uff9f\uff97\uff72\uff8a\uff9e\uff7c\uff70\uff8e\uff9f\uff98\uff7c\uff70";
                value = "\u78ba\u8a8d\u3059\u308b";
                break;
            default:
                label = "";
                value = "";
                break;
        }
        drawShadowedText(label, 28, y + 6, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        addLabelItem(128, y, 80, 22, index, value);
    }

    private void drawMenuItem(String text, int y, boolean selected) {
        drawCenteredLine(text, y);
        if (selected) {
            beginArrows();
            int yellow = Color.rgb(255, 255, 0);
            int arrowY = y + 5;
            drawArrow(40, arrowY, yellow, 0, 0);
            drawArrow(200, arrowY, Color.rgb(255, 255, 0), 1, 0);
        }
    }

    // Returns the option after the given one in {1, 2, 4, 6}, skipping 4 and 6.
    private int nextModeValue(int current) {
        int[] options = {1, 2, 4, 6};
        int index = 0;
        while (true) {
            if (index >= 4) {
                index = -1;
                break;
            }
            if (options[index] == current) {
                break;
            }
            index++;
        }
        int option;
        boolean skip;
        do {
            if (++index >= 4) {
                index = 0;
            }
            option = options[index];
            skip = option == 4 || option == 6;
        } while (skip);
        return option;
    }


    private void setSlotFlag(int slot, boolean value) {
        int i = this.findButtonIndex(slot);
        if (i >= 0) {
            this.buttonShown[i] = value;
        }
    }

    /**
     * Index 0 is left untouched; slots run 1 to 25.
     */
    private void clearFlags() {
        for (int i = 1; i < 26; ++i) {
            this.pendingPresses[i] = false;
            this.cardVisible[i] = false;
        }
    }

    /**
     * Copies a w-by-h region from the offscreen image that holds the second half, so pixels at or
     * beyond 240 on the split axis come from the second half with 240 subtracted.
     */
    private void drawSprite(int x, int y, int w, int h) {
        if (this.portraitLayout) {
            // In portrait, each half is drawn only when its banner size is positive.
            if (y >= 240) {
                if (this.bannerGap <= 0) {
                    return;
                }
                FreeCellView.canvas.drawRegion(barImage, x, y - scrollY, x, y - scrollY - 240, w, h);
                return;
            }
            if (this.topMargin <= 0) {
                return;
            }
            FreeCellView.canvas.drawRegion(barImage, x, y - scrollY, x, y, w, h);
            return;
        } else {
            GameCanvas gameCanvas = FreeCellView.canvas;
            if (x >= 240) {
                gameCanvas.drawRegion(this.rightBaseImage, x - this.scrollX, y, x - this.scrollX - 240, y, w, h);
            } else {
                gameCanvas.drawRegion(this.leftBaseImage, x - this.scrollX, y, x, y, w, h);
            }
            return;
        }
    }

    private void drawCenteredOutlinedText(String line, int y) {
        this.drawHighlightedText(line, (240 - this.textWidth(line)) / 2, y);
    }

    /**
     * Left-pads to the given length. A value already at or beyond that length is returned
     * unchanged.
     */
    private String padWithSpaces(int value, int length) {
        String text = "" + value;
        int padding = length - text.length();
        while (padding-- > 0) {
            text = " " + text;
        }
        return text;
    }

    // Releases the first slot whose timer has expired
    private void releaseExpired(long nowTime) {
        for (int i = 1; i < 26; ++i) {
            long time = columnTimes[i];
            if (time == 0 || time > nowTime) continue;
            cardVisible[i] = true;
            columnTimes[i] = 0;
            // Clears the slot's bit in activeTasks; slots run 1 to 25, so the shift stays within
            // an int.
            activeTasks &= ~(1 << i);
            break;
        }
    }

    /**
     * Each case toggles one settings bit and refreshes the label at that index, so the label
     * always matches the new bit.
     */
    private void handleMenuAction(int resource) {
        switch (buttonTypes[resource]) {
            case 0: {
                flags ^= 0x1;
                lastClockMinute = 0;
                annotationTexts[resource] = getClockSettingText();
                drawClock((this.flags & 0x1) != 0);
                return;
            }
            case 1: {
                flags ^= 0x4;
                annotationTexts[resource] = getSubKeyPositionText();
                return;
            }
            case 2: {
                screenSleepSetting ^= 0x1;
                annotationTexts[resource] = screenSleepSettingText();
                return;
            }
            case 3: {
                flags ^= 0x1000;
                annotationTexts[resource] = displaySettingText();
                return;
            }
            case 4: {
                calibrationRequested = true;
                return;
            }
            case 5: {
                setResult(0, 24, "広告動画を最後まで視聴し、今から\n通常広告を24時間非表示にしますか？\n非表示中は広告通信も行いません。\n（非表示中の場合時間延長）", "今から24時間広告が\n非表示となります");
                return;
            }
            case 6: {
                openUrl("https://vendor.example/privacy.phtml?app=FreeCell");
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * A value of -1 marks "none" for the cancel key, menu, spacing and animation fields.
     */
    private void resetState() {
        this.buttonCount = 0;
        this.listState = -1;
        this.itemCount = 0;
        this.touchItemsState = -1;
        this.cellSpacing2 = -1;
        this.arrowsState = -1;
        this.dragging = false;
    }

    /**
     * Writes size zero bytes to a file named after the decimal value of name. Failures are
     * ignored.
     */
    private void writeBlankFile(int name, int size, int mode) {
        try {
            DataOutputStream dataOutputStream = SaveData.beginWrite(name + "", mode);
            int remaining = size;
            while (remaining-- > 0) {
                dataOutputStream.writeByte(0);
            }
            dataOutputStream.close();
            SaveData.flushBuffer();
        } catch (Exception exception) {
        }
    }

    /**
     * The menu form's height grows 26 pixels per item plus 44, and is centred in 240. For example,
     * 3 items give a height of 122 and a top of 59.
     */
    private void drawDialog() {
        if (this.settingsDialogMode) {
            int height = this.settingRowCount * 26 + 44;
            int top = (240 - height) / 2;
            canvas.beginDraw();
            this.drawGradientPanel(10, top, 220, height);
            clearTouchItems();
            int y = top + 14;
            for (int i = 0; i < this.settingRowCount; ++i) {
                this.drawSettingRow(i, y);
                y += 26;
            }
            this.drawCenteredText("\u203b\uff7d\uff98\uff70\uff8c\uff9f/\uff85\uff8b\uff9e\uff8a\uff9e\uff70\u306f\u518d\u8d77\u52d5\u5f8c\u6709\u52b9", y += 8, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        } else {
            canvas.beginDraw();
            this.drawGradientPanel(10, 80, 220, 80);
            this.drawCenteredText("本当にアプリを終了しますか？", 90, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            clearTouchItems();
            this.addChoiceButton(40, 120, 70, 26, 0);
            this.addChoiceButton(130, 120, 70, 26, 1);
        }
        canvas.endDraw();
    }

    /**
     * The low 4 bits of type give the rank (1 to 13) and bits 4 to 7 give the suit. Bit 256
     * selects the special face and takes priority over the switch.
     */
    private void drawCard(int x, int y, int type) {
        int rank = type & 15;
        int suitBits = type & 240;
        int suit = suitBits >> 4;
        if ((type & 256) != 0) {
            this.painter.drawRegion(this.cardFrameImage, x, y, 0, 60, 26, 30);
            return;
        }
        switch (type) {
            case 80: {
                this.painter.drawRegion(this.cardFrameImage, x, y, 0, 120, 26, 30);
                break;
            }
            case 112: {
                this.painter.drawRegion(this.cardFrameImage, x, y, 0, 90, 26, 30);
                break;
            }
            case 255: 
            case 256: {
                break;
            }
            default: {
                this.painter.drawRegion(this.cardFrameImage, x, y, 0, (this.dimCards ? 1 : 0) * 30, 26, 30);
                // Suits 1 and 2 use one number sheet, and the other suits use another.
                if (suitBits == 16 || suitBits == 32) {
                    this.painter.drawRegion(this.rankNumberImage, x + 2, y + 2, 0, (rank - 1) * 15, 12, 15);
                } else {
                    this.painter.drawRegion(this.rankNumberImageR, x + 2, y + 2, 0, (rank - 1) * 15, 12, 15);
                }
                this.painter.drawRegion(this.suitMarkImage, x + 13, y + 2, 0, (suit - 1) * 15, 15, 15);
            }
        }
    }

    /**
     * Same as padWithSpaces but pads with '0'. For example, 7 at length 3 gives "007". A negative
     * value gets its zeros before the minus sign.
     */
    private String zeroPad(int value, int length) {
        String text = "" + value;
        int padding = length - text.length();
        while (padding-- > 0) {
            text = "0" + text;
        }
        return text;
    }

    /**
     * An empty url is ignored. The host is rewritten, and a bare root address of the rewritten
     * host goes to the plain root instead.
     */
    private void openUrl(String url) {
        if (url.length() <= 0) {
            return;
        }
        url = this.replaceText(url, "//pt.vendor.example/", "//android.vendor.example/app/");
        Uri uri = Uri.parse(url.equals("http://android.vendor.example/") || url.equals("https://android.vendor.example/") ? "https://vendor.example/" : url);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        this.activity.startActivity(intent);
    }

    /**
     * Registers or updates the touch cell for a slot. An existing entry is overwritten in place; a
     * new one is appended at itemCount. A null item is ignored.
     */
    private void addItem(int slot, int x, int y, int width, int height, boolean faceUp, String item) {
        if (item == null) {
            return;
        }
        int[] offset = this.getSlotOffsets(slot, x, y);
        boolean[] adjusted = new boolean[1];
        boolean isNew = false;
        int left = x + offset[0];
        int top = y + offset[1];
        int itemX = this.adjustSlotX(slot, left, top, adjusted);
        String label = item;
        // In portrait with a cursor, the slot is swapped with its mirror partner, and the x
        // position is reflected about the 240-pixel width. For example, a 30-wide sprite at x=10
        // moves to x=200, or 212 in the wide layout for slots 0 and 1.
        if (this.portraitLayout && this.mirrorButtons && !adjusted[0]) {
            ImageBuffer sprite = this.imageForButton(slot);
            // A null sprite is tolerated only when both width and height are given; otherwise
            // getWidth() is called on it.
            int spriteWidth = sprite == null && width != -1 && height != -1 ? width : sprite.getWidth();
            // Mirror the slot to its counterpart on the other side
            switch (slot) {
                case 2: {
                    slot = 3;
                    break;
                }
                case 3: {
                    slot = 2;
                    break;
                }
                case 22: {
                    label = "3";
                    slot = 24;
                    break;
                }
                case 24: {
                    label = "1";
                    slot = 22;
                    break;
                }
                case 25: {
                    label = "6";
                    slot = 27;
                    break;
                }
                case 27: {
                    label = "4";
                    slot = 25;
                    break;
                }
                case 28: {
                    label = "9";
                    slot = 30;
                    break;
                }
                case 30: {
                    label = "7";
                    slot = 28;
                    break;
                }
                case 7: {
                    if (this.swapSideSlots) {
                        slot = 8;
                    }
                    break;
                }
                case 8: {
                    if (this.swapSideSlots) {
                        slot = 7;
                    }
                    break;
                }
                case 9: {
                    if (!this.forceHintSwap && this.hasLayout2 && (this.flags & 0x4) == 0) break;
                    slot = 10;
                    break;
                }
                case 10: {
                    if (!this.forceHintSwap && this.hasLayout2 && (this.flags & 0x4) == 0) break;
                    slot = 9;
                    break;
                }
                case 11: {
                    if (this.alertShown) {
                        slot = 12;
                    }
                    break;
                }
                case 12: {
                    if (this.alertShown) {
                        slot = 11;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            int right = itemX + spriteWidth;
            itemX = 240 - right;
            if (this.alternateLayout && (slot == 0 || slot == 1)) {
                itemX = 252 - right;
            }
        }
        int index = this.findButtonIndex(slot);
        // A width or height of -1 means the size is taken from the sprite, using half of its
        // height.
        if (width == -1 || height == -1) {
            ImageBuffer sprite = this.imageForButton(slot);
            width = sprite.getWidth();
            height = sprite.getHeight() / 2;
        }
        if (index == -1) {
            index = this.buttonSlotCount;
            isNew = true;
        }
        this.buttonBaseX[index] = itemX;
        this.buttonBaseY[index] = top;
        this.buttonImageWidth[index] = width;
        this.buttonImageHeight[index] = height;
        if (!this.portraitLayout && this.isTabletDevice()) {
            itemX = itemX < 200 ? itemX * this.layoutScale() / 100 : this.layoutWidth - (this.layoutWidth - (itemX - (400 - this.layoutWidth))) * this.layoutScale() / 100;
        }
        int drawX = this.isTabletDevice() && 21 <= slot && slot <= 30 ? itemX + 2 : itemX;
        // Rows are scaled about y=132 by the row offset percentage. For example, at 50 a top of
        // 232 becomes 182.
        int drawY = (top - 132) * this.layoutScale() / 100 + 132;
        int drawWidth = this.scaleByPercent(width);
        int drawHeight = this.scaleByPercent(height);
        this.bounds[index] = drawX;
        this.buttonTops[index] = drawY;
        this.buttonWidths[index] = drawWidth;
        this.buttonHeights[index] = drawHeight;
        this.buttonIds[index] = slot;
        this.buttonShown[index] = faceUp;
        this.buttonLabels[index] = new StringBuffer(label);
        if (isNew) {
            ++this.buttonSlotCount;
        }
    }

    /**
     * Appends an arrow label; kinds 3 to 6 map to the left, right, up and down arrows. The
     * annotation arrays must have room for itemCount + 1 entries.
     */
    private void addLabel(int x, int y, int kind, boolean wide) {
        String arrow;
        if (wide && x > 120) {
            x -= 8;
        }
        switch (kind) {
            default: {
                arrow = "";
                break;
            }
            case 6: {
                arrow = "\u2193";
                break;
            }
            case 5: {
                arrow = "\u2191";
                break;
            }
            case 4: {
                arrow = "\u2192";
                break;
            }
            case 3: {
                arrow = "\u2190";
            }
        }
        int index = this.itemCount;
        this.annotationX[index] = x;
        this.annotationY[index] = y;
        this.annotationTexts[index] = arrow;
        this.annotationSubtexts[index] = null;
        this.annotationWidth[index] = canvas.stringWidth(arrow) + 8 + (wide ? 8 : 0);
        this.annotationFontSize[index] = canvas.getFontSize();
        this.annotationHeight[index] = this.annotationFontSize[index] + 4 + (wide ? 4 : 0);
        this.annotationKind[index] = kind;
        // Horizontal arrows record the current state in arrowsState and start dragging.
        if (kind == 3 || kind == 4) {
            beginArrows();
        }
        this.itemCount = index + 1;
        this.drawEntry(kind, this.findTouchedEntry(this.dragX[0], this.dragY[0], false) == kind);
    }

    /**
     * The state is set to 102 last, after the fields are reset and the top bar is drawn.
     */
    private void enterPlayState() {
        this.hasSavedGame = false;
        this.saveGame();
        this.dragActive = false;
        this.flipRequested = false;
        this.selecting = false;
        this.stopTimer(2);
        this.columnCursor = 0;
        this.cellCursor = 0;
        this.cursorRow = 0;
        this.srcIndex = 0;
        this.srcType = 0;
        this.lastClockTickTime = System.currentTimeMillis();
        this.renderBoardImage(255, 0);
        this.state = 102;
    }

    /**
     * Runs the modal menu or exit dialog on the calling thread. It snapshots the screen into
     * frameBuffer, then busy-waits on getHeldKeys() bits until a choice is made. Returns true
     * only for the non-exit dialog when answerYes is still set at close.
     */
    private boolean runModalDialog() {
        if (!FreeCell.adsDisabled) {
            this.activity.setBannerRequested(true);
        }
        this.modalDialogOpen = true;
        this.answerYes = true;
        this.calibrationRequested = false;
        this.updateHighlights();
        this.savedLeftSoftLabel = new String(this.leftSoftLabel);
        this.savedRightSoftLabel = new String(this.rightSoftLabel);
        if (this.settingsDialogMode) {
            this.updateSoftKeyLabel(1, "OK");
        } else {
            this.updateSoftKeyLabel(1, "");
        }
        this.updateSoftKeyLabel(2, "");
        this.flushPendingDraws();
        // A copy of the back buffer is kept so it can be restored after the dialog unless
        // calibrationRequested was set.
        this.frameBuffer = ImageBuffer.create(this.getWidth(), this.getHeight());
        new GameCanvas(this.frameBuffer).drawImage(this.backBuffer, 0, 0);
        this.flushPendingDraws();
        FreeCellView.canvas.invalidate(12);
        this.drawDialog();
        // Waits until every pending input bit clears, so the press that opened the dialog is not
        // taken as a choice.
        while (this.getHeldKeys() != 0) {
            this.sleep(15L);
        }
        if (this.settingsDialogMode) {
            // In the menu form, bit 64 or calibrationRequested or autoPlay2 ends the loop. Bit 524288 toggles
            // screenSleepSetting and redraws. This loop does not sleep between polls.
            while (!(this.calibrationRequested || this.autoPlay2 || (this.getHeldKeys() & 64) != 0)) {
                if ((this.getHeldKeys() & 524288) != 0) {
                    this.screenSleepSetting ^= 1;
                    this.annotationTexts[2] = this.screenSleepSettingText();
                    this.drawDialog();
                    while (this.getHeldKeys() != 0) {
                        this.sleep(15L);
                    }
                }
            }
            // Waits for bit 64 to be released so the closing press does not reach the game.
            while ((this.getHeldKeys() & 64) != 0) {
                this.sleep(15L);
            }
        } else {
            // In the exit form, bit 2 confirms. Bits 16 or 32 toggle the highlighted choice.
            while ((this.getHeldKeys() & 2) == 0) {
                if ((this.getHeldKeys() & 16) != 0 || (this.getHeldKeys() & 32) != 0) {
                    this.answerYes ^= true;
                    this.drawDialog();
                    while (this.getHeldKeys() != 0) {
                        this.sleep(15L);
                    }
                    continue;
                }
                this.sleep(15L);
            }
        }
        this.resetState();
        this.clearFlags();
        this.keyLockFrames = 3;
        // The saved screen is restored only when the game is not finishing; otherwise it is left
        // as drawn.
        if (!this.calibrationRequested) {
            new GameCanvas(this.backBuffer).drawImage(this.frameBuffer, 0, 0);
            FreeCellView.canvas.invalidate(3);
            this.updateSoftKeyLabel(1, this.savedLeftSoftLabel);
            this.updateSoftKeyLabel(2, this.savedRightSoftLabel);
            this.flushPendingDraws();
        }
        this.modalDialogOpen = false;
        this.saveConfig();
        // saveConfig runs again after the banner state changes, so the saved config reflects the
        // final state.
        if (this.settingsDialogMode) {
            this.activity.setBannerRequested(false);
            this.saveConfig();
            if (this.calibrationRequested) {
                this.startCalibration();
            }
            return false;
        }
        if (!this.answerYes) {
            this.activity.setBannerRequested(false);
        }
        this.saveConfig();
        return this.answerYes;
    }

    private void drawColumn(int slot) {
        this.drawStackCards(slot, false, 0);
    }

    private String getOrientationLabel(int orientation) {
        String szDesc;
        switch (orientation) {
        case 1: // 横
            szDesc = "向き\n(横)";
            break;

        case 2: // 縦
            szDesc = "向き\n(縦)";
            break;

        case 6: // 自動
            szDesc = " 向き\n(自動)";
            break;

        default: {
            szDesc = "画面\n回転";
            break;
        }
        }
        return szDesc;
    }


    /**
     * Reads fields in a fixed order: six ints, three pairs of ints, a UTF string, 15 longs, then
     * 50 ints. Any read failure is swallowed, so fields keep whatever they held before, and the
     * clamps below still run.
     */
    private void loadConfig() {
        try {
            DataInputStream dataInputStream = SaveData.openReadStream("config", 0);
            this.bestMoves2         = dataInputStream.readInt();
            this.flags     = dataInputStream.readInt();
            this.screenSleepSetting         = dataInputStream.readInt();
            this.attemptCount     = dataInputStream.readInt();
            this.labelBaseX   = dataInputStream.readInt();
            this.frameCount     = dataInputStream.readInt();

            for (int i = 0; i < 3; ++i) {
                this.touchOffsetX[i] = dataInputStream.readInt();
                this.touchOffsetY[i] = dataInputStream.readInt();
            }

            // The string stored here is compared with the current device name below. An empty
            // string never triggers the reset.
            String deviceName = dataInputStream.readUTF();
            for (int i = 0; i < 15; ++i) {
                this.expiry[i] = dataInputStream.readLong();
            }
            for (int i = 0; i < 50; ++i) {
                this.usedConfigBits[i] = dataInputStream.readInt();
            }
            dataInputStream.close();

            Log.i("MyTrace", "andConfigOrient = " + this.bestMoves2 + " kishu = " + deviceName + " getConfigKishu() = " + this.deviceName());

            // Saved on another device: reset orientation and spacing settings
            if (Build.VERSION.SDK_INT >= 23 && !deviceName.equals("") && !deviceName.equals(this.deviceName())) {
                Log.i("MyTrace", "Init Config!");
                this.bestMoves2 = 0;
                for ( int i = 0; i < 3; i++ ) {
                    this.touchOffsetX[i]=0;
                    this.touchOffsetY[i]=0;
                }
            }
        } catch (Exception exception) {}

        // Values 3, 4, 5 and 7 are folded into a base value of 2 or 6 plus a flag bit. This must
        // run before the clamp to 0..8 so these values are translated rather than kept as-is.
        switch (this.bestMoves2) {
        case 3: {
            this.flags |= 0x80;
            this.bestMoves2 = 2;
            break;
        } case 4: {
            this.flags |= 0x200;
            this.bestMoves2 = 2;
            break;
        } case 5: {
            this.flags |= 0x100;
            this.bestMoves2 = 2;
            break;
        } case 7: {
            this.flags |= 0x80;
            this.bestMoves2 = 6;
            break;
        }
        }

        // Clamps to the range 0..8; for example 12 becomes 8 and -3 becomes 0.
        this.bestMoves2 = this.bestMoves2 >= 8 ? 8 : this.bestMoves2;
        this.bestMoves2 = this.bestMoves2 <= 0 ? 0 : this.bestMoves2;
        // Clamps to 0 or 1, the only two values the XOR toggle in handleMenuAction alternates
        // between.
        this.screenSleepSetting  = this.screenSleepSetting >= 1 ? 1 : this.screenSleepSetting;
        this.screenSleepSetting  = this.screenSleepSetting <= 0 ? 0 : this.screenSleepSetting;
        // Zeroes any spacing or source entry whose magnitude exceeds 16. For example -20 is reset
        // to 0, while -16 is kept as -16.
        for (int i = 0; i < 3; ++i) {
            int value = this.touchOffsetX[i];
            if (value <= 0) {
                value = -value;
            }
            if (value > 16) {
                this.touchOffsetX[i] = 0;
            }
            value = this.touchOffsetY[i];
            if (value <= 0) {
                value = -value;
            }
            if (value <= 16) continue;
            this.touchOffsetY[i] = 0;
        }
    }

    private void noOp() {}

    private void clearTouchItems() {
        this.resetTouchState(false);
    }


    /**
     * The slot is deactivated before the candidate update and then deactivated and reactivated
     * afterwards, so slot 0 is rebuilt from the new state. netRankingResult ends at -1 when nothing
     * was accepted, 1 for a committed field candidate, and 0 for the cleared candidate.
     */
    private void registerNetRanking() {
        netRankingResult = -1;
        stopTimer(0);
        if (netRegistrable) {
            if (fetchRankingScores(highScores[rankingLevel][0], rankingLevel)) {
                netRegisteredScores[rankingLevel] = highScores[rankingLevel][0];
                saveGame();
                netRankingResult = 1;
            }
        } else if (fetchRankingScores(-1, rankingLevel)) {
            netRankingResult = 0;
        }
        stopTimer(0);
        startTimer(0);
        showRankingResult();
    }

    /**
     * Draws the text at four 1-px offsets in the frame colour and then overdraws it in the centre,
     * giving a one-pixel outline. The fill must be drawn last.
     */
    private void drawOutlinedText(String text, int x, int y, int color, int shadowColor) {
        drawTextColored(text, x, y + 1, shadowColor);
        drawTextColored(text, x + 1, y, shadowColor);
        drawTextColored(text, x, y - 1, shadowColor);
        drawTextColored(text, x - 1, y, shadowColor);
        drawTextColored(text, x, y, color);
    }

    private void drawCardRow(int col, int display) {
        drawStackCards(col, true, display);
    }

    // Each byte holds four 2-bit values.
    private int getPackedValue(int number) {
        int index = (number - 1);
        int byteIndex = index / 4;
        int shift = 2 * (index % 4);
        return (problemStatusBits[byteIndex] >> shift) & 3;
    }

    /**
     * Any load failure is swallowed, leaving the later images and the sound null. Slots 0 and 1
     * are still activated afterwards.
     */
    private void loadMainResources() {
        try {
            ImageResource ires = ResourceLoader.openImage("Title.gif");
            ires.load();
            titleImage = ires.createImage();
            ires = ResourceLoader.openImage("MenuArrow.gif");
            ires.load();
            menuArrowImage = ires.createImage();
            ires = ResourceLoader.openImage("RightArrow.gif");
            ires.load();
            rightArrowImage = ires.createImage();
            ires = ResourceLoader.openImage("Base.gif");
            ires.load();
            baseGifImage = ires.createImage();
            ires = ResourceLoader.openImage("Congra.gif");
            ires.load();
            congraImage = ires.createImage();
            ires = ResourceLoader.openImage("TrampMark.gif");
            ires.load();
            suitMarkImage = ires.createImage();
            ires = ResourceLoader.openImage("TrampNumber.gif");
            ires.load();
            rankNumberImage = ires.createImage();
            ires = ResourceLoader.openImage("TrampNumberR.gif");
            ires.load();
            rankNumberImageR = ires.createImage();
            ires = ResourceLoader.openImage("TrampFrame.gif");
            ires.load();
            cardFrameImage = ires.createImage();
            ires = ResourceLoader.openImage("Time.gif");
            ires.load();
            digitsImage = ires.createImage();
            ires = ResourceLoader.openImage("Move.gif");
            ires.load();
            moveDigitsImage = ires.createImage();
            ires = ResourceLoader.openImage("Finger.gif");
            ires.load();
            cursorSprite = ires.createImage();
            MldResource mr = ResourceLoader.openMld("Main.mld");
            mr.load();
            bgmPlayer = SoundPlayer.create(0);
            bgmPlayer.loadSound(mr);
            bgmPlayer.setLooping(true);
            updateSound(true);
        } catch (Exception e) {
        }

        startTimer(0);
        startTimer(1);
    }

    private void setLabelText(int i, String text) {
        int slot = findButtonIndex(i);
        if (slot >= 0) {
            buttonLabels[slot] = new StringBuffer(text);
        }
    }

    private void resetTouchState(boolean fast) {
        buttonCount = 0;
        listState = -1;
        itemCount = 0;
        touchItemsState = state;
        fastDraw = fast;
        arrowsState = -1;
        dragging = false;
    }

    private void restoreStageState() {
        savedMode = mode = gameMode;
        stopTimer(1);
        startTimer(1);
        enterPlayState();
    }

    private void drawCenteredText(String text, int y, int color, int shadowColor) {
        // Centres within the 240-px logical width. For example, text 100 px wide starts at x=70.
        drawOutlinedText(text, (240 - textWidth(text)) / 2, y, color, shadowColor);
    }

    /**
     * Draws column col from y=60 downward, stopping at the 255 terminator or after 50 slots, with
     * a column pitch of 29 px. When hold is set, only the top 'display' cards are drawn, and those
     * are drawn dimmed.
     */
    private void drawStackCards(int col, boolean hold, int display) {
        int num = countRow(col);
        int x = (col * 29) + 5;
        int y = 60;
        for (int i = 0; i < 50; i++) {
            int c = tableau[col][i];
            if (c == 255) {
                break;
            }
            if (hold) {
                if (i >= num - display) {
                    dimCards = true;
                    drawCard(x, y, c);
                }
                // dimCards is cleared after every card so the flag never leaks into later
                // drawButton calls.
                dimCards = false;
            } else {
                drawCard(x, y, c);
            }
            y += getCardSpacing(col);
        }
    }

    /**
     * Returns a value in 0..max-1, or 0 when max is not positive. Dividing by 100 drops the low
     * decimal digits of nextRandom before the modulo.
     */
    private int randomIndex(int max) {
        if (max <= 0) {
            return 0;
        }
        int rand = nextRandom() / 100;
        // Folding negatives keeps the modulo result non-negative. Integer.MIN_VALUE/100 is already
        // in range, so the negation cannot overflow.
        if (rand < 0) {
            rand *= -1;
        }
        return rand % max;
    }

    private void loadAndroidImages() {
        ImageResource ires = ResourceLoader.openImage("AndBase.png");
        ires.load();
        barImage = ires.createImage();
        ires = ResourceLoader.openImage("AndUp.png");
        ires.load();
        padUpImage = ires.createImage();
        ires = ResourceLoader.openImage("AndDown.png");
        ires.load();
        padDownImage = ires.createImage();
        ires = ResourceLoader.openImage("AndLeft.png");
        ires.load();
        padLeftImage = ires.createImage();
        ires = ResourceLoader.openImage("AndRight.png");
        ires.load();
        padRightImage = ires.createImage();
        //t型系のボタン群
        ires = ResourceLoader.openImage("AndType21.png");
        ires.load();
        type21Image = ires.createImage();
        ires = ResourceLoader.openImage("AndType22.png");
        ires.load();
        type22Image = ires.createImage();
        ires = ResourceLoader.openImage("AndType23.png");
        ires.load();
        type23Image = ires.createImage();
        ires = ResourceLoader.openImage("AndLabel2.png");
        ires.load();
        labelImage2 = ires.createImage();
        ires = ResourceLoader.openImage("AndLabel3.png");
        ires.load();
        labelImage3 = ires.createImage();
        ires = ResourceLoader.openImage("AndLabel4.png");
        ires.load();
        labelImage4 = ires.createImage();
        ires = ResourceLoader.openImage("AndEnter.png");
        ires.load();
        padEnterImage = ires.createImage();
        ires = ResourceLoader.openImage("AndYBase1.png");
        ires.load();
        leftBaseImage = ires.createImage();
        ires = ResourceLoader.openImage("AndYBase2.png");
        ires.load();
        rightBaseImage = ires.createImage();
        ires = ResourceLoader.openImage("AndYUp.png"); //上
        ires.load();
        upImage = ires.createImage();
        ires = ResourceLoader.openImage("AndYDown.png"); //下
        ires.load();
        downImage = ires.createImage();
        ires = ResourceLoader.openImage("AndYLeft.png"); //左
        ires.load();
        leftImage = ires.createImage();
        ires = ResourceLoader.openImage("AndYRight.png"); //右
        ires.load();
        rightImage = ires.createImage();
        ires = ResourceLoader.openImage("AndYEnter.png");
        ires.load();
        centerImage = ires.createImage();
        ires = ResourceLoader.openImage("AndYLabel2.png");
        ires.load();
        actionImage = ires.createImage();
        ires = ResourceLoader.openImage("AndMGames.png");
        ires.load();
        mocoGamesImage = ires.createImage();
        ires = ResourceLoader.openImage("AndYMini.png");
        ires.load();
        helpSprite = ires.createImage();
        padImagesReady = true;
        padVisible = true;
        flipRequested2 = false;
    }

    private void noopHook() {
    }

    private void resetTouchStateAll() {
        resetTouchState(true);
    }

    /**
     * Renders the header into offscreenImage by temporarily swapping painter. painter is restored
     * afterwards so that later draws go back to the screen canvas.
     */
    private void renderBoardImage(int x, int y) {
        GameCanvas bak = painter;
        painter = new GameCanvas(offscreenImage);
        drawTableBackground();
        for (int i = 0; i < 8; i++) {
            drawColumn(i);
        }
        for (int i = 0; i < 4; i++) {
            // The two rows of four cards sit at x = 1, 29, 57, 85 and at x = 130, 158, 186, 214,
            // with a 28-px pitch.
            drawCard(i * 28 + 1, 24, freeCells[i]);
        }
        for (int i = 0; i < 4; i++) {
            drawCard(i * 28 + 130, 24, foundationTops[i]);
        }
        painter = bak;
    }

    private void drawRightText(String text, int x, int y, int color, int shadowColor) {
        drawOutlinedText(text, x - textWidth(text), y, color, shadowColor);
    }

    /**
     * Percent-encodes every byte in the platform default charset, including unreserved characters.
     * For example, "A" becomes "%41". Hex digits come out lowercase.
     */
    private String urlEncode(String text) {
        byte[] bytes = text.getBytes();
        String encoded = "";
        for (int i = 0; i < bytes.length; i++) {
            encoded += "%";
            int value = bytes[i];
            // Java bytes are signed, so 256 is added to map -128..-1 onto 128..255 before hex
            // formatting.
            if (value < 0) {
                value = 256 + value;
            }
            // Pads to two hex digits so that byte 0x0A is written as "%0a" rather than "%a".
            if (value < 16) {
                encoded += "0";
            }
            encoded += Integer.toHexString(value);
        }
        return encoded;
    }

    /**
     * Formats the time left in a one-minute window measured from timeDiff[i]. A zero timestamp
     * shows "0分", and a negative stored value is used directly as the remaining milliseconds.
     */
    private String formatRemainingTime(int i) {
        long t = expiry[i];
        if (t == 0) {
            return "0分";
        }
        t = expiry[i];
        long sa = System.currentTimeMillis() - t;
        // Remaining milliseconds equals 60000 minus the elapsed time. For example, 15000 ms
        // elapsed leaves 45000. Once more than a minute has passed, this goes negative.
        sa = 60000 - sa;
        t = expiry[i];
        if (t < 0) {
            sa = t * -1;
        }
        // Despite the names, Day holds whole hours and Hour holds minutes modulo 60. For example,
        // 3,900,000 ms gives 1 and 05, printed as "1時間05分".
        long Day = sa / (60000 * 60);
        int Hour = (int) ((sa / (60000)) % 60);
        String wtime = "";
        if (Day >= 1) {
            wtime = Day + "時間" + zeroPad(Hour, 2) + "分";
        } else {
            wtime = zeroPad(Hour, 2) + "分";
        }
        return wtime;
    }

    /**
     * Reads the save stream in a fixed field order that has to mirror the writer exactly. Any read
     * failure stops partway and leaves the fields read so far applied. The rest keep their prior
     * values.
     */
    private void loadSaveData() {
        DataInputStream myData = null;
        try {
            myData = SaveData.openReadStream("0", 0);
            dataVersion = myData.readByte();
            scoreVersion = myData.readByte();
            optionVersion = myData.readByte();
            gameTutorial = myData.readByte();
            musicVolume = myData.readInt();
            for (int x = 0; x < 5; x++) {
                for (int y = 0; y < 10; y++) {
                    highScores[x][y] = myData.readInt();
                }
                netRegisteredScores[x] = myData.readInt();
                rankingIds[x] = myData.readInt();
            }
            hasSavedGame = myData.readBoolean();
            optionEnabled = myData.readBoolean();
            gameMoved = myData.readBoolean();
            gameCounted = myData.readBoolean();
            gameMode = myData.readInt();
            dealtMode = myData.readInt();
            gameNumber = myData.readInt();
            gameNumberHigh = myData.readInt();
            gameNumberLow = myData.readInt();
            currentStage = myData.readInt();
            dealSeed = myData.readLong();
            for (int i = 0; i < 8; i++) { //table
                for (int j = 0; j < 50; j++) {
                    tableau[i][j] = myData.readInt();
                }
            }
            for (int i = 0; i < 4; i++) { //foundation
                freeCells[i] = myData.readInt();
            }
            for (int i = 0; i < 4; i++) {
                foundationTops[i] = myData.readInt();
            }
            // 12500 bytes hold 50000 packed 2-bit entries. This count must match the writer of the
            // save file, or every later field will be misread.
            for (int i = 0; i < 12500; i++) {
                problemStatusBits[i] = myData.readByte();
            }
            for (int r = 0; r < 5; r++) {
                totalWins[r] = myData.readInt();
                totalLosses[r] = myData.readInt();
                firstPlayWins[r] = myData.readInt();
                firstPlayLosses[r] = myData.readInt();
                firstPlayStreak[r] = myData.readInt();
                cellTotals[r] = myData.readInt();
                bestFirstPlayStreak[r] = myData.readInt();
                // The value 99999 marks a stage whose minimum move count has not been reached yet.
                // drawStatistics shows "-" for it.
                minMoveCounts[r] = myData.readInt(); //99999は未到達
            }
            columnCursor = myData.readInt();
            cellCursor = myData.readInt();
            cursorRow = myData.readInt();
            srcIndex = myData.readInt();
            srcType = myData.readInt();
            playTimeMillis = myData.readInt();
            cardsLeft = myData.readInt();
            moveCount = myData.readInt();
            infoDate = myData.readInt();
            nextInfoDate = myData.readInt();
            for (int i = 0; i < 20; i++) {
                noticeTexts[i] = myData.readUTF();
            }
            myData.close();
        } catch (Exception e) {
            // If openReadStream itself threw, myData is still null here; the inner catch absorbs
            // the resulting exception.
            try {
                myData.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Clears the problem's 2-bit field before OR-ing in the new value. The value is not masked, so it
     * must stay within 0..3 or it will spill into the neighbouring problem's bits.
     */
    private void setPackedValue(int number, int value) {
        int index = (number - 1);
        int byteIndex = index / 4;
        int shift = 2 * (index % 4);
        // The mask has to clear the old bits first; OR alone could only set bits and never lower a
        // stored value.
        problemStatusBits[byteIndex] &= ~(3 << shift);
        problemStatusBits[byteIndex] |= (value << shift);
    }

    /**
     * Records a touchable entry in the parallel annotation arrays at index itemCount, with no bounds
     * check. The stored type is offset by 7 and is compared with the hit-test result of the first
     * touch point to pick the highlighted state.
     */
    private void addOptionRowItem(int x, int y, int width, int height, int type, String label, String value) {
        type += 7;
        annotationX[itemCount] = x;
        annotationY[itemCount] = y;
        annotationTexts[itemCount] = label;
        annotationSubtexts[itemCount] = value;
        annotationWidth[itemCount] = width;
        annotationFontSize[itemCount] = canvas.getFontSize();
        annotationHeight[itemCount] = height;
        annotationKind[itemCount] = type;
        itemCount++;
        boolean toggle = findTouchedEntry(dragX[0], dragY[0], false) == type;
        drawEntry(type, toggle);
    }

    /**
     * Create Surface.
     */
    private void setupSurface(int width, int height) {
        Log.i("MyTrace", "createSurface is called!");
        Log.i("MyTrace", "width = " + width + " height = " + height + " FreeCell.isAlwaysAd = " + FreeCell.isAlwaysAd + " FreeCell.isAdNoVisible = " + FreeCell.noPlayServices);
        topMargin = 0;
        bannerGap = 128;
        leftPanelWidth = 100;
        rightPanelWidth = 60;
        int x, y;
        // Kindle Fire
        String model = Build.MODEL;
        // On this model, the width and height given by the surface callback are replaced with the
        // previously stored displayWidth and displayHeight.
        if (model.indexOf("Kindle Fire") >= 0) {
            width = (int) displayWidth;
            height = (int) displayHeight;
        }
        // Swap width and height if portrait layout is required.
        if ((portraitLayout && width > height) || (!portraitLayout && width < height)) {
            int temp = height;
            height = width;
            width = temp;
        }
        if (width < height) { // Portrait layout
            // The aspect ratio is in hundredths. For example, 1080x1920 gives 177, and 178 or more
            // counts as an extra-tall screen.
            int aspectRatio = (height * 100) / width;
            int adheight;
            // Adjust screen height depending on ad banner availability
            if (FreeCell.isAlwaysAd && (flags & 0x10) == 0 && !FreeCell.noPlayServices) {
                y = FreeCell.adHeight + height / 100;
                if (aspectRatio >= 178) {
                    // On taller screens, the ad reserve grows in proportion to how far the ratio
                    // exceeds 178.
                    y += ((aspectRatio - 178) * height) / 320;
                }
                height -= y;
                adheight = y;
            } else {
                adheight = 0;
                y = 0;
            }
            // The height the 240x368 area would need at full width. For example, a width of 480
            // needs 736. If it does not fit, the area is scaled to the height and centred
            // horizontally instead.
            int areaHeight = (width * 368) / 240;
            if (areaHeight <= height) {
                scaleFactor = width / 240.0f;
                boolean adHidden = (flags & 0x10) != 0 || FreeCell.noPlayServices;
                // Center the play area vertically on tall screens without an ad.
                if ((height * 100) / width >= 168 && adHidden) {
                    adheight = (height - areaHeight) / 2;
                    height -= adheight;
                    y += adheight;
                }
                x = 0;
            } else {
                int areaWidth = (height * 240) / 368;
                x = (width - areaWidth) / 2;
                scaleFactor = areaWidth / 240.0f;
            }
            // The ad strip is added back so that the back buffer covers the full surface. The
            // offset y keeps the play area below the strip.
            height += adheight;
            if (alternateLayout) {
                topMargin = 86;
                bannerGap = 42;
            } else if (altMenu) {
                topMargin = 64;
                bannerGap = 64;
            }
            Log.i("MyTrace", "y = " + y + " adheight = " + adheight + " height = " + height);
            scrollX = 0;
            scrollY = topMargin;
            layoutWidth = 240;
        } else { // Landscape layout
            if (model.indexOf("Kindle Fire") >= 0) {
                height -= 20;
            }
            // The width the 400x240 area would need at full height. For example, a height of 480
            // needs 800. If it does not fit, the area is scaled to the width and centred
            // vertically.
            int areaWidth = 400 * height / 240;
            if (areaWidth <= width) {
                scaleFactor = height / 240.0f;
                x = (width - areaWidth) / 2;
                y = 0;
            } else {
                int areaHeight = 240 * width / 400;
                y = (height - areaHeight) / 2;
                x = 0;
                scaleFactor = areaHeight / 240.0f;
            }//ｘ、ｙが算出
            scrollX = 100;
            scrollY = 0;
            layoutWidth = 400;
        }
        Log.i("MyTrace", "FreeCell.adWidth = " + FreeCell.adWidth + " FreeCell.adHeight = " + FreeCell.adHeight);
        Log.i("MyTrace", "x = " + x + " y = " + y + " width = " + width + " height = " + height);
        adOriginX = x;
        adOriginY = y;
        displayWidth = width;
        displayHeight = height;
        backBuffer = null;
        painter = null;
        canvas = null;
        backBuffer = ImageBuffer.create(width, height);
        backBuffer.bitmap.eraseColor(0xFF000000);
        canvas = new GameCanvas(backBuffer, surfaceHolder, activity);
        painter = canvas;
        canvas.setViewport(adOriginX, adOriginY, scrollX, scrollY, scaleFactor);
        Log.i("MyTrace", "andOrigX = " + adOriginX + " andOrigY = " + adOriginY + " andScreenX = " + scrollX + " andScreenY = " + scrollY);
        running = true;
    }

    private void drawStatistics() {
        drawCenteredOutlinedText(levelNames[rankingLevel] + " - プレーデータ", 140);
        drawRankingRow("初回勝率", winLossText(firstPlayWins[rankingLevel], firstPlayLosses[rankingLevel]), 164, false);
        drawRankingRow("通算勝率", winLossText(totalWins[rankingLevel], totalLosses[rankingLevel]), 180, false);
        // 99999 is the "not yet reached" sentinel, so no real move count is shown for it.
        drawRankingRow("最短クリア手数", (minMoveCounts[rankingLevel] == 99999) ? "-" : "" + minMoveCounts[rankingLevel], 196, (newMinMovesRecord && blink));
        drawRankingRow("最高初回連続勝利数", "" + bestFirstPlayStreak[rankingLevel], 212, (newStreakRecord && blink));
    }

    /**
     * Uses the same one-minute window as formatRemainingTime and returns whole hours remaining, or
     * 0 when the timer is invalid.
     */
    private int getRemainingHours(int i) {
        if (isTimerValid(i)) {
            long sa = System.currentTimeMillis() - expiry[i];
            sa = 60000 - sa;
            return (int) (sa / (60000 * 60));
        } else {
            return 0;
        }
    }

    private void releaseResources() {
    }

    /**
     * Changes to the title (type 1) or rank (type 2) text update slot 5 or 6 only when the text
     * differs. Empty text hides the slot. A null label aborts the update.
     */
    private void updateSoftKeyLabel(int type, String label) {
        label = labelFor(type, menuLabel(type, label));
        if (label == null) {
            return;
        }
        if (type == 1) {
            if (leftSoftLabel.toString().equals(label)) {
                // Returning on equal text avoids setting the dirty flags and redrawing when
                // nothing changed.
                return;
            }
            leftSoftLabel = new StringBuffer(label);
            titleTextDirty = true;
            int slot = findButtonIndex(5);
            if (slot < 0) {
                return;
            }
            if (!label.equals("")) {
                setSlotFlag(5, true);
                setLabelText(5, label);
            } else {
                setSlotFlag(5, false);
            }
        } else if (type == 2) {
            if (!rightSoftLabel.toString().equals(label)) {
                rightSoftLabel = new StringBuffer(label);
                rankTitleDirty = true;
                int slot = findButtonIndex(6);
                if (slot < 0) {
                    return;
                }
                if (!label.equals("")) {
                    setSlotFlag(6, true);
                    setLabelText(6, label);
                } else {
                    setSlotFlag(6, false);
                }
            }
        }
    }

    private void addFittedOkButton(int y) {
        addOkButton(y, canvas.stringWidth("了解") + 8 + touchPadding(36));
    }


    /**
     * Runs only in states 102 and 105. Each call adds a full 1000 to playTimeMillis, plus any time
     * beyond one second that passed since the previous call. Example: calls 1300 ms apart add 1000
     * + 300.
     */
    private void updateTimer() {
        if ((this.state == 102) || (this.state == 105)) {
            playTimeMillis += 1000;
            long now = System.currentTimeMillis();
            // This is the lateness past the expected one-second interval. If the gap is a second
            // or less, nothing extra is added, so the total never falls below 1000 per call.
            long l = now - lastClockTickTime - 1000L;
            if (l > 0L) {
                playTimeMillis = ((int)(playTimeMillis + l));
            }
            // Store the time of this call so the next one measures its gap from here and not from
            // an older point.
            lastClockTickTime = now;
            dragActive = true;
            redrawNow = true;
        }
    }

    private void drawTitleMenu() {
        this.painter.drawImage(this.titleImage, 0, 0);

        showList(this.menuLabels, 108, titleMenuCursor);
        drawCenteredText("(C)Example Works Ver.2.6", 226, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
    }

    private void saveGameAndNotify() {
        hasSavedGame = true;

        saveGame();

        startOnce();
        showCenteredMessage("保存完了！");

        flushIfPending();

        waitForKeyPress();
    }

    /**
     * Returns the integer formed by the leading digits with an optional sign in front, or 0 if the
     * string is empty or starts with another character. Example: "12abc" gives 12.
     */
    private int parseLeadingInt(String s) {
        if (s.length() == 0)
            return 0;
        int i = 0;
        // A sign is accepted only in front of the digits, so "1-2" gives 1, and a lone "-" or "+"
        // gives 0.
        while ((i < s.length()) && (('0' <= s.charAt(i)) && (s.charAt(i) <= '9') || i == 0 && ((s.charAt(i) == '-') || (s.charAt(i) == '+')))) {
            i++;
        }
        if (i > 0 && Character.isDigit(s.charAt(i - 1))) {
            return Integer.parseInt(s.substring(0, i));
        }
        return 0;
    }

    /**
     * Rebuilds the list of active button types from scratch. settingRowCount ends as the count of
     * entries: 5 at least, and 7 at most when both optional entries are added.
     */
    private void buildSettingsRows() {
        settingRowCount = 0;

        // Type 0 appears only in portrait orientation.
        if (!portraitLayout) {
            buttonTypes[settingRowCount++] = 0;
        }
        // Type 1 needs portrait, fullscreen and flag bit 0x400 together. Since type 0 needs
        // portrait, types 0 and 1 can never both be present.
        if ((portraitLayout && fullscreen) && ((flags & 0x400) != 0)) {
            buttonTypes[settingRowCount++] = 1;
        }
        buttonTypes[(settingRowCount++)] = 2;
        buttonTypes[(settingRowCount++)] = 3;
        buttonTypes[(settingRowCount++)] = 4;
        buttonTypes[(settingRowCount++)] = 5;

        buttonTypes[(settingRowCount++)] = 6;
    }

    // Checks the free/home cells and the columns, first with tight bounds and then with a wider margin.
    private boolean findHitTarget(int x, int y) {
        for (int i = 0; i < 4; i++) {
            int left = i * 28;
            if ((left - 1 <= x) && (x <= left + 29) && (22 <= y) && (y <= 58)) {
                hitColumn = i;
                hitType = 1;
                return true;
            }
        }
        for (int i = 0; i < 8; i++) {
            int left = i * 29;
            int bottom = getColumnBottomY(i);
            if ((left + 3 <= x) && (x <= left + 33) && (bottom - 2 <= y) && (y <= bottom + 44)) {
                hitColumn = i;
                hitType = 0;
                return true;
            }
        }
        // Widened free-cell boxes reach 10 px further left, right and up than the tight ones.
        for (int i = 0; i < 4; i++) {
            int left = i * 28;
            if ((left - 11 <= x) && (x <= left + 39) && (12 <= y) && (y <= 58)) {
                hitColumn = i;
                hitType = 1;
                return true;
            }
        }
        // Home cells are tried only with the widened box, shifted 118 px right, and are reported
        // as hitColumn 4 to 7. Example: a touch at x = 150, y = 30 matches i = 1 and gives
        // hitColumn 5.
        for (int i = 0; i < 4; i++) {
            int left = i * 28;
            if ((left + 118 <= x) && (x <= left + 168) && (12 <= y) && (y <= 58)) {
                hitColumn = i + 4;
                hitType = 1;
                return true;
            }
        }
        // The widened column box adds 10 px on every side of the tight one.
        for (int i = 0; i < 8; i++) {
            int left = i * 29;
            int bottom = getColumnBottomY(i);
            if ((left - 7 <= x) && (x <= left + 43) && (bottom - 12 <= y) && (y <= bottom + 54)) {
                hitColumn = i;
                hitType = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Appends an "了解" entry of kind 2 at the end of the item arrays, centred on a 240-px width and
     * raised 4 px from y. Its height is the current font size plus 4 plus touchPadding(4). itemCount
     * is not range-checked against the array length.
     */
    private void addOkButton(int y, int width) {
        this.annotationY[this.itemCount] = (y - 4);
        this.annotationTexts[this.itemCount] = "了解";
        this.annotationSubtexts[this.itemCount] = null;
        this.annotationWidth[this.itemCount] = width;
        this.annotationFontSize[this.itemCount] = canvas.getFontSize();
        this.annotationHeight[this.itemCount] = (4 + this.annotationFontSize[this.itemCount] + touchPadding(4));
        this.annotationX[this.itemCount] = ((240 - this.annotationWidth[this.itemCount]) / 2);
        this.annotationKind[this.itemCount] = 2;

        this.itemCount += 1;
        // The entry is drawn highlighted when the first stored touch point hits it.
        int hit = findTouchedEntry(this.dragX[0], this.dragY[0], false);
        drawEntry(2, hit == 2);
    }

    /**
     * Draws a mode-name badge only when startTime2 is nonzero. The badge is padded 18 px on each
     * side and centred on a 240-px width. The caller's font size is restored afterwards.
     */
    private void drawControlModeBadge() {
        if (this.startTime2 != 0L) {
            int fontSize = canvas.getFontSize();
            canvas.setFontSize(12);
            String text = controlDescription(this.isFlipped);

            int width = textWidth(text) + 36;
            int x = (240 - width) / 2;

            fillRect(x, 108, width, 24, Color.rgb(51, 51, 51));

            drawScreenRect(x, 108, width, 24, Color.rgb(255, 255, 0));
            drawTextColored(text, x + 18, 114, Color.rgb(255, 255, 255));
            canvas.setFontSize(fontSize);
        }
    }

    /**
     * Shows the pending reward text only once, because the flag is cleared before drawing.
     */
    private void drawPendingReward() {
        if (!this.pendingReward)
            return;
        Log.i("MyTrace", "drawGetReward!");
        this.pendingReward = false;
        this.redrawNeeded = true;
        canvas.beginDraw();
        canvas.setFontSize(12);
        showCenteredMessage(this.resultTextB);

        canvas.endDraw();
        // In state -4 the message is left on screen without waiting for idle.
        if (this.state != -4)
            waitForKeyPress();
    }

    /**
     * Outside state -4, a valid timer with 3 or fewer remaining hours is added to the score.
     * Example: score 5 with 2 hours left gives 7, and every "5時間" in both texts becomes "7時間". In
     * state -4 the score is kept unchanged and the rank texts are blanked first.
     */
    private void setResult(int levelIndex, int score, String textA, String textB) {
        int adjusted = score;
        if (this.state != -4) {
            if ((isTimerValid(levelIndex) && (getRemainingHours(levelIndex) <= 3))) {
                adjusted = score + getRemainingHours(levelIndex);
            } else {
                adjusted = score;
            }
        } else{
            updateSoftKeyLabel(1, "");
            updateSoftKeyLabel(2, "");

            flushPendingDraws();
        }
        this.lastRecordLevel = levelIndex;
        hours = adjusted;
        this.resultTextA = replaceText(textA, score + "時間", adjusted + "時間");
        this.resultTextB = replaceText(textB, score + "時間", adjusted + "時間");
        autoPlay2 = true;
    }

    /**
     * Maps a score to seconds as (10000 - score) / 10 with integer division. Example: 8500 gives
     * 150. The levelIndex argument is not used.
     */
    private String formatScore(int levelIndex, int score) {
        return formatTime((10000 - score) / 10);
    }

    /**
     * Places four 20×38 or 38×26 items as a cross around (baseX, baseY). The board offset is
     * mirrored across the 240-px width when portrait mode has a cursor.
     */
    private void layoutButtons(int baseX, int baseY) {
        int[] offsets = getSlotOffsets(-1, baseX, baseY);
        this.hasLayout = true;
        this.arrowPadX = (baseX + offsets[0]);
        this.arrowPadY = (baseY + offsets[1]);

        this.arrowPadWidth = scaleByPercent(88);
        this.arrowPadHeight = scaleByPercent(88);
        if ((this.portraitLayout) && (this.mirrorButtons)) {
            this.arrowPadX = (240 - (this.arrowPadX + 94));
        }

        addItem(0, baseX + 34, baseY, 20, 38, true, "");
        addItem(1, baseX + 34, baseY + 50, 20, 38, true, "");
        addItem(2, baseX, baseY + 34, 38, 26, true, "");
        addItem(3, baseX + 50, baseY + 34, 38, 26, true, "");
    }

    /**
     * Stores the absolute value. For Long.MIN_VALUE the negation overflows and the result stays
     * negative.
     */
    private void setDelta(long delta) {
        this.deltaTime = (delta < 0L ? delta * -1L : delta);
    }

    /**
     * The item's kind is stored shifted by 7, so these entries do not share kinds with the fixed
     * entries such as 2.
     */
    private void addLabelItem(int x, int y, int width, int height, int kind, String text) {
        int key = kind + 7;
        this.annotationX[this.itemCount] = x;
        this.annotationY[this.itemCount] = y;
        this.annotationTexts[this.itemCount] = text;
        this.annotationSubtexts[this.itemCount] = null;
        this.annotationWidth[this.itemCount] = width;
        this.annotationFontSize[this.itemCount] = canvas.getFontSize();
        this.annotationHeight[this.itemCount] = height;
        this.annotationKind[this.itemCount] = key;

        this.itemCount += 1;
        int hit = findTouchedEntry(this.dragX[0], this.dragY[0], false);
        drawEntry(key, hit == key);
    }

    /**
     * Draws the text four times in the shadow colour, offset by one pixel up, down, left and
     * right. The main colour is drawn last so it stays on top.
     */
    private void drawOutlinedLabel(String text, int x, int y, int color, int shadowColor) {
        drawTextColored(text, x, y + 1, shadowColor);
        drawTextColored(text, x + 1, y, shadowColor);
        drawTextColored(text, x, y - 1, shadowColor);
        drawTextColored(text, x - 1, y, shadowColor);

        drawTextColored(text, x, y, color);
    }

    /**
     * helpPage is expected to be 1 to 4. Any other value shows only the header and the back button
     * with empty body text.
     */
    private void showHelp() {
        String text = "";
        setSoftKeyLabels("", "戻る");
        redrawBackground();

        drawTextCenteredAt(new StringBuilder().append("遊び方 ").append(helpPage).append("/4").toString(), 15, true);

        switch (helpPage) {
            case 1:
                text = "";
                text = text + "■はじめに\n";
                text = text
                        + "モバイルフリーセルは、スタンダードなフリーセルです(2015年3月大幅改良)。従来のバージョンは本アプリのノーマルモードに当たります。\n\n";
                text = text + "■目的\n";
                text = text + "全ての場の札(場札)をマークごとに数字の順に右上の位置(ホームセル)に移動させることです。";
                break;
            case 2:
                text = "";
                text = text + "■ルール\n";
                text = text
                        + "場札は、左上の空きスペース(フリーセル)に札の移動が可能です。また、赤黒交互の順になるように、他の場札の一番下にも移動させることが可能です。\n\n";
                text = text
                        + "この時、左上のスペースと場札の空きスペースの数によって、複数枚の札の移動が可能です。";
                break;
            case 3:
                text = "";
                text = text + "■操作方法\n";
                text = text + "画面タッチまたは十字キー＋決定キーで操作可能です。\n\n";
                text = text
                        + "また、画面を短い時間で２回タップあるいは決定キーを２回連続で押すことでも、その札をホームセルに出せる場合はホームセルに移動させます。\n\n";
                text = text + "■注意\n";
                text = text
                        + "従来の「\uff98\uff84\uff97\uff72」は別の問題で開始していましたが、現在は同じ問題を最初から行います。別の問題で遊ぶ場合は、メニュー → 別の問題をする で可能です。";
                break;
            case 4:
                text = "";
                text = text + "■ゲームモード\n";
                text = text
                        + "2015年3月の大幅改良により、様々なモードを選べるようになりました。固定問題は問題番号により固定された初期配置となるモードです。\n\n";
                text = text + "■補足\n";
                text = text
                        + "固定問題モードは必ずクリア可能です。また、それ以外のモードでも、上級以外はほとんどの場合、クリア可能です（ノーマルはほぼ100%）。\n";
                break;
        }

        drawTextInWidth(text, 12, 36, Color.rgb(255, 255, 255), 216);
    }

    /**
     * Blocks the calling thread while the activity fills in the reward flags. The flags must be
     * reset first, or a stale ready or failed value would end the wait at once. No timeout
     * applies, so the loop ends only when a flag changes.
     */
    private void loadMovie() {
        this.activity.rewardReady = false;
        this.activity.rewardLoadFailed = false;
        this.activity.rewardLoadPending = true;

        canvas.beginDraw();
        canvas.setFontSize(12);
        showCenteredMessage("動画取得中…");
        canvas.endDraw();

        while ((!this.activity.rewardReady) && (!this.activity.rewardLoadFailed)) {
            sleep(30);
        }
        // After the first loop at least one flag is set, so this branch covers the failed case.
        if ((!this.activity.rewardReady) || (this.activity.rewardLoadFailed)) {
            canvas.beginDraw();
            showCenteredMessage("動画取得ができません\n通信環境等をご確認ください\nまたは表示できる広告がありません");

            canvas.endDraw();

            waitForKeyPress();
        } else {
            canvas.beginDraw();
            showCenteredMessage("動画準備ができました\nタッチで動画視聴開始");

            canvas.endDraw();
            // Waits for pending delayed input to drain before marking the movie ready, so an
            // earlier touch does not start playback.
            while (getHeldKeys() != 0) {
                sleep(15);
            }
            this.movieReady = true;
            this.activity.rewardShowing = true;

            while ((this.activity.rewardShowing) && (!this.activity.rewardLoadFailed)) {
                sleep(30);
            }
        }
    }

    private String getCellText(int i, int j) {
        return formatScore(i, this.highScores[i][j]);
    }

    /**
     * Wraps the text to width pixels and adds a "\n" after every line, including the last. An
     * explicit newline is used only when the text before it fits. Otherwise the line is cut at the
     * width.
     */
    private String wrapText(String text, int width) {
        int end = 0;
        String result = "";
        int start = 0;
        while (end < text.length()) {
            // skip one leading space of the line
            if (text.charAt(start) == ' ') {
                start++;
                end++;
            }

            int breakPos = text.indexOf('\n', start);
            int newlinePos;
            if ((breakPos == -1) || (this.painter.stringWidth(text.substring(start, breakPos)) > width)) {
                // take as many characters as fit into the width
                for (; end < text.length(); end++) {
                    if (this.painter.stringWidth(text.substring(start, end + 1)) > width) {
                        break;
                    }
                }
                breakPos = end;
                newlinePos = -1;
            } else {
                newlinePos = breakPos;
            }

            if (breakPos < text.length()) {
                char c = text.charAt(breakPos);
                switch (c) {
                    // Japanese punctuation and half-width sound marks are kept on the line they
                    // follow, even if that exceeds the width by one character.
                    case '、':
                    case '。':
                    case 'ﾞ':
                    case 'ﾟ':
                        breakPos++;
                        break;
                    default:
                        if (Character.isDigit(c)) {
                            // do not split a number: move the break back over up to 5 digits
                            int remaining = 5;
                            while (true) {
                                char prev = text.charAt(breakPos - 1);
                                if (remaining-- == 0 || !Character.isDigit(prev)) {
                                    break;
                                }
                                breakPos--;
                            }
                        }
                        break;
                }
            }

            String line = result + text.substring(start, breakPos);
            if (newlinePos != -1) {
                // Step over the explicit newline so it is not copied into the next line.
                breakPos++;
            }
            if (newlinePos == -1) {
                result = line + "\n";
                // A newline directly at the width cut is consumed here, so it does not produce an
                // empty extra line.
                if ((breakPos < text.length()) && (text.charAt(breakPos) == '\n')) {
                    start = breakPos + 1;
                    end = breakPos + 1;
                    continue;
                }
            } else {
                result = line + "\n";
            }
            start = breakPos;
            end = breakPos;
        }

        return result;
    }

    /**
     * Only one dialog may be open at a time. The dialog cannot be dismissed without a button. OK
     * stores the entered text and sets inputDialogResult to 2. Cancel clears the text and sets
     * inputDialogResult to 1.
     */
    private void showInputDialog(String msg) {
        if (this.isInputOpen)
            return;
        this.isInputOpen = true;

        this.inputField = new NoEmojiEditText(appContext);
        this.inputField.setText(msg);

        AlertDialog.Builder ad = new AlertDialog.Builder(this.activity);
        ad.setTitle("内容を入力してください");
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FreeCellView.this.isInputOpen = false;
                FreeCellView.this.inputDialogResult = 2;
                FreeCellView.this.dialogInputText = FreeCellView.this.inputField.getText().toString();
            }
        });
        ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FreeCellView.this.isInputOpen = false;
                FreeCellView.this.inputDialogResult = 1;
                FreeCellView.this.dialogInputText = "";
            }
        });
        ad.setCancelable(false);
        ad.setView(this.inputField);
        ad.create();
        ad.show();
    }

    private int getDefaultValue() {
        return 1;
    }


	private void drawCenteredOutlinedText(String text, int y, int fg, int bg) {
		drawOutlinedLabel(text, (240 - textWidth(text)) / 2, y, fg, bg);
	}

	/** 画面レイアウトに応じてボタンを配置し、画面全体を描き直す。 */
	private void setupButtons() {
		canvas.beginDraw();
		hasLayout = false;
		screenDrawn = true;
		if (keyPanelMode) {
			addItem(5, 8, 248, -1, -1, false, "");
			addItem(6, 168, 248, -1, -1, false, "");
			if (!hasHardwareKeys && getOrientationLabel(bestMoves2) != null) {
				addItem(20, 8, 292, 46, 29, false, getOrientationLabel(bestMoves2));
				addItem(18, 186, 292, 46, 29, false, " \u30ad\u30fc\n\u64cd\u4f5c\u3078");
			}
			addItem(7, 74, 251, -1, -1, false, "");
			addItem(8, 120, 251, -1, -1, false, "");
			addItem(9, 74, 292, -1, -1, false, "");
			addItem(10, 120, 292, -1, -1, false, "");
			canvas.drawRegion(barImage, 0, 240, 0, 0, 240, 128);
		} else {
			int bottom;
			if (alternateLayout) {
				addItem(7, 4, 6, -1, -1, false, "");
				addItem(8, 54, 6, -1, -1, false, "");
				addItem(9, 4, 44, -1, -1, false, "");
				addItem(10, 54, 44, -1, -1, false, "");
				addItem(14, 8, 46, 46, 29, false, getButtonSwapLabel());
				addItem(20, 62, 46, 46, 29, false, getOrientationLabel(bestMoves2));
				int x;
				int y;
				if (wideLayoutFixed) {
					x = 190;
					addItem(5, 190, 6, -1, -1, false, "");
					y = 44;
				} else {
					addItem(15, 64, topMargin + 248, 46, 29, false, getButtonSwapLabel());
					addItem(13, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
					addItem(5, 8, topMargin + 246, -1, -1, false, "");
					y = topMargin + 246;
					x = 186;
				}
				addItem(6, x, y, -1, -1, false, "");
				int top = topMargin;
				if (top > 0) {
					canvas.drawRegion(barImage, 0, -scrollY, 0, 0, 240, top);
				}
				bottom = bannerGap;
				if (bottom > 0) {
					canvas.drawRegion(barImage, 0, 240, 0, 0, 240, bottom);
				}
			} else if (altMenu) {
				addItem(5, 2, topMargin - 44, -1, -1, false, "");
				addItem(8, 50, topMargin - 44, -1, -1, false, "");
				addItem(9, 98, topMargin - 44, -1, -1, false, "");
				addItem(10, 146, topMargin - 44, -1, -1, false, "");
				addItem(6, 194, topMargin - 44, -1, -1, false, "");
				int top = topMargin;
				if (top > 0) {
					canvas.drawRegion(barImage, 0, -scrollY, 0, 0, 240, top);
				}
				bottom = bannerGap;
				if (bottom > 0) {
					canvas.drawRegion(barImage, 0, 240, 0, 0, 240, bottom);
				}
			} else if (!portraitLayout) {
				layoutButtons(4, 132);
				addItem(20, 27, 90, 46, 29, false, getOrientationLabel(bestMoves2));
				addItem(7, 4, 28, -1, -1, false, "");
				addItem(8, 52, 28, -1, -1, false, "");
				addItem(9, 4, 66, -1, -1, false, "");
				addItem(10, 52, 66, -1, -1, false, "");
				boolean moco = mocoEnabled;
				int x = 348;
				String label;
				int id;
				int y;
				if (moco) {
					addItem(5, 348, 104, -1, -1, false, "");
					addItem(6, 398, 104, -1, -1, false, "");
					addItem(4, 372, 164, -1, -1, true, "");
					label = " Moco\n\u30b2\u30fc\u30e0";
					id = 13;
					x = 370;
					y = 18;
				} else {
					addItem(5, 348, 54, -1, -1, false, "");
					addItem(6, 348, 104, -1, -1, false, "");
					label = "";
					id = 4;
					y = 164;
				}
				addItem(id, x, y, -1, -1, true, label);
				addItem(11, 9, 164, -1, -1, false, "");
				addItem(12, mocoEnabled ? 398 : 348, 164, -1, -1, false, "");
				canvas.drawRegion(leftBaseImage, -scrollX, 0, 0, 0, leftPanelWidth, 240);
				canvas.drawRegion(rightBaseImage, 240, 0, 0, 0, rightPanelWidth, 240);
			} else {
				addItem(0, 56, topMargin + 248, -1, -1, true, "");
				addItem(1, 56, topMargin + 328, -1, -1, true, "");
				addItem(2, 4, topMargin + 288, -1, -1, true, "");
				addItem(3, 108, topMargin + 288, -1, -1, true, "");
				addItem(4, 56, topMargin + 288, -1, -1, true, "");
				addItem(20, 5, topMargin + 328, 46, 29, false, getOrientationLabel(bestMoves2));
				addItem(16, 109, topMargin + 328, 46, 29, false, getButtonSwapLabel());
				if (canRotateButtons()) {
					addItem(19, 109, topMargin + 248, 46, 29, false, "\u30dc\u30bf\u30f3\n \u914d\u7f6e");
				}
				if (hasHardwareKeys) {
					addItem(18, 109, topMargin + 248, 46, 29, false, "10\u30ad\u30fc\n\u64cd\u4f5c\u3078");
				}
				if (mocoEnabled && (flags & 4) == 0) {
					addItem(7, 4, 6, -1, -1, false, "");
					addItem(8, 54, 6, -1, -1, false, "");
					addItem(9, 4, 44, -1, -1, false, "");
					addItem(10, 54, 44, -1, -1, false, "");
					addItem(14, 8, 8, 46, 29, false, getButtonSwapLabel());
					addItem(13, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
				} else {
					addItem(7, 4, topMargin + 248, -1, -1, false, "");
					addItem(8, 108, topMargin + 248, -1, -1, false, "");
					addItem(9, 4, topMargin + 328, -1, -1, false, "");
					addItem(10, 108, topMargin + 328, -1, -1, false, "");
					if (mocoEnabled) {
						addItem(13, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
					}
				}
				addItem(11, 26, topMargin + 284, -1, -1, false, "");
				addItem(12, 108, topMargin + 284, -1, -1, false, "");
				addItem(6, 172, topMargin + 258, -1, -1, false, "");
				addItem(5, 172, topMargin + 316, -1, -1, false, "");
				if ((flags & 0x400) == 0) {
					drawArrowPad();
				}
				int top = topMargin;
				if (top > 0) {
					canvas.drawRegion(barImage, 0, -scrollY, 0, 0, 240, top);
				}
				bottom = bannerGap;
				if (bottom > 0) {
					canvas.drawRegion(barImage, 0, 240, 0, 0, 240, bottom);
				}
			}
		}
		drawBoard();
		// The gesture and key flags are cleared after the new layout is drawn, so a press that was
		// in progress on the old buttons cannot act on the new ones.
		layoutReady = true;
		dragActive2 = false;
		dragStarted = false;
		longPress = false;
		tapHandled = false;
		pressedButton2 = -1;
		buttonHeld = false;
		keyRepeat = false;
		drawButton(0, false);
		drawButton(1, false);
		drawButton(2, false);
		drawButton(3, false);
		drawButton(4, false);
		// Key 13 is reset only when its button exists and is visible. findButtonIndex returns -1
		// when it is missing, and that would index buttonShown out of range.
		if (findButtonIndex(13) != -1 && buttonShown[findButtonIndex(13)]) {
			drawButton(13, false);
		}
		updateCursor(-1, -1, 0);
		// All buttons and the board are drawn within a single beginDraw/endDraw pair, so the
		// layout is committed at once.
		canvas.invalidate(3);
		canvas.endDraw();
	}

	/** タッチ操作を振り分ける。0 は押下、1 は離し、2 は移動。 */
	private boolean dispatchTouch(int action, int index, int count, float[] xs, float[] ys) {
		// Touches are ignored while the canvas is busy, and the caller is told so by false. For a
		// move (2) every pointer is updated, but a press or release uses only the pointer at
		// index.
		synchronized (LockHolder.lock) {
			boolean busy = canvas.isLocked();
			int i = 0;
			if (!busy) {
				if (action != 0) {
					if (action != 1) {
						if (action == 2) {
							for (; i < count; i++) {
								onPointerMove((int) xs[i], (int) ys[i], i);
							}
						}
					} else {
						onPointerUp((int) xs[index], (int) ys[index], index);
					}
				} else {
					onPointerDown((int) xs[index], (int) ys[index], index);
				}
				return true;
			}
		}
		return false;
	}

	private void configureTimerSlot(int index, int value, boolean flag) {
		timerIntervals[index] = value;
		keyHeld[index] = flag;
	}

	private void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {}
	}

	private void playSound(int soundId) {}

	/** 行数に合わせて縦方向の中央にメッセージを表示する。 */
	private void showCenteredMessage(String text) {
		int lines = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				lines++;
			}
		}
		// Each line takes 16 pixels and the box adds 28. For example, text with 2 newlines gives a
		// height of 60, so the box starts at y = (240 - 60) / 2 = 90.
		drawMessageBox(text, (240 - (lines * 16 + 28)) / 2);
	}

	private void drawButton(int id, String label, int x, int y, int w, int h, boolean pressed) {
		if (label == null) {
			return;
		}
		if (isCompact()) {
			canvas.setFontSize(10);
		}
		textWidth(label);
		canvas.getFontSize();
		ImageBuffer image = imageForButton(id);
		int drawY;
		if (hasLayout) {
			int baseY;
			if (id != 0) {
				if (id == 1) {
					int bx = arrowPadX + scaleByPercent(14);
					int by = arrowPadY + scaleByPercent(51);
					x = bx - scrollX;
					drawY = by - scrollY;
				} else if (id == 2) {
					int bx = arrowPadX + scaleByPercent(4);
					int by = arrowPadY + scaleByPercent(13);
					x = bx - scrollX;
					drawY = by - scrollY;
				} else if (id != 3) {
					drawY = y;
				} else {
					int bx = arrowPadX + scaleByPercent(51);
					baseY = arrowPadY + scaleByPercent(13);
					x = bx - scrollX;
					drawY = baseY - scrollY;
				}
			} else {
				int bx = arrowPadX + scaleByPercent(14);
				baseY = arrowPadY + scaleByPercent(4);
				x = bx - scrollX;
				drawY = baseY - scrollY;
			}
		} else {
			drawY = y;
		}
		if (image != null) {
			// The button image holds the normal look in its top half and the pressed look in its
			// bottom half.
			canvas.drawImageAlpha(image, x, drawY, 0, pressed ? image.getHeight() / 2 : 0, image.getWidth(), image.getHeight() / 2, buttonAlpha());
		} else {
			fillRect(x, drawY, w, h, pressed ? Color.rgb(51, 51, 51) : Color.rgb(0, 0, 0));
		}
		drawY++;
		if (14 <= id && id <= 20) {
			GameCanvas g = canvas;
			g.setFontSize(g.getFontSize() - 2);
			textWidth(label);
			canvas.getFontSize();
		}
		GameCanvas g = canvas;
		g.setFontSize(g.getFontSize() * scaleFor(id) / 100);
		int labelWidth = textWidth(label);
		int fontHeight = canvas.getFontSize();
		int needed = labelWidth + 2;
		// A label too wide for its button shrinks the font by the ratio w / (width + 2). For
		// example, a 60-pixel label in a 46-pixel button at font 12 becomes 12 * 46 / 62 = 8.
		if (needed > w) {
			GameCanvas g2 = canvas;
			g2.setFontSize(g2.getFontSize() * w / needed);
			labelWidth = textWidth(label);
			fontHeight = canvas.getFontSize();
		}
		if (label.indexOf("\n") >= 0) {
			int newline = label.indexOf("\n");
			int textHeight = fontHeight + (canvas.getFontSize() + 1);
			String first = label.substring(0, newline);
			String second = label.substring(newline + 1);
			if (14 <= id && id <= 20) {
				int tx = x + (w - labelWidth) / 2;
				int ty = y + (h - textHeight) / 2;
				drawTextColored(first, tx, ty, Color.rgb(170, 170, 170));
				drawTextColored(second, tx, ty + canvas.getFontSize(), Color.rgb(170, 170, 170));
			} else {
				int tx = x + (w - labelWidth) / 2;
				int ty = drawY + (h - textHeight) / 2;
				drawOutlinedLabel(first, tx, ty - 1, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
				drawOutlinedLabel(second, tx, ty + canvas.getFontSize(), Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			}
		} else if (14 <= id && id <= 20) {
			drawTextColored(label, x + (w - labelWidth) / 2, y + (h - fontHeight) / 2 - 1, Color.rgb(170, 170, 170));
		} else {
			drawOutlinedLabel(label, x + (w - labelWidth) / 2, drawY + (h - fontHeight) / 2 - 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		}
		// The font is reset to 12 at the end because the scaling above changes the shared canvas
		// font.
		canvas.setFontSize(12);
	}

	/** 終了処理を行い、終了画面を表示する。 */
	private void exitApp() {
		answerYes = false;
		settingsDialogMode = false;
		int state = this.state;
		int fromMenu;
		// Only states 0, 1 and -1 ask for confirmation. Any other state exits at once.
		if (state != titleState && state != 1 && state != -1) {
			fromMenu = 0;
		} else {
			fromMenu = 1;
		}
		if (fromMenu != 0 && !backQuitRequested) {
			settingsDialogMode = true;
		}
		// Back (backQuitRequested) is read above; cleared before the dialog runs, so the dialog takes keys.
		backQuitRequested = false;
		if (fromMenu != 0 && !runModalDialog()) {
			return;
		}
		// The game is stopped and the "closing" screen is shown before shutdown, with a short
		// pause so that frame appears.
		setRunning(false);
		painter.beginDraw();
		fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
		drawCentered("\u7d42\u4e86\u51e6\u7406\u4e2d...", 80, Color.rgb(255, 255, 255));
		painter.endDraw();
		try {
			Thread.sleep(100L);
		} catch (Exception e) {}
		shutdown();
		painter.beginDraw();
		painter.setFontSize(12);
		// The result is always even and lies between 0 and 18, so tips needs at least 19 entries.
		noticeIndex = (frameCount + 5) % 10 * 2;
		updateSoftKeyLabel(1, "\uff71\uff78\uff7e\uff7d");
		updateSoftKeyLabel(2, "");
		flushPendingDraws();
		fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
		drawCentered("\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057\u307e\u3057\u305f", 80, Color.rgb(255, 255, 255));
		drawCentered("\u30df\u30cb\u304a\u77e5\u3089\u305b", 120, Color.rgb(255, 255, 255));
		drawCentered(noticeTexts[noticeIndex], 150, Color.rgb(255, 255, 255));
		painter.endDraw();
		// State -4 keeps this screen until its keys end the app (confirm) or open the notice link.
		this.state = -4;
	}

	/** 勝敗数と勝率の文字列を返す。 */
	private String winLossText(int wins, int losses) {
		int total = wins + losses;
		if (total == 0) {
			return "-.---";
		}
		if (losses == 0) {
			return wins + "\u52dd\u7121\u6557 1.000";
		}
		// Wins are multiplied by 1000 before dividing so the rate keeps three decimal places. For
		// example, 3 wins and 1 loss gives 750, shown as "0.750". The cases of 0 games and 0
		// losses are handled first, which avoids dividing by zero and shows 1.000.
		return wins + "\u52dd" + losses + "\u6557 0." + zeroPad(wins * 1000 / total, 3);
	}

	/** 選択中のカードを移動先へ動かす。動かせたときは true を返す。 */
	private boolean tryMove() {
		lastMoveInvalid = false;
		int dstKind = this.cursorRow;
		// Dropping a card back onto the column or free cell it came from is not a move. It returns
		// false before the move counter or undo history is touched.
		if (dstKind == this.srcType) {
			if (dstKind != 0) {
				if (dstKind == 1 && cellCursor == this.srcIndex) {
					return false;
				}
			} else if (this.columnCursor == this.srcIndex) {
				return false;
			}
		}
		int count = this.selectedCount;
		int target;
		if (dstKind != 0) {
			if (dstKind == 1) {
				// A free cell accepts only when it holds 112, and it takes exactly one card even
				// if a longer run was selected.
				if (freeCells[cellCursor] != 112) {
					return false;
				}
				target = 255;
				count = 1;
			} else {
				target = 255;
			}
		} else if (countRow(this.columnCursor) > 0) {
			int[][] columns = tableau;
			int column = this.columnCursor;
			target = columns[column][countRow(column) - 1];
		} else {
			target = 255;
		}
		int srcKind = this.srcType;
		int moving;
		if (srcKind != 0) {
			if (srcKind != 1) {
				moving = 255;
			} else {
				moving = freeCells[this.srcIndex];
			}
		} else {
			int[][] columns = tableau;
			int column = this.srcIndex;
			moving = columns[column][countRow(column) - count];
		}
		// Only the low 4 bits of a card value are compared as its rank, so the empty-column value
		// 255 gives rank 15 and the empty-cell value 112 gives rank 0.
		int movingRank = moving & 0xf;
		int targetRank = target & 0xf;
		// When the source run is deeper than needed, it is cut down to the part that starts one
		// rank below the target card. For example, with 5 cards selected and a top card of rank 7
		// on a target of rank 9, count becomes 5 - (7 - 9 + 1) = 6... no, here the rule only
		// applies when the target rank is at most the moving rank and above moving rank minus
		// count, so for moving rank 7, count 5 and target rank 5, count becomes 5 - 3 = 2 and the
		// new head is rank 4.
		if (this.srcType == 0 && this.cursorRow == 0 && targetRank <= movingRank && targetRank > movingRank - count) {
			count -= movingRank - targetRank + 1;
			int[][] columns = tableau;
			int column = this.srcIndex;
			moving = columns[column][countRow(column) - count];
		}
		int movable;
		int head;
		int shortOfSpace;
		if (this.srcType == 0) {
			// For an empty destination column the whole limit from maxMovableCards is allowed. For
			// a column holding a card the limit is raised by one before being compared. When the
			// limit is too small, head becomes the deepest card that could still be moved, and the
			// short-of-space message can follow.
			movable = maxMovableCards();
			if (target == 255) {
				if (movable < count) {
					int[][] columns = tableau;
					int column = this.srcIndex;
					head = columns[column][countRow(column) - movable];
					shortOfSpace = 1;
				} else {
					movable = count;
					head = moving;
					shortOfSpace = 0;
				}
			} else if (movable < count - 1) {
				movable++;
				int[][] columns = tableau;
				int column = this.srcIndex;
				head = columns[column][countRow(column) - movable];
				shortOfSpace = 1;
			} else {
				movable = count;
				head = moving;
				shortOfSpace = 0;
			}
		} else {
			movable = count;
			head = moving;
			shortOfSpace = 0;
		}
		int neededRank = targetRank - 1;
		// The move is legal when the head is one rank below the target and a different colour, or
		// when the destination is empty (255). A free cell target always counts as empty, because
		// it was checked to hold 112 above.
		if ((head & 0xf) == neededRank && isRedCard(head) != isRedCard(target) || target == 255) {
			int dstKind2 = this.cursorRow;
			if (dstKind2 != 0) {
				if (dstKind2 == 1) {
					int srcKind2 = this.srcType;
					if (srcKind2 != 0) {
						if (srcKind2 == 1) {
							int[] cells = freeCells;
							cells[this.srcIndex] = 112;
							cells[cellCursor] = head;
						}
					} else {
						int[][] columns = tableau;
						int column = this.srcIndex;
						int card = columns[column][countRow(column) - 1];
						int[][] columns2 = tableau;
						int column2 = this.srcIndex;
						// A tableau card going to a free cell is always the last card, whatever
						// count was, because a cell holds one card.
						columns2[column2][countRow(column2) - 1] = 255;
						freeCells[cellCursor] = card;
					}
				}
			} else {
				int srcKind2 = this.srcType;
				if (srcKind2 != 0) {
					if (srcKind2 == 1) {
						freeCells[this.srcIndex] = 112;
						int[][] columns = tableau;
						int column = this.columnCursor;
						// The card is written at the first 255 slot. This relies on each column
						// being packed, with no gaps before its trailing 255 entries.
						columns[column][countRow(column)] = head;
					}
				} else {
					int srcLength = countRow(this.srcIndex);
					int dstLength = countRow(this.columnCursor);
					// All the cards are copied before the source slots are cleared, so the run
					// keeps its order from top to bottom.
					for (int i = 0; i < movable; i++) {
						int[][] columns = tableau;
						columns[this.columnCursor][dstLength + i] = columns[this.srcIndex][srcLength - movable + i];
					}
					for (int i = 0; i < movable; i++) {
						tableau[this.srcIndex][srcLength - movable + i] = 255;
					}
				}
			}
			// The move counter, undo record and clear check run only after a successful move,
			// never on a rejected one.
			moveCount++;
			saveUndo(0, 0);
			// Marked before the clear check, as a win (onGameCleared) clears it again.
			gameMoved = true;
			autoMoveToHome();
			return true;
		}
		// The space warning is shown only when the full run would have fitted by rank and colour,
		// so a plain illegal move is rejected without a message.
		if (shortOfSpace != 0 && (moving & 0xf) == neededRank && isRedCard(moving) != isRedCard(target)) {
			startOnce();
			showCenteredMessage("\u7a7a\u304d\u30b9\u30da\u30fc\u30b9\u6570\u304c\u8db3\u308a\u307e\u305b\u3093\u2026");
			waitForKeyPress();
			endDialog();
		}
		return false;
	}

	/** 確認ダイアログの「はい」(0) または「いいえ」(1) ボタンを追加する。 */
	private void addDialogButton(int x, int y, int choice) {
		String label;
		if (choice == 0) {
			label = "\u306f\u3044";
		} else {
			label = "\u3044\u3044\u3048";
		}
		int[] xs = annotationX;
		int n = itemCount;
		xs[n] = x - 4;
		annotationY[n] = y - 4;
		annotationTexts[n] = label;
		annotationSubtexts[n] = null;
		annotationWidth[n] = canvas.stringWidth(label) + 8 + touchPadding(8);
		annotationFontSize[itemCount] = canvas.getFontSize();
		int[] heights = this.annotationHeight;
		int current = itemCount;
		heights[current] = annotationFontSize[current] + 4 + touchPadding(4);
		int[] ids = this.annotationKind;
		int index = itemCount;
		ids[index] = choice;
		boolean yes = this.answerYes;
		boolean selected = true;
		// The highlight frame goes only on the choice that answerYes points to. The button looks
		// pressed while touch 0 is over it.
		if (yes && choice == 0 || !yes && choice == 1) {
			int rx = x - 5;
			int ry = y - 5;
			drawScreenRect(rx, ry, annotationWidth[index] + 1, this.annotationHeight[index] + 1, Color.rgb(255, 255, 0));
			int[] widths = annotationWidth;
			int last = itemCount;
			drawScreenRect(x - 6, y - 6, widths[last] + 3, this.annotationHeight[last] + 3, Color.rgb(255, 255, 0));
		}
		// buttonCount is advanced only after all the arrays for slot n are filled, and findTouchedEntry
		// is called after that, so the hit test includes this button.
		itemCount++;
		drawEntry(choice, findTouchedEntry(dragX[0], dragY[0], false) != choice ? false : selected);
	}


    // Draws a framed message box centred horizontally at the given top.
    private void drawMessageBox(String text, int top) {
        int lines = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        // A 12-pixel margin is added on each side. The height allows 16 pixels per newline plus 28
        // pixels of padding. The box is centred on the 240-wide screen.
        int width = textWidth(text) + 24;
        int height = lines * 16 + 28;
        int left = (240 - width) / 2;
        drawMessagePanel(left, top, width, height);
        drawScreenRect(left, top, width, height, Color.rgb(255, 255, 0));
        drawTextColored(text, left + 12, top + 8, Color.rgb(255, 255, 255));
    }

    private void drawButtonGroup(int id, boolean pressed) {
        // Ids 31 to 34 draw composites. 31 is buttons 0 and 2, 32 is buttons 0 and 3, 33 is
        // buttons 1 and 2, and 34 is buttons 1 and 3. The break cases fall through to button 2.
        switch (id) {
            case 31:
                drawButton(0, pressed);
                break;
            case 32:
                drawButton(0, pressed);
                drawButton(3, pressed);
                return;
            case 33:
                drawButton(1, pressed);
                break;
            case 34:
                drawButton(1, pressed);
                drawButton(3, pressed);
                return;
            default:
                drawButton(id, pressed);
                return;
        }
        drawButton(2, pressed);
    }

    private void save() {
        saveGame();
    }

    // Fetches the information lines from the server at most once a month.
    private boolean updateInfo(boolean showProgress) {
        int month = infoMonth();
        if (month == infoDate && !paused) {
            return true;
        }
        // A nonzero nextInfoDate from the server postpones the fetch when progress is shown. The
        // paused flag overrides both this check and the same-month check.
        if (month < nextInfoDate && nextInfoDate != 0 && showProgress && !paused) {
            return true;
        }
        if (showProgress) {
            painter.setFontSize(12);
            fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
            painter.endDraw();
        }
        String[] fields = split('|', fetchText(infoUrl()));
        if (showProgress) {
            painter.beginDraw();
        }
        return storeInfo(fields, month);
    }

    private int infoMonth() {
        Calendar now = Calendar.getInstance();
        // The key is the year times 100 plus the one-based month. For example, March 2024 gives
        // 202403, so later months always compare greater.
        return now.get(Calendar.YEAR) * 100 + now.get(Calendar.MONTH) + 1;
    }

    private String infoUrl() {
        return "http://info.example/common/getinfo.php?last=" + infoDate + "&app=FreeCell&type=2";
    }

    private boolean storeInfo(String[] fields, int month) {
        // Field 0 is the status, field 1 is the next fetch month, and fields 2 to 21 are the
        // twenty info lines. On any other status, infoDate stays unchanged, so the next call tries
        // again.
        if (fields[0].equals("OK")) {
            for (int i = 0; i < 20; i++) {
                noticeTexts[i] = fields[i + 2];
            }
            infoDate = month;
            nextInfoDate = parseLeadingInt(fields[1]);
            saveGame();
            return true;
        }
        return false;
    }

    // Moves the selected card onto its foundation if it is the next rank.
    private void placeOnFoundation() {
        if (srcType == 0) {
            selecting = false;
            int card = tableau[srcIndex][countRow(srcIndex) - 1];
            // Foundations hold the last card placed. A card is accepted only if it is exactly one
            // above that value, and empty foundations start at 112. The target slot numbers 4 to 7
            // map to foundations 0 to 3.
            if (foundationTops[cellCursor - 4] + 1 != card) {
                return;
            }
            // 255 marks an empty column slot and 112 an empty free cell. The two markers differ
            // and must not be swapped.
            tableau[srcIndex][countRow(srcIndex) - 1] = 255;
            foundationTops[cellCursor - 4] = card;
        } else if (srcType == 1) {
            selecting = false;
            int card = freeCells[srcIndex];
            if (foundationTops[cellCursor - 4] + 1 != card) {
                return;
            }
            freeCells[srcIndex] = 112;
            foundationTops[cellCursor - 4] = card;
        } else {
            return;
        }
        selectCard(0, 0);
        repaintAll();
    }

    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {}
    }

    // Registers a yes/no button (value 0 is yes, 1 is no) and draws it.
    private void addChoiceButton(int x, int y, int width, int height, int value) {
        String label = value == 0 ? "\u306f\u3044" : "\u3044\u3044\u3048";
        annotationX[itemCount] = x + 2;
        annotationY[itemCount] = y + 2;
        annotationTexts[itemCount] = label;
        annotationSubtexts[itemCount] = null;
        annotationWidth[itemCount] = width - 4;
        annotationFontSize[itemCount] = canvas.getFontSize();
        annotationHeight[itemCount] = height - 4;
        annotationKind[itemCount] = value;
        // The current default answer gets a double yellow frame. The face is drawn pressed when
        // pointer 0 is over it.
        if (answerYes && value == 0 || !answerYes && value == 1) {
            drawScreenRect(x + 1, y + 1, annotationWidth[itemCount] + 1, annotationHeight[itemCount] + 1, Color.rgb(255, 255, 0));
            drawScreenRect(x, y, annotationWidth[itemCount] + 3, annotationHeight[itemCount] + 3, Color.rgb(255, 255, 0));
        }
        itemCount++;
        drawEntry(value, findTouchedEntry(dragX[0], dragY[0], false) == value);
    }

    private void drawMessagePanel(int x, int y, int width, int height) {
        fillScreenRect(x, y, width, height, Color.rgb(0, 0, 0));
        int lineWidth = width - 1;
        int lines = height - 1;
        for (int row = 0; row < lines; row++) {
            // The grey level falls from 3200/50 = 64 at the top row to 3200/85, about 37, at the
            // bottom. Heights of 2 or less divide by zero.
            int level = 3200 / (row * 35 / (height - 2) + 50);
            fillScreenRect(x, y + row, lineWidth, 1, Color.rgb(level, level, level));
        }
    }

    private void drawButton(int id, boolean pressed) {
        int index = findButtonIndex(id);
        if (index >= 0) {
            if (buttonShown[index]) {
                drawButton(id, new String(buttonLabels[index]), bounds[index] - scrollX, buttonTops[index] - scrollY, buttonWidths[index], buttonHeights[index], pressed);
                buttonPressed[index] = pressed;
            } else if (!buttonsLocked) {
                if (id == 4 && !undoAvailable) {
                    return;
                }
                if (21 <= id && id <= 30 && !menuItemsVisible) {
                    return;
                }
                if (11 <= id && id <= 12 && !pageNextVisible && !pageBackVisible) {
                    return;
                }
                if (id == 12 && !pageBackVisible && !pageNextVisible) {
                    return;
                }
                if (7 <= id && id <= 10 && !optionButtonsVisible) {
                    return;
                }
                int left;
                int top;
                int width;
                int height;
                // The exact rectangle is used only in a static portrait view. Otherwise a
                // one-pixel border is also cleared to wipe the highlight frame.
                if (portraitLayout && !animating && !autoMoving && (flags & 0x400) == 0 && (14 > id || id > 20)) {
                    left = bounds[index];
                    top = buttonTops[index];
                    width = buttonWidths[index];
                    height = buttonHeights[index];
                } else {
                    left = bounds[index] - 1;
                    top = buttonTops[index] - 1;
                    width = buttonWidths[index] + 2;
                    height = buttonHeights[index] + 2;
                }
                drawSprite(left, top, width, height);
                buttonPressed[index] = false;
            }
        }
    }

    // Splits the text at the separator; padding guarantees at least 22 fields.
    private String[] split(char separator, String text) {
        // Twenty-two separators are appended first, so every split yields at least 22 fields even
        // when the text has none. This keeps fields[0], fields[1] and fields[2..21] in range in
        // updateInfo without length checks.
        for (int i = 0; i < 22; i++) {
            text = text + separator;
        }
        int pos = text.indexOf(separator);
        int count = 0;
        // Counts separators, not fields. Any text after the last separator is dropped, which the
        // padding guarantees is only the empty tail.
        for (; pos >= 0; pos++, pos = text.indexOf(separator, pos)) {
            count++;
        }
        String[] parts = new String[count];
        int next = text.indexOf(separator);
        int start = 0;
        int index = 0;
        while (next >= 0) {
            parts[index] = text.substring(start, next);
            start = next + 1;
            next = text.indexOf(separator, start);
            index++;
        }
        return parts;
    }

    private int maxLineWidth(String text) {
        int start = 0;
        int max = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                break;
            }
            int width = painter.stringWidth(text.substring(start, end));
            // Returns the widest line. The text after the last newline is measured separately.
            if (width >= max) {
                max = width;
            }
            start = end + 1;
        }
        int last = painter.stringWidth(text.substring(start));
        return last >= max ? last : max;
    }

    private void startCalibration() {
        activity.setBannerRequested(false);
        calibrationCount = 0;
        previousState = state;
        calibrationReset = false;
        // The current state is saved so the calibration screen can return to it.
        state = -10340;
        redrawNeeded = true;
    }

    private void drawArrow(int x, int y, int size, int direction, int offsetX) {
        drawArrowAt(x, y, size, direction, offsetX, 0);
    }

    private void drawScreenRect(int x, int y, int width, int height, int color) {
        canvas.setColor(color);
        canvas.drawRect(x, y, width, height);
    }

    private void redrawButton(int id) {
        int index = findButtonIndex(id);
        if (index >= 0) {
            drawButton(id, buttonPressed[index]);
        }
    }

    private void fillScreenRect(int x, int y, int width, int height, int color) {
        canvas.setColor(color);
        canvas.fillRect(x, y, width, height);
    }

    private int layoutScale() {
        if (isCompact()) {
            return 83;
        }
        return 100;
    }

    // Clears the table and deals a new game for the current mode.
    private void deal() {
        if (gameMoved) {
            // The previous deal counts as played only once a move has set gameMoved. Dealing
            // again without playing adds nothing.
            totalLosses[dealtMode]++;
        }
        if (gameCounted) {
            // Random seeds are kept above 50000, the range where deal numbers stand for fixed
            // layouts instead of seeds.
            while ((dealSeed = random.nextLong()) <= 50000L) {}
        }
        setSeed(dealSeed);
        for (int card = 0; card < 52; card++) {
            dealtCards[card] = 0;
        }
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 50; row++) {
                tableau[col][row] = 255;
            }
        }
        for (int cell = 0; cell < 4; cell++) {
            // In mode 1 the fourth free cell holds 255 rather than the empty marker 112, so that
            // cell is unusable in that mode.
            freeCells[cell] = cell == 3 && gameMode == 1 ? 255 : 112;
        }
        for (int slot = 0; slot < 4; slot++) {
            foundationTops[slot] = 112;
        }
        int mode = gameMode;
        // Modes 0 and 1 fall straight through to the row-by-row deal below. Modes 2 and 3 deal
        // their own shapes and leave the block. Mode 4 either uses a fixed layout or swaps in a
        // seed and then falls through.
        layout: {
            if (mode != 0 && mode != 1) {
                if (mode == 2) {
                    int dealt = 0;
                    for (int col = 0; col < 8; col++) {
                        for (int row = 0; row < col + 3; row++) {
                            // The post-increment check stops after 52 cards. In mode 2, columns
                            // hold 3 to 10 cards, 52 slots in all, so the deck fills them exactly.
                            if (dealt++ >= 52) {
                                break;
                            }
                            tableau[col][row] = takeCard(-1);
                        }
                    }
                    break layout;
                }
                if (mode == 3) {
                    int dealt = 0;
                    for (int col = 0; col < 8; col++) {
                        // Columns 0, 1, 4 and 5 get up to 10 cards and the others get 3. That is
                        // 52 slots, so the last column is filled exactly.
                        int rows = col % 4 < 2 ? 10 : 3;
                        for (int row = 0; row < rows; row++) {
                            if (dealt++ >= 52) {
                                break;
                            }
                            tableau[col][row] = takeCard(-1);
                        }
                    }
                    break layout;
                }
                if (mode != 4) {
                    break layout;
                }
                // State 2 is left untouched, so an already-recorded state for this deal number is
                // not downgraded to 1.
                if (getPackedValue(gameNumber) != 2) {
                    setPackedValue(gameNumber, 1);
                }
                int seed = gameNumber;
                if (seed >= 50000) {
                    // Numbers from 50000 on are fixed layouts.
                    int[] cards = fixedDeals[seed - 50000];
                    int pos = 0;
                    for (int col = 0; col < 8; col++) {
                        // The first four columns take 7 cards each and the last four take 6, which
                        // is 28 + 24 = 52 entries read from the fixed layout.
                        for (int row = 0; row < 7; row++) {
                            tableau[col][row] = cards[pos++];
                            if (row >= 5 && col >= 4) {
                                break;
                            }
                        }
                    }
                    break layout;
                }
                // When a deal number has an entry in dealSeeds, the mapped seed replaces the
                // number. Otherwise the deal number itself is the seed.
                for (int i = 0; i < dealSeeds.length; i++) {
                    if (dealSeeds[i][0] == gameNumber) {
                        seed = dealSeeds[i][1];
                        break;
                    }
                }
                setSeed(seed);
            }
            int dealt = 0;
            for (int row = 0; row < 50; row++) {
                for (int col = 0; col < 8; col++) {
                    // Rows are filled across all 8 columns in turn, so the first 4 columns end
                    // with 7 cards and the rest with 6.
                    if (dealt++ >= 52) {
                        break;
                    }
                    tableau[col][row] = takeCard(-1);
                }
            }
        }
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < countRow(col); row++) {}
        }
        cardPicked = false;
        selecting = false;
        hintShown = false;
        startTimer(2);
        columnCursor = 0;
        cellCursor = 0;
        cursorRow = 0;
        srcIndex = 0;
        srcType = 0;
        // Counters and selection are reset only after the layout is built. gameMoved is cleared
        // last, so this deal is not counted until play begins.
        cardsLeft = 52;
        moveCount = 0;
        startTimer(1);
        updateButtons(1);
        playTimeMillis = 0;
        dealtMode = gameMode;
        gameMoved = false;
        clearUndo();
        repaintAll();
    }

    private void drawArrowAt(int x, int y, int size, int direction, int offsetX, int offsetY) {
        boolean dimmed = paused2 || animating || autoMoving;
        if (state == -10398 || state == 5 || state == 12) {
            dimmed = true;
        }
        int iconX;
        int iconY;
        int icon;
        if (direction == 0) {
            iconX = x - 20 + offsetX;
            iconY = y + offsetY - 7;
            icon = 3;
        } else if (direction == 1) {
            iconX = x + offsetX;
            iconY = y + offsetY - 7;
            icon = 4;
        } else {
            return;
        }
        drawIcon(iconX, iconY, icon, dimmed);
    }

    // Draws the touch calibration screen with its nine target squares.
    private void drawCalibration() {
        painter.setFontSize(12);
        updateSoftKeyLabel(1, calibrationCount >= 9 ? "\u8a2d\u5b9a" : calibrationCount == 0 ? "\u521d\u671f\u5316" : "");
        updateSoftKeyLabel(2, "\u623b\u308b");
        flushPendingDraws();
        fillRect(0, 0, 240, 240, Color.rgb(64, 64, 64));
        drawCentered("9\u3064\u306e\u25a1\u306e\u4e2d\u5fc3\u3092\u5de6\u4e0a\u304b\u3089\u9806\u306b\u30bf\u30c3\u30d7\u3002",
                12, Color.rgb(255, 255, 255));
        if (calibrationReset) {
            fillRect(40, 152, 160, 28, Color.rgb(0, 0, 0));
            drawCentered("\u521d\u671f\u5316\u3057\u307e\u3057\u305f\u3002", 160, Color.rgb(255, 255, 255));
        } else if (calibrationCount >= 9) {
            fillRect(10, 144, 220, 44, Color.rgb(0, 0, 0));
            drawCentered("\u5b8c\u5168\u306a\u8abf\u6574\u3092\u3057\u305f\u3044\u5834\u5408\u3001\u753b\u9762\u306e\u5411\u304d\n\u3092\u5909\u3048\u305f\u969b\u306b\u306f\u518d\u5b9f\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
                    152, Color.rgb(255, 255, 255));
        }
        for (int i = 0; i < 9; i++) {
            int[] point = calibrationTargets[i];
            int px = point[0];
            int py = point[1];
            // Points not yet tapped show as outlines, and tapped ones are filled. A step of 9 or
            // more means all nine are done.
            if (i >= calibrationCount) {
                drawScreenRect(px - 5, py - 5, 10, 10, Color.rgb(255, 255, 255));
            } else {
                fillRect(px - 5, py - 5, 10, 10, Color.rgb(255, 255, 0));
            }
            drawTextColored("" + (i + 1), px - 3, py + 8, Color.rgb(255, 255, 255));
        }
    }

    private void drawButtonBackground(int x, int y, int width, int height, boolean highlighted) {
        int row = 0;
        if (monochromeButtons) {
            if (!highlighted) {
                fillRect(x, y, width, height, Color.rgb(0, 0, 0));
                int lineWidth = width - 1;
                int lines = height - 1;
                for (; row < lines; row++) {
                    // The monochrome gradient goes from 11900/50 = 238 down to 11900/65 = 183. The
                    // blue gradient uses a divisor of 50 to 85, giving 80,160,255 at the top.
                    int level = 11900 / (row * 15 / (height - 2) + 50);
                    fillRect(x, y + row, lineWidth, 1, Color.rgb(level, level, level));
                }
                return;
            }
        } else if (!highlighted) {
            fillRect(x, y, width, height, Color.rgb(0, 0, 0));
            int lineWidth = width - 1;
            int lines = height - 1;
            for (; row < lines; row++) {
                int divisor = row * 35 / (height - 2) + 50;
                fillRect(x, y + row, lineWidth, 1, Color.rgb(4000 / divisor, 8000 / divisor, 12750 / divisor));
            }
            return;
        }
        fillRect(x, y, width, height, Color.rgb(255, 255, 0));
    }

    private void fillRect(int x, int y, int width, int height, int color) {
        painter.setColor(color);
        painter.fillRect(x, y, width, height);
    }

    // Formats seconds as h:mm:ss.
    private String formatTime(int seconds) {
        // For example, 3725 seconds gives 1:02:05. Hours are not wrapped.
        int minutes = seconds / 60 % 60;
        String text = "" + seconds / 3600 + ":";
        if (minutes < 10) {
            text = text + "0";
        }
        text = text + minutes + ":";
        int secs = seconds % 60;
        if (secs < 10) {
            text = text + "0";
        }
        return text + secs;
    }

    private void onPointerDown(int rawX, int rawY, int pointer) {
        int x = toViewX(rawX);
        int y = toViewY(rawY);
        boolean clamp = portraitLayout;
        // In portrait, x is clamped to 0..239 so touches beside the board still land on an edge
        // column.
        if (clamp) {
            if (x >= 239) {
                x = 239;
            }
            if (x <= 0) {
                x = 0;
            }
        }
        dragX[pointer] = x;
        dragY[pointer] = y;
        // The x range is checked inclusively to 240. The y range is checked only in portrait.
        boolean inside = x >= 0 && x <= 240 && (!clamp || y >= 0 && y <= 240);
        // A repeated down event for a pointer already held only updates its position. It does not
        // restart the touch.
        if (pointerHeld[pointer]) {
            return;
        }
        pointerHeld[pointer] = true;
        pointerStartX[pointer] = dragX[pointer];
        pointerStartY[pointer] = dragY[pointer];
        pointerMoved[pointer] = false;
        touchInside = false;
        menuButtonTapped = false;
        if (pointer == 0) {
            touchStartX = dragX[pointer];
            touchStartY = dragY[pointer];
            lastMoveTime = System.currentTimeMillis();
            touchDeltaX = 0;
            touchDeltaY = 0;
            touchInside = inside;
        }
        // Dialogs get the first chance at a tap. Overlays are checked next, and only for the first
        // pointer with no menu, help or dialog open.
        if (onDialogTap(dragX[pointer], dragY[pointer], inside)) {
            return;
        }
        if (!modalDialogOpen && !helpShown && !dialogShown && pointer == 0 && onOverlayTap(dragX[pointer], dragY[pointer], inside)) {
            return;
        }
        if (isMenuButton(x, y) && inside) {
            onMenuButton(1);
            menuButtonTapped = true;
        } else if (state != -4 || portraitLayout || x >= 0 && 240 > x) {
            hasSequence[pointer] = false;
            canMove[pointer] = true;
            onTouchDown(dragX[pointer], dragY[pointer], pointer);
        }
    }

    // Starts the selected mode; the last menu entry leaves instead.
    private void startGame(boolean fromTitle) {
        savedMode = rankingLevel;
        gameMode = rankingLevel;
        // The final entry in gameTypeNames is the exit choice. After state 104, play goes to
        // returnState: 1 when coming from the title, otherwise 103.
        numberInputActive = rankingLevel == gameTypeNames.length - 1;
        if (numberInputActive) {
            returnState = !fromTitle ? 103 : 1;
            state = 104;
        } else {
            // A running random game counts as abandoned when a new mode starts, and its win streak
            // is reset.
            if (gameCounted && gameMoved) {
                firstPlayLosses[dealtMode]++;
                firstPlayStreak[dealtMode] = 0;
            }
            gameCounted = true;
            startGame();
        }
    }


   // In the touch portrait layout some buttons use alternative images.
   private ImageBuffer skinButtonImage(int id, ImageBuffer image) {
      if(this.portraitLayout && !this.alternateLayout && !this.altMenu && (this.flags & 1024) == 0 && this.isSupported()) {
         switch(id) {
         case 4:
            image = this.centerImage;
            break;
         case 5:
         case 6:
            image = this.actionImage;
            break;
         case 7:
         case 8:
         case 9:
         case 10:
            image = this.type23Image;
            break;
         default:
            break;
         }
      }

      return image;
   }

   private void showNotice(int px, int py) {
      this.prepareNotice();
      // Nothing is drawn until at least three attempts have been counted, or while the notice is
      // disabled, suppressed or the menu is hidden.
      if(!this.bannerDone && this.attemptCount >= 3) {
         if(this.menuHidden) {
            return;
         }

         if(this.noticeSuppressed) {
            return;
         }

         if(!this.noticeReady) {
            this.noticeReady = true;
            // The remainder can be negative, so its magnitude is taken. The doubled result is an
            // even index from 0 to 18, which noticeTexts must cover. It is chosen once and then
            // kept for as long as noticeReady stays set.
            int seed = this.frameCount % 10;
            this.noticeIndex = (seed <= 0 ? -seed : seed) * 2;
            this.bannerStartTime = System.currentTimeMillis();
         }

         int savedFont = canvas.getFontSize();
         canvas.setFontSize(12);
         String s = this.noticeTexts[this.noticeIndex];
         int lines = 0;

         for(int i = 0; i < s.length(); ++i) {
            if(s.charAt(i) == '\n') {
               ++lines;
            }
         }

         int w = this.textWidth(s) + 24;
         // One 16 px row per line plus 32 px for the heading and padding; text with one newline
         // gives (1 + 1) * 16 + 32 = 64.
         int h = (lines + 1) * 16 + 32;
         this.fillRect(px, py, w, h, Color.argb(176, 0, 0, 0));
         // The box bounds are stored so later code can hit-test or erase the notice.
         this.bannerX = px;
         this.bannerY = py;
         this.bannerWidth = w;
         this.bannerHeight = h;
         this.drawColoredLines("\u30df\u30cb\u304a\u77e5\u3089\u305b", px + 8, py + 6, Color.rgb(255, 255, 0));
         this.drawColoredLines(this.noticeTexts[this.noticeIndex], px + 12, py + 24, Color.rgb(255, 255, 255));
         // The shared canvas font is restored so callers keep their own size.
         canvas.setFontSize(savedFont);
         this.bannerShowing = true;
      }
   }

   private void drawButton(String title, String text, int px, int py, int w, int h, int fontSize, boolean pressed) {
      int savedFont = canvas.getFontSize();
      canvas.setFontSize(fontSize);
      int titleWidth = this.textWidth(title);
      this.drawButtonBackground(px, py, w, h, pressed);
      // With no second text, the title is centred in both directions. Otherwise the title sits 8
      // px from the left edge and the text is right-aligned 8 px from the right edge.
      if(text == null) {
         int tx = px + (w - titleWidth) / 2;
         int ty = py + (h - fontSize) / 2;
         // Pressed buttons draw plain black text; released ones draw white text with a black
         // outline.
         if(pressed) {
            this.drawTextColored(title, tx, ty, Color.rgb(0, 0, 0));
         } else {
            this.drawOutlinedText(title, tx, ty, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
         }
      } else {
         int textWidth = this.textWidth(text);
         int ty = py + (h - fontSize) / 2;
         if(pressed) {
            this.drawTextColored(title, px + 8, ty, Color.rgb(0, 0, 0));
            this.drawTextColored(text, px + w - textWidth - 8, ty, Color.rgb(0, 0, 0));
         } else {
            this.drawOutlinedText(title, px + 8, ty, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            this.drawOutlinedText(text, px + w - textWidth - 8, ty, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
         }
      }

      canvas.setFontSize(savedFont);
   }

   private void drawTextBackground(String s, int px, int py, int font) {
      this.painter.setColor(font);
      int w = this.textWidth(s);
      int h = this.painter.getFontSize();
      this.painter.fillRect(px, py, w, h);
   }

   private String menuLabel(int id, String label) {
      if(label == null) {
         return "";
      }

      // In states 0, 1 and -1, one specific label is swapped for the menu label, or for an empty
      // string while the menu is hidden.
      int state = this.state;
      if(state != titleState && state != 1 && state != -1 || !label.equals("\u7d42\u4e86")) {
         return label;
      }

      return !this.menuHidden ? "\u30e1\u30cb\u30e5\u30fc" : "";
   }

   /**
    * Handles pointer movement for pointer idx. In portrait, x is clamped to 0..239 before it is
    * stored.
    */
   private void onPointerMove(int sx, int sy, int idx) {
      sx = this.toViewX(sx);
      sy = this.toViewY(sy);
      if(this.portraitLayout) {
         if(sx >= 239) {
            sx = 239;
         }

         if(sx <= 0) {
            sx = 0;
         }
      }

      this.dragX[idx] = sx;
      this.dragY[idx] = sy;
      int dx = this.pointerStartX[idx] - this.dragX[idx];
      if(dx <= 0) {
         dx = -dx;
      }

      // Once the pointer has moved more than 12 px on either axis from its last position,
      // pointerMoved[idx] is set and stays set here.
      if(dx > 12) {
         this.pointerMoved[idx] = true;
      } else {
         int dy = this.pointerStartY[idx] - this.dragY[idx];
         if(dy <= 0) {
            dy = -dy;
         }

         if(dy > 12) {
            this.pointerMoved[idx] = true;
         }
      }

      // Only the first pointer drives the speed update and may be consumed by handleDrag.
      if(idx == 0) {
         this.updateFlingVelocity();
      }

      if(!this.busy) {
         if(!this.autoFinishAvailable && !this.modalDialogOpen) {
            // The drag is swallowed only when handleDrag accepts it and no card is attached to
            // pointer 0; otherwise the slot is refreshed as usual.
            if(idx == 0 && this.handleDrag(this.dragX[idx], this.dragY[idx], this.touchInside) && this.pressedButton[idx] == -1) {
               return;
            }

            this.hasSequence[idx] = true;
            this.onTouchMove(this.dragX[idx], this.dragY[idx], idx);
            return;
         }
      }

      this.hasSequence[idx] = true;
      this.onTouchMove(this.dragX[idx], this.dragY[idx], idx);
   }

   private void startTimer(int n) {
      this.timerActive[n] = true;
      this.timerRemaining[n] = this.timerIntervals[n];
   }

   private void tick() {
   }

   private void drawEntry(int id, boolean pressed) {
      // An id with no entry only logs and draws nothing.
      int i = this.indexOfEntry(id);
      if(i == -1) {
         Log.i("MyTrace", "id = " + id + " idiagEntry = " + this.itemCount);
      } else {
         int x = this.annotationX[i];
         int y = this.annotationY[i];
         int w = this.annotationWidth[i];
         int h = this.annotationHeight[i];
         int fontSize = this.annotationFontSize[i];
         String title = this.annotationTexts[i];
         String text = this.annotationSubtexts[i];
         this.drawButton(title, text, x, y, w, h, fontSize, pressed);
      }
   }

   // Width of the widest line of a multi-line string.
   private int textWidth(String s) {
      int start = 0;
      if(s == null) {
         return 0;
      }

      int max = 0;

      while(true) {
         // Character code 10 is '\n'.
         int end = s.indexOf(10, start);
         if(end == -1) {
            break;
         }

         int w = canvas.stringWidth(s.substring(start, end));
         if(w >= max) {
            max = w;
         }

         start = end + 1;
      }

      int last = canvas.stringWidth(s.substring(start));
      return last >= max ? last : max;
   }

   // Subtracts an offset interpolated between three control points at 40, 120 and 200.
   private int calibrateTouchX(int n) {
      int d = 0;
      if(n < 40) {
         d = this.touchOffsetX[0];
      } else {
         if(n < 120) {
            d = (this.touchOffsetX[1] * (n - 40) + this.touchOffsetX[0] * (120 - n)) / 80;
         }

         if(n < 200 && n >= 120) {
            d = (this.touchOffsetX[1] * (200 - n) + this.touchOffsetX[2] * (n - 120)) / 80;
         }

         if(n >= 200) {
            d = this.touchOffsetX[2];
         }
      }

      return n - d;
   }

   /**
    * Release counterpart of onPointerMove: same clamping, then pending actions run and the per-pointer
    * flags are cleared.
    */
   private void onPointerUp(int sx, int sy, int idx) {
      sx = this.toViewX(sx);
      sy = this.toViewY(sy);
      if(this.portraitLayout) {
         if(sx >= 239) {
            sx = 239;
         }

         if(sx <= 0) {
            sx = 0;
         }
      }

      this.dragX[idx] = sx;
      this.dragY[idx] = sy;
      // These are cleared before any early return, so a release always unlocks input.
      this.pointerHeld[idx] = false;
      this.isLocked = false;
      if(idx == 0) {
         this.updateFlingVelocity();
      }

      if(!this.busy) {
         // releaseBlocked only affects the release path; onPointerMove does not check it.
         if(!this.autoFinishAvailable && !this.releaseBlocked && !this.modalDialogOpen) {
            if(idx == 0 && this.handleBoardRelease(this.dragX[idx], this.dragY[idx], this.touchInside) && this.pressedButton[idx] == -1) {
               // A long press that is consumed skips the pending actions but still clears canMove.
               this.canMove[idx] = false;
               return;
            }

            this.onPointerRelease(this.dragX[idx], this.dragY[idx], idx);
            this.hasSequence[idx] = false;
            this.canMove[idx] = false;
            this.wideZoneHit = false;
            return;
         }
      }

      this.onPointerRelease(this.dragX[idx], this.dragY[idx], idx);
      this.hasSequence[idx] = false;
      this.canMove[idx] = false;
      this.wideZoneHit = false;
   }

   private void stopTimer(int n) {
      this.timerActive[n] = false;
   }

   private void layoutButtons() {
      if(!this.isSupported()) {
         return;
      }

      // All rows are offset by the banner height so the controls sit below it.
      int yt = 244 + this.topMargin;
      int bt = 296 + this.topMargin;
      this.addItem(5, 146, yt, -1, -1, false, "");
      this.addItem(6, 192, yt, -1, -1, false, "");
      this.addItem(7, 4, yt, -1, -1, false, "");
      this.addItem(8, 38, yt, -1, -1, false, "");
      this.addItem(9, 72, yt, -1, -1, false, "");
      this.addItem(10, 106, yt, -1, -1, false, "");
      this.addItem(4, 170, bt, -1, -1, true, "");
      this.addItem(20, 8, yt, 38, 26, false, this.getOrientationLabel(this.bestMoves2));
      this.addItem(19, 48, yt, 38, 26, false, "ボタン\n 配置");
      this.addItem(16, 88, yt, 38, 26, false, this.getButtonSwapLabel());
      this.addItem(0, 60, 286 + this.topMargin, -1, -1, true, "");
      this.addItem(1, 60, 326 + this.topMargin, -1, -1, true, "");
      this.addItem(2, 14, 308 + this.topMargin, -1, -1, true, "");
      this.addItem(3, 106, 308 + this.topMargin, -1, -1, true, "");
   }

   private boolean handleKey(int btn, int code) {
      boolean ret = false;
      switch(btn) {
      // handleCalibrationKey may change state, so the redraw checks the state again and draws only if the
      // menu is still active.
      case 0:
         if(this.state == -10340) {
            this.handleCalibrationKey(code);
            ret = true;
         }

         if(this.state == -10340) {
            this.painter.beginDraw();
            this.drawCalibration();
            this.painter.endDraw();
         }
         break;
      case 3:
         if(this.state == -10340) {
            this.painter.beginDraw();
            this.drawCalibration();
            this.painter.endDraw();
            ret = true;
         }
         break;
      default:
         ret = false;
      }

      return ret;
   }

   private void drawLines(String s, int px, int py) {
      // The first baseline is py plus the font size minus the descent, so py is the top of the
      // text. Following lines are a fixed 16 px apart, whatever the font size.
      int fontSize = canvas.getFontDescent();
      int yt = canvas.getFontSize();
      int ys = py + (yt - fontSize);
      String line = "";
      int ot = 0;

      while(true) {
         int se = s.indexOf(10, ot);
         if(se == -1) {
            line = s.substring(ot);
            this.canvas.drawString(line, px, ys);
            return;
         }

         line = s.substring(ot, se);
         this.canvas.drawString(line, px, ys);
         ot = se + 1;
         ys += 16;
      }
   }

   /**
    * Packs a card value 0..51 into suit in the high nibble and rank 1..13 in the low nibble; 27
    * gives suit 3, rank 2, so 0x32. Values 52 and 53 both map to 0x50, with rank 0.
    */
   private int tileCode(int val) {
      if(val == 52) {
         return 5 << 4 | 0;
      } else if(val == 53) {
         return 5 << 4 | 0;
      } else {
         int suit = val / 13 + 1;
         int rank = val % 13 + 1;
         return suit << 4 | rank;
      }
   }

   /**
    * Draws a five-bar triangle whose bars shrink from 10 px to 2 px tall. Each bar steps 2 px left
    * when dir is 0 and 2 px right when dir is 1; any other dir stacks all bars at the same x.
    */
   private void drawArrow(int px, int py, int color, int dir) {
      byte dw = 0;
      switch(dir) {
      case 0:
         dw = -2;
         break;
      case 1:
         dw = 2;
      }

      this.fillRect(px, py - 5, 2, 10, color);
      px += dw;
      this.fillRect(px, py - 4, 2, 8, color);
      px += dw;
      this.fillRect(px, py - 3, 2, 6, color);
      px += dw;
      this.fillRect(px, py - 2, 2, 4, color);
      px += dw;
      this.fillRect(px, py - 1, 2, 2, color);
   }

   private ImageBuffer imageForButton(int id) {
      ImageBuffer image = null;
      // Landscape and portrait use different image sets. When usePortraitPad is set, the portrait
      // pad images replace ids 0..4 afterwards.
      if(this.portraitLayout) {
         switch(id) {
         case 0:
            image = this.padUpImage;
            break;
         case 1:
            image = this.padDownImage;
            break;
         case 2:
            image = this.padLeftImage;
            break;
         case 3:
            image = this.padRightImage;
            break;
         case 4:
            image = this.padEnterImage;
            break;
         case 5:
         case 6:
            image = this.alternateLayout ? this.labelImage3 : this.labelImage2;
            if(this.altMenu) {
               image = this.labelImage4;
            }
            break;
         case 7:
         case 8:
         case 9:
         case 10:
            image = this.labelImage4;
            break;
         case 11:
         case 12:
            image = this.centerImage;
            break;
         case 13:
            image = this.mocoGamesImage;
            break;
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
            image = this.helpSprite;
            break;
         default:
            break;
         }
      } else {
         switch(id) {
         case 0:
            image = this.upImage;
            break;
         case 1:
            image = this.downImage;
            break;
         case 2:
            image = this.leftImage;
            break;
         case 3:
            image = this.rightImage;
            break;
         case 4:
         case 11:
         case 12:
            image = this.centerImage;
            break;
         case 5:
         case 6:
            image = this.actionImage;
            break;
         case 7:
         case 8:
         case 9:
         case 10:
            image = this.labelImage4;
            break;
         case 13:
            image = this.mocoGamesImage;
            break;
         default:
            break;
         }
      }

      if(this.usePortraitPad) {
         switch(id) {
         case 0:
            image = this.upImage;
            break;
         case 1:
            image = this.downImage;
            break;
         case 2:
            image = this.leftImage;
            break;
         case 3:
            image = this.rightImage;
            break;
         case 4:
            image = this.centerImage;
            break;
         default:
            break;
         }
      }

      if(image != null) {
         ImageBuffer skinned = this.skinButtonImage(id, image);
         // Sizes are recorded for every id except the direction keys 0..3. The button height is
         // half the image height, and the scaled sizes come from scaleByPercent.
         if(skinned != null && (id < 0 || id > 3)) {
            int slot = this.findButtonIndex(id);
            if(slot >= 0) {
               this.buttonImageWidth[slot] = skinned.getWidth();
               this.buttonImageHeight[slot] = skinned.getHeight() / 2;
               this.buttonWidths[slot] = this.scaleByPercent(this.buttonImageWidth[slot]);
               this.buttonHeights[slot] = this.scaleByPercent(this.buttonImageHeight[slot]);
            }

            image = skinned;
         }
      }

      return image;
   }

   // Subtracts an offset interpolated between three control points at 40, 120 and 200.
   private int calibrateTouchY(int n) {
      int d = 0;
      if(n < 40) {
         d = this.touchOffsetY[0];
      } else {
         if(n < 120) {
            d = (this.touchOffsetY[1] * (n - 40) + this.touchOffsetY[0] * (120 - n)) / 80;
         }

         if(n < 200 && n >= 120) {
            d = (this.touchOffsetY[1] * (200 - n) + this.touchOffsetY[2] * (n - 120)) / 80;
         }

         if(n >= 200) {
            d = this.touchOffsetY[2];
         }
      }

      return n - d;
   }

   // Replaces every occurrence of from with to.
   private String replaceAllText(String s, String from, String to) {
      int index = s.indexOf(from);
      if(index == -1) {
         return s;
      }

      StringBuffer buffer = new StringBuffer();
      buffer.append(s.substring(0, index) + to);
      if(from.length() + index < s.length()) {
         buffer.append(this.replaceAllText(s.substring(index + from.length(), s.length()), from, to));
      }

      return buffer.toString();
   }

   private int scaleFor(int btn) {
      float s = 1.0F;
      // Returns a percentage. In the touch portrait layout, a single-line label no wider than 24
      // px stays at 100; ids 7..10 otherwise drop to 75.
      if(this.portraitLayout && !this.alternateLayout && !this.altMenu && (this.flags & 1024) == 0 && this.isSupported()) {
         int i = this.findButtonIndex(btn);
         if(i >= 0 && this.buttonLabels[i].indexOf("\n") < 0 && this.textWidth(new String(this.buttonLabels[i])) <= 24) {
            return 100;
         }

         switch(btn) {
         case 5:
         case 6:
            return 100;
         case 7:
         case 8:
         case 9:
         case 10:
            return 75;
         }
      }

      return (int)(100.0F * s);
   }

   private void drawColoredLines(String s, int px, int py, int color) {
      canvas.setColor(color);
      this.drawLines(s, px, py);
   }

   // Draws digits, '-' and ':' from the digit sprite sheet.
   private void drawDigits(String s, int px, int py) {
      for(int i = 0; i < s.length(); ++i) {
         if(s.charAt(i) == ':') {
            this.painter.drawRegion(this.digitsImage, px - 1, py, 143, 0, 12, 13);
            px += 8;
         } else {
            int sx;
            if(s.charAt(i) == '-') {
               sx = 130;
            } else {
               sx = (s.charAt(i) - 48) * 13;
            }

            this.painter.drawRegion(this.digitsImage, px, py, sx, 0, 12, 13);
            px += 10;
         }
      }
   }

   /**
    * Setting state to -4 comes before the exit request, and dropping the thread reference lets the
    * loop end.
    */
   private void stopGame() {
      this.state = -4;
      this.activity.requestExit();
      this.gameThread = null;
   }

   private int invalidIndex(int i) {
      return -1;
   }

   private void drawCentered(String text, int py, int color) {
      this.canvas.setColor(color);
      // Centres on a 240 px wide logical screen.
      this.drawLines(text, (240 - this.textWidth(text)) / 2, py);
   }

   private byte[] downloadPage(String urlString) {
      // The host prefixes are rewritten before the query flags are added.
      urlString = this.replaceText(urlString, "http://android.publisher.example/", "https://publisher.example/sp/android/");
      urlString = this.replaceText(urlString, "http://publisher.example/", "https://publisher.example/");
      // The flags are added only to URLs that already carry a query string. The lookup key is
      // appended once, unless the URL already has one.
      if(urlString.indexOf("?") >= 0) {
         urlString = urlString + "&android=on";
      }

      urlString = urlString.indexOf("?") >= 0 && urlString.indexOf("nvl=") < 0?urlString + "&nvl=" + this.getEncodedUserId():urlString;
      // The system property freecell.server (scheme and host, e.g. http://localhost:8090), when
      // set, takes the place of the address's own scheme and host.
      String server = System.getProperty("freecell.server", "");
      if(server.length() > 0) {
         urlString = urlString.replaceFirst("^[A-Za-z]+://[^/]+", server);
      }

      try {
         URL url = new URL(urlString);
         HttpURLConnection con = (HttpURLConnection)url.openConnection();
         con.setRequestMethod("GET");
         con.connect();
         InputStream is = con.getInputStream();
         byte[] buff = this.readAll(is);
         is.close();
         con.disconnect();
         return buff;
      } catch (Exception e) {
         return null;
      }
   }

   private void drawTitle() {
      this.painter.drawImage(this.titleImage, 0, 0);
      if(this.titleMenuShown) {
         this.showList(this.menuLabels, 108, this.titleMenuCursor);
      } else if(this.blink) {
         this.drawCenteredText("TAP SCREEN!", 140, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
      }

      this.drawCenteredText("(C)Sample-Games Ver.2.6", 226, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
      this.showNotice(4, 4);
   }

   private int countChar(String s, char c) {
      int count = 0;

      for(int i = 0; i < s.length(); ++i) {
         char ch = s.charAt(i);
         if(ch == c) {
            ++count;
         }
      }

      return count;
   }

   // Number of cards in a column; 255 marks the end.
   private int countRow(int row) {
      int count = 0;

      for(int i = 0; i < 50 && this.tableau[row][i] != 255; ++i) {
         ++count;
      }

      return count;
   }


    // Follows a moving pointer: releases the button it left and presses the one it entered.
    private void onTouchMove(int px, int py, int pointer) {
        // Only pointers that went down are tracked.
        if (!canMove[pointer]) {
            return;
        }
        if (!keepPressed(px, py, pointer)) {
            int button = hitTestIfEnabled(px, py, pointer);
            // Moving onto a different button releases the old button's drawing and highlights,
            // then re-presses through onTouchDown. Moving off all buttons releases without
            // pressing anything.
            if (button != -1) {
                int pressed = pressedButton[pointer];
                if (button != pressed) {
                    if (pressed != -1) {
                        releaseButton(pointer);
                    }
                    onTouchDown(px, py, pointer);
                }
            } else if (pressedButton[pointer] != -1) {
                releaseButton(pointer);
            }
        }
        // Only pointer 0 follows foundations and menu items.
        if (pointer != 0) {
            return;
        }
        int foundation = findTouchedDialogRow(px, py);
        if (foundation != -1) {
            if (foundation != pressedListRow) {
                onTouchDown(px, py, 0);
            }
        } else if (pressedListRow != -1) {
            redrawNeeded = true;
            pressedListRow = -1;
        }
        int item = findTouchedEntry(px, py, true);
        if (item != -1) {
            int current = touchedItem;
            if (item != current) {
                if (current != -1) {
                    canvas.beginDraw();
                    drawEntry(touchedItem, false);
                    canvas.endDraw();
                }
                onTouchDown(px, py, 0);
            }
        } else if (touchedItem != -1) {
            canvas.beginDraw();
            drawEntry(touchedItem, false);
            canvas.endDraw();
            touchedItem = -1;
        }
    }

    // The button the pointer held is drawn up again and the commands it pressed are released.
    private void releaseButton(int pointer) {
        canvas.beginDraw();
        drawButtonGroup(pressedButton[pointer], false);
        canvas.endDraw();
        releaseArrowHighlight(pressedButton[pointer]);
        clearPending(pressedCommand[pointer]);
        pressedButton[pointer] = -1;
    }

    private boolean isKeyBlocked(int key) {
        return false;
    }

    // Redraws the clock when the displayed minute has changed.
    private void updateClock() {
        int flags = this.flags;
        boolean visible = true;
        if ((flags & 1) == 0 && !showLmw) {
            visible = false;
        }
        // A lastClockMinute of 0 forces a draw even while the clock is hidden, so the header strip
        // gets painted once. Nothing is drawn in state -4.
        if ((!clockHidden && visible || this.lastClockMinute == 0) && state != -4) {
            Calendar now = Calendar.getInstance();
            int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            int last = this.lastClockMinute;
            // During the 00:00 minute the value is 0, so the clock is redrawn on every call until
            // 00:01.
            if (last != minute || last == 0) {
                this.lastClockMinute = minute;
                drawClock(visible);
            }
        }
    }

    private void drawOptions() {
        drawBackground();
        drawTextCentered("\u30aa\u30d7\u30b7\u30e7\u30f3", 15);
        drawOptionRow("\u97f3\u697d", padWithSpaces(musicVolume, 4),
                "\u97f3\u697d\u3092\u9cf4\u3089\u3059\u304b\u3068\u3001\u9cf4\u3089\u3059\u5834\u5408\u306e\u97f3\u91cf\u306e\u8a2d\u5b9a\u3067\u3059\u3002",
                0);
    }

    // Describes the orientation setting when orientation is true, else the control setting.
    private String controlDescription(boolean orientation) {
        String text;
        if (orientation) {
            int mode = this.bestMoves2;
            if (mode != 1) {
                text = "\u7e26\u5411\u304d\u8868\u793a\uff08\u30ac\u30e9\u30b1\u30fc\u98a8\u64cd\u4f5c\uff09";
                if (mode != 2) {
                    if (mode != 4) {
                        text = mode != 6 ? ""
                                : hasHardwareKeys ? "\u5834\u9762\u306b\u5fdc\u3058\u3066\u81ea\u52d5\u56de\u8ee2\u8868\u793a"
                                : "\u5834\u9762\u306b\u5fdc\u3058\u3066\u81ea\u52d5\u56de\u8ee2\u8868\u793a\uff08\u63a8\u5968\uff09";
                    }
                } else if ((this.flags & 0x200) == 0) {
                    text = "\u7e26\u5411\u304d\u8868\u793a\u3067\u30d7\u30ec\u30a4";
                }
            } else {
                text = "\u6a2a\u5411\u304d\u8868\u793a\u3067\u30d7\u30ec\u30a4";
            }
        } else {
            int flags = this.flags;
            text = (flags & 0x100) != 0 && !hasHardwareKeys ? "\u30bf\u30c3\u30c1\u64cd\u4f5c\uff08\u63a8\u5968\uff09"
                    : (flags & 0x200) != 0 && hasHardwareKeys ? "\u30ac\u30e9\u30b1\u30fc\u98a8\u64cd\u4f5c\uff08\u63a8\u5968\uff09"
                    : "\u30ad\u30fc/\u30bf\u30c3\u30c1\u64cd\u4f5c\u4f75\u7528";
        }
        return text;
    }

    // Counts the cards at the bottom of a column that form a descending run of alternating colours.
    private int countMovableRun(int column) {
        int index = countRow(column) - 1;
        boolean red = false;
        int count = 0;
        int previous = -1;
        for (; index >= 0; index--) {
            // The bottom card always counts, so any non-empty column returns at least 1.
            if (previous != -1) {
                int card = tableau[column][index];
                if ((previous & 0xf) + 1 != (card & 0xf) || red == isRedCard(card)) {
                    return count;
                }
            }
            count++;
            previous = tableau[column][index];
            red = isRedCard(previous);
        }
        return count;
    }

    private void releaseArrowHighlight(int button) {
        switch (button) {
            case 31:
            case 33:
                clearPending(4);
                break;
            case 32:
            case 34:
                clearPending(5);
                break;
            default:
                break;
        }
    }

    private int keyToItem(int key) {
        return -1;
    }

    private void drawClock(boolean visible) {
        if (clockHidden) {
            return;
        }
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        StringBuilder builder = new StringBuilder();
        StringBuilder hourBuilder;
        String hourPad;
        // The hour is padded with a space and the minute with a zero, so 9:05 shows as " 9:05".
        if (hour < 10) {
            hourBuilder = new StringBuilder();
            hourPad = " ";
        } else {
            hourBuilder = new StringBuilder();
            hourPad = "";
        }
        StringBuilder withHour = builder.append(hourBuilder.append(hourPad).append(hour).toString()).append(":");
        StringBuilder minuteBuilder;
        String minutePad;
        if (minute < 10) {
            minuteBuilder = new StringBuilder();
            minutePad = "0";
        } else {
            minuteBuilder = new StringBuilder();
            minutePad = "";
        }
        String time = withHour.append(minuteBuilder.append(minutePad).append(minute).toString()).toString();
        // The header is drawn under RenderLock.LOCK, so this draw cannot interleave with other
        // drawing that takes the same lock.
        synchronized (LockHolder.lock) {
            canvas.beginDraw();
            // The clock strip is first repainted from rightBaseImage at x 240, rightPanelWidth wide and 14
            // high, which erases the previous time.
            canvas.drawRegion(rightBaseImage, 240, 0, 0, 0, rightPanelWidth, 14);
            if (visible) {
                // The text is centred on the assumption that it is about 30 pixels wide.
                drawOutlinedText(showLmw ? "*LMW*" : time, (rightPanelWidth - 30) / 2 + 240, 1, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
            canvas.endDraw();
        }
    }

    /**
     * Rows are 18 pixels apart starting at y 36, so row 2 is at y 72.
     */
    private void drawOptionRow(String label, String value, String description, int row) {
        int offset = row * 18;
        int top = offset + 36;
        drawTextColored(label, 40, top, Color.rgb(255, 255, 255));
        drawTextRightColored(value, 212, top, Color.rgb(255, 255, 255));
        // Row 0 clears the touch rows, so the row list is rebuilt from scratch each time the
        // screen is drawn.
        if (row == 0) {
            resetTouchStateAll();
        }
        addOptionRowItem(36, top, 180, 16, row, label, value);
        if (optionCursor == row) {
            // The cursor arrow is drawn at row offset + 42, which is 6 pixels below the row's top.
            offset += 42;
            drawArrow(24, offset, Color.rgb(255, 255, 0), 1);
            drawWrappedText(description, 150, Color.rgb(255, 255, 255), 200);
        }
    }

    private String deviceName() {
        return Build.PRODUCT + " " + Build.MODEL;
    }

    private String fetchText(String url) {
        // "&android=on" is added only when the URL already has a query string. A URL without "?"
        // is fetched unchanged.
        byte[] bytes = downloadPage(url.indexOf("?") >= 0 ? url + "&android=on" : url);
        try {
            // The bytes are decoded as Shift_JIS and carriage returns are removed. If decoding
            // fails, the result is an empty string.
            return replaceText(new String(bytes, 0, bytes.length, "SJIS"), "\r", "");
        } catch (Exception e) {
            return "";
        }
    }

    private void handleKeyInState(int key) {
        int[] reached = netRegisteredScores;
        int level = this.levelCursor;
        int current = reached[level];
        // netRegistrable is refreshed on every key, comparing the progress for the selected
        // level against that level's first requirement.
        int required = highScores[level][0];
        int firstPage = 1;
        netRegistrable = current < required;
        int state = this.state;
        if (state != -4) {
            if (state != -3) {
                int levelSelectState = 2;
                if (state != 5) {
                    if (state == 7) {
                        if (key != 1 && key != 7) {
                            return;
                        }
                        if (netRankingResult == 1) {
                            int rank = netRank;
                            // A rank is offered only if it is between 1 and 100 and below
                            // registeredCount / 50 + 3. For example, 120 plays gives a limit of 5, so
                            // ranks 1 to 4 qualify.
                            if (1 <= rank && rank <= 100 && rank < registeredCount / 50 + 3) {
                                this.state = 14;
                                confirmType = 1;
                                return;
                            }
                        }
                        this.state = 5;
                        return;
                    }
                    if (state == 10) {
                        if (key != 1 && key != 7) {
                            return;
                        }
                        this.state = 5;
                        return;
                    }
                    int lastPage = 4;
                    if (state != 12) {
                        if (state != 14) {
                            handleMenuKeyInState(key);
                            return;
                        }
                        // Yes/no confirmation dialog
                        if (key != 1) {
                            if (key != 7) {
                                if (key != 4 && key != 5) {
                                    return;
                                }
                                answerYes ^= true;
                                return;
                            }
                            // Cancelling returns to state 5 for types 0 and 1, and to state 1 for
                            // type 2.
                            int type = confirmType;
                            if (type != 0 && type != 1) {
                                if (type != 2) {
                                    return;
                                }
                                this.state = 1;
                                return;
                            }
                        } else {
                            int type = confirmType;
                            if (type == 0) {
                                if (answerYes) {
                                    this.state = 6;
                                    return;
                                }
                            } else {
                                if (type != 1) {
                                    if (type != 2) {
                                        return;
                                    }
                                    if (answerYes) {
                                        startGame(true);
                                        return;
                                    }
                                    this.state = 1;
                                    return;
                                }
                                if (answerYes) {
                                    this.state = 9;
                                    waitingInput = true;
                                    return;
                                }
                            }
                        }
                        this.state = 5;
                        return;
                    }
                    int page;
                    // Help pages run from 1 to 4 and wrap around in both directions.
                    if (key == 1) {
                        page = this.helpPage;
                        this.helpPage = page < 4 ? 1 + page : firstPage;
                        return;
                    }
                    if (key != 7) {
                        if (key == 4) {
                            int previous = this.helpPage;
                            this.helpPage = previous > 1 ? previous - 1 : lastPage;
                            return;
                        }
                        if (key != 5) {
                            return;
                        }
                        page = this.helpPage;
                        this.helpPage = page < 4 ? 1 + page : firstPage;
                        return;
                    }
                } else {
                    if (key != 1) {
                        if (key != 6) {
                            if (key != 7) {
                                return;
                            }
                            // A resultCode of -99 skips the ad. A non-zero code returns to the
                            // title (state 0), and zero goes to level select (state 2). Both codes
                            // are reset afterwards.
                            if (resultCode != -99) {
                                maybeShowAd();
                            }
                            this.state = resultCode != 0 ? titleState : levelSelectState;
                            resultCode = 0;
                            resultDetail = 0;
                            return;
                        }
                        this.state = 14;
                        confirmType = 0;
                        return;
                    }
                    resultCode = 0;
                    resultDetail = 0;
                }
                this.state = titleState;
            } else {
                closeResumeScreen();
            }
        } else if (key != 1) {
            if (key == 6) {
                // links[noticeIndex + 1] must exist, or the lookup throws.
                openUrl((new String[]{noticeTexts[noticeIndex + 1]})[0]);
            }
        } else {
            stopGame();
        }
    }

    private boolean keepPressed(int px, int py, int pointer) {
        hitTestIfEnabled(px, py, pointer);
        int pressed = pressedButton[pointer];
        return false;
    }

    private int translateKey(int key) {
        return key;
    }

    /**
     * The box is sized from the text and centred in a 240 x 240 area. One newline gives a height
     * of 1 * 16 + 68 = 84 and a top of (240 - 84) / 2 = 78.
     */
    private void drawConfirmBox(String message) {
        int lines = 0;
        for (int index = 0; index < message.length(); index++) {
            if (message.charAt(index) == '\n') {
                lines++;
            }
        }
        int width = textWidth(message) + 32;
        int height = lines * 16 + 68;
        int left = (240 - width) / 2;
        int top = (240 - height) / 2;
        drawGradientPanel(left, top, width, height);
        drawTextColored(message, left + 16, top + 8, Color.rgb(255, 255, 255));
        clearTouchItems();
        // The two choice buttons, indices 0 and 1, sit 36 pixels above the bottom edge of the box.
        // The old buttons are cleared first, so only these two respond.
        int buttonTop = top + height - 36;
        addChoiceButton(40, buttonTop, 70, 26, 0);
        addChoiceButton(130, buttonTop, 70, 26, 1);
    }

    private void drawGameInfo() {
        String name = gameTypeNames[gameMode];
        String status;
        if (gameCounted) {
            status = "\u521d\u56de\u6311\u6226\u4e2d";
        } else {
            status = "\u518d\u6311\u6226\u4e2d";
        }
        if (numberInputActive) {
            name = name + " - No." + gameNumber;
            if (getPackedValue(gameNumber) == 2) {
                status = status + " (\u4e00\u5ea6\u30af\u30ea\u30a2\u6e08\u307f)";
            }
        }
        drawGradientPanel(24, 22, 192, 64);
        drawText(name, 40, 32);
        drawText(status, 40, 48);
        drawText(firstPlayStreak[gameMode] > 0 ? firstPlayStreak[gameMode] + "\u56de\u9023\u7d9a\u521d\u56de\u52dd\u5229\u4e2d"
                : "\u9023\u7d9a\u521d\u56de\u52dd\u5229\u7121\u3057", 40, 64);
        showMenuBox(displayTexts, 92, gameMenuCursor, createAllTrue());
    }

    private String displaySettingText() {
        return (flags & 0x1000) != 0 ? "\u8868\u793a\u7121\u3057" : "\u6709\u308a";
    }

    private int takeCard(int index) {
        int card = cardIndex(index);
        // Every card taken is counted in dealtCards under its card index, before its tile code is
        // returned.
        dealtCards[card]++;
        return tileCode(card);
    }

    private void handleMenuKeyInState(int key) {
        int delay = this.keyLockFrames;
        int value = 0;
        // Any key is dropped while keyLockFrames is positive, and key repeat is cleared.
        if (delay > 0) {
            keyRepeat = false;
            return;
        }
        int state = this.state;
        int maxVolume = 5;
        if (state != titleState) {
            if (state != 1) {
                if (state != 2) {
                    if (state != 13) {
                        switch (state) {
                            case 102:
                                handleGameKey(key);
                                return;
                            case 103:
                            case 105:
                                handleMenuKey(key);
                                return;
                            case 104:
                                handleNumberInputKey(key);
                                return;
                            case 106:
                                handleMoveKey(key);
                                return;
                            default:
                                return;
                        }
                    }
                    // Options screen
                    if (key != 1) {
                        if (key == 2) {
                            int cursor = this.optionCursor;
                            if (cursor > 0) {
                                value = cursor - 1;
                            }
                            this.optionCursor = value;
                            return;
                        }
                        if (key == 3) {
                            int cursor = this.optionCursor;
                            if (cursor < 0) {
                                value = cursor + 1;
                            }
                            this.optionCursor = value;
                            return;
                        }
                        if (key == 4 || key == 5) {
                            if (this.optionCursor != 0) {
                                return;
                            }
                            if (key != 4) {
                                if (key == 5) {
                                    int volume = this.musicVolume;
                                    // Volume wraps between 0 and 5.
                                    this.musicVolume = volume < 5 ? volume + 1 : value;
                                }
                            } else {
                                int volume = this.musicVolume;
                                this.musicVolume = volume > 0 ? volume - 1 : maxVolume;
                            }
                            updateSound(true);
                            return;
                        }
                        if (key != 7) {
                            return;
                        }
                    }
                    saveGame();
                } else {
                    // Level selection
                    if (key == 1) {
                        this.rankingLevel = this.levelCursor;
                        this.state = 5;
                        return;
                    }
                    if (key == 2) {
                        int cursor = this.levelCursor;
                        // The level cursor wraps around at both ends of levelNames.
                        this.levelCursor = (cursor <= 0 ? levelNames.length : cursor) - 1;
                        return;
                    }
                    if (key == 3) {
                        int cursor = this.levelCursor;
                        this.levelCursor = cursor < levelNames.length - 1 ? cursor + 1 : value;
                        return;
                    }
                    if (key != 7) {
                        return;
                    }
                }
            } else {
                // Game type selection
                if (key == 1) {
                    // If a saved game exists, starting a new game goes through confirmation type 2
                    // first.
                    if (hasSavedGame) {
                        this.state = 14;
                        confirmType = 2;
                        return;
                    }
                    startGame(true);
                    return;
                }
                if (key == 2) {
                    int cursor = this.rankingLevel;
                    // The game type selection wraps around at both ends of gameTypeNames.
                    this.rankingLevel = (cursor <= 0 ? gameTypeNames.length : cursor) - 1;
                    return;
                }
                if (key == 3) {
                    int cursor = this.rankingLevel;
                    this.rankingLevel = cursor < gameTypeNames.length - 1 ? cursor + 1 : value;
                    return;
                }
                if (key != 7) {
                    return;
                }
            }
            this.state = titleState;
        } else if (titleStep >= 2) {
            // Title menu; item 1 is skipped while there is no saved game
            if (key != 1) {
                if (key == 2) {
                    int cursor;
                    // Item 1 is stepped over while there is no saved game. The loop ends after one
                    // extra step provided menuLabels has more than one other entry.
                    do {
                        cursor = titleMenuCursor;
                        if (cursor <= 0) {
                            cursor = menuLabels.length - 1;
                        } else {
                            cursor--;
                        }
                        titleMenuCursor = cursor;
                    } while (!hasSavedGame && cursor == 1);
                    return;
                }
                if (key == 3) {
                    int cursor;
                    do {
                        cursor = titleMenuCursor;
                        if (cursor >= menuLabels.length - 1) {
                            cursor = 0;
                        } else {
                            cursor++;
                        }
                        titleMenuCursor = cursor;
                    } while (!hasSavedGame && cursor == 1);
                    return;
                }
                if (key == 7) {
                    exitApp();
                }
            } else if (!titleMenuShown) {
                titleMenuShown = true;
            } else {
                int item = titleMenuCursor;
                if (item != 0) {
                    if (item != 1) {
                        if (item != 2) {
                            if (item != 3) {
                                if (item != 4) {
                                    if (item == 5) {
                                        openUrl((new String[]{"http://vendor.example/"})[0]);
                                    }
                                } else {
                                    this.state = 13;
                                }
                            } else {
                                this.state = 12;
                                helpPage = 1;
                            }
                        } else {
                            // A resultCode of -99 makes the results screen skip the ad when the
                            // player leaves it.
                            resultCode = -99;
                            hasNewRecord = false;
                            newStreakRecord = false;
                            newMinMovesRecord = false;
                            // The selection carried over from game type selection is reset to
                            // level 0 if it is out of range for levelNames.
                            if ((this.levelCursor = this.rankingLevel) >= levelNames.length) {
                                this.levelCursor = 0;
                            }
                            this.state = 2;
                        }
                    } else {
                        restoreStageState();
                    }
                } else {
                    this.state = 1;
                }
            }
        }
    }

    // Presses the button under a new pointer and, for the first pointer, the foundation or menu item.
    private void onTouchDown(int px, int py, int pointer) {
        if (this.isLocked) {
            return;
        }
        // Every pressed target for this pointer is reset before hit-testing, so a touch that
        // misses leaves everything at -1.
        int[] pressed = pressedButton;
        pressed[pointer] = -1;
        pressedListRow = -1;
        touchedItem = -1;
        if ((pressed[pointer] = hitTestIfEnabled(px, py, pointer)) != -1) {
            updateHeldKey(pressedButton[pointer], pointer, true);
            highlightActive = true;
            canvas.beginDraw();
            drawButtonGroup(pressedButton[pointer], true);
            canvas.endDraw();
            int button = pressedButton[pointer];
            // Buttons 18, 20 and 13 to 16 record highlight 8 without turning it on.
            if (button != 18 && button != 20) {
                switch (button) {
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        pressedCommand[pointer] = 8;
                        break;
                    default:
                        switch (button) {
                            // Arrow buttons 31 to 34 light highlight 4 or 5 as well as 2 or 3.
                            // releaseArrowHighlight undoes 4 and 5.
                            case 31:
                                markPending(4);
                                pressedCommand[pointer] = 2;
                                break;
                            case 32:
                                markPending(5);
                                pressedCommand[pointer] = 2;
                                break;
                            case 33:
                                markPending(4);
                                pressedCommand[pointer] = 3;
                                break;
                            case 34:
                                markPending(5);
                                pressedCommand[pointer] = 3;
                                break;
                            default:
                                pressedCommand[pointer] = buttonToCommand(button);
                                break;
                        }
                        markPending(pressedCommand[pointer]);
                        break;
                }
            } else {
                pressedCommand[pointer] = 8;
            }
        }
        if (pointer != 0) {
            return;
        }
        int foundation = findTouchedDialogRow(px, py);
        pressedListRow = foundation;
        if (foundation != -1) {
            onListRowPressed(foundation);
            redrawNeeded = true;
        }
        if ((touchedItem = findTouchedEntry(px, py, true)) != -1) {
            canvas.beginDraw();
            drawEntry(touchedItem, true);
            canvas.endDraw();
            int item = touchedItem;
            switch (item) {
                // On the options screen (state 13), items 7 to 15 move the option cursor to 0 to 8
                // instead of selecting an item.
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    if (state == 13) {
                        item -= 7;
                        optionCursor = item;
                        redrawNeeded = true;
                        break;
                    }
                    selectMenuItem(item);
                    break;
                default:
                    break;
            }
        }
    }

    private int filterKey(int key) {
        // In state 102, direction keys 2 to 5 always mark a dialog key press, but key 1 does so
        // only while keyHeld[0] is set.
        if (state == 102 && (key != 1 ? key == 2 || key == 3 || key == 4 || key == 5 : keyHeld[0])) {
            keyPressedInDialog = true;
        }
        return key;
    }

    private void drawListBox(String[] items, int left, int top, int itemWidth, int boxWidth, boolean[] enabled) {
        // The panel height is items * 16 + 11, so 3 items give a height of 59.
        drawGradientPanel(left, top, boxWidth, items.length * 16 + 11);
        drawList(items, left, top, itemWidth, enabled);
    }

    private void drawGameTypeList() {
        drawTextLines(gameTypeNames, rankingLevel);
    }

    private String screenSleepSettingText() {
        return screenSleepSetting == 0 ? "\u7aef\u672b\u8a2d\u5b9a" : "\u3057\u306a\u3044";
    }


    /**
     * Decides and returns the orientation code held in bestMoves2, where 1 is the landscape path
     * and 2 the portrait path. The code is chosen only once: later calls keep any non-zero value
     * and only adjust the flag bits.
     */
    public int updateOrientation() {
        loadConfig();
        Configuration cur = this.getResources().getConfiguration();
        // Captured before anything assigns bestMoves2, so it stays true for the whole call on the
        // first run even after the branches below set the orientation.
        boolean initial = this.bestMoves2 == 0;

        // On a tablet that is not the emulator, landscape is forced first, so none of the later
        // branches can override it on the first call.
        if (initial && FreeCell.isTablet && !FreeCell.isEmulator) {
            Log.i("MyTrace", "Orient: ORIENT_YOKO (Emulator)");
            this.bestMoves2 = 1;
        }
        // Configuration.keyboard 2 is KEYBOARD_QWERTY and 3 is KEYBOARD_12KEY. Key code 108 is
        // KeyEvent.KEYCODE_BUTTON_START, so a device reporting a start button is also sent to
        // landscape.
        if (cur.keyboard == 2 && !FreeCell.isEmulator || KeyCharacterMap.deviceHasKey(108)) {
            if (this.bestMoves2 == 0) {
                Log.i("MyTrace", "Orient: ORIENT_YOKO (Key)");
                this.bestMoves2 = 1;
            }
        }
        else if (cur.keyboard == 3) {
            // hasHardwareKeys is set on every call that sees a 12-key keyboard, even when the orientation
            // was already fixed earlier.
            this.hasHardwareKeys = true;
            if (this.bestMoves2 == 0) {
                this.bestMoves2 = 2;
                // Configuration.navigation 2 is NAVIGATION_DPAD. Bit 0x200 is raised only on the
                // 12-key path and only on the call that first chooses the orientation.
                if (cur.navigation == 2) {
                    this.flags |= 0x200;
                    this.bestMoves2 = 2;
                }
                Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (10-Key)");
            }
        }
        else if (this.bestMoves2 == 0) {
            this.bestMoves2 = 2;
            Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (Default)");
        }

        // Clears 0x200 whenever hasHardwareKeys is false, which is every call that did not pass through
        // the 12-key branch, unless hasHardwareKeys was set elsewhere.
        if ((this.flags & 0x200) != 0 && !this.hasHardwareKeys) {
            this.flags &= ~0x200;
        }

        // A set 0x100 bit always wins over 0x200 and clears it.
        if ((this.flags & 0x100) != 0) {
            this.flags &= ~0x200;
        }

        noopHook();

        if (initial) {
            noOp();
        }
        // OR-merges into usedConfigBits[0] and never clears it, so bits from earlier calls stay set.
        // Flag bits 5 to 11 (mask 0xFE0) go in the low half and the orientation goes from bit 16
        // upward. For example, flags 0x200 with orientation 2 adds 0x20200.
        this.usedConfigBits[0] |= (this.flags & 0xFE0) | (this.bestMoves2 << 16);

        Log.i("MyTrace", "andConfigSts = " + this.flags
                + " andConfigOrient = " + this.bestMoves2
                + " conteConfigOrient[0] = " + this.usedConfigBits[0]);

        // Runs on every call, not only the first.
        updateDailyReward();
        return this.bestMoves2;
    }

    /**
     * Blocks the calling thread while the app is in the background, polling every 500 ms. The
     * retry limit is 2*60*60*24 = 172800 polls, which is about 24 hours at 500 ms each; after that
     * the game is stopped and the loop ends.
     */
    public void waitUntilReady() {
        int retry = 0;
        while (FreeCell.inBackground) {
            if (retry++ >= 2 * 60 * 60 * 24) {
                stopGame();
                break;
            }
            try {
                // An interrupt is swallowed and polling carries on, so interrupting this thread
                // cannot end the wait early.
                Thread.sleep(500);
            } catch (Exception e) {}
        }
    }

    /**
     * If keyHeld[0] is set, event 3 is sent to the canvas first. When state is then -4, the method
     * returns right away and leaves activeTasks and canContinue unchanged.
     */
    public void resetInputState() {
        if (this.keyHeld[0]) {
            canvas.invalidate(3);
            if (this.state == -4) {
                return;
            }
            this.releaseAllInput();
        }

        this.activeTasks = 0;
        // Continuing is allowed only when allowKeyFour is set and state is not -4.
        this.canContinue = (this.state != -4 && this.allowKeyFour);
    }

    public void stopSound() {
        if (this.bgmPlayer != null) {
            this.bgmPlayer.pause();
        }
    }

    /**
     * Plays at depth*20 volume when mode is true and depth is positive. For example, depth 3 gives
     * volume 60.
     */
    public void updateSound(boolean mode) {
        // This branch dereferences bgmPlayer without a null check, unlike the pause branch below.
        if (this.musicVolume > 0 && mode) {
            this.bgmPlayer.setVolume(this.musicVolume * 20);
            this.bgmPlayer.play();
        } else {
            if (this.bgmPlayer != null) {
                this.bgmPlayer.pause();
            }
        }
    }

    /**
     * Dispatches a command code. redrawNow is reset on entry;
     * codes 0 and 3 set it, so only those two draw the screen at the end and clear redrawNeeded.
     * Codes 1 and 2, and any unknown code, never draw here.
     */
    public void handleCommand(int mode, int val) {
        this.redrawNow = false;

        switch (mode) {

            case 0:
                this.redrawNow = true;
                this.ticksSinceCommand = 0;
                // lastKeyCommand and ticksSinceCommand are set before handleKeyInState runs, so the key handler sees
                // the new values.
                this.lastKeyCommand = val;
                this.handleKeyInState(val);
                break;

            case 1:
                if (this.waitingInput) {
                    // Cleared before postInputDialog is called, so a second code 1 arriving while
                    // the message is still pending does nothing.
                    this.waitingInput = false;
                    this.postInputDialog("", 0);
                }
                break;

            case 2:
                this.onTimer(val);
                break;

            case 3:
                this.redrawNow = true;
                break;

            default:
                break;
        }

        if (this.redrawNow) {
            this.drawScreen();
            this.redrawNeeded = false;
        }
    }

    /**
     * Accepts text only for types 1 and 2; any other type is ignored with no state change and no
     * redraw. Both accepted types behave the same way. Non-empty text moves to state 8; empty text
     * moves to state 10 with confirmType set to 0.
     */
    public void setInputText(int type, String s) {

        if (type == 2) {
            this.inputText = s;

            // The constant comes first, so s may be null: null counts as non-empty and leads to
            // state 8.
            if (!"".equals(s)) {
                this.state = 8;
            } else {
                this.state = 10;
                this.confirmType = 0;
            }

            this.drawScreen();

        } else if (type == 1) {
            this.inputText = s;

            if (!"".equals(s)) {
                this.state = 8;
            } else {
                this.state = 10;
                this.confirmType = 0;
            }

            this.drawScreen();
        }
    }

    /**
     * Allocates all fixed-size tables. Several sizes are hard limits for the rest of the class: 52
     * entries in dealtCards, 8 tableau columns of up to 50 cards each, 4 free cells and 4
     * foundations, 31 sprites, 16 annotations, 4 buttons, 7 key slots, 26 touch slots and 3 touch
     * coordinates.
     */
    public FreeCellView(Context context) {
        super(context);
        highScores = new int[5][10];
        netRegisteredScores = new int[5];
        rankingIds = new int[5];
        // The board buffer is fixed at 240x240, which matches calibrationTargets: cell centers at 40, 120
        // and 200 split it into a 3x3 grid of 80-pixel squares.
        offscreenImage = ImageBuffer.create(240, 240, true);
        totalWins = new int[5];
        totalLosses = new int[5];
        firstPlayWins = new int[5];
        firstPlayLosses = new int[5];
        firstPlayStreak = new int[5];
        cellTotals = new int[5];
        bestFirstPlayStreak = new int[5];
        minMoveCounts = new int[5];
        problemStatusBits = new byte[12500];
        dealtCards = new int[52];
        tableau = new int[8][50];
        freeCells = new int[4];
        foundationTops = new int[4];
        menuLabels = new String[]{"\u30b2\u30fc\u30e0\u958b\u59cb", "\u7d9a\u304d\u304b\u3089", "\u6210\u7e3e\u8868\u793a",
                "\u904a\u3073\u65b9", "\u30aa\u30d7\u30b7\u30e7\u30f3", "\u30b5\u30a4\u30c8"};
        gameTypeNames = new String[]{"\u30ce\u30fc\u30de\u30eb", "\u4e0a\u7d1a", "\u968e\u6bb5", "\u51f8\u51f9",
                "\u56fa\u5b9a\u554f\u984c5\u4e07\u554f"};
        levelNames = new String[]{"\u30ce\u30fc\u30de\u30eb", "\u4e0a\u7d1a", "\u968e\u6bb5", "\u51f8\u51f9",
                "\u56fa\u5b9a\u554f\u984c5\u4e07\u554f"};
        helpTexts = new String[]{"\u5225\u306e\u554f\u984c\u3092\u3059\u308b(1)",
                "\u5225\u306e\u30e2\u30fc\u30c9\u3092\u3059\u308b(2)", "\u4fdd\u5b58\u3057\u3066\u7d99\u7d9a(#)",
                "\u4fdd\u5b58\u3057\u3066\u30bf\u30a4\u30c8\u30eb", "\u4fdd\u5b58\u3057\u3066\u7d42\u4e86"};
        // Each pair maps an id to a second id. For almost every pair the second value is the first
        // plus 100000 (for example 353 to 100353). The pair starting 33448 is the one exception
        // and maps to 233448. Lookups depend on this exact data, so edit it only together with
        // whatever reads it.
        dealSeeds = new int[][]{{353, 100353}, {370, 100370}, {405, 100405}, {413, 100413}, {425, 100425}, {591, 100591},
                {818, 100818}, {864, 100864}, {901, 100901}, {907, 100907}, {1022, 101022}, {1142, 101142},
                {1249, 101249}, {1285, 101285}, {1411, 101411}, {1562, 101562}, {1766, 101766}, {1797, 101797},
                {1826, 101826}, {1891, 101891}, {1999, 101999}, {2129, 102129}, {2151, 102151}, {2350, 102350},
                {2646, 102646}, {2649, 102649}, {2957, 102957}, {2999, 102999}, {3268, 103268}, {3271, 103271},
                {3356, 103356}, {3456, 103456}, {3533, 103533}, {3671, 103671}, {3728, 103728}, {3780, 103780},
                {3940, 103940}, {4054, 104054}, {4084, 104084}, {4250, 104250}, {4610, 104610}, {4825, 104825},
                {4850, 104850}, {4912, 104912}, {4989, 104989}, {5042, 105042}, {5071, 105071}, {5148, 105148},
                {5175, 105175}, {5186, 105186}, {5468, 105468}, {5667, 105667}, {5685, 105685}, {6039, 106039},
                {6059, 106059}, {6109, 106109}, {6124, 106124}, {6125, 106125}, {6305, 106305}, {6408, 106408},
                {6411, 106411}, {6480, 106480}, {6492, 106492}, {6623, 106623}, {6639, 106639}, {6640, 106640},
                {6890, 106890}, {6994, 106994}, {7004, 107004}, {7246, 107246}, {7285, 107285}, {7306, 107306},
                {7477, 107477}, {7556, 107556}, {7622, 107622}, {7648, 107648}, {7754, 107754}, {7864, 107864},
                {7872, 107872}, {7936, 107936}, {7980, 107980}, {8113, 108113}, {8118, 108118}, {8157, 108157},
                {8177, 108177}, {8275, 108275}, {8343, 108343}, {8348, 108348}, {8384, 108384}, {8439, 108439},
                {8476, 108476}, {8509, 108509}, {8603, 108603}, {8624, 108624}, {8771, 108771}, {8845, 108845},
                {8881, 108881}, {8950, 108950}, {9433, 109433}, {9447, 109447}, {9970, 109970}, {10104, 110104},
                {10238, 110238}, {10308, 110308}, {10330, 110330}, {10880, 110880}, {10969, 110969}, {11244, 111244},
                {11305, 111305}, {11310, 111310}, {11355, 111355}, {11611, 111611}, {11929, 111929}, {12054, 112054},
                {12111, 112111}, {12139, 112139}, {12364, 112364}, {12390, 112390}, {12544, 112544}, {12580, 112580},
                {12692, 112692}, {12758, 112758}, {12760, 112760}, {12902, 112902}, {12924, 112924}, {12955, 112955},
                {12996, 112996}, {13001, 113001}, {13424, 113424}, {13426, 113426}, {13474, 113474}, {13615, 113615},
                {13663, 113663}, {13716, 113716}, {13748, 113748}, {13809, 113809}, {13908, 113908}, {14018, 114018},
                {14070, 114070}, {14191, 114191}, {14243, 114243}, {14391, 114391}, {14669, 114669}, {14821, 114821},
                {15006, 115006}, {15265, 115265}, {15410, 115410}, {15567, 115567}, {15727, 115727}, {15751, 115751},
                {15766, 115766}, {15790, 115790}, {15961, 115961}, {16046, 116046}, {16269, 116269}, {16583, 116583},
                {16616, 116616}, {16622, 116622}, {16723, 116723}, {16744, 116744}, {16982, 116982}, {17122, 117122},
                {17284, 117284}, {17496, 117496}, {17501, 117501}, {17622, 117622}, {17641, 117641}, {17757, 117757},
                {17786, 117786}, {17868, 117868}, {17923, 117923}, {18040, 118040}, {18158, 118158}, {18307, 118307},
                {18344, 118344}, {18515, 118515}, {18558, 118558}, {18608, 118608}, {18631, 118631}, {18750, 118750},
                {18764, 118764}, {18886, 118886}, {19020, 119020}, {19189, 119189}, {19429, 119429}, {19454, 119454},
                {19667, 119667}, {19713, 119713}, {19716, 119716}, {19754, 119754}, {19828, 119828}, {19843, 119843},
                {19847, 119847}, {19897, 119897}, {19983, 119983}, {20023, 120023}, {20092, 120092}, {20122, 120122},
                {20173, 120173}, {20208, 120208}, {20294, 120294}, {20454, 120454}, {20625, 120625}, {20700, 120700},
                {20704, 120704}, {20768, 120768}, {20864, 120864}, {20973, 120973}, {20978, 120978}, {21251, 121251},
                {21288, 121288}, {21488, 121488}, {21577, 121577}, {21588, 121588}, {21786, 121786}, {21892, 121892},
                {21929, 121929}, {22042, 122042}, {22047, 122047}, {22090, 122090}, {22116, 122116}, {22147, 122147},
                {22168, 122168}, {22198, 122198}, {22358, 122358}, {22417, 122417}, {22615, 122615}, {22862, 122862},
                {22867, 122867}, {22897, 122897}, {22921, 122921}, {22957, 122957}, {23025, 123025}, {23154, 123154},
                {23363, 123363}, {23481, 123481}, {23676, 123676}, {23856, 123856}, {23868, 123868}, {24178, 124178},
                {24247, 124247}, {24377, 124377}, {24537, 124537}, {24659, 124659}, {24661, 124661}, {24736, 124736},
                {24745, 124745}, {24807, 124807}, {25007, 125007}, {25031, 125031}, {25095, 125095}, {25098, 125098},
                {25121, 125121}, {25135, 125135}, {25167, 125167}, {25232, 125232}, {25324, 125324}, {25429, 125429},
                {25529, 125529}, {25668, 125668}, {25735, 125735}, {26051, 126051}, {26174, 126174}, {26238, 126238},
                {26447, 126447}, {26515, 126515}, {26562, 126562}, {26656, 126656}, {26689, 126689}, {26749, 126749},
                {26789, 126789}, {26822, 126822}, {27011, 127011}, {27051, 127051}, {27140, 127140}, {27221, 127221},
                {27599, 127599}, {27845, 127845}, {27863, 127863}, {27902, 127902}, {27932, 127932}, {27985, 127985},
                {28083, 128083}, {28168, 128168}, {28183, 128183}, {28569, 128569}, {28799, 128799}, {28890, 128890},
                {29356, 129356}, {29405, 129405}, {29506, 129506}, {29529, 129529}, {29571, 129571}, {29729, 129729},
                {30247, 130247}, {30298, 130298}, {30643, 130643}, {31085, 131085}, {31109, 131109}, {31260, 131260},
                {31268, 131268}, {31356, 131356}, {31510, 131510}, {31692, 131692}, {32026, 132026}, {32205, 132205},
                {32212, 132212}, {32376, 132376}, {32583, 132583}, {33043, 133043}, {33085, 133085}, {33098, 133098},
                {33205, 133205}, {33243, 133243}, {33310, 133310}, {33448, 233448}, {33454, 133454}, {33468, 133468},
                {33618, 133618}, {33750, 133750}, {33782, 133782}, {33857, 133857}, {33918, 133918}, {34222, 134222},
                {34297, 134297}, {34385, 134385}, {34398, 134398}, {34578, 134578}, {34621, 134621}, {34687, 134687},
                {34759, 134759}, {34870, 134870}, {34894, 134894}, {35104, 135104}, {35126, 135126}, {35193, 135193},
                {35321, 135321}, {35333, 135333}, {35710, 135710}, {35883, 135883}, {35939, 135939}, {35976, 135976},
                {35981, 135981}, {36075, 136075}, {36147, 136147}, {36251, 136251}, {36303, 136303}, {36517, 136517},
                {36621, 136621}, {36784, 136784}, {37006, 137006}, {37103, 137103}, {37243, 137243}, {37428, 137428},
                {37793, 137793}, {37935, 137935}, {38105, 138105}, {38297, 138297}, {38352, 138352}, {38424, 138424},
                {38810, 138810}, {38977, 138977}, {38995, 138995}, {39180, 139180}, {39410, 139410}, {39579, 139579},
                {39733, 139733}, {39753, 139753}, {39846, 139846}, {40163, 140163}, {40406, 140406}, {41007, 141007},
                {41213, 141213}, {41292, 141292}, {41426, 141426}, {41590, 141590}, {41734, 141734}, {41759, 141759},
                {41824, 141824}, {41864, 141864}, {42025, 142025}, {42037, 142037}, {42112, 142112}, {42434, 142434},
                {42493, 142493}, {42494, 142494}, {42592, 142592}, {42658, 142658}, {43025, 143025}, {43133, 143133},
                {43249, 143249}, {43264, 143264}, {43338, 143338}, {43342, 143342}, {43409, 143409}, {43463, 143463},
                {43609, 143609}, {43955, 143955}, {44000, 144000}, {44025, 144025}, {44053, 144053}, {44097, 144097},
                {44255, 144255}, {44310, 144310}, {44395, 144395}, {44470, 144470}, {44503, 144503}, {44613, 144613},
                {44755, 144755}, {44758, 144758}, {44796, 144796}, {44841, 144841}, {44919, 144919}, {44932, 144932},
                {45260, 145260}, {45528, 145528}, {46054, 146054}, {46256, 146256}, {46379, 146379}, {46456, 146456},
                {46589, 146589}, {46590, 146590}, {46595, 146595}, {47126, 147126}, {47150, 147150}, {47167, 147167},
                {47176, 147176}, {47234, 147234}, {47510, 147510}, {47752, 147752}, {47763, 147763}, {47810, 147810},
                {48205, 148205}, {48239, 148239}, {48498, 148498}, {48650, 148650}, {48700, 148700}, {48724, 148724},
                {48798, 148798}, {48915, 148915}, {49060, 149060}, {49161, 149161}, {49194, 149194}, {49237, 149237},
                {49328, 149328}, {49467, 149467}, {49615, 149615}, {49733, 149733}, {49847, 149847}, {49872, 149872},
                {49900, 149900}, {49928, 149928}};
        // Holds one row of 52 codes, matching the 52 entries of dealtCards.
        fixedDeals = new int[][]{{49, 61, 50, 60, 51, 59, 52, 65, 77, 66, 76, 67, 75, 68, 17, 29, 18, 28, 19, 27, 20, 33, 45,
                34, 44, 35, 43, 36, 53, 58, 54, 57, 55, 56, 69, 74, 70, 73, 71, 72, 21, 26, 22, 25, 23, 24, 37, 42, 38,
                41, 39, 40}};
        sdkVersion = Build.VERSION.SDK_INT;
        gameThread = null;
        timerActive = new boolean[7];
        keyHeld = new boolean[7];
        timerIntervals = new int[7];
        timerRemaining = new int[7];
        keyIndex = 0;
        pendingPresses = new boolean[26];
        cardVisible = new boolean[26];
        columnTimes = new long[26];
        touchOffsetX = new int[3];
        touchOffsetY = new int[3];
        touchMoved = false;
        leftSoftLabel = new StringBuffer("");
        rightSoftLabel = new StringBuffer("");
        pendingText = "";
        lastClockMinute = 0;
        canMove = new boolean[4];
        hasSequence = new boolean[4];
        pointerMoved = new boolean[4];
        pointerHeld = new boolean[4];
        pressedButton = new int[4];
        pressedCommand = new int[4];
        dragX = new int[4];
        dragY = new int[4];
        pointerStartX = new int[4];
        pointerStartY = new int[4];
        gameKeyCodes = new int[]{7, 1, 6, 20};
        bounds = new int[31];
        buttonTops = new int[31];
        buttonWidths = new int[31];
        buttonHeights = new int[31];
        buttonBaseX = new int[31];
        buttonBaseY = new int[31];
        buttonImageWidth = new int[31];
        buttonImageHeight = new int[31];
        buttonIds = new int[31];
        buttonShown = new boolean[31];
        buttonPressed = new boolean[31];
        buttonLabels = new StringBuffer[31];
        dialogItemEnabled = new boolean[16];
        annotationX = new int[16];
        annotationY = new int[16];
        annotationWidth = new int[16];
        annotationHeight = new int[16];
        annotationKind = new int[16];
        annotationFontSize = new int[16];
        annotationTexts = new String[16];
        annotationSubtexts = new String[16];
        buttonTypes = new int[7];
        calibrationOffsetX = new int[9];
        calibrationOffsetY = new int[9];
        // Nine cell centers in row-major order, from (40,40) top-left to (200,200) bottom-right,
        // spaced 80 apart. calibrationOffsetX and calibrationOffsetY have the same length of 9.
        calibrationTargets = new int[][]{{40, 40}, {120, 40}, {200, 40}, {40, 120}, {120, 120}, {200, 120}, {40, 200}, {120, 200},
                {200, 200}};
        usedConfigBits = new int[50];
        expiry = new long[15];
        pileOffsets = new int[]{24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24};
        noticeTexts = new String[20];
        // Overwrites the shared static context each time a view is built, so the most recently
        // created view's context is the one used.
        FreeCellView.appContext = context;
        surfaceHolder = getHolder();
        // Registers this view for surface created, changed and destroyed callbacks. Drawing must
        // wait until the surface exists.
        surfaceHolder.addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // SDK level 5 is where multi-touch events first appeared, so multiTouchHelper stays null on
        // older devices and any use of it must check for that.
        if (sdkVersion >= 5) {
            multiTouchHelper = new TouchHelper();
        }
    }


	@Override
	public boolean onKeyDown(int i, KeyEvent keyevent) {
		if(i == KeyEvent.KEYCODE_BACK) {
			backKeyHeld = true;
		}

		//メニューキーが押されたフラグを立てる
		if(i == KeyEvent.KEYCODE_MENU) {
			menuKeyHeld = true;
		}

		//音量アップキーが押されたフラグを立てる
		if(i == KeyEvent.KEYCODE_VOLUME_UP) {
			volumeUpHeld = true;
		}

		//音量ダウンキーが押されたフラグを立てる
		if(i == KeyEvent.KEYCODE_VOLUME_DOWN) {
			volumeDownHeld = true;
		}

		// Only a non-gamepad Back in these two states, and only when modalDialogOpen is off, asks the
		// game loop to run its exit path.
		if (state == altTitleState || state == titleState) {
			if((keyevent.getSource() & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD &&
					(keyevent.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) {
				if(i == KeyEvent.KEYCODE_BACK && !modalDialogOpen) {
					backQuitRequested = true;
				}
			}
		}

		if (!backQuitRequested) {
			// Each new key is handled once per press: a repeat of the same code is skipped until
			// onKeyUp resets lastKeyDown to -1, so holding a key does not queue it again.
			if (lastKeyDown != i) {
				if((keyevent.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
						(keyevent.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
					Log.i("MyTrace", "onKeyDown by Joystick key=" + i + ",isPrevFire=" + prevKeyWasFire);
					//戻るキーが押されている間はtrueで返す
					if(gamepadBackHeld && i == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					if(i == KeyEvent.KEYCODE_BACK) {
						gamepadBackHeld = true;
					}
					//直前が発火ボタンでなければゲームパッドの決定キーは無視する
					if (!prevKeyWasFire && i == KeyEvent.KEYCODE_DPAD_CENTER && (keyevent.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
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
						gamepadButtonUsed = true;
						break;
					default:
						break;
					}

					//発火ボタンが押されたかを記録する
					prevKeyWasFire = (i == KeyEvent.KEYCODE_BUTTON_B);

					//ボタン入力があった後は方向キーと肩・スティックボタン以外を無視する
					if (gamepadButtonUsed) {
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
			backKeyHeld = false;
		}

		//メニューキーを離したフラグを立てる
		if(i == KeyEvent.KEYCODE_MENU) {
			menuKeyHeld = false;
		}

		//音量アップキーを離したフラグを立てる
		if(i == KeyEvent.KEYCODE_VOLUME_UP) {
			volumeUpHeld = false;
		}

		//音量ダウンキーを離したフラグを立てる
		if(i == KeyEvent.KEYCODE_VOLUME_DOWN) {
			volumeDownHeld = false;
		}

		// Releasing any key allows the next press of any key, including the same one, to be
		// handled by onKeyDown.
		lastKeyDown = -1;
		if((keyevent.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
				(keyevent.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
			Log.i("MyTrace", "onKeyUp by Joystick key=" + i);
			if(i == KeyEvent.KEYCODE_BACK) {
				gamepadBackHeld = false;
			}

			if (i == KeyEvent.KEYCODE_BACK || (i == KeyEvent.KEYCODE_DPAD_CENTER && (keyevent.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)) {
				i = KeyEvent.KEYCODE_BUTTON_B; //発火ボタン
			}
		}
		clearPending(mapKeyCode(i));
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
			sleep(50);
		}

		showSplash();

		SaveData.createFileIfMissing("0", 32000);

		initData();

		buildSettingsRows();

		if ((flags & 0x10)!=0) {
			activity.setAdsDisabled(true);
		}

		loadAndroidImages();
		loadMainResources();
		releaseResources();
		enterTitleScreen();
		drawScreen();

		while (gameThread != null) {
			long frameStart = System.currentTimeMillis();

			sleep(patience);

			waitUntilReady();

			if (lastState == state) {
				;
			} else {
				lastState = state;
				canvas.invalidate(1);
			}
			updateClock();
			updateBannerRequest();
			updateBanner();
			drawPendingReward();

			// updateHighlights runs before noop in most states but after it in these two, so the
			// order of the two calls depends on state.
			if ((state!=titleState) && (state!=altTitleState)) {
				updateHighlights();
			}
			onIdle();
			runButtonAction();
			if (state == titleState || state == altTitleState) {
				updateHighlights();
			}
			if (keyLockFrames>0) {
				keyLockFrames--;
			}

			if (inputDialogResult!=0) {
				canvas.invalidate(3);
				setInputText(inputDialogResult, dialogInputText);
				inputDialogResult=0;
			}

			int ascii=findFirstPressedCode();
			if (ascii!=-1) {
				pendingPresses[ascii]=false;
				int t=mapHelpKey(ascii);
				if (t!=-1) {
					// A pending suit key is dropped, not retried, while keyLockFrames is still
					// counting down.
					if (keyLockFrames==0)
					{
						forcedMove=true;
						dispatchGameEvent(0, t);
						forcedMove=false;
					}
				}
			}

			int ltif=findFirstReleasedCode();
			if (ltif!=-1) {
				cardVisible[ltif]=false;
				forcedMove=true;
				dispatchGameEvent(1, ltif);
				forcedMove=false;
			}

			if (backQuitRequested) {
				dispatchGameEvent(3, 0);
				exitApp();
				redrawNeeded=true;
			}

			if (autoPlay2) {
				if (lastRecordLevel==0) {
					dispatchGameEvent(3, 0);
				}
				runRound();
				autoPlay2=false;
				redrawNeeded=true;
			}

			// 再描画フラッグの初期化
			if (redrawNeeded||needsRedraw) {
				redrawNeeded=false;
				needsRedraw=false;
				dispatchGameEvent(3, 0);
			}

			if (deferredRedraw) {
				deferredRedraw=false;
				flushPendingDraws();
				flushIfPending();
			}

			isHandled=false;
			if(bgmRestartPending){
				bgmRestartPending=false;
				resumeMusic();
			}

			if (canContinue) {
				canContinue=false;
				synchronized (LockHolder.lock) {
					canvas.beginDraw();
					drawButton(4,false);
					drawButton(5,false);
					drawButton(6,false);
					canvas.endDraw();
				}
			}

			// タイマー処理
			long t1 = System.currentTimeMillis();
			long timePassed = t1 - frameStart;

			int minTime = 35;

			// timerRemaining holds the remaining delay per cell. When it falls under 15 a held key reloads
			// it by timerIntervals, first raising anything below -100 to -100 so a long stall gives at
			// most one catch-up; an unheld key disables the cell. Example: delay 10, width 200
			// gives 210.
			for (int index = 0; index < 7; index++) {
				if (timerActive[index])
				{
					timerRemaining[index] -= timePassed;
					int delay = timerRemaining[index];
					if (delay < 15) {
						if (keyHeld[index])
						{
							if (delay < -100)
							{
								timerRemaining[index]=-100;
							}
							timerRemaining[index] += timerIntervals[index];
						}
						else{
							timerActive[index]=false;
						}
						inTimerCallback=true;
						dispatchGameEvent(2, index);
						inTimerCallback=false;
					}
					delay = timerRemaining[index];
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
				if (timerActive[i]) {
					timerRemaining[i]-=timePassed;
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
		if (sdkVersion >= 5) {
			j = multiTouchHelper.getAction(event);
			if(j==3){
				return true;
			}
			pointerCount = multiTouchHelper.getPointerCount(); //マルチタッチの数を返す
			pointerId = multiTouchHelper.getPointerIndex(); //タッチインデックスを返す
			multiTouchHelper.getCoordinates(xs, ys); //座標の値を配列にセットする
		}

		// タッチした位置座標定義
		for(int i=0; i<pointerCount; i++){
			// Converts screen pixels to game coordinates: remove the ad offset and the scaled
			// scroll, then divide by the scale. Example: x 300, origin 20, scroll 0, scale 2 gives
			// 140. Y is shifted up 2 more.
			xs[i] = (xs[i] - (float)adOriginX - (float)scrollX * scaleFactor) / scaleFactor - 0.0f;
			ys[i] = (ys[i] - (float)adOriginY - (float)scrollY * scaleFactor) / scaleFactor - (float)2;
			if(state != -10340){
				xs[i] = calibrateTouchX((int)xs[i]);
				ys[i] = calibrateTouchY((int)ys[i]);
			}
		}

		//ロックを解除
		int lockcnt = 0;
		// Waits 5 ms per try; after about 180 tries, roughly 0.9 s, the lock is forced open so
		// touch input cannot block for good.
		while(canvas.isLocked() == true){
			sleep(5);
			if(lockcnt++ > 180){
				// 待ちすぎた場合は強制的に解除
				Log.i("MyTrace", "Force unlock!!!");
				canvas.forceUnlock();
			}
		}

		// イベントを渡す
		int cnt = 0;
		// A rejected event is retried up to about four times, 25 ms apart, and then dropped.
		while(dispatchTouch(j, pointerId, pointerCount, xs, ys) == false){
			sleep(25);
			if(cnt++ > 2){
				break;
			}
		}

		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		this.trackballDx = event.getX();
		this.trackballDy = event.getY();
		switch (event.getAction()) {
		case 0:
			this.trackballPressed = true;
			markPending(1);
			break;
		case 1:
			this.trackballPressed = false;
			clearPending(1);
			break;
		case 2:
			// 移動量の大きい方向を取る
			int k = 0;
			// The larger axis wins; on equal magnitude the vertical direction is used, and zero
			// motion gives direction 0.
			if (Math.abs(this.trackballDx) > Math.abs(this.trackballDy)) {
				if (this.trackballDx > 0.0F)
					k = 5;
				else if (this.trackballDx < -0.0F)
					k = 4;
			}
			else if (this.trackballDy > 0.0F){
				k = 3;
			}
			else if (this.trackballDy < -0.0F){
				k = 2;
			}
			int m;
			long l = System.currentTimeMillis();
			// Repeating the same direction shortens the interval, clamped at 25 ms, so n grows as
			// moves come faster. Example: 50 ms gives 1 + 100 / 50 = 3, and 1000 ms gives 1.
			if (k == this.lastTrackballDirection) {
				m = (int)(l - this.lastTrackballTime);
			}
			else {
				m = 1000;
			}
			if (m <= 25){
				m = 25;
			}
			int n = 1 + 100 / m ;
			if (onFlingEvent(k, this.trackballDx, this.trackballDy, n)) {
				this.lastTrackballDirection = k;
				this.lastTrackballTime = l;
			}
			else {
				this.lastTrackballTime = l;
				// When the fling is not taken, a discrete move is queued at most once per 100 ms.
				if (l - this.lastTrackballStepTime > 100L) {
					queueAction(k);
					this.lastTrackballDirection = k;
					this.lastTrackballStepTime = l;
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


	/**
	 * Paints the whole screen for the current state in one frame. Called outside any frame
	 * (handleCommand modes 0/3, setInputText, boot). States 6 and 8 are the network steps: they
	 * show "connecting", do the request and then paint the result state (7 or 10).
	 */
	private void drawScreen() {
		if (canvas == null) {
			return;
		}
		if (state == 6 || state == 8) {
			synchronized (LockHolder.lock) {
				canvas.beginDraw();
				showConnecting();
				canvas.endDraw();
			}
			if (state == 6) {
				// Registers (or only reads) the net ranking; the result goes to netRankingResult
				registerNetRanking();
			} else {
				// Sends the comment typed for the registered score; confirmType is the state 10 message
				boolean ok = submitScore(netRegisteredScores[rankingLevel], rankingLevel, inputText == null ? "" : inputText, rankingLevel);
				state = 10;
				confirmType = ok ? 1 : 2;
			}
		}
		int s = state;
		// Soft keys: left = command 6, right = command 7. The painters of 12, 102-106, -10340 and
		// -4 set their own.
		switch (s) {
			case titleState:
			case altTitleState:
			case -1:
				setSoftKeyLabels("", "終了");
				break;
			case 1:
			case 2:
			case 7:
			case 10:
			case 13:
			case 14:
				setSoftKeyLabels("", "戻る");
				break;
			case 5:
				// Only levels 0 to 3 have a net ranking
				setSoftKeyLabels(rankingLevel <= 3 ? "ﾈｯﾄ" : "", "戻る");
				break;
			case 9:
				setSoftKeyLabels("", "");
				break;
			default:
				break;
		}
		synchronized (LockHolder.lock) {
			canvas.beginDraw();
			// The ended screen (-4) was drawn by exitApp and is left as it is
			if (s != -4) {
				// Drops the touch items of the previous screen; each painter registers its own
				clearTouchItems();
			}
			switch (s) {
				case titleState:
				case altTitleState:
				case -1:
					drawTitle();
					break;
				case 1:
					drawBackground();
					drawGameTypeList();
					break;
				case 2:
					drawBackground();
					drawTextCentered("成績表示", 90);
					showList(levelNames, 108, levelCursor);
					break;
				case 5:
				case 7:
					drawRankingScreen();
					break;
				case 9:
					drawRankingScreen();
					showMessageBox("コメントを入力してください");
					break;
				case 10:
					drawRankingScreen();
					showMessageBox(confirmType == 1 ? "登録しました" : confirmType == 2
							? "通信に失敗しました" : "登録を中止しました");
					break;
				case 12:
					showHelp();
					break;
				case 13:
					drawOptions();
					break;
				case 14:
					// The question is drawn over the screen it came from: 1 for type 2, else 5/7
					if (confirmType == 2) {
						drawBackground();
						drawGameTypeList();
					} else {
						drawRankingScreen();
					}
					drawConfirmBox(confirmType == 0 ? "ネットランキングに\n接続しますか？"
							: confirmType == 1 ? "ネットランキングに\nコメントを登録しますか？"
							: "保存したゲームは消えます。\n新しく始めますか？");
					break;
				case 102:
				case 103:
				case 104:
				case 105:
				case 106:
					drawSubScreen();
					break;
				case -10340:
					drawCalibration();
					break;
				default:
					break;
			}
			canvas.endDraw();
		}
	}

	/**
	 * Timer slot n fired (handleCommand mode 2). Slot 0 every 100 ms: title key guard and
	 * auto-repeat of a held direction. Slot 1 every second: play clock and blink phase. Slot 2
	 * (300 ms): end of the double-confirm window. Setting redrawNow makes handleCommand redraw.
	 */
	private void onTimer(int slot) {
		switch (slot) {
			case 0:
				// Title keys are taken only from the second tick on (titleStep >= 2), so a key
				// left over from start-up does not act on the title.
				if (state == titleState && titleStep < 2) {
					titleStep++;
				}
				// ticksSinceCommand counts ticks since the last key command (handleCommand resets it).
				// A direction still held after 400 ms repeats every 100 ms: a touch arrow
				// (touchArrowHeld, see updateHeldKey) or a key (lastKeyDown is -1 after onKeyUp).
				ticksSinceCommand++;
				if (ticksSinceCommand >= 4 && 2 <= lastKeyCommand && lastKeyCommand <= 5 && keyLockFrames == 0
						&& (touchArrowHeld || lastKeyDown != -1) && (activeTasks & (1 << lastKeyCommand)) != 0) {
					if (!handleKey(0, lastKeyCommand)) {
						handleKeyInState(lastKeyCommand);
						redrawNow = true;
					}
				}
				break;
			case 1:
				updateTimer();
				blink = !blink;
				// Blinking texts: "TAP SCREEN!" and the new-record rows of the records screen
				if ((state == titleState && !titleMenuShown) || (state == 5 && (newMinMovesRecord || newStreakRecord))) {
					redrawNow = true;
				}
				break;
			case 2:
				moveConfirmPending = false;
				stopTimer(2);
				break;
			default:
				break;
		}
	}

	/**
	 * A command was pressed (key, trackball or touch button). The loop reads pendingPresses through
	 * findFirstPressedCode; activeTasks holds the pressed bits for getHeldKeys. Codes outside
	 * 1..25 (mapKeyCode gives -1 for unmapped keys) are ignored.
	 */
	private void markPending(int code) {
		if (code < 1 || code > 25) {
			return;
		}
		pendingPresses[code] = true;
		activeTasks |= 1 << code;
		// A press cancels a timed release still pending for the same code
		columnTimes[code] = 0;
	}

	/**
	 * A command was released: cardVisible is read by findFirstReleasedCode (dispatchGameEvent(1, code)).
	 * Same as releaseExpired does for a timed release.
	 */
	private void clearPending(int code) {
		if (code < 1 || code > 25) {
			return;
		}
		cardVisible[code] = true;
		activeTasks &= ~(1 << code);
		columnTimes[code] = 0;
	}

	/**
	 * One-shot command: a press now and a release about 100 ms later (releaseExpired).
	 */
	private void queueAction(int code) {
		if (code < 1 || code > 25) {
			return;
		}
		markPending(code);
		columnTimes[code] = System.currentTimeMillis() + 100;
	}

	/**
	 * Boot step after the resources are loaded: go to the title ("TAP SCREEN!" first), lay out
	 * the buttons and draw the margins. The following drawScreen paints the title itself.
	 */
	private void enterTitleScreen() {
		state = titleState;
		titleMenuShown = false;
		titleStep = 0;
		titleMenuCursor = 0;
		setupButtons();
	}

	/**
	 * Loop request (bgmRestartPending): start the BGM again, e.g. after the app was in the background or
	 * an ad stopped it (stopSound).
	 */
	private void resumeMusic() {
		if (bgmPlayer != null) {
			updateSound(true);
		}
	}

	/**
	 * Called by resetInputState when returning from an ad or from the background: presses and
	 * touches made before are dropped, pressed buttons are drawn released, and the loop is asked
	 * to restart the BGM.
	 */
	private void releaseAllInput() {
		touchArrowHeld = false;
		lastKeyDown = -1;
		ticksSinceCommand = 0;
		clearFlags();
		pressedListRow = -1;
		touchedItem = -1;
		synchronized (LockHolder.lock) {
			canvas.beginDraw();
			for (int i = 0; i < pressedButton.length; i++) {
				if (pressedButton[i] != -1) {
					drawButton(pressedButton[i], false);
					pressedButton[i] = -1;
				}
				canMove[i] = false;
				pointerHeld[i] = false;
			}
			canvas.endDraw();
		}
		bgmRestartPending = true;
	}

	public void setApp(FreeCell app) {
		activity = app;
	}

	/**
	 * Tablet: in the 400x240 layout the buttons are made smaller (see isCompact). Logged by
	 * FreeCell as isTabletAts; safe before the surface exists.
	 */
	public boolean isTabletDevice() {
		return FreeCell.isTablet;
	}

	/**
	 * The 83% button layout (layoutScale): on a tablet in the 400x240 layout, where addItem also
	 * pulls the buttons towards the side edges.
	 */
	private boolean isCompact() {
		return isTabletDevice() && !portraitLayout;
	}

	/**
	 * Buttons drawn over the board (flag 0x400: no pad background) are translucent.
	 */
	private int buttonAlpha() {
		return (flags & 0x400) != 0 ? 160 : 255;
	}

	/**
	 * Button 19 (button arrangement) shares its place with button 18 (10-key operation), which is
	 * shown on devices with hardware keys.
	 */
	private boolean canRotateButtons() {
		return !hasHardwareKeys;
	}

	/**
	 * x of option keys 7..10 moved into the top strip, in two columns right of keys 5/6 at x 4:
	 * 7 and 9 at x 52, 8 and 10 at x 92.
	 */
	private int subKeyX(int slot, int pos) {
		return (slot == 7 || slot == 9) ? 52 : 92;
	}

	/**
	 * Extra size for touch targets; none on devices driven by hardware keys.
	 */
	private int touchPadding(int value) {
		return hasHardwareKeys ? 0 : value;
	}

	/** Value of the "時計表示" setting row (flag 0x1: clock shown). */
	private String getClockSettingText() {
		return (flags & 0x1) != 0 ? "表示する" : "しない";
	}

	/** Value of the "サブキー位置" setting row (flag 0x4: keys 7..10 in the bottom strip, see setupButtons). */
	private String getSubKeyPositionText() {
		return (flags & 0x4) != 0 ? "下" : "上";
	}


	// Generator of the deal, apart from `random` (which only draws the seeds of random deals), so
	// that the same seed always gives the same deal.
	private Random dealRandom = new Random();

	// Seeds the deal generator: a random deal's dealSeed, or a fixed problem's number (remapped
	// through dealSeeds).
	private void setSeed(long seed) {
		dealRandom.setSeed(seed);
	}

	// Next value of the deal generator, any int (randomIndex folds the sign).
	private int nextRandom() {
		return dealRandom.nextInt();
	}

	// Card 0..51 for takeCard: index -1 draws one not dealt yet (dealtCards[c] == 0), any other
	// index is taken as it is.
	private int cardIndex(int index) {
		if (index >= 0) {
			return index;
		}
		int card;
		do {
			card = randomIndex(52);
		} while (dealtCards[card] != 0);
		return card;
	}

	// Deals the current problem again (same seed, or the same fixed number in mode 4, since
	// gameCounted is false on a retry) or the one set up by the caller, and enters play (state 102).
	private void startGame() {
		deal();
		enterPlayState();
	}

	// No undo action exists; the history is only whether a move was made since the deal, which
	// shows or hides button 4.
	private void saveUndo(int from, int to) {
		undoAvailable = true;
	}

	private void clearUndo() {
		undoAvailable = false;
	}

	// Free spaces for a multi-card move: empty free cells (112; 255 is the unusable cell of mode 1)
	// plus empty columns. tryMove allows this many onto an empty column and one more onto a card.
	private int maxMovableCards() {
		int spaces = 0;
		for (int i = 0; i < 4; i++) {
			if (freeCells[i] == 112) {
				spaces++;
			}
		}
		for (int col = 0; col < 8; col++) {
			if (countRow(col) == 0) {
				spaces++;
			}
		}
		return spaces;
	}

	// Second confirm while holding: moves the held cards (srcType, srcIndex, selectedCount) to the
	// cursor (cursorRow, columnCursor or cellCursor). The selection is dropped whether or not the
	// move is legal.
	private void placeSelection() {
		selecting = false;
		moveConfirmPending = false;
		setInputMode(0);
		setRepeatMode(0);
		tryMove();
		repaintAll();
	}

	// Sets the held selection to count cards of source kind (0 column, 1 free cell); count 0 drops
	// it and puts the keys back to normal.
	private void selectCard(int kind, int count) {
		srcType = kind;
		selectedCount = count;
		selecting = count > 0;
		moveConfirmPending = false;
		if (!selecting) {
			setInputMode(0);
			setRepeatMode(0);
		}
	}

	// Renders the board image again and asks the loop for a redraw.
	private void repaintAll() {
		renderBoardImage(0, 0);
		redrawNeeded = true;
	}

	// Vertical pitch of the cards in column col: 18 px, less for a long column so that its last
	// card (30 px tall) still ends above y 240 (the column starts at y 60).
	private int getCardSpacing(int col) {
		int length = countRow(col);
		if (length <= 1) {
			return 18;
		}
		return Math.min(18, 150 / (length - 1));
	}

	// First step of renderBoardImage: the table background of the board image.
	private void drawTableBackground() {
		painter.setColor(Color.rgb(0, 96, 48));
		painter.fillRect(0, 0, 240, 240);
		painter.drawImage(baseGifImage, 0, 0);
	}

	// Board screen (state 102), inside an open frame: the board image, the held cards dimmed, the
	// key cursor (Finger.gif), the play time (left) and the move count (right) above the cells.
	private void drawGame() {
		renderBoardImage(0, 0);
		painter.drawImage(offscreenImage, 0, 0);
		if (selecting) {
			if (srcType == 0) {
				drawCardRow(srcIndex, selectedCount);
			} else {
				dimCards = true;
				drawCard(srcIndex * 28 + 1, 24, freeCells[srcIndex]);
				dimCards = false;
			}
		}
		int x;
		int y;
		if (cursorRow == 0) {
			x = columnCursor * 29 + 5;
			y = getColumnBottomY(columnCursor);
		} else {
			// Positions 4 to 7 are the home piles.
			x = cellCursor < 4 ? cellCursor * 28 + 1 : (cellCursor - 4) * 28 + 130;
			y = 24;
		}
		painter.drawImage(cursorSprite, x + 5, y + 14);
		drawDigits(formatTime(playTimeMillis / 1000), 2, 5);
		// Move.gif is a digit sheet like Time.gif, in the move counter's colour.
		String moves = "" + moveCount;
		ImageBuffer timeDigits = digitsImage;
		digitsImage = moveDigitsImage;
		drawDigits(moves, 238 - moves.length() * 10, 5);
		digitsImage = timeDigits;
		drawControlModeBadge();
	}

	// Board part of a relayout (setupButtons): the board when a game is on screen. Other screens
	// are painted by the full redraw that follows the relayout.
	private void drawBoard() {
		if (state == 102) {
			drawGame();
		}
	}

	// Win: shows Congra.gif over the board with the time and moves, records the score
	// (10000 - 10 * seconds) in the mode's table and the statistics, saves, waits for a key and
	// goes to the result screen (state 5) of the mode.
	private void onGameCleared() {
		int level = dealtMode;
		int seconds = playTimeMillis / 1000;
		selecting = false;
		moveConfirmPending = false;
		painter.beginDraw();
		drawGame();
		painter.drawImage(congraImage, 40, 88);
		drawCenteredText(formatTime(seconds) + "  " + moveCount + "\u624b", 126, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		painter.endDraw();
		resultCode = saveScoreRecord(10000 - seconds * 10, level);
		hasNewRecord = 1 <= resultCode && resultCode <= 5;
		totalWins[level]++;
		// Only a first attempt (gameCounted) adds to the first-attempt wins and the streak.
		newStreakRecord = false;
		if (gameCounted) {
			firstPlayWins[level]++;
			firstPlayStreak[level]++;
			if (firstPlayStreak[level] > bestFirstPlayStreak[level]) {
				bestFirstPlayStreak[level] = firstPlayStreak[level];
				newStreakRecord = true;
			}
		}
		newMinMovesRecord = moveCount < minMoveCounts[level];
		if (newMinMovesRecord) {
			minMoveCounts[level] = moveCount;
		}
		if (level == 4) {
			setPackedValue(gameNumber, 2);
		}
		// The won deal is not counted as a loss by the next deal, nor as a first attempt again,
		// and there is no game left to continue.
		gameMoved = false;
		gameCounted = false;
		hasSavedGame = false;
		saveGame();
		rankingLevel = level;
		levelCursor = level;
		netRegistrable = netRegisteredScores[level] < highScores[level][0];
		waitForKeyPress();
		state = 5;
	}

	// Ranking "&score=" value. The server's check is not in the code; the score goes as its
	// decimal text (-1 = fetch only).
	private String generateCode(int score) {
		return String.valueOf(score);
	}

	// Swaps a and b everywhere in text in one pass (a chain of one-way replaces cannot swap).
	private String exchangeChars(String text, String a, String b) {
		StringBuffer buf = new StringBuffer();
		int i = 0;
		while (i < text.length()) {
			if (text.startsWith(a, i)) {
				buf.append(b);
				i += a.length();
			} else if (text.startsWith(b, i)) {
				buf.append(a);
				i += b.length();
			} else {
				buf.append(text.charAt(i));
				i++;
			}
		}
		return buf.toString();
	}

	// Puts pointer's touch point at (x, y) (-1 = none) and forgets the button it pressed, so a
	// touch begun on the old layout neither acts on nor highlights the new one.
	private void updateCursor(int x, int y, int pointer) {
		dragX[pointer] = x;
		dragY[pointer] = y;
		pressedButton[pointer] = -1;
		canMove[pointer] = x >= 0;
	}


	// True once this run has started the fetch of the mini-notice texts (prepareNotice).
	private boolean noticeFetched;
	// Reply of that fetch, handed from the fetch thread to the game thread; null = none waiting.
	private volatile String infoReply;

	/**
	 * Opens the in-game menu (state 103): the info panel and the pause menu list (drawGameInfo).
	 * The cursor (gameMenuCursor, the 3rd argument of showMenuBox there) starts on menuOption, which
	 * the board keys '1' and '2' preset to "別の問題" / "別のモード" and the ﾒﾆｭｰ soft key to the
	 * first item (it then goes on to state 105). type goes to subMenuIndex; -1 would hide the back
	 * soft key.
	 */
	private void openMenu(int type) {
		moveConfirmPending = false;
		subMenuIndex = type;
		displayTexts = helpTexts;
		gameMenuCursor = menuOption;
		state = 103;
	}

	/**
	 * Keys of the in-game menu (states 103 and 105). Up/down move the cursor with wrap, confirm
	 * runs the item under it, '1', '2' and '#' run items 0 to 2 (the shortcuts in their labels),
	 * and back returns to the board.
	 */
	private void handleMenuKey(int key) {
		int count = displayTexts.length;
		int item;
		switch (key) {
			case 1:
				item = gameMenuCursor;
				break;
			case 2:
				gameMenuCursor = gameMenuCursor > 0 ? gameMenuCursor - 1 : count - 1;
				return;
			case 3:
				gameMenuCursor = gameMenuCursor < count - 1 ? gameMenuCursor + 1 : 0;
				return;
			case 7:
				if (subMenuIndex != -1) {
					// The clock does not run in state 103, so it restarts from now.
					lastClockTickTime = System.currentTimeMillis();
					state = 102;
				}
				return;
			case 9:
				item = 0;
				break;
			case 10:
				item = 1;
				break;
			case 19:
				item = 2;
				break;
			default:
				return;
		}
		gameMenuCursor = item;
		switch (item) {
			case 0:
				// Another problem of the same mode: the fixed mode asks for the number (state 104,
				// back returns to state 103), the others deal a new random game.
				rankingLevel = gameMode;
				startGame(false);
				return;
			case 1:
				// Another mode: the mode list, with its cursor on the mode being played
				rankingLevel = gameMode;
				state = 1;
				return;
			case 2:
				saveGameAndNotify();
				lastClockTickTime = System.currentTimeMillis();
				state = 102;
				return;
			case 3:
				hasSavedGame = true;
				saveGame();
				state = titleState;
				return;
			case 4:
				hasSavedGame = true;
				saveGame();
				exitApp();
				return;
			default:
				return;
		}
	}

	/**
	 * Any key on the resume screen (state -3): back to the board while a dealt game still has cards
	 * outside the home cells, else to the title. The clock restarts from now, so the time away is
	 * not counted.
	 */
	private void closeResumeScreen() {
		if (cardsLeft > 0) {
			lastClockTickTime = System.currentTimeMillis();
			state = 102;
		} else {
			state = titleState;
		}
	}

	/**
	 * Pointer 0 went down on row `row` of the list drawn by drawListItems: the cursor of that list
	 * moves there. The release confirms it (onPointerRelease), and the pressed row is drawn
	 * yellow meanwhile (getSelectedIndex).
	 */
	private void onListRowPressed(int row) {
		switch (state) {
			case titleState:
				titleMenuCursor = row;
				break;
			case 1:
				rankingLevel = row;
				break;
			case 2:
				levelCursor = row;
				break;
			case 103:
			case 105:
				gameMenuCursor = row;
				break;
			default:
				break;
		}
	}

	/**
	 * The list row pointer 0 is pressing (set by onTouchDown/onTouchMove), -1 if none.
	 */
	private int getSelectedIndex() {
		return pressedListRow;
	}

	/**
	 * Last step of showDialog, after the list's rows and owner state are stored. A pressed-row
	 * highlight survives the redraw only while pointer 0 is still down, so no row stays yellow
	 * after a release.
	 */
	private void dropStaleRowPress() {
		if (!canMove[0]) {
			pressedListRow = -1;
		}
	}

	/**
	 * A touch on a value box of the settings dialog (runModalDialog; drawSettingRow registers row + 7):
	 * the row's setting changes at once and the dialog is drawn again with the new value.
	 */
	private void selectMenuItem(int item) {
		int row = item - 7;
		if (!modalDialogOpen || !settingsDialogMode || row < 0 || row >= settingRowCount) {
			return;
		}
		handleMenuAction(row);
		// Calibration (calibrationRequested) and the reward offer (autoPlay2) close the dialog instead.
		if (!calibrationRequested && !autoPlay2) {
			drawDialog();
		}
	}

	/**
	 * List without a box, centred, with the cursor on item `cursor` (title menu, records level
	 * list). On the title, item 1 (続きから) is grey while there is no saved game, as its touch row
	 * is disabled in drawListItems.
	 */
	private void showList(String[] items, int top, int cursor) {
		boolean[] enabled = new boolean[items.length];
		for (int i = 0; i < items.length; i++) {
			enabled[i] = i != 1 || state != titleState || hasSavedGame;
		}
		drawList(items, (240 - maxTextWidth(items)) / 2 - 24, top, cursor, enabled);
	}

	/**
	 * Boxed list centred horizontally at `top`, cursor on item `cursor`. The box leaves room for
	 * the cursor (24 px left of the text) and the same margin on the right.
	 */
	private void showMenuBox(String[] items, int top, int cursor, boolean[] enabled) {
		int width = maxTextWidth(items) + 44;
		drawListBox(items, (240 - width) / 2, top, cursor, width, enabled);
	}

	/**
	 * List cursor left of a row whose text top is y: MenuArrow.gif (12x12), or a yellow triangle
	 * when the image is missing.
	 */
	private void drawCursor(int x, int y) {
		if (menuArrowImage != null) {
			painter.drawImage(menuArrowImage, x, y);
		} else {
			drawArrow(x + 1, y + 6, Color.rgb(255, 255, 0), 1);
		}
	}

	/**
	 * Icons 3 and 4 are the left and right arrows beside a selected row (drawArrowAt), yellow, or
	 * grey while they do not act. The icon box is 20x14 at (x, y); other icons draw nothing.
	 */
	private void drawIcon(int x, int y, int icon, boolean dimmed) {
		int color = dimmed ? Color.rgb(96, 96, 96) : Color.rgb(255, 255, 0);
		if (icon == 3) {
			drawArrow(x + 13, y + 7, color, 0);
		} else if (icon == 4) {
			drawArrow(x + 5, y + 7, color, 1);
		}
	}

	/**
	 * Marks that the current screen shows left/right arrows (addLabel's horizontal arrows, a
	 * selected menu item). resetState/resetTouchState clear it with the screen's touch items.
	 */
	private void beginArrows() {
		arrowsState = state;
		dragging = true;
	}

	/**
	 * The yes/no box of the reward offer (runRound): the text above はい/いいえ, はい highlighted
	 * while answerYes is set. At least 140 px wide, so both choices (x 80 and 132) sit inside.
	 */
	private void drawMessageBox(String text) {
		int width = textWidth(text) + 24;
		drawMessageBox(text, 0, width < 140 ? 140 : width, answerYes);
	}

	/**
	 * Game-number input (state 104), after drawSubScreen has drawn the page background: the
	 * number being chosen, its record and the keys. Arrow entries (kinds 3-6: ←, →, ↑, ↓) and an
	 * OK entry (kind 2) let it be used by touch in layouts without a pad.
	 */
	private void drawDetail() {
		int number = gameNumberHigh * 10 + gameNumberLow + 1;
		int white = Color.rgb(255, 255, 255);
		int black = Color.rgb(0, 0, 0);
		drawTextCentered(gameTypeNames[gameTypeNames.length - 1], 15);
		drawGradientPanel(20, 34, 200, 88);
		int font = painter.getFontSize();
		painter.setFontSize(16);
		drawCenteredText("No." + number, 66, white, black);
		painter.setFontSize(font);
		String status;
		int color = white;
		switch (getPackedValue(number)) {
			case 1:
				status = "\u6311\u6226\u6e08\u307f";
				break;
			case 2:
				status = "\u30af\u30ea\u30a2\u6e08\u307f";
				color = Color.rgb(255, 255, 0);
				break;
			default:
				status = "\u672a\u6311\u6226";
				break;
		}
		if (returnState == 102 && number == gameNumber) {
			status = status + "\uff08\u30d7\u30ec\u30a4\u4e2d\uff09";
		}
		drawCenteredColored(status, 128, color);
		drawTextCentered("\u2191\u2193:1\u305a\u3064\u3000\u2190\u2192:10\u305a\u3064", 152);
		drawTextCentered("1/3\u30ad\u30fc:100\u305a\u3064", 168);
		drawTextCentered("2\u30ad\u30fc:\u672a\u30af\u30ea\u30a2\u306e\u554f\u984c\u3078", 184);
		clearTouchItems();
		addLabel(106, 40, 5, true);
		addLabel(106, 88, 6, true);
		addLabel(40, 64, 3, true);
		addLabel(180, 64, 4, true);
		addOkButton(212, 64);
	}

	/**
	 * Portrait pad (flag 0x400 clear): a dark cross-shaped plate behind pad buttons 0 to 4, taken
	 * from the button rectangles. The buttons themselves are drawn over it later in setupButtons.
	 */
	private void drawArrowPad() {
		int up = findButtonIndex(0);
		int down = findButtonIndex(1);
		int left = findButtonIndex(2);
		int right = findButtonIndex(3);
		if (up < 0 || down < 0 || left < 0 || right < 0) {
			return;
		}
		int color = Color.rgb(24, 24, 24);
		fillRect(bounds[up] - scrollX - 2, buttonTops[up] - scrollY - 2, buttonWidths[up] + 4,
				buttonTops[down] + buttonHeights[down] - buttonTops[up] + 4, color);
		fillRect(bounds[left] - scrollX - 2, buttonTops[left] - scrollY - 2,
				bounds[right] + buttonWidths[right] - bounds[left] + 4, buttonHeights[left] + 4, color);
	}

	/**
	 * Opens a one-off frame for a notice drawn outside the frame loop (saveGameAndNotify, the tryMove
	 * warning); flushIfPending closes it and shows the notice. Returns false when a frame is
	 * already open, which then shows the notice when it ends.
	 */
	private boolean startOnce() {
		if (pendingFlush || painter.isLocked()) {
			return false;
		}
		painter.beginDraw();
		pendingFlush = true;
		return true;
	}

	/**
	 * Closes the tryMove warning: the frame opened by startOnce (= startOnce) is closed if it is
	 * still open, and the loop paints the board again without the box.
	 */
	private void endDialog() {
		flushIfPending();
		redrawNeeded = true;
	}

	/**
	 * Draws soft keys 5 and 6 again when updateSoftKeyLabel changed their labels. Inside an open frame
	 * it only draws; otherwise it brackets the drawing in a frame of its own, under the lock the
	 * UI thread takes for touches.
	 */
	private void flushPendingDraws() {
		if (!titleTextDirty && !rankTitleDirty) {
			return;
		}
		synchronized (LockHolder.lock) {
			boolean open = canvas.isLocked();
			if (!open) {
				canvas.beginDraw();
			}
			if (titleTextDirty) {
				titleTextDirty = false;
				drawButton(5, false);
			}
			if (rankTitleDirty) {
				rankTitleDirty = false;
				drawButton(6, false);
			}
			if (!open) {
				canvas.endDraw();
			}
		}
	}

	/**
	 * Outer filter of the soft-key labels, after menuLabel has swapped 終了 for メニュー. No other
	 * label changes are made, so the label passes unchanged (null would leave the key as it is).
	 */
	private String labelFor(int type, String label) {
		return label;
	}

	/**
	 * Redraws every on-screen button unpressed after the screen changed (deal: screen 1, the
	 * board), so buttons shown or hidden for the new screen are drawn or wiped.
	 */
	private void updateButtons(int screen) {
		synchronized (LockHolder.lock) {
			boolean open = canvas.isLocked();
			if (!open) {
				canvas.beginDraw();
			}
			for (int i = 0; i < buttonSlotCount; i++) {
				drawButton(buttonIds[i], false);
			}
			if (!open) {
				canvas.endDraw();
			}
		}
	}

	/**
	 * Waits n frames of 15 ms (autoMoveToHome: 20 frames after each card, so the moves are seen
	 * one by one).
	 */
	private void waitFrames(int n) {
		sleep(n * 15);
	}

	/**
	 * End of the net ranking request (registerNetRanking, state 6): show its result, state 7, where
	 * netRankingResult tells success (1/0) from failure (-1), and have the loop paint it.
	 */
	private void showRankingResult() {
		state = 7;
		redrawNeeded = true;
	}

	/**
	 * First step of showNotice (title mini notice). Once a run, when a new month has begun or a
	 * refresh is due (paused), getinfo.php is fetched on a thread of its own, so the title and
	 * touches are not held up; its reply is applied here on a later title draw, as updateInfo
	 * does. Missing texts become "", and the notice is suppressed while there is no text.
	 */
	private void prepareNotice() {
		int month = infoMonth();
		if (!noticeFetched && (month != infoDate || paused)) {
			noticeFetched = true;
			final String url = infoUrl();
			new Thread(new Runnable() {
				@Override
				public void run() {
					infoReply = fetchText(url);
					needsRedraw = true;
				}
			}).start();
		}
		String reply = infoReply;
		if (reply != null) {
			infoReply = null;
			storeInfo(split('|', reply), month);
		}
		boolean empty = true;
		for (int i = 0; i < noticeTexts.length; i++) {
			if (noticeTexts[i] == null) {
				noticeTexts[i] = "";
			}
			// Even entries are the texts, odd ones their links.
			if (i % 2 == 0 && noticeTexts[i].length() > 0) {
				empty = false;
			}
		}
		noticeSuppressed = empty;
	}


	// Key input mode set by the play code: 2 while cards are held or a move waits for its second
	// confirm, 0 otherwise.
	private int inputMode;
	// Layout button (13-16, 18-20) released on the touch thread, acted on by the game thread in
	// runButtonAction; -1 = none.
	private volatile int pendingButton = -1;

	/**
	 * Edge-tap assistance for a touch x (down, move and up): the active helper pulls a tap that
	 * follows an edge tap quickly onto the edge area. onPointerMove and onPointerUp use it.
	 */
	private int toViewX(int x) {
		return adjustAltEdgeTouchX(adjustEdgeTouchX(x));
	}

	/**
	 * y counterpart of toViewX. The layouts have no button strip along a top or bottom edge that
	 * needs the help, so y passes through unchanged.
	 */
	private int toViewY(int y) {
		return y;
	}

	/**
	 * First chance at a new pointer. While a message waits for a key (waitForKeyPress), the tap
	 * only answers it: the wait already sees the pointer go down, and nothing under the message
	 * may be pressed as well, nor by the tap's move or release (handleDrag, handleBoardRelease).
	 */
	private boolean onDialogTap(int x, int y, boolean inside) {
		if (waitingForKey) {
			touchInside = false;
		}
		return waitingForKey;
	}

	/**
	 * Pointer 0 down with no menu, help or dialog open. On the game board the touched card or cell
	 * takes the cursor (moveCursorToTouch; the release confirms it). On the title, while "TAP SCREEN!"
	 * shows, a tap on the board opens the menu as the confirm key does. A tap on the mini notice
	 * is left to updateBanner, which opens its link.
	 */
	private boolean onOverlayTap(int x, int y, boolean inside) {
		if (moveCursorToTouch(x, y, inside)) {
			return true;
		}
		if (state != titleState || titleMenuShown || !inside || y < 0 || y >= 240) {
			return false;
		}
		if (bannerShowing && isInRect(bannerX, bannerX + bannerWidth, bannerY, bannerY + bannerHeight, x, y)) {
			return false;
		}
		queueAction(1);
		return true;
	}

	/**
	 * Whether (x, y) on the board is a menu button. No layout puts one on the board: the menu
	 * soft key (button 6, "メニュー"/"ﾒﾆｭｰ") lies off the board and onTouchDown presses it like
	 * any other button.
	 */
	private boolean isMenuButton(int x, int y) {
		return false;
	}

	// A tap (1) on a menu button: the right soft key's command, which opens the menu.
	private void onMenuButton(int pressed) {
		if (pressed == 1) {
			queueAction(7);
		}
	}

	/**
	 * Release of pointer idx. The button it held is drawn up and its command released; buttons
	 * 13-16 and 18-20 act now, on the game thread. For pointer 0, a list row or dialog entry
	 * still under the finger is confirmed, and a tap that hit nothing goes to handleTap
	 * (calibration points, tap-anywhere screens).
	 */
	private void onPointerRelease(int x, int y, int idx) {
		// A down taken by a dialog or overlay (canMove not set) has nothing to release.
		if (!canMove[idx]) {
			return;
		}
		int button = pressedButton[idx];
		if (button != -1) {
			releaseButton(idx);
			updateHeldKey(button, idx, false);
			switch (button) {
				case 13:
				case 14:
				case 15:
				case 16:
				case 18:
				case 19:
				case 20:
					pendingButton = button;
					break;
				default:
					break;
			}
		}
		if (idx != 0) {
			return;
		}
		int row = pressedListRow;
		int item = touchedItem;
		pressedListRow = -1;
		touchedItem = -1;
		if (row != -1 && row == findTouchedDialogRow(x, y)) {
			queueAction(1);
		}
		if (item != -1) {
			canvas.beginDraw();
			drawEntry(item, false);
			canvas.endDraw();
			if (item == findTouchedEntry(x, y, true)) {
				switch (item) {
					case 0:
					case 1:
						// はい / いいえ: choose, then confirm as the dialogs' key handlers expect.
						answerYes = item == 0;
						queueAction(1);
						break;
					case 2:
						queueAction(1);
						break;
					case 3:
						queueAction(4);
						break;
					case 4:
						queueAction(5);
						break;
					case 5:
						queueAction(2);
						break;
					case 6:
						queueAction(3);
						break;
					default:
						// Rows (7 and up) were selected on the way down.
						break;
				}
			}
		}
		if (button == -1 && row == -1 && item == -1 && handleTap(x, y, true)) {
			redrawNeeded = true;
		}
	}

	/**
	 * Runs the action of the layout button released last (pendingButton); called once a frame by
	 * the game loop. changeOrientation waits on the UI thread, so it cannot run on the touch
	 * thread, and a new layout is drawn from here like every other screen.
	 */
	private void runButtonAction() {
		int button = pendingButton;
		if (button == -1) {
			return;
		}
		pendingButton = -1;
		switch (button) {
			case 20: {
				// Orientation: landscape and portrait alternate; bestScore is the saved choice.
				int next = nextModeValue(bestMoves2);
				bestScore = next;
				changeOrientation(next);
				saveConfig();
				break;
			}
			case 14:
			case 15:
			case 16:
				// Button swap: 0x40 swaps the soft keys of the alternate layout, 0x80 mirrors the
				// pad and buttons of the others (adjustSlotX, addItem).
				if (alternateLayout) {
					flags ^= 0x40;
				} else {
					flags ^= 0x80;
				}
				onOrientationChanged(bestMoves2, (int) displayWidth, (int) displayHeight);
				saveConfig();
				relayoutButtons();
				break;
			case 19:
				// Button layout: flag 0x400 puts the buttons over the board without the pad.
				flags ^= 0x400;
				saveConfig();
				relayoutButtons();
				break;
			case 18:
				// Key operation: flag 0x200 (10-key style) shows the panel without the cross pad.
				flags ^= 0x200;
				flags &= ~0x100;
				onOrientationChanged(bestMoves2, (int) displayWidth, (int) displayHeight);
				saveConfig();
				relayoutButtons();
				break;
			default:
				// 13 (Moco game): the code holds no address for it.
				break;
		}
	}

	// Lays the buttons out anew after a turn (changeOrientation) or a layout flag: the buttons of
	// the old layout go, then setupButtons adds those of the new one.
	private void relayoutButtons() {
		leftSoftLabel = new StringBuffer("");
		rightSoftLabel = new StringBuffer("");
		buttonSlotCount = 0;
		for (int i = 0; i < 31; i++) {
			buttonBaseX[i] = 0;
			buttonShown[i] = false;
			buttonPressed[i] = false;
		}
		setupButtons();
		drawScreen();
	}

	/**
	 * Key handler of the touch calibration screen (-10340). Left soft key (6): "初期化" at step 0
	 * clears the corrections, "設定" after the nine taps stores them and leaves. Right soft key
	 * (7) "戻る" leaves without saving.
	 */
	private void handleCalibrationKey(int code) {
		if (code == 6) {
			if (calibrationCount == 0) {
				for (int i = 0; i < 3; i++) {
					touchOffsetX[i] = 0;
					touchOffsetY[i] = 0;
				}
				calibrationReset = true;
				saveConfig();
			} else if (calibrationCount >= 9) {
				// Targets run row by row at 40/120/200: the x correction of a column and the y
				// correction of a row are the mean offsets of their three taps, kept within the
				// 16 px that loadConfig accepts.
				for (int i = 0; i < 3; i++) {
					int sumX = calibrationOffsetX[i] + calibrationOffsetX[i + 3] + calibrationOffsetX[i + 6];
					int sumY = calibrationOffsetY[i * 3] + calibrationOffsetY[i * 3 + 1] + calibrationOffsetY[i * 3 + 2];
					touchOffsetX[i] = Math.max(-16, Math.min(16, sumX / 3));
					touchOffsetY[i] = Math.max(-16, Math.min(16, sumY / 3));
				}
				saveConfig();
				state = previousState;
				redrawNeeded = true;
			}
		} else if (code == 7) {
			state = previousState;
			redrawNeeded = true;
		}
	}

	private void setInputMode(int mode) {
		inputMode = mode;
	}

	// 2 while cards are held (up/down change the count), 0 to end it.
	private void setRepeatMode(int mode) {
		keyRepeat = mode != 0;
	}

	/**
	 * Exit: while the game is not running its timers stop, pending input is dropped and touches
	 * reach no drag or long-press handling (busy).
	 */
	private void setRunning(boolean run) {
		busy = !run;
		if (run) {
			startTimer(0);
			startTimer(1);
			return;
		}
		for (int i = 0; i < 7; i++) {
			stopTimer(i);
		}
		clearFlags();
	}

	// Exit: stop the music and write the game and the config, so nothing is lost.
	private void shutdown() {
		stopSound();
		saveGame();
		saveConfig();
		releaseResources();
	}

	/**
	 * Leaving the records after a game: the interstitial, if one is loaded. Nothing while the
	 * ad-free reward runs (flag 0x10); FreeCell also checks adsDisabled.
	 */
	private void maybeShowAd() {
		if ((flags & 0x10) != 0) {
			return;
		}
		activity.showInterstitialIfReady();
	}

	/**
	 * The rewarded video was watched to the end (FreeCell, UI thread): slot lastRecordLevel runs
	 * for the hours setResult offered, from now. A running slot is extended, a permanent one
	 * (negative) is kept, and the end stays inside the slot's validity window (pileOffsets hours)
	 * so isTimerValid and checkRewardTimers accept it. Slot 0 is the ad-free time and turns ads off
	 * at once. drawPendingReward then shows resultTextB.
	 */
	public void recordTimeout() {
		int slot = lastRecordLevel;
		long now = System.currentTimeMillis();
		if (expiry[slot] >= 0) {
			long end = now + hours * 3600000L;
			long limit = now + pileOffsets[slot] * 3600000L - 1;
			if (end > limit) {
				end = limit;
			}
			if (end > expiry[slot]) {
				expiry[slot] = end;
			}
		}
		if (slot == 0) {
			flags |= 0x10;
			activity.setAdsDisabled(true);
		}
		pendingReward = true;
		saveConfig();
	}

	/**
	 * Layout for an orientation code (1 or -1 landscape, otherwise portrait) and the screen size,
	 * from FreeCell.createScreenView and changeOrientation. `portraitLayout` is
	 * true for the 240x368 layout. The size is kept for setupSurface (Kindle Fire uses it
	 * instead of the surface size); the button mirror (0x80) and the key panel (0x200, portrait)
	 * follow the flags, so runButtonAction calls it again when it changes them.
	 */
	public void onOrientationChanged(int orientation, int width, int height) {
		portraitLayout = orientation != 1 && orientation != -1;
		displayWidth = width;
		displayHeight = height;
		mirrorButtons = (flags & 0x80) != 0;
		keyPanelMode = portraitLayout && (flags & 0x200) != 0;
	}

	/**
	 * No game on screen (title, menus, records, closing): FreeCell then hides the always-on banner
	 * once it has shown, unless a screen requests it.
	 */
	public boolean isFinished() {
		return state < 102 || state > 106;
	}
}
