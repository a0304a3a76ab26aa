/*
 * One run of single-colour text in a TextPanel, wrapped into lines. usedWidth and remainder record
 * how far its last line reaches, so the next run can carry on along that same row. TextPanel
 * builds these in order, passing the previous run's remainder and width, and then numbers their
 * rows with assignLineNumbers.
 */
package app.ui;

import app.game.Screen2;

import java.util.Vector;

final class TextLine {
	String[] lines;
	int color;
	int[] lineNumbers;
	int usedWidth;
	int remainder;

	TextLine(TextPanel textPanel, int color, String text,
			int existingRemainder, int existingWidth)
	{
		Vector wrappedLines;
		String firstLine = null;
		this.color = color;
		wrappedLines = new Vector();
		// With enough room left on the previous row, the first line continues it
		if (existingRemainder < 12) {
			Screen2.wrapText(wrappedLines, text, TextPanel
					.getWidth(textPanel) - (TextPanel.getPaddingX() << 1) - 2);
		} else {
			Screen2.wrapText(wrappedLines, text, existingRemainder);
			firstLine = (String) wrappedLines.elementAt(0);
		}
		if (existingRemainder < 12) {
			this.lines = new String[wrappedLines.size()];
			wrappedLines.copyInto(this.lines);
		} else if (wrappedLines.size() > 1) {
			// Only the first wrapped piece fits in the leftover space; the rest is wrapped again
			// at full width.
			text = text.substring(firstLine.length(), text.length());
			wrappedLines.removeAllElements();
			wrappedLines.addElement(firstLine);
			Screen2.wrapText(wrappedLines, text, TextPanel
					.getWrapWidth(textPanel)
					- (TextPanel.getPaddingY() << 1) - 2);
			this.lines = new String[wrappedLines.size()];
			wrappedLines.copyInto(this.lines);
		} else {
			this.lines = new String[] { firstLine };
		}
		// A trailing newline sets usedWidth to the full width, so the remainder below goes under
		// 12 and is zeroed, making the next run start a new row. Empty text throws at charAt here.
		if (text.charAt(text.length() - 1) == '\n') {
			this.usedWidth = TextPanel.getLineWidth(textPanel);
		} else {
			// A single line continues the previous row, so the width used before it is added.
			if (this.lines.length == 1) {
				this.usedWidth = Screen2.textWidth(this.lines[this.lines.length - 1])
						+ existingWidth;
			} else {
				this.usedWidth = Screen2.textWidth(this.lines[this.lines.length - 1]);
			}
		}
		this.remainder = TextPanel.getTextWidth(textPanel) - this.usedWidth
				- (TextPanel.getBorderX() << 1) - 2;
		// Less than 12 px left is treated as a full row.
		if (this.remainder < 12) {
			this.remainder = 0;
			this.usedWidth = 0;
		}
	}

	/**
	 * Gives one "number:text" line per wrapped line. assignLineNumbers must run first, or
	 * lineNumbers is null.
	 */
	public final String toString()
	{
		String result = this.lineNumbers[0] + ":" + this.lines[0];
		int lineIdx = 1;
		while (lineIdx < this.lines.length) {
			result = result + "\n" + this.lineNumbers[lineIdx] + ":"
					+ this.lines[lineIdx];
			lineIdx++;
		}
		result = result + " ";
		return result;
	}

	/**
	 * Numbers the lines one after another. When this run leaves room on its last row, it returns
	 * that last number again so the next run shares the row. For example, starting at 5 with 3
	 * lines gives 5, 6, 7 and returns 7 instead of 8.
	 */
	final int assignLineNumbers(int startNumber)
	{
		this.lineNumbers = new int[this.lines.length];
		int i = 0;
		while (i < this.lines.length) {
			this.lineNumbers[i] = startNumber++;
			i++;
		}
		if (this.remainder == 0) {
			return startNumber;
		}
		return startNumber - 1;
	}
}
