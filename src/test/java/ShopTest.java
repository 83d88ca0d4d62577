/*
 * Drives the shop features through Phone's keys from a fresh new game, then checks the static game
 * state they change: GameData's money, bag and equipment counts, ShopScreen2's boosts and spending
 * total, and the text the last frame drew. The tests share static state (GameData.money,
 * GameData.enabled, GameCanvas.random and the billing answer), so the after-method puts each back
 * and returns to the title before the next test. The helpers are key sequences that build on each
 * other: toShopkeeper puts the leader before the shopkeeper, choose opens one of his options, and
 * quantity buys or sells a count on the open row. Each press runs one frame, so the order and
 * count of presses is the path through the screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

// Shops, refining, the services menu, the silver shop, gift packs, the mount and the wild's random events, played
// from a new game; the data is the shipped village's shopkeeper (scene 1, at 100,400: event 30), shop.txt's shop 1,
// service.txt, shop2.txt, gift.txt and the wild's fortune area (scene 2: 90,20,230,90, fortune.txt rows 1-3)
public class ShopTest {
    /**
     * The game's own generator, kept when the class loads so that a test's Phone.rig can be undone
     * after it.
     */
    private static final Random RANDOM = GameCanvas.random;

    /**
     * Runs after every test, failed ones included, so a rigged dice, a paid billing answer or a
     * disabled flag never leaks into the next test.
     */
    @After
    public void billingAnswersUnpaidAgain() throws Exception {
        // Tests that switch billing to answer 0 expect purchases to go through; answer 1 is the
        // state where they are left unpaid, as every test starts.
        SmsBilling.answer(1);
        GameCanvas.random = RANDOM;
        GameData.enabled = true;
        // The next test then starts again from the title menu.
        new WorldTest().backToTitle();
    }

    // a new game; down and left till the shopkeeper stops the leader, who faces him
    private static void toShopkeeper() throws Exception {
        // The hold counts are frames with the key down; if the map or the walking speed changes,
        // 20 and 40 must be tuned again so the walk still stops at the shopkeeper.
        WorldTest.newGame();
        Phone.hold(Phone.DOWN, 20);
        Phone.hold(Phone.LEFT, 40);
    }

    // talk to the shopkeeper and choose his option n (买道具, 卖道具, 买装备, 卖装备, 精炼装备, 商人礼包)
    private static void choose(int n) throws Exception {
        // Fire talks to him, and the assertion proves the greeting was drawn before the option
        // list is opened.
        Phone.press(Phone.FIRE);
        Phone.shows("客官，要买点什么？");
        Phone.frames(30);
        Phone.press(Phone.FIRE);
        // The option index counts from zero down the list: choose(4) moves down four rows, to the
        // refining option.
        Phone.press(Phone.DOWN, n);
        Phone.press(Phone.FIRE);
    }

    // fire on the shop's current row, right (n - 1) times for the quantity, fire: the 一共..银两 question
    private static void quantity(int n) throws Exception {
        // The quantity starts at 1, so quantity(3) presses right twice to reach 3.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT, n - 1);
        Phone.press(Phone.FIRE);
    }

    // the quick menu of the right soft key: 超值服务, 随身商店 or 礼包奖励
    private static void services(int n) throws Exception {
        // The assertion checks that the quick menu is open before it is moved through; n counts
        // from zero, as in choose.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.shows("礼包奖励");
        Phone.press(Phone.DOWN, n);
        Phone.press(Phone.FIRE);
    }

    @Test(timeout = 30000)
    public void theShopkeeperSellsItemsAndEquipmentByTheQuantityForTheirPriceTimesIt() throws Exception {
        toShopkeeper();
        int money = GameData.money;
        int potions = GameData.countItemInBag(1);
        choose(0);
        // Sub-mode 3 is the item shop screen that choose(0) opens.
        assertEquals(3, GameCanvas.game.scene.subMode);
        // Three of the first row at 50 each: 3 x 50 = 150, the total the question shows.
        quantity(3);
        Phone.shows("一共150银两，是否购买？");
        Phone.press(Phone.FIRE);
        assertEquals(potions + 3, GameData.countItemInBag(1));
        assertEquals(money - 150, GameData.money);
        // The right soft key leaves the shop and returns the scene to sub-mode 0.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, GameCanvas.game.scene.subMode);

        int equips = GameData.countAllEquips();
        choose(2);
        // Two swords at 100 each: 200, so the total spent so far is 150 + 200 = 350.
        quantity(2);
        Phone.shows("一共200银两，是否购买？");
        Phone.press(Phone.FIRE);
        assertEquals(equips + 2, GameData.countAllEquips());
        assertEquals(money - 350, GameData.money);
        // 铁剑 again: 2 x 100 is more than the 150 left
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.shows("银两不够");
        // The counts are unchanged, so the refused order took neither silver nor goods.
        assertEquals(equips + 2, GameData.countAllEquips());
        assertEquals(money - 350, GameData.money);
    }

    @Test(timeout = 30000)
    public void theShopkeeperBuysFromTheBagAtTheSellPrice() throws Exception {
        toShopkeeper();
        // A fresh bag of seven empty rows holds only the one sword added next, so the equipment
        // count drops to exactly 0 once it is sold.
        GameData.equipBag = new Equipment[7][];
        GameData.addEquip(1, 0);
        int money = GameData.money;
        int potions = GameData.countItemInBag(1);
        // 金疮药 sells for 20 (item.txt), 铁剑 for 40 (equip.txt)
        choose(1);
        Phone.shows("回复100点生命");
        // Two potions at the sell price of 20: 2 x 20 = 40 goes into the silver.
        quantity(2);
        Phone.shows("一共40银两，是否卖出？");
        Phone.press(Phone.FIRE);
        assertEquals(potions - 2, GameData.countItemInBag(1));
        assertEquals(money + 40, GameData.money);
        Phone.press(Phone.SOFT_RIGHT);
        // Selling the sword adds 40 more, so the total reaches +80.
        choose(3);
        quantity(1);
        Phone.press(Phone.FIRE);
        assertEquals(0, GameData.countAllEquips());
        assertEquals(money + 80, GameData.money);
    }

    @Test(timeout = 30000)
    public void tooLittleSilverOffersTheQuickSilverPanelWhichGrantsOnlyWhenBillingAnswersPaid() throws Exception {
        toShopkeeper();
        // The flag is turned off for this test; the after-method turns it back on.
        GameData.enabled = false;
        int money = GameData.money;
        // 小宝安全油 costs 500: a second one is refused, the quick silver panel offered
        choose(0);
        // The third row; right asks for a second one, which the silver cannot cover, so the quick
        // silver offer appears instead.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.shows("银两不够，是否便捷购买银两？");
        // Fire moves through the offer, the payment dialog and the message confirmation; with
        // billing unpaid the purchase fails and nothing is granted.
        Phone.press(Phone.FIRE);
        Phone.shows("便捷购买银两12000两");
        Phone.press(Phone.FIRE);
        Phone.shows("信息费2元，是否购买？");
        Phone.press(Phone.FIRE);
        Phone.shows("确认发送短信到1066000000");
        Phone.press(Phone.FIRE);
        Phone.shows("购买失败");
        assertEquals(money, GameData.money);
        assertEquals(0, GameData.countItemInBag(100));

        // With billing now paid, the same three fires grant 12000 silver; the next two finish the
        // original purchase, leaving 12000 - 500 = 11500 over the start.
        SmsBilling.answer(0);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(money + 12000, GameData.money);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameData.countItemInBag(100));
        assertEquals(money + 11500, GameData.money);
    }

    @Test(timeout = 30000)
    public void refiningPaysSilverAndAMaterialAndSucceedsAsTheOddsSayOrSurelyWithItem100() throws Exception {
        toShopkeeper();
        // Extra silver so that three refining attempts can all be paid for.
        GameData.money += 1000;
        int money = GameData.money;
        Equipment sword = GameData.roles[0].equipment[0];
        // every roll is 79: success below 90 - 12 x level, so at +0 and not at +1
        Phone.rig(78);
        choose(4);
        Phone.shows("铁剑 +0");
        Phone.press(Phone.FIRE);
        Phone.shows("精炼成功");
        assertEquals(1, sword.enhanceLevel);
        // The first attempt costs 120 and one material; one of the materials held at the start is
        // left afterwards.
        assertEquals(money - 120, GameData.money);
        assertEquals(1, GameData.countStuff(1));
        // the cost grows by 60% a level
        Phone.press(Phone.FIRE);
        Phone.shows("铁剑 +1");
        Phone.press(Phone.FIRE);
        Phone.shows("精炼失败");
        assertEquals(1, sword.enhanceLevel);
        // The failed attempt still costs silver (120 x 1.6 = 192 at +1) and uses up the last
        // material.
        assertEquals(money - 120 - 192, GameData.money);
        assertEquals(0, GameData.countStuff(1));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.shows("缺少精炼材料");
        // Without a material the attempt is refused before any silver is taken.
        assertEquals(money - 120 - 192, GameData.money);

        GameData.addStuff(1, 1);
        // Item 100 makes the next attempt succeed even though the rigged roll failed at +1; it is
        // still charged at the +1 price of 192.
        GameData.addItem(100, 1);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(2, sword.enhanceLevel);
        assertEquals(money - 120 - 192 - 192, GameData.money);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, GameCanvas.game.scene.subMode);
    }

    @Test(timeout = 30000)
    public void theValueServicesShowTheirNoteAndPriceAndGrantOnlyWhenBillingAnswersPaid() throws Exception {
        // The services menu is reached from the world, with no shopkeeper needed.
        WorldTest.newGame();
        GameData.enabled = false;
        short boost = ShopScreen2.attackBoost[2];
        int spent = ShopScreen2.playCount;
        services(0);
        Phone.shows("购买银两");
        Phone.shows("双倍经验");
        // 购买银两: the quick silver panel
        Phone.press(Phone.FIRE);
        Phone.shows("便捷购买银两12000两");
        // The right soft key closes the silver panel and goes back to the service list.
        Phone.press(Phone.SOFT_RIGHT);
        // 双倍经验: the payment dialog at once, with service.txt's note
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.shows("战斗经验加倍。");
        Phone.shows("信息费2元，是否购买？");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.shows("购买失败");
        assertEquals(boost, ShopScreen2.attackBoost[2]);
        assertEquals(spent, ShopScreen2.playCount);

        // With billing paid, the boost goes up by one and the spending total grows by
        // SmsConfig.price, the amount the later gift-pack thresholds are measured in.
        SmsBilling.answer(0);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(boost + 1, ShopScreen2.attackBoost[2]);
        assertEquals(spent + SmsConfig.price, ShopScreen2.playCount);
    }

    @Test(timeout = 30000)
    public void theSilverShopSellsAtItsMenuPricesAndOpensItsShops() throws Exception {
        WorldTest.newGame();
        GameData.enabled = false;
        int spent = ShopScreen2.playCount;
        short boost = ShopScreen2.dropBoost[2];
        services(1);
        // 双倍掉率 for 5000 silver: refused with 500, bought with 6000
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.shows("价格5000");
        Phone.press(Phone.FIRE);
        Phone.shows("需花费银两：5000");
        Phone.press(Phone.FIRE);
        Phone.shows("银两不够");
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(boost, ShopScreen2.dropBoost[2]);
        // 6000 - 5000 leaves 1000; a silver purchase does not add to the spending total.
        GameData.money = 6000;
        Phone.press(Phone.FIRE);
        assertEquals(boost + 1, ShopScreen2.dropBoost[2]);
        assertEquals(1000, GameData.money);
        assertEquals(spent, ShopScreen2.playCount);
        // 买材料: shop 1's materials, 铁矿 at 20
        Phone.press(Phone.SOFT_RIGHT);
        // Up from the boost row selects the row that opens shop 1's materials, where three ore at
        // 20 cost 60, leaving 940.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        int ore = GameData.countStuff(1);
        quantity(3);
        Phone.press(Phone.FIRE);
        assertEquals(ore + 3, GameData.countStuff(1));
        assertEquals(940, GameData.money);
        Phone.press(Phone.SOFT_RIGHT);
        // Sub-mode 6 is the silver shop's own menu, which the right soft key returns to from the
        // material shop.
        assertEquals(6, GameCanvas.game.scene.subMode);
    }

    @Test(timeout = 30000)
    public void aGiftPackIsClaimedOnlyOnceItsSpendingThresholdIsReached() throws Exception {
        WorldTest.newGame();
        // Zero spending and no claims yet, so the threshold check starts from a known state
        // whatever earlier tests paid.
        ShopScreen2.playCount = 0;
        GiftPackScreen.claimedRewards = null;
        int money = GameData.money;
        int potions = GameData.countItemInBag(1);
        services(2);
        Phone.shows("2元奖励(未领取)");
        Phone.shows("10元奖励(未领取)");
        // The first fire shows the pack's contents; the second tries to claim it and is refused
        // below the threshold.
        Phone.press(Phone.FIRE);
        Phone.shows("银两：5000");
        Phone.press(Phone.FIRE);
        Phone.shows("您的消费未达到该奖励");
        assertEquals(money, GameData.money);
        // 2元 spent: the pack of 5000 silver and 2 金疮药, once
        ShopScreen2.playCount = 2;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.shows("该奖励领取成功");
        assertEquals(money + 5000, GameData.money);
        assertEquals(potions + 2, GameData.countItemInBag(1));
        // A second claim is refused, and the silver shows it was granted only once.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.shows("您已经领取了该奖励");
        assertEquals(money + 5000, GameData.money);
    }

    @Test(timeout = 30000)
    public void theMountKeyAndTheScriptsSendOfferAPurchaseThatBillingLeavesUnpaid() throws Exception {
        toShopkeeper();
        int money = GameData.money;
        // The character '9' is passed as its own key code, 57, which opens the mount purchase.
        Phone.press('9');
        Phone.shows("购买神驹");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.shows("购买失败");
        assertEquals(0, ShopScreen2.mountLevel);
        // 商人礼包: 发送 31, 2000 silver with it; the script goes on either way
        choose(5);
        Phone.shows("购买商人礼包，附送2000银两。");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.shows("购买失败");
        assertEquals(money, GameData.money);
        // The unpaid send grants neither the silver nor item 31.
        assertFalse(TextUtil.containsShort(ShopScreen2.ownedItemIds, 31));
        // Two frames let the shopkeeper's script run on past the failed purchase and end.
        Phone.frames(2);
        assertFalse(GameCanvas.game.scene.script.running);
    }

    @Test(timeout = 30000)
    public void theWildsRandomEventsChangeHpSilverOrGiveEquipmentAsTheirRowsSay() throws Exception {
        Unit leader = WorldTest.newGame();
        // Right, out through the bottom edge, then right again into the fortune area.
        Phone.hold(Phone.RIGHT, 60);
        WorldTest.walkOut(Phone.DOWN);
        Phone.hold(Phone.RIGHT, 10);
        // the area's fortunes 1, 2 and 3 in turn, each when the walking countdown runs out
        for (int row = 0; row < 3; row++) {
            // Each roll returns the loop index, so pass 0, 1 and 2 pick fortune rows 1, 2 and 3 in
            // that order.
            Phone.rig(row);
            int hp = leader.stats[3];
            int money = GameData.money;
            int equips = GameData.countAllEquips();
            // A countdown of 1 runs out on the next step, so two frames of walking are enough to
            // set off an event.
            Unit.eventCountdown = 1;
            Phone.hold(row == 1 ? Phone.LEFT : Phone.RIGHT, 2);
            String[] says = {"生命减少30。", "拾到银两200两。", "拾到一件布衣。"};
            Phone.shows(says[row]);
            assertEquals(row == 0 ? hp - 30 : hp, leader.stats[3]);
            assertEquals(row == 1 ? money + 200 : money, GameData.money);
            assertEquals(row == 2 ? equips + 1 : equips, GameData.countAllEquips());
            // Fire closes the message before the next pass.
            Phone.press(Phone.FIRE);
        }
    }
}
