package jp.ralrerel.freecell;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

/** ゲーム画面を受け持つクラス。 */
class FreeCellView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	public static GameCanvas canvas;
	private boolean paused;
	private int topMargin;
	private int gameNumber;
	private int bottomMargin;
	private int launchCount;
	private int leftMargin;
	private int rightMargin;
	private boolean gameStarted;
	private int offsetX;
	private int moveCount;
	private int offsetY;
	private boolean tenKeyAvailable;
	private boolean exitAcknowledged;
	private int winCount;
	private boolean portraitLayout;
	private boolean loaded;
	private byte difficulty;
	private boolean keyPanelMode;
	private boolean compactLayout;
	private boolean suspended;
	private int loseCount;
	private boolean wideBarLayout;
	private int streak;
	private boolean boardChanged;
	private boolean quitRequested;
	private boolean soundOn;
	private boolean touchEnabled;
	private boolean cursorButtonMode;
	private boolean lastMoveInvalid;
	private int buttonCount;
	private boolean compactSingleRow;
	private boolean mocoEnabled;
	private ImageBuffer barImage;
	private int dstColumn;
	private int cursorBaseX;
	private boolean layoutReady;
	private int dstCell;
	private int cursorBaseY;
	private boolean dragActive;
	private int dstType;
	private boolean dragStarted;
	private int srcIndex;
	private boolean longPress;
	private int tipIndex;
	private boolean finished;
	private int frameCount;
	private int srcType;
	private boolean screenDrawn;
	private int moveCardCount;
	private boolean tapHandled;
	private int pressedButton;
	private boolean keyRepeat;
	private String[] messages;
	private long startTime;
	private boolean initialized;
	private ImageBuffer leftImage;
	private boolean buttonHeld;
	private boolean autoMoving;
	private ImageBuffer rightImage;
	private int keyCode;
	private int keyState;
	private ImageBuffer cardImage;
	private long lastFrameTime;
	private int lastKey;
	private int repeatCount;
	private ImageBuffer backImage;
	private boolean menuOpen;
	Random random;
	private boolean optionChanged;
	private int scrollPos;
	private ImageBuffer cursorImage;
	private ImageBuffer frameImage;
	private int selectedColumn;
	private ImageBuffer buttonImage;
	private int selectedRow;
	private ImageBuffer titleImage;
	private boolean yesSelected;
	ImageBuffer congraImage;
	public int modeIndex;
	private GameCanvas painter;
	public int flags;
	private int menuIndex;
	private int state = -10341;
	private int[] deck;
	// 列ごとのカード。255 はカードなし。
	private int[][] tableau;
	// フリーセルのカード。112 は空きセル。
	private int[] freeCells;
	private final String[] menuLabels;
	private final String[] helpLabels;
	private final String[] optionLabels;
	private int menuCursor;
	private Thread gameThread;
	private boolean[] buttonFlags;
	private int[] buttonValues;
	private int undoCount;
	private boolean[] columnDirty;
	private long[] columnTimes;
	private StringBuffer titleBuffer;
	private int historySize;
	private int[] history;
	private int[] touchX;
	private int[] touchY;
	private boolean[] buttonVisible;
	private int[] buttonX;
	private int[] buttonY;
	private int[] buttonWidth;
	private int[] buttonHeight;
	private int[] buttonIds;
	private int[] buttonTextHeight;
	private String[] buttonLabels;
	private String[] buttonSubLabels;
	private int[] buttonOrder;
	private String[] tips;
	private Counter audio;

	private void drawCenteredText2(String text, int y, int fg, int bg) {
		drawOutlinedText2(text, (240 - textWidth(text)) / 2, y, fg, bg);
	}

	/** 画面レイアウトに応じてボタンを配置し、画面全体を描き直す。 */
	private void setupButtons() {
		canvas.startFrame();
		cursorButtonMode = false;
		screenDrawn = true;
		if (keyPanelMode) {
			addButton(5, 8, 248, -1, -1, false, "");
			addButton(6, 168, 248, -1, -1, false, "");
			if (!FreeCell.hasHardKeys && modeLabel(modeIndex) != null) {
				addButton(20, 8, 292, 46, 29, false, modeLabel(modeIndex));
				addButton(18, 186, 292, 46, 29, false, " \u30ad\u30fc\n\u64cd\u4f5c\u3078");
			}
			addButton(7, 74, 251, -1, -1, false, "");
			addButton(8, 120, 251, -1, -1, false, "");
			addButton(9, 74, 292, -1, -1, false, "");
			addButton(10, 120, 292, -1, -1, false, "");
			canvas.drawImage(barImage, 0, 240, 0, 0, 240, 128);
		} else {
			int bottom;
			if (compactLayout) {
				addButton(7, 4, 6, -1, -1, false, "");
				addButton(8, 54, 6, -1, -1, false, "");
				addButton(9, 4, 44, -1, -1, false, "");
				addButton(10, 54, 44, -1, -1, false, "");
				addButton(14, 8, 46, 46, 29, false, statusLabel());
				addButton(20, 62, 46, 46, 29, false, modeLabel(modeIndex));
				int x;
				int y;
				if (compactSingleRow) {
					x = 190;
					addButton(5, 190, 6, -1, -1, false, "");
					y = 44;
				} else {
					addButton(15, 64, topMargin + 248, 46, 29, false, statusLabel());
					addButton(13, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
					addButton(5, 8, topMargin + 246, -1, -1, false, "");
					y = topMargin + 246;
					x = 186;
				}
				addButton(6, x, y, -1, -1, false, "");
				int top = topMargin;
				if (top > 0) {
					canvas.drawImage(barImage, 0, -offsetY, 0, 0, 240, top);
				}
				bottom = bottomMargin;
				if (bottom > 0) {
					canvas.drawImage(barImage, 0, 240, 0, 0, 240, bottom);
				}
			} else if (wideBarLayout) {
				addButton(5, 2, topMargin - 44, -1, -1, false, "");
				addButton(8, 50, topMargin - 44, -1, -1, false, "");
				addButton(9, 98, topMargin - 44, -1, -1, false, "");
				addButton(10, 146, topMargin - 44, -1, -1, false, "");
				addButton(6, 194, topMargin - 44, -1, -1, false, "");
				int top = topMargin;
				if (top > 0) {
					canvas.drawImage(barImage, 0, -offsetY, 0, 0, 240, top);
				}
				bottom = bottomMargin;
				if (bottom > 0) {
					canvas.drawImage(barImage, 0, 240, 0, 0, 240, bottom);
				}
			} else if (!portraitLayout) {
				setLayout(4, 132);
				addButton(20, 27, 90, 46, 29, false, modeLabel(modeIndex));
				addButton(7, 4, 28, -1, -1, false, "");
				addButton(8, 52, 28, -1, -1, false, "");
				addButton(9, 4, 66, -1, -1, false, "");
				addButton(10, 52, 66, -1, -1, false, "");
				boolean moco = mocoEnabled;
				int x = 348;
				String label;
				int id;
				int y;
				if (moco) {
					addButton(5, 348, 104, -1, -1, false, "");
					addButton(6, 398, 104, -1, -1, false, "");
					addButton(4, 372, 164, -1, -1, true, "");
					label = " Moco\n\u30b2\u30fc\u30e0";
					id = 13;
					x = 370;
					y = 18;
				} else {
					addButton(5, 348, 54, -1, -1, false, "");
					addButton(6, 348, 104, -1, -1, false, "");
					label = "";
					id = 4;
					y = 164;
				}
				addButton(id, x, y, -1, -1, true, label);
				addButton(11, 9, 164, -1, -1, false, "");
				addButton(12, mocoEnabled ? 398 : 348, 164, -1, -1, false, "");
				canvas.drawImage(leftImage, -offsetX, 0, 0, 0, leftMargin, 240);
				canvas.drawImage(rightImage, 240, 0, 0, 0, rightMargin, 240);
			} else {
				addButton(0, 56, topMargin + 248, -1, -1, true, "");
				addButton(1, 56, topMargin + 328, -1, -1, true, "");
				addButton(2, 4, topMargin + 288, -1, -1, true, "");
				addButton(3, 108, topMargin + 288, -1, -1, true, "");
				addButton(4, 56, topMargin + 288, -1, -1, true, "");
				addButton(20, 5, topMargin + 328, 46, 29, false, modeLabel(modeIndex));
				addButton(16, 109, topMargin + 328, 46, 29, false, statusLabel());
				if (canRotateButtons()) {
					addButton(19, 109, topMargin + 248, 46, 29, false, "\u30dc\u30bf\u30f3\n \u914d\u7f6e");
				}
				if (tenKeyAvailable) {
					addButton(18, 109, topMargin + 248, 46, 29, false, "10\u30ad\u30fc\n\u64cd\u4f5c\u3078");
				}
				if (mocoEnabled && (flags & 4) == 0) {
					addButton(7, 4, 6, -1, -1, false, "");
					addButton(8, 54, 6, -1, -1, false, "");
					addButton(9, 4, 44, -1, -1, false, "");
					addButton(10, 54, 44, -1, -1, false, "");
					addButton(14, 8, 8, 46, 29, false, statusLabel());
					addButton(13, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
				} else {
					addButton(7, 4, topMargin + 248, -1, -1, false, "");
					addButton(8, 108, topMargin + 248, -1, -1, false, "");
					addButton(9, 4, topMargin + 328, -1, -1, false, "");
					addButton(10, 108, topMargin + 328, -1, -1, false, "");
					if (mocoEnabled) {
						addButton(13, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
					}
				}
				addButton(11, 26, topMargin + 284, -1, -1, false, "");
				addButton(12, 108, topMargin + 284, -1, -1, false, "");
				addButton(6, 172, topMargin + 258, -1, -1, false, "");
				addButton(5, 172, topMargin + 316, -1, -1, false, "");
				if ((flags & 0x400) == 0) {
					drawArrowPad();
				}
				int top = topMargin;
				if (top > 0) {
					canvas.drawImage(barImage, 0, -offsetY, 0, 0, 240, top);
				}
				bottom = bottomMargin;
				if (bottom > 0) {
					canvas.drawImage(barImage, 0, 240, 0, 0, 240, bottom);
				}
			}
		}
		drawBoard();
		// The gesture and key flags are cleared after the new layout is drawn, so a press that was
		// in progress on the old buttons cannot act on the new ones.
		layoutReady = true;
		dragActive = false;
		dragStarted = false;
		longPress = false;
		tapHandled = false;
		pressedButton = -1;
		buttonHeld = false;
		keyRepeat = false;
		setKeyState(0, false);
		setKeyState(1, false);
		setKeyState(2, false);
		setKeyState(3, false);
		setKeyState(4, false);
		// Key 13 is reset only when its button exists and is visible. findButtonIndex returns -1
		// when it is missing, and that would index buttonVisible out of range.
		if (findButtonIndex(13) != -1 && buttonVisible[findButtonIndex(13)]) {
			setKeyState(13, false);
		}
		updateCursor(-1, -1, 0);
		// All buttons and the board are drawn within a single startFrame/endFrame pair, so the
		// layout is committed at once.
		canvas.commit(3);
		canvas.endFrame();
	}

	/** タッチ操作を振り分ける。0 は押下、1 は離し、2 は移動。 */
	private boolean dispatchTouch(int action, int index, int count, float[] xs, float[] ys) {
		// Touches are ignored while the canvas is busy, and the caller is told so by false. For a
		// move (2) every pointer is updated, but a press or release uses only the pointer at
		// index.
		synchronized (TouchSync.lock) {
			boolean busy = canvas.isBusy();
			int i = 0;
			if (!busy) {
				if (action != 0) {
					if (action != 1) {
						if (action == 2) {
							for (; i < count; i++) {
								touchMove((int) xs[i], (int) ys[i], i);
							}
						}
					} else {
						touchUp((int) xs[index], (int) ys[index], index);
					}
				} else {
					touchDown((int) xs[index], (int) ys[index], index);
				}
				return true;
			}
		}
		return false;
	}

	private void setButtonState(int index, int value, boolean flag) {
		buttonValues[index] = value;
		buttonFlags[index] = flag;
	}

	private void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {}
	}

	private void playSound(int soundId) {}

	/** 行数に合わせて縦方向の中央にメッセージを表示する。 */
	private void showCenteredMessage(String text) {
		int lines = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				lines++;
			}
		}
		// Each line takes 16 pixels and the box adds 28. For example, text with 2 newlines gives a
		// height of 60, so the box starts at y = (240 - 60) / 2 = 90.
		drawMessageBox(text, (240 - (lines * 16 + 28)) / 2);
	}

	private void drawButton(int id, String label, int x, int y, int w, int h, boolean pressed) {
		if (label == null) {
			return;
		}
		if (isSmallScreen()) {
			canvas.setFontSize(10);
		}
		textWidth(label);
		canvas.getFontSize();
		ImageBuffer image = getButtonImage(id);
		int drawY;
		if (cursorButtonMode) {
			int baseY;
			if (id != 0) {
				if (id == 1) {
					int bx = cursorBaseX + scaleLength(14);
					int by = cursorBaseY + scaleLength(51);
					x = bx - offsetX;
					drawY = by - offsetY;
				} else if (id == 2) {
					int bx = cursorBaseX + scaleLength(4);
					int by = cursorBaseY + scaleLength(13);
					x = bx - offsetX;
					drawY = by - offsetY;
				} else if (id != 3) {
					drawY = y;
				} else {
					int bx = cursorBaseX + scaleLength(51);
					baseY = cursorBaseY + scaleLength(13);
					x = bx - offsetX;
					drawY = baseY - offsetY;
				}
			} else {
				int bx = cursorBaseX + scaleLength(14);
				baseY = cursorBaseY + scaleLength(4);
				x = bx - offsetX;
				drawY = baseY - offsetY;
			}
		} else {
			drawY = y;
		}
		if (image != null) {
			// The button image holds the normal look in its top half and the pressed look in its
			// bottom half.
			canvas.drawImageAlpha(image, x, drawY, 0, pressed ? image.getHeight() / 2 : 0, image.getWidth(), image.getHeight() / 2, buttonAlpha());
		} else {
			fillButton(x, drawY, w, h, pressed ? Color.rgb(51, 51, 51) : Color.rgb(0, 0, 0));
		}
		drawY++;
		if (14 <= id && id <= 20) {
			GameCanvas g = canvas;
			g.setFontSize(g.getFontSize() - 2);
			textWidth(label);
			canvas.getFontSize();
		}
		GameCanvas g = canvas;
		g.setFontSize(g.getFontSize() * fontScale(id) / 100);
		int labelWidth = textWidth(label);
		int fontHeight = canvas.getFontSize();
		int needed = labelWidth + 2;
		// A label too wide for its button shrinks the font by the ratio w / (width + 2). For
		// example, a 60-pixel label in a 46-pixel button at font 12 becomes 12 * 46 / 62 = 8.
		if (needed > w) {
			GameCanvas g2 = canvas;
			g2.setFontSize(g2.getFontSize() * w / needed);
			labelWidth = textWidth(label);
			fontHeight = canvas.getFontSize();
		}
		if (label.indexOf("\n") >= 0) {
			int newline = label.indexOf("\n");
			int textHeight = fontHeight + (canvas.getFontSize() + 1);
			String first = label.substring(0, newline);
			String second = label.substring(newline + 1);
			if (14 <= id && id <= 20) {
				int tx = x + (w - labelWidth) / 2;
				int ty = y + (h - textHeight) / 2;
				drawText(first, tx, ty, Color.rgb(170, 170, 170));
				drawText(second, tx, ty + canvas.getFontSize(), Color.rgb(170, 170, 170));
			} else {
				int tx = x + (w - labelWidth) / 2;
				int ty = drawY + (h - textHeight) / 2;
				drawOutlinedText2(first, tx, ty - 1, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
				drawOutlinedText2(second, tx, ty + canvas.getFontSize(), Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			}
		} else if (14 <= id && id <= 20) {
			drawText(label, x + (w - labelWidth) / 2, y + (h - fontHeight) / 2 - 1, Color.rgb(170, 170, 170));
		} else {
			drawOutlinedText2(label, x + (w - labelWidth) / 2, drawY + (h - fontHeight) / 2 - 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		}
		// The font is reset to 12 at the end because the scaling above changes the shared canvas
		// font.
		canvas.setFontSize(12);
	}

	/** 終了処理を行い、終了画面を表示する。 */
	private void exitApp() {
		yesSelected = false;
		quitRequested = false;
		int state = this.state;
		int fromMenu;
		// Only states 0, 1 and -1 ask for confirmation. Any other state exits at once.
		if (state != 0 && state != 1 && state != -1) {
			fromMenu = 0;
		} else {
			fromMenu = 1;
		}
		if (fromMenu != 0 && !exitAcknowledged) {
			quitRequested = true;
		}
		if (fromMenu != 0 && !confirmExit()) {
			return;
		}
		// The game is stopped and the "closing" screen is shown before shutdown, with a short
		// pause so that frame appears.
		setRunning(false);
		painter.beginDraw();
		fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
		drawCenteredString("\u7d42\u4e86\u51e6\u7406\u4e2d...", 80, Color.rgb(255, 255, 255));
		painter.flush();
		try {
			Thread.sleep(100L);
		} catch (Exception e) {}
		shutdown();
		painter.beginDraw();
		painter.setFontSize(12);
		// The result is always even and lies between 0 and 18, so tips needs at least 19 entries.
		tipIndex = (launchCount + 5) % 10 * 2;
		setStatusText(1, "\uff71\uff78\uff7e\uff7d");
		setStatusText(2, "");
		flushStatus();
		fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
		drawCenteredString("\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057\u307e\u3057\u305f", 80, Color.rgb(255, 255, 255));
		drawCenteredString("\u30df\u30cb\u304a\u77e5\u3089\u305b", 120, Color.rgb(255, 255, 255));
		drawCenteredMultiline(tips[tipIndex], 150, Color.rgb(255, 255, 255));
		painter.flush();
		// State -4 is set before finishApp, so any code that checks state sees the app as ended.
		this.state = -4;
		finishApp();
	}

	/** 勝敗数と勝率の文字列を返す。 */
	private String winLossText(int wins, int losses) {
		int total = wins + losses;
		if (total == 0) {
			return "-.---";
		}
		if (losses == 0) {
			return wins + "\u52dd\u7121\u6557 1.000";
		}
		// Wins are multiplied by 1000 before dividing so the rate keeps three decimal places. For
		// example, 3 wins and 1 loss gives 750, shown as "0.750". The cases of 0 games and 0
		// losses are handled first, which avoids dividing by zero and shows 1.000.
		return wins + "\u52dd" + losses + "\u6557 0." + padNumber(wins * 1000 / total, 3);
	}

	/** 選択中のカードを移動先へ動かす。動かせたときは true を返す。 */
	private boolean tryMove() {
		lastMoveInvalid = false;
		int dstKind = this.dstType;
		// Dropping a card back onto the column or free cell it came from is not a move. It returns
		// false before the move counter or undo history is touched.
		if (dstKind == this.srcType) {
			if (dstKind != 0) {
				if (dstKind == 1 && dstCell == this.srcIndex) {
					return false;
				}
			} else if (this.dstColumn == this.srcIndex) {
				return false;
			}
		}
		int count = this.moveCardCount;
		int target;
		if (dstKind != 0) {
			if (dstKind == 1) {
				// A free cell accepts only when it holds 112, and it takes exactly one card even
				// if a longer run was selected.
				if (freeCells[dstCell] != 112) {
					return false;
				}
				target = 255;
				count = 1;
			} else {
				target = 255;
			}
		} else if (columnLength(this.dstColumn) > 0) {
			int[][] columns = tableau;
			int column = this.dstColumn;
			target = columns[column][columnLength(column) - 1];
		} else {
			target = 255;
		}
		int srcKind = this.srcType;
		int moving;
		if (srcKind != 0) {
			if (srcKind != 1) {
				moving = 255;
			} else {
				moving = freeCells[this.srcIndex];
			}
		} else {
			int[][] columns = tableau;
			int column = this.srcIndex;
			moving = columns[column][columnLength(column) - count];
		}
		// Only the low 4 bits of a card value are compared as its rank, so the empty-column value
		// 255 gives rank 15 and the empty-cell value 112 gives rank 0.
		int movingRank = moving & 0xf;
		int targetRank = target & 0xf;
		// When the source run is deeper than needed, it is cut down to the part that starts one
		// rank below the target card. For example, with 5 cards selected and a top card of rank 7
		// on a target of rank 9, count becomes 5 - (7 - 9 + 1) = 6... no, here the rule only
		// applies when the target rank is at most the moving rank and above moving rank minus
		// count, so for moving rank 7, count 5 and target rank 5, count becomes 5 - 3 = 2 and the
		// new head is rank 4.
		if (this.srcType == 0 && this.dstType == 0 && targetRank <= movingRank && targetRank > movingRank - count) {
			count -= movingRank - targetRank + 1;
			int[][] columns = tableau;
			int column = this.srcIndex;
			moving = columns[column][columnLength(column) - count];
		}
		int movable;
		int head;
		int shortOfSpace;
		if (this.srcType == 0) {
			// For an empty destination column the whole limit from maxMovableCards is allowed. For
			// a column holding a card the limit is raised by one before being compared. When the
			// limit is too small, head becomes the deepest card that could still be moved, and the
			// short-of-space message can follow.
			movable = maxMovableCards();
			if (target == 255) {
				if (movable < count) {
					int[][] columns = tableau;
					int column = this.srcIndex;
					head = columns[column][columnLength(column) - movable];
					shortOfSpace = 1;
				} else {
					movable = count;
					head = moving;
					shortOfSpace = 0;
				}
			} else if (movable < count - 1) {
				movable++;
				int[][] columns = tableau;
				int column = this.srcIndex;
				head = columns[column][columnLength(column) - movable];
				shortOfSpace = 1;
			} else {
				movable = count;
				head = moving;
				shortOfSpace = 0;
			}
		} else {
			movable = count;
			head = moving;
			shortOfSpace = 0;
		}
		int neededRank = targetRank - 1;
		// The move is legal when the head is one rank below the target and a different colour, or
		// when the destination is empty (255). A free cell target always counts as empty, because
		// it was checked to hold 112 above.
		if ((head & 0xf) == neededRank && isRed(head) != isRed(target) || target == 255) {
			int dstKind2 = this.dstType;
			if (dstKind2 != 0) {
				if (dstKind2 == 1) {
					int srcKind2 = this.srcType;
					if (srcKind2 != 0) {
						if (srcKind2 == 1) {
							int[] cells = freeCells;
							cells[this.srcIndex] = 112;
							cells[dstCell] = head;
						}
					} else {
						int[][] columns = tableau;
						int column = this.srcIndex;
						int card = columns[column][columnLength(column) - 1];
						int[][] columns2 = tableau;
						int column2 = this.srcIndex;
						// A tableau card going to a free cell is always the last card, whatever
						// count was, because a cell holds one card.
						columns2[column2][columnLength(column2) - 1] = 255;
						freeCells[dstCell] = card;
					}
				}
			} else {
				int srcKind2 = this.srcType;
				if (srcKind2 != 0) {
					if (srcKind2 == 1) {
						freeCells[this.srcIndex] = 112;
						int[][] columns = tableau;
						int column = this.dstColumn;
						// The card is written at the first 255 slot. This relies on each column
						// being packed, with no gaps before its trailing 255 entries.
						columns[column][columnLength(column)] = head;
					}
				} else {
					int srcLength = columnLength(this.srcIndex);
					int dstLength = columnLength(this.dstColumn);
					// All the cards are copied before the source slots are cleared, so the run
					// keeps its order from top to bottom.
					for (int i = 0; i < movable; i++) {
						int[][] columns = tableau;
						columns[this.dstColumn][dstLength + i] = columns[this.srcIndex][srcLength - movable + i];
					}
					for (int i = 0; i < movable; i++) {
						tableau[this.srcIndex][srcLength - movable + i] = 255;
					}
				}
			}
			// The move counter, undo record and clear check run only after a successful move,
			// never on a rejected one.
			moveCount++;
			saveUndo(0, 0);
			checkCleared();
			boardChanged = true;
			return true;
		}
		// The space warning is shown only when the full run would have fitted by rank and colour,
		// so a plain illegal move is rejected without a message.
		if (shortOfSpace != 0 && (moving & 0xf) == neededRank && isRed(moving) != isRed(target)) {
			beginDialog();
			showMessage("\u7a7a\u304d\u30b9\u30da\u30fc\u30b9\u6570\u304c\u8db3\u308a\u307e\u305b\u3093\u2026");
			waitForTap();
			endDialog();
		}
		return false;
	}

	/** 確認ダイアログの「はい」(0) または「いいえ」(1) ボタンを追加する。 */
	private void addDialogButton(int x, int y, int choice) {
		String label;
		if (choice == 0) {
			label = "\u306f\u3044";
		} else {
			label = "\u3044\u3044\u3048";
		}
		int[] xs = buttonX;
		int n = buttonCount;
		xs[n] = x - 4;
		buttonY[n] = y - 4;
		buttonLabels[n] = label;
		buttonSubLabels[n] = null;
		buttonWidth[n] = canvas.stringWidth(label) + 8 + scaleWidth(8);
		buttonTextHeight[buttonCount] = canvas.getFontSize();
		int[] heights = this.buttonHeight;
		int current = buttonCount;
		heights[current] = buttonTextHeight[current] + 4 + scaleWidth(4);
		int[] ids = this.buttonIds;
		int index = buttonCount;
		ids[index] = choice;
		boolean yes = this.yesSelected;
		boolean selected = true;
		// The highlight frame goes only on the choice that yesSelected points to. The button looks
		// pressed while touch 0 is over it.
		if (yes && choice == 0 || !yes && choice == 1) {
			int rx = x - 5;
			int ry = y - 5;
			drawRect(rx, ry, buttonWidth[index] + 1, this.buttonHeight[index] + 1, Color.rgb(255, 255, 0));
			int[] widths = buttonWidth;
			int last = buttonCount;
			drawRect(x - 6, y - 6, widths[last] + 3, this.buttonHeight[last] + 3, Color.rgb(255, 255, 0));
		}
		// buttonCount is advanced only after all the arrays for slot n are filled, and hitButton
		// is called after that, so the hit test includes this button.
		buttonCount++;
		drawDialogButton(choice, hitButton(touchX[0], touchY[0], false) != choice ? false : selected);
	}
}
