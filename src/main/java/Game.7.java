import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public
final
class Game
extends FullCanvas
implements Runnable
{
	SoundManager controller;
	static boolean loaded = false;
	int viewX;
	int viewY;
	int screenWidth;
	int screenHeight;
	int frameIndex2;
	char[] textBuffer;
	int textLength;
	int animFrame3;
	String messageText;
	int[] lineBreaks;
	int inputMode;
	int screenState;
	int lastScreen;
	int dialogChoice;
	int selection;
	int level;
	int curMagic;
	int bestScore;
	int camX;
	int maxHp;
	int bonusPoints2;
	int gold;
	int cursorX;
	int cursorY;
	int facing;
	int comboTimer;
	int animFrame;
	int[][] inventory;
	int[] attackTargets;
	int[] abilitySlots;
	int areaIndex;
	int hoverZone;
	int rewardStep;
	int rewardTimer;
	int rewardDuration;
	int fadeTimer;
	int delay;
	int bonusIndex;
	int battleTurn;
	int[][] drops;
	int[] equipped;
	int previewBonus;
	int dropIndex;
	int ingredientCount;
	Image[] armorImages;
	public final static int[] durations = new int[]{15,1,3,10,30,1};
	public static final int[][] equipSlots;
	public static final int[][] dropTable;
	public static final int[][] itemStats;
	public static final byte[] imageIndex;
	public static final short[] expTable;

	/**
	 * Also sets previewBonus, which tryEnhance reads: -1 means nothing is placed in equipped[0], 0
	 * means the material for the next level is missing, and a positive value is the success chance
	 * in percent. equipped[1] and equipped[2] hold counts of the type-6 and type-7 materials.
	 */
	public final void drawUpgradeMenu(Graphics graphics)
	{
		int itemLevel = -1;
		drawSlotFrame(this.screenWidth - 116,30,2,graphics);
		drawColoredText("0\u952e:\u5207\u6362",this.screenWidth - 111,95,3,20,graphics);
		drawColoredText("#\u952e:\u786e\u5b9a",this.screenWidth - 111,111,3,20,graphics);
		if (this.equipped[0] != -1) {
			itemLevel = this.inventory[this.equipped[0]][1];
			graphics.drawImage(this.armorImages[this.imageIndex[this.inventory[this.equipped[0]][0]]],this.screenWidth - 115,29,0);
		}
		if (this.equipped[1] > 0) graphics.drawImage(this.armorImages[13],this.screenWidth - 103,29,0);
		if (this.equipped[2] > 0) graphics.drawImage(this.armorImages[14],this.screenWidth - 91,29,0);
		int panelX = this.screenWidth - 115;
		this.previewBonus = -1;
		if (this.equipped[0] == -1) {
			// Drawn only for half of each 10-frame cycle, which makes the hint blink.
			if (this.animFrame3 % 10 < 5) {
				drawColoredText("\u88c5\u5907",panelX + 23,73,4,17,graphics);
			}
		} else if (itemLevel < 6) {
			if (this.equipped[1] > 0) {
				graphics.drawString("\u63d0\u5347:1-6",panelX + 25,78,17);
				graphics.drawImage(this.armorImages[13],panelX,63,0);
				this.previewBonus = 100;
			} else {
				if (this.animFrame3 % 10 < 5) graphics.drawImage(this.armorImages[13],panelX + 13,63,0);
				this.previewBonus = 0;
			}
		} else if (itemLevel < 9) {
			if (this.equipped[2] > 0) {
				graphics.drawString("\u63d0\u5347:7-9",panelX + 25,78,17);
				graphics.drawImage(this.armorImages[14],panelX,63,0);
				// Example: 3 in equipped[2] and 2 in equipped[1] give 49 + 3 + 4 = 56.
				this.previewBonus = 49 + this.equipped[2] + (this.equipped[1] << 1);
			} else {
				if (this.animFrame3 % 10 < 5) {
					graphics.drawImage(this.armorImages[14],panelX + 13,63,0);
				}
				this.previewBonus = 0;
			}
		} else {
			// Level 13 is the cap; returning here also skips the cursor box and the material
			// counts below.
			if (itemLevel >= 13) {
				drawColoredText("\u6700\u5927",panelX + 30,63,3,17,graphics);
				return;
			}
			if (this.equipped[1] > 0 && this.equipped[2] > 0) {
				graphics.drawString("\u63d0\u5347:10-13",panelX + 25,78,17);
				graphics.drawImage(this.armorImages[13],panelX,63,0);
				graphics.drawImage(this.armorImages[14],panelX + 10,63,0);
				this.previewBonus = 22 + this.equipped[2] + (this.equipped[1] << 1);
			} else {
				if (this.animFrame3 % 10 < 5) {
					if (this.equipped[1] == 0) {
						graphics.drawImage(this.armorImages[13],panelX + 13,63,0);
					}
					if (this.equipped[2] == 0) {
						graphics.drawImage(this.armorImages[14],panelX + 23,63,0);
					}
				}
				this.previewBonus = 0;
			}
		}

		if (this.previewBonus > 0) {
			// Bit 2 of field 5 adds 25 points before the cap, so 56 becomes 81 and 90 becomes 100.
			if ((this.inventory[this.equipped[0]][5] & 2) != 0) {
				this.previewBonus += 25;
			}

			if (this.previewBonus > 100) {
				this.previewBonus = 100;
			}

			drawColoredText(new StringBuffer().append(this.previewBonus).append("%").toString(),panelX + 30,66,3,17,graphics);
		} else if (this.previewBonus != -1) {
			drawColoredText("\u5b9d\u77f3",panelX + 24,75,4,17,graphics);
		}

		if (this.selection == 0) {
			int boxX = this.screenWidth - 55 + frameX(this.battleTurn);
			int boxY = 56 + frameY(this.battleTurn);
			if (this.battleTurn != this.equipped[0]) drawItemTooltip(boxX,boxY,this.inventory[this.battleTurn],308,graphics);
			graphics.setColor(255,this.animFrame3 % 5 * 35,0);
			graphics.drawRect(boxX,boxY,11,11);
		} else {
			int boxX = this.screenWidth - 116 + frameX(this.battleTurn);
			int boxY = 28 + frameY(this.battleTurn);
			if (this.battleTurn == 0 && this.equipped[0] != -1) drawItemTooltip(boxX,boxY,this.inventory[this.equipped[0]],308,graphics);
			graphics.setColor(255,this.animFrame3 % 5 * 35,0);
			graphics.drawRect(boxX,boxY,11,11);
		}

		graphics.setColor(0);
		if (this.equipped[1] > 0) {
			int countX = this.screenWidth - 104;
			graphics.fillRect(countX,19,14,7);
			drawNumber(this.equipped[1],countX + 13,20,2,24,graphics);
		}

		if (this.equipped[2] > 0) {
			int countX = this.screenWidth - 92;
			graphics.fillRect(countX,19,14,7);
			drawNumber(this.equipped[2],countX + 13,20,2,24,graphics);
		}
	}
	public final void drawStoragePanel(Graphics graphics)
	{
		int panelX = this.screenWidth - 114;
		drawColoredText("#\u952e:\u786e\u5b9a",panelX,81,3,20,graphics);
		drawBox(panelX - 1,101,45,11,graphics);
		graphics.setColor(16777215);
		graphics.drawRect(panelX - 1,30,11,11);
		if (this.drops[this.dropIndex][0] != -1) {
			graphics.drawImage(this.armorImages[this.imageIndex[this.drops[this.dropIndex][0]]],panelX,31,0);
			switch (this.drops[this.dropIndex][0]) {
			case 6:
				if (this.animFrame3 % 20 < 10) {
					drawNumber(400000,panelX + 43,104,2,24,graphics);
					break;
				}
				graphics.drawImage(this.armorImages[14],panelX + 10,101,0);
				drawNumber(this.ingredientCount,panelX + 30,104,2,20,graphics);
				break;
			case 7:
				drawNumber(200000,panelX + 43,104,2,24,graphics);
				break;
			default:
				graphics.drawImage(this.armorImages[13],panelX + 10,101,0);
				drawNumber(this.ingredientCount,panelX + 30,104,2,20,graphics);
				break;
			}

			drawItemTooltip(panelX,31,this.drops[this.dropIndex],309,graphics);
		}
		this.selection = 0;
		// Cursor positions above 11 are the slots drawn in a row at the top, 17 pixels apart.
		if (this.battleTurn > 11) {
			int boxX = this.screenWidth - 54 + (this.battleTurn - 12) * 17;
			drawItemTooltip(2,-13,this.inventory[this.battleTurn],65843,graphics);
			graphics.setColor(255,this.animFrame3 % 5 * 35,0);
			graphics.drawRect(boxX,32,12,17);
			return;
		}
		int boxX = this.screenWidth - 55 + frameX(this.battleTurn);
		int boxY = 56 + frameY(this.battleTurn);
		drawItemTooltip(boxX,boxY,this.inventory[this.battleTurn],307,graphics);
		graphics.setColor(255,this.animFrame3 % 5 * 35,0);
		graphics.drawRect(boxX,boxY,11,11);
	}
	/**
	 * Spends experience in whole steps of bestScore while strictly above it; if bestScore stays
	 * 100, curMagic 250 gives two levels, 10 bonus points and 50 left over. Exactly 100 gives no
	 * level.
	 */
	public final void levelUp()
	{
		while (this.curMagic > this.bestScore) {
			this.level++;
			this.bonusPoints2 += 5;
			this.curMagic -= this.bestScore;
			updateStats();
		}

		resetCamera();
		this.controller.play2(SoundManager.SOUND_LEVEL_UP,0);
		this.fadeTimer = 100;
		this.delay = 7;
	}
	/****************************************按键输入************************/
	public final void handleKey3(int key) {
		// Keys -7 and -8 skip every screen and only set loaded.
		if (key != -7 && key != -8) {
			switch (this.screenState) {
			case 200:
				if (!isConfirmKey(key)) return;
				if (this.animFrame3 > 10) {
					beginIntro();
					return;
				}
				break;
			case 201:
				if (this.facing == 5) return;
				if (key >= 1 && key <= 6) {
					int direction = 0;
					switch (key) {
					case 1:
						direction = 2;
						break;
					case 2:
						direction = 1;
						break;
					case 5:
						direction = 16;
						break;
					case 6:
						direction = 32;
						break;
					default:
						break;
					}

					// Direction keys drive a two-state combo: in state 1 a repeat of the current
					// direction enters state 2 with comboTimer 6; in state 2 another direction
					// drops back to state 1, and a repeat adds 4 to comboTimer only while it is
					// under 3. Keys 3 and 4 map to direction 0.
					if (this.facing == 2) {
						if (this.animFrame != direction) {
							this.facing = 1;
							this.animFrame = direction;
							return;
						}

						if (this.comboTimer < 3) {
							this.comboTimer += 4;
							return;
						}
						break;
					}
					if (this.facing != 1) return;
					if (this.animFrame != direction) {
						this.animFrame = direction;
						return;
					}

					this.animFrame = direction;
					this.comboTimer = 6;
					this.facing = 2;
					return;
				}

				if (key == 8) {
					if (this.hoverZone != -1) {
						openMenu(this.hoverZone,false);
						return;
					}
					startAction(0);
					return;
				}

				if (key == 35) {
					// Bit 1 of slot 12's field 4 takes precedence over bit 2.
					if ((this.inventory[12][4] & 1) != 0) {
						startAction(1);
						return;
					}

					if ((this.inventory[12][4] & 2) != 0) {
						startAction(2);
						return;
					}
					break;
				}

				if (key == -6) {
					if (this.areaIndex != 6) {
						this.controller.play2(SoundManager.SOUND_MENU,1);
						this.inputMode = 2;
						this.screenState = 300;
						this.selection = 0;
						this.fadeTimer = 0;
						return;
					}
					break;
				}

				if (key == 48) {
					// pick up the first nearby drop that fits
					for (int i = 0; i < 5; i++) {
						// A squared distance under 900 means within 30 units of the cursor; the
						// first drop that transfers ends the search, and drops with no free slot
						// are skipped.
						if (this.drops[i][0] != -1
							&& distanceSquared(this.cursorX, this.cursorY, this.drops[i][6], this.drops[i][7]) < 900
							&& transferItem(i, 201)) return;
					}
					return;
				}

				if (key == 42 && this.areaIndex != 6) {
					if (this.camX >= this.maxHp) return;
					if (this.attackTargets[0] != -1) {
						useItem(this.attackTargets[0]);
						return;
					}

					if (this.attackTargets[1] != -1) {
						useItem(this.attackTargets[1]);
						return;
					}
				}
				break;
			case 202:
				if (!isConfirmKey(key)) return;
				this.fadeTimer = 304;
				this.inputMode = 2;
				// steps 2, 6, 10, ... hand out the reward packs in order
				switch (this.rewardStep) {
				case 2:
					if (transferItem(0,304)) this.rewardStep++;
					break;
				case 6:
					if (transferItem(1,304)) this.rewardStep++;
					break;
				case 10:
					if (transferItem(2,304)) this.rewardStep++;
					break;
				case 14:
					if (transferItem(3,304)) this.rewardStep++;
					break;
				case 18:
					if (transferItem(4,304)) this.rewardStep++;
					break;
				case 22:
					if (transferItem(5,304)) this.rewardStep++;
					break;
				default:
					this.rewardStep++;
					break;
				}
				this.rewardTimer = 0;
				// durations has six entries, so rewardStep must stay below 24; step 7 reads
				// durations[1].
				this.rewardDuration = durations[this.rewardStep / 4];
				this.screenState = 304;
				break;
			case 203:
				if (!isConfirmKey(key)) return;
				if (this.animFrame3 > 10) {
					if (this.areaIndex != 6) return;
					// expTable holds pairs: entry 2*bonusIndex is experience in hundreds, the next
					// is gold in tens; bonusIndex 3 reads entries 6 and 7.
					this.curMagic += this.expTable[this.bonusIndex << 1] * 100;
					this.gold += this.expTable[(this.bonusIndex << 1) + 1] * 10;
					if (this.curMagic > this.bestScore) levelUp();
					restartLevel();
					return;
				}
				break;
			case 307:
				if (key == -6) {
					this.screenState = 201;
					return;
				}
				handleKey2(key);
				return;
			case 308:
				if (key == -6) {
					clearEquipped();
					this.screenState = 201;
					return;
				}
				handleKey2(key);
				return;
			case 309:
				if (key == -6) {
					// Only fields 0 to 5 are reset; the position fields 6 and 7 keep their values.
					for (int i = 0; i < 6; i++) {
						this.drops[this.dropIndex][i] = -1;
					}
					this.screenState = 201;
					return;
				}
				handleKey2(key);
				return;
			default:
				return;
			}
			return;
		}
		loaded = true;
	}

	public final boolean isConfirmKey(int key)
	{
		// Key codes are checked first; other negative codes go through the canvas game-action
		// mapping.
		if (key == -6 || key == 53 || key == 8)
			return true;
		else if (key < 0) {
			int gameAction = getGameAction(key);
			if (gameAction == -6 || gameAction == 8) return true;
		}

		return false;
	}

	public final void useItem(int slot)
	{
		int type = this.inventory[slot][0];
		switch (type) {
		case -1:
			return;
		case 0:
		case 1:
			addEnergy(this.itemStats[type][1]);
			computeMoveLimit();
			break;
		case 2:
		case 3:
			addMana(this.itemStats[type][1]);
			break;
		case 4:
			restartLevel();
			break;
		case 6:
		case 7:
			break;
		// Equipment takes two calls: the first sets lastScreen to 301 when it can be equipped or
		// 302 when not, and returns; the second acts on it, with dialogChoice 0 confirming. Type 5
		// needs level 35.
		default:
			if (this.lastScreen == 301) {
				this.lastScreen = -1;
				if (this.dialogChoice != 0) break;
				int target;
				// Types 8 to 17 swap with slot 12 and 18 to 23 with slot 13; any other type is
				// copied into slot 14 only while that slot is empty.
				if (type >= 8 && type <= 17) {
					target = 12;
				} else {
					if (type < 18 || type > 23) {
						if (this.inventory[14][0] != -1) return;
						for (int i = 0; i < 6; i++) {
							this.inventory[14][i] = this.inventory[slot][i];
						}
						break;
					}
					target = 13;
				}

				for (int i = 0; i < 6; i++) {
					int swap = this.inventory[slot][i];
					this.inventory[slot][i] = this.inventory[target][i];
					this.inventory[target][i] = swap;
				}

				updateStats();
				computeMoveLimit();
				break;
			}
			if (this.lastScreen == 302) {
				this.lastScreen = -1;
				break;
			}
			if (this.inventory[slot][0] == 5) {
				if (this.level < 35) this.lastScreen = 302;
				else this.lastScreen = 301;
			} else if (canEquip(this.inventory[slot][2])) {
				this.lastScreen = 301;
			} else {
				this.lastScreen = 302;
			}
			this.dialogChoice = 0;
			return;
		}

		consumeSlot(slot,201);
	}

	public final void clearEquipped()
	{
		this.equipped[0] = -1;
		int[] equipped = this.equipped;
		this.equipped[2] = 0;
		equipped[1] = 0;
	}
	public final void consumeSlot(int slot,int mode)
	{
		// Slots above 11 are never consumed here.
		if (slot > 11) return;
		if (mode == 309) {
			this.inventory[slot][1] -= this.ingredientCount;
			if (this.inventory[slot][1] < 1) {
				for (int i = 0; i < 6; i++) {
					this.inventory[slot][i] = -1;
				}
			}
			return;
		}

		// Slot -1 with mode 308 spends the placed materials through equipped[type - 5]:
		// equipped[1] from each type-6 stack and equipped[2] from each type-7 stack. A stack is
		// cleared only when it reaches exactly 0.
		if (slot == -1 && mode == 308) {
			for (int i = 0; i < 12; i++) {
				int type;
				if ((type = this.inventory[i][0]) == 6 || type == 7) {
					this.inventory[i][1] -= this.equipped[type - 5];
					if (this.inventory[i][1] == 0) {
						for (int j = 0; j < 6; j++) {
							this.inventory[i][j] = -1;
						}
					}
				}
			}

			clearEquipped();
			return;
		}

		if (this.inventory[slot][0] == -1) return;

		int value = this.itemStats[this.inventory[slot][0]][0];

		// Types under 8 lose one unit; in mode 307 the value is paid once, on the decrement, or on
		// clearing if the count was already 0.
		if (this.inventory[slot][0] < 8) {
			if (this.inventory[slot][1] > 0) {
				this.inventory[slot][1]--;
				if (mode == 307) this.gold += value;
				value = 0;
			}

			if (this.inventory[slot][1] == 0) {
				switch (this.inventory[slot][0]) {
				case 0:
					this.attackTargets[0] = -1;
					break;
				case 1:
					this.attackTargets[1] = -1;
					break;
				case 2:
					this.abilitySlots[0] = -1;
					break;
				case 3:
					this.abilitySlots[1] = -1;
					break;
				default:
					break;
				}

				for (int i = 0; i < 6; i++) {
					this.inventory[slot][i] = -1;
				}

				if (mode == 307) {
					this.gold += value;
					return;
				}
			}
		} else {
			if (mode != 307) {
				// Falls back to overwriting drops[dropIndex] when all five drop slots are taken.
				int target = this.dropIndex;
				for (int i = 0; i < 5; i++) {
					if (this.drops[i][0] == -1) {
						target = i;
						break;
					}
				}

				for (int i = 0; i < 6; i++) {
					this.drops[target][i] = this.inventory[slot][i];
				}

				this.drops[target][6] = this.cursorX;
				this.drops[target][7] = this.cursorY;
			} else {
				this.gold += value;
			}

			for (int i = 0; i < 6; i++) {
				this.inventory[slot][i] = -1;
			}
		}
	}

	public final void buyUpgrade()
	{
		int type = this.drops[this.dropIndex][0];
		if (type == -1) return;

		// Checked before any payment, so materials and gold are not spent when there is no room
		// for the item.
		if (findSlotForItem(type) == -1) return;

		switch (type) {
		// Type 6 is paid with a type-7 stack of at least ingredientCount, otherwise 400000 gold;
		// type 7 costs 200000 gold; every other type needs a type-6 stack of at least
		// ingredientCount.
		case 6:
			{
				int gemSlot = findSlotOfType(7);
				if (gemSlot == -1) return;

				if (this.inventory[gemSlot][1] >= this.ingredientCount) {
					consumeSlot(gemSlot,309);
					break;
				}

				if (this.gold >= 400000) {
					this.gold -= 400000;
					break;
				}
				return;
			}
		case 7:
			if (this.gold >= 200000) {
				this.gold -= 200000;
				break;
			}
			return;
		default:
			{
				int gemSlot = findSlotOfType(6);
				if (gemSlot == -1) return;

				if (this.inventory[gemSlot][1] >= this.ingredientCount) {
					consumeSlot(gemSlot,309);
					break;
				}
				return;
			}
		}

		transferItem(this.dropIndex,309);
	}

	public final int findSlotOfType(int type)
	{
		for (int i = 0; i < 12; i++) {
			if (this.inventory[i][0] == type) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Types under 8 stack onto an existing slot of the same type; everything else, and stackables
	 * with no stack yet, take the first empty slot of 0 to 11.
	 */
	public final int findSlotForItem(int type) {
		if (type < 8) {
			for (int i = 0; i < 12; i++) {
				if (this.inventory[i][0] == type) {
					return i;
				}
			}
		}

		return findSlotOfType(-1);
	}

	public final boolean transferItem(int index,int mode) {
		switch (mode) {
		case 201:
		case 309:
			switch (this.drops[index][0]) {
			// Type 50 is a gold pile worth field 1. All 8 fields are reset, including the
			// position.
			case 50:
				this.gold += this.drops[index][1];
				for (int i = 0; i < 8; i++) {
					this.drops[index][i] = -1;
				}
				return true;
			default:
				{
					int slot = findSlotForItem(this.drops[index][0]);
					if (slot == -1) return false;

					// Stacking adds one unit whatever count the drop carries.
					if (this.inventory[slot][0] != -1) {
						this.inventory[slot][1]++;
					} else {
						for (int i = 0; i < 6; i++) {
							this.inventory[slot][i] = this.drops[index][i];
						}
					}

					for (int i = 0; i < 8; i++) {
						this.drops[index][i] = -1;
					}
					return true;
				}
			}
		case 304:
			{
				int pos = 0;
				// dropTable rows are read as pairs (type, count) for types under 8 and (60, bonus
				// points); any other type starts a six-field item record, and granting it ends the
				// pack.
				while (pos < this.dropTable[index].length) {
					if (this.dropTable[index][pos] < 8) {
						int slot = findSlotForItem(this.dropTable[index][pos]);
						if (slot == -1) return false;

						if (this.inventory[slot][0] != -1) {
							this.inventory[slot][1] += this.dropTable[index][pos + 1];
						} else {
							this.inventory[slot][0] = this.dropTable[index][pos];
							this.inventory[slot][1] = this.dropTable[index][pos + 1];
						}
						pos += 2;
						continue;
					}

					if (this.dropTable[index][pos] != 60) {
						int slot = findSlotForItem(this.dropTable[index][pos]);
						if (slot == -1) return false;

						// -1 entries are rolled as random bonus flags
						for (int field = 0; field < 6; field++) {
							// Fields given as -1 are rolled: for types under 18, field 4 gets
							// exactly one of bits 1 and 2, while field 5 may get bit 1 with 15 to
							// 30 stored from bit 16 up, and bit 2. Types from 18 roll other flags
							// in fields 4 and 5.
							if (this.dropTable[index][field + pos] == -1) {
								this.inventory[slot][field] = 0;
								if (this.dropTable[index][pos] < 18) {
									if (field == 4) {
										if (rollChance(50)) {
											this.inventory[slot][4] |= 1;
										} else {
											this.inventory[slot][4] |= 2;
										}
									} else {
										if (rollChance(50)) {
											this.inventory[slot][5] |= 1;
											this.inventory[slot][5] |= randomRange(15,30) << 16;
										}
										if (rollChance(50)) {
											this.inventory[slot][5] |= 2;
										}
									}
								} else if (field == 4) {
									if (rollChance(50)) {
										this.inventory[slot][4] |= 1310720;
									}
									if (rollChance(50)) {
										this.inventory[slot][4] |= 40;
									}
								} else {
									if (rollChance(50)) {
										this.inventory[slot][5] |= 4;
									}
									if (rollChance(50)) {
										this.inventory[slot][5] |= 2;
									}
								}
							} else {
								this.inventory[slot][field] = this.dropTable[index][field + pos];
							}
						}

						return true;
					}

					this.bonusPoints2 += this.dropTable[index][pos + 1];
					pos += 2;
				}

				return true;
			}
		case 307:
			{
				// Shop indices 5 and 6 stand for item types 8 and 9; the price is three times the
				// item's value, and gold is taken only after a slot is found.
				if (index == 5) {
					index = 8;
				} else if (index == 6) {
					index = 9;
				}
				int price = this.itemStats[index][0] * 3;
				if (price > this.gold) return false;

				int slot = findSlotForItem(index);
				if (slot == -1) return false;

				if (this.inventory[slot][0] != -1) {
					this.inventory[slot][1]++;
				} else {
					this.inventory[slot][0] = index;
					this.inventory[slot][1] = index >= 8 ? 0 : 1;
					// New type 8 and 9 items are filled from the templates equipSlots[5] and
					// equipSlots[6].
					if (index == 8 || index == 9) {
						for (int i = 0; i < 6; i++) {
							this.inventory[slot][i] = this.equipSlots[index - 3][i];
						}
					}
				}
				this.gold -= price;
				break;
			}
		default:
			break;
		}

		return true;
	}
	
	/**
	 * Returns 1 on success, 0 on failure and 2 when nothing is placed or previewBonus is not
	 * positive. On failure level 7 falls to 5, other levels below 10 are rerolled with
	 * randomRange(0,5), and higher ones go to consumeSlot with mode 308.
	 */
	public final int tryEnhance()
	{
		int slot = this.equipped[0];
		if (slot != -1 && this.previewBonus > 0) {
			int oldLevel = this.inventory[slot][1];
			if (rollChance(this.previewBonus)) {
				this.inventory[slot][1]++;
				computeItemStats(this.inventory[slot]);
				return 1;
			}
			if (oldLevel == 7) {
				this.inventory[slot][1] = 5;
				computeItemStats(this.inventory[slot]);
			} else if (oldLevel < 10) {
				this.inventory[slot][1] = randomRange(0,5);
				computeItemStats(this.inventory[slot]);
			} else {
				consumeSlot(slot,308);
			}
			return 0;
		}

		return 2;
	}

	/**
	 * Material cost: type 6 rolls randomRange(2,4), type 7 is 200000, types 8 to 17 and 18 to 23
	 * are rated 1 to 10 and 1 to 6, anything else gives -1.
	 */
	public final int calcEnhanceCost(int[] item)
	{
		int type = item[0];
		if (type == 6) {
			return randomRange(2,4);
		}

		if (type == 7) return 200000;

		if (type >= 8 && type <= 17) type -= 7;
		else if (type < 18 || type > 23) return -1;
		else type -= 17;

		// Example: type 10 at level 2 is rated 3, base is randomRange(2,4) + 3, and the cost is
		// randomRange(3,6) + randomRange(base, 4 * base).
		int base = randomRange(item[1],item[1] << 1) + type;
		return randomRange(type,type << 1) + randomRange(base,base << 2);
	}

	public final void openMenu(int menu,boolean force)
	{
		this.selection = 0;
		this.battleTurn = 0;
		// When findBaseSlot finds a slot for this menu and force is false, the reward screen 202
		// opens instead.
		if (findBaseSlot(menu) != -1 && !force) {
			this.screenState = 202;
			this.frameIndex2 = 0;
		} else {
			switch (menu) {
			case 0:
				this.screenState = 307;
				resetCamera();
				break;
			case 1:
				clearEquipped();
				this.screenState = 308;
				break;
			case 2:
				rollDrop(randomRange(0,23),randomRange(0,4),309);
				this.ingredientCount = calcEnhanceCost(this.drops[this.dropIndex]);
				this.battleTurn = 11;
				this.screenState = 309;
				break;
			default:
				break;
			}
		}

		this.facing = 1;
		this.animFrame3 = 0;
	}
}
