// Gates New game and Continue: a copy whose MIDlet carries a property named in config.txt's crack list
// (the marks a cracked build leaves) may not start.
public final class StartCheck {

	public static boolean canStart() {
		for (int i = 0; GameConfig.crack != null && i < GameConfig.crack.length; i++) {
			if (Main.instance.getAppProperty(GameConfig.crack[i]) != null) {
				return false;
			}
		}
		return true;
	}
}
