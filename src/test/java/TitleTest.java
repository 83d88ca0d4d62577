import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TitleTest {
    // each item in turn from the one shown, down through the menu
    private static void assertItems(String[] items) throws Exception {
        // The list ends with 新游戏 again: down from the last item wraps to the first.
        for (int i = 0; i < items.length; i++) {
            Phone.shows(items[i]);
            Phone.press(Phone.DOWN);
        }
    }

    // the title menu's item that many down from the one shown
    private static void choose(int down) throws Exception {
        Phone.press(Phone.DOWN, down);
        Phone.press(Phone.FIRE);
    }

    @Test(timeout = 20000)
    public void startShowsTheLogoAsksForMusicAndOpensTheTitleMenu() throws Exception {
        Phone.start();
        Phone.frame();
        // Still the first logo: white at the corner, grey at the centre.
        assertEquals(2, GameCanvas.state);
        assertEquals(0xFFFFFF, Phone.pixel(5, 5));
        assertEquals(0x808080, Phone.pixel(120, 160));
        Phone.logos();
        Phone.frame();
        Phone.shows("是否开启音乐");
        // The left soft key answers yes. Phone.title() presses the right one, so music stays off
        // there.
        Phone.press(Phone.SOFT_LEFT);
        Phone.loaded();
        assertEquals(3, GameCanvas.state);
        assertTrue(GameConfig.playMusic);
        assertEquals("title.mid", Main.currentMusic);
        // no /movie/menu.png: each item is drawn by its name
        assertItems(new String[] {"新游戏", "继续游戏", "游戏帮助", "游戏设置", "关于我们", "退出游戏", "更多游戏", "新游戏"});
    }

    @Test(timeout = 20000)
    public void helpAndAboutPagesTurnAndGoBack() throws Exception {
        Phone.title();
        choose(2);
        Phone.shows("【选择】");
        Phone.press(Phone.DOWN);
        Phone.shows("【商店】");
        // One help page at a time: the next replaces the last.
        assertFalse(Phone.text().indexOf("【选择】") >= 0);
        Phone.press(Phone.UP);
        Phone.shows("【选择】");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.shows("游戏帮助");
        choose(2);
        Phone.shows("一款回合制角色扮演游戏");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.shows("关于我们");
    }

    // music was answered no: the volume shows 0; up plays the title music, down to 0 stops it
    @Test(timeout = 20000)
    public void settingsVolumeTurnsMusicOnAndOffAtZero() throws Exception {
        Phone.title();
        assertFalse(GameConfig.playMusic);
        choose(3);
        Phone.shows("音量：0");
        // Cleared so the next assert shows that the key itself starts the title music.
        Main.currentMusic = null;
        Phone.press(Phone.RIGHT);
        // One step is 5.
        Phone.shows("音量：5");
        assertTrue(GameConfig.playMusic);
        assertEquals("title.mid", Main.currentMusic);
        Phone.press(Phone.LEFT);
        Phone.shows("音量：0");
        assertFalse(GameConfig.playMusic);
        // At 0 the player is let go as well as the flag.
        assertNull(Main.musicPlayer);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.shows("游戏设置");
    }

    @Test(timeout = 20000)
    public void extraEntryAsksThePhoneToOpenItsLinkAndEnds() throws Exception {
        Phone.title();
        Emulator.requested = null;
        Emulator.destroyed = false;
        // Up from the first item wraps to the last, 更多游戏.
        Phone.press(Phone.UP);
        Phone.shows("更多游戏");
        Phone.press(Phone.FIRE);
        assertEquals("http://wap.example.com/", Emulator.requested);
        assertTrue(Emulator.destroyed);
    }

    @Test(timeout = 20000)
    public void exitEndsTheMidlet() throws Exception {
        Phone.title();
        Emulator.requested = null;
        Emulator.destroyed = false;
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.shows("退出游戏");
        Phone.press(Phone.FIRE);
        assertTrue(Emulator.destroyed);
        assertNull(Emulator.requested);
    }

    // the help page, paused by the phone: on resume the paused screen, then a key goes back to the same page
    @Test(timeout = 20000)
    public void pauseShowsThePausedScreenOnResumeAndAKeyReturns() throws Exception {
        Phone.title();
        choose(2);
        // pauseApp suspends the canvas. Phone.startApp() resumes it with the loop thread stopped
        // again.
        Phone.midlet.pauseApp();
        assertTrue(GameCanvas.game.suspended);
        Phone.startApp();
        Phone.frame();
        // State 7 is the paused screen; any key goes back to state 3 on the page that was open.
        assertEquals(7, GameCanvas.state);
        Phone.shows("游戏暂停");
        Phone.press(Phone.DOWN);
        assertEquals(3, GameCanvas.state);
        Phone.shows("【选择】");
    }

    // config.txt with no allowMusic: no sound prompt and no 游戏设置; sms.txt with no addMenu: no extra entry;
    // a key code that key.bin does not name does nothing
    @Test(timeout = 20000)
    public void missingSettingsLeaveOutThePromptAndTheirEntries() throws Exception {
        Phone.start();
        // Changed after start() and before the logos end; with no music allowed the game goes from
        // the logos to state 3 with no prompt.
        GameConfig.allowMusic = false;
        SmsConfig.addMenuText = null;
        Phone.logos();
        Phone.frame();
        assertEquals(3, GameCanvas.state);
        Phone.loaded();
        // An unmapped key leaves the menu on 新游戏.
        Phone.press(-8);
        assertItems(new String[] {"新游戏", "继续游戏", "游戏帮助", "关于我们", "退出游戏", "新游戏"});
    }

    // an image's pixels in the box that differ from white
    private static int changed(Image image, int x, int y, int w, int h) {
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            // Counts pixels that are not white, alpha ignored.
            n += (pixels[i] & 0xFFFFFF) != 0xFFFFFF ? 1 : 0;
        }
        return n;
    }

    // the title's effects: the fire burns from the origin it is given (its sparks rise above row 83); the banner's
    // ripple takes the sine of an angle past 90 degrees from its mirror (by the table's 714 to ten degrees, 7162 is
    // 100.3 degrees and 5691 79.7; 21442 is 300.3 and 4263 59.7)
    @Test(timeout = 20000)
    public void theFireBurnsAtItsOriginAndTheSineMirrorsIntoEachQuadrant() throws Exception {
        Emulator.start();
        FireEffect fire = new FireEffect();
        // At 120,100 the origin sits on the bottom edge of the 240 x 100 image, at its middle.
        fire.setOrigin(120, 100);
        fire.init();
        Image screen = Image.createImage(240, 100);
        Graphics g = screen.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 100);
        for (int i = 0; i < 30; i++) {
            fire.paint(g);
        }
        // Nothing left of the origin in rows 84 to 99, and something to its right.
        assertEquals(0, changed(screen, 0, 84, 120, 16));
        assertTrue(changed(screen, 120, 84, 80, 16) > 0);

        assertEquals(FixedTrig.sinAngle(5691), FixedTrig.sinAngle(7162));
        assertEquals(-FixedTrig.sinAngle(4263), FixedTrig.sinAngle(21442));
    }
}
