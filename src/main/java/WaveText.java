/*
 * Animates a short string one character at a time, drawing each character either from a row of
 * glyph cells in an image or with the font, and stops itself once the motion has settled. In mode
 * 0 the characters bounce up and back down in turn; in mode 1 they sit on a circle that shrinks
 * while it rotates. In mode 1, setImage must be called before draw, because it fills in the
 * starting offsets and angles. draw is called once per frame, moves the animation forward, and
 * stops drawing once running becomes false.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 波浪字效果，可用图片字或字体绘制
public final class WaveText {
	boolean running = true;
	private byte mode; //波浪字的类型,0表示行波,1为放射波
	private short x;
	private short y;
	private short[] offsetX;
	private short[] offsetY;
	private short[] angles;
	private byte radius = 30;
	private short angleOffset;	
	private boolean[] up;
	private byte frame;
	private String text;
	private Image image;
	private short cellWidth;
	private short cellHeight;
	private short cellGap;
	private int fontColor;
	private int bgColor;
	private byte lifetime = 10;

	public WaveText(String text, int x, int y, int mode) {
		this.text = text;
		this.x=(short)x;
		this.y=(short)y;
		frame = 0;
		this.offsetY = new short[this.text.length()];
		this.mode = (byte) mode;
		if (this.mode == 1) {
			this.offsetX = new short[this.text.length()];
			this.angles = new short[this.text.length()];
		} else {
			this.up = new boolean[this.text.length()];
			for (byte i = 0; i < this.up.length; i++) {
				this.up[i] = true;
			}
		}
	}

	public final void setImage(Image image, int cellWidth, int cellHeight,
			int cellGap) {
		this.image = image;
		this.cellWidth = (short) cellWidth;
		this.cellHeight = (short) cellHeight;
		this.cellGap = (short) cellGap;
		if (this.mode == 1) {
			// The step spreads the characters evenly around the circle: with 4 characters it is
			// 90, so their angles are 90, 180, 270 and 360.
			short step = (short) (360 / this.text.length());
			short[] point = null;
			short angle=0;
			for (byte i = 0; i < this.text.length(); i++) {
				point = UiRenderer.computeOffsetPoint(this.radius, angle+step);
				this.offsetX[i] = point[0];
				this.offsetY[i] = point[1];
				this.angles[i] = (short) (angle + step);
				angle = (short) (angle + step);
		if (angle>360){
			angle-=360;
		}
			}

		}
	}

	public final void setColors(int fontColor, int bgColor) {
		this.fontColor = fontColor;
		this.bgColor = bgColor;
	}

	public final void draw(Graphics g, int anchor) {
		if (!this.running) {
			return;
			
		}
		boolean over = false;
		short totalWidth;
		if (this.image != null) {
			totalWidth = (short) (this.text.length() * this.cellWidth + (this.text
					.length() - 1)
					* this.cellGap);
		} else {
			totalWidth = (short) TextUtil.font.stringWidth(this.text);
		}
		// The cell pitch is stored as a byte, so cellWidth plus cellGap must fit in that range.
		final byte cellInterval = (byte) (this.cellWidth + this.cellGap);
		final short startX = (short) (this.x - (short) (totalWidth >> 1));
		if (this.mode == 0) {
			for (byte i = 0; i < this.text.length(); i++) {
				// Character i starts moving only once frame reaches i, which staggers the wave.
				// Each offset rises 4 per frame to a cap of 12 (4, 8, 12), then falls 4 per frame
				// back to 0 (8, 4, 0).
				if (i <= this.frame) {
					if (this.up[i]) {
						
						this.offsetY[i]+=4;
						if (this.offsetY[i] >= 12) {
							this.offsetY[i] = 12;
							this.up[i] = false;
						}
					} else {
						this.offsetY[i]-=4;
	
						if (this.offsetY[i] <= 0) {
							this.offsetY[i] = 0;
						}
					}
				}
				drawChar(g, (byte) i, startX + i * cellInterval,
						this.y - this.offsetY[i], Graphics.BOTTOM | Graphics.HCENTER);
				// Each pass overwrites over, so only the last character decides it; because that
				// character starts last, it also finishes last.
				over = !(this.up[i]) && this.offsetY[i] == 0;
				
			}
			this.frame++;
		} else if (this.mode == 1) {
			short[] point = null;
			for (byte i = 0; i < this.text.length(); i++) {
				point = UiRenderer.computeOffsetPoint(this.radius, this.angles[i]+this.angleOffset);
				this.offsetX[i] = point[0];
				this.offsetY[i] = point[1];
				
				drawChar(g, (byte) i, startX + this.offsetX[i] + i
						* cellInterval, this.y + this.offsetY[i],
						Graphics.BOTTOM | Graphics.HCENTER);
			}
			// The radius starts at 30 and drops 3 per frame, reaching 0 after 10 frames. Meanwhile
			// the rotation grows 9 per frame until it reaches the larger of 90 and 360/length.
			if (this.radius <= 0) {
				over = true;
			} else {
				short maxOffset=(short) (360 / this.text.length());
				if (maxOffset<90){
					maxOffset=90;
				}
				this.radius -= 3;
				if (this.angleOffset < maxOffset) {
					this.angleOffset += 9;
				}
			}
		}
		// After the motion ends, lifetime drops only on even frame counts, so its starting value
		// of 10 keeps the settled text visible for about 20 more frames.
		if (over) {
			if (lifetime <= 0) {
				running = false;
				return;
			} else if (GameCanvas.game.frameCount % 2 == 0) {
				lifetime--;
			}
		}
	}

	/**
	 * index is the character minus '0'. With an image, digits use cells 0 to 9, '-' (index -3)
	 * uses cell 10 and '+' (index -5) uses cell 11, and any other character uses the cell at its
	 * own position. With the font, x is shifted by the width of the preceding substring; on the
	 * X800 model it is instead shifted by 7 per position for digits and signs, or by charWidth per
	 * position otherwise.
	 */
	private void drawChar(Graphics g, int pos, int x, int y, int anchor) {
		final char ch;
		final byte index = (byte) ((ch = this.text.charAt(pos)) - 48);
		if (image != null) {
			if (index >= 0 && index <= 9) {				
				TextUtil.drawImageRegion(g, image, cellWidth, cellHeight, index, x, y, anchor,0);
			} else if (index == -3) {
				TextUtil.drawImageRegion(g, image, cellWidth, cellHeight, 10, x, y, anchor,0);
				}else if (index == -5) {
				TextUtil.drawImageRegion(g, image, cellWidth, cellHeight, 11, x,y, anchor,0);
			} else {
					TextUtil.drawImageRegion(g, image, cellWidth, cellHeight, pos, x, y, anchor,0);
				}
			} 
		else {
			short length = (short) TextUtil.font.stringWidth(this.text.substring(0,
						pos));
			if (GameConfig.model.equals("X800")) {
				if ((index >= 0 && index <= 9) || index == -3 || index == -5) {
					length = (short) (7 * pos);
				}				
				 else {
					length = (short) (pos * UiRenderer.charWidth);
				}
			}
			TextUtil
						.drawOutlinedText(g, String.valueOf(ch), x
								+ length, y, fontColor,
								bgColor, anchor);
		}
	}

	public final void setPosition(int x, int y) {
		this.x=(short)x;
		this.y=(short)y;
	}

}
