/*
 * Sends a chat line typed by multi-tap from the HUD and checks that the server's echo lands in the
 * log. It then pushes a message whose second line is one 60-letter word and checks how the log
 * wraps it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J14: the right soft key in the HUD takes a line; FIRE sends it and the server's line shows in the log. */
public class ChatJobTest {
    @Test
    public void aChatLineGoesOutAndComesBackInTheLog() throws Exception {
        Emulator.play();
        Emulator.key(GameCanvas.rightSoftKey);
        assertTrue(GameCanvas.dialog.editing);
        // Keys 2, 3, 4 and 5, each pressed once, give a, d, g and j, so the echo reads adgj after
        // the account's name Ник.
        for (char c : "2345".toCharArray()) Emulator.key(c);
        Emulator.key(Emulator.fire());
        assertFalse(GameCanvas.dialog.active);
        Emulator.waitFor("the server's line", () -> "Ник: adgj".equals(Emulator.lastLogLine()));

        String word = new String(new char[60]).replace('\0', 'ж');
        Emulator.server.sessions.get(0).send(28, new GameServer.Packet().u8(0).str("Ник: мир\n" + word));
        Emulator.waitFor("a word wider than the log, after a new line, wrapped whole", () -> {
            StringBuilder lines = new StringBuilder();
            // Walks the log up from the newest line and joins the pieces until it meets the line
            // before the word; an empty line on the way means the word was not kept whole.
            for (int k = GameCanvas.dialog.log.size() - 1; k >= 0; k--) {
                String line = Emulator.logLine(k);
                if (line.equals("Ник: мир")) return lines.toString().equals(word);
                if (line.isEmpty()) return false;
                lines.insert(0, line);
            }
            return false;
        });
    }
}
