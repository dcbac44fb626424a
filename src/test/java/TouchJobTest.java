/*
 * Sends pointer presses and releases to the game canvas and checks that taps act as keys. A tap at
 * the centre must not start a drag. The bottom-left strip opens the menu, and the bottom-right
 * strip chooses and then starts a chat line. The four taps that follow enter one letter each, so
 * the logged line must read "Ник: atgm".
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J18: taps on the bottom strip are soft keys, the centre is '5', dialog quarters are 2, 8, 4 and 6. */
public class TouchJobTest {
    @Test
    public void tapsActAsKeys() throws Exception {
        Emulator.play();
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        Main.gameCanvas.pointerPressed(w / 2, h / 2);
        Main.gameCanvas.pointerReleased(w / 2, h / 2);
        // 65536 is the value dragX must still hold after a tap at the centre.
        assertEquals("the centre does not drag", 65536, GameCanvas.playState.dragX);

        tap(5, h - 5);
        assertEquals("the left strip opens the menu", "Меню", GameCanvas.dialog.title);
        tap(w - 5, h - 5);
        assertEquals("the right strip chooses", 4, GameCanvas.dialog.mode);

        tap(w - 5, h - 5);
        assertTrue("the right strip starts a chat line", GameCanvas.dialog.editing);
        // Top, bottom, left and right taps give one letter each; the expected line shows that they
        // produce a, t, g and m in this order.
        tap(w / 2, 5);
        tap(w / 2, h - 20);
        tap(5, h / 2);
        tap(w - 5, h / 2);
        Emulator.key(Emulator.fire());
        Emulator.waitFor("the line", () -> "Ник: atgm".equals(Emulator.lastLogLine()));
    }

    /**
     * Presses and releases at one point, then waits 120 ms before the next input.
     */
    private static void tap(int x, int y) throws Exception {
        Main.gameCanvas.pointerPressed(x, y);
        Main.gameCanvas.pointerReleased(x, y);
        Thread.sleep(120);
    }
}
