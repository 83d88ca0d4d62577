import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameScreenTest {
    @BeforeClass
    public static void startDevice() throws Exception {
        Emulator.start();
    }

    // the holy-soul page shows an owned soul's level and owner: it needs the set-5 digits loaded
    @Test
    public void ownedSoulPageDrawsItsLevelLine() {
        GameConfig.loadConfig();
        new GameCanvas().scene = new GameSaver();
        GameData.battleEvents = null;
        Badge.loadData();
        GameData.battleEvents[0].owned = true;
        GameScreen menu = new GameScreen();
        GameScreen.currentScene = 6;
        menu.initScreen();
        menu.ready = true;
        menu.render(Image.createImage(240, 320).getGraphics());
        assertNotNull(menu.spiritText);
    }
}
