/*
 * Draws one battle unit: its body animation, a face animation for party units, up to ten floating
 * numbers, and an HP bar with buff stars for enemies. advanceFrame is called once per tick. It
 * applies the current mode's offset table to offX/offY, steps the body animation and ages the
 * number slots. updateState picks the body frame from state and the unit's health. setMode and
 * setState clear the offsets. applyHits turns type 0 entries in the unit's effects list into
 * numbers and stat changes, and renderAt draws those numbers at the sprite's drawn position.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ActorSprite {
   /**
    * Mode 1 x offsets, one per tick. They are mirrored for enemy units, and the mode returns to 0
    * after six ticks.
    */
   private static byte[] ENCODED_DELTAS_A = new byte[] { 3, -2, 2, -1, 1, 0 };
   /**
    * Mode 2 x offsets, a four-tick shake, mirrored for enemy units.
    */
   private static byte[] ENCODED_DELTAS_B = new byte[] { 1, -1, 1, -1 };
   /**
    * Mode 4 overshoot. For a party unit with target 10, offX runs 14, 12, 11 and then holds at
    * 10.
    */
   private static byte[] ENCODED_DELTAS_C = new byte[] { -4, -2, -1 };
   // x/y pairs per frame of a floating number
   private static byte[][] FRAME_OFFSETS = new byte[][] {
      {
         0, 0, 0, -7, 0, -13, 0, -20, 0, -26,
         0, -33, 0, -31, 0, -30, 0, -31, 0, -33,
         0, -31, 0, -30, 0, -30, 0, -30, 0, -30
      }
   };
   /**
    * Mode 6 visibility per tick, so a sprite with a nonzero entry is shown. The last entry is 0,
    * so the sprite stays hidden after the eight-tick blink.
    */
   private static byte[] EFFECT_FLAGS = new byte[] { 1, 0, 1, 1, 0, 1, 0, 0 };
   /**
    * Mode 3 x offsets over 17 ticks, mirrored for enemy units: 0, then 5, then held at 10.
    */
   private static byte[] EFFECT_TIMES = new byte[] { 0, 5, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10 };
   Fighter unit;
   private Animator bodyAnim;
   private Animator effectAnim;
   /**
    * Ten floating-number slots. Each holds {absolute value, number frame, FRAME_OFFSETS row, frame
    * index}, and null marks a free slot.
    */
   private int[][] effectSlots;
   /**
    * Pose index read by updateState. States 0 and 4 give the idle or health pose, and states 1 to
    * 3 use the frame of the same number.
    */
   private int state;
   /**
    * Movement effect run by advanceFrame, where 0 means none. setMode restarts tick at 0.
    */
   private int mode;
   private int tick;
   int posX;
   int posY;
   private int height;
   /**
    * Added to posX/posY for drawing and for getScreenX/getScreenY. setMode and setState reset it
    * to 0.
    */
   private short offX;
   private short offY;
   /**
    * Target relative to posX/posY, stored by setOffset and approached in mode 4.
    */
   private short targetOffX;
   private short targetOffY;
   /**
    * render draws only when its layer argument equals this value.
    */
   int layer;
   boolean visible;
   boolean skipUpdate = false;
   boolean locked = false;
   private boolean deathPlayed = false;

   /**
    * Only party units get effectAnim, so renderEffects needs a party unit. state starts at 0, so
    * updateState picks the idle or health pose.
    */
   public ActorSprite(Fighter unit) {
      this.unit = unit;
      this.bodyAnim = new Animator(unit.fighterMotion, (byte)0, (byte)1);
      if (!unit.enemy) {
         this.effectAnim = new Animator(unit.faceMotion, (byte)2, (byte)1);
         this.effectAnim.setFrame(unit.hpState);
      }

      this.height = unit.data.height;
      this.tick = 0;
      this.visible = true;
      this.effectSlots = new int[10][];
      this.updateState();
   }

   public final void updateState() {
      switch(this.state) {
      case 0:
      case 4:
         if (this.unit.enemy) {
            // deathPlayed makes the mode 6 blink start only once, on the first update after the
            // enemy dies.
            if (this.unit.isDead() && !this.deathPlayed) {
               this.setMode((byte)6);
               this.deathPlayed = true;
            }

            this.bodyAnim.setFrame(0);
         } else {
            // Party units use frame 5 when dead, 4 when low on HP, and 0 otherwise.
            this.bodyAnim.setFrame(this.unit.isDead() ? 5 : (this.unit.isLowHp() ? 4 : 0));
         }
         break;
      case 1:
         this.bodyAnim.setFrame(1);
         break;
      case 2:
         this.bodyAnim.setFrame(2);
         break;
      case 3:
         this.bodyAnim.setFrame(3);
         break;
      case 5:
      default:
      }
   }

   public final void advanceFrame() {
      switch(this.mode) {
      case 0:
      default:
         break;
      case 1:
         // The mode ends on the call after the last entry, so mode 1 shows six offsets and resets
         // on the seventh tick.
         if (this.tick >= ENCODED_DELTAS_A.length) {
            this.setMode((byte)0);
         } else {
            this.offX = (short)(this.unit.enemy ? -ENCODED_DELTAS_A[this.tick] : ENCODED_DELTAS_A[this.tick]);
            this.offY = 0;
         }
         break;
      case 2:
         if (this.tick >= ENCODED_DELTAS_B.length) {
            this.setMode((byte)0);
         } else {
            this.offX = (short)(this.unit.enemy ? -ENCODED_DELTAS_B[this.tick] : ENCODED_DELTAS_B[this.tick]);
            this.offY = 0;
         }
         break;
      case 3:
         if (this.tick >= EFFECT_TIMES.length) {
            this.setMode((byte)0);
         } else {
            this.offX = (short)(this.unit.enemy ? -EFFECT_TIMES[this.tick] : EFFECT_TIMES[this.tick]);
            this.offY = 0;
         }
         break;
      case 4:
         // Mode 4 never ends by itself. It overshoots for three ticks, then holds the target until
         // setMode or setState.
         if (this.tick < ENCODED_DELTAS_C.length) {
            this.offX = (short)(this.unit.enemy ? this.targetOffX + ENCODED_DELTAS_C[this.tick] : this.targetOffX - ENCODED_DELTAS_C[this.tick]);
            this.offY = this.targetOffY;
         } else {
            this.offX = this.targetOffX;
            this.offY = this.targetOffY;
         }
         break;
      // Mode 5 lasts a single tick.
      case 5:
         this.setMode((byte)0);
         break;
      case 6:
         if (this.tick >= EFFECT_FLAGS.length) {
            this.setMode((byte)0);
         } else {
            this.offX = 0;
            this.offY = 0;
            this.visible = EFFECT_FLAGS[this.tick] > 0;
         }
      }

      this.bodyAnim.stepFrame();

      int i;
      int[] effect;
      for(i = 0; i < this.effectSlots.length; ++i) {
         // A slot is freed once its frame index reaches the number of x/y pairs in its row. The
         // 30-entry row gives 15 frames.
         if ((effect = this.effectSlots[i]) != null && ++effect[3] >= FRAME_OFFSETS[effect[2]].length / 2) {
            this.effectSlots[i] = null;
         }
      }

      ++this.tick;
   }

   public final void render(Graphics g, int i, int j) {
      if (this.layer != i || !this.visible || this.unit.fled) {
         return;
      }

      // A dead enemy unit in state 0 disappears only after its blink and numbers are done.
      if (this.unit.isDead() && this.unit.enemy && this.state == 0 && !this.hasActiveEffects()) {
         return;
      }

      try {
         this.bodyAnim.setBoxA(this.posX + this.offX, this.posY + this.offY, 0, 0);
         this.bodyAnim.drawFrame(g);
         // The HP bar is drawn only for living enemy units.
         if (this.unit.isDead() || this.unit.fled || !this.unit.enemy) {
            return;
         }

         // Scales curHp against getStat(0) to a 40 px bar, so 30 of 120 gives 10 px. The bar
         // starts 20 px left of the sprite's x, which centres it.
         int barWidth = this.unit.curHp * 40 / this.unit.getStat(0);
         int barX = this.posX + this.offX - 20;
         // Places the bar 10 px above the sprite's top, using data.height as the height.
         int barY = this.posY + this.offY - this.height - 10;
         if (barWidth > 0) {
            ScreenDrawer.drawIcon(g, j, barX, barY, barWidth);
         }

         // The buff stars sit 2 px above the bar and come from hasBuff for buffs 3, 4, 1, 2 and 5.
         ScreenDrawer.drawStars(g, barX, barY - 2, this.unit.hasBuff((byte)3), this.unit.hasBuff((byte)4), this.unit.hasBuff((byte)1), this.unit.hasBuff((byte)2), this.unit.hasBuff((byte)5), 6);
         return;
      } catch (Exception e) {
      }
   }

   public final void setPosition(int i, int j) {
      this.posX = i;
      this.posY = j;
   }

   /**
    * Stores the target relative to the current position, so setPosition must come first for mode 4
    * to end at (i, j).
    */
   public final void setOffset(int i, int j) {
      this.targetOffX = (short)(i - this.posX);
      this.targetOffY = (short)(j - this.posY);
   }

   public final void renderEffects(Graphics g, int x, int y, int width, int height) {
      this.effectAnim.setBoxB(x, y, width, height);
      this.effectAnim.drawFrame(g);
   }

   /**
    * Each type 0 entry spawns a number and subtracts hit[1] from stat hit[2] through addStat. The
    * entry is then marked -1 so it is not applied twice. With removeFirst, only the first such
    * entry is handled and it is removed from the list.
    */
   public final void applyHits(boolean removeFirst) {
      Vector list = this.unit.effects;

      for(int i = 0; i < list.size(); ++i) {
         int[] hit;
         if ((hit = (int[])list.elementAt(i))[0] == 0) {
            this.spawnEffect(hit[0], hit[1], hit[2], hit[3] != 0);
            this.unit.addStat((short)hit[2], (short)0, -hit[1]);
            hit[0] = -1;
            if (removeFirst) {
               list.removeElementAt(i);
               return;
            }
         }
      }

   }

   /**
    * Types 1 to 4 are marked -1 but stay in the list.
    */
   public final void applyEffects(boolean removeFirst) {
      Vector list = this.unit.effects;

      for(int i = 0; i < list.size(); ++i) {
         int[] hit;
         if ((hit = (int[])list.elementAt(i))[0] == 3 || hit[0] == 4 || hit[0] == 2 || hit[0] == 1) {
            this.spawnEffect(hit[0], hit[1], hit[2], hit[3] != 0);
            hit[0] = -1;
         }
      }

   }

   /**
    * Takes the first free slot. If all ten are taken, nothing is stored. Only type 0 fills a slot,
    * and any other type ends the search at the first free slot.
    */
   private void spawnEffect(int type, int value, int stat, boolean critical) {
      for(int slot = 0; slot < this.effectSlots.length; ++slot) {
         if (this.effectSlots[slot] != null) {
            continue;
         }

         int[] effect;
         (effect = new int[4])[0] = Math.abs(value);
         if (type == 0) {
            // Frame choice by case: stat -1 gives frame 2 (critical 3), or frame 4/5 for a
            // negative value. Other stats give frame 6/7, or frame 8 for a negative value.
            if (stat == -1) {
               if (value >= 0) {
                  effect[1] = critical ? ScreenDrawer.numberFrame((byte)3) : ScreenDrawer.numberFrame((byte)2);
               } else {
                  effect[1] = critical ? ScreenDrawer.numberFrame((byte)5) : ScreenDrawer.numberFrame((byte)4);
               }
            } else if (value >= 0) {
               effect[1] = critical ? ScreenDrawer.numberFrame((byte)7) : ScreenDrawer.numberFrame((byte)6);
            } else {
               effect[1] = ScreenDrawer.numberFrame((byte)8);
            }

            effect[2] = GameUtil.randomInt(FRAME_OFFSETS.length);
            effect[3] = 0;
            this.effectSlots[slot] = effect;
            return;
         }

         break;
      }
   }

   public final void renderAt(Graphics g) {
      for(int i = 0; i < this.effectSlots.length; ++i) {
         int[] effect;
         if ((effect = this.effectSlots[i]) != null) {
            byte[] offsets = FRAME_OFFSETS[effect[2]];
            // The frame index times two reads the x offset and the next entry reads y. Frame 3
            // draws the number 20 px above the sprite.
            ScreenDrawer.drawNumberWithIcon(g, effect[0], false, effect[1], this.posX + this.offX + offsets[effect[3] << 1], this.posY + this.offY + offsets[(effect[3] << 1) + 1], 5);
         }
      }

   }

   public final void setState(byte state) {
      this.state = state;
      this.offX = 0;
      this.offY = 0;
   }

   public final void setMode(byte mode) {
      this.mode = mode;
      this.offX = 0;
      this.offY = 0;
      this.tick = 0;
   }

   /**
    * Stays true while a mode runs or any number floats. render uses this to keep a dead enemy on
    * screen until both finish.
    */
   public final boolean hasActiveEffects() {
      if (this.mode != 0) {
         return true;
      } else {
         for(int i = 0; i < this.effectSlots.length; ++i) {
            if (this.effectSlots[i] != null) {
               return true;
            }
         }

         return false;
      }
   }

   public final void setVisibleIfIdle(boolean visible, boolean immediate) {
      // Dead or enemy units keep their current visibility.
      if (!this.unit.isDead() && !this.unit.enemy) {
         this.visible = visible;
      }
   }

   public final int getScreenY() {
      return this.posY + this.offY;
   }

   public final int getScreenX() {
      return this.posX + this.offX;
   }
}
