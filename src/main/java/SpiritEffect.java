/*
 * Animates a lasting set of light points inside a rectangle. drawGlow scatters count random points
 * on first use, moves each point on every call, and respawns points that leave at the entry edge.
 * It also cycles a brightness phase that picks each point's size and colour. The points are static
 * and shared by both types; reset discards them so that the next call scatters afresh.
 */
import javax.microedition.lcdui.Graphics;

// 光点特效：圣魂的闪光（type 0，向上飘）与剧情画面的飘尘（type 1，向下落）
public final class SpiritEffect {
    // 每个光点：x, y（相对区域左上角），亮度阶段
    private static short[][] points;

    static void reset() {
        points = null;
    }

    static void drawGlow(Graphics g, int x, int y, int w, int h, int count, int type, int speed) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // The points are rebuilt only when count changes; a new w or h keeps the old points until
        // they leave the area.
        if (points == null || points.length != count) {
            points = new short[count][3];
            for (int i = 0; i < count; i++) {
                points[i][0] = (short) (Math.abs(GameCanvas.random.nextInt()) % w);
                points[i][1] = (short) (Math.abs(GameCanvas.random.nextInt()) % h);
                points[i][2] = (short) (Math.abs(GameCanvas.random.nextInt()) % 8);
            }
        }
        int step = speed + 1;
        for (int i = 0; i < count; i++) {
            short[] p = points[i];
            if (type == 0) {
                p[1] -= step;
            } else {
                p[1] += step;
                // The phase advances every frame, so its parity flips and the point zigzags by one
                // pixel.
                p[0] += (p[2] & 1) == 0 ? 1 : -1;
            }
            if (p[1] < 0 || p[1] >= h || p[0] < 0 || p[0] >= w) {
                p[0] = (short) (Math.abs(GameCanvas.random.nextInt()) % w);
                p[1] = (short) (type == 0 ? h - 1 : 0);
            }
            p[2] = (short) ((p[2] + 1) % 8);
            // Phases 0 to 3 draw 1-pixel dots and phases 4 to 7 draw 2-pixel dots, so each point
            // pulses over 8 frames.
            int size = p[2] < 4 ? 1 : 2;
            if (type == 0) {
                g.setColor(p[2] < 4 ? 0xFFF8C0 : 0xFFE060);
            } else {
                g.setColor(p[2] < 4 ? 0x808080 : 0xC0C0C0);
            }
            g.fillRect(x + p[0], y + p[1], size, size);
        }
    }
}
