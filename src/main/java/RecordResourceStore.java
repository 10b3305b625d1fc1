/*
 * Plays one MIDI clip from memory, building its Player on first play and rewinding it on later
 * plays.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// A MIDI sound played through javax.microedition.media; a player that fails leaves the game silent.
public final class RecordResourceStore extends RecordResource {
    private final byte[] data;
    private Player player;

    public RecordResourceStore(int id, byte[] data) {
        super(id);
        this.data = data;
    }

    void play(int loops, int volume) {
        try {
            if (player == null) {
                // Realize and prefetch take the player's resources before start.
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
                player.realize();
                player.prefetch();
            } else {
                player.stop();
                // Rewinding makes a replay begin at the start instead of resuming.
                player.setMediaTime(0);
            }
            player.setLoopCount(loops);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            // Volume is set only when the player offers a VolumeControl.
            if (control != null) {
                control.setLevel(volume);
            }
            player.start();
            // Marks this clip as the one RecordResource.flush halts.
            playing = this;
        } catch (Throwable e) {
            // Any failure frees the player, so the next play builds a new one.
            close();
        }
    }

    void halt() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Throwable e) {
        }
    }

    void close() {
        if (player != null) {
            player.close();
            // Clearing the field lets a later play build the player again.
            player = null;
        }
    }
}
