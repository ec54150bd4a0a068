package jp.ralrerel.freecell;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Calendar;
import java.util.Random;

class FreeCellView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static GameCanvas screen;
    private boolean menuButtonTapped;
    private boolean calibrationReset;
    private int calibrationStep;
    private boolean forceInfoUpdate;
    private int buttonOffsetX;
    private int moveCount;
    private int buttonOffsetY;
    private int cardsRemaining;
    private boolean dialogShown;
    private int touchStartX;
    private int playTime;
    private int touchStartY;
    private int touchDeltaX;
    private boolean landscape;
    private int touchDeltaY;
    private boolean menuShown;
    private long dealSeed;
    private boolean redrawRequested;
    private boolean helpShown;
    private boolean animating;
    private boolean infoShown;
    private long touchStartTime;
    private int scrollPosition;
    private boolean autoMoving;
    private boolean touchConsumed;
    private int dealNumber;
    private int lastMode;
    private boolean buttonsLocked;
    private boolean gameStarted;
    private boolean randomDeal;
    private boolean soundEnabled;
    private boolean cardPicked;
    private boolean exitSelected;
    private boolean autoMoveQueued;
    private boolean paused;
    private int buttonCount;
    private boolean showTimer;
    private boolean showMoves;
    private int targetKind;
    private boolean undoAvailable;
    private int cursorIndex;
    private int targetSlot;
    private boolean menuItemsVisible;
    private int infoDate;
    private int selectedCount;
    private boolean pageBackVisible;
    private int nextInfoDate;
    private int sourceIndex;
    private boolean pageNextVisible;
    private int hintIndex;
    private int sourceKind;
    private boolean monochromeButtons;
    private boolean optionButtonsVisible;
    private int messageTimer;
    private boolean hintShown;
    private boolean confirmPending;
    private String[] menuTexts;
    private long lastFrameTime;
    private boolean firstDraw;
    private ImageBuffer cardImage;
    private boolean threadRunning;
    private boolean surfaceReady;
    Random random;
    private int frameCount;
    private ImageBuffer backImage;
    private boolean keyPressed;
    private int drawOffsetX;
    SoundPlayer sound;
    private int drawOffsetY;
    private int frameDelay;
    private boolean keyRepeat;
    private long lastTouchTime;
    private int cursorRow;
    private boolean saveRequested;
    private boolean exitRequested;
    private int selectedMode;
    ImageBuffer boardImage;
    private int scrollTop;
    private boolean scrolling;
    private ImageBuffer titleImage;
    private boolean quitConfirm;
    private boolean resumeRequested;
    private int gameMode;
    private boolean stateSaved;
    private int dealtMode;
    private boolean yesSelected;
    ImageBuffer cardsImage;
    ImageBuffer buttonsImage;
    private GameCanvas canvas;
    private int previousState;
    public int drawFlags;
    private FreeCell activity;
    private String statusMessage;
    private int nextState;
    private boolean touchInside;
    private int state = -10341;
    private int[] cardOrder;
    ImageBuffer suitImage;
    private int[] gamesPlayed;
    private int[] gamesAbandoned;
    private int[] winStreak;
    private int[] dealtCards;
    private int[][] columns;
    private int[] freeCells;
    private int[] foundations;
    private final String[] modeNames;
    private final String[] modeLabels;
    private final String[] modeDescriptions;
    private int[][] dealSeeds;
    final int[][] fixedDeals;
    private int layoutTop;
    private Thread thread;
    private int[] undoFrom;
    private int[] undoTo;
    private int undoCount;
    private boolean[] columnMarked;
    private boolean[] touchActive;
    private boolean[] touchMoved;
    private boolean[] touchHandled;
    private boolean[] pointerDown;
    private int[] pointerX;
    private int[] pointerY;
    private int[] pointerStartX;
    private int[] pointerStartY;
    int[] keyStates;
    private int[] buttonX;
    private int[] buttonY;
    private int[] buttonWidth;
    private int[] buttonHeight;
    private boolean[] buttonHasLabel;
    private boolean[] buttonPressed;
    private StringBuffer[] buttonLabels;
    private int[] choiceX;
    private int[] choiceY;
    private int[] choiceWidth;
    private int[] choiceHeight;
    private int[] choiceValue;
    private int[] choiceColor;
    private String[] choiceTexts;
    private String[] choiceSubtexts;
    private int[] menuOrder;
    final int[][] calibrationPoints;
    private String[] infoLines;
    private GameRecord record;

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
        drawText(text, left + 12, top + 8, Color.rgb(255, 255, 255));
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
        saveData();
    }

    // Fetches the information lines from the server at most once a month.
    private boolean updateInfo(boolean showProgress) {
        Calendar now = Calendar.getInstance();
        // The key is the year times 100 plus the one-based month. For example, March 2024 gives
        // 202403, so later months always compare greater.
        int month = now.get(Calendar.YEAR) * 100 + now.get(Calendar.MONTH) + 1;
        if (month == infoDate && !forceInfoUpdate) {
            return true;
        }
        // A nonzero nextInfoDate from the server postpones the fetch when progress is shown. The
        // forceInfoUpdate flag overrides both this check and the same-month check.
        if (month < nextInfoDate && nextInfoDate != 0 && showProgress && !forceInfoUpdate) {
            return true;
        }
        if (showProgress) {
            canvas.setFontSize(12);
            fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
            canvas.flush();
        }
        String[] fields = split('|', httpGet("http://info.example/common/getinfo.php?last=" + infoDate + "&app=FreeCell&type=2"));
        if (showProgress) {
            canvas.restore();
        }
        // Field 0 is the status, field 1 is the next fetch month, and fields 2 to 21 are the
        // twenty info lines. On any other status, infoDate stays unchanged, so the next call tries
        // again.
        if (fields[0].equals("OK")) {
            for (int i = 0; i < 20; i++) {
                infoLines[i] = fields[i + 2];
            }
            infoDate = month;
            nextInfoDate = parseInt(fields[1]);
            saveInfo();
            return true;
        }
        return false;
    }

    // Moves the selected card onto its foundation if it is the next rank.
    private void moveToFoundation() {
        if (sourceKind == 0) {
            autoMoveQueued = false;
            int card = columns[sourceIndex][columnLength(sourceIndex) - 1];
            // Foundations hold the last card placed. A card is accepted only if it is exactly one
            // above that value, and empty foundations start at 112. The target slot numbers 4 to 7
            // map to foundations 0 to 3.
            if (foundations[targetSlot - 4] + 1 != card) {
                return;
            }
            // 255 marks an empty column slot and 112 an empty free cell. The two markers differ
            // and must not be swapped.
            columns[sourceIndex][columnLength(sourceIndex) - 1] = 255;
            foundations[targetSlot - 4] = card;
        } else if (sourceKind == 1) {
            autoMoveQueued = false;
            int card = freeCells[sourceIndex];
            if (foundations[targetSlot - 4] + 1 != card) {
                return;
            }
            freeCells[sourceIndex] = 112;
            foundations[targetSlot - 4] = card;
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
        choiceX[buttonCount] = x + 2;
        choiceY[buttonCount] = y + 2;
        choiceTexts[buttonCount] = label;
        choiceSubtexts[buttonCount] = null;
        choiceWidth[buttonCount] = width - 4;
        choiceColor[buttonCount] = screen.getColor();
        choiceHeight[buttonCount] = height - 4;
        choiceValue[buttonCount] = value;
        // The current default answer gets a double yellow frame. The face is drawn pressed when
        // pointer 0 is over it.
        if (yesSelected && value == 0 || !yesSelected && value == 1) {
            drawRect(x + 1, y + 1, choiceWidth[buttonCount] + 1, choiceHeight[buttonCount] + 1, Color.rgb(255, 255, 0));
            drawRect(x, y, choiceWidth[buttonCount] + 3, choiceHeight[buttonCount] + 3, Color.rgb(255, 255, 0));
        }
        buttonCount++;
        drawChoice(value, choiceAt(pointerX[0], pointerY[0], false) == value);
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
        int index = findButton(id);
        if (index >= 0) {
            if (buttonHasLabel[index]) {
                drawLabeledButton(id, new String(buttonLabels[index]), buttonX[index] - buttonOffsetX, buttonY[index] - buttonOffsetY, buttonWidth[index], buttonHeight[index], pressed);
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
                // The exact rectangle is used only in a static landscape view. Otherwise a
                // one-pixel border is also cleared to wipe the highlight frame.
                if (landscape && !animating && !autoMoving && (drawFlags & 0x400) == 0 && (14 > id || id > 20)) {
                    left = buttonX[index];
                    top = buttonY[index];
                    width = buttonWidth[index];
                    height = buttonHeight[index];
                } else {
                    left = buttonX[index] - 1;
                    top = buttonY[index] - 1;
                    width = buttonWidth[index] + 2;
                    height = buttonHeight[index] + 2;
                }
                drawBackground(left, top, width, height);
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
            int width = canvas.stringWidth(text.substring(start, end));
            // Returns the widest line. The text after the last newline is measured separately.
            if (width >= max) {
                max = width;
            }
            start = end + 1;
        }
        int last = canvas.stringWidth(text.substring(start));
        return last >= max ? last : max;
    }

    private void startCalibration() {
        activity.setAdVisible(false);
        calibrationStep = 0;
        previousState = state;
        calibrationReset = false;
        // The current state is saved so the calibration screen can return to it.
        state = -10340;
        redrawRequested = true;
    }

    private void drawArrow(int x, int y, int size, int direction, int offsetX) {
        drawArrowAt(x, y, size, direction, offsetX, 0);
    }

    private void drawScreenRect(int x, int y, int width, int height, int color) {
        screen.setColor(color);
        screen.drawRect(x, y, width, height);
    }

    private void redrawButton(int id) {
        int index = findButton(id);
        if (index >= 0) {
            drawButton(id, buttonPressed[index]);
        }
    }

    private void fillScreenRect(int x, int y, int width, int height, int color) {
        screen.setColor(color);
        screen.fillRect(x, y, width, height);
    }

    private int layoutScale() {
        if (isCompact()) {
            return 83;
        }
        return 100;
    }

    // Clears the table and deals a new game for the current mode.
    private void deal() {
        if (gameStarted) {
            // The previous deal counts as played only once a move has set gameStarted. Dealing
            // again without playing adds nothing.
            gamesPlayed[dealtMode]++;
        }
        if (randomDeal) {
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
                columns[col][row] = 255;
            }
        }
        for (int cell = 0; cell < 4; cell++) {
            // In mode 1 the fourth free cell holds 255 rather than the empty marker 112, so that
            // cell is unusable in that mode.
            freeCells[cell] = cell == 3 && gameMode == 1 ? 255 : 112;
        }
        for (int slot = 0; slot < 4; slot++) {
            foundations[slot] = 112;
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
                            columns[col][row] = nextCard(-1);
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
                            columns[col][row] = nextCard(-1);
                        }
                    }
                    break layout;
                }
                if (mode != 4) {
                    break layout;
                }
                // State 2 is left untouched, so an already-recorded state for this deal number is
                // not downgraded to 1.
                if (dealState(dealNumber) != 2) {
                    setDealState(dealNumber, 1);
                }
                int seed = dealNumber;
                if (seed >= 50000) {
                    // Numbers from 50000 on are fixed layouts.
                    int[] cards = fixedDeals[seed - 50000];
                    int pos = 0;
                    for (int col = 0; col < 8; col++) {
                        // The first four columns take 7 cards each and the last four take 6, which
                        // is 28 + 24 = 52 entries read from the fixed layout.
                        for (int row = 0; row < 7; row++) {
                            columns[col][row] = cards[pos++];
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
                    if (dealSeeds[i][0] == dealNumber) {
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
                    columns[col][row] = nextCard(-1);
                }
            }
        }
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < columnLength(col); row++) {}
        }
        cardPicked = false;
        autoMoveQueued = false;
        hintShown = false;
        refresh(2);
        targetKind = 0;
        targetSlot = 0;
        selectedCount = 0;
        sourceIndex = 0;
        sourceKind = 0;
        // Counters and selection are reset only after the layout is built. gameStarted is cleared
        // last, so this deal is not counted until play begins.
        cardsRemaining = 52;
        moveCount = 0;
        refresh(1);
        updateButtons(1);
        playTime = 0;
        dealtMode = gameMode;
        gameStarted = false;
        clearUndo();
        repaintAll();
    }

    private void drawArrowAt(int x, int y, int size, int direction, int offsetX, int offsetY) {
        boolean dimmed = paused || animating || autoMoving;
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
        canvas.setFontSize(12);
        setSoftKey(1, calibrationStep >= 9 ? "\u8a2d\u5b9a" : calibrationStep == 0 ? "\u521d\u671f\u5316" : "");
        setSoftKey(2, "\u623b\u308b");
        drawSoftKeys();
        fillRect(0, 0, 240, 240, Color.rgb(64, 64, 64));
        drawCenteredText("9\u3064\u306e\u25a1\u306e\u4e2d\u5fc3\u3092\u5de6\u4e0a\u304b\u3089\u9806\u306b\u30bf\u30c3\u30d7\u3002",
                12, Color.rgb(255, 255, 255));
        if (calibrationReset) {
            fillRect(40, 152, 160, 28, Color.rgb(0, 0, 0));
            drawCenteredText("\u521d\u671f\u5316\u3057\u307e\u3057\u305f\u3002", 160, Color.rgb(255, 255, 255));
        } else if (calibrationStep >= 9) {
            fillRect(10, 144, 220, 44, Color.rgb(0, 0, 0));
            drawCenteredText("\u5b8c\u5168\u306a\u8abf\u6574\u3092\u3057\u305f\u3044\u5834\u5408\u3001\u753b\u9762\u306e\u5411\u304d\n\u3092\u5909\u3048\u305f\u969b\u306b\u306f\u518d\u5b9f\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
                    152, Color.rgb(255, 255, 255));
        }
        for (int i = 0; i < 9; i++) {
            int[] point = calibrationPoints[i];
            int px = point[0];
            int py = point[1];
            // Points not yet tapped show as outlines, and tapped ones are filled. A step of 9 or
            // more means all nine are done.
            if (i >= calibrationStep) {
                drawRect(px - 5, py - 5, 10, 10, Color.rgb(255, 255, 255));
            } else {
                fillRect(px - 5, py - 5, 10, 10, Color.rgb(255, 255, 0));
            }
            drawText("" + (i + 1), px - 3, py + 8, Color.rgb(255, 255, 255));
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
        canvas.setColor(color);
        canvas.fillRect(x, y, width, height);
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
        boolean clamp = landscape;
        // In landscape, x is clamped to 0..239 so touches beside the board still land on an edge
        // column.
        if (clamp) {
            if (x >= 239) {
                x = 239;
            }
            if (x <= 0) {
                x = 0;
            }
        }
        pointerX[pointer] = x;
        pointerY[pointer] = y;
        // The x range is checked inclusively to 240. The y range is checked only in landscape.
        boolean inside = x >= 0 && x <= 240 && (!clamp || y >= 0 && y <= 240);
        // A repeated down event for a pointer already held only updates its position. It does not
        // restart the touch.
        if (pointerDown[pointer]) {
            return;
        }
        pointerDown[pointer] = true;
        pointerStartX[pointer] = pointerX[pointer];
        pointerStartY[pointer] = pointerY[pointer];
        touchHandled[pointer] = false;
        touchInside = false;
        menuButtonTapped = false;
        if (pointer == 0) {
            touchStartX = pointerX[pointer];
            touchStartY = pointerY[pointer];
            touchStartTime = System.currentTimeMillis();
            touchDeltaX = 0;
            touchDeltaY = 0;
            touchInside = inside;
        }
        // Dialogs get the first chance at a tap. Overlays are checked next, and only for the first
        // pointer with no menu, help or dialog open.
        if (onDialogTap(pointerX[pointer], pointerY[pointer], inside)) {
            return;
        }
        if (!menuShown && !helpShown && !dialogShown && pointer == 0 && onOverlayTap(pointerX[pointer], pointerY[pointer], inside)) {
            return;
        }
        if (isMenuButton(x, y) && inside) {
            onMenuButton(1);
            menuButtonTapped = true;
        } else if (state != -4 || landscape || x >= 0 && 240 > x) {
            touchMoved[pointer] = false;
            touchActive[pointer] = true;
            onTouch(pointerX[pointer], pointerY[pointer], pointer);
        }
    }

    // Starts the selected mode; the last menu entry leaves instead.
    private void startGame(boolean fromTitle) {
        lastMode = selectedMode;
        gameMode = selectedMode;
        // The final entry in modeNames is the exit choice. After state 104, play goes to
        // nextState: 1 when coming from the title, otherwise 103.
        exitSelected = selectedMode == modeNames.length - 1;
        if (exitSelected) {
            nextState = !fromTitle ? 103 : 1;
            state = 104;
        } else {
            // A running random game counts as abandoned when a new mode starts, and its win streak
            // is reset.
            if (randomDeal && gameStarted) {
                gamesAbandoned[dealtMode]++;
                winStreak[dealtMode] = 0;
            }
            randomDeal = true;
            deal();
        }
    }
}
