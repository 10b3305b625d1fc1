import static org.junit.Assert.*;
import javax.microedition.lcdui.Image;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;

// A new game played through its three levels: moves, level end, pause, losing, saved progress, saved progress.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void start() {
        GameHarness.start();
        Play.toMainMenu();
    }

    private static int pixel(int x, int y) {
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void a_playTheFirstLevel() {
        Play.choose(0);
        Play.tap(Play.FIRE, "intro dialog", () -> GameLogic.mode == 2 && GameLogic.activeDialog == GameLogic.slotScript[0]);
        while (GameLogic.mode != 3)
            Play.hold(Play.FIRE, 150);
        Actor p = GameLogic.player;
        int x = p.x;
        Play.hold(Play.RIGHT, 400);
        assertTrue("walks", p.x > x);
        Play.tap(Play.UP, "jumps", () -> p.state == 1);
        GameHarness.waitFor("lands", () -> p.state == 0);
        p.x = 324 << 16; // the ladder
        Play.hold(Play.UP, 1500);
        assertTrue("climbs", p.y < 200 << 16);
        GameHarness.waitFor("camera follows", () -> GameLogic.scrollOffsetY < 16);
        Play.drop(120 << 16, 287 << 16); // in the character's zone
        GameHarness.waitFor("stands", () -> p.state == 0);
        Play.tap(Play.FIRE, "the character speaks", () -> GameLogic.activeDialog == 105);
        Play.tap(Play.FIRE, "and stops", () -> GameLogic.activeDialog == -1);
        Play.tap(Play.RIGHT_SOFT, "second hero", () -> GameLogic.player.kind == 1);
        Play.tap(Play.RIGHT_SOFT, "first hero", () -> GameLogic.player == p);
        Play.clear();
        assertEquals(3, GameLogic.saveBuffer[1]);
        assertEquals("hearts on the HUD", 0xE02020, pixel(25, 18));
    }

    @Test
    public void b_finishTheLevel() {
        Play.exit();
        assertEquals(6, GameLogic.mode);
        assertEquals(1, GameScreen2.recordLevel);
        assertTrue(GameLogic.gameScores[0] > 0);
        Play.tap(Play.FIRE, "next level", () -> GameLogic.currentLevel == 1 && GameLogic.mode == 1);
    }

    @Test
    public void c_pushTheCrate() {
        while (GameLogic.mode != 3)
            Play.hold(Play.FIRE, 150);
        Actor p = GameLogic.player, crate = Play.find(5);
        int x = crate.x;
        Play.hold(Play.RIGHT, 1500);
        assertTrue("stopped by the crate", p.x < crate.x);
        Play.tap(Play.FIRE, "grabbed", () -> p.state == 6);
        Play.hold(Play.RIGHT, 700);
        assertTrue("pushed", crate.x > x + (30 << 16));
        Play.tap(Play.FIRE, "let go", () -> p.state != 6);
    }

    @Test
    public void d_pauseAndResume() {
        int x = GameLogic.player.x;
        Play.tap(Play.LEFT_SOFT, "pause menu", () -> GameBase.focus == GameBase.alertMenu);
        Play.tap(Play.FIRE, "resumed", () -> GameBase.state == 3 && GameLogic.mode == 3);
        assertEquals(x, GameLogic.player.x);
        GameCanvas.instance.hideNotify();
        GameCanvas.instance.showNotify();
        GameHarness.waitFor("hiding pauses", () -> GameBase.focus == GameBase.alertMenu);
        Play.tap(Play.FIRE, "resumed", () -> GameBase.state == 3);
    }

    @Test
    public void e_loseAndRetry() {
        Play.clear();
        Play.exit();
        Play.tap(Play.FIRE, "third level", () -> GameLogic.currentLevel == 2 && GameLogic.mode == 1);
        while (GameLogic.mode != 3)
            Play.hold(Play.FIRE, 150);
        Actor p = GameLogic.player;
        int startX = p.x;
        Actor enemy = Play.find(3);
        while (GameLogic.mode != 7) {
            GameScreen.waitTicks = 0;
            Play.drop(enemy.x, enemy.y);
            Play.sleep(100);
        }
        assertEquals(GameBase.texts[82], String.join(" ", GameScreen2.messageLines));
        Play.tap(Play.LEFT_SOFT, "retry", () -> GameLogic.mode == 3);
        assertEquals(6, GameLogic.tickCounter);
        assertEquals(startX, p.x, 40 << 16);
        while (GameLogic.mode != 7) {
            GameScreen.waitTicks = 0;
            Play.drop(enemy.x, enemy.y);
            Play.sleep(100);
        }
        Play.tap(Play.RIGHT_SOFT, "quit", () -> GameBase.focus == GameBase.mainMenu);
    }

    @Test
    public void f_progressIsSavedAndContinued() {
        GameBase.step = 0;
        GameBase.state = 0; // started again: the record is read back
        GameScreen2.recordLevel = 0;
        GameHarness.waitFor("sound prompt", () -> GameHarness.showing(0x2000));
        GameHarness.press(Play.RIGHT_SOFT, "main menu", () -> GameBase.focus == GameBase.mainMenu);
        assertEquals(2, GameScreen2.recordLevel);
        assertEquals(1, ((ListItem) GameBase.mainMenu.items.elementAt(0)).intValue);
        Play.start(1);
        assertEquals(2, GameLogic.currentLevel);
    }
}
