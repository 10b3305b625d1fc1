import java.util.Vector;

// A sound held in memory; at most one plays at a time.
public abstract class RecordResource {
    private static final Vector resources = new Vector();
    static RecordResource playing;
    final int id;

    protected RecordResource(int id) {
        this.id = id;
        resources.addElement(this);
    }

    abstract void play(int loops, int volume);

    abstract void halt();

    abstract void close();

    // Stops the sound that is playing.
    public static void flush() {
        if (playing != null) {
            playing.halt();
            playing = null;
        }
    }

    // Stops and frees every sound.
    public static void release() {
        flush();
        for (int i = 0; i < resources.size(); i++) {
            ((RecordResource) resources.elementAt(i)).close();
        }
    }
}
