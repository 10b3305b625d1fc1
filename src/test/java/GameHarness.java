import java.util.concurrent.Callable;
import javax.microedition.lcdui.Canvas;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import static org.junit.Assert.fail;

// Starts the MIDlet in this JVM (once per test class), sends keys and waits for their effects.
final class GameHarness {
    /**
     * These codes are sent for the arrows, fire and soft keys; CheatTest sends characters as their
     * own codes.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    static void start() {
        start("/full.jad", "");
    }

    // Starts with the properties of a JAD from the test resources, plus the given lines.
    static void start(String jad, String more) {
        String path;
        try {
            // The JAD is copied to a temp file with more appended as it is, so more should start
            // with a line break.
            java.nio.file.Path file = java.nio.file.Files.createTempFile("program", ".jad");
            byte[] base = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(GameHarness.class.getResource(jad).toURI()));
            java.nio.file.Files.write(file, (new String(base, "UTF-8") + more).getBytes("UTF-8"));
            path = file.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad", path, "PlatformMIDlet"});
        // Waits until the resizable device's canvas reports the requested 320 rows before any key
        // is sent.
        waitFor("canvas shown 320 high", () -> {
            Canvas c = GameCanvas.instance;
            return c != null && PlatformMIDlet.display.getCurrent() == c && c.getHeight() == 320;
        });
    }

    static void key(int code) {
        DisplayAccess d = MIDletBridge.getMIDletAccess(PlatformMIDlet.instance).getDisplayAccess();
        // Press and release go in at once, so a game that reads keys per frame may miss them;
        // LevelKindsTest holds keys instead.
        d.keyPressed(code);
        d.keyReleased(code);
    }

    // Sends the key, then waits for the condition (keys sent while the game loads are dropped).
    static void press(int code, String what, Callable<Boolean> cond) {
        key(code);
        waitFor(what, cond);
    }

    static void waitFor(String what, Callable<Boolean> cond) {
        waitFor(what, 10000, cond);
    }

    static void waitFor(String what, int ms, Callable<Boolean> cond) {
        long end = System.currentTimeMillis() + ms;
        try {
            // A null result counts as false. fail throws an Error, which passes the catch
            // unwrapped, while an exception from the condition ends the wait at once.
            while (!Boolean.TRUE.equals(cond.call())) {
                if (System.currentTimeMillis() > end)
                    fail("timed out waiting for " + what);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    // True once the game is running a list with the given flag (0x1000 language menu, 0x2000 sound prompt).
    static boolean showing(int flag) {
        TextList f = GameBase.focus;
        return GameBase.state == 2 && f != null && (f.flags & flag) != 0;
    }

    // Walks the main menu to the item with this label id and opens it; returns the list it opened.
    static TextList choose(int id) {
        TextList m = GameBase.mainMenu;
        int target = 0;
        for (int i = 0; i < m.items.size(); i++)
            if (((ListItem) m.items.elementAt(i)).intValue == id)
                target = i;
        // Makes at most 8 moves, each waiting for the selection to change. An id not in the menu
        // moves toward the first item.
        for (int i = 0; i < 8 && m.currentItem.intValue != id; i++) {
            ListItem c = m.currentItem;
            press(target < c.index ? UP : DOWN, "move to " + id, () -> m.currentItem != c);
        }
        press(FIRE, "open " + id, () -> GameBase.focus != null && GameBase.focus != m);
        return GameBase.focus;
    }

    // The list's lines joined without spaces (wrapping may split them anywhere).
    static String text(TextList list) {
        StringBuilder b = new StringBuilder();
        for (Object o : list.items) {
            String t = (String) get(o, "text");
            // Items with no text of their own are shown by their label id.
            b.append(t != null ? t : GameBase.texts[((ListItem) o).intValue]);
        }
        return strip(b.toString());
    }

    static String strip(String s) {
        return s.replace(" ", "");
    }

    static Object get(Object o, String field) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String softKey(TextList list, String side) {
        // The list's leftIcon or rightIcon field holds a text id.
        return GameBase.texts[(Integer) get(list, side + "Icon")];
    }
}
