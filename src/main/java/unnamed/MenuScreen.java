/*
 * Screen that plays a full-view Animator while active and asks the controller to switch components
 * once it finishes. update and setActive(false) need a prior setActive(true), since both use menu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends BaseScreen {
	private Animator menu;

	public MenuScreen(GameController c) {
		super(c);
		menu = null;
	}

	public final void setActive(boolean in) {
		if (in) {
			menu = new Animator(0, (byte) 3, (byte) 1);
			menu.setBoxB(0, 0, DeviceConfig.viewWidth,
					DeviceConfig.viewHeight);
		} else {
			menu.reload();
			menu = null;
		}
	}

	public final void paint(Graphics g) {
		if(menu != null)
			menu.drawFrame(g);
	}

	public final void update() {
		menu.stepFrame();
		if (menu.isDone())
			controller.switchComponent(0, 1);
	}
}
