/*
 * Abstract base for drawable UI elements holding public position, size, visibility, text, icon and
 * state fields. Subclasses paint a body and an overlay and report their bounds and indexed regions
 * as short arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Widget {
    public short positionX;
    public short positionY;
    public short width;
    public short height;
    public boolean visible;
    public byte alignment;
    public short layer;
    public String text;
    public byte state;
    public boolean selected;
    boolean dirty;
    public byte kind;
    public Image icon;
    public String label;
    public Sprite effect;
    public short bodyHeight;
    public boolean enabled;

    /**
     * New widgets start visible and enabled.
     */
    public Widget() {
        this.visible = true;
        this.enabled = true;
    }

    public final void setPosition(int x, int y) {
        this.positionX = (short)x;
        this.positionY = (short)y;
    }

    public abstract void paintBody(Graphics g);

    public abstract short[] getBounds();

    public abstract short[] getRegion(int index);

    public abstract void paintOverlay(Graphics g);
}
