/*
 * Builds the rows of one of five shop modes (buying items, materials or equipment, or selling bag
 * contents or equipment) and shows them as a selectable list with a detail panel, a quantity
 * chooser and a money footer. loadImages must run first: it fills itemList, either from the shop
 * tables parsed out of /bin/shop.txt or from the player's bags in GameData, and then fills the
 * list from those rows. handleKey switches between browsing (state 0) and choosing a quantity
 * (state 1), and opens a confirm dialog. buy and sell then apply the quantity to the row at the
 * cursor, changing GameData money and bags. The three static shop tables are shared by every
 * instance, are parsed on first use and are cleared when the right soft key closes the shop.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps the per-open state of one shop: its mode, the price rows, the cursor, the quantity and the
 * list widget that paint and handleKey work on.
 */
public final class ShopScreen {
    // Per shop: [0] = shop id row, [1] = ids offered in that shop
    private static short[][][] shopItems;
    /**
     * Same layout as shopItems, filled from the "equip:" section and searched in mode 3.
     */
    private static short[][][] equipItems;
    /**
     * Same layout as shopItems, filled from the "mat:" section and searched in mode 5.
     */
    private static short[][][] matItems;
    /**
     * Compared with the first value of each table row's id row in findIndex; a value of 30 or more
     * also selects title image 20 in loadImages.
     */
    byte shopId;
    // Rows of {id, price, count, kind}; kind is 1 = item / 2 = material when selling, the serial when selling equipment
    private int[][] itemList;
    /**
     * Units chosen in state 1. It starts at 1, cannot drop below 1 through the LEFT key, and is
     * set back to 1 after each completed buy or sell and on cancel.
     */
    short quantity = 1;
    // 1 = buy items, 2 = sell items and materials, 3 = buy equipment, 4 = sell equipment, 5 = buy materials
    byte mode;
    // 0 = browsing the list, 1 = choosing the quantity
    byte state;
    /**
     * Index into itemList for the highlighted row. In state 0 it is copied from
     * listMenu.selectedIndex after each navigation key, and paint, buy and sell read the row at
     * this index.
     */
    private short cursor = 0;
    private ChoiceList listMenu;
    private Image titleImage;
    private Image moneyImage;
    /**
     * Copied into scene.subMode when the shop closes. A value of 2 also notifies an active battle,
     * and 0 restores and refreshes the scene view and advances its script.
     */
    byte returnMode;
    /**
     * Cleared when the right soft key closes the shop in state 0.
     */
    static boolean active;

    /**
     * Order matters here: buildItemList must fill itemList before refreshList reads it, and the
     * cursor is reset so the detail panel starts on the first row. The title index is 17 for modes
     * 1 and 2 and 22 for modes 3 and 4; materials mode or a shopId of 30 or more overrides it to
     * 20. For example, mode 3 with shopId 31 loads wenzi20.png.
     */
    public final void loadImages() {
        this.buildItemList();
        // Digit set 4 is what paint uses for the quantity, the money and the price.
        UiRenderer.loadDigitImages(4);
        // The arrow image is a static on Task, so it is loaded only when no earlier screen has
        // already set it.
        if (Task.arrowImage == null) {
            Task.arrowImage = ResourceCache.loadImageOwned("/sys/arrow05.png", 0);
        }
        if (this.titleImage == null) {
            int titleIdx = 17;
            if (this.mode == 1 || this.mode == 2) {
                titleIdx = 17;
            } else if (this.mode == 3 || this.mode == 4) {
                titleIdx = 22;
            }
            if (this.shopId >= 30 || this.mode == 5) {
                titleIdx = 20;
            }
            this.titleImage = ResourceCache.loadImageOwned("/sys/wenzi" + titleIdx + ".png", 0);
        }
        if (this.moneyImage == null) {
            this.moneyImage = ResourceCache.loadImageOwned("/sys/rongliang.png", 0);
        }
        this.cursor = 0;
        this.refreshList();
    }

    /**
     * Linear search of the table for the current mode for the row whose first id equals shopId. It
     * returns -1 when shopId is 0 or negative, when the table is not loaded, when nothing matches,
     * and in modes 2 and 4, which have no table.
     */
    private short findIndex(int shopId) {
        short notFound = -1;
        short index;
        if (this.mode == 1) {
            for (index = 0; shopId > 0 && shopItems != null && index < shopItems.length; ++index) {
                if (shopItems[index][0][0] == shopId) {
                    return index;
                }
            }
        } else if (this.mode == 3) {
            for (index = 0; shopId > 0 && equipItems != null && index < equipItems.length; ++index) {
                if (equipItems[index][0][0] == shopId) {
                    return index;
                }
            }
        } else if (this.mode == 5) {
            for (index = 0; shopId > 0 && matItems != null && index < matItems.length; ++index) {
                if (matItems[index][0][0] == shopId) {
                    return index;
                }
            }
        }

        return notFound;
    }

    /**
     * Purchase modes (1, 5, 3) take the offered ids from this shop's table row and price them from
     * the data tables. Selling modes (2, 4) walk the player's bags instead. If the shop id is not
     * found, the method returns before touching itemList, so any previous rows stay in place.
     */
    private void buildItemList() {
        short shopIndex;
        short slot;
        if (this.mode == 1) {
            GameData.loadItemTables();
            loadShopData();
            if ((shopIndex = this.findIndex(this.shopId)) < 0) {
                return;
            }

            short[] itemIds;
            if ((itemIds = shopItems[shopIndex][1]) != null) {
                // The array is sized to the whole id list, so an id that is missing from the item
                // data leaves an all-zero row in place.
                this.itemList = new int[itemIds.length][4];

                for (slot = 0; slot < itemIds.length; ++slot) {
                    short itemIndex;
                    if ((itemIndex = GameData.indexOfItem(itemIds[slot])) >= 0) {
                        this.itemList[slot][0] = itemIds[slot];
                        this.itemList[slot][1] = GameData.itemBuyPrices[itemIndex];
                        if (GameCanvas.game.scene.battle != null) {
                            // During a battle the buy price rises by 20% using integer maths: 50
                            // becomes 50 + 1000/100 = 60, and 7 becomes 7 + 140/100 = 8.
                            this.itemList[slot][1] += this.itemList[slot][1] * 20 / 100;
                        }

                        // The count column is only checked when selling, so in purchase modes the
                        // quantity is limited by money alone.
                        this.itemList[slot][2] = 1;
                    }
                }
            }
        } else if (this.mode == 5) {
            GameData.loadItemTables();
            loadShopData();
            if ((shopIndex = this.findIndex(this.shopId)) < 0) {
                return;
            }

            short[] matIds;
            if ((matIds = matItems[shopIndex][1]) != null) {
                this.itemList = new int[matIds.length][4];

                for (slot = 0; slot < matIds.length; ++slot) {
                    short matIndex;
                    if ((matIndex = GameData.indexOfMat(matIds[slot])) >= 0) {
                        this.itemList[slot][0] = matIds[slot];
                        this.itemList[slot][1] = GameData.matBuyPrices[matIndex];
                        this.itemList[slot][2] = 1;
                    }
                }
            }
        } else if (this.mode == 3) {
            Equipment.loadData();
            loadShopData();
            if ((shopIndex = this.findIndex(this.shopId)) < 0) {
                return;
            }

            short[] equipIds;
            if ((equipIds = equipItems[shopIndex][1]) != null) {
                this.itemList = new int[equipIds.length][4];

                for (slot = 0; slot < equipIds.length; ++slot) {
                    short equipIndex;
                    if ((equipIndex = Equipment.findItemIndex(equipIds[slot])) >= 0) {
                        this.itemList[slot][0] = equipIds[slot];
                        this.itemList[slot][1] = Equipment.buyPrices[equipIndex];
                        this.itemList[slot][2] = 1;
                    }
                }
            }
        } else {
            Vector entries;
            if (this.mode == 2) {
                GameData.loadItemTables();
                // itemList is reset first, so an empty bag leaves it null, and handleKey then
                // ignores confirm in state 0.
                this.itemList = null;
                entries = new Vector();
                if (GameData.itemBag != null) {
                    for (slot = 0; slot < GameData.itemBag.length; ++slot) {
                        short itemId = GameData.itemBag[slot][0];
                        short itemIndex;
                        if ((itemIndex = GameData.indexOfItem(itemId)) >= 0) {
                            short price = GameData.itemSellPrices[itemIndex];
                            // Entries with a sell price of 0 or less never appear in the sell
                            // list.
                            if (price > 0) {
                                if (ShopScreen2.hasMount) {
                                    // With hasMount set the sell price rises by half, rounded
                                    // down: 30 becomes 45, and 5 becomes 7.
                                    price += price / 2;
                                }

                                short count = GameData.itemBag[slot][1];
                                // Kind 1 in column 3 routes this row to the item tables in
                                // refreshList, paint and sell.
                                entries.addElement(new int[]{itemId, price, count, 1});
                            }
                        }
                    }
                }

                if (GameData.stuffBag != null) {
                    for (slot = 0; slot < GameData.stuffBag.length; ++slot) {
                        short matId = GameData.stuffBag[slot][0];
                        short matIndex;
                        if ((matIndex = GameData.indexOfMat(matId)) >= 0) {
                            short price = GameData.matSellPrices[matIndex];
                            if (price > 0) {
                                if (ShopScreen2.hasMount) {
                                    price += price / 2;
                                }

                                short count = GameData.stuffBag[slot][1];
                                // Kind 2 marks a material, so sell consumes it from stuffBag
                                // rather than itemBag.
                                entries.addElement(new int[]{matId, price, count, 2});
                            }
                        }
                    }
                }

                if (entries.size() > 0) {
                    this.itemList = new int[entries.size()][4];
                    // copyInto works here because every element added to the Vector is an int[4]
                    // row.
                    entries.copyInto(this.itemList);
                }
            } else if (this.mode == 4) {
                Equipment.loadData();
                this.itemList = null;
                entries = new Vector();

                // Each owned piece becomes its own row with count 1 and its serial in column 3,
                // which lets sell remove that exact piece. Unlike mode 2, there is no price
                // filter, so pieces priced at 0 are listed too.
                for (int group = 0; GameData.equipBag != null && group < GameData.equipBag.length; ++group) {
                    for (int pos = 0; GameData.equipBag[group] != null && pos < GameData.equipBag[group].length; ++pos) {
                        short equipIndex;
                        if ((equipIndex = Equipment.findItemIndex(GameData.equipBag[group][pos].itemId)) >= 0) {
                            short price = Equipment.sellPrices[equipIndex];
                            entries.addElement(new int[]{GameData.equipBag[group][pos].itemId, price, 1, GameData.equipBag[group][pos].serial});
                        }
                    }
                }

                if (entries.size() > 0) {
                    this.itemList = new int[entries.size()][4];
                    entries.copyInto(this.itemList);
                }
            }
        }

    }

    /**
     * Parses the three sections only while at least one table is still null. Each row's column 0
     * is a comma list whose first value is the shop id, and column 1 is the comma list of ids
     * offered there.
     */
    private static void loadShopData() {
        if (shopItems == null || equipItems == null || matItems == null) {
            String text;
            String[][] rows;
            // The file text is read once and reused for the "equip:" and "mat:" sections.
            if ((rows = TextUtil.parseTable(text = TextUtil.loadTextFile("/bin/shop.txt"), "item:", "end", null, "\t")) != null) {
                shopItems = new short[rows.length][2][];

                for (int i = 0; i < rows.length; ++i) {
                    shopItems[i] = new short[2][];
                    shopItems[i][0] = TextUtil.splitShorts(rows[i][0], ",");
                    shopItems[i][1] = TextUtil.splitShorts(rows[i][1], ",");
                }
            }

            if ((rows = TextUtil.parseTable(text, "equip:", "end", null, "\t")) != null) {
                equipItems = new short[rows.length][2][];

                for (int i = 0; i < rows.length; ++i) {
                    equipItems[i] = new short[2][];
                    equipItems[i][0] = TextUtil.splitShorts(rows[i][0], ",");
                    equipItems[i][1] = TextUtil.splitShorts(rows[i][1], ",");
                }
            }

            if ((rows = TextUtil.parseTable(text, "mat:", "end", null, "\t")) != null) {
                matItems = new short[rows.length][2][];

                for (int i = 0; i < rows.length; ++i) {
                    matItems[i] = new short[2][];
                    matItems[i][0] = TextUtil.splitShorts(rows[i][0], ",");
                    matItems[i][1] = TextUtil.splitShorts(rows[i][1], ",");
                }
            }
        }

    }

    /**
     * Rebuilds the list entries from itemList. It resolves each row's name and icon from the item,
     * material or equipment tables, depending on the mode and, in mode 2, on the kind column.
     */
    private void refreshList() {
        try {
            if (this.listMenu == null) {
                this.listMenu = new ChoiceList();
            } else {
                this.listMenu.clear();
            }

            // Mode 2 uses list mode 1 and modes 1, 3, 4 and 5 use list mode 0; any other mode
            // leaves the list mode unchanged.
            if (this.mode != 1 && this.mode != 5 && this.mode != 3 && this.mode != 4) {
                if (this.mode == 2) {
                    this.listMenu.mode = 1;
                }
            } else {
                this.listMenu.mode = 0;
            }

            Image icon = null;
            byte iconWidth = 0;
            byte iconHeight = 0;
            // These icon values persist from one row to the next; they are overwritten only when
            // an icon table is present.
            byte frame = 0;

            for (short row = 0; this.itemList != null && row < this.itemList.length; ++row) {
                short index;
                byte iconId;
                if (this.mode == 5) {
                    if ((index = GameData.indexOfMat(this.itemList[row][0])) >= 0) {
                        if (GameData.itemIconInfo != null) {
                            icon = Equipment.getIcon(iconId = GameData.matIconInfo[index][0]);
                            iconWidth = Equipment.getIconSize(iconId)[0];
                            iconHeight = Equipment.getIconSize(iconId)[1];
                            // Frames are stored 1-based in the icon table and drawn 0-based, so a
                            // stored 3 becomes frame 2.
                            frame = (byte)(GameData.matIconInfo[index][1] - 1);
                        }

                        this.listMenu.addItem(GameData.matNames[index], icon, iconWidth, iconHeight, frame, this.itemList[row][0], this.itemList[row][2], -1);
                    }
                } else if (this.mode == 1) {
                    if ((index = GameData.indexOfItem(this.itemList[row][0])) >= 0) {
                        if (GameData.itemIconInfo != null) {
                            icon = Equipment.getIcon(iconId = GameData.itemIconInfo[index][0]);
                            iconWidth = Equipment.getIconSize(iconId)[0];
                            iconHeight = Equipment.getIconSize(iconId)[1];
                            frame = (byte)(GameData.itemIconInfo[index][1] - 1);
                        }

                        this.listMenu.addItem(GameData.itemNameList[index], icon, iconWidth, iconHeight, frame, this.itemList[row][0], this.itemList[row][2], -1);
                    }
                } else if (this.mode == 2) {
                    // The kind column chooses the table: 1 means items, 2 means materials, and any
                    // other value adds no entry.
                    if (this.itemList[row][3] == 1) {
                        if ((index = GameData.indexOfItem(this.itemList[row][0])) >= 0) {
                            if (GameData.itemIconInfo != null) {
                                icon = Equipment.getIcon(iconId = GameData.itemIconInfo[index][0]);
                                iconWidth = Equipment.getIconSize(iconId)[0];
                                iconHeight = Equipment.getIconSize(iconId)[1];
                                frame = (byte)(GameData.itemIconInfo[index][1] - 1);
                            }

                            this.listMenu.addItem(GameData.itemNameList[index], icon, iconWidth, iconHeight, frame, this.itemList[row][0], this.itemList[row][2], -1);
                        }
                    } else if (this.itemList[row][3] == 2 && (index = GameData.indexOfMat(this.itemList[row][0])) >= 0) {
                        icon = Equipment.getIcon(iconId = GameData.matIconInfo[index][0]);
                        iconWidth = Equipment.getIconSize(iconId)[0];
                        iconHeight = Equipment.getIconSize(iconId)[1];
                        frame = (byte)(GameData.matIconInfo[index][1] - 1);
                        this.listMenu.addItem(GameData.matNames[index], icon, iconWidth, iconHeight, frame, this.itemList[row][0], this.itemList[row][2], -1);
                    }
                } else if ((this.mode == 3 || this.mode == 4) && (index = Equipment.findItemIndex(this.itemList[row][0])) >= 0) {
                    if (Equipment.iconInfo != null) {
                        icon = Equipment.getIcon(iconId = Equipment.iconInfo[index][0]);
                        iconWidth = Equipment.getIconSize(iconId)[0];
                        iconHeight = Equipment.getIconSize(iconId)[1];
                        frame = (byte)(Equipment.iconInfo[index][1] - 1);
                    }

                    String label = Equipment.itemNames[index];
                    if (this.mode == 4) {
                        // In sell mode the owned piece is looked up by its serial, so the label
                        // shows its own display name plus enhancement, for example a name followed
                        // by "+3".
                        Equipment equip = GameData.findEquipById(this.itemList[row][3]);
                        label = equip.getDisplayName() + "+" + equip.enhanceLevel;
                    }

                    this.listMenu.addItem(label, icon, iconWidth, iconHeight, frame, this.itemList[row][0], this.itemList[row][2], -1);
                }
            }

            // Exceptions are caught and printed below, so a failure on one row leaves the rows
            // added before it in the list.
            if (this.listMenu.size() > 0) {
                this.listMenu.selectedIndex = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * When an overlay is open, painting is handed to it. Otherwise the panel is laid out from top
     * to bottom: title, list, divider, the selected row's icon and name with quantity arrows, the
     * description, the money and price footer, and the soft-key buttons.
     */
    public final void paint(Graphics g) {
        if (!GameCanvas.game.scene.overlayOpen) {
            try {
                short[] panel = ShopScreen2.getPanelRect(g, true);
                int top;
                int listY = top = panel[1] + 6;
                // The list area starts as the panel height minus four text lines, and the title's
                // height plus a 3-pixel gap is taken off it.
                int listAreaHeight = panel[3] - (TextUtil.lineHeight << 2);
                if (this.titleImage != null) {
                    g.drawImage(this.titleImage, panel[0] + panel[2] / 2, top, Graphics.HCENTER | Graphics.TOP);
                    listY += this.titleImage.getHeight() + 3;
                    listAreaHeight -= this.titleImage.getHeight() + 3;
                }

                int textX = panel[0] + 12;
                // Space kept below the list is twice (lineHeight + 2) plus 10, because + binds
                // tighter than <<; for example, a lineHeight of 12 gives 38.
                byte reserved = (byte)((TextUtil.lineHeight + 2 << 1) + 10);
                short listWidth = (short)(panel[2] - 21);
                int listHeight = listAreaHeight - reserved;
                if (this.listMenu != null) {
                    // Each list row is six characters wide and one line plus 2 pixels tall.
                    this.listMenu.setItemSize(6 * TextUtil.charWidth, TextUtil.lineHeight + 2);
                    this.listMenu.setBounds(textX, listY, listWidth, listHeight);
                    this.listMenu.paint(g);
                }

                short lineY = (short)(listY + listHeight);
                GameScreen.drawDivider(g, panel[0] + 6, lineY, panel[2] - 12);
                lineY += 3;
                if (this.itemList != null && this.cursor < this.itemList.length) {
                    Image icon = null;
                    byte iconWidth = 0;
                    byte iconHeight = 0;
                    short frame = 0;
                    String name = "";
                    short index;
                    byte iconId;
                    // The detail row uses the equipment tables in modes 3 and 4, the item tables
                    // in mode 1 or for kind 1 rows in mode 2, and the material tables in mode 5 or
                    // for kind 2 rows in mode 2.
                    if (this.mode != 1 && this.mode != 2 && this.mode != 5) {
                        if ((this.mode == 3 || this.mode == 4) && (index = Equipment.findItemIndex(this.itemList[this.cursor][0])) >= 0) {
                            icon = Equipment.getIcon(iconId = Equipment.iconInfo[index][0]);
                            iconWidth = Equipment.getIconSize(iconId)[0];
                            iconHeight = Equipment.getIconSize(iconId)[1];
                            frame = (short)(Equipment.iconInfo[index][1] - 1);
                            name = Equipment.itemNames[index];
                        }
                    } else if (this.itemList[this.cursor][3] != 2 && this.mode != 5) {
                        if ((index = GameData.indexOfItem(this.itemList[this.cursor][0])) >= 0) {
                            icon = Equipment.getIcon(iconId = GameData.itemIconInfo[index][0]);
                            iconWidth = Equipment.getIconSize(iconId)[0];
                            iconHeight = Equipment.getIconSize(iconId)[1];
                            frame = (short)(GameData.itemIconInfo[index][1] - 1);
                            name = GameData.itemNameList[index];
                        }
                    } else if ((this.mode == 2 && this.itemList[this.cursor][3] == 2 || this.mode == 5) && (index = GameData.indexOfMat(this.itemList[this.cursor][0])) >= 0) {
                        icon = Equipment.getIcon(iconId = GameData.matIconInfo[index][0]);
                        iconWidth = Equipment.getIconSize(iconId)[0];
                        iconHeight = Equipment.getIconSize(iconId)[1];
                        frame = (short)(GameData.matIconInfo[index][1] - 1);
                        name = GameData.matNames[index];
                    }

                    // lineY moves to the bottom of the icon row, because both the icon and the
                    // name are drawn bottom-anchored.
                    lineY = (short)(lineY + (iconHeight + 1));
                    if (icon != null) {
                        TextUtil.drawImageRegion(g, icon, iconWidth, iconHeight, frame, textX, lineY - (TextUtil.lineHeight - iconHeight) / 2, Graphics.LEFT | Graphics.BOTTOM, 0);
                        g.setColor(16777215);
                        g.drawString(name, textX + iconWidth + 3, lineY, Graphics.LEFT | Graphics.BOTTOM);
                    }

                    int arrowY = lineY - iconHeight / 2;
                    if (UiRenderer.digitImage4 != null) {
                        // The width of the quantity in digits places the second arrow left of the
                        // number; for example, a quantity of 12 with 6-pixel digits gives 12
                        // pixels.
                        byte numberWidth = (byte)(TextUtil.digitCount(this.quantity) * UiRenderer.digit4Width);
                        // The arrow image holds two frames side by side, so one frame is half the
                        // image width. bounceOffset shifts both arrows outward from the number.
                        byte arrowWidth = (byte)(Task.arrowImage.getWidth() >> 1);
                        byte arrowHeight = (byte)Task.arrowImage.getHeight();
                        short arrowX = (short)(panel[0] + panel[2] - 9);
                        byte arrowOffset = GameCanvas.game.bounceOffset;
                        if (this.state == 1) {
                            TextUtil.drawImageRegion(g, Task.arrowImage, arrowWidth, arrowHeight, 1, arrowX + arrowOffset, arrowY, Graphics.VCENTER | Graphics.RIGHT, 0);
                            TextUtil.drawNumber(g, this.quantity, arrowX - arrowWidth, arrowY, UiRenderer.digitImage4, UiRenderer.digit4Width, UiRenderer.digit4Height, Graphics.VCENTER | Graphics.RIGHT);
                            // The arrow left of the number appears only above 1, matching the LEFT
                            // key's lower limit.
                            if (this.quantity > 1) {
                                TextUtil.drawImageRegion(g, Task.arrowImage, arrowWidth, arrowHeight, 0, arrowX - arrowWidth - numberWidth - arrowOffset, arrowY, Graphics.VCENTER | Graphics.RIGHT, 0);
                            }
                        }
                    }
                }

                byte footerHeight;
                if (this.moneyImage != null) {
                    int moneyX = panel[0] + 25;
                    int moneyY = panel[1] + panel[3] - this.moneyImage.getHeight() / 2 - 3;
                    footerHeight = (byte)(this.moneyImage.getHeight() + 3);
                    TextUtil.drawImageRegion(g, this.moneyImage, this.moneyImage.getWidth() >> 1, this.moneyImage.getHeight(), 1, moneyX, moneyY, Graphics.VCENTER | Graphics.LEFT, 0);
                    TextUtil.drawNumber(g, GameData.money, moneyX + this.moneyImage.getWidth() / 2 + 5, moneyY, UiRenderer.digitImage4, UiRenderer.digit4Width, UiRenderer.digit4Height, Graphics.VCENTER | Graphics.LEFT);
                    if (this.itemList != null && this.cursor < this.itemList.length) {
                        // The price covers the chosen quantity in state 1 and a single unit while
                        // browsing.
                        short count = this.state == 1 ? this.quantity : 1;
                        if (this.mode != 1 && this.mode != 3 && this.mode != 5) {
                            TextUtil.drawNumber(g, this.itemList[this.cursor][1] * count, panel[0] + panel[2] - 25, moneyY, UiRenderer.digitImage4, UiRenderer.digit4Width, UiRenderer.digit4Height, Graphics.VCENTER | Graphics.RIGHT);
                            int numberWidth = TextUtil.digitCount(this.itemList[this.cursor][1] * count) * UiRenderer.digit4Width;
                            // Frame 12 of the digit strip is drawn directly left of the number's
                            // digits.
                            TextUtil.drawImageRegion(g, UiRenderer.digitImage4, UiRenderer.digit4Width, UiRenderer.digit4Height, 12, panel[0] + panel[2] - 25 - numberWidth, moneyY, Graphics.VCENTER | Graphics.RIGHT, 0);
                        } else {
                            // Purchases are shown as a negative amount
                            TextUtil.drawNumber(g, -this.itemList[this.cursor][1] * count, panel[0] + panel[2] - 25, moneyY, UiRenderer.digitImage4, UiRenderer.digit4Width, UiRenderer.digit4Height, Graphics.VCENTER | Graphics.RIGHT);
                        }
                    }
                } else {
                    // When the money image is missing, a single scrolling text line shows the
                    // price and the money instead.
                    int textY = panel[1] + panel[3] - TextUtil.lineHeight - 1;
                    String summary = "";
                    if (this.itemList != null && this.cursor < this.itemList.length) {
                        short count = this.state == 1 ? this.quantity : 1;
                        if (this.mode != 1 && this.mode != 3 && this.mode != 5) {
                            summary = "卖出价:" + this.itemList[this.cursor][1] * count + "， 拥有银两：" + GameData.money;
                        } else {
                            summary = "总价格:" + this.itemList[this.cursor][1] * count + "， 拥有银两：" + GameData.money;
                        }
                    }

                    UiRenderer.drawScrollingTextSimple(g, summary, panel[0] + 23, textY, panel[2] - 46, TextUtil.lineHeight, 8, 3, 16777215);
                    footerHeight = (byte)(TextUtil.lineHeight + 3);
                }

                StringBuffer description = new StringBuffer();
                // In purchase modes the description also reports how many of the item are already
                // in the bag.
                if (this.itemList != null && this.cursor < this.itemList.length && (this.state == 0 || this.state == 1)) {
                    short index;
                    short owned;
                    if (this.mode == 5) {
                        if ((index = GameData.indexOfMat(this.itemList[this.cursor][0])) >= 0) {
                            // A row priced at 0 or less gets the suffix marking it as not for
                            // sale.
                            if (this.itemList[this.cursor][1] > 0) {
                                description.append(GameData.matDescs[index]);
                            } else {
                                description.append(GameData.matDescs[index] + "(非卖品)");
                            }

                            owned = GameData.countStuff(this.itemList[this.cursor][0]);
                            description.append("（当前包裹中有 " + owned + " 个）");
                        }
                    } else if (this.mode == 1) {
                        if ((index = GameData.indexOfItem(this.itemList[this.cursor][0])) >= 0) {
                            if (this.itemList[this.cursor][1] > 0) {
                                description.append(GameData.itemDescs[index]);
                            } else {
                                description.append(GameData.itemDescs[index] + "(非卖品)");
                            }

                            owned = GameData.countItemInBag(this.itemList[this.cursor][0]);
                            description.append("（当前包裹中有 " + owned + " 个）");
                        }
                    } else if (this.mode == 2) {
                        if (this.itemList[this.cursor][3] == 1) {
                            if ((index = GameData.indexOfItem(this.itemList[this.cursor][0])) >= 0) {
                                if (this.itemList[this.cursor][1] > 0) {
                                    description.append(GameData.itemDescs[index]);
                                } else {
                                    description.append(GameData.itemDescs[index] + "(非卖品)");
                                }
                            }
                        } else if (this.itemList[this.cursor][3] == 2) {
                            description.append(GameData.getMaterialDesc(this.itemList[this.cursor][0]));
                        }
                    } else if (this.mode == 3) {
                        if ((index = Equipment.findItemIndex(this.itemList[this.cursor][0])) >= 0) {
                            // Equipment shown for purchase is described through a temporary
                            // Equipment built from the id with 0.
                            description.append((new Equipment(this.itemList[this.cursor][0], 0)).getDescription(null, 1));
                        }
                    } else if (this.mode == 4) {
                        description.append(GameData.findEquipById(this.itemList[this.cursor][3]).getDescription(null, 1));
                    }
                }

                int descY = lineY + 3;
                // The description fills the space between the divider row and the footer, so its
                // height shrinks when the footer is taller.
                int descHeight = panel[1] + panel[3] - descY - footerHeight - 1;
                UiRenderer.drawScrollingTextSimple(g, description.toString(), panel[0] + 6, descY, panel[2] - 12, descHeight, 8, 1, 16777215);
                // The soft-key buttons are hidden while a dialog is open.
                if (!GameCanvas.game.dialogOpen) {
                    UiRenderer.drawYesNoButtons(g, (byte)3, panel[0] + 3, panel[1] + panel[3] - 3, panel[0] + panel[2] - 3, panel[1] + panel[3] - 3);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            if (GameCanvas.game.scene.overlay != null) {
                GameCanvas.game.scene.overlay.paint(g);
            }

        }
    }

    /**
     * Key handling runs in two states. State 0 navigates the list, confirms into state 1 or closes
     * the shop. State 1 changes the quantity within its limits or opens the confirm dialog.
     */
    public final void handleKey(int key) {
        try {
            byte confirmAction;
            if (GameCanvas.game.scene.overlayOpen) {
                if (GameCanvas.game.scene.overlay == null) {
                    return;
                }

                GameCanvas.game.scene.overlay.handleKey(key);
                return;
            }

            // Scrolling texts restart on every key so that the new selection's description starts
            // from the beginning.
            UiRenderer.resetScrolls();
            if (this.state == 0) {
                if (key == KeyMap.SOFT_LEFT_CODE || key == Canvas.FIRE) {
                    // With no rows there is nothing to choose, so confirm is ignored.
                    if (this.itemList == null) {
                        return;
                    }

                    this.state = 1;
                    ChoiceList.cursorVisible = false;
                } else {
                    if (key == KeyMap.SOFT_RIGHT_CODE) {
                        // Closing clears the static tables so that the next shop rereads shop.txt.
                        active = false;
                        GameCanvas.game.scene.shop = null;
                        shopItems = null;
                        equipItems = null;
                        matItems = null;
                        if (this.returnMode == 2) {
                            if (GameCanvas.game.scene.battle != null) {
                                GameCanvas.game.scene.battle.onShopClosed();
                            }
                        } else if (this.returnMode == 0) {
                            GameCanvas.game.scene.restoreView();
                            GameCanvas.game.scene.refreshView();
                            GameCanvas.game.scene.script.advanceScript(0);
                        }

                        GameCanvas.game.scene.subMode = this.returnMode;
                        // The resource cache is emptied on close only when the noCacheUsed flag is
                        // set.
                        if (GameConfig.noCacheUsed) {
                            ResourceCache.clearAll();
                        }
                    } else {
                        // Any other key is handled by the list, and the cursor follows the list's
                        // selection.
                        this.listMenu.handleKey(key, true);
                        this.cursor = this.listMenu.selectedIndex;
                    }

                }
            } else if (this.state == 1) {
                byte buttonType;
                if (key == KeyMap.SOFT_LEFT_CODE || key == Canvas.FIRE) {
                    // Purchases are checked against money before confirming. For example, a price
                    // of 120, a quantity of 3 and 300 money gives 360 > 300, so a notice appears.
                    // Outside battle the notice has buttons and action 2 and offers to buy silver;
                    // in battle it is a plain notice.
                    if ((this.mode == 1 || this.mode == 5 || this.mode == 3) && this.quantity * this.itemList[this.cursor][1] > GameData.money) {
                        String notice = "银两不够";
                        buttonType = 0;
                        confirmAction = 0;
                        if (GameCanvas.game.scene.battle == null) {
                            notice = notice + "，是否便捷购买银两？";
                            buttonType = 1;
                            confirmAction = 2;
                        }

                        GameCanvas.game.showDialog(notice, buttonType, confirmAction);
                        return;
                    }

                    StringBuffer prompt;
                    (prompt = new StringBuffer()).append("一共").append(this.itemList[this.cursor][1] * this.quantity).append("银两");
                    if (this.mode != 1 && this.mode != 5 && this.mode != 3) {
                        if (this.mode == 2 || this.mode == 4) {
                            prompt.append("，是否卖出？");
                        }
                    } else {
                        prompt.append("，是否购买？");
                    }

                    // The yes/no dialog carries action code 8 for this confirmation.
                    GameCanvas.game.showDialog(prompt.toString(), (byte)1, 8);
                } else if (key == KeyMap.SOFT_RIGHT_CODE) {
                    // Cancelling returns to browsing, shows the list cursor again and resets the
                    // quantity.
                    this.state = 0;
                    ChoiceList.cursorVisible = true;
                    this.quantity = 1;
                } else if (key == Canvas.LEFT) {
                    if (this.quantity <= 1) {
                        return;
                    }

                    this.quantity = (short)(this.quantity - 1);
                } else {
                    if (key != Canvas.RIGHT) {
                        return;
                    }

                    // Sell modes cap the quantity at the row's count column; equipment rows have a
                    // count of 1, so mode 4 stays at 1. Purchase modes cap by money: with a price
                    // of 50, a quantity of 4 and 220 money, 5 × 50 = 250 > 220, so the step is
                    // refused.
                    if (this.mode != 1 && this.mode != 5 && this.mode != 3) {
                        if (this.mode == 2 || this.mode == 4) {
                            if (this.quantity >= this.itemList[this.cursor][2]) {
                                // At this point the quantity equals the owned count, so the
                                // message reports how many are in the bag.
                                GameCanvas.game.showMessage("背包里只有" + this.quantity + "个", true, false, 110);
                                return;
                            }

                            this.quantity = (short)(this.quantity + 1);
                        }
                    } else {
                        if ((this.quantity + 1) * this.itemList[this.cursor][1] > GameData.money) {
                            String notice = "银两不够";
                            buttonType = 0;
                            confirmAction = 0;
                            if (GameCanvas.game.scene.battle == null) {
                                notice = notice + "，是否便捷购买银两？";
                                buttonType = 1;
                                confirmAction = 2;
                            }

                            GameCanvas.game.showDialog(notice, buttonType, confirmAction);
                            return;
                        }

                        this.quantity = (short)(this.quantity + 1);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cost is checked again against money. When it is covered, quantity units of the cursor
     * row are added, the total is deducted and the quantity is reset; when it is not, nothing
     * changes. Equipment is added one piece per unit, each with 0 as the second argument.
     */
    public final void buy() {
        System.out.print("---------buy1------");
        if (this.itemList != null) {
            System.out.print("---------buy2------");
            int total;
            int itemId;
            if (this.mode == 1) {
                total = this.itemList[this.cursor][1] * this.quantity;
                if (GameData.money >= total) {
                    itemId = this.itemList[this.cursor][0];
                    GameData.addItem(itemId, this.quantity);
                    GameData.money -= total;
                    this.quantity = 1;
                    GameCanvas.game.showMessage("购买成功", true);
                }

            } else if (this.mode == 5) {
                total = this.itemList[this.cursor][1] * this.quantity;
                System.out.print("---------useMoney------" + total);
                if (GameData.money >= total) {
                    itemId = this.itemList[this.cursor][0];
                    GameData.addStuff(itemId, this.quantity);
                    GameData.money -= total;
                    this.quantity = 1;
                    GameCanvas.game.showMessage("购买成功", true);
                }

            } else {
                if (this.mode == 3) {
                    total = this.itemList[this.cursor][1] * this.quantity;
                    if (GameData.money >= total) {
                        itemId = this.itemList[this.cursor][0];

                        for (int i = 0; i < this.quantity; ++i) {
                            GameData.addEquip(itemId, 0);
                        }

                        GameData.money -= total;
                        this.quantity = 1;
                        GameCanvas.game.showMessage("购买成功", true);
                    }
                }

            }
        }
    }

    /**
     * Mode 2 consumes the quantity from the item or material bag according to the kind column.
     * Mode 4 removes the one piece whose serial matches column 3. Both add the total to money and
     * rebuild itemList, and then the list is refreshed and the cursor is kept in range.
     */
    public final void sell() {
        int total;
        int itemId;
        if (this.itemList != null) {
            if (this.mode == 2) {
                // The total comes from the stored sell price, so any mount bonus applied in
                // buildItemList is included.
                total = this.itemList[this.cursor][1] * this.quantity;
                itemId = 0;
                if (this.itemList[this.cursor][3] == 1) {
                    itemId = this.itemList[this.cursor][0];
                    GameData.consumeItem(itemId, this.quantity);
                } else if (this.itemList[this.cursor][3] == 2) {
                    itemId = this.itemList[this.cursor][0];
                    GameData.consumeStuff(itemId, this.quantity);
                }

                GameData.money += total;
                this.quantity = 1;
                this.buildItemList();
                GameCanvas.game.showMessage("物品已卖出", true);
            } else if (this.mode == 4) {
                total = this.itemList[this.cursor][1] * this.quantity;
                itemId = this.itemList[this.cursor][0];
                int bagPos = -1;
                short equipIndex;
                // Only a piece whose id exists in the equipment data is removed and paid for;
                // otherwise only the quantity is reset and the list rebuilt.
                if ((equipIndex = Equipment.findItemIndex(itemId)) >= 0) {
                    // The equipment bag is grouped by level requirement
                    for (int pos = 0; GameData.equipBag != null && GameData.equipBag[Equipment.slots[equipIndex] - 1] != null && pos < GameData.equipBag[Equipment.slots[equipIndex] - 1].length; ++pos) {
                        if (GameData.equipBag[Equipment.slots[equipIndex] - 1][pos].serial == this.itemList[this.cursor][3]) {
                            bagPos = pos;
                            break;
                        }
                    }

                    // The group's array is replaced by the result of removing the piece at bagPos.
                    GameData.equipBag[Equipment.slots[equipIndex] - 1] = GameData.removeEquipAt(GameData.equipBag[Equipment.slots[equipIndex] - 1], bagPos);
                    GameData.money += total;
                    GameCanvas.game.showMessage("装备已卖出", true);
                }

                this.quantity = 1;
                this.buildItemList();
            }
        }

        // The list is rebuilt from the new itemList. If the sold row was the last one, the cursor
        // moves up: with 5 entries and the cursor at 4, selling out leaves 4 entries, so the
        // cursor becomes 3.
        this.refreshList();
        if (this.listMenu.size() > 0) {
            this.listMenu.selectedIndex = 0;
            if (this.cursor >= this.listMenu.size()) {
                this.cursor = (short)(this.listMenu.size() - 1);
            } else {
                this.listMenu.selectedIndex = this.cursor;
            }

            // The list selection ends equal to the clamped cursor, so paint and the next key see
            // the same row.
            this.listMenu.selectedIndex = this.cursor;
        }

    }
}
