import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

// Map events, talk, choices, chests, doors, chapters, rest, saving and the ending, played in the shipped village
// (scene 1, /bin/s1e.txt events 1-6, /bin/s1c.txt, /bin/story.txt chapters 1-5, /bin/autoEvent.txt)
public class EventTest {
    @After
    public void backToTitle() throws Exception {
        // Shares WorldTest's teardown back to the title.
        new WorldTest().backToTitle();
    }

    private static ScriptRunner script() {
        return GameCanvas.game.scene.script;
    }

    // walks (at most n frames) until an event runs
    private static void walkIn(int key, int n) throws Exception {
        // Holds the key one frame at a time, stopping the moment a script turns busy. Two more
        // frames let its first step show.
        for (int i = 0; i < n && !script().busy; i++) {
            Phone.hold(key, 1);
        }
        Phone.frames(2);
    }

    // fire pages through the talk box till it closes (or a choice is up)
    private static void talk() throws Exception {
        for (int i = 0; i < 40 && GameCanvas.game.scene.talking && GameCanvas.game.scene.messageBox.mode == 0; i++) {
            // 30 frames first, so the fire pages on instead of only completing the page. 40 pages
            // at most.
            Phone.frames(30);
            Phone.press(Phone.FIRE);
        }
        Phone.frames(2);
    }

    // the n-th answer (from 0) of the choice that is up
    private static void choose(int n) throws Exception {
        // A choice starts on its first answer.
        Phone.press(Phone.DOWN, n);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
    }

    // the emotion and the people's walks of a script run out
    private static void runOut() throws Exception {
        // It also stops when a talk opens, so a later talk() can page it.
        for (int i = 0; i < 300 && script().busy && !GameCanvas.game.scene.talking; i++) {
            Phone.frame();
        }
    }

    @Test(timeout = 30000)
    public void aWalkOnEventTalksWithNameAndFaceAndTheAnswerChosenTakesItsBranchOnce() throws Exception {
        Unit leader = WorldTest.newGame();
        walkIn(Phone.UP, 20);
        assertTrue(script().busy);
        Phone.frames(30);
        Phone.shows("阿福：");
        Phone.shows("少侠留步");
        // 阿福's face (role.txt touxiang4.png), right of the box
        assertEquals(0xE0A060, Phone.pixel(230, 200));
        // a long line: fire shows the page whole, then pages on
        assertTrue(Phone.text(), Phone.text().indexOf("歇一歇") < 0);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.frames(30);
        Phone.shows("歇一歇");
        talk();
        runOut();
        talk();
        assertEquals(MessageBox.MODE_OPTIONS, GameCanvas.game.scene.messageBox.mode);
        Phone.shows("不要");
        choose(0);
        talk();
        assertFalse(script().busy);
        assertEquals(2, GameData.countItemInBag(3));
        // done: back out and in again, nothing runs
        Phone.hold(Phone.DOWN, 6);
        walkIn(Phone.UP, 10);
        assertFalse(script().busy);
        assertEquals(220, leader.positionY);
    }

    @Test(timeout = 30000)
    public void anNpcEventRunsOnFireWhenFacedAndTurnsWalksAndShowsAnEmotionEachTime() throws Exception {
        Unit leader = WorldTest.newGame();
        Unit afu = GameCanvas.game.scene.findUnit((short) 4);
        // 2 is his resting direction. He turns to 0 while the event runs and back after.
        assertEquals(2, afu.direction);
        // round 阿福's walk-on area: left, up, then right till he stops the leader
        Phone.hold(Phone.LEFT, 8);
        Phone.hold(Phone.UP, 26);
        Phone.hold(Phone.RIGHT, 6);
        // Stopped at 170 below 阿福, with no event run: only fire runs this one.
        assertEquals(170, leader.positionY);
        assertTrue("" + leader.positionX, leader.positionX < 230);
        assertFalse(script().busy);
        // Two rounds show the event runs again every time.
        for (int round = 0; round < 2; round++) {
            Phone.press(Phone.FIRE);
            Phone.frames(2);
            assertTrue(script().busy);
            assertEquals(0, afu.direction);
            talk();
            // the emotion over his head (emotion.txt row 1)
            assertTrue(Phone.drawn(0xFF2020));
            int east = afu.positionX;
            for (int i = 0; i < 300 && script().busy; i++) {
                Phone.frame();
                east = Math.max(east, afu.positionX);
            }
            // He walks out to 260 and comes back to 240.
            assertEquals(260, east);
            assertEquals(240, afu.positionX);
            assertEquals(2, afu.direction);
        }
    }

    // right along y 300 and up to the north door at 440,240
    private static void toTheDoor() throws Exception {
        Phone.hold(Phone.RIGHT, 40);
        Phone.hold(Phone.UP, 12);
    }

    @Test(timeout = 30000)
    public void fireOnADoorTogglesItAndTheMapShowsAndBlocksByItsState() throws Exception {
        Unit leader = WorldTest.newGame();
        Phone.hold(Phone.RIGHT, 40);
        // closed: its first cell
        assertEquals(0x7A3A1A, Phone.pixel(200, 100));
        Phone.hold(Phone.UP, 12);
        assertEquals(440, leader.positionX);
        assertEquals(245, leader.positionY);
        Phone.press(Phone.FIRE);
        Phone.shows("北门开了");
        Phone.press(Phone.FIRE);
        // the leader stands still a moment after a toggle
        Thread.sleep(350);
        Phone.hold(Phone.DOWN, 11);
        assertEquals(0xD0C0A0, Phone.pixel(200, 100));
        Phone.hold(Phone.UP, 21);
        // From 245 to 195 means the leader passed through the open door.
        assertEquals(195, leader.positionY);
        // back below it, closed again: it blocks, and the door paired with it (2, at 400,240) opens
        Phone.hold(Phone.DOWN, 11);
        Phone.press(Phone.UP);
        assertEquals(0x7A3A1A, Phone.pixel(160, 160));
        Phone.press(Phone.FIRE);
        Phone.shows("北门关上了");
        Phone.press(Phone.FIRE);
        Thread.sleep(350);
        Phone.hold(Phone.UP, 10);
        // Held at 245: the closed door blocks.
        assertEquals(245, leader.positionY);
        assertEquals(0xD0C0A0, Phone.pixel(160, 160));
        Phone.hold(Phone.LEFT, 8);
        Phone.hold(Phone.UP, 10);
        assertEquals(195, leader.positionY);
    }

    @Test(timeout = 30000)
    public void theElderTalksFromTheGroupOfHisTalkFileWhosePhaseTheDoorsMatch() throws Exception {
        WorldTest.newGame();
        Phone.hold(Phone.LEFT, 10);
        Phone.press(Phone.FIRE);
        Phone.frames(30);
        Phone.shows("村长：");
        Phone.shows("北边的机关门一直关着");
        talk();
        int x = GameData.roles[0].positionX;
        // Steps back to the door's x, at 5 a frame held.
        Phone.hold(Phone.RIGHT, (440 - x) / 5);
        Phone.hold(Phone.UP, 12);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Thread.sleep(350);
        Phone.hold(Phone.DOWN, 11);
        Phone.hold(Phone.LEFT, 60);
        Phone.press(Phone.FIRE);
        Phone.frames(30);
        Phone.shows("北门开了？");
    }

    // up to y 270, left to the inn's door at 120, up to it; fire, the choice
    private static void toTheInn() throws Exception {
        Phone.hold(Phone.UP, 6);
        Phone.hold(Phone.LEFT, 24);
        Phone.hold(Phone.UP, 30);
        Phone.press(Phone.FIRE);
        talk();
    }

    @Test(timeout = 30000)
    public void restAtTheInnHealsTheParty() throws Exception {
        WorldTest.newGame();
        for (int i = 0; i < 2; i++) {
            GameData.roles[i].stats[3] = 1;
            GameData.roles[i].stats[5] = 0;
        }
        toTheInn();
        choose(0);
        assertTrue(GameCanvas.game.scene.resting);
        Phone.shows("睡了一夜");
        // The night's rest is a timed pause.
        Thread.sleep(1600);
        Phone.frames(2);
        talk();
        assertFalse(script().busy);
        for (int i = 0; i < 2; i++) {
            assertEquals(GameData.roles[i].getLife(), GameData.roles[i].stats[3]);
            assertEquals(GameData.roles[i].getSpirit(), GameData.roles[i].stats[5]);
        }
    }

    @Test(timeout = 30000)
    public void aChestOpensOnceItsThingsReachTheBagAndItStaysOpenAfterTheInnSavesAndContinueLoads() throws Exception {
        Unit leader = WorldTest.newGame();
        Phone.hold(Phone.RIGHT, 8);
        Phone.hold(Phone.UP, 12);
        assertEquals(245, leader.positionY);
        Phone.press(Phone.FIRE);
        Phone.shows("银两200");
        Phone.press(Phone.FIRE);
        assertEquals(700, GameData.money);
        assertEquals(1, GameData.countItemInBag(3));
        assertEquals(2, GameData.countStuff(3));
        assertEquals(1, GameData.countEquipOf(3));
        Phone.press(Phone.FIRE);
        Phone.shows("空箱子");
        Phone.press(Phone.FIRE);
        assertEquals(700, GameData.money);
        // the inn saves to slot 1
        Phone.hold(Phone.DOWN, 6);
        Phone.hold(Phone.LEFT, 32);
        Phone.hold(Phone.UP, 30);
        Phone.press(Phone.FIRE);
        talk();
        choose(1);
        Phone.shows("存储完成，已保存到第1个记录");
        Phone.press(Phone.FIRE);
        // the phone starts the game again: 继续游戏, slot 1
        GameData.resetGame();
        Phone.title();
        // Down to 继续游戏, then fire twice to pick slot 1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.loaded();
        Phone.frames(20);
        // Loaded where the inn saved, x 120.
        assertEquals(120, GameData.roles[0].positionX);
        for (int i = 0; i < GameCanvas.game.scene.map.sprites.length; i++) {
            if (GameCanvas.game.scene.map.sprites[i] instanceof ChestContents) {
                assertEquals(1, ((ChestContents) GameCanvas.game.scene.map.sprites[i]).openState);
            }
        }
        assertEquals(700, GameData.money);
        Phone.hold(Phone.DOWN, 21);
        Phone.hold(Phone.RIGHT, 32);
        Phone.hold(Phone.UP, 6);
        Phone.press(Phone.FIRE);
        Phone.shows("空箱子");
    }

    // fire held speeds a chapter's text; once it has scrolled out, fire closes the chapter
    private static void chapterThrough() throws Exception {
        for (int i = 0; i < 100 && GameCanvas.game.scene.story != null; i++) {
            // Five frames per round, up to 100 rounds.
            Phone.hold(Phone.FIRE, 5);
        }
    }

    // through the north door into 夜幕: the night map, a line, chapter 1
    private static void night() throws Exception {
        toTheDoor();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Thread.sleep(350);
        walkIn(Phone.UP, 30);
    }

    @Test(timeout = 30000)
    public void aScriptChangesTheMapThenAChapterScrollsItsTitleAndTextInTheRainAndLoadsTheSceneItNames() throws Exception {
        Unit leader = WorldTest.newGame();
        night();
        assertTrue(script().busy);
        assertEquals(0x2A3A5A, Phone.pixel(10, 10));
        talk();
        assertTrue(GameCanvas.game.scene.story != null);
        Phone.frames(60);
        Phone.shows("第一章　夜雨");
        Phone.shows("跳过");
        assertTrue(Phone.drawn(0x999999) || Phone.drawn(0xCCCCCC));
        chapterThrough();
        Phone.loaded();
        Phone.frames(20);
        assertTrue(GameCanvas.game.scene.story == null);
        assertEquals(1, GameData.chapterId);
        assertEquals(240, leader.positionX);
        assertEquals(300, leader.positionY);
        assertEquals(0x6A9A4A, Phone.pixel(230, 10));
    }

    @Test(timeout = 30000)
    public void theLeavingEventIsThereOnlyAfterTheNightThenItsChaptersLeadToTheEndingAndTheTitle() throws Exception {
        Unit leader = WorldTest.newGame();
        // before the night: nothing at the village's north end
        Phone.hold(Phone.LEFT, 8);
        Phone.hold(Phone.UP, 54);
        assertFalse(script().busy);
        assertEquals(30, leader.positionY);
        Phone.hold(Phone.DOWN, 54);
        Phone.hold(Phone.RIGHT, 8);
        night();
        talk();
        chapterThrough();
        Phone.loaded();
        Phone.frames(20);
        Phone.hold(Phone.LEFT, 8);
        walkIn(Phone.UP, 54);
        assertTrue(script().busy);
        talk();
        choose(0);
        // 告别: the vignette
        Phone.frames(30);
        Phone.shows("告别");
        assertTrue(Phone.drawn(0x808080) || Phone.drawn(0xC0C0C0));
        chapterThrough();
        // 执行自动事件 1: the fade out, the wild, where it runs chapter 2 among petals
        for (int i = 0; i < 100 && GameCanvas.game.splash == null; i++) {
            Phone.frame();
        }
        Phone.loaded();
        Phone.frames(30);
        assertEquals(2, GameData.chapterId);
        Phone.shows("第二章　远行");
        assertTrue(Phone.drawn(0xFFA0C0));
        chapterThrough();
        Phone.frames(2);
        assertEquals(3, GameCanvas.game.scene.mode);
        Phone.shows("全剧终");
        Phone.press(Phone.FIRE);
        Phone.loaded();
        assertEquals(3, GameCanvas.state);
    }

    // a script of the scene file's syntax, run as an event
    private static void run(String rows) throws Exception {
        String[] lines = TextUtil.splitStrings(rows, "\n");
        ScriptEntry e = new ScriptEntry();
        // Id 19 is the event the tests later check with isEventDone.
        e.id = 19;
        e.rows = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            e.rows[i] = TextUtil.splitStrings(lines[i], ",");
        }
        script().startEvent(e);
        Phone.frames(2);
    }

    @Test(timeout = 30000)
    public void aChapterTitledByAPictureScrollsItsTextFireClosesItOnlyOnceTheTextIsOutAndOneWithNoTextIsSkipped() throws Exception {
        WorldTest.newGame();
        run("显示章节,5");
        Phone.frames(60);
        Phone.shows("少年回望来路，");
        // fire each frame: the chapter closes only after the continue prompt has shown
        String last = "";
        // Fire every frame, up to 400. The last text seen before closing must be the prompt.
        for (int i = 0; i < 400 && GameCanvas.game.scene.story != null; i++) {
            last = Phone.text();
            Phone.press(Phone.FIRE);
        }
        assertTrue(last, last.indexOf("按确定键继续") >= 0);
        run("显示章节,4");
        Phone.frames(10);
        assertTrue(GameCanvas.game.scene.story != null);
        // Chapter 4 has no text, so 跳过 closes it.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(GameCanvas.game.scene.story == null);
        assertFalse(script().busy);
    }

    @Test(timeout = 30000)
    public void theFallingPetalsOfAChapterTakeTheSequencesTheDiceRoll() throws Exception {
        WorldTest.newGame();
        // a negative roll of -1 picks the last of piaohua.av's two sequences
        Phone.rig(-1);
        run("显示章节,2");
        Phone.frames(2);
        // flyers is a private static field, read by reflection.
        Field field = MenuScreen.class.getDeclaredField("flyers");
        field.setAccessible(true);
        Sprite[] flyers = (Sprite[]) field.get(null);
        GameCanvas.random = new Random();
        for (int i = 0; i < flyers.length; i++) {
            assertEquals(1, flyers[i].getSequence());
        }
    }

    @Test(timeout = 30000)
    public void aConditionThatFailsSkipsItsBlockNestedBlocksTooAndTheAnswerChosenTakesItsBranch() throws Exception {
        WorldTest.newGame();
        // There is no item 9, so the first block is skipped. 无道具 holds: one stuff 3, the nested
        // 有道具 block is skipped, +10, then +100. 500 becomes 610.
        run("有道具,9\n{\n获取道具,3\n}\n无道具,9\n{\n获取材料,3\n有道具,9\n{\n改变金钱,1\n}\n改变金钱,10\n}\n改变金钱,100");
        assertFalse(script().busy);
        assertEquals(0, GameData.countItemInBag(3));
        assertEquals(1, GameData.countStuff(3));
        assertEquals(610, GameData.money);
        assertTrue(GameData.isEventDone(19));
        // Answer 1 is 乙, a second stuff 3.
        run("选择,甲,乙\n选择了,甲\n{\n获取道具,3\n}\n选择了,乙\n{\n获取材料,3\n}");
        choose(1);
        assertFalse(script().busy);
        assertEquals(0, GameData.countItemInBag(3));
        assertEquals(2, GameData.countStuff(3));
    }

    @Test(timeout = 30000)
    public void commandsOnAPersonOutsideTheTeamOrAwayFromTheMapGoOnAndTheSecondEndingGivesItsEventAndPlaysOn() throws Exception {
        WorldTest.newGame();
        // 阿福 (4) is a person of role.txt, not of the team; 狼王 (10) is not on the village's map
        run("加经验,4,100\n经脉等级,4,1,<,9\n{\n改变金钱,1\n}\n技能等级,4,1,<,9\n{\n改变金钱,10\n}\n播放动作,10,1\n改变金钱,100");
        assertFalse(script().busy);
        assertEquals(600, GameData.money);
        // Mode 3 is the ending; it marks event 30 done.
        run("游戏结局2,1,30");
        assertEquals(3, GameCanvas.game.scene.mode);
        assertEquals(2, GameCanvas.game.scene.endingType);
        assertTrue(GameData.isEventDone(30));
        assertFalse(script().busy);
        Phone.press(Phone.FIRE);
        // Fire returns to play, mode 2.
        assertEquals(2, GameCanvas.game.scene.mode);
        // a hero's card unfolds with his name; fire puts it away and the script goes on
        run("骚人名片,1\n改变金钱,1");
        Phone.frames(20);
        Phone.shows("李逍遥");
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertFalse(script().busy);
        assertEquals(601, GameData.money);
    }

    @Test(timeout = 30000)
    public void theMagicCircleShowsItsAnimationThenTeleportsTheLeaderHome() throws Exception {
        Unit leader = WorldTest.newGame();
        Phone.hold(Phone.UP, 6);
        Phone.hold(Phone.LEFT, 37);
        walkIn(Phone.UP, 10);
        assertTrue(script().busy);
        assertTrue(GameCanvas.game.scene.animations != null);
        assertTrue(Phone.drawn(0x8080FF));
        // At most 100 frames for the animation and teleport.
        for (int i = 0; i < 100 && script().busy; i++) {
            Phone.frame();
        }
        assertFalse(script().busy);
        assertEquals(240, leader.positionX);
        assertEquals(300, leader.positionY);
        // The second member is moved home with the leader.
        assertEquals(240, GameData.roles[1].positionX);
    }
}
