package unnamed;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.Screen;
import app.game.Screen2;
import app.game.Sprite;
import app.game.Widget;
import app.game.WidgetListener;
import app.ui.ChoiceList;
import app.game.ui.Panel;

public final class GameCanvas extends Canvas implements Screen, WidgetListener, Runnable
{
    static Screen2 screen2;
    private TileMap map;
    private byte screenMode;
    int width;
    int height;
    int cameraX;
    int cameraY;
    private Panel panel;
    private ChoiceList actionMenu;
    private ChoiceList itemMenu;
    private ItemDetailScreen dialogMenu;
    private ItemMenu commandBar;
    private Scene detailForm;
    private ShopScreen camera;
    private Graphics graphics;
    Actor[] members;
    private byte[] partyOrder;
    public byte memberCount;
    private byte[] itemIds;
    private byte[] itemCounts;
    short[] itemValues;
    public int turnCount;
    static byte stageId;
    static String[] messages;
    private Image buffer;
    private int busyCount;
    private boolean paused;
    public byte[][] costTable;
    // Per level: experience needed in column 0, growth values in the columns below
    static short[][] expTable;
    static byte bgmId;
    private static byte hpColumn;
    private static byte mpColumn;
    private static byte stat1Column;
    private static byte stat2Column;
    private static byte stat3Column;
    private int maxLevel;
    BaseItem selected;
    boolean waiting;
    private Hashtable cache;
    public Enemy[] enemies;
    private int enemyCount;
    boolean inBattle;
    byte[] memberFlags;
    private int aliveMembers;
    private int actedCount;
    private static byte expRate;
    private byte phase;
    private static String[] checkStrings;
    private static long checkOffset;
    private int checkCounter;
    private static long checkValue17 = 466702471;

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

    public final void onConfirm(Widget widget)
    {

        if(widget == dialogMenu)
        {
            dialogMenu.applyChoice();
        } else
        if(widget == commandBar)
            commandBar.useItem();
        else
            if(widget == detailForm)
                return;
            else
                if(widget == actionMenu)
                    handleMenuChoice(actionMenu.getSelectedId());
                else
                    if(widget == itemMenu)
                    {
                        if(itemMenu.getSelectedId() != 0)
                            runBattle(itemMenu.getSelectedId());
                    } else
                        if(widget == camera)
                            camera.confirmSelection();
    }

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
                    showBattleShop();
            } else
                if(widget == detailForm)
                {
                    screen2.closeWidget();
                    detailForm = null;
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
                            if(widget == camera)
                            {
                                camera = null;
                                screen2.closeWidget();
                            }
    }

    public final void onMenu(Widget widget)
    {
        onConfirm(widget);
    }

    public final void show()
    {
        if(checkValue17 != checkValue2Hash(checkStrings[17]) - checkOffset)
            return;
        releaseResources();
        if(cache != null)
        {
            cache.clear();
            cache = null;
        }
    }

    private void releaseResources()
    {
        buffer = null;
        Sprite.releaseAll();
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

    private void runBattle(byte selection)
    {
        screen2.closeWidget();
        int itemIdx = 0;
        if(selected instanceof Actor)
        {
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
            Sprite arrowUp = Sprite.getSprite("", false);
            Sprite arrowDown = Sprite.getSprite("", false);
            Sprite arrowLeft = Sprite.getSprite("", false);
            Sprite arrowRight = Sprite.getSprite("", false);
            screen2.startKeyCapture();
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
                arrowUp.draw(upX, upY, graphics);
                arrowUp.nextFrame();
                arrowDown.draw(downX, downY, graphics);
                arrowDown.nextFrame();
                arrowLeft.draw(leftX, leftY, graphics);
                arrowLeft.nextFrame();
                arrowRight.draw(rightX, rightY, graphics);
                arrowRight.nextFrame();
                screen2.flushGraphics();
                pause(20L);
            }
            screen2.stopKeyCapture();
            selected.faceTowards(bDir);
            for(int i = 0; i < selected.ids.length; i++)
                if(selected.ids[i] == selection)
                {
                    itemIdx = i;
                    break;
                }

            selected.leader = selection;
        }
        selected.setDrawEnabled(false);
        selected.setMap(null);
        map.setOverlay(null);
        selected.prepareAction();
        SkillData skill;
        byte range[][];
        if((skill = SkillData.forId(selection)) != null && skill.values[selected.levels[itemIdx] - 1] > selected.mp)
            range = skill.computeTargets((byte)selected.col, (byte)selected.row, (byte)selected.direction, (byte)0, (byte)map.mapWidth, (byte)map.mapHeight);
        else
            range = skill.computeTargets((byte)selected.col, (byte)selected.row, (byte)selected.direction, (byte)(selected.levels[itemIdx] - 1), (byte)map.mapWidth, (byte)map.mapHeight);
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
                    attack = attacker.stats[1] + skill.powers[level];
                    Equipment first = equipmentAt(m.slot, 0);
                    Equipment second = equipmentAt(m.slot, 1);
                    defense = m.stats[2];
                    if(first != null)
                        defense += first.defenseBonus();
                    if(second != null)
                        defense += second.defenseBonus();
                } else
                {
                    Equipment first = equipmentAt(attacker.slot, 0);
                    Equipment second = equipmentAt(attacker.slot, 1);
                    if(skill.values[level] > attacker.mp)
                        attack = attacker.stats[1] + skill.powers[1];
                    else
                        attack = attacker.stats[1] + skill.powers[level];
                    if(first != null)
                        attack += first.attackBonus();
                    if(second != null)
                        attack += second.attackBonus();
                    defense = m.stats[2];
                }
                int damage;
                if((damage = (attack - defense + random.nextInt() % 3) * attacker.damageMultiplier) < 3)
                    damage = 3;
                damages[rangeCount] = damage;
                m.hp -= damages[rangeCount];
                if(m.hp <= 0)
                {
                    m.hp = 0;
                    if(m.state == 3)
                        actedCount--;
                    // Less experience for targets far below the attacker's level
                    int gainer = selected.stats[0] - m.joinedAt;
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
                    m.state = 5;
                    dead[deadCount++] = m;
                }
                rangeCount++;
            }
        }

        String plusMessage = null;
        if(selected instanceof Actor && rangeCount > 0)
        {
            if(selection == -1 && members[0].levels[0] < 10)
            {
                members[0].variant += phase;
                if(members[0].variant >= 72)
                {
                    members[0].levels[0]++;
                    members[0].variant = 0;
                    plusMessage = (new StringBuffer()).append(members[0].name).append("").append(members[0].levels[0]).append("").toString();
                    members[0].playEffect(0, 2);
                }
            }
            if(selected.learning != 0 && selected.learnLevel < 10)
            {
                SkillData skill2 = SkillData.forId(selected.learning);
                selected.learnProgress += skill2.extras[selected.learnLevel] * phase;
                if(selected.learnProgress >= 100)
                {
                    selected.learnProgress = 0;
                    if(selected.learnLevel == 0)
                        selected.learnSkill(selected.learning, (byte)1);
                    else
                        selected.forgetSkill(selected.learning);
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
                    selected.playEffect(skill2.type, 2);
                }
            } else
            if(selected.ids[itemIdx] != 0 && selected.levels[itemIdx] < 10)
            {
                SkillData skill3 = SkillData.forId(selected.ids[itemIdx]);
                selected.learnProgress += skill3.extras[selected.levels[itemIdx]] * phase;
                if(selected.learnProgress >= 100)
                {
                    selected.learnProgress = 0;
                    selected.forgetSkill(selected.ids[itemIdx]);
                    if(plusMessage == null)
                        plusMessage = (new StringBuffer()).append(selected.name).append("").append(skill3.name).append("").append(selected.levels[itemIdx]).append("").toString();
                    else
                        plusMessage = (new StringBuffer()).append(plusMessage).append(selected.name).append("").append(skill3.name).append("").append(selected.levels[itemIdx]).append("").toString();
                    selected.playEffect(skill3.type, 2);
                }
            }
            selected.exp += expGot * expRate;
        }
        int drawIdx = 0;
        int hpIdx = 1;
        int deIdx = 0;
        int deIdx2 = 0;
        for(boolean skip = true; skip;)
        {
            if(selected.sprite.frame >= selected.sprite.frameCount - 1 && deIdx == 0)
            {
                deIdx = 1;
                for(int ikk = 0; ikk < rangeCount; ikk++)
                    if(targets[ikk].state != 5)
                        targets[ikk].showHit(selected.direction);

            }
            paint2(graphics);
            if(skill.icon.start != skill.icon.end && deIdx != 0)
            {
                skill.draw(range, selected.col, selected.row, selected.sprite.x - cameraX + 12, selected.sprite.y - cameraY + 24, 24, 24, graphics);
                skill.tick();
            } else
            if(selected.state == 3)
            {
                if(selected.state == 3 && hpIdx != 0)
                {
                    // Damage numbers rise above the targets
                    if(rangeCount != 0 && drawIdx < 36)
                    {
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
                    for(int i = 0; i < deadCount; i++)
                    {
                        BaseItem m;
                        if((m = dead[i]).direction == 3)
                            m.setFacing(1);
                        else
                        if(m.direction == 1)
                            m.setFacing(2);
                        else
                        if(m.direction == 2)
                            m.setFacing(0);
                        else
                        if(m.direction == 0)
                            m.setFacing(3);
                        if(deIdx2 == 8)
                        {
                            if(dead[i] instanceof Actor)
                            {
                                aliveMembers--;
                                for(int j = 0; j < memberCount; j++)
                                {
                                    if(members[j] != dead[i])
                                        continue;
                                    memberFlags[j] = -127;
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

                                enemyCount--;
                                if(enemyCount == 0)
                                    inBattle = false;
                            }
                            BaseItem.removeUnit(dead[i]);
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

        BaseItem recoverM = selected;
        endSession();
        skill.reset();
        if(plusMessage != null)
            showNotice(plusMessage, (byte)0, (byte)-1, true, true, true);
        if((recoverM instanceof Actor) && advanceGrowth(recoverM))
            showNotice((new StringBuffer()).append(recoverM.name).append("").append(recoverM.stats[0]).append("").toString(), (byte)0, (byte)-1, true, true, true);
    }

    private static void regenerate(BaseItem mate)
    {
        mate.hp += 5;
        mate.mp += 5;
        if(mate.hp > mate.maxHp)
            mate.hp = mate.maxHp;
        if(mate.mp > mate.maxMp)
            mate.mp = mate.maxMp;
    }

    private void moveAlong(byte area[][], BaseItem mate, byte comeX, byte comeY, PathFinder pf, Vector path, boolean flag)
    {
        if(path == null && pf != null)
            path = pf.findPath(area, (byte)mate.col, (byte)mate.row, comeX, comeY);
        int size = path.size();
        for(int i = 0; i < size; i++)
        {
            byte point[];
            if((point = (byte[])path.elementAt(i))[0] == mate.col && point[1] == mate.row)
                continue;
            mate.setDirection(directionOf((byte)mate.col, (byte)mate.row, point[0], point[1]));
            while(mate.state != 0)
            {
                pause(20L);
                if(flag)
                    mate.stepMove();
                paint2(graphics);
                screen2.flushGraphics();
            }

        }

        mate.state = 0;
        mate.finishMove();
        pause(20L);
    }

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

    private void endSession()
    {
        selected.state = 3;
        selected.setMap(null);
        map.setOverlay(null);
        selected.setDrawEnabled(false);
        selected.finished = true;
        selected = null;
        screen2.closeWidget();
    }
}
