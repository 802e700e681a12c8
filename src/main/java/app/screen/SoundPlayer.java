/*
 * Keeps the loaded MIDI data in a Vector whose index is the id that load returns, and at most one
 * Player at a time.
 */
package app.screen;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's MIDI files. Where the machine has no sound device, play stays silent.
 */
public final class SoundPlayer {
    private static SoundPlayer instance;
    private Vector sounds = new Vector();
    private Player player;

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public byte load(String name) {
        sounds.addElement(ResourceManager.getInstance().loadBytes(name));
        // Ids count up from 0 in load order; loading the same name twice stores it twice under two
        // ids.
        return (byte) (sounds.size() - 1);
    }

    public void play(int id) {
        // Closing first means a new play cuts off the sound still going.
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream((byte[]) sounds.elementAt(id)), "audio/midi");
            player.start();
        } catch (Exception e) {
            // A failed create or start leaves player null, so the next stop has nothing to close.
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }
}
