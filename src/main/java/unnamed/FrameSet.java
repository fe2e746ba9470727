/*
 * Holds one sprite-sheet image and the source rectangles of its frames, loads both from a data
 * stream, and draws frames anchored at one of nine positions. Layout mode 1 stores an explicit
 * rectangle for each frame, while mode 2 cuts the image into a grid of equal cells sized from the
 * image. Anchor codes 0 to 8 run clockwise from top-left (0 top-left, 1 top-centre, 2 top-right, 3
 * right-centre, 4 bottom-right, 5 bottom-centre, 6 bottom-left, 7 left-centre) with 8 as the
 * centre. getTransform turns each code into MIDP Graphics anchor flags, and the alignOffset
 * helpers give the matching pixel shifts. Every draw calls increment(), and onUpdate releases the
 * image and the tables.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSet
        extends TrackedCounter {
    Image image;
    private int frameWidth;
    private int frameHeight;
    /**
     * X and Y are filled in both layouts, but width and height are only filled in mode 1; mode 2
     * takes sizes from frameWidth and frameHeight.
     */
    public short[] regionX;
    public short[] regionY;
    public short[] regionW;
    public short[] regionH;
    /**
     * 1 means explicit regions and 2 means a grid; it decides where frame sizes and positions come
     * from.
     */
    byte layoutMode;

    /**
     * Returns how far left of the anchor point the box's left edge lies: for a width of 30, anchor
     * 2 gives 30 and anchor 8 gives 15.
     */
    public static int alignOffsetX(int anchor, int size) {
        switch (anchor) {
            case 0:
            case 6:
            case 7: {
                return 0;
            }
            case 2:
            case 3:
            case 4: {
                return size;
            }
            case 1:
            case 5:
            case 8: {
                return size / 2;
            }
        }
        return 0;
    }

    public static int alignOffsetY(int anchor, int size) {
        switch (anchor) {
            case 0:
            case 1:
            case 2: {
                return 0;
            }
            case 4:
            case 5:
            case 6: {
                return size;
            }
            case 3:
            case 7:
            case 8: {
                return size / 2;
            }
        }
        return 0;
    }

    /**
     * These are the negated forms of alignOffsetX and alignOffsetY; drawRegionPart feeds them a
     * negative size difference, so the results come out positive.
     */
    public static int alignOffsetXFlipped(int anchor, int size) {
        switch (anchor) {
            case 0:
            case 6:
            case 7: {
                return 0;
            }
            case 2:
            case 3:
            case 4: {
                return -size;
            }
            case 1:
            case 5:
            case 8: {
                return -size / 2;
            }
        }
        return 0;
    }

    public static int alignOffsetYFlipped(int anchor, int size) {
        switch (anchor) {
            case 0:
            case 1:
            case 2: {
                return 0;
            }
            case 4:
            case 5:
            case 6: {
                return -size;
            }
            case 3:
            case 7:
            case 8: {
                return -size / 2;
            }
        }
        return 0;
    }

    FrameSet() {
        this.count = 1;
        this.lastCount = 1;
    }

    /**
     * Loads a FrameSet from the data stream. Supports layout mode 1 (regions) and mode 2 (grid).
     */
    public static FrameSet load(DataInputStream dis, int id) {
        try {
            FrameSet frameSet = new FrameSet();
            frameSet.id = id;

            frameSet.layoutMode = dis.readByte();

            // The column and row counts default to 1 and are only read from the stream when the
            // layout is not mode 1.
            byte cols = 1;
            byte rows = 1;
            if (frameSet.layoutMode == 1) {
                // The region count is a signed 16-bit value, followed by four shorts per region
                // (x, y, width, height).
                int regionCount = (int) dis.readShort();
                frameSet.regionX = new short[regionCount];
                frameSet.regionY = new short[regionCount];
                frameSet.regionW = new short[regionCount];
                frameSet.regionH = new short[regionCount];
                for (int i = 0; i < regionCount; i++) {
                    frameSet.regionX[i] = dis.readShort();
                    frameSet.regionY[i] = dis.readShort();
                    frameSet.regionW[i] = dis.readShort();
                    frameSet.regionH[i] = dis.readShort();
                }
            } else {
                cols = dis.readByte();
                rows = dis.readByte();
            }
            // The image bytes follow the layout header and use up the rest of the stream.
            frameSet.image = readImage(dis, -1);
            if (frameSet.layoutMode == 2) {
                // Cell size uses integer division, so leftover pixels are ignored: a 100-pixel
                // width with 3 columns gives cells 33 pixels wide.
                frameSet.frameWidth = frameSet.image.getWidth() / cols;
                frameSet.frameHeight = frameSet.image.getHeight() / rows;

                int i2 = 0;
                // The column count is recomputed from the cell size, and it can exceed cols: a
                // width of 10 with 4 columns gives cells 2 pixels wide and 5 columns.
                int colCount = frameSet.image.getWidth() / frameSet.frameWidth;
                int rowCount = frameSet.image.getHeight() / frameSet.frameHeight;
                frameSet.regionX = new short[colCount * rowCount];
                frameSet.regionY = new short[colCount * rowCount];

                // Frames are numbered row by row, so frame = row * colCount + column.
                for (int i = 0; i < rowCount; i++) {
                    for (int j = 0; j < colCount; j++) {
                        frameSet.regionX[i2] = (short) (j * frameSet.frameWidth);
                        frameSet.regionY[i2] = (short) (i * frameSet.frameHeight);
                        i2++;
                    }
                }
            }
            return frameSet;
        } catch (Throwable thrown) {
            // Rethrows the original exception, checked or not, without wrapping it, so stream
            // IOExceptions reach the caller unchanged.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Each value is cast to short, so values outside -32768..32767 wrap; this needs the mode-1
     * arrays to exist.
     */
    public final void setRegion(int index, int x, int y, int width, int height) {
        this.regionX[index] = (short) x;
        this.regionY[index] = (short) y;
        this.regionW[index] = (short) width;
        this.regionH[index] = (short) height;
    }

    /**
     * Region layouts have a size per frame, while grids share one cell size.
     */
    public final int getFrameWidth(int frame) {
        if (this.layoutMode == 1) {
            return this.regionW[frame];
        }
        return this.frameWidth;
    }

    public final int getFrameHeight(int frame) {
        if (this.layoutMode == 1) {
            return this.regionH[frame];
        }
        return this.frameHeight;
    }

    /**
     * Counts grid columns, and getPixels uses this as the row stride.
     */
    public final int getFrameCount() {
        return this.image.getWidth() / this.frameWidth;
    }

    /**
     * Extracts ARGB pixel data for the given frame.
     */
    public final int[] getPixels(int frame) {
        // The pixel array is packed exactly to the frame size, with scanlength equal to the frame
        // width.
        int argbData[] = new int[this.getFrameWidth(frame) * this.getFrameHeight(frame)];
        int srcX;
        int srcY;
        int srcW;
        int srcH;
        if (this.layoutMode == 1) {
            srcX = this.regionX[frame];
            srcY = this.regionY[frame];
            srcW = this.regionW[frame];
            srcH = this.regionH[frame];
        } else {
            // In a grid with 4 columns, frame 5 is read from column 1 and row 1.
            srcX = this.frameWidth * (frame % this.getFrameCount());
            srcY = this.frameHeight * (frame / this.getFrameCount());
            srcW = this.frameWidth;
            srcH = this.frameHeight;
        }
        this.image.getRGB(argbData, 0, srcW, srcX, srcY, srcW, srcH);
        return argbData;
    }

    /**
     * Reads the image bytes from the stream into the shared buffer and creates an MIDP Image.
     */
    private static Image readImage(DataInputStream inputStream, int mode) {
        // length counts the bytes gathered so far in GameUtil's shared buffer.
        int length = 0;
        int n;
        try {
            // Reads to the end of the stream into the shared buffer, which the image must fit.
            while ((n = inputStream.read(GameUtil.getBuffer(), length, GameUtil.getBuffer().length - length)) > 0) {
                // The loop ends when read returns 0 or less, either at end of stream or once the
                // buffer is full and no room is requested.
                length += n;
            }
        } catch (Exception ex) {
            GameUtil.log("创建图片异常" + ex.toString());
            throw new RuntimeException();
        }
        // Decodes only the first length bytes of the shared buffer as an image.
        return Image.createImage(GameUtil.getBuffer(), 0, length);
    }

    /**
     * Draws the whole image rather than a single frame, placed by the anchor code.
     */
    public final void drawFrame(Graphics graphics, int x, int y, int anchor) {
        int anchorValue = getTransform(anchor);
        graphics.drawImage(this.image, x, y, anchorValue);
        this.increment();
    }

    public final void drawFrameSized(Graphics graphics, int frame, int x, int y, int anchor) {
        this.drawRegionPart(graphics, frame, x, y, this.getFrameWidth(frame), this.getFrameHeight(frame), anchor);
    }

    /**
     * Width and height are capped at the frame size. When a part is smaller, the source is shifted
     * so the visible part stays on the anchored edge: with anchor 2, a frame 40 wide and width 30,
     * the offset is 10 and the right 30 pixels are shown.
     */
    public final void drawRegionPart(Graphics graphics, int frame, int x, int y, int width, int height, int anchor) {
        if (width <= 0 || height <= 0) return;
        int anchorValue = getTransform(anchor);
        if (width >= this.getFrameWidth(frame)) {
            width = this.getFrameWidth(frame);
        }
        if (height >= this.getFrameHeight(frame)) {
            height = this.getFrameHeight(frame);
        }
        int offsetX = alignOffsetXFlipped(anchor, width - this.getFrameWidth(frame));
        int offsetY = alignOffsetYFlipped(anchor, height - this.getFrameHeight(frame));
        graphics.drawRegion(this.image, this.regionX[frame] + offsetX, this.regionY[frame] + offsetY, width, height, 0, x, y, anchorValue);
        this.increment();
    }

    /**
     * The caller gives the source offset inside the frame directly. Drawing always uses the
     * top-left anchor, and the last parameter is ignored.
     */
    public final void drawFrameRegion(Graphics graphics, int frame, int offsetX, int offsetY, int width, int height, int x, int y, int unused) {
        if (width <= 0 || height <= 0) return;
        int anchorValue = getTransform(0);
        if (width >= this.getFrameWidth(frame)) {
            width = this.getFrameWidth(frame);
        }
        if (height >= this.getFrameHeight(frame)) {
            height = this.getFrameHeight(frame);
        }
        graphics.drawRegion(this.image, this.regionX[frame] + offsetX, this.regionY[frame] + offsetY, width, height, 0, x, y, anchorValue);
        this.increment();
    }

    /**
     * The results are MIDP anchor flags: 20 is TOP|LEFT, 17 TOP|HCENTER, 24 TOP|RIGHT, 10
     * VCENTER|RIGHT, 40 BOTTOM|RIGHT, 33 BOTTOM|HCENTER, 36 BOTTOM|LEFT, 6 VCENTER|LEFT and 3
     * VCENTER|HCENTER; any other code gives 0.
     */
    private static int getTransform(int anchor) {
        int result = 0;
        switch (anchor) {
            case 0: {
                result = 20;
                break;
            }
            case 1: {
                result = 17;
                break;
            }
            case 2: {
                result = 24;
                break;
            }
            case 3: {
                result = 10;
                break;
            }
            case 4: {
                result = 40;
                break;
            }
            case 5: {
                result = 33;
                break;
            }
            case 6: {
                result = 36;
                break;
            }
            case 7: {
                result = 6;
                break;
            }
            case 8: {
                result = 3;
            }
        }
        return result;
    }

    /**
     * Drops the image and every region table, so no draw or size query may follow.
     */
    @Override
    public final void onUpdate() {
        this.image = null;
        this.regionX = null;
        this.regionY = null;
        this.regionW = null;
        this.regionH = null;
    }

    // Rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
