/*
 * Loads the talent table once into static arrays that run in parallel and are indexed by table
 * row. Each Bone copies its row by id in init and keeps its own level. The stat getters sum effect
 * value times level. The detail text is built from the same row and cached in static fields shared
 * by every Bone. layout fills the static cell centres that neighbors moves between. init calls
 * load before any lookup, and clearData drops everything so the next load reads the file again.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 天赋（经脉）：人物的一个天赋，每人12个，排成天赋图；
 * 静态部分为天赋表（/bin/talent.txt）与天赋图的格子位置
 */
public final class Bone {
	static byte[] boneDefs; //天赋id，按表中顺序，每个人物12个
	private static String[] names;
	private static short[] costs;
	private static byte[] maxLevels;
	private static short[][][] needTable;
	private static short[][][] effectTable;
	private static String[] descs;
	static final byte topLevel = 9; //开通“提升天赋等级上限”后的上限
	//属性类型1-11在 Unit.statNames 中的位置（同装备属性：武艺 体力 智慧 士气 生命 精神 攻击 防御 回避 会心 速度）
	private static final byte[] statIndex = {7, 8, 9, 10, 0, 1, 2, 3, 5, 6, 4};

	//在天赋图上按方向键移动：[格子][上, 下, 左, 右]；每半边 0 在上，1、2 一行，3、4 一行，5 在下
	static final byte[][] neighbors = {{0, 1, 6, 6}, {0, 3, 8, 2}, {0, 4, 1, 7}, {1, 5, 10, 4}, {2, 5, 3, 9}, {3, 5, 11, 11},
			{6, 7, 0, 0}, {6, 9, 2, 8}, {6, 10, 7, 1}, {7, 11, 4, 10}, {8, 11, 9, 3}, {9, 11, 5, 5}};
	static short[][] cellPositions; //12个格子的中心
	static String cachedDesc; //详细信息缓存，换天赋或升级后清空
	static String[] cachedDescLines;

	byte boneId;
	byte level;
	String name;
	short upgradeCost; //每升一级所需天赋点
	short[][] effects; //[类型, 每级数值]：1-11 属性，12-15 武艺、体力、智慧、士气的成长，16 领悟技能（数值为技能id）
	private byte maxLevel;
	private short[][] needs; //打通条件：[本人天赋序号, 等级]
	private String desc;

	Bone(byte id) {
		boneId = id;
	}

	public static void load() {
		// The guard makes repeated calls free; only clearData makes the file load again.
		if (boneDefs != null)
			return;
		String[][] rows = TextUtil.parseTable(TextUtil.loadTextFile("/bin/talent.txt"), "talent:", "end", null, "\t");
		for (int i = 0; rows != null && i < rows.length; i++) {
			boneDefs = TextUtil.appendByte(boneDefs, TextUtil.parseByte(rows[i][0]));
			names = TextUtil.appendString(names, rows[i][1]);
			costs = TextUtil.appendShort(costs, TextUtil.parseShort(rows[i][2]));
			maxLevels = TextUtil.appendByte(maxLevels, TextUtil.parseByte(rows[i][3]));
			// A needs cell of "0" becomes null, meaning no conditions, while an effects cell of
			// "0" becomes an empty array. Either way every table keeps one entry per row, so index
			// i means the same talent in all of them.
			needTable = UiRenderer.appendShortGrid(needTable, rows[i][4].equals("0") ? null : TextUtil.parseShortGrid(rows[i][4], "|", ","));
			effectTable = UiRenderer.appendShortGrid(effectTable, rows[i][5].equals("0") ? new short[0][] : TextUtil.parseShortGrid(rows[i][5], "|", ","));
			descs = TextUtil.appendString(descs, rows[i][6]);
		}
	}

	public static void clearData() {
		boneDefs = null;
		names = null;
		costs = null;
		maxLevels = null;
		needTable = null;
		effectTable = null;
		descs = null;
		cachedDesc = null;
		cachedDescLines = null;
	}

	//按 boneId 取天赋表中的数据；等级保持不变
	public final void init() {
		load();
		// The loop has no break, so if the table lists an id twice the last row wins. An id that
		// is not in the table leaves the fields as they were.
		for (int i = 0; boneDefs != null && i < boneDefs.length; i++) {
			if (boneDefs[i] == boneId) {
				name = names[i];
				upgradeCost = costs[i];
				maxLevel = maxLevels[i];
				needs = needTable[i];
				effects = effectTable[i];
				desc = descs[i];
			}
		}
	}

	//人物天赋中 id 为 id 的序号，没有为 -1
	public static byte findMeridian(Unit role, byte id) {
		for (byte i = 0; role.talents != null && i < role.talents.length; i++) {
			if (role.talents[i].boneId == id)
				return i;
		}
		return -1;
	}

	//打通条件都满足
	public final boolean isUnlocked(Unit role) {
		for (byte j = 0; needs != null && j < needs.length; j++) {
			// needs[j][0] is a position in role.talents, not a talent id, and needs[j][1] is the
			// minimum level that talent must have reached.
			if (role.talents[needs[j][0]].level < needs[j][1])
				return false;
		}
		return true;
	}

	public final boolean canRaiseCap() {
		return maxLevel < topLevel;
	}

	public final byte getMaxLevel() {
		// With the bonus flag set, only talents whose base cap is below 9 are raised to 9; the
		// rest keep their own cap.
		return ShopScreen2.hasBonusF && canRaiseCap() ? topLevel : maxLevel;
	}

	private int bonus(int type) {
		int total = 0;
		for (byte j = 0; effects != null && j < effects.length; j++) {
			// Every effect row of the type counts. For example, rows {7,5} and {7,3} at level 2
			// give an attack bonus of (5+3)×2 = 16.
			if (effects[j][0] == type)
				total += effects[j][1] * level;
		}
		return total;
	}

	public final int getMartial() {
		return bonus(1);
	}

	public final int getStamina() {
		return bonus(2);
	}

	public final int getWisdom() {
		return bonus(3);
	}

	public final int getMorale() {
		return bonus(4);
	}

	public final int getLife() {
		return bonus(5);
	}

	public final int getSpirit() {
		return bonus(6);
	}

	public final int getAttack() {
		return bonus(7);
	}

	public final int getDefense() {
		return bonus(8);
	}

	public final int getEvasion() {
		return bonus(9);
	}

	public final int getCrit() {
		return bonus(10);
	}

	public final int getSpeed() {
		return bonus(11);
	}

	//把效果写成文字，每条一行（| 分行）；天赋与圣魂共用
	static void appendEffects(StringBuffer text, short[][] effects, String unit) {
		for (byte j = 0; effects != null && j < effects.length; j++) {
			int type = effects[j][0];
			text.append("|");
			if (type >= 1 && type <= 11) {
				// Types 1–11 go through statIndex. For example, type 3 gives statIndex[2] = 9, so
				// the line reads statNames[9]+value+unit.
				text.append(Unit.statNames[statIndex[type - 1]]).append("+").append(effects[j][1]).append(unit);
			} else if (type >= 12 && type <= 15) {
				// Types 12–15 map to statNames 7–10 followed by statNames[16]. For example, type
				// 12 gives statNames[7], then statNames[16], then +value.
				text.append(Unit.statNames[type - 5]).append(Unit.statNames[16]).append("+").append(effects[j][1]).append(unit);
			} else if (type == 16 && Skill.findIndex(effects[j][1]) >= 0) {
				text.append("领悟技能【").append(Skill.names[Skill.findIndex(effects[j][1])]).append("】");
			}
		}
	}

	//天赋详细信息，返回内容高度
	public final short drawDetail(Graphics g, Unit role, int x, int y, int width) {
		// The lines are built only while the shared cache is empty, so role and width only matter
		// on that build. Callers clear cachedDescLines when the talent or its level changes,
		// otherwise the old text stays.
		if (cachedDescLines == null) {
			StringBuffer text = new StringBuffer();
			text.append(name).append("  ").append(level).append("/").append(getMaxLevel()).append("级");
			text.append("|每级需天赋点").append(upgradeCost);
			appendEffects(text, effects, "/级");
			for (byte j = 0; needs != null && j < needs.length; j++) {
				text.append("|需").append(role.talents[needs[j][0]].name).append(needs[j][1]).append("级");
			}
			text.append("|").append(desc);
			cachedDesc = text.toString();
			cachedDescLines = TextUtil.wrapText(cachedDesc, "|", width);
		}
		short height = 0;
		g.setColor(0x373737);
		for (byte i = 0; i < cachedDescLines.length; i++) {
			// Lines off screen are skipped but still counted, so the returned height is always the
			// line count times lineHeight. For example, 6 lines of 14 px return 84.
			if (Task.isInScreen(height, TextUtil.lineHeight)) {
				g.drawString(cachedDescLines[i], x, y + height, Graphics.TOP | Graphics.LEFT);
			}
			height += TextUtil.lineHeight;
		}
		return height;
	}

	//排列12个格子：左右两半，每半 0 在上，1、2 一行，3、4 一行，5 在下
	public static void layout(int x, int y, int width, int height, byte cellWidth, byte cellHeight) {
		byte[] columns = {1, 0, 2, 0, 2, 1};
		byte[] rows = {0, 1, 1, 2, 2, 3};
		int half = width / 2;
		cellPositions = new short[12][2];
		for (byte i = 0; i < 12; i++) {
			// Cells 6–11 are shifted by half the width. For example, with width 200, half is 100:
			// cell 0 (column 1) sits at x+50, cell 1 at x+25, cell 2 at x+75, and cell 6 at x+150.
			cellPositions[i][0] = (short) (x + half * (i / 6) + half * (columns[i % 6] + 1) / 4);
			// Rows 0–3 spread evenly. For example, with height 160 and cellHeight 40, row 0 is at
			// y+20 and row 3 is at y+20+120 = y+140.
			cellPositions[i][1] = (short) (y + cellHeight / 2 + (height - cellHeight) * rows[i % 6] / 3);
		}
	}
}
