package unnamed;

public final class CacheKey {
   private int hash;
   public boolean flag;
   public short index;

   public CacheKey(int hash, boolean flag, short index) {
      this.hash = hash;
      this.flag = flag;
      this.index = index;
   }

   public final int hashCode() {
      return this.hash;
   }

   /**
    * Keys match on hash alone. flag and index play no part in equality.
    */
   public final boolean equals(Object o) {
      if (!(o instanceof CacheKey)) {
         return false;
      } else {
         CacheKey other;
         if ((other = (CacheKey)o).hash == this.hash) {
            return true;
         }

         return false;
      }
   }
}
