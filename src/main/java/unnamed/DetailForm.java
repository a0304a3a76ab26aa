package unnamed;

import javax.microedition.lcdui.Graphics;

import app.game.Screen2;
import app.game.Sprite;
import app.game.Widget;

public final class DetailForm extends Widget {
    String title;
    String[] skillNames, skillLevels, trainingLines;
    int scrollOffset;
    private int visibleRows;
    private Sprite upArrow, downArrow;

    public DetailForm(GameCanvas game, Screen2 screen) {
        setSize(game.width, game.height);
        Sprite.loadSprite("allgui", false);
        this.upArrow = Sprite.getSprite("up", false);
        this.downArrow = Sprite.getSprite("down", false);
    }
    public final void paintContent(Graphics g_) {
        Widget.paintFrame(this.x, this.y, this.width, this.height, g_);

        int left = this.x + Widget.getEdgeWidth() + 2;
        int right = this.x + this.width - Widget.getEdgeWidth() - 2;
        int top = this.y + Widget.getEdgeHeight() + 2;
        g_.setColor(0x555555);
        g_.drawString(this.title, left, top, 20);

        int listY = top + Screen2.fontHeight + 4;
        g_.setColor(0x383028);
        g_.drawLine(left, listY - 2, right, listY - 2);
        g_.setColor(0xCCCCCC);
        g_.drawLine(left, listY - 1, right, listY - 1);

        // the training block sits at the bottom, the skill rows fill the space above it
        int textY = this.y + this.height - Widget.getEdgeHeight() - 2 - this.trainingLines.length * (Screen2.fontHeight + 1);
        this.visibleRows = (textY - 2 - listY) / (Screen2.fontHeight + 1);

        g_.setColor(0x111111);
        for (int count = this.scrollOffset, y_ = listY; count < this.scrollOffset + this.visibleRows && count < this.skillNames.length; count++) {
            g_.drawString(this.skillNames[count], left, y_, 20);
            g_.drawString(this.skillLevels[count], right, y_, 24);
            y_ += Screen2.fontHeight + 1;
        }

        g_.setColor(0x383028);
        g_.drawLine(left, textY - 2, right, textY - 2);
        g_.setColor(0xCCCCCC);
        g_.drawLine(left, textY - 1, right, textY - 1);
        g_.setColor(0x111111);
        for (int count = 0; count < this.trainingLines.length; count++) {
            g_.drawString(this.trainingLines[count], left, textY + count * (Screen2.fontHeight + 1), 20);
        }

        if (this.scrollOffset > 0) {
            this.upArrow.paint((this.width >> 1) - 6, listY, g_);
            this.upArrow.nextFrame();
        }
        if (this.skillNames.length - this.scrollOffset > this.visibleRows) {
            this.downArrow.paint((this.width >> 1) - 6, textY - 2 - 12, g_);
            this.downArrow.nextFrame();
        }
    }
    public final void handleKey(int key) {
        if (isRepeatPress(key)) return;

        if (key == 1) {
            if (this.scrollOffset > 0) this.scrollOffset--;
        } else if (key == 2) {
            if (this.scrollOffset + this.visibleRows < this.skillNames.length) this.scrollOffset++;
        }
    }
}
