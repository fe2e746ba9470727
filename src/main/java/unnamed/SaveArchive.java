/*
 * Holds all persistent progress in static fields: event bits, active and reserve Fighters, item
 * Slots, money, flags, player motion and box data, the encounter countdown and play times for each
 * save slot. initialize must run before any other method, and releaseAll drops everything again.
 * saveSlot writes the fields in a fixed order to the record "save" plus the slot number, then
 * storeTime rewrites a separate "time" record. loadSlot reads them back in the same order,
 * replaces the lists, then switches to the field component and loads the saved scene. Any change
 * to the write order must be mirrored in the read order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class SaveArchive {
    /**
     * One bit per event id, packed eight per byte with the low bit first.
     */
    private static byte[] slotBits;
    /**
     * Active Fighters; reserveSlots holds Fighters stashed with their state kept so restoreSlot
     * can bring them back.
     */
    public static Vector slots;
    private static Vector reserveSlots;
    /**
     * Slot objects: a stackable item (rank > 1) is added to its first existing stack, while any
     * other item gets one Slot per unit.
     */
    public static Vector items;
    /**
     * Each new Slot takes the next value; the counter is saved and loaded, so it keeps increasing
     * across sessions.
     */
    private static short nextItemId;
    public static int money;
    static byte[] flags;
    public static int playerAnimSpeed = 0;
    public static int playerStepIndex;
    public static int playerSequence;
    public static int playerMotion;
    public static short[] playerBox;
    /**
     * Ticks down toward an encounter in tickCountdown and is refilled with a random value.
     */
    public static int countdown = 0;
    private static long sessionStart;
    /**
     * Play time for the running session is now minus sessionStart plus accumulatedTime.
     */
    private static long accumulatedTime;
    private static long[] playTimes;
    private static String[] timeLabels;
    /**
     * For each save slot, the GameTables.shortArray value of each active Fighter's typeId at save
     * time, or null.
     */
    private static int[][] usedSlots;
    /**
     * Stays -1 until a save, a load or the time record sets it.
     */
    public static int saveIndex = -1;
    public static String cannotSaveMessage = "此处不能存档！";
    public static String saveErrorMessage = "存档错误！";
    public static String savedMessage = "存档成功！";
    public static String invalidSaveMessage = "无效存档！";
    public static String loadErrorMessage = "读挡失败！";

    public static void initialize() {
        int count;
        // The size rounds up to whole bytes: 17 events give 17 / 8 = 2 plus 1 for the remainder,
        // so 3 bytes.
        int size = (count = GameData.getEventCount()) / 8;
        if (count % 8 != 0) {
            size++;
        }
        slotBits = new byte[size];
        slots = new Vector();
        reserveSlots = new Vector();
        items = new Vector();
        money = 0;
        // The box is centred horizontally on the anchor and extends upward: width 16 and height 24
        // give {-8, -24, 16, 24}.
        playerBox = new short[]{(short) (-GameTables.playerBoxWidth / 2), (short) (-GameTables.playerBoxHeight), GameTables.playerBoxWidth, GameTables.playerBoxHeight};
        playerMotion = GameTables.playerMotion;
        playerStepIndex = GameTables.playerStepIndex;
        playerSequence = GameTables.playerSequence;
        // When flagNames is null, flags stays null. setFlag checks for that; saveSlot and
        // loadSlot read its length directly.
        if (GameTables.flagNames != null) {
            flags = new byte[GameTables.flagNames.length];
        }
        playTimes = new long[GameTables.saveSlots];
        timeLabels = new String[GameTables.saveSlots];
        usedSlots = new int[GameTables.saveSlots][];
        // If a time record exists, the running play time starts from slot 0's stored time.
        loadTimes(0);
        countdown = GameUtil.randomInt(GameTables.encounterBase) + GameTables.encounterSpread;
    }

    public static boolean isBitSet(int index) {
        int byteIndex = index / 8;
        // Example: index 13 gives byte 1, bit 13 - 8 = 5, mask 32.
        if ((slotBits[byteIndex] & (1 << (index - (byteIndex << 3)))) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for an unknown id or for a non-repeatable event that is already marked. Because
     * the bit is XORed, a repeatable event's bit alternates between set and clear on successive
     * triggers.
     */
    public static ScriptRunner triggerEvent(int id) {
        EventEntry key;
        if ((key = GameData.getEvent(id)) != null) {
            if (!key.repeatable && isBitSet(id)) {
                return null;
            }
            // toggle the event's bit
            int bit = id;
            int byteIndex = id / 8;
            int value = slotBits[byteIndex] ^ (1 << (bit - (byteIndex << 3)));
            slotBits[byteIndex] = (byte) value;
            return GameData.getEventTrigger(id);
        }
        return null;
    }

    /**
     * The matching Slot objects themselves are added, not copies; a slot matches if its item type
     * equals any entry in types.
     */
    public static Vector findItemsByType(byte[] types, int unused) {
        int size = items.size();
        Vector vector = new Vector(10);
        for (int idx = 0; idx < size; idx++) {
            Slot slot;
            if ((slot = (Slot) items.elementAt(idx)) != null) {
                Slot copy = slot;
                ItemDef def = GameData.getItem(slot.itemId);
                for (int k = 0; k < types.length; k++) {
                    if (def.type == types[k]) {
                        vector.addElement(slot);
                        break;
                    }
                }
            }
        }
        return vector;
    }

    /**
     * Sums counts across every slot that holds the item, so split stacks add up.
     */
    public static int countItemsOf(int id) {
        int size = items.size();
        int total = 0;
        for (int idx = 0; idx < size; idx++) {
            Slot slot;
            if ((slot = (Slot) items.elementAt(idx)) != null) {
                Slot copy = slot;
                if (slot.itemId == id) {
                    total += slot.count;
                }
            }
        }
        return total;
    }

    /**
     * Returns the first slot holding this item id, or null.
     */
    public static Slot findItemOfType(int id) {
        int size = items.size();
        for (int idx = 0; idx < size; idx++) {
            Slot slot;
            if ((slot = (Slot) items.elementAt(idx)) != null) {
                Slot copy = slot;
                if (slot.itemId == id) {
                    return slot;
                }
            }
        }
        return null;
    }

    // Returns how many of the requested items did not fit.
    public static int addItems(int id, int count) {
        // The id and item name are printed to standard output on each call.
        System.out.println(String.valueOf(id));
        ItemDef def = GameData.getItem(id);
        System.out.println(String.valueOf(def.name));
        if (def.rank > 1) {
            Slot slot;
            int remaining;
            if ((slot = findItemOfType(id)) != null) {
                // Only the first existing stack is topped up: rank 5, stack count 3 and a request
                // for 4 add 2 and return 2.
                int add = def.rank - slot.count >= count ? count : def.rank - slot.count;
                slot.count += add;
                remaining = count - add;
            } else {
                int add = def.rank >= count ? count : def.rank;
                Slot newSlot = new Slot(nextItemId++, id, add);
                items.addElement(newSlot);
                remaining = count - add;
            }
            return remaining;
        }
        // A non-stackable item gets one Slot per unit and always fits.
        for (int k = 0; k < count; k++) {
            Slot slot = new Slot(nextItemId++, id, 1);
            items.addElement(slot);
        }
        return 0;
    }

    public static void removeItems(int id, int count) {
        Slot slot;
        // Takes from the first matching slot until the request is met or no slot is left. An
        // emptied slot is removed, so the next lookup finds the following stack.
        while ((slot = findItemOfType(id)) != null && count > 0) {
            int take = slot.count > count ? count : slot.count;
            slot.count -= take;
            count -= take;
            if (slot.count <= 0) {
                items.removeElement(slot);
            }
        }
    }

    /**
     * Matches the slot's own id rather than its item id and reduces only that slot; an unknown id
     * does nothing.
     */
    public static void removeItemOfId(int slotId, int count) {
        int wanted = slotId;
        int size = items.size();
        int index = 0;
        Slot found;
        while (true) {
            if (index >= size) {
                found = null;
                break;
            }
            Slot candidate;
            if ((candidate = (Slot) items.elementAt(index)) != null && candidate.id == wanted) {
                found = candidate;
                break;
            }
            index++;
        }
        Slot slot = found;
        if (found != null) {
            int take = slot.count > count ? count : slot.count;
            slot.count -= take;
            if (slot.count <= 0) {
                items.removeElement(slot);
            }
        }
    }

    public static void useItem(Slot slot) {
        ItemDef def;
        // Items with flag 512 are not used up.
        if ((def = GameData.getItem(slot.itemId)).hasFlag(512)) {
            return;
        }
        if (--slot.count <= 0) {
            items.removeElement(slot);
        }
    }

    /**
     * Returns 1, without adding the slot, when the existing stack is already at rank. Otherwise
     * returns 0 after either growing that stack or adding the given slot with its count reset to
     * 1.
     */
    public static int stackItem(Slot slot) {
        ItemDef def;
        if ((def = GameData.getItem(slot.itemId)).rank > 1) {
            Slot found = findItemOfType(slot.itemId);
            if (found != null) {
                if (found.count + 1 <= def.rank) {
                    found.count++;
                    return 0;
                }
                return 1;
            }
        }
        slot.count = 1;
        items.addElement(slot);
        return 0;
    }

    public static int getSlotCount() {
        return slots.size();
    }

    /**
     * Throws if index is outside the active list.
     */
    public static Fighter getSlot(int index) {
        return (Fighter) slots.elementAt(index);
    }

    /**
     * Does nothing if the unit is already active. Otherwise a reserve unit is moved back with its
     * state kept, and only if none exists is a new Fighter created.
     */
    public static void restoreSlot(int id) {
        int index;
        if ((index = indexOfSlot(id, 0)) < 0) {
            int reserveIndex;
            if ((reserveIndex = indexOfSlot(id, 1)) >= 0) {
                Object moved = reserveSlots.elementAt(reserveIndex);
                reserveSlots.removeElementAt(reserveIndex);
                slots.addElement(moved);
                return;
            }
            slots.addElement(new Fighter(id, false));
        }
    }

    /**
     * Discards the active Fighter; stashSlot moves it to the reserve list instead.
     */
    public static void removeSlot(int id) {
        int index;
        if ((index = indexOfSlot(id, 0)) >= 0) {
            slots.removeElementAt(index);
        }
    }

    public static void stashSlot(int id) {
        int index;
        if ((index = indexOfSlot(id, 0)) >= 0) {
            reserveSlots.addElement(slots.elementAt(index));
            slots.removeElementAt(index);
        }
    }

    /**
     * listIndex 0 searches the active list and any other value searches the reserve list; matches
     * on typeId and returns -1 when absent.
     */
    public static int indexOfSlot(int id, int listIndex) {
        Vector list;
        if (listIndex == 0) {
            list = slots;
        } else {
            list = reserveSlots;
        }
        for (int k = 0; k < list.size(); k++) {
            if (((Fighter) list.elementAt(k)).typeId == id) {
                return k;
            }
        }
        return -1;
    }

    public static boolean tickCountdown() {
        // The post-decrement compares the old value, so a countdown of 3 returns true on the fifth
        // call (3, 2, 1, 0, then -1).
        if (countdown-- < 0) {
            countdown = GameUtil.randomInt(GameTables.encounterBase) + GameTables.encounterSpread;
            return true;
        }
        return false;
    }

    // Returns 0 on success, 1 when saving is not allowed here, 2 on error.
    public static byte saveSlot(int slotIndex, DataOutputStream stream) {
        try {
            // Component 4 is cast to FieldScreen; any exception in this method ends in the catch
            // and returns 2.
            FieldScreen screen = (FieldScreen) GameController.getInstance().getComponent(4);
            Actor focus = screen.focus;
            byte first = focus.behavior.cellX;
            byte second = focus.behavior.cellY;
            boolean state;
            // Saving is refused when saveAllowed is false. It is also refused when the focus cell
            // equals one of the (x, y) pairs checked in occupiedCells.
            matched: {
                if (!screen.saveAllowed) {
                    state = false;
                } else if (screen.occupiedCells != null) {
                    for (int k = 0; k < screen.occupiedCells.length / 2; k += 2) {
                        if (first == screen.occupiedCells[k << 1] && second == screen.occupiedCells[(k << 1) + 1]) {
                            state = false;
                            break matched;
                        }
                    }
                    state = true;
                } else {
                    state = true;
                }
            }
            if (!state) {
                return 1;
            }
            ByteArrayOutputStream buffer = null;
            DataOutputStream out;
            if (stream != null) {
                out = stream;
            } else {
                buffer = new ByteArrayOutputStream();
                out = new DataOutputStream(buffer);
            }
            // Count fields for the fighters, event bits, items and flags are written as single
            // bytes, and loadSlot reads them back as signed bytes.
            out.writeShort(screen.sceneId);
            out.writeInt(countdown);
            out.writeShort(focus.behavior.cellX);
            out.writeShort(focus.behavior.cellY);
            out.writeByte(focus.facing);
            out.writeShort(playerMotion);
            out.writeShort(playerAnimSpeed);
            out.writeByte(playerSequence);
            out.writeByte(playerStepIndex);
            out.writeShort(playerBox[0]);
            out.writeShort(playerBox[1]);
            out.writeShort(playerBox[2]);
            out.writeShort(playerBox[3]);
            out.writeByte(slots.size());
            for (int k = 0; k < slots.size(); k++) {
                Fighter unit;
                (unit = (Fighter) slots.elementAt(k)).save(out);
            }
            out.writeByte(reserveSlots.size());
            for (int k = 0; k < reserveSlots.size(); k++) {
                Fighter unit;
                (unit = (Fighter) reserveSlots.elementAt(k)).save(out);
            }
            out.writeByte(slotBits.length);
            out.write(slotBits);
            out.writeShort(nextItemId);
            out.writeInt(money);
            out.writeByte(items.size());
            for (int k = 0; k < items.size(); k++) {
                Slot slot;
                (slot = (Slot) items.elementAt(k)).write(out);
            }
            out.writeByte(flags.length);
            out.write(flags);
            byte[] bytes = buffer.toByteArray();
            boolean saved;
            // Example record name: slot 2 gives "save2". A failed write throws into the catch,
            // which returns 2.
            if (!(saved = GameUtil.writeRecord("save" + slotIndex, bytes))) {
                GameUtil.log("result!");
                throw new RuntimeException();
            }
            // The time record is updated only after the save record was written.
            storeTime(slotIndex);
            saveIndex = (byte) slotIndex;
            GameUtil.log("存档" + slotIndex);
            return 0;
        } catch (Exception e) {
            Exception error = e;
            e.printStackTrace();
            return 2;
        }
    }

    // Returns 0 on success, 1 when the record is missing, 2 on error.
    public static byte loadSlot(int slotIndex, DataInputStream stream) {
        try {
            DataInputStream input;
            if (stream != null) {
                input = stream;
            } else {
                byte[] bytes;
                // A missing or empty record returns 1 without touching any state.
                if ((bytes = GameUtil.readRecord("save" + slotIndex)) == null || bytes.length < 1) {
                    return 1;
                }
                input = new DataInputStream(new ByteArrayInputStream(bytes));
            }
            short sceneId = input.readShort();
            countdown = input.readInt();
            short posX = input.readShort();
            short posY = input.readShort();
            byte facing = input.readByte();
            playerMotion = input.readShort();
            playerAnimSpeed = input.readShort();
            playerSequence = input.readByte();
            playerStepIndex = input.readByte();
            (playerBox = new short[4])[0] = input.readShort();
            playerBox[1] = input.readShort();
            playerBox[2] = input.readShort();
            playerBox[3] = input.readShort();
            byte slotCount = input.readByte();
            // Both Fighter lists and the item list are cleared and rebuilt from the record rather
            // than merged.
            slots.removeAllElements();
            if (slotCount > 0) {
                for (int k = 0; k < slotCount; k++) {
                    slots.addElement(new Fighter(input));
                }
            }
            byte reserveCount = input.readByte();
            reserveSlots.removeAllElements();
            if (reserveCount > 0) {
                for (int k = 0; k < reserveCount; k++) {
                    reserveSlots.addElement(new Fighter(input));
                }
            }
            byte flagCount;
            // The event-bit length must equal the current allocation; otherwise the method throws
            // and returns 2. The flag length is checked the same way below.
            if ((flagCount = input.readByte()) != slotBits.length) {
                input.close();
                GameUtil.log("load!");
                throw new RuntimeException();
            }
            input.read(slotBits);
            nextItemId = input.readShort();
            money = input.readInt();
            byte itemCount = input.readByte();
            items.removeAllElements();
            for (int k = 0; k < itemCount; k++) {
                Slot loaded = new Slot(input);
                items.addElement(loaded);
            }
            byte flagBytes;
            if ((flagBytes = input.readByte()) != flags.length) {
                input.close();
                throw new RuntimeException();
            }
            input.read(flags);
            input.close();
            // The running play time continues from this slot's stored time.
            loadTimes(slotIndex);
            saveIndex = slotIndex;
            // Component 4 is shown first, and then the saved scene is loaded at the saved cell and
            // facing.
            GameController.getInstance().switchComponent(4, 0);
            GameController.getInstance().loadScene((int) sceneId, (int) posX, (int) posY, (int) facing);
            return 0;
        } catch (Exception e) {
            return 2;
        }
    }

    public static Fighter getSlotByIndex(int unused, int index) {
        return (Fighter) slots.elementAt(index);
    }

    /**
     * Clamps money to the range 0..moneyCap. With moneyCap 999 and money 990, adding 20 gives
     * 999 and adding -1000 gives 0.
     */
    public static void addMoney(int delta) {
        int current;
        int next;
        if ((next = (current = money) + delta) >= GameTables.moneyCap) {
            money = GameTables.moneyCap;
            return;
        }
        if (next < 0) {
            money = 0;
            return;
        }
        money = next;
    }

    /**
     * An index out of range, or flags that were never allocated, is ignored.
     */
    public static void setFlag(int index, int value) {
        if (flags != null && index >= 0 && index < flags.length) {
            flags[index] = (byte) value;
        }
    }

    /**
     * Restarts the session clock so the running play time resumes from time.
     */
    public static void setPlayTime(long time) {
        accumulatedTime = time;
        sessionStart = System.currentTimeMillis();
    }

    /**
     * Record layout: one byte for saveIndex, then for each slot a long time, an unsigned count
     * byte and that many unsigned bytes. A parse failure resets the play time to 0. When the
     * record is missing, all labels become empty and the used lists null.
     */
    private static void loadTimes(int slot) {
        byte[] bytes;
        if ((bytes = GameUtil.readRecord("time")) != null) {
            ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
            DataInputStream input = new DataInputStream(buffer);
            try {
                saveIndex = input.readByte();
                for (int k = 0; k < playTimes.length; k++) {
                    playTimes[k] = input.readLong();
                    timeLabels[k] = GameUtil.formatTime(playTimes[k]);
                    int count;
                    // A count of 0 leaves that slot's entry as it was.
                    if ((count = input.readUnsignedByte()) > 0) {
                        usedSlots[k] = new int[count];
                        for (int m = 0; m < count; m++) {
                            usedSlots[k][m] = input.readUnsignedByte();
                        }
                    }
                }
                // A negative slot reads the record without changing the running play time.
                if (slot >= 0) {
                    setPlayTime(playTimes[slot]);
                    return;
                }
                return;
            } catch (Exception e) {
                setPlayTime(0);
                return;
            }
        }
        for (int k = 0; k < playTimes.length; k++) {
            timeLabels[k] = "";
            usedSlots[k] = null;
        }
    }

    private static void storeTime(int slot) {
        // Example: sessionStart 10000, now 70000 and accumulatedTime 5000 give 65000 ms.
        playTimes[slot] = System.currentTimeMillis() - sessionStart + accumulatedTime;
        timeLabels[slot] = GameUtil.formatTime(playTimes[slot]);
        saveIndex = slot;
        if (slots.size() > 0) {
            usedSlots[slot] = new int[slots.size()];
            for (int k = 0; k < usedSlots[slot].length; k++) {
                usedSlots[slot][k] = GameTables.shortArray[getSlot(k).typeId];
            }
        } else {
            usedSlots[slot] = null;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            // Writes the same layout that loadTimes reads; a failure leaves the record unwritten
            // without reporting it.
            output.writeByte(saveIndex);
            for (int k = 0; k < playTimes.length; k++) {
                output.writeLong(playTimes[k]);
                if (usedSlots[k] != null) {
                    output.writeByte(usedSlots[k].length);
                    for (int m = 0; m < usedSlots[k].length; m++) {
                        output.writeByte(usedSlots[k][m]);
                    }
                } else {
                    output.writeByte(0);
                }
            }
            GameUtil.writeRecord("time", buffer.toByteArray());
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static String getTimeLabel(int index) {
        return timeLabels[index];
    }

    public static long getPlayTime(int index) {
        return playTimes[index];
    }

    public static int[] getUsedSlots(int index) {
        return usedSlots[index];
    }

    /**
     * Defaults to slot 0 when nothing was saved or loaded yet; saveSlot is called with null, so it
     * writes into its own buffer.
     */
    public static byte saveCurrent(DataOutputStream stream) {
        if (saveIndex < 0) {
            saveIndex = 0;
        }
        return saveSlot(saveIndex, (DataOutputStream) null);
    }

    public static byte loadCurrent(DataInputStream stream) {
        if (saveIndex < 0) {
            saveIndex = 0;
        }
        return loadSlot(saveIndex, (DataInputStream) null);
    }

    /**
     * After this call initialize must run again before any other method is used.
     */
    public static void releaseAll() {
        slotBits = null;
        slots = null;
        reserveSlots = null;
        items = null;
        playerBox = null;
        flags = null;
        playTimes = null;
        timeLabels = null;
        usedSlots = null;
    }
}
