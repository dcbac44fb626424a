import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Client-side state of one game session: the list of world items, a static table of region
 * offsets, the HUD effect rows, the inventory and the camera angles. update() runs once per frame,
 * key and pointer handlers set camera flags or queue packets, onUiEvent answers the dialog, and
 * handleMessage applies server packets. Changes to the object list and the physics world are made
 * under lock, the same lock update() holds while it steps them.
 */
public final class GameWorld {
    /**
     * Values for mode; setState builds the dialog for each one. setParam also refreshes a mode 1,
     * which has no named constant here.
     */
    public static final int STATUS_HUD = 0;
    public static final int STATUS_INVENTORY = 2;
    public static final int STATUS_INVENTORY_USE = 3;
    public static final int STATUS_CHOOSE_ACTION = 8;
    public static final int STATUS_CONTROL_MENU = 15;
    
    /**
     * Cleared by dispose; key presses, most key releases and handleMessage return at once while it
     * is false.
     */
    public boolean running = true;
    
    /**
     * Every Item in the world. Each item's row indexes regionData, and its index is the server id
     * that remove, modify, region change and control packets look up.
     */
    public Vector objects = new Vector();
    
    /**
     * Created by the constructor, then cleared and set to null by dispose; update() steps it under
     * lock.
     */
    public static PhysicsWorld world;
    /**
     * Time of the previous step in milliseconds. update() turns the gap to now into the step
     * delay.
     */
    public long lastUpdateTime = 0L;
    
    /**
     * The item the player steers, set by packet 24. While it is null update() skips camera input
     * and all stepping, and FIRE does nothing. Several paths cast it to Walker, so it must hold
     * one.
     */
    public static Item controlled = null;
    
    // Each row holds an effect or item id (-1 when free) and its remaining display ticks.
    public int[][] activeEffects = new int[][]{
        {
            0xffffffff, 0
        },
        {
            0xffffffff, 0
        },
        {
            0xffffffff, 0
        },
        {
            0xffffffff, 0
        }
    };
    /**
     * Pairs {item id, count} for ids of 0x8000 and above, kept by setParam. An entry is removed
     * when its count becomes 0 or -32768, so every stored count is nonzero.
     */
    public Vector inventoryItems = new Vector();
    /**
     * Selected inventory action, kept in 0..2 by changeInventory and sent as the first byte of
     * packet 38.
     */
    public int inventoryAction;
    /**
     * currentX and currentY move one unit per update toward targetX and targetY, which setParam
     * sets from slots 0 and 1.
     */
    public int currentX;
    public int currentY;
    public int targetX;
    public int targetY;
    /**
     * Starts at 50 so the first update recomputes the lighting at once, not after 50 calls.
     */
    public int tickCounter = 50;
    public int mode = STATUS_HUD;
    /**
     * Interaction mode picked by keys 0, 1, 3, 7 and 9. With 0, FIRE moves to a picked point; with
     * 1 to 3 it acts on a picked object. With 2 the HUD also shows the held item, and the face
     * icon is 0x10000 + face.
     */
    public int face = 0;
    /**
     * Guards objects and the physics world between update() and the packet handlers.
     */
    public Object lock = new Object();
    
    /**
     * inventoryIndex selects an entry of inventoryItems. inventoryCount is the amount chosen for
     * it, which showInventory keeps between 1 and the held count.
     */
    public int inventoryIndex = 0;
    public int inventoryCount = 0;
    
    /**
     * Walker being traded with or acted on. It is set when FIRE with face 1 hits a variant 8 item,
     * or by packet 56.
     */
    public Walker target = null;
    /**
     * Four rows of 16. Rows 0 and 1 hold offered item ids and counts, rows 2 and 3 the ids and
     * counts to receive; an id of 0 ends a row. Packet 56 allocates it and nulls it again at
     * progress 7.
     */
    public int[][] actionSlots = null;
    /**
     * Number of entries added with progress 4 in the current exchange, sent with the finish
     * command.
     */
    public int transactionCount = 0;
    /**
     * Flips after each log line so consecutive lines get alternating colours.
     */
    public boolean textToggle = false;
    
    /**
     * Direction flags set on key press and cleared on release; update() turns them into camera
     * rotation.
     */
    public static boolean up;
    public static boolean down;
    public static boolean left;
    public static boolean right;
    /**
     * Camera orbit values, static so they stay the same across instances. update() changes yaw and
     * pitch.
     */
    public static float yaw = 0;
    public static float pitch = -0.5f;
    public static float distance = 10.0f;
    // 65536 means that no pointer drag is in progress.
    public int dragX = 65536;
    /**
     * While a drag is active, dragX and dragY hold the pointer's offset from the screen centre.
     */
    public int dragY = 0;
    
    // Per region: offset x, y, z, region id (-1 when free) and state (0 used, 1 unconfirmed, 2 stale).
    public static int[][] regionData = new int[16][5];
    
    /**
     * Sets the camera, marks every region slot free with id -1, creates the physics world, and
     * opens the HUD icon list before showing the HUD. regionData is static, so the loop also
     * clears slots left from an earlier instance.
     */
    public GameWorld() {
        GameCanvas.scene.setCameraPosition(0.0f, 0.0f, 80.0f);

        for (int i = 0; i < regionData.length; i++) {
            regionData[i][3] = -1;
        }
        
        world = new PhysicsWorld();
        
        // One icon per effect row plus icon 0: showHud uses icon 0 for the held item and the
        // effect rows use icons 1 to 4.
        GameCanvas.dialog.startIconList(activeEffects.length + 1);
        setState(STATUS_HUD);
    }
    
    /**
     * Stops input and packet handling, releases and removes every object, then clears the shared
     * physics world and drops it.
     */
    public final void dispose() {
        running = false;
        
        Item obj;
        // Always takes element 0, so the count fixed before the loop is enough and removal never
        // skips an element.
        for (int c = objects.size(); c > 0; c--) {
            (obj = (Item)objects.elementAt(0)).release();
            objects.removeElementAt(0);
        }
        
        world.clear();
        world = null;
    }
    
    /**
     * Advances one frame. Every 50 calls it redoes sky and light from the clock, then moves both
     * bars one unit toward their targets and counts down the effect icons. With a controlled item
     * it also applies camera input and steps each object and the physics world by the elapsed
     * time. Any Throwable goes to showError.
     */
    public final void update() {
        long start = System.currentTimeMillis();
        try {
            tickCounter++;
            if (tickCounter >= 50) {
                tickCounter = 0;
                int light = 0;
                // Position in a cycle of 100 steps of 72 s each, which is 7200 s. showHud runs a
                // game minute every five real seconds, so the cycle is one 24-hour game day and
                // each step is 14.4 game minutes.
                int frac = (int)((System.currentTimeMillis() + GameCanvas.clockOffset) / 72000L) % 100;
                if (frac >= 40 && frac < 70) {
                    light = 255;
                }
                else if (frac >= 20 && frac < 40) {
                    // Dawn ramp: frac 20 gives 0 and frac 39 gives 19 * 13 = 247.
                    light = (frac - 20) * 13;
                }
                else if (frac >= 70 && frac< 87) {
                    // Dusk ramp: frac 70 gives 17 * 14 = 238 and frac 86 gives 14. Frac 87 and
                    // above, and below 20, stay 0.
                    light = (87 - frac) * 14;
                }
                // Maps light 0..255 to a level of 120..255. At full light the background is 86,
                // 132, 200; at light 0 it is 40, 62, 94.
                int level = light*135/255 + 120;
                GameCanvas.scene.setBackgroundColor(86*level/255, 132*level/255, 200*level/255);
                // Light colour runs from 170 to 255 and is packed as an equal grey in all three
                // channels.
                light = 0xaa + (light*85/255);
                GameCanvas.scene.setLightColor(light | (light << 8) | (light << 16));

                // Redraws the HUD so the clock text changes even when nothing else happens.
                if (mode == STATUS_HUD) {
                    showHud(true);                    
                }
            }

            // The bars are redrawn only on a step that actually moved a value.
            boolean scenePosChanged = false;
            if (currentX < targetX) {
                currentX++;
                scenePosChanged = true;
            }
            else if (currentX > targetX) {
                currentX--;
                scenePosChanged = true;
            }
            if (currentY < targetY) {
                currentY++;
                scenePosChanged = true;
            }
            else if (currentY > targetY) {
                currentY--;
                scenePosChanged = true;
            }
            if (mode == STATUS_HUD && scenePosChanged) {
                // A value of 100 fills 64 units, so currentX 50 draws 32.
                GameCanvas.dialog.setBarWidths(currentX*64/100, currentY*64/100);
            }
            // Effect rows count down only while the HUD is shown. A row that reaches 0 is freed
            // and its icon (1 + row) cleared; setParam gives inventory change icons 100 updates.
            for (int c = 0; mode == STATUS_HUD && c < activeEffects.length; c++) {
                if (activeEffects[c][0] >= 0 && activeEffects[c][1] > 0) {
                    activeEffects[c][1]--;
                    if (activeEffects[c][1] == 0) {
                        activeEffects[c][0] = 0xffffffff;
                        try {
                            GameCanvas.dialog.setIcon(1 + c, 0 , null);
                        }
                        catch (Exception e) {
                            // Do nothing.
                        }
                    }
                }
            }
            long now = System.currentTimeMillis();
            // Without a controlled item the clock stays current, so a later first step gets no
            // huge delay.
            if (controlled == null) {
                lastUpdateTime = now;
                return;
            }
            // Caps a stall so no step is longer than 0.25 s.
            if (now - lastUpdateTime > 250) {
                System.out.println("Long update " + (now - lastUpdateTime));
                lastUpdateTime = now - 250;
            }
            // Step length in seconds, e.g. 40 ms gives 0.04.
            float delay = (float)(now - lastUpdateTime) * 0.001f;

            // Key rotation is 0.02 per update scaled by rotationSpeed. Pitch is clamped to
            // -1.5..0.5 below; yaw is left unbounded.
            if (up) {
                pitch += 0.02f*GameCanvas.rotationSpeed;
            }
            else if (down) {
                pitch -= 0.02f*GameCanvas.rotationSpeed;
            }
            if (left) {
                yaw += 0.02f*GameCanvas.rotationSpeed;
            }
            if (right) {
                yaw -= 0.02f*GameCanvas.rotationSpeed;
            }
            // The drag offset is measured from the screen centre, so pointing 50 px left of centre
            // adds 0.1 to yaw each update. Pointing right gives a negative offset and lowers yaw.
            if (dragX != 65536) {
                yaw += (0.002f * dragX);
                pitch += (0.002f * dragY);
            }
            if (pitch < -1.5f) {
                pitch = -1.5f;
            }
            else if (pitch > 0.5f) {
                pitch = 0.5f;
            }
            // Drops objects whose region slot went stale (state 2) and steps the rest. The index
            // advances only when nothing was removed, so the element that shifts into place is not
            // skipped.
            synchronized (lock) {
                Item o;
                int[] worldObject;
                int c = 0, size = objects.size();
                while (c < size) {
                    o = (Item)objects.elementAt(c);
                    // o.row must be a slot index in 0..15.
                    worldObject = regionData[o.row];
                    if (worldObject[4] == 2) {
                        objects.removeElementAt(c);
                        o.release();
                        size--;
                    }
                    else {
                        o.step(delay);
                        c++;
                    }
                }
                // With its objects gone, a stale slot is free for the next new region.
                for (c = 0; c < regionData.length; c++) {
                    if (regionData[c][4] == 2) {
                        regionData[c][3] = -1;
                    }
                }
            }
            // The physics world steps after the objects, with the same delay.
            synchronized (lock) {
                world.step(delay);
            }

            lastUpdateTime = now;
        }
        catch (Throwable t) {
            showError(t);
        }
        long t = System.currentTimeMillis() - start;
        if (t >= 150) {
            System.out.println("Long time for update " + t);
        }
    }
    
    /**
     * '#' opens the inventory, the left soft key opens the control menu, and the right soft key
     * starts text input. Arrow actions set the camera flags; FIRE with a controlled item sends a
     * move or an object action, depending on face. The digits 0, 1, 3, 7 and 9 choose face.
     */
    public final void onKeyPressed(int keyCode) {
        if (!running) {
            return;
        }
        
        // -1 matches none of the Canvas action constants, so a key whose game action cannot be
        // read only reaches the digit checks.
        int gameAction = -1;
        try {
            gameAction = Main.gameCanvas.getGameAction(keyCode);
        }
        catch (Exception e) {
            System.out.println("Cannot get gameAction.");
        }
        
        // No return here, so the same key still goes through the checks below.
        if (keyCode == '#') {
            setState(STATUS_INVENTORY);
        }

        if (keyCode == GameCanvas.leftSoftKey) {
            setState(STATUS_CONTROL_MENU);
        }
        else if (keyCode == GameCanvas.rightSoftKey) {
            GameCanvas.dialog.startTextInput();
        }
        if (gameAction == Canvas.UP) {
            up = true;
        }
        else if (gameAction == Canvas.DOWN) {
            down = true;
        }
        else if (gameAction == Canvas.LEFT) {
            left = true;
        }
        else if (gameAction == Canvas.RIGHT) {
            right = true;
        }
        else if (gameAction == Canvas.FIRE && controlled != null) {
            if (face == 0) {
                // Packet 46 sends the walker's cellId and the picked point minus the offset of the
                // controlled item's region. That makes the point relative to that region.
                float[] position = GameCanvas.scene.pickPoint();
                if (position != null) {
                    System.out.println("Move pos " + ((int)position[0]) + " " + ((int)position[1]) + " " + ((int)position[2]));
                    try {
                        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                        IoVectorUtil.writeShort(arrayOutputStream, ((Walker)controlled).cellId);
                        IoVectorUtil.writeFloat(arrayOutputStream, position[0] - regionData[controlled.row][0]);
                        IoVectorUtil.writeFloat(arrayOutputStream, position[1] - regionData[controlled.row][1]);
                        IoVectorUtil.writeFloat(arrayOutputStream, position[2] - regionData[controlled.row][2]);
                            
                        GameCanvas.network.enqueuePacket((byte) 46, arrayOutputStream.toByteArray());
                        arrayOutputStream.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                // Picked items with index -1 are ignored.
                Item to = (Item)GameCanvas.scene.pickObject();
                if (to != null && to.index != -1) {
                    // The controlled item's position with its region offset added, and the vector
                    // from it to the picked item's offsets.
                    float[] objectPosition = new float[]{
                        controlled.offsetX + regionData[controlled.row][0],
                        controlled.offsetY + regionData[controlled.row][1],
                        controlled.offsetZ + regionData[controlled.row][2]
                    };
                    float[] pickedPosition = new float[]{
                        to.offsetX - objectPosition[0],
                        to.offsetY - objectPosition[1],
                        to.offsetZ - objectPosition[2]
                    };
    
                    // The squared length is compared, so face 1 only acts on items closer than the
                    // square root of 3, about 1.73.
                    float distSqr = IoVectorUtil.dot(pickedPosition, pickedPosition);
                    if (face == 1 && distSqr >= 3.0f) {
                        return;
                    }
                    // A variant 8 item with face 1 opens the choose-action menu for that Walker
                    // instead of sending at once.
                    if (face == 1 && to.variant == 8) {
                        this.target = (Walker)to;
                        setState(STATUS_CHOOSE_ACTION);
                        return;
                    }
                    try {
                        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                        // First byte depends on face: 1 gives 0, 2 gives 16, 3 gives 32.
                        IoVectorUtil.writeByte(arrayOutputStream, ((face - 1) * 16));
                        IoVectorUtil.writeInt(arrayOutputStream, to.index);
                        GameCanvas.network.enqueuePacket((byte) 48, arrayOutputStream.toByteArray());
                        arrayOutputStream.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else {
            // '0' cycles face 0, 1, 2, 3, 0. Any other key returns here without touching mode, so
            // a menu opened above by '#' or a soft key stays open.
            if (keyCode == '0') {
                face = (face + 1) % 4;
            }
            else if (keyCode == '1') {
                face = 0;
            }
            else if (keyCode == '3') {
                face = 1;
            }
            else if (keyCode == '7') {
                face = 2;
            }
            else if (keyCode == '9') {
                face = 3;
            }
            else {
                return;
            }
            // Changing face always returns to the HUD so the face icon is redrawn.
            setState(STATUS_HUD);
        }
    }
    
    /**
     * Releases are ignored while the inventory is shown. A direction flag that was set before
     * opening it then stays set until the key is released again outside that mode.
     */
    public final void onKeyReleased(int keyCode) {
        if (!running || mode == STATUS_INVENTORY) {
            return;
        }

        int gameAction = -1;
        try {
            gameAction = Main.gameCanvas.getGameAction(keyCode);
        }
        catch (Exception e) {
            System.out.println("Cannot get gameAction.");
        }
        
        if (gameAction == Canvas.UP) {
            up = false;
        }
        else if (gameAction == Canvas.DOWN) {
            down = false;
        }
        else if (gameAction == Canvas.LEFT) {
            left = false;
        }
        else if (gameAction == Canvas.RIGHT) {
            right = false;
        }
    }
    
    /**
     * A touch in the bottom 16 px strip acts as the left or right soft key, depending on its half
     * of the screen. A touch within 16 px of the centre on both axes acts as key '5'; anywhere
     * else it starts a drag.
     */
    public final void onPointerPressed(int x, int y) {
        if (y > GameCanvas.screenHeight - 16) {
            if (x < GameCanvas.screenWidth/2) {
                onKeyPressed(GameCanvas.leftSoftKey);
            }
            else {
                onKeyPressed(GameCanvas.rightSoftKey);
            }
        }
        else {
            if (Math.abs(x - GameCanvas.screenWidth/2) < 16 && Math.abs(y - GameCanvas.screenHeight/2) < 16) {
                onKeyPressed('5');
            }
            else {
                dragX = GameCanvas.screenWidth/2 - x;
                dragY = GameCanvas.screenHeight/2 - y;
            }
        }
    }
    
    /**
     * Ends the drag; update() and onPointerDragged check for 65536.
     */
    public final void resetDrag() {
        dragX = 65536;
        dragY = 0;
    }
    
    /**
     * Moves only a drag that onPointerPressed started, so a press on the soft key strip or the
     * centre never rotates the camera.
     */
    public final void onPointerDragged(int x, int y) {
        if (dragX != 65536) {
            dragX = GameCanvas.screenWidth/2 - x;
            dragY = GameCanvas.screenHeight/2 - y;
        }
    }

    /**
     * Handles one server packet by its code and reads the body from stream. Returns 0 once
     * stopped, 4 when a modify target is missing, and -1 in every other case, including unknown
     * codes and errors, which go to showError.
     */
    public final int handleMessage(byte code, InputStream stream) {
        if (!running) {
            return 0;
        }
        
        try {
            if (code == -1) {
                Main.gameCanvas.queueState(2);
                return -1;
            }
            if (code == 4) {
                try {
                    String text;
                    int flag;
                    // A flag of 16 or more means the text is read with readShortString, otherwise
                    // with readByteString.
                    if ((flag = IoVectorUtil.readUnsignedByte(stream)) >= 16) {
                        text = IoVectorUtil.readShortString(stream);
                    }
                    else {
                        text = IoVectorUtil.readByteString(stream);
                    }
                    GameCanvas.dialog.showTextWithTitle(this, "Информация", text);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return -1;
            }
            // Syncs the region table. Every slot is first marked unconfirmed; each listed region
            // then reuses its slot or takes the first free one, is marked used, and slots left
            // unconfirmed become stale. Example: slots hold regions 5 and 7 and the packet lists 7
            // and 9, so 7 stays, 9 takes the first free slot and 5 goes stale. update() later
            // drops its objects and frees it.
            if (code == 10) {
                int[] region;
                for (int c = 0; c < regionData.length; c++) {
                    regionData[c][4] = 1;
                }
                int size = IoVectorUtil.readUnsignedByte(stream);                
                synchronized (lock) {
                    for (int c = 0; c < size; c++) {
                        int slot = -1;
                        int region_y = IoVectorUtil.readUnsignedShort(stream);
                        // update() frees stale slots, so a free slot may come before the region's
                        // existing slot. The existing slot wins; else the first free one is taken.
                        for (int k = 0; k < regionData.length; k++) {
                            int[] region2 = regionData[k];
                            if (region2[3] == region_y) {
                                slot = k;
                                break;
                            }
                            if (region2[3] == -1 && slot == -1) {
                                slot = k;
                            }
                        }
                        // The offsets are read before the slot check so the stream stays aligned
                        // when a region is skipped.
                        int offsetX = IoVectorUtil.readInt(stream);
                        int offsetY = IoVectorUtil.readInt(stream);
                        int offsetZ = IoVectorUtil.readInt(stream);
                        if (slot == -1) {
                            System.out.println("No free region slot for " + region_y);
                            continue;
                        }
                        region = regionData[slot];
                        region[0] = offsetX;
                        region[1] = offsetY;
                        region[2] = offsetZ;
                        System.out.println("Offset " + region_y + " " + slot + " " + region[0] + " " + region[1] + " " + region[2]);
                        region[3] = region_y;
                        region[4] = 0;
                    }
                    // Only slots missing from this packet become stale; a slot already stale stays
                    // so until update() frees it.
                    for (int c = 0; c < regionData.length; c++) {
                        if (regionData[c][4] == 1) {
                            regionData[c][4] = 2;
                        }
                    }
                    // Each object runs refresh() after the offsets change.
                    size = objects.size();
                    synchronized (lock) {
                        for (int c = 0; c < size; c++) {
                            Item o = (Item)objects.elementAt(c);
                            o.refresh();
                        }
                    }
                    return -1;
                }
            }
            if (code == 16) {
                System.out.println("Network.CODE_ADD");
                addObject(stream);
                return -1;
            }
            // Removes and releases the first object with this index. If none matches, the fact is
            // sent to the server log.
            if (code == 17) {
                int delete = IoVectorUtil.readInt(stream);
                System.out.println("Remove " + delete);
                boolean didRemove = false;
                Item o = null;
                int oi = 0;
                int osize = objects.size();
                while (oi < osize) {
                    o = (Item)objects.elementAt(oi);
                    if (delete == o.index) {
                        objects.removeElementAt(oi);
                        o.release();
                        didRemove = true;
                        break;
                    }
                    else {
                        oi++;
                    }
                }
                if (!didRemove) {
                    SocketClient.sendLog("Cannot find to remove " + delete);
                }
                return -1;
            }
            // The matching object reads its own new state from the rest of the stream, under lock.
            // When no object matches, 4 is returned and the body is left unread.
            if (code == 18) {
                int modify = IoVectorUtil.readInt(stream);
                System.out.println("Modify for " + modify);
                boolean didModify = false;
                int oi = 0;
                int osize = objects.size();
                while (oi < osize) {
                    Item o = (Item)objects.elementAt(oi);
                    if (modify == o.index) {
                        synchronized (lock) {
                            o.load(stream);
                            didModify = true;
                        }
                        break;
                    }
                    oi++;
                }
                if (!didModify) {
                    SocketClient.sendLog("Cannot find to modify " + modify);
                    return 4;
                }
                return -1;
            }
            // Passes the new region id to the matching object; both outcomes return -1.
            if (code == 20) {
                int index = IoVectorUtil.readInt(stream);
                int regionId = IoVectorUtil.readUnsignedShort(stream);
                System.out.println("Change region " + index + " " + regionId);
                Item o = null;
                int oi = 0;
                int osize = objects.size();
                boolean didModify = false;
                while (oi < osize) {
                    o = (Item)objects.elementAt(oi);
                    if (index == o.index) {
                        o.changeRegion(regionId);
                        didModify = true;
                        break;
                    }
                    oi++;
                }
                if (!didModify) {
                    SocketClient.sendLog("Cannot find to change region " + index);
                    return -1;
                }
                return -1;
            }
            // Clears every object whose row equals a listed number. row is a regionData slot
            // index, so the numbers are compared with slots, not with region ids.
            if (code == 11) {
                int amount = IoVectorUtil.readUnsignedByte(stream);
                for (int c = 0; c < amount; c++) {
                    final int region = IoVectorUtil.readUnsignedByte(stream);
                    System.out.println("Clear region " + region);
                    Item o = null;
                    for (int k = 0, size = objects.size(); k < size; ) {
                        o = (Item)objects.elementAt(k);
                        if (region == o.row) {
                            objects.removeElementAt(k);
                            o.release();
                            size--;
                        }
                        else {
                            k++;
                        }
                    }
                }
                return -1;
            }
            // Sets controlled to the first object with this index. If none matches, controlled
            // keeps its old value.
            if (code == 24) {
                Item result = null;
                int index = IoVectorUtil.readInt(stream);
                System.out.println("Set control " + index);
                int size = 0;
                while (size < objects.size()) {
                    result = (Item)objects.elementAt(size);
                    if (index == result.index) {
                        System.out.println("Found control");
                        controlled = result;
                        break;
                    }
                    else {
                        size++;
                    }
                }
                return -1;
            }
            // Full state refresh: clearActions frees all effect rows and empties the inventory,
            // then every slot/value pair is applied as in packet 26.
            if (code == 25) {
                clearActions();
                final int count = IoVectorUtil.readUnsignedByte(stream);
                for (int c = 0; c < count; c++) {
                    int slot = IoVectorUtil.readUnsignedShort(stream);
                    int value = IoVectorUtil.readShort(stream);
                    setParam(slot, value);
                }
                return -1;
            }
            if (code == 26) {
                int slot = IoVectorUtil.readUnsignedShort(stream);
                int value = IoVectorUtil.readShort(stream);
                setParam(slot, value);
                return -1;
            }
            // Appends a log line: face 0 alternates grey and black, any other face alternates two
            // reds. The local face hides the field.
            if (code == 28) {
                int face = IoVectorUtil.readUnsignedByte(stream);
                String text = IoVectorUtil.readByteString(stream);
                System.out.println("CODE_TEXT " + face + " " + text);
                int color;
                if (face == 0) {
                    color = textToggle?0x404040:0;
                }
                else {
                    color = textToggle?0xa00000:0x800000;
                }
                textToggle = !textToggle;
                GameCanvas.dialog.appendLog(text, color);
                return -1;
            }
            // Builds a form from a title and typed labels. Item type 0 stays 0 and type 4 becomes
            // 5; any other type keeps the array default of 0.
            if (code == 34) {
                final String title = IoVectorUtil.readByteString(stream);
                System.out.println("Got form with title " + title);
                final int count = IoVectorUtil.readUnsignedByte(stream);
                System.out.println("Number of elements " + count);
                int[] types = new int[count];
                String[] labels = new String[count];
                for (int c = 0; c < count; c++) {
                    int itemType = IoVectorUtil.readUnsignedByte(stream);
                    if (itemType == 0) {
                        types[c] = 0;
                    }
                    else if (itemType == 4) {
                        types[c] = 5;
                    }
                    labels[c] = IoVectorUtil.readByteString(stream);
                    System.out.println("Item " + itemType + " " + labels[c]);
                }
                GameCanvas.dialog.setItems(this, title, types, labels, 6);
                return -1;
            }
            // Exchange steps. Progress 0 or 1 starts a new exchange with the Walker found by id; 3
            // adds an offered entry and 4 an entry to receive; 7 ends the exchange and returns to
            // the HUD.
            if (code == 56) {
                int progress = IoVectorUtil.readUnsignedByte(stream);
                if (progress <= 1) {
                    int targetId = IoVectorUtil.readInt(stream);
                    actionSlots = new int[4][16];
                    transactionCount = 0;
                    Item item = findObjectById(targetId);
                    // If the id is missing or not a Walker, fresh slots are still allocated but
                    // the mode stays unchanged.
                    if (item == null || !(item instanceof Walker)) {
                        return -1;
                    }
                    this.target = (Walker)item;
                    setState(STATUS_INVENTORY_USE);
                }
                else if (progress == 3 || progress == 4) {
                    int slot = IoVectorUtil.readUnsignedShort(stream);
                    int count = IoVectorUtil.readShort(stream);
                    if (actionSlots == null) {
                        return -1;
                    }
                    // Selects the row pair: progress 3 gives rows 0 and 1, progress 4 rows 2 and
                    // 3.
                    int delta = 2 * (progress - 3);
                    int c2 = 0;
                    while (c2 < actionSlots[0].length) {
                        // A 0 id marks the first free entry. When all 16 are used the entry is
                        // dropped, but the dialog is still redrawn.
                        if (actionSlots[delta][c2] == 0) {
                            actionSlots[delta][c2] = slot;
                            actionSlots[delta + 1][c2] = count;
                            if (progress == 4) {
                                transactionCount++;
                            }
                            break;
                        }
                        else {
                            c2++;
                        }
                    }
                    showInventory();
                }
                else if (progress == 7) {
                    actionSlots = null;
                    target = null;
                    GameCanvas.dialog.startIconList(activeEffects.length + 1);
                    setState(STATUS_HUD);
                }
                return -1;
            }
            return -1;
        }
        catch (Throwable t) {
            showError(t);
        }
        return -1;
    }
    
    /**
     * Answers dialog events, chosen by dialog.mode and then by this.mode. In the inventory views
     * event -2 raises the focused row and -3 lowers it, -1 cancels, and 0 selects.
     */
    public final void onUiEvent(int index, int event) {
        System.out.println("UI " + index + " " + event);
        
        // Text input: the text of item 0 is sent as packet 28.
        if (GameCanvas.dialog.mode == 4) {
            try {
                ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                IoVectorUtil.writeString(arrayOutputStream, GameCanvas.dialog.getItemValue(0));
                GameCanvas.network.enqueuePacket((byte) 28, arrayOutputStream.toByteArray());
                arrayOutputStream.close();
                System.out.println("Send text");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (GameCanvas.dialog.mode == 2) {
            GameCanvas.dialog.startIconList(activeEffects.length + 1);
            setState(STATUS_HUD);
        }
        else if (GameCanvas.dialog.mode == 0 && (mode == STATUS_INVENTORY || mode == STATUS_INVENTORY_USE)) {
            if (event == -2) {
                switch (index) {
                    case 0:
                        inventoryIndex++;
                        // changeInventory(0) only clamps the new index; showInventory then clamps
                        // the count to the new item.
                        changeInventory(0);
                        showInventory();
                        break;
                    case 1:
                        inventoryCount++;
                        showInventory();
                        // Rebuilding the items loses focus, so the edited row is selected again.
                        GameCanvas.dialog.selectedIndex = 1;
                        break;
                    case 2:
                        if (mode == STATUS_INVENTORY) {
                            changeInventory(1);
                            showInventory();
                            GameCanvas.dialog.selectedIndex = 2;
                        }
                        break;
                }
            }
            else if (event == -3) {
                switch (index) {
                    case 0:
                        inventoryIndex--;
                        changeInventory(0);
                        showInventory();
                        return;
                    case 1:
                        inventoryCount--;
                        showInventory();
                        GameCanvas.dialog.selectedIndex = 1;
                        return;
                    // In exchange mode row 2 does nothing when lowered.
                    case 2:
                        if (mode == STATUS_INVENTORY) {
                            changeInventory(-1);
                            showInventory();
                            GameCanvas.dialog.selectedIndex = 2;
                            return;
                        }
                }
            }
            else if (event == -1) {
                if (mode == STATUS_INVENTORY_USE) {
                    try {
                        System.out.println("Cancel command");
                        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                        IoVectorUtil.writeByte(arrayOutputStream, 6);
                        GameCanvas.network.enqueuePacket((byte) 56, arrayOutputStream.toByteArray());
                        arrayOutputStream.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                GameCanvas.dialog.startIconList(activeEffects.length + 1);
                setState(STATUS_HUD);
            }
            else if (event == 0) {
                // Sends action, item id and count as packet 38, but only when a count is chosen,
                // which requires a nonempty inventory.
                if (mode == STATUS_INVENTORY && inventoryCount != 0) {
                    final int[] pair = (int[])inventoryItems.elementAt(inventoryIndex);
                    try {
                        System.out.println("Send inventory command");
                        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                        IoVectorUtil.writeByte(arrayOutputStream, inventoryAction);
                        IoVectorUtil.writeShort(arrayOutputStream, pair[0]);
                        IoVectorUtil.writeShort(arrayOutputStream, inventoryCount);
                        GameCanvas.network.enqueuePacket((byte) 38, arrayOutputStream.toByteArray());
                        arrayOutputStream.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    GameCanvas.dialog.startIconList(activeEffects.length + 1);
                    setState(STATUS_HUD);
                }
                else if (mode == STATUS_INVENTORY_USE) {
                    if (index == 2 && inventoryCount != 0) {
                        final int[] pair = (int[])inventoryItems.elementAt(inventoryIndex);
                        try {
                            System.out.println("Send transaction command");
                            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                            IoVectorUtil.writeByte(arrayOutputStream, 2);
                            IoVectorUtil.writeShort(arrayOutputStream, pair[0]);
                            IoVectorUtil.writeShort(arrayOutputStream, inventoryCount);
                            GameCanvas.network.enqueuePacket((byte) 56, arrayOutputStream.toByteArray());
                            arrayOutputStream.close();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else if (index == 4) {
                        try {
                            System.out.println("Send transaction finish");
                            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                            IoVectorUtil.writeByte(arrayOutputStream, 5);
                            IoVectorUtil.writeShort(arrayOutputStream, transactionCount);
                            GameCanvas.network.enqueuePacket((byte) 56, arrayOutputStream.toByteArray());
                            arrayOutputStream.close();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        else if (mode == STATUS_CHOOSE_ACTION) {
            try {
                ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                IoVectorUtil.writeByte(arrayOutputStream, index == 0 ? 1 : 0);
                IoVectorUtil.writeInt(arrayOutputStream, target.index);
                GameCanvas.network.enqueuePacket((byte) 48, arrayOutputStream.toByteArray());
                arrayOutputStream.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            GameCanvas.dialog.startIconList(activeEffects.length + 1);
            setState(STATUS_HUD);
        }
        else if (mode == STATUS_CONTROL_MENU) {
            // Row 0 sends packet 39 only when the hand holds an inventory item. Row 2 calls
            // queueState(1) and returns without rebuilding the HUD. Row 1 sets dialog.active after
            // the HUD is rebuilt.
            if (event == 0) {
                if (index == 0 && controlled != null && ((Walker)controlled).handId >= 0x8000) {
                    // Put down.
                    GameCanvas.network.enqueuePacket((byte) 39, new byte[0]);
                }
                else if (index == 2) {
                    Main.gameCanvas.queueState(1);
                    return;
                }
            }
            GameCanvas.dialog.startIconList(activeEffects.length + 1);
            setState(STATUS_HUD);
            if (event == 0 && index == 1) {
                GameCanvas.dialog.active = true;
            }
        }
        else if (GameCanvas.dialog.mode == 0 && (index > 0 || event == -1)) {
            if (event == -1) {
                try {
                    ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                    GameCanvas.network.enqueuePacket((byte) 35, arrayOutputStream.toByteArray());
                    arrayOutputStream.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (event == 0) {
                try {
                    ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                    IoVectorUtil.writeByte(arrayOutputStream, index - 1);
                    
                    GameCanvas.network.enqueuePacket((byte) 34, arrayOutputStream.toByteArray());
                    arrayOutputStream.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            GameCanvas.dialog.startIconList(activeEffects.length + 1);
            setState(STATUS_HUD);
        }
    }

    /**
     * Returns the slot holding region id code, or -1 when no slot holds it.
     */
    public static int findRegion(int code) {
        for (int c = 0; c < GameWorld.regionData.length; c++) {
            int[] region = GameWorld.regionData[c];
            if (region[3] == code) {
                return c;
            }
        }
        System.out.println("getRegion. Not found " + code);
        return -1;
    }

    /**
     * Reads a type byte and builds the matching item from the rest of the stream. Type 64 instead
     * names a bundled resource, whose count-prefixed objects are added recursively; for example 12
     * loads /rgn/12.rgn. An unknown type is logged to the server and throws, which handleMessage
     * shows as an error.
     */
    private void addObject(InputStream stream) throws Exception {
        System.out.println("Game::add. Reading type");
        byte type = (byte)IoVectorUtil.readUnsignedByte(stream);
        System.out.println("Game::add. Type " + type);
        Item o;
        if (type == 0 || type == 2) {
            o = new ModelItem(stream, type);
        }
        else if (type == 8 || type == 9) {
            o = new Walker(stream, type);
        }
        else if (type == 16) {
            o = new Zone(stream, type);
        }
        else if (type == 58) {
            o = new Zone(stream, type);
        }
        else if (type == 64) {
            // A group of objects stored in a bundled region resource.
            int count;
            count = IoVectorUtil.readUnsignedShort(stream);
            System.out.println("Loading multi " + count);
            InputStream inputStream = getClass().getResourceAsStream("/rgn/" + count + ".rgn");
            try {
                // count is reused: after naming the resource it now holds the number of objects
                // stored in it.
                count = IoVectorUtil.readUnsignedShort(inputStream);
                for (int j = 0; j < count; j++) {
                    addObject(inputStream);
                }
            }
            finally {
                inputStream.close();
            }
            return;
        }
        else {
            SocketClient.sendLog("Wrong WorldObject type " + type);
            throw new Exception("Wrong WorldObject type");
        }
        // Type 64 returns before here; its objects were added one by one by the recursive calls.
        objects.addElement(o);
    }
    
    /**
     * Frees every effect row and empties the inventory. The row counters are left as they are.
     */
    private void clearActions() {
        int c;
        for (c = 0; c < activeEffects.length; c++) {
            activeEffects[c][0] = 0xffffffff;
        }
        inventoryItems.removeAllElements();
    }
    
    /**
     * Applies one server value. Slots 0 and 1 set the bar targets and slot 8 is ignored. Other
     * slots below 0x8000 are effect rows: a matching row gets the new count or is freed by -32768,
     * otherwise the first free row is taken. Slots of 0x8000 and above are inventory counts, and
     * each change is also shown as an icon in a free effect row for 100 updates.
     */
    private void setParam(int slot, int value) {
        System.out.println("setParam " + slot + " " + value);
        if (slot == 0) {
            targetX = value;
        }
        else if (slot == 1) {
            targetY = value;
        }
        else if (slot != 8) {
            if (slot < 0x8000) {
                int insertIndex = -1;
                boolean handled = false;
                int c;
                for (c = 0; c < activeEffects.length; c++) {
                    // A free row seen before the match is only noted, so a later matching row
                    // still takes priority.
                    if (activeEffects[c][0] == 0xffffffff && insertIndex == -1) {
                        insertIndex = c;
                    }
                    else if (activeEffects[c][0] == slot) {
                        if (value == 0xffff8000) {
                            activeEffects[c][0] = 0xffffffff;
                        }
                        else {
                            activeEffects[c][1] = value;
                        }
                        handled = true;
                        break;
                    }
                }
                // -32768 for an effect that has no row is dropped instead of taking a row.
                if (!handled && insertIndex >= 0 && value != 0xffff8000) {
                    System.out.println("Not found, insert into " + insertIndex);
                    activeEffects[insertIndex][0] = slot;
                    activeEffects[insertIndex][1] = value;
                }
            }
            else {
                int newValue = value;
                boolean found = false;
                int size = inventoryItems.size();
                for (int c = 0; c < size; c++) {
                    int[] item = (int[])inventoryItems.elementAt(c);
                    if (item[0] == slot) {
                        // Change to show. Example: holding 3 of item 0x8001, value 5 stores 5 and
                        // shows "+2". Value -32768 shows -3 and removes the entry.
                        newValue = value - item[1];
                        if (value == 0xffff8000) {
                            newValue = -item[1];
                        }
                        item[1] = value;
                        found = true;
                        if (value == 0xffff8000 || value == 0) {
                            inventoryItems.removeElementAt(c);
                        }
                        break;
                    }
                }
                if (!found && value != 0 && value != 0xffff8000) {
                    inventoryItems.addElement(new int[]{slot, value});
                    System.out.println("Not found so adding " + slot + " " + value);
                }
                // The change icon takes the first free effect row. With all rows busy, nothing is
                // shown.
                for (int c = 0; c < activeEffects.length; c++) {
                    if (activeEffects[c][0] == 0xffffffff) {
                        try {
                            GameCanvas.dialog.setIcon(1 + c, slot,  (newValue > 0?"+":"") + newValue);
                        }
                        catch (Exception e) {
                            
                        }
                        activeEffects[c][0] = slot;
                        activeEffects[c][1] = 100;
                        break;
                    }
                }
            }
        }
        // Redraws whichever view is open so the new value appears at once.
        if (mode == STATUS_HUD) {
            setState(STATUS_HUD);
        }
        if (mode == 1) {
            setState(1);
        }
        if (mode == STATUS_INVENTORY || mode == STATUS_INVENTORY_USE) {
            showInventory();
        }
    }
    
    /**
     * Display name for an inventory id from 0x8000 to 0x8007, a placeholder for -1, and "???" for
     * anything else.
     */
    public static String getItemName( int key) {
        if (key == 0xffffffff) {
            return "Пусто";
        }
        if (key == 32768) {
            return "Фрукт";
        }
        if (key == 0x8001) {
            return "Ягоды";
        }
        if (key == 0x8002) {
            return "Дрова";
        }
        if (key == 0x8003) {
            return "Монеты";
        }
        if (key == 0x8004) {
            return "Топор";
        }
        if (key == 0x8005) {
            return "Лекарство";
        }
        if (key == 0x8006) {
            return "Аспера";
        }
        if (key == 0x8007) {
            return "Простая удочка";
        }
        return "???";
    }
    
    /**
     * Clamps the index into the list, or to 0 when it is empty, and the action into 0..2, which
     * getActionLabel shows as eat, wear and discard.
     */
    private void changeInventory(int delta) {
        if (inventoryIndex < 0) {
            inventoryIndex = 0;
        }
        else if (inventoryIndex >= inventoryItems.size()) {
            inventoryIndex = Math.max(inventoryItems.size() - 1, 0);
        }
        
        if (inventoryItems.size() > 0) {
            final int[] pair = (int[])inventoryItems.elementAt(inventoryIndex);
            System.out.println("changeInventoryAction " + pair[0] + " " + pair[1]);
        }
        inventoryAction += delta;
        if (inventoryAction < 0) {
            inventoryAction = 0;
        }
        if (inventoryAction > 2) {
            inventoryAction = 2;
        }
    }
    
    /**
     * Label of the selected action for item key. Action 0 applies to 0x8000, 0x8001 and 0x8006,
     * and action 1 to 0x8004, 0x8006 and 0x8007. Action 2 always applies; otherwise a refusal
     * label is returned. null comes back only for an action outside 0..2, which changeInventory
     * prevents.
     */
    private String getActionLabel( int key) {
        if (inventoryAction == 0 && (key >= 0x8000 && key < 0x8002 || key == 0x8006)) {
            return "Съесть";
        }
        if (inventoryAction == 1 && (key == 0x8004 || key == 0x8006 || key == 0x8007)) {
            return "Одеть";
        }
        if (inventoryAction == 2) {
            return "Выбросить";
        }
        if (key == 0xffffffff || inventoryAction == 0) {
            return "Нельзя использовать";
        }
        if (inventoryAction == 1) {
            return "Нельзя одеть";
        }
        return null;
    }
    
    /**
     * Rebuilds the inventory dialog for the selected entry. An empty list shows a placeholder pair
     * with count 0. The item row shows name, count and id on separate lines.
     */
    private void showInventory() {
        System.out.println("showInventory " + inventoryIndex + " " + inventoryCount);
        int[] pair;
        if (inventoryItems.size() == 0) {
            pair = new int[]{
                0xffffffff, 0
            };
            inventoryCount = 0;
        }
        else {
            // An item removed from the end may leave the index past the list.
            if (inventoryIndex >= inventoryItems.size()) {
                inventoryIndex = inventoryItems.size() - 1;
            }
            pair = (int[])inventoryItems.elementAt(inventoryIndex);
            // A count of 0 becomes 1, and a count above the amount held is lowered. Example: count
            // 3 and then switching to an item held twice gives 2.
            if (inventoryCount == 0) {
                inventoryCount = 1;
            }
            else if (inventoryCount > pair[1]) {
                inventoryCount = pair[1];
            }
        }
        System.out.println("ShowInventory " + pair[0] + " " + pair[1]);
        int[] types;
        String[] labels;
        // The exchange view has five rows: item, count, give button, summary of both sides, and
        // finish. It is reached only through packet 56, which allocates actionSlots first.
        if (mode == STATUS_INVENTORY_USE) {
            types = new int[]{4, 3, 5, 0, 5};
            // Offered items on the first line, items to receive on the second.
            String[] v = new String[]{"", ""};
            for (int slot = 0; slot < 2; slot++) {
                for (int c = 0; c < actionSlots[0].length; c++) {
                    if (actionSlots[2*slot][c] == 0) {
                        break;
                    }
                    if (v[slot].length() != 0) {
                        v[slot] += ", ";
                    }
                    v[slot] += (getItemName(actionSlots[2*slot][c]) + " (" + actionSlots[2*slot + 1][c] + ")");
                }
            }
        labels = new String[]{getItemName(pair[0]) + "\n" + pair[1] + "\n" + pair[0],
                "Количество\n" + inventoryCount, "Дать", "" + (v[0].length() == 0?"Пусто":v[0]) + '\n' + (v[1].length() == 0?"Пусто":v[1]), "Завершить"};
        }
        else {
        // Plain view with three rows: item, count and action.
        types = new int[]{4, 3, 3};
        labels = new String[]{getItemName(pair[0]) + "\n" + pair[1] + "\n" + pair[0],
                "Количество\n" + inventoryCount, "Действие\n" + getActionLabel(pair[0])};
        }
        GameCanvas.dialog.setItems(this, "Инвентарь", types, labels, 6);
    }
    
    /**
     * Draws the face icon with its text: the name of the item under the pick point, or the game
     * clock when there is none. In face 2, icon 0 shows the count of the held inventory item. A
     * hand value below 0x8000 returns early and leaves icon 0 unchanged; in every other case with
     * no held count, icon 0 is cleared.
     */
    private void showHud(boolean flag) {
        Item hit = (Item)GameCanvas.scene.pickObject();
        String text = null;
        if (hit != null) {
            text = hit.getName();
        }
        if (text == null) {
            // Game clock: one game minute lasts five real seconds.
            int worldTime = (int)((System.currentTimeMillis() + GameCanvas.clockOffset) / 1000L) / 5;
            int hour = worldTime / 60 % 24;
            int minute = worldTime % 60;
            text = (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
        }
        GameCanvas.dialog.setIcon(-1, 0x10000 + face, flag?text:null);
        boolean found = false;
        if (face == 2 && controlled != null) {
            int handId = ((Walker)controlled).handId;
            if (handId >= 0x8000) {
                int index = 0;
                while (index < inventoryItems.size()) {
                    int[] item = (int[])inventoryItems.elementAt(index);
                    if (item[0] == handId) {
                        GameCanvas.dialog.setIcon(0, handId, "" + item[1]);
                        found = true;
                        break;
                    }
                    else {
                        index++;
                    }
                }
            }
            else {
                return;
            }
        }
        if (!found) {
            GameCanvas.dialog.setIcon(0, 0xffffffff, null);
        }
    }
    
    /**
     * Stores the new mode and builds its view. An unlisted mode only stores the value.
     */
    private void setState(int status) {
        mode = status;
        if (status == STATUS_HUD) {
            showHud(true);
            GameCanvas.dialog.setBarWidths(currentX*64/100, currentY*64/100);
            return;
        }
        if (status == STATUS_INVENTORY || status == STATUS_INVENTORY_USE) {
            showInventory();
            return;
        }
        if (status == GameWorld.STATUS_CONTROL_MENU) {
            String text = "Пусто";
            if (controlled != null && ((Walker)controlled).handId >= 0x8000) {
                text = GameWorld.getItemName(((Walker)controlled).handId);
            }
            // Row 0 shows the held inventory item, or a placeholder. onUiEvent maps row 0 to
            // packet 39, row 1 to dialog.active, and row 2 to queueState(1).
            GameCanvas.dialog.setItems(this, "Меню", new int[]{3, 5, 5}, new String[]{"Руки: " + text + "\n" + "Снять", "История", "Выход"}, 6);
            return;
        }
        if (status == STATUS_CHOOSE_ACTION) {
            // The target's name is the title when a target is set.
            GameCanvas.dialog.setItems(this, target != null?target.name:"Меню", new int[]{5, 5}, new String[]{"Обмен", "Информация"}, 6);
            return;
        }
    }
    
    /**
     * Prints the stack trace and shows one message: a memory message for OutOfMemoryError, and a
     * cannot-connect-to-server message for anything else.
     */
    private static void showError(Throwable t) {
        t.printStackTrace();
        Main.gameCanvas.showError(t instanceof OutOfMemoryError?"Не достаточно памяти":"Невозможно соединиться с сервером");
    }

    /**
     * Linear search returning the first object whose server index matches, or null.
     */
    private Item findObjectById(int objectId) {
        int index = 0;
        int total = objects.size();
        while (index < total) {
            Item obj = (Item)objects.elementAt(index);
            if (objectId == obj.index) {
                System.out.println("Found object");
                return obj;
            }
            else {
                index++;
            }
        }
        return null;
    }
}
