/*
 * Shows a yes/no panel offering a fixed amount of silver. Confirming passes the order to
 * ShopScreen2.openPurchaseDialog with this object as the listener. onComplete then either credits
 * the silver through close and saves, or returns to the question. start must run before the panel
 * is shown, because it resets mode and drops the cached text so that the current balance is read
 * again. While mode is 3, keys and painting go only to the scene's popup.
 */
import javax.microedition.lcdui.Graphics;

// 便捷购买银两：确认后经 ShopScreen2.openPurchaseDialog 付费，付费成功才加银两
public final class BattleScreen implements CompletionListener {
    private int amount;
    // 0 询问是否购买，3 等待短信付费对话框
    byte mode;
    private RichTextLayout text;

    // kind: 所买之物，调用者只买银两（0）
    public BattleScreen(int amount, int kind) {
        this.amount = amount;
    }

    public final void start() {
        this.mode = 0;
        this.text = null;
    }

    private String describe() {
        return "便捷购买银两" + this.amount + "两";
    }

    public final void handleKey(int key) {
        if (this.mode == 3) {
            if (GameCanvas.game.scene.popup != null) {
                GameCanvas.game.scene.popup.onKey(key);
            }
            return;
        }
        if (key == 8 || key == KeyMap.SOFT_LEFT_CODE) {
            // Key 8 and the left soft key both confirm, and the dialog reports its result back
            // through onComplete.
            ShopScreen2.openPurchaseDialog(ShopScreen2.purchaseTable[8][0], this.describe(), 1, this);
        } else if (key == KeyMap.SOFT_RIGHT_CODE) {
            // Declining only closes the overlay, so nothing is bought and the money is unchanged.
            GameCanvas.game.scene.overlayOpen = false;
        }
    }

    public final void paint(Graphics g) {
        if (this.mode == 3) {
            if (GameCanvas.game.scene.popup != null) {
                GameCanvas.game.scene.popup.paint(g);
            }
            return;
        }
        short[] rect = ShopScreen2.getPanelRect(g, true);
        UiRenderer.drawYesNoButtons(g, (byte) 3, rect[0] + 3, rect[1] + rect[3] - 3, rect[0] + rect[2] - 3, rect[1] + rect[3] - 3);
        int titleY = rect[1] + 8;
        TextUtil.drawOutlinedText(g, "便捷购买银两", GameCanvas.game.screenWidth >> 1, titleY, 11867911, 16776944, Graphics.TOP | Graphics.HCENTER);
        if (this.text == null) {
            int top = titleY + TextUtil.lineHeight + 8;
            this.text = new RichTextLayout();
            this.text.setPosition(rect[0] + 16, top);
            this.text.setSize(rect[2] - 32, rect[1] + rect[3] - top - 20);
            // This text is built once per start. With amount 500 and 1200 silver it reads
            // 便捷购买银两500两，当前银两：1200, then 是否购买？ on its own line, because | splits lines.
            this.text.parseText(this.describe() + "，当前银两：" + GameData.money + "|是否购买？", "|", 16777215);
            this.text.computePages();
        }
        this.text.paintPage(g, 2);
    }

    // 购买完成：加银两，关闭面板
    public final void close() {
        GameData.money += this.amount;
        GameCanvas.game.scene.popup = null;
        GameCanvas.game.scene.overlayOpen = false;
        GameCanvas.game.showMessage("已获得银两 " + this.amount, true);
    }

    public final void onComplete(int result) {
        if (result == 0) {
            // On success the counter grows by price times sendTimes before close adds the silver,
            // and saveState runs after both.
            ShopScreen2.playCount += SmsConfig.price * SmsConfig.sendTimes;
            this.close();
            ShopScreen2.saveState();
        } else {
            // On failure the panel drops back to the question, so the player can confirm again.
            this.mode = 0;
            GameCanvas.game.scene.popup = null;
            GameCanvas.game.showMessage("购买失败", true);
        }
    }
}
