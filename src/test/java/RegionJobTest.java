import static org.junit.Assert.*;

import org.junit.Test;

/** J7, J9: a walk past x = 10 crosses into region 2 (20, 11, 10); region 1 is sent again and the walk back crosses home. */
public class RegionJobTest {
    @Test
    public void thePersonWalksIntoRegionTwoAndBack() throws Exception {
        Emulator.play();
        Walker me = (Walker) GameWorld.controlled;
        Emulator.key('1');
        float[] east = walk(0, 12);
        Emulator.waitFor("region 2", () -> me.cellId == 2 && me.targetX > 99999);
        assertEquals(east[0] - 20, me.offsetX, 0.3f);
        Emulator.waitFor("region 1's objects again", () -> Emulator.object(21) != null);

        float[] west = walk((float) Math.PI, 8);
        Emulator.waitFor("region 1", () -> me.cellId == 1 && me.targetX > 99999);
        assertEquals(west[0], me.offsetX, 0.3f);
        assertEquals(west[1], me.offsetY, 0.3f);
        assertNotNull("region 2's objects again", Emulator.object(14));
        Emulator.faceOn('1', 21);
        Emulator.waitFor("a walk to the guide", () -> me.targetX > 99999 && Math.abs(me.offsetX) < 1);
        Emulator.faceOn('3', 21);
        assertEquals("the guide within reach again", "Проводник", GameCanvas.dialog.title);
    }

    /** Looks along yaw, raises the view from the feet until the point at the centre lies past x, and walks there. */
    static float[] walk(float yaw, float x) throws Exception {
        GameWorld.yaw = yaw;
        for (float pitch = -1.5f; pitch < 0; pitch += 0.02f) {
            GameWorld.pitch = pitch;
            Thread.sleep(100);
            float[] point = GameCanvas.scene.pickPoint();
            if (point != null && (point[0] - x) * Math.cos(yaw) > 0) {
                Emulator.key(Emulator.fire());
                return point;
            }
        }
        throw new AssertionError("no ground past " + x);
    }
}
