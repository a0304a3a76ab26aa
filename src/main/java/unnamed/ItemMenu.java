/*
 * Runs a framed item list with per-item counts above a scrollable, word-wrapped description pane.
 * The constructor fixes the layout from the widget size, setItems loads names and ids, and
 * showItem or wrapText refills the description whenever the selection changes. The mode byte
 * chooses behaviour: modes 6 and 7 show a balance in the header and buy the selected item, while
 * the other modes show owned counts and use the item on a chosen target through a choice list.
 * After use, removeItem shrinks the list once a counter reaches zero.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.game.Screen2;
import app.game.Sprite;
import app.game.Widget;
import app.game.WidgetListener;
import app.ui.ChoiceList;

public final class ItemMenu extends Widget implements WidgetListener {
    String[] itemNames;
    public byte[] itemIds;
    String[] descriptions;
    private String[] textLines;
    /**
     * selected indexes itemNames and itemIds; textScroll is the first description line shown.
     */
    int selected, textScroll;
    private int titleX, titleY, visibleRows, listX, listY, listWidth, listHeight, textRows, textX, textY, textWidth, textHeight;
    String title;
    private Sprite upArrow, downArrow;
    private Screen2 menuFrame;
    private byte mode;
    private GameCanvas game;

    public final void onConfirm(Widget widget) {

    }
    public final void onCancel(Widget widget) {

    }
    public final void onMenu(Widget widget) {

    }
    /**
     * Looks the item up by its id so the description always matches the entry at that position.
     */
    final void showItem(int position) {
        ShopItem item = ShopItem.forId(this.itemIds[position]);
        this.wrapText(item.detail);
    }
    final void wrapText(String s_) {
        this.textScroll = 0;
        Vector v_ = new Vector();
        // The wrap width leaves 14 pixels free at the right of the text pane, and scrolling
        // restarts at the first line.
        Screen2.wrapText(v_, s_, this.textWidth - 2 - 12);

        this.textLines = null;
        this.textLines = new String[v_.size()];
        v_.copyInto(this.textLines);
    }
    public final void paintContent(Graphics g_) {
        Widget.paintFrame(this.x, this.y, this.width, this.height, g_);

        g_.setColor(0x555555);
        //绘制标题文字
        g_.drawString(this.title, this.titleX, this.titleY, 20);

        // The header figure is money in mode 6 and counter 57 in mode 7; other modes draw an empty
        // string there.
        if (this.mode == 6) {
            g_.drawString("" + this.game.money + "", this.titleX + this.listWidth, this.titleY, 24);

        } else if (this.mode == 7) {
            g_.drawString("" + this.game.counters[57] + "", this.titleX + this.listWidth, this.titleY, 24);
        } else {
            g_.drawString("", this.titleX + this.listWidth, this.titleY, 24);

        }

        g_.setColor(0x383028);
        // Two lines, dark then light, 4 and 3 pixels above the list, separate the header from the
        // rows.
        g_.drawLine(this.listX, this.listY - (1) - (2) - (1), this.listX + this.listWidth, this.listY - (1) - (2) - (1));
        g_.setColor(0xCCCCCC);
        g_.drawLine(this.listX, this.listY - (1) - (2), this.listX + this.listWidth, this.listY - (1) - (2));

        // first visible row keeps the selection on screen
        int position = this.selected - this.visibleRows + 1;
        // For example, with 5 visible rows and selection 7, rows 3 to 7 are drawn and the
        // selection sits on the last row.
        if (position < 0) position = 0;


        int howMany = this.itemNames.length;

        g_.setColor(0x111111);
        for (int count = position, y_ = 0; count < position + this.visibleRows && count < howMany; count++) {
            if (count == selected) {
                g_.setColor(0xFACD54);
                g_.fillRect(this.listX, this.listY + y_, this.listWidth, Screen2.fontHeight);
                g_.setColor(0x111111);
                g_.drawString(this.itemNames[count], this.listX, this.listY + y_, 20);
                // Only modes other than 6 and 7 show each item's owned count, taken from
                // game.counters by item id.
                if ((this.mode != 6) && (this.mode != 7))
                    g_.drawString("" + this.game.counters[this.itemIds[count]] + "", this.listX + this.listWidth, this.listY + y_, 24);
                g_.setColor(0x111111);
            } else {
                g_.drawString(this.itemNames[count], this.listX, this.listY + y_, 20);
                if ((this.mode != 6) && (this.mode != 7))
                    g_.drawString("" + this.game.counters[this.itemIds[count]] + "", this.listX + this.listWidth, this.listY + y_, 24);
            }
            y_ += Screen2.fontHeight + 1;
        }
        if (position > 0) {
            this.upArrow.paint((this.width >> 1) - 6, this.listY - 12, g_);
            this.upArrow.nextFrame();
        }
        // The down arrow shows only while rows remain below the drawn window.
        if (howMany - position > this.visibleRows) {
            this.downArrow.paint((this.width >> 1) - 6, this.listY + this.listHeight - 12, g_);
            this.downArrow.nextFrame();
        }

        int lineY = this.textY + 1;
        g_.setColor(0x383028);
        g_.drawLine(this.textX, lineY, this.textX + this.textWidth, lineY);
        g_.setColor(0xCCCCCC);
        g_.drawLine(this.textX, lineY + 1, this.textX + this.textWidth, lineY + 1);
        lineY++;
        g_.setColor(0x111111);
        // At most textRows lines are drawn, starting at textScroll, each one font height plus one
        // pixel below the last.
        for (int count = this.textScroll, c = 0; count < this.textScroll + this.textRows && count < this.textLines.length; count++) {
            g_.drawString(this.textLines[count], this.textX + (1), lineY + c + 1, 20);
            c += Screen2.fontHeight + 1;
        }
        g_.setClip(this.x, this.y, this.width, this.height);
        g_.setColor(0xFFFFFF);
        if (this.textScroll > 0) {
            g_.drawString("", this.textX + this.textWidth, lineY, 24);
        }
        if ((this.textScroll + this.textRows) < this.textLines.length) {
            g_.drawString("", this.textX + this.textWidth, lineY + this.textHeight, 40);
        }
    }
    /**
     * When GameCanvas.verifyCheck3 returns true the list is left unchanged. The arrays are stored
     * as given, not copied, so the shift in removeItem also rewrites the caller's arrays.
     */
    final void setItems(String[] name, byte[] type) {
        if (GameCanvas.verifyCheck3()) return;

        this.itemNames = name;
        this.itemIds = type;
        this.descriptions = new String[type.length];
        this.selected = 0;
        if (name != null && name.length > 0) {
            this.showItem(selected);
        }
    }
    /**
     * Needs at least one item. Entries after the selection shift left, then both arrays are cut
     * down by one; for example names A, B, C with selection 1 become A, C. The selection resets to
     * the top, and an emptied list clears the description.
     */
    final void removeItem() {
        for (int count = this.selected; count < this.itemNames.length - 1; count++) {
            this.itemNames[count] = this.itemNames[count + 1];
            this.itemIds[count] = this.itemIds[count + 1];
        }

        String[] temp1 = new String[this.itemNames.length - 1];
        byte[] temp2 = new byte[this.itemNames.length - 1];
        System.arraycopy(this.itemNames, 0, temp1, 0, temp1.length);
        System.arraycopy(this.itemIds, 0, temp2, 0, temp2.length);
        this.itemNames = temp1;
        this.itemIds = temp2;

        this.selected = 0;
        this.textScroll = 0;

        if (this.itemNames.length > 0) {
            this.showItem(this.selected);
        } else {
            this.wrapText("");
        }
    }
    /**
     * Does nothing on an empty list. Modes 6 and 7 buy the selected item and return without a
     * choice list.
     */
    final void useItem() {
        if ((itemIds == null) || (itemIds.length == 0)) return;
        if (mode == 6) {
            this.game.buyWithCoins((int) this.itemIds[this.selected]);
            return;
        } else if (mode == 7) {
            this.game.buyWithYuanbao((int) this.itemIds[this.selected]);
            return;
        }
        String[] list5 = null;
        byte[] flags1 = null;


        // In battle the only target offered is the game's selected actor.
        if (this.game.inBattle) {
            list5 = new String[]{
                    this.game.selected.name + ""
            };
            flags1 = new byte[]{
                    (byte) this.game.selected.id
            };
        } else if (mode == 0 || mode == 2 || mode == 1 || mode == 3) {
            // the members, then one more entry: choosing it drops the item
            list5 = new String[this.game.memberCount + 1];
            flags1 = new byte[list5.length];
            System.arraycopy(this.game.getNames(), 0, list5, 0, this.game.memberCount);
            System.arraycopy(this.game.getCounts(), 0, flags1, 0, this.game.memberCount);


            for (int count = 0; count < list5.length - 1; count++) {
                if (mode == 0)
                    list5[count] = list5[count] + "";
                else if (mode == 3)
                    list5[count] = list5[count] + "";
                else
                    list5[count] = list5[count] + "";
            }
            list5[list5.length - 1] = "";
            // The extra entry is marked with the flag -1.
            flags1[flags1.length - 1] = (byte) (-1);
        } else if (mode == 4) {
            list5 = new String[]{
                    "任务物品无法使用"
            };
            flags1 = this.game.getCounts();
        }

        // The list height argument is one more than the number of entries.
        ChoiceList list3 = new ChoiceList((width >> 1) + (width >> 2), flags1.length + 1, null, list5, null, flags1, this.menuFrame);
        list3.setAnchor((byte) 0, (byte) 1);
        byte count = ChoiceList.runSelector(true, list3, this.menuFrame);
        // Any result other than -1 applies the item to the chosen target; -1 calls useCounter with
        // 1 and removes the entry once its counter reaches zero.
        if (count != -1) {
            this.game.useItem(this.itemIds[this.selected], count);
        } else {
            this.game.useCounter(this.itemIds[this.selected], 1);
            if (this.game.counters[this.itemIds[this.selected]] == 0) {
                this.removeItem();
            }
        }
    }
    /**
     * Keys 51 and 57 scroll the description only within its bounds. Keys 1 and 2 move the
     * selection and wrap around, so with four items key 1 at index 0 goes to 3. Key 16 uses the
     * selected item.
     */
    public final void handleKey(int key) {
        if (isRepeatPress(key)) return;

        if (key == 51) {
            if (textScroll > 0)
                textScroll--;
        } else if (key == 57) {
            if (textScroll + textRows < textLines.length)
                textScroll++;
        } else if (key == 1) {
            this.selected--;
            if (this.selected < 0) this.selected = this.itemNames.length - 1;
            if (this.itemNames.length > 0) this.showItem(this.selected);
        } else if (key == 2) {
            this.selected++;
            if (this.selected == this.itemNames.length) this.selected = 0;
            if (this.itemNames.length > 0) this.showItem(this.selected);
        } else if (key == 16) {
            this.useItem();
        }
    }
    public ItemMenu(byte type, GameCanvas game, Screen2 menuFrame) {
        // Empty arrays let paintContent and handleKey run before setItems is called.
        this.itemNames = new String[0];
        this.itemIds = new byte[0];
        this.descriptions = new String[0];
        this.textLines = new String[0];
        this.mode = type;
        this.game = game;
        this.menuFrame = menuFrame;
        setSize(Screen2.screenWidth, Screen2.screenHeight);
        Sprite.loadSprite("allgui", false);
        this.upArrow = Sprite.getSprite("up", false);
        this.downArrow = Sprite.getSprite("down", false);

        setAnchor((byte) 0, (byte) 1);
        // Screens at least 240 pixels tall get four description rows; shorter ones get two.
        if (this.height >= 240) {
            this.textRows = 4;
        } else {
            this.textRows = 2;
        }


        this.titleX = (this.x + Widget.getEdgeWidth() + 2);
        this.titleY = (this.y + Widget.getEdgeHeight() + 2);
        this.listX = (this.x + Widget.getEdgeWidth() + 1);
        this.listWidth = (this.width - (Widget.getEdgeWidth() << 1) - (4));
        this.listY = (this.y + Widget.getEdgeHeight() + 1 + Screen2.fontHeight + 2 + 1 + 4);
        this.textX = (this.listX);
        this.textWidth = (this.listWidth);
        // The text pane height includes one pixel per row gap; for example a 12-pixel font with 2
        // rows gives 12 * 2 + 3 = 27.
        this.textHeight = (Screen2.fontHeight * this.textRows + (this.textRows + 1));
        this.textY = (this.y + this.height - Widget.getEdgeHeight() - 2 - this.textHeight);
        this.listHeight = (this.height - (Widget.getEdgeHeight() << 1) - this.textHeight - Screen2.fontHeight - 4);
        // The list takes the height left after the frame, title and text pane, with rows counted
        // at font height plus 2.
        this.visibleRows = (this.listHeight / (Screen2.fontHeight + 2));
    }
}
