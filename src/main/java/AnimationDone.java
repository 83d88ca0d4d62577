/**
 * 银两购买的等待标志：对话框动作10确认银两足够后清除
 */
final class AnimationDone {
	/**
	 * Static, so one flag is shared by every caller; it starts false.
	 */
	static boolean pending;
}
