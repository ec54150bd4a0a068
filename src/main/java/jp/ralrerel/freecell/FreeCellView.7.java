package jp.ralrerel.freecell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

// Touch hit-testing, the dialog item layout, the help pages, the reward movie loading and the input dialog.
// Members used here and declared in other parts of this class:
//   private void showList(String[] items, int x, int y)
//   private void flushPendingDraws()
//   private boolean startOnce()
//   private void waitIdle()
//   private boolean flushPendingDraw()
//   private void runUntilDone()
//   private int[] getSlotBonus(int slot, int x, int y)
//   private int getBonus(int value)
//   private int scaleByPercent(int value)
//   private int findTouchedCell(int x, int y, boolean flag)
//   private void saveGame()
//   private void showNotice(String text)
//   private boolean isTimerValid(int slot)
//   private int getDelayedCount()
//   private int getDelay(int index)
//   private void drawCancelButton()
//   private void drawTextAt(String text, int x, int y, int color, int width)
//   private void setButtonLabels(String first, String second)
//   private void drawHeaderRow(String text, int y, boolean flag)
//   private void addItem(int index, int x, int y, int width, int height, boolean flag, String text)
//   private void drawCenteredText(String text, int y, int color, int outlineColor)
//   private int getRemainingHours(int slot)
//   private void updateRankText(int slot, String text)
//   private void pause(int millis)
//   private void drawCenteredMessage(String text)
//   private int measureText(String text)
//   private void fillBoardRectColor(int x, int y, int width, int height, int color)
//   private void fillBoardRect(int x, int y, int width, int height, int color)
//   private String formatTime(int seconds)
//   private void drawEntry(int kind, boolean flag)
//   private String replaceAll(String text, String from, String to)
//   private void drawColoredText(String text, int x, int y, int color)
//   private String getDisplayModeName(boolean flag)
class FreeCellView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    static Context appContext;
    public static Painter graphics;
    ImageBuffer boardImage;
    private boolean dimmed;
    private boolean isLocked;
    private int cellWidth;
    private boolean landscape;
    private boolean allowKeys;
    private boolean hasCursor;
    private boolean redrawNeeded;
    private NoEmojiEditText inputField;
    private byte mode;
    private boolean finished;
    private int counter;
    private int animationStep;
    private boolean isInputOpen;
    private boolean hasColumns;
    private boolean isFlipped;
    private boolean autoMode;
    public int lastRecordLevel;
    private boolean dragActive;
    private long startTime2;
    private int hours;
    private boolean hasLayout;
    private boolean movieReady;
    private boolean canUndo2;
    private boolean flickLeft;
    private boolean confirmed;
    private int itemCount;
    private boolean pendingReward;
    private boolean autoPlay2;
    private boolean fullscreen;
    private String resultTextA;
    private String resultTextB;
    private boolean ended;
    private long deltaTime;
    private int boardX;
    private int boardRight;
    private int cardSpacing;
    private int cardTotal;
    private int cardHeight;
    private int frameCount2;
    private String statusText;
    private boolean animating;
    private int scrollOffset;
    private int hitColumn;
    private int hintCount;
    private boolean running;
    private long lastTapTime;
    private boolean loaded;
    private ImageBuffer cursorSprite;
    private boolean visible;
    private int hitType;
    private int tapCount;
    private int frameCount;
    private String[] messageLines;
    private long frameDelay;
    private boolean dirty;
    private ImageBuffer frameImage;
    private boolean paused;
    private boolean scrolling;
    private int adCounter;
    private boolean autoplay;
    private boolean dragging;
    private ImageBuffer markImage;
    private int bestScore;
    private int gamePhase;
    private long startTime3;
    private int cursorIndex;
    private int menuIndex;
    private boolean selecting;
    private int levelIndex;
    ImageBuffer backButton;
    private boolean saved;
    private long lastFrameTime3;
    private int selectedCard;
    private float scale;
    private boolean resumed;
    ImageBuffer cellBackground;
    private int helpPage;
    private int lastDrawTime;
    private Painter painter;
    public int settings;
    public int flags;
    private FreeCell activity;
    private int state = -10341;
    private int[][] cardIndex;
    ImageBuffer congraImage;
    private final String[] subMenuLabels;
    private final String[] menuLabels;
    private int moveCount;
    private Thread gameThread;
    private boolean[] keyStates;
    private int undoCount;
    private long[] columnTimes;
    private StringBuffer logBuffer;
    private int[] hintCounts;
    private int[] dragX;
    private int[] dragY;
    private int[] annotationX;
    private int[] annotationY;
    private int[] annotationWidth;
    private int[] annotationHeight;
    private int[] annotationKind;
    private int[] annotationTextWidth;
    private String[] annotationTexts;
    private String[] annotationSubtexts;
    private int[] buttonTypes;
    private int[] cardX;
    private int[] cardY;

    /**
     * Runs only in states 102 and 105. Each call adds a full 1000 to cellWidth, plus any time
     * beyond one second that passed since the previous call. Example: calls 1300 ms apart add 1000
     * + 300.
     */
    private void updateTimer() {
        if ((this.state == 102) || (this.state == 105)) {
            cellWidth += 1000;
            long now = System.currentTimeMillis();
            // This is the lateness past the expected one-second interval. If the gap is a second
            // or less, nothing extra is added, so the total never falls below 1000 per call.
            long l = now - lastFrameTime3 - 1000L;
            if (l > 0L) {
                cellWidth = ((int)(cellWidth + l));
            }
            // Store the time of this call so the next one measures its gap from here and not from
            // an older point.
            lastFrameTime3 = now;
            dragActive = true;
            autoplay = true;
        }
    }

    private void drawCopyright2() {
        this.painter.drawImage(this.backButton, 0, 0);

        showList(this.menuLabels, 108, levelIndex);
        drawCenteredText("(C)Example Works Ver.2.6", 226, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
    }

    private void saveGame2() {
        canUndo2 = true;

        saveGame();

        startOnce();
        showNotice("保存完了！");

        flushPendingDraw();

        runUntilDone();
    }

    /**
     * Returns the integer formed by the longest leading run of digits and sign characters, or 0 if
     * the string is empty or starts with another character. Example: "12abc" gives 12.
     */
    private int parseLeadingInt(String s) {
        if (s.length() == 0)
            return 0;
        int i = 0;
        // Signs are accepted at any position in the run, so input like "1-2" reaches
        // Integer.parseInt as "1-2" and throws NumberFormatException. A lone "-" or "+" throws in
        // the same way.
        while ((i < s.length()) && (('0' <= s.charAt(i)) && (s.charAt(i) <= '9') || (s.charAt(i) == '-') || (s.charAt(i) == '+'))) {
            i++;
        }
        if (i > 0) {
            return Integer.parseInt(s.substring(0, i));
        }
        return 0;
    }

    /**
     * Rebuilds the list of active button types from scratch. lastDrawTime ends as the count of
     * entries: 5 at least, and 7 at most when both optional entries are added.
     */
    private void buildTouchTargets() {
        lastDrawTime = 0;

        // Type 0 appears only in portrait orientation.
        if (!landscape) {
            buttonTypes[lastDrawTime++] = 0;
        }
        // Type 1 needs landscape, fullscreen and flag bit 0x400 together. Since type 0 needs
        // portrait, types 0 and 1 can never both be present.
        if ((landscape && fullscreen) && ((flags & 0x400) != 0)) {
            buttonTypes[lastDrawTime++] = 1;
        }
        buttonTypes[(lastDrawTime++)] = 2;
        buttonTypes[(lastDrawTime++)] = 3;
        buttonTypes[(lastDrawTime++)] = 4;
        buttonTypes[(lastDrawTime++)] = 5;

        buttonTypes[(lastDrawTime++)] = 6;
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
            int bottom = getDelay(i);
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
            int bottom = getDelay(i);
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
     * raised 4 px from y. Its height is the current font size plus 4 plus getBonus(4). itemCount
     * is not range-checked against the array length.
     */
    private void addCard(int y, int width) {
        this.annotationY[this.itemCount] = (y - 4);
        this.annotationTexts[this.itemCount] = "了解";
        this.annotationSubtexts[this.itemCount] = null;
        this.annotationWidth[this.itemCount] = width;
        this.annotationTextWidth[this.itemCount] = graphics.getFontSize();
        this.annotationHeight[this.itemCount] = (4 + this.annotationTextWidth[this.itemCount] + getBonus(4));
        this.annotationX[this.itemCount] = ((240 - this.annotationWidth[this.itemCount]) / 2);
        this.annotationKind[this.itemCount] = 2;

        this.itemCount += 1;
        // The entry is drawn highlighted when the first stored touch point hits it.
        int hit = findTouchedCell(this.dragX[0], this.dragY[0], false);
        drawEntry(2, hit == 2);
    }

    /**
     * Draws a mode-name badge only when startTime2 is nonzero. The badge is padded 18 px on each
     * side and centred on a 240-px width. The caller's font size is restored afterwards.
     */
    private void drawScore() {
        if (this.startTime2 != 0L) {
            int fontSize = graphics.getFontSize();
            graphics.setFontSize(12);
            String text = getDisplayModeName(this.isFlipped);

            int width = measureText(text) + 36;
            int x = (240 - width) / 2;

            fillBoardRect(x, 108, width, 24, Color.rgb(51, 51, 51));

            fillBoardRectColor(x, 108, width, 24, Color.rgb(255, 255, 0));
            drawColoredText(text, x + 18, 114, Color.rgb(255, 255, 255));
            graphics.setFontSize(fontSize);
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
        graphics.beginFrame();
        graphics.setFontSize(12);
        drawCenteredMessage(this.resultTextB);

        graphics.endFrame();
        // In state -4 the message is left on screen without waiting for idle.
        if (this.state != -4)
            waitIdle();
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
            updateRankText(1, "");
            updateRankText(2, "");

            flushPendingDraws();
        }
        this.lastRecordLevel = levelIndex;
        hours = adjusted;
        this.resultTextA = replaceAll(textA, score + "時間", adjusted + "時間");
        this.resultTextB = replaceAll(textB, score + "時間", adjusted + "時間");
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
     * mirrored across the 240-px width when landscape mode has a cursor.
     */
    private void layoutButtons(int baseX, int baseY) {
        int[] offsets = getSlotBonus(-1, baseX, baseY);
        this.hasLayout = true;
        this.boardX = (baseX + offsets[0]);
        this.boardRight = (baseY + offsets[1]);

        this.cardSpacing = scaleByPercent(88);
        this.cardHeight = scaleByPercent(88);
        if ((this.landscape) && (this.hasCursor)) {
            this.boardX = (240 - (this.boardX + 94));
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
        this.annotationTextWidth[this.itemCount] = graphics.getFontSize();
        this.annotationHeight[this.itemCount] = height;
        this.annotationKind[this.itemCount] = key;

        this.itemCount += 1;
        int hit = findTouchedCell(this.dragX[0], this.dragY[0], false);
        drawEntry(key, hit == key);
    }

    /**
     * Draws the text four times in the shadow colour, offset by one pixel up, down, left and
     * right. The main colour is drawn last so it stays on top.
     */
    private void drawOutlinedText2(String text, int x, int y, int color, int shadowColor) {
        drawColoredText(text, x, y + 1, shadowColor);
        drawColoredText(text, x + 1, y, shadowColor);
        drawColoredText(text, x, y - 1, shadowColor);
        drawColoredText(text, x - 1, y, shadowColor);

        drawColoredText(text, x, y, color);
    }

    /**
     * helpPage is expected to be 1 to 4. Any other value shows only the header and the back button
     * with empty body text.
     */
    private void showHelp() {
        String localObject = "";
        setButtonLabels("", "戻る");
        drawCancelButton();

        drawHeaderRow(new StringBuilder().append("遊び方 ").append(helpPage).append("/4").toString(), 15, true);

        switch (helpPage) {
            case 1:
                localObject = "";
                localObject = (String) localObject + "■はじめに\n";
                localObject = (String) localObject
                        + "モバイルフリーセルは、スタンダードなフリーセルです(2015年3月大幅改良)。従来のバージョンは本アプリのノーマルモードに当たります。\n\n";
                localObject = (String) localObject + "■目的\n";
                localObject = (String) localObject + "全ての場の札(場札)をマークごとに数字の順に右上の位置(ホームセル)に移動させることです。";
                break;
            case 2:
                localObject = "";
                localObject = (String) localObject + "■ルール\n";
                localObject = (String) localObject
                        + "場札は、左上の空きスペース(フリーセル)に札の移動が可能です。また、赤黒交互の順になるように、他の場札の一番下にも移動させることが可能です。\n\n";
                localObject = (String) localObject
                        + "この時、左上のスペースと場札の空きスペースの数によって、複数枚の札の移動が可能です。";
                break;
            case 3:
                localObject = "";
                localObject = (String) localObject + "■操作方法\n";
                localObject = (String) localObject + "画面タッチまたは十字キー＋決定キーで操作可能です。\n\n";
                localObject = (String) localObject
                        + "また、画面を短い時間で２回タップあるいは決定キーを２回連続で押すことでも、その札をホームセルに出せる場合はホームセルに移動させます。\n\n";
                localObject = (String) localObject + "■注意\n";
                localObject = (String) localObject
                        + "従来の「\uff98\uff84\uff97\uff72」は別の問題で開始していましたが、現在は同じ問題を最初から行います。別の問題で遊ぶ場合は、メニュー → 別の問題をする で可能です。";
                break;
            case 4:
                localObject = "";
                localObject = (String) localObject + "■ゲームモード\n";
                localObject = (String) localObject
                        + "2015年3月の大幅改良により、様々なモードを選べるようになりました。固定問題は問題番号により固定された初期配置となるモードです。\n\n";
                localObject = (String) localObject + "■補足\n";
                localObject = (String) localObject
                        + "固定問題モードは必ずクリア可能です。また、それ以外のモードでも、上級以外はほとんどの場合、クリア可能です（ノーマルはほぼ100%）。\n";
                break;
        }

        drawTextAt((String) localObject, 12, 36, Color.rgb(255, 255, 255), 216);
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

        graphics.beginFrame();
        graphics.setFontSize(12);
        drawCenteredMessage("動画取得中…");
        graphics.endFrame();

        while ((!this.activity.rewardReady) && (!this.activity.rewardLoadFailed)) {
            pause(30);
        }
        // After the first loop at least one flag is set, so this branch covers the failed case.
        if ((!this.activity.rewardReady) || (this.activity.rewardLoadFailed)) {
            graphics.beginFrame();
            drawCenteredMessage("動画取得ができません\n通信環境等をご確認ください\nまたは表示できる広告がありません");

            graphics.endFrame();

            waitIdle();
        } else {
            graphics.beginFrame();
            drawCenteredMessage("動画準備ができました\nタッチで動画視聴開始");

            graphics.endFrame();
            // Waits for pending delayed input to drain before marking the movie ready, so an
            // earlier touch does not start playback.
            while (getDelayedCount() != 0) {
                pause(15);
            }
            this.movieReady = true;
            this.activity.rewardShowing = true;

            while ((this.activity.rewardShowing) && (!this.activity.rewardLoadFailed)) {
                pause(30);
            }
        }
    }

    private String getCellText(int i, int j) {
        return formatScore(i, this.cardIndex[i][j]);
    }

    /**
     * Wraps the text to paramInt pixels and adds a "\n" after every line, including the last. An
     * explicit newline is used only when the text before it fits. Otherwise the line is cut at the
     * width.
     */
    private String wrapText(String paramString, int paramInt) {
        int end = 0;
        String result = "";
        int start = 0;
        while (end < paramString.length()) {
            // skip one leading space of the line
            if (paramString.charAt(start) == ' ') {
                start++;
                end++;
            }

            int breakPos = paramString.indexOf('\n', start);
            int newlinePos;
            if ((breakPos == -1) || (this.painter.stringWidth(paramString.substring(start, breakPos)) > paramInt)) {
                // take as many characters as fit into the width
                for (; end < paramString.length(); end++) {
                    if (this.painter.stringWidth(paramString.substring(start, end + 1)) > paramInt) {
                        break;
                    }
                }
                breakPos = end;
                newlinePos = -1;
            } else {
                newlinePos = breakPos;
            }

            if (breakPos < paramString.length()) {
                char c = paramString.charAt(breakPos);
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
                                char prev = paramString.charAt(breakPos - 1);
                                if (remaining-- == 0 || !Character.isDigit(prev)) {
                                    break;
                                }
                                breakPos--;
                            }
                        }
                        break;
                }
            }

            String line = result + paramString.substring(start, breakPos);
            if (newlinePos != -1) {
                // Step over the explicit newline so it is not copied into the next line.
                breakPos++;
            }
            if (newlinePos == -1) {
                result = line + "\n";
                // A newline directly at the width cut is consumed here, so it does not produce an
                // empty extra line.
                if ((breakPos < paramString.length()) && (paramString.charAt(breakPos) == '\n')) {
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
     * stores the entered text and sets frameCount2 to 2. Cancel clears the text and sets
     * frameCount2 to 1.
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
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                FreeCellView.this.isInputOpen = false;
                FreeCellView.this.frameCount2 = 2;
                FreeCellView.this.statusText = FreeCellView.this.inputField.getText().toString();
            }
        });
        ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                FreeCellView.this.isInputOpen = false;
                FreeCellView.this.frameCount2 = 1;
                FreeCellView.this.statusText = "";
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
}
