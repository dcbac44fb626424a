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
}
