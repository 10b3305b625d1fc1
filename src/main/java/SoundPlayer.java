// Plays the sounds stored in /l: 0 menu music, 1 and 2 level music, 3-12 effects.
public final class SoundPlayer {
    private static RecordResource[] sounds = new RecordResource[0];
    private static int volume = 100;

    public static void loadSounds(DataReader reader) {
        int count = reader.readByte() & 0xff;
        sounds = new RecordResource[count];
        for (int i = 0; i < count; i++) {
            byte[] data = new byte[reader.readInt()];
            reader.readFully(data);
            sounds[i] = Platform.createResource(i, data);
        }
    }

    public static void play(int id) {
        if (GameBase.getSetting(1) == 0 || id < 0 || id >= sounds.length) {
            return;
        }
        if (id <= 2 && GameBase.getSetting(2) == 1) {
            return;
        }
        RecordResource.flush();
        sounds[id].play(id <= 2 ? -1 : 1, volume);
    }

    public static void stop() {
        RecordResource.flush();
    }

    // Stops the sound and frees the players before a level loads.
    public static void stopAll() {
        RecordResource.release();
    }

    public static void setVolume(int level) {
        volume = Math.min(100, level * 100);
    }

    // Stops the music, leaving effects on.
    public static void fadeOut() {
        if (RecordResource.playing != null && RecordResource.playing.id <= 2) {
            stop();
        }
    }
}
