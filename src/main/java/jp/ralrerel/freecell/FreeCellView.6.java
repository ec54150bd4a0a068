package jp.ralrerel.freecell;

import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;

class FreeCellView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static GameCanvas canvas;
    ImageBuffer cursorSprite;
    private int adOffsetX;
    private boolean hintShown;
    private int bannerHeight;
    private int bannerGap;
    private int discardY;
    private int boardHeight;
    private boolean menuOpened;
    private int scrollX;
    private int payRemain;
    private int scrollY;
    private int t22c;
    private float scaleX;
    private int t21c;
    private float scaleY;
    private int selectedCard;
    private boolean blink;
    private boolean gameOver2;
    private float scaleFactor;
    private boolean hasMinMoveStat;
    private boolean landscape;
    private boolean timeflag2;
    private long g_card;
    private int levelMoves;
    private boolean alternateLayout;
    private boolean moveLocked;
    private int cancelKeyCode;
    private int minimumTime;
    private boolean altMenu;
    private int buttonCount;
    private int handCount;
    private int initialSlot;
    private byte levelInfo;
    private int levelIndex;
    private byte levelScore;
    private boolean gameOver4;
    private boolean timerActive;
    private byte levelMode;
    private boolean savedOption;
    private byte gameTutorial;
    private boolean itemDimmed4;
    private long lastTick;
    private boolean canUndo2;
    private boolean exitRequested2;
    private int itemCount;
    private boolean dimCards;
    private boolean rankTitleDirty;
    private int menuIndex;
    private boolean padImagesReady;
    private boolean padVisible;
    private ImageBuffer backImage;
    private boolean flipRequested;
    private ImageBuffer buttonSheet;
    private int gameStartCount;
    private int cursorColumn;
    private boolean optionEnabled;
    private ImageBuffer bgImage;
    private int cursorRow;
    private int paidCount;
    private int cursorTarget;
    private ImageBuffer cardImage;
    private int adTime;
    private int selectedColumn;
    private int paidRemain;
    private int dragColumn;
    private boolean dragActive;
    private ImageBuffer pileD;
    private int current_str;
    private int dragCount;
    private int messageNumber;
    private int dropColumn;
    private boolean autoMoveEnabled;
    private ImageBuffer labelImage2;
    private boolean paused;
    private int dropRow;
    private int fontSize;
    private int moveCount;
    private boolean hasMoved;
    private ImageBuffer labelImage3;
    private boolean fastDraw;
    private int elapsedSeconds;
    private boolean gameCleared;
    private ImageBuffer highlightSprite;
    private int animFrame;
    private int key11itemMgr;
    private ImageBuffer cancelButton;
    private boolean dragging;
    private int frameCount;
    private int playType;
    private String[] messageLines;
    private long startTime;
    private boolean clearShown;
    private ImageBuffer undoButton;
    private boolean touchDown;
    private boolean redrawPending;
    private ImageBuffer cellBackground;
    private ImageBuffer backSprite;
    private ImageBuffer bannerImage;
    private ImageBuffer downSprite;
    SoundPlayer buttons;
    private boolean newRecord;
    private ImageBuffer okSprite;
    private int currentIndex;
    private ImageBuffer menuSprite;
    private int displayStage;
    ImageBuffer backButton;
    private ImageBuffer actionSprite;
    ImageBuffer cardSprite;
    private boolean quitRequested;
    private ImageBuffer iconImage;
    private boolean loading;
    private int beforeStage2;
    ImageBuffer buttonSprite;
    private ImageBuffer helpSprite;
    private boolean loaded;
    private int beforeStage;
    ImageBuffer baseGifImage;
    private ImageBuffer buttonImage;
    ImageBuffer congraImage;
    private ImageBuffer cardBackImage;
    ImageBuffer cellSprite;
    private volatile boolean running;
    private ImageBuffer buttonImage2;
    ImageBuffer bgSprite;
    private GameCanvas painter;
    ImageBuffer cardSheet;
    private ImageBuffer backBuffer; // Double buffering
    public int flags;
    ImageBuffer menuImage;
    private FreeCell activity;
    ImageBuffer boardSprite;
    private int adOriginX;
    private int menuCursor;
    ImageBuffer cellImage;
    private int adOriginY;
    private boolean randomSeeded;
    private String spacerText = "\u3000\u3000";
    private String spacerText2 = "\u3000\u3000";
    private int state = -10341;
    private int[][] field;
    private int[] mvCounter;
    private int[] eqStatuses;
    ImageBuffer offscreenImage;
    private int[] cellSlots;
    private int[] counters;
    private int[] candidateScores;
    private int[] firstPlayCounts;
    private int[] freeCellTimes;
    private int[] bestScores;
    private int[] columnHeights;
    private int[] columnWidths;
    private byte[] cardFlags;
    private int[][] tableau;
    private int[] foundation;
    private int[] cardCounts;
    private final String[] stageNames;
    private int[][] rankCounter;
    private int rankIndex;
    private long[] timestamps;
    private StringBuffer s_titlebuf;
    private StringBuffer s_rankbuf;
    private int recordCount;
    private int[] dragX;
    private int[] dragY;
    private StringBuffer[] item_title;
    private int[] item_x;
    private int[] item_y;
    private int[] item_w;
    private int[] item_t;
    private int[] item_dred;
    private int[] item_h;
    private String[] item_label;
    private String[] item_title_max;
    private long[] timeDiff;
    private String[] registData;
    private SurfaceHolder surfaceHolder;

    /**
     * The slot is deactivated before the candidate update and then deactivated and reactivated
     * afterwards, so slot 0 is rebuilt from the new state. key11itemMgr ends at -1 when nothing
     * was accepted, 1 for a committed field candidate, and 0 for the cleared candidate.
     */
    private void setupAdBanner() {
        key11itemMgr = -1;
        deactivateSlot(0);
        if (timeflag2) {
            if (setCandidateState(field[currentIndex][0], currentIndex)) {
                mvCounter[currentIndex] = field[currentIndex][0];
                commitCandidate();
                key11itemMgr = 1;
            }
        } else if (setCandidateState(-1, currentIndex)) {
            key11itemMgr = 0;
        }
        deactivateSlot(0);
        activateSlot(0);
        restoreGameIndicators();
    }

    /**
     * Draws the text at four 1-px offsets in the frame colour and then overdraws it in the centre,
     * giving a one-pixel outline. The fill must be drawn last.
     */
    private void drawOutlinedText(String a, int x, int y, int txtC, int frmC) {
        drawTextColored(a, x, y + 1, frmC);
        drawTextColored(a, x + 1, y, frmC);
        drawTextColored(a, x, y - 1, frmC);
        drawTextColored(a, x - 1, y, frmC);
        drawTextColored(a, x, y, txtC);
    }

    private void drawCardRow(int col, int display) {
        drawStackCards(col, true, display);
    }

    // Each byte holds four 2-bit values.
    private int getPackedValue(int mycard) {
        int subtract = (mycard - 1);
        int a1 = subtract / 4;
        int a2 = 2 * (subtract % 4);
        return (cardFlags[a1] >> a2) & 3;
    }

    /**
     * Any load failure is swallowed, leaving the later images and the sound null. Slots 0 and 1
     * are still activated afterwards.
     */
    private void loadMainResources() {
        try {
            ImageResource ires = ResourceLoader.openImage("Title.gif");
            ires.load();
            backButton = ires.createImage();
            ires = ResourceLoader.openImage("MenuArrow.gif");
            ires.load();
            cardSprite = ires.createImage();
            ires = ResourceLoader.openImage("RightArrow.gif");
            ires.load();
            buttonSprite = ires.createImage();
            ires = ResourceLoader.openImage("Base.gif");
            ires.load();
            baseGifImage = ires.createImage();
            ires = ResourceLoader.openImage("Congra.gif");
            ires.load();
            congraImage = ires.createImage();
            ires = ResourceLoader.openImage("TrampMark.gif");
            ires.load();
            cellSprite = ires.createImage();
            ires = ResourceLoader.openImage("TrampNumber.gif");
            ires.load();
            bgSprite = ires.createImage();
            ires = ResourceLoader.openImage("TrampNumberR.gif");
            ires.load();
            cardSheet = ires.createImage();
            ires = ResourceLoader.openImage("TrampFrame.gif");
            ires.load();
            menuImage = ires.createImage();
            ires = ResourceLoader.openImage("Time.gif");
            ires.load();
            boardSprite = ires.createImage();
            ires = ResourceLoader.openImage("Move.gif");
            ires.load();
            cellImage = ires.createImage();
            ires = ResourceLoader.openImage("Finger.gif");
            ires.load();
            cursorSprite = ires.createImage();
            MldResource mr = ResourceLoader.openMld("Main.mld");
            mr.load();
            buttons = SoundPlayer.create(0);
            buttons.loadSound(mr);
            buttons.setLooping(true);
            updateSound(true);
        } catch (Exception e) {
        }

        activateSlot(0);
        activateSlot(1);
    }

    private void setLabelText(int i, String text) {
        int slot = findSlot(i);
        if (slot >= 0) {
            item_title[slot] = new StringBuffer(text);
        }
    }

    private void resetTouchState(boolean fast) {
        buttonCount = 0;
        cancelKeyCode = -1;
        itemCount = 0;
        menuIndex = state;
        fastDraw = fast;
        animFrame = -1;
        dragging = false;
    }

    private void restoreStageState() {
        levelIndex = displayStage = beforeStage2;
        deactivateSlot(1);
        activateSlot(1);
        resetGame3();
    }

    private void drawCenteredText(String a, int y, int color, int color2) {
        // Centres within the 240-px logical width. For example, text 100 px wide starts at x=70.
        drawOutlinedText(a, (240 - measureText(a)) / 2, y, color, color2);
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
                    drawButton(x, y, c);
                }
                // dimCards is cleared after every card so the flag never leaks into later
                // drawButton calls.
                dimCards = false;
            } else {
                drawButton(x, y, c);
            }
            y += getCellWidth(col);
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
        backImage = ires.createImage();
        ires = ResourceLoader.openImage("AndUp.png");
        ires.load();
        buttonSheet = ires.createImage();
        ires = ResourceLoader.openImage("AndDown.png");
        ires.load();
        bgImage = ires.createImage();
        ires = ResourceLoader.openImage("AndLeft.png");
        ires.load();
        cardImage = ires.createImage();
        ires = ResourceLoader.openImage("AndRight.png");
        ires.load();
        pileD = ires.createImage();
        //t型系のボタン群
        ires = ResourceLoader.openImage("AndType21.png");
        ires.load();
        buttonImage = ires.createImage();
        ires = ResourceLoader.openImage("AndType22.png");
        ires.load();
        cardBackImage = ires.createImage();
        ires = ResourceLoader.openImage("AndType23.png");
        ires.load();
        buttonImage2 = ires.createImage();
        ires = ResourceLoader.openImage("AndLabel2.png");
        ires.load();
        labelImage2 = ires.createImage();
        ires = ResourceLoader.openImage("AndLabel3.png");
        ires.load();
        labelImage3 = ires.createImage();
        ires = ResourceLoader.openImage("AndLabel4.png");
        ires.load();
        highlightSprite = ires.createImage();
        ires = ResourceLoader.openImage("AndEnter.png");
        ires.load();
        cancelButton = ires.createImage();
        ires = ResourceLoader.openImage("AndYBase1.png");
        ires.load();
        undoButton = ires.createImage();
        ires = ResourceLoader.openImage("AndYBase2.png");
        ires.load();
        cellBackground = ires.createImage();
        ires = ResourceLoader.openImage("AndYUp.png"); //上
        ires.load();
        backSprite = ires.createImage();
        ires = ResourceLoader.openImage("AndYDown.png"); //下
        ires.load();
        bannerImage = ires.createImage();
        ires = ResourceLoader.openImage("AndYLeft.png"); //左
        ires.load();
        downSprite = ires.createImage();
        ires = ResourceLoader.openImage("AndYRight.png"); //右
        ires.load();
        okSprite = ires.createImage();
        ires = ResourceLoader.openImage("AndYEnter.png");
        ires.load();
        actionSprite = ires.createImage();
        ires = ResourceLoader.openImage("AndYLabel2.png");
        ires.load();
        menuSprite = ires.createImage();
        ires = ResourceLoader.openImage("AndMGames.png");
        ires.load();
        iconImage = ires.createImage();
        ires = ResourceLoader.openImage("AndYMini.png");
        ires.load();
        helpSprite = ires.createImage();
        padImagesReady = true;
        padVisible = true;
        flipRequested = false;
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
    private void drawTopBar(int x, int y) {
        GameCanvas bak = painter;
        painter = new GameCanvas(offscreenImage);
        drawHomeButton();
        for (int i = 0; i < 8; i++) {
            showItem(i);
        }
        for (int i = 0; i < 4; i++) {
            // The two rows of four cards sit at x = 1, 29, 57, 85 and at x = 130, 158, 186, 214,
            // with a 28-px pitch.
            drawButton(i * 28 + 1, 24, foundation[i]);
        }
        for (int i = 0; i < 4; i++) {
            drawButton(i * 28 + 130, 24, cardCounts[i]);
        }
        painter = bak;
    }

    private void drawRightText(String a, int x, int y, int color, int color2) {
        drawOutlinedText(a, x - measureText(a), y, color, color2);
    }

    /**
     * Percent-encodes every byte in the platform default charset, including unreserved characters.
     * For example, "A" becomes "%41". Hex digits come out lowercase.
     */
    private String urlEncode(String a) {
        byte[] b = a.getBytes();
        String r = "";
        for (int i = 0; i < b.length; i++) {
            r += "%";
            int i32 = b[i];
            // Java bytes are signed, so 256 is added to map -128..-1 onto 128..255 before hex
            // formatting.
            if (i32 < 0) {
                i32 = 256 + i32;
            }
            // Pads to two hex digits so that byte 0x0A is written as "%0a" rather than "%a".
            if (i32 < 16) {
                r += "0";
            }
            r += Integer.toHexString(i32);
        }
        return r;
    }

    /**
     * Formats the time left in a one-minute window measured from timeDiff[i]. A zero timestamp
     * shows "0分", and a negative stored value is used directly as the remaining milliseconds.
     */
    private String formatRemainingTime(int i) {
        long t = timeDiff[i];
        if (t == 0) {
            return "0分";
        }
        t = timeDiff[i];
        long sa = System.currentTimeMillis() - t;
        // Remaining milliseconds equals 60000 minus the elapsed time. For example, 15000 ms
        // elapsed leaves 45000. Once more than a minute has passed, this goes negative.
        sa = 60000 - sa;
        t = timeDiff[i];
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
            levelInfo = myData.readByte();
            levelScore = myData.readByte();
            levelMode = myData.readByte();
            gameTutorial = myData.readByte();
            playType = myData.readInt();
            for (int x = 0; x < 5; x++) {
                for (int y = 0; y < 10; y++) {
                    field[x][y] = myData.readInt();
                }
                mvCounter[x] = myData.readInt();
                eqStatuses[x] = myData.readInt();
            }
            canUndo2 = myData.readBoolean();
            itemDimmed4 = myData.readBoolean();
            gameOver4 = myData.readBoolean();
            savedOption = myData.readBoolean();
            beforeStage2 = myData.readInt();
            beforeStage = myData.readInt();
            initialSlot = myData.readInt();
            levelMoves = myData.readInt();
            minimumTime = myData.readInt();
            handCount = myData.readInt();
            g_card = myData.readLong();
            for (int i = 0; i < 8; i++) { //table
                for (int j = 0; j < 50; j++) {
                    tableau[i][j] = myData.readInt();
                }
            }
            for (int i = 0; i < 4; i++) { //foundation
                foundation[i] = myData.readInt();
            }
            for (int i = 0; i < 4; i++) {
                cardCounts[i] = myData.readInt();
            }
            // 12500 bytes hold 50000 packed 2-bit entries. This count must match the writer of the
            // save file, or every later field will be misread.
            for (int i = 0; i < 12500; i++) {
                cardFlags[i] = myData.readByte();
            }
            for (int r = 0; r < 5; r++) {
                cellSlots[r] = myData.readInt();
                counters[r] = myData.readInt();
                candidateScores[r] = myData.readInt();
                firstPlayCounts[r] = myData.readInt();
                freeCellTimes[r] = myData.readInt();
                bestScores[r] = myData.readInt();
                columnHeights[r] = myData.readInt();
                // The value 99999 marks a stage whose minimum move count has not been reached yet.
                // drawStatistics shows "-" for it.
                columnWidths[r] = myData.readInt(); //99999は未到達
            }
            gameStartCount = myData.readInt();
            paidCount = myData.readInt();
            paidRemain = myData.readInt();
            messageNumber = myData.readInt();
            fontSize = myData.readInt();
            t21c = myData.readInt();
            t22c = myData.readInt();
            payRemain = myData.readInt();
            adTime = myData.readInt();
            current_str = myData.readInt();
            for (int i = 0; i < 20; i++) {
                registData[i] = myData.readUTF();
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
     * Clears the card's 2-bit field before OR-ing in the new value. The value is not masked, so it
     * must stay within 0..3 or it will spill into the neighbouring card's bits.
     */
    private void setPackedValue(int mycard, int value) {
        int subtract = (mycard - 1);
        int a1 = subtract / 4;
        int a2 = 2 * (subtract % 4);
        // The mask has to clear the old bits first; OR alone could only set bits and never lower a
        // stored value.
        cardFlags[a1] &= ~(3 << a2);
        cardFlags[a1] |= (value << a2);
    }

    /**
     * Records a touchable entry in the parallel item_* arrays at index itemCount, with no bounds
     * check. The stored type is offset by 7 and is compared with the hit-test result of the first
     * touch point to pick the highlighted state.
     */
    private void addRankEntry(int x, int y, int r, int ankori, int type, String a, String b) {
        type += 7;
        item_x[itemCount] = x;
        item_y[itemCount] = y;
        item_label[itemCount] = a;
        item_title_max[itemCount] = b;
        item_w[itemCount] = r;
        item_h[itemCount] = canvas.getLineHeight();
        item_t[itemCount] = ankori;
        item_dred[itemCount] = type;
        itemCount++;
        boolean toggle = findTouchedCell(dragX[0], dragY[0], false) == type;
        drawEntry(type, toggle);
    }

    /**
     * Create Surface.
     */
    private void setupSurface(int width, int height) {
        Log.i("MyTrace", "createSurface is called!");
        Log.i("MyTrace", "width = " + width + " height = " + height + " FreeCell.isAlwaysAd = " + FreeCell.isAlwaysAd + " FreeCell.isAdNoVisible = " + FreeCell.isAdNoVisible);
        bannerHeight = 0;
        bannerGap = 128;
        discardY = 100;
        boardHeight = 60;
        int x, y;
        // Kindle Fire
        String model = Build.MODEL;
        // On this model, the width and height given by the surface callback are replaced with the
        // previously stored scaleX and scaleY.
        if (model.indexOf("Kindle Fire") >= 0) {
            width = (int) scaleX;
            height = (int) scaleY;
        }
        // Swap width and height if landscape layout is required.
        if ((landscape && width > height) || (!landscape && width < height)) {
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
            if (FreeCell.isAlwaysAd && (flags & 0x10) == 0 && !FreeCell.isAdNoVisible) {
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
                boolean adHidden = (flags & 0x10) != 0 || FreeCell.isAdNoVisible;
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
                bannerHeight = 86;
                bannerGap = 42;
            } else if (altMenu) {
                bannerHeight = 64;
                bannerGap = 64;
            }
            Log.i("MyTrace", "y = " + y + " adheight = " + adheight + " height = " + height);
            scrollX = 0;
            scrollY = bannerHeight;
            adOffsetX = 240;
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
            adOffsetX = 400;
        }
        Log.i("MyTrace", "FreeCell.adWidth = " + FreeCell.adWidth + " FreeCell.adHeight = " + FreeCell.adHeight);
        Log.i("MyTrace", "x = " + x + " y = " + y + " width = " + width + " height = " + height);
        adOriginX = x;
        adOriginY = y;
        scaleX = width;
        scaleY = height;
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
        drawCenteredText2(stageNames[currentIndex] + " - プレーデータ", 140);
        drawLabelRow("初回勝率", formatRecord(candidateScores[currentIndex], firstPlayCounts[currentIndex]), 164, false);
        drawLabelRow("通算勝率", formatRecord(cellSlots[currentIndex], counters[currentIndex]), 180, false);
        // 99999 is the "not yet reached" sentinel, so no real move count is shown for it.
        drawLabelRow("最短クリア手数", (columnWidths[currentIndex] == 99999) ? "-" : "" + columnWidths[currentIndex], 196, (hasMinMoveStat && blink));
        drawLabelRow("最高初回連続勝利数", "" + columnHeights[currentIndex], 212, (gameOver2 && blink));
    }

    /**
     * Uses the same one-minute window as formatRemainingTime and returns whole hours remaining, or
     * 0 when the timer is invalid.
     */
    private int getRemainingHours(int i) {
        if (isTimerValid(i)) {
            long sa = System.currentTimeMillis() - timeDiff[i];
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
    private void updateRankText(int type, String a) {
        a = labelFor(type, labelOf(type, a));
        if (a == null) {
            return;
        }
        if (type == 1) {
            if (s_titlebuf.toString().equals(a)) {
                // Returning on equal text avoids setting the dirty flags and redrawing when
                // nothing changed.
                return;
            }
            s_titlebuf = new StringBuffer(a);
            exitRequested2 = true;
            int slot = findSlot(5);
            if (slot < 0) {
                return;
            }
            if (!a.equals("")) {
                setSlotFlag(5, true);
                setLabelText(5, a);
            } else {
                setSlotFlag(5, false);
            }
        } else if (type == 2) {
            if (!s_rankbuf.toString().equals(a)) {
                s_rankbuf = new StringBuffer(a);
                rankTitleDirty = true;
                int slot = findSlot(6);
                if (slot < 0) {
                    return;
                }
                if (!a.equals("")) {
                    setSlotFlag(6, true);
                    setLabelText(6, a);
                } else {
                    setSlotFlag(6, false);
                }
            }
        }
    }

    private void drawHintLine(int y) {
        int num = canvas.stringWidth("了解");
        int t = num + 8 + getBonus(36);
        addCard(y, t);
    }
}
