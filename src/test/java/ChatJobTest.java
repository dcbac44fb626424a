import static org.junit.Assert.*;

import org.junit.Test;

/** J14: the right soft key in the HUD takes a line; FIRE sends it and the server's line shows in the log. */
public class ChatJobTest {
    @Test
    public void aChatLineGoesOutAndComesBackInTheLog() throws Exception {
        Emulator.play();
        Emulator.key(GameCanvas.rightSoftKey);
        assertTrue(GameCanvas.dialog.editing);
        for (char c : "2345".toCharArray()) Emulator.key(c);
        Emulator.key(Emulator.fire());
        assertFalse(GameCanvas.dialog.needsRedraw);
        Emulator.waitFor("the server's line", () -> "Ник: adgj".equals(Emulator.lastLogLine()));
    }
}
