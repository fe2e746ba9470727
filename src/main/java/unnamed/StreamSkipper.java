/*
 * Skips an optional block: a positive flag byte is followed by a count and then that many 11-byte
 * records.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class StreamSkipper {
	public static void skipRecords(DataInputStream input) throws IOException {
		if(input.readByte() > 0) {
			byte count = input.readByte();

			for(int i = 0; i < count; ++i) {
				input.readByte();
				input.readByte();
				input.readInt();
				input.readInt();
				input.readBoolean();
			}
		}

	}
}
