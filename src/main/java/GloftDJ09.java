/*
 * MIDlet entry point: the constructor stores itself in the static instance field and starts a Game
 * on its own thread. startApp starts a new one only if that field is null, then resumes it.
 * destroyApp clears the current screen before notifying destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftDJ09 extends MIDlet {

    public static GloftDJ09 instance;
    public static Game gameLoop;
    public static volatile boolean running = true;

    public GloftDJ09() {
        instance = this;
        gameLoop = new Game();
        new Thread(gameLoop).start();
    }

    public final void startApp() {
        if (gameLoop == null) {
            gameLoop = new Game();
            new Thread(gameLoop).start();
        }
        gameLoop.resume();
    }

    public final void pauseApp() {
        notifyPaused();
        running = true;
    }

    public final void destroyApp(boolean unconditional) {
        if (Display.getDisplay(this) != null) {
            Display.getDisplay(this).setCurrent(null);
        }
        notifyDestroyed();
    }
}
