/*
 * Reads the device.bin resource once, field by field, into static screen, viewport, font, timing,
 * cache and input settings that other code reads directly. The same open stream is handed to
 * KeyInput.load partway through, so the resource's byte layout must match this exact read order.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

/**
 * เซ็ตค่าจอ/ฟอนต์/อินพุต (จาก device.bin)
 */
public final class DeviceConfig {

    public static boolean paused = false;
    public static Font font = null;
    public static int	textOffsetY, zoom, framesPerSecond, fullCharWidth, imageCacheLimit, motionCacheLimit, bufferKb, screenWidth, screenHeight, fontHeight, viewTop, viewBottom, viewLeft, viewRight, viewWidth, viewHeight, imageCacheHalf, motionCacheHalf;
    public static	byte trimInterval;
    public static boolean	resetStoreOnWrite, touchEnabled, keepImagesOnTrim, touchInput, leftSoftFirst, keepClosedPanels, letterboxed, zoomed;

    /**
     * โหลด device.bin (byte stream): ขนาดจอ, config ฟอนต์/สี/offset, sound เปิด/ปิด, key config
     */
    public static void loadDeviceConfig() {
        // A failed open stops with an unchecked exception before any field is read.
        if (!GameUtil.openResource("/", "device.bin")) {
            throw new RuntimeException();
        }

        try {
            GameUtil.getInput().readInt(); // unused
            leftSoftFirst = GameUtil.getInput().readBoolean();
            touchInput = GameUtil.getInput().readBoolean();
            // KeyInput.load consumes its own bytes from the same stream, so the screen size below
            // is read from wherever it stops.
            KeyInput.load(GameUtil.getInput());
            screenWidth = GameUtil.getInput().readInt();
            screenHeight = GameUtil.getInput().readInt();
            viewLeft = GameUtil.getInput().readInt();
            viewTop = GameUtil.getInput().readInt();
            viewRight = GameUtil.getInput().readInt();
            viewBottom = GameUtil.getInput().readInt();
            zoomed = GameUtil.getInput().readBoolean();
            zoom = GameUtil.getInput().readByte();
            viewWidth = viewRight - viewLeft;
            viewHeight = viewBottom - viewTop;
            // Example: a 240x320 screen with view bounds 0,0,240,300 gives viewHeight 300, so
            // letterboxed becomes true; this method only ever sets it and never clears it.
            if ((viewWidth != screenWidth) || (viewHeight != screenHeight)) {
                letterboxed = true;
            }
            // Face 0 and style 0 are the MIDP system face and plain style, and sizes 8, 0 and 16
            // are SIZE_SMALL, SIZE_MEDIUM and SIZE_LARGE. Any other code leaves font unchanged,
            // which is null on first load.
            switch (GameUtil.getInput().readByte()) {
            case 1: // SMALL
                font = Font.getFont(0, 0, 8);
                break;
            case 2: // MEDIUM
                font = Font.getFont(0, 0, 0);
                break;
            case 3: // LARGE
                font = Font.getFont(0, 0, 16);
                break;
            }
            GameUtil.getInput().readByte();
            fontHeight = GameUtil.getInput().readByte();
            fullCharWidth =  GameUtil.getInput().readByte();
            textOffsetY =  GameUtil.getInput().readByte();
            GameUtil.getInput().readBoolean();
            trimInterval = GameUtil.getInput().readByte();
            bufferKb =  GameUtil.getInput().readByte();
            framesPerSecond =  GameUtil.getInput().readByte();
            resetStoreOnWrite = GameUtil.getInput().readBoolean();
            touchEnabled = GameUtil.getInput().readBoolean();
            GameUtil.getInput().readBoolean();
            GameUtil.getInput().readByte();
            keepClosedPanels = GameUtil.getInput().readBoolean();
            keepImagesOnTrim = GameUtil.getInput().readBoolean();
            // Shifting left by 10 gives fixed point with 10 fraction bits, e.g. 240 becomes 245760
            // and imageCacheHalf becomes 122880, which is 120 << 10.
            imageCacheLimit = GameUtil.getInput().readInt() << 10;
            imageCacheHalf = imageCacheLimit / 2;
            motionCacheLimit = GameUtil.getInput().readInt() << 10;
            motionCacheHalf = motionCacheLimit / 2;
            // These constants replace the frame rate, character width and text offset read above;
            // those bytes were still consumed so that later reads stay aligned.
            framesPerSecond = 24;
            fullCharWidth = 16;
            paused = false;
            textOffsetY = -1;
        } catch (Exception e) {
           // A read failure is only printed, so fields after it keep their earlier values and the
           // resource is still closed below.
           e.printStackTrace();
        }

        GameUtil.closeResource();
        System.gc();
    }
}
