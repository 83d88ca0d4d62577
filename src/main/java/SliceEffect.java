/*
 * Breaks a widget's picture into one-pixel horizontal strips that slide left or right and drop out
 * at random, driven by paint and update. The constructor sizes the strips from the owner's sprite
 * bounds or icon size and picks a side for each strip. Each paint redraws the whole picture
 * clipped to each visible strip, shifted by the shared offset. update widens the offset until it
 * reaches half the owner's width; active then turns off and painting stops.
 */
import javax.microedition.lcdui.Graphics;

public final class SliceEffect {
    private short rowCount;
    /**
     * Strip height in pixels; rowCount is the owner's height divided by this, so each pixel row is
     * its own strip.
     */
    private byte rowHeight = 1;
    private Widget owner;
    private byte[] sides;
    private boolean[] rowVisible;
    private short offset = 0;
    boolean active;
    public SliceEffect() {
    }

    public SliceEffect(Widget owner) {
        this.owner = owner;
        short[] bounds = null;
        if (this.owner != null) {
            //获取对象边框数据以确定新位置
            if (this.owner.effect != null) {
                bounds = this.owner.effect.getBounds();
            } else if (this.owner.icon != null) {
                bounds = new short[]{0, 0, (short) this.owner.icon.getWidth(), (short) this.owner.icon.getHeight()};
            }
            // Writes the measured size back into the owner, which changes its width and height for
            // other code too.
            if (bounds != null) {
                this.owner.width = bounds[2];
                this.owner.height = bounds[3];
            }
            this.rowCount = (short) (this.owner.height / this.rowHeight);
            this.sides = new byte[this.rowCount];
            this.rowVisible = new boolean[this.rowCount];
            for (short i = 0; i < this.rowCount; i++) {
                this.sides[i] = (byte) UiRenderer.randomInt(0, 1);
                this.rowVisible[i] = true;
            }
            // Stays false when no owner is given, so the no-argument constructor makes an effect
            // that never paints.
            this.active = true;
        }
    }

    public final void paint(Graphics g) {
        if (!this.active) {
            return;
        }
        // The clip is saved because each strip replaces it, and it is restored after the loop.
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        if (GameConfig.debug && this.owner != null) {
            g.setColor(0xFF);
            g.drawRect(this.owner.positionX - this.owner.width / 2, this.owner.positionY - this.owner.height, this.owner.width, this.owner.height);
        }

        for (short i = 0; this.owner != null && this.rowVisible != null && i < this.rowCount; i++) {
            if (this.rowVisible[i]) {
                //对行进行处理，让他另外的附加随机位置和切割效果
                int newPositionY = this.owner.positionY - this.owner.height + i * this.rowHeight;
                if (GameConfig.debug) {
                    g.setColor(0xFF0000);
                    g.drawRect(this.owner.positionX - this.owner.width / 2, newPositionY, this.owner.width, this.rowHeight);
                }
                g.setClip(this.owner.positionX - this.owner.width / 2, newPositionY, this.owner.width, this.rowHeight);
                if (this.owner.effect != null) {
                    if (this.sides[i] == 0) {
                        // Moves the shared sprite, and its position stays shifted after this
                        // paint, so any other drawing of it must set its position again.
                        owner.effect.setPosition(owner.positionX - offset, owner.positionY);
                        owner.effect.paintBody(g);
                    } else if (this.sides[i] == 1) {
                        owner.effect.setPosition(owner.positionX + offset, owner.positionY);
                        owner.effect.paintBody(g);
                    }
                } else {
                    if (this.sides[i] == 0) {
                        g.drawImage(this.owner.icon, this.owner.positionX - this.offset, this.owner.positionY, Graphics.BOTTOM | Graphics.HCENTER);
                    } else if (this.sides[i] == 1) {
                        g.drawImage(this.owner.icon, this.owner.positionX + this.offset, this.owner.positionY, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            }
            // Each visible row hides for good when the random draw is under 16, so strips vanish
            // over successive paints.
            if (this.rowVisible[i] && UiRenderer.randomInt(0, 100) < 16) {
                this.rowVisible[i] = false;
            }
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    public final void update() {
        if (this.owner != null) {
            // The offset grows 2 px per call; for width 40 the effect ends at offset 20, after 10
            // updates.
            this.offset = (short) (this.offset + 2);
            short endOffset = (short) (this.owner.width / 2);
            if (this.offset >= endOffset) {
                this.active = false;
            }
        }
    }
}
