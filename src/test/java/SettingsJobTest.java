/*
 * Checks the settings dialog. Rotation speed wraps both ways between 5 and 1, RIGHT turns
 * filtering on without moving the cursor, and LEFT turns sound off. The right soft key then writes
 * a single record to "PlanetA". Resetting the static fields and building a new GameCanvas must
 * bring the saved values back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** J2: settings change, wrap, save to RecordStore "PlanetA" and come back on a new start. */
public class SettingsJobTest {
    @Test
    public void settingsWrapAreSavedAndComeBackOnANewStart() throws Exception {
        Emulator.toMenu();
        Emulator.choose(2);
        assertEquals("Настройки", GameCanvas.dialog.title);
        int right = Emulator.action(Canvas.RIGHT);
        // Starting at the top value makes RIGHT wrap: 5 goes to 1, and LEFT then wraps 1 back to
        // 5.
        GameCanvas.rotationSpeed = 5;
        Emulator.key(right);
        assertEquals("speed wraps from 5 to 1", 1, GameCanvas.rotationSpeed);
        Emulator.key(Emulator.action(Canvas.LEFT));
        assertEquals("and back from 1 to 5", 5, GameCanvas.rotationSpeed);
        Emulator.key(Emulator.action(Canvas.DOWN));
        Emulator.key(right);
        assertTrue(CachedTexture.useFiltering);
        // Changing a value must leave the cursor on row 1 rather than moving it.
        assertEquals("cursor stays on the field", 1, GameCanvas.dialog.selectedIndex);
        GameCanvas.dialog.selectedIndex = 3;
        Emulator.key(Emulator.action(Canvas.LEFT));
        assertFalse("sound off", GameCanvas.music.enabled);
        assertTrue(GameCanvas.dialog.items[3][1].endsWith("выкл."));
        Emulator.key(GameCanvas.rightSoftKey);
        assertEquals("back to the menu", "Planet 1.0", GameCanvas.dialog.title);

        // All the settings go into one record; opening with false fails if the store was never
        // created.
        RecordStore rs = RecordStore.openRecordStore("PlanetA", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        // Each field is set to a value other than the saved one, so the asserts below pass only if
        // the constructor reloads the record.
        GameCanvas.rotationSpeed = 3;
        CachedTexture.useFiltering = false;
        GameCanvas.music.enabled = true;
        new GameCanvas();
        assertEquals(5, GameCanvas.rotationSpeed);
        assertTrue(CachedTexture.useFiltering);
        assertFalse(GameCanvas.music.enabled);
    }
}
