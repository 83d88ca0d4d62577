/*
 * Builds the badge table from /bin/spirit.txt into GameData.battleEvents: each tab-separated row
 * between "spirit:" and "end" becomes one Badge, with its stat bonuses summed when it is built.
 * loadData fills the table only once, and reset clears it so that the next load reads the file
 * again. save and restore carry only id, owned, ownerId and level for each badge. restore loads
 * the table first and then matches each record by id. drawDescription lays out its text once and
 * keeps the layout in the caller's array.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 圣魂（神器）：获取后可附在人物身上，附上后加属性并获得圣魂技能；
 * 表在 /bin/spirit.txt，全部圣魂在 GameData.battleEvents，随存档保存
 */
public final class Badge {
	static int[] textColors = {0x373737}; //正文颜色
	static byte maxPerOwner = 1; //每人可附圣魂数，购买可增加（随购买记录保存）

	byte id;
	String name;
	String iconPath; //人物属性页上的小图标
	String imagePath; //圣魂页上的大图
	short[] sourceInfo; //获取方式：[0] 1 购买，2 银两购买（[1] 价格），3 宝箱，4 剧情（[1] 原主人物id），5 集齐其它圣魂的奖励
	short skillId; //附上后获得的技能
	byte skillLevel;
	short[][] effects; //附上后的属性：[类型, 数值]，类型同装备属性；为 null 时不能附在人物身上
	int martial;
	int stamina;
	int wisdom;
	int morale;
	int life;
	int spirit;
	int speed;
	int evasion;
	int crit;
	private String desc;

	boolean owned;
	byte ownerId; //附在哪个人物身上（人物id），0 为未附
	byte level = 1;
	short exp;
	byte refine;

	/**
	 * Row columns: 0 id, 1 name, 2 icon, 3 image, 4 source list, 5 "skill,level" or "0", 6
	 * "type,value|type,value" or "0", 7 description. Values of the same type add up, so "1,5|1,3"
	 * gives martial 8. Types 7 and 8 stay in effects but add to no field.
	 */
	private Badge(String[] row) {
		id = TextUtil.parseByte(row[0]);
		name = row[1];
		iconPath = row[2];
		imagePath = row[3];
		sourceInfo = TextUtil.splitShorts(row[4], ",");
		if (!row[5].equals("0")) {
			short[] skill = TextUtil.splitShorts(row[5], ",");
			skillId = skill[0];
			skillLevel = (byte) skill[1];
		}
		if (!row[6].equals("0")) {
			effects = TextUtil.parseShortGrid(row[6], "|", ",");
			for (byte j = 0; j < effects.length; j++) {
				int value = effects[j][1];
				switch (effects[j][0]) {
				case 1: martial += value; break;
				case 2: stamina += value; break;
				case 3: wisdom += value; break;
				case 4: morale += value; break;
				case 5: life += value; break;
				case 6: spirit += value; break;
				case 9: evasion += value; break;
				case 10: crit += value; break;
				case 11: speed += value; break;
				}
			}
		}
		desc = row[7];
	}

	public static void loadData() {
		if (GameData.battleEvents != null)
			return;
		String[][] rows = TextUtil.parseTable(TextUtil.loadTextFile("/bin/spirit.txt"), "spirit:", "end", null, "\t");
		if (rows != null) {
			GameData.battleEvents = new Badge[rows.length];
			for (int i = 0; i < rows.length; i++) {
				GameData.battleEvents[i] = new Badge(rows[i]);
			}
		}
	}

	public static void reset() {
		GameData.battleEvents = null;
	}

	//附在该人物身上的圣魂id
	public static byte[] getSpiritIds(int roleId) {
		byte[] ids = null;
		// A roleId of 0 or less matches nothing, so unattached badges (ownerId 0) are never
		// listed. The result is null when no badge matches.
		for (int i = 0; roleId > 0 && GameData.battleEvents != null && i < GameData.battleEvents.length; i++) {
			if (GameData.battleEvents[i].owned && GameData.battleEvents[i].ownerId == roleId) {
				ids = TextUtil.appendByte(ids, GameData.battleEvents[i].id);
			}
		}
		return ids;
	}

	public static void save(DataOutputStream out) throws IOException {
		int count = GameData.battleEvents != null ? GameData.battleEvents.length : 0;
		// A one-byte count is followed by four bytes per badge. restore reads them back in this
		// same order.
		out.writeByte(count);
		for (int i = 0; i < count; i++) {
			out.writeByte(GameData.battleEvents[i].id);
			out.writeBoolean(GameData.battleEvents[i].owned);
			out.writeByte(GameData.battleEvents[i].ownerId);
			out.writeByte(GameData.battleEvents[i].level);
		}
	}

	public static void restore(DataInputStream in) throws IOException {
		loadData();
		byte count = in.readByte();
		// A record whose id is not in the table is read and dropped. Fields that are not saved
		// keep their table values.
		for (byte i = 0; i < count; i++) {
			byte badgeId = in.readByte();
			boolean badgeOwned = in.readBoolean();
			byte owner = in.readByte();
			byte badgeLevel = in.readByte();
			for (int j = 0; GameData.battleEvents != null && j < GameData.battleEvents.length; j++) {
				if (GameData.battleEvents[j].id == badgeId) {
					GameData.battleEvents[j].owned = badgeOwned;
					GameData.battleEvents[j].ownerId = owner;
					GameData.battleEvents[j].level = badgeLevel;
				}
			}
		}
	}

	//说明、技能与属性，画在 boxes[0]（为 null 时重新排版）
	public final void drawDescription(Graphics g, int x, int y, int width, int height, RichTextLayout[] boxes) {
		// The layout is built only while boxes[0] is null, so the caller clears it to lay out the
		// text again. The skill line is added only when the skill id is positive and found in
		// Skill's table.
		if (boxes[0] == null) {
			StringBuffer text = new StringBuffer(desc);
			short skillIndex = Skill.findIndex(skillId);
			if (skillId > 0 && skillIndex >= 0) {
				text.append("|<1>附上后获得技能【").append(Skill.names[skillIndex]).append("】</>");
			}
			Bone.appendEffects(text, effects, "");
			boxes[0] = new RichTextLayout();
			boxes[0].setPosition(x, y);
			boxes[0].setSize(width, height);
			boxes[0].parseText(text.toString(), "|", textColors[0]);
			boxes[0].computePages();
		}
		boxes[0].paintPage(g, 0);
	}
}
