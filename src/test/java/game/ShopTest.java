package game;

import static game.Host.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Buying from the merchant (op 46) and selling to the buyer (op 47): screen 2, widget "shop". */
public class ShopTest extends InGame {
    private Object list() throws Exception {
        return field(screen(2), "list");
    }

    private int section() throws Exception {
        return (Integer) call(list(), "getCurrent");
    }

    private void open(int y) throws Exception {
        game.walkTo(15, y);
        game.press(RIGHT);
        game.waitFor("the shop", () -> game.screen() == 2 && game.widget("shop") != null);
    }

    private String info() throws Exception {
        return TitleTest.text(field(game.widget("shop"), "textPanel"));
    }

    private int money() throws Exception {
        return (Integer) staticField(archive, "money");
    }

    /**
     * From the list: confirm the chosen row, add to the amount, confirm, then at the question
     * confirm (after a Down, which moves nothing shown) or back out with the right soft key.
     */
    private void trade(int more, boolean ok) throws Exception {
        game.press(FIRE);
        game.waitFor("the amount", () -> section() == 1);
        game.press(RIGHT, more);
        game.press(FIRE);
        game.waitFor("the question", () -> section() == 2);
        if (ok) {
            game.press(DOWN);
        }
        game.press(ok ? FIRE : SOFT2);
        game.waitFor("the list", () -> section() == 0);
    }

    @Test
    public void buyingTakesTheMoneyAndAddsTheItems() throws Exception {
        open(3);
        assertEquals(3, ((java.util.Vector<?>) call(list(), "getOptions", 0)).size());
        assertEquals("恢复30点HP", info());
        trade(2, false);                          // backing out keeps everything
        assertEquals(100, money());
        trade(2, true);
        assertEquals(70, money());
        assertEquals(6, call(archive, "countItemsOf", 1));
        game.press(SOFT2);
        game.waitFor("the map", () -> game.screen() == 4);
        assertNull(game.widget("shop"));
    }

    @Test
    public void buyingIsRefusedWithoutMoneyOrRoom() throws Exception {
        open(3);
        game.press(DOWN);                          // the sword, already owned (one at most)
        game.press(FIRE);
        game.waitFor("a message", () -> (Boolean) field(game.widget("dialog"), "enabled"));
        assertEquals("已是最大数量", TitleTest.dialogText(game));
        game.waitFor("the message to close", () -> !(Boolean) field(game.widget("dialog"), "enabled"));
        set(archive, "money", 5);
        game.press(UP);
        game.press(FIRE);
        game.waitFor("a message", () -> (Boolean) field(game.widget("dialog"), "enabled"));
        assertEquals("金钱不足", TitleTest.dialogText(game));
    }

    @Test
    public void sellingPaysHalfTheCostPerUnitAndRemovesTheItems() throws Exception {
        open(6);
        assertEquals("数量:3恢复30点HP", info());
        trade(1, true);
        assertEquals(110, money());
        assertEquals(1, call(archive, "countItemsOf", 1));
    }
}
