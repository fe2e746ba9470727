/*
 * Draws a multi-page in-game menu from the state held in a Dialog model. onChanged stores that
 * model and sets the page sizes of its list sections, and draw then paints the background, the
 * buttons and the section pages the model has queued. A private draw method for each page reads
 * the current character from gameMenu and lays out pictures from short arrays of layout data
 * loaded in the constructor. One four-slot drawState array is shared by every draw-script call,
 * and each page rewrites its highlight and bar slots before use. showPopup fills a text box that
 * contains and drawFrame advance and paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMenuScreen extends Widget {
    /**
     * Set only by onChanged. draw and showPopup dereference it, so onChanged must run before
     * either of them.
     */
    private Dialog menuModel;
    /**
     * Never assigned in this class. It supplies the current character and changeFlags, so it must
     * be set before any page that reads it is drawn.
     */
    public GameMenu gameMenu;
    // 人物头像动画
    private Animator face;
    private short[] mainLayout; // 主菜单布局
    private short[] roleLayout; // 人物层信息布局
    private short[] sysLayout; // 系统菜单布局
    private short[] propertyLayout; // 人物状态数据布局
    private short[] goodsLayout; // 物品菜单布局
    private short[] itemLayout; // 道具使用布局
    private short[] instructionLayout; // 物品说明层布局
    private short[] targetLayout; // 目标选择
    /**
     * Shared parameter block for every runDrawScript and runTextScript call. Slot 0 holds 6000,
     * slot 2 is the highlight flag (1 for the selected row, 0 otherwise), and slot 3 is a 0 to 100
     * bar percentage. The values persist between calls, so every row loop sets slot 2 before it
     * draws.
     */
    private short[] drawState; // 绘图参数
    private int fontColor;
    private int numberFrame;
    // 道具说明
    private TextLayout popup;

    public GameMenuScreen(String packName) {
        super(packName);
        // Only mainLayout is checked for null below. The other arrays are indexed later without a
        // check, so each named data block must exist.
        mainLayout = UiResources.getNamedData("MMain");
        roleLayout = UiResources.getNamedData("MRole");
        itemLayout = UiResources.getNamedData("MItem");
        propertyLayout = UiResources.getNamedData("MProperty");
        goodsLayout = UiResources.getNamedData("MGood");
        instructionLayout = UiResources.getNamedData("MInstruction");
        sysLayout = UiResources.getNamedData("MSys");
        targetLayout = UiResources.getNamedData("MTarget");
        if (mainLayout == null) {
            GameUtil.log("菜单生成失败!");
            throw new RuntimeException();
        }

        // numberFrame holds the value from ScreenDrawer.numberFrame and is passed along with every
        // number and money draw.
        numberFrame = ScreenDrawer.numberFrame((byte)0);
        fontColor = ScreenDrawer.textColor(0);

        popup = new TextLayout();

        // Only slots 0, 2 and 3 are written in this class.
        drawState = new short[4];
        // 12 * 500 = 6000. drawCostPage later writes the same value again.
        drawState[0] = 12 * 500;
    }

    /**
     * Paints the background script (index 0) and the mask script (index 1) from mainLayout[0] over
     * the full screen, then the two buttons, then the queued section pages in queue order so that
     * later pages cover earlier ones.
     */
    public final void draw(Graphics g, int parameter, int scrollPos) {
        int curSec = menuModel.getCurrent();

        int i;

        { // 背景层
            ScreenDrawer.runDrawScript(g, mainLayout[0], 0, 0, 0, DeviceConfig.screenWidth, DeviceConfig.screenHeight, drawState);
        }

        { // 遮罩层
            ScreenDrawer.runDrawScript(g, mainLayout[0], 1, 0, 0, DeviceConfig.screenWidth, DeviceConfig.screenHeight, drawState);
        }

        ScreenDrawer.drawButtons(g,"确定","取消");

        // The loop covers indices 0 through getQueueCount() inclusive, but normally only the last
        // index is drawn. When the current section is 12, the entry just below it is drawn too.
        // For example, with queueCount 3 only i = 3 passes, but with curSec 12 both i = 2 and i =
        // 3 pass, so the page under the confirmation box stays visible.
        for (i = 0; i <= menuModel.getQueueCount(); i++) {
            if (i == menuModel.getQueueCount() || curSec == 12 && menuModel.getQueueCount() - i <= 1) {
                int drawSec = menuModel.getQueueEntry(i);
                switch (drawSec) {
                    case 2:
                        drawItemPage(g);
                        break;

                    case 7:
                        drawGoodsPage(g);
                        break;

                    case 5:
                        drawSysList(g);
                        break;

                    case 1:
                        // 人物属性
                        drawPropertyPage(g);
                        break;

                    case 4:
                        drawCostPage(g);
                        break;

                    case 8:
                    case 9:
                        // Sections 8 and 9 share one record-list drawer, each with its own options
                        // and selected value.
                        ScreenDrawer.drawRecordList(g, menuModel.getOptions(drawSec), menuModel.getSectionValue(drawSec));
                        break;

                    case 10:
                        drawOptionList(g);
                        break;

                    case 11:
                        // 状态
                        drawStatusList(g);
                        break;

                    case 12:
                        // 确认对话框
                        switch (menuModel.peekQueue()) {
                            case 5:
                                ScreenDrawer.drawOkDialog(g, "是否回到标题菜单？", fontColor);
                                break;

                            case 9:
                                ScreenDrawer.drawOkDialog(g, "是否读取存档？", fontColor);
                                break;

                            case 8:
                                ScreenDrawer.drawOkDialog(g, "是否保存存档？", fontColor);
                                break;
                        }
                        break;

                    case 0:
                        // 主菜单
                        {
                            // The main frame uses script mainLayout[1] over the rectangle in
                            // mainLayout[2..5]. The portrait is centred at that rectangle's x plus
                            // half its width.
                            ScreenDrawer.runDrawScript(g, mainLayout[1], 0, mainLayout[2], mainLayout[3], mainLayout[4],
                                    mainLayout[5], drawState);
                            // 人物头像
                            drawRoleFrame(g, gameMenu.getCurrentCharacter(), mainLayout[2] + mainLayout[4] / 2, mainLayout[3], mainLayout[4],
                                    mainLayout[5]);

                            // 人物列表区
                            drawItemGrid(g, menuModel.getOptions(1), menuModel.getSectionValue(1), mainLayout[6],
                                    mainLayout[7], mainLayout[8], mainLayout[9], mainLayout[10]);

                            // 系统主菜单
                            int xPos = mainLayout[12];
                            int yPos = mainLayout[13];
                            // Each entry of section 0 is drawn at a position that advances by
                            // mainLayout[14] and mainLayout[15]. For example, with steps 0 and 20
                            // the entries stack vertically 20 pixels apart, and only the index
                            // equal to the section value gets highlight flag 1.
                            int selected = menuModel.getSectionValue(0);
                            Vector items = menuModel.getOptions(0);
                            for (int k = 0; k < items.size(); k++) {
                                if (k == selected) {
                                    drawState[2] = 1;
                                } else {
                                    drawState[2] = 0;
                                }
                                ScreenDrawer.runDrawScript(g, mainLayout[11], 0, xPos, yPos, DeviceConfig.screenWidth, DeviceConfig.screenHeight,
                                        drawState);
                                ScreenDrawer.runTextScript(g, mainLayout[11], ((TaggedValue)(items.elementAt(k))).name, -1, xPos, yPos,
                                        DeviceConfig.screenWidth, DeviceConfig.screenHeight, 8, drawState);
                                xPos += mainLayout[14];
                                yPos += mainLayout[15];
                            }

                            // 人物信息区
                            ScreenDrawer.runDrawScript(g, roleLayout[0], 0, roleLayout[1], roleLayout[2], roleLayout[3], roleLayout[4],
                                    drawState);
                            ScreenDrawer.runDrawScript(g, roleLayout[0], 1, roleLayout[1], roleLayout[2], roleLayout[3], roleLayout[4],
                                    drawState);

                            {
                                Fighter unit = gameMenu.getCurrentCharacter();
                                int baseX = roleLayout[1];
                                int baseY = roleLayout[2];
                                // HP
                                drawState[3] = (short)(unit.curHp * 100 / unit.getStat(0));
                                ScreenDrawer.runDrawScript(g, roleLayout[5], 0, baseX + roleLayout[6], baseY + roleLayout[7], roleLayout[8], 0,
                                        drawState);

                                // The current and total values are drawn 3 pixels right of and 1
                                // pixel above the bar origin.
                                ScreenDrawer.drawCombinedNumber(g, unit.curHp, unit.getStat(0), numberFrame, baseX + roleLayout[6] + 3, baseY
                                        + roleLayout[7] - 1, 6);

                                // MP
                                drawState[3] = (short)(unit.curMp * 100 / unit.getStat(1));
                                // Same bar calculation as HP, with curMp over getStat(1).
                                ScreenDrawer.runDrawScript(g, roleLayout[9], 0, baseX + roleLayout[10], baseY + roleLayout[11], roleLayout[12],
                                        0, drawState);

                                ScreenDrawer.drawCombinedNumber(g, unit.curMp, unit.getStat(1), numberFrame, baseX + roleLayout[10] + 3, baseY
                                        + roleLayout[11] - 1, 6);

                                // 等级
                                FrameSet image = GraphicsCache.getImage(6000 + roleLayout[13]);
                                image.drawFrame(g, baseX + roleLayout[14], baseY + roleLayout[15], 0);
                                ScreenDrawer.drawText(g, new StringBuffer(String.valueOf((int)unit.level)).toString(), 0, baseX + roleLayout[14]
                                        + image.getFrameWidth(0) + 5, baseY + roleLayout[15] + image.getFrameHeight(0), fontColor, 6);

                                // 经验
                                ScreenDrawer.drawCombinedNumber(g, Interpreter.lookupTable(unit.typeId, unit.level, 0)
                                        - unit.expPoints, Interpreter.lookupTable(unit.typeId, unit.level, 0), numberFrame, baseX
                                        + roleLayout[17], baseY + roleLayout[18], 0);

                                // 下方金钱显示区
                                int moneyX = baseX + roleLayout[19] + FrameSet.alignOffsetX(roleLayout[21], roleLayout[3])
                                        ;
                                int moneyY = baseY + roleLayout[20]
                                        + FrameSet.alignOffsetY(roleLayout[21], roleLayout[4])
                                        ;

                                ScreenDrawer.drawVerticalItems(g, SaveArchive.money, numberFrame, ScreenDrawer.iconFrame((byte)5), true, moneyX, moneyY);
                            }
                        }
                        break;

                    case 6:
                        drawFormationGrid(g);
                        break;
                }
            }
        }
    }

    /**
     * The cast throws ClassCastException if the controller is not a Dialog. Sections 2, 6 and 4
     * get the item-page row count and section 7 gets the goods-page row count, matching the loadY
     * values the list drawers use to size their windows.
     */
    public final void onChanged(Object controller) {
        menuModel = (Dialog)controller;
        menuModel.getSection(2).setPageSize(itemLayout[0]);
        menuModel.getSection(6).setPageSize(itemLayout[0]);
        menuModel.getSection(4).setPageSize(itemLayout[0]);
        menuModel.getSection(7).setPageSize(goodsLayout[0]);
    }

    /**
     * Used here only to advance a non-empty popup. It always returns false.
     */
    public final boolean contains(int i, int j) {
        // 推进说明文字
        if (!popup.isEmpty()) {
            popup.tick();
        }

        return false;
    }

    // 绘制人物列表
    private void drawItemGrid(Graphics g, Vector items, int scrollIndex, int framePic, int x, int y, int xOff, int yOff) {
        int cx = x;
        int cy = y;

        for (int i = 0; i < items.size(); i++) {
            Fighter unit = (Fighter)(((TaggedValue)items.elementAt(i)).value);

            if (scrollIndex == i) {
                drawState[2] = 1;
            } else {
                drawState[2] = 0;
            }
            ScreenDrawer.runDrawScript(g, framePic, 1, cx, cy, DeviceConfig.screenWidth, DeviceConfig.screenHeight, drawState);
            ScreenDrawer.runTextScript(g, framePic, unit.name, -1, cx, cy, 0, 0, 8, drawState);

            cx += xOff;
            cy += yOff;
        }
    }

    // 角色头像动画
    private void drawRoleFrame(Graphics g, Fighter unit, int x, int y, int w, int h) {
        if (face == null) {
            face = new Animator(unit.faceMotion, (byte)2, (byte)1);
        } else {
            face.setResId(unit.faceMotion);
        }

        face.setBoxB(x, y, w, h);

        if (face.frameNo != unit.hpState + 6) {
            face.setFrame(unit.hpState + 6);
        }

        face.drawFrame(g);
        face.stepFrame();
    }

    // 系统主菜单
    private void drawSysList(Graphics g) {
        int i = 0;
        // Entries are laid out from sysLayout[1], sysLayout[2], stepping by sysLayout[3] and
        // sysLayout[4], with the section 5 value marking the highlighted one.
        ListCursor col = menuModel.getSection(5);
        int scrollIndex = menuModel.getSectionValue(5);
        int xPos = sysLayout[1];
        int yPos = sysLayout[2];

        for (i = 0; i < col.getCount(); i++) {
            TaggedValue item = col.getItem(i);
            if (i != scrollIndex) {
                drawState[2] = 0;
            } else {
                drawState[2] = 1;
            }

            ScreenDrawer.runDrawScript(g, sysLayout[0], 0, xPos, yPos, DeviceConfig.screenWidth, DeviceConfig.screenHeight, drawState);
            ScreenDrawer.runTextScript(g, sysLayout[0], item.name, -1, xPos, yPos, DeviceConfig.screenWidth, DeviceConfig.screenHeight, 8,
                    drawState);
            xPos += sysLayout[3];
            yPos += sysLayout[4];
        }

    }

    // 人物状态数据
    private void drawStatusList(Graphics g) {
        ListCursor col = menuModel.getSection(11);
        int count = col.getCount();
        int yPos;
        // While the cursor is dirty, -1 is passed as the highlight row.
        int rightSel = col.dirty ? -1 : col.selected;

        // 只绘制背景
        ScreenDrawer.drawFramedRect(g, -1, -1, targetLayout[0], 0, count, -1, false);

        // 绘制背景,高亮条
        ScreenDrawer.drawFrameRows(g, 0, count, rightSel, false, count);

        yPos = ScreenDrawer.frameBorder();
        // Cleared once, so no name below is drawn highlighted.
        drawState[2] = 0;

        for (int i = 0; i < count; i++) {
            Fighter unit = (Fighter)col.getItem(i).value;
            // Row i takes slot rectangle 1 + i, so rectangle 0 is not used for rows here.
            int[] pos = ScreenDrawer.slotRects[1 + i];
            // 头像
            ScreenDrawer.runTextScript(g, yPos, unit.name, -1, pos[0], pos[1], pos[2], pos[3], 7, drawState);

            // HP条
            drawState[3] = (short)(unit.curHp * 100 / unit.getStat(0));
            // Both bars are placed targetLayout[1] pixels in from the row's right edge: HP 3
            // pixels below the top and MP 8 pixels above the bottom. Each needs a nonzero stat as
            // its denominator.
            ScreenDrawer.runDrawScript(g, roleLayout[5], 0, pos[0] + pos[2] - targetLayout[1], pos[1] + 3, pos[2], pos[3], drawState);

            // MP条
            drawState[3] = (short)(unit.curMp * 100 / unit.getStat(1));
            ScreenDrawer.runDrawScript(g, roleLayout[9], 0, pos[0] + pos[2] - targetLayout[1], pos[1] + pos[3] - 8, pos[2], pos[3],
                    drawState);
        }

    }

    // 系统设置
    private void drawOptionList(Graphics g) {
        ListCursor col = menuModel.getSection(10);
        // The box width is four full character widths plus 60. For example, fullCharWidth 16
        // gives 124.
        int w = DeviceConfig.fullCharWidth << 2;
        ScreenDrawer.drawFramedRect(g, -1, -1, w + 60, 0, col.getCount(), -1, false);

        // 先绘制框,再高亮显示
        ScreenDrawer.drawFrameRows(g, 0, col.getCount(), menuModel.getSectionValue(10), false, col.getCount());
        // Each row is compared against the section 10 value, so exactly one row is marked whenever
        // that value is within range.
        for (int i = 0; i < col.getCount(); i++) {
            ScreenDrawer.drawSelectedRow(g, col.getItem(i).name, i, i == menuModel.getSectionValue(10), 8);
        }

    }

    // 战斗布阵
    private void drawFormationGrid(Graphics g) {
        // The list shows a window of section 6. count is the smaller of the window span and the
        // total, and items further caps it at itemLayout[0] rows. For example, windowStart 2,
        // windowEnd 7, 9 entries and a page of 4 give span 5, count 5 and items 4, so entries 2 to
        // 5 are drawn with the focus row at selected minus 2.
        ListCursor curCol = menuModel.getSection(6);

        drawHeader(g, true);

        if (curCol.getCount() > 0) {
            int offset = curCol.windowStart;
            int end = curCol.windowEnd;
            int focusIndex = curCol.selected;
            int sv = end - offset;
            int count = sv > curCol.getCount() ? curCol.getCount() : sv;
            short loadY = itemLayout[0];
            int items = loadY > count ? count : (int) loadY;

            ScreenDrawer.layoutFrame(itemLayout[2], itemLayout[3], itemLayout[4], itemLayout[5], loadY, true);
            // The last-but-one argument is true when the total exceeds one page.
            ScreenDrawer.drawFrameRows(g, itemLayout[5], loadY, focusIndex - offset, curCol.getCount() > loadY, items);
            for (int i = 0; i < items; i++) {
                ScreenDrawer.drawItemSlot(g, (Slot)curCol.getItem(i + offset).value, i, focusIndex == offset + i);
            }
        }

        // 绘制 常用参战队员图标
        FrameSet headImage = GraphicsCache.getImage(ScreenDrawer.iconFrame((byte)6));
        FrameSet statusImage = GraphicsCache.getImage(ScreenDrawer.iconFrame((byte)2));
        byte[] curChange = gameMenu.changeFlags;
        // Nonzero flags fill a three-row grid with length / 3 columns, row by row in order of
        // appearance. The array needs at least three entries, or the division for xStep has a zero
        // divisor. For example, a length of 9 gives 3 columns, and the fifth nonzero flag (k = 4)
        // lands in row 1, column 1.
        int rowsCount = curChange.length / 3;
        int xPos = itemLayout[7] + 8;
        int yPos = itemLayout[8] + 8;
        int xStep = (itemLayout[9] - 16) / rowsCount;
        int yStep = (itemLayout[10] - 16) / 3;
        int k = 0;

        for (int i = 0; i < curChange.length; i++) {
            if (curChange[i] != 0) {
                int curY = 0;
                int curX = 0;
                if (k < rowsCount) {
                    curY = yPos;
                    curX = xPos + xStep * k;
                } else if (k < (rowsCount << 1)) {
                    curY = yPos + yStep;
                    curX = xPos + xStep * (k - rowsCount);
                } else {
                    curY = yPos + (yStep << 1);
                    curX = xPos + xStep * (k - (rowsCount << 1));
                }

                // 头像
                headImage.drawFrameSized(g, k, curX, curY, 0);
                // 状态
                statusImage.drawFrameSized(g, curChange[i] > 0 ? 1 : 2, curX + headImage.getFrameWidth(k) + 1, curY, 0);
                k++;
            }
        }

        // The description box and popup are painted last, over the list and the icons.
        drawFrame(g);
    }

    // 物品页
    private void drawGoodsPage(Graphics g) {

        int curX;
        int curY;
        // The section 3 tabs start at the frame origin plus goodsLayout[7] and goodsLayout[8], and
        // each tab steps by goodsLayout[9] and goodsLayout[10].
        int selIndex = menuModel.getSectionValue(3);
        ListCursor col = menuModel.getSection(3);
        curX = goodsLayout[7] + goodsLayout[2]
                ;
        curY = goodsLayout[8] + goodsLayout[3]
                ;
        for (int i = 0; i < col.getCount(); i++) {
            TaggedValue item = col.getItem(i);
            if (i != selIndex) {
                drawState[2] = 0;
            } else {
                drawState[2] = 1;
            }
            ScreenDrawer.runDrawScript(g, goodsLayout[6], 0, curX, curY, goodsLayout[4], goodsLayout[5], drawState);
            ScreenDrawer.runTextScript(g, goodsLayout[6], item.name, -1, curX, curY, goodsLayout[4], goodsLayout[5], 8, drawState);
            curX += goodsLayout[9];
            curY += goodsLayout[10];
        }

        // The list frame is drawn after the tabs, so it covers any tab area it overlaps.
        ScreenDrawer.runDrawScript(g, goodsLayout[1], 0, goodsLayout[2], goodsLayout[3], goodsLayout[4], goodsLayout[5], drawState);
        ScreenDrawer.runDrawScript(g, goodsLayout[1], 1, goodsLayout[2], goodsLayout[3], goodsLayout[4], goodsLayout[5], drawState);
        col = menuModel.getSection(7);

        // 道具显示
        if (col.getCount() > 0) {
            // Same window calculation as the formation page, using goodsLayout[0] as the page
            // size.
            int offset = col.windowStart;
            int end = col.windowEnd;
            int focusIndex = col.selected;
            int sv = end - offset;
            int count = sv > col.getCount() ? col.getCount() : sv;
            short loadY = goodsLayout[0];
            int items = loadY > count ? count : (int) loadY;
            ScreenDrawer.layoutFrame(goodsLayout[2], goodsLayout[3], goodsLayout[4], goodsLayout[5], loadY, true);

            ScreenDrawer.drawFrameRows(g, goodsLayout[5], loadY, focusIndex - offset, col.getCount() > loadY, items);
            for (int i = 0; i < items; i++) {
                Slot tmp = (Slot)col.getItem(i + offset).value;
                // A null slot leaves its row empty but still uses up its row index.
                if (tmp != null) {
                    ScreenDrawer.drawItemRow(g, tmp, i, focusIndex == offset + i, true);
                }
            }
        }
        drawFrame(g);
    }

    private void drawPropertyPage(Graphics g) {
        Fighter unit = gameMenu.getCurrentCharacter();
        // The portrait spans the full screen width at the top, and its height is the frame's y
        // offset propertyLayout[2].
        drawRoleFrame(g, unit, DeviceConfig.screenWidth / 2, 0, DeviceConfig.screenWidth, propertyLayout[2]);

        ScreenDrawer.runDrawScript(g, propertyLayout[0], 0, propertyLayout[1], propertyLayout[2], propertyLayout[3], propertyLayout[4], drawState);
        ScreenDrawer.runDrawScript(g, propertyLayout[0], 1, propertyLayout[1], propertyLayout[2], propertyLayout[3], propertyLayout[4], drawState);

        int i;
        String[] names = GameTables.statNames;
        FrameSet frame = GraphicsCache.getImage(ScreenDrawer.iconFrame((byte)6));
        int xPos = propertyLayout[1] + propertyLayout[5];
        int yPos = propertyLayout[2] + propertyLayout[6];
        short page = propertyLayout[7];
        short xOff = propertyLayout[8];
        short yOff = propertyLayout[9];
        int propColor = ScreenDrawer.textColor(0) ;

        // Stats fill two columns over propertyLayout[7] rows, and index cur = 2i + j stops at
        // names.length. For example, 4 rows and 7 names leave the last row with only index 6. Icon
        // frame cur is drawn before each name.
        for (i = 0; i < page; i++) {
            for (int j = 0; j < 2 && ((i << 1) + j < names.length); j++) {
                int cur = (i << 1) + j;
                frame.drawFrameSized(g, cur, xPos, yPos, 0);
                ScreenDrawer.drawText(g, names[cur], 0, xPos + frame.getFrameWidth(cur), yPos, propColor, 0);

                byte[] str = GameTables.statData[cur];
                // statData[cur][0] selects the format. Kind 0 shows one stat, and kinds 1 and 2
                // show a pair of stats. Any other kind shows only the icon and name.
                switch (str[0]) {
                    case 0: // 单属性
                        ScreenDrawer.drawNumberWithIcon(g, unit.getStat(str[1]), false, numberFrame, xPos + xOff - 3, yPos, 2);

                        break;

                    case 1: // 双属性
                        ScreenDrawer.drawCombinedNumberAlt(g, unit.getStat(str[1]), unit.getStat(str[2]), numberFrame, xPos + xOff - 3, yPos, 2);
                        break;

                    case 2: // 双属性
                        ScreenDrawer.drawCombinedNumber(g, unit.getStat(str[1]), unit.getStat(str[2]), numberFrame, xPos + xOff - 3, yPos, 2);
                        break;

                }
                xPos += xOff;

            }
            // Return to the first column for the next row.
            xPos = propertyLayout[1] + propertyLayout[5];
            yPos += yOff;
        }

        // 绘制名字
        ScreenDrawer.drawText(g, unit.name, 0, propertyLayout[1] + propertyLayout[3] - 5, propertyLayout[2] + propertyLayout[4]
                - 5, propColor, 4);
    }

    // 道具使用
    private void drawItemPage(Graphics g) {

        ListCursor curCol;

        // false skips the target-frame backdrop that the formation and cost pages request.
        drawHeader(g, false);

        curCol = menuModel.getSection(2);

        // 道具显示
        if (curCol.getCount() > 0) {
            // Same window calculation as the formation page, over section 2.
            int start = curCol.windowStart;
            int end = curCol.windowEnd;
            int focusIndex = curCol.selected;
            int sv = end - start;
            int count = sv > curCol.getCount() ? curCol.getCount() : sv;
            short loadY = itemLayout[0];
            int items = loadY > count ? count : (int) loadY;

            ScreenDrawer.layoutFrame(itemLayout[2], itemLayout[3], itemLayout[4], itemLayout[5], loadY, true);
            ScreenDrawer.drawFrameRows(g, itemLayout[5], loadY, focusIndex - start, curCol.getCount() > loadY, items);
            for (int i = 0; i < items; i++) {
                ScreenDrawer.drawNamedItem(g, (Slot)curCol.getItem(i + start).value, i, focusIndex == start + i);
            }
        }

        drawFrame(g);

    }
    
    /**
     * Draws scripts 0 and 1 of the description frame in that order, then advances and paints the
     * popup only if it holds text.
     */
    private void drawFrame(Graphics g) {
        ScreenDrawer.runDrawScript(g, instructionLayout[0] , 0, 
                instructionLayout[1], 
                instructionLayout[2], 
                instructionLayout[3], 
                instructionLayout[4], drawState);
        ScreenDrawer.runDrawScript(g, instructionLayout[0] , 1, 
                instructionLayout[1], 
                instructionLayout[2], 
                instructionLayout[3], 
                instructionLayout[4], drawState);
        // 绘制说明
        if(!popup.isEmpty()) {
            popup.tick();
            popup.draw(g);
        }
    }
    
    /**
     * The popup is cleared first, so a missing choice or a choice with a null value leaves it
     * empty, and contains and drawFrame then skip it. The cast depends on slotMode, so the chosen
     * value must be a Slot for modes 0 and 1 and an ItemDef for mode 2.
     */
    public final void showPopup(int focusZone, int slotMode)  {
        TaggedValue item = menuModel.getChosen(focusZone);
        popup.clearText();
        if(item == null || item != null && item.value == null) {
            return;
        }
        
        Object obj = item.value;

        StringBuffer tmpStr = new StringBuffer();
        // Modes 0 and 1 read the description through the item id, and mode 2 reads it from the
        // ItemDef. Any other mode sets empty text.
        switch (slotMode) {
            case 0:
            case 1:
                Slot itemData = (Slot) obj;
                tmpStr.append(GameData.getItem(itemData.itemId).description);
                break;
            case 2:
                tmpStr.append(((ItemDef) obj).description);
                break;
        }
        // The wrap width is the box width minus a margin on both sides. For example, width 160 and
        // margin 6 give 148. The text is placed inset by instructionLayout[5] horizontally and
        // instructionLayout[6] vertically.
        popup.setText(tmpStr.toString(), instructionLayout[3] - 2 * instructionLayout[5]);
        // 使用对应坐标设置说明位置
        popup.setup(instructionLayout[1] + instructionLayout[5],
                instructionLayout[2] + instructionLayout[6], 3,
                instructionLayout[7], GameTables.rowHeight, (byte) 0,
                DeviceConfig.framesPerSecond, false, true);
        popup.spacing = fontColor;
    }
    
    // 带消耗显示的列表页
    private void drawCostPage(Graphics g) {
        // Writes the same 6000 the constructor stores in slot 0.
        drawState[0] = 6000;
        drawHeader(g, true);

        ListCursor curCol = menuModel.getSection(4);

        // Same window calculation as the item page, over section 4, with each value drawn as an
        // ItemDef card.
        if (curCol.getCount() > 0) {
            int start = curCol.windowStart;
            int end = curCol.windowEnd;
            int focusIndex = curCol.selected;
            int sv = end - start;
            int count = sv > curCol.getCount() ? curCol.getCount() : sv;
            short loadY = itemLayout[0];
            int items = loadY > count ? count : (int) loadY;
            ScreenDrawer.layoutFrame(itemLayout[2], itemLayout[3], itemLayout[4], itemLayout[5], loadY, true);
            ScreenDrawer.drawFrameRows(g, itemLayout[5], loadY, focusIndex - start, curCol.getCount() > loadY, items);
            for (int i = 0; i < items; i++) {
                ScreenDrawer.drawCardWithColor(g, (ItemDef)curCol.getItem(i + start).value, i, focusIndex == start + i, false, null);
            }
        }

        // 当前选中项的消耗
        if (curCol.items.size() > 0) {
            ItemDef actor = (ItemDef) curCol.getSelected().value;
            Fighter unit = gameMenu.getCurrentCharacter();
            int xPos = itemLayout[7] + 5;
            int yPos = itemLayout[8] + 5;
            int width = itemLayout[9] - 10;
            if (actor.skillIds != null) {
                ScreenDrawer.drawText(g, "消耗:", 0, xPos, yPos, fontColor, 0);
                int rowY = yPos + GameTables.rowHeight;
                // skillIds is read as triples whose three values go to scaleValue. Only a first
                // value of -1 or -2 is drawn, labelled statNames[0] or statNames[1], but every
                // triple still takes a column.
                int costCount = actor.skillIds.length / 3;
                for (int i = 0; i < costCount; i++) {
                    int amount = unit.scaleValue(actor.skillIds[i * 3], actor.skillIds[i * 3 + 1], actor.skillIds[i * 3 + 2]);
                    if (actor.skillIds[i * 3] == -1) {
                        ScreenDrawer.drawText(g, GameTables.statNames[0], 0, xPos, rowY, fontColor, 0);
                        ScreenDrawer.drawNumberWithIcon(g, amount, false, numberFrame, xPos + width / 2, rowY + 1, 2);
                    } else if (actor.skillIds[i * 3] == -2) {
                        ScreenDrawer.drawText(g, GameTables.statNames[1], 0, xPos, rowY, fontColor, 0);
                        ScreenDrawer.drawNumberWithIcon(g, amount, false, numberFrame, xPos + width / 2, rowY + 1, 2);
                    }
                    // 每行两项
                    if (i % 2 == 0) {
                        xPos += width / 2;
                    } else {
                        xPos = itemLayout[7] + 5;
                        rowY += GameTables.rowHeight;
                    }
                }
            }
        }

        drawFrame(g);

    }

    // 人物头像、菜单底纹与人物列表
    private void drawHeader(Graphics g, boolean target) {
        Fighter unit = gameMenu.getCurrentCharacter();
        // 无底纹头像
        drawRoleFrame(g, unit, itemLayout[17] / 2, 0, itemLayout[17], itemLayout[18]);

        // 副菜单底纹
        ScreenDrawer.runDrawScript(g, itemLayout[16] , 1, 0, 0, itemLayout[17],
                itemLayout[18], drawState);

        ScreenDrawer.runDrawScript(g, itemLayout[1] , 0,
                itemLayout[2], 
                itemLayout[3], 
                itemLayout[4], 
                itemLayout[5], drawState);
        ScreenDrawer.runDrawScript(g, itemLayout[1] , 1, 
                itemLayout[2], 
                itemLayout[3], 
                itemLayout[4], 
                itemLayout[5], drawState);

        // 人物列表
        drawItemGrid(g, menuModel.getOptions(1),
                menuModel.getSectionValue(1),
                itemLayout[11],
                itemLayout[12],
                itemLayout[13],
                itemLayout[14],
                itemLayout[15]);
        
        // 选择框底纹
        if (target) {
            ScreenDrawer.runDrawScript(g, itemLayout[6] , 0, 
                    itemLayout[7],
                    itemLayout[8], 
                    itemLayout[9], 
                    itemLayout[10], drawState);
            
            ScreenDrawer.runDrawScript(g, itemLayout[6] , 1, 
                    itemLayout[7], 
                    itemLayout[8], 
                    itemLayout[9], 
                    itemLayout[10], drawState);
        }

    }
}
