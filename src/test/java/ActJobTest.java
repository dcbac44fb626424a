/*
 * Plays three face actions on objects set up by the local game server: face 3 on a person opens a
 * menu whose second entry leads to an info box, face 3 on a fruit takes it into the inventory, and
 * face 7 on a hut changes its model.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J10: a face and FIRE on the object at the centre; face 1 near a person opens Обмен / Информация. */
public class ActJobTest {
    @Test
    public void facesActOnTheObjectAtTheCentre() throws Exception {
        Emulator.play();
        Emulator.faceOn('3', 21);
        assertEquals("Проводник", GameCanvas.dialog.title);
        assertEquals("Обмен", GameCanvas.dialog.items[0][0]);
        Emulator.choose(1);
        Emulator.waitForDialog("the person's info", () -> "Проводник".equals(Emulator.shownText()));
        assertEquals("Информация", GameCanvas.dialog.title);
        Emulator.key(GameCanvas.rightSoftKey);

        Emulator.faceOn('3', 12);
        // The fruit object leaves the world and the count of item 0x8000 rises to 4.
        Emulator.waitFor("the fruit picked up", () -> Emulator.object(12) == null && Emulator.count(0x8000) == 4);

        ModelItem hut = (ModelItem) Emulator.object(10);
        Emulator.faceOn('7', 10);
        Emulator.waitFor("the new model", () -> hut.modelCode == 300);
    }
}
