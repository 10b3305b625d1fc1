/*
 * Starts the game on the full JAD with an empty record store and checks the first-run path and the
 * reload of saved choices. Test a picks French on the language menu and sees the sound prompt in
 * French. Test b answers Yes and sound turns on. Test c toggles sound in Options until record 1 of
 * "RMS0" is written. It then scrambles the in-memory settings and sets state to 0. It expects
 * language, settings and savedOption to come back from the record. The tests depend on running in
 * name order.
 */
import static org.junit.Assert.*;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.*;
import org.junit.runners.MethodSorters;

// Empty record store: language menu, sound prompt, main menu; then the saved choices on the next start.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstRunTest {
    @BeforeClass
    public static void start() {
        GameHarness.start();
    }

    @Test
    public void a_languageMenuThenFrenchSoundPrompt() {
        GameHarness.waitFor("language menu", () -> GameHarness.showing(0x1000));
        // The list is captured so the lambdas below keep checking this list even after focus
        // moves.
        TextList lang = GameBase.focus;
        assertArrayEquals(new String[] {"en", "fr"}, GameBase.languages);
        assertEquals(2, lang.items.size());
        // Identity is compared with the second item, so DOWN must have moved from "en" to "fr".
        GameHarness.press(GameHarness.DOWN, "fr selected", () -> lang.currentItem == lang.items.elementAt(1));
        GameHarness.press(GameHarness.FIRE, "sound prompt", () -> GameHarness.showing(0x2000));
        assertEquals(1, GameBase.languageIndex);
        // The texts were reloaded in French as soon as "fr" was chosen, before any answer.
        assertEquals("Activer le son ?", GameBase.texts[54]);
        assertEquals("Nouvelle partie", GameBase.texts[0]);
        assertEquals(GameHarness.strip(GameBase.texts[54]), GameHarness.text(GameBase.focus));
        assertEquals("Oui", GameHarness.softKey(GameBase.focus, "left"));
        assertEquals("Non", GameHarness.softKey(GameBase.focus, "right"));
    }

    @Test
    public void b_yesTurnsSoundOn() {
        // The sound prompt keeps sound off until it is answered.
        assertEquals(0, GameBase.settings[1]);
        GameHarness.press(GameHarness.LEFT_SOFT, "main menu", () -> GameBase.focus == GameBase.mainMenu);
        assertEquals(1, GameBase.settings[1]);
    }

    @Test
    public void c_choicesAreSavedAndNextStartSkipsLanguageMenu() throws Exception {
        // Options opens with the item labelled 6 (sound) current, so FIRE toggles it.
        TextList options = GameHarness.choose(2);
        assertEquals(6, options.currentItem.intValue);
        GameHarness.press(GameHarness.FIRE, "sound off", () -> GameBase.settings[1] == 0);
        GameHarness.press(GameHarness.FIRE, "sound on", () -> GameBase.settings[1] == 1);
        // Polled rather than read once, since the record is checked only after the key takes
        // effect.
        GameHarness.waitFor("record saved", () -> record()[2] == 1);
        assertEquals(1, record()[0]);

        byte[] expected = GameBase.settings.clone();
        expected[1] = 0; // the sound prompt switches sound off until answered
        // Every byte becomes 7, so any setting that is not reloaded from the record shows as a
        // mismatch.
        Arrays.fill(GameBase.settings, (byte) 7);
        // With index 0 here, reading 1 afterwards proves the saved language was restored.
        GameBase.languageIndex = 0;
        GameBase.step = 0;
        GameBase.state = 0; // the game loop starts over and reads the record
        GameHarness.waitFor("sound prompt", () -> GameHarness.showing(0x2000));
        assertEquals(1, GameBase.languageIndex);
        assertEquals("Activer le son ?", GameBase.texts[54]);
        assertArrayEquals(expected, GameBase.settings);
        assertEquals(1, GameBase.savedOption);
    }

    /**
     * Opens the store without creating it; a missing store throws. Record id 1 is returned. The
     * store is closed in every case, so each poll reopens it fresh.
     */
    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("RMS0", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
