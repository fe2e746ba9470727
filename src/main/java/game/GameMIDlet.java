/*
 * Runs the game as a MIDlet: the first startApp builds and shows the GameCanvas, later calls
 * resume it via showNotify, and pauseApp calls hideNotify.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class GameMIDlet extends MIDlet {

	private static GameMIDlet instance;

	public static boolean openUrl(String url) {
		try {
			return instance.platformRequest(url);
		} catch (Exception e) {
			return false;
		}
	}

	private GameCanvas view;

	public GameMIDlet() {
		// openUrl uses this static; before construction its call on null is caught and returns
		// false.
		instance = this;
	}

	public void startApp() {
		try {
			if (view == null) {
				view = new GameCanvas(this);
				Display.getDisplay(this).setCurrent(view);
			} else {
				view.showNotify();
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.notifyDestroyed();
		}
	}

	public void pauseApp() {
		view.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
	}
}
