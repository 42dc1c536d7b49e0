/*
 * A scrolling list screen holds up to 16 rows, each with a label, a state and an optional set of
 * values that can be cycled. Rows are filled through addItem or setItems, and show() then clamps
 * the selection and resets scrolling. paint2 clears stale arrow-press flags and paints the
 * background, rows, frame, title, scrollbar and soft keys. Keys and pointer events move `selected`
 * over rows whose state is 0, cycle the selected row's value, or send the soft keys to
 * handleAction through the app's label indices. clampScroll keeps scrollTop, visibleCount and
 * selected consistent, so visibleCount must be set before it runs.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CarUpgradeMenu implements Screen {
	public static final Font font;
	public int listWidth;
	/**
	 * Index of the first row drawn and hit-tested; only clampScroll and show change it.
	 */
	private int scrollTop;
	public long lastInputTime;
	/**
	 * While above zero, keyPressed consumes every key and does nothing.
	 */
	public int inputLock;
	public int itemCount;
	public Image helmetIcon;
	public App app;
	public int listHeight;
	public int screenWidth;
	public int screenHeight;
	public int listY;
	/**
	 * When true, each row is placed at its own rowX/rowY entry instead of being stacked from the
	 * list top.
	 */
	public boolean customLayout;
	public int selected;
	public int[] rowX;
	public int[] rowY;
	public boolean visible;
	public BitmapFont arrowSprites;
	public BitmapFont digitSprites;
	public String[] labels;
	/**
	 * Per-row state: 0 can be selected, any other value is skipped by navigation and by touch, and
	 * 2 is also drawn in label style 2.
	 */
	public int[] states;
	/**
	 * Up to 4 value strings per row; valueCounts holds how many are in use and valueIndex which
	 * one is shown.
	 */
	public String[][] values;
	public int[] valueCounts;
	public int[] valueIndex;
	public int rowHeight;
	public int gap;
	public int sliderWidth;
	public int labelX;
	public int rowSpacing;
	public int visibleCount;
	public int softKeyColorMode;
	public int defaultX;
	public String title;
	public boolean prevPressed;
	public boolean nextPressed;
	public boolean leftPressed;
	public boolean rightPressed;

	/**
	 * Every per-row array has 16 slots, so at most 16 rows can be added. listHeight is the space
	 * between the list top at 75 and the soft key bar.
	 */
	public CarUpgradeMenu(App app, String title, int leftSoftKey, int rightSoftKey) {
		this.helmetIcon = null;
		this.labels = new String[16];
		this.states = new int[16];
		this.values = new String[16][4];
		this.valueCounts = new int[16];
		this.valueIndex = new int[16];
		this.rowX = new int[16];
		this.rowY = new int[16];
		this.title = null;
		this.app = app;
		this.screenWidth = App.screenWidth;
		this.screenHeight = App.screenHeight;
		this.listY = 75;
		this.listWidth = this.screenWidth - 6;
		this.listHeight = this.screenHeight - this.listY
				- Layout.softKeyHeight;
		this.rowHeight = 11;
		this.gap = 2;
		this.sliderWidth = this.listWidth - 16 - 1;
		this.labelX = this.sliderWidth - 2;
		this.rowSpacing = 20;
		this.softKeyColorMode = 5;
		this.defaultX = this.rowHeight;
		this.title = title;
		// Registers this screen's soft key ids; hide() puts them back to 0, 0.
		app.setPosition(leftSoftKey, rightSoftKey);
		this.visible = true;
		this.arrowSprites = new BitmapFont("/menu/carupgrade-pix.png", 2);
		this.digitSprites = new BitmapFont("/menu/carupgrade-num.png", 3);
		this.helmetIcon = Resources.loadImage("/menu/helmet.png");
	}

	/**
	 * The order matters: selectItem runs clampScroll with the old visibleCount, so visibleCount is
	 * recomputed, scroll is reset and clampScroll runs again. On an empty list selected first
	 * becomes -1, then 0.
	 */
	public void show() {
		this.defaultX = this.rowHeight;
		this.prevPressed = false;
		this.nextPressed = false;
		this.leftPressed = false;
		this.rightPressed = false;
		this.lastInputTime = System.currentTimeMillis();
		this.inputLock = 0;
		if (this.selected >= this.itemCount) {
			this.selected = this.itemCount - 1;
		}

		if (this.selected < 0) {
			this.selected = 0;
		}

		this.selectItem(this.selected);
		this.updateVisibleCount();
		this.scrollTop = 0;
		this.clampScroll();
	}

	public void hide() {
		this.app.setPosition(0, 0);
	}

	/**
	 * Rows start at y 85 when there is a title and at 0 otherwise, while the background and frame
	 * always start at listY.
	 */
	public final void paintList(Graphics g) {
		if (!this.visible) {
			return;
		}
		int listTop = 0;
		if (this.title != null) {
			listTop += this.listY + 10;
		}
		int i = this.scrollTop + this.visibleCount;
		if (i > this.itemCount) {
			i = this.itemCount;
		}
		this.drawBackground(g, 3, this.listY, this.listWidth, this.listHeight);

		int itemY = listTop;
		int count = 0;

        // Draws rows scrollTop up to scrollTop + visibleCount, capped at itemCount.
        for (int itemIndex = this.scrollTop; itemIndex < i && itemIndex <= this.itemCount; ++itemIndex) {
            int iconInset = 0;
            int labelX = this.defaultX;
            if (this.customLayout) {
                labelX = App.screenWidth / 2 + this.rowX[itemIndex];
                itemY = this.rowY[itemIndex];
            }

            // State 2 overrides the selected style, so a disabled row is never drawn highlighted.
            int rowStyle = itemIndex == this.selected ? 1 : 0;
            if (this.states[itemIndex] == 2) {
                rowStyle = 2;
            }

            if (rowStyle == 1) {
                iconInset = 0;
                // On screen id 12 the highlight bar and helmet icon are left out, and the selected
                // style comes only from drawLabel.
                if (Config.screenId != 12) {
                    g.setColor(8348160);
                    g.fillRect(7, itemY + 2 + 10, this.listWidth - 8, 2);
                    g.drawImage(this.helmetIcon, -6 + this.listWidth - this.helmetIcon.getWidth(),
                            itemY + 2 + 10,
                            Graphics.LEFT | Graphics.VCENTER);
                }
            }

            // Alignment 20 is Graphics.LEFT | TOP. With the default layout the label starts at
            // defaultX + 13 = 24.
            this.drawLabel(g, this.labels[itemIndex], labelX - iconInset + 3 + 10, itemY + 2, 20, rowStyle);
            ++count;
            if (this.valueCounts[itemIndex] != 0) {
                // Alignment 24 is Graphics.RIGHT | TOP, so the current value ends gap pixels from
                // the screen's right edge.
                this.drawLabel(g, this.values[itemIndex][this.valueIndex[itemIndex]],
                        App.screenWidth - this.gap - iconInset, itemY + 2, 24, rowStyle);
            }

            if (Config.screenId == 12) {
                itemY += 42;
            } else {
                itemY += this.rowSpacing;
            }
        }

		if (this.itemCount > 0) {
			this.app.drawFrame(g, 3, this.listY - 1, this.listWidth,
					this.listHeight);
		}

		if (this.title != null) {
			this.drawTitle(g, this.title);
		}

		if (this.itemCount != 0) {
			// Scrollbar figures are percentages of itemCount. For example, with scrollTop 4, count
			// 6 and itemCount 20: top = 20, size = 2 + 30 = 32. Count is the number of rows drawn.
			// The bar is hidden once the size reaches 100.
			int top = this.scrollTop * 100 / this.itemCount;
			int visibleHeight;
			if ((visibleHeight = 2 + count * 100 / this.itemCount) < 100) {
				// The scrollbar is only drawn when not every row fits. prevPressed and nextPressed
				// let it show which arrow was just used.
				this.app.drawProgressBar(g, 3 + this.listWidth - 12,
						this.listY + 16, this.listHeight - 32, top,
						visibleHeight, this.prevPressed, this.nextPressed);
			}

		}
	}

	/**
	 * Arrow-press flags are cleared 250 ms after the last navigation key, so their highlight only
	 * shows briefly.
	 */
	public void paint2(Graphics g) {
		long curTime = System.currentTimeMillis();
		if ((this.prevPressed || this.nextPressed || this.leftPressed || this.rightPressed)
				&& curTime - this.lastInputTime > 250L) {
			this.prevPressed = false;
			this.nextPressed = false;
			this.leftPressed = false;
			this.rightPressed = false;
		}

		this.paintList(g);
		this.app.drawSoftKeys(this.softKeyColorMode);
	}

	/**
	 * A new row starts selectable and without values.
	 */
	public final void addItem(String text) {
		this.labels[this.itemCount] = text;
		this.states[this.itemCount] = 0;
		this.valueCounts[this.itemCount] = 0;
		++this.itemCount;
	}

	/**
	 * Passing -1 as the index targets the row most recently added.
	 */
	public final void setState(int state, int index) {
		if (index == -1) {
			index = this.itemCount - 1;
		}

		this.states[index] = state;
	}

	/**
	 * Only the count is reset, and later addItem calls overwrite the old slots.
	 */
	public final void clearItems() {
		this.itemCount = 0;
	}

	/**
	 * Draws the caption centred at listY - 6 in white (0xFFFFFF) and always returns 81, whatever
	 * the caption.
	 */
	public final int drawHeader(Graphics g, String caption) {
		this.app.drawCenteredMessage(caption, this.listY - 10 + 4,
				font, 16777215);
		return 81;
	}

	public final int drawTitle(Graphics g, String caption) {
		return this.drawHeader(g, caption);
	}

	/**
	 * Each entry of indices picks a label from StringTable.strings, and the first count entries
	 * are used.
	 */
	public final void setItems(int[] indices, int count) {
		this.clearItems();

		for (int i = 0; i < count; ++i) {
			this.addItem(StringTable.strings[indices[i]]);
		}

	}

	/**
	 * Style 0 and style 2 draw plain text 4 pixels lower with text styles 5 and 7, and style 1
	 * draws a padded box 1 pixel higher. Any other style draws nothing.
	 */
	public final void drawLabel(Graphics g, String text, int x, int y, int alignment, int state) {
		switch (state) {
		case 0:
			this.app.drawAlignedText(text, x, y + 4, 1, 5);
			break;
		case 1:
			this.app.drawTextBoxWithPadding(text, x, y - 1,
					1, 6,
					16777215, 16);
			break;
		case 2:
			this.app.drawAlignedText(text, x, y + 4, 1, 7);
		}

	}

	/**
	 * Draws flagImage inside the rectangle inset by 5 pixels on every side, then restores the
	 * caller's clip so later drawing is not limited. Nothing is drawn when flagImage is null.
	 */
	public final void drawBackground(Graphics g, int x, int y, int width, int height) {
		if (App.flagImage != null) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			App.flagImage.getWidth();
			App.flagImage.getHeight();
			g.setClip(x + 5, y + 5, width - 10, height - 10);
			g.drawImage(App.flagImage, x + 5, y + 5, 0);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * An index outside 0..itemCount-1 selects row 0.
	 */
	public final void selectItem(int index) {
		if (index >= 0 && index < this.itemCount) {
			this.selected = index;
		} else {
			this.selected = 0;
		}

		this.clampScroll();
	}

	/**
	 * Keeps one row of context beyond the selection. For example, with visibleCount 5, itemCount
	 * 10, scrollTop 0 and selected 4: 4 >= 0 + 5 - 1 gives scrollTop 0, and 0 + 5 < 10 raises it
	 * to 1. Moving up to selected 1 with scrollTop 1 gives 1, then 0.
	 */
	public final void clampScroll() {
		if (this.selected <= this.scrollTop) {
			this.scrollTop = this.selected;
			if (this.scrollTop > 0) {
				--this.scrollTop;
			}
		} else if (this.selected >= this.scrollTop + this.visibleCount - 1) {
			this.scrollTop = this.selected - this.visibleCount + 1;
			if (this.scrollTop + this.visibleCount < this.itemCount) {
				++this.scrollTop;
			}
		}

	}

	/**
	 * Subtracts 26 pixels of padding and divides by rowSpacing. For example, listHeight 200 gives
	 * 174 / 20 = 8 rows, capped at itemCount.
	 */
	public final void updateVisibleCount() {
		int visible = (this.listHeight - 21 - 5) / this.rowSpacing;
		if (visible > this.itemCount) {
			visible = this.itemCount;
		}

		this.visibleCount = visible;
	}

	/**
	 * Draws two track segments, end sprites and five step markers 6 pixels apart, plus an optional
	 * price. For example, totalSteps 3 makes markers 0 and 1 glyph "1", marker 2 glyph "2" only
	 * when enabled and selected (otherwise "3"), and markers 3 and 4 glyph "3". totalSteps 0 makes
	 * every marker "3".
	 */
	public final void drawSlider(Graphics g, int x, int y, int totalSteps, int value, boolean selected, boolean enabled) {
		x += 0;
		y += 0;
		x += 23;
		int width = this.sliderWidth - 46;
		g.setColor(8348160);
		g.fillRect(x - 23, y + 3, 23, 2);
		g.fillRect(x + width + 7, y + 3, 23, 2);
		this.arrowSprites.draw(g, "0", x, y);
		this.arrowSprites.draw(g, "4", x + width, y);
		int[] rect = new int[] { x + 7, y - 1, width - 7, 1 };
		g.setColor(16762368);
		g.fillRect(rect[0], rect[1], rect[2], rect[3]);
		rect[1] += 9;
		g.fillRect(rect[0], rect[1], rect[2], rect[3]);
		int steps = 5;
		int activeStep = totalSteps - 1;
		for (int i = 0; i < steps; ++i) {
			if (i <= activeStep) {
				if (i == activeStep) {
					if (enabled) {
						if (selected) {
							this.arrowSprites.draw(g, "2", x + 11 + i * 6, y);
						} else {
							this.arrowSprites.draw(g, "3", x + 11 + i * 6, y);
						}
					} else {
						this.arrowSprites.draw(g, "3", x + 11 + i * 6, y);
					}
				} else {
					this.arrowSprites.draw(g, "1", x + 11 + i * 6, y);
				}
			} else {
				this.arrowSprites.draw(g, "3", x + 11 + i * 6, y);
			}
		}

		// A value of 0 draws no price. Otherwise "$" plus the value is right-aligned to end at x +
		// labelX - 46.
		if (value != 0) {
			StringBuffer text = new StringBuffer("$" + value);
			int textWidth = this.digitSprites.stringWidth(text.toString());
			this.digitSprites.draw(g, text.toString(), x + this.labelX - textWidth - 46, y);
		}

	}

	public void increaseValueStep() {
		this.increaseValue();
	}

	public void decreaseValueStep() {
		this.decreaseValue();
	}

	/**
	 * Cycles forward through the selected row's values, wrapping from the last back to 0. Rows
	 * without values are left unchanged.
	 */
	public final void increaseValue() {
		if (this.valueCounts[this.selected] != 0) {
			if (++this.valueIndex[this.selected] >= this.valueCounts[this.selected]) {
				this.valueIndex[this.selected] = 0;
			}

		}
	}

	/**
	 * Cycles backward, wrapping to the last value. For example, with 3 values index 0 becomes 2.
	 */
	public final void decreaseValue() {
		if (this.valueCounts[this.selected] != 0) {
			if (--this.valueIndex[this.selected] < 0) {
				this.valueIndex[this.selected] = this.valueCounts[this.selected] - 1;
			}

		}
	}

	/**
	 * Every key is reported as consumed. 50, 52, 53, 54 and 56 are the Canvas key codes for 2, 4,
	 * 5, 6 and 8.
	 */
	public boolean keyPressed(int keyCode) {
		if (this.inputLock > 0) {
			return true;
		}
		switch (keyCode) {
		case -1:
		case 50:
			// Moves upward, wrapping around, until a row in state 0 is found. After one full turn
			// without one the search stops; selectItem then turns -1 on an empty list into 0.
			int tries = this.itemCount;
			do {
				if (--this.selected < 0) {
					this.selected = this.itemCount - 1;
				}
			} while (--tries > 0 && this.states[this.selected] != 0);

			this.selectItem(this.selected);
			this.prevPressed = true;
			this.lastInputTime = System.currentTimeMillis();
			break;
		case -6:
			handleAction(this.app.leftLabelIndex);
			break;
		case -5:
		case 53:
			increaseValueStep();
			break;
		case -4:
		case 54:
			increaseValue();
			this.rightPressed = true;
			this.lastInputTime = System.currentTimeMillis();
			break;
		case -3:
		case 52:
			decreaseValue();
			this.leftPressed = true;
			this.lastInputTime = System.currentTimeMillis();
			break;
		case -2:
		case 56:
			// Same wrapping search as moving up, but downward from the last row to row 0. For
			// example, states [0, 2, 0] with selected 2 land on row 0.
			tries = this.itemCount;
			do {
				if (++this.selected >= this.itemCount) {
					this.selected = 0;
				}
			} while (--tries > 0 && this.states[this.selected] != 0);

			this.selectItem(this.selected);
			this.nextPressed = true;
			this.lastInputTime = System.currentTimeMillis();
			break;
		case -7:
			handleAction(this.app.rightLabelIndex);
			break;
		case -100:
			decreaseValueStep();
		}

		return true;
	}
	
	/**
	 * Actions 1, 4, 6 and 7 move the selected row's value forward, actions 2 and 3 move it back,
	 * and every other action is ignored.
	 */
	public final void handleAction(int action) {
		switch (action) {
		case 1:
		case 4:
		case 6:
		case 7:
			increaseValueStep();
			break;
		case 2:
		case 3:
			decreaseValueStep();
		default:
			break;
		}
	}

	public void keyReleased(int keyCode) {
	}

	public void keyRepeated(int keyCode) {
	}

	/**
	 * Hit-tests visible rows in bands rowSpacing tall, with both bounds exclusive. Only selectable
	 * rows are taken, and scrolling is not adjusted.
	 */
	public void pointerPressed(int x, int y) {
		int rowY = 0;
		if (this.title != null) {
			rowY += this.listY + 10;
		}
		
		int endItem = scrollTop + this.visibleCount;
		if (endItem > itemCount) {
			endItem = itemCount;
		}

		for (int i = this.scrollTop; i < endItem; ++i) {
			if (this.customLayout) {
				rowY = this.rowY[i];
			}

			if (y > rowY && y < rowY + this.rowSpacing) {
				if (this.states[i] == 0) {
					this.selected = i;
				}
				break;
			}

			rowY += this.rowSpacing;
		}

	}

	public void pointerReleased(int x, int y) {
		// Touch in the soft key bar: right half acts as the right soft key, left half as the left one
		if (y > 320 - this.app.titleFont.lineHeight - 0) {
			// A tap on a selectable row selects it and acts like the left soft key. A tap on a
			// disabled row ends the search without any action.
			if (x > 120) {
				this.keyPressed(-7);
			} else {
				this.keyPressed(-6);
			}

		} else {
			if (this.visible) {
				int rowY = 0;
				if (this.title != null) {
					rowY += this.listY + 10;
				}

				int endItem = this.scrollTop + this.visibleCount;
				if (endItem > this.itemCount) {
					endItem = this.itemCount;
				}

				for (int i = this.scrollTop; i < endItem; ++i) {
					if (this.customLayout) {
						rowY = this.rowY[i];
					}

					if (y > rowY && y < rowY + this.rowSpacing) {
						if (this.states[i] == 0) {
							this.selected = i;
							this.keyPressed(-6);
						}
						break;
					}

					rowY += this.rowSpacing;
				}

			}
		}
	}

	/**
	 * Same hit test as pointerPressed, so the selection follows the pointer while it is dragged.
	 */
	public void pointerDragged(int x, int y) {
		int rowY = 0;
		if (this.title != null) {
			rowY += this.listY + 10;
		}
		
		int endItem = scrollTop + this.visibleCount;
		if (endItem > itemCount) {
			endItem = itemCount;
		}

		for (int i = this.scrollTop; i < endItem; ++i) {
			if (this.customLayout) {
				rowY = this.rowY[i];
			}

			if (y > rowY && y < rowY + this.rowSpacing) {
				if (this.states[i] == 0) {
					this.selected = i;
				}
				break;
			}

			rowY += this.rowSpacing;
		}

	}

	static {
		// The large bold font is used for the title drawn by drawHeader.
		font = Fonts.largeBoldFont;
	}
}
