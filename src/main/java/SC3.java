/*
 * MIDlet entry point. The constructor creates the sound player and records the instance. startApp
 * resumes the game and, on first start only, starts the sound thread, installs a GameCanvas as the
 * current display and runs it on its own thread.
 */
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
        if(canvas == null) {
            soundPlayer.start();
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            (new Thread(canvas)).start();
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
    
    private static GameCanvas canvas;
    SoundPlayer soundPlayer;
    public static long serial=2306707302802587649L;

}
