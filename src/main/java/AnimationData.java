// 技能动画
public final class AnimationData {
    short frameCount;
    int[] frameDelays;
    int[] frameTimes;
    short loopStart;
    short loopEnd;
    byte flags;
    Skill[] layers;
    Equipment[] keyframes;
    Bone[] bones;
}
