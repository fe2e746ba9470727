/*
 * Runs the game on its own thread with a fixed frame budget. The constructor registers a graphics
 * cache with the memory manager, loads settings and tables, sets the volume and then starts the
 * loop. Each unpaused frame handles the speed key and updates the scene by state, then repaints
 * synchronously and times the paint. It then updates every cache, resets them and collects garbage
 * at a set interval, and sleeps off the rest of the frame. Input callbacks feed KeyInput unless
 * paused, and hideNotify moves play to state 2, where only the slot 6 key resumes it.
 */
package unnamed;

import game.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** 游戏主画布 - 游戏循环/状态管理/缓存调度 */
public final class GameCanvas extends Canvas implements Runnable {
    private GameMIDlet midlet; // 主程序引用

    /**
     * Created lazily on the loop thread at the first state-0 frame; until then paint draws the
     * loading screen instead.
     */
    GameController scene; // 游戏场景
    boolean running;      // 主循环标志

    // 状态变量
    private boolean paused;   // 暂停状态
    /**
     * States used here are 0 for play, 1 for the progress screen and 2 for the pause screen; any
     * other value updates and draws nothing.
     */
    private byte state = -1;  // 目前游戏状态
    private int gameSpeed;    // 目前游戏速度
    /**
     * Holds only the duration of repaint plus serviceRepaints, not of the scene update, and is
     * shown as "T:" in paint.
     */
    private int frameTime;    // 單帧時間
    public boolean needsRedraw;

    // 构造函數
    public GameCanvas(GameMIDlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        running = true;

        // The new object is reached only through MemoryManager.instance, so it must be built
        // before the cache is stored; slots left null are skipped by the loop.
        new MemoryManager(2);
        MemoryManager.instance.caches[0] = new GraphicsCache();

        // 设置初始状态
        setState((byte) 0);
        GameConfig.loadSettings();
        GameConfig.loadConfig();
        GameTables.load();
        GameTables.updateRowHeight();
        // Volume is scaled by 33, so a setting of 3 gives 99.
        MusicPlayer.setVolume(GameConfig.volume * 33);

        if (DeviceConfig.zoomed) {
            GraphicsCache.createCacheBuffers();
        }

        // 设置游戏速度并启动 Game Loop
        gameSpeed = DeviceConfig.framesPerSecond;

        // gameSpeed acts as frames per second: with framesPerSecond 10 each frame gets 1000/10 =
        // 100 ms. The loop thread starts only after all setup above is done.
        Thread t = new Thread(this);
        t.start();
    }

    // 处理触摸事件
    protected final void pointerPressed(int x, int y) {
        if (!paused) KeyInput.onTouch(x, y, true);
    }

    protected final void pointerReleased(int x, int y) {
        if (!paused) KeyInput.onTouch(x, y, false);
    }

    // 设置按钮按下
    protected final void keyPressed(int code) {
        if (!paused) KeyInput.setKey(true, code);
    }

    protected final void keyReleased(int code) {
        if (!paused) KeyInput.setKey(false, code);
    }

    // 暂停
    public final void hideNotify() {
        // Moving to state 2 means play does not resume on showNotify alone; the loop waits for the
        // slot 6 key first.
        paused = true;
        KeyInput.reset();
        MusicPlayer.stopPlayback();
        setState((byte) 2);
    }

    // 继续
    public final void showNotify() {
        // State is left at 2, so the pause screen stays until the player confirms.
        paused = false;
        KeyInput.reset();
    }

    // game Loop
    public final void run() {
        try {
            while (running) {
                if (!paused) {
                    // 调整速度
                    if (KeyInput.isKeyDown(10)) {
                        // Slot 10 steps speed through framesPerSecond times 1 to 5, then wraps.
                        // With framesPerSecond 10 that is 10, 20 ... 50, then 10. Keys are reset so
                        // one press moves one step.
                        KeyInput.reset();
                        gameSpeed = gameSpeed + DeviceConfig.framesPerSecond;
                        if (gameSpeed > DeviceConfig.framesPerSecond * 5) {
                            gameSpeed = DeviceConfig.framesPerSecond;
                        }
                    }

                    // 记录本次更新时间
                    long l = System.currentTimeMillis();
                    switch (state) {
                        case 0:
                            if (scene == null) scene = new GameController(this);
                            scene.update();
                            break;
                        case 2:
                            // Keys are cleared before going back to state 0 so the resuming press
                            // is not also seen by the scene.
                            if (KeyInput.isKeyDown(6)) {
                                KeyInput.reset();
                                MusicPlayer.replay();
                                setState((byte) 0);
                            }
                            break;
                        default:
                            break;
                    }

                    // 暫存請求畫圖時間
                    long l2 = System.currentTimeMillis();

                    // 请求画图，确定渲染
                    repaint();
                    // serviceRepaints blocks until paint returns, which is why l3 minus l2
                    // measures the paint time.
                    serviceRepaints();
                    long l3 = System.currentTimeMillis();
                    frameTime = (int) (l3 - l2);

                    // 更新各缓存
                    for (int i = 0; i < MemoryManager.instance.caches.length; i++) {
                        Stateful currentCache = MemoryManager.instance.caches[i];
                        if (currentCache != null) {
                            currentCache.update();
                        }
                    }

                    // 定期重置缓存并回收内存
                    if (MemoryManager.instance.counter++ >= DeviceConfig.trimInterval) {
                        // The counter is post-incremented, so caches reset every trimInterval+1
                        // frames; with trimInterval 99 that is every 100 frames.
                        MemoryManager.instance.counter = 0;
                        for (int i = 0; i < MemoryManager.instance.caches.length; i++) {
                            Stateful currentCache = MemoryManager.instance.caches[i];
                            if (currentCache != null) {
                                currentCache.reset();
                            }
                        }

                        MemoryManager.runGc(true);
                    }

                    // 计算下次渲染的时间
                    long l5 = 1000L / ((long) gameSpeed) - System.currentTimeMillis() + l;

                    // 休眠，允许系统对线程进行调度
                    if (l5 - 7L > 0L) {
                        try {
                            long l6 = 1000L / gameSpeed - System.currentTimeMillis() + l;
                            Thread.sleep(l6);
                        } catch (Exception exception5) {
                        }
                    }
                } else {
                    // 暂停时休眠
                    try {
                        // While paused the loop only polls, every 100 ms, until showNotify clears
                        // the flag.
                        Thread.sleep(100);
                    } catch (Exception exception6) {
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop and falls through to the exit calls below.
            e.printStackTrace();
        }

        // 通知 MIDlet 游戏已经退出
        midlet.notifyDestroyed();
        midlet.destroyApp(true);
    }

    // 渲染过程
    protected final void paint(Graphics g) {
        // 设置字型
        g.setFont(DeviceConfig.font);
        // Every draw below goes to the Graphics returned here, and flushCacheBuffer closes the
        // pass after the state drawing.
        Graphics buffer = GraphicsCache.beginRender(g);

        switch (state) {
            case 0:
                if (scene != null) {
                    scene.render(buffer);
                } else {
                    ScreenDrawer.drawLoading(buffer);
                }
                break;
            case 2:
                ScreenDrawer.fillBackground(buffer);
                break;
            case 1:
                ScreenDrawer.drawProgress(buffer);
            default:
                break;
        }

        GraphicsCache.flushCacheBuffer();
        KeyInput.drawTouchHint(buffer);

        // 秀出记錄資訊
        int tempColor = buffer.getColor();
        buffer.setColor(0);
        buffer.drawString("T:" + frameTime, 0, 0, 0);
        buffer.drawString("M:" + Runtime.getRuntime().freeMemory() / 1024L, 0, 16,
                0);
        buffer.setColor(tempColor);
    }

    // 内部函數
    public final void setState(byte state2) {
        // Repaints synchronously, so a call from the loop thread waits until paint has finished.
        state = state2;
        refresh();
    }

    public final void refresh() {
        repaint();
        serviceRepaints();
    }
}
