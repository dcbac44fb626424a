/*
 * Builds InputMenu instances apart from the game's own dialog and feeds keys to handleKey
 * directly. One test checks multi-tap composing, committing, deleting and layout switching in a
 * one-field form, one checks the fifty-line log and its scrolling, and one checks that with
 * useTextBox a native TextBox edits the field. Emulator.start only brings the MIDlet up so that
 * Main.display and the canvas key codes are available.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The multi-tap editor and the log view of the dialog. */
public class InputMenuTest {
    @Test
    public void multiTapCyclesCommitsDeletesAndSwitchesLayouts() throws Exception {
        Emulator.start();
        InputMenu menu = new InputMenu();
        // A one-field form whose entry is a label and a value split by a new line, here Логин with
        // an empty value.
        menu.setItems(null, "t", new int[]{1}, new String[]{"Логин\n"}, 5);
        menu.handleKey(Emulator.fire());
        assertTrue(menu.editing);
        for (int i = 0; i < 5; i++) menu.handleKey('2');
        assertEquals("a, b, c, 2, then a again", "a", menu.composing);
        menu.handleKey('3');
        assertEquals("another key commits", "a", menu.editText);
        assertEquals("d", menu.composing);
        menu.handleKey(GameCanvas.leftSoftKey);
        assertEquals("delete takes the pending letter", "a", menu.editText);
        // '#' steps the layout: two presses reach the Cyrillic one, and two more wrap back to
        // layout 0, so there are four.
        menu.handleKey('#');
        menu.handleKey('#');
        menu.handleKey('2');
        assertEquals("Cyrillic layout", "а", menu.composing);
        menu.handleKey('#');
        menu.handleKey('#');
        assertEquals("four layouts wrap", 0, menu.inputState);
        menu.handleKey(Emulator.fire());
        assertFalse(menu.editing);
        assertEquals("aа", menu.getItemValue(0));
    }

    @Test
    public void theLogKeepsFiftyLinesAndFollowsOnlyFromTheBottom() throws Exception {
        Emulator.start();
        InputMenu menu = new InputMenu();
        menu.startIconList(5);
        // Sixty lines into a fifty-line log drop the first ten. With three visible lines, the
        // bottom scrollTop is 50 - 3 = 47.
        for (int i = 0; i < 60; i++) menu.appendLog("line " + i, 0);
        assertEquals(50, menu.log.size());
        assertEquals("line 10", ((Object[]) menu.log.firstElement())[1]);
        assertEquals("at the bottom", 47, menu.scrollTop);
        assertEquals("line 59", menu.visibleLines[2]);
        menu.active = true;
        // UP leaves the bottom at 46, so a new line no longer moves the view down.
        menu.handleKey(Emulator.action(javax.microedition.lcdui.Canvas.UP));
        menu.appendLog("line 60", 0);
        assertEquals("a reader scrolled up keeps the place", 46, menu.scrollTop);
        menu.handleKey(GameCanvas.rightSoftKey);
        assertEquals("a soft key jumps to the newest", 47, menu.scrollTop);
        assertFalse(menu.active);
    }

    @Test
    public void withT9TheNativeTextBoxEditsTheField() throws Exception {
        Emulator.start();
        InputMenu menu = new InputMenu();
        menu.setItems(null, "t", new int[]{1}, new String[]{"Логин\nab"}, 5);
        // FIRE on the field now switches the display to the native TextBox, filled with the
        // field's value.
        InputMenu.useTextBox = true;
        menu.handleKey(Emulator.fire());
        Emulator.waitFor("the text box", () -> Main.display.getCurrent() == menu.textBox);
        assertEquals("ab", menu.textBox.getString());
        menu.textBox.setString("abc");
        // Calling commandAction with okCommand acts as the user's OK: the text goes into the field
        // and the canvas is shown again.
        menu.commandAction(menu.okCommand, menu.textBox);
        assertEquals("abc", menu.getItemValue(0));
        Emulator.waitFor("the game canvas back", () -> Main.display.getCurrent() == Main.gameCanvas);
    }
}
