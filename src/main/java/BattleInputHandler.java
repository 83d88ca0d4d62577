/*
 * Routes each key press during a battle to the handler for the current battle state and screen.
 * While battleState is 1, displayMode picks the screen: 0 is the per-hero command bar, 1 picks an
 * enemy for a plain attack, 2 is the skill list, 3 picks skill targets, 4 is the item list and 5
 * picks item targets. Confirming in modes 1, 3 and 5 records an actionState on the current hero
 * and calls skipTurn. Entries in hero.targets are positions in heroes counted from 0, or 10 plus
 * an enemy index. States 4 and 5 page through the result panel and then close the battle as a win
 * or a loss.
 */
import javax.microedition.lcdui.Canvas;

public final class BattleInputHandler {
   /**
    * These flags are static, so GameScreen.resetTransition runs only the first time the skill menu
    * or the item menu opens, across all battles. Nothing in this class sets them back to true.
    */
   static boolean skillMenuFirstOpen = true;
   static boolean itemMenuFirstOpen = true;

   /**
    * Every path reads the shared GameCanvas.game.scene.battle state. The current hero is always
    * heroes[heroOrder[turnPos]]: turnPos indexes heroOrder and commandCursor, and heroOrder maps
    * it to a slot in heroes.
    */
   public static void handleInput(int key) {
      if(GameCanvas.game.scene.battle == null) {
         return;
      }
      // Only phase 1 takes input. The null checks guard the hero lookup that every command-input
      // branch below makes.
      if(GameCanvas.game.scene.battle.phase == 1) {
         if(GameCanvas.game.scene.battle.heroes == null || GameCanvas.game.scene.battle.heroOrder == null) {
            return;
         }
         // Scroll offsets are cleared on every key in phase 1, before any branch decides what the
         // key means.
         UiRenderer.resetScrolls();
         if(GameCanvas.game.scene.battle.battleState == 1) {
            if(GameCanvas.game.scene.battle.displayMode == 0) {
               int keyCode = key;
               Unit hero = GameCanvas.game.scene.battle.heroes[GameCanvas.game.scene.battle.heroOrder[GameCanvas.game.scene.battle.turnPos]];
               int index;
               // Soft-left and FIRE both act as confirm. The four directions move the command
               // cursor. Any other key falls through to the soft-right back step and the debug
               // keys.
               if(keyCode != KeyMap.SOFT_LEFT_CODE && keyCode != Canvas.FIRE) {
                  if(keyCode != Canvas.UP && keyCode != Canvas.DOWN && keyCode != Canvas.LEFT && keyCode != Canvas.RIGHT) {
                     if(keyCode == KeyMap.SOFT_RIGHT_CODE) {
                        // With turnPos at 0 there is no earlier hero, so soft-right does nothing.
                        // If every earlier hero has stats[3] at zero or below, the loop ends
                        // without moving turnPos.
                        if(GameCanvas.game.scene.battle.turnPos > 0) {
                           // step back to the previous hero that is still alive
                           for(index = GameCanvas.game.scene.battle.turnPos - 1; index >= 0; --index) {
                              if(GameCanvas.game.scene.battle.heroes[GameCanvas.game.scene.battle.heroOrder[index]].stats[3] > 0) {
                                 GameCanvas.game.scene.battle.turnPos = (byte)index;
                                 GameCanvas.game.scene.battle.activeHero = GameCanvas.game.scene.battle.heroOrder[GameCanvas.game.scene.battle.turnPos];
                                 return;
                              }
                           }

                           return;
                        }
                     } else {
                        // Debug shortcut: it zeroes stats[3] of every enemy and reports each
                        // roleId to Task.onKill so kill tracking still runs. It then leaves it to
                        // nextTurn to settle the outcome.
                        if(keyCode == Canvas.KEY_NUM1) {
                           if(GameConfig.debug) {
                              if(GameCanvas.game.scene.battle.enemies != null) {
                                 for(index = 0; index < GameCanvas.game.scene.battle.enemies.length; ++index) {
                                    GameCanvas.game.scene.battle.enemies[index].stats[3] = 0;
                                    Task.onKill(GameCanvas.game.scene.battle.enemies[index].roleId);
                                 }
                              }

                              GameCanvas.game.scene.battle.nextTurn();
                              return;
                           }
                        } else if(keyCode == Canvas.KEY_NUM0 && GameConfig.debug) {
                           if(GameCanvas.game.scene.battle.heroes != null) {
                              for(index = 0; index < GameCanvas.game.scene.battle.heroes.length; ++index) {
                                 GameCanvas.game.scene.battle.heroes[index].stats[3] = 0;
                              }
                           }

                           GameCanvas.game.scene.battle.nextTurn();
                           return;
                        }
                     }
                  } else {
                     // The command cursor is kept per turn slot and wraps over seven entries, 0 to
                     // 6. LEFT on 0 goes to 6 and RIGHT on 6 goes to 0, while UP and DOWN reach
                     // this branch but change nothing.
                     if(keyCode == Canvas.LEFT) {
                        if(GameCanvas.game.scene.battle.commandCursor[GameCanvas.game.scene.battle.turnPos] > 0) {
                           GameCanvas.game.scene.battle.commandCursor[GameCanvas.game.scene.battle.turnPos]--;
                           return;
                        }

                        GameCanvas.game.scene.battle.commandCursor[GameCanvas.game.scene.battle.turnPos] = 6;
                        return;
                     }

                     if(keyCode == Canvas.RIGHT) {
                        if(GameCanvas.game.scene.battle.commandCursor[GameCanvas.game.scene.battle.turnPos] < 6) {
                           GameCanvas.game.scene.battle.commandCursor[GameCanvas.game.scene.battle.turnPos]++;
                           return;
                        }

                        GameCanvas.game.scene.battle.commandCursor[GameCanvas.game.scene.battle.turnPos] = 0;
                        return;
                     }
                  }
               } else {
                  // A hero whose stats[3] is zero or below cannot act. Confirming only passes
                  // control to the next slot in heroOrder, or to nextTurn after the last slot.
                  if(hero.stats[3] <= 0) {
                     if(GameCanvas.game.scene.battle.turnPos < GameCanvas.game.scene.battle.heroOrder.length - 1) {
                        GameCanvas.game.scene.battle.turnPos++;
                        GameCanvas.game.scene.battle.activeHero = GameCanvas.game.scene.battle.heroOrder[GameCanvas.game.scene.battle.turnPos];
                        return;
                     }

                     GameCanvas.game.scene.battle.nextTurn();
                     return;
                  }

                  // Entry 0 opens enemy selection for a plain attack in displayMode 1.
                  if(GameCanvas.game.scene.battle.commandCursor[GameCanvas.game.scene.battle.turnPos] == 0) {
                     // A multi-target array left from an earlier skill or item is replaced by a
                     // single entry, so mode 1 can move targets[0].
                     if(hero.targets == null || hero.targets.length > 1) {
                        hero.targets = new byte[]{10};
                     }

                     // enemy targets are stored with an offset of 10
                     if(hero.targets[0] < 10) {
                        // A hero index left from a hero-side action is replaced by the first enemy
                        // whose stats[3] is positive. The scan stops at the last enemy even if it
                        // is down: with enemyCount 3 and enemies 0 and 1 down, it ends at 12.
                        hero.targets[0] = 10;

                        while(GameCanvas.game.scene.battle.enemies[hero.targets[0] - 10].stats[3] <= 0) {
                           if(hero.targets[0] - 10 >= GameCanvas.game.scene.battle.enemyCount - 1) {
                              break;
                           }

                           hero.targets[0]++;
                        }
                     }

                     GameCanvas.game.scene.battle.displayMode = 1;
                     return;
                  }

                  // Entry 1 rebuilds the skill list and opens it in displayMode 2 with the first
                  // skill selected.
                  if(GameCanvas.game.scene.battle.commandCursor[GameCanvas.game.scene.battle.turnPos] == 1) {
                     GameCanvas.game.scene.battle.selectedSkill = 0;
                     GameCanvas.game.scene.battle.buildSkillMenu();
                     GameCanvas.game.scene.battle.displayMode = 2;
                     if(skillMenuFirstOpen) {
                        GameScreen.resetTransition();
                        skillMenuFirstOpen = false;
                     }

                     return;
                  }

                  // Entry 2 rebuilds the item list and opens it in displayMode 4. selectedItem
                  // keeps whatever value it last had.
                  if(GameCanvas.game.scene.battle.commandCursor[GameCanvas.game.scene.battle.turnPos] == 2) {
                     GameCanvas.game.scene.battle.buildItemMenu();
                     GameCanvas.game.scene.battle.displayMode = 4;
                     if(itemMenuFirstOpen) {
                        GameScreen.resetTransition();
                        itemMenuFirstOpen = false;
                        return;
                     }
                  } else if(GameCanvas.game.scene.battle.commandCursor[GameCanvas.game.scene.battle.turnPos] == 3) {
                     // Entry 3 is flee. With mustLose set the attempt is refused at once and the
                     // turn is not used up.
                     if(GameCanvas.game.scene.script.mustLose) {
                        GameCanvas.game.showMessage("\u9003\u8dd1\u65e0\u6548", true);
                        return;
                     }

                     boolean escaped = false;
                     String message = null;
                     // In a scripted battle the escape always fails, and the failure still costs
                     // the turn below.
                     if(GameCanvas.game.scene.battle.scripted) {
                        escaped = false;
                        message = "\u9003\u8dd1\u65e0\u6548";
                     } else {
                        // The stats[0] averages use integer division. For example, heroes at 12
                        // and 9 give 21 / 2 = 10 and a lone enemy at 11 gives 11, so 10 < 11 and
                        // the chance is 33.
                        int heroSum = 0;

                        int heroAverage;
                        for(int heroIndex = 0; heroIndex < GameCanvas.game.scene.battle.heroes.length; ++heroIndex) {
                           heroSum += GameCanvas.game.scene.battle.heroes[heroIndex].stats[0];
                        }

                        heroAverage = heroSum / GameCanvas.game.scene.battle.heroes.length;
                        int enemySum = 0;
                        index = 0;

                        for(; GameCanvas.game.scene.battle.enemies != null && index < GameCanvas.game.scene.battle.enemies.length; ++index) {
                           enemySum += GameCanvas.game.scene.battle.enemies[index].stats[0];
                        }

                        enemySum /= GameCanvas.game.scene.battle.enemies.length;
                        // escape chance in percent depends on the party's average against the enemies'
                        int escapeChance;
                        if(heroAverage >= enemySum) {
                           escapeChance = 66;
                        } else {
                           escapeChance = 33;
                        }

                        // The random value is taken mod 100 and the escape succeeds when it is no
                        // greater than escapeChance.
                        int roll = Math.abs(GameCanvas.random.nextInt()) % 100;
                        if(roll <= escapeChance && !GameCanvas.game.scene.battle.scripted) {
                           escaped = true;
                        } else {
                           message = "\u9003\u8dd1\u5931\u8d25";
                        }
                     }

                     // On failure only the fleeing hero gets actionState 3 and the others are
                     // reset to 0. nextTurn then moves on, so the failed escape stands as this
                     // hero's action.
                     if(!escaped) {
                        for(index = 0; index < GameCanvas.game.scene.battle.heroes.length; ++index) {
                           if(hero.roleId == GameCanvas.game.scene.battle.heroes[index].roleId) {
                              GameCanvas.game.scene.battle.heroes[index].actionState = 3;
                           } else {
                              GameCanvas.game.scene.battle.heroes[index].actionState = 0;
                           }
                        }

                        GameCanvas.game.showMessage(message, true);
                        GameCanvas.game.scene.battle.nextTurn();
                        return;
                     }

                     // A successful escape ends the battle with battleResult 0 and closes the
                     // battle scene before the encounter unit is updated.
                     GameCanvas.game.scene.battle.endBattleFlee();
                     GameCanvas.game.scene.script.battleResult = 0;
                     GameCanvas.game.scene.endScene();
                     if(GameCanvas.game.scene.encounterUnit == null) {
                        return;
                     }

                     // The map unit that started the fight is marked done. An aiType 4 unit stays
                     // visible with towerState back at idle, whereas a win sets towerState to
                     // done.
                     GameCanvas.game.scene.encounterUnit.state = Unit.STATE_DONE;
                     if(GameCanvas.game.scene.encounterUnit.aiType != 4) {
                        GameCanvas.game.scene.encounterUnit.visible = false;
                     } else {
                        GameCanvas.game.scene.encounterUnit.towerState = Unit.STATE_IDLE;
                     }

                     GameCanvas.game.scene.encounterUnit = null;
                     return;
                  } else {
                     if(GameCanvas.game.scene.battle.commandCursor[GameCanvas.game.scene.battle.turnPos] == 4) {
                        // Entry 4 opens a shop in the middle of battle. Fights with storyFight set
                        // show a refusal dialog instead.
                        if(GameCanvas.game.scene.script.storyFight) {
                           GameCanvas.game.showDialog("\u62b1\u6b49\uff0c\u6b64\u6218\u4e0d\u53ef\u8fdb\u5546\u5e97", (byte)0, 0);
                           return;
                        }

                        GameCanvas.game.scene.openShop("\u4e70\u9053\u5177", 20, "\u4e70\u836f\u54c1", (byte)2);
                        return;
                     }

                     // Entry 6 switches to automatic battle. It sets restarting, clears every
                     // hero's queued action to 0 and lets nextTurn take over.
                     if(GameCanvas.game.scene.battle.commandCursor[GameCanvas.game.scene.battle.turnPos] == 6) {
                        GameCanvas.game.scene.battle.autoBattle = true;
                        GameCanvas.game.scene.battle.restarting = true;

                        for(index = 0; index < GameCanvas.game.scene.battle.heroes.length; ++index) {
                           GameCanvas.game.scene.battle.heroes[index].actionState = 0;
                        }

                        GameCanvas.game.scene.battle.nextTurn();
                        return;
                     }

                     // Entry 5 is blocked in story fights. Otherwise it opens a confirmation
                     // through showConfirm only while GameData.enabled is false, and shows a
                     // refusal dialog when it is true.
                     if(GameCanvas.game.scene.battle.commandCursor[GameCanvas.game.scene.battle.turnPos] == 5) {
                        if(GameCanvas.game.scene.script.storyFight) {
                           GameCanvas.game.showDialog("\u62b1\u6b49\uff0c\u6b64\u6218\u4e0d\u53ef\u4f7f\u7528", (byte)0, 0);
                           return;
                        }

                        if(!GameData.enabled) {
                           GameCanvas.game.scene.showConfirm(ShopScreen2.purchaseTable[27][0], "\u662f\u5426\u7528\u5c3d\u5168\u8eab\u4e4b\u529f\u529b\u4ee5\u6467\u67af\u62c9\u673d\u4e4b\u52bf\u77ac\u95f4\u626b\u5e73\u654c\u4eba\uff1f\uff08\u4ec5\u9650\u672c\u6b21\uff0c\u63a8\u8350\u5bf9\u5f3a\u602a\u4f7f\u7528\uff0c\u9644\u8d601000\u4e24\uff09", (byte)2);
                           return;
                        }

                        GameCanvas.game.showDialog("\u62b1\u6b49\uff0c\u7247\u5934\u5267\u60c5\u9636\u6bb5\u4e0d\u53ef\u4f7f\u7528\u8be5\u529f\u80fd\u3002", (byte)0, 0);
                        return;
                     }
                  }
               }

               return;
            }

            // Mode 1: UP and DOWN cycle the enemy target and skip enemies whose stats[3] is zero
            // or below.
            if(GameCanvas.game.scene.battle.displayMode == 1) {
               int keyCode = key;
               Unit hero = GameCanvas.game.scene.battle.heroes[GameCanvas.game.scene.battle.heroOrder[GameCanvas.game.scene.battle.turnPos]];
               if(keyCode != KeyMap.SOFT_LEFT_CODE && keyCode != Canvas.FIRE) {
                  if(keyCode == Canvas.UP) {
                     // Moving up past the first enemy wraps to the last. With enemyCount 3, target
                     // 10 becomes 9 and then 12, and if enemy 2 is down the loop moves it on to
                     // 11.
                     --hero.targets[0];
                     if(hero.targets[0] < 10) {
                        hero.targets[0] = (byte)(10 + GameCanvas.game.scene.battle.enemyCount - 1);
                     }

                     while(GameCanvas.game.scene.battle.enemies[hero.targets[0] - 10].stats[3] <= 0) {
                        --hero.targets[0];
                        if(hero.targets[0] < 10) {
                           hero.targets[0] = (byte)(10 + GameCanvas.game.scene.battle.enemyCount - 1);
                        }
                     }
                  } else if(keyCode == Canvas.DOWN) {
                     // Moving down past the last enemy wraps back to 10, then skips down enemies
                     // the same way.
                     ++hero.targets[0];
                     if(hero.targets[0] - 10 > GameCanvas.game.scene.battle.enemyCount - 1) {
                        hero.targets[0] = 10;
                     }

                     while(GameCanvas.game.scene.battle.enemies[hero.targets[0] - 10].stats[3] <= 0) {
                        ++hero.targets[0];
                        if(hero.targets[0] - 10 > GameCanvas.game.scene.battle.enemyCount - 1) {
                           hero.targets[0] = 10;
                        }
                     }
                  } else if(keyCode == KeyMap.SOFT_RIGHT_CODE) {
                     // Soft-right keeps the chosen target and returns to the command bar.
                     GameCanvas.game.scene.battle.displayMode = 0;
                  }
               } else {
                  // Confirming records actionState 0, the plain attack, and ends this hero's input
                  // through skipTurn.
                  hero.actionState = 0;
                  GameCanvas.game.scene.battle.skipTurn();
               }

               return;
            }

            if(GameCanvas.game.scene.battle.displayMode == 2) {
               int keyCode = key;
               Unit hero;
               // Keys are handled only when the hero has a skill array. The soft-right check after
               // this block runs either way.
               if((hero = GameCanvas.game.scene.battle.heroes[GameCanvas.game.scene.battle.heroOrder[GameCanvas.game.scene.battle.turnPos]]).skills != null) {
                  if(keyCode != KeyMap.SOFT_LEFT_CODE && keyCode != Canvas.FIRE) {
                     // Navigation keys go to the shared actionMenu, and selectedSkill copies its
                     // selectedIndex after each move.
                     GameCanvas.game.scene.battle.actionMenu.handleKey(keyCode, true);
                     GameCanvas.game.scene.battle.selectedSkill = (byte)GameCanvas.game.scene.battle.actionMenu.selectedIndex;
                  } else {
                     GameCanvas.game.scene.battle.selectedSkill = (byte)GameCanvas.game.scene.battle.actionMenu.selectedIndex;
                     // A skill still on cooldown shows the turns left and keeps the menu open.
                     if(hero.skills[GameCanvas.game.scene.battle.selectedSkill].cooldownLeft > 0) {
                        GameCanvas.game.showMessage("\u8fd8\u9700\u51b7\u5374" + hero.skills[GameCanvas.game.scene.battle.selectedSkill].cooldownLeft + "\u56de\u5408", true);
                        return;
                     }

                     Skill skill = hero.skills[GameCanvas.game.scene.battle.selectedSkill];
                     int cost = skill.getConsumeAmount();
                     // The cost is checked against stats[5], and stats[5] must also be above zero.
                     // So a hero at 0 cannot use even a skill that costs 0.
                     boolean enough = hero.stats[5] >= cost && hero.stats[5] > 0;
                     if(!enough) {
                        GameCanvas.game.showMessage(Unit.statNames[1] + "\u4e0d\u8db3", true);
                     }

                     if(enough) {
                        // After this, pendingSkillSlot equals selectedSkill. The mode 3 handler
                        // relies on that when it reads type and scope through the two fields.
                        hero.pendingSkillSlot = GameCanvas.game.scene.battle.selectedSkill;
                        short skillId;
                        // The first entry of the skill's type list picks the side: 1 aims at
                        // enemies and 2 at heroes. Any other value leaves displayMode at 2.
                        if(Skill.getTypeList(skillId = hero.skills[hero.pendingSkillSlot].skillId)[0] == 1) {
                           // targetScope 1 means a single target, which starts on the first living
                           // enemy (stopping at the last). Any other scope takes every living
                           // enemy from getAliveEnemyIndexes.
                           if(hero.skills[hero.pendingSkillSlot].targetScope == 1) {
                              hero.targets = new byte[]{10};

                              while(GameCanvas.game.scene.battle.enemies[hero.targets[0] - 10].stats[3] <= 0) {
                                 if(hero.targets[0] - 10 >= GameCanvas.game.scene.battle.enemyCount - 1) {
                                    break;
                                 }

                                 hero.targets[0]++;
                              }
                           } else {
                              hero.targets = GameCanvas.game.scene.battle.getAliveEnemyIndexes();
                           }

                           GameCanvas.game.scene.battle.displayMode = 3;
                        } else if(Skill.getTypeList(skillId)[0] == 2) {
                           // A single-target hero skill starts on the caster's own slot. Any other
                           // scope lists every hero slot from 0 to heroes.length - 1, living or
                           // not.
                           if(hero.skills[hero.pendingSkillSlot].targetScope == 1) {
                              hero.targets = new byte[1];
                              hero.targets[0] = GameCanvas.game.scene.battle.heroOrder[GameCanvas.game.scene.battle.turnPos];
                           } else {
                              hero.targets = new byte[GameCanvas.game.scene.battle.heroes.length];

                              for(int slot = 0; slot < GameCanvas.game.scene.battle.heroes.length; ++slot) {
                                 hero.targets[slot] = (byte)slot;
                              }
                           }

                           GameCanvas.game.scene.battle.displayMode = 3;
                        }
                     }
                  }
               }

               // This check runs after the key has already gone to actionMenu. Soft-right returns
               // to the command bar and resets the selection to the first skill.
               if(keyCode == KeyMap.SOFT_RIGHT_CODE) {
                  GameCanvas.game.scene.battle.displayMode = 0;
                  GameCanvas.game.scene.battle.selectedSkill = 0;
               }

               return;
            }

            // Modes 3 to 5 are handled by the private methods below.
            if(GameCanvas.game.scene.battle.displayMode == 3) {
               handleMoveTarget(key);
               return;
            }

            if(GameCanvas.game.scene.battle.displayMode == 4) {
               handleItemTarget(key);
               return;
            }

            if(GameCanvas.game.scene.battle.displayMode == 5) {
               handleSkillTarget(key);
               return;
            }
         } else {
            // States 2 and 3 take no commands; any key there only turns auto battle off.
            if(GameCanvas.game.scene.battle.battleState == 2 || GameCanvas.game.scene.battle.battleState == 3) {
               GameCanvas.game.scene.battle.autoBattle = false;
               return;
            }

            // On the result screens, non-confirm keys page the result panel. Confirm turns one
            // page forward until the last page, and on the last page it closes the panel.
            if(GameCanvas.game.scene.battle.battleState == 4 || GameCanvas.game.scene.battle.battleState == 5) {
               if(key != KeyMap.SOFT_LEFT_CODE && key != Canvas.FIRE) {
                  if(GameCanvas.game.scene.battle.resultPanel != null) {
                     GameCanvas.game.scene.battle.resultPanel.turnPage(key);
                  }
               } else if(GameCanvas.game.scene.battle.resultPanel != null && GameCanvas.game.scene.battle.resultPanel.isLastPage()) {
                  GameCanvas.game.scene.battle.resultPanel = null;
                  // State 4 is a win: battleResult is set to 1, the scene closes and the script
                  // advances.
                  if(GameCanvas.game.scene.battle.battleState == 4) {
                     GameCanvas.game.scene.script.battleResult = 1;
                     GameCanvas.game.scene.endScene();
                     GameCanvas.game.scene.script.advanceScript(0);
                     if(GameCanvas.game.scene.encounterUnit != null) {
                        GameCanvas.game.scene.encounterUnit.state = Unit.STATE_DONE;
                        if(GameCanvas.game.scene.encounterUnit.aiType != 4) {
                           GameCanvas.game.scene.encounterUnit.visible = false;
                        } else {
                           // A defeated aiType 4 unit is recorded in defeatedTowers. The
                           // containsShort check keeps its roleId from being appended twice.
                           GameCanvas.game.scene.encounterUnit.towerState = Unit.STATE_DONE;
                           if(!TextUtil.containsShort(GameData.defeatedTowers, GameCanvas.game.scene.encounterUnit.roleId)) {
                              GameData.defeatedTowers = TextUtil.appendShort(GameData.defeatedTowers, GameCanvas.game.scene.encounterUnit.roleId);
                           }
                        }

                        GameCanvas.game.scene.encounterUnit = null;
                        return;
                     }
                  } else if(GameCanvas.game.scene.battle.battleState == 5) {
                     GameCanvas.game.scene.script.battleResult = -1;
                     if(!GameCanvas.game.scene.battle.scripted && !GameCanvas.game.scene.script.mustLose) {
                        GameSaver.savedPos = GameData.liveBackPos;
                        GameData.chapterId = GameData.liveBackScene;
                        // With unloadBeforeBattle set, keepPosition is cleared before endScene.
                        // Without it, the scene is reloaded after endScene.
                        if(GameConfig.unloadBeforeBattle) {
                           GameCanvas.game.scene.keepPosition = false;
                        }

                        GameCanvas.game.scene.endScene();
                        if(!GameConfig.unloadBeforeBattle) {
                           GameCanvas.game.scene.reloadScene();
                        }

                        if(GameCanvas.game.scene.encounterUnit != null) {
                           GameCanvas.game.scene.encounterUnit.state = Unit.STATE_IDLE;
                           GameCanvas.game.scene.encounterUnit.towerState = Unit.STATE_IDLE;
                           GameCanvas.game.scene.encounterUnit = null;
                        }
                     } else {
                        GameCanvas.game.scene.endScene();
                     }

                     GameCanvas.game.scene.script.advanceScript(0);
                     return;
                  }
               } else if(GameCanvas.game.scene.battle.resultPanel != null) {
                  GameCanvas.game.scene.battle.resultPanel.turnPage(Canvas.DOWN);
                  return;
               }
            }
         }

      }
   }

   /**
    * Moves and confirms the pending skill's target in displayMode 3. Only single-target skills
    * (targetScope 1) move the cursor: enemy skills cycle over living enemies as in mode 1, and
    * hero skills cycle over living heroes. Confirm sets actionState 1 and calls skipTurn, and
    * soft-right goes back to the skill list.
    */
   private static void handleMoveTarget(int key) {
      Unit hero;
      if((hero = GameCanvas.game.scene.battle.heroes[GameCanvas.game.scene.battle.heroOrder[GameCanvas.game.scene.battle.turnPos]]).skills != null) {
         int keyCode = key;
         if(keyCode != KeyMap.SOFT_LEFT_CODE && keyCode != Canvas.FIRE) {
            if(keyCode == Canvas.UP) {
               if(hero.skills[hero.pendingSkillSlot].targetScope == 1) {
                  short skillId;
                  // The type list is read through selectedSkill and the scope through
                  // pendingSkillSlot. Both hold the same slot once the skill list has confirmed.
                  if(Skill.getTypeList(skillId = hero.skills[GameCanvas.game.scene.battle.selectedSkill].skillId)[0] == 1) {
                     --hero.targets[0];
                     if(hero.targets[0] < 10) {
                        hero.targets[0] = (byte)(10 + GameCanvas.game.scene.battle.enemyCount - 1);
                     }

                     // Down enemies are skipped, wrapping from 10 back to 10 + enemyCount - 1.
                     while(GameCanvas.game.scene.battle.enemies[hero.targets[0] - 10].stats[3] <= 0) {
                        --hero.targets[0];
                        if(hero.targets[0] < 10) {
                           hero.targets[0] = (byte)(10 + GameCanvas.game.scene.battle.enemyCount - 1);
                        }
                     }
                  } else if(Skill.getTypeList(skillId)[0] == 2 && !TextUtil.containsByte(Skill.getTypeList(skillId), (byte)9)) {
                     // Hero skills whose type list contains 9 leave the cursor where it is. Others
                     // wrap from 0 to heroes.length - 1 and stop only on a hero whose stats[3] is
                     // positive.
                     while(true) {
                        --hero.targets[0];
                        if(hero.targets[0] < 0) {
                           hero.targets[0] = (byte)(GameCanvas.game.scene.battle.heroes.length - 1);
                        }

                        if(GameCanvas.game.scene.battle.heroes[hero.targets[0]].stats[3] > 0) {
                           break;
                        }
                     }
                  }
               }
            } else if(keyCode == Canvas.DOWN && hero.skills[hero.pendingSkillSlot].targetScope == 1) {
               short skillId;
               if(Skill.getTypeList(skillId = hero.skills[GameCanvas.game.scene.battle.selectedSkill].skillId)[0] == 1) {
                  ++hero.targets[0];
                  if(hero.targets[0] - 10 > GameCanvas.game.scene.battle.enemyCount - 1) {
                     hero.targets[0] = 10;
                  }

                  while(GameCanvas.game.scene.battle.enemies[hero.targets[0] - 10].stats[3] <= 0) {
                     ++hero.targets[0];
                     if(hero.targets[0] - 10 > GameCanvas.game.scene.battle.enemyCount - 1) {
                        hero.targets[0] = 10;
                     }
                  }
               } else if(Skill.getTypeList(skillId)[0] == 2 && !TextUtil.containsByte(Skill.getTypeList(skillId), (byte)9)) {
                  // The same wrap in the other direction: past heroes.length - 1 the index returns
                  // to 0, and heroes at zero or below are skipped.
                  while(true) {
                     ++hero.targets[0];
                     if(hero.targets[0] > GameCanvas.game.scene.battle.heroes.length - 1) {
                        hero.targets[0] = 0;
                     }

                     if(GameCanvas.game.scene.battle.heroes[hero.targets[0]].stats[3] > 0) {
                        break;
                     }
                  }
               }
            }
         } else {
            hero.actionState = 1;
            GameCanvas.game.scene.battle.skipTurn();
         }
      }

      // This check sits outside the skills test, so soft-right always returns to the skill list.
      if(key == KeyMap.SOFT_RIGHT_CODE) {
         GameCanvas.game.scene.battle.displayMode = 2;
      }

   }

   /**
    * Drives the item list in displayMode 4. On confirm it fills hero.targets for the chosen item
    * and opens item targeting in mode 5.
    */
   private static void handleItemTarget(int key) {
      Unit hero = GameCanvas.game.scene.battle.heroes[GameCanvas.game.scene.battle.heroOrder[GameCanvas.game.scene.battle.turnPos]];
      if(GameCanvas.game.scene.battle.itemList != null) {
         int keyCode = key;
         if(keyCode != KeyMap.SOFT_LEFT_CODE && keyCode != Canvas.FIRE) {
            // Navigation keys go to actionMenu, and selectedItem follows its selectedIndex.
            GameCanvas.game.scene.battle.actionMenu.handleKey(keyCode, true);
            GameCanvas.game.scene.battle.selectedItem = (byte)GameCanvas.game.scene.battle.actionMenu.selectedIndex;
         } else if(GameCanvas.game.scene.battle.itemList[GameCanvas.game.scene.battle.selectedItem][1] > 0) {
            hero.pendingItemSlot = GameCanvas.game.scene.battle.selectedItem;
            short itemIndex;
            if((itemIndex = GameData.indexOfItem(GameCanvas.game.scene.battle.itemList[GameCanvas.game.scene.battle.selectedItem][0])) >= 0) {
               // itemUsable 1 aims at heroes and 2 at enemies. itemBattle 1 means one target and
               // any other value means the whole side. Any other itemUsable value keeps the old
               // targets but still moves to mode 5.
               if(GameData.itemUsable[itemIndex] == 1) {
                  if(GameData.itemBattle[itemIndex] == 1) {
                     hero.targets = new byte[1];
                     hero.targets[0] = GameCanvas.game.scene.battle.heroOrder[GameCanvas.game.scene.battle.turnPos];
                  } else {
                     hero.targets = new byte[GameCanvas.game.scene.battle.heroes.length];

                     for(int slot = 0; slot < GameCanvas.game.scene.battle.heroes.length; ++slot) {
                        hero.targets[slot] = (byte)slot;
                     }
                  }
               } else if(GameData.itemUsable[itemIndex] == 2) {
                  if(GameData.itemBattle[itemIndex] == 1) {
                     hero.targets = new byte[]{10};

                     // The stop at the last enemy is part of the loop condition here, so the scan
                     // ends on index enemyCount - 1 even if that enemy is down.
                     while(GameCanvas.game.scene.battle.enemies[hero.targets[0] - 10].stats[3] <= 0 && hero.targets[0] - 10 < GameCanvas.game.scene.battle.enemyCount - 1) {
                        ++hero.targets[0];
                     }
                  } else {
                     hero.targets = GameCanvas.game.scene.battle.getAliveEnemyIndexes();
                  }
               }

               GameCanvas.game.scene.battle.displayMode = 5;
            }
         }
      }

      // Soft-right returns to the command bar, even when itemList is null.
      if(key == KeyMap.SOFT_RIGHT_CODE) {
         GameCanvas.game.scene.battle.displayMode = 0;
      }

   }

   /**
    * Moves and confirms the item target in displayMode 5. The cursor moves only for single-target
    * items: hero targets wrap over every slot, living or not, and enemy targets skip down enemies.
    * Confirm validates the use through GameData.checkItemUse before ending the hero's input.
    */
   private static void handleSkillTarget(int key) {
      Unit hero = GameCanvas.game.scene.battle.heroes[GameCanvas.game.scene.battle.heroOrder[GameCanvas.game.scene.battle.turnPos]];
      if(GameCanvas.game.scene.battle.itemList != null) {
         if(key != KeyMap.SOFT_LEFT_CODE && key != Canvas.FIRE) {
            if(key == Canvas.UP) {
               short itemIndex;
               if((itemIndex = GameData.indexOfItem(GameCanvas.game.scene.battle.itemList[GameCanvas.game.scene.battle.selectedItem][0])) >= 0 && GameData.itemBattle[itemIndex] == 1) {
                  if(GameData.itemUsable[itemIndex] == 1) {
                     // Hero-side items wrap between 0 and heroes.length - 1 without checking
                     // stats[3].
                     if(hero.targets[0] > 0) {
                        hero.targets[0]--;
                     } else {
                        hero.targets[0] = (byte)(GameCanvas.game.scene.battle.heroes.length - 1);
                     }
                  } else if(GameData.itemUsable[itemIndex] == 2) {
                     --hero.targets[0];
                     if(hero.targets[0] < 10) {
                        hero.targets[0] = (byte)(10 + GameCanvas.game.scene.battle.enemyCount - 1);
                     }

                     while(GameCanvas.game.scene.battle.enemies[hero.targets[0] - 10].stats[3] <= 0) {
                        --hero.targets[0];
                        if(hero.targets[0] < 10) {
                           hero.targets[0] = (byte)(10 + GameCanvas.game.scene.battle.enemyCount - 1);
                        }
                     }
                  }
               }
            } else if(key == Canvas.DOWN) {
               short itemIndex;
               if((itemIndex = GameData.indexOfItem(GameCanvas.game.scene.battle.itemList[GameCanvas.game.scene.battle.selectedItem][0])) >= 0 && GameData.itemBattle[itemIndex] == 1) {
                  if(GameData.itemUsable[itemIndex] == 1) {
                     if(hero.targets[0] < GameCanvas.game.scene.battle.heroes.length - 1) {
                        hero.targets[0]++;
                     } else {
                        hero.targets[0] = 0;
                     }
                  } else if(GameData.itemUsable[itemIndex] == 2) {
                     ++hero.targets[0];
                     if(hero.targets[0] - 10 > GameCanvas.game.scene.battle.enemyCount - 1) {
                        hero.targets[0] = 10;
                     }

                     while(GameCanvas.game.scene.battle.enemies[hero.targets[0] - 10].stats[3] <= 0) {
                        ++hero.targets[0];
                        if(hero.targets[0] - 10 > GameCanvas.game.scene.battle.enemyCount - 1) {
                           hero.targets[0] = 10;
                        }
                     }
                  }
               }
            } else if(key == KeyMap.SOFT_RIGHT_CODE) {
               // Soft-right goes back to the item list and replays the screen transition.
               GameCanvas.game.scene.battle.displayMode = 4;
               GameScreen.resetTransition();
            }

         } else {
            Unit[] targetHeroes;
            // If getTargetHeroes returns null nothing happens. An error string from checkItemUse
            // is shown and the mode stays at 5; otherwise actionState 2 is recorded and skipTurn
            // ends the hero's input.
            if((targetHeroes = GameCanvas.game.scene.battle.getTargetHeroes()) != null) {
               String error;
               // The item id comes from the pendingItemSlot of the unit at activeHero, not from
               // the local hero.
               if((error = GameData.checkItemUse(targetHeroes, GameCanvas.game.scene.battle.itemList[GameCanvas.game.scene.battle.heroes[GameCanvas.game.scene.battle.activeHero].pendingItemSlot][0])) != null) {
                  GameCanvas.game.showDialog(error, (byte)0, 0);
                  return;
               }

               hero.actionState = 2;
               GameCanvas.game.scene.battle.skipTurn();
            }
         }
      }
   }
}
