package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
    public GameController controller;
    public ScriptStack scriptStack;
    public ScriptTable scriptTable;
    public boolean running;
    int mode;
    private boolean started;

    public BaseScreen(GameController ctx) {
        this.controller = ctx;
        this.running = true;
    }

    public abstract void update();

    public abstract void paint(Graphics c);

    public abstract void setActive(boolean v);

    /**
     * setActive runs only when the flag changes, so repeated calls just update mode. System.gc
     * runs on every call.
     */
    public final void setState(boolean v, int mode) {
        this.mode = mode;
        if (this.started != v) {
            this.started = v;
            this.setActive(v);
        }
        System.gc();
    }
}
