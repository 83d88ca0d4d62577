/*
 * Shows a modal text box whose wrapped text is held in a RichTextLayout and paged with the Up and
 * Down keys. The mode passed to show selects its form: a paged message with a continue prompt (0),
 * a paper-framed message drawn through a page-transition effect (3), or a yes/no question with
 * button graphics (1). show sizes the text panel from the box and may shrink the box to fit short
 * text, render draws the frame, the current page and the footer, and handleKey pages, confirms or
 * cancels. On confirmation the byte pendingAction, set from outside, selects a follow-up such as a
 * purchase, a deletion, a save or a script step. reset then closes the box and clears the game's
 * pointer to it only if that pointer still refers to this box.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class DialogBox {
    /**
     * Gates render and handleKey; it is set only after show has built and paged the panel, and
     * cleared by reset.
     */
    private boolean active;
    /**
     * Display mode from show: modes 0, 1 and 3 are drawn, while in mode 2 render draws nothing and
     * the Down key turns no page.
     */
    private byte mode;
    /**
     * Text layout, rebuilt on every show and dropped by reset.
     */
    private RichTextLayout panel;
    /**
     * Horizontal inset of the text from the box edge; show raises it to 19 for mode 3.
     */
    private byte marginX = 12;
    /**
     * Vertical inset; height sums count it twice, once for the top and once for the bottom strip.
     */
    private byte marginY = 8;
    private short originX;
    private short originY;
    private short width;
    /**
     * Box height; show may lower it so the box fits short text, and the footer is placed from it.
     */
    private short height;
    /**
     * Selects what a confirm or cancel does in handleKey; it is set outside this class and zeroed
     * by reset.
     */
    byte pendingAction;

    public final void setOrigin(int x, int y) {
        this.originX = (short)x;
        this.originY = (short)y;
    }

    public final void setSize(int w, int h) {
        this.width = (short)w;
        this.height = (short)h;
    }

    /**
     * Uses the origin and size set earlier, so setOrigin and setSize must come first; only the
     * height may change here.
     */
    public final void show(String text, int type) {
        this.mode = (byte)type;
        this.panel = new RichTextLayout();
        int extra = 0;
        // Mode 3 widens both insets for the paper frame and takes two more pixels off the panel
        // width.
        if (this.mode == 3) {
            this.marginY = 23;
            this.marginX = 19;
            extra = 2;
        }
        // The panel height leaves the top margin, a bottom margin and one text line for the
        // continue prompt, then adds 3 px back: with height 120, marginY 8 and lineHeight 16 this
        // is 120 - 16 - 16 + 3 = 91.
        int textHeight = this.height - (this.marginY << 1) - TextUtil.lineHeight + 3;
        this.panel.setPosition(this.originX + this.marginX, this.originY + this.marginY);
        this.panel.setSize(this.width - 2 * this.marginX - extra, textHeight);
        if (this.mode == 1) {
            // Yes/no boxes free text memory, then load the shared button image once into
            // UiRenderer and keep it there for later dialogs.
            TextUtil.releaseMemory();
            if (UiRenderer.yesNoImage == null) {
                UiRenderer.yesNoImage = ResourceCache.loadImage("/sys/yn.png");
            }
            if (UiRenderer.yesNoImage != null) {
                // The panel then ends 3 px above the button image instead of above a prompt line:
                // with height 120, marginY 8 and a 20 px image this is 120 - 8 - 20 - 3 = 89. If
                // the image failed to load, the prompt-based height stays.
                int yesNoY = this.height - this.marginY - UiRenderer.yesNoImage.getHeight() - 3;
                this.panel.setSize(this.width - 2 * this.marginX, yesNoY);
            }
        }
        this.panel.parseText(text, "|", 3618615);
        // When the whole text is shorter than the panel, the panel and the box shrink to fit while
        // originY stays, so the box loses height at the bottom: text 40 high with marginY 8 and
        // lineHeight 16 gives a box of 40 + 16 + 16 = 72.
        if (this.panel.getTotalHeight() < this.panel.height) {
            this.panel.height = this.panel.getTotalHeight();
            this.height = (short)(this.panel.height + (this.marginY << 1) + TextUtil.lineHeight);
            // Yes/no boxes size the bottom strip from the button image instead of a text line.
            if (this.mode == 1 && UiRenderer.yesNoImage != null) {
                this.height = (short)(this.panel.height + this.marginY + UiRenderer.yesNoImage.getHeight() + 3);
            }
        }
        // Paging runs once the panel height can no longer change, and the box becomes active only
        // after that.
        this.panel.computePages();
        this.active = true;
    }

    public final void render(Graphics g) {
        if (!this.active) {
            return;
        }
        RichTextLayout panel = this.panel;
        if (panel == null) {
            return;
        }
        // Only modes 0, 1 and 3 have a look; any other mode draws nothing.
        if (this.mode != 1 && this.mode != 0 && this.mode != 3) {
            return;
        }
        if (this.mode != 3) {
            GameScreen.drawBorderPanel(g, this.originX, this.originY, this.width, this.height, 14580518, -1);
        } else {
            // Mode 3 draws the paper frame. While the shared transition is still running, it also
            // draws an animated frame and uses the rectangle that frame returns as the clip, so
            // the page below shows only inside it.
            GameScreen.drawPaperFrame(g, this.originX, this.originY, this.width, this.height, GameScreen.transitionDone, true, true, 14580518, 80, true);
            if (!GameScreen.transitionDone) {
                short[] clip = GameScreen.drawTransitionFrame(g, this.originX, this.originY, this.width, this.height, (byte)1, (byte)15, (byte)3, false, 14580518, 80, true);
                g.setClip(clip[0], clip[1], clip[2], clip[3]);
            }
        }
        // Draws the panel's current page under whatever clip was set above.
        panel.paintPage(g, 2);
        if (this.mode == 1) {
            // The yes/no buttons sit 4 px inside the bottom-left and bottom-right corners.
            int x = this.originX + 4;
            int y = this.originY + this.height - 4;
            UiRenderer.drawYesNoButtons(g, (byte)3, x, y, this.originX + this.width - 4, y);
        } else if (this.mode == 0 || this.mode == 3) {
            // Continue prompt, centred in the bottom strip that show reserved: one line height
            // plus the bottom margin above the box's lower edge, moved 3 px down.
            TextUtil.drawOutlinedText(g, "确定键继续", this.originX + this.width / 2, this.originY + this.height - TextUtil.lineHeight - this.marginY + 3, 16769628, 15626775, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void nextPage() {
        if (this.mode != 2) {
            this.panel.turnPage(Canvas.DOWN);
        }
    }

    /**
     * True only when the mode is not 2 and the panel shows its last page; mode 2 never counts as
     * done.
     */
    private boolean isPanelDone() {
        boolean done = false;
        if (this.mode != 2 && this.panel.isLastPage()) {
            done = true;
        }
        return done;
    }

    /**
     * Up pages back in every mode. Fire or the left soft key confirms: in modes 0 and 3 it pages
     * forward until the last page and then runs the end action, and in mode 1 it runs
     * pendingAction at once. The right soft key cancels in any mode.
     */
    public final void handleKey(int key) {
        if (!this.active) {
            return;
        }
        // Mode 3 ignores keys until the shared transition finishes.
        if (this.mode == 3 && !GameScreen.transitionDone) {
            return;
        }
        if (key == Canvas.UP) {
            this.panel.turnPage(Canvas.UP);
        } else if (key == Canvas.DOWN) {
            this.nextPage();
        } else if (key == KeyMap.SOFT_LEFT_CODE || key == Canvas.FIRE) {
                if (this.mode != 2) {
                    if (this.mode != 0 && this.mode != 3) {
                        if (this.mode == 1) {
                            // Action 1 continues the running script whichever answer is given; the
                            // right-soft-key branch does the same.
                            if (this.pendingAction == 1) {
                                GameCanvas.game.scene.script.advanceScript(0);
                            } else if (this.pendingAction == 2) {
                                // While GameData.enabled is set the money shop is refused with a
                                // message, and the method returns before reset, leaving the
                                // message that showDialog opened.
                                if (GameData.enabled) {
                                    GameCanvas.game.showDialog("片头剧情阶段不能购买银两，请在正式开始游戏后再购买。", (byte)0, 0);
                                    return;
                                }
                                // The overlay is created on first use and reused afterwards.
                                if (GameCanvas.game.scene.overlay == null) {
                                    GameCanvas.game.scene.overlay = new BattleScreen(12000, 0);
                                }
                                GameCanvas.game.scene.overlay.start();
                                GameCanvas.game.scene.overlayOpen = true;
                            } else if (this.pendingAction == 3) {
                                // Action 3 deletes the selected entry from the list that subState
                                // points at: 8 for equipment, 9 for items, 10 for materials. When
                                // that list becomes empty, subState falls back to 7.
                                if (GameScreen.subState == 8) {
                                    if (GameCanvas.game.scene.activeMenu != null && GameCanvas.game.scene.activeMenu.equipBagList != null) {
                                        short id = GameCanvas.game.scene.activeMenu.equipBagList.getSelectedId();
                                        Equipment equip = GameData.findEquipById(id);
                                        byte typeIndex = -1;
                                        if (equip != null) {
                                            // Equipment slots count from 1 while equipBag rows
                                            // count from 0, so slot 2 selects row 1.
                                            typeIndex = (byte)(equip.getSlot() - 1);
                                        }
                                        if (typeIndex >= 0) {
                                            short found = -1;
                                            // Linear search of that row for the entry whose serial
                                            // matches the selected id.
                                            for (short i = 0; GameData.equipBag != null && GameData.equipBag[typeIndex] != null && i < GameData.equipBag[typeIndex].length; ++i) {
                                                if (GameData.equipBag[typeIndex][i].serial == id) {
                                                    found = i;
                                                    break;
                                                }
                                            }
                                            GameData.equipBag[typeIndex] = GameData.removeEquipAt(GameData.equipBag[typeIndex], found);
                                            GameCanvas.game.scene.activeMenu.refreshBattleList();
                                            if (GameCanvas.game.scene.activeMenu.equipBagList == null || GameCanvas.game.scene.activeMenu.equipBagList.size() <= 0) {
                                                GameScreen.subState = 7;
                                            }
                                        }
                                    }
                                } else if (GameScreen.subState == 9) {
                                    GameData.removeItemEntry(GameCanvas.game.scene.activeMenu.itemList.getSelectedId());
                                    GameCanvas.game.scene.activeMenu.refreshItemList();
                                    if (GameCanvas.game.scene.activeMenu.itemList == null || GameCanvas.game.scene.activeMenu.itemList.size() <= 0) {
                                        GameScreen.subState = 7;
                                    }
                                } else if (GameScreen.subState == 10) {
                                    GameData.removeStuffEntry(GameCanvas.game.scene.activeMenu.materialList.getSelectedId());
                                    GameCanvas.game.scene.activeMenu.refreshGoodsList();
                                    if (GameCanvas.game.scene.activeMenu.materialList == null || GameCanvas.game.scene.activeMenu.materialList.size() <= 0) {
                                        GameScreen.subState = 7;
                                    }
                                }
                            } else if (this.pendingAction == 4) {
                                // Action 4 sets clearBindOnEquip, then equips from the list
                                // (subState 12) or swaps (subState 5). It spends one
                                // ShopScreen2.luckBonus and saves it when any is left, then asks
                                // with action 5 whether to save, returning before reset.
                                GameCanvas.game.scene.activeMenu.clearBindOnEquip = true;
                                if (GameScreen.subState == 12) {
                                    GameCanvas.game.scene.activeMenu.equipFromList();
                                    GameCanvas.game.scene.activeMenu.closeSubMenu();
                                } else if (GameScreen.subState == 5) {
                                    GameCanvas.game.scene.activeMenu.swapEquipment();
                                }
                                if (ShopScreen2.luckBonus > 0) {
                                    ShopScreen2.luckBonus--;
                                    ShopScreen2.saveState();
                                }
                                GameCanvas.game.showDialog("该装备已清除能力限制，是否保存(默认第1个记录档)？", (byte)1, 5);
                                GameScreen.hintLayout = null;
                                return;
                            } else if (this.pendingAction == 5) {
                                // Action 5 saves to record 0, which the messages call the first
                                // record.
                                GameData.saveChit(0);
                                GameCanvas.game.showDialog("存储完成，已保存到第1个记录，谢谢支持！", (byte)0, 0);
                            } else if (this.pendingAction == 6) {
                                // Action 6 in subState 3 empties the current role's slot and
                                // resyncs its stats. In subState 5 it deletes the selected piece
                                // from that slot's bag row, and if the row's list is then empty it
                                // goes back to subState 3 and clears the highlight.
                                if (GameScreen.subState == 3) {
                                    GameScreen.roles[GameScreen.currentRole].equipment[GameCanvas.game.scene.activeMenu.equipSlot] = null;
                                    GameCanvas.game.scene.activeMenu.resetCursor();
                                    GameData.syncTeamStats(new Unit[] { GameScreen.roles[GameScreen.currentRole] });
                                } else if (GameScreen.subState == 5) {
                                    short id = GameCanvas.game.scene.activeMenu.equipLists[GameCanvas.game.scene.activeMenu.equipSlot].getSelectedId();
                                    int index = -1;
                                    for (int i = 0; GameData.equipBag != null && GameData.equipBag[GameCanvas.game.scene.activeMenu.equipSlot] != null && i < GameData.equipBag[GameCanvas.game.scene.activeMenu.equipSlot].length; ++i) {
                                        if (GameData.equipBag[GameCanvas.game.scene.activeMenu.equipSlot][i].serial == id) {
                                            index = i;
                                            break;
                                        }
                                    }
                                    GameData.equipBag[GameCanvas.game.scene.activeMenu.equipSlot] = GameData.removeEquipAt(GameData.equipBag[GameCanvas.game.scene.activeMenu.equipSlot], index);
                                    GameCanvas.game.scene.activeMenu.refreshEquipList();
                                    if (GameCanvas.game.scene.activeMenu.equipLists[GameCanvas.game.scene.activeMenu.equipSlot].size() > 0) {
                                        GameCanvas.game.scene.activeMenu.equipLists[GameCanvas.game.scene.activeMenu.equipSlot].highlighted = true;
                                    } else {
                                        GameScreen.subState = 3;
                                        GameCanvas.game.scene.activeMenu.equipLists[GameCanvas.game.scene.activeMenu.equipSlot].highlighted = false;
                                        GameScreen.hintLayout = null;
                                    }
                                }
                            } else if (this.pendingAction == 14) {
                                short idx;
                                // Action 14 acts only when the role has the selected skill. The
                                // skill's max level becomes 24 when the first entry of its type
                                // list is 3 and 6 otherwise, and one skillLimitScroll is consumed.
                                if ((idx = GameData.indexOfSkill(GameScreen.roles[GameScreen.currentRole].skills, GameCanvas.game.scene.activeMenu.skillList.getSelectedId())) >= 0) {
                                    if (Skill.getTypeList(GameCanvas.game.scene.activeMenu.skillList.getSelectedId())[0] != 3) {
                                        GameScreen.roles[GameScreen.currentRole].skills[idx].maxLevel = 6;
                                    } else {
                                        GameScreen.roles[GameScreen.currentRole].skills[idx].maxLevel = 24;
                                    }
                                    GameData.consumeItem(KeyHandler.skillLimitScroll, 1);
                                    GameCanvas.game.showMessage("技能上限提升成功", true);
                                    GameScreen.hintLayout = null;
                                }
                            } else if (this.pendingAction == 15) {
                                short index;
                                // Action 15 buys one skillLimitScroll at the itemBuyPrices entry
                                // for its index in the item table; a negative index does nothing.
                                if ((index = GameData.indexOfItem(KeyHandler.skillLimitScroll)) >= 0) {
                                    GameData.money -= GameData.itemBuyPrices[index];
                                    GameData.addItem(KeyHandler.skillLimitScroll, 1);
                                    GameCanvas.game.showMessage("获得“" + GameData.itemNameList[index] + "”1个", true);
                                }
                            } else if (this.pendingAction == 13) {
                                // Action 13 raises the talent under the cursor by one level and
                                // pays upgradeCost from stats[27]. It then resyncs stats, switches
                                // to subState 25 and clears the scroll values and cached
                                // descriptions so they are rebuilt.
                                Bone bone = GameScreen.roles[GameScreen.currentRole].talents[GameCanvas.game.scene.activeMenu.talentCursor];
                                bone.level++;
                                GameScreen.roles[GameScreen.currentRole].stats[27] -= bone.upgradeCost;
                                GameData.syncTeamStats(new Unit[] { GameScreen.roles[GameScreen.currentRole] });
                                GameScreen.subState = 25;
                                GameScreen.visibleHeight = 0;
                                GameScreen.contentHeight = 0;
                                GameScreen.contentOffset = 0;
                                Bone.cachedDesc = null;
                                Bone.cachedDescLines = null;
                                GameScreen.hintLayout = null;
                                // On the first level only, the first effect whose code is 16
                                // teaches the skill named by its second entry, at level 7 while
                                // GameData.enabled is set. That effect is announced and the method
                                // returns before reset, so later effects are not looked at.
                                if (bone.effects != null && bone.level == 1) {
                                    for (byte k = 0; k < bone.effects.length; ++k) {
                                        if (bone.effects[k][0] == 16) {
                                            if (!GameData.enabled) {
                                                GameData.addSkill(GameScreen.roles[GameScreen.currentRole], bone.effects[k][1]);
                                            } else {
                                                GameData.addSkillWithLevel(GameScreen.roles[GameScreen.currentRole], bone.effects[k][1], 7);
                                            }
                                            String skillName = Skill.names[Skill.findIndex(bone.effects[k][1])];
                                            GameCanvas.game.showDialog("~灵光一闪，领悟技能【" + skillName + "】，太好了！~", (byte)0, 0);
                                            return;
                                        }
                                    }
                                }
                            } else if (this.pendingAction == 18) {
                                // Action 18 opens a further purchase confirmation on the scene for
                                // purchaseTable entry [7][0].
                                GameCanvas.game.scene.showConfirm(ShopScreen2.purchaseTable[7][0], "本次购买将立刻为队伍里每人增加天赋点30点，并赠送2000两。谢谢您的支持。是否购买？", 0, (byte)1);
                            } else if (this.pendingAction == 8) {
                                // Action 8 completes a shop deal: modes 1, 3 and 5 buy after a
                                // bag-space check, modes 2 and 4 sell, and the shop then returns
                                // to state 0 with the list cursor shown. A failed check shows a
                                // message and returns before reset.
                                if (GameCanvas.game.scene.shop.mode == 1 || GameCanvas.game.scene.shop.mode == 3 || GameCanvas.game.scene.shop.mode == 5) {
                                    if (GameCanvas.game.scene.shop.mode == 1) {
                                        if (GameData.countNonTypeFourItems() >= GameData.chitHeightBase) {
                                            GameCanvas.game.showDialog("包裹中道具格子已满，无法购买，请及时清理", (byte)0, 0);
                                            return;
                                        }
                                    } else if (GameCanvas.game.scene.shop.mode == 5) {
                                        if (GameData.countStuffSlots() >= GameData.chitPadding) {
                                            GameCanvas.game.showDialog("包裹中材料格子已满，无法购买，请及时清理", (byte)0, 0);
                                            return;
                                        }
                                    } else if (GameCanvas.game.scene.shop.mode == 3 && GameData.countAllEquips() + GameCanvas.game.scene.shop.quantity > GameData.chitWidthBase) {
                                        StringBuffer buffer = new StringBuffer();
                                        buffer.append("包裹中装备格子");
                                        if (GameData.chitWidthBase - GameData.countAllEquips() > 0) {
                                            buffer.append("剩").append(GameData.chitWidthBase - GameData.countAllEquips()).append("格");
                                        } else {
                                            buffer.append("已满");
                                        }
                                        buffer.append("，无法购买").append(GameCanvas.game.scene.shop.quantity).append("件装备，请及时清理");
                                        GameCanvas.game.showDialog(buffer.toString(), (byte)0, 0);
                                        return;
                                    }
                                    GameCanvas.game.scene.shop.buy();
                                } else if (GameCanvas.game.scene.shop.mode == 2 || GameCanvas.game.scene.shop.mode == 4) {
                                    GameCanvas.game.scene.shop.sell();
                                }
                                GameCanvas.game.scene.shop.state = 0;
                                ChoiceList.cursorVisible = true;
                            } else if (this.pendingAction == 9) {
                                short kind;
                                // Action 9 buys the selected spirit entry only when sourceInfo[0]
                                // is 2, using sourceInfo[1] as the price. Too little money turns
                                // into a yes/no offer with action 2, the money shop.
                                if (GameData.battleEvents != null && GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex] != null && GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].sourceInfo != null && (kind = GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].sourceInfo[0]) == 2) {
                                    short price;
                                    if ((price = GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].sourceInfo[1]) > GameData.money) {
                                        GameCanvas.game.showDialog("银两不够，是否便捷购买银两？", (byte)1, 2);
                                        return;
                                    }
                                    // On success the entry is marked owned, its images are
                                    // reloaded, its cached text is dropped and the game is saved
                                    // to record 0.
                                    GameData.money -= price;
                                    GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].owned = true;
                                    GameCanvas.game.scene.activeMenu.loadSpiritImages();
                                    GameCanvas.game.scene.activeMenu.spiritText = null;
                                    GameData.saveChit(0);
                                    GameCanvas.game.showDialog("购买成功，已保存到第1个记录，谢谢支持！", (byte)0, 0);
                                    GameScreen.hintLayout = null;
                                }
                            } else if (this.pendingAction == 10) {
                                // Action 10 checks money against the service shop's priceCost and
                                // offers the money shop when short; otherwise it clears
                                // AnimationDone.pending.
                                int price = GameCanvas.game.scene.serviceShop.priceCost;
                                if (GameData.money < price) {
                                    GameCanvas.game.showDialog("银两不够，是否便捷购买银两？", (byte)1, 2);
                                    return;
                                }
                                AnimationDone.pending = false;
                            } else if (this.pendingAction == 16) {
                                // Action 16 sets the encounter unit idle, if there is one, and
                                // starts the battle; cancelling clears encounterUnit instead.
                                if (GameCanvas.game.scene.encounterUnit != null) {
                                    GameCanvas.game.scene.encounterUnit.towerState = Unit.STATE_IDLE;
                                }
                                GameCanvas.game.scene.startBattle();
                            }
                            // Closes the box after any mode-1 action that did not return early.
                            this.reset();
                        }
                    } else if (!this.isPanelDone()) {
                        this.nextPage();
                    } else {
                        // At the end, action 1 continues the script, and action 17 first moves to
                        // the saved liveBack scene and position and then continues it.
                        if (this.pendingAction == 1) {
                            GameCanvas.game.scene.script.advanceScript(0);
                        } else if (this.pendingAction == 17) {
                            GameCanvas.game.scene.changeScene(GameData.liveBackScene, GameData.liveBackPos);
                            GameCanvas.game.scene.script.advanceScript(0);
                        }
                        this.reset();
                    }
                } else if (key == Canvas.FIRE) {
                    if (!this.isPanelDone()) {
                        this.nextPage();
                    } else {
                        this.reset();
                    }
                }
            } else if (key == KeyMap.SOFT_RIGHT_CODE) {
                // Cancelling still continues the script for action 1, so a script waiting on the
                // box moves on either way; action 16 drops the pending encounter.
                if (this.pendingAction == 1) {
                    GameCanvas.game.scene.script.advanceScript(0);
                } else if (this.pendingAction == 16) {
                    GameCanvas.game.scene.encounterUnit = null;
                }
                this.reset();
            }
        }

    /**
     * Clears pendingAction along with the panel so a stale value is not run by a later confirm.
     */
    private void reset() {
        this.active = false;
        this.panel = null;
        this.pendingAction = 0;
        // an action may have opened the next dialog (a purchase's or a save's result): that one stays
        if (GameCanvas.game.activeDialog == this) {
            GameCanvas.game.dialogOpen = false;
            GameCanvas.game.activeDialog = null;
        }
    }
}
