/*
 * These tests drive the game through simulated key presses and frame waits, then read its static
 * state: GameCanvas.state, GameData's chapter, party and positions, the scene width, the current
 * music and the colours drawn. Each test plays forward from the title, mostly through the newGame
 * and walkOut helpers, and newGame hands back the leader for the position checks. The save test
 * instead calls saveChit, resetGame and loadTeamSlot directly and checks each restored field. The
 * map test only loads a map image and a TileMap. Game state is static and saves outlive a test, so
 * backToTitle must run after each one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

// New game, walking, scene exits and Continue, played from the title menu; the data is the shipped
// village (scene 1: an elder at 180,300, a tree at 340,200, the exit at its bottom right) and the wild (scene 2)
public class WorldTest {
    /**
     * The roles guard skips the reset when a test never started a game, as in the map test. Each
     * save store is then deleted so later tests list no slots. A slot that was never written has
     * no store, so its deletion exception is swallowed.
     */
    @After
    public void backToTitle() throws Exception {
        if (GameData.roles != null) {
            GameData.resetGame();
        }
        for (int i = 0; i < GameData.chitNames.length; i++) {
            try {
                RecordStore.deleteRecordStore(GameData.chitNames[i]);
            } catch (Exception e) {
            }
        }
    }

    // 新游戏, fire held through the prologue, any key, the first scene loaded and faded in
    static Unit newGame() throws Exception {
        Phone.title();
        Phone.press(Phone.FIRE);
        Phone.hold(Phone.FIRE, 20);
        // The hold above scrolls the prologue to its end, so this press answers 按任意键开始.
        Phone.press(Phone.FIRE);
        Phone.loaded();
        Phone.frames(20);
        // Index 0 is the leader, the unit the walking tests move and measure.
        return GameData.roles[0];
    }

    // walks until the exit's fade out has started the next scene's loading, then waits for it
    static void walkOut(int key) throws Exception {
        // Each pass holds the key for one frame and the loop stops as soon as splash is set. The
        // cap of 300 frames ends the walk even if no exit is reached.
        for (int i = 0; i < 300 && GameCanvas.game.splash == null; i++) {
            Phone.hold(key, 1);
        }
        Phone.loaded();
        Phone.frames(20);
    }

    @Test(timeout = 30000)
    public void newGameScrollsThePrologueThenShowsTheFirstSceneWithTheParty() throws Exception {
        Phone.title();
        Phone.press(Phone.FIRE);
        Phone.shows("天下大乱，群雄并起。");
        // fire held speeds the scroll: 20 frames see it out
        Phone.hold(Phone.FIRE, 20);
        Phone.shows("按任意键开始");
        Phone.press(Phone.FIRE);
        Phone.loaded();
        Phone.frames(20);
        // 5 is also the state the Continue test reaches after loading a slot.
        assertEquals(5, GameCanvas.state);
        assertEquals(1, GameData.chapterId);
        assertEquals(480, GameCanvas.game.scene.width);
        assertEquals(2, GameData.roles.length);
        assertEquals("李逍遥", GameData.roles[0].name);
        assertEquals("赵灵儿", GameData.roles[1].name);
        // The leader starts 60 to the right of the elder at 180,300, so walking left runs straight
        // into him.
        assertEquals(240, GameData.roles[0].positionX);
        assertEquals(300, GameData.roles[0].positionY);
        // the ground, the leader, the follower and the elder
        assertTrue(Phone.drawn(0x6A9A4A));
        assertTrue(Phone.drawn(0xC04040));
        assertTrue(Phone.drawn(0x4040C0));
        assertTrue(Phone.drawn(0xC0C040));
    }

    @Test(timeout = 30000)
    public void theKeysWalkTheLeaderTillPeopleMapPiecesOrTheEdgeStopItAndTheFollowerTrails() throws Exception {
        Unit leader = newGame();
        Unit follower = GameData.roles[1];
        // left into the elder: his foot box stops the leader's
        Phone.hold(Phone.LEFT, 30);
        assertEquals(300, leader.positionY);
        // The leader must end above 196 (180 plus 8 and 8) and below 210, so it stopped just right
        // of the elder instead of passing through. The follower stays farther right, behind it.
        assertTrue(leader.positionX + " " + follower.positionX, leader.positionX > 180 + 8 + 8 && leader.positionX < 210);
        assertEquals(300, follower.positionY);
        assertTrue(follower.positionX > leader.positionX);
        // 6 right to under the tree, 2 up into its box
        Phone.hold('6', (340 - leader.positionX) / leader.moveStep);
        assertEquals(340, leader.positionX);
        Phone.hold('2', 30);
        assertEquals(340, leader.positionX);
        // Walking up stops with the leader's y at least 4 below the tree's 200 and under 210.
        assertTrue("" + leader.positionY, leader.positionY - 4 >= 200 && leader.positionY < 210);
        // 4 left and 8 down to the map's bottom edge
        Phone.hold('4', 4);
        assertEquals(320, leader.positionX);
        // 80 frames of 5 would go far past the map, so the leader is held at 480.
        Phone.hold('8', 80);
        assertEquals(480, leader.positionY);
        // The follower trails the leader's straight path down at x 320 and is still above it.
        assertEquals(320, follower.positionX);
        assertTrue(follower.positionY < 480);
    }

    @Test(timeout = 30000)
    public void anExitAreaLoadsTheSceneItJoinsAtItsArrivalPointWithItsMapAndMusic() throws Exception {
        Unit leader = newGame();
        // music on (音乐设置)
        GameConfig.playMusic = true;
        // 60 frames right at 5 each take the leader from 240 to the map's right side, above the
        // bottom right exit.
        Phone.hold(Phone.RIGHT, 60);
        walkOut(Phone.DOWN);
        assertEquals(2, GameData.chapterId);
        assertEquals(400, GameCanvas.game.scene.width);
        assertEquals("yewai.mid", Main.currentMusic);
        // Scene 2 places the arrivals at 60,60, and walking back out puts them in scene 1 at
        // 420,420.
        assertEquals(60, leader.positionX);
        assertEquals(60, leader.positionY);
        assertTrue(Phone.drawn(0x9A8A5A));
        assertTrue(Phone.drawn(0x4040C0));
        walkOut(Phone.UP);
        assertEquals(1, GameData.chapterId);
        assertEquals("cun.mid", Main.currentMusic);
        assertEquals(420, leader.positionX);
        assertEquals(420, leader.positionY);
    }

    @Test(timeout = 30000)
    public void continueListsTheSavedSlotsAndLoadsTheGameWhereItWasSaved() throws Exception {
        Unit leader = newGame();
        Phone.hold(Phone.LEFT, 4);
        // 4 frames left from 240 give 220, clear of the elder. This x is what the loaded save must
        // restore.
        int x = leader.positionX;
        // the in-game menu's 系统 page: 储存记录, slot 1
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.shows("存储完成");
        // back to the title: 返回标题
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        Phone.loaded();
        // 3 is the state after returning to the title, where 继续游戏 is offered.
        assertEquals(3, GameCanvas.state);
        // 继续游戏
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.shows("李逍遥 LV 1");
        // Slot 2 was never saved, so choosing it shows 没有存档数据 and leaves the list open. UP goes
        // back to slot 1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.shows("没有存档数据");
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.loaded();
        assertEquals(5, GameCanvas.state);
        assertEquals(1, GameData.chapterId);
        assertEquals(x, GameData.roles[0].positionX);
        assertEquals(300, GameData.roles[0].positionY);
        assertEquals(2, GameData.roles.length);
    }

    @Test(timeout = 30000)
    public void aSaveWrittenByTheGameIsReadBackWhole() throws Exception {
        Unit leader = newGame();
        Phone.hold(Phone.UP, 3);
        // Every line here sets a value that differs from a new game's, so each saved part is
        // checked.
        GameData.addItem(2, 5);
        GameData.addStuff(2, 4);
        GameData.addEquip(2, 3);
        GameData.money += 123;
        GameData.doneEvents = new int[] {7};
        GameData.setRoleSequence((short) 3, (byte) 2);
        Task.accept(1);
        GameData.battleEvents[1].owned = true;
        leader.stats[0] = 4;
        leader.skills[0].level = 3;
        GameData.roles[1].equipment[2] = new Equipment(2, 1);
        GameData.liveBackPos = 2;
        GameData.chitPadding = 30;
        GameData.enabled = false;
        GameData.saveChit(0);
        // After the reset, every value the asserts read must come from the save file.
        GameData.resetGame();

        GameData.loadTeamSlot((byte) 0);
        assertEquals(1, GameData.chapterId);
        assertEquals(2, GameData.roles.length);
        leader = GameData.roles[0];
        assertEquals(4, leader.stats[0]);
        assertEquals(3, leader.skills[0].level);
        assertEquals(1, leader.equipment[0].itemId);
        assertEquals(2, GameData.roles[1].equipment[2].itemId);
        assertEquals(1, GameData.roles[1].equipment[2].enhanceLevel);
        // 3 frames up from 300 at 5 each give 285.
        assertEquals(285, GameData.findRoleState(1).positionY);
        // 623 is the new game's 500 plus the 123 added.
        assertEquals(623, GameData.money);
        // 7 is the 5 added plus the 2 the new game already holds.
        assertEquals(7, GameData.countItemInBag(2));
        assertEquals(4, GameData.countStuff(2));
        // The added equipment is expected in the last entry of equipBag[2].
        assertEquals(2, GameData.equipBag[2][GameData.equipBag[2].length - 1].itemId);
        assertEquals(3, GameData.equipBag[2][GameData.equipBag[2].length - 1].enhanceLevel);
        assertEquals(7, GameData.doneEvents[0]);
        assertEquals(2, GameData.roleSequences[0][1]);
        assertEquals(1, GameData.tasks[0].taskId);
        assertTrue(GameData.battleEvents[1].owned);
        assertEquals(2, GameData.liveBackPos);
        // the last fields: nothing before them was read short or long
        assertEquals(30, GameData.chitPadding);
        assertFalse(GameData.enabled);
    }

    @Test(timeout = 30000)
    public void anExitWithTheWipeTransitionStillLoadsTheSceneItJoins() throws Exception {
        newGame();
        GameCanvas.game.scene.transition.setStyle(TransitionEffect.STYLE_WIPE);
        Phone.hold(Phone.RIGHT, 60);
        walkOut(Phone.DOWN);
        assertEquals(2, GameData.chapterId);
        // The wipe must have finished once the next scene is running.
        assertFalse(GameCanvas.game.scene.transition.isAnimating());
    }

    // /map/states.map (test data): layer pieces: none (an empty name) at 20,60, tree.png at 60,100 (its foot box 16x8);
    // rock.png under them at 40,40 and in front at 120,40, each shown in room states 5 and 0
    @Test(timeout = 30000)
    public void aMapPieceShowsInEachRoomStateItListsAndAnEmptyPieceNeitherDrawsNorBlocks() throws Exception {
        Phone.start();
        Image image = TextUtil.loadMap("/map/states.map");
        int[] pixel = new int[1];
        // The mask drops the alpha byte. The probes at 30,20 and 130,20 read the rock colour and
        // the one at 60,70 reads the tree's.
        image.getRGB(pixel, 0, 1, 30, 20, 1, 1);
        assertEquals(0x6A6A6A, pixel[0] & 0xFFFFFF);
        image.getRGB(pixel, 0, 1, 130, 20, 1, 1);
        assertEquals(0x6A6A6A, pixel[0] & 0xFFFFFF);
        image.getRGB(pixel, 0, 1, 60, 70, 1, 1);
        assertEquals(0x2A5A2A, pixel[0] & 0xFFFFFF);
        TileMap map = new TileMap();
        map.load("/map/states.map", "/map/pictures/", "/map/pictures");
        // The first box meets the tree's foot box. The second lies over the empty piece at 20,60
        // and is not blocked.
        assertTrue(map.intersects(new short[] {58, 94, 4, 4}, null, 1));
        assertFalse(map.intersects(new short[] {18, 56, 4, 4}, null, 1));
    }
}
