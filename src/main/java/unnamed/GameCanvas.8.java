package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.game.Screen;
import app.game.Screen2;
import app.game.Sprite;
import app.game.WidgetListener;
import app.game.data.MoveQueue;
import app.game.data.Renderer;
import app.ui.ChoiceList;
import billing.LicenseChecker;

public final class GameCanvas extends Canvas implements Screen, WidgetListener, Runnable {
   private String[] textLines;
   static Screen2 screen2;
   private static GameMIDlet midlet;
   private TileMap map;
   private byte activeIndex;
   int width;
   int height;
   int cameraX;
   int cameraY;
   private ItemMenu commandBar;
   private Graphics graphics;
   Actor[] members;
   private byte[] ids;
   public byte memberCount;
   private byte[] tileData;
   private int[] items;
   private byte[] flags;
   short[] counters;
   public int battleState;
   static byte keyState;
   static String[] defaultLabels;
   static byte[] bytesBuffer;
   private int busyCount;
   private int digitHeight;
   private static byte fontSize;
   private static byte fontStep;
   private int itemCursor;
   private String message;
   public byte[][] costTable;
   private String playerName;
   private String hintText;
   static byte bgmId;
   BaseItem selected;
   boolean busy;
   private int pendingEvent;
   private byte direction;
   private int energy;
   public Npc[] enemies;
   private Npc[] npcList;
   private int baseTime;
   boolean inBattle;
   byte[] deployed;
   private int activeCount;
   private int battleTimer;
   private PathFinder pathFinder;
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
   boolean busy2;
   private static String[] stringTable;
   private static long checkOffset;
   private int checkValue2;
   private int digestD;
   private static long checkValue = 19526;

   public final void showDefeat() {
      this.showDialog("战斗失败", (byte)0, (byte)-1, true, true, true);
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
      if(this.showDialog("是否需要全体复活？", (byte)0, (byte)1, true, true, true) == 0) {
         if(LicenseChecker.check("5", 800)) {
            this.giveReward(57, 1);
            this.restoreMapState();
            this.setDrawEnabled(true);
            this.showDialog("所有角色已复活!", (byte)0, (byte)-1, true, true, true);
            LicenseChecker.store(this.hintText, 0);
            return;
         }

         this.playerName = "全体队员复活,";
         this.hintText = "8";
         if(this.confirmPurchase(this.playerName, this.hintText, 100)) {
            this.giveReward(57, 1);
            this.restoreMapState();
            this.setDrawEnabled(true);
            this.showDialog("所有角色已复活并获得1个元宝,元宝可用于购买超级装备及武功秘籍!", (byte)0, (byte)-1, true, true, true);
            LicenseChecker.store(this.hintText, 0);
            return;
         }
      }

      this.showDialog("角色已死，大侠请提进度", (byte)0, (byte)-1, true, true, true);
      screen2.setMenuMode((byte)0);
   }

   public final void showVictory() {
      this.selected = null;
      this.showDialog("战斗胜利", (byte)0, (byte)-1, true, true, true);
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
         c2 += this.npcList[k].level;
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
            this.members[k].experience += expGain;
            this.scrollTo(this.members[k], 6);
            String text = this.members[k].name + "获得了经验:" + expGain + "点";
            if(this.advanceGrowth((BaseItem)this.members[k])) {
               text = text + "\n等级提升到了" + this.members[k].stats[0] + "级";
            }

            this.showDialog(text, (byte)0, (byte)-1, true, true, true);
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

      this.restartGame();
   }

   public final void setDrawEnabled(boolean enabled) {
      this.direction = (byte)(enabled?0:2);
      if(this.direction == 0) {
         this.fadeOut(this.graphics);
      }

   }

   public final void repaintAndSleep(long millis) {
      try {
         this.drawScene(this.graphics);
         screen2.flushGraphics();
         Thread.sleep(millis);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static void setRoleAnimation(byte roleId, byte spriteId) {
      BaseItem.findItem(roleId).setSprite(Sprite.getSprite("f" + spriteId, false));
   }

   public final void playEffect(byte roleId, byte repeatCount, byte skillId, byte skillLevel) {
      // integrity check: stops here when the stored value does not match
      if(checkValue != (long)hashString(stringTable[9]) - checkOffset) {
         return;
      }

      BaseItem unit;
      if((unit = BaseItem.findItem(roleId)) != null) {
         unit.visible = false;
         SkillData skill = SkillData.forId(skillId);
         byte[][] area = null;
         if(skill != null) {
            area = skill.computeArea((byte)unit.col, (byte)unit.row, (byte)unit.facing, skillLevel, (byte)this.map.mapWidth, (byte)this.map.mapHeight);
         }

         unit.startMove();
         if(this.selected != null) {
            this.selected.visible = true;
         }

         byte round = 1;
         boolean effectStarted = false;

         while(true) {
            // the skill effect starts once the move animation reaches its last frame
            if(unit.position.frame >= unit.position.frameCount - 1 && !effectStarted) {
               effectStarted = true;
            }

            this.drawScene(this.graphics);
            if(skill != null && effectStarted && skill.icon.frame != skill.icon.frameCount) {
               skill.draw(area, unit.col, unit.row, unit.position.x - this.cameraX + 12, unit.position.y - this.cameraY + 24, 24, 24, this.graphics);
               skill.tick();
            } else if(unit.state != 4) {
               if(round == repeatCount) {
                  unit.state = 0;
                  unit.finishMove();
                  unit.visible = true;
                  if(skill != null) {
                     skill.icon.setFrame((byte)0);
                  }
                  return;
               }

               ++round;
               unit.startMove();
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
      (unit = BaseItem.findItem(roleId)).setFacing(facing);
   }

   public final void moveRole(byte roleId, boolean movePlayer, byte direction, byte count, byte minDistance) {
      BaseItem unit = BaseItem.findItem(roleId);
      if(minDistance < unit.minLevel) {
         minDistance = (byte)unit.minLevel;
      }

      Vector path = new Vector();
      byte cellX = (byte)unit.col;
      byte cellY = (byte)unit.row;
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

      int savedLevel = unit.minLevel;
      unit.minLevel = minDistance;
      this.moveAlong(null, unit, cellX, cellY, null, path, movePlayer);
      unit.minLevel = savedLevel;
   }

   public final void walkRole(byte roleId, boolean movePlayer, byte targetCol, byte targetRow, byte walkable) {
      BaseItem unit = BaseItem.findItem(roleId);
      if(walkable < unit.minLevel) {
         walkable = (byte)unit.minLevel;
      }

      Vector path = this.map.findPath(unit.col, unit.row, targetCol, targetRow);
      int savedLevel = unit.minLevel;
      unit.minLevel = walkable;
      this.moveAlong(null, unit, targetCol, targetRow, null, path, movePlayer);
      unit.minLevel = savedLevel;
   }

   public static void clearRole(byte roleId) {
      BaseItem.clear(roleId);
   }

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

               return out.toByteArray();
            }

            in.skipBytes(27);
            in.skipBytes(in.readByte() << 2);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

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
         this.savedCol = (byte)this.members[this.activeIndex].col;
         this.savedRow = (byte)this.members[this.activeIndex].row;
         this.savedFacing = (byte)this.members[this.activeIndex].facing;
         byte[] record = loadRecord((byte)mapId);
         this.particles = new MoveQueue();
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
               roleIds[i] = (byte)this.members[i].roleId;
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
               this.particles.enqueue(new byte[]{record[i + 1], record[i + 2], record[i + 3]});
            }
         }

         ChoiceList list;
         (list = new ChoiceList((this.width >> 1) + (this.width >> 2), values.length + 1, "选择角色", labels, null, values, screen2)).setSoftKeys((byte)0, (byte)-1);
         list.setCallback(this);
         boolean done = false;

         for(int i = 0; i < this.memberCount; ++i) {
            chosen[i] = 1;
            list.setItem(list.getItem(i) + " *", i);
         }

         screen2.showChoice(list);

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
                  screen2.finishSelection();
               }

               screen2.clearScreen();
            }

            if(done) {
               break;
            }

            BaseItem.tickAll();
            this.drawScene(this.graphics);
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
            BaseItem.register(this);
            BaseItem.register(this.map);
         } else {
            BaseItem.resetAll();
            SoundPlayer.stopAll();
            BaseItem.register(this.map);
            BaseItem.register(this);
         }

         this.baseTime = record[27];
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

         for(int i = 0; i < this.memberCount; ++i) {
            if(this.deployed[i] == 1) {
               this.members[i].reset();
               loadEntityResources(this.members[i], skills, true);
               if(this.members[i].pendingCol != -1) {
                  this.members[i].col = this.members[i].pendingCol;
                  this.members[i].row = this.members[i].pendingRow;
                  this.members[i].updateFrame();
                  BaseItem.register(this.members[i]);
                  this.members[i].setFacing(this.members[i].pendingFacing);
                  this.members[i].pendingCol = -1;
                  this.members[i].pendingRow = -1;
                  this.members[i].pendingFacing = -1;
               } else {
                  byte[] spot = (byte[])this.particles.dequeue();
                  this.members[i].col = spot[0];
                  this.members[i].row = spot[1];
                  this.members[i].updateFrame();
                  BaseItem.register(this.members[i]);
                  this.members[i].setFacing(spot[2]);
               }

               ++this.comboCount;
               this.members[i].active = 1;
               this.members[i].hidden = false;
               this.members[i].pendingCol = -1;
               this.members[i].pendingRow = -1;
               this.members[i].pendingFacing = -1;
            }
         }

         this.particles.clear();
         this.particles = null;
         this.enemies = new Npc[this.baseTime];
         this.npcList = new Npc[this.baseTime];
         Renderer npcTable = new Renderer("/npc.dat");

         for(int i = 0; i < this.baseTime; ++i) {
            this.enemies[i] = new Npc(record[28 + (i << 2)], npcTable.lookupName(record[28 + (i << 2)] + ""), record[29 + (i << 2)], record[30 + (i << 2)], record[31 + (i << 2)]);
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
         this.refreshView();
         this.battleTimer = 0;
         this.pathFinder = new PathFinder((byte)this.map.mapWidth, (byte)this.map.mapHeight, this.map.blocked, this);
         BaseItem.currentLevel = 0;
         ++this.comboCount;
         SoundPlayer.loadMapFile("/map/ws" + mapId + ".dat", this);
         System.gc();
         pause(100L);
         Sprite.loadSprite("allgui", false);
         Sprite.getSprite("cursor", false);
         SoundPlayer.playTrack((byte)0);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void restoreMapState() {
      try {
         SoundPlayer.loadMapFile("/map/ws" + this.damage + ".dat", this);
         this.activeCount = this.pixelOffset;
         System.arraycopy(this.rleBuffer, 0, this.deployed, 0, this.rleBuffer.length);
         byte[] record = loadRecord((byte)this.damage);
         this.particles = new MoveQueue();
         byte[] slots = new byte[this.memberCount + 1];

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
               this.particles.enqueue(new byte[]{record[i + 1], record[i + 2], record[i + 3]});
            }
         }

         Renderer skills = SkillData.loadSkills();

         for(i = 0; i < this.memberCount; ++i) {
            if(this.deployed[i] == 1) {
               this.members[i].reset();
               loadEntityResources(this.members[i], skills, true);
               if(this.members[i].pendingCol != -1) {
                  this.members[i].fromCol = this.members[i].targetCol;
                  this.members[i].fromRow = this.members[i].targetRow;
                  this.members[i].col = this.members[i].pendingCol;
                  this.members[i].row = this.members[i].pendingRow;
                  this.members[i].updateFrame();
                  BaseItem.register(this.members[i]);
                  this.members[i].setFacing(this.members[i].pendingFacing);
                  this.members[i].pendingCol = -1;
                  this.members[i].pendingRow = -1;
                  this.members[i].pendingFacing = -1;
               } else {
                  byte[] spot = (byte[])this.particles.dequeue();
                  this.members[i].fromCol = this.members[i].targetCol;
                  this.members[i].fromRow = this.members[i].targetRow;
                  this.members[i].col = spot[0];
                  this.members[i].row = spot[1];
                  this.members[i].updateFrame();
                  BaseItem.register(this.members[i]);
                  this.members[i].setFacing(spot[2]);
               }

               ++this.comboCount;
               this.members[i].active = 1;
               this.members[i].hidden = false;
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
               this.enemies[i].position.setX(this.enemies[i].col * 24);
               this.enemies[i].position.setY(this.enemies[i].row * 24);
            }
         }

         this.battleTimer = 100;
         this.updateTimer();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
