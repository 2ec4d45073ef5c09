/*
 * MIDlet entry point that reads the more-games flags from application properties, creates the
 * single Engine screen and passes lifecycle calls on to it. The first startApp initializes the
 * engine and later ones resume it. destroyApp shuts the engine down and unloads resources before
 * notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
    private Display display;
    static Game instance;
    private static Engine screen;
    boolean moreGamesEnabled;
    private boolean moreGamesDynamic;
    private boolean closeAppAfterBrowser;

    public Game() {
        instance = this;
        this.moreGamesEnabled = this.getAppProperty("MoreGames-Enabled") != null && this.getAppProperty("MoreGames-Enabled").equals("true");
        // The two dependent flags are read only when more-games is enabled; otherwise they keep
        // their default of false.
        if (this.moreGamesEnabled) {
            this.moreGamesDynamic = this.getAppProperty("MoreGames-Dynamic") != null && this.getAppProperty("MoreGames-Dynamic").equals("true");
            this.closeAppAfterBrowser = this.getAppProperty("MoreGames-CloseAppAfterOpeningBrowser") != null && this.getAppProperty("MoreGames-CloseAppAfterOpeningBrowser").equals("true");
        }

        try {
            this.display = Display.getDisplay(this);
            screen = new Engine();
        } catch (Exception e) {
        }

    }

    public void startApp() {
        // The platform calls startApp again after every pause, so initialization is guarded to run
        // once.
        if (!screen.isInitialized()) {
            screen.initialize();
        } else {
            screen.resume();
        }

        this.display.setCurrent(screen);
    }

    public void pauseApp() {
        screen.pauseApp();
        this.notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        try {
            screen.shutdown();
        } catch (Exception e) {
        }

        ResourceLoader.instance.unloadAll();
        System.gc();
        this.notifyDestroyed();
    }

    public static Game getInstance() {
        return instance;
    }

    public final boolean getMoreGamesDynamic() {
        return this.moreGamesDynamic;
    }

    public final boolean getCloseAppAfterBrowser() {
        return this.closeAppAfterBrowser;
    }
}
