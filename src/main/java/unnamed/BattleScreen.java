/*
 * Steps and draws one battle view: a background, a main animated layer that can shake or flash,
 * unit sprites in four depth layers, status panes for non-enemy units, the open menu section, a
 * one-line action panel and a centred message box. Callers set things up in order: setFormation
 * sizes the units array, addUnit fills it, onChanged and setTurnState supply the Dialog and
 * BattleScene, initMainMenu builds mainMenu, and initBattle loads layouts and places units.
 * contains is the per-frame update. It steps the animators, turns commands on the target
 * selector's frames into pendingState or unit modes, advances sprites and pages queued messages
 * into the message box. draw reads pendingState to flash, shake or fill the screen, and isBusy
 * reports whether selector, effects, messages or timeout are still running.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Widget {
   /**
    * Offset pairs for shake state 30. Frame n reads indices 2n and 2n+1, giving (-2,-2), (2,-2),
    * (-2,2), (2,-2), then (0,0) on frame 4; on frame 5, 10 >= length ends the shake.
    */
   private static final byte[] cursorSteps = new byte[]{-2, -2, 2, -2, -2, 2, 2, -2, 0, 0};
   private Dialog menu;
   private BattleScene scene;
   /**
    * One scratch argument array shared by every draw script call, so values persist between calls.
    * Index 0 is set to 6000 before some calls, index 2 marks the active pane and index 3 holds a
    * bar percentage.
    */
   private short[] drawArgs;
   private short[] bgLayout;
   private short[] paneLayout;
   private short[] mainLayout;
   private short[] itemLayout;
   private short[] infoLayout;
   private short[] targetLayout;
   /**
    * Slots sized by setFormation and filled in order by addUnit; slot indices are what
    * scene.activeIndex and EntryRef.value refer to. contains, resetUnits and showTargetSelector
    * touch every slot without a null check, so all slots are expected to hold a sprite by then.
    */
   private ActorSprite[] units;
   private int allyFormation;
   private int enemyFormation;
   /**
    * Offset handed to mainMenu.setBoxB each frame; only shake state 30 changes it, and it returns
    * to 0 when the shake ends.
    */
   private int cursorX;
   private int cursorY;
   /**
    * Taken from BData[0] and [1] in initBattle; the selector is drawn here when drawPhase is
    * non-zero.
    */
   private int originX;
   private int originY;
   private Animator mainMenu = null;
   private Animator targetSelector = null;
   /**
    * 0 draws the selector at each selected unit inside the layer passes; any other value, set from
    * the selector's first frame duration, draws it once per layer at the origin.
    */
   private int drawPhase = 0;
   private boolean infoVisible;
   private TextLayout actionPanel = null;
   private TextLayout messagePanel = null;
   private Vector messageQueue = null;
   /**
    * Frames counted down in contains before the action panel may hide itself; isBusy treats a
    * positive value as busy.
    */
   private int timeout = 0;
   /**
    * Toggled by states 35-38; while true, a solid fill replaces the main animated layer.
    */
   private boolean flashing = false;
   private int flashColor;
   /**
    * Counts draw calls since the last setPendingState; the shake uses it as its step index.
    */
   private int frame = 0;
   private int pendingState = 0;
   /**
    * Never reset; drives the low-HP bar blink through tick % 3.
    */
   private int tick = 0;

   /**
    * units is not allocated here, so setFormation must run before addUnit.
    */
   public BattleScreen(String name) {
      super(name);
      this.cursorX = 0;
      this.cursorY = 0;
      this.drawArgs = new short[4];
      this.actionPanel = new TextLayout();
      this.actionPanel.looping = true;
      this.messagePanel = new TextLayout();
      this.messageQueue = new Vector();
   }

   /**
    * Casts the source to Dialog, so any other type throws ClassCastException. The menu is needed
    * by initBattle, draw and showTargetInfo.
    */
   public final void onChanged(Object source) {
      this.menu = (Dialog)source;
   }

   public final void setTurnState(BattleScene state) {
      this.scene = state;
   }

   /**
    * Restarting frame at 0 lets the new state, such as the shake, count its steps from the start.
    */
   private void setPendingState(int state) {
      this.pendingState = state;
      this.frame = 0;
   }

   /**
    * The sprite goes into the first empty slot; if every slot is full it is dropped without
    * notice. Call order therefore fixes each unit's slot index.
    */
   public final void addUnit(Fighter unit) {
      ActorSprite sprite = new ActorSprite(unit);

      for(int i = 0; i < this.units.length; ++i) {
         if (this.units[i] == null) {
            this.units[i] = sprite;
            return;
         }
      }

   }

   /**
    * skipUpdate marks the unit as selected, so draw puts the selector on it; commands 41 and 42
    * also need locked to be true.
    */
   public final void setUnitSelected(int slot, boolean flag) {
      this.units[slot].skipUpdate = true;
      this.units[slot].locked = flag;
   }

   /**
    * Layers are painted back to front: background, main layer or flash, buttons, units, panes,
    * menu section, action panel, message box, then a full-screen fill if one is pending.
    */
   public final void draw(Graphics g, int x, int y) {
      this.drawArgs[0] = 6000;
      ScreenDrawer.runDrawScript(g, this.bgLayout[0], 0, 0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight, this.drawArgs);
      // 35-38 toggle a solid overlay, 30 shakes the background, 31-34 fill the screen for one frame
      if (this.pendingState == 35 || this.pendingState == 38 || this.pendingState == 36 || this.pendingState == 37) {
         this.flashing = !this.flashing;
         switch(this.pendingState) {
         case 35:
            this.flashColor = 0;
            break;
         case 36:
            this.flashColor = 16777215;
            break;
         case 37:
            this.flashColor = 16711680;
            break;
         case 38:
            this.flashColor = 255;
         }

         // Clearing the state makes each command toggle the flash only once. A second flash
         // command turns it off, so its colour never shows.
         this.setPendingState(0);
      }

      if (this.flashing) {
         g.setColor(this.flashColor);
         // The fill size comes from bgLayout[7] and [8], not from the view size.
         g.fillRect(0, 0, this.bgLayout[7], this.bgLayout[8]);
      } else {
         if (this.pendingState == 30) {
            // Trace: the state is set in contains with frame 0, and draw then reads pairs 0 to 4.
            // On frame 5, 10 >= 10 clears the offset and the state.
            if (this.frame << 1 >= cursorSteps.length) {
               this.cursorX = this.cursorY = 0;
               this.setPendingState(0);
            } else {
               this.cursorX = cursorSteps[this.frame << 1];
               this.cursorY = cursorSteps[(this.frame << 1) + 1];
            }
         }

         this.mainMenu.setBoxB(this.cursorX, this.cursorY, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
         this.mainMenu.drawFrame(g);
      }

      ScreenDrawer.drawButtons(g, "确定", "取消");
      // Each of layers 0-3 draws every unit's part for that layer. A selected unit also gets the
      // selector at its screen position, with subKind 0 when the unit's layer is one above the
      // pass, 1 when equal and -1 otherwise.
      if (this.drawPhase == 0) {
         for(byte layer = 0; layer < 4; ++layer) {
            for(int i = 0; i < this.units.length; ++i) {
               if (this.units[i] != null) {
                  this.units[i].render(g, layer, ScreenDrawer.textColor(9));
                  if (this.targetSelector != null && this.units[i].skipUpdate) {
                     if (this.units[i].layer == layer + 1) {
                        this.targetSelector.subKind = 0;
                     } else if (this.units[i].layer == layer) {
                        this.targetSelector.subKind = 1;
                     } else {
                        this.targetSelector.subKind = -1;
                     }

                     this.targetSelector.setBoxA(this.units[i].getScreenX(), this.units[i].getScreenY(), 0, 0);
                     this.targetSelector.drawFrame(g);
                  }

                  this.units[i].renderAt(g);
               }
            }
         }
      } else {
         // Here the selector is drawn after all units of each layer, at the origin, with subKind
         // equal to the layer index.
         for(byte layer = 0; layer < 4; ++layer) {
            for(int i = 0; i < this.units.length; ++i) {
               if (this.units[i] != null) {
                  this.units[i].render(g, layer, ScreenDrawer.textColor(9));
                  this.units[i].renderAt(g);
               }
            }

            if (this.targetSelector != null) {
               this.targetSelector.subKind = layer;
               this.targetSelector.setBoxB(this.originX, this.originY, 0, 0);
               this.targetSelector.drawFrame(g);
            }
         }
      }

      this.drawArgs[0] = 6000;
      ScreenDrawer.runDrawScript(g, this.paneLayout[0], 0, this.paneLayout[1], this.paneLayout[2], this.paneLayout[3], this.paneLayout[4], this.drawArgs);
      ScreenDrawer.runDrawScript(g, this.paneLayout[0], 1, this.paneLayout[1], this.paneLayout[2], this.paneLayout[3], this.paneLayout[4], this.drawArgs);

      // Counts panes, not slots. With units [ally, enemy, ally], slots 0 and 2 get panes 0 and 1.
      // Pane X steps by paneLayout[8] + 1, leaving a one-pixel gap.
      int paneIndex = 0;
      for(int i = 0; i < this.units.length; ++i) {
         // This reduces to a non-null sprite whose unit is not an enemy. Only those units get a
         // status pane, and paneIndex counts only them.
         if (this.units[i] != null && (this.units[i] == null || !this.units[i].unit.enemy)) {
            ActorSprite actor = this.units[i];
            Fighter u = actor.unit;
            int digitFrame = ScreenDrawer.numberFrame((byte)1);
            if (!u.enemy) {
               // drawArgs[2] is 1 only for the pane whose pane index equals scene.activeIndex.
               this.drawArgs[2] = (short)(paneIndex == this.scene.activeIndex ? 1 : 0);
               int paneX = this.paneLayout[6] + this.paneLayout[1] + paneIndex * (this.paneLayout[8] + 1);
               int paneY = this.paneLayout[7] + this.paneLayout[2];
               int barX = this.paneLayout[11] + this.paneLayout[1] + paneIndex * (this.paneLayout[8] + 1);
               int barY = this.paneLayout[12] + this.paneLayout[2];
               ScreenDrawer.runDrawScript(g, this.paneLayout[5], 0, paneX, paneY, this.paneLayout[8], this.paneLayout[9], this.drawArgs);
               ScreenDrawer.runDrawScript(g, this.paneLayout[10], 0, barX, barY, this.paneLayout[13], this.paneLayout[14], this.drawArgs);
               actor.renderEffects(g, paneX + 1, paneY + 2, this.paneLayout[8] - 2, this.paneLayout[9] - 2);
               // HP percentage by integer division against stat 0: 45 of 120 gives 37. A zero stat
               // would throw ArithmeticException.
               this.drawArgs[3] = (short)(u.curHp * 100 / u.getStat(0));
               if (u.isLowHp()) {
                  // At low HP the bar uses paneLayout[22] on every third tick and paneLayout[15]
                  // otherwise, so it blinks one frame in three.
                  ScreenDrawer.runDrawScript(g, this.tick % 3 != 0 ? this.paneLayout[15] : this.paneLayout[22], 0, this.paneLayout[17] + barX, this.paneLayout[18] + barY, this.paneLayout[19], 0, this.drawArgs);
               } else {
                  ScreenDrawer.runDrawScript(g, this.paneLayout[15], 0, this.paneLayout[17] + barX, this.paneLayout[18] + barY, this.paneLayout[19], 0, this.drawArgs);
               }

               // The MP bar is drawn paneLayout[20] below the HP bar and uses stat 1 as its
               // maximum.
               this.drawArgs[3] = (short)(u.curMp * 100 / u.getStat(1));
               ScreenDrawer.runDrawScript(g, this.paneLayout[16], 0, this.paneLayout[17] + barX, this.paneLayout[18] + barY + this.paneLayout[20], this.paneLayout[19], 0, this.drawArgs);
               ScreenDrawer.drawNumberWithIcon(g, u.curHp, false, digitFrame, this.paneLayout[17] + barX + this.paneLayout[19] + 3, this.paneLayout[18] + barY, 0);
               ScreenDrawer.drawNumberWithIcon(g, u.curMp, false, digitFrame, this.paneLayout[17] + barX + this.paneLayout[19] + 3, this.paneLayout[18] + barY + this.paneLayout[20], 0);
               ScreenDrawer.drawStars(g, paneX + 2, paneY + 2, u.hasBuff((byte)3), u.hasBuff((byte)4), u.hasBuff((byte)1), u.hasBuff((byte)2), u.hasBuff((byte)5), 0);
               ++paneIndex;
            }
         }
      }

      if (this.infoVisible) {
         // The loop does nothing until i equals getQueueCount(), so only that one queue entry
         // picks the section that is drawn.
         for(int i = 0; i <= this.menu.getQueueCount(); ++i) {
            if (i == this.menu.getQueueCount()) {
               switch(this.menu.getQueueEntry(i)) {
               case 0: {
                  int focus = this.menu.getSectionValue(0);
                  FrameSet set = GraphicsCache.getImage(6000 + this.mainLayout[14]);

                  // Four options: frame mainLayout[15 + option] at (mainLayout[4 + 2*option],
                  // mainLayout[5 + 2*option]), with a cursor on the focused one.
                  for(int option = 0; option < 4; ++option) {
                     set.drawFrameSized(g, this.mainLayout[option + 15], this.mainLayout[4 + (option << 1)], this.mainLayout[5 + (option << 1)], 8);
                     if (option == focus) {
                        ScreenDrawer.drawCursor(g, this.mainLayout[4 + (option << 1)], this.mainLayout[5 + (option << 1)], 29, 29, 6);
                     }
                  }
                  break;
               }
               case 1: {
                  ListCursor skills = this.menu.getSection(1);
                  ScreenDrawer.drawFramedRect(g, -1, -1, DeviceConfig.viewWidth, 0, this.itemLayout[0], -1, true);
                  if (skills.getCount() > 0) {
                     // Rows = min(pageSize, min(window span, count)). With count 7, window 3..8
                     // and page size 4: span 5, visible 5, rows 4, showing items 3-6. Selected
                     // item 5 is highlighted row 2, and the last flag is set because 7 > 4.
                     int start = skills.windowStart;
                     int end = skills.windowEnd;
                     int selected = skills.selected;
                     int span = end - start;
                     int visible = span > skills.getCount() ? skills.getCount() : span;
                     short pageSize = this.itemLayout[0];
                     int rows = pageSize > visible ? visible : pageSize;
                     ScreenDrawer.drawFrameRows(g, 0, this.itemLayout[0], selected - start, skills.getCount() > pageSize, rows);

                     for(int row = 0; row < rows; ++row) {
                        ScreenDrawer.drawCardWithColor(g, (ItemDef)skills.getItem(row + start).value, row, selected == row + start, true, this.scene.activeIndex < 0 ? null : this.scene.units[this.scene.activeIndex]);
                        int[] rect = ScreenDrawer.slotRects[row + 1];
                        int rectX = rect[0];
                        int rectY = rect[1];
                        int rectW = rect[2];
                        int rectH = rect[3];
                        byte cooldown;
                        // Per-unit, per-skill cooldowns, read only when a unit is active. A
                        // positive value draws an overlay and the number inside slot rect row + 1.
                        if (this.scene.activeIndex >= 0 && (cooldown = this.scene.unitCooldowns[this.scene.activeIndex][row + start]) > 0) {
                           ScreenDrawer.runBitmapScript(g, ScreenDrawer.frameBorder(), ScreenDrawer.iconFrame((byte)4), 0, rectX, rectY, rectW, rectH, 8, this.drawArgs);
                           ScreenDrawer.runBoolScript(g, ScreenDrawer.frameBorder(), ScreenDrawer.numberFrame((byte)1), cooldown, false, rectX + 8, rectY + 5, rectW - 8, rectH - 5, 8, this.drawArgs);
                        }
                     }
                  }
                  break;
               }
               case 2: {
                  ListCursor items = this.menu.getSection(2);
                  ScreenDrawer.drawFramedRect(g, -1, -1, DeviceConfig.viewWidth, 0, this.itemLayout[0], -1, true);
                  if (items.getCount() > 0) {
                     int start = items.windowStart;
                     int end = items.windowEnd;
                     int selected = items.selected;
                     int span = end - start;
                     int visible = span > items.getCount() ? items.getCount() : span;
                     short pageSize = this.itemLayout[0];
                     int rows = pageSize > visible ? visible : pageSize;
                     ScreenDrawer.drawFrameRows(g, 0, this.itemLayout[0], selected - start, items.getCount() > pageSize, rows);

                     for(int row = 0; row < rows; ++row) {
                        Slot slot;
                        // A null slot leaves its row blank, but the row still counts.
                        if ((slot = (Slot)items.getItem(row + start).value) != null) {
                           ScreenDrawer.drawItemRow(g, slot, row, selected == row + start, true);
                        }
                     }
                  }
                  break;
               }
               case 3: {
                  int target = this.menu.getSectionValue(3);
                  ListCursor alive = this.menu.getSection(3);

                  // EntryRef.value is a units slot. A cursor is drawn only at the chosen entry, or
                  // at every entry when section 3 is enabled for group targets. Enemies get style
                  // 4 offset right, others style 5 offset left.
                  for(int entry = 0; entry < alive.items.size(); ++entry) {
                     EntryRef ref = (EntryRef)alive.getItem(entry).value;
                     ActorSprite sprite = this.units[ref.value];
                     if (entry == target || this.menu.isEnabled((byte)3)) {
                        if (sprite.unit.enemy) {
                           ScreenDrawer.drawCursor(g, sprite.posX + this.targetLayout[0], sprite.posY - this.targetLayout[1], 0, 0, 4);
                        } else {
                           ScreenDrawer.drawCursor(g, sprite.posX - this.targetLayout[0], sprite.posY - this.targetLayout[1], 0, 0, 5);
                        }
                     }
                  }
                  break;
               }
               default:
                  break;
               }
            }
         }
      }

      // The frame for the action panel comes from infoLayout[6..10]; the text itself was placed by
      // showMessage.
      if (!this.actionPanel.isEmpty()) {
         ScreenDrawer.runDrawScript(g, this.infoLayout[6], 0, this.infoLayout[7], this.infoLayout[8], this.infoLayout[9], this.infoLayout[10], this.drawArgs);
         this.actionPanel.draw(g);
      }

      if (!this.messagePanel.isEmpty()) {
         this.drawArgs[0] = 6000;
         int width = this.messagePanel.maxLineWidth + this.infoLayout[1] + this.infoLayout[3];
         int lines = this.messagePanel.lineCount >= this.infoLayout[18] ? this.infoLayout[18] : this.messagePanel.lineCount;
         int height = lines * GameTables.rowHeight + this.infoLayout[2] + this.infoLayout[4];
         int baseX = (DeviceConfig.viewWidth - width) / 2;
         int baseY = (this.infoLayout[17] - height) / 2;
         ScreenDrawer.runDrawScript(g, this.infoLayout[0], 0, baseX, baseY, width, height, this.drawArgs);
         ScreenDrawer.runDrawScript(g, this.infoLayout[0], 1, baseX, baseY, width, height, this.drawArgs);
         this.messagePanel.draw(g);
         ScreenDrawer.drawCursor(g, baseX, baseY, width, height, 1);
      }

      // States 31-34 paint one solid full-view frame over everything, then clear themselves.
      boolean fade = false;
      int fadeColor = 0;
      switch(this.pendingState) {
      case 31:
         fade = true;
         fadeColor = 0;
         break;
      case 32:
         fade = true;
         fadeColor = 16777215;
         break;
      case 33:
         fade = true;
         fadeColor = 16711680;
         break;
      case 34:
         fade = true;
         fadeColor = 255;
      }

      if (fade) {
         g.setColor(fadeColor);
         // The clip is widened to the whole view so the fill is not limited by a clip set by
         // earlier drawing.
         g.setClip(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
         g.fillRect(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
         this.setPendingState(0);
      }

      // Both counters advance per draw call, so shake steps and HP blink follow draws rather than
      // updates.
      ++this.frame;
      ++this.tick;
   }

   /**
    * Despite its name, this is the per-frame update and it always returns true. Order: main layer,
    * selector commands, sprites, action panel timeout, message paging.
    */
   public final boolean contains(int x, int y) {
      this.mainMenu.stepFrame();
      if (this.targetSelector != null) {
         // A finished selector is dropped, and every unit's selection flags and state are reset.
         if (this.targetSelector.isDone()) {
            this.targetSelector = null;
            this.resetUnits();
         } else {
            // command attached to the selector's current animation frame
            Animator selector = this.targetSelector;
            int command;
            // The command is read before stepFrame, so it belongs to the frame just shown; a
            // negative frame number means no command.
            if (selector.frameNo < 0) {
               command = 0;
            } else {
               command = selector.motion.clips[selector.frameNo].getFrameType(selector.loopCount);
            }

            this.targetSelector.stepFrame();
            // 30-38 are passed to draw as pendingState. 39 toggles the active unit's visibility
            // and 40 toggles all units. 41 and 42 set mode 1 or 2 on selected, locked, non-active
            // units. 43 applies hits to all units, and 44 and 45 set mode 4 or 5 on the active
            // unit.
            switch(command) {
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
               this.setPendingState(command);
               break;
            case 39:
               this.units[this.scene.activeIndex].setVisibleIfIdle(!this.units[this.scene.activeIndex].visible, false);
               break;
            case 40:
               for(int i = 0; i < this.units.length; ++i) {
                  this.units[i].setVisibleIfIdle(!this.units[i].visible, false);
               }
               break;
            case 41:
               for(int i = 0; i < this.units.length; ++i) {
                  if (this.units[i].skipUpdate && i != this.scene.activeIndex && this.units[i].locked) {
                     this.units[i].setMode((byte)1);
                  }
               }
               break;
            case 42:
               for(int i = 0; i < this.units.length; ++i) {
                  if (this.units[i].skipUpdate && i != this.scene.activeIndex && this.units[i].locked) {
                     this.units[i].setMode((byte)2);
                  }
               }
               break;
            case 43:
               for(int i = 0; i < this.units.length; ++i) {
                  this.units[i].applyHits(true);
               }
               break;
            case 44:
               this.units[this.scene.activeIndex].setMode((byte)4);
               break;
            case 45:
               this.units[this.scene.activeIndex].setMode((byte)5);
            }
         }
      }

      for(int i = 0; i < this.units.length; ++i) {
         this.units[i].advanceFrame();
      }

      if (!this.actionPanel.isEmpty()) {
         this.actionPanel.tick();
         // Post-decrement: with timeout 15 the check first passes on the 16th call, and only if
         // the text has reached its end. Otherwise the count keeps going below zero.
         if (this.timeout-- <= 0 && this.actionPanel.isAtEnd()) {
            this.showMessage(null, false, false);
         }
      }

      // While the box shows text, nothing moves on until key 6 is down. Each press advances the
      // text; at the end, the press is consumed and the next page is pulled.
      if (this.messageQueue.size() > 0 || !this.messagePanel.isEmpty()) {
         if (!this.messagePanel.isEmpty()) {
            if (!KeyInput.isKeyDown(6)) {
               return true;
            }

            if (!this.messagePanel.isAtEnd()) {
               this.messagePanel.update();
               if (!this.messagePanel.isAtEnd()) {
                  return true;
               }
            }

            // Clears the press that closed the page so it does not also act on the next page.
            KeyInput.reset();
         }

         this.messagePanel.clearText();
         if (this.messageQueue.size() > 0) {
            // A page takes min(queue size, infoLayout[18]) messages in FIFO order: with 5 queued
            // and a cap of 3, the pages hold 3, then 2.
            String[] lines = new String[this.messageQueue.size() > this.infoLayout[18] ? this.infoLayout[18] : this.messageQueue.size()];

            for(int i = 0; i < lines.length; ++i) {
               lines[i] = (String)this.messageQueue.firstElement();
               this.messageQueue.removeElementAt(0);
            }

            this.messagePanel.setTexts(lines, this.infoLayout[16]);
            int width = this.messagePanel.maxLineWidth + this.infoLayout[1] + this.infoLayout[3];
            int lineCount = this.messagePanel.lineCount >= this.infoLayout[18] ? this.infoLayout[18] : this.messagePanel.lineCount;
            int height = lineCount * GameTables.rowHeight + this.infoLayout[2] + this.infoLayout[4];
            int baseX = (DeviceConfig.viewWidth - width) / 2;
            int baseY = (this.infoLayout[17] - height) / 2;
            // Text starts at the box origin plus the left and top padding, using the same box
            // maths as draw.
            this.messagePanel.setup(baseX + this.infoLayout[1], baseY + this.infoLayout[2], 3, lineCount, GameTables.rowHeight, (byte)0, 0, false, false);
            this.messagePanel.spacing = this.infoLayout[15];
            return true;
         }
      }

      return true;
   }

   /**
    * The action panel's text alone does not count as busy; its timeout does while it is positive.
    */
   public final boolean isBusy() {
      if (this.targetSelector != null) {
         return true;
      } else {
         for(int i = 0; i < this.units.length; ++i) {
            if (this.units[i] != null && this.units[i].hasActiveEffects()) {
               return true;
            }
         }

         if (this.messageQueue.size() <= 0 && this.messagePanel.isEmpty()) {
            return this.timeout > 0 ? true : false;
         } else {
            return true;
         }
      }
   }

   /**
    * Must run before draw or contains, which use mainMenu without a null check; the box covers the
    * full view.
    */
   public final void initMainMenu(int resId) {
      this.mainMenu = new Animator(resId, (byte)4, (byte)1);
      this.mainMenu.setFrame(0);
      this.mainMenu.setBoxB(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
   }

   /**
    * Gates drawing of the menu section in draw.
    */
   public final void setInfoVisible(boolean flag) {
      this.infoVisible = flag;
   }

   /**
    * With a negative target, the unit steps 42 px from its own spot: enemy units move right,
    * others left. With a target, it lands 42 px from that unit, on the opposite side.
    */
   public final void moveUnit(int slot, int target) {
      ActorSprite actor = this.units[slot];
      int dx;
      if (target < 0) {
         dx = actor.unit.enemy ? 42 : -42;
         actor.setOffset(actor.posX + dx, actor.posY);
      } else {
         ActorSprite targetActor = this.units[target];
         dx = actor.unit.enemy ? -42 : 42;
         actor.setOffset(targetActor.posX + dx, targetActor.posY);
      }
   }

   /**
    * State 4 also switches the sprite to mode 3, after the state has been applied.
    */
   public final void setUnitState(int slot, byte state) {
      this.units[slot].setState(state);
      this.units[slot].updateState();
      if (state == 4) {
         this.units[slot].setMode((byte)3);
      }
   }

   /**
    * resId 0 undoes hits and effects and resets units, leaving any running selector alone.
    * Otherwise the first frame's duration sets drawPhase, so a zero duration means per-unit
    * drawing.
    */
   public final void showTargetSelector(short resId, short frame) {
      if (resId == 0) {
         for(int i = 0; i < this.units.length; ++i) {
            this.units[i].applyHits(false);
            this.units[i].applyEffects(false);
         }

         this.resetUnits();
      } else {
         this.targetSelector = new Animator(resId, (byte)0, (byte)1);
         this.targetSelector.setFrame(frame);
         this.drawPhase = this.targetSelector.getFrameDuration();
      }

   }

   /**
    * Needs menu set and units filled. It frees the screen buffer, which releaseBattle restores.
    * Enemies read BData 14-25; allies read 2-13 as offsets from the right edge of the view.
    * Example: ally formation 2, second ally: allyCount 1 gives data[6] and data[7], and layer 3.
    */
   public final void initBattle() {
      GraphicsCache.releaseScreenBuffer();
      MemoryManager.trimCaches(102400);
      short[] data = UiResources.getNamedData("BData");
      this.bgLayout = UiResources.getNamedData("BBack");
      this.paneLayout = UiResources.getNamedData("BPane");
      this.mainLayout = UiResources.getNamedData("BMain");
      this.itemLayout = UiResources.getNamedData("BItem");
      this.targetLayout = UiResources.getNamedData("BTarget");
      this.infoLayout = UiResources.getNamedData("BInfo");
      // Matches the scroll window of both list sections to the rows draw shows.
      this.menu.getSection(1).setPageSize(this.itemLayout[0]);
      this.menu.getSection(2).setPageSize(this.itemLayout[0]);
      this.originX = data[0];
      this.originY = data[1];
      this.drawPhase = 0;
      int allyCount = 0;
      int enemyCount = 0;

      for(int i = 0; i < this.units.length; ++i) {
         if (this.units[i] != null) {
            if (this.units[i].unit.enemy) {
               switch(this.enemyFormation) {
               case 1:
                  this.units[i].setPosition(data[14], data[15]);
                  this.units[i].layer = 1;
                  break;
               case 2:
                  this.units[i].setPosition(data[16 + (enemyCount << 1)], data[17 + (enemyCount << 1)]);
                  this.units[i].layer = enemyCount == 0 ? 1 : 3;
                  break;
               case 3:
                  this.units[i].setPosition(data[20 + (enemyCount << 1)], data[21 + (enemyCount << 1)]);
                  this.units[i].layer = enemyCount + 1;
                  break;
               default:
                  break;
               }

               ++enemyCount;
            } else {
               switch(this.allyFormation) {
               case 1:
                  this.units[i].setPosition(DeviceConfig.viewWidth + data[2], data[3]);
                  this.units[i].layer = 1;
                  break;
               case 2:
                  this.units[i].setPosition(DeviceConfig.viewWidth + data[4 + (allyCount << 1)], data[5 + (allyCount << 1)]);
                  this.units[i].layer = allyCount == 0 ? 1 : 3;
                  break;
               case 3:
                  this.units[i].setPosition(DeviceConfig.viewWidth + data[8 + (allyCount << 1)], data[9 + (allyCount << 1)]);
                  this.units[i].layer = allyCount + 1;
                  break;
               default:
                  break;
               }

               ++allyCount;
            }
         }
      }

      this.resetUnits();
   }

   /**
    * With units null, setFormation must run again before anything touches units.
    */
   public final void releaseBattle() {
      this.units = null;
      this.messagePanel.clearText();
      this.actionPanel.clearText();
      this.messageQueue.removeAllElements();
      MemoryManager.trimCaches(102400);
      GraphicsCache.initScreenBuffer();
   }

   /**
    * Clears pending key input so a press made before the message arrived does not close it.
    */
   public final void addMessage(String text) {
      this.messageQueue.addElement(text);
      KeyInput.reset();
   }

   /**
    * Modes 1 and 2 show a fixed label with looping off and no timeout, without the fleeMode check.
    * Other modes call showTargetInfo(-1), which only clears the panel.
    */
   public final void showAutoAction(int mode) {
      if (mode == 1) {
         this.actionPanel.setup(this.infoLayout[11], this.infoLayout[12], 1, 1, GameTables.rowHeight, (byte)0, 0, false, true);
         this.actionPanel.setText("自动战斗", DeviceConfig.viewWidth - this.infoLayout[11] - this.infoLayout[13]);
         this.actionPanel.spacing = this.infoLayout[15];
         this.actionPanel.looping = false;
         this.timeout = 0;
      } else if (mode == 2) {
         this.actionPanel.setup(this.infoLayout[11], this.infoLayout[12], 1, 1, GameTables.rowHeight, (byte)0, 0, false, true);
         this.actionPanel.setText("自动逃跑", DeviceConfig.viewWidth - this.infoLayout[11] - this.infoLayout[13]);
         this.actionPanel.spacing = this.infoLayout[15];
         this.actionPanel.looping = false;
         this.timeout = 0;
      } else {
         this.showTargetInfo(-1);
      }

   }

   /**
    * Nothing happens while fleeMode > 0. The panel is cleared first. Section 0 shows the entry
    * name, 1 the skill description, 2 the item name, and 3 the target unit's name, or a group
    * label when group targeting is enabled.
    */
   public final void showTargetInfo(int sectionId) {
      if (this.scene.fleeMode <= 0) {
         this.showMessage(null, true, false);
         if (sectionId >= 0) {
            TaggedValue entry = this.menu.getChosen(sectionId);
            if (sectionId == 0) {
               this.showMessage(entry.name, true, false);
            } else if (sectionId == 2) {
               Slot slot = (Slot)entry.value;
               this.showMessage(GameData.getItem(slot.itemId).name, true, false);
            } else if (sectionId == 1) {
               this.showMessage(((ItemDef)entry.value).description, true, false);
            } else if (sectionId == 3 && this.menu.getOptions(3).size() > 0) {
               if (!this.menu.isEnabled((byte)3)) {
                  EntryRef ref = (EntryRef)this.menu.getChosen(3).value;
                  this.showMessage(this.units[ref.value].unit.name, true, false);
               } else {
                  this.showMessage("群体目标", true, false);
               }
            }

         }
      }
   }

   /**
    * Null text clears the panel and timeout. autoHide becomes the panel's looping flag, and delay
    * holds the panel for framesPerSecond frames.
    */
   public final void showMessage(String text, boolean autoHide, boolean delay) {
      if (this.scene.fleeMode <= 0) {
         if (text == null) {
            this.actionPanel.clearText();
            this.timeout = 0;
         } else {
            this.actionPanel.setup(this.infoLayout[11], this.infoLayout[12], 1, 1, GameTables.rowHeight, (byte)0, 0, false, true);
            this.actionPanel.setText(text, DeviceConfig.viewWidth - this.infoLayout[11] - this.infoLayout[13]);
            this.actionPanel.spacing = this.infoLayout[15];
            this.actionPanel.looping = autoHide;
            this.timeout = delay ? DeviceConfig.framesPerSecond : 0;
         }
      }
   }

   /**
    * Formation values are also unit counts: 2 allies and 3 enemies give 5 slots. Any previous
    * array is replaced.
    */
   public final void setFormation(int allies, int enemies) {
      this.allyFormation = allies;
      this.enemyFormation = enemies;
      this.units = new ActorSprite[this.allyFormation + this.enemyFormation];
   }

   /**
    * Clears selection flags and returns every sprite to state 0.
    */
   public final void resetUnits() {
      for(int i = 0; i < this.units.length; ++i) {
         this.units[i].skipUpdate = false;
         this.units[i].locked = false;
         this.units[i].setState((byte)0);
         this.units[i].updateState();
      }

   }

   /**
    * Undoes hits and effects for one slot but keeps its selection flags.
    */
   public final void deselectUnit(int slot) {
      this.units[slot].applyHits(false);
      this.units[slot].applyEffects(false);
   }

   public final void refreshUnit(int slot) {
      this.units[slot].updateState();
   }
}
