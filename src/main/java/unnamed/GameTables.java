package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * ข้อมูลเกมจาก gamedata.bin
 */
public final class GameTables {

    public static final byte[] decryptKey = "Apocalypse".getBytes();
    public static final byte[] bitMasks = new byte[]{
        (byte)0, (byte)2, (byte)4, (byte)8, (byte)16
    };
    public static final byte[] sequence = new byte[]{
        (byte)0, (byte)1, (byte)2, (byte)3, (byte)4
    };
   
    public static String[] stringTableOne;
    private static String[] extraStrings;
    public static String[] entryNames;
    public static byte[] entryData;
    public static short[][] shortTables;
    public static int[][] intTables;
    private static String[] labels;
    public static byte[][] labelData;
    public static String[] textList;
    public static short flagsShort;
    public static byte countL;
    public static byte countM;
    public static byte countN;
    public static byte countO;
    public static int mode;
    public static int seedValue;
    static short[] shortArray;
    public static String[] nameList;
    public static byte[] valueList;
    public static byte mapScale;
    public static String[] mapNames;
    public static byte[][] mapData;
    public static byte[] tileIds;
    public static byte[] tileBytes;
    public static short[][] pairTables;
    public static boolean ready = true;
    public static String[] stringsB;
    public static int rowCount;
    public static int colCount;
    public static int colorCount;
    public static int startX;
    public static int startY;
    public static int frames;
    public static short[][] rects;
    public static int countI;
    public static String[] fileNames;
    public static byte[][] fileData;
    public static String titleText;
    public static String authorText;
    public static String versionText;
    public static String urlText;
    public static String footerText;
    public static int baseIndex;
    public static int[] intValues;
    public static short cellWidth;
    public static short cellHeight;
    public static short cellCount;
    public static String[] tileNames;
    public static short[] tileIndices;
    public static short[][] tileRects;

    /**
     * Sections are parsed strictly in file order, so each helper must consume exactly its own
     * bytes or every later section is misread.
     */
    public static void load() {
        try {
            GameUtil.openResource("/", "gamedata.bin");
            int length = GameUtil.getInput().readInt();
            byte[] data = new byte[length];
            GameUtil.getInput().readFully(data);
            GameUtil.closeResource();
            // The payload is XORed with decryptKey before parsing. Only the length prefix is read
            // from the raw stream.
            GameUtil.xorBytes(data, decryptKey);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            readStringTable(stream);
            readExtraStrings(stream);
            readEntries(stream);
            readShortArray(stream);
            mode = stream.readByte();
            readSeedAndFiles(stream);
            readLayout(stream);
            titleText = stream.readUTF();
            authorText = stream.readUTF();
            versionText = stream.readUTF();
            urlText = stream.readUTF();
            footerText = stream.readUTF();
            readStartAndRects(stream);
            flagsShort = stream.readShort();
            countL = stream.readByte();
            countM = stream.readByte();
            countN = stream.readByte();
            countO = stream.readByte();
            readTextList(stream);
            readShortTables(stream);
            readIntTables(stream);
            readNameTable(stream);
            readMapData(stream);
            readPairTables(stream);
            readLabels(stream);
            // This section is passed over without storing anything. The tile table that follows
            // depends on it being fully consumed.
            StreamSkipper.skipRecords(stream);
            readTileTable(stream);
            stream.close();
        } catch (Throwable thrown) {
            // ส่งต่อ exception เดิมโดยไม่ต้องประกาศ throws
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Every count here is read as a signed byte, so counts above 127 come out negative and array
     * creation fails.
     */
    private static void readTileTable(DataInputStream stream) throws IOException {
        stream.readByte();
        byte n = stream.readByte();
        intValues = new int[n];

        for (int i = 0; i < n; i++) {
            intValues[i] = stream.readByte();
        }

        stream.readByte();
        stream.readShort();
        cellWidth = stream.readShort();
        cellHeight = stream.readShort();
        cellCount = stream.readShort();
        n = stream.readByte();
        tileNames = new String[n];
        tileIndices = new short[n];
        tileRects = new short[n][2];

        // Each entry is stored as name, two rect shorts, then the index, in that order.
        for (int i = 0; i < n; i++) {
            tileNames[i] = stream.readUTF();
            tileRects[i][0] = stream.readShort();
            tileRects[i][1] = stream.readShort();
            tileIndices[i] = stream.readShort();
        }
    }

    private static void readLabels(DataInputStream stream) throws IOException {
        int n = stream.readByte();
        labels = new String[n];
        labelData = new byte[n][];

        for (int i = 0; i < n; i++) {
            labels[i] = stream.readUTF();
            // A label's byte length must be in the range 0 to 127.
            byte len = stream.readByte();
            labelData[i] = new byte[len];

            for (int j = 0; j < len; j++) {
                labelData[i][j] = stream.readByte();
            }
        }
    }

    /**
     * Each pair is a byte key followed by a short value, stored interleaved: 3 pairs give 6
     * shorts, with even slots holding keys and odd slots holding values.
     */
    private static void readPairTables(DataInputStream stream) throws IOException {
        byte n = stream.readByte();
        pairTables = new short[n][];

        for (int i = 0; i < n; i++) {
            byte pairCount = stream.readByte();
            pairTables[i] = new short[pairCount << 1];

            for (int j = 0; j < pairCount << 1; j += 2) {
                pairTables[i][j] = stream.readByte();
                pairTables[i][j + 1] = stream.readShort();
            }
        }
    }

    private static void readMapData(DataInputStream stream) throws IOException {
        mapScale = stream.readByte();
        byte n = stream.readByte();
        mapNames = new String[n];
        mapData = new byte[n][];

        for (int i = 0; i < n; i++) {
            mapNames[i] = stream.readUTF();
            byte head = stream.readByte();
            int count = stream.readInt();
            // The head byte goes in slot 0 and the body is shifted by one, so count 5 gives an
            // array of 6.
            mapData[i] = new byte[count + 1];
            mapData[i][0] = head;

            for (int j = 0; j < count; j++) {
                mapData[i][j + 1] = stream.readByte();
            }
        }

        n = stream.readByte();
        tileIds = new byte[n];

        for (int i = 0; i < n; i++) {
            tileIds[i] = stream.readByte();
        }

        n = stream.readByte();
        // Entries are stored as flat triples, so entry i occupies i*3 through i*3+2.
        tileBytes = new byte[n * 3];

        for (int i = 0; i < tileBytes.length; i++) {
            tileBytes[i] = stream.readByte();
        }
    }

    private static void readNameTable(DataInputStream stream) throws IOException {
        byte n = stream.readByte();
        valueList = new byte[n];
        nameList = new String[n];

        for (int i = 0; i < n; i++) {
            nameList[i] = stream.readUTF();
            valueList[i] = stream.readByte();
        }
    }

    /**
     * Each table is flattened with its header at index 0 and the rows concatenated after it. Row
     * boundaries are not kept.
     */
    private static void readIntTables(DataInputStream stream) throws IOException {
        byte n = stream.readByte();
        intTables = new int[n][];

        for (int i = 0; i < n; i++) {
            int header = stream.readInt();
            // This local shadows the static rowCount, so the static field is not changed here.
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

            // For example, rows of length 2 and 3 give a flat length of 6, with the header at 0
            // and the values at 1 through 5.
            int[] flat = new int[flatLen + 1];
            flat[0] = header;
            int pos = 0;

            for (int j = 0; j < rows.length; j++) {
                for (int k = 0; k < rows[j].length; k++) {
                    flat[++pos] = rows[j][k];
                }
            }

            intTables[i] = flat;
        }
    }

    private static void readShortTables(DataInputStream stream) throws IOException {
        byte tableCount = stream.readByte();
        shortTables = new short[tableCount][];

        for (int i = 0; i < tableCount; i++) {
            // A short table's length is a full int, unlike most counts here, which are signed
            // bytes.
            int len = stream.readInt();
            short[] table = new short[len];

            for (int j = 0; j < table.length; j++) {
                table[j] = stream.readShort();
            }

            shortTables[i] = table;
        }
    }

    private static void readTextList(DataInputStream stream) throws IOException {
        byte n = stream.readByte();
        textList = new String[n];

        for (int i = 0; i < n; i++) {
            textList[i] = stream.readUTF();
        }
    }

    private static void readStartAndRects(DataInputStream stream) throws IOException {
        startX = stream.readByte();
        startY = stream.readByte();
        frames = stream.readByte();
        // The discarded byte keeps the following rect count aligned.
        stream.readByte();
        byte rectCount = stream.readByte();
        rects = new short[rectCount][2];

        for (int i = 0; i < rects.length; i++) {
            rects[i][0] = stream.readShort();
            rects[i][1] = stream.readShort();
        }
    }

    private static void readLayout(DataInputStream stream) throws IOException {
        ready = stream.readBoolean();
        rowCount = stream.readShort();
        // The discarded shorts keep the stream aligned and are not stored.
        stream.readShort();
        colCount = stream.readShort();
        colorCount = stream.readShort();
        stream.readShort();
        stream.readShort();
        byte n = stream.readByte();
        stringsB = new String[n];

        for (int i = 0; i < n; i++) {
            stringsB[i] = stream.readUTF();
        }
    }

    private static void readSeedAndFiles(DataInputStream stream) throws IOException {
        seedValue = stream.readInt();
        countI = stream.readByte();
        byte fileCount = stream.readByte();
        fileNames = new String[fileCount];
        fileData = new byte[fileCount][];

        for (int i = 0; i < fileCount; i++) {
            fileNames[i] = stream.readUTF();
            int size = stream.readInt();
            // The size is read as an int, so file payloads are not limited to 127 bytes.
            fileData[i] = GameUtil.readBytes(stream, size);
        }
    }

    private static void readShortArray(DataInputStream stream) throws IOException {
        byte len = stream.readByte();

        if (len > 0) {
            shortArray = new short[len];

            for (int i = 1; i < len; i++) {
                shortArray[i] = stream.readShort();
            }
        }
    }

    private static void readEntries(DataInputStream stream) throws IOException {
        byte n = stream.readByte();
        entryNames = new String[n];
        // Three bytes per name, stored at i*3, i*3+1 and i*3+2.
        entryData = new byte[n * 3];

        for (int i = 0; i < n; i++) {
            entryNames[i] = stream.readUTF();
            entryData[i * 3] = stream.readByte();
            entryData[i * 3 + 1] = stream.readByte();
            entryData[i * 3 + 2] = stream.readByte();
        }
    }

    private static void readExtraStrings(DataInputStream stream) throws IOException {
        byte n = stream.readByte();

        // When the count is zero or negative, the field keeps its previous value, which is null on
        // first load.
        if (n > 0) {
            extraStrings = new String[n];

            for (int i = 0; i < n; i++) {
                extraStrings[i] = stream.readUTF();
            }
        }
    }

    private static void readStringTable(DataInputStream stream) throws IOException {
        byte n = stream.readByte();

        // When the count is zero or negative, stringTableOne keeps its previous value, which is
        // null on first load.
        if (n > 0) {
            stringTableOne = new String[n];

            for (int i = 0; i < n; i++) {
                stringTableOne[i] = stream.readUTF();
            }
        }
    }

    /**
     * Expects DeviceConfig.loadDeviceConfig to have run already, since it reads touchEnabled and
     * spacingX.
     */
    public static void updateBaseIndex() {
        if (!DeviceConfig.touchEnabled) {
            // This changes the contents of the shared array, since final only fixes the reference.
            // Once it runs, slots 2 and 3 both hold 8 until the class is reloaded.
            bitMasks[2] = bitMasks[3];
        }

        // For example, a spacingX of 2 gives a baseIndex of 5.
        baseIndex = DeviceConfig.spacingX + 3;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
