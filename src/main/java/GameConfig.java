/**
 * Holds global settings as static fields, filled by loadConfig from key lookups in
 * /bin/config.txt, and overrides KeyMap's key-code arrays from /bin/key.bin. Field initializers
 * are defaults only until loadConfig runs; most fields are then replaced by whatever the TextUtil
 * getters return. A few fields are derived from others after reading. KeyMap arrays change only
 * for entries present in key.bin.
 */
public final class GameConfig {

    public static boolean allowDebug;
    /**
     * Not assigned in loadConfig, so 80 stays unless other code changes it.
     */
    public static byte musicVolume = 80;
    public static byte cutMapImgMode;
    public static byte cutAvImgMode;
    public static byte cutImgMode;
    public static byte rmsCount;
    /**
     * When set, SliceEffect draws a blue outline around its owner and a red outline around each
     * strip.
     */
    public static boolean debug;

    public static boolean allowUseFrameSkip = false;
    /**
     * Starts true and is cleared by loadConfig when any of the four cache flags is set; nothing
     * here sets it back to true.
     */
    public static boolean noCacheUsed = true;
    public static boolean useStart;
    public static String model;

    public static boolean useGlassMirror = true;
    public static boolean useWaterMirror = true;
    public static boolean useAlphaMirror = true;
    public static boolean useShadow = true;

    public static boolean allowMusic;
    public static boolean playMusic;
    /**
     * Like musicVolume, not read from the config file.
     */
    public static byte defaultVolume = 8;
    public static boolean notUseMusicClose;

    public static boolean cacheTxt;
    public static byte cacheTxtGroup;
    public static boolean cacheMap;
    public static byte cacheMapGroup;
    public static boolean cacheAv;
    public static byte cacheAvGroup;
    public static boolean cacheMusic;
    public static byte cacheMusicGroup;
    public static boolean needCopyRight;
    public static String modelNo;
    public static boolean useEnemyFlash;
    public static boolean unloadBeforeBattle;
    public static short[] screenSize;
    public static String[] crack;
    public static boolean moreSleep;
    /**
     * The initial 3 is overwritten by the "pansShowType" lookup in loadConfig.
     */
    public static byte pansShowType = 3;
    public static String[] logo;
    public static short[] logoTime;
    public static int[] logoBgColor;
    public static boolean useExtraEffects = false;
    public static boolean useImgColorTable;

    public static void loadConfig() {
        String config = TextUtil.loadTextFile("/bin/config.txt", false);
        GameConfig.cutMapImgMode = TextUtil.getByte(config, "cutMapImg");
        GameConfig.cutAvImgMode = TextUtil.getByte(config, "cutAvImg");
        GameConfig.cutImgMode = TextUtil.getByte(config, "cutImg");
        GameConfig.allowMusic = TextUtil.getBoolean(config, "allowMusic");
        GameConfig.playMusic = TextUtil.getBoolean(config, "playMusic");
        GameConfig.notUseMusicClose = TextUtil.getBoolean(config, "notUseMusicClose");
        GameConfig.allowDebug = TextUtil.getBoolean(config, "alowDebug");
        GameConfig.debug = TextUtil.getBoolean(config, "debug");
        GameConfig.model = TextUtil.getString(config, "model");
        GameConfig.allowUseFrameSkip = TextUtil.getBoolean(config, "allowUseFrameSkip");
        GameConfig.useGlassMirror = TextUtil.getBoolean(config, "useGlassMirror");
        GameConfig.useWaterMirror = TextUtil.getBoolean(config, "useWaterMirror");
        GameConfig.useAlphaMirror = TextUtil.getBoolean(config, "useAlphaMirror");
        // A null model becomes a single space so later code can treat it as a string.
        if (GameConfig.model == null) GameConfig.model = " ";
        GameConfig.modelNo = TextUtil.getString(config, "modelNo");
        GameConfig.screenSize = TextUtil.getShortArray(config, "screenSize");
        GameConfig.rmsCount = TextUtil.getByte(config, "rmsCount");
        TextUtil.getStringArray(config, "rmsName");
        // A zero rmsCount falls back to 3.
        if (GameConfig.rmsCount == 0) GameConfig.rmsCount = 3;
        GameConfig.crack = TextUtil.getStringArray(config, "crack");
        // playMusic always ends equal to allowMusic, so the "playMusic" value read above has no
        // lasting effect.
        if (GameConfig.allowMusic) GameConfig.playMusic = true;
        else GameConfig.playMusic = false;
        GameConfig.cacheTxt = TextUtil.getBoolean(config, "cacheTxt");
        GameConfig.cacheTxtGroup = TextUtil.getByte(config, "cacheTxtGroup");
        GameConfig.cacheMap = TextUtil.getBoolean(config, "cacheMap");
        GameConfig.cacheMapGroup = TextUtil.getByte(config, "cacheMapGroup");
        GameConfig.cacheAv = TextUtil.getBoolean(config, "cacheAv");
        GameConfig.cacheAvGroup = TextUtil.getByte(config, "cacheAvGroup");
        GameConfig.cacheMusic = TextUtil.getBoolean(config, "cacheMusic");
        GameConfig.cacheMusicGroup = TextUtil.getByte(config, "cacheMusicGroup");
        GameConfig.needCopyRight = TextUtil.getBoolean(config, "needCopyRight");
        GameConfig.useImgColorTable = TextUtil.getBoolean(config, "useImgColorTable");
        // Any one enabled cache is enough to mark caching as in use.
        if (GameConfig.cacheTxt || GameConfig.cacheMap || GameConfig.cacheAv || GameConfig.cacheMusic)
            GameConfig.noCacheUsed = false;

        GameConfig.useStart = TextUtil.getBoolean(config, "useStart");
        GameConfig.useEnemyFlash = TextUtil.getBoolean(config, "useEnemyFlash");
        GameConfig.unloadBeforeBattle = TextUtil.getBoolean(config, "unloadBeforeBattle");
        GameConfig.moreSleep = TextUtil.getBoolean(config, "moreSleep");
        GameConfig.pansShowType = TextUtil.getByte(config, "pansShowType");
        GameConfig.logo = TextUtil.getStringArray(config, "logo");
        GameConfig.logoTime = TextUtil.getShortArray(config, "logoTime");
        GameConfig.logoBgColor = TextUtil.getIntArray(config, "logoBgColor");

        // Key bindings come from a separate file read with the same lookups; each array below
        // holds the key codes for one action.
        String key = TextUtil.loadTextFile("/bin/key.bin");

        short[] up, down, left, right, ok, sl, sr, star, pound;
        // 讀取 u, d, l, r, ok, sl, sr, star, pound
        if ((up = TextUtil.getShortArray(key, "u")) != null) {
            KeyMap.upKeys = up;
        }
        if ((down = TextUtil.getShortArray(key, "d")) != null) {
            KeyMap.downKeys = down;
        }
        if ((left = TextUtil.getShortArray(key, "l")) != null) {
            KeyMap.leftKeys = left;
        }
        if ((right = TextUtil.getShortArray(key, "r")) != null) {
            KeyMap.rightKeys = right;
        }
        if ((ok = TextUtil.getShortArray(key, "ok")) != null) {
            KeyMap.fireKeys = ok;
        }
        if ((sl = TextUtil.getShortArray(key, "sl")) != null) {
            KeyMap.softLeftKeys = sl;
        }
        if ((sr = TextUtil.getShortArray(key, "sr")) != null) {
            KeyMap.softRightKeys = sr;
        }

        short[][] number;
        // 讀取 number
        number = TextUtil.parseShortTable(key, "number:", "end", "=");
        for (int i = 0; number != null && i < number.length; i++) {
            if (number[i] != null) {
                KeyMap.digitKeys[i] = number[i];
            }
        }

        if ((star = TextUtil.getShortArray(key, "star")) != null) {
            KeyMap.starKeys = star;
        }
        if ((pound = TextUtil.getShortArray(key, "pound")) != null) {
            KeyMap.poundKeys = pound;
        }
    }
}
