/*
 * A scrollable text panel. setText splits inline colour markup into TextLine runs, lets each
 * continue the previous run's row, numbers the rows and counts them. paintContent draws only the
 * rows numbered inside the window starting at scrollRow. handleKey only raises a scroll flag;
 * paintContent then shifts scrollOffset a few pixels per paint and changes scrollRow once the
 * shift reaches a font height. Arrow sprites are loaded when the text has more rows than fit.
 */
package app.ui;

import app.game.Screen2;
import app.game.Sprite;
import app.game.Widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextPanel extends Widget {
	private Vector lines;
	private int visibleRows;
	private int totalRows;
	private int scrollRow;
	private boolean scrollingUp;
	private boolean scrollingDown;
	private int scrollOffset;
	private int scrollStep;
	private Screen2 owner;
	private static Sprite downArrow;
	private static Sprite upArrow;
	private int lineHeight;

	public TextPanel(Screen2 screenManager)
	{
		this.lineHeight = Screen2.fontHeight + 2;
		this.scrollStep = Screen2.fontHeight >> 2;
		this.owner = screenManager;
		setSize(Screen2.screenWidth, Screen2.screenHeight);
	}

	public final void setText(String rawText, int numVisibleCells)
	{
		if (this.lines == null) {
			this.lines = new Vector();
		} else {
			this.lines.removeAllElements();
		}
		this.visibleRows = numVisibleCells;
		// Height is capped at the screen. For example, 30 rows with lineHeight 14 and edgeHeight 4
		// need 430 px; on a 320 px screen visibleRows drops to (320 - 10) / 14 = 22.
		int requestedHeight = this.visibleRows * this.lineHeight + (Widget.edgeHeight << 1) + 2;
		if (requestedHeight > Screen2.screenHeight) {
			requestedHeight = Screen2.screenHeight;
			this.visibleRows = (requestedHeight - ((Widget.edgeHeight << 1) + 2)) / this.lineHeight;
		}
		setSize(this.width, requestedHeight);
		// Text segments are marked as #<color char>text#
		TextLine lastLine = null;
		try {
			int colorEnd;
			// Each pass turns text before a '#' into a black run. The character after the '#'
			// picks the colour ('r', 'b' or 'w'; any other gives 0), and text up to the next '#'
			// becomes a run in that colour. If the closing '#' is missing, substring throws, and
			// the exception is caught with the text after the colour character kept for the plain
			// run below.
			for (int colorStart; (colorStart = rawText.indexOf('#')) != -1; rawText = rawText.substring(colorEnd + 1, rawText.length())) {
				if (colorStart != 0) {
					// The previous run's remainder and width are passed on so this run starts
					// where that one ended.
					lastLine = new TextLine(this, (char) 0, rawText.substring(0, colorStart), 
						lastLine == null ? 0 : lastLine.remainder, 
						lastLine == null ? 0 : lastLine.usedWidth);
					this.lines.addElement(lastLine);
				}
				char colorChar = rawText.charAt(colorStart + 1);
				int textColor = 0;
				if (colorChar == 114) textColor = 16711680;
				else if (colorChar == 98) textColor = 0;
				else if (colorChar == 119) textColor = 16777215;
				rawText = rawText.substring(colorStart + 2, rawText.length());
				colorEnd = rawText.indexOf('#');
				lastLine = new TextLine(this, textColor, rawText.substring(0, colorEnd), 
					lastLine == null ? 0 : lastLine.remainder, 
					lastLine == null ? 0 : lastLine.usedWidth);
				this.lines.addElement(lastLine);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (rawText.length() > 0) {
			TextLine remainderLine = new TextLine(this, (char) 0, rawText, 
				lastLine == null ? 0 : lastLine.remainder, 
				lastLine == null ? 0 : lastLine.usedWidth);
			this.lines.addElement(remainderLine);
		}
		int lineCount = 0;
		TextLine currentLine = null;
		int lineIdx = 0;
		while (lineIdx < this.lines.size()) {
			currentLine = (TextLine) this.lines.elementAt(lineIdx++);
			// The running count is each run's next free row number.
			lineCount = currentLine.assignLineNumbers(lineCount);
		}
		// When the last run leaves room on its row, that row was not counted yet. For example, one
		// run with two lines gives rows 0 and 1 and returns 1, so totalRows becomes 2.
		if (currentLine != null && currentLine.remainder > 0) {
			lineCount++;
		}
		this.totalRows = lineCount;
		if (this.totalRows > this.visibleRows) {
			// The sprites are loaded only when the text overflows. They are static, so every panel
			// shares them.
			Sprite.loadSprite("allgui", false);
			upArrow = Sprite.getSprite("up", false);
			downArrow = Sprite.getSprite("down", false);
		}
	}

	public final void handleKey(int keyCode)
	{
		if (isRepeatPress(keyCode)) {
			return;
		}

		// Keys 2 and 16 scroll down and key 1 scrolls up, each only within range. The actual
		// movement is done by paintContent.
		if (keyCode == 2 || keyCode == 16) {
			if (this.scrollRow < this.totalRows - this.visibleRows) {
				this.scrollingDown = true;
				return;
			}
		} else if (keyCode == 1 && this.scrollRow > 0) {
			this.scrollingUp = true;
		}
	}

	public final boolean isAtEnd()
	{
		return this.scrollRow >= this.totalRows - this.visibleRows;
	}

	public final void paintContent(Graphics graphics)
	{
		if (!paintSlide(graphics)) {
			return;
		}
		int drawX = this.x + 1 + Widget.edgeWidth;
		int drawY = this.y + 1 + Widget.edgeHeight;
		// The clip keeps text and the scroll shift inside the border.
		graphics.setClip(drawX, drawY, this.width - (Widget.edgeWidth << 1) - 2, this.height - (Widget.edgeHeight << 1) - 2);
		int cursorX = drawX;
		int cursorY = drawY - this.scrollOffset;
		int lineCount = this.lines.size();
		int lineIdx = 0;
		while (lineIdx < lineCount) {
			TextLine line = (TextLine) this.lines.elementAt(lineIdx++);
			int subLineCount = line.lineNumbers.length;
			graphics.setColor(line.color);
			int lineStartX = cursorX;
			boolean renderedThisLine = false;
			int subIdx = 0;
			while (subIdx < subLineCount) {
				// Only rows numbered in [scrollRow, scrollRow + visibleRows) are drawn; each one
				// drawn moves the cursor to the start of the next row.
				if ((line.lineNumbers[subIdx] >= this.scrollRow) && (line.lineNumbers[subIdx] < this.scrollRow + this.visibleRows)) {
					graphics.drawString(line.lines[subIdx], cursorX, cursorY, 20);
					lineStartX = cursorX;
					cursorX = drawX;
					cursorY += this.lineHeight;
					renderedThisLine = true;
				}
				subIdx++;
			}
			// The next segment continues on the same row after this one
			if (renderedThisLine && line.remainder > 0) {
				// Steps back up to the last drawn row and moves past its text. lineStartX is where
				// that row's text began, which can be mid-row for a continued run.
				cursorY -= this.lineHeight;
				cursorX = lineStartX + Screen2.textWidth(line.lines[subLineCount - 1]);
			}
		}

		if (this.scrollingDown) {
			// With fontHeight 12, the step is 3, so one row takes 4 paints. The offset limit is
			// fontHeight rather than lineHeight.
			this.scrollOffset += this.scrollStep;
			if (this.scrollOffset >= Screen2.fontHeight) {
				this.scrollOffset = 0;
				this.scrollingDown = false;
				this.scrollRow++;
			}
		} else if (this.scrollingUp) {
			// A negative offset moves the text down while scrolling up.
			this.scrollOffset -= this.scrollStep;
			if (this.scrollOffset <= -Screen2.fontHeight) {
				this.scrollOffset = 0;
				this.scrollingUp = false;
				this.scrollRow--;
			}
		}
		// The up arrow appears once scrolled, and the down arrow while rows remain below. Both are
		// animated one frame per paint.
		if (this.scrollRow != 0) {
			upArrow.paint(this.x + (this.width >> 1) - 6, this.y, graphics);
			upArrow.nextFrame();
		}
		if (this.scrollRow + this.visibleRows < this.totalRows) {
			downArrow.paint(this.x + (this.width >> 1) - 6, this.y + this.height - 12, graphics);
			downArrow.nextFrame();
		}
		graphics.setClip(0, 0, Screen2.screenWidth, Screen2.screenHeight);
	}

	// Accessors used by TextLine
	static int getWidth(TextPanel panel)
	{
		return panel.width;
	}

	static int getPaddingX()
	{
		return Widget.edgeWidth;
	}

	static int getWrapWidth(TextPanel panel)
	{
		return panel.width;
	}

	static int getPaddingY()
	{
		return Widget.edgeWidth;
	}

	static int getLineWidth(TextPanel panel)
	{
		return panel.width;
	}

	static int getTextWidth(TextPanel panel)
	{
		return panel.width;
	}

	static int getBorderX()
	{
		return Widget.edgeWidth;
	}
}
