package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All sprites read from one .dat share the same images and frame tables. Copies also share them
 * but keep their own frame and position.
 */
public final class Sprite
{
    /**
     * The image and frame caches are keyed by fragment name, so a .frg used by several .dat files
     * is read only once.
     */
    private static Hashtable loadedNames = new Hashtable();
    private static Hashtable sprites = new Hashtable();
    private static Hashtable imageCache = new Hashtable();
    private static Hashtable frameCache = new Hashtable();

    private Image[] images;
    private byte[][] frameData;
    private byte[][][] sequences;
    public byte frame, frameCount;
    public int x, y;

    Sprite() {
    }

    private Sprite(final String id, final byte count) {
        this.frameCount = count;
        this.sequences = new byte[count][][];
    }

    /**
     * With copy false, the shared instance is returned. A copy starts at frame 0 and position 0,0
     * but shares the arrays.
     */
    public static Sprite getSprite(final String name, final boolean copy) {
        final Sprite sprite = (Sprite)sprites.get(name);
        if (!copy) {
            return sprite;
        }
        if (sprite == null) {
            return null;
        }
        final Sprite sprite2;
        (sprite2 = new Sprite()).images = sprite.images;
        sprite2.frameData = sprite.frameData;
        sprite2.sequences = sprite.sequences;
        sprite2.frameCount = sprite.frameCount;
        return sprite2;
    }

    public static Sprite loadSprite(final String name, final boolean copy) {
        try {
            if (Sprite.loadedNames.containsKey(name)) {
                return getSprite(name, copy);
            }
            // The .dat must define a sprite named like the file itself, or the lookup after
            // loading returns null.
            readSprites(new DataInputStream(Sprite.loadedNames.getClass().getResourceAsStream("/sprite/" + name + ".dat")));
            // The name is marked as loaded even when readSprites failed, because readSprites
            // catches its own exceptions. A broken file is therefore not read again.
            Sprite.loadedNames.put(name, "");
            return getSprite(name, copy);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static void releaseAll() {
        loadedNames.clear();
        imageCache.clear();
        frameCache.clear();
        for (Enumeration e = sprites.elements(); e.hasMoreElements(); ) {
            final Sprite sprite;
            (sprite = (Sprite)e.nextElement()).frameData = null;
            sprite.images = null;
            sprite.sequences = null;
        }
        sprites.clear();
        System.gc();
    }

    public final void setX(final int x) {
        this.x = x;
    }

    public final void setY(final int y) {
        this.y = y;
    }

    public final void setFrame(final byte frame) {
        this.frame = frame;
    }

    public final void nextFrame() {
        // Wraps at frameCount. For example, with a count of 4, frame 3 becomes 0.
        this.frame = (byte)((int)++this.frame == (int)this.frameCount ? 0 : this.frame);
    }

    public final void advanceFrame() {
        // This does not wrap. The caller must keep frame below frameCount before calling paint.
        ++this.frame;
    }

    public final byte getFrame() {
        return this.frame;
    }

    public final void paint(final int originX, final int originY, final Graphics graphics) {
        final byte[][] parts;
        final int length = (parts = this.sequences[this.frame]).length;
        for (int i = 0; i < length; ++i) {
            // part layout: image index, 16-bit offset into the frame data, x offset, y offset
            final byte imageIndex = parts[i][0];
            // The offset is little-endian. For example, bytes 0x10, 0x01 give 272.
            final int offset = (parts[i][1] & 0xFF) | (parts[i][2] & 0xFF) << 8;
            final int drawX = originX + parts[i][3];
            final int drawY = originY + parts[i][4];
            final byte[] imageBuffer = this.frameData[imageIndex];
            // Each frame-table entry is 4 bytes: height, width, pivot x, pivot y. Height and width
            // are signed, so values above 127 would come out negative.
            final byte height = imageBuffer[offset];
            final byte width = this.frameData[imageIndex][offset + 1];
            final int pivotX = toUnsigned(this.frameData[imageIndex][offset + 2]);
            final int pivotY = toUnsigned(this.frameData[imageIndex][offset + 3]);
            // The clip limits drawing to this part's size. Shifting by the pivot places that
            // region of the image at drawX, drawY. The clip stays set after paint returns.
            graphics.setClip(drawX, drawY, width, height);
            graphics.drawImage(this.images[imageIndex], drawX - pivotX, drawY - pivotY, Graphics.TOP|Graphics.LEFT);
        }
    }

    /**
     * For example, -56 becomes 200.
     */
    private static int toUnsigned(final byte b) {
        if (b < 0) {
            return b + 256;
        }
        return b;
    }

    private static void readSprites(final DataInputStream in) {
        try {
            // images and their frame tables
            final Image[] images = new Image[in.readByte()];
            final byte[][] frames = new byte[images.length][];
            for (int i = 0; i < frames.length; ++i) {
                // Entries are stored by their explicit index, not in loop order. A repeated index
                // leaves another slot null.
                final byte imageIndex = in.readByte();
                final String name;
                if (frameCache.containsKey(name = in.readUTF())) {
                    frames[imageIndex] = (byte[])frameCache.get(name);
                    images[imageIndex] = (Image)imageCache.get(name);
                }
                else {
                    // A .frg holds the frame table, and all remaining bytes are the encoded image.
                    final DataInputStream fragmentStream = new DataInputStream(in.getClass().getResourceAsStream("/sprite/" + name + ".frg"));
                    frames[imageIndex] = readFrames(fragmentStream);
                    final ByteArrayOutputStream rest = new ByteArrayOutputStream();
                    for (int b = fragmentStream.read(); b != -1; b = fragmentStream.read()) {
                        rest.write(b);
                    }
                    final byte[] imageData = rest.toByteArray();
                    fragmentStream.close();
                    images[imageIndex] = Image.createImage(imageData, 0, imageData.length);
                    frameCache.put(name, frames[imageIndex]);
                    if (images[imageIndex] != null) {
                        imageCache.put(name, images[imageIndex]);
                    }
                }
            }
            // frame sequences, each a list of parts
            final byte[][][] allSequences = new byte[in.readByte()][][];
            for (int j = 0; j < allSequences.length; ++j) {
                final byte sequenceIndex = in.readByte();
                final byte[][] parts = allSequences[sequenceIndex] = new byte[in.readByte()][5];
                for (int k = 0; k < parts.length; ++k) {
                    parts[k][0] = in.readByte();
                    // Turns an entry number into a byte offset, since entries are 4 bytes. For
                    // example, 5 becomes 20. The byte is signed, so only 0 to 127 give valid
                    // offsets.
                    final short offset = (short)(in.readByte() << 2);
                    parts[k][1] = (byte)offset;
                    parts[k][2] = (byte)(offset >> 8);
                    parts[k][3] = in.readByte();
                    parts[k][4] = in.readByte();
                }
            }
            // named sprites referring to the sequences
            for (int count = in.readByte(), i = 0; i < count; ++i) {
                final String name = in.readUTF();
                // The frame count is the number of sequences this sprite refers to.
                final Sprite sprite = new Sprite(name, in.readByte());
                for (int j = 0; j < sprite.sequences.length; ++j) {
                    sprite.sequences[j] = allSequences[in.readByte()];
                }
                sprite.images = images;
                sprite.frameData = frames;
                sprites.put(name, sprite);
            }
            in.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static byte[] readFrames(final DataInputStream in) throws IOException {
        // The count byte times 4. Each entry is 5 bytes in the file, and its first byte is
        // dropped.
        final byte[] array = new byte[in.readByte() << 2];
        for (int i = 0; i < array.length / 4; ++i) {
            final int start = i << 2;
            // the first byte of each entry is not kept
            in.readByte();
            for (int j = start; j < start + 4; ++j) {
                array[j] = in.readByte();
            }
        }
        return array;
    }
}
