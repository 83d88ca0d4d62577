/*
 * Plays battles through the emulated phone from start to finish. Each test starts a new game and
 * puts the leader in the wild. It then walks into a trigger or calls startBattle directly, presses
 * keys through the battle menus, and checks unit stats, bag counts and the scene's state. The
 * helpers all share GameCanvas.game and GameData, so they are called in order: wild(), then
 * fight() or battle(), then round() and closePanel(). Phone.rig fixes the dice so that damage,
 * escape odds and drops can be worked out in advance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

// Battles, played in the shipped wild (scene 2, s2e.txt): the encounter area 20,120,150,130 (enemies 1, 2), the chasing
// 狼王 (role 10 at 160,330, its area 60,270,200,120; enemy 4), the arrow tower (role 11 at 340,330; shot 30, enemies 1,1),
// the script areas 战斗 at 330,40, 剧情战斗 at 330,110 and 必败战斗 at 330,180 (40x40). enemy.txt: 1 野狼 (HP 50),
// 2 山贼 (HP 70, defence 6), 3 魔头, 4 狼王.
public class BattleTest {
    @After
    public void newDice() throws Exception {
        // A new Random undoes any dice a test fixed. Enabling GameData again undoes tests that
        // switch it off, so neither carries into the next test.
        GameCanvas.random = new Random();
        GameData.enabled = true;
        // roles stays null when a test failed before a game was started, and then there is nothing
        // to reset.
        if (GameData.roles != null) {
            GameData.resetGame();
        }
    }

    // a new game, then the wild at its arrival point
    private static Unit wild() throws Exception {
        WorldTest.newGame();
        GameCanvas.game.scene.changeScene((short) 2, (byte) 1);
        // changeScene only begins the change, so this loop waits frames until the splash is up,
        // which gives Phone.loaded a load to wait out.
        while (GameCanvas.game.splash == null) {
            Phone.frame();
        }
        Phone.loaded();
        // Twenty frames let the wild settle before a test moves the leader.
        Phone.frames(20);
        return GameData.roles[0];
    }

    // frames until a battle has started and loaded
    private static BattleScene fight() throws Exception {
        // The cap is 300 frames. If no battle starts, null comes back and the test fails on its
        // first use of the battle instead of looping.
        for (int i = 0; i < 300 && GameCanvas.game.scene.battle == null; i++) {
            Phone.frame();
        }
        Phone.loaded();
        return GameCanvas.game.scene.battle;
    }

    // a battle against these enemy ids, started as the script word 战斗 starts it
    private static BattleScene battle(String ids) throws Exception {
        // The ids string "1,2" splits into two entries, and each entry becomes one enemy, in that
        // order.
        GameCanvas.game.scene.startBattle(TextUtil.splitStrings(ids, ","), 0);
        return fight();
    }

    // frames until the heroes choose again or the result panel is up
    private static BattleScene round() throws Exception {
        BattleScene battle = GameCanvas.game.scene.battle;
        // States 2 and 3 are the ones waited through. Any other state, such as 1 for choosing
        // again or 4 and 5 as the tests check, ends the loop, and 3000 frames caps it.
        for (int i = 0; i < 3000 && (battle.battleState == 2 || battle.battleState == 3); i++) {
            Phone.frame();
        }
        return battle;
    }

    // fire through the result panel's pages
    private static void closePanel() throws Exception {
        // Each press turns one page. The loop stops as soon as the scene drops the battle, and it
        // stops after ten presses at most.
        for (int i = 0; i < 10 && GameCanvas.game.scene.battle != null; i++) {
            Phone.press(Phone.FIRE);
        }
    }

    private static Unit person(int roleId) {
        return GameCanvas.game.scene.findUnit((short) roleId);
    }

    @Test(timeout = 30000)
    public void walkingInAnEncounterAreaStartsABattleWithItsEnemies() throws Exception {
        Unit leader = wild();
        // 54 steps, then one enemy of the area's ids 1,2: the second; a roll of 99 here and below: nobody evades or
        // strikes a crit, drops fail
        Phone.rig(99);
        // The point 90,200 is inside the encounter area, which spans x 20 to 170 and y 120 to 250.
        leader.setPosition(90, 200);
        for (int i = 0; i < 200 && GameCanvas.game.scene.battle == null; i++) {
            // i / 10 % 2 flips every ten presses: presses 0 to 9 go down and 10 to 19 go up, so
            // the leader paces back and forth until the step count runs out.
            Phone.press(i / 10 % 2 == 0 ? Phone.DOWN : Phone.UP);
        }
        BattleScene battle = fight();
        assertEquals(1, battle.enemyCount);
        assertEquals(2, battle.enemies[0].roleId);
        Phone.shows("攻击");
        Phone.shows("自动");
    }

    @Test(timeout = 30000)
    public void theMonsterChasesTheLeaderInItsAreaAndTouchingItStartsItsBattle() throws Exception {
        Unit leader = wild();
        // This point is inside the 狼王's area and 40 pixels above it. The leader stays at y 290, so
        // the monster has to do the walking to touch him.
        leader.setPosition(160, 290);
        BattleScene battle = fight();
        assertSame(person(10), GameCanvas.game.scene.encounterUnit);
        assertEquals(290, leader.positionY);
        assertTrue(Math.abs(person(10).positionY - 290) <= 12);
        assertEquals(4, battle.enemies[0].roleId);
    }

    @Test(timeout = 30000)
    public void theTowersPromptStartsItsBattleAndWinningItDestroysTheTower() throws Exception {
        Unit leader = wild();
        // in its range, then touching it: 是否进入箭塔战斗？ 确定
        leader.setPosition(340, 300);
        Phone.frames(2);
        leader.setPosition(340, 318);
        Phone.frames(2);
        Phone.shows("进入箭塔战斗");
        Phone.press(Phone.SOFT_LEFT);
        BattleScene battle = fight();
        assertEquals(2, battle.enemyCount);
        assertEquals(1, battle.enemies[1].roleId);
        // stats[3] is the hit points, so setting it to 1 lets one blow fell each enemy.
        battle.enemies[0].stats[3] = battle.enemies[1].stats[3] = 1;
        Phone.rig(99);
        // Two presses per hero choose attack and confirm its default target.
        Phone.press(Phone.FIRE, 4);
        round();
        closePanel();
        assertEquals(Unit.STATE_DONE, person(11).towerState);
        assertTrue(TextUtil.containsShort(GameData.defeatedTowers, 11));
    }

    @Test(timeout = 30000)
    public void theTowersShotHitsUnlessTheDirectionShownIsPressedInTime() throws Exception {
        Unit leader = wild();
        Unit tower = person(11);
        Unit hero = GameData.roles[1];
        int hp = hero.stats[3];
        // the tower turns up to the leader in its area; the prompt shows left; the shot goes at the second member, 30 + 1
        Phone.rig(97);
        leader.setPosition(360, 262);
        for (int i = 0; i < 100 && tower.towerState != Unit.STATE_ALERT; i++) {
            Phone.frame();
            // The tower's turning is timed by the clock, not by frames, so the loop sleeps between
            // frames.
            Thread.sleep(40);
        }
        // Pressing the direction the prompt shows makes the shot miss, so the second member's hit
        // points stay the same.
        Phone.press(Phone.LEFT);
        Phone.frames(60);
        assertEquals(hp, hero.stats[3]);
        // it turns again after its 3 s; nothing pressed
        Thread.sleep(3100);
        Phone.frames(100);
        assertEquals(hp - 31, hero.stats[3]);
    }

    @Test(timeout = 30000)
    public void theScriptWord战斗StartsABattleThatCannotBeFled() throws Exception {
        Unit leader = wild();
        // The point 350,60 is inside the 40x40 area of 战斗 at 330,40.
        leader.setPosition(350, 60);
        Phone.frames(2);
        // the event first gives task 3
        Phone.press(Phone.FIRE);
        BattleScene battle = fight();
        assertEquals(2, battle.enemyCount);
        // Three presses right reach the flee entry.
        Phone.press(Phone.RIGHT, 3);
        Phone.press(Phone.FIRE);
        Phone.shows("逃跑无效");
        round();
        assertSame(battle, GameCanvas.game.scene.battle);
    }

    @Test(timeout = 30000)
    public void theScriptWord剧情战斗StartsABattleWithoutTheShopAndItsScriptEndsThePrologue() throws Exception {
        Unit leader = wild();
        leader.setPosition(350, 130);
        BattleScene battle = fight();
        // Four presses right reach the shop, which this battle refuses.
        Phone.press(Phone.RIGHT, 4);
        Phone.press(Phone.FIRE);
        Phone.shows("此战不可进商店");
        Phone.press(Phone.FIRE);
        battle.enemies[0].stats[3] = 1;
        Phone.rig(99);
        // Four presses left go back to attack.
        Phone.press(Phone.LEFT, 4);
        Phone.press(Phone.FIRE, 4);
        round();
        closePanel();
        Phone.frames(5);
        // After the prologue's script, GameData is disabled and the leader has skill 3 in his
        // second skill slot.
        assertEquals(false, GameData.enabled);
        assertEquals(3, leader.skills[1].skillId);
    }

    @Test(timeout = 30000)
    public void aLossInTheScriptWord必败战斗GoesBackToTheMapWhereItStood() throws Exception {
        Unit leader = wild();
        leader.setPosition(350, 200);
        BattleScene battle = fight();
        assertEquals(3, battle.enemies[0].roleId);
        // With both heroes at 1 hit point, the 魔头 wins the round.
        GameData.roles[0].stats[3] = GameData.roles[1].stats[3] = 1;
        // 自动
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(5, round().battleState);
        closePanel();
        // An ordinary loss moves the party to chapter 1 at 240,300. Here the chapter and the
        // leader's x stay as they were, and the script sees a result of -1.
        assertEquals(2, GameData.chapterId);
        assertEquals(350, leader.positionX);
        assertEquals(-1, GameCanvas.game.scene.script.battleResult);
    }

    @Test(timeout = 30000)
    public void attackChoosesAnEnemyAndTheBlowIsTheAttackLessHalfItsDefence() throws Exception {
        wild();
        Phone.rig(99);
        BattleScene battle = battle("1,2");
        Unit hero = GameData.roles[0];
        // 攻击, down to the second enemy, 确定; the second hero attacks the first
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        // Targets are numbered from 10 by enemy index, so moving down to the second enemy gives
        // 11.
        assertEquals(11, hero.targets[0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE, 2);
        round();
        // The wolf's defence of 6 halves to 3. For example, with an attack total of 20 the blow is
        // 17, then 99 % (17 / 10 + 1) = 1 is added, which gives 18 and leaves 52 of the bandit's
        // 70.
        int damage = hero.getAttackTotal() - 6 / 2;
        damage += 99 % (damage / 10 + 1);
        assertEquals(70 - damage, battle.enemies[1].stats[3]);
    }

    @Test(timeout = 30000)
    public void aSkillFromItsListCostsItsMpAndThenCoolsDown() throws Exception {
        wild();
        GameData.enabled = false;
        Unit hero = GameData.roles[0];
        GameData.addSkill(hero, 3);
        Phone.rig(99);
        BattleScene battle = battle("1");
        // Giving the wolf 999 hit points keeps it alive, so the following rounds still happen.
        battle.enemies[0].stats[3] = 999;
        int mp = hero.stats[5];
        // 技能: the list with the MP cost; 蓄力 on the hero himself
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.shows("蓄力1级 精神4");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE, 2);
        round();
        assertEquals(mp - 4, hero.stats[5]);
        // The level-1 value of skill 3 becomes the hero's attack bonus.
        assertEquals(Skill.calcValue(hero, (short) 3, (byte) 1), hero.attackBonus);
        // the next round it still cools down for 3
        Phone.press(Phone.FIRE);
        Phone.shows("冷却3");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.shows("还需冷却3回合");
        // A skill that is still cooling down is refused, and the menu stays in display mode 2.
        assertEquals(2, battle.displayMode);
    }

    @Test(timeout = 30000)
    public void anItemHealsTheAllyItIsGivenAndHurtsTheEnemyItIsThrownAt() throws Exception {
        wild();
        Phone.rig(99);
        BattleScene battle = battle("1");
        Unit first = GameData.roles[0];
        // The leader starts at 50 hit points, so the asserted 150 shows how much the potion
        // restored.
        first.stats[3] = 50;
        // the first throws 飞刀 (the bag's third battle item) at the wolf; the second, quicker, gives him 金疮药
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(10, first.targets[0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        round();
        assertEquals(150, first.stats[3]);
        // The thrown knife takes all 50 of the wolf's hit points.
        assertEquals(0, battle.enemies[0].stats[3]);
        assertEquals(1, GameData.countItemInBag(40));
        assertEquals(2, GameData.countItemInBag(1));
    }

    @Test(timeout = 30000)
    public void fleeingSucceedsByTheOddsOfThePartysLevelAgainstTheEnemies() throws Exception {
        wild();
        // a roll of 50: the party below the enemies' level escapes only under 33
        Phone.rig(50);
        battle("2");
        Phone.press(Phone.RIGHT, 3);
        Phone.press(Phone.FIRE);
        Phone.shows("逃跑失败");
        round();
        // level with them, under 66
        GameData.roles[0].stats[0] = GameData.roles[1].stats[0] = 2;
        Phone.press(Phone.FIRE);
        assertNull(GameCanvas.game.scene.battle);
        // subMode 0 is the map.
        assertEquals(0, GameCanvas.game.scene.subMode);
    }

    @Test(timeout = 30000)
    public void theShopSellsShop20sPotionsAndClosesBackToTheBattle() throws Exception {
        wild();
        battle("1");
        // Four presses right reach the shop. Inside it subMode is 3, and closing it returns to 2,
        // the battle.
        Phone.press(Phone.RIGHT, 4);
        Phone.press(Phone.FIRE);
        assertEquals(3, GameCanvas.game.scene.subMode);
        assertEquals(20, GameCanvas.game.scene.shop.shopId);
        Phone.shows("飞刀");
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, GameCanvas.game.scene.subMode);
        Phone.shows("自动");
    }

    @Test(timeout = 30000)
    public void autoBattleRunsRoundsTillAKeyStopsIt() throws Exception {
        wild();
        BattleScene battle = battle("1");
        battle.enemies[0].stats[3] = 999;
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.frames(150);
        assertTrue(battle.autoBattle);
        // battleState / 2 equals 1 only for the round states 2 and 3.
        assertEquals(1, battle.battleState / 2);
        Phone.press(Phone.FIRE);
        assertEquals(1, round().battleState);
    }

    @Test(timeout = 30000)
    public void theSweepGoesToThePaymentDialogAndUnpaidTheBattleGoesOn() throws Exception {
        wild();
        GameData.enabled = false;
        BattleScene battle = battle("1");
        // Two presses left reach the paid sweep, 摧枯拉朽.
        Phone.press(Phone.LEFT, 2);
        Phone.press(Phone.FIRE);
        Phone.shows("摧枯拉朽");
        Phone.press(Phone.FIRE, 2);
        Phone.shows("购买失败");
        assertSame(battle, GameCanvas.game.scene.battle);
        assertEquals(1, battle.battleState);
        // When payment fails, the sweep does nothing, so the wolf keeps all 50 of its hit points.
        assertEquals(50, battle.enemies[0].stats[3]);
    }

    @Test(timeout = 30000)
    public void aWonBattleGivesExperienceLevelsSilverAndRewardsCountsKillsAndGoesBackToTheMap() throws Exception {
        wild();
        // Accepting task 3 first lets these kills count toward it.
        Task.accept(3);
        Unit hero = GameData.roles[0];
        // stats[1] is the experience gathered. Adding this battle's 110 three times gives the 330
        // in the comment below.
        hero.stats[1] = 220;
        int life = hero.stats[13];
        int money = GameData.money;
        Phone.rig(99);
        BattleScene battle = battle("1,1,2");
        for (int i = 0; i < 3; i++) {
            battle.enemies[i].stats[3] = 1;
        }
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(4, round().battleState);
        Phone.shows("获得经验110");
        Phone.shows("获得银两80");
        Phone.shows("获得金疮药×1");
        // 330 experience: 100 to level 2, 190 to level 3, 40 over; lvUPAdd grows life by 20 a level
        Phone.shows("升到\n3级");
        assertEquals(3, hero.stats[0]);
        assertEquals(40, hero.stats[1]);
        // stats[2] holds the experience needed for the next level.
        assertEquals(BattleScene.expForLevel(3), hero.stats[2]);
        assertEquals(life + 40, hero.stats[13]);
        assertEquals(money + 80, GameData.money);
        assertTrue(Task.isFinishable(3));
        closePanel();
        assertEquals(0, GameCanvas.game.scene.subMode);
        // After a win, the party stays in chapter 2, the wild.
        assertEquals(2, GameData.chapterId);
    }

    @Test(timeout = 30000)
    public void aLostBattleTakesThePartyHealedToTheRespawnPoint() throws Exception {
        wild();
        battle("3");
        GameData.roles[0].stats[3] = GameData.roles[1].stats[3] = 1;
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(5, round().battleState);
        Phone.shows("战斗失败");
        closePanel();
        Phone.loaded();
        assertEquals(1, GameData.chapterId);
        // After a loss, the party is sent back to chapter 1 and the respawn point at 240,300.
        assertEquals(240, GameData.roles[0].positionX);
        assertEquals(300, GameData.roles[0].positionY);
        // The second member is back at full life, not at the 1 hit point set before the loss.
        assertEquals(GameData.roles[1].getLifeTotal(), GameData.roles[1].stats[3]);
    }
}
