package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

import app.game.Screen;
import app.game.Screen2;
import app.game.WidgetListener;
import app.ui.ChoiceList;
import app.ui.TextDialog;
import app.ui.TimedMessageView;
import app.game.util.ByteCodec;
import app.game.util.SaveStore;
import billing.LicenseChecker;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Main game canvas: menu actions, saving and loading of slots, shop purchases and equipment slots.
public final class GameCanvas extends Canvas implements Screen, WidgetListener, Runnable {

	private String[] labels;

	static Screen2 screen2;

	private TileMap map;

	private byte activeIndex;

	int width;

	int height;

	int cameraX;

	private TimedMessageView cursor3;

	private ChoiceList actionMenu;

	private ChoiceList itemMenu;

	private ItemDetailScreen dialogMenu;

	private ItemMenu commandBar;

	private Graphics graphics;

	Actor members[];

	private byte ids[];

	public byte memberCount;

	private byte tileData[];

	private int items[];

	short counters[];

	private byte equipSlots[];

	public int battleState;

	static byte keyState;

	static String defaultLabels[];

	static byte bytesBuffer[];

	private int itemCursor;

	private byte lives;

	private byte level;

	public byte costTable[][];

	private String playerName;

	private String hintText;

	BaseItem selected;

	boolean busy;

	private Hashtable cache;

	boolean inBattle;

	byte buffer3[];

	private PathFinder highScores;

	private byte moveX;

	private byte moveY;

	private byte fadeLevel;

	private static byte expMultiplier;

	private byte phase;

	private static String stringTable[];

	private static long checkOffset;

	private int checkValue2;

	private static int scrambleKey4 = -159608575;

	private static long checkValue = 19526;

	private static int showPrompt(String s, byte byte0, byte byte1, boolean flag, boolean flag1, boolean flag2)
	{
		if(TextDialog.showTextDialog(s, 3, (byte)0, byte1, (byte)0, screen2, true))
			return 0;
		else
			return 1;
	}

	private void onBack()
	{
		// integrity check
		if(scrambleKey4 != checksumOf(stringTable[4]) - checkOffset)
			return;
		if(inBattle)
		{
			if(actionMenu == null || !(selected instanceof Actor))
			{
				screen2.update();
				return;
			}
		} else
		{
			screen2.update();
			screen2.switchTo((byte)3, (byte)5);
		}
	}

	public final void returnToMenu()
	{
		screen2.hide();
		fadeIn(graphics);
		setDrawEnabled(false);
		screen2.setMode((byte)0);
	}

	public final void addCounter(int i, int j)
	{
		counters[i] += j;
	}

	public final void useCounter(int i, int j)
	{
		if(checkValue != checksumOf(stringTable[9]) - checkOffset)
			return;
		short aword0[] = counters;
		aword0[i]--;
		if(counters[i] < 0)
			counters[i] = 0;
	}

	private void equipItem(int i, int j)
	{
		if(counters[j] <= 0) return; // nothing to equip
		ShopItem shopitem;
		if((shopitem = ShopItem.get((byte)j)).slotType == 1)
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
			members[i].bonus = shopitem.bonus;
		}
		counters[j]--;
	}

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
			ShopItem shopitem = ShopItem.get(byte2);
			if(commandBar != null)
			{
				ItemMenu itemmenu = commandBar;
				String s = shopitem.name;
				short word0 = shopitem.price;
				byte byte3 = byte2;
				String s1 = s;
				ItemMenu itemmenu1 = itemmenu;
				for(int i = 0; i < itemmenu1.names.length; i++)
					if(itemmenu1.itemIds[i] == byte3)
						return;

				String as[] = new String[itemmenu1.names.length + 1];
				byte abyte0[] = new byte[itemmenu1.names.length + 1];
				String as1[] = new String[itemmenu1.names.length + 1];
				System.arraycopy(itemmenu1.names, 0, as, 0, itemmenu1.names.length);
				System.arraycopy(itemmenu1.itemIds, 0, abyte0, 0, itemmenu1.itemIds.length);
				System.arraycopy(itemmenu1.descriptions, 0, as1, 0, itemmenu1.names.length);
				as[as.length - 1] = s1;
				abyte0[abyte0.length - 1] = byte3;
				as1[as1.length - 1] = (new StringBuffer()).append(word0).append("").toString();
				itemmenu1.names = as;
				itemmenu1.itemIds = abyte0;
				itemmenu1.descriptions = as1;
				itemmenu1.selected = 0;
				itemmenu1.lineOffset = 0;
				if(itemmenu1.names.length > 0)
					itemmenu1.showItem(itemmenu1.selected);
				else
					itemmenu1.wrapText("");
			}
		}
	}

	final ShopItem getEquipped(int i, int j)
	{
		return ShopItem.get(equipSlots[i * 3 + j]);
	}

	private void handleMenuAction(byte byte0)
	{

		switch(byte0)
		{
		default:
			break;

		case 0: // '\0'
		case 43: // '+'
			if((Actor)selected == null)
				dialogMenu = new ItemDetailScreen(this, screen2);
			else
				dialogMenu = new ItemDetailScreen(this, screen2, (Actor)selected);
			dialogMenu.setListener(this);
			screen2.push(dialogMenu);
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
		case 4:
			String str = "你确定要退出游戏吗?";
			if(showPrompt(str, (byte)0, (byte)1, true, true, true) == 0) {
				screen2.hide();
				fadeIn(graphics);
				setDrawEnabled(false);
				screen2.setMode((byte)0);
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
			choicelist1.setAlignment((byte)0, (byte)1);
			if((byte4 = ChoiceList.runSelector(true, choicelist1, screen2)) != -1)
			{
				dismissMember(byte4);
				break;
			}
			runSelectMenu();
			break;
		case 21: // '\025'
			String as13[] = {
				defaultLabels[0], defaultLabels[1], defaultLabels[2]
			};
			byte ab13[] = {
				23, 24, 25
			};
			ChoiceList choicelist13 = new ChoiceList((width >> 1) + (width >> 2), as13.length + 1, labels[21], as13, null, ab13, screen2);
			choicelist13.setAlignment((byte)0, (byte)1);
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
			choicelist14.setAlignment((byte)0, (byte)1);
			handleMenuAction(ChoiceList.runSelector(true, choicelist14, screen2));
			break;
		case 23: // '\027'
		case 24: // '\030'
		case 25: // '\031'
			byte byte6 = (byte)(byte0 - 23);
			if(bytesBuffer[byte6 + 1] != 1 || showPrompt("要覆盖原来的记录吗?", (byte)0, (byte)1, true, false, true) != 1)
			{
				try
				{
					if(keyState == -1)
						SaveStore.create((new StringBuffer()).append("slot").append(byte6).toString(), 21);
					else
					if(keyState != byte6)
						SaveStore.copy((new StringBuffer()).append("slot").append(keyState).toString(), (new StringBuffer()).append("slot").append(byte6).toString());
					else
						SaveStore.open((new StringBuffer()).append("slot").append(byte6).toString(), 21, null);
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
					dataoutputstream.writeInt(battleState);
					SaveStore.setRecord(bytearrayoutputstream.toByteArray(), 1);
					for(int i3 = 0; i3 < memberCount; i3++)
					{
						ByteArrayOutputStream bytearrayoutputstream1 = new ByteArrayOutputStream();
						DataOutputStream dataoutputstream1 = new DataOutputStream(bytearrayoutputstream1);
						members[i3].save(dataoutputstream1);
						SaveStore.setRecord(bytearrayoutputstream1.toByteArray(), 2 + members[i3].slotIndex);
					}

					if(cache != null)
					{
						Enumeration enumeration = cache.elements();
						while(enumeration.hasMoreElements())
						{
							Actor basecharacter = (Actor)enumeration.nextElement();
							ByteArrayOutputStream bytearrayoutputstream2 = new ByteArrayOutputStream();
							basecharacter.save(new DataOutputStream(bytearrayoutputstream2));
							SaveStore.setRecord(bytearrayoutputstream2.toByteArray(), 2 + basecharacter.slotIndex);
						}
					}
					SaveStore.close();
					bytesBuffer[byte6 + 1] = 1;
					SaveStore.open("global000", 1, null);
					String ref[] = defaultLabels;
					Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
					String as15 = String.valueOf(calendar.get(1));
					String as16 = String.valueOf(calendar.get(2) + 1);
					String as17 = String.valueOf(calendar.get(5));
					String as18 = String.valueOf(calendar.get(11));
					String as19 = String.valueOf(calendar.get(12));
					String as20 = String.valueOf(calendar.get(13));
					String as21 = (new StringBuffer()).append(as18).append(":").append(as19).append(":").append(as20).append(" ").toString();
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
				}
			}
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
			if(bytesBuffer[(byte7 = (byte)(byte0 - 26)) + 1] == 1)
			{
				screen2.update();
				fadeIn(graphics);
				members = null;
				items = null;
				releaseResources();
				for(int j = 0; j < 128; j++)
					counters[j] = 0;

				keyState = byte7;
				loadSlot((int)byte7);
				loadMap(lives);
				screen2.switchTo((byte)3, (byte)5);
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
		case 38: // '&'
			int l = selected.attributes[3] / 10;
			byte abyte8[][] = new byte[map.mapHeight][map.mapWidth];
			int side = (l << 1) - 1;
			int area = side * side;
			byte abyte9[][] = new byte[((area >> 1) + 1) << 1][2];
			highScores.fillGrid(0);
			highScores.spread(abyte8, (byte)selected.tileX, (byte)selected.tileY, l, 4, 0, abyte9);
			selected.setPathMap(abyte8);
			map.setOverlay(abyte8);
			moveX = (byte)selected.tileX;
			moveY = (byte)selected.tileY;
			fadeLevel = (byte)selected.facing;
			screen2.update();
			screen2.switchTo((byte)0, (byte)1);
			break;
		case 39: // '\''
			buildMenu();
			break;
		case 40: // '('
			break;
		case 41: // ')'
			break;
		case 44: // ','
			regenerate(selected);
			endSession();
			break;
		case 45: // '-'
			break;
		case 47: // '/'
			break;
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
			choicelist4.setAlignment((byte)0, (byte)1);
			handleMenuAction(ChoiceList.runSelector(true, choicelist4, screen2));
			if(inBattle)
				paint2(graphics);
			break;
		case 49: // '1'
			byte abyte5[] = {
				54, 57, 58, 59
			};
			String as5[] = getLabels(abyte5);
			ChoiceList choicelist3 = new ChoiceList((width >> 1) + (width >> 2), as5.length + 1, "拉阔商城", as5, null, abyte5, screen2);
			choicelist3.setSelection(0);
			choicelist3.setAlignment((byte)0, (byte)1);
			byte byte2 = ChoiceList.runSelector(true, choicelist3, screen2);
			itemCursor = choicelist3.getSelection();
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
		case 57: // '9'
			hintText = "4";
			playerName = "兑换1500金币";
			if(LicenseChecker.isPurchased("5", 800))
			{
				addCounter(57, 2);
				battleState += 1500;
				showPrompt("你已成功购买1500金币并获得2个元宝,元宝可用于购买超级装备或武功秘籍!", (byte)0, (byte)-1, true, true, true);
			} else
			{
				if(verifyKey(playerName, hintText, 200))
				{
					addCounter(57, 2);
					battleState += 1500;
					LicenseChecker.record(hintText, 0);
					showPrompt("你已成功购买1500金币并获得2个元宝,元宝可用于购买超级装备或武功秘籍!", (byte)0, (byte)-1, true, true, true);
				}
			}
			break;
		case 58: // ':'
			hintText = "5";
			playerName = "购买修改器,往后游戏过程中无需再支付任何费用即可无限次使用所有增值服务。";
			if(!LicenseChecker.isPurchased(hintText, 800))
			{
				if(verifyKey(playerName, hintText, 800))
				{
					expMultiplier = 2;
					phase = 2;
					battleState += 1500;
					addCounter(57, 8);
					showPrompt("你已成功购买修改器并获得8个元宝,元宝可用于购买超级装备或武功秘籍!", (byte)0, (byte)-1, true, true, true);
				}
			}
			break;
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

}
