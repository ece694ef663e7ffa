import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The game's MIDlet: it shows the one GunCanvas and starts its thread.
 */
public class GunMidlet extends MIDlet {
	private GunCanvas canvas;

	protected void startApp() throws MIDletStateChangeException {
		// startApp comes again after a pause, when the canvas is already running
		if (this.canvas == null) {
			this.canvas = new GunCanvas(this);
			Display.getDisplay(this).setCurrent(this.canvas);
			this.canvas.startThread();
		}

	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		this.notifyDestroyed();
	}
}
