/*
 * Plays a chapter cutscene described by a section of a text file. It can show a background colour
 * and an optionally scrolling image, a sprite, text that scrolls upward, and a vignette,
 * falling-flyer or rain-and-flash effect. loadChapter() must run first: it stops the music, parses
 * the section into fields and starts the chapter's music. draw() paints each frame and also
 * advances the image scroll, the text scroll and the sprite. The chapter ends through
 * finishChapter(), called from onKey() on skip or continue, or from draw() when a text-less sprite
 * reaches its last frame. finishChapter() then either moves to the next scene or loads a save
 * slot.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 动画剧情场景
public final class StoryScene {

    // 背景颜色
    private int backgroundColor;
    // 标题
    private String title;
    // 标题图像数据
    private byte[] titleImageData;
    // 剧情背景图像
    private Image contentImage;
    // 背景移动方式：1=循环滚动背景图
    private byte moveType;
    // 剧情人物动画
    private Sprite avPlayer;
    // 剧情人物位置
    private short[] avPos;
    // 其他效果：1=暗角，2=飘落效果，3=雨滴与闪屏
    private byte otherMoveType;
    // 内容文字当前起始Y坐标（向上滚动时减小）
    private short contentY;
    // 内容显示类型：1=滚动文字，2=不显示文字
    private byte contentShowType;
    // 内容基础滚动速度
    private byte scrollSpeed = 1;
    // 内容文字行
    private String[] contentLines;
    // 默认文字颜色
    private int defaultTextColor = 10279673;
    // 默认文字边框颜色
    private int defaultStrokeColor = 1720147;
    // 剧情结束后的去向：[0]=1进入下一场景，[0]=2读取[1]号存档
    private short[] nextScene;
    // 雨滴效果
    private RainEffect rain;
    /**
     * Read together with titleImageData to decide whether the scrolling text is drawn.
     */
    private boolean titleDrawn;
    // 背景循环移动偏移
    private int scrollX;

    /**
     * Start of the current flash cycle, in milliseconds. It starts at 0, so the first frame with
     * the flash effect finds the cycle overdue and restarts it from that moment.
     */
    private long lastFlashTime;
    private long currentTime;

    /**
     * Returns false when the file has no "chapterN:" … "chapterNEnd" section for this id, for
     * example "chapter3:" to "chapter3End" for id 3. Music is stopped and effects are reset even
     * then.
     */
    public final boolean loadChapter(String path, int chapterId) {

        // 停止音乐
        Main.instance.stopMusic();
        // 重置状态
        SpiritEffect.reset();
        if (GameConfig.noCacheUsed) {
            // 清理资源缓存
            ResourceCache.clearAll();
        }
        // The parameter is reused to hold the file's contents rather than its path from here on.
        path = TextUtil.loadTextFile(path);
        // chapterN: ... chapterNEnd
        String chapterText = TextUtil.extractSection(path, "chapter" + chapterId + ":", "chapter"
                + chapterId + "End");
        if (chapterText != null) {
            String musicName = TextUtil.getString(chapterText, "music");
            backgroundColor = TextUtil.parseHex(TextUtil.getString(chapterText, "bgColor"));
            title = TextUtil.getString(chapterText, "title");
            // Only titles ending in .png or .gf load image bytes. Any other title stays as plain
            // text and titleImageData stays null.
            if (title != null && (title.endsWith(".png") || title.endsWith(".gf"))) {
                // 加载标题图片
                titleImageData = ResourceCache.loadBytes(title, 1);
            }
            // 以下配置只读取，不使用
            TextUtil.getInt(chapterText, "titleY");
            TextUtil.getString(chapterText, "subtitle");
            TextUtil.getInt(chapterText, "subtitleY");
            TextUtil.getIntArray(chapterText, "titleCor");
            TextUtil.getIntArray(chapterText, "subtitleCor");
            String imageName = TextUtil.getString(chapterText, "contentImg");
            TextUtil.getShortArray(chapterText, "contentImgPos");
            moveType = TextUtil.getByte(chapterText, "move");
            otherMoveType = TextUtil.getByte(chapterText, "otherMoveType");
            // 加载内容背景图片
            if (imageName != null && !imageName.equals("")) {
                // A .map name is built into an image by TextUtil.loadMap. Any other non-empty name
                // is loaded as an image.
                if (imageName.endsWith(".map")) {
                    contentImage = TextUtil.loadMap(imageName);
                } else {
                    contentImage = ResourceCache.loadImage(imageName);
                }
            }
            String avPath = TextUtil.getString(chapterText, "av");
            avPos = TextUtil.getShortArray(chapterText, "avPos");
            if (avPath != null && !avPath.equals("") && avPath.endsWith(".av")) {
                avPlayer = new Sprite();
                // 加载内容Sprite
                String pngPath = null;
                // Sprite pictures come from a "pics" folder beside the .av file, so "/story/a.av"
                // uses "/story/pics". A name without a slash passes null.
                if (avPath.indexOf("/") >= 0) {
                    pngPath = avPath.substring(0, avPath.lastIndexOf('/') + 1) + "pics";
                }
                avPlayer.loadWithIndex(avPath, pngPath, 0);
                // An .av entry needs at least two avPos values, which give the sprite's x and y.
                avPlayer.setPosition(avPos[0], avPos[1]);
                avPlayer.setSequence(3);
            }
            String contentText = TextUtil.extractSection(chapterText, "content:", "contentEnd");
            short[] contentPos = TextUtil.getShortArray(chapterText, "contentPos");
            nextScene = TextUtil.getShortArray(chapterText, "nextScene");
            contentShowType = TextUtil.getByte(chapterText, "contentShowType");
            contentColor = TextUtil.getIntArray(chapterText, "contentColor");
            // 显示文字时，计算内容矩形框
            if (contentShowType != 2) {
                short[] rect;
                // A contentPos with more than two values is used as the full {x, y, w, h}. With
                // two values, the width is the screen width minus 2x and the height runs to one
                // line above the bottom. For example, on a 240x320 screen with 16 px lines, {20,
                // 30} gives {20, 30, 200, 274}. With no contentPos, {10, 10, 220, 294} is used.
                if (contentPos != null) {
                    if (contentPos.length > 2) {
                        rect = contentPos;
                    } else {
                        // 构建矩形
                        rect = new short[]{contentPos[0], contentPos[1],
                                    (short) (GameCanvas.game.screenWidth - (contentPos[0] << 1)),
                                    (short) (GameCanvas.game.screenHeight - TextUtil.lineHeight - contentPos[1])};
                    }
                } else {
                    // 构建默认矩形
                    rect = new short[]{10, 10, (short) (GameCanvas.game.screenWidth - 20),
                                (short) (GameCanvas.game.screenHeight - TextUtil.lineHeight - 10)};
                }
                contentRect = rect;
                // The text starts at the rect's bottom edge, so it scrolls in from below.
                contentY = (short) (contentRect[1] + contentRect[3]);
                // 分割文字
                contentLines = TextUtil.wrapText(contentText, "\r\n", contentRect[2]);
            }
            // otherMoveType=3 雨滴效果
            if (otherMoveType == 3) {
                // 初始化雨滴效果
                rain = new RainEffect();
                // Rain density scales with screen width from 50 drops at 240 px: 480 px gives 100,
                // and 176 px gives 8800/240 = 36.
                int density = 50 * GameCanvas.game.screenWidth / 240;
                rain.init(0, 0, GameCanvas.game.screenWidth, GameCanvas.game.screenHeight,
                        density);
            }

            // 播放音乐
            Main.instance.playMusic(musicName, -1, GameConfig.musicVolume);
            // The music is played with a loop argument of -1 and the configured volume.
            return true;
        }
        // 清理资源缓存
        if (GameConfig.noCacheUsed) {
            ResourceCache.clearAll();
        }
        // The cache is cleared on the failure path too.
        return false;
    }

    // 内容矩形区域
    private short[] contentRect;
    // 字体颜色
    private int[] contentColor;
    // 按键加速时额外的滚动速度
    private byte extraSpeed;

    public final void draw(Graphics g) {
        // Layers are drawn in this order: colour, image, flash, sprite, text, overlay effect,
        // rain.
        g.setColor(backgroundColor);
        g.fillRect(0, 0, GameCanvas.game.screenWidth, GameCanvas.game.screenHeight);
        // With move type 1, the image scrolls left 2 px on every second frame. Otherwise scrollX
        // stays 0.
        if (GameCanvas.game.frameCount % 2 == 0 && moveType == 1) {
            scrollX = scrollX - 2;
        }
        // 画背景图片
        if (contentImage != null) {
            // Two copies are placed 2w apart, offset by scrollX % 2w, which stays in (-2w, 0] as
            // scrollX falls. With w = 100 and scrollX = -30, they land at -30 and 170. Move type 1
            // adds a cell at +w, here 70 and 270, closing the gaps.
            for (byte i = 0; i < 2; i++) {
                g.drawImage(contentImage,
                        scrollX % (contentImage.getWidth() << 1) + (contentImage.getWidth() << 1)
                                * i, 0, Graphics.TOP | Graphics.LEFT);
                if (moveType == 1) {
                    UiRenderer.drawImageCell(g, contentImage, 0, 0, contentImage.getWidth(),
                            contentImage.getHeight(), 0, scrollX % (contentImage.getWidth() << 1)
                                    + contentImage.getWidth() + (contentImage.getWidth() << 1) * i, 0,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // 画白色闪屏效果
        if (otherMoveType == 3) {
            // Each cycle gives three 100 ms white frames: after 3000 ms (exclusive), from 3200 ms
            // and from 3400 ms. At 3500 ms the cycle restarts. A flash shows only if a frame falls
            // inside its window.
            currentTime = System.currentTimeMillis();

            if (currentTime - lastFlashTime > 3000 && currentTime - lastFlashTime < 3100) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, GameCanvas.game.screenWidth, GameCanvas.game.screenHeight);
            } else if (currentTime - lastFlashTime >= 3200 && currentTime - lastFlashTime < 3300) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, GameCanvas.game.screenWidth, GameCanvas.game.screenHeight);
            } else if (currentTime - lastFlashTime >= 3400 && currentTime - lastFlashTime < 3500) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, GameCanvas.game.screenWidth, GameCanvas.game.screenHeight);
            } else if (currentTime - lastFlashTime >= 3500) {
                lastFlashTime = currentTime;
            }
        }
        // 画内容人物Sprite，没有文字内容时动画播放完毕即结束剧情
        if (avPlayer != null) {
            avPlayer.paintBody(g);
            // With scrolling text, the sprite loops every frame. Without text, it steps once every
            // second frame without looping.
            if (contentLines != null) {
                avPlayer.nextFrame(true);
            } else {
                if (GameCanvas.game.frameCount % 2 == 0) {
                    avPlayer.nextFrame(false);
                }
                // 动画播放完毕
                if (avPlayer.getFrame() == avPlayer.getCurrentFrameCount() - 1) {
                    // A text-less chapter ends as soon as its sprite reaches the last frame of the
                    // current sequence.
                    finishChapter();
                }
            }
        }
        // Text is skipped when content type is 2, or when title bytes were loaded and titleDrawn
        // is set.
        if (((titleImageData != null && !titleDrawn) || titleImageData == null) && contentShowType != 2) {
            // 画滚动的内容文字
            if (contentShowType == 1) {
                if (contentLines != null && contentRect != null) {
                    // 根据按键设置滚动速度
                    if (TextUtil.containsInt(GameCanvas.game.keyState, 6)
                            || TextUtil.containsInt(GameCanvas.game.keyState, 8)) {
                        // While keyState holds 6 or 8, the text scrolls 5 px faster per step.
                        extraSpeed = 5;
                    } else {
                        extraSpeed = 0;
                    }
                    // 剪切内容矩形区域
                    g.setClip(contentRect[0] - 5, contentRect[1], contentRect[2] + 10,
                            contentRect[3]);
                    // The clip is widened 5 px on each side of the rect horizontally. Lines are
                    // spaced lineHeight+2 apart, and a line is drawn only if its top lies within
                    // one line spacing of the rect's vertical bounds.
                    short accHeight = 0;
                    for (int i = 0; contentLines != null && i < contentLines.length; i++) {
                        // 只画显示区域内的行
                        if (accHeight + contentY > contentRect[1]
                                - (TextUtil.lineHeight + 2)
                                && accHeight + contentY < contentRect[1] + contentRect[3]
                                        + (TextUtil.lineHeight + 2)) {
                            // One content colour draws plain text. Two or more draw outlined text
                            // with the first two as fill and outline. An empty or missing list
                            // uses the default pair.
                            if (contentColor != null && contentColor.length != 0) {
                                if (contentColor.length == 1) {
                                    g.setColor(contentColor[0]);
                                    g.drawString(contentLines[i], GameCanvas.game.screenWidth
                                            >> 1, contentY
                                            + (TextUtil.lineHeight + 2) * i,
                                            Graphics.TOP | Graphics.HCENTER);
                                } else if (contentColor.length >= 2) {
                                    TextUtil.drawOutlinedText(g, contentLines[i],
                                            GameCanvas.game.screenWidth
                                                    >> 1,
                                            contentY + (TextUtil.lineHeight + 2) * i,
                                            contentColor[0],
                                            contentColor[1],
                                            Graphics.TOP | Graphics.HCENTER);
                                }
                            } else {
                                TextUtil.drawOutlinedText(g, contentLines[i],
                                        GameCanvas.game.screenWidth
                                                >> 1, contentY
                                        + (TextUtil.lineHeight + 2) * i,
                                        defaultTextColor, defaultStrokeColor,
                                        Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        accHeight += TextUtil.lineHeight + 2;
                    }
                    // 释放内容剪切
                    g.setClip(0, 0, GameCanvas.game.screenWidth, GameCanvas.game.screenHeight);
                    // 每两帧向上滚动一次
                    if (GameCanvas.game.frameCount % 2 == 0) {
                        // The text moves up by scrollSpeed+extraSpeed every second frame: 1 px
                        // normally, or 6 px while speeding up.
                        contentY = (short) (contentY - (scrollSpeed + extraSpeed));
                    }
                    // 文字已全部滚出顶部，提示继续
                    if (contentY < contentRect[1] - contentLines.length
                            * (TextUtil.lineHeight + 2)) {
                        // The text has fully left the top once the bottom of its last line is
                        // above the rect. With rect y 10, height 294, 20 lines and 18 px spacing,
                        // the text starts at 304 and must pass below -350, which is 655 px or 1310
                        // frames at the base speed. After that, the continue prompt replaces the
                        // skip hint.
                        TextUtil.drawOutlinedText(g, "按确定键继续", GameCanvas.game.getWidth() / 2,
                                GameCanvas.game.getHeight() - 2, 0xff4d00, 0xffffff,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        TextUtil.drawOutlinedText(g, "跳过", GameCanvas.game.getWidth() - 2,
                                GameCanvas.game.getHeight() - 2, 0xff4d00, 0xffffff,
                                Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
            } else {
                TextUtil.drawOutlinedText(g, "跳过", GameCanvas.game.getWidth() - 2, GameCanvas.game.getHeight()
                        - 2, 0xff4d00, 0xffffff, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        // 画暗角效果
        if (otherMoveType == 1) {
            // The vignette is drawn 5 px beyond each screen edge.
            SpiritEffect.drawGlow(g, -5, -5, GameCanvas.game.screenWidth + 10,
                    GameCanvas.game.screenHeight + 10, 40, 1, 2);

        } else if (otherMoveType == 2) {
            // 画飘落效果
            MenuScreen.drawFlyers(g, 0, 0, GameCanvas.game.screenWidth, GameCanvas.game.screenHeight);
        }
        // 画雨点下落动画
        if (rain != null) {
            // Rain exists only for effect type 3, but the type is checked again before drawing.
            if (otherMoveType == 3) {
                rain.draw(g);
            }
        }
    }

    // 按键响应
    public final void onKey(int keyCode) {
        // Keys are ignored while a text chapter has no lines.
        if (contentLines == null && contentShowType != 2) {
            return;
        }
        // 右软键跳过剧情
        if (contentShowType == 2) {
            // For content type 2, only the right soft key ends the chapter.
            if (keyCode != Canvas.FIRE && keyCode == KeyMap.SOFT_RIGHT_CODE) {
                finishChapter();
                return;
            }
        } else if (contentShowType == 1) {
            if (contentLines != null && contentRect != null) {
                if (keyCode == Canvas.FIRE) {
                    // 文字滚动结束后才能用确定键退出
                    if (contentY < contentRect[1] - contentLines.length * (TextUtil.lineHeight + 2)) {
                        // FIRE ends a scrolling-text chapter only after all text has scrolled out
                        // (the same test as the prompt in draw()). The right soft key ends it at
                        // any time.
                        finishChapter();
                    }
                } else if (keyCode == KeyMap.SOFT_RIGHT_CODE) {
                    finishChapter();
                }
            }
        } else if (keyCode == KeyMap.SOFT_RIGHT_CODE) {
            // Any other content type ends only on the right soft key.
            finishChapter();
        }
    }

    // 剧情结束
    private void finishChapter() {
        // A nextScene starting with 1, or no nextScene at all, runs the next scene and detaches
        // this story from the scene. A nextScene starting with 2 loads the save slot in its second
        // value instead, and other values do neither. Effects, flyers and the cache are reset in
        // every case.
        if (nextScene != null) {
            if (nextScene[0] == 1) {
                // 进入下一场景
                runNextScene();
                GameCanvas.game.scene.story = null;
            } else if (nextScene[0] == 2) {
                // 读取存档
                GameCanvas.game.scene.loadTeamSlot((byte) nextScene[1]);
            }
        } else {
            // 进入下一场景
            runNextScene();
            GameCanvas.game.scene.story = null;
        }

        // 重置状态
        SpiritEffect.reset();
        MenuScreen.clearFlyers();
        if (GameConfig.noCacheUsed) {
            // 清理资源缓存
            ResourceCache.clearAll();
        }
    }

    // 进入下一场景
    private void runNextScene() {
        // The scene change needs at least three values: the scene id in [1] and a byte argument in
        // [2]. skipTransition is set before changing the scene. The script is advanced with 0
        // whether or not the scene changed.
        if (nextScene != null && nextScene.length >= 3) {
            GameCanvas.game.scene.skipTransition = true;
            // 设置剧情标记
            GameCanvas.game.scene.changeScene(nextScene[1], (byte) nextScene[2]);
        }
        if (GameCanvas.game.scene.script != null) {
            GameCanvas.game.scene.script.advanceScript(0);
        }
    }
}
