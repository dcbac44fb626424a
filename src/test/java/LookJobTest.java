/*
 * Holds the arrow keys long enough for the pitch to reach its limits of 0.5 and -1.5, and checks
 * that LEFT raises the yaw. A pointer drag from x 10 to 20 at y 110 also turns the view while
 * held, and the yaw stays put after release.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** J8: the arrows and a drag turn the view; pitch stays in -1.5..0.5. */
public class LookJobTest {
    @Test
    public void arrowsAndADragTurnTheView() throws Exception {
        Emulator.play();
        float yaw = GameWorld.yaw;
        Emulator.hold(Emulator.action(Canvas.LEFT), 300);
        assertTrue("left turns", GameWorld.yaw > yaw);
        Emulator.hold(Emulator.action(Canvas.UP), 3000);
        assertEquals("pitch held at the top", 0.5f, GameWorld.pitch, 0.0001f);
        Emulator.hold(Emulator.action(Canvas.DOWN), 3000);
        assertEquals("and at the bottom", -1.5f, GameWorld.pitch, 0.0001f);

        yaw = GameWorld.yaw;
        // The press at x 10 lies left of the screen centre, and the turn runs while the pointer is
        // held, so the test sleeps before releasing.
        Main.gameCanvas.pointerPressed(10, 110);
        Main.gameCanvas.pointerDragged(20, 110);
        Thread.sleep(300);
        Main.gameCanvas.pointerReleased(20, 110);
        Thread.sleep(100);
        float turned = GameWorld.yaw;
        assertTrue("a drag left of centre turns left", turned > yaw);
        // The reading 200 ms later must equal the first one, showing that the turn stopped with
        // the release.
        Thread.sleep(200);
        assertEquals("and stops when released", turned, GameWorld.yaw, 0.0001f);
    }
}
