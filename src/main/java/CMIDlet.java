/*
 * MIDlet entry point that stores itself in a static field, creates and shows one GameScreen on
 * first start, and passes later starts and pauses to that screen as show and hide notifications.
 */
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
    public static CMIDlet instance;
    public static GameScreen screen;

    public CMIDlet()
    {
        instance = this;
    }

    public final void startApp()
    {
        if(screen == null)
        {
            screen = new GameScreen();
            screen.showScreen();
        } else
        {
            screen.showNotify();
        }
    }

    public final void pauseApp()
    {
        if(screen != null)
            screen.hideNotify();
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
