/*
 * Wraps an int as an object whose equality and hash code both come from its current value, so
 * equal values match inside collections.
 */
package unnamed;

public final class EntryRef {
   public int value;

   public EntryRef(int value) {
      this.value = value;
   }

   public final int hashCode() {
      return this.value;
   }

   public final boolean equals(Object other) {
      if(other != null && other instanceof EntryRef) {
         EntryRef ref;
         if((ref = (EntryRef)other).value == this.value) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }
}
