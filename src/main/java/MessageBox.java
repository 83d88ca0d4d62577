/*
 * Shows dialogue in a box along the bottom of the screen. It has two modes: speech text revealed
 * like a typewriter, three lines per page, and a scrolling option list. show() splits the speech
 * at currentIndex into a speaker id and text, loads the face, moves the scene's speaker marker and
 * builds a RichTextLayout. draw() advances the reveal every second frame and paints the box, and
 * onKey() pages, skips the reveal, moves to the next speech or ends the talk. These methods share
 * firstLine, currentLine, revealedWidth and typing, and hide() resets the indexes so the next
 * showing starts at the first speech.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 对话框
public final class MessageBox {
    // 状态控制

    boolean visible;
    // 对白列表
    String[] speeches;
    // 当前对白索引
    byte currentIndex;
    // 说话人名字
    private String speakerName;
    // 选项列表
    String[] choices;
    // 当前选中的选项
    private byte selectedOption;
    // 显示模式：0=对白，MODE_OPTIONS=选项
    byte mode;
    private static byte unusedFlag = 0;
    /**
     * Value of mode for the option list; mode 0 is speech text. It is a mutable static, so every
     * box shares the same value.
     */
    static byte MODE_OPTIONS = 1;
    // 布局与资源
    // 对话框宽度
    private short boxWidth;
    // 框高 = lineSpacing * 3 + 上下留白
    private short boxHeight;
    // 文字可用宽度 = boxWidth - 2*padding
    private short textWidth;
    // 文字区域高度 (lineSpacing * 3)
    private short textHeight;
    // 左内边距
    private short padding = 15;
    // 上内边距
    private short topPadding = 6;
    /**
     * Rebuilt by show() for each speech that has text. draw() and onKey() read line widths and
     * heights from it, so show() must run before the box is drawn or keyed.
     */
    private RichTextLayout textLayout;
    // 行距
    private byte lineSpacing = 18;
    // 滚动箭头图片
    private static Image arrowImage;
    // 按键提示动画
    private Sprite hintAnimation;
    // 说话人头像
    private Image faceImage;
    // 说话人ID
    short faceId;
    // 可见行数
    private byte visibleLines;
    // 实际行数
    private byte lineCount;
    // 首行索引、当前显示到的行
    private byte firstLine, currentLine;
    // 当前行已显示的宽度
    private short revealedWidth;
    // 无说话人、可向上滚动、可向下滚动
    private boolean noSpeaker, canScrollUp, canScrollDown;
    // 选项列表中第一个可见项
    private byte optionTop = 0;
    /**
     * Static so the corner image is loaded once by drawFrame() and shared by every box.
     */
    private static Image cornerImage;

    /**
     * Line spacing follows the font height plus 3 and has a minimum of 18. For example, a 12 px
     * font gives 15, which becomes 18. With the fixed 15 px padding, boxHeight is 3*18+30 = 84.
     */
    public MessageBox() {
        // 根据字体高度计算行距
        this.lineSpacing = (byte) (TextUtil.lineHeight + 3);
        // The clamp keeps three lines and the arrows from crowding the box on small fonts.
        if (this.lineSpacing < 18) {
            this.lineSpacing = 18;
        }
        this.visibleLines = 3;
        // 动态高度
        this.boxHeight = (short) (3 * this.lineSpacing + (this.padding << 1));
        this.boxWidth = GameCanvas.game.screenWidth;
        // 文字可用宽度
        this.textWidth = (short) (this.boxWidth - (this.padding << 1));
        this.textHeight = (short) (3 * this.lineSpacing);
        // The arrow image is static and loaded only on the first construction.
        if (arrowImage == null) {
            arrowImage = ResourceCache.loadImageOwned("/sys/arrow11.png", 1);
        }
        // hintAnimation is an instance field, so each box builds its own key-hint sprite.
        if (hintAnimation == null) {
            hintAnimation = new Sprite();
            hintAnimation.loadWithIndex("/sys/anjian01.av", "/sys/pics", 1);
        }
    }

    /**
     * Closes the box and resets the speech index, option and mode, so a later show() starts from
     * the first speech in text mode.
     */
    public final void hide() {
        this.visible = false;
        this.currentIndex = 0;
        this.selectedOption = 0;
        this.mode = 0;
        if (GameCanvas.game.scene.speakerMark != null) {
            // 将头像关闭
            GameCanvas.game.scene.speakerMark.visible = false;
        }
        // Tells the scene script to continue with advanceScript(3) once the dialogue is dismissed.
        GameCanvas.game.scene.script.advanceScript(3);
        // 释放图片,回收资源
        if (GameConfig.noCacheUsed) {
            // 清理资源缓存
            ResourceCache.clearAll();
        }
    }

    // 翻页
    private void advanceLines() {
        // First press on an unfinished page: if lines remain to be revealed on this page, or the
        // current line is only partly shown, jump to the page's last line, clamped to the text's
        // last line, and show it fully. Lines before currentLine are drawn whole, so the whole
        // page appears. For example, with 7 lines and currentLine 1 partly shown, currentLine
        // becomes 2 and is fully revealed.
        if (currentLine < firstLine + visibleLines - 1
                && currentLine < lineCount - 1 || revealedWidth < textLayout.getLineWidth(
                        currentLine)) {
            currentLine = (byte) (firstLine + visibleLines - 1);
            if (currentLine > lineCount - 1) {
                currentLine = (byte) (lineCount - 1);
            }
            revealedWidth = textLayout.getLineWidth(currentLine);
            return;
        }
        if (firstLine + visibleLines - 1 < lineCount - 1) {
            firstLine += visibleLines;
        }
        // Keeps firstLine inside the range of laid-out lines.
        if (firstLine > lineCount - 1) {
            firstLine = (byte) (lineCount - 1);
        }
    }

    // 显示对白
    public final void show() {
        // With no cache in use, resources are dropped before each new speech, so the face image is
        // loaded again.
        if (GameConfig.noCacheUsed) {
            // 清理资源缓存
            ResourceCache.clearAll();
        }
        String speaker = null;
        // An index outside the array, or no array at all, leaves the text null. In that case the
        // old layout is kept (see the check before the layout is built).
        if (currentIndex >= 0 && speeches != null
                && currentIndex < speeches.length) {
            speaker = speeches[currentIndex];
        }
        speakerName = null;
        faceImage = null;
        noSpeaker = false;

        // 提取说话人："ID.内容"
        int speakerIdx;
        // Speech format is "id.text". Only the first '.' splits, so later dots stay in the text.
        // The prefix is parsed as the face and unit id.
        if (speaker != null && (speakerIdx = speaker.indexOf(".")) != -1) {
            faceId = TextUtil.parseShort(
                    speaker.substring(0, speakerIdx));
            String fullText = speaker.substring(speakerIdx + 1);
            // 加载说话人头像
            short faceIdx = GameData.indexOfRole(faceId);
            String faceFile = null;
            // A role icon without a '/' is taken as a bare file name under /face/, so "a.png"
            // becomes "/face/a.png". Names that contain a slash are used as given. A missing role
            // leaves faceImage null.
            if (faceIdx >= 0 && (faceFile =
                            GameData.roleIcons[faceIdx]) != null
                    && faceFile.indexOf("/") < 0) {
                faceFile = new StringBuffer().append("/face/").append(faceFile).toString();
            }
            if (faceFile != null && !faceFile.equals("")) {
                faceImage = ResourceCache.loadImage(faceFile);
            }
            // Id 1 takes its name from the first entry of GameData.roles. Other ids use roleNames
            // at the role's index, and an unknown id gets no name.
            if (faceId == 1) {
                speakerName = GameData.roles[0].name;
            } else if (faceIdx >= 0) {
                speakerName = GameData.roleNames[faceIdx];
            }

            // When a name is known, the text starts with a tagged name segment and a full-width
            // colon. Without a name, only the text after the dot is shown.
            speaker = speakerName == null ? fullText : new StringBuffer().append("<0x0000ff>").append(speakerName).append("：</>").append(fullText).toString();

            // 获取说话角色位置，并移动标记
            Unit role;
            // The marker goes just above the speaking unit's head: a unit at (100, 200) with
            // height 40 puts it at (106, 163). The unit is also flagged as selected.
            if ((role = GameCanvas.game.scene.findUnit(faceId)) != null && GameCanvas.game.scene.speakerMark != null) {
                // 标记说话角色
                role.selected = true;
                short x = (short) (role.positionX + 6);
                short y = (short) (role.positionY - role.height + 3);
                // 设置位置
                GameCanvas.game.scene.speakerMark.setPosition(x, y);
                // 显示
                GameCanvas.game.scene.speakerMark.visible = true;
            }
        } else {
            // Text without a dot (or with no text at all) counts as having no speaker. draw() then
            // uses a different text colour and shows no face.
            noSpeaker = true;
        }
        // A new layout is built only when there is text. Its line count is stored as a byte for
        // the paging arithmetic.
        if (speaker != null) {
            textLayout = new RichTextLayout();
            textLayout.setPosition(this.padding, 8);
            textLayout.setSize(textWidth, textHeight);
            textLayout.parseText(speaker, "\r\n", 0x142867);
            lineCount = (byte) textLayout.getLineCount();
        }
        // Every show restarts at text mode, the first line and zero revealed width, with typing
        // on.
        mode = 0;
        this.firstLine = 0;
        this.currentLine = firstLine;
        this.revealedWidth = 0;
        this.typing = true;
    }

    // 绘制对话框背景，返回内容区域 [0]x, [1]y, [2]width, [3]height
    private static short[] drawFrame(Graphics g, int bgColor, int startX, int startY, int width,
            int height) {
        // Draws the framed background. The fixed x offsets (3 to 8) place the frame from the left
        // screen edge, and startY shifts it vertically.
        if (cornerImage == null) {
            cornerImage = ResourceCache.loadImageOwned("/sys/duihuakl.png", 0);
        }
        // The corner image is drawn as four cells of half its width and height, indices 0 to 3,
        // each anchored to one corner of the box.
        int hWidth = cornerImage.getWidth() >> 1;
        int hHeight = cornerImage.getHeight() >> 1;
        // 填充背景
        g.setColor(bgColor);
        // Fill, then nested rectangles 3 to 7 px inside the edge in three colours. The corner
        // cells are drawn last so they sit on top of the borders.
        g.fillRect(8, startY + 8, width - 16 + 1, height - 16 + 1);
        // 多圈边框效果
        g.setColor(0x481b18);
        g.drawRect(7, startY + 7, width - 14 - 1, height - 14 - 1);
        g.drawRect(3, startY + 3, width - 8 - 1, height - 8 - 1);
        g.setColor(0xf4b788);
        g.drawRect(4, startY + 4, width - 8 - 1, height - 8 - 1);
        g.setColor(0xde7b26);
        g.drawRect(5, startY + 5, width - 10 - 1, height - 10 - 1);
        g.drawRect(6, startY + 6, width - 12 - 1, height - 12 - 1);
        // 四角图片
        TextUtil.drawImageRegion(g, cornerImage, hWidth, hHeight, 0, 0, startY, Graphics.TOP
                | Graphics.LEFT, 0);
        TextUtil.drawImageRegion(g, cornerImage, hWidth, hHeight, 1, width, startY,
                Graphics.TOP | Graphics.RIGHT, 0);
        TextUtil.drawImageRegion(g, cornerImage, hWidth, hHeight, 2, 0, startY + height,
                Graphics.BOTTOM | Graphics.LEFT, 0);
        TextUtil.drawImageRegion(g, cornerImage, hWidth, hHeight, 3, width, startY
                + height, Graphics.BOTTOM | Graphics.RIGHT, 0);
        // Returns the area inside an 8 px inset. For example, width 240, height 84 and startY 236
        // give {8, 244, 224, 68}.
        return new short[]{8, (short) (startY + 8), (short) (width - 16),
                    (short) (height - 16)};
    }

    // 是否正在逐字显示
    private boolean typing;

    /**
     * Does nothing while hidden. In text mode it also drives the typewriter state, so the reveal
     * only progresses while the box is drawn.
     */
    public final void draw(Graphics g) {
        if (!visible) {
            return;
        }
        // 处理打字效果，每隔两帧更新
        if (GameCanvas.game.frameCount % 2 == 0 && typing) {
            // Every second frame, the current line grows by one character width. Once it is full,
            // the next line on the page starts from zero. For example, a 100 px line with 12 px
            // characters takes 9 steps, which is 18 frames. Typing stops when the last line is
            // fully shown.
            if (revealedWidth < textLayout.getLineWidth(currentLine)) {
                revealedWidth += TextUtil.charWidth;
            } else if (currentLine < firstLine + visibleLines - 1
                    && currentLine < lineCount - 1) {
                currentLine++;
                revealedWidth = 0;
            }
            // 如果最后一行显示完毕，打字结束
            if (currentLine >= lineCount - 1 && revealedWidth >= textLayout.getLineWidth(
                    currentLine)) {
                typing = false;
            }
        }

        // The box sits flush with the bottom of the screen.
        int boxY = GameCanvas.game.screenHeight - boxHeight;
        // 文本模式
        if (mode == 0) {
            // Faces for ids up to 3 are drawn at the left, and others at the right. Both are
            // bottom-anchored 3 px below the box top, so the face stands above the frame.
            if (faceImage != null) {
                // 显示头像
                if (faceId <= 3) {
                    // 左侧
                    g.drawImage(faceImage, 0, boxY + 3,
                            Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    // 右侧
                    g.drawImage(faceImage, GameCanvas.game.getWidth(), boxY + 3,
                            Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
            // 画内容边框
            short[] f = drawFrame(g, 0xeeca8e, 0, boxY,
                    GameCanvas.game.screenWidth, boxHeight);
            short screenY = f[1];
            // Speech without a speaker uses a different colour. The layout's drawLine receives
            // colour 0, so any colour tags in the text come from the layout itself.
            if (noSpeaker) {
                g.setColor(0xff0000);
            } else {
                g.setColor(0x142867);
            }
            short relativeY = 0;
            // Lines before currentLine are drawn whole, and the current line is drawn clipped to
            // revealedWidth. Later lines are not drawn, but their height still moves relativeY
            // down.
            for (byte i = firstLine; i < firstLine + visibleLines; i++) {
                if (textLayout!=null
                && i < textLayout.getLineCount()) {
                    if (i < currentLine) {
                        // 画一行
                        textLayout.drawLine(g, i, padding,
                                screenY + topPadding + relativeY, 0);
                    } else if (i == currentLine) {
                        // The clip reveals only the typed part of the line. It is reset to the
                        // full screen afterwards so later drawing is not cut off.
                        short h = textLayout.getLineHeight(i);
                        g.setClip(padding, screenY + topPadding + relativeY,
                                revealedWidth, h);
                        // 画一行
                        textLayout.drawLine(g, i, padding,
                                screenY + topPadding + relativeY, 0);
                        g.setClip(0, 0, GameCanvas.game.screenWidth,
                                GameCanvas.game.screenHeight);
                    }
                    relativeY += textLayout.getLineHeight(i);
                }
            }
            // Net effect: the up arrow shows only when firstLine > 0, and the down arrow only when
            // lines remain below the page.
            if (firstLine > 0) {
                canScrollUp = true;
            }
            if (firstLine + visibleLines - 1 < lineCount - 1) {
                canScrollDown = true;
            }
            if (firstLine == 0) {
                canScrollUp = false;
            }
            if (firstLine + visibleLines - 1 >= lineCount - 1) {
                canScrollDown = false;
            }
            // The arrow image holds two half-height cells, cell 0 for up and cell 1 for down. They
            // are centred on the box at the top and bottom of the content area.
            if (canScrollUp && arrowImage != null) {
                int x = boxWidth / 2;
                TextUtil.drawImageRegion(g, arrowImage, arrowImage.getWidth(), arrowImage.getHeight()
                        / 2, 0, x, f[1], Graphics.TOP | Graphics.HCENTER, 0);
            }
            if (canScrollDown && arrowImage != null) {
                int x = boxWidth / 2;
                int bottomY = f[1] + f[3];
                TextUtil.drawImageRegion(g, arrowImage, arrowImage.getWidth(), arrowImage.getHeight()
                        / 2, 1, x, bottomY, Graphics.BOTTOM | Graphics.HCENTER, 0);
            }
            // 如果当前文字已经显示完毕，并且是本页的末尾或全局末尾，则播放提示动画
            if (hintAnimation != null && textLayout!=null
            && revealedWidth >= textLayout.getLineWidth(currentLine)
                    && (currentLine == firstLine + visibleLines - 1
                    || currentLine == lineCount - 1)) {
                // 对话框右下角
                int x = f[0] + f[2] - 7;
                int y = f[1] + f[3] - 2;
                hintAnimation.setPosition(x, y);
                hintAnimation.paintBody(g);
                // The key hint appears once the current line is fully shown and is either the
                // page's last line or the text's last line. Its frame advances, looping, every
                // third frame.
                if (GameCanvas.game.frameCount % 3 == 0) {
                    hintAnimation.nextFrame(true);
                }
            }
        } else if (mode == MODE_OPTIONS) {
            // 画内容边框
            short[] f = drawFrame(g, 0xeeca8e, 0, boxY,
                    GameCanvas.game.screenWidth, boxHeight);
            // This local padding hides the field: the text starts 5 px inside the content area,
            // for example at 13.
            short padding = (short) (f[0] + 5);
            short screenY = f[1];
            // Keeps the selection inside a window of visibleLines rows. With 3 rows, selecting
            // item 5 while the top is 0 moves the top to 5-3+1 = 3, and selecting an item above
            // the top moves the top up to it.
            if (selectedOption < optionTop && selectedOption >= 0) {
                optionTop = selectedOption;
            }
            if (selectedOption > optionTop + visibleLines - 1) {
                optionTop = (byte) (selectedOption - visibleLines + 1);
            }
            // Each visible choice takes one lineSpacing row, measured from the window top.
            for (byte i = optionTop; choices != null && i < choices.length
                    && i
                    < optionTop + visibleLines; i++) {
                // The selected choice goes through drawScrollingText with highlight colours, so
                // long text can scroll within the row width.
                if (i == selectedOption) {
                    if (choices[i] != null) {
                        // 画选中背景
                        UiRenderer.drawScrollingText(g, choices[i], padding, screenY
                                + topPadding + (i - optionTop) * lineSpacing,
                                GameCanvas.game.screenWidth - (padding << 1) - 7,
                                lineSpacing, 1, 1, 0xe77714, 0x741207);
                    }
                } else if (choices[i] != null) {
                    // 画文字
                    g.setColor(0x142867);
                    // Other choices are clipped to their row so long text does not spill past the
                    // slider area.
                    g.setClip(padding, screenY + topPadding + (i - optionTop)
                            * lineSpacing, GameCanvas.game.screenWidth - 2
                            * padding - 7, lineSpacing);
                    g.drawString(choices[i], padding, screenY + topPadding
                            + (i - optionTop) * lineSpacing, Graphics.TOP
                            | Graphics.LEFT);
                    // 释放剪切
                    g.setClip(0, 0, GameCanvas.game.screenWidth,
                            GameCanvas.game.screenHeight);
                }
            }
            // The slider shows only when the choices overflow the window, which also keeps the
            // divisor above zero. With 5 choices and 3 rows, the thumb is 60% and the position is
            // optionTop*100/2, so a top of 2 gives 100.
            if (choices.length > visibleLines) {
                UiRenderer.drawSlider(g, GameCanvas.game.screenWidth - padding - 5, screenY
                                + topPadding, textHeight,
                        ChoiceList.trackColor, ChoiceList.thumbColor,
                        visibleLines * 100 / choices.length,
                        optionTop * 100 / (choices.length - visibleLines), 3);
            }
        }
    }

    /**
     * In text mode, DOWN pages forward and UP pages back. FIRE completes the page, moves to the
     * next speech, or ends the talk on the last one. In option mode, UP and DOWN wrap the
     * selection and FIRE picks a choice.
     */
    public final void onKey(int key) {
        if (mode == 0) {
            if (key == Canvas.DOWN) {
                advanceLines();
                return;
            }
            if (key == Canvas.UP) {
                // UP moves back one page, with a minimum of 0. currentLine is left unchanged, so
                // those earlier lines are drawn whole.
                firstLine = (byte) (firstLine - visibleLines);
                if (firstLine < 0) {
                    firstLine = 0;
                }
                return;
            }
            if (key != Canvas.FIRE) {
                return;
            }
            // The speech can be left only when the page reaches the last line and the current line
            // is fully revealed. Otherwise FIRE acts like DOWN.
            boolean readyExit = false;
            if (firstLine + visibleLines - 1 >= lineCount - 1
                    && revealedWidth >= textLayout.getLineWidth(currentLine)) {
                readyExit = true;
            }
            if (!readyExit) {
                advanceLines();
                return;
            }
            // More speeches remain. If paging back left the page unrevealed, FIRE first fills it
            // and stops typing. Otherwise the next speech is shown from its first line.
            if (currentIndex < speeches.length - 1) {
                if (currentLine < firstLine + visibleLines - 1
                        && currentLine < lineCount - 1
                        || revealedWidth < textLayout.getLineWidth(currentLine)) {
                    currentLine = (byte) (firstLine + visibleLines - 1);
                    if (currentLine > lineCount - 1) {
                        currentLine = (byte) (lineCount - 1);
                    }
                    revealedWidth = textLayout.getLineWidth(currentLine);
                    typing = false;
                    return;
                }
                if (currentIndex < speeches.length - 1) {
                    currentIndex++;
                    if (currentIndex > speeches.length - 1) {
                        currentIndex = (byte) (speeches.length - 1);
                    }
                    firstLine = 0;
                    show();
                }
                return;
            }
        } else {
            if (mode != MODE_OPTIONS) {
                return;
            }
            if (key == Canvas.DOWN) {
                // Selection wraps: DOWN on the last choice goes to 0, and UP on the first goes to
                // the last.
                if (selectedOption < this.choices.length - 1) {
                    selectedOption++;
                } else {
                    selectedOption = 0;
                }
                return;
            }
            if (key == Canvas.UP) {
                if (selectedOption > 0) {
                    selectedOption--;
                } else {
                    selectedOption = (byte) (this.choices.length - 1);
                }
                return;
            }
            if (key != Canvas.FIRE) {
                return;
            }
            // The chosen text is handed to the script as its string variable before the talk ends.
            if (GameCanvas.game.scene.script != null) {
                GameCanvas.game.scene.script.setStringVar(choices[selectedOption]);
            }
        }
        // Reached by FIRE on the last speech once it is fully shown, or by FIRE in option mode.
        GameCanvas.game.scene.endTalk();
    }
}
