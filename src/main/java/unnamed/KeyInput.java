/*
 * Turns device key codes and touches into 13 logical key slots that the game polls. load reads the
 * whole layout from one stream in a fixed order: the touch-hint flag, the row count, a table of 12
 * rows of codes, five direct codes, two soft-key codes and the touch regions. Canvas callbacks
 * call setKey or onTouch, and onTouch reuses setKey through a region's stored code. The loop reads
 * slots with isKeyDown and clears them with reset. setKey also records whether a press repeats the
 * previous slot within 500 ms.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 摇杆输入 - 键位映射/软键/触屏 */
public final class KeyInput {
    /**
     * Slots 0 and 1 are the raw left and right soft keys, 2 to 5 are up, down, left and right, 6
     * is the confirm group, 7 the right soft group, and 8 to 12 come from keyMap rows 7, 9, 0, 10
     * and 11.
     */
    private static boolean[] keyStates = new boolean[13];

    private static int keyUp;
    private static int keyDownCode;
    private static int keyLeft;
    private static int keyRight;
    private static int keyFire;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int leftSoftSlot;
    private static int rightSoftSlot;

    /**
     * Row r holds keyMapRows codes at indices r*keyMapRows onward; with 2 codes per row, row 5
     * sits at indices 10 and 11.
     */
    private static int[] keyMap;
    private static int keyMapRows;
    private static short[] touchRegions;

    private static int lastKey = 0;
    private static long lastKeyTime = 0;
    private static boolean keyRepeated = false;
    private static int repeatCount = 0;

    private static Image touchImage;
    private static boolean showTouchHint;

    /** 加载摇杆配置 */
    public static void load(DataInputStream input) {
        int count;
        try {
            showTouchHint = input.readBoolean();
            // Codes are read as signed bytes, so each stored key code lies in -128 to 127.
            keyMapRows = input.readByte();
            keyMap = new int[12 * keyMapRows];

            for (int i = 0; i < keyMapRows * 12; i++) {
                keyMap[i] = input.readByte();
            }

            keyUp = input.readByte();
            keyDownCode = input.readByte();
            keyLeft = input.readByte();
            keyRight = input.readByte();
            keyFire = input.readByte();
            int soft1 = input.readByte();
            int soft2 = input.readByte();

            // The flag picks which stream value is the left soft key and which keyMap row, 1 or 3,
            // joins each soft group.
            if (DeviceConfig.leftSoftFirst) {
                leftSoftKey = soft1;
                rightSoftKey = soft2;
                leftSoftSlot = 1;
                rightSoftSlot = 3;
            } else {
                leftSoftKey = soft2;
                rightSoftKey = soft1;
                leftSoftSlot = 3;
                rightSoftSlot = 1;
            }

            // Each touch region takes 5 shorts: the four rectangle values passed to
            // GameUtil.inRect and then a key code.
            touchRegions = new short[5 * (count = input.readUnsignedByte())];
            touchRegions = GameUtil.readShorts(input, 5 * count);

        } catch (Exception e) {
            GameUtil.log("Input 初始化异常");
            throw new RuntimeException();
        }
    }

    /** 设置按键状态 */
    public static void setKey(boolean pressed, int key) {
        int slot = 0;

        // Tests run in this order and the first match wins, so a code listed in two rows maps to
        // the earlier slot.
        if (containsKey(2, key) || key == keyUp) slot = 2;
        else if (key == keyDownCode || containsKey(8, key)) slot = 3;
        else if (key == keyLeft || containsKey(4, key)) slot = 4;
        else if (key == keyRight || containsKey(6, key)) slot = 5;
        else if (key == leftSoftKey || containsKey(leftSoftSlot, key) || containsKey(5, key) || key == keyFire) {
            // Only the exact soft-key code also sets raw slot 0; fire and the other codes in this
            // group set slot 6 alone.
            if (key == leftSoftKey) keyStates[0] = pressed;
            keyStates[6] = pressed;
            slot = 6;
        } else if (key == rightSoftKey || containsKey(rightSoftSlot, key)) {
            if (key == rightSoftKey) keyStates[1] = pressed;
            keyStates[7] = pressed;
            slot = 7;
        } else if (containsKey(7, key)) slot = 8;
        else if (containsKey(9, key)) slot = 9;
        else if (containsKey(0, key)) slot = 10;
        else if (containsKey(10, key)) slot = 11;
        else if (containsKey(11, key)) slot = 12;

        // 未匹配的按键不记录状态
        if (slot != 0) keyStates[slot] = pressed;

        if (pressed) {
            // A press counts as repeated when it hits the same slot within 500 ms of the previous
            // press, e.g. presses at 1000 and 1400 ms. repeatCount then holds that slot number,
            // not a tally.
            if (lastKey == slot && System.currentTimeMillis() - lastKeyTime <= 500L) {
                keyRepeated = true;
                repeatCount = slot;
            } else {
                repeatCount = 0;
                keyRepeated = false;
            }
            lastKey = slot;
            lastKeyTime = System.currentTimeMillis();
        }
    }

    public static boolean isRepeated() {
        return keyRepeated;
    }

    public static int getRepeatCount() {
        return repeatCount;
    }

    /** 获取当前按下的第一个按键 */
    public static byte firstPressedKey() {
        // The lowest set slot wins, so the raw soft-key slots come before the directions; -1 means
        // nothing is held.
        for (byte slot = 0; slot < keyStates.length; ++slot) {
            if (keyStates[slot]) return slot;
        }
        return -1;
    }

    public static void reset() {
        // Repeat tracking is cleared too, so the first press after a reset is never a repeat.
        for (int i = 0; i < 13; i++) {
            keyStates[i] = false;
        }
        lastKey = 0;
        lastKeyTime = 0L;
        repeatCount = 0;
        keyRepeated = false;
    }

    public static boolean isKeyDown(int slot) {
        return keyStates[slot];
    }

    private static boolean containsKey(int slot, int key) {
        for (int i = 0; i < keyMapRows; i++) {
            if (key == keyMap[slot * keyMapRows + i]) return true;
        }
        return false;
    }

    /** 处理触屏输入 */
    public static void onTouch(int x, int y, boolean pressed) {
        // Touches are ignored unless the device config enables touch input.
        if (!DeviceConfig.touchInput) return;
        if (touchRegions == null) return;

        int len = touchRegions.length;
        // The first region containing the point wins, and its code goes through setKey like a real
        // key.
        for (int i = 0; i < len; i += 5) {
            if (GameUtil.inRect(x, y, touchRegions[i], touchRegions[i + 1],
                    touchRegions[i + 2], touchRegions[i + 3])) {
                setKey(pressed, touchRegions[i + 4]);
                return;
            }
        }
    }

    /** 绘制触摸提示图 */
    public static void drawTouchHint(Graphics g) {
        if (!showTouchHint) return;

        // The image is loaded once; if loading fails the hint stays off from then on.
        if (touchImage == null) {
            try {
                touchImage = Image.createImage("/touch.png");
            } catch (Exception e) {
                showTouchHint = false;
                return;
            }
        }

        // Centred horizontally and placed at the bottom edge: on a 240-wide screen a 200-wide
        // image is drawn at x 20.
        g.drawImage(touchImage,
                (DeviceConfig.screenWidth - touchImage.getWidth()) / 2,
                DeviceConfig.screenHeight - touchImage.getHeight(),
                0);
    }
}
