/*
 * Checks Sprite and ResourceCache against the shipped animation files: loading an animation with
 * its picture folder, stepping frames, reading boxes and bounds, mirroring, and what a missing
 * file gives. Each test builds its sprites and cache entries directly, with no game loop. colourAt
 * draws one frame of a sprite at 30,15 on a white 60x20 image and samples row 10, so a colour
 * there shows whether that frame drew at the given column. The device must be started first for
 * images to be created.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
    @BeforeClass
    public static void startDevice() throws Exception {
        Emulator.start();
    }

    private static Sprite loading(boolean mirrored) {
        Sprite sprite = new Sprite();
        sprite.mirrored = mirrored;
        // Sequence 0; the position makes the sprite's boxes come back in screen coordinates.
        sprite.loadWithIndex("/av/loading.av", "/av/pics", 0);
        sprite.setPosition(30, 15);
        return sprite;
    }

    // the colour at x, 10 after the sprite's frame is drawn on white
    private static int colourAt(Sprite sprite, int x) {
        Image screen = Image.createImage(60, 20);
        Graphics g = screen.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 60, 20);
        sprite.paintBody(g);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x, 10, 1, 1);
        // The alpha byte is masked off, so the result compares with plain RGB values.
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void loadingAnimationIsCachedAndStepsThroughItsFramesThenWraps() {
        AnimationData2 entry = ResourceCache.getEntry("/av/loading.av", "/av/pics", null, null, null, null, -1, false, false, 0);
        // Identical arguments return the same cached entry object.
        assertSame(entry, ResourceCache.getEntry("/av/loading.av", "/av/pics", null, null, null, null, -1, false, false, 0));
        assertEquals(1, entry.getSequenceCount());
        assertArrayEquals(new short[] {-20, -8, 40, 8}, entry.getBounds());

        Sprite sprite = loading(false);
        assertEquals(3, sprite.getCurrentFrameCount());
        assertEquals(0xFFFFFF, colourAt(sprite, 44));
        // Three steps without wrapping end on frame 2, the last of the three, rather than going
        // round to 0.
        sprite.nextFrame(false);
        sprite.nextFrame(false);
        sprite.nextFrame(false);
        assertEquals(2, sprite.getFrame());
        assertEquals(0xF0C000, colourAt(sprite, 44));
        // With wrapping, one step from the last frame goes back to 0.
        sprite.nextFrame(true);
        assertEquals(0, sprite.getFrame());
    }

    @Test
    public void boxesAndPicturesFollowTheFrameAndTurnWhenMirrored() {
        Sprite sprite = loading(false);
        assertArrayEquals(new short[] {10, 7, 8, 8}, sprite.getRegion(2));
        // Frame 0 has a type 2 box but no type 1 box.
        assertNull(sprite.getRegion(1));
        sprite.setFrame(1);
        assertArrayEquals(new short[] {10, 7, 24, 8}, sprite.getRegion(2));

        Sprite mirrored = loading(true);
        // Mirroring turns the box around x = 30: 2 x 30 - 10 - 8 = 42.
        assertArrayEquals(new short[] {42, 7, 8, 8}, mirrored.getRegion(2));
        // The bounds run from -20 to +20 around the origin, so mirroring leaves them as they are.
        assertArrayEquals(new short[] {-20, -8, 40, 8}, mirrored.getBounds());
        assertEquals(0xF0C000, colourAt(mirrored, 44));
        assertEquals(0xFFFFFF, colourAt(mirrored, 12));
    }

    // jianta.av: sequences 0-4 have a body box (type 2), sequence 5 has none
    @Test
    public void aSequencesBoxesAreThoseOfThatSequence() {
        Sprite tower = new Sprite();
        tower.loadWithIndex("/role/jianta.av", "/role/pics", 0);
        tower.setPosition(100, 100);
        // At 100,100 the body box of sequence 4 covers 60..140 across and 40..120 down.
        assertArrayEquals(new short[] {60, 40, 80, 80}, tower.getBoxesForSequence(4, 2));
        assertNull(tower.getBoxesForSequence(5, 2));
        assertArrayEquals(new short[] {84, 92, 32, 8}, tower.getBoxesForSequence(5, 1));
    }

    @Test
    public void missingAnimationGivesAnEmptyUncachedEntry() {
        AnimationData2 entry = ResourceCache.getEntry("/av/none.av", "/av/pics", null, null, null, null, -1, false, false, 0);
        assertNotNull(entry);
        // A missing file is never cached: each call makes a new empty entry.
        assertNotSame(entry, ResourceCache.getEntry("/av/none.av", "/av/pics", null, null, null, null, -1, false, false, 0));
        Sprite sprite = new Sprite();
        sprite.loadWithIndex("/av/none.av", "/av/pics", 0);
        assertEquals(0, sprite.getSequenceCount());
        assertNull(sprite.getBounds());
        assertNull(sprite.getRegion(1));
        // On an empty sprite, stepping and painting do nothing and throw nothing; the image stays
        // white.
        sprite.nextFrame(true);
        assertEquals(0xFFFFFF, colourAt(sprite, 30));
    }
}
