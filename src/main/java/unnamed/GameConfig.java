/*
 * Keeps the volume and display speed, saved as two bytes in the "/setting" record, and the game
 * texts and entries read from cfg.bin. The cfg.bin payload is a length-prefixed block that is
 * XOR-decoded with GameTables.decryptKey and then read field by field in a fixed order.
 * loadSettings keeps the current values on any failure, while loadConfig logs and throws.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameConfig {

	public static byte volume = 0;// 音量等级
	public static byte speed = 1;// 字符显示换页速度
	private static byte[] glyphData;// 每项3字节数据，顺序排列
	private static String[] glyphNames;// 多个字符名字字符串
	private static String[] extraNames;
	public static String gameName;// 游戏名称
	public static String description;// 游戏简介
	public static String copyright;// 游戏版权

	public static void loadSettings() {// 读入设定
		byte[] data;
		// The fields are assigned only after both bytes read, so a short record leaves both
		// defaults unchanged.
		if ((data = GameUtil.readRecord("/setting")) != null) {
			DataInputStream dataIn;
			ByteArrayInputStream stream;
			try {
				stream = new ByteArrayInputStream(data);
				dataIn = new DataInputStream(stream);
				byte volume = dataIn.readByte();
				byte speed = dataIn.readByte();
				stream.close();
				GameConfig.volume = volume;
				GameConfig.speed = speed;
			} catch (Exception e) {
			}
		}
	}

	public static void saveSettings() {// 保存设定
		ByteArrayOutputStream stream;
		DataOutputStream dataOut;
		try {
			stream = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(stream);
			dataOut.writeByte(volume);
			dataOut.writeByte(speed);
			byte[] data = stream.toByteArray();
			stream.close();
			GameUtil.writeRecord("/setting", data);
		} catch (Exception e) {
			GameUtil.log("保存设定错误!");
		}
	}

	public static void loadConfig() {// 读入配置文件
		try {
			GameUtil.openResource("/", "cfg.bin");
			byte[] data = new byte[GameUtil.getInput().readInt()];
			GameUtil.getInput().readFully(data);
			GameUtil.closeResource();
								//cfg.bin文件密钥解码
			GameUtil.xorBytes(data, GameTables.decryptKey);
			DataInputStream dataIn = new DataInputStream(
					new ByteArrayInputStream(data));
			// These two header values are read only to advance past them.
			dataIn.readBoolean();
			dataIn.readByte();

			gameName = dataIn.readUTF();
			description = dataIn.readUTF();
			copyright = dataIn.readUTF();

			// Read as a signed byte, so a count above 127 comes out negative and the array
			// allocation throws.
			int glyphCount = dataIn.readByte();//有多少个字符数据
			glyphNames = new String[glyphCount];
			glyphData = new byte[glyphCount * 3];

			for (int i = 0; i < glyphCount; i++) {
				glyphNames[i] = dataIn.readUTF();
				glyphData[i * 3 + 0] = dataIn.readByte();
				glyphData[i * 3 + 1] = dataIn.readByte();
				glyphData[i * 3 + 2] = dataIn.readByte();
			}

			int extra;
			// When the count is zero or negative, extraNames keeps whatever value it already had.
			if ((extra = dataIn.readByte()) > 0) {
				extraNames = new String[extra];
				for (int i = 0; i < extra; i++) {
					extraNames[i] = dataIn.readUTF();
				}
			}
			dataIn.readUnsignedByte();
			
			GameUtil.closeResource();
		} catch (Exception e) {
			GameUtil.log("载入CFG.bin文件错误!\n" + e.getMessage());
			// Any read or decode failure is logged and then turned into an unchecked exception for
			// the caller.
			throw new RuntimeException();
		}
	}
}
