/*
 * Implements fortune effects on the party, and handles keys for the field map. A Fortune loads its
 * parameters and text by id from a tab-separated table that is parsed once into static parallel
 * arrays; applyEffect then changes role stats, money or equipment. The static handleKey acts only
 * in scene mode 2. In subMode 0 the FIRE key takes the first matching case in order: a pending
 * script event, a chest ahead, an NPC ahead, then a door ahead. The soft keys and keys 9 and 7
 * open menus, toggle the mount or set flags; door toggles report group changes through the two
 * private helpers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class Fortune {


    /**
     * Sets slot to -1 so it stays "no role" until a kind-1 effect records one, then looks up the
     * entry for this id in the shared table.
     */
    public Fortune(int id) {
        this.slot = -1;
        this.fortuneId = (short) id;
        this.loadFortune();
    }

    /**
     * The table is parsed only while entryIds is null, so the file is read once per run and every
     * later instance reuses the static arrays. Each row between "fortune:" and "fortuneEnd" has
     * three tab-separated columns: a short id, a comma-separated list of shorts, and the display
     * text.
     */
    private void loadFortune() {
        String data;
        String[][] tokens;
        if (entryIds == null && entryIds == null && (tokens = TextUtil.parseTable(data = TextUtil.loadTextFile("/bin/fortune.txt"), "fortune:", "fortuneEnd", null, "\t")) != null) {
            entryTexts = new String[tokens.length];
            for (short i = 0; i < tokens.length; i++) {
                // The three static arrays are filled in step, so index i in each refers to the
                // same row; entryIds and entryParams grow one element at a time through the append
                // helpers.
                entryIds = TextUtil.appendShort(entryIds, TextUtil.parseShort(tokens[i][0]));
                entryParams = TextUtil.appendShortRow(entryParams, TextUtil.splitShorts(tokens[i][1], ","));
                entryTexts[i] = tokens[i][2];
            }
        }
        // This is a linear search for the first row with a matching id. If no row matches, params
        // and text stay null.
        for (short i = 0; i < entryIds.length; i++) {
            if (this.fortuneId == entryIds[i]) {
                this.params = entryParams[i];
                this.text = entryTexts[i];
                return;
            }
        }
    }

    // params[0] selects the effect kind, params[1] holds its amount
    public final void applyEffect(byte roleIdx) {
        // The effect is marked applied before dispatch, so an unrecognised kind still counts as
        // applied but changes nothing.
        this.applied = true;
        // Kind 1 adds params[1] to stats[3] of one role, clamped to the range 1..getLife().
        // Example: stats[3]=30 and amount -50 gives -20, which is set to 1; stats[3]=30, amount
        // 100 and life 80 gives 80. Only this kind records roleIdx in slot.
        if (this.params[0] == 1) {
            this.slot = roleIdx;
            if (GameData.roles[roleIdx].stats[3] + this.params[1] <= 0) {
                GameData.roles[roleIdx].stats[3] = 1;
                return;
            }
            if (GameData.roles[roleIdx].stats[3] + this.params[1] > GameData.roles[roleIdx].getLife()) {
                GameData.roles[roleIdx].stats[3] = GameData.roles[roleIdx].getLife();
                return;
            }
            GameData.roles[roleIdx].stats[3] += this.params[1];
            return;
        }
        if (this.params[0] != 2) {
            if (this.params[0] != 3) {
                // Kind 4 restores stats[3] to getLife() and stats[5] to getSpirit() for every role
                // in GameData.roles, and ignores roleIdx.
                if (this.params[0] == 4) {
                    for (byte i = 0; i < GameData.roles.length; i++) {
                        GameData.roles[i].stats[3] = GameData.roles[i].getLife();
                        GameData.roles[i].stats[5] = GameData.roles[i].getSpirit();
                    }
                    return;
                }
                return;
            }
            // Kind 3 passes params[1] to addEquip as an id, with -1 as the second argument.
            GameData.addEquip(this.params[1], -1);
            return;
        }
        // Kind 2 adds params[1] to money, which may be negative, and floors the result at 0. For
        // example, money 40 plus -100 ends as 0.
        if ((GameData.money += this.params[1]) < 0) {
            GameData.money = 0;
        }
    }

    public static void handleKey(int key) {
        // Input is ignored outside scene mode 2. While the scene is busy with a service shop open,
        // that shop receives every key.
        if (GameCanvas.game.scene.mode != 2) {
            return;
        }
        if (GameCanvas.game.scene.busy && GameCanvas.game.scene.serviceShop != null) {
            GameCanvas.game.scene.serviceShop.handleKey(key);
            return;
        }
        // All of the handling below applies only in subMode 0, and FIRE does nothing while a
        // script is running.
        if (GameCanvas.game.scene.subMode == 0) {
            if (GameCanvas.game.scene.script != null && GameCanvas.game.scene.script.busy) {
                return;
            }
            if (key == Canvas.FIRE) {
                // A queued script event takes priority over any chest, NPC or door in front of the
                // player.
                if (GameCanvas.game.scene.script != null && GameCanvas.game.scene.script.hasPendingEvent) {
                    GameCanvas.game.scene.script.startEvent(GameCanvas.game.scene.script.pendingEvent);
                    return;
                }
                if (GameCanvas.game.scene.chestAhead) {
                    ChestContents chest = GameCanvas.game.scene.chest;
                    // The ternary yields 0 for any nonzero lockState, so a lockState of 2 takes
                    // the "locked" branch; only lockState 0 lets the chest open.
                    if ((chest.lockState == 0 ? (byte)1 : (byte)0) == 0) {
                        GameCanvas.game.showDialog("锁住了", (byte)0, 0);
                        return;
                    }
                    // Each reward category is checked against its bag limit before anything is
                    // granted, so a blocked chest stays fully intact.
                    if (chest.itemRewards != null && GameData.countNonTypeFourItems() >= GameData.chitHeightBase) {
                        GameCanvas.game.showDialog("包裹中道具格子已满，无法开启宝箱，请及时清理", (byte)0, 0);
                        return;
                    }
                    if (chest.materialRewards != null && GameData.countStuffSlots() >= GameData.chitPadding) {
                        GameCanvas.game.showDialog("包裹中材料格子已满，无法开启宝箱，请及时清理", (byte)0, 0);
                        return;
                    }
                    if (chest.equipRewards != null) {
                        // Equipment capacity counts every copy, because each reward row is [id,
                        // count]. Example: 18 owned, a limit of 20 and rewards totalling 3 gives
                        // 21 > 20, so the message reports 2 slots left; with 20 owned it reports
                        // the bag as full.
                        int total = 0;
                        for (int i2 = 0; chest.equipRewards != null && i2 < chest.equipRewards.length; i2++) {
                            total += chest.equipRewards[i2][1];
                        }
                        if (GameData.countAllEquips() + total > GameData.chitWidthBase) {
                            StringBuffer sb = new StringBuffer();
                            sb.append("包裹中装备容量");
                            if (GameData.chitWidthBase - GameData.countAllEquips() > 0) {
                                sb.append("剩").append(GameData.chitWidthBase - GameData.countAllEquips());
                            } else {
                                sb.append("已满");
                            }
                            sb.append("，无法开启宝箱，请及时清理");
                            GameCanvas.game.showDialog(sb.toString(), (byte)0, 0);
                            return;
                        }
                    }
                    // The chest is marked open and its id is recorded once in openedChests. Gold
                    // is zeroed and each reward array is nulled after granting, so a second
                    // interaction yields nothing and shows the empty-chest message.
                    chest.openState = 1;
                    if (!TextUtil.containsShort(GameData.openedChests, chest.chestId)) {
                        GameData.openedChests = TextUtil.appendShort(GameData.openedChests, chest.chestId);
                    }
                    Vector hints = new Vector();
                    if (chest.gold > 0) {
                        hints.addElement(new StringBuffer().append("获得<3>银两").append(chest.gold).append("</>").toString());
                        GameData.money += chest.gold;
                        chest.gold = 0;
                    }
                    if (chest.itemRewards != null) {
                        // The item tables are loaded before indexOfItem is used. Reward rows whose
                        // id is not found are skipped silently, with no hint shown and no item
                        // added.
                        GameData.loadItemTables();
                        for (int i = 0; i < chest.itemRewards.length; i++) {
                            short itemIdx;
                            if ((itemIdx = GameData.indexOfItem(chest.itemRewards[i][0])) >= 0) {
                                hints.addElement(new StringBuffer().append("获得<3>").append(GameData.itemNameList[itemIdx]).append(chest.itemRewards[i][1]).append("个</>").toString());
                                GameData.addItem(chest.itemRewards[i][0], chest.itemRewards[i][1]);
                            }
                        }
                        chest.itemRewards = null;
                    }
                    if (chest.materialRewards != null) {
                        GameData.loadMatTables();
                        for (int i = 0; i < chest.materialRewards.length; i++) {
                            short matIdx;
                            if ((matIdx = GameData.indexOfMat(chest.materialRewards[i][0])) >= 0) {
                                hints.addElement(new StringBuffer().append("获得<3>").append(GameData.matNames[matIdx]).append(chest.materialRewards[i][1]).append("个</>").toString());
                                GameData.addStuff(chest.materialRewards[i][0], chest.materialRewards[i][1]);
                            }
                        }
                        chest.materialRewards = null;
                    }
                    if (chest.equipRewards != null) {
                        Equipment.loadData();
                        // For each equipment row the name is shown once, but addEquip runs count
                        // times. A third column, when present, is passed through; otherwise -1 is
                        // used.
                        for (int i = 0; i < chest.equipRewards.length; i++) {
                            short equipIdx;
                            if ((equipIdx = Equipment.findItemIndex(chest.equipRewards[i][0])) >= 0) {
                                hints.addElement(new StringBuffer().append("获得<3>").append(Equipment.itemNames[equipIdx]).append("</>").toString());
                                for (int j = 0; j < chest.equipRewards[i][1]; j++) {
                                    if (chest.equipRewards[i].length >= 3) {
                                        GameData.addEquip(chest.equipRewards[i][0], chest.equipRewards[i][2]);
                                    } else {
                                        GameData.addEquip(chest.equipRewards[i][0], -1);
                                    }
                                }
                            }
                        }
                        chest.equipRewards = null;
                    }
                    if (hints.size() <= 0) {
                        hints.addElement("空箱子");
                    }
                    // The hints are joined with "|" between entries and none after the last. For
                    // example, three hints give "a|b|c", shown in one dialog.
                    StringBuffer msg = new StringBuffer();
                    for (int i = 0; i < hints.size(); i++) {
                        msg.append(hints.elementAt(i));
                        if (i != hints.size() - 1) {
                            msg.append("|");
                        }
                    }
                    GameCanvas.game.showDialog(msg.toString(), (byte)0, 0);
                    return;
                }
                if (GameCanvas.game.scene.roleAhead) {
                    Unit unit = GameCanvas.game.scene.role;
                    boolean isPlayer = false;
                    // Talking to a unit that is a party member does nothing. The check compares
                    // references against every role.
                    for (int i2 = 0; GameData.roles != null && i2 < GameData.roles.length; i2++) {
                        if (unit == GameData.roles[i2]) {
                            isPlayer = true;
                        }
                    }
                    if (isPlayer) {
                        return;
                    }
                    // Only units with a positive roleId have scripts. They are read from
                    // "/bin/s<chapterId>c.txt", inside the block from "role<id>:" to
                    // "role<id>End", whose "amount" value gives the number of groups.
                    if (unit.roleId > 0) {
                        if (GameConfig.noCacheUsed) {
                            ResourceCache.clearAll();
                        }
                        String chapterData;
                        if ((chapterData = TextUtil.loadTextFile(new StringBuffer().append("/bin/s").append(GameData.chapterId).append("c.txt").toString())) == null) {
                            return;
                        }
                        String roleBlock;
                        byte groups = TextUtil.getByte(roleBlock = TextUtil.extractSection(chapterData, new StringBuffer().append("role").append(unit.roleId).append(":").toString(), new StringBuffer().append("role").append(unit.roleId).append("End").toString()), "amount");
                        // Fallback scripts from a group without phase conditions
                        String[][] entries = null;
                        for (byte i = 0; i < groups; i++) {
                            String groupBlock;
                            byte[] conditions;
                            // Groups are numbered from 1 in the text, hence i + 1. A group whose
                            // phase list is absent or exactly {0} is unconditional, and only the
                            // first such group is kept.
                            if ((conditions = TextUtil.getByteArray(groupBlock = TextUtil.extractSection(roleBlock, new StringBuffer().append("group").append(i + 1).append(":").toString(), new StringBuffer().append("group").append(i + 1).append("End").toString()), "phase")) == null || conditions != null && conditions.length == 1 && conditions[0] == 0) {
                                entries = TextUtil.parseTable(groupBlock, "script:", "scriptEnd", null);
                                break;
                            }
                        }
                        boolean found = false;
                        String[][] scripts = null;
                        // The first group whose phase list matchesAll against openDoors is used.
                        // The unconditional group serves only when no group matches, so group
                        // order in the file decides priority.
                        for (byte i = 0; i < groups; i++) {
                            String groupBlock;
                            byte[] conditions;
                            if (!TextUtil.matchesAll(conditions = TextUtil.getByteArray(groupBlock = TextUtil.extractSection(roleBlock, new StringBuffer().append("group").append(i + 1).append(":").toString(), new StringBuffer().append("group").append(i + 1).append("End").toString()), "phase"), GameData.openDoors)) continue;
                            scripts = TextUtil.parseTable(groupBlock, "script:", "scriptEnd", null);
                            found = true;
                            break;
                        }
                        if (!found && entries != null) {
                            scripts = entries;
                            found = true;
                        }
                        if (found && scripts != null) {
                            // The chosen script rows are wrapped with the speaking unit and
                            // started on the scene's script runner.
                            ScriptEntry entry = new ScriptEntry();
                            entry.rows = scripts;
                            entry.unit = unit;
                            GameCanvas.game.scene.script.startEvent(entry);
                        }
                    }
                    return;
                }
                if (GameCanvas.game.scene.doorAhead) {
                    // Group states are captured before the toggle, so the report afterwards lists
                    // only the groups whose state changed.
                    boolean[] before = collectGroupStates();
                    SwitchDoor gate = GameCanvas.game.scene.pendingDoor;
                    // A door with id 100 or more cannot be toggled again once it is in any nonzero
                    // openState.
                    if (gate.id >= 100 && gate.openState != 0) {
                        return;
                    }
                    // Doors work in pairs. Opening this door removes its pair's id from openDoors
                    // and sets every map sprite of kind 4 with that id to state 0; closing it does
                    // the reverse, adding the pair id and opening those sprites.
                    if (!TextUtil.containsShort(GameData.openDoors, gate.id)) {
                        GameCanvas.game.scene.doorToggledFlag = true;
                        // The flag and timestamp record this toggle on the scene.
                        GameCanvas.game.scene.lastToggleTime = System.currentTimeMillis();
                        gate.openState = SwitchDoor.open;
                        if (!TextUtil.containsShort(GameData.openDoors, gate.id)) {
                            GameData.openDoors = TextUtil.appendShort(GameData.openDoors, gate.id);
                        }
                        if (TextUtil.containsShort(GameData.openDoors, gate.pairId)) {
                            GameData.openDoors = TextUtil.removeShort(GameData.openDoors, gate.pairId);
                            for (int i = 0; i < GameCanvas.game.scene.map.sprites.length; i++) {
                                if (GameCanvas.game.scene.map.sprites[i] != null && GameCanvas.game.scene.map.sprites[i].kind == 4 && gate.pairId == ((SwitchDoor)GameCanvas.game.scene.map.sprites[i]).id) {
                                    ((SwitchDoor)GameCanvas.game.scene.map.sprites[i]).openState = 0;
                                }
                            }
                        }
                        // The pending door is cleared in both branches, so another FIRE press
                        // needs a fresh door-ahead detection.
                        GameCanvas.game.scene.pendingDoor = null;
                        GameCanvas.game.scene.doorAhead = false;
                    } else {
                        gate.openState = 0;
                        if (TextUtil.containsShort(GameData.openDoors, gate.id)) {
                            GameData.openDoors = TextUtil.removeShort(GameData.openDoors, gate.id);
                        }
                        if (!TextUtil.containsShort(GameData.openDoors, gate.pairId)) {
                            GameData.openDoors = TextUtil.appendShort(GameData.openDoors, gate.pairId);
                            for (int i = 0; i < GameCanvas.game.scene.map.sprites.length; i++) {
                                if (GameCanvas.game.scene.map.sprites[i] != null && GameCanvas.game.scene.map.sprites[i].kind == 4 && gate.pairId == ((SwitchDoor)GameCanvas.game.scene.map.sprites[i]).id) {
                                    ((SwitchDoor)GameCanvas.game.scene.map.sprites[i]).openState = SwitchDoor.open;
                                }
                            }
                        }
                        GameCanvas.game.scene.pendingDoor = null;
                        GameCanvas.game.scene.doorAhead = false;
                    }
                    reportGroupChanges(before, collectGroupStates());
                    // After any door change, every kind-5 sprite on the map is passed to
                    // GameSaver.refreshSprite as a CloudLayer.
                    for (int i = 0; i < GameCanvas.game.scene.map.sprites.length; i++) {
                        if (GameCanvas.game.scene.map.sprites[i] == null || GameCanvas.game.scene.map.sprites[i].kind != 5) continue;
                        GameSaver.refreshSprite((CloudLayer)GameCanvas.game.scene.map.sprites[i]);
                    }
                    return;
                }
                return;
            }
            // The main menu opens only when the game is unpaused, the scene is idle, no transition
            // is animating, no script is running and no menu is already open.
            if (key == KeyMap.SOFT_LEFT_CODE) {
                if (GameCanvas.game.paused) {
                    return;
                }
                if (GameCanvas.game.scene.busy) {
                    return;
                }
                if (GameCanvas.game.scene.transition.isAnimating()) {
                    return;
                }
                if (GameCanvas.game.scene.script != null && GameCanvas.game.scene.script.busy) {
                    return;
                }
                if (GameCanvas.game.scene.activeMenu != null) {
                    return;
                }
                GameCanvas.game.scene.closeSubScreen();
                if (GameConfig.noCacheUsed) {
                    ResourceCache.clearAll();
                }
                // An optional garbage collection and a 200 ms pause happen before the menu screen
                // is built. An interrupt only prints its stack trace, and the menu still opens.
                if (GameConfig.moreSleep) {
                    try {
                        System.gc();
                        Thread.sleep(200L);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                GameCanvas.game.scene.activeMenu = new GameScreen();
                GameCanvas.game.scene.subMode = 1;
                // The party list is refreshed, and a stale selection past its end resets to 0. For
                // example, currentRole 3 with 2 members becomes 0.
                GameScreen.roles = GameData.getActiveMembers();
                if (GameScreen.currentRole > GameScreen.roles.length - 1) {
                    GameScreen.currentRole = 0;
                }
                GameCanvas.game.scene.activeMenu.initScreen();
                // ready is set only after initScreen, so the screen is fully initialised before it
                // counts as ready.
                GameCanvas.game.scene.activeMenu.ready = true;
                return;
            }
            if (key == KeyMap.SOFT_RIGHT_CODE) {
                if (GameCanvas.game.paused) {
                    return;
                }
                if (GameCanvas.game.scene.busy) {
                    return;
                }
                if (GameCanvas.game.scene.transition.isAnimating()) {
                    return;
                }
                if (GameCanvas.game.scene.script != null && GameCanvas.game.scene.script.busy) {
                    return;
                }
                GameCanvas.game.scene.closeSubScreen();
                if (GameConfig.noCacheUsed) {
                    ResourceCache.clearAll();
                }
                // Opens the three-option service menu in subMode 5 with the selection and scroll
                // reset to the top. Unlike the left soft key, this does not check for an already
                // open menu.
                GameCanvas.game.scene.menuLabels = new String[]{"超值服务", "随身商店", "礼包奖励"};
                GameScreen.optionIndex = 0;
                GameScreen.optionScroll = 0;
                GameCanvas.game.scene.subMode = 5;
                return;
            }
            if (key == Canvas.KEY_NUM9) {
                // Without a mount level, and outside debug mode, key 9 offers to buy the mount at
                // purchaseTable[17][0], quoting the stat bonuses from upgradeStats[0].
                if (ShopScreen2.mountLevel <= 0 && !GameConfig.debug) {
                    GameCanvas.game.scene.showConfirm(ShopScreen2.purchaseTable[17][0], new StringBuffer().append("购买神驹（移动加快，同时不遇敌），并增加全队人员（包括后面加入队伍的人）").append(Unit.statNames[0]).append("最大值").append(ShopScreen2.upgradeStats[0][0]).append("，").append(Unit.statNames[1]).append("最大值").append(ShopScreen2.upgradeStats[0][1]).append("，").append(Unit.statNames[2]).append(ShopScreen2.upgradeStats[0][2]).append("（按9键使用），是否购买？").toString(), 0, (byte)0);
                    return;
                }
                // While mounted, the leader dismounts in place only where canDropAt allows it.
                // Otherwise the leader mounts only where canSitHere allows it; both use the
                // leader's current position and direction.
                if (GameSaver.mounted) {
                    if (!GameSaver.canDropAt()) {
                        GameCanvas.game.showDialog("抱歉，此处不可降落，请换一个位置！", (byte)0, 0);
                        return;
                    }
                    GameData.roles[0].endWarp(GameData.roles[0].positionX, GameData.roles[0].positionY, GameData.roles[0].direction);
                } else {
                    if (!GameSaver.canSitHere()) {
                        StringBuffer msg = new StringBuffer();
                        msg.append("抱歉，该场景不可使用坐骑");
                        GameCanvas.game.showDialog(msg.toString(), (byte)0, 0);
                        return;
                    }
                    GameData.roles[0].beginWarp(GameData.roles[0].positionX, GameData.roles[0].positionY, GameData.roles[0].direction);
                }
                return;
            }
            // Key 7 enables extra effects and turns off auto-skip.
            if (key == Canvas.KEY_NUM7) {
                GameConfig.useExtraEffects = true;
                GameCanvas.game.scene.autoSkip = false;
                return;
            }
        }
    }

    // One flag per door group: true when every door of the group is toggled
    private static boolean[] collectGroupStates() {
        // doorLinks[i] lists the door ids of group i. The result has one entry per group in the
        // same order, for example {true, false} when only group 0 has every id in openDoors.
        boolean[] states = null;
        for (short i = 0; i < SwitchDoor.doorLinks.length; i++) {
            boolean open = true;
            for (short j = 0; j < SwitchDoor.doorLinks[i].length; j++) {
                if (TextUtil.containsShort(GameData.openDoors, SwitchDoor.doorLinks[i][j])) continue;
                open = false;
            }
            states = TextUtil.appendBoolean(states, open);
        }
        return states;
    }

    /**
     * Both arrays must come from collectGroupStates so their indexes match. Only indexes whose
     * flag differs produce output.
     */
    private static void reportGroupChanges(boolean[] before, boolean[] after) {
        StringBuffer msg = new StringBuffer();
        for (short i = 0; i < after.length; i++) {
            if (before[i] == after[i]) continue;
            // A group that became complete adds its doorValues entry to openGroupValues once and
            // shows its open hint. A group that became incomplete removes the value and shows its
            // close hint in a different colour tag.
            if (after[i]) {
                msg.append("<3>").append(SwitchDoor.openHints[i]).append("|");
                if (!TextUtil.containsShort(GameData.openGroupValues, SwitchDoor.doorValues[i])) {
                    GameData.openGroupValues = TextUtil.appendShort(GameData.openGroupValues, SwitchDoor.doorValues[i]);
                }
            } else {
                msg.append("<0x800000>").append(SwitchDoor.closeHints[i]).append("|");
                if (TextUtil.containsShort(GameData.openGroupValues, SwitchDoor.doorValues[i])) {
                    GameData.openGroupValues = TextUtil.removeShort(GameData.openGroupValues, SwitchDoor.doorValues[i]);
                }
            }
        }
        // Every changed group contributes one "|"-terminated segment, and all are shown together
        // in one dialog.
        GameCanvas.game.showDialog(msg.toString(), (byte)0, 0);
    }

    /**
     * A Fortune built this way has no id, params or text, and slot stays 0 rather than -1.
     */
    public Fortune() {
    }

    /**
     * These are static parallel arrays shared by all instances and filled by the first loadFortune
     * call; index i of each describes the same table row.
     */
    static short[] entryIds;
    static short[][] entryParams;
    static String[] entryTexts;
    private short fortuneId;
    /**
     * params[0] is the effect kind and params[1] its amount or id; this is taken from entryParams,
     * not copied.
     */
    private short[] params;
    public String text;
    /**
     * Set by applyEffect for every kind, including unrecognised ones.
     */
    boolean applied;
    /**
     * Holds -1 from the id constructor until a kind-1 effect stores the target role index.
     */
    byte slot;
}
