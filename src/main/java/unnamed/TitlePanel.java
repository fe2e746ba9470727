/*
 * Draws the title menu from a Dialog passed in through onChanged. Until MainMenuScreen.initialized
 * is set it shows only a two-button prompt; after that it draws the backdrop animation and then
 * the layers along the dialog's section path. isSelectable picks the layers to show: the active
 * section, plus root section 0 beneath sections 1 and 3. Sections map to content this way: 0 is a
 * selection icon, 1 the record list, 2 the help text, 3 a list menu and 5 the about text.
 * contains() advances the backdrop and scrolls whichever text is active.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TitlePanel
        extends Widget {
    private Dialog dialog;
    /**
     * Layout entries: [0] is the backdrop animation id, [1] and [2] are the icon position, and [3]
     * is the icon image id before 6000 is added.
     */
    private short[] titleLayout = UiResources.getNamedData("Title");
    private TextLayout helpText;
    private TextLayout aboutText;
    private short[] itemOffsets;
    private Animator backdrop;

    public TitlePanel(String string) {
        super(string);
        // Construction fails with an exception when the "Title" data is missing.
        if (this.titleLayout == null) {
            GameUtil.log("Title生成失败!");
            throw new RuntimeException();
        }
        this.helpText = ScreenDrawer.createTextPanel(GameConfig.description);
        this.aboutText = ScreenDrawer.createTextPanel(GameConfig.copyright);
        this.itemOffsets = new short[4];
        this.itemOffsets[0] = 6000;
        (this.backdrop = new Animator(this.titleLayout[0], (byte) 3, (byte) 1)).setFrame(0);
        // The backdrop box covers the whole view.
        this.backdrop.setBoxB(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
    }

    @Override
    public final void onChanged(Object object) {
        this.dialog = (Dialog) object;
    }

    private boolean isSelectable(int index) {
        int current = this.dialog.getCurrent();
        // Position getQueueCount() is the active section itself, since getQueueEntry returns
        // current there.
        if (index == this.dialog.getQueueCount()) {
            return true;
        }
        // With a path of [0] and current 3, both position 0 and position 1 are drawn, so the menu
        // appears over the root icon.
        if ((current == 1 || current == 3) && index == 0) {
            return true;
        }
        return false;
    }

    @Override
    public final void draw(Graphics graphics, int offsetX, int offsetY) {
        int queueCount;
        graphics.setColor(0);
        graphics.fillRect(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
        // Until initialization, the prompt is the only thing drawn, over the black fill.
        if (!MainMenuScreen.initialized) {
            ScreenDrawer.drawButtons(graphics, "开启", "关闭");
            ScreenDrawer.drawOkDialog(graphics, "是否开始音乐", 12);
            return;
        }
        this.backdrop.drawFrame(graphics);
        queueCount = this.dialog.getQueueCount();
        // Walks the path up to and including the active section, so lower layers are painted first
        // and the active one ends up on top.
        for (int i = 0; i <= queueCount; ++i) {
            if (!this.isSelectable(i)) continue;
            switch (this.dialog.getQueueEntry(i)) {
                case 0: {
                    int frameIndex = this.dialog.getSectionValue(0);
                    int x = this.titleLayout[1] + offsetX;
                    int y = this.titleLayout[2] + offsetY;
                    FrameSet iconSet = GraphicsCache.getImage(this.titleLayout[3] + 6000);
                    // titleEntryData holds three values per entry, and the third picks the frame,
                    // so selection 4 reads index 14. Anchor 1 centres the icon horizontally on x.
                    iconSet.drawFrameSized(graphics, GameTables.titleEntryData[frameIndex * 3 + 2], x, y, 1);
                    break;
                }
                case 1: {
                    int value = this.dialog.getSectionValue(1);
                    ScreenDrawer.drawRecordList(graphics, this.dialog.getOptions(1), value);
                    break;
                }
                case 2: {
                    ScreenDrawer.drawTextPanel(graphics, this.helpText);
                    break;
                }
                case 3: {
                    ListCursor section = this.dialog.getSection(3);
                    int x = -1;
                    // The frame width is four full-width characters plus 60 pixels.
                    int w = (DeviceConfig.fullCharWidth << 2) + 60;
                    int cursorPos = 0;
                    int total = section.getCount();
                    int startY = -1;
                    ScreenDrawer.drawFramedRect(graphics, x, -1, w, cursorPos, total, startY, false);
                    ScreenDrawer.drawFrameRows(graphics, 0, section.getCount(), section.selected, false, section.getCount());
                    for (int row = 0; row < section.getCount(); ++row) {
                        ScreenDrawer.drawSelectedRow(graphics, section.getItem(row).name, row, row == section.selected, 8);
                    }
                    break;
                }
                case 5: {
                    ScreenDrawer.drawTextPanel(graphics, this.aboutText);
                }
            }
        }
        return;
    }

    @Override
    public final boolean contains(int x, int y) {
        int queueCount;
        // The backdrop advances one frame per call, whatever the menu state.
        this.backdrop.stepFrame();
        queueCount = this.dialog.getQueueCount();
        for (int i = 0; i <= queueCount; ++i) {
            if (!this.isSelectable(i)) continue;
            // The switch uses the active section rather than entry i; for sections 2 and 5, only
            // the last position passes isSelectable, so the text scrolls at most once per call.
            switch (this.dialog.getCurrent()) {
                case 2: {
                    TitlePanel.applyToggle(this.helpText);
                    break;
                }
                case 5: {
                    TitlePanel.applyToggle(this.aboutText);
                }
            }
        }
        // Always returns false, whatever keys were handled.
        return false;
    }

    /**
     * Key 2 is tested first and clears scrollDown, key 3 sets it, and update() runs only when one
     * of them is held.
     */
    private static void applyToggle(TextLayout textLayout) {
        if (textLayout == null) {
            return;
        }
        if (KeyInput.isKeyDown(2)) {
            textLayout.scrollDown = false;
            textLayout.update();
            return;
        }
        if (KeyInput.isKeyDown(3)) {
            textLayout.scrollDown = true;
            textLayout.update();
            return;
        }
    }
}
