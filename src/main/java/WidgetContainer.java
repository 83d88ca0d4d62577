/*
 * Holds widgets in an array resized by exactly one on each add or remove, and paints them in
 * insertion order with the graphics shifted up and left by the container's origin.
 */
import javax.microedition.lcdui.Graphics;

public final class WidgetContainer {
    Widget[] items;
    private short originX;
    private short originY;

    public final void add(Widget widget) {
        // items stays null while empty; each add copies into a new array one longer.
        if (this.items == null) {
            this.items = new Widget[1];
        } else {
            Widget[] grown = new Widget[this.items.length + 1];
            System.arraycopy(this.items, 0, grown, 0, this.items.length);
            this.items = grown;
        }
        this.items[this.items.length - 1] = widget;
    }

    public final void remove(Widget widget) {
        if (this.items == null) {
            return;
        }
        int found = 0;
        // Only the first match is removed and later entries shift one left: removing B from [A, B,
        // C] leaves [A, C, C], which then shrinks to [A, C].
        for (int j = 0; this.items != null && j < this.items.length; ++j) {
            Widget current = this.items[j];
            if (found != 0) {
                if (j < this.items.length - 1) {
                    this.items[j] = this.items[j + 1];
                }
                continue;
            } else if (current != widget) continue;
            found = 1;
            if (j < this.items.length - 1) {
                this.items[j] = this.items[j + 1];
            }
        }
        if (found != 0) {
            // Removing the only widget sets items back to null, the empty state.
            if (this.items.length <= 1) {
                this.items = null;
            } else {
                Widget[] shrunk = new Widget[this.items.length - 1];
                System.arraycopy(this.items, 0, shrunk, 0, this.items.length - 1);
                this.items = shrunk;
            }
        }
    }

    /**
     * x and y are not used, and painting stops at the first null entry.
     */
    public final void paint(Graphics g, int x, int y) {
        if (this.items == null) {
            return;
        }
        g.translate(0 - this.originX, 0 - this.originY);
        for (int i = 0; this.items != null && i < this.items.length && this.items[i] != null; ++i) {
            this.items[i].paintBody(g);
        }
        // Undoes the translation so the caller's graphics origin is as before.
        g.translate(-(0 - this.originX), -(0 - this.originY));
    }

    /**
     * Only the first two arguments are stored.
     */
    public final void setOrigin(int x, int y, int unusedX, int unusedY) {
        this.originX = (short)x;
        this.originY = (short)y;
    }
}
