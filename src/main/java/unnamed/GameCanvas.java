package unnamed;

import app.game.Screen;
import app.game.Screen2;
import app.game.WidgetListener;
import app.game.motion.MoveQueue;
import app.ui.ChoiceList;
import app.ui.TimedMessageView;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏主Canvas类
 */
public final class GameCanvas extends Canvas implements Screen, WidgetListener, Runnable
{
	private String[] labels;
	static Screen2 screen2;
	private static GameMIDlet midlet;
	private TileMap map;

	private byte activeIndex;

	int width;
	int height;
	int cameraX;
	int cameraY;

	// ---- UI components ----
	private TimedMessageView messageView;
	private ChoiceList actionMenu;
	private ChoiceList itemMenu;
	private ItemDetailScreen dialogMenu;
	private ItemMenu commandBar;
	private DetailForm detailForm;
	private ShopScreen camera;
	private Graphics graphics;
	Actor[] members;
	private byte[] ids;
	public byte memberCount;
	private byte[] tileData;
	private int[] items;
	private byte[] flags;
	short[] counters;
	private byte[] equipSlots;
	public int battleState;
	private Vector messages;
	static byte keyState;
	static String[] defaultLabels;
	static byte[] bytesBuffer;
	private Image buffer;
	private int busyCount;
	private int digitHeight;
	private static byte fontSize;
	private static byte lineHeight;
	private int itemCursor;
	private ShopItem screen;
	private String message;
	private boolean paused;
	private int cursor;
	private byte lives;
	private byte level;
	public byte[][] costTable;
	private boolean dirty;
	private String playerName;
	private String hintText;
	static short[][] expTable;
	static byte bgmId;
	private static byte soundVolume;
	private static byte musicVolume;
	private static byte statePaused;
	private static byte stateMenu;
	private static byte keypadMode;
	private int elapsed;

	BaseItem selected;
	private String[] infoLines;
	private byte cursor2;
	private long infoTime;
	private static int fadeStep;
	private int fadePhase;
	private int itemSelection;
	private int maxX;

	private byte activeSlot;
	boolean busy;
	private int pendingEvent;
	private byte mode;
	private Hashtable cache;
	private byte direction;
	private int energy;
	public ItemDefinition[] enemies;

	private ItemDefinition[] npcList;
	private int baseTime;
	boolean inBattle;
	byte[] buffer3;
	private int activeCount;
	private int bestScore;
	private PathFinder highScores;
	private byte moveX;
	private byte moveY;
	private byte fadeLevel;
	private static byte expMultiplier;
	private byte phase;
	private byte savedCol;
	private byte savedRow;
	private byte savedFacing;
	private short damage;

	private boolean invincible;
	private int frameTotal;
	private int comboCount;
	private MoveQueue particles;
	private byte[] rleBuffer;
	private int pixelOffset;
	private Vector events;
	boolean loaded;
	private boolean ready;
	private static boolean debugMode;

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
	private static int bufferPos;
	private static byte[] checksum;

	private static int checkKeyA = 19526;
	private static long scrambleKey1 = -1634563036;
	private static int scrambleKey2 = -438739955;
	private static long checkValue3 = 19526;
	private static int scrambleKey4 = -159608575;
	private static long checkValue5 = -159608575;
	private static int scrambleKey6 = 19526;
	private static long scrambleKey7 = -779149751;
	private static int scrambleKey8 = 1259352572;
	private static long checkValue = 19526;
	private static int scrambleKey10 = 742834201;
	private static long scrambleKey11 = -270746416;
	private static int scrambleKey12 = 19526;
	private static long scrambleKey13 = 1333439271;
	private static int scrambleKey14 = -72193853;
	private static long scrambleKey15 = 1216465816;
	private static int checkKeyB = 19526;
	private static long checkValue17 = 466702471;
	private static int scrambleKey18 = 3173054;
	private static long scrambleKey19 = -1867857405;
}
