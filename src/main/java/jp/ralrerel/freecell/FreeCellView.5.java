package jp.ralrerel.freecell;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.DataOutputStream;

class FreeCellView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
    public static GameCanvas canvas;
    private int adOffsetX;
    public int attemptCount;
    private boolean adPending;
    private int bannerHeight;
    private int labelBaseX;
    private int bannerGap;
    private int frameCount;
    private boolean scrollLocked;
    private int scrollX;
    private int scrollY;
    private boolean dialogOpen;
    private boolean resumed;
    private int hintIndex;
    private boolean landscape;
    private boolean hasCursor;
    private boolean configDirty;
    private byte inputMode;
    private boolean autoComplete;
    private int cancelKeyCode;
    private int buttonCount;
    private boolean exitRequested;
    private boolean soundEnabled;
    private boolean debugView;
    private int selectedSlot;
    private boolean dragActive;
    private boolean wideLayout;
    private int cellSpacing;
    private boolean canUndo2;
    private boolean flipRequested;
    private int annotationCount;
    private boolean dimCards;
    private int menuIndex;
    private boolean autoPlay2;
    private boolean hasLayout;
    private boolean swapSideSlots;
    private boolean forceHintSwap;
    private ImageBuffer backImage;
    private int pressedKey;
    private boolean hintShown;
    private boolean paused;
    private ImageBuffer titleImage;
    private boolean started;
    private int cursorCol;
    private int lastKey;
    private boolean gameWon;
    private ImageBuffer numberImage;
    private int releasedKey;
    private int cursorRow;
    private int keyRepeat;
    private boolean timerRunning;
    private ImageBuffer logoImage;
    private int fieldMode;
    private int fontSize2;
    private int dragOffset;
    private int tapCount;
    private int moveIndex;
    private boolean alertShown;
    private int animFrame;
    private boolean autoMove2;
    private boolean dragging;
    private String[] messages;
    private long hintStartTime;
    private boolean soundLoaded;
    private ImageBuffer undoButton;
    private ImageBuffer cellBackground;
    private int keyCode;
    private boolean muted;
    private int tick;
    GameAssets assets;
    private int activeTasks;
    private boolean initialized;
    private long lastTick;
    private boolean resultShown;
    private int pageIndex;
    private long lastFrameTime3;
    private boolean replayMode;
    private int step;
    private boolean flipped;
    ImageBuffer cellSprite;
    public int bestMoves2;
    private int lastDrawTime;
    ImageBuffer bgSprite;
    private GameCanvas painter;
    private int itemCount;
    ImageBuffer cardSheet;
    private ImageBuffer backBuffer;
    public int flags;
    private String isBusy;
    ImageBuffer menuImage;
    private FreeCell activity;
    public int deckSeed;
    private String infoUrl;
    private ImageBuffer frameBuffer;
    private int rowCount;
    private volatile boolean finished3;
    private int state = -10341;
    private int[] cardOrder;
    private int[] cardBuffer;
    private final String[] helpLabels;
    private int selectedIndex;
    private boolean[] dirtyFlags;
    private boolean[] cardVisible;
    private long[] columnTimes;
    private int[] cardSpacing2;
    private int[] dealSources;
    private StringBuffer titleBuffer;
    private StringBuffer logBuffer;
    private int lastItem;
    private int[] dragX;
    private int[] dragY;
    private int[] bounds;
    private int[] cellTop;
    private int[] cellWidth2;
    private int[] cellHeight;
    private int[] anchors;
    private int[] cellCol;
    private int[] cellValue;
    private int[] cellSuit;
    private int[] cellOwner;
    private boolean[] cellFaceUp;
    private StringBuffer[] cellLabels;
    private int[] annotationX;
    private int[] annotationY;
    private int[] annotationWidth;
    private int[] annotationHeight;
    private int[] annotationKind;
    private int[] annotationTextWidth;
    private String[] annotationTexts;
    private String[] annotationSubtexts;
    private int[] buttonTypes;
    private int[] bestTimes;
    private long[] expiry;

    private void setSlotFlag(int slot, boolean value) {
        int i = this.findSlot(slot);
        if (i >= 0) {
            this.cellFaceUp[i] = value;
        }
    }

    /**
     * Index 0 is left untouched; slots run 1 to 25.
     */
    private void clearFlags() {
        for (int i = 1; i < 26; ++i) {
            this.dirtyFlags[i] = false;
            this.cardVisible[i] = false;
        }
    }

    /**
     * Copies a w-by-h region from the offscreen image that holds the second half, so pixels at or
     * beyond 240 on the split axis come from the second half with 240 subtracted.
     */
    private void drawSprite(int x, int y, int w, int h) {
        if (this.landscape) {
            // In landscape, each half is drawn only when its banner size is positive.
            if (y >= 240) {
                if (this.bannerGap <= 0) {
                    return;
                }
                FreeCellView.canvas.drawRegion(backImage, x, y - scrollY, x, y - scrollY - 240, w, h);
                return;
            }
            if (this.bannerHeight <= 0) {
                return;
            }
            FreeCellView.canvas.drawRegion(backImage, x, y - scrollY, x, y, w, h);
            return;
        } else {
            GameCanvas gameCanvas = FreeCellView.canvas;
            if (x >= 240) {
                gameCanvas.drawRegion(this.cellBackground, x - this.scrollX, y, x - this.scrollX - 240, y, w, h);
            } else {
                gameCanvas.drawRegion(this.undoButton, x - this.scrollX, y, x, y, w, h);
            }
            return;
        }
    }

    private void drawCenteredText2(String line, int y) {
        this.drawHighlightText(line, (240 - this.textWidth(line)) / 2, y);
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
                lastItem = 0;
                annotationTexts[resource] = getFlagLabel();
                drawClock((this.flags & 0x1) != 0);
                return;
            }
            case 1: {
                flags ^= 0x4;
                annotationTexts[resource] = sideLabel();
                return;
            }
            case 2: {
                deckSeed ^= 0x1;
                annotationTexts[resource] = getTerminalSetting();
                return;
            }
            case 3: {
                flags ^= 0x1000;
                annotationTexts[resource] = getBackgroundLabel();
                return;
            }
            case 4: {
                finished3 = true;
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
        this.cancelKeyCode = -1;
        this.annotationCount = 0;
        this.menuIndex = -1;
        this.cellSpacing = -1;
        this.animFrame = -1;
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
        if (this.exitRequested) {
            int height = this.lastDrawTime * 26 + 44;
            int top = (240 - height) / 2;
            canvas.beginFrame();
            this.drawGradientBox(10, top, 220, height);
            redraw();
            int y = top + 14;
            for (int i = 0; i < this.lastDrawTime; ++i) {
                this.drawMenuItem(i, y);
                y += 26;
            }
            this.drawOutlinedText("\u203b\uff7d\uff98\uff70\uff8c\uff9f/\uff85\uff8b\uff9e\uff8a\uff9e\uff70\u306f\u518d\u8d77\u52d5\u5f8c\u6709\u52b9", y += 8, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        } else {
            canvas.beginFrame();
            this.drawGradientBox(10, 80, 220, 80);
            this.drawOutlinedText("本当にアプリを終了しますか？", 90, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            redraw();
            this.addChoiceButton(40, 120, 70, 26, 0);
            this.addChoiceButton(130, 120, 70, 26, 1);
        }
        canvas.endFrame();
    }

    /**
     * The low 4 bits of type give the rank (1 to 13) and bits 4 to 7 give the suit. Bit 256
     * selects the special face and takes priority over the switch.
     */
    private void drawButton(int x, int y, int type) {
        int rank = type & 15;
        int suitBits = type & 240;
        int suit = suitBits >> 4;
        if ((type & 256) != 0) {
            this.painter.drawRegion(this.menuImage, x, y, 0, 60, 26, 30);
            return;
        }
        switch (type) {
            case 80: {
                this.painter.drawRegion(this.menuImage, x, y, 0, 120, 26, 30);
                break;
            }
            case 112: {
                this.painter.drawRegion(this.menuImage, x, y, 0, 90, 26, 30);
                break;
            }
            case 255: 
            case 256: {
                break;
            }
            default: {
                this.painter.drawRegion(this.menuImage, x, y, 0, (this.dimCards ? 1 : 0) * 30, 26, 30);
                // Suits 1 and 2 use one number sheet, and the other suits use another.
                if (suitBits == 16 || suitBits == 32) {
                    this.painter.drawRegion(this.bgSprite, x + 2, y + 2, 0, (rank - 1) * 15, 12, 15);
                } else {
                    this.painter.drawRegion(this.cardSheet, x + 2, y + 2, 0, (rank - 1) * 15, 12, 15);
                }
                this.painter.drawRegion(this.cellSprite, x + 13, y + 2, 0, (suit - 1) * 15, 15, 15);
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
        int[] offset = this.getSlotBonus(slot, x, y);
        boolean[] adjusted = new boolean[1];
        boolean isNew = false;
        int left = x + offset[0];
        int top = y + offset[1];
        int itemX = this.adjustSlotX(slot, left, top, adjusted);
        String label = item;
        // In landscape with a cursor, the slot is swapped with its mirror partner, and the x
        // position is reflected about the 240-pixel width. For example, a 30-wide sprite at x=10
        // moves to x=200, or 212 in the wide layout for slots 0 and 1.
        if (this.landscape && this.hasCursor && !adjusted[0]) {
            ImageBuffer sprite = this.getSprite(slot);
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
                    if (!this.forceHintSwap && this.hasLayout && (this.flags & 0x4) == 0) break;
                    slot = 10;
                    break;
                }
                case 10: {
                    if (!this.forceHintSwap && this.hasLayout && (this.flags & 0x4) == 0) break;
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
            if (this.wideLayout && (slot == 0 || slot == 1)) {
                itemX = 252 - right;
            }
        }
        int index = this.findSlot(slot);
        // A width or height of -1 means the size is taken from the sprite, using half of its
        // height.
        if (width == -1 || height == -1) {
            ImageBuffer sprite = this.getSprite(slot);
            width = sprite.getWidth();
            height = sprite.getHeight() / 2;
        }
        if (index == -1) {
            index = this.itemCount;
            isNew = true;
        }
        this.anchors[index] = itemX;
        this.cellCol[index] = top;
        this.cellValue[index] = width;
        this.cellSuit[index] = height;
        if (!this.landscape && this.isDebugMode()) {
            itemX = itemX < 200 ? itemX * this.getRowOffset() / 100 : this.adOffsetX - (this.adOffsetX - (itemX - (400 - this.adOffsetX))) * this.getRowOffset() / 100;
        }
        int drawX = this.isDebugMode() && 21 <= slot && slot <= 30 ? itemX + 2 : itemX;
        // Rows are scaled about y=132 by the row offset percentage. For example, at 50 a top of
        // 232 becomes 182.
        int drawY = (top - 132) * this.getRowOffset() / 100 + 132;
        int drawWidth = this.scaleByPercent(width);
        int drawHeight = this.scaleByPercent(height);
        this.bounds[index] = drawX;
        this.cellTop[index] = drawY;
        this.cellWidth2[index] = drawWidth;
        this.cellHeight[index] = drawHeight;
        this.cellOwner[index] = slot;
        this.cellFaceUp[index] = faceUp;
        this.cellLabels[index] = new StringBuffer(label);
        if (isNew) {
            ++this.itemCount;
        }
    }

    /**
     * Appends an arrow label; kinds 3 to 6 map to the left, right, up and down arrows. The
     * annotation arrays must have room for annotationCount + 1 entries.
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
        int index = this.annotationCount;
        this.annotationX[index] = x;
        this.annotationY[index] = y;
        this.annotationTexts[index] = arrow;
        this.annotationSubtexts[index] = null;
        this.annotationWidth[index] = canvas.stringWidth(arrow) + 8 + (wide ? 8 : 0);
        this.annotationTextWidth[index] = canvas.getFontHeight();
        this.annotationHeight[index] = this.annotationTextWidth[index] + 4 + (wide ? 4 : 0);
        this.annotationKind[index] = kind;
        // Horizontal arrows record the current state in animFrame and start dragging.
        if (kind == 3 || kind == 4) {
            this.animFrame = this.state;
            this.dragging = true;
        }
        this.annotationCount = index + 1;
        this.drawEntry(kind, this.findTouchedCell(this.dragX[0], this.dragY[0], false) == kind);
    }

    /**
     * The state is set to 102 last, after the fields are reset and the top bar is drawn.
     */
    private void resetGame3() {
        this.canUndo2 = false;
        this.saveGame();
        this.dragActive = false;
        this.flipRequested = false;
        this.autoMove2 = false;
        this.deactivateSlot(2);
        this.cursorCol = 0;
        this.cursorRow = 0;
        this.fieldMode = 0;
        this.fontSize2 = 0;
        this.moveIndex = 0;
        this.lastFrameTime3 = System.currentTimeMillis();
        this.drawTopBar(255, 0);
        this.state = 102;
    }

    /**
     * Runs the modal menu or exit dialog on the calling thread. It snapshots the screen into
     * frameBuffer, then busy-waits on getDelayedCount() bits until a choice is made. Returns true
     * only for the non-exit dialog when flipped is still set at close.
     */
    private boolean playLoop() {
        if (FreeCell.bannerEnabled) {
            this.activity.setBannerRequested(true);
        }
        this.dialogOpen = true;
        this.flipped = true;
        this.finished3 = false;
        this.updateHighlights();
        this.isBusy = new String(this.titleBuffer);
        this.infoUrl = new String(this.logBuffer);
        if (this.exitRequested) {
            this.updateRankText(1, "OK");
        } else {
            this.updateRankText(1, "");
        }
        this.updateRankText(2, "");
        this.flushPendingDraws();
        // A copy of the back buffer is kept so it can be restored after the dialog unless
        // finished3 was set.
        this.frameBuffer = ImageBuffer.create(this.getWidth(), this.getHeight());
        new GameCanvas(this.frameBuffer).drawImage(this.backBuffer, 0, 0);
        this.flushPendingDraws();
        FreeCellView.canvas.fadeOut(12);
        this.drawDialog();
        // Waits until every pending input bit clears, so the press that opened the dialog is not
        // taken as a choice.
        while (this.getDelayedCount() != 0) {
            this.sleepQuietly(15L);
        }
        if (this.exitRequested) {
            // In the menu form, bit 64 or finished3 or autoPlay2 ends the loop. Bit 524288 toggles
            // deckSeed and redraws. This loop does not sleep between polls.
            while (!(this.finished3 || this.autoPlay2 || (this.getDelayedCount() & 64) != 0)) {
                if ((this.getDelayedCount() & 524288) != 0) {
                    this.deckSeed ^= 1;
                    this.annotationTexts[2] = this.getTerminalSetting();
                    this.drawDialog();
                    while (this.getDelayedCount() != 0) {
                        this.sleepQuietly(15L);
                    }
                }
            }
            // Waits for bit 64 to be released so the closing press does not reach the game.
            while ((this.getDelayedCount() & 64) != 0) {
                this.sleepQuietly(15L);
            }
        } else {
            // In the exit form, bit 2 confirms. Bits 16 or 32 toggle the highlighted choice.
            while ((this.getDelayedCount() & 2) == 0) {
                if ((this.getDelayedCount() & 16) != 0 || (this.getDelayedCount() & 32) != 0) {
                    this.flipped ^= true;
                    this.drawDialog();
                    while (this.getDelayedCount() != 0) {
                        this.sleepQuietly(15L);
                    }
                    continue;
                }
                this.sleepQuietly(15L);
            }
        }
        this.resetState();
        this.clearFlags();
        this.pageIndex = 3;
        // The saved screen is restored only when the game is not finishing; otherwise it is left
        // as drawn.
        if (!this.finished3) {
            new GameCanvas(this.backBuffer).drawImage(this.frameBuffer, 0, 0);
            FreeCellView.canvas.fadeIn(3);
            this.updateRankText(1, this.isBusy);
            this.updateRankText(2, this.infoUrl);
            this.flushPendingDraws();
        }
        this.dialogOpen = false;
        this.saveConfig();
        // saveConfig runs again after the banner state changes, so the saved config reflects the
        // final state.
        if (this.exitRequested) {
            this.activity.setBannerRequested(false);
            this.saveConfig();
            if (this.finished3) {
                this.resetState2();
            }
            return false;
        }
        if (!this.flipped) {
            this.activity.setBannerRequested(false);
        }
        this.saveConfig();
        return this.flipped;
    }

    private void showItem(int slot) {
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
            this.deckSeed         = dataInputStream.readInt();
            this.attemptCount     = dataInputStream.readInt();
            this.labelBaseX   = dataInputStream.readInt();
            this.frameCount     = dataInputStream.readInt();

            for (int i = 0; i < 3; ++i) {
                this.cardSpacing2[i] = dataInputStream.readInt();
                this.dealSources[i] = dataInputStream.readInt();
            }

            // The string stored here is compared with the current device name below. An empty
            // string never triggers the reset.
            String deviceName = dataInputStream.readUTF();
            for (int i = 0; i < 15; ++i) {
                this.expiry[i] = dataInputStream.readLong();
            }
            for (int i = 0; i < 50; ++i) {
                this.bestTimes[i] = dataInputStream.readInt();
            }
            dataInputStream.close();

            Log.i("MyTrace", "andConfigOrient = " + this.bestMoves2 + " kishu = " + deviceName + " getConfigKishu() = " + this.getDeviceName());

            // Saved on another device: reset orientation and spacing settings
            if (Build.VERSION.SDK_INT >= 23 && !deviceName.equals("") && !deviceName.equals(this.getDeviceName())) {
                Log.i("MyTrace", "Init Config!");
                this.bestMoves2 = 0;
                for ( int i = 0; i < 3; i++ ) {
                    this.cardSpacing2[i]=0;
                    this.dealSources[i]=0;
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
        this.deckSeed  = this.deckSeed >= 1 ? 1 : this.deckSeed;
        this.deckSeed  = this.deckSeed <= 0 ? 0 : this.deckSeed;
        // Zeroes any spacing or source entry whose magnitude exceeds 16. For example -20 is reset
        // to 0, while -16 is kept as -16.
        for (int i = 0; i < 3; ++i) {
            int value = this.cardSpacing2[i];
            if (value <= 0) {
                value = -value;
            }
            if (value > 16) {
                this.cardSpacing2[i] = 0;
            }
            value = this.dealSources[i];
            if (value <= 0) {
                value = -value;
            }
            if (value <= 16) continue;
            this.dealSources[i] = 0;
        }
    }

    private void noOp() {}

    private void redraw() {
        this.resetTouchState(false);
    }
}
