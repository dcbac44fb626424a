/*
 * Checks in play that the server's keep-alive is answered and that the client reports odd data
 * through the server's logs: bytes left after a message, and an object index 999 it cannot find to
 * remove or to modify. An object message with type 99 then ends play with the connection error
 * box.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J16: the client answers the server's 6; odd data goes back as 4, and an unknown object type ends play. */
public class KeepAliveJobTest {
    @Test
    public void keepAliveIsAnsweredAndOddDataReported() throws Exception {
        Emulator.play();
        Emulator.waitFor("an answered 6", () -> Emulator.server.keepAliveAnswers > 0);
        GameServer.Session session = Emulator.server.sessions.get(0);
        // Six bytes, the int index and a short; the report names two of them as left unread.
        session.send(17, new GameServer.Packet().i32(999).u16(0));
        Emulator.waitFor("the reports", () -> Emulator.server.logs.contains("Left 2 bytes, code 17, length = 6"));
        assertTrue(Emulator.server.logs.contains("Cannot find to remove 999"));
        session.send(18, new GameServer.Packet().i32(999).u8(1));
        Emulator.waitFor("the missing object", () -> Emulator.server.logs.contains("Cannot find to modify 999"));
        session.send(16, new GameServer.Packet().u8(99));
        Emulator.waitForDialog("the unknown type leaves play", () -> Main.gameCanvas.state == 1 && "Невозможно соединиться с сервером".equals(Emulator.shownText()));
    }
}
