/*
 * Wraps text into lines and reveals them over frames in four modes: 0 fills, 1 scrolls by line, 2
 * types characters, 3 pages. setText or setTexts must come before setup, because setup reads
 * lineCount. wrapText parses [NN] control codes into a marker table of inline images and colour
 * changes keyed by global character position. tick advances the reveal once every repeatDelay+1
 * calls and can call update after 41 advancing steps; update finishes the current page if active,
 * or else turns to the next. draw renders lines topLine to curLine and matches markers to
 * characters by adding scrolledChars to each index.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** 多行文字布局引擎 - filling/scroll/blank/page 四种模式 */
public final class TextLayout {
    /**
     * The widest wrapped line in pixels, found during wrapping and reset by each setText or
     * setTexts call.
     */
    public int maxLineWidth;

    // 渲染參數定义
    private int originX; // 文字絕對座標
    private int originY; // 文字絕對座標
    private int mode;     // filling, scroll, blank, page
    private int visibleLines; // 每页可见行数
    /**
     * Line pitch: with align 0 each line is drawn this many pixels below the one before.
     */
    private int width;    // 行距，固定
    private byte align;   // 文字排列方向

    /**
     * tick advances only once every repeatDelay+1 calls.
     */
    private int repeatDelay; // 每次推进的延迟帧数
    /**
     * Used in draw as the starting font index for each character, until a colour marker replaces
     * it.
     */
    int spacing;           // 默认字形参数

    // scroll_mode 參數
    private int topLine; // 最上面一行
    private int curLine; // 目前显示到的行
    private int curChar; // 目前顯示到的字

    // 计数器
    private int repeatCounter;

    // 排版參數
    private int stepX;    // X
    private int stepY;    // Y
    private int lineGap; // 竖排时的字间距

    private int autoScrollCounter;
    boolean scrollDown;

    private String[] lines;
    public int lineCount;
    /**
     * Total characters in the lines before topLine, so draw can rebuild each character's global
     * position to compare with marker positions.
     */
    private int scrolledChars;
    private boolean useCharWidth;

    /**
     * Triples of type, position and value, stored in reverse order so the earliest marker sits at
     * the end of the array; type 1 is an inline image, type 2 a colour change.
     */
    private int[] lineStarts;

    // 状态旗标
    boolean active;
    boolean looping = false; // 设置文字是否循环顯示
    private boolean autoScroll = false; // 启用自动翻页

    // 初始化内部参数
    public final void setup(int x, int y, int mode2, int lines2, int width2,
                             byte align2, int delay, boolean charWidth, boolean auto) {
        this.originX = x;
        this.originY = y;
        this.mode = mode2;
        this.visibleLines = lines2;
        this.width = width2;
        // align2 is ignored and align is always 0, so the layout below is stepX 0, stepY equal to
        // width and lineGap 0.
        this.align = (byte) 0; // 暂不支持其它排列方向
        this.repeatDelay = delay;
        spacing = 0;
        topLine = 0;
        curLine = 0;
        curChar = 0;
        active = true;
        repeatCounter = 0;
        useCharWidth = charWidth;
        autoScroll = auto;
        scrolledChars = 0;
        autoScrollCounter = 0;

        // 设置换行步进值
        switch (this.align) {
            case 0: // 横排
                stepX = 0;
                stepY = this.width;
                lineGap = 0;
                break;
            case 1: // 竖排
                stepX = -this.width;
                stepY = 0;
                lineGap = GameTables.rowHeight;
                break;
            default:
                break;
        }

        // 设置滚动方式
        switch (this.mode) {
            case 0: // 填满
                // Shows the first page at once: with 5 lines and 3 visible curLine is 2, and with
                // 2 lines it is 1.
                curLine = lineCount > visibleLines ? visibleLines - 1 : lineCount - 1;
                break;
            case 1: // 滚屏
                curLine = topLine;
                break;
            case 2: // 空白
                // 直接設置滾動列及字元索引
                curLine = topLine;
                curChar = 0;
                break;
            case 3: // 页面式
                // 页面式有獨立的 scrollDown 标志
                scrollDown = true;
                curLine = lineCount > visibleLines ? visibleLines - 1 : lineCount - 1;
                active = false;
                break;
            default:
                break;
        }
    }

    // 直接設置多行文字，所有的对話播放都使用此内部的 lines 缓冲区
    public final void setText(String str, int lineWidth) {
        maxLineWidth = 0;
        lineCount = 0;

        // Wrapping pushes each marker onto this stack as three ints.
        Vector<String> vec = new Vector<>();
        IntStack offsets = new IntStack(64); // 一行可以有多個特效
        wrapText(str, lineWidth, vec, offsets, 0);
        buildLines(vec, offsets);
    }

    // 从陣列建立多行文字對话
    public final void setTexts(String[] msgs, int lineWidth) {
        maxLineWidth = 0;
        Vector<String> vec = new Vector<>();
        IntStack offsets = new IntStack(64);
        // The running position is passed along so markers in later messages keep global positions;
        // each message also starts a new line.
        int offset = 0;
        for (int i = 0; i < msgs.length; i++) {
            offset = wrapText(msgs[i], lineWidth, vec, offsets, offset);
        }
        buildLines(vec, offsets);
    }

    // 将换行结果写入内部数据
    private void buildLines(Vector<String> vec, IntStack offsets) {
        lineCount = vec.size();
        lines = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            lines[i] = vec.elementAt(i);
        }
        int idx = 0;
        // offsets.top counts ints, not markers, and popping reverses their order into the layout
        // draw scans backward.
        lineStarts = new int[offsets.top];
        while (offsets.top > 0) {
            lineStarts[idx++] = offsets.pop();
        }
    }

    // 正在显示时直接展开当前页，否则翻到下一页
    public final void update() {
        // While a page is still revealing, update completes it instead of turning the page.
        if (active) {
            repeatCounter = 0;
            switch (mode) {
                case 0: // filling
                    // draw ignores curChar outside mode 2, so clearing active is enough to show
                    // everything.
                    active = false;
                    return;
                case 1: // scroll
                    // Reveals every line that still fits below topLine: with topLine 0 and 3
                    // visible lines it stops at curLine 2, and the last line reached is fully
                    // shown.
                    while (active) {
                        int nextLine = findNextLine(curLine);
                        if (nextLine < 0 || nextLine - topLine >= visibleLines) {
                            active = false;
                        } else {
                            curLine = nextLine;
                        }
                        curChar = lines[curLine].length(); // 直接展開
                    }
                    return;
                case 2: // blank
                    while (active) {
                        int nextLine = findNextLine(curLine);
                        if (nextLine < 0 || nextLine - topLine >= visibleLines) {
                            active = false;
                        } else {
                            curLine = nextLine;
                        }
                        curChar = lines[curLine].length();
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        // 翻页
        switch (mode) {
            case 1: {
                int nextLine = findNextLine(curLine);
                // findNextLine returns -1 or at least 1, so this means more lines exist. The new
                // page starts at the line after the last one shown; at the end, with looping off,
                // nothing changes.
                if (nextLine > 0) {
                    curLine = nextLine;
                    topLine = curLine;
                    curChar = lines[curLine].length();
                    active = true;
                } else if (looping) {
                    resetScroll();
                }
                // Needed after any topLine change so marker positions still line up with the drawn
                // characters.
                recalcOffset();
                return;
            }
            case 2: {
                int nextLine = findNextLine(curLine);
                if (nextLine > 0) {
                    curLine = nextLine;
                    topLine = nextLine;
                    curChar = 0;
                    active = true;
                } else if (looping) {
                    resetScroll();
                }
                recalcOffset();
                return;
            }
            case 3: {
                int start;
                if (scrollDown) {
                    // Pages down by visibleLines unless the new start would pass the end: with 7
                    // lines and 3 visible, topLine 3 goes to 6, and topLine 6 stays.
                    start = topLine + visibleLines >= lineCount ? topLine : topLine + visibleLines;
                } else {
                    start = topLine - visibleLines < 0 ? 0 : topLine - visibleLines;
                }
                if (start > topLine) {
                    topLine = start;
                    curLine = start + visibleLines - 1 >= lineCount ? lineCount - 1 : start + visibleLines - 1;
                } else if (start < topLine) {
                    topLine = start;
                    curLine = start + visibleLines - 1 >= lineCount ? lineCount - 1 : start + visibleLines - 1;
                } else if (looping && curLine >= lineCount - 1) {
                    // isAtEnd is never true while looping, so the last line is tested here.
                    resetScroll();
                    curLine = lineCount > visibleLines ? visibleLines - 1 : lineCount - 1;
                }
                // Page mode always shows whole lines and stays inactive between page turns.
                curChar = lines[curLine].length();
                active = false;
                recalcOffset();
                break;
            }
            default:
                break;
        }
    }

    // 重新计算 scrolledChars 位置
    private void recalcOffset() {
        scrolledChars = 0;
        // Lines of 10, 8 and 12 characters with topLine 2 give 18.
        for (int i = 0; i < topLine; i++) {
            scrolledChars += lines[i].length();
        }
    }

    public final boolean isEmpty() {
        return lines == null;
    }

    // 逐帧推进文字显示
    public final void tick() {
        if (isEmpty()) return;

        // With repeatDelay 2 the first two calls return and the third advances, after which the
        // count starts again.
        if (repeatCounter++ < repeatDelay) return;

        repeatCounter = 0;
        switch (mode) {
            case 0: // filling
                curChar = lines[curLine].length();
                active = false;
                break;
            case 1: // scroll
                int nextLine = findNextLine(curLine);
                // Scroll mode reveals one whole line per step until the page is full.
                if (nextLine >= 0 && nextLine - topLine < visibleLines) {
                    curLine = nextLine;
                    curChar = lines[curLine].length(); // 直接展開
                } else {
                    active = false;
                }
                break;
            case 2: // blank
                // Typing mode adds 2 characters per step and clamps at the line end: a 5-character
                // line goes 0, 2, 4, 5, and the next step moves to the next line at 0.
                if (curChar >= lines[curLine].length()) {
                    nextLine = findNextLine(curLine);
                    if (nextLine >= 0 && nextLine - topLine < visibleLines) {
                        curLine = nextLine;
                        curChar = 0;
                    } else {
                        active = false;
                    }
                } else {
                    curChar += 2; // 每次增量
                    curChar = curChar >= lines[curLine].length() ? lines[curLine].length() : curChar;
                }
                break;
            case 3: // pageDown
                active = false;
                break;
            default:
                break;
        }

        // The count rises only on steps that passed the delay, so with autoScroll on, update runs
        // on the 41st step.
        if (autoScrollCounter++ < 40 || !autoScroll) return;

        autoScrollCounter = 0;
        update();
    }

    public final void draw(Graphics g) {
        try {
            if (lines == null) return;

            int x = originX;
            int y = originY;
            // Global character index at the start of the line being drawn.
            int charOffset = scrolledChars;
            for (int i = topLine; i <= curLine; i++) {
                // Only the current line in typing mode is drawn partly; every other line is drawn
                // in full.
                int charLimit = mode == 2 && i == curLine ? curChar : lines[i].length();

                // With align 0, stepX is 0 and stepY is width, so with width 18 the third visible
                // line is drawn at originY plus 36.
                int lineX = x + (i - topLine) * stepX;
                int lineY = y + (i - topLine) * stepY;

                // 根据字元宽度调整位置
                if (useCharWidth) {
                    switch (align) {
                        case 0: // 横排
                            // Centres the line on originX, taking half of fullCharWidth per
                            // character. Six characters at fullCharWidth 16 shift left by 48.
                            lineX -= lines[i].length() * DeviceConfig.fullCharWidth / 2;
                            break;
                        case 1: // 竖排
                            lineY -= lines[i].length() * DeviceConfig.fullCharWidth / 2;
                            break;
                    }
                }

                int lineH = lineGap;
                String line = lines[i];
                if (line != null) {
                    int curX = lineX;
                    int curY = lineY;
                    for (int j = 0; j < charLimit; j++) {
                        char c = line.charAt(j);
                        int globalPos = charOffset + j;
                        int fontIdx = spacing; // 预留字形索引

                        // 檢查是否為全域字形轉換位置
                        int extraWidth = 0;
                        int charW;
                        drawChar: {
                            if (lineStarts != null) {
                                // Markers are scanned from the earliest while their position is at
                                // or before this character. Each colour marker overwrites fontIdx,
                                // so the last one reached applies, and an image marker at exactly
                                // this position replaces the character.
                                for (int k = lineStarts.length - 3; k >= 0 && lineStarts[k + 1] <= globalPos; k -= 3) {
                                    switch (lineStarts[k]) {
                                        case 1: // image 行內圖，不再绘制该字元
                                            if (lineStarts[k + 1] == globalPos) {
                                                // Splits the value wrapText packed with packHalves
                                                // into bank and frame, and looks up the same
                                                // bank-plus-6000 image wrapText used to measure the
                                                // width.
                                                int bankId = GameUtil.getHalfWord(lineStarts[k + 2], true);
                                                int frameId = GameUtil.getHalfWord(lineStarts[k + 2], false);
                                                FrameSet fs = GraphicsCache.getImage(bankId + 6000);
                                                fs.drawFrameSized(g, frameId,
                                                        curX + DeviceConfig.fullCharWidth / 2,
                                                        curY + DeviceConfig.fontHeight, 5);
                                                extraWidth = fs.getFrameWidth(frameId);
                                                charW = extraWidth;
                                                // Skips drawing the '[' placeholder that wrapText
                                                // left in place of the image; its advance is the
                                                // frame width.
                                                break drawChar;
                                            }
                                            break;
                                        case 2: // 字色轉換
                                            fontIdx = lineStarts[k + 2];
                                            break;
                                    }
                                }
                            }

                            // 繪製該字元
                            ScreenDrawer.drawChar(g, c, 0, curX, curY, fontIdx);
                            charW = ScreenDrawer.charWidth(c);
                        }

                        // 更新座標
                        switch (align) {
                            case 0: // 横排
                                curX += charW;
                            case 1: // 竖排
                                curY += lineH;
                                break;
                        }
                    }
                }

                charOffset += lines[i].length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int findNextLine(int currentLine) {
        // Returns -1 on the last line, otherwise the next index.
        if (currentLine >= lines.length - 1) {
            return -1;
        }
        return currentLine + 1;
    }

    public final boolean isAtEnd() {
        // A looping layout never reports the end.
        if (looping) return false;

        // The end means inactive, the current line fully revealed and the last line reached.
        return !active && curChar >= lines[curLine].length() && curLine >= lineCount - 1;
    }

    /**
     * Afterwards isEmpty is true, so tick does nothing and draw returns at once.
     */
    public final void clearText() {
        lineStarts = null;
        lines = null;
        active = false;
    }

    /**
     * Back to the first page and active again; the caller recomputes scrolledChars afterwards.
     */
    private void resetScroll() {
        topLine = 0;
        curLine = 0;
        curChar = 0;
        active = true;
        repeatCounter = 0;
    }

    // 执行全排版，解析 [xx] 控制符
    private int wrapText(String text, int maxWidth, Vector<String> out, IntStack offsets, int accum) {
        StringBuffer sb = new StringBuffer();
        int lineWidth = 0; // 一行字总像素
        int pos = accum; // 累计位置
        boolean hasChar = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int w = 0;
            // 檢查功能碼轉换
            if (ch == '[') {
                // A code is '[' plus two digits. For "[02 3]" the digits sit at 1 and 2, i ends on
                // the space, and the argument is read from the following character up to ']'.
                i++;
                String codeStr = text.substring(i, i + 2);
                int code = Integer.parseInt(codeStr);
                i += 2;
                switch (code) {
                    // In "[01 5 2]" the bank is read up to the next space and the frame up to ']',
                    // so bank is 5 and frame 2. A '[' placeholder as wide as the frame then goes
                    // into the line and takes one position.
                    case 1: // image [01 bank index] 行內圖
                        int sp = text.indexOf(' ', i + 1);
                        int bank = Integer.parseInt(text.substring(i + 1, sp));
                        int eb = text.indexOf(']', sp);
                        int frame = Integer.parseInt(text.substring(sp + 1, eb));
                        // Pushed as value, position, type, so popping in buildLines yields the
                        // type first.
                        offsets.push(GameUtil.packHalves(bank, frame));
                        // pos counts every character put into a line, including image
                        // placeholders, matching draw's global position.
                        offsets.push(pos); // 图像所在位置
                        offsets.push(1);
                        // 计算图像寬度
                        FrameSet fs = GraphicsCache.getImage(bank + 6000);
                        w = fs.getFrameWidth(frame);
                        i = eb;
                        ch = '[';
                        break;
                    case 2: // [02 font]
                        int ei = text.indexOf(']', i);
                        int fontIdx = Integer.parseInt(text.substring(i + 1, ei));
                        offsets.push(fontIdx); // 从此位置换字色
                        offsets.push(pos);
                        offsets.push(2);
                        i = ei; // 直接跳過括号
                        continue;
                    // "[04]" leaves i on ']', which the loop's increment then skips. The current
                    // line is emitted even when empty, and pos is unchanged.
                    case 4: // [04 newline] 硬換行
                        out.addElement(sb.toString());
                        maxLineWidth = maxLineWidth < lineWidth ? lineWidth : maxLineWidth;
                        sb = new StringBuffer();
                        lineWidth = 0;
                        continue;
                    // An unknown code leaves a zero-width '[' in the line, and the characters
                    // after the two digits are read as normal text.
                    default:
                        break;
                }
            } else {
                w = ScreenDrawer.charWidth(ch);
            }

            // Breaks before the character that would overflow: at maxWidth 100 with 96 used, an
            // 8-wide character starts the next line.
            if (lineWidth + w > maxWidth) {
                out.addElement(sb.toString());
                maxLineWidth = maxLineWidth < lineWidth ? lineWidth : maxLineWidth;
                sb = new StringBuffer();
                lineWidth = 0;
            }

            lineWidth += w;
            sb.append(ch);
            pos++;
            hasChar = true;
        }

        // Any trailing text becomes the last line. Text with no characters, such as an empty
        // string, still yields one empty line.
        if (sb.length() > 0) {
            out.addElement(sb.toString());
            maxLineWidth = maxLineWidth < lineWidth ? lineWidth : maxLineWidth;
        } else if (!hasChar) {
            out.addElement(sb.toString());
        }

        // The position after the last character, which setTexts carries into the next message.
        return pos;
    }
}
