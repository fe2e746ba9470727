/*
 * Caches decoded images (FrameSet) and motions (Animation) in static hashtables keyed by resource
 * ID, loading misses from resource files and trimming a table when its summed entry weight reaches
 * a DeviceConfig limit; trims rank entries with GameUtil.insertSorted and evict from the tail,
 * never touching the first four. Every lookup goes through the shared mutable lookupKey, which the
 * constructor creates, so an instance must be built before any static cache method runs. A
 * view-sized off-screen image works as a wrap-around scroll surface: scrollOffset moves the wrap
 * point, drawWrappedSprite and fillBlocks write into it in up to four pieces, and
 * drawScreenWrapped copies it out in four pieces. beginRender and flushCacheBuffer bracket each
 * frame, adding 2x pixel scaling and letterbox borders, while buildNineSlice and drawNineSlice
 * compose and draw stretchable window frames held in a 32-slot table.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 图形资源缓存管理器
// 管理图片帧集、动画和屏幕缓冲区
public final class GraphicsCache implements Stateful
{
    /* 图片根目录 */
    private static final String[] rootDirs = {
        "/sprite/", "/mappic/", "/face/", "/effect/", "/fighter/", "/other/"};

    /**
     * 图片高速缓存，ID-图片对照表
     */
    private static Hashtable imageCache = new Hashtable(30);

    /**
     * 当前缓存图片使用到的内存
     */
    private static int imageCacheMemory = 0;

    /**
     * 查找缓存用的共享键
     */
    private static EntryRef lookupKey;

    /**
     * 动作高速缓存，ID-数据动作对照表
     */
    private static Hashtable motionCache = new Hashtable();

    /**
     * 当前缓存动作使用到的内存
     */
    private static int motionCacheMemory = 0;

    /**
     * 屏幕缓冲区
     */
    private static Image screenImage;

    /**
     * 画笔
     */
    private static Graphics screenGraphics;

    /**
     * 屏幕宽高
     */
    private static int screenWidth;
    /**
     * Both dimensions stay 0 until initScreenBuffer copies them from DeviceConfig.viewWidth and
     * viewHeight; scrollOffset and all the quadrant arithmetic wrap against them.
     */
    private static int screenHeight;

    /**
     * 缓冲区滚动偏移
     */
    private static int viewportX;
    /**
     * The wrap point of the ring buffer: screen column sx lives in buffer column sx - viewportX
     * when sx >= viewportX, otherwise in sx + screenWidth - viewportX, and the same holds for
     * rows; clearScreenBuffer resets both to 0.
     */
    private static int viewportY;

    /**
     * 剪辑窗口
     */
    private static int clipX1;
    /**
     * Scratch rectangle (left, top, exclusive right, exclusive bottom) in screen coordinates,
     * rewritten for each quadrant by drawWrappedSprite and fillBlocks; its values mean nothing
     * between calls.
     */
    private static int clipY1;
    private static int clipX2;
    private static int clipY2;

    /**
     * 缓存的缓冲图像
     */
    private static Image cacheImage;

    /**
     * 缓存缓冲图像数据
     */
    private static int cachePixels[];

    /**
     * 放大后的图像数据
     */
    private static int cacheDisplayPixels[];

    /**
     * 缓存图像画笔
     */
    private static Graphics cacheGraphics;

    /**
     * 当前画笔
     */
    private static Graphics videoGraphics;

    /**
     * 九宫格图片信息
     */
    private static FrameSet nineGridTable[] = new FrameSet[32];

    /**
     * Besides creating lookupKey, runs BitmapFont.initMetrics before loading the font named
     * "font", then sets the effect and the two colours on the shared BitmapFont instance.
     */
    public GraphicsCache()
    {
        // lookupKey is created here rather than at its declaration, so getImage, loadMotion and
        // the release methods throw NullPointerException if they run before any GraphicsCache has
        // been constructed.
        lookupKey = new EntryRef(0);
        // 正式初始化
        BitmapFont.initMetrics();

        BitmapFont.load("font");
        BitmapFont.getInstance().setEffect(1);
        BitmapFont.getInstance().setHighlightColor(0x282222);
        BitmapFont.getInstance().setNormalColor(0xFFFFFF);
    }

    public final void reset() {
        // Non-forced trims. Only unused entries are evicted, down toward the imageCacheHalf and
        // motionCacheHalf limits.
        if (imageCacheMemory >= DeviceConfig.imageCacheHalf)
            trimImageCache(imageCacheMemory - DeviceConfig.imageCacheHalf, false);
        // Images are trimmed at or above their half mark, motions only above it. With forced
        // false, require is never consulted: each pass evicts entries whose lastCount is not
        // positive from the tail of the ranked list and stops at the first used one, so it can
        // free more or less than the excess.
        if (motionCacheMemory > DeviceConfig.motionCacheHalf)
            trimMotionCache(motionCacheMemory - DeviceConfig.motionCacheHalf, false);
    }

    public final int getValue(int parameter)
    {
        // The amount left unfreed by the image cache is passed on to the motion cache. The image
        // cache is skipped when keepImagesOnTrim is set. The return value is whatever is still
        // reported as owed.
        if (!DeviceConfig.keepImagesOnTrim)
            parameter = trimImageCache(parameter, true);
        // Example: with parameter 100, an image trim that frees weights 70 and 50 before reaching
        // a used entry returns -20 and the motion trim is skipped; had it freed only 60, the
        // remaining 40 would be asked of the motions.
        if (parameter > 0)
            parameter = trimMotionCache(parameter, true);
        return parameter;
    }

    /**
     * 更新缓存信息
     */
    public final void update()
    {
        // Calls snapshotCount on every entry of both tables; the trim routines later rank the
        // entries and decide eviction from each entry's lastCount.
        Enumeration enumeration = imageCache.elements();
        while (enumeration.hasMoreElements())
        {
            // 图片评分等于图片使用次数
            TrackedCounter entry;
            if ((entry = (TrackedCounter)enumeration.nextElement()) != null)
                entry.snapshotCount();
        }

        // Motions get the same treatment; both Animation and FrameSet values are read here through
        // their shared TrackedCounter type.
        enumeration = motionCache.elements();
        while (enumeration.hasMoreElements())
        {
            // 怪物动作评分等于图片动作次数
            TrackedCounter entry;
            if ((entry = (TrackedCounter)enumeration.nextElement()) != null)
                entry.snapshotCount();
        }
    }

    /**
     * 重置所有图片和动作的使用计数
     */
    public static void resetAll()
    {
        // Calls resetCount on every cached image and motion; weights and table contents are left
        // untouched, so nothing is evicted here.
        Enumeration enumeration = imageCache.elements();
        while (enumeration.hasMoreElements())
        {
            // 重置图片的计数
            TrackedCounter entry;
            if ((entry = (TrackedCounter)enumeration.nextElement())!= null)
                entry.resetCount();
        }

        enumeration = motionCache.elements();
        while (enumeration.hasMoreElements())
        {
            // 清空动作的评分
            TrackedCounter entry;
            if ((entry = (TrackedCounter)enumeration.nextElement()) != null)
                entry.resetCount();
        }
    }

    /**
     * 获取动作
     *
     * @param id       动作资源ID
     * @param borrowed 动作
     */
    public static Animation loadMotion(int id, byte borrowed)
    {
        // A hit returns the cached Animation without touching the memory total and ignores
        // borrowed. Hits depend on EntryRef matching stored keys by the id value, because the
        // stored key is a different EntryRef object than lookupKey.
        Animation entry;

        // 设置动作ID
        lookupKey.value = id;

        // 该动作已缓存
        if (motionCache.containsKey(lookupKey))
        {
            // 获取
            entry = (Animation)motionCache.get(lookupKey);

            // 返回动作
            return entry;
        }

        byte borrow = borrowed;
        int motionId = id;

        // A miss reads /motion/<id>.bin; if the file cannot be opened, the method logs and throws
        // RuntimeException, and nothing is added to the table or the memory total.
        if (!GameUtil.openResource("/motion/", motionId + ".bin"))
        {
            GameUtil.log("Motion Load Error ");
            throw new RuntimeException();
        }
        // The Animation is decoded from GameUtil's current input stream, which the openResource
        // call just above has opened; borrowed is passed to the constructor unchanged.
        entry = new Animation(GameUtil.getInput(), motionId, borrow);

        // 统计怪动作占用的内存
        GameUtil.log("SumMotionMem=" + motionCacheMemory + " add " + entry.weight);

        // The weight is counted before trimming and the entry is put only afterwards, so the trim
        // below cannot evict the motion being loaded. The put uses a fresh EntryRef because
        // lookupKey is rewritten by every lookup, including the releaseMotion calls made during
        // the trim.
        motionCacheMemory += entry.weight;

        // 超出上限则清理缓存
        if (motionCacheMemory >= DeviceConfig.motionCacheLimit)
        {
            // Forced trim of the excess over motionCacheLimit: with limit 1000 and a total of 1120
            // after adding, require is 120, and entries are evicted from the tail until at least
            // 120 weight is gone and a used entry is reached, or until only the four top-ranked
            // entries remain.
            trimMotionCache(motionCacheMemory - DeviceConfig.motionCacheLimit, true);
        }

        // 加入缓存
        motionCache.put(new EntryRef(id), entry);

        // 完成
        return entry;
    }

    /**
     * 清除动作缓存
     *
     * @param id  动作ID
     * @param pop 是否同时释放动作的帧
     */
    public static void releaseMotion(int id, boolean pop)
    {
        // 动作ID
        lookupKey.value = id;

        // 动作已缓存
        if (motionCache.containsKey(lookupKey))
        {
            // 取出动作数据
            Animation entry = (Animation)motionCache.get(lookupKey);

            // 移除动作数据
            motionCache.remove(lookupKey);

            // The entry is removed from the table whether pop is true or false; its weight is then
            // subtracted from motionCacheMemory and onUpdate is called on the removed Animation.
            if (entry != null)
            {
                // pop also calls release on every non-null clip of the motion; trimMotionCache
                // passes false, so trimming leaves the clips alone.
                if (pop)
                {
                    // 释放该动作中所有的帧
                    for (int index = 0; index < entry.clips.length; index++)
                    {
                        if (entry.clips[index] != null)
                            entry.clips[index].release();
                    }
                }

                // 更新缓存占用的内存
                motionCacheMemory -= entry.weight;

                // 释放动作数据
                entry.onUpdate();
            }
        }
    }

    /**
     * 清空动作缓存
     *
     * @param require      需要清理的大小
     * @param forced 强制删除
     */
    private static int trimMotionCache(int require, boolean forced)
    {
        // 重置所有动作排序列表
        GameUtil.items.removeAllElements();

        // 遍历动作缓存
        Enumeration enumeration = motionCache.elements();
        // All entries are first ranked into the shared GameUtil.items vector, so removals happen
        // only after the motionCache enumeration has finished. The vector is cleared at the start
        // and at the end, so anything a caller had stored in it is lost.
        while (enumeration.hasMoreElements())
        {
            // insertSorted sets the order; the loop below evicts from the highest index downward
            // and stops at index 4, so positions 0 to 3 are never evicted.
            Animation entry = (Animation)enumeration.nextElement();

            // 动作插入到排序列表
            GameUtil.insertSorted(entry);
        }

        // 从列表尾部开始删除,保留前4个
        for (int j = GameUtil.items.size() - 1; j >= 4; j--)
        {
            // 取出一个资源
            Animation entry = (Animation)GameUtil.items.elementAt(j);

            // 仍在使用且不要求强制删除时停止
            if (entry.lastCount > 0 && (require <= 0 || !forced))
                break;

            // The slot is nulled, then releaseMotion removes the key through lookupKey and
            // subtracts the weight from motionCacheMemory, so the trim does not adjust that total
            // itself. The returned require can be negative when the last evicted entry outweighs
            // what was still owed.
            GameUtil.items.setElementAt(null, j);

            // 删除动作
            GraphicsCache.releaseMotion(entry.id, false);

            // 更新剩余需要清理的大小
            require -= entry.weight;
        }

        // 清空动作排序列表
        GameUtil.items.removeAllElements();

        // 返回剩余需要清理的大小
        return require;
    }

    /**
     * 获取图片
     *
     * @param id 图片资源ID
     * @return FrameSet 图片帧集组合信息
     */
    public static FrameSet getImage(int id)
    {
        FrameSet entry;

        // IDs of zero or below are rejected with a logged RuntimeException before the cache is
        // consulted.
        if (id <= 0)
        {
            GameUtil.log("图片不存在!" + id);
            throw new RuntimeException("图片不存在!");
        }

        // 从哈希表中获取该图片ID对应的图片帧集对象
        lookupKey.value = id;
        // A miss loads the file and inserts it, which can evict other images; a hit returns the
        // cached FrameSet without touching any counter.
        if (imageCache.containsKey(lookupKey) == false)
        {
            // 载入图片
            entry = loadImage(id);
        }
        else
        {
            // 从缓存中获取图片帧集对象
            entry = (FrameSet)imageCache.get(lookupKey);
        }
        return entry;
    }

    /**
     * 释放图片
     *
     * @param id 图片
     */
    public static void releaseImage(int id)
    {
        // Non-positive or uncached IDs are ignored. Only the table reference and the weight are
        // dropped; unlike trimImageCache, no onUpdate is called on the FrameSet.
        FrameSet entry;

        // 对象不存在
        if (id <= 0)
            return;

        // 获取图片ID
        lookupKey.value = id;
        if (imageCache.containsKey(lookupKey) )
        {
            // 获得对应图片索引
            entry = (FrameSet)imageCache.get(lookupKey);

            imageCacheMemory -= entry.weight;
            imageCache.remove(lookupKey);
        }
    }

    /**
     * 载入图片缓存
     * @param id 图片ID
     * @see getImage
     */
    private static FrameSet loadImage(int id)
    {
        FrameSet entry;

        // Every failure, including a bad root index and the missing-file case below, leaves as a
        // RuntimeException without a message, and the finally block closes the resource whether
        // loading succeeded or not.
        try
        {
            // 保存当前图片ID
            lookupKey.value = id;

            // 获取根目录
            int path = id / 1000;
            // The thousands part selects the root folder and the remainder the file: id 2015 gives
            // path 2, folder /mappic/ and file 15.img. IDs below 1000, or from 7000 up, index
            // outside rootDirs, and the catch turns that exception into a RuntimeException.
            String dir = rootDirs[path - 1];

            // 获取目录内的图片编号
            int fileId = id - path * 1000;
            String str = (String.valueOf(fileId) + ".img");
            // The frame set is decoded, its weight added, the cache trimmed to imageCacheLimit if
            // needed, and only then stored under a fresh EntryRef, so a load can never evict the
            // image it is loading.
            if (GameUtil.openResource(dir, str))
            {
                // 开始载入图片
                entry = FrameSet.load(GameUtil.getInput(), id);

                // 更新缓存占用的内存
                imageCacheMemory += entry.weight;

                // 是否需要清除部分缓存
                if (imageCacheMemory >= DeviceConfig.imageCacheLimit)
                    trimImageCache(imageCacheMemory - DeviceConfig.imageCacheLimit, true);

                // 添加图片进入缓存
                imageCache.put(new EntryRef(id), entry);
            }
            else
            {
                GameUtil.log("载入资源失败!");
                throw new RuntimeException("载入资源失败!");
            }
        }
        catch (Exception e)
        {
            // 异常
            throw new RuntimeException();
        }
        finally
        {
            // 关闭资源文件
            GameUtil.closeResource();
        }
        // entry is always assigned when this line is reached, since every other path throws.
        return entry;
    }

    /**
     * 清空图片缓存
     *
     * @param require      需要清理的大小
     * @param forced 强制删除
     */
    private static int trimImageCache(int require, boolean forced)
    {
        FrameSet frameset;

        // 清空排序列表
        GameUtil.items.removeAllElements();

        // 遍历图片缓存
        Enumeration elements = imageCache.elements();
        // As in trimMotionCache, entries are ranked into GameUtil.items before any removal and
        // evicted from the tail down to index 4; a used entry (lastCount above 0) halts the loop
        // unless forced is true and require is still positive.
        while (elements.hasMoreElements())
        {
           frameset = (FrameSet)elements.nextElement();
            // 图片插入到排序列表
            GameUtil.insertSorted(frameset);
        }

        // 从列表尾部开始删除,保留前4个
        for (int i = GameUtil.items.size() - 1; i >= 4; i--)
        {
            // 取出一个资源
            frameset = (FrameSet)GameUtil.items.elementAt(i);

            // 仍在使用且不要求强制删除时停止
            if (frameset.lastCount > 0 && (require <= 0 || !forced))
                break;

            // Eviction is done inline here: the key is removed through lookupKey, the weight is
            // taken off both require and imageCacheMemory, and onUpdate is called on the evicted
            // FrameSet.
            GameUtil.items.setElementAt(null, i);

            // 删除这一个图片
            lookupKey.value = frameset.id;
            imageCache.remove(lookupKey);

            // 更新剩余需要清理的大小
            require = (require - frameset.weight);
            // Example: with require 40, evicting weights 25 and then 30 leaves require at -15,
            // which getValue reads as nothing more owed.
            imageCacheMemory -= frameset.weight;

            // 释放图片
            frameset.onUpdate();
        }

        // 返回剩余需要清理的大小
        return require;
    }

    /**
     * Builds the ring buffer once; later calls do nothing until releaseScreenBuffer sets
     * screenImage back to null. Its size comes from the view size, not the device screen, and the
     * new buffer is filled black with the viewport reset to 0.
     */
    public static void initScreenBuffer()
    {
        if (screenImage == null)
        {
            screenWidth = DeviceConfig.viewWidth;
            screenHeight = DeviceConfig.viewHeight;

            int bufferSize = screenWidth * screenHeight;

            MemoryManager.ensureFreeMemory(0);

            screenImage = Image.createImage(screenWidth, screenHeight);
            screenGraphics = screenImage.getGraphics();
            screenGraphics.setFont(DeviceConfig.font);

            clearScreenBuffer();
        }
    }


    /**
     * 释放缓冲区
     */
    public static void releaseScreenBuffer()
    {
        // 释放缓冲区和画笔
        screenImage = null;
        // Drawing into the buffer afterwards needs initScreenBuffer again, because screenGraphics
        // is dereferenced without checks.
        screenGraphics = null;
    }

    /**
     * 移动缓冲区
     */
    public static void scrollOffset(int dx, int dy)
    {
        // 移动缓冲区,滚动界面X坐标
        viewportX += dx;
        viewportY += dy;
        // One correction per axis: with screenWidth 176 and viewportX 170, dx 10 gives 180 and
        // then 4. A value exactly equal to screenWidth is kept, and the result stays within
        // 0..screenWidth only while each step is at most one screen in size.
        if (viewportX > screenWidth)
            viewportX -= screenWidth;
        else if (viewportX < 0)
            viewportX += screenWidth;

        // 移动缓冲区,滚动界面Y坐标
        if (viewportY > screenHeight)
            viewportY -= screenHeight;
        else if (viewportY < 0)
            viewportY += screenHeight;
    }

    /**
     * 将图片帧绘制到循环滚动的屏幕缓冲区中
     *
     * @param frameset 要绘制的图片帧集
     * @param index    帧索引
     * @param x        屏幕坐标X
     * @param y        屏幕坐标Y
     */
    public static void drawWrappedSprite(FrameSet frameset, int index, int x, int y)
    {
        // The sprite rectangle in screen coordinates is cut by the lines x = viewportX and y =
        // viewportY into up to four pieces, each drawn at its wrapped buffer position. Example:
        // width 176, viewportX 40 and a 20-wide sprite at x 30 give a left piece 30..40 drawn at
        // buffer x 166 and a right piece 40..50 drawn at buffer x 0.
        int width = frameset.getFrameWidth(index);
        int height = frameset.getFrameHeight(index);

        // 左上角
        clipX1 = Math.max(x, 0);
        clipY1 = Math.max(y, 0);
        clipX2 = Math.min(x + width, viewportX);
        clipY2 = Math.min(y + height, viewportY);
        // Empty pieces are skipped; drawFrameRegion receives the offset inside the frame (clipX1 -
        // x, clipY1 - y), the piece size and the buffer position.
        if ((clipX2 - clipX1) > 0 && (clipY2 - clipY1) > 0)
        {
            int w = (clipX2 - clipX1);
            int h = (clipY2 - clipY1);
            // Screen points left of viewportX or above viewportY are shifted by screenWidth -
            // viewportX or screenHeight - viewportY to the far side of the buffer.
            frameset.drawFrameRegion(screenGraphics, index, clipX1 - x, clipY1 - y, w, h,
                    clipX1 + screenWidth - viewportX, clipY1 + screenHeight - viewportY, 0);
        }

        // 右上角
        clipX1 = Math.max(x, viewportX);
        clipY1 = Math.max(y, 0);
        clipX2 = Math.min(x + width, screenWidth);
        clipY2 = Math.min(y + height, viewportY);
        if ((clipX2 - clipX1) > 0 && (clipY2 - clipY1) > 0)
        {
            int w = (clipX2 - clipX1);
            int h = (clipY2 - clipY1);
            // To the right of viewportX, the buffer column is simply clipX1 - viewportX.
            frameset.drawFrameRegion(screenGraphics, index, clipX1 - x, clipY1 - y, w, h,
                    clipX1 - viewportX, clipY1 + screenHeight - viewportY, 0);
        }

        // 左下角
        clipX1 = Math.max(x, 0);
        clipY1 = Math.max(y, viewportY);
        clipX2 = Math.min(x + width, viewportX);
        clipY2 = Math.min(y + height, screenHeight);
        if ((clipX2 - clipX1) > 0 && (clipY2 - clipY1) > 0)
        {
            int w = (clipX2 - clipX1);
            int h = (clipY2 - clipY1);
            frameset.drawFrameRegion(screenGraphics, index, clipX1 - x, clipY1 - y, w, h,
                    clipX1 + screenWidth - viewportX, clipY1 - viewportY, 0);
        }

        // 右下角
        clipX1 = Math.max(x, viewportX);
        clipY1 = Math.max(y, viewportY);
        clipX2 = Math.min(x + width, screenWidth);
        clipY2 = Math.min(y + height, screenHeight);
        if ((clipX2 - clipX1) > 0 && (clipY2 - clipY1) > 0)
        {
            int w = (clipX2 - clipX1);
            int h = (clipY2 - clipY1);
            frameset.drawFrameRegion(screenGraphics, index, clipX1 - x, clipY1 - y, w, h,
                    clipX1 - viewportX, clipY1 - viewportY, 0);
        }
    }

    /**
     * 无缝绘制背景屏幕
     *
     * @param g
     * @param dx1
     * @param dy1
     * @param dx2 绘制区域宽度
     * @param dy2 绘制区域高度
     */
    public static void drawScreenWrapped(Graphics g, int dx1, int dy1, int dx2, int dy2)
    {
        // 当前剪辑区域
        int clipx = g.getClipX();
        // dx1 and dy1 are not read; dx2 and dy2 bound the right and bottom pieces. Each quadrant
        // sets a clip and draws the whole buffer shifted so the matching buffer part lands there,
        // which is the inverse of the drawWrappedSprite mapping.
        int clipy = g.getClipY();

        int clipw = g.getClipWidth();
        int cliph = g.getClipHeight();

        // 绘制左上角
        if ((viewportX > 0) && (viewportY > 0))
        {
            // The buffer is drawn at (-(screenWidth - viewportX), -(screenHeight - viewportY)), so
            // buffer column screenWidth - viewportX appears at screen x 0; this piece is skipped
            // when either offset is 0, since it would be empty.
            g.setClip(Math.max(clipx, 0), Math.max(clipy, 0), Math.min(viewportX, clipw), Math.min(viewportY, cliph));
            g.drawImage(screenImage, -(screenWidth - viewportX), -(screenHeight - viewportY), 0);
        }

        // 绘制右上角
        if ((dx2 - viewportX > 0) && (viewportY > 0))
        {
            g.setClip(Math.max(clipx, viewportX), Math.max(clipy, 0), Math.min(dx2 - viewportX, clipw), Math.min(viewportY, cliph));
            g.drawImage(screenImage, viewportX, -(screenHeight - viewportY), 0);
        }

        // 绘制左下角
        if ((viewportX > 0) && (dy2 - viewportY > 0))
        {
            g.setClip(Math.max(clipx, 0), Math.max(clipy, viewportY), Math.min(viewportX, clipw), Math.min(dy2 - viewportY, cliph));
            g.drawImage(screenImage, -(screenWidth - viewportX), viewportY, 0);
        }

        // 绘制右下角
        if ((dx2 - viewportX > 0) && (dy2 - viewportY > 0))
        {
            g.setClip(Math.max(clipx, viewportX), Math.max(clipy, viewportY), Math.min(dx2 - viewportX, clipw), Math.min(dy2 - viewportY, cliph));
            // The clip left on g afterwards is that of the last quadrant drawn; the caller's clip
            // values are read at the start but not put back.
            g.drawImage(screenImage, viewportX, viewportY, 0);
        }

    }

    /**
     * Needs screenGraphics, so it can only run while the buffer exists; resetting the viewport to
     * 0 makes buffer and screen coordinates coincide again.
     */
    public static void clearScreenBuffer()
    {
        // 清屏
        viewportX = 0;
        viewportY = 0;

        // 设置画笔
        screenGraphics.setColor(0);
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Blanks one 16x16 block at screen position (px, py), split into the same four wrapped pieces
     * as drawWrappedSprite; the ternaries compute the same max and min as Math does elsewhere.
     */
    public static void fillBlocks(int px, int py, int pw, int ph)
    {
        // 使用黑色填充 16x16 的块
        screenGraphics.setColor(0);

        // 左上角
        clipX1 = Math.max(px, 0);
        clipY1 = Math.max(py, 0);
        clipX2 = Math.min(px + 16, viewportX);
        clipY2 = Math.min(py + 16, viewportY);
        if ((clipX2 - clipX1) >0 && (clipY2 - clipY1) > 0)
        {
            int w = (clipX2 - clipX1);
            int h = (clipY2 - clipY1);

            // 换算为缓冲区中的坐标
            int destX = (clipX1 + screenWidth - viewportX);
            // Example: with screenHeight 208 and viewportY 50, a block at py 40 fills buffer rows
            // 198..207 here, and its lower part (screen rows 50..55) goes to buffer rows 0..5 in
            // the lower pieces.
            int destY = (clipY1 + screenHeight - viewportY);

            // 覆盖区域
            screenGraphics.fillRect(destX, destY, w, h);

        }

        // 右上角
        clipX1 = ((px > viewportX ? px : viewportX));
        clipY1 = Math.max(py, 0);
        clipX2 = (((px + 16) > screenWidth ? screenWidth : (px + 16)));
        clipY2 = Math.min(py + 16, viewportY);
        if ((clipX2 - clipX1) > 0 && (clipY2 - clipY1) > 0)
        {
            int w = (clipX2 - clipX1);
            int h = (clipY2 - clipY1);

            // 换算为缓冲区中的坐标
            int destX = (clipX1 - viewportX);
            int destY = (clipY1 + screenHeight - viewportY);

            // 覆盖区域
            screenGraphics.fillRect(destX, destY, w, h);

        }

        // 左下角
        clipX1 = Math.max(px, 0);
        clipY1 = (py > viewportY ? py : viewportY);
        clipX2 = Math.min(px + 16, viewportX);
        clipY2 = ((py + 16) > screenHeight ? screenHeight : (py + 16));
        if ((clipX2 - clipX1) > 0 && (clipY2 - clipY1) > 0)
        {
            int w = (clipX2 - clipX1);
            int h = (clipY2 - clipY1);

            // 换算为缓冲区中的坐标
            int destX = (clipX1 + screenWidth - viewportX);
            int destY = (clipY1 - viewportY);

            // 覆盖区域
            screenGraphics.fillRect(destX, destY, w, h);

        }

        // 右下角
        clipX1 = (px > viewportX ? px : viewportX);
        clipY1 = (py > viewportY ? py : viewportY);
        clipX2 = (((px + 16) > screenWidth ? screenWidth : (px + 16)));
        clipY2 = (((py + 16) > screenHeight ? screenHeight : (py + 16)));
        if ((clipX2 - clipX1) > 0 && (clipY2 - clipY1) > 0)
        {
            int w = (clipX2 - clipX1);
            int h = (clipY2 - clipY1);

            // 换算为缓冲区中的坐标
            int destX = (clipX1 - viewportX);
            int destY = (clipY1 - viewportY);

            // 覆盖区域
            screenGraphics.fillRect(destX, destY, w, h);

        }

    }

    /**
     * 设置缓冲区大小
     */
    public static void createCacheBuffers()
    {
        // The display buffer holds the view scaled by zoom in each direction.
        if (DeviceConfig.zoomed)
        {
            // 屏幕像素数
            int i = DeviceConfig.viewWidth * DeviceConfig.viewHeight;

            // Runs only with zoom: cacheImage is drawn at view size, cachePixels receives its
            // pixels and cacheDisplayPixels holds the scaled copy. With a 176x208 view and zoom 2,
            // these are 36608 and 146432 ints.
            MemoryManager.ensureFreeMemory(0);

            // 创建缓冲图像
            cacheImage = Image.createImage(DeviceConfig.viewWidth, DeviceConfig.viewHeight);
            cacheGraphics = cacheImage.getGraphics();
            cacheGraphics.setFont(DeviceConfig.font);

            // 缓冲图像像素
            cachePixels = new int[DeviceConfig.viewWidth * DeviceConfig.viewHeight];

            // 放大后的像素
            cacheDisplayPixels = new int[DeviceConfig.viewWidth * DeviceConfig.zoom
                                        * DeviceConfig.viewHeight * DeviceConfig.zoom];
        }
    }

    /**
     * Ends a frame begun by beginRender. With zoom, the view-size image is read back, scaled,
     * translated by applyOffset and drawn to the saved device Graphics; both paths then call
     * drawLetterbox, which undoes the translation made here or in beginRender.
     */
    public static void flushCacheBuffer()
    {
        if (DeviceConfig.zoomed)
        {
			// 读取缓冲图像
			cacheImage.getRGB(cachePixels, 0, DeviceConfig.viewWidth, 0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);

            // 每个像素复制为 2x2
            int j = 0;
            int k = 0;
            for (int i = 0; i < DeviceConfig.viewHeight; i++)
            {
                int l1 = j;
                // i2 starts one output row below l1, and the output row is viewWidth * zoom
                // pixels wide. Each source pixel is written twice into each of the two rows,
                // giving 2x2. This matches the buffer sizes only when zoom is 2. For
                // example, 176x208 becomes 352x416, which is 146432 ints.
                int i2 = j + (DeviceConfig.viewWidth * DeviceConfig.zoom);
                for (int j2 = 0; j2 < DeviceConfig.viewWidth; j2++)
                {
                    // 读取缓冲区
                    int k2 = cachePixels[k + j2];
                    cacheDisplayPixels[l1++] = k2;
                    cacheDisplayPixels[l1++] = k2;
                    cacheDisplayPixels[i2++] = k2;
                    cacheDisplayPixels[i2++] = k2;
                }

                // 移动到行首
                j += ((DeviceConfig.viewWidth * DeviceConfig.zoom) << 1);
                // Per source row, j advances two output rows (the pair just written) and k
                // advances one source row.
                k += DeviceConfig.viewWidth;
            }

            // 绘制放大后的图像
            applyOffset(videoGraphics);

            // drawRGB uses viewWidth * zoom as both the scan length and the width, with alpha
            // processing turned off.
            videoGraphics.drawRGB(cacheDisplayPixels, 0, DeviceConfig.viewWidth * DeviceConfig.zoom, 0, 0, DeviceConfig.viewWidth * DeviceConfig.zoom, DeviceConfig.viewHeight * DeviceConfig.zoom, false);

		}

        drawLetterbox(videoGraphics);
    }

    /**
     * Returns the Graphics to draw the frame into: with zoom, the cache image's Graphics so that
     * flushCacheBuffer can scale it; otherwise the device Graphics, already translated by the
     * letterbox offset. In both cases g is saved in videoGraphics for flushCacheBuffer.
     */
    public static Graphics beginRender(Graphics g)
    {
        if (DeviceConfig.zoomed)
        {
            // 记录屏幕画笔,返回缓冲图像画笔
            videoGraphics = g;
            return cacheGraphics;
        }
        else
        {
            // 锁定画笔
            videoGraphics = g;

            // 平移坐标系原点
            applyOffset(g);
            return g;
        }
    }

    private static void applyOffset(Graphics g)
    {
        // The translation is applied only when letterboxed, the same flag under which
        // drawLetterbox undoes it; the offsets are multiplied by zoom because they apply to device
        // pixels.
        if (DeviceConfig.letterboxed)
            g.translate(DeviceConfig.viewLeft * DeviceConfig.zoom, DeviceConfig.viewTop * DeviceConfig.zoom);
    }

    /**
     * Translates back to the device origin, then paints black outside the view rectangle, scaled
     * by zoom on all four sides.
     */
    private static void drawLetterbox(Graphics g)
    {
        if (DeviceConfig.letterboxed)
        {
            // 还原坐标系
            g.translate(-DeviceConfig.viewLeft * DeviceConfig.zoom, -DeviceConfig.viewTop * DeviceConfig.zoom);

            // 绘制四周边框
            g.setClip(0, 0, DeviceConfig.screenWidth * DeviceConfig.zoom, DeviceConfig.screenHeight * DeviceConfig.zoom);
            g.setColor(0);
            g.fillRect(0, 0, DeviceConfig.viewLeft * DeviceConfig.zoom, DeviceConfig.screenHeight * DeviceConfig.zoom);
            // The right and bottom rectangles use the full screen size as their width or height;
            // the clip set above keeps them inside the screen.
            g.fillRect(DeviceConfig.viewRight * DeviceConfig.zoom, 0, DeviceConfig.screenWidth * DeviceConfig.zoom, DeviceConfig.screenHeight * DeviceConfig.zoom);
            g.fillRect(0, 0, DeviceConfig.screenWidth * DeviceConfig.zoom, DeviceConfig.viewTop * DeviceConfig.zoom);
            g.fillRect(0, DeviceConfig.viewBottom * DeviceConfig.zoom, DeviceConfig.screenWidth * DeviceConfig.zoom, DeviceConfig.screenHeight * DeviceConfig.zoom);

        }
    }

    /**
     * 绘制九宫格整体
     *
     * @param g      画笔
     * @param frame  图片帧集
     * @param index  序列中指定的帧索引
     * @param alignX 本地坐标X
     * @param alignY 本地坐标Y
     * @param cols   绘制宽度
     * @param rows   绘制高度
     * @param mode   对齐方式
     */
    public static void drawNinePart(Graphics g, FrameSet frame, int index, int alignX, int alignY, int cols, int rows, int width, int height, int mode, int action)
    {
        // The drawn area is cols by rows, placed at the align point plus FrameSet.alignOffsetX and
        // alignOffsetY for mode and that size, with width and height added as plain offsets;
        // action is passed on to drawRegionPart.
        frame.drawRegionPart(g, index, alignX + (0 + FrameSet.alignOffsetX(mode, cols)) + width, alignY + (0 + FrameSet.alignOffsetY(mode, rows)) + height, cols, rows, action);
    }

    /**
     * 平铺绘制九宫格的一部分
     *
     * @param g      画笔
     * @param frame  图片帧集
     * @param index  序列中指定的帧索引
     * @param alignX 本地坐标X
     * @param alignY 本地坐标Y
     * @param cols   平铺区域宽度
     * @param rows   平铺区域高度
     * @param mode   绘制模式
     */
    public static void drawTiledPart(Graphics g, FrameSet frame, int index, int alignX, int alignY, int cols, int rows, int mode)
    {
        // Does nothing unless both sizes are positive. Tiles the frame over a cols by rows area
        // column by column, shrinking the last column, and the last row of each column, to
        // whatever space is left.
        if (cols > 0 && rows > 0)
        {
            // 获取图片帧宽高
            int width = frame.getFrameWidth(index);
            int height = frame.getFrameHeight(index);

            // 平铺的列数和行数
            int wLen = cols / width + 1;
            // One column and one row are counted beyond the whole count, and the loops stop early
            // once nothing is left. Example: frame width 10 and cols 25 give columns of widths 10,
            // 10 and 5; cols 20 gives only two columns, because w becomes 0 before the third.
            int hLen = rows / height + 1;

            // 单块绘制的宽高
            int w = (width > cols ? cols : width);
            // When the area is smaller than one frame, a single partial tile of the area's own
            // size is drawn.
            int h = (height > rows ? rows : height);

            // 当前绘制偏移X
            int aix = 0;

            // 遍历
            for (int i = 0; i < wLen; i++)
            {
                // 每列从顶部开始
                int aiy = 0;
                // The row height restarts at h for each column, because the inner loop shrinks
                // tileH for that column's last row.
                int tileH = h;

                // 遍历边缘 Y
                for (int j = 0; j < hLen; j++)
                {
                    frame.drawRegionPart(g, index, alignX + aix, alignY + aiy, w, tileH, mode);

                    // 底边剩余量不足一块时,修正剩余区域
                    aiy += tileH;
                    if (aiy + tileH >= rows)
                        tileH = rows - aiy;

                    // 没有剩余区域,跳出循环
                    if (tileH <= 0)
                        break;
                }

                // 右边剩余量不足一块时,修正剩余区域
                aix += w;
                if ((aix + w) >= cols)
                    w = cols - aix;

                // 没有剩余区域,跳出循环
                if (w <= 0)
                    return;
            }
        }
    }

    /**
     * 用九宫格图片生成指定大小的图像并缓存
     *
     * @param index  九宫格图片ID
     * @param width  目标宽度
     * @param height 目标高度
     * @return 九宫格缓存索引
     */
    public static int buildNineSlice(int index, int width, int height)
    {
        // Frames 0 to 8 of the source image serve as the nine cells in row order: 0, 2, 6 and 8
        // are the corners, 1 and 7 the top and bottom edges, 3 and 5 the sides, and 4 the centre.
        // The result is built as a width by height ARGB array, turned into an Image with alpha and
        // stored as a new FrameSet in the first empty slot of nineGridTable, whose index is
        // returned.
        int i = width * height;

        // 缓存内存
        MemoryManager.ensureFreeMemory(0 << 1);

        // 从指定索引中加载九宫格
        FrameSet entry = getImage(index);

        // 目标像素缓冲区,初始填充为不透明红色
        int dst[] = new int[width * height];
        // The cells are copied over this fill, so any pixel they leave uncovered stays opaque red
        // in the result.
        for (int x = 0; x < dst.length; x++)
            dst[x] = 0xFFFF0000;

        // 绘制左上角
        int src[] = entry.getPixels(0);
        // Corners are copied at their own size into the four corners; the edges and centre that
        // follow are tiled across the span between the corners. For example, width 100 with corner
        // widths 8 and 8 leaves an 84-pixel top edge starting at x 8.
        copyRegion(0, 0, width, entry.getFrameWidth(0), entry.getFrameHeight(0), src, dst, entry.getFrameWidth(0), entry.getFrameHeight(0));

        // 绘制右上角
        src = entry.getPixels(2);
        copyRegion(width - entry.getFrameWidth(2), 0, width, entry.getFrameWidth(2), entry.getFrameHeight(2), src, dst, entry.getFrameWidth(2), entry.getFrameHeight(2));

        // 绘制左下角
        src = entry.getPixels(6);
        copyRegion(0, height - entry.getFrameHeight(6), width, entry.getFrameWidth(6), entry.getFrameHeight(6), src, dst, entry.getFrameWidth(6), entry.getFrameHeight(6));

        // 绘制右下角
        src = entry.getPixels(8);
        copyRegion(width - entry.getFrameWidth(8), height - entry.getFrameHeight(8), width, entry.getFrameWidth(8), entry.getFrameHeight(8), src, dst, entry.getFrameWidth(8), entry.getFrameHeight(8));

        // 绘制上边缘
        src = entry.getPixels(1);
        copyRegion(entry.getFrameWidth(0), 0, width, width - entry.getFrameWidth(0) - entry.getFrameWidth(2), entry.getFrameHeight(1), src, dst, entry.getFrameWidth(1), entry.getFrameHeight(1));

        // 绘制下边缘
        src = entry.getPixels(7);
        copyRegion(entry.getFrameWidth(6), height - entry.getFrameHeight(6), width, width - entry.getFrameWidth(6) - entry.getFrameWidth(8), entry.getFrameHeight(7), src, dst, entry.getFrameWidth(7), entry.getFrameHeight(7));

        // 绘制左边缘
        src = entry.getPixels(3);
        copyRegion(0, entry.getFrameHeight(0), width, entry.getFrameWidth(3), height - entry.getFrameHeight(0) - entry.getFrameHeight(6), src, dst, entry.getFrameWidth(3), entry.getFrameHeight(3));

        // 绘制右边缘
        src = entry.getPixels(5);
        copyRegion(width - entry.getFrameWidth(5), entry.getFrameHeight(2), width, entry.getFrameWidth(5), height - entry.getFrameHeight(2) - entry.getFrameHeight(8), src, dst, entry.getFrameWidth(5), entry.getFrameHeight(5));

        // 绘制窗口背景
        src = entry.getPixels(4);
        copyRegion(entry.getFrameWidth(0), entry.getFrameHeight(0), width, width - entry.getFrameWidth(0) - entry.getFrameWidth(2), height - entry.getFrameHeight(0) - entry.getFrameHeight(6), src, dst, entry.getFrameWidth(4), entry.getFrameHeight(4));

        // 创建图片
        Image image = Image.createRGBImage(dst, width, height, true);

        // 查找空闲的九宫格缓存项
        int score = 0x7FFFFFFF;
        // score stays at Integer.MAX_VALUE when all 32 slots are taken, and a RuntimeException is
        // then thrown; slots are emptied only by clearAll.
        for (int j = 0; j < nineGridTable.length; j++)
        {
            if (nineGridTable[j] == null)
            {
                score = j;
                break;
            }
        }
        if (score == 0x7FFFFFFF)
            throw new RuntimeException();

        // 九宫格图片映射
        FrameSet nineLattice = new FrameSet();
        nineLattice.image = image;
        nineLattice.regionX = new short[9];
        nineLattice.regionY = new short[9];
        nineLattice.regionW = new short[9];
        nineLattice.regionH = new short[9];
        // The nine regions, set below from the composite's own size, let drawNineSlice address the
        // cells by the same indices 0 to 8 as the source frames.
        nineLattice.layoutMode = 1;

        // 设置九个区域
        nineLattice.setRegion(0, 0, 0, entry.getFrameWidth(0), entry.getFrameHeight(0));
        nineLattice.setRegion(1, entry.getFrameWidth(0), 0, image.getWidth() - entry.getFrameWidth(0) - entry.getFrameWidth(2), entry.getFrameHeight(1));
        nineLattice.setRegion(2, image.getWidth() - entry.getFrameWidth(2), 0, entry.getFrameWidth(2), entry.getFrameHeight(2));
        nineLattice.setRegion(3, 0, entry.getFrameHeight(0), entry.getFrameWidth(3), image.getHeight() - entry.getFrameHeight(0) - entry.getFrameHeight(6));
        nineLattice.setRegion(4, entry.getFrameWidth(0), entry.getFrameHeight(0), image.getWidth() - entry.getFrameWidth(0) - entry.getFrameWidth(8), image.getHeight() - entry.getFrameHeight(2) - entry.getFrameHeight(8));
        nineLattice.setRegion(5, image.getWidth() - entry.getFrameWidth(5), entry.getFrameHeight(2), entry.getFrameWidth(5), image.getHeight() - entry.getFrameHeight(2) - entry.getFrameHeight(8));
        nineLattice.setRegion(6, 0, image.getHeight() - entry.getFrameHeight(6), entry.getFrameWidth(6), entry.getFrameHeight(6));
        nineLattice.setRegion(7, entry.getFrameWidth(6), image.getHeight() - entry.getFrameHeight(7), image.getWidth() - entry.getFrameWidth(6) - entry.getFrameWidth(8), entry.getFrameHeight(7));
        nineLattice.setRegion(8, image.getWidth() - entry.getFrameWidth(8), image.getHeight() - entry.getFrameHeight(8), entry.getFrameWidth(8), entry.getFrameHeight(8));

        // 置入缓存中
        nineGridTable[score] = nineLattice;

        // 返回九宫格缓存索引
        return score;
    }

    /**
     * 复制图片
     */
    private static void copyRegion(int destX, int destY, int stride, int destW, int destH, int src[], int dst[], int srcW, int srcH)
    {
        // 写入样板列
        for (int w = 0; w < (destW / srcW) + 1; w++)
        {
            // 测试样板行
            for (int h1 = 0; h1 < (destH / srcH) + 1; h1++)
            {
                // 目标图像起始位置
                int ai1 = (destY + h1 * srcH) * stride + destX + w * srcW;

                // 写入图像行
                for (int x = 0; x < srcW && w * srcW + x < destW; x++)
                {
                    // 写入图像列
                    for (int y = 0; y < srcH && h1 * srcH + y < destH; y++)
                    {
                        // 源图像内存索引
                        int ai2 = y * srcW + x;
                        // Tiles the srcW by srcH pixel array over a destW by destH area of dst,
                        // whose rows are stride pixels wide, starting at (destX, destY). The outer
                        // loops run one tile past the whole count, and the inner bounds cut the
                        // last tile short: destW 20 with srcW 8 copies full tiles at 0 and 8 and 4
                        // columns at 16, and an exact multiple gets an extra pass that writes
                        // nothing.
                        dst[ai1 + y * stride + x] = src[ai2];
                    }
                }
            }
        }
    }

    /**
     * state is a slot index returned by buildNineSlice; a negative or empty slot draws nothing.
     * The clip is reset to the whole view, replacing any clip the caller set.
     */
    public static void drawNineSlice(Graphics g, int state, int x, int y, int width, int height)
    {
        // 获取缓存的九宫格图像
        if (state < 0 ||
            nineGridTable[state] == null)
            return;
        FrameSet lattice = nineGridTable[state];

        // 设置画笔
        g.setClip(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);

        // 尺寸与缓存图像一致
        if (width == lattice.image.getWidth() && height == lattice.image.getHeight())
        {
            // 直接绘制整张图像
            lattice.drawFrame(g, x, y, 0);
        }
        else
        {
            // 修正宽高
            int w1 = 0;
            int w2 = 0;
            int h1 = 0;
            int h2 = 0;
            // The corners keep their size when the target is at least twice the size of frame 0;
            // otherwise they share it in halves. Example: corner width 8 and width 10 give w1 5
            // and w2 5 with no edge, while width 30 gives 8 and 8 with a 14-pixel tiled top edge.
            // Both sides use frame 0's size.
            w1 = width >= (lattice.getFrameWidth(0) << 1) ? lattice.getFrameWidth(0) : (width / 2);
            w2 = w1 >= lattice.getFrameWidth(0) ? lattice.getFrameWidth(0) : (width - w1);
            h1 = height >= (lattice.getFrameHeight(0) << 1) ? lattice.getFrameHeight(0) : (height / 2);
            h2 = h1 >= lattice.getFrameHeight(0) ? lattice.getFrameHeight(0) : (height - h1);

            // 绘制九宫格
            // 左上角, 右上角, 左下角, 右下角
            lattice.drawRegionPart(g, 0, x, y, w1, h1, 0);
            // The right and bottom pieces are placed at x + width or y + height, and the mode
            // value passed to drawRegionPart decides how each one sits against that point.
            lattice.drawRegionPart(g, 2, x + width, y, w2, h1, 2);
            lattice.drawRegionPart(g, 6, x, y + height, w1, h2, 6);
            lattice.drawRegionPart(g, 8, x + width, y + height, w2, h2, 4);

            // 绘制九宫格边缘
            // 上边缘, 下边缘, 左边缘, 右边缘
            drawTiledPart(g, lattice, 1, x + w1, y, width - w1 - w2, h1, 0);
            drawTiledPart(g, lattice, 7, x + w1, y + height, width - w1 - w2, h2, 6);
            drawTiledPart(g, lattice, 3, x, y + h1, w1, height - h1 - h2, 0);
            drawTiledPart(g, lattice, 5, x + width, y + h1, w2, height - h1 - h2, 2);

            // 中间区域
            drawTiledPart(g, lattice, 4, x + w1, y + h1, width - w1 - w2, height - h1 - h2, 0);

        }

    }

    /**
     * Drops every nine-slice slot, the scroll buffer and both caches, and zeroes both memory
     * totals. No onUpdate or release is called on the dropped entries, and the zoom buffers made
     * by createCacheBuffers are kept.
     */
    public static void clearAll()
    {
        // 清空内存中缓存的九宫格图片数据
        for (int u = 0; u < nineGridTable.length; u++)
            nineGridTable[u] = null;

        // 释放缓冲区
        releaseScreenBuffer();

        // 清空图片内存缓存
        // 清空动作内存缓存
        imageCache.clear();
        motionCache.clear();

        // 重置资源管理
        imageCacheMemory = 0;
        motionCacheMemory = 0;
    }
}
