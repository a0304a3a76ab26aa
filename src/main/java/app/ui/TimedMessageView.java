/*
 * A full-screen overlay of message lines, stacked up from the bottom with the newest last.
 * addMessage prepends the current prefix, wraps the text to the width and stores each line with
 * the time it was added. paintContent removes lines older than lifetimeMs (8000 ms) from the
 * front, then draws the rest, drawing a leading prefix separately in its own colour.
 */
package app.ui;

import app.game.Screen2;
import app.game.Widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.GameCanvas;

public final class TimedMessageView extends Widget {
	private Vector lines;
	private Vector timestamps;
	private int lineSpacing;
	private long lifetimeMs;
	private String[] prefixes;
	private int[] prefixColors;
	private int prefixWidth;
	private int styleIndex;

	public TimedMessageView(Screen2 messageQueue)
	{
		this.prefixes = new String[] { "", "", "", "" };
		this.prefixColors = new int[4];
		this.lifetimeMs = 8000L;
		this.lines = new Vector();
		this.timestamps = new Vector();
		this.lineSpacing = Screen2.fontHeight + 2;
		setSize(Screen2.screenWidth, Screen2.screenHeight);
		setPosition(0, 0);
		this.prefixWidth = Screen2.font.stringWidth(this.prefixes[0]);
	}

	public final void addMessage(String message, int type)
	{
		Vector wrappedLines;
		this.styleIndex = 0;
		// styleIndex is always reset to 0, so prefixes[0] is used.
		String text = this.prefixes[this.styleIndex] + message;
		Screen2.wrapText(wrappedLines = new Vector(), text, this.width - 4);
		int lineCount = wrappedLines.size();
		for (int index = 0; index < lineCount; index++) {
			this.lines.addElement(wrappedLines.elementAt(index));
			// Every wrapped line of one message gets the same time and so expires in the same
			// paint.
			this.timestamps.addElement(new Long(GameCanvas.currentTime()));
		}
	}

	public final void handleKey(int keyCode)
	{}

	public final boolean hasLines(){
		return lines.size()>0;
	}
	public final void paintContent(Graphics graphics)
	{
		int lineCount = this.lines.size();
		int lineIndex = 0;
		// Only the oldest remaining line is checked for expiry on each paint
		boolean checkExpiry = true;
		while (lineIndex < lineCount) {
			// A removed line is followed by continue with the flag still set, so several expired
			// lines can go in one paint. Lines are appended in time order, so once one line is
			// young enough, all later ones are too.
			if (checkExpiry) {
				Long timestamp;
				long age = GameCanvas.currentTime() - (timestamp = (Long) this.timestamps.elementAt(lineIndex)).longValue();
				if (age >= this.lifetimeMs) {
					this.lines.removeElementAt(lineIndex);
					this.timestamps.removeElementAt(lineIndex);
					lineCount--;
					continue;
				}
				checkExpiry = false;
			}
			String line = (String) this.lines.elementAt(lineIndex++);
			int drawX = this.x + 1;
			// Lines are aligned to the bottom: with 3 lines, spacing 14 and height 320, they are
			// drawn at y 278, 292 and 306.
			int drawY = this.height - this.lineSpacing * (lineCount - (lineIndex - 1));
			// Lines starting with '\u3010' carry a prefix that is drawn separately
			if (line.charAt(0) == '\u3010') {
				// The prefix is removed by length and drawn in its own colour; the rest of the
				// line is then drawn prefixWidth further right.
				line = line.substring(this.prefixes[this.styleIndex].length());
				Screen2.drawText(this.prefixes[this.styleIndex], drawX, drawY, 16777215, this.prefixColors[this.styleIndex], 20, graphics);
				drawX += this.prefixWidth;
			}
			Screen2.drawText(line, drawX, drawY, 16777215, 0, 20, graphics);
		}
	}
}
