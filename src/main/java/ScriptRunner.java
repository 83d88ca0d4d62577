/*
 * Loads map events, scene-exit events and auto events from text tables into ScriptEntry objects,
 * decides from touch and cursor rectangles which one to start, and then interprets its script rows
 * one command at a time. startEvent resets the interpreter and sets busy and running, and update,
 * called repeatedly, hands the row at scriptPos to runScriptLine, which dispatches on the first
 * token and usually moves on through advanceScript. Commands that open a dialog, battle, menu,
 * shop or animation leave the pointer unchanged, so their row stays current until advanceScript is
 * called from outside. Condition commands and brace rows share condState, condFlag, blockDepth and
 * the per-depth flag and string pair lists to skip blocks. When the pointer passes the last row,
 * update records the event as done where that applies and endEvent releases busy.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds one running event at a time: every path that can start an event returns early while busy
 * is set, and only endEvent clears it.
 */
public final class ScriptRunner {

    // 事件列表
    private ScriptEntry[] events;        // 静态地图事件
    /**
     * Built by loadSceneEvents; each entry has id 0 and a single 换场景 row, and drawAreas outlines
     * these in green.
     */
    private ScriptEntry[] sceneEvents;   // 换场景事件

    // 当前事件状态
    boolean busy;                 // 是否有事件在执行
    /**
     * Overwritten by every checkSceneEvent call that gets past the busy and leader checks,
     * including with null when no exit matches.
     */
    ScriptEntry hitEvent;         // 命中的换场景事件
    /**
     * Remembers the last auto event matched by onTouch, so standing inside the same area does not
     * start it again; it is cleared as soon as nothing matches.
     */
    private ScriptEntry touchedEvent;    // 当前接触的事件
    /**
     * Result of the latest findMatchingEvent call made by onTouch; it is only compared with
     * touchedEvent.
     */
    private ScriptEntry matchedEvent;    // 本次检测命中的事件
    /**
     * Set by startEvent and cleared by endEvent; the row loop in update stops once it is null,
     * which is how 结束脚本 halts execution in the middle of a call.
     */
    ScriptEntry activeEvent;      // 正在执行的事件
    /**
     * Both this flag and pendingEvent are refreshed on each checkHoverEvent call that is not
     * blocked by busy, and reset to false and null when nothing under the cursor qualifies.
     */
    boolean hasPendingEvent;     // 是否有可手动触发的事件
    ScriptEntry pendingEvent;     // 可手动触发的事件

    // 战斗脚本控制
    byte battleResult;            // 战斗结果
    /**
     * Counted down by update before each row it reaches; advanceScript(1) moves on only while this
     * is still above 0, which is how 连续执行 lets wait-type rows pass straight through.
     */
    private short waitCounter;           // 连续执行剩余行数
    /**
     * Set together with waitCounter by 连续执行; advanceScript modes 0 and 2 count it down, and mode 2
     * steps forward only once it has reached 0.
     */
    private short continueCount;         // 连续执行的等待计数
    /**
     * Updated by advanceScript from condState and stored for the new depth by each { row;
     * startEvent resets it to true.
     */
    private boolean condFlag;            // 当前条件是否成立
    /**
     * Written by condition commands while a row runs and consumed and reset by the next
     * advanceScript call. A failure sets 2 outright while a success only turns 0 into 1, so
     * several conditions chained inline on one row count as true only when all of them hold.
     */
    private byte condState;              // 0=未判断 1=成立 2=不成立
    /**
     * Set to true by the 必败战斗 command just before its battle starts; startEvent does not touch it.
     */
    boolean mustLose;                  // 当前是否为必败战斗
    boolean storyFight;                // 当前是否为剧情战斗

    // 脚本执行状态
    boolean running;                  // 是否正在执行脚本
    /**
     * Index of the row to run next; only advanceScript moves it, so a row that does not call
     * advanceScript keeps the script waiting on that row.
     */
    private short scriptPos;             // 当前执行到的脚本指针
    /**
     * Starts at -1 so row 0 qualifies; update runs a row only while scriptPos is greater than
     * this, which keeps a waiting row from being executed again on later updates.
     */
    private short lastScriptPos = -1;    // 上一次执行到的脚本指针

    // 暂停控制
    private boolean pausing;            // 是否暂停脚本执行
    private long pauseStart;            // 暂停开始的时间
    /**
     * Milliseconds compared with the time elapsed since pauseStart; the 暂停 command only starts a
     * pause for values above 0 and otherwise advances at once.
     */
    private short pauseDuration;        // 暂停持续的毫秒数（等待数值）

    // 注释块控制
    private boolean inComment;          // 是否在脚本注释中（/* */之间）

    // 脚本层级范围记录
    private short[] flagPairs;           // 层级-标志 对
    /**
     * Current brace nesting depth and the key for both pair lists; { raises it and } lowers it,
     * never below 0.
     */
    private short blockDepth;     // 脚本层级

    // 事件触发标志
    private String[] stringVars;         // 层级-选择结果 对
    /**
     * Loaded lazily by loadAutoEvents and indexed with 1-based ids by triggerAutoEvent and 执行自动事件;
     * being static it is shared by all ScriptRunner instances.
     */
    static ScriptEntry[] autoEvents;     // 自动事件列表
    /**
     * This class only ever sets it to true, in the 执行自动事件 command just before the scene change.
     */
    static boolean autoEventFired = false;    // 自动事件触发标志

    // 闪烁动画相关
    private int blinkPhase;            // 闪烁颜色阶段 0=红色 1=蓝色
    /**
     * Counts drawMarkers calls; once it has reached 10 the next call resets it and flips
     * blinkPhase.
     */
    private int blinkCounter;          // 闪烁计数器（帧数）

    /** 设置当前层级的字符串变量 */
    public final void setStringVar(String s) {
        // Stores s under the current blockDepth in a flat array of [depth, value] string pairs,
        // replacing the value when the depth already has a pair and otherwise growing the array by
        // one pair. For example, setting "2" at depth 1 and then "A" at depth 2 gives
        // ["1","2","2","A"]. 选择了 compares against the value stored for the same depth.
        if (stringVars == null) {
            // The first call creates the array with exactly one pair and returns.
            stringVars = new String[2];
            stringVars[0] = String.valueOf(blockDepth); stringVars[1] = s; return;
        }
        for (short k = 0; k < stringVars.length; k += 2) {
            // Keys are compared as strings here, while getStringVar and clearStringVar parse them
            // back to ints.
            if (stringVars[k].equals(String.valueOf(blockDepth))) { stringVars[k + 1] = s; return; }
        }
        // 未找到则扩展
        String[] tmp = new String[stringVars.length + 2];
        System.arraycopy(stringVars, 0, tmp, 0, stringVars.length);
        stringVars = tmp;
        stringVars[tmp.length - 2] = String.valueOf(blockDepth); stringVars[tmp.length - 1] = s;
    }

    /** 清除当前层级的字符串变量 */
    private void clearStringVar() {
        // Finds the earliest pair whose key equals blockDepth and truncates the array there,
        // dropping that pair and every pair after it; a match in the first pair sets the list to
        // null and no match changes nothing. For example ["1","x","2","y"] becomes null at depth 1
        // and ["1","x"] at depth 2.
        if (stringVars == null) return;
        short iIdx = -1;
        // i walks the value slots from the end so i - 1 is the key slot; later matches overwrite
        // iIdx, leaving the lowest matching index.
        for (int i = stringVars.length - 1; i > 0; i -= 2) {
            if (TextUtil.parseInt(stringVars[i - 1]) == blockDepth) { iIdx = (short) (i - 1); }
        }
        if (iIdx > 0) {
            String[] tmp = new String[iIdx];
            System.arraycopy(stringVars, 0, tmp, 0, tmp.length);
            stringVars = tmp;
        } else if (iIdx == 0) { stringVars = null; }
    }

    /** 获取当前层级的字符串变量值 */
    private String getStringVar() {
        // Returns the value of the first pair keyed by the current depth, or null when the list is
        // empty or holds no pair for this depth.
        for (short k = 0; stringVars != null && k < stringVars.length - 1; k += 2) {
            if (TextUtil.parseInt(stringVars[k]) == blockDepth) return stringVars[k + 1];
        }
        return null;
    }

    /** 设置当前层级的标志变量 */
    private void setFlagVar(boolean b) {
        // Same pair layout as setStringVar but in a short array whose values are 1 or 0, recording
        // the condFlag in force when a { row opened this depth.
        if (flagPairs == null) {
            flagPairs = new short[2];
            flagPairs[0] = blockDepth; flagPairs[1] = b ? (short) 1 : (short) 0; return;
        }
        for (short k = 0; k < flagPairs.length; k += 2) {
            if (flagPairs[k] == blockDepth) { flagPairs[k + 1] = b ? (short) 1 : (short) 0; return; }
        }
        // 未找到则扩展
        short[] tmp = new short[flagPairs.length + 2];
        System.arraycopy(flagPairs, 0, tmp, 0, flagPairs.length);
        flagPairs = tmp;
        flagPairs[tmp.length - 2] = blockDepth; flagPairs[tmp.length - 1] = b ? (short) 1 : (short) 0;
    }

    /** 清除当前层级的标志变量 */
    private void clearFlagVar() {
        // Truncates the list at the earliest pair for the current depth, removing it and all later
        // pairs, exactly as clearStringVar does; a match at index 0 sets the list to null.
        if (flagPairs == null) return;
        short iIdx = -1;
        for (int i = flagPairs.length - 1; i > 0; i -= 2) {
            if (flagPairs[i - 1] == blockDepth) { iIdx = (short) (i - 1); }
        }
        if (iIdx > 0) {
            short[] tmp = new short[iIdx];
            System.arraycopy(flagPairs, 0, tmp, 0, tmp.length);
            flagPairs = tmp;
        } else if (iIdx == 0) { flagPairs = null; }
    }

    /** 检查当前层级是否允许执行（所有上层标志均为true） */
    private boolean isAllowed() {
        // Returns false as soon as any pair at the current depth or a shallower one holds 0, so a
        // false outer block also blocks every block nested in it. With pairs [1,1,2,0] it is true
        // at depth 1 and false at depth 2 or deeper; an empty list allows everything.
        for (short k = 0; flagPairs != null && k < flagPairs.length - 1; k += 2) {
            if (flagPairs[k] <= blockDepth && flagPairs[k + 1] == 0) return false;
        }
        return true;
    }

    /** 加载事件脚本 */
    public final void loadEvents(String fileName, int scene) {
        // Rebuilds events for the given scene: each eventN: … eventNEnd block from 1 to
        // eventAmount is read, filtered by its phase and preEvent lists, and kept only if it has
        // an area. Clearing events first means a missing file or a scene with no surviving block
        // leaves events null rather than holding entries from an earlier load.
        events = null;
        String content;
        if ((content = TextUtil.loadTextFile(fileName)) == null) { return; }
        Vector vEvents = new Vector();
        short eventAmount = TextUtil.getShort(content, "eventAmount");
        for (short i = 0; i < eventAmount; i++) {
            // 提取单个事件文本块
            String blockStart = "event" + (i + 1) + ":";
            String blockEnd = "event" + (i + 1) + "End";
            String eventText;
            // A missing block is skipped, so gaps in the event numbering do not stop the loop.
            if ((eventText = TextUtil.extractSection(content, blockStart, blockEnd)) == null) continue;

            short id = TextUtil.getShort(eventText, "id");
            byte type = TextUtil.getByte(eventText, "type");
            short[] applicableAreas = TextUtil.getShortArray(eventText, "phase");
            int[] requiredEvents = TextUtil.getIntArray(eventText, "preEvent");

            // A phase list of exactly [0] means no restriction, as does a missing list; otherwise
            // the scene must be listed. For example phase 3,5 keeps the event only when scene is 3
            // or 5.
            if (applicableAreas != null && applicableAreas.length == 1 && applicableAreas[0] == 0) applicableAreas = null;
            boolean ok = true;
            if (applicableAreas != null && !TextUtil.containsShort(applicableAreas, scene)) ok = false;
            // Likewise preEvent [0] means no prerequisite; otherwise every listed id must already
            // be in GameData.doneEvents, and the first missing one rejects the event.
            if (requiredEvents != null && requiredEvents.length == 1 && requiredEvents[0] == 0) requiredEvents = null;
            if (ok && requiredEvents != null) {
                for (int k = 0; k < requiredEvents.length; k++) {
                    if (!TextUtil.containsInt(GameData.doneEvents, requiredEvents[k])) { ok = false; break; }
                }
            }

            if (ok) {
                String name = TextUtil.getString(eventText, "name");
                short[] areas = TextUtil.getShortArray(eventText, "area");
                boolean auto = TextUtil.getBoolean(eventText, "auto");
                boolean persistent = TextUtil.getBoolean(eventText, "loop");
                boolean enable = TextUtil.getBoolean(eventText, "enable");
                String[][] script;

                // Types 2 to 4 split their script rows on tabs, the others are parsed without an
                // explicit separator, so the same text can yield different tokens depending on
                // type.
                if (type < 2 || type > 4) {
                    script = TextUtil.parseTable(eventText, "script:", "scriptEnd", null);
                } else {
                    script = TextUtil.parseTable(eventText, "script:", "scriptEnd", null, "\t");
                }

                // Types 2 to 4 are forced to manual and repeatable whatever the file says, so
                // onTouch never starts them, checkHoverEvent can offer them, and update does not
                // record them as done when their script ends.
                if (type >= 2 && type <= 4) { auto = false; persistent = true; }

                // Entries without an area are dropped because matching and drawing read area[0] to
                // area[3] directly.
                if (areas != null) {
                    if (applicableAreas == null || (applicableAreas != null && TextUtil.containsShort(applicableAreas, scene))) {
                        ScriptEntry e = new ScriptEntry();
                        e.id = id; e.kind = type; e.label = name;
                        e.area = areas; e.auto = auto; e.repeatable = persistent; e.enabled = enable;
                        e.rows = script;
                        vEvents.addElement(e);
                    }
                }
            }
        }
        if (vEvents.size() > 0) {
            events = new ScriptEntry[vEvents.size()];
            vEvents.copyInto(events);
        }
    }

    /** 加载场景事件 */
    public final void loadSceneEvents(int scene) {
        // Builds sceneEvents from the GameData scene tables: the k-th exit rectangle in
        // sceneConnects is paired with the k-th sceneLinks row whose first column is this scene,
        // in table order, and pairs past the shorter list are ignored. Each result is an enabled,
        // auto, repeatable entry with id 0 whose arrival holds the destination position.
        sceneEvents = null;
        GameData.loadSceneTables();
        if (GameData.sceneLinks == null) return;
        short idx = GameData.indexOfScene(scene);
        if (idx < 0) return;
        short[][] connects = GameData.sceneConnects[idx];
        // This scene's arrival positions are published to GameSaver before any exit is built.
        GameSaver.scenePoints = GameData.scenePositions[idx];
        short[][] pairs = null;
        for (int i = 0; i < GameData.sceneLinks.length; i++) {
            if (GameData.sceneLinks[i][0] == scene) pairs = TextUtil.appendShortRow(pairs, GameData.sceneLinks[i]);
        }
        Vector v = new Vector();
        for (int k = 0; connects != null && pairs != null && k < connects.length && k < pairs.length; k++) {
            if (pairs[k] == null) continue;
            // Link rows carry the destination scene in column 2 and the 1-based arrival point in
            // column 3.
            short toScene = pairs[k][2];
            short toPoint = pairs[k][3];
            short idx2 = GameData.indexOfScene(toScene);
            // A link to a scene missing from the tables leaves that rectangle without an exit.
            if (idx2 < 0) continue;
            short[][] targetPositions = GameData.scenePositions[idx2];
            short idx3 = GameData.indexOfSceneId(toScene);
            String toName = null;
            if (idx3 >= 0) toName = GameData.sceneNameList[idx3];
            ScriptEntry e = new ScriptEntry();
            e.id = 0;
            if (toName != null) e.label = toName;
            e.area = connects[k];
            e.auto = true; e.repeatable = true; e.enabled = true;
            // toPoint is 1-based, so point 2 selects targetPositions[1].
            e.arrival = targetPositions[toPoint - 1];
            // The exit runs through the same 换场景 command scripts use, and id 0 keeps update from
            // ever marking it done.
            e.rows = new String[][]{{"换场景", String.valueOf(toScene), String.valueOf(toPoint)}};
            v.addElement(e);
        }
        if (v.size() > 0) { sceneEvents = new ScriptEntry[v.size()]; v.copyInto(sceneEvents); }
    }

    /** 检测角色接触的事件 */
    public final void onTouch(short[] touch) {
        // Starts an auto, enabled map event when the touch rectangle enters one, but only on a
        // change from no event or from a different event, so staying in one area does not restart
        // it; leaving every area clears touchedEvent so re-entering can fire again. Nothing
        // happens while busy, for a null touch, or before the leader roles[0] exists.
        if (busy) return;
        if (touch == null) return;
        if (GameData.roles[0] == null) return;
        matchedEvent = findMatchingEvent(touch, events);
        if (matchedEvent != null) {
            if (touchedEvent == null) {
                touchedEvent = matchedEvent;
                if (touchedEvent.auto && touchedEvent.enabled) runEvent(touchedEvent);
            } else if (touchedEvent != matchedEvent) {
                touchedEvent = null;
                touchedEvent = matchedEvent;
                if (touchedEvent.auto && touchedEvent.enabled) runEvent(touchedEvent);
            }
        } else { touchedEvent = null; }
    }

    /** 查找匹配触摸区域的事件 */
    private ScriptEntry findMatchingEvent(short[] touch, ScriptEntry[] list) {
        // Returns the first entry in list order whose area intersects touch and which is enabled,
        // auto and not yet done; manual entries are never returned, which is why checkHoverEvent
        // scans on its own. area is laid out as x, y, width, height, as drawAreas draws it, and
        // touch is passed in the same order.
        if (busy || touch == null || list == null) return null;
        for (int k = 0; list != null && k < list.length; k++) {
            if (TextUtil.intersects(list[k].area[0], list[k].area[1], list[k].area[2], list[k].area[3], touch[0], touch[1], touch[2], touch[3])) {
                if (list[k].enabled && list[k].auto && !GameData.isEventDone(list[k].id)) { return list[k]; }
            }
        }
        return null;
    }

    /** 检测光标所在区域是否有事件 */
    public final void checkHoverEvent(short[] curLoc) {
        // Looks under the cursor rectangle for the first enabled manual event that has script rows
        // and is not done, and exposes it through hasPendingEvent and pendingEvent so it can be
        // started later with startEvent.
        if (busy || curLoc == null) return;
        boolean hit = false;
        for (int k = 0; events != null && k < events.length; k++) {
            if (TextUtil.intersects(events[k].area[0], events[k].area[1], events[k].area[2], events[k].area[3], curLoc[0], curLoc[1], curLoc[2], curLoc[3])) {
                if (events[k].enabled && events[k].rows != null && !events[k].auto && !GameData.isEventDone(events[k].id)) {
                    hit = true; hasPendingEvent = true; pendingEvent = events[k]; break;
                }
            }
        }
        if (!hit) { hasPendingEvent = false; pendingEvent = null; }
    }

    /** 运行自动触发的事件 */
    private void runEvent(ScriptEntry e) {
        // Only entries flagged auto start here; manual entries need a direct startEvent call.
        if (busy) return;
        if (e.auto) startEvent(e);
    }

    /**
     * Shows script[i] as a dialog, passing the next token as a byte when one exists and 0
     * otherwise. For example a row [提示, "text", "2"] reaches here with i = 1 and shows "text" with
     * 2. Nothing is advanced, so the row waits for an outside advanceScript.
     */
    private static void showMessage(String[] script, int i) {
        if (script == null) return;
        byte mapType = 0;
        if (i + 1 < script.length) mapType = TextUtil.parseByte(script[i + 1]);
        GameCanvas.game.showDialog(script[i], mapType, 1);
    }

    /**
     * Makes entry the active event and resets the interpreter to row 0 with no open blocks, no
     * pending condition, a true condFlag and zeroed counters, then sets running so update starts
     * executing. When GameSaver.mounted is set the leader's endWarp runs at its current position
     * and facing; otherwise every team member is reset to frame 0.
     */
    public final void startEvent(ScriptEntry entry) {
        if (busy) return;
        busy = true;
        activeEvent = entry;
        scriptPos = 0;
        // lastScriptPos has to return to -1 or update would refuse to run row 0.
        lastScriptPos = -1;
        battleResult = 0;
        blockDepth = 0;
        stringVars = null;
        flagPairs = null;
        // 恢复队员状态
        if (GameSaver.mounted) {
            GameData.roles[0].endWarp(GameData.roles[0].positionX, GameData.roles[0].positionY, GameData.roles[0].direction);
        } else {
            for (byte m = 0; m < GameData.roles.length; m++) {
                GameData.roles[m].setFrame(0);
            }
        }
        condFlag = true;
        condState = 0;
        continueCount = 0;
        waitCounter = 0;
        running = true;
    }

    /**
     * Stops the interpreter and frees busy, then returns every wandering NPC on the map to its
     * free state: unlocked, turned back to the direction saved in groupId when one was saved
     * (groupId then reset to -1), and wandering again. It does not mark the event done; update
     * does that before calling it.
     */
    private void endEvent() {
        running = false;
        activeEvent = null;
        busy = false;
        // 恢复脚本中被调整过的 NPC（ai==2）
        if (GameCanvas.game.scene.map != null && GameCanvas.game.scene.map.sprites != null) {
            for (short i = 0; i < GameCanvas.game.scene.map.sprites.length; i++) {
                if (GameCanvas.game.scene.map.sprites[i] != null && GameCanvas.game.scene.map.sprites[i].kind == 1 && ((Unit) GameCanvas.game.scene.map.sprites[i]).aiType == Unit.AI_WANDER) {
                    Unit u = (Unit) GameCanvas.game.scene.map.sprites[i];
                    u.locked = false;
                    if (u.groupId >= 0) { u.setDirection(u.groupId); u.groupId = -1; }
                    u.startWandering();
                }
            }
        }
    }

    // --- 脚本解释器 ---

    public final void update() {
        // Runs the active event from scriptPos. Because the loop index climbs with scriptPos, a
        // row that advances at once lets the next row run in the same call, so plain commands run
        // back to back and execution stops at the first row that waits. After a pause expires the
        // 暂停 row is advanced past and execution continues in this same call.
        if (!running) return;
        if (pausing) {
            // 检测暂停是否结束
            long now = System.currentTimeMillis();
            // Returns while elapsed time is at most pauseDuration; a 500 ms pause resumes on the
            // first update more than 500 ms after it began.
            if (now - pauseStart <= pauseDuration) return;
            pausing = false;
            advanceScript(0);
        }

        // 循环执行脚本命令（每次更新执行一行）
        for (int i = 0; activeEvent != null && activeEvent.rows != null && i < activeEvent.rows.length; i++) {
            // The i == scriptPos test skips rows already behind the pointer, and the lastScriptPos
            // test keeps a row that left scriptPos unchanged from running twice.
            if (i == scriptPos && scriptPos > lastScriptPos) {
                lastScriptPos = scriptPos;
                // The count is taken for every row reached, comment rows included, before the row
                // itself runs.
                if (waitCounter > 0) waitCounter--;
                // 处理块注释
                if (!inComment) {
                    if (activeEvent.rows[i][0].startsWith("/*")) { inComment = true; scriptPos++; continue; }
                } else {
                    if (activeEvent.rows[i][0].startsWith("*/")) { inComment = false; }
                    scriptPos++;
                    continue;
                }
                // 解析并执行当前命令行
                runScriptLine(activeEvent.rows[i], 0);
            }
        }
        // 所有命令执行完毕，结束事件
        if (activeEvent != null && activeEvent.rows != null && scriptPos > activeEvent.rows.length - 1) {
            // Only non-repeatable events with a positive id are recorded, so scene exits with id 0
            // and entries of types 2 to 4 can run again.
            if (activeEvent != null && !activeEvent.repeatable && activeEvent.id > 0) {
                GameData.markEventDone(activeEvent.id);  // 记录事件已完成
            }
            endEvent();
        }
    }

    /**
     * 解析并执行一行脚本命令
     */
    private void runScriptLine(String[] script, int i) {
        // Dispatches on script[i] and reads arguments from the tokens after it; i is 0 for a
        // normal row and larger when a condition runs the rest of its row inline, e.g. [阶段, 3, 对话,
        // …] runs 对话 with i = 2 when stage is 3. { and } are handled before isAllowed so depth
        // stays balanced inside skipped blocks: { stores the condFlag left by the previous row for
        // the new depth, } clears that depth's entries and steps out. Any other command is skipped
        // with a plain advance while a block flag is false, and unrecognised commands are skipped
        // as well.
        String cmd = script[i];

        // ===== 语块结束 =====
        if (cmd.equals("}")) { clearFlagVar(); clearStringVar(); if (blockDepth > 0) blockDepth--; advanceScript(0); return; }

        // ===== 语块开始 =====
        if (cmd.equals("{")) { blockDepth++; setFlagVar(condFlag); advanceScript(0); return; }

        // 检查当前层级是否允许执行
        if (!isAllowed()) { advanceScript(0); return; }

        // ===== 对话命令 =====
        if (cmd.equals("对话")) { GameCanvas.game.scene.startDialog(script, i + 1); advanceScript(1); return; }

        // ===== 战斗命令 =====
        if (cmd.equals("战斗")) { GameCanvas.game.scene.startBattle(script, i + 1); return; }
        // Battle commands, 必败战斗 included, start the battle without advancing, so the row stays
        // current until advanceScript is called from outside; 对话 above waits the same way through
        // advanceScript(1) unless 连续执行 is active.
        if (cmd.equals("剧情战斗")) { storyFight = true; GameCanvas.game.scene.startBattle(script, i + 1); return; }

        // ===== 清除命令 =====
        if (cmd.equals("清除BOSS") || cmd.equals("清除敌人") || cmd.equals("清除人物")) {
            // The three removal names share one handler, and none of them advances the row here.
            GameCanvas.game.scene.removeEnemy(TextUtil.parseShort(script[i + 1])); return;
        }

        // ===== 复活 =====
        if (cmd.equals("复活角色") || cmd.equals("复活")) {
            GameCanvas.game.scene.revive(TextUtil.parseInt(script[i + 1])); return;
        }

        // ===== 阶段控制 =====
        if (cmd.equals("更新阶段")) { GameData.stage = TextUtil.parseByte(script[i + 1]); advanceScript(0); return; }
        // Pattern shared by the condition commands below: on success condState becomes 1 unless
        // already set, and any tokens after the arguments run inline as another command that does
        // its own advancing; on failure condState becomes 2 and the row advances, turning condFlag
        // false for a following { block.
        if (cmd.equals("阶段")) {
            if (GameData.stage == TextUtil.parseByte(script[i + 1])) {
                if (condState == 0) condState = 1;
                if (i + 2 < script.length) { runScriptLine(script, i + 2); return; }
            } else { condState = 2; }
            advanceScript(0); return;
        }

        // ===== 事件管理 =====
        if (cmd.equals("去除事件") || cmd.equals("完成事件")) { GameData.markEventDone(TextUtil.parseInt(script[i + 1])); advanceScript(0); return; }
        if (cmd.equals("撤销完成事件")) { GameData.unmarkEventDone(TextUtil.parseInt(script[i + 1])); advanceScript(0); return; }

        // ===== 获取 =====
        if (cmd.equals("获取道具")) {
            // Without a count token one item is added.
            if (i + 2 <= script.length - 1) GameData.addItem(TextUtil.parseInt(script[i + 1]), TextUtil.parseInt(script[i + 2]));
            else GameData.addItem(TextUtil.parseInt(script[i + 1]), 1);
            advanceScript(0); return;
        }
        if (cmd.equals("获取材料")) {
            if (i + 2 <= script.length - 1) GameData.addStuff(TextUtil.parseInt(script[i + 1]), TextUtil.parseInt(script[i + 2]));
            else GameData.addStuff(TextUtil.parseInt(script[i + 1]), 1);
            advanceScript(0); return;
        }
        if (cmd.equals("获取装备")) {
            // When only the equipment id is given, 2 is passed as the second argument.
            if (i + 2 <= script.length - 1) GameData.addEquip(TextUtil.parseInt(script[i + 1]), TextUtil.parseInt(script[i + 2]));
            else GameData.addEquip(TextUtil.parseInt(script[i + 1]), 2);
            advanceScript(0); return;
        }
        if (cmd.equals("获取技能")) {
            // Three forms: role, skill and level adds a leveled skill to the unit found on the
            // map; role and skill adds the skill there; a single skill id adds it to the leader
            // roles[0]. A role id with no matching unit adds nothing.
            if (i + 2 <= script.length - 1) {
                short roleId = TextUtil.parseShort(script[i + 1]);
                Unit u = GameCanvas.game.scene.findUnit(roleId);
                if (u != null) {
                    byte sId = TextUtil.parseByte(script[i + 2]);
                    if (i + 3 <= script.length - 1) GameData.addSkillWithLevel(u, sId, TextUtil.parseByte(script[i + 3]));
                    else GameData.addSkill(u, sId);
                }
            } else if (i + 1 <= script.length - 1) {
                GameData.addSkill(GameData.roles[0], TextUtil.parseInt(script[i + 1]));
            }
            advanceScript(0); return;
        }

        // ===== 扣除 =====
        if (cmd.equals("扣除技能")) {
            if (i + 2 <= script.length - 1) {
                short roleId = TextUtil.parseShort(script[i + 1]);
                // Unlike 获取技能, the role is looked up among team members through GameSaver rather
                // than on the map.
                Unit u = GameSaver.getTeamMember(roleId);
                if (u != null) GameData.removeSkill(u, TextUtil.parseByte(script[i + 2]));
            } else if (i + 1 <= script.length - 1) {
                GameData.removeSkill(GameData.roles[0], TextUtil.parseInt(script[i + 1]));
            }
            advanceScript(0); return;
        }

        // ===== 提示信息 =====
        if (cmd.equals("提示信息") || cmd.equals("提示")) { showMessage(script, i + 1); return; }

        // ===== 换场景 =====
        if (cmd.equals("换场景")) {
            // Tokens from the third argument on are appended to the scene's sceneArgs before the
            // change, so [换场景, 7, 2, 11, 12] queues 11 and 12 and goes to scene 7, point 2. The
            // row is not advanced here.
            if (i + 3 < script.length) {
                for (int j = i + 3; j < script.length; j++) {
                    short sid = TextUtil.parseShort(script[j]);
                    GameCanvas.game.scene.sceneArgs = TextUtil.appendShort(GameCanvas.game.scene.sceneArgs, sid);
                }
            }
            GameCanvas.game.scene.changeScene(TextUtil.parseShort(script[i + 1]), TextUtil.parseByte(script[i + 2]));
            return;
        }

        // ===== 瞬移 =====
        if (cmd.equals("瞬移")) {
            // Arguments are unit id, x and y, then an optional direction defaulting to the unit's
            // current one and an optional effect value defaulting to 1.
            short arg1 = TextUtil.parseShort(script[i + 1]);
            Unit unit = GameCanvas.game.scene.findUnit(arg1);
            if (unit != null) {
                short arg2 = TextUtil.parseShort(script[i + 2]);
                short arg3 = TextUtil.parseShort(script[i + 3]);
                byte dir = unit.direction;
                if (i + 4 < script.length) dir = TextUtil.parseByte(script[i + 4]);
                byte effect = 1;
                if (i + 5 < script.length) effect = TextUtil.parseByte(script[i + 5]);
                if (effect == 1) GameCanvas.game.scene.teleportEffect = true;
                GameCanvas.game.scene.teleporting = true;
                // The unit, and the whole team when it is the follower-controlled unit, is hidden
                // here; moveRoleTo makes it visible again.
                unit.visible = false;
                if (unit.aiType == Unit.AI_FOLLOW) {
                    for (byte m = 0; GameData.roles != null && m < GameData.roles.length; m++) {
                        GameData.roles[m].visible = false;
                    }
                }
                // Without the scene's teleportEffect flag the move happens at once; with it the
                // target is queued in pendingSpawn with a trailing 0 and a disappear animation
                // plays at the old position. The row does not advance here unless the unit was
                // missing.
                if (!GameCanvas.game.scene.teleportEffect) {
                    ScriptRunner.moveRoleTo(arg1, arg2, arg3, dir);
                } else {
                    GameCanvas.game.scene.pendingSpawn = new short[]{arg1, arg2, arg3, dir, 0};
                    String avPath = "/sys/disappear.av";
                    GameCanvas.game.scene.teleportAnim = new Sprite();
                    GameCanvas.game.scene.teleportAnim.loadWithIndex(avPath, "/sys/pics", 1);
                    GameCanvas.game.scene.teleportAnim.setPosition(unit.positionX, unit.positionY);
                    GameCanvas.game.scene.teleportAnimPlaying = true;
                }
            } else { advanceScript(0); }
            return;
        }

        // ===== 转向 =====
        if (cmd.equals("转向")) {
            short arg1 = TextUtil.parseShort(script[i + 1]);
            Unit unit = GameCanvas.game.scene.findUnit(arg1);
            if (unit != null) { unit.setDirection(TextUtil.parseByte(script[i + 2])); unit.setFrame(0); }
            advanceScript(0); return;
        }

        // ===== 走动 =====
        if (cmd.equals("走动")) {
            // Any exception while parsing or moving is swallowed and the row simply advances.
            try {
                short arg1 = TextUtil.parseShort(script[i + 1]);
                short idx = GameData.indexOfRole(arg1);
                // A role whose model file does not end in .av is skipped without moving.
                if (idx >= 0) { String aFile = GameData.roleModels[idx]; if (!aFile.endsWith(".av")) { advanceScript(0); return; } }
                Unit unit = GameCanvas.game.scene.findUnit(arg1);
                if (unit != null) {
                    byte type = TextUtil.parseByte(script[i + 2]);
                    byte method = 5;
                    // Types 0 to 3 are a direction plus a step count: a positive count walks, a
                    // negative one walks with turnWhileMoving off, and 0 only turns. Type 4 and
                    // above walk to x, y at the given speed, horizontal leg first only for type 4.
                    // method defaults to 5 and follows the step count or the speed.
                    if (type < 4) {
                        unit.setDirection(type);
                        int step = TextUtil.parseInt(script[i + 3]);
                        if (i + 4 < script.length) method = TextUtil.parseByte(script[i + 4]);
                        if (step > 0) { unit.moveBy(step, method); }
                        else if (step < 0) { unit.turnWhileMoving = false; unit.moveBy(step, method); }
                    } else {
                        if (type == 4) unit.horizontalFirst = true; else unit.horizontalFirst = false;
                        if (i + 6 < script.length) method = TextUtil.parseByte(script[i + 6]);
                        int stX = TextUtil.parseInt(script[i + 3]);
                        int stY = TextUtil.parseInt(script[i + 4]);
                        int speed = TextUtil.parseInt(script[i + 5]);
                        unit.moveTo(stX, stY, speed, method);
                    }
                    // advanceScript(1) waits for the walk unless 连续执行 is active; a missing unit
                    // uses mode 2, which advances only once continueCount has reached 0.
                    advanceScript(1);
                    return;
                }
                advanceScript(2);
                return;
            } catch (Exception ign) { }
            advanceScript(0);
            return;
        }

        // ===== 条件命令 =====
        if (cmd.equals("战斗结果")) {
            // Compares the argument with battleResult, which startEvent resets to 0.
            if (TextUtil.parseInt(script[i + 1]) == battleResult) {
                if (condState == 0) condState = 1;
                if (i + 2 < script.length) { runScriptLine(script, i + 2); return; }
            } else { condState = 2; }
            advanceScript(0); return;
        }

        // ===== 选择 =====
        if (cmd.equals("对话中选择") || cmd.equals("选择")) {
            // The remaining tokens become the option list, so [选择, 是, 否] offers two options. The
            // row is not advanced; 选择了 at the same depth tests the value later stored through
            // setStringVar.
            if (GameCanvas.game.scene.messageBox == null) GameCanvas.game.scene.messageBox = new MessageBox();
            GameCanvas.game.scene.messageBox.choices = new String[script.length - (i + 1)];
            for (int j = i + 1; j < script.length; j++) GameCanvas.game.scene.messageBox.choices[j - (i + 1)] = script[j];
            GameCanvas.game.scene.messageBox.mode = MessageBox.MODE_OPTIONS;
            GameCanvas.game.scene.talking = true;
            GameCanvas.game.scene.prepareChoice();
            GameCanvas.game.scene.messageBox.visible = true;
            return;
        }

        // ===== 选择了 =====
        if (cmd.equals("选择了")) {
            // Matches the string stored for the current blockDepth; with nothing stored the
            // condition fails.
            String val = getStringVar();
            if (val != null && val.equals(script[i + 1])) {
                if (condState == 0) condState = 1;
                if (i + 2 < script.length) { runScriptLine(script, i + 2); return; }
            } else { condState = 2; }
            advanceScript(0); return;
        }

        // ===== 任务 =====
        if (cmd.equals("加入任务")) {
            // Each listed id that exists in the task table and is not already held is accepted. If
            // at least one was added a notice dialog appears and the row waits; otherwise it
            // advances at once.
            boolean isChanged = false;
            byte missionCount = (byte) (script.length - (i + 1));
            for (int n = 0; n < missionCount; n++) {
                short mId = TextUtil.parseShort(script[n + i + 1]);
                short idx = Task.findTableIndex(mId);
                if (idx >= 0 && Task.findIndexById(GameData.tasks, mId) < 0) {
                    Task.accept(mId);
                    isChanged = true;
                }
            }
            if (isChanged) {
                GameCanvas.game.showDialog("加入新任务，请到任务列表中查看！", (byte) 0, 1);
            } else {
                advanceScript(0);
            }
            return;
        }
        if (cmd.equals("完成任务")) {
            for (int n = i + 1; n < script.length; n++) Task.finish(TextUtil.parseShort(script[n]));
            advanceScript(0); return;
        }
        if (cmd.equals("移除任务")) {
            // Every held task among the ids has its reward claimed; if any of them reported a
            // reward before the claim, the row waits instead of advancing.
            boolean finished = false;
            byte missionCount = (byte) (script.length - (i + 1));
            for (int n = 0; n < missionCount; n++) {
                short mId = TextUtil.parseShort(script[n + i + 1]);
                short idx = Task.findTableIndex(mId);
                if (idx >= 0) {
                    short i2 = Task.findIndexById(GameData.tasks, mId);
                    if (i2 >= 0) {
                        if (GameData.tasks[i2].hasReward()) { finished = true; }
                        Task.claimReward(mId);
                    }
                }
            }
            if (!finished) advanceScript(0);
            return;
        }
        if (cmd.equals("有任务")) {
            if (Task.findIndexById(GameData.tasks, TextUtil.parseShort(script[i + 1])) >= 0) {
                if (condState == 0) condState = 1;
                if (i + 2 < script.length) { runScriptLine(script, i + 2); return; }
            } else { condState = 2; }
            advanceScript(0); return;
        }
        if (cmd.equals("无任务")) {
            if (Task.findIndexById(GameData.tasks, TextUtil.parseShort(script[i + 1])) < 0) {
                if (condState == 0) condState = 1;
                if (i + 2 < script.length) { runScriptLine(script, i + 2); return; }
            } else { condState = 2; }
            advanceScript(0); return;
        }
        // The second argument sets the sense: 1 passes when the task can be accepted, any other
        // value when it cannot.
        if (cmd.equals("接任务判断")) {
            int missionId = TextUtil.parseInt(script[i + 1]);
            int arg2 = TextUtil.parseByte(script[i + 2]);
            boolean flag = arg2 == 1;
            if (flag ? Task.canAccept(missionId) : !Task.canAccept(missionId)) {
                if (condState == 0) condState = 1;
                if (i + 3 < script.length) { runScriptLine(script, i + 3); return; }
            } else { condState = 2; }
            advanceScript(0); return;
        }
        // Same sense rule as 接任务判断, tested with Task.isFinishable.
        if (cmd.equals("交任务判断")) {
            int missionId = TextUtil.parseInt(script[i + 1]);
            int arg2 = TextUtil.parseByte(script[i + 2]);
            boolean flag = arg2 == 1;
            if (flag ? Task.isFinishable(missionId) : !Task.isFinishable(missionId)) {
                if (condState == 0) condState = 1;
                if (i + 3 < script.length) { runScriptLine(script, i + 3); return; }
            } else { condState = 2; }
            advanceScript(0); return;
        }

        // ===== 事件判断 =====
        if (cmd.equals("已发生事件") || cmd.equals("已发生")) {
            int eventId = TextUtil.parseInt(script[i + 1]);
            if (TextUtil.containsInt(GameData.doneEvents, eventId)) {
                if (condState == 0) condState = 1;
                if (i + 2 < script.length) { runScriptLine(script, i + 2); return; }
            } else { condState = 2; }
            advanceScript(0); return;
        }
        if (cmd.equals("未发生事件") || cmd.equals("未发生")) {
            int eventId = TextUtil.parseInt(script[i + 1]);
            if (!TextUtil.containsInt(GameData.doneEvents, eventId)) {
                if (condState == 0) condState = 1;
                if (i + 2 < script.length) { runScriptLine(script, i + 2); return; }
            } else { condState = 2; }
            advanceScript(0); return;
        }

        // ===== 道具和技能判断 =====
        if (cmd.equals("有道具")) {
            if (GameData.countItemInBag(TextUtil.parseInt(script[i + 1])) > 0) {
                if (condState == 0) condState = 1;
                if (i + 2 < script.length) { runScriptLine(script, i + 2); return; }
            } else { condState = 2; }
            advanceScript(0); return;
        }
        if (cmd.equals("无道具")) {
            if (GameData.countItemInBag(TextUtil.parseInt(script[i + 1])) <= 0) {
                if (condState == 0) condState = 1;
                if (i + 2 < script.length) { runScriptLine(script, i + 2); return; }
            } else { condState = 2; }
            advanceScript(0); return;
        }
        if (cmd.equals("有技能")) {
            boolean flag = false;
            int member = TextUtil.parseInt(script[i + 1]);
            int skillId = TextUtil.parseInt(script[i + 2]);
            // member is 1-based into GameData.roles, so 1 checks the leader.
            flag = GameData.indexOfSkill(GameData.roles[member - 1].skills, skillId) >= 0;
            if (flag) {
                if (condState == 0) condState = 1;
                if (i + 3 < script.length) { runScriptLine(script, i + 3); return; }
            } else { condState = 2; }
            advanceScript(0); return;
        }
        if (cmd.equals("无技能")) {
            int member = TextUtil.parseInt(script[i + 1]);
            int skillId = TextUtil.parseInt(script[i + 2]);
            boolean flag = GameData.indexOfSkill(GameData.roles[member - 1].skills, skillId) < 0;
            if (flag) {
                if (condState == 0) condState = 1;
                if (i + 3 < script.length) { runScriptLine(script, i + 3); return; }
            } else { condState = 2; }
            advanceScript(0); return;
        }

        // ===== 扣除道具 / 材料 =====
        if (cmd.equals("扣除道具")) {
            if (i + 2 <= script.length - 1) GameData.consumeItem(TextUtil.parseInt(script[i + 1]), TextUtil.parseInt(script[i + 2]));
            else GameData.consumeItem(TextUtil.parseInt(script[i + 1]), 1);
            advanceScript(0); return;
        }
        if (cmd.equals("扣除材料")) {
            if (i + 2 <= script.length - 1) GameData.consumeStuff(TextUtil.parseInt(script[i + 1]), TextUtil.parseInt(script[i + 2]));
            else GameData.consumeStuff(TextUtil.parseInt(script[i + 1]), 1);
            advanceScript(0); return;
        }

        // ===== 结束 =====
        if (cmd.equals("结束脚本") || cmd.equals("结束事件")) { endEvent(); return; }
        // Stops music, records the ending id and switches the scene to mode 3. Only 游戏结局2 ends the
        // event first, sets ending type 2 and marks the event id in its third token as done; the
        // other names set type 1 and leave the event running.
        if (cmd.equals("游戏结局") || cmd.equals("游戏结局2") || cmd.equals("结局")) {
            Main.instance.stopMusic();
            GameCanvas.game.scene.endingId = TextUtil.parseByte(script[i + 1]);
            if (script[i].equals("游戏结局2")) {
                GameCanvas.game.scene.endingType = 2;
                endEvent();
                GameData.markEventDone(TextUtil.parseInt(script[i + 2]));
            } else {
                GameCanvas.game.scene.endingType = 1;
            }
            GameCanvas.game.scene.mode = 3;
            GameCanvas.game.scene.applyState();
            return;
        }

        // ===== 抖动 =====
        if (cmd.equals("场景抖动") || cmd.equals("抖动")) {
            // Shaking stays on until a 场景抖动停 or 抖动停 row clears it.
            GameCanvas.game.scene.shaking = true;
            advanceScript(0); return;
        }
        if (cmd.equals("场景抖动停") || cmd.equals("抖动停")) {
            GameCanvas.game.scene.shaking = false;
            advanceScript(0); return;
        }

        // ===== 加入队伍 =====
        if (cmd.equals("加入队伍") || cmd.equals("加入")) {
            // A unit already on the map is reloaded from /bin/team.txt and joined; otherwise a
            // unit is created from that file, joined and added to the map. If its stats are ready
            // they are reloaded from its roleN: … roleNend section with stats 3 and 5 set from
            // getLife and getSpirit, and the map's extra sprites are replaced by the current team.
            short roleId = TextUtil.parseShort(script[i + 1]);
            Unit unit = GameCanvas.game.scene.findUnit(roleId);
            String rFile = TextUtil.loadTextFile("/bin/team.txt");
            if (unit != null) {
                GameData.loadRole(unit, rFile);
                GameData.addTeamMember(unit, rFile);
                unit.resetState();
            } else {
                unit = GameData.createRole(roleId, rFile);
                GameData.addTeamMember(unit, rFile);
                GameCanvas.game.scene.map.addSprite(unit);
            }
            if (unit != null && unit.statsReady) {
                String eFile = TextUtil.extractSection(rFile, "role" + unit.roleId + ":", "role" + unit.roleId + "end");
                GameData.loadRoleStats(unit, eFile);
                unit.stats[3] = unit.getLife();
                unit.stats[5] = unit.getSpirit();
            }
            GameCanvas.game.scene.map.setExtraSprites(GameData.roles);
            advanceScript(0); return;
        }

        // ===== 离开队伍 =====
        if (cmd.equals("离开队伍") || cmd.equals("离开")) {
            GameData.removeTeamMember(TextUtil.parseShort(script[i + 1]));
            GameCanvas.game.scene.refreshTeam();
            GameCanvas.game.scene.map.setExtraSprites(GameData.roles);
            advanceScript(0); return;
        }

        // ===== 买卖 =====
        if (cmd.equals("买道具")) {
            // Buy commands take a shop id and an optional title in the next token, sell commands
            // only an optional title; no shop command advances the row.
            String title = "";
            if (i + 2 < script.length) title = script[i + 2];
            GameCanvas.game.scene.openShop("买道具", TextUtil.parseInt(script[i + 1]), title, (byte) 0);
            return;
        }
        if (cmd.equals("卖道具")) {
            String title = "";
            if (i + 1 < script.length) title = script[i + 1];
            GameCanvas.game.scene.openShop("卖道具", 0, title, (byte) 0);
            return;
        }
        if (cmd.equals("买装备")) {
            String title = "";
            if (i + 2 < script.length) title = script[i + 2];
            GameCanvas.game.scene.openShop("买装备", TextUtil.parseInt(script[i + 1]), title, (byte) 0);
            return;
        }
        if (cmd.equals("卖装备")) {
            String title = "";
            if (i + 1 < script.length) title = script[i + 1];
            GameCanvas.game.scene.openShop("卖装备", 0, title, (byte) 0);
            return;
        }
        if (cmd.equals("升级装备")) { GameCanvas.game.scene.openUpgrade("升级装备", 0); return; }

        // ===== 改变属性 =====
        if (cmd.equals("改变属性")) {
            // Arguments are role id, stat index, value, optional mode (default 1) and optional
            // whole-team flag (default 0). Mode 1 adds the value, mode 2 adds or subtracts it on a
            // coin flip, mode 3 scales the stat by value percent with a floor of 1, e.g. 250 at
            // value 40 becomes 100. With the flag 1 every member changes; otherwise only the named
            // member, as the loop breaks after one pass. Indexes beyond the stats array are
            // ignored.
            byte changeMode = 1;
            byte wholeTeam = 0;
            if (script.length > i + 4) changeMode = TextUtil.parseByte(script[i + 4]);
            if (script.length > i + 5) wholeTeam = TextUtil.parseByte(script[i + 5]);
            Unit u = null;
            if (wholeTeam != 1) {
                short charId = TextUtil.parseShort(script[i + 1]);
                u = GameSaver.getTeamMember(charId);
            }
            for (byte j = 0; j < GameData.roles.length; j++) {
                if (wholeTeam == 1) u = GameData.roles[j];
                int attrId;
                if (u != null && u.statsReady && (attrId = TextUtil.parseInt(script[i + 2])) < u.stats.length) {
                    int val = TextUtil.parseInt(script[i + 3]);
                    int coin = Math.abs(GameCanvas.random.nextInt()) % 2;
                    if (changeMode == 1 || (changeMode == 2 && coin == 0)) u.stats[attrId] += val;
                    else if (changeMode == 2 && coin == 1) u.stats[attrId] -= val;
                    else if (changeMode == 3) { u.stats[attrId] = u.stats[attrId] * val / 100; if (u.stats[attrId] <= 0) u.stats[attrId] = 1; }
                    GameData.syncTeamStats(new Unit[]{u});
                }
                if (wholeTeam != 1) break;
            }
            advanceScript(0); return;
        }

        // ===== 移除NPC =====
        if (cmd.equals("移除NPC") || cmd.equals("移除人物")) {
            // Removes the unit from the map, compacts and re-sorts the sprite list and plays a
            // disappear animation at its last position; the row is not advanced unless the unit
            // was missing.
            short cid = TextUtil.parseShort(script[i + 1]);
            Unit u = GameCanvas.game.scene.findUnit(cid);
            if (u == null) { advanceScript(0); return; }
            short x = u.positionX; short y = u.positionY;
            GameCanvas.game.scene.map.removeSprite(u);
            GameCanvas.game.scene.map.trimSprites();
            GameCanvas.game.scene.map.sortAll();
            String path = "/sys/disappear.av";
            Sprite obj = new Sprite();
            obj.loadWithIndex(path, "/sys/pics", 1);
            obj.setPosition(x, y);
            GameCanvas.game.scene.effectAnim = obj;
            return;
        }

        // ===== 复活点 =====
        if (cmd.equals("改复活点")) {
            // Sets the scene and point stored as GameData's revive location.
            GameData.liveBackScene = TextUtil.parseShort(script[i + 1]);
            GameData.liveBackPos = TextUtil.parseByte(script[i + 2]);
            advanceScript(0); return;
        }

        // ===== 条件道具/材料数量 =====
        if (cmd.equals("道具数量") || cmd.equals("道具数")) {
            // Operators are 大于 or > and 小于 or <; any other operator leaves condState alone and
            // just advances. For example [道具数量, 5, >, 2] is true with three of item 5 in the bag.
            // 材料数量 below works the same with material counts.
            short itemId = TextUtil.parseShort(script[i + 1]);
            String arg1 = script[i + 2];
            int arg2 = TextUtil.parseInt(script[i + 3]);
            if (arg1.equals("大于") || arg1.equals(">")) {
                if (GameData.countItemInBag(itemId) > arg2) {
                    if (condState == 0) condState = 1;
                    if (i + 4 < script.length) { runScriptLine(script, i + 4); return; }
                } else { condState = 2; }
            } else if (arg1.equals("小于") || arg1.equals("<")) {
                if (GameData.countItemInBag(itemId) < arg2) {
                    if (condState == 0) condState = 1;
                    if (i + 4 < script.length) { runScriptLine(script, i + 4); return; }
                } else { condState = 2; }
            }
            advanceScript(0); return;
        }
        if (cmd.equals("材料数量") || cmd.equals("材料数")) {
            short itemId = TextUtil.parseShort(script[i + 1]);
            String arg1 = script[i + 2];
            int arg2 = TextUtil.parseInt(script[i + 3]);
            if (arg1.equals("大于") || arg1.equals(">")) {
                if (GameData.countStuff(itemId) > arg2) {
                    if (condState == 0) condState = 1;
                    if (i + 4 < script.length) { runScriptLine(script, i + 4); return; }
                } else { condState = 2; }
            } else if (arg1.equals("小于") || arg1.equals("<")) {
                if (GameData.countStuff(itemId) < arg2) {
                    if (condState == 0) condState = 1;
                    if (i + 4 < script.length) { runScriptLine(script, i + 4); return; }
                } else { condState = 2; }
            }
            advanceScript(0); return;
        }

        // ===== 判断属性 =====
        if (cmd.equals("判断属性") || cmd.equals("属性")) {
            // Searches GameData.roleStates for the role id and compares stats[attrId] with the
            // value. A failing entry sets condState to 2 but the search continues, so a later
            // entry with the same id can still pass; the row advances once when none passed.
            int roleId = TextUtil.parseInt(script[i + 1]);
            int attrId = TextUtil.parseInt(script[i + 2]);
            String arg2 = script[i + 3];
            int arg3 = TextUtil.parseInt(script[i + 4]);
            if (arg2.equals("大于") || arg2.equals(">")) {
                boolean found = false;
                for (int j = 0; GameData.roleStates != null && j < GameData.roleStates.length; j++) {
                    if (GameData.roleStates[j].roleId == roleId) {
                        if (GameData.roleStates[j].stats[attrId] > arg3) {
                            if (condState == 0) condState = 1;
                            // A success without trailing tokens advances here, and found then
                            // suppresses the advance below.
                            if (i + 5 < script.length) { runScriptLine(script, i + 5); }
                            else { advanceScript(0); }
                            found = true;
                            break;
                        } else { condState = 2; }
                    }
                }
                if (!found) advanceScript(0);
                return;
            }
            if (arg2.equals("小于") || arg2.equals("<")) {
                boolean found = false;
                for (int j = 0; GameData.roleStates != null && j < GameData.roleStates.length; j++) {
                    if (GameData.roleStates[j].roleId == roleId) {
                        if (GameData.roleStates[j].stats[attrId] < arg3) {
                            if (condState == 0) condState = 1;
                            if (i + 5 < script.length) { runScriptLine(script, i + 5); }
                            else { advanceScript(0); }
                            found = true;
                            break;
                        } else { condState = 2; }
                    }
                }
                if (!found) advanceScript(0);
                return;
            }
            advanceScript(0); return;
        }

        // ===== 播放动作 =====
        if (cmd.equals("播放动作")) {
            // Plays the sequence on the unit for an optional cycle count (default 0) and, with a
            // trailing 1, sets holdPose; the row waits unless the unit is missing.
            short charId = TextUtil.parseShort(script[i + 1]);
            int sequence = TextUtil.parseInt(script[i + 2]);
            int cycleTimes = 0;
            if (i + 3 < script.length) cycleTimes = TextUtil.parseInt(script[i + 3]);
            Unit unit = GameCanvas.game.scene.findUnit(charId);
            if (unit != null) {
                unit.setFrame(0);
                unit.effect.setSequence(sequence);
                unit.repeatCount = cycleTimes;
                unit.animating = true;
                if (i + 4 < script.length && script[i + 4].equals("1")) unit.holdPose = true;
            } else { advanceScript(0); }
            return;
        }

        // ===== 休息 =====
        if (cmd.equals("休息")) {
            // Every member whose stats are ready gets stats 3 and 5 from getLife and getSpirit
            // before the team is synced. The rest text defaults to 睡了一夜... and the duration to
            // 1500 ms, each overridable by the next tokens; the row waits.
            for (byte j = 0; j < GameData.roles.length; j++) {
                if (GameData.roles[j].statsReady) {
                    GameData.roles[j].stats[3] = GameData.roles[j].getLife();
                    GameData.roles[j].stats[5] = GameData.roles[j].getSpirit();
                }
            }
            GameData.syncTeamStats(GameData.roles);
            GameCanvas.game.scene.restText = "睡了一夜...";
            if (i + 1 < script.length) GameCanvas.game.scene.restText = script[i + 1];
            GameCanvas.game.scene.restDuration = 1500L;
            if (i + 2 < script.length) GameCanvas.game.scene.restDuration = TextUtil.parseLong(script[i + 2]);
            GameCanvas.game.scene.restStart = System.currentTimeMillis();
            GameCanvas.game.scene.resting = true;
            return;
        }

        // ===== 载入人物 =====
        if (cmd.equals("载入人物")) {
            // Queues charId at x, y facing dir with an optional effect value (default 0) in
            // pendingSpawn and plays an appear animation there; this method does not create the
            // unit and the row waits.
            short charId = TextUtil.parseShort(script[i + 1]);
            int x = TextUtil.parseInt(script[i + 2]);
            int y = TextUtil.parseInt(script[i + 3]);
            int dir = TextUtil.parseInt(script[i + 4]);
            byte effect = 0;
            if (i + 5 < script.length) effect = TextUtil.parseByte(script[i + 5]);
            String path = "/sys/appear.av";
            GameCanvas.game.scene.effectAnim = new Sprite();
            GameCanvas.game.scene.effectAnim.loadWithIndex(path, "/sys/pics", 1);
            GameCanvas.game.scene.effectAnim.setPosition(x, y);
            GameCanvas.game.scene.pendingSpawn = new short[]{charId, (short) x, (short) y, (short) dir, (short) effect};
            return;
        }

        // ===== 装备判断 =====
        if (cmd.equals("有装备")) {
            // The three arguments go unchanged to GameData.hasEquipOrItem; 无装备 below tests the
            // negation.
            if (GameData.hasEquipOrItem(TextUtil.parseInt(script[i + 1]), TextUtil.parseInt(script[i + 2]), TextUtil.parseByte(script[i + 3]))) {
                if (condState == 0) condState = 1;
                if (i + 4 < script.length) { runScriptLine(script, i + 4); return; }
            } else { condState = 2; }
            advanceScript(0); return;
        }
        if (cmd.equals("无装备")) {
            if (!GameData.hasEquipOrItem(TextUtil.parseInt(script[i + 1]), TextUtil.parseInt(script[i + 2]), TextUtil.parseByte(script[i + 3]))) {
                if (condState == 0) condState = 1;
                if (i + 4 < script.length) { runScriptLine(script, i + 4); return; }
            } else { condState = 2; }
            advanceScript(0); return;
        }

        // ===== 必败战斗 =====
        if (cmd.equals("必败战斗")) { mustLose = true; GameCanvas.game.scene.startBattle(script, i + 1); return; }

        // ===== 平移 =====
        if (cmd.equals("平移")) {
            short roleId = TextUtil.parseShort(script[i + 1]);
            Unit unit = GameCanvas.game.scene.findUnit(roleId);
            if (unit != null) {
                byte dir = TextUtil.parseByte(script[i + 2]);
                // Direction 1 moves the unit up (y decreases), 0 down, 2 left and 3 right by the
                // given amount; other values leave it in place.
                if (dir == 1) unit.positionY -= TextUtil.parseInt(script[i + 3]);
                else if (dir == 0) unit.positionY += TextUtil.parseInt(script[i + 3]);
                else if (dir == 2) unit.positionX -= TextUtil.parseInt(script[i + 3]);
                else if (dir == 3) unit.positionX += TextUtil.parseInt(script[i + 3]);
            }
            advanceScript(0); return;
        }

        // ===== 人变飞 =====
        if (cmd.equals("人变飞")) {
            // Position and facing default to the leader's own and are overridden only when all
            // three tokens are present. Both 人变飞 and 飞变人 do nothing unless ShopScreen2.mountLevel
            // is at least 2.
            short ix = GameData.roles[0].positionX; short iy = GameData.roles[0].positionY; byte id = GameData.roles[0].direction;
            if (i + 3 < script.length) { ix = TextUtil.parseShort(script[i + 1]); iy = TextUtil.parseShort(script[i + 2]); id = TextUtil.parseByte(script[i + 3]); }
            if (ShopScreen2.mountLevel >= 2) { GameData.roles[0].riding = true; GameData.roles[0].beginWarp(ix, iy, id); }
            advanceScript(0); return;
        }

        // ===== 飞变人 =====
        if (cmd.equals("飞变人")) {
            short ix = GameData.roles[0].positionX; short iy = GameData.roles[0].positionY; byte id = GameData.roles[0].direction;
            if (i + 3 < script.length) { ix = TextUtil.parseShort(script[i + 1]); iy = TextUtil.parseShort(script[i + 2]); id = TextUtil.parseByte(script[i + 3]); }
            if (ShopScreen2.mountLevel >= 2) { GameData.roles[0].endWarp(ix, iy, id); }
            advanceScript(0); return;
        }

        // ===== 切换焦点 / 恢复焦点 =====
        if (cmd.equals("切换焦点")) {
            // Type 0 targets fixed x, y with focusMode 0, type 1 follows a unit with focusMode 1
            // and advances at once when that unit is missing. The row otherwise waits.
            byte focusType = TextUtil.parseByte(script[i + 1]);
            if (focusType == 0) {
                GameCanvas.game.scene.focusX = TextUtil.parseShort(script[i + 2]);
                GameCanvas.game.scene.focusY = TextUtil.parseShort(script[i + 3]);
                GameCanvas.game.scene.focusMode = 0;
                GameCanvas.game.scene.focusReady = false;
                GameCanvas.game.scene.focusing = true;
            } else if (focusType == 1) {
                short roleId = TextUtil.parseShort(script[i + 2]);
                GameCanvas.game.scene.focusTarget = GameCanvas.game.scene.findUnit(roleId);
                if (GameCanvas.game.scene.focusTarget != null) {
                    GameCanvas.game.scene.focusMode = 1;
                    GameCanvas.game.scene.focusReady = false;
                    GameCanvas.game.scene.focusing = true;
                } else { advanceScript(0); }
            }
            return;
        }
        // Clears every focus field and leaves the row current.
        if (cmd.equals("恢复焦点")) {
            GameCanvas.game.scene.focusReady = false;
            GameCanvas.game.scene.focusing = false;
            GameCanvas.game.scene.focusTarget = null;
            return;
        }

        // ===== 显示表情 =====
        if (cmd.equals("显示表情") || cmd.equals("表情")) {
            // Row emoType - 1 of emotionTexts gives the file under /emotion/ in its first column
            // and the value passed to setSequence in its second. The unit is locked (endEvent
            // unlocks wandering NPCs), emotions already attached to it are marked selected and the
            // new one is added. advanceScript(1) waits unless 连续执行 is active.
            if (GameData.emotionTexts != null) {
                short targetId = (short) TextUtil.parseInt(script[i + 1]);
                Unit u = GameCanvas.game.scene.findUnit(targetId);
                if (u != null && GameCanvas.game.scene.emotions != null) {
                    u.locked = true;
                    byte emoType = (byte) TextUtil.parseInt(script[i + 2]);
                    String emoPath = "/emotion/" + GameData.emotionTexts[emoType - 1][0];
                    short loopCount = (short) TextUtil.parseInt(GameData.emotionTexts[emoType - 1][1]);
                    Sprite obj = new Sprite();
                    obj.loadWithIndex(emoPath, "/emotion/pics", 0);
                    obj.setSequence(loopCount);
                    AttachedSprite as = new AttachedSprite(u, obj);
                    for (short j = 0; GameCanvas.game.scene.emotions.items != null && j < GameCanvas.game.scene.emotions.items.length; j++) {
                        if (((AttachedSprite) GameCanvas.game.scene.emotions.items[j]).target == u) {
                            ((AttachedSprite) GameCanvas.game.scene.emotions.items[j]).selected = true;
                        }
                    }
                    GameCanvas.game.scene.emotions.add(as);
                }
            }
            advanceScript(1); return;
        }

        // ===== 强怪开启/关闭 =====
        if (cmd.equals("开启强怪")) {
            // Two arguments give an inclusive id range, e.g. 10 and 12 add 10, 11 and 12; one
            // argument adds a single id. Ids already present are not added twice.
            if (i + 2 < script.length) {
                short iStart = TextUtil.parseShort(script[i + 1]);
                short iEnd = TextUtil.parseShort(script[i + 2]);
                for (short k = iStart; k <= iEnd; k++) {
                    if (!TextUtil.containsShort(GameData.strongEnemies, k)) GameData.strongEnemies = TextUtil.appendShort(GameData.strongEnemies, k);
                }
            } else {
                if (!TextUtil.containsShort(GameData.strongEnemies, TextUtil.parseInt(script[i + 1]))) GameData.strongEnemies = TextUtil.appendShort(GameData.strongEnemies, TextUtil.parseInt(script[i + 1]));
            }
            advanceScript(0); return;
        }
        if (cmd.equals("关闭强怪")) {
            // Mirror of 开启强怪: a range or single id is removed from strongEnemies when present.
            if (i + 2 < script.length) {
                short iStart = TextUtil.parseShort(script[i + 1]);
                short iEnd = TextUtil.parseShort(script[i + 2]);
                for (short k = iStart; k <= iEnd; k++) {
                    if (TextUtil.containsShort(GameData.strongEnemies, k)) GameData.strongEnemies = TextUtil.removeShort(GameData.strongEnemies, k);
                }
            } else {
                if (TextUtil.containsShort(GameData.strongEnemies, TextUtil.parseInt(script[i + 1]))) GameData.strongEnemies = TextUtil.removeShort(GameData.strongEnemies, TextUtil.parseInt(script[i + 1]));
            }
            advanceScript(0); return;
        }

        // ===== 显示章节 =====
        if (cmd.equals("显示章节") || cmd.equals("章节")) {
            // Shows the chapter screen without advancing.
            int chapter = TextUtil.parseInt(script[i + 1]);
            GameCanvas.game.scene.showChapter((byte) chapter);
            return;
        }

        // ===== 包裹 =====
        if (cmd.equals("包裹大小") || cmd.equals("包裹")) {
            String arg1 = script[i + 1];
            int arg2 = TextUtil.parseInt(script[i + 2]);
            // Free bag room is chitWidthBase minus the number of equipment pieces held, so 30 - 26
            // = 4 passes > 3.
            if (arg1.equals("大于") || arg1.equals(">")) {
                if (GameData.chitWidthBase - GameData.countAllEquips() > arg2) {
                    if (condState == 0) condState = 1;
                    if (i + 3 < script.length) { runScriptLine(script, i + 3); return; }
                } else { condState = 2; }
            } else if (arg1.equals("小于") || arg1.equals("<")) {
                if (GameData.chitWidthBase - GameData.countAllEquips() < arg2) {
                    if (condState == 0) condState = 1;
                    if (i + 3 < script.length) { runScriptLine(script, i + 3); return; }
                } else { condState = 2; }
            }
            advanceScript(0); return;
        }
        if (cmd.equals("未发送")) {
            int missionId = TextUtil.parseInt(script[i + 1]);
            // Tests whether the id is in ShopScreen2.ownedItemIds; 已发送 below is the reverse.
            if (!TextUtil.containsShort(ShopScreen2.ownedItemIds, missionId)) {
                if (condState == 0) condState = 1;
                if (i + 2 < script.length) { runScriptLine(script, i + 2); return; }
            } else { condState = 2; }
            advanceScript(0); return;
        }
        if (cmd.equals("已发送")) {
            int missionId = TextUtil.parseInt(script[i + 1]);
            if (TextUtil.containsShort(ShopScreen2.ownedItemIds, missionId)) {
                if (condState == 0) condState = 1;
                if (i + 2 < script.length) { runScriptLine(script, i + 2); return; }
            } else { condState = 2; }
            advanceScript(0); return;
        }
        if (cmd.equals("发送")) {
            int itemId = TextUtil.parseInt(script[i + 1]);
            String addString = "";
            if (i + 2 < script.length) addString = script[i + 2];
            // Records the item id for the shop and shows a confirmation built from a fixed table
            // entry plus the optional extra text; the row waits.
            ShopScreen2.itemId = (short) itemId;
            GameCanvas.game.scene.showConfirm(ShopScreen2.purchaseTable[22][0], addString + "附送2000银两。", (byte) 0);
            return;
        }

        // ===== 自动事件与神器 =====
        if (cmd.equals("执行自动事件") || cmd.equals("自动事件")) {
            // Ids are 1-based into autoEvents, which is loaded on first use. autoEventFired is set
            // and the current event ended before switching to the scene in the auto event's first
            // focus value, at point 1.
            byte eventId = TextUtil.parseByte(script[i + 1]);
            GameData.autoEventId = eventId;
            if (autoEvents == null) ScriptRunner.loadAutoEvents();
            short sceneId = autoEvents[GameData.autoEventId - 1].focus[0];
            autoEventFired = true;
            endEvent();
            GameCanvas.game.scene.changeScene(sceneId, (byte) 1);
            return;
        }
        if (cmd.equals("获取神器")) {
            // Every battleEvents entry whose id equals the first argument is marked owned and
            // given the second argument as its level.
            byte bigType = TextUtil.parseByte(script[i + 1]);
            byte smallType = TextUtil.parseByte(script[i + 2]);
            if (GameData.battleEvents != null) {
                byte size = (byte) GameData.battleEvents.length;
                for (byte j = 0; j < size; j++) {
                    if (GameData.battleEvents[j] != null && GameData.battleEvents[j].id == bigType) {
                        GameData.battleEvents[j].owned = true;
                        GameData.battleEvents[j].level = smallType;
                    }
                }
            }
            advanceScript(0); return;
        }
        if (cmd.equals("扣除神器")) {
            // Every remaining token is an id; matching entries lose ownership and go back to level
            // 1 with exp and refine at 0.
            byte[] bigTypes = new byte[script.length - (i + 1)];
            for (byte j = 0; j < bigTypes.length; j++) bigTypes[j] = TextUtil.parseByte(script[j + i + 1]);
            if (GameData.battleEvents != null) {
                byte size = (byte) GameData.battleEvents.length;
                for (byte j = 0; j < size; j++) {
                    if (GameData.battleEvents[j] != null && TextUtil.containsByte(bigTypes, GameData.battleEvents[j].id)) {
                        GameData.battleEvents[j].exp = 0;
                        GameData.battleEvents[j].level = 1;
                        GameData.battleEvents[j].refine = 0;
                        GameData.battleEvents[j].owned = false;
                    }
                }
            }
            advanceScript(0); return;
        }
        if (cmd.equals("有附神器")) {
            short ownerId = (short) TextUtil.parseInt(script[i + 1]);
            byte smallType = (byte) TextUtil.parseInt(script[i + 2]);
            if (GameData.isBadgeActive(ownerId, smallType)) {
                if (condState == 0) condState = 1;
                if (i + 3 < script.length) { runScriptLine(script, i + 3); return; }
            } else { condState = 2; }
            advanceScript(0); return;
        }
        if (cmd.equals("无附神器")) {
            short ownerId = (short) TextUtil.parseInt(script[i + 1]);
            byte smallType = (byte) TextUtil.parseInt(script[i + 2]);
            if (!GameData.isBadgeActive(ownerId, smallType)) {
                if (condState == 0) condState = 1;
                if (i + 3 < script.length) { runScriptLine(script, i + 3); return; }
            } else { condState = 2; }
            advanceScript(0); return;
        }

        // ===== 改名 =====
        if (cmd.equals("改名")) {
            // The new name is stored in roleOverrides as an [id, name] row, updating the first row
            // with that id or appending one, then copied into roleNames and, for id 1, into the
            // leader's own name.
            short roleId = TextUtil.parseShort(script[i + 1]);
            String newName = script[i + 2];
            boolean found = false;
            short row = 0;
            if (GameData.roleOverrides != null) {
                for (int j = 0; j < GameData.roleOverrides.length; j++) {
                    if (GameData.roleOverrides[j] != null && TextUtil.parseShort(GameData.roleOverrides[j][0]) == roleId) {
                        found = true;
                        row = (short) j;
                        break;
                    }
                }
            }
            if (!found) {
                GameData.roleOverrides = TextUtil.appendStringRow(GameData.roleOverrides, new String[]{script[i + 1], script[i + 2]});
            } else if (GameData.roleOverrides != null && GameData.roleOverrides[row] != null) {
                GameData.roleOverrides[row][1] = newName;
            }
            short idx = GameData.indexOfRole(roleId);
            if (idx >= 0) GameData.roleNames[idx] = newName;
            if (roleId == 1) GameData.roles[0].name = newName;
            advanceScript(0); return;
        }

        // ===== 其他判断和命令 =====
        if (cmd.equals("金钱数量") || cmd.equals("金钱")) {
            String op = script[i + 1];
            int arg2 = TextUtil.parseInt(script[i + 2]);
            if (op.equals("大于") || op.equals(">")) {
                if (GameData.money > arg2) {
                    if (condState == 0) condState = 1;
                    if (i + 3 < script.length) { runScriptLine(script, i + 3); return; }
                } else { condState = 2; }
            } else if (op.equals("小于") || op.equals("<")) {
                if (GameData.money < arg2) {
                    if (condState == 0) condState = 1;
                    if (i + 3 < script.length) { runScriptLine(script, i + 3); return; }
                } else { condState = 2; }
            }
            advanceScript(0); return;
        }
        // Adds a possibly negative amount and clamps money at 0, so 300 - 500 leaves 0.
        if (cmd.equals("改变金钱")) { int v = TextUtil.parseInt(script[i + 1]); GameData.money += v;
            if (GameData.money < 0) { GameData.money = 0; } advanceScript(0); return; }
        // Advances first, then sets both counters to N; each following row reached uses one
        // waitCounter, so wait-type rows advance at once while it stays above 0. With N = 3 the
        // first two following dialog rows advance immediately and the third waits.
        if (cmd.equals("连续执行")) { advanceScript(0); waitCounter = TextUtil.parseShort(script[i + 1]); continueCount = waitCounter; return; }
        if (cmd.equals("播放背景音乐")) {
            if (GameConfig.allowMusic) { Main.instance.stopMusic(); Main.instance.playMusic(GameData.startMusic, -1, GameConfig.musicVolume); }
            advanceScript(0); return;
        }
        if (cmd.equals("切换音乐")) {
            if (GameConfig.allowMusic) { String aFile = script[i + 1]; Main.instance.stopMusic(); Main.instance.playMusic(aFile, -1, GameConfig.musicVolume); }
            advanceScript(0); return;
        }
        if (cmd.equals("暂停")) {
            // The value is in milliseconds and update resumes once more than that has passed; 0 or
            // less just advances.
            pauseDuration = TextUtil.parseShort(script[i + 1]);
            if (pauseDuration > 0) { pauseStart = System.currentTimeMillis(); pausing = true; }
            else advanceScript(0);
            return;
        }
        if (cmd.equals("储存进度")) {
            // Saves to slot 0 and shows a notice, advancing at once rather than waiting for the
            // notice.
            GameData.saveChit(0);
            GameCanvas.game.showDialog("存储完成，已保存到第1个记录，谢谢支持！", (byte) 0, 0);
            advanceScript(0); return;
        }
        if (cmd.equals("换地图")) {
            String aFile = script[i + 1];
            // Loads the new map from /map/ with its picture folders, then GameSaver.reloadMap
            // runs.
            GameCanvas.game.scene.map.load("/map/" + aFile, "/map/pictures/", "/map/pictures");
            GameSaver.reloadMap();
            advanceScript(0); return;
        }
        if (cmd.equals("动画") || cmd.equals("播放动画")) {
            String path = script[i + 1];
            int x = TextUtil.parseInt(script[i + 2]);
            int y = TextUtil.parseInt(script[i + 3]);
            byte isMirror = 0;
            if (i + 4 < script.length) isMirror = TextUtil.parseByte(script[i + 4]);
            byte layer = 1;
            if (i + 5 < script.length) layer = TextUtil.parseByte(script[i + 5]);
            Sprite as = new Sprite();
            if (isMirror == 1) as.mirrored = true;
            // A bare file name is loaded from /skill/ with /skill/pics; a path uses the pics
            // folder beside the file, so /fx/boom.av uses /fx/pics. Optional mirror (1) and layer
            // (default 1) follow, and the layer and sprite are appended to parallel lists.
            if (path != null && path.indexOf("/") < 0) {
                as.loadWithIndex("/skill/" + path, "/skill/pics", 1);
            } else {
                String folder = path.substring(0, path.lastIndexOf('/') + 1);
                as.loadWithIndex(path, folder + "pics", 1);
            }
            as.setPosition(x, y);
            GameCanvas.game.scene.animLayers = TextUtil.appendByte(GameCanvas.game.scene.animLayers, layer);
            GameCanvas.game.scene.animations = UiRenderer.appendElement(GameCanvas.game.scene.animations, as);
            advanceScript(1); return;
        }
        if (cmd.equals("黑屏")) {
            // Shows a black screen with the text, using the third token as duration when present
            // and keeping the previous duration otherwise; the row waits.
            GameCanvas.game.scene.blackScreenText = script[i + 1];
            GameCanvas.game.scene.blackScreenStart = System.currentTimeMillis();
            if (i + 2 < script.length) GameCanvas.game.scene.blackScreenDuration = TextUtil.parseInt(script[i + 2]);
            GameCanvas.game.scene.blackScreen = true; return;
        }
        if (cmd.equals("加经验")) {
            // Unknown role ids are skipped. Stats 0, 1 and 2 serve as level, exp and exp needed:
            // the loop levels up while exp reaches the requirement, taking each new requirement
            // from BattleScene.expForLevel, so 90 of 100 plus 50 gives one level and 40 exp. The
            // gain and growth text are shown and the row waits.
            short roleId = TextUtil.parseShort(script[i + 1]);
            short idx = GameData.indexOfRole(roleId);
            if (idx < 0) { advanceScript(0); return; }
            Unit unit = GameSaver.getTeamMember(roleId);
            if (unit != null && unit.statsReady) {
                short exp = TextUtil.parseShort(script[i + 2]);
                unit.stats[1] += exp;
                short oldLevel = (short) unit.stats[0];
                while (unit.stats[1] >= unit.stats[2]) { unit.stats[0]++; unit.stats[1] -= unit.stats[2]; unit.stats[2] = BattleScene.expForLevel(unit.stats[0]); }
                StringBuffer addBuff = new StringBuffer();
                addBuff.append("<1>" + unit.name + "</>获得经验<1>" + exp + "</>");
                addBuff.append(Task.applyGrowth(unit, (byte) (unit.stats[0] - oldLevel), null, 1));
                GameData.syncTeamStats(new Unit[]{unit});
                GameCanvas.game.showDialog(addBuff.toString(), (byte) 0, 1);
            } else { advanceScript(0); }
            return;
        }
        if (cmd.equals("隐藏人物") || cmd.equals("显示人物")) {
            // Each following id that is a known role with a unit on the map is hidden or shown;
            // the rest are skipped.
            boolean flag = false;
            if (cmd.equals("显示人物")) flag = true;
            byte num = (byte) (script.length - (i + 1));
            for (int n = 0; n < num; n++) {
                short roleId = TextUtil.parseShort(script[n + i + 1]);
                short idx = GameData.indexOfRole(roleId);
                if (idx < 0) continue;
                Unit unit = GameCanvas.game.scene.findUnit(roleId);
                if (unit == null) continue;
                if (!flag) unit.visible = false; else unit.visible = true;
            }
            advanceScript(0); return;
        }
        if (cmd.equals("经脉等级")) {
            short roleId = TextUtil.parseShort(script[i + 1]);
            Unit unit = GameSaver.getTeamMember(roleId);
            byte talentIdx;
            // Bone.findMeridian locates the talent; a missing member, unready stats or an unknown
            // meridian counts as a failed condition. Only > and < are recognised here, and 技能等级
            // below follows the same rules for skill levels.
            if (unit != null && unit.statsReady && (talentIdx = Bone.findMeridian(unit, TextUtil.parseByte(script[i + 2]))) >= 0) {
                String arg2 = script[i + 3];
                int arg3 = TextUtil.parseInt(script[i + 4]);
                if (arg2.equals(">")) {
                    if (unit.talents[talentIdx].level > arg3) {
                        if (condState == 0) condState = 1;
                        if (i + 5 < script.length) { runScriptLine(script, i + 5); return; }
                    } else { condState = 2; }
                } else {
                    if (arg2.equals("<")) {
                        if (unit.talents[talentIdx].level < arg3) {
                            if (condState == 0) condState = 1;
                            if (i + 5 < script.length) { runScriptLine(script, i + 5); return; }
                        } else { condState = 2; }
                    }
                }
                advanceScript(0);
            } else { condState = 2; advanceScript(0); }
            return;
        }
        if (cmd.equals("技能等级")) {
            short roleId = TextUtil.parseShort(script[i + 1]);
            Unit unit = GameSaver.getTeamMember(roleId);
            if (unit != null && unit.statsReady) {
                int skillId = TextUtil.parseInt(script[i + 2]);
                short skillIdx;
                if ((skillIdx = GameData.indexOfSkill(unit.skills, skillId)) >= 0) {
                    String arg2 = script[i + 3];
                    int arg3 = TextUtil.parseInt(script[i + 4]);
                    if (arg2.equals(">")) {
                        if (unit.skills[skillIdx].level > arg3) {
                            if (condState == 0) condState = 1;
                            if (i + 5 < script.length) { runScriptLine(script, i + 5); return; }
                        } else { condState = 2; }
                    } else {
                        if (arg2.equals("<")) {
                            if (unit.skills[skillIdx].level < arg3) {
                                if (condState == 0) condState = 1;
                                if (i + 5 < script.length) { runScriptLine(script, i + 5); return; }
                            } else { condState = 2; }
                        }
                    }
                    advanceScript(0); return;
                }
                condState = 2;
                advanceScript(0);
            } else { condState = 2; advanceScript(0); }
            return;
        }
        if (cmd.equals("换动作")) {
            short roleId = TextUtil.parseShort(script[i + 1]);
            byte sequence = TextUtil.parseByte(script[i + 2]);
            // Walks the sprite list up to the first null slot and changes the sequence of every
            // wandering render-type-1 unit with this role id, storing the optional fourth token in
            // flags[1]; GameData.setRoleSequence records the sequence as well.
            if (GameCanvas.game.scene.map.sprites != null) {
                for (short j = 0; GameCanvas.game.scene.map.sprites != null && j < GameCanvas.game.scene.map.sprites.length; j++) {
                    if (GameCanvas.game.scene.map.sprites[j] == null) break;
                    if (GameCanvas.game.scene.map.sprites[j].kind != 1) continue;
                    Unit unit = (Unit) GameCanvas.game.scene.map.sprites[j];
                    if (unit.aiType != Unit.AI_WANDER || unit.renderType != 1) continue;
                    if (unit.roleId != roleId) continue;
                    unit.effect.setSequence(sequence);
                    if (i + 3 < script.length) {
                        byte waitForHit = TextUtil.parseByte(script[i + 3]);
                        unit.flags = new byte[]{0, waitForHit};
                    }
                    GameData.setRoleSequence(roleId, sequence);
                }
            }
            advanceScript(0); return;
        }
        if (cmd.equals("门是否开")) {
            // The second argument sets the sense: 1 passes when the door number is in
            // GameData.openDoors, any other value when it is not.
            short num = TextUtil.parseShort(script[i + 1]);
            boolean flag = false;
            String arg2 = script[i + 2];
            int v = TextUtil.parseByte(arg2);
            flag = v == 1 ? TextUtil.containsShort(GameData.openDoors, num) : !TextUtil.containsShort(GameData.openDoors, num);
            if (flag) {
                if (condState == 0) condState = 1;
                if (i + 3 < script.length) { runScriptLine(script, i + 3); return; }
            } else { condState = 2; }
            advanceScript(0); return;
        }
        if (cmd.equals("获得并穿上装备")) {
            if (script.length >= i + 1 + 14) {
                // After the role id come seven equipment type ids and then seven quality values,
                // slot m's quality sitting seven tokens after its type. The created set replaces
                // the member's whole equipment.
                byte roleId = TextUtil.parseByte(script[i + 1]);
                byte tableIndex = 2;
                short[] typeIds = new short[7];
                byte[] quality = new byte[7];
                for (byte m = 0; m < 7; m++) {
                    typeIds[m] = TextUtil.parseShort(script[i + tableIndex]);
                    quality[m] = TextUtil.parseByte(script[i + tableIndex + 7]);
                    tableIndex++;
                }
                Unit unit = GameSaver.getTeamMember(roleId);
                unit.equipment = GameData.createEquips(typeIds, quality);
                GameData.syncTeamStats(new Unit[]{unit});
            }
            advanceScript(0); return;
        }
        if (cmd.equals("变小屁孩")) {
            byte roleId = TextUtil.parseByte(script[i + 1]);
            byte isClear = TextUtil.parseByte(script[i + 2]);
            Unit unit = GameSaver.getTeamMember(roleId);
            // Every stat index listed in Unit.statGroups[j] is set to j, talent levels drop to 0
            // and stats[2] becomes 60. With the second argument 1 the item, material and equipment
            // bags are emptied, equipBag being recreated with seven empty rows.
            for (byte j = 0; j < Unit.statGroups.length; j++) {
                for (byte k = 0; k < Unit.statGroups[j].length; k++) {
                    unit.stats[Unit.statGroups[j][k]] = j;
                }
            }
            if (unit.talents != null) {
                for (byte m = 0; m < unit.talents.length; m++) {
                    unit.talents[m].level = 0;
                }
            }
            unit.stats[2] = 60;
            if (isClear == 1) {
                GameData.equipBag = null;
                GameData.equipBag = new Equipment[7][];
                GameData.stuffBag = null;
                GameData.itemBag = null;
            }
            GameData.syncTeamStats(new Unit[]{unit});
            GameData.enabled = false;
            advanceScript(0); return;
        }
        if (cmd.equals("天赋等级重置")) {
            byte roleId = TextUtil.parseByte(script[i + 1]);
            // Talent j takes its level from token i + 2 + j, so one level per talent must follow
            // the role id.
            Unit unit = GameSaver.getTeamMember(roleId);
            if (unit != null) {
                if (unit.talents != null) {
                    for (byte j = 0; j < unit.talents.length; j++) {
                        unit.talents[j].level = TextUtil.parseByte(script[i + 2 + j]);
                    }
                }
                unit.stats[3] = unit.getLife();
                unit.stats[5] = unit.getSpirit();
            }
            GameData.syncTeamStats(new Unit[]{unit});
            advanceScript(0); return;
        }
        if (cmd.equals("骚人名片")) {
            // Shows the card for heroId and resets the screen transition without advancing.
            short heroId = TextUtil.parseShort(script[i + 1]);
            GameCanvas.game.scene.cardHeroId = heroId;
            GameCanvas.game.scene.showCard(heroId);
            GameScreen.resetTransition();
            return;
        }

        // 未识别的命令直接跳过
        advanceScript(0);
    }

    /**
     * Moves the pointer by mode and then applies the pending condition. Mode 0 steps one row and
     * counts continueCount down; mode 1 steps only while waitCounter is above 0; mode 2 counts
     * continueCount down and steps only when it is 0. condState 1 or 2 then sets condFlag true or
     * false and is reset to 0, while 0 keeps condFlag. Being public, it is the only way a waiting
     * row is released.
     */
    public final void advanceScript(int mode) {
        if (mode == 0) {
            // 常规前进一行
            scriptPos++;
            if (continueCount > 0) continueCount--;
        } else if (mode == 1) {
            // 等待型命令：仅在连续执行期间立即前进
            if (waitCounter > 0) {
                scriptPos++;
            }
        } else if (mode >= 2) {
            // 连续执行计数结束后前进
            if (continueCount > 0) continueCount--;
            if (continueCount == 0) scriptPos++;
        }
        // 应用条件结果
        if (condState == 1) {
            condFlag = true;
        } else if (condState == 2) {
            condFlag = false;
        }
        condState = 0;
    }

    // --- 地图标记 ---

    public final void drawMarkers(Graphics g) {
        // 闪烁颜色
        if (blinkPhase == 0) {
            // The colour is chosen before the counter moves, so each colour lasts 11 calls: ten
            // calls raise blinkCounter from 0 to 10 and the eleventh resets it and flips the
            // phase.
            g.setColor(0xFF0000);
        } else {
            g.setColor(0x0000FF);
        }
        if (blinkCounter < 10) {
            blinkCounter++;
        } else {
            blinkCounter = 0;
            blinkPhase++;
            if (blinkPhase >= 2) blinkPhase = 0;
        }

        // 绘制类型为 1 的事件标记
        for (int k = 0; events != null && k < events.length; k++) {
            if (events[k] == null) continue;
            if (events[k].kind == 1) {
                // Only kind-1 events get a marker. With area 40, 60, 20, 10 the centre is 50, 65,
                // the square covers 48 to 51 by 63 to 66 and the label sits above the centre.
                int cx = events[k].area[0] + events[k].area[2] / 2;
                int cy = events[k].area[1] + events[k].area[3] / 2;
                g.fillRect(cx - 2, cy - 2, 4, 4);
                g.drawString(events[k].label, cx, cy, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /**
     * Outlines each map event's area with its label at the top-left, red once its id is done and
     * white otherwise, then every scene exit in green.
     */
    public final void drawAreas(Graphics g) {
        // 绘制当前事件列表的触发框
        for (int k = 0; events != null && k < events.length; k++) {
            if (TextUtil.containsInt(GameData.doneEvents, events[k].id)) {
                g.setColor(0xEE0000);
            } else {
                g.setColor(0xFFFFFF);
            }
            g.drawRect(events[k].area[0], events[k].area[1], events[k].area[2], events[k].area[3]);
            g.drawString("" + events[k].label, events[k].area[0], events[k].area[1], Graphics.TOP | Graphics.LEFT);
        }
        // 绘制场景切换事件
        g.setColor(0x00FF00);
        for (int k = 0; sceneEvents != null && k < sceneEvents.length; k++) {
            g.drawRect(sceneEvents[k].area[0], sceneEvents[k].area[1], sceneEvents[k].area[2], sceneEvents[k].area[3]);
            g.drawString("" + sceneEvents[k].label, sceneEvents[k].area[0], sceneEvents[k].area[1], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Reads /bin/autoEvent.txt into autoEvents with the same eventN block layout as loadEvents but
     * without scene or prerequisite filters; rows split on =, area stays null and focus holds the
     * list 执行自动事件 reads. Entries are auto and non-repeatable, so update records them as done when
     * their id is positive, and autoEvents stays null when the file is missing or yields no block.
     */
    public static void loadAutoEvents() {
        autoEvents = null;
        String autoEventFile = "/bin/autoEvent.txt";
        String s0;
        if ((s0 = TextUtil.loadTextFile(autoEventFile)) == null) { return; }
        Vector vEvents = new Vector();
        short eventAmount = TextUtil.getShort(s0, "eventAmount");
        for (int i = 0; i < eventAmount; i++) {
            String blockStart = "event" + (i + 1) + ":";
            String blockEnd = "event" + (i + 1) + "End";
            String blockText = TextUtil.extractSection(s0, blockStart, blockEnd);
            short id = TextUtil.getShort(blockText, "id");
            String name = TextUtil.getString(blockText, "name");
            boolean enable = TextUtil.getBoolean(blockText, "enable");
            String[][] script = TextUtil.parseTable(blockText, "script:", "scriptEnd", "=");
            short[] focus = TextUtil.getShortArray(blockText, "focus");

            ScriptEntry e = new ScriptEntry();
            e.id = id; e.label = name; e.area = null;
            // 自动事件均自动触发且不循环
            e.auto = true; e.repeatable = false; e.enabled = enable;
            e.rows = script;
            e.focus = focus;
            vEvents.addElement(e);
        }
        if (vEvents.size() > 0) {
            autoEvents = new ScriptEntry[vEvents.size()];
            vEvents.copyInto(autoEvents);
        }
    }

    /** 触发自动事件 */
    public final void triggerAutoEvent(byte hitId) {
        // Starts the auto event at hitId - 1, so hitId 3 selects autoEvents[2], unless busy, past
        // the end of the list, disabled or already done.
        if (busy) return;
        if ((autoEvents == null) || (hitId - 1 >= autoEvents.length) || autoEvents[hitId - 1] == null) return;

        if (!autoEvents[hitId - 1].enabled) return;
        if (TextUtil.containsInt(GameData.doneEvents, autoEvents[hitId - 1].id)) return;

        startEvent(autoEvents[hitId - 1]);
    }

    /** 针对场景切换事件的特殊触摸检测 */
    public final void checkSceneEvent(short[] curLoc) {
        // Matches scene exits under curLoc with the same rules as onTouch but keeps no
        // touchedEvent, so a matching exit starts whenever no event is busy. Its arrival position
        // is published to GameData.sceneArrival before the enabled test, and its 换场景 row starts
        // through runEvent.
        if (busy) return;
        if (GameData.roles[0] == null) return;

        this.hitEvent = this.findMatchingEvent(curLoc, this.sceneEvents);
        if (this.hitEvent != null && this.hitEvent.auto) {
            GameData.sceneArrival = this.hitEvent.arrival;
            if (!this.hitEvent.enabled) return;
            runEvent(this.hitEvent);
        }
    }

    // --- 静态工具方法 ---

    /** 解析以分隔符分开的编号或编号范围（a-b）为编号列表 */
    public static short[] parseAreas(String p, String sep) {
        // Splits p on sep and expands each item: a single number is added as is and a-b adds every
        // number from a to b inclusive, so "1,3-5" with sep "," gives 1, 3, 4, 5. Items that do
        // not split into numbers are skipped, and the result stays null when nothing was added.
        short[] result = null;
        String[] items = TextUtil.splitStrings(p, sep);
        for (int i = 0; items != null && i < items.length; i++) {
            short[] nums;
            if ((nums = TextUtil.splitShorts(items[i], "-")) != null) {
                if (nums.length > 1) {
                    for (short j = nums[0]; j <= nums[1]; j++) result = TextUtil.appendShort(result, j);
                } else {
                    result = TextUtil.appendShort(result, nums[0]);
                }
            }
        }
        return result;
    }

    /** 在指定坐标放置/创建角色 */
    public static void placeRole(short sId, int x, int y, int dir, int visible) {
        // Places role sId at x, y facing dir, reusing the unit already on the map or creating one
        // and adding it. Existing units with id 1, 2 or 3 reload their role data first. visible 1
        // shows the unit; any other value leaves its visibility unchanged.
        Unit unit;
        if ((unit = GameCanvas.game.scene.findUnit(sId)) != null) {
            if (sId == 1 || sId == 2 || sId == 3) {
                GameData.loadRole(unit, null);
            }
            unit.positionX = (short) x;
            unit.positionY = (short) y;
            unit.setDirection(dir);
            unit.resetState();
            if (visible == 1) unit.visible = true;
            return;
        }
        unit = GameData.createRole(sId, null);
        unit.positionX = (short) x;
        unit.positionY = (short) y;
        unit.setDirection(dir);
        unit.resetState();
        if (visible == 1) unit.visible = true;
        GameCanvas.game.scene.map.addSprite(unit);
    }

    /** 将角色瞬移到指定坐标 */
    public static void moveRoleTo(short sId, int x, int y, int dir) {
        // Moves the unit with sId and shows it. When that unit is the follower-controlled one, the
        // leader from GameSaver is moved too with its wandering stopped, the leader's trail
        // restarts, followers are refreshed and the whole team is shown. The focus and teleporting
        // flags are cleared even when no unit matched, which closes a pending 瞬移.
        Unit unit;
        if ((unit = GameCanvas.game.scene.findUnit(sId)) != null) {
            unit.setPosition(x, y);
            unit.setDirection(dir);
            unit.visible = true;
            if (unit.aiType == Unit.AI_FOLLOW && ((unit = GameSaver.getLeader()) != null)) {
                unit.setPosition(x, y);
                unit.setDirection(dir);
                unit.stopWandering();
                GameData.roles[0].initTrail();
                GameData.refreshTeamFollowers();
                for (byte k = 0; GameData.roles != null && k < GameData.roles.length; k++) GameData.roles[k].visible = true;
            }
        }
        // 重置所有移位标志
        GameCanvas.game.scene.focusReady = false;
        GameCanvas.game.scene.focusing = false;
        GameCanvas.game.scene.teleporting = false;
    }
}
