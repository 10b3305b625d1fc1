/*
 * Adapts MIDP services for the game: it builds the six-font table, opens connector and resource
 * streams wrapped in DataReader, loads images into Bitmap, and keeps each save slot as record 1 of
 * a record store named "RMS" plus the slot number. Most failures are swallowed and come back as
 * null results or silently dropped writes, so callers must check for null. initFonts must run
 * before getFontHeight or getStringWidth, because both index the fonts array directly. Screen
 * size, exit and the first-frame signal go through GameCanvas, while app properties and platform
 * requests go through PlatformMIDlet.instance.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Platform {
    static Graphics graphics;
    static final Graphics2 screen = new Graphics2();
    static Font[] fonts;
    private static int idleCount = 0;

    /**
     * Fills indices 0 to 5 with the system face, plain at even indices and bold at odd ones, in
     * pairs of small (8), medium (0) and large (16) sizes per the MIDP Font constants.
     */
    static void initFonts() {
        fonts = new Font[6];
        fonts[0] = Font.getFont(0, 0, 8);
        fonts[1] = Font.getFont(0, 1, 8);
        fonts[2] = Font.getFont(0, 0, 0);
        fonts[3] = Font.getFont(0, 1, 0);
        fonts[4] = Font.getFont(0, 0, 16);
        fonts[5] = Font.getFont(0, 1, 16);
    }

    public static void reset() {
        GameCanvas.exit();
    }

    /**
     * A zero or negative duration only yields the thread; an interrupt ends the sleep early and is
     * ignored.
     */
    public static void sleep(int millis) {
        if (millis <= 0) {
            Thread.yield();
        } else {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
            }
        }

    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static void copyArray(Object src, int srcPos, Object dest, int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    public static String getAppProperty2(String key) {
        return ((MIDlet) PlatformMIDlet.instance).getAppProperty(key);
    }

    public static String getAppVersion() {
        return PlatformMIDlet.instance.getAppProperty("MIDlet-Version");
    }

    /**
     * Resources are released first, then the URL is handed to the platform. A failed request is
     * ignored, and the MIDlet is still destroyed after a 300 ms pause.
     */
    public static void exitToUrl(String url) {
        RecordResource.release();

        try {
            ((MIDlet) PlatformMIDlet.instance).platformRequest(url);
        } catch (Exception e) {
        }

        sleep(300);
        PlatformMIDlet.instance.destroyApp(true);
    }

    /**
     * Any failure, including a Throwable from the connector, gives null instead of an exception.
     */
    public static DataReader openDataStream(String url) {
        try {
            DataInputStream stream = Connector.openDataInputStream(url);
            return new DataReader(stream);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns null when no resource with this name is found, so callers must check before reading.
     */
    public static DataReader openResourceStream(String name) {
        InputStream stream;
        return (stream = PlatformMIDlet.instance.getClass().getResourceAsStream(name)) == null ? null : new DataReader(new DataInputStream(stream));
    }

    /**
     * Slot 3 maps to the store "RMS3"; a missing store, an empty store or any read error gives
     * null.
     */
    public static byte[] readRecord(int slot) {
        return readRecordStore("RMS" + slot, 0);
    }

    public static void writeRecord(int slot, byte[] data, int length) {
        try {
            writeRecordStore("RMS" + slot, 0, data, length);
        } catch (Exception e) {
        }

    }

    /**
     * The store is opened without creating it, so a missing store throws and yields null. Only
     * record 1, the first RMS record ID, is read, and the store is closed on every path.
     */
    private static byte[] readRecordStore(String name, int reserved) {
        byte[] data = null;
        RecordStore store = null;

        try {
            if ((store = RecordStore.openRecordStore(name, false)).getNumRecords() >= 1) {
                data = store.getRecord(1);
            }
        } catch (Exception e) {
            data = null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }

        }

        return data;
    }

    /**
     * The store is created on demand. An empty store receives the data as a new first record;
     * otherwise record 1 is overwritten with the first length bytes. Errors are swallowed, so a
     * failed save is silent.
     */
    private static void writeRecordStore(String name, int reserved, byte[] data, int length) {
        RecordStore store = null;

        try {
            int count = (store = RecordStore.openRecordStore(name, true)).getNumRecords();
            if (count < 1) {
                // With count 0 this is 0, so the loop adds nothing and the following addRecord
                // creates record 1.
                int missing = 1 - count - 1;

                for (int n = 0; n < missing; ++n) {
                    store.addRecord(data, 0, 1);
                }

                store.addRecord(data, 0, length);
            } else {
                store.setRecord(1, data, 0, length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }

    }

    public static RecordResource createResource(int id, byte[] data) {
        return new RecordResourceStore(id, data);
    }

    public static Graphics2 getScreen() {
        return screen;
    }

    public static int getScreenWidth() {
        return GameCanvas.screenWidth;
    }

    public static int getScreenHeight() {
        return GameCanvas.screenHeight;
    }

    public static Bitmap createImage(byte[] data, int offset, int length) {
        Image image = Image.createImage(data, offset, length);
        return new Bitmap(image);
    }

    /**
     * Gives null if the resource is missing or cannot be decoded.
     */
    public static Bitmap loadImage(String name) {
        Bitmap bitmap = null;
        InputStream stream;
        Image image;
        if ((image = (stream = PlatformMIDlet.instance.getClass().getResourceAsStream(name)) == null ? null : readImage(stream)) != null) {
            bitmap = new Bitmap(image);
        }

        return bitmap;
    }

    /**
     * Decoding errors turn into null, and the stream is closed whether or not decoding succeeded;
     * each successful decode is followed by a 50 ms sleep.
     */
    private static Image readImage(InputStream stream) {
        Image image = null;

        try {
            image = Image.createImage(stream);
            sleep(50);
        } catch (Exception e) {
            image = null;
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }

        }

        return image;
    }

    public static void markReady() {
        GameCanvas.firstFrame = true;
    }

    /**
     * font is an index 0 to 5 into the table built by initFonts; a call before initFonts throws
     * because fonts is still null.
     */
    public static int getFontHeight(int font) {
        return fonts[font].getHeight();
    }

    public static int getStringWidth(int font, String text) {
        return fonts[font].stringWidth(text);
    }

    public static void incrementIdle() {
        ++idleCount;
    }
}
