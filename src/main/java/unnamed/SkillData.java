/*
 * Loads skill definitions by id from a Renderer resource and keeps them in a static Hashtable
 * keyed by Byte. It also computes the grid tiles a skill hits and animates and draws its icons on
 * those tiles. loadSkills opens the resource, register parses a skill and caches it, and forId
 * returns cached entries afterwards. computeTargets picks a shape from absLevel and a distance
 * from ranges[e], and returns [x,y] pairs in which -1,-1 marks a tile off the grid. draw turns
 * those pairs into pixel positions, while tick and reset drive the icon frames.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import app.game.Sprite;
import app.game.data.Renderer;

public final class SkillData {

	String name;

	private byte absLevel;

	/**
	 * The sign decides the icons: a negative level loads two sprites, which draw alternates. The
	 * absolute value selects the target shape.
	 */
	private byte level;

	/**
	 * Ten entries, indexed by the e passed to computeTargets, giving the reach in tiles.
	 */
	byte[] ranges;

	byte[] delays;

	byte[] extras;

	byte[] values;

	byte type;

	Sprite icon;

	private Sprite altIcon;

	/**
	 * Shared by all skills and created on the first register call.
	 */
	static Hashtable cache;

	/**
	 * Set only by shape 0 and read by draw.
	 */
	private byte lastDirection;

	/**
	 * 0 means timing has not started. The next tick stores the current time.
	 */
	private long lastTick;

	private SkillData(byte id, Renderer renderer) {
		String[] options = renderer.loadLines(id + "");
		name = options[0];
		level = Byte.parseByte(options[1]);
		absLevel = (byte)Math.abs(level);
		type = Byte.parseByte(options[2]);
		values = new byte[10];
		ranges = new byte[10];
		delays = new byte[10];
		extras = new byte[10];
		int i, j;
		for (i=0,j=3; i<ranges.length; i++,j++) {
			ranges[i] = Byte.parseByte(options[j]);
		}
		for (i=0; i<values.length; i++,j++) {
			values[i] = Byte.parseByte(options[j]);
		}
		for (i=0; i<delays.length; i++,j++) {
			delays[i] = Byte.parseByte(options[j]);
		}
		for (i=0; i<extras.length-1; i++,j++) {
			extras[i] = Byte.parseByte(options[j]);
		}
	}

	/**
	 * (x, y) is the user's tile and nx, ny the grid size. Direction d is 3 up, 2 down, 1 left and
	 * 0 right. Any other absLevel returns null.
	 */
	public final byte[][] computeTargets(byte x, byte y, byte d, byte e, byte nx,
			byte ny) {
		byte[][] result = null;
		switch (absLevel) {
		case 0: {	// Line in the facing direction: range rows
			// A straight line of ranges[e] tiles. For example, x=2, y=1, d=3 and range 3 give
			// (2,0) followed by two -1 entries.
			result = new byte[ranges[e]][2];
			lastDirection = d;
			for (int i=0; i<result.length; i++) {
				if (d == 3) {
					if (y - (i + 1) >= 0) {
						result[i][0] = x;
						result[i][1] = (byte)(y - (i + 1));
					} else {
						result[i][0] = -1;
						result[i][1] = -1;
					}
				} else if (d == 2) {
					if (y + (i + 1) < ny) {
						result[i][0] = x;
						result[i][1] = (byte)(y + (i + 1));
					} else {
						result[i][0] = -1;
						result[i][1] = -1;
					}
				} else if (d == 1) {
					if (x - (i + 1) >= 0) {
						result[i][0] = (byte)(x - (i + 1));
						result[i][1] = y;
					} else {
						result[i][0] = -1;
						result[i][1] = -1;
					}
				} else if (d == 0) {
					if (x + (i + 1) < nx) {
						result[i][0] = (byte)(x + (i + 1));
						result[i][1] = y;
					} else {
						result[i][0] = -1;
						result[i][1] = -1;
					}
				}
			}
		} break;
		case 1: {	// 4-way Target: 4X range rows
			// Four entries per distance, in the order up, down, left, right, so range 2 gives 8
			// entries.
			result = new byte[ranges[e] << 2][2];
			int phi = 0;
			for (int i=0; i<ranges[e]; i++) {
				/* UP */
				if (y - (i + 1) >= 0) {
					result[phi][0] = x;
					result[phi][1] = (byte)(y - (i + 1));
				} else {
					result[phi][0] = -1;
					result[phi][1] = -1;
				}
				phi++;
				/* DOWN */
				if (y + (i + 1) < ny) {
					result[phi][0] = x;
					result[phi][1] = (byte)(y + (i + 1));
				} else {
					result[phi][0] = -1;
					result[phi][1] = -1;
				}
				phi++;
				/* LEFT */
				if (x - (i + 1) >= 0) {
					result[phi][0] = (byte)(x - (i + 1));
					result[phi][1] = y;
				} else {
					result[phi][0] = -1;
					result[phi][1] = -1;
				}
				phi++;
				/* RIGHT */
				if (x + (i + 1) < nx) {
					result[phi][0] = (byte)(x + (i + 1));
					result[phi][1] = y;
				} else {
					result[phi][0] = -1;
					result[phi][1] = -1;
				}
				phi++;
			}
		} break;
		case 2: {	// AOE Targets: range*(2*range+1) rows unless single target
			if (ranges[e] == 1) {
				result = new byte[1][2];
			} else {
				// Multiplication binds tighter than the shift, so this is 2r² + r, a band 2r+1
				// tiles wide and r tiles deep. For example, range 2 gives 10 entries.
				result = new byte[(ranges[e] * ranges[e] << 1) + ranges[e]][2];
			}
			if (d == 3) {
				if (ranges[e] == 1) {
					if (y - 1 >= 0) {
						result[0][0] = x;
						result[0][1] = (byte)(y - 1);
					} else {
						result[0][0] = -1;
						result[0][1] = -1;
					}
					return result;
				}
				for (int i=x-ranges[e],current=0; i<=x+ranges[e];
						i++) {
					for (int j=0; j<ranges[e]; j++,current++) {
						if (y - (j + 1) >= 0 && i >= 0 && i < nx) {
							result[current][0] = (byte)i;
							result[current][1] = (byte)(y - (j + 1));
						} else {
							result[current][0] = -1;
							result[current][1] = -1;
						}
					}
				}
			} else if (d == 2) {
				if (ranges[e] == 1) {
					if (y + 1 < ny) {
						result[0][0] = x;
						result[0][1] = (byte)(y + 1);
					} else {
						result[0][0] = -1;
						result[0][1] = -1;
					}
					return result;
				}
				for (int i=x-ranges[e],current=0; i<=x+ranges[e];
						i++) {
					for (int j=0; j<ranges[e]; j++,current++) {
						if (y + (j + 1) < ny && i >= 0 && i < nx) {
							result[current][0] = (byte)i;
							result[current][1] = (byte)(y + (j + 1));
						} else {
							result[current][0] = -1;
							result[current][1] = -1;
						}
					}
				}
			} else if (d == 1) {
				if (ranges[e] == 1) {
					if (x - 1 >= 0) {
						result[0][0] = (byte)(x - 1);
						result[0][1] = y;
					} else {
						result[0][0] = -1;
						result[0][1] = -1;
					}
					return result;
				}
				for (int i=y-ranges[e],current=0; i<=y+ranges[e];
						i++) {
					for (int j=0; j<ranges[e]; j++,current++) {
							if (x - (j + 1) >= 0 && i >= 0 && i < ny) {
							result[current][0] = (byte)(x - (j + 1));
							result[current][1] = (byte)i;
						} else {
							result[current][0] = -1;
							result[current][1] = -1;
						}
					}
				}
			} else if (d == 0) {
				if (ranges[e] == 1) {
					if (x + 1 < nx) {
						result[0][0] = (byte)(x + 1);
						result[0][1] = y;
					} else {
						result[0][0] = -1;
						result[0][1] = -1;
					}
					return result;
				}
				for (int i=y-ranges[e],current=0; i<=y+ranges[e];
						i++) {
					for (int j=0; j<ranges[e]; j++,current++) {
						if (x + (j + 1) < nx && i >= 0 && i < ny) {
							result[current][0] = (byte)(x + (j + 1));
							result[current][1] = (byte)i;
						} else {
							result[current][0] = -1;
							result[current][1] = -1;
						}
					}
				}
			}
		} break;
		case 3: {
			byte range = ranges[e];
			if (e == 0) {	// Level 0: single target one tile in the facing direction
				result = new byte[1][2];
				switch (d) {
				case 3:
					if (y - 1 >= 0) {
						result[0][0] = x;
						result[0][1] = (byte)(y - 1);
					} else {
						result[0][0] = -1;
						result[0][1] = -1;
					}
					break;
				case 2:
					if (y + 1 < ny) {
						result[0][0] = x;
						result[0][1] = (byte)(y + 1);
					} else {
						result[0][0] = -1;
						result[0][1] = -1;
					}
					break;
				case 1:
					if (x - 1 >= 0) {
						result[0][0] = (byte)(x - 1);
						result[0][1] = y;
					} else {
						result[0][0] = -1;
						result[0][1] = -1;
					}
					break;
				case 0:
					if (x + 1 < nx) {
						result[0][0] = (byte)(x + 1);
						result[0][1] = y;
					} else {
						result[0][0] = -1;
						result[0][1] = -1;
					}
					break;
				}
				return result;
			}
			/* Higher levels target a square region centered on the user, excluding the user's tile */
			result = new byte[((range << 1) + 1) * ((range << 1) + 1)][2];
			int current = 0;
			for (int i=x-range; i<=x+range; i++) {
				for (int j=y-range; j<=y+range; j++) {
					if (j < 0 || j >= ny || i < 0 || i >= nx
							|| (j == y && i == x)) {
						result[current][0] = -1;
						result[current][1] = -1;
					} else {
						result[current][0] = (byte)i;
						result[current][1] = (byte)j;
					}
					current++;
				}
			}
		} break;
		}
		return result;
	}

	/**
	 * Rewinds both icons, and clearing lastTick makes the next tick restart the 150 ms timing.
	 */
	public final void reset() {
		icon.setFrame((byte)0);
		if (altIcon != null) {
			altIcon.setFrame((byte)0);
		}
		lastTick = 0;
	}

	public final void tick() {
		Object rt = null;
		if (GameCanvas.verifyCheck3()) return;
		rt = null;
		long ct = 0;
		rt = null;
		long t = GameCanvas.currentTime();
		if (lastTick == 0) lastTick = t;
		// The icon advances every 150 ms. altIcon stops advancing on its last frame.
		if (t - lastTick >= 150) {
			lastTick = t;
			icon.advanceFrame();
			if (altIcon != null && altIcon.frame < altIcon.frameCount - 1) {
				altIcon.advanceFrame();
			}
		}
	}

	/**
	 * Reference tile (tx, ty) is drawn at pixel (ox, oy), and each tile is 24 px. For example,
	 * target (5,3) with tx=4, ty=3 and ox=100 gives dx=124.
	 */
	public final void draw(byte[][] targets, int tx, int ty, int ox, int oy,
			int centerX, int centerY, Graphics g) {
		for (int i=0,cycle=0,dx,dy; i<targets.length; i++,cycle++) {
			if (targets[i][0] != -1) {
				dx = ox + (targets[i][0] - tx) * 24;
				dy = oy + (targets[i][1] - ty) * 24;
				if (level == 0) {
					if (lastDirection == 3
							|| lastDirection == 2) {
						icon.paint(dx, dy, g);
					} else {
						icon.paint(dx, dy, g);
					}
				} else if (level == -1) {
					// Entries alternate in pairs. With the 4-way shape of absLevel 1, the up and
					// down tiles use altIcon and the left and right tiles use icon.
					if (cycle % 4 < 2) {
						altIcon.paint(dx, dy, g);
					} else {
						icon.paint(dx, dy, g);
					}
				} else {
					icon.paint(dx, dy, g);
				}
			}
		}
	}

	/**
	 * Returns null if opening the resource or loading the sprites throws.
	 */
	public static Renderer loadSkills() {
		Renderer renderer = null;
		try {
			renderer = new Renderer("/skills.s");
			Sprite.loadSprite("skill", false);
		} catch (Exception e) {
			Exception caught;
			caught = e;
			caught.printStackTrace();
		}
		return renderer;
	}

	public static void register(byte id, Renderer renderer, boolean loadIcons) {
		if (cache == null) {
			cache = new Hashtable();
		}
		Byte bid = new Byte(id);
		if (cache.containsKey(bid)) return;
		SkillData data = new SkillData(id, renderer);
		// Several skill ids borrow the sprite name of another skill.
		if (loadIcons) {
			// Some skills reuse the sprites of another skill
			byte spriteID = id;
			switch (id) {
			case -14:
				spriteID = -1;
				break;
			case -15:
				spriteID = -1;
				break;
			case -16:
				spriteID = -4;
				break;
			case -17:
				spriteID = -8;
				break;
			case -18:
				spriteID = -10;
				break;
			case -19:
				spriteID = -13;
				break;
			case -20:
				spriteID = -5;
				break;
			case -21:
				spriteID = -7;
				break;
			case -22:
				spriteID = -7;
				break;
			case -23:
				spriteID = -10;
				break;
			case -24:
				spriteID = -9;
				break;
			case -25:
				spriteID = -6;
				break;
			default:
				break;
			}
			if (data.level < 0) {
				data.icon = Sprite.getSprite(spriteID + "-0", false);
				data.altIcon = Sprite.getSprite(spriteID + "-1", false);
			} else {
				data.icon = Sprite.getSprite(spriteID + "", false);
			}
			// A skill whose icon is missing is not cached, so forId returns null for it.
			if (data.icon == null) return;
		}
		cache.put(bid, data);
	}

	/**
	 * Id 0 always yields null. Other ids require an earlier register call, since cache is created
	 * there.
	 */
	public static SkillData forId(byte id) {
		if (id == 0) return null;
		return (SkillData)cache.get(new Byte(id));
	}
}
