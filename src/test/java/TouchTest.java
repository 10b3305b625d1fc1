/*
 * Drives the game with emulator pointer events instead of keys. The tests run in name order, each
 * one starting where the previous one stopped. Class setup starts the harness, reaches the main
 * menu and keeps the DisplayAccess for pointer calls. The tests cover a tap on a menu item, a drag
 * through a list, the direction flags set by touches at offsets around the hero, a held touch that
 * is moved, and a tap on the hero during a talk.
 */
import static org.junit.Assert.*;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// Touch: a tap chooses a menu item, a drag moves through a list, taps around the hero move him, a tap on him goes
// on with a talk.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {
    /**
     * Shared by every test; it is set once in class setup.
     */
    static DisplayAccess screen;

    @BeforeClass
    public static void start() {
        GameHarness.start();
        Play.toMainMenu();
        screen = MIDletBridge.getMIDletAccess(PlatformMIDlet.instance).getDisplayAccess();
    }

    /**
     * Press, hold for 150 ms, and release at the same point, so that a frame sees the touch.
     */
    private static void tap(int x, int y) {
        screen.pointerPressed(x, y);
        Play.sleep(150);
        screen.pointerReleased(x, y);
    }

    @Test
    public void a_tapChoosesAMenuItem() {
        ListItem help = (ListItem) GameBase.mainMenu.items.elementAt(2);
        // Item bounds are known only after the menu has been drawn, so the test waits for a width
        // before tapping the item's centre.
        GameHarness.waitFor("drawn", () -> help.w > 0);
        tap(help.x + help.w / 2, help.y + help.h / 2);
        GameHarness.waitFor("help", () -> GameBase.focus != GameBase.mainMenu && GameBase.focus.items.size() > 3);
    }

    @Test
    public void b_dragMovesThroughAList() {
        GameHarness.press(Play.RIGHT_SOFT, "main menu", () -> GameBase.focus == GameBase.mainMenu);
        TextList options = GameHarness.choose(2);
        // Dragging 50 px up moves the current item to the one carrying 8, and dragging back down
        // returns it to 6.
        screen.pointerPressed(120, 200);
        screen.pointerDragged(120, 150);
        GameHarness.waitFor("next line", () -> options.currentItem.intValue == 8);
        screen.pointerDragged(120, 200);
        GameHarness.waitFor("back up", () -> options.currentItem.intValue == 6);
        GameHarness.press(Play.RIGHT_SOFT, "main menu", () -> GameBase.focus == GameBase.mainMenu);
    }

    @Test
    public void c_tapsAroundTheHeroGiveDirections() {
        Play.start(0);
        // Each row is {dx, dy, expected flag}, an offset from a point half the sprite's height
        // above the hero's y. {60, 0, 8} is right of him and {0, 0, 2} is on him; a diagonal such
        // as {45, 45} must set its own flag.
        int[][] taps = {{60, 0, 8}, {-60, 0, 4}, {0, 60, 0x20}, {45, 45, 0x200}, {-45, 45, 0x100}, {0, 0, 2},
            {0, -60, 0x10}, {45, -45, 0x80}, {-45, -45, 0x40}};
        for (int[] t : taps) {
            Actor p = GameLogic.player;
            GameHarness.waitFor("standing", () -> p.state == 0);
            // World x in 16.16 is shifted to pixels, and the scroll is subtracted to give screen
            // coordinates.
            int x = (p.x >> 16) - GameLogic.scrollOffsetX + t[0];
            int y = (p.y >> 16) - GameLogic.scrollOffsetY - GameLogic.playerSprite.getHeight() / 2 + t[1];
            screen.pointerPressed(x, y);
            GameHarness.waitFor("direction " + t[2], () -> (GameLogic.keyFlags & t[2]) != 0);
            screen.pointerReleased(x, y);
            // Releasing must clear every direction flag before the next row.
            GameHarness.waitFor("released", () -> GameLogic.keyFlags == 0);
        }
    }

    @Test
    public void d_aHeldTouchIsReadAgainWhereItMoves() {
        Actor p = GameLogic.player;
        // Puts the hero back at a known spot, so the held touch starts from fixed screen
        // coordinates.
        Play.drop(160 << 16, 287 << 16);
        Play.hold(Play.FIRE, 150); // ends a talk that a tap above may have started
        GameHarness.waitFor("standing", () -> p.state == 0 && GameLogic.activeDialog == -1);
        int y = (p.y >> 16) - GameLogic.scrollOffsetY - 12;
        // The press 80 px to the left sets the left flag (4). Dragging to 80 px right, without
        // releasing, must switch the flag to right (8).
        screen.pointerPressed((p.x >> 16) - GameLogic.scrollOffsetX - 80, y);
        GameHarness.waitFor("walks left", () -> (GameLogic.keyFlags & 4) != 0);
        screen.pointerDragged((p.x >> 16) - GameLogic.scrollOffsetX + 80, y);
        GameHarness.waitFor("then right", () -> (GameLogic.keyFlags & 8) != 0);
        screen.pointerReleased(0, y);
    }

    @Test
    public void e_aTapOnTheHeroGoesOnWithATalk() {
        Actor p = GameLogic.player;
        Play.walkTo(120); // the character's zone
        Play.tap(Play.FIRE, "the character speaks", () -> GameLogic.activeDialog == 105);
        // A tap 12 px above the hero's y lands on him and must end the talk.
        tap((p.x >> 16) - GameLogic.scrollOffsetX, (p.y >> 16) - GameLogic.scrollOffsetY - 12); // above the box
        GameHarness.waitFor("the talk goes on", () -> GameLogic.activeDialog == -1);
    }
}
