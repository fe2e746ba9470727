package unnamed;

import java.io.DataInputStream;

/**
 * weight estimates memory use: 2 per frame plus each frame's byteSize.
 */
public final class Animation extends TrackedCounter {
   public AnimationClip[] frames;

   private Animation() {
   }

   Animation(DataInputStream stream, int id, byte type) {
      this.id = id;

      try {
         stream.readInt();
         byte count;
         // The count is read as a signed byte.
         this.frames = new AnimationClip[count = stream.readByte()];
         this.weight = count << 1;

         for(int i = 0; i < count; ++i) {
            AnimationClip frame = new AnimationClip(stream, type);
            this.frames[i] = frame;
            this.weight += frame.byteSize;
         }

      } catch (Exception e) {
         GameUtil.log("error " + this.id);
         e.printStackTrace();
         // Any read failure logs the id and aborts loading.
         throw new RuntimeException();
      }
   }

   public final boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (o == null) {
         return false;
      } else if (this.getClass() != o.getClass()) {
         return false;
      } else {
         TrackedCounter other = (Animation)o;
         if (this.id == other.id) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Picks one frame among those whose resourceId shares a bit with mask. With 4 matches and roll
    * 60, the step is 25 and n = 3, since 75 >= 60. The third matching frame is returned. If no n
    * fits, chosen stays -1 and the first match is returned.
    */
   public final int pickFrame(int mask) {
      int matches = 0;

      int i;
      for(i = 0; i < this.frames.length; ++i) {
         if ((this.frames[i].resourceId & mask) > 0) {
            ++matches;
         }
      }

      if (matches <= 0) {
         return -1;
      } else {
         i = 100 / matches;
         int roll = GameUtil.randomInt(100);
         int chosen = -1;

         int n;
         for(n = 0; n < matches; ++n) {
            if (n * i >= roll) {
               chosen = n;
               break;
            }
         }

         n = 0;

         for(int k = 0; k < this.frames.length; ++k) {
            if ((this.frames[k].resourceId & mask) > 0 && ++n >= chosen) {
               return k;
            }
         }

         return -1;
      }
   }

   public final void onUpdate() {
      GameUtil.log(new StringBuffer("释放 motion ").append(this.id).append(" 增加内存").append(this.weight).toString());
   }
}
