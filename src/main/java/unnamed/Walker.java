package unnamed;

/**
 * Key-driven unit. It reads keys at each cell, slides around obstacles, and runs area scripts or
 * random encounters when a move ends.
 */
public final class Walker extends Behavior {
   public boolean reverse;
   private boolean turnDone;
   private byte queuedDir;
   private boolean holdTurn;

   public Walker(Behavior source) {
      super(source);
      this.reverse = false;
      this.turnDone = true;
      FieldScreen.randomizeCountdown();
      this.holdTurn = false;
      this.queuedDir = -1;
   }

   public Walker(Actor actor) {
      super(actor);
   }

   public final boolean placeInMap() {
      this.reverse = false;
      this.turnDone = true;
      FieldScreen.randomizeCountdown();
      this.holdTurn = false;
      this.queuedDir = -1;
      return super.placeInMap();
   }

   public final void onArrive() {
      if (this.reverse) {
         this.timer = 1;
         // Turns around: (d + 2) % 4 is the opposite direction, e.g. 1 becomes 3.
         this.stepCount = (byte)((this.stepCount + 2) % 4);
         this.world.setSpeed(this.stepCount);
         this.world.setMode((byte)1);
         this.reverse = false;
      } else {
         // Keys 2, 3, 4 and 5 set directions 0, 2, 3 and 1. timer 1 keeps walking, and 0 stops
         // unless holdTurn is set.
         byte key = KeyInput.firstPressedKey();
         this.timer = 1;
         byte previousDir = this.stepCount;
         switch(key) {
         case 2:
            this.stepCount = 0;
            break;
         case 3:
            this.stepCount = 2;
            break;
         case 4:
            this.stepCount = 3;
            break;
         case 5:
            this.stepCount = 1;
            break;
         default:
            if (!this.holdTurn) {
               this.timer = 0;
            }
         }

         // holdTurn is set only when the repeat key matches the current direction, using the same
         // key mapping.
         if (KeyInput.isRepeated() && !this.holdTurn) {
            int repeatKey = KeyInput.getRepeatCount();
            switch(this.stepCount) {
            case 0:
               this.holdTurn = repeatKey == 2;
               break;
            case 1:
               this.holdTurn = repeatKey == 5;
               break;
            case 2:
               this.holdTurn = repeatKey == 3;
               break;
            case 3:
               this.holdTurn = repeatKey == 4;
            }

            KeyInput.reset();
         } else if (this.holdTurn && this.stepCount == (previousDir + 2) % 4) {
            this.holdTurn = false;
            this.stepCount = previousDir;
            this.timer = 0;
            KeyInput.reset();
         }

         // A heading queued by isBlocked is resumed after the side step and overrides any key.
         if (this.queuedDir >= 0) {
            this.stepCount = this.queuedDir;
            this.timer = 1;
            this.queuedDir = -1;
         }

         if (this.timer == 0) {
            this.world.setMode((byte)0);
         } else {
            this.world.setMode((byte)1);
            this.world.setSpeed(this.stepCount);
            this.turnDone = false;
         }
      }

   }

   /**
    * A target of 20 or more is another sprite at index target - 20. Returns true only when a side
    * step was started. Otherwise the walker stops.
    */
   public final boolean isBlocked(int target) {
      byte dir = -1;
      if (target >= 20) {
         Actor actor;
         // A sprite without a script frame is treated as no sprite, so only the slide check
         // applies.
         if ((actor = this.world.context.findSprite(target - 20)).context.input.getFrame(actor.delay) == null) {
            target = -1;
         } else {
            // Turns the other actor to face this walker. touchHeld and dirty keep this from
            // repeating.
            int facing = (this.stepCount + 2) % 4;
            if (!actor.context.touchHeld && !actor.dirty) {
               actor.context.touchHeld = true;
               actor.dirty = true;
               Behavior other = actor.mode;
               other.phase = (byte)facing;
               other.targetY = other.stepCount;
               if (actor.state != 2) {
                  actor.setSpeed((byte)0);
               }
            }

            KeyInput.reset();
         }
      }

      if (target <= 7) {
         byte x = this.cellX;
         byte y = this.cellY;
         TileMap map = this.world.scene;
         int left = -1;
         int right = -1;
         // look for a free side to slide around an obstacle
         switch(this.stepCount) {
         case 0:
            if (!map.isBlocked(x - 1, y, this.world.counter) && !map.isBlocked(x - 1, y - 1, this.world.counter)) {
               left = 3;
            }

            if (!map.isBlocked(x + 1, y, this.world.counter) && !map.isBlocked(x + 1, y - 1, this.world.counter)) {
               right = 1;
            }
            break;
         case 1:
            if (!map.isBlocked(x, y - 1, this.world.counter) && !map.isBlocked(x + 1, y - 1, this.world.counter)) {
               left = 0;
            }

            if (!map.isBlocked(x, y + 1, this.world.counter) && !map.isBlocked(x + 1, y + 1, this.world.counter)) {
               right = 2;
            }
            break;
         case 2:
            if (!map.isBlocked(x + 1, y, this.world.counter) && !map.isBlocked(x + 1, y + 1, this.world.counter)) {
               left = 1;
            }

            if (!map.isBlocked(x - 1, y, this.world.counter) && !map.isBlocked(x - 1, y + 1, this.world.counter)) {
               right = 3;
            }
            break;
         case 3:
            if (!map.isBlocked(x, y + 1, this.world.counter) && !map.isBlocked(x - 1, y + 1, this.world.counter)) {
               left = 2;
            }

            if (!map.isBlocked(x, y - 1, this.world.counter) && !map.isBlocked(x - 1, y - 1, this.world.counter)) {
               right = 0;
            }
         }

         // When both sides are free, the higher direction wins. Facing 0 with left 3 and right 1
         // gives 3.
         if ((dir = (byte)(left < 0 && right < 0 ? -1 : Math.max(left, right))) >= 0) {
            // Saves the original heading so onArrive resumes it after one sidestep.
            this.queuedDir = this.stepCount;
            this.stepCount = dir;
            this.moving = false;
            this.world.setSpeed(dir);
            return true;
         }
      }

      if (target < 0 && dir >= 0) {
         return false;
      } else {
         // No way around: clear the hold, mark the turn handled and stop.
         this.holdTurn = false;
         this.turnDone = true;
         this.world.setMode((byte)0);
         return false;
      }
   }

   /**
    * Runs once per finished move, guarded by turnDone. Area scripts are checked first, then
    * encounters.
    */
   public final void onIdle() {
      if (!this.turnDone) {
         this.turnDone = true;
         FieldScreen context = this.world.context;
         byte x = this.cellX;
         byte y = this.cellY;
         boolean triggered;
         if (context.tileAttrs != null) {
            int areaCount = context.tileAttrs.length;
            int i = 0;

            search:
            while(true) {
               if (i >= areaCount) {
                  triggered = false;
                  break;
               }

               short[] areas = context.tileAttrs[i];

               for(int j = 0; j < areas.length; j += 4) {
                  // Areas are x, y, w, h quads with the far edges excluded. flags[i] is the frame
                  // set to run, and 0 or below disables it.
                  if (x >= areas[j] && y >= areas[j + 1] && x < areas[j] + areas[j + 2] && y < areas[j + 1] + areas[j + 3] && context.columnIndices[i] > 0) {
                     context.renderer.push(context.input.getFrameSet(context.columnIndices[i], true), true);
                     triggered = ScriptEngine.execute(context.renderer);
                     break search;
                  }
               }

               ++i;
            }
         } else {
            triggered = false;
         }

         // A script took this step, so the held and queued directions and keys are dropped.
         if (triggered) {
            this.holdTurn = false;
            this.queuedDir = -1;
            KeyInput.reset();
            return;
         }

         FieldScreen screen = this.world.context;
         // Encounter rows start at offset 8. Smaller offsets and rows past the table have no
         // encounters.
         int row = this.world.pending - 8;
         if (row < 0 || screen.tileIds == null || screen.tileIds != null && row >= screen.tileIds.length) {
            return;
         }

         if (screen.tileIds[row] != null && SaveArchive.tickCountdown()) {
            short[] encounter = screen.tileIds[row];
            short maxCount = encounter[4];
            int roll = GameUtil.randomInt(100);
            short count;
            // maxCount 2 gives 2 for roll 49 or more (51%). Otherwise 3 for roll 69 or more (31%),
            // 2 for roll 29 to 68 (40%), and 1 below 29 (29%). Values above 3 act like 3.
            if (maxCount == 1) {
               count = 1;
            } else if (maxCount == 2) {
               count = (short)(roll >= 49 ? 2 : 1);
            } else {
               count = (short)(roll >= 69 ? 3 : roll >= 29 ? 2 : 1);
            }

            short[] command;
            (command = new short[count + 7])[1] = 1;
            command[2] = 1;
            command[3] = encounter[0];
            command[4] = encounter[1];
            command[5] = encounter[2];
            command[6] = encounter[3];
            short[] table = screen.tileFlags[row];

            // each entry is picked by a weighted roll over the table
            for(int n = 0; n < count; ++n) {
               int pick = GameUtil.randomInt(100);

               for(int j = 0; j < table.length; j += 4) {
                  // Table rows hold 4 values: an id, then weights per count in column j + count.
                  // With weights 40 and 60, pick 70 skips the first and takes the second. If
                  // nothing fits, the entry stays 0.
                  if (pick < table[j + count]) {
                     command[n + 7] = table[j];
                     break;
                  }

                  pick -= table[j + count];
               }
            }

            KeyInput.reset();
            screen.context.setWorldState(command);
         }
      }

   }

   /**
    * turnDone is cleared so the next onIdle checks areas and encounters again.
    */
   public final void resetTimer() {
      super.resetTimer();
      this.holdTurn = false;
      this.turnDone = false;
      this.reverse = false;
   }
}
