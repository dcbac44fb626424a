import java.io.File;
import javax.microedition.lcdui.Canvas;

/** Starts the MIDlet in-process in MicroEmulator's headless host and drives it as a user would. */
public class Emulator {
    public static void start() throws Exception {
        if (Main.gameCanvas == null) {
            org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "Main"});
        }
        waitFor("the game loop", () -> Main.gameCanvas != null && Main.gameCanvas.state >= 0);
    }

    /** Starts the MIDlet and skips the logo to the main menu. */
    public static void toMenu() throws Exception {
        start();
        key(fire());
        waitFor("the main menu", () -> Main.gameCanvas.state == 1 && "Planet 1.0".equals(GameCanvas.dialog.title));
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                if (check.ok()) return;
            } catch (NullPointerException e) {
                // not built yet
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Waits for a dialog that the network thread builds: marking it active (taking keys) is its last step. */
    public static void waitForDialog(String what, Check check) throws Exception {
        waitFor(what, () -> GameCanvas.dialog.active && check.ok());
    }

    /** A key press and release, then two frames for the game loop to apply what it queued. */
    public static void key(int code) throws Exception {
        Main.gameCanvas.keyPressed(code);
        Main.gameCanvas.keyReleased(code);
        Thread.sleep(120);
    }

    public static int action(int gameAction) {
        return Main.gameCanvas.getKeyCode(gameAction);
    }

    public static int fire() {
        return action(Canvas.FIRE);
    }

    /** Moves the dialog cursor to the entry and presses the right soft key. */
    public static void choose(int entry) throws Exception {
        GameCanvas.dialog.selectedIndex = entry;
        key(GameCanvas.rightSoftKey);
    }

    public static GameServer server;

    /** The game server stand-in on this machine, with a fresh accounts file. */
    public static GameServer startServer() throws Exception {
        File accounts = File.createTempFile("accounts", ".txt");
        accounts.delete();
        accounts.deleteOnExit();
        server = GameServer.start(10000, accounts);
        return server;
    }

    /** FIRE on a form field, the multi-tap digit keys, FIRE again. */
    public static void edit(int field, String digits) throws Exception {
        GameCanvas.dialog.selectedIndex = field;
        key(fire());
        for (char c : digits.toCharArray()) key(c);
        key(fire());
    }

    /** From the main menu, the login form filled in and sent. */
    public static void login(String loginKeys, String passwordKeys) throws Exception {
        choose(0);
        edit(0, loginKeys);
        edit(1, passwordKeys);
        key(GameCanvas.rightSoftKey);
    }

    /** A registered account, logged in, in play with the controlled person built. */
    public static GameWorld play() throws Exception {
        if (server != null) return GameCanvas.playState;
        startServer().register("adgj", "tmw", "Ник", 0);
        toMenu();
        login("2345", "869");
        return entered();
    }

    /** Waits for play until the login's last message, the controls hint, is in the log. */
    public static GameWorld entered() throws Exception {
        waitFor("play", () -> Main.gameCanvas.state == 3 && GameWorld.controlled != null);
        waitFor("the login's last message", () -> lastLogLine().endsWith("инвентарь."));
        return GameCanvas.playState;
    }

    /** The newest line of the log, or null while it is empty. */
    public static String lastLogLine() {
        return GameCanvas.dialog.log.isEmpty() ? null : logLine(GameCanvas.dialog.log.size() - 1);
    }

    /** The text of line k of the log, whose entries are {colour, text}. */
    public static String logLine(int k) {
        return (String) ((Object[]) GameCanvas.dialog.log.elementAt(k))[1];
    }

    /** The text of a message box, its wrapped lines joined again. */
    public static String shownText() {
        StringBuilder text = new StringBuilder();
        for (String line : GameCanvas.dialog.items[0]) text.append(text.length() > 0 ? " " : "").append(line);
        return text.toString();
    }

    /** Holds a key down for a while, as the game loop reads held keys each frame. */
    public static void hold(int code, long ms) throws Exception {
        Main.gameCanvas.keyPressed(code);
        Thread.sleep(ms);
        Main.gameCanvas.keyReleased(code);
        Thread.sleep(60);
    }

    /** Turns the view until the object stands at the screen centre, as a user does with the arrows. */
    public static void aim(Item target) throws Exception {
        Item me = GameWorld.controlled;
        GameWorld.yaw = (float) Math.atan2(target.offsetY - me.offsetY + GameWorld.regionData[target.row][1] - GameWorld.regionData[me.row][1],
                target.offsetX - me.offsetX + GameWorld.regionData[target.row][0] - GameWorld.regionData[me.row][0]);
        for (float pitch = 0.3f; pitch > -1.5f; pitch -= 0.05f) {
            GameWorld.pitch = pitch;
            Thread.sleep(120);
            if (GameCanvas.scene.pickObject() == target) return;
        }
        throw new AssertionError("cannot aim at " + target.index);
    }

    /** A face key, the object aimed at, FIRE. */
    public static void faceOn(char faceKey, int index) throws Exception {
        key(faceKey);
        aim(object(index));
        key(fire());
    }

    public static Item object(int index) {
        for (Object o : GameCanvas.playState.objects)
            if (((Item) o).index == index) return (Item) o;
        return null;
    }

    public static int count(int item) {
        for (Object o : GameCanvas.playState.inventoryItems)
            if (((int[]) o)[0] == item) return ((int[]) o)[1];
        return 0;
    }
}
