/*
 * Checks walking, talking, doors, a chest, scripted NPCs, encounters, the world map and the menu
 * key on the village (scene 1) and field (scene 2) maps. Each test steers the game with key
 * presses or pointer calls, then reads its objects through reflection by field and method name.
 * dialogState folds the dialog into one number that is 0 whenever the dialog is disabled, so waits
 * can expect a given state or a closed box.
 */
package game;

import static game.Host.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The field of scene 1 (village) and 2 (field): walking, NPCs, doors, encounters, world map. */
public class FieldTest extends InGame {
    private Object dialog() throws Exception {
        return game.widget("dialog");
    }

    private int dialogState() throws Exception {
        // A disabled dialog reads as 0 whatever its state byte holds, so 0 always means no box is
        // open.
        return (Boolean) field(dialog(), "enabled") ? (Byte) field(dialog(), "state") : 0;
    }

    private void waitDialog(int state) throws Exception {
        game.waitFor("dialog state " + state, () -> dialogState() == state);
    }

    /**
     * findSprite looks a map sprite up by type number; the tests use 1 for the elder and 0 for the
     * performer.
     */
    private Object npc(int type) throws Exception {
        return call(game.map(), "findSprite", type);
    }

    @Test
    public void aNewGameEntersSceneOneWithThePlayerFromPartySlotZero() throws Exception {
        Object player = field(game.map(), "focus");
        assertEquals("Walker", field(player, "behavior").getClass().getSimpleName());
        assertEquals("勇者", field(player, "name"));
        assertArrayEquals(new int[] {9, 8}, game.cell());
        assertEquals(10, ((java.util.Vector<?>) field(game.map(), "sprites")).size());
        game.waitFor("the scene's music", () -> "title.mid".equals(game.get("unnamed.MusicPlayer", "trackName")));
    }

    @Test
    public void wallsAndActorsBlockAndTheCameraFollows() throws Exception {
        // offsetY shrinking after the walk down to row 14 shows the camera followed the player.
        int top = (Integer) field(game.map(), "offsetY");
        game.walkTo(9, 14);
        assertTrue((Integer) field(game.map(), "offsetY") < top);
        game.walkTo(9, 12);
        game.walkTo(1, 12);
        game.press(LEFT);
        // The sleep gives a step time to happen; the cell staying 1,12 shows the wall stopped it.
        Thread.sleep(300);
        assertArrayEquals(new int[] {1, 12}, game.cell());
        game.walkTo(3, 13);
        game.press(DOWN);                         // the chest stands at 3,14
        Thread.sleep(300);
        assertArrayEquals(new int[] {3, 13}, game.cell());
    }

    @Test
    public void talkingTurnsTheElderAndPlaysTalkChoiceMessageAndCaptions() throws Exception {
        game.walkTo(4, 3);
        game.press(LEFT);
        waitDialog(1);
        assertEquals((byte) 1, field(npc(1), "facing"));           // faces the player
        assertEquals("村长", field(dialog(), "title"));
        assertEquals("欢迎来到村庄。", TitleTest.text(field(dialog(), "list")));
        // Two confirms page through the elder's talk to the choice in state 3; RIGHT takes the
        // second option, which sets controller stat 2 to 1 and shows a message in state 2.
        game.press(FIRE, 2);
        waitDialog(3);
        game.press(RIGHT);
        game.press(FIRE);
        assertEquals(1, call(game.type("unnamed.GameController"), "getStat", (byte) 2));
        waitDialog(2);
        assertEquals("那就下次吧。", TitleTest.dialogText(game));
        game.waitFor("the message to close", () -> dialogState() == 0);
        assertEquals(0, field(field(game.map(), "scriptStack"), "holdCount"));   // the choice held none
        // Talking again and taking the first option leads to state 5, which shows the caption
        // text.
        game.press(LEFT);
        waitDialog(1);
        game.press(FIRE, 2);
        waitDialog(3);
        game.press(FIRE);
        waitDialog(5);
        assertEquals("很久以前魔王占据了原野", TitleTest.dialogText(game));
    }

    @Test
    public void theSouthDoorLeadsToTheFieldAndBack() throws Exception {
        game.walkTo(9, 21);
        game.press(DOWN);
        game.waitFor("scene 2", () -> (Integer) field(game.map(), "sceneId") == 2 && game.cell()[1] == 2);
        assertArrayEquals(new int[] {9, 2}, game.cell());
        game.press(UP);
        game.waitFor("scene 1", () -> (Integer) field(game.map(), "sceneId") == 1 && game.cell()[1] == 21);
        assertArrayEquals(new int[] {9, 21}, game.cell());
    }

    @Test
    public void theChestGivesItsItemsAndMoneyOnce() throws Exception {
        // Money goes from 100 to 150 and herbs from 3 to 5; the second talk shows the empty text
        // and money stays at 150.
        game.walkTo(4, 14);
        game.press(LEFT);
        waitDialog(2);
        assertEquals("得到药草*2和50金钱。", TitleTest.dialogText(game));
        assertEquals(150, staticField(archive, "money"));
        assertEquals(5, call(archive, "countItemsOf", 1));
        game.waitFor("the message to close", () -> dialogState() == 0);
        game.press(LEFT);
        waitDialog(2);
        assertEquals("宝箱是空的。", TitleTest.dialogText(game));
        assertEquals(150, staticField(archive, "money"));
    }

    @Test
    public void theSageLevelsHealsAndEquipsTheHero() throws Exception {
        game.walkTo(4, 18);
        game.press(LEFT);
        game.waitFor("the sage's words", () -> dialogState() == 2 && TitleTest.dialogText(game).startsWith("老者"));
        assertEquals((byte) 2, field(hero, "level"));
        assertNotEquals(-1, call(hero, "findSlot", 6));  // 疾风, learned at level 2
        assertEquals(call(hero, "getStat", 0), field(hero, "curHp"));
        assertEquals((short) 2, field(((Object[]) field(hero, "equips"))[0], "itemId"));
        Class<?> controller = game.type("unnamed.GameController");
        call(controller, "changeStat", (short) 4, (short) -1, (short) 0, (short) 1);   // op 42 on 少女
        assertEquals(1, field(call(archive, "getSlot", 1), "curHp"));
        call(controller, "changeStat", (short) -1, (short) -1, (short) 1, (short) 1000);
        assertEquals(call(hero, "getStat", 0), field(hero, "curHp"));   // no more than the maximum
        Object recruit = game.type("unnamed.Fighter").getDeclaredConstructor(int.class, boolean.class).newInstance(1, false);
        call(game.type("unnamed.Interpreter"), "gainLevels", recruit, 1);   // a level with no messages
        assertNotEquals(-1, call(recruit, "findSlot", 6));
    }

    @Test
    public void thePerformerPansFollowsShowsEffectsAndChangesTheMusic() throws Exception {
        // Stepping right into the performer starts a show whose camera pan moves offsetX; after
        // it, the camera is back at its start, the fade is done, the performer is the focus and
        // the music is battle.mid.
        game.walkTo(15, 18);
        int left = (Integer) field(game.map(), "offsetX");
        game.press(RIGHT);
        game.waitFor("the pan", () -> (Integer) field(game.map(), "offsetX") > left);
        game.waitFor("the end of the show", () -> dialogState() == 2);
        assertFalse((Boolean) field(game.map(), "autoScroll"));
        assertEquals(left, field(game.map(), "offsetX"));
        assertEquals((byte) 0, field(field(game.controller(), "overlayScreen"), "fadeFrames"));
        assertSame(field(game.map(), "focus"), npc(0));
        assertEquals("battle.mid", game.get("unnamed.MusicPlayer", "trackName"));
        assertNull(((Object[]) field(field(game.controller(), "overlayScreen"), "sprites"))[0]);
    }

    @Test
    public void stepsOnEncounterCellsStartABattle() throws Exception {
        game.walkTo(9, 21);
        game.press(DOWN);
        game.waitFor("scene 2", () -> (Integer) field(game.map(), "sceneId") == 2 && game.cell()[1] == 2);
        // Walks up and down across row 10 for at most 40 steps until an encounter opens screen 3;
        // the battle must then hold 2 to 4 units.
        for (int i = 0; i < 40 && game.screen() == 4; i++) {
            game.press(game.cell()[1] < 10 ? DOWN : UP);
            Thread.sleep(400);
        }
        assertEquals(3, game.screen());
        Object[] units = (Object[]) field(screen(3), "units");
        assertTrue(units.length >= 2 && units.length <= 4);
    }

    @Test
    public void theGuideOpensTheWorldMapWhosePlacesLoadTheirScenes() throws Exception {
        game.walkTo(15, 14);
        game.press(RIGHT);
        game.waitFor("the world map", () -> game.screen() == 5);
        Object world = screen(5);
        Object[] nodes = (Object[]) field(world, "nodes");
        assertNotNull(nodes[0]);
        assertNotNull(nodes[1]);
        // RIGHT moves the selection from node 0 to node 1, and confirming it loads scene 2 on the
        // map screen.
        game.press(RIGHT);
        assertEquals(1, field(world, "selected"));
        game.press(FIRE);
        game.waitFor("the field", () -> game.screen() == 4 && (Integer) field(game.map(), "sceneId") == 2);
    }

    @Test
    public void theRightSoftKeyOrATapOnItOpensTheGameMenu() throws Exception {
        game.press(SOFT2);
        game.waitFor("the game menu", () -> game.screen() == 1);
        game.press(SOFT2);
        game.waitFor("the map", () -> game.screen() == 4);
        // A press and release at 200,300, 150 ms apart, is the tap that opens the game menu just
        // as SOFT2 did.
        call(game.canvas, "pointerPressed", 200, 300);
        Thread.sleep(150);
        call(game.canvas, "pointerReleased", 200, 300);
        game.waitFor("the game menu", () -> game.screen() == 1);
    }
}
