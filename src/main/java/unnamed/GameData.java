package unnamed;

import java.io.DataInputStream;

/** 游戏数据管理唯一入口 */
public final class GameData {
    // 属性表
    private static UnitType[] properties = null;
    // 事件表
    private static EventEntry[] events;
    private static ScriptTable eventTable;
    private static ItemDef[] items;

    /** 加载属性表 */
    public static void loadProperties() {
        DataInputStream is;

        properties = null;

        try {
            // 定位 property.bin 资源
            GameUtil.openResource("/", "property.bin");
            is = GameUtil.getInput();

            // 读数据源
            is.readInt(); // 保留

            // The table is sized by the largest key, not by count. Keys missing from the file stay
            // null, and a key above maxKey throws and aborts loading.
            int maxKey = is.readShort(); // 最大键
            int count = is.readShort();

            properties = new UnitType[maxKey + 1];
            for (int i = 0; i < count; i++) {
                short key = is.readShort();
                // UnitType reads its own record from the stream, so records must be consumed in
                // file order.
                properties[key] = new UnitType(key, is);
            }

            // 关闭输入流，再次回收内存
            GameUtil.closeResource();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            GameUtil.log("载入属性表错误:" + e.getMessage());
            throw new RuntimeException();
        } finally {
            GameUtil.closeResource();
        }

        System.gc();

        // Event and item tables load only after properties succeed, each from its own resource;
        // any failure is fatal.
        loadEvents();
        System.gc();

        loadItems();
        System.gc();
    }

    public static UnitType getProperty(int key) {
        return properties[key];
    }

    // 读入事件控制表
    private static void loadEvents() {
        int m;
        DataInputStream din;

        events = null;
        eventTable = null;

        try {
            // 定位 event.bin 资源
            GameUtil.openResource("/", "event.bin");
            din = GameUtil.getInput();

            // 读取事件表数据
            events = new EventEntry[m = din.readInt()];

            // Only activeCount of the header's slots are filled, so getEvent can return null for
            // the rest. An idx beyond the header size throws. The ScriptTable built after this loop
            // reads the remaining bytes, so it must come after all event records.
            int activeCount = din.readInt();
            for (int i = 0; i < activeCount; i++) {
                // 事件索引，是否可重复，脚本偏移量
                int idx = din.readUnsignedShort();
                boolean repeatable = din.readBoolean();
                short offset = din.readShort();

                // 记录
                events[idx] = new EventEntry(idx, repeatable, offset);
            }

            // 载入剧情链表
            eventTable = new ScriptTable(din);
            GameUtil.closeResource();
            System.gc();

        } catch (Exception e) {
            GameUtil.log("載入事件表失敗!\n" + e.toString());
            throw new RuntimeException();
        }
    }

    /** 读取 index 指定的事件块资料 */
    public static EventEntry getEvent(int index) {
        // Out-of-range indices become a logged fatal error instead of a bare array exception.
        if (index < 0 || index >= events.length) {
            GameUtil.log("EventDB!");
            throw new RuntimeException();
        }

        return events[index];
    }

    public static int getEventCount() {
        return events.length;
    }

    /** 创建事件触发器 */
    public static ScriptRunner getEventTrigger(int index) {
        // An unfilled slot, or an entry whose stored index is 0, has no script. The frame is looked
        // up by that stored index, not by the array position.
        if (events[index] == null || events[index].script == 0) return null;

        return new ScriptRunner(eventTable.getCommands(events[index].script), eventTable, true);
    }

    // 读入道具控制表
    private static void loadItems() {
        int m;
        DataInputStream din;

        items = null;

        try {
            // 定位 item.bin 资源
            GameUtil.openResource("/", "item.bin");
            din = GameUtil.getInput();

            // 读取道具表数据
            din.readInt();
            // One past the largest id, so that id itself fits.
            m = din.readShort() + 1; // 由最大项作一次调整
            int count = din.readShort(); // 实際项目数由参数指定

            // 内存申请
            items = new ItemDef[m];
            for (int i = 0; i < count; i++) {
                ItemDef actor = new ItemDef(din);
                // Placed by the id read inside the record, not by read order; unused ids stay
                // null.
                items[actor.id] = actor;
            }

            // 关闭输入资源
            GameUtil.closeResource();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            GameUtil.log("道具出错:" + e.getMessage());
            throw new RuntimeException();
        }
    }

    /**
     * 返回道具的相关資料
     */
    public static ItemDef getItem(int index) {
        if (index < 0 || index >= items.length) {
            GameUtil.log("Item 错误");
            throw new RuntimeException();
        }

        return items[index];
    }

    /** 游戏关闭时清理全部资源 */
    public static void clear() {
        properties = null;
        events = null;
        eventTable = null;
        items = null;
    }
}
