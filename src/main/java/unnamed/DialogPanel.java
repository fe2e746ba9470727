/*
 * Shows a modal text box built around a TextLayout and drives it one tick at a time. The public
 * state field picks a mode: 2 is the box that open() sets up, 3 adds a row of choices, and 1, 5
 * and 6 page or time out the text. open() sizes and centres the box on the view, resets the tick
 * counter and locks the screen. Each tick, contains() reads keys, advances the text and eventually
 * hides the panel and unlocks the screen. draw() paints the same mode using draw scripts and
 * offsets read from the shared "Dialog" layout table.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DialogPanel extends Widget {
    /**
     * Selects both the painting branch in draw and the input and timeout branch in contains. Only
     * 1, 2, 3, 5 and 6 are handled; any other value draws nothing and makes contains return false.
     */
    public byte state;
    /**
     * In state 5, draw paints the framed box while this is true and only the bare text otherwise;
     * open sets it and nothing in this class clears it.
     */
    public boolean open;
    public int selected;
    private int bgColor;
    /**
     * Incremented on every enabled call to contains and reset by open; state 2 closes once it
     * reaches framesPerSecond * 12 / 10.
     */
    public int tickCount;
    /**
     * Counts ticks spent after the text has reached its end in states 5 and 6; this class never
     * resets it.
     */
    public int holdTicks;
    public Animator commandBar;
    public Animator cornerBar;
    public TextLayout list;
    public String title;
    /**
     * The layout table supplies every offset, padding and script id used below: 11 to 14 pad left,
     * right, top and bottom, and 18 is the frame draw script. The values 19 and 21 are passed to
     * drawText for plain and highlighted text.
     */
    public short[] layout = UiResources.getNamedData("Dialog");
    /**
     * Passed to every runDrawScript call; entry 1 stays 0 unless layout[8] is nonzero.
     */
    private short[] colors;
    public String[] rows;

    public DialogPanel(String name) {
        super(name);
        // The field initializer has already run after super(name), so a missing "Dialog" entry
        // aborts construction here.
        if (this.layout == null) {
            GameUtil.log("dialog生成失败!");
            throw new RuntimeException();
        }
        this.list = new TextLayout();
        if (this.layout[8] != 0) {
            this.bgColor = ScreenDrawer.spriteFrameValue(this.layout[18], this.layout[9], this.layout[10]);
        }
        if (this.layout[5] != 0) {
            // The corner animation spans the whole view and exists only when layout[5] is nonzero,
            // so draw checks it for null.
            this.cornerBar = new Animator(this.layout[7], (byte) 2, (byte) 1);
            this.cornerBar.setBoxB(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
        }
        this.colors = new short[2];
        this.colors[0] = 6000;
        this.colors[1] = (short) this.bgColor;
    }

    /**
     * Paints at posX/posY as set by open; the x and y arguments are not read. Nothing is drawn
     * while the widget is inactive.
     */
    public final void draw(Graphics graphics, int x, int y) {
        if (this.isActive()) {
            switch (this.state) {
                case 1: {
                    // layout[6] sets the corner animation's order: 0 paints it under the frame, 1
                    // paints it over the frame and title.
                    if (this.cornerBar != null && this.layout[6] == 0) {
                        this.cornerBar.drawFrame(graphics);
                        this.cornerBar.stepFrame();
                    }
                    this.paintFrame(graphics);
                    // The title strip is drawn only when layout[20] holds a script id
                    // (non-negative) and a title has been set.
                    if (this.layout[20] >= 0 && this.title != null) {
                        ScreenDrawer.runDrawScript(graphics, this.layout[20], 0, this.posX, this.posY, this.width, this.height, this.colors);
                        ScreenDrawer.drawText(graphics, this.title, 0, this.posX + this.layout[24], this.posY + this.layout[25], this.layout[21], 5);
                    }
                    if (this.cornerBar != null && this.layout[6] == 1) {
                        this.cornerBar.drawFrame(graphics);
                        this.cornerBar.stepFrame();
                    }
                    if (!this.list.active && this.commandBar != null) {
                        this.commandBar.drawFrame(graphics);
                        this.commandBar.stepFrame();
                        return;
                    }
                    return;
                }
                case 2: {
                    // This is the same two-pass frame that paintFrame draws.
                    ScreenDrawer.runDrawScript(graphics, this.layout[18], 0, this.posX, this.posY, this.width, this.height, this.colors);
                    this.list.draw(graphics);
                    ScreenDrawer.runDrawScript(graphics, this.layout[18], 1, this.posX, this.posY, this.width, this.height, this.colors);
                    return;
                }
                case 3: {
                    this.paintFrame(graphics);
                    // A second box runs from the bottom edge of the text box down to the bottom of
                    // the view. It holds the prompt string layout[4] and the choice row.
                    ScreenDrawer.runDrawScript(graphics, this.layout[18], 0, this.posX, this.posY + this.height, this.width, DeviceConfig.viewHeight - this.posY - this.height, this.colors);
                    // The cursor strip is layout[17] pixels wide and hugs the right edge of the
                    // text box.
                    ScreenDrawer.drawCursor(graphics, this.posX + this.width - this.layout[17], this.posY, this.layout[17], this.height, 1);
                    ScreenDrawer.drawText(graphics, UiResources.getString(this.layout[4]), 0, this.posX + this.layout[11], this.posY + this.height + this.layout[11], 0, 0);
                    int textX = this.posX + this.layout[11] + 5;
                    // Choices run left to right. Each advances by length * fullCharWidth + 10, so a
                    // 2-character row with fullCharWidth 12 takes 34 pixels. The selected row uses
                    // layout[21].
                    for (int row = 0; row < this.rows.length; ++row) {
                        ScreenDrawer.drawText(graphics, this.rows[row], 0, textX, this.posY + this.height + this.layout[11] + GameTables.rowHeight + 2, row == this.selected ? (int)this.layout[21] : (int)this.layout[19], 0);
                        textX += this.rows[row].length() * DeviceConfig.fullCharWidth + 10;
                    }
                    ScreenDrawer.runDrawScript(graphics, this.layout[18], 1, this.posX, this.posY + this.height, this.width, DeviceConfig.viewHeight - this.posY - this.height, this.colors);
                    return;
                }
                case 5: {
                    if (this.open) {
                        this.paintFrame(graphics);
                        return;
                    }
                    this.list.draw(graphics);
                    return;
                }
                case 6: {
                    this.list.draw(graphics);
                    return;
                }
            }
            return;
        }
    }

    /**
     * Runs one tick of input and timing for the current state and returns true when the state is
     * handled; the coordinates are not read. After each handled key, KeyInput.reset stops the same
     * press from being seen again on the next tick.
     */
    public final boolean contains(int x, int y) {
        if (!this.enabled) {
            return false;
        }
        ++this.tickCount;
        switch (this.state) {
            case 1: {
                if (KeyInput.isKeyDown(6)) {
                    // Key 6 on the last page clears the text, hides the panel, drops the command
                    // bar and unlocks with fading. On an earlier page it only advances the text.
                    if (this.list.isAtEnd()) {
                        this.list.clearText();
                        this.enabled = false;
                        this.visible = false;
                        this.commandBar = null;
                        GameController.unlockScreen(true);
                        KeyInput.reset();
                    } else {
                        this.list.update();
                        KeyInput.reset();
                    }
                }
                this.list.tick();
                return true;
            }
            case 2: {
                this.list.tick();
                // Closes after framesPerSecond * 12 / 10 ticks; framesPerSecond 20 gives 24 ticks.
                if (this.tickCount >= DeviceConfig.framesPerSecond * 12 / 10) {
                    this.enabled = false;
                    this.visible = false;
                    GameController.unlockScreen(true);
                }
                return true;
            }
            case 3: {
                if (KeyInput.isKeyDown(6)) {
                    // The chosen index is stored through setStat under id 2 before the panel
                    // closes.
                    GameController.setStat((byte) 2, this.selected);
                    this.list.clearText();
                    this.enabled = false;
                    this.visible = false;
                    // Options locked without fading (showOptions).
                    GameController.unlockScreen(false);
                    KeyInput.reset();
                    return true;
                }
                if (KeyInput.isKeyDown(4)) {
                    // Left and right wrap around: with 3 rows, left from row 0 gives row 2, and
                    // right from row 2 gives (2 + 1) % 3 = 0.
                    this.selected = this.selected - 1 >= 0 ? this.selected - 1 : this.rows.length - 1;
                    KeyInput.reset();
                } else if (KeyInput.isKeyDown(5)) {
                    this.selected = (this.selected + 1) % this.rows.length;
                    KeyInput.reset();
                } else if (KeyInput.isKeyDown(2)) {
                    // Keys 2 and 3 scroll the text up or down by setting scrollDown before calling
                    // update.
                    this.list.scrollDown = false;
                    this.list.update();
                    KeyInput.reset();
                } else if (KeyInput.isKeyDown(3)) {
                    this.list.scrollDown = true;
                    this.list.update();
                    KeyInput.reset();
                }
                this.list.tick();
                return true;
            }
            case 5: {
                this.list.tick();
                if (this.list.isAtEnd()) {
                    // The post-increment compares first and then counts. With framesPerSecond 20
                    // the limit is 24, so the panel closes on the 25th tick spent at the end.
                    if (this.holdTicks++ >= DeviceConfig.framesPerSecond * 12 / 10) {
                        this.enabled = false;
                        this.visible = false;
                        GameController.unlockScreen(true);
                    }
                }
                // Key 0 pages forward only while text remains; at the end the hold timer alone
                // closes the panel.
                if (KeyInput.isKeyDown(0) && !this.list.isAtEnd()) {
                    this.list.update();
                    KeyInput.reset();
                }
                return true;
            }
            case 6: {
                this.list.tick();
                if (this.list.isAtEnd()) {
                    if (this.holdTicks++ >= DeviceConfig.framesPerSecond * 12 / 10) {
                        this.enabled = false;
                        this.visible = false;
                        GameController.unlockScreen(true);
                    }
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Script layout[18] runs in two passes, part 0 behind the text and part 1 over it.
     */
    private void paintFrame(Graphics graphics) {
        ScreenDrawer.runDrawScript(graphics, this.layout[18], 0, this.posX, this.posY, this.width, this.height, this.colors);
        this.list.draw(graphics);
        ScreenDrawer.runDrawScript(graphics, this.layout[18], 1, this.posX, this.posY, this.width, this.height, this.colors);
    }

    public final void open(String[] texts, int index) {
        this.state = 2;
        // The text may use at most the view height minus the top and bottom padding.
        this.list.setTexts(texts, DeviceConfig.viewHeight - this.layout[13] - this.layout[14]);
        this.width = this.list.maxLineWidth + this.layout[11] + this.layout[12];
        // Example: 3 lines at rowHeight 16 with padding 4 + 4 give a height of 56.
        this.height = this.list.lineCount * GameTables.rowHeight + this.layout[13] + this.layout[14];
        // Example: viewWidth 240 and width 100 give posX (240 - 100) / 2 = 70.
        this.posX = (DeviceConfig.viewWidth - this.width) / 2;
        this.posY = (DeviceConfig.viewHeight - this.height) / 2;
        // A non-negative index picks the starting entry; a negative one falls back to layout[3].
        if (index >= 0) {
            this.list.setup(this.posX + this.layout[11], this.posY + this.layout[13], 0, this.list.lineCount, GameTables.rowHeight, (byte)0, index, false, false);
        } else {
            this.list.setup(this.posX + this.layout[11], this.posY + this.layout[13], 0, this.list.lineCount, GameTables.rowHeight, (byte)0, this.layout[3], false, false);
        }
        this.tickCount = 0;
        this.visible = true;
        this.enabled = true;
        this.open = true;
        // Locking with true matches the unlock(true) in states 1, 2, 5 and 6; state 3 unlocks with
        // false.
        GameController.lockScreen(true);
    }
}
