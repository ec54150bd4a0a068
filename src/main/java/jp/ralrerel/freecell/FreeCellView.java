package jp.ralrerel.freecell;

import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

class FreeCellView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
    public static GameGraphics sharedGraphics;
    private String statusText;
    private int cursorX;
    private int cursorY;
    private int dragStartX;
    private boolean dragging;
    private int frameCount;
    private int dragStartY;
    private boolean touchMoved;
    private boolean hasNewRecord;
    private boolean autoMoveEnabled;
    private boolean netRegistrable;
    private boolean waitingForKey;
    private byte configByte;
    private String dialogMessage;
    private int newRank;
    private int gameNumberHigh;
    private boolean soundEnabled;
    private int dialogReturnState;
    private int dialogMessageType;
    private int gameNumberLow;
    private int dialogItemCount;
    private int gameNumber;
    private int dialogX;
    private byte dataVersion;
    private int savedMode;
    private boolean vibrationEnabled;
    private int dialogY;
    private byte scoreVersion;
    private boolean gameMoved;
    private boolean helpShown;
    private int dialogWidth;
    private boolean gameCounted;
    private boolean paused;
    private int dialogHeight;
    private byte optionVersion;
    private boolean numberInputActive;
    private long startTime;
    private long pauseTime;
    private boolean optionEnabled;
    private boolean selecting;
    private int dialogSelection;
    private int netRank;
    private boolean surfaceReady;
    private int recentRank;
    private boolean running;
    private boolean netRankOrLower;
    private int columnCursor;
    private int registeredCount;
    private int cellCursor;
    private int netFirstIndex;
    private int cursorRow;
    private boolean cleared;
    private int netSecondIndex;
    private int selectedSourceIndex;
    private boolean pendingFlush;
    private int netThirdIndex;
    private int selectedSourceRow;
    private GameImage cardImage;
    private int selectedCount;
    private int netResult;
    private boolean moveConfirmPending;
    private long elapsedTime;
    private int animationFrame;
    private int settingLevel;
    private String[] displayTexts;
    private long lastFrameTime;
    private boolean menuOpen;
    private GameImage backgroundImage;
    private boolean autoPlay;
    private boolean destroyed;
    private boolean loaded;
    private GameImage titleImage;
    private int menuCursor;
    private GameImage buttonImage;
    private long keyPressTime;
    private GameImage numberImage;
    Random random;
    private GameImage effectImage;
    private boolean keyRepeat;
    private int optionValue;
    private int menuOption;
    private boolean needsRedraw;
    private int rankingLevel;
    private boolean gameOver;
    private int mode;
    private boolean touchDown;
    private int defaultMode;
    private boolean touchReleased;
    private int currentLevel;
    public int resultValue;
    private GameGraphics graphics;
    private int buttonCount;
    private FreeCell activity;
    private int returnState;
    private int moveCount;
    private int state = -10341;
    private int[][] scoreHistory;
    private int[] scoreTotals;
    private int[] playCounts;
    private int[] lossCounts;
    private int[] winStreaks;
    private int[] winCounts;
    private int[] bestTimes;
    private int[] cells;
    private final String[] levelNames;
    private final String[] helpTexts;
    private Thread thread;
    private boolean threadRunning;
    private boolean[] touchEnabled;
    private boolean[] touchState;
    private int[] touchX;
    private int[] touchY;
    private int[] touchTime;
    private int[] buttonX;
    private int[] buttonY;
    private int[] buttonWidth;
    private int[] buttonIds;
    private boolean[] buttonVisible;
    private boolean[] buttonPressed;
    private boolean[] dialogItemEnabled;
    private int[] foundationTops;
    private int[] columnSizes;
    final int[][] columns;
    private SoundManager soundManager;

    /**
     * Dispatches one key code during play. Codes 9 and 10 open the menu with option 0 or 1
     * preselected, 19 goes to handleExtraKey, and 1 to 7 are handled in the switch. Key 2 and key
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
                                // Picking up from a column takes every card that movableCount
                                // allows. Keys 2 and 3 can then change that count while the cursor
                                // stays on the source column.
                                if (row != 1) {
                                    if (columnLength(this.columnCursor) <= 0) {
                                        return;
                                    }
                                    this.selectedCount = movableCount(this.columnCursor);
                                    selecting = true;
                                    selectedSourceRow = 0;
                                    this.selectedSourceIndex = this.columnCursor;
                                } else {
                                    int[] cellCards = cells;
                                    int cell = this.cellCursor;
                                    // 112 marks an empty free cell
                                    if (cellCards[cell] == 112) {
                                        return;
                                    }
                                    this.selectedCount = 1;
                                    selecting = true;
                                    selectedSourceRow = 1;
                                    this.selectedSourceIndex = cell;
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
                                // the selection instead of moving the cursor, up to movableCount.
                                if (selecting && this.cursorRow == 0) {
                                    int source = this.selectedSourceIndex;
                                    int column = this.columnCursor;
                                    if (source == column && this.selectedCount < movableCount(column)) {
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
                                    if (cell <= 3 && cells[cell] != 112 && this.columnCursor <= 3) {
                                        for (; index < 4; index++) {
                                            if (cells[index] == 112) {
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
                            // position. Because this assignment runs first, it happens even when
                            // the cursor is already on row 0.
                            this.columnCursor = this.cellCursor;
                            if (this.cursorRow == 0) {
                                return;
                            }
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
                            // Right wraps the same way as left. When defaultMode is 1, position 3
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
                            } while (defaultMode == 1 && this.cellCursor == 3);
                            return;
                        case 6:
                            // Starting a new game counts the current one as a loss and ends the
                            // win streak, but only if it was counted and at least one move was
                            // made.
                            if (gameCounted && gameMoved) {
                                int[] counts = lossCounts;
                                int level = this.currentLevel;
                                counts[level]++;
                                winStreaks[level] = 0;
                            }
                            gameCounted = false;
                            startGame();
                            return;
                        case 7:
                            moveConfirmPending = false;
                            menuOption = 0;
                            state = 105;
                            this.displayTexts = helpTexts;
                            return;
                        default:
                            return;
                    }
                    this.selectedCount = newCount;
                    return;
                }
                handleExtraKey();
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
     */
    private void waitForKeyPress() {
        waitingForKey = true;
        while (getKeyState() != 0 || touchState[0]) {
            sleep(15L);
        }
        while (getKeyState() == 0 && !touchState[0]) {
            sleep(15L);
        }
        waitingForKey = false;
    }

    /**
     * Remembers the current state so the dialog can return to it. Every item starts enabled, and
     * only the first three can be turned off through the flags. itemCount must not exceed the size
     * of dialogItemEnabled.
     */
    private void showDialog(int x, int y, int width, int height, int itemCount, boolean firstEnabled, boolean secondEnabled, boolean thirdEnabled) {
        dialogReturnState = state;
        dialogX = x;
        dialogY = y;
        dialogWidth = width;
        dialogHeight = height;
        dialogItemCount = itemCount;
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
        openDialog();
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
        clearScreen();
        drawTitle(levelNames[this.rankingLevel] + " - \u30d9\u30b9\u30c8\uff15", 12);
        graphics.setColor(Color.rgb(255, 255, 255));
        drawText("1\u4f4d", 40, 35);
        drawTextRight(formatRankingEntry(this.rankingLevel, 0), 200, 35);
        drawText("2\u4f4d", 40, 51);
        drawTextRight(formatRankingEntry(this.rankingLevel, 1), 200, 51);
        drawText("3\u4f4d", 40, 67);
        drawTextRight(formatRankingEntry(this.rankingLevel, 2), 200, 67);
        drawText("4\u4f4d", 40, 83);
        drawTextRight(formatRankingEntry(this.rankingLevel, 3), 200, 83);
        drawText("5\u4f4d", 40, 99);
        drawTextRight(formatRankingEntry(this.rankingLevel, 4), 200, 99);
        int current = this.state;
        if (current != 5) {
            if (current == 7) {
                int result = this.netResult;
                // A netResult of -1 means the request failed. A netResult of 1 adds the player's
                // own rank and recent rank above the top three.
                if (result == -1) {
                    drawCenteredTextColor("\u30a8\u30e9\u30fc", 138, Color.rgb(255, 0, 0));
                    drawWrappedText("\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\u96fb\u6ce2\u30fb\u901a\u4fe1\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u3066\u4e0b\u3055\u3044\u3002\uff8a\uff9e\uff70\uff7c\uff9e\uff6e\uff9d\uff71\uff6f\uff8c\uff9f\u304c\u5fc5\u8981\u306a\u53ef\u80fd\u6027\u304c\u3042\u308a\u307e\u3059\u3002\n",
                            160, Color.rgb(255, 255, 255), 196);
                } else {
                    if (result == 1) {
                        drawCenteredTextColor("\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0", 118, Color.rgb(255, 255, 255));
                        drawCenteredText(new StringBuilder().append(netRank).append("\u4f4d").append(netRankOrLower ? "\u4ee5\u4e0b" : "")
                                .append("\u3067\u3059").toString(), 136);
                        drawCenteredText("\u6700\u65b0100\u4eba\u4e2d" + recentRank + "\u4f4d", 220);
                    } else {
                        drawCenteredTextColor("\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0", 132, Color.rgb(255, 255, 255));
                    }
                    drawText("1\u4f4d", 40, 152);
                    drawTextRight(formatNetRankingEntry(this.rankingLevel, netFirstIndex), 200, 152);
                    drawText("2\u4f4d", 40, 168);
                    drawTextRight(formatNetRankingEntry(this.rankingLevel, netSecondIndex), 200, 168);
                    drawText("3\u4f4d", 40, 184);
                    drawTextRight(formatNetRankingEntry(this.rankingLevel, this.netThirdIndex), 200, 184);
                    drawCenteredText("\u767b\u9332\u8005\u6570 " + registeredCount + "\u4eba", 206);
                    // The player's own row in the network top three is highlighted only after a
                    // successful request that carried a new record.
                    if (this.netResult == 1 && hasNewRecord) {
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
                                    entryIndex = this.netThirdIndex;
                                } else {
                                    int textColor = Color.rgb(255, 255, 0);
                                    int outlineColor = Color.rgb(0, 0, 0);
                                    rowY = 168;
                                    drawOutlinedText("2\u4f4d", 40, 168, textColor, outlineColor);
                                    level = this.rankingLevel;
                                    entryIndex = netSecondIndex;
                                }
                            } else {
                                int textColor = Color.rgb(255, 255, 0);
                                int outlineColor = Color.rgb(0, 0, 0);
                                rowY = 152;
                                drawOutlinedText("1\u4f4d", 40, 152, textColor, outlineColor);
                                level = this.rankingLevel;
                                entryIndex = netFirstIndex;
                            }
                            drawOutlinedTextRight(formatNetRankingEntry(level, entryIndex), 200, rowY, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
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
                    drawCenteredOutlinedText(message, 120, textColor, outlineColor);
                } else {
                    int rank = newRank;
                    if (1 <= rank && rank <= 5) {
                        textColor = Color.rgb(255, 255, 255);
                        outlineColor = Color.rgb(0, 0, 0);
                        message = "\u30e9\u30f3\u30ad\u30f3\u30b0IN\uff01";
                        drawCenteredOutlinedText(message, 120, textColor, outlineColor);
                    }
                }
                int rank = newRank;
                int entryIndex = rank - 1;
                if (1 <= rank && rank <= 5) {
                    String rankLabel = newRank + "\u4f4d";
                    int highlightColor = Color.rgb(255, 255, 0);
                    int highlightOutline = Color.rgb(0, 0, 0);
                    // For example, newRank 3 gives entryIndex 2 and rowY 2 * 16 + 35 = 67, the
                    // same row as the plain 3rd-place line.
                    int rowY = entryIndex * 16 + 35;
                    drawOutlinedText(rankLabel, 40, rowY, highlightColor, highlightOutline);
                    drawOutlinedTextRight(formatRankingEntry(this.rankingLevel, entryIndex), 200, rowY, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                }
            }
            if (this.rankingLevel > 3) {
                int rank = newRank;
                // A newRank of -99 suppresses the "not ranked" notice. Any other value outside 1
                // to 5 shows it.
                if ((1 > rank || rank > 5) && rank != -99) {
                    drawCenteredOutlinedText("\u30e9\u30f3\u30ad\u30f3\u30b0IN\u306a\u3089\u305a\u2026", 120, Color.rgb(255, 255, 255),
                            Color.rgb(0, 0, 0));
                }
            }
            drawFooter();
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
            graphics.flush();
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
                        int[] counts = lossCounts;
                        int level = this.currentLevel;
                        counts[level]++;
                        winStreaks[level] = 0;
                    }
                    gameMoved = false;
                    // The new game is only counted toward statistics when its status is 0.
                    if (getGameStatus(number) == 0) {
                        gameCounted = true;
                    }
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
                        if ((getGameStatus(next) & 2) == 0) {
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
        repaintScreen();
        waitingForKey = false;
    }

    /**
     * Returns the widest line in pixels, or 0 for an empty array.
     */
    private int maxTextWidth(String[] lines) {
        int maxWidth = 0;
        for (int line = 0; line < lines.length; line++) {
            if (maxWidth <= graphics.stringWidth(lines[line])) {
                maxWidth = graphics.stringWidth(lines[line]);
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
        drawBox(left, top, width, height);
        drawCenteredLines(wrapText(text, textWidth), top + 8);
    }

    private void drawRankingRow(String label, String entry, int y, boolean highlighted) {
        if (highlighted) {
            drawOutlinedText(label, 40, y, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
            drawOutlinedTextRight(entry, 200, y, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
        } else {
            graphics.setColor(Color.rgb(255, 255, 255));
            drawText(label, 40, y);
            drawTextRight(entry, 200, y);
        }
    }

    /**
     * Returns the slot of the first button with this id, or -1 if no button has it.
     */
    private int findButtonIndex(int buttonId) {
        for (int index = 0; index < buttonCount; index++) {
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
    private void showMessageDialog(String message, int messageType) {
        sharedGraphics.reset();
        sharedGraphics.setFontSize(12);
        dialogMessage = message;
        dialogMessageType = messageType;
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                FreeCellView view = FreeCellView.this;
                view.displayMessage(view.dialogMessage);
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
        while (getKeyState() != 0) {
            waitFrame(15);
        }
        while (getKeyState() == 0) {
            waitFrame(15);
            if (timeoutMs != -1 && --remainingFrames == 0) {
                break;
            }
        }
        clearKeys();
        setInputMode(0);
        setRepeatMode(0);
        repaintScreen();
        waitingForKey = false;
    }

    private void idle() {}

    private void drawTextLines(String[] lines, int y) {
        drawTextLinesWithFlags(lines, y, null);
    }

    private void fillColoredRect(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Returns -1 when touches are disabled for this area, otherwise the hitTest result.
     */
    private int hitTestIfEnabled(int x, int y, int area) {
        if (!touchEnabled[area]) {
            return -1;
        }
        return hitTest(x, y, area);
    }

    /**
     * A dataVersion other than 18 resets all records and loads the defaults again. configByte is
     * kept across the reset, and scoreVersion is set to -1 so the score block below is reset as
     * well.
     */
    private void initData() {
        loadData();
        byte savedConfig = configByte;
        if (dataVersion != 18) {
            resetRecords(0, 32000, 0);
            loadData();
            settingLevel = 3;
            for (int index = 0; index < 5; index++) {
                // 99999 marks that no best time has been recorded yet.
                bestTimes[index] = 99999;
            }
            configByte = savedConfig;
            saveData();
            scoreVersion = -1;
        }
        if (scoreVersion != 1) {
            for (int level = 0; level < 5; level++) {
                for (int entry = 0; entry < 10; entry++) {
                    // -8000 marks an empty score slot and total.
                    scoreHistory[level][entry] = -8000;
                }
                scoreTotals[level] = -8000;
            }
            saveData();
        }
        if (optionVersion != 1) {
            optionEnabled = false;
            saveData();
        }
        if (optionEnabled) {
            optionValue = 1;
        }
        // Counters are set up only after the saved data is settled.
        initCounter(0, 100, true);
        initCounter(1, 1000, true);
        initCounter(2, 300, true);
        random = new Random();
        state = -2;
        mode = savedMode = defaultMode;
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
            executeSelection();
        }
    }
}
