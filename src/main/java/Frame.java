import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 地图物件：一张图或一个动画，TileMap 把它画在每个摆放点上。摆放点是它底边的中点。
// Its tags (from the map file) are its boxes, 5 shorts each: type (1 collision, 2 occlusion), x, y, w, h,
// relative to the placement point.
public final class Frame {
    private Image image;
    private Sprite sprite;
    private short[] tags;
    short[] bounds;
    /**
     * The sprite steps at most once per screen frame, however many placements draw it.
     */
    private int drawnFrame = -1;    // the screen frame the sprite last moved on, so that its placements share one step

    public Frame(Image image, short[] tags) {
        this.image = image;
        this.tags = tags;
        if (image != null) {
            // The box puts the placement point at the image's bottom centre.
            this.bounds = new short[]{(short) (-image.getWidth() / 2), (short) -image.getHeight(),
                    (short) image.getWidth(), (short) image.getHeight()};
        }
    }

    public Frame(Sprite sprite, short[] tags) {
        this.sprite = sprite;
        this.tags = tags;
        this.bounds = sprite.getBounds();
    }

    // Boxes of one type at a placement: x, y, w, h each; null when there are none
    public final short[] getBoxes(int x, int y, int type) {
        return AnimationData2.placeBoxes(this.tags, x, y, type, false);
    }

    public final void draw(Graphics g, int x, int y) {
        if (this.image != null) {
            g.drawImage(this.image, x + this.bounds[0], y + this.bounds[1], Graphics.TOP | Graphics.LEFT);
        } else if (this.sprite != null) {
            // One sprite serves every placement, so it is moved before each paint.
            this.sprite.setPosition(x, y);
            this.sprite.paintBody(g);
            if (this.drawnFrame != GameCanvas.game.frameCount) {
                this.drawnFrame = GameCanvas.game.frameCount;
                this.sprite.nextFrame(true);
            }
        }
    }

    public final void drawOverlay(Graphics g, int x, int y) {
        // i + 4 < length skips a trailing incomplete box.
        for (int i = 0; this.tags != null && i + 4 < this.tags.length; i += 5) {
            // Collision boxes are red, occlusion boxes blue, and any other type magenta.
            g.setColor(this.tags[i] == 1 ? 0xFF0000 : this.tags[i] == 2 ? 0xFF : 0xFF00FF);
            g.drawRect(x + this.tags[i + 1], y + this.tags[i + 2], this.tags[i + 3], this.tags[i + 4]);
        }
    }
}
