/*
 * MIDlet entry point that creates one GameCanvas on first start, passes pause, resume and destroy
 * events to it, and shows it on the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Trial extends MIDlet {
    public GameCanvas canvas;

    protected final void startApp() {
        // A display with nothing current marks the first start; later starts reuse the existing
        // canvas and resume it.
        if (Display.getDisplay(this).getCurrent() == null) {
            canvas = new GameCanvas(this);
        } else {
            canvas.resumeState();
        }
        showScreen(canvas);
    }

    protected final void pauseApp() {
        canvas.pauseGame();
    }

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        canvas.exitGame();
    }

    public final void exitApp() {
        System.out.println("exit application");
        // Clearing the current screen comes before notifyDestroyed.
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    public final void showScreen(Displayable screen) {
        try {
            Display.getDisplay(this).setCurrent(screen);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
