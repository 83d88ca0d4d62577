/**
 * Loads enemy definitions once from a tab-separated section of /bin/enemy.txt into static parallel
 * arrays indexed by table row. Callers can then map an enemy id to that row, and clearing drops
 * the tables so the next lookup reloads them. findEnemyIndex triggers the load itself, so callers
 * need no separate setup step. The attack section is kept as one raw string and survives clearing.
 */
public final class EnemyTable {
    static short[] enemyIds;
    static String[] enemyNames;
    static String[] enemyImages;
    static int[][] enemyStats;
    static short[][] skillIds;
    static short[][] skillChances;
    static short[][] itemDrops;
    static short[][] dropChances;
    static short[][] rewardIds;
    static short[][] rewardCounts;
    static short[][][] extraAttacks;
    static String attackText;
    short[] damageList2;
    short[] speedList;
    short[] defenseList;
    short[] levelList;
    short[] moneyList;
    short[] expList;
    short[][] frameTable;
    int[] attackPattern;
    /**
     * Number of stat columns, read from columns 3 through 13 of each row.
     */
    static byte statCount = 11;

    public static void loadEnemies() {
        // enemyNames acts as the loaded flag; if the table parse returns null it stays null, and
        // the file is read again on the next call.
        if (enemyNames != null) {
            return;
        }

        String content = TextUtil.loadTextFile("/bin/enemy.txt");
        //读取攻击段文本
        if (attackText == null) {
            // Read only while attackText is null; clearEnemies leaves it in place, so a reload
            // keeps the first text.
            attackText = TextUtil.extractSection(content, "attack:", "attackEnd");
        }
        //怪物数据采集
        String[][] enemies;

        if ((enemies = TextUtil.parseTable(content, "enemy:", "end", null, "\t")) != null) {
            //数据加载完毕，开始处理
            enemyStats = new int[enemies.length][];
            skillIds = new short[enemies.length][];
            skillChances = new short[enemies.length][];
            itemDrops = new short[enemies.length][];
            dropChances = new short[enemies.length][];
            rewardIds = new short[enemies.length][];
            rewardCounts = new short[enemies.length][];
            extraAttacks = new short[enemies.length][][];

            for (short n = 0; n < enemies.length; n++) {
                // Ids, names and images grow by appending to whatever array is present, while the
                // other tables are sized up front to the row count.
                enemyIds = TextUtil.appendShort(enemyIds, TextUtil.parseShort(enemies[n][0]));
                enemyNames = TextUtil.appendString(enemyNames, enemies[n][1]);
                enemyImages = TextUtil.appendString(enemyImages, enemies[n][2]);


                enemyStats[n] = new int[statCount];
                for (int i = 0; i < statCount; i++) {
                    enemyStats[n][i] = TextUtil.parseInt(enemies[n][i + 3]);
                }
                // Each row needs at least 20 columns. A list column of "-1" or "0" means none and
                // leaves that row's pair of arrays null; otherwise columns 14/15, 16/17 and 18/19
                // are read as comma lists into parallel arrays.
                if (!enemies[n][14].equals("-1") && !enemies[n][14].equals("0")) {
                    skillIds[n] = TextUtil.splitShorts(enemies[n][14], ",");
                    skillChances[n] = TextUtil.splitShorts(enemies[n][15], ",");
                }
                if (!enemies[n][16].equals("-1") && !enemies[n][16].equals("0")) {
                    itemDrops[n] = TextUtil.splitShorts(enemies[n][16], ",");
                    dropChances[n] = TextUtil.splitShorts(enemies[n][17], ",");
                }

                if (!enemies[n][18].equals("-1") && !enemies[n][18].equals("0")) {
                    rewardIds[n] = TextUtil.splitShorts(enemies[n][18], ",");
                    rewardCounts[n] = TextUtil.splitShorts(enemies[n][19], ",");
                }
                //第21列为可选列，格式以"|"和","分隔
                if (enemies[n].length >= 21) {
                    if (!enemies[n][20].equals("-1") && !enemies[n][20].equals("0")) {
                        extraAttacks[n] = TextUtil.parseShortGrid(enemies[n][20], "|", ",");
                    }
                }
            }
        }
    }

    //按id查找怪物下标
    public static short findEnemyIndex(int id) {
        // Loads on demand, then returns the first row whose id matches. It returns -1 when id is
        // zero or negative, when nothing is loaded, or when no row matches.
        loadEnemies();
        //准备空的Short值
        short index = -1;
        short i = 0;
        //存在时循环id
        while (id > 0 && enemyIds != null && i < enemyIds.length) {
            if (enemyIds[i] == id) {
                //判断id
                index = i;
                //符合id
                break;
                //跳出循环
            }
            i++;
        }
        return index;
    }

    public static void clearEnemies() {
        // Nulls every table except attackText, so the next loadEnemies call parses the file again.
        enemyImages = null;
        enemyNames = null;

        enemyStats = null;

        itemDrops = null;
        dropChances = null;

        skillChances = null;
        skillIds = null;

        rewardCounts = null;
        rewardIds = null;

        enemyIds = null;
        extraAttacks = null;
    }

}
