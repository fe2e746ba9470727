/*
 * Checks the title stage of the running MIDlet: the music prompt, the seven-entry title menu with
 * its save list, sound, help, about, more-games and exit entries, plus pause, the speed key, a
 * tap, and some text and image classes called directly. Each test starts from wiped record stores
 * and starts the game itself, and the @After method stops the loop only if one was started. The
 * static text and dialogText helpers are also used by MenuTest and ShopTest to read shown text.
 */
package game;

import static game.Host.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Start, the title menu and its entries, pause, speed and touch, through the running MIDlet. */
public class TitleTest {
    /**
     * Null until a test starts the game.
     */
    private Host game;

    @Before
    public void fresh() {
        // Also removes the settings an exit writes, so each test starts from the default volume.
        wipeSaves();
    }

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    private Object menu() throws Exception {
        // The title's menu dialog; its sections here are 0 menu, 1 save list, 2 help, 3 volume
        // list and 5 about.
        return field(game.widget("title"), "dialog");
    }

    private int section() throws Exception {
        return (Integer) call(menu(), "getCurrent");
    }

    /** Moves the title cursor to an entry (0 new game ... 6 exit) and confirms it. */
    private void choose(int entry) throws Exception {
        // The title list moves with Right, not Down.
        game.moveTo(entry, RIGHT, () -> (Integer) call(menu(), "getSectionValue", 0));
        game.press(FIRE);
    }

    /**
     * Lines are joined with no separator, so {"ab", "cd"} reads "abcd"; a layout with no lines
     * reads "".
     */
    static String text(Object textLayout) throws Exception {
        String[] lines = (String[]) field(textLayout, "lines");
        return lines == null ? "" : String.join("", lines);
    }

    static String dialogText(Host game) throws Exception {
        // The dialog widget keeps its text layout in its list field.
        return text(field(game.widget("dialog"), "list"));
    }

    @Test
    public void startShowsTheTitleAndItsMenu() throws Exception {
        game = start();
        game.waitFor("the title", () -> game.screen() == 0 && game.widget("title") != null);
        Object modeHolder = ((Object[]) field(game.controller(), "components"))[0];
        // Slot 0 of the controller holds a wrapper whose screen field is the MainMenuScreen.
        assertEquals("MainMenuScreen", field(modeHolder, "screen").getClass().getSimpleName());
        assertEquals(7, ((java.util.Vector<?>) call(menu(), "getOptions", 0)).size());
    }

    @Test
    public void confirmingTheMusicPromptPlaysTheTitleMusicLoud() throws Exception {
        game = title(true);
        // Answering yes sets level 2, player volume 66, and the track named by
        // GameTables.titleMusic.
        assertEquals((byte) 2, get("unnamed.GameConfig", "volume"));
        assertEquals(66, get("unnamed.MusicPlayer", "volume"));
        assertEquals(get("unnamed.GameTables", "titleMusic"), get("unnamed.MusicPlayer", "trackName"));
    }

    @Test
    public void backAtTheMusicPromptMutes() throws Exception {
        game = title(false);
        // Answering no sets level 0 and never creates a player.
        assertEquals((byte) 0, get("unnamed.GameConfig", "volume"));
        assertNull(get("unnamed.MusicPlayer", "player"));
    }

    @Test
    public void newGameEntersSceneOneOnTheMap() throws Exception {
        game = title(true);
        choose(0);
        game.waitFor("the map", () -> game.screen() == 4);
        Object map = call(game.controller(), "getComponent", 4);
        assertEquals(1, field(map, "sceneId"));
        // A new game has one party slot.
        assertEquals(1, call(game.type("unnamed.SaveArchive"), "getSlotCount"));
    }

    @Test
    public void continueListsTheSlotsAndRefusesAnEmptyOne() throws Exception {
        game = title(true);
        choose(1);
        game.waitFor("the save list", () -> section() == 1);
        // Three slots are listed; with saves wiped, confirming slot 0 gives the empty-save message
        // and the title stays on screen 0.
        assertEquals(3, ((java.util.Vector<?>) call(menu(), "getOptions", 1)).size());
        game.press(FIRE);
        game.waitFor("a message", () -> game.widget("dialog") != null && (Boolean) field(game.widget("dialog"), "enabled"));
        assertEquals("无效存档！", dialogText(game));
        assertEquals(0, game.screen());
        // Two more presses arrive while the message shows; the new game started below proves they
        // left the title usable.
        game.press(FIRE, 2);   // while the message shows: no second lock
        game.waitFor("the message to close", () -> !(Boolean) field(game.widget("dialog"), "enabled"));
        game.press(SOFT2);
        choose(0);
        game.waitFor("scene 1", () -> game.screen() == 4 && (Integer) field(game.map(), "sceneId") == 1);
    }

    @Test
    public void soundSetsTheVolume() throws Exception {
        game = title(true);
        choose(2);
        game.waitFor("the volume list", () -> section() == 3);
        // One Up and a confirm give level 1, whose player volume 33 is half of level 2's 66.
        game.press(UP);
        game.press(FIRE);
        game.waitFor("volume 1", () -> (Byte) game.get("unnamed.GameConfig", "volume") == 1);
        assertEquals(33, get("unnamed.MusicPlayer", "volume"));
    }

    private Object get(String c, String f) throws Exception {
        return game.get(c, f);
    }

    @Test
    public void helpPagesScroll() throws Exception {
        game = title(true);
        choose(3);
        game.waitFor("the help page", () -> section() == 2);
        // The help page's first line comes from cfg.bin's description, and Down moves its curLine
        // forward.
        Object page = field(game.widget("title"), "helpText");
        assertEquals("游戏帮助", ((String[]) field(page, "lines"))[0]);   // cfg.bin's description
        int before = (Integer) field(page, "curLine");
        game.press(DOWN);
        game.waitFor("the next page", () -> (Integer) field(page, "curLine") > before);
        game.press(SOFT2);
        game.waitFor("the menu", () -> section() == 0);
        // Back on section 0, entry 4 opens the about page, section 5.
        choose(4);
        game.waitFor("the about page", () -> section() == 5);
        assertEquals("关于本游戏", ((String[]) field(field(game.widget("title"), "aboutText"), "lines"))[0]);
    }

    /** Text layouts and the image loader, called directly once the loop has stopped. */
    @Test
    public void textFillsLoopsAndFitsAndImagesReadWhole() throws Exception {
        game = start();
        game.waitFor("the music prompt", () -> game.widget("title") != null);
        // Stopped first so these direct calls do not run alongside the game thread.
        game.stop();
        Class<?> layout = game.type("unnamed.TextLayout");
        Object fill = layout.getDeclaredConstructor().newInstance();
        call(fill, "setText", "一行", 200);
        call(fill, "setup", 0, 0, 0, 1, 16, (byte) 0, 0, false, false);
        call(fill, "tick");
        assertTrue((Boolean) call(fill, "isAtEnd"));
        // With room for three lines and text of one, a single tick still reaches the end.
        call(fill, "setup", 0, 0, 0, 3, 16, (byte) 0, 0, false, false);   // more lines than the text
        call(fill, "tick");
        assertTrue((Boolean) call(fill, "isAtEnd"));
        Object pages = layout.getDeclaredConstructor().newInstance();
        call(pages, "setText", "一[04]二[04]三[04]四", 200);
        call(pages, "setup", 0, 0, 3, 2, 16, (byte) 0, 0, false, false);
        set(pages, "looping", true);
        // The text splits into pieces; the first update moves topLine from 0 to 2.
        call(pages, "update");
        assertEquals(2, field(pages, "topLine"));
        // With looping set, the next update wraps topLine back to 0 and leaves curLine at 1.
        call(pages, "update");                     // past the last page
        assertEquals(0, field(pages, "topLine"));
        assertEquals(1, field(pages, "curLine"));

        int full = (Integer) game.get("unnamed.BitmapFont", "fullWidth");
        // Within a width of two full-width characters, fitChars gives 2.
        assertEquals(2, call(game.type("unnamed.BitmapFont"), "fitChars", "一二三四五六七八", 5, 2 * full));

        byte[] img = Files.readAllBytes(Paths.get("src/main/resources/other/2.img"));
        // Caps each read at 16 bytes, so load meets short reads; its image must still match one
        // loaded from a plain stream.
        InputStream chunks = new FilterInputStream(new ByteArrayInputStream(img)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 16));
            }
        };
        Object frames = call(game.type("unnamed.FrameSet"), "load", new DataInputStream(chunks), 6002);
        Object whole = call(game.type("unnamed.FrameSet"), "load", new DataInputStream(new ByteArrayInputStream(img)), 6002);
        assertEquals(call(field(whole, "image"), "getWidth"), call(field(frames, "image"), "getWidth"));
    }

    @Test
    public void moreGamesThatCannotOpenStaysOnTheTitle() throws Exception {
        game = title(true);
        // gameName is a localhost address; after choosing entry 5 and waiting 1.5 s, the loop
        // still runs on screen 0.
        assertEquals("http://localhost/", get("unnamed.GameConfig", "gameName"));
        choose(5);
        Thread.sleep(1500);
        assertTrue((Boolean) field(game.canvas, "running"));
        assertEquals(0, game.screen());
    }

    @Test
    public void exitSavesTheSettingsAndTheNextStartReadsThem() throws Exception {
        game = title(true);
        choose(6);
        game.waitFor("the loop to end", () -> !(Boolean) field(game.canvas, "running"));
        // Saves are not wiped between the two starts, so the second start reads level 2 back from
        // the stored settings.
        game = start();
        assertEquals((byte) 2, get("unnamed.GameConfig", "volume"));
    }

    @Test
    public void pauseStopsTheMusicAndConfirmResumes() throws Exception {
        game = title(true);
        call(game.canvas, "hideNotify");
        // hideNotify sets canvas state 2 and stops the player; getState 400 is the MMAPI STARTED
        // state, reached again after showNotify and a confirm.
        assertEquals((byte) 2, field(game.canvas, "state"));
        Object player = get("unnamed.MusicPlayer", "player");
        assertNotEquals(400, call(player, "getState"));
        call(game.canvas, "showNotify");
        game.press(FIRE);
        game.waitFor("the game again", () -> (Byte) field(game.canvas, "state") == 0);
        assertEquals(400, call(player, "getState"));
    }

    @Test
    public void keyZeroStepsTheSpeedAndWraps() throws Exception {
        game = title(true);
        int fps = (Integer) get("unnamed.DeviceConfig", "framesPerSecond");
        // '0' is passed as its character code; one press doubles the speed, and five in all bring
        // it back to framesPerSecond.
        game.press('0');
        game.waitFor("double speed", () -> (Integer) field(game.canvas, "gameSpeed") == 2 * fps);
        game.press('0', 4);
        game.waitFor("the first speed again", () -> (Integer) field(game.canvas, "gameSpeed") == fps);
    }

    @Test
    public void aTapOnTheLeftSoftKeyRegionAnswersThePrompt() throws Exception {
        game = start();
        game.waitFor("the music prompt", () -> game.widget("title") != null);
        // On the 240 by 320 screen, (10, 300) is in the bottom left corner, the left soft key's
        // region, so the tap answers yes and sets level 2.
        call(game.canvas, "pointerPressed", 10, 300);
        Thread.sleep(150);
        call(game.canvas, "pointerReleased", 10, 300);
        game.waitFor("music on", () -> (Byte) game.get("unnamed.GameConfig", "volume") == 2);
    }
}
