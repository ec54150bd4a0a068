package jp.ralrerel.freecell;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class FreeCellView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
   public static GameCanvas canvas;
   ImageBuffer boardSprite;
   public int attemptCount;
   private boolean releaseBlocked;
   private int bannerHeight;
   private int noticeSeed;
   private int boardWidth;
   private boolean swapXY;
   private int noticeX;
   private int noticeY;
   private int boardHeight2;
   private boolean autoMode;
   private int noticeWidth;
   private int helpPage;
   private boolean menuHidden;
   private int noticeHeight;
   private boolean blink;
   private int pageIndex;
   private boolean landscape;
   private boolean finished;
   private boolean busy;
   private boolean autoFinished;
   private byte difficulty;
   private boolean autoplay;
   private boolean autoFinishAvailable;
   private boolean alternateLayout;
   private boolean altMenu;
   private boolean allowKeysBoth;
   private boolean usePortraitPad;
   private boolean allowKeys21;
   private int itemCount;
   private boolean confirmed;
   private boolean noticeSuppressed;
   private boolean isFirstRun;
   private boolean isGameStarted;
   private ImageBuffer landUpImage;
   private ImageBuffer landDownImage;
   private boolean lastState;
   private ImageBuffer landLeftImage;
   private ImageBuffer landRightImage;
   private int fontSize2;
   private ImageBuffer landActionImage;
   private int noticeIndex;
   private ImageBuffer landActionAltImage;
   private ImageBuffer smallActionImage;
   private ImageBuffer landCenterImage;
   private int frameCount;
   private long hintStartTime;
   private boolean isLocked;
   private ImageBuffer iconImage;
   private boolean paused;
   private boolean flipped;
   private boolean autoMove;
   private int cursorCol2;
   private ImageBuffer upImage;
   private ImageBuffer downImage;
   private ImageBuffer leftImage;
   private int cardCount;
   private boolean dirty;
   private ImageBuffer rightImage;
   private long noticeStartTime;
   private ImageBuffer actionImage;
   ImageBuffer backButton;
   private int elapsed;
   private ImageBuffer centerImage;
   private int depth;
   ImageBuffer cellSprite;
   private long lastFrameTime3;
   private boolean doubleTap;
   private ImageBuffer optionImage;
   private boolean noticeReady;
   private int initialSlot;
   ImageBuffer cardSprite;
   private float scaleX2;
   private ImageBuffer helpImage;
   private boolean noticeShown;
   private int animationStep;
   ImageBuffer backSprite2;
   private float scale;
   private boolean noticeDisabled;
   private boolean hasLayout;
   ImageBuffer bannerImage;
   private long elapsedTime;
   private boolean canUndo;
   private ImageBuffer bgImage;
   private int animationStep2;
   ImageBuffer downSprite;
   private volatile boolean running;
   public int bestMoves2;
   private ImageBuffer compactActionImage;
   private int menuPage;
   private GameCanvas painter;
   public int flags;
   private FreeCell activity;
   ImageBuffer digitsImage;
   private ImageBuffer cursorSprite2;
   private boolean hasSelection;
   private int state = -10341;
   private int[][] tableau;
   private final String[] helpTexts;
   final int[][] moveTable;
   private int boardTop;
   private Thread gameThread;
   private boolean[] cellEnabled;
   private int[] cardWidths;
   private int[] cardYs;
   private boolean[] dirtyFlags;
   private boolean[] selectedFlags;
   private long[] tapTime;
   private int[] cardSpacing2;
   private int[] cardSpacingX;
   private StringBuffer titleBuffer;
   private boolean[] canMove;
   private boolean[] hasSequence;
   private boolean[] bonusSprite;
   private boolean[] enabledFlags;
   private int[] cardX;
   private int[] dragX;
   private int[] dragY;
   private int[] lastX;
   private int[] lastY;
   private int[] buttonScaledWidth;
   private int[] buttonScaledHeight;
   private int[] buttonImageWidth;
   private int[] buttonImageHeight;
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
   private String[] noticeTexts;
   private SurfaceHolder surfaceHolder;
   private Counter audio;

   // In the touch landscape layout some buttons use alternative images.
   private ImageBuffer skinButtonImage(int id, ImageBuffer image) {
      if(this.landscape && !this.alternateLayout && !this.altMenu && (this.flags & 1024) == 0 && this.hasTouch()) {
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
            image = this.compactActionImage;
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
      if(!this.noticeDisabled && this.attemptCount >= 3) {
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
            int seed = this.noticeSeed % 10;
            this.noticeIndex = (seed <= 0 ? -seed : seed) * 2;
            this.noticeStartTime = System.currentTimeMillis();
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

         int w = this.measureText(s) + 24;
         // One 16 px row per line plus 32 px for the heading and padding; text with one newline
         // gives (1 + 1) * 16 + 32 = 64.
         int h = (lines + 1) * 16 + 32;
         this.fillRect(px, py, w, h, Color.argb(176, 0, 0, 0));
         // The box bounds are stored so later code can hit-test or erase the notice.
         this.noticeX = px;
         this.noticeY = py;
         this.noticeWidth = w;
         this.noticeHeight = h;
         this.drawColoredLines("\u30df\u30cb\u304a\u77e5\u3089\u305b", px + 8, py + 6, Color.rgb(255, 255, 0));
         this.drawColoredLines(this.noticeTexts[this.noticeIndex], px + 12, py + 24, Color.rgb(255, 255, 255));
         // The shared canvas font is restored so callers keep their own size.
         canvas.setFontSize(savedFont);
         this.noticeShown = true;
      }
   }

   private void drawButton(String title, String text, int px, int py, int w, int h, int fontSize, boolean pressed) {
      int savedFont = canvas.getFontSize();
      canvas.setFontSize(fontSize);
      int titleWidth = this.textWidth(title);
      this.drawButtonFrame(px, py, w, h, pressed);
      // With no second text, the title is centred in both directions. Otherwise the title sits 8
      // px from the left edge and the text is right-aligned 8 px from the right edge.
      if(text == null) {
         int tx = px + (w - titleWidth) / 2;
         int ty = py + (h - fontSize) / 2;
         // Pressed buttons draw plain black text; released ones draw white text with a black
         // outline.
         if(pressed) {
            this.drawPlainText(title, tx, ty, Color.rgb(0, 0, 0));
         } else {
            this.drawOutlinedText(title, tx, ty, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
         }
      } else {
         int textWidth = this.textWidth(text);
         int ty = py + (h - fontSize) / 2;
         if(pressed) {
            this.drawPlainText(title, px + 8, ty, Color.rgb(0, 0, 0));
            this.drawPlainText(text, px + w - textWidth - 8, ty, Color.rgb(0, 0, 0));
         } else {
            this.drawOutlinedText(title, px + 8, ty, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            this.drawOutlinedText(text, px + w - textWidth - 8, ty, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
         }
      }

      canvas.setFontSize(savedFont);
   }

   private void drawText(String s, int px, int py, int font) {
      this.painter.setColor(font);
      int w = this.measureText(s);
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
      if(state != 0 && state != 1 && state != -1 || !label.equals("\u7d42\u4e86")) {
         return label;
      }

      return !this.menuHidden ? "\u30e1\u30cb\u30e5\u30fc" : "";
   }

   /**
    * Handles pointer movement for pointer idx. In landscape, x is clamped to 0..239 before it is
    * stored.
    */
   private void moveSlot(int sx, int sy, int idx) {
      sx = this.filterNavKey(sx);
      sy = this.filterSwipeKey(sy);
      if(this.landscape) {
         if(sx >= 239) {
            sx = 239;
         }

         if(sx <= 0) {
            sx = 0;
         }
      }

      this.dragX[idx] = sx;
      this.dragY[idx] = sy;
      int dx = this.lastX[idx] - this.dragX[idx];
      if(dx <= 0) {
         dx = -dx;
      }

      // Once the pointer has moved more than 12 px on either axis from its last position,
      // bonusSprite[idx] is set and stays set here.
      if(dx > 12) {
         this.bonusSprite[idx] = true;
      } else {
         int dy = this.lastY[idx] - this.dragY[idx];
         if(dy <= 0) {
            dy = -dy;
         }

         if(dy > 12) {
            this.bonusSprite[idx] = true;
         }
      }

      // Only the first pointer drives the speed update and may be consumed by handleDrag.
      if(idx == 0) {
         this.updateSpeed();
      }

      if(!this.busy) {
         if(!this.autoFinishAvailable && !this.autoMode) {
            // The drag is swallowed only when handleDrag accepts it and no card is attached to
            // pointer 0; otherwise the slot is refreshed as usual.
            if(idx == 0 && this.handleDrag(this.dragX[idx], this.dragY[idx], this.hasSelection) && this.cardX[idx] == -1) {
               return;
            }

            this.hasSequence[idx] = true;
            this.refreshSlot(this.dragX[idx], this.dragY[idx], idx);
            return;
         }
      }

      this.hasSequence[idx] = true;
      this.refreshSlot(this.dragX[idx], this.dragY[idx], idx);
   }

   private void activateSlot(int n) {
      this.cellEnabled[n] = true;
      this.cardYs[n] = this.cardWidths[n];
   }

   private void tick() {
   }

   private void idle() {
   }

   private void drawEntry(int id, boolean pressed) {
      // An id with no entry only logs and draws nothing.
      int i = this.indexOfCard(id);
      if(i == -1) {
         Log.i("MyTrace", "id = " + id + " idiagEntry = " + this.itemCount);
      } else {
         int x = this.annotationX[i];
         int y = this.annotationY[i];
         int w = this.annotationWidth[i];
         int h = this.annotationHeight[i];
         int fontSize = this.annotationTextWidth[i];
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
   private int easeY(int n) {
      int d = 0;
      if(n < 40) {
         d = this.cardSpacing2[0];
      } else {
         if(n < 120) {
            d = (this.cardSpacing2[1] * (n - 40) + this.cardSpacing2[0] * (120 - n)) / 80;
         }

         if(n < 200 && n >= 120) {
            d = (this.cardSpacing2[1] * (200 - n) + this.cardSpacing2[2] * (n - 120)) / 80;
         }

         if(n >= 200) {
            d = this.cardSpacing2[2];
         }
      }

      return n - d;
   }

   /**
    * Release counterpart of moveSlot: same clamping, then pending actions run and the per-pointer
    * flags are cleared.
    */
   private void placeSlot(int sx, int sy, int idx) {
      sx = this.filterNavKey(sx);
      sy = this.filterSwipeKey(sy);
      if(this.landscape) {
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
      this.enabledFlags[idx] = false;
      this.isLocked = false;
      if(idx == 0) {
         this.updateSpeed();
      }

      if(!this.busy) {
         // releaseBlocked only affects the release path; moveSlot does not check it.
         if(!this.autoFinishAvailable && !this.releaseBlocked && !this.autoMode) {
            if(idx == 0 && this.onTouchLongPress(this.dragX[idx], this.dragY[idx], this.hasSelection) && this.cardX[idx] == -1) {
               // A long press that is consumed skips the pending actions but still clears canMove.
               this.canMove[idx] = false;
               return;
            }

            this.runPendingActions(this.dragX[idx], this.dragY[idx], idx);
            this.hasSequence[idx] = false;
            this.canMove[idx] = false;
            this.autoFinished = false;
            return;
         }
      }

      this.runPendingActions(this.dragX[idx], this.dragY[idx], idx);
      this.hasSequence[idx] = false;
      this.canMove[idx] = false;
      this.autoFinished = false;
   }

   private void deactivateSlot(int n) {
      this.cellEnabled[n] = false;
   }

   private void layoutButtons() {
      if(!this.hasTouch()) {
         return;
      }

      // All rows are offset by the banner height so the controls sit below it.
      int yt = 244 + this.bannerHeight;
      int bt = 296 + this.bannerHeight;
      this.addItem(5, 146, yt, -1, -1, false, "");
      this.addItem(6, 192, yt, -1, -1, false, "");
      this.addItem(7, 4, yt, -1, -1, false, "");
      this.addItem(8, 38, yt, -1, -1, false, "");
      this.addItem(9, 72, yt, -1, -1, false, "");
      this.addItem(10, 106, yt, -1, -1, false, "");
      this.addItem(4, 170, bt, -1, -1, true, "");
      this.addItem(20, 8, yt, 38, 26, false, this.getOrientationLabel(this.bestMoves2));
      this.addItem(19, 48, yt, 38, 26, false, "ボタン\n 配置");
      this.addItem(16, 88, yt, 38, 26, false, this.flipLabel());
      this.addItem(0, 60, 286 + this.bannerHeight, -1, -1, true, "");
      this.addItem(1, 60, 326 + this.bannerHeight, -1, -1, true, "");
      this.addItem(2, 14, 308 + this.bannerHeight, -1, -1, true, "");
      this.addItem(3, 106, 308 + this.bannerHeight, -1, -1, true, "");
   }

   private boolean handleKey(int btn, int code) {
      boolean ret = false;
      switch(btn) {
      // handleInput2 may change state, so the redraw checks the state again and draws only if the
      // menu is still active.
      case 0:
         if(this.state == -10340) {
            this.handleInput2(code);
            ret = true;
         }

         if(this.state == -10340) {
            this.painter.beginFrame();
            this.drawMenu();
            this.painter.endFrame();
         }
         break;
      case 3:
         if(this.state == -10340) {
            this.painter.beginFrame();
            this.drawMenu();
            this.painter.endFrame();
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
      int fontSize = canvas.getDescent();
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
      if(this.landscape) {
         switch(id) {
         case 0:
            image = this.landUpImage;
            break;
         case 1:
            image = this.landDownImage;
            break;
         case 2:
            image = this.landLeftImage;
            break;
         case 3:
            image = this.landRightImage;
            break;
         case 4:
            image = this.landCenterImage;
            break;
         case 5:
         case 6:
            image = this.alternateLayout ? this.landActionAltImage : this.landActionImage;
            if(this.altMenu) {
               image = this.smallActionImage;
            }
            break;
         case 7:
         case 8:
         case 9:
         case 10:
            image = this.smallActionImage;
            break;
         case 11:
         case 12:
            image = this.centerImage;
            break;
         case 13:
            image = this.optionImage;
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
            image = this.helpImage;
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
            image = this.smallActionImage;
            break;
         case 13:
            image = this.optionImage;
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
         // half the image height, and the scaled sizes come from scaleSize.
         if(skinned != null && (id < 0 || id > 3)) {
            int slot = this.findSlot(id);
            if(slot >= 0) {
               this.buttonImageWidth[slot] = skinned.getWidth();
               this.buttonImageHeight[slot] = skinned.getHeight() / 2;
               this.buttonScaledWidth[slot] = this.scaleSize(this.buttonImageWidth[slot]);
               this.buttonScaledHeight[slot] = this.scaleSize(this.buttonImageHeight[slot]);
            }

            image = skinned;
         }
      }

      return image;
   }

   // Subtracts an offset interpolated between three control points at 40, 120 and 200.
   private int easeX(int n) {
      int d = 0;
      if(n < 40) {
         d = this.cardSpacingX[0];
      } else {
         if(n < 120) {
            d = (this.cardSpacingX[1] * (n - 40) + this.cardSpacingX[0] * (120 - n)) / 80;
         }

         if(n < 200 && n >= 120) {
            d = (this.cardSpacingX[1] * (200 - n) + this.cardSpacingX[2] * (n - 120)) / 80;
         }

         if(n >= 200) {
            d = this.cardSpacingX[2];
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
      // Returns a percentage. In the touch landscape layout, a single-line label no wider than 24
      // px stays at 100; ids 7..10 otherwise drop to 75.
      if(this.landscape && !this.alternateLayout && !this.altMenu && (this.flags & 1024) == 0 && this.hasTouch()) {
         int i = this.findSlot(btn);
         if(i >= 0 && this.cellLabels[i].indexOf("\n") < 0 && this.textWidth(new String(this.cellLabels[i])) <= 24) {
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

   private void drawCentered(String text, int py, int size) {
      this.canvas.setColor(size);
      // Centres on a 240 px wide logical screen; the size argument is used as the colour.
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

      urlString = urlString.indexOf("?") >= 0 && urlString.indexOf("nvl=") < 0?urlString + "&nvl=" + this.getLookupKey():urlString;

      try {
         URL url = new URL(urlString);
         HttpURLConnection con = (HttpURLConnection)url.openConnection();
         con.setRequestMethod("GET");
         con.connect();
         InputStream is = con.getInputStream();
         byte[] buff = this.readStream(is);
         is.close();
         con.disconnect();
         return buff;
      } catch (Exception e) {
         return null;
      }
   }

   private void drawTitle() {
      this.painter.drawImage(this.backButton, 0, 0);
      if(this.finished) {
         this.showList(this.helpTexts, 108, this.cardCount);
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
}
