/*
 * Draws a scrolling world map with one Animator per unlocked place plus a cursor and name label on
 * the selected place. Input moves the selection between unlocked places or enters the selected
 * place's event. Activation releases the screen buffer and builds the nodes; deactivation reloads
 * and drops them, then restores the buffer. centerOn keeps the map covering the view, or centers
 * it when the map is smaller.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MapScreen extends BaseScreen {

	private int scrollX;

	private int scrollY;

	private int mapWidth;

	private int mapHeight;

	private int cursorX;

	private int cursorY;

	private Animator[] nodes;

	private int selected;
	
	private Animator cursor;
	
	private short[] labelStyle;

	public MapScreen(GameController controller) {
		super(controller);

		nodes = null;
		selected = 0;
		cursor = null;
		labelStyle = null;

		mapWidth = GameTables.worldMapWidth;
		mapHeight = GameTables.worldMapHeight;
		labelStyle = new short[4];
		labelStyle[0] = 6000;
	}

	public final void paint(Graphics graphics) {
		graphics.setColor(0x634826);
		graphics.fillRect(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);

		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] != null) {
				nodes[i].setBoxB(scrollX, scrollY, mapWidth, mapHeight);
				nodes[i].drawFrame(graphics);
			}
		}

		cursor.setBoxA(scrollX + cursorX, scrollY + cursorY, 0, 0);
		cursor.drawFrame(graphics);
		int frameX = scrollX + cursorX;
		int frameY = scrollY + cursorY;
		// Shifts the 100-wide label left when it would run past the right edge.
		if (frameX + 100 >= DeviceConfig.viewWidth) {
			frameX -= 100;
		}
		
		ScreenDrawer.drawFrameTitle(graphics, frameX, frameY, 100, false);
		ScreenDrawer.runTextScript(graphics, ScreenDrawer.frameBorder(), GameTables.placeNames[selected], -1, frameX, frameY, 100, 0, 8, labelStyle);
	}

	public final void setActive(boolean active) {
		if (active) {
			GraphicsCache.releaseScreenBuffer();
			System.gc();

			short[] ids = GameTables.placeIds;
			nodes = new Animator[ids.length];
			for (int i = 0; i < ids.length; i++) {
				// Only places whose id bit is set get a node; null entries are skipped by paint,
				// update and selection.
				if (SaveArchive.isBitSet(ids[i])) {
					nodes[i] = new Animator(GameTables.worldMapMotion, (byte) 4, (byte) 1);
					nodes[i].setBoxB(0, 0, GameTables.worldMapWidth, GameTables.worldMapHeight);
					// Each node shows the frame matching its place index; the cursor uses frame 8.
					nodes[i].setFrame(i);
				}
			}

			cursor = new Animator(GameTables.worldMapMotion, (byte) 4, (byte) 1);
			cursor.setFrame(8);

			// The inherited mode field picks the first selected place.
			centerOn(mode);
			selected = mode;
		} else {
			if (nodes != null) {
				for (int i = 0; i < nodes.length; i++) {
					if (nodes[i] != null) {
						nodes[i].reload();
					}
				}
			}

			nodes = null;
			cursor = null;
			System.gc();
			GraphicsCache.initScreenBuffer();
		}

		KeyInput.reset();
	}

	public final void update() {
		if (GameController.isBusy()) {
			return;
		}

		if (KeyInput.isKeyDown(4)) {
			// Looks for the nearest unlocked place before the current one; if none exists the
			// selection stays put.
			for (int i = selected - 1; i >= 0; i--) {
				if (nodes[i] != null) {
					selected = i;
					break;
				}
			}

			centerOn(selected);
		} else if (KeyInput.isKeyDown(5)) {
			for (int i = selected + 1; i < nodes.length; i++) {
				if (nodes[i] != null) {
					selected = i;
					break;
				}
			}

			centerOn(selected);
		} else if (KeyInput.isKeyDown(6)) {
			// The event id is the place id plus 1.
			GameController.setScreen(GameData.getEventTrigger(GameTables.placeIds[selected] + 1), true);
		}

		KeyInput.reset();

		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] != null) {
				nodes[i].stepFrame();
			}
		}

		cursor.stepFrame();
	}

	private void centerOn(int index) {
		cursorX = GameTables.placePositions[index][0];
		cursorY = GameTables.placePositions[index][1];

		// The shift that would put the cursor at the view center.
		int deltaX = DeviceConfig.viewWidth / 2 - scrollX - cursorX;
		int deltaY = DeviceConfig.viewHeight / 2 - scrollY - cursorY;

		if (mapWidth <= DeviceConfig.viewWidth) {
			scrollX = (DeviceConfig.viewWidth - mapWidth) / 2;
		} else {
			// Example: view 240, map 400, scrollX 0, cursorX 350 gives deltaX -230; since -230 +
			// 400 < 240, scrollX becomes -160, which lines the map's right edge up with the
			// view's.
			scrollX += deltaX;
			if (scrollX > 0) {
				scrollX = 0;
			}
			if (scrollX + mapWidth < DeviceConfig.viewWidth) {
				scrollX = (DeviceConfig.viewWidth - mapWidth);
			}
		}

		if (mapHeight <= DeviceConfig.viewHeight) {
			scrollY = (DeviceConfig.viewHeight - mapHeight) / 2;
		} else {
			scrollY += deltaY;
			if (scrollY > 0) {
				scrollY = 0;
			}
			if (scrollY + mapHeight < DeviceConfig.viewHeight) {
				scrollY = (DeviceConfig.viewHeight - mapHeight);
			}
		}
	}
}
