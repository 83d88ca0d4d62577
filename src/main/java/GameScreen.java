/*
 * Draws and drives a paged pause menu: page 1 is a strip of seven icons, and pages 2 to 9 show a
 * party member's attributes, skills, equipment, the bag, spirits, tasks, system options and
 * talents. The static currentPage picks the page and subState picks the view inside it.
 * confirmMenu turns the icon cursor into a page and calls initScreen, which loads that page's
 * images, rebuilds its ChoiceLists and sets its first subState. render redraws the chosen page
 * every frame, while input code elsewhere moves cursors and calls the refresh, equip and scroll
 * methods here. Shared static state includes roles and currentRole, the action popup in
 * optionNames, the contentOffset scroll values, the cached hint layout and the paper reveal
 * animation fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most layout is recomputed each frame from panelX, panelWidth and panelHeight. The cached
 * RichTextLayout fields (hintLayout, textBoxes, nameBar, spiritText, detailText) are filled once
 * on first draw and keep their text until they are set back to null.
 */
public final class GameScreen {
    /**
     * Index 0 to 6 of the highlighted icon on page 1; nextMenuItem and previousMenuItem wrap it at
     * both ends, and confirmMenu maps it to a page number.
     */
    private byte menuCursor;
    /**
     * First icon column drawn; render moves it each frame so that menuCursor stays inside the
     * visible window.
     */
    private byte menuScrollTop = 0;
    /**
     * Recomputed by render from the screen width every frame and capped at 7, the number of icons.
     */
    private byte menuVisibleCount;
    private Image menuIconImage;
    private Image menuIconSelectedImage;
    /**
     * Page selector read by initScreen and render: 1 is the icon strip and 2 to 9 are the
     * sub-pages. The constructor and resetMode set it to 1.
     */
    static byte currentPage;
    /**
     * render returns at once, drawing nothing at all, until this is true; nothing in this class
     * sets it.
     */
    boolean ready;
    /**
     * Cleared at the start of initScreen and set only when loading finished without an exception,
     * so render skips page drawing while assets are missing.
     */
    private boolean loaded;
    /**
     * View inside the current page, for example 1 and 2 for the skill list and skill detail, 3 to
     * 6 for equipment, 7 to 13 for the bag, 14 and 15 for tasks, 16 to 21 for system options, 22
     * for spirits and 24 and 25 for talents.
     */
    static byte subState;
    /**
     * Pixels the selected menu icon has risen; render adds 7 per frame up to the icon height, and
     * moving the cursor resets it to 0.
     */
    private short menuLift;
    /**
     * Marks that the one-frame 3 pixel overshoot of the rising icon has already been shown for the
     * current selection.
     */
    private boolean animDone;
    /**
     * One animated figure per entry of roles, built once by initScreen for pages 2 and 4;
     * resetCursor maps slotCursor only after this exists.
     */
    private Sprite[] roleAnimations;
    ChoiceList skillList;
    /**
     * Each row is {equipment slot, x offset, y offset} relative to the figure's anchor: rows 0 to
     * 2 at x -32, row 3 at the centre, rows 4 to 6 at x +32. slotCursor indexes rows, not slots,
     * so row 1 stands for equipment slot 6.
     */
    short[][] slotOffsets = {{0, -32, -58}, {6, -32, -35}, {3, -32, -12}, {2, 0, -15}, {1, 32, -58}, {5, 32, -35}, {4, 32, -12}};
    /**
     * Row of slotOffsets under the equipment cursor; resetCursor turns it into equipSlot.
     */
    byte slotCursor;
    /**
     * One list per equipment slot index, created on demand by refreshEquipList and holding only
     * the bag items of that slot.
     */
    ChoiceList[] equipLists;
    /**
     * Equipment slot index that the equipment lists, stat comparisons and equip actions act on.
     */
    byte equipSlot;
    /**
     * When set, the next swapEquipment or equipFromList clears reqEnabled on the chosen bag item
     * and then clears this flag.
     */
    boolean clearBindOnEquip;
    ChoiceList equipBagList;
    ChoiceList itemList;
    ChoiceList materialList;
    ChoiceList specialList;
    /**
     * Labels for the four bag categories; categoryIndex indexes them and also selects the goods
     * animation sequence.
     */
    String[] categoryNames = {"道具", "装备", "材料", "特殊"};
    byte categoryIndex;
    /**
     * Cursor shared by all four bag lists; each refresh clamps it to the last row and copies it
     * into the list's selectedIndex.
     */
    static short listCursor;
    /**
     * Indexes into roles picked in the role chooser; selectedRoleCursor points into this array,
     * and closeSubMenu stores its first entry in lastSelectedRole before clearing it.
     */
    byte[] selectedRoles;
    static byte lastSelectedRole;
    static byte selectedRoleCursor;
    static byte memberIndex;
    byte[] ownedBadges;
    private Image levelLabelImage;
    private Image ownerLabelImage;
    private Image capacityImage;
    private Sprite goodsMenuAnimation;
    private Image systemTitleImage;
    private Image textImage;
    private Image taskIconImage;
    /**
     * Zero-based task category; refreshTaskList keeps tasks whose kind is taskCategory + 1, and
     * the task animation shows this sequence.
     */
    static byte taskCategory;
    Task[] tasks;
    ChoiceList taskList;
    String[] systemMenuItems;
    /**
     * Highlighted save slot passed to GameData.drawChitSlots in subStates 19 and 20.
     */
    byte saveSlotCursor;
    /**
     * Parallel arrays filled by loadHelpText: helpKeys[i] is the title of the text in
     * helpValues[i].
     */
    private String[] helpKeys;
    private String[] helpValues;
    /**
     * Help page layout built once for the entry shown first; it must be set to null before another
     * entry can be displayed.
     */
    RichTextLayout detailText;
    /**
     * Party members shown by every page; currentRole indexes it and switchRole wraps through it.
     */
    static Unit[] roles;
    static byte currentRole;
    /**
     * Left edge of the panel, recomputed each frame by render; it is 0 on screens up to 240 pixels
     * wide.
     */
    private int panelX;
    private int panelY;
    /**
     * Static panel size starting at 240 by 320. On narrow screens render overwrites both with the
     * screen size, on wide ones it may widen the width by one pixel, and the new values persist
     * for later frames.
     */
    static int panelWidth = 240;
    static int panelHeight = 320;
    /**
     * Loaded on first use by drawSelectionCorners and drawBorderPanel, which skip their corner
     * drawing on the frame that loads them.
     */
    static Image selectCornerImage;
    static Image cornerImage;
    private Image nameImage;
    private Image portraitImage;
    private Image spiritImage;
    private Image[][] roleSpiritIcons;
    private Image slotImage;
    private Image switchArrowImage;
    /**
     * Layouts handed to the draw methods of skills, equipment and spirits; null makes the next
     * draw allocate and fill fresh ones.
     */
    RichTextLayout[] textBoxes;
    /**
     * Suit bonus text under the attribute panel, built once by drawAttrBars; resetCursor and
     * closeSubMenu clear it so it is rebuilt.
     */
    private RichTextLayout nameBar;
    /**
     * Height of the hint strip reserved at the bottom of most pages.
     */
    private static int rowHeight = 37;
    private static byte textMargin = 10;
    /**
     * Hint layout shared by all pages; drawHintBox parses text only when this is null, so code
     * that changes the hint text has to clear it first.
     */
    static RichTextLayout hintLayout;
    /**
     * Scroll state for long detail text: visibleHeight is the clip height, contentHeight the
     * height returned by the previous draw, and contentOffset runs from 0 down to -(contentHeight
     * - visibleHeight).
     */
    static int visibleHeight;
    static int contentHeight;
    static int contentOffset;
    private static Image scrollTitleImage;
    private static Image scrollVerticalImage;
    private static Image scrollHorizontalImage;
    private static Image headerCornerImage;
    private static Image headerEdgeImage;
    private static Image backgroundImage;
    private static int spareCounter = 0;
    /**
     * Highlighted row of the optionNames popup.
     */
    static byte selectedLine;
    /**
     * Entries of the action popup; null means no popup is open, which also changes the hints and
     * hides the role switch arrows.
     */
    static String[] optionNames;
    /**
     * Scroll state of drawOptionMenuFull: optionIndex is the highlighted row, optionScroll the
     * first drawn row, and optionVisible and optionCount the drawn and total row counts.
     */
    static byte optionIndex;
    static int optionScroll = 0;
    private static int optionVisible;
    static byte optionCount = 6;
    ChoiceList spiritList;
    RichTextLayout spiritText;
    private Image lockedTalentImage;
    private Image spiritLockImage;
    private Image talentArrowImage;
    private Image talentPointImage;
    private Image talentCornerImage;
    private Image talentIconImage;
    byte talentCursor = 0;
    private Image menuBackgroundImage;
    private static Image barImage;
    private static Image barLabelImage;
    private static Image barFrameImage;
    /**
     * True once the current reveal animation has reached full size; pages fill their own static
     * paper only after that.
     */
    static boolean transitionDone;
    /**
     * Reveal animation state: transitionPos and transitionSize are the current edge and extent,
     * transitionStep the growth per frame and transitionAccel its change per frame;
     * resetTransition restarts them.
     */
    private static short transitionPos;
    private static short transitionSize;
    private static short transitionStep;
    private static short transitionAccel;
    private Image levelImage;
    private Image spiritSlotImage;
    private Image spiritTitleImage;
    private Image talentTitleImage;
    private Image starImage;
    private Image attributeNameImage;
    private Image upArrowImage;
    private Image downArrowImage;
    private Image flowerImage;
    private Image arrowSmallImage;
    private Image hintImage;
    /**
     * Cell sizes of the star and attribute-name sprite sheets, set by initScreen from the image
     * sizes.
     */
    private byte starCellWidth;
    private byte starCellHeight;
    private byte attrCellWidth;
    private byte attrCellHeight;
    private byte attrCount;
    private Sprite taskAnimation;

    /**
     * Starts on the icon strip with nothing loaded; initScreen must run before render shows any
     * page.
     */
    public GameScreen() {
        currentPage = 1;
        loaded = false;
    }

    // 初始化
    public final void initScreen() {
        // Loads the assets and lists of the page in currentPage and sets its first subState. The
        // steps run in order because later lists read images loaded above; any exception is
        // printed and leaves loaded false, so render then draws no page.
        try {
            // Cleared so the first hint of the new page is parsed again rather than showing the
            // previous page's text.
            hintLayout = null;
            loaded = false;
            // Optional garbage collection and short pause before the image loads, switched by
            // GameConfig.moreSleep.
            if (GameConfig.moreSleep) {
                try {
                    System.gc();
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                }
            }
            // Digit sets 1 to 6 are requested for every page; the drawing code below reads
            // UiRenderer.digitImage1 to digitImage5 with their widths and heights.
            UiRenderer.loadDigitImages(1);
            UiRenderer.loadDigitImages(2);
            UiRenderer.loadDigitImages(3);
            UiRenderer.loadDigitImages(4);
            UiRenderer.loadDigitImages(5);
            UiRenderer.loadDigitImages(6);
            // Images shared by several pages are requested on every load; the current field is
            // passed in so an image already held can be kept.
            levelImage = UiRenderer.loadImageIfNull(levelImage, "/sys/dengji.png");
            if (GameData.headImage == null) {
                GameData.headImage = ResourceCache.loadImageOwned("/sys/wenzi16.png", 0);
            }
            spiritTitleImage = UiRenderer.loadImageIfNull(spiritTitleImage, "/sys/shenghun.png");
            hintImage = UiRenderer.loadImageIfNull(hintImage, "/sys/shuoming.png");
            upArrowImage = UiRenderer.loadImageIfNull(upArrowImage, "/sys/shang.png");
            downArrowImage = UiRenderer.loadImageIfNull(downArrowImage, "/sys/xia.png");
            arrowSmallImage = UiRenderer.loadImageIfNull(arrowSmallImage, "/sys/arrow20.png");
            // Icon strip assets are fetched only on page 1 and only while menuIconImage is still
            // null.
            if (currentPage == 1 && menuIconImage == null) {
                menuIconImage = UiRenderer.loadImageIfNull(menuIconImage, "/sys/menuicon01.png");
                menuIconSelectedImage = UiRenderer.loadImageIfNull(menuIconSelectedImage, "/sys/menuicon02.png");
                flowerImage = UiRenderer.loadImageIfNull(flowerImage, "/sys/hua.png");
            }
            if (currentPage == 2 || currentPage == 3 || currentPage == 4
                    || currentPage == 5 || currentPage == 6) {
                if (currentPage == 2) {
                    talentTitleImage = UiRenderer.loadImageIfNull(talentTitleImage, "/sys/tianfu.png");
                    // The star sheet is a grid of 2 columns by 4 rows, one cell for each of the
                    // eight values drawn on page 2.
                    starImage = ResourceCache.loadImageOwned("/sys/xingshu.png", 0);
                    starCellWidth = (byte) (starImage.getWidth() >> 1);
                    starCellHeight = (byte) (starImage.getHeight() >> 2);
                }
                if (currentPage == 4 || currentPage == 5) {
                    // Attribute names form 2 columns by 5 rows, matching the ten values
                    // drawAttrBars shows.
                    attributeNameImage = ResourceCache.loadImageOwned("/sys/allSXwenzi.png", 0);
                    attrCellWidth = (byte) (attributeNameImage.getWidth() >> 1);
                    attrCellHeight = (byte) (attributeNameImage.getHeight() / 5);
                    attrCount = 10;
                }
                // For each role, builds one icon per spirit id by scanning battleEvents for that
                // id. An id with no matching event leaves a null icon and a role with no spirit
                // ids gets a null row; drawRolePanel only draws icons that exist.
                if (currentPage == 3 || currentPage == 2) {
                    spiritSlotImage = UiRenderer.loadImageIfNull(spiritSlotImage, "/battle/heikuang.png");
                    // Rebuilt with one row per role each time page 2 or 3 is loaded.
                    roleSpiritIcons = new Image[roles.length][];
                    for (byte role = 0; role < roleSpiritIcons.length; role++) {
                        byte[] spiritIds;
                        if ((spiritIds = Badge.getSpiritIds(roles[role].roleId)) != null) {
                            roleSpiritIcons[role] = new Image[spiritIds.length];
                            for (int i = 0; i < spiritIds.length; i++) {
                                for (byte n = 0; GameData.battleEvents != null && n < GameData.battleEvents.length; n++) {
                                    if (spiritIds[i] == GameData.battleEvents[n].id) {
                                        roleSpiritIcons[role][i] = ResourceCache.loadImageOwned(GameData.battleEvents[n].iconPath, 1);
                                    }
                                }
                            }
                        } else {
                            roleSpiritIcons[role] = null;
                        }
                    }
                }
            }
            if (currentPage == 2 || currentPage == 3 || currentPage == 4
                    || currentPage == 5 || currentPage == 6) {
                // Role switch arrows for every page that shows a single role's data.
                switchArrowImage = UiRenderer.loadImageIfNull(switchArrowImage, "/sys/arrow07.png");
            }
            // Talent page images; the background image is only fetched while still null.
            if (currentPage == 9) {
                talentArrowImage = UiRenderer.loadImageIfNull(talentArrowImage, "/sys/jiantou.png");
                talentPointImage = UiRenderer.loadImageIfNull(talentPointImage, "/sys/tianfudian.png");
                talentCornerImage = UiRenderer.loadImageIfNull(talentCornerImage, "/sys/guaijiao.png");
                if (menuBackgroundImage == null) {
                    menuBackgroundImage = UiRenderer.loadImageIfNull(menuBackgroundImage, "/sys/menubg00.png");
                }
            }
            if (currentPage == 6) {
                if (levelLabelImage == null) {
                    levelLabelImage = ResourceCache.loadImageOwned("/sys/wenzi11.png", 0);
                }
                if (ownerLabelImage == null) {
                    ownerLabelImage = ResourceCache.loadImageOwned("/sys/wenzi10.png", 0);
                }
            }
            if (currentPage == 5) {
                if (capacityImage == null) {
                    capacityImage = ResourceCache.loadImageOwned("/sys/rongliang.png", 0);
                }
                if (goodsMenuAnimation == null) {
                    goodsMenuAnimation = new Sprite();
                    goodsMenuAnimation.loadWithIndex("/sys/goodsmenu.av", "/sys/pics", 0);
                }
            }
            if (currentPage == 8) {
                if (systemTitleImage == null) {
                    systemTitleImage = ResourceCache.loadImageOwned("/sys/xitong.png", 0);
                }
                if (textImage == null) {
                    textImage = ResourceCache.loadImageOwned("/sys/wenzi08.png", 0);
                }
            }
            // Task assets are fetched once, keyed on taskIconImage being null.
            if (taskIconImage == null && currentPage == 7) {
                if (taskAnimation == null) {
                    taskAnimation = new Sprite();
                    taskAnimation.loadWithIndex("/sys/renwu.av", "/sys/pics", 0);
                }
                taskIconImage = ResourceCache.loadImageOwned("/sys/icon01.png", 0);
            }
            // Figures are built only once per GameScreen, and only after roles has been set.
            if ((currentPage == 4 || currentPage == 2) && roleAnimations == null && roles != null) {
                roleAnimations = new Sprite[roles.length];
                for (byte role = 0; role < roles.length; role++) {
                    roleAnimations[role] = new Sprite();
                    String path = GameData.roleModels[GameData.indexOfRole(roles[role].roleId)];
                    // A model path without a slash is taken as relative to /role/, and its frame
                    // pictures are read from a pics folder beside it: a model named hero.av loads
                    // /role/hero.av with pictures from /role/pics.
                    if (path.indexOf('/') < 0) {
                        path = "/role/" + path;
                    }
                    String folder = path.substring(0, path.lastIndexOf('/') + 1);
                    roleAnimations[role].loadWithIndex(path, folder + "pics", 0);
                }
            }
            if (currentPage == 4) {
                slotImage = UiRenderer.loadImageIfNull(slotImage, "/sys/keyongge.png");
            }
            // Each page builds its lists and sets its starting subState; pages 1 and 2 need only
            // the images loaded above.
            switch (currentPage) {
                case 3:
                    refreshSkillList();
                    subState = 1;
                    break;
                case 4:
                    // Equipment data is loaded first, then equipSlot is reset and resetCursor maps
                    // slotCursor to a slot before refreshEquipList builds that slot's list.
                    Equipment.loadData();
                    equipSlot = 0;
                    resetCursor();
                    refreshEquipList();
                    subState = 3;
                    break;
                case 5:
                    // All four bag lists are rebuilt and unhighlighted together so switching
                    // category needs no reload; listCursor is zeroed only after they have read it.
                    refreshItemList();
                    itemList.highlighted = false;
                    refreshBattleList();
                    equipBagList.highlighted = false;
                    refreshGoodsList();
                    materialList.highlighted = false;
                    refreshSpecialList();
                    specialList.highlighted = false;
                    listCursor = 0;
                    subState = 7;
                    break;
                case 6:
                    // The spirit list has to be filled before loadSpiritImages, which reads its
                    // selected index.
                    refreshSpiritList();
                    loadSpiritImages();
                    subState = 22;
                    break;
                case 7:
                    taskCategory = 0;
                    // Starts on category 0, so the list shows tasks of kind 1 first.
                    refreshTaskList();
                    subState = 14;
                    break;
                case 8: {
                    // The music entry exists only when music is allowed, so every later entry sits
                    // one row higher when it is missing.
                    Vector vector = new Vector();
                    vector.addElement("储存记录");
                    vector.addElement("读取记录");
                    if (GameConfig.allowMusic) {
                        vector.addElement("音乐设置");
                    }
                    vector.addElement("游戏帮助");
                    vector.addElement("返回标题");
                    systemMenuItems = new String[vector.size()];
                    for (byte idx = 0; idx < systemMenuItems.length; idx++) {
                        systemMenuItems[idx] = vector.elementAt(idx).toString();
                    }
                    subState = 16;
                    break;
                }
                case 9:
                    loadTalentImages();
                    subState = 24;
                    break;
                default:
                    break;
            }
            // Reached only when every step above succeeded.
            loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 绘制场景
    public final void render(Graphics graphics) {
        // Draws one frame: panel geometry, then the page chosen by currentPage and subState, then
        // any open message box on top. Several views read state left by the previous frame, such
        // as contentHeight and transitionDone, so the first frame of a view can differ from later
        // ones.
        try {
            if (!ready) {
                return;
            }
            if (loaded) {
                // On wide screens the panel keeps its width and is centred: a 360 pixel screen
                // with width 240 gives panelX 60 and width 240; a 361 pixel screen gives panelX 60
                // and width 241.
                if (GameCanvas.game.screenWidth > 240) {
                    panelX = (GameCanvas.game.screenWidth - panelWidth) / 2;
                    panelWidth = GameCanvas.game.screenWidth - (panelX << 1);
                    if (GameCanvas.game.screenHeight > 320) {
                        panelY = 0;
                    }
                } else {
                    panelX = 0;
                    panelY = 0;
                    panelWidth = GameCanvas.game.screenWidth;
                    panelHeight = GameCanvas.game.screenHeight;
                }
                switch (currentPage) {
                    case 1: { // 主菜单
                        UiRenderer.drawYesNoButtons(graphics, (byte) 3, 0, GameCanvas.game.screenHeight, GameCanvas.game.screenWidth, GameCanvas.game.screenHeight);
                        if (menuIconSelectedImage != null && menuIconImage != null) {
                            short centerX = (short) (GameCanvas.game.screenWidth >> 1);
                            short baseY = (short) (GameCanvas.game.screenHeight - 14);
                            short[] arrowBox = drawScrollPaper(graphics, centerX, baseY);
                            // The icon sheet holds seven equal frames side by side, and each cell
                            // adds 2 pixels of spacing. A 280 pixel sheet gives 42 pixel cells,
                            // and a 240 pixel screen fits (240 - 20) / 42 = 5 of them.
                            int cellW = menuIconImage.getWidth() / 7 + 2;
                            menuVisibleCount = (byte) ((GameCanvas.game.screenWidth - 20) / cellW);
                            if (menuVisibleCount > 7) {
                                menuVisibleCount = 7;
                            }
                            short startX = (short) ((GameCanvas.game.screenWidth - menuVisibleCount * cellW) / 2);
                            // Slides the window so the cursor stays visible: with 5 visible,
                            // moving the cursor to 6 sets the first column to 2.
                            if (menuCursor < menuScrollTop) {
                                menuScrollTop = menuCursor;
                            }
                            if (menuCursor > menuScrollTop + menuVisibleCount - 1) {
                                menuScrollTop = (byte) (menuCursor - menuVisibleCount + 1);
                            }
                            // Centre of the first visible cell, since icons are anchored at their
                            // horizontal centre.
                            short cellStartX = (short) (startX + (cellW / 2 - 1));
                            for (byte col = menuScrollTop; col < 7 && col < menuScrollTop + menuVisibleCount; col++) {
                                byte bounce;
                                // Only the selected icon bounces with bounceOffset and carries the
                                // raised highlighted frame and the flower above it.
                                if (menuCursor == col) {
                                    bounce = GameCanvas.game.bounceOffset;
                                    menuLift += 7;
                                    // Once the lift passes the icon height it is clamped, and on
                                    // the first such frame 3 more pixels are added; later frames
                                    // clamp it back, so the overshoot lasts a single frame.
                                    if (menuLift > menuIconImage.getHeight()) {
                                        menuLift = (short) menuIconImage.getHeight();
                                        if (!animDone) {
                                            menuLift += 3;
                                            animDone = true;
                                        }
                                    }
                                    // The flower and the highlighted frame sit 2 pixels right of
                                    // the cell centre and rise with menuLift; the highlighted
                                    // frame is 10 pixels above the flower's anchor.
                                    graphics.drawImage(flowerImage, cellStartX + (col - menuScrollTop) * cellW + 2, baseY - 5 - 2 - menuLift, Graphics.BOTTOM | Graphics.HCENTER);
                                    TextUtil.drawImageRegion(graphics, menuIconSelectedImage, menuIconSelectedImage.getWidth() / 7, menuIconSelectedImage.getHeight(), col,
                                            cellStartX + (col - menuScrollTop) * cellW + 2, baseY - 5 - 2 - menuLift - 10, Graphics.BOTTOM | Graphics.HCENTER, 0);
                                } else {
                                    bounce = 0;
                                }
                                TextUtil.drawImageRegion(graphics, menuIconImage, menuIconImage.getWidth() / 7, menuIconImage.getHeight(), col,
                                        cellStartX + (col - menuScrollTop) * cellW, baseY - 5 - bounce, Graphics.BOTTOM | Graphics.HCENTER, 0);
                            }
                            // The arrow sheet loads lazily; on the loading frame the case ends
                            // here and no arrows are drawn.
                            if (MenuScreen.arrowImage == null) {
                                MenuScreen.arrowImage = ResourceCache.loadImageOwned("/sys/arrow05.png", 1);
                                break;
                            }
                            if (arrowBox != null) {
                                // The two arrow halves sit 4 pixels outside the scroll paper's
                                // half width, level with its middle, and move outward with
                                // bounceOffset.
                                TextUtil.drawImageRegion(graphics, MenuScreen.arrowImage, MenuScreen.arrowImage.getWidth() >> 1, MenuScreen.arrowImage.getHeight(), 0,
                                        centerX - (arrowBox[0] + 4) - GameCanvas.game.bounceOffset, baseY - arrowBox[1] / 2, Graphics.VCENTER | Graphics.RIGHT, 0);
                                TextUtil.drawImageRegion(graphics, MenuScreen.arrowImage, MenuScreen.arrowImage.getWidth() >> 1, MenuScreen.arrowImage.getHeight(), 1,
                                        centerX + (arrowBox[0] + 4) + GameCanvas.game.bounceOffset, baseY - arrowBox[1] / 2, Graphics.VCENTER | Graphics.LEFT, 0);
                            }
                        }
                        break;
                    }
                    case 2: { // 属性
                        // Attribute page: role panel, then eight values in a grid on a paper that
                        // unrolls from the centre.
                        Unit role = roles[currentRole];
                        int left = this.panelX;
                        int top = 0;
                        int innerLeft = left + 13;
                        // drawRolePanel returns the bottom of its spirit slot row, where the paper
                        // starts.
                        int headerBottom = drawRolePanel(graphics, role, -1, left, top);
                        // Works out to panelWidth - 26, since innerLeft is left + 13 on both
                        // sides.
                        int innerWidth = panelWidth + (left << 1) - innerLeft * 2;
                        // The talent title image's height is reserved at the bottom, where the
                        // button strip is drawn with that image.
                        int innerHeight = top + panelHeight - talentTitleImage.getHeight() - headerBottom - 10 - 1;
                        // While the reveal runs the static paper is not filled; the growing frame
                        // from drawTransitionPanel is drawn instead and its inner box becomes the
                        // clip, so the values appear as the paper unrolls.
                        short[] box = drawPaperPanel(graphics, innerLeft, headerBottom + 1, innerWidth, innerHeight, transitionDone, true, true);
                        if (!transitionDone) {
                            short[] clip = drawTransitionPanel(graphics, innerLeft, headerBottom + 1, innerWidth, innerHeight, (byte) 1, (byte) 14, (byte) 4, false,
                                    true);
                            graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
                        }
                        // Eight values in a 2 by 4 grid: idx % 2 picks the column and idx / 2 the
                        // row, each cell half the inner width less 20 pixels wide.
                        int cellW = (box[2] - 20) / 2;
                        int cellH = (box[3] - 10) / 4;
                        for (byte idx = 0; idx < 8; idx++) {
                            int iconX = box[0] + 10 + cellW * (idx % 2);
                            int iconY = box[1] + 10 - 2 + cellH * (idx / 2);
                            TextUtil.drawImageRegion(graphics, starImage, starCellWidth, starCellHeight, idx, iconX, iconY, Graphics.TOP | Graphics.LEFT, 0);
                            Image valueDigits = UiRenderer.digitImage2;
                            int valueOffset = (starCellHeight - UiRenderer.digit2Height) / 2;
                            // Right-column values use the third digit set, vertically centred in
                            // the star cell; both columns are spaced by the second set's width and
                            // height.
                            if (idx % 2 == 1) {
                                valueDigits = UiRenderer.digitImage3;
                                valueOffset = (starCellHeight - UiRenderer.digit3Height) / 2;
                            }
                            int valueX = iconX + starCellWidth + 10;
                            int value = 0;
                            if (idx == 0) {
                                value = role.getMartial();
                            } else if (idx == 1) {
                                value = role.getAttack();
                            } else if (idx == 2) {
                                value = role.getStamina();
                            } else if (idx == 3) {
                                value = role.getDefense();
                            } else if (idx == 4) {
                                value = role.getWisdom();
                            } else if (idx == 5) {
                                value = role.getCrit();
                            } else if (idx == 6) {
                                value = role.getMorale();
                            } else if (idx == 7) {
                                value = role.getEvasion();
                            }
                            TextUtil.drawNumber(graphics, value, valueX, iconY + valueOffset, valueDigits, UiRenderer.digit2Width, UiRenderer.digit2Height, Graphics.TOP | Graphics.LEFT);
                        }
                        // Restores the full-screen clip narrowed by the reveal.
                        graphics.setClip(0, 0, GameCanvas.game.screenWidth, GameCanvas.game.screenHeight);
                        UiRenderer.drawYesNoButtonsWithImage(graphics, (byte) 3, left + 7, top + panelHeight - 7, left + panelWidth - 7, top + panelHeight - 7, 3, talentTitleImage);
                        break;
                    }
                    case 3: { // 技能
                        // Skill page: subState 1 lists skills with the proficiency of the selected
                        // one, subState 2 shows the selected skill's scrolling detail.
                        Unit role = roles[currentRole];
                        int left = this.panelX;
                        int top = 0;
                        try {
                            int innerLeft = left + 13;
                            int headerBottom = drawRolePanel(graphics, role, rowHeight, left, top);
                            short[] box;
                            // The text area is the paper's inner box inset by 2 pixels; textH
                            // leaves room at the bottom for the proficiency line and its bar.
                            int textX = (box = drawPaperPanel(graphics, innerLeft, headerBottom, GameCanvas.game.screenWidth - innerLeft * 2,
                                    top + panelHeight - headerBottom - rowHeight - 3, true, true, true))[0] + 2;
                            int textY = box[1] + 1;
                            int textW = box[2] - 4;
                            int textH = box[3] - 8 - 2 - TextUtil.lineHeight;
                            String hint = null;
                            if (subState == 1) {
                                if (skillList != null && skillList.size() > 0) {
                                    // List rows are at least 20 pixels tall.
                                    short listH = TextUtil.lineHeight > 20 ? TextUtil.lineHeight : (short) 20;
                                    skillList.setItemSize(70, listH);
                                    skillList.setBounds(textX, textY, textW, textH);
                                    skillList.paint(graphics);
                                    hint = "方向键选择；确定键查看技能详细信息；右软键返回。";
                                    UiRenderer.drawYesNoButtons(graphics, (byte) 3, left + 7, top + panelHeight - 7, left + panelWidth - 7, top + panelHeight - 7);
                                    short exp = 0;
                                    short expMax = 0;
                                    // Finds the selected skill among the current role's own
                                    // skills, skipping skills of type 4, to read its progress and
                                    // requirement; expMax stays 0 when nothing matches, which
                                    // selects the spirit skill message below.
                                    for (byte idx = 0; roles[currentRole].skills != null && idx < roles[currentRole].skills.length; idx++) {
                                        if (roles[currentRole].skills[idx].skillId == skillList.getSelectedId()
                                                && Skill.getSkillType(roles[currentRole].skills[idx].skillId) != 4) {
                                            exp = roles[currentRole].skills[idx].progress;
                                            expMax = roles[currentRole].skills[idx].expNeeded;
                                            break;
                                        }
                                    }
                                    if (expMax > 0) {
                                        // Draws progress / needed right-aligned: needed at the
                                        // right edge, the slash glyph (frame 11 of the digit
                                        // sheet) left of it, progress left of the slash. With
                                        // needed 250 and 6 pixel digits, the slash ends 20 pixels
                                        // and progress 27 pixels left of the right edge.
                                        int levelY = box[1] + box[3] - 9 - 4;
                                        graphics.setColor(Badge.textColors[0]);
                                        graphics.drawString("熟练度：", textX + 1, levelY + 3, Graphics.BOTTOM | Graphics.LEFT);
                                        TextUtil.drawNumber(graphics, expMax, textX + textW - 1, levelY, UiRenderer.digitImage4, UiRenderer.digit4Width, UiRenderer.digit4Height, Graphics.BOTTOM | Graphics.RIGHT);
                                        int maxDigitsW = TextUtil.digitCount(expMax) * UiRenderer.digit4Width;
                                        TextUtil.drawImageRegion(graphics, UiRenderer.digitImage4, UiRenderer.digit4Width, UiRenderer.digit4Height, 11,
                                                textX + textW - 2 - maxDigitsW, levelY, Graphics.BOTTOM | Graphics.RIGHT, 0);
                                        TextUtil.drawNumber(graphics, exp, textX + textW - 3 - maxDigitsW - UiRenderer.digit4Width, levelY,
                                                UiRenderer.digitImage4, UiRenderer.digit4Width, UiRenderer.digit4Height, Graphics.BOTTOM | Graphics.RIGHT);
                                        // The bar runs under the numbers across the text width,
                                        // filled to progress / needed.
                                        drawProgressBar(graphics, textX, levelY + 2, textW, exp, expMax);
                                    } else {
                                        graphics.setColor(Badge.textColors[0]);
                                        graphics.drawString("~此为圣魂技能~", GameCanvas.game.screenWidth >> 1, box[1] + box[3] - 4, Graphics.BOTTOM | Graphics.HCENTER);
                                    }
                                } else {
                                    UiRenderer.drawYesNoButtons(graphics, (byte) 2, left + 7, top + panelHeight - 7, left + panelWidth - 7, top + panelHeight - 7);
                                    hint = "此角色目前没有技能，右软键返回";
                                }
                            } else if (subState == 2) {
                                int detailY = textY - 2;
                                UiRenderer.drawYesNoButtons(graphics, (byte) 2, left + 7, top + panelHeight - 7, left + panelWidth - 7, top + panelHeight - 7);
                                // The detail header with icon, skill name and level is built once;
                                // textBoxes has to be nulled on leaving the detail so another
                                // skill gets its own header.
                                if (textBoxes == null) {
                                    textBoxes = new RichTextLayout[]{new RichTextLayout()};
                                    textBoxes[0].setPosition(textX, detailY);
                                    // skillIdx indexes the role's own skills array, while
                                    // skillType indexes the global skill table used for the icon.
                                    short skillIdx = GameData.indexOfSkill(role.skills, skillList.getSelectedId());
                                    short skillType = Skill.findIndex(skillList.getSelectedId());
                                    byte iconIdx;
                                    Image icon = Equipment.getIcon(iconIdx = Skill.iconInfo[skillType][0]);
                                    byte iconW = Equipment.getIconSize(iconIdx)[0];
                                    byte iconH = Equipment.getIconSize(iconIdx)[1];
                                    // Icon frames in the skill table are one-based, hence the
                                    // minus one.
                                    byte iconFrame = (byte) (Skill.iconInfo[skillType][1] - 1);
                                    short iconRowH;
                                    if (iconH > TextUtil.lineHeight) {
                                        iconRowH = (short) iconH;
                                    } else {
                                        iconRowH = TextUtil.lineHeight;
                                    }
                                    textBoxes[0].setSize(textW, iconRowH);
                                    textBoxes[0].addPositionedImage(icon, iconW, iconH, iconFrame);
                                    textBoxes[0].addText(" ", 16777215);
                                    textBoxes[0].addColoredText(new StringBuffer().append(role.skills[skillIdx].name).append(role.skills[skillIdx].level)
                                            .append("级").toString(), 16769628, 15626775);
                                    textBoxes[0].finishLayout();
                                }
                                if (textBoxes != null) {
                                    textBoxes[0].paintScrolling(graphics, 0, 2);
                                }
                                // Detail text scrolls in the area below the 20 pixel header.
                                visibleHeight = box[3] - 4 - 20;
                                detailY += 20;
                                graphics.setClip(0, detailY, GameCanvas.game.screenWidth, visibleHeight);
                                // The offset is applied only when the previous frame's text
                                // overflowed; drawSkill then returns the new height, kept for the
                                // next frame and for scrollContent.
                                if (contentHeight > visibleHeight) {
                                    graphics.translate(0, contentOffset);
                                }
                                if ((contentHeight = Skill.drawSkill(graphics, roles[currentRole], skillList.getSelectedId(), textX, detailY, textW - 10)) > visibleHeight) {
                                    graphics.translate(0, -contentOffset);
                                    // Slider thumb size is the visible share in percent and its
                                    // position the scrolled share: visible 100, content 250 and
                                    // offset -75 give a 40 percent thumb at 50 percent.
                                    UiRenderer.drawSlider(graphics, GameCanvas.game.screenWidth - textX - 6, detailY, visibleHeight, ChoiceList.trackColor, ChoiceList.thumbColor,
                                            visibleHeight * 100 / contentHeight, Math.abs(contentOffset) * 100 / (contentHeight - visibleHeight), 3);
                                }
                                graphics.setClip(0, 0, GameCanvas.game.screenWidth, GameCanvas.game.screenHeight);
                                hint = "上下键翻页，右软键返回";
                            }
                            // Hint strip inset 23 pixels from the panel edge, sized to one text
                            // line plus 2 pixels.
                            int hintX = left + 23;
                            drawHintBox(graphics, hint, hintX, top + panelHeight - rowHeight, GameCanvas.game.screenWidth - hintX * 2 - textMargin, TextUtil.lineHeight + 2);
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    case 4:
                        drawEquipPanel(graphics, roles[currentRole], this.panelX, 0);
                        break;
                    case 5: { // 背包
                        // Bag page. subState 7 picks a category, 8 to 11 browse equipment, items,
                        // materials and special items, 13 keeps the item list on screen while a
                        // role is picked, and 12 is the role chooser for equipping from the bag,
                        // drawn with the attribute comparison instead of the grid. Any other state
                        // draws nothing.
                        if (subState != 7 && subState != 8 && subState != 9 && subState != 10 && subState != 11 && subState != 13) {
                            if (subState == 12) {
                                // Compares the role under the chooser cursor with the selected bag
                                // equipment.
                                short attrBottom = drawAttrBars(graphics, roles[selectedRoles[selectedRoleCursor]], panelX, 0, (byte) 3, (byte) 3);
                                UiRenderer.drawYesNoButtons(graphics, (byte) 3, panelX + 7, panelHeight - 7, panelX + panelWidth - 7, panelHeight - 7);
                                if (textBoxes == null) {
                                    textBoxes = new RichTextLayout[2];
                                }
                                short selectedId;
                                Equipment equip;
                                // Positive ids are real entries; refreshBattleList fills spare
                                // cells with id 0 and locked cells with id -1.
                                if ((selectedId = equipBagList.getSelectedId()) > 0 && (equip = GameData.findEquipById(selectedId)) != null) {
                                    if (textBoxes == null) {
                                        textBoxes = new RichTextLayout[2];
                                    }
                                    // Equipment detail fills from 3 pixels below the attribute
                                    // panel down to the hint strip.
                                    equip.draw(graphics, panelX + 13, attrBottom + 3, GameCanvas.game.screenWidth - 26 - 2 * panelX,
                                            panelHeight - attrBottom - 6 - rowHeight, textBoxes, false);
                                }
                                StringBuffer buffer = new StringBuffer();
                                // The role switch hint appears only when there is more than one
                                // role.
                                if (roles.length > 1) {
                                    buffer.append("按“ * ”或“ # ”键切换人物，");
                                }
                                buffer.append("按左软键确认，右软键返回");
                                int hintY = panelHeight - rowHeight;
                                drawHintBox(graphics, buffer.toString(), panelX + 23, hintY, panelWidth - 46 - textMargin, TextUtil.lineHeight + 2);
                            }
                            break;
                        }
                        int left = this.panelX;
                        int top = 0;
                        int innerLeft = left + 13;
                        short headerBottom;
                        // The category animation sits 5 pixels below the header; its height field
                        // is set to its anchor y and then used as the top of the list paper.
                        int animY = (headerBottom = drawHeader(graphics, null, rowHeight, left, top)) + 5;
                        short[] animBounds;
                        if (goodsMenuAnimation != null && (animBounds = goodsMenuAnimation.getBounds()) != null) {
                            goodsMenuAnimation.setPosition(GameCanvas.game.screenWidth / 2, animY + animBounds[3]);
                            goodsMenuAnimation.height = goodsMenuAnimation.positionY;
                            goodsMenuAnimation.setSequence(categoryIndex);
                            goodsMenuAnimation.paintBody(graphics);
                            // The animation advances on every second frame.
                            if (GameCanvas.game.frameCount % 2 == 0) {
                                goodsMenuAnimation.nextFrame(true);
                            }
                        }
                        // Buttons are hidden while a dialog is open.
                        if (!GameCanvas.game.dialogOpen) {
                            UiRenderer.drawYesNoButtons(graphics, (byte) 3, left + 7, top + panelHeight - 7, left + panelWidth - 7, top + panelHeight - 7);
                        }
                        // The list paper fills the space between the animation and the hint strip,
                        // less a row for the capacity line when its image exists.
                        short panelH = (short) (top + panelHeight - goodsMenuAnimation.height - rowHeight - 10);
                        if (capacityImage != null) {
                            panelH -= (short) (capacityImage.getHeight() + 5);
                        }
                        short[] box;
                        short listH = (short) ((box = drawPaperPanel(graphics, innerLeft, goodsMenuAnimation.height + 5, GameCanvas.game.screenWidth - innerLeft * 2, panelH, true,
                                true, true))[3] - 10);
                        short listX = (short) (box[0] + 5);
                        short listY = (short) (box[1] + 5);
                        short listW;
                        short itemW = (short) ((listW = (short) (box[2] - 10)) - 10);
                        ChoiceList list = null;
                        // In subState 7 the category decides the list; in the browsing states the
                        // state itself does.
                        if (subState == 7 && categoryIndex == 0 || subState == 9 || subState == 13) {
                            list = itemList;
                        } else if (subState == 7 && categoryIndex == 1 || subState == 8) {
                            list = equipBagList;
                        } else if (subState == 7 && categoryIndex == 2 || subState == 10) {
                            list = materialList;
                        } else if (subState == 7 && categoryIndex == 3 || subState == 11) {
                            list = specialList;
                        }
                        if (list != null) {
                            // Rows are at least 20 pixels high; each item is the list width less
                            // 10.
                            list.setItemSize(itemW, TextUtil.lineHeight > 20 ? TextUtil.lineHeight : 20);
                            list.setBounds(listX, listY, listW, listH);
                            list.paint(graphics);
                        }
                        if (capacityImage != null) {
                            // capacityImage holds two labels side by side: frame 0 precedes the
                            // used / capacity count and frame 1 precedes the money shown from the
                            // screen centre.
                            byte imgW = (byte) (capacityImage.getWidth() >> 1);
                            byte imgH = (byte) capacityImage.getHeight();
                            int capX = innerLeft + 5;
                            short capY = (short) (top + panelHeight - rowHeight - imgH - 5);
                            short numX = (short) (capX + imgW + 2);
                            short numY = (short) (capY + (imgH - UiRenderer.digit4Height) / 2);
                            int hideCount = 0;
                            short count = 0;
                            short capacity = 0;
                            // Picks the count and capacity pair: items in subState 9 or 13 or on
                            // category 0, equipment in subState 8 or category 1, materials in
                            // subState 10 or category 2. Category 3 with subState 11 hides the
                            // count, and only money shows.
                            if (subState != 9 && categoryIndex != 0 && subState != 13) {
                                if (subState != 8 && categoryIndex != 1) {
                                    if (subState != 10 && categoryIndex != 2) {
                                        hideCount = 1;
                                    } else {
                                        count = GameData.countStuffSlots();
                                        capacity = GameData.chitPadding;
                                    }
                                } else {
                                    count = GameData.countAllEquips();
                                    capacity = GameData.chitWidthBase;
                                }
                            } else {
                                count = GameData.countNonTypeFourItems();
                                capacity = GameData.chitHeightBase;
                            }
                            if (hideCount == 0) {
                                TextUtil.drawImageRegion(graphics, capacityImage, imgW, imgH, 0, capX, capY, Graphics.TOP | Graphics.LEFT, 0);
                                TextUtil.drawNumber(graphics, count, numX, numY, UiRenderer.digitImage4, UiRenderer.digit4Width, UiRenderer.digit4Height, Graphics.TOP | Graphics.LEFT);
                                // The slash starts 2 pixels after the count's digits and the
                                // capacity 2 pixels after the slash.
                                short slashX = (short) (numX + UiRenderer.digitCount(count) * UiRenderer.digit4Width + 2);
                                TextUtil.drawImageRegion(graphics, UiRenderer.digitImage4, UiRenderer.digit4Width, UiRenderer.digit4Height, 11, slashX, numY, Graphics.TOP | Graphics.LEFT, 0);
                                TextUtil.drawNumber(graphics, capacity, slashX + UiRenderer.digit4Width + 2, numY, UiRenderer.digitImage4, UiRenderer.digit4Width,
                                        UiRenderer.digit4Height, Graphics.TOP | Graphics.LEFT);
                            }
                            // Money is drawn in every state, starting at the screen centre.
                            TextUtil.drawImageRegion(graphics, capacityImage, imgW, imgH, 1, GameCanvas.game.screenWidth >> 1, capY, Graphics.TOP | Graphics.LEFT, 0);
                            TextUtil.drawNumber(graphics, GameData.money, imgW + GameCanvas.game.screenWidth / 2 + 2, numY, UiRenderer.digitImage4, UiRenderer.digit4Width,
                                    UiRenderer.digit4Height, Graphics.TOP | Graphics.LEFT);
                        }
                        StringBuffer buffer = new StringBuffer();
                        // Set when the selected cell is locked (negative id) while the base
                        // capacity is still below the maximum, which adds the unlock hint.
                        int slotLocked = 0;
                        if (subState == 7) {
                            buffer.append("左右或4、6键选物品类别");
                            buffer.append("，按左软键确认，右软键返回");
                        } else if (subState != 9 && subState != 13) {
                            if (subState == 11) {
                                if (specialList != null && specialList.size() > 0) {
                                    short selectedId;
                                    short itemIdx;
                                    if ((selectedId = specialList.getSelectedId()) > 0 && (itemIdx = GameData.indexOfItem(selectedId)) >= 0) {
                                        buffer.append(GameData.itemDescs[itemIdx]);
                                    }
                                    buffer.append("  方向键选择");
                                }
                                buffer.append("，右软键返回");
                            } else if (subState == 8) {
                                if (equipBagList != null && equipBagList.size() > 0) {
                                    // With no popup open the hint shows the selected entry's
                                    // description; with the popup open it explains the popup keys
                                    // instead.
                                    if (optionNames == null) {
                                        short selectedId;
                                        if ((selectedId = equipBagList.getSelectedId()) > 0) {
                                            Equipment equip;
                                            if ((equip = GameData.findEquipById(selectedId)) != null) {
                                                buffer.append(equip.getDescription(null, 1));
                                            }
                                        } else if (selectedId < 0 && GameData.chitWidthBase < GameData.chitMaxWidth) {
                                            slotLocked = 1;
                                        }
                                        buffer.append("  方向键选择，左软键打开装备操作选项");
                                    } else {
                                        buffer.append("  上下键选择，左软键确认");
                                    }
                                }
                                buffer.append("，右软键返回");
                            } else if (subState == 10) {
                                if (materialList != null && materialList.size() > 0) {
                                    short selectedId;
                                    if ((selectedId = materialList.getSelectedId()) > 0) {
                                        buffer.append(GameData.getMaterialDesc(selectedId));
                                    } else if (selectedId < 0 && GameData.chitPadding < GameData.chitMaxSize) {
                                        slotLocked = 1;
                                    }
                                    buffer.append("  方向键选择");
                                }
                                buffer.append("，右软键返回");
                            }
                        } else {
                            if (itemList != null && itemList.size() > 0) {
                                if (optionNames == null) {
                                    short selectedId;
                                    if ((selectedId = itemList.getSelectedId()) > 0) {
                                        short itemIdx;
                                        if ((itemIdx = GameData.indexOfItem(selectedId)) >= 0) {
                                            buffer.append(GameData.itemDescs[itemIdx]);
                                        }
                                    } else if (selectedId < 0 && GameData.chitHeightBase < GameData.chitMaxHeight) {
                                        slotLocked = 1;
                                    }
                                    buffer.append("  方向键选择，左软键打开物品操作选项");
                                } else {
                                    buffer.append("  上下键选择，左软键确认");
                                }
                            }
                            buffer.append("，右软键返回");
                        }
                        // The unlock text is appended after whatever hint the state built.
                        if (slotLocked != 0) {
                            buffer.append("此格子尚未开启，");
                            buffer.append("按左软键开启");
                        }
                        int hintY = top + panelHeight - rowHeight;
                        drawHintBox(graphics, buffer.toString(), left + 23, hintY, panelWidth - 46 - textMargin, TextUtil.lineHeight + 2);
                        if (optionNames != null) {
                            // The popup is 4 characters plus 4 pixels wide and one line per option
                            // plus 10 pixels tall; subtraction binds tighter than the shift, so it
                            // is centred at (screen - size) / 2.
                            short optW = (short) (4 * UiRenderer.charWidth + 4);
                            short optH = (short) (optionNames.length * TextUtil.lineHeight + 10);
                            drawOptionList(graphics, (short) (GameCanvas.game.screenWidth - optW >> 1), (short) (GameCanvas.game.screenHeight - optH >> 1), optW, optH);
                        }
                        break;
                    }
                    case 6:
                        drawSpiritDetail(graphics, this.panelX, 0);
                        break;
                    case 7: { // 任务
                        // Task page: subState 14 lists tasks of taskCategory, 15 shows the
                        // selected task's detail.
                        int left = this.panelX;
                        int top = 0;
                        int innerLeft = left + 13;
                        short headerBottom = drawHeader(graphics, null, rowHeight, left, top);
                        short animBottom = 0;
                        // animBottom stays 0 when the task assets are missing, so the paper then
                        // starts 6 pixels from the top.
                        if (taskAnimation != null && taskIconImage != null) {
                            short[] animBounds = taskAnimation.getBounds();
                            // The animation is centred horizontally and placed so that its bounds
                            // height sits just below the header.
                            taskAnimation.setPosition(GameCanvas.game.getWidth() >> 1, headerBottom + 3 + animBounds[3]);
                            taskAnimation.setSequence(taskCategory);
                            taskAnimation.paintBody(graphics);
                            animBottom = (short) (headerBottom + 3 + animBounds[3]);
                        }
                        short[] box = drawPaperPanel(graphics, innerLeft + 5, animBottom + 6, GameCanvas.game.screenWidth - innerLeft * 2 - 10, top + panelHeight - animBottom - rowHeight - 12,
                                true, true, true);
                        // The small arrow sheet holds an up frame over a down frame; the arrows
                        // bounce just outside the paper's top and bottom edges.
                        TextUtil.drawImageRegion(graphics, arrowSmallImage, arrowSmallImage.getWidth(), arrowSmallImage.getHeight() >> 1, 0, box[0] + box[2] / 2,
                                box[1] - GameCanvas.game.bounceOffset, Graphics.BOTTOM | Graphics.HCENTER, 0);
                        TextUtil.drawImageRegion(graphics, arrowSmallImage, arrowSmallImage.getWidth(), arrowSmallImage.getHeight() >> 1, 1, box[0] + box[2] / 2,
                                box[1] + box[3] + GameCanvas.game.bounceOffset, Graphics.TOP | Graphics.HCENTER, 0);
                        String hint = "";
                        if (subState == 14) {
                            // A totals line goes at the bottom of the paper, and the paper height
                            // is then reduced by one line so the list does not cover it.
                            if (Task.taskIds != null) {
                                int total = Task.taskIds.length;
                                int finished = 0;
                                if (Task.completedIds != null) {
                                    finished = Task.completedIds.length;
                                }
                                int countY = box[1] + box[3] - UiRenderer.lineHeight - 3;
                                drawDivider(graphics, box[0] + 3, countY - 3, box[2] - 6);
                                UiRenderer.drawScrollingTextSimple(graphics,
                                        new StringBuffer().append("任务总数：").append(total)
                                        .append("   已完成任务数：").append(finished)
                                        .toString(), box[0] + 3, countY, box[2] - 6, UiRenderer.lineHeight, 8, 1, Badge.textColors[0]);
                                box[3] -= TextUtil.lineHeight;
                            }
                            UiRenderer.drawYesNoButtons(graphics, (byte) 3, left + 7, top + panelHeight - 7, left + panelWidth - 7, top + panelHeight - 7);
                            short listX = (short) (box[0] + 9);
                            int listW = box[2] - 18;
                            short listY = (short) (box[1] + 3);
                            // taskList is null when refreshTaskList found no task in this
                            // category.
                            if (taskList != null) {
                                int listH = box[3] - 6;
                                taskList.setItemSize(listW, TextUtil.lineHeight + 2);
                                taskList.setBounds(listX, listY, listW, listH);
                                taskList.paint(graphics);
                                hint = "按左软键查看任务详细信息，右软键返回，上下键选择任务。";
                            } else {
                                hint = "左右键切换任务类型，右软件返回。";
                                graphics.setColor(255);
                                graphics.drawString("当前无任务", GameCanvas.game.screenWidth >> 1,
                                        GameCanvas.game.screenHeight / 2 - TextUtil.lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
                            }
                        } else if (subState == 15) {
                            UiRenderer.drawYesNoButtons(graphics, (byte) 2, left + 7, top + panelHeight - 7, left + panelWidth - 7, top + panelHeight - 7);
                            int itemX = box[0] + 6;
                            int itemY = box[1] + 3;
                            byte iconW = 0;
                            byte iconH = 0;
                            if (taskIconImage != null) {
                                iconW = (byte) taskIconImage.getWidth();
                                iconH = (byte) (taskIconImage.getHeight() / 2);
                                // The top half of the task icon marks a task that can be finished,
                                // the bottom half one that cannot.
                                if (tasks[taskList.selectedIndex].canFinish()) {
                                    UiRenderer.drawImageCell(graphics, taskIconImage, 0, 0, iconW, iconH, 0, itemX, itemY, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    UiRenderer.drawImageCell(graphics, taskIconImage, 0, iconH, iconW, iconH, 0, itemX, itemY, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            String taskTitle = tasks[taskList.selectedIndex].name;
                            // Titles wider than the space right of the icon scroll sideways
                            // instead of being drawn plainly.
                            if (TextUtil.font.stringWidth(taskTitle) > GameCanvas.game.screenWidth - (itemX + iconW + innerLeft)) {
                                UiRenderer.drawScrollingTextSimple(graphics, taskTitle, itemX + iconW, itemY, GameCanvas.game.screenWidth - (itemX + iconW + innerLeft), TextUtil.lineHeight, 8, 1, 0);
                            } else {
                                graphics.setColor(0);
                                graphics.drawString(taskTitle, itemX + iconW, itemY, Graphics.TOP | Graphics.LEFT);
                            }
                            // The divider sits 5 pixels below the taller of the icon and a text
                            // line.
                            int dividerY = itemY + (byte) (iconH > TextUtil.lineHeight ? (short) iconH : TextUtil.lineHeight) + 5;
                            drawDivider(graphics, box[0] + 3, dividerY, box[2] - 6);
                            int detailY = dividerY + 7;
                            // Detail height runs from the detail top to 6 pixels above the paper
                            // bottom.
                            visibleHeight = box[3] - (detailY - box[1]) - 6;
                            if (GameConfig.debug) {
                                graphics.setColor(16711680);
                                graphics.drawRect(box[0] + 3, detailY, box[2] - 6, visibleHeight);
                            }
                            // Same scroll scheme as the skill detail, except that the clip is set
                            // only when the previous frame overflowed.
                            if (contentHeight > visibleHeight) {
                                graphics.setClip(box[0] + 3, detailY, box[2] - 6, visibleHeight);
                                graphics.translate(0, contentOffset);
                            }
                            // drawDetail returns the detail's height, stored in contentHeight for
                            // scrollContent and for the next frame.
                            if ((contentHeight = tasks[taskList.selectedIndex].drawDetail(graphics, itemX, detailY, GameCanvas.game.screenWidth - itemX * 2 - 6)) > visibleHeight) {
                                graphics.translate(0, -contentOffset);
                                graphics.setClip(0, 0, GameCanvas.game.screenWidth, GameCanvas.game.screenHeight);
                                UiRenderer.drawSlider(graphics, box[0] + box[2] - 9, detailY, visibleHeight, ChoiceList.trackColor, ChoiceList.thumbColor,
                                        visibleHeight * 100 / contentHeight, Math.abs(contentOffset) * 100 / (contentHeight - visibleHeight), 3);
                            }
                            hint = "上下键翻页，右软键返回。";
                        }
                        int hintX = left + 23;
                        drawHintBox(graphics, hint, hintX, top + panelHeight - rowHeight, GameCanvas.game.screenWidth - hintX * 2 - textMargin, TextUtil.lineHeight + 2);
                        break;
                    }
                    case 8: { // 系统设置
                        // System page: 16 is the main menu, 17 volume, 18 help titles, 19 and 20
                        // the save slot lists, 21 a help text.
                        int left = this.panelX;
                        int top = 0;
                        int innerLeft = left + 13;
                        short headerBottom;
                        // Content starts 16 pixels below the header; the title image then adds its
                        // own height plus 16.
                        short startY = (short) ((headerBottom = drawHeader(graphics, null, -1, left, top)) + 16);
                        if (subState == 16) {
                            if (systemTitleImage != null) {
                                graphics.drawImage(systemTitleImage, GameCanvas.game.screenWidth >> 1, startY, Graphics.TOP | Graphics.HCENTER);
                                startY += (short) (16 + systemTitleImage.getHeight());
                            }
                            UiRenderer.drawYesNoButtons(graphics, (byte) 3, left + 7, top + panelHeight - 7, left + panelWidth - 7, top + panelHeight - 7);
                            // The menu is half the panel wide but never narrower than 9 characters
                            // plus 20 pixels.
                            short menuW = (short) (panelWidth / 2 > 9 * UiRenderer.charWidth + 20 ? panelWidth / 2 : 9 * UiRenderer.charWidth + 20);
                            short menuX = (short) ((GameCanvas.game.screenWidth - menuW) / 2);
                            short menuH = (short) (top + panelHeight - startY - 2 * TextUtil.lineHeight);
                            // Same reveal pattern as page 2, but the paper grows downward
                            // (direction 7) with a step falling from 23 to 5.
                            short[] box = drawPaperPanel(graphics, menuX, startY, menuW, menuH, transitionDone, false, true);
                            if (!transitionDone) {
                                short[] clip = drawTransitionPanel(graphics, menuX, startY, menuW, menuH, (byte) 7, (byte) 23, (byte) 5, false,
                                        true);
                                graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
                            }
                            int itemH;
                            // Rows share the inner height less 16 among one more slot than there
                            // are items, never below a text line: an inner height of 200 with 5
                            // items gives 30 per row.
                            if ((itemH = (box[3] - 16) / (systemMenuItems.length + 1)) < TextUtil.lineHeight) {
                                itemH = TextUtil.lineHeight;
                            }
                            drawOptionMenu(graphics, systemMenuItems, box[0] + 16, box[1] + 8, box[2] - 32, box[3] - 16, 7 * UiRenderer.charWidth, 0, itemH,
                                    Graphics.TOP | Graphics.HCENTER);
                            graphics.setClip(0, 0, GameCanvas.game.screenWidth, GameCanvas.game.screenHeight);
                            break;
                        }
                        // The save and load slot lists share the layout after this block; every
                        // other system view draws here and leaves the case.
                        if (subState != 19 && subState != 20) {
                            if (subState == 18) {
                                int menuW;
                                // The help menu is 9 characters wide, capped at two thirds of the
                                // panel.
                                if ((menuW = TextUtil.charWidth * 9) > (panelWidth << 1) / 3) {
                                    menuW = (panelWidth << 1) / 3;
                                }
                                int menuX = (GameCanvas.game.screenWidth - menuW) / 2;
                                // Starts one text line below the header bottom, or below 13 when
                                // the header is shorter.
                                int menuY = (13 > headerBottom ? (short) 13 : headerBottom) + TextUtil.lineHeight;
                                short[] box = drawPaperFrame(graphics, menuX - 10, menuY, menuW + 20, top + panelHeight - menuY - (TextUtil.lineHeight << 1), true,
                                        false, true, 9979137, 65, false);
                                UiRenderer.drawYesNoButtons(graphics, (byte) 3, left + 7, top + panelHeight - 7, left + panelWidth - 7, top + panelHeight - 7);
                                // textImage stacks five title rows: row 3 titles the help list,
                                // row 2 the volume page, rows 0 and 1 the two slot lists.
                                TextUtil.drawImageRegion(graphics, textImage, textImage.getWidth(), textImage.getHeight() / 5, 3, GameCanvas.game.screenWidth >> 1,
                                        13, Graphics.TOP | Graphics.HCENTER, 0);
                                // Help titles use 32 pixel rows with a 5 pixel inset.
                                drawOptionMenu(graphics, helpKeys, box[0] + 5, box[1] + 5, box[2] - 10, box[3] - 10, 6 * UiRenderer.charWidth, 5,
                                        32, Graphics.TOP | Graphics.HCENTER);
                                break;
                            }
                            if (subState == 21) {
                                UiRenderer.drawYesNoButtons(graphics, (byte) 2, left + 7, top + panelHeight - 7, left + panelWidth - 7, top + panelHeight - 7);
                                int titleW = GameCanvas.game.screenWidth - innerLeft * 2;
                                // The chosen help title is drawn outlined, one text line below the
                                // header.
                                TextUtil.drawOutlinedText(graphics, helpKeys[optionIndex], innerLeft + titleW / 2, headerBottom + TextUtil.lineHeight, 11867911, 16776944, Graphics.TOP | Graphics.HCENTER);
                                int textTop = headerBottom + (TextUtil.lineHeight << 1) + 2 + 3;
                                int textW = GameCanvas.game.screenWidth - innerLeft * 2;
                                int textH = top + panelHeight - (textTop + TextUtil.lineHeight + 6);
                                // Built once, indented by eight spaces, with | passed to parseText
                                // as its separator; detailText has to be nulled before another
                                // help entry is shown.
                                if (detailText == null) {
                                    detailText = new RichTextLayout();
                                    detailText.setPosition(innerLeft, textTop);
                                    detailText.setSize(textW, textH);
                                    detailText.parseText(new StringBuffer().append("        ").append(helpValues[optionIndex]).toString(),
                                            "|", 0);
                                    detailText.computePages();
                                }
                                // Only page 0 of the help text is painted.
                                detailText.paintPage(graphics, 0);
                                break;
                            }
                            if (subState == 17) { // 音量设置
                                UiRenderer.drawYesNoButtons(graphics, (byte) 2, left + 7, top + panelHeight - 7, left + panelWidth - 7, top + panelHeight - 7);
                                TextUtil.drawImageRegion(graphics, textImage, textImage.getWidth(), textImage.getHeight() / 5, 2, GameCanvas.game.screenWidth >> 1,
                                        13, Graphics.TOP | Graphics.HCENTER, 0);
                                // The volume bar is drawn by MenuScreen from the stored music
                                // volume.
                                MenuScreen.drawVolumeBar(graphics, GameConfig.musicVolume);
                            }
                            break;
                        }
                        UiRenderer.drawYesNoButtons(graphics, (byte) 3, left + 7, top + panelHeight - 7, left + panelWidth - 7, top + panelHeight - 7);
                        if (textImage != null) {
                            // Row 1 of the title sheet in subState 20, row 0 in 19.
                            int frame = subState == 20 ? 1 : 0;
                            TextUtil.drawImageRegion(graphics, textImage, textImage.getWidth(), textImage.getHeight() / 5, frame,
                                    GameCanvas.game.screenWidth >> 1, 13, Graphics.TOP | Graphics.HCENTER, 0);
                        }
                        // Slots start below the title at 13 plus a text line plus 22 pixels.
                        int slotsY = 13 + TextUtil.lineHeight + 22;
                        int slotsX = innerLeft;
                        // GameData.drawChitSlots draws the slots and highlights saveSlotCursor.
                        GameData.drawChitSlots(graphics, saveSlotCursor, slotsX, slotsY, GameCanvas.game.screenWidth - slotsX * 2);
                        break;
                    }
                    case 9:
                        drawTalentPage(graphics, roles[currentRole], this.panelX, 0);
                        break;
                    default:
                        break;
                }
            }
            // Any open dialogue box is drawn over the menu, even while loaded is false.
            if (GameCanvas.game.scene.talking && GameCanvas.game.scene.messageBox != null) {
                GameCanvas.game.scene.messageBox.draw(graphics);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 切换人物箭头
    private void drawPageArrows(Graphics graphics, int leftX, int rightX, int y) {
        // Draws the left and right halves of the switch arrow image only when there is more than
        // one role; the halves bounce outward with bounceOffset.
        if (roles.length > 1 && switchArrowImage != null) {
            UiRenderer.drawImageCell(graphics, switchArrowImage, 0, 0, switchArrowImage.getWidth() / 2, switchArrowImage.getHeight(), 0, leftX - GameCanvas.game.bounceOffset, y, Graphics.VCENTER | Graphics.RIGHT);
            UiRenderer.drawImageCell(graphics, switchArrowImage, switchArrowImage.getWidth() / 2, 0, switchArrowImage.getWidth() / 2, switchArrowImage.getHeight(), 0,
                    rightX + GameCanvas.game.bounceOffset, y, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    // 绘制提示信息
    private static void drawHintBox(Graphics graphics, String hint, int x, int y, int width, int height) {
        // An empty hint draws nothing. The layout takes its position, size and text from the first
        // call after hintLayout was nulled; later calls only repaint it, so differing arguments
        // have no effect until it is cleared again.
        if (!"".equals(hint)) {
            if (hintLayout == null) {
                (hintLayout = new RichTextLayout()).setPosition(x + 2, y + 2);
                hintLayout.setSize(width - 4, height);
                hintLayout.parseText(hint, null, 16777215);
            }
            hintLayout.paintScrolling(graphics, 1, 2);
        }
    }

    // 选中框四角
    public static void drawSelectionCorners(Graphics graphics, int x, int y, int w, int h) {
        // The first call only loads the corner sheet and draws nothing that frame.
        if (selectCornerImage == null) {
            selectCornerImage = ResourceCache.loadImageOwned("/sys/xiaoxuanqu.png", 0);
            return;
        }
        // Every seventh frame each corner moves 1 pixel outward, giving a short flicker.
        int blink = 0;
        if (GameCanvas.game.frameCount % 7 == 0) {
            blink = 1;
        }
        int cornerW = selectCornerImage.getWidth() / 2;
        int cornerH = selectCornerImage.getHeight() / 2;
        // Corners frame a box grown by 4 pixels on every side; the sheet's four quarters are the
        // four corners in reading order.
        x -= 4;
        y -= 4;
        w += 8;
        h += 8;
        UiRenderer.drawImageCell(graphics, selectCornerImage, 0, 0, cornerW, cornerH, 0, x - blink, y - blink, Graphics.TOP | Graphics.LEFT);
        UiRenderer.drawImageCell(graphics, selectCornerImage, cornerW, 0, cornerW, cornerH, 0, x + w - cornerW + blink, y - blink, Graphics.TOP | Graphics.LEFT);
        UiRenderer.drawImageCell(graphics, selectCornerImage, 0, cornerH, cornerW, cornerH, 0, x - blink, y + h - cornerH + blink, Graphics.TOP | Graphics.LEFT);
        UiRenderer.drawImageCell(graphics, selectCornerImage, cornerW, cornerH, cornerW, cornerH, 0, x + w - cornerW + blink, y + h - cornerH + blink, Graphics.TOP | Graphics.LEFT);
    }

    // 属性面板：数值及装备前后差值
    private short drawAttrBars(Graphics graphics, Unit role, int x, int y, byte mode, byte direction) {
        // Draws a fixed 120 pixel attribute panel with the role's ten current values, then arrows
        // showing how each value would change under the pending equipment action, then the suit
        // bonus bar, and returns the y just below that bar. The comparison shown depends on
        // subState and the popup choice.
        int innerLeft = x + 13;
        short headerBottom = drawHeader(graphics, role, rowHeight, x, y);
        short[] box = drawPaperPanel(graphics, innerLeft, headerBottom, GameCanvas.game.getWidth() - innerLeft * 2, 120, transitionDone, true, true);
        // While revealing, direction picks how the frame grows and its inner box clips the values.
        if (!transitionDone) {
            short[] clip = drawTransitionPanel(graphics, innerLeft, headerBottom, GameCanvas.game.getWidth() - innerLeft * 2, 120, direction, (byte) 20, (byte) 5, false, true);
            graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
        }
        byte rowStep = 0;
        short diffX = 0;
        short diffY = 0;
        if (attributeNameImage != null) {
            byte gap;
            // Five rows of names share the paper height with six equal gaps: height 100 and 14
            // pixel cells give a gap of (100 - 70) / 6 = 5 and a row step of 19.
            rowStep = (byte) ((gap = (byte) ((box[3] - 5 * attrCellHeight) / 6)) + attrCellHeight);
            // Change arrows start after a margin of four gaps (at least 1 each), the name cell and
            // room for five digits.
            diffX = (short) (box[0] + ((gap > 1 ? gap : (byte) 1) << 2) + attrCellWidth + UiRenderer.digit4Width * 5);
            diffY = (short) (box[1] + gap + attrCellHeight / 2);
            for (byte idx = 0; idx < attrCount; idx++) {
                // Names start two gaps in and the right column at half the paper width; values
                // follow the name after twice the gap (at least 3) less 5 pixels.
                int cellX = box[0] + ((gap > 1 ? gap : (byte) 1) << 1) + box[2] / 2 * (idx % 2);
                int cellY = box[1] + gap + (gap + attrCellHeight) * (idx / 2);
                TextUtil.drawImageRegion(graphics, attributeNameImage, attrCellWidth, attrCellHeight, idx, cellX, cellY, Graphics.TOP | Graphics.LEFT, 0);
                int value = 0;
                // The value order here matches the order of the diffs array below.
                if (idx == 0) {
                    value = role.getLife();
                } else if (idx == 1) {
                    value = role.getSpirit();
                } else if (idx == 2) {
                    value = role.getMartial();
                } else if (idx == 3) {
                    value = role.getStamina();
                } else if (idx == 4) {
                    value = role.getWisdom();
                } else if (idx == 5) {
                    value = role.getMorale();
                } else if (idx == 6) {
                    value = role.getAttack();
                } else if (idx == 7) {
                    value = role.getDefense();
                } else if (idx == 8) {
                    value = role.getCrit();
                } else if (idx == 9) {
                    value = role.getEvasion();
                }
                TextUtil.drawNumber(graphics, value, cellX + ((gap > 3 ? gap : (byte) 3) << 1) + attrCellWidth - 5, cellY + (attrCellHeight - UiRenderer.digit4Height) / 2, UiRenderer.digitImage4,
                        UiRenderer.digit4Width, UiRenderer.digit4Height, Graphics.TOP | Graphics.LEFT);
            }
        }
        byte columnStep = (byte) (box[2] >> 1);
        short oldHp = 0;
        short oldMp = 0;
        short oldAttack = 0;
        short oldDefense = 0;
        short oldEvasion = 0;
        short oldCrit = 0;
        short oldMartial = 0;
        short oldStamina = 0;
        short oldWisdom = 0;
        short oldMorale = 0;
        short newHp = 0;
        short newMp = 0;
        short newAttack = 0;
        short newDefense = 0;
        short newEvasion = 0;
        short newCrit = 0;
        short newMartial = 0;
        short newStamina = 0;
        short newWisdom = 0;
        short newMorale = 0;
        short[] diffs = new short[10];
        // subState 3 with the take-off or discard option chosen in the popup: old values are the
        // worn item's, new values stay 0, so every change shows as a drop.
        if (subState == 3) {
            if (optionNames != null && (optionNames[selectedLine].equals("脱下") || optionNames[selectedLine].equals("丢弃"))) {
                if (role.equipment[equipSlot] != null) {
                    // Each value is the item's own stat plus suit effects: life adds effect 0 and
                    // ten times effect 8, spirit effect 1 and three times effect 9, attack effects
                    // 2 and 7, and evasion and crit a tenth of effect 10. Life 50 with effect 0 at
                    // 10 and effect 8 at 2 gives 80. Worn items pass false to getSuitEffect,
                    // candidates true.
                    oldHp = (short) (role.equipment[equipSlot].getLife() + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 0)
                            + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 8) * 10);
                    oldMp = (short) (role.equipment[equipSlot].getSpirit() + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 1)
                            + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 9) * 3);
                    oldAttack = (short) (role.equipment[equipSlot].getAttack() + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 2)
                            + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 7));
                    oldDefense = (short) (role.equipment[equipSlot].getDefense() + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 3));
                    oldEvasion = (short) (role.equipment[equipSlot].getEvasion() + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 5)
                            + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 10) / 10);
                    oldCrit = (short) (role.equipment[equipSlot].getCrit() + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 6)
                            + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 10) / 10);
                    oldMartial = (short) (role.equipment[equipSlot].getMartial() + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 7));
                    oldStamina = (short) (role.equipment[equipSlot].getStamina() + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 8));
                    oldWisdom = (short) (role.equipment[equipSlot].getWisdom() + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 9));
                    oldMorale = (short) (role.equipment[equipSlot].getMorale() + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 10));
                }
                newHp = 0;
                newMp = 0;
                newAttack = 0;
                newDefense = 0;
                newEvasion = 0;
                newCrit = 0;
                newMartial = 0;
                newStamina = 0;
                newWisdom = 0;
                newMorale = 0;
            }
        } else if (subState == 5) {
            // subState 5, browsing the slot's bag list with no popup or with the put-on option:
            // compares the bag item with the selected serial against the worn item.
            if (optionNames == null || optionNames != null && optionNames[selectedLine].equals("穿上")) {
                short selectedId = equipLists[equipSlot].getSelectedId();
                // Position in this slot's bag of the entry whose serial matches the list
                // selection.
                short bagIndex = -1;
                if (GameData.equipBag != null && GameData.equipBag[equipSlot] != null) {
                    for (short n = 0; n < GameData.equipBag[equipSlot].length; n++) {
                        if (GameData.equipBag[equipSlot][n].serial == selectedId) {
                            bagIndex = n;
                            break;
                        }
                    }
                    if (GameData.equipBag[equipSlot][bagIndex] != null) {
                        if (role.equipment[equipSlot] != null) {
                            oldHp = (short) (role.equipment[equipSlot].getLife() + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 0)
                                    + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 8) * 10);
                            oldMp = (short) (role.equipment[equipSlot].getSpirit() + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 1)
                                    + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 9) * 3);
                            oldAttack = (short) (role.equipment[equipSlot].getAttack() + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 2)
                                    + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 7));
                            oldDefense = (short) (role.equipment[equipSlot].getDefense() + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 3));
                            oldEvasion = (short) (role.equipment[equipSlot].getEvasion() + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 5)
                                    + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 10) / 10);
                            oldCrit = (short) (role.equipment[equipSlot].getCrit() + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 6)
                                    + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 10) / 10);
                            oldMartial = (short) (role.equipment[equipSlot].getMartial() + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 7));
                            oldStamina = (short) (role.equipment[equipSlot].getStamina() + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 8));
                            oldWisdom = (short) (role.equipment[equipSlot].getWisdom() + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 9));
                            oldMorale = (short) (role.equipment[equipSlot].getMorale() + role.equipment[equipSlot].getSuitEffect(role.equipmentBonuses, false, (byte) 10));
                        }
                        Equipment candidate;
                        newHp = (short) ((candidate = GameData.equipBag[equipSlot][bagIndex]).getLife() + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 0)
                                + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 8) * 10);
                        newMp = (short) (candidate.getSpirit() + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 1) + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 9) * 3);
                        newAttack = (short) (candidate.getAttack() + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 2) + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 7));
                        newDefense = (short) (candidate.getDefense() + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 3));
                        newEvasion = (short) (candidate.getEvasion() + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 5)
                                + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 10) / 10);
                        newCrit = (short) (candidate.getCrit() + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 6)
                                + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 10) / 10);
                        newMartial = (short) (candidate.getMartial() + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 7));
                        newStamina = (short) (candidate.getStamina() + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 8));
                        newWisdom = (short) (candidate.getWisdom() + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 9));
                        newMorale = (short) (candidate.getMorale() + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 10));
                    }
                }
            }
        } else {
            Equipment candidate;
            // subState 12: the item chosen in the bag grid is compared with whatever the role
            // wears in that item's slot; getSlot is one-based, so 0 or less means no slot and only
            // the candidate values count.
            if (subState == 12 && equipBagList != null && (candidate = GameData.findEquipById(equipBagList.getSelectedId())) != null) {
                byte slot;
                if ((slot = (byte) (candidate.getSlot() - 1)) >= 0 && role.equipment[slot] != null) {
                    oldHp = (short) (role.equipment[slot].getLife() + role.equipment[slot].getSuitEffect(role.equipmentBonuses, false, (byte) 0)
                            + role.equipment[slot].getSuitEffect(role.equipmentBonuses, false, (byte) 8) * 10);
                    oldMp = (short) (role.equipment[slot].getSpirit() + role.equipment[slot].getSuitEffect(role.equipmentBonuses, false, (byte) 1)
                            + role.equipment[slot].getSuitEffect(role.equipmentBonuses, false, (byte) 9) * 3);
                    oldAttack = (short) (role.equipment[slot].getAttack() + role.equipment[slot].getSuitEffect(role.equipmentBonuses, false, (byte) 2)
                            + role.equipment[slot].getSuitEffect(role.equipmentBonuses, false, (byte) 7));
                    oldDefense = (short) (role.equipment[slot].getDefense() + role.equipment[slot].getSuitEffect(role.equipmentBonuses, false, (byte) 3));
                    oldEvasion = (short) (role.equipment[slot].getEvasion() + role.equipment[slot].getSuitEffect(role.equipmentBonuses, false, (byte) 5)
                            + role.equipment[slot].getSuitEffect(role.equipmentBonuses, false, (byte) 10) / 10);
                    oldCrit = (short) (role.equipment[slot].getCrit() + role.equipment[slot].getSuitEffect(role.equipmentBonuses, false, (byte) 6)
                            + role.equipment[slot].getSuitEffect(role.equipmentBonuses, false, (byte) 10) / 10);
                    oldMartial = (short) (role.equipment[slot].getMartial() + role.equipment[slot].getSuitEffect(role.equipmentBonuses, false, (byte) 7));
                    oldStamina = (short) (role.equipment[slot].getStamina() + role.equipment[slot].getSuitEffect(role.equipmentBonuses, false, (byte) 8));
                    oldWisdom = (short) (role.equipment[slot].getWisdom() + role.equipment[slot].getSuitEffect(role.equipmentBonuses, false, (byte) 9));
                    oldMorale = (short) (role.equipment[slot].getMorale() + role.equipment[slot].getSuitEffect(role.equipmentBonuses, false, (byte) 10));
                }
                newHp = (short) (candidate.getLife() + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 0) + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 8) * 10);
                newMp = (short) (candidate.getSpirit() + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 1) + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 9) * 3);
                newAttack = (short) (candidate.getAttack() + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 2) + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 7));
                newDefense = (short) (candidate.getDefense() + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 3));
                newEvasion = (short) (candidate.getEvasion() + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 5) + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 10) / 10);
                newCrit = (short) (candidate.getCrit() + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 6) + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 10) / 10);
                newMartial = (short) (candidate.getMartial() + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 7));
                newStamina = (short) (candidate.getStamina() + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 8));
                newWisdom = (short) (candidate.getWisdom() + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 9));
                newMorale = (short) (candidate.getMorale() + candidate.getSuitEffect(role.equipmentBonuses, true, (byte) 10));
            }
        }
        // Differences keep the row order used for the names above.
        diffs[0] = (short) (newHp - oldHp);
        diffs[1] = (short) (newMp - oldMp);
        diffs[2] = (short) (newMartial - oldMartial);
        diffs[3] = (short) (newStamina - oldStamina);
        diffs[4] = (short) (newWisdom - oldWisdom);
        diffs[5] = (short) (newMorale - oldMorale);
        diffs[6] = (short) (newAttack - oldAttack);
        diffs[7] = (short) (newDefense - oldDefense);
        diffs[8] = (short) (newCrit - oldCrit);
        diffs[9] = (short) (newEvasion - oldEvasion);
        for (byte idx = 0; idx < 10; idx++) {
            // Arrows use the same two-column grid as the names, centred on each row.
            int arrowX = diffX + columnStep * (idx % 2) - 4;
            int arrowY = diffY + rowStep * (idx / 2) - 1;
            if (diffs[idx] != 0) {
                // Positive differences draw an up arrow and the gain, negative ones a down arrow
                // and the loss negated so the digits stay positive; zero draws nothing.
                if (diffs[idx] > 0) {
                    graphics.drawImage(upArrowImage, arrowX, arrowY, Graphics.VCENTER | Graphics.LEFT);
                    TextUtil.drawNumber(graphics, diffs[idx], arrowX + upArrowImage.getWidth(), arrowY - UiRenderer.digit4Height / 2, UiRenderer.digitImage4, UiRenderer.digit4Width,
                            UiRenderer.digit4Height, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(downArrowImage, arrowX, arrowY, Graphics.VCENTER | Graphics.LEFT);
                    TextUtil.drawNumber(graphics, -diffs[idx], arrowX + downArrowImage.getWidth(), arrowY - UiRenderer.digit4Height / 2, UiRenderer.digitImage4, UiRenderer.digit4Width,
                            UiRenderer.digit4Height, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        graphics.setClip(0, 0, GameCanvas.game.screenWidth, GameCanvas.game.screenHeight);
        // Role switch arrows are hidden in the detail states 4 and 6 and while a popup is open.
        if (subState != 4 && subState != 6 && optionNames == null) {
            drawPageArrows(graphics, x + 25, x + panelWidth - 25, headerBottom + 3 + 60);
        }
        // The suit bar starts where the 120 pixel paper ends; three nested rounded rectangles give
        // it a bevel.
        short nameBarBottom = (short) (headerBottom + 6 + 120);
        int barW = GameCanvas.game.screenWidth - innerLeft * 2 - 1;
        int barY = nameBarBottom - 6;
        int barH = TextUtil.lineHeight + 4;
        graphics.setColor(12363347);
        graphics.fillRoundRect(innerLeft, barY, barW, barH, 4, 4);
        graphics.setColor(12950869);
        graphics.fillRoundRect(innerLeft + 1, barY + 1, barW - 1, barH - 1, 4, 4);
        graphics.setColor(13991734);
        graphics.fillRoundRect(innerLeft + 2, barY + 2, barW - 2, barH - 2, 4, 4);
        graphics.setColor(0);
        // Suit text is built once and kept until nameBar is cleared by resetCursor or
        // closeSubMenu.
        if (nameBar == null) {
            nameBar = new RichTextLayout();
            nameBar.setPosition(innerLeft + 3, barY + 3);
            nameBar.setSize(barW - 6, barH - 6);
            Equipment.applySuitEffects(role.equipmentBonuses, (byte) -1, nameBar);
        }
        nameBar.paintScrolling(graphics, 1, 0);
        return (short) (barY + barH + 3);
    }

    // 装备界面
    private void drawEquipPanel(Graphics graphics, Unit role, int x, int y) {
        // Equipment page. subState 3 moves a cursor over the worn slots and 5 browses the bag list
        // of equipSlot, both with the role figure on the left and the list on the right; 4 and 6
        // show the details of the worn item or of the selected bag item. Exceptions are printed
        // and end this frame's drawing.
        try {
            int innerLeft = x + 13;
            StringBuffer buffer = new StringBuffer();
            short attrBottom = drawAttrBars(graphics, role, x, y, (byte) 3, (byte) 2);
            // Height left between the attribute panel and the hint strip.
            short listH = (short) (y + panelHeight - attrBottom - rowHeight - 3);
            if (subState != 3 && subState != 5) {
                if (subState == 4 || subState == 6) {
                    UiRenderer.drawYesNoButtons(graphics, (byte) 2, x + 7, y + panelHeight - 7, x + panelWidth - 7, y + panelHeight - 7);
                    if (textBoxes == null) {
                        textBoxes = new RichTextLayout[2];
                    }
                    if (subState == 4 && role.equipment[equipSlot] != null) {
                        role.equipment[equipSlot].draw(graphics, innerLeft, attrBottom, GameCanvas.game.screenWidth - innerLeft * 2, listH, textBoxes, false);
                    } else if (subState == 6 && equipLists[equipSlot].size() > 0) {
                        short selectedId = equipLists[equipSlot].getSelectedId();
                        short bagIndex = -1;
                        for (short n = 0; GameData.equipBag != null && GameData.equipBag[equipSlot] != null && n < GameData.equipBag[equipSlot].length; n++) {
                            if (GameData.equipBag[equipSlot][n].serial == selectedId) {
                                bagIndex = n;
                                break;
                            }
                        }
                        GameData.equipBag[equipSlot][bagIndex].draw(graphics, innerLeft, attrBottom, GameCanvas.game.screenWidth - innerLeft * 2, listH, textBoxes, false);
                    }
                    buffer.append("<2>右软键</>返回");
                }
            } else {
                if (!GameCanvas.game.dialogOpen) {
                    UiRenderer.drawYesNoButtons(graphics, (byte) 3, x + 7, y + panelHeight - 7, x + panelWidth - 7, y + panelHeight - 7);
                }
                short listW = (short) ((GameCanvas.game.screenWidth >> 1) - innerLeft);
                // The figure stands at a quarter of the inner width, its feet 6 pixels above the
                // hint strip; the list takes the right half of the screen.
                int animX = innerLeft + (GameCanvas.game.screenWidth - innerLeft * 2) / 4;
                int animY = y + panelHeight - rowHeight - 6;
                if (roleAnimations != null) {
                    roleAnimations[currentRole].setPosition(animX, animY);
                    roleAnimations[currentRole].setSequence(0);
                    roleAnimations[currentRole].paintBody(graphics);
                    // The figure advances one frame every stepRate frames.
                    if (GameCanvas.game.frameCount % GameData.stepRate == 0) {
                        roleAnimations[currentRole].nextFrame(true);
                    }
                }
                if (slotOffsets != null && slotImage != null) {
                    // Each slot frame is drawn at its offset from the figure, with the worn item's
                    // icon on top; table icon frames are one-based.
                    for (byte idx = 0; idx < slotOffsets.length; idx++) {
                        int slotX = animX + slotOffsets[idx][1];
                        int slotY = animY + slotOffsets[idx][2];
                        graphics.drawImage(slotImage, slotX, slotY, Graphics.HCENTER | Graphics.VCENTER);
                        if (roles[currentRole] != null) {
                            short slot = slotOffsets[idx][0];
                            Equipment worn;
                            short itemIndex;
                            // Empty slots, items missing from the equipment table, or a missing
                            // icon table leave the slot frame bare.
                            if ((worn = roles[currentRole].equipment[slot]) != null && (itemIndex = Equipment.findItemIndex(worn.itemId)) >= 0 && Equipment.iconInfo != null) {
                                byte iconIdx;
                                TextUtil.drawImageRegion(graphics, Equipment.getIcon(iconIdx = Equipment.iconInfo[itemIndex][0]), Equipment.getIconSize(iconIdx)[0], Equipment.getIconSize(iconIdx)[1],
                                        (byte) (Equipment.iconInfo[itemIndex][1] - 1), slotX, slotY, Graphics.HCENTER | Graphics.VCENTER, 0);
                            }
                        }
                    }
                    // The slot cursor is shown only while choosing a worn slot.
                    if (subState == 3) {
                        ChoiceList.drawCursor(graphics, animX + slotOffsets[slotCursor][1] - slotImage.getWidth() / 2, animY + slotOffsets[slotCursor][2] - slotImage.getHeight() / 2,
                                (short) 22, (byte) 1);
                    }
                }
                short listX = (short) (GameCanvas.game.screenWidth >> 1);
                // Translucent backing behind the list in the right half.
                UiRenderer.fillTranslucentRect(graphics, listX, attrBottom, listW - 1, listH, 9979137, -1, 65);
                ChoiceList list = equipLists[equipSlot];
                list.setItemSize(listW, TextUtil.lineHeight > 20 ? TextUtil.lineHeight : 20);
                list.setBounds(listX, attrBottom, listW, listH);
                list.paint(graphics);
                // Key hints depend on the state; the bag switch hint appears only when this slot's
                // bag exists.
                if (!GameCanvas.game.dialogOpen && optionNames == null) {
                    if (roles.length > 1) {
                        buffer.append("“ * # ”键（触摸屏点击“ * # ”图标）切换人物，");
                    }
                    buffer.append("上下键或2、8键选择装备，");
                    if (subState == 3) {
                        if (GameData.equipBag != null && GameData.equipBag[equipSlot] != null) {
                            buffer.append("左右键或4、6键切到装备包裹，");
                        }
                    } else {
                        buffer.append("左右键或4、6键切到当前装备，");
                    }
                    buffer.append("<2>中间键或5键</>操作选中的装备。");
                } else if (optionNames != null) {
                    buffer.append("上下键选择，左软键确认选择，右软键返回。");
                }
            }
            int hintY = y + panelHeight - rowHeight;
            drawHintBox(graphics, buffer.toString(), x + 23, hintY, panelWidth - 46 - textMargin, TextUtil.lineHeight + 2);
            if (optionNames != null) {
                int optW = 4 * UiRenderer.charWidth + 4;
                int optH = optionNames.length * TextUtil.lineHeight + 10;
                // The popup is centred horizontally and within the list area vertically.
                drawOptionList(graphics, (GameCanvas.game.screenWidth - optW) / 2, attrBottom + (listH - optH) / 2, optW, optH);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 进度条
    private static void drawProgressBar(Graphics graphics, int x, int y, int width, int value, int max) {
        // Draws a framed bar of the given width filled to value / max; max must not be 0. The
        // frame sheet has three cells side by side: left cap, middle tile and right cap.
        if (barFrameImage == null) {
            barFrameImage = ResourceCache.loadImageOwned("/battle/xuecao.png", 1);
        }
        int cellW = barFrameImage.getWidth() / 3;
        int height = barFrameImage.getHeight();
        TextUtil.drawImageRegion(graphics, barFrameImage, cellW, height, 0, x, y, Graphics.TOP | Graphics.LEFT, 0);
        TextUtil.drawImageRegion(graphics, barFrameImage, cellW, height, 2, x + width, y, Graphics.TOP | Graphics.RIGHT, 0);
        // Middle tiles cover the width between the caps, rounded up: width 95 with 10 pixel cells
        // gives 75 / 10 = 7 tiles plus one for the remainder, 8 in all.
        byte count = (byte) ((width - (cellW << 1)) / cellW);
        if ((width - (cellW << 1)) % cellW != 0) {
            count++;
        }
        for (byte n = 1; n <= count; n++) {
            TextUtil.drawImageRegion(graphics, barFrameImage, cellW, height, 1, x + cellW * n, y, Graphics.TOP | Graphics.LEFT, 0);
        }
        int fill;
        // Fill length scales the width less 5: width 100, value 30 and max 60 give 95 * 30 / 60 =
        // 47 pixels. The top and bottom highlight lines are drawn only once the fill passes 2
        // pixels.
        if ((fill = (width - 5) * value / max) > 2) {
            graphics.setColor(5434280);
            graphics.drawLine(x + 3, y + 2, x + 1 + fill, y + 2);
            graphics.setColor(828002);
            graphics.drawLine(x + 3, y + 6, x + 1 + fill, y + 6);
        }
        graphics.setColor(5565352);
        graphics.drawLine(x + 2, y + 3, x + 2 + fill, y + 3);
        graphics.setColor(3137169);
        graphics.drawLine(x + 2, y + 4, x + 2 + fill, y + 4);
        graphics.setColor(1622649);
        graphics.drawLine(x + 2, y + 5, x + 2 + fill, y + 5);
    }

    // 上下翻页
    public static void scrollContent(int key) {
        // Moves the detail text by 16 pixels, or one text line when lines are shorter, and only
        // when the content overflows. UP moves toward offset 0 and DOWN toward -(contentHeight -
        // visibleHeight); with content 250 and visible 100, DOWN from -140 stops at -150.
        byte step = 16;
        if (TextUtil.lineHeight < 16) {
            step = (byte) TextUtil.lineHeight;
        }
        if (key == Canvas.UP) {
            if (contentHeight > visibleHeight && (contentOffset += step) > 0) {
                contentOffset = 0;
                return;
            }
        } else if (key == Canvas.DOWN && contentHeight > visibleHeight && (contentOffset -= step) < -(contentHeight - visibleHeight)) {
            contentOffset = -(contentHeight - visibleHeight);
        }
    }

    // "*" / "#" 键切换人物
    public static void switchRole(int key) {
        // The star key steps back and the pound key forward through roles, wrapping at both ends;
        // with a single role the index stays 0.
        if (key == Canvas.KEY_STAR) {
            if (currentRole > 0) {
                currentRole--;
            } else {
                currentRole = (byte) (roles.length - 1);
            }
        } else if (key == Canvas.KEY_POUND) {
            if (currentRole < roles.length - 1) {
                currentRole++;
            } else {
                currentRole = 0;
            }
        }
        // Clears the cached hint so the next frame parses the hint for the new role.
        hintLayout = null;
    }

    // 卷轴标题
    public static short[] drawScrollPaper(Graphics graphics, int x, int y) {
        // Draws the title paper with its bottom centred on (x, y) and a roller on each side, and
        // returns {half width, height} so callers can place arrows beside it. The roller sheet is
        // 2 columns by 3 rows: top caps, repeated middle pieces, bottom caps.
        scrollTitleImage = ResourceCache.loadImageOwned("/sys/tiaozi.png", 0);
        scrollVerticalImage = ResourceCache.loadImageOwned("/sys/juanzhou.png", 0);
        byte titleH = (byte) scrollTitleImage.getHeight();
        short halfW = (short) (scrollTitleImage.getWidth() >> 1);
        byte cellW = (byte) (scrollVerticalImage.getWidth() >> 1);
        byte cellH = (byte) (scrollVerticalImage.getHeight() / 3);
        graphics.drawImage(scrollTitleImage, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        // Middle pieces fill from 6 pixels below the top to 6 pixels above the bottom; the caps
        // are then drawn at those two ends.
        for (int tileY = y - titleH + 6; tileY < y - 6; tileY += cellH) {
            TextUtil.drawImageRegion(graphics, scrollVerticalImage, cellW, cellH, 2, x - halfW, tileY, Graphics.TOP | Graphics.RIGHT, 0);
            TextUtil.drawImageRegion(graphics, scrollVerticalImage, cellW, cellH, 3, x + halfW, tileY, Graphics.TOP | Graphics.LEFT, 0);
        }
        TextUtil.drawImageRegion(graphics, scrollVerticalImage, cellW, cellH, 0, x - halfW, y - titleH + 6, Graphics.BOTTOM | Graphics.RIGHT, 0);
        TextUtil.drawImageRegion(graphics, scrollVerticalImage, cellW, cellH, 1, x + halfW, y - titleH + 6, Graphics.BOTTOM | Graphics.LEFT, 0);
        TextUtil.drawImageRegion(graphics, scrollVerticalImage, cellW, cellH, 4, x - halfW, y - 6, Graphics.TOP | Graphics.RIGHT, 0);
        TextUtil.drawImageRegion(graphics, scrollVerticalImage, cellW, cellH, 5, x + halfW, y - 6, Graphics.TOP | Graphics.LEFT, 0);
        return new short[]{halfW, (short) titleH};
    }

    // 确认主菜单选项
    public final void confirmMenu() {
        // Turns the icon under the cursor into a page: icons 0 to 6 open pages 2, 3, 4, 5, 6, 7
        // and 8, and page 6 also resets the spirit effect. initScreen runs on every call, even
        // when not on page 1.
        if (currentPage == 1) {
            if (menuCursor == 0) {
                currentPage = 2;
            } else if (menuCursor == 1) {
                currentPage = 3;
            } else if (menuCursor == 2) {
                currentPage = 4;
            } else if (menuCursor == 3) {
                currentPage = 5;
            } else if (menuCursor == 5) {
                currentPage = 7;
            } else if (menuCursor == 6) {
                currentPage = 8;
            } else if (menuCursor == 4) {
                currentPage = 6;
                SpiritEffect.reset();
            }
        }
        initScreen();
    }

    // 返回主菜单
    public static void resetMode() {
        // Only the page changes; subState and the loaded lists keep their values.
        currentPage = 1;
    }

    // 下一菜单项
    public final void nextMenuItem() {
        // Wraps from icon 6 to 0 and restarts the rising animation for the newly selected icon.
        if (currentPage == 1) {
            if (menuCursor < 6) {
                menuCursor++;
            } else {
                menuCursor = 0;
            }
            menuLift = 0;
            animDone = false;
        }
    }

    // 上一菜单项
    public final void previousMenuItem() {
        // Wraps from icon 0 to 6, the mirror of nextMenuItem.
        if (currentPage == 1) {
            if (menuCursor > 0) {
                menuCursor--;
            } else {
                menuCursor = 6;
            }
            menuLift = 0;
            animDone = false;
        }
    }

    // 脱下
    public final void unequipItem() {
        // Moves the worn item in equipSlot to the end of that slot's bag, creating the seven-slot
        // bag array if needed, then clears the slot. An empty slot or an item whose itemId is 0 or
        // less is left alone.
        if (roles[currentRole].equipment[equipSlot] != null && roles[currentRole].equipment[equipSlot].itemId > 0) {
            if (GameData.equipBag == null) {
                GameData.equipBag = new Equipment[7][];
            }
            // appendEquip returns the grown array, which replaces the slot's bag.
            GameData.equipBag[equipSlot] = GameData.appendEquip(GameData.equipBag[equipSlot], roles[currentRole].equipment[equipSlot]);
            roles[currentRole].equipment[equipSlot] = null;
            // resetCursor runs before the list rebuild because refreshEquipList reads equipSlot;
            // team stats are synced last.
            resetCursor();
            refreshEquipList();
            GameData.syncTeamStats(new Unit[]{roles[currentRole]});
        }
    }

    // 穿上
    public final boolean isEquippable() {
        // The selected serial is expected to be in this slot's bag. An item passes when its
        // requirement flag is off or the current role meets its requirements.
        short selectedId = equipLists[equipSlot].getSelectedId();
        int bagIndex = -1;
        for (int n = 0; GameData.equipBag != null && GameData.equipBag[equipSlot] != null && n < GameData.equipBag[equipSlot].length; n++) {
            if (GameData.equipBag[equipSlot][n].serial == selectedId) {
                bagIndex = n;
                break;
            }
        }
        boolean equippable = false;
        if (!GameData.equipBag[equipSlot][bagIndex].reqEnabled || GameData.equipBag[equipSlot][bagIndex].meetsRequirements(roles[currentRole])) {
            equippable = true;
        }
        return equippable;
    }

    // 穿上
    public final void swapEquipment() {
        // Puts the selected bag item into equipSlot. The item leaves the bag first and any
        // previous item with a positive itemId is then appended to the end, so bagIndex is still
        // valid at removal. Stats are synced, the list rebuilt and the view returns to subState 3.
        short selectedId = equipLists[equipSlot].getSelectedId();
        int bagIndex = -1;
        for (int n = 0; GameData.equipBag != null && GameData.equipBag[equipSlot] != null && n < GameData.equipBag[equipSlot].length; n++) {
            if (GameData.equipBag[equipSlot][n].serial == selectedId) {
                bagIndex = n;
                break;
            }
        }
        if (clearBindOnEquip) {
            GameData.equipBag[equipSlot][bagIndex].reqEnabled = false;
            clearBindOnEquip = false;
        }
        short oldType = 0;
        Equipment oldEquip = null;
        if (roles[currentRole].equipment[equipSlot] != null) {
            oldType = roles[currentRole].equipment[equipSlot].itemId;
            oldEquip = roles[currentRole].equipment[equipSlot];
        }
        // The fresh Equipment is replaced at once by the bag item.
        roles[currentRole].equipment[equipSlot] = new Equipment();
        roles[currentRole].equipment[equipSlot] = GameData.equipBag[equipSlot][bagIndex];
        // removeEquipAt returns the shortened bag.
        GameData.equipBag[equipSlot] = GameData.removeEquipAt(GameData.equipBag[equipSlot], bagIndex);
        if (oldType > 0) {
            GameData.equipBag[equipSlot] = GameData.appendEquip(GameData.equipBag[equipSlot], oldEquip);
        }
        GameData.syncTeamStats(new Unit[]{roles[currentRole]});
        resetCursor();
        refreshEquipList();
        subState = 3;
    }

    /**
     * Drops the cached suit bar and, once figures exist, maps the slot cursor row to its equipment
     * slot: row 1 gives slot 6.
     */
    public final void resetCursor() {
        nameBar = null;
        if (roleAnimations != null) {
            equipSlot = (byte) slotOffsets[slotCursor][0];
        }
    }

    // 刷新装备列表
    public final void refreshEquipList() {
        // Rebuilds the list for equipSlot from that slot's bag, one row per item known to the
        // equipment table, labelled with its name, a plus and its enhance level, and carrying its
        // serial as the row id. The selection is clamped to the last row, or set to 0 when the
        // list is empty.
        if (equipLists == null) {
            // Eight entries, one per slot index.
            equipLists = new ChoiceList[8];
        }
        if (equipLists[equipSlot] == null) {
            equipLists[equipSlot] = new ChoiceList();
            equipLists[equipSlot].mode = 0;
        } else {
            equipLists[equipSlot].clear();
        }
        equipLists[equipSlot].highlighted = false;
        Image image = null;
        byte iconW = 0;
        byte iconH = 0;
        byte iconOff = 0;
        for (short s = 0; GameData.equipBag != null && GameData.equipBag[equipSlot] != null && s < GameData.equipBag[equipSlot].length; s++) {
            short itemIndex;
            // Items whose id is missing from the equipment table are skipped.
            if ((itemIndex = Equipment.findItemIndex(GameData.equipBag[equipSlot][s].itemId)) >= 0) {
                if (Equipment.iconInfo != null) {
                    byte iconIdx;
                    image = Equipment.getIcon(iconIdx = Equipment.iconInfo[itemIndex][0]);
                    iconW = Equipment.getIconSize(iconIdx)[0];
                    iconH = Equipment.getIconSize(iconIdx)[1];
                    iconOff = (byte) (Equipment.iconInfo[itemIndex][1] - 1);
                }
                int tint = 0;
                // Rows the current role cannot equip get a non-zero tint; others keep tint 0.
                if (!GameData.equipBag[equipSlot][s].canEquip(roles[currentRole])) {
                    tint = 11184810;
                }
                equipLists[equipSlot].addItem(new StringBuffer().append(Equipment.itemNames[itemIndex]).append("+").append(GameData.equipBag[equipSlot][s].enhanceLevel).toString(), image,
                        iconW, iconH, iconOff, GameData.equipBag[equipSlot][s].serial, 1, tint);
            }
        }
        if (equipLists[equipSlot].size() > 0 && equipLists[equipSlot].selectedIndex >= 0) {
            if (equipLists[equipSlot].selectedIndex >= equipLists[equipSlot].size()) {
                equipLists[equipSlot].selectedIndex = (byte) (equipLists[equipSlot].size() - 1);
            }
        } else {
            equipLists[equipSlot].selectedIndex = 0;
        }
    }

    // 刷新物品列表
    public final void refreshItemList() {
        // Builds the item grid from bag entries whose type is not 4, then pads it with empty cells
        // (id 0) up to chitHeightBase and locked cells (id -1) up to chitMaxHeight. With base 20,
        // maximum 30 and 12 items that is 8 empty and 10 locked cells, 30 in all.
        GameData.loadItemTables();
        if (itemList == null) {
            itemList = new ChoiceList();
            itemList.mode = 1;
        } else {
            itemList.clear();
        }
        Image image = null;
        byte iconW = 0;
        byte iconH = 0;
        byte iconOff = 0;
        for (short s = 0; GameData.itemBag != null && s < GameData.itemBag.length; s++) {
            short itemIdx;
            // Bag rows are {item id, count}; unknown ids and type 4 items are skipped.
            if ((itemIdx = GameData.indexOfItem(GameData.itemBag[s][0])) >= 0 && GameData.itemTypes[itemIdx] != 4) {
                if (GameData.itemIconInfo != null) {
                    byte iconIdx;
                    image = Equipment.getIcon(iconIdx = GameData.itemIconInfo[itemIdx][0]);
                    iconW = Equipment.getIconSize(iconIdx)[0];
                    iconH = Equipment.getIconSize(iconIdx)[1];
                    iconOff = (byte) (GameData.itemIconInfo[itemIdx][1] - 1);
                }
                itemList.addItem(GameData.itemNameList[itemIdx], image, iconW, iconH, iconOff, GameData.itemBag[s][0], GameData.itemBag[s][1], 0);
            }
        }
        int emptyCount;
        if ((emptyCount = GameData.chitHeightBase - itemList.size()) > 0) {
            for (short s = 0; s < emptyCount; s++) {
                itemList.addItem("", null, 0, 0, 0, 0, 0, 0);
            }
        }
        // When items exceed the base, only the cells from the item count up to the maximum are
        // locked: 25 items with maximum 30 leave 5.
        int lockedCount = GameData.chitMaxHeight - GameData.chitHeightBase;
        if (emptyCount < 0) {
            lockedCount = GameData.chitMaxHeight - itemList.size();
        }
        if (lockedCount > 0) {
            for (short s = 0; s < lockedCount; s++) {
                itemList.addItem("", null, 0, 0, 0, -1, 0, 0);
            }
        }
        // listCursor is clamped to the last row and becomes the selection.
        if (itemList.size() > 0) {
            itemList.gridMode = true;
            itemList.selectedIndex = 0;
            if (listCursor >= itemList.size()) {
                listCursor = (short) (itemList.size() - 1);
            } else {
                itemList.selectedIndex = listCursor;
            }
            itemList.selectedIndex = listCursor;
        }
    }

    // 刷新特殊物品列表
    private void refreshSpecialList() {
        // Same as refreshItemList but keeps only type 4 entries and adds no empty or locked cells.
        GameData.loadItemTables();
        if (specialList == null) {
            specialList = new ChoiceList();
            specialList.mode = 1;
        } else {
            specialList.clear();
        }
        Image image = null;
        byte iconW = 0;
        byte iconH = 0;
        byte iconOff = 0;
        for (short s = 0; GameData.itemBag != null && s < GameData.itemBag.length; s++) {
            short itemIdx;
            if ((itemIdx = GameData.indexOfItem(GameData.itemBag[s][0])) >= 0 && GameData.itemTypes[itemIdx] == 4) {
                if (GameData.itemIconInfo != null) {
                    byte iconIdx;
                    image = Equipment.getIcon(iconIdx = GameData.itemIconInfo[itemIdx][0]);
                    iconW = Equipment.getIconSize(iconIdx)[0];
                    iconH = Equipment.getIconSize(iconIdx)[1];
                    iconOff = (byte) (GameData.itemIconInfo[itemIdx][1] - 1);
                }
                specialList.addItem(GameData.itemNameList[itemIdx], image, iconW, iconH, iconOff, GameData.itemBag[s][0], GameData.itemBag[s][1], 0);
            }
        }
        if (specialList.size() > 0) {
            specialList.gridMode = true;
            specialList.selectedIndex = 0;
            if (listCursor >= specialList.size()) {
                listCursor = (short) (specialList.size() - 1);
            } else {
                specialList.selectedIndex = listCursor;
            }
            specialList.selectedIndex = listCursor;
        }
    }

    // 刷新技能列表
    public final void refreshSkillList() {
        // Lists the current role's skills found in the skill table, with skillId as the row id and
        // the level as its count; unknown skill ids are skipped.
        if (skillList == null) {
            skillList = new ChoiceList();
            skillList.mode = 1;
        } else {
            skillList.clear();
        }
        Image image = null;
        byte iconW = 0;
        byte iconH = 0;
        byte iconOff = 0;
        for (short s = 0; roles[currentRole].skills != null && s < roles[currentRole].skills.length; s++) {
            short skillIdx;
            if ((skillIdx = Skill.findIndex(roles[currentRole].skills[s].skillId)) >= 0) {
                byte iconIdx;
                image = Equipment.getIcon(iconIdx = Skill.iconInfo[skillIdx][0]);
                iconW = Equipment.getIconSize(iconIdx)[0];
                iconH = Equipment.getIconSize(iconIdx)[1];
                iconOff = (byte) (Skill.iconInfo[skillIdx][1] - 1);
                skillList.addItem(Skill.names[skillIdx], image, iconW, iconH, iconOff, roles[currentRole].skills[s].skillId, roles[currentRole].skills[s].level, 0);
            }
        }
        if (skillList.size() > 0) {
            skillList.selectedIndex = 0;
        }
    }

    // 加载帮助文本
    public final void loadHelpText() {
        if (helpKeys == null || helpValues == null) {
            // Loads once: rows between help: and end in /bin/help.txt, split on tabs, give a title
            // in column 0 and its text in column 1, appended in file order so the two arrays stay
            // aligned.
            String[][] rows = TextUtil.parseTable(TextUtil.loadTextFile("/bin/help.txt"), "help:", "end", null, "\t");
            for (int i = 0; rows != null && i < rows.length; i++) {
                helpKeys = TextUtil.appendString(helpKeys, rows[i][0]);
                helpValues = TextUtil.appendString(helpValues, rows[i][1]);
            }
        }
    }

    // 操作选项弹窗
    private static void drawOptionList(Graphics graphics, int x, int y, int w, int h) {
        // Draws the optionNames popup as a bordered panel with one centred line per entry,
        // outlining the row at selectedLine; nothing when no popup is open.
        if (optionNames != null) {
            drawBorderPanel(graphics, x, y, w, h, 14580518, -1);
            int textTop = y + 5;
            for (byte idx = 0; idx < optionNames.length; idx++) {
                if (idx == selectedLine) {
                    TextUtil.drawOutlinedText(graphics, optionNames[idx], x + w / 2, textTop + TextUtil.lineHeight * idx, 16769628, 15626775, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.setColor(0);
                    graphics.drawString(optionNames[idx], x + w / 2, textTop + TextUtil.lineHeight * idx, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }

    // 重置选择项信息
    public static void resetOptions() {
        // Closes the popup and returns its cursor to the first row.
        selectedLine = 0;
        optionNames = null;
    }

    /**
     * Forwards to drawOptionMenuFull with top-centred alignment and both expand and scrollbar set.
     */
    public static void drawOptionMenu(Graphics graphics, String[] options, int x, int y, int w, int h, int rowW, int offsetY, int lineSpacing, int align) {
        drawOptionMenuFull(graphics, options, x, y, w, h, rowW, offsetY, lineSpacing, Graphics.TOP | Graphics.HCENTER, true, true);
    }

    // 选项列表滚动绘制
    public static void drawOptionMenuFull(Graphics graphics, String[] options, int x, int y, int w, int h, int rowW, int offsetY, int lineSpacing, int align,
            boolean expand, boolean scrollbar) {
        // Draws a scrolling list of options inside a box of height h, reading and updating the
        // static optionIndex and optionScroll; null options draw nothing.
        if (options != null) {
            optionCount = (byte) options.length;
            // Rows that fit after the top and bottom offsets.
            optionVisible = (h - offsetY * 2) / lineSpacing;
            // Expansion caps the rows at the option count and centres them: height 120, spacing 30
            // and 3 options give 3 rows and 15 extra pixels at the top.
            if (expand) {
                if (optionVisible > optionCount) {
                    optionVisible = optionCount;
                }
                short extra;
                if ((extra = (short) ((h - optionVisible * lineSpacing - offsetY * 2) / 2)) > 0) {
                    offsetY += extra;
                }
            }
            // Keeps the highlighted row inside the scroll window.
            if (optionIndex < optionScroll) {
                optionScroll = optionIndex;
            }
            if (optionIndex > optionScroll + optionVisible - 1) {
                optionScroll = optionIndex - optionVisible + 1;
            }
            int textX = x;
            int textW = rowW;
            // Left-aligned text is indented 10 pixels; centred text is placed at the box centre.
            if ((align & Graphics.LEFT) == Graphics.LEFT) {
                textX += 10;
                textW -= 10;
            } else if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
                textX = x + w / 2;
            }
            for (int row = optionScroll; row < optionCount && row < optionScroll + optionVisible; row++) {
                if ((align & Graphics.LEFT) == Graphics.LEFT) {
                    // The highlighted left-aligned row gets a highlight bar, and text wider than
                    // the row scrolls within a clip that is reset afterwards.
                    if (optionIndex == row) {
                        ChoiceList.drawHighlight(graphics, x + w / 2 - rowW / 2, y + offsetY + (row - optionScroll) * lineSpacing, TextUtil.lineHeight, (byte) 0, Graphics.VCENTER | Graphics.LEFT);
                        if (TextUtil.font.stringWidth(options[row]) > textW) {
                            graphics.setClip(textX, y + offsetY + (row - optionScroll) * lineSpacing, textW, TextUtil.lineHeight);
                            UiRenderer.drawScrollingText(graphics, options[row], textX, y + offsetY + (row - optionScroll) * lineSpacing, textW, TextUtil.lineHeight, 2, 1, 16769628,
                                    15626775);
                        } else {
                            TextUtil.drawOutlinedText(graphics, options[row], textX, y + offsetY + (row - optionScroll) * lineSpacing, 16769628, 15626775, align);
                        }
                        if (TextUtil.font.stringWidth(options[row]) > textW) {
                            graphics.setClip(0, 0, GameCanvas.game.screenWidth, GameCanvas.game.screenHeight);
                        }
                    } else {
                        graphics.setColor(16777215);
                        // Unselected long rows are clipped to the row width instead of scrolling.
                        if (TextUtil.font.stringWidth(options[row]) > textW) {
                            graphics.setClip(textX, y + offsetY + (row - optionScroll) * lineSpacing, textW, TextUtil.lineHeight);
                        }
                        graphics.drawString(options[row], textX, y + offsetY + (row - optionScroll) * lineSpacing, align);
                        if (TextUtil.font.stringWidth(options[row]) > textW) {
                            graphics.setClip(0, 0, GameCanvas.game.screenWidth, GameCanvas.game.screenHeight);
                        }
                    }
                } else if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
                    // The highlighted centred row gets a cursor marker 10 pixels inside the row
                    // start.
                    if (optionIndex == row) {
                        ChoiceList.drawCursor(graphics, x + w / 2 - rowW / 2 + 10, y + offsetY + (row - optionScroll) * lineSpacing, TextUtil.lineHeight, (byte) 0);
                        TextUtil.drawOutlinedText(graphics, options[row], textX, y + offsetY + (row - optionScroll) * lineSpacing, 16769628, 15626775, align);
                    } else {
                        graphics.setColor(16777215);
                        graphics.drawString(options[row], textX, y + offsetY + (row - optionScroll) * lineSpacing, align);
                    }
                }
            }
            // The slider shows when options exceed the visible rows: 8 options, 4 visible and
            // scroll 2 give a 50 percent thumb at 50 percent.
            if (optionCount > optionVisible) {
                UiRenderer.drawSlider(graphics, x + w, y, h, ChoiceList.trackColor, ChoiceList.thumbColor, optionVisible * 100 / optionCount, optionScroll * 100 / (optionCount - optionVisible), 3);
            }
        }
    }

    // 重置选项滚动状态
    public static void resetOptionState() {
        // Clears the scroll state so the next list drawn starts at its first row.
        optionIndex = 0;
        optionScroll = 0;
        optionVisible = 0;
        optionCount = 0;
    }

    // 边框绘制
    public static void drawBorderPanel(Graphics graphics, int x, int y, int w, int h, int color, int alpha) {
        // Fills the box translucently inside a one pixel border, draws two outlines, then the four
        // quarters of the corner sheet at the corners. The first call loads the corner sheet and
        // returns before drawing corners.
        UiRenderer.fillTranslucentRect(graphics, x + 1, y + 1, w - 2, h - 2, color, -1, alpha);
        graphics.setColor(4268055);
        graphics.drawRoundRect(x, y, w - 1, h - 1, 1, 1);
        graphics.setColor(16103561);
        graphics.drawRect(x + 1, y + 1, w - 2 - 1, h - 2 - 1);
        if (cornerImage == null) {
            cornerImage = ResourceCache.loadImageOwned("/sys/sijiao.png", 0);
            return;
        }
        TextUtil.drawImageRegion(graphics, cornerImage, cornerImage.getWidth() >> 1, cornerImage.getHeight() >> 1, 0, x, y, Graphics.TOP | Graphics.LEFT, 0);
        TextUtil.drawImageRegion(graphics, cornerImage, cornerImage.getWidth() >> 1, cornerImage.getHeight() >> 1, 1, x + w, y, Graphics.TOP | Graphics.RIGHT, 0);
        TextUtil.drawImageRegion(graphics, cornerImage, cornerImage.getWidth() >> 1, cornerImage.getHeight() >> 1, 2, x, y + h, Graphics.BOTTOM | Graphics.LEFT, 0);
        TextUtil.drawImageRegion(graphics, cornerImage, cornerImage.getWidth() >> 1, cornerImage.getHeight() >> 1, 3, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT, 0);
    }

    // 刷新圣魂列表
    private void refreshSpiritList() {
        // One row per battle event, carrying its id; the selection goes to the first row.
        if (spiritList == null) {
            spiritList = new ChoiceList();
            spiritList.mode = 0;
            // wrapAround lets the cursor run from the last spirit to the first.
            spiritList.wrapAround = true;
        } else {
            spiritList.clear();
        }
        for (byte idx = 0; GameData.battleEvents != null && idx < GameData.battleEvents.length; idx++) {
            spiritList.addItemWithFlag(GameData.battleEvents[idx].name, null, 0, 0, 0, GameData.battleEvents[idx].id, 0, 0, (byte) 0);
        }
        if (spiritList.size() > 0) {
            spiritList.selectedIndex = 0;
        }
    }

    // 圣魂界面
    private void drawSpiritDetail(Graphics graphics, int x, int y) {
        // Spirit page: the spirit list with the selected spirit's picture, then a paper with
        // either how an unowned spirit is obtained or the level and owner of an owned one, then
        // its description. spiritText and spiritImage belong to the spirit they were built for, so
        // they must be cleared and reloaded when the selection changes.
        StringBuffer buffer = new StringBuffer();
        int innerLeft = x + 13;
        short headerBottom = drawHeader(graphics, null, rowHeight, x, y);
        if (GameData.battleEvents != null && arrowSmallImage != null) {
            short listY = (short) (headerBottom + arrowSmallImage.getHeight() / 2);
            short listW = (short) (GameCanvas.game.screenWidth / 2 - 4 - innerLeft);
            short listX = (short) ((GameCanvas.game.screenWidth - listW) / 2);
            short listH = 60;
            // With a picture the list moves to the right half and takes the picture's height;
            // without one it is centred over a plain 60 pixel fill.
            if (spiritImage != null) {
                graphics.drawImage(spiritImage, innerLeft + 4, listY, Graphics.TOP | Graphics.LEFT);
                listX = (short) (GameCanvas.game.screenWidth / 2 + 4);
                listH = (short) spiritImage.getHeight();
            } else {
                graphics.setColor(14580518);
                graphics.fillRect(listX, listY, listW, 60);
            }
            // From here on headerBottom marks the bottom of the list, which places the popup.
            headerBottom = (short) (listY + listH + 4);
            if (spiritList != null) {
                spiritList.setItemSize(listW, TextUtil.lineHeight);
                spiritList.setBounds(listX, listY, listW, listH);
                spiritList.paint(graphics);
            }
            TextUtil.drawImageRegion(graphics, arrowSmallImage, arrowSmallImage.getWidth(), arrowSmallImage.getHeight() >> 1, 0, listX + listW / 2, listY + GameCanvas.game.bounceOffset, Graphics.BOTTOM | Graphics.HCENTER, 0);
            TextUtil.drawImageRegion(graphics, arrowSmallImage, arrowSmallImage.getWidth(), arrowSmallImage.getHeight() >> 1, 1, listX + listW / 2, listY + listH - GameCanvas.game.bounceOffset, Graphics.TOP | Graphics.HCENTER, 0);
            // An owned spirit with an owner id above 0 glows; an unowned one is covered by the
            // lock image.
            if (spiritImage != null) {
                if (GameData.battleEvents[spiritList.selectedIndex].owned) {
                    if (GameData.battleEvents[spiritList.selectedIndex].ownerId > 0) {
                        SpiritEffect.drawGlow(graphics, innerLeft + 4, listY, spiritImage.getWidth() - 4, spiritImage.getHeight() - 4, 10, 0, 0);
                    }
                } else if (spiritLockImage != null) {
                    graphics.drawImage(spiritLockImage, innerLeft + 4 + 3, listY + 3, Graphics.TOP | Graphics.LEFT);
                }
            }
            short boxX = (short) innerLeft;
            short boxY = (short) (listY + listH + arrowSmallImage.getHeight() / 2);
            short boxW = (short) (GameCanvas.game.screenWidth - boxX * 2);
            short lineH = TextUtil.lineHeight;
            short[] box = drawPaperPanel(graphics, boxX, boxY, boxW, (short) (y + panelHeight - boxY - rowHeight - 4), true, true, true);
            String source = "";
            // Unowned spirits show their source; owned ones show level and owner.
            if (!GameData.battleEvents[spiritList.selectedIndex].owned) {
                if (GameData.battleEvents[spiritList.selectedIndex].sourceInfo != null) {
                    short sourceType;
                    // sourceInfo[0] chooses the source text: 3, 4 and 5 each have their own, any
                    // other value gives the purchase text. For 4 a positive owner id in the second
                    // value names that role, otherwise the story text is used.
                    if ((sourceType = GameData.battleEvents[spiritList.selectedIndex].sourceInfo[0]) == 3) {
                        source = "宝箱获取";
                    } else if (sourceType == 4) {
                        short ownerId = 0;
                        if (GameData.battleEvents[spiritList.selectedIndex].sourceInfo.length >= 2) {
                            ownerId = GameData.battleEvents[spiritList.selectedIndex].sourceInfo[1];
                        }
                        if (ownerId > 0) {
                            short roleIndex;
                            if ((roleIndex = GameData.indexOfRole(ownerId)) >= 0) {
                                source = new StringBuffer().append(GameData.roleNames[roleIndex]).append(" 拥有").toString();
                            }
                        } else {
                            source = "剧情获取";
                        }
                    } else if (sourceType == 5) {
                        source = "神秘礼物";
                    } else {
                        source = "直接购买";
                    }
                }
                // Built once for the first spirit drawn.
                if (spiritText == null) {
                    spiritText = new RichTextLayout();
                    spiritText.setPosition(box[0], box[1] + 2);
                    spiritText.setSize(GameCanvas.game.screenWidth - 2 * spiritText.x, TextUtil.lineHeight);
                    spiritText.addColoredText(source, 1583823, 16777215);
                    spiritText.finishLayout();
                }
                buffer.append("按左软键获取该圣魂，右软键返回");
            } else {
                byte level = GameData.battleEvents[spiritList.selectedIndex].level;
                short roleIndex = GameData.indexOfRole(GameData.battleEvents[spiritList.selectedIndex].ownerId);
                String ownerName = null;
                if (roleIndex >= 0) {
                    ownerName = GameData.roleNames[roleIndex];
                }
                String ownerText;
                // Hints differ for a spirit with an owner, and for an unowned one before and
                // during role picking.
                if (ownerName != null) {
                    ownerText = ownerName;
                    buffer.append("按左软键卸下该圣魂，右软键返回");
                } else {
                    ownerText = "无";
                    if (optionNames == null) {
                        buffer.append("左软键开始选择人物");
                    } else {
                        buffer.append("上下键选择人物，左软键给人物附上该圣魂");
                    }
                    buffer.append("右软键返回");
                }
                // Owned line: level label, level digits, spacing, owner label and owner name,
                // built once.
                if (levelLabelImage != null && UiRenderer.digitImage5 != null && ownerLabelImage != null && spiritText == null) {
                    spiritText = new RichTextLayout();
                    spiritText.setPosition(box[0], box[1] + 2);
                    spiritText.setSize(GameCanvas.game.screenWidth - 2 * spiritText.x, TextUtil.lineHeight);
                    spiritText.addImage(levelLabelImage);
                    Task.addNumberImages(spiritText, UiRenderer.digitImage5, UiRenderer.digit5Width, UiRenderer.digit5Height, level);
                    spiritText.addText("   ", 65535);
                    spiritText.addImage(ownerLabelImage);
                    spiritText.addText(ownerText, Badge.textColors[0]);
                    spiritText.finishLayout();
                }
            }
            spiritText.paintScrolling(graphics, 0, 2);
            // The description starts one line plus 4 pixels below the paper top, with 4 pixels of
            // side margin.
            short detailY = (short) (box[1] + lineH + 4);
            if (textBoxes == null) {
                textBoxes = new RichTextLayout[2];
            }
            short detailH = (short) (box[3] - lineH - 8);
            GameData.battleEvents[spiritList.selectedIndex].drawDescription(graphics, box[0] + 4, detailY, box[2] - 8, detailH, textBoxes);
            UiRenderer.drawYesNoButtons(graphics, (byte) 3, x + 7, y + panelHeight - 7, x + panelWidth - 7, y + panelHeight - 7);
        }
        if (optionNames != null) {
            short optW = (short) (4 * UiRenderer.charWidth + 4);
            short optH = (short) (optionNames.length * TextUtil.lineHeight + 10);
            // Popup centred between the list bottom and the hint strip.
            drawOptionList(graphics, (short) (GameCanvas.game.screenWidth - optW >> 1), (short) (headerBottom + (GameCanvas.game.screenHeight - headerBottom - rowHeight - optH >> 1)), optW, optH);
        }
        int hintX = x + 23;
        int hintY = y + panelHeight - rowHeight;
        drawHintBox(graphics, buffer.toString(), hintX, hintY, GameCanvas.game.screenWidth - hintX * 2 - textMargin, TextUtil.lineHeight + 2);
    }

    // 天赋界面图片
    public final void loadTalentImages() {
        // The locked marker loads once; the icon sheet is named from the current role's roleId and
        // is fetched on every call so it follows role switches.
        if (lockedTalentImage == null) {
            lockedTalentImage = ResourceCache.loadImageOwned("/sys/diantou1.png", 1);
        }
        talentIconImage = ResourceCache.loadImageOwned("/sys/Genius" + roles[currentRole].roleId + ".jpg", 1);
    }

    // 圣魂界面图片
    public final void loadSpiritImages() {
        // With noCacheUsed the resource cache is emptied first. The picture follows the selected
        // spirit, so this must run again after the selection moves.
        if (GameConfig.noCacheUsed) {
            ResourceCache.clearAll();
        }
        if (spiritLockImage == null) {
            spiritLockImage = ResourceCache.loadImageOwned("/sys/diantou.png", 0);
        }
        spiritImage = ResourceCache.loadImageOwned(GameData.battleEvents[spiritList.selectedIndex].imagePath, 0);
    }

    // 刷新装备包裹列表
    public final void refreshBattleList() {
        // Lists every bag item of every slot in one grid, skipping ids missing from the equipment
        // table, then pads with empty cells up to chitWidthBase and locked cells up to
        // chitMaxWidth in the same way as refreshItemList.
        Equipment.loadData();
        if (equipBagList == null) {
            equipBagList = new ChoiceList();
            equipBagList.mode = 0;
        } else {
            equipBagList.clear();
        }
        for (short s = 0; GameData.equipBag != null && s < GameData.equipBag.length; s++) {
            for (short s1 = 0; GameData.equipBag[s] != null && s1 < GameData.equipBag[s].length; s1++) {
                short itemIndex;
                // Without the icon table no equipment row is added, only padding cells.
                if ((itemIndex = Equipment.findItemIndex(GameData.equipBag[s][s1].itemId)) >= 0 && Equipment.iconInfo != null) {
                    byte iconIdx;
                    Image image = Equipment.getIcon(iconIdx = Equipment.iconInfo[itemIndex][0]);
                    byte iconW = Equipment.getIconSize(iconIdx)[0];
                    byte iconH = Equipment.getIconSize(iconIdx)[1];
                    byte iconOff = (byte) (Equipment.iconInfo[itemIndex][1] - 1);
                    equipBagList.addItem(new StringBuffer().append(Equipment.itemNames[itemIndex]).append("+").append(GameData.equipBag[s][s1].enhanceLevel).toString(), image,
                            iconW, iconH, iconOff, GameData.equipBag[s][s1].serial, 1, 0);
                }
            }
        }
        int emptyCount;
        if ((emptyCount = GameData.chitWidthBase - equipBagList.size()) > 0) {
            for (short s = 0; s < emptyCount; s++) {
                equipBagList.addItem("", null, 0, 0, 0, 0, 0, 0);
            }
        }
        int lockedCount = GameData.chitMaxWidth - GameData.chitWidthBase;
        if (emptyCount < 0) {
            lockedCount = GameData.chitMaxWidth - equipBagList.size();
        }
        if (lockedCount > 0) {
            for (short s = 0; s < lockedCount; s++) {
                equipBagList.addItem("", null, 0, 0, 0, -1, 0, 0);
            }
        }
        if (equipBagList.size() > 0) {
            equipBagList.gridMode = true;
            equipBagList.selectedIndex = 0;
            if (listCursor >= equipBagList.size()) {
                listCursor = (short) (equipBagList.size() - 1);
            } else {
                equipBagList.selectedIndex = listCursor;
            }
            equipBagList.selectedIndex = listCursor;
        }
    }

    /**
     * Checks the selected bag item against the first picked role; false when no known equipment is
     * selected.
     */
    public final boolean canEquipFromList() {
        Equipment equip;
        if (equipBagList != null && (equip = GameData.findEquipById(equipBagList.getSelectedId())) != null) {
            return equip.canEquip(roles[selectedRoles[0]]);
        }
        return false;
    }

    // 从包裹穿戴
    public final void equipFromList() {
        // Equips the selected bag item on the first picked role in the slot given by its one-based
        // getSlot. A previous item with a positive itemId takes the new item's place in the bag,
        // keeping bag order; otherwise the entry is removed. Stats are then synced and the bag
        // grid rebuilt.
        if (equipBagList != null) {
            short selectedId;
            Equipment equip = GameData.findEquipById(selectedId = equipBagList.getSelectedId());
            byte slot = -1;
            if (equip != null) {
                slot = (byte) (equip.getSlot() - 1);
            }
            if (slot >= 0) {
                int bagIndex = -1;
                for (int n = 0; GameData.equipBag != null && GameData.equipBag[slot] != null && n < GameData.equipBag[slot].length; n++) {
                    if (GameData.equipBag[slot][n].serial == selectedId) {
                        bagIndex = n;
                        break;
                    }
                }
                if (clearBindOnEquip) {
                    GameData.equipBag[slot][bagIndex].reqEnabled = false;
                    clearBindOnEquip = false;
                }
                short oldType = 0;
                Equipment oldEquip = null;
                if (roles[selectedRoles[0]].equipment[slot] != null) {
                    oldType = roles[selectedRoles[0]].equipment[slot].itemId;
                    oldEquip = roles[selectedRoles[0]].equipment[slot];
                }
                roles[selectedRoles[0]].equipment[slot] = GameData.equipBag[slot][bagIndex];
                if (oldType > 0) {
                    GameData.equipBag[slot][bagIndex] = oldEquip;
                } else {
                    GameData.equipBag[slot] = GameData.removeEquipAt(GameData.equipBag[slot], bagIndex);
                }
                GameData.syncTeamStats(new Unit[]{roles[selectedRoles[0]]});
                refreshBattleList();
            }
        }
    }

    // 关闭选人界面
    public final void closeSubMenu() {
        // Leaves the role chooser: 13 returns to the item list and 12 to the equipment list, or to
        // category picking when that list is empty; 12 also drops the cached detail and suit
        // layouts. selectedRoles must be non-null, since its first entry is stored before it is
        // cleared.
        if (subState == 13) {
            if (itemList != null && itemList.size() > 0) {
                subState = 9;
            } else {
                subState = 7;
            }
        } else if (subState == 12) {
            if (equipBagList != null && equipBagList.size() > 0) {
                subState = 8;
            } else {
                subState = 7;
            }
            textBoxes = null;
            nameBar = null;
        }
        lastSelectedRole = selectedRoles[0];
        selectedRoles = null;
        selectedRoleCursor = 0;
    }

    // 刷新材料列表
    public final void refreshGoodsList() {
        // Material grid built like refreshItemList, padded with empty cells up to chitPadding and
        // locked cells up to chitMaxSize.
        GameData.loadMatTables();
        if (materialList == null) {
            materialList = new ChoiceList();
            materialList.mode = 1;
        } else {
            materialList.clear();
        }
        for (short s = 0; GameData.stuffBag != null && s < GameData.stuffBag.length; s++) {
            short matIndex;
            // Stuff rows are {material id, count}; unknown ids are skipped.
            if ((matIndex = GameData.indexOfMat(GameData.stuffBag[s][0])) >= 0) {
                byte iconIdx;
                Image image = Equipment.getIcon(iconIdx = GameData.matIconInfo[matIndex][0]);
                byte iconW = Equipment.getIconSize(iconIdx)[0];
                byte iconH = Equipment.getIconSize(iconIdx)[1];
                byte iconOff = (byte) (GameData.matIconInfo[matIndex][1] - 1);
                materialList.addItem(GameData.matNames[matIndex], image, iconW, iconH, iconOff, GameData.stuffBag[s][0], GameData.stuffBag[s][1], 0);
            }
        }
        int emptyCount;
        if ((emptyCount = GameData.chitPadding - materialList.size()) > 0) {
            for (short s = 0; s < emptyCount; s++) {
                materialList.addItem("", null, 0, 0, 0, 0, 0, 0);
            }
        }
        int lockedCount = GameData.chitMaxSize - GameData.chitPadding;
        if (emptyCount < 0) {
            lockedCount = GameData.chitMaxSize - materialList.size();
        }
        if (lockedCount > 0) {
            for (short s = 0; s < lockedCount; s++) {
                materialList.addItem("", null, 0, 0, 0, -1, 0, 0);
            }
        }
        if (materialList.size() > 0) {
            materialList.gridMode = true;
            materialList.selectedIndex = 0;
            if (listCursor >= materialList.size()) {
                listCursor = (short) (materialList.size() - 1);
            } else {
                materialList.selectedIndex = listCursor;
            }
            materialList.selectedIndex = listCursor;
        }
    }

    // 获取已选角色
    public final Unit[] getSelectedRoles() {
        // Returns the picked roles in pick order, or null when none are picked.
        Unit[] picked = null;
        Vector vector = new Vector();
        for (int i = 0; selectedRoles != null && i < selectedRoles.length; i++) {
            vector.addElement(roles[selectedRoles[i]]);
        }
        if (vector.size() > 0) {
            picked = new Unit[vector.size()];
            vector.copyInto(picked);
        }
        return picked;
    }

    // 刷新任务列表
    public final void refreshTaskList() {
        // Keeps tasks in state 1 or 2 whose kind equals taskCategory + 1; with none, tasks and
        // taskList stay null, which render shows as an empty task list.
        taskList = null;
        tasks = null;
        for (short s = 0; GameData.tasks != null && s < GameData.tasks.length; s++) {
            if ((GameData.tasks[s].state == 1 || GameData.tasks[s].state == 2) && GameData.tasks[s].kind == taskCategory + 1) {
                tasks = Task.addTask(tasks, GameData.tasks[s]);
            }
        }
        if (tasks != null) {
            taskList = new ChoiceList();
            taskList.mode = 0;
            Image image = null;
            byte iconW = 0;
            byte iconH = 0;
            int iconFrame = 0;
            for (short s = 0; s < tasks.length; s++) {
                int tint = 0;
                // With the icon loaded, finishable tasks use icon frame 0 and a non-zero tint,
                // others frame 1 and tint 0.
                if (taskIconImage != null) {
                    image = taskIconImage;
                    iconW = (byte) taskIconImage.getWidth();
                    iconH = (byte) (taskIconImage.getHeight() / 2);
                    iconFrame = 1;
                    if (tasks[s].canFinish()) {
                        iconFrame = 0;
                        tint = 1625472;
                    }
                }
                taskList.addItemWithFlag(tasks[s].name, image, iconW, iconH, iconFrame, tasks[s].taskId, 0, tint, (byte) 0);
            }
            if (taskList.size() > 0) {
                taskList.selectedIndex = 0;
            }
        }
    }

    // 分隔线
    public static void drawDivider(Graphics graphics, int x, int y, int w) {
        // Draws two one-pixel lines, a darker one above a lighter one, each graded in segments of
        // 4, 8 and 16 pixels from both ends toward a plain middle from x + 28 to x + w - 28;
        // widths under 56 make the end segments overlap.
        graphics.setColor(13079646);
        graphics.drawLine(x, y, x + 4, y);
        graphics.drawLine(x + w - 4, y, x + w, y);
        graphics.setColor(11765332);
        graphics.drawLine(x + 4, y, x + 4 + 8, y);
        graphics.drawLine(x + w - 4 - 8, y, x + w - 4, y);
        graphics.setColor(10318150);
        graphics.drawLine(x + 4 + 8, y, x + 4 + 8 + 16, y);
        graphics.drawLine(x + w - 4 - 8 - 16, y, x + w - 4 - 8, y);
        graphics.setColor(7363636);
        graphics.drawLine(x + 4 + 8 + 16, y, x + w - 28, y);
        y++;
        graphics.setColor(14988157);
        graphics.drawLine(x, y, x + 4, y);
        graphics.drawLine(x + w - 4, y, x + w, y);
        graphics.setColor(15518115);
        graphics.drawLine(x + 4, y, x + 4 + 8, y);
        graphics.drawLine(x + w - 4 - 8, y, x + w - 4, y);
        graphics.setColor(15783093);
        graphics.drawLine(x + 4 + 8, y, x + 4 + 8 + 16, y);
        graphics.drawLine(x + w - 4 - 8 - 16, y, x + w - 4 - 8, y);
        graphics.setColor(15784626);
        graphics.drawLine(x + 4 + 8 + 16, y, x + w - 28, y);
    }

    // 天赋界面
    private void drawTalentPage(Graphics graphics, Unit role, int x, int y) {
        // Talent page: a grid of 32 pixel icons laid out by Bone and joined by connector lines,
        // with levels or lock marks, the cursor, a detail box in subState 25 and a hint. Roles
        // without talents draw nothing.
        if (role.talents == null) {
            return;
        }
        int innerLeft = x + 13;
        short headerBottom = drawHeader(graphics, role, rowHeight, x, y);
        int gridBottom = y + panelHeight - rowHeight;
        if (talentPointImage != null) {
            // The talent points row sits above the hint strip, and the grid ends above it.
            gridBottom -= 6 + talentPointImage.getHeight();
            graphics.drawImage(talentPointImage, innerLeft + 6 + 3, gridBottom, Graphics.TOP | Graphics.LEFT);
            int pointsY = gridBottom + (talentPointImage.getHeight() - UiRenderer.digit3Height) / 2;
            // Talent points are read from stats[27] of the current role.
            TextUtil.drawNumber(graphics, roles[currentRole].stats[27], innerLeft + 12 + talentPointImage.getWidth(), pointsY, UiRenderer.digitImage3, UiRenderer.digit3Width, UiRenderer.digit3Height, Graphics.TOP | Graphics.LEFT);
        }
        if (!GameCanvas.game.dialogOpen) {
            UiRenderer.drawYesNoButtons(graphics, (byte) 3, x + 7, y + panelHeight - 7, x + panelWidth - 7, y + panelHeight - 7);
            drawPageArrows(graphics, x + 25, x + panelWidth - 25, y + panelHeight / 4);
        }
        // The first frame only computes the cell positions and returns; drawing starts on the next
        // frame.
        if (Bone.cellPositions == null) {
            Bone.layout(innerLeft + 5, headerBottom + 12 + 3, GameCanvas.game.getWidth() - innerLeft * 2 - 10, gridBottom - 12 - (headerBottom + 12), (byte) 32, (byte) 32);
            return;
        }
        if (talentArrowImage != null && talentPointImage != null && talentCornerImage != null) {
            // The loop covers the first half of the cells and repeats each connector shifted by
            // the x distance from cell 0 to cell 6; rowGap is the vertical space between rows
            // beyond the 32 pixel cells.
            byte columnOffset = (byte) (Bone.cellPositions[6][0] - Bone.cellPositions[0][0]);
            byte rowGap = (byte) (Bone.cellPositions[1][1] - Bone.cellPositions[0][1] - 32);
            short lineLength = (short) (Bone.cellPositions[2][0] - Bone.cellPositions[1][0]);
            byte halfGap = (byte) (rowGap >> 1);
            byte arrowH = (byte) (talentArrowImage.getHeight() >> 1);
            byte cornerH = (byte) (talentCornerImage.getHeight() >> 1);
            byte cornerW = (byte) (talentCornerImage.getWidth() / 3);
            // Horizontal joins run above cell 1 and below cell 3, each as long as the x distance
            // from cell 1 to cell 2.
            drawRuleLines(graphics, Bone.cellPositions[1][0], Bone.cellPositions[1][1] - 16 - halfGap - 4, lineLength, true);
            drawRuleLines(graphics, Bone.cellPositions[3][0], Bone.cellPositions[3][1] + 16 + halfGap - 3, lineLength, true);
            drawRuleLines(graphics, Bone.cellPositions[1][0] + columnOffset, Bone.cellPositions[1][1] - 16 - halfGap - 4, lineLength, true);
            drawRuleLines(graphics, Bone.cellPositions[3][0] + columnOffset, Bone.cellPositions[3][1] + 16 + halfGap - 3, lineLength, true);
            for (byte col = 0; col < Bone.cellPositions.length / 2; col++) {
                if (col != 0) {
                    TextUtil.drawImageRegion(graphics, talentArrowImage, talentArrowImage.getWidth(), arrowH, 1, Bone.cellPositions[col][0], Bone.cellPositions[col][1] - 16, Graphics.BOTTOM | Graphics.HCENTER, 0);
                    TextUtil.drawImageRegion(graphics, talentArrowImage, talentArrowImage.getWidth(), arrowH, 1, Bone.cellPositions[col][0] + columnOffset, Bone.cellPositions[col][1] - 16, Graphics.BOTTOM | Graphics.HCENTER, 0);
                    // Cells 3 and 4 get a connector a full row gap long; the others get half a gap
                    // less the arrow.
                    if (col != 3 && col != 4) {
                        drawRuleLines(graphics, Bone.cellPositions[col][0] - 3, Bone.cellPositions[col][1] - 16 - arrowH, halfGap - arrowH + 1, false);
                        drawRuleLines(graphics, Bone.cellPositions[col][0] - 3 + columnOffset, Bone.cellPositions[col][1] - 16 - arrowH, halfGap - arrowH + 1, false);
                    } else {
                        drawRuleLines(graphics, Bone.cellPositions[col][0] - 3, Bone.cellPositions[col][1] - 16 - arrowH, rowGap, false);
                        drawRuleLines(graphics, Bone.cellPositions[col][0] - 3 + columnOffset, Bone.cellPositions[col][1] - 16 - arrowH, rowGap, false);
                    }
                }
                // Cells other than 0, 3 and 4 show a junction piece above them; those three get a
                // short line and piece below instead.
                if (col != 0 && col != 3 && col != 4) {
                    TextUtil.drawImageRegion(graphics, talentCornerImage, cornerW, cornerH, col, Bone.cellPositions[col][0], Bone.cellPositions[col][1] - 16 - halfGap - 1, Graphics.HCENTER | Graphics.VCENTER, 0);
                    TextUtil.drawImageRegion(graphics, talentCornerImage, cornerW, cornerH, col, Bone.cellPositions[col][0] + columnOffset, Bone.cellPositions[col][1] - 16 - halfGap - 1, Graphics.HCENTER | Graphics.VCENTER, 0);
                } else {
                    drawRuleLines(graphics, Bone.cellPositions[col][0] - 3, Bone.cellPositions[col][1] + 16 + halfGap, halfGap, false);
                    drawRuleLines(graphics, Bone.cellPositions[col][0] - 3 + columnOffset, Bone.cellPositions[col][1] + 16 + halfGap, halfGap, false);
                    TextUtil.drawImageRegion(graphics, talentCornerImage, cornerW, cornerH, col, Bone.cellPositions[col][0], Bone.cellPositions[col][1] + 16 + halfGap, Graphics.HCENTER | Graphics.VCENTER, 0);
                    TextUtil.drawImageRegion(graphics, talentCornerImage, cornerW, cornerH, col, Bone.cellPositions[col][0] + columnOffset, Bone.cellPositions[col][1] + 16 + halfGap, Graphics.HCENTER | Graphics.VCENTER, 0);
                }
            }
        }
        for (byte idx = 0; idx < Bone.cellPositions.length; idx++) {
            if (talentIconImage != null) {
                // Icon cells are 32 by 32 and taken from the sheet in cell order.
                TextUtil.drawImageRegion(graphics, talentIconImage, 32, 32, idx, Bone.cellPositions[idx][0], Bone.cellPositions[idx][1], Graphics.HCENTER | Graphics.VCENTER, 0);
            }
            // Cell 11 flashes a red double frame on two of every three frames while
            // GameData.enabled is set and the first role's talent 11 is still at level 0.
            if (GameData.enabled && idx == 11 && roles[0].talents[11].level == 0 && GameCanvas.game.frameCount % 3 != 0) {
                graphics.setColor(16711680);
                graphics.drawRect(Bone.cellPositions[idx][0] - 16 - 2, Bone.cellPositions[idx][1] - 16 - 2, 36, 36);
                graphics.drawRect(Bone.cellPositions[idx][0] - 16 - 3, Bone.cellPositions[idx][1] - 16 - 3, 38, 38);
            }
            // Unlocked talents show their level in the cell's lower right corner; locked ones show
            // the lock image.
            if (role.talents[idx].isUnlocked(role)) {
                TextUtil.drawNumber(graphics, role.talents[idx].level, Bone.cellPositions[idx][0] + 16 - 2, Bone.cellPositions[idx][1] + 16 - 2, UiRenderer.digitImage4, UiRenderer.digit4Width,
                        UiRenderer.digit4Height, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                graphics.drawImage(lockedTalentImage, Bone.cellPositions[idx][0], Bone.cellPositions[idx][1], Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // The cursor sits at the left edge of the selected cell.
        ChoiceList.drawCursor(graphics, Bone.cellPositions[talentCursor][0] - 16, Bone.cellPositions[talentCursor][1], (short) 0, (byte) 0);
        StringBuffer buffer = new StringBuffer();
        if (subState == 25) {
            int boxX = x + panelWidth / 5;
            // The detail box starts a fifth of the panel in from each side and a sixth of the free
            // height down, and spans two thirds of that height.
            int boxY = headerBottom + (y + panelHeight - headerBottom - rowHeight) / 6;
            int boxW = GameCanvas.game.screenWidth - boxX * 2;
            int boxH = (y + panelHeight - headerBottom - rowHeight << 1) / 3;
            drawBorderPanel(graphics, boxX, boxY, boxW, boxH, 16777215, 80);
            int textX = boxX + 8;
            int textY = boxY + 8;
            int textW = boxW - 16;
            int textH = boxH - 16;
            visibleHeight = textH;
            graphics.setClip(0, textY, GameCanvas.game.screenWidth, visibleHeight);
            // Same scroll scheme as the skill detail: the offset is applied only when the previous
            // frame overflowed.
            if (contentHeight > visibleHeight) {
                graphics.translate(0, contentOffset);
            }
            if ((contentHeight = role.talents[talentCursor].drawDetail(graphics, role, textX, textY, GameCanvas.game.screenWidth - textX * 2)) > visibleHeight) {
                graphics.translate(0, -contentOffset);
                UiRenderer.drawSlider(graphics, textX + textW, textY, visibleHeight, ChoiceList.trackColor, ChoiceList.thumbColor, visibleHeight * 100 / contentHeight,
                        Math.abs(contentOffset) * 100 / (contentHeight - visibleHeight), 3);
            }
            graphics.setClip(0, 0, GameCanvas.game.screenWidth, GameCanvas.game.screenHeight);
        }
        if (roles.length > 1) {
            buffer.append("“ * # ”键（触摸屏点击“ * # ”图标）切换人物；");
        }
        buffer.append(role.talents[talentCursor].name).append(",");
        // Unlocked talents show their level, and the confirm key hint appears only while they
        // still have an upgrade cost.
        if (role.talents[talentCursor].isUnlocked(role)) {
            buffer.append(role.talents[talentCursor].level).append("级，");
            if (role.talents[talentCursor].upgradeCost > 0) {
                buffer.append("按<2>确认键或5键</>");
                if (subState == 24) {
                    buffer.append("查看详细信息。");
                } else {
                    buffer.append("升级！");
                }
            }
        } else {
            buffer.append("尚未打通。");
        }
        drawHintBox(graphics, buffer.toString(), x + 23, y + panelHeight - rowHeight, GameCanvas.game.screenWidth - 46 - textMargin - (x << 1), TextUtil.lineHeight + 2);
    }

    // 天赋连线（横向或纵向）
    public static void drawRuleLines(Graphics graphics, int x, int y, int len, boolean horizontal) {
        // Draws a six-pixel-wide connector band in three mirrored colour pairs; horizontal bands
        // run right from x and vertical ones run up from y. A length of 0 or less draws nothing.
        if (len <= 0) {
            return;
        }
        if (horizontal) {
            graphics.setColor(1517364);
            graphics.drawLine(x, y, x + len, y);
            graphics.drawLine(x, y + 5, x + len, y + 5);
            graphics.setColor(12828456);
            graphics.drawLine(x, y + 1, x + len, y + 1);
            graphics.drawLine(x, y + 4, x + len, y + 4);
            graphics.setColor(11043840);
            graphics.drawLine(x, y + 2, x + len, y + 2);
            graphics.drawLine(x, y + 3, x + len, y + 3);
            return;
        }
        graphics.setColor(1517364);
        graphics.drawLine(x, y, x, y - len);
        graphics.drawLine(x + 5, y, x + 5, y - len);
        graphics.setColor(12828456);
        graphics.drawLine(x + 1, y, x + 1, y - len);
        graphics.drawLine(x + 4, y, x + 4, y - len);
        graphics.setColor(11043840);
        graphics.drawLine(x + 2, y, x + 2, y - len);
        graphics.drawLine(x + 3, y, x + 3, y - len);
    }

    // 人物头像、属性条及圣魂图标
    private int drawRolePanel(Graphics graphics, Unit role, int hintHeight, int x, int y) {
        // Draws the header, the role's portrait, its three stat bars right of the 68 pixel
        // portrait and three spirit slots below, and returns the bottom of the slot row.
        short headerBottom = drawHeader(graphics, role, hintHeight, x, y);
        // The portrait is named from the roleId and fetched through the resource cache on every
        // frame.
        portraitImage = ResourceCache.loadImageOwned("/face/touxiang" + role.roleId + ".jpg", 0);
        if (portraitImage != null) {
            graphics.drawImage(portraitImage, x + 23, headerBottom + 9, Graphics.TOP | Graphics.LEFT);
        }
        // Bars are 81 pixels tall in menu style 1; the width they return spaces the spirit slots.
        short barsWidth = drawStatBars(graphics, role, x + 23 + 68 + 3, headerBottom + 9, 81, (byte) 1);
        // The spirit title sits 8 pixels below the 84 pixel portrait row.
        graphics.drawImage(spiritTitleImage, x + 30, headerBottom + 9 + 84 + 8, Graphics.TOP | Graphics.LEFT);
        // Spaces three slots across the bar width: bars 100 wide and 24 pixel slots give (103 -
        // 72) >> 1 = 15 pixels between slots, a step of 39.
        short iconStep = (short) ((barsWidth + 3 - 3 * spiritSlotImage.getWidth() >> 1) + spiritSlotImage.getWidth());
        short iconX = (short) (x + 23 + 68 + (spiritSlotImage.getWidth() >> 1));
        short iconY = (short) (headerBottom + 9 + 84 + (spiritSlotImage.getHeight() >> 1));
        for (byte n = 0; n < 3; n++) {
            graphics.drawImage(spiritSlotImage, iconX + iconStep * n, iconY, Graphics.HCENTER | Graphics.VCENTER);
            // Slots beyond the current role's spirit icons stay empty.
            if (roleSpiritIcons != null && roleSpiritIcons[currentRole] != null && roleSpiritIcons[currentRole].length > n) {
                graphics.drawImage(roleSpiritIcons[currentRole][n], iconX + iconStep * n, iconY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // Switch arrows are hidden on the skill detail view.
        if (subState != 2) {
            drawPageArrows(graphics, x + 27, x + panelWidth - 27, (short) (headerBottom + 9 + 42));
        }
        return iconY + (spiritSlotImage.getHeight() >> 1);
    }

    // 背景及边框绘制
    public static short drawBackground(Graphics graphics, int x, int y) {
        // Draws the panel background and header strip and returns the header's bottom, or 0 when
        // the header images cannot be loaded. The fill image starts 5 pixels in below the header,
        // or a plain colour is used when it is missing.
        if (headerCornerImage == null) {
            headerCornerImage = ResourceCache.loadImageOwned("/sys/dajiao1.png", 0);
        }
        if (headerEdgeImage == null) {
            headerEdgeImage = ResourceCache.loadImageOwned("/sys/diebian.png", 0);
        }
        if (backgroundImage == null) {
            backgroundImage = ResourceCache.loadImageOwned("/sys/ditu.png", 0);
        }
        if (headerEdgeImage != null && headerCornerImage != null) {
            short bodyTop = (short) (headerEdgeImage.getHeight() + y);
            if (backgroundImage != null) {
                graphics.drawImage(backgroundImage, x + 5, bodyTop, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setColor(15913885);
                graphics.fillRect(x + 5, bodyTop, panelWidth - 9, panelHeight - bodyTop - 4);
            }
            // Five nested rectangles form the border; the caller's colour is restored afterwards.
            int color = graphics.getColor();
            graphics.setColor(2171141);
            graphics.drawRect(x, y, panelWidth - 1, panelHeight - 1);
            graphics.setColor(5000758);
            graphics.drawRect(x + 1, y + 1, panelWidth - 2 - 1, panelHeight - 2 - 1);
            graphics.setColor(3816243);
            graphics.drawRect(x + 2, y + 2, panelWidth - 4 - 1, panelHeight - 4 - 1);
            graphics.setColor(854545);
            graphics.drawRect(x + 3, y + 3, panelWidth - 6 - 1, panelHeight - 6 - 1);
            graphics.setColor(985088);
            graphics.drawRect(x + 4, y + 4, panelWidth - 8 - 1, panelHeight - 8 - 1);
            graphics.setColor(color);
            graphics.drawImage(headerCornerImage, x, y, Graphics.TOP | Graphics.LEFT);
            short cornerW = (short) headerCornerImage.getWidth();
            short edgeW = (short) headerEdgeImage.getWidth();
            short edgeEnd = (short) (panelWidth - cornerW);
            // Edge pieces repeat between the left corner and the mirrored right corner, drawn with
            // transform 2.
            for (short edgeX = cornerW; edgeX < edgeEnd; edgeX += edgeW) {
                graphics.drawImage(headerEdgeImage, x + edgeX, y, Graphics.TOP | Graphics.LEFT);
            }
            TextUtil.drawImageRegion(graphics, headerCornerImage, cornerW, headerCornerImage.getHeight(), 0, x + panelWidth, y, Graphics.TOP | Graphics.RIGHT, 2);
            return (short) (headerEdgeImage.getHeight() + y);
        }
        return 0;
    }

    // 背景、人物名字与等级、底部说明图
    private short drawHeader(Graphics graphics, Unit role, int hintHeight, int x, int y) {
        // Adds the role's name and level to the background when a role is given, and the hint
        // strip image when hintHeight is positive.
        short headerBottom = drawBackground(graphics, x, y);
        if (role != null && levelImage != null && UiRenderer.digitImage1 != null) {
            short level = (short) role.stats[0];
            int levelX = x + panelWidth / 2;
            // The first call only loads the name sheet, so the level stays centred that frame;
            // afterwards the level moves left of the name. The sheet holds three names, picked by
            // roleId - 1.
            if (nameImage == null) {
                nameImage = ResourceCache.loadImageOwned("/sys/renming.png", 0);
            } else {
                TextUtil.drawImageRegion(graphics, nameImage, nameImage.getWidth() / 3, nameImage.getHeight(), role.roleId - 1, levelX, y + 24, Graphics.HCENTER | Graphics.VCENTER, 0);
                levelX -= nameImage.getWidth() / 6 + 9;
            }
            // Level digits end 9 pixels left of the name's left edge, and the level icon sits 3
            // pixels left of the digits.
            TextUtil.drawNumber(graphics, level, levelX, y + 32, UiRenderer.digitImage1, UiRenderer.digit1Width, UiRenderer.digit1Height, Graphics.BOTTOM | Graphics.RIGHT);
            int iconX = levelX - (TextUtil.digitCount(level) * UiRenderer.digit1Width + 3);
            graphics.drawImage(levelImage, iconX, y + 34, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // The hint image's top is hintHeight pixels above the panel bottom, the strip drawHintBox
        // later writes into.
        if (hintHeight > 0) {
            graphics.drawImage(hintImage, x + panelWidth / 2, y + panelHeight - hintHeight, Graphics.TOP | Graphics.HCENTER);
        }
        return headerBottom;
    }

    // 清除图片缓存
    static void clearImages() {
        // Drops the static frame and bar images so the next draw reloads them.
        barImage = null;
        barLabelImage = null;
        barFrameImage = null;
        scrollTitleImage = null;
        scrollVerticalImage = null;
        scrollHorizontalImage = null;
        headerCornerImage = null;
        headerEdgeImage = null;
        backgroundImage = null;
    }

    // 属性条及数值；mode 1 为菜单样式，2、3 为战斗样式
    static short drawStatBars(Graphics graphics, Unit role, int x, int y, int height, byte mode) {
        // Draws the role's bars and numbers and returns the bar sheet width in mode 1 or the frame
        // width in modes 2 and 3, or -1 for any other mode. Mode 1 draws three bars against
        // getLife and getSpirit with labels; modes 2 and 3 draw framed bars against the totals,
        // and mode 3 one frame fewer plus the third value as a progress bar.
        byte rows;
        int cellH;
        short width;
        if (mode == 1) {
            // Images are fetched through the cache on each call and kept in static fields that
            // clearImages drops.
            barImage = ResourceCache.loadImageOwned("/sys/tiaoxing.png", 0);
            rows = 3;
            cellH = barImage.getHeight() >> 2;
            barLabelImage = ResourceCache.loadImageOwned("/sys/wenzi.png", 0);
            width = (short) barImage.getWidth();
        } else {
            if (mode != 2 && mode != 3) {
                return -1;
            }
            barImage = ResourceCache.loadImageOwned("/battle/xuelan.png", 0);
            rows = 2;
            cellH = barImage.getHeight() >> 1;
            width = (short) (barFrameImage = ResourceCache.loadImageOwned("/battle/xuecao.png", 0)).getWidth();
        }
        // Rows split the height evenly: 81 pixels over 3 rows gives 27 per row.
        short rowStep = (short) (height / rows);
        int inset = 0;
        int maxHp;
        int maxMp;
        if (mode == 1) {
            for (byte n = 1; n <= rows; n++) {
                TextUtil.drawImageRegion(graphics, barImage, barImage.getWidth(), cellH, 2, x, y + rowStep * n, Graphics.BOTTOM | Graphics.LEFT, 0);
            }
            maxHp = role.getLife();
            maxMp = role.getSpirit();
        } else {
            if (mode != 2 && mode != 3) {
                return -1;
            }
            if (mode == 3) {
                rows--;
            }
            for (byte n = 1; n <= rows; n++) {
                graphics.drawImage(barFrameImage, x, y + rowStep * n, Graphics.BOTTOM | Graphics.LEFT);
            }
            maxHp = role.getLifeTotal();
            maxMp = role.getSpiritTotal();
            inset = 2;
        }
        int barW = barImage.getWidth();
        // stats[1] and stats[2] are the third bar's current and maximum values, stats[3] and
        // stats[5] the current life and spirit.
        int energyMax = role.stats[2];
        int energy = role.stats[1];
        int hp = role.stats[3];
        int mp = role.stats[5];
        // Each fill is proportional: a 60 pixel bar at 45 of 90 fills 30 pixels. The maxima must
        // be non-zero.
        int hpW = barW * hp / maxHp;
        int mpW = barW * mp / maxMp;
        int energyW = barW * energy / energyMax;
        if (hpW > 0) {
            // A clip as wide as the fill crops the full bar image to the filled part.
            graphics.setClip(x + inset, y + rowStep - inset - cellH, hpW, barImage.getHeight() >> 1);
            TextUtil.drawImageRegion(graphics, barImage, barImage.getWidth(), cellH, 0, x + inset, y + rowStep - inset, Graphics.BOTTOM | Graphics.LEFT, 0);
            graphics.setClip(0, 0, GameCanvas.game.screenWidth, GameCanvas.game.screenHeight);
        }
        if (mpW > 0) {
            graphics.setClip(x + inset, y + (rowStep << 1) - inset - cellH, mpW, barImage.getHeight() >> 1);
            TextUtil.drawImageRegion(graphics, barImage, barImage.getWidth(), cellH, 1, x + inset, y + (rowStep << 1) - inset, Graphics.BOTTOM | Graphics.LEFT, 0);
            graphics.setClip(0, 0, GameCanvas.game.screenWidth, GameCanvas.game.screenHeight);
        }
        if (mode == 1) {
            if (energyW > 0) {
                graphics.setClip(x + inset, y + rowStep * 3 - inset - cellH, energyW, barImage.getHeight() >> 1);
                TextUtil.drawImageRegion(graphics, barImage, barImage.getWidth(), cellH, 3, x + inset, y + rowStep * 3 - inset, Graphics.BOTTOM | Graphics.LEFT, 0);
                graphics.setClip(0, 0, GameCanvas.game.screenWidth, GameCanvas.game.screenHeight);
            }
        } else if (mode == 3) {
            drawProgressBar(graphics, x, y + rowStep * 3 - barFrameImage.getHeight(), barFrameImage.getWidth(), energy, energyMax);
        }
        short numX;
        short numY;
        Image digits;
        Image digitsAlt;
        byte digitH;
        byte digitW;
        if (mode == 1) {
            // Menu style numbers centre on a point two thirds across the bar.
            numX = (short) (x + (barW << 1) / 3);
            numY = (short) (y + 8 + UiRenderer.digit4Height);
            digits = UiRenderer.digitImage4;
            digitsAlt = UiRenderer.digitImage4;
            digitH = UiRenderer.digit4Height;
            digitW = UiRenderer.digit4Width;
        } else {
            if (mode != 2 && mode != 3) {
                return -1;
            }
            numX = (short) (x + barFrameImage.getWidth() / 2);
            // Battle style numbers sit above the frame when the row has room for them, otherwise
            // near the top.
            if (rowStep > barFrameImage.getHeight() + UiRenderer.digit2Height + 2) {
                numY = (short) (y + rowStep - barFrameImage.getHeight() - 1);
            } else {
                numY = (short) (y + UiRenderer.digit2Height + 1);
            }
            digits = UiRenderer.digitImage2;
            digitsAlt = UiRenderer.digitImage3;
            digitH = UiRenderer.digit2Height;
            digitW = UiRenderer.digit2Width;
        }
        // Numbers read current / maximum around the slash glyph (frame 11) at numX, the current
        // value right-aligned 2 pixels left of it.
        TextUtil.drawImageRegion(graphics, digits, digitW, digitH, 11, numX, numY, Graphics.BOTTOM | Graphics.LEFT, 0);
        TextUtil.drawNumber(graphics, hp, numX - 2, numY, digits, digitW, digitH, Graphics.BOTTOM | Graphics.RIGHT);
        TextUtil.drawNumber(graphics, maxHp, numX + digitW + 2, numY, digits, digitW, digitH, Graphics.BOTTOM | Graphics.LEFT);
        TextUtil.drawImageRegion(graphics, digitsAlt, digitW, digitH, 11, numX, numY + rowStep, Graphics.BOTTOM | Graphics.LEFT, 0);
        TextUtil.drawNumber(graphics, mp, numX - 2, numY + rowStep, digitsAlt, digitW, digitH, Graphics.BOTTOM | Graphics.RIGHT);
        TextUtil.drawNumber(graphics, maxMp, numX + digitW + 2, numY + rowStep, digitsAlt, digitW, digitH, Graphics.BOTTOM | Graphics.LEFT);
        if (mode == 1) {
            TextUtil.drawImageRegion(graphics, UiRenderer.digitImage4, UiRenderer.digit4Width, UiRenderer.digit4Height, 11, numX, numY + (rowStep << 1), Graphics.BOTTOM | Graphics.LEFT, 0);
            TextUtil.drawNumber(graphics, energy, numX - 2, numY + (rowStep << 1), UiRenderer.digitImage4, UiRenderer.digit4Width, UiRenderer.digit4Height, Graphics.BOTTOM | Graphics.RIGHT);
            TextUtil.drawNumber(graphics, energyMax, numX + UiRenderer.digit4Width + 2, numY + (rowStep << 1), UiRenderer.digitImage4, UiRenderer.digit4Width, UiRenderer.digit4Height, Graphics.BOTTOM | Graphics.LEFT);
            // The label sheet holds one row per bar.
            byte labelH = (byte) (barLabelImage.getHeight() / 3);
            for (byte n = 0; n < 3; n++) {
                TextUtil.drawImageRegion(graphics, barLabelImage, barLabelImage.getWidth(), labelH, n, x + 6, y + rowStep * n, Graphics.TOP | Graphics.LEFT, 0);
            }
        }
        return width;
    }

    // 重置展开动画
    static void resetTransition() {
        // Restarts the reveal at 16 pixels wide, with the position worked out on the next draw and
        // the step taken from startStep.
        transitionDone = false;
        transitionSize = 16;
        transitionPos = -1;
        transitionStep = 0;
        transitionAccel = 0;
    }

    /**
     * Alpha is 70 in scene mode 2 and 65 otherwise; false is passed as slow and the default
     * content colour is used.
     */
    static short[] drawTransitionPanel(Graphics graphics, int x, int y, int w, int h, byte direction, byte startStep, byte endStep, boolean slow, boolean scrollStyle) {
        int alpha = 65;
        if (GameCanvas.game.scene.mode == 2) {
            alpha = 70;
        }
        return drawTransitionFrame(graphics, x, y, w, h, direction, startStep, endStep, false, 9979137, alpha, scrollStyle);
    }

    // 卷轴展开动画
    static short[] drawTransitionFrame(Graphics graphics, int x, int y, int w, int h, byte direction, byte startStep, byte endStep, boolean slow, int contentColor,
            int alpha, boolean scrollStyle) {
        // Grows a paper frame a little each frame until it reaches the full box, then sets
        // transitionDone, and returns the inner box of the frame drawn. Direction 1 grows from the
        // centre outward, 2 rightward from x, 3 leftward from the right edge and 7 downward from
        // y; other values snap to full size.
        if (transitionStep == 0) {
            transitionStep = (short) startStep;
        }
        // When start and end steps are equal the step never changes.
        if (startStep != endStep) {
            if (transitionAccel == 0) {
                int distance = 0;
                if (direction == 1) {
                    distance = w >> 1;
                } else if (direction != 2 && direction != 3) {
                    if (direction == 7) {
                        distance = h;
                    }
                } else {
                    distance = w;
                }
                if (distance != 0) {
                    // The step change is worked out so the step falls from startStep to endStep
                    // over the distance: direction 7 with height 100, start 23 and end 5 gives
                    // (-18 * 28) / 200 = -2 per frame. Integer division can give 0, which leaves
                    // the step constant and recomputes this every frame.
                    transitionAccel = (short) ((endStep - startStep) * (startStep + endStep) / (distance * 2));
                    if (slow) {
                        if (endStep > startStep) {
                            transitionAccel++;
                        } else {
                            transitionAccel--;
                        }
                    }
                }
            }
            // Only a falling step is applied, and it jumps to endStep once the next value would
            // reach 0.
            if (transitionAccel != 0 && transitionAccel < 0) {
                if (transitionStep + transitionAccel > 0) {
                    transitionStep += transitionAccel;
                } else {
                    transitionStep = (short) endStep;
                }
            }
        }
        short[] box;
        if (direction <= 5) {
            if (direction == 1) {
                // Direction 1 with x 20 and width 200 starts at 20 + (200 - 16) / 2 = 112; a step
                // of 14 widens it to 44 pixels starting at 98.
                if (transitionPos < 0) {
                    transitionPos = (short) (x + (w - transitionSize) / 2);
                }
                if (transitionPos - transitionStep > x) {
                    transitionSize += transitionStep << 1;
                    transitionPos -= transitionStep;
                } else {
                    transitionSize = (short) w;
                    transitionPos = (short) x;
                    transitionDone = true;
                }
            } else if (direction == 2) {
                if (transitionPos < 0) {
                    transitionPos = (short) x;
                }
                // The width grows rightward by the step and snaps to w when the next step would
                // reach it.
                if (transitionSize + transitionStep < w) {
                    transitionSize += transitionStep;
                } else {
                    transitionSize = (short) w;
                    transitionDone = true;
                }
            } else if (direction == 3) {
                // The left edge moves leftward from the right end until it would pass x.
                if (transitionPos < 0) {
                    transitionPos = (short) (x + w - transitionSize);
                }
                if (transitionPos - transitionStep > x) {
                    transitionSize += transitionStep;
                    transitionPos -= transitionStep;
                } else {
                    transitionSize = (short) w;
                    transitionPos = (short) x;
                    transitionDone = true;
                }
            } else {
                transitionSize = (short) w;
                transitionPos = (short) x;
                transitionDone = true;
            }
            // Horizontal reveals draw vertical-roller paper; the downward reveal uses horizontal
            // rollers.
            box = drawPaperFrame(graphics, transitionPos, y, transitionSize, h, true, true, true, contentColor, alpha, scrollStyle);
        } else {
            if (direction == 7) {
                if (transitionPos < 0) {
                    transitionPos = (short) y;
                }
                if (transitionSize + transitionStep < h) {
                    transitionSize += transitionStep;
                } else {
                    transitionSize = (short) h;
                    transitionDone = true;
                }
            } else {
                transitionPos = (short) y;
                transitionSize = (short) h;
                transitionDone = true;
            }
            box = drawPaperFrame(graphics, x, transitionPos, w, transitionSize, true, false, true, contentColor, alpha, scrollStyle);
        }
        return box;
    }

    /**
     * Same alpha rule as drawTransitionPanel, with the default content colour.
     */
    static short[] drawPaperPanel(Graphics graphics, int x, int y, int w, int h, boolean filled, boolean vertical, boolean scrollStyle) {
        int alpha = 65;
        if (GameCanvas.game.scene.mode == 2) {
            alpha = 70;
        }
        return drawPaperFrame(graphics, x, y, w, h, filled, vertical, true, 9979137, alpha, scrollStyle);
    }

    // 卷轴面板，返回内容区域 {x, y, w, h}
    static short[] drawPaperFrame(Graphics graphics, int x, int y, int w, int h, boolean filled, boolean vertical, boolean framed, int contentColor,
            int alpha, boolean large) {
        // Draws a paper box with rollers on the left and right (vertical) or top and bottom, and
        // returns its inner area. When filled is false nothing is drawn but the inner box is still
        // returned, which lets callers lay out content while a reveal draws the visible frame.
        if (large) {
            if (vertical) {
                // The large sheet is tried first; when it cannot load, the small sheet and its
                // margins are used.
                if ((scrollVerticalImage = ResourceCache.loadImageOwned("/sys/dajuanzhou.png", 0)) == null) {
                    large = false;
                }
            } else if ((scrollHorizontalImage = ResourceCache.loadImageOwned("/sys/dajuanzhou1.png", 0)) == null) {
                large = false;
            }
        }
        int cellW;
        int cellH;
        int innerX;
        int innerY;
        int innerW;
        int innerH;
        if (vertical) {
            int margin;
            // Vertical rollers: the sheet is 2 columns by 3 rows, and the inner area is inset by
            // one column at each side and by 18 or 8 pixels at top and bottom.
            if (large) {
                scrollVerticalImage = ResourceCache.loadImageOwned("/sys/dajuanzhou.png", 0);
                margin = 18;
            } else {
                scrollVerticalImage = ResourceCache.loadImageOwned("/sys/juanzhou.png", 0);
                margin = 8;
            }
            cellW = scrollVerticalImage.getWidth() >> 1;
            cellH = scrollVerticalImage.getHeight() / 3;
            innerX = x + cellW;
            innerY = y + margin;
            innerW = w - scrollVerticalImage.getWidth();
            innerH = h - (margin << 1);
        } else {
            int margin;
            // Horizontal rollers: 3 columns by 2 rows, inset by one row at top and bottom and by 7
            // or 8 pixels at the sides.
            if (large) {
                margin = 7;
                scrollHorizontalImage = ResourceCache.loadImageOwned("/sys/dajuanzhou1.png", 0);
            } else {
                margin = 8;
                scrollHorizontalImage = ResourceCache.loadImageOwned("/sys/juanzhou1.png", 0);
            }
            cellW = scrollHorizontalImage.getWidth() / 3;
            cellH = scrollHorizontalImage.getHeight() >> 1;
            innerX = x + margin;
            innerY = y + cellH;
            innerW = w - (margin << 1);
            innerH = h - scrollHorizontalImage.getHeight();
        }
        if (filled) {
            // Positive alpha fills translucently, otherwise solid; four outlines then surround the
            // inner area.
            if (alpha > 0) {
                UiRenderer.fillTranslucentRect(graphics, innerX, innerY, innerW + 1, innerH + 1, large ? 11777950 : contentColor, -1, alpha);
            } else {
                graphics.setColor(large ? 11777950 : contentColor);
                graphics.fillRect(innerX, innerY, innerW + 1, innerH + 1);
            }
            graphics.setColor(large ? 8619878 : 8933936);
            graphics.drawRect(innerX - 4, innerY - 4, innerW - 1 + 8, innerH - 1 + 8);
            graphics.setColor(large ? 8750695 : 9262901);
            graphics.drawRect(innerX - 3, innerY - 3, innerW - 1 + 6, innerH - 1 + 6);
            graphics.setColor(large ? 9671788 : 10381639);
            graphics.drawRect(innerX - 2, innerY - 2, innerW - 1 + 4, innerH - 1 + 4);
            graphics.setColor(large ? 15988449 : 12624474);
            graphics.drawRect(innerX - 1, innerY - 1, innerW - 1 + 2, innerH - 1 + 2);
            if (vertical) {
                // Middle pieces are counted rounding up, and the last one is aligned to end where
                // the bottom cap begins: height 100 and 30 pixel cells leave 41 pixels, so two
                // pieces go at y + 30 and y + 41.
                byte count = (byte) ((h + 1 - (cellH << 1)) / cellH);
                if ((h + 1 - (cellH << 1)) % cellH != 0) {
                    count++;
                }
                for (byte n = 1; n <= count; n++) {
                    int tileY;
                    if (n == count) {
                        tileY = y + (h + 1 - (cellH << 1));
                    } else {
                        tileY = y + cellH * n;
                    }
                    TextUtil.drawImageRegion(graphics, scrollVerticalImage, cellW, cellH, 2, x, tileY, Graphics.TOP | Graphics.LEFT, 0);
                    TextUtil.drawImageRegion(graphics, scrollVerticalImage, cellW, cellH, 3, x + w, tileY, Graphics.TOP | Graphics.RIGHT, 0);
                }
                // The caps go on after the middle pieces so they cover any overlap at the ends.
                TextUtil.drawImageRegion(graphics, scrollVerticalImage, cellW, cellH, 0, x, y, Graphics.TOP | Graphics.LEFT, 0);
                TextUtil.drawImageRegion(graphics, scrollVerticalImage, cellW, cellH, 1, x + w, y, Graphics.TOP | Graphics.RIGHT, 0);
                TextUtil.drawImageRegion(graphics, scrollVerticalImage, cellW, cellH, 4, x, y + h, Graphics.BOTTOM | Graphics.LEFT, 0);
                TextUtil.drawImageRegion(graphics, scrollVerticalImage, cellW, cellH, 5, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT, 0);
            } else {
                // Same rounding for the top and bottom roller pieces across the width.
                byte count = (byte) ((w + 1 - (cellW << 1)) / cellW);
                if ((w + 1 - (cellW << 1)) % cellW != 0) {
                    count++;
                }
                for (byte n = 1; n <= count; n++) {
                    int tileX;
                    if (n == count) {
                        tileX = x + (w + 1 - (cellW << 1));
                    } else {
                        tileX = x + cellW * n;
                    }
                    // The top roller repeats cell 1 and the bottom roller cell 4.
                    TextUtil.drawImageRegion(graphics, scrollHorizontalImage, cellW, cellH, 1, tileX, y, Graphics.TOP | Graphics.LEFT, 0);
                    TextUtil.drawImageRegion(graphics, scrollHorizontalImage, cellW, cellH, 4, tileX, y + h, Graphics.BOTTOM | Graphics.LEFT, 0);
                }
                TextUtil.drawImageRegion(graphics, scrollHorizontalImage, cellW, cellH, 0, x, y, Graphics.TOP | Graphics.LEFT, 0);
                TextUtil.drawImageRegion(graphics, scrollHorizontalImage, cellW, cellH, 2, x + w, y, Graphics.TOP | Graphics.RIGHT, 0);
                TextUtil.drawImageRegion(graphics, scrollHorizontalImage, cellW, cellH, 3, x, y + h, Graphics.BOTTOM | Graphics.LEFT, 0);
                TextUtil.drawImageRegion(graphics, scrollHorizontalImage, cellW, cellH, 5, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT, 0);
            }
        }
        // Inner area as {x, y, w, h}.
        return new short[]{(short) innerX, (short) innerY, (short) innerW, (short) innerH};
    }
}
