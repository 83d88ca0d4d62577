/*
 * Draws a Sprite pinned above another widget on each paint and steps it through its frames. At the
 * last frame it either replays from frame 0 while a negative counter remains, or marks this widget
 * selected in the scene's emotions list and advances the scene script.
 */
import javax.microedition.lcdui.Graphics;

public final class AttachedSprite extends Widget {
    Widget target;
    private short timer;

    public AttachedSprite(Widget creature, Sprite animationEffect) {
        this.target = creature;
        this.effect = animationEffect;
    }

    public final short[] getRegion(int i) {
        return null;
    }

    public final void paintBody(Graphics g) {
        // The anchor is 6 px right of the target's x and 6 px below its top edge; a target at
        // (50,120) with bodyHeight 40 gives (56,86).
        short finalPosX = (short) (this.target.positionX + 6);
        short finalPosY = (short) (this.target.positionY - this.target.bodyHeight + 6);

        this.effect.setPosition(finalPosX, finalPosY);
        this.effect.paintBody(g);

        if (this.effect.getFrame() < this.effect.getCurrentFrameCount() - 1) {
            this.effect.nextFrame(false);
        } else {
            // A negative timer counts the remaining replays: -2 gives two more passes before the
            // callback branch.
            if (this.timer < 0) {
                //计时未结束，从第0帧重播
                this.timer = (short) (this.timer + 1);
                this.effect.setFrame(0);
            } else {
                short idx = 0;
                // Each match marks the item selected and calls advanceScript(2); the effect stays
                // on its last frame, so this branch runs again on each later paint.
                while (GameCanvas.game.scene.emotions != null && GameCanvas.game.scene.emotions.items != null && idx < GameCanvas.game.scene.emotions.items.length) {
                    if (GameCanvas.game.scene.emotions.items[idx] == this) {
                        //检查是否找到了所需的对象
                        GameCanvas.game.scene.emotions.items[idx].selected = true;
                        GameCanvas.game.scene.script.advanceScript(2);
                        //我们发起需要的回调
                    }
                    idx = (short) (idx + 1);
                }
            }
        }
    }

    public final void paintOverlay(Graphics g) {
    }

    public final short[] getBounds() {
        return null;
    }
}
