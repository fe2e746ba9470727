package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Tile-map screen: scrolls a map of 16-pixel cells under a camera offset, steps sprites one cell
 * at a time, and paints sprites and overlays through a depth-sorted draw list that is rebuilt only
 * after something moves.
 */
public final class FieldScreen extends BaseScreen {
    public TileMap map;
    // last recorded scroll target/direction (screen units)
    private int lastTargetX, lastTargetY;
    // screen-space scroll origin the camera is centered on
    public int pivotX, pivotY;
    /**
     * Offsets before the latest scrollBy; scrollBy compares them with the new offsets to decide
     * whether a relayout is needed.
     */
    private int prevOffsetX, prevOffsetY;
    public boolean saveAllowed;
    public boolean needsRelayout;
    public boolean touchHeld;
    public int scrollLimit;             // max single-scroll distance (autoScroll)
    public boolean autoScroll;
    private int frameCount;
    // overlays, drawn in two passes around the sorted draw list (zOrder 0 and 1)
    public Vector overlays;
    public Vector sprites = new Vector(5);
    private Vector drawList;
    public boolean active;
    public short[][] encounters;
    public short[][] encounterTables;
    public short[][] areas;

    // sprite the camera follows
    public Actor focus;

    public int sceneId;
    public short[] areaScripts;
    public short[] occupiedCells;
    public int offsetX, offsetY;        // camera/scroll translation applied to the scene
    public short[] spriteIndices;

    public FieldScreen(GameController context) {
        super(context);
        spriteIndices = new short[2];
        overlays = new Vector(5);
        drawList = new Vector();
        active = false;
    }

    /**
     * Activation marks the map pending so the first paint does a full tile repaint instead of
     * scrolling a stale buffer. Deactivation stops every sprite's controller and releases the
     * level art.
     */
    @Override
    public final void setActive(boolean v) {
        if (v) {
            if (map != null) {
                map.needsFullPaint = true;
            }
            needsRelayout = true;
            frameCount = 0;
            active = true;
        } else {
            int i = 0;
            while (i < this.sprites.size()) {
                Actor sprite = ((Actor) this.sprites.elementAt(i));
                if (sprite.behavior != null) {
                    sprite.behavior.resetSteps();
                }
                i++;
            }
            if (this.map != null) {
                GraphicsCache.releaseImage(this.map.tilesetImage);
            }
            active = false;
        }
    }

    @Override
    public final void paint(Graphics g) {
        // The view is cleared to black every frame, so with no map, or while inactive, only black
        // is shown.
        int w = DeviceConfig.viewWidth, h = DeviceConfig.viewHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        if (map == null) return;
        if (active) {
        // camera scroll + map tiles
        boolean drawn = false;
        {
            TileMap rootLayer = map;
            int cellPx = 16;
            // no current map -> draw nothing here (keep camera & cache as-is)
            if (rootLayer.tilesetImage == 0) {
                // do nothing
            } else {
                FrameSet art = GraphicsCache.getImage(rootLayer.tilesetImage);
                if (art != null) {
                    // visible map window, clamped to map bounds (in cells): first visible col/row
                    // and one-past-last of each
                    int col0 = GameUtil.clamp((-rootLayer.offsetX) / cellPx, 0, rootLayer.width);
                    // Example: width 40 cells, offsetX -80, view 176 px gives col0 5 and colN 17,
                    // that is eleven full columns plus one partly visible column.
                    int colN = GameUtil.clamp(rootLayer.width - ((rootLayer.width - col0) * cellPx - (w)) / cellPx + 1, 0, rootLayer.width);
                    int row0 = GameUtil.clamp((-rootLayer.offsetY) / cellPx, 0, rootLayer.height);
                    int rowN = GameUtil.clamp(rootLayer.height - ((rootLayer.height - row0) * cellPx - (h)) / cellPx + 1, 0,
                                              rootLayer.height);
                    // a camera jump of more than one cell forces a full tile repaint
                    // instead of the incremental scroll
                    if (Math.abs(rootLayer.paintedOffsetX - rootLayer.offsetX) > cellPx
                            || Math.abs(rootLayer.paintedOffsetY - rootLayer.offsetY) > cellPx) {
                        rootLayer.needsFullPaint = true;
                    }
                    if (!rootLayer.needsFullPaint) {
                        // camera moved: scroll the cached buffer and draw only the
                        // newly revealed edge strips
                        int dx = rootLayer.offsetX - rootLayer.paintedOffsetX;
                        int dy = rootLayer.offsetY - rootLayer.paintedOffsetY;
                        // The cached buffer is shifted by the camera delta first, and the strips
                        // drawn next fill the exposed edge. Two strips per side because a move of
                        // up to 16 px at an unaligned offset can expose parts of two cells.
                        GraphicsCache.scrollOffset(dx, dy);
                        // horizontal movement -> repaint two edge columns
                        if (dx < 0) {
                            rootLayer.drawStrip(art, false, row0, rowN, colN - 1);
                            rootLayer.drawStrip(art, false, row0, rowN, colN - 2);
                        }
                        if (dx > 0) {
                            rootLayer.drawStrip(art, false, row0, rowN, col0);
                            rootLayer.drawStrip(art, false, row0, rowN, col0 + 1);
                        }
                        // vertical movement -> repaint two edge rows
                        if (dy < 0) {
                            rootLayer.drawStrip(art, true, col0, colN, rowN - 1);
                            rootLayer.drawStrip(art, true, col0, colN, rowN - 2);
                        }
                        if (dy > 0) {
                            rootLayer.drawStrip(art, true, col0, colN, row0);
                            rootLayer.drawStrip(art, true, col0, colN, row0 + 1);
                        }
                        drawn = true;
                    } else {
                        // full repaint of every visible tile.
                        // Each tile id: > 0 -> draw the tile art; <= 0 -> fill the cell
                        GraphicsCache.flushCacheBuffer();
                        if (rootLayer.tiles != null) {
                            // row0 << 4 is row0 * 16. Example: row0 3 and offsetY -50 give py -2,
                            // so the top row sits partly above the view.
                            int py = (row0 << 4) + rootLayer.offsetY;
                            for (int row = row0; row < rowN; row++) {
                                int x = (col0 << 4) + rootLayer.offsetX;
                                int rowBase = row * rootLayer.width;
                                for (int col = col0; col < colN; col++) {
                                    // tiles holds signed bytes, so only ids 1 to 127 draw art.
                                    // Zero, and stored values above 127 (which read as negative),
                                    // are filled instead.
                                    byte tileId = rootLayer.tiles[rowBase + col];
                                    if (tileId > 0) {
                                        GraphicsCache.drawWrappedSprite(art, tileId, x, py);
                                    } else {
                                        GraphicsCache.fillBlocks(x, py, 16, 16);
                                    }
                                    x += 16;
                                }
                                py += 16;
                            }
                        }
                        drawn = true;
                        // Cleared only after a full repaint, so later frames take the incremental
                        // scroll path.
                        rootLayer.needsFullPaint = false;
                    }
                    // remember the offsets this repaint was done for
                    rootLayer.paintedOffsetX = rootLayer.offsetX;
                    rootLayer.paintedOffsetY = rootLayer.offsetY;
                } else drawn = true;
            }
        }
        // With tileset image 0 nothing is blitted, and overlays and sprites draw over plain black.
        if (drawn) {
            prevOffsetX = offsetX;
            prevOffsetY = offsetY;
            GraphicsCache.drawScreenWrapped(g, 0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
        }
        g.setClip(0, 0, w, h);
        drawOverlays(g, 0);
        // draw overlays and sprites in drawList order, each shifted by the camera
        int ord = 0;
        while (ord < this.drawList.size()) {
            Object o = this.drawList.elementAt(ord);
            if (o instanceof MapObjectSlot) {
                ((MapObjectSlot) o).paint(g, this.offsetX, this.offsetY, 2);
            } else {
                Actor sprite = (Actor) o;
                if (sprite.visible) {
                    // An Actor's posX and posY hold its map pixel position, because the step
                    // code adds offsets to them. Each sprite is drawn in one 16 x 16 box.
                    sprite.display.setBoxB(this.offsetX + sprite.posX, this.offsetY + sprite.posY, 16, 16);
                    sprite.display.drawFrame(g);
                }
            }
            ord++;
        }
        drawOverlays(g, 1);
        // menu hint while the focus sprite is player-controlled
        if (this.scriptStack.isPaused()) {
        } else if (GameController.isBusy()) {
        } else {
            // The menu hint shows only while nothing is paused or busy and the focus sprite is
            // player-controlled.
            if (this.focus != null) {
                if (this.focus.behavior instanceof Walker) {
                    ScreenDrawer.drawButtons(g, null, "\u83dc\u5355");
                }
            }
        }
        }
    }

    /**
     * Paints one pass of every overlay, then restores the full-view clip so a pass that narrows
     * the clip cannot cut off what follows.
     */
    private void drawOverlays(Graphics g, int zOrder) {
        int i = 0;
        while (i < this.overlays.size()) {
            ((MapObjectSlot) this.overlays.elementAt(i)).paint(g, this.offsetX, this.offsetY, zOrder);
            i++;
        }
        g.setClip(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
    }


    @Override
    public final void update() {
    // scrolls the camera, updates the sprites and overlays and rebuilds the draw list
    if (this.map == null) {
        return;
    }
    this.frameCount = this.frameCount + 1;
    this.touchHeld = false;
    this.touchHeld = !this.scriptStack.isEmpty();
    if (this.autoScroll) {
        // ease the camera toward the pivot point
        int ox = DeviceConfig.viewWidth / 2 - this.offsetX - this.pivotX;
        int oy = DeviceConfig.viewHeight / 2 - this.offsetY - this.pivotY;
        int limit = this.scrollLimit;
        boolean done = true;
        if (limit > 0) {
            // done once the target stops changing or is reached
            if (!(this.lastTargetX == ox && this.lastTargetY == oy) && !(ox == 0 && oy == 0)) {
                done = false;
            }
        }
        // A limit of zero or less jumps the whole way in one call; done stays true, so the scroll
        // ends on the same frame.
        if (limit <= 0) {
            this.scrollBy(ox, oy);
        } else if (!done) {
            // scroll step capped to limit, keeping the direction
            int dx;
            int dy;
            // The larger axis is capped at limit and the other is scaled to keep the direction.
            // Example: ox 30, oy -10, limit 8 gives dx 8, dy -2 (integer division). The divisor is
            // never zero: it can be zero only if both are, and that counts as done.
            if (Math.abs(ox) >= Math.abs(oy)) {
                dx = Math.abs(ox) > limit ? GameUtil.signum(ox) * limit : ox;
                dy = oy * dx / ox;
            } else {
                dy = Math.abs(oy) > limit ? GameUtil.signum(oy) * limit : oy;
                dx = ox * dy / oy;
            }
            this.scrollBy(dx, dy);
            this.lastTargetX = ox;
            this.lastTargetY = oy;
        }
        // Runs once, on the frame the scroll ends; scriptStack.exit() is not reached while the
        // scroll continues.
        if (done) {
            // auto scroll done: come off auto-scroll
            this.autoScroll = false;
            this.scriptStack.exit();
        }
    } else if (this.focus != null) {
        // no auto-scroll: just hold the camera on the focus sprite
        this.centerOnFocus();
    }
    if (this.active) {
        if (this.focus != null) {
            if (!GameController.isBusy()) {
                // A non-player focus with type 0 blocks the menu. Otherwise key 7 or 1 opens it,
                // and reset clears the keys so the press is not handled twice.
                if (!(this.focus.behavior instanceof Walker) && this.focus.type == 0) {
                } else if (KeyInput.isKeyDown(7) || KeyInput.isKeyDown(1)) {
                    // open the menu
                    this.controller.switchComponent(1, 0);
                    KeyInput.reset();
                }
            }
        }
        int i = 0;
        while (i < this.sprites.size()) {
            // sprites only move while no script is paused and the game is not busy
            boolean canMove = !this.scriptStack.isPaused() && !GameController.isBusy();
            Actor sprite = (Actor) this.sprites.elementAt(i);
            if (sprite.behavior != null) {
                sprite.behavior.setActive(canMove);
            }
            // sprite controller step
            Actor spt = (Actor) this.sprites.elementAt(i);
            if (spt.behavior != null) {
                Behavior unit = spt.behavior;
                if (unit.isActive()) {
                    if (unit.moving) {
                        // 1. step frames elapsed
                        unit.stepFrames--;
                        if (unit.stepFrames < 0) {
                            unit.moving = false;
                            unit.onIdle();
                        }
                    }
                    // A flagged sprite at rest runs its script instead of moving this frame.
                    // touched is cleared so the script is queued only once.
                    if (!unit.moving && unit.actor.touched) {
                        // 2. sprite flagged: update it and run its script
                        unit.actor.setFacing(unit.touchFacing);
                        FieldScreen mapScreen = unit.actor.screen;
                        short delay = unit.actor.touchScript;
                        ScriptRunner nearEvent = mapScreen.scriptTable.getRunner(delay, true);
                        mapScreen.scriptStack.push(nearEvent, false);
                        unit.actor.touched = false;
                    } else {
                        // 3. plan the next step and collision-check it
                        if (!unit.moving) {
                            // pendingFacing holds a facing waiting to be applied; -1 means none.
                            if (unit.pendingFacing != -1) {
                                unit.actor.setFacing(unit.pendingFacing);
                                unit.pendingFacing = -1;
                            }
                            unit.stepY = 0;
                            unit.stepX = 0;
                            // stepsLeft is the number of steps left. It is tested again below, so
                            // that test sees any change onArrive makes.
                            if (unit.stepsLeft <= 0) {
                                unit.onArrive();
                            }
                            int subCell = -1;
                            if (unit.stepsLeft > 0) {
                                unit.moving = true;
                                // stepSize is the pixel speed per frame and must be nonzero.
                                // Example: stepSize 4 gives 3, so the offset is applied on four
                                // frames: 4 x 4 = 16 px, one cell.
                                unit.stepFrames = (byte) (16 / unit.actor.stepSize - 1);
                                switch (unit.heading) {
                                    case 0: // up (y-1)
                                        // tileAt returns -1 for a free cell. Any other value
                                        // blocks the step and leaves both offsets at 0.
                                        subCell = unit.tileAt(unit.cellX, unit.cellY - 1);
                                        if (subCell == -1) {
                                            unit.cellY--;
                                            unit.stepY = (byte) -unit.actor.stepSize;
                                        }
                                        break;
                                    case 1: // right (x+1)
                                        subCell = unit.tileAt(unit.cellX + 1, unit.cellY);
                                        if (subCell == -1) {
                                            unit.cellX++;
                                            unit.stepX = unit.actor.stepSize;
                                        }
                                        break;
                                    case 2: // down (y+1)
                                        subCell = unit.tileAt(unit.cellX, unit.cellY + 1);
                                        if (subCell == -1) {
                                            unit.cellY++;
                                            unit.stepY = unit.actor.stepSize;
                                        }
                                        break;
                                    case 3: // left (x-1)
                                        subCell = unit.tileAt(unit.cellX - 1, unit.cellY);
                                        if (subCell == -1) {
                                            unit.cellX--;
                                            unit.stepX = (byte) -unit.actor.stepSize;
                                        }
                                        break;
                                    default: // no move
                                        break;
                                }
                                if (!(unit.stepX == 0 && unit.stepY == 0)) {
                                    // 4. entered a new cell: update occupancy, clear old
                                    if (unit.actor.layer == 0) {
                                        unit.actor.tileMap.setCell(unit.lastCellX, unit.lastCellY, unit.actor.coveredCell);
                                        unit.actor.coveredCell = unit.actor.tileMap.getCell(unit.cellX, unit.cellY);
                                        unit.actor.tileMap.setCell(unit.cellX, unit.cellY, (byte) (unit.actor.type + 20));
                                    }
                                    unit.lastCellX = unit.cellX;
                                    unit.lastCellY = unit.cellY;
                                    unit.stepsLeft--;
                                } else if (unit.heading >= 4 || !unit.onBlocked(subCell)) {
                                    unit.stepsLeft--;
                                }
                            }
                        }
                        // 5. apply the step offset to the sprite position
                        Actor actor = unit.actor;
                        byte offX = unit.stepX;
                        byte offY = unit.stepY;
                        // Moves the sprite by its offset on every frame of a step, and requests a
                        // relayout so the draw order follows.
                        if (!(offX == 0 && offY == 0)) {
                            actor.posX += offX;
                            actor.posY += offY;
                            FieldScreen mapScreen = actor.screen;
                            mapScreen.needsRelayout = true;
                        }
                    }
                }
            }
            // per-frame animation of the sprite
            spt.display.stepFrame();
            i++;
        }
        i = 0;
        while (i < this.overlays.size()) {
            MapObjectSlot holder = (MapObjectSlot) this.overlays.elementAt(i);
            holder.sprite.stepFrame();
            i++;
        }
        // rebuild the sorted draw list from the sprites and overlays that are on screen
        if (this.needsRelayout) {
            int k;
            int j;
            MapObjectSlot o;
            Actor spt;
            this.needsRelayout = false;
            this.drawList.removeAllElements();
            int count = this.sprites.size();
            int w = DeviceConfig.viewWidth, h = DeviceConfig.viewHeight;
            k = 0;
            while (k < count) {
                spt = (Actor) this.sprites.elementAt(k);
                int sw = spt.getBox(2), ht = spt.getBox(3);
                if (GameUtil.overlaps(this.offsetX + spt.posX + 8 + spt.getBox(0),
                                      this.offsetY + spt.posY + 16 + spt.getBox(1), sw, ht, 0, 0, w, h)) {
                    j = 0;
                    // Insertion sort: walk to the first entry that must draw after this sprite and
                    // insert before it. Non-overhead sprites sort by posY; overhead ones sort by
                    // posX and come after all non-overhead sprites and overlays. Equal keys keep
                    // the sprites order.
                    while (j < this.drawList.size()) {
                        Object q = this.drawList.elementAt(j);
                        if (q instanceof MapObjectSlot) {
                            o = (MapObjectSlot) q;
                            if (spt.isOverhead() || o.y <= spt.posY) {
                            } else break;
                        } else {
                            Actor cand = (Actor) q;
                            if (!cand.isOverhead() && !spt.isOverhead() && cand.posY > spt.posY
                                    || cand.isOverhead() && spt.isOverhead() && cand.posX > spt.posX
                                    || cand.isOverhead() && !spt.isOverhead()) {
                                break;
                            }
                        }
                        j++;
                    }
                    this.drawList.insertElementAt(spt, j);
                }
                k++;
            }
            count = this.overlays.size();
            w = DeviceConfig.viewWidth;
            h = DeviceConfig.viewHeight;
            k = 0;
            while (k < count) {
                o = (MapObjectSlot) this.overlays.elementAt(k);
                // Only overlays with layer above 1 join the list, and paint draws them with pass
                // 2.
                if (o.order > 1) {
                    int ht = o.getBox(2), py = o.getBox(3);
                    if (GameUtil.overlaps(this.offsetX + o.x + 8 + o.getBox(0),
                                          this.offsetY + o.y + 16 + o.getBox(1), ht, py, 0, 0, w, h)) {
                        j = 0;
                        while (j < this.drawList.size()) {
                            Object q = this.drawList.elementAt(j);
                            if (q instanceof MapObjectSlot) {
                                MapObjectSlot ov = (MapObjectSlot) q;
                                if (ov.y <= o.y) {
                                } else break;
                            } else {
                                Actor ovSpt = (Actor) q;
                                // This amounts to a non-overhead sprite with posY <= o.y. The
                                // overlay goes after those sprites, before the first overhead
                                // sprite or overlay with a greater posY.
                                if ((ovSpt.isOverhead() || ovSpt.posY <= o.y) && !ovSpt.isOverhead()) {
                                } else {
                                    break;
                                }
                            }
                            j++;
                        }
                        this.drawList.insertElementAt(o, j);
                    }
                }
                k++;
            }
        }
    }
}

/**
 * Scrolls so the focus position, shifted by half of GameTables.statCount and rowHeight, sits at
 * the view center; scrollBy clamps at the map edges. No call is made if it is already centered.
 */
public void centerOnFocus() {
        int cx = DeviceConfig.viewWidth / 2 - this.offsetX - this.focus.posX - GameTables.statCount / 2;
        int cy = DeviceConfig.viewHeight / 2 - this.offsetY - this.focus.posY - GameTables.rowHeight / 2;
        if (!(cx == 0 && cy == 0)) {
            this.scrollBy(cx, cy);
        }
}


/**
 * A map no wider than the view is centered and dx is ignored; otherwise offsetX stays in [w -
 * mapW, 0]. Example: with view 176, 20 cells (320 px) allow -144 to 0, and 10 cells (160 px) give
 * 8. The same holds for y.
 */
private void scrollBy(int dx, int dy) {
    // camera scroll: clamp offsets to the map bounds and request a relayout when changed
    int w = DeviceConfig.viewWidth;
    int h = DeviceConfig.viewHeight;
    this.prevOffsetX = this.offsetX;
    this.prevOffsetY = this.offsetY;

    int mapW = this.map.width << 4;
    if (mapW <= w) {
        this.offsetX = (w - mapW) / 2;
    } else {
        this.offsetX += dx;
        if (this.offsetX > 0)
            this.offsetX = 0;
        if (this.offsetX + mapW < w)
            this.offsetX = w - mapW;
    }
    int mapH = this.map.height << 4;
    if (mapH <= h) {
        this.offsetY = (h - mapH) / 2;
    } else {
        this.offsetY += dy;
        if (this.offsetY > 0)
            this.offsetY = 0;
        if (this.offsetY + mapH < h)
            this.offsetY = h - mapH;
    }

    // Map offsets and relayout change only when clamping still left a real move. paint compares
    // map.offsetX with paintedOffsetX to choose its repaint path.
    if (this.prevOffsetX != this.offsetX || this.prevOffsetY != this.offsetY) {
        this.needsRelayout = true;
        this.map.offsetX = this.offsetX;
        this.map.offsetY = this.offsetY;
    }
}

public static void randomizeCountdown() {
        SaveArchive.countdown = GameUtil.randomInt(GameTables.encounterSpread) + GameTables.encounterBase;
}


 /**
  * Returns the first sprite of that type in list order. No match logs and throws RuntimeException,
  * so callers must ask only for types that are present.
  */
 public final Actor findSprite(int spriteType) { // linear find by `type`
        int i = 0;
        while (i < this.sprites.size()) {
            Actor sprite = (Actor) this.sprites.elementAt(i);
            if (sprite.type == spriteType) {
                return sprite;
            }
            i++;
        }
        GameUtil.log("no sprite");
        throw new RuntimeException();
    }
}
