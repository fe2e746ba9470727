/*
 * Collects static helpers shared across the game. init must run first, because it creates the
 * sorted items vector, the shared IO buffer and the time-seeded Random, then runs a class probe
 * that can abort startup. Resource reading is stateful: openResource stores one DataInputStream in
 * a static field, getInput hands it out, the read helpers consume it, and closeResource releases
 * it, so opening a second resource replaces the first reference. The rest covers saving to record
 * 1 of a record store, XOR scrambling, halfword packing, digit splitting and small numeric checks.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class GameUtil { // generic utility
    /**
     * One scratch array is returned to every caller of getBuffer, so what one user writes into it
     * is seen by the next.
     */
    private static byte[] buffer;
    /**
     * insertSorted keeps this in descending order of lastCount; adding elements any other way
     * breaks the binary search it relies on.
     */
    public static Vector items;
    /**
     * Holds the stream of the resource most recently opened; it is null after a failed open or
     * after closeResource.
     */
    private static DataInputStream input;
    private static Random random;
    /**
     * Every toDigits call reuses this array, which limits numbers to nine digits.
     */
    private static int[] digits = new int[9];
    private static int digitCount = 0;

    public static void init() {
        items = new Vector(10);
        // DeviceConfig.bufferKb kilobytes; a value of 4 gives 4096 bytes.
        buffer = new byte[DeviceConfig.bufferKb << 10];
        random = new Random(System.currentTimeMillis());
        // The probe throws RuntimeException when a listed class is present, which makes init
        // itself fail.
        probeClasses();
    }

    public static void insertSorted(TrackedCounter x) { // insert x into sorted-descending Vector using binary search
        if(items.isEmpty()) {
            items.addElement(x);
        } else {
            int key = x.lastCount;
            int lastIndex = items.size() - 1;
            int low = 0;
            int high = items.size();

            TrackedCounter current;
            // low only moves to a mid whose count exceeds key, and high only to a mid whose count
            // does not, so the range narrows to one slot; at the break mid equals low, so current
            // is items[low].
            while(true) {
                int mid = (high + low) / 2;
                current = (TrackedCounter)items.elementAt(mid);
                if(high == low || high == low + 1) {
                    break;
                }

                if(current.lastCount > key) {
                    low = mid;
                } else {
                    high = mid;
                }
            }

            // Example with counts [9,5,3] and key 5: mid 1 holds 5, which is not greater, so high
            // becomes 1; then mid 0 holds 9 and the loop stops; since 9 > 5, x goes in at index 1,
            // ahead of the old 5, so equal counts land before existing ones.
            if(current.lastCount > key) {
                // When low is the last index, every element outranks x and x is appended; for
                // [9,5,3] and key 1, low climbs to 2.
                if(low == lastIndex) {
                    items.addElement(x);
                } else {
                    items.insertElementAt(x, low + 1);
                }
            } else {
                items.insertElementAt(x, low);
            }
        }
    }

    public static byte[] getBuffer() { // returns the shared IO buffer
        return buffer;
    }

    public static boolean openResource(String path, String filename) { // opens [path]filename for reading
        // A null path uses filename alone; otherwise the two are joined with no separator, so path
        // must end with its own slash.
        String fullPath = path != null ? new StringBuffer(String.valueOf(path)).append(filename).toString() : filename;
        log(new StringBuffer("\u52a0\u8f7d\u8d44\u6e90:").append(fullPath).toString()); // "加载资源:" = "Loading resource:"
        InputStream stream;
        // The lookup goes through String's Class, so a name starting with "/" is read from the
        // resource root.
        if((stream = fullPath.getClass().getResourceAsStream(fullPath)) != null) {
            input = new DataInputStream(stream);
            return true;
        } else {
            input = null;
            return false;
        }
    }

    public static void closeResource() {
        try {
            // After a failed open, input is null and close throws NullPointerException, which the
            // catch absorbs, leaving input null.
            input.close();
            input = null;
        } catch (Exception e) {
            input = null;
        }

        System.gc();
    }

    public static DataInputStream getInput() {
        return input;
    }

    public static void log(Object x) {
        // A null x throws NullPointerException.
        System.out.println(x.toString());
    }

    public static void printArray(short[] x) {
        // Output starts with an empty line; a null array prints "null" with no trailing newline.
        System.out.println();
        if(x == null) {
            System.out.print("null");
        } else {
            for(int i = 0; i < x.length; ++i) {
                System.out.print(new StringBuffer(String.valueOf(x[i])).append(",").toString());
            }

            System.out.println();
        }
    }

    private static void probeClasses() { // fails if any of the listed classes can be instantiated
        String[] names = new String[]{"XMessage", "XConnection"};
        int i = 0;

        try {
            while(i < names.length) {
                try {
                    Class cls = Class.forName(names[i]);
                    Object instance = cls.newInstance();
                    instance.toString();
                    // Reaching here means the class loaded; this RuntimeException is not caught by
                    // the ClassNotFoundException handler and escapes to init, so only a missing
                    // class lets the loop advance.
                    throw new RuntimeException();
                } catch (ClassNotFoundException e) {
                    ++i;
                }
            }
        } catch (InstantiationException e) {
            throw new RuntimeException();
        } catch (IllegalAccessException e) {
            throw new RuntimeException();
        }
    }

    public static boolean inRect(int x, int y, int left, int top, int right, int bottom) {
        // Bounds are exclusive: a point with x equal to left or right counts as outside.
        return x > left && x < right && y > top && y < bottom;
    }

    public static boolean overlaps(int x, int y, int width, int height, int viewX, int viewY, int viewWidth, int viewHeight) { // true if the rect (x, y, width, height) lies partly inside a view of viewWidth x viewHeight at the origin; viewX and viewY are not used
        int pivotX = 0; // view origin
        int pivotY = 0;
        // The left and top tests are strict but the right and bottom tests inclusive, so with
        // viewWidth 240 a rect at x 240 still overlaps while one ending exactly at x 0 does not.
        return x + width > pivotX && x <= viewWidth + pivotX && y + height > pivotY && y <= viewHeight + pivotY;
    }

    public static int randomInt(int max) {
        // init must have created random first; a max of 0 throws ArithmeticException.
        return Math.abs(random.nextInt()) % max;
    }

    public static int[] readInts(DataInputStream input, int count) { // read `count` ints from stream
        // A count of zero or less yields null rather than an empty array.
        if(count <= 0) {
            return null;
        } else {
            try {
                int[] values = new int[count];

                for(int i = 0; i < count; ++i) {
                    values[i] = input.readInt();
                }

                return values;
            } catch (Exception e) {
                log(new StringBuffer("\u8f09\u5165\u6587\u4ef6\u932f\u8aa4!\n").append(e.getMessage()).toString()); // "載入文件錯誤" = "Load file error"
                throw new RuntimeException();
            }
        }
    }

    public static short[] readShorts(DataInputStream input, int count) { // read `count` shorts from stream
        // Follows the same null-on-zero and fail-on-error rules as readInts.
        if(count <= 0) {
            return null;
        } else {
            try {
                short[] values = new short[count];

                for(int i = 0; i < count; ++i) {
                    values[i] = input.readShort();
                }

                return values;
            } catch (Exception e) {
                log(new StringBuffer("\u8f09\u5165\u6587\u4ef6\u932f\u8aa4!\n").append(e.getMessage()).toString());
                throw new RuntimeException();
            }
        }
    }

    public static byte[] readBytes(DataInputStream input, int count) {
        // Follows the same null-on-zero and fail-on-error rules as readInts.
        if(count <= 0) {
            return null;
        } else {
            try {
                byte[] values = new byte[count];

                for(int i = 0; i < count; ++i) {
                    values[i] = input.readByte();
                }

                return values;
            } catch (Exception e) {
                log(new StringBuffer("\u8f09\u5165\u6587\u4ef6\u932f\u8aa4!\n").append(e.getMessage()).toString());
                throw new RuntimeException();
            }
        }
    }

    public static int parseInt(String s, int start, int end) {
        int times = 1;
        // 45 is '-'; the sign is consumed and the digits start one position later.
        if(s.charAt(start) == 45) {
            times = -1;
            ++start;
        }

        int result = 0;
        // Digits are read right to left, from end - 1 down to start, with 48 as '0' and no check
        // for non-digits; "x-42" with start 1 and end 4 gives 2*1 + 4*10 = 42, then -42.
        for(int multiplier = 1; end-- > start; multiplier *= 10) {
            result += (s.charAt(end) - 48) * multiplier;
        }

        return result * times;
    }

    public static int[] toDigits(int value) {
        // Digits are stored least significant first, so 305 gives 5,0,3 and digitCount 3; the sign
        // is dropped.
        int absVal = Math.abs(value);
        int index = 0;
        digitCount = 0;
        if(absVal != 0) {
            // Values of ten digits, 1,000,000,000 and above, overrun the nine slots and throw
            // ArrayIndexOutOfBoundsException.
            while(absVal > 0) {
                digits[index++] = (byte)(absVal % 10);
                absVal /= 10;
                ++digitCount;
            }
        } else {
            digits[0] = 0;
            digitCount = 1;
        }

        // The shared array is returned, so entries past getDigitCount() hold leftovers, and the
        // next call overwrites this result.
        return digits;
    }

    public static int getDigitCount() {
        return digitCount;
    }

    public static int signum(int value) {
        if(value > 0) {
            return 1;
        } else {
            return value < 0 ? -1 : 0;
        }
    }

    public static int clamp(int value, int min, int max) { // clamp value between min and max
        // With min above max, a value above max returns max and every other value returns min.
        if(value > max) {
            return max;
        } else {
            return value < min ? min : value;
        }
    }

    public static byte[] readRecord(String storeName) { // reads record index 1 from RMS store
        RecordStore store = null;

        byte[] record;
        try {
            // Opening with createIfNecessary false turns a missing store into an exception, so the
            // method returns null instead of creating an empty store.
            store = RecordStore.openRecordStore(storeName, false);
            record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            log(new StringBuffer(String.valueOf(storeName)).append("\u5b58\u6863\u8bfb\u53d6\u9519\u8bef\n").append(e.getMessage()).toString());
            record = null;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
                ;
            }
        }

        return record;
    }

    public static boolean writeRecord(String storeName, byte[] data) {
        RecordStore store = null;

        try {
            // When the device flag is set, the store is wiped first so the open below recreates it
            // and the write goes through addRecord; a missing store only throws into the ignored
            // catch.
            if(DeviceConfig.resetStoreOnWrite) {
                RecordStore.deleteRecordStore(storeName);
            }
        } catch (Exception ignored) {
            ;
        }

        try {
            store = RecordStore.openRecordStore(storeName, true);
            // In a fresh store the data becomes the first record, ID 1, the ID that readRecord
            // reads; once records exist, record 1 is overwritten in place.
            if(store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log(new StringBuffer(String.valueOf(storeName)).append("\u5b58\u6863\u8bfb\u53d6\u9519\u8bef\n").append(e.getMessage()).toString());
            // Any failure, including a null data array, returns false; finally still closes the
            // store.
            return false;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
                ;
            }
        }

        return true;
    }

    public static byte[] xorBytes(byte[] data, byte[] key) { // XOR decrypt (symmetric: also serves as encrypt)
        int dataLength = data.length;
        int keyLength = key.length;
        // data is changed in place and returned; the key repeats, so with a 3-byte key data[4]
        // uses key[1], and applying the same key twice restores the input; an empty key with
        // non-empty data throws ArrayIndexOutOfBoundsException.
        int keyIndex = 0;
        for(int i = 0; i < dataLength; ++i) {
            data[i] = (byte)(data[i] ^ key[keyIndex]);
            if(++keyIndex == keyLength) {
                keyIndex = 0;
            }
        }
        return data;
    }

    public static String formatTime(long timeMillis) {
        if(timeMillis <= 0L) {
            return "";
        } else {
            // Example: 3,725,000 ms gives 3725 s, minutes 62 % 60 = 2 and hours 1, so the result
            // is 01:02.
            int seconds = (int)(timeMillis / 1000L);
            int minutes = seconds / 60 % 60;
            int hours = seconds / 3600;
            // Durations under a minute show as 00:01, while an exact hour such as 3,600,000 ms
            // stays 01:00 because hours is nonzero.
            if(minutes == 0 && hours == 0) {
                minutes = 1;
            }

            // Passing hours as its own minimum leaves only the upper cap, so 120 hours shows as
            // 99:00.
            hours = clamp(hours, hours, 99);
            StringBuffer sb = new StringBuffer();
            if(hours < 10) sb.append("0");
            sb.append(hours).append(":");
            if(minutes < 10) sb.append("0");
            sb.append(minutes);
            return sb.toString();
        }
    }

    public static void writeInts(int[] values, DataOutputStream output, String type) throws IOException { // writes a length-prefixed int array to a stream, with explicit type ("byte"/"short"/"int")
        // A null array writes the same 0 count as an empty one, so a reader cannot tell them
        // apart.
        if(values == null) {
            output.writeShort(0);
        } else {
            // writeShort keeps only the low 16 bits of the length.
            output.writeShort(values.length);

            for(int i = 0; i < values.length; ++i) {
                writeValue(values[i], output, type);
            }

        }
    }

    public static void writeShorts(short[] values, DataOutputStream output, String type) throws IOException { // writes a length-prefixed short array to a stream, with explicit type
        if(values == null) {
            output.writeShort(0);
        } else {
            output.writeShort(values.length);

            for(int i = 0; i < values.length; ++i) {
                writeValue(values[i], output, type);
            }

        }
    }

    private static void writeValue(int value, DataOutputStream output, String type) throws IOException { // writes one value with explicit type
        // writeByte and writeShort keep only the low 8 and 16 bits of value; any other type name
        // writes nothing, though the caller has already written the count.
        if(type.equals("byte")) {
            output.writeByte(value);
        } else if(type.equals("short")) {
            output.writeShort(value);
        } else if(type.equals("int")) {
            output.writeInt(value);
        }

    }

    public static int getHalfWord(int word, boolean first) { // get first (high 16 bits) or last (low 16 bits) halfword
        if(first) {
            return word >> 16 & '\uffff';
        } else {
            return word & '\uffff';
        }
    }

    public static int packHalves(int first, int last) { // pack two halfwords into one word
        // This reverses getHalfWord: packHalves(0xFFFE, 3) returns 0xFFFE0003; each half is cut to
        // 16 bits first, so -1 packs as 0xFFFF.
        return (first & '\uffff') << 16 | last & '\uffff';
    }
}
