/*
 * Checks cheat codes typed as key strings: a code only works off the main menu, and a code typed
 * during play changes lives or opens the debug menu, which is then walked with the arrow keys. The
 * tests share one running game started once in start(), and the name order makes b_ run before c_,
 * so each test begins where the one before it left the game.
 */
import static org.junit.Assert.*;
import org.junit.*;
import org.junit.runners.MethodSorters;

// Cheat mode and the debug menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
    @BeforeClass
    public static void start() {
        GameHarness.start();
        Play.toMainMenu();
    }

    private static void type(String code) {
        for (char c : code.toCharArray())
            GameHarness.key(c);
    }

    @Test
    public void b_codeTurnsCheatModeOnOutsideTheMainMenu() {
        // Typed on the main menu, the code must not turn cheat mode on.
        type("#000*");
        assertFalse("not on the main menu", GameBase.instance.cheatMode);
        GameHarness.choose(2);
        type("#000*");
        GameHarness.waitFor("cheat mode", () -> GameBase.instance.cheatMode && GameScreen2.cheatIndicator);
        GameHarness.press(Play.RIGHT_SOFT, "main menu", () -> GameBase.focus == GameBase.mainMenu);
    }

    @Test
    public void c_debugMenuDuringPlay() {
        Play.start(0);
        GameLogic.lives = 1;
        // This code raises the lives from 1 to 6, so the wait checks for exactly 6.
        type("#53*");
        GameHarness.waitFor("lives by code", () -> GameLogic.lives == 6);
        type("#77*");
        GameHarness.waitFor("debug menu", () -> GameLogic.mode == 8);
        GameLogic.lives = 1;
        // Five steps down move the selection to the entry that adds lives.
        for (int i = 0; i < 5; i++)
            Play.hold(Play.DOWN, 150);
        Play.tap(Play.FIRE, "lives +6", () -> GameLogic.lives == 6);
        for (int i = 0; i < 5; i++)
            Play.hold(Play.UP, 150);
        Play.hold(Play.FIRE, 150); // go to level
        Play.hold(Play.DOWN, 150);
        Play.tap(Play.FIRE, "second level", () -> GameLogic.currentLevel == 1 && GameLogic.mode == 1);
        // Fire is pressed until the level has loaded and play resumes in mode 3.
        while (GameLogic.mode != 3)
            Play.hold(Play.FIRE, 150);
        type("#77*");
        GameHarness.waitFor("debug menu", () -> GameLogic.mode == 8);
        // The right soft key closes the debug menu and returns to play.
        Play.tap(Play.RIGHT_SOFT, "left", () -> GameLogic.mode == 3);
    }
}
