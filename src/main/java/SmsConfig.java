/**
 * Reads settings from a key-value text resource into static fields: menu text and link, logos with
 * their display times and background colours, an about section, and the message mode, commands,
 * numbers and price. loadConfig must run before these fields are read. loadSubChannels separately
 * keeps a second file's raw text.
 */
public final class SmsConfig
{
	static String addMenuText;
	static String addMenuLink;
	static String[] logos;
	static short[] logoTimes;
	static int[] logoBgColors;
	static String aboutUs;
	static byte mode;
	
	static String[] smsCommands;
	
	static String[] smsPrefixes;
	
	static String[] smsPhoneNums;
	static byte smsCount;
	static String smsMsg;
	
	static String gameId;
	
	static String channelId;
	
	static byte price;
	
	static byte sendTimes;
	
	/**
	 * Stays -1 until loadConfig stores the configured value.
	 */
	static int maxPayTotal = -1;
	
	public static void loadConfig ()
	{
		String s;
		addMenuText = TextUtil.getString (s = TextUtil.loadTextFile ("/bin/sms.txt"),
			"addMenu");
		addMenuLink = TextUtil.getString (s, "addMenuLink");
		logos = TextUtil.getStringArray (s, "logo");
		logoTimes = TextUtil.getShortArray (s, "logoTime");
		logoBgColors = TextUtil.getIntArray (s, "logoBgColor");
		aboutUs = TextUtil.extractSection (s, "aboutus:", "aboutusEnd");
		mode = TextUtil.getByte (s, "mode");
		smsCommands = TextUtil.getStringArray (s, "smsCommand");
		smsPrefixes = TextUtil.getStringArray (s, "smsPrefix");
		smsPhoneNums = TextUtil.getStringArray (s, "smsPhoneNum");
		TextUtil.getByte (s, "smsCommandUseType");
		smsMsg = TextUtil.getString (s, "smsMsg");
		gameId = TextUtil.getString (s, "gameId");
		channelId = TextUtil.getString (s, "channelId");
		price = TextUtil.getByte (s, "price");
		// A missing or non-positive sendTimes falls back to 1.
		if ((sendTimes = TextUtil.getByte (s, "sendTimes")) <= 0) {
			sendTimes = 1;
		}
		maxPayTotal = TextUtil.getInt (s, "maxPayTotal");
		TextUtil.getString (s, "adMsg");
		TextUtil.getByte (s, "needCount");
		TextUtil.getBoolean (s, "useFreeCode");
		String s1;
		if ((s1 = Main.instance.getAppProperty ("useFreeCode")) != null) {
			s1.equals ("1");
		}
		TextUtil.getInt (s, "smsNum");
		TextUtil.getString (s, "CPID");
		TextUtil.getString (s, "GAMEID");
		TextUtil.getString (s, "channelCode");
		String s2;
		String[] as;
		// an optional override file replaces the command and number
		if ((as = TextUtil.splitStrings (s2 = TextUtil.loadTextFile ("/yicha.txt", false), "|")) != null) {
			mode = 2;
			smsCommands = new String[1];
			smsPhoneNums = new String[1];
			smsCommands [0] = as [0];
			smsPhoneNums [0] = as [1];
		}
	}
	
	static String subChannels;
	static byte payMode;
	
	public static void loadSubChannels ()
	{
		// Kept as unparsed text.
		subChannels = TextUtil.loadTextFile ("/bin/subChannels.txt", false);
	}
}
