/*
 * Drives the control menu on the left soft key through its three entries. After the axe is
 * equipped from the inventory, entry 0 puts it down, entry 1 opens the log for scrolling, and
 * entry 2 leaves play for the login form and closes the server connection.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** J13: the control menu puts the held item down, scrolls the log and leaves to the login form. */
public class ControlMenuJobTest {
    @Test
    public void putDownHistoryAndExit() throws Exception {
        Emulator.play();
        Walker me = (Walker) GameWorld.controlled;
        int right = Emulator.action(Canvas.RIGHT);
        Emulator.key('#');
        Emulator.key(right);
        Emulator.key(right);
        // The two RIGHT presses above move row 0 to the third item, the axe; one press here turns
        // the action in row 2 to Одеть.
        GameCanvas.dialog.selectedIndex = 2;
        Emulator.key(right);
        assertEquals("Одеть", GameCanvas.dialog.items[2][1]);
        Emulator.key(GameCanvas.rightSoftKey);
        Emulator.waitFor("the axe in hand", () -> me.handId == 0x8004 && me.hand != null);

        Emulator.key(GameCanvas.leftSoftKey);
        assertEquals("Руки: Топор", GameCanvas.dialog.items[0][0]);
        Emulator.choose(0);
        Emulator.waitFor("the hand empty", () -> me.handId == 0 && me.hand == null);

        Emulator.key(GameCanvas.leftSoftKey);
        Emulator.choose(1);
        assertTrue("the log takes the keys", GameCanvas.dialog.active);
        // The log opens scrolled to its end, so scrollTop is the bottom position, and one UP then
        // one DOWN must return to it.
        int bottom = GameCanvas.dialog.scrollTop;
        assertTrue(bottom > 0);
        Emulator.key(Emulator.action(Canvas.UP));
        assertEquals(bottom - 1, GameCanvas.dialog.scrollTop);
        Emulator.key(Emulator.action(Canvas.DOWN));
        assertEquals(bottom, GameCanvas.dialog.scrollTop);
        Emulator.key(GameCanvas.leftSoftKey);
        assertFalse(GameCanvas.dialog.active);

        Emulator.key(GameCanvas.leftSoftKey);
        Emulator.choose(2);
        Emulator.waitFor("the login form", () -> Main.gameCanvas.state == 1 && "Вход".equals(GameCanvas.dialog.title));
        // The server's session list empties once the client has closed its connection.
        Emulator.waitFor("the connection closed", () -> Emulator.server.sessions.isEmpty());
    }
}
