/*
 * A map widget for a treasure chest. Its image holds a closed half and an open half side by side,
 * and openState (0 or 1) picks which half paintBody draws. The chest is anchored at its bottom
 * centre, so bounds are offsets up and left from positionX, positionY. A chest whose id is already
 * in GameData.openedChests starts open.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 宝箱：打开后的奖励由 Fortune.handleKey 发放
public final class ChestContents extends Widget {
    // 0 可以打开
    byte lockState;
    // 1 已打开
    byte openState;
    // 宝箱编号，打开后记入 GameData.openedChests
    short chestId;
    int gold;
    // {id, 数量}；装备 {id, 数量[, 精炼]}
    short[][] itemRewards;
    short[][] materialRewards;
    short[][] equipRewards;
    // 打开它前要完成的事件，0 没有
    int lockEvent;
    private short[] bounds;

    // 图片两格并排：关，开
    public ChestContents(Image image, short key) {
        this.icon = image;
        this.chestId = key;
        // Each frame is half the image width, because the closed and open frames sit next to each
        // other.
        this.width = (short) (image.getWidth() / 2);
        this.height = (short) image.getHeight();
        // The box is left −width/2, top −height, width, height, relative to the bottom-centre
        // anchor.
        this.bounds = new short[]{(short) (-this.width / 2), (short) -this.height, this.width, this.height};
        if (TextUtil.containsShort(GameData.openedChests, key)) {
            this.openState = 1;
        }
    }

    public final void paintBody(Graphics g) {
        TextUtil.drawImageRegion(g, this.icon, this.width, this.height, this.openState, this.positionX, this.positionY,
                Graphics.BOTTOM | Graphics.HCENTER, 0);
    }

    public final short[] getBounds() {
        return this.bounds;
    }

    public final short[] getRegion(int type) {
        // Returns the bounds moved to the current position, giving the same absolute box for every
        // type.
        return new short[]{(short) (this.positionX + this.bounds[0]), (short) (this.positionY + this.bounds[1]), this.width, this.height};
    }

    public final void paintOverlay(Graphics g) {
        g.drawRect(this.positionX + this.bounds[0], this.positionY + this.bounds[1], this.width, this.height);
    }
}
