package jp.ralrerel.freecell;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class FreeCellView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	public static GameCanvas canvas;
	private int menuCursor;
	private int adOffsetX;
	public int attemptCount;
	private boolean hasSound;
	private int layoutLimit;
	private int labelBaseX;
	private int frameCount;
	private String infoMessage;
	private int discardY;
	private boolean paused;
	private int scrollX;
	private int boardLeft;
	private int elapsed;
	private int scrollY;
	private boolean initialized;
	private int boardTop;
	private int hint;
	private float scaleX;
	private boolean autoMode;
	private int hintCount;
	private int boardWidth;
	private int bannerHeight;
	private float scaleY;
	private boolean muted;
	private int keyCode;
	private int keyHit;
	private int boardHeight;
	private boolean finished;
	private boolean gameOver;
	private float scale;
	private boolean blink;
	private int keyPause;
	private int keyUndo;
	private boolean dialogShown;
	private boolean autoPlay;
	private boolean landscape;
	private boolean isLocked;
	private int keyDownA;
	private boolean needsRepaint;
	private boolean isActive;
	private boolean autoFinished;
	private byte difficulty;
	private boolean wideLayout;
	private boolean fixedLayout;
	private int holdCount;
	private boolean hasChanged;
	private boolean continuous;
	private boolean busy;
	private boolean pauseFlag;
	private int timerCounter;
	private boolean hasKeys;
	private boolean hasLayout;
	private boolean canUndo2;
	private boolean autoMove2;
	private int cardsLeft;
	private boolean wideLayoutFixed;
	private boolean fullscreen;
	private String resultTextA;
	private int bestTime;
	private boolean frameCounter2;
	private int cursorCol;
	private int boardX;
	private int cellIndex;
	private int accumulator;
	private int boardRight;
	private int cellPadding;
	private int fieldMode;
	private int cursorRow;
	private boolean dragging;
	private int foundIndex;
	private int redo;
	private int animFrame;
	private int hitColumn;
	private boolean ended;
	private boolean hasColumns;
	private boolean hasHint;
	private int hitType;
	private int counter;
	private String[] menuItems;
	private boolean hasSupport;
	private ImageBuffer menuImage;
	private boolean adReady;
	private boolean dirty;
	private int cellCount;
	private int counter2;
	private int columnCount;
	private boolean isRunning;
	private int updateCount;
	private boolean waitMode;
	private int pointerCount;
	private int pageIndex;
	ImageBuffer buttonSprite;
	private boolean first;
	private boolean flipped;
	public int bestMoves2;
	private GameCanvas painter;
	public int bestScore;
	private int cardCount2;
	private ImageBuffer backBuffer;
	public int flags;
	private String savedTitle;
	ImageBuffer cardImage;
	private String savedLog;
	private ImageBuffer frameBuffer;
	private int frameId;
	ImageBuffer backImage;
	private String blankHint = "\u3000\u3000";
	private int state = -10341;
	private int[][] cardPositions;
	private int[] cellRects;
	private int[] startTimes;
	private int[] lastY;
	private int[] cardY;
	private int[] cellValues;
	private int[][] tableau;
	private int[] foundation;
	private boolean[] cellEnabled;
	private StringBuffer titleBuffer;
	private StringBuffer logBuffer;
	private boolean[] canMove;
	private boolean[] hasSequence;
	private boolean[] dragFlags;
	private int[] cardX;
	private int[] refCards;
	int[] colorIndex;
	private int[] bounds;
	private int[] cellTop;
	private int[] cellWidth2;
	private int[] cellHeight;
	private int[] cellOwner;
	private boolean[] cellFaceUp;
	private boolean[] cellSelected;
	private StringBuffer[] cellLabels;
	private int[] scoreOffsets;
	private long[] expiry;
	private int[] pileOffsets;
	private Counter audio;

	private boolean onTouchUp(int x, int y, boolean pressed) {
		if (!pressed) {
			return false;
		}

		hitColumn = -1;

		if (state != 102) {
			return false;
		}

		if (hitTest(x, y)) {
			// 選択位置が変わったかどうか
			boolean changed = false;
			if (fieldMode != hitType)
				changed = true;
			// hitType 1 selects a foundation slot (accumulator); any other value selects a tableau
			// column (cursorCol). A change of mode or index counts as a new selection.
			if (hitType == 1) {
				if (accumulator != hitColumn)
					changed = true;
				accumulator = hitColumn;
				fieldMode = 1;
			} else {
				if (cursorCol != hitColumn)
					changed = true;
				cursorCol = hitColumn;
				fieldMode = 0;
			}
			
			// Slot 2 is deactivated only when the selection really changed while ended was set.
			if (changed && ended) {
				ended = false;
				deactivateSlot(2);
			}

			needsRepaint = true;
		}
		return true;
	}

	private void drawCenteredList(String[] items, int top, boolean[] selected) {
		// Centres the box on a 240-wide screen. Each item adds 16 and the frame adds 11; for 3
		// items x = (240 - 59) / 2 = 90.
		showMenuBox(items, (240 - (items.length * 16 + 11)) / 2, top, selected);
	}

	private void restoreBoard() {
		canvas.beginDraw();
		drawMessageBox(resultTextA);
		canvas.endDraw();
	}

	private int findTappedSlot(int x, int y, int initialX) {
		if (dialogShown) {
			if (isInRect(boardLeft, boardLeft + boardWidth, boardTop, boardTop
					+ boardHeight, x, y)) {
				return 7;
			}
		}

		// Hit tests run in board coordinates, so the scroll offset is added before any rectangle
		// check. The dialog test above runs first and uses raw screen coordinates.
		x += scrollX;
		y += scrollY;

		if (hasColumns) {
			if (isInRect(boardX, boardX + scaleByPercent(47), boardRight - scaleByPercent(20), boardRight
					- scaleByPercent(20) + scaleByPercent(134), x, y) && cellFaceUp[2]) {
				return 2;
			}
			if (isInRect(boardX + scaleByPercent(47), boardX + scaleByPercent(96), boardRight - scaleByPercent(20),
					boardRight - scaleByPercent(20) + scaleByPercent(134), x, y) && cellFaceUp[3]) {
				return 3;
			}
		}

		// The first pass tests each face-up cell against its own rectangle, padded per slot and
		// orientation. Because the loop returns on the first match, the order of entries in
		// cellOwner decides which one wins where rectangles overlap.
		if (!autoFinished) {
			for (int i = 0; i < cardCount2; i++) {
				int slot = cellOwner[i];
				int topPad = slot == 1 ? -2 : 0;
				int bottomPad = slot == 0 ? -2 : 8;
				if (!landscape && 21 <= slot && slot <= 30) {
					bottomPad = 2;
				}
				int rightPad;
				if (!landscape) {
					rightPad = slot == 11 ? 8 : 0;
					if (200 < x) {
						rightPad = fullscreen && (slot == 5 || slot == 6) ? 6 : 24;
					}
				} else {
					rightPad = 0;
				}

				int left = bounds[i];
				int right = left + cellWidth2[i];

				if (isInRect(left, right + scaleByPercent(rightPad), cellTop[i] + scaleByPercent(topPad),
						cellTop[i] + cellHeight[i] + scaleByPercent(bottomPad), x, y)
						&& cellFaceUp[i]) {
					return cellOwner[i];
				}
			}
		}

		// The second pass uses wide edge zones for slots 4, 7 to 12. In portrait the zone runs off
		// the left or right screen edge depending on which half the cell sits in. A hit here sets
		// autoFinished, which turns off the first pass on later calls.
		for (int i = 0; i < cardCount2; i++) {

			boolean isValidCard;
			int cellType = cellOwner[i];
			switch (cellType) {
			case 4:
				isValidCard = !landscape;break;
			case 7:
			case 8:
			case 9:
			case 10:
				isValidCard = !landscape
								&& cellTop[i] >= getSlotBonusAt(cellType) + 88;
				break;
			case 11:
			case 12:isValidCard = true;break;
			default:isValidCard = false;break;
			}

			if (isValidCard) {
				// Applies when the initialX entry has no sequence, or when it may move and its
				// target type matches this slot.
				if (!hasSequence[initialX]
						|| (canMove[initialX] && cellType == cardX[initialX])) {
					int left = bounds[i];
					int right = left + cellWidth2[i];
					int top = cellTop[i];
					int bottom = top + cellHeight[i];
					if (landscape) {
						left -= 32;
						right += 32;
						top -= 32;
						bottom += 32;
					} else {
						if (left < 200) {
							left = -scaleByPercent(32);
							right = scrollX;
							top -= scaleByPercent(16);
							bottom += scaleByPercent(32);
						} else {
							top -= scaleByPercent(16);
							bottom += scaleByPercent(32);
							left = scrollX + 240;
							right = adOffsetX + scaleByPercent(32);
						}
					}

					if (isInRect(left, right, top, bottom, x, y)
							&& cellFaceUp[i]) {
						autoFinished = true;
						return cellOwner[i];
					}
				}
			}
		}

		if (hasLayout) {
			// Result is discarded; kept as it stands.
			scaleByPercent(32);
			int buttonHeight = scaleByPercent(26);
			if (!landscape && !FreeCell.isTablet) {
				if (isInRect(-8, bounds[2] + 20, cellTop[2]
						- 8, cellTop[2] + cellHeight[2] + 8, x, y)
						&& cellFaceUp[2]) {
					return 2;
				}
				if (isInRect(bounds[3] + cellWidth2[3] - 20, discardY,
						cellTop[3] - 8, cellTop[3] + cellHeight[3] + 8, x,
						y)
						&& cellFaceUp[3]) {
					return 3;
				}
			} else {
				if (isInRect(bounds[2] - 4, bounds[2] + 20, cellTop[2]
						- 8, cellTop[2] + cellHeight[2] + 8, x, y)
						&& cellFaceUp[2]) {
					return 2;
				}
				if (isInRect(bounds[3] + cellWidth2[3] - 20, bounds[3]
						+ cellWidth2[3] + 4, cellTop[3] - 8, cellTop[3]
						+ cellHeight[3] + 8, x, y)
						&& cellFaceUp[3]) {
					return 3;
				}
			}

			if (isInRect(bounds[0] - 8, bounds[0] + cellWidth2[0] + 8,
					cellTop[0], cellTop[0] + 20, x, y)
					&& cellFaceUp[0]) {
				return 0;
			}
			if (isInRect(bounds[1] - 8, bounds[1] + cellWidth2[1] + 8,
					cellTop[1] + cellHeight[1] - 20, cellTop[1]
							+ cellHeight[1], x, y)
					&& cellFaceUp[1]) {
				return 1;
			}

			// In landscape the top of the band is a fixed 240.
			int top = landscape ? 240 : cellTop[0] - scaleByPercent(26);
			int bottom = cellTop[0] + buttonHeight;
			if (isInRect(bounds[0] - 24, bounds[0] + cellWidth2[0] + 24,
					top, bottom, x, y)
					&& cellFaceUp[0]) {
				return 0;
			}
			top = cellTop[1] + cellHeight[1] - buttonHeight;
			bottom = cellTop[1] + cellHeight[1] + 32;
			if (isInRect(bounds[1] - 24, bounds[1] + cellWidth2[1] + 24,
					top, bottom, x, y)
					&& cellFaceUp[1]) {
				return 1;
			}

			if (isInRect(boardX + scaleByPercent(40), boardX + scaleByPercent(96), boardRight - scaleByPercent(20),
					boardRight - scaleByPercent(20) + scaleByPercent(134), x, y) && cellFaceUp[3]) {
				return 3;
			}

		}
		return -1;
	}

	private void updateDailyReward() {

		// 広告
		if (isTimerValid(0)) { // ID 0
			flags |= 0x10;
			Log.i("MyTrace", "isRewardValid(REWARD_ID_NOAD) is valid!");
		} else {
			flags &= ~0x10;
		}
		bestScore = bestMoves2;

		// Whole days since the epoch in UTC: 86,400,000 ms per day, so a value of 19000 is day
		// 19000. Differences between two such values count calendar days, not 24-hour spans from
		// the last launch.
		int today = (int) (System.currentTimeMillis() / (1000 * 60 * 60 * 24));

		// attemptCount rises on every call. While it is 3 or less, frameCount is set to
		// attemptCount - 3 (0 down to -2). After that frameCount grows by one per call and resets
		// to 0 once five or more days have passed since the stored day.
		if (++attemptCount > 3) {
			frameCount++;
			if (today - labelBaseX >= 5) {
				frameCount = 0;
				paused = true;
			}
		} else {
			frameCount = attemptCount - 3;
		}

		// A stored day of 0 means no earlier run was recorded, so paused is set on the first run
		// whatever the count.
		if (labelBaseX == 0) {
			paused = true;

		}
		// Stored only after both checks above, so they compare against the previous run's day, not
		// today.
		labelBaseX = today;
		checkRewardTimers();

		saveConfig();
	}

	private void moveToFoundation() {
		switch (fieldMode) {
		case 0:
			if (countRow(cursorCol) <= 0) {
				return;
			}
			autoMove2 = false;
			hasChanged = true;
			if (!moveCardToFoundation(
					tableau[cursorCol][countRow(cursorCol) - 1],
					false)) {
				return;
			}
			// 255 marks the tableau position empty once the card has moved; countRow is expected
			// to stop counting there.
			tableau[cursorCol][countRow(cursorCol) - 1] = 255;
			break;
		case 1:
			// 112 marks an empty foundation entry; an empty one is ignored.
			if (foundation[accumulator] == 112) {
				return;
			}
			autoMove2 = false;
			if (!moveCardToFoundation(foundation[accumulator], false)) {
				return;
			}
			foundation[accumulator] = 112;
			break;
		default:
			return;
		}
		drawTopBar(0, 0);
		autoFinish();
	}

	private boolean handleDrag(int n, int n2, boolean bl) {
		if (!bl) {
			return false;
		}
		if (state != 102) {
			return false;
		}
		if (dragFlags[0]) {
			this.onTouchUp(n, n2, bl);
			this.dirty = true;
		}
		return true;
	}

	private void drawList(String[] items, int left, int top, int selected, boolean[] enabled) {
		drawListItems(items, left, top, selected, enabled, 0);
	}

	private boolean runRound() {
		autoMode = true;
		flipped = false;
		this.savedTitle = new String(this.titleBuffer);
		this.savedLog = new String(this.logBuffer);
		// The current screen is copied into frameBuffer before the overlay, then drawn back to
		// backBuffer afterwards. This restores the board under the dialog.
		this.frameBuffer = ImageBuffer.create(this.getWidth(), this.getHeight());
		new GameCanvas(this.frameBuffer).drawImage(this.backBuffer, 0, 0);
		this.updateRankText(1, "");
		this.updateRankText(2, "");
		this.flushPendingDraws();
		this.updateHighlights();
		canvas.beginOverlay(12);
		this.restoreBoard();
		// Waits until every pending input flag has cleared, so the press that opened the dialog
		// does not count as an answer.
		while (getDelayedCount() != 0) {
			this.sleepQuietly(15L);
		}
		// Bit 0x2 ends the dialog. Bits 0x10 and 0x20 toggle flipped and redraw; each toggle then
		// waits for release, so holding a key toggles only once.
		while ((this.getDelayedCount() & 2) == 0) {
			if ((this.getDelayedCount() & 0x10) == 0 && (this.getDelayedCount() & 0x20) == 0) {
				this.sleepQuietly(15L);
				continue;
			}
			this.flipped = !this.flipped;
			this.restoreBoard();
			while (getDelayedCount() != 0) {
				this.sleepQuietly(15L);
			}
		}
		resetState();
		clearFlags();
		pageIndex = 3;
		new GameCanvas(this.backBuffer).drawImage(this.frameBuffer, 0, 0);
		canvas.endOverlay(3);
		// State -4 with no confirmation stops the game; any other state restores the rank texts
		// saved at entry.
		if (state != -4) {
			this.updateRankText(1, this.savedTitle);
			this.updateRankText(2, this.savedLog);
			this.flushPendingDraws();
		} else if (!this.flipped) {
			stopGame();
		}
		autoMode = false;
		if (this.flipped) {
			this.loadMovie();
			saveConfig();
		}
		return this.flipped;
	}

	private int[] getSlotBonus(int toCard, int srcCard, int srcPile) {
		int[] bonus = new int[2];
		if (toCard == -1) {
			return bonus;
		}

		if (FreeCell.isAlwaysAd && !landscape) {
			switch (toCard) {
			case 7:
			case 8:
			case 9:
			case 10:
				if (srcCard != 4 && srcCard != 52) {
					break;
				}
				bonus[1] = 6;
				break;
			default:
				break;
			}
		}
		
		return bonus;
	}

	private void checkRewardTimers() {
		for (int i = 0; i < 15; i++) {
			// A remaining time longer than the slot's full length (pileOffsets[i] hours, for
			// example 24 gives 86,400,000 ms) is treated as a bad value and cleared. This catches
			// a device clock that was set backwards.
			if (expiry[i] - System.currentTimeMillis() > pileOffsets[i] * 3600000L) {
				Log.i("MyTrace", "Reward time limit error!");
				expiry[i] = 0;
			}
			// Only positive entries can expire; 0 already means the slot is off, so it is not
			// checked again.
			if (expiry[i] > 0
					&& expiry[i] - System.currentTimeMillis() <= 0) {
				Log.i("MyTrace", "Reward time limit over!");
				expiry[i] = 0;
			}
		}
	}

	private boolean submitScore(int score, int level, String comment, int ch) {

		boolean result;
		// コメントを20文字にカット
		String s = comment;
		// The comment is cut to 20 characters before URL encoding, so the encoded form can still
		// be longer.
		if (s.length() > 20)
			s = comment.substring(0, 20);

		String src = "http://ranking.example/app/FreeCell/rankingreg.php" + "?app="
				+ "FreeCell_" + (ch + 1) + "&score="
				+ generateCode(score) + "&id=" + this.cellRects[ch];

		src += "&comment=" + urlEncode(s);

		String response = fetchText(src + "&ver=" + "1");

		// Expects at least one '|' separated field; the first must be "OK" for the submit to count
		// as accepted.
		String[] json = split('|', response);// セパレータで文字列を分割
		result = json[0].equals("OK");

		return result;
	}

	private boolean onTouchLongPress(int n, int n2, boolean bl) {
		if (!bl) {
			return false;
		}
		if (state != 102) {
			return false;
		}
		if (this.hitColumn != -1) {
			this.queueAction(1);
			this.dirty = false;
		}
		return true;
	}

	private void drawListItems(String[] items, int left, int top, int selected, boolean[] enabled, int cursorWidth) {
		int n3 = items.length;
		this.configureButtons(left + 20, top + 7, this.maxWidth(items), 16, n3, true,
				this.state != 0 || this.canUndo2, true);
		for (int i = 0; i < n3; ++i) {
			if (enabled != null && !enabled[i]) {
				this.drawTextShadowed(items[i], left + 24, top + 7, false);
			} else {
				this.drawTextShadowed(items[i], left + 24,
						top + 7, true);
			}
			if (i == selected) {
				this.drawCursor(left + 10 + cursorWidth, top + 7);
			}
			if (this.getSelectedIndex() == i) {
				this.fillRect(left + 22, top + 6, this.maxWidth(items) + 4,
						this.painter.getFontHeight() + 2, Color.rgb(255, 255, 0));
				this.drawTextColored(items[i], left + 24, top + 7, Color.rgb(0, 0, 0));
			}
			top += 16;
		}
	}

	private void drawShadowedText(String text, int x, int y, int color, int shadowColor) {
		drawTextColored(text, x + 1, y + 1, shadowColor);
		drawTextColored(text, x, y, color);
	}

	private int getSlotBonusAt(int toCard) {
		int slotIdx = findSlot(toCard);
		return getSlotBonus(toCard, bounds[slotIdx], cellTop[slotIdx])[1];
	}

	private boolean isSpecialCard(int val) {
		return val == -10399 || val == -10398
				|| val == 0 || val == 5;
	}

	private boolean fetchRankingScores(int score, int level) {
		String src = "http://ranking.example/app/FreeCell/rankingreg.php" + "?app="
				+ "FreeCell_" + (level + 1) + "&score="
				+ generateCode(score) + "&id=" + this.cellRects[level];

		src += "&ver=" + "1";
		if (score == -1) {
			src += "&getonly=on";
		}

		fetchInfo(false);
		String response = fetchText(src);

		// Fields 1 to 8 of the reply are read by position, so the reply must have at least 9
		// fields.
		String[] json = split('|', response);// セパレータで文字列を分割
		cardsLeft = parseLeadingInt(json[1]);
		frameCounter2 = parseLeadingInt(json[2]) == 1;
		cellIndex = parseLeadingInt(json[3]);
		cellPadding = parseLeadingInt(json[4]);
		cursorRow = parseLeadingInt(json[5]);
		foundIndex = parseLeadingInt(json[6]);
		this.cellRects[level] = parseLeadingInt(json[7]);
		bestTime = parseLeadingInt(json[8]);
		
		// An id of 0 from the server means none is assigned yet. A random negative id is stored
		// instead, so later requests send a non-zero id.
		if (this.cellRects[level] == 0) {
			this.cellRects[level] = -randomIndex(1073741823);
		}

		return json[0].equals("OK");
	}

	private boolean onFlingEvent(int fromCard, float velX, float velY, int toCard) {

		return false;
	}

	private void drawGradientPanel(int x, int y, int w, int h) {
		int frameColor = Color.rgb(0, 32, 0);
		drawFrame(x, y, w, h, frameColor);
		drawFrame(x + 1, y + 1, w - 2, h - 2, Color.rgb(255, 255, 255));
		drawFrame(x + 2, y + 2, w - 4, h - 4, frameColor);
		int innerWidth = w - 6;
		int innerHeight = h - 8;
		// 帯の高さと本数
		int step = innerHeight / 40 + 1;
		int steps = innerHeight / step;
		int centerX = x + 4;
		int[] rgb0 = { 0, 0, 0 };
		int[] rgb1 = { 0, 0, 0 };
		int top = y + 3;
		for (int i = 0; i < steps; i++) {
			int r = rgb0[0] + ((rgb1[0] - rgb0[0]) * i / steps);
			int g = rgb0[1] + ((rgb1[1] - rgb0[1]) * i / steps);
			int b = rgb0[2] + ((rgb1[2] - rgb0[2]) * i / steps);
			int color = Color.rgb(r, g, b);
			if (i == 0) {
				this.fillRect(x + 5, top, w - 8, 1, color);
				top++;
			}
			this.fillRect(centerX, top, innerWidth, step, color);
			top += step;
			if (i == steps - 1) {
				// Leftover height after the bands is filled as one extra strip when it is large
				// enough, so the panel reaches its full height.
				int dif = h - steps * step;
				if (dif - 7 > 1) {
					this.fillRect(centerX, top, innerWidth, dif - 8, color);
					top += (dif - 8);
				}
				this.fillRect(x + 5, top, w - 8, 1, color);
			}

		}
		if (this.isRunning) {
			this.isRunning = false;
			this.painter.drawRegion(this.buttonSprite, x + w - 28, y, 0, 0, 22, 5);
		}
		// The panel's rectangle is stored for later use by other drawing code.
		this.counter = x;
		this.cellCount = y;
		this.counter2 = w;
		this.columnCount = h;
	}

	private void drawFrame(int x, int top, int w, int h, int color) {
		fillRect(x + 2, top, w - 2, 1, color);
		fillRect(x + 1, top + 1, w, h - 2, color);
		fillRect(x + 2, top + 1 + h - 2, w - 2, 1, color);
	}

	private int adjustSlotX(int toCard, int pos, int level, boolean[] adjusted) {
		// In landscape touch layouts without wide or fixed layout and with flag 0x400 clear,
		// positions are shifted only when flag 0x80 is set. The earlier return skips the
		// layoutLimit rules below.
		if (landscape && !wideLayout && !fixedLayout && (flags & 0x400) == 0 && hasTouch()) {
			switch (toCard) {
			case 5:
			case 6:
				adjusted[0] = true;
				return (flags & 0x80) != 0 ? pos - 140 : pos;
			case 7:
			case 8:
			case 9:
			case 10:
				adjusted[0] = true;
				return (flags & 0x80) != 0 ? pos + 98 : pos;
			case 16:
			case 17:
			case 19:
			case 20:
				adjusted[0] = true;
				return (flags & 0x80) != 0 ? pos + 102 : pos;
			default:
				return pos;
			}
		}
		// When level is within layoutLimit, slots are moved to fixed positions, and slots 21 to 30
		// are shifted down by 64.
		if (layoutLimit > 0 && level <= layoutLimit && (flags & 0x20) == 0 && !fixedLayout) {
			if (toCard == 5 || toCard == 6) {
				pos = 4;
			} else if (toCard == 13) {
				pos = 8;
			} else if (toCard == 14 || toCard == 18) {
				pos = 186;
			} else if (toCard == 20) {
				pos = 132;
			} else if (7 <= toCard && toCard <= 10) {
				pos = computeColumnY(toCard, pos);
			} else if (21 <= toCard && toCard <= 30) {
				pos += 64;
			}
			adjusted[0] = true;
		}
		if (!wideLayoutFixed && wideLayout && (flags & 0x40) != 0) {
			if (toCard == 5) {
				adjusted[0] = true;
				return 186;
			}
			if (toCard == 6) {
				adjusted[0] = true;
				return 8;
			}
		}
		return pos;
	}

	private boolean isStackType(int toCard) {
		// Only the high nibble is tested: 0x10 to 0x2F count as stack types.
		toCard = toCard & 0xF0;
		return toCard == 0x10 || toCard == 0x20;
	}

	private String replaceText(String text, String from, String to) {
		int offset = text.indexOf(from);
		if (offset == -1) {
			return text;
		}
		StringBuffer buf = new StringBuffer();
		buf.append(text.substring(0, offset) + to);
		// Recursion on the remaining text replaces every match, not only the first one.
		if (from.length() + offset < text.length()) {
			buf.append(replaceText(
					text.substring(offset + from.length(), text.length()),
					from, to));
		}
		return buf.toString();
	}

	private void drawWinBanner(int x, int y, int w, int h) {
		drawGradientPanel(x, y, w, h);
		y += h;
		int tx = y - 20;
		drawButtonCentered("了解", tx, Color.rgb(0, 0, 0), Color.rgb(255, 255, 0));
		redraw();
		drawHintLine(tx);
	}
}
