import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import unnamed.GameTables;
import unnamed.GameUtil;

/**
 * Writes the game's data files into src/main/resources in the layouts the game's readers expect.
 * Art is blank: every image is a one-colour PNG. Run from the project root after `mvn -q compile`:
 *
 *   java -cp target/classes tools/MakeData.java
 */
public class MakeData {
    static final String OUT = "src/main/resources/";

    // Item ids (item.bin)
    static final int HERB = 1, SWORD = 2, ARMOUR = 3, FIRE = 4, HEAL = 5, GALE = 6, LETTER = 7, SCROLL = 8;
    // Unit types (property.bin)
    static final int HERO = 1, SLIME = 2, BOSS = 3, GIRL = 4, MASTER = 5;
    // Motions: 1 interface (/other/), 2 map sprites (/sprite/), 4 fighters, 5 faces, 6 world map,
    // 7 battle backdrop (the battle type)
    static final int UI = 1, WALK = 2, FIGHTER = 4, FACE = 5, WORLD = 6, BACKDROP = 7;

    public static void main(String[] args) throws IOException {
        write("device.bin", device());
        write("cfg.bin", xored(cfg()));
        write("gamedata.bin", xored(gamedata()));
        write("property.bin", properties());
        write("item.bin", items());
        write("event.bin", events());
        write("style.bin", styles());
        write("skin.bin", skin());
        write("scene/1.bin", village());
        write("mapdata/1.map", map(20, 24, false));
        write("scene/2.bin", field());
        write("mapdata/2.map", map(20, 24, true));
        for (int id : new int[] {UI, WALK, FIGHTER, FACE, WORLD, BACKDROP}) {
            write("motion/" + id + ".bin", motion(id));
        }
        write("other/1.img", image(16, 16, 16, 4, 0x182850));   // list rows, icons, digits
        write("other/2.img", image(16, 16, 16, 4, 0x4060A0));   // selected rows, cursor
        write("other/3.img", image(12, 12, 1, 1, 0x80A0FF));    // party icon in the save list
        write("other/203.img", image(96, 96, 1, 1, 0x000000));  // spotlight mask (op 54)
        write("sprite/1.img", image(16, 16, 1, 1, 0xE0C040));
        write("fighter/1.img", image(32, 32, 1, 1, 0xC04040));
        write("face/1.img", image(32, 32, 1, 1, 0xD0A080));
        write("mappic/1.img", image(16, 16, 16, 8, 0x305830));
        for (String music : MUSIC) {
            write("audio/" + music, midi());
        }
    }

    // ---------------------------------------------------------------- settings

    static byte[] device() throws IOException {
        Out o = new Out();
        o.i(0);
        o.z(true);            // soft1 is the left soft key
        o.z(true);            // touch input on
        o.z(false);           // no /touch.png hint
        o.b(1);               // one key-map row per group
        o.bytes("0123456789*#".getBytes());
        o.bytes(new byte[] {-1, -2, -3, -4, -5, -6, -7});
        o.b(2);               // touch regions for the two soft keys
        o.s(0); o.s(280); o.s(80); o.s(320); o.s(-6);
        o.s(160); o.s(280); o.s(240); o.s(320); o.s(-7);
        o.i(240); o.i(320);
        o.i(0); o.i(0); o.i(240); o.i(320);
        o.z(false);           // no 2x zoom
        o.b(1);
        o.b(3);               // large font
        o.b(0);
        o.b(16);              // font height; row pitch 19
        o.b(16); o.b(-1);
        o.z(false);
        o.b(10);              // trim caches every 11 frames
        o.b(32);              // 32 KB IO buffer
        o.b(24);
        o.z(false);           // keep the record store
        o.z(true);            // keep walking speeds apart
        o.z(false); o.b(0);
        o.z(false);
        o.z(false);
        o.i(1024); o.i(512);  // image and motion caches, KB
        return o.done();
    }

    static byte[] cfg() throws IOException {
        Out o = new Out();
        o.z(false); o.b(0);
        o.utf("http://localhost/");
        o.utf("游戏帮助[04][04]【行走】方向键在地图上行走，走向人物即可对话，确认键翻页。[04]"
            + "【菜单】右软键打开菜单：状态、装备、物品、技能、系统[04]"
            + "【存档】在书记处或菜单中存档，原野上不能存档。[04]"
            + "【商店】商人出售物品，收购商按半价收购。[04]"
            + "【战斗】方向键选择命令，确认键执行。7键开关自动战斗，9键开关自动逃跑。"
            + "技能消耗MP，用后需要冷却。[04]"
            + "【升级】战斗胜利获得经验和金钱，升级后能力提升，还会领悟新技能。[04]"
            + "【其他】0键调整速度。");
        o.utf("关于本游戏[04]一个小小的角色扮演游戏。[04]方向键行走，走向人物即可对话，右软键打开菜单。");
        o.b(0);
        o.b(0);
        o.b(0);
        return o.done();
    }

    static final String[] MUSIC = {"title.mid", "boss.mid", "battle.mid", "win.mid", "intro.mid"};

    static byte[] gamedata() throws IOException {
        Out o = new Out();
        // 1, 2: strings
        o.b(1); o.utf("村长：勇者，欢迎回来。");
        o.b(0);
        // 3: title menu (name, child section, command, icon frame)
        Object[][] title = {
            {"开始游戏", -1, 1}, {"继续游戏", 1, 2}, {"音乐设定", 3, 3}, {"游戏帮助", 2, 0},
            {"关于", 5, 0}, {"更多游戏", -1, 10}, {"退出游戏", -1, 11}};
        o.b(title.length);
        for (int i = 0; i < title.length; i++) {
            o.utf((String) title[i][0]); o.b((Integer) title[i][1]); o.b((Integer) title[i][2]); o.b(i);
        }
        // 4: party icon per unit type (index 0 unused)
        o.b(5); o.s(3); o.s(3); o.s(3); o.s(3);
        // 5: save slots
        o.b(3);
        // 6: money cap, sell percent, item categories for the menu
        o.i(99999); o.b(50);
        o.b(2);
        o.utf("道具"); o.i(1); o.b(1);
        o.utf("装备"); o.i(2); o.b(2); o.b(3);
        // 7: loading screen: no bar image, the "%" text, one hint
        o.z(false); o.s(1); o.s(0); o.s(20); o.s(280); o.s(0); o.s(0);
        o.b(1); o.utf("提示：右软键打开菜单");
        // 8: music
        for (String m : MUSIC) {
            o.utf(m);
        }
        // 9: encounter countdown 4 + random(4), buff rows, target ranges per class
        o.b(4); o.b(4); o.b(5); o.b(0);
        o.b(1); o.s(0); o.s(2);
        // 10: the player's map sprite
        o.s(WALK); o.b(16); o.b(16); o.b(2); o.b(1);
        // 11: game flags
        o.b(1); o.utf("宝箱");
        // 12: skills learned per unit type: (level, item)
        o.b(4);
        o.i(2); o.s(2); o.s(GALE);
        o.i(0);
        o.i(0);
        o.i(0);
        // 13: level tables per unit type: threshold, then stats 0, 2, 4, 8, 16
        o.b(4);
        int[][] growth = {{0, 0, 0, 0, 0, 0}, {20, 10, 2, 2, 1, 1}, {60, 10, 2, 2, 1, 1},
            {150, 12, 3, 2, 1, 1}, {300, 12, 3, 3, 2, 1}};
        levels(o, growth);
        levels(o, new int[][] {{0, 0, 0, 0, 0, 0}});
        levels(o, new int[][] {{0, 0, 0, 0, 0, 0}});
        levels(o, growth);
        // 14: equipment slots (name, item type)
        o.b(2); o.utf("武器"); o.b(2); o.utf("防具"); o.b(3);
        // 15: 17 stats (the level tables raise 0, 2, 4, 8 and 16); the status page shows six
        o.b(17);
        Object[][] shown = {{"HP", 0, 0, 0}, {"MP", 0, 1, 0}, {"攻击", 0, 2, 0}, {"防御", 0, 4, 0},
            {"速度", 0, 8, 0}, {"幸运", 0, 16, 0}};
        o.b(shown.length);
        for (Object[] s : shown) {
            o.utf((String) s[0]); o.b((Integer) s[1]); o.i(2); o.b((Integer) s[2]); o.b((Integer) s[3]);
        }
        o.b(0);
        o.b(1); o.b(1); o.b(0); o.b(30);          // MP grows by 30% of the HP gain
        // 16: battle formulas, (op, arg) pairs
        short[][] formulas = {
            {0, 1},                                               // 0 yes
            {1, 2, 0, 2, 3, 3, 2, 4, 3, 2, 0, 1, 0, 4, 3, 5, 3, 1}, // 1 attack*2 - defence + random
            {0, 0, 0, 100, 3, 5, 0, 40, 3, 2},                     // 2 random flight: 60%
            {1, 8, 0, 0, 0, 10, 3, 5, 3, 1},                       // 3 turn order: speed + random
            {5, 5},                                               // 4 the effect's own amount
        };
        o.b(formulas.length);
        for (short[] f : formulas) {
            o.b(f.length / 2);
            for (int i = 0; i < f.length; i += 2) {
                o.b(f[i]); o.s(f[i + 1]);
            }
        }
        // 17: formula ids per class: 0-2 hostile, 3-5 compatible, 6 and 9 attack, 7 and 10
        // opposing effects, 8 and 11 same-side effects, 12 flight, 13 turn order
        o.b(1);
        o.utf("战士"); o.b(14);
        o.bytes(new byte[] {0, 0, 0, 0, 0, 0, 1, 4, 4, 1, 4, 4, 2, 3});
        // 18: nothing to skip
        o.b(0);
        // 19: world map: size, node motion, places (name, x, y, unlock event)
        o.b(0); o.b(0); o.b(0); o.s(0);
        o.s(240); o.s(320); o.s(WORLD);
        o.b(2);
        o.utf("村庄"); o.s(60); o.s(100); o.s(1);
        o.utf("原野"); o.s(170); o.s(220); o.s(3);
        return o.done();
    }

    static void levels(Out o, int[][] rows) throws IOException {
        o.i(1); o.i(rows.length);
        for (int[] r : rows) {
            o.i(r.length);
            for (int v : r) {
                o.i(v);
            }
        }
    }

    // ---------------------------------------------------------------- units, items, events

    static byte[] properties() throws IOException {
        Out o = new Out();
        o.i(0); o.s(5); o.s(5);
        unit(o, HERO, "勇者", 1, 20, new int[] {100, 20, 15, 0, 10, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 5},
            new short[] {4}, new short[0]);
        unit(o, SLIME, "史莱姆", 1, 12, new int[] {25, 0, 8, 0, 4, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 1},
            new short[] {0}, new short[] {0, 15, HERB, 100});
        unit(o, BOSS, "魔王", 5, 100, new int[] {400, 50, 30, 0, 20, 0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 5},
            new short[] {0, FIRE}, new short[] {0, 500});
        unit(o, GIRL, "少女", 1, 20, new int[] {45, 30, 8, 0, 6, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 8},
            new short[] {4}, new short[0]);
        unit(o, MASTER, "武者", 5, 30, new int[] {300, 0, 40, 0, 20, 0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 5},
            new short[] {0}, new short[0]);
        return o.done();
    }

    static void unit(Out o, int key, String name, int level, int exp, int[] stats, short[] actions,
                     short[] drops) throws IOException {
        o.s(key);
        o.utf(name); o.utf("");
        o.b(level); o.b(0);
        o.s(FIGHTER); o.s(40); o.s(0); o.s(FACE); o.s(exp);
        for (int v : stats) {
            o.i(v);
        }
        o.shorts(actions);
        o.shorts(drops);
    }

    static byte[] items() throws IOException {
        Out o = new Out();
        o.i(0); o.s(SCROLL); o.s(8);
        // id, name, text, type, rank (stack or cooldown), cost, flags, costs, effects
        item(o, HERB, "药草", "恢复30点HP", 1, 9, 10, 1 | 2 | 32 | 128, null,
            new short[] {0, -1, 0, 1, 1, -30, 0});
        item(o, SWORD, "铁剑", "攻击+5", 2, 1, 60, 4, new short[] {2, 1, 5}, null, 8);
        item(o, ARMOUR, "皮甲", "防御+5", 3, 1, 50, 4, new short[] {4, 1, 5}, null);
        item(o, FIRE, "火球", "火焰伤害，消耗5MP", 4, 1, 0, 2 | 256, new short[] {-2, 0, -5},
            new short[] {0, -1, 0, 1, 1, 25, 0});
        item(o, HEAL, "治疗术", "恢复40点HP，消耗4MP", 5, 0, 0, 1 | 2 | 32 | 128, new short[] {-2, 0, -4},
            new short[] {0, -1, 0, 1, 1, -40, 0});
        item(o, GALE, "疾风", "全体伤害，消耗8MP", 4, 1, 0, 2 | 16 | 256, new short[] {-2, 0, -8},
            new short[] {0, -1, 0, 1, 1, 15, 0});
        item(o, LETTER, "旧信", "村长托付的信", 1, 1, 0, 0, null, null);
        item(o, SCROLL, "魔法卷轴", "战斗中使用，消耗3MP", 1, 9, 20, 2 | 256, new short[] {-2, 0, -3},
            new short[] {0, -1, 0, 1, 1, 10, 0});
        return o.done();
    }

    static void item(Out o, int id, String name, String text, int type, int rank, int cost, int flags,
                     short[] costs, short[] effects) throws IOException {
        item(o, id, name, text, type, rank, cost, flags, costs, effects, 0);
    }

    /** equipEvent: the event run when the item is equipped (its hp field). */
    static void item(Out o, int id, String name, String text, int type, int rank, int cost, int flags,
                     short[] costs, short[] effects, int equipEvent) throws IOException {
        o.s(id); o.utf(name); o.utf(text);
        o.b(type); o.s(0); o.b(rank); o.i(cost);
        o.b(0); o.b(0);       // unconsumed-flag byte, level
        o.utf("");            // no use condition
        o.b(0); o.b(0);       // any race
        o.i(flags);
        o.s(0); o.s(0);       // target selector speed and range
        o.s(equipEvent); o.s(0);
        o.shorts(costs);
        o.shorts(effects);
        o.shorts(null);
    }

    static byte[] events() throws IOException {
        Script s = new Script();
        // 1: new game
        s.frame(
            op(41, 1, HERO), op(39, 100), op(38, HERB, 3), op(38, SWORD, 1), op(38, ARMOUR, 1),
            op(38, LETTER, 1), op(38, SCROLL, 1),
            op(43, HERO, FIRE, 1), op(43, HERO, HEAL, 1), op(37, 1), op(37, 3),
            op(29, 1, 9, 8, 2), op(7, 4, 0));
        s.frame(op(10));                                          // 2: the village is known
        s.frame(op(7, 4, 0), op(29, 1, 9, 8, 2));                // 3: travel to the village
        s.frame(op(7, 4, 0), op(29, 2, 9, 2, 2));                // 4: travel to the field
        s.frame(op(18, -1, 0, s.str("武者：让我看看你的本事！")));    // 5: sparring, start
        s.frame(op(42, -1, -1, 2, 100), op(20, s.str("武者：不错嘛，再来切磋吧。")));  // 6: sparring, end: all at full HP
        s.frame(op(18, -1, 0, s.str("魔王：竟敢闯到这里来！")));      // 7: boss intro
        s.frame(op(20, s.str("你握紧了铁剑。")));                   // 8: the sword is equipped
        Out o = new Out();
        int[][] records = {{0, 1}, {1, 2}, {2, 3}, {3, 2}, {4, 4}, {5, 5}, {6, 6}, {7, 7}, {8, 8}};
        o.i(9); o.i(records.length);
        for (int[] r : records) {
            o.s(r[0]); o.z(false); o.s(r[1]);
        }
        s.write(o, false);
        return o.done();
    }

    // ---------------------------------------------------------------- scenes and maps

    static byte[] village() throws IOException {
        Script s = new Script();
        s.frame(op(51), op(48, s.str("title.mid"), -1));         // 0: on entry
        // 1: the elder: talk, a choice, captions
        s.frame(op(18, 1, 0, s.str("欢迎来到村庄。")), op(19, s.str("要听听传说吗？"), s.str("好"), s.str("不要")),
            op(1, s.str("choice=0"), 2, 3), op(21, 1, 1, 0, 1, s.str("很久以前"), s.str("魔王占据了原野")),
            op(3), op(20, s.str("那就下次吧。")), op(4));
        s.frame(op(46, 100, HERB, SWORD, ARMOUR));                // 2: shop
        s.frame(op(47));                                          // 3: buyer
        // 4: sparring, with the slimes or with the master himself (a battle a new hero loses)
        s.frame(op(19, s.str("武者：和谁切磋？"), s.str("史莱姆"), s.str("武者")), op(1, s.str("choice=0"), 2, 3),
            op(35, 0, 0, BACKDROP, 0, 5, 6, SLIME, SLIME), op(3), op(35, 0, 0, BACKDROP, 0, 5, 6, MASTER), op(4));
        s.frame(op(13));                                          // 5: save point
        // 6: the chest: once only, tested with opened[0]
        s.frame(op(1, s.str("opened[0]"), 2, 0), op(20, s.str("宝箱是空的。")), op(4),
            op(1, s.str("opened[0]=0"), 5, 0), op(38, HERB, 2), op(39, 50), op(40, 0, 1),
            op(20, s.str("得到药草*2和50金钱。")), op(4));
        s.frame(op(7, 5, 0));                                     // 7: the guide opens the world map
        s.frame(op(29, 2, 9, 2, 2));                              // 8: the south door
        // 9: the sage: a companion, a level, a full heal, the sword put on
        s.frame(op(41, 1, GIRL), op(45, HERO, 0, 1, 1), op(42, HERO, -1, 2, 100), op(44, HERO, 0, SWORD, 1),
            op(20, s.str("老者：愿你一路平安。")));
        // 10: the performer: camera pan and follow, screen effects, music
        s.frame(op(31, 0, 0, 4), op(30, 0), op(52, 3, 255, 255, 255), op(53, 1, 0, 0, 80), op(9, 10),
            op(53, 0, 0, 0, 0), op(54, 1), op(9, 10), op(54, 0), op(55, 1, 4, 0, 200), op(9, 10),
            op(55, 0, 4, 0, 200), op(63, 0, WALK, 0), op(9, 10), op(63, 0, 0, 0), op(50, 1, 0),
            op(49), op(48, s.str("battle.mid"), -1), op(20, s.str("戏子：献丑了。")));
        Out o = sceneHeader(1, true, 0);
        o.b(1);                                                   // door area, frame 8
        o.b(4); o.s(9); o.s(22); o.s(1); o.s(1); o.b(8);
        Object[][] npcs = {{1, "村长", 3, 3, 1}, {2, "商人", 16, 3, 2}, {3, "收购商", 16, 6, 3},
            {4, "武者", 3, 10, 4}, {5, "书记", 16, 10, 5}, {6, "宝箱", 3, 14, 6}, {7, "向导", 16, 14, 7},
            {8, "老者", 3, 18, 9}, {9, "戏子", 16, 18, 10}};
        o.s(npcs.length);
        for (Object[] n : npcs) {
            actor(o, (Integer) n[0], (String) n[1], (Integer) n[2], (Integer) n[3], (Integer) n[4]);
        }
        o.s(0);
        s.write(o, true);
        return o.done();
    }

    static byte[] field() throws IOException {
        Script s = new Script();
        // 0: on entry: show the map and set encounter row 0 (slimes, one to three)
        s.frame(op(51), op(36, 0, BACKDROP, 0, 0, 0, 3, SLIME, 100, 100, 100));
        s.frame(op(29, 1, 9, 21, 0));                             // 1: the north door
        s.frame(op(35, 0, 1, BACKDROP, 7, 0, 0, BOSS));                  // 2: the boss
        Out o = sceneHeader(2, false, 1);
        o.b(1);
        o.b(4); o.s(9); o.s(1); o.s(1); o.s(1); o.b(1);
        o.s(1);
        actor(o, 1, "魔王", 9, 20, 2);
        o.s(0);
        s.write(o, true);
        return o.done();
    }

    static Out sceneHeader(int map, boolean save, int encounterRows) throws IOException {
        Out o = new Out();
        o.b(1); o.b(map); o.z(save); o.z(false); o.s(0); o.s(0);
        o.b(encounterRows);
        return o;
    }

    static void actor(Out o, int type, String name, int x, int y, int touch) throws IOException {
        o.b(type); o.utf(name); o.s(x); o.s(y);
        o.b(2); o.b(0); o.b(2); o.b(1);       // facing down, standing, speed 4 px, every tick
        o.i(WALK);
        o.s(-8); o.s(-16); o.s(16); o.s(16);
        o.s(0); o.utf("still"); o.b(0); o.s(touch); o.s(0);
    }

    /** Walls round the edge; the field has encounter cells (flag 8) across its middle. */
    static byte[] map(int w, int h, boolean encounters) throws IOException {
        Out o = new Out();
        o.i(w); o.i(h); o.b(2);
        for (int i = 0; i < w * h; i++) {
            o.b(1);
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean wall = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                o.b(wall ? 1 : encounters && y >= 6 && y <= 15 ? 8 : 0);
            }
        }
        return o.done();
    }

    // ---------------------------------------------------------------- script styles

    /** Argument type codes per op: 2 short, 6 a counted short list. */
    static final Map<Integer, int[]> STYLES = new LinkedHashMap<>();
    static {
        int[] none = {};
        for (int op : new int[] {3, 4, 5, 6, 10, 11, 12, 13, 14, 15, 16, 17, 22, 24, 34, 47, 49, 51, 61}) {
            STYLES.put(op, none);
        }
        for (int op : new int[] {8, 9, 20, 27, 30, 37, 39, 54, 56, 59, 60}) {
            STYLES.put(op, shorts(1));
        }
        for (int op : new int[] {7, 33, 38, 40, 41, 48, 50, 57, 58}) {
            STYLES.put(op, shorts(2));
        }
        for (int op : new int[] {1, 2, 18, 31, 43, 63}) {
            STYLES.put(op, shorts(3));
        }
        for (int op : new int[] {28, 29, 42, 44, 45, 52, 53, 55}) {
            STYLES.put(op, shorts(4));
        }
        STYLES.put(32, shorts(10));
        STYLES.put(25, shorts(18));
        STYLES.put(19, new int[] {2, 6});
        STYLES.put(46, new int[] {2, 6});
        STYLES.put(62, new int[] {2, 6});
        STYLES.put(23, new int[] {2, 2, 6});
        STYLES.put(21, new int[] {2, 2, 2, 2, 6});
        STYLES.put(35, new int[] {2, 2, 2, 2, 2, 2, 6});
        STYLES.put(36, new int[] {2, 2, 2, 2, 2, 2, 6});
    }

    static int[] shorts(int n) {
        int[] a = new int[n];
        java.util.Arrays.fill(a, 2);
        return a;
    }

    static byte[] styles() throws IOException {
        Out o = new Out();
        o.b(STYLES.size());
        for (Map.Entry<Integer, int[]> e : STYLES.entrySet()) {
            o.b(e.getKey()); o.b(e.getValue().length);
            for (int t : e.getValue()) {
                o.b(t);
            }
        }
        return o.done();
    }

    static int[] op(int... v) {
        return v;
    }

    /** A script table: numbered frames (1..F), an optional frame 0, strings and ints. */
    static class Script {
        List<int[][]> frames = new ArrayList<>();
        List<String> strings = new ArrayList<>();

        void frame(int[]... cmds) {
            frames.add(cmds);
        }

        int str(String s) {
            strings.add(s);
            return strings.size() - 1;
        }

        /** With hasDefault the first frame added is frame 0. */
        void write(Out o, boolean hasDefault) throws IOException {
            int first = hasDefault ? 1 : 0;
            o.b(frames.size() - first); o.z(hasDefault);
            for (int i = first; i < frames.size(); i++) {
                commands(o, frames.get(i));
            }
            if (hasDefault) {
                commands(o, frames.get(0));
            }
            o.s(strings.size());
            for (String s : strings) {
                o.utf(s);
            }
            o.s(0);
        }

        static void commands(Out o, int[][] cmds) throws IOException {
            o.s(cmds.length);
            for (int[] c : cmds) {
                o.b(c[0]);
                int[] style = STYLES.get(c[0]);
                if (style == null) {
                    throw new IllegalArgumentException("no style for op " + c[0]);
                }
                int k = 1;
                for (int t : style) {
                    if (t == 6) {
                        o.b(c.length - k);
                        while (k < c.length) {
                            o.s(c[k++]);
                        }
                    } else {
                        o.s(c[k++]);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- skin

    static byte[] skin() throws IOException {
        Out o = new Out();
        o.i(0);
        o.b(8);               // widget slots
        o.s(UI);              // dialog background motion
        int[][] colours = {
            {0xFFFFFF, 0x404040}, {0xFFE040, 0x404040}, {0x9090D0, 0x182850}, {0xC0C0C0, 0x404040},
            {0x80FF80, 0x404040}, {0x80C0FF, 0x404040}, {0xFF8080, 0x404040}, {0xFFFFFF, 0x000000},
            {0xFFFFFF, 0x000000}, {0xFFFFFF, 0x000000}, {0xFFFFFF, 0x000000}, {0xFFFFFF, 0x000000},
            {0xFFFFFF, 0x000000}, {0xFFFFFF, 0x000000}};
        o.b(colours.length);
        for (int i = 0; i < colours.length; i++) {
            o.b(i); o.b(colours[i].length);
            for (int c : colours[i]) {
                o.i(c);
            }
        }
        short[][] scripts = {
            {4, 2},                                   // 0 panel: border and fill
            {31, 2, 3},                               // 1 list row: plain or selected
            {6, 1, 0, 0, 0, 0, 4, 0, 4, 0},           // 2 plain row
            {6, 2, 0, 0, 0, 1, 4, 0, 4, 0},           // 3 selected row
            {5, 1, 0, 6, 6, 0, 2, -4, 0, 0},          // 4 left soft-key label
            {5, 1, 0, 4, 4, 0, -34, -4, 0, 0},        // 5 right soft-key label
            {7, 3, 0, 0, 4, 14, 0, 40},               // 6 HP bar
            {7, 3, 0, 0, 5, 14, 0, 40},               // 7 MP bar
            {7, 3, 0, 0, 6, 14, 0, 40},               // 8 low HP bar
            {6, 2, 0, 0, 0},                          // 9 name plate: a strip along the box's top
        };
        o.b(scripts.length);
        for (int i = 0; i < scripts.length; i++) {
            o.b(i); o.b(scripts[i].length);
            for (short v : scripts[i]) {
                o.s(v);
            }
        }
        Map<String, short[]> layouts = new LinkedHashMap<>();
        layouts.put("Dialog", layout(0, 3, 1, 2, 2, 2, 3, 1, 4, 0, 5, 0, 6, 1, 7, UI, 8, 0, 11, 6, 12, 6,
            13, 22, 14, 6, 17, 20, 18, 0, 19, 0, 20, 9, 21, 1, 22, 0, 24, 40, 25, 20));
        layouts.put("Title", layout(0, UI, 1, 120, 2, 200, 3, 1));
        layouts.put("Button", layout(0, 4, 1, 5));
        layouts.put("OKPage", layout(0, 0, 1, 8, 2, 8, 3, 8, 4, 8));
        layouts.put("Frame", layout(0, 0, 1, 1, 2, 6, 3, 6, 4, 0, 5, 22, 6, 20));
        layouts.put("Cursor", layout(0, UI, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0));
        layouts.put("Text", layout(0, 0, 1, 220, 2, 300));
        layouts.put("Icon", layout(0, 0, 1, 1, 3, 1, 5, 1, 6, 1));
        layouts.put("TextColor", layout(0, 0, 1, 1, 2, 0, 3, 4, 4, 5, 5, 6));
        layouts.put("NumImg", layout(0, 1, 1, 1));
        layouts.put("Record", layout(0, 0, 1, 200, 2, 80, 3, 1, 4, 2, 5, 3, 6, 4));
        layouts.put("MMain", layout(0, 0, 1, 0, 2, 0, 3, 0, 4, 96, 5, 96, 6, 1, 7, 100, 8, 4, 9, 0, 10, 22,
            11, 1, 12, 0, 13, 100, 14, 0, 15, 22));
        layouts.put("MRole", layout(0, 0, 1, 0, 2, 212, 3, 240, 4, 86, 5, 6, 6, 8, 7, 8, 8, 120, 9, 7, 10, 8,
            11, 28, 12, 120, 13, 3, 14, 150, 15, 6, 17, 150, 18, 30, 19, 150, 20, 54, 21, 0));
        // four list rows (100-200), then the cost lines (204-252) above the description panel
        layouts.put("MItem", layout(0, 4, 1, 0, 2, 0, 3, 100, 4, 240, 5, 100, 6, 0, 7, 0, 8, 204, 9, 240,
            10, 48, 11, 1, 12, 100, 13, 4, 14, 0, 15, 22, 16, 0, 17, 96, 18, 96));
        layouts.put("MProperty", layout(0, 0, 1, 0, 2, 100, 3, 240, 4, 196, 5, 8, 6, 8, 7, 3, 8, 115, 9, 28));
        layouts.put("MGood", layout(0, 5, 1, 0, 2, 0, 3, 126, 4, 120, 5, 122, 6, 1, 7, 0, 8, -26, 9, 120,
            10, 0));
        layouts.put("MInstruction", layout(0, 0, 1, 0, 2, 252, 3, 240, 4, 48, 5, 6, 6, 6, 7, 2));
        layouts.put("MSys", layout(0, 1, 1, 0, 2, 100, 3, 0, 4, 22));
        layouts.put("MTarget", layout(0, 160, 1, 44));
        layouts.put("SGood", layout(0, 6, 1, 0, 2, 0, 3, 0, 4, 0, 5, 240, 6, 200, 7, 0, 8, 0, 9, 240,
            10, 200));
        layouts.put("SNumber", layout(0, 0, 1, 180, 2, 90, 3, 8, 4, 8, 5, 8, 7, 5, 8, 6, 9, 2, 10, 60, 11, 40));
        layouts.put("BData", layout(0, 120, 1, 100, 2, -60, 3, 170, 4, -60, 5, 150, 6, -50, 7, 190, 8, -60,
            9, 130, 10, -50, 11, 165, 12, -60, 13, 200, 14, 60, 15, 120, 16, 50, 17, 100, 18, 80, 19, 150,
            20, 40, 21, 90, 22, 70, 23, 130, 24, 40, 25, 170));
        layouts.put("BBack", layout(0, 0, 7, 240, 8, 320));
        layouts.put("BPane", layout(0, 0, 1, 0, 2, 250, 3, 240, 4, 50, 5, 0, 6, 2, 7, 2, 8, 78, 9, 46,
            10, -1, 11, 4, 12, 16, 13, 70, 14, 24, 15, 6, 16, 7, 17, 0, 18, 0, 19, 40, 20, 12, 22, 8));
        layouts.put("BMain", layout(4, 40, 5, 210, 6, 90, 7, 210, 8, 140, 9, 210, 10, 190, 11, 210, 14, 1,
            15, 0, 16, 1, 17, 2, 18, 3));
        layouts.put("BItem", layout(0, 4));
        layouts.put("BTarget", layout(0, 20, 1, 30));
        layouts.put("BInfo", layout(0, 0, 1, 6, 2, 4, 3, 6, 4, 4, 6, 0, 7, 0, 8, 214, 9, 240, 10, 30, 11, 8,
            12, 220, 13, 8, 15, 0, 16, 220, 17, 200, 18, 4));
        o.b(layouts.size());
        for (Map.Entry<String, short[]> e : layouts.entrySet()) {
            o.utf(e.getKey()); o.b(e.getValue().length);
            for (short v : e.getValue()) {
                o.s(v);
            }
        }
        String[] strings = {"请选择", "空", "存档一", "存档二", "存档三", "购买数量", "卖出数量"};
        o.s(strings.length);
        for (String s : strings) {
            o.utf(s);
        }
        return o.done();
    }

    /** A named layout of 40 entries: 1 where not given, so that ids and counts stay valid. */
    static short[] layout(int... pairs) {
        short[] a = new short[40];
        java.util.Arrays.fill(a, (short) 1);
        for (int i = 0; i < pairs.length; i += 2) {
            a[pairs[i]] = (short) pairs[i + 1];
        }
        return a;
    }

    // ---------------------------------------------------------------- motions, images, audio

    /**
     * Nine entries; each shows frame 0 of image 1 of its directory. Map sprites are anchored at
     * the bottom centre; world-map entries sit at their places.
     */
    static byte[] motion(int id) throws IOException {
        Out o = new Out();
        o.i(0); o.b(9);
        for (int i = 0; i < 9; i++) {
            o.i(-1);                  // matches every state and facing
            o.b(1); o.z(false);
            o.b(id == WALK ? 5 : 0);
            o.b(0);
            o.b(1); o.b(0);           // one frame, no hold
            o.b(0);                   // nothing preloaded
            int x = 0, y = 0;
            if (id == WORLD && i < 2) {
                x = i == 0 ? 60 : 170;
                y = i == 0 ? 100 : 220;
            }
            o.s(5); o.s(1); o.s(0); o.s(x); o.s(y); o.s(0);
        }
        return o.done();
    }

    /** Grid layout, then a one-colour PNG of cols x rows frames. */
    static byte[] image(int fw, int fh, int cols, int rows, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(fw * cols, fh * rows, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        Out o = new Out();
        o.b(2); o.b(cols); o.b(rows);
        o.bytes(png.toByteArray());
        return o.done();
    }

    /** A standard MIDI file holding one short note. */
    static byte[] midi() throws IOException {
        Out o = new Out();
        o.bytes("MThd".getBytes()); o.i(6); o.s(0); o.s(1); o.s(96);
        byte[] track = {0, (byte) 0x90, 60, 64, 96, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0};
        o.bytes("MTrk".getBytes()); o.i(track.length); o.bytes(track);
        return o.done();
    }

    // ---------------------------------------------------------------- output

    static byte[] xored(byte[] payload) throws IOException {
        Out o = new Out();
        o.i(payload.length);
        o.bytes(GameUtil.xorBytes(payload, GameTables.decryptKey));
        return o.done();
    }

    static void write(String name, byte[] data) throws IOException {
        File f = new File(OUT + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    static class Out {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);

        void b(int v) throws IOException { d.writeByte(v); }
        void z(boolean v) throws IOException { d.writeBoolean(v); }
        void s(int v) throws IOException { d.writeShort(v); }
        void i(int v) throws IOException { d.writeInt(v); }
        void utf(String v) throws IOException { d.writeUTF(v); }
        void bytes(byte[] v) throws IOException { d.write(v); }

        void shorts(short[] v) throws IOException {
            if (v == null) {
                b(0);
                return;
            }
            b(v.length);
            for (short x : v) {
                s(x);
            }
        }

        byte[] done() { return bytes.toByteArray(); }
    }
}
