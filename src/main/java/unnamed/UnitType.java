package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class UnitType {
    public String name;
    public byte level;
    public byte classType;
    public short[] itemIds;
    public short[] dropIds;
    public short frameCount;
    public int[] baseStats;
    public short exp;
    public short fighterMotion;
    public short faceMotion;
    public short height;

    /**
     * Fields are read in stream order, not declaration order, and dataLen is not used. baseStats
     * always holds GameTables.statCount ints, and each short array is preceded by a one-byte
     * count.
     */
    public UnitType(int dataLen, DataInputStream stream) throws IOException {
        this.name = stream.readUTF();
        stream.readUTF(); // unused
        this.level = stream.readByte();
        this.classType = stream.readByte();
        this.fighterMotion = stream.readShort();
        this.height = stream.readShort();
        this.frameCount = stream.readShort();
        this.faceMotion = stream.readShort();
        this.exp = stream.readShort();
        this.baseStats = GameUtil.readInts(stream, GameTables.statCount);
        this.itemIds = GameUtil.readShorts(stream, stream.readByte());
        this.dropIds = GameUtil.readShorts(stream, stream.readByte());
    }
}
