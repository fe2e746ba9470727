/*
 * Holds one combatant's stats, HP, MP, items, equipment and buffs, built from a GameData unit
 * template or from a saved stream that save writes in the same field order. Effective stats come
 * from recalc as base * (100 + percent) / 100 + flat. equip, unequip and applyChange alter the
 * bonus arrays through addDelta, which recalculates and caps HP and MP. refresh derives hpState
 * from HP, and on death clears queued effects and resets every buff through tickBuff.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Fighter {
	
	public short typeId;
	
	public UnitType data;
	
	public String name;
	
	public byte level;
	
	public byte classType;
	
	public short fighterMotion;
	
	public short faceMotion;
	
	public int expPoints;
	
	public int curHp;
	
	public int curMp;
	
	public short[] itemIds;

	public Slot[] equips;

	private int[] baseStats;
	
	/**
	 * Derived by recalc; addStat also edits it directly, and the next recalc overwrites those
	 * edits.
	 */
	private int[] stats;
	
	private short[] flatBonus;
	
	private short[] percentBonus;
	
	/**
	 * Entry layout as read here: [0] type, [1] stat, [3] active when above 0, [4] amount.
	 */
	public short[][] buffs;

	public boolean fled;
	
	public int score;
	
	public byte actionState;
	
	/**
	 * 0 normal, 1 low (below a quarter of max HP), 2 dead.
	 */
	public byte hpState;
	
	public Vector effects;
	
	public boolean enemy;

	public Fighter(int infoId, boolean enemy) {
		typeId = (short) infoId;
		data = GameData.getProperty(typeId);
		name = data.name;
		this.enemy = enemy;

		level = data.level;
		classType = data.classType;
		fighterMotion = data.fighterMotion;
		faceMotion = data.faceMotion;
		expPoints = data.exp;

		baseStats = new int[GameTables.statCount];
		for (int i = 0; i < GameTables.statCount; i++) {
			baseStats[i] = data.baseStats[i];
		}

		flatBonus = new short[GameTables.statCount];
		percentBonus = new short[GameTables.statCount];

		stats = new int[GameTables.statCount];
		equips = new Slot[GameTables.equipSlotTypes.length];

		if (this.enemy) {
			// Enemies copy the template's item list; player units get an empty array whose length
			// is the template's first item entry.
			final int len = data.itemIds.length;
			itemIds = new short[len];
			for (int i = 0; i < len; i++) {
				itemIds[i] = data.itemIds[i];
			}
		} else {
			itemIds = new short[data.itemIds[0]];
		}

		effects = new Vector();
		// Passing true fills HP and MP to their maximums.
		recalc(true);
	}

	public Fighter(DataInputStream stream) throws IOException {
		enemy = false;

		typeId = stream.readShort();
		name = stream.readUTF();
		level = stream.readByte();
		classType = stream.readByte();
		fighterMotion = stream.readShort();
		faceMotion = stream.readShort();
		expPoints = stream.readInt();
		curHp = stream.readInt();
		curMp = stream.readInt();
		// Fields are read in exactly the order save writes them, so any change must be made in
		// both places.
		baseStats = GameUtil.readInts(stream, stream.readShort());
		flatBonus = GameUtil.readShorts(stream, stream.readShort());
		percentBonus = GameUtil.readShorts(stream, stream.readShort());
		itemIds = GameUtil.readShorts(stream, stream.readShort());

		stats = new int[baseStats.length];

		// Slot count comes from GameTables.equipSlotTypes. Each slot is preceded by a presence
		// flag.
		equips = new Slot[GameTables.equipSlotTypes.length];
		for (int i = 0; i < equips.length; i++) {
			if (stream.readBoolean()) {
				equips[i] = new Slot(stream);
			} else {
				continue;
			}
		}

		effects = new Vector();
		// Caps the saved HP and MP to the recomputed maximums; refresh runs after data is loaded.
		recalc(false);

		data = GameData.getProperty(typeId);
		refresh();
	}

	public final void save(DataOutputStream stream) throws IOException {
		stream.writeShort(typeId);
		stream.writeUTF(name);
		stream.writeByte(level);
		stream.writeByte(classType);
		stream.writeShort(fighterMotion);
		stream.writeShort(faceMotion);
		stream.writeInt(expPoints);
		stream.writeInt(curHp);
		stream.writeInt(curMp);
		GameUtil.writeInts(baseStats, stream, "int");
		GameUtil.writeShorts(flatBonus, stream, "short");
		GameUtil.writeShorts(percentBonus, stream, "short");
		GameUtil.writeShorts(itemIds, stream, "short");
		for (int i = 0; i < equips.length; i++) {
			if (equips[i] == null) {
				stream.writeBoolean(false);
			} else {
				stream.writeBoolean(true);
				equips[i].write(stream);
			}
		}
	}

	public final void recalc(boolean init) {
		for (int i = 0; i < baseStats.length; i++) {
			// Integer division truncates. Example: base 50, percent 20, flat 5 gives 50 * 120 /
			// 100 + 5 = 65.
			stats[i] = baseStats[i] * (100 + percentBonus[i]) / 100 + flatBonus[i];
		}

		if (init) {
			curHp = getStat(0);
			curMp = getStat(1);
			refresh();
		} else {
			curHp = (curHp > getStat(0) ? getStat(0) : curHp);
			curMp = (curMp > getStat(1) ? getStat(1) : curMp);
		}
	}

	public final int getStat(int typeIndex) {
		// -1 and -2 stand for current HP and MP, the same codes applyChange and addStat use.
		if (typeIndex == -1) {
			return curHp;
		} else if (typeIndex == -2) {
			return curMp;
		} else {
			return stats[typeIndex];
		}
	}

	/**
	 * Negative states name HP, MP, motions and class; any other value is a stat index. For HP and
	 * MP, mode 0 sets, 1 adds, and anything else sets a percent of the maximum: mode 2 with value
	 * 50 and max HP 120 gives 60.
	 */
	public final void applyChange(int state, int mode, int value) {
		switch (state) {
		case -1:
			if (mode == 0) {
				setHp(value);
			} else if (mode == 1) {
				setHp(curHp + value);
			} else {
				setHp(getStat(0) * value / 100);
			}
			break;
		case -2:
			if (mode == 0) {
				setMp(value);
			} else if (mode == 1) {
				setMp(curMp + value);
			} else {
				setMp(getStat(1) * value / 100);
			}
			break;
		case -3:
			fighterMotion = (short) value;
			break;
		case -4:
			faceMotion = (short) value;
			break;
		case -5:
			classType = (byte) value;
			break;
		default:
			// Mode 0 goes to the percent bonus and every other mode to the flat bonus, since
			// addDelta treats kind 1 as flat.
			addDelta(state, value, mode == 0 ? 0 : 1);
			applyRuleBonus(state, value, mode == 0 ? 0 : 1);
			break;
		}
		refresh();
	}
	
	private void addDelta(int state, int value, int kind) {
		if (kind == 1) {
			flatBonus[state] += value;
		} else {
			percentBonus[state] += value;
		}

		recalc(false);
	}

	private void setHp(int value) {
		// Caps the value to max HP and floors it at 0, then refresh keeps hpState current.
		if (value > getStat(0) || value >= 0) {
			curHp = (value > getStat(0) ? getStat(0) : value);
		} else {
			curHp = 0;
		}

		refresh();
	}

	private void setMp(int value) {
		if (value > getStat(1) || value >= 0) {
			curMp = (value > getStat(1) ? getStat(1) : value);
		} else {
			curMp = 0;
		}
	}

	public final void refresh() {
		final int baseHp = getStat(0);

		if (curHp <= 0)
			hpState = 2;
		else if (baseHp / 4 > curHp)
			hpState = 1;
		else {
			hpState = 0;
		}

		if (isDead()) {
			effects.removeAllElements();

			if (buffs != null) {
				for (int i = 0; i < buffs.length; i++) {
					tickBuff(i);
				}
			}
		}
	}

	public final boolean isDead() {
		return hpState == 2;
	}

	public final boolean isLowHp() {
		return hpState == 1;
	}

	/**
	 * Edits base stats without recalculating; stats only reflect this after the next recalc.
	 */
	public final void setSlotValue(byte index, int value, boolean replace) {
		if (replace) {
			baseStats[index] = value;
		} else {
			baseStats[index] += value;
		}
	}

	/**
	 * statShares holds triples (target, source, percent). A change to the source stat adds that
	 * percent to the target. Example: value 20 and percent 50 add 10. addDelta does not call back
	 * here, so rules do not chain.
	 */
	private void applyRuleBonus(int state, int value, int mode) {
		for (int i = 0; i < GameTables.statShares.length; i += 3) {
			if (GameTables.statShares[i + 1] == state) {
				int v = value * GameTables.statShares[i + 2] / 100;
				addDelta(GameTables.statShares[i], v, mode);
			}
		}
	}

	/**
	 * Unlike addDelta this edits the derived stats, floored at 0, and caps current HP or MP
	 * whenever its maximum drops.
	 */
	public final void addStat(short state, short subState, int value) {
		switch (state) {
		case -1:
			curHp += value;
			curHp = GameUtil.clamp(curHp, 0, stats[0]);
			break;
		case -2:
			curMp += value;
			curMp = GameUtil.clamp(curMp, 0, stats[1]);
			break;
		default:
			stats[state] += value;
			stats[state] = (stats[state] <= 0 ? 0 : stats[state]);

			if (state == 0) {
				curHp = GameUtil.clamp(curHp, 0, stats[0]);
			} else if (state == 1) {
				curMp = GameUtil.clamp(curMp, 0, stats[1]);
			}
			break;
		}
	}

	public final int findSlot(int itemId) {
		for (int i = 0; i < itemIds.length; i++) {
			if (itemIds[i] == itemId) {
				return i;
			}
		}
		return -1;
	}

	public final void queueEffect(int amount, byte state, int kind, boolean immediate) {
		if (immediate) {
			// Subtracts amount now, so a negative amount raises the stat.
			addStat(state, (short) 0, -amount);
		} else {
			// entry layout: type, amount, stat, flag
			int e[] = new int[4];
			int type = 0;
			int value = amount;
			short target = (short) (state);
			short flag = (short) (kind != 0 ? 1 : 0);
			e[0] = type;
			e[1] = value;
			e[2] = target;
			e[3] = flag;
			effects.addElement(e);
		}
	}

	/**
	 * Type 5 clears actionState; types 3 and 4 add buff[4] back to stat buff[1], since both signs
	 * are flipped on the way to addStat. Example: amount 10 adds 10. The duration and amount are
	 * then zeroed.
	 */
	public void tickBuff(int slot) {
		final short[] buff = buffs[slot];

		if (buff[0] == 5) {
			actionState = 0;
		} else if (buff[0] == 3 || buff[0] == 4) {
			queueEffect(-buff[4], (byte) buff[1], 0, true);
		}

		buff[3] = buff[4] = 0;
	}

	/**
	 * Any item already in the slot is unequipped first and returned. skillIds holds triples (stat,
	 * kind, value), with kind 1 flat and other kinds percent. slot.args holds pairs (dropIds
	 * group, amount), where dropIds groups are 5 entries long and start with a stat index.
	 */
	public final Slot equip(int index, Slot slot) {
		Slot old = null;
		if (equips[index] != null) {
			old = unequip(index);
		}

		ItemDef unitProperty = GameData.getItem(slot.itemId);
		if (unitProperty.skillIds != null) {
			for (int i = 0; i < unitProperty.skillIds.length; i += 3) {
				addDelta(unitProperty.skillIds[i], unitProperty.skillIds[i + 2], unitProperty.skillIds[i + 1]);
				applyRuleBonus(unitProperty.skillIds[i], unitProperty.skillIds[i + 2], unitProperty.skillIds[i + 1]);
			}
		}

		if (slot.args != null && unitProperty.dropIds != null) {
			for (int j = 0, k = 0; j < unitProperty.dropIds.length; j += 5, k += 2) {
				addDelta(unitProperty.dropIds[slot.args[k] * 5], slot.args[k + 1], unitProperty.dropIds[j + 2]);
				applyRuleBonus(unitProperty.dropIds[slot.args[k] * 5], slot.args[k + 1], unitProperty.dropIds[j + 2]);
			}
		}

		equips[index] = slot;
		recalc(false);
		return old;
	}

	/**
	 * Reverses equip by applying the same bonuses with negated values; returns null when the slot
	 * is empty.
	 */
	public final Slot unequip(int index) {
		Slot slot = null;
		if (equips[index] != null) {
			slot = equips[index];
			ItemDef unitProperty = GameData.getItem(slot.itemId);
			if (unitProperty.skillIds != null) {
				for (int i = 0; i < unitProperty.skillIds.length; i += 3) {
					addDelta(unitProperty.skillIds[i], -unitProperty.skillIds[i + 2], unitProperty.skillIds[i + 1]);
					applyRuleBonus(unitProperty.skillIds[i], -unitProperty.skillIds[i + 2], unitProperty.skillIds[i + 1]);
				}
			}

			if (slot.args != null && unitProperty.dropIds != null) {
				for (int j = 0, k = 0; j < unitProperty.dropIds.length; j += 5, k += 2) {
					addDelta(unitProperty.dropIds[slot.args[k] * 5], -slot.args[k + 1], unitProperty.dropIds[j + 2]);
					applyRuleBonus(unitProperty.dropIds[slot.args[k] * 5], -slot.args[k + 1], unitProperty.dropIds[j + 2]);
				}
			}

			equips[index] = null;
			recalc(false);
		}
		return slot;
	}

	/**
	 * Returns one entry per stat for the item's skillIds: the flat value for kind 1, otherwise
	 * base * (100 + value) / 100, e.g. base 40 and value 25 give 50. Unlisted stats stay 0; null
	 * if the item has no skillIds.
	 */
	public final short[] computeBonus(Slot slot) {
		ItemDef unitProperty = GameData.getItem(slot.itemId);

		if (unitProperty.skillIds == null) {
			return null;
		} else {
			short[] cost = new short[GameTables.statCount];

			for (int i = 0; i < unitProperty.skillIds.length; i += 3) {
				if (unitProperty.skillIds[i + 1] == 1) {
					cost[unitProperty.skillIds[i]] = unitProperty.skillIds[i + 2];
				} else {
					cost[unitProperty.skillIds[i]] = (short) (baseStats[unitProperty.skillIds[i]] * (100 + unitProperty.skillIds[i + 2]) / 100);
				}
			}

			return cost;
		}
	}

	/**
	 * Out-of-range or empty slots give null.
	 */
	public final short[] getEquipBonus(int index) {
		if (index < 0 || index >= equips.length) {
			return null;
		}

		if (equips[index] == null) {
			return null;
		} else {
			return computeBonus(equips[index]);
		}
	}
	
	public final boolean hasState(int state) {
		if (actionState == state) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Mode 1 returns owner percent of a stat, with -1 and -2 reading max HP and max MP. Example:
	 * stat 80 and owner 25 give 20. Every other mode returns owner unchanged.
	 */
	public final int scaleValue(short subType, short cost, short owner) {
		switch (cost) {
			case 0: {
				return owner;
			}
			case 1: {
				if (subType == -1)
					return getStat(0) * owner / 100;
				if (subType == -2)
					return getStat(1) * owner / 100;
				return getStat(subType) * owner / 100;
			}
		}
		return owner;
	}
	
	public final boolean hasBuff(byte type) {
		// Type 5 is checked through actionState; other types need a buff entry that is active and
		// has a nonzero amount.
		if (type == 5) {
			if (actionState != 0)
				return true;
		}
		else {
			for (int i = 0; i < buffs.length; i++) {
				final short[] buff = buffs[i];
				if (buff[3] > 0 && buff[4] != 0) {
					if (type == buff[0]) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
}
