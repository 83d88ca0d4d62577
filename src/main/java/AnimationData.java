// 队员属性缓存
public final class AnimationData {
    short roleId;
    int[] stats;
    int[] baseStats;
    /**
     * Coordinates are held as shorts, so they must fit the 16-bit range.
     */
    short positionX;
    short positionY;
    byte direction;
    Skill[] skills;
    Equipment[] equipment;
    Bone[] talents;
}
