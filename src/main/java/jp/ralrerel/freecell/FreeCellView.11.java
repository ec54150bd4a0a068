package jp.ralrerel.freecell;

import android.graphics.Color;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Calendar;

class FreeCellView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static Renderer renderer;
    private int confirmType;
    private boolean retryRequested;
    private int clockWidth;
    private boolean hasHardwareKeys;
    private int touchedFoundation;
    private boolean dealStarted;
    private boolean showLmw;
    private int scrollOffset;
    private boolean dealDone;
    private boolean clockHidden;
    private boolean titleActive;
    private boolean belowRequirement;
    private boolean needsRedraw;
    private int resultCode;
    private boolean paused;
    private int animationFrame;
    private int resultDetail;
    private boolean soundReady;
    private boolean dragging;
    private int gameNumber;
    private boolean autoMoving;
    private boolean surfaceReady;
    private int gameTypeCursor;
    private boolean firstAttempt;
    private long lastTouchTime;
    private boolean numberedGame;
    private int touchedItem;
    private boolean hasSavedGame;
    private boolean initialized;
    private int rankPosition;
    private long lastFrameTime;
    private boolean touchActive;
    private long elapsedTime;
    private boolean adShown;
    private boolean musicPlaying;
    private ImageBuffer backImage;
    private int playCount;
    private boolean gameStarted;
    private int moveCount;
    private int linkIndex;
    private boolean inputEnabled;
    private int resultKind;
    private int musicVolume;
    private String[] menuItems;
    private long lastKeyTime;
    private boolean touchLocked;
    private ImageBuffer cardImage;
    private boolean effectsOn;
    private boolean keyPressedInDialog;
    private boolean keyRepeat;
    private boolean highlightActive;
    private ImageBuffer headerImage;
    private int inputDelay;
    private int frameCounter;
    private int titleStep;
    private int titleCursor;
    Audio sound;
    private int menuWidth;
    private int levelCursor;
    private int selection;
    private boolean autoFinish;
    private int optionCursor;
    private int gameType;
    private ImageBuffer buttonImage;
    private boolean rotated;
    private boolean confirmYes;
    ImageBuffer cardBackImage;
    private long pauseTime;
    private boolean hintShown;
    private int helpPage;
    private volatile boolean threadRunning;
    public int orientationMode;
    private int offsetX;
    private int velocity;
    ImageBuffer suitImage;
    private Renderer offscreen;
    public int keyMode;
    private int offsetY;
    private int viewWidth;
    ImageBuffer numberImage;
    private ImageBuffer panelImage;
    public int settingFlags;
    private String statusText;
    ImageBuffer fontImage;
    private FreeCell activity;
    public int volumeSetting;
    private String messageText;
    private int viewHeight;
    ImageBuffer frameImage;
    private int tickCount;
    private String padding = "\u3000\u3000";
    private int state = -10341;
    private int[][] requirements;
    private int[] progress;
    private int[] bestTimes;
    private int[] firstWinStreaks;
    private int[] winCounts;
    private int[] usedCounts;
    private int[][] columns;
    private final String[] titleItems;
    private final String[] gameTypeNames;
    private final String[] levelNames;
    private final String[] helpTexts;
    private int cardCount;
    private int[] columnX;
    private int[] columnY;
    private boolean[] columnDirty;
    private int[] cellCards;
    private boolean fastMode;
    private int lastClockMinute;
    private boolean[] pointerDown;
    private boolean[] pointerMoved;
    private boolean[] pointerLong;
    private boolean[] keyHeld;
    private int[] pressedButton;
    private int[] pressedHighlight;
    private int[] touchStartX;
    private int[] touchStartY;
    private int[] touchLastX;
    private int[] touchLastY;
    private int[] dragOffsetX;
    private int[] dragOffsetY;
    private int[] pointerIds;
    private int[] cellOrder;
    private String[] links;
    private Storage storage;

    // Follows a moving pointer: releases the button it left and presses the one it entered.
    private void onTouchMove(int px, int py, int pointer) {
        // Only pointers that went down are tracked.
        if (!pointerDown[pointer]) {
            return;
        }
        if (!keepPressed(px, py, pointer)) {
            int button = findButton(px, py, pointer);
            // Moving onto a different button releases the old button's drawing and highlights,
            // then re-presses through onTouchDown. Moving off all buttons releases without
            // pressing anything.
            if (button != -1) {
                int pressed = pressedButton[pointer];
                if (button != pressed) {
                    if (pressed != -1) {
                        renderer.beginDraw();
                        drawButton(pressedButton[pointer], false);
                        renderer.endDraw();
                        releaseArrowHighlight(pressedButton[pointer]);
                        highlightOff(pressedHighlight[pointer]);
                    }
                    onTouchDown(px, py, pointer);
                }
            } else if (pressedButton[pointer] != -1) {
                renderer.beginDraw();
                drawButton(pressedButton[pointer], false);
                renderer.endDraw();
                releaseArrowHighlight(pressedButton[pointer]);
                highlightOff(pressedHighlight[pointer]);
                pressedButton[pointer] = -1;
            }
        }
        // Only pointer 0 follows foundations and menu items.
        if (pointer != 0) {
            return;
        }
        int foundation = findTouchedFoundation(px, py);
        if (foundation != -1) {
            if (foundation != touchedFoundation) {
                onTouchDown(px, py, 0);
            }
        } else if (touchedFoundation != -1) {
            needsRedraw = true;
            touchedFoundation = -1;
        }
        int item = findTouchedItem(px, py, true);
        if (item != -1) {
            int current = touchedItem;
            if (item != current) {
                if (current != -1) {
                    renderer.beginDraw();
                    drawMenuItem(touchedItem, false);
                    renderer.endDraw();
                }
                onTouchDown(px, py, 0);
            }
        } else if (touchedItem != -1) {
            renderer.beginDraw();
            drawMenuItem(touchedItem, false);
            renderer.endDraw();
            touchedItem = -1;
        }
    }

    private boolean isKeyBlocked(int key) {
        return false;
    }

    // Redraws the clock when the displayed minute has changed.
    private void updateClock() {
        int flags = this.settingFlags;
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
        drawTitle("\u30aa\u30d7\u30b7\u30e7\u30f3", 15);
        drawOptionRow("\u97f3\u697d", levelText(musicVolume, 4),
                "\u97f3\u697d\u3092\u9cf4\u3089\u3059\u304b\u3068\u3001\u9cf4\u3089\u3059\u5834\u5408\u306e\u97f3\u91cf\u306e\u8a2d\u5b9a\u3067\u3059\u3002",
                0);
    }

    // Describes the orientation setting when orientation is true, else the control setting.
    private String controlDescription(boolean orientation) {
        String text;
        if (orientation) {
            int mode = this.orientationMode;
            if (mode != 1) {
                text = "\u7e26\u5411\u304d\u8868\u793a\uff08\u30ac\u30e9\u30b1\u30fc\u98a8\u64cd\u4f5c\uff09";
                if (mode != 2) {
                    if (mode != 4) {
                        text = mode != 6 ? ""
                                : hasHardwareKeys ? "\u5834\u9762\u306b\u5fdc\u3058\u3066\u81ea\u52d5\u56de\u8ee2\u8868\u793a"
                                : "\u5834\u9762\u306b\u5fdc\u3058\u3066\u81ea\u52d5\u56de\u8ee2\u8868\u793a\uff08\u63a8\u5968\uff09";
                    }
                } else if ((this.settingFlags & 0x200) == 0) {
                    text = "\u7e26\u5411\u304d\u8868\u793a\u3067\u30d7\u30ec\u30a4";
                }
            } else {
                text = "\u6a2a\u5411\u304d\u8868\u793a\u3067\u30d7\u30ec\u30a4";
            }
        } else {
            int flags = this.settingFlags;
            text = (flags & 0x100) != 0 && !hasHardwareKeys ? "\u30bf\u30c3\u30c1\u64cd\u4f5c\uff08\u63a8\u5968\uff09"
                    : (flags & 0x200) != 0 && hasHardwareKeys ? "\u30ac\u30e9\u30b1\u30fc\u98a8\u64cd\u4f5c\uff08\u63a8\u5968\uff09"
                    : "\u30ad\u30fc/\u30bf\u30c3\u30c1\u64cd\u4f5c\u4f75\u7528";
        }
        return text;
    }

    // Counts the cards at the bottom of a column that form a descending run of alternating colours.
    private int countMovableRun(int column) {
        int index = columnLength(column) - 1;
        boolean red = false;
        int count = 0;
        int previous = -1;
        for (; index >= 0; index--) {
            // The bottom card always counts, so any non-empty column returns at least 1.
            if (previous != -1) {
                int card = columns[column][index];
                if ((previous & 0xf) + 1 != (card & 0xf) || red == isRed(card)) {
                    return count;
                }
            }
            count++;
            previous = columns[column][index];
            red = isRed(previous);
        }
        return count;
    }

    private void releaseArrowHighlight(int button) {
        switch (button) {
            case 31:
            case 33:
                highlightOff(4);
                break;
            case 32:
            case 34:
                highlightOff(5);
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
        synchronized (RenderLock.LOCK) {
            renderer.beginDraw();
            // The clock strip is first repainted from headerImage at x 240, clockWidth wide and 14
            // high, which erases the previous time.
            renderer.drawImage(headerImage, 240, 0, 0, 0, clockWidth, 14);
            if (visible) {
                // The text is centred on the assumption that it is about 30 pixels wide.
                drawOutlinedText(showLmw ? "*LMW*" : time, (clockWidth - 30) / 2 + 240, 1, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
            renderer.endDraw();
        }
    }

    /**
     * Rows are 18 pixels apart starting at y 36, so row 2 is at y 72.
     */
    private void drawOptionRow(String label, String value, String description, int row) {
        int offset = row * 18;
        int top = offset + 36;
        drawTextColored(label, 40, top, Color.rgb(255, 255, 255));
        drawRightAligned(value, 212, top, Color.rgb(255, 255, 255));
        // Row 0 clears the touch rows, so the row list is rebuilt from scratch each time the
        // screen is drawn.
        if (row == 0) {
            clearRows();
        }
        addRow(36, top, 180, 16, row, label, value);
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
            return replaceAll(new String(bytes, 0, bytes.length, "SJIS"), "\r", "");
        } catch (Exception e) {
            return "";
        }
    }

    private void handleKeyInState(int key) {
        int[] reached = progress;
        int level = this.levelCursor;
        int current = reached[level];
        // belowRequirement is refreshed on every key, comparing the progress for the selected
        // level against that level's first requirement.
        int required = requirements[level][0];
        int firstPage = 1;
        belowRequirement = current < required;
        int state = this.state;
        if (state != -4) {
            if (state != -3) {
                int levelSelectState = 2;
                if (state != 5) {
                    if (state == 7) {
                        if (key != 1 && key != 7) {
                            return;
                        }
                        if (resultKind == 1) {
                            int rank = rankPosition;
                            // A rank is offered only if it is between 1 and 100 and below
                            // playCount / 50 + 3. For example, 120 plays gives a limit of 5, so
                            // ranks 1 to 4 qualify.
                            if (1 <= rank && rank <= 100 && rank < playCount / 50 + 3) {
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
                                confirmYes ^= true;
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
                                if (confirmYes) {
                                    this.state = 6;
                                    return;
                                }
                            } else {
                                if (type != 1) {
                                    if (type != 2) {
                                        return;
                                    }
                                    if (confirmYes) {
                                        startGame(true);
                                        return;
                                    }
                                    this.state = 1;
                                    return;
                                }
                                if (confirmYes) {
                                    this.state = 9;
                                    retryRequested = true;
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
                            this.state = resultCode != 0 ? 0 : levelSelectState;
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
                this.state = 0;
            } else {
                closeResumeScreen();
            }
        } else if (key != 1) {
            if (key == 6) {
                // links[linkIndex + 1] must exist, or the lookup throws.
                openUrl((new String[]{links[linkIndex + 1]})[0]);
            }
        } else {
            refresh();
        }
    }

    private boolean keepPressed(int px, int py, int pointer) {
        findButton(px, py, pointer);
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
        drawGradientBox(left, top, width, height);
        drawMultilineText(message, left + 16, top + 8, Color.rgb(255, 255, 255));
        clearButtons();
        // The two choice buttons, indices 0 and 1, sit 36 pixels above the bottom edge of the box.
        // The old buttons are cleared first, so only these two respond.
        int buttonTop = top + height - 36;
        addChoiceButton(40, buttonTop, 70, 26, 0);
        addChoiceButton(130, buttonTop, 70, 26, 1);
    }

    private void drawGameInfo() {
        String name = gameTypeNames[gameType];
        String status;
        if (firstAttempt) {
            status = "\u521d\u56de\u6311\u6226\u4e2d";
        } else {
            status = "\u518d\u6311\u6226\u4e2d";
        }
        if (numberedGame) {
            name = name + " - No." + gameNumber;
            if (gameStatus(gameNumber) == 2) {
                status = status + " (\u4e00\u5ea6\u30af\u30ea\u30a2\u6e08\u307f)";
            }
        }
        drawGradientPanel(24, 22, 192, 64);
        drawText(name, 40, 32);
        drawText(status, 40, 48);
        drawText(firstWinStreaks[gameType] > 0 ? firstWinStreaks[gameType] + "\u56de\u9023\u7d9a\u521d\u56de\u52dd\u5229\u4e2d"
                : "\u9023\u7d9a\u521d\u56de\u52dd\u5229\u7121\u3057", 40, 64);
        showMenuBox(menuItems, 92, menuWidth, enabledItems());
    }

    private String displaySettingText() {
        return (settingFlags & 0x1000) != 0 ? "\u8868\u793a\u7121\u3057" : "\u6709\u308a";
    }

    private int takeCard(int index) {
        int card = cardIndex(index);
        // Every card taken is counted in usedCounts under its card index, before its tile code is
        // returned.
        usedCounts[card]++;
        return tileCode(card);
    }

    private void handleMenuKeyInState(int key) {
        int delay = this.inputDelay;
        int value = 0;
        // Any key is dropped while inputDelay is positive, and key repeat is cleared.
        if (delay > 0) {
            keyRepeat = false;
            return;
        }
        int state = this.state;
        int maxVolume = 5;
        if (state != 0) {
            if (state != 1) {
                if (state != 2) {
                    if (state != 13) {
                        switch (state) {
                            case 102:
                                handleInput(key);
                                return;
                            case 103:
                                handleMenuKey(key);
                                return;
                            case 104:
                                adjustDigits(key);
                                return;
                            case 105:
                                handleKey(key);
                                return;
                            case 106:
                                onKeyAction(key);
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
                            applySoundSettings(true);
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
                        this.selection = this.levelCursor;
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
                    int cursor = this.selection;
                    // The game type selection wraps around at both ends of gameTypeNames.
                    this.selection = (cursor <= 0 ? gameTypeNames.length : cursor) - 1;
                    return;
                }
                if (key == 3) {
                    int cursor = this.selection;
                    this.selection = cursor < gameTypeNames.length - 1 ? cursor + 1 : value;
                    return;
                }
                if (key != 7) {
                    return;
                }
            }
            this.state = 0;
        } else if (titleStep >= 2) {
            // Title menu; item 1 is skipped while there is no saved game
            if (key != 1) {
                if (key == 2) {
                    int cursor;
                    // Item 1 is stepped over while there is no saved game. The loop ends after one
                    // extra step provided titleItems has more than one other entry.
                    do {
                        cursor = titleCursor;
                        if (cursor <= 0) {
                            cursor = titleItems.length - 1;
                        } else {
                            cursor--;
                        }
                        titleCursor = cursor;
                    } while (!hasSavedGame && cursor == 1);
                    return;
                }
                if (key == 3) {
                    int cursor;
                    do {
                        cursor = titleCursor;
                        if (cursor >= titleItems.length - 1) {
                            cursor = 0;
                        } else {
                            cursor++;
                        }
                        titleCursor = cursor;
                    } while (!hasSavedGame && cursor == 1);
                    return;
                }
                if (key == 7) {
                    exitGame();
                }
            } else if (!titleActive) {
                titleActive = true;
            } else {
                int item = titleCursor;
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
                            dealStarted = false;
                            dealDone = false;
                            // The selection carried over from game type selection is reset to
                            // level 0 if it is out of range for levelNames.
                            if ((this.levelCursor = this.selection) >= levelNames.length) {
                                this.levelCursor = 0;
                            }
                            this.state = 2;
                        }
                    } else {
                        resumeGame();
                    }
                } else {
                    this.state = 1;
                }
            }
        }
    }

    // Presses the button under a new pointer and, for the first pointer, the foundation or menu item.
    private void onTouchDown(int px, int py, int pointer) {
        if (this.touchLocked) {
            return;
        }
        // Every pressed target for this pointer is reset before hit-testing, so a touch that
        // misses leaves everything at -1.
        int[] pressed = pressedButton;
        pressed[pointer] = -1;
        touchedFoundation = -1;
        touchedItem = -1;
        if ((pressed[pointer] = findButton(px, py, pointer)) != -1) {
            setButtonPressed(pressedButton[pointer], pointer, true);
            highlightActive = true;
            renderer.beginDraw();
            drawButton(pressedButton[pointer], true);
            renderer.endDraw();
            int button = pressedButton[pointer];
            // Buttons 18, 20 and 13 to 16 record highlight 8 without turning it on.
            if (button != 18 && button != 20) {
                switch (button) {
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        pressedHighlight[pointer] = 8;
                        break;
                    default:
                        switch (button) {
                            // Arrow buttons 31 to 34 light highlight 4 or 5 as well as 2 or 3.
                            // releaseArrowHighlight undoes 4 and 5.
                            case 31:
                                highlightOn(4);
                                pressedHighlight[pointer] = 2;
                                break;
                            case 32:
                                highlightOn(5);
                                pressedHighlight[pointer] = 2;
                                break;
                            case 33:
                                highlightOn(4);
                                pressedHighlight[pointer] = 3;
                                break;
                            case 34:
                                highlightOn(5);
                                pressedHighlight[pointer] = 3;
                                break;
                            default:
                                pressedHighlight[pointer] = highlightFor(button);
                                break;
                        }
                        highlightOn(pressedHighlight[pointer]);
                        break;
                }
            } else {
                pressedHighlight[pointer] = 8;
            }
        }
        if (pointer != 0) {
            return;
        }
        int foundation = findTouchedFoundation(px, py);
        touchedFoundation = foundation;
        if (foundation != -1) {
            onFoundationTouched(foundation);
            needsRedraw = true;
        }
        if ((touchedItem = findTouchedItem(px, py, true)) != -1) {
            renderer.beginDraw();
            drawMenuItem(touchedItem, true);
            renderer.endDraw();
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
                        needsRedraw = true;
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
        drawLines(gameTypeNames, gameTypeCursor);
    }

    private String volumeSettingText() {
        return volumeSetting == 0 ? "\u7aef\u672b\u8a2d\u5b9a" : "\u3057\u306a\u3044";
    }
}
