package unnamed;

import javax.microedition.rms.RecordStore;

public class EffectManager {

	private GameCanvas game;
	// Per effect: [0] type (0 = free), [1] flags, [2..3] base position, [4..5] drawn position,
	// [6..7] motion parameters, [8] layer, [9] sprite or text slot, [10] frame or font,
	// [11] width << 16 | height, [12] motion state, [13] lifetime << 16 | start delay
	public int[][] effects;
	public int lastIndex;
	public int effectCount;
	private static EffectManager instance;

	private EffectManager() {
		this.effects = new int[100][14];
		this.lastIndex = 0;
		this.effectCount = 0;
		this.game = GameCanvas.getInstance();
	}

	public static EffectManager getInstance() {
		if (instance == null) {
			instance = new EffectManager();
		}
		return instance;
	}

	// Text slots 104..113 are reserved for effect texts
	public void clearEffects() {
		for (int n = 104; n <= 113; ++n) {
			for (int i = 0; i < 6; ++i) {
				this.game.textTable[i][n] = null;
			}
		}
		this.effectCount = 0;
	}

	public int findFreeSlot() {
		for (int i = 104; i <= 113; ++i) {
			if (this.game.activeText[i] == null) {
				return i;
			}
		}
		return -1;
	}

	public int addText(StringBuffer text) {
		int index = this.findFreeSlot();
		if (index != -1) {
			this.game.activeText[index] = text;
		}
		return index;
	}

	public void reset() {
		for (int i = 0; i < this.effects.length; ++i) {
			final int[] array = this.effects[i];
			final int n = 0;
			array[n] = n;
		}
		this.lastIndex = -1;
	}

	public int spawnEffect(int effectType, int flags, int startX, int startY, int speedX, int speedY, int layer, int spriteSlot, int populators, int timer) {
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
		array[n] = (timer & 0xFFFF);
		if ((this.effects[slot][1] & 0x40) != 0x0) {
			// Position given as tile column/row: convert to the tile's pixel position
			final int centerX = this.game.tileMap3d[startY][startX][0] + 16 / 2 - 2 / 2;
			final int centerY = this.game.tileMap3d[startY][startX][1] + 13 / 2 - 2 / 2;
			startX = centerX;
			startY = centerY;
		}
		int width = 0;
		int height = 0;
		int sprite2Slot = 0;
		this.effects[slot][2] = startX;
		this.effects[slot][3] = startY;
		if ((this.effects[slot][1] & 0x1) != 0x0) {
			if ((spriteSlot & 0xFFFF) == 0xFFFF || this.game.activeText[spriteSlot & 0xFFFF] == null) {
				this.effects[slot][0] = 0;
				return -1;
			}
			if ((spriteSlot & 0xFFFF0000) != 0x0) {
				sprite2Slot = (spriteSlot >> 16 & 0xFFFF);
				spriteSlot &= 0xFFFF;
			} else {
				sprite2Slot = 86;
			}
			width = this.game.resourceLoader.getTextWidth(this.game.spriteSlots[sprite2Slot], this.game.activeText[spriteSlot], -1, false, 0);
			height = this.game.resourceLoader.getTextHeight(this.game.spriteSlots[sprite2Slot], this.game.activeText[spriteSlot]);
			final int[] array2 = this.effects[slot];
			final int n2 = 1;
			array2[n2] |= 0x4;
			final int[] array3 = this.effects[slot];
			final int n3 = 1;
			array3[n3] &= 0xFFFFFFF7;
		} else {
			if ((spriteSlot & 0xFFFF0000) != 0x0) {
				sprite2Slot = (spriteSlot >> 16 & 0xFFFF);
				spriteSlot &= 0xFFFF;
			}
			width = this.game.spriteSlots[spriteSlot].width;
			height = this.game.spriteSlots[spriteSlot].height;
			final int[] array4 = this.effects[slot];
			final int n4 = 2;
			array4[n4] -= width >> 1;
			final int[] array5 = this.effects[slot];
			final int n5 = 3;
			array5[n5] -= height >> 1;
		}
		this.effects[slot][11] = ((width << 16 & 0xFFFF0000) | height);
		this.effects[slot][8] = layer;
		this.effects[slot][6] = speedX;
		this.effects[slot][7] = speedY;
		this.effects[slot][9] = spriteSlot;
		this.effects[slot][12] = 0;
		this.initEffectType(slot);
		if ((this.effects[slot][1] & 0x20) != 0x0) {
			final int[] array6 = this.effects[slot];
			final int n6 = 13;
			array6[n6] |= (populators << 16 & 0xFFFF0000);
		}
		if ((this.effects[slot][1] & 0x8) != 0x0) {
			this.effects[slot][10] = this.game.spriteSlots[this.effects[slot][9]].getLastFrame();
		} else {
			this.effects[slot][10] = sprite2Slot;
		}
		this.effects[slot][4] = this.effects[slot][2];
		this.effects[slot][5] = this.effects[slot][3];
		if (slot > this.lastIndex) {
			this.lastIndex = slot;
		}
		++this.effectCount;
		return slot;
	}

	private void initEffectType(int n) {
		switch (this.effects[n][0]) {
		case 5: {
			this.effects[n][6] = (3 + this.game.resourceLoader.random(5)) * ((this.game.resourceLoader.random(1000) > 500) ? 1 : -1);
			this.effects[n][7] = (3 + this.game.resourceLoader.random(5)) * ((this.game.resourceLoader.random(1000) > 500) ? 1 : -1);
			break;
		}
		case 6: {
			this.effects[n][6] = 5177344;
			this.effects[n][7] = 2 + this.game.resourceLoader.random(3);
			final boolean b = this.game.resourceLoader.random(1000) > 500;
			this.effects[n][12] = ((7 + this.game.resourceLoader.random(3)) << 16 & 0xFFFF0000) | (b ? 1 : 0);
			if (b && (this.effects[n][1] & 0x1) == 0x0) {
				final int[] array = this.effects[n];
				final int n2 = 1;
				array[n2] |= 0x8;
				break;
			}
			break;
		}
		case 3: {
			this.effects[n][2] = (9 * 16 - (this.effects[n][11] >> 16 & 0xFFFF) + 16 / 2) / 2 + ((GameEngine) this.game).panelX;
			this.effects[n][3] = (9 * 13 - (this.effects[n][11] & 0xFFFF)) / 2 + ((GameEngine) this.game).panelY;
			final int x1 = 2 + this.game.resourceLoader.random(899) / 400;
			final int y1 = 2 + this.game.resourceLoader.random(899) / 400;
			final int x2 = this.game.resourceLoader.random(1000 - 1) / 500;
			final int y2 = this.game.resourceLoader.random(1000 - 1) / 500;
			this.effects[n][6] = ((y2 << 24 & 0xFF000000) | (x2 << 16 & 0xFF0000) | (y1 << 8 & 0xFF00) | (x1 & 0xFF));
			this.effects[n][12] = 1;
			break;
		}
		case 4: {
			this.effects[n][6] = 0;
			this.effects[n][7] = 7 + this.game.resourceLoader.random(30);
			this.effects[n][12] = ((4 + this.game.resourceLoader.random(5)) << 16 & 0xFFFF0000) | this.game.resourceLoader.random(7);
			break;
		}
		}
	}

	public void updateEffects() {
		if (this.lastIndex < 0) {
			return;
		}
		boolean effectFound = false;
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
						this.effects[i][10] = this.game.spriteSlots[this.effects[i][9]].nextFrame(this.effects[i][10], ((this.effects[i][1] & 0x8) != 0x0) ? -1 : 1);
						if ((this.effects[i][1] & 0x10) != 0x0 && this.effects[i][10] == (((this.effects[i][1] & 0x8) == 0x0) ? 0 : this.game.spriteSlots[this.effects[i][9]].getLastFrame())) {
							this.effects[i][0] = 0;
						}
					}
					if ((this.effects[i][1] & 0x20) != 0x0) {
						int n10 = this.effects[i][13] >> 16 & 0xFFFF;
						if (n10-- == 0) {
							this.effects[i][0] = 0;
						}
						final int[] array2 = this.effects[i];
						final int n11 = 13;
						array2[n11] = ((array2[n11] & 0xFFFF) | (n10 << 16 & 0xFFFF0000));
					}
					int effectX1 = this.effects[i][4];
					int effectX2 = this.effects[i][4] + (this.effects[i][11] >> 16 & 0xFFFF);
					int effectY1 = this.effects[i][5];
					int effectY2 = this.effects[i][5] + (this.effects[i][11] & 0xFFFF);
					if ((this.effects[i][1] & 0x1) == 0x0) {
						final Sprite sprite = this.game.spriteSlots[this.effects[i][9]];
						effectX1 += sprite.getFrameAttribute(3, sprite.currentFrame());
						effectY1 += sprite.getFrameAttribute(5, sprite.currentFrame());
						effectX2 = effectX1 + sprite.getFrameAttribute(6, sprite.currentFrame());
						effectY2 = effectY1 + sprite.getFrameAttribute(7, sprite.currentFrame());
					}
					if (effectX2 < Sprite.layerBounds[this.effects[i][8]][0] || effectX1 > Sprite.layerBounds[this.effects[i][8]][4] || effectY2 < Sprite.layerBounds[this.effects[i][8]][1] || effectY1 > Sprite.layerBounds[this.effects[i][8]][5]) {
						this.effects[i][0] = 0;
					}
					if (this.effects[i][0] == 0) {
						if ((this.effects[i][1] & 0x2) != 0x0) {
							for (int n12 = 0; n12 < 6; ++n12) {
								this.game.textTable[n12][this.effects[i][9]] = null;
							}
						}
						--this.effectCount;
					}
				}
			}
		}
		if (!effectFound) {
			this.lastIndex = -1;
		}
	}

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
			final byte b = this.game.secondaryData[this.effects[n][6] % 628];
			final int[] array3 = this.effects[n];
			final int n6 = 6;
			array3[n6] += this.effects[n][7];
			n3 = -(13 * (9 - 1) - 13 * (9 - 1) * b / 100);
			break;
		}
		case 3: {
			final int y1 = this.effects[n][6] & 0xFF;
			final int y2 = this.effects[n][6] >> 8 & 0xFF;
			final int n7 = this.effects[n][6] >> 16 & 0xFF;
			final int n8 = this.effects[n][6] >> 24 & 0xFF;
			n2 = ((n7 == 0) ? 1 : -1) * y1 * this.game.secondaryData[this.effects[n][12] % 628] * (this.effects[n][12] % 628) / 1000;
			n3 = ((n8 == 0) ? 1 : -1) * y2 * this.game.tileData[this.effects[n][12] % 628] * (this.effects[n][12] % 628) / 1000;
			final int[] array4 = this.effects[n];
			final int n9 = 12;
			array4[n9] += this.effects[n][7];
			if (this.effects[n][12] > 628) {
				this.effects[n][0] = 0;
				break;
			}
			break;
		}
		case 4: {
			n2 = this.game.secondaryData[this.effects[n][6] % 629] / this.effects[n][7] + this.effects[n][6] * this.game.tileData[this.effects[n][6] % 629] / (100 + this.effects[n][7]) - 10;
			n3 = this.game.tileData[this.effects[n][6] % 629] / this.effects[n][7] + this.effects[n][6] * this.game.secondaryData[this.effects[n][6] % 629] / (100 + this.effects[n][7]);
			int n10 = this.effects[n][12] >> 16 & 0xFFFF;
			final int n11 = this.effects[n][12] & 0xFFFF;
			final int[] array5 = this.effects[n];
			final int n12 = 6;
			array5[n12] += n10;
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
			int y3 = this.effects[n][6] >> 16 & 0xFFFF;
			int y4 = this.effects[n][6] & 0xFFFF;
			n2 = 1000 * this.game.tileData[y4 % 629] * (this.effects[n][7] - 1) / 2400;
			n3 = -1000 * (this.game.tileData[y3 % 629] - this.game.tileData[79]) / 1100 * this.effects[n][7];
			final int n14 = this.effects[n][12] >> 16 & 0xFFFF;
			final int n15 = this.effects[n][12] & 0xFFFF;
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
		n2 = n2 * 100 / 160;
		n3 = n3 * 100 / 160;
		this.effects[n][4] = this.effects[n][2] + n2;
		this.effects[n][5] = this.effects[n][3] + n3;
	}

	public void renderEffects(final Anchor anchor) {
		for (int i = 0; i < this.lastIndex + 1; ++i) {
			if (this.effects[i][0] != 0) {
				if ((this.effects[i][13] & 0xFFFF) != 0x0) {
					continue;
				}
				if ((this.effects[i][1] & 0x1) == 0x0) {
					this.game.spriteSlots[this.effects[i][9]].draw(anchor, this.effects[i][4], this.effects[i][5], this.effects[i][10], this.effects[i][8]);
				} else {
					this.game.resourceLoader.drawText(anchor, this.game.spriteSlots[this.effects[i][10]], this.effects[i][4], this.effects[i][5], this.game.activeText[this.effects[i][9]], this.effects[i][8], 0xFFFFFF, 1 | 2, 0);
				}
			}
		}
	}

	public void addScore(int np) {
		this.game.movesLeft += np - np * this.game.scoreRight * 10 / 100;
		this.game.currentScore += np - np * this.game.scoreRight * 10 / 100;
		if (this.game.movesLeft > 99999) {
			((GameEngine) this.game).movesLeft = 99999;
		}
	}

	public boolean loadProfile(String string) {
		boolean b = false;
		try {
			RecordStore openRecordStore = RecordStore.openRecordStore("PROFILES", true);
			if (openRecordStore.getNumRecords() != 1) {
				openRecordStore.closeRecordStore();
				RecordStore.deleteRecordStore("PROFILES");
				final RecordStore recordStore = openRecordStore = RecordStore.openRecordStore("PROFILES", true);
				final String defaultName = "DEFAULTUSER";
				recordStore.addRecord(this.game.resourceLoader.stringToBytes(defaultName), 0, defaultName.length());
				b = true;
				string = "DEFAULTUSER";
			}
			if (string == null) {
				string = this.game.resourceLoader.bytesToString(openRecordStore.getRecord(1));
			}
			final RecordStore recordStore2 = RecordStore.openRecordStore(string, true);
			if (recordStore2.getNumRecords() != 46) {
				recordStore2.closeRecordStore();
				RecordStore.deleteRecordStore(string);
				final RecordStore openRecordStore2 = RecordStore.openRecordStore(string, true);
				for (int i = 1; i <= 46; ++i) {
					openRecordStore2.addRecord((byte[]) null, 0, 0);
				}
				openRecordStore2.closeRecordStore();
				this.saveProfile(string, true);
				PlayerProfile.getInstance().activeName = string;
				((GameEngine) this.game).soundOn = false;
				return b;
			}
			final int n = 1;
			int n2 = 1;
			PlayerProfile.getInstance().nameA = this.game.profile.decodeName(this.game.resourceLoader.bytesToString(recordStore2.getRecord(n2++)));
			PlayerProfile.getInstance().nameB = this.game.profile.decodeName(this.game.resourceLoader.bytesToString(recordStore2.getRecord(n2++)));
			this.game.totalLevels = this.game.resourceLoader.readInt(recordStore2.getRecord(n2++), 0, 4);
			this.game.scoreLeft = this.game.resourceLoader.readInt(recordStore2.getRecord(n2++), 0, 4);
			this.game.movesLeft = this.game.resourceLoader.readInt(recordStore2.getRecord(n2++), 0, 4);
			this.game.currentScore = this.game.resourceLoader.readInt(recordStore2.getRecord(n2++), 0, 4);
			((GameEngine) this.game).soundOn = (this.game.resourceLoader.readInt(recordStore2.getRecord(n2++), 0, 4) == 1);
			this.game.comboCount = this.game.resourceLoader.readInt(recordStore2.getRecord(n2++), 0, 4);
			this.game.resourceLoader.readInt(recordStore2.getRecord(n2++), 0, 4);
			this.game.textSet = this.game.resourceLoader.readInt(recordStore2.getRecord(n2++), 0, 4);
			this.game.activeText = this.game.textTable[this.game.textSet];
			for (int j = 0; j < this.game.mapTable.length; ++j) {
				this.game.mapTable[j][0] = this.game.resourceLoader.readInt(recordStore2.getRecord(n2++), 0, 4);
			}
			for (int k = 0; k < this.game.powerupCounts.length; ++k) {
				this.game.powerupCounts[k][2] = this.game.mapTable[6 + k][0];
			}
			for (int l = 0; l < this.game.slotLevels.length; ++l) {
				this.game.slotLevels[l] = this.game.resourceLoader.readInt(recordStore2.getRecord(n2++), 0, 4);
			}
			this.game.tickCounter = this.game.resourceLoader.readInt(recordStore2.getRecord(n2++), 0, 4);
			this.game.stateFlags[8] = ((this.game.tickCounter != 0) ? 1 : 0);
			for (int n3 = 0; n3 < this.game.volumeLevels.length; ++n3) {
				this.game.volumeLevels[n3] = this.game.resourceLoader.readInt(recordStore2.getRecord(n2++), 0, 4);
			}
			byte[] record = recordStore2.getRecord(n2++);
			this.fromBytes(this.game.historyX, record);
			record = recordStore2.getRecord(n2++);
			this.fromBytes(this.game.historyY, record);
			for (int n4 = 0; n4 < this.game.volumeStates.length; ++n4) {
				this.game.volumeStates[n4] = this.game.resourceLoader.readInt(recordStore2.getRecord(n2++), 0, 4);
			}
			for (int n5 = 0; n5 < this.game.slotStars.length; ++n5) {
				this.game.slotStars[n5] = this.game.resourceLoader.readInt(recordStore2.getRecord(n2++), 0, 4);
			}
			((GameEngine) this.game).scoreRight = 2 - this.game.mapTable[15][0];
			((GameEngine) this.game).fullScreen = (this.game.resourceLoader.readInt(recordStore2.getRecord(n2++), 0, 4) == 1);
			this.game.selectedIndex = this.game.resourceLoader.readInt(recordStore2.getRecord(n2++), 0, 4);
			this.game.hoverIndex = this.game.resourceLoader.readInt(recordStore2.getRecord(n2++), 0, 4);
			if (!((GameEngine) this.game).soundOn || this.game.scoreLeft <= 0 || this.game.totalLevels >= 50) {
				this.game.stateFlags[0] = 0;
				((GameEngine) this.game).soundOn = false;
				((GameEngine) this.game).newGame = false;
			} else {
				this.game.stateFlags[0] = n;
				((GameEngine) this.game).newGame = (n != 0);
				if (((GameEngine) this.game).fullScreen) {
					try {
						int n6 = n;
						final RecordStore openRecordStore3 = RecordStore.openRecordStore("GAMESTATE_" + string, (boolean) (n != 0));
						if (openRecordStore3.getNumRecords() != 39) {
							((GameEngine) this.game).fullScreen = false;
						} else {
							byte[] record2 = openRecordStore3.getRecord(n6++);
							this.fromBytes(this.game.tileMap3d, record2);
							this.game.cursorCol = this.game.resourceLoader.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.cursorRow2 = this.game.resourceLoader.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.cursorX = this.game.resourceLoader.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.cursorY = this.game.resourceLoader.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.direction = this.game.resourceLoader.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.facing = this.game.resourceLoader.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.boardChanged = (this.game.resourceLoader.readInt(openRecordStore3.getRecord(n6++), 0, 4) == 1);
							this.game.needsScan = (this.game.resourceLoader.readInt(openRecordStore3.getRecord(n6++), 0, 4) == 1);
							this.game.canDrop = (this.game.resourceLoader.readInt(openRecordStore3.getRecord(n6++), 0, 4) == 1);
							this.game.playerMove = (this.game.resourceLoader.readInt(openRecordStore3.getRecord(n6++), 0, 4) == 1);
							this.game.comboCount2 = this.game.resourceLoader.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.lastColor = this.game.resourceLoader.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.bonusTimer = this.game.resourceLoader.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.comboStep = this.game.resourceLoader.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.comboTimer = this.game.resourceLoader.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.eventCharge = this.game.resourceLoader.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.savedScore = this.game.resourceLoader.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.cellCount = this.game.resourceLoader.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.bonus = this.game.resourceLoader.readInt(openRecordStore3.getRecord(n6++), 0, 4);
							this.game.lastScores[0] = this.game.resourceLoader.readInt(openRecordStore3.getRecord(n6++), this.game.lastScores[0], 4);
							this.game.lastScores[(int) n] = this.game.resourceLoader.readInt(openRecordStore3.getRecord(n6++), this.game.lastScores[(int) n], 4);
							this.game.lastScores[2] = this.game.resourceLoader.readInt(openRecordStore3.getRecord(n6++), this.game.lastScores[2], 4);
							this.game.patternFlags = this.game.resourceLoader.random(1499) / 500;
							this.game.patternFlags |= (int) (4 << this.game.resourceLoader.random(1999) / 500 & 0x1F);
							if (this.game.patternFlags == 0) {
								this.game.patternFlags = 17;
							}
							openRecordStore3.closeRecordStore();
						}
					} catch (Exception ex2) {
						((GameEngine) this.game).fullScreen = false;
					}
				}
			}
			recordStore2.closeRecordStore();
			return b;
		} catch (Exception ex) {
			return b;
		}
	}

	public void saveProfile(final String s, final boolean b) {
		try {
			final RecordStore openRecordStore = RecordStore.openRecordStore("PROFILES", true);
			String string = s;
			if (string == null || string.length() == 0 || (!PlayerProfile.getInstance().nameAValid && !PlayerProfile.getInstance().nameBValid)) {
				string = "DEFAULTUSER";
				PlayerProfile.getInstance().nameA = "DEFAULTUSER";
				PlayerProfile.getInstance().nameB = "DEFAULTUSER";
			}
			final byte[] nameBytes = this.game.resourceLoader.stringToBytes(string);
			if (openRecordStore.getNumRecords() != 1) {
				openRecordStore.closeRecordStore();
				RecordStore.deleteRecordStore("PROFILES");
				RecordStore.openRecordStore("PROFILES", true).addRecord(nameBytes, 0, nameBytes.length);
			} else {
				openRecordStore.setRecord(1, nameBytes, 0, nameBytes.length);
			}
			final RecordStore recordStore = RecordStore.openRecordStore(string, true);
			final int n = 1;
			final byte[] array = new byte[4];
			int n2 = 1;
			final byte[] nameABytes = this.game.resourceLoader.stringToBytes(this.game.profile.encodeName(PlayerProfile.getInstance().nameA));
			recordStore.setRecord(n2++, nameABytes, 0, nameABytes.length);
			final byte[] nameBBytes = this.game.resourceLoader.stringToBytes(this.game.profile.encodeName(PlayerProfile.getInstance().nameB));
			recordStore.setRecord(n2++, nameBBytes, 0, nameBBytes.length);
			if (!b) {
				this.game.resourceLoader.writeInt(array, 0, this.game.totalLevels, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				this.game.resourceLoader.writeInt(array, 0, this.game.scoreLeft, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				this.game.resourceLoader.writeInt(array, 0, this.game.movesLeft, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				this.game.resourceLoader.writeInt(array, 0, this.game.currentScore, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				if (((GameEngine) this.game).musicOn) {
					this.game.resourceLoader.writeInt(array, 0, ((GameEngine) this.game).soundOn ? 1L : 0L, 4);
				} else {
					this.game.resourceLoader.writeInt(array, 0, 0L, 4);
				}
				recordStore.setRecord(n2++, array, 0, 4);
				this.game.resourceLoader.writeInt(array, 0, this.game.comboCount, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				this.game.resourceLoader.writeInt(array, 0, 0L, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				this.game.resourceLoader.writeInt(array, 0, this.game.textSet, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				for (int i = 0; i < this.game.mapTable.length; ++i) {
					this.game.resourceLoader.writeInt(array, 0, this.game.mapTable[i][0], 4);
					recordStore.setRecord(n2++, array, 0, 4);
				}
				for (int j = 0; j < this.game.slotLevels.length; ++j) {
					this.game.resourceLoader.writeInt(array, 0, ((GameEngine) this.game).musicOn ? this.game.slotLevels[j] : 2L, 4);
					recordStore.setRecord(n2++, array, 0, 4);
				}
				this.game.resourceLoader.writeInt(array, 0, this.game.tickCounter, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				for (int k = 0; k < this.game.volumeLevels.length; ++k) {
					this.game.resourceLoader.writeInt(array, 0, this.game.volumeLevels[k], 4);
					recordStore.setRecord(n2++, array, 0, 4);
				}
				byte[] bytes = this.toBytes(this.game.historyX, false);
				recordStore.setRecord(n2++, bytes, 0, bytes.length);
				bytes = this.toBytes(this.game.historyY, false);
				recordStore.setRecord(n2++, bytes, 0, bytes.length);
				for (int l = 0; l < this.game.volumeStates.length; ++l) {
					this.game.resourceLoader.writeInt(array, 0, this.game.volumeStates[l], 4);
					recordStore.setRecord(n2++, array, 0, 4);
				}
				for (int n3 = 0; n3 < this.game.slotStars.length; ++n3) {
					this.game.resourceLoader.writeInt(array, 0, ((GameEngine) this.game).musicOn ? this.game.slotStars[n3] : 0L, 4);
					recordStore.setRecord(n2++, array, 0, 4);
				}
				if (!((GameEngine) this.game).fullScreen && ((GameEngine) this.game).musicOn) {
					((GameEngine) this.game).fullScreen = ((this.game.hasSaveData == 0) ? (!this.game.sceneController.sceneActive || this.game.sceneController.sceneId != 9) : false);
					if (((GameEngine) this.game).fullScreen) {
						try {
							int n4 = n;
							final String string2 = "GAMESTATE_" + string;
							RecordStore recordStore2 = RecordStore.openRecordStore(string2, true);
							if (recordStore2.getNumRecords() != 39) {
								recordStore2.closeRecordStore();
								RecordStore.deleteRecordStore(string2);
								recordStore2 = RecordStore.openRecordStore(string2, true);
								for (int n5 = 1; n5 <= 39; ++n5) {
									recordStore2.addRecord((byte[]) null, 0, 0);
								}
							}
							byte[] bytes2 = this.toBytes(this.game.tileMap3d, false);
							recordStore2.setRecord(n4++, bytes2, 0, bytes2.length);
							this.game.resourceLoader.writeInt(array, 0, this.game.cursorCol, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.resourceLoader.writeInt(array, 0, this.game.cursorRow2, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.resourceLoader.writeInt(array, 0, this.game.cursorX, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.resourceLoader.writeInt(array, 0, this.game.cursorY, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.resourceLoader.writeInt(array, 0, this.game.direction, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.resourceLoader.writeInt(array, 0, this.game.facing, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.resourceLoader.writeInt(array, 0, this.game.boardChanged ? 1L : 0L, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.resourceLoader.writeInt(array, 0, this.game.needsScan ? 1L : 0L, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.resourceLoader.writeInt(array, 0, this.game.canDrop ? 1L : 0L, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.resourceLoader.writeInt(array, 0, this.game.playerMove ? 1L : 0L, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.resourceLoader.writeInt(array, 0, this.game.comboCount2, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.resourceLoader.writeInt(array, 0, this.game.lastColor, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.resourceLoader.writeInt(array, 0, this.game.bonusTimer, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.resourceLoader.writeInt(array, 0, this.game.comboStep, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.resourceLoader.writeInt(array, 0, this.game.comboTimer, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.resourceLoader.writeInt(array, 0, this.game.eventCharge, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.resourceLoader.writeInt(array, 0, this.game.savedScore, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.resourceLoader.writeInt(array, 0, this.game.cellCount, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.resourceLoader.writeInt(array, 0, this.game.bonus, 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.resourceLoader.writeInt(array, 0, this.game.lastScores[0], 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.resourceLoader.writeInt(array, 0, this.game.lastScores[(int) n], 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							this.game.resourceLoader.writeInt(array, 0, this.game.lastScores[2], 4);
							recordStore2.setRecord(n4++, array, 0, 4);
							recordStore2.closeRecordStore();
						} catch (Exception ex2) {
							((GameEngine) this.game).fullScreen = false;
						}
					}
				}
				this.game.resourceLoader.writeInt(array, 0, ((GameEngine) this.game).fullScreen ? 1L : 0L, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				this.game.resourceLoader.writeInt(array, 0, this.game.selectedIndex, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				this.game.resourceLoader.writeInt(array, 0, this.game.hoverIndex, 4);
				recordStore.setRecord(n2++, array, 0, 4);
			} else {
				for (int n6 = 0; n6 < 7; ++n6) {
					this.game.resourceLoader.writeInt(array, 0, 0L, 4);
					recordStore.setRecord(n2++, array, 0, 4);
				}
				for (int n7 = 0; n7 < this.game.gridCache.length; ++n7) {
					this.game.resourceLoader.writeInt(array, 0, this.game.gridCache[n7][0], 4);
					recordStore.setRecord(n2++, array, 0, 4);
				}
				for (int n8 = 0; n8 < this.game.slotLevels.length; ++n8) {
					this.game.resourceLoader.writeInt(array, 0, 0L, 4);
					recordStore.setRecord(n2++, array, 0, 4);
				}
				this.game.resourceLoader.writeInt(array, 0, 0L, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				for (int n9 = 0; n9 < this.game.volumeLevels.length; ++n9) {
					this.game.resourceLoader.writeInt(array, 0, 0L, 4);
					recordStore.setRecord(n2++, array, 0, 4);
				}
				for (int n10 = 0; n10 < this.game.volumeStates.length; ++n10) {
					this.game.resourceLoader.writeInt(array, 0, this.game.volumeStates[n10], 4);
					recordStore.setRecord(n2++, array, 0, 4);
				}
				for (int n11 = 0; n11 < this.game.slotStars.length; ++n11) {
					this.game.resourceLoader.writeInt(array, 0, 0L, 4);
					recordStore.setRecord(n2++, array, 0, 4);
				}
				this.game.resourceLoader.writeInt(array, 0, 0L, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				this.game.resourceLoader.writeInt(array, 0, 0L, 4);
				recordStore.setRecord(n2++, array, 0, 4);
				this.game.resourceLoader.writeInt(array, 0, 0L, 4);
				recordStore.setRecord(n2++, array, 0, 4);
			}
			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	public byte[] toBytes(final Object o, final boolean b) {
		byte[] array = null;
		if (o instanceof int[][][]) {
			final int[][][] array2 = (int[][][]) o;
			array = new byte[array2.length * array2[0].length * array2[0][0].length * 4];
			for (int i = 0; i < array2.length; ++i) {
				for (int j = 0; j < array2[i].length; ++j) {
					for (int k = 0; k < array2[i][j].length; ++k) {
						this.game.resourceLoader.writeInt(array, i * array2[0].length * array2[0][0].length * 4 + (j * array2[0][0].length + k) * 4, b ? 0L : array2[i][j][k], 4);
					}
				}
			}
		} else if (o instanceof int[][]) {
			final int[][] array3 = (int[][]) o;
			array = new byte[array3.length * array3[0].length * 4];
			for (int l = 0; l < array3.length; ++l) {
				for (int n = 0; n < array3[l].length; ++n) {
					this.game.resourceLoader.writeInt(array, l * array3[0].length * 4 + n * 4, b ? 0L : array3[l][n], 4);
				}
			}
		} else if (o instanceof int[]) {
			final int[] array4 = (int[]) o;
			array = new byte[array4.length * 4];
			for (int n2 = 0; n2 < array4.length; ++n2) {
				this.game.resourceLoader.writeInt(array, n2 * 4, b ? 0L : array4[n2], 4);
			}
		}
		return array;
	}

	public void fromBytes(final Object o, final byte[] array) {
		if (o instanceof int[][][]) {
			final int[][][] array2 = (int[][][]) o;
			for (int i = 0; i < array2.length; ++i) {
				for (int j = 0; j < array2[i].length; ++j) {
					for (int k = 0; k < array2[i][j].length; ++k) {
						array2[i][j][k] = this.game.resourceLoader.readInt(array, i * array2[0].length * array2[0][0].length * 4 + (j * array2[0][0].length + k) * 4, 4);
					}
				}
			}
		} else if (o instanceof int[][]) {
			final int[][] array3 = (int[][]) o;
			for (int l = 0; l < array3.length; ++l) {
				for (int n = 0; n < array3[l].length; ++n) {
					array3[l][n] = this.game.resourceLoader.readInt(array, l * array3[0].length * 4 + n * 4, 4);
				}
			}
		} else if (o instanceof int[]) {
			final int[] array4 = (int[]) o;
			for (int n2 = 0; n2 < array4.length; ++n2) {
				array4[n2] = this.game.resourceLoader.readInt(array, n2 * 4, 4);
			}
		}
	}
}
