/*
 * Tracks quests: it loads every quest definition from /bin/task.txt into static tables, and it
 * checks whether a quest can be accepted or handed in. It grants rewards, counts monster kills,
 * saves and restores progress, and draws the quest detail panel. Each accepted quest is a Task
 * object in GameData.tasks, built from the static tables through its private constructor. accept()
 * adds a quest with state 1, finish() sets state 2, and claimReward() pays the rewards, removes
 * the entry and appends its id to completedIds. canFinish() reads live game state from GameData on
 * every call, while onKill() keeps the only per-instance progress, killProgress, which
 * save/restore persist.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One accepted quest: the requirement and reward lists parsed from the static tables, plus the
 * mutable state and killProgress fields.
 */
public final class Task {

	// ==================== 字段 ====================

	byte kind;

	static short version = 2;

	/**
	 * Id of this quest in the task.txt table; findTableIndex maps it to the row index used by
	 * every static array.
	 */
	short taskId;
	/**
	 * Stays 0 until accept() sets 1 or restore() reads a stored value; state 2 makes canFinish()
	 * return true without checking any goal.
	 */
	byte state;                 // 1=进行中 2=已完成
	String name;

	/** 任务描述文本 */
	private String description;

	// --- 开始条件 ---
	/** 类型1: [物品id,数量] */
	private short[][] preItemReqs;
	/** 类型2: [id,数量] */
	private short[][] preEquipReqs;
	/** 类型3: 需在队中的角色id */
	private short[] preMemberIds;
	/** 类型4: 需可交付的任务id */
	private short[] preTaskIds;
	/** 类型5: [角色id,等级] */
	private short[][] preRoleLevels;
	/** 类型6: 需具备的id */
	private short[] preEventIds;

	// --- 完成条件 ---
	/** 完成怪物: [怪物id,数量] */
	private short[][] killGoals;
	/** 完成物品: [物品id,数量] */
	short[][] itemGoals;
	/** 类型3: [id,数量] */
	private short[][] equipGoals;
	/** 类型4: [角色id,等级] */
	private short[][] roleLevelGoals;
	/** 完成金钱 */
	private int moneyGoal;
	/** 类型6: 需具备的id */
	private short[] eventGoals;
	/** 类型7: [id,数量] */
	private short[][] stuffGoals;
	/** 需已完成其余所有任务 */
	private boolean needsAllTasks;
	/** 当前击杀进度: [怪物id,数量] */
	private short[][] killProgress;

	// --- 奖励 ---
	/** 经验奖励: [经验值,角色id...] */
	private short[] expReward;
	/**
	 * Silver added to GameData.money by claimReward; values of zero or below grant nothing and
	 * hide the silver line.
	 */
	private int silverReward;
	/**
	 * Rows of [item id, count]; each row is paid through GameData.addItem only if
	 * GameData.indexOfItem finds the id.
	 */
	private short[][] itemRewards;
	/**
	 * Rows of [equipment id, count, third value]; claimReward creates count pieces and passes the
	 * third value to GameData.addEquip.
	 */
	private short[][] equipRewards;
	/**
	 * Rows of [unit id, skill id]; the unit is looked up in the current scene when the reward is
	 * paid.
	 */
	private short[][] skillRewards;
	/**
	 * Rows of [material id, count], paid through GameData.addStuff when GameData.indexOfMat finds
	 * the id.
	 */
	private short[][] stuffRewards;

	// ==================== 静态数据 ====================
	static short[] taskIds;
	/**
	 * Parallel to taskIds: the same index selects a quest's name, description, NPC row and the
	 * three condition grids.
	 */
	private static String[] taskNames;
	private static String[] taskDescriptions;
	/**
	 * Per-quest row parsed from column 3 of task.txt: element 0 becomes the Task's kind, and
	 * element 1, when present and positive, is the unit whose bubbleSprite claimReward clears.
	 */
	static short[][] taskNpcs;

	/** 任务开始条件: [任务表索引][条件组序号][属性...] */
	private static short[][][] startConditions;
	/** 任务完成条件: [任务表索引][条件组序号][属性...] */
	private static short[][][] goalConditions;
	/** 任务奖励: [任务表索引][奖励组序号][属性...] */
	private static short[][][] rewardTable;

	/**
	 * Cleared by reset(); nothing else here reads or writes it.
	 */
	static Image[] icons;
	/** 已完成任务ID列表 */
	static short[] completedIds;
	/** 描述文本换行缓存 */
	static String[] descLines;
	/**
	 * Loaded lazily on first use by drawPairPanel or drawHeaderBlock and cleared by reset(), so it
	 * reloads after a reset.
	 */
	static Image arrowImage;

	// ==================== 构造 ====================

	private Task(int id) {
		// Nothing is set yet when the constructor runs; loadDefinition fills name, description,
		// kind and all condition and reward arrays from the static tables.
		Equipment.nextSerial();
		this.state = 0;
		this.taskId = (short) id;
		// An id missing from the table leaves every definition field null or zero, so such a Task
		// has no goals and no rewards.
		this.loadDefinition();
	}

	/** 根据 taskId 加载任务基础信息（名称、描述、条件、奖励等） */
	private void loadDefinition() {
		// loadTaskTable returns at once when the table is already loaded, so calling it for every
		// new Task is cheap.
		loadTaskTable();
		short idx;
		if ((idx = findTableIndex(this.taskId)) >= 0) {
			this.name = taskNames[idx];
			this.description = taskDescriptions[idx];
			// kind comes from the first element of the quest's NPC row, truncated to a byte.
			this.kind = (byte) taskNpcs[idx][0];

			// ===== 解析开始条件 =====
			if (startConditions != null && idx < startConditions.length && startConditions[idx] != null) {
				short[][] condData = startConditions[idx];
				// Each grid row is [type, a, b, ...]. Rows are grouped by type into the
				// start-requirement fields, and unknown types are skipped. Example: row [1, 30, 2]
				// adds the item requirement [30, 2].
				for (short i = 0; condData != null && i < condData.length; i++) {
					byte condType = (byte) condData[i][0];
					if (condType == 1) {
						preItemReqs = TextUtil.appendShortRow(preItemReqs, new short[]{
							condData[i][1], condData[i][2]});
					} else if (condType == 2) {
						preEquipReqs = TextUtil.appendShortRow(preEquipReqs, new short[]{
							condData[i][1], condData[i][2]});
					} else if (condType == 3) {
						// Types 3, 4 and 6 carry one id in element 1, so they go into flat short
						// arrays rather than two-column rows.
						preMemberIds = TextUtil.appendShort(preMemberIds, condData[i][1]);
					} else if (condType == 4) {
						preTaskIds = TextUtil.appendShort(preTaskIds, condData[i][1]);
					} else if (condType == 5) {
						preRoleLevels = TextUtil.appendShortRow(preRoleLevels, new short[]{
							condData[i][1], condData[i][2]});
					} else if (condType == 6) {
						preEventIds = TextUtil.appendShort(preEventIds, condData[i][1]);
					}
				}
			}

			// ===== 解析完成条件 =====
			if (goalConditions != null && idx < goalConditions.length && goalConditions[idx] != null) {
				// Goal types 1 to 8 fill the goal fields. Types 5 and 8 overwrite a single value,
				// so when such a type repeats, the last row wins for money and any row sets the
				// all-tasks flag.
				short[][] condData = goalConditions[idx];
				for (short i = 0; condData != null && i < condData.length; i++) {
					byte condType = (byte) condData[i][0];
					if (condType == 1) {
						// 类型1: 完成怪物
						killGoals = TextUtil.appendShortRow(killGoals, new short[]{
							condData[i][1], condData[i][2]});
					} else if (condType == 2) {
						// 类型2: 完成物品
						itemGoals = TextUtil.appendShortRow(itemGoals, new short[]{
							condData[i][1], condData[i][2]});
					} else if (condType == 3) {
						equipGoals = TextUtil.appendShortRow(equipGoals, new short[]{
							condData[i][1], condData[i][2]});
					} else if (condType == 4) {
						roleLevelGoals = TextUtil.appendShortRow(roleLevelGoals, new short[]{
							condData[i][1], condData[i][2]});
					} else if (condType == 5) {
						// 类型5: 完成金钱
						moneyGoal = condData[i][1];
					} else if (condType == 6) {
						eventGoals = TextUtil.appendShort(eventGoals, condData[i][1]);
					} else if (condType == 7) {
						stuffGoals = TextUtil.appendShortRow(stuffGoals, new short[]{
							condData[i][1], condData[i][2]});
					} else if (condType == 8) {
						// 类型8: 需已完成其余所有任务
						needsAllTasks = true;
					}
				}
			}

			// ===== 解析奖励 =====
			if (rewardTable != null && idx < rewardTable.length && rewardTable[idx] != null) {
				// Reward rows follow the same [type, ...] layout. Types 1 and 2 overwrite, so only
				// the last experience or silver row counts, while the other types accumulate rows.
				short[][] condData = rewardTable[idx];
				for (short i = 0; condData != null && i < condData.length; i++) {
					byte condType = (byte) condData[i][0];
					// Type 1 keeps the whole row minus its type slot. Example: [1, 200, 3, 5]
					// becomes [200, 3, 5], meaning 200 experience for roles 3 and 5, and [1, 200]
					// gives experience to the whole party.
					if (condType == 1) {
						// 类型1: 经验奖励
						expReward = TextUtil.removeShortAt(condData[i], 0);
					} else if (condType == 2) {
						// 类型2: 银两奖励
						silverReward = condData[i][1];
					} else if (condType == 3) {
						// 类型3: 物品奖励
						itemRewards = TextUtil.appendShortRow(itemRewards, new short[]{
							condData[i][1], condData[i][2]});
					} else if (condType == 4) {
						// 类型4: 装备奖励
						equipRewards = TextUtil.appendShortRow(equipRewards, new short[]{
							condData[i][1], condData[i][2], condData[i][3]});
					} else if (condType == 5) {
						// 类型5: 技能奖励
						skillRewards = TextUtil.appendShortRow(skillRewards, new short[]{
							condData[i][1], condData[i][2]});
					} else if (condType == 6) {
						// 类型6: 材料奖励
						stuffRewards = TextUtil.appendShortRow(stuffRewards, new short[]{
							condData[i][1], condData[i][2]});
					}
				}
			}
		}
	}

	// ==================== 查询方法 ====================

	/** 从 task.txt 加载任务表 */
	public static void loadTaskTable() {
		// The whole body is guarded by taskIds == null, so the file is parsed only once until
		// reset() clears the tables. If no rows are parsed, taskIds stays null and the next call
		// tries again.
		String content = null;
		String[][] rows;
		if (taskIds == null) {
			content = TextUtil.loadTextFile("/bin/task.txt");
			// Rows lie between the "task:" and "end" markers and are split on tabs. Columns are
			// id, name, description, comma-separated NPC row, and the start, goal and reward
			// grids.
			if ((rows = TextUtil.parseTable(content, "task:", "end", null, "\t")) != null) {
				// 初始化三级条件数组
				startConditions = new short[rows.length][][];
				goalConditions = new short[rows.length][][];
				rewardTable = new short[rows.length][][];
			}
			for (short i = 0; rows != null && i < rows.length; i++) {
				taskIds = TextUtil.appendShort(taskIds, TextUtil.parseShort(rows[i][0]));
				taskNames = TextUtil.appendString(taskNames, rows[i][1]);
				taskDescriptions = TextUtil.appendString(taskDescriptions, rows[i][2]);
				taskNpcs = TextUtil.appendShortRow(taskNpcs, TextUtil.splitShorts(rows[i][3], ","));
				// A cell of "-1" or "0" means no conditions and leaves that slot null. Other cells
				// are grids with rows split on "|" and values on ",". Example: "1,30,2|6,9" gives
				// rows [1,30,2] and [6,9].
				if (!rows[i][4].equals("-1") && !rows[i][4].equals("0")) {
					startConditions[i] = UiRenderer.parseShortGrid(rows[i][4], "|", ",");
				}
				if (!rows[i][5].equals("-1") && !rows[i][5].equals("0")) {
					goalConditions[i] = UiRenderer.parseShortGrid(rows[i][5], "|", ",");
				}
				if (!rows[i][6].equals("-1") && !rows[i][6].equals("0")) {
					rewardTable[i] = UiRenderer.parseShortGrid(rows[i][6], "|", ",");
				}
			}
		}
	}

	/** 按 taskId 查找任务表索引 */
	public static short findTableIndex(int taskId) {
		// Returns the first row whose id matches, or -1. Ids of zero or below never match because
		// the search is skipped for them.
		short result = -1;
		if (taskIds == null) {
			loadTaskTable();
		}
		if (taskId > 0 && taskIds != null) {
			for (short i = 0; i < taskIds.length; i++) {
				if (taskIds[i] == taskId) {
					result = i;
					break;
				}
			}
		}
		return result;
	}

	/** 检查任务是否可以完成（所有完成条件均已满足） */
	public final boolean canFinish() {
		boolean result;
		// A quest already marked finished always counts as completable, whatever the current bag
		// or party contents.
		if (state == 2) {
			result = true;
		} else if (killGoals == null && itemGoals == null && equipGoals == null
				&& roleLevelGoals == null && moneyGoal <= 0 && eventGoals == null && this.stuffGoals == null) {
			// A quest with no goals at all is never completable this way; this includes one with
			// only the all-tasks flag set, since the flag is not part of this test.
			result = false;
		} else {
			result = true;
			short progIdx;
			byte i;
			// 检查击杀怪物进度
			if (killGoals != null) {
				for (i = 0; i < killGoals.length; i++) {
					short monsterId = killGoals[i][0];
					// Goals are checked in order and the first failure stops the search. A monster
					// with no progress row yet fails immediately.
					if ((progIdx = findRow(killProgress, (byte) 0, monsterId)) < 0) {
						result = false;
						break;
					}
					// Example: goal [5, 3] with progress [5, 2] fails, and progress [5, 3] passes.
					// onKill never raises the count past the goal.
					if (killProgress[progIdx][1] < killGoals[i][1]) {
						result = false;
						break;
					}
				}
			}
			// 检查物品数量
			if (result && itemGoals != null) {
				for (i = 0; i < itemGoals.length; i++) {
					// Items, equipment and materials are counted live from GameData each call, so
					// selling or using them after reaching a goal makes the quest incomplete
					// again.
					if (GameData.countItemInBag(itemGoals[i][0]) < itemGoals[i][1]) {
						result = false;
						break;
					}
				}
			}
			// 检查装备数量
			if (result && this.equipGoals != null) {
				for (i = 0; i < this.equipGoals.length; i++) {
					if (GameData.countEquipOf(this.equipGoals[i][0]) < this.equipGoals[i][1]) {
						result = false;
						break;
					}
				}
			}
			// 检查角色等级
			if (result && this.roleLevelGoals != null) {
				short roleId;
				short currentLevel;
				for (i = 0; i < this.roleLevelGoals.length; i++) {
					roleId = this.roleLevelGoals[i][0];
					short found = -1;
					currentLevel = 0;
					// Level is stats[0] of the first matching role in GameData.roleStates; a role
					// missing from that list fails the goal whatever the required level.
					for (byte j = 0; GameData.roleStates != null && j < GameData.roleStates.length; j++) {
						if (GameData.roleStates[j].roleId == roleId) {
							found = 1;
							currentLevel = (short) GameData.roleStates[j].stats[0];
							break;
						}
					}
					if (found < 0) {
						result = false;
						break;
					} else {
						if (currentLevel < this.roleLevelGoals[i][1]) {
							result = false;
							break;
						}
					}
				}
			}
			// 检查金钱
			if (result && moneyGoal > 0) {
				// Money is compared but not deducted; claimReward does not take it away either.
				if (GameData.money < moneyGoal) {
					result = false;
				}
			}
			// 检查标志
			if (result && eventGoals != null) {
				for (i = 0; i < eventGoals.length; i++) {
					// Every listed event id must appear in GameData.doneEvents.
					if (!TextUtil.containsInt(GameData.doneEvents, eventGoals[i])) {
						result = false;
						break;
					}
				}
			}
			// 检查材料数量
			if (result && this.stuffGoals != null) {
				for (i = 0; i < this.stuffGoals.length; i++) {
					if (GameData.countStuff(this.stuffGoals[i][0]) < this.stuffGoals[i][1]) {
						result = false;
						break;
					}
				}
			}
			// 检查是否完成所有任务
			if (result && this.needsAllTasks) {
				// Counts completed ids, not which ones. Example: with 10 quests in the table, at
				// least 9 ids must be in completedIds, leaving out this quest itself.
				int totalTasks = taskIds.length;
				int completedCount = 0;
				if (completedIds != null) {
					completedCount = completedIds.length;
				}
				// completedIds can hold the same id more than once if claimReward runs again for a
				// quest, and each copy counts here.
				if (completedCount < totalTasks - 1) {
					result = false;
				}
			}
		}
		return result;
	}

	/** 检查任务是否有奖励 */
	public final boolean hasReward() {
		// An experience reward counts only when its amount, element 0, is positive. Any non-null
		// item, equipment, skill or material list counts even if it is empty.
		boolean result;
		if ((this.expReward == null || this.expReward[0] <= 0)
				&& this.silverReward <= 0 && this.itemRewards == null
				&& this.equipRewards == null && this.skillRewards == null
				&& this.stuffRewards == null) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	/** 检查任务是否可以接取 */
	public static boolean canAccept(int taskId) {
		boolean result;
		// Works from the static tables only and needs no Task instance, so it can test quests the
		// player has not accepted.
		loadTaskTable();
		short taskIndex;
		// Unknown ids cannot be accepted. A known quest with no start conditions is always
		// acceptable.
		if ((taskIndex = findTableIndex(taskId)) < 0) {
			result = false;
		} else {
			result = true;
			// 局部条件容器
			short[][] condData;
			// The start conditions are parsed into locals the same way loadDefinition fills the
			// pre* fields, then checked one group after another. The first failure stops all later
			// groups.
			short[][] itemReqs = null;
			short[][] equipReqs = null;
			short[] memberReqs = null;
			short[] taskReqs = null;
			short[][] levelReqs = null;
			short[] eventReqs = null;
			short condType;
			short condIdx;

			// ===== 解析开始条件 =====
			if (startConditions != null && taskIndex < startConditions.length
					&& startConditions[taskIndex] != null) {
				condData = startConditions[taskIndex];
				for (condIdx = 0; condData != null && condIdx < condData.length; condIdx++) {
					condType = (byte) condData[condIdx][0];
					if (condType == 1) {
						itemReqs = TextUtil.appendShortRow(itemReqs, new short[]{
							condData[condIdx][1], condData[condIdx][2]});
					} else if (condType == 2) {
						equipReqs = TextUtil.appendShortRow(equipReqs, new short[]{
							condData[condIdx][1], condData[condIdx][2]});
					} else if (condType == 3) {
						memberReqs = TextUtil.appendShort(memberReqs, condData[condIdx][1]);
					} else if (condType == 4) {
						taskReqs = TextUtil.appendShort(taskReqs, condData[condIdx][1]);
					} else if (condType == 5) {
						levelReqs = TextUtil.appendShortRow(levelReqs, new short[]{
							condData[condIdx][1], condData[condIdx][2]});
					} else if (condType == 6) {
						eventReqs = TextUtil.appendShort(eventReqs, condData[condIdx][1]);
					}
				}
			}

			// ===== 验证条件 =====
			if (itemReqs != null) {
				// condType is reused here as the loop counter after parsing finishes.
				for (condType = 0; condType < itemReqs.length; condType++) {
					if (GameData.countItemInBag(itemReqs[condType][0]) < itemReqs[condType][1]) {
						result = false;
						break;
					}
				}
			}
			if (result && equipReqs != null) {
				for (condType = 0; condType < equipReqs.length; condType++) {
					if (GameData.countEquipOf(equipReqs[condType][0]) < equipReqs[condType][1]) {
						result = false;
						break;
					}
				}
			}
			if (result && memberReqs != null) {
				for (condType = 0; condType < memberReqs.length; condType++) {
				// A member requirement passes only if GameSaver.getTeamMember returns a non-null
				// entry for that role id.
				if (GameSaver.getTeamMember(memberReqs[condType]) == null) {
						result = false;
						break;
					}
				}
			}
			if (result && taskReqs != null) {
				for (condType = 0; condType < taskReqs.length; condType++) {
					// A prerequisite quest must be accepted, still in GameData.tasks, and
					// completable now. A prerequisite already claimed has been removed from
					// GameData.tasks, so it fails this check.
					if (!isFinishable(taskReqs[condType])) {
						result = false;
						break;
					}
				}
			}
			if (result && levelReqs != null) {
				short roleId;
				byte j;
				for (j = 0; j < levelReqs.length; j++) {
					roleId = levelReqs[j][0];
					// condType and condIdx are reused as the found flag and the current level, in
					// the same pattern as the role-level goal in canFinish.
					condType = -1;
					condIdx = 0;
					for (byte k = 0; GameData.roleStates != null && k < GameData.roleStates.length; k++) {
						if (GameData.roleStates[k].roleId == roleId) {
							condType = 1;
							condIdx = (short) GameData.roleStates[k].stats[0];
							break;
						}
					}
					if (condType < 0) {
						result = false;
						break;
					} else {
						if (condIdx < levelReqs[j][1]) {
							result = false;
							break;
						}
					}
				}
			}
			if (result && eventReqs != null) {
				for (byte i = 0; i < eventReqs.length; i++) {
					if (!TextUtil.containsInt(GameData.doneEvents, eventReqs[i])) {
						result = false;
						break;
					}
				}
			}
		}
		return result;
	}

	// ==================== 接取/完成/领奖 ====================

	/** 接取任务 */
	public static void accept(int taskId) {
		short taskIndex;
		// Unknown ids are ignored silently.
		if ((taskIndex = findTableIndex(taskId)) >= 0) {
			// Accepting a quest already in the list does nothing, so there is never more than one
			// Task per id through this path.
			short existingIndex = findIndexById(GameData.tasks, (short) taskId);
			if (existingIndex < 0) {
				Task newTask = new Task(taskId);
				// The constructor leaves state 0; the state is set to 1 before the Task is added,
				// so onKill starts counting for it at once.
				newTask.state = 1; // 进行中
				GameData.tasks = addTask(GameData.tasks, newTask);
				GameCanvas.game.scene.notifyChanged(taskId);
			}
		}
	}

	/** 完成任务 */
	public static void finish(int taskId) {
		short taskIndex;
		short taskSlot;
		// taskIndex is only used to reject ids that are not in the table; the Task entry is found
		// by id in GameData.tasks.
		if ((taskIndex = findTableIndex(taskId)) < 0) {
			// 任务不在表中 - 忽略
		} else if ((taskSlot = findIndexById(GameData.tasks, (short) taskId)) < 0) {
			// 任务未接取 - 忽略
		} else {
			// Marking the quest finished does not remove it or pay rewards; that happens only in
			// claimReward.
			GameData.tasks[taskSlot].state = 2; // 已完成
			GameCanvas.game.scene.notifyChanged(taskId);
		}
	}

	/** 领取任务奖励 */
	public static void claimReward(int taskId) {
		short taskIndex;
		short taskSlot;
		if ((taskIndex = findTableIndex(taskId)) < 0) {
			// 任务不在表中 - 忽略
		} else if ((taskSlot = findIndexById(GameData.tasks, (short) taskId)) < 0) {
			// 任务未接取 - 忽略
		} else {
			Task taskEntry = GameData.tasks[taskSlot];
			// Neither the state nor canFinish is checked here, so the caller decides when claiming
			// is allowed. Without rewards, no dialog is shown, but the quest is still removed and
			// recorded below.
			if (taskEntry.hasReward()) {
				StringBuffer rewardText = new StringBuffer();
				// The dialog text uses "|" as a line break, and values are wrapped in <3>...</>
				// tags the same way on every reward line.
				rewardText.append("任务完成，奖励：|");

				// 发放银两奖励
				if (taskEntry.silverReward > 0) {
					GameData.money += taskEntry.silverReward;
					rewardText.append(new StringBuffer().append("银两<3>+")
						.append(taskEntry.silverReward).append("</>|").toString());
				}
				// 发放物品奖励
				if (taskEntry.itemRewards != null) {
					for (byte i = 0; i < taskEntry.itemRewards.length; i++) {
						short itemIdx;
						// Rewards whose id is not in the item table are skipped without a line of
						// text.
						if ((itemIdx = GameData.indexOfItem(taskEntry.itemRewards[i][0])) >= 0) {
							rewardText.append(new StringBuffer().append("|获得<3>")
								.append(GameData.itemNameList[itemIdx]).append("  ")
								.append(taskEntry.itemRewards[i][1]).append("个</>").toString());
							GameData.addItem(taskEntry.itemRewards[i][0],
								taskEntry.itemRewards[i][1]);
						}
					}
				}
				// 发放装备奖励
				if (taskEntry.equipRewards != null) {
					for (byte i = 0; i < taskEntry.equipRewards.length; i++) {
						short equipId = taskEntry.equipRewards[i][0];
						if (Equipment.findItemIndex(equipId) >= 0) {
							Equipment newEquip = null;
							// Creates equipRewards[i][1] pieces one by one; the dialog line names
							// only the last piece created, with its enhanceLevel.
							for (byte j = 0; j < taskEntry.equipRewards[i][1]; j++) {
								// Rows loaded from the table always have three elements, so the -1
								// branch only runs for shorter rows.
								if (taskEntry.equipRewards[i].length >= 3) {
									newEquip = GameData.addEquip(equipId,
										taskEntry.equipRewards[i][2]);
								} else {
									newEquip = GameData.addEquip(equipId, -1);
								}
							}
							rewardText.append(new StringBuffer().append("|获得<3>")
								.append(newEquip.getDisplayName())
								.append("+").append(newEquip.enhanceLevel).toString());
						}
					}
				}
				// 发放材料奖励
				if (taskEntry.stuffRewards != null) {
					for (byte i = 0; i < taskEntry.stuffRewards.length; i++) {
						short matIdx;
						if ((matIdx = GameData.indexOfMat(taskEntry.stuffRewards[i][0])) >= 0) {
							rewardText.append(new StringBuffer().append("|获得<3>")
								.append(GameData.matNames[matIdx]).append("  ")
								.append(taskEntry.stuffRewards[i][1]).append("个</>").toString());
							GameData.addStuff(taskEntry.stuffRewards[i][0],
								taskEntry.stuffRewards[i][1]);
						}
					}
				}
				// 发放技能奖励
				if (taskEntry.skillRewards != null) {
					for (byte i = 0; i < taskEntry.skillRewards.length; i++) {
						short unitId = taskEntry.skillRewards[i][0];
						Unit targetUnit;
						// The skill goes to a unit found in the current scene; a unit that is not
						// there gets nothing. The text line appears only if Skill.findIndex also
						// knows the skill id.
						if ((targetUnit = GameCanvas.game.scene.findUnit(unitId)) != null) {
							byte skillId = (byte) taskEntry.skillRewards[i][1];
							GameData.addSkill(targetUnit, skillId);
							short skillIdx;
							if ((skillIdx = Skill.findIndex(skillId)) >= 0) {
								rewardText.append(new StringBuffer().append("|<3>")
									.append(targetUnit.name).append("</>学到技能<3>")
									.append(Skill.names[skillIdx]).append("</>").toString());
							}
						}
					}
				}
				// 发放经验奖励
				if (taskEntry.expReward != null && taskEntry.expReward[0] > 0) {
					// More than one element means the roles are named in the row; otherwise every
					// ready unit in GameData.roles gains the experience.
					if (taskEntry.expReward.length > 1) {
						// 指定角色经验
						for (byte i = 1; i < taskEntry.expReward.length; i++) {
							AnimationData roleState;
							if ((roleState = GameData.findRoleState(taskEntry.expReward[i])) != null) {
								// Experience goes into the stored role state, not a live unit;
								// stats[0] is the level, stats[1] the current experience and
								// stats[2] the amount needed for the next level.
								roleState.stats[1] += taskEntry.expReward[0];
								short oldLevel = (short) roleState.stats[0];
								// Levels up as many times as the experience allows and carries the
								// excess over. Example: 90 + 50 = 140 against a need of 100 gives
								// one level, 40 left, and a new need from BattleScene.expForLevel
								// for the new level.
								while (roleState.stats[1] >= roleState.stats[2]) {
									roleState.stats[0]++;
									roleState.stats[1] -= roleState.stats[2];
									roleState.stats[2] = BattleScene.expForLevel(roleState.stats[0]);
								}
								short roleIdx = GameData.indexOfRole(roleState.roleId);
								String roleName = "";
								if (roleIdx >= 0) {
									roleName = GameData.roleNames[roleIdx];
								}
								rewardText.append(new StringBuffer().append("|<3>")
									.append(roleName).append("</>获得经验<3>")
									.append(taskEntry.expReward[0]).append("</>").toString());
								// The level gain is worked out before buildLevelUpText is called,
								// because that method adds growth per level gained and returns an
								// empty string when the gain is zero.
								String levelUpMsg = buildLevelUpText(roleState, roleName,
									(byte) (roleState.stats[0] - oldLevel));
								rewardText.append(levelUpMsg);
								// The changed role state is passed to GameData.applyRoleStates
								// after each role, so later code sees the new values.
								GameData.applyRoleStates(new AnimationData[]{roleState});
							}
						}
					} else {
						// 全体出战角色获得经验
						for (byte i = 0; GameData.roles != null && i < GameData.roles.length; i++) {
							Unit roleUnit;
							// Units whose stats are not ready are skipped. applyGrowth would
							// return null for them, and appending null would add the text "null".
							if ((roleUnit = GameData.roles[i]) != null && roleUnit.statsReady) {
								roleUnit.stats[1] += taskEntry.expReward[0];
								short oldLevel = (short) roleUnit.stats[0];
								while (roleUnit.stats[1] >= roleUnit.stats[2]) {
									roleUnit.stats[0]++;
									roleUnit.stats[1] -= roleUnit.stats[2];
									roleUnit.stats[2] = BattleScene.expForLevel(roleUnit.stats[0]);
								}
								rewardText.append(new StringBuffer().append("|<3>")
									.append(roleUnit.name).append("</>获得经验<3>")
									.append(taskEntry.expReward[0]).append("</>|").toString());
								// displayType 1 and a null layout make applyGrowth return text
								// rather than drawing, so the stat gains join this dialog.
								rewardText.append(applyGrowth(roleUnit,
									(byte) (roleUnit.stats[0] - oldLevel), null, 1));
							}
						}
						// Runs once after all party units are updated, not once per unit.
						GameData.syncTeamStats(GameData.roles);
					}
				}
				// All rewards are already in place before the dialog opens; the dialog only
				// reports them.
				GameCanvas.game.showDialog(rewardText.toString(), (byte) 0, 1);
			}
			// 从进行中列表移除，加入已完成列表
			short removeIdx;
			// The lookup is done again, but nothing between has changed GameData.tasks, so it
			// finds the same slot as before.
			if ((removeIdx = findIndexById(GameData.tasks, (short) taskId)) >= 0) {
				GameData.tasks = removeTask(GameData.tasks, removeIdx);
			}
			// Appended even when no Task was found, so claiming the same id twice records it
			// twice.
			completedIds = TextUtil.appendShort(completedIds, taskId);
			Unit npcUnit;
			// The NPC row needs at least two elements; only a positive id in element 1 triggers
			// the lookup.
			if (taskNpcs != null && taskNpcs[taskIndex] != null && taskNpcs[taskIndex].length >= 2) {
				short npcId = taskNpcs[taskIndex][1];
				if (npcId > 0 && (npcUnit = GameCanvas.game.scene.findUnit(npcId)) != null) {
					npcUnit.bubbleSprite = null;
				}
			}
		}
	}

	// ==================== 工具方法 ====================

	/** 查找任务在 Task 数组中的索引 */
	public static short findIndexById(Task[] array, int taskId) {
		short result = -1;
		// Compares ids only and returns the first match, or -1 for a null array or no match. The
		// array must not contain null entries.
		for (short i = 0; array != null && i < array.length; i++) {
			if (array[i].taskId == taskId) {
				result = i;
				break;
			}
		}
		return result;
	}

	/** 向 Task 数组中添加一个任务 */
	public static Task[] addTask(Task[] array, Task task) {
		Task[] result;
		// Always returns a new array one longer with the task last; the caller must assign the
		// result back, as accept() does with GameData.tasks.
		if (array == null) {
			Task[] newArray = new Task[1];
			newArray[0] = task;
			result = newArray;
		} else {
			Task[] newArray = new Task[array.length + 1];
			System.arraycopy(array, 0, newArray, 0, array.length);
			newArray[newArray.length - 1] = task;
			result = newArray;
		}
		return result;
	}

	/** 从数组中移除指定索引的任务 */
	private static Task[] removeTask(Task[] array, short index) {
		Task[] result;
		// Removing from a one-element array gives null rather than an empty array, matching the
		// null-means-empty rule used by GameData.tasks.
		if (array == null || array.length == 1) {
			result = null;
		} else {
			// Shifts the later entries left inside the array passed in, then copies the first
			// length-1 into a new array. Example: removing index 1 from [A,B,C] gives [A,C].
			for (short i = index; i < array.length - 1; i++) {
				array[i] = array[i + 1];
			}
			Task[] newArray = new Task[array.length - 1];
			System.arraycopy(array, 0, newArray, 0, array.length - 1);
			return newArray;
		}
		return result;
	}

	/** 检查任务是否可交付 */
	public static boolean isFinishable(int taskId) {
		boolean result;
		short taskIndex;
		if ((taskIndex = findTableIndex(taskId)) < 0) {
			result = false;
		} else {
			short taskSlot;
			// Only quests currently held in GameData.tasks can count as finishable.
			if ((taskSlot = findIndexById(GameData.tasks, (short) taskId)) < 0) {
				result = false;
			} else if (GameData.tasks[taskSlot].canFinish()) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	// ==================== 持久化 ====================

	/** 保存所有任务状态到输出流 */
	public static void save(DataOutputStream out) {
		try {
			// The stream format is: task count as a byte; per task an id as a short, the state as
			// a byte, a progress row count as a byte, and per row a column count as a byte
			// followed by shorts; then a short count of completed ids followed by those ids.
			byte count = (byte) (GameData.tasks != null ? GameData.tasks.length : 0);
			out.writeByte(count);
			if (count > 0) {
				for (short i = 0; i < count; i++) {
					// A null slot writes nothing, yet the count written above still includes it.
					// restore reads exactly count records, so the array must have no null entries.
					if (GameData.tasks[i] != null) {
						out.writeShort(GameData.tasks[i].taskId);
						out.writeByte(GameData.tasks[i].state);
						// Only the mutable state and kill progress are stored; goals and rewards
						// are rebuilt from the table when the quest is restored.
						byte rowCount = (byte) (GameData.tasks[i].killProgress != null
							? GameData.tasks[i].killProgress.length : 0);
						out.writeByte(rowCount);
						if (rowCount > 0) {
							for (byte j = 0; j < rowCount; j++) {
								byte colCount = (byte) (GameData.tasks[i].killProgress[j] != null
									? GameData.tasks[i].killProgress[j].length : 0);
								out.writeByte(colCount);
								if (colCount > 0) {
									for (byte k = 0; k < colCount; k++) {
										out.writeShort(GameData.tasks[i].killProgress[j][k]);
									}
								}
							}
						}
					}
				}
			}
			// Completed ids use a short count, unlike the byte count used for active quests.
			int completedCount = completedIds != null ? completedIds.length : 0;
			out.writeShort(completedCount);
			if (completedCount > 0) {
				for (short i = 0; i < completedCount; i++) {
					out.writeShort(completedIds[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 从输入流恢复任务状态 */
	public static void restore(DataInputStream in) {
		try {
			byte totalTasks;
			// Reads must follow the order save() writes. A count of zero or below leaves
			// GameData.tasks as it was, and the same holds for completedIds below.
			if ((totalTasks = in.readByte()) > 0) {
				GameData.tasks = new Task[totalTasks];
				for (short i = 0; i < totalTasks; i++) {
					short taskId = in.readShort();
					// The constructor reloads the quest definition from the task table by id, so
					// the table in use must still contain the saved ids.
					GameData.tasks[i] = new Task(taskId);
					GameData.tasks[i].state = in.readByte();
					byte rowCount;
					if ((rowCount = in.readByte()) > 0) {
						// Rows are rebuilt with the stored column counts, normally [monster id,
						// count] as onKill writes them.
						GameData.tasks[i].killProgress = new short[rowCount][];
						for (byte j = 0; j < rowCount; j++) {
							byte colCount = in.readByte();
							GameData.tasks[i].killProgress[j] = new short[colCount];
							if (colCount > 0) {
								for (byte k = 0; k < colCount; k++) {
									GameData.tasks[i].killProgress[j][k] = in.readShort();
								}
							}
						}
					}
				}
			}
			short completedCount;
			// Any read error, such as an early end of stream, is caught and printed, and the data
			// read up to that point stays in place.
			if ((completedCount = in.readShort()) > 0) {
				completedIds = new short[completedCount];
				for (short i = 0; i < completedCount; i++) {
					completedIds[i] = in.readShort();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ==================== 渲染 ====================

	/** 绘制任务详情面板 */
	public final short drawDetail(Graphics g, int x, int y, int maxWidth) {
		// Returns the total height of everything laid out, including rows outside the visible
		// area. Each section adds its height whether or not isInScreen lets it draw, so the result
		// suits scroll limits.
		short contentH = 0;

		// "说明："标题
		if (isInScreen((short)0, TextUtil.lineHeight)) {
			TextUtil.drawOutlinedText(g, "说明：", x, y, 0xFFE25C, 0xEE7217, Graphics.TOP | Graphics.LEFT);
		}
		contentH += TextUtil.lineHeight;

		// 描述文本（带缩进换行）
		String indentedDesc = "        " + this.description;
		// The description is prefixed with spaces to indent its first line. The wrapped lines live
		// in the static descLines and are wrapped again only when it is null, so it must be set to
		// null before another quest is shown.
		if (descLines == null) {
			descLines = TextUtil.wrapText(indentedDesc, maxWidth);
		}
		if (descLines != null) {
			g.setColor(0x373737);
			for (byte i = 0; i < descLines.length; i++) {
				if (isInScreen(contentH, TextUtil.lineHeight)) {
					g.drawString(descLines[i], x, y + contentH, Graphics.TOP | Graphics.LEFT);
				}
				contentH += TextUtil.lineHeight;
			}
		}

		// 状态行（完成 / 未完成）
		String statusText;
		// The status line follows canFinish(), so it can read complete for a quest whose goals are
		// met but not yet marked finished.
		if (canFinish()) {
			statusText = "状态：已完成。";
		} else {
			statusText = "状态：未完成。";
		}
		if (isInScreen(contentH, TextUtil.lineHeight)) {
			TextUtil.drawOutlinedText(g, statusText, x, y + contentH, 0xFFE25C, 0xEE7217, Graphics.TOP | Graphics.LEFT);
		}
		contentH += TextUtil.lineHeight;

		// 奖励列表
		if (hasReward()) {
			// The rewards are listed in a fixed order: equipment, items, materials, experience,
			// silver, skills. Entries whose id is missing from the matching table are skipped and
			// take no height.
			if (isInScreen(contentH, TextUtil.lineHeight)) {
				TextUtil.drawOutlinedText(g, "奖励：", x, y + contentH, 0xFFE25C, 0xEE7217, Graphics.TOP | Graphics.LEFT);
			}
			contentH += TextUtil.lineHeight;
			g.setColor(0x373737);
			byte itemIdx;

			// 装备奖励
			if (equipRewards != null) {
				for (itemIdx = 0; itemIdx < equipRewards.length; itemIdx++) {
					short equipIdx;
					// The icon sheet defaults to 0 and the frame to 0 when Equipment.iconInfo is
					// not loaded.
					if ((equipIdx = Equipment.findItemIndex(equipRewards[itemIdx][0])) >= 0) {
						byte iconSheet = 0;
						if (Equipment.iconInfo != null) {
							iconSheet = Equipment.iconInfo[equipIdx][0];
						}
						Image iconImg = Equipment.getIcon(iconSheet);
						byte iconW = Equipment.getIconSize(iconSheet)[0];
						byte iconH = Equipment.getIconSize(iconSheet)[1];
						short frameNum = 0;
						if (Equipment.iconInfo != null) {
							// Frame numbers in the icon tables start at 1, so 1 is subtracted to
							// get the index passed to drawImageRegion.
							frameNum = (short) (Equipment.iconInfo[equipIdx][1] - 1);
						}
						byte textOffsetX = 0;
						// Each row is as tall as the larger of a text line and the icon. Example:
						// lineHeight 16 and an icon 20 tall give a row of 20.
						byte rowH = (byte) (TextUtil.lineHeight > iconH ? TextUtil.lineHeight : iconH);
						if (iconImg != null) {
							if (isInScreen(contentH, rowH)) {
								// (lineHeight - iconH) / 2 centres the icon on the text line; a
								// taller icon gets a negative offset and starts above the line.
								TextUtil.drawImageRegion(g, iconImg, iconW, iconH, frameNum,
									x, y + contentH + (TextUtil.lineHeight - iconH) / 2, Graphics.TOP | Graphics.LEFT, 0);
							}
							// The name starts 2 pixels after the icon. Without an icon, the name
							// starts at x.
							textOffsetX = (byte)(iconW + 2);
						}
						if (isInScreen(contentH, rowH)) {
							g.drawString(Equipment.itemNames[equipIdx] + " x " + equipRewards[itemIdx][1],
								x + textOffsetX, y + contentH, Graphics.TOP | Graphics.LEFT);
						}
						contentH += rowH;
					}
				}
			}

			// 物品奖励
			if (itemRewards != null) {
				for (itemIdx = 0; itemIdx < itemRewards.length; itemIdx++) {
					short itemIdx2;
					if ((itemIdx2 = GameData.indexOfItem(itemRewards[itemIdx][0])) >= 0) {
						byte iconSheet = 0;
						if (GameData.itemIconInfo != null) {
							iconSheet = GameData.itemIconInfo[itemIdx2][0];
						}
						Image iconImg = Equipment.getIcon(iconSheet);
						byte iconW = Equipment.getIconSize(iconSheet)[0];
						byte iconH = Equipment.getIconSize(iconSheet)[1];
						short frameNum = 0;
						if (GameData.itemIconInfo != null) {
							frameNum = (short) (GameData.itemIconInfo[itemIdx2][1] - 1);
						}
						byte textOffsetX = 0;
						byte rowH = (byte) (TextUtil.lineHeight > iconH ? TextUtil.lineHeight : iconH);
						if (iconImg != null) {
							if (isInScreen(contentH, rowH)) {
								TextUtil.drawImageRegion(g, iconImg, iconW, iconH, frameNum,
									x, y + contentH + (TextUtil.lineHeight - iconH) / 2, Graphics.TOP | Graphics.LEFT, 0);
							}
							textOffsetX = (byte)(iconW + 2);
						}
						if (isInScreen(contentH, rowH)) {
							g.drawString(GameData.itemNameList[itemIdx2] + " x " + itemRewards[itemIdx][1],
								x + textOffsetX, y + contentH, Graphics.TOP | Graphics.LEFT);
						}
						contentH += rowH;
					}
				}
			}

			// 材料奖励
			if (stuffRewards != null) {
				for (itemIdx = 0; itemIdx < stuffRewards.length; itemIdx++) {
					short matIdx;
					if ((matIdx = GameData.indexOfMat(stuffRewards[itemIdx][0])) >= 0) {
						byte iconSheet = 0;
						// Unlike the equipment and item rows, GameData.matIconInfo is read without
						// a null check.
						Image iconImg = Equipment.getIcon(iconSheet = GameData.matIconInfo[matIdx][0]);
						byte iconW = Equipment.getIconSize(iconSheet)[0];
						byte iconH = Equipment.getIconSize(iconSheet)[1];
						short frameNum = (short) (GameData.matIconInfo[matIdx][1] - 1);
						byte textOffsetX = 0;
						byte rowH = (byte) (TextUtil.lineHeight > iconH ? TextUtil.lineHeight : iconH);
						if (iconImg != null) {
							if (isInScreen(contentH, rowH)) {
								TextUtil.drawImageRegion(g, iconImg, iconW, iconH, frameNum,
									x, y + contentH + (TextUtil.lineHeight - iconH) / 2, Graphics.TOP | Graphics.LEFT, 0);
							}
							textOffsetX = (byte)(iconW + 2);
						}
						if (isInScreen(contentH, rowH)) {
							g.drawString(GameData.matNames[matIdx] + " x " + stuffRewards[itemIdx][1],
								x + textOffsetX, y + contentH, Graphics.TOP | Graphics.LEFT);
						}
						contentH += rowH;
					}
				}
			}

			// 经验奖励
			if (this.expReward != null && this.expReward[0] > 0) {
				if (isInScreen(contentH, TextUtil.lineHeight)) {
					g.drawString("经验：" + this.expReward[0], x, y + contentH, Graphics.TOP | Graphics.LEFT);
				}
				contentH += TextUtil.lineHeight;
			}

			// 银两奖励
			if (silverReward > 0) {
				if (isInScreen(contentH, TextUtil.lineHeight)) {
					g.drawString("银两：" + silverReward, x, y + contentH, Graphics.TOP | Graphics.LEFT);
				}
				contentH += TextUtil.lineHeight;
			}

			// 技能奖励
			if (skillRewards != null) {
				for (itemIdx = 0; itemIdx < skillRewards.length; itemIdx++) {
					short roleId;
					short roleIdx;
					byte skillId;
					short skillIdx;
					// A skill line needs both the role id found through GameData.indexOfRole and
					// the skill id found through Skill.findIndex; otherwise the line is skipped.
					if ((roleIdx = GameData.indexOfRole(roleId = skillRewards[itemIdx][0])) >= 0
							&& (skillIdx = Skill.findIndex(skillId = (byte) skillRewards[itemIdx][1])) >= 0) {
						if (isInScreen(contentH, TextUtil.lineHeight)) {
							g.drawString(GameData.roleNames[roleIdx] + "学到技能：" + Skill.names[skillIdx],
								x, y + contentH, Graphics.TOP | Graphics.LEFT);
						}
						contentH += TextUtil.lineHeight;
					}
				}
			}
		}
		// The height returned is in pixels, added up from line heights and icon row heights.
		return contentH;
	}

	// ==================== 击杀计数 ====================

	/** 击杀怪物时调用，更新任务进度 */
	public static void onKill(short monsterId) {
		for (short i = 0; GameData.tasks != null && i < GameData.tasks.length; i++) {
			// Only quests in state 1 count kills; finished quests stop collecting progress.
			if (GameData.tasks[i].state == 1 && GameData.tasks[i].killGoals != null) {
				for (byte j = 0; j < GameData.tasks[i].killGoals.length; j++) {
					short goalMonsterId = GameData.tasks[i].killGoals[j][0];
					if (goalMonsterId == monsterId) {
						short progIdx;
						// The kill count stops at the goal amount. Example: with goal [7, 5], the
						// sixth kill of monster 7 leaves the progress at 5.
						if ((progIdx = findRow(GameData.tasks[i].killProgress, (byte) 0, monsterId)) >= 0) {
							if (GameData.tasks[i].killProgress[progIdx][1] < GameData.tasks[i].killGoals[j][1]) {
								GameData.tasks[i].killProgress[progIdx][1]++;
							}
						} else {
							// The first kill starts the progress row at 1, even when the goal
							// count is zero or below.
							GameData.tasks[i].killProgress = TextUtil.appendShortRow(
								GameData.tasks[i].killProgress,
								new short[]{monsterId, 1});
						}
						// Stops after the first matching goal row, so a monster listed twice in
						// one quest is counted once per kill.
						break;
					}
				}
			}
		}
	}

	/** 在二维 short 数组中按首列查找指定值 */
	private static short findRow(short[][] array, byte column, short value) {
		short result;
		// Matches on element 0 of each row and skips null or empty rows; returns -1 when nothing
		// matches.
		if (array == null) {
			result = -1;
		} else {
			result = -1;
			for (short i = 0; i < array.length; i++) {
				if (array[i] != null && 0 < array[i].length) {
					if (array[i][0] == value) {
						result = i;
						break;
					}
				}
			}
		}
		return result;
	}

	// ==================== 成长计算 ====================

	/** 将角色的成长属性提升指定等级，生成属性变化文本 */
	private static String buildLevelUpText(AnimationData roleState, String name, byte levelDelta) {
		StringBuffer sb = new StringBuffer();
		// Adds level-up gains to a stored role state and returns the text for them. With a level
		// gain of zero or below, nothing changes and an empty string is returned.
		if (levelDelta > 0) {
			sb.append(new StringBuffer().append("|<3>").append(name).append("</>升到<3>")
				.append(roleState.stats[0]).append("级</>").toString());
			if (roleState.baseStats != null) {
				for (byte i = 0; i < roleState.baseStats.length; i++) {
					if (roleState.baseStats[i] > 0) {
						// The gain is the per-level growth times the levels gained. Example:
						// growth 3 and 2 levels add 6. The growth indexes feed the same stats
						// slots that applyGrowth updates through its getters.
						int growth = levelDelta * roleState.baseStats[i];
						// 将等级提升应用到对应属性数组
						if (i == 0) {
							roleState.stats[13] += growth;
						} else if (i == 1) {
							roleState.stats[14] += growth;
						} else if (i == 2) {
							roleState.stats[11] += growth;
						} else if (i == 3) {
							roleState.stats[12] += growth;
						} else if (i == 4) {
							roleState.stats[15] += growth;
						} else if (i == 5) {
							roleState.stats[16] += growth;
						} else if (i == 6) {
							roleState.stats[29] += growth;
						} else if (i == 7) {
							roleState.stats[23] += growth;
						} else if (i == 8) {
							roleState.stats[24] += growth;
						} else if (i == 9) {
							roleState.stats[25] += growth;
						} else if (i == 10) {
							roleState.stats[26] += growth;
						} else if (i == 11) {
							roleState.stats[27] += growth;
						}
						int total = growth;
						// For growth indexes 7 to 10, the text adds the scene unit's talentBonus
						// per level to the shown gain, while the stats array only receives the
						// plain growth. The unit must be present in the scene.
						Unit attrUnit = GameCanvas.game.scene.findUnit(roleState.roleId);
						if (i == 7) {
							total = growth + attrUnit.talentBonus((byte) 12) * levelDelta;
						} else if (i == 8) {
							total = growth + attrUnit.talentBonus((byte) 13) * levelDelta;
						} else if (i == 9) {
							total = growth + attrUnit.talentBonus((byte) 14) * levelDelta;
						} else if (i == 10) {
							total = growth + attrUnit.talentBonus((byte) 15) * levelDelta;
						}
						sb.append(new StringBuffer().append("|")
							.append(Unit.statNames[i]).append("<3>+")
							.append(total).append("</>").toString());
					}
				}
			}
		}
		return sb.toString();
	}

	/** 应用单位升级后的成长加成；displayType 为 0 且有 layout 时以图形方式显示，否则生成文本 */
	public static String applyGrowth(Unit target, byte levelDelta, RichTextLayout layout,
			int displayType) {
		// Returns null, not an empty string, for units whose stats are not ready; callers that
		// append the result must check this first.
		if (!target.statsReady) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		if (levelDelta > 0) {
			Image[] customFrames = null;
			// 图形化模式：显示等级变化
			if (displayType == 0 && layout != null) {
				// In graphic mode, the level change is sent to the layout as a header block
				// showing the old level, then an arrow, then the new level; the old level is
				// worked out as stats[0] minus levelDelta.
				UiRenderer.loadDigitImages(1);
				drawHeaderBlock(layout, new short[]{30, 25},
					target.stats[0] - levelDelta, target.stats[0],
					UiRenderer.digitImage1, UiRenderer.digit1Width, UiRenderer.digit1Height);
			} else {
				sb.append(new StringBuffer().append("|<3>").append(target.name)
					.append("</>升到<3>").append(target.stats[0]).append("级</>").toString());
			}
			// 遍历成长速率数组，计算各属性增量
			if (target.baseStats != null) {
				for (byte i = 0; i < target.baseStats.length; i++) {
					if (target.baseStats[i] > 0) {
						// Each positive growth rate adds rate times levels gained to its stats
						// slot. The getter is read before and after, so the panel can show the old
						// and new values.
						int growth = levelDelta * target.baseStats[i];
						int oldVal = 0;
						int newVal = 0;
						if (i == 0) {
							oldVal = target.getLife();
							target.stats[13] += growth;
							newVal = target.getLife();
						} else if (i == 1) {
							oldVal = target.getSpirit();
							target.stats[14] += growth;
							newVal = target.getSpirit();
						} else if (i == 2) {
							oldVal = target.getAttack();
							target.stats[11] += growth;
							newVal = target.getAttack();
						} else if (i == 3) {
							oldVal = target.getDefense();
							target.stats[12] += growth;
							newVal = target.getDefense();
						} else if (i == 4) {
							oldVal = target.getSpeed();
							target.stats[15] += growth;
							newVal = target.getSpeed();
						} else if (i == 5) {
							oldVal = target.getEvasion();
							target.stats[16] += growth;
							newVal = target.getEvasion();
						} else if (i == 6) {
							oldVal = target.getCrit();
							target.stats[29] += growth;
							newVal = target.getCrit();
						} else if (i == 7) {
							// For indexes 7 to 10, the talent bonus times the level gain is taken
							// off the old value. The old-to-new difference then shows growth plus
							// talent, the same total the text branch reports.
							oldVal = target.getMartial() - target.talentBonus((byte) 12) * levelDelta;
							target.stats[23] += growth;
							newVal = target.getMartial();
						} else if (i == 8) {
							oldVal = target.getStamina() - target.talentBonus((byte) 13) * levelDelta;
							target.stats[24] += growth;
							newVal = target.getStamina();
						} else if (i == 9) {
							oldVal = target.getWisdom() - target.talentBonus((byte) 14) * levelDelta;
							target.stats[25] += growth;
							newVal = target.getWisdom();
						} else if (i == 10) {
							oldVal = target.getMorale() - target.talentBonus((byte) 15) * levelDelta;
							target.stats[26] += growth;
							newVal = target.getMorale();
						} else if (i == 11) {
							oldVal = target.stats[27];
							target.stats[27] += growth;
							newVal = target.stats[27];
						}
						// The graphic mode adds one header block per stat, using the glyph cells
						// in Unit.statTextIds[i] and the second digit set.
						if (displayType == 0 && layout != null) {
							short[] frameIds = Unit.statTextIds[i];
							UiRenderer.loadDigitImages(2);
							drawHeaderBlock(layout, frameIds, oldVal, newVal,
								UiRenderer.digitImage2, UiRenderer.digit2Width, UiRenderer.digit2Height);
						} else if (i < Unit.statNames.length) {
							// 显示含额外加成的总增量
							int displayDelta = growth;
							// The text line uses the same growth-plus-talent total as the graphic
							// old and new values; the unit is looked up in the scene by roleId.
							Unit srcUnit = GameCanvas.game.scene.findUnit(target.roleId);
							if (i == 7) {
								displayDelta += srcUnit.talentBonus((byte) 12) * levelDelta;
							} else if (i == 8) {
								displayDelta += srcUnit.talentBonus((byte) 13) * levelDelta;
							} else if (i == 9) {
								displayDelta += srcUnit.talentBonus((byte) 14) * levelDelta;
							} else if (i == 10) {
								displayDelta += srcUnit.talentBonus((byte) 15) * levelDelta;
							}
							sb.append(new StringBuffer().append("|")
								.append(Unit.statNames[i]).append("<3>+")
								.append(displayDelta).append("</>").toString());
						}
					}
				}
			}
			// 升级后生命、精神回满
			target.stats[3] = target.getLife();
			// The refill runs after all growth is applied, so it uses the raised maximums.
			target.stats[5] = target.getSpirit();
		}
		return sb.toString();
	}

	// ==================== 绘制辅助 ====================

	/** 绘制属性变化面板（带框、箭头、数值对比） */
	public static void drawPairPanel(Graphics g, Image glyphs, int cellWidth, int cellHeight,
			short[] cells, Image digits, int digitWidth, int digitHeight, int value,
			int nextValue, int x, int valueX, int arrowX, int nextValueX, int y,
			boolean showNext) {
		if (glyphs == null || cells == null) {
			return;
		}
		// Lazily loads the arrow image; the first use after reset() loads it again.
		if (arrowImage == null) {
			arrowImage = ResourceCache.loadImageOwned("/sys/arrow05.png", 0);
		}
		// 名称图块
		TextUtil.drawFramedImage(g, glyphs, cellWidth, cellHeight, cells, x, y, 0, Graphics.TOP | Graphics.LEFT);
		// Numbers are centred vertically in the glyph cell. The first value is right-aligned at
		// valueX, and the next value is left-aligned at nextValueX.
		TextUtil.drawNumber(g, value, valueX,
			y + (cellHeight - digits.getHeight()) / 2, digits, digitWidth, digitHeight, Graphics.TOP | Graphics.RIGHT);
		if (showNext) {
			// Draws the portion of the arrow image that starts at x = width/2, half the image's
			// width wide.
			UiRenderer.drawImageCell(g, arrowImage, arrowImage.getWidth() / 2, 0,
				arrowImage.getWidth() / 2, arrowImage.getHeight(), 0, arrowX,
				y + (cellHeight - arrowImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			TextUtil.drawNumber(g, nextValue, nextValueX,
				y + (cellHeight - digits.getHeight()) / 2, digits, digitWidth, digitHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** 向排版加入标题图块、旧数值、箭头与新数值 */
	private static void drawHeaderBlock(RichTextLayout layout, short[] ranges, int oldLevel,
			int level, Image digitImage, int digitW, int digitH) {
		// Returns without doing anything when there is no layout, no ranges or no digit image, so
		// no partial block is added.
		if (layout == null || ranges == null || digitImage == null) {
			return;
		}
		if (arrowImage == null) {
			arrowImage = ResourceCache.loadImageOwned("/sys/arrow05.png", 0);
		}
		if (GameData.headImage == null) {
			GameData.headImage = ResourceCache.loadImageOwned("/sys/wenzi16.png", 0);
		}
		Image glyphSheet = GameData.headImage;
		byte cellWidth = GameData.headCellWidth;
		byte cellHeight = GameData.headCellHeight;
		Image[] glyphFrames = null;
		if (layout != null && glyphSheet != null && ranges != null) {
			glyphFrames = null;
			// With cutImgMode above 0, the glyph cells are cut into separate images first;
			// otherwise the sheet is passed with cell indexes. addNumberImages makes the same
			// choice for digits.
			if (GameConfig.cutImgMode > 0) {
				glyphFrames = UiRenderer.sliceImageFrames(glyphSheet, cellWidth, cellHeight, ranges);
				layout.addImageSequence(glyphFrames);
			} else {
				layout.addImageCells(glyphSheet, cellWidth, cellHeight, ranges);
			}
		}
		// Fixed spacers separate the parts: 20 before the old value, then 10 on each side of the
		// arrow.
		layout.addSpacer(20);
		// 旧数字
		addNumberImages(layout, digitImage, digitW, digitH, oldLevel);
		layout.addSpacer(10);
		// 箭头
		if (arrowImage != null) {
			layout.addPositionedImage(arrowImage, arrowImage.getWidth() / 2,
				arrowImage.getHeight(), 1);
		}
		layout.addSpacer(10);
		// 新数字
		addNumberImages(layout, digitImage, digitW, digitH, level);
		// Each block ends with finishLayout, so every stat line added by applyGrowth becomes its
		// own line in the layout.
		layout.finishLayout();
	}

	/** 将数字以图片形式加入排版 */
	public static void addNumberImages(RichTextLayout layout, Image digitImage, int digitW,
			int digitH, int value) {
		if (layout == null || digitImage == null) {
			return;
		}
		// Both branches render the decimal digits of value from the same digit sheet, either as
		// cut images or as cell indexes into the sheet.
		if (GameConfig.cutImgMode > 0) {
			Image[] frames = UiRenderer.buildNumberImages(value, digitImage, digitW, digitH);
			layout.addImageSequence(frames);
		} else {
			short[] indices = UiRenderer.numberToGlyphIndices(value);
			layout.addImageCells(digitImage, digitW, digitH, indices);
		}
	}

	/** 重置所有静态缓存 */
	public static void reset() {
		// Clearing taskIds makes the next loadTaskTable or findTableIndex call read task.txt
		// again.
		completedIds = null;
		taskIds = null;
		taskDescriptions = null;
		taskNames = null;
		taskNpcs = null;
		rewardTable = null;
		goalConditions = null;
		startConditions = null;
		icons = null;
		arrowImage = null;
	}

	/** 判断Y坐标偏移是否在屏幕可视区域内 */
	public static boolean isInScreen(short yOffset, int height) {
		boolean visible = false;
		// Only the bottom edge of a row is tested: yOffset + contentOffset + height must lie
		// within 0 and visibleHeight. Example: offset 40, contentOffset -30 and height 16 give 26,
		// which is visible whenever visibleHeight is 26 or more.
		if (yOffset + GameScreen.contentOffset + height >= 0 && yOffset + GameScreen.contentOffset + height <= GameScreen.visibleHeight) {
			visible = true;
		}
		return visible;
	}
}
