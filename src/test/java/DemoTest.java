/*
 * Plays the game under a demo JAD and checks each demo limit in turn. The tests run in name order
 * and share the game's static state, so each one starts where the previous one left off. Test a
 * starts and ends on the main menu. Test b plays into the second level until the demo screen
 * appears and answering Yes ends the MIDlet. Test c restarts it and expects the demo screen
 * straight away. Test d checks the buy address and ends the program again.
 */
import static org.junit.Assert.*;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

// Demo mode (JAD Demo: ON): marked on the menus, play stops before the third level, then only the buy screen is left.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {
    @BeforeClass
    public static void start() {
        // The empty string appends no lines to the demo JAD.
        GameHarness.start("/demo.jad", "");
        Play.toMainMenu();
    }

    @Test
    public void a_demoIsShownInAbout() {
        assertTrue(GameBase.demoMode);
        // Text is compared with spaces stripped, so the prefix still matches however the lines
        // wrap.
        assertTrue(GameHarness.text(GameHarness.choose(4)).startsWith("DEMO"));
        // Returns to the main menu, where the next test starts.
        GameHarness.press(Play.RIGHT_SOFT, "main menu", () -> GameBase.focus == GameBase.mainMenu);
    }

    @Test
    public void b_playStopsBeforeTheThirdLevel() {
        Play.start(0);
        Play.clear();
        Play.exit();
        // Waits for the second level's intro: currentLevel counts from 0, and mode 1 is the state
        // the FIRE taps leave.
        Play.tap(Play.FIRE, "second level", () -> GameLogic.currentLevel == 1 && GameLogic.mode == 1);
        // Holding FIRE again and again moves past the intro screens until play (mode 3) starts.
        while (GameLogic.mode != 3)
            Play.hold(Play.FIRE, 150);
        Play.clear();
        // Positions are 16.16 fixed point, so 900 << 16 is pixel 900.
        Play.drop(900 << 16, 287 << 16);
        // Flag 0x2000 is the one the harness also checks for the sound prompt.
        GameHarness.waitFor("demo screen", () -> GameBase.state == 2 && GameBase.focus != null && (GameBase.focus.flags & 0x2000) != 0);
        assertEquals(GameHarness.strip(GameBase.demoMessages[0]), GameHarness.text(GameBase.focus));
        // Settings slot 6 reads 1 after the demo screen has been reached.
        assertEquals(1, GameBase.settings[6]);
        GameHarness.press(Play.LEFT_SOFT, "Yes ends", () -> MIDletBridge.getCurrentMIDlet() != PlatformMIDlet.instance);
    }

    @Test
    public void c_nextStartShowsOnlyTheDemoScreen() {
        // The static fields are cleared so the wait below cannot match a list left over from the
        // ended run.
        GameBase.focus = null;
        GameBase.step = 0;
        GameBase.state = 0;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true); // started again
        GameHarness.waitFor("demo screen", () -> GameBase.state == 2 && GameBase.focus != null
                && GameHarness.text(GameBase.focus).equals(GameHarness.strip(GameBase.demoMessages[0])));
    }

    @Test
    public void d_yesOpensTheBuyLinkAndEnds() {
        assertEquals("http://localhost/program/buy", GameBase.buyURL);
        GameHarness.press(Play.LEFT_SOFT, "ended", () -> MIDletBridge.getCurrentMIDlet() != PlatformMIDlet.instance);
    }
}
