/*
 * Plays a new game through the emulator's key input. JUnit runs the tests in name order, a_ to g_,
 * and each one starts from the game state the one before it left, so none of them can run alone or
 * out of order. Class setup starts the harness once and brings the game to the main menu. The
 * tests then play level one and finish it, play level two with the crate and the lift, pause, lose
 * and retry, restart to check saved progress, and ride the platform through level three. Play's
 * helpers press keys and wait on the static fields of GameLogic and GameBase, and pixel reads the
 * display image for one HUD check.
 */
import static org.junit.Assert.*;
import javax.microedition.lcdui.Image;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;

// A new game played at the keys through its three levels: moves, stomps, the crate, the lift, the platform, level
// ends, pause, losing and retrying, saved progress.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Runs once, so all seven tests share one running game that begins at the main menu.
     */
    @BeforeClass
    public static void start() {
        GameHarness.start();
        Play.toMainMenu();
    }

    /**
     * Reads one pixel of the emulator's current display image. getRGB gives ARGB, and the mask
     * drops the alpha byte so that checks compare 0xRRGGBB; an opaque 0xFFE02020 is returned as
     * 0xE02020.
     */
    private static int pixel(int x, int y) {
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void a_playTheFirstLevel() {
        Play.choose(0);
        // New game leads to the intro screen (mode 1). One FIRE moves on to the intro dialog (mode
        // 2), which must be the script in slotScript[0].
        Play.tap(Play.FIRE, "intro dialog", () -> GameLogic.mode == 2 && GameLogic.activeDialog == GameLogic.slotScript[0]);
        while (GameLogic.mode != 3)
            Play.hold(Play.FIRE, 150);
        Actor p = GameLogic.player;
        // UP starts a jump (state 1), and the hero must come back to standing (state 0).
        Play.tap(Play.UP, "jumps", () -> p.state == 1);
        GameHarness.waitFor("lands", () -> p.state == 0);
        Play.walkTo(120); // in the character's zone
        Play.tap(Play.FIRE, "the character speaks", () -> GameLogic.activeDialog == 105);
        Play.tap(Play.FIRE, "and stops", () -> GameLogic.activeDialog == -1);
        // The switch is seen through kind; Play's jump timing uses kind to pick a reach of 48 px
        // and 6 ticks for this hero.
        Play.tap(Play.RIGHT_SOFT, "second hero", () -> GameLogic.player.kind == 1);
        Play.stomp(Play.at(3)); // the floor enemy falls to his jump too
        Play.tap(Play.RIGHT_SOFT, "first hero", () -> GameLogic.player == p);
        assertEquals("hearts on the HUD", 0xE02020, pixel(25, 18));
        Play.walkTo(324); // the ladder
        Play.climb();
        // Positions are 16.16 fixed point, so 200 << 16 means 200 px.
        assertTrue("climbs", p.y < 200 << 16);
        GameHarness.waitFor("camera follows", () -> GameLogic.scrollOffsetY < 16);
        Play.stomp(Play.at(4)); // on the ledge
        Play.walkTo(580); // down to the floor
        Play.stomp(Play.at(5)); // standing still
        assertEquals(3, GameLogic.saveBuffer[1]);
    }

    @Test
    public void b_finishTheLevel() {
        // exit goes through the outro, and mode 6 follows it; the first level's result is recorded
        // as 1 and a score is kept.
        Play.exit();
        assertEquals(6, GameLogic.mode);
        assertEquals(1, GameScreen2.recordLevel);
        assertTrue(GameLogic.gameScores[0] > 0);
        // FIRE on the results screen starts level index 1 at its intro screen.
        Play.tap(Play.FIRE, "next level", () -> GameLogic.currentLevel == 1 && GameLogic.mode == 1);
    }

    @Test
    public void c_pushTheCrateAndTakeTheGems() {
        while (GameLogic.mode != 3)
            Play.hold(Play.FIRE, 150);
        // at finds actors by index slot and fails the test if the slot is missing.
        Actor p = GameLogic.player, crate = Play.at(3), lift = Play.at(11);
        Play.walkTo(180); // the ladder to the left ledge
        Play.climb();
        Play.walkTo(84);
        Play.walkTo(210);
        Play.keys().keyPressed(Play.RIGHT);
        // The crate blocks the hero when he is within 20 px of it and his dx drops to 0.
        GameHarness.waitFor("stopped by the crate", () -> crate.x - p.x <= 20 << 16 && p.dx == 0);
        Play.keys().keyReleased(Play.RIGHT);
        Play.tap(Play.FIRE, "grabbed", () -> p.state == 6);
        Play.keys().keyPressed(Play.RIGHT);
        // The crate is pushed while Right is held in the grab state, until it is at 350 px or
        // more.
        GameHarness.waitFor("pushed under the middle ledge", () -> crate.x >= 350 << 16);
        Play.keys().keyReleased(Play.RIGHT);
        Play.tap(Play.FIRE, "let go", () -> p.state != 6);
        Play.jumpOnto(crate);
        Play.tap(Play.UP, "on the middle ledge", () -> p.state == 0 && p.y < 220 << 16);
        Play.walkTo(400);
        Play.walkTo(520); // down to the floor
        Play.walkTo(588); // under the lift
        int[] y = {0};
        // y[0] keeps the lift's y from the last poll. The left operand is read before the
        // assignment stores the new value, so the check holds only once y shrinks between two
        // polls, and the lift is still below 252 px. The first poll compares against 0 and fails.
        // For example, 260 << 16 then 258 << 16 passes.
        GameHarness.waitFor("lift going up", 25000, () -> y[0] > (y[0] = lift.y) && lift.y > 252 << 16);
        Play.tap(Play.UP, "on the lift", () -> p.state == 0 && p.y < 260 << 16);
        // The lift's top stop must be exactly 118 px.
        GameHarness.waitFor("up", () -> lift.y == 118 << 16);
        Play.walkTo(700); // the high ledge
        assertEquals("every gem", GameLogic.saveBuffer[5], GameLogic.saveBuffer[2]);
        Play.walkTo(760);
        Play.exit();
    }

    @Test
    public void d_pauseAndResume() {
        // FIRE on level two's results starts level index 2.
        Play.tap(Play.FIRE, "third level", () -> GameLogic.currentLevel == 2 && GameLogic.mode == 1);
        while (GameLogic.mode != 3)
            Play.hold(Play.FIRE, 150);
        int x = GameLogic.player.x;
        Play.tap(Play.LEFT_SOFT, "pause menu", () -> GameBase.focus == GameBase.pauseMenu);
        Play.tap(Play.FIRE, "resumed", () -> GameBase.state == 3 && GameLogic.mode == 3);
        assertEquals(x, GameLogic.player.x);
        // Calling the canvas's hide and show hooks directly must bring the game back with the
        // pause menu focused.
        GameCanvas.instance.hideNotify();
        GameCanvas.instance.showNotify();
        GameHarness.waitFor("hiding pauses", () -> GameBase.focus == GameBase.pauseMenu);
        Play.tap(Play.FIRE, "resumed", () -> GameBase.state == 3);
    }

    @Test
    public void e_loseAndRetry() {
        Actor p = GameLogic.player, enemy = Play.at(3);
        int startX = p.x;
        // The direction is worked out again on every 150 ms step, so the hero keeps walking into
        // the enemy until mode 7.
        while (GameLogic.mode != 7) // walks into the enemy until the lives are gone
            Play.hold(enemy.x > p.x ? Play.RIGHT : Play.LEFT, 150);
        assertEquals(GameBase.texts[82], String.join(" ", GameScreen2.messageLines));
        // Left soft key retries: lives are reset to 6, and the hero is back within 40 px of where
        // he started.
        Play.tap(Play.LEFT_SOFT, "retry", () -> GameLogic.mode == 3);
        assertEquals(6, GameLogic.lives);
        assertEquals(startX, p.x, 40 << 16);
        // Quitting returns to the main menu, which f_ needs before it restarts.
        Play.quit();
    }

    @Test
    public void f_progressIsSavedAndContinued() {
        // Resetting step and state restarts the game's flow. recordLevel is cleared so that the
        // check below can pass only if the record is read back.
        GameBase.step = 0;
        GameBase.state = 0; // started again: the record is read back
        GameScreen2.recordLevel = 0;
        GameHarness.waitFor("sound prompt", () -> GameHarness.showing(0x2000));
        GameHarness.press(Play.RIGHT_SOFT, "main menu", () -> GameBase.focus == GameBase.mainMenu);
        assertEquals(2, GameScreen2.recordLevel);
        // With saved progress, the first menu item must carry 1, the Continue label, rather than
        // New game.
        assertEquals(1, ((ListItem) GameBase.mainMenu.items.elementAt(0)).intValue);
        Play.start(1);
        assertEquals(2, GameLogic.currentLevel);
    }

    @Test
    public void g_rideThePlatformToWinTheThirdLevel() {
        Actor p = GameLogic.player, platform = Play.at(6);
        Play.walkTo(84); // the ladder to the left ledge
        Play.climb();
        Play.walkTo(250);
        // Waits up to 25 s for the platform to reach the ledge at 294 px or less before stepping
        // on at 300.
        GameHarness.waitFor("platform at the ledge", 25000, () -> platform.x <= 294 << 16);
        Play.walkTo(300);
        // Rides until the platform is exactly at 590 px.
        GameHarness.waitFor("over to the right ledge", 15000, () -> platform.x == 590 << 16);
        Play.walkTo(632);
        Play.stomp(Play.at(5));
        Play.walkTo(780); // down to the floor
        Play.stomp(Play.at(4));
        Play.stomp(Play.at(3));
        Play.exit();
        Play.tap(Play.FIRE, "the camp next", () -> GameLogic.currentLevel == 3 && GameLogic.mode == 1);
        assertEquals(3, GameLogic.entryKind[3]);
    }
}
