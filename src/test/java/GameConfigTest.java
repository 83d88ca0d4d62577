/*
 * Starts the emulator once, then loads the shipped configuration and checks both the config fields
 * it sets and the key tables it fills, including how raw key codes translate into game keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameConfigTest {
    @BeforeClass
    public static void startDevice() throws Exception {
        // Runs once, before any of the class's tests, so the device is up when loadConfig is
        // called.
        Emulator.start();
    }

    @Test
    public void loadConfigPutsShippedConfigAndKeysInPlace() {
        // these must come back from key.bin
        KeyMap.upKeys = KeyMap.downKeys = KeyMap.softLeftKeys = KeyMap.poundKeys = null;
        // Ten null rows, one per digit, so row 5 below holds data only if loadConfig writes it.
        KeyMap.digitKeys = new short[10][];

        GameConfig.loadConfig();

        assertEquals(3, GameConfig.rmsCount);
        assertTrue(GameConfig.allowMusic);
        assertTrue(GameConfig.playMusic);
        assertEquals(3, GameConfig.pansShowType);
        assertArrayEquals(new short[] {240, 320}, GameConfig.screenSize);
        assertEquals(" ", GameConfig.model);
        assertArrayEquals(new String[] {"/sys/logo.png"}, GameConfig.logo);
        assertArrayEquals(new short[] {-1}, KeyMap.upKeys);
        assertArrayEquals(new short[] {-2}, KeyMap.downKeys);
        assertArrayEquals(new short[] {35}, KeyMap.poundKeys);
        assertArrayEquals(new short[] {-6}, KeyMap.softLeftKeys);
        assertArrayEquals(new short[] {53}, KeyMap.digitKeys[5]);
        // Both -5 and 53 map to game key 8, so one game key can answer to several raw codes.
        assertEquals(8, KeyMap.toGameKey(-5));
        assertEquals(KeyMap.SOFT_LEFT_CODE, KeyMap.toGameKey(-6));
        assertEquals(8, KeyMap.toGameKey(53));
    }
}
