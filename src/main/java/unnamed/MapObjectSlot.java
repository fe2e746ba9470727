/*
 * Holds one animated map object. Its tile coordinates become pixel positions, so tile 3 is x 48,
 * and paint draws it only in the pass equal to order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MapObjectSlot {
	public byte type;
	public short x;
	public short y;
	public byte order;
	public Animator sprite;

	public MapObjectSlot(byte type, int tileX, int tileY, int animTime, int spriteId, int boxX, int boxY, int boxWidth, int boxHeight, int sequenceIndex, int order) {
		this.type = type;
		this.x = (short)(tileX << 4);
		this.y = (short)(tileY << 4);
		this.sprite = new Animator(spriteId, (byte)1, GameTables.sequence[sequenceIndex]);
		this.sprite.setBoxA(boxX, boxY, boxWidth, boxHeight);
		this.sprite.setFrame(0);
		this.sprite.animTime = animTime;
		this.order = (byte)order;
	}

	public final void paint(Graphics g, int originX, int originY, int pass) {
		// Draws only in its own pass, as a 16 px box at origin plus position.
		if(pass == this.order) {
			this.sprite.setBoxB(originX + this.x, originY + this.y, 16, 16);
			this.sprite.drawFrame(g);
		}
	}

	/**
	 * Reads one value of the sprite's boxA, as set in the constructor.
	 */
	public final int getBox(int index) {
		return this.sprite.boxA[index];
	}
}
