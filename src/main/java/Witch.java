/*
 * MIDlet lifecycle hooks that create, show and start one GameScreen, then pause it whenever the
 * platform pauses the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Witch extends MIDlet {

    private GameScreen screen = null;

    public void startApp() {
        // The null check makes a resume after pauseApp keep the existing screen instead of
        // building and starting another.
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            screen.start();
        }
    }

    public void pauseApp() {
        if(screen != null) {
            screen.pauseIfPlaying();
        }
    }

    public void destroyApp(boolean forced) {
    }
}
