/*
 * Sets yaw and pitch, reads the ground point at the centre of the view and presses FIRE. The
 * person must then turn toward that point, show walk frames and stop within 0.2 of it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J9: face 0 and FIRE send the point at the centre; the server walks the person there. */
public class WalkJobTest {
    @Test
    public void thePersonWalksToThePointAtTheCentre() throws Exception {
        Emulator.play();
        Walker me = (Walker) GameWorld.controlled;
        Emulator.key('1');
        GameWorld.yaw = 0.5f;
        GameWorld.pitch = -0.6f;
        // Waits before picking so the centre point follows the new yaw and pitch.
        Thread.sleep(1500);
        float[] point = GameCanvas.scene.pickPoint();
        assertNotNull(point);
        Emulator.key(Emulator.fire());
        Emulator.waitFor("the walk", () -> me.targetX < 99999);
        // The expected heading is atan2 of the offset from the person to the point; for a point 1
        // east and 1 north it is about 0.785, checked to within 0.1.
        assertEquals("turning towards it", Math.atan2(point[1] - me.offsetY, point[0] - me.offsetX), me.targetHeading, 0.1);
        Thread.sleep(200);
        assertTrue("walk frames", me.animFrame > 0);
        // The stop requires targetX back above 99999 and targetDx under 0.01.
        Emulator.waitFor("the stop", () -> me.targetX > 99999 && Math.abs(me.targetDx) < 0.01f);
        assertEquals(point[0], me.offsetX, 0.2f);
        assertEquals(point[1], me.offsetY, 0.2f);
    }
}
