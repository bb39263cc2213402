/*
 * MIDlet entry point that builds the main menu on first start and calls its save when the
 * application is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {

    MainMenu controller = null;
    public Display display;
    boolean started = false;

    protected void destroyApp(boolean unconditional) {
        // Clearing the field before saving means a repeated destroy call saves only once.
        MainMenu c = controller;
        controller = null;
        if (c != null) {
            c.save();
        }
        display.setCurrent(null);
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        if (!started) {
            started = true;
            display = Display.getDisplay(this);
            controller = new MainMenu(display, this);
        }
    }

}
