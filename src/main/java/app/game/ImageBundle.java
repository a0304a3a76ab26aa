package app.game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Keeps each entry's encoded image bytes by name. A fresh Image is decoded from them on every
 * getImage call.
 */
public final class ImageBundle {
    private static Hashtable images;

    public static void load(String resource) {
        try {
            String resPath = resource;
            if (resPath.charAt(0) != '/') {
                resPath = "/" + resPath;
            }
            if (!resPath.endsWith(".i")) {
                resPath = resPath + ".i";
            }
            // index file: entry count, then each name followed by 4 skipped bytes
            InputStream metaStream = resPath.getClass().getResourceAsStream(resPath);
            DataInputStream meta = new DataInputStream(metaStream);
            short count = meta.readShort();
            String[] names = new String[count];
            for (int i = 0; i < names.length; i++) {
                names[i] = meta.readUTF();
                meta.skip(4L);
            }
            meta.close();

            // The old table is dropped before the data file is read. If reading fails partway, the
            // new table keeps only the entries read so far, and the exception is only printed.
            images = null;
            images = new Hashtable();
            // data file: for each entry a big-endian length followed by the image bytes
            DataInputStream data = new DataInputStream(resource.getClass().getResourceAsStream(resource.charAt(0) == '/' ? resource : "/" + resource));
            for (int i = 0; i < names.length; i++) {
                int b1 = data.read();
                int b2 = data.read();
                int b3 = data.read();
                int b4 = data.read();
                // For example, bytes 00 00 01 2C give a length of 300.
                int length = (b1 & 0xFF) << 24 | (b2 & 0xFF) << 16 | (b3 & 0xFF) << 8 | b4 & 0xFF;
                byte[] bytes = new byte[length];
                data.readFully(bytes);
                images.put(names[i], bytes);
            }
            data.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static Image getImage(String key) {
        // The key must come from the last load(). Calling this before load or after release fails,
        // because images is then null.
        byte[] data = (byte[]) images.get(key);
        return Image.createImage(data, 0, data.length);
    }

    public static void release() {
        images.clear();
        images = null;
        System.gc();
    }
}
