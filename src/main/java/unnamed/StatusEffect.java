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
		category = 2;
		blocking = false;
		color = 16777215;
	}

	public final void load(DataInputStream input) throws IOException {
		id = input.readInt();
		name = input.readUTF();
		posX = input.readInt();
		posY = input.readInt();
		direction = input.readInt();
		savedLevel = direction;
		visible = input.readByte() == 1;
	}

	// Turns to the opposite of the given direction, keeping the previous state for restore()
	public final void rotate(int direction) {
		if (!turnable) return;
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
		savedLevel = this.direction;
		savedDepth = sprite.getAnimation();
		savedOffset = sprite.frame;
		savedFlag = visible;
		savedMode = mode;
		setDirection(rotated);
		visible = false;
		mode = 0;
	}

	public final void restore() {
		if (!turnable) return;
		setDirection(savedLevel);
		sprite.setFrame((byte) savedDepth);
		sprite.frame = (byte) savedOffset;
		visible = savedFlag;
		mode = savedMode;
	}
}
