/*
 * A cloud widget of kind 5 that draws its image bottom-centred on its position and reports a box
 * of the image's size around that anchor. getBounds gives the box as fixed offsets, getRegion
 * gives it in screen coordinates, and paintOverlay outlines it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 云雾：挡住去路，直到对应的门组开启（GameSaver.refreshSprite）
public final class CloudLayer extends Widget {
    // 开启它的门组值（SwitchDoor.doorValues）
    short value;
    private short[] bounds;

    public CloudLayer(Image image, short value) {
        this.icon = image;
        this.kind = 5;
        this.value = value;
        this.width = (short) image.getWidth();
        this.height = (short) image.getHeight();
        // The offsets match the BOTTOM|HCENTER anchor: the left edge is half a width left of
        // positionX and the top is a full height above positionY. For example, a 40x30 image gives
        // {-20,-30,40,30}.
        this.bounds = new short[]{(short) (-this.width / 2), (short) -this.height, this.width, this.height};
    }

    public final void paintBody(Graphics g) {
        g.drawImage(this.icon, this.positionX, this.positionY, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public final short[] getBounds() {
        return this.bounds;
    }

    /**
     * type is ignored, and a new array is built on each call.
     */
    public final short[] getRegion(int type) {
        return new short[]{(short) (this.positionX + this.bounds[0]), (short) (this.positionY + this.bounds[1]), this.width, this.height};
    }

    public final void paintOverlay(Graphics g) {
        g.drawRect(this.positionX + this.bounds[0], this.positionY + this.bounds[1], this.width, this.height);
    }
}
