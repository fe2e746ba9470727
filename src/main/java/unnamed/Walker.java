/*
 * Drives the key-controlled walker on the field map. onArrive reads direction keys at each cell to
 * set heading and stepsLeft, and handles a held key through holdTurn and a reversal through
 * reverse. onBlocked tries a side step around an obstacle and queues the old heading for the next
 * arrival. After a move, onIdle runs once: it fires the first matching area script, otherwise it
 * may roll a random battle.
 */
package unnamed;

public final class Walker extends Behavior {
   /**
    * When set, the next arrival turns 180 degrees and takes one step: heading 1 becomes 3.
    */
   public boolean reverse;
   /**
    * False while a move is pending. onIdle runs its checks once and then sets it true.
    */
   private boolean turnDone;
   /**
    * Heading saved by onBlocked before a side step, or -1 when none.
    */
   private byte queuedDir;
   /**
    * Set when a repeated key matches the heading. It keeps stepsLeft at 1 with no key pressed.
    */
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

   /**
    * Clears walk state the same way the copy constructor does before placing the actor.
    */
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
         this.stepsLeft = 1;
         this.heading = (byte)((this.heading + 2) % 4);
         this.actor.setFacing(this.heading);
         this.actor.setState((byte)1);
         this.reverse = false;
      } else {
         // Keys 2, 3, 4 and 5 set directions 0, 2, 3 and 1. stepsLeft 1 keeps walking, and 0 stops
         // unless holdTurn is set.
         byte key = KeyInput.firstPressedKey();
         this.stepsLeft = 1;
         byte previousDir = this.heading;
         switch(key) {
         case 2:
            this.heading = 0;
            break;
         case 3:
            this.heading = 2;
            break;
         case 4:
            this.heading = 3;
            break;
         case 5:
            this.heading = 1;
            break;
         default:
            if (!this.holdTurn) {
               this.stepsLeft = 0;
            }
         }

         // On key repeat, holdTurn is set if the repeat count equals the key for the current
         // heading: 2 for 0, 5 for 1, 3 for 2, 4 for 3.
         if (KeyInput.isRepeated() && !this.holdTurn) {
            int repeatKey = KeyInput.getRepeatCount();
            switch(this.heading) {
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
         } else if (this.holdTurn && this.heading == (previousDir + 2) % 4) {
            this.holdTurn = false;
            this.heading = previousDir;
            this.stepsLeft = 0;
            KeyInput.reset();
         }

         // A heading queued by onBlocked is resumed after the side step and overrides any key.
         if (this.queuedDir >= 0) {
            this.heading = this.queuedDir;
            this.stepsLeft = 1;
            this.queuedDir = -1;
         }

         // stepsLeft 0 sets state 0 and leaves turnDone unchanged. Otherwise state 1 walks and
         // arms onIdle's check.
         if (this.stepsLeft == 0) {
            this.actor.setState((byte)0);
         } else {
            this.actor.setState((byte)1);
            this.actor.setFacing(this.heading);
            this.turnDone = false;
         }
      }

   }

   public final boolean onBlocked(int target) {
      byte dir = -1;
      // Targets 20 and up are sprite index target - 20. An actor without a touch script counts as
      // no target (-1), so the side step is still tried.
      if (target >= 20) {
         Actor actor;
         if ((actor = this.actor.screen.findSprite(target - 20)).screen.scriptTable.getCommands(actor.touchScript) == null) {
            target = -1;
         } else {
            // Turns the other actor to face this walker. touchHeld and touched keep this from
            // repeating.
            int facing = (this.heading + 2) % 4;
            if (!actor.screen.touchHeld && !actor.touched) {
               actor.screen.touchHeld = true;
               actor.touched = true;
               Behavior other = actor.behavior;
               other.touchFacing = (byte)facing;
               other.pendingFacing = other.heading;
               if (actor.state != 2) {
                  actor.setFacing((byte)0);
               }
            }

            KeyInput.reset();
         }
      }

      // Each side needs the side cell and the cell diagonally ahead free. For heading 0 the left
      // check is (x-1, y) and (x-1, y-1), giving direction 3.
      if (target <= 7) {
         byte x = this.cellX;
         byte y = this.cellY;
         TileMap map = this.actor.tileMap;
         int left = -1;
         int right = -1;
         // look for a free side to slide around an obstacle
         switch(this.heading) {
         case 0:
            if (!map.isBlocked(x - 1, y, this.actor.layer) && !map.isBlocked(x - 1, y - 1, this.actor.layer)) {
               left = 3;
            }

            if (!map.isBlocked(x + 1, y, this.actor.layer) && !map.isBlocked(x + 1, y - 1, this.actor.layer)) {
               right = 1;
            }
            break;
         case 1:
            if (!map.isBlocked(x, y - 1, this.actor.layer) && !map.isBlocked(x + 1, y - 1, this.actor.layer)) {
               left = 0;
            }

            if (!map.isBlocked(x, y + 1, this.actor.layer) && !map.isBlocked(x + 1, y + 1, this.actor.layer)) {
               right = 2;
            }
            break;
         case 2:
            if (!map.isBlocked(x + 1, y, this.actor.layer) && !map.isBlocked(x + 1, y + 1, this.actor.layer)) {
               left = 1;
            }

            if (!map.isBlocked(x - 1, y, this.actor.layer) && !map.isBlocked(x - 1, y + 1, this.actor.layer)) {
               right = 3;
            }
            break;
         case 3:
            if (!map.isBlocked(x, y + 1, this.actor.layer) && !map.isBlocked(x - 1, y + 1, this.actor.layer)) {
               left = 2;
            }

            if (!map.isBlocked(x, y - 1, this.actor.layer) && !map.isBlocked(x - 1, y - 1, this.actor.layer)) {
               right = 0;
            }
         }

         // When both sides are free, Math.max takes the larger direction number, so heading 0
         // chooses 3 over 1. The side step returns true, and onArrive later restores queuedDir.
         if ((dir = (byte)(left < 0 && right < 0 ? -1 : Math.max(left, right))) >= 0) {
            this.queuedDir = this.heading;
            this.heading = dir;
            this.moving = false;
            this.actor.setFacing(dir);
            return true;
         }
      }

      if (target < 0 && dir >= 0) {
         return false;
      } else {
         // With no side step, the walker stops idle. turnDone true makes onIdle skip its checks.
         this.holdTurn = false;
         this.turnDone = true;
         this.actor.setState((byte)0);
         return false;
      }
   }

   /**
    * Runs its area and encounter checks only once per completed move, guarded by turnDone.
    */
   public final void onIdle() {
      if (!this.turnDone) {
         this.turnDone = true;
         FieldScreen context = this.actor.screen;
         byte x = this.cellX;
         byte y = this.cellY;
         boolean triggered;
         if (context.areas != null) {
            int areaCount = context.areas.length;
            int i = 0;

            search:
            while(true) {
               if (i >= areaCount) {
                  triggered = false;
                  break;
               }

               short[] areas = context.areas[i];

               for(int j = 0; j < areas.length; j += 4) {
                  // Each area row holds x, y, width, height rectangles. A rectangle 4, 6, 2, 3
                  // covers x 4 to 5 and y 6 to 8. The first rectangle with a positive script
                  // number wins.
                  if (x >= areas[j] && y >= areas[j + 1] && x < areas[j] + areas[j + 2] && y < areas[j + 1] + areas[j + 3] && context.areaScripts[i] > 0) {
                     context.scriptStack.push(context.scriptTable.getRunner(context.areaScripts[i], true), true);
                     triggered = ScriptEngine.execute(context.scriptStack);
                     break search;
                  }
               }

               ++i;
            }
         } else {
            triggered = false;
         }

         // When the script run returns true, the hold and queued heading are cleared and no
         // encounter is rolled.
         if (triggered) {
            this.holdTurn = false;
            this.queuedDir = -1;
            KeyInput.reset();
            return;
         }

         FieldScreen screen = this.actor.screen;
         // row is coveredCell - 8, so cells below 8 or beyond the encounters array never start a
         // battle.
         int row = this.actor.coveredCell - 8;
         if (row < 0 || screen.encounters == null || screen.encounters != null && row >= screen.encounters.length) {
            return;
         }

         if (screen.encounters[row] != null && SaveArchive.tickCountdown()) {
            short[] encounter = screen.encounters[row];
            short maxCount = encounter[4];
            int roll = GameUtil.randomInt(100);
            short count;
            // encounter[4] caps the count. With a cap of 2, rolls 49 to 99 give 2. With higher
            // caps, 69 and up give 3, 29 to 68 give 2, and rolls below 29 give 1.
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
            short[] table = screen.encounterTables[row];

            // each entry is picked by a weighted roll over the table
            for(int n = 0; n < count; ++n) {
               int pick = GameUtil.randomInt(100);

               for(int j = 0; j < table.length; j += 4) {
                  if (pick < table[j + count]) {
                     command[n + 7] = table[j];
                     break;
                  }

                  pick -= table[j + count];
               }
            }

            KeyInput.reset();
            screen.controller.startBattle(command);
         }
      }

   }

   /**
    * turnDone becomes false, so onIdle checks again after the next idle.
    */
   public final void resetSteps() {
      super.resetSteps();
      this.holdTurn = false;
      this.turnDone = false;
      this.reverse = false;
   }
}
