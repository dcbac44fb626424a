/*
 * Checks a form sent by the server for an item. A packet 18 first puts an item in the person's
 * hand. Facing object 10 with '9' opens the "Одежда" form. Choosing row 2 must change clothId to 2
 * and keep the item in hand, while the left soft key closes the form and changes nothing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J15: a server form: the right soft key sends the choice (34), the left soft key closes it (35). */
public class ServerFormJobTest {
    @Test
    public void aFormChosenAndAFormClosed() throws Exception {
        Emulator.play();
        Walker me = (Walker) GameWorld.controlled;
        // Session 0 is the emulator's own client; packet 18 carries the person's index, 8 and item
        // 0x8004, after which the test expects a non-null hand.
        Emulator.server.sessions.get(0).send(18, new GameServer.Packet().i32(me.index).u8(8).u16(0x8004));
        Emulator.waitFor("the axe in hand", () -> me.hand != null);
        Emulator.faceOn('9', 10);
        Emulator.waitForDialog("the form", () -> "Одежда".equals(GameCanvas.dialog.title));
        assertEquals("Зелёная", GameCanvas.dialog.items[2][0]);
        // Row 2 reads "Зелёная"; choosing it is the right-soft-key path that must produce clothId
        // 2.
        Emulator.choose(2);
        Emulator.waitFor("the new clothes, the axe still in hand", () -> me.clothId == 2 && me.hand != null);
        assertEquals(GameWorld.STATUS_HUD, GameCanvas.playState.mode);

        Emulator.key(Emulator.fire());
        Emulator.waitForDialog("the form", () -> "Одежда".equals(GameCanvas.dialog.title));
        // Closing the form returns the dialog to mode 4, and clothId stays at the 2 chosen before.
        Emulator.key(GameCanvas.leftSoftKey);
        assertEquals("back to the HUD", 4, GameCanvas.dialog.mode);
        assertEquals(2, me.clothId);
    }
}
