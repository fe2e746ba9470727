/*
 * Tallies uses per period. snapshotCount moves count into lastCount and restarts counting, and
 * resetCount clears both.
 */
package unnamed;

public abstract class TrackedCounter {
   public int id;
   public int weight;
   public int lastCount;
   public int count;

   public void onUpdate() {
   }

   public final void increment() {
      ++this.count;
   }

   public final void snapshotCount() {
      this.lastCount = this.count;
      this.count = 0;
   }

   public final void resetCount() {
      this.count = this.lastCount = 0;
   }
}
