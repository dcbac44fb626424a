import static org.junit.Assert.*;

import org.junit.Test;

/** J10: a face and FIRE on the object at the centre; face 1 near a person opens Обмен / Информация. */
public class ActJobTest {
    @Test
    public void facesActOnTheObjectAtTheCentre() throws Exception {
        Emulator.play();
        Emulator.key('3');
        Item guide = Emulator.object(21);
        Emulator.aim(guide);
        Emulator.key(Emulator.fire());
        assertEquals("Проводник", GameCanvas.dialog.title);
        assertEquals("Обмен", GameCanvas.dialog.items[0][0]);
        Emulator.choose(1);
        Emulator.waitFor("the person's info", () -> GameCanvas.dialog.mode == 2);
        assertEquals("Информация", GameCanvas.dialog.title);
        assertEquals("Проводник", Emulator.shownText());
        Emulator.key(GameCanvas.rightSoftKey);

        Emulator.aim(Emulator.object(12));
        Emulator.key(Emulator.fire());
        Emulator.waitFor("the fruit picked up", () -> Emulator.object(12) == null && Emulator.count(0x8000) == 4);

        Emulator.key('7');
        ModelItem hut = (ModelItem) Emulator.object(10);
        Emulator.aim(hut);
        Emulator.key(Emulator.fire());
        Emulator.waitFor("the new model", () -> hut.flags == 300);
    }
}
