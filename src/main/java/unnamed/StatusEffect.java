/*
 * A BaseItem of kind 2 that can be read from a data stream and temporarily rotated. rotate saves
 * the direction, the sprite frames, the visibility and the kind, then hides the item. restore
 * writes those saved values back. Both methods do nothing unless active.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class StatusEffect extends BaseItem {

	private int savedLevel, savedDepth, savedOffset;

	private boolean savedFlag;

	private byte savedMode;


	public StatusEffect(String name, int id, byte ax, byte ay, byte aw, byte ah, boolean visible) {
		super(id, name, ax, ay, aw, ah, (byte)2);
		this.visible = visible;
		kind = 2;
		frozen = false;
		color = 16777215;
	}

	/**
	 * Fields are read in a fixed order: int id, UTF name, ints tileX, tileY and dir, then a byte
	 * where 1 means visible. Copying dir into savedLevel lets restore return to the loaded
	 * direction.
	 */
	public final void load(DataInputStream input) throws IOException {
		id = input.readInt();
		name = input.readUTF();
		tileX = input.readInt();
		tileY = input.readInt();
		dir = input.readInt();
		savedLevel = dir;
		visible = input.readByte() == 1;
	}

	// Turns to the opposite of the given direction, keeping the previous state for restore()
	public final void rotate(int direction) {
		if (!active) return;
		int rotated = 0;
		switch (direction) {
			case 0:
				rotated = 1;
				break;
			case 1:
				rotated = 0;
				break;
			case 2:
				rotated = 3;
				break;
			case 3:
				rotated = 2;
				break;
		}
		savedLevel = this.dir;
		savedDepth = sprite.getFrame();
		savedOffset = sprite.frame;
		savedFlag = visible;
		savedMode = kind;
		setDirection(rotated);
		// While rotated, the item is hidden and its kind is 0 until restore.
		visible = false;
		kind = 0;
	}

	public final void restore() {
		if (!active) return;
		setDirection(savedLevel);
		sprite.setFrame((byte) savedDepth);
		sprite.frame = (byte) savedOffset;
		visible = savedFlag;
		kind = savedMode;
	}
}
