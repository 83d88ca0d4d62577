/*
 * Runs an in-game service shop: it loads a text menu of categories and purchasable entries, lets
 * the player browse it as a list, shows a description page for the chosen entry, and applies the
 * reward once payment succeeds. Payment comes either from the player's silver or from a payment
 * popup that reports back through onComplete. Key handling and painting both branch on the same
 * state byte: 0 is the menu, 1 the description dialog, 2 the result page and 3 the payment popup.
 * Purchase effects live in static fields that saveState and loadState write and read as one
 * record, so other screens see them across sessions.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Implements CompletionListener so the payment popup opened by openPurchaseDialog can return its
 * result to onComplete on the same instance.
 */
public final class ShopScreen2 implements CompletionListener {

    /**
     * Screen state read by handleKey and paintScreen: 0 menu list, 1 description dialog, 2
     * purchase result page, 3 payment popup in front.
     */
    private byte state;
    /**
     * Set to 6 when a purchase starts from this screen's own menu; then cancelling or finishing
     * returns to the menu or result page instead of closing the whole shop.
     */
    byte subState;
    /**
     * When non-empty, replaces the menu note as the start of the description text built by
     * showPurchaseInfo.
     */
    String prefixText;
    static short itemId;
    /**
     * Parsed menu rows: column 0 is the entry id, 1 its parent category, 2 the label shown in the
     * list, 3 the purchase type, and 4 an argument passed to scene.openShop.
     */
    private String[][] menuItems;
    /**
     * menuNotes, buyCounts and buyPrices are parallel to menuItems and are indexed by
     * currentIndex, not by the visible list position.
     */
    private String[] menuNotes;
    private short[] buyCounts;
    private short[] buyPrices;
    /**
     * Rows of menuItems whose parent equals currentCategory; selectedIndex indexes this array.
     */
    private String[][] visibleItems;
    private short selectedIndex;
    /**
     * Category whose children are listed; it starts at 0, so the menu first shows rows whose
     * parent column is 0.
     */
    private short currentCategory;
    /**
     * Index in menuItems of the selected visible row, found again on every paint of the menu.
     */
    private short currentIndex;
    /**
     * Panel geometry is recomputed on every paint and reused when dialogs and result layouts are
     * sized.
     */
    private short panelX;
    private short textY;
    private short panelWidth;
    private short panelHeight;
    private RichTextLayout dialog;
    private RichTextLayout purchaseResult;
    /**
     * Running payment total, raised by price times sends on each successful paid purchase; once it
     * reaches SmsConfig.maxPayTotal, openPurchaseDialog completes purchases without a popup.
     */
    static int playCount;
    /**
     * Index 1 counts purchases and index 2 holds the current multiplier, which starts at 1 and is
     * capped at 5; dropBoost and skillMastery use the same layout.
     */
    static short[] attackBoost = new short[]{0, 0, 1};
    static short[] dropBoost = new short[]{0, 0, 1};
    static boolean featureUnlocked;
    static byte defaultLimit = 30;
    static boolean featureUnlockedB;
    static short bonusAmount;
    static short refineLevel;
    static boolean hasMount;
    static short[] ownedItemIds;
    static boolean hasUpgradeD;
    static byte saveVersion = 1;
    static short luckBonus;
    static boolean hasSkillE;
    private static boolean hasRelicG;
    static byte mountLevel;
    /**
     * Row 0 supplies the figures shown when buying the first mount level and row 1 those for the
     * second.
     */
    static final short[][] upgradeStats = new short[][]{{500, 500, 100, 0, 0}, {700, 700, 150, 0, 0}};
    static boolean hasBonusF;
    static short[] skillMastery = new short[]{0, 0, 1};
    /**
     * Purchase type of the entry being bought, read from menu column 3 and compared with column 0
     * of purchaseTable.
     */
    byte purchaseType;
    /**
     * Column 0 of every row equals its row index, so purchaseTable[k][0] is simply k; column 1 is
     * formatted as a two-digit field for the payment popup.
     */
    static final byte[][] purchaseTable = new byte[][]{{0, 2, 2, 1}, {1, 3, 3, 0}, {2, 4, 4, 0}, {3, 13, 13, 2}, {4, 14, 10, 5}, {5, 21, 17, 0}, {6, 22, 17, 2}, {7, 23, 17, 5}, {8, 6, 6, 4}, {9, 24, 17, 5}, {10, 38, 3, 0}, {11, 25, 17, 0}, {12, 26, 17, 1}, {13, 39, 17, 0}, {14, 27, 17, 0}, {15, 3, 3, 0}, {16, 25, 17, 5}, {17, 36, 17, 5}, {18, 11, 11, 5}, {19, 15, 15, 2}, {20, 9, 9, 0}, {21, 28, 17, 0}, {22, 1, 1, 3}, {23, 1, 1, 0}, {24, 17, 17, 0}, {25, 10, 17, 5}, {26, 18, 17, 5}, {27, 16, 17, 5}, {28, 17, 17, 5}, {29, 15, 17, 5}};
    /**
     * Result kinds recorded for each lottery draw: 0 silver, 1 item, 2 equipment.
     */
    private byte stateIdle;
    private byte stateOwned;
    private byte stateEquip;
    /**
     * Percent thresholds for a lottery draw: rolls below 40 give an item, below 80 give silver,
     * below 100 give equipment.
     */
    private byte chanceStock;
    private byte chanceGold;
    private byte chanceGoldRange;
    private byte[] resultKinds;
    private byte[] resultIndexes;
    private short[] moneyList;
    private short[] itemList;
    private short[] equipList;
    /**
     * 2 means prices are paid in silver from GameData.money; 1 means purchases go through the
     * payment popup.
     */
    byte shopKind;
    /**
     * Silver cost of the selected entry, taken from buyPrices in showPurchaseInfo and deducted in
     * completePurchase.
     */
    short priceCost;
    /**
     * Set after a lottery or level purchase; leaving the menu while it is set saves to the first
     * record and shows a notice.
     */
    private static boolean pendingReward;
    private Sprite carousel;
    /**
     * Counts how many times the current animation sequence replays before the carousel moves to
     * the next sequence.
     */
    private byte flashCounter;
    private short promptY;
    /**
     * Vertical space reserved above the description for the mount animation.
     */
    private short carouselOffset;
    private ChoiceList choiceList;

    /**
     * Fixes the result kind codes, the lottery thresholds, which add up to 100, the animation
     * replay count and the animation offset.
     */
    public ShopScreen2() {
        this.stateIdle = (byte) 0;
        this.stateOwned = (byte) 1;
        this.stateEquip = (byte) 2;
        this.chanceStock = (byte) 20;
        this.chanceGold = (byte) 40;
        this.chanceGoldRange = (byte) 40;
        this.flashCounter = (byte) 3;
        this.carouselOffset = (short) 75;
    }

    /**
     * shopKind must be set before this call, because buyPrices are parsed only for the silver
     * shop.
     */
    public final void loadMenu(String filename) {
        // The resource cache is cleared before and after parsing whenever GameConfig.noCacheUsed
        // is set.
        if (GameConfig.noCacheUsed) {
            ResourceCache.clearAll();
        }
        String text = TextUtil.loadTextFile(filename);
        this.menuItems = TextUtil.parseTable(text, "menu:", "end", "=");
        this.menuNotes = TextUtil.parseStringValues(text, "note:", "end", "=");
        this.buyCounts = TextUtil.parseShortValues(text, "buyCount:", "end", "=");
        if (this.shopKind == 2) {
            this.buyPrices = TextUtil.parseShortValues(text, "buyPrice:", "end", "=");
        }
        // Item tables must be loaded before the reward lists are read and the list is built.
        GameData.loadItemTables();
        this.moneyList = TextUtil.getShortArray(text, "ErnieMoneyList");
        this.itemList = TextUtil.getShortArray(text, "ErnieGetItemList");
        this.equipList = TextUtil.getShortArray(text, "ErnieGetEquipList");
        // Rebuilds the visible rows for the current category, which in turn rebuilds the choice
        // list.
        this.rebuildVisible();
        if (GameConfig.noCacheUsed) {
            ResourceCache.clearAll();
        }
    }

    /**
     * Collects the rows whose parent column equals currentCategory, in file order, and hands them
     * to rebuildList.
     */
    private void rebuildVisible() {
        Vector sub = new Vector(1, 1);
        for (int i = 0; this.menuItems != null && i < this.menuItems.length; ++i) {
            int category = TextUtil.parseShort(this.menuItems[i][1]);
            if (category != this.currentCategory) continue;
            sub.addElement(this.menuItems[i]);
        }
        // If no row matches, visibleItems keeps its previous contents, so the list shows the
        // earlier rows again.
        if (sub.size() > 0) {
            this.visibleItems = new String[sub.size()][];
            sub.copyInto(this.visibleItems);
        }
        this.rebuildList();
    }

    /**
     * Refills the reusable ChoiceList from visibleItems, tagging each entry with its visible index
     * and colouring entries that can no longer be bought.
     */
    private void rebuildList() {
        if (this.choiceList == null) {
            this.choiceList = new ChoiceList();
        } else {
            this.choiceList.clear();
        }
        this.choiceList.top = 0;
        if (this.visibleItems != null) {
            for (short i = 0; i < this.visibleItems.length; ++i) {
                int rowColor = 16777215;
                // Only rows with a purchase type column are checked for a reached limit; other
                // rows keep the default colour.
                if (this.visibleItems[i].length >= 4) {
                    boolean maxed = false;
                    byte type = TextUtil.parseByte(this.visibleItems[i][3]);
                    // Limits checked: multipliers at 5, refine level at 3, mount level at 2, or
                    // the one-time flags already set.
                    if (type == purchaseTable[3][0]) {
                        maxed = attackBoost[2] >= 5;
                    } else if (type == purchaseTable[29][0]) {
                        maxed = skillMastery[2] >= 5;
                    } else if (type == purchaseTable[4][0]) {
                        maxed = dropBoost[2] >= 5;
                    } else if (type == purchaseTable[7][0]) {
                        // Type 7 rows are always drawn in the limit colour, whatever has been
                        // bought.
                        maxed = true;
                    } else if (type == purchaseTable[9][0]) {
                        maxed = refineLevel >= 3;
                    } else if (type == purchaseTable[14][0]) {
                        maxed = hasMount;
                    } else if (type == purchaseTable[17][0]) {
                        maxed = mountLevel >= 2;
                    } else if (type == purchaseTable[18][0]) {
                        maxed = hasUpgradeD;
                    } else if (type == purchaseTable[20][0]) {
                        maxed = hasSkillE;
                    }
                    if (maxed) {
                        rowColor = 828002;
                    }
                }
                this.choiceList.addItemWithFlag(this.visibleItems[i][2], null, 0, 0, 0, i, (byte) 1, rowColor, (byte) 0);
            }
        }
        // Keeps the remembered selection when it still fits; otherwise it moves to the last entry,
        // for example selection 4 with 3 entries becomes 2.
        if (this.choiceList.size() > 0) {
            this.choiceList.selectedIndex = 0;
            if (this.selectedIndex >= this.choiceList.size()) {
                this.selectedIndex = (short) (this.choiceList.size() - 1);
            } else {
                this.choiceList.selectedIndex = this.selectedIndex;
            }
            this.choiceList.selectedIndex = this.selectedIndex;
        }
    }

    /**
     * Returns true when any row lists id as its parent, meaning the entry is a category with
     * children rather than a purchasable leaf.
     */
    private boolean containsItem(int id) {
        int i = 0;
        while (this.menuItems != null && i < this.menuItems.length) {
            int catId = TextUtil.parseShort(this.menuItems[i][1]);
            if (catId == id) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * While an overlay is open it receives every key; otherwise keys are routed by state as
     * described on the state field.
     */
    protected final void handleKey(int keyCode) {
        if (GameCanvas.game.scene.overlayOpen) {
            if (GameCanvas.game.scene.overlay != null) {
                GameCanvas.game.scene.overlay.handleKey(keyCode);
            }
            return;
        }
        // Scrolling text is reset on every key so the money line starts again from its beginning.
        UiRenderer.resetScrolls();
        if (this.state == 0) {
            // Key 8 and the left soft key confirm the selected menu entry.
            if (keyCode == 8 || keyCode == KeyMap.SOFT_LEFT_CODE) {
                // While GameData.enabled is set, buying is refused with a message and nothing else
                // happens.
                if (GameData.enabled) {
                    GameCanvas.game.showDialog("\u7247\u5934\u5267\u60c5\u9636\u6bb5\u4e0d\u80fd\u8d2d\u4e70\uff0c\u8bf7\u5728\u6b63\u5f0f\u5f00\u59cb\u6e38\u620f\u540e\u518d\u8d2d\u4e70\u3002", (byte) 0, 0);
                    return;
                }
                this.purchaseType = 0;
                if (this.visibleItems != null && this.visibleItems[this.selectedIndex] != null && this.visibleItems[this.selectedIndex].length >= 4) {
                    this.purchaseType = TextUtil.parseByte(this.visibleItems[this.selectedIndex][3]);
                }
                // Types 1, 2 and 15 open a separate goods shop with a title chosen by type and the
                // row's column 4 as argument, instead of a purchase.
                if (this.purchaseType == purchaseTable[1][0] || this.purchaseType == purchaseTable[2][0] || this.purchaseType == purchaseTable[15][0]) {
                    String name = this.purchaseType == purchaseTable[1][0] ? "\u4e70\u9053\u5177" : (this.purchaseType == purchaseTable[15][0] ? "\u4e70\u6750\u6599" : "\u4e70\u88c5\u5907");
                    GameCanvas.game.scene.openShop(name, TextUtil.parseByte(this.visibleItems[this.selectedIndex][4]), "\u968f\u8eab\u5e97", (byte) 6);
                    return;
                }
                // An entry that is nobody's parent is a leaf: it is bought through
                // showPurchaseInfo with subState 6 so the flow returns here.
                short id = TextUtil.parseShort(this.visibleItems[this.selectedIndex][0]);
                if (!this.containsItem(id)) {
                    this.subState = (byte) 6;
                    this.purchaseType = TextUtil.parseByte(this.visibleItems[this.selectedIndex][3]);
                    this.showPurchaseInfo(this.purchaseType);
                    return;
                }
                // An entry with children becomes the new category, and the selection restarts at
                // its first child.
                this.currentCategory = id;
                this.selectedIndex = 0;
                this.rebuildVisible();
                return;
            }
            // The right soft key goes up one level; if the current rows' parent is 0 it leaves the
            // shop instead.
            if (keyCode == KeyMap.SOFT_RIGHT_CODE) {
                // The parent id of the selected row is looked up as a row id, and that row's own
                // parent becomes the category, so the list shows the level above.
                short id = TextUtil.parseShort(this.visibleItems[this.selectedIndex][1]);
                if (id > 0) {
                    int i = 0;
                    while (this.menuItems != null && i < this.menuItems.length) {
                        if (TextUtil.parseShort(this.menuItems[i][0]) == id) {
                            this.currentCategory = TextUtil.parseShort(this.menuItems[i][1]);
                            this.rebuildVisible();
                        }
                        ++i;
                    }
                    return;
                } else if (pendingReward) {
                    GameData.saveChit(0);
                    pendingReward = false;
                    GameCanvas.game.showDialog("\u60a8\u8d2d\u4e70\u7684\u88c5\u5907\u6216\u9053\u5177\u7b49\u5df2\u4fdd\u5b58\u5230\u7b2c1\u4e2a\u8bb0\u5f55\uff0c\u8c22\u8c22\u652f\u6301\uff01", (byte) 0, 0);
                }
                // Clearing the scene's popup and shop references and setting subMode 5 closes the
                // shop.
                GameCanvas.game.scene.popup = null;
                GameCanvas.game.scene.serviceShop = null;
                GameCanvas.game.scene.subMode = (byte) 5;
                if (GameConfig.noCacheUsed) {
                    ResourceCache.clearAll();
                }
                return;
            } else if (keyCode == 1 || keyCode == 6) {
                this.choiceList.handleKey(keyCode, true);
                this.selectedIndex = this.choiceList.selectedIndex;
                return;
            }
        } else if (this.state == 1) {
            // Back from the description returns to the menu when opened from it; otherwise the
            // shop closes and the scene is no longer busy.
            if (keyCode == KeyMap.SOFT_RIGHT_CODE) {
                if (this.subState != 6) {
                    GameCanvas.game.scene.popup = null;
                    GameCanvas.game.scene.serviceShop = null;
                    GameCanvas.game.scene.busy = false;
                    return;
                }
                this.state = (byte) 0;
                return;
            } else if (keyCode == 8 || keyCode == KeyMap.SOFT_LEFT_CODE) {
                // Confirm turns pages until the last one; on the last page it pays or, for the
                // mount type, opens the payment popup.
                if (this.dialog != null) {
                    if (this.dialog.isLastPage()) {
                        if (this.shopKind == 2) {
                            // Too little silver shows a prompt instead of buying; otherwise silver
                            // is deducted by completePurchase and the state is saved at once.
                            if (GameData.money < this.priceCost) {
                                GameCanvas.game.showDialog("\u94f6\u4e24\u4e0d\u591f\uff0c\u662f\u5426\u4fbf\u6377\u8d2d\u4e70\u94f6\u4e24\uff1f", (byte) 1, 2);
                                return;
                            }
                            this.completePurchase();
                            ShopScreen2.saveState();
                            return;
                        } else {
                            // Only the mount type reaches this dialog in the popup-paid shop,
                            // because showPurchaseInfo sends other types straight to the payment
                            // popup.
                            if (this.purchaseType == purchaseTable[17][0]) {
                                String info = mountLevel == 0 ? "\u8d2d\u4e70\u201c\u795e\u9a79\u201d\uff08\u79fb\u52a8\u52a0\u5feb\uff0c\u540c\u65f6\u4e0d\u9047\u654c\uff09" : "\u8d2d\u4e70\u201c\u82cd\u7a79\u96d5\u201d\uff08\u81ea\u7531\u7ff1\u7fd4\uff0c\u7a7f\u8d8a\u78b0\u649e\uff0c\u540c\u65f6\u4e0d\u9047\u654c\uff09";
                                this.openPurchaseDialog(this.purchaseType, info, 0, this);
                            }
                        }
                        return;
                    }
                    // Confirming on an earlier page advances the dialog with code 6.
                    this.dialog.turnPage(6);
                    return;
                }
            } else if (this.dialog != null) {
                this.dialog.turnPage(keyCode);
                return;
            }
        } else if (this.state == 2) {
            // Back from the result page rebuilds the list so entries that reached their limit
            // change colour, then drops the result layout.
            if (keyCode == KeyMap.SOFT_RIGHT_CODE) {
                this.rebuildList();
                this.state = (byte) 0;
                this.purchaseResult = null;
                return;
            } else if (this.purchaseResult != null) {
                this.purchaseResult.turnPage(keyCode);
                return;
            }
        } else if (this.state == 3) {
            if (GameCanvas.game.scene.popup != null) {
                GameCanvas.game.scene.popup.onKey(keyCode);
            }
            return;
        }
    }

    /**
     * Paints the overlay alone when one is open; otherwise draws the paper panel and the view for
     * the current state.
     */
    public final void paintScreen(Graphics g) {
        if (GameCanvas.game.scene.overlayOpen) {
            if (GameCanvas.game.scene.overlay != null) {
                GameCanvas.game.scene.overlay.paint(g);
            }
            return;
        }
        // box holds the frame as x, y, width, height; the list area is inset 7 pixels and loses 3
        // more on screens 128 pixels wide or less.
        short[] box = ShopScreen2.getPanelRect(g, true);
        byte titleY = (byte) (7 + box[1]);
        this.panelX = (short) (7 + box[0]);
        if (GameCanvas.game.screenWidth <= 128) {
            this.panelX -= 3;
        }
        this.textY = (short) (titleY + TextUtil.lineHeight + 7);
        // Width is screen width minus twice panelX so the panel is centred; height stops 20 pixels
        // above the frame bottom to leave room for the button and money rows.
        this.panelWidth = (short) (GameCanvas.game.screenWidth - (this.panelX << 1));
        this.panelHeight = (short) (box[1] + box[3] - this.textY - 20);
        // The menu view draws buttons unless a dialog is open, a title that depends on shopKind,
        // the list, and a scrolling money line.
        if (this.state == 0) {
            if (!GameCanvas.game.dialogOpen) {
                UiRenderer.drawYesNoButtons(g, (byte) 3, box[0] + 3, box[1] + box[3] - 3, box[0] + box[2] - 3, box[1] + box[3] - 3);
            }
            if (this.shopKind == 2) {
                TextUtil.drawOutlinedText(g, "\u968f\u8eab\u5546\u5e97", GameCanvas.game.screenWidth >> 1, titleY, 11867911, 16776944, Graphics.TOP | Graphics.HCENTER);
            } else {
                TextUtil.drawOutlinedText(g, "\u8d85\u503c\u670d\u52a1", GameCanvas.game.screenWidth >> 1, titleY, 11867911, 16776944, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.choiceList != null) {
                this.choiceList.setItemSize(this.panelWidth, TextUtil.lineHeight + 2);
                this.choiceList.setBounds(this.panelX, this.textY, this.panelWidth, this.panelHeight);
                this.choiceList.paint(g);
            }
            // Finds the selected row's index in menuItems so price, note and count lookups, which
            // are parallel to menuItems, use the right entry.
            for (short i = 0; this.menuItems != null && i < this.menuItems.length; ++i) {
                if (TextUtil.parseShort(this.menuItems[i][0]) != TextUtil.parseShort(this.visibleItems[this.selectedIndex][0])) continue;
                this.currentIndex = i;
                break;
            }
            String priceStr = "";
            // A price appears only in the silver shop, only for a leaf entry and only when its
            // price is above zero.
            if (this.shopKind == 2 && this.buyPrices != null && this.currentIndex < this.buyPrices.length && !this.containsItem(TextUtil.parseShort(this.visibleItems[this.selectedIndex][0])) && this.buyPrices[this.currentIndex] > 0) {
                priceStr = new StringBuffer().append("\u4ef7\u683c").append(this.buyPrices[this.currentIndex]).append(",").toString();
            }
            String money = priceStr + "\u62e5\u6709\u94f6\u4e24\uff1a" + GameData.money;
            UiRenderer.drawScrollingTextSimple(g, money, box[0] + 23, box[1] + box[3] - TextUtil.lineHeight - 1, box[2] - 46, TextUtil.lineHeight, 8, 3, 16777215);
            return;
        } else if (this.state == 1) {
            if (!GameCanvas.game.dialogOpen) {
                if (this.dialog != null && !this.dialog.isLastPage() && this.shopKind == 1) {
                    UiRenderer.drawYesNoButtons(g, (byte) 2, box[0] + 3, box[1] + box[3] - 3, box[0] + box[2] - 3, box[1] + box[3] - 3);
                } else {
                    UiRenderer.drawYesNoButtons(g, (byte) 3, box[0] + 3, box[1] + box[3] - 3, box[0] + box[2] - 3, box[1] + box[3] - 3);
                }
            }
            TextUtil.drawOutlinedText(g, "\u8bf4\u660e\u63d0\u793a", GameCanvas.game.screenWidth / 2, titleY, 255, 16777215, Graphics.TOP | Graphics.HCENTER);
            int topY = this.textY;
            // Plays each animation frame once per paint; at the last frame it replays the sequence
            // until flashCounter runs down, so each sequence shows three times before moving on.
            if (this.purchaseType == purchaseTable[17][0] && this.carousel != null) {
                this.carousel.paintBody(g);
                if (this.carousel.getFrame() < this.carousel.getCurrentFrameCount() - 1) {
                    this.carousel.nextFrame(false);
                } else if (this.flashCounter <= 1) {
                    // Sprites with more than four sequences cycle through 8 to 11, others through
                    // 0 to 3, and only the latter are placed again.
                    if (this.carousel.getSequenceCount() > 4) {
                        if (this.carousel.getSequence() < 11) {
                            this.carousel.setSequence(this.carousel.getSequence() + 1);
                        } else {
                            this.carousel.setSequence(8);
                        }
                    } else {
                        if (this.carousel.getSequence() < 3) {
                            this.carousel.setSequence(this.carousel.getSequence() + 1);
                        } else {
                            this.carousel.setSequence(0);
                        }
                        this.carousel.setPosition(GameCanvas.game.screenWidth / 2, this.promptY);
                    }
                    this.flashCounter = 3;
                } else {
                    this.flashCounter = (byte) (this.flashCounter - 1);
                    this.carousel.setFrame(0);
                }
                // The description starts below the animation when one is shown.
                topY += this.carouselOffset;
                if (GameConfig.debug) {
                    this.carousel.paintOverlay(g);
                }
            }
            // The dialog is positioned on every paint because panelX and textY are recomputed each
            // frame.
            this.dialog.setPosition(this.panelX, topY);
            this.dialog.paint(g);
            if (this.shopKind == 2) {
                UiRenderer.drawScrollingTextSimple(g, "\u62e5\u6709\u94f6\u4e24\uff1a" + GameData.money, box[0] + 23, box[1] + box[3] - TextUtil.lineHeight - 1, box[2] - 46, TextUtil.lineHeight, 8, 3, 16777215);
            }
            return;
        } else if (this.state == 2) {
            UiRenderer.drawYesNoButtons(g, (byte) 2, box[0] + 3, box[1] + box[3] - 3, box[0] + box[2] - 3, box[1] + box[3] - 3);
            TextUtil.drawOutlinedText(g, "\u8d2d\u4e70\u6210\u529f", GameCanvas.game.screenWidth / 2, titleY, 255, 16777215, Graphics.TOP | Graphics.HCENTER);
            this.purchaseResult.paint(g);
            return;
        } else if (this.state == 3) {
            if (GameCanvas.game.scene.popup != null) {
                GameCanvas.game.scene.popup.paint(g);
            }
            return;
        }
    }

    /**
     * Shows text in a plain message dialog.
     */
    private static void showMessage(String text) {
        GameCanvas.game.showDialog(text, (byte) 0, 0);
    }

    /**
     * Applies the reward for purchaseType, builds a success message, then either closes the shop
     * with a dialog or shows the result page when subState is 6; busy is cleared in both cases.
     */
    private void completePurchase() {
        // Only the silver shop deducts silver here; popup payments are counted in onComplete.
        if (this.shopKind == 2) {
            GameData.money -= this.priceCost;
        }
        StringBuffer msg = new StringBuffer();
        msg.append("\u8d2d\u4e70\u6210\u529f\uff01");
        // Type 22 records itemId once, so a repeat purchase leaves no duplicate, adds 2000 silver
        // and tells the scene it is done.
        if (this.purchaseType == purchaseTable[22][0]) {
            if (!TextUtil.containsShort(ShopScreen2.ownedItemIds, ShopScreen2.itemId)) {
                ShopScreen2.ownedItemIds = TextUtil.appendShort(ShopScreen2.ownedItemIds, ShopScreen2.itemId);
            }
            GameData.money += 2000;
            GameCanvas.game.scene.onComplete(0);
        } else if (this.purchaseType == purchaseTable[24][0]) {
            hasRelicG = true;
        } else if (this.purchaseType == purchaseTable[26][0]) {
            hasBonusF = true;
            GameData.money += 7000;
            GameData.saveChit(0);
            msg.append("\u5df2\u4fdd\u5b58\u5230\u7b2c1\u4e2a\u8bb0\u5f55\uff0c\u8c22\u8c22\u652f\u6301\uff01");
        } else if (this.purchaseType == purchaseTable[7][0]) {
            // Adds 30 to stat 27 of every role and 2000 silver, then syncs team stats; nothing
            // changes if roleStates is null, but the save still happens.
            if (GameData.roleStates != null) {
                for (byte r = 0; r < GameData.roles.length; ++r) {
                    GameData.roles[r].stats[27] += 30;
                }
                GameData.money += 2000;
                GameData.syncTeamStats(GameData.roles);
            }
            GameData.saveChit(0);
            msg.append("\u5df2\u4fdd\u5b58\u5230\u7b2c1\u4e2a\u8bb0\u5f55\uff0c\u8c22\u8c22\u652f\u6301\uff01");
        } else if (this.purchaseType == purchaseTable[21][0]) {
            luckBonus = (short) (luckBonus + 3);
        } else if (this.purchaseType == purchaseTable[20][0]) {
            hasSkillE = true;
        } else if (this.purchaseType == purchaseTable[10][0]) {
            // Marks the battle event at the spirit list's selection as owned and clears spiritText
            // so the menu rebuilds it.
            if (GameData.battleEvents != null && GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex] != null) {
                GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].owned = true;
                GameCanvas.game.scene.activeMenu.loadSpiritImages();
                GameCanvas.game.scene.activeMenu.spiritText = null;
            }
            GameData.saveChit(0);
            msg.append("\u5df2\u4fdd\u5b58\u5230\u7b2c1\u4e2a\u8bb0\u5f55\uff0c\u8c22\u8c22\u652f\u6301\uff01");
        } else if (this.purchaseType == purchaseTable[13][0]) {
            Badge.maxPerOwner = (byte) (Badge.maxPerOwner + 1);
        } else if (this.purchaseType == purchaseTable[28][0]) {
            // Raises the bag limits to their maximums and refreshes the three menu lists so the
            // new sizes show at once.
            GameData.chitWidthBase = GameData.chitMaxWidth;
            GameData.chitHeightBase = GameData.chitMaxHeight;
            GameData.chitPadding = GameData.chitMaxSize;
            GameData.saveChit(0);
            msg.append("\u5df2\u4fdd\u5b58\u5230\u7b2c1\u4e2a\u8bb0\u5f55\uff0c\u8c22\u8c22\u652f\u6301\uff01");
            GameCanvas.game.scene.activeMenu.refreshItemList();
            GameCanvas.game.scene.activeMenu.refreshBattleList();
            GameCanvas.game.scene.activeMenu.refreshGoodsList();
        } else if (this.purchaseType == purchaseTable[0][0]) {
            // Outside a battle nothing is restored and no silver is added; inside one, each ready
            // hero gets stats 3 and 5 set to their life and spirit totals.
            if (GameCanvas.game.scene.battle != null) {
                for (byte r = 0; r < GameCanvas.game.scene.battle.heroes.length; ++r) {
                    if (!GameData.roles[r].statsReady) continue;
                    GameCanvas.game.scene.battle.heroes[r].stats[3] = GameCanvas.game.scene.battle.heroes[r].getLifeTotal();
                    GameCanvas.game.scene.battle.heroes[r].stats[5] = GameCanvas.game.scene.battle.heroes[r].getSpiritTotal();
                }
                GameData.money += 1000;
                GameCanvas.game.scene.battle.refreshParty();
            }
        } else if (this.purchaseType == purchaseTable[27][0]) {
            GameData.money += 1000;
            for (byte e = 0; e < GameCanvas.game.scene.battle.enemies.length; ++e) {
                GameCanvas.game.scene.battle.enemies[e].stats[3] = 0;
                Task.onKill(GameCanvas.game.scene.battle.enemies[e].roleId);
            }
            GameCanvas.game.scene.battle.resetEnemies();
        } else if (this.purchaseType == purchaseTable[18][0]) {
            hasUpgradeD = true;
            GameCanvas.game.scene.battle.onShopClosed();
        } else if (this.purchaseType == purchaseTable[3][0]) {
            // The multiplier grows by one up to 5, so purchases give 2, 3, 4, then 5.
            attackBoost[1]++;
            if (ShopScreen2.attackBoost[2] < 5) {
                ShopScreen2.attackBoost[2] = (short) (ShopScreen2.attackBoost[2] + 1);
            }
            msg.append("\u606d\u559c\uff01\u60a8\u83b7\u5f97").append(ShopScreen2.attackBoost[2]).append("\u500d\u6218\u6597\u7ecf\u9a8c");
        } else if (this.purchaseType == purchaseTable[29][0]) {
            // Grows by two while below 5, so from 1 it goes 3 then 5.
            skillMastery[1]++;
            if (ShopScreen2.skillMastery[2] < 5) {
                ShopScreen2.skillMastery[2] = (short) (ShopScreen2.skillMastery[2] + 2);
            }
            msg.append(new StringBuffer().append("\u606d\u559c\uff01\u60a8\u83b7\u5f97").append(ShopScreen2.skillMastery[2]).append("\u500d\u6280\u80fd\u719f\u7ec3\u5ea6\u83b7\u5f97").toString());
        } else if (this.purchaseType == purchaseTable[4][0]) {
            dropBoost[1]++;
            if (ShopScreen2.dropBoost[2] < 5) {
                ShopScreen2.dropBoost[2] = (short) (ShopScreen2.dropBoost[2] + 1);
            }
            msg.append("\u606d\u559c\uff01\u60a8\u83b7\u5f97").append(ShopScreen2.dropBoost[2]).append("\u500d\u6218\u6597\u6389\u7387");
        } else if (this.purchaseType == purchaseTable[9][0]) {
            // The first purchase takes the level from 0 to 2 and any later one sets 3; the message
            // shows level plus 2, so 4 and then 5.
            if (ShopScreen2.refineLevel == 0) {
                ShopScreen2.refineLevel = (short) (ShopScreen2.refineLevel + 2);
            } else {
                ShopScreen2.refineLevel = 3;
            }
            msg.append(new StringBuffer().append("\uff08\u6253\u602a\u7206\u51fa\u6216\u62bd\u5956\u83b7\u5f97\u7684\u88c5\u5907\u7684\u6700\u9ad8\u7cbe\u70bc\u7b49\u7ea7\u63d0\u5347\u5230").append(ShopScreen2.refineLevel + 2).append("\uff09").toString());
        } else if (this.purchaseType == purchaseTable[12][0]) {
            // Lottery: makes buyCounts[currentIndex] draws, keeps each draw's kind and index, and
            // adds all rewards to the player at once.
            StringBuffer allMsg = new StringBuffer("");
            byte n = (byte) this.buyCounts[this.currentIndex];
            this.resultKinds = new byte[n];
            this.resultIndexes = new byte[n];
            allMsg.append("\u606d\u559c\u60a8\u83b7\u5f97");
            // Each draw picks an item, silver or equipment by percentage roll
            for (short i = 0; i < n; ++i) {
                // r100 runs from 1 to 100; 100 comes only when the random value is a multiple of
                // 100, and that draw gives nothing.
                int r100 = 100 - Math.abs(GameCanvas.random.nextInt() % 100);
                if (r100 < this.chanceGold) {
                    this.resultKinds[i] = this.stateOwned;
                    // length minus a value from 0 to length-1 gives 1 to length, and the code then
                    // subtracts 1; with 5 items the index lands in 0 to 4. The byte fields need
                    // lists of at most 127 entries.
                    this.resultIndexes[i] = (byte) (this.itemList.length - Math.abs(GameCanvas.random.nextInt() % this.itemList.length));
                    short itemIdx;
                    // Item ids missing from the item table are skipped without a reward or
                    // message.
                    if ((itemIdx = GameData.indexOfItem(this.itemList[this.resultIndexes[i] - 1])) < 0) continue;
                    allMsg.append("\u9053\u5177\uff1a").append(GameData.itemNameList[itemIdx]).append("1\u4e2a,");
                    GameData.addItem(this.itemList[this.resultIndexes[i] - 1], 1);
                    continue;
                }
                // Silver is added straight to GameData.money, with the amount in the message.
                if (r100 < this.chanceGold + this.chanceGoldRange) {
                    this.resultKinds[i] = 0;
                    this.resultIndexes[i] = (byte) (this.moneyList.length - Math.abs(GameCanvas.random.nextInt() % this.moneyList.length));
                    allMsg.append("\u94f6\u4e24\uff1a").append(this.moneyList[this.resultIndexes[i] - 1]).append(",");
                    GameData.money += this.moneyList[this.resultIndexes[i] - 1];
                    continue;
                }
                // A roll of 100 leaves the draw's kind at its default 0.
                if (r100 >= this.chanceGold + this.chanceGoldRange + this.chanceStock) continue;
                this.resultKinds[i] = this.stateEquip;
                this.resultIndexes[i] = (byte) (this.equipList.length - Math.abs(GameCanvas.random.nextInt() % this.equipList.length));
                short equipIdx;
                if ((equipIdx = Equipment.findItemIndex(this.equipList[this.resultIndexes[i] - 1])) < 0) continue;
                allMsg.append("\u88c5\u5907\uff1a").append(Equipment.itemNames[equipIdx]).append("1\u4ef6,");
                int sellPrice = -1;
                // Equipment from the popup-paid shop is added with sell value 7; in the silver
                // shop it gets -1.
                if (this.shopKind == 1) {
                    sellPrice = 7;
                }
                GameData.addEquip(this.equipList[this.resultIndexes[i] - 1], sellPrice);
            }
            msg.append(allMsg.toString());
            // pendingReward makes leaving the menu save to record 0.
            pendingReward = true;
        } else if (this.purchaseType == purchaseTable[14][0]) {
            // Sets three feature flags; hasMount is then always true, so the note is always added.
            featureUnlocked = true;
            hasMount = true;
            featureUnlockedB = true;
            msg.append(ShopScreen2.hasMount ? "\uff08\u73b0\u5df2\u5f00\u901a\u6b64\u529f\u80fd\uff09" : "");
        } else if (this.purchaseType == purchaseTable[17][0]) {
            // The mount level rises by one; levels 1 and 2 each pick a mount name for the message.
            mountLevel = (byte) (mountLevel + 1);
            String name = "";
            if (mountLevel == 1) {
                name = "\u9646\u884c";
            } else if (mountLevel == 2) {
                name = "\u98de\u884c";
            }
            msg.append(new StringBuffer().append("\u5df2\u83b7\u5f97\u201c").append(name).append("\u5750\u9a91\u201d\uff0c\u63099\u952e\u5f00\u542f/\u5173\u95ed").toString());
        } else if (this.purchaseType == purchaseTable[19][0]) {
            // Level-up results share the result layout, so it is made first and the growth text
            // for each ready role goes into it.
            if (this.purchaseResult == null) {
                this.purchaseResult = new RichTextLayout();
                this.purchaseResult.setPosition(this.panelX, this.textY);
                this.purchaseResult.setSize(this.panelWidth, this.panelHeight);
            }
            for (byte r = 0; GameData.roles != null && r < GameData.roles.length; ++r) {
                if (!GameData.roles[r].statsReady) continue;
                // Each ready role gains buyCounts levels, its stat 2 is set from
                // BattleScene.expForLevel for the new level, and Task.applyGrowth writes its gains
                // into the layout.
                GameData.roles[r].stats[0] += this.buyCounts[this.currentIndex];
                GameData.roles[r].stats[2] = BattleScene.expForLevel(GameData.roles[r].stats[0]);
                this.purchaseResult.parseText(((Unit) GameData.roles[r]).name, null, 16777215);
                Task.applyGrowth(GameData.roles[r], (byte) this.buyCounts[this.currentIndex], this.purchaseResult, 0);
            }
            GameData.syncTeamStats(GameData.roles);
            pendingReward = true;
        } else if (this.purchaseType == purchaseTable[20][0]) {
            hasSkillE = true;
        } else if (this.purchaseType == purchaseTable[8][0]) {
            // Grants buyCounts silver directly for this type.
            GameData.money += this.buyCounts[this.currentIndex];
            msg.append("\u5df2\u83b7\u5f97\u94f6\u4e24 ").append(this.buyCounts[this.currentIndex]);
        }
        // The '|' is the line separator used when the message is laid out on the result page.
        msg.append("|\u8bf7\u53ca\u65f6\u4fdd\u5b58!");
        // Purchases not started from this menu close the shop and show a dialog, except type 27,
        // which shows no message.
        if (this.subState != 6) {
            GameCanvas.game.scene.popup = null;
            GameCanvas.game.scene.serviceShop = null;
            if (this.purchaseType != purchaseTable[27][0]) {
                GameCanvas.game.showDialog(msg.toString(), (byte) 0, 0);
            }
        } else {
            // The result page reuses any layout already filled by the level-up branch and appends
            // the message to it.
            if (this.purchaseResult == null) {
                this.purchaseResult = new RichTextLayout();
                this.purchaseResult.setPosition(this.panelX, this.textY);
                this.purchaseResult.setSize(this.panelWidth, this.panelHeight);
            }
            this.purchaseResult.parseText(msg.toString(), "|", 16777215);
            this.purchaseResult.computePages();
            this.state = (byte) 2;
        }
        GameCanvas.game.scene.busy = false;
    }

    /**
     * Writes all purchase state into one record under GameData.smsPrefix; the field order and
     * widths must match loadState exactly or every later field is read wrongly.
     */
    public static void saveState() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            byte i;
            dos.writeByte(SmsConfig.smsCount);
            dos.writeByte(SmsConfig.payMode);
            dos.writeInt(ShopScreen2.playCount);
            for (i = 0; i < ShopScreen2.attackBoost.length; ++i) {
                dos.writeShort(ShopScreen2.attackBoost[i]);
            }
            for (i = 0; i < ShopScreen2.dropBoost.length; ++i) {
                dos.writeShort(ShopScreen2.dropBoost[i]);
            }
            dos.writeBoolean(ShopScreen2.featureUnlocked);
            dos.writeBoolean(ShopScreen2.featureUnlockedB);
            dos.writeShort(ShopScreen2.bonusAmount);
            dos.writeShort(ShopScreen2.refineLevel);
            dos.writeBoolean(ShopScreen2.hasMount);
            // Lists are stored as a short count followed by that many shorts; a null list is
            // written as count 0.
            int itemCount = ShopScreen2.ownedItemIds != null ? ShopScreen2.ownedItemIds.length : 0;
            dos.writeShort(itemCount);
            if (itemCount > 0) {
                for (i = 0; i < itemCount; ++i) {
                    dos.writeShort(ShopScreen2.ownedItemIds[i]);
                }
            }
            dos.writeByte(ShopScreen2.mountLevel);
            dos.writeBoolean(ShopScreen2.hasUpgradeD);
            dos.writeByte(ShopScreen2.saveVersion);
            int rewardCount = GiftPackScreen.claimedRewards != null ? GiftPackScreen.claimedRewards.length : 0;
            dos.writeShort(rewardCount);
            if (rewardCount > 0) {
                for (i = 0; i < rewardCount; ++i) {
                    dos.writeShort(GiftPackScreen.claimedRewards[i]);
                }
            }
            dos.writeShort(ShopScreen2.luckBonus);
            dos.writeBoolean(ShopScreen2.hasSkillE);
            dos.writeBoolean(ShopScreen2.hasRelicG);
            dos.writeByte(Badge.maxPerOwner);
            dos.writeBoolean(ShopScreen2.hasBonusF);
            for (i = 0; i < ShopScreen2.skillMastery.length; ++i) {
                dos.writeShort(ShopScreen2.skillMastery[i]);
            }
            byte[] stateData = bos.toByteArray();
            GameData.writeRecord(GameData.smsPrefix, stateData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the record in exactly saveState's order; with no record stored, all fields keep their
     * current values.
     */
    public static void loadState() {
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;
        byte[] stateData;
        if ((stateData = GameData.readRecord(GameData.smsPrefix)) != null) {
            bis = new ByteArrayInputStream(stateData);
            dis = new DataInputStream(bis);
            try {
                byte i;
                SmsConfig.smsCount = dis.readByte();
                SmsConfig.payMode = dis.readByte();
                ShopScreen2.playCount = dis.readInt();
                for (i = 0; i < ShopScreen2.attackBoost.length; ++i) {
                    ShopScreen2.attackBoost[i] = dis.readShort();
                }
                for (i = 0; i < ShopScreen2.dropBoost.length; ++i) {
                    ShopScreen2.dropBoost[i] = dis.readShort();
                }
                ShopScreen2.featureUnlocked = dis.readBoolean();
                ShopScreen2.featureUnlockedB = dis.readBoolean();
                ShopScreen2.bonusAmount = dis.readShort();
                ShopScreen2.refineLevel = dis.readShort();
                ShopScreen2.hasMount = dis.readBoolean();
                int itemCount = dis.readShort();
                // A count of 0 or less leaves the list as it was rather than clearing it.
                if (itemCount > 0) {
                    ShopScreen2.ownedItemIds = new short[itemCount];
                    for (i = 0; i < itemCount; ++i) {
                        ShopScreen2.ownedItemIds[i] = dis.readShort();
                    }
                }
                ShopScreen2.mountLevel = dis.readByte();
                ShopScreen2.hasUpgradeD = dis.readBoolean();
                ShopScreen2.saveVersion = dis.readByte();
                int count2 = dis.readShort();
                if (count2 > 0) {
                    GiftPackScreen.claimedRewards = new short[count2];
                    for (i = 0; i < count2; ++i) {
                        GiftPackScreen.claimedRewards[i] = dis.readShort();
                    }
                }
                ShopScreen2.luckBonus = dis.readShort();
                ShopScreen2.hasSkillE = dis.readBoolean();
                ShopScreen2.hasRelicG = dis.readBoolean();
                Badge.maxPerOwner = dis.readByte();
                ShopScreen2.hasBonusF = dis.readBoolean();
                for (i = 0; i < ShopScreen2.skillMastery.length; ++i) {
                    ShopScreen2.skillMastery[i] = dis.readShort();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts payment for a purchase type; reason 0 means the caller is a ShopScreen2, any other
     * value a BattleScreen, and the caller is cast to that class.
     */
    public static void openPurchaseDialog(byte type, String description, int reason, CompletionListener caller) {
        if (caller == null) {
            return;
        }
        // Once the configured spending total is reached the purchase completes without a payment popup
        if (SmsConfig.maxPayTotal > 0 && (ShopScreen2.playCount >= SmsConfig.maxPayTotal || SmsConfig.maxPayTotal <= 0)) {
            // Finishes at once: the shop applies the reward or the battle screen closes, then the
            // state is saved.
            if (reason == 0) {
                ((ShopScreen2) caller).completePurchase();
            } else {
                ((BattleScreen) caller).close();
            }
            ShopScreen2.saveState();
            return;
        }
        // Without phone numbers configured the purchase is reported to the caller as successful.
        if (SmsConfig.smsPhoneNums == null) {
            caller.onComplete(0);
            return;
        }
        GameCanvas.game.scene.popup = new Popup();
        GameCanvas.game.scene.popup.setSize(GameCanvas.game.screenWidth, GameCanvas.game.screenHeight);
        // Mode 1 opens an SMS popup with two-digit price and id fields; mode 2 opens a link popup;
        // other modes open the popup with no content.
        if (SmsConfig.mode == 1 && SmsConfig.smsCommands != null && SmsConfig.smsPhoneNums != null) {
            // Values below 10 get a leading zero, so 3 becomes "03" and 13 stays "13".
            String priceStr = ShopScreen2.purchaseTable[type][1] < 10 ? new StringBuffer().append("0").append(ShopScreen2.purchaseTable[type][1]).toString() : new StringBuffer().append("").append(ShopScreen2.purchaseTable[type][1]).toString();
            String idStr = type < 10 ? new StringBuffer().append("0").append(type).toString() : new StringBuffer().append("").append(type).toString();
            GameCanvas.game.scene.popup.setShadow(GameConfig.useShadow);
            GameCanvas.game.scene.popup.openSms(2, SmsConfig.smsCommands[0], SmsConfig.smsPhoneNums[0], SmsConfig.smsMsg, SmsConfig.gameId, SmsConfig.channelId, GameConfig.modelNo, priceStr, idStr, SmsConfig.subChannels, description, caller);
        } else if (SmsConfig.mode == 2 && SmsConfig.smsPrefixes != null && SmsConfig.smsPhoneNums != null) {
            GameCanvas.game.scene.popup.openLink(SmsConfig.smsPrefixes[0], SmsConfig.smsPhoneNums[0], SmsConfig.smsMsg, description, caller);
        }
        // Moving the caller to state or mode 3 routes its keys and painting to the popup until
        // onComplete runs.
        if (reason == 0) {
            ((ShopScreen2) caller).state = (byte) 3;
        } else {
            ((BattleScreen) caller).mode = (byte) 3;
        }
    }

    /**
     * Result 0 counts the payment, applies the reward and saves; any other result cancels and
     * shows a failure message.
     */
    public final void onComplete(int result) {
        if (result == 0) {
            ShopScreen2.playCount += SmsConfig.price * SmsConfig.sendTimes;
            this.completePurchase();
            ShopScreen2.saveState();
        } else {
            // A failed purchase from this menu returns to the list; otherwise the shop is closed.
            if (this.subState != 6) {
                GameCanvas.game.scene.popup = null;
                GameCanvas.game.scene.serviceShop = null;
            } else {
                this.state = (byte) 0;
            }
            // Types 22, 0 and 18 notify the scene or battle on failure too, so they resume as they
            // would after success.
            if (this.purchaseType == purchaseTable[22][0]) {
                GameCanvas.game.scene.onComplete(0);
            } else if (this.purchaseType == purchaseTable[0][0]) {
                GameCanvas.game.scene.battle.onShopClosed();
            } else if (this.purchaseType == purchaseTable[18][0]) {
                GameCanvas.game.scene.battle.onShopClosed();
            }
            GameCanvas.game.showMessage("\u8d2d\u4e70\u5931\u8d25", true);
            GameCanvas.game.scene.busy = false;
        }
    }

    /**
     * Builds the description for a purchase type, refuses types that have reached their limit, and
     * then opens either the payment popup or the description dialog.
     */
    public final void showPurchaseInfo(byte type) {
        StringBuffer info = new StringBuffer();
        // The text starts with prefixText when set, otherwise the selected entry's non-empty note.
        if (this.prefixText != null && !this.prefixText.equals("")) {
            info.append(this.prefixText);
        } else if (this.menuNotes != null && this.currentIndex < this.menuNotes.length && !"".equals(this.menuNotes[this.currentIndex])) {
            info.append(this.menuNotes[this.currentIndex]);
        }
        // Multiplier types show the current value when above 1 and the value after purchase; at 5
        // or more a message is shown and nothing opens.
        if (type == purchaseTable[3][0]) {
            if (ShopScreen2.attackBoost[2] > 1) {
                info.append("\u5f53\u524d\u62e5\u6709").append(ShopScreen2.attackBoost[2]).append("\u500d\u6218\u6597\u7ecf\u9a8c");
            }
            if (ShopScreen2.attackBoost[2] >= 5) {
                ShopScreen2.showMessage(new StringBuffer().append("\u60a8\u5f53\u524d\u6709\u6700\u9ad8\u7684").append(ShopScreen2.attackBoost[2]).append("\u500d\u6218\u6597\u7ecf\u9a8c\uff0c\u4e0d\u7528\u518d\u4e70\u4e86\uff01").toString());
                return;
            }
            // '#' marks where the dialog layout breaks the line.
            info.append("#\u672c\u6b21\u8d2d\u4e70\u5c06\u83b7\u5f97").append(ShopScreen2.attackBoost[2] + 1).append("\u500d\u6218\u6597\u7ecf\u9a8c");
        } else if (type == purchaseTable[29][0]) {
            if (ShopScreen2.skillMastery[2] > 1) {
                info.append(new StringBuffer().append("\u5f53\u524d\u62e5\u6709").append(ShopScreen2.skillMastery[2]).append("\u500d\u6280\u80fd\u719f\u7ec3\u5ea6").toString());
            }
            if (ShopScreen2.skillMastery[2] >= 5) {
                ShopScreen2.showMessage(new StringBuffer().append("\u60a8\u5f53\u524d\u6709\u6700\u9ad8\u7684").append(ShopScreen2.skillMastery[2]).append("\u500d\u6280\u80fd\u719f\u7ec3\u5ea6\uff0c\u4e0d\u7528\u518d\u4e70\u4e86\uff01").toString());
                return;
            }
            info.append(new StringBuffer().append("#\u672c\u6b21\u8d2d\u4e70\u5c06\u83b7\u5f97").append(ShopScreen2.skillMastery[2] + 2).append("\u500d\u6280\u80fd\u719f\u7ec3\u5ea6").toString());
        } else if (type == purchaseTable[4][0]) {
            if (ShopScreen2.dropBoost[2] > 1) {
                info.append("\u5f53\u524d\u62e5\u6709").append(ShopScreen2.dropBoost[2]).append("\u500d\u6218\u6597\u6389\u7387");
            }
            if (ShopScreen2.dropBoost[2] >= 5) {
                ShopScreen2.showMessage(new StringBuffer().append("\u60a8\u5f53\u524d\u6709\u6700\u9ad8\u7684").append(ShopScreen2.dropBoost[2]).append("\u500d\u6218\u6597\u6389\u7387\uff0c\u4e0d\u7528\u518d\u4e70\u4e86\uff01").toString());
                return;
            }
            info.append("#\u672c\u6b21\u8d2d\u4e70\u5c06\u83b7\u5f97").append(ShopScreen2.dropBoost[2] + 1).append("\u500d\u6218\u6597\u6389\u7387");
        } else if (type == purchaseTable[8][0]) {
            // This type opens a BattleScreen overlay with the entry's count and returns; the
            // overlay then takes all keys and painting.
            if (GameCanvas.game.scene.overlay == null) {
                GameCanvas.game.scene.overlay = new BattleScreen(this.buyCounts[this.selectedIndex], 0);
            }
            GameCanvas.game.scene.overlay.start();
            GameCanvas.game.scene.overlayOpen = true;
            return;
        } else if (type == purchaseTable[9][0]) {
            // At refine level 3 or more the purchase is refused with a message.
            if (ShopScreen2.refineLevel >= 3) {
                ShopScreen2.showMessage(new StringBuffer().append("\u6253\u602a\u7206\u51fa\u6216\u62bd\u5956\u83b7\u5f97\u7684\u88c5\u5907\u7684\u6700\u9ad8\u7cbe\u70bc\u7b49\u7ea7\u63d0\u5347\u5230").append(ShopScreen2.refineLevel + 2).append("\uff0c\u4e0d\u80fd\u518d\u4e70\u4e86\uff01").toString());
                return;
            }
            info.append(new StringBuffer().append("\uff08\u672c\u6b21\u8d2d\u4e70\u53ef\u5c06\u6253\u602a\u7206\u51fa\u6216\u62bd\u5956\u83b7\u5f97\u7684\u88c5\u5907\u7684\u6700\u9ad8\u7cbe\u70bc\u7b49\u7ea7\u63d0\u5347\u5230").append(ShopScreen2.refineLevel + 3).append(")").toString());
        } else if (type == purchaseTable[14][0]) {
            if (ShopScreen2.hasMount) {
                ShopScreen2.showMessage("\u60a8\u5df2\u5f00\u901a\u6b64\u529f\u80fd\uff0c\u4e0d\u7528\u518d\u4e70\u4e86\uff01");
                return;
            }
        } else if (type == purchaseTable[17][0]) {
            // The mount description and animation depend on the current level: 0 offers the first
            // mount and 1 the second.
            if (mountLevel >= 2) {
                ShopScreen2.showMessage("\u60a8\u5df2\u6709\u201c\u98de\u884c\u5750\u9a91\u201d\uff0c\u4e0d\u7528\u518d\u4e70\u4e86\uff01");
                return;
            }
            String avPath;
            if (mountLevel == 0) {
                avPath = "/av/qima.av";
                info.append(new StringBuffer().append("\u8d2d\u4e70\u201c\u795e\u9a79\u201d\uff08\u79fb\u52a8\u52a0\u5feb\uff0c\u540c\u65f6\u4e0d\u9047\u654c\uff09\uff0c\u5e76\u589e\u52a0\u5168\u961f\u4eba\u5458\uff08\u5305\u62ec\u540e\u9762\u52a0\u5165\u961f\u4f0d\u7684\u4eba\uff09").append(Unit.statNames[0]).append("\u6700\u5927\u503c").append(ShopScreen2.upgradeStats[0][0]).append("\uff0c").append(Unit.statNames[1]).append("\u6700\u5927\u503c").append(ShopScreen2.upgradeStats[0][1]).append("\uff0c").append(Unit.statNames[2]).append(ShopScreen2.upgradeStats[0][2]).toString());
            } else {
                avPath = "/av/feima.av";
                info.append(new StringBuffer().append("\u8d2d\u4e70\u201c\u82cd\u7a79\u96d5\u201d\uff08\u81ea\u7531\u7ff1\u7fd4\uff0c\u7a7f\u8d8a\u78b0\u649e\uff0c\u540c\u65f6\u4e0d\u9047\u654c\uff09\uff0c\u5e76\u589e\u52a0\u5168\u961f\u4eba\u5458\uff08\u5305\u62ec\u540e\u9762\u52a0\u5165\u961f\u4f0d\u7684\u4eba\uff09").append(Unit.statNames[0]).append("\u6700\u5927\u503c").append(ShopScreen2.upgradeStats[1][0]).append("\uff0c").append(Unit.statNames[1]).append("\u6700\u5927\u503c").append(ShopScreen2.upgradeStats[1][1]).append("\uff0c").append(Unit.statNames[2]).append(ShopScreen2.upgradeStats[1][2]).toString());
            }
            // A new sprite is loaded for each call and placed 60 pixels below the text top,
            // centred; the description then starts carouselOffset lower.
            this.carousel = new Sprite();
            this.carousel.loadWithIndex(avPath, "/av/pics", 0);
            this.carouselOffset = (short) 75;
            this.carousel.setSequence(0);
            this.promptY = (short) (this.textY + 60);
            this.carousel.setPosition(GameCanvas.game.screenWidth >> 1, this.promptY);
        } else if (type == purchaseTable[18][0]) {
            if (ShopScreen2.hasUpgradeD) {
                ShopScreen2.showMessage("\u60a8\u5df2\u5f00\u901a\u6b64\u529f\u80fd\uff0c\u4e0d\u7528\u518d\u4e70\u4e86\uff01");
                return;
            }
        } else if (type == purchaseTable[20][0]) {
            if (ShopScreen2.hasSkillE) {
                ShopScreen2.showMessage("\u60a8\u5df2\u5f00\u901a\u6b64\u529f\u80fd\uff0c\u4e0d\u7528\u518d\u4e70\u4e86\uff01");
                return;
            }
        } else if (type == purchaseTable[12][0]) {
            StringBuffer checkMsg;
            // Refuses the lottery when the draws would overflow the equipment bag; with capacity
            // 30, 28 held and 5 draws, 33 is over 30, so the message reports 2 free slots.
            if (GameData.countAllEquips() + this.buyCounts[this.currentIndex] > GameData.chitWidthBase) {
                checkMsg = new StringBuffer();
                checkMsg.append("\u5305\u88f9\u4e2d\u88c5\u5907\u683c\u5b50");
                if (GameData.chitWidthBase - GameData.countAllEquips() > 0) {
                    checkMsg.append("\u5269").append(GameData.chitWidthBase - GameData.countAllEquips()).append("\u683c");
                } else {
                    checkMsg.append("\u5df2\u6ee1");
                }
                checkMsg.append("\uff0c\u8bf7\u6e05\u7406\u51fa").append(this.buyCounts[this.currentIndex]).append("\u683c\u5b50\u518d\u6765\u5427");
                ShopScreen2.showMessage(checkMsg.toString());
                return;
            }
        }
        int panelH = this.panelHeight;
        // The popup-paid shop opens the payment popup at once, except for the mount type when the
        // scene is not busy, which shows a description dialog first with space kept for the
        // animation.
        if (this.shopKind == 1) {
            if (type != purchaseTable[17][0] || GameCanvas.game.scene.busy) {
                this.openPurchaseDialog(type, info.toString(), 0, this);
                return;
            }
            if (type == purchaseTable[17][0] && this.carousel != null) {
                panelH -= this.carouselOffset;
            }
        }
        // In the silver shop the price comes from buyPrices; outside subState 6 the earlier
        // priceCost stays.
        if (this.subState == 6 && this.buyPrices != null) {
            this.priceCost = this.buyPrices[this.currentIndex];
        }
        this.dialog = new RichTextLayout();
        this.dialog.setPosition(this.panelX, this.textY);
        this.dialog.setSize(this.panelWidth, panelH);
        this.dialog.parseText(info.toString(), "#", 16777215);
        // Shops other than the popup-paid one add a line with the cost and the player's current
        // silver.
        if (this.shopKind != 1) {
            this.dialog.parseText(new StringBuffer().append("\u9700\u82b1\u8d39\u94f6\u4e24\uff1a").append(this.priceCost).append("\uff0c\u5f53\u524d\u94f6\u4e24\uff1a").append(GameData.money).toString(), "\n", 0);
        }
        this.dialog.computePages();
        // Pages are computed before the state changes so the first paint of state 1 has a laid-out
        // dialog.
        this.state = (byte) 1;
    }

    /**
     * Draws the paper frame inset 32 pixels at the sides, 27 at the top and 21 at the bottom, and
     * returns its rectangle as x, y, width, height.
     */
    public static short[] getPanelRect(Graphics g, boolean clipScreen) {
        return GameScreen.drawPaperFrame(g, 32, 27, GameCanvas.game.screenWidth - 64, GameCanvas.game.screenHeight - 48, clipScreen, false, true, 9979137, 80, false);
    }
}
