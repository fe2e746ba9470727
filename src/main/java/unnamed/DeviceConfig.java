package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

/**
 * เซ็ตค่าจอ/ฟอนต์/อินพุต (จาก device.bin)
 */
public final class DeviceConfig {

    public static boolean paused = false;
    public static Font font = null;
    public static int	selectedIndex, colorDepth, itemHeight, lineHeight, scaledWidth, scaledHeight, speed, screenWidth, screenHeight, spacingX, viewTop, viewBottom, viewLeft, viewRight, viewWidth, viewHeight, centerX, centerY;
    public static	byte bgStyle;
    public static boolean	keyRepeat, touchEnabled, fullscreen, vibrateEnabled, soundEnabled, reverseInput, resized, clipEnabled;

    /**
     * โหลด device.bin (byte stream): ขนาดจอ, config ฟอนต์/สี/offset, sound เปิด/ปิด, key config
     */
    public static void loadDeviceConfig() {
        // A missing device.bin is fatal here, unlike a malformed one, which is only logged below.
        if (!GameUtil.openResource("/", "device.bin")) {
            throw new RuntimeException();
        }

        // Fields are read strictly in file order. The discarded reads keep the stream aligned, so
        // removing one shifts every later field.
        try {
            GameUtil.getInput().readInt(); // unused
            // On a read failure, fields already read keep their new values and the rest keep their
            // old ones.
            soundEnabled = GameUtil.getInput().readBoolean();
            vibrateEnabled = GameUtil.getInput().readBoolean();
            KeyInput.load(GameUtil.getInput());
            screenWidth = GameUtil.getInput().readInt();
            screenHeight = GameUtil.getInput().readInt();
            viewLeft = GameUtil.getInput().readInt();
            viewTop = GameUtil.getInput().readInt();
            viewRight = GameUtil.getInput().readInt();
            viewBottom = GameUtil.getInput().readInt();
            clipEnabled = GameUtil.getInput().readBoolean();
            colorDepth = GameUtil.getInput().readByte();
            viewWidth = viewRight - viewLeft;
            viewHeight = viewBottom - viewTop;
            // This is only ever set to true here, never cleared.
            if ((viewWidth != screenWidth) || (viewHeight != screenHeight)) {
                resized = true;
            }
            // Uses MIDP Font face 0 (system) and style 0 (plain), with sizes 8/0/16 for small,
            // medium and large. Any other code leaves font unchanged, which is null on first load.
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
            spacingX = GameUtil.getInput().readByte();
            lineHeight =  GameUtil.getInput().readByte();
            selectedIndex =  GameUtil.getInput().readByte();
            GameUtil.getInput().readBoolean();
            bgStyle = GameUtil.getInput().readByte();
            speed =  GameUtil.getInput().readByte();
            itemHeight =  GameUtil.getInput().readByte();
            keyRepeat = GameUtil.getInput().readBoolean();
            touchEnabled = GameUtil.getInput().readBoolean();
            GameUtil.getInput().readBoolean();
            GameUtil.getInput().readByte();
            reverseInput = GameUtil.getInput().readBoolean();
            fullscreen = GameUtil.getInput().readBoolean();
            // Shifting left by 10 gives fixed point with 10 fraction bits, e.g. 240 becomes 245760
            // and centerX becomes 122880, which is 120 << 10.
            scaledWidth = GameUtil.getInput().readInt() << 10;
            centerX = scaledWidth / 2;
            scaledHeight = GameUtil.getInput().readInt() << 10;
            centerY = scaledHeight / 2;
            // These override the values just read from the file.
            itemHeight = 24;
            lineHeight = 16;
            paused = false;
            selectedIndex = -1;
        } catch (Exception e) {
           e.printStackTrace();
        }

        // Runs even after a caught read error.
        GameUtil.closeResource();
        System.gc();
    }
}
