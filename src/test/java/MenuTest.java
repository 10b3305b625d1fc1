/*
 * Sets English and refuses sound, then tests a to g walk the menus by key through GameHarness,
 * each one returning to the main menu. Tests named t_ call TextList, FontRenderer, Platform and
 * GameLogic directly without keys. Name order puts them after g and before z, which quits. Test g
 * leaves the texts in French, so later checks compare texts[] entries, not literal strings.
 */
import static org.junit.Assert.*;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// English, sound refused; every test starts and ends on the main menu, the last one quits.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * NO is the right soft key, which every menu screen here treats as back or no.
     */
    static final int DOWN = GameHarness.DOWN, UP = GameHarness.UP, FIRE = GameHarness.FIRE, NO = GameHarness.RIGHT_SOFT;

    @BeforeClass
    public static void start() {
        GameHarness.start();
        GameHarness.waitFor("language menu", () -> GameHarness.showing(0x1000));
        // FIRE on the language menu takes the current first item, "en".
        GameHarness.press(FIRE, "sound prompt", () -> GameHarness.showing(0x2000));
    }

    private static void back(int key) {
        GameHarness.press(key, "main menu", () -> GameBase.focus == GameBase.mainMenu);
    }

    @Test
    public void a_noLeavesSoundOff() {
        assertEquals("Enable sound?", GameBase.texts[54]);
        back(NO);
        assertEquals(0, GameBase.settings[1]);
    }

    @Test
    public void b_downAndUpMoveCurrentItem() {
        TextList m = GameBase.mainMenu;
        assertEquals(0, m.currentItem.intValue);
        // One DOWN goes from label 0 to label 2, so label 2 comes directly after label 0 in the
        // main menu.
        GameHarness.press(DOWN, "Options", () -> m.currentItem.intValue == 2);
        GameHarness.press(UP, "New game", () -> m.currentItem.intValue == 0);
    }

    @Test
    public void c_optionsBackWithRightSoftKey() {
        assertEquals(6, GameHarness.choose(2).currentItem.intValue);
        back(NO);
    }

    @Test
    public void d_helpBackWithClear() {
        assertTrue(GameHarness.choose(3).items.size() > 2);
        assertTrue(GameHarness.text(GameBase.focus).contains(GameHarness.strip(GameBase.texts[11])));
        back(GameHarness.CLEAR);
    }

    @Test
    public void e_aboutShowsTextAndVersionLine() {
        String shown = GameHarness.text(GameHarness.choose(4));
        assertTrue(shown, shown.contains(GameHarness.strip(GameBase.texts[78])));
        String version = PlatformMIDlet.instance.getAppProperty("MIDlet-Version");
        // The version line must appear exactly when MIDlet-Version is set. When it is unset, the
        // text must not contain ": null".
        assertEquals(version != null, shown.contains(GameHarness.strip(GameBase.texts[80] + ": " + version)));
        back(NO);
    }

    @Test
    public void f_exitAsksAndNoReturns() {
        assertEquals(GameHarness.strip(GameBase.texts[81]), GameHarness.text(GameHarness.choose(5)));
        back(NO);
    }

    @Test
    public void g_languageFromOptionsReloadsTextsAndReturnsToOptions() {
        TextList options = GameHarness.choose(2);
        // One DOWN from item 6 reaches item 8 (Language).
        GameHarness.press(DOWN, "Language item", () -> options.currentItem.intValue == 8);
        GameHarness.press(FIRE, "language menu", () -> GameHarness.showing(0x1000));
        TextList lang = GameBase.focus;
        GameHarness.press(DOWN, "fr", () -> lang.currentItem == lang.items.elementAt(1));
        // Choosing a language from Options returns focus to a different list and does not go to
        // the sound prompt.
        GameHarness.press(FIRE, "options again", () -> GameBase.focus != null && GameBase.focus != lang);
        assertEquals("Activer le son ?", GameBase.texts[54]);
        assertEquals(6, GameBase.focus.currentItem.intValue);
        assertEquals("Retour", GameHarness.softKey(GameBase.focus, "right"));
        back(NO);
    }

    @Test
    public void t_wrapTextKeepsLinesWithinWidth() {
        String s = "one two three four five six seven eight";
        // Width 60 with font 0. Each line must measure under 60, and joining the lines with single
        // spaces must give back s, so breaks fall only at spaces.
        String[] lines = TextList.wrapText(s, 60, 0);
        assertTrue(lines.length > 2);
        for (String line : lines)
            assertTrue(line, FontRenderer.measureString(0, line) < 60);
        assertEquals(s, String.join(" ", lines));
        // "|" forces a break even when the whole text fits in 200.
        assertArrayEquals(new String[] {"ab", "cd"}, TextList.wrapText("ab|cd", 200, 0));
    }

    @Test
    public void t_wrapTextSplitsAWordWiderThanTheLine() {
        String word = "abcdefghijklmnopqrstuvwxyz";
        String[] lines = TextList.wrapText(word, 40, 0);
        assertTrue(lines.length > 1);
        for (String line : lines)
            assertTrue(line, FontRenderer.measureString(0, line) < 40);
        // Joining with no separator must give back the word, so the split adds and drops no
        // characters.
        assertEquals(word, String.join("", lines));
    }

    @Test
    public void t_appendTextKeepsTheLinesAfterABlankLine() {
        TextList list = new TextList(200, 300);
        list.appendText("one\n\ntwo");
        // Starting with "\n", the second call yields a blank line and then "three", after the
        // earlier "one", "", "two".
        list.appendText("\nthree");
        String[] shown = new String[list.items.size()];
        for (int i = 0; i < shown.length; i++)
            shown[i] = (String) GameHarness.get(list.items.elementAt(i), "text");
        assertArrayEquals(new String[] {"one", "", "two", "", "three"}, shown);
    }

    @Test
    public void t_fontWrapTextMeasuresWithTheGivenFont() {
        String s = "one two three four five six";
        // One pixel over font 0's width keeps s on one line only if wrapText measures with font 0,
        // since font 2 is wider.
        int width = Platform.getStringWidth(0, s) + 1;
        assertTrue(Platform.getStringWidth(2, s) > width);
        assertArrayEquals(new String[] {s}, FontRenderer.wrapText(0, s, width));
    }

    @Test
    public void t_aTalkOfFifteenSlotsEndsAfterTheLast() {
        // Fills fifteen slots, 15 to 29, with text 54.
        for (int i = 15; i < 30; i++)
            GameLogic.slotScript[i] = 54;
        GameLogic.resetCamera(); // the screen's size, as a level sets it
        GameLogic.mode = 5;
        GameLogic.dialogEntry = 0;
        GameLogic.showSlotDialog(1, 0);
        for (int i = 0; i < 15; i++) {
            assertEquals(54, GameLogic.activeDialog);
            // Each call with 16 moves one step; after the fifteenth step no dialog is active (-1).
            GameLogic.advanceDialog(16);
        }
        assertEquals(-1, GameLogic.activeDialog);
        // Clears the slots so later code does not see this talk.
        ChunkDecoder.fill(GameLogic.slotScript, 0);
    }

    @Test
    public void t_moveFocusWrapsUnlessFlag256() {
        for (int flags : new int[] {0, 256}) {
            TextList list = new TextList(200, 300);
            list.flags = flags;
            for (int i = 0; i < 3; i++)
                list.addItem(new ListItem(0, i));
            list.layout();
            list.handleKey(17);
            // Key 17 moves up: from index 0 it wraps to 2 when flags is 0 and stays at 0 with flag
            // 256.
            assertEquals(flags == 0 ? 2 : 0, list.currentItem.index);
            for (int i = 0; i < 4; i++)
                list.handleKey(18);
            // Four presses of key 18 with wrapping go 2, 0, 1, 2, 0; with flag 256 they go 0, 1,
            // 2, 2, 2.
            assertEquals(flags == 0 ? 0 : 2, list.currentItem.index);
        }
    }

    @Test
    public void z_clearAsksThenYesEndsProgram() {
        // CLEAR on the main menu opens the quit question, and FIRE answers Yes.
        GameHarness.press(GameHarness.CLEAR, "quit question",
                () -> GameBase.focus != null && GameBase.focus != GameBase.mainMenu);
        assertEquals(GameHarness.strip(GameBase.texts[81]), GameHarness.text(GameBase.focus));
        GameHarness.press(FIRE, "MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != PlatformMIDlet.instance);
    }
}
