/*
 * Scatters rain drops across a rectangle and, on each draw call, moves every drop by a fixed
 * velocity, wraps it around the rectangle's edges and draws it as a short slanted line. init must
 * run before draw shows anything, because draw does nothing while positions is still null.
 * Positions and colors are shared between the two methods: drop k uses positions[2k] and
 * positions[2k+1] as x and y, and colors[k] as its line color.
 */
import javax.microedition.lcdui.Graphics;

// 下雨效果
public final class RainEffect {
    private byte speedX;
    private byte speedY;
    private byte defaultSpeedX = -5;
    private byte defaultSpeedY = 15;
    private int[] colors;
    private short[] positions;
    private short minX;
    private short minY;
    private short maxX;
    private short maxY;

    public RainEffect() {
        this.speedX = defaultSpeedX;
        this.speedY = defaultSpeedY;
    }

    /**
     * zoneWidth and zoneHeight are not read; width and height must be nonzero because they are
     * used as modulus divisors, and count drops need count*2 shorts for their x,y pairs.
     */
    public final void init(final int zoneWidth, final int zoneHeight, final int width, final int height, final int count) {
        this.minX = 0;
        this.minY = 0;
        this.maxX = (short) width;
        this.maxY = (short) height;
        this.positions = new short[count << 1];
        this.colors = new int[count];
        for (short i = 0; i < this.positions.length - 1; i += 2) {
            this.positions[i] = (short) Math.abs(GameCanvas.random.nextInt() % width);
            this.positions[i + 1] = (short) Math.abs(GameCanvas.random.nextInt() % height);
            // Each drop gets one of two colors, picked by a random coin flip, stored at
            // colors[i/2] so it lines up with the pair starting at i.
            if (i % 2 == 0) {
                if (Math.abs(GameCanvas.random.nextInt() % 2) == 0) {
                    this.colors[i / 2] = 10066329;
                } else {
                    this.colors[i / 2] = 13421772;
                }
            }
        }
    }

    // 移动并绘制雨线
    public final void draw(final Graphics graphics) {
        graphics.setColor(10066329);
        for (short i = 0; this.positions != null && i < this.positions.length - 1; i += 2) {
            if (i % 2 == 0) {
                graphics.setColor(this.colors[i / 2]);
            }
            // With the default speed of -5 and 15, a drop at (100, 50) moves to (95, 65) each
            // frame; leaving one side of the box puts it back on the opposite side.
            this.positions[i] += this.speedX;
            this.positions[i + 1] += this.speedY;
            if (this.positions[i] > this.maxX) {
                this.positions[i] = this.minX;
            }
            if (this.positions[i] < this.minX) {
                this.positions[i] = this.maxX;
            }
            if (this.positions[i + 1] > this.maxY) {
                this.positions[i + 1] = this.minY;
            }
            if (this.positions[i + 1] < this.minY) {
                this.positions[i + 1] = this.maxY;
            }
            // The line's length and slant come from the default speed, so the streak points along
            // the direction of motion.
            graphics.drawLine(this.positions[i], this.positions[i + 1], this.positions[i] + this.defaultSpeedX, this.positions[i + 1] + this.defaultSpeedY);
        }
    }
}
