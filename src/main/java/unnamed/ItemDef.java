/*
 * Reads one item record from a DataInputStream in a fixed stream order that differs from field
 * order. cost and flags are read as ints and narrowed to short, and range is read as a short and
 * narrowed to byte. hasFlag then tests bits of flags.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemDef {
    public short id;
    public String name;
    public String description;
    public byte type;
    public short iconId;
    public byte rank;
    public short cost;
    public byte level;
    public short hp;
    public short mp;
    public byte race;
    public short speed;
    public short flags;
    public String soundName;
    public byte range;
    public short[] skillIds;
    public short[] itemIds;
    public short[] dropIds;

    public ItemDef(DataInputStream stream) throws IOException {
        this.id = stream.readShort();
        this.name = stream.readUTF();
        this.description = stream.readUTF();
        this.type = stream.readByte();
        this.iconId = stream.readShort();
        this.rank = stream.readByte();
        this.cost = (short) stream.readInt();
        // This byte is not stored. Only its sign is used, after all arrays are read: if it is
        // negative, bit 512 is set in flags.
        byte original = stream.readByte();
        this.level = stream.readByte();
        this.soundName = stream.readUTF();
        this.race = stream.readByte();
        // One byte is read and dropped to keep the stream in step.
        stream.readByte();
        this.flags = (short) stream.readInt();
        this.speed = stream.readShort();
        this.range = (byte) stream.readShort();
        this.hp = stream.readShort();
        this.mp = stream.readShort();
        // Each short array is preceded by a one-byte count.
        this.skillIds = GameUtil.readShorts(stream, stream.readByte());
        this.itemIds = GameUtil.readShorts(stream, stream.readByte());
        this.dropIds = GameUtil.readShorts(stream, stream.readByte());
        if (original < 0) {
            this.flags = (short) (this.flags | 512);
        }
    }

    public final boolean hasFlag(int flag) {
        // True when any bit of flag is also set, e.g. flags 0x0203 with flag 512 gives 512.
        return (this.flags & flag) > 0;
    }
}
