/*
 * Routes each key press on the in-game menu through a state machine keyed first by
 * GameScreen.currentPage and then by GameScreen.subState. Each branch updates shared static state
 * in GameScreen, GameData and ShopScreen2, and fields of the scene's activeMenu, then moves to
 * another sub-state or opens a dialog or purchase confirmation. onKey is the entry point and hands
 * pages 5 and 6 to handleInventoryKey and handleSpiritKey. On several pages, a non-null
 * GameScreen.optionNames means a popup is open, and that popup takes the key before the list under
 * it. Any exception raised while handling a key is caught and printed, so a key that fails
 * part-way leaves the state it had already changed.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyHandler {

    static short skillLimitScroll = 65;

    /**
     * Handles one key code. Directions and fire are compared with Canvas game-action constants,
     * while the soft keys are compared with KeyMap codes, so a caller must pass a key that is
     * already mapped that way. Overlay and readiness checks come before the page switch, so a page
     * handler only runs once the active menu reports ready.
     */
    public static void onKey(int key) {
        try {

            // With no active menu the key is dropped and the scene's subMode is reset to 0.
            if (GameCanvas.game.scene.activeMenu == null) {
                GameCanvas.game.scene.subMode = 0;
            } else if (GameCanvas.game.scene.overlayOpen) {
                // An open overlay takes the key ahead of the menu. If the overlay flag is set but
                // no overlay object exists, the key is swallowed.
                if (GameCanvas.game.scene.overlay != null) {
                    GameCanvas.game.scene.overlay.handleKey(key);
                }
            } else if (GameCanvas.game.scene.activeMenu.ready) {
                switch (GameScreen.currentPage) {
                    // Page 1 is the top menu strip. LEFT and RIGHT step between items, and
                    // soft-left or fire opens the chosen item.
                    case 1:
                        // Runs for every key on this page, before the key is even checked.
                        GameScreen.resetTransition();
                        // Soft-right closes the whole menu. It clears every GameScreen cursor and
                        // the role list, drops activeMenu, restores and refreshes the scene view,
                        // frees caches and advances the script with 0. The return skips the
                        // hintLayout reset at the end of onKey.
                        if (key == KeyMap.SOFT_RIGHT_CODE) {
                            GameScreen.subState = 0;
                            GameScreen.roles = null;
                            GameScreen.currentRole = 0;
                            GameScreen.selectedRoleCursor = 0;
                            GameScreen.listCursor = 0;
                            GameScreen.resetOptions();
                            GameScreen.resetOptionState();
                            GameScreen.memberIndex = 0;
                            GameCanvas.game.scene.activeMenu = null;
                            GameCanvas.game.scene.restoreView();
                            GameCanvas.game.scene.refreshView();
                            // Digit images and ResourceCache are freed only in no-cache mode.
                            // ResourcePack's cache is cleared in either mode.
                            if (GameConfig.noCacheUsed) {
                                UiRenderer.releaseDigitImages();
                                ResourceCache.clearAll();
                            }

                            ResourcePack.clearCache();
                            GameCanvas.game.scene.script.advanceScript(0);
                            return;
                        } else if (key == Canvas.LEFT) {
                            GameCanvas.game.scene.activeMenu.previousMenuItem();
                        } else if (key == Canvas.RIGHT) {
                            GameCanvas.game.scene.activeMenu.nextMenuItem();
                        } else if (key == KeyMap.SOFT_LEFT_CODE || key == Canvas.FIRE) {
                            GameCanvas.game.scene.activeMenu.confirmMenu();
                        }
                        break;
                    case 2:
                        // The guide dialog below is reached only when every clause is false. That
                        // means the key is none of soft-left, fire or soft-right, doneEvents lacks
                        // 77777, GameData.enabled is true and role 0's talent 11 is at level 0. In
                        // that state star, pound and the other keys are refused.
                        if (key == KeyMap.SOFT_LEFT_CODE || key == Canvas.FIRE || TextUtil.containsInt(GameData.doneEvents, 77777) || key == KeyMap.SOFT_RIGHT_CODE || !GameData.enabled || GameScreen.roles[0].talents[11].level != 0) {
                            // Keys other than confirm either leave the page (soft-right goes back
                            // to role 0) or switch role with star/pound. All other keys do nothing
                            // here.
                            if (key != KeyMap.SOFT_LEFT_CODE && key != Canvas.FIRE) {
                                if (key == KeyMap.SOFT_RIGHT_CODE) {
                                    GameScreen.resetMode();
                                    GameScreen.currentRole = 0;
                                } else if (key == Canvas.KEY_STAR || key == Canvas.KEY_POUND) {
                                    GameScreen.switchRole(key);
                                }
                                break;
                            }
                            // Confirm jumps straight to the talent page (9), and initScreen
                            // prepares it.
                            GameScreen.currentPage = 9;
                            GameCanvas.game.scene.activeMenu.initScreen();
                            break;
                        }

                        // Story guide: the talent screen has to be opened first
                        GameCanvas.game.showDialog("请按<3>确认键或左软键</>进入天赋界面，完成剧情！", (byte)0, 0);
                        // Returning here also skips the hintLayout reset at the end of onKey.
                        return;
                    // Page 3 is skills. subState 1 is the skill list and subState 2 is the
                    // scrolled description of the selected skill.
                    case 3:
                        UiRenderer.resetScrolls();
                        if (GameScreen.subState == 1) {
                            if (key != KeyMap.SOFT_LEFT_CODE && key != Canvas.FIRE) {
                                if (key == KeyMap.SOFT_RIGHT_CODE) {
                                    GameScreen.resetMode();
                                    GameScreen.currentRole = 0;
                                    GameCanvas.game.scene.activeMenu.textBoxes = null;
                                } else if (key == Canvas.KEY_STAR || key == Canvas.KEY_POUND) {
                                    GameScreen.switchRole(key);
                                    GameCanvas.game.scene.activeMenu.refreshSkillList();
                                } else {
                                    // Keys that are not handled above go to the skill list, which
                                    // moves its own selection.
                                    GameCanvas.game.scene.activeMenu.skillList.handleKey(key, true);
                                }
                                break;
                            }

                            // The description opens only when the current role has a skill array.
                            // Clearing the wrapped text and textBoxes makes the description get
                            // rebuilt for the new selection.
                            if (GameScreen.roles[GameScreen.currentRole].skills != null) {
                                GameCanvas.game.scene.activeMenu.textBoxes = null;
                                Skill.wrappedLines = null;
                                Skill.wrappedTips = null;
                                GameScreen.subState = 2;
                            }
                            break;
                        }

                        // In the description, confirm keys do nothing. Soft-right returns to the
                        // list and zeroes the scroll metrics, so the next description starts at
                        // the top. UP and DOWN scroll.
                        if (GameScreen.subState == 2 && key != KeyMap.SOFT_LEFT_CODE && key != Canvas.FIRE) {
                            if (key == KeyMap.SOFT_RIGHT_CODE) {
                                GameScreen.subState = 1;
                                GameScreen.visibleHeight = 0;
                                GameScreen.contentHeight = 0;
                                GameScreen.contentOffset = 0;
                                Skill.wrappedLines = null;
                                Skill.wrappedTips = null;
                            } else if (key == Canvas.UP || key == Canvas.DOWN) {
                                GameScreen.scrollContent(key);
                            }
                        }
                        break;
                    // Page 4 is equipment. subState 3 picks a body slot, 5 browses bag items for
                    // that slot, and 4 and 6 show item info opened from 3 and 5. A non-null
                    // optionNames is the action popup.
                    case 4:
                        // Suit bonuses are rebuilt from the current role's equipment array at the
                        // start of every key on this page.
                        GameScreen.roles[GameScreen.currentRole].equipmentBonuses = Equipment.buildSuitEffects(GameScreen.roles[GameScreen.currentRole].equipment);
                        UiRenderer.resetScrolls();
                        // While the action popup is open it takes every key, whatever the
                        // subState.
                        if (GameScreen.optionNames != null) {
                            if (key != KeyMap.SOFT_LEFT_CODE && key != Canvas.FIRE) {
                                if (key == KeyMap.SOFT_RIGHT_CODE) {
                                    GameScreen.resetOptions();
                                } else if (key == Canvas.UP) {
                                    --GameScreen.selectedLine;
                                    if (GameScreen.selectedLine < 0) {
                                        GameScreen.selectedLine = (byte)(GameScreen.optionNames.length - 1);
                                    }
                                } else if (key == Canvas.DOWN) {
                                    ++GameScreen.selectedLine;
                                    if (GameScreen.selectedLine > GameScreen.optionNames.length - 1) {
                                        GameScreen.selectedLine = 0;
                                    }
                                }
                                break;
                            }

                            // The action is chosen by comparing the chosen label text. The strings
                            // here must match the popup labels built further down in this page's
                            // branch.
                            if (GameScreen.subState == 3) {
                                if (GameScreen.optionNames[GameScreen.selectedLine].equals("信息")) {
                                    GameCanvas.game.scene.activeMenu.textBoxes = null;
                                    // "Info" on a worn item opens info view 4, and clearing
                                    // textBoxes makes its text get rebuilt.
                                    GameScreen.subState = 4;
                                } else if (GameScreen.optionNames[GameScreen.selectedLine].equals("脱下")) {
                                    GameCanvas.game.scene.activeMenu.unequipItem();
                                } else if (GameScreen.optionNames[GameScreen.selectedLine].equals("换装")) {
                                    // "Change" refreshes the bag list for the slot and enters it
                                    // only if that list has entries. Otherwise a message names the
                                    // empty slot type, using Equipment.slotNames.
                                    GameCanvas.game.scene.activeMenu.refreshEquipList();
                                    if (GameCanvas.game.scene.activeMenu.equipLists[GameCanvas.game.scene.activeMenu.equipSlot].size() > 0) {
                                        GameCanvas.game.scene.activeMenu.textBoxes = null;
                                        GameScreen.subState = 5;
                                        GameCanvas.game.scene.activeMenu.equipLists[GameCanvas.game.scene.activeMenu.equipSlot].highlighted = true;
                                    } else {
                                        GameCanvas.game.showMessage("包中无" + Equipment.slotNames[GameCanvas.game.scene.activeMenu.equipSlot], true);
                                    }
                                } else if (GameScreen.optionNames[GameScreen.selectedLine].equals("丢弃")) {
                                    // plotFlag stays -1 unless GameData.enabled, and only then is
                                    // the worn item's itemId read. An itemId of 9 is refused with
                                    // the story-item dialog. Any other value asks for confirmation
                                    // with dialog action 6.
                                    short plotFlag = -1;
                                    if (GameData.enabled) {
                                        plotFlag = GameScreen.roles[GameScreen.currentRole].equipment[GameCanvas.game.scene.activeMenu.equipSlot].itemId;
                                    }

                                    if (plotFlag == 9) {
                                        GameCanvas.game.showDialog("该装备为剧情必需品，不能丢弃！", (byte)0, 1);
                                    } else {
                                        GameCanvas.game.showDialog("是否丢弃该装备？", (byte)1, 6);
                                    }
                                }
                            } else if (GameScreen.subState == 5) {
                                if (GameScreen.optionNames[GameScreen.selectedLine].equals("信息")) {
                                    GameCanvas.game.scene.activeMenu.textBoxes = null;
                                    GameScreen.subState = 6;
                                } else if (GameScreen.optionNames[GameScreen.selectedLine].equals("穿上")) {
                                    // Equipping swaps the item in and returns to slot selection
                                    // with the bag list unhighlighted. If the item cannot be
                                    // equipped, the player is offered one forced-equip charge when
                                    // luckBonus is above 0, or otherwise a purchase through
                                    // purchaseTable[21][0].
                                    if (GameCanvas.game.scene.activeMenu.isEquippable()) {
                                        GameCanvas.game.scene.activeMenu.swapEquipment();
                                        GameScreen.subState = 3;
                                        GameCanvas.game.scene.activeMenu.equipLists[GameCanvas.game.scene.activeMenu.equipSlot].highlighted = false;
                                    } else {
                                        if (ShopScreen2.luckBonus > 0) {
                                            String message = "能力不够或条件不符，您目前有" + ShopScreen2.luckBonus + "次强行装备的机会，是否使用1次机会穿上该装备？";
                                            GameCanvas.game.showDialog(message, (byte)1, 4);
                                        } else {
                                            GameCanvas.game.scene.showConfirm(ShopScreen2.purchaseTable[21][0], "抱歉，能力不够或条件不符，您目前没有强行装备的机会，本次购买您将获得3次强行装备的机会，是否购买？", (byte)1);
                                        }
                                    }
                                } else if (GameScreen.optionNames[GameScreen.selectedLine].equals("丢弃")) {
                                    // Here the item is looked up by the bag list's selected id. A
                                    // missing Equipment leaves plotFlag at -1, so the discard
                                    // prompt is still shown.
                                    short plotFlag = -1;
                                    if (GameData.enabled) {
                                        short equipId = GameCanvas.game.scene.activeMenu.equipLists[GameCanvas.game.scene.activeMenu.equipSlot].getSelectedId();
                                        Equipment equip = GameData.findEquipById(equipId);
                                        if (equip != null) {
                                            plotFlag = equip.itemId;
                                        }
                                    }

                                    if (plotFlag == 9) {
                                        GameCanvas.game.showDialog("该装备为剧情必需品，不能丢弃！", (byte)0, 1);
                                    } else {
                                        GameCanvas.game.showDialog("是否丢弃该装备？", (byte)1, 6);
                                    }
                                }
                            }

                            // The popup is closed after every confirm key, including when the
                            // chosen action has just opened a dialog.
                            GameScreen.resetOptions();
                            break;
                        }

                        // subState 3 is slot selection on the equipment page.
                        if (GameScreen.subState == 3) {
                            if (key != KeyMap.SOFT_LEFT_CODE && key != Canvas.FIRE) {
                                // Soft-right leaves the page and resets the role, the slot, text
                                // boxes and the popup.
                                if (key == KeyMap.SOFT_RIGHT_CODE) {
                                    GameScreen.resetMode();
                                    GameScreen.currentRole = 0;
                                    GameCanvas.game.scene.activeMenu.equipSlot = 0;
                                    GameCanvas.game.scene.activeMenu.textBoxes = null;
                                    GameScreen.resetOptions();
                                } else if (key == Canvas.LEFT || key == Canvas.RIGHT) {
                                    if (GameCanvas.game.scene.activeMenu.equipLists[GameCanvas.game.scene.activeMenu.equipSlot].size() > 0) {
                                        GameScreen.subState = 5;
                                        GameCanvas.game.scene.activeMenu.equipLists[GameCanvas.game.scene.activeMenu.equipSlot].highlighted = true;
                                    }
                                } else if (key == Canvas.KEY_STAR || key == Canvas.KEY_POUND) {
                                    // Switching role with star/pound also resets the menu's slot
                                    // cursor.
                                    GameScreen.switchRole(key);
                                    GameCanvas.game.scene.activeMenu.resetCursor();
                                } else {
                                    // slotCursor wraps over the rows of slotOffsets, and column 0
                                    // of the row gives equipSlot. With 6 rows, UP from 0 sets the
                                    // cursor to 5 and equipSlot to slotOffsets[5][0].
                                    if (key == Canvas.UP) {
                                        if (GameCanvas.game.scene.activeMenu.slotCursor > 0) {
                                            --GameCanvas.game.scene.activeMenu.slotCursor;
                                        } else {
                                            GameCanvas.game.scene.activeMenu.slotCursor = (byte)(GameCanvas.game.scene.activeMenu.slotOffsets.length - 1);
                                        }

                                        GameCanvas.game.scene.activeMenu.equipSlot = (byte)GameCanvas.game.scene.activeMenu.slotOffsets[GameCanvas.game.scene.activeMenu.slotCursor][0];
                                    } else if (key == Canvas.DOWN) {
                                        if (GameCanvas.game.scene.activeMenu.slotCursor < GameCanvas.game.scene.activeMenu.slotOffsets.length - 1) {
                                            ++GameCanvas.game.scene.activeMenu.slotCursor;
                                        } else {
                                            GameCanvas.game.scene.activeMenu.slotCursor = 0;
                                        }

                                        GameCanvas.game.scene.activeMenu.equipSlot = (byte)GameCanvas.game.scene.activeMenu.slotOffsets[GameCanvas.game.scene.activeMenu.slotCursor][0];
                                    }

                                    // Runs for any key that reaches this else branch, including
                                    // keys that are not UP or DOWN, so the bag list always matches
                                    // equipSlot.
                                    GameCanvas.game.scene.activeMenu.refreshEquipList();
                                }
                            } else {
                                // Confirm on a slot holding an item with itemId above 0 opens the
                                // popup (info, remove, discard). An empty slot goes straight to
                                // the bag list, just as "change" does.
                                if (GameScreen.roles[GameScreen.currentRole].equipment[GameCanvas.game.scene.activeMenu.equipSlot] != null && GameScreen.roles[GameScreen.currentRole].equipment[GameCanvas.game.scene.activeMenu.equipSlot].itemId > 0) {
                                    GameScreen.optionNames = new String[]{"信息", "脱下", "丢弃"};
                                    GameScreen.selectedLine = 0;
                                    break;
                                }

                                GameCanvas.game.scene.activeMenu.refreshEquipList();
                                if (GameCanvas.game.scene.activeMenu.equipLists[GameCanvas.game.scene.activeMenu.equipSlot].size() > 0) {
                                    GameCanvas.game.scene.activeMenu.textBoxes = null;
                                    GameScreen.subState = 5;
                                    GameCanvas.game.scene.activeMenu.equipLists[GameCanvas.game.scene.activeMenu.equipSlot].highlighted = true;
                                } else {
                                    GameCanvas.game.showMessage("包中无" + Equipment.slotNames[GameCanvas.game.scene.activeMenu.equipSlot], true);
                                }
                            }
                            break;
                        }

                        // The info views return to their parent on soft-right: 4 returns to 3 and
                        // 6 returns to 5. Any other key pages the second text box when text boxes
                        // exist.
                        if (GameScreen.subState == 4 || GameScreen.subState == 6) {
                            if (key == KeyMap.SOFT_RIGHT_CODE) {
                                if (GameScreen.subState == 4) {
                                    GameScreen.subState = 3;
                                } else {
                                    GameScreen.subState = 5;
                                }
                            } else if (GameCanvas.game.scene.activeMenu.textBoxes != null) {
                                GameCanvas.game.scene.activeMenu.textBoxes[1].turnPage(key);
                            }
                            break;
                        }

                        // subState 5 is the bag list for the chosen slot.
                        if (GameScreen.subState == 5) {
                            if (key != KeyMap.SOFT_LEFT_CODE && key != Canvas.FIRE) {
                                if (key == KeyMap.SOFT_RIGHT_CODE) {
                                    GameScreen.resetMode();
                                    GameScreen.currentRole = 0;
                                    GameCanvas.game.scene.activeMenu.equipSlot = 0;
                                    GameCanvas.game.scene.activeMenu.textBoxes = null;
                                    GameScreen.resetOptions();
                                } else if (key == Canvas.LEFT || key == Canvas.RIGHT) {
                                    GameScreen.subState = 3;
                                    GameCanvas.game.scene.activeMenu.equipLists[GameCanvas.game.scene.activeMenu.equipSlot].highlighted = false;
                                } else {
                                    // Other keys move the list selection. textBoxes is cleared
                                    // first so the description follows the new item.
                                    GameCanvas.game.scene.activeMenu.textBoxes = null;
                                    GameCanvas.game.scene.activeMenu.equipLists[GameCanvas.game.scene.activeMenu.equipSlot].handleKey(key, true);
                                }
                                break;
                            }

                            // Confirm opens the equip, info and discard popup only if the list has
                            // entries.
                            if (GameCanvas.game.scene.activeMenu.equipLists[GameCanvas.game.scene.activeMenu.equipSlot].size() > 0) {
                                GameScreen.optionNames = new String[]{"穿上", "信息", "丢弃"};
                            }
                            break;
                        }
                        break;
                    case 5:
                        handleInventoryKey(key);
                        break;
                    case 6:
                        handleSpiritKey(key);
                        break;
                    // Page 7 is tasks. subState 14 lists tasks in a category and 15 shows the
                    // scrolled description of one task.
                    case 7:
                        UiRenderer.resetScrolls();
                        if (GameScreen.subState == 14) {
                            if (key == KeyMap.SOFT_LEFT_CODE || key == Canvas.FIRE) {
                                // The description opens only when a task list exists, and clearing
                                // descLines makes it get re-wrapped.
                                if (GameCanvas.game.scene.activeMenu.taskList != null) {
                                    Task.descLines = null;
                                    GameScreen.subState = 15;
                                }
                            } else if (key == KeyMap.SOFT_RIGHT_CODE) {
                                GameScreen.resetMode();
                                GameScreen.resetOptionState();
                                GameCanvas.game.scene.activeMenu.taskList = null;
                                GameScreen.taskCategory = 0;
                            } else if (key == Canvas.LEFT) {
                                if (GameScreen.taskCategory > 0) {
                                    --GameScreen.taskCategory;
                                } else {
                                    GameScreen.taskCategory = (byte)(Task.version - 1);
                                }

                                GameScreen.resetOptionState();
                                GameCanvas.game.scene.activeMenu.refreshTaskList();
                            } else if (key == Canvas.RIGHT) {
                                if (GameScreen.taskCategory < Task.version - 1) {
                                    ++GameScreen.taskCategory;
                                } else {
                                    GameScreen.taskCategory = 0;
                                }

                                GameScreen.resetOptionState();
                                GameCanvas.game.scene.activeMenu.refreshTaskList();
                            } else if (GameCanvas.game.scene.activeMenu.taskList != null) {
                                // Other keys move within the task list when there is one.
                                GameCanvas.game.scene.activeMenu.taskList.handleKey(key, true);
                            }
                        } else if (GameScreen.subState == 15) {
                            // Leaving the description zeroes the scroll metrics and drops the
                            // wrapped lines, so the next description is wrapped again from the
                            // top.
                            if (key == KeyMap.SOFT_RIGHT_CODE) {
                                GameScreen.subState = 14;
                                GameScreen.visibleHeight = 0;
                                GameScreen.contentHeight = 0;
                                GameScreen.contentOffset = 0;
                                Task.descLines = null;
                            } else if (key == Canvas.UP || key == Canvas.DOWN) {
                                GameScreen.scrollContent(key);
                            }
                        }
                        break;
                    // Page 8 is the system menu. subState 16 is the menu, 17 music settings, 18
                    // the help topic list, 21 a help text, 19 the save slots and 20 the load
                    // slots.
                    case 8:
                        if (GameScreen.subState == 16) {
                            if (key == KeyMap.SOFT_LEFT_CODE || key == Canvas.FIRE) {
                                // The chosen entry is matched by its label text in systemMenuItems
                                // at optionIndex.
                                if (GameCanvas.game.scene.activeMenu.systemMenuItems[GameScreen.optionIndex].equals("储存记录")) {
                                    // Save-slot data is loaded lazily, only when chitPreviewColors
                                    // is still null, before the slot view opens. The slot cursor
                                    // starts at 0.
                                    if (GameData.chitPreviewColors == null) {
                                        GameData.loadChitData();
                                    }

                                    GameCanvas.game.scene.activeMenu.saveSlotCursor = 0;
                                    GameScreen.subState = 19;
                                } else if (GameCanvas.game.scene.activeMenu.systemMenuItems[GameScreen.optionIndex].equals("读取记录")) {
                                    if (GameData.chitPreviewColors == null) {
                                        GameData.loadChitData();
                                    }

                                    GameCanvas.game.scene.activeMenu.saveSlotCursor = 0;
                                    GameScreen.subState = 20;
                                } else if (GameCanvas.game.scene.activeMenu.systemMenuItems[GameScreen.optionIndex].equals("音乐设置")) {
                                    GameScreen.subState = 17;
                                } else if (GameCanvas.game.scene.activeMenu.systemMenuItems[GameScreen.optionIndex].equals("游戏帮助")) {
                                    // The help text is loaded before entering the topic list, and
                                    // the topic index restarts at 0.
                                    GameCanvas.game.scene.activeMenu.loadHelpText();
                                    GameScreen.optionIndex = 0;
                                    GameScreen.subState = 18;
                                } else if (GameCanvas.game.scene.activeMenu.systemMenuItems[GameScreen.optionIndex].equals("返回标题")) {
                                    // Returning to the title resets the game first. When moreSleep
                                    // is set it then pauses 200 ms after requesting garbage
                                    // collection, and an interrupt only cuts that pause short.
                                    // Music is stopped before the title menu is shown.
                                    GameData.resetGame();
                                    if (GameConfig.moreSleep) {
                                        try {
                                            System.gc();
                                            Thread.sleep(200L);
                                        } catch (InterruptedException e) {
                                        }
                                    }

                                    Main.instance.stopMusic();
                                    Main.instance.showMenu();
                                }
                            } else if (key == Canvas.UP) {
                                // The menu cursor wraps over systemMenuItems. UP from 0 lands on
                                // the last entry.
                                if (GameScreen.optionIndex > 0) {
                                    --GameScreen.optionIndex;
                                } else {
                                    GameScreen.optionIndex = (byte)(GameCanvas.game.scene.activeMenu.systemMenuItems.length - 1);
                                }
                            } else if (key == Canvas.DOWN) {
                                if (GameScreen.optionIndex < GameCanvas.game.scene.activeMenu.systemMenuItems.length - 1) {
                                    ++GameScreen.optionIndex;
                                } else {
                                    GameScreen.optionIndex = 0;
                                }
                            } else if (key == KeyMap.SOFT_RIGHT_CODE) {
                                // Soft-right closes the system page and clears its option state.
                                GameScreen.resetMode();
                                GameScreen.subState = 0;
                                GameScreen.resetOptionState();
                            }
                        } else if (GameScreen.subState != 19 && GameScreen.subState != 20) {
                            if (GameScreen.subState == 18) {
                                // In the help topic list confirm opens the text view 21.
                                // Soft-right goes back to the system menu, and UP and DOWN wrap
                                // over optionCount topics.
                                if (key != Canvas.FIRE && key != KeyMap.SOFT_LEFT_CODE) {
                                    if (key == KeyMap.SOFT_RIGHT_CODE) {
                                        GameScreen.subState = 16;
                                        GameScreen.resetOptionState();
                                    } else if (key == Canvas.UP) {
                                        if (GameScreen.optionIndex > 0) {
                                            --GameScreen.optionIndex;
                                        } else {
                                            GameScreen.optionIndex = (byte)(GameScreen.optionCount - 1);
                                        }
                                    } else if (key == Canvas.DOWN) {
                                        if (GameScreen.optionIndex < GameScreen.optionCount - 1) {
                                            ++GameScreen.optionIndex;
                                        } else {
                                            GameScreen.optionIndex = 0;
                                        }
                                    }
                                } else {
                                    GameScreen.subState = 21;
                                }
                            } else if (GameScreen.subState == 21) {
                                if (key == KeyMap.SOFT_RIGHT_CODE) {
                                    // Leaving a help text drops detailText. Other keys page it
                                    // while it exists.
                                    GameScreen.subState = 18;
                                    GameCanvas.game.scene.activeMenu.detailText = null;
                                } else if (GameCanvas.game.scene.activeMenu.detailText != null) {
                                    GameCanvas.game.scene.activeMenu.detailText.turnPage(key);
                                }
                            } else if (GameScreen.subState == 17) {
                                // Leaving music settings drops the volume bar arrays. Every other
                                // key goes to adjustVolume.
                                if (key == KeyMap.SOFT_RIGHT_CODE) {
                                    GameScreen.subState = 16;
                                    MenuScreen.barHeights = null;
                                    MenuScreen.barTargets = null;
                                } else {
                                    MenuScreen.adjustVolume(key);
                                }
                            }
                        } else if (key != Canvas.FIRE && key != KeyMap.SOFT_LEFT_CODE) {
                            if (key == Canvas.UP) {
                                if (GameCanvas.game.scene.activeMenu.saveSlotCursor > 0) {
                                    --GameCanvas.game.scene.activeMenu.saveSlotCursor;
                                } else {
                                    GameCanvas.game.scene.activeMenu.saveSlotCursor = (byte)(GameData.chitNames.length - 1);
                                }
                            } else if (key == Canvas.DOWN) {
                                if (GameCanvas.game.scene.activeMenu.saveSlotCursor < GameData.chitNames.length - 1) {
                                    ++GameCanvas.game.scene.activeMenu.saveSlotCursor;
                                } else {
                                    GameCanvas.game.scene.activeMenu.saveSlotCursor = 0;
                                }
                            } else if (key == KeyMap.SOFT_RIGHT_CODE) {
                                GameScreen.subState = 16;
                            }
                        } else {
                            byte slot = GameCanvas.game.scene.activeMenu.saveSlotCursor;
                            if (GameScreen.subState == 19) {
                                // Slot 0 can always be saved to. Higher slots need hasSkillE, and
                                // otherwise a purchase through purchaseTable[20][0] is offered.
                                // The message counts from 1, so slot 0 is shown as record 1.
                                if (ShopScreen2.hasSkillE || slot <= 0) {
                                    GameData.saveChit(slot);
                                    String message = "存储完成，已保存到第 " + (slot + 1) + " 个记录，谢谢支持！";
                                    GameCanvas.game.showDialog(message, (byte)0, 0);
                                } else {
                                    GameCanvas.game.scene.showConfirm(ShopScreen2.purchaseTable[20][0], "该存档为附加存档，是否开通使用附加存档？", (byte)1);
                                }
                            } else if (GameData.chitInfo == null || GameData.chitInfo[slot] == null) {
                                GameCanvas.game.showMessage("没有存档数据", true);
                            } else {
                                GameData.resetGame();
                                Main.instance.loadingSave = true;
                                Main.instance.saveSlot = slot;
                                Main.instance.continueGame();
                            }
                        }
                        break;
                    // Page 9 is talents. subState 24 moves a cursor over the talent grid and 25
                    // shows the chosen talent's description with the upgrade action.
                    case 9:
                        UiRenderer.resetScrolls();
                        if (GameScreen.subState == 24) {
                            if (key != KeyMap.SOFT_LEFT_CODE && key != Canvas.FIRE) {
                                if (key == KeyMap.SOFT_RIGHT_CODE) {
                                    // Soft-right returns to role info (page 2) and leaves subState
                                    // unchanged.
                                    GameScreen.currentPage = 2;
                                } else if (key == Canvas.UP || key == Canvas.DOWN || key == Canvas.LEFT || key == Canvas.RIGHT) {
                                    // Bone.neighbors holds, for each talent index, the index
                                    // reached by UP, DOWN, LEFT and RIGHT in columns 0 to 3. For
                                    // example, LEFT from talent c moves to neighbors[c][2].
                                    if (key == Canvas.UP) {
                                        GameCanvas.game.scene.activeMenu.talentCursor = Bone.neighbors[GameCanvas.game.scene.activeMenu.talentCursor][0];
                                    } else if (key == Canvas.DOWN) {
                                        GameCanvas.game.scene.activeMenu.talentCursor = Bone.neighbors[GameCanvas.game.scene.activeMenu.talentCursor][1];
                                    } else if (key == Canvas.LEFT) {
                                        GameCanvas.game.scene.activeMenu.talentCursor = Bone.neighbors[GameCanvas.game.scene.activeMenu.talentCursor][2];
                                    } else if (key == Canvas.RIGHT) {
                                        GameCanvas.game.scene.activeMenu.talentCursor = Bone.neighbors[GameCanvas.game.scene.activeMenu.talentCursor][3];
                                    }
                                }
                            } else {
                                // While the story guide is active (enabled, no 77777 in
                                // doneEvents, role 0's talent 11 at level 0), confirm is accepted
                                // only on talent 11. Otherwise the guide dialog shows that
                                // talent's name.
                                if (GameData.enabled && !TextUtil.containsInt(GameData.doneEvents, 77777) && GameScreen.roles[0].talents[11].level == 0 && GameCanvas.game.scene.activeMenu.talentCursor != 11) {
                                    GameCanvas.game.showDialog("请用方向键，移动手指到红框闪动处后，按确定键，升级<3>" + GameScreen.roles[0].talents[11].name + "</>天赋，完成剧情！", (byte)0, 0);
                                    break;
                                }

                                // The cached description is cleared so the detail view rebuilds it
                                // for the talent under the cursor.
                                Bone.cachedDesc = null;
                                Bone.cachedDescLines = null;
                                GameScreen.subState = 25;
                            }

                            // Star and pound fall through the non-confirm branch above without
                            // effect and are handled here. The cursor resets to 0, the role
                            // changes, and that role's talent images are loaded.
                            if (key != Canvas.KEY_STAR && key != Canvas.KEY_POUND) {
                                break;
                            }

                            GameCanvas.game.scene.activeMenu.talentCursor = 0;
                            GameScreen.switchRole(key);
                            GameCanvas.game.scene.activeMenu.loadTalentImages();
                            break;
                        }

                        if (GameScreen.subState == 25) {
                            if (key == KeyMap.SOFT_LEFT_CODE || key == Canvas.FIRE) {
                                // Upgrade decision. If the talent is inactive, a notice is shown.
                                // Below max level, a cost within stats[27] asks to confirm (action
                                // 13). With too few points a plain notice is shown when enabled,
                                // or an offer to buy points otherwise (action 18). For example, a
                                // cost of 3 with 2 points is refused.
                                Bone bone = GameScreen.roles[GameScreen.currentRole].talents[GameCanvas.game.scene.activeMenu.talentCursor];
                                int dialogAction = 0;
                                StringBuffer buffer = new StringBuffer();
                                int dialogType;
                                if (bone.isUnlocked(GameScreen.roles[GameScreen.currentRole])) {
                                    short cost = bone.upgradeCost;
                                    if (bone.level < bone.getMaxLevel()) {
                                        if (cost <= GameScreen.roles[GameScreen.currentRole].stats[27]) {
                                            buffer.append("升级该天赋需天赋点" + cost + "点，是否升级？");
                                            dialogType = 1;
                                            dialogAction = 13;
                                        } else if (GameData.enabled) {
                                            buffer.append("抱歉，当前天赋点不够，无法升级");
                                            dialogType = 0;
                                        } else {
                                            buffer.append("天赋点不够，无法升级（人物等级提升时可获得天赋点）。|<0xffffff>是否进入购买天赋点的快捷界面？");
                                            dialogType = 1;
                                            dialogAction = 18;
                                        }
                                    } else if (ShopScreen2.hasBonusF || !bone.canRaiseCap() || GameData.enabled) {
                                        buffer.append("抱歉，该天赋达到它的等级上限" + bone.getMaxLevel() + "级了，无法继续升级！");
                                        dialogType = 0;
                                    } else {
                                        String offer = "该天赋达到它的等级上限" + bone.getMaxLevel() + "级了，是否开通“提升天赋等级上限”的功能（只需开通一次）？注：本次购买将立刻为全队人员（包括后面加入队伍的人）提升天赋等级上限到最大上限9级，并赠送银两7000两。谢谢您的支持，是否购买？";
                                        GameCanvas.game.scene.showConfirm(ShopScreen2.purchaseTable[26][0], offer, (byte)1);
                                        break;
                                    }
                                } else {
                                    buffer.append("该天赋未激活，不能升级");
                                    dialogType = 0;
                                }

                                GameCanvas.game.showDialog(buffer.toString(), (byte)dialogType, dialogAction);
                            } else if (key == KeyMap.SOFT_RIGHT_CODE) {
                                // Leaving the description zeroes the scroll metrics and clears the
                                // cached text. UP and DOWN scroll it.
                                GameScreen.subState = 24;
                                GameScreen.visibleHeight = 0;
                                GameScreen.contentHeight = 0;
                                GameScreen.contentOffset = 0;
                                Bone.cachedDesc = null;
                                Bone.cachedDescLines = null;
                            } else if (key == Canvas.UP || key == Canvas.DOWN) {
                                GameScreen.scrollContent(key);
                            }
                        }
                        break;
                    default:
                        break;
                }

                System.out.println("");
                // Reached after every break out of the page switch, including unknown pages.
                // Branches that return earlier leave hintLayout as it was.
                GameScreen.hintLayout = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Page 6 (spirits). With optionNames null, keys act on the spirit list. Confirm equips,
     * unequips or acquires the selected entry of GameData.battleEvents. A non-null optionNames is
     * the team-member picker used to choose who receives an owned spirit. Nothing happens until
     * both battleEvents and the menu's spiritList exist.
     */
    private static void handleSpiritKey(int key) {
        if (GameData.battleEvents != null && GameCanvas.game.scene.activeMenu.spiritList != null) {
            // The spirit text is dropped on every key so it is rebuilt for whatever is selected
            // next.
            GameCanvas.game.scene.activeMenu.spiritText = null;
            if (GameScreen.optionNames == null) {
                if (key == KeyMap.SOFT_LEFT_CODE || key == Canvas.FIRE) {
                    Badge guideBadge;
                    // Story guide: the third soul has to be equipped first
                    if (GameData.enabled && GameCanvas.game.scene.activeMenu.spiritList.selectedIndex != 2 && !TextUtil.containsInt(GameData.doneEvents, 77777) && (guideBadge = GameData.battleEvents[2]).owned && guideBadge.ownerId == 0) {
                        GameCanvas.game.showDialog("请按<3>上下方向键</>选择“青龙圣魂”，按<3>确认键或左软键</>装备圣魂，完成剧情！", (byte)0, 0);
                        return;
                    }

                    // Entries with no sourceInfo cannot be acted on.
                    if (GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex] == null || GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].sourceInfo == null) {
                        return;
                    }

                    // For an owned entry, the popup is cleared first. An entry with ownerId above
                    // 0 is then unequipped, and one with effects but no owner opens the member
                    // picker listing every role name.
                    if (GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].owned) {
                        GameScreen.resetOptions();
                        if (GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].ownerId > 0) {
                            // The owner is saved before ownerId is cleared, because it is still
                            // needed to find the team member whose granted skill is removed. Team
                            // stats are re-synced afterwards.
                            byte ownerSlot = GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].ownerId;
                            GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].ownerId = 0;
                            if (GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].skillId > 0) {
                                GameData.removeSkill(GameSaver.getTeamMember(ownerSlot), GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].skillId);
                                String skillName = Skill.names[Skill.findIndex(GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].skillId)];
                                GameCanvas.game.showDialog("~圣魂已卸下，失去技能【" + skillName + "】~", (byte)0, 0);
                            } else {
                                GameCanvas.game.showDialog("圣魂已卸下", (byte)0, 0);
                            }

                            GameData.syncTeamStats(GameData.roles);
                            return;
                        }

                        if (GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].effects != null) {
                            GameScreen.memberIndex = 0;
                            GameScreen.optionNames = new String[GameScreen.roles.length];

                            for(byte i = 0; i < GameScreen.optionNames.length; ++i) {
                                GameScreen.optionNames[i] = GameScreen.roles[i].name;
                            }

                            return;
                        }
                    } else {
                        // For an unowned entry, sourceInfo[0] says how it is obtained. Type 1 is a
                        // purchase through purchaseTable[10][0]. Type 2 costs sourceInfo[1] money,
                        // so too little money offers to buy money (action 2) and enough asks to
                        // confirm (action 9). Types 3 and 4 are notices and type 5 is a collection
                        // reward.
                        short rewardType = GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].sourceInfo[0];
                        if (rewardType == 1) {
                            GameCanvas.game.scene.showConfirm(ShopScreen2.purchaseTable[10][0], "该圣魂尚未获取，是否获取？", (byte)1);
                        } else if (rewardType == 2) {
                            short price = GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].sourceInfo[1];
                            StringBuffer buffer = new StringBuffer();
                            buffer.append("获取此圣魂需要银两").append(price);
                            if (price > GameData.money) {
                                buffer.append("，当前银两不够，是否便捷购买银两？（当前拥有银两").append(GameData.money).append("）");
                                GameCanvas.game.showDialog(buffer.toString(), (byte)1, 2);
                            } else {
                                buffer.append("，当前拥有银两").append(GameData.money).append("，是否获取？");
                                GameCanvas.game.showDialog(buffer.toString(), (byte)1, 9);
                            }
                        } else {
                            if (rewardType == 3) {
                                GameCanvas.game.showDialog("此圣魂将在某神秘宝箱中获取", (byte)0, 0);
                                return;
                            }

                            if (rewardType == 4) {
                                GameCanvas.game.showDialog("此圣魂将在后续剧情中获取", (byte)0, 0);
                                return;
                            }

                            if (rewardType == 5) {
                                byte unlockedCount = 0;

                                // The count runs over every entry, and the selected one is unowned
                                // in this branch, so length - 1 means all the others are owned.
                                // With 8 entries and 7 owned, the reward is granted and the images
                                // are reloaded.
                                for(byte i = 0; i < GameData.battleEvents.length; ++i) {
                                    if (GameData.battleEvents[i].owned) {
                                        ++unlockedCount;
                                    }
                                }

                                String message;
                                if (unlockedCount == GameData.battleEvents.length - 1) {
                                    GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].owned = true;
                                    GameCanvas.game.scene.activeMenu.loadSpiritImages();
                                    message = "恭喜你，获得神秘奖励【" + GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].name + "】";
                                } else {
                                    message = "集齐所有其它圣魂后，再来领取！";
                                }

                                GameCanvas.game.showDialog(message, (byte)0, 0);
                            }
                        }
                    }

                    return;
                }

                // Keys other than confirm and soft-right move the spirit list. Text boxes are
                // cleared and the images are reloaded for the new selection.
                if (key != KeyMap.SOFT_RIGHT_CODE) {
                    GameCanvas.game.scene.activeMenu.textBoxes = null;
                    GameCanvas.game.scene.activeMenu.spiritList.handleKey(key, true);
                    GameCanvas.game.scene.activeMenu.loadSpiritImages();
                } else {
                    if (GameScreen.optionNames != null) {
                        GameScreen.resetOptions();
                        return;
                    }

                    // Soft-right leaves the page, resets SpiritEffect, and clears the image slice
                    // cache when in no-cache mode.
                    GameScreen.resetMode();
                    GameScreen.subState = 0;
                    GameCanvas.game.scene.activeMenu.textBoxes = null;
                    GameScreen.resetOptionState();
                    SpiritEffect.reset();
                    if (GameConfig.noCacheUsed) {
                        UiRenderer.imageSliceCache.clear();
                    }
                }
            } else if (key != KeyMap.SOFT_LEFT_CODE && key != Canvas.FIRE) {
                // In the member picker, soft-right closes it and forgets the loaded owned-badge
                // list.
                if (key == KeyMap.SOFT_RIGHT_CODE) {
                    GameScreen.memberIndex = 0;
                    GameCanvas.game.scene.activeMenu.ownedBadges = null;
                    GameScreen.resetOptions();
                } else if (key == Canvas.UP) {
                    // memberIndex wraps over the roles, and selectedLine mirrors it so the popup
                    // highlights the same row. With 3 roles, UP from 0 gives 2.
                    if (GameScreen.memberIndex > 0) {
                        --GameScreen.memberIndex;
                    } else {
                        GameScreen.memberIndex = (byte)(GameScreen.roles.length - 1);
                    }

                    GameScreen.selectedLine = GameScreen.memberIndex;
                } else if (key == Canvas.DOWN) {
                    if (GameScreen.memberIndex < GameScreen.roles.length - 1) {
                        ++GameScreen.memberIndex;
                    } else {
                        GameScreen.memberIndex = 0;
                    }

                    GameScreen.selectedLine = GameScreen.memberIndex;
                }
            } else {
                // Confirm counts the spirits already held by the chosen role's roleId. If the role
                // holds maxPerOwner or more, a refusal is shown. Otherwise the selected owned
                // entry's ownerId becomes that roleId, and any skill it carries is added at its
                // skillLevel. The picker is closed either way.
                GameCanvas.game.scene.activeMenu.ownedBadges = Badge.getSpiritIds(GameScreen.roles[GameScreen.memberIndex].roleId);
                if (GameCanvas.game.scene.activeMenu.ownedBadges == null || GameCanvas.game.scene.activeMenu.ownedBadges.length < Badge.maxPerOwner) {
                    if (GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex] != null && GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].owned) {
                        GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].ownerId = (byte)GameScreen.roles[GameScreen.memberIndex].roleId;
                        if (GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].skillId > 0 && GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].skillId > 0) {
                            GameData.addSkillWithLevel(GameScreen.roles[GameScreen.memberIndex], GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].skillId, GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].skillLevel);
                            String skillName = Skill.names[Skill.findIndex(GameData.battleEvents[GameCanvas.game.scene.activeMenu.spiritList.selectedIndex].skillId)];
                            GameCanvas.game.showDialog("~获得圣魂技能【" + skillName + "】，爽~", (byte)0, 0);
                        }
                    }
                } else {
                    String message = "抱歉，当前每个人只能附" + Badge.maxPerOwner + "件圣魂";
                    GameCanvas.game.showDialog(message, (byte)0, 0);
                }

                GameScreen.resetOptions();
            }

        }
    }

    /**
     * Page 5 (bag). subState 7 is the category tab bar (0 items, 1 equipment, 2 materials, 3
     * special). 8, 9, 10 and 11 are the matching lists, 12 picks the role to equip, and 13 picks
     * the target of an item. A non-null optionNames is an action popup, and it takes keys first.
     */
    private static void handleInventoryKey(int key) {
        UiRenderer.resetScrolls();
        if (GameScreen.optionNames != null) {
            if (key != KeyMap.SOFT_LEFT_CODE && key != Canvas.FIRE) {
                if (key == KeyMap.SOFT_RIGHT_CODE) {
                    // Soft-right from the target picker (13) goes back to the item list (9) as
                    // well as closing the popup.
                    if (GameScreen.subState == 13) {
                        GameScreen.subState = 9;
                    }

                    GameScreen.resetOptions();
                } else if (key == Canvas.UP) {
                    // Popup rows wrap the same way as on the equipment page.
                    --GameScreen.selectedLine;
                    if (GameScreen.selectedLine < 0) {
                        GameScreen.selectedLine = (byte)(GameScreen.optionNames.length - 1);
                    }
                } else if (key == Canvas.DOWN) {
                    ++GameScreen.selectedLine;
                    if (GameScreen.selectedLine > GameScreen.optionNames.length - 1) {
                        GameScreen.selectedLine = 0;
                    }
                }
            } else if (GameScreen.subState == 8) {
                // Suit bonuses are rebuilt before acting on the equipment popup.
                GameScreen.roles[GameScreen.currentRole].equipmentBonuses = Equipment.buildSuitEffects(GameScreen.roles[GameScreen.currentRole].equipment);
                if (GameScreen.optionNames[GameScreen.selectedLine].equals("装备")) {
                    // "Equip" starts role selection (12) with lastSelectedRole as the single
                    // selected role.
                    GameCanvas.game.scene.activeMenu.selectedRoles = new byte[]{GameScreen.lastSelectedRole};
                    GameScreen.selectedRoleCursor = 0;
                    GameScreen.subState = 12;
                    GameScreen.resetTransition();
                } else if (GameScreen.optionNames[GameScreen.selectedLine].equals("丢弃")) {
                    // An itemId of 9 is refused with the story-item dialog, as on page 4, but here
                    // the discard prompt uses dialog action 3.
                    short plotFlag = -1;
                    if (GameData.enabled) {
                        short equipId = GameCanvas.game.scene.activeMenu.equipBagList.getSelectedId();
                        Equipment equip = GameData.findEquipById(equipId);
                        if (equip != null) {
                            plotFlag = equip.itemId;
                        }
                    }

                    if (plotFlag == 9) {
                        GameCanvas.game.showDialog("该装备为剧情必需品，不能丢弃！", (byte)0, 1);
                    } else {
                        GameCanvas.game.showDialog("是否丢弃该装备？", (byte)1, 3);
                    }
                }

                GameScreen.resetOptions();
            } else if (GameScreen.subState == 9) {
                // "Use" applies to item types 1, 2 and 5. If itemBattle is 1, the popup is
                // refilled with one row per role name. Otherwise it has the single option meaning
                // the whole team. Either way it moves to target selection (13).
                if (GameScreen.optionNames[GameScreen.selectedLine].equals("使用")) {
                    short itemIndex = GameData.indexOfItem(GameCanvas.game.scene.activeMenu.itemList.getSelectedId());
                    if (itemIndex >= 0) {
                        byte itemType = GameData.itemTypes[itemIndex];
                        if (itemType == 1 || itemType == 2 || itemType == 5) {
                            if (GameData.itemBattle[itemIndex] == 1) {
                                GameScreen.optionNames = new String[GameScreen.roles.length];

                                for(byte i = 0; i < GameScreen.optionNames.length; ++i) {
                                    GameScreen.optionNames[i] = GameScreen.roles[i].name;
                                }
                            } else {
                                GameScreen.optionNames = new String[]{"全体"};
                            }

                            GameScreen.selectedRoleCursor = 0;
                            GameScreen.subState = 13;
                        } else if (itemType == 2 && GameData.itemBattle[itemIndex] == 1) {
                            GameScreen.optionNames = new String[GameScreen.roles.length];

                            for(byte i = 0; i < GameScreen.optionNames.length; ++i) {
                                GameScreen.optionNames[i] = GameScreen.roles[i].name;
                            }

                            GameScreen.selectedRoleCursor = 0;
                            GameScreen.subState = 13;
                        }
                    }
                } else if (GameScreen.optionNames[GameScreen.selectedLine].equals("丢弃")) {
                    // Discarding an item asks for confirmation (action 3) and closes the popup.
                    GameCanvas.game.showDialog("是否丢弃该道具？", (byte)1, 3);
                    GameScreen.resetOptions();
                }
            } else if (GameScreen.subState == 10) {
                if (GameScreen.optionNames[GameScreen.selectedLine].equals("丢弃")) {
                    GameCanvas.game.showDialog("是否丢弃该材料？", (byte)1, 3);
                }

                GameScreen.resetOptions();
            } else if (GameScreen.subState == 13) {
                // If itemBattle is 1 the target is the single role at selectedLine. Otherwise
                // every role is targeted, so 3 roles give {0, 1, 2}.
                short itemIndex = GameData.indexOfItem(GameCanvas.game.scene.activeMenu.itemList.getSelectedId());
                if (itemIndex >= 0) {
                    if (GameData.itemBattle[itemIndex] == 1) {
                        GameCanvas.game.scene.activeMenu.selectedRoles = new byte[]{GameScreen.selectedLine};
                    } else {
                        GameCanvas.game.scene.activeMenu.selectedRoles = new byte[GameScreen.roles.length];

                        for(int i = 0; i < GameCanvas.game.scene.activeMenu.selectedRoles.length; ++i) {
                            GameCanvas.game.scene.activeMenu.selectedRoles[i] = (byte)i;
                        }
                    }
                }

                // The popup is closed before the item is used, and the list returns to subState 9
                // on every path below.
                GameScreen.resetOptions();
                Unit[] targets;
                if (GameData.itemBag != null && (targets = GameCanvas.game.scene.activeMenu.getSelectedRoles()) != null) {
                    short itemId = GameCanvas.game.scene.activeMenu.itemList.getSelectedId();
                    // checkItemUse returns null when the use is allowed. A non-empty refusal is
                    // shown in a dialog, and an empty refusal returns to the list without one.
                    String refusal = GameData.checkItemUse(targets, itemId);
                    if (refusal != null) {
                        if (!refusal.equals("")) {
                            GameCanvas.game.showDialog(refusal, (byte)0, 0);
                        }

                        GameScreen.subState = 9;
                        return;
                    }

                    // After use the item list is rebuilt to reflect the consumed item, and the
                    // sub-menu is closed.
                    GameData.useItem(targets, itemId);
                    GameCanvas.game.scene.activeMenu.refreshItemList();
                    GameCanvas.game.scene.activeMenu.closeSubMenu();
                }

                GameScreen.subState = 9;
            }
        } else if (GameScreen.subState == 7) {
            // subState 7 is the tab bar. Soft-right leaves the page and drops the item and
            // equipment lists.
            if (key != KeyMap.SOFT_LEFT_CODE && key != Canvas.FIRE) {
                if (key == KeyMap.SOFT_RIGHT_CODE) {
                    GameScreen.resetMode();
                    GameCanvas.game.scene.activeMenu.itemList = null;
                    GameCanvas.game.scene.activeMenu.equipBagList = null;
                    GameScreen.listCursor = 0;
                    GameCanvas.game.scene.activeMenu.categoryIndex = 0;
                    GameScreen.resetOptions();
                } else if (key == Canvas.LEFT) {
                    // Categories wrap over categoryNames. With 4 names, LEFT from 0 gives 3.
                    --GameCanvas.game.scene.activeMenu.categoryIndex;
                    if (GameCanvas.game.scene.activeMenu.categoryIndex < 0) {
                        GameCanvas.game.scene.activeMenu.categoryIndex = (byte)(GameCanvas.game.scene.activeMenu.categoryNames.length - 1);
                    }
                } else if (key == Canvas.RIGHT) {
                    ++GameCanvas.game.scene.activeMenu.categoryIndex;
                    if (GameCanvas.game.scene.activeMenu.categoryIndex > GameCanvas.game.scene.activeMenu.categoryNames.length - 1) {
                        GameCanvas.game.scene.activeMenu.categoryIndex = 0;
                    }
                }
            } else if (GameCanvas.game.scene.activeMenu.categoryIndex != 0) {
                if (GameCanvas.game.scene.activeMenu.categoryIndex == 1) {
                    if (GameCanvas.game.scene.activeMenu.equipBagList.size() > 0) {
                        GameScreen.listCursor = GameCanvas.game.scene.activeMenu.equipBagList.selectedIndex;
                        GameCanvas.game.scene.activeMenu.equipBagList.highlighted = true;
                        GameScreen.subState = 8;
                    } else {
                        GameCanvas.game.showMessage("包中无装备", true);
                    }
                } else if (GameCanvas.game.scene.activeMenu.categoryIndex == 2) {
                    if (GameCanvas.game.scene.activeMenu.materialList.size() > 0) {
                        GameScreen.listCursor = GameCanvas.game.scene.activeMenu.materialList.selectedIndex;
                        GameCanvas.game.scene.activeMenu.materialList.highlighted = true;
                        GameScreen.subState = 10;
                    } else {
                        GameCanvas.game.showMessage("包中无材料", true);
                    }
                } else if (GameCanvas.game.scene.activeMenu.categoryIndex == 3) {
                    if (GameCanvas.game.scene.activeMenu.specialList.size() > 0) {
                        GameScreen.listCursor = GameCanvas.game.scene.activeMenu.specialList.selectedIndex;
                        GameCanvas.game.scene.activeMenu.specialList.highlighted = true;
                        GameScreen.subState = 11;
                    } else {
                        GameCanvas.game.showMessage("包中无道具", true);
                    }
                }
            } else if (GameCanvas.game.scene.activeMenu.itemList.size() > 0) {
                GameScreen.listCursor = GameCanvas.game.scene.activeMenu.itemList.selectedIndex;
                GameCanvas.game.scene.activeMenu.itemList.highlighted = true;
                GameScreen.subState = 9;
            } else {
                GameCanvas.game.showMessage("包中无道具", true);
            }
        } else if (GameScreen.subState == 8) {
            // subState 8 is the equipment list. Soft-right returns to the tab bar. Other keys move
            // the list, mirror its index into listCursor and drop text boxes.
            if (key != KeyMap.SOFT_LEFT_CODE && key != Canvas.FIRE) {
                if (key == KeyMap.SOFT_RIGHT_CODE) {
                    GameScreen.listCursor = 0;
                    GameScreen.resetOptions();
                    GameCanvas.game.scene.activeMenu.equipBagList.highlighted = false;
                    GameScreen.subState = 7;
                    GameCanvas.game.scene.activeMenu.textBoxes = null;
                } else {
                    GameCanvas.game.scene.activeMenu.equipBagList.handleKey(key, true);
                    GameScreen.listCursor = GameCanvas.game.scene.activeMenu.equipBagList.selectedIndex;
                    GameCanvas.game.scene.activeMenu.textBoxes = null;
                }
            } else if (GameCanvas.game.scene.activeMenu.equipBagList != null && GameCanvas.game.scene.activeMenu.equipBagList.size() > 0) {
                short equipId = GameCanvas.game.scene.activeMenu.equipBagList.getSelectedId();
                // An id of 0 does nothing. A negative id offers a bag expansion through
                // purchaseTable[28][0], but only while chitWidthBase is below chitMaxWidth. A
                // positive id opens the equip and discard popup.
                if (equipId <= 0) {
                    // A negative id marks a locked bag slot
                    if (equipId < 0 && GameData.chitWidthBase < GameData.chitMaxWidth) {
                        GameCanvas.game.scene.showConfirm(ShopScreen2.purchaseTable[28][0], "目前包裹容量有限，开启后将使道具、装备、材料包分别达到最大100格的容量，是否开启？", 0, (byte)1);
                    }
                } else {
                    GameScreen.optionNames = new String[]{"装备", "丢弃"};
                    GameScreen.selectedLine = 0;
                }
            }
        } else if (GameScreen.subState == 9) {
            // subState 9 is the item list, and it moves and exits like the equipment list.
            if (key != KeyMap.SOFT_LEFT_CODE && key != Canvas.FIRE) {
                if (key == KeyMap.SOFT_RIGHT_CODE) {
                    GameScreen.listCursor = 0;
                    GameScreen.resetOptions();
                    GameCanvas.game.scene.activeMenu.itemList.highlighted = false;
                    GameScreen.subState = 7;
                } else {
                    GameCanvas.game.scene.activeMenu.itemList.handleKey(key, true);
                    GameScreen.listCursor = GameCanvas.game.scene.activeMenu.itemList.selectedIndex;
                }
            } else {
                if (GameCanvas.game.scene.activeMenu.itemList != null && GameCanvas.game.scene.activeMenu.itemList.size() > 0) {
                    short itemId = GameCanvas.game.scene.activeMenu.itemList.getSelectedId();
                    if (itemId <= 0) {
                        // Item slots check chitHeightBase against chitMaxHeight before the same
                        // expansion offer.
                        if (itemId < 0 && GameData.chitHeightBase < GameData.chitMaxHeight) {
                            GameCanvas.game.scene.showConfirm(ShopScreen2.purchaseTable[28][0], "目前包裹容量有限，开启后将使道具、装备、材料包分别达到最大100格的容量，是否开启？", 0, (byte)1);
                        }
                    } else {
                        short itemIndex = GameData.indexOfItem(itemId);
                        if (itemIndex >= 0) {
                            byte itemType = GameData.itemTypes[itemIndex];
                            // Types 1, 2 and 5 get use and discard. Type 3 gets discard only, and
                            // other types open no popup.
                            if (itemType == 1 || itemType == 2 || itemType == 5) {
                                GameScreen.optionNames = new String[]{"使用", "丢弃"};
                            } else if (itemType == 3) {
                                GameScreen.optionNames = new String[]{"丢弃"};
                            }
                        }
                    }
                }

                // selectedLine is reset on every confirm in this list, even when no popup was
                // opened.
                GameScreen.selectedLine = 0;
            }
        } else if (GameScreen.subState == 11) {
            // subState 11 is the special list. Confirm only resets selectedLine and opens no
            // popup.
            if (key != KeyMap.SOFT_LEFT_CODE && key != Canvas.FIRE) {
                if (key == KeyMap.SOFT_RIGHT_CODE) {
                    GameScreen.listCursor = 0;
                    GameScreen.resetOptions();
                    GameCanvas.game.scene.activeMenu.specialList.highlighted = false;
                    GameScreen.subState = 7;
                } else {
                    GameCanvas.game.scene.activeMenu.specialList.handleKey(key, true);
                    GameScreen.listCursor = GameCanvas.game.scene.activeMenu.specialList.selectedIndex;
                }
            } else {
                GameScreen.selectedLine = 0;
            }
        } else if (GameScreen.subState == 12) {
            // subState 12 picks the role to equip. Soft-right closes the sub-menu.
            if (key != KeyMap.SOFT_LEFT_CODE && key != Canvas.FIRE) {
                if (key == KeyMap.SOFT_RIGHT_CODE) {
                    GameCanvas.game.scene.activeMenu.closeSubMenu();
                } else if (key == Canvas.KEY_STAR) {
                    if (GameCanvas.game.scene.activeMenu.selectedRoles == null || GameCanvas.game.scene.activeMenu.selectedRoles.length != 1) {
                        if (GameScreen.selectedRoleCursor > 0) {
                            --GameScreen.selectedRoleCursor;
                        }

                        return;
                    }

                    if (GameCanvas.game.scene.activeMenu.selectedRoles[0] > 0) {
                        --GameCanvas.game.scene.activeMenu.selectedRoles[0];
                    } else {
                        GameCanvas.game.scene.activeMenu.selectedRoles[0] = (byte)(GameScreen.roles.length - 1);
                    }
                } else if (key == Canvas.KEY_POUND) {
                    if (GameCanvas.game.scene.activeMenu.selectedRoles == null || GameCanvas.game.scene.activeMenu.selectedRoles.length != 1) {
                        if (GameScreen.selectedRoleCursor < GameCanvas.game.scene.activeMenu.selectedRoles.length - 1) {
                            ++GameScreen.selectedRoleCursor;
                        }

                        return;
                    }

                    if (GameCanvas.game.scene.activeMenu.selectedRoles[0] < GameScreen.roles.length - 1) {
                        ++GameCanvas.game.scene.activeMenu.selectedRoles[0];
                    } else {
                        GameCanvas.game.scene.activeMenu.selectedRoles[0] = 0;
                    }
                }
            } else if (GameScreen.subState == 12) {
                // Confirm equips the item and closes the sub-menu when the role qualifies.
                // Otherwise it makes the same forced-equip offer as the equipment page.
                if (GameCanvas.game.scene.activeMenu.canEquipFromList()) {
                    GameCanvas.game.scene.activeMenu.equipFromList();
                    GameCanvas.game.scene.activeMenu.closeSubMenu();
                } else {
                    if (ShopScreen2.luckBonus > 0) {
                        String message = "能力不够或条件不符，您目前有" + ShopScreen2.luckBonus + "次强行装备的机会，是否使用1次机会穿上该装备？";
                        GameCanvas.game.showDialog(message, (byte)1, 4);
                    } else {
                        GameCanvas.game.scene.showConfirm(ShopScreen2.purchaseTable[21][0], "抱歉，能力不够或条件不符，您目前没有强行装备的机会，本次购买您将获得3次强行装备的机会，是否购买？", (byte)1);
                    }
                }
            }
        } else if (GameScreen.subState == 10) {
            // subState 10 is the material list, and it moves and exits like the other lists.
            if (key != KeyMap.SOFT_LEFT_CODE && key != Canvas.FIRE) {
                if (key == KeyMap.SOFT_RIGHT_CODE) {
                    GameScreen.listCursor = 0;
                    GameScreen.resetOptions();
                    GameCanvas.game.scene.activeMenu.materialList.highlighted = false;
                    GameScreen.subState = 7;
                } else {
                    GameCanvas.game.scene.activeMenu.materialList.handleKey(key, true);
                    GameScreen.listCursor = GameCanvas.game.scene.activeMenu.materialList.selectedIndex;
                }
            } else if (GameCanvas.game.scene.activeMenu.materialList != null && GameCanvas.game.scene.activeMenu.materialList.size() > 0) {
                short materialId = GameCanvas.game.scene.activeMenu.materialList.getSelectedId();
                // Material slots check chitPadding against chitMaxSize before the expansion offer.
                // A positive id opens a discard-only popup.
                if (materialId <= 0) {
                    if (materialId < 0 && GameData.chitPadding < GameData.chitMaxSize) {
                        GameCanvas.game.scene.showConfirm(ShopScreen2.purchaseTable[28][0], "目前包裹容量有限，开启后将使道具、装备、材料包分别达到最大100格的容量，是否开启？", 0, (byte)1);
                    }
                } else {
                    GameScreen.optionNames = new String[]{"丢弃"};
                    GameScreen.selectedLine = 0;
                }
            }
        }

    }
}
