import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

import org.junit.Assert;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

// The game as MicroEmulator starts it (Main, then startApp), played by a test: the loop thread is stopped, and the
// test presses the phone's keys (raw key codes through the canvas) and runs the canvas's frames itself
final class Phone {
    // MicroEmulator's key codes, as key.bin maps them
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static Main midlet;
    /**
     * The off-screen image is the phone's 240 x 320 screen; pixel() and drawn() read from it.
     */
    private static final J2SEMutableImage image = new J2SEMutableImage(240, 320);
    private static final StringBuffer drawn = new StringBuffer();
    private static Graphics screen;
    private static Method tick;
    private static Field loop;
    private static Field menuLoading;

    static void start() throws Exception {
        Emulator.start();
        // Built only once, since start() runs again for every test. Each call still makes a new
        // Main.
        if (screen == null) {
            Graphics2D g = (Graphics2D) image.getImage().getGraphics();
            g.setClip(0, 0, 240, 320);
            // Every string painted is also recorded, so shows() checks the words on screen rather
            // than pixels.
            screen = new J2SEDisplayGraphics(g, image) {
                public void drawString(String s, int x, int y, int anchor) {
                    drawn.append(s).append('\n');
                    super.drawString(s, x, y, anchor);
                }
            };
            // tick is private. Calling it by reflection runs one pass of the loop with no loop
            // thread running.
            tick = GameCanvas.class.getDeclaredMethod("tick");
            tick.setAccessible(true);
            loop = GameCanvas.class.getDeclaredField("loopThread");
            loop.setAccessible(true);
            menuLoading = MenuScreen.class.getDeclaredField("loadingScreen");
            menuLoading.setAccessible(true);
        }
        midlet = new Main();
        startApp();
    }

    // the phone resumes the MIDlet (or starts it); the loop thread this starts is stopped again
    static void startApp() throws Exception {
        midlet.startApp();
        // The thread is read before release() so it can be joined afterwards. join blocks until it
        // ends, so its passes never overlap the test's frames.
        Thread thread = (Thread) loop.get(GameCanvas.game);
        GameCanvas.game.release();
        if (thread != null) {
            thread.join();
        }
    }

    // start, the logo slides (timed), no music, the title menu loaded
    static void title() throws Exception {
        start();
        logos();
        press(SOFT_RIGHT);
        loaded();
    }

    // frames till the logo slides (timed) are over
    static void logos() throws Exception {
        // State 2 is the logo slides. They are timed, so real time has to pass between frames or
        // the loop never ends.
        while (GameCanvas.state == 2) {
            frame();
            Thread.sleep(20);
        }
    }

    // every roll of the game's dice comes out n
    static void rig(final int n) {
        GameCanvas.random = new Random() {
            public int nextInt() {
                return n;
            }
        };
    }

    // one pass of the loop: the tick (keys, the world) and the paint
    static void frame() throws Exception {
        // A suspended canvas neither ticks nor paints, so frames during a pause change nothing.
        if (!GameCanvas.game.suspended) {
            tick.invoke(GameCanvas.game);
            // Cleared just before the paint, so text() holds only this frame's strings.
            drawn.setLength(0);
            // Back to the origin, since a paint may leave the shared Graphics translated and the
            // next paint would be shifted.
            screen.translate(-screen.getTranslateX(), -screen.getTranslateY());
            GameCanvas.game.paint(screen);
        }
    }

    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    static void press(int keyCode) throws Exception {
        hold(keyCode, 1);
    }

    static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /**
     * The key is down for exactly that many ticks. press() is one tick: pressed, one frame,
     * released.
     */
    static void hold(int keyCode, int frames) throws Exception {
        GameCanvas.game.keyPressed(keyCode);
        frames(frames);
        GameCanvas.game.keyReleased(keyCode);
    }

    // waits till the loading screen's thread (title menu or world) is done, then a frame
    static void loaded() throws Exception {
        // && binds tighter than ||: wait while the world's splash is up, or while a menu exists
        // and its loading screen is set. No frame runs while the loading thread works.
        while (GameCanvas.game.splash != null || GameCanvas.game.menu != null && menuLoading.get(GameCanvas.game.menu) != null) {
            Thread.sleep(1);
        }
        frame();
    }

    // the strings drawn by the last frame, one a line
    static String text() {
        return drawn.toString();
    }

    // the last frame drew the text
    static void shows(String text) {
        Assert.assertTrue(text(), text().indexOf(text) >= 0);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    // the last frame shows the colour somewhere
    static boolean drawn(int colour) {
        return drawn(colour, 240);
    }

    // the last frame shows the colour in the screen's left width pixels
    static boolean drawn(int colour, int width) {
        // Scans column by column and stops at the first match. width must not exceed 240.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < 320; y++) {
                if (pixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }
}
