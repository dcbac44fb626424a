/*
 * Drives the registration form through the emulator. It first registers "adgj" on the server so
 * that the first attempt hits a taken login. It checks soft-key navigation, a value switched with
 * RIGHT, and multi-tap typing. It then reads the server's refusal, changes the login and checks
 * that the new account is stored on the server.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J5: registration through the multi-tap editor; a taken login gets the server's message. */
public class RegistrationJobTest {
    @Test
    public void registrationEntersPlayAndATakenLoginShowsTheMessage() throws Exception {
        // Takes the login "adgj" in advance; the keys typed at 118 produce exactly this login, so
        // the first sending must be refused.
        Emulator.startServer().register("adgj", "x", "", 0);
        Emulator.toMenu();
        Emulator.choose(1);
        assertEquals("Регистрация", GameCanvas.dialog.title);
        // Going back must land on the menu with the cursor still on item 1, the entry just chosen.
        Emulator.key(GameCanvas.leftSoftKey);
        assertEquals("the left soft key goes back", "Planet 1.0", GameCanvas.dialog.title);
        assertEquals(1, GameCanvas.dialog.selectedIndex);
        Emulator.key(GameCanvas.rightSoftKey);
        assertEquals("Регистрация", GameCanvas.dialog.title);
        GameCanvas.dialog.selectedIndex = 3;
        // RIGHT on item 3 switches its value; the test expects "ж" afterwards.
        Emulator.key(Emulator.action(javax.microedition.lcdui.Canvas.RIGHT));
        assertEquals("ж", GameCanvas.dialog.items[3][1]);
        Emulator.edit(0, "2345");
        assertEquals("adgj", GameCanvas.dialog.getItemValue(0));
        Emulator.edit(1, "869");
        Emulator.edit(2, "66##2");
        assertEquals("nа", GameCanvas.dialog.getItemValue(2));
        // Sending puts the dialog into its busy state at once, before any answer from the server.
        Emulator.key(GameCanvas.rightSoftKey);
        assertTrue("Подождите...", GameCanvas.dialog.busy);
        Emulator.waitForDialog("the server's message", () -> "Логин занят или пуст".equals(Emulator.shownText()));
        Emulator.key(GameCanvas.rightSoftKey);
        assertEquals("back to the form", "Регистрация", GameCanvas.dialog.title);
        // Key 7 extends the login to "adgjф", a name not yet taken, so this sending enters play.
        Emulator.edit(0, "7");
        Emulator.key(GameCanvas.rightSoftKey);
        Emulator.waitFor("play", () -> Main.gameCanvas.state == 3);
        assertTrue(Emulator.server.loadAccounts().keySet().toString(), Emulator.server.loadAccounts().containsKey("adgjф"));
        assertEquals("nа", Emulator.server.loadAccounts().get("adgjф")[1]);
        assertEquals("1", Emulator.server.loadAccounts().get("adgjф")[2]);
    }
}
