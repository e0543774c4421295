/*
 * MIDlet lifecycle around one GameCore canvas, reached through the static app and screen fields.
 * Pausing moves gameState 8 to 9 and stops music. Destroying sets GameCore.exitRequested, drops
 * the canvas and sleeps one second before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	public static Main app = null;

	public static GameCore screen = null;

	public Main() {
		app = this;
	}

	public void startApp() {

		// Only the first start creates and initializes the canvas; a resume after pauseApp reuses
		// it.
		if (screen == null) {
			screen = new GameCore();
			screen.init();
		}
		Display.getDisplay(app).setCurrent(screen);
	}

	public void pauseApp() {
		if (screen != null) {
			if (GameCore.gameState == 8) {
				GameCore.changeState(9);
			}
			GameCore.stopMusic();
		}
	}

	public void destroyApp(boolean unconditional) {
		if (screen != null) {
			GameCore.exitRequested = true;
			GameCore.stopMusic();
			screen = null;
		}
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
		}
		notifyDestroyed();
	}

	public static void vibrate() {
		if (GameCore.vibrationOn) {
			Display.getDisplay(app).vibrate(500);
		}
	}

}
