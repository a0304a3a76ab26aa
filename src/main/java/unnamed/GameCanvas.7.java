package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.Screen;
import app.game.Screen2;
import app.game.WidgetListener;
import app.game.data.ByteCodec;
import app.game.data.Renderer;
import app.game.data.SaveStore;
import app.ui.ChoiceList;
import app.game.ui.MessagePanel;
import app.ui.TextPanel;

public final class GameCanvas extends Canvas implements Screen, WidgetListener, Runnable {
    private String[] textLines;
    static Screen2 display;
    private TileMap tileMap;
    private byte activeIndex;
    int screenWidth;
    int screenHeight;
    int cameraX;
    int cameraY;
    private MessagePanel messagePanel;
    private ChoiceList choiceList;
    private ChoiceList subChoiceList;
    private ItemDetailScreen itemDetail;
    private ItemMenu itemMenu;
    private Scene skillScene;
    private ShopScreen shopScreen;
    private Graphics graphics;
    Actor[] members;
    private byte[] memberIds;
    public byte memberCount;
    private byte[] flags;
    private int[] tileRecords;
    private byte[] removedRoles;
    short[] itemCounts;
    public int money;
    private Vector shopQueue;
    static byte saveSlot;
    static String[] stringTable;
    static byte[] byteTable;
    private int removedRoleCount;
    private byte level;
    public byte[][] dataBlocks;
    private boolean messagePending;
    Sprite battleActor;
    private int skillMenuIndex;
    private byte targetIndex;
    boolean leaderActive;
    private int pendingEvent;
    private byte direction;
    private Hashtable dismissedMembers;
    private int addedRoleCount;
    boolean battleMode;
    byte[] extraData;
    private int eventCount;
    private static String[] guardStrings;
    private static long guardOffset;
    private int guardState;
    private static int guardValue = 19526;

    private Sprite findMember(int id) {
        // integrity check
        if (guardValue != checksum(guardStrings[16]) - guardOffset) {
            return null;
        }
        for (int index = 0; index < memberCount; index++) {
            if (members[index].id == id) {
                return members[index];
            }
        }
        return null;
    }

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
        (list = new ChoiceList((screenWidth >> 1) + (screenWidth >> 2), names.length + 1, "查看人物武功", names, (Image)null, counts, display)).setAnchor((byte)0, (byte)1);
        list.setSelectedIndex(skillMenuIndex);
        byte selected = ChoiceList.runSelector(true, list, display);
        skillMenuIndex = list.getSelectedIndex();
        if (selected != -1) {
            Sprite member = findMember((int) selected);
            skillScene = new Scene(this, display);
            skillScene.setAnchor((byte)-1, (byte)1);
            skillScene.setListener(this);
            skillScene.title = member.name;
            loadEntityResources(member, SkillData.loadSkills(), false);
            String[] skillNames = new String[member.skills.length];
            String[] skillLevels = new String[member.skills.length];

            for (int index = 0; index < member.skills.length; ++index) {
                if (member.skills[index] != 0) {
                    skillNames[index] = SkillData.forId(member.skills[index]).name;
                    skillLevels[index] = new StringBuffer().append(member.skillLevels[index]).append("层").toString();
                } else {
                    skillNames[index] = "-";
                    skillLevels[index] = "";
                }
            }

            String status;
            if (member.trainingSkill != 0) {
                SkillData skill = SkillData.forId(member.trainingSkill);
                status = new StringBuffer().append("正在修炼：\n  ").append(skill.name).append(" ").append(member.trainingLevel + 1).append("层  ").append(member.trainingProgress).append("/100").toString();
            } else {
                status = new StringBuffer().append("正在修炼：\n  ").append("无").toString();
            }

            skillScene.skillNames = skillNames;
            skillScene.skillLevels = skillLevels;
            skillScene.scrollOffset = 0;
            Vector lines = new Vector();
            Screen2.wrapText(lines, status, skillScene.width - 2 - 12);
            skillScene.trainingLines = new String[lines.size()];
            lines.copyInto(skillScene.trainingLines);
            display.pushWidget(skillScene);
            return;
        }
        skillMenuIndex = 0;
        runSelectMenu();
    }

    private void dismissMember(byte memberId) {
        if (memberId == 0) {
            showPrompt("不是吧,连我你也想T?", (byte)0, (byte)-1, true, true, true);
        } else {
            for (int index = 1; index < memberCount; ++index) {
                if (memberIds[index] == memberId) {
                    if (showPrompt(new StringBuffer().append("你确定要请\"").append(members[index].name).append("\"离开队伍吗?").toString(), (byte)0, (byte)1, true, false, true) == 0) {
                        drawDialog(0, new StringBuffer().append(members[index].name).append(",你先回去吧,过一段时间我再回去找你!").toString(), (byte)0);
                        clearSlot(memberId, (byte)1);
                        clearSlot(memberId, (byte)2);
                        clearSlot(memberId, (byte)3);
                        if (dismissedMembers == null) {
                            dismissedMembers = new Hashtable();
                        }

                        dismissedMembers.put(new Byte(memberIds[index]), members[index]);
                        members[index] = null;
                        memberIds[index] = -127;
                        // close the gap left in the party arrays
                        int target = index;

                        for (int source = index + 1; source < memberCount; ++source) {
                            if (members[source] != null) {
                                members[target] = members[source];
                                memberIds[target] = memberIds[source];
                                members[source] = null;
                                memberIds[source] = -127;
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

    final void useItem(byte itemId, byte memberId) {
        byte index = 0;
        Sprite user = null;
        if (battleMode) {
            for (byte k = 0; k < memberCount; ++k) {
                if (battleActor == members[k]) {
                    index = k;
                    break;
                }
            }

            user = battleActor;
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
        targetIndex = index;
        switch(item.type) {
            case 0:
                display.popWidget();
                removeItem(itemId, 1);
                if (item.hpBonus != 0) {
                    if (battleMode) {
                        display.popWidget();
                        choiceList = null;
                    }

                    showAttackDamage(item.hpBonus);
                }

                if (item.mpBonus != 0) {
                    if (battleMode) {
                        if (choiceList != null) {
                            display.popWidget();
                            choiceList = null;
                        }

                        showHealDamage(item.mpBonus);
                    } else {
                        showHealDamage(item.mpBonus);
                    }
                }

                if (!battleMode) {
                    display.pushWidget(itemMenu);
                } else {
                    endSession();
                }

                if (itemCounts[itemId] == 0) {
                    itemMenu.refresh();
                }
                break;
            case 1:
            case 2:
                if (item.canEquip(user)) {
                    equipItem(user.id, itemId);
                    if (itemCounts[itemId] == 0) {
                        itemMenu.refresh();
                    }

                    showPrompt(new StringBuffer().append(user.name).append("已经装备了").append(item.name).toString(), (byte)0, (byte)-1, true, true, true);
                } else {
                    showPrompt(new StringBuffer().append(user.name).append("没有达到装备").append(item.name).append("的条件！").toString(), (byte)0, (byte)-1, false, false, true);
                }
                break;
            case 3:
                equipItem(user.id, itemId);
                if (itemCounts[itemId] == 0) {
                    itemMenu.refresh();
                }

                showPrompt(new StringBuffer().append("#r").append(user.name).append("#开始修炼#r").append(item.name).append("#").toString(), (byte)0, (byte)-1, true, true, true);
                break;
            default:
                break;
        }

        activeIndex = savedIndex;
    }

    public final boolean isLeaderAt(int x, int y) {
        return leaderActive && members[activeIndex].tileX == x && members[activeIndex].tileY == y;
    }

    public final boolean isTalkTarget(byte roleId) {
        StatusEffect role;
        if ((role = (StatusEffect)Sprite.findById(roleId)) != null) {
            return members[activeIndex].talkTarget == role;
        }
        return false;
    }

    public static boolean askConfirm(String text) {
        return showPrompt(text, (byte)0, (byte)1, false, false, true) == 0;
    }

    public final boolean isFlagSet(int index, byte value) {
        return flags[index] == value;
    }

    public final boolean isInParty(byte memberId) {
        for (int index = 0; index < memberCount; ++index) {
            if (memberIds[index] == memberId) {
                return true;
            }
        }

        return false;
    }

    public static boolean isRoleHpAtMost(byte roleId, byte value) {
        Sprite role;
        if ((role = Sprite.findById(roleId)) == null) {
            return true;
        }
        return role.hp <= value;
    }

    public final boolean isCountZero(byte kind) {
        if (kind == 0) {
            return eventCount == 0;
        } else {
            return addedRoleCount == 0;
        }
    }

    public static boolean isRoleFacing(byte roleId, byte facing) {
        Sprite role;
        return (role = Sprite.findById(roleId)).direction == facing;
    }

    public final boolean isFlagBelow(int index, byte value) {
        return flags[index] < value;
    }

    public final boolean collectInFront(int x, int y, byte kind, short itemId, int amount) {
        int frontX = members[0].tileX;
        int frontY = members[0].tileY;
        int facing;
        if ((facing = members[0].direction) == 3) {
            --frontY;
            if (frontY < 0) {
                return false;
            }
        } else if (facing == 2) {
            ++frontY;
            if (frontY >= tileMap.mapHeight) {
                return false;
            }
        } else if (facing == 1) {
            --frontX;
            if (frontX < 0) {
                return false;
            }
        } else if (facing == 0) {
            ++frontX;
            if (frontX >= tileMap.mapWidth) {
                return false;
            }
        }

        if (x == frontX && y == frontY) {
            // record key: level, tile x, tile y, kind
            int key = level << 24 | ByteCodec.encode(x) << 16 | ByteCodec.encode(y) << 8;
            if (tileRecords == null) {
                tileRecords = new int[1];
                tileRecords[0] = key | kind;
            } else {
                int firstKind = key | 1;
                int secondKind = key | 2;

                for (int index = 0; index < tileRecords.length; ++index) {
                    if (tileRecords[index] == firstKind || tileRecords[index] == secondKind) {
                        return false;
                    }
                }

                int[] grown = new int[tileRecords.length + 1];
                System.arraycopy(tileRecords, 0, grown, 0, tileRecords.length);
                grown[grown.length - 1] = key | kind;
                tileRecords = grown;
            }

            String prefix = "你获得";
            String message;
            if (itemId == 0) {
                money += amount;
                message = new StringBuffer().append(prefix).append("金钱").append(amount).toString();
            } else {
                ShopItem item = ShopItem.forId((byte)itemId);
                grantItem(itemId, amount);
                message = new StringBuffer().append(prefix).append(item.name).append(amount).append("个").toString();
            }

            if (kind == 1) {
                if (tileMap.layerCount == 1) {
                    tileMap.setTile(x, y, 0, tileMap.lastTile);
                } else {
                    tileMap.setTile(x, y, 1, tileMap.lastTile);
                }
            }

            showPrompt(message, (byte)0, (byte)-1, false, false, true);
        }

        return false;
    }

    public final boolean tryEnterPosition(byte roleId, byte mode) {
        Sprite role;
        if ((role = Sprite.findById(roleId)) != null) {
            Sprite leader = members[activeIndex];
            if (members[activeIndex].state == 0 && role.tileX >= leader.tileX - 1 && role.tileX <= leader.tileX + 1 && role.tileY >= leader.tileY - 1 && role.tileY <= leader.tileY + 1 && itemMenu == null
                    && itemDetail == null && skillScene == null) {
                pendingEvent = 0;
                if (mode != 0) {
                    pendingEvent = level << 24;
                    pendingEvent |= ByteCodec.encode(role.homeX) << 16;
                    pendingEvent |= ByteCodec.encode(role.homeY) << 8;
                    pendingEvent |= 0x11;
                } else {
                    removedRoles[removedRoleCount++] = roleId;
                }

                role.active = false;
                role.state = 0;
                return true;
            }
        }
        return false;
    }

    public final boolean hasCounterAtLeast(byte itemId, byte count) {
        return itemCounts[itemId] >= count;
    }

    public final boolean tryAssignTarget(byte roleId) {
        Sprite role;
        if ((role = (StatusEffect)Sprite.findById(roleId)) != null && members[activeIndex].talkTarget == role) {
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
        return itemCounts[itemId] >= count;
    }

    public final boolean partySizeAtLeast(byte size) {
        return memberCount >= size;
    }

    public final void showMessage(String text) {
        messagePanel.addMessage(text, 0);
        messagePending = true;
    }

    public final void enterMap(byte mapId, int x, int y, byte facing) {
        if (battleMode) {
            leaveBattleMode();
        }

        direction = facing;
        display.clearWidgets();
        fadeIn(graphics);
        releaseResources();
        System.gc();
        pause(250L);
        members[activeIndex].tileX = x;
        members[activeIndex].tileY = y;
        members[activeIndex].setDirection(direction);
        loadMap(mapId);
        refreshScreen();
    }

    public static void addRole(String name, int id, byte kind, byte tileX, byte tileY, byte facing, boolean flag) {
        Sprite role = new StatusEffect(name, id, kind, tileX, tileY, facing, flag);
        if (kind == -1) {
            role.interactive = false;
        }

        Sprite.register(role);
    }

    public final void addRoleIfAbsent(String name, int id, byte kind, byte tileX, byte tileY, byte facing, boolean flag) {
        if (tileRecords != null && tileRecords.length > 0) {
            for (int index = 0; index < tileRecords.length; ++index) {
                if (tileRecords[index] >>> 24 == level && (tileRecords[index] & 0xff) == 17) {
                    int recordX = ByteCodec.decode(tileRecords[index] >> 16 & 0xff);
                    int recordY = ByteCodec.decode(tileRecords[index] >> 8 & 0xff);
                    if (recordX == tileX && recordY == tileY) {
                        return;
                    }
                }
            }
        }

        for (int index = 0; index < removedRoleCount; ++index) {
            if (id == removedRoles[index]) {
                return;
            }
        }

        StatusEffect role;
        Sprite.register(role = new StatusEffect(name, id, kind, tileX, tileY, facing, flag));
        ++addedRoleCount;
    }

    final void drawDialog(int roleId, String text, byte side) {
        Sprite role;
        if ((role = Sprite.findById(roleId)) != null) {
            TextPanel panel;
            (panel = new TextPanel(display)).setListener(this);
            panel.setText(text, 2);
            panel.setPosition(0, screenHeight - panel.getPanelHeight());
            Image portrait = null;
            if (role.portraitId != -1) {
                portrait = role.getPortrait();
            }

            display.pushWidget(panel);
            boolean running = true;
            while (running) {
                Sprite.tick();
                paint2(graphics);
                int key;
                if ((key = display.readKey()) == 16 && panel.isFinished()) {
                    display.popWidget();
                    running = false;
                } else {
                    if (portrait != null && !panel.isAnimating()) {
                        graphics.drawImage(portrait, side == 0 ? 0 : screenWidth - portrait.getWidth(), panel.getTop(), 36);
                    }

                    if (side == 0) {
                        Screen2.drawOutlinedText(role.name, 32, panel.getTop(), 16777215, 0, 33, graphics);
                    } else {
                        Screen2.drawOutlinedText(role.name, screenWidth - 2, panel.getTop(), 16777215, 0, 40, graphics);
                    }

                    panel.handleKey(key);
                }

                display.flushGraphics();
                pause(20L);
            }
        }

        pause(200L);
        refreshScreen();
    }

    public final void endDialog() {
        if (members[activeIndex].talkTarget != null) {
            ((StatusEffect)members[activeIndex].talkTarget).finishTalk();
            members[activeIndex].talkTarget = null;
        }

        refreshScreen();
    }

    final void queueItem(byte itemId) {
        if (shopQueue == null) {
            shopQueue = new Vector();
        }

        shopQueue.addElement(new Byte(itemId));
    }

    final void openShop() {
        ShopItem[] offered = new ShopItem[shopQueue.size()];

        for (int index = 0; index < shopQueue.size(); ++index) {
            offered[index] = ShopItem.forId(((Byte)shopQueue.elementAt(index)).byteValue());
        }

        Vector owned = new Vector();

        for (int id = 0; id < 128; ++id) {
            ShopItem item;
            if (itemCounts[id] != 0 && (item = ShopItem.forId((byte)id)) != null) {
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

        shopScreen = new ShopScreen(this, display);
        shopScreen.itemLists[0] = offered;
        shopScreen.itemLists[1] = ownedItems;
        shopScreen.refresh();
        shopScreen.setAnchor((byte)0, (byte)1);
        shopScreen.setListener(this);
        display.pushWidget(shopScreen);
        shopQueue.removeAllElements();
        shopQueue = null;
    }

    public final void setFlag(int index, byte value) {
        flags[index] = value;
    }

    public final void addMember(String message, byte roleId) {
        if (showPrompt(message, (byte)0, (byte)-1, false, false, true) == 0) {
            if (memberCount == 6) {
                showPrompt("你的队伍人数太多,不能再加入新成员了!", (byte)0, (byte)-1, false, false, true);
                return;
            }
            try {
                Sprite actor;
                if ((actor = Sprite.findById(roleId)) != null) {
                    Sprite.unregister(actor);
                }

                String[] record = null;
                if (dismissedMembers == null || !dismissedMembers.containsKey(new Byte(roleId))) {
                    for (int index = 0; index < members.length; ++index) {
                        if (members[index] != null && members[index].id == roleId) {
                            return;
                        }
                    }

                    DataInputStream stream;
                    if (saveSlot == -1) {
                        stream = null;
                    } else {
                        SaveStore.openStore(new StringBuffer().append("slot").append(saveSlot).toString(), 21, null);
                        byte[] data = SaveStore.read(roleId + 2);
                        SaveStore.closeStore();
                        stream = data != null && data.length > 1 && data[0] <= -1
                                ? new DataInputStream(new ByteArrayInputStream(data)) : null;
                    }

                    if (stream != null) {
                        members[memberCount] = new Actor(stream);
                        stream.close();
                    } else {
                        Renderer roles;
                        record = (roles = new Renderer("/role.dat")).lookup(new StringBuffer().append("").append(actor.id).toString());
                        members[memberCount] = new Actor((byte)actor.id, record);
                    }
                } else {
                    members[memberCount] = (Actor)dismissedMembers.get(new Byte(roleId));
                    dismissedMembers.remove(new Byte(roleId));
                }

                memberIds[memberCount] = roleId;
                ++memberCount;
                pause(300L);
                if (record != null) {
                    // starting items: id/amount pairs at record positions 21..24
                    for (int index = 21; index < 25; index += 2) {
                        byte itemId;
                        if ((itemId = Byte.parseByte(record[index])) != 0) {
                            byte amount = Byte.parseByte(record[index + 1]);
                            grantItem((int)itemId, (int)amount);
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

    public final void showAttackDamage(int amount) {
        Sprite hero;
        if (battleMode) {
            hero = battleActor;
        } else {
            hero = members[targetIndex];
        }
        int total;
        if ((total = hero.hp + amount) > hero.maxHp) {
            total = hero.maxHp;
        }

        int gained = total - hero.hp;
        hero.hp += gained;
        if (!battleMode) {
            hero = members[0];
        }
        int frame = 0;
        boolean running = true;

        while (running) {
            paint2(graphics);
            if (frame >= 24) {
                running = false;
            } else {
                int x = hero.figure.pixelX + 12 - cameraX;
                int y = hero.figure.pixelY + 12 - cameraY;
                ++frame;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                Screen2.drawOutlinedText(gained >= 0 ? new StringBuffer().append("+").append(gained).toString() : new StringBuffer().append("").append(gained).toString(), x, y - frame, 16777215, 16711680, 33, graphics);
            }

            display.flushGraphics();
            pause(20L);
        }

    }

    public final void showHealDamage(int amount) {
        Sprite hero;
        if (battleMode) {
            hero = battleActor;
        } else {
            hero = members[targetIndex];
        }
        int total;
        if ((total = hero.mp + amount) > hero.maxMp) {
            total = hero.maxMp;
        }

        int gained = total - hero.mp;
        hero.mp += gained;
        if (!battleMode) {
            hero = members[0];
        }
        int frame = 0;
        boolean running = true;

        while (running) {
            paint2(graphics);
            if (frame >= 24) {
                running = false;
            } else {
                int x = hero.figure.pixelX + 12 - cameraX;
                int y = hero.figure.pixelY + 12 - cameraY;
                ++frame;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                Screen2.drawOutlinedText(new StringBuffer().append("+").append(gained).toString(), x, y - frame, 16777215, 52224, 33, graphics);
            }

            display.flushGraphics();
            pause(20L);
        }

    }
}
