/*
 * Draws black screen transitions in one of five styles, one animation step per paint call.
 * setStyle should come before startIn or startOut, because those pick the starting offset from the
 * current mode. Each paint draws the current frame and moves offset toward its end value.
 * isAnimating stays true until that end is reached. When an exit finishes, paint calls
 * GameCanvas.game.scene.onTransitionDone(); when an entry finishes, it only clears the flag.
 */
import javax.microedition.lcdui.Graphics;

public final class TransitionEffect {

    // Style types
    private byte mode;
    private static byte STYLE_BARS = 0;
    private static byte STYLE_SQUARES = 1;
    private static byte STYLE_COLUMNS = 2;
    private static byte STYLE_STRIPS = 3;
    /**
     * Any mode value other than 0 to 3 falls through to the no-drawing branch of paint, not just
     * this one.
     */
    static byte STYLE_WIPE = 4;

    private boolean entering;
    private boolean exiting;

    /**
     * Per-style progress: bar position in pixels, square side, or column and strip growth, changed
     * by a fixed step on each paint.
     */
    private int offset;
    private int cellSize = 30;

    // Set the style of the transition
    public final void setStyle(int style) {
        mode = (byte) style;
    }

    public final void startIn() {
        entering = true;
        exiting = false;
        // Only bars and squares reset offset here; columns and strips reuse the offset left
        // behind, which their exit branches set back to 0 on completion.
        if (mode == STYLE_BARS) {
            offset = 0;
        } else if (mode == STYLE_SQUARES) {
            offset = cellSize;
        }
    }

    // Start exiting
    public final void startOut() {
        entering = false;
        exiting = true;
        if (mode == STYLE_BARS) {
            // Bars start a full screen width to the left and slide right until they cover the
            // screen.
            offset = -GameCanvas.game.getWidth();
        } else {
            offset = 0;
        }
    }

    // Return true if the transition is currently animating
    public final boolean isAnimating() {
        if (entering || exiting) {
            return true;
        }
        return false;
    }

    public final void paint(javax.microedition.lcdui.Graphics g) {
        g.setColor(0x000000);
        if (mode == STYLE_BARS) { // Render the "bars" style
            if (entering) {
                g.fillRect(offset, 0, 4, GameCanvas.game.getHeight());
                g.fillRect(offset + 20, 0, 8, GameCanvas.game.getHeight());
                g.fillRect(offset + 40, 0, 12, GameCanvas.game.getHeight());
                g.fillRect(offset + 60, 0, 16, GameCanvas.game.getHeight());
                // The solid block trails the four widening bars, so it uncovers the screen as
                // offset moves right; the entry ends once offset passes the width.
                g.fillRect(offset + 80, 0, GameCanvas.game.getWidth(), GameCanvas.game.getHeight());
                offset += 20;
                if (offset > GameCanvas.game.getWidth()) {
                    entering = false;
                }
            } else if (exiting) {
                // The check comes before drawing, so the finishing frame at offset 0 still covers
                // the whole screen while the callback fires.
                if (offset >= 0) { // The effect is done
                    exiting = false;
                    GameCanvas.game.scene.onTransitionDone();
                }
                g.fillRect(offset, 0, 4, GameCanvas.game.getHeight());
                g.fillRect(offset + 20, 0, 8, GameCanvas.game.getHeight());
                g.fillRect(offset + 40, 0, 12, GameCanvas.game.getHeight());
                g.fillRect(offset + 60, 0, 16, GameCanvas.game.getHeight());
                // Solid block from offset to offset plus width, with the bars mirrored past its
                // right edge.
                g.fillRect(offset, 0, GameCanvas.game.getWidth(), GameCanvas.game.getHeight());
                g.fillRect(offset + GameCanvas.game.getWidth() + 20 - 16, 0, 16, GameCanvas.game.getHeight());
                g.fillRect(offset + GameCanvas.game.getWidth() + 40 - 12, 0, 12, GameCanvas.game.getHeight());
                g.fillRect(offset + GameCanvas.game.getWidth() + 60 - 8, 0, 8, GameCanvas.game.getHeight());
                g.fillRect(offset + GameCanvas.game.getWidth() + 80 - 4, 0, 4, GameCanvas.game.getHeight());
                // Clamps the last step so offset lands exactly on 0: with width 250 it goes -250,
                // -230, ..., -10, then 0 instead of 10.
                if (offset + 20 > 0) {
                    offset = 0;
                } else {
                    offset += 20;
                }
            }
        } else if (mode == STYLE_SQUARES) { // Paint the "squares" style
            // One extra row and column so partial cells at the right and bottom edges are covered;
            // the count is narrowed to a byte.
            byte numCols = (byte) (GameCanvas.game.screenWidth / cellSize + 1);
            byte numRows = (byte) (GameCanvas.game.screenHeight / cellSize + 1);
            if (entering) {
                for (int j = 0; j < numCols; j++) {
                    for (int k = 0; k < numRows; k++) {
                        g.fillRect(j * cellSize, k * cellSize, offset, offset);
                    }
                }
                // Squares shrink 30, 27, ..., 0; after the size-0 frame offset is -3 and the entry
                // ends.
                offset -= 3;
                if (offset < 0) { // Done animating
                    entering = false;
                }
            } else if (exiting) {
                for (int j = 0; j < numCols; j++) {
                    for (int k = 0; k < numRows; k++) {
                        g.fillRect(j * cellSize, k * cellSize, offset, offset);
                    }
                }
                offset += 3;
                // Squares grow 0, 3, ..., 30; after drawing 30 offset becomes 33 and the exit
                // ends.
                if (offset > cellSize) { // Reached the end of the animation
                    exiting = false;
                    offset = 0;
                    GameCanvas.game.scene.onTransitionDone();
                }
            }
        } else if (mode == STYLE_COLUMNS) {
            // Ceiling of width over cellSize, so a partial last column is included.
            int numCols = GameCanvas.game.screenWidth / cellSize;
            if (GameCanvas.game.screenWidth % cellSize != 0) {
                numCols++;
            }
            if (entering) {
                for (int j = 0; j < numCols; j++) {
                    g.fillRect(j * cellSize, 0, cellSize - offset, GameCanvas.game.screenHeight);
                }
                offset += 3;
                // Runs to offset 36, two steps past cellSize; widths at or below zero draw
                // nothing.
                if (offset >= cellSize + 6) { // Done animating
                    entering = false;
                }
            } else if (exiting) {
                for (int j = 0; j < numCols; j++) {
                    g.fillRect(j * cellSize, 0, offset, GameCanvas.game.screenHeight);
                }
                offset += 3;
                if (offset >= cellSize + 6) { // Reached end of transition
                    exiting = false;
                    offset = 0;
                    GameCanvas.game.scene.onTransitionDone();
                }
            }
        } else if (mode == STYLE_STRIPS) {
            if (entering) {
                int numRows = GameCanvas.game.screenHeight / 8;
                for (int j = 0; j < numRows; j++) {
                    // Strip j sits 8 pixels above strip j-1 counting up from the bottom, and its
                    // height is reduced by j, so upper strips empty first.
                    g.setClip(0, (numRows - 1 - j) << 3, GameCanvas.game.screenWidth, cellSize - offset - j);
                    g.fillRect(0, (numRows - 1 - j) << 3, GameCanvas.game.screenWidth, cellSize - offset - j);
                }
                offset += 3;
                if (offset >= cellSize + 6) { // Done animating
                    entering = false;
                }
            } else if (exiting) {
                int numRows = GameCanvas.game.screenHeight / 8;
                for (int j = 0; j < numRows; j++) {
                    // Strip j lags j pixels behind the one above it, so strips fill from the top
                    // down; a negative height draws nothing.
                    g.setClip(0, j << 3, GameCanvas.game.screenWidth, (offset - j));
                    g.fillRect(0, j << 3, GameCanvas.game.screenWidth, (offset - j));
                }
                offset += 3;
                if (offset >= cellSize + 6) { // Reached end of transition
                    exiting = false;
                    offset = 0;
                    GameCanvas.game.scene.onTransitionDone();
                }
            }
        } else { // The wipe style has no drawing: it ends at once
            entering = false;
            if (exiting) {
                exiting = false;
                GameCanvas.game.scene.onTransitionDone();
            }
        }
    }
}
