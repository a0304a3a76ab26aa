/*
 * Keeps the map's entities, each with a tile position, a facing, a set of per-direction sprites
 * and a small stat block, and moves, animates, draws and saves them. Static state set by setMap
 * holds the map size, the blocked-tile table, an id registry and a per-tile grid whose cells chain
 * the entities on one tile through next. handleKey turns input into a facing change, a walk or an
 * interaction. updateAll runs once per tick over every registered entity, stepping walkers,
 * running the idle wander/queue logic and ending hit and attack animations. moveTo keeps the grid
 * in step with tileX/tileY, so entities must be registered after setMap and before they move.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import app.game.Screen2;
import app.game.Sprite;
import app.game.data.MoveQueue;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseItem
{
    public boolean visible;
    public int id;
    public String name;
    public int tileX;
    /**
     * Tile the entity was placed on; the wander logic in updateAll keeps targets within 5 tiles of
     * homeX/homeY on each axis.
     */
    public int homeX;
    public int tileY;
    public int homeY;
    /**
     * Facing: 0 is +x, 1 is -x, 2 is +y, 3 is -y, as used by canStep, advance and handleKey; it
     * also indexes sprites.
     */
    public int dir;
    public byte kind;
    /**
     * Next entity on the same tile; the grid cell holds the head and append/unlink walk this chain
     * recursively.
     */
    public BaseItem next;
    /**
     * Scripted steps: each Byte is a direction 0..3, or -1 followed by a tick count to wait.
     */
    public MoveQueue queue;
    public int width;
    public int height;
    /**
     * Maps Integer ids to entities; filled by register and replaced by each setMap.
     */
    public static Hashtable registry;
    private static GameCanvas game;
    /**
     * Shared with the tile map; a nonzero cell stops canStep when no overlay is set.
     */
    private static byte[][] blocked;
    private static int cols;
    private static int rows;
    /**
     * Indexed [row][column], i.e. [tileY][tileX]; each cell is the head of that tile's next chain
     * or null.
     */
    public static BaseItem[][] grid;
    private static TileMap tileMap;
    /**
     * Offsets that grow or shrink by speed when the camera cannot scroll further or is not yet
     * centred; handleKey and tryMove change moveX on vertical moves and moveY on horizontal ones.
     */
    public int moveY;
    public int moveX;
    /**
     * Slots 0..3 hold the base sprite per direction and 4..7 the looping idle sprite per
     * direction, which may be null.
     */
    private Sprite[] sprites;
    protected Sprite sprite;
    /**
     * A value of -1 makes the constructors skip init; -2 skips the "_0_0" preload, is passable in
     * canStep, is never picked as interaction target and is drawn with a different offset.
     */
    protected byte typeId;
    protected boolean active = true;
    protected boolean labelVisible = false;
    public byte[] stats;
    /**
     * Parallel to levels: slot i holds an id and levels[i] its count or level; id 0 marks a free
     * slot.
     */
    public byte[] ids;
    public byte[] levels;
    public short hp;
    public short maxHp;
    public short mp;
    public short maxMp;
    public byte learning;
    public byte learnLevel;
    public short learnProgress;
    public int exp;
    public byte flags;
    /**
     * When set, replaces blocked for canStep: a cell must be positive and any occupant must share
     * this entity's kind.
     */
    private byte[][] overlay;
    private Sprite bubble;
    private long bubbleStart;
    protected int color;
    public byte initialDir;
    public byte defaultDir;
    byte groupId;
    byte subId;
    boolean frozen;
    byte pendingCol;
    byte pendingRow;
    byte pendingFacing;
    public BaseItem interactTarget;
    public static int nextId = 0;
    /**
     * Pixels walked in the current tile step; reset to 0 once it reaches 24.
     */
    private int stepProgress;
    /**
     * Pixels moved per tick; advance compares stepProgress with exactly 24, so speed has to divide
     * 24 for up/left steps to change tile.
     */
    public int speed;
    /**
     * 0 idle, 1 walking, 3 idle after a hit, 4 hit animation, 5/6 one-shot animation that returns
     * to savedState, as handled in updateAll.
     */
    public byte state;
    /**
     * Ticks left to stand still, loaded from the queue after a -1 marker.
     */
    private int waitTicks;
    /**
     * True while the idle sprite from slot dir+4 is shown; tickIdle then advances it every 500 ms.
     */
    private boolean loopAnim;
    /**
     * When set, the entity steps even through tiles canStep refuses, and once its queue empties it
     * turns to pendingDir.
     */
    boolean pendingTurn;
    int pendingDir;
    /**
     * State to restore when the attack animation from startAttack finishes.
     */
    private byte savedState;
    private static Random rng;
    /**
     * Shared by tickFrame and tickIdle, so both count their delay from the last frame change of
     * either.
     */
    private long lastFrameTick;
    byte leader;
    byte stunTicks;
    byte stunType;
    boolean drawInOrder = true;
    
    /**
     * Fills defaults, then lets the subclass read its data through load before building sprites.
     * Java runs subclass field initializers only after this constructor returns, so a value load
     * stores in a subclass field that has an initializer is overwritten.
     */
    protected BaseItem(final DataInputStream ds, final byte b) throws IOException {
        this.queue = new MoveQueue();
        this.stats = new byte[16];
        this.ids = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        this.levels = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        this.groupId = 0;
        this.subId = 1;
        this.pendingCol = -1;
        this.pendingRow = -1;
        this.pendingFacing = -1;
        // Every entity starts with the walking speed held in GameCanvas.bytesBuffer[4].
        this.speed = GameCanvas.bytesBuffer[4];
        this.visible = true;
        this.dir = 2;
        this.kind = 0;
        this.load(ds);
        // An entity whose typeId is -1 gets no sprites, so sprite stays null and draw, updateFrame
        // and setScreenX would fail on it.
        if (this.typeId != -1) {
            this.init();
        }
    }
    
    /**
     * Builds an entity directly; the start tile doubles as home, so the wander range is centred
     * where it was created.
     */
    protected BaseItem(final int id, final String name, final byte typeId, final byte tileX, final byte tileY, final byte dir, final byte kind) {
        this.queue = new MoveQueue();
        this.stats = new byte[16];
        this.ids = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        this.levels = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        this.groupId = 0;
        this.subId = 1;
        this.pendingCol = -1;
        this.pendingRow = -1;
        this.pendingFacing = -1;
        this.speed = GameCanvas.bytesBuffer[4];
        this.visible = true;
        this.id = id;
        this.name = name;
        this.typeId = typeId;
        this.tileX = tileX;
        this.tileY = tileY;
        this.dir = dir;
        this.kind = kind;
        final int tileX2 = tileX;
        this.homeX = tileX2;
        this.tileX = tileX2;
        final int tileY2 = tileY;
        this.homeY = tileY2;
        this.tileY = tileY2;
        if (typeId != -1) {
            this.init();
        }
    }
    
    public abstract void load(final DataInputStream p0) throws IOException;
    
    /**
     * draw shows the bubble above the entity and drops it 2000 ms after the start time recorded
     * here.
     */
    public final void setBubble(final Sprite bubble) {
        this.bubble = bubble;
        Object o = null;
        long n = 0L;
        Object o2 = null;
        this.bubbleStart = GameCanvas.currentTime();
    }
    
    /**
     * Sprites are created only the first time; later calls reuse them and just reset position,
     * facing, size, state and chain link. Sprite names are "r" + typeId + "_" + slot, e.g. typeId
     * 5 facing 2 gives "r5_2".
     */
    private void init() {
        if (this.sprite == null) {
            this.sprites = new Sprite[8];
            if (this.typeId != -2) {
                Sprite.loadSprite(new StringBuffer().append("r").append(this.typeId).append("_").append(0).append("_0").toString(), true);
            }
            this.sprites[3] = Sprite.getSprite(new StringBuffer().append("r").append(this.typeId).append("_").append(3).toString(), true);
            this.sprites[2] = Sprite.getSprite(new StringBuffer().append("r").append(this.typeId).append("_").append(2).toString(), true);
            this.sprites[1] = Sprite.getSprite(new StringBuffer().append("r").append(this.typeId).append("_").append(1).toString(), true);
            this.sprites[0] = Sprite.getSprite(new StringBuffer().append("r").append(this.typeId).append("_").append(0).toString(), true);
            this.sprites[7] = Sprite.getSprite(new StringBuffer().append("r").append(this.typeId).append("_").append(7).toString(), true);
            this.sprites[6] = Sprite.getSprite(new StringBuffer().append("r").append(this.typeId).append("_").append(6).toString(), true);
            this.sprites[5] = Sprite.getSprite(new StringBuffer().append("r").append(this.typeId).append("_").append(5).toString(), true);
            this.sprites[4] = Sprite.getSprite(new StringBuffer().append("r").append(this.typeId).append("_").append(4).toString(), true);
        }
        // The base sprite is picked first so setDirection has a current sprite whose position it
        // can copy.
        this.sprite = this.sprites[this.dir];
        this.setDirection(this.dir);
        this.sprite.setFrame((byte)1);
        // Tiles are 24 px, so tile (3, 2) puts the sprite at (72, 48).
        this.sprite.setX(this.tileX * 24);
        this.sprite.setY(this.tileY * 24);
        this.state = 0;
        this.width = 24;
        this.height = 24;
        // Clears the chain link; register must still be called to place the entity in the grid.
        this.next = null;
    }
    
    /**
     * Rebuilds all 8 sprite slots but leaves the current sprite field alone, so the entity keeps
     * showing its old sprite until the next facing or state change swaps one in.
     */
    public final void reloadSprites() {
        if (this.typeId != -2) {
            Sprite.loadSprite(new StringBuffer().append("r").append(this.typeId).append("_").append(0).append("_0").toString(), true);
        }
        this.sprites = new Sprite[8];
        this.sprites[3] = Sprite.getSprite(new StringBuffer().append("r").append(this.typeId).append("_").append(3).toString(), true);
        this.sprites[2] = Sprite.getSprite(new StringBuffer().append("r").append(this.typeId).append("_").append(2).toString(), true);
        this.sprites[1] = Sprite.getSprite(new StringBuffer().append("r").append(this.typeId).append("_").append(1).toString(), true);
        this.sprites[0] = Sprite.getSprite(new StringBuffer().append("r").append(this.typeId).append("_").append(0).toString(), true);
        this.sprites[7] = Sprite.getSprite(new StringBuffer().append("r").append(this.typeId).append("_").append(7).toString(), true);
        this.sprites[6] = Sprite.getSprite(new StringBuffer().append("r").append(this.typeId).append("_").append(6).toString(), true);
        this.sprites[5] = Sprite.getSprite(new StringBuffer().append("r").append(this.typeId).append("_").append(5).toString(), true);
        this.sprites[4] = Sprite.getSprite(new StringBuffer().append("r").append(this.typeId).append("_").append(4).toString(), true);
    }
    
    /**
     * Puts b into the first free slot with level 1; when all 8 slots are taken, nothing changes.
     */
    public final void addItem(final byte b, final byte b2) {
        for (int i = 0; i < this.ids.length; ++i) {
            if (this.ids[i] == 0) {
                this.ids[i] = b;
                this.levels[i] = 1;
                break;
            }
        }
    }
    
    /**
     * Attributes live at stats[4..15]; each call adds 2 and caps at 100, e.g. 99 becomes 100.
     */
    public final void raiseAttr(final int n, final int n2) {
        byte b = (byte)(this.stats[n + 4] + 2);
        if (b > 100) {
            b = 100;
        }
        this.stats[n + 4] = b;
    }
    
    /**
     * Increments the level of every slot holding b, so a duplicated id is raised in each slot; an
     * absent id changes nothing.
     */
    public final void addCount(final byte b) {
        for (int i = 0; i < this.ids.length; ++i) {
            if (this.ids[i] == b) {
                final byte[] itemCounts = this.levels;
                final int n = i;
                ++itemCounts[n];
            }
        }
    }
    
    public final Image getFaceImage() {
        // Loads "/face/<typeId>.png", e.g. "/face/5.png".
        return Screen2.loadImage(new StringBuffer().append("/face/").append(this.typeId).append(".png").toString());
    }
    
    public final void setLabelVisible(final boolean labelVisible) {
        this.labelVisible = labelVisible;
    }
    
    /**
     * Snaps the sprite back onto the pixel position of its current tile.
     */
    public final void updateFrame() {
        this.sprite.setX(this.tileX * 24);
        this.sprite.setY(this.tileY * 24);
    }
    
    /**
     * Walks the chain to its tail and links next there, so later arrivals are drawn after earlier
     * ones.
     */
    private void append(final BaseItem next) {
        if (this.next != null) {
            this.next.append(next);
        }
        else {
            this.next = next;
        }
    }
    
    /**
     * Rebuilds the chain from baseItem without baseItem2 and returns its new head: e.g. chain
     * A-B-C with target B returns A with A.next = C. The target must be in the chain, since
     * reaching the end calls .next on null.
     */
    private BaseItem unlink(final BaseItem baseItem, final BaseItem baseItem2) {
        if (baseItem != baseItem2) {
            baseItem.next = this.unlink(baseItem.next, baseItem2);
            return baseItem;
        }
        return baseItem2.next;
    }
    
    /**
     * Per-frame input hook; subclasses can override it while handleKey stays final.
     */
    public void update(int key) { handleKey(key); }
    
    /**
     * Handles one input bit per call, checked in order up (0x1), down (0x2), left (0x4), right
     * (0x8), action (0x10); only the first set bit acts. Kind 0 must already face a direction to
     * walk it, so the first press only turns it; other kinds walk at once when the tile is free.
     */
    public final void handleKey(final int n) {
        if ((n & 0x1) != 0x0) {
            if ((this.kind != 0 && this.canStep(3)) || (this.dir == 3 && this.canStep(3))) {
                this.beginWalk(3);
                // The camera scrolls by speed when the new position is in bounds and the offset is
                // not pulling back; otherwise the offset moves instead, which keeps the entity
                // moving on screen near map edges.
                final int cameraY = this.game.cameraY - this.speed;
                if (!tileMap.isInBounds(this.game.cameraX, cameraY) || this.moveX > 0) {
                    this.moveX -= this.speed;
                }
                else {
                    tileMap.setCamera(this.game.cameraX, cameraY);
                }
            }
            else {
                this.setDirection(3);
            }
            return;
        }
        if ((n & 0x2) != 0x0) {
            if ((this.kind != 0 && this.canStep(2)) || (this.dir == 2 && this.canStep(2))) {
                this.beginWalk(2);
                final int cameraY2 = this.game.cameraY + this.speed;
                if (!tileMap.isInBounds(this.game.cameraX, cameraY2) || this.moveX < 0) {
                    this.moveX += this.speed;
                }
                else {
                    tileMap.setCamera(this.game.cameraX, cameraY2);
                }
            }
            else {
                this.setDirection(2);
            }
            return;
        }
        if ((n & 0x4) != 0x0) {
            if ((this.kind != 0 && this.canStep(1)) || (this.dir == 1 && this.canStep(1))) {
                this.beginWalk(1);
                final int cameraX = this.game.cameraX - this.speed;
                if (!tileMap.isInBounds(cameraX, this.game.cameraY) || this.moveY > 0) {
                    this.moveY -= this.speed;
                }
                else {
                    tileMap.setCamera(cameraX, this.game.cameraY);
                }
            }
            else {
                this.setDirection(1);
            }
            return;
        }
        if ((n & 0x8) != 0x0) {
            if ((this.kind != 0 && this.canStep(0)) || (this.dir == 0 && this.canStep(0))) {
                this.beginWalk(0);
                final int cameraX2 = this.game.cameraX + this.speed;
                if (!tileMap.isInBounds(cameraX2, this.game.cameraY) || this.moveY < 0) {
                    this.moveY += this.speed;
                }
                else {
                    tileMap.setCamera(cameraX2, this.game.cameraY);
                }
            }
            else {
                this.setDirection(0);
            }
            return;
        }
        // Looks at the tile the entity faces. The bounds checks rely on tileX/tileY already lying
        // inside the map, because right and down only test for equality with the map size.
        if ((n & 0x10) != 0x0) {
            int n2 = this.tileX;
            int n3 = this.tileY;
            BaseItem baseItem = null;
            switch (this.dir) {
                case 0: {
                    if (n2 + 1 != tileMap.mapWidth) {
                        baseItem = BaseItem.grid[n3][n2 + 1];
                    }
                    break;
                }
                case 1: {
                    if (--n2 >= 0) {
                        baseItem = BaseItem.grid[n3][n2];
                    }
                    break;
                }
                case 2: {
                    if (n3 + 1 != tileMap.mapHeight) {
                        baseItem = BaseItem.grid[n3 + 1][n2];
                    }
                    break;
                }
                case 3: {
                    if (--n3 >= 0) {
                        baseItem = BaseItem.grid[n3][n2];
                    }
                    break;
                }
            }
            if (baseItem != null) {
                BaseItem interactTarget = null;
                // Takes the first chain member of kind 2 whose typeId is not -2; if the faced tile
                // holds only other entities, no script runs.
                while (baseItem != null && interactTarget == null) {
                    if (baseItem.kind == 2 && baseItem.typeId != -2) {
                        interactTarget = baseItem;
                    }
                    baseItem = baseItem.next;
                }
                if (interactTarget != null) {
                    this.interactTarget = interactTarget;
                    ((StatusEffect)this.interactTarget).rotate(this.dir);
                    CommandScript.runGroup((byte)1);
                }
            }
            else {
                // An empty faced tile still runs group 1, with interactTarget left at its previous
                // value.
                CommandScript.runGroup((byte)1);
            }
            GameCanvas.screen2.clearScreen();
        }
    }
    
    /**
     * Applies the same camera-or-offset move as handleKey for the current facing, without checking
     * tiles or starting a walk.
     */
    public final void tryMove() {
        if (this.dir == 3) {
            final int cameraY = this.game.cameraY - this.speed;
            if (!tileMap.isInBounds(this.game.cameraX, cameraY) || this.moveX > 0) {
                this.moveX -= this.speed;
            }
            else {
                tileMap.setCamera(this.game.cameraX, cameraY);
            }
        }
        else if (this.dir == 2) {
            final int cameraY2 = this.game.cameraY + this.speed;
            if (!tileMap.isInBounds(this.game.cameraX, cameraY2) || this.moveX < 0) {
                this.moveX += this.speed;
            }
            else {
                tileMap.setCamera(this.game.cameraX, cameraY2);
            }
        }
        else if (this.dir == 1) {
            final int cameraX = this.game.cameraX - this.speed;
            if (!tileMap.isInBounds(cameraX, this.game.cameraY) || this.moveY > 0) {
                this.moveY -= this.speed;
            }
            else {
                tileMap.setCamera(cameraX, this.game.cameraY);
            }
        }
        else if (this.dir == 0) {
            final int cameraX2 = this.game.cameraX + this.speed;
            if (!tileMap.isInBounds(cameraX2, this.game.cameraY) || this.moveY < 0) {
                this.moveY += this.speed;
            }
            else {
                tileMap.setCamera(cameraX2, this.game.cameraY);
            }
        }
    }
    
    /**
     * Swaps in the sprite "r<typeId>_<dir+12>" at the same position and enters state 4; updateAll
     * moves to state 3 when its frames run out.
     */
    public final void startHit() {
        Object o = null;
        if (GameCanvas.verifyCheck3()) {
            return;
        }
        final Sprite sprite = Sprite.getSprite(new StringBuffer().append("r").append(this.typeId).append("_").append(this.dir + 12).toString(), true);
        this.state = 4;
        sprite.setX(this.sprite.x);
        sprite.setY(this.sprite.y);
        this.sprite = sprite;
    }
    
    /**
     * Faces opposite to n (3 gives 2, 2 gives 3, 1 gives 0, anything else gives 1), then plays
     * sprite "r<typeId>_<dir+8>"; updateAll restores savedState when the frames run out.
     */
    public final void startAttack(final int n) {
        if (n == 3) {
            this.setDirection(2);
        }
        else if (n == 2) {
            this.setDirection(3);
        }
        else if (n == 1) {
            this.setDirection(0);
        }
        else {
            this.setDirection(1);
        }
        final Sprite sprite = Sprite.getSprite(new StringBuffer().append("r").append(this.typeId).append("_").append(this.dir + 8).toString(), true);
        this.savedState = this.state;
        this.state = 6;
        sprite.setX(this.sprite.x);
        sprite.setY(this.sprite.y);
        this.sprite = sprite;
    }
    
    public final void setOverlay(final byte[][] overlay) {
        Object o = null;
        if (GameCanvas.verifyCheck3()) {
            return;
        }
        this.overlay = overlay;
    }
    
    /**
     * Returns whether the neighbouring tile in direction n is inside the map and free. Only the
     * head of that tile's chain is examined. Without an overlay, a head with typeId -2 does not
     * block.
     */
    private boolean canStep(final int n) {
        int n2 = this.tileX;
        int n3 = this.tileY;
        if (n == 3) {
            if (--n3 < 0) {
                return false;
            }
        }
        else if (n == 2) {
            if (++n3 >= BaseItem.rows) {
                return false;
            }
        }
        else if (n == 1) {
            if (--n2 < 0) {
                return false;
            }
        }
        else if (n == 0 && ++n2 >= BaseItem.cols) {
            return false;
        }
        final BaseItem baseItem = BaseItem.grid[n3][n2];
        if (this.overlay != null) {
            if (this.overlay[n3][n2] <= 0 || (baseItem != null && this.kind != baseItem.kind)) {
                return false;
            }
        }
        else if (BaseItem.blocked[n3][n2] != 0 || (baseItem != null && baseItem.typeId != -2)) {
            return false;
        }
        return true;
    }
    
    /**
     * A call while already walking does nothing, so repeated input cannot restart a step. The base
     * sprite replaces any idle sprite setDirection chose, and loopAnim is cleared so updateAll
     * restarts the idle loop after the step.
     */
    public final void beginWalk(final int dir) {
        if (this.state != 1) {
            this.state = 1;
            if (this.dir != dir) {
                this.setDirection(dir);
            }
            final Sprite sprite = this.sprite;
            this.sprite = this.sprites[this.dir];
            this.sprite.x = sprite.x;
            this.sprite.y = sprite.y;
            this.loopAnim = false;
        }
    }
    
    // Moving up or left takes the new tile after the last step, moving down or right after the first one.
    private void advance() {
        // With speed 4 a step takes 6 ticks: moving up, the tile changes on the 6th tick when
        // stepProgress hits 24; moving down, it changes on the 1st tick when stepProgress equals
        // speed.
        this.stepProgress += this.speed;
        if (this.dir == 3) {
            final Sprite sprite = this.sprite;
            sprite.y -= this.speed;
            if (this.stepProgress == 24) {
                moveTo(this, this.tileX, this.tileY - 1);
            }
        }
        else if (this.dir == 2) {
            final Sprite sprite2 = this.sprite;
            sprite2.y += this.speed;
            if (this.stepProgress == this.speed) {
                moveTo(this, this.tileX, this.tileY + 1);
            }
        }
        else if (this.dir == 1) {
            final Sprite sprite3 = this.sprite;
            sprite3.x -= this.speed;
            if (this.stepProgress == 24) {
                moveTo(this, this.tileX - 1, this.tileY);
            }
        }
        else if (this.dir == 0) {
            final Sprite sprite4 = this.sprite;
            sprite4.x += this.speed;
            if (this.stepProgress == this.speed) {
                moveTo(this, this.tileX + 1, this.tileY);
            }
        }
        this.tickFrame();
        // Wraps the walk animation back to frame 0 after its last frame.
        if (this.sprite.frame >= this.sprite.frameCount) {
            this.sprite.frame = 0;
        }
        if (this.stepProgress >= 24) {
            // Setting game.busy when an Actor finishes a step is the signal other code can check
            // after each completed tile.
            if (this instanceof Actor) {
                this.game.busy = true;
            }
            this.state = 0;
            this.stepProgress = 0;
        }
    }
    
    /**
     * Advances the current sprite by one frame at most every 150 ms of GameCanvas time.
     */
    private void tickFrame() {
        Object o = null;
        long n = 0L;
        Object o2 = null;
        final long currentTime = GameCanvas.currentTime();
        final long n2 = currentTime;
        if (currentTime - this.lastFrameTick >= 150L) {
            this.lastFrameTick = n2;
            final Sprite sprite = this.sprite;
            ++sprite.frame;
        }
    }
    
    /**
     * Like tickFrame but every 500 ms and through nextFrame, for the slower idle loop.
     */
    private void tickIdle() {
        Object o = null;
        long n = 0L;
        Object o2 = null;
        final long currentTime = GameCanvas.currentTime();
        final long n2 = currentTime;
        if (currentTime - this.lastFrameTick >= 500L) {
            this.lastFrameTick = n2;
            this.sprite.nextFrame();
        }
    }
    
    /**
     * Stores the facing and, once sprites exist, shows the idle sprite for it at frame 0 if that
     * slot is loaded, else the base sprite at frame 1, always keeping the pixel position.
     */
    public final void setDirection(final int dir) {
        this.dir = dir;
        if (this.sprite == null) {
            return;
        }
        if (this.sprites[this.dir + 4] != null) {
            final Sprite sprite = this.sprite;
            this.sprite = this.sprites[this.dir + 4];
            this.sprite.setX(sprite.x);
            this.sprite.setY(sprite.y);
            this.sprite.setFrame((byte)0);
        }
        else {
            final Sprite sprite2 = this.sprite;
            this.sprite = this.sprites[this.dir];
            this.sprite.setX(sprite2.x);
            this.sprite.setY(sprite2.y);
            this.sprite.setFrame((byte)1);
        }
    }
    
    /**
     * Like setDirection but always shows the base sprite at frame 1, ignoring any idle sprite.
     */
    public final void turnTo(final int dir) {
        Object o = null;
        if (GameCanvas.verifyCheck3()) {
            return;
        }
        this.dir = dir;
        if (this.sprite == null) {
            return;
        }
        final Sprite sprite = this.sprite;
        this.sprite = this.sprites[this.dir];
        this.sprite.setX(sprite.x);
        this.sprite.setY(sprite.y);
        this.sprite.setFrame((byte)1);
    }
    
    /**
     * Sets frame 1 on the sprite being replaced, then switches to the idle sprite when one exists
     * and marks loopAnim so updateAll calls tickIdle; without one, loopAnim stays as it was.
     */
    public final void startLoop() {
        if (this.sprite == null) {
            return;
        }
        this.sprite.setFrame((byte)1);
        if (this.sprites[this.dir + 4] != null) {
            final Sprite sprite = this.sprite;
            this.sprite = this.sprites[this.dir + 4];
            this.sprite.x = sprite.x;
            this.sprite.y = sprite.y;
            this.loopAnim = true;
        }
        else {
            final Sprite sprite2 = this.sprite;
            this.sprite = this.sprites[this.dir];
            this.sprite.x = sprite2.x;
            this.sprite.y = sprite2.y;
        }
    }
    
    /**
     * Screen coordinates are turned into world pixels by adding the camera offset.
     */
    public final void setScreenX(final int n) {
        this.sprite.setX(this.game.cameraX + n);
    }
    
    public final void setScreenY(final int n) {
        this.sprite.setY(this.game.cameraY + n);
    }
    
    /**
     * Writes a -1 marker, then id, name, typeId, tile, facing, kind, the 16 stats, 8 ids, 8
     * levels, the four hp/mp shorts, learning values and exp; read must consume them in the same
     * order.
     */
    public void save(final DataOutputStream dataOutputStream) throws IOException {
        Object o = null;
        if (GameCanvas.verifyCheck17()) {
            return;
        }
        dataOutputStream.writeByte(-1);
        // id is written as a single byte, so only ids in -128..127 come back unchanged;
        // learnProgress is also written as one byte.
        dataOutputStream.writeByte(this.id);
        dataOutputStream.writeUTF(this.name);
        dataOutputStream.writeByte((int)this.typeId);
        dataOutputStream.writeShort(this.tileX);
        dataOutputStream.writeShort(this.tileY);
        dataOutputStream.writeByte(this.dir);
        dataOutputStream.writeByte((int)this.kind);
        dataOutputStream.write(this.stats);
        dataOutputStream.write(this.ids);
        dataOutputStream.write(this.levels);
        dataOutputStream.writeShort((int)this.hp);
        dataOutputStream.writeShort((int)this.maxHp);
        dataOutputStream.writeShort((int)this.mp);
        dataOutputStream.writeShort((int)this.maxMp);
        dataOutputStream.writeByte((int)this.learning);
        dataOutputStream.writeByte((int)this.learnLevel);
        dataOutputStream.writeByte((int)this.learnProgress);
        dataOutputStream.writeInt(this.exp);
    }
    
    /**
     * Reads the layout save writes, skipping its marker byte. It only sets fields: sprites, grid
     * position and registry entry are left as they were.
     */
    public final void read(final DataInputStream dataInputStream) throws IOException {
        dataInputStream.skipBytes(1);
        this.id = dataInputStream.readByte();
        this.name = dataInputStream.readUTF();
        this.typeId = dataInputStream.readByte();
        this.tileX = dataInputStream.readShort();
        this.tileY = dataInputStream.readShort();
        this.dir = dataInputStream.readByte();
        this.kind = dataInputStream.readByte();
        dataInputStream.read(this.stats);
        dataInputStream.read(this.ids);
        dataInputStream.read(this.levels);
        this.hp = (short)dataInputStream.readShort();
        this.maxHp = (short)dataInputStream.readShort();
        this.mp = (short)dataInputStream.readShort();
        this.maxMp = (short)dataInputStream.readShort();
        this.learning = dataInputStream.readByte();
        this.learnLevel = dataInputStream.readByte();
        this.learnProgress = (short)dataInputStream.readByte();
        this.exp = dataInputStream.readInt();
    }
    
    public final void draw(final Graphics graphics) {
        if (this.visible) {
            // Positions are world pixels minus the camera; the +12/+24 offsets shift the anchor
            // passed to Sprite.paint.
            final int n3 = this.sprite.x - this.game.cameraX;
            final int n4 = this.sprite.y - this.game.cameraY;
            if (this.typeId == -2) {
                this.sprite.paint(n3 + 4, n4, graphics);
            }
            else {
                this.sprite.paint(n3 + 12, n4 + 24, graphics);
            }
            if (this.bubble != null) {
                this.bubble.paint(n3 + 2, n4 - 12 - 20, graphics);
                Object o = null;
                long n = 0L;
                Object o2 = null;
                // The bubble is dropped after 2000 ms; before that its frame advances on calls
                // that land on an even millisecond count.
                if (GameCanvas.currentTime() - this.bubbleStart >= 2000L) {
                    this.bubble = null;
                }
                else {
                    Object o3 = null;
                    long n2 = 0L;
                    Object o4 = null;
                    if ((GameCanvas.currentTime() - this.bubbleStart) % 2L == 0L) {
                        this.bubble.nextFrame();
                    }
                }
            }
        }
        else if (this.sprite != null) {
            final int n5 = this.sprite.x - this.game.cameraX;
            final int n6 = this.sprite.y - this.game.cameraY;
            this.sprite.paint(n5 + 12, n6 + 24, graphics);
            if (this.labelVisible) {
                graphics.setClip(0, 0, this.game.width, this.game.height);
                final int n7 = n5 + 12;
                final int n8 = n6 - 48;
                Screen2.drawText(this.name, n7, n8 - 12, this.color, 0, 17, graphics);
                final int n9 = n8 - 12;
                final int n10 = n9 + (Screen2.fontHeight + 2);
                // Bar fill is 40 * value / max, e.g. hp 30 of maxHp 120 gives 10 px; a max of 0
                // throws ArithmeticException.
                drawBar(n7 - 20, n10, 40, 4, 40 * this.hp * 10000 / this.maxHp / 10000, 0, 16711680, graphics);
                drawBar(n7 - 20, n10 + 8, 40, 4, 40 * this.mp * 10000 / this.maxMp / 10000, 0, 13311, graphics);
            }
        }
        // Draws the rest of this tile's chain after this entity, so drawing a grid cell's head
        // draws everyone on that tile.
        if (this.next != null) {
            this.next.draw(graphics);
        }
    }
    
    /**
     * Fills a background rectangle one pixel wider than n3, outlines it in color, then fills n5
     * pixels of it in color2 inset by one pixel.
     */
    static void drawBar(final int n, final int n2, final int n3, final int n4, final int n5, final int color, final int color2, final Graphics graphics) {
        graphics.setColor(16776960);
        graphics.fillRect(n, n2, n3 + 1, n4);
        graphics.setColor(color);
        graphics.drawRect(n, n2, n3 + 1, n4);
        graphics.setColor(color2);
        graphics.fillRect(n + 1, n2 + 1, n5, n4 - 1);
    }
    
    public static void setGame(final GameCanvas canvas) {
        BaseItem.game = canvas;
    }
    
    /**
     * After this, register, findById and moveTo fail until setMap is called again.
     */
    public static void clearAll() {
        BaseItem.blocked = null;
        BaseItem.registry = null;
        BaseItem.grid = null;
    }
    
    /**
     * Caches the map's size and blocked table and starts an empty registry and grid, so any entity
     * registered on the previous map is forgotten.
     */
    public static void setMap(final TileMap tileMap) {
        BaseItem.cols = (BaseItem.tileMap = tileMap).mapWidth;
        BaseItem.rows = BaseItem.tileMap.mapHeight;
        BaseItem.blocked = BaseItem.tileMap.blocked;
        BaseItem.registry = new Hashtable();
        BaseItem.grid = new BaseItem[BaseItem.rows][BaseItem.cols];
    }
    
    /**
     * A duplicate id replaces the registry entry but both entities stay in the grid chain.
     */
    public static void register(final BaseItem baseItem) {
        BaseItem.registry.put(new Integer(baseItem.id), baseItem);
        final int tileX = baseItem.tileX;
        final int tileY = baseItem.tileY;
        if (BaseItem.grid[tileY][tileX] != null) {
            BaseItem.grid[tileY][tileX].append(baseItem);
        }
        else {
            BaseItem.grid[tileY][tileX] = baseItem;
        }
    }
    
    public static BaseItem findById(final int n) {
        return (BaseItem)BaseItem.registry.get(new Integer(n));
    }
    
    /**
     * The entity must be registered and sit in the chain of its own tileX/tileY; unlink throws
     * otherwise.
     */
    public static void unregister(final BaseItem baseItem) {
        BaseItem.registry.remove(new Integer(baseItem.id));
        final int tileX = baseItem.tileX;
        final int tileY = baseItem.tileY;
        final BaseItem baseItem2 = BaseItem.grid[tileY][tileX];
        BaseItem.grid[tileY][tileX] = baseItem2.unlink(baseItem2, baseItem);
    }
    
    /**
     * An unknown id makes findById return null, and unregister then throws.
     */
    public static void unregisterById(final int n) {
        unregister(findById(n));
    }
    
    /**
     * Unlinks the entity from its old tile, clears its next so it does not carry other entities
     * with it, appends it to the new tile's chain and only then updates its coordinates.
     */
    public static void moveTo(final BaseItem baseItem, final int tileX, final int tileY) {
        if (baseItem.tileX == tileX && baseItem.tileY == tileY) {
            return;
        }
        final int tileX2 = baseItem.tileX;
        final int tileY2 = baseItem.tileY;
        final BaseItem baseItem2 = BaseItem.grid[tileY2][tileX2];
        BaseItem.grid[tileY2][tileX2] = baseItem2.unlink(baseItem2, baseItem);
        baseItem.next = null;
        if (BaseItem.grid[tileY][tileX] != null) {
            BaseItem.grid[tileY][tileX].append(baseItem);
        }
        else {
            BaseItem.grid[tileY][tileX] = baseItem;
        }
        baseItem.tileX = tileX;
        baseItem.tileY = tileY;
    }
    
    /**
     * Visits each registered entity once in Hashtable order and acts on its state: walkers advance
     * one step; idle entities run queued moves or wander; hit and attack animations play until
     * their last frame and then return to a resting state.
     */
    public static void updateAll() {
        final Enumeration<BaseItem> elements = (Enumeration<BaseItem>)BaseItem.registry.elements();
        while (elements.hasMoreElements()) {
            BaseItem baseItem = elements.nextElement();
            BaseItem baseItem2 = baseItem;
            final BaseItem baseItem3 = baseItem;
            if (baseItem3.state == 1) {
                baseItem2.advance();
            }
            else if (baseItem2.state == 0) {
                // Only active kind-2 entities or ones with a pending turn run the queue and wander
                // logic; the rest just keep their idle loop running.
                if (!baseItem2.pendingTurn && (baseItem2.kind != 2 || !baseItem2.active)) {
                    if (!baseItem2.loopAnim) {
                        baseItem2.startLoop();
                    }
                }
                else if (baseItem2.waitTicks > 0) {
                    --baseItem2.waitTicks;
                }
                else if (baseItem2.queue.isEmpty()) {
                    if (baseItem2.pendingTurn) {
                        baseItem2.pendingTurn = false;
                        baseItem2.setDirection(baseItem2.pendingDir);
                        baseItem2.startLoop();
                    }
                    else {
                        baseItem2.startLoop();
                        baseItem = baseItem2;
                        if (!baseItem2.game.busy2) {
                            // Wander: pick a direction and distance that stay within 5 tiles of home, or wait a while.
                            int abs;
                            // Half the time (values 0..3 of 0..7) a direction is chosen; otherwise
                            // the queue gets -1 then 10, a 10-tick wait.
                            if ((abs = Math.abs(BaseItem.rng.nextInt() % 8)) < 4) {
                                wander:
                                for (byte b = (byte)abs; true; b = (byte)Math.abs(BaseItem.rng.nextInt() % 4)) {
                                    int n = baseItem2.tileX;
                                    int n2 = baseItem2.tileY;
                                    if (b == 3) {
                                        --n2;
                                    }
                                    else if (b == 2) {
                                        ++n2;
                                    }
                                    else if (b == 1) {
                                        --n;
                                    }
                                    else if (b == 0) {
                                        ++n;
                                    }
                                    // A direction is kept only if one step along it stays within 5
                                    // tiles of home; otherwise another direction is drawn.
                                    if (Math.abs(n - baseItem2.homeX) <= 5 && Math.abs(n2 - baseItem2.homeY) <= 5) {
                                        int abs2 = Math.abs(BaseItem.rng.nextInt() % 5);
                                        while (true) {
                                            int n3 = baseItem2.tileX;
                                            int n4 = baseItem2.tileY;
                                            if (b == 3) {
                                                n4 -= abs2;
                                            }
                                            else if (b == 2) {
                                                n4 += abs2;
                                            }
                                            else if (b == 1) {
                                                n3 -= abs2;
                                            }
                                            else if (b == 0) {
                                                n3 += abs2;
                                            }
                                            // The distance 0..4 must keep the whole walk within
                                            // home range and the map; e.g. at home (10,10) facing
                                            // 0 with distance 3 the target (13,10) passes and
                                            // three 0 steps are queued. Distance 0 always passes
                                            // and queues nothing.
                                            if (Math.abs(n3 - baseItem2.homeX) <= 5 && Math.abs(n4 - baseItem2.homeY) <= 5 && n3 >= 0 && n3 < BaseItem.cols && n4 >= 0 && n4 < BaseItem.rows) {
                                                for (int i = 0; i < abs2; ++i) {
                                                    baseItem2.queue.add(new Byte(b));
                                                }
                                                break wander;
                                            }
                                            abs2 = Math.abs(BaseItem.rng.nextInt() % 5);
                                        }
                                    }
                                }
                            }
                            else {
                                baseItem2.queue.add(new Byte((byte)(-1)));
                                baseItem2.queue.add(new Byte((byte)10));
                            }
                        }
                    }
                }
                else {
                    final byte b2;
                    // A -1 entry means the next entry is a wait length and is read at once.
                    if ((b2 = ((Byte)baseItem2.queue.poll()).byteValue()) != -1) {
                        // A step that canStep refuses is dropped rather than retried. advance runs
                        // in the same tick, so the first pixel move is not delayed.
                        if (baseItem2.pendingTurn || baseItem2.canStep((int)b2)) {
                            baseItem2.beginWalk(b2);
                            baseItem2.advance();
                        }
                    }
                    else {
                        baseItem2.waitTicks = ((Byte)baseItem2.queue.poll()).byteValue();
                    }
                }
                if (baseItem2.loopAnim) {
                    baseItem2.tickIdle();
                }
            }
            else if (baseItem2.state == 4) {
                baseItem2.tickFrame();
                // When the hit animation passes its last frame, the entity returns to its facing
                // sprite and stays in state 3.
                if (baseItem2.sprite.frame == baseItem2.sprite.frameCount) {
                    baseItem2.sprite.setFrame((byte)0);
                    baseItem2.setDirection(baseItem2.dir);
                    baseItem2.state = 3;
                }
            }
            else if (baseItem2.state == 6 || baseItem2.state == 5) {
                baseItem2.tickFrame();
                // When the one-shot animation ends, the facing sprite returns and the state saved
                // by startAttack is restored.
                if (baseItem2.sprite.frame == baseItem2.sprite.frameCount) {
                    baseItem2.sprite.setFrame((byte)0);
                    baseItem2.setDirection(baseItem2.dir);
                    baseItem2.state = baseItem2.savedState;
                }
            }
            else if (baseItem2.state == 3 && baseItem2.loopAnim) {
                baseItem2.tickIdle();
            }
        }
    }
    
    static {
        // One shared generator drives every entity's wander choices.
        BaseItem.rng = new Random();
    }
}
