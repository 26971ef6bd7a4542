import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {

    public static cMIDlet instance;
    public static GameScreen game;
    public static long magic = 305419896;

    public cMIDlet() {
        instance = this;
    }

    public void startApp() {
        // startApp runs again after every resume; the null check makes sure only one GameScreen and one
        // game thread are ever created.
        if (game == null) {
            game = new GameScreen();
            GameScreen.version = "ver. " + getAppProperty("MIDlet-Version");
            Display.getDisplay(this).setCurrent(game);
            // game is passed to Thread, so it must implement Runnable.
            new Thread(game).start();
        }
    }

    public void pauseApp() {
        game.pause();
    }

    public void destroyApp(boolean unconditional) {
        game.stop();
        notifyDestroyed();
    }
}
