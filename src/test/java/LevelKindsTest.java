import static org.junit.Assert.*;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Image;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;

// Levels 4 to 7 (kinds 3, 4, 5, 6): each won at the keys, to the game's end;
// then the rules that differ per kind: damage, throws, health bars.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelKindsTest {
    /**
     * The tests run in name order on one game: a to d play levels 4 to 7 through to the main menu,
     * then e to g jump back with enter.
     */
    @BeforeClass
    public static void start() {
        GameHarness.start();
        Play.toMainMenu();
    }

    static void until(String what, BooleanSupplier c) {
        long end = System.currentTimeMillis() + 40000;
        while (!c.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Play.sleep(10);
        }
    }

    // From the main menu or a level's intro screen: to level n (as the debug menu's "go to level"), then play.
    static void enter(int n) {
        // Recovers from wherever an earlier test stopped: mode 7 is left with the right soft key,
        // and any other state 3 except the intro is quit.
        if (GameLogic.mode == 7)
            Play.tap(Play.RIGHT_SOFT, "quit", () -> GameBase.focus == GameBase.mainMenu);
        if (GameBase.state == 3 && GameLogic.mode != 1)
            Play.quit(); // after a failed test
        if (GameBase.focus == GameBase.mainMenu)
            Play.choose(0);
        until("intro", () -> (GameLogic.mode == 1 || GameLogic.mode == 2) && GameBase.state == 3);
        if (GameLogic.currentLevel != n) {
            TileMap old = GameLogic.baseScript;
            // Clears the level state before the reload, as startGame does.
            GameLogic.currentLevel = n;
            ChunkDecoder.fill(GameLogic.saveBuffer, 0);
            GameBase.instance.restartLevel();
            // The new baseScript tells the reloaded level apart from the intro already shown.
            until("level " + n, () -> GameLogic.baseScript != old && GameLogic.mode == 1 && GameBase.state == 3);
        }
        while (GameLogic.mode != 3)
            Play.hold(Play.FIRE, 150);
    }

    // Presses the key again while the condition fails: a press and release between two frames is not seen.
    static void press(int key, BooleanSupplier done) {
        // Each try holds the key for 150 ms, then waits up to 600 ms for its effect.
        for (long end = System.currentTimeMillis() + 40000; !done.getAsBoolean(); ) {
            assertTrue("no effect of key " + key, System.currentTimeMillis() < end);
            Play.hold(key, 150);
            for (int i = 0; i < 30 && !done.getAsBoolean(); i++)
                Play.sleep(20);
        }
    }

    // Past the results screen (the key is read by a frame).
    static void confirm(BooleanSupplier done) {
        until("results", () -> GameLogic.mode == 6);
        while (GameLogic.mode == 6 && GameBase.state == 3)
            Play.hold(Play.FIRE, 150);
        until("after the results", done);
    }

    static void put(Actor a, int x, int y) {
        // Positions are 16.16 fixed point.
        a.x = x << 16;
        a.y = y << 16;
    }

    // Through the outro and the results to the next level's intro screen.
    static void next(int level) {
        until("outro", () -> GameLogic.mode == 5);
        while (GameLogic.mode == 5)
            Play.hold(Play.FIRE, 150);
        confirm(() -> GameLogic.currentLevel == level && GameLogic.mode == 1);
    }

    // Pixels of the screen's row y, from x0 to x1, of one of the colours.
    static int count(int y, int x0, int x1, int... colours) {
        // Gives the game time to draw a frame before the display is read.
        Play.sleep(200);
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] rgb = new int[x1 - x0];
        screen.getRGB(rgb, 0, rgb.length, x0, y, rgb.length, 1);
        int n = 0;
        for (int c : rgb)
            for (int k : colours)
                n += (c & 0xffffff) == k ? 1 : 0;
        return n;
    }

    // The boss's health bar (kinds 5 and 6), once it shows steadily.
    static int topBar(BooleanSupplier steady) {
        until("bar shown", steady);
        // Counts row 14 from x 96 to 144, taking the first row's colour of whichever of the three
        // sets is drawn.
        return count(14, 96, 144, GameScreen2.fullFrames[0], GameScreen2.midFrames[0], GameScreen2.lowFrames[0]);
    }

    // Waits in the camp; a guard's touch ends it.
    static void playing(String what, BooleanSupplier c) {
        until(what, () -> c.getAsBoolean() || GameLogic.mode != 3);
        // Stopping on any mode change and then checking it tells a catch apart from a timeout.
        assertEquals("caught before " + what, 3, GameLogic.mode);
    }

    static void walk(int x) {
        Play.keys().keyPressed(Play.RIGHT);
        playing("at x " + x, () -> GameLogic.player.x >> 16 >= x);
        Play.keys().keyReleased(Play.RIGHT);
    }

    // At the keys, as the camp's dialogs say: the hero follows the guard while it walks away, 60 px behind; when
    // it turns back, holds Return (a 12 px lunge) until the guard walks into the hero and is stunned.
    static void stun(Actor guard) {
        Actor p = GameLogic.player;
        playing("guard walks away", () -> guard.sprite.facing == 0);
        boolean walking = false;
        for (long end = System.currentTimeMillis() + 40000; guard.sprite.facing == 0; ) {
            assertTrue("guard turns back", System.currentTimeMillis() < end);
            assertEquals("caught", 3, GameLogic.mode);
            // The shift applies after the subtraction, so this is the gap in whole pixels.
            boolean far = (guard.x - p.x >> 16) > 60;
            if (far && !walking)
                Play.keys().keyPressed(Play.RIGHT);
            else if (!far && walking)
                Play.keys().keyReleased(Play.RIGHT);
            walking = far;
            Play.sleep(5);
        }
        if (walking)
            Play.keys().keyReleased(Play.RIGHT);
        Play.keys().keyPressed(Play.FIRE);
        playing("guard stunned", () -> guard.state == 6);
        Play.keys().keyReleased(Play.FIRE);
    }

    @Test
    public void a_stunAGuardAndPassToCrossTheCamp() {
        enter(3);
        Actor p = GameLogic.player;
        stun(Play.at(2));
        walk(674); // over the planks, short of the last guard's reach
        assertEquals("did not fall", 216, p.y >> 16);
        for (int k = 5; k <= 10; k++)
            assertNotEquals("plank " + k + " crumbles", 0, Play.at(k).sprite.animId);
        playing("planks gone", () -> Play.at(10).state == -1);
        stun(Play.at(4));
        Play.keys().keyPressed(Play.RIGHT);
        until("at the gate", () -> GameLogic.mode != 3);
        Play.keys().keyReleased(Play.RIGHT);
        assertEquals("at the gate", 5, GameLogic.mode);
        next(4);
    }

    @Test
    public void b_strikesWearTheTrollOut() {
        enter(4);
        Actor troll = Play.at(1), p = GameLogic.player;
        // Row 6 of each strength icon holds w pixels of 0xE03060, so the count is the number of
        // icons times w. end lies 6 icon widths past 96.
        int w = GameBase.images[10].image.getWidth(), end = 96 + 4 * w * 3 / 2;
        assertEquals("strength icons", 4 * w, count(6, 96, end, 0xE03060));
        for (int strength = 4; strength > 0; strength--) {
            short[] strike = GameLogic.baseScript.scripts[1]; // its pc sits at its end while it waits
            // strike[0] is that pc, so strike.length means the script is waiting.
            until("troll comes in reach, strike ready", () -> troll.state == 8 && strike[0] != strike.length
                    && Math.abs(troll.x - p.x) >> 16 <= 36);
            // A copy the lambda can capture.
            int s = strength;
            press(Play.FIRE, () -> troll.value == s - 1);
            assertEquals("it throws a stone", 0, Play.at(2).state);
            if (troll.value > 0) {
                assertEquals("icons", troll.value * w, count(6, 96, end, 0xE03060));
                // Moves 150 px past the troll on its far side, kept within 40 to 440.
                Play.walkTo(Math.max(40, Math.min(440, (troll.x >> 16) + (p.x < troll.x ? 150 : -150)))); // past it while it reels
            }
        }
        next(5);
    }

    // How far the golem is from the hatch while it walks there or strikes under it.
    static int toHatch(Actor golem) {
        int x = golem.x >> 16;
        boolean striking = golem.state == 2 && golem.sprite.animId == 3 && Math.abs(x - 330) <= 6;
        // && binds before ||. The second test holds when the side of 330 the golem is on matches
        // its facing; 999 means neither case applies.
        return striking || golem.state == 4 && x < 330 == (golem.sprite.facing == 0) ? Math.abs(x - 330) : 999;
    }

    @Test
    public void c_cratesDroppedOnTheGolem() {
        enter(5);
        Actor golem = Play.at(2), crate = Play.at(4);
        BooleanSupplier steady = () -> golem.sprite.animId != 2;
        // The full bar is 32 px. The check below expects value * 32 / 6, so 4 health gives 21 px.
        assertEquals("full bar", 32, topBar(steady));
        Play.walkTo(108); // the ladder to the ledge
        Play.climb();
        Play.walkTo(200); // away from the lever
        // Each crate takes 2 of the 6 health.
        for (int health = 6; health > 0; health -= 2) {
            until("golem on its way to the hatch", () -> crate.state == -1 && toHatch(golem) <= 60);
            Play.walkTo(288); // the lever
            until("golem under the hatch", () -> toHatch(golem) <= 12);
            press(Play.FIRE, () -> crate.state != -1);
            Play.walkTo(200);
            int h = health;
            until("hit", () -> golem.value == h - 2);
            assertNotEquals("the crate breaks", 0, crate.state);
            if (golem.value > 0)
                assertEquals("bar", golem.value * 32 / 6, topBar(steady));
        }
        next(6);
    }

    @Test
    public void d_shootTheWitchToEndTheGame() {
        enter(6);
        Actor sight = GameLogic.player, witch = Play.at(1);
        assertEquals("a sight", 4, sight.state);
        int x = sight.x;
        Play.hold(Play.LEFT, 300);
        assertTrue("moved by the arrows", sight.x < x - (10 << 16));
        assertEquals(32, topBar(() -> Play.at(3).state == -1));
        assertEquals("villagers' bar", 120, count(314, 40, 200, GameScreen2.healthFrames[0]));
        // At the keys only: the arrows bring the sight onto her, Return shoots once the sight is ready.
        for (long end = System.currentTimeMillis() + 20000; witch.value > 0; ) {
            assertTrue("she took the villagers first", GameLogic.mode == 3 && System.currentTimeMillis() < end);
            // Gaps over 40 px get longer holds.
            int dx = witch.x - sight.x >> 16, dy = (witch.y - sight.y >> 16) - 6, far = 40;
            if (Math.abs(dx) > 10)
                Play.hold(dx < 0 ? Play.LEFT : Play.RIGHT, Math.abs(dx) > far ? 150 : 80);
            else if (Math.abs(dy) > 10)
                Play.hold(dy < 0 ? Play.UP : Play.DOWN, Math.abs(dy) > far ? 150 : 80);
            else if (GameLogic.playerSprite.animId == 0)
                Play.hold(Play.FIRE, 150);
            else
                Play.sleep(20);
        }
        assertTrue("villagers saved", GameLogic.saveBuffer[2] < GameLogic.saveBuffer[5]);
        until("outro", () -> GameLogic.mode == 5);
        assertEquals(155, GameLogic.activeDialog);
        while (GameLogic.mode == 5)
            Play.hold(Play.FIRE, 150);
        confirm(() -> GameBase.focus == GameBase.mainMenu);
        assertEquals("progress cleared", 0, GameScreen2.recordLevel);
    }

    @Test
    public void e_oneTouchEndsTheCampATrollTouchCostsALife() {
        enter(3);
        Actor guard = Play.at(2);
        // Dropped 40 px above the guard, landing on it still ends the camp.
        Play.drop(guard.x, guard.y - (40 << 16));
        until("caught", () -> GameLogic.mode == 7);
        assertEquals(0, GameLogic.lives);
        assertEquals("not stomped", 1, guard.value);
        Play.tap(Play.LEFT_SOFT, "level again", () -> GameLogic.mode == 1 && GameLogic.saveBuffer[12] == 3);
        enter(4);
        Actor troll = Play.at(1);
        // The troll's first touch costs one of six lives, and it keeps all 4 strength.
        until("touched", () -> GameLogic.lives == 5);
        assertEquals(2, troll.state);
        assertEquals(4, troll.sprite.animId);
        assertEquals(4, troll.value);
        until("caught six times", () -> GameLogic.mode == 7);
        Play.tap(Play.RIGHT_SOFT, "quit", () -> GameBase.focus == GameBase.mainMenu);
    }

    @Test
    public void f_golemStonesHitTheLeverAndItsGuardWastesACrate() {
        enter(5);
        Actor golem = Play.at(2), stone = Play.at(3), crate = Play.at(4);
        Play.walkTo(108); // up to the lever
        Play.climb();
        Play.walkTo(288);
        until("stone lands", () -> stone.state == 7);
        // Within 2 px in x and 4 px in y.
        assertEquals("at the lever zone's bottom centre", 288, stone.x >> 16, 2);
        assertEquals(166, stone.y >> 16, 4);
        until("stone gone", () -> stone.state == -1);
        assertEquals("hurt by its last frame", 5, GameLogic.lives);
        Play.walkTo(200);
        until("golem guards", () -> golem.sprite.animId == 5 && golem.sprite.getFrame() == 0);
        // Placed 30 px above the guarding golem with no fall speed; state 0 makes it fall.
        put(crate, golem.x >> 16, (golem.y >> 16) - 30);
        crate.dy = 0;
        crate.state = 0;
        until("crate broken", () -> crate.state == 1 || crate.state == -1);
        assertEquals("guarded", 6, golem.value);
        Play.quit();
    }

    @Test
    public void g_witchTakesTheVillagersAndTheGame() {
        enter(6);
        Actor spell = Play.at(2), first = Play.at(4);
        until("spell thrown", () -> spell.state == 3);
        assertEquals("at the first villager", 4, spell.value);
        until("taken", () -> first.type == 0);
        assertEquals(10, GameLogic.saveBuffer[2]);
        assertEquals(80, count(314, 40, 200, GameScreen2.healthFrames[0]));
        until("all taken", () -> GameLogic.mode == 7);
        // The lines are texts[82] wrapped at spaces, so joining them with single spaces gives it
        // back.
        assertEquals(GameBase.texts[82], String.join(" ", GameScreen2.messageLines));
        Play.tap(Play.RIGHT_SOFT, "quit", () -> GameBase.focus == GameBase.mainMenu);
    }
}
