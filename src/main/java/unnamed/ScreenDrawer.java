/*
 * Draws the game's screen-level UI: loading and progress screens, bitmap-font text, numbers built
 * from sprite digit frames, and framed lists, dialogs, soft buttons, text panels and animated
 * cursors. Most panel drawing goes through runDrawScript and its text, bitmap and number
 * counterparts, which walk short tables from UiResources by opcode and read one shared params
 * array (element 0 a sprite id base, element 2 a selection flag). layoutFrame writes the frame and
 * row rectangles into the static slotRects table, and the row-drawing methods read those
 * rectangles back, so a layout call must come before them. Panels are drawn in two passes, layer 0
 * and then layer 1.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScreenDrawer {
   private static int hintIndex = 0;
   /**
    * Percentage read by drawProgress, which scales the bar frame's width by progress / 100.
    * setProgress stores it unchecked and initHint resets it to 0.
    */
   private static int progress = 0;
   /**
    * Shared params handed to every script call: [0] a sprite id base (callers set 6000), [1] the
    * nine-slice id for opcode 1, [2] the selection flag for opcode 31, [3] the percent for opcode
    * 7. Callers overwrite only what they need, so other entries keep the values from earlier
    * draws.
    */
   private static short[] frameParams = new short[4];
   /**
    * Created lazily by drawCursor, one per cursor type 1 to 6, and reused on later calls so each
    * keeps its own animation position.
    */
   private static Animator cursorSprite1 = null;
   private static Animator cursorSprite2 = null;
   private static Animator cursorSprite3 = null;
   private static Animator cursorSprite4 = null;
   private static Animator cursorSprite5 = null;
   private static Animator cursorSprite6 = null;
   /**
    * Entry 0 holds the frame's x, y, width and height, and entry index + 1 holds row index, so a
    * layout can have at most 19 rows.
    */
   public static int[][] slotRects = new int[20][4];

   /**
    * Clears the whole view to colour 0 (black).
    */
   public static void fillBackground(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
   }

   /**
    * Does nothing until GameTables.loadingBar is set. A false reset keeps the current hint and
    * progress.
    */
   public static void initHint(boolean reset) {
      if (!GameTables.loadingBar) {
         return;
      }

      if (reset) {
         // Stored one higher than the string index so that 0 can mean no hint, including when
         // loadingHints is empty.
         hintIndex = GameTables.loadingHints.length > 0 ? GameUtil.randomInt(GameTables.loadingHints.length) + 1 : 0;
         progress = 0;
      }
   }

   /**
    * Repaints the whole loading screen each call: black background, then the chosen hint at (3,
    * 3), then either the bar sprite or a percentage string.
    */
   public static void drawProgress(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
      if (hintIndex > 0) {
         drawText(graphics, GameTables.loadingHints[hintIndex - 1], 0, 3, 3, -1, 0);
      }

      if (GameTables.loadingBar) {
         FrameSet bar;
         (bar = GraphicsCache.getImage(6000 + GameTables.loadingBarImage)).drawFrameSized(graphics, 0, GameTables.loadingX, GameTables.loadingY, 0);
         // Frame 0 is the empty bar and frame 1 is cut to progress percent of its width;
         // multiplying before dividing keeps precision, for example a 120 px frame at 40 gives 120
         // * 40 / 100 = 48 px.
         bar.drawRegionPart(graphics, 1, GameTables.loadingX, GameTables.loadingY, bar.getFrameWidth(1) * progress / 100, bar.getFrameHeight(1), 0);
      } else {
         drawText(graphics, new StringBuffer(String.valueOf(progress)).append("%").toString(), 0, DeviceConfig.viewWidth - 5, DeviceConfig.viewHeight - 5, -1, 4);
      }
   }

   /**
    * drawProgress expects 0 to 100; larger values ask for a bar wider than its frame.
    */
   public static void setProgress(int value) {
      progress = value;
   }

   /**
    * Colour -1 keeps the font's current colours; the Graphics colour is set to white (16777215)
    * before the fixed string is drawn at the view's bottom-right corner coordinates with anchor 4.
    */
   public static void drawLoading(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
      graphics.setColor(16777215);
      drawText(graphics, "\u8bfb\u53d6\u4e2d...", 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight, -1, 4);
   }

   /**
    * Draws one line per colour from (x, y) to (x + width, y + height), shifting both ends by
    * (stepX, stepY) after each entry. A zero entry is skipped but still advances the position, so
    * it leaves a gap; for example three colours with height 0 and stepY 1 draw horizontal lines at
    * y, y + 1 and y + 2. The caller's colour is restored at the end.
    */
   private static void drawLineSeries(Graphics graphics, int[] colors, int x, int y, int width, int height, int stepX, int stepY) {
      int savedColor = graphics.getColor();
      int count = colors.length;
      int x1 = x;
      int x2 = x + width;
      int y1 = y;
      int y2 = y + height;

      for (int index = 0; index < count; ++index) {
         if (colors[index] != 0) {
            graphics.setColor(colors[index]);
            graphics.drawLine(x1, y1, x2, y2);
         }

         x1 += stepX;
         x2 += stepX;
         y1 += stepY;
         y2 += stepY;
      }

      graphics.setColor(savedColor);
   }

   public static int charWidth(char c) {
      BitmapFont.getInstance();
      return BitmapFont.charWidth(c);
   }

   /**
    * Draws a single glyph the same way drawText draws a string: the font state is saved, colours
    * are optionally replaced, and the state is restored afterwards.
    */
   public static void drawChar(Graphics graphics, char c, int offset, int x, int y, int color) {
      BitmapFont.getInstance().saveState();
      if (color >= 0) {
         BitmapFont.getInstance().setNormalColor(UiResources.getIntValue(color, 0));
         BitmapFont.getInstance().setHighlightColor(UiResources.getIntValue(color, 1));
      }

      BitmapFont.getInstance().drawChar(c, graphics, 0, x, y + DeviceConfig.textOffsetY);
      BitmapFont.getInstance().loadState();
   }

   /**
    * Null text draws nothing. A negative colour keeps the renderer's current colours, and y is
    * shifted by DeviceConfig.textOffsetY.
    */
   public static void drawText(Graphics graphics, String text, int start, int x, int y, int color, int anchor) {
      if (text == null) {
         return;
      }

      // saveState and loadState bracket the call so the colours set here do not carry over to
      // later text.
      BitmapFont.getInstance().saveState();
      if (color >= 0) {
         // A colour index names a UiResources entry whose element 0 is the normal colour and
         // element 1 the highlight colour.
         BitmapFont.getInstance().setNormalColor(UiResources.getIntValue(color, 0));
         BitmapFont.getInstance().setHighlightColor(UiResources.getIntValue(color, 1));
      }

      BitmapFont.getInstance().drawString(text, start, 0, graphics, x, y + DeviceConfig.textOffsetY, anchor);
      BitmapFont.getInstance().loadState();
   }

   /**
    * Wraps text to maxWidth with BitmapFont.fitChars and draws it at anchor 0. Unlike drawText,
    * null text is not checked and fails at text.length().
    */
   public static void drawTwoLineText(Graphics graphics, String text, int offset, int maxLines, int x, int y, int maxWidth, int color, int anchor) {
      int line = 0;
      int count;

      for (int start = 0; line < 2 && start < text.length(); start += count, ++line) {
         BitmapFont.getInstance();
         // count advances start, so each line continues where the previous one ended. At most two
         // lines are drawn, each one GameTables.rowHeight lower.
         count = BitmapFont.fitChars(text, start, maxWidth);
         drawText(graphics, text, start, x, y + line * GameTables.rowHeight, color, 0);
      }

   }

   /**
    * Draws value with one sprite frame per digit, the frame index being the digit. With showSign a
    * leading frame 10 is drawn for positive values and frame 11 otherwise, zero included. Every
    * frame is assumed as wide as frame 0, so 305 with a sign and 8 px frames takes 4 * 8 = 32 px.
    */
   public static void drawNumberWithIcon(Graphics graphics, int value, boolean showSign, int spriteId, int x, int y, int anchor) {
      int[] digits = GameUtil.toDigits(value);
      int digitCount;
      // getDigitCount reports on the preceding toDigits call, so the two calls must stay adjacent
      // and in this order.
      int frameCount = digitCount = GameUtil.getDigitCount();
      if (showSign) {
         ++frameCount;
      }

      FrameSet sprite;
      int totalWidth = (sprite = GraphicsCache.getImage(spriteId)).getFrameWidth(0) * frameCount;
      int height = sprite.getFrameHeight(0);
      // The anchor is applied to the total width and height, so the whole run of frames is
      // positioned as one block.
      int drawX = x + FrameSet.alignOffsetXFlipped(anchor, totalWidth);
      int drawY = y + FrameSet.alignOffsetYFlipped(anchor, height);
      if (showSign) {
         sprite.drawFrameSized(graphics, value > 0 ? 10 : 11, drawX, drawY, 0);
         drawX += sprite.getFrameWidth(0);
      }

      // The digit array is drawn from its last used entry down to index 0, left to right.
      for (int index = digitCount - 1; index >= 0; --index) {
         sprite.drawFrameSized(graphics, digits[index], drawX, drawY, 0);
         drawX += sprite.getFrameWidth(0);
      }

   }

   /**
    * Draws left, separator frame 10, then right, all in the digit sprite. Each value is run
    * through toDigits and getDigitCount first so that the total width is known before anything is
    * drawn; for example left 12 and right 5 span 2 + 1 + 1 = 4 frames.
    */
   public static void drawCombinedNumber(Graphics graphics, int left, int right, int spriteId, int x, int y, int anchor) {
      GameUtil.toDigits(right);
      int rightCount = GameUtil.getDigitCount();
      GameUtil.toDigits(left);
      int leftCount = GameUtil.getDigitCount();
      FrameSet sprite;
      int totalWidth = (sprite = GraphicsCache.getImage(spriteId)).getFrameWidth(0) * (rightCount + leftCount + 1);
      int height = sprite.getFrameHeight(0);
      int drawX = x + FrameSet.alignOffsetXFlipped(anchor, totalWidth);
      int drawY = y + FrameSet.alignOffsetYFlipped(anchor, height);
      // The digits of each side are fetched again just before that side is drawn.
      int[] leftDigits = GameUtil.toDigits(left);

      for (int index = leftCount - 1; index >= 0; --index) {
         sprite.drawFrameSized(graphics, leftDigits[index], drawX, drawY, 0);
         drawX += sprite.getFrameWidth(0);
      }

      sprite.drawFrameSized(graphics, 10, drawX, drawY, 0);
      drawX += sprite.getFrameWidth(0);
      int[] rightDigits = GameUtil.toDigits(right);

      for (int index = rightCount - 1; index >= 0; --index) {
         sprite.drawFrameSized(graphics, rightDigits[index], drawX, drawY, 0);
         drawX += sprite.getFrameWidth(0);
      }

   }

   /**
    * Same layout as drawCombinedNumber, but the separator is frame 11 and the alignment always
    * uses 2 rather than the anchor argument.
    */
   public static void drawCombinedNumberAlt(Graphics graphics, int left, int right, int spriteId, int x, int y, int anchor) {
      GameUtil.toDigits(right);
      int rightCount = GameUtil.getDigitCount();
      GameUtil.toDigits(left);
      int leftCount = GameUtil.getDigitCount();
      FrameSet sprite;
      int totalWidth = (sprite = GraphicsCache.getImage(spriteId)).getFrameWidth(0) * (rightCount + leftCount + 1);
      int height = sprite.getFrameHeight(0);
      int drawX = x + FrameSet.alignOffsetXFlipped(2, totalWidth);
      int drawY = y + FrameSet.alignOffsetYFlipped(2, height);
      int[] leftDigits = GameUtil.toDigits(left);

      for (int index = leftCount - 1; index >= 0; --index) {
         sprite.drawFrameSized(graphics, leftDigits[index], drawX, drawY, 0);
         drawX += sprite.getFrameWidth(0);
      }

      sprite.drawFrameSized(graphics, 11, drawX, drawY, 0);
      drawX += sprite.getFrameWidth(0);
      int[] rightDigits = GameUtil.toDigits(right);

      for (int index = rightCount - 1; index >= 0; --index) {
         sprite.drawFrameSized(graphics, rightDigits[index], drawX, drawY, 0);
         drawX += sprite.getFrameWidth(0);
      }

   }

   /**
    * Draws value in groups of two decimal digits, each to the left of one label frame, moving
    * leftwards from x. For value 1234 with three labels, label 0 is shown with 34 and label 1 with
    * 12, and the loop then stops because value is 0. At least one group is drawn, even for 0, when
    * the label sprite has frames.
    */
   public static void drawVerticalItems(Graphics graphics, int value, int digitSpriteId, int labelSpriteId, boolean flag, int x, int y) {
      FrameSet labels = GraphicsCache.getImage(labelSpriteId);
      FrameSet digits = GraphicsCache.getImage(digitSpriteId);
      int drawX = x;

      // each label takes the next two decimal digits of the value, drawn right to left
      for (int index = 0; index < labels.getFrameCount(); ++index) {
         int part = value % 100;
         value /= 100;
         labels.drawFrameSized(graphics, index, drawX, y, 3);
         // The digits sit 2 px beyond the label's width; for example a 10 px label at drawX 100
         // puts them at 88, and with 6 px digits the next label goes to 88 - 12 = 76.
         int digitsX = drawX - (labels.getFrameWidth(index) + 2);
         drawNumberWithIcon(graphics, part, false, digitSpriteId, digitsX, y, 3);
         // Each group gets room for two digit frames, the most that value % 100 can produce.
         drawX = digitsX - (digits.getFrameWidth(0) << 1);
         if (value <= 0) {
            break;
         }
      }

   }

   /**
    * Runs a chain of draw scripts from UiResources, each picked by its opcode in script[0]. Only
    * opcode 31's unselected branch loops to another id; every other opcode draws at most once and
    * returns, and a negative id ends the chain. Callers run layer 0 and then layer 1: fills belong
    * to layer 0, and borders and sprites belong to the other layer.
    */
   public static void runDrawScript(Graphics graphics, int scriptId, int layer, int x, int y, int width, int height, short[] params) {
      while (scriptId >= 0) {
         short[] script = UiResources.getShortTable(scriptId);
         switch(script[0]) {
         case 1:
            if (layer == 0) {
               GraphicsCache.drawNineSlice(graphics, params[1], x, y, width, height);
               return;
            }
            // Every break leaves the switch and reaches the final return, so a script whose layer
            // does not match draws nothing and also ends the chain.
            break;
         case 2:
            // An opcode-2 script draws on the layer stored in script[1], which may be either pass.
            if (layer == script[1]) {
               drawSpriteAt(graphics, x, y, width, height, params[0], script[2], script[3], script[4], script[5], script[6], script[7]);
               return;
            }
            break;
         case 3: {
            if (layer == 0) {
               // border widths come from the lengths of the edge color tables
               int left = UiResources.getIntTable(script[3]).length;
               int top = UiResources.getIntTable(script[4]).length;
               int right = UiResources.getIntTable(script[5]).length;
               int bottom = UiResources.getIntTable(script[6]).length;
               graphics.setColor(UiResources.getIntTable(script[2])[0]);
               graphics.fillRect(x + left, y + top, width - left - right, height - top - bottom);
               return;
            }

            // On any layer other than 0 the four corner frames are drawn, then each edge's colour
            // table as lines that step inward; for example a three-colour left table draws at x, x
            // + 1 and x + 2, the same width that the layer-0 fill leaves free.
            FrameSet corners;
            int cornerWidth = (corners = GraphicsCache.getImage(script[1] + 6000)).getFrameWidth(0);
            int cornerHeight = corners.getFrameHeight(0);
            corners.drawFrameSized(graphics, 0, x, y, 0);
            corners.drawFrameSized(graphics, 1, x + width, y, 2);
            corners.drawFrameSized(graphics, 2, x, y + height, 6);
            corners.drawFrameSized(graphics, 3, x + width, y + height, 4);
            drawLineSeries(graphics, UiResources.getIntTable(script[3]), x, y + cornerHeight, 0, height - 2 * cornerHeight, 1, 0);
            drawLineSeries(graphics, UiResources.getIntTable(script[4]), x + cornerWidth, y, width - cornerWidth * 2, 0, 0, 1);
            // The right and bottom edges start at the last pixel inside the box and step by -1,
            // mirroring the left and top edges.
            drawLineSeries(graphics, UiResources.getIntTable(script[5]), x + width - 1, y + cornerHeight, 0, height - 2 * cornerHeight, -1, 0);
            drawLineSeries(graphics, UiResources.getIntTable(script[6]), x + cornerWidth, y + height - 1, width - cornerWidth * 2, 0, 0, -1);
            return;
         }
         case 4:
            // Nested rectangles, each inset 1 px per colour, so the last colour fills the middle;
            // with three colours and width 20 the widths are 20, 18 and 16.
            if (layer == 0) {
               int[] colors = UiResources.getIntTable(script[1]);
               int savedColor = graphics.getColor();

               for (int index = 0; index < colors.length; ++index) {
                  graphics.setColor(colors[index]);
                  graphics.fillRect(x + index, y + index, width - index * 2, height - index * 2);
               }

               graphics.setColor(savedColor);
               return;
            }
            break;
         case 5:
            // Opcode 5 ignores layer, so it draws in both passes.
            drawSpriteAt(graphics, x, y, width, height, params[0], script[1], script[2], 0, 0, script[3], script[4]);
            return;
         // A horizontal bar on every layer: the middle frame is tiled across width minus both cap
         // widths, with the caps placed on either side; width 100 with 8 px caps leaves an 84 px
         // middle.
         case 6: {
            short middleFrame = script[2];
            short leftFrame = script[3];
            short rightFrame = script[4];
            FrameSet sprite = GraphicsCache.getImage(params[0] + script[1]);
            int middleWidth = width - (sprite.getFrameWidth(leftFrame) + sprite.getFrameWidth(rightFrame));
            int middleX = x + (FrameSet.alignOffsetX(0, middleWidth) + sprite.getFrameWidth(leftFrame));
            int middleY = y + FrameSet.alignOffsetY(0, sprite.getFrameHeight(middleFrame));
            GraphicsCache.drawTiledPart(graphics, sprite, middleFrame, middleX, middleY, middleWidth, sprite.getFrameHeight(middleFrame), 0);
            sprite.drawFrameSized(graphics, leftFrame, middleX, middleY, 2);
            sprite.drawFrameSized(graphics, rightFrame, middleX + middleWidth, middleY, 0);
            return;
         }
         case 7: {
            // params[3] is a percent of barWidth; barWidth 60 at 50 gives a 30 px bar drawn either
            // as line series or as a cut of barFrame.
            short percent = params[3];
            short backFrame = script[2];
            short barFrame = script[3];
            short barColors = script[4];
            short offsetX = script[5];
            short offsetY = script[6];
            short barWidth = script[7];
            FrameSet sprite;
            (sprite = GraphicsCache.getImage(params[0] + script[1])).drawFrameSized(graphics, backFrame, x, y, 0);
            if (barColors > 0) {
               drawLineSeries(graphics, UiResources.getIntTable(barColors), x + offsetX, y + offsetY, barWidth * percent / 100, 0, 0, 1);
               // This break reaches the return after the switch, so both bar branches end the
               // chain.
               break;
            }

            sprite.drawRegionPart(graphics, barFrame, x + offsetX, y + offsetY, barWidth * percent / 100, sprite.getFrameHeight(barFrame), 0);
            return;
         }
         case 30:
            // Runs every listed child script in order with the same layer and box; children may be
            // groups themselves.
            for (int index = 1; index < script.length; ++index) {
               runDrawScript(graphics, script[index], layer, x, y, width, height, params);
            }

            return;
         case 31:
            // params[2] is the selection flag
            if (params[2] == 1) {
               // When selected, the script in script[2] is run and the chain ends; otherwise the
               // loop continues with script[1]. For example params[2] = 0 follows script[1].
               runDrawScript(graphics, script[2], layer, x, y, width, height, params);
               return;
            }

            scriptId = script[1];
            continue;
         default:
            break;
         }

         return;
      }

   }

   /**
    * Places text by the same script chain, with opcodes 5 and 6 giving the geometry and any other
    * opcode ending without drawing. A negative color uses the colour index stored in script[5].
    */
   public static void runTextScript(Graphics graphics, int scriptId, String text, int color, int x, int y, int width, int height, int anchor, short[] params) {
      while (scriptId >= 0) {
         short[] script = UiResources.getShortTable(scriptId);
         switch(script[0]) {
         case 5: {
            FrameSet sprite = GraphicsCache.getImage(params[0] + script[1]);
            // script[3] aligns a point inside the box, script[4] aligns the frame script[1] at
            // that point, script[6] and script[7] offset it, and the text is finally aligned
            // inside a script[8] by script[9] area.
            int areaX = x + FrameSet.alignOffsetX(script[3], width);
            int areaY = y + FrameSet.alignOffsetY(script[3], height);
            int drawX = areaX + (FrameSet.alignOffsetXFlipped(script[4], sprite.getFrameWidth(script[1])) + script[6]);
            int drawY = areaY + (FrameSet.alignOffsetYFlipped(script[4], sprite.getFrameHeight(script[1])) + script[7]);
            drawText(graphics, text, 0, drawX + FrameSet.alignOffsetX(anchor, script[8]), drawY + FrameSet.alignOffsetY(anchor, script[9]), color >= 0 ? color : script[5], anchor);
            return;
         }
         case 6: {
            FrameSet sprite = GraphicsCache.getImage(params[0] + script[1]);
            // script[6] to script[9] are the left, top, right and bottom margins; width 100 with
            // margins 4 and 6 leaves 90 px, and the height comes from frame script[2].
            int innerWidth = width - script[6] - script[8];
            int innerHeight = sprite.getFrameHeight(script[2]) - script[7] - script[9];
            drawText(graphics, text, 0, x + (FrameSet.alignOffsetX(anchor, innerWidth) + script[6]), y + (FrameSet.alignOffsetY(anchor, innerHeight) + script[7]), color >= 0 ? color : script[5], anchor);
            return;
         }
         case 31:
            if (params[2] == 1) {
               runTextScript(graphics, script[2], text, color, x, y, width, height, anchor, params);
               return;
            }

            scriptId = script[1];
            continue;
         default:
            return;
         }
      }

   }

   /**
    * Follows the same geometry as runTextScript but draws frame `frame` of sprite spriteId with
    * drawNinePart. The image is looked up again on each pass through the loop.
    */
   public static void runBitmapScript(Graphics graphics, int scriptId, int spriteId, int frame, int x, int y, int width, int height, int anchor, short[] params) {
      while (scriptId >= 0) {
         short[] script = UiResources.getShortTable(scriptId);
         FrameSet image = GraphicsCache.getImage(spriteId);
         switch(script[0]) {
         case 5: {
            FrameSet layout = GraphicsCache.getImage(params[0] + script[1]);
            int areaX = x + FrameSet.alignOffsetX(script[3], width);
            int areaY = y + FrameSet.alignOffsetY(script[3], height);
            int drawX = areaX + (FrameSet.alignOffsetXFlipped(script[4], layout.getFrameWidth(script[1])) + script[6]);
            int drawY = areaY + (FrameSet.alignOffsetYFlipped(script[4], layout.getFrameHeight(script[1])) + script[7]);
            GraphicsCache.drawNinePart(graphics, image, frame, drawX + FrameSet.alignOffsetX(anchor, script[8]), drawY + FrameSet.alignOffsetY(anchor, script[9]), layout.getFrameWidth(script[1]), layout.getFrameHeight(script[1]), 0, 0, 0, anchor);
            return;
         }
         case 6: {
            FrameSet layout = GraphicsCache.getImage(params[0] + script[1]);
            int innerWidth = width - script[6] - script[8];
            int innerHeight = layout.getFrameHeight(script[2]) - script[7] - script[9];
            GraphicsCache.drawNinePart(graphics, image, frame, x + (FrameSet.alignOffsetX(anchor, innerWidth) + script[6]), y + (FrameSet.alignOffsetY(anchor, innerHeight) + script[7]), innerWidth, innerHeight, 0, 0, 0, anchor);
            return;
         }
         case 31:
            if (params[2] == 1) {
               runBitmapScript(graphics, script[2], spriteId, frame, x, y, width, height, anchor, params);
               return;
            }

            scriptId = script[1];
            continue;
         default:
            return;
         }
      }

   }

   /**
    * Follows the same geometry as runTextScript but draws value as digits through
    * drawNumberWithIcon.
    */
   public static void runBoolScript(Graphics graphics, int scriptId, int spriteId, int value, boolean showSign, int x, int y, int width, int height, int anchor, short[] params) {
      while (scriptId >= 0) {
         short[] script = UiResources.getShortTable(scriptId);
         switch(script[0]) {
         case 5: {
            FrameSet layout = GraphicsCache.getImage(params[0] + script[1]);
            int areaX = x + FrameSet.alignOffsetX(script[3], width);
            int areaY = y + FrameSet.alignOffsetY(script[3], height);
            int drawX = areaX + (FrameSet.alignOffsetXFlipped(script[4], layout.getFrameWidth(script[1])) + script[6]);
            int drawY = areaY + (FrameSet.alignOffsetYFlipped(script[4], layout.getFrameHeight(script[1])) + script[7]);
            drawNumberWithIcon(graphics, value, showSign, spriteId, drawX + FrameSet.alignOffsetX(anchor, script[8]), drawY + FrameSet.alignOffsetY(anchor, script[9]), anchor);
            return;
         }
         case 6: {
            FrameSet layout = GraphicsCache.getImage(params[0] + script[1]);
            int innerWidth = width - script[6] - script[8];
            int innerHeight = layout.getFrameHeight(script[2]) - script[7] - script[9];
            drawNumberWithIcon(graphics, value, showSign, spriteId, x + (FrameSet.alignOffsetX(anchor, innerWidth) + script[6]), y + (FrameSet.alignOffsetY(anchor, innerHeight) + script[7]), anchor);
            return;
         }
         case 31:
            if (params[2] == 1) {
               runBoolScript(graphics, script[2], spriteId, value, showSign, x, y, width, height, anchor, params);
               return;
            }

            scriptId = script[1];
            continue;
         default:
            return;
         }
      }

   }

   /**
    * Only an opcode-1 script, sprite id script[1] + 6000, is passed to buildNineSlice; any other
    * opcode gives -1.
    */
   public static int spriteFrameValue(int scriptId, int first, int second) {
      short[] script;
      return (script = UiResources.getShortTable(scriptId))[0] == 1 ? GraphicsCache.buildNineSlice(script[1] + 6000, first, second) : -1;
   }

   /**
    * The sprite id is base plus spriteOffset, where base is params[0] at the call sites.
    */
   private static void drawSpriteAt(Graphics graphics, int x, int y, int width, int height, int base, short spriteOffset, short frame, int offsetX, int offsetY, int transform, int anchor) {
      GraphicsCache.drawNinePart(graphics, GraphicsCache.getImage(base + spriteOffset), frame, x, y, width, height, offsetX, offsetY, transform, anchor);
   }

   /**
    * records must hold at least GameTables.mode elements. A non-null value must be an int[] of icon
    * offsets, and a null value shows the layout[3] label instead. The frame is drawn first, then
    * the row backgrounds, then the contents.
    */
   public static void drawRecordList(Graphics graphics, Vector records, int selected) {
      short[] layout = UiResources.getNamedData("Record");
      frameParams[0] = 6000;
      // Centres the record panel using its fixed size layout[1] by layout[2].
      int left = (DeviceConfig.viewWidth - layout[1]) / 2;
      int top = (DeviceConfig.viewHeight - layout[2]) / 2;
      runDrawScript(graphics, layout[0], 0, left, top, layout[1], layout[2], frameParams);
      runDrawScript(graphics, layout[0], 1, left, top, layout[1], layout[2], frameParams);
      // The -1 positions centre the frame, and rows = saveSlots makes slotRects hold one rectangle
      // per save slot.
      layoutFrame(-1, -1, layout[1], layout[2], GameTables.saveSlots, false);
      drawFrameRows(graphics, layout[2], GameTables.saveSlots, selected, false, GameTables.saveSlots);
      int border = frameBorder();

      for (int index = 0; index < GameTables.saveSlots; ++index) {
         int[] rect = slotRects[index + 1];
         // Sets the selection flag per row so opcode-31 scripts choose the selected variant for
         // that row only.
         frameParams[2] = (short)(index == selected ? 1 : 0);
         TaggedValue item;
         if ((item = (TaggedValue)records.elementAt(index)).value != null) {
            runTextScript(graphics, border, UiResources.getString(layout[index + 4]), -1, rect[0], rect[1], rect[2], rect[3], 7, frameParams);
            // Icons start 10 px left of the row's centre and run rightwards; a row at x 20 with
            // width 100 starts them at 60.
            int iconX = rect[0] + rect[2] / 2 - 10;
            int[] icons = (int[])item.value;

            for (int iconIndex = 0; iconIndex < icons.length; ++iconIndex) {
               FrameSet icon;
               (icon = GraphicsCache.getImage(6000 + icons[iconIndex])).drawFrame(graphics, iconX, rect[1] + rect[3] / 2 + 3, 7);
               iconX += icon.getFrameWidth(0);
            }

            // The record's name is drawn with anchor 3, after the slot label (anchor 7) and the
            // icons.
            runTextScript(graphics, border, item.name, -1, rect[0], rect[1], rect[2], rect[3], 3, frameParams);
         } else {
            runTextScript(graphics, border, UiResources.getString(layout[3]), -1, rect[0], rect[1], rect[2], rect[3], 8, frameParams);
         }
      }

   }

   public static void drawOkDialog(Graphics graphics, String text, int color) {
      frameParams[0] = 6000;
      short[] layout = UiResources.getNamedData("OKPage");
      int textWidth = BitmapFont.getInstance().stringWidth(text);
      // The height allows one line at GameTables.rowHeight. For example, text 80 px wide with
      // layout[1] = 6 gives a width of 92.
      int height = layout[2] + layout[4] + GameTables.rowHeight;
      int width;
      // text too wide for one line: use the full screen width and a second line
      if (textWidth >= DeviceConfig.viewWidth - layout[1] - layout[3]) {
         height += GameTables.rowHeight;
         width = DeviceConfig.viewWidth;
      } else {
         width = textWidth + 2 * layout[1];
      }

      // The dialog is centred, and the text box is inset by layout[1] on the left and layout[3] on
      // the right.
      int left = (DeviceConfig.viewWidth - width) / 2;
      int top = (DeviceConfig.viewHeight - height) / 2;
      runDrawScript(graphics, layout[0], 0, left, top, width, height, frameParams);
      runDrawScript(graphics, layout[0], 1, left, top, width, height, frameParams);
      drawTwoLineText(graphics, text, 0, 2, layout[1] + left, layout[2] + top, width - layout[1] - layout[3], color, 0);
   }

   /**
    * Draws the colour table as stacked horizontal lines from (x, y) to (x + width, y), one row
    * lower per colour.
    */
   public static void drawIcon(Graphics graphics, int colorTable, int x, int y, int width) {
      drawLineSeries(graphics, UiResources.getIntTable(colorTable), x, y, width, 0, 0, 1);
   }

   /**
    * Builds one animated cursor whose frame is entry index of the "Cursor" table, so types 1 to 6
    * read entries 1 to 6. The full-view box is replaced before each draw.
    */
   private static Animator createCursor(int index) {
      short[] layout = UiResources.getNamedData("Cursor");
      Animator cursor;
      (cursor = new Animator(layout[0], (byte)3, (byte)1)).setBoxB(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
      cursor.setFrame(layout[index]);
      return cursor;
   }

   /**
    * Unknown types draw nothing. Each call moves the cached cursor to the given box, draws it and
    * advances its animation one step.
    */
   public static void drawCursor(Graphics graphics, int x, int y, int width, int height, int type) {
      Animator cursor;
      switch(type) {
      case 1:
         if ((cursor = cursorSprite1) == null) {
            cursorSprite1 = cursor = createCursor(type);
         }
         break;
      case 2:
         if ((cursor = cursorSprite2) == null) {
            cursorSprite2 = cursor = createCursor(type);
         }
         break;
      case 3:
         if ((cursor = cursorSprite3) == null) {
            cursorSprite3 = cursor = createCursor(type);
         }
         break;
      case 4:
         if ((cursor = cursorSprite4) == null) {
            cursorSprite4 = cursor = createCursor(type);
         }
         break;
      case 5:
         if ((cursor = cursorSprite5) == null) {
            cursorSprite5 = cursor = createCursor(type);
         }
         break;
      case 6:
         if ((cursor = cursorSprite6) == null) {
            cursorSprite6 = cursor = createCursor(type);
         }
         break;
      default:
         cursor = null;
      }

      if (cursor != null) {
         cursor.setBoxB(x, y, width, height);
         cursor.drawFrame(graphics);
         cursor.stepFrame();
      }
   }

   /**
    * Wraps text 10 px in from each side of the view and fits as many rows as (view height - 10) /
    * rowHeight allows; a 320 px view with 16 px rows gives 19.
    */
   public static TextLayout createTextPanel(String text) {
      frameParams[0] = 6000;
      int width = DeviceConfig.viewWidth;
      int height = DeviceConfig.viewHeight;
      int visibleLines = (height - 10) / GameTables.rowHeight;
      TextLayout panel;
      (panel = new TextLayout()).setText(text, width - 10 - 10);
      panel.setup(5, 5, 3, visibleLines, GameTables.rowHeight, (byte)0, 1, false, false);
      return panel;
   }

   /**
    * Null panels are ignored. The "Text" background script is drawn full screen in both passes,
    * then the panel text in textColor(0).
    */
   public static void drawTextPanel(Graphics graphics, TextLayout panel) {
      if (panel == null) {
         return;
      }

      short[] layout = UiResources.getNamedData("Text");
      int color = textColor(0);
      frameParams[0] = 6000;
      runDrawScript(graphics, layout[0], 0, 0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight, frameParams);
      runDrawScript(graphics, layout[0], 1, 0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight, frameParams);
      int visibleLines = (DeviceConfig.viewHeight - 10) / GameTables.rowHeight;
      panel.spacing = color;
      panel.draw(graphics);
      // When the text has more lines than fit, cursor type 2 is drawn at layout[1], layout[2] with
      // zero size.
      if (visibleLines < panel.lineCount) {
         drawCursor(graphics, layout[1], layout[2], 0, 0, 2);
      }

   }

   /**
    * Returns the "Icon" table entry plus 6000; index must lie inside the table.
    */
   public static int iconFrame(byte index) {
      return 6000 + UiResources.getNamedData("Icon")[index];
   }

   /**
    * Returns the "TextColor" entry itself, which is used as a colour index for drawText.
    */
   public static int textColor(int index) {
      short[] colors;
      return (colors = UiResources.getNamedData("TextColor"))[index];
   }

   /**
    * Returns the "NumImg" table entry plus 6000.
    */
   public static int numberFrame(byte index) {
      return 6000 + UiResources.getNamedData("NumImg")[index];
   }

   public static void drawButtons(Graphics graphics, String first, String second) {
      frameParams[0] = 6000;
      short[] layout = UiResources.getNamedData("Button");
      String leftText;
      String rightText;
      // When DeviceConfig.leftSoftFirst is false the two texts swap sides. A null text leaves its
      // button undrawn.
      if (DeviceConfig.leftSoftFirst) {
         leftText = first;
         rightText = second;
      } else {
         leftText = second;
         rightText = first;
      }

      // Only the layer-1 pass runs for buttons; layout[0] is the left button's script and
      // layout[1] the right one's.
      if (leftText != null) {
         runDrawScript(graphics, layout[0], 1, 0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight, frameParams);
         runTextScript(graphics, layout[0], leftText, -1, 0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight, 0, frameParams);
      }

      if (rightText != null) {
         runDrawScript(graphics, layout[1], 1, 0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight, frameParams);
         runTextScript(graphics, layout[1], rightText, -1, 0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight, 0, frameParams);
      }

   }

   /**
    * Writes the frame rectangle to slotRects[0] and row rectangles from entry 1 on. With rows > 0
    * the frame height is rows * layout[5] + 2 * layout[3], for example 3 * 20 + 2 * 6 = 72;
    * otherwise as many rows as fit in the given height are laid out. Entries past the row count
    * keep older values.
    */
   public static void layoutFrame(int x, int y, int width, int height, int rows, boolean withScrollbar) {
      short[] layout = UiResources.getNamedData("Frame");
      frameParams[0] = 6000;
      int frameX = x;
      int frameY = y;
      int frameHeight = height;
      if (rows > 0) {
         frameHeight = rows * layout[5] + 2 * layout[3];
      }

      if (x == -1) {
         frameX = (DeviceConfig.viewWidth - width) / 2;
      }

      if (y == -1) {
         frameY = (DeviceConfig.viewHeight - frameHeight) / 2;
      }

      slotRects[0][0] = frameX;
      slotRects[0][1] = frameY;
      slotRects[0][2] = width;
      slotRects[0][3] = frameHeight;
      int fittingRows = (height - 2 * layout[3]) / layout[5];
      int rowCount = rows > 0 ? rows : fittingRows;
      int rowX = frameX + layout[2];
      int rowY = frameY + layout[3];
      // Rows are inset by layout[2] on each side, and 10 px more is taken for the scrollbar.
      int rowWidth = width - 2 * layout[2];
      if (withScrollbar) {
         rowWidth -= 10;
      }

      short stepX = layout[4];
      short stepY = layout[5];

      // Each row steps by layout[4] and layout[5] from the previous one and is layout[6] tall.
      for (int index = 0; index < rowCount; ++index) {
         slotRects[index + 1][0] = rowX;
         slotRects[index + 1][1] = rowY;
         slotRects[index + 1][2] = rowWidth;
         slotRects[index + 1][3] = layout[6];
         rowX += stepX;
         rowY += stepY;
      }

   }

   /**
    * Computes the layout first so the frame script draws the stored rectangle, which includes the
    * centring and the row-based height.
    */
   public static void drawFramedRect(Graphics graphics, int x, int y, int width, int height, int rows, int unused, boolean withScrollbar) {
      layoutFrame(x, y, width, height, rows, withScrollbar);
      short[] layout = UiResources.getNamedData("Frame");
      frameParams[0] = 6000;
      runDrawScript(graphics, layout[0], 0, slotRects[0][0], slotRects[0][1], slotRects[0][2], slotRects[0][3], frameParams);
      runDrawScript(graphics, layout[0], 1, slotRects[0][0], slotRects[0][1], slotRects[0][2], slotRects[0][3], frameParams);
   }

   public static void drawFrameRows(Graphics graphics, int height, int rows, int selected, boolean withScrollbar, int count) {
      short[] layout = UiResources.getNamedData("Frame");
      // Row count is derived exactly as in layoutFrame, so both must receive the same height and
      // rows.
      int rowCount = rows > 0 ? rows : (height - 2 * layout[3]) / layout[5];

      for (int index = 0; index < rowCount && index < count; ++index) {
         // The flag is 1 for the selected row, and for every row when selected is negative.
         frameParams[2] = (short)(index != selected && selected >= 0 ? 0 : 1);
         runDrawScript(graphics, layout[1], 0, slotRects[index + 1][0], slotRects[index + 1][1], slotRects[index + 1][2], slotRects[index + 1][3], frameParams);
      }

      if (withScrollbar) {
         // The scrollbar is cursor type 2, 10 px wide, placed 20 px in from the frame's right edge
         // and spanning its full height.
         drawCursor(graphics, slotRects[0][0] + slotRects[0][2] - 20, slotRects[0][1], 10, slotRects[0][3], 2);
      }

   }

   /**
    * Draws the row script on layer 0 as an unselected 100 px wide, zero-height box; frameParams[0]
    * is left as earlier calls set it.
    */
   public static void drawFrameTitle(Graphics graphics, int x, int y, int unused, boolean flag) {
      short[] layout = UiResources.getNamedData("Frame");
      frameParams[2] = 0;
      runDrawScript(graphics, layout[1], 0, x, y, 100, 0, frameParams);
   }

   /**
    * Returns the "Frame" row script id, which the row methods also pass to the text, bitmap and
    * number scripts.
    */
   public static int frameBorder() {
      short[] layout;
      return (layout = UiResources.getNamedData("Frame"))[1];
   }

   public static void drawSelectedRow(Graphics graphics, String text, int row, boolean selected, int unused) {
      int[] rect = slotRects[row + 1];
      frameParams[2] = (short)(selected ? 1 : 0);
      // The text is drawn with anchor 8 through the row script, selected or not.
      runTextScript(graphics, frameBorder(), text, -1, rect[0], rect[1], rect[2], rect[3], 8, frameParams);
   }

   public static void drawItemRow(Graphics graphics, Slot item, int row, boolean selected, boolean flag) {
      if (item == null) {
         return;
      }

      // An "Icon" entry 0 above 0 enables icons; the icon is drawn first and the count and name
      // are shifted 18 px right.
      boolean hasIcon = iconFrame((byte)0) > 6000;
      int iconSprite = iconFrame((byte)1);
      int numberSprite = numberFrame((byte)0);
      frameParams[2] = (short)(selected ? 1 : 0);
      int[] rect = slotRects[row + 1];
      int x = rect[0];
      int y = rect[1];
      int width = rect[2];
      int height = rect[3];
      int offset = 0;
      ItemDef card = GameData.getItem(item.itemId);
      if (hasIcon) {
         runBitmapScript(graphics, frameBorder(), iconSprite, card.iconId, x, y, width, height, 7, frameParams);
         offset = 18;
      }

      runBoolScript(graphics, frameBorder(), numberSprite, item.count, false, x + offset, y, width - offset, height, 3, frameParams);
      // Names are coloured by level: level 1 uses TextColor entry 3.
      runTextScript(graphics, frameBorder(), card.name, textColor(2 + card.level), x + offset, y, width - offset, height, 7, frameParams);
   }

   public static void drawCardRow(Graphics graphics, ItemDef card, int row, boolean selected, boolean flag) {
      if (card == null) {
         return;
      }

      boolean hasIcon = iconFrame((byte)0) > 6000;
      int iconSprite = iconFrame((byte)1);
      frameParams[2] = (short)(selected ? 1 : 0);
      int[] rect = slotRects[row + 1];
      int x = rect[0];
      int y = rect[1];
      int width = rect[2];
      int height = rect[3];
      int offset = 0;
      if (hasIcon) {
         runBitmapScript(graphics, frameBorder(), iconSprite, card.iconId, x, y, width, height, 7, frameParams);
         offset = 18;
      }

      runTextScript(graphics, frameBorder(), card.name, textColor(2 + card.level), x + offset, y, width - offset, height, 7, frameParams);
      // The cost is drawn with drawVerticalItems from 10 px inside the row's right edge, at its
      // vertical centre.
      drawVerticalItems(graphics, card.cost, numberFrame((byte)0), iconFrame((byte)5), true, x + width - 10, y + height / 2);
   }

   /**
    * A null item draws a fixed placeholder string, with icon frame 0 when icons are enabled;
    * otherwise the row is drawn by drawItemRow.
    */
   public static void drawItemSlot(Graphics graphics, Slot item, int row, boolean selected) {
      if (item == null) {
         int offset = 0;
         int[] rect = slotRects[row + 1];
         int x = rect[0];
         int y = rect[1];
         int width = rect[2];
         int height = rect[3];
         if (selected) {
            frameParams[2] = 1;
         } else {
            frameParams[2] = 0;
         }

         if (iconFrame((byte)0) > 6000) {
            runBitmapScript(graphics, frameBorder(), iconFrame((byte)1), 0, x, y, width, height, 7, frameParams);
            offset = 18;
         }

         runTextScript(graphics, frameBorder(), "\u5378\u4e0b\u88c5\u5907", textColor(2), x + offset, y, width - offset, height, 7, frameParams);
      } else {
         drawItemRow(graphics, item, row, selected, true);
      }
   }

   public static void drawCardWithColor(Graphics graphics, ItemDef card, int row, boolean selected, boolean showValue, Fighter picker) {
      if (card == null) {
         return;
      }

      boolean hasIcon = iconFrame((byte)0) > 6000;
      int iconSprite = iconFrame((byte)1);
      int numberSprite = numberFrame((byte)0);
      frameParams[2] = (short)(selected ? 1 : 0);
      int[] rect = slotRects[row + 1];
      int x = rect[0];
      int y = rect[1];
      int width = rect[2];
      int height = rect[3];
      frameParams[2] = (short)(selected ? 1 : 0);
      int offset = 0;
      if (hasIcon) {
         runBitmapScript(graphics, frameBorder(), iconSprite, card.iconId, x, y, width, height, 7, frameParams);
         offset = 18;
      }

      // The value needs three skillIds entries and a non-null picker; it is drawn only when
      // showValue is set.
      if (card.skillIds != null && showValue) {
         runBoolScript(graphics, frameBorder(), numberSprite, picker.scaleValue(card.skillIds[0], card.skillIds[1], card.skillIds[2]), false, x + offset, y, width - offset, height, 3, frameParams);
      }

      runTextScript(graphics, frameBorder(), card.name, textColor(2 + card.level), x + offset, y, width - offset, height, 7, frameParams);
   }

   public static void drawNamedItem(Graphics graphics, Slot item, int row, boolean selected) {
      int[] rect = slotRects[row + 1];
      int x = rect[0];
      int y = rect[1];
      int width = rect[2];
      int height = rect[3];
      frameParams[2] = (short)(selected ? 1 : 0);
      // The slot label is drawn in every case, so an empty slot still shows its name.
      runTextScript(graphics, frameBorder(), GameTables.equipSlotNames[row], textColor(0), x, y, width, height, 7, frameParams);
      // The label width is estimated as its character count times DeviceConfig.fullCharWidth, so
      // every glyph is assumed to be that wide.
      int offset = GameTables.equipSlotNames[row].length() * DeviceConfig.fullCharWidth;
      // For a two-character label and fullCharWidth 12, the item starts 24 px right, and 42 px
      // right once an icon is added.
      if (item == null) {
         return;
      }

      ItemDef card = GameData.getItem(item.itemId);
      if (iconFrame((byte)0) > 6000) {
         runBitmapScript(graphics, frameBorder(), iconFrame((byte)1), card.iconId, x + offset, y, width - offset, height, 7, frameParams);
         offset += 18;
      }

      runTextScript(graphics, frameBorder(), card.name, textColor((byte)(2 + card.level)), x + offset, y, width - offset, height, 7, frameParams);
   }

   /**
    * Draws frames 0 to 4 for the flags that are set, left to right with frame 0's width plus 2 px
    * between them; cleared flags leave no gap, so with 10 px frames, first and third put frame 2
    * at x + 12.
    */
   public static void drawStars(Graphics graphics, int x, int y, boolean first, boolean second, boolean third, boolean fourth, boolean fifth, int anchor) {
      FrameSet sprite;
      int step = (sprite = GraphicsCache.getImage(iconFrame((byte)3))).getFrameWidth(0) + 2;
      if (first) {
         sprite.drawFrameSized(graphics, 0, x, y, anchor);
         x += step;
      }

      if (second) {
         sprite.drawFrameSized(graphics, 1, x, y, anchor);
         x += step;
      }

      if (third) {
         sprite.drawFrameSized(graphics, 2, x, y, anchor);
         x += step;
      }

      if (fourth) {
         sprite.drawFrameSized(graphics, 3, x, y, anchor);
         x += step;
      }

      if (fifth) {
         sprite.drawFrameSized(graphics, 4, x, y, anchor);
      }

   }
}
