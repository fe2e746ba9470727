package unnamed;

public final class EventEntry {
   private int id;
   public boolean repeatable;
   public short script;

   public EventEntry(int id, boolean repeatable, short script) {
      this.id = id;
      this.repeatable = repeatable;
      this.script = script;
   }

   public final int hashCode() {
      return this.id;
   }

   /**
    * Entries match on id alone. repeatable and script play no part in equality.
    */
   public final boolean equals(Object o) {
      if (!(o instanceof EventEntry)) {
         return false;
      } else {
         EventEntry other;
         if ((other = (EventEntry)o).id == this.id) {
            return true;
         }

         return false;
      }
   }
}
