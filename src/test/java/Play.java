import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// Drives a level: keys held long enough for a frame to see them, and the moves a player makes.
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void hold(int code, int ms) {
        DisplayAccess d = MIDletBridge.getMIDletAccess(PlatformMIDlet.instance).getDisplayAccess();
        d.keyPressed(code);
        sleep(ms);
        d.keyReleased(code);
        sleep(100);
    }

    static void tap(int code, String what, java.util.concurrent.Callable<Boolean> cond) {
        hold(code, 150);
        GameHarness.waitFor(what, cond);
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // From the sound prompt on a fresh start: English, sound off.
    static void toMainMenu() {
        GameHarness.waitFor("language menu", () -> GameHarness.showing(0x1000));
        GameHarness.press(FIRE, "sound prompt", () -> GameHarness.showing(0x2000));
        GameHarness.press(RIGHT_SOFT, "main menu", () -> GameBase.focus == GameBase.mainMenu);
    }

    // Chooses New game (0) or Continue (1) on the main menu; the level's intro screen follows.
    static void choose(int labelId) {
        TextList m = GameBase.mainMenu;
        while (m.currentItem.intValue != labelId) {
            ListItem c = m.currentItem;
            GameHarness.press(DOWN, "next item", () -> m.currentItem != c);
        }
        GameHarness.press(FIRE, "intro screen", () -> GameBase.state == 3 && GameLogic.mode == 1);
    }

    // Chooses the item, then goes through the intro screen and dialog to play.
    static void start(int labelId) {
        choose(labelId);
        while (GameLogic.mode != 3)
            hold(FIRE, 150);
    }

    static Actor find(int type) {
        for (Actor a : GameLogic.baseScript.objects)
            if (a.type == type && a.state != -1 && a.state != 1)
                return a;
        return null;
    }

    // Puts the player at a spot, falling.
    static void drop(int x, int y) {
        Actor p = GameLogic.player;
        p.x = x;
        p.y = y;
        p.dy = 0;
        p.state = 2;
    }

    // Defeats every enemy by falling on it, and takes every item by touching it.
    static void clear() {
        for (Actor e; (e = find(3)) != null;) {
            Actor enemy = e;
            drop(enemy.x, enemy.y - (40 << 16));
            GameHarness.waitFor("enemy defeated", () -> enemy.state == 1 || enemy.state == -1);
        }
        for (Actor i; (i = find(4)) != null || (i = find(7)) != null;) {
            Actor item = i;
            drop(item.x, item.y);
            GameHarness.waitFor("item taken", () -> item.state == 1 || item.state == -1);
        }
    }

    // Walks into the zone whose script waits for the goal (op 12) and goes through the outro to the results.
    static void exit() {
        int[] b = GameLogic.baseScript.hitBoxes;
        int cell = GameLogic.baseScript.cellSize;
        for (int i = 0; i < b.length; i += 5)
            if (GameLogic.baseScript.animations[b[i + 4] >>> 8][4] == 12)
                drop((b[i] * cell + cell / 2) << 16, ((b[i + 1] + b[i + 3]) * cell - 1) << 16);
        GameHarness.waitFor("outro", () -> GameLogic.mode == 5);
        while (GameLogic.mode == 5)
            hold(FIRE, 150);
    }
}
