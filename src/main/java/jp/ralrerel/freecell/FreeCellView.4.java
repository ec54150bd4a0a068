package jp.ralrerel.freecell;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class FreeCellView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static GameGraphics sharedGraphics;
    private int frameCount;
    public int viewWidth;
    private boolean paused;
    private boolean calibrationWaiting;
    private int calibrationCount;
    private boolean soundEnabled;
    private int bannerX;
    private int bannerY;
    private float displayWidth;
    private int lastTouchX;
    private int bannerWidth;
    private float displayHeight;
    private int lastTouchY;
    private int bannerHeight;
    private int flingX;
    private int heldKeyValue;
    private boolean running;
    private boolean altLayout;
    private boolean bannerDismissible;
    private int flingY;
    private boolean keyHeld;
    private boolean needsRedraw;
    private boolean autoMoveEnabled;
    private boolean sleepLocked;
    private boolean calibrationUpdated;
    private boolean gameCleared;
    private boolean menuOpen;
    private long lastMoveTime;
    private int returnState;
    private int moveCount;
    private boolean dialogOpen;
    private int contentTop;
    private boolean initialOrientation;
    private boolean leftEdgeHit;
    private boolean hintShown;
    private boolean rightEdgeHit;
    private boolean timerRunning;
    private long redrawTime;
    private boolean altEdgeHit;
    private boolean undoAvailable;
    private boolean vibrationEnabled;
    private long lastLeftEdgeTime;
    private int scrollY;
    private boolean dragging;
    private boolean dealing;
    private boolean animating;
    private boolean autoPlaying;
    private long lastRightEdgeTime;
    private int selectedCard;
    private int selectedColumn;
    private boolean keyLocked;
    private boolean touchLocked;
    private boolean menuVisible;
    private long lastAltEdgeTime;
    private boolean helpVisible;
    private boolean rankingVisible;
    private long lastCenterTouchTime;
    private boolean confirmVisible;
    private boolean messageVisible;
    private boolean settingsChanged;
    private boolean saveRequested;
    private boolean loaded;
    private GameImage cardImage;
    private int bannerIndex;
    private int cardWidth;
    private boolean leftHanded;
    private boolean largeCards;
    private int cardHeight;
    private GameImage backImage;
    private int frameWait;
    private String[] messages;
    private long startTime;
    private boolean clockVisible;
    private GameImage buttonImage;
    private boolean adVisible;
    private boolean adLoaded;
    private int elapsedSeconds;
    private boolean layoutChanged;
    private GameImage numberImage;
    private int nextScreen;
    private long lastFrameTime;
    private int gameNumber;
    private boolean finished;
    private int cursorX;
    private int inputLength;
    private long bannerStartTime;
    private int cursorY;
    private int holdCount;
    private boolean bannerShowing;
    GameImage backgroundImage;
    private boolean bannerDone;
    private volatile boolean surfaceReady;
    public int orientation;
    private GameGraphics graphics;
    private int inputCursor;
    private int dragX;
    private FreeCell activity;
    public int viewHeight;
    private int listCursor;
    private int dragY;
    private int subMenuIndex;
    private int dragSource;
    private String leftLabel = "\u3000\u3000";
    private String rightLabel = "\u3000\u3000";
    private int state = -10341;
    private int[] undoBuffer;
    private int[] homeCells;
    private int[] moveHistory;
    private int[][] columns;
    private int[] freeCells;
    private final String[] menuLabels;
    private int[] columnX;
    private int[] columnY;
    private int[] cellX;
    private StringBuffer typedText;
    private StringBuffer composingText;
    private boolean[] touchDown;
    private boolean[] inputActive;
    private int[] pointerIds;
    private int[] touchX;
    private int[] touchY;
    int[] gameKeyCodes;
    private int[] buttonStates;
    private boolean[] buttonVisible;
    private boolean[] buttonPressed;
    private StringBuffer[] buttonLabels;
    private boolean[] settingFlags;
    private int[] buttonX;
    private int[] buttonY;
    private int[] settingItems;
    private int[] calibrationOffsetX;
    private int[] calibrationOffsetY;
    final int[][] calibrationTargets;
    private String[] bannerLinks;
    private GameStore gameStore;

    private void drawCenteredText(String text, int y, int color, int width) {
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
                calibrationWaiting = false;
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
        // equals returnState.
        if (findHitTarget(x, y) == -1 && this.state != returnState) {
            handleCommand(1);
            return true;
        }
        return false;
    }

    private void drawBackground() {
        graphics.drawImage(backgroundImage, 0, 0);
    }

    private void drawTextClipped(String text, int x, int y, int width) {
        drawText(clipText(text, width), x, y);
    }

    /**
     * Example: 3 cards with a spacing of 20 give 2 * 20 + 60 = 100. An empty column gives 60.
     */
    private int getColumnBottomY(int column) {
        int length = getColumnLength(column);
        if (length <= 0) {
            return 60;
        }
        length--;
        return length * getCardSpacing(column) + 60;
    }

    private void selectNextScreen() {
        nextScreen = 3;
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
        if (state != -10399 && state != 0) {
            if (bannerShowing) {
                bannerShowing = false;
                bannerDone = true;
            }
        } else {
            if (touchDown[0] && bannerShowing) {
                int x = touchX[0];
                int y = touchY[0];
                int left = bannerX;
                int right = left + bannerWidth;
                int top = bannerY;
                if (isInside(left, right, top, top + bannerHeight, x, y)) {
                    // Banner links are indexed one past bannerIndex.
                    openLink(bannerLinks[bannerIndex + 1]);
                }
            }
            // An open menu or dialog, or content scrolled to 82 px or less, hides the banner.
            if ((this.state == -10399 || bannerDismissible) && (menuOpen || dialogOpen || contentTop <= 82)) {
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
            int x = touchX[0];
            int prevX = lastTouchX;
            int weight;
            // Moves of 2 px or less on both axes leave the previous fling unchanged. Example: dx
            // 10 after 30 ms gives flingX = 10 * (100 - 30) = 700.
            if ((x - prevX > 0 ? x - prevX : -(x - prevX)) <= 2) {
                int y = touchY[0];
                int prevY = lastTouchY;
                int dy = y - prevY;
                if ((y - prevY <= 0 ? -dy : dy) > 2) {
                    weight = 100 - (int) interval;
                    flingX = (x - prevX) * weight;
                    flingY = (touchY[0] - lastTouchY) * weight;
                }
            } else {
                weight = 100 - (int) interval;
                flingX = (x - prevX) * weight;
                flingY = (touchY[0] - lastTouchY) * weight;
            }
        } else {
            flingX = 0;
            flingY = 0;
        }
        // The reference point and time are updated on every call, including when no fling is set.
        lastTouchX = touchX[0];
        lastTouchY = touchY[0];
        lastMoveTime = System.currentTimeMillis();
    }

    private void redrawBackground() {
        graphics.drawImage(backgroundImage, 0, 0);
    }

    private void drawTextInWidth(String text, int x, int y, int color, int width) {
        graphics.setColor(color);
        drawTextClipped(text, x, y, width);
    }

    // Maps an Android key code to the game's command number, -1 if none.
    private int mapKeyCode(int keyCode) {
        // Key codes 24 and 25 are the volume keys. They return -1 so the system still handles
        // them.
        if (keyCode != 24 && keyCode != 25) {
            // A custom mapping takes priority over every built-in mapping below.
            int code = mapCustomKey(keyCode);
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
        Log.i("MyTrace", "orient = " + newOrientation + " andConfigOrient = " + this.orientation);
        Configuration configuration = getResources().getConfiguration();
        this.orientation = newOrientation;
        // This is cleared before waiting, so the wait at the end only ends once the surface has
        // been recreated for the new layout.
        surfaceReady = false;
        if (!initialOrientation) {
            sleepMillis(250L);
        }
        int tries = 0;
        // Waits for pending draws for at most 50 tries of 50 ms, about 2.5 s, then continues
        // anyway.
        while (getPendingDrawCount() != 0) {
            int next = tries + 1;
            if (tries >= 50) {
                break;
            }
            sleepMillis(50L);
            tries = next;
        }
        sleepMillis(50L);
        int current = this.orientation;
        // the configuration already matches the requested orientation
        if ((current != 1 && current != -1 || configuration.orientation == 2)
                && (current == 1 || current == -1 || configuration.orientation != 2)) {
            setScreenLayout(current, (int) displayWidth, (int) displayHeight);
            if (initialOrientation) {
                FreeCell owner = this.activity;
                FreeCell.orientationPending = true;
                owner.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        FreeCellView.this.activity.applyOrientation(FreeCellView.this.orientation);
                    }
                });
                // FreeCell.orientationPending is cleared on the other side of the posted runnable.
                // This spins until then.
                while (FreeCell.orientationPending) {
                    sleepMillis(50L);
                }
            }
            applyScreenSize(getWidth(), getHeight());
        } else {
            this.orientation = newOrientation;
            // Requested orientation 1 is portrait and 0 is landscape. The layout is set now, and
            // the surface change completes the switch.
            if (newOrientation != -1 && newOrientation != 1) {
                this.activity.setRequestedOrientation(1);
            } else {
                this.activity.setRequestedOrientation(0);
            }
            setScreenLayout(this.orientation, (int) displayWidth, (int) displayHeight);
        }
        while (!surfaceReady) {
            sleepMillis(50L);
        }
        layoutChanged = true;
        // Text input and all 31 button states are reset because their positions belong to the old
        // layout.
        typedText = null;
        composingText = null;
        typedText = new StringBuffer("");
        composingText = new StringBuffer("");
        inputCursor = 0;
        inputLength = 0;
        inputActive[0] = false;
        initialOrientation = false;
        relayout();
        for (int i = 0; i < 31; i++) {
            buttonStates[i] = 0;
            buttonVisible[i] = false;
            buttonPressed[i] = false;
        }
        redrawAll();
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
                setSoftKeyLabels("", subMenuIndex == -1 ? "" : back);
                drawBackground();
                drawSubMenu();
                break;
            case 104:
                setSoftKeyLabels("", listCursor == -1 ? "" : back);
                drawBackground();
                drawDetail();
                break;
            case 105:
                setSoftKeyLabels("", "\u623b\u308b");
                drawHelp();
                break;
            default:
                break;
        }
    }

    private void drawTextRight(String text, int right, int y) {
        drawText(text, right - graphics.stringWidth(text), y);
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
            keyHeld = true;
            heldKeyValue = value;
        } else {
            keyHeld = false;
        }
    }

    private void showConnecting() {
        showMessage("\u901a\u4fe1\u4e2d\u2026");
        // Unlocking and then relocking pushes the message to the screen before the blocking work
        // that follows.
        graphics.unlock();
        graphics.lock();
    }

    private void drawTextRightColored(String text, int right, int y, int color) {
        drawTextColored(text, right - graphics.stringWidth(text), y, color);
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
        setButtonLabel(1, left);
        setButtonLabel(2, right);
        refreshButtons();
    }

    // Moves cards from the free cells and column tops to the home piles while possible.
    private void autoMoveToHome() {
        graphics.lock();
        drawGame();
        graphics.unlock();
        boolean moved;
        do {
            moved = false;
            for (int cell = 0; cell < 4; cell++) {
                // The value 112 marks an empty free cell.
                int card = freeCells[cell];
                if (card != 112 && moveToHome(card, true)) {
                    freeCells[cell] = 112;
                    moved = true;
                    break;
                }
            }
            if (!moved) {
                for (int column = 0; column < 8; column++) {
                    int length = getColumnLength(column);
                    if (length > 0) {
                        int[] cards = columns[column];
                        length--;
                        if (moveToHome(cards[length], true)) {
                            // The value 255 marks an empty column slot.
                            columns[column][length] = 255;
                            moved = true;
                            break;
                        }
                    }
                }
            }
            if (moved) {
                playEffect(0, 0);
                graphics.lock();
                drawGame();
                graphics.unlock();
                // Each move is drawn and followed by a 20-frame wait, so moves are animated one at
                // a time.
                waitFrames(20);
            }
        } while (moved);
        if (isGameCleared()) {
            onGameCleared();
        }
    }

    private void drawClippedRow(String text, int y, boolean highlighted) {
        drawTextRow(clipText(text, y), 0, y + 16, highlighted);
    }

    private void drawHighlightedText(String text, int x, int y) {
        drawOutlinedText(text, x, y, Color.rgb(170, 255, 255), Color.rgb(0, 0, 0));
    }

    private String getEncodedUserId() {
        String id = FreeCell.userId;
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
            if (changed && buttonVisible[index]) {
                synchronized (DrawLock.lock) {
                    // beginPaint and endPaint bracket the button redraw on the shared graphics.
                    sharedGraphics.beginPaint();
                    drawButton(buttonId, false);
                    sharedGraphics.endPaint();
                }
            }
        }
    }

    private void drawSettingRow(int index, int y) {
        int item = settingItems[index];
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
                label = "\u753b\u9762\u30b9\u30ea\u30fc\u30d7" + (sleepLocked ? "(#)" : empty);
                value = getSleepSettingText();
                break;
            case 3:
                value = getNavigationBarText();
                label = "\uff85\uff8b\uff9e\uff79\uff9e\uff70\uff7c\uff6e\uff9d\uff8a\uff9e\uff70";
                break;
            case 4:
                label = "\u30bf\u30c3\u30c1\u4f4d\u7f6e";
                value = "\u8abf\u6574\u3059\u308b";
                break;
            case 5:
                label = getRemainingDays(0) <= 20 ? "\u5e83\u544a\u975e\u8868\u793a" : "\u5e83\u544a\u975e\u8868\u793a\u4e2d";
                value = isAdFreeActive(0) ? "\u5f8c" + getRemainingText(0) : "\u3059\u308b";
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
        drawShadowText(label, 28, y + 6, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        drawButtonBox(128, y, 80, 22, index, value);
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
}
