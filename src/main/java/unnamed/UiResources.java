/*
 * Loads the UI skin file once into a static instance and serves its tables, named short arrays and
 * strings. It also keeps the open widget panels in a fixed array. openWidget reuses a panel by
 * name, ignoring case, or builds one by type and stores it in the first free slot. Any read or
 * build failure is logged and rethrown as a RuntimeException.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

public final class UiResources {
	public static UiResources instance;
	public int blockCount;
	public Widget[] panels;
	private Hashtable namedData;
	private short[][] shortTables;
	private int[][] intTables;
	private String[] strings;

	public UiResources() {
		instance = this;

		if(!GameUtil.openResource("/", "skin.bin")) {
			GameUtil.log("载入ui失败");
			throw new RuntimeException();
		}

		try {
			// The layout is a leading int that is ignored, then the panel count, blockCount, int
			// tables, short tables, named arrays and strings. All counts and indices are signed
			// bytes except blockCount and the string count.
			DataInputStream input;
			(input = GameUtil.getInput()).readInt();
			this.panels = new Widget[input.readByte()];
			this.blockCount = input.readShort();
			byte intTableCount = input.readByte();
			this.intTables = new int[intTableCount][];

			for(int i = 0; i < intTableCount; ++i) {
				byte tableIndex = input.readByte();
				// Each table names its own index, so tables may come in any order. An index at or
				// past intTableCount throws.
				this.intTables[tableIndex] = new int[input.readByte()];

				for(int j = 0; j < this.intTables[tableIndex].length; ++j) {
					this.intTables[tableIndex][j] = input.readInt();
				}
			}

			byte shortTableCount = input.readByte();
			// The short tables get one spare slot beyond their count.
			this.shortTables = new short[shortTableCount + 1][];

			for(int i = 0; i < shortTableCount; ++i) {
				byte tableIndex = input.readByte();
				byte length = input.readByte();
				this.shortTables[tableIndex] = new short[length];

				for(int j = 0; j < length; ++j) {
					this.shortTables[tableIndex][j] = input.readShort();
				}
			}

			byte namedCount = input.readByte();
			this.namedData = new Hashtable(namedCount);

			for(int i = 0; i < namedCount; ++i) {
				String key = input.readUTF();
				short[] values = new short[input.readByte()];

				for(int j = 0; j < values.length; ++j) {
					values[j] = input.readShort();
				}

				this.namedData.put(key, values);
			}

			short stringCount = input.readShort();
			this.strings = new String[stringCount];

			for(int i = 0; i < stringCount; ++i) {
				this.strings[i] = input.readUTF();
			}

			GameUtil.closeResource();
		} catch (Exception e) {
			e.printStackTrace();
			GameUtil.log(e.toString());
			throw new RuntimeException();
		}
	}

	public static short[] getNamedData(String key) {
		return (short[])instance.namedData.get(key);
	}

	public static Widget openWidget(byte type, String name, Object data) {
		for(int i = 0; i < instance.panels.length; ++i) {
			if(instance.panels[i] != null && instance.panels[i].name.equalsIgnoreCase(name)) {
				// A panel that is already open is refreshed with the new data rather than rebuilt.
				instance.panels[i].onChanged(data);
				return instance.panels[i];
			}
		}

		try {
			Widget widget;
			switch(type) {
			case 0:
				widget = new DialogPanel(name);
				break;
			case 1:
				widget = new TitlePanel(name);
				break;
			case 2:
				widget = new BattleScreen(name);
				break;
			case 3:
			// Type 3 and unknown types throw inside the try, so they also reach the failure log
			// below.
			default:
				GameUtil.log("no such UI");
				throw new RuntimeException();
			case 4:
				widget = new GameMenuScreen(name);
				break;
			case 5:
				widget = new ShopPanel(name);
			}

			widget.onChanged(data);

			for(int i = 0; i < instance.panels.length; ++i) {
				if(instance.panels[i] == null) {
					instance.panels[i] = widget;
					return widget;
				}
			}

			// With no free slot the widget is still returned but is not tracked, so closeWidget
			// cannot find it.
			return widget;
		} catch (Exception e) {
			e.printStackTrace();
			GameUtil.log((new StringBuffer("载入界面")).append(name).append("失败!").toString());
			throw new RuntimeException();
		}
	}

	/**
	 * Disables every panel with this name. The slot is cleared unless keepClosedPanels is set and
	 * remove is false; a kept panel can be reused by openWidget.
	 */
	public static void closeWidget(String name, boolean remove) {
		for(int i = 0; i < instance.panels.length; ++i) {
			if(instance.panels[i] != null && instance.panels[i].name.equalsIgnoreCase(name)) {
				instance.panels[i].enabled = false;
				if(!DeviceConfig.keepClosedPanels || remove) {
					instance.panels[i] = null;
				}
			}
		}

		System.gc();
	}

	public static String getString(int index) {
		return instance.strings[index];
	}

	public static short[] getShortTable(int index) {
		return instance.shortTables[index];
	}

	public static int getIntValue(int table, int index) {
		return instance.intTables[table][index];
	}

	public static int[] getIntTable(int i) {
		return instance.intTables[i];
	}
}
