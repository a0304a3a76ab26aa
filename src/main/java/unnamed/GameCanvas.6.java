package unnamed;

import java.util.Vector;

import app.game.Screen;
import app.game.Screen2;
import app.game.Widget;
import app.game.WidgetListener;
import app.ui.ChoiceList;
import app.ui.TimedMessageView;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Screen, WidgetListener, Runnable {

	private String[] labels;
	static Screen2 screen2;
	private static GameMIDlet midlet;
	private TileMap map;
	private byte activeIndex;
	int width;
	int height;
	int clipX;
	private TimedMessageView cursor3;
	private ChoiceList actionMenu;
	private ChoiceList itemMenu;
	private ItemDetailScreen dialogMenu;
	private ItemMenu commandBar;
	private Graphics graphics;
	Actor[] members;
	public byte memberCount;
	private byte[] flags;
	short[] counters;
	private byte[] equipSlots;
	public int bestScore;
	private Vector messages;
	static String[] defaultLabels;
	static byte[] byteTable;
	private Image buffer;
	private int digitWidth;
	private int digitHeight;
	private int itemCursor;
	public byte[][] cellMap;
	private boolean dirty;
	static byte bgmId;
	BaseItem selected;
	private String[] infoLines;
	private byte cursor2;
	private long infoTime;
	private static int fadeStep;
	private int fadePhase;
	private int itemSelection;
	boolean busy;
	private byte direction;
	public ItemDefinition[] enemies;
	private int activeCount;
	boolean inBattle;
	byte[] partyFlags;
	private int baseTime;
	private int actionCount;
	private PathFinder highScores;
	private byte moveX;
	private byte moveY;
	private byte fadeLevel;
	private short damage;
	private boolean invincible;
	private int colCount;

	public final void handleKey(int key) {
		if (inBattle) {
			CommandScript.runGroup((byte) 2);
			if (selected == null) {
				BaseItem baseitem;
				if (baseTime != 0 && activeCount != 0) {
					updateTimer();
					BaseItem baseitem2 = null;
					for (int i1 = 0; i1 < partyFlags.length; i1++) {
						if (partyFlags[i1] == 1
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
					if (baseitem1.stunTicks > 0) {
						showAttackDamage(0);
						baseitem1.stunTicks--;
						if (baseitem1.stunTicks == 0)
							baseitem1.stunType = 0;
						if (baseitem1.actTimer < 0)
							baseitem1.actTimer = 1;
					}
					selected.moved = false;
					actionCount++;
					if (selected instanceof ItemDefinition) {
						((ItemDefinition) selected).setActive(true);
						paint2(graphics);
						screen2.flushGraphics();
						pause(20L);
						int moveRange = selected.stats[3] / 10;
						byte[][] cells = new byte[map.rows][map.cols];
						byte[][] reachable = new byte[moveRange * moveRange << 2][2];
						highScores.setMode(1);
						int reachCount = highScores.findReachable(cells, (byte) selected.col,
								(byte) selected.row, moveRange, 4, 0, reachable);
						map.setOverlay(cells);
						selected.setOverlay(cells);
						paint2(graphics);
						screen2.flushGraphics();
						pause(1000L);
						boolean flag1 = false;
						byte abyte0[] = null;
						SkillData skilldata = SkillData.forId(selected.classIds[0]);
						if (selected.actTimer >= 10
								&& selected.exp >= skilldata.values[selected.levels[0]]) {
							for (int k2 = 0; k2 < reachCount; k2++) {
								BaseItem attacker = selected;
								byte cellX = reachable[k2][0];
								byte cellY = reachable[k2][1];
								byte reach = skilldata.ranges[selected.levels[0] - 1];
								byte[] found;
								// look for an opposing unit within reach in each of the four directions
								search: {
									BaseItem occupant = BaseItem.grid[cellY][cellX];
									if (occupant == null || occupant == attacker) {
										for (int step = 0; step < reach; step++) {
											byte ty = (byte) (cellY - (step + 1));
											BaseItem other;
											if (ty >= 0 && (other = BaseItem.grid[ty][cellX]) != null
													&& other.side != attacker.side) {
												found = new byte[]{cellX, ty, -1, 3};
												break search;
											}
										}
										for (int step = 0; step < reach; step++) {
											byte ty = (byte) (cellY + (step + 1));
											BaseItem other;
											if (ty < map.rows && (other = BaseItem.grid[ty][cellX]) != null
													&& other.side != attacker.side) {
												found = new byte[]{cellX, ty, -1, 2};
												break search;
											}
										}
										for (int step = 0; step < reach; step++) {
											byte tx = (byte) (cellX - (step + 1));
											BaseItem other;
											if (tx >= 0 && (other = BaseItem.grid[cellY][tx]) != null
													&& other.side != attacker.side) {
												found = new byte[]{tx, cellY, -1, 1};
												break search;
											}
										}
										for (int step = 0; step < reach; step++) {
											byte tx = (byte) (cellX + (step + 1));
											BaseItem other;
											if (tx < map.cols && (other = BaseItem.grid[cellY][tx]) != null
													&& other.side != attacker.side) {
												found = new byte[]{tx, cellY, -1, 0};
												break search;
											}
										}
									}
									found = null;
								}
								abyte0 = found;
								if (found != null) {
									moveAlong(cells, selected, reachable[k2][0], reachable[k2][1],
											highScores, null, true);
									flag1 = true;
									break;
								}
							}
							// no target in reach: step towards the nearest party member
							if (!flag1 && selected.aggressive) {
								int bestDist = 98;
								byte bestIndex = -1;
								for (byte k2 = 0; k2 < reachCount; k2++)
									if (BaseItem.grid[reachable[k2][1]][reachable[k2][0]] == null) {
										for (int l2 = 0; l2 < memberCount; l2++)
											if (partyFlags[l2] == 1) {
												byte byte1 = (byte) members[l2].col;
												byte byte2 = (byte) members[l2].row;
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
											reachable[bestIndex][1], highScores, null, true);
							}
							map.setOverlay((byte[][]) null);
							selected.setOverlay((byte[][]) null);
							if (flag1) {
								selected.setDirection(abyte0[3]);
								runBattle(selected.classIds[0]);
							}
						} else {
							// move as far away from the party as possible
							int j2 = 2;
							byte byte0 = -1;
							for (byte k2 = 0; k2 < reachCount; k2++)
								if (BaseItem.grid[reachable[k2][1]][reachable[k2][0]] == null) {
									for (int l2 = 0; l2 < memberCount; l2++)
										if (partyFlags[l2] == 1) {
											byte byte1 = (byte) members[l2].col;
											byte byte2 = (byte) members[l2].row;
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
										reachable[byte0][1], highScores, null, true);
							potionBonus(selected);
						}
					} else {
						((Actor) selected).setActive(true);
						attachPainter((Actor) selected);
					}
				}
			} else if (selected != null) {
				if (selected instanceof ItemDefinition) {
					selected.state = 3;
					selected.setActive(false);
					selected.moved = true;
					selected = null;
				} else if (key != 32 && key != 16) {
					if (key == 64) {
						BaseItem.place(selected, moveX, moveY);
						selected.clearPath();
						selected.setDirection(fadeLevel);
						selected.state = 0;
						selected.setOverlay((byte[][]) null);
						map.setOverlay((byte[][]) null);
						if (actionMenu == null) {
							scrollTo(selected, 6);
							attachPainter((Actor) selected);
						} else {
							scrollTo(selected, 6);
							screen2.showPanel(actionMenu);
						}
					} else {
						((Actor) selected).update(key);
					}
				} else {
					BaseItem baseitem3 = BaseItem.grid[selected.row][selected.col];
					if (baseitem3.occupant == null) {
						selected.state = 2;
						attachPainter((Actor) selected);
					}
				}
			}
			paint2(graphics);
			return;
		}
		if (invincible) {
			handleKey(damage);
			invincible = false;
			return;
		}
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
				selectEntry(byte3);
			else
				itemCursor = 0;
		} else if (key == 48) {
			selectEntry((byte) 49);
		} else {
			members[activeIndex].update(key);
		}
		CommandScript.runGroup((byte) 2);
		paint2(graphics);
	}

	public final void paint2(Graphics graphics1) {
		graphics1.setColor(0);
		graphics1.fillRect(0, 0, width, height);
		if (direction == 0) {
			BaseItem.refresh();
			map.draw(graphics1);
			TileMap tilemap = map;
			// advance the animated tiles every 500 ms
			if (tilemap.animFrames != null) {
				long tick = currentTime();
				if (tick - tilemap.lastTick >= 500L) {
					int j1 = tilemap.animFrames.length;
					for (int k1 = 0; k1 < j1; k1++) {
						byte l1 = tilemap.animTable[k1][0];
						tilemap.tileImages[tilemap.animTable[k1][2]] = tilemap.animFrames[k1][l1];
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
			cursor3.paintContent(graphics1);
			dirty = cursor3.hasLines();
		}
	}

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
			Screen2.wrapLines(vector, as[panelId], width - 4);
			infoLines = new String[vector.size()];
			for (int i = 0; i < infoLines.length; i++)
				infoLines[i] = (String) vector.elementAt(i);

			cursor2 = (byte) panelId;
			infoTime = currentTime();
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		int j = height - Screen2.lineHeight;
		int k = width - 8;
		graphics.setColor(16777215);
		int l = j - 4;
		for (int i1 = infoLines.length - 1; i1 >= 0; i1--) {
			graphics.drawString(infoLines[i1], 4, l, 36);
			l -= Screen2.lineHeight + 1;
		}

		graphics.setColor(298556);
		graphics.fillRect(4, j, k, 6);
		int j1 = (value * k) / max;
		graphics.setColor(13955732);
		graphics.fillRect(5, j + 1, j1 - 2, 4);
		screen2.flushGraphics();
	}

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
				graphics.drawChar(c, i, j + (digitHeight - Screen2.lineHeight >> 1), 20);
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
				graphics1.drawString(map.mapName, j, k - Screen2.ascent, 17);
			}
			fadeStep++;
			screen2.flushGraphics();
			pause(20L);
		} while (true);
		fadeStep = 0;
		fadePhase = 0;
	}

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
		screen2.showPanel(actionMenu);
	}

	final String[] getNames() {
		String as[] = new String[memberCount];
		for (int i = 0; i < memberCount; i++)
			as[i] = members[i].name;

		return as;
	}

	final byte[] getCounts() {
		byte abyte0[] = new byte[memberCount];
		for (int i = 0; i < memberCount; i++)
			abyte0[i] = (byte) members[i].count;

		return abyte0;
	}

	private byte[] collectItemIds(byte byte0) {
		Vector vector = new Vector();
		for (int i = 0; i < 128; i++) {
			if (counters[i] == 0)
				continue;
			ShopItem shopitem = ShopItem.find((byte) i);
			if (shopitem != null && shopitem.type == byte0)
				vector.addElement(new Byte((byte) i));
		}

		byte abyte0[] = new byte[vector.size()];
		for (int j = 0; j < vector.size(); j++)
			abyte0[j] = ((Byte) vector.elementAt(j)).byteValue();

		return abyte0;
	}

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
			ShopItem shopitem = ShopItem.find((byte) i);
			if (shopitem != null && shopitem.type == byte0)
				vector.addElement(shopitem.name);
		}
		String as[] = new String[vector.size()];
		vector.copyInto(as);
		commandBar.setItems(as, collectItemIds(byte0));
		commandBar.title = ShopItem.names[byte0];
		commandBar.setListener(this);
		screen2.showPanel(commandBar);
	}

}
