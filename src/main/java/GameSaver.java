/*
 * Runs the explorable world: a splash-screen thread calls load, which reads the role and game
 * tables the first time and then has loadScene build the tile map, people, chests, doors, clouds,
 * encounter areas and random-event areas from the scene's event file before placing the party.
 * Each frame, update advances the ScriptRunner, moves the party and other units, finishes script
 * animations and moves the camera. paint and keyPressed use mode and subMode to choose what is
 * drawn and what gets input. Scene changes and battles both end in startLoading, so pendingScene,
 * arrival and the static savedPos must be set before it runs. Timed pauses, camera moves,
 * animations and sub-screens resume the script through advanceScript when they end.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 游戏世界：当前场景的地图与人物、事件脚本、对话、剧情，以及从这里打开的菜单、商店和战斗。
 *
 * 场景（scene.txt 一行）：第2列地图类型（2 野外：会遇敌、遇随机事件、可用坐骑），第3列地图文件（/map/ 下，
 * 图片在 /map/pictures），第4列事件文件（/bin/ 下，-1 或 0 没有），第5列视角（2 不做遮挡半透明），
 * 第6、7列战斗背景和音乐（gameSet.txt 的 battleMap、music）。事件文件里除了 ScriptRunner 的事件，还有：
 *   npc:..end      制表符分隔：角色id x y 方向 行为 [区域 x,y,w,h|0] [数据 a,b,..|0]
 *                  行为 0 站立，2 走动，3 追人（数据：敌人id），4 箭塔（数据：伤害，敌人id..），
 *                  5、6 小动物（数据：Unit.spawnData），7 游荡伤人（数据：Unit.spawnData）
 *   enemy:..end    n=x,y,w,h,敌人id,..    遇敌区域
 *   fortune:..end  n=x,y,w,h,奇遇id,..    随机事件区域（fortune.txt）
 *   chest:..end    制表符分隔：编号 x y 图片 [前置事件|0] [银两] [道具 id,数量|..|0] [材料 ..|0] [装备 id,数量[,精炼]|..|0]
 *   door:..end     制表符分隔：门id x y 图片 相连门id
 *   cloud:..end    制表符分隔：x y 图片 门组值
 * 新游戏：gameSet.txt 的 defaultChapter 场景，default = 队长的 x,y[,方向]，defaultAutoEvent 开场自动事件。
 */
public final class GameSaver implements CompletionListener {
    // 骑着坐骑；坐骑会飞
    static boolean mounted;
    /**
     * Both mount flags are static, so they outlast each loadScene. When riding is set, placeParty
     * keeps the leader out of the sorted sprite list and puts it in map.overlays. While mounted,
     * placeParty also copies riding into the leader's riding and passThrough.
     */
    static boolean riding;
    // 当前场景的到达点（sceneChange.txt S<id>P）
    static short[][] scenePoints;
    // 进入当前场景时的到达点（战败后回到复活点）
    static byte savedPos;

    // 1 读取中，2 游戏中，3 结局
    byte mode;
    // 0 行走，1 游戏菜单，2 战斗，3 商店，4 礼包，5 快捷菜单，6 超值服务/随身商店，7 精炼装备
    byte subMode;
    /**
     * Rebuilt by each loadScene. Resting, black screens, camera glides, animations, cards and the
     * upgrade screen in this class all resume it through advanceScript.
     */
    ScriptRunner script;
    GameScreen activeMenu;
    BattleScene battle;
    /**
     * Enemy ids of the fight in progress; beginBattle sets them and endScene clears them.
     */
    short[] battleEnemies;
    MessageBox messageBox;
    /**
     * While true, moveParty reads no direction keys, and in walking mode every key goes to
     * messageBox.
     */
    boolean talking;
    Sprite speakerMark;
    StoryScene story;
    ShopScreen shop;
    ShopScreen2 serviceShop;
    // serviceShop 是 showConfirm 弹出的单项购买
    boolean busy;
    GiftPackScreen giftScreen;
    BattleScreen overlay;
    /**
     * While true, the party cannot move and walking-mode keys go to overlay.
     */
    boolean overlayOpen;
    Popup popup;
    WidgetContainer emotions;
    TileMap map;
    TransitionEffect transition;
    String[] menuLabels;
    boolean autoSkip;

    // 场景
    int width;
    /**
     * Never smaller than the screen (see reloadMap), so the camera clamp in updateCamera always
     * has a non-negative range.
     */
    int height;
    byte viewMode;
    byte mapType;
    boolean controlEnabled;
    /**
     * Rows of x, y, w, h followed by enemy ids from the enemy: block. encounterIndex selects the
     * row that startBattle draws enemies from.
     */
    short[][] encounterAreas;
    byte encounterIndex;
    /**
     * Each fortune: row is kept here in full, area plus ids. events keeps only the ids at the same
     * index, so one eventIndex addresses both.
     */
    short[][] eventAreas;
    byte eventIndex;
    short[][] events;
    int bgColor;
    /**
     * When set, element 0 replaces the leader's direction once in placeParty, which then clears
     * it.
     */
    short[] sceneArgs;
    /**
     * Makes the next changeScene load at once instead of fading out first; that call consumes it.
     */
    boolean skipTransition;
    /**
     * Scene id that the next load passes to loadScene; battles reset it to the current chapter.
     */
    private short pendingScene;
    // 下次读入场景时队长的 x, y, 方向
    private short[] arrival;
    /**
     * Top-left of the view in map pixels, kept in 0..width-screenWidth (and the same for y) by
     * updateCamera.
     */
    private short cameraX;
    private short cameraY;
    /**
     * The leader's own sprite, held while a mount sprite replaces it; changeMount puts it back on
     * dismount.
     */
    private Sprite riderSprite;
    // 精炼：队员身上和包裹里的装备
    private String upgradeTitle;
    private Equipment[] upgradeItems;
    private ChoiceList upgradeList;

    // 战斗
    Unit encounterUnit;
    /**
     * beginBattle and endScene both reset it to true. If it is false when endScene runs with
     * unloadBeforeBattle, the party is healed and returns to the savedPos point instead of the
     * spot where the fight began.
     */
    boolean keepPosition = true;
    /**
     * With useEnemyFlash on, paintMap fills the screen white on every even frame while this is
     * set.
     */
    boolean flashing;
    long flashStart;

    // 队长面前的东西（Fortune 处理确定键）
    boolean chestAhead;
    ChestContents chest;
    boolean roleAhead;
    Unit role;
    boolean doorAhead;
    SwitchDoor pendingDoor;
    /**
     * Blocks party movement until 300 ms after lastToggleTime; update clears it.
     */
    boolean doorToggledFlag;
    long lastToggleTime;

    // 脚本演出
    boolean teleportEffect;
    boolean teleporting;
    /**
     * Read by updateEffects: four values go to moveRoleTo after teleportAnim ends, and five go to
     * placeRole after effectAnim ends.
     */
    short[] pendingSpawn;
    Sprite teleportAnim;
    boolean teleportAnimPlaying;
    Sprite effectAnim;
    String restText;
    long restDuration;
    long restStart;
    boolean resting;
    short focusX;
    short focusY;
    /**
     * A value of 1 makes the camera follow focusTarget; any other value aims it at focusX, focusY
     * while focusing is on.
     */
    byte focusMode;
    /**
     * While true, the camera snaps to its target each frame. While false, it glides at most 10
     * pixels per axis per frame and resumes the script when it arrives.
     */
    boolean focusReady = true;
    boolean focusing;
    Unit focusTarget;
    /**
     * Layer of each animations entry: 0 is drawn before the map's front pass and 1 after it.
     */
    byte[] animLayers;
    Sprite[] animations;
    String blackScreenText;
    long blackScreenStart;
    int blackScreenDuration;
    boolean blackScreen;
    boolean shaking;
    byte endingId;
    /**
     * In ending mode, a value of 1 makes a confirm key reset the game and open the menu; any other
     * value returns to play.
     */
    byte endingType;
    /**
     * Nonzero while a hero card is shown. update is paused, and a confirm key clears it and
     * resumes the script.
     */
    short cardHeroId;
    private Image cardImage;

    public GameSaver() {
        // The transition object lives as long as the world. Its style is set only here; startIn,
        // startOut and isAnimating drive it later.
        this.transition = new TransitionEffect();
        this.transition.setStyle(1);
    }

    // 开始新游戏，或读取 Main.saveSlot 号存档
    public final void start() {
        // Mode 1 keeps update and keyPressed idle until load finishes and sets mode 2.
        this.mode = 1;
        this.subMode = 0;
        this.startLoading();
    }

    private void startLoading() {
        // Control stays off until load ends, so no key moves the party while the splash thread
        // rebuilds the scene.
        this.controlEnabled = false;
        GameCanvas.game.splash = new SplashScreen();
        GameCanvas.game.splash.start();
    }

    // 读取线程（SplashScreen）
    public final void load() {
        // Runs on the splash thread. The splash reference can be null, so each progress update
        // checks it first.
        SplashScreen splash = GameCanvas.game.splash;
        try {
            if (GameConfig.noCacheUsed) {
                ResourceCache.clearAll();
            }
            // The tables and the team are read only while GameData.roles is null. Once it is set,
            // a load only rebuilds pendingScene, which is how battles and scene changes reuse this
            // method.
            if (GameData.roles == null) {
                GameData.loadRoleTables();
                GameData.loadGameSettings();
                SwitchDoor.loadData();
                if (Main.instance.loadingSave) {
                    Main.instance.loadingSave = false;
                    GameData.loadTeamSlot(Main.instance.saveSlot);
                    // The saved position comes from the leader's role state. Without that state,
                    // arrival stays unset and placeParty falls back to the savedPos point.
                    AnimationData state = GameData.findRoleState(GameData.roles[0].roleId);
                    if (state != null) {
                        this.arrival = new short[]{state.positionX, state.positionY, state.direction};
                    }
                } else {
                    GameData.loadTeam();
                    GameData.chapterId = GameData.defaultChapter;
                    this.arrival = GameData.defaultPosition;
                    GameData.autoEventId = GameData.defaultAutoEvent;
                    // The opening event is only flagged here; loadScene fires it at its end, once
                    // the scene exists.
                    ScriptRunner.autoEventFired = GameData.autoEventId > 0;
                }
                this.pendingScene = GameData.chapterId;
            }
            if (splash != null) {
                splash.targetProgress = 30;
            }
            this.loadScene(this.pendingScene);
            if (splash != null) {
                splash.targetProgress = 100;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.mode = 2;
        this.controlEnabled = true;
        this.transition.startIn();
        GameCanvas.game.splash = null;
    }

    private void loadScene(short sceneId) {
        // chapterId is set first, so every later step that looks up the current scene sees the new
        // one.
        GameData.chapterId = sceneId;
        // Cleared so that points from the previous scene cannot place the party. placeParty uses
        // them only if they are set again before it runs.
        scenePoints = null;
        short idx = GameData.indexOfSceneId(sceneId);
        this.map = new TileMap();
        this.mapType = 0;
        this.viewMode = 0;
        String events = null;
        // An unknown scene id (idx < 0) leaves an empty map, map type 0, view 0 and no event file.
        if (idx >= 0) {
            this.mapType = (byte) GameData.sceneMapTypes[idx];
            if (GameData.sceneViewModes != null && idx < GameData.sceneViewModes.length) {
                this.viewMode = GameData.sceneViewModes[idx];
            }
            if (GameData.sceneMapFiles[idx] != null) {
                this.map.load("/map/" + GameData.sceneMapFiles[idx], "/map/pictures/", "/map/pictures");
            }
            if (GameData.sceneEventFiles[idx] != null) {
                events = "/bin/" + GameData.sceneEventFiles[idx];
            }
            // Music restarts only when no player exists or the scene's track differs from the
            // current one, so moving between scenes that share a track does not restart it.
            if (GameData.sceneMusic != null && idx < GameData.sceneMusic.length && GameData.musicNames != null
                    && GameData.sceneMusic[idx] < GameData.musicNames.length
                    && (Main.musicPlayer == null || !GameData.musicNames[GameData.sceneMusic[idx]].equals(Main.currentMusic))) {
                Main.instance.playMusic(GameData.musicNames[GameData.sceneMusic[idx]], -1, GameConfig.musicVolume);
            }
        }
        // reloadMap must run after the new map is loaded, because it sets width and height, which
        // the camera clamp uses below.
        reloadMap();
        this.script = new ScriptRunner();
        this.script.loadSceneEvents(sceneId);
        this.emotions = new WidgetContainer();
        this.eventAreas = null;
        this.events = null;
        this.talking = false;
        this.resting = false;
        this.blackScreen = false;
        this.shaking = false;
        this.animations = null;
        this.animLayers = null;
        this.effectAnim = null;
        this.teleportAnim = null;
        this.pendingSpawn = null;
        // text stays null when the scene has no event file; loadPeople, loadThings and both area
        // tables are then given null.
        String text = null;
        if (events != null) {
            this.script.loadEvents(events, sceneId);
            text = TextUtil.loadTextFile(events);
        }
        this.loadPeople(text);
        this.loadThings(text);
        this.encounterAreas = TextUtil.parseShortTable(text, "enemy:", "end", "=");
        short[][] rows = TextUtil.parseShortTable(text, "fortune:", "end", "=");
        // A fortune row such as {10,20,64,32,3,7} adds the whole row to eventAreas and {3,7} to
        // events at the same index.
        for (int i = 0; rows != null && i < rows.length; i++) {
            this.eventAreas = TextUtil.appendShortRow(this.eventAreas, rows[i]);
            short[] ids = new short[rows[i].length - 4];
            System.arraycopy(rows[i], 4, ids, 0, ids.length);
            this.events = TextUtil.appendShortRow(this.events, ids);
        }
        // Placed after all scene sprites are added, so the single sortAll below orders the party
        // together with them.
        this.placeParty();
        this.map.sortAll();
        this.focusing = false;
        this.focusReady = true;
        this.focusTarget = null;
        // focusReady was just set to true, so this call snaps the camera onto the leader instead
        // of gliding.
        this.updateCamera();
        // The auto event fires last, after people, things and the camera are ready. The flag is
        // cleared first so the event runs once.
        if (ScriptRunner.autoEventFired) {
            ScriptRunner.autoEventFired = false;
            if (ScriptRunner.autoEvents == null) {
                ScriptRunner.loadAutoEvents();
            }
            this.script.triggerAutoEvent(GameData.autoEventId);
        }
    }

    // 队伍放到到达点
    private void placeParty() {
        Unit leader = GameData.roles[0];
        // An explicit arrival from a save, a new game or a battle return wins. Otherwise the
        // 1-based savedPos point is used, so savedPos 2 picks scenePoints[1]; a value of 0 or one
        // out of range leaves the leader where it is.
        short[] at = this.arrival;
        if (at == null && scenePoints != null && savedPos > 0 && savedPos <= scenePoints.length) {
            at = scenePoints[savedPos - 1];
        }
        if (at != null) {
            leader.setPosition(at[0], at[1]);
            if (at.length > 2) {
                leader.setDirection(at[2]);
            }
        }
        // A direction from sceneArgs overrides any direction stored with the arrival point.
        if (this.sceneArgs != null) {
            leader.setDirection(this.sceneArgs[0]);
            this.sceneArgs = null;
        }
        // arrival is one-shot. After this, loads fall back to savedPos unless something sets
        // arrival again.
        this.arrival = null;
        for (int i = 0; i < GameData.roles.length; i++) {
            GameData.roles[i].movingToTarget = false;
            // While mounted, only the leader is visible; followers stay in the list but hidden.
            GameData.roles[i].visible = i == 0 || !mounted;
            // When riding, the leader is left out of the sprite list here and placed in
            // map.overlays below instead.
            if (i > 0 || !riding) {
                this.map.addSprite(GameData.roles[i]);
            }
        }
        if (riding) {
            this.map.overlays = new Widget[]{leader};
        }
        if (mounted) {
            leader.riding = riding;
            leader.passThrough = riding;
        }
        this.map.setExtraSprites(GameData.roles);
        // The trail and follower refresh run after positions are final, so followers start from
        // the leader's new spot.
        leader.initTrail();
        GameData.refreshTeamFollowers();
        // The mount sprite is put on only when it isn't on already, for example after a reload
        // while mounted.
        if (mounted && this.riderSprite == null) {
            this.changeMount(leader.positionX, leader.positionY, leader.direction);
        }
    }

    private void loadPeople(String text) {
        // Each npc row holds role id, x, y, direction and behaviour, then optional area and data
        // columns where "0" means none. team.txt is read only if there are npc rows.
        String[][] rows = TextUtil.parseTable(text, "npc:", "end", null, "\t");
        String team = rows == null ? null : TextUtil.loadTextFile("/bin/team.txt");
        for (int i = 0; rows != null && i < rows.length; i++) {
            short id = TextUtil.parseShort(rows[i][0]);
            Unit u;
            // Roles already in the party are skipped, and so are ids for which createRole returns
            // null.
            if (getTeamMember(id) != null || (u = GameData.createRole(id, team)) == null) {
                continue;
            }
            u.setPosition(TextUtil.parseInt(rows[i][1]), TextUtil.parseInt(rows[i][2]));
            // The starting tile is kept as respawnPos before any movement.
            u.respawnPos = new short[]{u.positionX, u.positionY};
            u.setDirection(TextUtil.parseInt(rows[i][3]));
            u.aiType = TextUtil.parseByte(rows[i][4]);
            if (rows[i].length > 5 && !rows[i][5].equals("0")) {
                u.area = TextUtil.splitShorts(rows[i][5], ",");
            }
            short[] data = rows[i].length > 6 && !rows[i][6].equals("0") ? TextUtil.splitShorts(rows[i][6], ",") : null;
            // Tower data puts the damage first and enemy ids after it. For example, "30,5,6" gives
            // shotDamage 30 and spawnData {5,6}.
            if (u.aiType == 4 && data != null) {
                u.shotDamage = data[0];
                u.spawnData = new short[data.length - 1];
                System.arraycopy(data, 1, u.spawnData, 0, u.spawnData.length);
                // A tower listed in defeatedTowers is loaded already finished.
                if (TextUtil.containsShort(GameData.defeatedTowers, id)) {
                    u.towerState = Unit.STATE_DONE;
                }
            } else {
                u.spawnData = data;
            }
            // Both critter types start hidden; wanderers and chasers start moving at once.
            if (u.aiType == 5 || u.aiType == Unit.AI_CRITTER) {
                u.visible = false;
            } else if (u.aiType == Unit.AI_WANDER || u.aiType == 3) {
                u.startWandering();
            }
            // roleSequences rows pair a role id with a sequence for its effect. Every matching row
            // is applied in turn, so the last match wins.
            for (int j = 0; GameData.roleSequences != null && j < GameData.roleSequences.length; j++) {
                if (GameData.roleSequences[j][0] == id && u.effect != null) {
                    u.effect.setSequence(GameData.roleSequences[j][1]);
                }
            }
            this.map.addSprite(u);
        }
    }

    // 宝箱、机关门、云雾
    private void loadThings(String text) {
        // Chest columns: number, x, y, image, then optional lock event, silver, and item, material
        // and equipment reward grids.
        String[][] rows = TextUtil.parseTable(text, "chest:", "end", null, "\t");
        for (int i = 0; rows != null && i < rows.length; i++) {
            ChestContents c = new ChestContents(ResourceCache.loadImage(rows[i][3]), TextUtil.parseShort(rows[i][0]));
            c.setPosition(TextUtil.parseInt(rows[i][1]), TextUtil.parseInt(rows[i][2]));
            if (rows[i].length > 4) {
                c.lockEvent = TextUtil.parseInt(rows[i][4]);
            }
            // Gold and rewards are read only while openState is 0; otherwise the chest is placed
            // without them.
            if (c.openState == 0) {
                if (rows[i].length > 5) {
                    c.gold = TextUtil.parseInt(rows[i][5]);
                }
                c.itemRewards = rewards(rows[i], 6);
                c.materialRewards = rewards(rows[i], 7);
                c.equipRewards = rewards(rows[i], 8);
            }
            this.map.addSprite(c);
        }
        rows = TextUtil.parseTable(text, "door:", "end", null, "\t");
        for (int i = 0; rows != null && i < rows.length; i++) {
            // Door columns: door id, x, y, image, and the id of the linked door.
            SwitchDoor d = new SwitchDoor(ResourceCache.loadImage(rows[i][3]), TextUtil.parseShort(rows[i][0]),
                    TextUtil.parseShort(rows[i][4]));
            d.setPosition(TextUtil.parseInt(rows[i][1]), TextUtil.parseInt(rows[i][2]));
            this.map.addSprite(d);
        }
        rows = TextUtil.parseTable(text, "cloud:", "end", null, "\t");
        for (int i = 0; rows != null && i < rows.length; i++) {
            // Cloud columns start with x, y (not an id), then image and group value; visibility is
            // set before the cloud is added.
            CloudLayer c = new CloudLayer(ResourceCache.loadImage(rows[i][2]), TextUtil.parseShort(rows[i][3]));
            c.setPosition(TextUtil.parseInt(rows[i][0]), TextUtil.parseInt(rows[i][1]));
            refreshSprite(c);
            this.map.addSprite(c);
        }
    }

    private static short[][] rewards(String[] row, int col) {
        // A missing column or "0" gives null. Otherwise groups split on "|" and values on ",", so
        // "3,2|5,1" gives {{3,2},{5,1}}.
        return row.length > col && !row[col].equals("0") ? TextUtil.parseShortGrid(row[col], "|", ",") : null;
    }

    // 换地图后：地图大小，按已发生的事件和剧情阶段显示地图块
    static void reloadMap() {
        // Static, it reaches the world through GameCanvas.game.scene, so that field must already
        // point at this instance.
        GameSaver world = GameCanvas.game.scene;
        // Tiles shown depend on done events and the stage, so call this again after either
        // changes.
        world.map.setActiveSet(GameData.doneEvents);
        world.map.setStateId(GameData.stage);
        short[] size = world.map.getSize();
        // For example, a map 160 pixels wide on a 240-pixel screen gives width 240.
        world.width = Math.max(size[0], GameCanvas.game.screenWidth);
        world.height = Math.max(size[1], GameCanvas.game.screenHeight);
    }

    // 云雾在它的门组开启后消失
    static void refreshSprite(CloudLayer cloud) {
        // Hidden as soon as its group value is in openGroupValues; shown again if that value is
        // absent.
        cloud.visible = !TextUtil.containsShort(GameData.openGroupValues, cloud.value);
    }

    public final void release() {
        this.map = null;
        this.script = null;
        this.battle = null;
        this.activeMenu = null;
        this.messageBox = null;
        this.speakerMark = null;
        this.story = null;
        this.emotions = null;
        this.riderSprite = null;
        this.encounterUnit = null;
        // closeSubScreen also clears busy, the overlay and the popup.
        this.closeSubScreen();
        this.talking = false;
        this.mode = 0;
        this.subMode = 0;
        // The static scene fields are reset too; otherwise they would carry into the next world.
        mounted = false;
        riding = false;
        scenePoints = null;
        savedPos = 0;
    }

    // ---------- 每帧 ----------

    public final void update() {
        // Nothing advances in loading or ending mode, or while a story, a card or a single
        // purchase is up.
        if (this.mode != 2 || this.story != null || this.cardHeroId > 0 || this.busy) {
            return;
        }
        // During a fight, only the battle updates.
        if (this.subMode == 2) {
            if (this.battle != null) {
                this.battle.update();
            }
            return;
        }
        // Menus, shops and other sub-screens freeze the world.
        if (this.subMode != 0 || this.map == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // A rest or a black screen holds everything until its time runs out, then resumes the
        // script once.
        if (this.resting) {
            if (now - this.restStart > this.restDuration) {
                this.resting = false;
                this.script.advanceScript(0);
            }
            return;
        }
        if (this.blackScreen) {
            if (now - this.blackScreenStart > this.blackScreenDuration) {
                this.blackScreen = false;
                this.script.advanceScript(0);
            }
            return;
        }
        // The door-toggle lock lasts 300 ms from lastToggleTime.
        if (this.doorToggledFlag && now - this.lastToggleTime > 300L) {
            this.doorToggledFlag = false;
        }
        this.script.update();
        // Checked again because the script step may have changed the scene, opened a sub-screen,
        // dropped the map or started a transition.
        if (this.mode != 2 || this.subMode != 0 || this.map == null || this.transition.isAnimating()) {
            return;
        }
        // Units move before effects and the camera, so the camera follows this frame's positions.
        this.moveParty();
        this.updatePeople();
        this.updateEffects();
        this.updateCamera();
    }

    private void moveParty() {
        Unit leader = GameData.roles[0];
        // -1 means no direction; it stays -1 while any dialog, script, door lock or overlay blocks
        // input.
        int dir = -1;
        if (this.controlEnabled && !this.doorToggledFlag && !this.script.busy && !this.talking && !GameCanvas.game.dialogOpen
                && !this.overlayOpen) {
            int[] keys = GameCanvas.game.keyState;
            // Key codes 1, 6, 2 and 5 give directions 1, 0, 2 and 3. They are tested in that
            // order, so the first held key wins.
            if (TextUtil.containsInt(keys, 1)) {
                dir = 1;
            } else if (TextUtil.containsInt(keys, 6)) {
                dir = 0;
            } else if (TextUtil.containsInt(keys, 2)) {
                dir = 2;
            } else if (TextUtil.containsInt(keys, 5)) {
                dir = 3;
            }
        }
        for (int i = 0; i < GameData.roles.length; i++) {
            Unit u = GameData.roles[i];
            // Scripted moves and animations take precedence over keys and wandering for every
            // member.
            if (u.movingToTarget) {
                u.moveToTarget();
            } else if (u.animating) {
                u.playAnimation();
            } else if (i == 0 && dir >= 0) {
                u.setDirection(dir);
                u.step();
            } else if (i == 0 || dir < 0) {
                u.updateWander();
            }
        }
        // Triggers are checked only when control is on and no script is running, so a firing event
        // cannot retrigger itself mid-run.
        if (this.script.busy || !this.controlEnabled) {
            return;
        }
        // Region 1 serves as the foot box for touch and scene events. The front box is used for
        // hover events and for findAhead.
        short[] foot = leader.getRegion(1);
        this.script.onTouch(foot);
        this.script.checkSceneEvent(foot);
        this.script.checkHoverEvent(leader.getFrontBox());
        this.findAhead(leader);
    }

    // 队长面前的宝箱、人物或机关门
    private void findAhead(Unit leader) {
        // Flags are reset every frame. The first visible sprite, in list order, whose box meets
        // the front box decides.
        this.chestAhead = false;
        this.roleAhead = false;
        this.doorAhead = false;
        short[] front = leader.getFrontBox();
        for (int i = 0; front != null && this.map.sprites != null && i < this.map.sprites.length; i++) {
            Widget w = this.map.sprites[i];
            short[] box;
            if (w == null || !w.visible || w == leader || (box = w.getBounds()) == null
                    || !TextUtil.intersects(front[0], front[1], front[2], front[3], w.positionX + box[0], w.positionY + box[1],
                            box[2], box[3])) {
                continue;
            }
            if (w instanceof ChestContents) {
                this.chestAhead = true;
                this.chest = (ChestContents) w;
                // lockState becomes 1 when the chest has a lock event that is not yet done, and 0
                // otherwise.
                this.chest.lockState = (byte) (this.chest.lockEvent > 0 && !GameData.isEventDone(this.chest.lockEvent) ? 1 : 0);
                return;
            }
            // Party members are skipped, so only scene people count as a role ahead.
            if (w instanceof Unit && getTeamMember(((Unit) w).roleId) == null) {
                this.roleAhead = true;
                this.role = (Unit) w;
                return;
            }
            if (w instanceof SwitchDoor) {
                this.doorAhead = true;
                this.pendingDoor = (SwitchDoor) w;
                return;
            }
        }
    }

    private void updatePeople() {
        for (int i = 0; this.map.sprites != null && i < this.map.sprites.length; i++) {
            if (!(this.map.sprites[i] instanceof Unit)) {
                continue;
            }
            Unit u = (Unit) this.map.sprites[i];
            // Skips followers, and locked units unless they are in a scripted move or an
            // animation.
            if (u.aiType == Unit.AI_FOLLOW || u.locked && !u.movingToTarget && !u.animating) {
                continue;
            }
            // Scripted moves and animations take precedence over each behaviour's own update.
            if (u.movingToTarget) {
                u.moveToTarget();
            } else if (u.animating) {
                u.playAnimation();
            } else if (u.aiType == 3) {
                u.updateChaser();
            } else if (u.aiType == 4) {
                u.updateTower();
            } else if (u.aiType == 5 || u.aiType == Unit.AI_CRITTER) {
                u.updateCritter();
            } else if (u.aiType == Unit.AI_TRAP) {
                u.updateRoamer();
            } else {
                u.updateWander();
            }
        }
    }

    // 脚本放的动画播完后继续脚本
    private void updateEffects() {
        // Finished when the current frame reaches the last frame of the sequence; the role is then
        // moved to the four pending values.
        if (this.teleportAnim != null && this.teleportAnim.getFrame() >= this.teleportAnim.getCurrentFrameCount() - 1) {
            this.teleportAnim = null;
            this.teleportEffect = false;
            short[] at = this.pendingSpawn;
            this.pendingSpawn = null;
            ScriptRunner.moveRoleTo(at[0], at[1], at[2], at[3]);
        }
        // After the effect ends, the role is placed only if a spawn is pending, then the script
        // continues either way.
        if (this.effectAnim != null && this.effectAnim.getFrame() >= this.effectAnim.getCurrentFrameCount() - 1) {
            this.effectAnim = null;
            if (this.pendingSpawn != null) {
                short[] at = this.pendingSpawn;
                this.pendingSpawn = null;
                ScriptRunner.placeRole(at[0], at[1], at[2], at[3], at[4]);
                this.map.sortAll();
            }
            this.script.advanceScript(0);
        }
        // As soon as any one animation reaches its last frame, all of them are dropped and the
        // script resumes with argument 2.
        for (int i = 0; this.animations != null && i < this.animations.length; i++) {
            if (this.animations[i].getFrame() >= this.animations[i].getCurrentFrameCount() - 1) {
                this.animations = null;
                this.animLayers = null;
                this.script.advanceScript(2);
                break;
            }
        }
        // Selected emotions are removed, and i is stepped back so the same index is checked again.
        for (int i = 0; this.emotions.items != null && i < this.emotions.items.length; i++) {
            if (this.emotions.items[i].selected) {
                this.emotions.remove(this.emotions.items[i]);
                i--;
            }
        }
    }

    private void updateCamera() {
        int sw = GameCanvas.game.screenWidth;
        int sh = GameCanvas.game.screenHeight;
        int tx;
        int ty;
        // A camera target is chosen: the focused unit, the focus point, or else the leader raised
        // by half its height.
        if (this.focusing && this.focusMode == 1 && this.focusTarget != null) {
            tx = this.focusTarget.positionX;
            ty = this.focusTarget.positionY;
        } else if (this.focusing) {
            tx = this.focusX;
            ty = this.focusY;
        } else {
            tx = GameData.roles[0].positionX;
            ty = GameData.roles[0].positionY - GameData.roles[0].height / 2;
        }
        // This centres and clamps the view. For example, with screen 240 and width 800, a target x
        // of 100 gives 0, and a target x of 700 gives 580, clamped to 560.
        tx = Math.max(0, Math.min(this.width - sw, tx - sw / 2));
        ty = Math.max(0, Math.min(this.height - sh, ty - sh / 2));
        // Snapping leaves focusReady set, so normal walking never glides.
        if (this.focusReady) {
            this.cameraX = (short) tx;
            this.cameraY = (short) ty;
            return;
        }
        // 镜头移过去，到了脚本继续
        this.cameraX += Math.max(-10, Math.min(10, tx - this.cameraX));
        this.cameraY += Math.max(-10, Math.min(10, ty - this.cameraY));
        if (this.cameraX == tx && this.cameraY == ty) {
            this.focusReady = true;
            this.script.advanceScript(0);
        }
    }

    public final void paint(Graphics g) {
        int sw = GameCanvas.game.screenWidth;
        int sh = GameCanvas.game.screenHeight;
        // The ending screen covers everything and ignores all other state.
        if (this.mode == 3) {
            g.setColor(0);
            g.fillRect(0, 0, sw, sh);
            TextUtil.drawOutlinedText(g, "全剧终", sw / 2, sh / 2, 0xFFE951, 0x212121, Graphics.BASELINE | Graphics.HCENTER);
            return;
        }
        // A story scene draws the whole screen by itself.
        if (this.story != null) {
            this.story.draw(g);
            return;
        }
        // The battle stays on screen under a shop opened during it (subMode 3); otherwise the map
        // is drawn.
        if (this.battle != null && (this.subMode == 2 || this.subMode == 3)) {
            this.battle.paint(g);
        } else if (this.map != null) {
            this.paintMap(g);
            if (this.talking && this.messageBox != null) {
                this.messageBox.draw(g);
            }
        }
        // Sub-screens are drawn over the map or battle, chosen by subMode.
        if (this.subMode == 1 && this.activeMenu != null) {
            this.activeMenu.render(g);
            if (this.overlayOpen && this.overlay != null) {
                this.overlay.paint(g);
            }
        } else if (this.subMode == 3 && this.shop != null) {
            this.shop.paint(g);
        } else if (this.subMode == 4 && this.giftScreen != null) {
            this.giftScreen.paint(g);
        } else if (this.subMode == 5) {
            // The quick menu is a 120x100 panel centred on screen, with its options inside the
            // panel's inner box.
            short[] box = GameScreen.drawPaperPanel(g, sw / 2 - 60, sh / 2 - 50, 120, 100, true, false, false);
            GameScreen.drawOptionMenu(g, this.menuLabels, box[0], box[1], box[2], box[3], 5 * TextUtil.charWidth, 0,
                    TextUtil.lineHeight + 8, 17);
            UiRenderer.drawYesNoButtons(g, (byte) 3, 7, sh - 7, sw - 7, sh - 7);
        } else if (this.subMode == 6 && this.serviceShop != null && !this.busy) {
            this.serviceShop.paintScreen(g);
        } else if (this.subMode == 7) {
            this.paintUpgrade(g);
        }
        // A single purchase from showConfirm is drawn on top of any sub-screen.
        if (this.busy && this.serviceShop != null) {
            this.serviceShop.paintScreen(g);
        }
        if (this.cardHeroId > 0) {
            this.paintCard(g);
        }
        // The transition is drawn last so it covers everything.
        if (this.transition.isAnimating()) {
            this.transition.paint(g);
        }
    }

    private void paintMap(Graphics g) {
        int sw = GameCanvas.game.screenWidth;
        int sh = GameCanvas.game.screenHeight;
        g.setColor(this.bgColor);
        g.fillRect(0, 0, sw, sh);
        // A rest or black screen shows only its centred text on black.
        if (this.resting || this.blackScreen) {
            g.setColor(0);
            g.fillRect(0, 0, sw, sh);
            TextUtil.drawOutlinedText(g, this.resting ? this.restText : this.blackScreenText, sw / 2, sh / 2, 0xFFFFFF, 0,
                    Graphics.BASELINE | Graphics.HCENTER);
            return;
        }
        int cx = this.cameraX;
        int cy = this.cameraY;
        if (this.shaking) {
            // Frame bits shake the view: bit 0 swings x by ±3 and bit 1 swings y by ±2, so the
            // pattern repeats every four frames.
            cx += (GameCanvas.game.frameCount & 1) == 0 ? 3 : -3;
            cy += (GameCanvas.game.frameCount & 2) == 0 ? 2 : -2;
        }
        // The map draws in screen space within its clip; world-space items need the translate
        // below.
        this.map.setClip(cx, cy, sw, sh);
        this.map.paint(g, 0, 0);
        // Layer-0 animations are drawn in map coordinates before the front pass, so front tiles
        // can cover them.
        g.translate(-cx, -cy);
        this.paintAnimations(g, 0);
        g.translate(cx, cy);
        // Translate is undone first, because paintFront and paintWithOffset use screen coordinates
        // like paint.
        this.map.paintFront(g, 0, 0);
        this.map.paintWithOffset(g, 0, 0);
        g.translate(-cx, -cy);
        this.paintAnimations(g, 1);
        for (int i = 0; this.map.sprites != null && i < this.map.sprites.length; i++) {
            if (this.map.sprites[i] instanceof Unit) {
                ((Unit) this.map.sprites[i]).paintTower(g);
            }
        }
        // The speaker mark and the two script effects are drawn in world space and advance one
        // frame each time they are drawn.
        Sprite[] marks = {this.speakerMark, this.teleportAnim, this.effectAnim};
        for (int i = 0; i < marks.length; i++) {
            if (marks[i] != null && marks[i].visible) {
                marks[i].paintBody(g);
                marks[i].nextFrame(marks[i] == this.speakerMark);
            }
        }
        // Collision boxes and script areas are drawn only in debug builds.
        if (GameConfig.debug) {
            this.map.paintBoxes(g);
            this.script.drawAreas(g);
        }
        // Translate is restored before emotions and the flash, which work in screen space.
        g.translate(cx, cy);
        this.emotions.setOrigin(cx, cy, 0, 0);
        this.emotions.paint(g, 0, 0);
        if (this.flashing && GameConfig.useEnemyFlash && (GameCanvas.game.frameCount & 1) == 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, sw, sh);
        }
    }

    private void paintAnimations(Graphics g, int layer) {
        // animLayers must be as long as animations; both are set and cleared together.
        for (int i = 0; this.animations != null && i < this.animations.length; i++) {
            if (this.animLayers[i] == layer) {
                this.animations[i].paintBody(g);
                this.animations[i].nextFrame(false);
            }
        }
    }

    // 骚人名片
    private void paintCard(Graphics g) {
        int sw = GameCanvas.game.screenWidth;
        // The panel animates in, and nothing inside is drawn until the transition is done.
        short[] box = GameScreen.drawTransitionPanel(g, 20, 40, sw - 40, GameCanvas.game.screenHeight - 80, (byte) 1, (byte) 14,
                (byte) 4, false, false);
        if (box == null || !GameScreen.transitionDone) {
            return;
        }
        if (this.cardImage != null) {
            g.drawImage(this.cardImage, sw / 2, box[1] + 10, Graphics.TOP | Graphics.HCENTER);
        }
        // The name shows only when the role id is found; the image needs only a loaded face.
        short idx = GameData.indexOfRole(this.cardHeroId);
        if (idx >= 0) {
            TextUtil.drawOutlinedText(g, GameData.roleNames[idx], sw / 2, box[1] + box[3] - TextUtil.lineHeight * 2, 0xFFE951,
                    0x212121, Graphics.TOP | Graphics.HCENTER);
        }
        UiRenderer.drawYesNoButtons(g, (byte) 1, 7, GameCanvas.game.screenHeight - 7, sw - 7, GameCanvas.game.screenHeight - 7);
    }

    public final void keyPressed(int key) {
        // In the ending, only confirm keys act; every other key is ignored.
        if (this.mode == 3) {
            if (key == Canvas.FIRE || key == KeyMap.SOFT_LEFT_CODE) {
                if (this.endingType == 1) {
                    GameData.resetGame();
                    Main.instance.showMenu();
                } else {
                    this.mode = 2;
                }
            }
            return;
        }
        if (this.mode != 2) {
            return;
        }
        // Input goes first to a pending purchase, then to a story, then to a card, and only after
        // that to subMode.
        if (this.busy && this.serviceShop != null) {
            this.serviceShop.handleKey(key);
            return;
        }
        if (this.story != null) {
            this.story.onKey(key);
            return;
        }
        // The card closes only on confirm, then resumes the script.
        if (this.cardHeroId > 0) {
            if (key == Canvas.FIRE || key == KeyMap.SOFT_LEFT_CODE) {
                this.cardHeroId = 0;
                this.cardImage = null;
                this.script.advanceScript(0);
            }
            return;
        }
        if (this.subMode == 1) {
            KeyHandler.onKey(key);
        } else if (this.subMode == 2) {
            BattleInputHandler.handleInput(key);
        } else if (this.subMode == 3 && this.shop != null) {
            this.shop.handleKey(key);
        } else if (this.subMode == 4 && this.giftScreen != null) {
            this.giftScreen.handleKey(key);
        } else if (this.subMode == 5) {
            this.quickMenuKey(key);
        } else if (this.subMode == 6 && this.serviceShop != null) {
            this.serviceShop.handleKey(key);
        } else if (this.subMode == 7) {
            this.upgradeKey(key);
        } else if (this.subMode == 0) {
            // In walking mode, dialog comes first, then the overlay, and otherwise every key goes
            // to the towers and then to Fortune.
            if (this.talking && this.messageBox != null) {
                this.messageBox.onKey(key);
                return;
            }
            if (this.overlayOpen && this.overlay != null) {
                this.overlay.handleKey(key);
                return;
            }
            // Every tower in the scene is offered each key, not only the one ahead.
            for (int i = 0; this.map != null && this.map.sprites != null && i < this.map.sprites.length; i++) {
                if (this.map.sprites[i] instanceof Unit && ((Unit) this.map.sprites[i]).aiType == 4) {
                    ((Unit) this.map.sprites[i]).aimShot(key);
                }
            }
            // Fortune uses the ahead flags set in findAhead to act on the confirm key.
            Fortune.handleKey(key);
        }
    }

    // 超值服务 / 随身商店 / 礼包奖励
    private void quickMenuKey(int key) {
        if (key == Canvas.UP) {
            // The selection wraps: up from 0 goes to the last entry and down from the last goes
            // back to 0.
            GameScreen.optionIndex = (byte) (GameScreen.optionIndex > 0 ? GameScreen.optionIndex - 1 : this.menuLabels.length - 1);
        } else if (key == Canvas.DOWN) {
            GameScreen.optionIndex = (byte) (GameScreen.optionIndex < this.menuLabels.length - 1 ? GameScreen.optionIndex + 1 : 0);
        } else if (key == KeyMap.SOFT_RIGHT_CODE) {
            this.menuLabels = null;
            this.restoreView();
        } else if (key == Canvas.FIRE || key == KeyMap.SOFT_LEFT_CODE) {
            // Option 2 opens the gift pack. Options 0 and 1 open shop kinds 1 and 2, which load
            // service.txt and shop2.txt respectively.
            if (GameScreen.optionIndex == 2) {
                this.giftScreen = new GiftPackScreen();
                this.giftScreen.loadGiftData();
                this.subMode = 4;
                return;
            }
            this.serviceShop = new ShopScreen2();
            this.serviceShop.shopKind = (byte) (GameScreen.optionIndex + 1);
            this.serviceShop.loadMenu(this.serviceShop.shopKind == 1 ? "/bin/service.txt" : "/bin/shop2.txt");
            this.subMode = 6;
        }
    }

    public final void onTransitionDone() {
        // Called when the fade-out ends, which starts the scene load that changeScene asked for.
        this.startLoading();
    }

    // ---------- 场景 ----------

    public final void changeScene(short sceneId, byte point) {
        // savedPos is kept as the respawn point for reloadScene and the fallback arrival in
        // placeParty.
        this.pendingScene = sceneId;
        savedPos = point;
        this.controlEnabled = false;
        // With no map (such as after a battle unload) or with skipTransition set, the load starts
        // immediately.
        if (this.skipTransition || this.map == null) {
            this.skipTransition = false;
            this.startLoading();
            return;
        }
        // Loading begins only in onTransitionDone, after the fade-out.
        this.transition.startOut();
    }

    // 战败后回到复活点
    public final void reloadScene() {
        // The party is fully healed and the current scene reloads at its last arrival point with
        // no fade.
        healParty();
        this.skipTransition = true;
        this.changeScene(GameData.chapterId, savedPos);
    }

    private static void healParty() {
        for (int i = 0; i < GameData.roles.length; i++) {
            // stats[3] is set from getLife() and stats[5] from getSpirit() for every member.
            GameData.roles[i].stats[3] = GameData.roles[i].getLife();
            GameData.roles[i].stats[5] = GameData.roles[i].getSpirit();
        }
    }

    // 上下坐骑：队长换成坐骑的样子
    public final void changeMount(int x, int y, int dir) {
        Unit leader = GameData.roles[0];
        // Mounting keeps the first rider sprite only, so calling this again while mounted does not
        // lose it.
        if (mounted) {
            if (this.riderSprite == null) {
                this.riderSprite = leader.effect;
            }
            leader.effect = new Sprite();
            // A mountLevel above 1 picks the other animation file. The mounted step is 8 against 5
            // on foot.
            leader.effect.loadWithIndex(ShopScreen2.mountLevel > 1 ? "/av/feima.av" : "/av/qima.av", "/av/pics", 0);
            leader.moveStep = 8;
        } else if (this.riderSprite != null) {
            leader.effect = this.riderSprite;
            this.riderSprite = null;
            leader.moveStep = 5;
        }
        // init runs after the sprite swap, and position and direction are set again on the new
        // sprite.
        leader.init();
        leader.setPosition(x, y);
        leader.setDirection(dir);
        // Followers are hidden while mounted and shown again on dismount.
        for (int i = 1; i < GameData.roles.length; i++) {
            GameData.roles[i].visible = !mounted;
        }
        leader.initTrail();
        GameData.refreshTeamFollowers();
    }

    // 队伍成员优先，再找场景里的人
    public final Unit findUnit(short roleId) {
        // Party members are searched first, then the first matching scene unit.
        Unit u = getTeamMember(roleId);
        for (int i = 0; u == null && this.map != null && this.map.sprites != null && i < this.map.sprites.length; i++) {
            if (this.map.sprites[i] instanceof Unit && ((Unit) this.map.sprites[i]).roleId == roleId) {
                u = (Unit) this.map.sprites[i];
            }
        }
        return u;
    }

    static Unit getTeamMember(short roleId) {
        // Safe before the team loads: a null roles array or null slot gives null.
        for (int i = 0; GameData.roles != null && i < GameData.roles.length; i++) {
            if (GameData.roles[i] != null && GameData.roles[i].roleId == roleId) {
                return GameData.roles[i];
            }
        }
        return null;
    }

    static Unit getLeader() {
        // Assumes the team is loaded; roles[0] is always the leader.
        return GameData.roles[0];
    }

    // 飞行坐骑只能落在空地上
    static boolean canDropAt() {
        // Landing is allowed only when the leader's foot box (region 1) hits nothing.
        Unit leader = GameData.roles[0];
        return !leader.collides(leader.getRegion(1));
    }

    static boolean canSitHere() {
        // Only wild maps (type 2) qualify.
        return GameCanvas.game.scene.mapType == 2;
    }

    public final void refreshTeam() {
        // Followers whose role has left the party are taken off the map; trimSprites then compacts
        // the list.
        for (int i = 0; this.map.sprites != null && i < this.map.sprites.length; i++) {
            if (this.map.sprites[i] instanceof Unit && ((Unit) this.map.sprites[i]).aiType == Unit.AI_FOLLOW
                    && getTeamMember(((Unit) this.map.sprites[i]).roleId) == null) {
                this.map.removeSprite(this.map.sprites[i]);
            }
        }
        this.map.trimSprites();
        GameData.refreshTeamFollowers();
    }

    public final void removeEnemy(short roleId) {
        // A party member with this id is never removed. The script continues whether or not a unit
        // was found.
        Unit u = this.findUnit(roleId);
        if (u != null && getTeamMember(roleId) == null) {
            this.map.removeSprite(u);
            this.map.trimSprites();
        }
        this.script.advanceScript(0);
    }

    public final void revive(int roleId) {
        // Restores life and spirit as healParty does, but for one member, then syncs its stats.
        Unit u = getTeamMember((short) roleId);
        if (u != null) {
            u.stats[3] = u.getLife();
            u.stats[5] = u.getSpirit();
            GameData.syncTeamStats(new Unit[]{u});
        }
        this.script.advanceScript(0);
    }

    // 任务变了：做任务的人不再头顶任务标记
    public final void notifyChanged(int taskId) {
        // Column 1 of the task's NPC row is the role id whose bubble is dropped; shorter rows are
        // ignored.
        short idx = Task.findTableIndex(taskId);
        Unit u;
        if (idx >= 0 && Task.taskNpcs[idx] != null && Task.taskNpcs[idx].length > 1
                && (u = this.findUnit(Task.taskNpcs[idx][1])) != null) {
            u.bubbleSprite = null;
        }
    }

    // ---------- 子界面 ----------

    public final void restoreView() {
        // Returns to walking without clearing any sub-screen objects.
        this.subMode = 0;
    }

    public final void refreshView() {
        // Reloads map images, used after the map's tile state changes.
        if (this.map != null) {
            this.map.reloadImages();
        }
    }

    public final void closeSubScreen() {
        // Drops every shop and overlay, and clears busy so update and keys resume.
        this.shop = null;
        this.giftScreen = null;
        this.serviceShop = null;
        this.busy = false;
        this.overlay = null;
        this.overlayOpen = false;
        this.popup = null;
    }

    public final void openShop(String kind, int shopId, String title, byte returnMode) {
        // Kind strings pick modes 1 to 4, and any other text gives mode 5.
        this.shop = new ShopScreen();
        if (kind.equals("买道具")) {
            this.shop.mode = 1;
        } else if (kind.equals("卖道具")) {
            this.shop.mode = 2;
        } else if (kind.equals("买装备")) {
            this.shop.mode = 3;
        } else if (kind.equals("卖装备")) {
            this.shop.mode = 4;
        } else {
            this.shop.mode = 5;
        }
        // shopId is narrowed to a byte; returnMode is stored for the shop to use when it closes.
        this.shop.shopId = (byte) shopId;
        this.shop.returnMode = returnMode;
        this.shop.loadImages();
        ShopScreen.active = true;
        this.subMode = 3;
    }

    public final void openUpgrade(String title, int unused) {
        // Equipment worn by members comes first, then the bag, and list indexes follow that order.
        this.upgradeTitle = title;
        this.upgradeItems = null;
        for (int i = 0; i < GameData.roles.length; i++) {
            for (int j = 0; GameData.roles[i].equipment != null && j < GameData.roles[i].equipment.length; j++) {
                if (GameData.roles[i].equipment[j] != null) {
                    this.upgradeItems = GameData.appendEquip(this.upgradeItems, GameData.roles[i].equipment[j]);
                }
            }
        }
        for (int i = 0; GameData.equipBag != null && i < GameData.equipBag.length; i++) {
            for (int j = 0; GameData.equipBag[i] != null && j < GameData.equipBag[i].length; j++) {
                if (GameData.equipBag[i][j] != null) {
                    this.upgradeItems = GameData.appendEquip(this.upgradeItems, GameData.equipBag[i][j]);
                }
            }
        }
        // Opens with an empty list if nothing is found, and paintUpgrade then shows the empty
        // message.
        this.upgradeList = new ChoiceList();
        this.upgradeList.mode = 1;
        this.listUpgrades();
        this.subMode = 7;
    }

    // 每行：装备名+精炼等级，数值为精炼所需银两
    private void listUpgrades() {
        // Rebuilt after every enhancement so the level and cost shown stay current.
        this.upgradeList.clear();
        for (int i = 0; this.upgradeItems != null && i < this.upgradeItems.length; i++) {
            Equipment e = this.upgradeItems[i];
            // Row value is i + 1, and the shown number is the silver cost from getEnhanceCost.
            this.upgradeList.addItem(Equipment.itemNames[Equipment.findItemIndex(e.itemId)] + " +" + e.enhanceLevel, null, 0, 0, 0,
                    i + 1, e.getEnhanceCost(), -1);
        }
    }

    private void upgradeKey(int key) {
        // Leaving drops the list and resumes the script.
        if (key == KeyMap.SOFT_RIGHT_CODE) {
            this.upgradeItems = null;
            this.upgradeList = null;
            this.restoreView();
            this.script.advanceScript(0);
        } else if ((key == Canvas.FIRE || key == KeyMap.SOFT_LEFT_CODE) && this.upgradeItems != null
                && this.upgradeItems[this.upgradeList.selectedIndex].findMaterial() <= 0) {
            // Refining needs a positive material count from findMaterial; otherwise a dialog
            // appears and nothing changes.
            GameCanvas.game.showDialog("缺少精炼材料", (byte) 0, 0);
        } else if ((key == Canvas.FIRE || key == KeyMap.SOFT_LEFT_CODE) && this.upgradeItems != null) {
            // Works on the shared Equipment object, so worn and bag items change in place.
            this.upgradeItems[this.upgradeList.selectedIndex].enhance();
            this.listUpgrades();
        } else {
            // Any other key, and confirm with no items, goes to the list.
            this.upgradeList.handleKey(key, true);
        }
    }

    private void paintUpgrade(Graphics g) {
        int sw = GameCanvas.game.screenWidth;
        int sh = GameCanvas.game.screenHeight;
        // The panel's inner box sets the title, list area and silver line.
        short[] box = GameScreen.drawPaperPanel(g, 10, 20, sw - 20, sh - 50, true, false, false);
        TextUtil.drawOutlinedText(g, this.upgradeTitle, sw / 2, box[1] + 2, 0xB51607, 0xFFF8F0, Graphics.TOP | Graphics.HCENTER);
        // With no items, only the message is drawn.
        if (this.upgradeItems == null) {
            g.setColor(0xFFFFFF);
            g.drawString("没有可以精炼的装备", sw / 2, sh / 2, Graphics.TOP | Graphics.HCENTER);
        } else {
            this.upgradeList.setItemSize(box[2] - 10, TextUtil.lineHeight + 4);
            this.upgradeList.setBounds(box[0] + 5, box[1] + TextUtil.lineHeight + 8, box[2] - 10, box[3] - TextUtil.lineHeight * 2 - 16);
            this.upgradeList.paint(g);
        }
        g.setColor(0xFFFFFF);
        g.drawString("银两：" + GameData.money, box[0] + 5, box[1] + box[3] - TextUtil.lineHeight - 4, Graphics.TOP | Graphics.LEFT);
        // Soft-key labels are hidden while a dialog is open.
        if (!GameCanvas.game.dialogOpen) {
            UiRenderer.drawYesNoButtons(g, (byte) 3, 7, sh - 7, sw - 7, sh - 7);
        }
    }

    public final void showConfirm(int type, String text, byte where) {
        // Same as the priced form with a price of 0.
        this.showConfirm(type, text, 0, where);
    }

    // 单项购买：ShopScreen2.purchaseTable 的 type
    public final void showConfirm(int type, String text, int price, byte where) {
        // Replaces any existing serviceShop object.
        this.serviceShop = new ShopScreen2();
        this.serviceShop.shopKind = 1;
        this.serviceShop.subState = where;
        this.serviceShop.prefixText = text;
        this.serviceShop.purchaseType = (byte) type;
        this.serviceShop.priceCost = (short) price;
        // busy pauses update and routes keys to this purchase first; closeSubScreen clears it.
        this.busy = true;
        this.serviceShop.showPurchaseInfo((byte) type);
    }

    // 脚本里的购买结束（成功与否）后脚本继续
    public final void onComplete(int result) {
        // The script may be null after release, so the check avoids resuming a missing script.
        if (this.script != null) {
            this.script.advanceScript(0);
        }
    }

    // ---------- 战斗 ----------

    public final void startBattle() {
        // A touched unit's spawnData comes first; otherwise enemies come from the current
        // encounter area.
        short[] ids = null;
        if (this.encounterUnit != null) {
            ids = this.encounterUnit.spawnData;
        } else if (this.encounterAreas != null && this.encounterIndex >= 0 && this.encounterIndex < this.encounterAreas.length) {
            short[] row = this.encounterAreas[this.encounterIndex];
            // The fight has 1 to 3 enemies, each picked at random and possibly repeated.
            int n = 1 + Math.abs(GameCanvas.random.nextInt()) % 3;
            for (int i = 0; row.length > 4 && i < n; i++) {
                // For example, row {x,y,w,h,11,12} has length 6, so each pick is row[4 + r % 2],
                // which is 11 or 12.
                ids = TextUtil.appendShort(ids, row[4 + Math.abs(GameCanvas.random.nextInt()) % (row.length - 4)]);
            }
        }
        // ids stays null if there is no area or the row has no enemy ids.
        this.beginBattle(ids);
    }

    // 脚本：战斗 敌人id ..
    public final void startBattle(String[] script, int from) {
        short[] ids = null;
        // Every script word from index `from` on is read as an enemy id.
        for (int i = from; i < script.length; i++) {
            ids = TextUtil.appendShort(ids, TextUtil.parseShort(script[i]));
        }
        this.beginBattle(ids);
    }

    private void beginBattle(short[] ids) {
        // With no enemies there is no fight; the script simply continues.
        if (ids == null) {
            this.encounterUnit = null;
            this.script.advanceScript(0);
            return;
        }
        this.battleEnemies = ids;
        this.keepPosition = true;
        Unit leader = GameData.roles[0];
        // The leader's spot is saved so the scene reloads with the party where the fight began.
        this.arrival = new short[]{leader.positionX, leader.positionY, leader.direction};
        this.battle = new BattleScene();
        this.subMode = 2;
        // With unloadBeforeBattle, the map is freed and the load runs under the splash screen.
        if (GameConfig.unloadBeforeBattle) {
            this.map = null;
        }
        this.startLoading();
    }

    public final void endScene() {
        // Battle state and the script's fight flags are cleared whatever the result.
        this.battle = null;
        this.battleEnemies = null;
        this.subMode = 0;
        this.script.mustLose = false;
        this.script.storyFight = false;
        // The scene must be reloaded, either at the saved spot or, if keepPosition is false,
        // healed at the savedPos point.
        if (GameConfig.unloadBeforeBattle) {
            this.pendingScene = GameData.chapterId;
            if (!this.keepPosition) {
                this.arrival = null;
                healParty();
            }
            this.startLoading();
        } else {
            // Without an unload the map is still there, so the saved spot is discarded and control
            // simply returns.
            this.arrival = null;
            this.controlEnabled = true;
        }
        // Reset so the next fight keeps its position unless told otherwise.
        this.keepPosition = true;
    }

    // ---------- 对话与剧情 ----------

    public final void startDialog(String[] script, int from) {
        // The box and the mark are created once, then reused for every dialog.
        if (this.messageBox == null) {
            this.messageBox = new MessageBox();
        }
        if (this.speakerMark == null) {
            this.speakerMark = new Sprite();
            this.speakerMark.loadWithIndex("/sys/biaoji.av", "/sys/pics", 1);
            this.speakerMark.visible = false;
        }
        // Copies script words from `from` to the end as the speech lines, starting at the first
        // one.
        this.messageBox.speeches = new String[script.length - from];
        System.arraycopy(script, from, this.messageBox.speeches, 0, this.messageBox.speeches.length);
        this.messageBox.currentIndex = 0;
        this.messageBox.visible = true;
        // talking blocks movement and routes keys to the box.
        this.talking = true;
        this.messageBox.show();
    }

    // 选项不是谁说的话
    public final void prepareChoice() {
        // Hides the mark; the next speaker line shows it again.
        if (this.speakerMark != null) {
            this.speakerMark.visible = false;
        }
    }

    public final void endTalk() {
        // Assumes startDialog created messageBox.
        this.talking = false;
        this.messageBox.hide();
    }

    public final void showChapter(byte chapter) {
        // If the chapter fails to load, the story is dropped and the script continues at once.
        this.story = new StoryScene();
        if (!this.story.loadChapter("/bin/story.txt", chapter)) {
            this.story = null;
            this.script.advanceScript(0);
        }
    }

    public final void showCard(short heroId) {
        // Leaves cardImage null if the role or its icon is missing.
        short idx = GameData.indexOfRole(heroId);
        String face = idx >= 0 ? GameData.roleIcons[idx] : null;
        // A bare file name gets the "/face/" prefix, while a name containing "/" is used as given.
        this.cardImage = face == null ? null : ResourceCache.loadImage(face.indexOf("/") < 0 ? "/face/" + face : face);
    }

    // 剧情要求读取存档
    public final void loadTeamSlot(byte slot) {
        // The game is reset before the chosen slot is flagged for load.
        GameData.resetGame();
        Main.instance.loadingSave = true;
        Main.instance.saveSlot = slot;
        Main.instance.continueGame();
    }

    public final void applyState() {
        // Entering the ending stops the music and closes talk and story.
        if (this.mode == 3) {
            Main.instance.stopMusic();
            this.talking = false;
            this.story = null;
        }
    }

    // 存档的缩略图：当前画面缩小成 w x h
    public final int[] grabRegion(int w, int h, int background) {
        int sw = GameCanvas.game.screenWidth;
        int sh = GameCanvas.game.screenHeight;
        // The map is drawn off screen; with no map, the image is just the background.
        Image shot = Image.createImage(sw, sh);
        Graphics g = shot.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, sw, sh);
        if (this.map != null) {
            this.paintMap(g);
        }
        int[] screen = new int[sw * sh];
        shot.getRGB(screen, 0, sw, 0, 0, sw, sh);
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Nearest-pixel sampling. For example, with screen 240x320 and thumbnail 60x80,
                // pixel (1,1) reads screen row 4, column 4.
                pixels[y * w + x] = screen[y * sh / h * sw + x * sw / w];
            }
        }
        return pixels;
    }

    // 随机事件：该区域的奇遇之一
    public final Fortune getEventHandler() {
        short[] ids = this.events[this.eventIndex];
        // A fortune id is picked at random from the area's list at eventIndex.
        Fortune f = new Fortune(ids[Math.abs(GameCanvas.random.nextInt()) % ids.length]);
        if (f.text != null) {
            // The fortune's text, if any, is shown at once; the caller handles the rest.
            GameCanvas.game.showDialog(f.text, (byte) 0, 0);
        }
        return f;
    }
}
