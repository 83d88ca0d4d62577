/*
 * Holds the game's global state in static fields: tables parsed from text resources under /bin
 * (roles, scenes, items, materials, settings), the party with its bags and progress lists, and the
 * save-slot summaries. Each table loader runs only while one of its guard arrays is null, and
 * resetGame nulls those guards so the next load reads the files again. A new game goes through
 * loadTeam, which builds the starting party and bags from team.txt. A saved game goes through
 * loadTeamSlot, which first restores the stored state with readChitRecord and then rebuilds roles
 * from teamOrder. Role stats are cached in roleStates by syncTeamStats, reused by loadRole and
 * written by serializeGameState, whose field order readChitRecord must follow exactly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 游戏数据管理
 */
public final class GameData {
	/**
	 * Written as the last boolean of a save body and read back from it.
	 */
	static boolean enabled = true;

	static Image headImage;

	static byte headCellHeight = 12;

	static byte headCellWidth = 12;

	/**
	 * Scene ids from column 0 of scene.txt, parallel to sceneNameList, sceneMapTypes and
	 * sceneMapFiles; indexOfSceneId searches this array.
	 */
	static short[] sceneIdList;

	static String[] sceneNameList;

	static int[] sceneMapTypes;

	static String[] sceneMapFiles;

	/**
	 * Sized to the row count before parsing, so its index matches the scene.txt row; an entry
	 * stays null when column 4 is "-1" or "0".
	 */
	static String[] sceneEventFiles;

	/**
	 * Appended only for rows that have a sixth column; sceneBattleMaps and sceneMusic are likewise
	 * appended only when their column exists and battleMaps or musicNames were loaded.
	 */
	static byte[] sceneViewModes;

	static byte[] sceneBattleMaps;

	static byte[] sceneMusic;

	/**
	 * Rows from the Connect: section of sceneChange.txt; also the guard that makes loadSceneTables
	 * run once.
	 */
	static short[][] sceneLinks;

	/**
	 * Scene numbers from the SceneNum key; sceneConnects and scenePositions use the same index,
	 * and indexOfScene maps an id to that index.
	 */
	private static short[] sceneIds;

	static short[][][] sceneConnects;

	static short[][][] scenePositions;

	/**
	 * Reset to 1 by loadTeam and stored as the first byte of the save body.
	 */
	static byte stage = 1;

	static short defaultPosition[]; // 新游戏队长的初始位置 x, y, 方向

	static byte defaultChapter; // 新游戏初始章节

	static byte defaultAutoEvent; // 新游戏初始自动脚本

	private static byte[] teamIds; // 默认队伍 ID

	/**
	 * Matched against column 0 of battleMapTable by findBattleIndex; when it equals 1, the save
	 * body also carries GameSaver.savedPos.
	 */
	static short chapterId; // 当前章节

	static short[][] battleMapTable; // 章节与战斗地图的对应表

	/**
	 * Stays -1 when findBattleIndex finds no row for the chapter.
	 */
	static short battleIndex = -1; // 当前章节对应的战斗地图编号

	static byte autoEventId;

	static short sceneArrival[];

	/**
	 * Followers advance their animation only on frames where frameCount % stepRate == 0, so with 2
	 * they animate every other frame.
	 */
	static byte stepRate = 2;

	/**
	 * Index 0 is the leader; followers are placed along the leader's trail by
	 * refreshTeamFollowers.
	 */
	static Unit[] roles; // 队员

	/**
	 * Role ids as bytes in join order; addTeamMember appends without duplicates, and loadTeamSlot
	 * rebuilds roles in this order.
	 */
	static byte[] teamOrder; // 队伍成员顺序

	/**
	 * Rows of {itemId, count}; addItem merges counts into an existing row so an id normally
	 * occupies one row.
	 */
	static short[][] itemBag; // 道具背包

	static byte debugFlag;

	/**
	 * Divided by the movement step in computeFollowSpacing to get followSpacing.
	 */
	private static byte followDistance = 26;

	/**
	 * Number of leader trail rows between consecutive followers; follower k reads trail row k *
	 * followSpacing.
	 */
	static byte followSpacing = 0;

	/**
	 * Any negative value is replaced by 99999 both when the save body is written and when it is
	 * read.
	 */
	static int money; // 金钱

	/**
	 * Seven categories of equipment; addEquip picks the category from Equipment.slots minus one,
	 * and save and load always use seven rows.
	 */
	static Equipment[][] equipBag; // 装备背包

	/**
	 * This and the following short lists are progress records; each is saved as a short count
	 * followed by its values, in a fixed order shared by serializeGameState and readChitRecord.
	 */
	static short strongEnemies[];

	static short openedChests[];

	private static short roleAttrC[];

	static short defeatedTowers[];

	static short openGroupValues[];

	static short openDoors[];

	/**
	 * Holds only positive ids, without duplicates, when filled through markEventDone.
	 */
	static int[] doneEvents;

	/**
	 * Role ids from role.txt, parallel to roleNames, roleModels and roleIcons; null also makes
	 * loadRoleTables reread the file.
	 */
	private static short[] roleIds;

	static String[] roleNames;

	static String[] roleModels;

	static String[] roleIcons;

	/**
	 * Entries hold the same array references as the Unit fields they were synced from, so edits to
	 * a unit's stats show up here without another sync.
	 */
	static AnimationData[] roleStates; // 缓存的队员属性

	/**
	 * Pairs of {role id text, display name}; on load each pair overwrites the matching entry of
	 * roleNames.
	 */
	static String[][] roleOverrides;

	/**
	 * Rows of {roleId, sequence}, one row per role, maintained by setRoleSequence.
	 */
	static short[][] roleSequences;

	static String[][] emotionTexts;

	static boolean teamLoaded; // 成功读取了存档

	static String[] musicNames;

	static String battleInText;

	static String winText;

	static String loseText;

	static String startMusic;

	private static short[] itemIdList; // 道具表 ID

	static String[] itemNameList; // 道具表 名称

	static byte[][] itemIconInfo;

	static byte[] itemTypes; // 道具表 道具类型

	/**
	 * Per item, null when column 4 is "0", otherwise rows split on "|" and values on ","; value 0
	 * of a row is the effect code and the rest are its parameters, and each use picks one row at
	 * random.
	 */
	static int[][][] itemEffects;

	static byte[] itemUsable;

	static byte[] itemTargets;

	static byte[] itemBattle;

	/**
	 * Value 1 makes useItem remove one of the item after it takes effect.
	 */
	private static byte[] itemConsumable; // 道具表 是否消耗

	static short[] itemBuyPrices;

	static short[] itemSellPrices;

	static String[] itemDescs;

	static String itemDefaultAni;

	/**
	 * Tab-separated rows of the battleMap: section of gameSet.txt; scene rows only get a battle
	 * map column parsed when this is loaded.
	 */
	static String[][] battleMaps;

	/**
	 * Together with liveBackPos, read from gameSet.txt and then overwritten by the saved values
	 * when a slot is loaded.
	 */
	static short liveBackScene;

	static byte liveBackPos;

	static byte debugEnemyCount;

	/**
	 * One record store name per save slot, built by initChitNames; every chit array below is
	 * indexed by slot number.
	 */
	static String[] chitNames; // 存档的记录仓库名

	static short[] roleAttrD;

	/**
	 * This and the next two sizes are saved with each game and set to 10 by resetGame.
	 */
	static short chitWidthBase = 25;

	static short chitHeightBase = 20;

	static short chitPadding = 20;

	static short chitMaxWidth = 100;

	static short chitMaxHeight = 100;

	static short chitMaxSize = 100;

	/**
	 * Scanned by isBadgeActive for owned badges of a given id and owner.
	 */
	static Badge[] battleEvents;

	static String[] tipTexts;

	static Task[] tasks;

	/**
	 * Per slot preview pixels, drawn as a chitPreviewWidth by chitPreviewHeight RGB image with
	 * alpha; null when the slot has no preview.
	 */
	static int[][] chitPreviewColors;

	private static short chitPreviewWidth = 64;

	private static short chitPreviewHeight = 64;

	/**
	 * Play time per slot in milliseconds, shown through UiRenderer.formatDuration.
	 */
	private static long[] chitTimes;

	/**
	 * Accumulated play time in milliseconds; restored from the slot being loaded and increased by
	 * each save.
	 */
	private static long playTime;

	private static short[] matIds; // 素材表 ID

	static String[] matNames; // 素材表 名字

	static byte[][] matIconInfo;

	private static byte[] matTypes; // 素材表 素材类型

	static short[] matBuyPrices;

	static short[] matSellPrices;

	static String[] matDescs;

	/**
	 * Rows of {materialId, count}, merged by addStuff the same way as itemBag.
	 */
	static short[][] stuffBag; // 素材背包

	static String smsPrefix = "P2_sms_Sms";

	static String movieName = "P2_sms_Movie";

	/**
	 * Per slot summary {save time text, leader name, level text}, or null when the slot is empty.
	 */
	static String[][] chitInfo;

	/**
	 * Horizontal offset of the selected slot's text, zero or negative, advanced by drawChitSlots
	 * one pixel per call while scrolling.
	 */
	private static short chitScrollX;

	/**
	 * Frame counter for the scroll pauses; scrolling waits until it reaches 50.
	 */
	private static short chitScrollTimer = 10;

	/**
	 * 加载装备、技能、道具、素材、成就和 team.txt 中的初始队伍
	 */
	public static void loadTeam() {
		// The equipment, skill, item, material and badge tables load first because the role and
		// bag parsing below looks items up in them; any exception is printed and the remaining
		// steps are skipped.
		try {
			Equipment.loadData();// 加载装备文件

			Skill.loadData();// 加载技能文件

			loadItemTables();// 加载道具

			loadMatTables();
			Badge.loadData();// 加载成就表

			// teamIds comes from defaultTeamIds in gameSet.txt via loadGameSettings; role 1 alone
			// is used when that list was never read.
			if (teamIds == null) {
				teamIds = new byte[] { 1 };
			}

			String s = TextUtil.loadTextFile("/bin/team.txt");

			debugFlag = 0;

			// roles[i] is read by position, which matches teamIds[i] when every earlier id
			// produced a new member.
			for (byte i = 0; teamIds != null && i < teamIds.length; i++) {
				loadRoleById(teamIds[i], s);

				if (roles != null && roles[i] != null) {
					if (roles[i].statsReady) {
						// A new game starts each member at full life and spirit by copying the
						// caps from getLife and getSpirit into stats[3] and stats[5].
						roles[i].stats[3] = roles[i].getLife();
						roles[i].stats[5] = roles[i].getSpirit();

						// The role section runs from "role<id>:" to "role<id>end", so role 2 reads
						// between "role2:" and "role2end".
						String section = TextUtil.extractSection(s, "role"
								+ teamIds[i] + ":", "role" + teamIds[i] + "end");

						loadRoleStats(roles[i], section);
					}
				}
			}

			// 第一个队员为队长
			if (roles != null && roles[0] != null) {
				// The leader flag goes on whoever ended up first in roles.
				roles[0].isLeader = true;
			}

			stage = 1;

			// Replaces any previous item bag with the starting rows, or null when team.txt has no
			// itemBag section.
			itemBag = TextUtil.parseShortTable(s, "itemBag:", "end", "=");// 从文件读取道具库存

			short stuffRows[][];

			// Each starting row goes through addStuff, so a material listed twice ends up as one
			// row with the counts summed.
			if ((stuffRows = TextUtil.parseShortTable(s, "stuffBag:", "end", "=")) != null) {// 从文件读取材料库存
				for (int i = 0; i < stuffRows.length; i++) {
					addStuff(stuffRows[i][0], stuffRows[i][1]);
				}
			}

			short arr[][];

			if ((arr = TextUtil.parseShortTable(s, "equipBag:", "end", "=")) != null) {// 从文件读取装备库存
				equipBag = createEquipGrid(arr);
			} else {
				// Without an equipBag section the bag starts as seven empty categories, matching
				// the layout save and load expect.
				equipBag = new Equipment[7][];
			}

			money = TextUtil.getInt(s, "money");// 读取金钱

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取存档数据，然后加载存档中的队员
	 * 
	 * @param slot 存档的槽位
	 */
	public static void loadTeamSlot(byte slot) {
		// Unlike loadTeam, member stats are not reset to full here, because the saved state
		// restored below is reused.
		try {
			Equipment.loadData();

			Skill.loadData();

			loadItemTables();

			loadMatTables();

			String s = TextUtil.loadTextFile("/bin/team.txt");

			debugFlag = 0;

			// Restores teamOrder, bags, progress lists and roleStates from the slot; its result is
			// ignored, so with no record in the slot teamOrder keeps whatever value it already
			// had.
			readChitRecord(slot);

			// 加载队员信息
			for (byte i = 0; teamOrder != null && i < teamOrder.length; i++) {
				// createRole reaches loadRole, which finds the restored roleStates entry and takes
				// its stats, skills, equipment and talents, so saved levels and life survive the
				// reload.
				loadRoleById(teamOrder[i], s);
				if (roles != null && roles[i] != null) {
					if (roles[i].statsReady) {
						String section = TextUtil.extractSection(s, "role"
								+ teamOrder[i] + ":", "role" + teamOrder[i]
								+ "end");
						loadRoleStats(roles[i], section);
					}
				}
			}

			if (roles != null && roles[0] != null) {
				roles[0].isLeader = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载 smallBody、战斗动画和攻击动画
	 * 
	 * @param unit
	 * @param section 角色段落
	 */
	public static void loadRoleStats(Unit unit, String section) {
		// A null section leaves all four unit fields unchanged.
		if (section == null) {
			return;
		}

		try {
			unit.portraitName = TextUtil.getString(section, "smallBody");

			unit.battleAnimation = TextUtil.getString(section, "battleAni");

			// Attack text comes from the attack: section and falls back to attackDefault: only
			// when the first is absent.
			unit.attackText = TextUtil.extractSection(section, "attack:", "attackEnd");

			if (unit.attackText == null) {
				unit.attackText = TextUtil.extractSection(section, "attackDefault:",
						"attackDefaultEnd");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载角色、表情和提示
	 */
	public static void loadRoleTables() {

		String s;// 装载数据

		String rows[][];

		// Each of the three tables here is read once and then kept until resetGame nulls it.
		if (roleIds == null) {
			s = TextUtil.loadTextFile("/bin/role.txt");

			if ((rows = TextUtil.parseTable(s, "role:", "roleEnd", null, "\t")) != null) {
				roleIds = new short[rows.length];

				roleNames = new String[rows.length];

				roleModels = new String[rows.length];

				roleIcons = new String[rows.length];

				// Columns are id, name, model and icon; missing columns leave nulls, and a null
				// row leaves id 0, which indexOfRole never matches because it only searches ids
				// above zero.
				for (int i = 0; i < rows.length; i++) {
					if (rows[i] != null) {
						roleIds[i] = TextUtil.parseShort(rows[i][0]);
						if (rows[i].length > 1) {
							roleNames[i] = rows[i][1];
						}

						if (rows[i].length > 2) {
							roleModels[i] = rows[i][2];
						}

						if (rows[i].length > 3) {
							roleIcons[i] = rows[i][3];
						}
					}
				}
			}
		}

		if (emotionTexts == null) {
			s = TextUtil.loadTextFile("/bin/emotion.txt");

			// Emotion rows are split with the parser's default separator, since no separator is
			// passed.
			emotionTexts = TextUtil.parseTable(s, "em:", "emEnd", null);
		}

		if (tipTexts == null) {
			s = TextUtil.loadTextFile("/bin/tips.txt");

			tipTexts = TextUtil.parseStringValues(s, "tip:", "end", "=");
		}
	}

	/**
	 * 加载场景连接表
	 */
	public static void loadSceneTables() {

		String s;// 装载数据

		// sceneLinks doubles as the guard, so sceneIds and both per-scene tables are rebuilt only
		// together with it.
		if (sceneLinks == null) {

			s = TextUtil.loadTextFile("/bin/sceneChange.txt");

			sceneLinks = TextUtil.parseShortTable(s, "Connect:", "ConnectEnd",
					"=");

			sceneIds = TextUtil.getShortArray(s, "SceneNum");

			if (sceneIds != null) {
				sceneConnects = new short[sceneIds.length][][];

				scenePositions = new short[sceneIds.length][][];

				for (short i = 0; i < sceneIds.length; i++) {
					// Section names embed the scene number, so scene 5 reads "S5A:" to "S5AEnd"
					// for connections and "S5P:" to "S5PEnd" for positions.
					sceneConnects[i] = TextUtil.parseShortTable(s, "S" + sceneIds[i]
							+ "A:", "S" + sceneIds[i] + "AEnd", "=");

					scenePositions[i] = TextUtil.parseShortTable(s, "S"
							+ sceneIds[i] + "P:", "S" + sceneIds[i] + "PEnd",
							"=");
				}
			}
		}
	}

	public static short indexOfScene(int id) {

		// The loop has no break, so with a repeated id the last matching index wins; ids of zero
		// or below give -1.
		short index = -1;

		for (int i = 0; id > 0 && sceneIds != null && i < sceneIds.length; i++) {
			if (sceneIds[i] == id) {
				index = (short) i;
			}
		}

		return index;
	}

	/**
	 * 解析 gameSet.txt 里默认的游戏信息和 scene.txt 的场景数据
	 */
	public static void loadGameSettings() {

		String s;

		String[][] rows;

		// Guarded by sceneNameList, so both gameSet.txt and scene.txt are read once per reset.
		if (sceneNameList == null) {
			s = TextUtil.loadTextFile("/bin/gameSet.txt");

			defaultPosition = TextUtil.getShortArray(s, "default");

			defaultChapter = TextUtil.getByte(s, "defaultChapter");

			defaultAutoEvent = TextUtil.getByte(s, "defaultAutoEvent");

			// The starting party ids read here are what loadTeam uses when it builds a new game.
			teamIds = TextUtil.getByteArray(s, "defaultTeamIds");

			// 战斗开始剧情
			battleInText = TextUtil.getString(s, "inbattle");

			// 战斗胜利剧情
			winText = TextUtil.getString(s, "win");

			// 战斗失败剧情
			loseText = TextUtil.getString(s, "lose");

			// 音乐
			musicNames = TextUtil.parseStringValues(s, "music:", "end", "\t");

			battleMaps = TextUtil.parseTable(s, "battleMap:", "end", null, "\t");

			liveBackScene = TextUtil.getShort(s, "liveBackScene");

			liveBackPos = TextUtil.getByte(s, "liveBackPos");

			debugEnemyCount = TextUtil.getByte(s, "debugEnemyCount");

			// scene.txt must be read after the battleMaps and musicNames above, because the
			// optional scene columns are only parsed when those lists exist.
			s = TextUtil.loadTextFile("/bin/scene.txt");

			rows = TextUtil.parseTable(s, "data:", "dataEnd", null, "\t");

			if (rows != null) {
				sceneEventFiles = new String[rows.length];

				for (short i = 0; i < rows.length; i++) {
					// Every scene array grows by one element per row, so index i of the
					// always-present columns is row i.
					sceneIdList = TextUtil.appendShort(sceneIdList, TextUtil
							.parseInt(rows[i][0]));

					sceneNameList = TextUtil.appendString(sceneNameList, rows[i][1]);

					sceneMapTypes = TextUtil.appendInt(sceneMapTypes, TextUtil
							.parseInt(rows[i][2]));

					sceneMapFiles = TextUtil.appendString(sceneMapFiles, rows[i][3]);

					// Event file names "-1" and "0" mean none, leaving the slot null.
					if (!rows[i][4].equals("-1") && !rows[i][4].equals("0")) {
						sceneEventFiles[i] = rows[i][4];
					}

					if (rows[i].length > 5) {
						sceneViewModes = TextUtil.appendByte(sceneViewModes, TextUtil
								.parseByte(rows[i][5]));
					}

					if (rows[i].length > 6 && battleMaps != null) {
						sceneBattleMaps = TextUtil.appendByte(sceneBattleMaps, TextUtil
								.parseByte(rows[i][6]));
					}

					if (rows[i].length > 7 && musicNames != null) {
						sceneMusic = TextUtil.appendByte(sceneMusic, TextUtil
								.parseByte(rows[i][7]));
					}
				}
			}

		}
	}

	public static void addItem(int id, int count) {
		// The first item creates a one-row bag; otherwise the id is merged into its existing row
		// or appended.
		if (itemBag == null) {
			itemBag = new short[1][2];

			itemBag[0][0] = (short) id;

			itemBag[0][1] = (short) count;
		} else {
			boolean has = false;

			for (int i = 0; itemBag != null && i < itemBag.length; i++) {
				if (itemBag[i][0] == id) {
					// The compound addition narrows to short, so a total above 32767 wraps around
					// to a negative count.
					itemBag[i][1] += count;

					has = true;

					break;
				}
			}

			if (!has) {
				// A new row is appended at the end, keeping the order of existing rows for display
				// and saving.
				short[][] p = new short[itemBag.length + 1][2];

				System.arraycopy(itemBag, 0, p, 0, itemBag.length);

				p[p.length - 1][0] = (short) id;

				p[p.length - 1][1] = (short) count;

				itemBag = p;
			}
		}
	}

	/**
	 * 加入材料，背包中没有时新增一格
	 * 
	 * @param id
	 * @param count
	 */
	public static void addStuff(int id, int count) {
		// Same merge rule as addItem: one row per material id, counts narrowed to short.
		if (stuffBag == null) {
			stuffBag = new short[1][2];

			stuffBag[0][0] = (short) id;

			stuffBag[0][1] = (short) count;
		} else {
			boolean has = false;

			for (int i = 0; stuffBag != null && i < stuffBag.length; i++) {
				if (stuffBag[i][0] == id) {
					stuffBag[i][1] += count;

					has = true;

					break;
				}
			}

			if (!has) {
				short[][] p = new short[stuffBag.length + 1][2];

				System.arraycopy(stuffBag, 0, p, 0, stuffBag.length);

				p[p.length - 1][0] = (short) id;

				p[p.length - 1][1] = (short) count;

				stuffBag = p;
			}
		}
	}

	public static void addSkill(Unit p, int id) {
		addSkillWithLevel(p, id, 1);
	}

	public static void addSkillWithLevel(Unit p, int id, int level) {
		short index;

		// An existing skill has its level overwritten with the given value, even when lower; a new
		// skill keeps its constructor level unless level is above 1.
		index = indexOfSkill(p.skills, id);

		if (index < 0) {
			Skill s = new Skill(id);

			if (level > 1) {
				s.level = (byte) level;
			}

			if (p.skills == null) {
				p.skills = new Skill[] { s };
			} else {
				Skill[] arr = new Skill[p.skills.length + 1];

				System.arraycopy(p.skills, 0, arr, 0, p.skills.length);

				arr[arr.length - 1] = s;

				p.skills = arr;
			}
		} else {
			p.skills[index].level = (byte) level;
		}

		// Pushes the changed skill list into the unit's roleStates entry so it is saved.
		syncTeamStats(new Unit[] { p });
	}

	public static void removeSkill(Unit p, int id) {
		if (p == null) {
			return;
		}

		short index;

		index = indexOfSkill(p.skills, id);

		if (index >= 0) {
			Skill[] skills = p.skills;

			// Removing the only skill leaves skills null rather than an empty array.
			if (skills != null && skills.length != 1) {
				for (int i = index; i < skills.length - 1; i++) {
					skills[i] = skills[i + 1];
				}

				Skill[] arr = new Skill[skills.length - 1];

				System.arraycopy(skills, 0, arr, 0, skills.length - 1);

				p.skills = arr;
			} else {
				p.skills = null;
			}

			// Synced only when a skill was actually removed.
			syncTeamStats(new Unit[] { p });
		}
	}

	public static void consumeItem(int id, int count) {
		if (itemBag == null) {
			return;
		}

		// The requested count is drained across matching rows; with a row {7, 3}, consumeItem(7,
		// 5) empties the row and the remaining 2 are dropped.
		for (short i = 0; count > 0 && i < itemBag.length; i++) {
			if (itemBag[i][0] == id) {
				if (itemBag[i][1] >= count) {
					itemBag[i][1] -= count;

					count = 0;
				} else {
					count -= itemBag[i][1];

					itemBag[i][1] = 0;
				}
			}
		}

		// Walks backward so removing a row never shifts a row not yet visited; any row at zero or
		// below is removed, whatever its id.
		for (int i = itemBag.length - 1; i >= 0; i--) {
			if (itemBag[i][1] <= 0) {
				itemBag = TextUtil.removeRowAt(itemBag, i);
			}
		}
	}

	public static void removeItemEntry(int id) {
		// Removes only the first row with the id, regardless of its count.
		for (short i = 0; i < itemBag.length; i++) {
			if (itemBag[i][0] == id) {
				itemBag = TextUtil.removeRowAt(itemBag, i);

				break;
			}
		}
	}

	public static void consumeStuff(int id, int count) {
		if (stuffBag == null) {
			return;
		}

		// Same draining rule as consumeItem, applied to materials.
		for (short i = 0; count > 0 && i < stuffBag.length; i++) {
			if (stuffBag[i][0] == id) {
				if (stuffBag[i][1] >= count) {
					stuffBag[i][1] -= count;

					count = 0;
				} else {
					count -= stuffBag[i][1];

					stuffBag[i][1] = 0;
				}
			}
		}

		// Backward pass for the same reason as in consumeItem.
		for (int i = stuffBag.length - 1; i >= 0; i--) {
			if (stuffBag[i][1] <= 0) {
				stuffBag = TextUtil.removeRowAt(stuffBag, i);
			}
		}
	}

	public static void removeStuffEntry(int id) {
		for (short i = 0; i < stuffBag.length; i++) {
			if (stuffBag[i][0] == id) {
				stuffBag = TextUtil.removeRowAt(stuffBag, i);

				break;
			}
		}
	}

	/**
	 * 装备背包加入新装备
	 * 
	 * @param id
	 * @param level
	 * @return 新装备，id 不存在时为 null
	 */
	public static Equipment addEquip(int id, int level) {
		// Makes sure the equipment table is loaded before the id lookup.
		Equipment.loadData();
		Equipment e;

		short eIndex;

		eIndex = Equipment.findItemIndex(id);

		// An id unknown to the equipment table adds nothing and returns null.
		if (eIndex >= 0) {
			if (equipBag == null) {
				equipBag = new Equipment[7][];
			}

			e = new Equipment(id, level);

			// Slot numbers are 1-based, so an item whose slot value is 3 goes into equipBag[2];
			// appendEquip returns a new array that must be stored back.
			equipBag[Equipment.slots[eIndex] - 1] = appendEquip(
					equipBag[Equipment.slots[eIndex] - 1], e);

			return e;
		}

		return null;
	}

	public static boolean isInTeam(Widget r) {
		// Compares references, so only the very objects held in roles count as members.
		for (byte i = 0; roles != null && i < roles.length; i++) {
			if (r == roles[i]) {
				return true;
			}
		}

		return false;
	}

	private static void healHp(Unit p, int amount) {
		// Units without loaded stats cannot be healed.
		if (!p.statsReady) {
			return;
		}

		int step = amount + (0 / 100);

		// The heal is clamped to getLife afterward: with life cap 100, current 90 and amount 30,
		// life ends at 100 while the message still reports +30.
		p.stats[3] += step;

		int max = p.getLife();

		if (p.stats[3] > max) {
			p.stats[3] = max;
		}

		// The message is shown only when a scene is active and no popup covers it.
		if (GameCanvas.game.scene != null
				&& GameCanvas.game.scene.popup == null) {
			GameCanvas.game.showMessage(Unit.statNames[0] + "+" + step, true);
		}
	}

	private static void healMp(Unit p, int amount) {
		if (!p.statsReady) {
			return;
		}

		int step = amount + (0 / 100);

		// Same as healHp but on spirit, stats[5], clamped to getSpirit.
		p.stats[5] += step;

		int max = p.getSpirit();

		if (p.stats[5] > max) {
			p.stats[5] = max;
		}

		if (GameCanvas.game.scene != null
				&& GameCanvas.game.scene.popup == null) {
			GameCanvas.game.showMessage(Unit.statNames[1] + "+" + step, true);
		}
	}

	public static void loadItemTables() {

		String s;

		String itemRows[][];

		// Guarded by itemNameList; every other item array is appended row by row, so index i is
		// row i of item.txt.
		if (itemNameList == null) {
			s = TextUtil.loadTextFile("/bin/item.txt");

			// Columns: 0 id, 1 name, 2 icon info, 3 type, 4 effects, 5 usable, 6 target, 7 battle,
			// 8 consumable, 9 buy price, 10 sell price, 11 description.
			itemRows = TextUtil.parseTable(s, "item:", "end", null, "\t");

			itemDefaultAni = TextUtil.extractSection(s, "itemDefaultAni:",
					"itemDefaultAniEnd");

			// Sized up front rather than appended, so items without effects keep a null slot at
			// their own index.
			itemEffects = new int[itemRows.length][][];

			for (short i = 0; itemRows != null && i < itemRows.length; i++) {
				itemIdList = TextUtil.appendShort(itemIdList, TextUtil
						.parseShort(itemRows[i][0]));

				itemNameList = TextUtil.appendString(itemNameList,
						itemRows[i][1]);

				// Icon info is parsed only when GameConfig.pansShowType is above 1; otherwise
				// itemIconInfo stays null.
				if (GameConfig.pansShowType > 1) {
					itemIconInfo = TextUtil.appendByteRow(itemIconInfo,
							TextUtil.splitBytes(itemRows[i][2], ","));
				}

				itemTypes = TextUtil.appendByte(itemTypes, TextUtil
						.parseByte(itemRows[i][3]));

				if (!itemRows[i][4].equals("0")) {
					itemEffects[i] = TextUtil
							.parseIntGrid(itemRows[i][4], "|", ",");
				}

				itemUsable = TextUtil.appendByte(itemUsable, TextUtil
						.parseByte(itemRows[i][5]));

				itemTargets = TextUtil.appendByte(itemTargets, TextUtil
						.parseByte(itemRows[i][6]));

				itemBattle = TextUtil.appendByte(itemBattle, TextUtil
						.parseByte(itemRows[i][7]));

				itemConsumable = TextUtil.appendByte(itemConsumable, TextUtil
						.parseByte(itemRows[i][8]));

				itemBuyPrices = TextUtil.appendShort(itemBuyPrices, TextUtil
						.parseShort(itemRows[i][9]));

				itemSellPrices = TextUtil.appendShort(itemSellPrices, TextUtil
						.parseShort(itemRows[i][10]));

				itemDescs = TextUtil.appendString(itemDescs, itemRows[i][11]);
			}
		}
	}

	public static void loadMatTables() {
		String s;

		String matRows[][];

		// Columns: 0 id, 1 name, 2 icon info, 3 type, 4 buy price, 5 sell price, 6 description,
		// all appended so index i is row i.
		if (matNames == null) {
			s = TextUtil.loadTextFile("/bin/mat.txt");

			matRows = TextUtil.parseTable(s, "mat:", "end", null, "\t");

			if (matRows != null) {
				for (short i = 0; i < matRows.length; i++) {
					matIds = TextUtil.appendShort(matIds, TextUtil
							.parseShort(matRows[i][0]));

					matNames = TextUtil.appendString(matNames, matRows[i][1]);

					matIconInfo = TextUtil.appendByteRow(matIconInfo, TextUtil
							.splitBytes(matRows[i][2], ","));

					matTypes = TextUtil.appendByte(matTypes, TextUtil
							.parseByte(matRows[i][3]));

					matBuyPrices = TextUtil.appendShort(matBuyPrices, TextUtil
							.parseShort(matRows[i][4]));

					matSellPrices = TextUtil.appendShort(matSellPrices, TextUtil
							.parseShort(matRows[i][5]));

					matDescs = TextUtil.appendString(matDescs, matRows[i][6]);
				}
			}
		}
	}

	public static String getMaterialDesc(int id) {
		short index;
		// Returns an empty string for an unknown id.
		String itemInfo = "";

		index = indexOfMat(id);

		if (index >= 0) {
			itemInfo = matDescs[index];
		}

		return itemInfo;
	}

	public static short indexOfItem(int id) {
		short index = -1;

		// Stops at the first match; ids of zero or below, or an unloaded table, give -1.
		for (int i = 0; id > 0 && itemIdList != null
				&& i < itemIdList.length; i++) {
			if (itemIdList[i] == id) {
				index = (short) i;

				break;
			}
		}

		return index;
	}

	public static short indexOfMat(int id) {
		short index = -1;

		// Same lookup as indexOfItem over the material ids.
		for (short i = 0; id > 0 && matIds != null && i < matIds.length; i++) {
			if (matIds[i] == id) {
				index = i;
				break;
			}
		}
		return index;
	}

	public static String checkItemUse(Unit[] p, int id) {
		// Returns a refusal message, or null when the use may go ahead.
		loadItemTables();

		short count = countItemInBag(id);

		short index = indexOfItem(id);

		// Picks one effect row at random: with three rows, Math.abs(nextInt()) % 3 selects row 0,
		// 1 or 2; items without effects use 0.
		byte b = (byte) (index < 0 || itemEffects[index] == null ? 0 : Math.abs(GameCanvas.random.nextInt())
				% itemEffects[index].length);

		// Only items flagged usable and usable in battle are checked, and only against the first
		// target: revive (effect 4) needs a dead target, every other effect a living one.
		if (index >= 0 && count > 0 && itemEffects[index] != null) {
			if (itemBattle[index] == 1 && itemUsable[index] == 1
					&& p[0].statsReady) {
				if (itemEffects[index][b][0] == 4) {
					if (p[0].stats[3] > 0) {
						return "抱歉，活人不可用该道具";
					}
				} else {
					if (p[0].stats[3] <= 0) {
						return "抱歉，死亡者不可用该道具";
					}
				}
			}
		}

		return null;
	}

	/**
	 * 使用道具
	 * 
	 * @param p
	 * @param id
	 */
	public static void useItem(Unit[] p, int id) {
		// The random row chosen below applies to every target in this call.
		loadItemTables();

		short count = countItemInBag(id), index = indexOfItem(id);

		byte b = (byte) (index < 0 || itemEffects[index] == null ? 0 : Math.abs(GameCanvas.random.nextInt())
				% itemEffects[index].length);

		if (index >= 0 && count > 0 && itemEffects[index] != null) {
			byte effect = (byte) itemEffects[index][b][0];

			// Targets without loaded stats are skipped; a refused target returns at once, after
			// earlier targets were already affected and before syncing or consuming the item.
			for (byte i = 0; i < p.length; i++) {
				if (p[i].statsReady) {
					if (effect == 1) {// 恢复HP
						if (p[i].stats[3] <= 0) {
							GameCanvas.game.showMessage("道具使用无效，死亡者不可用该道具",
									true, false, 110);

							return;
						}

						int step = itemEffects[index][b][1];

						healHp(p[i], step);
					} else if (effect == 2) {// 恢复MP
						if (p[i].stats[3] <= 0) {
							GameCanvas.game.showMessage("道具使用无效，死亡者不可用该道具",
									true, false, 110);

							return;
						}

						int step = itemEffects[index][b][1];

						healMp(p[i], step);
					} else if (effect == 3) {// 恢复HP和MP
						if (p[i].stats[3] <= 0) {
							GameCanvas.game.showMessage("道具使用无效，死亡者不可用该道具",
									true, false, 110);

							return;
						}

						int stepA = itemEffects[index][b][1], stepB = itemEffects[index][b][2];

						healHp(p[i], stepA);

						healMp(p[i], stepB);

					} else if (effect == 4) {// 复活
						if (p[i].stats[3] > 0) {
							GameCanvas.game.showMessage("道具使用无效，活人不可用该道具",
									true, false, 110);

							return;
						}

						// Revive sets life to a percentage of the cap: cap 200 with parameter 50
						// gives 100.
						p[i].stats[3] = p[i].getLife()
								* itemEffects[index][b][1] / 100;

						int max = p[i].getLife();

						// 血量不超过上限
						if (p[i].stats[3] > max) {
							p[i].stats[3] = max;
						}

						GameCanvas.game.showMessage("人物复活", true);
					} else if (effect == 6) {
						if (p[i].stats[3] <= 0) {
							return;
						}

						int point = itemEffects[index][b][1];

						// Effect 6 adds the parameter to stats[27], the points pool named by
						// Unit.statNames[11].
						p[i].stats[27] += point;

						GameCanvas.game.showMessage(
								"加" + Unit.statNames[11] + point, true);
					} else if (effect == 8) {// 洗天赋
						if (p[i].stats[3] <= 0) {
							return;
						}

						// Effect 8 refunds talent points as level times upgradeCost summed over
						// talents: levels 2 and 3 at cost 1 return 5 points, and every talent
						// drops to level 0.
						int point = 0;

						for (byte j = 0; p[i].talents != null
								&& j < p[i].talents.length; j++) {
							if (p[i].talents[j] != null) {
								point += p[i].talents[j].level
										* p[i].talents[j].upgradeCost;

								p[i].talents[j].level = 0;

							}
						}

						p[i].stats[27] += point;

						GameCanvas.game.showMessage("洗天赋成功，获得" + point + "点"
								+ Unit.statNames[11], true, false, 110);
					} else if (effect == 10) {
						if (p[i].stats[3] <= 0) {
							return;
						}

						int step = itemEffects[index][b][1];

						// Effects 10 to 13 add a signed parameter to stats 19 to 22; the message
						// shows 加 or 减 with the absolute value, so -5 reads as 减 5.
						p[i].stats[19] += step;

						String sign;

						if (step > 0) {
							sign = "加";
						} else {
							sign = "减";

							step = -step;
						}

						GameCanvas.game.showMessage(sign + Unit.statNames[7]
								+ step, true);
					} else if (effect == 11) {
						if (p[i].stats[3] <= 0) {
							return;
						}

						int step = itemEffects[index][b][1];

						p[i].stats[20] += step;

						String sign;

						if (step > 0) {
							sign = "加";
						} else {
							sign = "减";

							step = -step;
						}

						GameCanvas.game.showMessage(sign + Unit.statNames[8]
								+ step, true);
					} else if (effect == 12) {
						if (p[i].stats[3] <= 0) {
							return;
						}

						int step = itemEffects[index][b][1];

						p[i].stats[21] += step;

						String sign;

						if (step > 0) {
							sign = "加";
						} else {
							sign = "减";

							step = -step;
						}

						GameCanvas.game.showMessage(sign + Unit.statNames[9]
								+ step, true);
					} else if (effect == 13) {
						if (p[i].stats[3] <= 0) {
							return;
						}

						int step = itemEffects[index][b][1];

						p[i].stats[22] += step;

						String sign;

						if (step > 0) {
							sign = "加";
						} else {
							sign = "减";

							step = -step;
						}

						GameCanvas.game.showMessage(sign + Unit.statNames[10]
								+ step, true);
					}
				}
			}

			// Synced once after all targets, so the cache holds the new values.
			syncTeamStats(p);

			// One item is removed only when the consumable flag is 1.
			if (itemConsumable[index] == 1) {
				consumeItem(id, 1);
			}
		}
	}

	public static short countItemInBag(int id) {
		short count = 0;

		// Sums every row with the id, so duplicate rows still count together.
		for (short i = 0; itemBag != null && i < itemBag.length; i++) {
			if (itemBag[i] != null && itemBag[i][0] == id) {
				count += itemBag[i][1];
			}
		}

		return count;
	}

	public static int countEquipOf(int id) {
		int count = 0;

		// Counts bag entries by itemId across all seven categories.
		for (int i = 0; equipBag != null && i < equipBag.length; i++) {
			for (int j = 0; equipBag[i] != null && j < equipBag[i].length; j++) {
				if (equipBag[i][j] != null && equipBag[i][j].itemId == id) {
					count++;
				}
			}
		}

		return count;
	}

	public static short countStuff(int id) {
		short count = 0;

		for (short i = 0; stuffBag != null && i < stuffBag.length; i++) {
			if (stuffBag[i] != null && stuffBag[i][0] == id) {
				count += stuffBag[i][1];
			}
		}

		return count;
	}

	public static Unit[] getActiveMembers() {
		Vector members = new Vector();

		Unit[] result = null;

		// Only the first three roles are considered, and only those with loaded stats.
		for (byte i = 0; i < 3 && i < roles.length; i++) {
			if (roles[i].statsReady) {
				members.addElement(roles[i]);
			}
		}

		// With no such member the result is null, not an empty array.
		if (members.size() > 0) {
			result = new Unit[members.size()];

			members.copyInto(result);
		}

		return result;
	}

	public static void markEventDone(int id) {
		// Ids of zero or below and ids already present are ignored.
		if (id > 0 && !TextUtil.containsInt(doneEvents, id)) {
			doneEvents = TextUtil.appendInt(doneEvents, id);
		}
	}

	public static void unmarkEventDone(int id) {
		if (id > 0 && TextUtil.containsInt(doneEvents, id)) {
			doneEvents = TextUtil.removeInt(doneEvents, id);
		}
	}

	public static boolean isEventDone(int id) {
		// Any id not in the list, including a negative one, is reported as not done.
		if (TextUtil.containsInt(doneEvents, id)) {
			return true;
		}

		return false;
	}

	public static Unit createRole(int id, String s) {
		try {
			Unit p = null;
			Sprite sp;
			String actor;
			short index;

			// indexOfRole loads the role tables first, so this works before any other table call;
			// an unknown id returns null.
			index = indexOfRole(id);

			if (index >= 0) {
				actor = roleModels[index];

				// av 格式的人物动画
				if (actor.toLowerCase().endsWith(".av")) {
					sp = new Sprite();

					if (actor != null && actor.indexOf("/") < 0) {
						sp.loadFromPath("/role/" + actor, "/role/pics");
					} else {
						String pack = actor.substring(0,
								actor.lastIndexOf('/') + 1);

						sp.loadFromPath(actor, pack + "pics");
					}

					p = new Unit(sp);
				} else {
					// Other models are single images, with bare names resolved under /role/.
					if (actor != null && actor.indexOf("/") < 0) {
						actor = "/role/" + actor;
					}

					p = new Unit(ResourceCache.loadImage(actor), actor);
				}

				// Identity fields are set before loadRole because loadRole looks the role up by
				// roleId.
				p.setDirection(0);

				p.roleId = (short) id;

				p.name = roleNames[index];

				p.kind = 1;

				loadRole(p, s);
			}

			return p;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static short indexOfRole(int id) {
		// Loads role.txt on demand so callers need no earlier setup.
		loadRoleTables();
		short index = -1;

		for (short i = 0; id > 0 && roleIds != null && i < roleIds.length; i++) {
			if (roleIds[i] == id) {
				index = i;

				break;
			}
		}

		return index;
	}

	public static short indexOfSceneId(int id) {
		// Searches the scene ids from scene.txt, unlike indexOfScene, which searches
		// sceneChange.txt's list.
		short index = -1;

		for (short i = 0; id > 0 && sceneIdList != null
				&& i < sceneIdList.length; i++) {
			if (sceneIdList[i] == id) {
				index = i;

				break;
			}
		}

		return index;
	}

	/**
	 * 加载指定角色；team.txt 中没有该角色时 inParty = false。
	 * 加载队员的基础属性、升级加成、技能、装备和天赋
	 * @param p
	 * @param s
	 */
	public static void loadRole(Unit p, String s) {
		try {
			// A null text makes the method read team.txt itself.
			if (s == null) {
				s = TextUtil.loadTextFile("/bin/team.txt");
			}

			String section = TextUtil.extractSection(s, "role" + p.roleId + ":",
					"role" + p.roleId + "end");

			// Roles without a section in team.txt get no stats and faction 2, and return before
			// the equipment padding below.
			if (section == null) {
				indexOfRole(p.roleId);

				p.statsReady = false;

				p.faction = 2;

				return;
			}

			p.statsReady = true;

			// A cached state wins over team.txt, and its arrays are shared by reference with the
			// unit.
			AnimationData state = findRoleState(p.roleId);

			if (state != null) {
				p.stats = state.stats;

				p.baseStats = state.baseStats;

				p.skills = state.skills;

				p.equipment = state.equipment;

				// Role 1 is faction 1; every other role is faction 2, on both paths.
				if (p.roleId == 1) {
					p.faction = 1;
				} else {
					p.faction = 2;
				}

				p.talents = state.talents;
			} else {
				// 基础属性
				int info[] = TextUtil.parseIntValues(section, "baseInfo:", "end",
						"=");

				p.stats = new int[Unit.maxCount];

				System.arraycopy(info, 0, p.stats, 0, info.length);

				// 升级时增加的属性
				int growth[] = TextUtil.parseIntValues(section, "lvUPAdd:", "end",
						"=");

				if (growth != null) {
					p.baseStats = new int[Unit.columnCount];

					System.arraycopy(growth, 0, p.baseStats, 0, growth.length);
				}

				setSkills(p, TextUtil.getShortArray(section, "skill"));

				// Equipment ids and enhance ranks come from two parallel lists, and createEquips
				// returns null when their lengths differ.
				p.equipment = createEquips(TextUtil.parseShortValues(section,
						"equip:", "end", "="), TextUtil.parseByteValues(section,
						"equipRank:", "end", "="));

				if (p.roleId == 1) {
					p.faction = 1;
				} else {
					p.faction = 2;
				}

				Bone.load();

				if (Bone.boneDefs != null) {
					// Each role gets twelve talents from a block of twelve definitions starting at
					// 12 * (roleId - 1), so role 2 uses definitions 12 to 23.
					p.talents = new Bone[12];

					for (int i = 0; i < 12; i++) {
						p.talents[i] = new Bone(Bone.boneDefs[i + 12
								* (p.roleId - 1)]);

						p.talents[i].init();
					}
				}
			}

			// Equipment is padded to seven slots so slot indexes can be used directly.
			if (p.equipment == null) {
				p.equipment = new Equipment[7];
			} else {
				if (p.equipment.length < 7) {
					Equipment[] arr = new Equipment[7];

					System.arraycopy(p.equipment, 0, arr, 0,
							p.equipment.length);

					p.equipment = null;

					p.equipment = arr;
				}
			}

			indexOfRole(p.roleId);

			// Records the role in roleStates, creating the cache entry on first load.
			syncTeamStats(new Unit[] { p });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void loadRoleById(int id, String text) {
		// A null unit from createRole is ignored by addTeamMember.
		Unit r = createRole(id, text);

		addTeamMember(r, text);
	}

	public static void addTeamMember(Unit p, String s) {
		if (p == null) {
			return;
		}

		try {
			boolean has = false;

			// A role id already in the team is not appended again, but the unit is still
			// initialized and reattached below.
			for (byte i = 0; roles != null && i < roles.length; i++) {
				if (roles[i].roleId == p.roleId) {
					has = true;

					break;
				}
			}

			if (!has) {
				if (roles == null) {
					roles = new Unit[1];
				} else {
					Unit[] arr = new Unit[roles.length + 1];

					System.arraycopy(roles, 0, arr, 0, roles.length);

					roles = arr;
				}

				roles[roles.length - 1] = p;
			}

			// Stats are loaded only when the unit arrived without them.
			if (p.stats == null) {
				loadRole(p, s);
			}

			p.init();

			p.dirty = false;

			p.aiType = Unit.AI_FOLLOW;

			// The leader's trail is created on the first join and reset on later ones, and
			// followers are then placed on it.
			if (roles[0].trail == null) {
				roles[0].initTrail();
			} else {
				roles[0].resetTrail();
			}

			refreshTeamFollowers();

			// 加入队伍顺序
			if (!TextUtil.containsByte(teamOrder, p.roleId)) {
				teamOrder = TextUtil.appendByte(teamOrder, p.roleId);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void removeTeamMember(short id) {
		for (byte i = 0; i < roles.length; i++) {
			if (roles[i].roleId == id) {
				// The member's state is cached first so it survives leaving the team and can be
				// saved.
				syncTeamStats(new Unit[] { roles[i] });

				Unit p = roles[i];

				boolean done = false;

				for (byte j = 0; roles != null && j < roles.length; j++) {
					if (done) {
						if (j < roles.length - 1) {
							roles[j] = roles[j + 1];
						} else {
							roles[j] = null;
						}
					} else if (roles[j] == p) {
						if (j < roles.length - 1) {
							roles[j] = roles[j + 1];

							done = true;
						}
					}
				}

				Unit[] arr = new Unit[roles.length - 1];

				System.arraycopy(roles, 0, arr, 0, roles.length - 1);

				roles = arr;

				// The new leader's trail is reset after the removal.
				roles[0].resetTrail();

				// Removes the first occurrence of the role id from teamOrder.
				for (byte j = 0; j < teamOrder.length; j++) {
					if (teamOrder[j] == p.roleId) {
						teamOrder = TextUtil.removeByteAt(teamOrder, j);

						break;
					}
				}

				break;
			}
		}
	}

	public static void refreshTeamFollowers() {
		// Follower k takes row k * followSpacing of the leader's trail: with spacing 13, the
		// second role reads row 13 and the third row 26, so the trail needs that many rows.
		int index = 0;

		short[][] path = roles[0].trail;

		for (byte i = 0; path != null && roles != null && i < roles.length; i++) {
			if (i != 0) {
				roles[i].positionX = path[(index + 1) * followSpacing][0];
				roles[i].positionY = path[(index + 1) * followSpacing][1];
				roles[i].setDirection(path[(index + 1) * followSpacing][2]);

				if (GameCanvas.game != null
						&& GameCanvas.game.frameCount % stepRate == 0) {
					roles[i].nextFrame(true);
				}

				index++;

			}
		}
	}

	public static void resetGame() {
		// Releases the module caches first, then nulls the global fields so every loader reads its
		// files again on the next game.
		Badge.reset();

		Equipment.clearData();

		Task.reset();

		Skill.reset();

		Bone.clearData();

		UiRenderer.resetScrolls();

		UiRenderer.releaseDigitImages();

		UiRenderer.scrollBarImage = null;

		UiRenderer.yesNoImage = null;

		GameCanvas.game.scene.release();

		GameScreen.clearImages();

		GameData.openDoors = null;

		GameData.defaultPosition = null;

		GameData.sceneArrival = null;

		GameData.roleAttrD = null;

		GameData.openGroupValues = null;

		GameData.defeatedTowers = null;

		GameData.roleAttrC = null;

		GameData.openedChests = null;

		GameData.strongEnemies = null;

		GameData.doneEvents = null;

		GameData.teamOrder = null;

		// The leader's visibility, lock and pass-through flags are restored before roles is
		// dropped.
		GameData.roles[0].visible = true;

		GameData.roles[0].locked = false;

		GameData.roles[0].passThrough = false;

		GameData.roles = null;

		GameData.stuffBag = null;

		GameData.roleSequences = null;

		GameData.itemBag = null;

		GameData.money = 0;

		GameData.roleStates = null;

		GameData.tasks = null;

		GameData.equipBag = null;

		GameData.defaultAutoEvent = 0;

		GameData.defaultChapter = 0;

		GameData.autoEventId = 0;

		GameData.matSellPrices = null;

		GameData.matBuyPrices = null;

		GameData.itemSellPrices = null;

		GameData.itemBuyPrices = null;

		GameData.itemIdList = null;

		GameData.roleIds = null;

		GameData.sceneIds = null;

		GameData.sceneIdList = null;

		GameData.musicNames = null;

		GameData.tipTexts = null;

		GameData.matDescs = null;

		GameData.matNames = null;

		GameData.itemDescs = null;

		GameData.itemNameList = null;

		GameData.roleIcons = null;

		GameData.roleModels = null;

		GameData.roleNames = null;

		GameData.sceneEventFiles = null;

		GameData.sceneMapFiles = null;

		GameData.sceneNameList = null;

		GameData.sceneMapTypes = null;

		GameData.itemConsumable = null;

		GameData.itemBattle = null;

		GameData.itemTargets = null;

		GameData.itemUsable = null;

		GameData.itemTypes = null;

		GameData.sceneMusic = null;

		GameData.sceneBattleMaps = null;

		GameData.sceneViewModes = null;

		GameData.roleSequences = null;

		GameData.sceneLinks = null;

		GameData.itemEffects = null;

		GameData.scenePositions = null;

		GameData.sceneConnects = null;

		GameData.battleMaps = null;

		GameData.emotionTexts = null;

		GameData.roleOverrides = null;

		GameData.matIconInfo = null;

		GameData.itemIconInfo = null;

		GameData.itemDefaultAni = null;

		GameData.battleEvents = null;

		GameData.headImage = null;

		GameData.chitPreviewColors = null;

		// The three chit sizes go to 10, not their initial 25, 20 and 20.
		GameData.chitPadding = 10;

		GameData.chitHeightBase = 10;

		GameData.chitWidthBase = 10;

		UiRenderer.tintImage = null;

		// The resource cache is cleared only when GameConfig.noCacheUsed is set.
		if (GameConfig.noCacheUsed) {
			ResourceCache.clearAll();
		}

		ResourcePack.clearCache();
	}

	public static void computeFollowSpacing(byte step) {
		// Spacing is followDistance divided by step, rounded up: 26 over 4 is 6 remainder 2,
		// giving 7, while 26 over 2 gives exactly 13; step must not be zero.
		byte count = (byte) (followDistance / step);

		byte mod = (byte) (followDistance % step);

		if (mod > 0) {
			followSpacing = (byte) (count + 1);
		} else {
			followSpacing = count;
		}
	}

	/**
	 * 缓存队员属性到对应的 roleStates
	 * @param t
	 */
	public static void syncTeamStats(Unit[] t) {
		boolean found = false;

		for (byte i = 0; t != null && i < t.length; i++) {
			if (t[i].statsReady) {
				found = false;

				// An existing cache entry gets life and spirit clamped to their caps and then
				// takes the unit's arrays by reference.
				for (byte j = 0; roleStates != null && j < roleStates.length; j++) {
					if (roleStates[j].roleId == t[i].roleId) {
						found = true;

						// 已缓存该队员
						if (t[i].stats[3] > t[i].getLife()) {
							t[i].stats[3] = t[i].getLife();
						}

						if (t[i].stats[5] > t[i].getSpirit()) {
							t[i].stats[5] = t[i].getSpirit();
						}

						roleStates[j].stats = t[i].stats;

						roleStates[j].baseStats = t[i].baseStats;

						roleStates[j].skills = t[i].skills;

						roleStates[j].equipment = t[i].equipment;

						roleStates[j].talents = t[i].talents;

						break;
					}
				}

				if (!found) {
					// A new entry is made only for positive role ids and also records position and
					// direction, which existing entries do not update here.
					if (t[i].roleId > 0) {
						if (roleStates == null) {
							roleStates = new AnimationData[1];
						} else {
							AnimationData[] arr = new AnimationData[roleStates.length + 1];

							System.arraycopy(roleStates, 0, arr, 0,
									roleStates.length);

							roleStates = arr;
						}

						roleStates[roleStates.length - 1] = new AnimationData();

						roleStates[roleStates.length - 1].roleId = t[i].roleId;

						if (t[i].stats[3] > t[i].getLife()) {
							t[i].stats[3] = t[i].getLife();
						}

						if (t[i].stats[5] > t[i].getSpirit()) {
							t[i].stats[5] = t[i].getSpirit();
						}

						roleStates[roleStates.length - 1].stats = t[i].stats;

						roleStates[roleStates.length - 1].baseStats = t[i].baseStats;

						roleStates[roleStates.length - 1].skills = t[i].skills;

						roleStates[roleStates.length - 1].equipment = t[i].equipment;

						roleStates[roleStates.length - 1].talents = t[i].talents;

						roleStates[roleStates.length - 1].positionX = t[i].positionX;

						roleStates[roleStates.length - 1].positionY = t[i].positionY;

						roleStates[roleStates.length - 1].direction = t[i].direction;
					}
				}
			}
		}
	}

	public static void applyRoleStates(AnimationData[] states) {
		// Copies cached arrays onto matching members that have loaded stats, first match per
		// state.
		for (byte i = 0; states != null && i < states.length; i++) {
			for (byte j = 0; roles != null && j < roles.length; j++) {
				if (roles[j].roleId == states[i].roleId
						&& roles[j].statsReady) {
					roles[j].stats = states[i].stats;

					roles[j].baseStats = states[i].baseStats;

					roles[j].skills = states[i].skills;

					roles[j].equipment = states[i].equipment;

					roles[j].talents = states[i].talents;

					break;
				}
			}
		}
	}

	public static AnimationData findRoleState(int roleId) {
		// Returns null when nothing matches, which makes loadRole build the role from team.txt.
		for (byte i = 0; roleStates != null && i < roleStates.length; i++) {
			if (roleStates[i] != null && roleStates[i].roleId == roleId) {
				return roleStates[i];
			}
		}

		return null;
	}

	public static boolean hasEquipOrItem(int roleId, int item, byte checkScope) {
		// checkScope 0 checks both places, 2 only the bag, 1 only the items equipped on the role
		// roleId.
		if (checkScope == 2 || checkScope == 0) {
			for (int i = 0; equipBag != null && i < equipBag.length; i++) {
				for (int j = 0; equipBag[i] != null && j < equipBag[i].length; j++) {
					if (equipBag[i][j].itemId == item) {
						return true;
					}
				}
			}
		}

		if (checkScope == 1 || checkScope == 0) {
			for (int i = 0; roles != null && i < roles.length; i++) {
				if (roles[i] != null && roles[i].roleId == roleId
						&& roles[i].equipment != null) {
					Equipment[] equips = roles[i].equipment;

					for (short j = 0; equips != null && j < equips.length; j++) {
						if (equips[j] != null && equips[j].itemId == item) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	public static short indexOfSkill(Skill[] skills, int id) {
		for (short i = 0; skills != null && i < skills.length; i++) {
			// Null entries are skipped; the first match wins.
			if (skills[i] != null && skills[i].skillId == id) {
				return i;
			}
		}

		return -1;
	}

	public static boolean isBadgeActive(int id, byte type) {
		boolean active = false;

		// The parameter id is matched against ownerId and type against the badge id, and the badge
		// must be owned.
		if (battleEvents != null) {
			byte count = (byte) battleEvents.length;

			for (byte i = 0; i < count; i++) {
				if (battleEvents[i] != null && battleEvents[i].id == type
						&& battleEvents[i].owned
						&& battleEvents[i].ownerId == id) {
					active = true;
				}
			}
		}

		return active;
	}

	public static Equipment findEquipById(int id) {
		// Matches on serial, not itemId, so it finds one specific piece.
		for (int i = 0; equipBag != null && i < equipBag.length; i++) {
			for (int j = 0; equipBag[i] != null && j < equipBag[i].length; j++) {
				if (equipBag[i][j] != null && equipBag[i][j].serial == id) {
					return equipBag[i][j];
				}
			}
		}

		return null;
	}

	public static short countAllEquips() {
		short count = 0;

		// Counts entries in every category, including any null entries.
		for (int i = 0; equipBag != null && i < equipBag.length; i++) {
			if (equipBag[i] != null) {
				count += equipBag[i].length;
			}
		}

		return count;
	}

	public static short countNonTypeFourItems() {
		short count = 0;

		short index;

		for (short i = 0; itemBag != null && i < itemBag.length; i++) {
			// Counts bag rows whose item type is not 4; ids missing from the item table are not
			// counted.
			index = indexOfItem(itemBag[i][0]);

			if (index >= 0) {
				if (itemTypes[index] != 4) {
					count++;
				}
			}
		}

		return count;
	}

	public static short countStuffSlots() {
		short count = 0;

		// Counts rows, not quantities.
		if (stuffBag != null) {
			count += stuffBag.length;
		}

		return count;
	}

	private static void setSkills(Unit p, short[] skillIds) {
		// A null id list leaves the unit's skills unchanged.
		if (skillIds != null) {
			p.skills = new Skill[skillIds.length];

			for (byte i = 0; i < skillIds.length; i++) {
				p.skills[i] = new Skill(skillIds[i]);
			}
		}
	}

	public static Equipment[] createEquips(short[] ids, byte[] enhanceLevels) {
		// Returns null when ids are missing or the two lists differ in length; ids of zero or
		// below, or unknown ids, leave null slots so positions keep their meaning.
		if (ids == null) {
			return null;
		}

		if (ids.length != enhanceLevels.length) {
			return null;
		}

		Equipment[] result = new Equipment[ids.length];

		short index;

		for (int i = 0; i < ids.length; i++) {
			index = Equipment.findItemIndex(ids[i]);

			if (ids[i] > 0 && index >= 0) {
				result[i] = new Equipment(ids[i], enhanceLevels[i]);
			}
		}

		return result;
	}

	private static Equipment[][] createEquipGrid(short[][] ids) {
		if (ids == null) {
			return null;
		}

		// Builds one row per input row, each equipment at enhance level 0, with unknown ids left
		// as null entries.
		Equipment[][] result = new Equipment[(byte) ids.length][];

		short index;

		for (int i = 0; i < result.length; i++) {
			if (ids[i] != null) {
				result[i] = new Equipment[(byte) ids[i].length];

				for (int j = 0; j < result[i].length; j++) {
					index = Equipment.findItemIndex(ids[i][j]);

					if (index >= 0) {
						result[i][j] = new Equipment(ids[i][j], 0);
					}
				}
			}
		}

		return result;
	}

	public static Equipment[] appendEquip(Equipment[] slot, Equipment p) {
		// Returns a new array with p at the end; callers must store the result.
		if (slot == null) {
			slot = new Equipment[1];

			slot[0] = p;
		} else {
			Equipment[] arr = new Equipment[slot.length + 1];

			System.arraycopy(slot, 0, arr, 0, slot.length);

			slot = arr;

			slot[slot.length - 1] = p;
		}

		return slot;
	}

	public static Equipment[] removeEquipAt(Equipment[] slot, int index) {
		// A null or single-element array yields null; otherwise [a, b, c] with index 1 becomes [a,
		// c], and the given array is shifted in place along the way.
		if (slot == null || slot.length == 1) {
			return null;
		}

		for (int i = index; i < slot.length - 1; i++) {
			slot[i] = slot[i + 1];
		}

		Equipment[] arr = new Equipment[slot.length - 1];

		System.arraycopy(slot, 0, arr, 0, slot.length - 1);

		slot = arr;

		return slot;
	}

	/**
	 * 初始化 P2_sms_Chit1 ...
	 * @param count
	 */
	public static void initChitNames(int count) {
		// Three slots give names ending in 1, 2 and 3; a count of zero or below keeps the previous
		// names.
		if (count > 0) {
			chitNames = new String[count];

			for (byte i = 0; i < chitNames.length; i++) {
				chitNames[i] = "P2_sms_Chit" + (i + 1);
			}
		}
	}

	/**
	 * 读取所有存档的概要
	 */
	public static void loadChitData() {
		// Needs initChitNames first; allocates the time and preview arrays before loadChitRecord
		// fills them.
		chitInfo = new String[chitNames.length][];

		chitTimes = new long[chitNames.length];

		chitPreviewColors = new int[chitNames.length][];

		for (byte i = 0; i < chitNames.length; i++) {
			chitInfo[i] = loadChitRecord(i);
		}
	}

	public static void drawChitSlots(Graphics g, int index, int x, int y,
			int width) {
		// Row height is the larger of the preview height and three text lines, plus 8: with
		// lineHeight 16, max(64, 48) + 8 gives 72.
		short textHeight = (short) (TextUtil.lineHeight * 3);

		int rowHeight = (chitPreviewHeight > textHeight ? chitPreviewHeight : textHeight) + 8;

		int delta;

		// Leftover screen height below y, after one title line of lineHeight + 6, is spread evenly
		// as extra gap per row, never below zero.
		if ((delta = (GameCanvas.game.screenHeight - y
				- (TextUtil.lineHeight + 6) - chitNames.length * rowHeight)
				/ chitNames.length) < 0) {
			delta = 0;
		}

		short rowY = (short) y;

		for (byte i = 0; i < chitNames.length; i++) {
			if (GameConfig.debug) {
				g.setColor(0xFF0000);

				g.drawRect(x, rowY, width, rowHeight);
			}

			// The clip is saved here and restored after the text is drawn inside a narrower clip.
			int cx = g.getClipX();

			int cy = g.getClipY();

			int cw = g.getClipWidth();

			int ch = g.getClipHeight();

			if (i + 1 != chitNames.length) {
				GameScreen.drawDivider(g, x, rowY + rowHeight,
						GameCanvas.game.screenWidth - x * 2);
			}

			// The preview is centered vertically in the row and framed in white.
			if (chitPreviewColors != null && chitPreviewColors[i] != null) {
				int dy = (rowHeight - chitPreviewHeight) >> 1;

				g.drawRGB(chitPreviewColors[i], 0, chitPreviewWidth, x, rowY + dy,
						chitPreviewWidth, chitPreviewHeight, true);

				g.setColor(0xFFFFFF);

				g.drawRect(x, rowY + dy, chitPreviewWidth - 1,
						chitPreviewHeight - 1);
			}

			int textX = x + chitPreviewWidth + 3;

			int textY = rowY + (rowHeight - textHeight) / 2;

			int w = x + width - textX;

			// Text is clipped to the area right of the preview so scrolled text cannot draw over
			// it.
			g.setClip(textX, rowY, w, rowHeight);

			String time = "时间：";

			if (chitTimes != null) {
				time += UiRenderer.formatDuration(chitTimes[i]);
			}

			if (index == i) {
				g.setColor(0xFF0000);
			} else {
				g.setColor(0x373737);
			}

			String name = "记录" + (i + 1) + "：";

			// Only the selected row is offset by chitScrollX; the other rows draw at rest.
			g.drawString(name, textX + (index == i ? chitScrollX : 0), textY,
					Graphics.LEFT | Graphics.TOP);

			if (chitInfo != null && chitInfo[i] != null) {
				g.drawString(
						chitInfo[i][1] + " " + chitInfo[i][2],
						textX
								+ TextUtil.font.stringWidth(name)
								+ (index == i ? chitScrollX : 0), textY,
						Graphics.LEFT | Graphics.TOP);

				g.drawString(chitInfo[i][0], textX + (index == i ? chitScrollX : 0),
						textY + TextUtil.lineHeight, Graphics.LEFT
								| Graphics.TOP);

				g.drawString(time, textX + (index == i ? chitScrollX : 0), textY
						+ (TextUtil.lineHeight << 1), Graphics.LEFT | Graphics.TOP);
			}

			g.setClip(cx, cy, cw, ch);

			if (index == i) {
				GameScreen.drawSelectionCorners(g, x, rowY, width, rowHeight);

				if (chitInfo != null && chitInfo[i] != null) {
					short textWidth = (short) (TextUtil.font
							.stringWidth(name + chitInfo[i][1] + " "
									+ chitInfo[i][2]));

					short dateWidth = (short) TextUtil.font.stringWidth(chitInfo[i][0]);

					short mostWide = (short) (textWidth > dateWidth ? textWidth : dateWidth);

					short timeWidth = (short) TextUtil.font.stringWidth(time);

					short widest = (short) (timeWidth > mostWide ? timeWidth : mostWide);

					// 文字超出宽度时滚动显示
					if (widest <= w) {
						chitScrollX = 0;
					}

					// When too wide, it waits 50 calls, moves one pixel left per call until the
					// right edge fits, then waits 50 more and snaps back to zero.
					if (chitScrollX + widest > w) {
						if (chitScrollTimer < 50) {
							chitScrollTimer++;
						} else {
							if (--chitScrollX + widest <= w) {
								chitScrollTimer = 0;
							}
						}
					} else {
						if (chitScrollTimer < 50) {
							chitScrollTimer++;
						} else {
							if (chitScrollX < 0) {
								chitScrollX = 0;

								chitScrollTimer = 0;
							}
						}
					}
				} else {
					chitScrollX = 0;
				}
			}

			rowY += rowHeight + delta;
		}
	}

	/**
	 * 读取存档概要：时间、角色名、等级，同时读取游戏时长和截图
	 * @param index
	 * @return 概要，没有存档时为 null
	 */
	private static String[] loadChitRecord(int index) {
		String[] r = null;

		RecordStore rs = null;

		try {
			// Opening without create makes an empty slot raise RecordStoreNotFoundException, which
			// is caught silently and yields null.
			rs = RecordStore.openRecordStore(chitNames[index], false);

			byte[] data = null;

			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			// Only the first record of the store is read.
			if (re.hasNextElement()) {
				int dataId = re.nextRecordId();

				data = rs.getRecord(dataId);
			}

			re.destroy();

			if (data == null) {
				return null;
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(data);

			DataInputStream dis = new DataInputStream(bais);

			// Header order is time text, play time, preview length and pixels, leader name, level,
			// the same order saveChit writes.
			String time = dis.readUTF();

			// Writes straight into chitTimes and chitPreviewColors, so loadChitData must allocate
			// them first.
			chitTimes[index] = dis.readLong();

			int len = dis.readInt();

			if (len > 0) {
				chitPreviewColors[index] = new int[len];

				for (int i = 0; i < chitPreviewColors[index].length; i++) {
					chitPreviewColors[index][i] = dis.readInt();
				}
			}

			String role = dis.readUTF();
			String level = dis.readUTF();
			r = new String[] { time, role, level };

		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {

		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}

		return r;
	}

	/**
	 * 存档
	 * @param index 存档的位置
	 */
	public static void saveChit(int index) {
		try {
			// Elapsed time since Main.instance.startTime is added to playTime: start 10000 ms, now
			// 70000 ms and 300000 ms already played give 360000 ms.
			Main.instance.pauseTime = System.currentTimeMillis();

			// 累加自上次计时以来的游戏时长
			playTime = Math.abs(Main.instance.pauseTime - Main.instance.startTime) + playTime;

			chitTimes[index] = playTime;

			// Restarting the clock stops the next save from counting the same interval twice.
			Main.instance.startTime = System.currentTimeMillis();// 重置开始时间

			// 截图数据
			if (GameData.chitPreviewColors == null) {
				chitPreviewColors = new int[chitNames.length][];
			}

			// Captures the scene at the preview size, with the scene background as fill color.
			chitPreviewColors[index] = GameCanvas.game.scene.grabRegion(
					chitPreviewWidth, chitPreviewHeight,
					GameCanvas.game.scene.bgColor);

			Calendar c = Calendar.getInstance();

			int year = c.get(Calendar.YEAR);

			int month = c.get(Calendar.MONTH) + 1;

			int day = c.get(Calendar.DAY_OF_MONTH);

			int hour = c.get(Calendar.HOUR_OF_DAY);

			int minute = c.get(Calendar.MINUTE);

			int second = c.get(Calendar.SECOND);

			// Fields are not zero-padded, so a minute of 5 is written as 5 rather than 05.
			String time = year + "-" + month + "-" + day + " " + hour
					+ ":" + minute + ":" + second;

			// The body is built before the header so that a serialization failure stops the save
			// before anything is written.
			byte[] chitData = serializeGameState();// 序列化游戏状态

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			DataOutputStream dos = new DataOutputStream(baos);

			// 存档概要
			dos.writeUTF(time);// 写入时间和日期

			dos.writeLong(playTime);

			// A missing preview is written as length 0, which loadChitRecord reads as no preview.
			if (chitPreviewColors[index] != null) {// 写入截图
				dos.writeInt(chitPreviewColors[index].length);
				for (int i = 0; i < chitPreviewColors[index].length; i++) {
					dos.writeInt(chitPreviewColors[index][i]);
				}
			} else {
				dos.writeInt(0);// 没有截图时写入0
			}

			String role = ((Unit) roles[0]).name;// 队长名字
			dos.writeUTF(role);

			String level = "LV " + roles[0].stats[0];// 队长等级
			dos.writeUTF(level);

			// 存档数据在后
			dos.write(chitData);

			byte[] data = baos.toByteArray();

			// A failed write returns before the in-memory summary changes, so the slot list keeps
			// showing the old save.
			if (!writeRecord(chitNames[index], data)) {
				return;
			}

			if (chitInfo == null) {
				chitInfo = new String[chitNames.length][];

				chitInfo[index] = new String[] { time, role, level };
			} else {
				chitInfo[index] = new String[] { time, role, level };
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读某个存档
	 */
	private static boolean readChitRecord(int index) {
		byte[] data = null;

		try {
			// The header is skipped field by field in the order saveChit wrote it; only playTime
			// is kept.
			data = readRecord(chitNames[index]);

			if (data != null) {
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(data);// 字节输入流

					DataInputStream dis = new DataInputStream(bais);

					dis.readUTF();

					playTime = dis.readLong();

					int len = dis.readInt();

					if (len > 0) {
						int preview[] = new int[len];

						for (int i = 0; i < preview.length; i++) {
							preview[i] = dis.readInt();
						}
					}

					dis.readUTF();

					dis.readUTF();

					stage = dis.readByte();

					// savedPos is present only when the chapter is 1, mirroring
					// serializeGameState.
					if ((chapterId = dis.readShort()) == 1) {
						GameSaver.savedPos = dis.readByte();
					}

					GameConfig.playMusic = dis.readByte() == 1;

					GameConfig.musicVolume = dis.readByte();

					// Each list is a short count followed by its values; a count of zero leaves
					// the existing array untouched instead of clearing it.
					int count = dis.readShort();
					if (count > 0) {
						strongEnemies = new short[count];
						for (int i = 0; i < count; i++) {
							strongEnemies[i] = dis.readShort();
						}
					}

					count = dis.readShort();

					if (count > 0) {
						roleAttrD = new short[count];
						for (int i = 0; i < count; i++) {
							roleAttrD[i] = dis.readShort();
						}
					}

					count = dis.readShort();
					if (count > 0) {
						openedChests = new short[count];
						for (int i = 0; i < count; i++) {
							openedChests[i] = dis.readShort();
						}
					}

					count = dis.readShort();

					if (count > 0) {
						roleAttrC = new short[count];
						for (int i = 0; i < count; i++) {
							roleAttrC[i] = dis.readShort();
						}
					}

					count = dis.readShort();
					if (count > 0) {
						doneEvents = new int[count];
						for (int i = 0; i < count; i++) {
							doneEvents[i] = dis.readInt();
						}
					}
					count = dis.readShort();
					if (count > 0) {
						defeatedTowers = new short[count];
						for (int i = 0; i < count; i++) {
							defeatedTowers[i] = dis.readShort();
						}
					}
					count = dis.readShort();
					if (count > 0) {
						openDoors = new short[count];
						for (int i = 0; i < count; i++) {
							openDoors[i] = dis.readShort();
						}
					}
					count = dis.readShort();
					if (count > 0) {
						openGroupValues = new short[count];
						for (int i = 0; i < count; i++) {
							openGroupValues[i] = dis.readShort();
						}
					}

					Task.restore(dis);

					byte bcount = dis.readByte();
					if (bcount > 0) {
						teamOrder = new byte[bcount];
						for (byte i = 0; i < teamOrder.length; i++) {
							teamOrder[i] = dis.readByte();
						}
					}

					count = dis.readShort();
					if (count > 0) {
						itemBag = new short[count][2];
						for (short i = 0; i < itemBag.length; i++) {
							itemBag[i][0] = dis.readShort();
							itemBag[i][1] = dis.readShort();
						}
					}

					count = dis.readShort();
					if (count > 0) {
						stuffBag = new short[count][2];
						for (short i = 0; i < stuffBag.length; i++) {
							stuffBag[i][0] = dis.readShort();
							stuffBag[i][1] = dis.readShort();
						}
					}

					// Always seven categories; an entry is a short id, followed by level and flag
					// only when the id is positive and known to the equipment table.
					equipBag = new Equipment[7][];
					short itemId;
					for (byte i = 0; i < equipBag.length; i++) {
						count = dis.readShort();
						if (count > 0) {
							equipBag[i] = new Equipment[count];
							for (int j = 0; j < count; j++) {
								itemId = dis.readShort();
								int id = Equipment.findItemIndex(itemId);
								if (itemId > 0 && id >= 0) {
									byte level = dis.readByte();

									equipBag[i][j] = new Equipment(itemId, level);

									equipBag[i][j].reqEnabled = dis.readBoolean();
								}
							}
						}
					}

					// A negative stored amount becomes 99999, the same rule the writer applies.
					if ((money = dis.readInt()) < 0) {
						money = 99999;
					}

					// Role state count is a byte, then per role: id, stats, base stats, skills,
					// equipment, talents and position.
					count = dis.readByte();

					byte statCount, n;
					AnimationData state;
					if (count > 0) {
						roleStates = new AnimationData[count];

						for (int i = 0; roleStates != null
								&& i < roleStates.length; i++) {
							state = new AnimationData();
							roleStates[i] = state;
							state.roleId = (short) dis.readByte();
							statCount = dis.readByte();
							if (statCount > 0) {
								state.stats = new int[statCount];

								for (int j = 0; j < statCount; j++) {
									state.stats[j] = dis.readInt();
								}
							}

							n = dis.readByte();

							if (n > 0) {
								state.baseStats = new int[n];

								for (int j = 0; j < n; j++) {
									state.baseStats[j] = dis.readInt();
								}
							}

							n = dis.readByte();

							if (n > 0) {
								state.skills = new Skill[n];

								for (int j = 0; j < state.skills.length; j++) {
									state.skills[j] = new Skill();

									state.skills[j].load(dis);
								}
							}

							short size = dis.readShort(), equipId;

							if (size > 0) {
								state.equipment = new Equipment[size];

								for (int j = 0; j < state.equipment.length; j++) {
									equipId = dis.readShort();

									int id = Equipment.findItemIndex(equipId);

									if (equipId > 0 && id >= 0) {
										byte enhanceLevel = dis.readByte();

										state.equipment[j] = new Equipment(equipId,
												enhanceLevel);

										state.equipment[j].reqEnabled = dis
												.readBoolean();
									}
								}
							}

							size = dis.readShort();
							if (size > 0) {
								state.talents = new Bone[size];

								for (byte j = 0; j < state.talents.length; j++) {
									n = dis.readByte();

									state.talents[j] = new Bone(n);

									state.talents[j].level = dis
											.readByte();

									state.talents[j].init();
								}
							}

							state.positionX = dis.readShort();
							state.positionY = dis.readShort();

							state.direction = dis.readByte();
						}
					}

					liveBackScene = dis.readShort();

					liveBackPos = dis.readByte();

					count = dis.readShort();

					if (count > 0) {
						roleOverrides = new String[count][];

						for (short i = 0; i < count; i++) {
							roleOverrides[i] = new String[2];
							roleOverrides[i][0] = dis.readUTF();

							roleOverrides[i][1] = dis.readUTF();

							// Each restored name override is applied to roleNames when the role id
							// is known.
							short p = indexOfRole(TextUtil.parseShort(roleOverrides[i][0]));

							if (p >= 0) {
								GameData.roleNames[p] = roleOverrides[i][1];
							}
						}
					}

					Badge.restore(dis);

					GameSaver.mounted = dis.readBoolean();

					GameSaver.riding = dis.readBoolean();

					count = dis.readShort();

					if (count > 0) {
						roleSequences = new short[count][];

						for (short i = 0; i < count; i++) {
							roleSequences[i] = new short[2];
							roleSequences[i][0] = dis.readShort();

							roleSequences[i][1] = dis.readShort();
						}
					}

					chitWidthBase = dis.readShort();

					chitHeightBase = dis.readShort();

					chitPadding = dis.readShort();

					GameData.enabled = dis.readBoolean();

				} catch (Exception e) {
					e.printStackTrace();
				}

				teamLoaded = true;

				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 序列化游戏状态
	 * @return 存档数据
	 * @throws IOException
	 */
	private static byte[] serializeGameState() throws IOException {
		// Field order here is the contract readChitRecord reads back; both must change together.
		ByteArrayOutputStream bas = new ByteArrayOutputStream();

		DataOutputStream serializer = new DataOutputStream(bas);

		serializer.writeByte(stage);

		serializer.writeShort(chapterId);

		if (chapterId == 1) {
			serializer.writeByte(GameSaver.savedPos);
		}

		serializer.writeByte(GameConfig.playMusic ? 1 : 0);

		// Volume is written as 0 when music is off.
		serializer.writeByte(GameConfig.playMusic ? GameConfig.musicVolume : 0);

		int count = strongEnemies != null ? strongEnemies.length : 0;
		serializer.writeShort(count);

		if (count > 0) {
			for (int i = 0; i < strongEnemies.length; i++) {
				serializer.writeShort(strongEnemies[i]);
			}
		}

		count = roleAttrD != null ? roleAttrD.length : 0;

		serializer.writeShort(count);

		if (count > 0) {
			for (int i = 0; i < roleAttrD.length; i++) {
				serializer.writeShort(roleAttrD[i]);
			}
		}

		count = openedChests != null ? openedChests.length : 0;
		serializer.writeShort(count);
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				serializer.writeShort(openedChests[i]);
			}
		}

		count = roleAttrC != null ? roleAttrC.length : 0;
		serializer.writeShort(count);
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				serializer.writeShort(roleAttrC[i]);
			}
		}

		count = doneEvents != null ? doneEvents.length : 0;
		serializer.writeShort(count);
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				serializer.writeInt(doneEvents[i]);
			}
		}

		count = defeatedTowers != null ? defeatedTowers.length : 0;
		serializer.writeShort(count);
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				serializer.writeShort(defeatedTowers[i]);
			}
		}
		count = openDoors != null ? openDoors.length : 0;
		serializer.writeShort(count);
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				serializer.writeShort(openDoors[i]);
			}
		}
		count = openGroupValues != null ? openGroupValues.length : 0;
		serializer.writeShort(count);
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				serializer.writeShort(openGroupValues[i]);
			}
		}

		Task.save(serializer);

		// The team order is written as a byte length plus raw bytes, so it must not be null.
		serializer.writeByte(teamOrder.length);
		serializer.write(teamOrder);

		count = itemBag != null ? itemBag.length : 0;
		serializer.writeShort(count);
		if (count > 0) {
			for (short i = 0; i < itemBag.length; i++) {
				serializer.writeShort(itemBag[i][0]);
				serializer.writeShort(itemBag[i][1]);
			}
		}

		count = stuffBag != null ? stuffBag.length : 0;
		serializer.writeShort(count);
		if (count > 0) {
			for (short i = 0; i < stuffBag.length; i++) {
				serializer.writeShort(stuffBag[i][0]);
				serializer.writeShort(stuffBag[i][1]);
			}
		}

		short itemId;
		// Each of the equipment categories writes a short count and then its entries; a null entry
		// writes id 0 with no further bytes.
		for (byte i = 0; equipBag != null && i < equipBag.length; i++) {
			count = equipBag[i] != null ? equipBag[i].length : 0;

			serializer.writeShort(count);

			if (count > 0) {
				for (int j = 0; j < count; j++) {
					itemId = equipBag[i][j] != null ? equipBag[i][j].itemId : (short) 0;

					serializer.writeShort(itemId);

					if (itemId > 0) {
						serializer.writeByte(equipBag[i][j].enhanceLevel);

						serializer.writeBoolean(equipBag[i][j].reqEnabled);
					}
				}
			}
		}

		// A negative amount is saved as 99999 and also replaced in memory.
		if (GameData.money < 0) {
			GameData.money = 99999;
		}

		serializer.writeInt(money);

		serializer
				.writeByte(GameData.roleStates != null ? GameData.roleStates.length
						: 0);

		for (int i = 0; roleStates != null && i < roleStates.length; i++) {
			// Role id and stat counts are written as bytes, so ids and lengths above 127 would not
			// read back unchanged.
			serializer.writeByte(roleStates[i].roleId);
			serializer.writeByte(roleStates[i].stats.length);
			for (int j = 0; j < roleStates[i].stats.length; j++) {
				serializer.writeInt(roleStates[i].stats[j]);
			}

			serializer.writeByte(roleStates[i].baseStats.length);

			for (int j = 0; j < roleStates[i].baseStats.length; j++) {
				serializer.writeInt(roleStates[i].baseStats[j]);
			}

			count = roleStates[i].skills != null ? roleStates[i].skills.length
					: 0;

			serializer.writeByte(count);

			if (count > 0) {
				for (int j = 0; j < roleStates[i].skills.length; j++) {
					roleStates[i].skills[j].save(serializer);
				}
			}

			count = roleStates[i].equipment != null ? roleStates[i].equipment.length
					: 0;

			serializer.writeShort(count);

			if (count > 0) {
				for (int j = 0; j < roleStates[i].equipment.length; j++) {
					itemId = roleStates[i].equipment[j] != null ? roleStates[i].equipment[j].itemId
							: (short) 0;

					serializer.writeShort(itemId);

					if (itemId > 0) {
						serializer.writeByte(roleStates[i].equipment[j].enhanceLevel);

						serializer
								.writeBoolean(roleStates[i].equipment[j].reqEnabled);
					}
				}
			}

			count = roleStates[i].talents != null ? roleStates[i].talents.length : 0;

			serializer.writeShort(count);// 天赋数量

			if (count > 0) {
				for (byte j = 0; j < roleStates[i].talents.length; j++) {
					serializer.writeByte(roleStates[i].talents[j].boneId);// 天赋id

					serializer.writeByte(roleStates[i].talents[j].level);// 天赋点数
				}
			}

			// The leader's live position is copied into its cache entry before writing, so a
			// reload puts it back where the save happened.
			if (GameData.roleStates[i].roleId == GameData.roles[0].roleId) {
				roleStates[i].positionX = GameData.roles[0].positionX;

				roleStates[i].positionY = GameData.roles[0].positionY;

				roleStates[i].direction = GameData.roles[0].direction;
			}

			serializer.writeShort(GameData.roleStates[i].positionX);

			serializer.writeShort(GameData.roleStates[i].positionY);

			serializer.writeByte(GameData.roleStates[i].direction);
		}

		serializer.writeShort(liveBackScene);

		serializer.writeByte(liveBackPos);

		count = roleOverrides != null ? roleOverrides.length : 0;

		serializer.writeShort(count);

		if (count > 0) {
			for (int i = 0; i < count; i++) {
				serializer.writeUTF(roleOverrides[i][0]);

				serializer.writeUTF(roleOverrides[i][1]);
			}
		}

		Badge.save(serializer);

		serializer.writeBoolean(GameSaver.mounted);

		serializer.writeBoolean(GameSaver.riding);

		count = roleSequences != null ? roleSequences.length : 0;

		serializer.writeShort(count);

		if (count > 0) {
			for (short i = 0; i < count; i++) {
				serializer.writeShort(roleSequences[i][0]);

				serializer.writeShort(roleSequences[i][1]);
			}
		}

		serializer.writeShort(GameData.chitWidthBase);

		serializer.writeShort(GameData.chitHeightBase);

		serializer.writeShort(GameData.chitPadding);

		serializer.writeBoolean(GameData.enabled);

		return bas.toByteArray();
	}

	public static boolean writeRecord(String name, byte[] data) {
		RecordStore rs = null;
		try {
			// Opening, deleting and reopening the store leaves it empty, so after the add it holds
			// one record, the one readers take first.
			rs = RecordStore.openRecordStore(name, true);
			rs.closeRecordStore();
			RecordStore.deleteRecordStore(name);
			rs = RecordStore.openRecordStore(name, true);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {

		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		// Returns true only after the record is added and the store closed; on failure the store
		// is closed if still open and false is returned.
		try {
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static byte[] readRecord(String name) {
		byte[] data = null;
		RecordStore rs = null;
		try {
			// A missing store raises the not-found exception, which is swallowed so the method
			// returns null.
			rs = RecordStore.openRecordStore(name, false);

			if (rs != null) {
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				if (re.hasNextElement()) {
					int dataId = re.nextRecordId();
					data = rs.getRecord(dataId);
				}
				re.destroy();
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {

		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}

			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}

		if (data != null) {
			return data;
		}

		return null;
	}

	public static void setRoleSequence(short roleId, byte sequence) {
		// Updates the sequence of an existing row for the role, or appends a new {roleId,
		// sequence} row.
		short index = 0;

		boolean found = false;

		for (byte i = 0; roleSequences != null && i < roleSequences.length; i++) {
			if (roleSequences[i][0] == roleId) {
				found = true;

				index = i;

				break;
			}
		}

		if (found) {
			roleSequences[index][1] = sequence;

			return;
		}

		roleSequences = TextUtil.appendShortRow(roleSequences, new short[] { roleId, sequence });

	}

	/** 根据章节id读取对应的战斗地图 */
	public static void findBattleIndex() {
		// Takes column 1 of the first row whose column 0 equals chapterId; with no table or no
		// match the index becomes -1.
		if (battleMapTable != null) {
			for (byte i = 0; i < battleMapTable.length; i++) {
				if (battleMapTable[i][0] == GameData.chapterId) {
					battleIndex = battleMapTable[i][1];

					return;
				}
			}
		}

		battleIndex = -1;
	}

}
