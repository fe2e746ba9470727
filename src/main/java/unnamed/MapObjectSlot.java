package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MapObjectSlot {
	public byte type;
	public short x;
	public short y;
	public byte frame;
	public Animator sprite;

	public MapObjectSlot(byte type, int tileX, int tileY, int animTime, int spriteId, int boxX, int boxY, int boxWidth, int boxHeight, int sequenceIndex, int frame) {
		this.type = type;
		// Tiles are 16 px, and the result is stored as a short, so tile coordinates above 2047
		// overflow.
		this.x = (short)(tileX << 4);
		this.y = (short)(tileY << 4);
		this.sprite = new Animator(spriteId, (byte)1, GameTables.sequence[sequenceIndex]);
		this.sprite.setBoxA(boxX, boxY, boxWidth, boxHeight);
		this.sprite.setFrame(0);
		this.sprite.animTime = animTime;
		this.frame = (byte)frame;
	}

	public final void paint(Graphics g, int originX, int originY, int currentFrame) {
		// Draws only on its own frame, as a 16 px box at origin plus position.
		if(currentFrame == this.frame) {
			this.sprite.setBoxB(originX + this.x, originY + this.y, 16, 16);
			this.sprite.drawFrame(g);
		}
	}

	public final int getFrameValue(int index) {
		return this.sprite.boxA[index];
	}
}
