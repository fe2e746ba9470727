/*
 * Keeps a static instance set by its constructor, and trimCaches and ensureFreeMemory read it, so
 * one must be built first. ensureFreeMemory asks the caches to give back the shortfall between
 * requested and free memory.
 */
package unnamed;

public final class MemoryManager {
   public static MemoryManager instance;
   public Stateful[] caches;
   public int counter = 0;

   public MemoryManager(int i) {
      instance = this;
      DeviceConfig.loadDeviceConfig();
      GameUtil.init();
      this.caches = new Stateful[2];
   }

   public static void trimCaches(int amount) {
      for(int i = 0; i < instance.caches.length; ++i) {
         Stateful cache;
         // Each cache receives the remaining amount and returns what is left. Once that is 0 or
         // less, a full GC with a one-second pause runs and trimming stops.
         if ((cache = instance.caches[i]) != null && (amount = cache.getValue(amount)) <= 0) {
            runGc(false);
            return;
         }
      }

   }

   public static void ensureFreeMemory(int bytes) {
      if (Runtime.getRuntime().freeMemory() < bytes + 0) {
         trimCaches((int)((long)(bytes + 0) - Runtime.getRuntime().freeMemory()));
      }

   }

   public static void runGc(boolean quick) {
      try {
         System.gc();
         Thread.sleep((long)(quick ? 10 : 1000));
      } catch (Exception e) {
      }

   }
}
