/*
 * One inventory entry holding an instance id, an item id, a count and optional extra shorts. The
 * entry is read from and written to a stream in the same field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Slot {
	public short id;
	public short itemId;
	public byte count;
	public short[] args;

	public Slot(DataInputStream in) throws IOException {
		this.id = in.readShort();
		this.itemId = in.readShort();
		this.count = in.readByte();
		byte b;
		// A length byte of zero or less leaves args null. write emits 0 for a null args, so a
		// round trip keeps that form.
		if ((b = in.readByte()) > 0) {
			this.args = new short[b];
			for (int i = 0; i < this.args.length; i++) {
				this.args[i] = in.readShort();
			}
		}
	}

	public Slot(int i, int id, int c) {
		this.id = (short) i;
		this.itemId = (short) id;
		this.count = (byte) c;
		this.args = Interpreter.pickRandomRules(GameData.getItem(id));
	}

	public final void write(DataOutputStream out) throws IOException {
		out.writeShort(this.id);
		out.writeShort(this.itemId);
		out.writeByte(this.count);
		if (this.args == null) {
			out.writeByte(0);
			return;
		}
		out.writeByte(this.args.length);
		for (int i = 0; i < this.args.length; i++) {
			out.writeShort(this.args[i]);
		}
	}
}
