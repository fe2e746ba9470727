/*
 * Holds the game's static lookup tables, all filled by one call to load from the gamedata.bin
 * resource. load reads a length-prefixed block, passes it with decryptKey to GameUtil.xorBytes,
 * and then parses it through a fixed sequence of private readers that share one DataInputStream.
 * Each reader starts exactly where the previous one stopped, so the order of calls must match the
 * data layout. Most counts are single signed bytes, and several values are read and discarded.
 * updateRowHeight is separate and depends on DeviceConfig having been loaded.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * ข้อมูลเกมจาก gamedata.bin
 */
public final class GameTables {

    /**
     * The key bytes come from String.getBytes with the platform default charset, and in this class
     * only load uses them.
     */
    public static final byte[] decryptKey = "Apocalypse".getBytes();
    /**
     * The contents are not fixed: updateRowHeight overwrites element 2 in place, and every reader
     * of this array sees that change.
     */
    public static final byte[] bitMasks = new byte[]{
        (byte)0, (byte)2, (byte)4, (byte)8, (byte)16
    };
    public static final byte[] sequence = new byte[]{
        (byte)0, (byte)1, (byte)2, (byte)3, (byte)4
    };
   
    public static String[] speakerNames;
    private static String[] extraStrings;
    public static String[] titleEntries;
    /**
     * Three bytes per title entry, laid out flat: entry i uses indices i*3 to i*3+2.
     */
    public static byte[] titleEntryData;
    public static short[][] skillUnlocks;
    /**
     * Each table is flattened. Index 0 holds the table header, and every row's values follow back
     * to back, with the row lengths discarded.
     */
    public static int[][] levelTables;
    private static String[] formulaNames;
    public static byte[][] classFormulas;
    public static String[] flagNames;
    public static short playerMotion;
    public static byte playerBoxWidth;
    public static byte playerBoxHeight;
    public static byte playerStepIndex;
    public static byte playerSequence;
    public static int saveSlots;
    public static int moneyCap;
    static short[] shortArray;
    public static String[] equipSlotNames;
    public static byte[] equipSlotTypes;
    public static byte statCount;
    public static String[] statNames;
    /**
     * Each entry starts with a head byte at index 0, followed by its data bytes.
     */
    public static byte[][] statData;
    public static byte[] tileIds;
    public static byte[] statShares;
    /**
     * Each formula holds pairs interleaved as byte value then short value, so its length is twice
     * its pair count.
     */
    public static short[][] formulas;
    public static boolean loadingBar = true;
    public static String[] loadingHints;
    public static int loadingBarImage;
    public static int loadingX;
    public static int loadingY;
    public static int encounterBase;
    public static int encounterSpread;
    public static int buffRows;
    public static short[][] classTargets;
    public static int sellPercent;
    public static String[] itemCategories;
    public static byte[][] categoryTypes;
    public static String titleMusic;
    public static String bossMusic;
    public static String battleMusic;
    public static String victoryMusic;
    public static String introMusic;
    public static int rowHeight;
    public static int[] intValues;
    public static short worldMapWidth;
    public static short worldMapHeight;
    public static short worldMapMotion;
    public static String[] placeNames;
    public static short[] placeIds;
    /**
     * Parallel with placeNames and placeIds; each entry is a pair of shorts stored as [0] then
     * [1].
     */
    public static short[][] placePositions;

    public static void load() {
        try {
            GameUtil.openResource("/", "gamedata.bin");
            // The first int is the payload's byte length. readFully throws EOFException if the
            // resource holds fewer bytes, and the resource is closed before any parsing starts.
            int length = GameUtil.getInput().readInt();
            byte[] data = new byte[length];
            GameUtil.getInput().readFully(data);
            GameUtil.closeResource();
            GameUtil.xorBytes(data, decryptKey);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            // From here every reader consumes the same in-memory stream in this exact order;
            // inserting, removing or reordering a call shifts every later field.
            readSpeakerNames(stream);
            readExtraStrings(stream);
            readTitleMenu(stream);
            readShortArray(stream);
            saveSlots = stream.readByte();
            readShop(stream);
            readLoadingScreen(stream);
            titleMusic = stream.readUTF();
            bossMusic = stream.readUTF();
            battleMusic = stream.readUTF();
            victoryMusic = stream.readUTF();
            introMusic = stream.readUTF();
            readBattleTables(stream);
            playerMotion = stream.readShort();
            playerBoxWidth = stream.readByte();
            playerBoxHeight = stream.readByte();
            playerStepIndex = stream.readByte();
            playerSequence = stream.readByte();
            readFlagNames(stream);
            readSkillUnlocks(stream);
            readLevelTables(stream);
            readEquipSlots(stream);
            readStats(stream);
            readFormulas(stream);
            readClassFormulas(stream);
            StreamSkipper.skipRecords(stream);
            readWorldMap(stream);
            stream.close();
        } catch (Throwable thrown) {
            // ส่งต่อ exception เดิมโดยไม่ต้องประกาศ throws
            throw sneakyThrow(thrown);
        }
    }

    private static void readWorldMap(DataInputStream stream) throws IOException {
        stream.readByte();
        // Counts are signed bytes, so a stored value above 127 reads as negative and array
        // creation throws NegativeArraySizeException, which load rethrows.
        byte n = stream.readByte();
        intValues = new int[n];

        for (int i = 0; i < n; i++) {
            // Each value is a sign-extended byte, so these ints range from -128 to 127.
            intValues[i] = stream.readByte();
        }

        stream.readByte();
        stream.readShort();
        worldMapWidth = stream.readShort();
        worldMapHeight = stream.readShort();
        worldMapMotion = stream.readShort();
        n = stream.readByte();
        placeNames = new String[n];
        placeIds = new short[n];
        placePositions = new short[n][2];

        // For each place the data holds the name, two position shorts and then the id, which
        // differs from the order in which the arrays are declared.
        for (int i = 0; i < n; i++) {
            placeNames[i] = stream.readUTF();
            placePositions[i][0] = stream.readShort();
            placePositions[i][1] = stream.readShort();
            placeIds[i] = stream.readShort();
        }
    }

    private static void readClassFormulas(DataInputStream stream) throws IOException {
        int n = stream.readByte();
        formulaNames = new String[n];
        classFormulas = new byte[n][];

        // Each class formula is a name, then a byte length, then that many raw bytes; a zero
        // length gives an empty array.
        for (int i = 0; i < n; i++) {
            formulaNames[i] = stream.readUTF();
            byte len = stream.readByte();
            classFormulas[i] = new byte[len];

            for (int j = 0; j < len; j++) {
                classFormulas[i][j] = stream.readByte();
            }
        }
    }

    private static void readFormulas(DataInputStream stream) throws IOException {
        byte n = stream.readByte();
        formulas = new short[n][];

        for (int i = 0; i < n; i++) {
            byte pairCount = stream.readByte();
            // Example: pairCount 3 allocates 6 shorts; indices 0, 2 and 4 get sign-extended bytes,
            // and indices 1, 3 and 5 get shorts.
            formulas[i] = new short[pairCount << 1];

            for (int j = 0; j < pairCount << 1; j += 2) {
                formulas[i][j] = stream.readByte();
                formulas[i][j + 1] = stream.readShort();
            }
        }
    }

    private static void readStats(DataInputStream stream) throws IOException {
        // statCount is stored on its own and is not the number of statNames entries, which comes
        // from the next byte.
        statCount = stream.readByte();
        byte n = stream.readByte();
        statNames = new String[n];
        statData = new byte[n][];

        for (int i = 0; i < n; i++) {
            statNames[i] = stream.readUTF();
            byte head = stream.readByte();
            int count = stream.readInt();
            // One extra slot holds the head byte, so a count of 4 gives a 5-byte array with its
            // data at indices 1 to 4.
            statData[i] = new byte[count + 1];
            statData[i][0] = head;

            for (int j = 0; j < count; j++) {
                statData[i][j + 1] = stream.readByte();
            }
        }

        n = stream.readByte();
        tileIds = new byte[n];

        for (int i = 0; i < n; i++) {
            tileIds[i] = stream.readByte();
        }

        n = stream.readByte();
        // Three bytes per entry, so a count of 4 reads 12 bytes.
        statShares = new byte[n * 3];

        for (int i = 0; i < statShares.length; i++) {
            statShares[i] = stream.readByte();
        }
    }

    private static void readEquipSlots(DataInputStream stream) throws IOException {
        byte n = stream.readByte();
        equipSlotTypes = new byte[n];
        equipSlotNames = new String[n];

        for (int i = 0; i < n; i++) {
            equipSlotNames[i] = stream.readUTF();
            equipSlotTypes[i] = stream.readByte();
        }
    }

    private static void readLevelTables(DataInputStream stream) throws IOException {
        byte n = stream.readByte();
        levelTables = new int[n][];

        for (int i = 0; i < n; i++) {
            // Unlike most counts in this data, the header, the row count and each row length are
            // full ints.
            int header = stream.readInt();
            int rowCount = stream.readInt();
            int[][] rows = new int[rowCount][];
            int flatLen = 0;

            for (int j = 0; j < rows.length; j++) {
                int rowLen = stream.readInt();
                rows[j] = new int[rowLen];
                flatLen += rowLen;

                for (int k = 0; k < rowLen; k++) {
                    rows[j][k] = stream.readInt();
                }
            }

            int[] flat = new int[flatLen + 1];
            flat[0] = header;
            int pos = 0;

            for (int j = 0; j < rows.length; j++) {
                for (int k = 0; k < rows[j].length; k++) {
                    // The pre-increment starts writing at index 1, after the header. Example:
                    // header 7 with rows {1,2} and {3} becomes {7,1,2,3}.
                    flat[++pos] = rows[j][k];
                }
            }

            levelTables[i] = flat;
        }
    }

    private static void readSkillUnlocks(DataInputStream stream) throws IOException {
        byte tableCount = stream.readByte();
        skillUnlocks = new short[tableCount][];

        for (int i = 0; i < tableCount; i++) {
            // The table count is a byte, but each table's length is an int giving how many shorts
            // follow.
            int len = stream.readInt();
            short[] table = new short[len];

            for (int j = 0; j < table.length; j++) {
                table[j] = stream.readShort();
            }

            skillUnlocks[i] = table;
        }
    }

    private static void readFlagNames(DataInputStream stream) throws IOException {
        byte n = stream.readByte();
        flagNames = new String[n];

        for (int i = 0; i < n; i++) {
            flagNames[i] = stream.readUTF();
        }
    }

    private static void readBattleTables(DataInputStream stream) throws IOException {
        encounterBase = stream.readByte();
        encounterSpread = stream.readByte();
        buffRows = stream.readByte();
        // One byte between the buff row count and the target count is read and discarded.
        stream.readByte();
        byte rectCount = stream.readByte();
        classTargets = new short[rectCount][2];

        for (int i = 0; i < classTargets.length; i++) {
            classTargets[i][0] = stream.readShort();
            classTargets[i][1] = stream.readShort();
        }
    }

    private static void readLoadingScreen(DataInputStream stream) throws IOException {
        loadingBar = stream.readBoolean();
        loadingBarImage = stream.readShort();
        // The shorts read here and below without assignment are consumed only to keep the stream
        // aligned with later fields.
        stream.readShort();
        loadingX = stream.readShort();
        loadingY = stream.readShort();
        stream.readShort();
        stream.readShort();
        byte n = stream.readByte();
        loadingHints = new String[n];

        for (int i = 0; i < n; i++) {
            loadingHints[i] = stream.readUTF();
        }
    }

    private static void readShop(DataInputStream stream) throws IOException {
        moneyCap = stream.readInt();
        sellPercent = stream.readByte();
        byte fileCount = stream.readByte();
        itemCategories = new String[fileCount];
        categoryTypes = new byte[fileCount][];

        for (int i = 0; i < fileCount; i++) {
            itemCategories[i] = stream.readUTF();
            int size = stream.readInt();
            // Each category's bytes are preceded by an int size, which is passed on to
            // GameUtil.readBytes.
            categoryTypes[i] = GameUtil.readBytes(stream, size);
        }
    }

    private static void readShortArray(DataInputStream stream) throws IOException {
        // A zero or negative length leaves shortArray unchanged, which is null on first load.
        byte len = stream.readByte();

        if (len > 0) {
            shortArray = new short[len];

            for (int i = 1; i < len; i++) {
                shortArray[i] = stream.readShort();
            }
        }
    }

    private static void readTitleMenu(DataInputStream stream) throws IOException {
        byte n = stream.readByte();
        titleEntries = new String[n];
        titleEntryData = new byte[n * 3];

        for (int i = 0; i < n; i++) {
            titleEntries[i] = stream.readUTF();
            titleEntryData[i * 3] = stream.readByte();
            titleEntryData[i * 3 + 1] = stream.readByte();
            titleEntryData[i * 3 + 2] = stream.readByte();
        }
    }

    private static void readExtraStrings(DataInputStream stream) throws IOException {
        // As with speakerNames, a count of zero or less leaves extraStrings untouched.
        byte n = stream.readByte();

        if (n > 0) {
            extraStrings = new String[n];

            for (int i = 0; i < n; i++) {
                extraStrings[i] = stream.readUTF();
            }
        }
    }

    private static void readSpeakerNames(DataInputStream stream) throws IOException {
        byte n = stream.readByte();

        // When the count is zero or negative, speakerNames keeps its previous value, which is
        // null on first load.
        if (n > 0) {
            speakerNames = new String[n];

            for (int i = 0; i < n; i++) {
                speakerNames[i] = stream.readUTF();
            }
        }
    }

    /**
     * Expects DeviceConfig.loadDeviceConfig to have run already, since it reads touchEnabled and
     * fontHeight.
     */
    public static void updateRowHeight() {
        // When touch is off, the mask at index 2 takes the value at index 3, so {0,2,4,8,16}
        // becomes {0,2,8,8,16}; calling this again leaves it that way.
        if (!DeviceConfig.touchEnabled) {
            bitMasks[2] = bitMasks[3];
        }

        // For example, a fontHeight of 2 gives a rowHeight of 5.
        rowHeight = DeviceConfig.fontHeight + 3;
    }

    /**
     * T is inferred as RuntimeException at the call site, and because generic casts are erased the
     * cast checks nothing, so any Throwable, checked or not, is thrown unchanged. The
     * RuntimeException return type lets callers write throw sneakyThrow(...), so the compiler
     * treats that branch as ending there.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
