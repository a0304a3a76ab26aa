package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameCanvas;

/**
 * The parent field forms a chain. addChild appends to its end, and keys and listener events are
 * handled by the last widget in the chain.
 */
public abstract class Widget {
    protected int x, y, width, height;
    byte anchorX, anchorY;
    Widget parent;
    private WidgetListener listener;
    private boolean dirty;

    private static Image topCap;
    private static Image bottomCap;
    private static Image leftEdge;
    private static Image rightEdge;
    protected static int edgeWidth;
    protected static int edgeHeight;
    private int transX, transY;
    private int transDx, transDy;
    private int lastKeyTime;
    private long pressTime;
    private long repeatTime;

    static {
        // These defaults stay if the images fail to load, and paintFrame then draws nothing.
        edgeWidth = 3;
        edgeHeight = 3;
        try {
            // bottom cap and right edge are the loaded images rotated by 180 degrees (transform 3)
            topCap = Image.createImage("/ft.png");
            bottomCap = Image.createImage(topCap, 0, 0, topCap.getWidth(), topCap.getHeight(), 3);
            leftEdge = Image.createImage("/fl.png");
            rightEdge = Image.createImage(leftEdge, 0, 0, leftEdge.getWidth(), leftEdge.getHeight(), 3);
            edgeWidth = leftEdge.getWidth();
            edgeHeight = bottomCap.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static int getEdgeWidth() {
        return edgeWidth;
    }

    public static int getEdgeHeight() {
        return edgeHeight;
    }

    public Widget() {
        this.anchorX = -1;
        this.anchorY = -1;
        this.transDx = 12;
        this.transDy = 12;
    }

    public final void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
        // Starts the slide-open: isSliding becomes true until paintSlide has brought both halves
        // to 0.
        this.transX = width >> 1;
        this.transY = height >> 1;
        // For example, with width 60 and height 240, transY is 120, 120/12 is 10, and transDx
        // becomes 6. The steps are not reset, so a later call starts from the steps already
        // computed.
        if (height > width) {
            this.transDx = width / Math.max(1, this.transY / this.transDy);
        }
        if (width > height) {
            this.transDy = height / Math.max(1, this.transX / this.transDx);
        }
    }

    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    public final int getWidth2() {
        return this.width;
    }

    public final int getHeight2() {
        return this.height;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final byte getAnchorX() {
        return this.anchorX;
    }

    public final byte getAnchorY() {
        return this.anchorY;
    }

    /**
     * Returns true only while the same key is held within 300 ms of its first press. Key 0 clears
     * the remembered key.
     */
    protected final boolean isRepeatPress(final int key) {
        if (key == 0) {
            if (this.lastKeyTime != 0) {
                this.lastKeyTime = 0;
            }
        } else if (this.lastKeyTime != 0 && this.lastKeyTime == key) {
            final long currentTime = GameCanvas.currentTime();
            if (currentTime - this.pressTime < 300L) {
                return true;
            }
            if (currentTime - this.repeatTime >= 0L) {
                this.repeatTime = currentTime;
            }
        } else {
            this.lastKeyTime = key;
            this.pressTime = GameCanvas.currentTime();
        }
        return false;
    }

    /**
     * When no listener is set, codes 32, 64 and 16 also go to handleKey.
     */
    public final void dispatchKey(final int key) {
        if (this.parent != null) {
            this.parent.dispatchKey(key);
            return;
        }
        if (this.listener != null) {
            if (key == 32) {
                this.listener.onConfirm(this);
                return;
            }
            if (key == 64) {
                this.listener.onCancel(this);
                return;
            }
            if (key == 16) {
                this.listener.onMenu(this);
                return;
            }
        }
        this.handleKey(key);
    }

    public abstract void handleKey(final int p0);

    public final void setListener(final WidgetListener listener) {
        this.listener = listener;
    }

    public final void setAnchor(final byte anchorX, final byte anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    public final void markDirty(final boolean dirty) {
        this.dirty = dirty;
    }

    public abstract void paintContent(final Graphics p0);

    public final void addChild(final Widget widget) {
        // This widget is always marked dirty, even when the new widget is passed down the chain.
        this.dirty = true;
        if (this.parent != null) {
            this.parent.addChild(widget);
            return;
        }
        this.parent = widget;
    }

    public final void paint(final Graphics g) {
        // The last widget in the chain always repaints. Earlier ones repaint only when dirty, and
        // later widgets draw over them.
        if (this.dirty || this.parent == null) {
            this.paintContent(g);
            this.dirty = false;
        }
        if (this.parent != null) {
            this.parent.paint(g);
        }
    }

    public final boolean isSliding() {
        return this.transX != 0 || this.transY != 0;
    }

    public final boolean paintSlide(final Graphics graphics) {
        // The frame grows from the centre. For example, with width 100 and transX 50, it is drawn
        // at x+25 with width 50. The method returns true once the frame is fully open.
        paintFrame(this.x + (this.transX >> 1), this.y + (this.transY >> 1), this.width - this.transX, this.height - this.transY, graphics);
        if (this.transX == 0 && this.transY == 0) {
            return true;
        }
        if (this.transX != 0) {
            this.transX -= this.transDx;
            if (this.transX < 0) {
                this.transX = 0;
            }
        }
        if (this.transY != 0) {
            this.transY -= this.transDy;
            if (this.transY < 0) {
                this.transY = 0;
            }
        }
        return false;
    }

    /**
     * Does nothing when the frame images failed to load. It leaves the clip set to the frame
     * rectangle.
     */
    public static void paintFrame(final int x, final int y, final int width, final int height, final Graphics graphics) {
        if (topCap == null) {
            return;
        }
        graphics.setClip(x, y, width, height);
        graphics.setColor(0x0FFFFFF);
        Screen2.drawBox(0x0FFFFFF, 0x0FFFFCC, x + 3, y + 2, width - 7, height - 5, 0, 0, false, graphics);
        graphics.setClip(x + 3, y, width - 6, height);
        graphics.drawImage(topCap, x + (width >> 1), y, Graphics.TOP|Graphics.HCENTER);
        graphics.drawImage(bottomCap, x + (width >> 1), y + height, Graphics.BOTTOM|Graphics.HCENTER);
        graphics.setClip(x, y, width, height);
        graphics.drawImage(leftEdge, x, y + edgeHeight, Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(rightEdge, x + width, y + edgeHeight, Graphics.TOP|Graphics.RIGHT);
        // Frames taller than 200 get a second edge segment below the first.
        if (height > 200) {
            graphics.drawImage(leftEdge, x, y + edgeHeight + leftEdge.getHeight(), Graphics.TOP|Graphics.LEFT);
            graphics.drawImage(rightEdge, x + width, y + edgeHeight + rightEdge.getHeight(), Graphics.TOP|Graphics.RIGHT);
        }
        // Each corner piece takes 46 px of the cap. For narrow frames it takes half the width, so
        // the left and right pieces do not overlap.
        int capWidth = 0x2E;
        if (width <= topCap.getWidth() >> 1) {
            capWidth = width >> 1;
        }
        graphics.setClip(x, y, capWidth, edgeHeight);
        graphics.drawImage(topCap, x, y, Graphics.TOP|Graphics.LEFT);
        graphics.setClip(x + width - capWidth, y, capWidth, edgeHeight);
        graphics.drawImage(topCap, x + width, y, Graphics.TOP|Graphics.RIGHT);
        graphics.setClip(x, y + height - edgeHeight, capWidth, edgeHeight);
        graphics.drawImage(bottomCap, x, y + height, Graphics.BOTTOM|Graphics.LEFT);
        graphics.setClip(x + width - capWidth, y + height - edgeHeight, capWidth, edgeHeight);
        graphics.drawImage(bottomCap, x + width, y + height, Graphics.BOTTOM|Graphics.RIGHT);
        graphics.setClip(x, y, width, height);
    }
}
