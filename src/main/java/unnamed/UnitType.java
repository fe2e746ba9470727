package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class UnitType {
    public String name;
    public byte format;
    public byte direction;
    public short[] frameIndices;
    public short[] sequence;
    public short frameCount;
    public int[] pixels;
    public short frameWidth;
    public short pivotX;
    public short pivotY;
    public short frameHeight;

    /**
     * Fields are read in stream order, not declaration order, and dataLen is not used. pixels
     * always holds GameTables.mapScale ints, and each short array is preceded by a one-byte
     * count.
     */
    public UnitType(int dataLen, DataInputStream stream) throws IOException {
        this.name = stream.readUTF();
        stream.readUTF(); // unused
        this.format = stream.readByte();
        this.direction = stream.readByte();
        this.pivotX = stream.readShort();
        this.frameHeight = stream.readShort();
        this.frameCount = stream.readShort();
        this.pivotY = stream.readShort();
        this.frameWidth = stream.readShort();
        this.pixels = GameUtil.readInts(stream, GameTables.mapScale);
        this.frameIndices = GameUtil.readShorts(stream, stream.readByte());
        this.sequence = GameUtil.readShorts(stream, stream.readByte());
    }
}
