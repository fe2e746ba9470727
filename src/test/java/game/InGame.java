package game;

import static game.Host.*;

import org.junit.After;
import org.junit.Before;

/** A new game on the map of scene 1 for each test, with no saves from earlier tests. */
public abstract class InGame {
    protected Host game;
    protected Class<?> archive;
    protected Object hero;

    @Before
    public void newGameOnTheMap() throws Exception {
        wipeSaves();
        game = newGame();
        archive = game.type("unnamed.SaveArchive");
        hero = call(archive, "getSlot", 0);
    }

    @After
    public void stopTheGame() throws Exception {
        game.stop();
    }

    /** The controller's screen in slot i. */
    protected Object screen(int i) throws Exception {
        return ((Object[]) field(game.controller(), "components"))[i];
    }
}
