/*
 * Picks Выход, the fifth main-menu entry, and waits until the emulator's current MIDlet is no
 * longer this one; the canvas is then left in state 99.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J4: Выход ends the MIDlet. */
public class ExitJobTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Emulator.toMenu();
        Emulator.choose(4);
        Emulator.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Main.instance);
        assertEquals(99, Main.gameCanvas.state);
    }
}
