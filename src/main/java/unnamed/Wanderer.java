package unnamed;

public final class Wanderer extends Behavior {
   public byte reach = 0;
   private byte homeX;
   private byte homeY;

   public Wanderer(Actor actor) {
      super(actor);
   }

   public final boolean placeInMap() {
      // The home cell is the actor position divided by 16, truncated to byte.
      this.homeX = (byte)(this.actor.posX / 16);
      this.homeY = (byte)(this.actor.posY / 16);
      return super.placeInMap();
   }

   public Wanderer(Behavior source) {
      super(source);
      this.homeX = (byte)(this.actor.posX / 16);
      this.homeY = (byte)(this.actor.posY / 16);
   }

   public final void onArrive() {
      // Value 4 means pausing. After a pause a new direction is drawn, and after any walk the unit
      // pauses.
      this.heading = (byte)(this.heading == 4?GameUtil.randomInt(4):4);
      this.moving = true;
      this.stepsLeft = (byte)(GameUtil.randomInt(4) + 1);
      if(this.heading == 4) {
         this.stepsLeft <<= 1;
         this.actor.setState((byte)0);
      } else {
         this.actor.setFacing(this.heading);
         int overshoot;
         int direction;
         // keep the walk within reach of the home cell
         if(this.heading != 1 && this.heading != 3) {
            direction = this.heading == 0?-1:1;
            // This shortens the walk to stay within reach. With reach 3, home 5, cell 7, direction
            // +1 and stepsLeft 4, it gives 3 - 6 = -3, so stepsLeft becomes 1.
            overshoot = this.reach - Math.abs(this.cellY + direction * this.stepsLeft - this.homeY);
         } else {
            direction = this.heading == 1?1:-1;
            overshoot = this.reach - Math.abs(this.cellX + direction * this.stepsLeft - this.homeX);
         }

         if(overshoot < 0) {
            this.stepsLeft += overshoot;
         }

         // A stepsLeft cut to zero or below leaves the state unchanged.
         if(this.stepsLeft > 0) {
            this.actor.setState((byte)1);
         }
      }

   }

   public final boolean isActive() {
      // A pendingFacing of zero or less means always active.
      return this.pendingFacing > 0?this.active:true;
   }
}
