package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.game.Screen;
import app.game.Screen2;
import app.game.Sprite;
import app.game.WidgetListener;
import app.game.io.ByteCodec;
import app.game.io.Renderer;
import app.game.io.SaveStore;
import app.ui.ChoiceList;
import app.ui.TimedMessageView;

public final class GameCanvas extends Canvas implements Screen, WidgetListener, Runnable {
   static Screen2 screen2;
   private static GameMIDlet midlet;
   private TileMap map;
   private byte activeIndex;
   int width;
   int height;
   int cameraX;
   int cameraY;
   private TimedMessageView cursor3;
   private ItemMenu commandBar;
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
   static byte keyState;
   static String[] defaultLabels;
   static byte[] bytesBuffer;
   private int busyCount;
   private int digitHeight;
   private static byte fontSize;
   private static byte savedParam;
   private int itemCursor;
   private ShopItem screen;
   private String message;
   private boolean paused;
   private int cursor;
   private byte lives;
   private byte level;
   public byte[][] jumpers;
   private String playerName;
   private String hintText;
   private int elapsed;
   BaseItem selected;
   private byte cursor2;
   boolean busy;
   private int pendingEvent;
   private byte direction;
   public ItemDefinition[] enemies;
   private int baseTime;
   boolean inBattle;
   byte[] buffer3;
   private int activeCount;
   private int bestScore;
   private byte savedCol;
   private byte savedRow;
   private byte savedFacing;
   private boolean invincible;
   boolean busy2;
   private String[] labels = new String[]{"人物资料", "物品", "技能", "系统", "返回主菜单", "购买", "使用", "丢弃", "装备", "卸载", "队伍", "(DEBUG)战斗", "(DEBUG)退出战斗", "", "", "", "", "", "", "", "", "保存", "载入", "存档一", "存档二", "存档三", "存档一", "存档二", "存档三", "治疗", "解毒", "离开队伍", "", "", "", "", "", "", "移动", "攻击", "治疗", "用毒", "物品", "状态", "待机", "使用", "装备信息", "忘记", "选项", "拉阔商城", "声音-已开", "声音-已关", "游戏速度加快", "游戏速度降低", "双倍经验", "双倍金钱", "开启角色", "兑换金币", "修改器", "购买经验", "开启等级限制", "超级装备店", "战场商店", "高级技能店"};
   private static String[] stringTable;
   private static long checkOffset;
   private int checkValue2;
   private static int checkKeyA = 19526;
   private static int checkKeyB = 19526;

   public GameCanvas() {
      byte[] var3;
      var3 = new byte[]{0, 1, 2, 10, 3};
      this.activeIndex = 0;
      this.memberCount = 1;
      this.tileData = new byte[256];
      this.counters = new short[128];
      this.equipSlots = new byte[27];
      this.battleState = 0;
      this.busyCount = 5;
      this.digitHeight = 8;
      this.lives = 13;
      this.playerName = "";
      this.hintText = "";
      this.elapsed = 30;
      Runtime.getRuntime();
      this.cursor2 = -1;
      this.pendingEvent = 0;
      this.direction = 0;
      this.ids = new byte[9];

      for(int var4 = 1; var4 < 9; ++var4) {
         this.ids[var4] = -127;
      }

      if(keyState != -1) {
         this.loadSlot(keyState);
      }

   }

   public final void refreshSoftKeys() {
      // integrity check
      if((long)checkKeyA != (long)hashString(stringTable[0]) - checkOffset) {
         return;
      }

      if(!this.inBattle) {
         screen2.setSoftKeys((byte)3, (byte)5);
      }

   }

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

         SaveStore.writeRecord(var0.toByteArray(), 1);
         return;
      } catch (Exception var3) {
         var3.printStackTrace();

      }
   }

   public static boolean isFlag1Set() {
      return (bytesBuffer[0] & 1) != 0;
   }

   public static boolean isStateEight() {
      return bytesBuffer[4] == 8;
   }

   public static void setSaveFlags(byte var0) {
      bytesBuffer[0] = var0;
      SaveStore.openRecord("global000", 1, null);
      writeSaveHeader();
      SaveStore.close();
      if((bytesBuffer[0] & 1) != 0) {
         setSavedParams(fontSize, savedParam);
      } else {
         ViewHelper.setState(10);
      }

   }

   public static void setEntityLevel(byte var0) {
      bytesBuffer[4] = var0;
      SaveStore.openRecord("global000", 1, null);
      writeSaveHeader();
      SaveStore.close();
      if(BaseItem.registry != null) {
         Enumeration var1 = BaseItem.registry.elements();

         while(var1.hasMoreElements()) {
            BaseItem var2;
            if(!((var2 = (BaseItem)var1.nextElement()) instanceof StaticItem)) {
               var2.step = var0;
            }
         }
      }

   }

   public static void setSavedParams(byte var0, byte var1) {
      fontSize = var0;
      savedParam = var1;
      if((bytesBuffer[0] & 1) != 0) {
         ViewHelper.start(var0, var1);
      }

   }

   public static void applySetting(byte var0) {
      ViewHelper.setState(var0);
   }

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

            int var3;
            if((var3 = ByteCodec.decode(var2.readByte())) > 0) {
               this.items = new int[var3];

               for(int var6 = 0; var6 < var3; ++var6) {
                  this.items[var6] = var2.readInt();
               }
            }

            this.battleState = var2.readInt();
         } else {
            keyState = -1;
         }

         SaveStore.close();
         return;
      } catch (Exception var4) {
         (var4).printStackTrace();

      }
   }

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
      var5.setSoftKeys((byte)0, (byte)1);
      byte var4 = ChoiceList.runSelector(true, var5, screen2);
      this.itemCursor = var5.getSelectedIndex();
      if(var4 != -1) {
         this.openSubMenu(var4);
      } else {
         this.itemCursor = 0;
      }

   }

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

   public final void buyWithYuanbao(int var1) {
      this.screen = ShopItem.forId((byte)var1);
      if(this.counters[57] >= this.screen.price) {
         this.grantItem(var1, 1);
         this.counters[57] = (short)(this.counters[57] - this.screen.price);
         this.message = "你购买" + this.screen.name + "花费" + this.screen.price + "元宝，现剩余元宝数为" + this.counters[57] + "个！";
      } else {
         this.message = "你的元宝数为" + this.counters[57] + ",不能购买" + this.screen.name + "，消费拉币同时赠送元宝！";
      }

      this.showDialog(this.message, (byte)0, (byte)1, true, true, true);
   }

   public final void buyWithCoins(int var1) {
      this.screen = ShopItem.forId((byte)var1);
      if(this.showDialog("确定购买" + this.screen.name + "?", (byte)0, (byte)1, true, true, true) == 0) {
         if(this.battleState >= this.screen.price) {
            this.grantItem(var1, 1);
            this.battleState -= this.screen.price;
            this.message = "你已成功购买" + this.screen.name + "！";
            this.showDialog(this.message, (byte)0, (byte)1, true, true, true);
         } else {
            this.message = "你的金币余额不足，是否购买金币！";
            if(this.showDialog(this.message, (byte)0, (byte)1, true, true, true) == 0) {
               this.openSubMenu((byte)57);
            }
         }

      }
   }

   public final void attachPainter(Screen2 var1) {
      screen2 = var1;
      this.graphics = var1.getBufferGraphics();
      midlet = (GameMIDlet)var1.getMidlet();
      this.width = Screen2.screenWidth;
      this.height = Screen2.screenHeight;
      this.cursor3 = new TimedMessageView(var1);
      if(ShopItem.count() == 0) {
         ShopItem.initialize();
      }

      if(this.map == null) {
         this.loadMap(this.lives);
      }

      var1.repaintAll();
      var1.setSoftKeys((byte)3, (byte)5);
   }

   private String[] getLabels(byte[] var1) {
      String[] var2 = new String[var1.length];

      for(int var3 = 0; var3 < var2.length; ++var3) {
         var2[var3] = this.labels[var1[var3]];
      }

      return var2;
   }

   private void loadMap(byte var1) {
      if(var1 != this.level) {
         this.flags = null;
         this.flags = new byte[10];
         this.cursor = 0;
      }

      ViewHelper.setState(2);
      this.baseTime = 0;
      this.cameraX = 0;
      this.cameraY = 0;
      this.level = var1;
      String var6 = var1 + "";
      this.map = new TileMap(var6, this);
      System.gc();
      pause(50L);
      this.map.setViewport(this.width, this.height);
      BaseItem.setCanvas(this);
      BaseItem.setMap(this.map);
      if(this.members == null) {
         this.members = new Actor[9];
         if(keyState == -1) {
            try {
               Renderer var2 = new Renderer("/role.dat");
               this.members[0] = new Actor((byte)0, var2.loadLines("0"));
               this.members[0].col = 16;
               this.members[0].row = 15;
               this.members[0].setPose(3);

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

      if(this.paused) {
         this.members[0].resetPose();
         this.members[0].setPose(this.members[0].pose);
         this.paused = false;
      }

      Sprite.loadSprite("faces", false);
      BaseItem.setFocus(this.members[this.activeIndex]);
      this.scrollTo(this.members[this.activeIndex], 0);
      this.runMapEvents();
      CommandScript.load("/map/s" + var1 + ".dat", this);
      this.loadJumpers(var1);
      CommandScript.runGroup((byte)0);
      this.busy = false;
   }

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

   private void restartGame() {
      this.inBattle = false;
      this.invincible = false;
      screen2.clearInput();
      fadeIn(this.graphics);
      this.loadSavedPosition();
      this.members[this.activeIndex].col = this.savedCol;
      this.members[this.activeIndex].row = this.savedRow;
      this.members[this.activeIndex].setMoving(false);
      this.members[this.activeIndex].setPose(this.savedFacing);
      this.loadMap(this.level);

      for(int var1 = 0; var1 < this.memberCount; ++var1) {
         if(this.members[var1] != null) {
            this.members[var1].animTimer = 0;
         }
      }

      if(this.selected != null) {
         this.selected.setMask((byte[][])null);
         this.selected.removed = true;
         this.selected = null;
      }

      this.resetDisplay();
   }

   private static void loadEntityResources(BaseItem var0, Renderer var1, boolean var2) {
      for(int var3 = 0; var3 < var0.spriteIds.length; ++var3) {
         if(var0.spriteIds[var3] != 0) {
            SkillData.register(var0.spriteIds[var3], var1, var2);
         }
      }

      if(var0.extraSpriteId != 0) {
         SkillData.register(var0.extraSpriteId, var1, var2);
      }

   }

   private void updateTimer() {
      int var1;
      if(this.bestScore >= this.baseTime + this.activeCount) {
         for(var1 = 0; var1 < this.memberCount; ++var1) {
            if(this.buffer3[var1] == 1) {
               this.members[var1].animTimer = 0;
            }
         }

         for(var1 = 0; var1 < this.enemies.length; ++var1) {
            if(this.enemies[var1] != null) {
               this.enemies[var1].animTimer = 0;
            }
         }

         this.bestScore = 0;
      }

   }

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

   public final void scrollTo(BaseItem var1, int var2) {
      if(var1 != null) {
         int var3 = var1.col * 24;
         int var4 = var1.row * 24;
         int var5 = var3 - (this.width / 2 - var1.width / 2);
         int var6 = var4 - (this.height / 2 - var1.height / 2);
         var1.offsetX = 0;
         var1.offsetY = 0;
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
            if(var5 < 0) {
               var7 = 0;
               var8 = var3;
               var1.offsetX = -(this.width / 2 - var1.width / 2 - var8);
            } else if(var5 + this.width >= this.map.pixelWidth) {
               var7 = this.map.pixelWidth - this.width;
               var1.offsetX = var3 - (var7 + (this.width / 2 - var1.width / 2));
               var8 = var1.offsetX + (this.width / 2 - var1.width / 2);
            } else {
               var7 = var5;
               var8 = this.width / 2 - var1.width / 2;
            }

            int var9;
            int var10;
            if(var6 < 0) {
               var9 = 0;
               var10 = var4;
               var1.offsetY = -(this.height / 2 - var1.height / 2 - var10);
            } else if(var6 + this.height >= this.map.pixelHeight) {
               var9 = this.map.pixelHeight - this.height;
               var1.offsetY = var4 - (var9 + (this.height / 2 - var1.height / 2));
               var10 = var1.offsetY + (this.height / 2 - var1.height / 2);
            } else {
               var9 = var6;
               var10 = this.height / 2 - var1.height / 2;
            }

            var1.offsetX -= var1.offsetX % var1.step;
            var1.offsetY -= var1.offsetY % var1.step;
            if(var2 > 0) {
               this.moveSmoothly(this.cameraX, this.cameraY, var7, var9, var2);
            }

            this.map.setCamera(var7, var9);
            var1.setScreenX(var8);
            var1.setScreenY(var10);
         }
      }
   }

}
