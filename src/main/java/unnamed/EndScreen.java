/*
 * Paints a black screen with one of two messages, chosen on activation from game stat 6: 0 and 1
 * each pick a text, any other value shows nothing. After twice framesPerSecond updates it calls
 * controller.destroy.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EndScreen extends BaseScreen {

	private String gameOverText = "游戏结束";

	private String clearText = "游戏通关";

	private int resultState;

	private int timer;

	public EndScreen(GameController controller) {
		super(controller);
	}

	public final void paint(Graphics graphics) {
		graphics.setClip(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
		if (resultState == 0) {
			ScreenDrawer.drawText(graphics, gameOverText, 0, DeviceConfig.viewWidth / 2, DeviceConfig.viewWidth / 2, 0, 8);
		} else if (resultState == 1) {
			ScreenDrawer.drawText(graphics, clearText, 0, DeviceConfig.viewWidth / 2, DeviceConfig.viewWidth / 2, 0, 8);
		}
	}

	public final void setActive(boolean active) {
		// Music is released on both activation and deactivation.
		MusicPlayer.release();
		if (active) {
			resultState = GameController.getStat((byte) 6);
		}
	}

	public final void update() {
		// Runs once, when the count reaches twice framesPerSecond. Example: framesPerSecond 20
		// gives 40 updates.
		if (timer == (DeviceConfig.framesPerSecond << 1)) {
			controller.destroy();
		}
		timer++;
	}
}
