/*
 * Translates raw device key codes into game actions. Each action has a static array of accepted
 * codes, filled in the static initializer, and toGameKey checks the arrays in a fixed order and
 * returns on the first match. Directions and fire map to Canvas game-action constants, soft keys
 * to this class's own SOFT_LEFT_CODE and SOFT_RIGHT_CODE, and star, pound and digits to their
 * Canvas key codes, except that digits 2, 4, 5, 6 and 8 come back as directions and fire. The
 * arrays are public, so codes can be added or replaced without touching toGameKey.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyMap {

	public static short[] upKeys;
	public static short[] downKeys;
	public static short[] leftKeys;
	public static short[] rightKeys;
	public static short[] fireKeys;
	public static short[] softLeftKeys;
	public static short[] softRightKeys;
	/**
	 * Row i holds the codes that count as digit i, so toGameKey relies on rows staying in order 0
	 * to 9.
	 */
	public static short[][] digitKeys;
	public static short[] starKeys;
	public static short[] poundKeys;
	/**
	 * Returned for soft keys; both values lie outside the Canvas key and action constants returned
	 * by toGameKey, so callers can tell them apart.
	 */
	public static short SOFT_LEFT_CODE;
	public static short SOFT_RIGHT_CODE;

	static {
		KeyMap.SOFT_LEFT_CODE = 998;
		KeyMap.SOFT_RIGHT_CODE = 999;
		KeyMap.digitKeys = new short[][] {{Canvas.KEY_NUM0}, {Canvas.KEY_NUM1}, {Canvas.KEY_NUM2}, {Canvas.KEY_NUM3}, {Canvas.KEY_NUM4}, {Canvas.KEY_NUM5}, {Canvas.KEY_NUM6}, {Canvas.KEY_NUM7}, {Canvas.KEY_NUM8}, {Canvas.KEY_NUM9}};
		KeyMap.poundKeys = new short[] {Canvas.KEY_POUND};
		KeyMap.starKeys = new short[] {Canvas.KEY_STAR};
		KeyMap.softRightKeys = new short[] {-7};
		KeyMap.softLeftKeys = new short[] {-6};
		KeyMap.fireKeys = new short[] {-5};
		KeyMap.rightKeys = new short[] {-4};
		KeyMap.leftKeys = new short[] {-3};
		KeyMap.downKeys = new short[] {-2};
		KeyMap.upKeys = new short[] {-1};
	}

	/**
	 * Checks run fire, directions, soft keys, star, pound, then digits, so a code listed in two
	 * arrays resolves to the earlier one. Example: adding KEY_NUM5 to upKeys would make it return
	 * UP from the second loop instead of FIRE from the digit loop.
	 */
	public static int toGameKey(int keyCode) {
		int i;
		for (i = 0; i < KeyMap.fireKeys.length; ++i) {
			if (keyCode == KeyMap.fireKeys[i]) {
				return Canvas.FIRE;
			}
		}

		for (i = 0; i < KeyMap.upKeys.length; ++i) {
			if (keyCode == KeyMap.upKeys[i]) {
				return Canvas.UP;
			}
		}

		for (i = 0; i < KeyMap.downKeys.length; ++i) {
			if (keyCode == KeyMap.downKeys[i]) {
				return Canvas.DOWN;
			}
		}

		for (i = 0; i < KeyMap.leftKeys.length; ++i) {
			if (keyCode == KeyMap.leftKeys[i]) {
				return Canvas.LEFT;
			}
		}

		for (i = 0; i < KeyMap.rightKeys.length; ++i) {
			if (keyCode == KeyMap.rightKeys[i]) {
				return Canvas.RIGHT;
			}
		}

		for (i = 0; i < KeyMap.softLeftKeys.length; ++i) {
			if (keyCode == KeyMap.softLeftKeys[i]) {
				return KeyMap.SOFT_LEFT_CODE;
			}
		}

		for (i = 0; i < KeyMap.softRightKeys.length; ++i) {
			if (keyCode == KeyMap.softRightKeys[i]) {
				return KeyMap.SOFT_RIGHT_CODE;
			}
		}

		for (i = 0; i < KeyMap.starKeys.length; ++i) {
			if (keyCode == KeyMap.starKeys[i]) {
				return Canvas.KEY_STAR;
			}
		}

		for (i = 0; i < KeyMap.poundKeys.length; ++i) {
			if (keyCode == KeyMap.poundKeys[i]) {
				return Canvas.KEY_POUND;
			}
		}

		// digits 2, 4, 5, 6 and 8 double as up, left, fire, right and down
		for (i = 0; i < KeyMap.digitKeys.length; ++i) {
			// Example: KEY_NUM8 matches row 8 and comes back as DOWN, not KEY_NUM8.
			for (int j = 0; j < KeyMap.digitKeys[i].length; ++j) {
				if (KeyMap.digitKeys[i][j] == keyCode) {
					if (i == 0) {
						return Canvas.KEY_NUM0;
					}

					if (i == 1) {
						return Canvas.KEY_NUM1;
					}

					if (i == 2) {
						return Canvas.UP;
					}

					if (i == 3) {
						return Canvas.KEY_NUM3;
					}

					if (i == 4) {
						return Canvas.LEFT;
					}

					if (i == 5) {
						return Canvas.FIRE;
					}

					if (i == 6) {
						return Canvas.RIGHT;
					}

					if (i == 7) {
						return Canvas.KEY_NUM7;
					}

					if (i == 8) {
						return Canvas.DOWN;
					}

					if (i == 9) {
						return Canvas.KEY_NUM9;
					}
				}
			}
		}

		// 0 equals none of the constants returned above, so callers can treat it as an unmapped
		// key.
		return 0;
	}
}
