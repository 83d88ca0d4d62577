import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws an image region as a rippling surface (the sea of the title banner): rows of stripHeight pixels,
// each shifted sideways along a sine wave that moves on by speed at every call.
public final class ImageDrawer {

	private int phase;

	public final void drawRegion(Graphics g, Image image, boolean mirrored, int amplitude, int stripHeight, int speed,
			int srcX, int srcY, int width, int height, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}
		int transform = mirrored ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		for (int row = 0; row < height; row += stripHeight) {
			int angle = FixedTrig.toRadians(FixedTrig.toFixed((this.phase + row * 12) % 360));
			int shift = FixedTrig.fromFixed(amplitude * FixedTrig.sinAngle(angle));
			g.drawRegion(image, srcX, srcY + row, width, Math.min(stripHeight, height - row), transform, x + shift, y + row,
					Graphics.TOP | Graphics.LEFT);
		}
		this.phase = (this.phase + speed * 6) % 360;
	}
}
