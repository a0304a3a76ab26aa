/*
 * Runs a two-tab shop screen. Tab 0 lists items to buy, and tab 1 lists items the player holds.
 * Rows come from items[0], which is filled from outside this class, and from items[1], which
 * addItem grows on each purchase and removeItem shrinks after a sale. handleKey moves cursor and
 * scrollOffset, and confirmSelected asks for a quantity and changes game.money and game.counters.
 * paintContent draws from the shared state tab, cursor, scrollOffset and lines, and refreshLines
 * is called after each cursor change so that lines matches the selected row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.game.Screen2;
import app.game.Sprite;
import app.game.Widget;
import app.ui.ChoiceList;

public final class ShopScreen extends Widget {

	private GameCanvas game;

	private Screen2 screen;

	/**
	 * items[tab] is null while that tab has no rows, so every method checks for null before
	 * indexing.
	 */
	ShopItem[][] items = new ShopItem[2][];

	private String[] lines;

	/**
	 * cursor is an absolute index into items[tab], not a position relative to scrollOffset.
	 */
	private int tab, cursor;

	private Sprite scrollUpIcon, scrollDownIcon, tabIcon;

	/**
	 * When true, paintContent draws the bottom box with the wrapped detail lines. Every navigation
	 * key clears it.
	 */
	private boolean failed;

	/**
	 * Index of the first drawn row. Navigation keeps scrollOffset <= cursor < scrollOffset +
	 * visibleRows.
	 */
	private int scrollOffset;

	private int visibleRows = 10;

	public ShopScreen(GameCanvas canvas, Screen2 screen) {
		game = canvas;
		this.screen = screen;
		setSize(canvas.width, canvas.height);
		// The sprite set is loaded before the three icons are fetched from it by name.
		Sprite.loadSprite("allgui", false);
		scrollUpIcon = Sprite.getSprite("up", false);
		scrollDownIcon = Sprite.getSprite("down", false);
		tabIcon = Sprite.getSprite("tab", false);
	}

	/**
	 * Wraps the selected item's detail text to the framed inner width minus 6 px and keeps the
	 * result as an array. For example, width 176 and edgeWidth 4 give 162 px. A null entry clears
	 * lines.
	 */
	final void refreshLines() {
		if (items[tab] == null) return;
		ShopItem item;
		if ((item = items[tab][cursor]) != null) {
			Vector lines = new Vector();
			Screen2.wrapText(lines, item.detail, width - (edgeWidth << 1) - 6);
			this.lines = null;
			this.lines = new String[lines.size()];
			lines.copyInto(this.lines);
		} else {
			lines = null;
		}
	}

	/**
	 * Appends to the held list unless an entry with the same id is already there, so buying an
	 * item again never adds a second row.
	 */
	private void addItem(ShopItem item) {
		if (items[1] != null) {
			for (int i=0; i<items[1].length; i++) {
				if (items[1][i].id == item.id) return;
			}
			ShopItem[] data = new ShopItem[items[1].length + 1];
			System.arraycopy(items[1], 0, data, 0, items[1].length);
			data[data.length - 1] = item;
			items[1] = data;
		} else {
			items[1] = new ShopItem[1];
			items[1][0] = item;
		}
	}

	/**
	 * Drops the first held entry whose counter has reached 0. If no counter is 0, the list is left
	 * unchanged. Later entries shift left before the copy into a shorter array. For example,
	 * [A,B,C] with B at 0 becomes [A,C,C], then [A,C]. Because indices move, cursor, scroll and
	 * lines are reset.
	 */
	private void removeItem() {
		int i;
		for (i=0; i<items[1].length; i++) {
			if (game.counters[items[1][i].id] == 0) {
				items[1][i] = null;
				break;
			}
		}
		if (i == items[1].length) return;
		if (items[1].length == 1) {
			items[1] = null;
			cursor = 0;
			lines = null;
			return;
		}
		for (int j=i; j<items[1].length-1; j++) {
			items[1][j] = items[1][j+1];
		}
		ShopItem[] data = new ShopItem[items[1].length-1];
		System.arraycopy(items[1], 0, data, 0, items[1].length-1);
		items[1] = data;
		cursor = 0;
		scrollOffset = 0;
		lines = null;
	}

	/**
	 * Key 1 moves up, key 2 moves down, and keys 4 and 8 switch tab. With visibleRows 10, moving
	 * down from cursor 9 gives cursor 10, and 10 >= 10 sets scrollOffset to 1.
	 */
	public final void handleKey(int key) {
		if (isRepeatPress(key)) return;
		if (key == 1) {
			failed = false;
			if (items[tab] == null) return;
			if (scrollOffset != 0) {
				// When the cursor sits on the top visible row, moving up scrolls the window with
				// it.
				if (scrollOffset != cursor) {
					cursor--;
				} else {
					cursor--;
					scrollOffset--;
				}
				refreshLines();
			} else if (cursor != 0) {
				cursor--;
				refreshLines();
			}
		} else if (key == 2) {
			failed = false;
			if (items[tab] == null) return;
			if (scrollOffset == 0) {
				if (cursor < items[tab].length-1) {
					cursor++;
					if (cursor >= visibleRows) {
						scrollOffset++;
					}
					refreshLines();
				}
			} else if (cursor < items[tab].length-1) {
				cursor++;
				if (cursor - scrollOffset >= visibleRows) {
					scrollOffset++;
				}
				refreshLines();
			}
		} else if (key == 4 || key == 8) {
			failed = false;
			// Toggles between the tabs 0 and 1 and starts the new tab at its first row.
			tab = 1 - tab;
			cursor = 0;
			scrollOffset = 0;
			lines = null;
			refreshLines();
		}
	}

	/**
	 * Shows a four-option ChoiceList, and the index returned by runSelector picks the action. Any
	 * index other than 0 to 2 or -1 sets failed, which shows the detail box.
	 */
	public final void confirmSelected() {
		if (items[tab] == null) return;
		ShopItem item;
		if ((item = items[tab][cursor]) == null) return;
		if (tab == 0) {
			ChoiceList confirm;
			String[] options = new String[] { "", "", "", "" };
			// Options 0 to 2 buy 1, 5 or 10 units and are disabled when the money cannot cover
			// them. For example, with price 30 and money 200, the 10-unit option (300) is off and
			// the 5-unit option leaves 50.
			boolean[] disabled = new boolean[] {
				game.money < item.price,
				game.money < item.price * 5,
				game.money < item.price * 10,
				false
			};
			(confirm = new ChoiceList(width >> 1, 4, null, options, null, null, screen)).setDisabledFlags(disabled);
			confirm.setAnchor((byte)0, (byte)1);
			byte result;
			if ((result = ChoiceList.runSelector(false, confirm, screen)) == 0) {
				game.money -= item.price;
				game.addCounter(item.id, 1);
				addItem(item);
			} else if (result == 1) {
				game.money -= item.price * 5;
				game.addCounter(item.id, 5);
				addItem(item);
			} else if (result == 2) {
				game.money -= item.price * 10;
				game.addCounter(item.id, 10);
				addItem(item);
			} else if (result != -1) {
				failed = true;
			}
			refreshLines();
		} else {
			ChoiceList confirm;
			String[] options = new String[] { "", "", "", "" };
			// Sell options: 0 sells one unit, 1 sells ten, and 2 sells all. Options 0 and 2 need
			// at least one unit and option 1 needs at least ten.
			boolean[] disabled = new boolean[] {
				game.counters[item.id] < 1,
				game.counters[item.id] < 10,
				game.counters[item.id] < 1,
				false
			};
			(confirm = new ChoiceList(width >> 1, 5, null, options, null, null, screen)).setDisabledFlags(disabled);
			confirm.setAnchor((byte)0, (byte)1);
			byte result;
			if ((result = ChoiceList.runSelector(false, confirm, screen)) == 0) {
				game.counters[item.id]--;
				game.money += item.price / 2;
				removeItem();
			} else if (result == 1) {
				game.counters[item.id] -= 10;
				// The price is halved before multiplying, so price 25 pays 12 per unit and 120 for
				// ten.
				game.money += item.price / 2 * 10;
				removeItem();
			} else if (result == 2) {
				game.money += item.price / 2 * game.counters[item.id];
				game.counters[item.id] = 0;
				removeItem();
			} else if (result != -1) {
				failed = true;
			}
			refreshLines();
		}
	}

	/**
	 * Draws a header frame showing the money in red, then the list frame below it, then the
	 * optional detail box and the scroll arrows.
	 */
	public final void paintContent(Graphics g) {
		int dx = x + edgeWidth, dy = y + edgeHeight;
		int h = Screen2.fontHeight + (edgeHeight << 1);
		paintFrame(0, 0, width, h, g);
		g.setColor(0xff0000);
		g.drawString(game.money + "", dx, dy, Graphics.TOP | Graphics.LEFT);
		g.setColor(0);
		g.drawString("", width >> 1, dy, Graphics.TOP | Graphics.HCENTER);
		g.drawString("", width - edgeWidth, dy, Graphics.TOP | Graphics.RIGHT);
		if (tab == 0) {
			tabIcon.paint((width >> 1) - 2 - (Screen2.textWidth("") >> 1) - 12,
					h - 12 >> 1, g);
			tabIcon.nextFrame();
		} else if (tab == 1) {
			tabIcon.paint(width - edgeWidth - Screen2.textWidth("") - 2 - 12,
					h - 12 >> 1, g);
			tabIcon.nextFrame();
		}
		int listHeight = height - h;
		paintFrame(0, h, width, listHeight, g);
		dy += h;
		int i, row;
		if (items[tab] != null) {
			// Draws at most visibleRows rows starting at scrollOffset and stops at the end of the
			// list.
			for (i=0,row=0; i<visibleRows && (row = i+scrollOffset) < items[tab].length; i++) {
				if (cursor == row) {
					g.setColor(0xfacd54);
					g.fillRect(dx, dy, width - (edgeWidth << 1),
							Screen2.fontHeight + 1);
					g.setColor(0);
					g.drawString(items[tab][row].name, dx, dy,
							Graphics.TOP | Graphics.LEFT);
					g.drawString(game.counters[items[tab][row].id] + "",
							(width >> 1) + 20, dy, Graphics.TOP | Graphics.LEFT);
					// The held tab shows half the price, which is the per-unit sell amount.
					int num = tab == 0 ? (int)items[tab][row].price : items[tab][row].price >> 1;
					g.drawString(num + "", width - edgeWidth, dy,
							Graphics.TOP | Graphics.RIGHT);
				} else {
					g.setColor(0);
					g.drawString(items[tab][row].name, dx, dy,
							Graphics.TOP | Graphics.LEFT);
					g.drawString(game.counters[items[tab][row].id] + "",
							(width >> 1) + 20, dy, Graphics.TOP | Graphics.LEFT);
					int num = tab == 0 ? (int)items[tab][row].price : items[tab][row].price >> 1;
					g.drawString(num + "", width - edgeWidth, dy,
							Graphics.TOP | Graphics.RIGHT);
				}
				dy += Screen2.fontHeight + 1;
			}
		}
		if (failed) {
			// This evaluates as (fontHeight + edgeHeight) << 1. For example, 12 and 3 give 30.
			int boxHeight = Screen2.fontHeight + edgeHeight << 1;
			int oh;
			paintFrame(0, (oh = height - boxHeight), width, boxHeight, g);
			dy = oh + edgeHeight;
			if (lines != null) {
				for (i=0; i<lines.length; i++) {
					g.setColor(0);
					g.drawString(lines[i], dx, dy, Graphics.TOP | Graphics.LEFT);
					dy += Screen2.fontHeight + 1;
				}
			}
		}
		if (items[tab] != null) {
			if (scrollOffset != 0) {
				scrollUpIcon.paint((width >> 1) - 6, h, g);
				scrollUpIcon.nextFrame();
			}
			// The down arrow shows only if rows remain below the window. For example, 15 rows with
			// scrollOffset 5 show no down arrow.
			if (scrollOffset + visibleRows < items[tab].length) {
				scrollDownIcon.paint((width >> 1) - 6, h + listHeight - 12, g);
				scrollDownIcon.nextFrame();
			}
		}
	}
}
