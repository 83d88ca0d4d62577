import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class FireEffect {

    // We will store the fire data here
    private int heat[][];
    // Temporary buffer for rendering the fire in a single
    // operation
    private int pixels[];
    // The size of the "grid" of our fire effect
    private byte gridWidth = 80;
    private byte gridHeight = 75;
    // Colors we use to paint the fire
    private int palette[];
    private byte threshold = 5;
    // The sparks
    private short sparks[][];
    private short sparkCount = 15;
    private short originX, originY;
    // Number of fire copies to render
    private byte copies = 1;

    private byte offsetY = -20; // Offset the origin
    // Height range in which sparks live before being reset
    private byte sparkRange = 60;
    // Generator of pseudo-random numbers
    private static java.util.Random random;

    public FireEffect() {
        if (random == null) {
            random = new java.util.Random();
        }
    }

    // Set the origin for the fire rendering
    public final void setOrigin(int x, int y) {
        originX = (short) x;
        originY = (short) (y - gridHeight);
    }

    // Set the number of fires (copies) to be rendered
    public final void setCopies(int aCopies) {
        this.copies = (byte) aCopies;
    }

    public final void init() {
        heat = new int[gridWidth][gridHeight];
        pixels = new int[gridWidth * gridHeight];
        // Sparks and the palette are built only once; later init calls clear only the heat map.
        // Call setOrigin before the first init so sparks start over the fire.
        if (sparks == null) { // Create the spark array
            sparks = new short[sparkCount][5];
            // Init each spark
            for (int i = 0; i < sparks.length; i++) {
                resetSpark(i);
            }
        }
        if (palette == null) { // Initialize the palette
            // Entries 0 to 9 stay 0, fully transparent, so cold cells draw nothing.
            palette = new int[256];
            // Black to red
            for (int x = 10; x < 45; x++) {
                palette[x] = argb((x - 10) * 5, (x - 10) * 7, 0, 0);
            }
            // Red to yellow
            for (int x = 45; x < 74; x++) {
                palette[x] = argb(x + 170, 255, (x - 43) << 3, 0);
            }
            // Yellow to white
            for (int x = 74; x < 106; x++) {
                palette[x] = argb(245, 255, 255, (x - 74) << 3);
            }

            // White
            for (int x = 106; x < 256; x++) {
                palette[x] = argb(255, 255, 255, 255);
            }
        }
    }

    // Convert the color components into an ARGB value
    private static int argb(int aA, int aR, int aG, int aB) {
        // Adds rather than ORs, so each component must stay within 0 to 255 or it spills into the
        // next.
        return ((aA << 24) + (aR << 16) + (aG << 8) + aB);
    }

    // Generate a random integer number 0 <= x <= max
    private static int randomUpTo(int max) {
        return Math.abs(random.nextInt()) % (max + 1);
    }

    // Generate a random integer number min <= x <= max
    private static int randomBetween(int min, int max) {
        if (max < min) {
            int aux = min;
            min = max;
            max = aux;
        }
        return Math.abs(random.nextInt()) % ((max - min) + 1) + min;
    }

    private void resetSpark(int spark) {
        // x is in screen pixels across all copies, while y is in grid rows; paint adds originY +
        // offsetY to y.
        sparks[spark][0] = (short) randomBetween(originX, originX + gridWidth * copies); // x
        sparks[spark][1] = (short) (gridHeight - randomUpTo(20)); // y
        sparks[spark][2] = 0; // size - color
        sparks[spark][3] = (short) randomBetween(-1, 1); // x step
        // randomUpTo(2) yields 0 to 2, so a third of sparks rise 2 rows per frame and the rest
        // rise 1.
        sparks[spark][4] = (short) ((randomUpTo(2) == 0 ? -2 : -1)); // speed
    }

    // Render the fire
    public final void paint(javax.microedition.lcdui.Graphics g) {
        int average;

        /* Generate bottom line fire seed. */
        for (int x = 0; x < gridWidth; x++) {
            // Seeds span 0 to 255, the full palette index range.
            heat[x][gridHeight - 1] = randomUpTo(palette.length - 1);
        }

        // Loop through every grid cell
        for (int y = 0; y < gridHeight; y++) {
            // Rows run top-down, so each row reads the rows below it from the previous frame. The
            // three rows above the seed row read it before the last row is overwritten. Near the
            // bottom, % wraps reads to the top rows.
            for (int x = 0; x < gridWidth; x++) {
                // Sum the four neighbours below
                average = (heat[(x - 1 + gridWidth) % gridWidth][(y + 1) % gridHeight]
                        + heat[(x + 0) % gridWidth][(y + 2) % gridHeight]
                        + heat[(x + 1) % gridWidth][(y + 1) % gridHeight]
                        + heat[(x + 0) % gridWidth][(y + 3) % gridHeight]);

                // Cool down by the threshold
                if (average > threshold) {
                    // Cooling applies only above the threshold, so values never go negative. Four
                    // neighbours of 200 give (800 - 5) >> 2 = 198, which stays within the palette.
                    average -= threshold;
                }

                // Set the new value in the heat map
                heat[x][y] = average >> 2;

                // The bottom six rows hold seed noise and wrapped values, so they are neither
                // filled nor drawn.
                if (y < gridHeight - 6) { // Don't paint the last lines
                    pixels[x + gridWidth * y] = palette[heat[x][y]];
                }
            }
        }
        // Render the pixels
        for (int i = 0; i < copies; i++) {
            // Every copy draws the same buffer side by side. Skipping six rows puts the lowest
            // drawn row one pixel above the y given to setOrigin, and processAlpha honours the
            // palette alpha.
            g.drawRGB(pixels, 0, gridWidth, originX + i * gridWidth, originY + 6, gridWidth, gridHeight - 6, true);
        }

        // Update the sparks
        for (int spark = 0; spark < sparks.length; spark++) {
            // Reset sparks that rose too high, otherwise pick the look by height
            if (sparks[spark][1] < gridHeight - sparkRange) {
                resetSpark(spark);
            } else if (sparks[spark][1] < gridHeight - 3 * sparkRange / 4) {
                sparks[spark][2] = 3;
            } else if (sparks[spark][1] < gridHeight - 2 * sparkRange / 4) {
                if (randomUpTo(2) != 0) {
                    sparks[spark][2] = 2;
                } else {
                    sparks[spark][2] = 1;
                }
            } else if (sparks[spark][1] < gridHeight - sparkRange / 4) {
                if (randomUpTo(2) == 0) {
                    sparks[spark][2] = 0;
                } else {
                    sparks[spark][2] = 1;
                }
            }
            // Sometimes stop the sideways drift
            if (randomUpTo(7) == 0) {
                // A zero drift stays zero until the spark resets.
                sparks[spark][3] *= randomBetween(0, 1);
            }
            // Move the sparks
            sparks[spark][0] += sparks[spark][3]; // x
            sparks[spark][1] += sparks[spark][4]; // y


            // Paint the spark
            if (sparks[spark][2] == 0) {
                // Draw a star
                g.setColor(0xff9800);
                g.drawLine(sparks[spark][0] + 1, originY + offsetY + sparks[spark][1] + 1, sparks[spark][0] + 1, originY + offsetY + sparks[spark][1] + 1);
                g.setColor(0xff4800);
                g.drawLine(sparks[spark][0] + 1, originY + offsetY + sparks[spark][1], sparks[spark][0] + 1, originY + offsetY + sparks[spark][1]);

                g.drawLine(sparks[spark][0] + 1, originY + offsetY + sparks[spark][1] + 2, sparks[spark][0] + 1, originY + offsetY + sparks[spark][1] + 2);
                g.drawLine(sparks[spark][0], originY + offsetY + sparks[spark][1] + 1, sparks[spark][0], originY + offsetY + sparks[spark][1] + 1);
                g.drawLine(sparks[spark][0] + 2, originY + offsetY + sparks[spark][1] + 1, sparks[spark][0] + 2, originY + offsetY + sparks[spark][1] + 1);

            } else if (sparks[spark][2] == 1) {
                // Build a square
                g.setColor(0xff8000); // Light orange
                g.fillRect(sparks[spark][0], originY + offsetY + sparks[spark][1] + 1, 2, 2);
            } else if (sparks[spark][2] == 2) {
                // Draw a bright dot
                g.setColor(0xff4800); // Darker orange
                g.drawLine(sparks[spark][0] + 1, originY + offsetY + sparks[spark][1] + 1, sparks[spark][0] + 1, originY + offsetY + sparks[spark][1] + 1);
            } else if (sparks[spark][2] == 3) {
                // Draw a dark dot
                g.setColor(0x600000);
                g.drawLine(sparks[spark][0] + 1, originY + offsetY + sparks[spark][1] + 1, sparks[spark][0] + 1, originY + offsetY + sparks[spark][1] + 1);
            }
        }
    }
}
