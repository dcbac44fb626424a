/*
 * Opens Помощь, the fourth main-menu entry, and presses DOWN two more times than there are lines,
 * so the offset must stop at the last line. It then steps back one and checks that the right soft
 * key returns to the main menu with the cursor still on entry 3.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** J3: the help text scrolls and a soft key returns to the menu. */
public class HelpJobTest {
    @Test
    public void helpScrollsAndASoftKeyReturns() throws Exception {
        Emulator.toMenu();
        Emulator.choose(3);
        assertEquals("Помощь", GameCanvas.dialog.title);
        assertEquals(2, GameCanvas.dialog.mode);
        int lines = GameCanvas.dialog.items[0].length;
        assertTrue(lines > 1);
        for (int i = 0; i < lines + 2; i++) Emulator.key(Emulator.action(Canvas.DOWN));
        assertEquals("stops on the last line", lines - 1, GameCanvas.dialog.lineOffset);
        Emulator.key(Emulator.action(Canvas.UP));
        assertEquals(lines - 2, GameCanvas.dialog.lineOffset);
        Emulator.key(GameCanvas.rightSoftKey);
        assertEquals("Planet 1.0", GameCanvas.dialog.title);
        assertEquals(3, GameCanvas.dialog.selectedIndex);
    }
}
