/*
 * Shows a list of gift packs keyed by spending threshold, loaded from a tab-separated text
 * resource, and lets the player open one pack's contents and claim it once. loadGiftData fills
 * threshold, reward-grid and label arrays that share a row index, and GameScreen.optionIndex
 * selects the row in all of them. handleKey switches between the list (state 0) and the detail
 * page (state 1), and paint draws whichever is active, building the detail panel lazily. Claimed
 * thresholds live in the static claimedRewards array, which drives both the labels and the claim
 * checks.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GiftPackScreen {
   /**
    * 0 shows the reward list and 1 the selected reward's detail page; handleKey and paint both
    * branch on it.
    */
   private byte state;
   /**
    * Static so describeRewards can read it; type 5 entries index it by function id minus one.
    */
   private static String[] functionNotes;
   /**
    * Built lazily by paint in state 1 and set back to null on leaving the detail page or after a
    * claim, so the status text is rebuilt.
    */
   private RichTextLayout detailPanel;
   /**
    * A reward is identified by its threshold value, not its row, so rows with equal thresholds
    * share one claim.
    */
   static short[] claimedRewards;
   private short[] rewardThresholds;
   /**
    * One grid per row; each entry's column 0 is a type code, with the columns read by
    * describeRewards and applyRewards.
    */
   private int[][][] rewardItems;
   private String[] rewardLabels;

   /**
    * Rows between "totalpay:" and "end" hold the threshold in column 0 and, in column 1, a
    * "|"-separated list of comma-separated int entries.
    */
   public final void loadGiftData() {
      if(GameConfig.noCacheUsed) {
         ResourceCache.clearAll();
      }

      String text;
      String[][] table = TextUtil.parseTable(text = TextUtil.loadTextFile("/bin/gift.txt"), "totalpay:", "end", null, "\t");
      functionNotes = TextUtil.parseStringValues(text, "functionNote:", "end", "=");
      // rewardItems is sized from the row count, while rewardThresholds grows by one append per
      // row, so both end up with one slot per row.
      this.rewardItems = new int[table.length][][];
      byte row = 0;

      while(table != null && row < table.length) {
         this.rewardThresholds = TextUtil.appendShort(this.rewardThresholds, TextUtil.parseShort(table[row][0]));
         this.rewardItems[row] = TextUtil.parseIntGrid(table[row][1], "|", ",");
         ++row;
      }

      // Labels need the parsed thresholds and claimedRewards, so they are built after the loop.
      this.buildLabels();
      GameScreen.resetOptionState();
      if(GameConfig.noCacheUsed) {
         ResourceCache.clearAll();
      }

   }

   /**
    * Each label is the threshold, a fixed suffix and a marker; for example, threshold 50 found in
    * claimedRewards gets status 1 and the claimed marker.
    */
   private void buildLabels() {
      if(this.rewardThresholds != null) {
         this.rewardLabels = new String[this.rewardThresholds.length];

         for(byte index = 0; index < this.rewardThresholds.length; ++index) {
            byte status = 0;
            short threshold = this.rewardThresholds[index];
            // If playCount is below -100, status stays 0 and no marker is added.
            if(ShopScreen2.playCount >= -100) {
               if(TextUtil.containsShort(claimedRewards, threshold)) {
                  status = 1;
               } else {
                  status = 2;
               }
            }

            this.rewardLabels[index] = (new StringBuffer()).append(threshold).append("元奖励").append(status == 1?"(已领)":(status == 2?"(未领取)":"")).toString();
         }
      }

   }

   /**
    * Key 8 or the left soft key opens the detail page, and the right soft key closes the screen by
    * clearing the scene's giftScreen and setting subMode to 5. Keys 1 and 6 move the selection up
    * and down with wraparound.
    */
   protected final void handleKey(int keyCode) {
      if(this.state == 0) {
         if(keyCode == 8 || keyCode == KeyMap.SOFT_LEFT_CODE) {
            this.state = 1;
            return;
         }

         if(keyCode == KeyMap.SOFT_RIGHT_CODE) {
            GameCanvas.game.scene.giftScreen = null;
            GameCanvas.game.scene.subMode = 5;
            if(GameConfig.noCacheUsed) {
               ResourceCache.clearAll();
            }

            GameScreen.resetOptionState();
            return;
         }

         if(keyCode == 1) {
            if(this.rewardThresholds != null) {
               if(GameScreen.optionIndex > 0) {
                  --GameScreen.optionIndex;
                  return;
               }

               // Wraps from the first row to the last; with 4 rows, index 0 becomes 3.
               GameScreen.optionIndex = (byte)(this.rewardThresholds.length - 1);
               return;
            }
         } else if(keyCode == 6 && this.rewardThresholds != null) {
            if(GameScreen.optionIndex < this.rewardThresholds.length - 1) {
               ++GameScreen.optionIndex;
               return;
            }

            GameScreen.optionIndex = 0;
            return;
         }
      } else if(this.state == 1) {
         if(keyCode == KeyMap.SOFT_RIGHT_CODE) {
            this.state = 0;
            this.detailPanel = null;
            return;
         }

         if(keyCode == 8 || keyCode == KeyMap.SOFT_LEFT_CODE) {
            // A claim must pass two checks in order: spending must reach the threshold, and the
            // threshold must not already be claimed.
            short threshold = this.rewardThresholds[GameScreen.optionIndex];
            if(ShopScreen2.playCount < threshold) {
               GameCanvas.game.showDialog("抱歉！您的消费未达到该奖励，谢谢支持！", (byte)0, 0);
               return;
            }

            if(TextUtil.containsShort(claimedRewards, threshold)) {
               GameCanvas.game.showDialog("抱歉！您已经领取了该奖励哦，谢谢支持！", (byte)0, 0);
               return;
            }

            // Rewards are granted first, then the threshold is recorded, the labels are rebuilt
            // and both save routines run.
            applyRewards(this.rewardItems[GameScreen.optionIndex]);
            if(!TextUtil.containsShort(claimedRewards, threshold)) {
               claimedRewards = TextUtil.appendShort(claimedRewards, threshold);
               this.buildLabels();
               ShopScreen2.saveState();
               GameData.saveChit(0);
            }

            GameCanvas.game.showDialog("该奖励领取成功，谢谢支持，已保存到第1个记录。", (byte)0, 0);
            // Dropping the panel makes paint rebuild it, so the status text shows the new claimed
            // state.
            this.detailPanel = null;
            return;
         }

         // Any other key pages through the detail text.
         if(this.detailPanel != null) {
            this.detailPanel.turnPage(keyCode);
            return;
         }
      }

   }

   public final void paint(Graphics g) {
      // The returned rect is used as x, y, width, height of the panel.
      short[] rect = ShopScreen2.getPanelRect(g, true);
      UiRenderer.drawYesNoButtons(g, (byte)3, rect[0] + 3, rect[1] + rect[3] - 3, rect[0] + rect[2] - 3, rect[1] + rect[3] - 3);
      byte titleY = (byte)(rect[1] + 8);
      int left = rect[0] + 16;
      int top = titleY + TextUtil.lineHeight + 8;
      // The left margin is applied on both sides of the screen.
      int width = GameCanvas.game.screenWidth - left * 2;
      // The height runs from the list top to 20 pixels above the panel's bottom edge.
      int height = rect[3] + rect[1] - top - 20;
      if(this.state == 0) {
         TextUtil.drawOutlinedText(g, "礼包奖励", GameCanvas.game.screenWidth >> 1, titleY, 11867911, 16776944, Graphics.TOP | Graphics.HCENTER);
         GameScreen.drawOptionMenu(g, this.rewardLabels, left, top, width, height, TextUtil.charWidth * 9, 5, TextUtil.lineHeight + 8, Graphics.TOP | Graphics.HCENTER);
         // The player's current spending scrolls along the panel's bottom.
         UiRenderer.drawScrollingTextSimple(g, (new StringBuffer()).append("当前消费").append(ShopScreen2.playCount).append("元").toString(), rect[0] + 23, rect[1] + rect[3] - TextUtil.lineHeight - 1, rect[2] - 46, TextUtil.lineHeight, 8, 3, 16777215);
      } else if(this.state == 1) {
         TextUtil.drawOutlinedText(g, this.rewardLabels[GameScreen.optionIndex], GameCanvas.game.screenWidth / 2, titleY, 255, 16777215, Graphics.TOP | Graphics.HCENTER);
         if(this.detailPanel == null) {
            this.detailPanel = new RichTextLayout();
            this.detailPanel.setPosition(left, top);
            this.detailPanel.setSize(width, height);
            String[] lines = describeRewards(this.rewardItems[GameScreen.optionIndex]);
            if(lines != null) {
               this.detailPanel.parseText("为了感谢您对本游戏的支持，特对您推行大赠送，消费达" + this.rewardThresholds[GameScreen.optionIndex] + "元，奖励：", null, 16777215);
               this.detailPanel.appendLines(lines, null, 16777215);
            }

            String status = "";
            short threshold = this.rewardThresholds[GameScreen.optionIndex];
            // Status text appears only once spending reaches the threshold; otherwise it stays
            // empty.
            if(ShopScreen2.playCount >= threshold) {
               status = !TextUtil.containsShort(claimedRewards, threshold)?"请领取！":"（已领取）";
            }

            this.detailPanel.parseText(status, null, 16777215);
            this.detailPanel.computePages();
         }

         this.detailPanel.paintPage(g, 2);
      }

   }

   // Reward entry type codes: 1 silver, 2 item, 3 material, 4 equipment, 5 function unlock.
   public static String[] describeRewards(int[][] rewards) {
      // Turns each entry into one display line and skips entries whose id is not found. Returns
      // null when no line is produced, and paint then omits the intro sentence.
      if(rewards == null) {
         return null;
      } else {
         String[] result = null;
         Vector lines = new Vector();

         for(short i = 0; i < rewards.length; ++i) {
            if(rewards[i] != null) {
               short index;
               // Columns are [0] type, [1] silver amount or id, [2] count, and [3] plus level for
               // equipment.
               if(rewards[i][0] == 1) {
                  lines.addElement((new StringBuffer()).append("银两：").append(rewards[i][1]).toString());
               } else if(rewards[i][0] == 2) {
                  if((index = GameData.indexOfItem(rewards[i][1])) >= 0) {
                     lines.addElement((new StringBuffer()).append(GameData.itemNameList[index]).append(rewards[i][2]).append("个").toString());
                  }
               } else if(rewards[i][0] == 3) {
                  if((index = GameData.indexOfMat(rewards[i][1])) >= 0) {
                     lines.addElement((new StringBuffer()).append(GameData.matNames[index]).append(rewards[i][2]).append("个").toString());
                  }
               } else if(rewards[i][0] == 4) {
                  if((index = Equipment.findItemIndex(rewards[i][1])) >= 0) {
                     // For example, entry {4, id, 1, 3} reads as +3 of that equipment's name,
                     // count 1.
                     byte plus = (byte)rewards[i][3];
                     lines.addElement((new StringBuffer()).append("+").append(plus).append("的").append(Equipment.itemNames[index]).append(rewards[i][2]).append("件").toString());
                  }
               } else if(rewards[i][0] == 5 && functionNotes != null) {
                  // A function id of 1 reads functionNotes[0].
                  lines.addElement((new StringBuffer()).append("功能：").append(functionNotes[rewards[i][1] - 1]).toString());
               }
            }
         }

         if(lines.size() > 0) {
            result = new String[lines.size()];
            lines.copyInto(result);
         }

         return result;
      }
   }

   public static void applyRewards(int[][] rewards) {
      // Null input grants nothing; otherwise entries are applied to GameData in array order.
      if(rewards == null) {
         ;
      } else {
         for(short i = 0; i < rewards.length; ++i) {
            if(rewards[i] != null) {
               if(rewards[i][0] == 1) {
                  GameData.money += rewards[i][1];
               } else if(rewards[i][0] == 2) {
                  GameData.addItem(rewards[i][1], rewards[i][2]);
               } else if(rewards[i][0] == 3) {
                  GameData.addStuff(rewards[i][1], rewards[i][2]);
               } else if(rewards[i][0] == 4) {
                  // Equipment grants pass the id and the plus level from column 3.
                  GameData.addEquip(rewards[i][1], rewards[i][3]);
               } else if(rewards[i][0] == 5) {
                  // Function 1 sets saveVersion to 2 unless it is already 4, and function 2 sets
                  // it to 4, so a later function 1 entry never lowers a 4.
                  if(rewards[i][1] == 1) {
                     if(ShopScreen2.saveVersion != 4) {
                        ShopScreen2.saveVersion = 2;
                     }
                  } else if(rewards[i][1] == 2) {
                     ShopScreen2.saveVersion = 4;
                  }
               }
            }
         }

      }
   }
}
