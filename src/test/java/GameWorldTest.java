/*
 * Feeds hand-built binary messages straight to the world's message handler and checks the state
 * they leave behind. It covers region slots and the objects tied to them, effect and inventory
 * rows with their popups, trade lists and counts, and a standalone person's turning, walking and
 * animation. The chained helpers append bytes, shorts, ints and floats through IoVectorUtil's
 * little-endian writers; take hands over the buffer, and send passes it on with a message code.
 * Each test starts in play through the shared login.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Test;

/** The rules of the world in play: region slots, effects and inventory, trade lists, a person's steps. */
public class GameWorldTest {
    /**
     * The message under construction; take swaps in a fresh buffer so each send starts empty.
     */
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Each helper returns this so that a message is written as one chain, such as b(2).s(1).i(0,
     * 0, 0).
     */
    GameWorldTest b(int... values) throws Exception {
        for (int v : values) IoVectorUtil.writeByte(out, v);
        return this;
    }

    GameWorldTest s(int... values) throws Exception {
        for (int v : values) IoVectorUtil.writeShort(out, v);
        return this;
    }

    GameWorldTest i(int... values) throws Exception {
        for (int v : values) IoVectorUtil.writeInt(out, v);
        return this;
    }

    GameWorldTest f(float... values) throws Exception {
        for (float v : values) IoVectorUtil.writeFloat(out, v);
        return this;
    }

    /** The bytes built so far, to be read, and an empty buffer for the next message. */
    ByteArrayInputStream take() {
        byte[] payload = out.toByteArray();
        out = new ByteArrayOutputStream();
        return new ByteArrayInputStream(payload);
    }

    /** Hands the message to the world as the socket reader does. */
    void send(int code) throws Exception {
        GameCanvas.playState.handleMessage((byte) code, take());
    }

    @Test
    public void regionsLeftOutBecomeStaleAndTheirObjectsGo() throws Exception {
        Emulator.play();
        assertEquals(1, GameWorld.findRegion(2));
        // A list of two regions: id 1 at 0, 0, 0 and id 7 at 0, 40, 0. Region 2, which held slot
        // 1, is left out.
        b(2).s(1).i(0, 0, 0).s(7).i(0, 40, 0);
        send(10);
        assertEquals("a new region takes a free slot", 2, GameWorld.findRegion(7));
        assertEquals(40, GameWorld.regionData[2][1]);
        assertEquals("left out", 2, GameWorld.regionData[1][4]);
        // The stale slot's objects are released by the game loop rather than at once, so the test
        // waits instead of asserting.
        Emulator.waitFor("the stale region's objects released", () -> {
            for (Object o : GameCanvas.playState.objects) if (((Item) o).row == 1) return false;
            return true;
        });
        // Adds an object in region 7; its row should be 2, the slot that region took.
        b(0).s(7).f(1, 2, 0, 0, 0, 0, 1).s(14);
        send(16);
        ModelItem post = (ModelItem) GameCanvas.playState.objects.lastElement();
        assertEquals(2, post.row);
        // As the assertion below shows, message 11 here drops the object placed in slot 2.
        b(1, 2);
        send(11);
        assertFalse("cleared with its slot", GameCanvas.playState.objects.contains(post));

        // Twenty more lists each keep region 1 and name one new id, so the region that was new
        // before is left out each time. The loop waits for that slot to be freed, letting ids 100
        // to 119 cycle through the slots while region 1 keeps slot 0.
        for (int id = 100; id < 120; id++) {
            b(2).s(1).i(0, 0, 0).s(id).i(0, 0, 0);
            send(10);
            final int left = id == 100 ? 7 : id - 1;
            Emulator.waitFor("the slot of the region left freed", () -> GameWorld.findRegion(left) == -1);
        }
        assertTrue("more than sixteen regions over time all find a slot", GameWorld.findRegion(119) >= 0);
        assertEquals("and the kept one stays where it was", 0, GameWorld.findRegion(1));
    }

    @Test
    public void effectsAndInventoryCountsWithTheirPopups() throws Exception {
        GameWorld game = Emulator.play();
        // Message 25 with a zero count empties the inventory list.
        b(0);
        send(25);
        assertEquals("a full list clears", 0, game.inventoryItems.size());
        // Message 26 takes a code and a value. Codes below 0x8000 go to activeEffects rows: 40 and
        // then 10 update the same row, and 0x8000 removes it.
        s(5, 40);
        send(26);
        assertArrayEquals(new int[]{5, 40}, game.activeEffects[0]);
        s(5, 10);
        send(26);
        assertEquals("the same effect is updated in place", 10, game.activeEffects[0][1]);
        assertEquals(-1, game.activeEffects[1][0]);
        s(5, 0x8000);
        send(26);
        assertEquals("-32768 removes it", -1, game.activeEffects[0][0]);

        // Codes from 0x8000 up are items. The count is set to the new value and a popup shows the
        // change in the next label: +3, then +2 going from 3 to 5, then -5 on removal.
        s(0x8001, 3);
        send(26);
        assertEquals(3, Emulator.count(0x8001));
        assertEquals("+3", GameCanvas.dialog.iconLabels[1]);
        s(0x8001, 5);
        send(26);
        assertEquals("+2", GameCanvas.dialog.iconLabels[2]);
        s(0x8001, 0x8000);
        send(26);
        assertEquals("removed", 0, game.inventoryItems.size());
        assertEquals("-5", GameCanvas.dialog.iconLabels[3]);
        // The four popups from 0x8001's three changes and 0x8002's arrival take every row. So
        // 0x8005 is counted without a popup, and effect 6 finds no row.
        s(0x8002, 1);
        send(26);
        s(0x8005, 1);
        send(26);
        assertEquals(1, Emulator.count(0x8005));
        assertEquals("with every row taken no popup shows", 4, countPopups(game));
        s(6, 100);
        send(26);
        assertEquals("and a new effect is dropped", -1, indexOf(game, 6));
    }

    /**
     * Counts the rows holding an item popup, whose codes are 0x8000 and up.
     */
    static int countPopups(GameWorld game) {
        int n = 0;
        for (int[] row : game.activeEffects) if (row[0] >= 0x8000) n++;
        return n;
    }

    /**
     * The row index of the given effect code, or -1 when it is absent.
     */
    static int indexOf(GameWorld game, int slot) {
        for (int c = 0; c < game.activeEffects.length; c++) if (game.activeEffects[c][0] == slot) return c;
        return -1;
    }

    @Test
    public void tradeListsFillInOrderAndCountOnlyWhatIsReceived() throws Exception {
        GameWorld game = Emulator.play();
        // First byte 1 names a trade partner by object index. Object 10, a model, still gets the
        // lists made but leaves the mode at STATUS_HUD; object 21, the person, switches the mode
        // to STATUS_INVENTORY_USE.
        b(1).i(10);
        send(56);
        assertNotNull(game.actionSlots);
        assertEquals("a model is no trade partner", GameWorld.STATUS_HUD, game.mode);
        b(1).i(21);
        send(56);
        assertEquals(GameWorld.STATUS_INVENTORY_USE, game.mode);
        // First byte 3 adds an offer and 4 a received item. Seventeen receipts show the count
        // stopping at 16, and the offer does not add to it.
        b(3).s(0x8000, 1);
        send(56);
        for (int k = 0; k < 17; k++) {
            b(4).s(0x8003, k + 1);
            send(56);
        }
        assertEquals("offers are not counted", 16, game.transactionCount);
        assertEquals(0x8000, game.actionSlots[0][0]);
        assertEquals(16, game.actionSlots[3][15]);
        assertEquals("Фрукт (1)", GameCanvas.dialog.items[3][0]);
        // Row 1 is the count; five RIGHT presses try to raise it past what is owned of the
        // selected item.
        GameCanvas.dialog.selectedIndex = 1;
        for (int k = 0; k < 5; k++) Emulator.key(Emulator.action(javax.microedition.lcdui.Canvas.RIGHT));
        int owned = ((int[]) game.inventoryItems.elementAt(game.inventoryIndex))[1];
        assertEquals("the count stays within what is owned", "" + owned, GameCanvas.dialog.items[1][1]);
        // First byte 7 ends the trade, dropping the lists and returning to the HUD.
        b(7);
        send(56);
        assertNull(game.actionSlots);
        assertEquals(GameWorld.STATUS_HUD, game.mode);
    }

    @Test
    public void aPersonTurnsTheShortWayStopsAtItsTargetAndPlaysAModeOnce() throws Exception {
        Emulator.play();
        // A person record read by the Walker constructor, with index 88 and the name Путник. Its
        // body is taken out of the world under the play state's lock, so the test drives it
        // through step.
        i(88).s(1).f(3, 3, 0, 0.1f).b(0);
        IoVectorUtil.writeString(out, "Путник");
        s(2, 0);
        Walker w = new Walker(take(), 8);
        synchronized (GameCanvas.playState.lock) {
            GameWorld.world.detachBody(w.body);
        }
        // First byte 2 sets a walk target and a heading of 6.0, which maps to 6.0 - 2π ≈ -0.283,
        // the shorter turn. Starting from 0.1, a 0.1 s step gives 0.1 - 0.2 = -0.1; a 0.2 s step
        // would give -0.5, which stops at -0.283.
        b(2).f(1, 5, 3, 6.0f);
        w.load(take());
        assertEquals("6.0 lies the short way round", 6.0f - 2 * Math.PI, w.targetHeading, 0.001f);
        w.step(0.1f);
        assertEquals(1, w.body.velocity[0], 0.001f);
        assertEquals("turns 2 per second", -0.1f, w.heading, 0.001f);
        w.step(0.2f);
        assertEquals("and stops at the target heading", w.targetHeading, w.heading, 0.001f);
        // Past the target x of 5, the walk ends, marked by a targetX beyond 99999, and a small
        // correction toward 5 remains in targetDx.
        w.offsetX = 5.05f;
        w.step(0.1f);
        assertTrue("passed: the walk ends", w.targetX > 99999);
        assertEquals("and pulls back to the target, a tenth a step", -0.045f, w.targetDx, 0.001f);

        b(1).f(5, 3, 1.5f, 0);
        w.load(take());
        assertEquals("small vertical corrections are dropped", 0, w.targetDz, 0);

        // First byte 4 with 2 sets mode 2. From frame 2, event 32 steps the frame down and then
        // jumps to 100, the mode's start; fifty more events play it once and return to mode 0,
        // frame 0.
        b(4, 2);
        w.load(take());
        w.animFrame = 2;
        w.onEvent(32, null);
        w.onEvent(32, null);
        assertEquals("steps down, then jumps to the mode's start", 100, w.animFrame);
        for (int k = 0; k < 50; k++) w.onEvent(32, null);
        assertEquals("played once, back to walking", 0, w.mode);
        assertEquals(0, w.animFrame);
    }
}
