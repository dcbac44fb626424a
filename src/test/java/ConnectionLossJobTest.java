import static org.junit.Assert.*;

import org.junit.Test;

/** J17: the server goes away in play: back to the login form with the error box. */
public class ConnectionLossJobTest {
    @Test
    public void losingTheServerReturnsToTheLoginForm() throws Exception {
        Emulator.play();
        Emulator.server.stop();
        Emulator.waitForDialog("the menu screen", () -> Main.gameCanvas.state == 1 && "Невозможно соединиться с сервером".equals(Emulator.shownText()));
        assertEquals("Ошибка", GameCanvas.dialog.title);
        Emulator.key(GameCanvas.rightSoftKey);
        assertEquals("the login form", "Вход", GameCanvas.dialog.title);
    }
}
