/*
 * A widget drawn either from an image laid out as side-by-side frames or from an animated Sprite,
 * with kind recording which. It supplies its bounds, collision regions and debug outline to
 * callers. Only state2 0 is drawn or produces a collision region.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteObject extends Widget {
    private short[] bounds;
    public byte state2;
    private short[] hitBox;

    public static byte kindImage = 0;
    public static byte kindModel = 1;
    public SpriteObject(Sprite anim) {
        this.effect = anim;
        this.kind = kindModel;

        if (this.effect != null) this.bounds = this.effect.getBounds();
        if (this.bounds != null) {
            this.width = this.bounds[2];
            this.height = this.bounds[3];
        }
    }

    public SpriteObject(Image image) {
        this.icon = image;
        this.kind = kindImage;
        // Width is half the image width, treating the image as two frames. A 64x32 image gives
        // width 32 and hitBox {-16,-32,32,32}, centred on x and rising from the bottom anchor.
        this.width = (short) (this.icon.getWidth() / 2);
        this.height = (short) this.icon.getHeight();
        this.bounds = new short[]{0, 0, width, height};
        this.hitBox = new short[]{(short) (-this.width / 2), (short) (-this.height), width, height};
    }

    public final void paintBody(Graphics g) {
        if (visible && state2 == 0) {
            if (this.icon != null) {
                TextUtil.drawImageRegion(g, this.icon, width, height, state2, positionX, positionY, Graphics.BOTTOM | Graphics.HCENTER, 0);
            } else if (this.effect != null) {
                this.effect.setSequence(state2);
                this.effect.setPosition(this.positionX, this.positionY);
                this.effect.paintBody(g);
                // Frames advance only on even frame counts, so the animation runs at half the
                // game's frame rate.
                if (GameCanvas.game.frameCount % 2 == 0) this.effect.nextFrame(true);
            }
        }
    }

    public final short[] getRegion(int collisionTypeIndex) {
        //实现控件与元素间的碰撞判定
        short[] region = null;
        // Any nonzero state2 yields no region, matching paintBody, which draws nothing in that
        // case.
        if (state2 == 0) {
            if (this.kind == kindImage && this.hitBox != null) {
                region = new short[]{(short) (this.positionX + hitBox[0]), (short) (this.positionY + hitBox[1]), this.hitBox[2], this.hitBox[3]};
            } else if (this.kind == kindModel && this.effect != null) {
                // Model boxes come from sequence 0 of the sprite for the requested collision type.
                region = this.effect.getBoxesForSequence(0, collisionTypeIndex);
            }
        }
        return region;
    }

    public final short[] getBounds() {
        //获取SPRITE动画边框
        return this.bounds;
    }

    public final void paintOverlay(Graphics g) {
        //把对绘制对象进行边框重绘
        if (this.kind == kindImage && this.hitBox != null) {
            // The image-kind outline uses the same world-space box as getRegion, drawn in whatever
            // color is current.
            g.drawRect((this.positionX + hitBox[0]), (this.positionY + hitBox[1]), this.hitBox[2], this.hitBox[3]);
        } else if (this.kind == kindModel && this.effect != null) {
            this.effect.paintOverlay(g);
        }
    }

}
