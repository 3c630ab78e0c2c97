import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SC3 extends MIDlet {

    public SC3() {
        soundPlayer = new SoundPlayer();
        instance=this;
        serial++;
    }

    public final void startApp() {
        Game.resume();
        if(g == null) {
            soundPlayer.start();
            g = new GameCanvas();
            Display.getDisplay(this).setCurrent(g);
            (new Thread(g)).start();
        }
    }

    public final void pauseApp() {
        Game.pause();
        notifyPaused();
    }
    
    public final void destroyApp(boolean flag) {
        notifyDestroyed();
    }
    public static SC3 instance;
    
    private static GameCanvas g;
    SoundPlayer soundPlayer;
    public static long serial=2306707302802587649L;

}
