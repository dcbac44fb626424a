/*
 * Waits for the logo's animated mesh to pass frame 3 in state 0. FIRE then brings state 1, with
 * the five main-menu entries, the menu music loaded, and a background whose tick counter keeps
 * rising.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J1: the logo animates, then a key brings the main menu with its music. */
public class LogoJobTest {
    @Test
    public void logoAnimatesThenAKeyBringsTheMenu() throws Exception {
        Emulator.start();
        Emulator.waitFor("the logo", () -> Main.gameCanvas.state == 0 && Main.gameCanvas.logo.frame > 3);
        assertNotNull("with its animation", ((AnimatedMesh) Main.gameCanvas.logo.logo).animation);
        Emulator.key(Emulator.fire());
        Emulator.waitFor("the menu", () -> Main.gameCanvas.state == 1 && GameCanvas.dialog.visible);
        assertEquals("Planet 1.0", GameCanvas.dialog.title);
        String[] entries = {"Вход", "Регистрация", "Настройки", "Помощь", "Выход"};
        for (int i = 0; i < entries.length; i++) assertEquals(entries[i], GameCanvas.dialog.items[i][0]);
        assertNotNull("menu music", GameCanvas.menuScreen.music);
        // The tick is sampled twice, 200 ms apart; a higher second value shows that the menu
        // screen keeps updating on its own.
        int tick = GameCanvas.menuScreen.tick;
        Thread.sleep(200);
        assertTrue("the background model turns", GameCanvas.menuScreen.tick > tick);
    }
}
