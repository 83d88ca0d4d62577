public final class KeyMap {

	public static short[] upKeys;
	public static short[] downKeys;
	public static short[] leftKeys;
	public static short[] rightKeys;
	public static short[] fireKeys;
	public static short[] softLeftKeys;
	public static short[] softRightKeys;
	public static short[][] digitKeys;
	public static short[] starKeys;
	public static short[] poundKeys;
	public static short SOFT_LEFT_CODE;
	public static short SOFT_RIGHT_CODE;

	static {
		KeyMap.SOFT_LEFT_CODE = 998;
		KeyMap.SOFT_RIGHT_CODE = 999;
		KeyMap.digitKeys = new short[][] {{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}};
		KeyMap.poundKeys = new short[] {35};
		KeyMap.starKeys = new short[] {42};
		KeyMap.softRightKeys = new short[] {-7};
		KeyMap.softLeftKeys = new short[] {-6};
		KeyMap.fireKeys = new short[] {-5};
		KeyMap.rightKeys = new short[] {-4};
		KeyMap.leftKeys = new short[] {-3};
		KeyMap.downKeys = new short[] {-2};
		KeyMap.upKeys = new short[] {-1};
	}

	public static int toGameKey(int keyCode) {
		int result = 0;

		int i;
		for (i = 0; i < KeyMap.fireKeys.length; ++i) {
			if (keyCode == KeyMap.fireKeys[i]) {
				result = 8;
				return result;
			}
		}

		for (i = 0; i < KeyMap.upKeys.length; ++i) {
			if (keyCode == KeyMap.upKeys[i]) {
				result = 1;
				return result;
			}
		}

		for (i = 0; i < KeyMap.downKeys.length; ++i) {
			if (keyCode == KeyMap.downKeys[i]) {
				result = 6;
				return result;
			}
		}

		for (i = 0; i < KeyMap.leftKeys.length; ++i) {
			if (keyCode == KeyMap.leftKeys[i]) {
				result = 2;
				return result;
			}
		}

		for (i = 0; i < KeyMap.rightKeys.length; ++i) {
			if (keyCode == KeyMap.rightKeys[i]) {
				result = 5;
				return result;
			}
		}

		for (i = 0; i < KeyMap.softLeftKeys.length; ++i) {
			if (keyCode == KeyMap.softLeftKeys[i]) {
				result = KeyMap.SOFT_LEFT_CODE;
				return result;
			}
		}

		for (i = 0; i < KeyMap.softRightKeys.length; ++i) {
			if (keyCode == KeyMap.softRightKeys[i]) {
				result = KeyMap.SOFT_RIGHT_CODE;
				return result;
			}
		}

		for (i = 0; i < KeyMap.starKeys.length; ++i) {
			if (keyCode == KeyMap.starKeys[i]) {
				result = 42;
				return result;
			}
		}

		for (i = 0; i < KeyMap.poundKeys.length; ++i) {
			if (keyCode == KeyMap.poundKeys[i]) {
				result = 35;
				return result;
			}
		}

		// digits 2, 4, 5, 6 and 8 double as up, left, fire, right and down
		for (i = 0; i < KeyMap.digitKeys.length; ++i) {
			for (int j = 0; j < KeyMap.digitKeys[i].length; ++j) {
				if (KeyMap.digitKeys[i][j] == keyCode) {
					if (i == 0) {
						result = 48;
						return result;
					}

					if (i == 1) {
						result = 49;
						return result;
					}

					if (i == 2) {
						result = 1;
						return result;
					}

					if (i == 3) {
						result = 51;
						return result;
					}

					if (i == 4) {
						result = 2;
						return result;
					}

					if (i == 5) {
						result = 8;
						return result;
					}

					if (i == 6) {
						result = 5;
						return result;
					}

					if (i == 7) {
						result = 55;
						return result;
					}

					if (i == 8) {
						result = 6;
						return result;
					}

					if (i == 9) {
						result = 57;
						return result;
					}
				}
			}
		}

		return result;
	}
}
