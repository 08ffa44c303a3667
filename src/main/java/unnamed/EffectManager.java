/*
 * Runs a fixed pool of 100 short-lived on-screen effects, which are moving sprites or text labels,
 * and also keeps the player's profile and a resumable game snapshot in MIDP record stores.
 * addEffect claims a free row of the effects table and fills it, and initEffectType seeds the
 * per-type motion. Each tick, updateEffects counts down the start delay, moves the row through
 * updateEffect, steps frames and frees rows that are finished or outside their layer. drawEffects
 * then paints rows whose delay has run out, and lastIndex bounds every scan. loadProfile and
 * saveProfile must read and write the per-name records in the same fixed order, and toBytes and
 * fromBytes flatten int arrays into 4-byte fields for them.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class EffectManager {

	/**
	 * Shared game object fetched once in the constructor; effect rows index into its sprites, text
	 * slots and tile frames, and the profile methods read and write its fields directly.
	 */
	private IncaJewelsGame game;
	// Per effect: [0] type (0 = free), [1] flags, [2..3] base position, [4..5] drawn position,
	// [6..7] motion parameters, [8] layer, [9] sprite or text slot, [10] frame or font,
	// [11] width << 16 | height, [12] motion state, [13] lifetime << 16 | start delay
	public int[][] effects;
	/**
	 * Highest row index that may hold a live effect, or -1 when none; addEffect raises it, while
	 * reset and updateEffects lower it, and the update and draw loops stop at it.
	 */
	public int lastIndex;
	/**
	 * Incremented by addEffect, decremented by updateEffects when it frees a row, and zeroed by
	 * clearEffects; reset leaves it as it is.
	 */
	public int effectCount;
	/**
	 * Lazily created single instance returned by getInstance.
	 */
	private static EffectManager instance;

	/**
	 * All 100 rows start zeroed, so every row starts free (type 0).
	 */
	private EffectManager() {
		this.effects = new int[100][14];
		this.lastIndex = 0;
		this.effectCount = 0;
		this.game = IncaJewelsGame.getInstance();
	}

	/**
	 * Creates the manager on first call; later calls return the same object.
	 */
	public static EffectManager getInstance() {
		if (instance == null) {
			instance = new EffectManager();
		}
		return instance;
	}

	// Text slots 104..113 are reserved for effect texts
	public void clearEffects() {
		// Nulls each slot in all six language rows of textLines, so labels disappear whatever
		// language is active; effect rows that still point at these slots are not touched.
		for (int n = 104; n <= 113; ++n) {
			for (int i = 0; i < 6; ++i) {
				this.game.textLines[i][n] = null;
			}
		}
		this.effectCount = 0;
	}

	/**
	 * Returns the first slot from 104 to 113 with no text in the active language row, or -1 when
	 * all ten are taken; a slot stays taken until its text is nulled by clearEffects or by
	 * updateEffects for a row with flag 0x2.
	 */
	public int findFreeSlot() {
		for (int i = 104; i <= 113; ++i) {
			if (this.game.currentText[i] == null) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Puts the buffer itself into the active language row and returns its slot, which is meant to
	 * be passed to addEffect as spriteSlot with flag 0x1; when no slot is free, nothing is stored
	 * and -1 is returned.
	 */
	public int createLabel(StringBuffer text) {
		int index = this.findFreeSlot();
		if (index != -1) {
			this.game.currentText[index] = text;
		}
		return index;
	}

	/**
	 * Frees every row by setting its type to 0 and sets lastIndex to -1, so update and draw do
	 * nothing until the next addEffect; the other fields stay in place until addEffect overwrites
	 * them.
	 */
	public void reset() {
		for (int i = 0; i < this.effects.length; ++i) {
			final int[] array = this.effects[i];
			final int n = 0;
			array[n] = n;
		}
		this.lastIndex = -1;
	}

	/**
	 * Claims the lowest free row, or returns -1 when all 100 are in use. The low 16 bits of timer
	 * become the start delay; populators becomes the lifetime only when flag 0x20 is set. The low
	 * half of spriteSlot is a sprite index, or a text slot when flag 0x1 is set. An optional high
	 * half is the font sprite for text, or the start frame for a sprite. The row index is
	 * returned.
	 */
	public int addEffect(int effectType, int flags, int startX, int startY, int speedX, int speedY, int layer, int spriteSlot, int populators, int timer) {
		int slot = -1;
		for (int i = 0; i < this.effects.length; ++i) {
			if (this.effects[i][0] == 0) {
				slot = i;
				break;
			}
		}

		if (slot == -1) {
			return slot;
		}
		this.effects[slot][0] = effectType;
		this.effects[slot][1] = flags;
		final int[] array = this.effects[slot];
		final int n = 13;
		// Only the start delay is written here; the lifetime half of field 13 is filled after
		// initEffectType.
		array[n] = (timer & 0xFFFF);
		if ((this.effects[slot][1] & 0x40) != 0x0) {
			// Position given as tile column/row: convert to the tile's pixel position
			final int centerX = this.game.tileFrames[startY][startX][0] + 38 / 2 - 2 / 2;
			final int centerY = this.game.tileFrames[startY][startX][1] + 32 / 2 - 2 / 2;
			startX = centerX;
			startY = centerY;
		}
		int width = 0;
		int height = 0;
		int sprite2Slot = 0;
		this.effects[slot][2] = startX;
		this.effects[slot][3] = startY;
		if ((this.effects[slot][1] & 0x1) != 0x0) {
			// A text effect needs a real slot that holds text, so the claimed row is given back
			// (type 0) and -1 is returned without touching effectCount or lastIndex.
			if ((spriteSlot & 0xFFFF) == 0xFFFF || this.game.currentText[spriteSlot & 0xFFFF] == null) {
				this.effects[slot][0] = 0;
				return -1;
			}
			// A nonzero high half names the font sprite; otherwise sprite 86 is used for measuring
			// and drawing.
			if ((spriteSlot & 0xFFFF0000) != 0x0) {
				sprite2Slot = (spriteSlot >> 16 & 0xFFFF);
				spriteSlot &= 0xFFFF;
			} else {
				sprite2Slot = 86;
			}
			// Text rows keep the given position unshifted; only their size is measured, with the
			// chosen font, for the packed size field.
			width = this.game.stateManager.getTextWidth(this.game.sprites[sprite2Slot], this.game.currentText[spriteSlot], -1, false, 0);
			height = this.game.stateManager.getTextHeight(this.game.sprites[sprite2Slot], this.game.currentText[spriteSlot]);
			final int[] array2 = this.effects[slot];
			final int n2 = 1;
			// Text never steps frames (0x4) and never plays in reverse (0x8 cleared), whatever
			// flags the caller passed.
			array2[n2] |= 0x4;
			final int[] array3 = this.effects[slot];
			final int n3 = 1;
			array3[n3] &= 0xFFFFFFF7;
		} else {
			// For sprites, a nonzero high half ends up in field 10 as the starting frame unless
			// reverse play (0x8) replaces it later.
			if ((spriteSlot & 0xFFFF0000) != 0x0) {
				sprite2Slot = (spriteSlot >> 16 & 0xFFFF);
				spriteSlot &= 0xFFFF;
			}
			width = this.game.sprites[spriteSlot].width;
			height = this.game.sprites[spriteSlot].height;
			final int[] array4 = this.effects[slot];
			final int n4 = 2;
			// Moves the base position back by half the sprite size, so the given point becomes the
			// centre; a 20x10 sprite at (100, 60) gets base (90, 55).
			array4[n4] -= width >> 1;
			final int[] array5 = this.effects[slot];
			final int n5 = 3;
			array5[n5] -= height >> 1;
		}
		// Width goes in the high 16 bits and height in the low 16; for example, 40x12 packs to
		// 2621452.
		this.effects[slot][11] = ((width << 16 & 0xFFFF0000) | height);
		this.effects[slot][8] = layer;
		this.effects[slot][6] = speedX;
		this.effects[slot][7] = speedY;
		this.effects[slot][9] = spriteSlot;
		this.effects[slot][12] = 0;
		// Must run after field 11 is set, because type 3 centres itself from the packed size; it
		// may overwrite the speeds and motion state just written.
		this.initEffectType(slot);
		// The lifetime counts updated ticks once the start delay has run out; see the countdown in
		// updateEffects.
		if ((this.effects[slot][1] & 0x20) != 0x0) {
			final int[] array6 = this.effects[slot];
			final int n6 = 13;
			array6[n6] |= (populators << 16 & 0xFFFF0000);
		}
		// Comes after initEffectType because type 6 may set reverse play there; reversed sprites
		// start on their last frame, and otherwise field 10 gets the font (text) or the start
		// frame (sprites, 0 by default).
		if ((this.effects[slot][1] & 0x8) != 0x0) {
			this.effects[slot][10] = this.game.sprites[this.effects[slot][9]].getLastFrame();
		} else {
			this.effects[slot][10] = sprite2Slot;
		}
		// The drawn position starts equal to the base, so a draw before the first update lands at
		// the base.
		this.effects[slot][4] = this.effects[slot][2];
		this.effects[slot][5] = this.effects[slot][3];
		// Keeps lastIndex covering the new row so update and draw loops reach it.
		if (slot > this.lastIndex) {
			this.lastIndex = slot;
		}
		++this.effectCount;
		return slot;
	}

	/**
	 * Seeds per-type motion values; types 1 and 2 keep the speeds the caller passed.
	 */
	private void initEffectType(int n) {
		switch (this.effects[n][0]) {
		case 5: {
			// Type 5 gets a speed of 3 plus random(5) on each axis, with the sign chosen by
			// whether random(1000) exceeds 500.
			this.effects[n][6] = (3 + this.game.stateManager.random(5)) * ((this.game.stateManager.random(1000) > 500) ? 1 : -1);
			this.effects[n][7] = (3 + this.game.stateManager.random(5)) * ((this.game.stateManager.random(1000) > 500) ? 1 : -1);
			break;
		}
		case 6: {
			// Type 6 packs two table indices into field 6: 5177344 is 79 << 16, so the high index
			// starts at 79 and the low one at 0. Field 7 is the swing amplitude, the high half of
			// field 12 is the index step, and its low bit mirrors x. Mirrored sprites also play in
			// reverse.
			this.effects[n][6] = 5177344;
			this.effects[n][7] = 2 + this.game.stateManager.random(3);
			final boolean b = this.game.stateManager.random(1000) > 500;
			this.effects[n][12] = ((7 + this.game.stateManager.random(3)) << 16 & 0xFFFF0000) | (b ? 1 : 0);
			if (b && (this.effects[n][1] & 0x1) == 0x0) {
				final int[] array = this.effects[n];
				final int n2 = 1;
				array[n2] |= 0x8;
				break;
			}
			break;
		}
		case 3: {
			// Centres the effect in an area 9 * 38 pixels wide (with half a tile added) and 9 * 32
			// pixels tall, offset by the screen origin; width 40 gives (342 - 40 + 19) / 2 = 160
			// plus screenX, and height 12 gives 138 plus screenY.
			this.effects[n][2] = (9 * 38 - (this.effects[n][11] >> 16 & 0xFFFF) + 38 / 2) / 2 + this.game.screenX;
			this.effects[n][3] = (9 * 32 - (this.effects[n][11] & 0xFFFF)) / 2 + this.game.screenY;
			final int x1 = 2 + this.game.stateManager.random(899) / 400;
			final int y1 = 2 + this.game.stateManager.random(899) / 400;
			final int x2 = this.game.stateManager.random(1000 - 1) / 500;
			final int y2 = this.game.stateManager.random(1000 - 1) / 500;
			// Packs four bytes, low to high: x multiplier, y multiplier, x sign flag, y sign flag;
			// updateEffect case 3 unpacks them in that order. Field 12 starts at 1 as the table
			// index, which grows by field 7 each tick.
			this.effects[n][6] = ((y2 << 24 & 0xFF000000) | (x2 << 16 & 0xFF0000) | (y1 << 8 & 0xFF00) | (x1 & 0xFF));
			this.effects[n][12] = 1;
			break;
		}
		case 4: {
			this.effects[n][6] = 0;
			// Type 4: field 6 is a growing index starting at 0, and field 7 is a divisor of 7 plus
			// random(30). Field 12 packs the index step (high half) with a 3-bit mask (low half)
			// that later negates x, negates y or swaps the axes.
			this.effects[n][7] = 7 + this.game.stateManager.random(30);
			this.effects[n][12] = ((4 + this.game.stateManager.random(5)) << 16 & 0xFFFF0000) | this.game.stateManager.random(7);
			break;
		}
		}
	}

	/**
	 * Called once per tick. A row whose start delay is still positive only has its delay
	 * decremented, and drawEffects skips it too. Otherwise the row moves, steps frames, counts its
	 * lifetime and is tested against its layer bounds, and any row that ends is counted out here.
	 */
	public void updateEffects() {
		if (this.lastIndex < 0) {
			return;
		}
		boolean effectFound = false;
		// The bound is fixed before the loop, because lastIndex is reassigned inside it;
		// afterwards lastIndex is the highest row that was live at the start of this tick, even if
		// that row died during it.
		final int count = this.lastIndex + 1;
		for (int i = 0; i < count; ++i) {
			if (this.effects[i][0] != 0) {
				effectFound = true;
				this.lastIndex = i;
				int n8 = this.effects[i][13] & 0xFFFF;
				if (n8 > 0) {
					final int[] array = this.effects[i];
					final int n9 = 13;
					array[n9] = ((array[n9] & 0xFFFF0000) | --n8);
				} else {
					this.updateEffect(i);
					if ((this.effects[i][1] & 0x4) == 0x0) {
						// Steps the frame by +1, or by -1 when flag 0x8 requests reverse play;
						// text rows (0x4) skip this.
						this.effects[i][10] = this.game.sprites[this.effects[i][9]].nextFrame(this.effects[i][10], ((this.effects[i][1] & 0x8) != 0x0) ? -1 : 1);
						// With flag 0x10, the row ends once the stepped frame equals 0 going
						// forward, or the last frame going backward.
						if ((this.effects[i][1] & 0x10) != 0x0 && this.effects[i][10] == (((this.effects[i][1] & 0x8) == 0x0) ? 0 : this.game.sprites[this.effects[i][9]].getLastFrame())) {
							this.effects[i][0] = 0;
						}
					}
					if ((this.effects[i][1] & 0x20) != 0x0) {
						// Post-decrement means a lifetime of N frees the row on the tick it reads
						// 0; a lifetime of 2 runs for three updated ticks.
						int n10 = this.effects[i][13] >> 16 & 0xFFFF;
						if (n10-- == 0) {
							this.effects[i][0] = 0;
						}
						final int[] array2 = this.effects[i];
						final int n11 = 13;
						array2[n11] = ((array2[n11] & 0xFFFF) | (n10 << 16 & 0xFFFF0000));
					}
					// The bounding box starts from the drawn position and the packed width and
					// height.
					int effectX1 = this.effects[i][4];
					int effectX2 = this.effects[i][4] + (this.effects[i][11] >> 16 & 0xFFFF);
					int effectY1 = this.effects[i][5];
					int effectY2 = this.effects[i][5] + (this.effects[i][11] & 0xFFFF);
					// For sprites, the box is taken from the current frame instead: frame
					// attributes 3 and 5 offset it, and 6 and 7 give its extent.
					if ((this.effects[i][1] & 0x1) == 0x0) {
						final Viewport sprite = this.game.sprites[this.effects[i][9]];
						effectX1 += sprite.getFrameAttribute(3, sprite.currentFrame());
						effectY1 += sprite.getFrameAttribute(5, sprite.currentFrame());
						effectX2 = effectX1 + sprite.getFrameAttribute(6, sprite.currentFrame());
						effectY2 = effectY1 + sprite.getFrameAttribute(7, sprite.currentFrame());
					}
					// Frees the row once its box lies wholly outside its layer's bounds, using
					// columns 0 and 4 as the x limits and 1 and 5 as the y limits.
					if (effectX2 < Viewport.layerBounds[this.effects[i][8]][0] || effectX1 > Viewport.layerBounds[this.effects[i][8]][4] || effectY2 < Viewport.layerBounds[this.effects[i][8]][1] || effectY1 > Viewport.layerBounds[this.effects[i][8]][5]) {
						this.effects[i][0] = 0;
					}
					// One place counts every way a row ended this tick, whether by motion end,
					// play-once, lifetime or leaving the layer. Rows with flag 0x2 also release
					// their text slot in all six languages, so findFreeSlot can reuse it.
					if (this.effects[i][0] == 0) {
						if ((this.effects[i][1] & 0x2) != 0x0) {
							for (int n12 = 0; n12 < 6; ++n12) {
								this.game.textLines[n12][this.effects[i][9]] = null;
							}
						}
						--this.effectCount;
					}
				}
			}
		}
		// With no live rows left, -1 makes later update calls return at once and draw loops do
		// nothing.
		if (!effectFound) {
			this.lastIndex = -1;
		}
	}

	/**
	 * Computes an offset (n2, n3) from the base position for the row's type, scales it by 100/160
	 * and stores base plus offset as the drawn position. Types 1 and 5 instead move the base
	 * itself and leave the offset at zero.
	 */
	private void updateEffect(final int n) {
		int n2 = 0;
		int n3 = 0;
		switch (this.effects[n][0]) {
		case 1:
		case 5: {
			final int[] array = this.effects[n];
			final int n4 = 2;
			array[n4] += this.effects[n][6];
			final int[] array2 = this.effects[n];
			final int n5 = 3;
			array2[n5] += this.effects[n][7];
			break;
		}
		case 2: {
			// Type 2 uses only a vertical offset from the table value at index field 6 mod 628,
			// and advances that index by field 7 each tick.
			final byte b = this.game.cosineTable[this.effects[n][6] % 628];
			final int[] array3 = this.effects[n];
			final int n6 = 6;
			array3[n6] += this.effects[n][7];
			// 32 * (9 - 1) is 256, so a table value of 100 gives offset 0 and a value of 0 gives
			// -256, which is -160 after scaling.
			n3 = -(32 * (9 - 1) - 32 * (9 - 1) * b / 100);
			break;
		}
		case 3: {
			// These read the bytes that initEffectType packed as x multiplier, y multiplier and
			// the two sign flags, despite the local names.
			final int y1 = this.effects[n][6] & 0xFF;
			final int y2 = this.effects[n][6] >> 8 & 0xFF;
			final int n7 = this.effects[n][6] >> 16 & 0xFF;
			final int n8 = this.effects[n][6] >> 24 & 0xFF;
			// The radius grows with the index itself, so the effect spirals outward; each axis is
			// the signed multiplier times the table value times the index, divided by 1000.
			n2 = ((n7 == 0) ? 1 : -1) * y1 * this.game.cosineTable[this.effects[n][12] % 628] * (this.effects[n][12] % 628) / 1000;
			n3 = ((n8 == 0) ? 1 : -1) * y2 * this.game.sineTable[this.effects[n][12] % 628] * (this.effects[n][12] % 628) / 1000;
			final int[] array4 = this.effects[n];
			final int n9 = 12;
			array4[n9] += this.effects[n][7];
			// The type ends once the index passes 628, but its drawn position is still updated for
			// this tick.
			if (this.effects[n][12] > 628) {
				this.effects[n][0] = 0;
				break;
			}
			break;
		}
		case 4: {
			// Each axis adds the table value divided by field 7 to the index times the other table
			// value divided by 100 plus field 7, so the offset grows as the index advances; x is
			// also shifted by -10.
			n2 = this.game.cosineTable[this.effects[n][6] % 629] / this.effects[n][7] + this.effects[n][6] * this.game.sineTable[this.effects[n][6] % 629] / (100 + this.effects[n][7]) - 10;
			n3 = this.game.sineTable[this.effects[n][6] % 629] / this.effects[n][7] + this.effects[n][6] * this.game.cosineTable[this.effects[n][6] % 629] / (100 + this.effects[n][7]);
			int n10 = this.effects[n][12] >> 16 & 0xFFFF;
			final int n11 = this.effects[n][12] & 0xFFFF;
			final int[] array5 = this.effects[n];
			final int n12 = 6;
			array5[n12] += n10;
			// Low mask bits from initEffectType: bit 0 negates x, bit 1 negates y, bit 2 swaps the
			// two offsets.
			if ((n11 & 0x1) == 0x1) {
				n2 = -n2;
			}
			if ((n11 & 0x2) == 0x2) {
				n3 = -n3;
			}
			if ((n11 & 0x4) == 0x4) {
				final int n13 = n2;
				n2 = n3;
				n3 = n13;
				break;
			}
			break;
		}
		case 6: {
			// Field 6 holds two indices: x swings with the sine at the low index, scaled by
			// (amplitude - 1) / 2.4.
			int y3 = this.effects[n][6] >> 16 & 0xFFFF;
			int y4 = this.effects[n][6] & 0xFFFF;
			n2 = 1000 * this.game.sineTable[y4 % 629] * (this.effects[n][7] - 1) / 2400;
			// Subtracting sineTable[79] makes y zero when the high index is at its start value of
			// 79; division by 1100 happens before multiplying by the amplitude, so small values
			// truncate to zero.
			n3 = -1000 * (this.game.sineTable[y3 % 629] - this.game.sineTable[79]) / 1100 * this.effects[n][7];
			final int n14 = this.effects[n][12] >> 16 & 0xFFFF;
			final int n15 = this.effects[n][12] & 0xFFFF;
			// The high index advances by the step and the low one by the step minus 4; the type
			// ends when the high index passes 628.
			y3 += n14;
			y4 += n14 - 4;
			if (y3 > 628) {
				this.effects[n][0] = 0;
			}
			this.effects[n][6] = (y3 << 16 & 0xFFFF0000) | y4;
			if (n15 == 1) {
				n2 = -n2;
				break;
			}
			break;
		}
		}
		// Scales both offsets by 5/8 with truncation toward zero: 256 becomes 160, and -7 becomes
		// -4.
		n2 = n2 * 100 / 160;
		n3 = n3 * 100 / 160;
		// The base stays fixed for types 2, 3, 4 and 6, so their motion is entirely the offset
		// computed this tick.
		this.effects[n][4] = this.effects[n][2] + n2;
		this.effects[n][5] = this.effects[n][3] + n3;
	}

	/**
	 * Draws live rows in index order up to lastIndex, skipping rows still in their start delay.
	 * Sprites use their current frame and layer; text uses font sprite field 10 and text slot
	 * field 9 in colour 0xFFFFFF.
	 */
	public void drawEffects(final Buffer anchor) {
		for (int i = 0; i < this.lastIndex + 1; ++i) {
			if (this.effects[i][0] != 0) {
				if ((this.effects[i][13] & 0xFFFF) != 0x0) {
					continue;
				}
				if ((this.effects[i][1] & 0x1) == 0x0) {
					this.game.sprites[this.effects[i][9]].draw(anchor, this.effects[i][4], this.effects[i][5], this.effects[i][10], this.effects[i][8]);
				} else {
					this.game.stateManager.drawText(anchor, this.game.sprites[this.effects[i][10]], this.effects[i][4], this.effects[i][5], this.game.currentText[this.effects[i][9]], this.effects[i][8], 0xFFFFFF, 1 | 2, 0);
				}
			}
		}
	}

	/**
	 * Removes difficulty times 10 percent of the points, with integer division, before adding them
	 * to both totals; 250 points at difficulty 2 gives 250 - 50 = 200. Only the overall score is
	 * capped at 99999.
	 */
	public void addScore(int points) {
		this.game.score += points - points * this.game.difficulty * 10 / 100;
		this.game.levelScore += points - points * this.game.difficulty * 10 / 100;
		if (this.game.score > 99999) {
			this.game.score = 99999;
		}
	}

	/**
	 * Returns true only when the PROFILES store did not hold exactly one record and was rebuilt,
	 * which forces the name to DEFAULTUSER. A null name means the one stored in record 1. Any
	 * exception ends loading and returns the flag, keeping whatever fields were already read.
	 */
	public boolean loadProfile(String string) {
		boolean b = false;
		try {
			RecordStore openRecordStore = RecordStore.openRecordStore("PROFILES", true);
			if (openRecordStore.getNumRecords() != 1) {
				openRecordStore.closeRecordStore();
				RecordStore.deleteRecordStore("PROFILES");
				final RecordStore recordStore = openRecordStore = RecordStore.openRecordStore("PROFILES", true);
				final String defaultName = "DEFAULTUSER";
				recordStore.addRecord(this.game.stateManager.stringToBytes(defaultName), 0, defaultName.length());
				b = true;
				string = "DEFAULTUSER";
			}
			if (string == null) {
				string = this.game.stateManager.bytesToString(openRecordStore.getRecord(1));
			}
			openRecordStore.closeRecordStore();
			final RecordStore recordStore2 = RecordStore.openRecordStore(string, true);
			// A per-name store without exactly 46 records is recreated with 46 empty records,
			// filled by the reset form of saveProfile, and loading stops there with no game in
			// progress.
			if (recordStore2.getNumRecords() != 46) {
				recordStore2.closeRecordStore();
				RecordStore.deleteRecordStore(string);
				final RecordStore openRecordStore2 = RecordStore.openRecordStore(string, true);
				for (int i = 1; i <= 46; ++i) {
					openRecordStore2.addRecord((byte[]) null, 0, 0);
				}
				openRecordStore2.closeRecordStore();
				this.saveProfile(string, true);
				AudioManager.getInstance().userName = string;
				this.game.gameInProgress = false;
				return b;
			}
			int n2 = 1;
			// Records are read in the same order saveProfile writes them, so adding or moving a
			// field means changing both methods together.
			AudioManager.getInstance().userName = this.game.audioManager.decodeName(this.game.stateManager.bytesToString(recordStore2.getRecord(n2++)));
			AudioManager.getInstance().password = this.game.audioManager.decodeName(this.game.stateManager.bytesToString(recordStore2.getRecord(n2++)));
			this.game.level = this.game.stateManager.readInt(recordStore2.getRecord(n2++), 0, 4);
			this.game.livesLeft = this.game.stateManager.readInt(recordStore2.getRecord(n2++), 0, 4);
			this.game.score = this.game.stateManager.readInt(recordStore2.getRecord(n2++), 0, 4);
			this.game.levelScore = this.game.stateManager.readInt(recordStore2.getRecord(n2++), 0, 4);
			this.game.gameInProgress = (this.game.stateManager.readInt(recordStore2.getRecord(n2++), 0, 4) == 1);
			this.game.gameMode = this.game.stateManager.readInt(recordStore2.getRecord(n2++), 0, 4);
			// This record is read and discarded; saveProfile always writes 0 into it.
			this.game.stateManager.readInt(recordStore2.getRecord(n2++), 0, 4);
			this.game.language = this.game.stateManager.readInt(recordStore2.getRecord(n2++), 0, 4);
			// Points currentText at the loaded language's row, so text slots used by effects
			// follow the language.
			this.game.currentText = this.game.textLines[this.game.language];
			for (int j = 0; j < this.game.options.length; ++j) {
				this.game.options[j][0] = this.game.stateManager.readInt(recordStore2.getRecord(n2++), 0, 4);
			}
			for (int k = 0; k < this.game.powerupCounts.length; ++k) {
				// Power-up counts are copied from options starting at index 6, so the options must
				// be read first.
				this.game.powerupCounts[k][2] = this.game.options[6 + k][0];
			}
			for (int l = 0; l < this.game.maxLevel.length; ++l) {
				this.game.maxLevel[l] = this.game.stateManager.readInt(recordStore2.getRecord(n2++), 0, 4);
			}
			this.game.pendingUploads = this.game.stateManager.readInt(recordStore2.getRecord(n2++), 0, 4);
			this.game.flags[8] = ((this.game.pendingUploads != 0) ? 1 : 0);
			for (int n3 = 0; n3 < this.game.highScores.length; ++n3) {
				this.game.highScores[n3] = this.game.stateManager.readInt(recordStore2.getRecord(n2++), 0, 4);
			}
			byte[] record = recordStore2.getRecord(n2++);
			this.fromBytes(this.game.levelScores, record);
			record = recordStore2.getRecord(n2++);
			this.fromBytes(this.game.levelStars, record);
			for (int n4 = 0; n4 < this.game.ranks.length; ++n4) {
				this.game.ranks[n4] = this.game.stateManager.readInt(recordStore2.getRecord(n2++), 0, 4);
			}
			for (int n5 = 0; n5 < this.game.selectedLevel.length; ++n5) {
				this.game.selectedLevel[n5] = this.game.stateManager.readInt(recordStore2.getRecord(n2++), 0, 4);
			}
			// Difficulty is 2 minus option 15; option value 0 gives difficulty 2, which addScore
			// turns into a 20 percent cut.
			this.game.difficulty = 2 - this.game.options[15][0];
			this.game.resumeSaved = (this.game.stateManager.readInt(recordStore2.getRecord(n2++), 0, 4) == 1);
			this.game.selectedIndex = this.game.stateManager.readInt(recordStore2.getRecord(n2++), 0, 4);
			this.game.hoverIndex = this.game.stateManager.readInt(recordStore2.getRecord(n2++), 0, 4);
			// A saved run is offered only if it was in progress, has lives left and its level is
			// below 50; otherwise every resume flag is cleared.
			if (!this.game.gameInProgress || this.game.livesLeft <= 0 || this.game.level >= 50) {
				this.game.flags[0] = 0;
				this.game.gameInProgress = false;
				this.game.startNew = false;
			} else {
				this.game.flags[0] = 1;
				this.game.startNew = true;
				if (this.game.resumeSaved) {
					try {
						int n6 = 1;
						final RecordStore openRecordStore3 = RecordStore.openRecordStore("GAMESTATE_" + string, true);
						// The snapshot store must hold exactly 39 records, otherwise resume is
						// dropped and the board is not read.
						if (openRecordStore3.getNumRecords() != 39) {
							openRecordStore3.closeRecordStore();
							this.game.resumeSaved = false;
						} else {
							byte[] record2 = openRecordStore3.getRecord(n6++);
							this.fromBytes(this.game.tileFrames, record2);
							this.game.cursorCol = this.game.stateManager.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.cursorRow = this.game.stateManager.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.cursorX = this.game.stateManager.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.cursorY = this.game.stateManager.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.cursorDir = this.game.stateManager.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.cursorStep = this.game.stateManager.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.boardDirty = (this.game.stateManager.readInt(openRecordStore3.getRecord(n6++), 0, 4) == 1);
							this.game.redrawRequested = (this.game.stateManager.readInt(openRecordStore3.getRecord(n6++), 0, 4) == 1);
							this.game.canMove = (this.game.stateManager.readInt(openRecordStore3.getRecord(n6++), 0, 4) == 1);
							this.game.moveCommitted = (this.game.stateManager.readInt(openRecordStore3.getRecord(n6++), 0, 4) == 1);
							this.game.matchCount = this.game.stateManager.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.powerupTarget = this.game.stateManager.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.specialTimer = this.game.stateManager.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.cycleIndex = this.game.stateManager.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.chainTimer = this.game.stateManager.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.bonusPoints = this.game.stateManager.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.savedScore = this.game.stateManager.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.tileCount = this.game.stateManager.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.timeLeft = this.game.stateManager.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.starThresholds[0] = this.game.stateManager.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.starThresholds[1] = this.game.stateManager.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.starThresholds[2] = this.game.stateManager.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							// The move mask is drawn fresh at random rather than loaded. Its low
							// part is random(1499)/500, plus 4 shifted left by random(1999)/500
							// and masked to 5 bits, which can be 0. When both parts are 0 the mask
							// falls back to 17.
							this.game.moveMask = this.game.stateManager.random(1499) / 500;
							this.game.moveMask |= 4 << this.game.stateManager.random(1999) / 500 & 0x1F;
							if (this.game.moveMask == 0) {
								this.game.moveMask = 17;
							}
							openRecordStore3.closeRecordStore();
						}
					} catch (Exception ex2) {
						this.game.resumeSaved = false;
					}
				}
			}
			recordStore2.closeRecordStore();
			return b;
		} catch (Exception ex) {
			return b;
		}
	}

	/**
	 * Records the name as the current profile in PROFILES record 1, then overwrites the per-name
	 * records with setRecord, so those records must already exist (loadProfile creates 46).
	 * Otherwise setRecord throws and the empty catch ends the save quietly. With b true, the reset
	 * layout is written instead of the live values.
	 */
	public void saveProfile(final String s, final boolean b) {
		try {
			RecordStore openRecordStore = RecordStore.openRecordStore("PROFILES", true);
			String string = s;
			// An empty name, or a user neither logged in nor registered, saves under DEFAULTUSER
			// and also overwrites the stored user name and password with it.
			if (string == null || string.length() == 0 || (!AudioManager.getInstance().loggedIn && !AudioManager.getInstance().registered)) {
				string = "DEFAULTUSER";
				AudioManager.getInstance().userName = "DEFAULTUSER";
				AudioManager.getInstance().password = "DEFAULTUSER";
			}
			final byte[] nameBytes = this.game.stateManager.stringToBytes(string);
			if (openRecordStore.getNumRecords() != 1) {
				openRecordStore.closeRecordStore();
				RecordStore.deleteRecordStore("PROFILES");
				(openRecordStore = RecordStore.openRecordStore("PROFILES", true)).addRecord(nameBytes, 0, nameBytes.length);
			} else {
				openRecordStore.setRecord(1, nameBytes, 0, nameBytes.length);
			}
			openRecordStore.closeRecordStore();
			final RecordStore recordStore = RecordStore.openRecordStore(string, true);
			final byte[] array = new byte[4];
			int n2 = 1;
			final byte[] nameABytes = this.game.stateManager.stringToBytes(this.game.audioManager.encodeName(AudioManager.getInstance().userName));
			recordStore.setRecord(n2++, nameABytes, 0, nameABytes.length);
			final byte[] nameBBytes = this.game.stateManager.stringToBytes(this.game.audioManager.encodeName(AudioManager.getInstance().password));
			recordStore.setRecord(n2++, nameBBytes, 0, nameBBytes.length);
			if (!b) {
				this.game.stateManager.writeInt(array, 0, this.game.level, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				this.game.stateManager.writeInt(array, 0, this.game.livesLeft, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				this.game.stateManager.writeInt(array, 0, this.game.score, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				this.game.stateManager.writeInt(array, 0, this.game.levelScore, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				// The in-progress flag is stored as 0 unless animating is set, so loadProfile will
				// not offer to resume; for the same reason, max levels are saved as 2 and selected
				// levels as 0 when it is not set.
				if (this.game.animating) {
					this.game.stateManager.writeInt(array, 0, this.game.gameInProgress ? 1L : 0L, 4);
				} else {
					this.game.stateManager.writeInt(array, 0, 0L, 4);
				}
				recordStore.setRecord(n2++, array, 0, 4);
				this.game.stateManager.writeInt(array, 0, this.game.gameMode, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				this.game.stateManager.writeInt(array, 0, 0L, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				this.game.stateManager.writeInt(array, 0, this.game.language, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				for (int i = 0; i < this.game.options.length; ++i) {
					this.game.stateManager.writeInt(array, 0, this.game.options[i][0], 4);
					recordStore.setRecord(n2++, array, 0, 4);
				}
				for (int j = 0; j < this.game.maxLevel.length; ++j) {
					this.game.stateManager.writeInt(array, 0, this.game.animating ? this.game.maxLevel[j] : 2L, 4);
					recordStore.setRecord(n2++, array, 0, 4);
				}
				this.game.stateManager.writeInt(array, 0, this.game.pendingUploads, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				for (int k = 0; k < this.game.highScores.length; ++k) {
					this.game.stateManager.writeInt(array, 0, this.game.highScores[k], 4);
					recordStore.setRecord(n2++, array, 0, 4);
				}
				byte[] bytes = this.toBytes(this.game.levelScores, false);
				recordStore.setRecord(n2++, bytes, 0, bytes.length);
				bytes = this.toBytes(this.game.levelStars, false);
				recordStore.setRecord(n2++, bytes, 0, bytes.length);
				for (int l = 0; l < this.game.ranks.length; ++l) {
					this.game.stateManager.writeInt(array, 0, this.game.ranks[l], 4);
					recordStore.setRecord(n2++, array, 0, 4);
				}
				for (int n3 = 0; n3 < this.game.selectedLevel.length; ++n3) {
					this.game.stateManager.writeInt(array, 0, this.game.animating ? this.game.selectedLevel[n3] : 0L, 4);
					recordStore.setRecord(n2++, array, 0, 4);
				}
				// A snapshot is taken only when none is marked saved, animating is set, stateId is
				// 0 and menu 9 is not showing; once resumeSaved is true, later saves keep the
				// existing snapshot.
				if (!this.game.resumeSaved && this.game.animating) {
					this.game.resumeSaved = ((this.game.stateId == 0) ? (!this.game.menu.visible || this.game.menu.id != 9) : false);
					if (this.game.resumeSaved) {
						try {
							int n4 = 1;
							final String string2 = "GAMESTATE_" + string;
							RecordStore recordStore2 = RecordStore.openRecordStore(string2, true);
							// Recreates the snapshot store with 39 empty records, so the setRecord
							// calls below have IDs to write to.
							if (recordStore2.getNumRecords() != 39) {
								recordStore2.closeRecordStore();
								RecordStore.deleteRecordStore(string2);
								recordStore2 = RecordStore.openRecordStore(string2, true);
								for (int n5 = 1; n5 <= 39; ++n5) {
									recordStore2.addRecord((byte[]) null, 0, 0);
								}
							}
							byte[] bytes2 = this.toBytes(this.game.tileFrames, false);
							recordStore2.setRecord(n4++, bytes2, 0, bytes2.length);
							this.game.stateManager.writeInt(array, 0, this.game.cursorCol, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.stateManager.writeInt(array, 0, this.game.cursorRow, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.stateManager.writeInt(array, 0, this.game.cursorX, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.stateManager.writeInt(array, 0, this.game.cursorY, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.stateManager.writeInt(array, 0, this.game.cursorDir, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.stateManager.writeInt(array, 0, this.game.cursorStep, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.stateManager.writeInt(array, 0, this.game.boardDirty ? 1L : 0L, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.stateManager.writeInt(array, 0, this.game.redrawRequested ? 1L : 0L, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.stateManager.writeInt(array, 0, this.game.canMove ? 1L : 0L, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.stateManager.writeInt(array, 0, this.game.moveCommitted ? 1L : 0L, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.stateManager.writeInt(array, 0, this.game.matchCount, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.stateManager.writeInt(array, 0, this.game.powerupTarget, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.stateManager.writeInt(array, 0, this.game.specialTimer, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.stateManager.writeInt(array, 0, this.game.cycleIndex, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.stateManager.writeInt(array, 0, this.game.chainTimer, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.stateManager.writeInt(array, 0, this.game.bonusPoints, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.stateManager.writeInt(array, 0, this.game.savedScore, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.stateManager.writeInt(array, 0, this.game.tileCount, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.stateManager.writeInt(array, 0, this.game.timeLeft, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.stateManager.writeInt(array, 0, this.game.starThresholds[0], 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.stateManager.writeInt(array, 0, this.game.starThresholds[1], 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.stateManager.writeInt(array, 0, this.game.starThresholds[2], 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							recordStore2.closeRecordStore();
						} catch (Exception ex2) {
							// A failed snapshot clears resumeSaved, so the flag written just after
							// this block records 0.
							this.game.resumeSaved = false;
						}
					}
				}
				this.game.stateManager.writeInt(array, 0, this.game.resumeSaved ? 1L : 0L, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				this.game.stateManager.writeInt(array, 0, this.game.selectedIndex, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				this.game.stateManager.writeInt(array, 0, this.game.hoverIndex, 4);
				recordStore.setRecord(n2++, array, 0, 4);
			} else {
				// Reset layout: the encoded names, counters[n][0] and ranks are written, and every
				// other record written here is zero.
				for (int n6 = 0; n6 < 7; ++n6) {
					this.game.stateManager.writeInt(array, 0, 0L, 4);
					recordStore.setRecord(n2++, array, 0, 4);
				}
				for (int n7 = 0; n7 < this.game.counters.length; ++n7) {
					this.game.stateManager.writeInt(array, 0, this.game.counters[n7][0], 4);
					recordStore.setRecord(n2++, array, 0, 4);
				}
				for (int n8 = 0; n8 < this.game.maxLevel.length; ++n8) {
					this.game.stateManager.writeInt(array, 0, 0L, 4);
					recordStore.setRecord(n2++, array, 0, 4);
				}
				this.game.stateManager.writeInt(array, 0, 0L, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				for (int n9 = 0; n9 < this.game.highScores.length; ++n9) {
					this.game.stateManager.writeInt(array, 0, 0L, 4);
					recordStore.setRecord(n2++, array, 0, 4);
				}
				for (int n10 = 0; n10 < this.game.ranks.length; ++n10) {
					this.game.stateManager.writeInt(array, 0, this.game.ranks[n10], 4);
					recordStore.setRecord(n2++, array, 0, 4);
				}
				for (int n11 = 0; n11 < this.game.selectedLevel.length; ++n11) {
					this.game.stateManager.writeInt(array, 0, 0L, 4);
					recordStore.setRecord(n2++, array, 0, 4);
				}
				this.game.stateManager.writeInt(array, 0, 0L, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				this.game.stateManager.writeInt(array, 0, 0L, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				this.game.stateManager.writeInt(array, 0, 0L, 4);
				recordStore.setRecord(n2++, array, 0, 4);
			}
			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Flattens a 1-, 2- or 3-dimensional int array row-major into 4-byte fields, sized from the
	 * first sub-array, so rows are expected to be equal length; other types return null. When b is
	 * true, zeros of the same size are written instead.
	 */
	public byte[] toBytes(final Object o, final boolean b) {
		byte[] array = null;
		if (o instanceof int[][][]) {
			final int[][][] array2 = (int[][][]) o;
			array = new byte[array2.length * array2[0].length * array2[0][0].length * 4];
			for (int i = 0; i < array2.length; ++i) {
				for (int j = 0; j < array2[i].length; ++j) {
					for (int k = 0; k < array2[i][j].length; ++k) {
						// Element [i][j][k] goes at (i*B*C + j*C + k) * 4, where B and C are the
						// inner sizes; with B = 4 and C = 2, element [1][2][1] starts at byte 52.
						this.game.stateManager.writeInt(array, i * array2[0].length * array2[0][0].length * 4 + (j * array2[0][0].length + k) * 4, b ? 0L : array2[i][j][k], 4);
					}
				}
			}
		} else if (o instanceof int[][]) {
			final int[][] array3 = (int[][]) o;
			array = new byte[array3.length * array3[0].length * 4];
			for (int l = 0; l < array3.length; ++l) {
				for (int n = 0; n < array3[l].length; ++n) {
					// For two dimensions, element [l][n] starts at (l * rowLength + n) * 4; in a
					// 3-column array, [1][2] starts at byte 20.
					this.game.stateManager.writeInt(array, l * array3[0].length * 4 + n * 4, b ? 0L : array3[l][n], 4);
				}
			}
		} else if (o instanceof int[]) {
			final int[] array4 = (int[]) o;
			array = new byte[array4.length * 4];
			for (int n2 = 0; n2 < array4.length; ++n2) {
				this.game.stateManager.writeInt(array, n2 * 4, b ? 0L : array4[n2], 4);
			}
		}
		return array;
	}

	/**
	 * Inverse of toBytes: fills the given array in place from the same offsets, so the bytes must
	 * have been written for an array of the same shape and be at least that long; other types are
	 * left unchanged.
	 */
	public void fromBytes(final Object o, final byte[] array) {
		if (o instanceof int[][][]) {
			final int[][][] array2 = (int[][][]) o;
			for (int i = 0; i < array2.length; ++i) {
				for (int j = 0; j < array2[i].length; ++j) {
					for (int k = 0; k < array2[i][j].length; ++k) {
						array2[i][j][k] = this.game.stateManager.readInt(array, i * array2[0].length * array2[0][0].length * 4 + (j * array2[0][0].length + k) * 4, 4);
					}
				}
			}
		} else if (o instanceof int[][]) {
			final int[][] array3 = (int[][]) o;
			for (int l = 0; l < array3.length; ++l) {
				for (int n = 0; n < array3[l].length; ++n) {
					array3[l][n] = this.game.stateManager.readInt(array, l * array3[0].length * 4 + n * 4, 4);
				}
			}
		} else if (o instanceof int[]) {
			final int[] array4 = (int[]) o;
			for (int n2 = 0; n2 < array4.length; ++n2) {
				array4[n2] = this.game.stateManager.readInt(array, n2 * 4, 4);
			}
		}
	}
}
