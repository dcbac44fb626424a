/*
 * Runs two trades against the emulator's server. The first is opened on object 21, shows "Дать" on
 * row 2, lists both offers and is finished with row 4. Afterwards the counts of items 0x8000 and
 * 0x8003 must both be 2. The second trade is closed with the left soft key and must leave the
 * 0x8000 count unchanged.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J12: a trade opened by the server's 56, given, finished, then another cancelled. */
public class TradeJobTest {
    @Test
    public void giveFinishAndCancelATrade() throws Exception {
        Emulator.play();
        Emulator.faceOn('3', 21);
        Emulator.choose(0);
        Emulator.waitForDialog("the trade form", () -> GameCanvas.playState.mode == GameWorld.STATUS_INVENTORY_USE);
        assertEquals("Дать", GameCanvas.dialog.items[2][0]);
        Emulator.choose(2);
        // The wait ends only once both offers are present and the second one begins with "Монеты".
        Emulator.waitFor("both offers", () -> GameCanvas.dialog.items[3].length == 2 && GameCanvas.dialog.items[3][1].startsWith("Монеты"));
        assertEquals("Фрукт (1)", GameCanvas.dialog.items[3][0]);
        assertEquals("Монеты (2)", GameCanvas.dialog.items[3][1]);
        // Row 4 finishes the trade; the HUD returns and actionSlots clears once it closes.
        Emulator.choose(4);
        Emulator.waitFor("the trade closed", () -> GameCanvas.playState.actionSlots == null);
        Emulator.waitFor("the items moved", () -> Emulator.count(0x8000) == 2 && Emulator.count(0x8003) == 2);
        assertEquals(GameWorld.STATUS_HUD, GameCanvas.playState.mode);

        // FIRE followed by choice 0 opens a second trade on the same object.
        Emulator.key(Emulator.fire());
        Emulator.choose(0);
        Emulator.waitForDialog("the trade form", () -> GameCanvas.playState.mode == GameWorld.STATUS_INVENTORY_USE);
        Emulator.key(GameCanvas.leftSoftKey);
        assertEquals(GameWorld.STATUS_HUD, GameCanvas.playState.mode);
        Emulator.waitFor("the trade closed", () -> GameCanvas.playState.actionSlots == null);
        // The cancelled trade leaves item 0x8000 at the count of 2 reached after the first trade.
        assertEquals("nothing moved", 2, Emulator.count(0x8000));
    }
}
