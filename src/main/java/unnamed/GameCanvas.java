/*
 * Runs a tile-map role-playing game with turn-based battles, and also serves as a splash canvas
 * that decrypts a bundled blob into a string table and logo. Built with a MIDlet, run() counts
 * splash frames until stage rises, then startGame hands over to the MIDlet. The no-argument
 * constructor plus attachPainter set up the game side, after which handleKey drives either free
 * exploration or battle turns. Battles are started by two startBattle calls, resolved in runBattle
 * and closed by showVictory or showDefeat. Party, inventory, equipment and script variables live
 * in shared arrays that the save slots serialise. Many entry points first compare a stored
 * constant with hashString of a stringTable entry minus checkOffset, and return early on a
 * mismatch.
 */
package unnamed;

import app.game.Screen2;
import app.game.Screen;
import app.game.Sprite;
import app.game.Widget;
import app.game.WidgetListener;
import app.game.data.ByteCodec;
import app.game.data.MoveQueue;
import app.game.data.Renderer;
import app.game.data.SaveStore;
import app.ui.ChoiceList;
import app.ui.TextDialog;
import app.ui.TextPanel;
import app.ui.TimedMessageView;
import billing.LicenseChecker;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏主Canvas类
 */
public final class GameCanvas extends Canvas implements Screen, WidgetListener, Runnable
{
	/**
	 * Menu captions indexed by action code: getLabels turns a code array into captions, and
	 * handleMenuAction switches on the same codes, so the caption at index n belongs to case n.
	 * For example, code 48 shows "选项" and opens the options list, and code 21 shows "保存". The
	 * empty entries pad out codes that have no caption.
	 */
	private String[] labels = new String[]{"人物资料", "物品", "技能", "系统", "返回主菜单", "购买", "使用", "丢弃", "装备", "卸载", "队伍", "(DEBUG)战斗", "(DEBUG)退出战斗", "", "", "", "", "", "", "", "", "保存", "载入", "存档一", "存档二", "存档三", "存档一", "存档二", "存档三", "治疗", "解毒", "离开队伍", "", "", "", "", "", "", "移动", "攻击", "治疗", "用毒", "物品", "状态", "待机", "使用", "装备信息", "忘记", "选项", "拉阔商城", "声音-已开", "声音-已关", "游戏速度加快", "游戏速度降低", "双倍经验", "双倍金钱", "开启角色", "兑换金币", "修改器", "购买经验", "开启等级限制", "超级装备店", "战场商店", "高级技能店"};
	/**
	 * Shared screen set by attachPainter; every dialog, ChoiceList and widget in this class is
	 * created against it, so it must be set before any menu or prompt is opened.
	 */
	static Screen2 screen2;
	/**
	 * MIDlet taken from the screen in attachPainter; verifyKey passes it to LicenseChecker.check.
	 */
	private static GameMIDlet midlet;
	/**
	 * Current tile map. releaseResources sets it to null, so paint2 and every method that reads
	 * map sizes needs loadMap or startBattle to build a new TileMap first.
	 */
	private TileMap map;

	/**
	 * Index into members of the unit the map view follows and that ordinary key input moves;
	 * useItem swaps it temporarily and restores it before returning.
	 */
	private byte activeIndex;

	int width;
	int height;
	int cameraX;
	int cameraY;

	// ---- UI components ----
	private TimedMessageView messageView;
	/**
	 * Battle command list built by attachPainter(Actor); onConfirm passes its selected value to
	 * handleMenuAction, and onBack leaves it open while an Actor is selected in battle.
	 */
	private ChoiceList actionMenu;
	/**
	 * Skill list built by buildMenu; onConfirm starts runBattle with the chosen skill id, ignoring
	 * entry value 0, which marks an empty skill slot.
	 */
	private ChoiceList itemMenu;
	private ItemDetailScreen dialogMenu;
	/**
	 * Item list widget shared by the inventory view and the three shops; while it is open,
	 * unequipSlot appends returned gear to its arrays.
	 */
	private ItemMenu commandBar;
	private DetailForm skillScene;
	private ShopScreen shopScreen;
	private Graphics graphics;
	/**
	 * Party units in slots 0..8. Only the first memberCount slots are used, and dismissMember and
	 * removeMember shift later members down so the used slots stay contiguous.
	 */
	Actor[] members;
	/**
	 * Role ids parallel to members; -127 marks an unused slot. The constructor fills slots 1..8
	 * with -127 and leaves slot 0 at 0, the leader's id, which dismissMember refuses to remove.
	 */
	private byte[] ids;
	/**
	 * Number of filled party slots; addMember refuses a new member once it reaches 6.
	 */
	public byte memberCount;
	/**
	 * 256 script variables, saved in the slot record. setFlag, showChoice and checkMoney write
	 * them; isFlagSet and isFlagBelow test them.
	 */
	private byte[] tileData;
	/**
	 * Packed world records, each level << 24 | encoded x << 16 | encoded y << 8 | kind. Kind 1
	 * marks a collected chest whose tile runMapEvents replaces on every map load, and kind 17
	 * (0x11) marks a defeated role that addRoleIfAbsent then skips.
	 */
	private int[] items;
	/**
	 * Role ids hidden on the current level by tryEnterPosition, with cursor as the fill count;
	 * loadMap allocates a fresh array of ten whenever the level changes.
	 */
	private byte[] flags;
	/**
	 * Item counts indexed by item id 0..127. Entry 57 also serves as the yuanbao balance that
	 * buyWithYuanbao spends and the store bonuses add to.
	 */
	short[] counters;
	/**
	 * Three equipment slots per party id: index id*3 holds slot type 1, id*3+1 type 2, and id*3+2
	 * type 3 (a training book); 27 entries cover ids 0..8. A value of 0 means the slot is empty.
	 */
	private byte[] equipSlots;
	public int money;
	/**
	 * Item ids collected by queueItem for the next openShop; openShop empties it and sets it back
	 * to null.
	 */
	private Vector shopQueue;
	/**
	 * Save slot currently in use, 0..2, or -1 for a game not yet saved. A no-argument constructor
	 * call loads this slot, and loadMap and addMember read member records from it.
	 */
	static byte keyState = -1;
	/**
	 * Captions of the three save slots shown by the save and load menus; a save replaces its
	 * slot's caption with a time stamp.
	 */
	static String[] defaultLabels = {"\u65e0", "\u65e0", "\u65e0"};
	/**
	 * Global settings written to "global000": bit 1 of entry 0 switches sound, entries 1..3 are
	 * set to 1 once slots 0..2 hold a save, and entry 4 holds the unit speed (8 or 6) set by
	 * setEntityLevel.
	 */
	static byte[] bytesBuffer = {17, 0, 0, 0, 6, 0};
	/**
	 * Digit strip for drawNumber, loaded on first use and dropped again by releaseResources.
	 */
	private Image buffer;
	private int digitWidth;
	private int digitHeight;
	/**
	 * Last pair passed to setSavedParams; setSaveFlags replays it to Music.start when sound is
	 * switched back on.
	 */
	private static byte fontSize;
	private static byte savedParam;
	/**
	 * Remembered cursor for the main and store menus; a cancelled menu resets it to 0.
	 */
	private int itemCursor;
	/**
	 * Item looked up by the last shop purchase; its name and price feed the purchase messages.
	 */
	private ShopItem screen;
	private String message;
	/**
	 * Set by releaseResources; the next loadMap reloads the leader's sprites and clears it.
	 */
	private boolean paused;
	private int cursor;
	/**
	 * Map id restored from a save slot; attachPainter and the load case pass it to loadMap. The
	 * save case writes level into the same position of the record.
	 */
	private byte lives;
	/**
	 * Current map id; loadMap keeps flags only while this stays the same, and collected-item and
	 * defeat records are keyed by it.
	 */
	private byte level;
	/**
	 * Trigger cells (x, y) of this map's jumpers, filled by loadJumpers.
	 */
	public byte[][] jumpers;
	/**
	 * Set by showMessage; paint2 keeps painting the message view until it reports no lines left.
	 */
	private boolean dirty;
	private String playerName;
	private String hintText;
	// Per level: experience needed in column 0, growth values in the columns below
	static short[][] expTable;
	static byte bgmId = 0;
	/**
	 * Columns of expTable added on each level-up; column 0 holds the experience needed.
	 */
	private static byte hpColumn = 1;
	private static byte mpColumn = 2;
	private static byte stat1Column = 3;
	private static byte stat2Column = 4;
	private static byte stat3Column = 5;
	/**
	 * Level cap for advanceGrowth; units stop gaining levels at 30.
	 */
	private int maxLevel;

	/**
	 * Unit whose battle turn is running, or null between turns; handleKey picks the next one when
	 * it is null, and endSession clears it.
	 */
	BaseItem selected;
	private String[] infoLines;
	/**
	 * Tip index whose wrapped lines are in infoLines, with infoTime as the time they were built.
	 */
	private byte cursor2;
	private long infoTime;
	/**
	 * Frame counter shared by fadeIn, fadeOut and drawWipe; it is static because drawWipe is
	 * static and reads it directly.
	 */
	private static int fadeStep;
	private int fadePhase;
	private int itemSelection;
	private int skillMenuIndex;

	/**
	 * Members index that addHp and addMp change outside battle; useItem sets it before applying an
	 * item.
	 */
	private byte targetIndex;
	boolean busy;
	/**
	 * Packed record using kind 0x11, set by tryEnterPosition or tryAssignTarget; showVictory
	 * appends it to items and resets it to 0, so the beaten role stays gone on later visits.
	 */
	private int pendingEvent;
	private byte mode;
	/**
	 * Dismissed members by id; addMember reuses an entry instead of rebuilding the role, saving
	 * also writes their records, and loading or showing the game clears it.
	 */
	private Hashtable cache;
	/**
	 * Draw switch: 0 lets paint2 draw the map and advance animations, 2 blanks the view;
	 * setDrawEnabled toggles it.
	 */
	private byte direction;
	/**
	 * Experience pool of the current battle, read from bytes 1 and 2 of the battle record;
	 * showVictory divides it among the deployed members.
	 */
	private int energy;
	/**
	 * Enemies of the current battle; runBattle nulls an entry when that enemy falls.
	 */
	public Enemy[] enemies;

	/**
	 * Full enemy list kept after deaths, so showVictory can average the levels of every enemy
	 * fought.
	 */
	private Enemy[] npcList;
	/**
	 * On a map, counts roles added by addRoleIfAbsent; in battle, holds the number of enemies
	 * still standing, and runBattle clears inBattle once it reaches 0.
	 */
	private int baseTime;
	boolean inBattle;
	/**
	 * Per party slot: 1 if fighting, 0 if left out, -127 once defeated in this battle.
	 */
	byte[] deployed;
	/**
	 * Deployed members still standing; showVictory divides experience by it.
	 */
	private int activeCount;
	/**
	 * Units that have acted this round; updateTimer starts a new round once it reaches baseTime +
	 * activeCount.
	 */
	private int actedCount;
	private PathFinder pathFinder;
	/**
	 * Tile and facing of the selected unit before a move, saved by case 38 so key 64 in handleKey
	 * can put the unit back.
	 */
	private byte moveX;
	private byte moveY;
	private byte fadeLevel;
	/**
	 * Factor applied to experience gains; store purchases raise it from 1 to 2.
	 */
	private static byte expMultiplier;
	/**
	 * Multiplier on training progress gains; startBattle sets it to 1, and purchases set it to 2.
	 */
	private byte phase;
	/**
	 * Leader position and facing on the world map, saved by startBattle and restored by
	 * leaveBattleMode.
	 */
	private byte savedCol;
	private byte savedRow;
	private byte savedFacing;
	/**
	 * Battle id remembered by the first startBattle call and reused by restoreMapState to reload
	 * the same battle.
	 */
	private short damage;

	/**
	 * Set when a battle is pending: the next handleKey call passes damage back to startBattle and
	 * clears it.
	 */
	private boolean invincible;
	/**
	 * Loading target and progress for the loading tip panel; run() draws the panel until
	 * comboCount reaches frameTotal. comboCount is volatile because the loading thread reads it
	 * while startBattle raises it.
	 */
	private int frameTotal;
	private volatile int comboCount;
	/**
	 * Free start spots of a battle (x, y, facing), handed out in order to members that have no
	 * fixed spot.
	 */
	private MoveQueue particles;
	/**
	 * Copy of deployed taken when a battle starts, with pixelOffset holding the activeCount of
	 * that moment, so restoreMapState can redeploy the same party.
	 */
	private byte[] rleBuffer;
	private int pixelOffset;
	/**
	 * Units moved by moveItem that waitForMoves watches.
	 */
	private Vector events;
	boolean busy2;
	private boolean boolean2;
	private static boolean debugMode;

	/**
	 * Twenty entries filled by loadSplash with decimal numbers and then passed one by one through
	 * decodeString by the splash paint. The checks hash entries 0, 3, 4, 5, 9, 16 and 17.
	 */
	private static String[] stringTable = new String[20];
	/**
	 * Encrypted splash blob of 960 bytes; loadSplash swaps in the decrypted bytes and then drops
	 * the array.
	 */
	private static byte[] data = new byte[960];
	private int drawCount = 0;

	/**
	 * Splash frame period and total length: run() adds 64 ms per shown frame to checkOffset until
	 * it reaches 2048, so the splash lasts 32 frames.
	 */
	private int frameDelayMs;
	private long lastTick;

	/**
	 * Splash elapsed time, which the checks then subtract from the hash. Starting at 0 and growing
	 * in steps of 64 until it is no longer below 2048, it ends at exactly 2048.
	 */
	private static long checkOffset;
	private static MIDlet app;
	private Image logo;
	/**
	 * decryptData rejects a blob whose first byte differs from this value.
	 */
	private byte quality = 2;
	/**
	 * RC4 permutation, with bytesRead and bytesWritten as its i and j indices carried between
	 * rc4Process calls.
	 */
	private final byte[] keyMap = new byte[256];
	private int bytesRead;
	private int bytesWritten;
	/**
	 * SHA-1 running state: digestA, digestB, checkValue2, digestD and colCount hold words A to E,
	 * byteCount counts processed bits, and buffer2 with bufferLen holds an unfinished 64-byte
	 * block.
	 */
	private int digestA;
	private int digestB;
	private int checkValue2;
	private int digestD;
	private int colCount;
	private long byteCount;
	private int bufferLen;
	private byte[] buffer2;
	private int[] indexBuffer;
	/**
	 * Splash stage; 0 during the splash, raised by markVerified when the splash loop ends.
	 * currentTime, openResource and currentDisplayable return 0 or null until it is at least 1.
	 */
	private static int stage;
	/**
	 * Bytes drawn as text in the splash corner by paint through DrawEffect.
	 */
	private static byte[] checksum = new byte[18];

	/**
	 * Stored values that reset, runSelectMenu, findMember, onBack, useCounter, show, playEffect
	 * and the verifyCheck methods compare with hashString(stringTable[n]) - checkOffset.
	 */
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

	static {
		// exp.dat holds a one-byte row count followed by six big-endian shorts per row. A read
		// failure is printed and leaves expTable null, and advanceGrowth would then fail on first
		// use.
		try {
			DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/exp.dat") );
			byte len = dis.readByte();
			// row 0 stays empty, rows are indexed from 1
			expTable = new short[len+1][6];
			for(int i=1;i<=len;i++){
				for(int j=0;j<6;j++)expTable[i][j]=dis.readShort();
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		expMultiplier = 1;
		debugMode = false;
		// Fills the blob that loadSplash hands to decryptData; its first byte must equal quality.
		data[0] = 2;
		data[1] = -107;
		data[2] = 97;
		data[3] = -18;
		data[4] = 57;
		data[5] = 8;
		data[6] = 61;
		data[7] = 20;
		data[8] = 9;
		data[9] = -13;
		data[10] = 1;
		data[11] = 124;
		data[12] = 99;
		data[13] = -50;
		data[14] = -124;
		data[15] = -4;
		data[16] = -81;
		data[17] = 35;
		data[18] = -107;
		data[19] = 78;
		data[20] = -60;
		data[21] = 29;
		data[22] = -118;
		data[23] = 71;
		data[24] = 31;
		data[25] = -96;
		data[26] = -29;
		data[27] = 46;
		data[28] = 50;
		data[29] = 9;
		data[30] = 109;
		data[31] = -65;
		data[32] = -40;
		data[33] = -73;
		data[34] = -120;
		data[35] = 42;
		data[36] = 31;
		data[37] = -67;
		data[38] = 32;
		data[39] = -105;
		data[40] = 0;
		data[41] = 71;
		data[42] = -117;
		data[43] = 118;
		data[44] = 120;
		data[45] = 124;
		data[46] = -64;
		data[47] = 60;
		data[48] = 113;
		data[49] = 93;
		data[50] = -111;
		data[51] = 24;
		data[52] = -79;
		data[53] = -74;
		data[54] = 11;
		data[55] = -45;
		data[56] = 58;
		data[57] = -67;
		data[58] = 4;
		data[59] = -58;
		data[60] = -20;
		data[61] = -105;
		data[62] = -18;
		data[63] = -93;
		data[64] = -110;
		data[65] = -14;
		data[66] = 92;
		data[67] = -76;
		data[68] = -118;
		data[69] = -41;
		data[70] = -66;
		data[71] = -19;
		data[72] = -56;
		data[73] = 46;
		data[74] = 76;
		data[75] = -26;
		data[76] = -55;
		data[77] = 53;
		data[78] = -115;
		data[79] = 54;
		data[80] = -92;
		data[81] = 9;
		data[82] = 127;
		data[83] = -66;
		data[84] = -61;
		data[85] = 54;
		data[86] = -11;
		data[87] = 45;
		data[88] = 69;
		data[89] = 74;
		data[90] = -114;
		data[91] = -23;
		data[92] = 4;
		data[93] = 1;
		data[94] = -33;
		data[95] = -57;
		data[96] = 71;
		data[97] = 16;
		data[98] = 6;
		data[99] = -58;
		data[100] = -9;
		data[101] = -75;
		data[102] = -93;
		data[103] = -77;
		data[104] = -103;
		data[105] = 71;
		data[106] = 17;
		data[107] = -94;
		data[108] = -91;
		data[109] = -37;
		data[110] = -31;
		data[111] = 41;
		data[112] = 64;
		data[113] = 68;
		data[114] = -37;
		data[115] = -27;
		data[116] = 4;
		data[117] = -127;
		data[118] = 86;
		data[119] = -108;
		data[120] = -28;
		data[121] = -63;
		data[122] = 79;
		data[123] = 49;
		data[124] = 105;
		data[125] = -58;
		data[126] = -5;
		data[127] = 2;
		data[128] = 48;
		data[129] = -68;
		data[130] = 109;
		data[131] = 15;
		data[132] = 68;
		data[133] = -111;
		data[134] = 67;
		data[135] = -9;
		data[136] = 22;
		data[137] = 52;
		data[138] = 102;
		data[139] = 13;
		data[140] = -107;
		data[141] = -33;
		data[142] = -11;
		data[143] = -73;
		data[144] = 56;
		data[145] = -38;
		data[146] = -30;
		data[147] = 103;
		data[148] = 93;
		data[149] = 97;
		data[150] = -18;
		data[151] = -76;
		data[152] = -40;
		data[153] = -18;
		data[154] = 41;
		data[155] = -35;
		data[156] = 41;
		data[157] = 45;
		data[158] = -108;
		data[159] = -86;
		data[160] = 106;
		data[161] = -82;
		data[162] = 57;
		data[163] = -2;
		data[164] = 126;
		data[165] = -65;
		data[166] = 87;
		data[167] = -120;
		data[168] = 40;
		data[169] = -49;
		data[170] = 18;
		data[171] = 126;
		data[172] = 59;
		data[173] = -34;
		data[174] = 97;
		data[175] = 11;
		data[176] = -27;
		data[177] = 90;
		data[178] = 124;
		data[179] = -74;
		data[180] = -85;
		data[181] = -84;
		data[182] = 68;
		data[183] = -64;
		data[184] = 8;
		data[185] = 101;
		data[186] = -81;
		data[187] = 65;
		data[188] = -67;
		data[189] = -100;
		data[190] = 96;
		data[191] = 127;
		data[192] = -95;
		data[193] = 36;
		data[194] = -7;
		data[195] = 106;
		data[196] = -9;
		data[197] = 74;
		data[198] = 77;
		data[199] = 94;
		data[200] = 36;
		data[201] = 25;
		data[202] = 90;
		data[203] = 90;
		data[204] = -124;
		data[205] = -78;
		data[206] = 0;
		data[207] = 55;
		data[208] = -11;
		data[209] = 72;
		data[210] = 19;
		data[211] = 13;
		data[212] = 85;
		data[213] = -115;
		data[214] = -58;
		data[215] = 125;
		data[216] = -124;
		data[217] = -115;
		data[218] = 65;
		data[219] = -11;
		data[220] = -17;
		data[221] = -64;
		data[222] = 118;
		data[223] = 125;
		data[224] = -16;
		data[225] = -16;
		data[226] = 38;
		data[227] = 82;
		data[228] = 29;
		data[229] = -109;
		data[230] = 85;
		data[231] = 90;
		data[232] = -22;
		data[233] = -57;
		data[234] = -14;
		data[235] = -47;
		data[236] = -29;
		data[237] = 3;
		data[238] = 9;
		data[239] = 124;
		data[240] = -100;
		data[241] = -59;
		data[242] = -96;
		data[243] = -116;
		data[244] = 31;
		data[245] = -30;
		data[246] = -9;
		data[247] = 54;
		data[248] = -29;
		data[249] = 60;
		data[250] = -111;
		data[251] = 48;
		data[252] = -101;
		data[253] = -116;
		data[254] = 54;
		data[255] = 86;
		data[256] = 123;
		data[257] = 50;
		data[258] = -125;
		data[259] = 61;
		data[260] = 73;
		data[261] = 15;
		data[262] = 48;
		data[263] = 98;
		data[264] = -48;
		data[265] = -44;
		data[266] = -57;
		data[267] = -71;
		data[268] = 123;
		data[269] = -10;
		data[270] = 43;
		data[271] = -48;
		data[272] = -30;
		data[273] = -44;
		data[274] = -73;
		data[275] = -75;
		data[276] = -24;
		data[277] = -85;
		data[278] = -55;
		data[279] = 72;
		data[280] = 38;
		data[281] = -117;
		data[282] = -43;
		data[283] = -78;
		data[284] = -42;
		data[285] = 50;
		data[286] = -74;
		data[287] = -1;
		data[288] = 125;
		data[289] = -128;
		data[290] = 88;
		data[291] = -119;
		data[292] = -2;
		data[293] = -116;
		data[294] = 57;
		data[295] = 67;
		data[296] = 88;
		data[297] = -41;
		data[298] = -75;
		data[299] = 0;
		data[300] = -44;
		data[301] = 17;
		data[302] = -17;
		data[303] = -86;
		data[304] = -9;
		data[305] = -126;
		data[306] = 28;
		data[307] = -113;
		data[308] = 27;
		data[309] = 85;
		data[310] = -94;
		data[311] = 36;
		data[312] = -1;
		data[313] = 44;
		data[314] = 0;
		data[315] = 124;
		data[316] = -5;
		data[317] = -110;
		data[318] = -115;
		data[319] = 1;
		data[320] = -19;
		data[321] = -100;
		data[322] = 63;
		data[323] = 118;
		data[324] = -118;
		data[325] = 90;
		data[326] = 109;
		data[327] = -123;
		data[328] = 5;
		data[329] = -60;
		data[330] = 40;
		data[331] = -114;
		data[332] = -100;
		data[333] = -101;
		data[334] = 78;
		data[335] = 65;
		data[336] = 92;
		data[337] = -42;
		data[338] = -8;
		data[339] = -87;
		data[340] = -47;
		data[341] = -77;
		data[342] = 57;
		data[343] = 116;
		data[344] = 118;
		data[345] = -24;
		data[346] = -68;
		data[347] = -27;
		data[348] = 6;
		data[349] = -66;
		data[350] = 77;
		data[351] = 110;
		data[352] = -45;
		data[353] = -79;
		data[354] = 33;
		data[355] = 48;
		data[356] = -90;
		data[357] = 84;
		data[358] = 104;
		data[359] = 58;
		data[360] = -97;
		data[361] = -88;
		data[362] = 77;
		data[363] = 42;
		data[364] = 67;
		data[365] = -61;
		data[366] = 33;
		data[367] = -97;
		data[368] = -81;
		data[369] = -88;
		data[370] = -44;
		data[371] = 57;
		data[372] = -50;
		data[373] = -30;
		data[374] = 61;
		data[375] = -74;
		data[376] = 30;
		data[377] = -37;
		data[378] = 45;
		data[379] = 91;
		data[380] = 70;
		data[381] = -70;
		data[382] = 34;
		data[383] = -40;
		data[384] = -53;
		data[385] = 56;
		data[386] = -109;
		data[387] = -81;
		data[388] = -107;
		data[389] = -70;
		data[390] = 56;
		data[391] = -13;
		data[392] = -24;
		data[393] = 118;
		data[394] = 2;
		data[395] = 44;
		data[396] = 118;
		data[397] = -128;
		data[398] = 6;
		data[399] = -86;
		data[400] = 12;
		data[401] = -61;
		data[402] = -82;
		data[403] = 39;
		data[404] = -87;
		data[405] = -31;
		data[406] = -93;
		data[407] = -21;
		data[408] = -30;
		data[409] = 70;
		data[410] = 72;
		data[411] = 109;
		data[412] = 22;
		data[413] = -103;
		data[414] = -84;
		data[415] = -38;
		data[416] = 41;
		data[417] = -6;
		data[418] = 85;
		data[419] = 47;
		data[420] = -57;
		data[421] = 95;
		data[422] = -115;
		data[423] = -75;
		data[424] = 71;
		data[425] = 82;
		data[426] = 43;
		data[427] = -61;
		data[428] = 3;
		data[429] = 107;
		data[430] = -75;
		data[431] = -11;
		data[432] = 8;
		data[433] = 36;
		data[434] = 14;
		data[435] = -6;
		data[436] = 79;
		data[437] = -26;
		data[438] = 58;
		data[439] = -121;
		data[440] = -57;
		data[441] = -48;
		data[442] = 54;
		data[443] = 102;
		data[444] = -76;
		data[445] = -124;
		data[446] = 106;
		data[447] = 45;
		data[448] = -95;
		data[449] = 65;
		data[450] = 40;
		data[451] = -5;
		data[452] = -58;
		data[453] = -47;
		data[454] = 38;
		data[455] = 43;
		data[456] = -73;
		data[457] = 9;
		data[458] = -115;
		data[459] = 80;
		data[460] = -116;
		data[461] = 110;
		data[462] = 68;
		data[463] = 121;
		data[464] = -121;
		data[465] = 18;
		data[466] = 75;
		data[467] = 54;
		data[468] = -30;
		data[469] = -92;
		data[470] = -120;
		data[471] = -93;
		data[472] = -47;
		data[473] = 48;
		data[474] = -13;
		data[475] = -37;
		data[476] = -47;
		data[477] = -63;
		data[478] = 15;
		data[479] = 79;
		data[480] = -37;
		data[481] = 74;
		data[482] = -6;
		data[483] = 120;
		data[484] = -58;
		data[485] = 118;
		data[486] = -22;
		data[487] = 105;
		data[488] = 29;
		data[489] = -124;
		data[490] = -38;
		data[491] = 83;
		data[492] = 42;
		data[493] = -28;
		data[494] = -27;
		data[495] = -21;
		data[496] = 78;
		data[497] = -21;
		data[498] = 116;
		data[499] = -70;
		data[500] = -105;
		data[501] = -75;
		data[502] = 36;
		data[503] = 19;
		data[504] = 60;
		data[505] = 82;
		data[506] = -5;
		data[507] = 69;
		data[508] = -28;
		data[509] = 105;
		data[510] = 17;
		data[511] = 35;
		data[512] = 89;
		data[513] = -29;
		data[514] = -4;
		data[515] = -104;
		data[516] = 112;
		data[517] = 33;
		data[518] = -115;
		data[519] = -99;
		data[520] = -114;
		data[521] = 26;
		data[522] = 80;
		data[523] = -119;
		data[524] = -98;
		data[525] = 100;
		data[526] = -26;
		data[527] = -103;
		data[528] = 80;
		data[529] = -25;
		data[530] = 92;
		data[531] = -24;
		data[532] = -1;
		data[533] = 116;
		data[534] = 80;
		data[535] = 76;
		data[536] = 64;
		data[537] = -51;
		data[538] = -117;
		data[539] = -94;
		data[540] = -94;
		data[541] = 34;
		data[542] = -107;
		data[543] = -89;
		data[544] = 51;
		data[545] = -6;
		data[546] = -75;
		data[547] = 101;
		data[548] = -38;
		data[549] = 89;
		data[550] = -103;
		data[551] = -126;
		data[552] = -22;
		data[553] = -18;
		data[554] = -14;
		data[555] = 7;
		data[556] = 16;
		data[557] = -114;
		data[558] = -128;
		data[559] = -109;
		data[560] = 40;
		data[561] = -95;
		data[562] = -94;
		data[563] = 86;
		data[564] = 58;
		data[565] = -101;
		data[566] = 3;
		data[567] = -101;
		data[568] = 42;
		data[569] = -22;
		data[570] = 67;
		data[571] = -66;
		data[572] = 103;
		data[573] = 77;
		data[574] = 71;
		data[575] = 7;
		data[576] = -43;
		data[577] = -100;
		data[578] = -58;
		data[579] = 24;
		data[580] = 110;
		data[581] = 2;
		data[582] = -24;
		data[583] = 80;
		data[584] = -91;
		data[585] = -68;
		data[586] = 48;
		data[587] = -110;
		data[588] = -73;
		data[589] = 65;
		data[590] = 45;
		data[591] = -6;
		data[592] = 47;
		data[593] = -45;
		data[594] = 56;
		data[595] = -102;
		data[596] = 51;
		data[597] = 5;
		data[598] = 2;
		data[599] = 3;
		data[600] = -5;
		data[601] = 123;
		data[602] = 25;
		data[603] = -5;
		data[604] = 113;
		data[605] = 16;
		data[606] = -110;
		data[607] = -58;
		data[608] = -44;
		data[609] = 8;
		data[610] = 107;
		data[611] = 82;
		data[612] = -46;
		data[613] = 87;
		data[614] = 109;
		data[615] = 27;
		data[616] = 110;
		data[617] = 62;
		data[618] = -1;
		data[619] = 72;
		data[620] = -84;
		data[621] = 117;
		data[622] = 121;
		data[623] = 61;
		data[624] = -18;
		data[625] = 64;
		data[626] = -37;
		data[627] = 115;
		data[628] = -72;
		data[629] = -94;
		data[630] = -122;
		data[631] = -83;
		data[632] = -102;
		data[633] = 60;
		data[634] = -67;
		data[635] = -48;
		data[636] = 122;
		data[637] = 41;
		data[638] = -18;
		data[639] = -17;
		data[640] = -80;
		data[641] = -29;
		data[642] = 5;
		data[643] = -104;
		data[644] = -111;
		data[645] = 20;
		data[646] = -122;
		data[647] = -88;
		data[648] = 5;
		data[649] = 114;
		data[650] = 100;
		data[651] = -69;
		data[652] = -61;
		data[653] = 14;
		data[654] = -40;
		data[655] = 24;
		data[656] = -49;
		data[657] = -26;
		data[658] = -84;
		data[659] = -4;
		data[660] = -119;
		data[661] = -20;
		data[662] = -109;
		data[663] = 62;
		data[664] = 106;
		data[665] = -82;
		data[666] = 5;
		data[667] = 38;
		data[668] = 68;
		data[669] = 1;
		data[670] = -39;
		data[671] = -73;
		data[672] = -122;
		data[673] = -29;
		data[674] = -113;
		data[675] = 34;
		data[676] = -70;
		data[677] = -126;
		data[678] = 11;
		data[679] = 126;
		data[680] = 126;
		data[681] = 66;
		data[682] = -21;
		data[683] = -106;
		data[684] = -42;
		data[685] = 85;
		data[686] = -99;
		data[687] = 55;
		data[688] = -91;
		data[689] = 59;
		data[690] = 115;
		data[691] = -99;
		data[692] = 97;
		data[693] = -6;
		data[694] = -124;
		data[695] = -19;
		data[696] = 97;
		data[697] = 17;
		data[698] = -8;
		data[699] = -83;
		data[700] = 121;
		data[701] = 83;
		data[702] = -42;
		data[703] = -53;
		data[704] = -114;
		data[705] = -119;
		data[706] = -38;
		data[707] = 72;
		data[708] = 42;
		data[709] = 91;
		data[710] = 110;
		data[711] = 55;
		data[712] = -3;
		data[713] = 101;
		data[714] = -39;
		data[715] = 124;
		data[716] = -115;
		data[717] = 0;
		data[718] = 31;
		data[719] = -68;
		data[720] = -127;
		data[721] = -124;
		data[722] = -26;
		data[723] = 97;
		data[724] = 42;
		data[725] = -109;
		data[726] = -50;
		data[727] = 117;
		data[728] = 94;
		data[729] = -127;
		data[730] = -71;
		data[731] = 37;
		data[732] = 17;
		data[733] = 85;
		data[734] = 125;
		data[735] = -36;
		data[736] = 105;
		data[737] = -20;
		data[738] = -112;
		data[739] = -62;
		data[740] = 74;
		data[741] = -46;
		data[742] = 19;
		data[743] = -116;
		data[744] = 73;
		data[745] = 59;
		data[746] = -114;
		data[747] = -47;
		data[748] = -100;
		data[749] = -70;
		data[750] = 15;
		data[751] = 39;
		data[752] = -42;
		data[753] = 14;
		data[754] = 115;
		data[755] = 49;
		data[756] = -43;
		data[757] = 95;
		data[758] = 93;
		data[759] = -100;
		data[760] = 118;
		data[761] = 13;
		data[762] = -25;
		data[763] = -57;
		data[764] = -78;
		data[765] = 64;
		data[766] = 123;
		data[767] = 120;
		data[768] = -90;
		data[769] = -87;
		data[770] = 89;
		data[771] = -5;
		data[772] = -95;
		data[773] = 72;
		data[774] = 90;
		data[775] = 62;
		data[776] = 56;
		data[777] = 16;
		data[778] = -46;
		data[779] = -43;
		data[780] = 59;
		data[781] = 93;
		data[782] = -41;
		data[783] = 78;
		data[784] = 90;
		data[785] = -117;
		data[786] = 112;
		data[787] = -113;
		data[788] = -112;
		data[789] = -68;
		data[790] = 29;
		data[791] = 113;
		data[792] = -92;
		data[793] = 1;
		data[794] = -52;
		data[795] = 83;
		data[796] = -23;
		data[797] = -117;
		data[798] = 69;
		data[799] = -64;
		data[800] = 119;
		data[801] = -92;
		data[802] = -67;
		data[803] = 76;
		data[804] = -16;
		data[805] = 49;
		data[806] = -43;
		data[807] = 67;
		data[808] = 48;
		data[809] = 70;
		data[810] = 113;
		data[811] = 40;
		data[812] = -44;
		data[813] = 127;
		data[814] = 2;
		data[815] = 70;
		data[816] = 92;
		data[817] = -76;
		data[818] = 83;
		data[819] = -50;
		data[820] = 17;
		data[821] = 37;
		data[822] = 56;
		data[823] = -115;
		data[824] = 107;
		data[825] = 94;
		data[826] = 101;
		data[827] = -113;
		data[828] = -97;
		data[829] = 66;
		data[830] = 41;
		data[831] = -113;
		data[832] = 10;
		data[833] = -87;
		data[834] = 124;
		data[835] = -49;
		data[836] = -76;
		data[837] = 55;
		data[838] = -35;
		data[839] = 16;
		data[840] = -34;
		data[841] = -68;
		data[842] = -54;
		data[843] = -21;
		data[844] = -47;
		data[845] = 42;
		data[846] = 116;
		data[847] = -7;
		data[848] = 56;
		data[849] = 91;
		data[850] = 69;
		data[851] = 49;
		data[852] = 25;
		data[853] = -37;
		data[854] = -60;
		data[855] = 68;
		data[856] = -72;
		data[857] = -2;
		data[858] = 66;
		data[859] = 1;
		data[860] = 48;
		data[861] = -96;
		data[862] = -32;
		data[863] = 117;
		data[864] = -76;
		data[865] = 33;
		data[866] = -89;
		data[867] = -111;
		data[868] = -100;
		data[869] = -116;
		data[870] = 50;
		data[871] = -50;
		data[872] = 19;
		data[873] = -53;
		data[874] = -7;
		data[875] = 0;
		data[876] = -49;
		data[877] = 27;
		data[878] = 124;
		data[879] = 14;
		data[880] = 102;
		data[881] = -1;
		data[882] = -68;
		data[883] = -105;
		data[884] = 23;
		data[885] = 74;
		data[886] = 25;
		data[887] = -43;
		data[888] = 77;
		data[889] = -89;
		data[890] = -86;
		data[891] = -93;
		data[892] = 118;
		data[893] = -3;
		data[894] = 46;
		data[895] = -5;
		data[896] = -65;
		data[897] = 33;
		data[898] = 4;
		data[899] = -111;
		data[900] = 39;
		data[901] = 115;
		data[902] = 78;
		data[903] = 110;
		data[904] = 35;
		data[905] = 42;
		data[906] = 13;
		data[907] = 10;
		data[908] = 127;
		data[909] = -57;
		data[910] = 118;
		data[911] = -16;
		data[912] = 87;
		data[913] = 71;
		data[914] = 48;
		data[915] = 97;
		data[916] = 88;
		data[917] = 90;
		data[918] = -121;
		data[919] = -72;
		data[920] = 66;
		data[921] = 111;
		data[922] = -73;
		data[923] = -88;
		data[924] = 124;
		data[925] = 63;
		data[926] = -110;
		data[927] = -5;
		data[928] = 17;
		data[929] = 66;
		data[930] = 16;
		data[931] = -64;
		data[932] = 96;
		data[933] = 122;
		data[934] = -46;
		data[935] = -39;
		data[936] = 68;
		data[937] = -89;
		data[938] = -109;
		data[939] = -66;
		data[940] = 107;
		data[941] = 106;
		data[942] = -6;
		data[943] = -66;
		data[944] = -50;
		data[945] = 25;
		data[946] = -15;
		data[947] = -78;
		data[948] = 111;
		data[949] = -6;
		data[950] = 8;
		data[951] = 18;
		data[952] = 97;
		data[953] = -19;
		data[954] = -114;
		data[955] = 18;
		data[956] = 54;
		data[957] = 16;
		data[958] = -105;
		data[959] = 69;
		// Fills the bytes that paint draws as the splash caption.
		checksum[0] = 98;
		checksum[1] = 111;
		checksum[2] = 97;
		checksum[3] = 114;
		checksum[4] = 100;
		checksum[5] = 46;
		checksum[6] = 115;
		checksum[7] = 105;
		checksum[8] = 116;
		checksum[9] = 101;
		checksum[10] = 46;
		checksum[11] = 101;
		checksum[12] = 120;
		checksum[13] = 97;
		checksum[14] = 109;
		checksum[15] = 112;
		checksum[16] = 108;
		checksum[17] = 101;
	}

	/**
	 * Game-side constructor. It allocates the party arrays and sets the defaults used for a new
	 * game, and when keyState names a slot it loads that slot at once, so loadMap later finds the
	 * saved members and map id.
	 */
	public GameCanvas() {
		byte[] var3;
		var3 = new byte[]{0, 1, 2, 10, 3};
		this.activeIndex = 0;
		this.memberCount = 1;
		this.tileData = new byte[256];
		this.counters = new short[128];
		this.equipSlots = new byte[27];
		this.money = 0;
		this.digitWidth = 5;
		this.digitHeight = 8;
		this.lives = 13;
		this.playerName = "";
		this.hintText = "";
		this.maxLevel = 30;
		Runtime.getRuntime();
		this.cursor2 = -1;
		this.pendingEvent = 0;
		this.direction = 0;
		this.ids = new byte[9];

		// Slot 0 keeps id 0 for the leader; every other slot starts empty.
		for(int var4 = 1; var4 < 9; ++var4) {
			this.ids[var4] = -127;
		}

		if(keyState != -1) {
			this.loadSlot(keyState);
		}

	}

	/**
	 * After the check passes, restores the field soft keys unless a battle is running, where the
	 * battle code manages its own keys.
	 */
	public final void reset() {
		// integrity check
		if((long)checkKeyA != (long)hashString(stringTable[0]) - checkOffset) {
			return;
		}

		if(!this.inBattle) {
			screen2.setSoftKeys((byte)3, (byte)5);
		}

	}

	/**
	 * Reads the "global000" header: a version byte, a length, that many setting bytes, then three
	 * UTF slot captions. Any other version rewrites the current defaults. A stored length above
	 * six makes the copy throw; the exception is caught and printed, and the labels stay as they
	 * were.
	 */
	public static void loadSaveHeader(DataInputStream var0) {
		try {
			if(var0.readByte() == 1) {
				byte var3 = var0.readByte();

				for(int var1 = 0; var1 < var3; ++var1) {
					bytesBuffer[var1] = var0.readByte();
				}

				defaultLabels = new String[3];

				for(int var1 = 0; var1 < defaultLabels.length; ++var1) {
					defaultLabels[var1] = var0.readUTF();
				}

				return;
			}

			writeSaveHeader();
			return;
		} catch (Exception var2) {
			(var2).printStackTrace();

		}
	}

	/**
	 * Writes the same layout that loadSaveHeader reads into record 1 of whichever store is open;
	 * callers open "global000" before and close it after.
	 */
	private static void writeSaveHeader() {
		try {
			ByteArrayOutputStream var0 = new ByteArrayOutputStream();
			DataOutputStream var1;
			(var1 = new DataOutputStream(var0)).writeByte(1);
			var1.writeByte(bytesBuffer.length);

			for(int var2 = 0; var2 < bytesBuffer.length; ++var2) {
				var1.writeByte(bytesBuffer[var2]);
			}

			for(int var4 = 0; var4 < defaultLabels.length; ++var4) {
				var1.writeUTF(defaultLabels[var4]);
			}

			SaveStore.setRecord(var0.toByteArray(), 1);
			return;
		} catch (Exception var3) {
			var3.printStackTrace();

		}
	}

	/**
	 * True when sound is on; the options menu shows "声音-已开" in that case and offers code 50 to
	 * switch it off.
	 */
	public static boolean isFlag1Set() {
		return (bytesBuffer[0] & 1) != 0;
	}

	/**
	 * True when the speed setting is 8; the options menu then offers code 53 to lower it to 6.
	 */
	public static boolean isStateEight() {
		return bytesBuffer[4] == 8;
	}

	/**
	 * Stores the new settings byte, persists the header, then starts music with the remembered
	 * pair if the sound bit is set, or stops it through Music.close(10) otherwise.
	 */
	public static void setSaveFlags(byte var0) {
		bytesBuffer[0] = var0;
		SaveStore.openRecord("global000", 1, null);
		writeSaveHeader();
		SaveStore.close();
		if((bytesBuffer[0] & 1) != 0) {
			setSavedParams(fontSize, savedParam);
		} else {
			Music.close(10);
		}

	}

	/**
	 * Persists the speed setting and copies it to every registered item except StatusEffect roles,
	 * so units move at the new speed at once.
	 */
	public static void setEntityLevel(byte var0) {
		bytesBuffer[4] = var0;
		SaveStore.openRecord("global000", 1, null);
		writeSaveHeader();
		SaveStore.close();
		if(BaseItem.registry != null) {
			Enumeration var1 = BaseItem.registry.elements();

			while(var1.hasMoreElements()) {
				BaseItem var2;
				if(!((var2 = (BaseItem)var1.nextElement()) instanceof StatusEffect)) {
					var2.speed = var0;
				}
			}
		}

	}

	/**
	 * Remembers the pair for later replays but only starts music while the sound bit is set.
	 */
	public static void setSavedParams(byte var0, byte var1) {
		fontSize = var0;
		savedParam = var1;
		if((bytesBuffer[0] & 1) != 0) {
			Music.start(var0, var1);
		}

	}

	public static void applySetting(byte var0) {
		Music.close(var0);
	}

	/**
	 * Reads record 1 of "slot" + n: version byte, map id, 256 script variables, 128 item counts,
	 * 27 equipment bytes, member count and ids, an encoded count of world records followed by
	 * those ints, and money. This is the order that case 23..25 of handleMenuAction writes. Member
	 * stats live in records 2 + id and are read by loadMap.
	 */
	private void loadSlot(int var1) {
		try {
			SaveStore.openRecord("slot" + var1, 21, null);
			DataInputStream var2;
			if((var2 = SaveStore.openInput(1)).readByte() == 1) {
				this.lives = var2.readByte();
				int var5 = this.tileData.length;

				for(int var6 = 0; var6 < var5; ++var6) {
					this.tileData[var6] = var2.readByte();
				}

				// Shop data is set up before the counts are read, so later ShopItem lookups on
				// these ids work.
				if(ShopItem.count() == 0) {
					ShopItem.initialize();
				}

				for(int var6 = 0; var6 < 128; ++var6) {
					this.counters[var6] = var2.readShort();
				}

				for(int var6 = 0; var6 < this.equipSlots.length; ++var6) {
					this.equipSlots[var6] = var2.readByte();
				}

				this.memberCount = var2.readByte();

				for(int var8 = 0; var8 < this.memberCount; ++var8) {
					this.ids[var8] = var2.readByte();
				}

				// The count is stored through ByteCodec; zero leaves items as it was.
				int var3;
				if((var3 = ByteCodec.decode(var2.readByte())) > 0) {
					this.items = new int[var3];

					for(int var6 = 0; var6 < var3; ++var6) {
						this.items[var6] = var2.readInt();
					}
				}

				this.money = var2.readInt();
			} else {
				keyState = -1;
			}

			// Closing here and in the catch keeps the store closed on both paths.
			SaveStore.close();
			return;
		} catch (Exception var4) {
			(var4).printStackTrace();
			SaveStore.close();

		}
	}

	/**
	 * Main field menu with status, items, skills, team and options. It sits at three quarters of
	 * the screen width, remembers its cursor between openings, and hands a choice to
	 * handleMenuAction; cancelling resets the cursor.
	 */
	private void runSelectMenu() {
		// integrity check
		if((long)checkKeyB != (long)hashString(stringTable[16]) - checkOffset) {
			return;
		}

		byte[] var3;
		var3 = new byte[]{0, 1, 2, 10, 48};
		String[] var1 = this.getLabels(var3);
		ChoiceList var5;
		(var5 = new ChoiceList((this.width >> 1) + (this.width >> 2), var1.length, null, var1, null, var3, screen2)).setSelectedIndex(this.itemCursor);
		var5.setAnchor((byte)0, (byte)1);
		byte var4 = ChoiceList.runSelector(true, var5, screen2);
		this.itemCursor = var5.getSelectedIndex();
		if(var4 != -1) {
			this.handleMenuAction(var4);
		} else {
			this.itemCursor = 0;
		}

	}

	/**
	 * Opens a shop of mode 7 listing thirteen items priced in yuanbao; the selection is handled
	 * through the ItemMenu listener.
	 */
	private void showYuanbaoShop() {
		byte[] var1;
		var1 = new byte[]{50, 51, 52, 53, 54, 55, 56, 37, 32, 33, 34, 35, 36};
		ShopItem[] var3 = new ShopItem[var1.length];
		String[] var4 = new String[var1.length];

		for(int var5 = 0; var5 < var1.length; ++var5) {
			var3[var5] = ShopItem.forId(var1[var5]);
			var4[var5] = var3[var5].name + " -- " + var3[var5].price + "元宝";
		}

		this.commandBar = new ItemMenu((byte)7, this, screen2);
		this.commandBar.setItems(var4, var1);
		ItemMenu var6 = this.commandBar;
		String var7 = "超级装备";
		var6.title = var7;
		this.commandBar.setListener(this);
		screen2.addWidget(this.commandBar);
	}

	/**
	 * Same shop layout as showYuanbaoShop, for twelve skill items priced in yuanbao.
	 */
	private void showSkillShop() {
		byte[] var1;
		var1 = new byte[]{64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75};
		ShopItem[] var3 = new ShopItem[var1.length];
		String[] var4 = new String[var1.length];

		for(int var5 = 0; var5 < var1.length; ++var5) {
			var3[var5] = ShopItem.forId(var1[var5]);
			var4[var5] = var3[var5].name + " -- " + var3[var5].price + "元宝";
		}

		this.commandBar = new ItemMenu((byte)7, this, screen2);
		this.commandBar.setItems(var4, var1);
		ItemMenu var6 = this.commandBar;
		String var7 = "高级技能";
		var6.title = var7;
		this.commandBar.setListener(this);
		screen2.addWidget(this.commandBar);
	}

	/**
	 * Mode 6 shop for twelve battle items priced in gold coins.
	 */
	private void showBattleShop() {
		byte[] var1;
		var1 = new byte[]{2, 9, 11, 12, 10, 13, 14, 3, 15, 16, 17, 4};
		ShopItem[] var4 = new ShopItem[var1.length];
		String[] var5 = new String[var1.length];

		for(int var6 = 0; var6 < var1.length; ++var6) {
			var4[var6] = ShopItem.forId(var1[var6]);
			var5[var6] = var4[var6].name + "--" + var4[var6].price + "金币";
		}

		this.commandBar = new ItemMenu((byte)6, this, screen2);
		this.commandBar.setItems(var5, var1);
		ItemMenu var7 = this.commandBar;
		String var8 = "战场商店";
		var7.title = var8;
		this.commandBar.setListener(this);
		screen2.addWidget(this.commandBar);
	}

	/**
	 * Buys one item with yuanbao held in counters[57] without asking first. For example, a balance
	 * of 5 and a price of 3 leave 2 and add one to the item's count; a short balance only shows a
	 * message.
	 */
	public final void buyWithYuanbao(int var1) {
		this.screen = ShopItem.forId((byte)var1);
		if(this.counters[57] >= this.screen.price) {
			this.addCounter(var1, 1);
			this.counters[57] = (short)(this.counters[57] - this.screen.price);
			this.message = "你购买" + this.screen.name + "花费" + this.screen.price + "元宝，现剩余元宝数为" + this.counters[57] + "个！";
		} else {
			this.message = "你的元宝数为" + this.counters[57] + ",不能购买" + this.screen.name + "，消费拉币同时赠送元宝！";
		}

		this.showPrompt(this.message, (byte)0, (byte)1, true, true, true);
	}

	/**
	 * Asks for confirmation, then pays in gold. When gold is short, confirming the follow-up
	 * prompt runs the gold purchase of case 57.
	 */
	public final void buyWithCoins(int var1) {
		this.screen = ShopItem.forId((byte)var1);
		if(this.showPrompt("确定购买" + this.screen.name + "?", (byte)0, (byte)1, true, true, true) == 0) {
			if(this.money >= this.screen.price) {
				this.addCounter(var1, 1);
				this.money -= this.screen.price;
				this.message = "你已成功购买" + this.screen.name + "！";
				this.showPrompt(this.message, (byte)0, (byte)1, true, true, true);
			} else {
				this.message = "你的金币余额不足，是否购买金币！";
				if(this.showPrompt(this.message, (byte)0, (byte)1, true, true, true) == 0) {
					this.handleMenuAction((byte)57);
				}
			}

		}
	}

	/**
	 * Binds the canvas to a screen: caches graphics, MIDlet and size, creates the message view,
	 * and builds the first map from the saved map id when no map exists yet.
	 */
	public final void attachPainter(Screen2 var1) {
		screen2 = var1;
		this.graphics = var1.getGraphics();
		midlet = (GameMIDlet)var1.getMidlet();
		this.width = Screen2.screenWidth;
		this.height = Screen2.screenHeight;
		this.messageView = new TimedMessageView(var1);
		if(ShopItem.count() == 0) {
			ShopItem.initialize();
		}

		if(this.map == null) {
			this.loadMap(this.lives);
		}

		var1.repaintAll();
		var1.setSoftKeys((byte)3, (byte)5);
	}

	/**
	 * Maps each action code to its caption; the result keeps the code order, so menus can pass the
	 * same array as their values.
	 */
	private String[] getLabels(byte[] var1) {
		String[] var2 = new String[var1.length];

		for(int var3 = 0; var3 < var2.length; ++var3) {
			var2[var3] = this.labels[var1[var3]];
		}

		return var2;
	}

	/**
	 * Builds the map for id var1 and places the party. A level change clears the list of hidden
	 * roles. On the first call it creates the party: a new game builds member 0 from role.dat at
	 * tile 16,15 facing 3, while a saved game reads each member from record 2 + id of the current
	 * slot. It then registers the leader, centres the view, replays collected chests, loads the
	 * map script, appends the jumpers and runs script group 0.
	 */
	private void loadMap(byte var1) {
		if(var1 != this.level) {
			this.flags = null;
			this.flags = new byte[10];
			this.cursor = 0;
		}

		Music.close(2);
		this.baseTime = 0;
		this.cameraX = 0;
		this.cameraY = 0;
		this.level = var1;
		String var6 = var1 + "";
		this.map = new TileMap(var6, this);
		// A pause after collection gives the old map's memory time to be freed before sprites
		// load.
		System.gc();
		pause(50L);
		this.map.setViewport(this.width, this.height);
		BaseItem.setGame(this);
		BaseItem.setMap(this.map);
		if(this.members == null) {
			this.members = new Actor[9];
			if(keyState == -1) {
				try {
					Renderer var2 = new Renderer("/role.dat");
					this.members[0] = new Actor((byte)0, var2.loadLines("0"));
					this.members[0].tileX = 16;
					this.members[0].tileY = 15;
					this.members[0].setDirection(3);

				} catch (Exception var4) {
					var4.printStackTrace();

				}
			} else {
				try {
					SaveStore.openRecord("slot" + keyState, 21, null);

					for(int var3 = 0; var3 < this.memberCount; ++var3) {
						DataInputStream var7 = SaveStore.openInput(2 + this.ids[var3]);
						this.members[var3] = new Actor(var7);
					}

					SaveStore.close();

				} catch (Exception var5) {
					var5.printStackTrace();

				}
			}
		}

		// Sprites were released with the last map, so the leader needs them reloaded and its
		// facing reapplied.
		if(this.paused) {
			this.members[0].reloadSprites();
			this.members[0].setDirection(this.members[0].dir);
			this.paused = false;
		}

		Sprite.loadSprite("faces", false);
		BaseItem.register(this.members[this.activeIndex]);
		this.scrollTo(this.members[this.activeIndex], 0);
		this.runMapEvents();
		// The map script is loaded before loadJumpers so the jumper group is appended to this
		// map's script set.
		CommandScript.load("/map/s" + var1 + ".dat", this);
		this.loadJumpers(var1);
		CommandScript.runGroup((byte)0);
		this.busy = false;
	}

	/**
	 * Reads section "m" + id of jumper.s: a count followed by six numbers per jumper. For a count
	 * of 2, the values sit at indices 1..6 and 7..12. Each jumper becomes a CommandScript with a
	 * type 0 condition on its trigger cell and a type 1 action with four values, appended as group
	 * 2, which handleKey runs after each key.
	 */
	private void loadJumpers(int var1) {
		try {
			String var3 = "m" + var1;
			Renderer var4;
			String[] var5 = (var4 = new Renderer("/jumper.s")).loadLines(var3);
			CommandScript[] var6 = new CommandScript[Integer.parseInt(var5[0])];
			this.jumpers = new byte[var6.length][2];

			// each jumper takes six values: two for the trigger, four for the target
			for(int var7 = 0; var7 < var6.length; ++var7) {
				byte[] var8 = new byte[]{0};
				byte[] var10 = new byte[]{0};
				Vector var11;
				(var11 = new Vector()).addElement(new Byte(Byte.parseByte(var5[1 + var7 * 6])));
				var11.addElement(new Byte(Byte.parseByte(var5[1 + var7 * 6 + 1])));
				this.jumpers[var7][0] = Byte.parseByte(var5[1 + var7 * 6]);
				this.jumpers[var7][1] = Byte.parseByte(var5[1 + var7 * 6 + 1]);
				byte[] var12 = new byte[]{1};
				Vector var13;
				(var13 = new Vector()).addElement(new Byte(Byte.parseByte(var5[1 + var7 * 6 + 2])));
				var13.addElement(new Byte(Byte.parseByte(var5[1 + var7 * 6 + 3])));
				var13.addElement(new Byte(Byte.parseByte(var5[1 + var7 * 6 + 4])));
				var13.addElement(new Byte(Byte.parseByte(var5[1 + var7 * 6 + 5])));
				var6[var7] = new CommandScript(var8, var10, new Vector[]{var11}, var12, new Vector[]{var13}, this);
			}

			CommandScript.appendGroup(var6, (byte)2);
			return;
		} catch (Exception var9) {
			var9.printStackTrace();

		}
	}

	/**
	 * Replays collected chests: every kind-1 record for this level replaces its tile with
	 * lastTile, on layer 0 of a single-layer map and on layer 1 otherwise.
	 */
	private void runMapEvents() {
		if(this.items != null && this.items.length > 0) {
			for(int var1 = 0; var1 < this.items.length; ++var1) {
				if(this.items[var1] >>> 24 == this.level && (this.items[var1] & 255) == 1) {
					int var2 = ByteCodec.decode(this.items[var1] >> 16 & 255);
					int var3 = ByteCodec.decode(this.items[var1] >> 8 & 255);
					if(this.map.layerCount == 1) {
						this.map.setTile(var2, var3, 0, this.map.lastTile);
					} else {
						this.map.setTile(var2, var3, 1, this.map.lastTile);
					}
				}
			}

		}
	}

	/**
	 * Leaves battle mode: puts the leader back where the battle began, rebuilds the field map,
	 * resets every member's state, clears the selected unit and restores the field soft keys.
	 */
	private void leaveBattleMode() {
		this.inBattle = false;
		this.invincible = false;
		screen2.clearScreen();
		fadeIn(this.graphics);
		this.releaseResources();
		this.members[this.activeIndex].tileX = this.savedCol;
		this.members[this.activeIndex].tileY = this.savedRow;
		this.members[this.activeIndex].setLabelVisible(false);
		this.members[this.activeIndex].setDirection(this.savedFacing);
		this.loadMap(this.level);

		for(int var1 = 0; var1 < this.memberCount; ++var1) {
			if(this.members[var1] != null) {
				this.members[var1].state = 0;
			}
		}

		if(this.selected != null) {
			this.selected.setOverlay((byte[][])null);
			this.selected.frozen = true;
			this.selected = null;
		}

		this.onBack();
	}

	/**
	 * Registers every non-zero skill id of the unit, plus the skill it is training, so later
	 * SkillData.forId lookups find them.
	 */
	private static void loadEntityResources(BaseItem var0, Renderer var1, boolean var2) {
		for(int var3 = 0; var3 < var0.ids.length; ++var3) {
			if(var0.ids[var3] != 0) {
				SkillData.register(var0.ids[var3], var1, var2);
			}
		}

		if(var0.learning != 0) {
			SkillData.register(var0.learning, var1, var2);
		}

	}

	/**
	 * Starts a new round once every standing unit has acted. For example, with 3 enemies and 2
	 * members left the fifth turn resets all states to 0 and the count to 0.
	 */
	private void updateTimer() {
		int var1;
		if(this.actedCount >= this.baseTime + this.activeCount) {
			for(var1 = 0; var1 < this.memberCount; ++var1) {
				if(this.deployed[var1] == 1) {
					this.members[var1].state = 0;
				}
			}

			for(var1 = 0; var1 < this.enemies.length; ++var1) {
				if(this.enemies[var1] != null) {
					this.enemies[var1].state = 0;
				}
			}

			this.actedCount = 0;
		}

	}

	/**
	 * Pans the camera in a straight line from (var1, var2) to (var3, var4), drawing each frame.
	 * The step is var5 + 2 pixels. For a 30 by 40 move the distance is 50, so speed 8 draws five
	 * frames, at 10, 20, ..., 50. A zero distance draws nothing and never divides by zero.
	 */
	private void moveSmoothly(int var1, int var2, int var3, int var4, int var5) {
		var5 += 2;
		long var6 = (long)((var3 - var1) * (var3 - var1) + (var4 - var2) * (var4 - var2));
		long var8 = 0L;

		// integer square root of the squared distance
		for(long var10 = 4611686018427387904L; var10 > 0L; var10 >>= 2) {
			if(var6 >= var8 + var10) {
				var6 -= var8 + var10;
				var8 = (var8 >> 1) + var10;
			} else {
				var8 >>= 1;
			}
		}

		int var18 = (int)var8;
		int var7 = 0;

		while(var7 < var18) {
			var7 += var5;
			int var9 = (var3 - var1) * var7 / var18;
			int var11 = (var4 - var2) * var7 / var18;
			int var12 = var1 + var9;
			int var13 = var2 + var11;
			// Clamping stops the last step from overshooting the target on either axis.
			if(var1 > var3) {
				if(var12 < var3) {
					var12 = var3;
				}
			} else if(var12 > var3) {
				var12 = var3;
			}

			if(var2 > var4) {
				if(var13 < var4) {
					var13 = var4;
				}
			} else if(var13 > var4) {
				var13 = var4;
			}

			this.map.setCamera(var12, var13);
			this.paint2(this.graphics);
			screen2.flushGraphics();
			pause(20L);
		}

	}

	/**
	 * Centres the view on a unit whose tiles are 24 pixels. If the centred camera would leave the
	 * map, the camera is clamped to the edge and the unit is drawn off centre instead. A positive
	 * var2 pans there with moveSmoothly first.
	 */
	public final void scrollTo(BaseItem var1, int var2) {
		if(var1 != null) {
			int var3 = var1.tileX * 24;
			int var4 = var1.tileY * 24;
			int var5 = var3 - (this.width / 2 - var1.width / 2);
			int var6 = var4 - (this.height / 2 - var1.height / 2);
			var1.moveY = 0;
			var1.moveX = 0;
			// Both camera edges must stay inside the map for the centred case.
			if(var5 >= 0 && var5 + this.width < this.map.pixelWidth && var6 >= 0 && var6 + this.height < this.map.pixelHeight) {
				if(var2 > 0) {
					this.moveSmoothly(this.cameraX, this.cameraY, var5, var6, var2);
				}

				this.map.setCamera(var5, var6);
				var1.setScreenX(this.width / 2 - var1.width / 2);
				var1.setScreenY(this.height / 2 - var1.height / 2);
			} else {
				// camera is clamped to the map edge, so the sprite moves off centre instead
				int var7;
				int var8;
				// moveY carries the horizontal screen offset and moveX the vertical one. For
				// example, a 240-pixel screen, a 24-pixel unit and tile x 2 give camera -60, so
				// the camera stays at 0, the unit is drawn at x 48, and moveY is -60.
				if(var5 < 0) {
					var7 = 0;
					var8 = var3;
					var1.moveY = -(this.width / 2 - var1.width / 2 - var8);
				} else if(var5 + this.width >= this.map.pixelWidth) {
					var7 = this.map.pixelWidth - this.width;
					var1.moveY = var3 - (var7 + (this.width / 2 - var1.width / 2));
					var8 = var1.moveY + (this.width / 2 - var1.width / 2);
				} else {
					var7 = var5;
					var8 = this.width / 2 - var1.width / 2;
				}

				int var9;
				int var10;
				if(var6 < 0) {
					var9 = 0;
					var10 = var4;
					var1.moveX = -(this.height / 2 - var1.height / 2 - var10);
				} else if(var6 + this.height >= this.map.pixelHeight) {
					var9 = this.map.pixelHeight - this.height;
					var1.moveX = var4 - (var9 + (this.height / 2 - var1.height / 2));
					var10 = var1.moveX + (this.height / 2 - var1.height / 2);
				} else {
					var9 = var6;
					var10 = this.height / 2 - var1.height / 2;
				}

				// Offsets are rounded down to a multiple of the unit's speed so that stepping by
				// speed pixels reaches the centre exactly.
				var1.moveY -= var1.moveY % var1.speed;
				var1.moveX -= var1.moveX % var1.speed;
				if(var2 > 0) {
					this.moveSmoothly(this.cameraX, this.cameraY, var7, var9, var2);
				}

				this.map.setCamera(var7, var9);
				var1.setScreenX(var8);
				var1.setScreenY(var10);
			}
		}
	}

	/**
	 * Shows text in a TextDialog and returns 0 when it reports true and 1 otherwise; of the extra
	 * arguments only byte1 is passed on.
	 */
	private static int showPrompt(String s, byte byte0, byte byte1, boolean flag, boolean flag1, boolean flag2)
	{
		if(TextDialog.showTextDialog(s, 3, (byte)0, byte1, (byte)0, screen2, true))
			return 0;
		else
			return 1;
	}

	/**
	 * After the check: outside battle it closes the top widget and restores the field keys. In
	 * battle it closes the widget only when no action menu exists or the selected unit is not an
	 * Actor, so an open command menu stays in place.
	 */
	private void onBack()
	{
		// integrity check
		if(scrambleKey4 != hashString(stringTable[4]) - checkOffset)
			return;
		if(inBattle)
		{
			if(actionMenu == null || !(selected instanceof Actor))
			{
				screen2.closeWidget();
				return;
			}
		} else
		{
			screen2.closeWidget();
			screen2.setSoftKeys((byte)3, (byte)5);
		}
	}

	/**
	 * Clears every widget, fades the screen out, blanks drawing and puts the screen into state 0.
	 */
	public final void returnToMenu()
	{
		screen2.removeWidgets();
		fadeIn(graphics);
		setDrawEnabled(false);
		screen2.setState((byte)0);
	}

	/**
	 * No range check: i must be a valid index of counters, 0..127.
	 */
	public final void addCounter(int i, int j)
	{
		counters[i] += j;
	}

	/**
	 * Removes one item whatever j is and never lets the count drop below zero.
	 */
	public final void useCounter(int i, int j)
	{
		if(checkValue != hashString(stringTable[9]) - checkOffset)
			return;
		short aword0[] = counters;
		aword0[i]--;
		if(counters[i] < 0)
			counters[i] = 0;
	}

	/**
	 * Equips item j on party id i when one is owned. The type picks the slot, the old item in that
	 * slot goes back to the inventory through unequipSlot, and the new item's count drops by one.
	 * A type 3 book also sets the skill the member trains.
	 */
	private void equipItem(int i, int j)
	{
		if(counters[j] <= 0) return; // nothing to equip
		ShopItem shopitem;
		if((shopitem = ShopItem.forId((byte)j)).slotType == 1)
		{
			unequipSlot((byte)i, (byte)1);
			equipSlots[i * 3] = (byte)j;
		} else
		if(shopitem.slotType == 2)
		{
			unequipSlot((byte)i, (byte)2);
			equipSlots[i * 3 + 1] = (byte)j;
		} else
		if(shopitem.slotType == 3)
		{
			unequipSlot((byte)i, (byte)3);
			equipSlots[i * 3 + 2] = (byte)j;
			members[i].learning = shopitem.bonus;
		}
		counters[j]--;
	}

	/**
	 * Empties one slot of party id byte0 and returns its item to the inventory. When the item list
	 * is open and does not yet list that id, the item is appended with its price as description
	 * and the list is reset to its first row.
	 */
	final void unequipSlot(byte byte0, byte byte1)
	{
		byte byte2 = 0;
		if(byte1 == 1)
		{
			byte2 = equipSlots[byte0 * 3];
			equipSlots[byte0 * 3] = 0;
		} else
		if(byte1 == 2)
		{
			byte2 = equipSlots[byte0 * 3 + 1];
			equipSlots[byte0 * 3 + 1] = 0;
		} else
		if(byte1 == 3)
		{
			byte2 = equipSlots[byte0 * 3 + 2];
			equipSlots[byte0 * 3 + 2] = 0;
		}
		if(byte2 != 0)
		{
			addCounter(byte2, 1);
			ShopItem shopitem = ShopItem.forId(byte2);
			if(commandBar != null)
			{
				ItemMenu itemmenu = commandBar;
				String s = shopitem.name;
				short word0 = shopitem.price;
				byte byte3 = byte2;
				String s1 = s;
				ItemMenu itemmenu1 = itemmenu;
				// An already listed id only needs its count raised, which addCounter did.
				for(int i = 0; i < itemmenu1.itemNames.length; i++)
					if(itemmenu1.itemIds[i] == byte3)
						return;

				String as[] = new String[itemmenu1.itemNames.length + 1];
				byte abyte0[] = new byte[itemmenu1.itemNames.length + 1];
				String as1[] = new String[itemmenu1.itemNames.length + 1];
				System.arraycopy(itemmenu1.itemNames, 0, as, 0, itemmenu1.itemNames.length);
				System.arraycopy(itemmenu1.itemIds, 0, abyte0, 0, itemmenu1.itemIds.length);
				System.arraycopy(itemmenu1.descriptions, 0, as1, 0, itemmenu1.itemNames.length);
				as[as.length - 1] = s1;
				abyte0[abyte0.length - 1] = byte3;
				as1[as1.length - 1] = (new StringBuffer()).append(word0).append("").toString();
				itemmenu1.itemNames = as;
				itemmenu1.itemIds = abyte0;
				itemmenu1.descriptions = as1;
				itemmenu1.selected = 0;
				itemmenu1.textScroll = 0;
				if(itemmenu1.itemNames.length > 0)
					itemmenu1.showItem(itemmenu1.selected);
				else
					itemmenu1.wrapText("");
			}
		}
	}

	/**
	 * Item in slot j (0..2) of party id i; runBattle checks the result for null before using it.
	 */
	final ShopItem getEquipped(int i, int j)
	{
		return ShopItem.forId(equipSlots[i * 3 + j]);
	}

	/**
	 * Carries out one menu action code; the captions of the codes are in labels. Several cases
	 * open a ChoiceList and pass its result back into this method, and a cancelled selection of -1
	 * reaches the default branch.
	 */
	private void handleMenuAction(byte byte0)
	{

		switch(byte0)
		{
		default:
			break;

		// Status screen: a battle turn shows the selected unit, the field menu shows the general
		// one.
		case 0: // '\0'
		case 43: // '+'
			if((Actor)selected == null)
				dialogMenu = new ItemDetailScreen(this, screen2);
			else
				dialogMenu = new ItemDetailScreen(this, screen2, (Actor)selected);
			dialogMenu.setListener(this);
			screen2.addWidget(dialogMenu);
			break;

		case 2:
			startTraining();
			break;
		case 3:
			break;
		case 1:
		case 42:
			showItemMenu();
			break;
		// Quit confirmation; confirming returns to state 0, declining closes the menu.
		case 4:
			String str = "你确定要退出游戏吗?";
			if(showPrompt(str, (byte)0, (byte)1, true, true, true) == 0) {
				screen2.removeWidgets();
				fadeIn(graphics);
				setDrawEnabled(false);
				screen2.setState((byte)0);
				break;
			}
			onBack();
			break;
		case 5:
			break;
		case 6:
			break;
		case 7:
			break;
		case 8:
			break;
		case 9: // '\t'
			break;
		// Team list padded to nine rows, with "-" and value -1 after the members; choosing a
		// member starts dismissMember, and cancelling returns to the main menu.
		case 10: // '\n'
			String as1[] = new String[9];
			byte abyte1[] = new byte[9];
			String as3[] = getNames();
			byte abyte3[] = getCounts();
			for(int i1 = 0; i1 < 9; i1++)
				if(i1 < as3.length)
				{
					as1[i1] = as3[i1];
					abyte1[i1] = abyte3[i1];
				} else
				{
					as1[i1] = "-";
					abyte1[i1] = -1;
				}

			byte byte4;
			ChoiceList choicelist1 = new ChoiceList((width >> 1) + (width >> 2), as1.length + 1, "请离队员", as1, null, abyte1, screen2);
			choicelist1.setAnchor((byte)0, (byte)1);
			if((byte4 = ChoiceList.runSelector(true, choicelist1, screen2)) != -1)
			{
				dismissMember(byte4);
				break;
			}
			runSelectMenu();
			break;
		// Save and load menus map the three slots to codes 23..25 and 26..28 and dispatch the
		// choice back here.
		case 21: // '\025'
			String as13[] = {
				defaultLabels[0], defaultLabels[1], defaultLabels[2]
			};
			byte ab13[] = {
				23, 24, 25
			};
			ChoiceList choicelist13 = new ChoiceList((width >> 1) + (width >> 2), as13.length + 1, labels[21], as13, null, ab13, screen2);
			choicelist13.setAnchor((byte)0, (byte)1);
			handleMenuAction(ChoiceList.runSelector(true, choicelist13, screen2));
			break;
		case 22: // '\026'
			String as14[] = {
				defaultLabels[0], defaultLabels[1], defaultLabels[2]
			};
			byte ab14[] = {
				26, 27, 28
			};
			ChoiceList choicelist14 = new ChoiceList((width >> 1) + (width >> 2), as14.length + 1, labels[22], as14, null, ab14, screen2);
			choicelist14.setAnchor((byte)0, (byte)1);
			handleMenuAction(ChoiceList.runSelector(true, choicelist14, screen2));
			break;
		case 23: // '\027'
		case 24: // '\030'
		case 25: // '\031'
			byte byte6 = (byte)(byte0 - 23);
			// Continues when the slot is unused or the overwrite prompt is confirmed.
			if(bytesBuffer[byte6 + 1] != 1 || showPrompt("要覆盖原来的记录吗?", (byte)0, (byte)1, true, false, true) != 1)
			{
				try
				{
					// A new game creates the store; saving into another slot copies the current
					// store first, so member records not rewritten here, such as those of
					// dismissed roles, carry over.
					if(keyState == -1)
						SaveStore.create((new StringBuffer()).append("slot").append(byte6).toString(), 21);
					else
					if(keyState != byte6)
						SaveStore.copy((new StringBuffer()).append("slot").append(keyState).toString(), (new StringBuffer()).append("slot").append(byte6).toString());
					else
						SaveStore.openRecord((new StringBuffer()).append("slot").append(byte6).toString(), 21, null);
					ByteArrayOutputStream bytearrayoutputstream;
					DataOutputStream dataoutputstream;
					(dataoutputstream = new DataOutputStream(bytearrayoutputstream = new ByteArrayOutputStream())).writeByte(1);
					dataoutputstream.writeByte(level);
					for(int i = 0; i < tileData.length; i++)
						dataoutputstream.writeByte(tileData[i]);

					for(int k1 = 0; k1 < 128; k1++)
						dataoutputstream.writeShort(counters[k1]);

					for(int j2 = 0; j2 < equipSlots.length; j2++)
						dataoutputstream.writeByte(equipSlots[j2]);

					dataoutputstream.writeByte(memberCount);
					for(int k2 = 0; k2 < memberCount; k2++)
						dataoutputstream.writeByte(ids[k2]);

					if(items == null)
						dataoutputstream.writeByte(0);
					else
					{
						dataoutputstream.writeByte(ByteCodec.toByte(items.length));
						for(int l2 = 0; l2 < items.length; l2++)
							dataoutputstream.writeInt(items[l2]);

					}
					dataoutputstream.writeInt(money);
					SaveStore.setRecord(bytearrayoutputstream.toByteArray(), 1);
					// Each member, and then each dismissed member in cache, gets its own record at
					// 2 + id.
					for(int i3 = 0; i3 < memberCount; i3++)
					{
						ByteArrayOutputStream bytearrayoutputstream1 = new ByteArrayOutputStream();
						DataOutputStream dataoutputstream1 = new DataOutputStream(bytearrayoutputstream1);
						members[i3].save(dataoutputstream1);
						SaveStore.setRecord(bytearrayoutputstream1.toByteArray(), 2 + members[i3].id);
					}

					if(cache != null)
					{
						Enumeration enumeration = cache.elements();
						while(enumeration.hasMoreElements())
						{
							Actor basecharacter = (Actor)enumeration.nextElement();
							ByteArrayOutputStream bytearrayoutputstream2 = new ByteArrayOutputStream();
							basecharacter.save(new DataOutputStream(bytearrayoutputstream2));
							SaveStore.setRecord(bytearrayoutputstream2.toByteArray(), 2 + basecharacter.id);
						}
					}
					SaveStore.close();
					// Marks the slot used, then writes the time-stamped caption into the global
					// header.
					bytesBuffer[byte6 + 1] = 1;
					SaveStore.openRecord("global000", 1, null);
					String ref[] = defaultLabels;
					Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
					String as15 = String.valueOf(calendar.get(1));
					String as16 = String.valueOf(calendar.get(2) + 1);
					String as17 = String.valueOf(calendar.get(5));
					String as18 = String.valueOf(calendar.get(11));
					String as19 = String.valueOf(calendar.get(12));
					String as20 = String.valueOf(calendar.get(13));
					String as21 = (new StringBuffer()).append(as18).append(":").append(as19).append(":").append(as20).append(" ").toString();
					// All four branches build the same text: hour:minute:second followed by
					// year-month-day, without zero padding; the month from Calendar is zero-based,
					// hence the + 1.
					if(calendar.get(2) + 1 <= 9 && calendar.get(5) <= 9)
						as21 = (new StringBuffer()).append(as21).append(as15).append("-").append(as16).append("-").append(as17).toString();
					else
					if(calendar.get(2) + 1 > 9 && calendar.get(5) > 9)
						as21 = (new StringBuffer()).append(as21).append(as15).append("-").append(as16).append("-").append(as17).toString();
					else
					if(calendar.get(2) + 1 <= 9 && calendar.get(5) > 9)
						as21 = (new StringBuffer()).append(as21).append(as15).append("-").append(as16).append("-").append(as17).toString();
					else
					if(calendar.get(2) + 1 > 9 && calendar.get(5) <= 9)
						as21 = (new StringBuffer()).append(as21).append(as15).append("-").append(as16).append("-").append(as17).toString();
					ref[byte6] = as21;
					writeSaveHeader();
					SaveStore.close();
					showPrompt("记录已经保存!", (byte)0, (byte)-1, true, true, true);
					keyState = byte6;
				}
				catch(Exception exception)
				{
					exception.printStackTrace();
					SaveStore.close();
					showPrompt("记录保存失败!", (byte)0, (byte)-1, true, true, true);
				}
			}
			// The cache is dropped whether the save succeeded or not.
			if(cache != null)
			{
				cache.clear();
				cache = null;
			}
			break;
		case 26: // '\032'
		case 27: // '\033'
		case 28: // '\034'
			byte byte7;
			// Loading needs a used slot. It drops the map, the party and every item count before
			// reading, so no state from the current game leaks into the loaded one.
			if(bytesBuffer[(byte7 = (byte)(byte0 - 26)) + 1] == 1)
			{
				screen2.closeWidget();
				fadeIn(graphics);
				members = null;
				items = null;
				releaseResources();
				for(int j = 0; j < 128; j++)
					counters[j] = 0;

				keyState = byte7;
				loadSlot((int)byte7);
				loadMap(lives);
				screen2.setSoftKeys((byte)3, (byte)5);
				if(cache != null)
				{
					cache.clear();
					cache = null;
				}
			}
			break;
		case 29: // '\035'
			break;
		case 30: // '\036'
			break;
		case 32: // ' '
		case 33: // '!'
		case 34: // '"'
		case 35: // '#'
		case 36: // '$'
		case 37: // '%'
			break;
		// Move command: the range is stats[3] / 10. For stats[3] 35 the range is 3, the side 5,
		// the area 25, and the cell buffer has ((25 >> 1) + 1) << 1 = 26 rows. The start tile and
		// facing are saved for cancelling, and the overlay marks reachable cells.
		case 38: // '&'
			int l = selected.stats[3] / 10;
			byte abyte8[][] = new byte[map.mapHeight][map.mapWidth];
			int side = (l << 1) - 1;
			int area = side * side;
			byte abyte9[][] = new byte[((area >> 1) + 1) << 1][2];
			pathFinder.fillGrid(0);
			pathFinder.spread(abyte8, (byte)selected.tileX, (byte)selected.tileY, l, 4, 0, abyte9);
			selected.setOverlay(abyte8);
			map.setOverlay(abyte8);
			moveX = (byte)selected.tileX;
			moveY = (byte)selected.tileY;
			fadeLevel = (byte)selected.dir;
			screen2.closeWidget();
			screen2.setSoftKeys((byte)0, (byte)1);
			break;
		case 39: // '\''
			buildMenu();
			break;
		case 40: // '('
			break;
		case 41: // ')'
			break;
		// Wait: restores 5 HP and 5 MP and ends the turn.
		case 44: // ','
			regenerate(selected);
			endSession();
			break;
		case 45: // '-'
			break;
		case 47: // '/'
			break;
		// Options: in battle only sound and back; on the field also save, load and speed. The
		// captions chosen show the current state.
		case 48: // '0'
			byte abyte7[];
			if(inBattle)
				abyte7 = new byte[] {
					isFlag1Set() ? (byte)50 : (byte)51, 4
				};
			else
				abyte7 = new byte[] {
					21, 22, isFlag1Set() ? (byte)50 : (byte)51, isStateEight() ? (byte)53 : (byte)52, 4
				};
			String as7[] = getLabels(abyte7);
			ChoiceList choicelist4 = new ChoiceList((width >> 1) + (width >> 2), as7.length + 1, labels[48], as7, null, abyte7, screen2);
			choicelist4.setAnchor((byte)0, (byte)1);
			handleMenuAction(ChoiceList.runSelector(true, choicelist4, screen2));
			if(inBattle)
				paint2(graphics);
			break;
		// Store menu with double experience, gold, the all-in purchase and experience.
		case 49: // '1'
			byte abyte5[] = {
				54, 57, 58, 59
			};
			String as5[] = getLabels(abyte5);
			ChoiceList choicelist3 = new ChoiceList((width >> 1) + (width >> 2), as5.length + 1, "拉阔商城", as5, null, abyte5, screen2);
			choicelist3.setSelectedIndex(0);
			choicelist3.setAnchor((byte)0, (byte)1);
			byte byte2 = ChoiceList.runSelector(true, choicelist3, screen2);
			itemCursor = choicelist3.getSelectedIndex();
			if(byte2 != -1)
			{
				handleMenuAction(byte2);
				break;
			}
			itemCursor = 0;
			break;
		case 50: // '2'
			setSaveFlags((byte)0);
			break;
		case 51: // '3'
			setSaveFlags((byte)1);
			break;
		case 52: // '4'
			setEntityLevel((byte)8);
			break;
		case 53: // '5'
			setEntityLevel((byte)6);
			break;
		// Double experience is skipped when purchase "5" or "1" is already recorded; a successful
		// check adds 2 yuanbao and raises expMultiplier and phase to 2.
		case 54: // '6'
			hintText = "1";
			if(!LicenseChecker.isPurchased("5", 800) && !LicenseChecker.isPurchased(hintText, 200))
			{
				playerName = "永久开启双倍经验";
				if(verifyKey(playerName, hintText, 200))
				{
					addCounter(57, 2);
					expMultiplier = 2;
					phase = 2;
					showPrompt("你已成功购买双倍经验并获得2个元宝,元宝可用于购买超级装备或武功秘籍!", (byte)0, (byte)1, true, true, true);
				}
				break;
			}
			playerName = "你已经购买了双倍经验，不需要重复购买!";
			showPrompt(playerName, (byte)0, (byte)1, true, true, true);
			break;
		case 55: // '7'
			break;
		case 56: // '8'
			break;
		// Gold: with purchase "5" recorded the reward is granted without a new check; otherwise a
		// successful check grants 1500 gold and 2 yuanbao and records purchase "4".
		case 57: // '9'
			hintText = "4";
			playerName = "兑换1500金币";
			if(LicenseChecker.isPurchased("5", 800))
			{
				addCounter(57, 2);
				money += 1500;
				showPrompt("你已成功购买1500金币并获得2个元宝,元宝可用于购买超级装备或武功秘籍!", (byte)0, (byte)-1, true, true, true);
			} else
			{
				if(verifyKey(playerName, hintText, 200))
				{
					addCounter(57, 2);
					money += 1500;
					LicenseChecker.record(hintText, 0);
					showPrompt("你已成功购买1500金币并获得2个元宝,元宝可用于购买超级装备或武功秘籍!", (byte)0, (byte)-1, true, true, true);
				}
			}
			break;
		// All-in purchase, only while purchase "5" is not recorded: double experience and
		// training, 1500 gold and 8 yuanbao.
		case 58: // ':'
			hintText = "5";
			playerName = "购买修改器,往后游戏过程中无需再支付任何费用即可无限次使用所有增值服务。";
			if(!LicenseChecker.isPurchased(hintText, 800))
			{
				if(verifyKey(playerName, hintText, 800))
				{
					expMultiplier = 2;
					phase = 2;
					money += 1500;
					addCounter(57, 8);
					showPrompt("你已成功购买修改器并获得8个元宝,元宝可用于购买超级装备或武功秘籍!", (byte)0, (byte)-1, true, true, true);
				}
			}
			break;
		// Experience: adds 500 to every party member and 2 yuanbao, freely with purchase "5" and
		// after a check otherwise.
		case 59: // ';'
			hintText = "6";
			playerName = "购买500经验";
			if(LicenseChecker.isPurchased("5", 800))
			{
				addCounter(57, 2);
				for(int j3 = 0; j3 < members.length; j3++)
					if(members[j3] != null)
					{
						BaseItem basecharacter2;
						(basecharacter2 = members[j3]).exp += 500;
						showPrompt((new StringBuffer()).append(basecharacter2.name).append("增加500经验!").toString(), (byte)0, (byte)-1, true, true, true);
					}

				showPrompt("你获得2个元宝,元宝可用于购买超级装备或武功秘籍!", (byte)0, (byte)-1, true, true, true);
			} else
			{
				if(verifyKey(playerName, hintText, 200))
				{
					addCounter(57, 2);
					for(int k3 = 0; k3 < members.length; k3++)
						if(members[k3] != null)
						{
							BaseItem basecharacter3;
							(basecharacter3 = members[k3]).exp += 500;
							showPrompt((new StringBuffer()).append(basecharacter3.name).append("增加500经验!").toString(), (byte)0, (byte)-1, true, true, true);
						}

					LicenseChecker.record(hintText, 0);
					showPrompt("你获得2个元宝,元宝可用于购买超级装备或武功秘籍!", (byte)0, (byte)-1, true, true, true);
				}
			}
			break;
		case 60: // '<'
			break;

		case 61: // '='
			showPrompt("超级武器需要用元宝购买,消费拉币同时赠送元宝哦!", (byte)0, (byte)-1, true, true, true);
			showYuanbaoShop();
			break;
		case 62: // '>'
			showBattleShop();
			break;
		case 63: // '?'
			showPrompt("高级技能需要用元宝购买,消费拉币同时赠送元宝!", (byte)0, (byte)-1, true, true, true);
			showSkillShop();
			break;
		}

	}

	/**
	 * Sleeps the calling thread; the animation loops in this class use it as their frame delay.
	 */
	public static void pause(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Routes confirm keys from the open widget: the status screen applies its choice, the item
	 * list uses its item, the action menu runs a command, the skill list starts an attack, and the
	 * shop confirms its row.
	 */
	public final void onConfirm(Widget widget)
	{

		if(widget == dialogMenu)
		{
			dialogMenu.applyChoice();
		} else
		if(widget == commandBar)
			commandBar.useItem();
		else
			if(widget == skillScene)
				return;
			else
				if(widget == actionMenu)
					handleMenuAction(actionMenu.getSelectedValue());
				else
					if(widget == itemMenu)
					{
						if(itemMenu.getSelectedValue() != 0)
							runBattle(itemMenu.getSelectedValue());
					} else
						if(widget == shopScreen)
							shopScreen.confirmSelected();
	}

	/**
	 * Routes cancel keys: field menus reopen their parent menu, the skill list reopens the action
	 * menu, and the action menu closes only after the unit has moved, so handleKey can then undo
	 * the move with key 64.
	 */
	public final void onCancel(Widget widget)
	{

		if(widget == dialogMenu)
		{
			screen2.closeWidget();
			dialogMenu = null;
			if(!inBattle)
				runSelectMenu();
		} else
			if(widget == commandBar)
			{
				screen2.closeWidget();
				commandBar = null;
				if(!inBattle)
					showItemMenu();
			} else
				if(widget == skillScene)
				{
					screen2.closeWidget();
					skillScene = null;
					startTraining();
				} else
					if(widget == actionMenu)
					{
						if(selected.state != 0)
						{
							selected.state = 0;
							screen2.closeWidget();
							actionMenu = null;
							screen2.setSoftKeys((byte)0, (byte)1);
						}
					} else
						if(widget == itemMenu)
						{
							screen2.closeWidget();
							itemMenu = null;
							attachPainter((Actor)selected);
						} else
							if(widget == shopScreen)
							{
								shopScreen = null;
								screen2.closeWidget();
							}
	}

	/**
	 * The menu key acts as confirm.
	 */
	public final void onMenu(Widget widget)
	{
		onConfirm(widget);
	}

	/**
	 * After the check passes, frees map resources and the member cache.
	 */
	public final void show()
	{
		if(checkValue17 != hashString(stringTable[17]) - checkOffset)
			return;
		releaseResources();
		if(cache != null)
		{
			cache.clear();
			cache = null;
		}
	}

	public final void hide()
	{
	}

	public final void update()
	{
	}

	/**
	 * Frees the map, sprites, registered items, scripts and skill cache, then drops the map
	 * itself. A new map must be built before paint2 runs again.
	 */
	private void releaseResources()
	{
		buffer = null;
		Sprite.releaseAll();
		// Tells the next loadMap to reload the leader's sprites.
		paused = true;
		BaseItem.clearAll();
		CommandScript.clear();
		if(SkillData.cache != null)
		{
			SkillData.cache.clear();
			SkillData.cache = null;
		}
		map.tileImages = null;
		map.layers = null;
		map.blocked = null;
		map.animFrames = null;
		map.animTable = null;
		System.gc();
		map = null;
		System.gc();
	}

	/**
	 * Marks skills whose cost at their level exceeds the unit's MP, so the skill list shows them
	 * as disabled. Level values are 1-based, hence levels[i] - 1.
	 */
	private static boolean[] buildMask(BaseItem unit, byte[] items, byte[] levels)
	{
		boolean mask[] = new boolean[items.length];
		for(int i = 0; i < mask.length; i++)
		{
			SkillData skill;
			if((skill = SkillData.forId(items[i])) != null && skill.values[levels[i] - 1] > unit.mp)
				mask[i] = true;
		}

		return mask;
	}

	/**
	 * Builds the skill list of the selected unit with the last used skill first. For example, ids
	 * 4, 7, 9 with leader 9 become 9, 4, 7, with levels moved along. Empty slots show a blank row.
	 */
	private void buildMenu()
	{
		screen2.closeWidget();
		actionMenu = null;
		byte validItems[] = new byte[selected.ids.length];
		byte validLevels[] = new byte[selected.levels.length];
		System.arraycopy(selected.ids, 0, validItems, 0, validItems.length);
		System.arraycopy(selected.levels, 0, validLevels, 0, validLevels.length);
		if(selected.leader != 0)
		{
			// Move the leading skill to the top of the list
			for(int i = 0; i < selected.ids.length; i++)
			{
				if(selected.ids[i] != selected.leader)
					continue;
				// Shifts earlier entries down one place to make room at the top.
				for(int k = i; k > 0; k--)
				{
					validItems[k] = validItems[k - 1];
					validLevels[k] = validLevels[k - 1];
				}

				validItems[0] = selected.leader;
				validLevels[0] = selected.levels[i];
				break;
			}

		}
		String items[] = new String[validItems.length];
		for(int i = 0; i < items.length; i++)
			if(validItems[i] != 0)
			{
				SkillData skill;
				items[i] = (new StringBuffer()).append((skill = (SkillData)SkillData.cache.get(new Byte(validItems[i]))).name).append(" ").append(validLevels[i]).append("").toString();
			} else
			{
				items[i] = "";
			}

		itemMenu = new ChoiceList(width >> 1, 4, null, items, null, validItems, screen2);
		itemMenu.setPosition(0, 0);
		itemMenu.setDisabledFlags(buildMask(selected, validItems, validLevels));
		itemMenu.setAnchor((byte)0, (byte)1);
		itemMenu.setListener(this);
		screen2.addWidget(itemMenu);
	}

	/**
	 * Raises the unit's level while its experience covers the next requirement, adding that row's
	 * growth, refilling HP and MP and spending the experience. For example, level 3 with 150
	 * experience and a requirement of 100 reaches level 4 with 50 left. Returns true when at least
	 * one level was gained.
	 */
	private boolean advanceGrowth(BaseItem unit)
	{
		boolean flag = false;
		for(; unit.stats[0] < maxLevel; unit.stats[0]++)
		{
			if(unit.exp < expTable[unit.stats[0]][0])
				break;
			flag = true;
			unit.maxHp += expTable[unit.stats[0]][hpColumn];
			unit.maxMp += expTable[unit.stats[0]][mpColumn];
			unit.hp = unit.maxHp;
			unit.mp = unit.maxMp;
			unit.stats[1] += expTable[unit.stats[0]][stat1Column];
			unit.stats[2] += expTable[unit.stats[0]][stat2Column];
			unit.stats[3] += expTable[unit.stats[0]][stat3Column];
			unit.exp -= expTable[unit.stats[0]][0];
			if(unit.exp < 0)
				unit.exp = 0;
		}

		return flag;
	}

	/**
	 * Resolves one attack with skill `selection` from the selected unit: an Actor first picks a
	 * direction, then damage, experience and training are applied, the animation plays until dead
	 * units are removed, and the turn ends.
	 */
	private void runBattle(byte selection)
	{
		screen2.closeWidget();
		int itemIdx = 0;
		if(selected instanceof Actor)
		{
			// The arrows are drawn a tile away from the unit's centre until a direction key
			// arrives; key 64 returns to the action menu.
			int bDir = -1;
			int centerX = selected.sprite.x - cameraX + 6;
			int centerY = selected.sprite.y - cameraY + 6;
			int upX = centerX;
			int upY = centerY - 24;
			int downX = centerX;
			int downY = centerY + 24;
			int leftX = centerX - 24;
			int leftY = centerY;
			int rightX = centerX + 24;
			int rightY = centerY;
			Sprite arrowUp = Sprite.getSprite("up", false);
			Sprite arrowDown = Sprite.getSprite("down", false);
			Sprite arrowLeft = Sprite.getSprite("left", false);
			Sprite arrowRight = Sprite.getSprite("right", false);
			screen2.clearScreen();
			screen2.setSoftKeys((byte)-1, (byte)1);
			// Wait until a direction is picked or the action is cancelled
			while(bDir == -1) 
			{
				int key;
				if((key = screen2.pollKey()) == 64)
				{
					attachPainter((Actor)selected);
					paint2(graphics);
					return;
				}
				int direction;
				// Keys 1, 2, 4 and 8 select up (3), down (2), left (1) and right (0), the same
				// codes directionOf returns.
				switch(key)
				{
				case 1: // '\001'
					direction = 3;
					break;

				case 2: // '\002'
					direction = 2;
					break;

				case 4: // '\004'
					direction = 1;
					break;

				case 8: // '\b'
					direction = 0;
					break;

				default:
					direction = -1;
					break;
				}
				bDir = direction;
				paint2(graphics);
				arrowUp.paint(upX, upY, graphics);
				arrowUp.nextFrame();
				arrowDown.paint(downX, downY, graphics);
				arrowDown.nextFrame();
				arrowLeft.paint(leftX, leftY, graphics);
				arrowLeft.nextFrame();
				arrowRight.paint(rightX, rightY, graphics);
				arrowRight.nextFrame();
				screen2.flushGraphics();
				pause(20L);
			}
			screen2.clearScreen();
			selected.setDirection(bDir);
			// Finds the skill's slot so its level can be read; selection is also remembered as the
			// unit's leading skill for buildMenu.
			for(int i = 0; i < selected.ids.length; i++)
				if(selected.ids[i] == selection)
				{
					itemIdx = i;
					break;
				}

			selected.leader = selection;
		}
		selected.setLabelVisible(false);
		selected.setOverlay(null);
		map.setOverlay(null);
		selected.startHit();
		SkillData skill;
		byte range[][];
		// With too little MP the target pattern falls back to level 0, yet the full cost is still
		// taken and MP stops at 0.
		if((skill = SkillData.forId(selection)) != null && skill.values[selected.levels[itemIdx] - 1] > selected.mp)
			range = skill.computeTargets((byte)selected.tileX, (byte)selected.tileY, (byte)selected.dir, (byte)0, (byte)map.mapWidth, (byte)map.mapHeight);
		else
			range = skill.computeTargets((byte)selected.tileX, (byte)selected.tileY, (byte)selected.dir, (byte)(selected.levels[itemIdx] - 1), (byte)map.mapWidth, (byte)map.mapHeight);
		selected.mp -= skill.values[selected.levels[itemIdx] - 1];
		if(selected.mp <= 0)
			selected.mp = 0;
		int expGot = 0;
		int rangeCount = 0;
		BaseItem targets[] = new BaseItem[range.length];
		BaseItem dead[] = new BaseItem[range.length];
		int deadCount = 0;
		int damages[] = new int[range.length];
		for(int ip = 0; ip < range.length; ip++)
		{
			BaseItem m;
			// Only cells inside the map holding a unit of another kind are hit.
			if(range[ip][0] != -1 && range[ip][1] != -1 && (m = BaseItem.grid[range[ip][1]][range[ip][0]]) != null && m.kind != selected.kind)
			{
				targets[rangeCount] = m;
				BaseItem attacker = selected;
				byte level = (byte)(selected.levels[itemIdx] - 1);
				Random random = new Random();
				int attack;
				int defense;
				// Equipment adds to the defence of party members and to the attack of enemies
				if(m instanceof Actor)
				{
					// Equipment raises a party member's defence when one is hit; when the target
					// is not an Actor, the attacker's gear raises its attack instead.
					attack = attacker.stats[1] + skill.delays[level];
					ShopItem first = getEquipped(m.id, 0);
					ShopItem second = getEquipped(m.id, 1);
					defense = m.stats[2];
					if(first != null)
						defense += first.defenseBonus();
					if(second != null)
						defense += second.defenseBonus();
				} else
				{
					ShopItem first = getEquipped(attacker.id, 0);
					ShopItem second = getEquipped(attacker.id, 1);
					if(skill.values[level] > attacker.mp)
						attack = attacker.stats[1] + skill.delays[1];
					else
						attack = attacker.stats[1] + skill.delays[level];
					if(first != null)
						attack += first.attackBonus();
					if(second != null)
						attack += second.attackBonus();
					defense = m.stats[2];
				}
				int damage;
				// random.nextInt() % 3 lies in -2..2. For example, attack 20, defence 12, random 1
				// and subId 1 give 9; any result under 3 becomes 3.
				if((damage = (attack - defense + random.nextInt() % 3) * attacker.subId) < 3)
					damage = 3;
				damages[rangeCount] = damage;
				m.hp -= damages[rangeCount];
				if(m.hp <= 0)
				{
					m.hp = 0;
					// A defeated unit that had already acted leaves the round count, so
					// updateTimer still closes the round.
					if(m.state == 3)
						actedCount--;
					// Less experience for targets far below the attacker's level
					int gainer = selected.stats[0] - m.stats[0];
					// Experience shrinks with the level gap: 0 or less gives the full value, 1
					// gives 4/5, 2 gives 3/5, 3 gives 2/5, 4 gives 1/5, and 5 or more gives 1. For
					// a 50-point target and a gap of 2 that is 30.
					if(gainer <= 0)
						expGot += m.exp;
					else
					if(gainer == 1)
						expGot += (m.exp << 2) / 5;
					else
					if(gainer == 2)
						expGot += (3 * m.exp) / 5;
					else
					if(gainer == 3)
						expGot += (m.exp << 1) / 5;
					else
					if(gainer == 4)
						expGot += m.exp / 5;
					else
					if(gainer >= 5)
						expGot++;
					// State 5 marks the unit defeated; the animation loop below removes it.
					m.state = 5;
					dead[deadCount++] = m;
				}
				rangeCount++;
			}
		}

		String plusMessage = null;
		// Training only follows hits landed by party members.
		if(selected instanceof Actor && rangeCount > 0)
		{
			// Basic attacks train member 0's first skill by phase points until 72, then raise it
			// one level.
			if(selection == -1 && members[0].levels[0] < 10)
			{
				members[0].variant += phase;
				if(members[0].variant >= 72)
				{
					members[0].levels[0]++;
					members[0].variant = 0;
					plusMessage = (new StringBuffer()).append(members[0].name).append("").append(members[0].levels[0]).append("").toString();
					members[0].raiseAttr(0, 2);
				}
			}
			// Progress on the skill being trained grows by the skill's rate times phase; at 100
			// the skill is learned or raised and the points reset.
			if(selected.learning != 0 && selected.learnLevel < 10)
			{
				SkillData skill2 = SkillData.forId(selected.learning);
				selected.learnProgress += skill2.extras[selected.learnLevel] * phase;
				if(selected.learnProgress >= 100)
				{
					selected.learnProgress = 0;
					if(selected.learnLevel == 0)
						selected.addItem(selected.learning, (byte)1);
					else
						selected.addCount(selected.learning);
					selected.learnLevel++;
					if(plusMessage == null)
					{
						if(selected.learnLevel == 1)
							plusMessage = (new StringBuffer()).append(selected.name).append("").append(skill2.name).append("").toString();
						else
							plusMessage = (new StringBuffer()).append(selected.name).append("").append(skill2.name).append("").append(selected.learnLevel).append("").toString();
					} else
					{
						if(selected.learnLevel == 1)
							plusMessage = (new StringBuffer()).append(plusMessage).append("").append(skill2.name).append("").toString();
						else
							plusMessage = (new StringBuffer()).append(plusMessage).append("").append(skill2.name).append("").append(selected.learnLevel).append("").toString();
					}
					selected.raiseAttr(skill2.type, 2);
				}
			} else
			if(selected.ids[itemIdx] != 0 && selected.levels[itemIdx] < 10)
			{
				// Without a skill in training, the skill just used gains progress instead, up to
				// level 10.
				SkillData skill3 = SkillData.forId(selected.ids[itemIdx]);
				selected.learnProgress += skill3.extras[selected.levels[itemIdx]] * phase;
				if(selected.learnProgress >= 100)
				{
					selected.learnProgress = 0;
					selected.addCount(selected.ids[itemIdx]);
					if(plusMessage == null)
						plusMessage = (new StringBuffer()).append(selected.name).append("").append(skill3.name).append("").append(selected.levels[itemIdx]).append("").toString();
					else
						plusMessage = (new StringBuffer()).append(plusMessage).append(selected.name).append("").append(skill3.name).append("").append(selected.levels[itemIdx]).append("").toString();
					selected.raiseAttr(skill3.type, 2);
				}
			}
			// Experience from kills is multiplied only here, for the attacker.
			selected.exp += expGot * expMultiplier;
		}
		int drawIdx = 0;
		int hpIdx = 1;
		int deIdx = 0;
		int deIdx2 = 0;
		// Animation loop: once the attack frames finish, the targets react and the effect plays
		// until its icon completes; then the damage numbers rise, the dead spin, and the loop
		// ends.
		for(boolean skip = true; skip;)
		{
			if(selected.sprite.frame >= selected.sprite.frameCount - 1 && deIdx == 0)
			{
				deIdx = 1;
				for(int ikk = 0; ikk < rangeCount; ikk++)
					if(targets[ikk].state != 5)
						targets[ikk].startAttack(selected.dir);

			}
			paint2(graphics);
			// The effect is drawn over the target cells relative to the attacker.
			if(skill.icon.frame != skill.icon.frameCount && deIdx != 0)
			{
				skill.draw(range, selected.tileX, selected.tileY, selected.sprite.x - cameraX + 12, selected.sprite.y - cameraY + 24, 24, 24, graphics);
				skill.tick();
			} else
			if(selected.state == 3)
			{
				if(selected.state == 3 && hpIdx != 0)
				{
					// Damage numbers rise above the targets
					if(rangeCount != 0 && drawIdx < 36)
					{
						// The numbers rise 2 pixels per frame for 18 frames, up to 36.
						drawIdx += 2;
						graphics.setClip(0, 0, width, height);
						for(int i = 0; i < rangeCount; i++)
						{
							int _x = targets[i].sprite.x - cameraX;
							int _y = (targets[i].sprite.y + 12) - cameraY;
							if(damages[i] > 0)
								drawNumber((new StringBuffer()).append("").append(damages[i]).toString(), _x, _y - drawIdx, 0);
							else
								drawNumber((new StringBuffer()).append("").append(damages[i]).toString(), _x, _y - drawIdx, 0);
						}

					} else
					{
						hpIdx = 0;
					}
				} else
				if(deadCount > 0 && deIdx2 < 8)
				{
					// Defeated units spin before they are removed
					deIdx2++;
					// Defeated units turn a quarter step per frame for eight frames; on the last
					// one they are removed from the battle.
					for(int i = 0; i < deadCount; i++)
					{
						BaseItem m;
						if((m = dead[i]).dir == 3)
							m.setDirection(1);
						else
						if(m.dir == 1)
							m.setDirection(2);
						else
						if(m.dir == 2)
							m.setDirection(0);
						else
						if(m.dir == 0)
							m.setDirection(3);
						// A fallen member is marked -127 in deployed and keeps 1 HP; a fallen
						// enemy empties its slot, and the last one clears inBattle.
						if(deIdx2 == 8)
						{
							if(dead[i] instanceof Actor)
							{
								activeCount--;
								for(int j = 0; j < memberCount; j++)
								{
									if(members[j] != dead[i])
										continue;
									deployed[j] = -127;
									break;
								}

								dead[i].hp = 1;
							} else
							{
								for(int j = 0; j < enemies.length; j++)
								{
									if(enemies[j] != dead[i])
										continue;
									enemies[j] = null;
									break;
								}

								baseTime--;
								if(baseTime == 0)
									inBattle = false;
							}
							BaseItem.unregister(dead[i]);
						}
					}

					pause(40L);
				} else
				{
					skip = false;
				}
			}
			screen2.flushGraphics();
			pause(20L);
		}

		// endSession clears selected, so the attacker is kept for the messages that follow.
		BaseItem recoverM = selected;
		endSession();
		skill.reset();
		if(plusMessage != null)
			showPrompt(plusMessage, (byte)0, (byte)-1, true, true, true);
		// Level-ups are checked only for party members, after the messages about training.
		if((recoverM instanceof Actor) && advanceGrowth(recoverM))
			showPrompt((new StringBuffer()).append(recoverM.name).append("").append(recoverM.stats[0]).append("").toString(), (byte)0, (byte)-1, true, true, true);
	}

	/**
	 * Wait recovery: 5 HP and 5 MP, capped at the maximums.
	 */
	private static void regenerate(BaseItem mate)
	{
		mate.hp += 5;
		mate.mp += 5;
		if(mate.hp > mate.maxHp)
			mate.hp = mate.maxHp;
		if(mate.mp > mate.maxMp)
			mate.mp = mate.maxMp;
	}

	/**
	 * Walks a unit along a path of tile steps, tracing one back from the reach grid when no path
	 * is given. Each step waits until the unit's state returns to 0, redrawing every 20 ms; flag
	 * makes it call tryMove every frame.
	 */
	private void moveAlong(byte area[][], BaseItem mate, byte comeX, byte comeY, PathFinder pf, Vector path, boolean flag)
	{
		if(path == null && pf != null)
			path = pf.traceBack(area, (byte)mate.tileX, (byte)mate.tileY, comeX, comeY);
		int size = path.size();
		for(int i = 0; i < size; i++)
		{
			byte point[];
			if((point = (byte[])path.elementAt(i))[0] == mate.tileX && point[1] == mate.tileY)
				continue;
			mate.beginWalk(directionOf((byte)mate.tileX, (byte)mate.tileY, point[0], point[1]));
			while(mate.state != 0)
			{
				pause(20L);
				if(flag)
					mate.tryMove();
				paint2(graphics);
				screen2.flushGraphics();
			}

		}

		mate.state = 0;
		mate.startLoop();
		pause(20L);
	}

	/**
	 * Step direction between two tiles: 3 up, 2 down, 1 left, 0 right. Same tiles give 2, and
	 * diagonal steps fall back to 3.
	 */
	private static int directionOf(int x1, int y1, int x2, int y2)
	{
		if(x1 == x2)
		{
			if(y1 > y2)
				return 3;
			else
				return 2;
		}
		if(y1 == y2)
		{
			if(x1 > x2)
				return 1;
			else
				return 0;
		} else
		{
			return 3;
		}
	}

	/**
	 * Ends the selected unit's turn: state 3 marks it acted, the overlays and label go, and
	 * selected is cleared so handleKey picks the next unit.
	 */
	private void endSession()
	{
		selected.state = 3;
		selected.setOverlay(null);
		map.setOverlay(null);
		selected.setLabelVisible(false);
		selected.frozen = true;
		selected = null;
		screen2.closeWidget();
	}

	/**
	 * Main key handler. In battle it runs the jumper group, picks the next unit when none is
	 * selected, and either plays an enemy turn or gives the key to the selected member. On the
	 * field it starts a pending battle or opens the menus, and otherwise moves the leader.
	 */
	public final void handleKey(int key) {
		if (inBattle) {
			CommandScript.runGroup((byte) 2);
			if (selected == null) {
				BaseItem baseitem;
				// No unit is picked once either side is empty.
				if (baseTime != 0 && activeCount != 0) {
					updateTimer();
					BaseItem baseitem2 = null;
					// The next unit is the one with the highest stats[3] that has not yet acted.
					// Ties keep the earlier unit, and members are checked before enemies, so a
					// member wins a tie with an enemy.
					for (int i1 = 0; i1 < deployed.length; i1++) {
						if (deployed[i1] == 1
								&& members[i1].state != 3
								&& (baseitem2 == null || baseitem2.stats[3] < members[i1].stats[3]))
							baseitem2 = members[i1];
					}

					for (int j1 = 0; j1 < enemies.length; j1++)
						if (enemies[j1] != null
								&& enemies[j1].state != 3
								&& (baseitem2 == null || baseitem2.stats[3] < enemies[j1].stats[3]))
							baseitem2 = enemies[j1];

					if (baseitem2 == null)
						System.out.println("r=null");
					baseitem = baseitem2;
				} else {
					baseitem = null;
				}
				selected = baseitem;
				if (selected != null) {
					scrollTo(selected, 8);
					BaseItem baseitem1 = selected;
					// A stunned unit shows a +0 heal marker, loses one stun tick, drops its stun
					// type at 0 and keeps at least 1 HP.
					if (baseitem1.stunTicks > 0) {
						addHp(0);
						baseitem1.stunTicks--;
						if (baseitem1.stunTicks == 0)
							baseitem1.stunType = 0;
						if (baseitem1.hp < 0)
							baseitem1.hp = 1;
					}
					selected.frozen = false;
					actedCount++;
					// Enemy turn: the reach grid is shown for one second before the enemy moves.
					if (selected instanceof Enemy) {
						selected.setLabelVisible(true);
						paint2(graphics);
						screen2.flushGraphics();
						pause(20L);
						int moveRange = selected.stats[3] / 10;
						byte[][] cells = new byte[map.mapHeight][map.mapWidth];
						// Buffer for the reachable cells, sized moveRange squared times four; for
						// range 3 that is 36 entries.
						byte[][] reachable = new byte[moveRange * moveRange << 2][2];
						pathFinder.fillGrid(1);
						int reachCount = pathFinder.spread(cells, (byte) selected.tileX,
								(byte) selected.tileY, moveRange, 4, 0, reachable);
						map.setOverlay(cells);
						selected.setOverlay(cells);
						paint2(graphics);
						screen2.flushGraphics();
						pause(1000L);
						boolean flag1 = false;
						byte abyte0[] = null;
						SkillData skilldata = SkillData.forId(selected.ids[0]);
						// An enemy with 10 or more HP and enough MP for its first skill looks for
						// a reachable cell from which an opposing unit lies within the skill's
						// range in a straight line.
						if (selected.hp >= 10
								&& selected.mp >= skilldata.values[selected.levels[0] - 1]) {
							for (int k2 = 0; k2 < reachCount; k2++) {
								BaseItem attacker = selected;
								byte cellX = reachable[k2][0];
								byte cellY = reachable[k2][1];
								byte reach = skilldata.ranges[selected.levels[0] - 1];
								byte[] found;
								// look for an opposing unit within reach in each of the four directions
								search: {
									// Only an empty cell or the enemy's own cell may serve as a
									// firing position.
									BaseItem occupant = BaseItem.grid[cellY][cellX];
									if (occupant == null || occupant == attacker) {
										for (int step = 0; step < reach; step++) {
											byte ty = (byte) (cellY - (step + 1));
											BaseItem other;
											if (ty >= 0 && (other = BaseItem.grid[ty][cellX]) != null
													&& other.kind != attacker.kind) {
												found = new byte[]{cellX, ty, -1, 3};
												break search;
											}
										}
										for (int step = 0; step < reach; step++) {
											byte ty = (byte) (cellY + (step + 1));
											BaseItem other;
											if (ty < map.mapHeight && (other = BaseItem.grid[ty][cellX]) != null
													&& other.kind != attacker.kind) {
												found = new byte[]{cellX, ty, -1, 2};
												break search;
											}
										}
										for (int step = 0; step < reach; step++) {
											byte tx = (byte) (cellX - (step + 1));
											BaseItem other;
											if (tx >= 0 && (other = BaseItem.grid[cellY][tx]) != null
													&& other.kind != attacker.kind) {
												found = new byte[]{tx, cellY, -1, 1};
												break search;
											}
										}
										for (int step = 0; step < reach; step++) {
											byte tx = (byte) (cellX + (step + 1));
											BaseItem other;
											if (tx < map.mapWidth && (other = BaseItem.grid[cellY][tx]) != null
													&& other.kind != attacker.kind) {
												found = new byte[]{tx, cellY, -1, 0};
												break search;
											}
										}
									}
									// The break statements above leave this block before this
									// line, so a found target keeps its {x, y, -1, facing} array.
									found = null;
								}
								abyte0 = found;
								// The enemy walks to the first qualifying cell, in the order the
								// reach buffer lists them.
								if (found != null) {
									moveAlong(cells, selected, reachable[k2][0], reachable[k2][1],
											pathFinder, null, true);
									flag1 = true;
									break;
								}
							}
							// no target in reach: step towards the nearest party member
							if (!flag1 && selected.active) {
								// With no target in reach, an active enemy moves to the free cell
								// closest to any deployed member by squared distance; only
								// distances under 98 are taken.
								int bestDist = 98;
								byte bestIndex = -1;
								for (byte k2 = 0; k2 < reachCount; k2++)
									if (BaseItem.grid[reachable[k2][1]][reachable[k2][0]] == null) {
										for (int l2 = 0; l2 < memberCount; l2++)
											if (deployed[l2] == 1) {
												byte byte1 = (byte) members[l2].tileX;
												byte byte2 = (byte) members[l2].tileY;
												int k3 = (byte1 - reachable[k2][0])
														* (byte1 - reachable[k2][0])
														+ (byte2 - reachable[k2][1])
														* (byte2 - reachable[k2][1]);
												if (bestDist > k3) {
													bestDist = k3;
													bestIndex = k2;
												}
											}
									}

								if (bestIndex != -1)
									moveAlong(cells, selected, reachable[bestIndex][0],
											reachable[bestIndex][1], pathFinder, null, true);
							}
							map.setOverlay((byte[][]) null);
							selected.setOverlay((byte[][]) null);
							// After moving, the enemy faces the target and attacks with its first
							// skill.
							if (flag1) {
								selected.setDirection(abyte0[3]);
								runBattle(selected.ids[0]);
							}
						} else {
							// move as far away from the party as possible
							int j2 = 2;
							// A weak enemy moves to the free cell farthest from the party, and
							// only if that squared distance is over 2, then recovers 5 HP and 5
							// MP.
							byte byte0 = -1;
							for (byte k2 = 0; k2 < reachCount; k2++)
								if (BaseItem.grid[reachable[k2][1]][reachable[k2][0]] == null) {
									for (int l2 = 0; l2 < memberCount; l2++)
										if (deployed[l2] == 1) {
											byte byte1 = (byte) members[l2].tileX;
											byte byte2 = (byte) members[l2].tileY;
											int k3 = (byte1 - reachable[k2][0])
													* (byte1 - reachable[k2][0])
													+ (byte2 - reachable[k2][1])
													* (byte2 - reachable[k2][1]);
											if (j2 < k3) {
												j2 = k3;
												byte0 = k2;
											}
										}

								}

							if (byte0 != -1)
								moveAlong(cells, selected, reachable[byte0][0],
										reachable[byte0][1], pathFinder, null, true);
							regenerate(selected);
						}
					} else {
						// A member's turn starts with the action menu.
						selected.setLabelVisible(true);
						attachPainter((Actor) selected);
					}
				}
			} else if (selected != null) {
				// An enemy still selected here has finished its turn and is closed off.
				if (selected instanceof Enemy) {
					selected.state = 3;
					selected.setLabelVisible(false);
					selected.frozen = true;
					selected = null;
				} else if (key != 32 && key != 16) {
					// Key 64 cancels a move and puts the unit back on its saved tile and facing
					// before reopening the menu.
					if (key == 64) {
						BaseItem.moveTo(selected, moveX, moveY);
						selected.updateFrame();
						selected.setDirection(fadeLevel);
						selected.state = 0;
						selected.setOverlay((byte[][]) null);
						map.setOverlay((byte[][]) null);
						if (actionMenu == null) {
							scrollTo(selected, 6);
							attachPainter((Actor) selected);
						} else {
							scrollTo(selected, 6);
							screen2.addWidget(actionMenu);
						}
					} else {
						((Actor) selected).update(key);
					}
				} else {
					// Confirming a destination only works when no other unit shares the tile;
					// state 2 then reopens the menu without the move command.
					BaseItem baseitem3 = BaseItem.grid[selected.tileY][selected.tileX];
					if (baseitem3.next == null) {
						selected.state = 2;
						attachPainter((Actor) selected);
					}
				}
			}
			paint2(graphics);
			return;
		}
		// A battle recorded by the first startBattle call starts on the next key.
		if (invincible) {
			startBattle(damage);
			invincible = false;
			return;
		}
		// Key 32 opens the main menu, key 64 the store menu, and key 48 goes straight to the store
		// list.
		if (key == 32) {
			runSelectMenu();
		} else if (key == 64) {
			byte abyte1[] = {
				49, 61, 63
			};
			String as[] = getLabels(abyte1);
			ChoiceList choicelist = new ChoiceList((width >> 1) + (width >> 2), as.length, null,
					as, null, abyte1, screen2);
			choicelist.setSelectedIndex(0);
			choicelist.setAnchor((byte) 0, (byte) 1);
			byte byte3 = ChoiceList.runSelector(true, choicelist, screen2);
			itemCursor = choicelist.getSelectedIndex();
			if (byte3 != -1)
				handleMenuAction(byte3);
			else
				itemCursor = 0;
		} else if (key == 48) {
			handleMenuAction((byte) 49);
		} else {
			members[activeIndex].update(key);
		}
		// Map scripts run after each field key so jumpers and events react to the new position.
		CommandScript.runGroup((byte) 2);
		paint2(graphics);
	}

	/**
	 * Redraws the frame into the given graphics without flushing. The map and units are drawn only
	 * while drawing is enabled, and pending messages are drawn on top.
	 */
	public final void paint2(Graphics graphics1) {
		graphics1.setColor(0);
		graphics1.fillRect(0, 0, width, height);
		if (direction == 0) {
			BaseItem.updateAll();
			map.draw(graphics1);
			TileMap tilemap = map;
			// advance the animated tiles every 500 ms
			if (tilemap.animFrames != null) {
				// Before the splash stage ends currentTime returns 0, so the tiles do not animate.
				long tick = currentTime();
				if (tick - tilemap.lastTick >= 500L) {
					int j1 = tilemap.animFrames.length;
					for (int k1 = 0; k1 < j1; k1++) {
						byte l1 = tilemap.animTable[k1][0];
						// Each animated tile slot shows its current frame, then the frame index
						// moves on and wraps at the count stored in animTable.
						tilemap.tileImages[ByteCodec.toUnsigned(tilemap.animTable[k1][2])] = tilemap.animFrames[k1][l1];
						byte next = (byte) (l1 + 1);
						if (next >= tilemap.animTable[k1][1])
							next = 0;
						tilemap.animTable[k1][0] = next;
					}

					tilemap.lastTick = tick;
				}
			}
			graphics1.setColor(0);
		}
		if (dirty) {
			graphics1.setClip(0, 0, width, height);
			messageView.paintContent(graphics1);
			dirty = messageView.hasLines();
		}
	}

	/**
	 * Loading screen: a tip plus a progress bar of value over max. The tip is wrapped again only
	 * when panelId changes and at least 5 seconds have passed. For a 240-pixel screen the bar is
	 * 232 wide, and value 5 of 10 fills 116 pixels.
	 */
	final void drawInfoPanel(int panelId, int value, int max) {
		if (panelId != cursor2 && currentTime() - infoTime >= 5000L) {
			Vector vector = new Vector();
			String as[] = {
				"\u5df2\u7ecf\u88c5\u5907\u4e0a\u7684\u7269\u54c1\u663e\u793a\u5728\u4eba\u7269\u5c5e\u6027\u9875,\u4e0d\u663e\u793a\u5728\u7269\u54c1\u680f",
				"\u6b66\u529f\u53ca\u6b66\u5668\u7c7b\u578b\u5206\u4e3a\u5200\u5251,\u68cd\u68d2,\u65a7\u9524\u4e09\u5927\u7c7b",
				"\u5f53\u4f7f\u7528\u7684\u6b66\u529f\u548c\u88c5\u5907\u6b66\u5668\u7c7b\u578b\u76f8\u540c\u65f6,\u653b\u51fb\u6548\u679c\u4f1a\u5927\u5927\u63d0\u9ad8",
				"\u521a\u5f00\u59cb\u4fee\u70bc\u7684\u6b66\u529f\u5e76\u4e0d\u80fd\u7acb\u5373\u4f7f\u7528,\u9700\u8981\u4fee\u70bc\u52301\u5c42\u624d\u80fd\u4f7f\u7528",
				"\u4e0d\u7ba1\u4f7f\u7528\u4ec0\u4e48\u6b66\u529f\u8fdb\u884c\u653b\u51fb,\u53ea\u6709\u5f53\u524d\u6240\u4fee\u70bc\u7684\u6b66\u529f\u7ecf\u9a8c\u53ef\u4ee5\u589e\u52a0",
				"\u7269\u54c1\u4e0d\u80fd\u5356,\u53ea\u80fd\u6254",
				"\u6ce8\u610f\u89c2\u5bdf\u6bcf\u4e2a\u961f\u5458\u662f\u5426\u90fd\u6709\u4fee\u70bc\u6280\u80fd\u548c\u88c5\u5907\u6b66\u5668\u9632\u5177",
				"\u6218\u6597\u4e2d\u9009\u62e9\u5f85\u673a,\u6bcf\u56de\u5408\u53ef\u6062\u590d\u5c11\u91cfHP\u548cSP",
				"\u6ce8\u610f\u89c2\u5bdf\u6bcf\u4e2a\u961f\u5458\u662f\u5426\u90fd\u6709\u4fee\u70bc\u6280\u80fd\u548c\u88c5\u5907\u6b66\u5668\u9632\u5177",
				"\u7528\u6bd2\u53ef\u4ee5\u51cf\u5c11\u654c\u4eba\u8840\u91cf\uff0c\u4f46\u4e0d\u80fd\u6740\u6b7b\u4ed6\u4eec"
			};
			Screen2.wrapText(vector, as[panelId], width - 4);
			infoLines = new String[vector.size()];
			for (int i = 0; i < infoLines.length; i++)
				infoLines[i] = (String) vector.elementAt(i);

			cursor2 = (byte) panelId;
			infoTime = currentTime();
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		int j = height - Screen2.fontHeight;
		int k = width - 8;
		graphics.setColor(16777215);
		int l = j - 4;
		// Lines are drawn upwards from just above the bar, last line first.
		for (int i1 = infoLines.length - 1; i1 >= 0; i1--) {
			graphics.drawString(infoLines[i1], 4, l, 36);
			l -= Screen2.fontHeight + 1;
		}

		graphics.setColor(298556);
		graphics.fillRect(4, j, k, 6);
		int j1 = (value * k) / max;
		graphics.setColor(13955732);
		graphics.fillRect(5, j + 1, j1 - 2, 4);
		screen2.flushGraphics();
	}

	/**
	 * Draws text from the digit strip num.png, laid out as 12 columns (0-9, plus, minus) by 3
	 * rows, with k choosing the row. A '/' is drawn with the font, and other characters are
	 * skipped. Returns the width drawn, so "12" with 5-pixel digits returns 10.
	 */
	final int drawNumber(String s, int i, int j, int k) {
		if (buffer == null) {
			buffer = Screen2.loadImage("/num.png");
			digitWidth = buffer.getWidth() / 12;
			digitHeight = buffer.getHeight() / 3;
		}
		int k1 = i;
		int j1 = s.length();
		int i2 = k * digitHeight;
		for (int j2 = 0; j2 < j1; j2++) {
			char c = s.charAt(j2);
			int k2;
			if (c >= '0' && c <= '9')
				k2 = (c - 48) * digitWidth;
			else if (c == '+')
				k2 = digitWidth * 10;
			else if (c == '-')
				k2 = digitWidth * 11;
			else if (c == '/') {
				graphics.setClip(i, j, 32, 32);
				int l2 = graphics.getColor();
				graphics.setColor(0);
				graphics.drawChar(c, i, j + (digitHeight - Screen2.fontHeight >> 1), 20);
				i += Screen2.font.charWidth(c);
				graphics.setColor(l2);
				continue;
			} else {
				continue;
			}
			graphics.setClip(i, j, digitWidth, digitHeight);
			graphics.drawImage(buffer, i - k2, j - i2, 20);
			i += digitWidth;
		}

		graphics.setClip(0, 0, width, height);
		return i - k1;
	}

	/**
	 * Fades the screen out: phase 0 resets the step, phase 1 grows black rectangles with drawWipe
	 * until they cover every cell, and the screen is left black with the phase reset to 0 for the
	 * next fade.
	 */
	private void fadeIn(Graphics graphics1) {
		do {
			if (fadePhase >= 3)
				break;
			paint2(graphics1);
			switch (fadePhase) {
				case 0:
					fadeStep = 0;
					fadePhase = 1;
					break;

				case 1:
					if (drawWipe(graphics1, width, height, 9, 6, 0, 20, true)) {
						fadePhase = 3;
						fadeStep = 0;
						graphics1.setColor(0);
						graphics1.fillRect(0, 0, width, height);
					}
					break;

				case 2:
					fadePhase = 3;
					break;
			}
			fadeStep++;
			screen2.flushGraphics();
			pause(20L);
		} while (true);
		fadeStep = 0;
		fadePhase = 0;
		graphics1.setColor(0);
		graphics1.fillRect(0, 0, width, height);
	}

	/**
	 * Fades the screen in by shrinking the black rectangles over the freshly painted map; outside
	 * battle the map caption is framed in the centre during the fade.
	 */
	private void fadeOut(Graphics graphics1) {
		do {
			if (fadePhase >= 3)
				break;
			switch (fadePhase) {
				case 0:
					fadeStep = 0;
					fadePhase = 1;
					break;

				case 1:
					paint2(graphics1);
					fadePhase = 2;
					fadeStep = 0;
					graphics1.setColor(0);
					graphics1.fillRect(0, 0, width, height);
					break;

				case 2:
					paint2(graphics1);
					if (drawWipe(graphics1, width, height, 9, 6, 0, 20, false))
						fadePhase = 3;
					break;
			}
			if (!inBattle) {
				int j = width >> 1;
				int k = height >> 1;
				Widget.paintFrame(j - 60, k - 35, 120, 70, graphics1);
				graphics1.setColor(0);
				graphics1.drawString(map.label, j, k - Screen2.fontBaseline, 17);
			}
			fadeStep++;
			screen2.flushGraphics();
			pause(20L);
		} while (true);
		fadeStep = 0;
		fadePhase = 0;
	}

	/**
	 * Fills a 6 by 9 grid of cells with a rectangle that grows from each cell's centre (fadeIn) or
	 * shrinks towards it, by cell/40 pixels (at least 1) per fadeStep. On 240 by 320 the cells are
	 * 40 by 35 with steps of 1, so growing ends when fadeStep reaches 20. Returns true when the
	 * wipe is complete.
	 */
	private static boolean drawWipe(Graphics graphics1, int screenW, int screenH, int cols,
			int rows, int cellCols, int cellRows, boolean fadeIn) {
		graphics1.setColor(0);
		int cellW = screenW / 6;
		int cellH = screenH / 9;
		int stepX = cellW / 40;
		int stepY = cellH / 40;
		if (stepX < 1)
			stepX = 1;
		if (stepY < 1)
			stepY = 1;
		int startX = 0;
		int startY = 0;
		int rectW = 0;
		int rectH = 0;
		if (fadeIn) {
			startX = cellW / 2 - fadeStep * stepX;
			startY = cellH / 2 - fadeStep * stepY;
			rectW = 2 * fadeStep * stepX;
			rectH = 2 * fadeStep * stepY;
			if (startX <= 0 && startY <= 0)
				return true;
		} else {
			startX = fadeStep * stepX;
			startY = fadeStep * stepY;
			rectW = cellW - 2 * fadeStep * stepX;
			rectH = cellH - 2 * fadeStep * stepY;
			if (rectW <= 0 && rectH <= 0)
				return true;
		}
		for (int r = 0; r < 9; r++) {
			for (int c = 0; c < 6; c++)
				graphics1.fillRect(startX + c * cellW, startY + r * cellH, rectW, rectH);

		}

		return false;
	}

	/**
	 * Builds the command menu for a party member: move appears only while the member has not moved
	 * (state 0), followed by attack and fixed codes for items, status, options, wait, battle shop
	 * and store. It is anchored at the bottom right and sized from the last caption plus 34
	 * pixels.
	 */
	private void attachPainter(Actor actor) {
		Vector vector = new Vector();
		if (actor.state == 0)
			vector.addElement(new Byte((byte) 38));
		vector.addElement(new Byte((byte) 39));
		int i = vector.size() + 6;
		byte abyte0[] = new byte[i];
		int j;
		for (j = 0; j < vector.size(); j++)
			abyte0[j] = ((Byte) vector.elementAt(j)).byteValue();

		abyte0[j++] = 42;
		abyte0[j++] = 43;
		abyte0[j++] = 48;
		abyte0[j++] = 44;
		abyte0[j++] = 62;
		abyte0[j] = 49;
		String as[] = getLabels(abyte0);
		int k = Screen2.font.stringWidth(as[i - 1]);
		k += 4;
		k += 30;
		actionMenu = new ChoiceList(k, as.length, null, as, null, abyte0, screen2);
		actionMenu.setListener(this);
		if (actor.state == 0)
			actionMenu.setAnchor((byte) 0, (byte) -1);
		else
			actionMenu.setAnchor((byte) 0, (byte) 1);
		actionMenu.setPosition(width - actionMenu.getWidth2(), height - actionMenu.getHeight2());
		screen2.addWidget(actionMenu);
	}

	/**
	 * Names and ids of the filled party slots, in slot order; the team and skill menus pair them
	 * by index.
	 */
	final String[] getNames() {
		String as[] = new String[memberCount];
		for (int i = 0; i < memberCount; i++)
			as[i] = members[i].name;

		return as;
	}

	final byte[] getCounts() {
		byte abyte0[] = new byte[memberCount];
		for (int i = 0; i < memberCount; i++)
			abyte0[i] = (byte) members[i].id;

		return abyte0;
	}

	/**
	 * Ids of owned items of one type in ascending id order, the same order showItemMenu lists
	 * their names in, so names and ids line up.
	 */
	private byte[] collectItemIds(byte byte0) {
		Vector vector = new Vector();
		for (int i = 0; i < 128; i++) {
			if (counters[i] == 0)
				continue;
			ShopItem shopitem = ShopItem.forId((byte) i);
			if (shopitem != null && shopitem.type == byte0)
				vector.addElement(new Byte((byte) i));
		}

		byte abyte0[] = new byte[vector.size()];
		for (int j = 0; j < vector.size(); j++)
			abyte0[j] = ((Byte) vector.elementAt(j)).byteValue();

		return abyte0;
	}

	/**
	 * Inventory: on the field a category is chosen first (cancel returns to the main menu); in
	 * battle category 0 is used directly.
	 */
	private void showItemMenu() {
		byte byte0 = 0;
		if (!inBattle) {
			byte abyte0[] = {
				0, 1, 2, 3, 4
			};
			ChoiceList choicelist = new ChoiceList((width >> 1) + (width >> 2), abyte0.length + 1,
					"\u67e5\u770b\u7269\u54c1", ShopItem.names, null, abyte0, screen2);
			choicelist.setAnchor((byte) 0, (byte) 1);
			choicelist.setSelectedIndex(itemSelection);
			byte0 = ChoiceList.runSelector(true, choicelist, screen2);
			itemSelection = choicelist.getSelectedIndex();
			if (byte0 == -1) {
				itemSelection = 0;
				if (!inBattle)
					runSelectMenu();
				return;
			}
		}
		commandBar = new ItemMenu(byte0, this, screen2);
		// names of the owned items of the chosen type
		Vector vector = new Vector();
		for (int i = 0; i < 128; i++) {
			if (counters[i] == 0)
				continue;
			ShopItem shopitem = ShopItem.forId((byte) i);
			if (shopitem != null && shopitem.type == byte0)
				vector.addElement(shopitem.name);
		}
		String as[] = new String[vector.size()];
		vector.copyInto(as);
		commandBar.setItems(as, collectItemIds(byte0));
		commandBar.title = ShopItem.names[byte0];
		commandBar.setListener(this);
		screen2.addWidget(commandBar);
	}

	/**
	 * Party member with the given id, or null when none matches or the check fails.
	 */
	private BaseItem findMember(int id) {
		// integrity check
		if (checkKeyB != hashString(stringTable[16]) - checkOffset) {
			return null;
		}
		for (int index = 0; index < memberCount; index++) {
			if (members[index].id == id) {
				return members[index];
			}
		}
		return null;
	}

	/**
	 * Skill overview: picks a member, then lists each skill with its level and the skill in
	 * training with its progress out of 100. Cancelling returns to the main menu.
	 */
	private void startTraining() {
		String[] names = new String[9];
		byte[] counts = new byte[9];
		String[] memberNames = getNames();
		byte[] memberCounts = getCounts();

		for (int index = 0; index < 9; ++index) {
			if (index < memberNames.length) {
				names[index] = memberNames[index];
				counts[index] = memberCounts[index];
			} else {
				names[index] = "-";
				counts[index] = -1;
			}
		}

		ChoiceList list;
		(list = new ChoiceList((width >> 1) + (width >> 2), names.length + 1, "查看人物武功", names, null, counts, screen2)).setAnchor((byte)0, (byte)1);
		list.setSelectedIndex(skillMenuIndex);
		byte selected = ChoiceList.runSelector(true, list, screen2);
		skillMenuIndex = list.getSelectedIndex();
		if (selected != -1) {
			BaseItem member = findMember(selected);
			skillScene = new DetailForm(this, screen2);
			skillScene.setAnchor((byte)-1, (byte)1);
			skillScene.setListener(this);
			skillScene.title = member.name;
			loadEntityResources(member, SkillData.loadSkills(), false);
			String[] skillNames = new String[member.ids.length];
			String[] skillLevels = new String[member.ids.length];

			for (int index = 0; index < member.ids.length; ++index) {
				if (member.ids[index] != 0) {
					skillNames[index] = SkillData.forId(member.ids[index]).name;
					skillLevels[index] = new StringBuffer().append(member.levels[index]).append("层").toString();
				} else {
					skillNames[index] = "-";
					skillLevels[index] = "";
				}
			}

			String status;
			if (member.learning != 0) {
				SkillData skill = SkillData.forId(member.learning);
				status = new StringBuffer().append("正在修炼：\n  ").append(skill.name).append(" ").append(member.learnLevel + 1).append("层  ").append(member.learnProgress).append("/100").toString();
			} else {
				status = new StringBuffer().append("正在修炼：\n  ").append("无").toString();
			}

			skillScene.skillNames = skillNames;
			skillScene.skillLevels = skillLevels;
			skillScene.scrollOffset = 0;
			Vector lines = new Vector();
			Screen2.wrapText(lines, status, skillScene.getWidth2() - 2 - 12);
			skillScene.trainingLines = new String[lines.size()];
			lines.copyInto(skillScene.trainingLines);
			screen2.addWidget(skillScene);
			return;
		}
		skillMenuIndex = 0;
		runSelectMenu();
	}

	/**
	 * Removes a member by id after confirmation, with a farewell line. The member's gear goes back
	 * to the inventory, the member is kept in cache for a later addMember, and later slots shift
	 * down, so A, B, C, D without B becomes A, C, D. Id 0 is refused.
	 */
	private void dismissMember(byte memberId) {
		if (memberId == 0) {
			showPrompt("不是吧,连我你也想T?", (byte)0, (byte)-1, true, true, true);
		} else {
			for (int index = 1; index < memberCount; ++index) {
				if (ids[index] == memberId) {
					if (showPrompt(new StringBuffer().append("你确定要请\"").append(members[index].name).append("\"离开队伍吗?").toString(), (byte)0, (byte)1, true, false, true) == 0) {
						drawDialog(0, new StringBuffer().append(members[index].name).append(",你先回去吧,过一段时间我再回去找你!").toString(), (byte)0);
						unequipSlot(memberId, (byte)1);
						unequipSlot(memberId, (byte)2);
						unequipSlot(memberId, (byte)3);
						if (cache == null) {
							cache = new Hashtable();
						}

						cache.put(new Byte(ids[index]), members[index]);
						members[index] = null;
						ids[index] = -127;
						// close the gap left in the party arrays
						int target = index;

						for (int source = index + 1; source < memberCount; ++source) {
							if (members[source] != null) {
								members[target] = members[source];
								ids[target] = ids[source];
								members[source] = null;
								ids[source] = -127;
								++target;
							}
						}

						--memberCount;
						return;
					}

					return;
				}
			}

		}
	}

	/**
	 * Applies an item: in battle to the selected unit, on the field to the member with memberId.
	 * Type 0 heals and ends a battle turn, types 1 and 2 are equipped when canEquip allows, and
	 * type 3 starts training. An item whose count reaches 0 is removed from the list.
	 */
	final void useItem(byte itemId, byte memberId) {
		byte index = 0;
		BaseItem user = null;
		if (inBattle) {
			for (byte k = 0; k < memberCount; ++k) {
				if (selected == members[k]) {
					index = k;
					break;
				}
			}

			user = selected;
		} else {
			for (byte k = 0; k < memberCount; ++k) {
				if (members[k].id == memberId) {
					index = k;
					user = members[k];
					break;
				}
			}
		}

		byte savedIndex = activeIndex;
		activeIndex = index;
		ShopItem item = ShopItem.forId(itemId);
		// addHp and addMp pick their target through targetIndex outside battle.
		targetIndex = index;
		switch(item.type) {
			case 0:
				screen2.closeWidget();
				useCounter(itemId, 1);
				if (item.hpBonus != 0) {
					if (inBattle) {
						screen2.closeWidget();
						actionMenu = null;
					}

					addHp(item.hpBonus);
				}

				if (item.mpBonus != 0) {
					if (inBattle) {
						if (actionMenu != null) {
							screen2.closeWidget();
							actionMenu = null;
						}

						addMp(item.mpBonus);
					} else {
						addMp(item.mpBonus);
					}
				}

				if (!inBattle) {
					screen2.addWidget(commandBar);
				} else {
					endSession();
				}

				if (counters[itemId] == 0) {
					commandBar.removeItem();
				}
				break;
			case 1:
			case 2:
				if (item.canEquip(user)) {
					equipItem(user.id, itemId);
					if (counters[itemId] == 0) {
						commandBar.removeItem();
					}

					showPrompt(new StringBuffer().append(user.name).append("已经装备了").append(item.name).toString(), (byte)0, (byte)-1, true, true, true);
				} else {
					showPrompt(new StringBuffer().append(user.name).append("没有达到装备").append(item.name).append("的条件！").toString(), (byte)0, (byte)-1, false, false, true);
				}
				break;
			case 3:
				equipItem(user.id, itemId);
				if (counters[itemId] == 0) {
					commandBar.removeItem();
				}

				showPrompt(new StringBuffer().append("#r").append(user.name).append("#开始修炼#r").append(item.name).append("#").toString(), (byte)0, (byte)-1, true, true, true);
				break;
			default:
				break;
		}

		activeIndex = savedIndex;
	}

	/**
	 * True only while busy is set and the active member stands on the tile.
	 */
	public final boolean isLeaderAt(int x, int y) {
		return busy && members[activeIndex].tileX == x && members[activeIndex].tileY == y;
	}

	public final boolean isTalkTarget(byte roleId) {
		StatusEffect role;
		if ((role = (StatusEffect)BaseItem.findById(roleId)) != null) {
			return members[activeIndex].interactTarget == role;
		}
		return false;
	}

	public static boolean askConfirm(String text) {
		return showPrompt(text, (byte)0, (byte)1, false, false, true) == 0;
	}

	public final boolean isFlagSet(int index, byte value) {
		return tileData[index] == value;
	}

	public final boolean isInParty(byte memberId) {
		for (int index = 0; index < memberCount; ++index) {
			if (ids[index] == memberId) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A role that no longer exists counts as at or below the value.
	 */
	public static boolean isRoleHpAtMost(byte roleId, byte value) {
		BaseItem role;
		if ((role = BaseItem.findById(roleId)) == null) {
			return true;
		}
		return role.hp <= value;
	}

	/**
	 * Kind 0 asks whether every deployed member has fallen, any other kind whether every enemy
	 * has.
	 */
	public final boolean isCountZero(byte kind) {
		if (kind == 0) {
			return activeCount == 0;
		} else {
			return baseTime == 0;
		}
	}

	public static boolean isRoleFacing(byte roleId, byte facing) {
		BaseItem role;
		return (role = BaseItem.findById(roleId)).dir == facing;
	}

	public final boolean isFlagBelow(int index, byte value) {
		return tileData[index] < value;
	}

	/**
	 * Collects a reward from the tile in front of member 0 once. The key packs level, encoded x
	 * and y, and kind; an existing kind 1 or 2 record for the tile blocks a second collection.
	 * Kind 1 also replaces the tile. Every path returns false.
	 */
	public final boolean collectInFront(int x, int y, byte kind, short itemId, int amount) {
		int frontX = members[0].tileX;
		int frontY = members[0].tileY;
		int facing;
		if ((facing = members[0].dir) == 3) {
			--frontY;
			if (frontY < 0) {
				return false;
			}
		} else if (facing == 2) {
			++frontY;
			if (frontY >= map.mapHeight) {
				return false;
			}
		} else if (facing == 1) {
			--frontX;
			if (frontX < 0) {
				return false;
			}
		} else if (facing == 0) {
			++frontX;
			if (frontX >= map.mapWidth) {
				return false;
			}
		}

		if (x == frontX && y == frontY) {
			// record key: level, tile x, tile y, kind
			int key = level << 24 | ByteCodec.encode(x) << 16 | ByteCodec.encode(y) << 8;
			if (items == null) {
				items = new int[1];
				items[0] = key | kind;
			} else {
				int firstKind = key | 1;
				int secondKind = key | 2;

				for (int index = 0; index < items.length; ++index) {
					if (items[index] == firstKind || items[index] == secondKind) {
						return false;
					}
				}

				int[] grown = new int[items.length + 1];
				System.arraycopy(items, 0, grown, 0, items.length);
				grown[grown.length - 1] = key | kind;
				items = grown;
			}

			String prefix = "你获得";
			String message;
			if (itemId == 0) {
				money += amount;
				message = new StringBuffer().append(prefix).append("金钱").append(amount).toString();
			} else {
				ShopItem item = ShopItem.forId((byte)itemId);
				addCounter(itemId, amount);
				message = new StringBuffer().append(prefix).append(item.name).append(amount).append("个").toString();
			}

			if (kind == 1) {
				if (map.layerCount == 1) {
					map.setTile(x, y, 0, map.lastTile);
				} else {
					map.setTile(x, y, 1, map.lastTile);
				}
			}

			showPrompt(message, (byte)0, (byte)-1, false, false, true);
		}

		return false;
	}

	/**
	 * Lets a role within one tile of the idle leader be taken out of play while no item, status or
	 * skill widget is open. Mode 0 hides it for this visit through flags; other modes prepare a
	 * kind 0x11 record that showVictory stores, so the role stays gone.
	 */
	public final boolean tryEnterPosition(byte roleId, byte mode) {
		BaseItem role;
		if ((role = BaseItem.findById(roleId)) != null) {
			BaseItem leader = members[activeIndex];
			if (members[activeIndex].state == 0 && role.tileX >= leader.tileX - 1 && role.tileX <= leader.tileX + 1 && role.tileY >= leader.tileY - 1 && role.tileY <= leader.tileY + 1 && commandBar == null
					&& dialogMenu == null && skillScene == null) {
				pendingEvent = 0;
				if (mode != 0) {
					pendingEvent = level << 24;
					pendingEvent |= ByteCodec.encode(role.homeX) << 16;
					pendingEvent |= ByteCodec.encode(role.homeY) << 8;
					pendingEvent |= 0x11;
				} else {
					flags[cursor++] = roleId;
				}

				role.active = false;
				role.state = 0;
				return true;
			}
		}
		return false;
	}

	public final boolean hasCounterAtLeast(byte itemId, byte count) {
		return counters[itemId] >= count;
	}

	/**
	 * Prepares the same defeat record when the role is the leader's current interaction target.
	 */
	public final boolean tryAssignTarget(byte roleId) {
		BaseItem role;
		if ((role = (StatusEffect)BaseItem.findById(roleId)) != null && members[activeIndex].interactTarget == role) {
			pendingEvent = 0;
			pendingEvent = level << 24;
			pendingEvent |= ByteCodec.encode(role.homeX) << 16;
			pendingEvent |= ByteCodec.encode(role.homeY) << 8;
			pendingEvent |= 0x11;
			return true;
		} else {
			return false;
		}
	}

	public final boolean levelAtLeast(byte itemId, byte count) {
		return counters[itemId] >= count;
	}

	public final boolean partySizeAtLeast(byte size) {
		return memberCount >= size;
	}

	public final void showMessage(String text) {
		messageView.addMessage(text, 0);
		dirty = true;
	}

	/**
	 * Leaves any battle, fades out, frees the old map, places the leader on (x, y) with the given
	 * facing and loads the new map. The pause gives the freed map time to be collected before
	 * loading.
	 */
	public final void enterMap(byte mapId, int x, int y, byte facing) {
		if (inBattle) {
			leaveBattleMode();
		}

		mode = facing;
		screen2.removeWidgets();
		fadeIn(graphics);
		releaseResources();
		System.gc();
		pause(250L);
		members[activeIndex].tileX = x;
		members[activeIndex].tileY = y;
		members[activeIndex].setDirection(mode);
		loadMap(mapId);
		onBack();
	}

	/**
	 * Adds a scripted role; kind -1 starts it inactive.
	 */
	public static void addRole(String name, int id, byte kind, byte tileX, byte tileY, byte facing, boolean flag) {
		BaseItem role = new StatusEffect(name, id, kind, tileX, tileY, facing, flag);
		if (kind == -1) {
			role.active = false;
		}

		BaseItem.register(role);
	}

	/**
	 * Adds a role unless a defeat record (kind 17) sits on its tile on this level or it was hidden
	 * on this visit; each addition raises baseTime.
	 */
	public final void addRoleIfAbsent(String name, int id, byte kind, byte tileX, byte tileY, byte facing, boolean flag) {
		if (items != null && items.length > 0) {
			for (int index = 0; index < items.length; ++index) {
				if (items[index] >>> 24 == level && (items[index] & 0xff) == 17) {
					int recordX = ByteCodec.decode(items[index] >> 16 & 0xff);
					int recordY = ByteCodec.decode(items[index] >> 8 & 0xff);
					if (recordX == tileX && recordY == tileY) {
						return;
					}
				}
			}
		}

		for (int index = 0; index < cursor; ++index) {
			if (id == flags[index]) {
				return;
			}
		}

		StatusEffect role;
		BaseItem.register(role = new StatusEffect(name, id, kind, tileX, tileY, facing, flag));
		++baseTime;
	}

	/**
	 * Shows a text panel for a role, with its portrait and name on the left (side 0) or on the
	 * right. Key 16 closes the panel only once the text is fully shown. A missing role skips the
	 * panel but still pauses and closes the menu.
	 */
	final void drawDialog(int roleId, String text, byte side) {
		BaseItem role;
		if ((role = BaseItem.findById(roleId)) != null) {
			TextPanel panel;
			(panel = new TextPanel(screen2)).setListener(this);
			panel.setText(text, 2);
			panel.setPosition(0, height - panel.getHeight2());
			Image portrait = null;
			if (role.typeId != -1) {
				portrait = role.getFaceImage();
			}

			screen2.addWidget(panel);
			boolean running = true;
			while (running) {
				BaseItem.updateAll();
				paint2(graphics);
				int key;
				if ((key = screen2.pollKey()) == 16 && panel.isAtEnd()) {
					screen2.closeWidget();
					running = false;
				} else {
					if (portrait != null && !panel.isSliding()) {
						graphics.drawImage(portrait, side == 0 ? 0 : width - portrait.getWidth(), panel.getY(), 36);
					}

					if (side == 0) {
						Screen2.drawText(role.name, 32, panel.getY(), 16777215, 0, 33, graphics);
					} else {
						Screen2.drawText(role.name, width - 2, panel.getY(), 16777215, 0, 40, graphics);
					}

					panel.handleKey(key);
				}

				screen2.flushGraphics();
				pause(20L);
			}
		}

		pause(200L);
		onBack();
	}

	/**
	 * Restores the leader's interaction target and clears it before closing the menu.
	 */
	public final void endDialog() {
		if (members[activeIndex].interactTarget != null) {
			((StatusEffect)members[activeIndex].interactTarget).restore();
			members[activeIndex].interactTarget = null;
		}

		onBack();
	}

	final void queueItem(byte itemId) {
		if (shopQueue == null) {
			shopQueue = new Vector();
		}

		shopQueue.addElement(new Byte(itemId));
	}

	/**
	 * Opens a shop offering the queued items alongside every owned item; empty lists are passed as
	 * null. The queue is consumed, so a new queueItem call is needed before each opening.
	 */
	final void openShop() {
		ShopItem[] offered = new ShopItem[shopQueue.size()];

		for (int index = 0; index < shopQueue.size(); ++index) {
			offered[index] = ShopItem.forId(((Byte)shopQueue.elementAt(index)).byteValue());
		}

		Vector owned = new Vector();

		for (int id = 0; id < 128; ++id) {
			ShopItem item;
			if (counters[id] != 0 && (item = ShopItem.forId((byte)id)) != null) {
				owned.addElement(item);
			}
		}

		ShopItem[] ownedItems = new ShopItem[owned.size()];
		owned.copyInto(ownedItems);
		if (offered.length == 0) {
			offered = null;
		}

		if (ownedItems.length == 0) {
			ownedItems = null;
		}

		shopScreen = new ShopScreen(this, screen2);
		shopScreen.items[0] = offered;
		shopScreen.items[1] = ownedItems;
		shopScreen.refreshLines();
		shopScreen.setAnchor((byte)0, (byte)1);
		shopScreen.setListener(this);
		screen2.addWidget(shopScreen);
		shopQueue.removeAllElements();
		shopQueue = null;
	}

	public final void setFlag(int index, byte value) {
		tileData[index] = value;
	}

	/**
	 * Adds a role to the party after the prompt is confirmed, up to six members. A cached member
	 * returns as it left; otherwise the member is read from the current save slot or built from
	 * role.dat, and a role already in the party is not added twice.
	 */
	public final void addMember(String message, byte roleId) {
		if (showPrompt(message, (byte)0, (byte)-1, false, false, true) == 0) {
			if (memberCount == 6) {
				showPrompt("你的队伍人数太多,不能再加入新成员了!", (byte)0, (byte)-1, false, false, true);
				return;
			}
			try {
				BaseItem actor;
				if ((actor = BaseItem.findById(roleId)) != null) {
					BaseItem.unregister(actor);
				}

				String[] record = null;
				if (cache == null || !cache.containsKey(new Byte(roleId))) {
					for (int index = 0; index < members.length; ++index) {
						if (members[index] != null && members[index].id == roleId) {
							return;
						}
					}

					DataInputStream stream;
					if (keyState == -1) {
						stream = null;
					} else {
						SaveStore.openRecord(new StringBuffer().append("slot").append(keyState).toString(), 21, null);
						byte[] data = SaveStore.read(roleId + 2);
						SaveStore.close();
						// A saved record is used only when it exists, is longer than one byte and
						// its first byte is -1 or less; otherwise the role is built fresh.
						stream = data != null && data.length > 1 && data[0] <= -1
								? new DataInputStream(new ByteArrayInputStream(data)) : null;
					}

					if (stream != null) {
						members[memberCount] = new Actor(stream);
						stream.close();
					} else {
						Renderer roles;
						record = (roles = new Renderer("/role.dat")).loadLines(new StringBuffer().append("").append(roleId).toString());
						members[memberCount] = new Actor(roleId, record);
					}
				} else {
					members[memberCount] = (Actor)cache.get(new Byte(roleId));
					cache.remove(new Byte(roleId));
				}

				ids[memberCount] = roleId;
				++memberCount;
				pause(300L);
				// Only freshly built roles grant starting items, read as two id/amount pairs at
				// positions 21..24; id 0 means no item.
				if (record != null) {
					// starting items: id/amount pairs at record positions 21..24
					for (int index = 21; index < 25; index += 2) {
						byte itemId;
						if ((itemId = Byte.parseByte(record[index])) != 0) {
							byte amount = Byte.parseByte(record[index + 1]);
							addCounter(itemId, amount);
							ShopItem item = ShopItem.forId(itemId);
							String prefix = new StringBuffer().append("获得#r").append(item.name).append(amount).toString();
							String text;
							if (item.type == 3) {
								text = new StringBuffer().append(prefix).append("本#").toString();
							} else {
								text = new StringBuffer().append(prefix).append("个#").toString();
							}
							showPrompt(text, (byte)0, (byte)-1, false, false, true);
						}
					}
				}

				return;
			} catch (Exception cause) {
				cause.printStackTrace();
				return;
			}
		}
	}

	/**
	 * Heals up to maxHp and shows the real gain rising above the unit for 24 frames. Out of battle
	 * the number rises above member 0 whoever was healed; a negative amount shows without a plus
	 * sign.
	 */
	public final void addHp(int amount) {
		BaseItem hero;
		if (inBattle) {
			hero = selected;
		} else {
			hero = members[targetIndex];
		}
		int total;
		if ((total = hero.hp + amount) > hero.maxHp) {
			total = hero.maxHp;
		}

		int gained = total - hero.hp;
		hero.hp += gained;
		if (!inBattle) {
			hero = members[0];
		}
		int frame = 0;
		boolean running = true;

		while (running) {
			paint2(graphics);
			if (frame >= 24) {
				running = false;
			} else {
				int x = hero.sprite.x + 12 - cameraX;
				int y = hero.sprite.y + 12 - cameraY;
				++frame;
				graphics.setClip(0, 0, width, height);
				Screen2.drawText(gained >= 0 ? new StringBuffer().append("+").append(gained).toString() : new StringBuffer().append("").append(gained).toString(), x, y - frame, 16777215, 16711680, 33, graphics);
			}

			screen2.flushGraphics();
			pause(20L);
		}

	}

	/**
	 * Same as addHp for MP, capped at maxMp; the number is always drawn with a plus sign.
	 */
	public final void addMp(int amount) {
		BaseItem hero;
		if (inBattle) {
			hero = selected;
		} else {
			hero = members[targetIndex];
		}
		int total;
		if ((total = hero.mp + amount) > hero.maxMp) {
			total = hero.maxMp;
		}

		int gained = total - hero.mp;
		hero.mp += gained;
		if (!inBattle) {
			hero = members[0];
		}
		int frame = 0;
		boolean running = true;

		while (running) {
			paint2(graphics);
			if (frame >= 24) {
				running = false;
			} else {
				int x = hero.sprite.x + 12 - cameraX;
				int y = hero.sprite.y + 12 - cameraY;
				++frame;
				graphics.setClip(0, 0, width, height);
				Screen2.drawText(new StringBuffer().append("+").append(gained).toString(), x, y - frame, 16777215, 52224, 33, graphics);
			}

			screen2.flushGraphics();
			pause(20L);
		}

	}

	/**
	 * Defeat screen: lines fall over the screen while four verse lines type out one character per
	 * 80 ms; key 32 or 16 shows them all, and a second press moves on. The player may then revive
	 * the party for a purchase; otherwise the game returns to state 0.
	 */
	public final void showDefeat() {
		this.showPrompt("战斗失败", (byte)0, (byte)-1, true, true, true);
		setSavedParams((byte)1, (byte)-1);
		screen2.setSoftKeys((byte)0, (byte)-1);
		String[] msg = new String[]{"魂  断  幽  冥  界，", "魄  散  九  凌  霄。", "侠  缘  转  瞬  逝，", "英  名  万  里  飘。"};
		int i = 0;
		int j = 0;
		int y1 = (this.height - ((Screen2.fontHeight << 2) + 90) >> 1) + Screen2.topMargin;
		screen2.clearScreen();

		// height of the black curtain drawn down over the screen
		int k = 0;
		while(true) {
			int y = y1;
			this.graphics.setColor(0);
			// Every second line down to k is blackened, k grows by 10 per frame, and it stops
			// growing once past the screen height.
			for(int line = 0; line < k; line += 2) {
				this.graphics.drawLine(0, line, this.width, line);
			}

			if(k <= this.height + 10) {
				k += 10;
			}

			this.graphics.setColor(16777215);

			for(int row = 0; row <= i; ++row) {
				if(row == i) {
					this.graphics.setColor(0);
					this.graphics.fillRect(0, y, this.width, Screen2.fontHeight);
					this.graphics.setColor(16777215);
					this.graphics.drawString(msg[row].substring(0, j), this.width - Screen2.font.stringWidth(msg[row]) >> 1, y, 20);
				} else {
					this.graphics.setColor(0);
					this.graphics.fillRect(0, y, this.width, Screen2.fontHeight);
					this.graphics.setColor(16777215);
					this.graphics.drawString(msg[row], this.width - Screen2.font.stringWidth(msg[row]) >> 1, y, 20);
				}

				y += 30;
			}

			int key;
			if((key = screen2.pollKey()) != 32 && key != 16) {
				if(i < 3) {
					++j;
					if(j >= msg[i].length()) {
						++i;
						j = 0;
					}
				} else if(j < msg[i].length()) {
					++j;
				}

				screen2.flushGraphics();
				pause(80L);
				continue;
			}

			if(i >= 3) {
				break;
			}

			// skip the typing effect and show every line at once
			i = 3;
			j = msg[3].length();
			screen2.clearScreen();
		}

		this.setDrawEnabled(false);
		if(this.showPrompt("是否需要全体复活？", (byte)0, (byte)1, true, true, true) == 0) {
			// Reviving through purchase "5" costs no new check and grants one yuanbao.
			if(LicenseChecker.isPurchased("5", 800)) {
				this.addCounter(57, 1);
				this.restoreMapState();
				this.setDrawEnabled(true);
				this.showPrompt("所有角色已复活!", (byte)0, (byte)-1, true, true, true);
				LicenseChecker.record(this.hintText, 0);
				return;
			}

			this.playerName = "全体队员复活,";
			this.hintText = "8";
			if(this.verifyKey(this.playerName, this.hintText, 100)) {
				this.addCounter(57, 1);
				this.restoreMapState();
				this.setDrawEnabled(true);
				this.showPrompt("所有角色已复活并获得1个元宝,元宝可用于购买超级装备及武功秘籍!", (byte)0, (byte)-1, true, true, true);
				LicenseChecker.record(this.hintText, 0);
				return;
			}
		}

		this.showPrompt("角色已死，大侠请提进度", (byte)0, (byte)-1, true, true, true);
		screen2.setState((byte)0);
	}

	/**
	 * Victory: compares the party's average level with the enemies' and splits the experience pool
	 * among the standing members, showing each share and any level-up, then records a pending
	 * defeat record and returns to the field.
	 */
	public final void showVictory() {
		this.selected = null;
		this.showPrompt("战斗胜利", (byte)0, (byte)-1, true, true, true);
		int expGain;
		int c1 = 1;
		int c2 = 1;

		int k;
		for(k = 0; k < this.deployed.length; ++k) {
			if(this.deployed[k] == 1) {
				c1 += this.members[k].stats[0];
			}
		}

		for(k = 0; k < this.npcList.length; ++k) {
			c2 += this.npcList[k].stats[0];
		}

		// the larger the level gap over the enemies, the smaller the reward
		if((k = c1 / this.deployed.length * 100 - c2 / this.npcList.length * 100) <= 0) {
			expGain = this.energy / this.activeCount;
		} else if(k <= 100) {
			expGain = (this.energy << 2) / 5 / this.activeCount;
		} else if(k <= 200) {
			expGain = this.energy * 3 / 5 / this.activeCount;
		} else if(k <= 300) {
			expGain = (this.energy << 1) / 5 / this.activeCount;
		} else if(k <= 400) {
			expGain = this.energy / 5 / this.activeCount;
		} else {
			expGain = 1;
		}

		expGain *= expMultiplier;

		for(k = 0; k < this.deployed.length; ++k) {
			if(this.deployed[k] == 1) {
				this.members[k].exp += expGain;
				this.scrollTo(this.members[k], 6);
				String text = this.members[k].name + "获得了经验:" + expGain + "点";
				if(this.advanceGrowth((BaseItem)this.members[k])) {
					text = text + "\n等级提升到了" + this.members[k].stats[0] + "级";
				}

				this.showPrompt(text, (byte)0, (byte)-1, true, true, true);
			}
		}

		if(this.pendingEvent != 0) {
			if(this.items == null) {
				this.items = new int[1];
				this.items[0] = this.pendingEvent;
			} else {
				int[] grown = new int[this.items.length + 1];
				System.arraycopy(this.items, 0, grown, 0, this.items.length);
				grown[grown.length - 1] = this.pendingEvent;
				this.items = grown;
			}

			this.pendingEvent = 0;
		}

		this.leaveBattleMode();
	}

	/**
	 * Enabling fades the map in; disabling only blanks later frames.
	 */
	public final void setDrawEnabled(boolean enabled) {
		this.direction = (byte)(enabled?0:2);
		if(this.direction == 0) {
			this.fadeOut(this.graphics);
		}

	}

	public final void repaintAndSleep(long millis) {
		try {
			this.paint2(this.graphics);
			screen2.flushGraphics();
			Thread.sleep(millis);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void setRoleAnimation(byte roleId, byte spriteId) {
		BaseItem.findById(roleId).setBubble(Sprite.getSprite("f" + spriteId, false));
	}

	/**
	 * Plays a skill's hit animation repeatCount times on a role that is hidden meanwhile, with the
	 * effect drawn once the move frames end. The icon is rewound between rounds, and the role
	 * returns to idle and visible after the last one.
	 */
	public final void playEffect(byte roleId, byte repeatCount, byte skillId, byte skillLevel) {
		// integrity check: stops here when the stored value does not match
		if(checkValue != (long)hashString(stringTable[9]) - checkOffset) {
			return;
		}

		BaseItem unit;
		if((unit = BaseItem.findById(roleId)) != null) {
			unit.visible = false;
			SkillData skill = SkillData.forId(skillId);
			byte[][] area = null;
			if(skill != null) {
				area = skill.computeTargets((byte)unit.tileX, (byte)unit.tileY, (byte)unit.dir, skillLevel, (byte)this.map.mapWidth, (byte)this.map.mapHeight);
			}

			unit.startHit();
			if(this.selected != null) {
				this.selected.visible = true;
			}

			byte round = 1;
			boolean effectStarted = false;

			while(true) {
				// the skill effect starts once the move animation reaches its last frame
				if(unit.sprite.frame >= unit.sprite.frameCount - 1 && !effectStarted) {
					effectStarted = true;
				}

				this.paint2(this.graphics);
				if(skill != null && effectStarted && skill.icon.frame != skill.icon.frameCount) {
					skill.draw(area, unit.tileX, unit.tileY, unit.sprite.x - this.cameraX + 12, unit.sprite.y - this.cameraY + 24, 24, 24, this.graphics);
					skill.tick();
				} else if(unit.state != 4) {
					if(round == repeatCount) {
						unit.state = 0;
						unit.startLoop();
						unit.visible = true;
						if(skill != null) {
							skill.icon.setFrame((byte)0);
						}
						return;
					}

					++round;
					unit.startHit();
					if(skill != null) {
						skill.icon.setFrame((byte)0);
					}
				}

				screen2.flushGraphics();
				pause(40L);
			}
		}

	}

	public static void setRoleDirection(byte roleId, byte facing) {
		BaseItem unit;
		(unit = BaseItem.findById(roleId)).setDirection(facing);
	}

	/**
	 * Walks a role count tiles in a straight line (0 right, 1 left, 2 down, 3 up) at a speed of at
	 * least minDistance, restoring its own speed afterwards.
	 */
	public final void moveRole(byte roleId, boolean movePlayer, byte direction, byte count, byte minDistance) {
		BaseItem unit = BaseItem.findById(roleId);
		if(minDistance < unit.speed) {
			minDistance = (byte)unit.speed;
		}

		Vector path = new Vector();
		byte cellX = (byte)unit.tileX;
		byte cellY = (byte)unit.tileY;
		switch(direction) {
		case 0:
			for(int i = 0; i < count; ++i) {
				++cellX;
				path.addElement(new byte[]{cellX, cellY});
			}
			break;
		case 1:
			for(int i = 0; i < count; ++i) {
				--cellX;
				path.addElement(new byte[]{cellX, cellY});
			}
			break;
		case 2:
			for(int i = 0; i < count; ++i) {
				++cellY;
				path.addElement(new byte[]{cellX, cellY});
			}
			break;
		case 3:
			for(int i = 0; i < count; ++i) {
				--cellY;
				path.addElement(new byte[]{cellX, cellY});
			}
			break;
		default:
			break;
		}

		int savedLevel = unit.speed;
		unit.speed = minDistance;
		this.moveAlong(null, unit, cellX, cellY, null, path, movePlayer);
		unit.speed = savedLevel;
	}

	/**
	 * Walks a role along the map's path to a target tile at a temporarily raised speed.
	 */
	public final void walkRole(byte roleId, boolean movePlayer, byte targetCol, byte targetRow, byte walkable) {
		BaseItem unit = BaseItem.findById(roleId);
		if(walkable < unit.speed) {
			walkable = (byte)unit.speed;
		}

		Vector path = this.map.findPath(unit.tileX, unit.tileY, targetCol, targetRow);
		int savedLevel = unit.speed;
		unit.speed = walkable;
		this.moveAlong(null, unit, targetCol, targetRow, null, path, movePlayer);
		unit.speed = savedLevel;
	}

	public static void clearRole(byte roleId) {
		BaseItem.unregisterById(roleId);
	}

	/**
	 * Looks up battle record `index` in war.dat: each record is an id, 27 header bytes, a count,
	 * and four bytes per entry. Returns the header, count and entries, 28 + 4n bytes, or null when
	 * no record matches or reading fails.
	 */
	private static byte[] loadRecord(byte index) {
		byte[] result = null;

		try {
			DataInputStream in = new DataInputStream(openResource("".getClass(), "/war.dat"));
			byte count = in.readByte();

			// each record: id, 27 header bytes, then a count of 4-byte entries
			for(int i = 0; i < count; ++i) {
				if(in.readByte() == index) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();

					for(int j = 0; j < 27; ++j) {
						out.write(in.readByte());
					}

					byte entries = in.readByte();
					out.write(entries);

					for(int j = 0; j < entries << 2; ++j) {
						out.write(in.readByte());
					}

					in.close();
					return out.toByteArray();
				}

				in.skipBytes(27);
				in.skipBytes(in.readByte() << 2);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Two-step battle start: the first call only stores the id and sets invincible, and handleKey
	 * calls again on the next key. The second call lets the player pick fighters, loads the battle
	 * map or reuses the current one, places members and enemies, and runs the battle script.
	 */
	public final void startBattle(short mapId) {
		// the first call only remembers the battle, the second one starts it
		if(!this.invincible) {
			this.invincible = true;
			this.damage = mapId;
			return;
		}

		try {
			this.inBattle = true;
			this.phase = 1;
			this.savedCol = (byte)this.members[this.activeIndex].tileX;
			this.savedRow = (byte)this.members[this.activeIndex].tileY;
			this.savedFacing = (byte)this.members[this.activeIndex].dir;
			byte[] record = loadRecord((byte)mapId);
			this.particles = new MoveQueue();
			// Bytes 1 and 2 form an unsigned 16-bit pool, with byte 2 read unsigned.
			this.energy = (record[1] << 8) + (record[2] < 0?record[2] + 256:(int)record[2]);

			String[] names = new String[9];
			for(int i = 0; i < 9; ++i) {
				if(this.members[i] != null) {
					names[i] = this.members[i].name;
				} else {
					names[i] = "-";
				}
			}

			String[] labels = new String[this.memberCount + 1];
			System.arraycopy(names, 0, labels, 0, this.memberCount);
			labels[this.memberCount] = "出战";

			byte[] roleIds = new byte[9];
			for(int i = 0; i < 9; ++i) {
				if(this.members[i] != null) {
					roleIds[i] = (byte)this.members[i].id;
				} else {
					roleIds[i] = -127;
				}
			}

			byte[] values = new byte[this.memberCount + 1];
			System.arraycopy(roleIds, 0, values, 0, this.memberCount);
			values[this.memberCount] = -127;
			byte[] chosen = new byte[this.memberCount];
			byte[] required = new byte[this.memberCount];

			// ids below 20 are roles that must join at a fixed spot, the rest are free start spots
			for(int i = 3; i < 27; i += 4) {
				if(record[i] < 20) {
					for(int j = 0; j < values.length; ++j) {
						if(record[i] == values[j]) {
							labels[j] = labels[j] + "(必须)";
							chosen[j] = 1;
							required[j] = 1;
							BaseItem member;
							(member = this.findMember((int)record[i])).pendingCol = record[i + 1];
							member.pendingRow = record[i + 2];
							member.pendingFacing = record[i + 3];
							break;
						}
					}
				} else {
					this.particles.add(new byte[]{record[i + 1], record[i + 2], record[i + 3]});
				}
			}

			ChoiceList list;
			(list = new ChoiceList((this.width >> 1) + (this.width >> 2), values.length + 1, "选择角色", labels, null, values, screen2)).setAnchor((byte)0, (byte)-1);
			list.setListener(this);
			boolean done = false;

			// Every member starts chosen and marked with " *"; required members cannot be toggled,
			// and the last row (value -127) ends the choice.
			for(int i = 0; i < this.memberCount; ++i) {
				chosen[i] = 1;
				list.setItem(list.getItem(i) + " *", i);
			}

			screen2.addWidget(list);

			while(true) {
				int key = screen2.pollKey();
				list.handleKey(key);
				if(key == 32 || key == 16) {
					byte value = list.getSelectedValue();
					int index = list.getSelectedIndex();
					if(value != -127) {
						if(required[index] != 1) {
							String text = list.getSelectedText();
							if(chosen[index] == 1) {
								chosen[index] = 0;
								list.setItem(text.substring(0, text.length() - 2), index);
							} else {
								chosen[index] = 1;
								list.setItem(text + " *", index);
							}
						}
					} else {
						done = true;
						screen2.closeWidget();
					}

					screen2.clearScreen();
				}

				if(done) {
					break;
				}

				BaseItem.updateAll();
				this.paint2(this.graphics);
				screen2.flushGraphics();
				pause(20L);
			}

			this.activeCount = 0;
			for(int i = 0; i < chosen.length; ++i) {
				if(chosen[i] == 1) {
					++this.activeCount;
				}
			}

			this.deployed = chosen;
			this.fadeIn(this.graphics);
			// A non-zero record[0] names a separate battle map; 0 fights on the current one.
			if(record[0] != 0) {
				this.releaseResources();
				pause(50L);
				this.baseTime = 0;
				this.cameraX = 0;
				this.cameraY = 0;
				this.map = new TileMap(record[0] + "", this);
				System.gc();
				pause(50L);
				this.map.setViewport(this.width, this.height);
				BaseItem.setGame(this);
				BaseItem.setMap(this.map);
			} else {
				BaseItem.clearAll();
				CommandScript.clear();
				BaseItem.setMap(this.map);
				BaseItem.setGame(this);
			}

			this.baseTime = record[27];
			// The loading thread started next runs until comboCount reaches this target. The steps
			// below add 2 at the start, 1 per member, 1 per enemy and 2 at the end, reaching
			// exactly baseTime + activeCount + 4.
			this.frameTotal = this.baseTime + this.activeCount + 4;
			this.comboCount = 0;
			(new Thread(this)).start();
			System.gc();
			pause(200L);
			++this.comboCount;
			Renderer skills = SkillData.loadSkills();
			++this.comboCount;
			this.rleBuffer = new byte[this.deployed.length];
			System.arraycopy(this.deployed, 0, this.rleBuffer, 0, this.deployed.length);
			this.pixelOffset = this.activeCount;

			// Members with a fixed spot take it; the others take free spots in record order.
			for(int i = 0; i < this.memberCount; ++i) {
				if(this.deployed[i] == 1) {
					this.members[i].reloadSprites();
					loadEntityResources(this.members[i], skills, true);
					if(this.members[i].pendingCol != -1) {
						this.members[i].tileX = this.members[i].pendingCol;
						this.members[i].tileY = this.members[i].pendingRow;
						this.members[i].updateFrame();
						BaseItem.register(this.members[i]);
						this.members[i].setDirection(this.members[i].pendingFacing);
						this.members[i].pendingCol = -1;
						this.members[i].pendingRow = -1;
						this.members[i].pendingFacing = -1;
					} else {
						byte[] spot = (byte[])this.particles.poll();
						this.members[i].tileX = spot[0];
						this.members[i].tileY = spot[1];
						this.members[i].updateFrame();
						BaseItem.register(this.members[i]);
						this.members[i].setDirection(spot[2]);
					}

					++this.comboCount;
					this.members[i].active = true;
					this.members[i].frozen = false;
					this.members[i].pendingCol = -1;
					this.members[i].pendingRow = -1;
					this.members[i].pendingFacing = -1;
				}
			}

			this.particles.clear();
			this.particles = null;
			this.enemies = new Enemy[this.baseTime];
			this.npcList = new Enemy[this.baseTime];
			Renderer npcTable = new Renderer("/npc.dat");

			// Each enemy is built from four record bytes starting at 28 + 4i, the first being its
			// id in npc.dat.
			for(int i = 0; i < this.baseTime; ++i) {
				this.enemies[i] = new Enemy(record[28 + (i << 2)], npcTable.loadLines(record[28 + (i << 2)] + ""), record[29 + (i << 2)], record[30 + (i << 2)], record[31 + (i << 2)]);
				this.npcList[i] = this.enemies[i];
				loadEntityResources(this.enemies[i], skills, true);
				BaseItem.register(this.enemies[i]);
				Sprite.loadSprite("r" + this.enemies[i].id + "_" + 0 + "_0", false);
				++this.comboCount;
			}

			System.gc();
			pause(200L);
			++this.comboCount;
			this.activeIndex = 0;
			this.scrollTo(this.members[this.activeIndex], 0);
			this.onBack();
			this.actedCount = 0;
			this.pathFinder = new PathFinder((byte)this.map.mapWidth, (byte)this.map.mapHeight, this.map.blocked, this);
			BaseItem.nextId = 0;
			++this.comboCount;
			CommandScript.load("/map/ws" + mapId + ".dat", this);
			System.gc();
			pause(100L);
			Sprite.loadSprite("allgui", false);
			Sprite.getSprite("cursor", false);
			CommandScript.runGroup((byte)0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Revives a lost battle: reloads its script, redeploys the original fighters at their start
	 * spots, puts standing enemies back on their tile positions, and forces a fresh round by
	 * setting actedCount above any round size.
	 */
	private void restoreMapState() {
		try {
			CommandScript.load("/map/ws" + this.damage + ".dat", this);
			this.activeCount = this.pixelOffset;
			System.arraycopy(this.rleBuffer, 0, this.deployed, 0, this.rleBuffer.length);
			byte[] record = loadRecord((byte)this.damage);
			this.particles = new MoveQueue();
			byte[] slots = new byte[this.memberCount + 1];
			System.arraycopy(getCounts(), 0, slots, 0, this.memberCount);
			slots[this.memberCount] = -127;

			int i;
			for(i = 3; i < 27; i += 4) {
				if(record[i] < 20) {
					for(int j = 0; j < slots.length; ++j) {
						if(record[i] == slots[j]) {
							BaseItem member;
							(member = this.findMember((int)record[i])).pendingCol = record[i + 1];
							member.pendingRow = record[i + 2];
							member.pendingFacing = record[i + 3];
							break;
						}
					}
				} else {
					this.particles.add(new byte[]{record[i + 1], record[i + 2], record[i + 3]});
				}
			}

			Renderer skills = SkillData.loadSkills();

			for(i = 0; i < this.memberCount; ++i) {
				if(this.deployed[i] == 1) {
					this.members[i].reloadSprites();
					loadEntityResources(this.members[i], skills, true);
					if(this.members[i].pendingCol != -1) {
						this.members[i].homeX = this.members[i].tileX;
						this.members[i].homeY = this.members[i].tileY;
						this.members[i].tileX = this.members[i].pendingCol;
						this.members[i].tileY = this.members[i].pendingRow;
						this.members[i].updateFrame();
						BaseItem.register(this.members[i]);
						this.members[i].setDirection(this.members[i].pendingFacing);
						this.members[i].pendingCol = -1;
						this.members[i].pendingRow = -1;
						this.members[i].pendingFacing = -1;
					} else {
						byte[] spot = (byte[])this.particles.poll();
						this.members[i].homeX = this.members[i].tileX;
						this.members[i].homeY = this.members[i].tileY;
						this.members[i].tileX = spot[0];
						this.members[i].tileY = spot[1];
						this.members[i].updateFrame();
						BaseItem.register(this.members[i]);
						this.members[i].setDirection(spot[2]);
					}

					++this.comboCount;
					this.members[i].active = true;
					this.members[i].frozen = false;
					this.members[i].pendingCol = -1;
					this.members[i].pendingRow = -1;
					this.members[i].pendingFacing = -1;
				}
			}

			this.particles.clear();
			this.particles = null;

			for(i = 0; i < this.enemies.length; ++i) {
				if(this.enemies[i] != null && this.enemies[i].state != 5) {
					new StringBuffer().append("e").append(i + 1).toString();
					this.enemies[i].sprite.setX(this.enemies[i].tileX * 24);
					this.enemies[i].sprite.setY(this.enemies[i].tileY * 24);
				}
			}

			this.actedCount = 100;
			this.updateTimer();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Splash mode (stage 0): counts shown frames at 64 ms each until checkOffset reaches 2048,
	 * raises the stage and starts the game. In game mode the same Runnable draws the battle
	 * loading panel with a random tip 0..8 until startBattle's progress reaches frameTotal.
	 */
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
					// Time spent hidden does not count towards the splash length.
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
		while (comboCount < frameTotal) {
			drawInfoPanel(orient, comboCount, frameTotal);
			pause(10L);
		}
	}

	public final void apply(byte first, byte second) {
		addCounter(first, second);
	}

	public final void addMoney(int amount) {
		money += amount;
	}

	public final void setMapCaption(String text) {
		map.label = text;
		if (direction == 0) {
			paint2(graphics);
		}
	}

	public static void setItemName(byte itemId, String name) {
		BaseItem item = BaseItem.findById(itemId);
		if (item != null) {
			item.name = name;
		}
	}

	/**
	 * Script version of dismissMember: no confirmation, member 0 cannot be removed, and the
	 * removed member's name is shown.
	 */
	public final void removeMember(byte memberId) {
		for (int i = 1; i < memberCount; i++) {
			if (ids[i] == memberId) {
				unequipSlot(memberId, (byte) 1);
				unequipSlot(memberId, (byte) 2);
				unequipSlot(memberId, (byte) 3);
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
				showPrompt(new StringBuffer().append(name).append("").toString(), (byte) 0,
						(byte) -1, true, true, true);
				return;
			}
		}
	}

	/**
	 * Shows a choice from '#'-separated options and stores the chosen value in tileData[varIndex].
	 * Values start at baseValue + 1, so "A#B" with base 10 gives 11 and 12. The list shows one row
	 * more than the options, at most 5; key 64 closes it without storing.
	 */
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
		ChoiceList list = new ChoiceList(width, count, title, items, null, values, screen2);
		list.setPosition(0, height - list.getHeight2());
		list.setListener(this);
		list.setAnchor((byte) 0, (byte) 1);
		screen2.addWidget(list);
		int keys;
		while ((keys = screen2.pollKey()) != 32 && keys != 16) {
			if (keys == 64) {
				screen2.closeWidget();
				return;
			}
			list.handleKey(keys);
			BaseItem.updateAll();
			paint2(graphics);
			screen2.flushGraphics();
			pause(20L);
		}
		tileData[varIndex] = list.getSelectedValue();
		screen2.closeWidget();
		screen2.clearScreen();
	}

	/**
	 * Sets the script variable to base + 2 when money covers the amount, otherwise to base + 1.
	 */
	public final void checkMoney(short required, byte varIndex, byte base) {
		if (money >= required) {
			tileData[varIndex] = (byte) (base + 2);
			return;
		}
		tileData[varIndex] = (byte) (base + 1);
	}

	public final void clearSelected() {
		selected = null;
		showPrompt("", (byte) 0, (byte) -1, true, true, true);
		onBack();
	}

	public static void showNotice(String text) {
		screen2.showMessage(text, 40L);
	}

	/**
	 * Turns a map path into a queue of step directions for the item to follow on its own, then
	 * registers the item for waitForMoves.
	 */
	final void moveItem(byte itemId, byte targetX, byte targetY, byte mode, byte state) {
		BaseItem item = BaseItem.findById(itemId);
		if (item == null) {
			return;
		}
		Vector path = map.findPath(item.tileX, item.tileY, targetX, targetY);
		int size = path.size();
		int x = item.tileX;
		int y = item.tileY;
		item.pendingTurn = true;
		item.state = state;
		item.pendingDir = mode;
		// Turn the path into a queue of step directions
		for (int i = 0; i < size; i++) {
			byte[] step = (byte[]) path.elementAt(i);
			if (step[0] != x || step[1] != y) {
				int dir = directionOf(x, y, step[0], step[1]);
				item.queue.add(new Byte((byte) dir));
				x = step[0];
				y = step[1];
			}
		}
		if (events == null) {
			events = new Vector();
		}
		events.addElement(item);
	}

	/**
	 * Redraws until no watched item has a pending turn left, then sets them all to state 6 and
	 * clears the list; busy2 is true meanwhile.
	 */
	final void waitForMoves() {
		busy2 = true;
		while (true) {
			boolean done = true;
			if (events != null) {
				for (int i = 0; i < events.size(); i++) {
					if (((BaseItem) events.elementAt(i)).pendingTurn) {
						done = false;
						break;
					}
				}
			}
			if (done) {
				break;
			}
			pause(20L);
			paint2(graphics);
			screen2.flushGraphics();
		}
		if (events != null) {
			for (int i = 0; i < events.size(); i++) {
				((BaseItem) events.elementAt(i)).state = 6;
			}
			events.removeAllElements();
			events = null;
		}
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

	/**
	 * Runs a paid check for a feature through LicenseChecker with the given title, key and value.
	 */
	private static boolean verifyKey(String type, String key, int days) {
		return LicenseChecker.check(midlet, screen2, type, "", key, "", days, false);
	}

	/**
	 * RC4 key schedule. Masking with 0xff makes the signed bytes give the same indices as unsigned
	 * ones.
	 */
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

	/**
	 * Starts a SHA-1 computation. colCount takes word E; byteCount counts processed bits.
	 */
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
		// The result array has the stored length, while the copy uses plain.length - 28 bytes.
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

	/**
	 * Splash constructor: sets the 64 ms frame and 2048 ms length, decrypts the splash data and
	 * shows the canvas full screen; the thread is started separately by startThread.
	 */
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

	/**
	 * These return true on a mismatch, the opposite sense of the inline checks, which return early
	 * on a mismatch.
	 */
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
