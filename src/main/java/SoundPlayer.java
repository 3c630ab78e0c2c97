/*
 * Plays the game's music and effects through MMAPI players held in static state. loadSounds builds
 * one prefetched player per numbered resource, and play stops the current player and starts
 * another. run is a polling loop that plays requestedSound when the playing flag is set and the
 * matching music or sound setting is on.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer extends Thread {

    static int sizes[];
    static Player currentPlayer;
    static volatile boolean playing;
    static int stopSound;
    static InputStream streams[];
    static byte data[][];
    static Sound sound;
    static int pending;
    static int lastPlayed;
    static volatile int lastRequested;
    static volatile int requestedSound;
    static Player players[];
static {
        sizes = (new int[] {1, 1, 1, 1, 3, 1, 3, 3, 1, 2, 2, 2, 3, 3, 2, 
            2, 1, 3, 2, 2, 3, 2, 3, 3});
        playing = false;
        stopSound = 6;
        streams = new InputStream[14];
        data = new byte[14][];
        pending = 0;
        lastPlayed = 0;
        lastRequested = -1;
        
}
    
    SoundPlayer() {
        init();
    }

    static final void loadSounds() {
        players = new Player[14];
        for(int i = 0; i < players.length; i++) {
            try {
                // sounds 0-9 are MIDI files, the rest AMR
                String s = "audio/midi";
                String ext = ".mid";
                if(i > 9) {
                    s = "audio/amr";
                    ext = ".amr";
                }
                // Resources are named by index, so sound 12, for example, loads /12.amr.
                streams[i] = "a".getClass().getResourceAsStream(new StringBuffer("/").append(i).append(ext).toString());
                players[i] = Manager.createPlayer(streams[i], s);
                players[i].realize();
                players[i].prefetch();
                VolumeControl volumecontrol = (VolumeControl)players[i].getControl("VolumeControl");
                volumecontrol.setLevel(70);
            }
            catch(Exception e) {
                // A failed sound leaves its player slot null, and loading carries on with the next
                // index.
                System.out.println(new StringBuffer("Error loading sound: ").append(i).append("    --> ").append(e).toString());
            }
        }

    }

    private final void init() {
    }

    public static final boolean play(int i) {
        if(i < 0)
            return false;
        // While sound 8 is still playing, no other sound can interrupt it.
        if(GameCanvas.currentSound == 8 && players[GameCanvas.currentSound].getState() == Player.STARTED)
            return false;
        try {
            stopCurrent(i);
            currentPlayer = players[i];
            try {
                players[i].start();
                // Index 13 does not update currentSound, so it never replaces the tracked sound.
                if(i != 13)
                    GameCanvas.currentSound = i;
            }
            catch(Exception e) {
                // If start fails, playback falls back to the Nokia Sound object and the method
                // reports true.
                sound.play(1);
                return true;
            }
            // A successful start returns false, which run stores in playing, so each request plays
            // once.
            return false;
        }
        catch(Exception e) {
            return false;
        }
    }

    public static final void stopCurrent(int i) {
        if(currentPlayer != null) {
            try {
                currentPlayer.stop();
            }
            catch(MediaException e) {
                System.out.println("Erreur d'arret");
            }
            // deallocate returns the player to the REALIZED state, so its next start has to
            // prefetch again.
            currentPlayer.deallocate();
        }
    }

    public final void run() {
        while(true) {
            try {
                Thread.sleep(10);
            }
            catch(InterruptedException e) {
            }
            // Indices below 8 follow the music setting, and 8 and above follow the sound setting.
            if(requestedSound < 8 && !GameCanvas.musicEnabled || requestedSound >= 8 && !GameCanvas.soundEnabled)
                continue;
            if(GameCanvas.soundEnabled && playing) {
                playing = play(requestedSound);
                lastPlayed = requestedSound;
                lastRequested = requestedSound;
            }
        }

    }

}
