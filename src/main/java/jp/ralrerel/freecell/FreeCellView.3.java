package jp.ralrerel.freecell;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.DataOutputStream;

// The view that draws the game screens and handles input.
// Covers dialogs, text and button drawing, touch hit-testing, and saving of config and game state.
class FreeCellView extends SurfaceView implements SurfaceHolder.Callback,
		Runnable {

	public static GameCanvas canvas;
	public int attemptCount;
	private boolean undoButton;
	private int labelBaseX;
	private int frameCount;
	private int boardHeight;
	private boolean confirmed;
	private int scrollX;
	private int boardLeft;
	private int difficulty;
	private int scrollY;
	private int boardTop;
	private int holdCount;
	private float screenWidth;
	private boolean highlightSuppressed;
	private int boardWidth;
	private int cardTotal;
	private float screenHeight;
	private int pageIndex;
	private int boardHeight2;
	private boolean autoMode;
	private float displayScale;
	private boolean dialogShown;
	private boolean landscape;
	private boolean forcedMove;
	private int focusIndex;
	private boolean exitKeyHidden;
	private boolean debugMode;
	private boolean exitRequested;
	private boolean dragActive;
	private boolean isLocked;
	private boolean dpadHeld;
	private byte deckType;
	private long startTime;
	private boolean autoFinishAvailable;
	private boolean dirty;
	private boolean isInfoShown;
	private ImageBuffer splashImage;
	private int moveCount;
	private boolean alternateLayout;
	private boolean redrawNeeded;
	private long lastFrameTime;
	private int cancelKeyCode;
	private int lastIndex;
	private boolean autoFinished;
	private boolean isRunning;
	private boolean skipBeat;
	private int buttonCount;
	private int currentStage;
	private int currentLevelId;
	private boolean hasCursor;
	private boolean isSoundPlaying;
	private boolean finished;
	private int buttonA;
	private int targetIndex;
	private boolean autoPlay;
	private boolean isHandled;
	private int buttonC;
	private boolean hasChanged;
	private boolean autoAlive;
	private boolean deferredRedraw;
	private boolean busy;
	private int buttonB;
	private boolean isFirstTry;
	private boolean alternateLayout2;
	private boolean isFlipped;
	private int buttonRowHeight;
	private boolean leftTapPending;
	private boolean inputLocked;
	private boolean canUndo2;
	private int itemCount;
	private int menuIndex;
	private ImageBuffer backImage;
	private int cursorCol;
	private int accumulator;
	private int lastInfoDate;
	private int fieldMode;
	private int serverVersion;
	private int fontSize2;
	private int elapsedSeconds;
	private int displayStage;
	private int depth;
	private String[] labels;
	private long lastFrameTime3;
	private boolean gameOver2;
	private ImageBuffer titleImage;
	private boolean animating;
	private boolean blankHint;
	private long lastFrameTime2;
	private boolean initialized;
	private boolean muted;
	private int lastSlot;
	private int activeTasks;
	private boolean altMenu;
	private long hintStartTime;
	private boolean nineRule;
	private boolean isLongPressed;
	private int scrollTarget;
	private boolean isWaitingTap;
	private int initialSlot;
	private boolean isFirstRun;
	private int scrollOffset;
	private long elapsedTime;
	private ImageBuffer cardImage;
	public int bestMoves;
	private ImageBuffer barImage;
	private GameCanvas painter;
	public int bestScore;
	public int flags;
	private FreeCell activity;
	public int deckSeed;
	private int adOriginX;
	private int adOriginY;
	private int state = -10341;
	private int cardIndex[][];
	private int cellCounts[];
	private int bestScores[];
	private int cellSlots[];
	private int counters[];
	private int candidateScores[];
	private int firstPlayCounts[];
	private int freeCellTimes[];
	private int cellTotals[];
	private int columnHeights[];
	private int columnWidths[];
	private byte cardFlags[];
	private int tableau[][];
	private int foundation[];
	private int cardCounts[];
	private boolean dirtyFlags[];
	private boolean cardVisible[];
	private int cardSpacing2[];
	private int dealSources[];
	private StringBuffer titleBuffer;
	private StringBuffer logBuffer;
	private boolean canMove[];
	private boolean enabledFlags[];
	private boolean cellFaceUp[];
	private boolean buttonEnabled[];
	private int annotationX[];
	private int annotationY[];
	private int annotationWidth[];
	private int annotationHeight[];
	private int annotationKind[];
	private int bestTimes[];
	private long expiry[];
	private int expiryHours[];
	private String messages[];

	/**
	 * Sizes the dialog from the text width and the line count (16 px per line plus 14 px of
	 * padding) and stores its rectangle, which canTouchAt uses to block touches inside it.
	 */
	private void showDialog(final String message, final int bar, final int bx) {
		this.dialogShown = true;
		if (!this.exitKeyHidden) {
			setSoftKeyLabel(2, "終了");
			flushPendingDraws();
		}
		int lines = 0;
		for (int n = 0; n < message.length(); ++n) {
			if (message.charAt(n) == '\n') {
				++lines;
			}
		}
		// The box is 12 px wider than the text on each side, centred on the 240 px logical width.
		final int dlX = (240 - measureText(message)) / 2 - 12;
		this.boardLeft = dlX;
		this.boardTop = 142;
		this.boardWidth = 240 - dlX * 2;
		this.boardHeight2 = (lines + 1) * 16 + 14;
		drawDialogBackground(dlX, 142, this.boardWidth, this.boardHeight2);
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
		redraw();
		drawAnnotation(80, buttonY, 0);
		drawAnnotation(132, buttonY, 1);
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
	private int findTouchedCard(final int x, final int y) {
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
			if ((cardCounts[i] & 0xf) < minRank) {
				minRank = cardCounts[i] & 0xf;
			}
		}
		// low nibble is the rank, high nibble the suit (1-based)
		if ((cardId & 0xf) == 1) {
			// An ace always goes into the slot for its suit, for example 0x21 goes to slot 1, with
			// no check of what the slot held.
			cardCounts[((cardId & 0xf0) >> 4) - 1] = cardId;

		} else {
			boolean canMove = false;
			for (int i = 0; i < 4; i++) {
				// A card fits only when it is exactly one above the pile top in both rank and
				// suit, because the comparison is on the whole id.
				if (cardCounts[i] + 1 == cardId
						&& (!noBaseCheck || ((cardId & 0xf) <= minRank + 1))) {
					cardCounts[i] = cardId;
					canMove = true;
					break;
				}
			}
			if (!canMove) {
				return false;
			}
		}
		// holdCount drops only on a successful placement.
		this.holdCount--;
		return true;
	}

	/**
	 * Writes the config stream in a fixed order that must match the reader. All I/O errors are
	 * swallowed, so a failed save leaves no trace.
	 */
	private void saveConfig() {

		try {
			final DataOutputStream dos = SaveData.openOutput("config", 0);
			final int checksum = this.flags;
			dos.writeInt((this.bestScore == this.bestMoves) ? this.bestMoves
					: this.bestScore);
			dos.writeInt(checksum);
			dos.writeInt(this.deckSeed);
			dos.writeInt(this.attemptCount);
			dos.writeInt(this.labelBaseX);
			dos.writeInt(this.frameCount);
			int i;
			for (i = 0; i < 3; i++) {
				dos.writeInt(this.cardSpacing2[i]);
				dos.writeInt(this.dealSources[i]);
			}

			dos.writeUTF(this.getDeviceName());

			for (i = 0; i < 15; i++) {
				dos.writeLong(this.expiry[i]);
			}

			for (i = 0; i < 50; i++) {
				dos.writeInt(this.bestTimes[i]);
			}

			dos.close();

			SaveData.commit();
		} catch (Exception e) {
		}
	}

	private int scaleByPercent(final int value) {
		return value * getRowOffset() / 100;
	}

	private void drawBoxedText(final String text, final int x, final int y) {
		final int boxWidth = measureText(text) + 20;
		final int boxHeight = countChar(text, '\n') * 16 + 16 + 10;
		drawGradientPanel(x, y, boxWidth, boxHeight);
		drawText(text, x + 10, y + 7);
	}

	/**
	 * The splash is centred using its 200x33 size on the scaled screen, corrected for the ad
	 * origin and the scroll offset. It is disposed of straight away after a 250 ms hold.
	 */
	private void showSplash() {
		final ImageResource res = ResourceLoader.open("AndSplash.png");
		res.load();
		this.splashImage = res.createImage();
		canvas.lockCanvas();
		final float width = this.screenWidth;
		final float scale = this.displayScale;
		final int height = (int) (this.screenHeight / scale);
		final int originX = (int) (this.adOriginX / scale);
		final int originY = (int) (this.adOriginY / scale);
		// centre the splash image on the scaled screen
		canvas.drawImage(this.splashImage,
				((int) (width / scale) - 200) / 2 - originX - this.scrollX,
				(height - 33) / 2 - originY - this.scrollY);
		canvas.unlockCanvas();
		this.splashImage.dispose();
		this.splashImage = null;
		sleepQuietly(250L);
	}

	private int indexOfCard(final int cardId) {
		for (int i = 0; i < itemCount; i++) {
			if (annotationKind[i] == cardId) {
				return i;
			}
		}
		return -1;
	}

	private boolean isAllFoundationsFull() {
		for (int i = 0; i < 4; i++) {
			if ((cardCounts[i] & 0xf) != 13) {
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

			final DataOutputStream dos = SaveData.openOutput("0", OFFSET);
			for (int i = 0; i < 10; i++) {
				// Once value has been placed, pos lags i by one, so later entries shift down one
				// place; for value 50 over {90,70,40,...} the result is {90,70,50,40,...} and the
				// method returns 3.
				if (value >= cardIndex[boardIndex][i] && inserted == 0) {
					dos.writeInt(value);
					insertedCount = i + 1;
					inserted = 1;
				} else {
					dos.writeInt(cardIndex[boardIndex][pos]);
					pos++;
				}
			}
			dos.close();
			SaveData.commit();
			// Reads the table back from storage, so the in-memory copy matches what was committed.
			final DataInputStream dis = SaveData.openInput("0", OFFSET);
			for (int i = 0; i < 10; i++) {
				cardIndex[boardIndex][i] = dis.readInt();
			}
			dis.close();
		} catch (final Exception e) {
		}
		return insertedCount;

	}

	private void drawCenteredText(final String msg, final int my) {
		final int boxWidth = measureText(msg) + 20;
		final int x = (240 - boxWidth) / 2;
		drawBoxedText(msg, x, my);
	}

	/**
	 * Draws text one line per newline, 16 px apart. The first baseline is offset by the font
	 * height minus its descent, so y is the top of the text.
	 */
	private void drawMultilineText(final String text, final int x, final int y) {
		int rowY = y + (painter.getFontHeight() - painter.getFontDescent());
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
	private int findTouchedCell(final int x, final int y,
			final boolean allowExtra) {
		if (state != this.menuIndex) {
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
			dos = SaveData.openOutput("0", 0);
			dos.writeByte(18);
			dos.writeByte(1);
			dos.writeByte(1);
			dos.writeByte(1);
			dos.writeInt(this.depth);
			int i;
			int j;
			for (j = 0; j < 5; j++) {
				for (i = 0; i < 10; i++) {
					dos.writeInt(cardIndex[j][i]);
				}
				dos.writeInt(cellCounts[j]);
				dos.writeInt(bestScores[j]);
			}
			dos.writeBoolean(this.canUndo2);
			dos.writeBoolean(this.inputLocked);
			dos.writeBoolean(this.hasChanged);
			dos.writeBoolean(this.isFirstTry);

			dos.writeInt(this.initialSlot);
			dos.writeInt(this.scrollOffset);
			dos.writeInt(this.currentLevelId);
			dos.writeInt(this.moveCount);
			dos.writeInt(this.lastIndex);
			dos.writeInt(this.currentStage);
			dos.writeLong(this.startTime);

			for (j = 0; j < 8; j++) {
				for (i = 0; i < 50; i++) {
					dos.writeInt(tableau[j][i]);
				}
			}
			for (i = 0; i < 4; i++) {
				dos.writeInt(foundation[i]);
			}
			for (i = 0; i < 4; i++) {
				dos.writeInt(cardCounts[i]);
			}
			for (i = 0; i < 12500; i++) {
				dos.writeByte(cardFlags[i]);
			}
			for (i = 0; i < 5; i++) {
				dos.writeInt(this.cellSlots[i]);
				dos.writeInt(this.counters[i]);
				dos.writeInt(this.candidateScores[i]);
				dos.writeInt(this.firstPlayCounts[i]);
				dos.writeInt(this.freeCellTimes[i]);
				dos.writeInt(this.cellTotals[i]);
				dos.writeInt(this.columnHeights[i]);
				dos.writeInt(this.columnWidths[i]);
			}

			dos.writeInt(this.cursorCol);
			dos.writeInt(this.accumulator);
			dos.writeInt(this.fieldMode);
			dos.writeInt(this.fontSize2);
			dos.writeInt(this.elapsedSeconds);
			dos.writeInt(this.cardTotal);
			dos.writeInt(this.holdCount);
			dos.writeInt(this.difficulty);

			dos.writeInt(this.lastInfoDate);

			dos.writeInt(this.serverVersion);
			for (i = 0; i < 20; i++) {
				dos.writeUTF(this.messages[i]);
			}

			dos.close();

			SaveData.commit();
		} catch (final Exception e) {
			// On failure, whatever was written so far is still closed and committed. If openOutput
			// itself threw, dos is null and the inner catch absorbs the error.
			try {
				dos.close();
				SaveData.commit();
			} catch (final Exception e2) {
			}

		}
	}

	private void drawTextAt(final String text) {
		drawTextBox(text, measureText(text) + 24);
	}

	private void drawTextColored(final String s, final int x, final int y,
			final int c) {
		painter.setColor(c);
		drawMultilineText(s, x, y);
	}

	/**
	 * Returns the button row under the point. The row is (y - buttonC) / buttonRowHeight, so with
	 * buttonC 40 and a row height of 20, y = 85 gives row 2; disabled rows give -1.
	 */
	private int findTouchedFoundation(final int x, final int y) {
		if (state != this.cancelKeyCode || !this.canMove[0]) {
			return -1;
		}
		if (!(this.buttonA <= x && x <= this.buttonA + this.buttonB)
				|| y < this.buttonC
				|| y >= this.buttonCount * this.buttonRowHeight
						+ this.buttonC) {
			return -1;
		}
		final int i = (y - this.buttonC) / this.buttonRowHeight;
		return this.buttonEnabled[i] ? i : -1;
	}

	/**
	 * Decides whether a touch may reach the board. Touches are refused while an info view, a menu
	 * or a list is up, or when they land inside the dialog rectangle.
	 */
	private boolean canTouchAt(final int x, final int y) {
		if (isInfoShown) {
			return false;
		}
		if (isLocked) {
			return true;
		}

		if (buttonCount > 0 && cancelKeyCode == state) {
			return false;
		}
		if (itemCount > 0 && menuIndex == state) {
			return false;
		}

		if ((state == -10399 || state == 0) && isFirstRun && isInRect(boardLeft, boardLeft + boardWidth, boardTop, boardTop + boardHeight2, x, y)) {
			return false;
		}

		if (dialogShown && isInRect(boardLeft, boardLeft + boardWidth, boardTop, boardTop + boardHeight2, x, y)) {
			return false;
		}

		return true;
	}

	private void handleTouch(final int x, final int y) {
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
	 * Maps card ids to image indices. Ids 13 through 20 and anything above 30 have no image and
	 * give -1.
	 */
	private int cardToImageIndex(final int cardId) {
		switch (cardId) {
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
		drawMultilineText(text, (240 - measureText(text)) / 2, y);

	}

	/**
	 * Index 0 is never checked; the search covers 1 through 25 only.
	 */
	private int findFirstSetSuit() {
		for (int i = 1; i < 26; i++) {
			if (dirtyFlags[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * In landscape with ads always shown, this returns before doing anything. Otherwise it
	 * requests the banner and blanks the letterbox margins outside the 240 px area.
	 */
	private void drawBackground() {
		if (landscape && FreeCell.isAlwaysAd) {
			return;
		}

		this.activity.setBannerRequested(true);
		setSoftKeyLabel(1, "");
		setSoftKeyLabel(2, "");
		flushPendingDraws();
		if (landscape) {
			if (!(alternateLayout || autoFinished)) {
				return;
			}
			painter.lockCanvas();
			fillRect(0, -scrollY, 240, scrollY, Color.rgb(0, 0, 0));
		} else {
			painter.lockCanvas();
			fillRect(-scrollX, 0, scrollX, 240, Color.rgb(0, 0, 0));
			fillRect(240, 0, boardHeight, 240, Color.rgb(0, 0, 0));
		}
		painter.unlockCanvas();
	}

	private void drawTextCentered(final String text, final int y) {
		drawTextCenteredAt(text, y, true);
	}

	private void drawCenteredColored(final String text, final int y,
			final int textColor) {
		drawTextColored(text, (240 - measureText(text)) / 2, y, textColor);
	}

	/**
	 * Index 0 is never checked; the search covers 1 through 25 only.
	 */
	private int findFirstSetRank() {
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
				- System.currentTimeMillis() < expiryHours[index] * 3600000L)
				&& (System.currentTimeMillis() != 0) || (expiry[index] < 0));
	}

	/**
	 * Runs every frame. It toggles muted at most once per minute while slot 13 is present, then
	 * tracks how long a special state has been held, ignoring the first few attempts.
	 */
	private void updateLongPress() {
		if (findSlot(13) != -1 && this.state != -4) {
			if (this.lastFrameTime2 == 0) {
				this.lastFrameTime2 = System.currentTimeMillis();
			}
			if (System.currentTimeMillis() - this.lastFrameTime2 >= 1000 * 60) {
				this.muted = !this.muted;
				this.lastFrameTime2 = System.currentTimeMillis();
				setTextForKey(13, " Moco\nゲーム");
			}
		}
		if (state == -4 || this.isFirstRun || this.attemptCount < 3) {
			return;
		}
		if (isSpecialCard(state)) {
			if (!this.isWaitingTap) {
				this.isWaitingTap = true;
				this.hintStartTime = System.currentTimeMillis();
			}
		} else {
			this.isWaitingTap = false;
			this.isLongPressed = false;
		}
		if (this.canMove[0]) {
			this.isWaitingTap = false;
			this.isLongPressed = false;
		}
		// The hint turns on after 1000 ms in the same special state, and is cancelled as soon as
		// canMove[0] is set.
		if (this.isWaitingTap
				&& (System.currentTimeMillis() - this.hintStartTime >= 1000)) {
			this.isLongPressed = true;
		} else {
			this.isLongPressed = false;
		}
		if (FreeCell.isAlwaysAd) {
			this.activity.setBannerRequested(this.isLongPressed);
		}
	}

	private void drawTextCenteredAt(final String text, final int y,
			final boolean selected) {
		drawTextShadowed(text, (240 - measureText(text)) / 2, y, selected);
	}

	private void drawButtonCentered(final String text, final int y,
			final int textColor, final int bgColor) {
		drawButtonText(text, (240 - measureText(text)) / 2, y, textColor,
				bgColor);
	}

	/**
	 * Clears activeTasks if it stays nonzero for 3 seconds while enabledFlags[0] is off. The first
	 * call only starts the clock.
	 */
	private int getDelayedCount() {
		releaseExpired(System.currentTimeMillis());
		if (!this.enabledFlags[0] && this.activeTasks != 0) {
			if (this.elapsedTime == 0) {
				this.elapsedTime = System.currentTimeMillis();

			} else if ((System.currentTimeMillis() - this.elapsedTime >= 3000)) {
				this.elapsedTime = 0;
				this.activeTasks = 0;
			}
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
				final int idx = findSlot(i);
				if (idx >= 0) {
					if ((this.state == -10399 || this.state == 0) && !this.highlightSuppressed) {
						if (!cellFaceUp[idx]
								&& (!(titleBuffer.toString().equals("")
										&& logBuffer.toString().equals("")))) {
							cellFaceUp[idx] = true;
							// The canvas is drawn under the shared lock, so this does not
							// interleave with the render thread.
							synchronized (LockHolder.lock) {
								canvas.lockCanvas();
								drawButton(i, false);
								canvas.unlockCanvas();
							}

						}
					} else {
						if (cellFaceUp[idx]) {
							cellFaceUp[idx] = false;
							synchronized (LockHolder.lock) {
								canvas.lockCanvas();
								drawButton(i, false);
								canvas.unlockCanvas();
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
}
