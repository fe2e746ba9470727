/*
 * Evaluates per-class stack formulas and uses them for Fighter combat effects, checks and level
 * progression. runOpcodes picks a formula through GameTables.classFormulas by classType and an
 * index that each caller fixes: 0-2 isHostile, 3-5 isCompatible, 6 and 9 runPhase, 7, 8, 10 and 11
 * applyEffectSet, 12 isReady, 13 evaluateScore. All evaluations share one static stack. Level-ups
 * read GameTables.levelTables through lookupTable, write slot values and grant unlocked items
 * through toggleRule, which keeps the itemIds slots. expPoints counts down to the next level:
 * reduceTimer subtracts from it and calls gainLevels once it is zero or below.
 */
package unnamed;

import java.util.Vector;

public final class Interpreter {
   /**
    * Single operand stack shared by every formula evaluation; runOpcodes resets its top before
    * each run, so a result must be popped before the next evaluation starts.
    */
   private static IntStack stack = new IntStack(40);

   // Evaluates a stack-based opcode table chosen by the unit's class and the given index.
   private static int runOpcodes(int index, Fighter unit, Fighter target, short[] params, int offset) {
      // classFormulas is indexed by the unit's classType, then by the caller's formula index, and
      // yields an id into GameTables.formulas; a null formula there makes the result 0.
      byte tableId = GameTables.classFormulas[unit.classType][index];
      short[] code;
      if((code = GameTables.formulas[tableId]) == null) {
         return 0;
      } else {
         stack.top = 0;

         // The code is read as (opcode, argument) pairs: 0 pushes the argument, 1 and 2 push a
         // stat of unit or target, 3 applies an operator, 4 and 5 push params[arg + offset], and
         // other opcodes are skipped.
         for(int pc = 0; pc < code.length; pc += 2) {
            short op = code[pc];
            short arg = code[pc + 1];
            switch(op) {
               case 0:
                  stack.push(arg);
                  break;
               case 3:
                  // Operators pop the right operand first, so pushing 7 then 2 and running
                  // argument 2 leaves 5; division truncates toward zero, and argument values
                  // outside 1-5 leave the stack unchanged.
                  switch(arg) {
                     case 1:
                        int right = stack.pop();
                        int left = stack.pop();
                        stack.push(left + right);
                        break;
                     case 2:
                        right = stack.pop();
                        left = stack.pop();
                        stack.push(left - right);
                        break;
                     case 3:
                        right = stack.pop();
                        left = stack.pop();
                        stack.push(left * right);
                        break;
                     case 4:
                        right = stack.pop();
                        left = stack.pop();
                        stack.push(left / right);
                        break;
                     case 5:
                        // random value between the two operands
                        right = stack.pop();
                        if((left = stack.pop()) == right) {
                           stack.push(left);
                        } else if(right > left) {
                           // With left 3 and right 7 this pushes 3 + randomInt(4); with the
                           // operands reversed the else branch also pushes 3 + randomInt(4),
                           // starting from the smaller one.
                           left += GameUtil.randomInt(right - left);
                           stack.push(left);
                        } else {
                           right += GameUtil.randomInt(left - right);
                           stack.push(right);
                        }
                  }
                  break;
               case 4:
               case 5:
                  // offset lets a formula address fields of one seven-short effect group, so
                  // argument 5 at offset 14 reads params[19]; callers that pass null params need
                  // formulas without these opcodes.
                  stack.push(params[arg + offset]);
                  break;
               case 1:
                  stack.push(unit.getStat(arg));
                  break;
               // isReady and evaluateScore pass a null target, so their formulas cannot use this
               // opcode.
               case 2:
                  stack.push(target.getStat(arg));
            }
         }

         // An empty stack gives 0; anything left below the top is ignored.
         return stack.top > 0?stack.pop():0;
      }
   }

   /**
    * Rolls each five-short drop record against its percent chance and returns pairs of (record
    * index, amount), or null when there are no records or none is chosen.
    */
   public static short[] pickRandomRules(ItemDef def) {
      if(def.dropIds == null) {
         return null;
      } else {
         // entries are five shorts; index 1 is the percent chance
         boolean[] chosen = new boolean[def.dropIds.length / 5];
         int count = 0;

         int i;
         for(i = 0; i < def.dropIds.length / 5; ++i) {
            // A record is chosen when randomInt(100) is at most its chance field.
            if(GameUtil.randomInt(100) <= def.dropIds[i * 5 + 1]) {
               chosen[i] = true;
               ++count;
            } else {
               chosen[i] = false;
            }
         }

         if(count == 0) {
            return null;
         } else {
            short[] result = new short[count << 1];
            count = 0;

            for(i = 0; i < chosen.length; ++i) {
               if(chosen[i]) {
                  // The stored value is the record's index within dropIds, not a field of it; with
                  // field 3 at 10 and field 4 at 4 the amount is 10 + randomInt(6).
                  result[count << 1] = (short)i;
                  result[(count << 1) + 1] = (short)(def.dropIds[i * 5 + 3] + GameUtil.randomInt(def.dropIds[i * 5 + 3] - def.dropIds[i * 5 + 4]));
                  ++count;
               }
            }

            return result;
         }
      }
   }

   /**
    * Each type's table starts with a base level in table[0], followed by rows of bitMasks.length +
    * 1 ints: column 0 is the experience threshold and column n the value for bitMasks[n - 1].
    * Reads past the table give -1.
    */
   public static int lookupTable(int typeId, int level, int column) {
      int[] table = GameTables.levelTables[typeId - 1];
      int row;
      // With four masks, base 1 and level 3, the clamped offset 2 times width 5 plus 1 gives row
      // 11, so column 2 reads table[13] if the table is long enough.
      if((row = GameUtil.clamp(level - table[0], 0, level) * (GameTables.bitMasks.length + 1) + 1) >= 1 && row + column < table.length) {
         return table[row + column];
      } else {
         return -1;
      }
   }

   /**
    * Raises the level at most count times, stopping where the table has no next row, and returns
    * the number of levels gained; a count of zero or less returns 0 without calling recalc.
    */
   public static int gainLevels(Fighter unit, int count) {
      if(count <= 0) {
         return 0;
      } else {
         byte startLevel = unit.level;

         int nextExp;
         // nextExp is column 0 of the row being entered, read before the increment.
         for(int step = 0; step < count && (nextExp = lookupTable(unit.typeId, unit.level + 1, 0)) != -1; ++step) {
            ++unit.level;
            int prevExp;
            // After the increment prevExp reads that same entry, so a negative balance carries
            // into the new level: -30 against 100 gives 100 + (-30 % 100) = 70, and -130 also
            // gives 70 because Java's remainder keeps the dividend's sign. A prevExp of zero or
            // less leaves expPoints negative.
            if(unit.expPoints < 0) {
               if((prevExp = lookupTable(unit.typeId, unit.level, 0)) > 0) {
                  unit.expPoints = nextExp + unit.expPoints % prevExp;
               }
            } else {
               unit.expPoints = nextExp;
            }

            // Each mask's slot gets the row value. Every share triple with the same mask then gets
            // its percent of it, so 50 at 20 percent gives 10.
            for(int column = 1; column < GameTables.bitMasks.length + 1; ++column) {
               unit.setSlotValue(GameTables.bitMasks[column - 1], lookupTable(unit.typeId, unit.level, column), false);
               byte mask = GameTables.bitMasks[column - 1];
               int value = lookupTable(unit.typeId, unit.level, column);
               byte[] shares = GameTables.statShares;

               // triples of (slot, mask, percent)
               for(int i = 0; i < shares.length; i += 3) {
                  if(shares[i + 1] == mask) {
                     // Integer percent: 33 percent of 50 gives 16.
                     unit.setSlotValue(shares[i], value * shares[i + 2] / 100, false);
                  }
               }
            }

            short[] unlocks;
            // The row is indexed by typeId - 1 and holds (level, item id) pairs. Pairs equal to the
            // newly reached level are granted.
            if(GameTables.skillUnlocks.length > unit.typeId - 1 && (unlocks = GameTables.skillUnlocks[unit.typeId - 1]) != null) {
               int index = 0;

               while(true) {
                  if(index >= unlocks.length) {
                     break;
                  }

                  // The outer loop runs once per level, so a multi-level gain grants the unlocks
                  // of every level passed; toggleRule skips ids already in a slot.
                  if(unlocks[index] == unit.level) {
                     ItemDef def = GameData.getItem(unlocks[index + 1]);
                     toggleRule(unit, def, false);
                  }

                  index += 2;
               }
            }
         }

         // Stats are recalculated once, after all levels are applied.
         unit.recalc(true);
         return unit.level - startLevel;
      }
   }

   /**
    * When remove is true, only an existing slot is cleared. Otherwise the id goes into the first
    * zero slot, and it is not stored when none is free. Defs with flag 4 pass each (stat, ?,
    * amount) triple to applyChange, with the amount negated on removal.
    */
   public static void toggleRule(Fighter unit, ItemDef def, boolean remove) {
      int slot = unit.findSlot(def.id);
      if(remove) {
         if(slot >= 0) {
            // Clearing leaves a zero gap that the next insertion fills first; listUnitTypes stops
            // at the first gap, so ids after it are not listed.
            unit.itemIds[slot] = 0;
            if(def.hasFlag(4) && def.skillIds != null) {
               for(int i = 0; i < def.skillIds.length; i += 3) {
                  unit.applyChange(def.skillIds[i], def.skillIds[i + 1], -def.skillIds[i + 2]);
               }
            }
         }
      } else if(slot < 0) {
         for(int i = 0; i < unit.itemIds.length; ++i) {
            if(unit.itemIds[i] == 0) {
               unit.itemIds[i] = def.id;
               break;
            }
         }

         if(def.hasFlag(4) && def.skillIds != null) {
            for(int i = 0; i < def.skillIds.length; i += 3) {
               unit.applyChange(def.skillIds[i], def.skillIds[i + 1], def.skillIds[i + 2]);
            }
         }
      }

   }

   /**
    * Reports the unlocks with a level in (fromLevel, toLevel], granting any not yet slotted.
    * Returns null only when typeId has no row, and an empty Vector when the row is null.
    */
   public static Vector collectTriggers(Fighter unit, int fromLevel, int toLevel) {
      if(GameTables.skillUnlocks.length <= unit.typeId - 1) {
         return null;
      } else {
         Vector result = new Vector();
         short[] unlocks;
         if((unlocks = GameTables.skillUnlocks[unit.typeId - 1]) != null) {
            // Pairs are (level, item id); with fromLevel 3 and toLevel 5, unlocks at levels 4 and
            // 5 match but level 3 does not.
            for(int i = 0; i < unlocks.length; i += 2) {
               if(unlocks[i] > fromLevel && unlocks[i] <= toLevel) {
                  ItemDef def = GameData.getItem(unlocks[i + 1]);
                  // An id already in a slot is not stored again but is still reported in the
                  // result.
                  toggleRule(unit, def, false);
                  result.addElement(new EntryRef(def.id));
               }
            }

            return result;
         } else {
            return result;
         }
      }
   }

   // Effects are stored as groups of seven shorts.
   private static void applyEffects(Fighter source, Fighter target, int index, ItemDef def, boolean flag, boolean silent) {
      // Fields used: [0] kind, [1] stat, [3] hit count or duration, [4] amount mode, [5] mode
      // parameter, [6] extra. index is the formula index for mode 3, which reads this group
      // through params at offset pos.
      if(def.itemIds != null) {
         for(int pos = 0; pos < def.itemIds.length; pos += 7) {
            int amount = 0;
            int count;
            short[] buff;
            // Kind 0 queues immediate effects and kinds 1-5 place buffs; other kinds are skipped.
            switch(def.itemIds[pos]) {
               case 0:
                  // Mode 1 takes [5] as is, mode 2 scales it through target.scaleValue, mode 3
                  // runs the formula; any other mode leaves 0.
                  if(def.itemIds[pos + 4] == 1) {
                     amount = def.itemIds[pos + 5];
                  } else if(def.itemIds[pos + 4] == 2) {
                     amount = target.scaleValue(def.itemIds[pos + 1], (short)1, def.itemIds[pos + 5]);
                  } else if(def.itemIds[pos + 4] == 3) {
                     amount = runOpcodes(index, source, target, def.itemIds, pos);
                  }

                  // Between units whose enemy flags differ, a non-positive amount is replaced with
                  // a small random positive one.
                  if(source.enemy != target.enemy && amount <= 0) {
                     amount = 1 + GameUtil.randomInt(3);
                  }

                  // signedCost is applied before splitting: 25 over 3 hits queues three effects of
                  // 8 and drops the remainder, and a hit count of zero or less means one.
                  int hits = def.itemIds[pos + 3];
                  int share = signedCost(target, amount);
                  count = hits <= 0?1:hits;
                  share /= count;

                  for(int i = 0; i < count; ++i) {
                     target.queueEffect(share, (byte)def.itemIds[pos + 1], flag?1:0, silent);
                  }
                  break;
               case 1:
               case 2:
               case 3:
               case 4:
               case 5:
                  if(def.itemIds[pos + 4] == 1) {
                     amount = def.itemIds[pos + 5];
                  } else if(def.itemIds[pos + 4] == 2) {
                     amount = target.scaleValue(def.itemIds[pos + 1], (short)1, def.itemIds[pos + 5]);
                  } else if(def.itemIds[pos + 4] == 3) {
                     // For buffs the formula result is spread over the duration in [3], so 30 over
                     // 3 gives 10.
                     amount = runOpcodes(index, source, target, def.itemIds, pos) / def.itemIds[pos + 3];
                  }

                  if(source.enemy != target.enemy && amount <= 0) {
                     amount = 1 + GameUtil.randomInt(3);
                  }

                  amount = signedCost(target, amount);
                  short kind = def.itemIds[pos];
                  short stat = def.itemIds[pos + 1];
                  short extra = def.itemIds[pos + 6];
                  count = def.itemIds[pos + 3];
                  if(count < 0) {
                     // a negative duration removes that many matching buffs
                     int remaining = -count;

                     // Only entries whose extra [2] is 0 match, and the computed amount is not
                     // used on this path.
                     for(int i = 0; i < target.buffs.length && remaining > 0; ++i) {
                        buff = target.buffs[i];
                        if(buff[0] == kind && buff[1] == stat && buff[2] == 0) {
                           target.tickBuff(i);
                           --remaining;
                        }
                     }
                  } else {
                     // continue here skips the rest of this group, since it applies to the
                     // enclosing loop: kinds 1 and 3 keep only amounts of 0 or less, kinds 2 and 4
                     // only 0 or more, and kind 5 keeps any amount.
                     switch(kind) {
                        case 1:
                           if(amount > 0) {
                              continue;
                           }
                           break;
                        case 2:
                           if(amount < 0) {
                              continue;
                           }
                           break;
                        case 3:
                           if(amount > 0) {
                              continue;
                           }
                           break;
                        case 4:
                           if(amount >= 0) {
                              break;
                           }
                           continue;
                        default:
                           break;
                     }

                     // A matching entry with extra 0 is ticked and overwritten; otherwise the
                     // first entry with [3] and [4] both zero is used, and with neither the buff
                     // is not stored.
                     int slot = -1;

                     for(int i = 0; i < target.buffs.length; ++i) {
                        buff = target.buffs[i];
                        if(buff[0] == kind && buff[1] == stat && buff[2] == 0) {
                           target.tickBuff(i);
                           slot = i;
                           break;
                        }
                     }

                     if(slot < 0) {
                        for(int i = 0; i < target.buffs.length; ++i) {
                           short[] free = target.buffs[i];
                           if(free[3] == 0 && free[4] == 0) {
                              slot = i;
                              break;
                           }
                        }
                     }

                     if(slot >= 0) {
                        short[] entry = target.buffs[slot];
                        entry[0] = kind;
                        entry[1] = stat;
                        entry[2] = extra;
                        // The stored duration is one more than [3], so 2 becomes 3; the amount is
                        // cast to short.
                        entry[3] = (short)(count + 1);
                        entry[4] = (short)amount;
                        // Kinds 3 and 4 also queue a silent immediate effect of the amount; kind 5
                        // sets actionState to the stat value.
                        if(entry[0] == 3 || entry[0] == 4) {
                           target.queueEffect(entry[4], (byte)entry[1], 0, true);
                        } else if(entry[0] == 5) {
                           target.actionState = (byte)entry[1];
                        }
                     }
                  }
            }
         }
      }

   }

   /**
    * A unit in state 1 receives values negated, so 12 becomes -12.
    */
   public static int signedCost(Fighter unit, int value) {
      return unit.hasState(1)?-value:value;
   }

   /**
    * Evaluates formula 9 when flag is set, otherwise 6; a result of 0 or less becomes 1 +
    * randomInt(3) whatever the sides. The amount is queued with stat -1, the target refreshed,
    * then the first equipped item's effects run with formula index 6.
    */
   public static void runPhase(Fighter source, Fighter target, boolean flag, boolean option) {
      int amount = runOpcodes(flag?9:6, source, target, null, 0);
      if(amount <= 0) {
         amount = 1 + GameUtil.randomInt(3);
      }

      amount = signedCost(target, amount);
      target.queueEffect(amount, (byte)-1, flag?1:0, false);
      target.refresh();
      Slot slot;
      if((slot = source.equips[0]) != null) {
         applyEffects(source, target, 6, GameData.getItem(slot.itemId), flag, false);
      }

   }

   /**
    * Each (stat, second value, amount) triple is scaled through scaleValue and added to its stat;
    * refresh runs once afterwards, even when the def has no triples.
    */
   public static void applyPassive(Fighter unit, ItemDef def) {
      if(def.skillIds != null) {
         for(int i = 0; i < def.skillIds.length; i += 3) {
            int value = unit.scaleValue(def.skillIds[i], def.skillIds[i + 1], def.skillIds[i + 2]);
            unit.addStat(def.skillIds[i], (short)0, value);
         }
      }

      unit.refresh();
   }

   /**
    * Picks the mode-3 formula index: 11 or 8 when both units share the enemy flag, 10 or 7 when
    * they differ, the first of each pair when flag is set.
    */
   public static void applyEffectSet(Fighter source, Fighter target, boolean flag, ItemDef def, boolean silent) {
      if(source.enemy == target.enemy) {
         applyEffects(source, target, flag?11:8, def, flag, silent);
      } else {
         applyEffects(source, target, flag?10:7, def, flag, silent);
      }
   }

   public static int evaluateScore(Fighter unit) {
      return runOpcodes(13, unit, null, null, 0);
   }

   /**
    * Counts the leading positive ids, stopping at the first zero or negative one: ids 5, 9, 0, 7
    * give two entries, each the item's cost cast to byte.
    */
   public static byte[] listUnitTypes(Fighter unit) {
      int count = 0;

      while(count < unit.itemIds.length && unit.itemIds[count] > 0) {
         ++count;
      }

      byte[] result = new byte[count];

      for(int i = 0; i < unit.itemIds.length && unit.itemIds[i] > 0; ++i) {
         result[i] = (byte)GameData.getItem(unit.itemIds[i]).cost;
      }

      return result;
   }

   public static boolean isReady(Fighter unit) {
      return runOpcodes(12, unit, null, null, 0) > 0?true:false;
   }

   /**
    * Fails when any stat is below the absolute scaled amount, so a stat of 5 against a scaled -8
    * fails; a def without triples always passes.
    */
   public static boolean canApply(Fighter unit, ItemDef def) {
      if(def.skillIds != null) {
         for(int i = 0; i < def.skillIds.length; i += 3) {
            int value = unit.scaleValue(def.skillIds[i], def.skillIds[i + 1], def.skillIds[i + 2]);
            if(unit.getStat(def.skillIds[i]) < Math.abs(value)) {
               return false;
            }
         }

         return true;
      } else {
         return true;
      }
   }

   /**
    * Units with the same enemy flag give true without evaluating anything; otherwise mode 0, 1 or
    * 2 selects formula 0, 1 or 2, and any other mode gives false.
    */
   public static boolean isHostile(int mode, Fighter source, Fighter target) {
      if(source.enemy == target.enemy) {
         return true;
      } else {
         switch(mode) {
            case 0:
               return runOpcodes(0, source, target, null, 0) > 0?true:false;
            case 1:
               return runOpcodes(1, source, target, null, 0) > 0?true:false;
            case 2:
               return runOpcodes(2, source, target, null, 0) > 0?true:false;
            default:
               return false;
         }
      }
   }

   /**
    * Modes 0, 1 and 2 evaluate formulas 3, 4 and 5 for any pair of units; other modes give false.
    */
   public static boolean isCompatible(int mode, Fighter source, Fighter target) {
      switch(mode) {
         case 0:
            return runOpcodes(3, source, target, null, 0) > 0?true:false;
         case 1:
            return runOpcodes(4, source, target, null, 0) > 0?true:false;
         case 2:
            return runOpcodes(5, source, target, null, 0) > 0?true:false;
         default:
            return false;
      }
   }

   /**
    * expPoints 10 minus 25 gives -15, which triggers one gainLevels call that carries the -15 into
    * the new threshold. At the last level the lookup gives -1, so the balance keeps falling
    * without a level-up.
    */
   public static void reduceTimer(Fighter unit, int amount) {
      unit.expPoints -= amount;
      int nextExp;
      if((nextExp = lookupTable(unit.typeId, unit.level + 1, 0)) > 0 && unit.expPoints <= 0) {
         gainLevels(unit, 1);
      }

   }
}
