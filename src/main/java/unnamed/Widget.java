/*
 * Base for a named element with a position, a size and two flags. Subclasses supply draw and hit
 * testing, and onChanged does nothing unless overridden.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public int posX;
    public int height;
    public int posY;
    public String name;
    public int width;
    public boolean visible;
    public boolean enabled;

    public Widget(String name) {
        this.name = name;
    }

    /**
     * setActive sets both flags together, so this is true only after setActive(true) unless a flag
     * was changed directly.
     */
    public final boolean isActive() {
        return this.visible && this.enabled;
    }

    public final void setActive(boolean v) {
        this.visible = v;
        this.enabled = v;
    }

    public abstract void draw(Graphics g, int offsetX, int offsetY);

    public abstract boolean contains(int rX, int rY);

    public void onChanged(Object param) {
    }
}
