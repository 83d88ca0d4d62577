import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The in-game menu's pages, played from a new game with the left soft key; the data is team.txt's party (李逍遥 with
// one talent point and skills 1 and 3, 赵灵儿 with skill 2), its bag (items 1, 2, 10-13, one piece of equipment a slot:
// 12 玄铁剑 needs level 5, 10 青云冠 and 11 青云靴 are the 青云 suit), talent.txt, spirit.txt (白虎 for 300 silver, 朱雀 by
// SMS), help.txt, and the village's smith (event 20, at 300,400) and herbalist (event 21, at 160,420) with tasks 2 and 20
public class MenuTest {
    // the menu's cursors are statics that the strip's soft-right resets: a test before may have left the menu otherwise
    @Before
    public void menuCursorsAtTheTop() {
        // With the first member selected, '#' and '*' assertions start from a known member.
        GameScreen.currentRole = 0;
        GameScreen.resetOptions();
        GameScreen.resetOptionState();
    }

    @After
    public void backToTitle() throws Exception {
        // Some tests clear GameData.enabled; it is set back here so the next test's new game does
        // not inherit that.
        GameData.enabled = true;
        new WorldTest().backToTitle();
    }

    private static GameScreen menu() {
        // This is only the menu while one is open on the current scene.
        return GameCanvas.game.scene.activeMenu;
    }

    // the menu strip, right to icon n (属性 技能 装备 物品 圣魂 任务 系统), fire
    private static void open(int n) throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.RIGHT, n);
        Phone.press(Phone.FIRE);
        Phone.frames(10);
    }

    // fire on a purchase offer, then on its payment dialog: billing answers unpaid
    private static void unpaid() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.shows("确认发送短信");
        Phone.press(Phone.FIRE);
        Phone.shows("购买失败");
        // the notice holds the map for its 28 frames
        Phone.frames(30);
    }

    // the bag page's list: right till the cell holding id
    private static void select(ChoiceList list, int id) throws Exception {
        // The 30 presses bound the walk, so an id that is not in the list fails at the assert
        // instead of running into the timeout.
        for (int i = 0; i < 30 && list.getSelectedId() != id; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(id, list.getSelectedId());
    }

    @Test(timeout = 30000)
    public void attributesShowAMemberWithPortraitAndStarOrHashSwitchesMember() throws Exception {
        WorldTest.newGame();
        open(0);
        assertEquals(2, GameScreen.currentPage);
        // the portrait (/face/touxiang1.jpg) beside the bars
        assertEquals(0xA09080, Phone.pixel(23 + 32, 29 + 40));
        // in the prologue the story guide wants the talent page first
        Phone.press('#');
        Phone.shows("完成剧情");
        Phone.press(Phone.FIRE);
        assertEquals(0, GameScreen.currentRole);
        // With talent 11 at level 1 the story guide is satisfied, so '#' now switches member
        // instead of showing the guide again.
        GameData.roles[0].talents[11].level = 1;
        Phone.press('#');
        assertEquals(1, GameScreen.currentRole);
        assertEquals(0xA09080, Phone.pixel(23 + 32, 29 + 40));
        Phone.press('*');
        assertEquals(0, GameScreen.currentRole);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, GameScreen.currentPage);
    }

    @Test(timeout = 30000)
    public void talentsRiseForTalentPointsAndTheOffersOfPointsOrAHigherCapAreLeftUnpaid() throws Exception {
        Unit hero = WorldTest.newGame();
        open(0);
        Phone.press(Phone.FIRE);
        assertEquals(9, GameScreen.currentPage);
        // to 天罡 (index 11): fire shows it, fire asks, fire raises it for its one point
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        Phone.shows("天罡  0/5级");
        Phone.press(Phone.FIRE);
        Phone.shows("升级该天赋需天赋点1点");
        Phone.press(Phone.FIRE);
        Phone.shows("天罡  1/5级");
        assertEquals(1, hero.talents[11].level);
        // stats[27] holds the talent points: team.txt's single point went on this rise.
        assertEquals(0, hero.stats[27]);
        // past the prologue: no points left, so the offer to buy some
        GameData.enabled = false;
        Phone.press(Phone.FIRE);
        Phone.shows("天赋点不够");
        Phone.press(Phone.FIRE);
        Phone.shows("赠送2000两");
        unpaid();
        assertEquals(1, hero.talents[11].level);
        // An unpaid offer changes neither the level nor the points.
        assertEquals(0, hero.stats[27]);
        // at its cap of 5 the offer to raise the cap
        hero.talents[11].level = 5;
        // Points are given so the only refusal left is the cap; the 3 asserted afterwards shows
        // none were spent.
        hero.stats[27] = 3;
        Phone.press(Phone.FIRE);
        Phone.shows("等级上限5级");
        unpaid();
        assertEquals(5, hero.talents[11].level);
        assertEquals(3, hero.stats[27]);
    }

    @Test(timeout = 30000)
    public void skillsListEachMembersSkillsWithLevelAndFireShowsOnesDescription() throws Exception {
        WorldTest.newGame();
        open(1);
        Phone.shows("剑气 1");
        Phone.press(Phone.FIRE);
        Phone.shows("剑气1级");
        Phone.shows("以剑气伤敌。");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press('#');
        Phone.shows("回春 1");
        Phone.press(Phone.FIRE);
        Phone.shows("为同伴恢复生命。");
    }

    @Test(timeout = 30000)
    public void equipmentIsPutOnFromTheBagTakenOffAndDiscardedAndUnmetRequirementsAreRefused() throws Exception {
        Unit hero = WorldTest.newGame();
        open(2);
        // the weapon slot; right to the bag's 玄铁剑 (level 5): 穿上 is refused, the force-equip offer unpaid
        Phone.press(Phone.RIGHT);
        Phone.shows("玄铁剑+0");
        Phone.press(Phone.FIRE, 2);
        Phone.shows("能力不够或条件不符");
        unpaid();
        // The refused sword was not put on: the worn weapon, item 1, is still in the slot.
        assertEquals(1, hero.equipment[0].itemId);
        // the hat slot is empty: fire lists the bag's hats; the up arrows show what 青云冠 adds
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        Phone.shows("青云冠+0");
        // The frames let the comparison arrows draw before their colour is looked for.
        Phone.frames(10);
        assertTrue(Phone.drawn(0x40C040));
        int defense = hero.getDefense();
        Phone.press(Phone.FIRE, 2);
        assertEquals(10, hero.equipment[1].itemId);
        // +6 is 青云冠's 防御+6.
        assertEquals(defense + 6, hero.getDefense());
        // A bag row whose last piece is worn becomes null, not an empty array.
        assertNull(GameData.equipBag[1]);
        // 脱下
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertNull(hero.equipment[1]);
        assertEquals(defense, hero.getDefense());
        // Taking the hat off puts it back into the hat row as its first entry.
        assertEquals(10, GameData.equipBag[1][0].itemId);
        // 丢弃 from the bag's list
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.shows("是否丢弃该装备？");
        Phone.press(Phone.FIRE);
        assertNull(GameData.equipBag[1]);
    }

    @Test(timeout = 30000)
    public void withNoIconsInTheDisplayModeAWornPieceOfEquipmentStillShowsItsNameAndStats() throws Exception {
        WorldTest.newGame();
        // Display mode 1 has no icons, and clearing the equipment data makes it load again for
        // that mode. The finally block restores the shipped mode 3 and clears again, so later
        // tests load with icons.
        GameConfig.pansShowType = 1;
        Equipment.clearData();
        try {
            // the equipment page with its worn pieces and hint, fire twice on the worn 铁剑: its name and stats
            open(2);
            Phone.shows("键选择装备，");
            Phone.press(Phone.FIRE, 2);
            Phone.shows("攻击+10");
            Phone.shows("一把普通的铁剑。");
        } finally {
            GameConfig.pansShowType = 3;
            Equipment.clearData();
        }
    }

    @Test(timeout = 30000)
    public void theBagsItemsAreUsedOnAMemberOrDiscardedAndALockedCellOffersAnUnpaidExpansion() throws Exception {
        Unit hero = WorldTest.newGame();
        open(3);
        // the tab header (goodsmenu.av) shows 道具, above the list
        assertTrue(Phone.drawn(0xC09050));
        // 道具: 大还丹 on 李逍遥
        hero.stats[3] = 10;
        // Life 10 and spirit 0 leave room for the heal: 10 + 200 = 210 and 0 + 100 = 100, each
        // capped at the member's most.
        hero.stats[5] = 0;
        Phone.press(Phone.FIRE);
        select(menu().itemList, 10);
        Phone.shows("回复200点生命和100点精神。");
        Phone.press(Phone.FIRE, 2);
        Phone.shows("李逍遥");
        Phone.press(Phone.FIRE);
        assertEquals(Math.min(210, hero.getLife()), hero.stats[3]);
        assertEquals(Math.min(100, hero.getSpirit()), hero.stats[5]);
        // The bag held two 大还丹, so one is left.
        assertEquals(1, GameData.countItemInBag(10));
        // 武艺果 丢弃
        select(menu().itemList, 13);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.shows("是否丢弃该道具？");
        Phone.press(Phone.FIRE);
        assertEquals(0, GameData.countItemInBag(13));
        // the first locked cell, past the bag's capacity
        int capacity = GameData.chitHeightBase;
        // A negative id marks a locked cell. The first such cell sits at index capacity.
        while (menu().itemList.getSelectedId() >= 0) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(capacity, menu().itemList.selectedIndex);
        Phone.press(Phone.FIRE);
        Phone.shows("目前包裹容量有限");
        unpaid();
        assertEquals(capacity, GameData.chitHeightBase);
        // the tabs: 装备 puts the bag's 青云冠 on 赵灵儿 (# picks her)
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.drawn(0x50A0C0));
        Phone.press(Phone.FIRE);
        select(menu().equipBagList, GameData.equipBag[1][0].serial);
        Phone.press(Phone.FIRE, 2);
        Phone.press('#');
        Phone.press(Phone.FIRE);
        assertEquals(10, GameData.roles[1].equipment[1].itemId);
        // 材料 and 特殊 (the letter, once the smith gives it)
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.shows("精炼装备用的矿石。");
        Phone.press(Phone.SOFT_RIGHT);
        // The letter is added here directly; in play the smith gives it, as the task test shows.
        GameData.addItem(20, 1);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT, 3);
        Phone.press(Phone.FIRE);
        Phone.shows("铁匠托你送给药师的信。");
    }

    @Test(timeout = 30000)
    public void aHolySoulIsBoughtWithSilverAttachedToAMemberAndDetachedAndTheSmsOneIsLeftUnpaid() throws Exception {
        Unit hero = WorldTest.newGame();
        open(4);
        Phone.shows("白虎圣魂");
        Phone.press(Phone.FIRE);
        Phone.shows("获取此圣魂需要银两300");
        Phone.press(Phone.FIRE);
        Phone.shows("购买成功");
        assertTrue(GameData.battleEvents[0].owned);
        // 300 silver is taken from the party's 500.
        assertEquals(200, GameData.money);
        Phone.press(Phone.FIRE);
        // owned: its level and owner (无) line
        Phone.shows("无");
        int martial = hero.getMartial();
        Phone.press(Phone.FIRE, 2);
        // ownerId counts members from 1, with 0 meaning the soul is attached to nobody.
        assertEquals(1, GameData.battleEvents[0].ownerId);
        // 白虎 adds 10 to the martial stat while it is attached.
        assertEquals(martial + 10, hero.getMartial());
        Phone.shows("李逍遥");
        Phone.press(Phone.FIRE);
        Phone.shows("圣魂已卸下");
        assertEquals(0, GameData.battleEvents[0].ownerId);
        assertEquals(martial, hero.getMartial());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.shows("该圣魂尚未获取");
        unpaid();
        assertFalse(GameData.battleEvents[1].owned);
    }

    // fire at whom the leader faces till the script's talk is over
    private static void talk() throws Exception {
        // Both loops are bounded: the first fires until the script starts, the second keeps firing
        // until it ends. A missed talk then fails the asserts instead of hanging.
        for (int i = 0; i < 40 && !GameCanvas.game.scene.script.running; i++) {
            Phone.press(Phone.FIRE);
        }
        for (int i = 0; i < 80 && GameCanvas.game.scene.script.running; i++) {
            Phone.frames(5);
            Phone.press(Phone.FIRE);
        }
    }

    @Test(timeout = 60000)
    public void theSmithAndTheHerbalistGiveFinishAndRewardTasksThatTheTaskPageShowsInTwoTabs() throws Exception {
        Unit hero = WorldTest.newGame();
        Unit lingEr = GameData.roles[1];
        // down to the smith: he gives 收集铁矿 (the bag has its two 铁矿)
        Phone.hold(Phone.RIGHT, 12);
        // These hold counts depend on the village layout and the walking speed. They must leave
        // the leader facing the smith at 300,400.
        Phone.hold(Phone.DOWN, 30);
        talk();
        assertEquals(2, GameData.tasks[0].taskId);
        open(5);
        Phone.shows("当前无任务");
        Phone.press(Phone.RIGHT);
        Phone.shows("收集铁矿");
        Phone.press(Phone.FIRE);
        Phone.shows("状态：已完成。");
        Phone.shows("经验：100");
        // Three soft-right presses back out of the description, the page and the strip, returning
        // to the map.
        Phone.press(Phone.SOFT_RIGHT, 3);
        // again: he takes the ore for experience and gives the letter and 送信
        talk();
        // stats[0] is the level: the 100 experience takes 李逍遥 from level 1 to 2.
        assertEquals(2, hero.stats[0]);
        assertEquals(1, GameData.countStuff(1));
        assertEquals(1, GameData.countItemInBag(20));
        assertEquals(20, GameData.tasks[0].taskId);
        open(5);
        Phone.shows("送信");
        Phone.press(Phone.FIRE);
        Phone.shows("状态：未完成。");
        Phone.press(Phone.SOFT_RIGHT, 3);
        // the herbalist finishes 送信: 护膝, 冰心诀 for 赵灵儿, 大还丹 x2, 200 silver
        Phone.hold(Phone.UP, 3);
        Phone.hold(Phone.LEFT, 28);
        Phone.hold(Phone.DOWN, 20);
        int money = GameData.money;
        talk();
        // When the last task is finished the task list becomes null, not an empty array.
        assertNull(GameData.tasks);
        assertEquals(0, GameData.countItemInBag(20));
        // The reward's equipment (护膝, item 13) is appended at the end of its row.
        assertEquals(13, GameData.equipBag[3][GameData.equipBag[3].length - 1].itemId);
        assertTrue(GameData.indexOfSkill(lingEr.skills, (short) 10) >= 0);
        // Two 大还丹 in the bag plus two from the reward make four.
        assertEquals(4, GameData.countItemInBag(10));
        assertEquals(money + 200, GameData.money);
        open(5);
        // The two finished tasks are 收集铁矿 and 送信.
        Phone.shows("已完成任务数：2");
    }

    @Test(timeout = 30000)
    public void theSystemPageSavesToSlotOneLeavesTheOtherSlotsUnpaidLoadsSetsTheVolumeAndShowsHelp() throws Exception {
        Unit hero = WorldTest.newGame();
        open(6);
        Phone.shows("储存记录");
        // 储存记录: slot 2 is an extra one, unpaid; slot 1 saves
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.shows("该存档为附加存档");
        unpaid();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.shows("存储完成，已保存到第 1 个记录");
        Phone.press(Phone.FIRE);
        // The save went to the first slot, so the second slot, chitInfo[1], was never written.
        assertNull(GameData.chitInfo[1]);
        // 音乐设置: right raises the volume
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        int volume = GameConfig.musicVolume;
        Phone.press(Phone.RIGHT);
        // Each press of right raises the volume by 5.
        Phone.shows("音量：" + (volume + 5));
        // 游戏帮助: help.txt's topics, fire shows one
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.shows("天赋");
        Phone.shows("圣魂");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.shows("在属性页按左软键进入天赋图。");
        // 读取记录 after a walk: back where it was saved
        Phone.press(Phone.SOFT_RIGHT, 4);
        // Four presses leave the help topic, the help list, the system page and the strip. The
        // walk moves the leader from the saved 240 to 290.
        Phone.hold(Phone.RIGHT, 10);
        assertEquals(290, hero.positionX);
        open(6);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 2);
        // Two fires choose slot 1 and confirm. The load must finish before the position is read.
        Phone.loaded();
        Phone.frames(20);
        assertEquals(240, GameData.roles[0].positionX);
    }

    @Test(timeout = 30000)
    public void onAPhone480WideTheStripsIconsAndTheSaveSlotsStayInTheCentredPanel() throws Exception {
        WorldTest.newGame();
        // config.txt's screenSize 480 wide, as Main sets it; the test's screen shows the left half, whose left 120
        // pixels are left of the centred panel
        GameCanvas.game.screenWidth = 480;
        Phone.press(Phone.SOFT_LEFT);
        Phone.frames(10);
        // menuicon01.png's cells
        assertTrue(Phone.drawn(0xA08060));
        // Nothing of the icons' colour may be drawn in the 120 pixels left of the centred panel.
        assertFalse(Phone.drawn(0xA08060, 120));
        // 储存记录: the slots' dividers
        Phone.press(Phone.RIGHT, 6);
        Phone.press(Phone.FIRE, 2);
        Phone.frames(10);
        assertTrue(Phone.drawn(0x705C34));
        assertFalse(Phone.drawn(0x705C34, 120));
    }

    @Test(timeout = 30000)
    public void anItemHealsRevivesOnlyTheDeadGivesTalentPointsOrAStatAndIsUsedUp() throws Exception {
        Unit hero = WorldTest.newGame();
        // useItem takes an array of members as its targets.
        Unit[] him = {hero};
        int life = hero.getLife();
        int spirit = hero.getSpirit();
        hero.stats[3] = 1;
        hero.stats[5] = 1;
        // 大还丹 (3,200,100), as far as the member's most
        GameData.useItem(him, 10);
        assertEquals(Math.min(201, life), hero.stats[3]);
        assertEquals(Math.min(101, spirit), hero.stats[5]);
        assertEquals(1, GameData.countItemInBag(10));
        // 还魂丹 (4,50) is for the dead alone, who take nothing else
        assertEquals("抱歉，活人不可用该道具", GameData.checkItemUse(him, 11));
        hero.stats[3] = 0;
        assertEquals("抱歉，死亡者不可用该道具", GameData.checkItemUse(him, 10));
        assertNull(GameData.checkItemUse(him, 11));
        GameData.useItem(him, 11);
        // 还魂丹's 50 revives the member at half their most life, using integer division.
        assertEquals(life / 2, hero.stats[3]);
        assertEquals(0, GameData.countItemInBag(11));
        // 天赋丹 (6,3), 武艺果 (10,2)
        int points = hero.stats[27];
        // Talent points and martial are read before the items are used. 天赋丹 adds 3 points and 武艺果
        // adds 2 martial.
        int martial = hero.getMartial();
        GameData.useItem(him, 12);
        GameData.useItem(him, 13);
        assertEquals(points + 3, hero.stats[27]);
        assertEquals(martial + 2, hero.getMartial());
        // 小宝安全油 has no effect to use, and 99 is no item: nothing happens
        GameData.addItem(100, 1);
        assertNull(GameData.checkItemUse(him, 100));
        GameData.useItem(him, 100);
        // An item with no effect is not used up, and an unknown id changes nothing.
        assertEquals(1, GameData.countItemInBag(100));
        assertNull(GameData.checkItemUse(him, 99));
        GameData.useItem(him, 99);
    }

    @Test(timeout = 30000)
    public void equipmentNeedsItsLevelUnlessForcedAddsItsRefinedStatsAndAWholeSuitAddsItsBonus() throws Exception {
        Unit hero = WorldTest.newGame();
        // 玄铁剑: level 5, 攻击+30, refined 3 times by 10 % each: 39
        Equipment sword = new Equipment(12, 3);
        assertFalse(sword.canEquip(hero));
        hero.stats[0] = 5;
        assertTrue(sword.canEquip(hero));
        hero.stats[0] = 1;
        sword.reqEnabled = false;
        assertTrue(sword.canEquip(hero));
        // The worn weapon is removed first, so the baseline is attack without a weapon and the
        // sword's 39 shows in full.
        hero.equipment[0] = null;
        int attack = hero.getAttack();
        hero.equipment[0] = sword;
        assertEquals(attack + 39, hero.getAttack());
        // 青云冠 (防御+6, 精神+20) alone, then with 青云靴: the suit's two pieces add 生命+100
        int life = hero.getLife();
        int defense = hero.getDefense();
        int spirit = hero.getSpirit();
        hero.equipment[1] = new Equipment(10, 0);
        assertEquals(defense + 6, hero.getDefense());
        assertEquals(spirit + 20, hero.getSpirit());
        // One piece of the suit alone adds no suit bonus.
        assertEquals(life, hero.getLife());
        hero.equipment[4] = new Equipment(11, 0);
        assertEquals(life + 100, hero.getLife());
    }

    @Test(timeout = 30000)
    public void aTalentOpensWhenItsNeedsAreMetCostsItsPointsALevelAndStopsAtItsCapUnlessTheCapIsRaised() throws Exception {
        Unit hero = WorldTest.newGame();
        GameData.enabled = false;
        // 顿悟 (index 5): needs 气海 and 金钟 at 1, 2 points a level, cap 3, 会心+1 a level
        Bone insight = hero.talents[5];
        assertFalse(insight.isUnlocked(hero));
        hero.talents[3].level = 1;
        hero.talents[4].level = 1;
        assertTrue(insight.isUnlocked(hero));
        hero.stats[27] = 5;
        int crit = hero.getCrit();
        open(0);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE, 3);
        assertEquals(1, insight.level);
        // Five points minus 顿悟's two for one level leaves three.
        assertEquals(3, hero.stats[27]);
        assertEquals(crit + 1, hero.getCrit());
        assertEquals(3, insight.getMaxLevel());
        ShopScreen2.hasBonusF = true;
        assertEquals(9, insight.getMaxLevel());
        // hasBonusF raises the cap from 3 to 9. It is a static, so it must be cleared again for
        // the tests that follow.
        ShopScreen2.hasBonusF = false;
    }

    @Test(timeout = 30000)
    public void aTaskCanBeFinishedOnlyWhileItsGoalsHoldAndItsRewardReachesTheParty() throws Exception {
        WorldTest.newGame();
        Task.accept(1);
        Task.accept(2);
        Task.accept(20);
        // 初入江湖: 100 silver; 收集铁矿: 2 铁矿; 送信 has no goal: only 完成任务 finishes it
        assertTrue(Task.isFinishable(1));
        GameData.money = 50;
        // 50 silver is short of the 100 that 初入江湖 needs.
        assertFalse(Task.isFinishable(1));
        assertTrue(Task.isFinishable(2));
        GameData.consumeStuff(1, 1);
        assertFalse(Task.isFinishable(2));
        assertFalse(Task.isFinishable(20));
        // Task.finish is what marks a goal-less task as done.
        Task.finish(20);
        assertTrue(Task.isFinishable(20));
        // 初入江湖's reward: 500 silver, 金疮药 x2; the task leaves the list for the finished ones
        GameData.money = 100;
        // The 100 silver is checked but not taken: 100 + 500 = 600.
        int potions = GameData.countItemInBag(1);
        Task.claimReward(1);
        assertEquals(600, GameData.money);
        assertEquals(potions + 2, GameData.countItemInBag(1));
        assertEquals(-1, Task.findIndexById(GameData.tasks, 1));
        // The claimed task leaves GameData.tasks and is recorded in completedIds.
        assertEquals(1, Task.completedIds[0]);
    }

    @Test(timeout = 30000)
    public void aBagFullerThanItsRoomListsEveryItemWithNoEmptyCellThenOnlyLockedCells() throws Exception {
        WorldTest.newGame();
        // one item more than the room (a reward into a full bag)
        int items = GameData.countNonTypeFourItems();
        // The room is set one short of the item count, so every item is listed even past the room.
        GameData.chitHeightBase = (short) (items - 1);
        open(3);
        ChoiceList list = menu().itemList;
        for (int i = 0; i < items; i++) {
            list.selectedIndex = (short) i;
            assertTrue(list.getSelectedId() > 0);
        }
        list.selectedIndex = (short) items;
        assertTrue(list.getSelectedId() < 0);
        // The list always has chitMaxHeight cells: every item first, then only locked cells.
        assertEquals(GameData.chitMaxHeight, list.size());
    }

    // the menus' translucent panels: one of the same size as the last takes its own colour
    @Test
    public void aTranslucentPanelOfTheLastOnesSizeTakesItsOwnColour() throws Exception {
        // Only the phone is started here; no game is needed for drawing alone.
        Phone.start();
        Image screen = Image.createImage(20, 20);
        int[] pixel = new int[1];
        UiRenderer.fillTranslucentRect(screen.getGraphics(), 0, 0, 10, 10, 0xFF0000, -1, 100);
        // The two panels have the same size, and the second must still be drawn in blue, not in
        // the first panel's red.
        UiRenderer.fillTranslucentRect(screen.getGraphics(), 5, 5, 10, 10, 0x0000FF, -1, 100);
        screen.getRGB(pixel, 0, 1, 2, 2, 1, 1);
        // 2,2 lies only in the first panel and 12,12 only in the second.
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        screen.getRGB(pixel, 0, 1, 12, 12, 1, 1);
        assertEquals(0x0000FF, pixel[0] & 0xFFFFFF);
    }
}
