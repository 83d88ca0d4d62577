import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class PaymentTest {
    private static Graphics screen;

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
        new Main();
        // no loop thread: the test presses the keys itself
        GameCanvas.game.release();
        screen = Image.createImage(240, 320).getGraphics();
    }

    @After
    public void billingAnswersUnpaidAgain() {
        SmsBilling.answer(1);
    }

    // a key, then a frame, as the canvas does
    private static void press(int key) {
        GameCanvas.game.scene.keyPressed(key);
        GameCanvas.game.scene.paint(screen);
    }

    @Test(timeout = 20000)
    public void valueServicesAreGrantedOnlyWhenBillingAnswersPaid() {
        GameCanvas.game.scene = new GameSaver();
        GameCanvas.game.scene.mode = 2;
        // past the prologue, where nothing can be bought
        GameData.enabled = false;
        int money = GameData.money;
        short boost = ShopScreen2.attackBoost[2];
        int spent = ShopScreen2.playCount;
        // the quick menu on the map, then 超值服务
        press(KeyMap.SOFT_RIGHT_CODE);
        press(8);

        // 购买银两: the quick silver panel; 确定: the payment dialog; 确定 twice: the SMS is sent
        press(8);
        press(8);
        press(8);
        press(8);
        // close the panel; 双倍经验: the payment dialog at once
        press(KeyMap.SOFT_RIGHT_CODE);
        press(6);
        press(8);
        press(8);
        press(8);
        assertEquals(money, GameData.money);
        assertEquals(boost, ShopScreen2.attackBoost[2]);
        assertEquals(spent, ShopScreen2.playCount);

        SmsBilling.answer(0);
        press(8);
        press(8);
        press(8);
        assertEquals(boost + 1, ShopScreen2.attackBoost[2]);
        // leave the result page; 购买银两 again
        press(KeyMap.SOFT_RIGHT_CODE);
        press(1);
        press(8);
        press(8);
        press(8);
        press(8);
        assertEquals(money + 12000, GameData.money);
        assertEquals(spent + 2 * SmsConfig.price, ShopScreen2.playCount);
    }
}
