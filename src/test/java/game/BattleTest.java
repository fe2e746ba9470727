/*
 * Drives sparring and field battles through key presses and checks what they show and change. A
 * daemon thread started before each test polls the battle widget, the dialog and the music player
 * every 20 ms and gathers their texts into a concurrent set, so a test can ask whether a text
 * appeared at any point rather than at one instant. The helpers chain together: spar or toTheField
 * gets into a battle, heroTurn confirms pending messages until the command menu takes keys,
 * command picks a row, and fightOut or waitSeen confirm until the battle ends or a text shows.
 */
package game;

import static game.Host.*;
import static org.junit.Assert.*;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Battles (screen 3, widget "battle"): start, commands, victory, flight, defeat, the end screen. */
public class BattleTest extends InGame {
    /** Every text the battle, its dialogs and the music player showed, gathered while it runs. */
    private final Set<String> seen = new ConcurrentSkipListSet<>();
    /**
     * Volatile so the watcher thread sees the change stopWatching makes on the test thread; the
     * loop reads it once per pass, and JUnit 4 builds a new test instance per test, so each
     * watcher fills its own set.
     */
    private volatile boolean watching = true;

    @Before
    public void watchTheBattle() {
        // Any exception ends only the current pass, so a read that races the game thread is
        // retried on the next pass 20 ms later instead of killing the watcher.
        Thread watcher = new Thread(() -> {
            while (watching) {
                try {
                    watch();
                    Thread.sleep(20);
                } catch (Exception e) {
                    // the game moves on between reads
                }
            }
        });
        // Daemon so a watcher that has not yet seen the cleared flag cannot keep the JVM running
        // after the last test.
        watcher.setDaemon(true);
        watcher.start();
    }

    @After
    public void stopWatching() {
        // The watcher is not joined, so it stops at the top of its next pass and may add one more
        // round of texts first.
        watching = false;
    }

    private void watch() throws Exception {
        Object view = game.widget("battle");
        if (view != null) {
            // Vector.toArray takes a snapshot under the vector's lock, so the loop does not
            // iterate while the game thread adds or removes queued messages.
            for (Object m : ((java.util.Vector<?>) field(view, "messageQueue")).toArray()) {
                seen.add((String) m);
            }
            seen.add(TitleTest.text(field(view, "messagePanel")));
            seen.add(TitleTest.text(field(view, "actionPanel")));
        }
        Object dialog = game.widget("dialog");
        // The list is read only while the dialog is enabled, so text left in a closed dialog is
        // not collected.
        if (dialog != null && (Boolean) field(dialog, "enabled")) {
            seen.add(TitleTest.text(field(dialog, "list")));
        }
        // Track names get a ♪ prefix so a test can ask for music, such as ♪boss.mid, apart from
        // shown text.
        Object track = game.get("unnamed.MusicPlayer", "trackName");
        if (track != null) {
            seen.add("♪" + track);
        }
    }

    private Object scene() throws Exception {
        return screen(3);
    }

    /** Walks into the master and picks the sparring partner: 0 the slimes, 1 the master. */
    private void spar(int partner) throws Exception {
        // Facing left from cell 4,10 talks to the master; waiting for dialog state 3 makes sure
        // the choice is open before RIGHT moves to the partner's option.
        game.walkTo(4, 10);
        game.press(LEFT);
        game.waitFor("the choice", () -> (Boolean) field(game.widget("dialog"), "enabled")
            && (Byte) field(game.widget("dialog"), "state") == 3);
        game.press(RIGHT, partner);
        game.press(FIRE);
        game.waitFor("the battle", () -> game.screen() == 3);
    }

    private void spar() throws Exception {
        spar(0);
    }

    /** Waits until the hero's command menu takes keys. */
    private void heroTurn() throws Exception {
        // Each poll either confirms one pending talk or battle message and reports not ready, or
        // checks readiness: battle state 5, unit 0 acting, the command menu on its first section
        // and the controller idle. Reporting true once the screen leaves 3 lets command return
        // instead of timing out.
        game.waitFor("the hero's turn", () -> {
            if (game.screen() != 3) {
                return true;                       // the battle is over
            }
            Object s = scene();
            Object dialog = game.widget("dialog");
            if (dialog != null && (Boolean) field(dialog, "enabled") && (Byte) field(dialog, "state") == 1
                || (Boolean) call(field(s, "battleView"), "isBusy")) {
                game.press(FIRE);                  // confirm advances talk and battle messages
                return false;
            }
            return (Byte) field(s, "state") == 5 && (Byte) field(s, "activeIndex") == 0
                && (Integer) call(field(s, "commandMenu"), "getCurrent") == 0
                && !(Boolean) call(game.type("unnamed.GameController"), "isBusy");
        });
    }

    /** Chooses command n (0 attack, 1 skills, 2 items, 3 flee) in the hero's menu. */
    private void command(int n) throws Exception {
        heroTurn();
        if (game.screen() != 3) {
            return;
        }
        // The lambda reads the selected row of menu section 0, so moveTo can compare the cursor
        // with n while it presses DOWN.
        game.moveTo(n, DOWN, () -> (Integer) call(field(scene(), "commandMenu"), "getSectionValue", 0));
        game.press(FIRE);
    }

    /** Confirms everything until the battle is over. */
    private void fightOut() throws Exception {
        // At most 200 confirms; the assertion after the loop fails the test if screen 3 is still
        // up by then.
        for (int i = 0; i < 200 && game.screen() == 3; i++) {
            game.press(FIRE);
        }
        assertNotEquals(3, game.screen());
    }

    /** Whether any text shown so far holds this one (a message box joins its lines). */
    private boolean saw(String text) {
        for (String s : seen) {
            if (s.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Waits for a text, confirming the battle's messages meanwhile. */
    private void waitSeen(String text) throws Exception {
        // The description carries the current set so a timeout shows what was seen. Confirm is
        // pressed only while the battle view is busy, so the press does not land on an idle
        // command menu.
        game.waitFor("\"" + text + "\" in " + seen, () -> {
            if (!saw(text) && game.screen() == 3 && (Boolean) call(field(scene(), "battleView"), "isBusy")) {
                game.press(FIRE);
            }
            return saw(text);
        });
    }

    @Test
    public void aBattleStartsWithItsMessagesMusicAndScript() throws Exception {
        spar();
        waitSeen("让我看看你的本事！");
        assertTrue(saw("♪boss.mid"));                  // no flight: authorText
        waitSeen("史莱姆 出现了");
        waitSeen("进入战斗");
        // The spar against the slimes puts three units on the battle screen.
        assertEquals(3, ((Object[]) field(scene(), "units")).length);
    }

    @Test
    public void attacksWinWithExperienceMoneyDropsAndALevel() throws Exception {
        spar();
        fightOut();
        // Screen 4 is the map, which the battle returns to after the win.
        assertEquals(4, game.screen());
        for (String text : new String[] {"敌人全灭，战斗胜利", "获得经验24", "获得金钱30", "获得药草*2",
            "勇者等级提升", "领悟疾风", "不错嘛，再来切磋吧。", "♪win.mid"}) {
            assertTrue(text + " in " + seen, saw(text));
        }
        assertEquals(1, call(game.type("unnamed.GameController"), "getStat", (byte) 3));
        assertEquals((byte) 2, field(hero, "level"));
        assertEquals(17, call(hero, "getStat", 2));     // the level table's attack column
        // Herbs 5 and money 130 are the starting 3 and 100, the same base the chest test in
        // FieldTest adds to, plus the two dropped herbs and the 30 money.
        assertEquals(5, call(archive, "countItemsOf", 1));
        assertEquals(130, staticField(archive, "money"));
        game.waitFor("the village music", () -> "title.mid".equals(game.get("unnamed.MusicPlayer", "trackName")));
    }

    @Test
    public void aSkillSpendsMpHurtsAndCoolsDownAndTheRefusalsShow() throws Exception {
        spar();
        command(1);
        game.waitFor("the skill list", () -> (Integer) call(field(scene(), "commandMenu"), "getCurrent") == 1);
        game.press(FIRE);                          // 火球
        game.waitFor("the targets", () -> (Integer) call(field(scene(), "commandMenu"), "getCurrent") == 3);
        game.press(FIRE);
        // MP falling to 15 shows the fireball was paid for before its damage is checked on the
        // first slime.
        game.waitFor("the fireball", () -> (Integer) field(hero, "curMp") == 15);
        Object slime = ((Object[]) field(scene(), "units"))[1];
        game.waitFor("the burn", () -> (Integer) field(slime, "curHp") == 0);
        // A second cast straight away is refused by the cooldown, and the refusal text appears.
        command(1);
        game.press(FIRE);
        waitSeen("冷却时间未到");                  // a refusal stays in the list
        set(hero, "curMp", 0);
        refused(DOWN, "MP不足");                   // 治疗术
        // SOFT2 leaves the sub-list so the next command starts again from the main menu.
        game.press(SOFT2);
        command(2);
        refused(DOWN, "无法使用");                 // 魔法卷轴
        game.press(SOFT2);
        // Command 3 is flee, which this spar refuses.
        command(3);
        waitSeen("无法逃跑");
    }

    @Test
    public void enemiesAimTheirOffensiveSkillsAtTheParty() throws Exception {
        spar();
        heroTurn();
        Object[] units = (Object[]) field(scene(), "units");
        for (int i = 1; i < units.length; i++) {   // the slimes now only cast 火球
            set(units[i], "itemIds", new short[] {4});
            set(units[i], "score", 0);
            set(units[i], "curMp", 99);
            set(units[i], "curHp", 9999);          // the hero cannot end the battle first
        }
        set(hero, "curHp", 90);
        // The wait ends once the hero's HP falls below the 90 set above, while the hero's own
        // attacks cannot end the fight first.
        game.waitFor("the slimes' fire on the hero", () -> {
            if (game.screen() == 3) {
                game.press(FIRE);                  // the hero attacks meanwhile
            }
            return (Integer) field(hero, "curHp") < 90;
        });
    }

    /**
     * Waits for any open message to close so the key goes to the list, moves one row, confirms,
     * waits for the refusal text and then for its box to close, leaving the list ready for SOFT2.
     */
    private void refused(int key, String message) throws Exception {
        game.waitFor("the message to close", () -> !(Boolean) field(game.widget("dialog"), "enabled"));
        game.press(key);
        game.press(FIRE);
        waitSeen(message);
        game.waitFor("the message to close", () -> !(Boolean) field(game.widget("dialog"), "enabled"));
    }

    @Test
    public void keysSevenAndNineToggleTheAutomaticModes() throws Exception {
        spar();
        heroTurn();
        // Key 7 switches fleeMode to 1 and back to 0; key 9 then asks to flee, which this spar
        // refuses.
        game.press('7');
        waitSeen("自动战斗");
        assertEquals((byte) 1, field(scene(), "fleeMode"));
        game.press('7');
        game.waitFor("manual play", () -> (Byte) field(scene(), "fleeMode") == 0);
        game.press('9');
        waitSeen("无法逃跑");
    }

    /**
     * The south door at 9,21 leads to scene 2, where the hero arrives on row 2.
     */
    private void toTheField() throws Exception {
        game.walkTo(9, 21);
        game.press(DOWN);
        game.waitFor("scene 2", () -> (Integer) field(game.map(), "sceneId") == 2 && game.cell()[1] == 2);
    }

    @Test
    public void fleeingAnEncounterReturnsToTheMap() throws Exception {
        toTheField();
        for (int tries = 0; tries < 5 && !saw("逃离战斗"); tries++) {   // the slimes may all flee first
            for (int i = 0; i < 40 && game.screen() == 4; i++) {
                // Walks back and forth across row 10, one step every 400 ms, for at most 40 steps
                // until an encounter opens screen 3.
                game.press(game.cell()[1] < 10 ? DOWN : UP);
                Thread.sleep(400);
            }
            game.waitFor("the encounter", () -> game.screen() == 3);
            assertTrue(saw("♪battle.mid"));           // flight allowed: versionText
            // Flee is retried up to 30 times; fightOut then confirms through whatever battle is
            // left.
            for (int i = 0; i < 30 && game.screen() == 3 && !saw("逃离战斗"); i++) {
                command(3);
            }
            fightOut();
        }
        assertTrue(saw("逃离战斗"));
        assertEquals(4, game.screen());
    }

    @Test
    public void losingAnOrdinaryBattleRunsItsEndScriptAndReturns() throws Exception {
        spar(1);                                   // the master beats a new hero
        fightOut();
        assertTrue(saw("我方全灭,战斗失败"));
        assertTrue(saw("不错嘛，再来切磋吧。"));
        assertEquals(4, game.screen());
        assertEquals(call(hero, "getStat", 0), field(hero, "curHp"));   // the end script heals the party
    }

    @Test
    public void losingToTheBossEndsTheGameAndReturnsToTheTitle() throws Exception {
        toTheField();
        set(archive, "countdown", 1000);
        game.walkTo(9, 19);
        set(hero, "curHp", 1);
        // The current controller is kept so the final wait can see a new one replace it once the
        // game is back at the title.
        Object controller = game.controller();
        game.press(DOWN);
        game.waitFor("the boss", () -> game.screen() == 3);
        waitSeen("竟敢闯到这里来！");
        assertTrue(saw("♪intro.mid"));
        // Up to 100 confirms play out the fight, which the hero with 1 HP loses.
        for (int i = 0; i < 100 && game.screen() == 3; i++) {
            game.press(FIRE);
        }
        assertTrue(saw("我方全灭,战斗失败"));
        game.waitFor("the end screen", () -> game.screen() == 0 && "EndScreen".equals(field(
            screen(0), "screen").getClass().getSimpleName()));
        assertEquals(0, call(game.type("unnamed.GameController"), "getStat", (byte) 6));
        game.waitFor("the title", () -> game.controller() != controller && game.widget("title") != null);
    }
}
