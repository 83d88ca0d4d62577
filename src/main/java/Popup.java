/*
 * A modal SMS purchase dialog. openSms or openLink stores the number, message, confirmation count
 * and listener, then show lays out the prompt and centres a bordered box sized to it. onKey pages
 * through the text and asks again while confirmations remain. It then sends up to
 * SmsConfig.sendTimes times and reports the result once through finish, which clears the listener
 * so that later keys are ignored. Call setSize before opening, because the layout uses width and
 * height.
 */
import javax.microedition.lcdui.Graphics;

// 短信付费对话框：显示所购之物与信息费，确认后发出计费短信，把计费的回答交给调用者（0 成功，其他失败）
public final class Popup {
    private short width;
    private short height;
    private boolean shadow;
    private RichTextLayout panel;
    private short boxY;
    private short boxHeight;
    // 发出短信前还需确认几次
    private byte confirms;
    private String number;
    private String message;
    private CompletionListener listener;

    public final void setSize(int w, int h) {
        this.width = (short) w;
        this.height = (short) h;
    }

    public final void setShadow(boolean on) {
        this.shadow = on;
    }

    // 短信内容依次为指令、游戏号、渠道号、机型、计费代码、购买类型、子渠道
    public final void openSms(int confirms, String command, String number, String msg, String gameId, String channelId, String modelNo, String price, String id, String subChannels, String description, CompletionListener listener) {
        // Null parts are skipped, so absent fields leave no gap; the message follows this array's
        // order.
        String[] parts = new String[]{command, gameId, channelId, modelNo, price, id, subChannels};
        StringBuffer text = new StringBuffer();
        for (byte i = 0; i < parts.length; ++i) {
            if (parts[i] != null) {
                text.append(parts[i]);
            }
        }
        this.open(confirms, number, text.toString(), msg, description, listener);
    }

    public final void openLink(String prefix, String number, String msg, String description, CompletionListener listener) {
        // This path needs one confirmation, and prefix is sent as the whole message text.
        this.open(1, number, prefix, msg, description, listener);
    }

    private void open(int confirms, String number, String message, String msg, String description, CompletionListener listener) {
        this.confirms = (byte) confirms;
        this.number = number;
        this.message = message;
        this.listener = listener;
        // '#' splits the prompt into lines for parseText. The fee shown is price times sendTimes;
        // for example, 2 sent 3 times shows 6.
        this.show(description + "#" + (msg != null ? msg + "#" : "") + "信息费" + SmsConfig.price * SmsConfig.sendTimes + "元，是否购买？");
    }

    private void show(String text) {
        this.panel = new RichTextLayout();
        this.panel.setSize(this.width - 56, this.height - 64);
        this.panel.parseText(text, "#", 3618615);
        // The panel shrinks to its text so that short prompts get a small box.
        if (this.panel.getTotalHeight() < this.panel.height) {
            this.panel.height = this.panel.getTotalHeight();
        }
        this.panel.computePages();
        // The button row is the yes/no image height plus 3, or one text line plus 8 when there is
        // no image.
        int buttons = UiRenderer.yesNoImage != null ? UiRenderer.yesNoImage.getHeight() + 3 : TextUtil.lineHeight + 8;
        this.boxHeight = (short) (this.panel.height + 8 + buttons);
        this.boxY = (short) ((this.height - this.boxHeight) / 2);
        this.panel.setPosition(28, this.boxY + 8);
    }

    public final void onKey(int key) {
        if (this.listener == null) {
            return;
        }
        // The right soft key cancels with result 1, and nothing is sent.
        if (key == KeyMap.SOFT_RIGHT_CODE) {
            this.finish(1);
        } else if (key == 8 || key == KeyMap.SOFT_LEFT_CODE) {
            // Confirming first pages forward; a confirmation is counted only on the last page.
            if (!this.panel.isLastPage()) {
                this.panel.turnPage(6);
                return;
            }
            // With confirms 2, the first press shows the number prompt and the second press sends.
            // With confirms 0 or 1, the first press sends.
            if (--this.confirms > 0) {
                this.show("确认发送短信到" + this.number + "？（信息费" + SmsConfig.price * SmsConfig.sendTimes + "元）");
                return;
            }
            int result = 0;
            // Sending stops at the first nonzero result, so a failed send is not repeated and its
            // code is the one reported.
            for (byte i = 0; result == 0 && i < SmsConfig.sendTimes; ++i) {
                result = SmsBilling.send(this.number, this.message);
            }
            this.finish(result);
        } else {
            this.panel.turnPage(key);
        }
    }

    private void finish(int result) {
        // The listener is cleared before the callback, so a callback that opens a new dialog keeps
        // the new listener.
        CompletionListener caller = this.listener;
        this.listener = null;
        caller.onComplete(result);
    }

    public final void paint(Graphics g) {
        // The panel stays null until the first open, so nothing is drawn before then.
        if (this.panel == null) {
            return;
        }
        if (this.shadow) {
            UiRenderer.fillTranslucentRect(g, 0, 0, this.width, this.height, 0, -1, 50);
        }
        GameScreen.drawBorderPanel(g, 16, this.boxY, this.width - 32, this.boxHeight, 14580518, -1);
        this.panel.paintPage(g, 2);
        int y = this.boxY + this.boxHeight - 4;
        UiRenderer.drawYesNoButtons(g, (byte) 3, 20, y, this.width - 20, y);
    }
}
