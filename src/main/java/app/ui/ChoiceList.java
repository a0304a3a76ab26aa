/*
 * A bordered list widget, centred on screen, that shows wrapped title lines above a window of
 * selectable rows. The constructor fits its height to the rows it needs. handleKey moves
 * selectedIndex and topIndex together so the selection stays inside the window. paintContent draws
 * the visible rows, slides overlong selected text back and forth and draws a scroll bar.
 * runSelector adds the list to the screen and polls keys in a blocking loop until a confirm or
 * back key returns the chosen value or index.
 */
package app.ui;

import app.game.Screen2;
import app.game.Widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceList extends Widget {
	private String[] items;
	private String[] headerLines;
	private Image[] icons;
	private byte[] values;
	private int selectedIndex;
	private Screen2 owner;
	private int scrollX;
	private boolean scrollForward;
	private int topIndex;
	private int iconOffset;
	private int visibleCount;
	private int rowHeight;
	private boolean[] disabledFlags;

	/**
	 * maxHeight counts rows, and title lines use up some of them. With rowHeight 14, maxHeight 5,
	 * two items and one title line, the list shrinks to 3 rows, and visibleCount becomes 3 - 1 =
	 * 2.
	 */
	public ChoiceList(int maxWidth,int maxHeight, String title,
			String[] itemLabels, Image[] itemIcons,byte[] itemValues,
			Screen2 screenManager)
	{
		this.rowHeight = Screen2.fontHeight + 2;
		this.scrollForward = true;
		this.owner = screenManager;
		this.visibleCount = maxHeight;
		setSize(maxWidth, maxHeight * this.rowHeight + (Widget.edgeHeight << 1)
				+ 2);
		// Shift binds looser than minus, so each coordinate is (screen size - widget size) / 2.
		setPosition(Screen2.screenWidth - this.width >> 1,
				Screen2.screenHeight - this.height >> 1);
		byte[] newValues = itemValues;
		// The icon argument is not used; no icons are shown
		Image[] newIcons = null;
		String[] newItems = itemLabels;
		Vector wrappedLines;
		if (title != null) {
			Screen2.wrapText(wrappedLines = new Vector(), title, this.width
					- Widget.edgeWidth - 2);
			this.headerLines = new String[wrappedLines.size()];
			wrappedLines.copyInto(this.headerLines);
		} else {
			this.headerLines = new String[0];
		}
		this.items = newItems;
		this.icons = newIcons;
		this.values = newValues;
		if (newIcons != null) {
			this.iconOffset = 1 + newIcons[0].getWidth() + 1;
		} else {
			this.iconOffset = 1;
		}
		// Only shrinks, never grows; x is kept and the list is centred again vertically for its
		// new height.
		if (newItems.length + this.headerLines.length < maxHeight) {
			maxHeight = newItems.length + this.headerLines.length;
			setSize(this.width, maxHeight * this.rowHeight + (Widget.edgeHeight << 1)
					+ 2);
			setPosition(this.x, Screen2.screenHeight - this.height >> 1);
		}
		// visibleCount is the number of item rows only, with the title rows taken out.
		this.visibleCount = maxHeight - this.headerLines.length;
	}

	/**
	 * Key 1 moves up and key 2 moves down, wrapping at both ends. Going up from row 0 with 10
	 * items and visibleCount 4 selects row 9 and sets topIndex to 6, so the last row sits at the
	 * bottom. Going down past the end returns to row 0 with topIndex 0.
	 */
	public final void handleKey(int keyCode)
	{
		if (isRepeatPress(keyCode)) {
			return;
		}

		if (keyCode == 1) {
			this.selectedIndex--;
			if (this.selectedIndex >= 0) {
				if (this.topIndex > this.selectedIndex) {
					this.topIndex--;
				}
			} else {
				this.selectedIndex = this.items.length - 1;
				if (this.visibleCount < this.items.length) {
					this.topIndex = this.items.length - this.visibleCount;
				}
			}
			// Resetting the slide makes the newly selected row's text start again from its left
			// edge.
			this.scrollX = 0;
			this.scrollForward = true;
		} else if (keyCode == 2) {
			this.selectedIndex++;
			if (this.selectedIndex < this.items.length) {
				if (this.selectedIndex >= this.topIndex + this.visibleCount) {
					this.topIndex++;
				}
			} else {
				this.selectedIndex = 0;
				this.topIndex = 0;
			}
			this.scrollX = 0;
			this.scrollForward = true;
		}
	}

	/**
	 * If the row would fall below the window, topIndex is set so that the row is at the bottom of
	 * the window. For example, visibleCount 4 and selection 6 give topIndex 3, showing rows 3 to
	 * 6. Otherwise topIndex is left as it was.
	 */
	public final void setSelectedIndex(int selection)
	{
		this.selectedIndex = selection;
		if (this.selectedIndex >= this.visibleCount) {
			this.topIndex = this.selectedIndex - this.visibleCount + 1;
		}
	}

	public final int getSelectedIndex()
	{
		// A disabled row reads as -1. disabledFlags must be at least as long as items.
		return (this.disabledFlags != null && this.disabledFlags[this.selectedIndex]) ? -1 : this.selectedIndex;
	}

	public final byte getSelectedValue()
	{
		// Gives -1 when there are no values or the row is disabled; otherwise gives the byte
		// paired with the row.
		return (this.values == null || this.values.length <= 0) ? -1 : this.disabledFlags == null ? this.values[this.selectedIndex] :
			this.disabledFlags[this.selectedIndex] ? -1 : this.values[this.selectedIndex];
	}

	public final String getSelectedText()
	{
		return this.items[this.selectedIndex];
	}

	public final void setItem(String newText, int row)
	{
		// An out-of-range row is ignored without an error.
		if (row < 0 || row >= this.items.length) {
			return;
		}
		this.items[row] = newText;
	}

	public final String getItem(int index)
	{
		return this.items[index];
	}

	public final void setDisabledFlags(boolean[] disabledFlags)
	{
		this.disabledFlags = disabledFlags;
	}

	public final void paintContent(Graphics graphics)
	{
		// Nothing else is drawn on paints where paintSlide reports false.
		if (!paintSlide(graphics)) {
			return;
		}
		int drawX = this.x + 1 + Widget.edgeWidth;
		int drawY = this.y + 1 + Widget.edgeHeight;
		int innerWidth = this.width - (Widget.edgeWidth << 1) - 2;
		int innerHeight = this.height - (Widget.edgeHeight << 1) - 2;
		int totalRows = this.items.length + this.headerLines.length;
		// The bar appears only when there are more items than visibleCount.
		boolean showScrollBar = totalRows > this.visibleCount + this.headerLines.length;
		int barX = drawX + innerWidth - 3 + 1;
		int barStartY = drawY + this.headerLines.length * this.rowHeight;
		int barHeight = innerHeight - this.headerLines.length * this.rowHeight;
		// With a bar, 3 px for the bar and a 2 px gap are kept free of text.
		int textAreaWidth = showScrollBar ? innerWidth - 3 - 2 : innerWidth - 1;
		if (this.icons != null) {
			textAreaWidth = textAreaWidth - this.icons[0].getWidth() - 1;
		}

		if (this.headerLines.length != 0) {
			graphics.setColor(5592405);
			int headerIndex = 0;
			while (headerIndex < this.headerLines.length) {
				// Anchor 17 is HCENTER|TOP, so each title line is centred on the widget's middle.
				graphics.drawString(this.headerLines[headerIndex], this.x + (this.width >> 1), drawY + 1, 17);
				drawY += this.rowHeight;
				headerIndex++;
			}
		}

		int itemY = drawY;
		int index = this.topIndex;
		// Draws from topIndex for at most visibleCount rows, stopping at the end of the list.
		while (index < this.topIndex + this.visibleCount && index < this.items.length) {
			if (this.icons != null) {
				graphics.setClip(drawX, itemY, this.icons[index].getWidth(), this.icons[index].getHeight());
				graphics.drawImage(this.icons[index], drawX, itemY + (this.icons[index].getHeight() >> 1), 6);
			}
			graphics.setClip(drawX + this.iconOffset, itemY, textAreaWidth, this.rowHeight);
			if (index == this.selectedIndex) {
				graphics.setColor(16436564);
				graphics.fillRect(drawX + this.iconOffset, itemY, textAreaWidth, this.rowHeight);
				graphics.setColor(0);
				int textWidth = Screen2.font.stringWidth(this.items[index]);
				int scrollRange = textWidth - textAreaWidth;
				// Text wider than the row scrolls back and forth
				if (scrollRange > 0) {
					if (this.scrollForward) this.scrollX -= 2;
					else this.scrollX += 2;
					if (this.scrollX > 10 || this.scrollX < -scrollRange - 10) {
						this.scrollForward = !this.scrollForward;
					}
				}
				if (this.disabledFlags != null && this.disabledFlags[index]) {
					graphics.setColor(10066329);
				}
				graphics.drawString(this.items[index], drawX + this.iconOffset + this.scrollX, itemY + 1, 20);
			} else if (this.disabledFlags == null || !this.disabledFlags[index]) {
				graphics.setColor(0);
				graphics.drawString(this.items[index], drawX + this.iconOffset, itemY + 1, 20);
			} else {
				graphics.setColor(10066329);
				// Disabled rows that are not selected are drawn 1 px higher than enabled ones.
				graphics.drawString(this.items[index], drawX + this.iconOffset, itemY, 20);
			}
			itemY += this.rowHeight;
			index++;
		}
		// Restores the full-screen clip so later painting is not cut to the last row.
		graphics.setClip(0, 0, Screen2.screenWidth, Screen2.screenHeight);
		if (showScrollBar) {
			// The *10000/10000 has no effect on the integer result, so the thumb step is
			// (barHeight - 2) / items. For a 40 px bar and 8 items, the step is 4, the remainder
			// is 6, and the thumb is 10 px long at selectedIndex * 4.
			int thumbHeight = (barHeight - 2) * 10000 / this.items.length / 10000;
			int remainder = (barHeight - 2) % this.items.length;
			graphics.setColor(16777215);
			graphics.fillRect(barX, barStartY, 3, barHeight);
			graphics.setColor(6710886);
			graphics.fillRect(barX + 1, barStartY + 1 + this.selectedIndex * thumbHeight, 1, thumbHeight + remainder);
		}
	}

	/**
	 * The initial key is passed to the current screen first. The loop then runs about every 33 ms.
	 * Keys 32 or 16 confirm only if anchorX is not -1, and key 64 returns -1 only if anchorY is
	 * not -1. On confirm, leftVariant picks the value over the index, and either is -1 for a
	 * disabled row. The key is consumed before returning.
	 */
	public static byte runSelector(boolean leftVariant, ChoiceList choiceList, Screen2 screenManager)
	{
		screenManager.addWidget(choiceList);
		byte cancelKey = choiceList.getAnchorX();
		byte leftKey = choiceList.getAnchorY();
		screenManager.getScreen().handleKey(screenManager.getInitialKey());
		while (true) {
			int keyCode = screenManager.pollKey();
			if (cancelKey != -1 && (keyCode == 32 || keyCode == 16)) {
				screenManager.consumeKey();
				return (byte)(leftVariant ? (int)choiceList.getSelectedValue() : (int)choiceList.getSelectedIndex());
			}
			if (leftKey != -1 && keyCode == 64) {
				screenManager.consumeKey();
				return -1;
			}
			choiceList.handleKey(keyCode);
			screenManager.flushGraphics();
			try {
				Thread.sleep(33L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
