import static org.junit.Assert.*;

import org.junit.Test;

/** J6: no server, a wrong password, then the right one. */
public class LoginJobTest {
    @Test
    public void loginReportsNoServerAndAWrongPasswordThenEntersPlay() throws Exception {
        Emulator.toMenu();
        Emulator.login("2345", "868");
        Emulator.waitFor("the error box", () -> GameCanvas.dialog.mode == 2);
        assertEquals("Невозможно соединиться с сервером", Emulator.shownText());
        Emulator.key(GameCanvas.rightSoftKey);
        assertEquals("Вход", GameCanvas.dialog.title);

        Emulator.startServer().register("adgj", "tmw", "", 0);
        Emulator.key(GameCanvas.rightSoftKey);
        Emulator.waitFor("the server's message", () -> GameCanvas.dialog.mode == 2);
        assertEquals("Неверный пароль", Emulator.shownText());
        Emulator.key(GameCanvas.rightSoftKey);
        assertEquals("Вход", GameCanvas.dialog.title);
        assertEquals("the form keeps the login", "adgj", GameCanvas.dialog.getItemValue(0));
        GameCanvas.dialog.selectedIndex = 1;
        Emulator.key(Emulator.fire());
        Emulator.key(GameCanvas.leftSoftKey);
        Emulator.key('9');
        Emulator.key(Emulator.fire());
        Emulator.key(GameCanvas.rightSoftKey);
        Emulator.waitFor("play", () -> Main.gameCanvas.state == 3);
        assertTrue("the logged-in flag is kept", GameCanvas.soundOn);
    }
}
