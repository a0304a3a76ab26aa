package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.MenuScreen;
import unnamed.SplashScreen;

public class Screen2 extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
    public static Font font;
    public static int fontHeight;
    public static int halfFontHeight;
    public static int fontBaseline;
    public static int topMargin;
    public static int screenWidth;
    public static int screenHeight;

    // soft-key label ids: 0 OK, 1 back, 3 system menu, 5 shop
    private static final String[] softKeyLabels = {"确定", "返回", "", "系统", "", "购买"};

    private MIDlet midlet;
    private Graphics graphics;
    private Screen screen;
    private byte nextState = -1;
    private Widget bottom;
    private int key;
    private boolean released;
    private byte leftSoftKey = -1, rightSoftKey = -1;

    public Screen2(MIDlet midlet) {
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        halfFontHeight = fontHeight / 2;
        fontBaseline = font.getBaselinePosition();
        topMargin = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        this.graphics = super.getGraphics();
        this.graphics.setFont(font);
    }

    public Graphics getGraphics() {
        return this.graphics;
    }

    public MIDlet getMidlet() {
        return this.midlet;
    }

    public Screen getScreen() {
        return this.screen;
    }

    public int getInitialKey() {
        return 0;
    }

    // the switch happens at the start of the next tick of run()
    public void setState(byte id) {
        this.nextState = id;
    }

    public void setSoftKeys(byte left, byte right) {
        this.leftSoftKey = left;
        this.rightSoftKey = right;
    }

    public void startFrame() {
        setSoftKeys((byte) -1, (byte) -1);
    }

    public void run() {
        while (true) {
            try {
                if (this.nextState != -1) {
                    removeWidgets();
                    if (this.screen != null) {
                        this.screen.show();
                    }
                    if (this.nextState == 0) {
                        this.screen = new MenuScreen();
                    } else if (this.nextState == 4) {
                        this.screen = new unnamed.GameCanvas();
                    } else {
                        this.screen = new SplashScreen();
                    }
                    this.nextState = -1;
                    this.screen.attachPainter(this);
                }
                int k = pollKey();
                if (this.bottom != null) {
                    this.bottom.dispatchKey(k);
                    if (this.bottom == null) {
                        clearScreen(); // the held key that closed the last window is not the screen's
                    }
                } else {
                    this.screen.handleKey(k);
                }
                flushGraphics();
                Thread.sleep(40L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        int code = 0;
        if (keyCode == -6) {
            code = 32;
        } else if (keyCode == -7) {
            code = 64;
        } else {
            int action = getGameAction(keyCode);
            if (action == UP) {
                code = 1;
            } else if (action == DOWN) {
                code = 2;
            } else if (action == LEFT) {
                code = 4;
            } else if (action == RIGHT) {
                code = 8;
            } else if (action == FIRE) {
                code = 16;
            } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                code = keyCode;
            }
        }
        this.key = code;
        this.released = false;
    }

    protected synchronized void keyReleased(int keyCode) {
        this.released = true;
    }

    // a held key is returned on every poll, a released one once
    public synchronized int pollKey() {
        int k = this.key;
        if (this.released) {
            this.key = 0;
            this.released = false;
        }
        return k;
    }

    public synchronized void clearScreen() {
        this.key = 0;
    }

    public void addWidget(Widget widget) {
        if (this.bottom == null) {
            this.bottom = widget;
        } else {
            this.bottom.addChild(widget);
        }
        clearScreen();
    }

    public void closeWidget() {
        if (this.bottom == null) {
            return;
        }
        if (this.bottom.parent == null) {
            this.bottom = null;
            return;
        }
        Widget below = this.bottom;
        while (below.parent.parent != null) {
            below = below.parent;
        }
        below.parent = null;
        for (Widget w = this.bottom; w != null; w = w.parent) {
            w.markDirty(true);
        }
    }

    public void removeWidgets() {
        while (this.bottom != null) {
            closeWidget();
        }
    }

    public void consumeKey() {
        clearScreen();
        closeWidget();
    }

    public void flushGraphics() {
        byte left = this.leftSoftKey, right = this.rightSoftKey;
        if (this.bottom != null) {
            this.bottom.paint(this.graphics);
            Widget top = this.bottom;
            while (top.parent != null) {
                top = top.parent;
            }
            left = top.anchorX;
            right = top.anchorY;
        }
        this.graphics.setClip(0, 0, screenWidth, screenHeight);
        if (left != -1) {
            drawText(softKeyLabels[left], 2, screenHeight - 1, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.LEFT, this.graphics);
        }
        if (right != -1) {
            drawText(softKeyLabels[right], screenWidth - 2, screenHeight - 1, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.RIGHT, this.graphics);
        }
        super.flushGraphics();
    }

    public void repaintAll() {
        this.screen.paint2(this.graphics);
        for (Widget w = this.bottom; w != null; w = w.parent) {
            w.markDirty(true);
        }
        flushGraphics();
    }

    protected void showNotify() {
        // shown by launchGame before the first screen is made
        if (this.screen != null) {
            this.screen.update();
            this.screen.reset();
        }
    }

    protected void hideNotify() {
        if (this.screen != null) {
            this.screen.hide();
        }
    }

    // scrolls the text up from the bottom, 2 px a step, until it has left the top or a key is pressed
    public void showMessage(String text, long step) {
        Vector lines = new Vector();
        wrapText(lines, text, screenWidth);
        int y = screenHeight;
        while (y + lines.size() * fontHeight > 0 && pollKey() == 0) {
            this.screen.paint2(this.graphics);
            for (int i = 0; i < lines.size(); i++) {
                drawText((String) lines.elementAt(i), screenWidth >> 1, y + i * fontHeight, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER, this.graphics);
            }
            flushGraphics();
            y -= 2;
            try {
                Thread.sleep(step);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        clearScreen();
    }

    // appends the lines of text, broken at '\n' and where the next char would pass maxWidth
    public static void wrapText(Vector lines, String text, int maxWidth) {
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                if (i > start) {
                    lines.addElement(text.substring(start, i));
                }
                start = i + 1;
            } else if (i > start && font.substringWidth(text, start, i + 1 - start) > maxWidth) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
    }

    public static int textWidth(String text) {
        return font.stringWidth(text);
    }

    public static void drawText(String text, int x, int y, int color, int outline, int anchor, Graphics g) {
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static Image[] splitImage(Image image, int tileWidth, int tileHeight) {
        if (image == null) {
            return new Image[0];
        }
        int columns = image.getWidth() / tileWidth;
        Image[] tiles = new Image[columns * (image.getHeight() / tileHeight)];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = Image.createImage(image, i % columns * tileWidth, i / columns * tileHeight, tileWidth, tileHeight, 0);
        }
        return tiles;
    }

    // vertical gradient from topColor to bottomColor; the last three arguments are not used
    public static void drawBox(int topColor, int bottomColor, int x, int y, int width, int height, int unused1, int unused2, boolean unused3, Graphics g) {
        for (int i = 0; i < height; i++) {
            int r = ((topColor >> 16 & 0xFF) * (height - i) + (bottomColor >> 16 & 0xFF) * i) / height;
            int gr = ((topColor >> 8 & 0xFF) * (height - i) + (bottomColor >> 8 & 0xFF) * i) / height;
            int b = ((topColor & 0xFF) * (height - i) + (bottomColor & 0xFF) * i) / height;
            g.setColor(r, gr, b);
            g.drawLine(x, y + i, x + width - 1, y + i);
        }
    }
}
