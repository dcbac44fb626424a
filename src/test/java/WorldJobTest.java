/*
 * Starts the server with timeBase 3000 and registers an account, then logs in by multi-tap keys.
 * It counts the world's objects by type, checks the person's name and that the person rests on the
 * ground. It finally waits for the HUD clock, the greeting and both bars.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J7: after login the world is built, the person stands on the ground, the HUD shows the server's time. */
public class WorldJobTest {
    @Test
    public void theWorldIsBuiltAndThePersonRestsOnTheGround() throws Exception {
        Emulator.startServer().timeBase = 3000;
        Emulator.server.register("adgj", "tmw", "Ник", 0);
        Emulator.toMenu();
        // The key strings are typed on the multi-tap editor; "2345" gives "adgj", as the
        // registration test shows.
        Emulator.login("2345", "869");
        GameWorld game = Emulator.entered();
        int models = 0, walkers = 0, zones = 0;
        for (Object o : game.objects) {
            if (o instanceof ModelItem) models++;
            if (o instanceof Walker) walkers++;
            if (o instanceof Zone) zones++;
        }
        // 2 grounds + 5 models + 2 from the bundle = 9 ModelItems.
        assertEquals("grounds, models and the bundle's two", 2 + 5 + 2, models);
        assertEquals("bot, guide and the player", 3, walkers);
        assertEquals(2, zones);
        Walker me = (Walker) GameWorld.controlled;
        assertEquals("Ник", me.name);
        // Samples the height after 1.5 s and again 0.5 s later; an unchanged value shows the
        // person has come to rest, and a value within 0.05 of 0 shows it rests on the ground.
        Thread.sleep(1500);
        float z = me.offsetZ;
        Thread.sleep(500);
        assertEquals("comes to rest", z, me.offsetZ, 0.001f);
        assertEquals("on the ground", 0, me.offsetZ, 0.05f);
        // The pattern accepts 10:00, 10:01 and 10:02.
        Emulator.waitFor("the clock", () -> GameCanvas.dialog.cursorLabel.matches("10:0[0-2]"));
        assertEquals("the greeting", "Добро пожаловать, Ник!", Emulator.logLine(0));
        assertTrue("both bars", game.currentX > 0 && game.currentY > 0);
    }
}
