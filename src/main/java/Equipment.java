/*
 * Wraps one equipment item around item and suit tables that loadData reads once from
 * "/bin/equip.txt" into static arrays, all indexed by the row that findItemIndex returns for an
 * id. The level constructor picks an enhance level, at random when asked, then applyStats turns
 * the row's effect list into base and bonus stat arrays, with the bonus grown by compound interest
 * for each level. The getters add these together and fold primary stats into derived ones. enhance
 * spends material and money to raise the level. The description and draw methods render
 * requirements, stats and suit bonuses, and the suit helpers total bonuses across a set of
 * equipped items.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Equipment {
	/**
	 * Ranges from 0 to maxLevel; the level constructor throws outside that range and enhance stops
	 * at maxLevel.
	 */
	public byte enhanceLevel;
	public short itemId;
    /**
     * Parallel to itemIds: the price of an item sits at the row that findItemIndex returns for it.
     */
    public static short[] sellPrices;
    public static short[] buyPrices;
    /**
     * Upper bound for enhanceLevel, also shown in the message when enhance is refused.
     */
    public static byte maxLevel = (byte)7;
	/**
	 * Percent weights, one per starting enhance level; the level constructor walks them to turn a
	 * 1..100 roll into a level.
	 */
	private static byte[] proWeights;
    
	/**
	 * Also acts as the loaded flag: loadData parses the file only while this is null.
	 */
	public static String[] itemNames;
    private static short[] itemIds;
	private static String[] descs;
	public static byte[] slots;
	private static String[] iconPaths;
	/**
	 * One {width, height} pair per icon path, read with a 1-based icon index.
	 */
	private static byte[][] iconSizes;
	/**
	 * Per item row: [0] is the 1-based icon index and [1] is the animation frame plus one.
	 */
	public static byte[][] iconInfo;
    private static short[][] suitMembers;
    /**
     * Per suit row: a list of {attrCode, value} rows; row 0 is the partial-set bonus and row 1 the
     * full-set bonus, going by the "2/4" and "4/4" labels.
     */
    private static short[][][] suitEffects;
    /**
     * Per item row: a list of {attrCode, value} rows, or null when the table field was "0".
     */
    private static short[][][] effects;
    
	/**
	 * Indexed by levelTier, from 0 to 5, to colour the item name.
	 */
	private static int[] levelColors = new int[] { 16777215, 1626053, 1818146, 1583823, 8526577, 8388608 };
	private static String[] levelWords = new String[] { "", "稀有", "精致", "卓越", "完美", "传说" };
    
	static String[] slotNames = new String[] { "武器", "帽子", "衣服", "裤子", "鞋子", "饰物", "戒指" };
	
	private static String[][] suitAttrNames;
    /**
     * Per item row: rows of {1, minLevel} or {2, roleId...}, or null when the field was "0".
     */
    private static short[][][] requirements;
    private static int[] suitColors;
    
	private static short[] suitIds;
    public static short[] materialIds;
    
	/**
	 * When false, canEquip accepts any unit and buildDescription leaves out the requirement lines.
	 */
	boolean reqEnabled = true;
    
	/**
	 * Indexed by Unit stat slot. Filled only by applyStats, and only when the item row has
	 * effects.
	 */
	private short[] baseStats;
    private short[] bonusStats;
    
    public int serial;
    /**
     * nextSerial casts this to short, so serials run past 32767 into negative values.
     */
    private static int serialCounter = 1;

	/**
	 * Leaves itemId at 0, and findItemIndex returns -1 for 0, so stats stay unbuilt until itemId
	 * is set.
	 */
	public Equipment() {
		enhanceLevel = 0;
		this.serial = nextSerial();
	}
	
	/**
	 * A negative updateNum asks for a random level drawn from proWeights. Any other value is used
	 * as the level as given.
	 */
	public Equipment(final int itemId, int updateNum) {
		loadData();
		this.itemId = (short)itemId;
		this.serial = nextSerial();
		if (updateNum < 0) {
			// Example with weights {60,30,10}: a roll of 75 exceeds 60, leaving 15, which is at
			// most 30, so the level is 1. If the roll exceeds the sum of all weights, updateNum
			// stays negative and the check below throws.
			int v = UiRenderer.randomInt(1, 100);
			for (byte i = 0; i < proWeights.length; ++i) {
				if (v <= proWeights[i]) {
					updateNum = i;
					break;
				}
				v -= proWeights[i];
			}
            // The refine bonus is added after the weighted pick, so the sum can exceed maxLevel
            // and trigger the exception.
            if (ShopScreen2.refineLevel > 0) updateNum += (int)ShopScreen2.refineLevel;
		}
		if (updateNum < 0 || updateNum > maxLevel)
			throw new RuntimeException("updateNum > 7");
		this.enhanceLevel = (byte)updateNum;
		applyStats();
	}

	/**
	 * Maps levels to tiers: 0 to 0, 1-2 to 1, 3-4 to 2, 5 to 3, 6 to 4, and 7 or more to 5.
	 */
	private byte levelTier() {
		return (byte)((enhanceLevel == 0) ? 0
                      : ((enhanceLevel < 3) ? 1
                           : ((enhanceLevel < 5) ? 2
                                : ((enhanceLevel == 5) ? 3
                                     : ((enhanceLevel == 6) ? 4 : 5)))));
	}

	public final String getDisplayName() {
		return levelWords[levelTier()] + itemNames[findItemIndex(itemId)];
	}

	public static short nextSerial() {
		return (short)serialCounter++;
	}

	/**
	 * Rebuilds the stats from the item's effect rows. Each base value comes from the table and
	 * each bonus is the compound growth minus the base. Example: base 20 at 30% over level 2 gives
	 * 20 → 26 → 33, so the bonus is 13.
	 */
	private void applyStats() {
        short index;
		if ((index = findItemIndex(itemId)) < 0) return;
		
        if (effects[index] != null) {
			// New arrays on every call, so values left from the previous level are replaced, not
			// added to.
			baseStats = new short[Unit.maxCount];
			bonusStats = new short[Unit.maxCount];
            
			for (byte i = 0; i < effects[index].length; ++i) {
				short effectId;
				if ((effectId = effects[index][i][0]) == 1) {
                    //武艺
					baseStats[7] = effects[index][i][1];
					bonusStats[7] = (short)(compound(baseStats[7], 30, enhanceLevel) - baseStats[7]);
				}
                else if (effectId == 2) {
                    //体力
					baseStats[8] = effects[index][i][1];
					bonusStats[8] = (short)(compound(baseStats[8], 30, enhanceLevel) - baseStats[8]);
				}
                else if (effectId == 3) {
                    //智慧
					baseStats[9] = effects[index][i][1];
					bonusStats[9] = (short)(compound(baseStats[9], 30, enhanceLevel) - baseStats[9]);
				}
                else if (effectId == 4) {
                    //士气
					baseStats[10] = effects[index][i][1];
					bonusStats[10] = (short)(compound(baseStats[10], 30, enhanceLevel) - baseStats[10]);
				}
                else if (effectId == 5) {
					baseStats[0] = effects[index][i][1];
					bonusStats[0] = (short)(compound(baseStats[0], 30, enhanceLevel) - baseStats[0]);
                    //生命
				}
                else if (effectId == 6) {
                    //精神
					baseStats[1] = effects[index][i][1];
					bonusStats[1] = (short)(compound(baseStats[1], 30, enhanceLevel) - baseStats[1]);
				}
                else if (effectId == 7) {
                    //攻击
					baseStats[2] = effects[index][i][1];
					// Attack grows by 10% per level, defense by 20%, and the other stats by 30%.
					bonusStats[2] = (short)(compound(baseStats[2], 10, enhanceLevel) - baseStats[2]);
				}
                else if (effectId == 8) {
					baseStats[3] = effects[index][i][1];
					bonusStats[3] = (short)(compound(baseStats[3], 20, enhanceLevel) - baseStats[3]);
				}
                else if (effectId == 9) {
                    //回避
					baseStats[5] = effects[index][i][1];
					bonusStats[5] = (short)(compound(baseStats[5], 30, enhanceLevel) - baseStats[5]);
				}
                else if (effectId == 10) {
                    //会心
					baseStats[6] = effects[index][i][1];
					bonusStats[6] = (short)(compound(baseStats[6], 30, enhanceLevel) - baseStats[6]);
				}
                else if (effectId == 11) {
					// Speed takes only the base value and gets no level bonus.
					baseStats[4] = effects[index][i][1];
				}
			}
		}
	}

	//复利计算的
	public static int compound(int value, final int rate, final int num) {
		// Integer growth; when a step rounds to no change, the value is moved by one instead.
		// Example: compound(3,30,1) gives 3*30/100 = 0, so the value becomes 4. compound(100,60,2)
		// gives 160, then 256. A rate of 0 stops at the first step.
		int previousValue = value;
		for (byte i = 0; i < num; ++i) {
			if ((value += value * rate / 100) == previousValue) {
				if (rate > 0) {
					++value;
				}
                else {
                    if (rate >= 0) break;
					--value;
				}
			}
			previousValue = value;
		}
		return value;
	}

	public static void loadData() {
		try {
			if (itemNames == null) {
				String[][] data = null;
                // The same text is scanned for four sections: equip, iconPath, suit and equippro.
                // Any exception is printed and swallowed, so arrays filled before the failure stay
                // as they are.
                final String parseData = TextUtil.loadTextFile("/bin/equip.txt");
				data = TextUtil.parseTable(parseData, "equip:", "end", null, "\t");
				final String[][] iconPathsData = TextUtil.parseTable(parseData, "iconPath:", "end", "=");
                final String[][] suitData = TextUtil.parseTable(parseData, "suit:", "end", null, "\t");
				if (iconPathsData != null) {
					for (int i = 0; i < iconPathsData.length; ++i) {
						// Icon paths and sizes are kept only when pansShowType is above 1;
						// otherwise iconPaths stays null and getIcon returns null.
						if (GameConfig.pansShowType > 1) {
							iconPaths = TextUtil.appendString(iconPaths, iconPathsData[i][0]);
							final byte[] size = new byte[] { TextUtil.parseByte(iconPathsData[i][1]), TextUtil.parseByte(iconPathsData[i][2]) };
							iconSizes = TextUtil.appendByteRow(iconSizes, size);
						}
					}
				}
				proWeights = TextUtil.parseByteValues(parseData, "equippro:", "end", "=");
                
				if (data != null) {
					// effects and requirements are sized to the row count up front so that row j
					// lines up with the appended arrays; the other arrays grow one row at a time.
					effects = new short[data.length][][];
                    
					requirements = new short[data.length][][];

					for (short j = 0; j < data.length; ++j) {
						itemIds = TextUtil.appendShort(itemIds, TextUtil.parseShort(data[j][0]));
						itemNames = TextUtil.appendString(itemNames, data[j][1]);
						slots = TextUtil.appendByte(slots, TextUtil.parseByte(data[j][2]));
                        
						// A field of "0" means no effects, which leaves the row null.
						if (!data[j][3].equals("0")) {
                            effects[j] = TextUtil.parseShortGrid(data[j][3], "|", ",");
                        }
                        
						if (GameConfig.pansShowType > 1) {
							iconInfo = TextUtil.appendByteRow(iconInfo, TextUtil.splitBytes(data[j][4], ","));
						}
                        
						// A description of "0" is stored as an empty string, so descs keeps one
						// entry per row.
						if (data[j][5].trim().equals("0")) {
							descs = TextUtil.appendString(descs, "");
						}
                        else {
							descs = TextUtil.appendString(descs, data[j][5]);
						}
						buyPrices = TextUtil.appendShort(buyPrices, TextUtil.parseShort(data[j][6]));
						sellPrices = TextUtil.appendShort(sellPrices, TextUtil.parseShort(data[j][7]));
						if (!data[j][8].equals("0")) {
							requirements[j] = TextUtil.parseShortGrid(data[j][8], "|", ",");
						}
						materialIds = TextUtil.appendShort(materialIds, TextUtil.parseShort(data[j][9]));
					}
				}
				if (suitData != null) {
					// Suit rows follow the same pattern: suitEffects is sized up front and the
					// other suit arrays are appended in step.
					suitEffects = new short[suitData.length][][];
					for (short m = 0; m < suitData.length; ++m) {
						suitIds = TextUtil.appendShort(suitIds, TextUtil.parseShort(suitData[m][0]));
						suitAttrNames = TextUtil.appendStringRow(suitAttrNames, TextUtil.splitStrings(suitData[m][1], ","));
						if (!suitData[m][2].equals("0")) {
							suitEffects[m] = TextUtil.parseShortGrid(suitData[m][2], "|", ",");
						}
						suitMembers = TextUtil.appendShortRow(suitMembers, TextUtil.splitShorts(suitData[m][3], ","));
						suitColors = TextUtil.appendInt(suitColors, TextUtil.parseInt(suitData[m][4]));
					}
				}
			}
		}
        catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear search; an id of 0 or less returns -1 without scanning. Loads the tables first if
	 * they are absent.
	 */
	public static short findItemIndex(final int id) {
		if (itemIds == null) {
			loadData();
		}
		short index = -1;
		for (short i = 0; id > 0 && itemIds != null && i < itemIds.length; ++i) {
			if (itemIds[i] == id) {
				index = i;
				break;
			}
		}
		return index;
	}

	private static short findSuitIndex(final int id) {
		if (suitIds == null) {
			loadData();
		}
		short index = -1;
		for (short i = 0; id > 0 && suitIds != null && i < suitIds.length; ++i) {
			if (suitIds[i] == id) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Type 1 needs unit.stats[0] to be at least the listed value; type 2 needs the unit's roleId
	 * to be in the list. Other types are ignored, and an item without requirements always passes.
	 */
	public final boolean meetsRequirements(final Unit unit) {
		short index;
		if ((index = findItemIndex(itemId)) >= 0 && requirements != null && requirements[index] != null) {
			final short[][] array = requirements[index];
			for (int i = 0; i < array.length; ++i) {
				final byte type;
				if ((type = (byte)array[i][0]) == 1) {
					if (unit.stats[0] < array[i][1]) {
						return false;
					}
				} else if (type == 2) {
					// Drops the leading type code so that only role ids are searched.
					final short[] skills = new short[array[i].length - 1];
					System.arraycopy(array[i], 1, skills, 0, skills.length);
					if (!TextUtil.containsShort(skills, unit.roleId)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Each primary getter is the table value plus its level bonus.
	 */
	public final int getMartial() {
		return bonusStats[7] + baseStats[7];
	}

	public final int getStamina() {
		return bonusStats[8] + baseStats[8];
	}

	public final int getWisdom() {
		return bonusStats[9] + baseStats[9];
	}

	public final int getMorale() {
		return bonusStats[10] + baseStats[10];
	}

    //攻击，含武艺的加成
	public final int getAttack() {
		return baseStats[2] + bonusStats[2] + getMartial();
	}

	public final int getDefense() {
		return baseStats[3] + bonusStats[3];
	}

	public final int getLife() {
		// Life adds 10 per stamina point and spirit adds 3 per wisdom point. Evasion and crit each
		// add morale/10, so a morale of 25 adds 2 to each.
		return baseStats[0] + bonusStats[0] + getStamina() * 10;
	}

	public final int getSpirit() {
		return baseStats[1] + bonusStats[1] + getWisdom() * 3;
	}

	public final short getEvasion() {
		return (short)(baseStats[5] + bonusStats[5] + getMorale() / 10);
	}

	public final short getCrit() {
		return (short)(baseStats[6] + bonusStats[6] + getMorale() / 10);
	}

	public final short getSpeed() {
		return (short)(baseStats[4] + bonusStats[4]);
	}

	/**
	 * Checks run in order: material present, level below max, then enough money. Only after all
	 * three pass are the material and money spent.
	 */
	public final boolean enhance() {
		boolean success = false;
		final StringBuffer message = new StringBuffer();
		short materialId;
		if ((materialId = findMaterial()) > 0) {
			if (enhanceLevel < Equipment.maxLevel) {
				if (GameData.money >= getEnhanceCost()) {
					GameData.consumeStuff(materialId, 1);
					// getEnhanceCost is read again here; the level has not changed yet, so it
					// matches the value checked above.
					GameData.money -= getEnhanceCost();
					byte v = 100;
                    
                    //物品时精化控制
					boolean control = false;
					// Any itemBag entry with id 100 and a count above 0 turns off the roll. This
					// loop only checks that the entry is present.
					for (byte i = 0; i < GameData.itemBag.length; ++i) {
						if (GameData.itemBag[i][0] == 100) {
                            //安全补，必成功
							if (GameData.itemBag[i][1] > 0) {
								control = true;
								break;
							}
						}
					}
					if (!control) {
                        //随机一个值
						v = (byte)UiRenderer.randomInt(1, 100);
					}
					// Succeeds when the roll is at most 90-12*level: 90% at level 0, 54% at level
					// 3, 18% at level 6. A failure still keeps the spent material and money.
					if (!control && v > 90 - 12 * enhanceLevel) {
						message.append("精炼失败了！ 唉 ~ 就差一点点。小宝安全油 可以让您的精炼100%成功！");
					}
                    else {
						message.append("太好了！精炼成功了");
						++enhanceLevel;
						applyStats();
						success = true;
					}
				}
                else {
					message.append("金钱不够");
				}
			}
            else {
				message.append("装备已达最高等级" + Equipment.maxLevel + "级");
			}
		}
        else {
			message.append("缺少精炼材料");
		}
		// Shows the result dialog on every path, including refusals.
		GameCanvas.game.showDialog(message.toString(), (byte)0, 0);
		return success;
	}
    
	/**
	 * Starts at 100 plus every type-1 requirement level, or 120 with no requirements, then grows
	 * 60% per level. Example: requirement level 10 at level 2 gives 110 → 176 → 281.
	 */
	public final int getEnhanceCost() {
		final short index = findItemIndex(itemId);
		int cost = 100;
		if (requirements[index] != null) {
			for (byte b = 0; b < requirements[index].length; ++b) {
                //依靠物品等级循环的,每次都会加上相应的等级
				if (requirements[index][b][0] == 1) {
					cost += requirements[index][b][1];
				}
			}
		}
		else {
			cost += 20;
		}
        //然后再复合承上60
		cost = compound(cost, 60, enhanceLevel);
		// Levels 4 and 5 double the cost and level 6 triples it; for example, a grown cost of 500
		// at level 6 becomes 1500.
		if (enhanceLevel == 4) {
			cost <<= 1;
		}
        else if (enhanceLevel == 5) {
			cost <<= 1;
		}
        else if (enhanceLevel == 6) {
			cost *= 3;
		}
		return cost;
	}

	/**
	 * Builds buffers[0] (icon and name) and buffers[1] (description) only when they are null. The
	 * caller must null them to reflect a new level or selection.
	 */
	public final void draw(final Graphics g, final int offsetX, final int offsetY, final int width, final int height, final RichTextLayout[] buffers, final boolean isSelected) {
		short offset = 0;
		if (buffers[0] == null) {
			buffers[0] = new RichTextLayout();
			buffers[0].setPosition(offsetX, offsetY);
            
			final short index = findItemIndex(itemId);
            // With no iconInfo, icon index 0 is used; that works only because iconPaths and
            // iconSizes are then null as well.
            byte iconIndex = iconInfo == null ? 0 : iconInfo[index][0];
            
            //图标
            Image icon = getIcon(iconIndex);
			byte iconWidth = getIconSize(iconIndex)[0];
			byte iconHeight = getIconSize(iconIndex)[1];
			byte iconFrame = (byte)(iconInfo == null ? -1 : iconInfo[index][1] - 1);
			// The header is as tall as the icon or one text line, whichever is larger; the
			// description starts below it.
			offset = ((iconHeight > TextUtil.lineHeight) ? iconHeight : TextUtil.lineHeight);
			buffers[0].setSize(width, offset);
            //将动态图像添加到缓存图中
			buffers[0].addPositionedImage(icon, iconWidth, iconHeight, iconFrame);
			buffers[0].addText("  ", 16777215);
            
            //添加所持有的变强信息,Tips
			buffers[0].addColoredText(getDisplayName() + "+" + enhanceLevel
                                      , levelColors[levelTier()], 15626775);
            
			buffers[0].finishLayout();
            
		}
        
        if (buffers[0] != null) buffers[0].paintScrolling(g, 0, 2);
        
		if (buffers[1] == null) {
			buffers[1] = new RichTextLayout();
			// Unselected items get a 2-pixel gap above and below the description, selected ones 1
			// pixel.
			byte gap = 1;
			if (!isSelected) gap = 2;
            
            //用于装备对齐
			buffers[1].setPosition(offsetX, offsetY + offset + gap);
			buffers[1].setSize(width, height - offset - (gap << 1));
            //每个物品的具体说明
			buildDescription(buffers[1], 0, isSelected);
			buffers[1].computePages();
		}
        
        if (buffers[1] != null) buffers[1].paintScrolling(g, 0, 2);
        
	}
    
    /**
     * Same code-to-slot mapping that applyStats uses, for suit effect rows; -1 for unknown codes.
     */
    private static byte mapAttrIndex(int attrCode) {
        switch (attrCode) {
            case 1: return 7;
            case 2: return 8;
            case 3: return 9;
            case 4: return 10;
            case 5: return 0;
            case 6: return 1;
            case 7: return 2;
            case 8: return 3;
            case 9: return 5;
            case 10: return 6;
            case 11: return 4;
            default: return -1;
        }
    }

	/**
	 * Both parameters are ignored; this returns the plain comma-joined text form.
	 */
	public final String getDescription(final RichTextLayout out, final int detailLevel) {
		return buildDescription(null, 1, false);
	}

    //显示装备属性，用于描述.先是装备等级加成属性，再是套装能加的属性
	private String buildDescription(final RichTextLayout richText, final int format, final boolean isSelected) {
		final StringBuffer buffer = new StringBuffer();
		final short index = findItemIndex(itemId);
		buffer.append(getDisplayName());
		buffer.append("+" + enhanceLevel);
		String content = null;
        //装备描述
		if (reqEnabled && !isSelected) {
			if (index >= 0 && requirements != null && requirements[index] != null) {
				content = "装备需求：";
				// The requirement heading goes only to the layout; in text form the entries follow
				// the name directly.
				if (format == 0 && richText != null) {
					richText.parseText(content, null, 255);
				}
				final short[][] array = requirements[index];
                
                for (int b = 0; b < array.length; ++b) {
                    byte typeId;
                    if ((typeId = (byte)array[b][0]) == 1) {
                        content = "  人物等级" + array[b][1];
                    } else if (typeId == 2) {
                        content = "  适合人物：";
                        for (byte j = 1; j < array[b].length; ++j) {
                            // Only role ids 1, 2 and 3 are named; other ids add nothing.
                            if (array[b][j] == 1) {
                                content += " 周瑜 ";
                            } else if (array[b][j] == 2) {
                                content += " 孙策 ";
                            } else if (array[b][j] == 3) {
                                content += " 小乔 ";
                            }
                        }
                    }
                    if (format == 0 && richText != null) {
                        richText.parseText(" " + content, null, 255);
                    } else {
                        // In text form the first requirement is appended right after the level
                        // with no separator, and later ones are separated by commas.
                        if (b != 0) {
                            buffer.append("，");
                        }
                        buffer.append(content);
                    }
                }
            }
        }
        
        //主观属性加成的总和
		for (byte a = 0; effects[index] != null && a < effects[index].length; ++a) {
			final short attrCode;
			if ((attrCode = effects[index][a][0]) == 1) {
                //武艺
				content = Unit.statNames[7] + "+" + getMartial();
				if (format == 0 && richText != null) {
					// Lines are white when the item is selected and green otherwise.
					richText.parseText(" " + content, null, (isSelected ? 16777215 : 828002));
				}
                else {
					buffer.append("，" + content);
				}
			}
            else if (attrCode == 2) {
                //体力
				content = Unit.statNames[8] + "+" + getStamina();
				if (format == 0 && richText != null) {
					richText.parseText(" " + content, null, (isSelected ? 16777215 : 828002));
				}
                else {
					buffer.append("，" + content);
				}
			}
            else if (attrCode == 3) {
                //智慧
				content = Unit.statNames[9] + "+" + getWisdom();
				if (format == 0 && richText != null) {
					richText.parseText(" " + content, null, (isSelected ? 16777215 : 828002));
				}
                else {
					buffer.append("，" + content);
				}
			}
            else if (attrCode == 4) {
                //士气
				content = Unit.statNames[10] + "+" + getMorale();
				if (format == 0 && richText != null) {
					richText.parseText(" " + content, null, (isSelected ? 16777215 : 828002));
				}
                else {
					buffer.append("，" + content);
				}
			}
            else if (attrCode == 5) {
                //生命
				content = Unit.statNames[0] + "+" + getLife();
				if (format == 0 && richText != null) {
					richText.parseText(" " + content, null, (isSelected ? 16777215 : 828002));
				}
                else {
					buffer.append("，" + content);
				}
			}
            else if (attrCode == 6) {
                //精神
				content = Unit.statNames[1] + "+" + getSpirit();
				if (format == 0 && richText != null) {
					richText.parseText(" " + content, null, (isSelected ? 16777215 : 828002));
				}
                else {
					buffer.append("，" + content);
				}
			}
            else if (attrCode == 7) {
                //攻击
				content = Unit.statNames[2] + "+" + getAttack();
				if (format == 0 && richText != null) {
					richText.parseText(" " + content, null, (isSelected ? 16777215 : 828002));
				}
                else {
					buffer.append("，" + content);
				}
			}
            else if (attrCode == 8) {
                //防御
				content = Unit.statNames[3] + "+" + getDefense();
				if (format == 0 && richText != null) {
					richText.parseText(" " + content, null, (isSelected ? 16777215 : 828002));
				}
                else {
					buffer.append("，" + content);
				}
			}
            else if (attrCode == 9) {
                //回避
				content = Unit.statNames[5] + "+" + getEvasion();
				if (format == 0 && richText != null) {
					richText.parseText(" " + content, null, (isSelected ? 16777215 : 828002));
				}
                else {
					buffer.append("，" + content);
				}
			}
            else if (attrCode == 10) {
                //会心
				content = Unit.statNames[6] + "+" + getCrit();
				if (format == 0 && richText != null) {
					richText.parseText(" " + content, null, (isSelected ? 16777215 : 828002));
				}
                else {
					buffer.append("，" + content);
				}
			}
            
            else if (attrCode == 11) {
                //速度
				content = Unit.statNames[4] + "+" + getSpeed();
				if (format == 0 && richText != null) {
					richText.parseText(" " + content, null, (isSelected ? 16777215 : 828002));
				}
                else {
					buffer.append("，" + content);
				}
			}
		}
        
        //如果是选中的话就不显示套装条件
		if (!isSelected) {
			final short suitIndex;
			// Selected items skip suit bonuses and the description; otherwise the first suit that
			// lists this item is used.
			if ((suitIndex = findSuitIndexOfItem()) >= 0 && suitEffects != null && suitEffects[suitIndex] != null) {
				content = "套装属性：";
				if (format == 0 && richText != null) {
					richText.parseText(content, null, 255);
				}
                else {
					buffer.append("，" + content);
				}
                
				for (byte b3 = 0; b3 < suitEffects[suitIndex].length; ++b3) {
					final short[] effects;
					if ((effects = suitEffects[suitIndex][b3]) != null && effects.length >= 2) {
						// The suit value is the raw table value; it gets no level growth.
						content = suitAttrNames[suitIndex][b3] + "：" + Unit.statNames[mapAttrIndex(effects[0])] + "+" + effects[1];
						String s2 = content + "（";
						if (b3 == 0) {
							s2 += "2/4）";
						}
                        else if (b3 == 1) {
							s2 += "4/4）";
						}
						content = s2;
						if (format == 0 && richText != null) {
							richText.parseText(" " + content, null, suitColors[suitIndex]);
						}
                        else {
							if (b3 != 0) {
								buffer.append("，");
							}
							buffer.append(content);
						}
					}
				}
			}
			if (format == 0 && richText != null) {
				// The free-text description appears only in layout form.
				richText.parseText(descs[index], null, 3618615);
			}
		}
		return buffer.toString();
	}

	/**
	 * Returns slot 0 for an unknown item, the same as a real slot-0 item.
	 */
	public final byte getSlot() {
		short index = 0;
		if ((index = findItemIndex(itemId)) >= 0) {
			return slots[index];
		}
		return 0;
	}

    //查找背包中的精炼材料
	public final short findMaterial() {
		for (short b = 0; GameData.stuffBag != null && b < GameData.stuffBag.length; ++b) {
			if (GameData.stuffBag[b][0] == materialIds[findItemIndex(itemId)]) {
				return GameData.stuffBag[b][0];
			}
		}
		return -1;
	}

	public final boolean canEquip(final Unit unit) {
		boolean canEquip = true;
		if (reqEnabled && !meetsRequirements(unit)) {
			canEquip = false;
		}
		return canEquip;
	}

	/**
	 * The index is 1-based, so icon 1 reads iconPaths[0].
	 */
	public static Image getIcon(final int index) {
		Image img = null;
		if (iconPaths != null) {
			img = ResourceCache.loadImageOwned(iconPaths[index - 1], 0);
		}
		return img;
	}

	/**
	 * Returns {0,0} when icon sizes were not loaded.
	 */
	public static byte[] getIconSize(final int index) {
		final byte[] size = { 0, 0 };
		if (iconSizes != null) {
			size[0] = iconSizes[index - 1][0];
			size[1] = iconSizes[index - 1][1];
		}
		return size;
	}

	/**
	 * Returns the first suit whose member list holds this itemId, or -1.
	 */
	private short findSuitIndexOfItem() {
		if (suitMembers != null) {
			for (short i = 0; i < suitMembers.length; ++i) {
				for (byte j = 0; j < suitMembers[i].length; ++j) {
					if (itemId == suitMembers[i][j]) {
						return i;
					}
				}
			}
		}
		return -1;
	}

    //查找是否有物品套装
	public final short getSuitEffect(final short[][][] array, final boolean candidate, final byte statIndex) {
		if (array == null) return 0;
		
		short effectRow = -1;
		for (short i = 0; i < suitMembers.length; ++i) {
			if (suitMembers[i] != null && TextUtil.containsShort(suitMembers[i], this.itemId)) {
                //判断匹配的种类是否有
				for (short j = 0; j < array.length; ++j) {
					if (suitIds[i] == array[j][0][0]) {
						if (!candidate) {
							if (array[j][1].length == 2) {
								effectRow = 0;
							}
                            else if (array[j][1].length == 4) {
								effectRow = 1;
							}
						}
                        else if (TextUtil.containsShort(array[j][1], this.itemId)) {
                            if (array[j][1].length == 2) {
								effectRow = 0;
							}
                            else if (array[j][1].length == 4) {
								effectRow = 1;
							}
						}
                        else {
							if (array[j][1].length == 1) {
								effectRow = 0;
							}
                            else if (array[j][1].length == 3) {
								effectRow = 1;
							}
						}
						if (effectRow < 0 || mapAttrIndex(suitEffects[i][effectRow][0]) != statIndex) continue;
						
						return suitEffects[i][effectRow][1];
					}
				}
			}
		}
		return 0;
	}

	/**
	 * 4 or more members apply every effect row of the suit, and 2 or 3 apply row 0 only. The sum
	 * covers rows whose stat matches statIndex, while every applied row is listed. Example: rows
	 * {7,15},{8,20} with 4 members and statIndex 2 return 15.
	 */
	public static int applySuitEffects(final short[][][] array, final byte statIndex, final RichTextLayout richText) {
		if (array == null) {
            //返回套装
			if (richText != null) richText.parseText("套装效果：无", null, 128);

			return 0;
		}
        
		int val = 0;
		if (richText != null) {
			richText.parseText("套装效果：", null, 128);
		}
		for (short i = 0; i < array.length; ++i) {
            //如果不等于-1 就存在该物品
			short suitIndex;
			if ((suitIndex = findSuitIndex(array[i][0][0])) >= 0 && suitEffects != null && suitEffects[suitIndex] != null) {
				final short len = (short)array[i][1].length;
				byte effectNum = 0;
				if (len >= 4) {
					effectNum = (byte)suitEffects[suitIndex].length;
				}
                else if (len >= 2) {
					effectNum = 1;
				}
				if (effectNum <= 0) continue;
				
				for (byte j = 0; j < effectNum; ++j) {
					final short[] suitAttr;
					if ((suitAttr = suitEffects[suitIndex][j]) == null || suitAttr.length < 2) continue;
					
					final short attrKey = mapAttrIndex(suitAttr[0]);
					final short attrVal = suitAttr[1];
					if (attrKey == statIndex) {
						val += attrVal;
					}
					String s = "  " + suitAttrNames[suitIndex][j] + "：";
					s = s + Unit.statNames[attrKey] + "+" + attrVal;
					if (richText != null) richText.parseText(s, null, 128);
				}
			}
		}
		return val;
	}

	/**
	 * For each suit, collects the itemIds of the given items that belong to it, producing
	 * {{suitId},{ids}}. The same item passed twice is counted twice.
	 */
	public static short[][][] buildSuitEffects(final Equipment[] items) {
		short[][][] result = null;
		if (items == null || suitMembers == null) return result;
		
		for (short i = 0; i < suitMembers.length; ++i) {
			short[] suitComponentIds = null;
			for (byte j = 0; j < items.length; ++j) {
				if (suitMembers[i] != null && items[j] != null && TextUtil.containsShort(suitMembers[i], items[j].itemId)) {
					suitComponentIds = TextUtil.appendShort(suitComponentIds, items[j].itemId);
				}
			}
			if (suitComponentIds != null) {
				final short[][] suitData;
				(suitData = new short[2][])[0] = new short[1];
				suitData[0][0] = suitIds[i];
				suitData[1] = suitComponentIds;
				result = UiRenderer.appendShortGrid(result, suitData);
			}
		}
		return result;
	}

	/**
	 * Drops every loaded table; the next findItemIndex or findSuitIndex call reloads them, since
	 * itemNames is null again.
	 */
	public static void clearData() {
		buyPrices = (sellPrices = null);
		proWeights = null;
		itemIds = null;
		slots = null;
		descs = null;
		iconPaths = null;
		itemNames = null;
		effects = null;
		requirements = null;
		iconInfo = null;
		iconSizes = null;
		materialIds = null;
		suitIds = null;
		suitEffects = null;
		suitAttrNames = null;
		suitMembers = null;
		suitColors = null;
	}
}
