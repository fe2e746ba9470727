/*
 * Draws text either from glyph bitmaps loaded from a font file or, when no file was loaded, with
 * the platform Font. Static metrics come from DeviceConfig through initMetrics, which must run
 * before any instance is built, because the instance fields size their buffers from those metrics.
 * load or getInstance creates the single shared instance. For a bitmap draw, drawGlyph or
 * drawGlyphs writes ARGB pixels into the shared pixels buffer (row stride maxWidth), and drawRGB
 * then blits that buffer, once per effect copy and once in the normal colour. saveState and
 * loadState bracket style changes on a stack.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

	/**
	 * Pixel metrics shared by every instance. Example: with fullWidth 16 and outline false,
	 * rowBytes is 16*16/8 = 32.
	 */
	private static int fullWidth, // 全宽字像素尺寸
			halfWidth, // 半宽字像素尺寸
			rowBytes, // 每个全宽字位图的字节数
			maxWidth; // 最大横向尺寸
	private static Font font; // 字库
	private static boolean outline; // 是否描边字
	/**
	 * Four ARGB entries indexed by a 2-bit pixel code in outline bitmaps: 0 transparent, 1 at 30%
	 * alpha, 2 at 70% alpha, 3 the full colour.
	 */
	private static int[] palette = new int[4]; // 磨边笔墨
	private static BitmapFont instance; // 单例

	private IntStack stateBuffer = new IntStack(16); // 状态缓冲区
	private short[] indexTable; // 字体字符索引表
	private byte[] charKeys; // 字体字符对应关键码
	private byte[] largeBitmaps; // 全宽位图
	private byte[] smallBitmaps; // 半宽位图
	private int defaultGlyph; // 找不到字时使用的“？”位图索引
	/**
	 * Holds the characters of one line, sized for the case where every character is narrow. The
	 * division by halfWidth means initMetrics must already have run.
	 */
	private char[] textBuffer = new char[  maxWidth / halfWidth + 1]; // 一行文字缓冲
	/**
	 * Stays null for the no-file instance, and that null is what switches both draw methods to the
	 * platform Font path.
	 */
	private int[] pixels; // 像素数据（单字符绘制）
	private int alphaColor = 0xFF000000, // 半透明色
			normalColor, highlightColor, // 正常、高光色
			effectType; // 字体特效（如描边，投影）

	/**
	 * outline is forced off here, so rowBytes uses 8 pixels per byte. Example: fullWidth 12 gives
	 * 144/8 = 18 bytes per wide glyph.
	 */
	public static void initMetrics() {// 设置字体尺寸
		outline = false;
		fullWidth = DeviceConfig.fullCharWidth;
		rowBytes = fullWidth * fullWidth / (outline ? 4 : 8);
		halfWidth = fullWidth / 2;
		maxWidth = DeviceConfig.viewWidth;
		font = DeviceConfig.font;
	}

	/**
	 * Any failure while reading the file, including the RuntimeException for a missing stream,
	 * leaves an instance with no bitmaps, so drawing falls back to the platform Font.
	 */
	public static void load(String path) {// 单例读入,读入字体文件
		try {
			instance = new BitmapFont(path);
		} catch (Exception e) {
			instance = new BitmapFont();
		}
	}

	public static BitmapFont getInstance() {// 单例
		if (instance == null)
			instance = new BitmapFont();
		
		return instance;
	}

	private BitmapFont() {
	}

	/**
	 * Buffers are built to the static metrics at read time. If fullWidth or rowBytes change
	 * afterwards, the glyph offsets no longer match the arrays.
	 */
	private BitmapFont(String filename) throws IOException {//分析读入字体文件
		GameUtil.openResource("/", filename);
		if (GameUtil.getInput() == null) {
			throw new RuntimeException();//文件打不开
		} else {
			// 文件结构：
			// 字符数(int)
			// 2048个short：按字符高位(ch>>5)分段的索引表
			// 字符数个byte：字符低5位关键码
			// 字符数×rowBytes：全宽位图
			// 96×rowBytes/2：半宽位图
			DataInputStream stream = GameUtil.getInput();
			int charCount = stream.readInt(); // 全宽字符数
			short[] indexTable = new short[2048];//按字符高位(ch>>5)分段的索引
			for (int i = 0, indexCount = indexTable.length; i < indexCount; i++) {
				indexTable[i] = stream.readShort();
			}
			this.indexTable = indexTable;

			// One spare byte past the last key.
			byte[] charKeys = new byte[charCount + 1];//每一个char对应一个关键码
			for (int i = 0; i < charCount; i++) {
				charKeys[i] = stream.readByte();
			}
			this.charKeys = charKeys;

			byte[] largeBitmaps = new byte[charCount * rowBytes];
			for (int i = 0, bitmapCount = largeBitmaps.length; i < bitmapCount; largeBitmaps[i++] = stream.readByte()) {
			}
			this.largeBitmaps = largeBitmaps;

			// The narrow table holds 96 glyphs (chars 32 to 127), each half the size of a wide
			// one.
			byte[] smallBitmaps = new byte[rowBytes * 96 / 2];
			for (int i = 0, bitmapCount = smallBitmaps.length; i < bitmapCount; smallBitmaps[i++] = stream.readByte()) {
			}
			this.smallBitmaps = smallBitmaps;

			stream.close();
			// findGlyphIndex returns -1 when the fullwidth question mark is absent, and
			// drawWideGlyph would then use -1 as a byte offset.
			defaultGlyph = findGlyphIndex('？');
			// Allocated last, so a file that fails partway leaves pixels null and the instance
			// draws through the platform Font.
			pixels = new int[(fullWidth + maxWidth) * fullWidth];
		}
	}

	/**
	 * Pushes four values, and loadState pops them in reverse. Calls must pair up, or the colours
	 * and effect of different saves get mixed.
	 */
	public final void saveState() {// 把当前style属性压入栈
		stateBuffer.push(normalColor);
		stateBuffer.push(highlightColor);
		stateBuffer.push(alphaColor);
		stateBuffer.push(effectType);
	}

	public final void loadState() {// 把压在栈里的属性反压出来
		// An empty stack leaves the current style untouched instead of popping.
		if (stateBuffer.top < 1)
			return;

		effectType = stateBuffer.pop();
		alphaColor = stateBuffer.pop();
		highlightColor = stateBuffer.pop();
		normalColor = stateBuffer.pop();
	}

	public final void setEffect(int type) {// 设置当前样式效果
		effectType = type;
	}

	public final void setNormalColor(int color) {// 设置正常文字颜色
		normalColor = color;
	}

	public final void setHighlightColor(int color) {// 设置高光颜色
		highlightColor = color;
	}

	/**
	 * Only the low byte of level is meaningful. Example: level 127 gives 0x7F000000.
	 */
	private void setAlphaLevel(int level) {
		alphaColor = level << 24;// 为了可以让位图有一个透明度迷雾
	}

	/**
	 * ORs the alpha into the top byte. A colour that already has alpha bits set combines them with
	 * alphaColor rather than being replaced.
	 */
	private int withAlpha(int color) {
		return color | alphaColor;
	}

	/**
	 * Effect 1 draws a highlight shadow offset right and down. Effect 2 draws a highlight outline
	 * in four directions. Any other value draws only the normal colour. width is passed to
	 * drawGlyph as the x position in the pixel buffer where the glyph is written.
	 */
	public final void drawChar(char c, Graphics g, int width, int dx, int dy) {
		if (pixels == null) {
			final char ch = c;
			final int x = dx, y = dy;
			final Graphics gfx = g;
			final int w = ch < 0 || ch > 0xff ? fullWidth : halfWidth;
			final int h = fullWidth;
			final int fx = x + FrameSet.alignOffsetXFlipped(0, w), fy = y + FrameSet.alignOffsetYFlipped(
					0, h);

			g.setFont(font);
			switch (effectType) {
			case 1:
				gfx.setColor(withAlpha(highlightColor));
				// Anchor 20 is Graphics.TOP | Graphics.LEFT.
				gfx.drawChar(ch, fx + 1, fy, 20);
				gfx.drawChar(ch, fx + 1, fy + 1, 20);
				break;

			case 2:
				gfx.setColor(withAlpha(highlightColor));
				gfx.drawChar(ch, fx + 1, fy, 20);
				gfx.drawChar(ch, fx - 1, fy, 20);
				gfx.drawChar(ch, fx, fy - 1, 20);
				gfx.drawChar(ch, fx, fy + 1, 20);
				break;
			}
			gfx.setColor(withAlpha(normalColor));
			gfx.drawChar(ch, fx, fy, 20);
			return;
		}
		final int[] pixels = this.pixels;
		final int WIDTH = maxWidth;
		final int X = dx, Y = dy;
		final int W = charWidth(c), H = fullWidth;
		final char CHAR = c;
		final int OFFSET = width;

		switch (effectType) {
		case 1:
			drawGlyph(
					CHAR,
					OFFSET,
					withAlpha(highlightColor));
			g.drawRGB(pixels, 0, WIDTH, X + 1, Y + 1, W, H, true);
			// With outline glyphs the shadow is drawn only once, down-right.
			if (!(outline))
				g.drawRGB(pixels, 0, WIDTH, X + 1, Y, W, H, true);
			break;

		case 2:
			int alpha;
			alpha = alphaColor;
			// Halves the alpha for the four outline copies, then restores it below. Example:
			// 0xFF000000 gives 255/2 = 127, so the outline is drawn at 0x7F.
			setAlphaLevel((alpha >>> 24) / 2);
			drawGlyph(
					CHAR,
					OFFSET,
					withAlpha(highlightColor));
			g.drawRGB(pixels, 0, WIDTH, X + 1, Y, W, H, true);
			g.drawRGB(pixels, 0, WIDTH, X - 1, Y, W, H, true);
			g.drawRGB(pixels, 0, WIDTH, X, Y + 1, W, H, true);
			g.drawRGB(pixels, 0, WIDTH, X, Y - 1, W, H, true);
			alphaColor = alpha;
			break;
		}
		drawGlyph(CHAR, OFFSET, withAlpha(normalColor));
		g.drawRGB(pixels, 0, WIDTH, X, Y, W, H, true);
	}

	/**
	 * Chars above 0xFF take fullWidth, others halfWidth; a viewWidth outside 1..maxWidth means
	 * maxWidth. Returns how many chars from begin fit, end - begin when nothing overflows, which is
	 * 0 when begin equals the length.
	 */
	public static int fitChars(String str, int begin, int viewWidth) {//计算最多能显示几个字符
		final int end = str.length();
		int width = maxWidth, charWidth = 0;
		if (viewWidth > 0 && viewWidth <= maxWidth)
			width = viewWidth;

		int i = begin;
		for (; i < end; i++) {
			charWidth += (str.charAt(i) > 0xff ? fullWidth : halfWidth);
			if (charWidth > width){
				return i - begin;
			}
		}
			
		return end - begin;
	}

	public final void drawString(String text, int offset, int length,
			Graphics g, int x, int y, int align) {
		// Draws only the characters from offset that fit within maxWidth, as counted by fitChars.
		// They are copied into textBuffer so both paths work from the same char array at index 0.
		int width = fitChars(text, offset, maxWidth);
		for (int i = 0; i < width; i++) {
			textBuffer[i] = text.charAt(i + offset);
		}
		final char[] chn = textBuffer;
		final int len = width, off = 0;
		final int X = x, Y = y;
		final Graphics gfx = g;
		final int alignment = align;

		if (pixels == null) {

			final int w = measureChars(chn, off, len), h = fullWidth;
			// The alignment offset is computed from the measured width, so anchors such as right
			// or centre shift the whole run.
			final int fx = X + FrameSet.alignOffsetXFlipped(alignment, w), fy = Y + FrameSet.alignOffsetYFlipped(alignment, h);

			gfx.setFont(font);
			switch (effectType) {
			case 1:
				gfx.setColor(withAlpha(highlightColor));
				gfx.drawChars(chn, off, len, fx + 1, fy, 20);
				gfx.drawChars(chn, off, len, fx + 1, fy + 1, 20);
				break;

			case 2:
				gfx.setColor(withAlpha(highlightColor));
				gfx.drawChars(chn, off, len, fx + 1, fy, 20);
				gfx.drawChars(chn, off, len, fx - 1, fy, 20);
				gfx.drawChars(chn, off, len, fx, fy - 1, 20);
				gfx.drawChars(chn, off, len, fx, fy + 1, 20);
				break;
			}
			gfx.setColor(withAlpha(normalColor));
			gfx.drawChars(chn, off, len, fx, fy, 20);
			return;
		}

		final int[] pixels = this.pixels;
		final int WIDTH = maxWidth;
		// Glyphs are laid out from x 0 of the buffer, and the blit width W covers exactly that
		// run.
		final int W = measureChars(chn, off, len), H = fullWidth;
		final int drawX = X + FrameSet.alignOffsetXFlipped(alignment, W), drawY = Y + FrameSet.alignOffsetYFlipped(
				alignment, H);

		switch (effectType) {
		case 1:
			drawGlyphs(chn, off, len, withAlpha(highlightColor));
			gfx.drawRGB(pixels, 0, WIDTH, drawX + 1, drawY + 1, W, H, true);
			if (!(outline))
				gfx.drawRGB(pixels, 0, WIDTH, drawX + 1, drawY, W, H, true);
			break;

		case 2:
			int alpha;
			alpha = alphaColor;
			setAlphaLevel((alpha >>> 24) / 2);
			drawGlyphs(chn, off, len, withAlpha(highlightColor));
			gfx.drawRGB(pixels, 0, WIDTH, drawX + 1, drawY, W, H, true);
			gfx.drawRGB(pixels, 0, WIDTH, drawX - 1, drawY, W, H, true);
			gfx.drawRGB(pixels, 0, WIDTH, drawX, drawY + 1, W, H, true);
			gfx.drawRGB(pixels, 0, WIDTH, drawX, drawY - 1, W, H, true);
			alphaColor = alpha;
			break;
		}
		drawGlyphs(chn, off, len, withAlpha(normalColor));
		gfx.drawRGB(pixels, 0, WIDTH, drawX, drawY, W, H, true);
	}

	/**
	 * Sums per-character widths without clipping. Unlike fitChars, it can exceed maxWidth.
	 */
	public final int stringWidth(String s) {
		final int l = s.length();
		int i = 0;
		int w = 0;
		for (; i < l; i++)
			w += charWidth(s.charAt(i));

		return w;
	}

	public static int charWidth(char c) {
		return  ((c < 0 || c > 0xff) ? fullWidth : halfWidth);
	}

	private void drawGlyph(char ch, int x, int color) {
		if (outline) {
			// Clears the top byte so the palette entries can carry their own alpha. Example: alpha
			// 255 gives entries of 76 and 178 alpha (integer division by 10).
			int rgb = (color << 8) >>> 8;
			int alpha = alphaColor >>> 24;
			palette[0] = 0;
			palette[1] = (alpha * 3 / 10 << 24) | rgb;
			palette[2] = (alpha * 7 / 10 << 24) | rgb;
			palette[3] = color;
		}
		if (ch > 0xff)
			drawWideGlyph(ch, x, color);
		else
			drawNarrowGlyph(ch, x, color);
	}

	private void drawGlyphs(final char[] chn, final int off, final int len,
			int color) {
		if (outline) {
			int rgb = (color << 8) >>> 8;
			int alpha = alphaColor >>> 24;
			palette[0] = 0;
			palette[1] = (alpha * 3 / 10 << 24) | rgb;
			palette[2] = (alpha * 7 / 10 << 24) | rgb;
			palette[3] = color;
		}
		char ch;
		// currX advances by fullWidth for chars above 0xFF and by halfWidth otherwise, matching
		// measureChars, so the blit width equals the pixels written.
		for (int i = 0, currX = 0; i < len; i++) {
			ch = chn[off + i];
			if (ch > 0xff) {
				drawWideGlyph(ch, currX, color);
				currX += fullWidth;
			} else {
				drawNarrowGlyph(ch, currX, color);
				currX += halfWidth;
			}
		}
	}

	private static int measureChars(final char[] chn, final int off,
			final int len) {
		try {
			int width = 0, i = 0;
			char ch;
			for (; i < len; i++) {
				ch = chn[off + i];
				width += (ch < 0 || ch > 0xff) ? fullWidth : halfWidth;
			}
			return width;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	private void drawWideGlyph(char c, int x, int color) {
		// A glyph that would extend past the buffer's row width is skipped whole, not clipped.
		if (x + fullWidth > maxWidth)
			return;

		int off = findGlyphIndex(c);
		if (off == -1)
			off = defaultGlyph;

		switch (fullWidth) {
		case 12: {
			final int color1 = color, x1 = x;
			x = off;
			// Starts one pixel left because each inner loop increments pix before writing.
			off = (x1) - (1);
			final byte[] glyphs = this.largeBitmaps;
			final int[] pixels = this.pixels;
			final int WIDTH = maxWidth;
			// Each step reads 3 bytes (24 bits) holding two 12-pixel rows. Six steps cover 18
			// bytes. The first byte is not masked, but its sign-extended high bits are never
			// tested.
			for (int y = 0, rows = 12, rowIdx = x; y < rows;) {
				int bits = glyphs[rowIdx++] << 16
						| (glyphs[rowIdx++] & 0xFF) << 8
						| (glyphs[rowIdx++] & 0xFF);
				int mask = 0x1000000;
				int pix = off;
				// The mask walks from bit 23 down to bit 12 for the upper row. Shifting left
				// afterwards puts it back to bit 12, so the next loop covers bits 11 to 0.
				while ((mask >>= 1) >= 4096) {
					pix++;
					pixels[pix] = ((bits & mask) == 0 ? 0 : color1);
				}
				mask <<= 1;
				off += WIDTH;
				pix = off;
				while ((mask >>= 1) > 0) {
					pix++;
					pixels[pix] = ((bits & mask) == 0 ? 0 : color1);
				}
				off += WIDTH;
				y += 2;
			}
			break;
		}

		case 16:
			if (outline) {
				final int x1 = x;
				x = off;
				off = (x1) - (1);
				final byte[] glyphs1 = this.largeBitmaps;
				final int[] pixels1 = this.pixels;
				final int[] palette1 = palette;
				final int WIDTH1 = maxWidth;
				// Each row is 4 bytes. Each 2-bit field, taken from the low bits upward, selects a
				// palette colour instead of a plain on/off pixel.
				for (int y = 0, rows = 16, rowIdx = x; y < rows; y++) {
					int bits = ((glyphs1[rowIdx++] & 0xFF) << 24)
							| ((glyphs1[rowIdx++] & 0xFF) << 16)
							| ((glyphs1[rowIdx++] & 0xFF) << 8)
							| (glyphs1[rowIdx++] & 0xFF);
					int pix = off;
					for (int shift = 0; shift <= 0x20; shift += 2) {
						pix++;
						pixels1[pix] = (palette1[bits >>> shift & 3]);
					}
					off += WIDTH1;
				}

				return;
			} else {
				final int color2 = color, x1 = x;
				x = off;
				off = (x1) - (1);
				final byte[] data = this.largeBitmaps;
				final int[] pixels = this.pixels;
				final int WIDTH = maxWidth;
				int data1 = 0;
				int rows = 16, row = x;
				for (int y = 0; y < rows;) {
					// Two bytes per row, one bit per pixel, most significant bit on the left.
					// Sixteen rows use the 32 bytes of a glyph.
					data1 = data[row++] << 8 | data[row++] & 0xFF;
					int mask = 0x10000;
					int pix = off;
					while ((mask >>= 1) > 0) {
						pix++;
						pixels[pix] = ((data1 & mask) == 0 ? 0 : color2);
					}
					off += WIDTH;
					y++;
				}
			}
			break;
		}
	}

	private void drawNarrowGlyph(char c, int offset, int color) {
		if (offset + halfWidth > maxWidth)
			return;
		// The narrow table holds chars 32 to 127; others are drawn as '?'. Example: 'A' (65) at
		// fullWidth 12 gives 33 * 18 / 2 = 297.
		if (c < 32 || c > 127)
			c = '?';
		int glyphIdx = (c - 32) * rowBytes / 2;
		switch (fullWidth) {
		case 12:
			int[] pixels = this.pixels;
			byte[] smallBitmaps = this.smallBitmaps;
			int WIDTH = maxWidth;
			// At fullWidth 12 a narrow glyph is 9 bytes. Each step reads 3 bytes holding four
			// 6-pixel rows, with thresholds at bits 18, 12, 6 and 0. Three steps cover the 12
			// rows.
			for (int y = 0, rows = 12, rowIdx = glyphIdx; y < rows;) {
				int rowData = smallBitmaps[rowIdx++] << 16
						| (smallBitmaps[rowIdx++] & 0xFF) << 8
						| smallBitmaps[rowIdx++] & 0xFF;
				int mask = 0x1000000;
				int pix = offset - 1;
				while ((mask >>= 1) >= 262144) {
					pix++;
					pixels[pix] = ((rowData & mask) == 0 ? 0 : color);
				}
				mask <<= 1;
				offset += WIDTH;
				pix = offset - 1;
				while ((mask >>= 1) >= 4096) {
					pix++;
					pixels[pix] = ((rowData & mask) == 0 ? 0 : color);
				}
				mask <<= 1;
				offset += WIDTH;
				pix = offset - 1;
				while ((mask >>= 1) >= 64) {
					pix++;
					pixels[pix] = ((rowData & mask) == 0 ? 0 : color);
				}
				mask <<= 1;
				offset += WIDTH;
				pix = offset - 1;
				while ((mask >>= 1) > 0) {
					pix++;
					pixels[pix] = ((rowData & mask) == 0 ? 0 : color);
				}
				offset += WIDTH;
				y += 4;
			}
			break;

		case 16:
			if (!outline) {
				int x = offset;
				offset = (x) - (1);
				final byte[] data = this.smallBitmaps;
				final int[] pixels1 = this.pixels;
				final int WIDTH1 = maxWidth;
				byte rowData1 = 0;
				int rows = 16, row = glyphIdx;
				// One byte per row gives 8 pixels. Sixteen rows use the 16 bytes of a narrow
				// glyph.
				for (int y = 0; y < rows; y++) {
					rowData1 = data[row++];
					int mask = 0x100;
					int pix = offset;
					while ((mask >>= 1) > 0) {
						pix++;
						pixels1[pix] = ((rowData1 & mask) == 0 ? 0 : color);
					}
					offset += WIDTH1;
				}
				return;
			} else {
				int x = offset;
				offset = (x) - (1);
				final byte[] data = this.smallBitmaps;
				final int[] pixels1 = this.pixels;
				final int[] palette1 = palette;
				final int WIDTH1 = maxWidth;
				int rowData1 = 0;
				int rows = 16, row = glyphIdx;
				for (int y = 0; y < rows; y++) {
					// Two bytes per row at 2 bits per pixel index the palette, so a narrow outline
					// glyph spans 32 bytes.
					rowData1 = (data[row++] << 8) | (data[row++] & 0xFF);
					int pix = offset;
					for (int shift = 0; shift <= 0x10; shift += 2) {
						pix++;
						pixels1[pix] = (palette1[(rowData1 >>> shift) & 3]);
					}
					offset += WIDTH1;
				}

				return;
			}
		}
	}

	/**
	 * Chars are split into 2048 segments by their high bits. indexTable gives the first key slot
	 * of each segment, and charKeys holds the low 5 bits, which must be ascending within a segment
	 * for the binary search. Example: U+4E2D is segment 625, key 13. A hit returns a byte offset
	 * into largeBitmaps (slot * rowBytes), and a miss returns -1.
	 */
	private int findGlyphIndex(char ch) {//根据输入的字取得该字的位图索引
		if (ch < 0)
			ch += 0xffff;
		byte[] keys = charKeys;
		int x = ch & 0x1F, seg = ch >> 5, mid, midV;
		int begin = indexTable[seg], end;
		// The search ends before the next segment's first slot; a next-segment start below begin
		// limits it to the single slot begin.
		if ((end = indexTable[seg + 1] - 1) < begin - 1)
			end = begin;
		// 在该分段内按低5位关键码二分查找
		while (end >= begin) {
			mid = begin + ((end - begin) >> 1);
			midV = keys[mid];
			if (x == midV)
				return mid * rowBytes;
			if (x > midV)
				begin = mid + 1;
			else
				end = mid - 1;
		}
		return -1;
	}
}
