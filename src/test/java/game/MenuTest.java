/*
 * Drives the in-game menu of a fresh game on the map purely through key presses, reading its state
 * by reflection through Host. open brings up screen slot 1 with its "menu" widget. page and system
 * then walk the cursor by watching the list's own row value and confirm, waiting for the menu's
 * current section to become the expected number. Several tests set fields directly (HP, MP, money,
 * an item's condition) so that an effect shows as an exact number. Each test starts from InGame's
 * new game with wiped saves.
 */
package game;

import static game.Host.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The in-game menu (screen 1, widget "menu"): its pages and the system entries. */
public class MenuTest extends InGame {
    /**
     * Read afresh on every call, from slot 1 of the controller's components array.
     */
    private Object menu() throws Exception {
        return field(screen(1), "menu");
    }

    /**
     * The section numbers the tests wait for: 0 main list, 1 status, 2 equipment, 4 skills, 5
     * system list, 6 equipment candidates, 7 items, 8 save slots, 9 load slots, 10 sound, 11
     * targets, 12 quit question.
     */
    private int section() throws Exception {
        return (Integer) call(menu(), "getCurrent");
    }

    /**
     * Both conditions are needed: slot 1 may be active before the widget is open, and keys sent
     * too early are lost.
     */
    private void open() throws Exception {
        game.press(SOFT2);
        game.waitFor("the game menu", () -> game.screen() == 1 && game.widget("menu") != null);
    }

    /** Opens the menu and confirms main entry n (0 人物 ... 4 系统), waiting for its section. */
    private void page(int n, int section) throws Exception {
        open();
        // The cursor of section 0 is the main list's row; for example page(4, 5) presses Down
        // until that value is 4, confirms, and waits for section 5.
        game.moveTo(n, DOWN, () -> (Integer) call(menu(), "getSectionValue", 0));
        game.press(FIRE);
        game.waitFor("section " + section, () -> section() == section);
    }

    /** Confirms row n of the system list (0 save, 1 load, 2 sound, 3 quit). */
    private void system(int n, int section) throws Exception {
        // Every system entry goes through the main list's row 4; the rows here are counted on
        // section 5's own cursor.
        page(4, 5);
        game.moveTo(n, DOWN, () -> (Integer) call(menu(), "getSectionValue", 5));
        game.press(FIRE);
        game.waitFor("section " + section, () -> section() == section);
    }

    /**
     * Blocks until the dialog is enabled, or fails after Host's 15 s limit, then returns its lines
     * joined by TitleTest.dialogText.
     */
    private String message() throws Exception {
        game.waitFor("a message", () -> (Boolean) field(game.widget("dialog"), "enabled"));
        return TitleTest.dialogText(game);
    }

    /**
     * Index 1 is the value curMp is capped to and index 2 is attack, as the assertions below use
     * them.
     */
    private int stat(int i) throws Exception {
        return (Integer) call(hero, "getStat", i);
    }

    @Test
    public void theMainPageShowsThePartyAndBackReturnsToTheMap() throws Exception {
        open();
        assertEquals(0, section());
        // Five entries, rows 0 to 4 of the main list.
        assertEquals(5, ((java.util.Vector<?>) call(menu(), "getOptions", 0)).size());
        assertSame(hero, call(screen(1), "getCurrentCharacter"));
        game.press(SOFT2);
        game.waitFor("the map", () -> game.screen() == 4);
    }

    @Test
    public void theStatusPageSwitchesCharacters() throws Exception {
        game.walkTo(4, 18);
        // Standing on (4, 18) and pressing Left starts the sage's event, which adds a second party
        // slot before its words show.
        game.press(LEFT);                          // the sage brings a companion
        game.waitFor("the sage", () -> (Integer) call(archive, "getSlotCount") == 2);
        // message() itself waits, so this retries until the shown text starts with the sage's
        // name.
        game.waitFor("the sage's words", () -> message().startsWith("老者"));
        game.waitFor("the words to close", () -> !(Boolean) field(game.widget("dialog"), "enabled"));
        page(0, 1);
        Object gameMenu = screen(1);
        game.press(RIGHT);
        // Right steps to the companion and Left steps back; the same menu object is kept, so the
        // screen is read only once.
        game.waitFor("the companion", () -> "少女".equals(field(call(gameMenu, "getCurrentCharacter"), "name")));
        game.press(LEFT);
        game.waitFor("the hero", () -> call(gameMenu, "getCurrentCharacter") == hero);
    }

    @Test
    public void equippingTheSwordShowsItsGainRaisesAttackAndRunsItsEvent() throws Exception {
        // Read before equipping so the gain can be checked as a difference of 5.
        int attack = stat(2);
        page(1, 2);
        game.press(FIRE);
        game.waitFor("the candidates", () -> section() == 6);
        game.press(DOWN);
        byte[] arrows = (byte[]) field(screen(1), "changeFlags");
        // Moving Down to the sword fills changeFlags; entry 2 equal to 1 marks the attack stat the
        // sword raises.
        assertEquals(1, arrows[2]);
        game.press(FIRE);
        assertEquals("你握紧了铁剑。", message());
        assertEquals((short) 2, field(((Object[]) field(hero, "equips"))[0], "itemId"));
        // The sword lands in equips[0] and leaves nothing of type 2 behind in the archive.
        assertEquals(attack + 5, stat(2));
        assertNull(call(archive, "findItemOfType", 2));
    }

    @Test
    public void aHerbHealsAndIsUsedUpWhileOtherItemsAreRefused() throws Exception {
        set(hero, "curHp", 10);
        page(2, 7);
        game.press(FIRE);
        game.waitFor("the targets", () -> section() == 11);
        game.press(FIRE);
        game.waitFor("the item list", () -> section() == 7);
        assertEquals(40, field(hero, "curHp"));
        assertEquals(2, call(archive, "countItemsOf", 1));
        set(call(game.type("unnamed.GameData"), "getItem", 1), "soundName", "money>100000");
        game.press(FIRE);                          // a condition that fails lists no targets
        // Nothing changes on screen here, so a fixed wait replaces a waitFor.
        Thread.sleep(500);
        assertEquals(7, section());
        game.press(DOWN);                          // the letter
        game.press(FIRE);
        assertEquals("无法使用", message());
        game.waitFor("the message to close", () -> !(Boolean) field(game.widget("dialog"), "enabled"));
        game.press(DOWN);                          // the magic scroll
        game.press(FIRE);
        assertEquals("此时无法使用", message());
        game.waitFor("the message to close", () -> !(Boolean) field(game.widget("dialog"), "enabled"));
        game.press(RIGHT);                         // the equipment category
        game.press(FIRE);
        assertEquals("请在装备菜单装备.", message());
    }

    @Test
    public void aFieldSkillHealsForItsMpAndIsRefusedWithoutMp() throws Exception {
        set(hero, "curHp", 10);
        int mp = (Integer) field(hero, "curMp");
        page(3, 4);
        game.press(DOWN);                          // 治疗术
        game.press(FIRE);
        game.waitFor("the targets", () -> section() == 11);
        game.press(FIRE);
        game.waitFor("the skill list", () -> section() == 4);
        assertEquals(50, field(hero, "curHp"));
        assertEquals(mp - 4, field(hero, "curMp"));
        set(hero, "curMp", 0);
        game.press(FIRE);
        assertEquals("MP不足", message());
        // A gain of 1000 is clamped, so curMp ends equal to stat 1 rather than above it.
        call(hero, "applyChange", -2, 1, 1000);
        assertEquals(stat(1), field(hero, "curMp"));                 // restored up to the maximum
        int attack = stat(2);
        Class<?> interpreter = game.type("unnamed.Interpreter");
        Object rule = call(game.type("unnamed.GameData"), "getItem", 2);   // flag 4: attack +5
        // toggleRule with false applies the rule's attack +5 and with true takes it back off.
        call(interpreter, "toggleRule", hero, rule, false);
        assertEquals(attack + 5, stat(2));
        call(interpreter, "toggleRule", hero, rule, true);
        assertEquals(attack, stat(2));
    }

    @Test
    public void savingWritesTheSlotAndLoadingRestoresIt() throws Exception {
        system(0, 8);
        game.press(FIRE);
        assertEquals("存档成功！", message());
        // A successful save writes both the "save0" and the "time" records.
        assertNotNull(call(game.type("unnamed.GameUtil"), "readRecord", "save0"));
        assertNotNull(call(game.type("unnamed.GameUtil"), "readRecord", "time"));
        set(archive, "money", 7);
        call(archive, "removeItems", 1, 3);
        game.waitFor("the system list", () -> section() == 5);
        // The system list returns with its cursor still on row 0, so one Down reaches row 1, load.
        game.press(DOWN);
        game.press(FIRE);
        game.waitFor("the load list", () -> section() == 9);
        game.press(FIRE);
        // Screen 4 alone is not enough; money back at 100 shows the slot was actually read.
        game.waitFor("the map", () -> game.screen() == 4 && (Integer) staticField(archive, "money") == 100);
        assertEquals(3, call(archive, "countItemsOf", 1));
        assertEquals(1, field(game.map(), "sceneId"));
    }

    @Test
    public void aSaveMadeInOneRunLoadsInTheNext() throws Exception {
        set(archive, "money", 77);
        system(0, 8);
        game.press(FIRE);
        assertEquals("存档成功！", message());
        game.stop();
        // A second MIDlet in the same JVM; the saved record stores survive, so the title cursor
        // starts on row 1.
        game = title(true);
        Object titleMenu = field(game.widget("title"), "dialog");
        assertEquals(1, call(titleMenu, "getSectionValue", 0));    // the cursor starts on 继续游戏
        game.press(FIRE);
        game.waitFor("the save list", () -> field(game.widget("title"), "dialog") != null
            && (Integer) call(field(game.widget("title"), "dialog"), "getCurrent") == 1);
        game.press(FIRE);
        game.waitFor("the saved scene", () -> game.screen() == 4);
        assertEquals(77, staticField(game.type("unnamed.SaveArchive"), "money"));
    }

    @Test
    public void theFieldForbidsSaving() throws Exception {
        // Going Down from (9, 21) enters scene 2 at row 2, where saving is refused.
        game.walkTo(9, 21);
        game.press(DOWN);
        game.waitFor("scene 2", () -> (Integer) field(game.map(), "sceneId") == 2 && game.cell()[1] == 2);
        system(0, 8);
        game.press(FIRE);
        assertEquals("此处不能存档！", message());
    }

    @Test
    public void soundSetsTheVolumeOfTheChosenRowAndUnmutingPlaysTheTrack() throws Exception {
        game.waitFor("the scene's music", () -> "title.mid".equals(game.get("unnamed.MusicPlayer", "trackName")));
        system(2, 10);
        // Row 2 of the sound list mutes (volume 0); the system list keeps its cursor on row 2, so
        // Fire reopens the sound list.
        game.moveTo(2, DOWN, () -> (Integer) call(menu(), "getSectionValue", 10));
        game.press(FIRE);                          // 静音
        game.waitFor("mute", () -> (Byte) game.get("unnamed.GameConfig", "volume") == 0);
        game.waitFor("the system list", () -> section() == 5);
        game.press(FIRE);
        game.waitFor("the sound list", () -> section() == 10);
        game.moveTo(1, UP, () -> (Integer) call(menu(), "getSectionValue", 10));
        // Row 1 sets level 2, which gives the player volume 66, and the muted track is started
        // again.
        game.press(FIRE);                          // 音量 大
        game.waitFor("volume 2", () -> (Byte) game.get("unnamed.GameConfig", "volume") == 2);
        assertEquals(66, game.get("unnamed.MusicPlayer", "volume"));
        assertEquals("title.mid", game.get("unnamed.MusicPlayer", "trackName"));
        assertNotNull(game.get("unnamed.MusicPlayer", "player"));
    }

    @Test
    public void quittingAsksAndReturnsToTheTitle() throws Exception {
        // Kept to tell the old controller from the new one quitting creates.
        Object controller = game.controller();
        system(3, 12);
        game.press(FIRE);
        game.waitFor("the title", () -> game.controller() != null && game.controller() != controller
            && game.screen() == 0);
    }
}
