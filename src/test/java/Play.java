import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// Drives a level: keys held long enough for a frame to see them, and the moves a player makes.
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void hold(int code, int ms) {
        keys().keyPressed(code);
        sleep(ms);
        keys().keyReleased(code);
        // The gap after release lets the next press count as a new one.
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
            // An interrupt becomes a test failure, not a silent short wait.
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
        // One DOWN at a time, each waited on until the current item changes, so no press is
        // counted twice.
        while (m.currentItem.intValue != labelId) {
            ListItem c = m.currentItem;
            GameHarness.press(DOWN, "next item", () -> m.currentItem != c);
        }
        // State 3 with mode 1 is the level's intro screen.
        GameHarness.press(FIRE, "intro screen", () -> GameBase.state == 3 && GameLogic.mode == 1);
    }

    // Chooses the item, then goes through the intro screen and dialog to play.
    static void start(int labelId) {
        choose(labelId);
        // FIRE goes on being held until mode 3, which is play.
        while (GameLogic.mode != 3)
            hold(FIRE, 150);
    }

    static Actor find(int type) {
        for (Actor a : GameLogic.baseScript.objects)
            if (a.type == type && a.state != -1 && a.state != 1)
                return a;
        return null;
    }

    // Puts the player at a spot, falling (for the tests that are not about playing a level).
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
            // Positions are 16.16 fixed point: this drops the player 40 px above the enemy.
            drop(enemy.x, enemy.y - (40 << 16));
            GameHarness.waitFor("enemy defeated", () -> enemy.state == 1 || enemy.state == -1);
        }
        // find runs again each time, so the loop ends only when no enemy of type 3 or item of type
        // 4 or 7 is left.
        for (Actor i; (i = find(4)) != null || (i = find(7)) != null;) {
            Actor item = i;
            drop(item.x, item.y);
            GameHarness.waitFor("item taken", () -> item.state == 1 || item.state == -1);
        }
    }

    static Actor at(int slot) {
        for (Actor a : GameLogic.baseScript.objects)
            if (a.index == slot)
                return a;
        // The failure names the slot that no actor has.
        throw new AssertionError(slot);
    }

    static DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess(PlatformMIDlet.instance).getDisplayAccess();
    }

    // Walks the hero to x with the arrow held, then lets go and waits until he stands.
    static void walkTo(int x) {
        Actor p = GameLogic.player;
        int key = x > p.x >> 16 ? RIGHT : LEFT;
        keys().keyPressed(key);
        // The hero does not stop on the exact pixel, so within 4 px is enough. Leaving play also
        // ends the wait.
        GameHarness.waitFor("at " + x, () -> (key == RIGHT ? p.x >> 16 >= x - 4 : p.x >> 16 <= x + 4) || GameLogic.mode != 3);
        keys().keyReleased(key);
        stand();
    }

    static void stand() {
        // The wait gives a frame time to see the release before state 0, standing, is awaited.
        sleep(150);
        GameHarness.waitFor("stands", () -> GameLogic.player.state == 0 || GameLogic.mode != 3);
    }

    // Climbs the ladder the hero stands at, with Up held until he is off it at its top.
    static void climb() {
        Actor p = GameLogic.player;
        keys().keyPressed(UP);
        GameHarness.waitFor("climbing", () -> p.state == 3);
        GameHarness.waitFor("at the top", () -> p.state != 3);
        keys().keyReleased(UP);
        stand();
    }

    // Jumps so as to come down on the actor: on a floor enemy's top 10 frames after a standing jump (6 for the second
    // hero), 9 after a running jump (arrow and Up held), 63 px on (48 for the second hero). An enemy walking towards the
    // hero meets a standing jump; one that stands or walks away is run at from as far as the jump goes, less its way.
    static void jumpOnto(Actor a) {
        Actor p = GameLogic.player;
        int reach = p.kind == 0 ? 63 : 48;
        if (toward(a, p)) {
            int ticks = p.kind == 0 ? 10 : 6;
            // The enemy's way in the jump's frames plus 3 px. At speed 2 the first hero waits for
            // a gap of 2·10+3 = 23 px.
            GameHarness.waitFor("in reach", () -> !toward(a, p) || Math.abs(a.x - p.x) >> 16 <= a.speed * ticks + 3);
            // The enemy turned away, so there is no jump this time.
            if (!toward(a, p))
                return;
        } else {
            // A walking enemy moves on during a running jump. At speed 2 the first hero starts 63
            // − 2·9 = 45 px off.
            int key = a.x > p.x ? RIGHT : LEFT, far = reach - (a.state == 4 ? a.speed * (p.kind == 0 ? 9 : 6) : 0);
            // Only a standing enemy that is too close is walked away from, 20 px past the start
            // distance.
            if (a.state != 4 && Math.abs(a.x - p.x) >> 16 < far)
                walkTo((a.x >> 16) + (key == RIGHT ? -far - 20 : far + 20));
            // An enemy walking away widens the gap, so the wait is long.
            GameHarness.waitFor("far enough", 25000, () -> toward(a, p) || Math.abs(a.x - p.x) >> 16 >= far - 6);
            keys().keyPressed(key);
            GameHarness.waitFor("in reach", () -> toward(a, p) || Math.abs(a.x - p.x) >> 16 <= far + 6);
            if (toward(a, p)) { // it turned
                keys().keyReleased(key);
                stand();
                return;
            }
        }
        // Up with the arrow still held makes a running jump. Without the arrow it is a standing
        // one.
        keys().keyPressed(UP);
        GameHarness.waitFor("in the air", () -> p.state != 0);
        GameHarness.waitFor("down", () -> p.state == 0 || a.state == 1 || a.state == -1);
        keys().keyReleased(UP);
        stand();
    }

    static boolean toward(Actor a, Actor p) {
        // Walking (state 4) and facing the hero: facing 0 when it is left of him, any other facing
        // when it is right.
        return a.state == 4 && a.x < p.x == (a.sprite.facing == 0);
    }

    // Jumps on the enemy until it falls.
    static void stomp(Actor e) {
        // Gives up after 30 s. It stops early if the level ends or is lost.
        for (long end = System.currentTimeMillis() + 30000; e.state != 1 && e.state != -1 && GameLogic.mode == 3; ) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("enemy " + e.index + " still stands");
            jumpOnto(e);
        }
    }

    // Quits play through the pause menu.
    static void quit() {
        tap(LEFT_SOFT, "pause menu", () -> GameBase.focus == GameBase.pauseMenu);
        // The quit item of the pause menu has label id 10.
        tap(DOWN, "quit item", () -> GameBase.pauseMenu.currentItem.intValue == 10);
        tap(FIRE, "main menu", () -> GameBase.focus == GameBase.mainMenu);
    }

    // Walks into the zone whose script waits for the goal (op 12) and goes through the outro to the results.
    static void exit() {
        int[] b = GameLogic.baseScript.hitBoxes;
        int cell = GameLogic.baseScript.cellSize;
        // hitBoxes come in groups of 5 ints. The fifth int shifted right by 8 picks the box's
        // script, and that script's element 4 is checked for op 12.
        for (int i = 0; i < b.length; i += 5)
            if (GameLogic.baseScript.scripts[b[i + 4] >>> 8][4] == 12 && GameLogic.mode == 3)
                walkTo(b[i] * cell + cell);
        GameHarness.waitFor("outro", () -> GameLogic.mode == 5);
        // FIRE is held until the outro (mode 5) gives way to the results.
        while (GameLogic.mode == 5)
            hold(FIRE, 150);
    }
}
