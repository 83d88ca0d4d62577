import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Relies on fields inherited from Widget: positionX/positionY are the foot point used for drawing
 * and boxes, icon and effect hold the picture, and width, height and bodyHeight are filled in by
 * init.
 */
public final class Unit extends Widget {
    /**
     * Matched against GameData.battleEvents[i].ownerId by the stat getters and looked up by
     * GameData.indexOfRole in endWarp; role 2 keeps its walking pose in idlePose while a script
     * runs.
     */
    short roleId;
    String name;
    // 0 drawn from its image, 1 from its sprite
    byte renderType;
    /**
     * step moves y down for 0, y up for 1, x left for 2 and x right for 3; the trail and front-box
     * code also accept 4 to 7 as the same four directions.
     */
    byte direction;
    boolean riding;
    boolean isLeader;
    /**
     * Selects behaviour: AI_FOLLOW slides around obstacles, AI_WANDER prunes blocked directions, 3
     * and 5 turn when blocked, 4 is handled by the tower methods, 5 by updateChaser, AI_CRITTER by
     * updateCritter and AI_TRAP only shows damage text.
     */
    byte aiType;
    /**
     * Image units only: one x, y, width, height quadruple relative to the foot point, as wide as
     * the icon, centred, and 8 pixels tall ending at the foot.
     */
    private short[] footBox;
    byte groupId = -1;
    /**
     * Pixels moved per step; moveTo and moveBy overwrite it, so a scripted move leaves its speed
     * in place afterwards.
     */
    byte moveStep = 5;
    static byte maxCount = 30;
    /**
     * Indexed directly by the getters: pairs such as 19/23, 20/24, 21/25 and 22/26 feed martial,
     * stamina, wisdom and morale; stats[3] is what towers and roamers reduce and stats[0] is
     * compared when a chaser decides to flee.
     */
    int[] stats;
    static final byte[][] statGroups = {{1, 11, 12, 13, 14, 15, 16, 23, 24, 25, 26, 29}, {0, 27}};
    static byte columnCount = 12;
    int[] baseStats;
    /**
     * Eighteen labels, one for each row of statTextIds at the same index.
     */
    static final String[] statNames = {"\u751f\u547d", "\u7cbe\u795e", "\u653b\u51fb", "\u9632\u5fa1", "\u901f\u5ea6",
            "\u56de\u907f", "\u4f1a\u5fc3", "\u6b66\u827a", "\u4f53\u529b", "\u667a\u6167", "\u58eb\u6c14",
            "\u5929\u8d4b\u70b9", "\u7834\u9632", "\u5a01\u529b", "\u6062\u590d", "\u52a0", "\u6210\u957f\u7387",
            "\u7ecf\u9a8c"};
    /**
     * Eighteen rows of one to three ids each, parallel to statNames.
     */
    static final short[][] statTextIds = {{28, 29}, {26, 27}, {1, 2}, {3, 4}, {31, 32}, {13, 14}, {15, 16}, {5, 6},
            {7, 8}, {9, 10}, {11, 12}, {35, 36, 37}, {43, 3}, {44, 45}, {46, 47}, {42}, {48, 49, 50}, {33, 34}};
    /**
     * The *Bonus fields are added on top of base values: martialBonus, staminaBonus, wisdomBonus
     * and moraleBonus feed both their own getter and the derived attack, life, spirit, evasion and
     * crit, while attackBonus and defenseBonus appear only in getAttackTotal and getDefenseTotal.
     */
    byte attackGrowth;
    short attackBonus;
    byte defenseGrowth;
    short defenseBonus;
    byte speedGrowth;
    short speedBonus;
    byte critGrowth;
    byte martialGrowth;
    short martialBonus;
    byte staminaGrowth;
    short staminaBonus;
    byte wisdomGrowth;
    short wisdomBonus;
    byte moraleGrowth;
    short moraleBonus;
    byte spiritGrowth;
    byte[][] skillTable;
    short experience;
    short nextExperience;
    byte[] targets;
    byte actionState;
    short pendingSkillSlot;
    short pendingItemSlot;
    short homeX;
    short homeY;
    byte faction;
    boolean defeated;
    String attackText;
    String battleAnimation;
    String portraitName;
    /**
     * When set, replaces effect for drawing, overlays and hit boxes, and is positioned at
     * altX/altY rather than at positionX/positionY.
     */
    Sprite altSprite;
    /**
     * Compared against aiType; these are static but not final, so they behave as constants only as
     * long as nothing assigns them.
     */
    static byte AI_IDLE = 0;
    static byte AI_FOLLOW = 1;
    static byte AI_WANDER = 2;
    static byte AI_CRITTER = 6;
    static byte AI_TRAP = 7;
    short altX;
    short altY;
    Task task;
    int anchorX;
    int anchorY;
    /**
     * Added only when drawing the body; getRegion and collision ignore it, so the drawn picture
     * can be shifted without moving its hit boxes.
     */
    short drawOffsetX;
    short drawOffsetY;
    /**
     * While false every base* method returns 0, so the getters sum only bonuses, owned battle
     * events, equipment and mount upgrades.
     */
    boolean statsReady;
    Skill[] skills;
    Skill[] passiveSkills;
    Equipment[] equipment;
    /**
     * Overwritten by Equipment.buildSuitEffects on each getter call that uses suit effects; its
     * contents reflect whichever getter ran last.
     */
    short[][][] equipmentBonuses;
    boolean locked;
    /**
     * Set while riding; step then checks only that the strip just ahead stays inside the scene,
     * ignoring sprites and the area.
     */
    boolean passThrough;
    boolean warpPending;
    /**
     * Stops updateWander from forcing the standing pose when the unit is neither wandering nor on
     * a scripted move.
     */
    boolean holdPose;
    byte[] flags = {1, 0};
    /**
     * Gates startWandering and updateWander; moveToTarget clears it when a move ends with an
     * explicit facing so the unit keeps that facing.
     */
    boolean canWander = true;
    boolean fleeEnabled;
    /**
     * x, y, width, height rectangle in scene pixels; collides rejects any box leaving it, critters
     * and roamers reassign it from spawnData, and chasers both watch it and are clamped inside it.
     */
    short[] area;
    private boolean wandering;
    boolean animating;
    /**
     * Makes idlePose leave the current sequence alone instead of switching to a standing pose.
     */
    boolean keepPose;
    boolean spinning;
    /**
     * Leader path history, one row of x, y, direction per step with the newest at index 0;
     * followers read older rows, so its length depends on party size and GameData.followSpacing.
     */
    short[][] trail;
    private short[] bounds;
    Sprite bubbleSprite;
    Bone[] talents;
    /**
     * Half-transparent copy of icon, built on first use in paintBody and kept for later frames.
     */
    private Image fadedImage;
    private short targetX;
    private short targetY;
    private byte targetDir;
    boolean movingToTarget;
    /**
     * Restored to true at the end of every scripted move, so turning off turning applies to one
     * move only.
     */
    boolean turnWhileMoving = true;
    /**
     * Chooses whether moveToTarget settles the x axis before the y axis or the reverse.
     */
    boolean horizontalFirst = true;
    /**
     * -1 means not armed; step arms it with a random count, counts down and starts a battle check
     * when it reaches zero.
     */
    private int encounterCountdown = -1;
    /**
     * Static, so the countdown to the next map event is shared across units and survives map
     * changes; only the leader's step changes it.
     */
    public static int eventCountdown = -1;
    int repeatCount;
    /**
     * wanderStart and pauseStart are millisecond timestamps where 0 means not started;
     * wanderDuration and pauseDuration are the walk and pause lengths in milliseconds.
     */
    private long wanderStart;
    private long wanderDuration = 3000L;
    private long pauseDuration = 500L;
    private long pauseStart;
    /**
     * Directions not yet found blocked; step removes the current direction when blocked and the
     * walk loops reset it to all four after picking.
     */
    private byte[] freeDirections = {0, 1, 2, 3};
    public byte towerState;
    /**
     * 0 to 3; picks both the button sequence shown and which key aimShot treats as the dodge.
     */
    private byte buttonDir;
    /**
     * Index into GameData.roles of the member a tower shot or a roamer hit applies to.
     */
    private byte targetMember;
    public short towerLevel;
    public short shotDamage = 100;
    /**
     * Static so only one tower at a time can enter STATE_ALERT; cleared when the alerted tower
     * leaves alert or finishes firing.
     */
    static boolean towerAlerted;
    private Sprite shotSprite;
    private Sprite alertSprite;
    private Sprite buttonSprite;
    private WaveText damageText;
    private boolean promptReady;
    private boolean shotActive;
    private boolean firing;
    /**
     * Pixel offsets of the shot from its target, set by aimShot; both zero means the shot hits,
     * any non-zero value means it was dodged.
     */
    private byte shotOffsetX;
    private byte shotOffsetY;
    /**
     * Layout read by critters and roamers: [0] a base time in half-second units, [1] the number of
     * spots, then four shorts per spot starting at index 2 (a rectangle for critters, a centre and
     * radius for roamers).
     */
    short[] spawnData;
    /**
     * Values for state and towerState; STATE_RESPAWN and STATE_CHASE are used only by the chaser
     * and roamer code in this class.
     */
    public static byte STATE_IDLE = 0;
    public static byte STATE_ALERT = 1;
    public static byte STATE_BATTLE = 2;
    public static byte STATE_DONE = 3;
    private static byte STATE_RESPAWN = 4;
    private static byte STATE_CHASE = 5;
    public byte state;
    short[] respawnPos;
    /**
     * A single x, y point the chaser or roamer moves toward or away from; directionToTarget
     * returns -1 when it is null.
     */
    private short[] chaseTarget;
    /**
     * Counts update calls, not time: 100 ticks between idle actions, 1000 ticks before a chaser
     * reappears.
     */
    private long idleTicks;
    public short[] routeX;
    public short[] routeY;
    /**
     * Reused per behaviour: a one-shot latch for critter and roamer touches, and the zig-zag side
     * for a fleeing chaser.
     */
    private boolean toggle;
    /**
     * True until updateRoamer has picked a spot; set again after a hit or when the idle timer runs
     * out.
     */
    private boolean needsNewSpot = true;
    private byte lastSpot = -1;
    /**
     * Written only by checkTimer: true when more than timerLength half-seconds have passed since
     * timerStart.
     */
    boolean timerExpired;
    long timerStart;
    short timerLength;

    public Unit(Image image, String name) {
        // The image unit's label comes from the name argument; the name field is left untouched
        // here.
        this.label = name;
        this.renderType = 0;
        this.icon = image;
        // Example: a 32-pixel-wide icon gives {-16, -8, 32, 8}, a strip at the feet; icon must be
        // non-null or this line throws.
        this.footBox = new short[]{(short) (-this.icon.getWidth() / 2), -8, (short) this.icon.getWidth(), 8};
        // Must run after icon (or effect) is assigned, since init reads its size.
        this.init();
    }

    public Unit(Sprite sprite) {
        this.renderType = 1;
        // init below fills bounds, width, height and bodyHeight from this sprite, so effect must
        // be set first.
        this.effect = sprite;
        this.init();
    }

    /**
     * Sums effect values of the requested type over talents with level above zero, each multiplied
     * by the level; for example a level 3 talent with an effect row {type, 5} adds 15, and a null
     * talents array yields 0.
     */
    public final int talentBonus(byte type) {
        int total = 0;
        for (byte i = 0; this.talents != null && i < this.talents.length; i++) {
            if (this.talents[i].level > 0) {
                for (byte j = 0; j < this.talents[i].effects.length; j++) {
                    if (type == this.talents[i].effects[j][0]) {
                        total += this.talents[i].effects[j][1] * this.talents[i].level;
                    }
                }
            }
        }
        return total;
    }

    public final void init() {
        // Image units take their bounds straight from the icon with origin 0, 0; bodyHeight is
        // simply the full image height.
        if (this.renderType == 0) {
            this.bounds = new short[]{0, 0, (short) this.icon.getWidth(), (short) this.icon.getHeight()};
            if (this.bounds != null) {
                this.width = this.bounds[2];
                this.height = this.bounds[3];
            }
            this.bodyHeight = this.height;
            return;
        }
        if (this.renderType == 1 && this.effect != null) {
            // Sprite units take bounds from the sprite, then bodyHeight from the height (index 3)
            // of the first type-2 box in sequence 0, falling back to the full height if there is
            // none.
            this.bounds = this.effect.getBounds();
            if (this.bounds != null) {
                this.width = this.bounds[2];
                this.height = this.bounds[3];
            }
            short[] box;
            if ((box = this.effect.getBoxesForSequence(0, 2)) != null) {
                this.bodyHeight = box[3];
                return;
            }
            this.bodyHeight = this.height;
        }
    }

    /**
     * Draws the unit at its position plus drawOffset, optionally a reflection inside layer-2 boxes
     * of the map first, and then the speech bubble; nothing is drawn while visible is false.
     */
    public final void paintBody(Graphics graphics) {
        if (!this.visible) {
            return;
        }
        if (this.renderType == 0) {
            if (this.icon != null) {
                short[] clips;
                // The reflection pass runs only in map image mode 0 with the glass-mirror option
                // on, while the leader is not riding and the scene view mode is not 2, and only if
                // the map has layer-2 boxes.
                if (GameConfig.cutMapImgMode == 0 && GameConfig.useGlassMirror && !GameData.roles[0].riding
                        && GameCanvas.game.scene.viewMode != 2
                        && (clips = GameCanvas.game.scene.map.getLayerBoxes(2)) != null) {
                    // Turns the bounds into a box above the foot point: for bounds {0, 0, 32, 48}
                    // this gives {0, -48, 32, 48}, matching an image drawn bottom-anchored at the
                    // foot.
                    short[] box = {this.bounds[0], (short) -(this.bounds[1] + this.bounds[3]), this.bounds[2], this.bounds[3]};
                    // Boxes are stored as flat x, y, w, h quadruples; the bound clips.length - 3
                    // keeps the last read in range if the array length is not a multiple of four.
                    for (int i = 0; i < clips.length - 3; i += 4) {
                        if (TextUtil.intersects(clips[i], clips[i + 1], clips[i + 2], clips[i + 3],
                                this.positionX + this.drawOffsetX + box[0], this.positionY + this.drawOffsetY + box[1], box[2], box[3])) {
                            // The current clip is saved so the reflection can be limited to this
                            // layer box and the clip restored afterwards for the rest of the
                            // frame.
                            int clipX = graphics.getClipX();
                            int clipY = graphics.getClipY();
                            int clipWidth = graphics.getClipWidth();
                            int clipHeight = graphics.getClipHeight();
                            graphics.setClip(clips[i], clips[i + 1], clips[i + 2], clips[i + 3]);
                            if (GameConfig.useAlphaMirror) {
                                if (this.fadedImage == null) {
                                    // half-transparent copy drawn where the unit is hidden behind scenery
                                    int[] pixels = new int[this.icon.getWidth() * this.icon.getHeight()];
                                    this.icon.getRGB(pixels, 0, this.icon.getWidth(), 0, 0, this.icon.getWidth(),
                                            this.icon.getHeight());
                                    for (int p = 0; p < pixels.length; p++) {
                                        int alpha = pixels[p] >> 24 & 0xff;
                                        int rgb = pixels[p] & 0xffffff;
                                        // Halves each pixel's alpha and keeps its colour, so alpha
                                        // 200 becomes 100 and a fully clear pixel stays clear.
                                        pixels[p] = (alpha * 50 / 100 << 24) + rgb;
                                    }
                                    this.fadedImage = Image.createRGBImage(pixels, this.icon.getWidth(),
                                            this.icon.getHeight(), true);
                                }
                                // Transform 1 is MIDP's mirror-plus-180 rotation, an upside-down
                                // copy; anchored at its top on the foot point, it hangs below the
                                // unit as a reflection.
                                graphics.drawRegion(this.fadedImage, 0, 0, this.fadedImage.getWidth(),
                                        this.fadedImage.getHeight(), 1, this.positionX + this.drawOffsetX,
                                        this.positionY + this.drawOffsetY, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                graphics.drawRegion(this.icon, 0, 0, this.icon.getWidth(), this.icon.getHeight(), 1,
                                        this.positionX + this.drawOffsetX, this.positionY + this.drawOffsetY, Graphics.TOP | Graphics.HCENTER);
                            }
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                    }
                }
                // The normal image is drawn after the reflection so it sits on top,
                // bottom-anchored so the foot point is the image's bottom centre.
                graphics.drawImage(this.icon, this.positionX + this.drawOffsetX, this.positionY + this.drawOffsetY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else if (this.renderType == 1) {
            // altSprite units skip the reflection pass entirely and are drawn at altX/altY.
            if (this.altSprite != null) {
                this.altSprite.positionX = (short) (this.altX + this.drawOffsetX);
                this.altSprite.positionY = (short) (this.altY + this.drawOffsetY);
                this.altSprite.paintBody(graphics);
            } else if (this.effect != null) {
                this.effect.setPosition(this.positionX + this.drawOffsetX, this.positionY + this.drawOffsetY);
                short[] clips;
                if (GameConfig.cutMapImgMode == 0 && GameConfig.useGlassMirror && !GameData.roles[0].riding
                        && GameCanvas.game.scene.viewMode != 2
                        && (clips = GameCanvas.game.scene.map.getLayerBoxes(2)) != null) {
                    short[] box = {this.bounds[0], (short) -(this.bounds[1] + this.bounds[3]), this.bounds[2], this.bounds[3]};
                    for (int i = 0; i < clips.length - 3; i += 4) {
                        if (TextUtil.intersects(clips[i], clips[i + 1], clips[i + 2], clips[i + 3],
                                this.effect.positionX + box[0], this.effect.positionY + box[1], box[2], box[3])) {
                            int clipX = graphics.getClipX();
                            int clipY = graphics.getClipY();
                            int clipWidth = graphics.getClipWidth();
                            int clipHeight = graphics.getClipHeight();
                            graphics.setClip(clips[i], clips[i + 1], clips[i + 2], clips[i + 3]);
                            if (GameConfig.useAlphaMirror) {
                                // Faded frames are generated once per sprite data and then reused;
                                // drawMode 1 selects them for the reflection draw.
                                if (this.effect.data.fadedImages == null) {
                                    this.effect.data.createFaded(60, 1);
                                }
                                this.effect.data.drawMode = 1;
                            }
                            this.effect.drawReflection(graphics, false, true);
                            // Reset right after the reflection so the ordinary paint below uses
                            // the normal frames.
                            this.effect.data.drawMode = 0;
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                    }
                }
                this.effect.paintBody(graphics);
            }
        }
        if (this.bubbleSprite != null) {
            // The bubble sits at the top of the unit, one full height above the foot point.
            this.bubbleSprite.setPosition(this.positionX, this.positionY - this.height);
            this.bubbleSprite.paintBody(graphics);
            if (GameCanvas.game.frameCount % GameData.stepRate == 0) {
                // Every stepRate frames the bubble advances and its image is swapped for
                // Task.icons indexed by frame modulo the icon count, so it cycles through those
                // icons.
                this.bubbleSprite.nextFrame(true);
                this.bubbleSprite.data.replaceImages(new String[]{"renwu01.gf"},
                        new Image[]{Task.icons[this.bubbleSprite.getFrame() % Task.icons.length]});
            }
        }
    }

    /**
     * Outlines the hit boxes: the sprite's own overlay for sprite units plus the area rectangle in
     * cyan (65535), or the foot box in red (16711680) for image units.
     */
    public final void paintOverlay(Graphics graphics) {
        graphics.setColor(16711680);
        if (this.renderType == 1) {
            if (this.altSprite != null) {
                this.altSprite.paintOverlay(graphics);
                return;
            }
            if (this.effect != null) {
                this.effect.paintOverlay(graphics);
                if (this.area != null) {
                    graphics.setColor(65535);
                    graphics.drawRect(this.area[0], this.area[1], this.area[2], this.area[3]);
                    return;
                }
            }
        } else if (this.renderType == 0) {
            // Steps through footBox four values at a time, drawing each quadruple offset by the
            // current position.
            for (int i = 0; this.footBox != null && i < this.footBox.length; i += 4) {
                graphics.drawRect(this.positionX + this.footBox[i], this.positionY + this.footBox[i + 1], this.footBox[i + 2],
                        this.footBox[i + 3]);
            }
        }
    }

    /**
     * Image units have no frames, so this and setFrame do nothing for them.
     */
    public final void nextFrame(boolean loop) {
        if (this.renderType == 1 && this.effect != null) {
            this.effect.nextFrame(loop);
        }
    }

    public final void setFrame(int frame) {
        if (this.renderType == 1 && this.effect != null) {
            this.effect.setFrame(frame);
        }
    }

    /**
     * Returns hit boxes in scene coordinates as flat x, y, w, h quadruples; type selects which box
     * set the sprite returns (type 1 serves as the body and collision box, type 2 as the sight
     * range elsewhere in this class).
     */
    public final short[] getRegion(int type) {
        try {
            if (this.renderType == 0) {
                if (this.icon != null) {
                    // Image units ignore type and always return the single foot box moved to the
                    // current position.
                    return new short[]{(short) (this.positionX + this.footBox[0]), (short) (this.positionY + this.footBox[1]),
                            this.footBox[2], this.footBox[3]};
                }
                return null;
            }
            if (this.renderType != 1) {
                return null;
            }
            if (this.altSprite != null) {
                // The alternate sprite is moved to altX/altY without drawOffset, so its boxes
                // match where it stands rather than where it is drawn.
                this.altSprite.positionX = this.altX;
                this.altSprite.positionY = this.altY;
                return this.altSprite.getBoxesForSequence(0, type);
            }
            if (this.effect == null) {
                return null;
            }
            // Syncs the sprite position first because its boxes are computed from its own
            // position, which may lag behind this unit's.
            this.effect.positionX = this.positionX;
            this.effect.positionY = this.positionY;
            return this.effect.getBoxesForSequence(0, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only sprite units record the direction; for image units the call is ignored and direction
     * keeps its old value.
     */
    public final void setDirection(int dir) {
        if (this.renderType == 1) {
            this.direction = (byte) dir;
            if (this.effect != null) {
                // The direction number doubles as the sprite sequence index, so direction 0 to 3
                // shows walking sequence 0 to 3.
                this.effect.setSequence(dir);
            }
        }
    }

    /**
     * Called once per frame while a scripted move is active, taking one step along the first axis
     * still more than moveStep away from the target, then the other axis. Example: x=100, target
     * 112, step 5 moves to 105 and 110; at 110, 110+5 is not below 112, so the unit snaps to 112.
     */
    public final void moveToTarget() {
        if (this.movingToTarget) {
            if (this.horizontalFirst) {
                if (this.positionX - this.moveStep > this.targetX) {
                    if (this.turnWhileMoving) {
                        this.setDirection(2);
                    }
                    this.step();
                    return;
                }
                if (this.positionX + this.moveStep < this.targetX) {
                    if (this.turnWhileMoving) {
                        this.setDirection(3);
                    }
                    this.step();
                    return;
                }
                if (this.positionY - this.moveStep > this.targetY) {
                    if (this.turnWhileMoving) {
                        this.setDirection(1);
                    }
                    this.step();
                    return;
                }
                if (this.positionY + this.moveStep < this.targetY) {
                    if (this.turnWhileMoving) {
                        this.setDirection(0);
                    }
                    this.step();
                    return;
                }
                // Arrival: frame 0 is shown, the position snaps exactly onto the target and the
                // move flag is cleared before the script is told.
                this.setFrame(0);
                this.positionX = this.targetX;
                this.positionY = this.targetY;
                this.movingToTarget = false;
                // A target direction outside 0 to 3 keeps the facing from the last step and leaves
                // canWander unchanged.
                if (this.targetDir >= 0 && this.targetDir <= 3) {
                    this.setDirection(this.targetDir);
                    this.canWander = false;
                }
                this.turnWhileMoving = true;
                // Code 2 tells the script that this unit's move or animation has finished, letting
                // it continue.
                GameCanvas.game.scene.script.advanceScript(2);
                return;
            }
            // Vertical-first order: the same four tests as above with the y tests placed before
            // the x tests.
            if (this.positionY - this.moveStep > this.targetY) {
                if (this.turnWhileMoving) {
                    this.setDirection(1);
                }
                this.step();
                return;
            }
            if (this.positionY + this.moveStep < this.targetY) {
                if (this.turnWhileMoving) {
                    this.setDirection(0);
                }
                this.step();
                return;
            }
            if (this.positionX - this.moveStep > this.targetX) {
                if (this.turnWhileMoving) {
                    this.setDirection(2);
                }
                this.step();
                return;
            }
            if (this.positionX + this.moveStep < this.targetX) {
                if (this.turnWhileMoving) {
                    this.setDirection(3);
                }
                this.step();
                return;
            }
            this.setFrame(0);
            this.positionX = this.targetX;
            this.positionY = this.targetY;
            this.movingToTarget = false;
            if (this.targetDir >= 0 && this.targetDir <= 3) {
                this.setDirection(this.targetDir);
                this.canWander = false;
            }
            this.turnWhileMoving = true;
            GameCanvas.game.scene.script.advanceScript(2);
        }
    }

    /**
     * Moves one moveStep in the facing direction unless blocked, handles the AI-specific reaction
     * to a block, advances the walk animation and, for the party leader in free play, runs the
     * encounter and event countdowns. Only sprite units move.
     */
    public final void step() {
        if (this.renderType == 1 && this.effect != null) {
            // The sprite must sit at the unit's position before its boxes are read, otherwise the
            // collision test would use a stale location.
            this.effect.positionX = this.positionX;
            this.effect.positionY = this.positionY;
            int move = 1;
            short[] boxes = this.effect.getBoxesForSequence(0, 1);
            if (!this.passThrough) {
                boolean blocked;
                // During a scripted move collision is skipped entirely, so scripts can walk units
                // through obstacles.
                if (!this.movingToTarget) {
                    if (this.collides(boxes)) {
                        // already overlapping: only test the strip just ahead
                        if (boxes != null) {
                            for (int i = 0; i < boxes.length; i += 4) {
                                if (this.direction == 1) {
                                    // Example facing up with box y=40, h=10 and step 5: the test
                                    // strip becomes y=35, h=5, just above the box.
                                    boxes[i + 1] -= this.moveStep;
                                    boxes[i + 3] = (short) this.moveStep;
                                } else if (this.direction == 0) {
                                    // Facing down the strip starts at the box bottom: y=40, h=10
                                    // gives y=50, h=5.
                                    boxes[i + 1] = (short) (boxes[i + 1] + boxes[i + 3]);
                                    boxes[i + 3] = (short) this.moveStep;
                                } else if (this.direction == 2) {
                                    boxes[i] -= this.moveStep;
                                    boxes[i + 2] = (short) this.moveStep;
                                } else if (this.direction == 3) {
                                    boxes[i] += boxes[i + 2];
                                    boxes[i + 2] = (short) this.moveStep;
                                }
                            }
                        }
                        blocked = this.collides(boxes);
                    } else {
                        // stretch the boxes by one step in the facing direction
                        if (boxes != null) {
                            for (int i = 0; i < boxes.length; i += 4) {
                                if (this.direction == 1) {
                                    boxes[i + 1] -= this.moveStep;
                                    boxes[i + 3] += this.moveStep;
                                } else if (this.direction == 0) {
                                    boxes[i + 3] += this.moveStep;
                                } else if (this.direction == 2) {
                                    boxes[i] -= this.moveStep;
                                    boxes[i + 2] += this.moveStep;
                                } else if (this.direction == 3) {
                                    boxes[i + 2] += this.moveStep;
                                }
                            }
                        }
                        blocked = this.collides(boxes);
                    }
                } else {
                    blocked = false;
                }
                if (blocked) {
                    if (this.aiType == AI_FOLLOW) {
                        // try to slide sideways around the obstacle
                        short[] slide;
                        if (boxes != null) {
                            if (this.direction != 2 && this.direction != 3) {
                                if (this.direction == 1 || this.direction == 0) {
                                    short[] right = {(short) (boxes[0] + 3), boxes[1], boxes[2], boxes[3]};
                                    short[] left = {(short) (boxes[0] - 3), boxes[1], boxes[2], boxes[3]};
                                    if (!this.collides(right)) {
                                        slide = new short[]{1, 0};
                                    } else if (!this.collides(left)) {
                                        slide = new short[]{-1, 0};
                                    } else {
                                        slide = null;
                                    }
                                } else {
                                    slide = null;
                                }
                            } else {
                                short[] down = {boxes[0], (short) (boxes[1] + 3), boxes[2], boxes[3]};
                                short[] up = {boxes[0], (short) (boxes[1] - 3), boxes[2], boxes[3]};
                                if (!this.collides(down)) {
                                    slide = new short[]{0, 1};
                                } else if (!this.collides(up)) {
                                    slide = new short[]{0, -1};
                                } else {
                                    slide = null;
                                }
                            }
                        } else {
                            slide = null;
                        }
                        if (slide != null) {
                            // The slide is applied only if it keeps y above the first box's height
                            // and below the scene height and keeps x at least half a width from
                            // both scene edges, unless a script is running, in which case these
                            // limits are ignored.
                            if (this.positionY + this.moveStep * slide[1] > boxes[3]
                                    && this.positionY + this.moveStep * slide[1] < GameCanvas.game.scene.height
                                    && this.positionX + this.moveStep * slide[0] > this.width / 2
                                    && this.positionX + this.moveStep * slide[0] < GameCanvas.game.scene.width - this.width / 2
                                    || GameCanvas.game.scene.script.running) {
                                // Only the leader records a trail point, and only when the slide
                                // actually moves.
                                if ((this.moveStep * slide[0] != 0 || this.moveStep * slide[1] != 0)
                                        && this == GameData.roles[0]) {
                                    this.pushTrail();
                                }
                                this.positionX += this.moveStep * slide[0];
                                this.positionY += this.moveStep * slide[1];
                                if (GameCanvas.game.frameCount % GameData.stepRate == 0) {
                                    this.nextFrame(true);
                                }
                                // A slide ends the step here, so the leader's encounter countdown
                                // is not advanced on slide steps.
                                return;
                            }
                        } else {
                            // With no side free the follower stops and plays its standing pose for
                            // this step.
                            move = 0;
                            this.idlePose();
                            if (this.movingToTarget) {
                                this.movingToTarget = false;
                                GameCanvas.game.scene.script.advanceScript(6);
                                this.idlePose();
                                return;
                            }
                        }
                    } else if (this.aiType == AI_WANDER) {
                        // Wanderers stop and drop the blocked direction so the next pick in
                        // updateWander avoids it; the list is refilled after that pick.
                        move = 0;
                        this.idlePose();
                        if (this.freeDirections != null) {
                            this.freeDirections = TextUtil.removeByte(this.freeDirections, this.direction);
                        }
                    } else if (this.aiType == 3 || this.aiType == 5) {
                        move = 0;
                        if (this.freeDirections != null) {
                            this.freeDirections = TextUtil.removeByte(this.freeDirections, this.direction);
                            // Types 3 and 5 turn right away to a random remaining direction, then
                            // get all four directions back for the next block.
                            int pick = Math.abs(GameCanvas.random.nextInt()) % this.freeDirections.length;
                            this.setDirection(this.freeDirections[pick]);
                        }
                        this.freeDirections = new byte[]{0, 1, 2, 3};
                    }
                } else {
                    move = 1;
                }
            } else {
                // While riding, only the strip just ahead is tested, and only against the scene
                // edges; sprites and the area are not consulted.
                if (boxes != null) {
                    for (int i = 0; i < boxes.length; i += 4) {
                        if (this.direction == 1) {
                            boxes[i + 1] -= this.moveStep;
                            boxes[i + 3] = (short) this.moveStep;
                        } else if (this.direction == 0) {
                            boxes[i + 1] = (short) (boxes[i + 1] + boxes[i + 3]);
                            boxes[i + 3] = (short) this.moveStep;
                        } else if (this.direction == 2) {
                            boxes[i] -= this.moveStep;
                            boxes[i + 2] = (short) this.moveStep;
                        } else if (this.direction == 3) {
                            boxes[i] += boxes[i + 2];
                            boxes[i + 2] = (short) this.moveStep;
                        }
                    }
                }
                boolean outside = false;
                if (boxes != null) {
                    for (int i = 0; i < boxes.length; i += 4) {
                        if (boxes[i] < 0 || boxes[i] + boxes[i + 2] > GameCanvas.game.scene.width || boxes[i + 1] < 0
                                || boxes[i + 1] + boxes[i + 3] > GameCanvas.game.scene.height) {
                            outside = true;
                            break;
                        }
                    }
                }
                // Scripted moves are allowed to leave the scene while riding; other moves stop at
                // the edge.
                if (outside && !this.movingToTarget) {
                    move = 0;
                } else {
                    move = 1;
                }
            }
            // A single moveStep along the facing axis; directions other than 0 to 3 leave the
            // position unchanged.
            if (move != 0) {
                if (this.direction == 1) {
                    this.positionY -= this.moveStep;
                } else if (this.direction == 0) {
                    this.positionY += this.moveStep;
                } else if (this.direction == 2) {
                    this.positionX -= this.moveStep;
                } else if (this.direction == 3) {
                    this.positionX += this.moveStep;
                }
                // Every actual leader step shifts the trail so followers move along the same path.
                if (this == GameData.roles[0]) {
                    this.pushTrail();
                }
            }
            // Followers and wanderers animate only on steps that moved; types 3 and 5 animate
            // every stepRate frames regardless; other types do not animate here.
            if (this.aiType != AI_FOLLOW && this.aiType != AI_WANDER) {
                if ((this.aiType == 3 || this.aiType == 5) && GameCanvas.game.frameCount % GameData.stepRate == 0) {
                    this.nextFrame(true);
                }
            } else if (move != 0 && GameCanvas.game.frameCount % GameData.stepRate == 0) {
                this.nextFrame(true);
            }
            // The countdowns run only for the leader while the game is unpaused, the scene accepts
            // control in sub-mode 0, the party is not mounted and no script or dialog is active.
            if (this == GameData.roles[0] && !GameCanvas.game.paused && GameCanvas.game.scene.controlEnabled && GameCanvas.game.scene.subMode == 0
                    && !GameSaver.mounted && !GameCanvas.game.scene.script.running && !GameCanvas.game.dialogOpen) {
                // random encounter countdown, faster on slow handsets
                if (this.encounterCountdown == -1) {
                    // Arms the countdown with a value from 45 to 89 steps.
                    this.encounterCountdown = Math.abs(GameCanvas.random.nextInt()) % 45 + 45;
                } else if (this.encounterCountdown > 0) {
                    // Handsets whose model string is in this fixed list subtract 3 per step
                    // instead of 1, so they reach zero in about a third of the steps.
                    if (!GameConfig.model.equals("N7610") && !GameConfig.model.equals("X800") && !GameConfig.model.equals("D608")
                            && !GameConfig.model.equals("E398") && !GameConfig.model.equals("L6") && !GameConfig.model.equals("L7")
                            && !GameConfig.model.equals("K1") && !GameConfig.model.equals("N6230i")
                            && !GameConfig.model.equals("N5500")) {
                        this.encounterCountdown--;
                    } else {
                        this.encounterCountdown -= 3;
                    }
                } else {
                    // On zero the countdown re-arms on the next step; a battle starts only on map
                    // type 2, outside scripts and scripted moves, and only if the leader's body
                    // box touches one of the encounter areas, whose index is stored first.
                    this.encounterCountdown = -1;
                    if (GameCanvas.game.scene.mapType == 2 && !GameCanvas.game.scene.script.running && !this.movingToTarget) {
                        boolean found = false;
                        for (byte i = 0; GameCanvas.game.scene.encounterAreas != null
                                && i < GameCanvas.game.scene.encounterAreas.length; i++) {
                            if (GameCanvas.game.scene.encounterAreas[i] != null
                                    && TextUtil.intersects(GameCanvas.game.scene.encounterAreas[i], GameData.roles[0].getRegion(1))) {
                                GameCanvas.game.scene.encounterIndex = i;
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            GameCanvas.game.scene.startBattle();
                        }
                    }
                }
                // The event countdown arms with 500 to 1999 steps and returns on the arming step;
                // each later step returns after counting down until it reaches zero.
                if (eventCountdown == -1) {
                    eventCountdown = Math.abs(GameCanvas.random.nextInt()) % 1500 + 500;
                    return;
                }
                if (eventCountdown > 0) {
                    if (!GameConfig.model.equals("N7610") && !GameConfig.model.equals("X800") && !GameConfig.model.equals("D608")
                            && !GameConfig.model.equals("E398") && !GameConfig.model.equals("L6") && !GameConfig.model.equals("L7")
                            && !GameConfig.model.equals("K1") && !GameConfig.model.equals("N6230i")
                            && !GameConfig.model.equals("N5500")) {
                        eventCountdown--;
                        return;
                    }
                    eventCountdown -= 3;
                    return;
                }
                eventCountdown = -1;
                if (GameCanvas.game.scene.mapType == 2 && !GameCanvas.game.scene.script.running && !this.movingToTarget) {
                    boolean found = false;
                    for (byte i = 0; GameCanvas.game.scene.eventAreas != null && i < GameCanvas.game.scene.eventAreas.length; i++) {
                        if (GameCanvas.game.scene.eventAreas[i] != null
                                && TextUtil.intersects(GameCanvas.game.scene.eventAreas[i], GameData.roles[0].getRegion(1))) {
                            GameCanvas.game.scene.eventIndex = i;
                            found = true;
                            break;
                        }
                    }
                    if (found && GameCanvas.game.scene.events != null) {
                        // The event handler is applied to party member 0; targetMember keeps that
                        // value for later use by the tower and roamer code.
                        this.targetMember = 0;
                        GameCanvas.game.scene.getEventHandler().applyEffect(this.targetMember);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Only records the goal and speed; moveToTarget performs the steps on later frames, and the
     * step value stays as moveStep after the move.
     */
    public final void moveTo(int posX, int posY, int dir, byte step) {
        this.targetX = (short) posX;
        this.targetY = (short) posY;
        this.targetDir = (byte) dir;
        this.movingToTarget = true;
        this.moveStep = step;
    }

    /**
     * Targets distance pixels ahead of the current facing; for example facing left at x=200 with
     * distance 30 targets x=170. Directions outside 0 to 3 start no move.
     */
    public final void moveBy(int distance, byte step) {
        if (this.direction == 1) {
            this.moveTo(this.positionX, this.positionY - distance, this.direction, step);
            return;
        }
        if (this.direction == 0) {
            this.moveTo(this.positionX, this.positionY + distance, this.direction, step);
            return;
        }
        if (this.direction == 2) {
            this.moveTo(this.positionX - distance, this.positionY, this.direction, step);
            return;
        }
        if (this.direction == 3) {
            this.moveTo(this.positionX + distance, this.positionY, this.direction, step);
        }
    }

    /**
     * Adds suit effect 7, stats[19] and stats[23] and talent martial (only when stats are ready),
     * then martialBonus, owned battle events for this role and equipment. Example: suit 2, stats
     * 10 and 3, talents 0, bonus 4, one event 5, equipment 6 gives 30.
     */
    public final int getMartial() {
        int base;
        if (!this.statsReady) {
            base = 0;
        } else {
            this.equipmentBonuses = Equipment.buildSuitEffects(this.equipment);
            base = Equipment.applySuitEffects(this.equipmentBonuses, (byte) 7, null) + this.stats[19] + this.stats[23];
            for (int i = 0; this.talents != null && i < this.talents.length; i++) {
                if (this.talents[i] != null) {
                    base += this.talents[i].getMartial();
                }
            }
        }
        int total = base + this.martialBonus;
        for (int i = 0; GameData.battleEvents != null && i < GameData.battleEvents.length; i++) {
            if (GameData.battleEvents[i] != null && GameData.battleEvents[i].owned && GameData.battleEvents[i].ownerId == this.roleId) {
                total += GameData.battleEvents[i].martial;
            }
        }
        for (int i = 0; this.equipment != null && i < this.equipment.length; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].getMartial();
            }
        }
        return total;
    }

    /**
     * Same pattern as getMartial with suit effect 8, stats[20] and stats[24], staminaBonus and the
     * stamina of events and equipment.
     */
    public final int getStamina() {
        int base;
        if (!this.statsReady) {
            base = 0;
        } else {
            this.equipmentBonuses = Equipment.buildSuitEffects(this.equipment);
            base = Equipment.applySuitEffects(this.equipmentBonuses, (byte) 8, null) + this.stats[20] + this.stats[24];
            for (int i = 0; this.talents != null && i < this.talents.length; i++) {
                if (this.talents[i] != null) {
                    base += this.talents[i].getStamina();
                }
            }
        }
        int total = base + this.staminaBonus;
        for (int i = 0; GameData.battleEvents != null && i < GameData.battleEvents.length; i++) {
            if (GameData.battleEvents[i] != null && GameData.battleEvents[i].owned && GameData.battleEvents[i].ownerId == this.roleId) {
                total += GameData.battleEvents[i].stamina;
            }
        }
        for (int i = 0; this.equipment != null && i < this.equipment.length; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].getStamina();
            }
        }
        return total;
    }

    /**
     * Same pattern with suit effect 9, stats[21] and stats[25], wisdomBonus and the wisdom of
     * events and equipment.
     */
    public final int getWisdom() {
        int base;
        if (!this.statsReady) {
            base = 0;
        } else {
            this.equipmentBonuses = Equipment.buildSuitEffects(this.equipment);
            base = Equipment.applySuitEffects(this.equipmentBonuses, (byte) 9, null) + this.stats[21] + this.stats[25];
            for (int i = 0; this.talents != null && i < this.talents.length; i++) {
                if (this.talents[i] != null) {
                    base += this.talents[i].getWisdom();
                }
            }
        }
        int total = base + this.wisdomBonus;
        for (int i = 0; GameData.battleEvents != null && i < GameData.battleEvents.length; i++) {
            if (GameData.battleEvents[i] != null && GameData.battleEvents[i].owned && GameData.battleEvents[i].ownerId == this.roleId) {
                total += GameData.battleEvents[i].wisdom;
            }
        }
        for (int i = 0; this.equipment != null && i < this.equipment.length; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].getWisdom();
            }
        }
        return total;
    }

    /**
     * Same pattern with suit effect 10, stats[22] and stats[26], moraleBonus and the morale of
     * events and equipment.
     */
    public final int getMorale() {
        int base;
        if (!this.statsReady) {
            base = 0;
        } else {
            this.equipmentBonuses = Equipment.buildSuitEffects(this.equipment);
            base = Equipment.applySuitEffects(this.equipmentBonuses, (byte) 10, null) + this.stats[22] + this.stats[26];
            for (int i = 0; this.talents != null && i < this.talents.length; i++) {
                if (this.talents[i] != null) {
                    base += this.talents[i].getMorale();
                }
            }
        }
        int total = base + this.moraleBonus;
        for (int i = 0; GameData.battleEvents != null && i < GameData.battleEvents.length; i++) {
            if (GameData.battleEvents[i] != null && GameData.battleEvents[i].owned && GameData.battleEvents[i].ownerId == this.roleId) {
                total += GameData.battleEvents[i].morale;
            }
        }
        for (int i = 0; this.equipment != null && i < this.equipment.length; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].getMorale();
            }
        }
        return total;
    }

    /**
     * Attack before equipment and mount: suit attack, the martial total from
     * stats[19]+stats[23]+martialBonus+suit martial, stats[7]+stats[11], talent attack and event
     * martial. Example: suit 5, martial 10+3+4+2, stats 20 and 6, nothing else gives 50.
     */
    private int baseAttack() {
        if (!this.statsReady) {
            return 0;
        }
        this.equipmentBonuses = Equipment.buildSuitEffects(this.equipment);
        int total = Equipment.applySuitEffects(this.equipmentBonuses, (byte) 2, null);
        int martial = Equipment.applySuitEffects(this.equipmentBonuses, (byte) 7, null);
        // Martial enters attack one to one here, but talent martial and equipment martial are not
        // part of this sum.
        total = total + (this.stats[19] + this.stats[23] + this.martialBonus + martial) + this.stats[7] + this.stats[11];
        for (byte i = 0; this.talents != null && i < this.talents.length; i++) {
            if (this.talents[i] != null) {
                total += this.talents[i].getAttack();
            }
        }
        for (byte i = 0; GameData.battleEvents != null && i < GameData.battleEvents.length; i++) {
            if (GameData.battleEvents[i] != null && GameData.battleEvents[i].owned && GameData.battleEvents[i].ownerId == this.roleId) {
                total += GameData.battleEvents[i].martial;
            }
        }
        return total;
    }

    /**
     * Adds equipment attack and, for each upgrade row i with mountLevel at least i+1, column 2 of
     * ShopScreen2.upgradeStats; mountLevel 2 adds rows 0 and 1.
     */
    public final int getAttack() {
        int total = this.baseAttack();
        for (byte i = 0; this.equipment != null && i < this.equipment.length; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].getAttack();
            }
        }
        if (ShopScreen2.mountLevel > 0) {
            for (byte i = 0; i < ShopScreen2.upgradeStats.length; i++) {
                if (ShopScreen2.mountLevel >= i + 1) {
                    total += ShopScreen2.upgradeStats[i][2];
                }
            }
        }
        return total;
    }

    /**
     * Identical to getAttack plus attackBonus.
     */
    public final int getAttackTotal() {
        int total = this.baseAttack() + this.attackBonus;
        for (byte i = 0; this.equipment != null && i < this.equipment.length; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].getAttack();
            }
        }
        if (ShopScreen2.mountLevel > 0) {
            for (byte i = 0; i < ShopScreen2.upgradeStats.length; i++) {
                if (ShopScreen2.mountLevel >= i + 1) {
                    total += ShopScreen2.upgradeStats[i][2];
                }
            }
        }
        return total;
    }

    /**
     * Suit effect 3, stats[8]+stats[12] and talent defense; unlike the other base sums, battle
     * events add nothing here.
     */
    private int baseDefense() {
        if (!this.statsReady) {
            return 0;
        }
        this.equipmentBonuses = Equipment.buildSuitEffects(this.equipment);
        int total = Equipment.applySuitEffects(this.equipmentBonuses, (byte) 3, null) + this.stats[8] + this.stats[12];
        for (byte i = 0; this.talents != null && i < this.talents.length; i++) {
            if (this.talents[i] != null) {
                total += this.talents[i].getDefense();
            }
        }
        return total;
    }

    /**
     * Equipment defense plus column 3 of each reached upgrade row.
     */
    public final int getDefense() {
        int total = this.baseDefense();
        for (byte i = 0; this.equipment != null && i < this.equipment.length; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].getDefense();
            }
        }
        if (ShopScreen2.mountLevel > 0) {
            for (byte i = 0; i < ShopScreen2.upgradeStats.length; i++) {
                if (ShopScreen2.mountLevel >= i + 1) {
                    total += ShopScreen2.upgradeStats[i][3];
                }
            }
        }
        return total;
    }

    /**
     * As getDefense plus defenseBonus, with the result clamped so a negative bonus can bring it
     * down to 0 but not below.
     */
    public final int getDefenseTotal() {
        int total = this.baseDefense() + this.defenseBonus;
        for (byte i = 0; this.equipment != null && i < this.equipment.length; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].getDefense();
            }
        }
        if (ShopScreen2.mountLevel > 0) {
            for (byte i = 0; i < ShopScreen2.upgradeStats.length; i++) {
                if (ShopScreen2.mountLevel >= i + 1) {
                    total += ShopScreen2.upgradeStats[i][3];
                }
            }
        }
        if (total < 0) {
            total = 0;
        }
        return total;
    }

    /**
     * Life is suit life plus ten per stamina point plus stats[4]+stats[13] and talent life.
     * Example: stamina parts 8+2+0+0 and stats 50 and 5 give 100+55 = 155 with no suit or talents.
     */
    private int baseLife() {
        if (!this.statsReady) {
            return 0;
        }
        this.equipmentBonuses = Equipment.buildSuitEffects(this.equipment);
        int total = Equipment.applySuitEffects(this.equipmentBonuses, (byte) 0, null);
        int stamina = Equipment.applySuitEffects(this.equipmentBonuses, (byte) 8, null);
        total = total + (this.stats[20] + this.stats[24] + this.staminaBonus + stamina) * 10 + this.stats[4] + this.stats[13];
        for (byte i = 0; this.talents != null && i < this.talents.length; i++) {
            if (this.talents[i] != null) {
                total += this.talents[i].getLife();
            }
        }
        for (byte i = 0; GameData.battleEvents != null && i < GameData.battleEvents.length; i++) {
            if (GameData.battleEvents[i] != null && GameData.battleEvents[i].owned && GameData.battleEvents[i].ownerId == this.roleId) {
                // Each owned event adds its life plus ten per event stamina point, matching the
                // stamina weighting above.
                total = total + GameData.battleEvents[i].life + GameData.battleEvents[i].stamina * 10;
            }
        }
        return total;
    }

    /**
     * Adds equipment life and column 0 of each reached upgrade row.
     */
    public final int getLife() {
        int total = this.baseLife();
        for (byte i = 0; this.equipment != null && i < this.equipment.length; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].getLife();
            }
        }
        if (ShopScreen2.mountLevel > 0) {
            for (byte i = 0; i < ShopScreen2.upgradeStats.length; i++) {
                if (ShopScreen2.mountLevel >= i + 1) {
                    total += ShopScreen2.upgradeStats[i][0];
                }
            }
        }
        return total;
    }

    /**
     * Builds the same sum as getLife, from baseLife, equipment and column 0.
     */
    public final int getLifeTotal() {
        int total = this.baseLife();
        for (byte i = 0; this.equipment != null && i < this.equipment.length; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].getLife();
            }
        }
        if (ShopScreen2.mountLevel > 0) {
            for (byte i = 0; i < ShopScreen2.upgradeStats.length; i++) {
                if (ShopScreen2.mountLevel >= i + 1) {
                    total += ShopScreen2.upgradeStats[i][0];
                }
            }
        }
        return total;
    }

    /**
     * Spirit is suit spirit plus three per wisdom point plus stats[6]+stats[14] and talent spirit;
     * wisdom 7 alone contributes 21.
     */
    private int baseSpirit() {
        if (!this.statsReady) {
            return 0;
        }
        this.equipmentBonuses = Equipment.buildSuitEffects(this.equipment);
        int total = Equipment.applySuitEffects(this.equipmentBonuses, (byte) 1, null);
        int wisdom = Equipment.applySuitEffects(this.equipmentBonuses, (byte) 9, null);
        total = total + (this.stats[21] + this.stats[25] + this.wisdomBonus + wisdom) * 3 + this.stats[6] + this.stats[14];
        for (byte i = 0; this.talents != null && i < this.talents.length; i++) {
            if (this.talents[i] != null) {
                total += this.talents[i].getSpirit();
            }
        }
        for (byte i = 0; GameData.battleEvents != null && i < GameData.battleEvents.length; i++) {
            if (GameData.battleEvents[i] != null && GameData.battleEvents[i].owned && GameData.battleEvents[i].ownerId == this.roleId) {
                // Owned events add their spirit plus three per event wisdom point.
                total = total + GameData.battleEvents[i].spirit + GameData.battleEvents[i].wisdom * 3;
            }
        }
        return total;
    }

    /**
     * Adds equipment spirit and column 1 of each reached upgrade row.
     */
    public final int getSpirit() {
        int total = this.baseSpirit();
        for (byte i = 0; this.equipment != null && i < this.equipment.length; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].getSpirit();
            }
        }
        if (ShopScreen2.mountLevel > 0) {
            for (byte i = 0; i < ShopScreen2.upgradeStats.length; i++) {
                if (ShopScreen2.mountLevel >= i + 1) {
                    total += ShopScreen2.upgradeStats[i][1];
                }
            }
        }
        return total;
    }

    /**
     * Builds the same sum as getSpirit, from baseSpirit, equipment and column 1.
     */
    public final int getSpiritTotal() {
        int total = this.baseSpirit();
        for (byte i = 0; this.equipment != null && i < this.equipment.length; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].getSpirit();
            }
        }
        if (ShopScreen2.mountLevel > 0) {
            for (byte i = 0; i < ShopScreen2.upgradeStats.length; i++) {
                if (ShopScreen2.mountLevel >= i + 1) {
                    total += ShopScreen2.upgradeStats[i][1];
                }
            }
        }
        return total;
    }

    /**
     * Speed uses no suit effect in the base: stats[9]+stats[15], talent speed and event speed;
     * equipmentBonuses is not rebuilt here.
     */
    private int baseSpeed() {
        if (!this.statsReady) {
            return 0;
        }
        int total = this.stats[9] + this.stats[15];
        for (byte i = 0; this.talents != null && i < this.talents.length; i++) {
            if (this.talents[i] != null) {
                total += this.talents[i].getSpeed();
            }
        }
        for (byte i = 0; GameData.battleEvents != null && i < GameData.battleEvents.length; i++) {
            if (GameData.battleEvents[i] != null && GameData.battleEvents[i].owned && GameData.battleEvents[i].ownerId == this.roleId) {
                total += GameData.battleEvents[i].speed;
            }
        }
        return total;
    }

    /**
     * Adds equipment speed only; speed has no mount upgrade column.
     */
    public final int getSpeed() {
        int total = this.baseSpeed();
        for (byte i = 0; this.equipment != null && i < this.equipment.length; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].getSpeed();
            }
        }
        return total;
    }

    /**
     * As getSpeed plus suit effect 4, which getSpeed leaves out.
     */
    public final int getSpeedTotal() {
        int total = this.baseSpeed();
        for (byte i = 0; this.equipment != null && i < this.equipment.length; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].getSpeed();
            }
        }
        this.equipmentBonuses = Equipment.buildSuitEffects(this.equipment);
        return total + Equipment.applySuitEffects(this.equipmentBonuses, (byte) 4, null);
    }

    /**
     * Evasion gains one point per ten morale, rounded down by integer division: morale 25 adds 2.
     */
    private int baseEvasion() {
        if (!this.statsReady) {
            return 0;
        }
        this.equipmentBonuses = Equipment.buildSuitEffects(this.equipment);
        int total = Equipment.applySuitEffects(this.equipmentBonuses, (byte) 5, null);
        int morale = Equipment.applySuitEffects(this.equipmentBonuses, (byte) 10, null);
        total = total + (this.stats[22] + this.stats[26] + this.moraleBonus + morale) / 10 + this.stats[10] + this.stats[16];
        for (byte i = 0; this.talents != null && i < this.talents.length; i++) {
            if (this.talents[i] != null) {
                total += this.talents[i].getEvasion();
            }
        }
        for (byte i = 0; GameData.battleEvents != null && i < GameData.battleEvents.length; i++) {
            if (GameData.battleEvents[i] != null && GameData.battleEvents[i].owned && GameData.battleEvents[i].ownerId == this.roleId) {
                // Event morale is divided separately per event, so two events of 5 morale each add
                // nothing.
                total = total + GameData.battleEvents[i].evasion + GameData.battleEvents[i].morale / 10;
            }
        }
        return total;
    }

    /**
     * Adds equipment evasion and column 4 of each reached upgrade row.
     */
    public final int getEvasion() {
        int total = this.baseEvasion();
        for (byte i = 0; this.equipment != null && i < this.equipment.length; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].getEvasion();
            }
        }
        if (ShopScreen2.mountLevel > 0) {
            for (byte i = 0; i < ShopScreen2.upgradeStats.length; i++) {
                if (ShopScreen2.mountLevel >= i + 1) {
                    total += ShopScreen2.upgradeStats[i][4];
                }
            }
        }
        return total;
    }

    /**
     * Builds the same sum as getEvasion, from baseEvasion, equipment and column 4.
     */
    public final int getEvasionTotal() {
        int total = this.baseEvasion();
        for (byte i = 0; this.equipment != null && i < this.equipment.length; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].getEvasion();
            }
        }
        if (ShopScreen2.mountLevel > 0) {
            for (byte i = 0; i < ShopScreen2.upgradeStats.length; i++) {
                if (ShopScreen2.mountLevel >= i + 1) {
                    total += ShopScreen2.upgradeStats[i][4];
                }
            }
        }
        return total;
    }

    /**
     * Crit uses suit effect 6, the same morale/10 term as evasion, stats[28]+stats[29], per-event
     * morale/10 plus event crit, and talent crit.
     */
    private int baseCrit() {
        if (!this.statsReady) {
            return 0;
        }
        this.equipmentBonuses = Equipment.buildSuitEffects(this.equipment);
        int total = Equipment.applySuitEffects(this.equipmentBonuses, (byte) 6, null);
        int morale = Equipment.applySuitEffects(this.equipmentBonuses, (byte) 10, null);
        total = total + (this.stats[22] + this.stats[26] + this.moraleBonus + morale) / 10 + this.stats[28] + this.stats[29];
        for (byte i = 0; GameData.battleEvents != null && i < GameData.battleEvents.length; i++) {
            if (GameData.battleEvents[i] != null && GameData.battleEvents[i].owned && GameData.battleEvents[i].ownerId == this.roleId) {
                total = total + GameData.battleEvents[i].morale / 10 + GameData.battleEvents[i].crit;
            }
        }
        for (byte i = 0; this.talents != null && i < this.talents.length; i++) {
            if (this.talents[i] != null) {
                total += this.talents[i].getCrit();
            }
        }
        return total;
    }

    /**
     * Adds equipment crit only; crit has no mount upgrade column.
     */
    public final int getCrit() {
        int total = this.baseCrit();
        for (byte i = 0; this.equipment != null && i < this.equipment.length; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].getCrit();
            }
        }
        return total;
    }

    /**
     * Builds the same sum as getCrit, from baseCrit and equipment crit.
     */
    public final int getCritTotal() {
        int total = this.baseCrit();
        for (byte i = 0; this.equipment != null && i < this.equipment.length; i++) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].getCrit();
            }
        }
        return total;
    }

    /**
     * Returns true if any box leaves the scene or the area, hits a map sprite, or, depending on
     * the unit's mode, hits units it must avoid; null boxes never collide.
     */
    public final boolean collides(short[] boxes) {
        if (boxes == null) {
            return false;
        }
        // Each quadruple must lie fully inside the scene and, when area is set, fully inside the
        // area; the first box out of either ends the test.
        for (int i = 0; i < boxes.length; i += 4) {
            if (boxes[i] < 0 || boxes[i] + boxes[i + 2] > GameCanvas.game.scene.width || boxes[i + 1] < 0
                    || boxes[i + 1] + boxes[i + 3] > GameCanvas.game.scene.height) {
                return true;
            }
            if (this.area != null && (boxes[i] < this.area[0] || boxes[i] + boxes[i + 2] > this.area[0] + this.area[2]
                    || boxes[i + 1] < this.area[1] || boxes[i + 1] + boxes[i + 3] > this.area[1] + this.area[3])) {
                return true;
            }
        }
        // Tests the boxes against the map's sprite list using box type 1.
        if (GameCanvas.game.scene.map.intersects(boxes, GameCanvas.game.scene.map.sprites, 1)) {
            return true;
        }
        if (GameCanvas.game.scene.map != null) {
            if (this.wandering) {
                if (GameCanvas.game.scene.map.intersects(boxes, new Widget[]{this}, 1)) {
                    return true;
                }
            } else if (this.aiType == AI_FOLLOW) {
                if (GameData.roles[0].riding) {
                    TileMap layer = GameCanvas.game.scene.map;
                    // Units whose aiType appears in this list are skipped in the sprite search
                    // below.
                    byte[] ignoredTypes = {3};
                    boolean hit = false;
                    // The labelled block lets the nested loops stop at the first overlap.
                    search:
                    {
                        if (boxes != null) {
                            for (int i = 0; layer.layerPlacements != null && i < layer.layerPlacements.length; i++) {
                                short[] objectBoxes;
                                // Entry 0 of each placement indexes the map's drawables and
                                // entries 1 and 2 are passed to getBoxes together with box type 1.
                                if (layer.layerPlacements[i] != null && (objectBoxes = layer.drawables[layer.layerPlacements[i][0]]
                                        .getBoxes(layer.layerPlacements[i][1], layer.layerPlacements[i][2], 1)) != null) {
                                    for (int j = 0; j < boxes.length; j += 4) {
                                        for (int k = 0; k < objectBoxes.length; k += 4) {
                                            if (TextUtil.intersects(boxes[j], boxes[j + 1], boxes[j + 2], boxes[j + 3],
                                                    objectBoxes[k], objectBoxes[k + 1], objectBoxes[k + 2],
                                                    objectBoxes[k + 3])) {
                                                hit = true;
                                                break search;
                                            }
                                        }
                                    }
                                }
                            }
                            for (int i = 0; layer.sprites != null && i < layer.sprites.length; i++) {
                                // A sprite is tested if it is visible and is not a unit (kind 1)
                                // whose aiType is in ignoredTypes.
                                if ((layer.sprites[i] == null || layer.sprites[i].kind != 1
                                        || !TextUtil.containsByte(ignoredTypes, ((Unit) layer.sprites[i]).aiType))
                                        && layer.sprites[i] != null && layer.sprites[i].visible) {
                                    boolean notMember = true;
                                    for (int k = 0; GameData.roles != null && k < GameData.roles.length; k++) {
                                        if (GameData.roles[k] == layer.sprites[i]) {
                                            notMember = false;
                                            break;
                                        }
                                    }
                                    short[] otherBounds;
                                    short[] otherBoxes;
                                    // The first box is checked against the other sprite's bounds
                                    // first, so the finer per-box test runs only for nearby
                                    // sprites.
                                    if (notMember && (otherBounds = layer.sprites[i].getBounds()) != null
                                            && TextUtil.intersects(boxes[0], boxes[1], boxes[2], boxes[3],
                                                    otherBounds[0] + layer.sprites[i].positionX,
                                                    otherBounds[1] + layer.sprites[i].positionY, otherBounds[2], otherBounds[3])
                                            && (otherBoxes = layer.sprites[i].getRegion(1)) != null) {
                                        for (int j = 0; j < boxes.length; j += 4) {
                                            for (int k = 0; k < otherBoxes.length; k += 4) {
                                                if (TextUtil.intersects(boxes[j], boxes[j + 1], boxes[j + 2], boxes[j + 3],
                                                        otherBoxes[k], otherBoxes[k + 1], otherBoxes[k + 2],
                                                        otherBoxes[k + 3])) {
                                                    hit = true;
                                                    break search;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (hit) {
                        return true;
                    }
                } else if (GameCanvas.game.scene.map.intersects(boxes, GameData.roles, 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mounts the party and changes map; with mountLevel above 1 the unit rides and moves without
     * sprite collision, otherwise it walks normally.
     */
    public final void beginWarp(int map, int posX, int posY) {
        GameSaver.mounted = true;
        if (ShopScreen2.mountLevel > 1) {
            this.riding = true;
            GameSaver.riding = true;
            this.passThrough = true;
        } else {
            this.passThrough = false;
        }
        this.warpPending = false;
        GameCanvas.game.scene.changeMount(map, posX, posY);
        // The rider is moved from the sprite list into overlays of the map present after
        // changeMount, so the overlays array grows by one slot holding this unit.
        if (this.riding && GameCanvas.game.scene.map != null) {
            TileMap layer = GameCanvas.game.scene.map;
            layer.removeSprite(this);
            if (layer.overlays == null) {
                layer.overlays = new Widget[1];
            } else {
                Widget[] grown = new Widget[layer.overlays.length + 1];
                System.arraycopy(layer.overlays, 0, grown, 0, layer.overlays.length);
                layer.overlays = grown;
            }
            layer.overlays[layer.overlays.length - 1] = this;
        }
    }

    /**
     * Ignored for units not in the party; otherwise dismounts and changes map.
     */
    public final void endWarp(int map, int posX, int posY) {
        if (GameData.indexOfRole(this.roleId) < 0) {
            return;
        }
        GameSaver.mounted = false;
        this.passThrough = false;
        this.warpPending = false;
        GameCanvas.game.scene.changeMount(map, posX, posY);
        if (this.riding) {
            this.riding = false;
            GameSaver.riding = false;
            if (GameCanvas.game.scene.map != null) {
                TileMap layer = GameCanvas.game.scene.map;
                int slot = -1;
                // The rider's overlay slot is set to null rather than removed, so overlays keeps
                // its length; the unit then rejoins the sprite list.
                for (int i = 0; layer.overlays != null && i < layer.overlays.length; i++) {
                    if (layer.overlays[i] == this) {
                        slot = i;
                        break;
                    }
                }
                if (slot >= 0) {
                    layer.overlays[slot] = null;
                }
                layer.addSprite(this);
                return;
            }
        }
    }

    /**
     * Builds a straight trail behind the unit of (party size - 1) * followSpacing + 1 points, each
     * moveStep behind the previous one. Example: 3 roles and spacing 4 give 9 points; facing up
     * (1) each point lies moveStep lower in y.
     */
    public final void initTrail() {
        this.trail = null;
        GameData.computeFollowSpacing(this.moveStep);
        this.trail = new short[(GameData.roles.length - 1) * GameData.followSpacing + 1][3];
        this.trail[0][0] = this.positionX;
        this.trail[0][1] = this.positionY;
        this.trail[0][2] = (short) this.direction;
        for (byte i = 1; i < this.trail.length; i++) {
            this.trail[i][0] = this.trail[i - 1][0];
            this.trail[i][1] = this.trail[i - 1][1];
            this.trail[i][2] = this.trail[i - 1][2];
            // Directions 4 to 7 are treated like 0 to 3; other values leave all points stacked on
            // the unit.
            if (this.direction != 1 && this.direction != 5) {
                if (this.direction != 0 && this.direction != 4) {
                    if (this.direction != 2 && this.direction != 6) {
                        if (this.direction == 3 || this.direction == 7) {
                            this.trail[i][0] = (short) (this.trail[i - 1][0] - this.moveStep);
                        }
                    } else {
                        this.trail[i][0] = (short) (this.trail[i - 1][0] + this.moveStep);
                    }
                } else {
                    this.trail[i][1] = (short) (this.trail[i - 1][1] - this.moveStep);
                }
            } else {
                this.trail[i][1] = (short) (this.trail[i - 1][1] + this.moveStep);
            }
        }
    }

    /**
     * Resizes the trail for the current party size while keeping the old head point; trail must
     * already exist or this throws.
     */
    public final void resetTrail() {
        GameData.computeFollowSpacing(this.moveStep);
        short[][] points = new short[(GameData.roles.length - 1) * GameData.followSpacing + 1][3];
        points[0][0] = this.trail[0][0];
        points[0][1] = this.trail[0][1];
        points[0][2] = this.trail[0][2];
        for (byte i = 1; i < points.length; i++) {
            // Each later point starts at the current position and facing, and then its coordinate
            // along the facing axis is set one moveStep behind the previous point.
            points[i][0] = this.positionX;
            points[i][1] = this.positionY;
            points[i][2] = (short) this.direction;
            if (this.direction != 1 && this.direction != 5) {
                if (this.direction != 0 && this.direction != 4) {
                    if (this.direction != 2 && this.direction != 6) {
                        if (this.direction == 3 || this.direction == 7) {
                            points[i][0] = (short) (points[i - 1][0] - this.moveStep);
                        }
                    } else {
                        points[i][0] = (short) (points[i - 1][0] + this.moveStep);
                    }
                } else {
                    points[i][1] = (short) (points[i - 1][1] - this.moveStep);
                }
            } else {
                points[i][1] = (short) (points[i - 1][1] + this.moveStep);
            }
        }
        this.trail = null;
        this.trail = points;
    }

    /**
     * Shifts every point one slot older, dropping the oldest, writes the current position at index
     * 0 and tells the followers to update.
     */
    private void pushTrail() {
        if (this.trail != null) {
            for (int i = this.trail.length - 1; i > 0; i--) {
                this.trail[i][0] = this.trail[i - 1][0];
                this.trail[i][1] = this.trail[i - 1][1];
                this.trail[i][2] = this.trail[i - 1][2];
            }
            this.trail[0][0] = this.positionX;
            this.trail[0][1] = this.positionY;
            this.trail[0][2] = (short) this.direction;
            GameData.refreshTeamFollowers();
        }
    }

    /**
     * Returns a box of the same size directly ahead of the body box; for {100, 50, 16, 8} facing
     * right it is {116, 50, 16, 8}. Returns null if there is no region or the direction is outside
     * 0 to 7.
     */
    public final short[] getFrontBox() {
        short[] front = null;
        short[] box;
        if ((box = this.getRegion(1)) != null) {
            if (this.direction != 1 && this.direction != 5) {
                if (this.direction != 0 && this.direction != 4) {
                    if (this.direction != 2 && this.direction != 6) {
                        if (this.direction == 3 || this.direction == 7) {
                            front = new short[]{(short) (box[0] + box[2]), box[1], box[2], box[3]};
                        }
                    } else {
                        front = new short[]{(short) (box[0] - box[2]), box[1], box[2], box[3]};
                    }
                } else {
                    front = new short[]{box[0], (short) (box[1] + box[3]), box[2], box[3]};
                }
            } else {
                front = new short[]{box[0], (short) (box[1] - box[3]), box[2], box[3]};
            }
        }
        return front;
    }

    /**
     * Advances the current sequence one frame per call without looping; at the last frame it
     * either rewinds for another pass or finishes. Example: repeatCount 3 plays the sequence three
     * times before the script continues.
     */
    public final void playAnimation() {
        if (this.renderType == 1) {
            // Assumes effect is non-null for sprite units.
            if (this.effect.getFrame() < this.effect.getFrameCount(this.effect.getSequence()) - 1) {
                this.effect.nextFrame(false);
                return;
            }
            if (this.repeatCount <= 1) {
                this.animating = false;
                GameCanvas.game.scene.script.advanceScript(2);
                return;
            }
            this.repeatCount--;
            this.effect.setFrame(0);
        }
    }

    public final void startWandering() {
        if (this.canWander && !this.wandering) {
            this.wandering = true;
            // A random direction is drawn every time, but only wanderers turn to it; other types
            // keep their facing.
            byte dir = (byte) (Math.abs(GameCanvas.random.nextInt()) % 4);
            if (this.aiType == AI_WANDER) {
                this.setDirection(dir);
            }
        }
    }

    public final void stopWandering() {
        this.wandering = false;
        this.idlePose();
    }

    // 被脚本摆放或入队：停下正在做的动作
    public final void resetState() {
        this.movingToTarget = false;
        this.animating = false;
        this.holdPose = false;
        // Called after the flags are cleared so the unit drops into its standing pose with nothing
        // left pending.
        this.stopWandering();
    }

    /**
     * Runs the walk-and-pause cycle: step for wanderDuration (3000 ms by default), stand for
     * pauseDuration (500 ms), then turn to a random direction still in freeDirections and start
     * again.
     */
    public final void updateWander() {
        if (this.spinning) {
            // Spinning units only fold an eight-sequence sprite back into sequences 0 to 3 at
            // frame 0 and do not move.
            if (this.effect.getSequenceCount() == 8) {
                this.effect.setSequence(this.effect.getSequence() % 4);
                this.setFrame(0);
            }
            return;
        }
        if (this.canWander && this.wandering) {
            if (this.wanderStart == 0L) {
                this.wanderStart = System.currentTimeMillis();
            }
            // Timestamps of 0 mean not started, so the first call starts the walk and the first
            // call past it starts the pause.
            if (System.currentTimeMillis() - this.wanderStart <= this.wanderDuration) {
                this.step();
                return;
            }
            this.idlePose();
            if (this.pauseStart == 0L) {
                this.pauseStart = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - this.pauseStart > this.pauseDuration) {
                this.pauseStart = 0L;
                this.wanderStart = System.currentTimeMillis();
                if (this.freeDirections != null) {
                    int pick = Math.abs(GameCanvas.random.nextInt()) % this.freeDirections.length;
                    this.setDirection(this.freeDirections[pick]);
                }
                this.freeDirections = new byte[]{0, 1, 2, 3};
                return;
            }
        } else if (!this.movingToTarget && !this.holdPose) {
            this.idlePose();
        }
    }

    /**
     * Nothing happens without a script object; sprites with one or two sequences just loop their
     * frames, and those with eight or more switch to a standing sequence.
     */
    private void idlePose() {
        if (this.renderType == 1 && this.effect != null) {
            if (GameCanvas.game.scene.script == null) {
                return;
            }
            if (this.effect.getSequenceCount() != 1 && this.effect.getSequenceCount() != 2) {
                if (this.effect.getSequenceCount() >= 8 && !this.keepPose
                        && (this.roleId != 2 || !GameCanvas.game.scene.script.running)) {
                    // standing poses follow the four walking actions
                    this.effect.setSequence(4 + this.effect.getSequence() % 4);
                    // The standing animation advances every stepRate frames, at the same rate as
                    // walking.
                    if (GameCanvas.game.frameCount % GameData.stepRate == 0) {
                        this.effect.nextFrame(true);
                    }
                }
            } else if (this.effect.getFrameCount(this.effect.getSequence()) > 1) {
                this.effect.nextFrame(true);
            }
        }
    }

    public final short[] getBounds() {
        return this.bounds;
    }

    /**
     * Draws tower effects for aiType 4 (the shot on the target member, the damage text and the
     * alert with its button) and the damage text for traps.
     */
    public final void paintTower(Graphics graphics) {
        if (this.aiType == 4) {
            if (this.shotSprite != null && this.shotActive) {
                // The shot follows the target member each frame, 3 pixels above its foot, shifted
                // by the dodge offsets.
                this.shotSprite.setPosition(GameData.roles[this.targetMember].positionX + this.shotOffsetX,
                        GameData.roles[this.targetMember].positionY - 3 + this.shotOffsetY);
                this.shotSprite.paintBody(graphics);
                if (GameCanvas.game.frameCount % GameData.stepRate == 0) {
                    this.shotSprite.nextFrame(false);
                }
                // When the shot animation reaches its last frame it ends; sequence 0 is the hit
                // and is the only one that deals damage.
                if (this.shotSprite.getFrame() == this.shotSprite.getCurrentFrameCount() - 1) {
                    this.shotActive = false;
                    GameCanvas.game.scene.flashing = false;
                    this.shotSprite.setFrame(0);
                    if (this.shotSprite.getSequence() == 0) {
                        // Java's remainder keeps the sign of nextInt, so with shotDamage 100 the
                        // damage ranges from 91 to 109.
                        int damage = this.shotDamage + GameCanvas.random.nextInt() % (this.shotDamage / 10);
                        if (GameData.roles[this.targetMember].stats[3] - damage > 1) {
                            GameData.roles[this.targetMember].stats[3] -= damage;
                            // Team stats are resynced after each change to stats[3] so other views
                            // see the new value.
                            GameData.syncTeamStats(new Unit[]{GameData.roles[this.targetMember]});
                        } else {
                            // never kill outright: leave the member on one point
                            damage = GameData.roles[this.targetMember].stats[3] - 1;
                            GameData.roles[this.targetMember].stats[3] = 1;
                            GameData.syncTeamStats(new Unit[]{GameData.roles[this.targetMember]});
                            // The warning dialog appears only when this hit brought the member
                            // down to 1; a member already at 1 takes 0 damage and gets the dialog
                            // with id 17 below instead.
                            if (damage > 0) {
                                GameCanvas.game.showDialog("\u5371\u9669\uff01\u5371\u9669\uff01\u5f53\u60a8\u548c\u60a8\u7684\u961f\u53cbHP\u90fd\u4e3a1\u65f6\uff0c\u60a8\u4f1a\u88ab\u60a8\u7684\u4eb2\u5175\u5f3a\u5236\u56de\u5bb6\u7597\u517b\u3002",
                                        (byte) 0, 1);
                            }
                        }
                        // A positive hit shows floating "-damage" text in red with a white second
                        // colour.
                        if (damage > 0) {
                            this.damageText = new WaveText(new StringBuffer().append("-").append(damage).toString(),
                                    this.shotSprite.positionX, this.shotSprite.positionY, 0);
                            this.damageText.setColors(16711680, 16777215);
                        } else {
                            GameCanvas.game.showDialog("\u60a8\u548c\u60a8\u7684\u961f\u53cbHP\u90fd\u53ea\u5269\u4e0b\u6700\u540e\u4e00\u6ef4\u8840\uff0c\u5df2\u65e0\u529b\u518d\u6218\u3002",
                                    (byte) 0, 17);
                        }
                    }
                }
            }
            if (this.damageText != null) {
                if (this.damageText.running) {
                    this.damageText.setPosition(GameData.roles[this.targetMember].positionX,
                            GameData.roles[this.targetMember].positionY - GameData.roles[this.targetMember].bounds[3]);
                    this.damageText.draw(graphics, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    this.damageText = null;
                }
            }
            // The alert and button are drawn while the tower is alerted but not yet firing, and
            // until the alert animation returns to frame 0.
            if (this.alertSprite != null && this.buttonSprite != null
                    && (!this.firing && this.towerState == STATE_ALERT || this.alertSprite.getFrame() != 0)) {
                this.alertSprite.paintBody(graphics);
                this.buttonSprite.paintBody(graphics);
                if (GameCanvas.game.frameCount % GameData.stepRate == 0) {
                    this.alertSprite.nextFrame(false);
                    this.buttonSprite.nextFrame(true);
                }
                // When the alert animation ends the tower fires: it picks a new button direction
                // and a random party member to target.
                if (this.alertSprite.getFrame() == this.alertSprite.getCurrentFrameCount() - 1) {
                    this.firing = true;
                    this.alertSprite.setFrame(0);
                    this.buttonDir = (byte) (Math.abs(GameCanvas.random.nextInt()) % 4);
                    this.targetMember = (byte) (Math.abs(GameCanvas.random.nextInt()) % GameData.roles.length);
                    // skip members already down to one point
                    for (byte i = 0; GameData.roles.length > 1 && GameData.roles[this.targetMember].stats[3] == 1
                            && i < GameData.roles.length - 1; i++) {
                        this.targetMember++;
                        if (this.targetMember > GameData.roles.length - 1) {
                            this.targetMember = 0;
                        }
                    }
                    this.buttonSprite.setSequence(this.buttonDir);
                    return;
                }
            }
        } else if (this.aiType == AI_TRAP && this.damageText != null) {
            // Traps only draw their damage text above the target member until it stops running,
            // then drop it.
            if (this.damageText.running) {
                this.damageText.setPosition(GameData.roles[this.targetMember].positionX,
                        GameData.roles[this.targetMember].positionY - GameData.roles[this.targetMember].bounds[3]);
                this.damageText.draw(graphics, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            }
            this.damageText = null;
        }
    }

    /**
     * Tower state machine: idle towers turn randomly, the leader in the sight area triggers alert,
     * the player dodges with aimShot, and a finished tower clears its sprites and shows sequence
     * 5.
     */
    public final void updateTower() {
        if (this.towerState != STATE_IDLE && this.towerState != STATE_ALERT) {
            if (this.towerState == STATE_DONE) {
                this.shotSprite = null;
                this.alertSprite = null;
                this.buttonSprite = null;
                this.setDirection(5);
            }
        } else {
            short[] leader = GameData.roles[0].getRegion(1);
            short[] body = this.getRegion(1);
            short[] range = this.getRegion(2);
            // Leader checks apply only in free play: controls enabled, sub-mode 0, not mounted, no
            // script or dialog, leader not riding.
            if (GameCanvas.game.scene.controlEnabled && GameCanvas.game.scene.subMode == 0 && !GameSaver.mounted
                    && !GameCanvas.game.scene.script.running && !GameCanvas.game.dialogOpen && !GameData.roles[0].riding) {
                // Touching the body grown by 5 pixels on every side offers the tower battle
                // prompt; promptReady limits this to once per approach from the range area.
                if (TextUtil.intersects(leader[0], leader[1], leader[2], leader[3], body[0] - 5, body[1] - 5, body[2] + 10,
                        body[3] + 10)) {
                    if (this.towerState == STATE_ALERT) {
                        towerAlerted = false;
                    }
                    if (this.promptReady) {
                        if (GameCanvas.game.scene.encounterUnit == null) {
                            GameCanvas.game.scene.encounterUnit = this;
                        }
                        GameCanvas.game.showDialog("\u82e5\u6218\u6597\u80dc\u5229\u53ef\u4ee5\u6bc1\u6389\u8be5\u7bad\u5854\uff0c\u662f\u5426\u8fdb\u5165\u7bad\u5854\u6218\u6597\uff1f",
                                (byte) 1, 16);
                        this.promptReady = false;
                    }
                } else if (range != null && TextUtil.intersects(leader, range)) {
                    if (this.towerState == STATE_ALERT) {
                        towerAlerted = false;
                    }
                    this.promptReady = true;
                    this.towerState = STATE_IDLE;
                } else if (this.area != null && TextUtil.intersects(leader, this.area)) {
                    this.chaseTarget = new short[]{GameData.roles[0].positionX, GameData.roles[0].positionY};
                    // Inside the wider area the tower alerts only when the direction toward the
                    // leader equals its current sequence, that is when it faces the leader, and no
                    // other tower is alerted.
                    if (this.directionToTarget(true) == this.effect.getSequence() && !towerAlerted) {
                        towerAlerted = true;
                        this.towerState = STATE_ALERT;
                    }
                } else {
                    if (this.towerState == STATE_ALERT) {
                        towerAlerted = false;
                    }
                    this.towerState = STATE_IDLE;
                }
            }
            if (this.towerState == STATE_IDLE) {
                this.firing = false;
                this.shotOffsetX = 0;
                this.shotOffsetY = 0;
                // Idle towers turn to a random direction whenever the timer expires; timerLength 6
                // means every 3 seconds.
                this.checkTimer();
                if (this.timerExpired) {
                    this.timerStart = System.currentTimeMillis();
                    this.timerLength = 6;
                    this.setDirection((byte) (Math.abs(GameCanvas.random.nextInt()) % 4));
                }
            } else if (this.towerState == STATE_ALERT) {
                // The alert and button sprites are loaded lazily on first alert; the button then
                // follows the leader's head each frame.
                if (this.alertSprite == null) {
                    this.alertSprite = new Sprite();
                    this.alertSprite.loadWithIndex("/emotion/jingtan.av", "/emotion/pics", 1);
                    this.effect.setFrame(0);
                    this.alertSprite.setPosition(this.positionX, this.positionY - this.bounds[3] - 10);
                }
                if (this.buttonSprite == null) {
                    this.buttonSprite = new Sprite();
                    this.buttonSprite.loadWithIndex("/sys/button.av", "/sys/pics", 1);
                    this.buttonDir = (byte) (Math.abs(GameCanvas.random.nextInt()) % 4);
                    this.buttonSprite.setSequence(this.buttonDir);
                } else {
                    this.buttonSprite.setPosition(GameData.roles[0].positionX, GameData.roles[0].positionY - GameData.roles[0].bounds[3]);
                }
                if (this.firing) {
                    // Firing uses sequence 4 from frame 0; at frame 8 the shot starts as a hit
                    // (sequence 0, with a screen flash) or a miss (sequence 1), depending on the
                    // dodge offsets.
                    if (this.effect.getSequence() != 4) {
                        this.setDirection(4);
                        this.effect.setFrame(0);
                    }
                    if (this.shotSprite == null) {
                        this.shotSprite = new Sprite();
                        this.shotSprite.loadWithIndex("/sprite/shoot.av", "/sprite/pics", 1);
                    } else {
                        if (this.effect.getFrame() == 8) {
                            // an unaimed shot hits, a dodged one flies off
                            if (this.shotOffsetX == 0 && this.shotOffsetY == 0) {
                                this.shotSprite.setSequence(0);
                                GameCanvas.game.scene.flashing = true;
                                GameCanvas.game.scene.flashStart = System.currentTimeMillis();
                            } else {
                                this.shotSprite.setSequence(1);
                            }
                            this.shotActive = true;
                        }
                        // When the firing sequence ends the tower returns to idle and releases the
                        // shared alert flag.
                        if (this.effect.getFrame() == this.effect.getCurrentFrameCount() - 1) {
                            towerAlerted = false;
                            this.towerState = STATE_IDLE;
                        }
                    }
                }
            }
        }
        // Advances the tower's own animation every stepRate frames in every state.
        if (GameCanvas.game.frameCount % GameData.stepRate == 0) {
            this.nextFrame(true);
        }
    }

    /**
     * Records the player's dodge: only the key that matches buttonDir (0 up, 1 left, 2 right, 3
     * down) sets a 60-pixel offset, and any other key clears it, so the last key pressed before
     * firing decides.
     */
    public final void aimShot(int key) {
        // Keys pressed after firing starts are ignored, so a dodge must come during the alert.
        if (!this.firing && this.towerState == STATE_ALERT) {
            if (this.buttonDir == 0) {
                if (key == Canvas.UP) {
                    this.shotOffsetX = 0;
                    this.shotOffsetY = 60;
                    return;
                }
                this.shotOffsetX = 0;
                this.shotOffsetY = 0;
                return;
            }
            if (this.buttonDir == 1) {
                if (key == Canvas.LEFT) {
                    this.shotOffsetX = 60;
                    this.shotOffsetY = 0;
                    return;
                }
                this.shotOffsetX = 0;
                this.shotOffsetY = 0;
                return;
            }
            if (this.buttonDir == 2) {
                if (key == Canvas.RIGHT) {
                    this.shotOffsetX = -60;
                    this.shotOffsetY = 0;
                    return;
                }
                this.shotOffsetX = 0;
                this.shotOffsetY = 0;
                return;
            }
            if (this.buttonDir == 3) {
                if (key == Canvas.DOWN) {
                    this.shotOffsetX = 0;
                    this.shotOffsetY = -60;
                    return;
                }
                this.shotOffsetX = 0;
                this.shotOffsetY = 0;
                return;
            }
            this.shotOffsetX = 0;
            this.shotOffsetY = 0;
        }
    }

    /**
     * Sorts chaseTarget into eight octants around the unit's body centre and maps them to a facing
     * toward it or, with towards false, to a second fixed mapping; it returns -1 if chaseTarget is
     * null.
     */
    private byte directionToTarget(boolean towards) {
        int octant = -1;
        if (this.chaseTarget != null) {
            // dy is measured from half the body height above the foot; this needs a non-null body
            // region.
            int dy = this.chaseTarget[1] - (this.positionY - this.getRegion(1)[3] / 2);
            int dx;
            // Octants 0 and 7 are targets mostly below, 3 and 4 mostly above, 1 and 2 mostly left,
            // 5 and 6 mostly right. Example: dx=20, dy=5 gives octant 6.
            if ((dx = this.chaseTarget[0] - this.positionX) <= 0 && dy > 0) {
                if (-dx <= dy) {
                    octant = 0;
                } else {
                    octant = 1;
                }
            } else if (dx < 0 && dy <= 0) {
                if (-dx >= -dy) {
                    octant = 2;
                } else {
                    octant = 3;
                }
            } else if (dx >= 0 && dy < 0) {
                if (dx <= -dy) {
                    octant = 4;
                } else {
                    octant = 5;
                }
            } else if (dx > 0 && dy >= 0) {
                if (dx >= dy) {
                    octant = 6;
                } else {
                    octant = 7;
                }
            }
        }
        // Facing toward: below gives 0, above 1, left 2, right 3, so octant 6 gives 3.
        if (towards) {
            if (octant != 0 && octant != 7) {
                if (octant != 3 && octant != 4) {
                    if (octant != 1 && octant != 2) {
                        if (octant == 5 || octant == 6) {
                            octant = 3;
                        }
                    } else {
                        octant = 2;
                    }
                } else {
                    octant = 1;
                }
            } else {
                octant = 0;
            }
        } else if (octant != 2 && octant != 5) {
            if (octant != 1 && octant != 6) {
                if (octant != 4 && octant != 7) {
                    if (octant == 0 || octant == 3) {
                        octant = 3;
                    }
                } else {
                    octant = 2;
                }
            } else {
                octant = 1;
            }
        } else {
            octant = 0;
        }
        return (byte) octant;
    }

    public final void updateCritter() {
        // Idle or alerted units with spawn data run the behaviour below; a STATE_DONE unit waits
        // on the timer and then becomes idle again.
        if (this.state != STATE_IDLE && this.state != STATE_ALERT || this.spawnData == null) {
            if (this.state == STATE_DONE) {
                // The first DONE call only starts the timer; timerLength is whatever was last set,
                // since this method does not set it.
                if (this.timerStart == 0L) {
                    this.timerStart = System.currentTimeMillis();
                    return;
                }
                this.checkTimer();
                if (this.timerExpired) {
                    this.state = STATE_IDLE;
                    this.timerStart = 0L;
                }
            }
        } else {
            if (!this.visible) {
                // A hidden unit respawns at a random spot: spot k uses spawnData[2+4k] to [5+4k]
                // as its area, e.g. spot 1 uses indices 6 to 9, and it is placed at that area's
                // centre.
                byte spot = (byte) (Math.abs(GameCanvas.random.nextInt()) % this.spawnData[1]);
                this.area = new short[]{this.spawnData[2 + spot * 4], this.spawnData[3 + spot * 4],
                        this.spawnData[4 + spot * 4], this.spawnData[5 + spot * 4]};
                short[] center = {(short) (this.area[0] + this.area[2] / 2), (short) (this.area[1] + this.area[3] / 2)};
                this.setPosition(center[0], center[1]);
                byte dir = (byte) (Math.abs(GameCanvas.random.nextInt()) % 4);
                if (this.aiType == AI_CRITTER) {
                    // Critters face using sequences 4 to 7 rather than the direction setter, so
                    // direction keeps its old value.
                    this.effect.setSequence(dir + 4);
                } else {
                    this.setDirection(dir);
                }
                this.visible = true;
            }
            if (this.aiType == 5) {
                this.updateChaser();
                return;
            }
            if (this.aiType == AI_CRITTER) {
                if (this.state == STATE_IDLE || this.state == STATE_ALERT) {
                    short[] leader = GameData.roles[0].getRegion(1);
                    short[] range = this.getRegion(2);
                    // The leader inside the range grown by 5 pixels makes the critter react once:
                    // it faces sequence 2 or 3 depending on which side the leader is and restarts
                    // that animation.
                    if (!this.toggle && TextUtil.intersects(leader[0], leader[1], leader[2], leader[3], range[0] - 5,
                            range[1] - 5, range[2] + 10, range[3] + 10)) {
                        this.state = STATE_ALERT;
                        if (GameData.roles[0].positionX > this.positionX) {
                            this.effect.setSequence(2);
                        } else {
                            this.effect.setSequence(3);
                        }
                        this.effect.setFrame(0);
                        this.toggle = true;
                    }
                    if (this.state == STATE_IDLE) {
                        // Every 100 idle updates the critter switches to one of sequences 4 to 7
                        // at random.
                        if (this.idleTicks >= 100L) {
                            int action = Math.abs(GameCanvas.random.nextInt()) % 4 + 4;
                            this.effect.setSequence(action);
                            this.idleTicks = 0L;
                        } else {
                            this.idleTicks += 1L;
                        }
                    } else if (this.state == STATE_ALERT && this.effect.getFrame() == this.effect.getCurrentFrameCount() - 1) {
                        this.state = STATE_DONE;
                        this.visible = false;
                    }
                    if (GameCanvas.game.frameCount % GameData.stepRate == 0) {
                        this.nextFrame(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Chases or flees from the leader inside its area and starts a battle on contact; defeated
     * chasers reappear at respawnPos after 1000 updates.
     */
    public final void updateChaser() {
        if (this.state == STATE_IDLE || this.state == STATE_ALERT) {
            short[] leader = GameData.roles[0].getRegion(1);
            short[] body = this.getRegion(1);
            if (GameCanvas.game.scene.controlEnabled && GameCanvas.game.scene.subMode == 0 && !GameSaver.mounted
                    && !GameCanvas.game.scene.script.running && !GameCanvas.game.dialogOpen) {
                // Contact is either overlapping boxes or foot points within half the body size
                // plus 10 pixels on both axes; only the first unit to touch starts a battle, since
                // encounterUnit must be empty.
                if (TextUtil.intersects(leader, body) || Math.abs(GameData.roles[0].positionX - this.positionX) <= body[2] / 2 + 10
                        && Math.abs(GameData.roles[0].positionY - this.positionY) <= body[3] / 2 + 10) {
                    if (GameCanvas.game.scene.encounterUnit == null) {
                        this.state = STATE_BATTLE;
                        GameCanvas.game.scene.encounterUnit = this;
                        GameCanvas.game.scene.startBattle();
                    }
                    return;
                }
                if (this.area != null) {
                    if (TextUtil.intersects(this.area[0], this.area[1], this.area[2], this.area[3], leader[0], leader[1],
                            leader[2], leader[3])) {
                        // The first update inside the area only switches to alert; later ones
                        // record the leader's current foot point as the target.
                        if (this.state == STATE_IDLE) {
                            this.state = STATE_ALERT;
                        } else if (this.state == STATE_ALERT) {
                            this.chaseTarget = new short[]{GameData.roles[0].positionX, GameData.roles[0].positionY};
                        }
                    } else {
                        this.state = STATE_IDLE;
                        this.chaseTarget = null;
                    }
                }
            } else {
                // Outside free play the chaser forgets the leader and stays idle.
                this.state = STATE_IDLE;
                this.chaseTarget = null;
            }
            if (this.state == STATE_IDLE) {
                if (this.canWander && this.wandering) {
                    if (this.wanderStart == 0L) {
                        this.wanderStart = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - this.wanderStart > this.wanderDuration) {
                        this.wanderStart = System.currentTimeMillis();
                        if (this.freeDirections != null) {
                            // The new direction is a random value below freeDirections.length, and
                            // the list is then refilled to all four.
                            this.setDirection(Math.abs(GameCanvas.random.nextInt()) % this.freeDirections.length);
                        }
                        this.freeDirections = new byte[]{0, 1, 2, 3};
                    }
                    this.step();
                    return;
                }
                if (GameCanvas.game.frameCount % GameData.stepRate == 0) {
                    this.nextFrame(true);
                    return;
                }
            } else if (this.state == STATE_ALERT) {
                if (this.chaseTarget != null) {
                    // Finds the smallest stats[0] in the party to compare against battleIndex.
                    int minLevel = GameData.roles[0].stats[0];
                    for (byte i = 1; i < GameData.roles.length; i++) {
                        if (minLevel > GameData.roles[i].stats[0]) {
                            minLevel = GameData.roles[i].stats[0];
                        }
                    }
                    if (this.area != null) {
                        // Flees when fleeing is enabled and battleIndex is from 0 to minLevel -
                        // 20; for a lowest value of 35 that is battleIndex 0 to 15.
                        if (this.fleeEnabled && GameData.battleIndex >= 0 && GameData.battleIndex <= minLevel - 20) {
                            // flee with a zig-zag while staying inside the area
                            this.setDirection(this.directionToTarget(false));
                            if (this.direction == 1) {
                                if (this.toggle) {
                                    this.positionX += 2;
                                } else {
                                    this.positionX -= 2;
                                }
                                this.toggle = !this.toggle;
                                // Moves 3 pixels while at least 5 pixels of room remain, otherwise
                                // moves exactly to the area edge; the 2-pixel side shift
                                // alternates each update to zig-zag.
                                if (body[1] - 5 >= this.area[1]) {
                                    this.positionY -= 3;
                                } else {
                                    this.positionY -= body[1] - this.area[1];
                                }
                            } else if (this.direction == 0) {
                                if (this.toggle) {
                                    this.positionX += 2;
                                } else {
                                    this.positionX -= 2;
                                }
                                this.toggle = !this.toggle;
                                if (body[1] + body[3] + 5 <= this.area[1] + this.area[3]) {
                                    this.positionY += 3;
                                } else {
                                    this.positionY += this.area[1] + this.area[3] - (body[1] + body[3]);
                                }
                            } else if (this.direction == 2) {
                                if (this.toggle) {
                                    this.positionY += 2;
                                } else {
                                    this.positionY -= 2;
                                }
                                this.toggle = !this.toggle;
                                if (body[0] - 5 >= this.area[0]) {
                                    this.positionX -= 3;
                                } else {
                                    this.positionX -= body[0] - this.area[0];
                                }
                            } else if (this.direction == 3) {
                                if (this.toggle) {
                                    this.positionY += 2;
                                } else {
                                    this.positionY -= 2;
                                }
                                this.toggle = !this.toggle;
                                if (body[0] + body[2] + 5 <= this.area[0] + this.area[2]) {
                                    this.positionX += 3;
                                } else {
                                    this.positionX += this.area[0] + this.area[2] - (body[0] + body[2]);
                                }
                            }
                        } else {
                            // Chasing moves 2 pixels on each axis toward the target, using the
                            // same edge clamp so the chaser stays inside its area.
                            this.setDirection(this.directionToTarget(true));
                            if (this.chaseTarget[0] < this.positionX) {
                                if (body[0] - 5 >= this.area[0]) {
                                    this.positionX -= 2;
                                } else {
                                    this.positionX -= body[0] - this.area[0];
                                }
                            } else if (body[0] + body[2] + 5 <= this.area[0] + this.area[2]) {
                                this.positionX += 2;
                            } else {
                                this.positionX += this.area[0] + this.area[2] - (body[0] + body[2]);
                            }
                            if (this.chaseTarget[1] < this.positionY) {
                                if (body[1] - 5 >= this.area[1]) {
                                    this.positionY -= 2;
                                } else {
                                    this.positionY -= body[1] - this.area[1];
                                }
                            } else if (body[1] + body[3] + 5 <= this.area[1] + this.area[3]) {
                                this.positionY += 2;
                            } else {
                                this.positionY += this.area[1] + this.area[3] - (body[1] + body[3]);
                            }
                        }
                    }
                }
                if (GameCanvas.game.frameCount % GameData.stepRate == 0) {
                    this.nextFrame(true);
                }
            }
            return;
        }
        if (this.state == STATE_DONE) {
            // A defeated chaser reappears after 1000 updates and spends one update in
            // STATE_RESPAWN before returning to idle.
            if (this.idleTicks >= 1000L) {
                this.setPosition(this.respawnPos[0], this.respawnPos[1]);
                this.visible = true;
                this.state = STATE_RESPAWN;
                this.idleTicks = 0L;
                return;
            }
            this.idleTicks += 1L;
            return;
        }
        if (this.state == STATE_RESPAWN) {
            this.state = STATE_IDLE;
        }
    }

    /**
     * Cycles the roamer between spots: it picks a spot, runs to its centre, idles there for a
     * random time, and jumps on the leader when seen, taking a share of a member's stats[3] on
     * contact.
     */
    public final void updateRoamer() {
        if (this.needsNewSpot && this.spawnData != null) {
            // The idle time is the base plus a random remainder of half the base: base 10 gives 6
            // to 14 half-seconds.
            this.timerLength = (short) (this.spawnData[0] + GameCanvas.random.nextInt() % (this.spawnData[0] / 2));
            byte spot = 0;
            if (this.spawnData[1] > 1) {
                // pick a spot other than the previous one
                if (this.lastSpot < 0) {
                    spot = (byte) (Math.abs(GameCanvas.random.nextInt()) % this.spawnData[1]);
                } else if ((spot = (byte) (Math.abs(GameCanvas.random.nextInt()) % (this.spawnData[1] - 1))) >= this.lastSpot) {
                    spot++;
                }
                this.lastSpot = spot;
            }
            // The area is a square of side 2r around the spot centre: centre 100, 80 with radius
            // 20 gives {80, 60, 40, 40}.
            this.area = new short[]{(short) (this.spawnData[2 + spot * 4] - this.spawnData[4 + spot * 4]),
                    (short) (this.spawnData[3 + spot * 4] - this.spawnData[4 + spot * 4]),
                    (short) (this.spawnData[4 + spot * 4] << 1), (short) (this.spawnData[4 + spot * 4] << 1)};
            this.chaseTarget = new short[]{this.spawnData[2 + spot * 4], this.spawnData[3 + spot * 4]};
            this.needsNewSpot = false;
        }
        if ((this.state == STATE_IDLE || this.state == STATE_ALERT || this.state == STATE_CHASE) && !this.needsNewSpot
                && GameCanvas.game.scene.controlEnabled && GameCanvas.game.scene.subMode == 0 && !GameSaver.mounted
                && !GameCanvas.game.scene.script.running && !GameCanvas.game.dialogOpen) {
            short[] leader = GameData.roles[0].getRegion(1);
            short[] body = this.getRegion(1);
            short[] range = this.getRegion(2);
            // Touching the leader switches to the matching sequence 8 higher and restarts it;
            // toggle keeps this from repeating until the roamer idles again.
            if (!this.toggle && TextUtil.intersects(leader, body)) {
                this.state = STATE_ALERT;
                this.chaseTarget = null;
                this.effect.setSequence(this.effect.getSequence() + 8);
                this.effect.setFrame(0);
                this.toggle = true;
            } else if (!this.toggle && (TextUtil.intersects(leader, range) || this.area != null && TextUtil.intersects(leader, this.area))) {
                this.state = STATE_CHASE;
                this.chaseTarget = new short[]{GameData.roles[0].positionX, GameData.roles[0].positionY};
            }
            if (this.state == STATE_IDLE) {
                // Idle roamers stay pinned at chaseTarget, which must be set by then, and reset
                // toggle so they can react again.
                this.setPosition(this.chaseTarget[0], this.chaseTarget[1]);
                this.toggle = false;
                if (this.idleTicks >= 100L) {
                    int action = Math.abs(GameCanvas.random.nextInt()) % 4 + 4;
                    this.effect.setSequence(action);
                    this.idleTicks = 0L;
                } else {
                    this.idleTicks += 1L;
                }
                // The first idle update starts the timer; when it expires the roamer picks a new
                // spot and runs to it.
                if (this.timerStart == 0L) {
                    this.timerStart = System.currentTimeMillis();
                } else {
                    this.checkTimer();
                    if (this.timerExpired) {
                        this.needsNewSpot = true;
                        this.state = STATE_CHASE;
                        this.timerStart = 0L;
                    }
                }
            } else if (this.state == STATE_ALERT) {
                if (this.effect.getFrame() == this.effect.getCurrentFrameCount() - 1) {
                    // The hit removes one percent of the member's stats[3], rounded down: 250
                    // loses 2 and anything under 100 loses nothing.
                    int damage = GameData.roles[this.targetMember].stats[3] / 100;
                    this.damageText = new WaveText(new StringBuffer().append("-").append(damage).toString(),
                            GameData.roles[this.targetMember].positionX, GameData.roles[this.targetMember].positionY, 0);
                    this.damageText.setColors(16711680, 16777215);
                    GameData.roles[this.targetMember].stats[3] -= damage;
                    GameData.syncTeamStats(new Unit[]{GameData.roles[this.targetMember]});
                    this.needsNewSpot = true;
                    this.state = STATE_CHASE;
                }
            } else if (this.state == STATE_CHASE && this.chaseTarget != null) {
                // Moves 6 pixels per axis and snaps when closer; an axis counts as reached only
                // when it already matched at the start of the update, so arrival is detected on
                // the update after the final snap.
                boolean reachedX = false;
                boolean reachedY = false;
                this.setDirection(this.directionToTarget(true));
                if (this.chaseTarget[0] < this.positionX) {
                    if (this.positionX - 6 > this.chaseTarget[0]) {
                        this.positionX -= 6;
                    } else {
                        this.positionX = this.chaseTarget[0];
                    }
                } else if (this.chaseTarget[0] > this.positionX) {
                    if (this.positionX + 6 < this.chaseTarget[0]) {
                        this.positionX += 6;
                    } else {
                        this.positionX = this.chaseTarget[0];
                    }
                } else {
                    reachedX = true;
                }
                if (this.chaseTarget[1] < this.positionY) {
                    if (this.positionY - 6 > this.chaseTarget[1]) {
                        this.positionY -= 6;
                    } else {
                        this.positionY = this.chaseTarget[1];
                    }
                } else if (this.chaseTarget[1] > this.positionY) {
                    if (this.positionY + 6 < this.chaseTarget[1]) {
                        this.positionY += 6;
                    } else {
                        this.positionY = this.chaseTarget[1];
                    }
                } else {
                    reachedY = true;
                }
                // On arrival the roamer idles with a random sequence from 4 to 7.
                if (reachedX && reachedY) {
                    this.state = STATE_IDLE;
                    int action = Math.abs(GameCanvas.random.nextInt()) % 4 + 4;
                    this.effect.setSequence(action);
                }
            }
            if (GameCanvas.game.frameCount % GameData.stepRate == 0) {
                this.nextFrame(true);
            }
        }
    }

    /**
     * timerLength counts half-seconds: 6 expires after more than 3000 ms since timerStart; the
     * flag is recomputed on each call, and a timerStart of 0 reads as long expired.
     */
    public final void checkTimer() {
        if (System.currentTimeMillis() - this.timerStart > this.timerLength * 500) {
            this.timerExpired = true;
            return;
        }
        this.timerExpired = false;
    }
}
