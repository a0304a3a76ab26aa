/*
 * Shows one party member's status page: portrait, name and level, three equipment slots, HP and MP
 * bars, two columns of stats and the party's money. The constructors load the icons and arrow
 * sprites, then call showUnit, which turns the actor's numbers into strings and equipment icons
 * ahead of time so paintContent only draws. handleKey moves between members outside battle and
 * moves the equipment-slot cursor. applyChoice acts on the selected slot, either unequipping it
 * and rebuilding the page or opening the detail panel, whose cancel is reported back here through
 * onCancel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.ImageBundle;
import app.game.Screen2;
import app.game.Sprite;
import app.game.Widget;
import app.game.WidgetListener;
import app.ui.ChoiceList;
import app.ui.TextPanel;

public final class ItemDetailScreen extends Widget implements WidgetListener {

    /**
     * Host that closes widgets, receives the detail panel and runs the choice list.
     */
    private Screen2 canvas;
    private Image[] statIcons;
    private Image moneyIcon;
    /**
     * statTexts is filled by showUnit and indexed by paintContent (0 is level, 1 HP, 2 MP, 3
     * experience, 4 to 12 the other stats). equipTexts holds one name-and-detail string per slot,
     * or null for an empty slot.
     */
    private String[] statTexts, equipTexts;
    private Image portrait;
    private Image[] equipIcons;
    private Actor unit;
    private GameCanvas game;
    /**
     * selectedSlot ranges 0 to 2 and survives member changes; memberIndex is the position in
     * game.members used for cycling.
     */
    private int selectedSlot, memberIndex;
    private Sprite upArrow, downArrow;
    private TextPanel detailPanel;

    public final void paintContent(Graphics g_) {

        Widget.paintFrame(this.x, this.y, this.width, this.height, g_);

        // The clip spans the whole screen from the widget origin so the arrows are not cut off at
        // the frame edge.
        g_.setClip(this.x, this.y, Screen2.screenWidth, Screen2.screenHeight);
        // Member-switch arrows appear only when key 1 and 2 can switch members, which is outside
        // battle with two or more members.
        if ((!this.game.inBattle) && (this.game.memberCount > 1)) {
            this.upArrow.paint((this.width >> 1) - 8, 1, g_);
            this.upArrow.nextFrame();
            this.downArrow.paint((this.width >> 1) - 8, this.height - 12 - 1, g_);
            this.downArrow.nextFrame();

        }
        g_.setColor(0x0033FF);
        // iconY_ is half the height of the first stat icon and is used as the vertical offset of
        // every number, lining numbers up with the vertically centred icons.
        int iconX = this.x + Widget.edgeWidth + 2, iconY = this.y + Widget.edgeHeight, iconX_ = iconX, iconY_ = this.statIcons[0].getHeight() >> 1;
//头像
        int width_ = this.portrait.getWidth(), height_ = this.portrait.getHeight();
        // Clipping to the portrait's own size keeps an oversized face image from spilling onto the
        // text.
        g_.setClip(iconX_, iconY, width_, height_);
        g_.drawImage(this.portrait, this.x + Widget.edgeWidth + 2, this.y + Widget.edgeHeight, 20);
        // The name column starts a fixed 70 pixels right of the portrait's left edge, whatever the
        // portrait's width.
        iconX += 68;
        iconX += 2;


        g_.setClip(0, 0, this.game.width, this.game.height);
        g_.drawString(this.unit.name, iconX, this.y + Widget.edgeHeight, 20);
//LV.
        iconX += Screen2.font.stringWidth(this.unit.name) + 4;
        // drawNumber returns the width it drew, so the level icon is placed right after the
        // digits.
        iconX += game.drawNumber(statTexts[0], iconX, this.y + Widget.edgeHeight + iconY_, 1);
        // Anchor 6 is VCENTER|LEFT, so the icon's vertical centre sits half a font height below
        // the row top.
        g_.drawImage(this.statIcons[0], iconX, this.y + Widget.edgeHeight + Screen2.halfFontHeight, 6);
        iconY = this.y + Widget.edgeHeight;
        iconY += height_ + 2;//另一行
        //装备栏
        int iconX_tmp = this.x + Widget.edgeWidth + 2;
        // Three 16-pixel slots are spaced 18 pixels apart; the selected slot is filled blue, the
        // others grey, and an icon is drawn over a slot only when that slot holds an item.
        for (int count = 0; count < 3; count++) {
            if (this.selectedSlot == count) g_.setColor(0x0033FF);
            else g_.setColor(0xAAAAAA);
            g_.fillRect(iconX_tmp + count * 18, iconY, 16, 16);
            if (this.equipIcons[count] != null) g_.drawImage(this.equipIcons[count], iconX_tmp + count * 18, iconY, 20);
        }
        g_.setColor(0x0033FF);
        iconY += 16;

        iconY += 2;
        iconX = this.x + Widget.edgeWidth + 2;
        g_.drawImage(this.statIcons[1], iconX, iconY + Screen2.halfFontHeight, 6);
        iconX += this.statIcons[1].getWidth() + 2;
        // The bar length is an integer percentage that assumes maxHp is above zero; for example hp
        // 30 of maxHp 120 gives 100 * 30 / 120 = 25.
        BaseItem.drawBar(iconX, iconY + 4, 100, 8, 100 * this.unit.hp / this.unit.maxHp, 0xFFFFFF, 0xFF0000, g_);
        iconX += 100 + 4;
        game.drawNumber(statTexts[1], iconX, iconY + iconY_, 1);

        // Each stat row is 14 pixels tall.
        iconY += 13 + 1;//另一行
        iconX = this.x + Widget.edgeWidth + 2;
        g_.drawImage(this.statIcons[2], iconX, iconY + Screen2.halfFontHeight, 6);
        iconX += this.statIcons[2].getWidth() + 2;
        g_.setColor(0xFFFFFF);
        // The MP bar is drawn inline: a 101-pixel white outline, then a fill 100 * mp / maxMp
        // pixels wide starting one pixel inside, so a full bar fills the outline exactly.
        g_.drawRect(iconX, iconY + 4, 101, 8);
        g_.setColor(0x0033FF);
        g_.fillRect(iconX + 1, iconY + 4 + 1, 100 * this.unit.mp / this.unit.maxMp, 7);
        iconX += 100 + 4;
        game.drawNumber(statTexts[2], iconX, iconY + iconY_, 1);

        iconY += 13 + 1;//另一行
        iconX = this.x + Widget.edgeWidth + 2;
        g_.drawImage(this.statIcons[3], iconX, iconY + Screen2.halfFontHeight, 6);
        iconX += this.statIcons[3].getWidth() + 2;
        game.drawNumber(statTexts[3], iconX, iconY + iconY_, 1);
        iconY += 13 + 1;//另一行
        iconX = this.x + Widget.edgeWidth + 2;
        g_.drawImage(this.statIcons[4], iconX, iconY + Screen2.halfFontHeight, 6);
        iconX += this.statIcons[4].getWidth() + 2;
        game.drawNumber(statTexts[4], iconX, iconY + iconY_, 1);
        // The right column starts half a screen width, less 8 pixels, from the left margin; rows
        // pair statTexts 4 and 5, 7 and 8, 9 and 10, 11 and 12, then 6 with money.
        iconX = (this.x + Widget.edgeWidth + 2) + (Screen2.screenWidth >> 1) - 8;
        g_.drawImage(this.statIcons[5], iconX, iconY + Screen2.halfFontHeight, 6);
        iconX += this.statIcons[5].getWidth() + 2;
        game.drawNumber(statTexts[5], iconX, iconY + iconY_, 1);

        iconY += 13 + 1;//另一行
        iconX = this.x + Widget.edgeWidth + 2;
        g_.drawImage(this.statIcons[7], iconX, iconY + Screen2.halfFontHeight, 6);
        iconX += this.statIcons[7].getWidth() + 2;
        game.drawNumber(statTexts[7], iconX, iconY + iconY_, 1);
        iconX = (this.x + Widget.edgeWidth + 2) + (Screen2.screenWidth >> 1) - 8;
        g_.drawImage(this.statIcons[8], iconX, iconY + Screen2.halfFontHeight, 6);
        iconX += this.statIcons[8].getWidth() + 2;
        game.drawNumber(statTexts[8], iconX, iconY + iconY_, 1);

        iconY += 13 + 1;//另一行
        iconX = this.x + Widget.edgeWidth + 2;
        g_.drawImage(this.statIcons[9], iconX, iconY + Screen2.halfFontHeight, 6);
        iconX += this.statIcons[9].getWidth() + 2;
        game.drawNumber(statTexts[9], iconX, iconY + iconY_, 1);
        iconX = (this.x + Widget.edgeWidth + 2) + (Screen2.screenWidth >> 1) - 8;
        g_.drawImage(this.statIcons[10], iconX, iconY + Screen2.halfFontHeight, 6);
        iconX += this.statIcons[10].getWidth() + 2;
        game.drawNumber(statTexts[10], iconX, iconY + iconY_, 1);

        iconY += 13 + 1;//另一行
        iconX = this.x + Widget.edgeWidth + 2;
        g_.drawImage(this.statIcons[11], iconX, iconY + Screen2.halfFontHeight, 6);
        iconX += this.statIcons[11].getWidth() + 2;
        game.drawNumber(statTexts[11], iconX, iconY + iconY_, 1);
        iconX = (this.x + Widget.edgeWidth + 2) + (Screen2.screenWidth >> 1) - 8;
        g_.drawImage(this.statIcons[12], iconX, iconY + Screen2.halfFontHeight, 6);
        iconX += this.statIcons[12].getWidth() + 2;
        game.drawNumber(statTexts[12], iconX, iconY + iconY_, 1);

        iconY += 13 + 1;//另一行
        iconX = this.x + Widget.edgeWidth + 2;
        g_.drawImage(this.statIcons[6], iconX, iconY + Screen2.halfFontHeight, 6);
        iconX += this.statIcons[6].getWidth() + 2;
        game.drawNumber(statTexts[6], iconX, iconY + iconY_, 1);
        iconX = (this.x + Widget.edgeWidth + 2) + (Screen2.screenWidth >> 1) - 8;
        g_.drawImage(this.moneyIcon, iconX, iconY + Screen2.halfFontHeight, 6);
        iconX += this.moneyIcon.getWidth() + 2;
        // Money is read from the game on every paint, not cached by showUnit.
        game.drawNumber(this.game.money + "", iconX, iconY + iconY_, 1);

    }
    public final void onConfirm(Widget widget) {
    }
    /**
     * The detail panel is the only widget given this screen as its listener, so cancelling it
     * closes the panel that applyChoice opened.
     */
    public final void onCancel(Widget widget) {
        if (widget == this.detailPanel) {
            this.canvas.closeWidget();
        }
    }
    public final void onMenu(Widget widget) {
    }
    /**
     * Opens on the first party member; game.members must hold at least one actor.
     */
    public ItemDetailScreen(GameCanvas game, Screen2 canvas) {
        this.canvas = canvas;
        this.game = game;
        setSize(game.width, game.height);
        setAnchor((byte) 0, (byte) 1);
        this.statIcons = new Image[13];
        // All thirteen stat icons (0.png to 12.png) and the money icon are fetched between load
        // and release, because the bundle is released right after.
        ImageBundle.load("icon");
        for (int count = 0; count < this.statIcons.length; count++) {
            this.statIcons[count] = ImageBundle.getImage(count + ".png");
        }
        this.moneyIcon = ImageBundle.getImage("15.png");
        ImageBundle.release();

        Sprite.loadSprite("allgui", false);
        this.upArrow = Sprite.getSprite("up", false);
        this.downArrow = Sprite.getSprite("down", false);
        this.detailPanel = new TextPanel(canvas);
        this.detailPanel.setListener(this);
        this.detailPanel.setAnchor((byte) -1, (byte) 1);
        this.showUnit(this.game.members[0], 0);
    }
    /**
     * Same setup as the other constructor, but shows the given actor with memberIndex 0.
     */
    public ItemDetailScreen(GameCanvas game, Screen2 canvas, Actor unit) {
        this.canvas = canvas;
        this.game = game;
        setSize(game.width, game.height);
        setAnchor((byte) 0, (byte) 1);

        this.statIcons = new Image[13];
        ImageBundle.load("icon");
        for (int count = 0; count < this.statIcons.length; count++) {
            this.statIcons[count] = ImageBundle.getImage(count + ".png");
        }
        this.moneyIcon = ImageBundle.getImage("15.png");
        ImageBundle.release();

        Sprite.loadSprite("allgui", false);
        this.upArrow = Sprite.getSprite("up", false);
        this.downArrow = Sprite.getSprite("down", false);
        this.detailPanel = new TextPanel(canvas);
        this.detailPanel.setListener(this);
        this.detailPanel.setAnchor((byte) -1, (byte) 1);
        this.showUnit(unit, 0);
    }
    /**
     * Rebuilds every derived field for the actor, so it is called again after any change that
     * could alter its numbers, such as unequipping. Slot 0 adds its attack bonus and slot 1 its
     * defence bonus to the shown totals; slot 2 only adds an icon and text. Each slot's icon comes
     * from a fixed file per slot, not per item.
     */
    private void showUnit(Actor unit, int position) {
        this.unit = unit;
        this.memberIndex = position;
        this.statTexts = null;
        this.statTexts = new String[13];
        int plusAtk = 0, plusDef = 0;
        ShopItem item1 = game.getEquipped(unit.id, 0);
        ShopItem item2 = game.getEquipped(unit.id, 1);
        ShopItem item3 = game.getEquipped(unit.id, 2);
        // Fresh arrays make a slot that has just been emptied show as null, which applyChoice
        // treats as nothing to act on.
        equipIcons = new Image[3];
        this.equipTexts = new String[3];
        if (item1 != null) {
            plusAtk += item1.attackBonus();
            equipIcons[0] = Screen2.loadImage("/e0.png");
            this.equipTexts[0] = item1.name + "\n" + item1.detail;
        }
        if (item2 != null) {
            plusDef += item2.defenseBonus();
            equipIcons[1] = Screen2.loadImage("/e1.png");
            this.equipTexts[1] = item2.name + "\n" + item2.detail;
        }
        if (item3 != null) {
            equipIcons[2] = Screen2.loadImage("/e2.png");
            this.equipTexts[2] = item3.name + "\n" + item3.detail;
        }

        this.statTexts[0] = unit.stats[0] + "";
        this.statTexts[1] = unit.hp + "";
        this.statTexts[2] = unit.mp + "";
        // Experience is shown against the table entry for the current level; for example exp 40
        // with a table value of 100 gives "40/100".
        this.statTexts[3] = unit.exp + "/" + GameCanvas.expTable[unit.stats[0]][0];
        this.statTexts[4] = (unit.stats[1] + plusAtk) + "";
        this.statTexts[5] = (unit.stats[2] + plusDef) + "";
        this.statTexts[6] = unit.stats[3] + "";
        this.statTexts[7] = unit.stats[8] + "";
        this.statTexts[8] = unit.stats[9] + "";
        this.statTexts[9] = unit.stats[4] + "";
        this.statTexts[10] = unit.stats[5] + "";
        this.statTexts[11] = unit.stats[6] + "";
        this.statTexts[12] = unit.stats[7] + "";
        this.portrait = unit.getFaceImage();
    }
    /**
     * Does nothing on an empty slot. The two-entry list is three quarters of the widget wide (240
     * gives 120 + 60 = 180). Result 0 unequips and refreshes, result 1 shows the slot's text; any
     * other result changes nothing.
     */
    final void applyChoice() {
        if (this.equipIcons[this.selectedSlot] == null) return;
        String[] items = new String[2];
        byte result;


        items[0] = "";
        items[1] = "";


        ChoiceList list = new ChoiceList((width >> 1) + (width >> 2), items.length, null, items, null, null, this.canvas);
        list.setAnchor((byte) 0, (byte) 1);
        result = ChoiceList.runSelector(false, list, this.canvas);
        // Maps slot index 0, 1, 2 to the values 1, 2, 3 passed to unequipSlot.
        byte[] costs = new byte[]{
                1, 2, 3
        };
        if (result == 0) {
            this.game.unequipSlot((byte) this.unit.id, costs[selectedSlot]);
            this.showUnit(this.unit, this.memberIndex);
        } else if (result == 1) {

            this.detailPanel.setText(this.equipTexts[this.selectedSlot], 3);
            // Places the panel so its bottom edge meets the bottom of the game area.
            this.detailPanel.setPosition(this.detailPanel.getX(), this.game.height - this.detailPanel.getHeight2());
            this.canvas.addWidget(this.detailPanel);
        }
    }
    /**
     * Repeat presses are ignored. Member switching wraps both ways, so with three members key 1 at
     * index 0 goes to index 2; slot movement with keys 4 and 8 also wraps over 0 to 2 and works in
     * battle too.
     */
    public final void handleKey(int key) {
        if (isRepeatPress(key)) return;
        if (!this.game.inBattle)
            if (key == 1) {
                this.memberIndex--;
                if (this.memberIndex < 0) this.memberIndex = this.game.memberCount - 1;
                this.showUnit(this.game.members[this.memberIndex], this.memberIndex);
            } else if (key == 2) {
                this.memberIndex++;
                if (this.memberIndex >= this.game.memberCount) this.memberIndex = 0;
                this.showUnit(this.game.members[this.memberIndex], this.memberIndex);
            }
        if (key == 4) {
            this.selectedSlot--;
            if (this.selectedSlot < 0) this.selectedSlot = 3 - 1;
        } else if (key == 8) {
            this.selectedSlot++;
            if (this.selectedSlot > 3 - 1) this.selectedSlot = 0;
        }
    }
}
