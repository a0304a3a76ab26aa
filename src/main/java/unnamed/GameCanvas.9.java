package unnamed;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import app.game.Screen;
import app.game.Screen2;
import app.game.WidgetListener;
import app.ui.ChoiceList;
import license.LicenseChecker;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Screen, WidgetListener, Runnable {
	private String[] labels;
	static Screen2 screen2;
	private static GameMIDlet midlet;
	private TileMap map;
	int screenWidth;
	int screenHeight;
	int layoutSize;
	private Graphics g;
	Actor[] members;
	private byte[] ids;
	public byte memberCount;
	private byte[] tileData;
	short[] counters;
	public int battleState;
	static String[] defaultLabels;
	private boolean paused;
	static byte bgmId;
	BaseItem selected;
	private Hashtable cache;
	private byte direction;
	private int progressTotal;
	private int progressCount;
	private Vector events;
	boolean busy2;
	private boolean boolean2;
	private static String[] stringTable;
	private static byte[] data;
	private int drawCount = 0;
	private int frameDelayMs;
	private long lastTick;
	private static long checkOffset;
	private static MIDlet app;
	private Image logo;
	private byte quality = 2;
	private final byte[] keyMap = new byte[256];
	private int bytesRead;
	private int bytesWritten;
	private int digestA;
	private int digestB;
	private int checkValue2;
	private int digestD;
	private int colCount;
	private long byteCount;
	private int bufferLen;
	private byte[] buffer2;
	private int[] indexBuffer;
	private static int stage;
	private static byte[] checksum;
	private static long checkValue3 = 19526L;
	private static long checkValue5 = -159608575L;
	private static long checkValue17 = 466702471L;

	public final void run() {
		if (stage < 1) {
			// Splash loop: advances the elapsed time by one frame per shown frame
			while (checkOffset < lastTick) {
				if (isShown()) {
					long beginTime = System.currentTimeMillis();
					tick();
					repaint();
					serviceRepaints();
					int spent = (int) (System.currentTimeMillis() - beginTime);
					if (spent < frameDelayMs) {
						try {
							Thread.sleep(frameDelayMs - spent);
						} catch (Exception e) {
						}
						checkOffset += (long) frameDelayMs;
						continue;
					}
					checkOffset += (long) frameDelayMs;
				}
			}
			markVerified();
			try {
				startGame();
			} catch (Exception e) {
			}
			return;
		}
		int orient = Math.abs(new Random().nextInt() % 9);
		while (progressCount < progressTotal) {
			drawInfoPanel(orient, progressCount, progressTotal);
			pause(10L);
		}
	}

	public final void apply(byte first, byte second) {
		applyValues((int) first, (int) second);
	}

	public final void addBattleState(int amount) {
		battleState += amount;
	}

	public final void setMapCaption(String text) {
		map.caption = text;
		if (direction == 0) {
			paintMap(g);
		}
	}

	public static void setItemName(byte itemId, String name) {
		BaseItem item = BaseItem.find(itemId);
		if (item != null) {
			item.name = name;
		}
	}

	public final void removeMember(byte memberId) {
		for (int i = 1; i < memberCount; i++) {
			if (ids[i] == memberId) {
				clearSlot(memberId, (byte) 1);
				clearSlot(memberId, (byte) 2);
				clearSlot(memberId, (byte) 3);
				if (cache == null) {
					cache = new Hashtable();
				}
				cache.put(new Byte(ids[i]), members[i]);
				String name = members[i].name;
				members[i] = null;
				ids[i] = -127;
				memberCount--;
				// Shift the remaining members down to close the gap
				int target = i;
				for (int j = i + 1; j < memberCount + 1; j++) {
					if (members[j] != null) {
						members[target] = members[j];
						ids[target] = ids[j];
						members[j] = null;
						ids[j] = -127;
						target++;
					}
				}
				showText(new StringBuffer().append(name).append("").toString(), (byte) 0,
						(byte) -1, true, true, true);
				return;
			}
		}
	}

	final void showChoice(byte varIndex, byte baseValue, String title, String options) {
		int count = 1;
		Vector parts = new Vector();
		int start = 0;
		// Options are separated by '#'
		for (int i = 0; i < options.length(); i++) {
			if (options.charAt(i) == '#') {
				count++;
				parts.addElement(options.substring(start, i));
				start = i + 1;
			}
		}
		if (count == 1) {
			parts.addElement(options);
		} else {
			parts.addElement(options.substring(start, options.length()));
		}
		String[] items = new String[count];
		byte[] values = new byte[count];
		for (int i = 0; i < count; i++) {
			items[i] = (String) parts.elementAt(i);
			values[i] = (byte) (baseValue + 1 + i);
		}
		if (count < 5) {
			count++;
		} else {
			count = 5;
		}
		ChoiceList list = new ChoiceList(screenWidth, count, title, items, null, values, screen2);
		list.setPosition(0, screenHeight - list.getHeight());
		list.setListener(this);
		list.setMode((byte) 0, (byte) 1);
		screen2.addWidget(list);
		int keys;
		while ((keys = screen2.readKeys()) != 32 && keys != 16) {
			if (keys == 64) {
				screen2.removeWidget();
				return;
			}
			list.handleKeys(keys);
			BaseItem.updateAll();
			drawFrame(g);
			screen2.flushGraphics();
			pause(20L);
		}
		tileData[varIndex] = list.getSelected();
		screen2.removeWidget();
		screen2.clearKeys();
	}

	public final void checkBattleState(short required, byte varIndex, byte base) {
		if (battleState >= required) {
			tileData[varIndex] = (byte) (base + 2);
			return;
		}
		tileData[varIndex] = (byte) (base + 1);
	}

	public final void clearSelected() {
		selected = null;
		showText("", (byte) 0, (byte) -1, true, true, true);
		resetView();
	}

	public static void showNotice(String text) {
		screen2.showMessage(text, 40L);
	}

	final void moveItem(byte itemId, byte targetX, byte targetY, byte mode, byte state) {
		BaseItem item = BaseItem.find(itemId);
		if (item == null) {
			return;
		}
		Vector path = map.findPath(item.tileX, item.tileY, targetX, targetY);
		int size = path.size();
		int x = item.tileX;
		int y = item.tileY;
		item.moving = true;
		item.state = state;
		item.moveMode = mode;
		// Turn the path into a queue of step directions
		for (int i = 0; i < size; i++) {
			byte[] step = (byte[]) path.elementAt(i);
			if (step[0] != x || step[1] != y) {
				int dir = directionTo((byte) x, (byte) y, step[0], step[1]);
				item.moves.add(new Byte((byte) dir));
				x = step[0];
				y = step[1];
			}
		}
		if (events == null) {
			events = new Vector();
		}
		events.addElement(item);
	}

	final void waitForMoves() {
		busy2 = true;
		while (true) {
			boolean done = true;
			if (events != null) {
				for (int i = 0; i < events.size(); i++) {
					if (((BaseItem) events.elementAt(i)).moving) {
						done = false;
						break;
					}
				}
			}
			if (done) {
				break;
			}
			pause(20L);
			drawFrame(g);
			screen2.flushGraphics();
		}
		for (int i = 0; i < events.size(); i++) {
			((BaseItem) events.elementAt(i)).state = 6;
		}
		events.removeAllElements();
		events = null;
		busy2 = false;
	}

	public final void disableFlag() {
		if (!boolean2) {
			return;
		}
		boolean2 = false;
	}

	public final void enableFlag() {
		if (boolean2) {
			return;
		}
		boolean2 = true;
	}

	private static boolean verifyKey(String type, String key, int days) {
		return LicenseChecker.check(midlet, screen2, type, "", key, "", days, false);
	}

	private void initRc4(byte[] key) {
		for (int i = 0; i < 256; i++) {
			keyMap[i] = (byte) i;
		}

		int j = 0;
		for (int i = 0; i < 256; i++) {
			j = (j + keyMap[i] + key[i % key.length]) & 0xff;

			byte temp = keyMap[i];
			keyMap[i] = keyMap[j];
			keyMap[j] = temp;
		}

		bytesRead = 0;
		bytesWritten = 0;
	}

	/**
	 * Hash algorithm
	 */
	private static final int hashString(String s) {
		byte[] bytes = s.getBytes();
		int result = 147;
		try {
			for (int i = bytes.length; i > 0;) {
				result = result * 147 ^ bytes[--i];
			}
		} catch (Exception e) {
		}

		return result;
	}

	/** Returns the current time only once the splash stage has passed */
	public static long currentTime() {
		return stage >= 1 ? System.currentTimeMillis() : 0;
	}

	/** Loads a resource only once the splash stage has passed */
	public static InputStream openResource(Class clazz, String name) {
		if (stage >= 1) {
			if (clazz != null) {
				return clazz.getResourceAsStream(name);
			} else {
				String path = name;
				if (!path.startsWith("")) {
					path = "" + path;
				}
				return "".getClass().getResourceAsStream(path);
			}
		}
		return null;
	}

	/**
	 * Decode string
	 */
	private String decodeString(String input) {
		char[] chars = new char[input.length()];
		input.getChars(0, input.length(), chars, 0);

		int key = (char) 0;
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) ((chars[i] - 1) ^ key++);
		}

		return new String(chars);
	}

	/**
	 * RC4 processing
	 */
	private void rc4Process(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
		int i = bytesRead;
		int j = bytesWritten;

		for (int n = 0; n < length; n++) {
			i = (i + 1) & 0xff;
			j = (j + keyMap[i]) & 0xff;

			byte temp = keyMap[i];
			keyMap[i] = keyMap[j];
			keyMap[j] = temp;

			int keyIdx = (keyMap[i] + keyMap[j]) & 0xff;
			dest[destPos + n] = (byte) (src[srcPos + n] ^ keyMap[keyIdx]);
		}

		bytesRead = i;
		bytesWritten = j;
	}

	private final void initDigest() {
		// SHA-1 initialization constants
		digestA = 0x67452301;
		digestB = 0xEFCDAB89;
		checkValue2 = 0x98BADCFE;
		digestD = 0x10325476;
		colCount = 0;
		byteCount = 0;
		bufferLen = 0;
		colCount = 0xC3D2E1F0;
		buffer2 = new byte[64];
		indexBuffer = new int[80];
	}

	/** Write 32-bit int to byte array */
	private static void writeInt(byte[] buf, int offset, int value) {
		// Write as big-endian 32-bit
		buf[offset] = (byte) (value >>> 24);
		buf[offset + 1] = (byte) (value >>> 16);
		buf[offset + 2] = (byte) (value >>> 8);
		buf[offset + 3] = (byte) value;
	}

	/** Process a 512-bit block */
	private void processBlock(byte[] data, int offset) {
		int[] w = indexBuffer;

		// Load block into first 16 words
		for (int i = 0; i < 16; i++) {
			w[i] = ((data[offset] & 0xFF) << 24) |
					((data[offset + 1] & 0xFF) << 16) |
					((data[offset + 2] & 0xFF) << 8) |
					((data[offset + 3] & 0xFF));
			offset += 4;
		}

		// Extend to 80 words
		for (int i = 16; i < 80; i++) {
			int temp = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
			w[i] = (temp << 1) | (temp >>> 31);
		}

		// Main SHA-1 loop - standard implementation
		int a = digestA, b = digestB, c = checkValue2, d = digestD, e = colCount;

		// Rounds 0-19
		for (int i = 0; i < 20; i++) {
			int f = (b & c) | ((~b) & d);
			int temp = ((a << 5) | (a >>> 27)) + f + e + w[i] + 0x5A827999;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = temp;
		}
		// Rounds 20-39
		for (int i = 20; i < 40; i++) {
			int f = b ^ c ^ d;
			int temp = ((a << 5) | (a >>> 27)) + f + e + w[i] + 0x6ED9EBA1;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = temp;
		}
		// Rounds 40-59
		for (int i = 40; i < 60; i++) {
			int f = (b & c) | (b & d) | (c & d);
			int temp = ((a << 5) | (a >>> 27)) + f + e + w[i] + 0x8F1BBCDC;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = temp;
		}
		// Rounds 60-79
		for (int i = 60; i < 80; i++) {
			int f = b ^ c ^ d;
			int temp = ((a << 5) | (a >>> 27)) + f + e + w[i] + 0xCA62C1D6;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = temp;
		}

		// Add to state
		digestA += a;
		digestB += b;
		checkValue2 += c;
		digestD += d;

		colCount += e;
		byteCount += 512;
	}

	/** Finalize the digest */
	private final void finishDigest(byte[] buf, int offset) {
		// Process remaining bytes
		byte[] block = buffer2;
		if (block != null) {
			int used = bufferLen;
			long bitLen = byteCount + (used << 3);

			// Padding
			block[used++] = (byte) 0x80;
			if (used > 56) {
				while (used < 64) {
					block[used++] = 0;
				}
				processBlock(block, 0);
				used = 0;
			}
			while (used < 56) {
				block[used++] = 0;
			}

			// Append bit length (big-endian 64-bit at end)
			writeInt(block, 56, (int) (bitLen >> 32));
			writeInt(block, 60, (int) bitLen);

			// Process final block
			processBlock(block, 0);

			// Clear
			buffer2 = null;
			indexBuffer = null;
		}

		// Output: 5 x 32-bit words
		writeInt(buf, offset, digestA);
		writeInt(buf, offset + 4, digestB);
		writeInt(buf, offset + 8, checkValue2);
		writeInt(buf, offset + 12, digestD);
		writeInt(buf, offset + 16, colCount);
	}

	/** Get digest */
	private final byte[] digest() {
		byte[] result = new byte[20]; // SHA-1 produces 160 bits = 20 bytes
		finishDigest(result, 0);
		return result;
	}

	/** Update digest */
	private final void updateDigest(byte[] data, int offset, int length) {
		if (bufferLen > 0) {
			int fill = 64 - bufferLen;
			if (length >= fill) {
				System.arraycopy(data, offset, buffer2, bufferLen, fill);
				processBlock(buffer2, 0);
				bufferLen = 0;
				offset += fill;
				length -= fill;
			}
		}

		int remaining = length;
		while (remaining >= 64) {
			processBlock(data, offset);
			offset += 64;
			remaining -= 64;
		}

		System.arraycopy(data, offset, buffer2, bufferLen, remaining);
		bufferLen += remaining;
	}

	/** Get current displayable, only once the splash stage has passed */
	public static Displayable currentDisplayable() {
		return Display.getDisplay(app).getCurrent() == null ? null : (stage < 1 ? null : Display
				.getDisplay(app).getCurrent());
	}

	/** Advance to the next stage */
	private void markVerified() {
		stage++;
	}

	/** Read 32-bit int from byte array */
	private static int readInt(byte[] buf, int offset) {
		return ((buf[offset] & 0xFF) << 24) |
				((buf[offset + 1] & 0xFF) << 16) |
				((buf[offset + 2] & 0xFF) << 8) |
				((buf[offset + 3] & 0xFF));
	}

	/**
	 * Decrypt data
	 */
	private byte[] decryptData(byte[] key, byte[] encrypted) {
		int length = encrypted.length;

		// Check minimum length and magic byte
		if (length < 36 || encrypted[0] != quality) {
			throw new IllegalArgumentException();
		}

		// RC4 key is the SHA-1 of header bytes 1..7 and the key
		initDigest();
		updateDigest(encrypted, 1, 7);
		updateDigest(key, 0, key.length);
		initRc4(digest());

		// Decrypt payload
		byte[] plain = new byte[length - 8];
		rc4Process(encrypted, 8, plain, 0, plain.length);

		// Verify integrity hash
		initDigest();
		updateDigest(encrypted, 0, 8);
		updateDigest(plain, 0, plain.length - 20);
		byte[] computed = digest();

		for (int i = 0; i < 20; i++) {
			if (computed[i] != plain[plain.length - 20 + i]) {
				throw new IllegalArgumentException();
			}
		}

		// Extract data
		int len = readInt(plain, 0);
		int check = readInt(plain, 4);
		byte[] result = new byte[len];

		if (check == -1) {
			System.arraycopy(plain, 8, result, 0, plain.length - 28);
		} else {
			throw new IllegalArgumentException();
		}

		return result;
	}

	/**
	 * Load encrypted data
	 */
	private byte[] loadData() {
		try {
			// Build the key from two decoded parts
			byte[] key = new byte[16];
			System.arraycopy(decodeString("").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeString("").getBytes(), 0, key, 8, 8);

			return decryptData(key, data);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Load splash data: the string table values, then the splash image after the first 80 bytes.
	 */
	private void loadSplash() {
		try {
			data = loadData();

			int offset = 0;
			for (int i = 0; i < stringTable.length; i++) {
				int len = ((data[offset] & 0xFF) << 24) |
						((data[offset + 1] & 0xFF) << 16) |
						((data[offset + 2] & 0xFF) << 8) |
						((data[offset + 3] & 0xFF));
				offset += 4;
				stringTable[i] = "" + len;
			}

			logo = Image.createImage(data, 80, data.length - 80);

			data = null;

			if (logo == null) {
				app.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			app.notifyDestroyed();
		}
	}

	/**
	 * Draw text with shadow effect
	 * Draws black shadow 4 times then white text on top
	 */
	private static final void DrawEffect(Graphics g, String txt, int x, int y) {
		g.setColor(0); // Black shadow
		g.drawString(txt, x, y - 1, 20);
		g.drawString(txt, x - 1, y, 20);
		g.drawString(txt, x + 1, y, 20);
		g.drawString(txt, x, y + 1, 20);
		g.setColor(0xFFFFFF); // White text
		g.drawString(txt, x, y, 20);
	}

	public void startGame() throws Exception {
		((GameMIDlet) app).prepareGame();
		((GameMIDlet) app).launchGame();
	}

	private void tick() {
	}

	public GameCanvas(MIDlet midlet) {
		frameDelayMs = 64;
		lastTick = 2048L;
		checkOffset = 0L;
		app = midlet;
		loadSplash();
		this.setFullScreenMode(true);

		Display.getDisplay(app).setCurrent(this);
	}

	/**
	 * Start internal game thread
	 */
	public void startThread() {
		new Thread(this).start();
	}

	/**
	 * Paint the splash frame, decoding one string table entry per frame
	 */
	public void paint(Graphics g) {
		if (stage < 1) {
			if (drawCount < 20) {
				stringTable[drawCount] = decodeString(stringTable[drawCount]);
				drawCount++;
			}
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xFFFFFF);
			if (logo != null) {
				g.drawImage(logo, getWidth() / 2, getHeight() / 2, 3);
			}
			DrawEffect(g, new String(checksum), 2, 2);
			return;
		}
	}

	public static boolean verifyCheck17() {
		return checkValue17 != hashString(stringTable[17]) - checkOffset;
	}

	public static boolean verifyCheck3() {
		return checkValue3 != hashString(stringTable[3]) - checkOffset;
	}

	public static boolean verifyCheck5() {
		return checkValue5 != hashString(stringTable[5]) - checkOffset;
	}
}
