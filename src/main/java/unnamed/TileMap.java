/*
 * Holds a tile layer and a flag layer, each width by height in row-major order, with 16-px tiles.
 * isBlocked and getCell read the flag layer. drawStrip paints one row or column through
 * GraphicsCache, shifted by offsetX and offsetY.
 */
package unnamed;

public final class TileMap {
	public int tilesetImage;
	public int width;
	public int height;
	public byte[] tiles;
	private byte[] flags;
	public boolean needsFullPaint;
	public int offsetX;
	public int offsetY;
	public int paintedOffsetX;
	public int paintedOffsetY;

	public TileMap(int tilesetImage, int width, int height, byte[] tiles, byte[] flags) {
		this.tilesetImage = tilesetImage;
		this.width = width;
		this.height = height;
		this.tiles = tiles;
		this.flags = flags;
		this.needsFullPaint = true;
	}

	public final boolean isBlocked(int x, int y, int level) {
		if(this.flags == null) {
			return false;
		} else if(x >= 0 && x < this.width && y >= 0 && y < this.height) {
			byte cell;
			// Values up to 7 block only when positive and above level: at level 2, cell 3 blocks
			// and cell 2 does not.
			if((cell = this.flags[y * this.width + x]) <= 7) {
				if(this.flags[y * this.width + x] > 0 && this.flags[y * this.width + x] > level) {
					return true;
				} else {
					return false;
				}
			}
			// cells 8..15 are always passable
			if(cell >= 8 && cell <= 15) {
				return false;
			}
			// Values above 15 block only at level 0 or below.
			if(level > 0) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	public final byte getCell(int x, int y) {
		if(this.flags == null) {
			return 0;
		} else if(x >= 0 && x < this.width && y >= 0 && y < this.height) {
			return this.flags[y * this.width + x];
		} else {
			// Cells outside the map read as 7.
			return 7;
		}
	}

	public final void setCell(int x, int y, byte value) {
		if(this.flags != null) {
			this.flags[y * this.width + x] = value;
		}
	}

	public void drawStrip(FrameSet frames, boolean horizontal, int from, int to, int line) {
		if(this.tiles == null) {
			return;
		}

		int lineOffset = line << 4;

		for(int i = from; i < to; ++i) {
			int index;
			int drawX;
			int drawY;
			if(horizontal) {
				index = line * this.width + i;
				drawX = this.offsetX + (i << 4);
				drawY = this.offsetY + lineOffset;
			} else {
				index = i * this.width + line;
				drawX = this.offsetX + lineOffset;
				drawY = this.offsetY + (i << 4);
			}

			byte tile;
			// tile is a signed byte, so 0 and any value above 127 fill an empty block instead of
			// drawing.
			if((tile = this.tiles[index]) > 0) {
				GraphicsCache.drawWrappedSprite(frames, tile, drawX, drawY);
			} else {
				GraphicsCache.fillBlocks(drawX, drawY, 16, 16);
			}
		}

	}
}
