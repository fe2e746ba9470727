package unnamed;

import java.io.DataInputStream;

/**
 * weight estimates memory use: 2 per clip plus each clip's byteSize.
 */
public final class Animation extends TrackedCounter {
   public AnimationClip[] clips;

   private Animation() {
   }

   Animation(DataInputStream stream, int id, byte type) {
      this.id = id;

      try {
         stream.readInt();
         byte count;
         // The count is read as a signed byte.
         this.clips = new AnimationClip[count = stream.readByte()];
         this.weight = count << 1;

         for(int i = 0; i < count; ++i) {
            AnimationClip clip = new AnimationClip(stream, type);
            this.clips[i] = clip;
            this.weight += clip.byteSize;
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
    * Picks one clip among those whose stateMask shares a bit with mask. With 4 matches and roll
    * 60, the step is 25 and n = 3, since 75 >= 60. The third matching clip is returned. If no n
    * fits, chosen stays -1 and the first match is returned.
    */
   public final int pickFrame(int mask) {
      int matches = 0;

      int i;
      for(i = 0; i < this.clips.length; ++i) {
         if ((this.clips[i].stateMask & mask) > 0) {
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

         for(int k = 0; k < this.clips.length; ++k) {
            if ((this.clips[k].stateMask & mask) > 0 && ++n >= chosen) {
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
