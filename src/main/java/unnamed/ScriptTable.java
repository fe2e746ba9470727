/*
 * Holds scripts, strings and ints read from a stream in this order: a script-count byte, a default
 * flag, scripts 1 to count, the optional default script into slot 0, then short-counted UTF
 * strings and ints. Each script is an array of commands built by ScriptEngine.readArgs from an
 * opcode byte. getCommands returns a script by number, and getRunner wraps it in a ScriptRunner.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Script data: numbered scripts, a string table and an int table.
 */
public final class ScriptTable {
   public short[][][] scripts;
   public String[] strings;
   int[] intValues;

   /**
    * Empty tables: five script slots, 20 strings and 20 ints.
    */
   public ScriptTable(int i, int j, int k) {
      this.scripts = new short[5][][];
      this.strings = new String[20];
      this.intValues = new int[20];
   }

   public ScriptTable(DataInputStream stream) throws IOException {
      int frameCount = stream.readUnsignedByte();
      boolean hasDefault = stream.readBoolean();
      // One extra slot so a script's number is its index, with slot 0 for the default.
      this.scripts = new short[frameCount + 1][][];

      for(int i = 1; i <= frameCount; ++i) {
         this.scripts[i] = readScript(stream);
      }

      if (hasDefault) {
         this.scripts[0] = readScript(stream);
      }

      short stringCount = stream.readShort();
      this.strings = new String[stringCount];

      for(int i = 0; i < stringCount; ++i) {
         this.strings[i] = stream.readUTF();
      }

      short intCount = stream.readShort();
      this.intValues = new int[intCount];

      for(int i = 0; i < intCount; ++i) {
         this.intValues[i] = stream.readInt();
      }

   }

   /**
    * Index 0 or below gives null, so the default script in slot 0 is never returned here.
    */
   public final short[][] getCommands(int i) {
      if (i <= 0) {
         return null;
      } else {
         return this.scripts[i];
      }
   }

   /**
    * Index 0 or below gives null, and flag goes to the ScriptRunner unchanged.
    */
   public final ScriptRunner getRunner(int i, boolean flag) {
      if (i <= 0) {
         return null;
      } else {
         return new ScriptRunner(this.scripts[i], this, flag);
      }
   }

   private static short[][] readScript(DataInputStream stream) throws IOException {
      short[][] frames = new short[stream.readShort()][];

      for(int i = 0; i < frames.length; ++i) {
         frames[i] = ScriptEngine.readArgs(stream.readByte(), stream);
      }

      return frames;
   }
}
