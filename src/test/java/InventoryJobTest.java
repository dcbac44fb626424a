/*
 * Walks the inventory dialog opened by '#' as a user would: eating a fruit, trying to wear one and
 * discarding logs. It then checks how the open dialog follows item changes from the server. Row 0
 * picks the item, row 1 the count and row 2 the action, each stepped with RIGHT, and the right
 * soft key sends the choice. The login's popups must end first, since the four activeEffects rows
 * hold both effects and item popups.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** J11: '#', item, count and action, the right soft key sends 38; the server's 26 change the items. */
public class InventoryJobTest {
    @Test
    public void eatAndDiscardThroughTheInventory() throws Exception {
        Emulator.play();
        int right = Emulator.action(Canvas.RIGHT);
        int[][] rows = GameCanvas.playState.activeEffects;
        Emulator.waitFor("the login popups to end", () -> rows[0][0] == -1 && rows[1][0] == -1 && rows[2][0] == -1 && rows[3][0] == -1);
        Emulator.key('#');
        assertEquals("Инвентарь", GameCanvas.dialog.title);
        assertEquals("Фрукт", GameCanvas.dialog.items[0][0]);
        assertEquals("Действие", GameCanvas.dialog.items[2][0]);
        assertEquals("Съесть", GameCanvas.dialog.items[2][1]);
        // The default choice, one fruit with Съесть, is sent as it is. The count drops to 2, and
        // the eaten fruit brings an item popup in row 0 and effect 3 in row 1.
        Emulator.key(GameCanvas.rightSoftKey);
        Emulator.waitFor("one fruit eaten", () -> Emulator.count(0x8000) == 2);
        Emulator.waitFor("the effect after the popup", () -> rows[0][0] == 0x8000 && rows[1][0] == 3);
        assertEquals("the popup", "-1", GameCanvas.dialog.iconLabels[1]);
        assertEquals(GameWorld.STATUS_HUD, GameCanvas.playState.mode);

        Emulator.key('#');
        GameCanvas.dialog.selectedIndex = 2;
        Emulator.key(right);
        Emulator.key(GameCanvas.rightSoftKey);
        Emulator.waitForDialog("wearing a fruit refused", () -> "Это нельзя надеть".equals(Emulator.shownText()));
        Emulator.key(GameCanvas.rightSoftKey);
        // After the refusal box closes, the dialog is opened anew, and one RIGHT moves row 0 to
        // Дрова.
        Emulator.key('#');
        Emulator.key(right);
        assertEquals("Дрова", GameCanvas.dialog.items[0][0]);
        GameCanvas.dialog.selectedIndex = 1;
        // Two RIGHT presses on the count row raise it to 3, and two on the action row reach
        // Выбросить. Since 2 logs remain afterwards, 5 were held.
        Emulator.key(right);
        Emulator.key(right);
        assertEquals("Количество", GameCanvas.dialog.items[1][0]);
        assertEquals("3", GameCanvas.dialog.items[1][1]);
        GameCanvas.dialog.selectedIndex = 2;
        Emulator.key(right);
        Emulator.key(right);
        assertEquals("Выбросить", GameCanvas.dialog.items[2][1]);
        Emulator.key(GameCanvas.rightSoftKey);
        Emulator.waitFor("three logs discarded", () -> Emulator.count(0x8002) == 2);

        GameServer.Session session = Emulator.server.sessions.get(0);
        Emulator.key('#');
        Emulator.key(right);
        assertEquals("Топор", GameCanvas.dialog.items[0][0]);
        // While Топор, the last item, is shown, the server removes it with the value 0x8000, and
        // the dialog falls back to the item before it.
        session.send(26, new GameServer.Packet().u16(0x8004).u16(0x8000));
        Emulator.waitFor("the last item gone, the one before it shown", () -> "Дрова".equals(GameCanvas.dialog.items[0][0]));
        // The whole list is then cleared. RIGHT on the empty dialog must not end play, and an item
        // that arrives is shown in row 0.
        session.send(25, new GameServer.Packet().u8(0));
        Emulator.waitFor("an empty inventory", () -> GameCanvas.playState.inventoryItems.isEmpty());
        Emulator.key(right);
        session.send(26, new GameServer.Packet().u16(0x8000).u16(1));
        Emulator.waitFor("an item that comes in shown, still in play", () -> "Фрукт".equals(GameCanvas.dialog.items[0][0]));
    }
}
