package unnamed;

public final class Wanderer extends Behavior {
   public byte reach = 0;
   private byte homeX;
   private byte homeY;

   public Wanderer(Actor actor) {
      super(actor);
   }

   public final boolean placeInMap() {
      // The home cell is the world size divided by 16, truncated to byte.
      this.homeX = (byte)(this.world.width / 16);
      this.homeY = (byte)(this.world.height / 16);
      return super.placeInMap();
   }

   public Wanderer(Behavior source) {
      super(source);
      this.homeX = (byte)(this.world.width / 16);
      this.homeY = (byte)(this.world.height / 16);
   }

   public final void onArrive() {
      // Value 4 means pausing. After a pause a new direction is drawn, and after any walk the unit
      // pauses.
      this.stepCount = (byte)(this.stepCount == 4?GameUtil.randomInt(4):4);
      this.moving = true;
      this.timer = (byte)(GameUtil.randomInt(4) + 1);
      if(this.stepCount == 4) {
         this.timer <<= 1;
         this.world.setMode((byte)0);
      } else {
         this.world.setSpeed(this.stepCount);
         int overshoot;
         int direction;
         // keep the walk within reach of the home cell
         if(this.stepCount != 1 && this.stepCount != 3) {
            direction = this.stepCount == 0?-1:1;
            // This shortens the walk to stay within reach. With reach 3, home 5, cell 7, direction
            // +1 and timer 4, it gives 3 - 6 = -3, so the timer becomes 1.
            overshoot = this.reach - Math.abs(this.cellY + direction * this.timer - this.homeY);
         } else {
            direction = this.stepCount == 1?1:-1;
            overshoot = this.reach - Math.abs(this.cellX + direction * this.timer - this.homeX);
         }

         if(overshoot < 0) {
            this.timer += overshoot;
         }

         // A timer cut to zero or below leaves the mode unchanged.
         if(this.timer > 0) {
            this.world.setMode((byte)1);
         }
      }

   }

   public final boolean isActive() {
      // A targetY of zero or less means always active.
      return this.targetY > 0?this.active:true;
   }
}
