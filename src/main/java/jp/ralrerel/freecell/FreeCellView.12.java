package jp.ralrerel.freecell;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Game view drawn on a SurfaceView; it receives its own surface lifecycle callbacks and also acts
 * as the Runnable for gameThread.
 */
class FreeCellView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
    /** App context */
    static Context appContext;
    /**
     * Static, so it is shared by every instance and outlives any single view.
     */
    public static GameCanvas canvas;
    private int dialogResult;
    private boolean waitingInput;
    private String inputText;
    private boolean gameOver;
    private boolean keyLocked;
    private boolean redrawNeeded;
    private boolean canContinue;
    private boolean allowKeyFour;
    private ImageBuffer cardImage;
    private String statusText;
    private int depth;
    private long startTime;
    private boolean autoplay;
    private long lastFrameTime;
    SoundPlayer buttons;
    private int activeTasks;
    private ImageBuffer buttonImage;
    private ImageBuffer buttonImage2;
    private int scrollOffset;
    private ImageBuffer okSprite;
    public int bestMoves2;
    private ImageBuffer menuSprite;
    private int hasFocus;
    private int cellSpacing;
    private int frameWidth;
    public int flags;
    /**
     * Starts at a negative sentinel; other code compares state against specific values such as -4,
     * 8 and 10, so this initial value must not collide with any of them.
     */
    private int state = -10341;
    private int[][] scoreTable;
    private int[] counters;
    private int[] cellCounts;
    ImageBuffer boardImage;
    private int[] columnHeights;
    private int[] columnWidths;
    private int[] bestScores;
    private int[] freeCellTimes;
    private int[] firstPlayCounts;
    private int[] candidateScores;
    private int[] cellRects;
    private int[] cellSlots;
    private byte[] cardFlags;
    private int[] dealOrder;
    private int[][] tableau;
    private int[] freeCells;
    private int[] foundation;
    private final String[] menuLabels;
    private final String[] modeLabels;
    private final String[] modeLabels2;
    private final String[] pauseMenuLabels;
    private int[][] problemIdTable;
    final int[][] cardCodeOrder;
    private int sdkVersion;
    private Thread gameThread;
    private boolean[] keyPressed;
    private boolean[] keyHeld;
    private int[] keyPressCounts;
    private int[] keyRepeatCounts;
    private int keyIndex;
    private boolean[] touchActive;
    private boolean[] touchReleased;
    private long[] touchTimes;
    private int[] touchX;
    private int[] touchY;
    private boolean touchMoved;
    private StringBuffer titleBuffer;
    private StringBuffer logBuffer;
    private String pendingText;
    private int messageCount;
    private boolean[] buttonVisible;
    private boolean[] buttonPressed;
    private boolean[] buttonEnabled;
    private boolean[] buttonHover;
    private int[] buttonX;
    private int[] buttonY;
    private int[] buttonWidth;
    private int[] buttonHeight;
    private int[] buttonKind;
    private int[] buttonState;
    int[] colorIndex;
    private int[] spriteX;
    private int[] spriteY;
    private int[] spriteWidth;
    private int[] spriteHeight;
    private int[] spriteKind;
    private int[] spriteColor;
    private int[] spriteValue;
    private int[] spriteSuit;
    private int[] spriteOwner;
    private boolean[] spriteVisible;
    private boolean[] spriteSelected;
    private StringBuffer[] spriteLabels;
    private boolean[] annotationVisible;
    private int[] annotationX;
    private int[] annotationY;
    private int[] annotationWidth;
    private int[] annotationHeight;
    private int[] annotationKind;
    private int[] annotationTextWidth;
    private String[] annotationTexts;
    private String[] annotationSubtexts;
    private int[] buttonTypes;
    private int[] gridX;
    private int[] gridY;
    final int[][] gridOffsets;
    private int[] bestTimes;
    private long[] expiry;
    private int[] fontSizes;
    private String[] messageLines;
    private SurfaceHolder surfaceHolder;
    private TouchHelper touchHelper;

    /**
     * Decides and returns the orientation code held in bestMoves2, where 1 is the landscape path
     * and 2 the portrait path. The code is chosen only once: later calls keep any non-zero value
     * and only adjust the flag bits.
     */
    public int updateOrientation() {
        prepareConfiguration();
        Configuration cur = this.getResources().getConfiguration();
        // Captured before anything assigns bestMoves2, so it stays true for the whole call on the
        // first run even after the branches below set the orientation.
        boolean initial = this.bestMoves2 == 0;

        // On a tablet that is not the emulator, landscape is forced first, so none of the later
        // branches can override it on the first call.
        if (initial && FreeCell.tablet && !FreeCell.emulator) {
            Log.i("MyTrace", "Orient: ORIENT_YOKO (Emulator)");
            this.bestMoves2 = 1;
        }
        // Configuration.keyboard 2 is KEYBOARD_QWERTY and 3 is KEYBOARD_12KEY. Key code 108 is
        // KeyEvent.KEYCODE_BUTTON_START, so a device reporting a start button is also sent to
        // landscape.
        if (cur.keyboard == 2 && !FreeCell.emulator || KeyCharacterMap.deviceHasKey(108)) {
            if (this.bestMoves2 == 0) {
                Log.i("MyTrace", "Orient: ORIENT_YOKO (Key)");
                this.bestMoves2 = 1;
            }
        }
        else if (cur.keyboard == 3) {
            // gameOver is set on every call that sees a 12-key keyboard, even when the orientation
            // was already fixed earlier.
            this.gameOver = true;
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

        // Clears 0x200 whenever gameOver is false, which is every call that did not pass through
        // the 12-key branch, unless gameOver was set elsewhere.
        if ((this.flags & 0x200) != 0 && !this.gameOver) {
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
        // OR-merges into bestTimes[0] and never clears it, so bits from earlier calls stay set.
        // Flag bits 5 to 11 (mask 0xFE0) go in the low half and the orientation goes from bit 16
        // upward. For example, flags 0x200 with orientation 2 adds 0x20200.
        this.bestTimes[0] |= (this.flags & 0xFE0) | (this.bestMoves2 << 16);

        Log.i("MyTrace", "andConfigSts = " + this.flags
                + " andConfigOrient = " + this.bestMoves2
                + " conteConfigOrient[0] = " + this.bestTimes[0]);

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
            canvas.sendEvent(3);
            if (this.state == -4) {
                return;
            }
            this.resetGame2();
        }

        this.activeTasks = 0;
        // Continuing is allowed only when allowKeyFour is set and state is not -4.
        this.canContinue = (this.state != -4 && this.allowKeyFour);
    }

    public void stopSound() {
        if (this.buttons != null) {
            this.buttons.pause();
        }
    }

    /**
     * Plays at depth*20 volume when mode is true and depth is positive. For example, depth 3 gives
     * volume 60.
     */
    public void updateSound(boolean mode) {
        // This branch dereferences buttons without a null check, unlike the pause branch below.
        if (this.depth > 0 && mode) {
            this.buttons.setVolume(this.depth * 20);
            this.buttons.play();
        } else {
            if (this.buttons != null) {
                this.buttons.pause();
            }
        }
    }

    /**
     * Dispatches a command code. autoplay is reset on entry and reused as the "redraw now" flag:
     * codes 0 and 3 set it, so only those two draw the screen at the end and clear redrawNeeded.
     * Codes 1 and 2, and any unknown code, never draw here.
     */
    public void handleCommand(int mode, int val) {
        this.autoplay = false;

        switch (mode) {

            case 0:
                this.autoplay = true;
                this.frameWidth = 0;
                // hasFocus and frameWidth are set before handleKey2 runs, so the key handler sees
                // the new values.
                this.hasFocus = val;
                this.handleKey2(val);
                break;

            case 1:
                if (this.waitingInput) {
                    // Cleared before showMessageAsync is called, so a second code 1 arriving while
                    // the message is still pending does nothing.
                    this.waitingInput = false;
                    this.showMessageAsync("", 0);
                }
                break;

            case 2:
                this.onTimer(val);
                break;

            case 3:
                this.autoplay = true;
                break;

            default:
                break;
        }

        if (this.autoplay) {
            this.drawScreen();
            this.redrawNeeded = false;
        }
    }

    /**
     * Accepts text only for types 1 and 2; any other type is ignored with no state change and no
     * redraw. Both accepted types behave the same way. Non-empty text moves to state 8; empty text
     * moves to state 10 with dialogResult set to 0.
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
                this.dialogResult = 0;
            }

            this.drawScreen();

        } else if (type == 1) {
            this.inputText = s;

            if (!"".equals(s)) {
                this.state = 8;
            } else {
                this.state = 10;
                this.dialogResult = 0;
            }

            this.drawScreen();
        }
    }

    /**
     * Allocates all fixed-size tables. Several sizes are hard limits for the rest of the class: 52
     * entries in dealOrder, 8 tableau columns of up to 50 cards each, 4 free cells and 4
     * foundations, 31 sprites, 16 annotations, 4 buttons, 7 key slots, 26 touch slots and 3 touch
     * coordinates.
     */
    public FreeCellView(Context context) {
        super(context);
        scoreTable = new int[5][10];
        counters = new int[5];
        cellCounts = new int[5];
        // The board buffer is fixed at 240x240, which matches gridOffsets: cell centers at 40, 120
        // and 200 split it into a 3x3 grid of 80-pixel squares.
        boardImage = ImageBuffer.create(240, 240, true);
        columnHeights = new int[5];
        columnWidths = new int[5];
        bestScores = new int[5];
        freeCellTimes = new int[5];
        firstPlayCounts = new int[5];
        candidateScores = new int[5];
        cellRects = new int[5];
        cellSlots = new int[5];
        cardFlags = new byte[12500];
        dealOrder = new int[52];
        tableau = new int[8][50];
        freeCells = new int[4];
        foundation = new int[4];
        menuLabels = new String[]{"\u30b2\u30fc\u30e0\u958b\u59cb", "\u7d9a\u304d\u304b\u3089", "\u6210\u7e3e\u8868\u793a",
                "\u904a\u3073\u65b9", "\u30aa\u30d7\u30b7\u30e7\u30f3", "\u30b5\u30a4\u30c8"};
        modeLabels = new String[]{"\u30ce\u30fc\u30de\u30eb", "\u4e0a\u7d1a", "\u968e\u6bb5", "\u51f8\u51f9",
                "\u56fa\u5b9a\u554f\u984c5\u4e07\u554f"};
        modeLabels2 = new String[]{"\u30ce\u30fc\u30de\u30eb", "\u4e0a\u7d1a", "\u968e\u6bb5", "\u51f8\u51f9",
                "\u56fa\u5b9a\u554f\u984c5\u4e07\u554f"};
        pauseMenuLabels = new String[]{"\u5225\u306e\u554f\u984c\u3092\u3059\u308b(1)",
                "\u5225\u306e\u30e2\u30fc\u30c9\u3092\u3059\u308b(2)", "\u4fdd\u5b58\u3057\u3066\u7d99\u7d9a(#)",
                "\u4fdd\u5b58\u3057\u3066\u30bf\u30a4\u30c8\u30eb", "\u4fdd\u5b58\u3057\u3066\u7d42\u4e86"};
        // Each pair maps an id to a second id. For almost every pair the second value is the first
        // plus 100000 (for example 353 to 100353). The pair starting 33448 is the one exception
        // and maps to 233448. Lookups depend on this exact data, so edit it only together with
        // whatever reads it.
        problemIdTable = new int[][]{{353, 100353}, {370, 100370}, {405, 100405}, {413, 100413}, {425, 100425}, {591, 100591},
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
        // Holds one row of 52 codes, matching the 52 entries of dealOrder.
        cardCodeOrder = new int[][]{{49, 61, 50, 60, 51, 59, 52, 65, 77, 66, 76, 67, 75, 68, 17, 29, 18, 28, 19, 27, 20, 33, 45,
                34, 44, 35, 43, 36, 53, 58, 54, 57, 55, 56, 69, 74, 70, 73, 71, 72, 21, 26, 22, 25, 23, 24, 37, 42, 38,
                41, 39, 40}};
        sdkVersion = Build.VERSION.SDK_INT;
        gameThread = null;
        keyPressed = new boolean[7];
        keyHeld = new boolean[7];
        keyPressCounts = new int[7];
        keyRepeatCounts = new int[7];
        keyIndex = 0;
        touchActive = new boolean[26];
        touchReleased = new boolean[26];
        touchTimes = new long[26];
        touchX = new int[3];
        touchY = new int[3];
        touchMoved = false;
        titleBuffer = new StringBuffer("");
        logBuffer = new StringBuffer("");
        pendingText = "";
        messageCount = 0;
        buttonVisible = new boolean[4];
        buttonPressed = new boolean[4];
        buttonEnabled = new boolean[4];
        buttonHover = new boolean[4];
        buttonX = new int[4];
        buttonY = new int[4];
        buttonWidth = new int[4];
        buttonHeight = new int[4];
        buttonKind = new int[4];
        buttonState = new int[4];
        colorIndex = new int[]{7, 1, 6, 20};
        spriteX = new int[31];
        spriteY = new int[31];
        spriteWidth = new int[31];
        spriteHeight = new int[31];
        spriteKind = new int[31];
        spriteColor = new int[31];
        spriteValue = new int[31];
        spriteSuit = new int[31];
        spriteOwner = new int[31];
        spriteVisible = new boolean[31];
        spriteSelected = new boolean[31];
        spriteLabels = new StringBuffer[31];
        annotationVisible = new boolean[16];
        annotationX = new int[16];
        annotationY = new int[16];
        annotationWidth = new int[16];
        annotationHeight = new int[16];
        annotationKind = new int[16];
        annotationTextWidth = new int[16];
        annotationTexts = new String[16];
        annotationSubtexts = new String[16];
        buttonTypes = new int[7];
        gridX = new int[9];
        gridY = new int[9];
        // Nine cell centers in row-major order, from (40,40) top-left to (200,200) bottom-right,
        // spaced 80 apart. gridX and gridY have the same length of 9.
        gridOffsets = new int[][]{{40, 40}, {120, 40}, {200, 40}, {40, 120}, {120, 120}, {200, 120}, {40, 200}, {120, 200},
                {200, 200}};
        bestTimes = new int[50];
        expiry = new long[15];
        fontSizes = new int[]{24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24};
        messageLines = new String[20];
        // Overwrites the shared static context each time a view is built, so the most recently
        // created view's context is the one used.
        FreeCellView.appContext = context;
        surfaceHolder = getHolder();
        // Registers this view for surface created, changed and destroyed callbacks. Drawing must
        // wait until the surface exists.
        surfaceHolder.addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // SDK level 5 is where multi-touch events first appeared, so touchHelper stays null on
        // older devices and any use of it must check for that.
        if (sdkVersion >= 5) {
            touchHelper = new TouchHelper();
        }
    }
}
