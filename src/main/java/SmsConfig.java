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
	
	static int maxPayTotal = -1;
	
	public static void loadConfig ()
	{
		String s;
		addMenuText = TextUtil.findString (s = TextUtil.readText ("/bin/sms.txt"),
			"addMenu");
		addMenuLink = TextUtil.findString (s, "addMenuLink");
		logos = TextUtil.findStrings (s, "logo");
		logoTimes = TextUtil.findShorts (s, "logoTime");
		logoBgColors = TextUtil.findInts (s, "logoBgColor");
		aboutUs = TextUtil.findBlock (s, "aboutus:", "aboutusEnd");
		mode = TextUtil.findByte (s, "mode");
		smsCommands = TextUtil.findStrings (s, "smsCommand");
		smsPrefixes = TextUtil.findStrings (s, "smsPrefix");
		smsPhoneNums = TextUtil.findStrings (s, "smsPhoneNum");
		TextUtil.findByte (s, "smsCommandUseType");
		smsMsg = TextUtil.findString (s, "smsMsg");
		gameId = TextUtil.findString (s, "gameId");
		channelId = TextUtil.findString (s, "channelId");
		price = TextUtil.findByte (s, "price");
		if ((sendTimes = TextUtil.findByte (s, "sendTimes")) <= 0) {
			sendTimes = 1;
		}
		maxPayTotal = TextUtil.findInt (s, "maxPayTotal");
		TextUtil.findString (s, "adMsg");
		TextUtil.findByte (s, "needCount");
		TextUtil.findValue (s, "useFreeCode");
		String s1;
		if ((s1 = Main.instance.getAppProperty ("useFreeCode")) != null) {
			s1.equals ("1");
		}
		TextUtil.findInt (s, "smsNum");
		TextUtil.findString (s, "CPID");
		TextUtil.findString (s, "GAMEID");
		TextUtil.findString (s, "channelCode");
		String s2;
		String[] as;
		// an optional override file replaces the command and number
		if ((as = TextUtil.split (s2 = TextUtil.readText ("/yicha.txt", false), "|")) != null) {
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
		subChannels = TextUtil.readText ("/bin/subChannels.txt", false);
	}
}
