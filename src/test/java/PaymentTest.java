import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class PaymentTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    @After
    public void billingAnswersUnpaidAgain() {
        SmsBilling.answer(1);
    }

    @Test(timeout = 20000)
    public void valueServicesAreGrantedOnlyWhenBillingAnswersPaid() throws Exception {
        GameCanvas.game.scene = new GameSaver();
        GameCanvas.state = 5;
        GameCanvas.game.scene.mode = 2;
        // past the prologue, where nothing can be bought
        GameData.enabled = false;
        int money = GameData.money;
        short boost = ShopScreen2.attackBoost[2];
        int spent = ShopScreen2.playCount;
        // the quick menu on the map, then 超值服务
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.FIRE);

        // 购买银两: the quick silver panel; 确定: the payment dialog; 确定 twice: the SMS is sent
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // close the panel; 双倍经验: the payment dialog at once
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(money, GameData.money);
        assertEquals(boost, ShopScreen2.attackBoost[2]);
        assertEquals(spent, ShopScreen2.playCount);

        SmsBilling.answer(0);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(boost + 1, ShopScreen2.attackBoost[2]);
        // leave the result page; 购买银两 again
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(money + 12000, GameData.money);
        assertEquals(spent + 2 * SmsConfig.price, ShopScreen2.playCount);
    }
}
