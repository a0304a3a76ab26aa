/*
 * Reads a tile map resource into layered tile arrays and a blocked-cell grid, draws the visible
 * part of it, and searches paths across it. The constructor opens /map/<name>.me, starts this
 * object as a thread that reports read progress, and parses the stream with loadMap on the calling
 * thread. run and loadMap share the input stream, which loadMap closes and sets to null when it
 * finishes. Tiles are 24 pixels square. setViewport and setCamera set which cells and pixel
 * offsets draw uses, and draw also reads the game's jumper marks and the shared BaseItem grid.
 * findPath runs an A* search over the blocked grid.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.Screen2;
import app.game.data.ByteCodec;

public final class TileMap implements Runnable
{
    String label = "";
    int mapWidth;
    int mapHeight;
    /**
     * Indexed [layer][row][col]. -1 marks an empty cell, and any other value is a tile index read
     * as unsigned.
     */
    byte[][][] layers;
    /**
     * Indexed [row][col]. findPath never enters a cell holding 1.
     */
    byte[][] blocked;
    /**
     * Holds one slot per tile of the loaded sheets, plus a final slot that the constructor fills
     * with the marker image.
     */
    Image[] tileImages;
    Image[][] animFrames;
    /**
     * Each row holds 0, the frame count and the first frame index.
     */
    byte[][] animTable;
    int layerCount;
    private GameCanvas game;
    private int tileCol;
    private int tileRow;
    private int viewCols = 8;
    private int viewRows = 8;
    private int screenWidth;
    private int screenHeight;
    int pixelWidth;
    int pixelHeight;
    /**
     * Indexed [row][col]. When set, draw takes the overlay branch and puts the road image on cells
     * with a positive value.
     */
    private byte[][] overlay;
    private Image roadImage;
    private DataInputStream input;
    int lastTile = -1;
    private Image jumperImage = null;
    private int offsetY;
    private int offsetX;
    long lastTick;
    /**
     * Side length of the pulsing jumper rectangle, which steps by 2 through 0 to 22 on each draw.
     */
    private int animPhaseX = 0;
    private int animPhaseY = 0;

    /**
     * A read failure is only printed, which leaves the map partly loaded.
     */
    public TileMap(final String name, final GameCanvas canvas) {
        try {
            this.game = canvas;
            this.screenWidth = this.game.width;
            this.screenHeight = this.game.height;
            this.input = new DataInputStream(GameCanvas.openResource(("").getClass(), new StringBuffer().append("/map/").append(name).append(".me").toString()));
            // the loader thread reports read progress while the map is parsed
            new Thread(this).start();
            // Parsing runs on the calling thread, so the constructor returns only after the whole
            // map has been read.
            this.loadMap();
            final Image markerImage = Screen2.loadImage("/map/16.png");
            if (this.jumperImage == null) {
                this.jumperImage = Screen2.loadImage("/jumper.png");
            }
            // loadMap sized the array as tileCount + 1 and left the last slot empty; that slot
            // receives the marker image and lastTile records its index.
            final int lastIndex = this.tileImages.length - 1;
            if (this.tileImages != null && lastIndex < this.tileImages.length) {
                this.tileImages[lastIndex] = markerImage;
            }
            this.lastTile = this.tileImages.length - 1;
            // Gives the map size in pixels, which isInBounds checks against.
            this.pixelWidth = this.mapWidth * 24;
            this.pixelHeight = this.mapHeight * 24;
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes only inside the map and below layerCount. The value is cast to byte, so passing 255
     * stores -1, which draw treats as an empty cell.
     */
    public final void setTile(final int col, final int row, final int layer, final int value) {
        if (layer < this.layerCount && col >= 0 && col < this.mapWidth && row >= 0 && row < this.mapHeight) {
            this.layers[layer][row][col] = (byte)value;
        }
    }

    /**
     * The two extra columns and rows cover partly visible tiles at the edges. For example, a width
     * of 176 gives 176 / 24 + 2 = 9 columns.
     */
    public final void setViewport(final int width, final int height) {
        this.viewCols = width / 24 + 2;
        this.viewRows = height / 24 + 2;
    }

    /**
     * Splits a pixel position into a tile index and a non-positive pixel offset. For example, x =
     * 50 gives tileCol 2 and offsetX 48 - 50 = -2, so the first column starts 2 pixels left of the
     * screen edge.
     */
    public final void setCamera(final int x, final int y) {
        this.tileCol = x / 24;
        this.tileRow = y / 24;
        this.offsetX = this.tileCol * 24 - x;
        this.offsetY = this.tileRow * 24 - y;
        this.game.cameraX = x;
        this.game.cameraY = y;
    }

    /**
     * True only when a screen-sized window with its top-left corner at (x, y) lies entirely inside
     * the map's pixel area.
     */
    public final boolean isInBounds(final int x, final int y) {
        return x >= 0 && x + this.screenWidth <= this.pixelWidth && y >= 0 && y + this.screenHeight <= this.pixelHeight;
    }

    /**
     * Returns without storing anything when GameCanvas.verifyCheck5() is true. Otherwise it loads
     * the road image once, and a load failure is printed and leaves roadImage null.
     */
    public final void setOverlay(final byte[][] overlay) {
        if (GameCanvas.verifyCheck5()) {
            return;
        }
        if (this.roadImage == null) {
            try {
                this.roadImage = Image.createImage("/road.png");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.overlay = overlay;
    }

    public final void draw(final Graphics g) {
        // Both phases advance by 2 on each call and wrap at 24, so the marker rectangle grows and
        // then restarts.
        this.animPhaseX = (this.animPhaseX + 2) % 24;
        this.animPhaseY = (this.animPhaseY + 2) % 24;
        // Clamps the visible range so the loops never index past the map edge.
        final int endRow = (this.tileRow + this.viewRows > this.mapHeight) ? this.mapHeight : (this.tileRow + this.viewRows);
        final int endCol = (this.tileCol + this.viewCols > this.mapWidth) ? this.mapWidth : (this.tileCol + this.viewCols);
        // With a single layer, each cell draws its tile, any jumper mark and then its item, in
        // that order.
        if (this.layerCount == 1) {
            int row = this.tileRow;
            int y = this.offsetY;
            while (row < endRow) {
                int col = this.tileCol;
                int x = this.offsetX;
                while (col < endCol) {
                    final byte tile = this.layers[0][row][col];
                    if (tile != -1) {
                        // Anchor 20 is TOP | LEFT in Graphics.
                        g.drawImage(this.tileImages[ByteCodec.toUnsigned(tile)], x, y, 20);
                    }
                    // Centres the rectangle in the cell. For example, a phase of 10 draws it at x
                    // + 7 and 10 pixels wide.
                    for (byte mark = 0; mark < this.game.jumpers.length; ++mark) {
                        if (col == this.game.jumpers[mark][0] && row == this.game.jumpers[mark][1]) {
                            g.setColor(255);
                            g.drawRect(x + (24 - this.animPhaseX) / 2, y + (24 - this.animPhaseY) / 2, this.animPhaseX, this.animPhaseY);
                        }
                    }
                    if (BaseItem.grid[row][col] != null) {
                        BaseItem.grid[row][col].draw(g);
                        // Resets the clip to the full screen after each item, so a clip left by
                        // the item does not cut off later tiles.
                        g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    }
                    ++col;
                    x += 24;
                }
                ++row;
                y += 24;
            }
            return;
        }
        // the upper layer is bottom-anchored, so one extra row is drawn below the view
        int lastRow = endRow + 1 > this.mapHeight ? this.mapHeight : (endRow + 1);
        // bottomY tracks the bottom edge of the current row and anchors the upper layer.
        int bottomY = this.offsetY + 24;
        int row = this.tileRow;
        int y = this.offsetY;
        BaseItem baseItem = null;
        if (this.overlay == null) {
            while (row < lastRow) {
                int col = this.tileCol;
                int x = this.offsetX;
                while (col < endCol) {
                    byte tile;
                    // Layer 0 is drawn only for rows inside the view; the extra row adds just its
                    // upper-layer tiles.
                    if (row < endRow && (tile = this.layers[0][row][col]) != -1) {
                        g.drawImage(this.tileImages[ByteCodec.toUnsigned(tile)], x, y, 20);
                    }
                    if ((tile = this.layers[1][row][col]) != -1) {
                        // Anchor 36 is BOTTOM | LEFT, so upper-layer tiles taller than 24 pixels
                        // reach up over the row above.
                        g.drawImage(this.tileImages[ByteCodec.toUnsigned(tile)], x, bottomY, 36);
                    }
                    for (byte mark = 0; mark < this.game.jumpers.length; ++mark) {
                        if (col == this.game.jumpers[mark][0] && row == this.game.jumpers[mark][1]) {
                            g.setColor(255);
                            g.drawRect(x + (24 - this.animPhaseX) / 2, y + (24 - this.animPhaseY) / 2, this.animPhaseX, this.animPhaseY);
                        }
                    }
                    ++col;
                    x += 24;
                }
                // Items are drawn after the whole row of tiles. Items flagged drawInOrder are
                // drawn at once, and an item without the flag is held and drawn after them.
                for (int i = this.tileCol; i < endCol; ++i) {
                    if (BaseItem.grid[row][i] != null) {
                        if (BaseItem.grid[row][i].drawInOrder) {
                            BaseItem.grid[row][i].draw(g);
                            g.setClip(0, 0, this.screenWidth, this.screenHeight);
                        }
                        else {
                            baseItem = BaseItem.grid[row][i];
                        }
                    }
                }
                if (baseItem != null) {
                    baseItem.draw(g);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    baseItem = null;
                }
                ++row;
                y += 24;
                bottomY += 24;
            }
            return;
        }
        // Same as the branch above, except that road images are drawn where the overlay is
        // positive and no jumper marks are drawn.
        while (row < lastRow) {
            int col = this.tileCol;
            int x = this.offsetX;
            while (col < endCol) {
                byte tile;
                if (row < endRow && (tile = this.layers[0][row][col]) != -1) {
                    g.drawImage(this.tileImages[ByteCodec.toUnsigned(tile)], x, y, 20);
                }
                if ((tile = this.layers[1][row][col]) != -1) {
                    g.drawImage(this.tileImages[ByteCodec.toUnsigned(tile)], x, bottomY, 36);
                }
                if (this.overlay[row][col] > 0) {
                    g.drawImage(this.roadImage, x, y, 20);
                }
                ++col;
                x += 24;
            }
            for (int j = this.tileCol; j < endCol; ++j) {
                if (BaseItem.grid[row][j] != null) {
                    if (BaseItem.grid[row][j].drawInOrder) {
                        BaseItem.grid[row][j].draw(g);
                        g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    }
                    else {
                        baseItem = BaseItem.grid[row][j];
                    }
                }
            }
            if (baseItem != null) {
                baseItem.draw(g);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                baseItem = null;
            }
            ++row;
            y += 24;
            bottomY += 24;
        }
    }

    // A* search over the blocked grid; returns the path as {x, y} byte pairs from start to goal
    public final Vector findPath(final int startX, final int startY, final int goalX, final int goalY) {
        // open holds nodes waiting to be expanded and closed holds finished ones. Both are keyed
        // by (x << 16) + y, so (3, 5) maps to 196613, and keys stay unique while y is within 0 to
        // 65535.
        final Hashtable open = new Hashtable();
        final Hashtable closed = new Hashtable();
        final Vector vector = new Vector();
        // The start node has cost 0 and a Manhattan-distance heuristic times 10. For example,
        // start (1, 1) and goal (4, 3) give (3 + 2) * 10 = 50.
        storeNode(new PathNode(this, startX, startY, 0, (Math.abs(goalX - startX) + Math.abs(goalY - startY)) * 10), open);
        int found = 0;
        // Read as (dy, dx) pairs: left, up, down, right.
        final byte[] offsets = { 0, -1, -1, 0, 1, 0, 0, 1 };
        while (open.size() > 0) {
            final PathNode cheapestNode = cheapestNode(open);
            // The node moves to closed before the goal test, so the walk back at the end can find
            // the goal in closed.
            open.remove(new Integer((cheapestNode.x << 16) + cheapestNode.y));
            storeNode(cheapestNode, closed);
            if (cheapestNode.x == goalX && cheapestNode.y == goalY) {
                found = 1;
                break;
            }
            for (int j = 0; j < 8; j += 2) {
                final int ny = cheapestNode.y + offsets[j];
                if (ny >= 0 && ny < this.mapHeight) {
                    final int nx = cheapestNode.x + offsets[j + 1];
                    // Skips cells outside the map, blocked cells and cells already closed.
                    if ((nx != cheapestNode.x || ny != cheapestNode.y) && nx >= 0 && nx < this.mapWidth && this.blocked[ny][nx] != 1 && getNode(nx, ny, closed) == null) {
                        final PathNode node = getNode(nx, ny, open);
                        if (node == null) {
                            final int heuristic = (Math.abs(goalX - nx) + Math.abs(goalY - ny)) * 10;
                            PathNode pathNode;
                            // A step costs 14 when both coordinates change and 10 otherwise, on
                            // the same scale as the heuristic.
                            if (nx != cheapestNode.x && ny != cheapestNode.y) {
                                pathNode = new PathNode(this, nx, ny, cheapestNode.cost + 14, heuristic);
                            }
                            else {
                                pathNode = new PathNode(this, nx, ny, cheapestNode.cost + 10, heuristic);
                            }
                            pathNode.parent = cheapestNode;
                            storeNode(pathNode, open);
                        }
                        else {
                            // If the node is already open and is cheaper to reach through the
                            // current node, it is re-parented and its total is recomputed.
                            int newCost = 0;
                            if (node.x != cheapestNode.x && node.y != cheapestNode.y) {
                                newCost = cheapestNode.cost + 14;
                            }
                            else {
                                newCost = cheapestNode.cost + 10;
                            }
                            if (node.cost > newCost) {
                                node.cost = newCost;
                                node.parent = cheapestNode;
                                node.total = node.cost + node.heuristic;
                            }
                        }
                    }
                }
            }
        }
        // Follows parent links from the goal back to the start, then reverses them, so the result
        // runs from start to goal and includes both. If open empties first, an empty Vector is
        // returned. The byte casts turn coordinates above 127 negative.
        final Vector<byte[]> reversed = new Vector<byte[]>();
        if (found != 0) {
            for (PathNode pathNode2 = getNode(goalX, goalY, closed); pathNode2 != null; pathNode2 = pathNode2.parent) {
                reversed.addElement(new byte[] { (byte)pathNode2.x, (byte)pathNode2.y });
            }
        }
        for (int k = reversed.size() - 1; k >= 0; --k) {
            vector.addElement(reversed.elementAt(k));
        }
        return vector;
    }

    private static void storeNode(final PathNode pathNode, final Hashtable hashtable) {
        hashtable.put(new Integer((pathNode.x << 16) + pathNode.y), pathNode);
    }

    private static PathNode getNode(final int x, final int y, final Hashtable hashtable) {
        return (PathNode)hashtable.get(new Integer((x << 16) + y));
    }

    /**
     * Scans every node. Because the test is >=, the node enumerated later wins when totals are
     * equal. The result is null only for an empty table, which findPath never passes.
     */
    private static PathNode cheapestNode(final Hashtable hashtable) {
        PathNode pathNode = null;
        final Enumeration<PathNode> elements = hashtable.elements();
        while (elements.hasMoreElements()) {
            final PathNode pathNode2 = elements.nextElement();
            if (pathNode == null) {
                pathNode = pathNode2;
            }
            else if (pathNode.total >= pathNode2.total) {
                pathNode = pathNode2;
            }
        }
        return pathNode;
    }

    @Override
    public final void run() {
        try {
            // Math.abs of nextInt() % 9 lies in 0 to 8, and drawInfoPanel receives it unchanged.
            final int abs = Math.abs(new Random().nextInt() % 9);
            final int available = this.input.available();
            // Progress is the initial available count minus what remains, polled every 10 ms until
            // the stream is drained. The final call reports the full count.
            while (this.input != null && this.input.available() != 0) {
                this.game.drawInfoPanel(abs, available - this.input.available(), available);
                GameCanvas.pause(10L);
            }
            this.game.drawInfoPanel(abs, available, available);
            GameCanvas.pause(10L);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads in this order: the header bytes, the tile sheets, the animations, each layer row by
     * row, and then the blocked bitmask.
     */
    private void loadMap() throws IOException {
        this.layerCount = ByteCodec.toUnsigned(this.input.readByte());
        // The size is stored minus one, so a byte of 255 means 256 cells.
        this.mapWidth = ByteCodec.toUnsigned(this.input.readByte()) + 1;
        this.mapHeight = ByteCodec.toUnsigned(this.input.readByte()) + 1;
        // These two header bytes are read and ignored.
        this.input.readByte();
        this.input.readByte();
        final int sheetCount = ByteCodec.toUnsigned(this.input.readByte());
        final int tileCount = ByteCodec.toUnsigned(this.input.readByte());
        int offset = 0;
        this.tileImages = new Image[tileCount + 1];
        for (int i = 0; i < sheetCount; ++i) {
            final int tileWidth = ByteCodec.toUnsigned(this.input.readByte());
            final int tileHeight = ByteCodec.toUnsigned(this.input.readByte());
            // Each sheet is /map/<UTF name>.png cut into tiles of the given size and appended in
            // order. The sheets together must fit in tileCount slots.
            final Image[] tiles = Screen2.splitImage(Screen2.loadImage(new StringBuffer().append("/map/").append(this.input.readUTF()).append(".png").toString()), tileWidth, tileHeight);
            System.arraycopy(tiles, 0, this.tileImages, offset, tiles.length);
            offset += tiles.length;
        }
        final byte animCount;
        // The count is a signed byte, so zero or a negative value leaves animFrames and animTable
        // null.
        if ((animCount = this.input.readByte()) > 0) {
            this.animFrames = new Image[animCount][];
            this.animTable = new byte[animCount][3];
            for (int j = 0; j < animCount; ++j) {
                final byte firstFrame = this.input.readByte();
                final byte frameCount = this.input.readByte();
                this.animTable[j][0] = 0;
                this.animTable[j][1] = frameCount;
                this.animTable[j][2] = firstFrame;
                this.animFrames[j] = new Image[frameCount];
                for (int k = 0; k < frameCount; ++k) {
                    // An animation's frames are consecutive tile images starting at the unsigned
                    // first index.
                    this.animFrames[j][k] = this.tileImages[ByteCodec.toUnsigned(firstFrame) + k];
                }
            }
        }
        this.layers = new byte[this.layerCount][this.mapHeight][this.mapWidth];
        for (int layer = 0; layer < this.layerCount; ++layer) {
            for (int row = 0; row < this.mapHeight; ++row) {
                for (int col = 0; col < this.mapWidth; ++col) {
                    final int value;
                    // A byte of 255 is stored as -1, the empty-cell value.
                    if ((value = ByteCodec.toUnsigned(this.input.readByte())) == 255) {
                        this.layers[layer][row][col] = -1;
                    }
                    else {
                        this.layers[layer][row][col] = (byte)value;
                    }
                }
            }
        }
        // blocked cells are stored as a bitmask, 64 cells per long
        final int cellCount = this.mapWidth * this.mapHeight;
        // Rounds up to whole longs. For example, a 10 by 7 map has 70 cells and needs 2 longs.
        final long[] bits = new long[cellCount / 64 + ((cellCount % 64 > 0) ? 1 : 0)];
        for (int idx = 0; idx < bits.length; ++idx) {
            bits[idx] = this.input.readLong();
        }
        this.blocked = new byte[this.mapHeight][this.mapWidth];
        for (int cell = 0; cell < this.mapWidth * this.mapHeight; ++cell) {
            // Cell 65 of a 10-wide map reads bit 1 of bits[1] and lands at row 65 / 10 = 6, column
            // 65 % 10 = 5.
            this.blocked[cell / this.mapWidth][cell % this.mapWidth] = (byte)(bits[cell / 64] >> cell % 64 & 0x1L);
        }
        // Setting input to null makes the polling loop in run stop.
        this.input.close();
        this.input = null;
    }
}
