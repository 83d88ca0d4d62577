/*
 * Runs a turn-based battle between the active party and the scene's enemies, and addresses every
 * unit by one byte: 0 to 9 is a hero's index, 10 plus i is enemy i. reset builds both sides and
 * calls skipTurn, which walks turnPos to each living hero in turn for command input (battleState
 * 1). When no hero is left to ask, nextTurn ticks buffs and cooldowns and sorts everyone alive by
 * speed into actOrder. update then plays one actor over 13 calls, and act resolves the move on the
 * fifth call. checkEnd runs after each actor and at each round start; finish fills resultPanel and
 * sets battleState 4 or 5, after which update does nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {
    // the stat (Unit.statNames) that skill effect types 2..8 raise
    private static final byte[] buffStats = {0, 0, 1, 2, 3, 7, 8, 9, 10};
    static final String[] commandNames = {"\u653b\u51fb", "\u6280\u80fd", "\u9053\u5177", "\u9003\u8dd1", "\u5546\u5e97", "\u626b\u654c", "\u81ea\u52a8"};
    /**
     * 1 is the running battle. update, and most of paint, do nothing in any other phase.
     */
    byte phase;
    /**
     * 1 while commands are chosen, 2 while a hero acts, 3 while an enemy acts, 4 won, 5 lost.
     */
    byte battleState;
    /**
     * 0 shows the command bar, 2 or 4 the skill or item menu, and any other value the target
     * markers.
     */
    byte displayMode;
    Unit[] heroes;
    byte[] heroOrder;
    /**
     * Position in heroOrder of the hero choosing a command. It is -1 before the first hero, so
     * that skipTurn starts scanning at 0.
     */
    byte turnPos;
    byte activeHero;
    byte[] commandCursor;
    Unit[] enemies;
    byte enemyCount;
    byte selectedSkill;
    byte selectedItem;
    short[][] itemList;
    ChoiceList actionMenu;
    boolean scripted;
    boolean autoBattle;
    boolean restarting;
    RichTextLayout resultPanel;
    private Image background;
    private Sprite[] heroSprites;
    /**
     * Unit bytes in acting order for this round, fastest first; actPos indexes it.
     */
    private byte[] actOrder;
    private byte actPos;
    /**
     * Counts the update calls spent on the current actor, from 0 to 12.
     */
    private byte actTimer;
    /**
     * One slot per unit byte, so 10 + enemyCount slots cover heroes 0 to 9 and every enemy. A new
     * text in a slot replaces the old one.
     */
    private WaveText[] hitTexts;
    /**
     * Enemies aim at this hero while it lives. It is cleared when tauntTurns counts down to 0 in
     * nextTurn.
     */
    private Unit taunter;
    private byte tauntTurns;

    // experience needed for the next level
    static int expForLevel(int level) {
        // Level 1 needs 100, level 2 needs 190, level 3 needs 340.
        return level * level * 30 + 70;
    }

    public final void reset() {
        EnemyTable.loadEnemies();
        scripted = GameCanvas.game.scene.script.running;
        heroes = GameData.getActiveMembers();
        heroOrder = new byte[heroes.length];
        commandCursor = new byte[heroes.length];
        heroSprites = new Sprite[heroes.length];
        for (byte i = 0; i < heroes.length; i++) {
            // The heroes choose commands in index order.
            heroOrder[i] = i;
            heroes[i].targets = null;
            // team.txt battleAni: the hero's battle figure; without one the map figure stands in
            heroSprites[i] = heroes[i].effect;
            if (heroes[i].battleAnimation != null) {
                heroSprites[i] = new Sprite();
                heroSprites[i].loadWithIndex("/battle/" + heroes[i].battleAnimation, "/battle/pics", 0);
            }
        }
        short[] ids = GameCanvas.game.scene.battleEnemies;
        enemyCount = (byte) ids.length;
        enemies = new Unit[enemyCount];
        for (byte i = 0; i < enemyCount; i++) {
            short row = EnemyTable.findEnemyIndex(ids[i]);
            enemies[i] = new Unit(ResourceCache.loadImage("/battle/" + EnemyTable.enemyImages[row]), EnemyTable.enemyNames[row]);
            enemies[i].roleId = ids[i];
            enemies[i].stats = new int[EnemyTable.statCount];
            // Stats are copied so that damage leaves the table row untouched; paint reads that
            // row's life as the full value for the health bar.
            System.arraycopy(EnemyTable.enemyStats[row], 0, enemies[i].stats, 0, EnemyTable.statCount);
        }
        hitTexts = new WaveText[10 + enemyCount];
        short scene = GameData.indexOfSceneId(GameData.chapterId);
        if (scene >= 0 && GameData.sceneBattleMaps != null && scene < GameData.sceneBattleMaps.length) {
            background = ResourceCache.loadImage(GameData.battleMaps[GameData.sceneBattleMaps[scene]][0]);
        }
        UiRenderer.loadDigitImages(2);
        UiRenderer.loadDigitImages(3);
        // turnPos is set to -1 before skipTurn so that the first living hero chooses first.
        phase = 1;
        turnPos = -1;
        skipTurn();
        if (GameData.battleInText != null) {
            GameCanvas.game.showMessage(GameData.battleInText, true);
        }
        GameCanvas.game.splash = null;
    }

    public final void skipTurn() {
        displayMode = 0;
        battleState = 1;
        // Scans from the slot after turnPos for a hero with life left (stats[3]); dead heroes give
        // no command. Example: hero 0 dead and hero 1 alive with turnPos -1 picks hero 1. When no
        // hero is left, the round starts.
        for (byte p = (byte) (turnPos + 1); p < heroOrder.length; p++) {
            if (heroes[heroOrder[p]].stats[3] > 0) {
                turnPos = p;
                activeHero = heroOrder[p];
                return;
            }
        }
        nextTurn();
    }

    // the commands are in: everybody alive acts, the fastest first
    public final void nextTurn() {
        displayMode = 0;
        // A finished battle starts no round. checkEnd returns false only while both a hero and an
        // enemy live, so actOrder below is never null.
        if (checkEnd()) {
            return;
        }
        // The taunt lasts for tauntTurns round starts.
        if (tauntTurns > 0 && --tauntTurns == 0) {
            taunter = null;
        }
        actOrder = null;
        for (byte i = 0; i < heroes.length; i++) {
            Unit u = heroes[i];
            tickBuffs(u);
            for (byte s = 0; u.skills != null && s < u.skills.length; s++) {
                if (u.skills[s].cooldownLeft > 0) {
                    u.skills[s].cooldownLeft--;
                }
            }
            if (u.stats[3] > 0) {
                // update sets restarting for auto battle. Clearing targets makes enemyTarget pick
                // the first living enemy.
                if (restarting) {
                    u.targets = null;
                }
                actOrder = TextUtil.appendByte(actOrder, i);
            }
        }
        for (byte i = 0; i < enemyCount; i++) {
            tickBuffs(enemies[i]);
            if (enemies[i].stats[3] > 0) {
                actOrder = TextUtil.appendByte(actOrder, 10 + i);
            }
        }
        // Insertion sort by speed, fastest first. Equal speeds keep their order: heroes before
        // enemies, lower index first. Example: hero 0 speed 5, hero 1 speed 9 and enemy 10 speed 7
        // give 1, 10, 0.
        for (int i = 1; i < actOrder.length; i++) {
            byte who = actOrder[i];
            int j = i;
            for (; j > 0 && power(unitAt(actOrder[j - 1]), 2) < power(unitAt(who), 2); j--) {
                actOrder[j] = actOrder[j - 1];
            }
            actOrder[j] = who;
        }
        restarting = false;
        actPos = 0;
        actTimer = 0;
        battleState = 2;
    }

    public final void update() {
        if (phase != 1 || battleState != 2 && battleState != 3) {
            return;
        }
        if (actPos >= actOrder.length) {
            // When the round is over, auto battle puts every hero on plain attack and starts the
            // next round at once. Otherwise command input begins again from the first living hero.
            if (autoBattle) {
                for (byte i = 0; i < heroes.length; i++) {
                    heroes[i].actionState = 0;
                }
                restarting = true;
                nextTurn();
            } else {
                turnPos = -1;
                skipTurn();
            }
            return;
        }
        byte who = actOrder[actPos];
        Unit u = unitAt(who);
        // A unit killed earlier in the round loses its turn.
        if (u.stats[3] <= 0) {
            actPos++;
            return;
        }
        battleState = (byte) (who < 10 ? 2 : 3);
        // Call 0 steps the actor 12 pixels toward the other side, call 4 resolves the move, and
        // call 12 steps back and passes on. checkEnd stops the battle as soon as one side is wiped
        // out.
        if (actTimer == 0) {
            u.drawOffsetX = (short) (who < 10 ? -12 : 12);
        } else if (actTimer == 4) {
            act(who, u);
        } else if (actTimer == 12) {
            u.drawOffsetX = 0;
            actPos++;
            actTimer = 0;
            checkEnd();
            return;
        }
        actTimer++;
    }

    private void act(byte who, Unit u) {
        if (who >= 10) {
            Unit to = taunter;
            // This ends because a hero is alive while the battle runs, since checkEnd ends it
            // otherwise.
            while (to == null || to.stats[3] <= 0) {
                to = heroes[Math.abs(GameCanvas.random.nextInt()) % heroes.length];
            }
            short row = EnemyTable.findEnemyIndex(u.roleId);
            // Each skill in the enemy's row rolls its percent chance in order, and the first
            // success is used at level stats[6]. Its damage is computed once; scope 2 hits every
            // living hero, any other scope only the chosen one. With no success, the enemy makes a
            // plain attack.
            for (byte j = 0; EnemyTable.skillIds[row] != null && j < EnemyTable.skillIds[row].length
                    && j < EnemyTable.skillChances[row].length; j++) {
                short skill = EnemyTable.skillIds[row][j];
                if (Math.abs(GameCanvas.random.nextInt()) % 100 < EnemyTable.skillChances[row][j] && Skill.findIndex(skill) >= 0) {
                    int damage = Skill.calcDamage(u, skill, u.stats[6], (byte) 2);
                    for (byte h = 0; h < heroes.length; h++) {
                        if (heroes[h] == to || Skill.targetScopes[Skill.findIndex(skill)] == 2 && heroes[h].stats[3] > 0) {
                            strike(u, h, damage);
                        }
                    }
                    return;
                }
            }
            for (byte h = 0; h < heroes.length; h++) {
                if (heroes[h] == to) {
                    strike(u, h, power(u, 0));
                }
            }
        } else if (u.actionState == 0) {
            strike(u, enemyTarget(u), power(u, 0));
        } else if (u.actionState == 1) {
            Skill skill = u.skills[u.pendingSkillSlot];
            byte[] types = Skill.getTypeList(skill.skillId);
            // The spirit cost is paid, floored at 0, and the full cooldown restarts.
            u.stats[5] = Math.max(0, u.stats[5] - skill.getConsumeAmount());
            skill.cooldownLeft = skill.cooldown;
            // A first type of 1 marks a damaging skill. Otherwise the types from index 1 on each
            // name one effect.
            if (types[0] == 1) {
                byte[] list = skill.targetScope == 2 ? getAliveEnemyIndexes() : new byte[]{enemyTarget(u)};
                for (byte i = 0; i < list.length; i++) {
                    strike(u, list[i], Skill.calcDamage(u, skill.skillId, skill.level, (byte) 1));
                }
            } else {
                int value = Skill.calcValue(u, skill.skillId, skill.level);
                byte turns = Skill.calcDuration(skill.skillId, skill.level);
                for (byte k = 1; k < types.length; k++) {
                    // Type 10 lowers the defence of every enemy, living or not. Every other type
                    // acts only on the hero's living chosen targets. A new bonus replaces an
                    // existing one instead of adding to it.
                    for (byte i = 0; i < enemyCount && types[k] == 10; i++) {
                        enemies[i].defenseBonus = (short) -value;
                        enemies[i].defenseGrowth = turns;
                        hitText((byte) (10 + i), Unit.statNames[3] + "-" + value);
                    }
                    for (byte i = 0; u.targets != null && i < u.targets.length && types[k] != 10; i++) {
                        Unit to = unitAt(u.targets[i]);
                        if (to.stats[3] <= 0) {
                            continue;
                        }
                        if (types[k] == 1) {
                            to.stats[3] = Math.min(to.getLifeTotal(), to.stats[3] + value);
                            hitText(u.targets[i], "+" + value);
                        } else if (types[k] == 2) {
                            to.stats[5] = Math.min(to.getSpiritTotal(), to.stats[5] + value);
                        } else if (types[k] == 3) {
                            to.attackBonus = (short) value;
                            to.attackGrowth = turns;
                        } else if (types[k] == 4) {
                            to.defenseBonus = (short) value;
                            to.defenseGrowth = turns;
                        } else if (types[k] == 5) {
                            to.martialBonus = (short) value;
                            to.martialGrowth = turns;
                        } else if (types[k] == 6) {
                            to.staminaBonus = (short) value;
                            to.staminaGrowth = turns;
                        } else if (types[k] == 7) {
                            to.wisdomBonus = (short) value;
                            to.wisdomGrowth = turns;
                        } else if (types[k] == 8) {
                            to.moraleBonus = (short) value;
                            to.moraleGrowth = turns;
                        } else if (types[k] == 9) {
                            taunter = to;
                            tauntTurns = turns;
                        }
                        if (types[k] > 1 && types[k] < 9) {
                            // Example: type 3 maps through buffStats to statNames[1].
                            hitText(u.targets[i], Unit.statNames[buffStats[types[k]]] + "+" + value);
                        }
                    }
                }
            }
            skill.levelUp(u);
        } else if (u.actionState == 2) {
            short id = itemList[u.pendingItemSlot][0];
            if (GameData.countItemInBag(id) > 0) {
                // GameData.useItem works on party members: on the enemy side the item's amount is damage
                for (byte i = 0; u.targets[0] >= 10 && i < u.targets.length; i++) {
                    if (unitAt(u.targets[i]).stats[3] > 0) {
                        hurt(u.targets[i], GameData.itemEffects[GameData.indexOfItem(id)][0][1]);
                    }
                }
                GameData.useItem(targetsOf(u), id);
            }
        }
    }

    // one blow: the target may evade, a crit doubles it, half the defence is taken off
    private void strike(Unit from, byte to, int power) {
        Unit target = unitAt(to);
        if (Math.abs(GameCanvas.random.nextInt()) % 100 < power(target, 3)) {
            hitText(to, "\u95ea\u907f");
            return;
        }
        // Evasion and crit are percent chances. Example: power 100 against defence 40 gives 80,
        // plus a random 0 to 8; a crit doubles that to between 160 and 176.
        int damage = Math.max(1, power - power(target, 1) / 2);
        damage += Math.abs(GameCanvas.random.nextInt()) % (damage / 10 + 1);
        if (Math.abs(GameCanvas.random.nextInt()) % 100 < power(from, 4)) {
            damage <<= 1;
        }
        hurt(to, damage);
    }

    private void hurt(byte to, int damage) {
        Unit target = unitAt(to);
        // Life never drops below 0. An enemy brought to 0 is reported to Task.onKill.
        target.stats[3] = Math.max(0, target.stats[3] - damage);
        if (to >= 10 && target.stats[3] == 0) {
            Task.onKill(target.roleId);
        }
        hitText(to, "-" + damage);
    }

    private void hitText(byte who, String text) {
        // The text appears 40 pixels above the unit.
        hitTexts[who] = new WaveText(text, unitX(who), unitY(who) - 40, 0);
        hitTexts[who].setColors(16711680, 16777215);
    }

    // attack, defence, speed, evasion, crit (kind 0..4): a hero's from its getters, an enemy's from its enemy.txt row
    private static int power(Unit u, int kind) {
        if (u.statsReady) {
            switch (kind) {
            case 0: return u.getAttackTotal();
            case 1: return u.getDefenseTotal();
            case 2: return u.getSpeedTotal();
            case 3: return u.getEvasionTotal();
            default: return u.getCritTotal();
            }
        }
        // Without statsReady the raw stats are used: attack stats[4] plus bonus, defence stats[8]
        // plus bonus, speed 9, evasion 10, crit 7. Any kind above 3 reads crit.
        switch (kind) {
        case 0: return u.stats[4] + u.attackBonus;
        case 1: return u.stats[8] + u.defenseBonus;
        case 2: return u.stats[9];
        case 3: return u.stats[10];
        default: return u.stats[7];
        }
    }

    /**
     * Each bonus has a round counter, where 0 means no bonus. The bonus is cleared at the round
     * start that brings the counter to 0, so a bonus set with 3 is removed at the third round
     * start after it was set.
     */
    private static void tickBuffs(Unit u) {
        if (u.attackGrowth > 0 && --u.attackGrowth == 0) {
            u.attackBonus = 0;
        }
        if (u.defenseGrowth > 0 && --u.defenseGrowth == 0) {
            u.defenseBonus = 0;
        }
        if (u.martialGrowth > 0 && --u.martialGrowth == 0) {
            u.martialBonus = 0;
        }
        if (u.staminaGrowth > 0 && --u.staminaGrowth == 0) {
            u.staminaBonus = 0;
        }
        if (u.wisdomGrowth > 0 && --u.wisdomGrowth == 0) {
            u.wisdomBonus = 0;
        }
        if (u.moraleGrowth > 0 && --u.moraleGrowth == 0) {
            u.moraleBonus = 0;
        }
    }

    private Unit unitAt(byte who) {
        // A byte below 10 is a hero index; otherwise it is enemy who - 10.
        return who < 10 ? heroes[who] : enemies[who - 10];
    }

    private byte enemyTarget(Unit u) {
        // Uses the hero's first chosen target if that is a living enemy, else the first living
        // enemy. It needs at least one living enemy.
        byte to = u.targets != null ? u.targets[0] : 0;
        if (to < 10 || enemies[to - 10].stats[3] <= 0) {
            to = getAliveEnemyIndexes()[0];
        }
        return to;
    }

    private Unit[] targetsOf(Unit u) {
        // Needs a non-null targets list.
        Unit[] list = new Unit[u.targets.length];
        for (byte i = 0; i < list.length; i++) {
            list[i] = unitAt(u.targets[i]);
        }
        return list;
    }

    public final Unit[] getTargetHeroes() {
        return targetsOf(heroes[activeHero]);
    }

    public final byte[] getAliveEnemyIndexes() {
        // Stays null when every enemy is down; checkEnd uses that as the win test.
        byte[] list = null;
        for (byte i = 0; i < enemyCount; i++) {
            if (enemies[i].stats[3] > 0) {
                list = TextUtil.appendByte(list, 10 + i);
            }
        }
        return list;
    }

    private boolean checkEnd() {
        // Win is checked before loss, so a round that kills both sides counts as won.
        if (getAliveEnemyIndexes() == null) {
            finish(true);
            return true;
        }
        for (byte i = 0; i < heroes.length; i++) {
            if (heroes[i].stats[3] > 0) {
                return false;
            }
        }
        finish(false);
        // On a loss, unless GameData.enabled or the script requires a loss, a confirm dialog with
        // code 2 is shown.
        if (!GameData.enabled && !GameCanvas.game.scene.script.mustLose) {
            GameCanvas.game.scene.showConfirm(ShopScreen2.purchaseTable[0][0], "\u961f\u4f0d\u5168\u706d\uff0c\u662f\u5426\u539f\u5730\u590d\u6d3b\u5e76\u6062\u590d\u5168\u90e8\u72b6\u6001\u7ee7\u7eed\u6218\u6597\uff1f\uff08\u9644\u8d601000\u4e24\uff09", (byte) 2);
        }
        return true;
    }

    // the result panel: spoils and level-ups when won; a lost party is carried home and nursed back
    private void finish(boolean won) {
        // Buffs are cleared first so that syncTeamStats stores unbuffed stats.
        endBattleFlee();
        StringBuffer text = new StringBuffer();
        if (won) {
            text.append(GameData.winText != null ? GameData.winText : "");
            int exp = 0;
            int money = 0;
            for (byte i = 0; i < enemyCount; i++) {
                short row = EnemyTable.findEnemyIndex(enemies[i].roleId);
                // For enemies, stats[1] is the experience reward and stats[2] the money reward.
                exp += enemies[i].stats[1];
                money += enemies[i].stats[2];
                for (byte j = 0; EnemyTable.itemDrops[row] != null && j < EnemyTable.itemDrops[row].length; j++) {
                    // Each drop chance is a percent scaled by dropBoost[2]; fixed rewards are
                    // always given.
                    if (Math.abs(GameCanvas.random.nextInt()) % 100 < EnemyTable.dropChances[row][j] * ShopScreen2.dropBoost[2]) {
                        give(EnemyTable.itemDrops[row][j], 1, text);
                    }
                }
                for (byte j = 0; EnemyTable.rewardIds[row] != null && j < EnemyTable.rewardIds[row].length; j++) {
                    give(EnemyTable.rewardIds[row][j], EnemyTable.rewardCounts[row][j], text);
                }
            }
            // Only experience is scaled; money is not.
            exp *= ShopScreen2.attackBoost[2];
            GameData.money += money;
            text.append("|\u83b7\u5f97\u7ecf\u9a8c").append(exp).append("|\u83b7\u5f97\u94f6\u4e24").append(money);
            for (byte i = 0; i < heroes.length; i++) {
                Unit hero = heroes[i];
                // Only living heroes gain experience.
                if (hero.stats[3] > 0) {
                    int level = hero.stats[0];
                    hero.stats[1] += exp;
                    // Example: a level 1 hero with 50 of 100 gaining 250 has 300, so level 2 with
                    // 200 of 190, then level 3 with 10 of 340.
                    while (hero.stats[1] >= hero.stats[2]) {
                        hero.stats[0]++;
                        hero.stats[1] -= hero.stats[2];
                        hero.stats[2] = expForLevel(hero.stats[0]);
                    }
                    text.append(Task.applyGrowth(hero, (byte) (hero.stats[0] - level), null, 1));
                }
            }
        } else {
            text.append(GameData.loseText != null ? GameData.loseText : "");
            for (byte i = 0; i < heroes.length; i++) {
                // A lost party gets full life and spirit back.
                heroes[i].stats[3] = heroes[i].getLifeTotal();
                heroes[i].stats[5] = heroes[i].getSpiritTotal();
            }
        }
        GameData.syncTeamStats(heroes);
        resultPanel = new RichTextLayout();
        resultPanel.setPosition(36, 46);
        resultPanel.setSize(GameCanvas.game.screenWidth - 72, GameCanvas.game.screenHeight - 92);
        resultPanel.parseText(text.toString(), "|", 16777215);
        resultPanel.computePages();
        battleState = (byte) (won ? 4 : 5);
    }

    // a drop: an item, a piece of equipment or a material, whichever table has the id
    private static void give(short id, int count, StringBuffer text) {
        String name = null;
        short index;
        // The tables are tried in order (item, equipment, material) and the first that has the id
        // wins. An unknown id adds nothing and writes no line.
        if ((index = GameData.indexOfItem(id)) >= 0) {
            GameData.addItem(id, count);
            name = GameData.itemNameList[index];
        } else if ((index = Equipment.findItemIndex(id)) >= 0) {
            for (int i = 0; i < count; i++) {
                GameData.addEquip(id, -1);
            }
            name = Equipment.itemNames[index];
        } else if ((index = GameData.indexOfMat(id)) >= 0) {
            GameData.addStuff(id, count);
            name = GameData.matNames[index];
        }
        if (name != null) {
            text.append("|\u83b7\u5f97").append(name).append("\u00d7").append(count);
        }
    }

    public final void endBattleFlee() {
        // Clears all six bonuses and their counters, the step offset and every cooldown, then
        // writes the party stats back.
        for (byte i = 0; i < heroes.length; i++) {
            Unit u = heroes[i];
            u.attackBonus = u.defenseBonus = u.martialBonus = u.staminaBonus = u.wisdomBonus = u.moraleBonus = 0;
            u.attackGrowth = u.defenseGrowth = u.martialGrowth = u.staminaGrowth = u.wisdomGrowth = u.moraleGrowth = 0;
            u.drawOffsetX = 0;
            for (byte s = 0; u.skills != null && s < u.skills.length; s++) {
                u.skills[s].cooldownLeft = 0;
            }
        }
        GameData.syncTeamStats(heroes);
    }

    public final void buildSkillMenu() {
        Unit hero = heroes[activeHero];
        if (actionMenu == null) {
            actionMenu = new ChoiceList();
        } else {
            actionMenu.clear();
        }
        actionMenu.mode = 0;
        for (byte s = 0; hero.skills != null && s < hero.skills.length; s++) {
            Skill skill = hero.skills[s];
            // Skills still cooling down or costing more spirit than the hero has are listed
            // anyway, tinted grey.
            int tint = skill.cooldownLeft > 0 || hero.stats[5] < skill.getConsumeAmount() ? 11184810 : 0;
            // name and level, MP cost, rounds of cooldown left
            String text = skill.name + skill.level + "\u7ea7 " + Unit.statNames[1] + skill.getConsumeAmount()
                    + (skill.cooldownLeft > 0 ? " \u51b7\u5374" + skill.cooldownLeft : "");
            actionMenu.addItem(text, null, 0, 0, 0, skill.skillId, skill.level, tint);
        }
        actionMenu.selectedIndex = 0;
    }

    public final void buildItemMenu() {
        if (actionMenu == null) {
            actionMenu = new ChoiceList();
        } else {
            actionMenu.clear();
        }
        actionMenu.mode = 1;
        itemList = null;
        selectedItem = 0;
        for (short i = 0; GameData.itemBag != null && i < GameData.itemBag.length; i++) {
            short index = GameData.indexOfItem(GameData.itemBag[i][0]);
            // Only usable items with a count above 0 are listed. itemList rows follow the menu
            // rows, so a menu index picks the same item in itemList.
            if (index >= 0 && GameData.itemUsable[index] > 0 && GameData.itemBag[i][1] > 0) {
                itemList = TextUtil.appendShortRow(itemList, new short[]{GameData.itemBag[i][0], GameData.itemBag[i][1]});
                actionMenu.addItem(GameData.itemNameList[index], null, 0, 0, 0, GameData.itemBag[i][0], GameData.itemBag[i][1], 0);
            }
        }
        actionMenu.selectedIndex = 0;
    }

    public final void onShopClosed() {
        displayMode = 0;
    }

    public final void refreshParty() {
        // Drops the result panel and restarts command input from the first living hero.
        resultPanel = null;
        turnPos = -1;
        skipTurn();
    }

    public final void resetEnemies() {
        // Ends the battle as a win through finish.
        finish(true);
    }

    private int unitX(int who) {
        // Heroes stand on the right and enemies on the left, in a zigzag. Example: hero 1 stands
        // at w - 66, y 144, and byte 11 at x 74, y 104.
        return who < 10 ? GameCanvas.game.screenWidth - 50 - who % 2 * 16 : 50 + (who - 10) % 2 * 24;
    }

    private int unitY(int who) {
        return who < 10 ? 100 + who * 44 : 70 + (who - 10) * 34;
    }

    private static void drawUnit(Graphics g, Sprite sprite, Image icon, int x, int y) {
        if (sprite != null) {
            sprite.setPosition(x, y);
            sprite.paintBody(g);
        } else if (icon != null) {
            g.drawImage(icon, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public final void paint(Graphics g) {
        int w = GameCanvas.game.screenWidth;
        int h = GameCanvas.game.screenHeight;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (background != null) {
            g.drawImage(background, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (phase != 1) {
            return;
        }
        for (byte i = 0; i < enemyCount; i++) {
            Unit e = enemies[i];
            if (e.stats[3] > 0) {
                int x = unitX(10 + i) + e.drawOffsetX;
                int y = unitY(10 + i);
                drawUnit(g, null, e.icon, x, y);
                g.setColor(4194304);
                g.fillRect(x - 15, y + 2, 30, 3);
                g.setColor(16711680);
                // The bar is 30 pixels scaled by current life over the table's life. Example: 50
                // of 200 gives 7 pixels.
                g.fillRect(x - 15, y + 2, 30 * e.stats[3] / EnemyTable.enemyStats[EnemyTable.findEnemyIndex(e.roleId)][3], 3);
            }
        }
        for (byte i = 0; i < heroes.length; i++) {
            if (heroes[i].stats[3] > 0) {
                drawUnit(g, heroSprites[i], heroes[i].icon, unitX(i) + heroes[i].drawOffsetX, unitY(i));
            }
            // Each hero's stat bars sit in an equal column along the bottom.
            GameScreen.drawStatBars(g, heroes[i], 4 + i * w / heroes.length, h - 52, 30, (byte) 2);
        }
        for (byte i = 0; i < hitTexts.length; i++) {
            if (hitTexts[i] != null && hitTexts[i].running) {
                hitTexts[i].draw(g, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        if (battleState == 1) {
            if (displayMode == 0) {
                for (byte i = 0; i < commandNames.length; i++) {
                    // The seven commands are centred in seven equal columns at w*(2i+1)/14, and
                    // the current hero's cursor is drawn yellow.
                    TextUtil.drawOutlinedText(g, commandNames[i], w * (2 * i + 1) / 14, h - 2, i == commandCursor[turnPos] ? 16776960 : 16777215, 0, Graphics.BOTTOM | Graphics.HCENTER);
                }
                mark(g, activeHero);
            } else if (displayMode == 2 || displayMode == 4) {
                short[] box = GameScreen.drawPaperPanel(g, 20, 30, w - 40, h / 2, GameScreen.transitionDone, false, true);
                // While the panel opens, drawing is clipped to the growing panel; the clip is
                // reset afterwards.
                if (!GameScreen.transitionDone) {
                    short[] clip = GameScreen.drawTransitionPanel(g, 20, 30, w - 40, h / 2, (byte) 7, (byte) 23, (byte) 5, false, true);
                    g.setClip(clip[0], clip[1], clip[2], clip[3]);
                }
                actionMenu.setBounds(box[0] + 8, box[1] + 8, box[2] - 16, box[3] - 16);
                actionMenu.setItemSize(box[2] - 16, TextUtil.lineHeight + 4);
                actionMenu.paint(g);
                g.setClip(0, 0, w, h);
            } else {
                for (byte i = 0; heroes[activeHero].targets != null && i < heroes[activeHero].targets.length; i++) {
                    mark(g, heroes[activeHero].targets[i]);
                }
            }
        }
        // The result panel is drawn last, over everything else.
        if (resultPanel != null) {
            GameScreen.drawPaperPanel(g, 20, 30, w - 40, h - 60, true, false, true);
            resultPanel.paint(g);
            UiRenderer.drawYesNoButtons(g, (byte) 1, 2, h - 2, w - 2, h - 2);
        }
    }

    // the marker over a hero or an enemy being chosen
    private void mark(Graphics g, byte who) {
        int x = unitX(who);
        // A downward triangle whose tip is 48 pixels above the unit's y.
        int y = unitY(who) - 48;
        g.setColor(16776960);
        g.fillTriangle(x - 5, y - 6, x + 5, y - 6, x, y);
    }
}
