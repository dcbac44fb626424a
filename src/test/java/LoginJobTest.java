/*
 * Logs in three times from one form. The first try has no server running, and the second uses
 * password keys 868 (tmt) against the account's tmw. The third changes the last letter. The form
 * keeps its values across the error boxes, so the right soft key sends it again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J6: no server, a wrong password, then the right one. */
public class LoginJobTest {
    @Test
    public void loginReportsNoServerAndAWrongPasswordThenEntersPlay() throws Exception {
        Emulator.toMenu();
        Emulator.login("2345", "868");
        Emulator.waitForDialog("the error box", () -> "Невозможно соединиться с сервером".equals(Emulator.shownText()));
        Emulator.key(GameCanvas.rightSoftKey);
        assertEquals("Вход", GameCanvas.dialog.title);

        Emulator.startServer().register("adgj", "tmw", "", 0);
        // The form is still filled in, so the right soft key sends it again, now to the running
        // server.
        Emulator.key(GameCanvas.rightSoftKey);
        Emulator.waitForDialog("the server's message", () -> "Неверный пароль".equals(Emulator.shownText()));
        Emulator.key(GameCanvas.rightSoftKey);
        assertEquals("Вход", GameCanvas.dialog.title);
        assertEquals("the form keeps the login", "adgj", GameCanvas.dialog.getItemValue(0));
        GameCanvas.dialog.selectedIndex = 1;
        Emulator.key(Emulator.fire());
        // In the password field the left soft key deletes the last letter, t, and key 9 gives w,
        // making tmw.
        Emulator.key(GameCanvas.leftSoftKey);
        Emulator.key('9');
        Emulator.key(Emulator.fire());
        Emulator.key(GameCanvas.rightSoftKey);
        Emulator.waitFor("play", () -> Main.gameCanvas.state == 3);
        assertTrue("the logged-in flag is kept", GameCanvas.hasAccount);
    }
}
