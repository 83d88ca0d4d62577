/*
 * Parses the skill table once from a tab-separated text resource into parallel static arrays, all
 * indexed by the row position that findIndex returns. Each Skill instance is one learned skill,
 * holding its level, experience and cooldown. An instance copies its row's fields when it is
 * constructed or loaded, grows through levelUp, and is saved and read back as a fixed sequence of
 * bytes and shorts. Static helpers combine a row's parameters with a unit's stats to get damage,
 * buff, duration and cost values. describe and drawSkill render those values as text or as
 * current-versus-next-level panels, and reset drops the tables so the next lookup parses the file
 * again.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Skill
{
	/**
	 * Skill ids in file order; the position of an id here is the row index used by every other
	 * per-skill array.
	 */
	private static short[] ids;
	static String[] names;
	static byte[][] iconInfo;
	static byte[] targetTypes;
	static byte[] costs;
	private static byte[] maxLevels;
	private static byte[][] typeLists;
	private static byte[] skillTypes;
	static byte[] targetScopes;
	static byte[] pierceKinds;
	private static byte[] attackTypes;
	/**
	 * Per skill: a stat selector, a flat bonus and a multiplier, read by calcDamage and calcValue.
	 */
	private static short[][] effectParams;
	/**
	 * Per skill: entries 0 and 1 are the cost base and per-level step; entries 3 and 4 are the
	 * duration base and the level divisor.
	 */
	private static short[][] consumeParams;
	static String[] descriptions;
	/**
	 * Per skill, a grid of short rows; a row whose first value is 2 holds the experience base at
	 * position 1 and the growth value at position 2.
	 */
	private static short[][][] effects;
	static byte[] effectIds;
	/**
	 * Starting cooldown in turns for each skill, used unless GameData.enabled is set.
	 */
	private static byte[] cooldownTable;
	String name;
	byte skillId;
	byte level;
	byte maxLevel;
	private byte skillType;
	byte attackType;
	byte targetScope;
	byte cooldown;
	byte cooldownLeft;
	/**
	 * Experience the current level needs; progress counts toward it and is set equal to it once
	 * the skill reaches its top level.
	 */
	short expNeeded;
	short progress;
	private static short[] specialIdList;
	private static String[] specialNames;
	private static String[] specialDescs;
	static String[] specialTips;
	static short[][] specialParams;
	static short[][] specialRanges;
	/**
	 * Wrapped description and tip lines cached by drawSkill; they are only rebuilt after being set
	 * back to null.
	 */
	static String[] wrappedLines;
	static String[] wrappedTips;
	
	public Skill ()
	{
		level = 1;
		Equipment.nextSerial ();
	}
	
	/**
	 * Copies the table row for id i. An unknown id keeps only the id and level 1. When several
	 * effect rows start with 2, the last one scanned sets expNeeded.
	 */
	public Skill (int i)
	{
		skillId = (byte) i;
		level = 1;
		Equipment.nextSerial ();
		loadData ();
		short j;
		if ((j = findIndex (skillId)) >= 0) {
			name = names [j];
			maxLevel = maxLevels [j];
			skillType = skillTypes [j];
			targetScope = targetScopes [j];
			// While GameData.enabled is set, the skill starts with no cooldown instead of the
			// table value.
			if (!GameData.enabled) {
				cooldown = cooldownTable [j];
			} else {
				cooldown = 0;
			}
			attackType = attackTypes [j];
			for (byte e = 0; e < effects [j].length; e++) {
				if (effects [j] [e] [0] == 2) {
					expNeeded = effects [j] [e] [1];
				}
			}
		}
	}
	
	private boolean isMaxLevel ()
	{
		if (level < maxLevel) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Adds experience for one use of the skill: 20 points, multiplied by
	 * ShopScreen2.skillMastery[2] when that array exists. A unit whose statsReady is false, or a
	 * skill of type 4, gains nothing and skips the stat sync.
	 */
	public final void levelUp (Unit u)
	{
		if (!u.statsReady || skillType == 4) {
			return;
		}
		if (!isMaxLevel ()) {
			short s;
			s = 20;
			if (ShopScreen2.skillMastery != null) {
				s = (short) (20 * ShopScreen2.skillMastery [2]);
			}
			// Experience beyond the threshold is dropped. With progress 90, a gain of 40 and
			// expNeeded 120, the skill levels up and progress restarts at 0, not 10.
			if (progress + s < expNeeded) {
				progress += s;
			} else {
				level++;
				progress = 0;
				short j = findIndex (skillId);
				for (byte i = 0; i < effects [j].length; i++) {
					if (effects [j] [i] [0] == 2) {
						// The new threshold comes from the effect row's base and growth. The
						// branches below then raise it for the last five levels: 200 becomes 300
						// at maxLevel - 4 and 400 at maxLevel - 3.
						expNeeded = (short) Equipment.compound (effects [j] [i] [1], effects [j] [i] [2], level - 1);
						// the last levels need much more experience
						if (level == maxLevel - 4) {
							expNeeded += (short) (expNeeded >> 1);
						} else if (level == maxLevel - 3) {
							expNeeded <<= 1;
						} else if (level == maxLevel - 2) {
							expNeeded *= 3;
						} else if (level == maxLevel - 1) {
							expNeeded *= 3;
						} else if (level == maxLevel) {
							expNeeded *= 3;
							// At the top level progress is pinned to the threshold, so the bar
							// reads full.
							progress = expNeeded;
						}
					}
				}
				GameCanvas.game.showMessage ("\u6280\u80fd\u3010" + name
					+ "\u3011\u5347\u5230" + level + "\u7ea7", true, false, 110);
			}
		} else {
			progress = expNeeded;
		}
		// Stats are resynced after every gain, including gains at the top level, not only after a
		// level-up.
		GameData.syncTeamStats (new Unit[] {
			u
		});
		// Clearing the cached tips makes drawSkill rewrap them with the new level's values.
		wrappedTips = null;
	}
	
	/**
	 * Parsing happens only while names is null. If the skill table yields no rows, names stays
	 * null and every later call reads the file again. Each row is appended to every parallel array
	 * in turn, so index i refers to the same skill in all of them. Columns 0 to 12 are read from
	 * every row; columns 13 to 16 (description, effect grid, special effect id, cooldown) are read
	 * only when the row has them.
	 */
	public static void loadData ()
	{
		if (names == null) {
			String s;
			String[][] rows;
			if ((rows = TextUtil.parseTable (s = TextUtil.loadTextFile ("/bin/sk.txt"), "skill:", "end", null, "\t")) != null) {
				effects = new short[rows.length][][];
			}
			for (byte i = 0; rows != null && i < rows.length; i++) {
				ids = TextUtil.appendShort (ids, TextUtil.parseShort (rows [i] [0]));
				names = TextUtil.appendString (names, rows [i] [1]);
				// Icon info is kept only when GameConfig.pansShowType is above 1.
				if (GameConfig.pansShowType > 1) {
					iconInfo = TextUtil.appendByteRow (iconInfo,
						TextUtil.splitBytes (rows [i] [2], ","));
				}
				targetTypes = TextUtil.appendByte (targetTypes, TextUtil.parseByte (rows [i] [3]));
				costs = TextUtil.appendByte (costs, TextUtil.parseByte (rows [i] [4]));
				maxLevels = TextUtil.appendByte (maxLevels, TextUtil.parseByte (rows [i] [5]));
				typeLists = TextUtil.appendByteRow (typeLists, TextUtil.splitBytes (rows [i] [6], ","));
				skillTypes = TextUtil.appendByte (skillTypes, TextUtil.parseByte (rows [i] [7]));
				targetScopes = TextUtil.appendByte (targetScopes, TextUtil.parseByte (rows [i] [8]));
				pierceKinds = TextUtil.appendByte (pierceKinds, TextUtil.parseByte (rows [i] [9]));
				attackTypes = TextUtil.appendByte (attackTypes, TextUtil.parseByte (rows [i] [10]));
				effectParams = TextUtil.appendShortRow (effectParams,
					TextUtil.splitShorts (rows [i] [11], ","));
				consumeParams = TextUtil.appendShortRow (consumeParams,
					TextUtil.splitShorts (rows [i] [12], ","));
				if (rows [i].length >= 14) {
					descriptions = TextUtil.appendString (descriptions, rows [i] [13]);
				}
				// The effect grid is parsed only when the description column is not exactly "0";
				// otherwise that skill's effects entry stays null.
				if (rows [i].length >= 15 && !rows [i] [13].equals ("0")) {
					effects [i] = UiRenderer.parseShortGrid (rows [i] [14], "|", ",");
				}
				if (rows [i].length >= 16) {
					effectIds = TextUtil.appendByte (effectIds, TextUtil.parseByte (rows [i] [15]));
				}
				if (rows [i].length >= 17) {
					cooldownTable = TextUtil.appendByte (cooldownTable,
						TextUtil.parseByte (rows [i] [16]));
				}
			}
			// The special-effect table comes from the same text, between "special:" and "end".
			String[][] specialRows = TextUtil.parseTable (s, "special:", "end", null, "\t");
			for (byte i = 0; specialRows != null && i < specialRows.length; i++) {
				specialIdList = TextUtil.appendShort (specialIdList, TextUtil.parseShort (specialRows [i] [0]));
				specialNames = TextUtil.appendString (specialNames, specialRows [i] [1]);
				specialDescs = TextUtil.appendString (specialDescs, specialRows [i] [2]);
				specialTips = TextUtil.appendString (specialTips, specialRows [i] [3]);
				specialParams = TextUtil.appendShortRow (specialParams,
					TextUtil.splitShorts (specialRows [i] [4], ","));
				specialRanges = TextUtil.appendShortRow (specialRanges,
					TextUtil.splitShorts (specialRows [i] [5], ","));
			}
		}
	}
	
	/**
	 * Returns the position of the first matching id by linear search. It returns -1 for ids of 0
	 * or below, for unknown ids, or when nothing was loaded. It loads the tables first, so callers
	 * need no setup.
	 */
	public static short findIndex (int i)
	{
		loadData ();
		short j = -1;
		for (byte x = 0; i > 0 && ids != null && x < ids.length; x++) {
			if (ids [x] == i) {
				j = x;
				break;
			}
		}
		return j;
	}
	
	/**
	 * The same lookup over special-effect ids, giving an index into specialNames and the other
	 * special arrays.
	 */
	public static short findSpecialIndex (int i)
	{
		loadData ();
		short j = -1;
		for (byte x = 0; i > 0 && specialIdList != null && x < specialIdList.length; x++) {
			if (specialIdList [x] == i) {
				j = x;
				break;
			}
		}
		return j;
	}
	
	/**
	 * Builds a comma-separated summary: name and level, a top-level marker, the attack kind for
	 * attackType 1 or 2, and the scope for targetScope 1 or 2. When the row exists it then adds
	 * effect values at the current level, cooldown, special effect name and cost. An unknown id
	 * stops after the scope part.
	 */
	public final String describe (Unit u, boolean unusedFlag)
	{
		StringBuffer buffer = new StringBuffer ();
		short j = findIndex (skillId);
		buffer.append (name
			+ level + "\u7ea7");
		if (isMaxLevel ()) {
			buffer.append (",\u5df2\u8fbe\u9876\u7ea7");
		}
		if (attackType == 1) {
			buffer.append (",\u7269\u653b");
		} else if (attackType == 2) {
			buffer.append (",\u9b54\u653b");
		}
		if (targetScope == 1) {
			buffer.append (",\u5355\u4f53");
		} else if (targetScope == 2) {
			buffer.append (",\u5168\u4f53");
		}
		if (j < 0) {
			return buffer.toString ();
		}
		byte type = getTypeList (skillId) [0];
		// Runs exactly once, with lvl set to the skill's own level.
		for (int i = 0; i <= 0; i++) {
			byte lvl = level;
			if (type == 1) {
				buffer.append (", "
					+ Unit.statNames [2] + calcDamage (u, skillId, lvl, (byte) 1));
			} else if (type == 2) {
				byte types[] = getTypeList (skillId);
				// Each attribute code after the first entry adds one part. Codes 1 to 4 use
				// statNames 0 to 3 and codes 5 to 8 use statNames 7 to 10, all showing the same
				// calcValue result. Code 9 adds a label without a number, and code 10 shows a
				// reduction of statNames[3].
				for (byte k = 1; k < types.length; k++) {
					byte attr;
					if ((attr = types [k]) == 1) {
						buffer.append (",\u52a0"
							+ Unit.statNames [0]
							+ calcValue (u, skillId, lvl) + "");
					} else if (attr == 2) {
						buffer.append (",\u52a0"
							+ Unit.statNames [1]
							+ calcValue (u, skillId, lvl) + "");
					} else if (attr == 3) {
						buffer.append (",\u52a0"
							+ Unit.statNames [2]
							+ calcValue (u, skillId, lvl) + "");
					} else if (attr == 4) {
						buffer.append (",\u52a0"
							+ Unit.statNames [3]
							+ calcValue (u, skillId, lvl) + "");
					} else if (attr == 5) {
						buffer.append (",\u52a0"
							+ Unit.statNames [7]
							+ calcValue (u, skillId, lvl) + "");
					} else if (attr == 6) {
						buffer.append (",\u52a0"
							+ Unit.statNames [8]
							+ calcValue (u, skillId, lvl) + "");
					} else if (attr == 7) {
						buffer.append (",\u52a0"
							+ Unit.statNames [9]
							+ calcValue (u, skillId, lvl) + "");
					} else if (attr == 8) {
						buffer.append (",\u52a0"
							+ Unit.statNames [10]
							+ calcValue (u, skillId, lvl) + "");
					} else if (attr == 9) {
						buffer.append (",\u5632\u8bbd ");
					} else if (attr == 10) {
						buffer.append (",\u51cf\u5bf9\u65b9 "
							+ Unit.statNames [3]
							+ calcValue (u, skillId, lvl));
					}
				}
				byte turns;
				if ((turns = calcDuration (skillId, lvl)) > 0) {
					buffer.append (",\u6301\u7eed" + turns + "\u56de\u5408");
				}
			}
			if (cooldown > 0) {
				buffer.append (",\u51b7\u5374" + cooldown
					+ "\u56de\u5408");
			}
			byte effectId;
			short special;
			// The special effect name appears only for a positive effect id that exists in the
			// special table.
			if ((effectId = effectIds [j]) > 0
				&& (special = findSpecialIndex (effectId)) >= 0) {
				buffer.append (",\u7279\u6548:" + specialNames [special]);
			}
			if (type == 1 || type == 2) {
				buffer.append (",\u6d88\u8017 " + getConsumeAmount ());
			}
		}
		return buffer.toString ();
	}
	
	/**
	 * Cost is base plus step times level; base 5 and step 2 at level 3 give 11. The result is 0
	 * for unknown skills, rows with fewer than two entries, or skillType 0.
	 */
	public final int getConsumeAmount ()
	{
		short j = findIndex (skillId);
		int i = 0;
		if (j >= 0 && consumeParams [j].length >= 2 && skillType != 0) {
			i = consumeParams [j] [0] + consumeParams [j] [1] * level;
		}
		return i;
	}
	
	/**
	 * Mode 1 scales the stat picked by effectParams[0] (1 attack, 2 defense, 3 wisdom, 4 spirit);
	 * mode 2 uses u.stats[4]. The result is base × multiplier × (stat + bonus) / 10 with integer
	 * division: base 3, multiplier 4, attack 50 and bonus 10 give 72. Any other selector or mode,
	 * a missing row, or fewer than three parameters give 0.
	 */
	public static int calcDamage (Unit u, short skillId, int base, byte mode)
	{
		short j = findIndex (skillId);
		int k = 0;
		if (j >= 0 && effectParams [j].length >= 3) {
			if (mode == 1) {
				short l;
				if ((l = effectParams [j] [0]) == 1) {
					k = base * effectParams [j] [2]
						* (u.getAttack () + effectParams [j] [1]) / 10;
				} else if (l == 2) {
					k = base * effectParams [j] [2]
						* (u.getDefense () + effectParams [j] [1]) / 10;
				} else if (l == 3) {
					k = base * effectParams [j] [2]
						* (u.getWisdom () + effectParams [j] [1]) / 10;
				} else if (l == 4) {
					k = base * effectParams [j] [2]
						* (u.getSpirit () + effectParams [j] [1]) / 10;
				}
			} else if (mode == 2) {
				k = base * effectParams [j] [2]
					* (u.stats [4] + effectParams [j] [1]) / 10;
			}
		}
		// overflow is clamped to the short maximum
		if (k < 0) {
			k = 32767;
		}
		return k;
	}
	
	/**
	 * Uses the same formula as calcDamage mode 1, except that selector 0 uses u.stats[4] and
	 * ignores base. For example, multiplier 4, stats[4] 30 and bonus 5 give 4 × 35 / 10 = 14.
	 */
	public static int calcValue (Unit u, short skillId, byte base)
	{
		short j = findIndex (skillId);
		int i = 0;
		if (j >= 0 && effectParams [j].length >= 3) {
			short l;
			if ((l = effectParams [j] [0]) == 1) {
				i = base * effectParams [j] [2]
					* (u.getAttack () + effectParams [j] [1]) / 10;
			} else if (l == 2) {
				i = base * effectParams [j] [2]
					* (u.getDefense () + effectParams [j] [1]) / 10;
			} else if (l == 3) {
				i = base * effectParams [j] [2]
					* (u.getWisdom () + effectParams [j] [1]) / 10;
			} else if (l == 4) {
				i = base * effectParams [j] [2]
					* (u.getSpirit () + effectParams [j] [1]) / 10;
			} else if (l == 0) {
				i = effectParams [j] [2]
					* (u.stats [4] + effectParams [j] [1]) / 10;
			}
		}
		if (i < 0) {
			i = 32767;
		}
		return i;
	}
	
	/**
	 * Turns are consumeParams[3] plus base divided by consumeParams[4], truncated: 2 + 5 / 2 gives
	 * 4. Rows with fewer than five entries give 0.
	 */
	public static byte calcDuration (short skillId, byte base)
	{
		short j = findIndex (skillId);
		byte i = 0;
		if (j >= 0 && consumeParams [j].length >= 5) {
			i = (byte) (i + (consumeParams [j] [3] + base
				/ consumeParams [j] [4]));
		}
		return i;
	}
	
	/**
	 * Returns {0, 0} for unknown skills or unrecognised kinds and a fresh {1, 0} for damage
	 * skills. For buff skills (first entry 2) it returns the stored row itself, whose later
	 * entries are attribute codes, so callers must not modify it.
	 */
	public static byte[] getTypeList (short skillId)
	{
		byte types[] = {
			0, 0
		};
		short j;
		if ((j = findIndex (skillId)) >= 0) {
			byte first;
			if ((first = typeLists [j] [0]) == 1) {
				types = new byte[] {
					first, 0
				};
			} else if (first == 2) {
				types = typeLists [j];
			}
		}
		return types;
	}
	
	public static byte getSkillType (short skillId)
	{
		short j;
		if ((j = findIndex (skillId)) >= 0) {
			return skillTypes [j];
		}
		return 0;
	}
	
	/**
	 * Draws the detail panel for a skill as the unit knows it: wrapped description, divider, one
	 * row per attribute comparing the current level with the next, a cost row, then tips. Returns
	 * the total height used. A row is drawn only where Task.isInScreen allows, but offset advances
	 * for every row, so the layout keeps its place while scrolling.
	 */
	public static short drawSkill (Graphics g, Unit unit, short skillId, int x, int y, int w)
	{
		short offset = 0;
		short k;
		if ((k = findIndex (skillId)) < 0) {
			return 0;
		}
		// A skill the unit has not learned is shown at level 0.
		short l = GameData.indexOfSkill (unit.skills, skillId);
		byte skillLevel = 0;
		if (l >= 0) {
			skillLevel = unit.skills [l].level;
		}
		// The description is wrapped only while wrappedLines is null, so showing another skill or
		// width requires clearing it first.
		if (wrappedLines == null) {
			wrappedLines = TextUtil.wrapText (descriptions [k], w);
		}
		if (wrappedLines != null) {
			g.setColor (3618615);
			for (byte line = 0; line < wrappedLines.length; line++) {
				if (Task.isInScreen (offset, TextUtil.lineHeight)) {
					g.drawString (wrappedLines [line], x, y
						+ offset, Graphics.TOP | Graphics.LEFT);
				}
				offset += TextUtil.lineHeight;
			}
		}
		short dividerY;
		if (Task.isInScreen (dividerY = (short) (offset + 3), 5)) {
			GameScreen.drawDivider (g, x + 8, y + dividerY, w - 16);
		}
		// The divider sits 3 below the text, and content resumes 8 below the divider.
		offset = (short) (dividerY + 8);
		if (GameData.headImage == null) {
			GameData.headImage = ResourceCache.loadImageOwned ("/sys/wenzi16.png", 0);
		}
		UiRenderer.loadDigitImages (2);
		byte rowHeight = (byte) TextUtil.lineHeight;
		// Row height is the icon cell height plus 2 when the header image loaded; otherwise it is
		// the text line height.
		if (GameData.headImage != null) {
			rowHeight = (byte) (GameData.headCellHeight + 2);
		}
		byte type = getTypeList (skillId) [0];
		// columns of the current value / next level value panel
		int col1;
		int col2;
		// With x = 10 the columns are 93, 105 and 117.
		int col3 = (col2 = (col1 = x + 48 + 35) + 12) + 12;
		int attrLen = 0;
		int postAttrLen = 0;
		byte types[] = getTypeList (skillId);
		// Damage skills and other non-buff kinds get a two-entry list, so this loop draws one row
		// for them; buff skills get one row per attribute code.
		for (byte t = 1; t < types.length; t++) {
			if (Task.isInScreen (offset, rowHeight)) {
				short icons[] = null;
				if (type == 1) {
					attrLen = calcDamage (unit, skillId, skillLevel, (byte) 1);
					postAttrLen = calcDamage (unit, skillId, (byte) (skillLevel + 1), (byte) 1);
					icons = Unit.statTextIds [13];
				} else if (type == 2) {
					byte attr = types [t];
					attrLen = calcValue (unit, skillId, skillLevel);
					postAttrLen = calcValue (unit, skillId, (byte) (skillLevel + 1));
					if (attr == 1) {
						icons = new short[] {
							Unit.statTextIds [14] [0], Unit.statTextIds [14] [1],
							Unit.statTextIds [0] [0], Unit.statTextIds [0] [1]
						};
					} else if (attr == 2) {
						icons = new short[] {
							Unit.statTextIds [14] [0], Unit.statTextIds [14] [1],
							Unit.statTextIds [1] [0], Unit.statTextIds [1] [1]
						};
					} else if (attr == 3) {
						icons = new short[] {
							Unit.statTextIds [15] [0], Unit.statTextIds [2] [0],
							Unit.statTextIds [2] [1]
						};
					} else if (attr == 4) {
						icons = new short[] {
							Unit.statTextIds [15] [0], Unit.statTextIds [3] [0],
							Unit.statTextIds [3] [1]
						};
					} else if (attr == 5) {
						icons = new short[] {
							Unit.statTextIds [15] [0], Unit.statTextIds [7] [0],
							Unit.statTextIds [7] [1]
						};
					} else if (attr == 6) {
						icons = new short[] {
							Unit.statTextIds [15] [0], Unit.statTextIds [8] [0],
							Unit.statTextIds [8] [1]
						};
					} else if (attr == 7) {
						icons = new short[] {
							Unit.statTextIds [15] [0], Unit.statTextIds [9] [0],
							Unit.statTextIds [9] [1]
						};
					} else if (attr == 8) {
						icons = new short[] {
							Unit.statTextIds [15] [0], Unit.statTextIds [10] [0],
							Unit.statTextIds [10] [1]
						};
					} else if (attr == 10) {
						icons = Unit.statTextIds [12];
					}
				}
				boolean showNext = false;
				if (skillLevel < maxLevels [k]) {
					showNext = true;
				}
				if (GameData.headImage != null) {
					Task.drawPairPanel (g, GameData.headImage,
						GameData.headCellWidth, GameData.headCellHeight, icons,
						UiRenderer.digitImage2,
						UiRenderer.digit2Width,
						UiRenderer.digit2Height, attrLen,
						postAttrLen, x, col1, col2, col3, y + offset, showNext);
				}
			}
			offset += rowHeight;
		}
		if (type == 1 || type == 2) {
			if (Task.isInScreen (offset, rowHeight)) {
				Skill skill;
				(skill = new Skill (skillId)).level = skillLevel;
				int cost = skill.getConsumeAmount ();
				skill.level++;
				int nextCost = skill.getConsumeAmount ();
				boolean showNext = false;
				if (skill.level <= skill.maxLevel) {
					showNext = true;
				}
				if (GameData.headImage != null) {
					Task.drawPairPanel (g, GameData.headImage,
						GameData.headCellWidth, GameData.headCellHeight,
						new short[] {
							17, 18, 26, 27
						}, UiRenderer.digitImage2,
						UiRenderer.digit2Width,
						UiRenderer.digit2Height, cost, nextCost, x, col1, col2,
						col3, y + offset, showNext);
				}
			}
			offset += rowHeight;
		}
		StringBuffer buffer = new StringBuffer ();
		byte extraType;
		byte turns;
		// The duration tip appears only for buff skills whose first attribute code is 3 or 4 and
		// whose duration is positive.
		if (type == 2
			&& ((extraType = getTypeList (skillId) [1]) == 3 || extraType == 4)
			&& (turns = calcDuration (skillId, skillLevel)) > 0) {
			buffer.append ("\u6301\u7eed" + turns + "\u56de\u5408");
		}
		// Unlearned skills show the table cooldown; learned ones show the unit's current cooldown
		// field.
		if (l < 0) {
			if (cooldownTable [k] > 0) {
				buffer.append ("|\u51b7\u5374"
					+ cooldownTable [k] + "\u56de\u5408");
			}
		} else if (unit.skills [l].cooldown > 0) {
			buffer.append ("|\u51b7\u5374"
				+ unit.skills [l].cooldown + "\u56de\u5408");
		}
		byte effectId;
		short special;
		if ((effectId = effectIds [k]) > 0
			&& (special = findSpecialIndex (effectId)) >= 0) {
			buffer.append ("|\u7279\u6548\uff1a" + specialNames [special]);
		}
		if (buffer.length () > 0) {
			// wrapText splits the tip parts at each |, and the result is cached like wrappedLines
			// until levelUp clears it.
			if (wrappedTips == null) {
				wrappedTips = TextUtil.wrapText (buffer.toString (), "|", w);
			}
			if (wrappedTips != null) {
				g.setColor (3618615);
				for (byte line = 0; line < wrappedTips.length; line++) {
					if (Task.isInScreen (offset, TextUtil.lineHeight)) {
						g.drawString (wrappedTips [line], x, y + offset, Graphics.TOP | Graphics.LEFT);
					}
					offset += TextUtil.lineHeight;
				}
			}
		}
		return offset;
	}
	
	/**
	 * Writes 10 bytes: six byte fields, then expNeeded and progress as shorts. load must read them
	 * in exactly this order.
	 */
	public final void save (DataOutputStream out) throws IOException
	{
		try {
			out.writeByte (skillId);
			out.writeByte (level);
			out.writeByte (maxLevel);
			out.writeByte (skillType);
			out.writeByte (targetScope);
			out.writeByte (cooldown);
			out.writeShort (expNeeded);
			out.writeShort (progress);
			return;
		} catch (Exception e) {
			e.printStackTrace ();
			throw e;
		}
	}
	
	/**
	 * Reads the layout that save writes. name and attackType come from the table for the id that
	 * was read, not from the stream, and are left unchanged if the id is unknown.
	 */
	public final void load (DataInputStream in) throws IOException
	{
		try {
			skillId = in.readByte ();
			loadData ();
			short j;
			if ((j = findIndex (skillId)) >= 0) {
				name = names [j];
				attackType = attackTypes [j];
			}
			level = in.readByte ();
			maxLevel = in.readByte ();
			skillType = in.readByte ();
			targetScope = in.readByte ();
			cooldown = in.readByte ();
			expNeeded = in.readShort ();
			progress = in.readShort ();
			return;
		} catch (Exception e) {
			e.printStackTrace ();
			throw e;
		}
	}
	
	/**
	 * Drops every parsed table; with names null, the next loadData parses the file again.
	 * wrappedLines and wrappedTips are left as they are.
	 */
	public static void reset ()
	{
		specialIdList = null;
		names = null;
		targetScopes = null;
		pierceKinds = null;
		attackTypes = null;
		costs = null;
		maxLevels = null;
		typeLists = null;
		skillTypes = null;
		effectParams = null;
		consumeParams = null;
		descriptions = null;
		effectIds = null;
		specialRanges = null;
		specialParams = null;
		effects = null;
		ids = null;
		targetTypes = null;
		iconInfo = null;
		cooldownTable = null;
		specialTips = null;
		specialDescs = null;
		specialNames = null;
	}
}
