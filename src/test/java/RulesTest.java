/*
 * Checks rules that need no emulator. DataReader is tested on byte arrays and on bundled
 * resources, GameCanvas's private key mapping is called through reflection, and the language
 * resources are walked chunk by chunk to find their string tables.
 */
import static org.junit.Assert.*;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import org.junit.Test;

// Plain rules, no emulator.
public class RulesTest {
    /**
     * Narrows each int to a byte, so 0xF0 is stored as -16.
     */
    private static DataReader reader(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) bytes[i];
        return new DataReader(new DataInputStream(new ByteArrayInputStream(b)));
    }

    private static DataReader resource(String name) {
        return new DataReader(new DataInputStream(RulesTest.class.getResourceAsStream(name)));
    }

    @Test
    public void dataReaderReadsBigEndianValuesThenMinusOneAtEnd() {
        // 0xF0 reads as a signed byte, then the next 0xF0 as 240; 2,3 read as the short 0x0203;
        // 0,0,1,4 read as the int 0x104; 0,2 is the length before "hi". Every read past the end
        // gives -1.
        DataReader r = reader(0xF0, 0xF0, 2, 3, 0, 0, 1, 4, 0, 2, 'h', 'i');
        assertEquals((byte) 0xF0, r.readByte());
        assertEquals(0xF0, r.readUnsignedByte());
        assertEquals(0x0203, r.readShort());
        assertEquals(0x104, r.readInt());
        assertFalse(r.isEnd());
        assertEquals("hi", r.readString());
        assertTrue(r.isEnd());
        assertEquals(-1, r.readByte());
        assertEquals(-1, r.readShort());
        assertEquals(-1, r.readInt());
    }

    @Test
    public void hostKeysMapToGameKeys() throws Exception {
        // mapKey is private and static, so it is made accessible and invoked with no instance.
        Method m = GameCanvas.class.getDeclaredMethod("mapKey", int.class);
        m.setAccessible(true);
        int[][] map = {{-1, 17}, {-2, 18}, {-3, 19}, {-4, 20}, {-5, 16}, {-6, 14}, {-7, 15}, {-8, 13},
            {'0', 1}, {'5', 6}, {'9', 10}, {'*', 11}, {'#', 12}, {'A', -1}, {0, -1}};
        for (int[] k : map)
            assertEquals("key " + k[0], k[1], m.invoke(null, k[0]));
    }

    @Test
    public void languageResourcesHoldEveryMenuText() {
        assertArrayEquals(new String[] {"en", "fr"}, ChunkDecoder.readStringArray(resource("/lang")));
        String[][] texts = new String[2][];
        for (int l = 0; l < 2; l++) {
            DataReader r = resource(l == 0 ? "/l18n__en" : "/l18n__fr");
            r.readShort();
            // Each image chunk is a slot count, an int length and that many bytes. i goes up by
            // the slot count but by at least 1, so a chunk with 0 slots still counts once toward
            // n.
            for (int i = 0, n = r.readInt(); i < n; ) { // image chunks {slots, length, PNG}
                int slots = r.readByte();
                r.readFully(new byte[r.readInt()]);
                i += Math.max(1, slots);
            }
            // A short precedes the string table, and nothing may follow the table.
            r.readShort();
            texts[l] = ChunkDecoder.readStringArray(r);
            assertTrue(r.isEnd());
            for (int id : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 44, 45, 46, 47, 48, 54, 78, 79, 80, 81})
                assertFalse(l + ":" + id, texts[l][id].trim().isEmpty());
        }
        // Both languages must hold the same number of texts.
        assertEquals(texts[0].length, texts[1].length);
        assertEquals("Enable sound?", texts[0][54]);
        assertEquals("Activer le son ?", texts[1][54]);
    }
}
