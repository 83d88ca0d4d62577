/*
 * Runs the game's title flow as a byte state machine. start shows a loading splash. enter then
 * loads images, the intro movie, the story text and the music, and moves to the intro movie (state
 * 2) or straight to the main menu (state 3). paint advances timed changes and then drawMenu draws
 * whichever state is current. keyPressed reads the same state to move between the main menu, the
 * help and about pages (4 and 9), the volume screen (5), the scrolling story (7), its
 * press-any-key prompt (8), the save slot list (10) and the download list (12). start must run
 * before enter, because enter writes progress into the splash that start creates.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MenuScreen
{
	/**
	 * movie plays the opening animation; optionsMovie loops behind every panel screen once the
	 * menu is showing.
	 */
	private Sprite movie,optionsMovie;
    private Image backImage;
    /**
     * Current screen: 1 loading, 2 intro movie, 3 main menu, 4 help, 5 volume, 7 story scroll, 8
     * press-any-key, 9 about, 10 save slots, 12 download list.
     */
    private byte state;
	/**
	 * Shown in state 12. Entry i pairs with the application property "Tj"+(i+1)+"Url", so the
	 * first title reads Tj1Url.
	 */
	private String[] downloadTitles={
				"下载{ 剑侠奇缘-龙霸天下 }",
				"下载{ 圣斗士星矢 }",
				"下载{ 傲剑江湖 }",
				"下载{ 圣斗士紫龙 }",
				"下载{ 宠物之王 }",
			};
	/**
	 * Rebuilt each time the recommendation item is chosen, with the same length as downloadTitles.
	 * An entry is null when its property is absent.
	 */
	private String[] downloadUrls;
    
	/**
	 * Static because drawVolumeBar also draws it. drawVolumeBar reloads it itself when it is still
	 * null.
	 */
	static Image arrowImage; 
    private SplashScreen loadingScreen;
    /**
     * Index into menuItems. It stays set while a sub-screen is open, so drawMenuBackground can
     * pick the header icon for the item that opened it.
     */
    private byte selectedIndex;
    private String[] menuItems;
    private Image menuImage,titleImage;
    private String helpText,storyText,storyLines[],aboutText;
    /**
     * Index into GameData.chitNames and chitInfo while the save slot list (state 10) is shown.
     */
    private byte saveIndex;
    private FireEffect  fire;
    /**
     * scrollY is the baseline of the first story line. scrollLimit is minus the total text height,
     * so the scroll ends once every line has passed above the top edge.
     */
    private short scrollY,textX,scrollLimit;
    /**
     * Multiplier for the story scroll: scrollY drops by 3 times this value on each paint.
     */
    private byte scrollSpeed;
    /**
     * Centres the shared panel horizontally. It is computed once at construction from the canvas
     * size.
     */
    private short menuX = (short)((GameCanvas.game.getWidth()-GameScreen.panelWidth)>>1);
    private short menuY = (short)((GameCanvas.game.getHeight()-GameScreen.panelHeight)>>1);
    
    /**
     * Counts drawn frames between increases of titleSpeed; the speed grows by 5 every second
     * frame.
     */
    private byte titleCounter=2;
    private short titleSpeed=10;
    /**
     * The banner is drawn bottom-anchored at this Y. It starts 30 px below the screen and moves
     * further down while intro frames 60 to 71 play.
     */
    private int titleDrawY;
    private Image titleBanner;
    private ImageDrawer ripple;
    
	/**
	 * Shared by every caller of drawFlyers. Ten sprites are created on the first call and released
	 * by clearFlyers.
	 */
	private static Sprite[] flyers;
    private static byte speedLimitX=2,speedLimitY=3;
    private static byte[] flyerSpeedX,flyerSpeedY;
    /**
     * Built lazily in drawMenu for states 4 and 9. It is set to null on leaving, so the next page
     * is rebuilt with the right text.
     */
    private RichTextLayout textMenu;

    /**
     * Builds the label list that keyPressed and drawMenu compare against by text. For example,
     * with music allowed and no extra text there are six items; with music and an extra text
     * starting with the prefix there are eight.
     */
    public MenuScreen() {
        titleDrawY = GameCanvas.game.screenHeight+30;
        Vector vector = new Vector();
        vector.addElement("新游戏");
        vector.addElement("继续游戏");
        vector.addElement("游戏帮助");
        // The volume screen exists only when music is allowed. Without it every later item shifts
        // up by one index.
        if(GameConfig.allowMusic){
            vector.addElement("游戏设置");
        }
        vector.addElement("关于我们");
        vector.addElement("退出游戏");
        
        //追加列表
        if (SmsConfig.addMenuText != null && !SmsConfig.addMenuText.equals("")) {
            vector.addElement(SmsConfig.addMenuText);
            // Only an extra item starting with this prefix brings the download list along with it.
            if(SmsConfig.addMenuText.startsWith("QQ游戏中心")){
            	vector.addElement("精品推荐");
            }
        }
        this.menuItems = new String[vector.size()];
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = vector.elementAt(i).toString();
        }
    }

    /**
     * Setting state 1 makes drawMenu show the splash until enter switches to the movie or the
     * menu.
     */
    public final void start() {
        loadingScreen = new SplashScreen();
        state = 1;
        loadingScreen.start();
    }

    /**
     * Loads both texts at most once. The about text from SmsConfig takes priority over the file
     * section, while the help text always comes from the file.
     */
    private void loadAboutText() {
        if (this.helpText == null || this.aboutText == null) {
            String aboutFile = TextUtil.loadTextFile("/bin/about.txt");
            this.helpText = TextUtil.extractSection(aboutFile, "help:", "helpEnd");
            if(SmsConfig.aboutUs!=null){
            	this.aboutText = SmsConfig.aboutUs;
            }else{
            	this.aboutText = TextUtil.extractSection(aboutFile, "aboutUs:", "aboutUsEnd");
            }
        }
    }

    /**
     * While the story scrolls, holding key 6 or 8 gives speed 10 (30 px per paint) and otherwise
     * speed 2 (6 px per paint). This also overrides the speed of 1 that keyPressed sets when the
     * scroll starts.
     */
    private void updateScrollSpeed(){
    	if (this.state == 7) {
            if(TextUtil.containsInt(GameCanvas.game.keyState, 6) || TextUtil.containsInt(GameCanvas.game.keyState, 8)){
            	scrollSpeed = 10;
            }else{
            	scrollSpeed = 2;
            }
        }
    }
    
    protected final void keyPressed(int keyCode) {
        // The intro can only be skipped when its record store already exists, which means it has
        // been seen before, or in debug mode.
        if (state == 2) {
            if (keyCode == KeyMap.SOFT_LEFT_CODE || keyCode == Canvas.FIRE) {
                String[] storeNames = RecordStore.listRecordStores();
                boolean existsFlag = false;
                for (int i = 0; storeNames != null && i < storeNames.length; i++) {
                    if (storeNames[i].equals(GameData.movieName)) {
                        existsFlag = true;
                        break;
                    }
                }
                if(existsFlag || GameConfig.allowDebug){
                    //直接进入结尾帧
                    if (movie != null) {
                        // Jumps to the last frame of the current sequence and then switches to
                        // sequence 1 before showing the menu.
                        movie.setFrame(movie.getFrameCount(movie.getSequence())-1);
                    }
                    if (movie != null) {
                        movie.setSequence(1);
                    }
                    state = 3;
                    this.titleBanner=null;
                }
            }
        } else if (state == 3) {
            if (keyCode == KeyMap.SOFT_LEFT_CODE || keyCode == Canvas.FIRE) {
                if(menuItems[selectedIndex].equals("新游戏")){
                    // Both flags are set before the start check, so they stay set even when the
                    // check fails and control passes to canvas state 6.
                    Main.instance.newGameStarted = true;
                    //游戏开始时间
                    Main.instance.startTime = System.currentTimeMillis();
                    if(StartCheck.canStart()){
                        if(storyLines !=null){
                            scrollSpeed=1;
                            textX=10;
                            scrollY = GameCanvas.game.screenHeight;
                            // For example, 20 lines at 16 px gives -320. Starting at a screen
                            // height of 320 and moving 6 px per paint, the scroll ends after about
                            // 107 paints.
                            scrollLimit = (short)-(storyLines.length*TextUtil.font.getHeight());
                            state=7;
                        }else{
                            // With no story, the movie images are released and the game starts at
                            // once.
                            movie = null;
                            this.optionsMovie=null;
                            backImage = null;
                            //新游戏处理
                            if (Main.instance.newGameStarted) {
                                Main.instance.newGame();
                            }
                        }
                        // Frees the drifting sprites; drawFlyers recreates them on its next call.
                        clearFlyers();
                        return;
                    }
                    GameCanvas.state=6;
                    return;
                }else if(menuItems[selectedIndex].equals("继续游戏")){
                    if(StartCheck.canStart()){
                        // Loads slot information before state 10 draws it, so drawChitSlots has
                        // data to show.
                        state=10;GameData.loadChitData();return;
                    }
                    GameCanvas.state=6;return;
                }else if(menuItems[selectedIndex].equals("游戏帮助")){loadAboutText();state=4;return;
                }else if(menuItems[selectedIndex].equals("游戏设置")){state=5;return;
                }else if(menuItems[selectedIndex].equals("关于我们")){loadAboutText();state=9;return;
                }else if(menuItems[selectedIndex].equals("精品推荐")){
                    if(downloadTitles!=null){
                    	// Builds one URL per title from application properties, in the same order
                    	// as the titles.
                    	downloadUrls=new String[this.downloadTitles.length];
                    	for(byte i=0;i<downloadTitles.length;i++){
                    		downloadUrls[i]=Main.instance.getAppProperty("Tj"+(i+1)+"Url");
                    	}state=12;return;
                    }
                }else if(menuItems[selectedIndex].equals(SmsConfig.addMenuText)){
                    // Both branches end in openUrl, which always closes the app after the request.
                    if(SmsConfig.addMenuText.startsWith("QQ游戏中心")){
                        String url = Main.instance.getAppProperty("QQGameUrl");
                        openUrl(url);return;//退出游戏
                    }else{
                        openUrl(SmsConfig.addMenuLink);return;//退出游戏
                    }
                }else if(menuItems[selectedIndex].equals("退出游戏")){
                    try {
                        Main.instance.destroyApp(true);return;//退出游戏
                    } catch (MIDletStateChangeException e) {
                        e.printStackTrace();return;//退出游戏
                    }
                }
            }
            else if (keyCode == Canvas.LEFT || keyCode == Canvas.UP) {
                // Left and Up wrap from the first item to the last; Right and Down wrap from the
                // last item back to 0.
                if (selectedIndex > 0) {
                    --selectedIndex;return;
                }
                selectedIndex = (byte) (menuItems.length - 1);return;
            }
            else if (keyCode == Canvas.RIGHT || keyCode == Canvas.DOWN) {
                if (selectedIndex < menuItems.length - 1) {
                    ++selectedIndex;return;
                }
                selectedIndex = 0;return;
            }
        }else if (this.state == 10) {
			if(keyCode==KeyMap.SOFT_RIGHT_CODE){
	            state = 3; //返回主界面
				return;
	        } else if(keyCode==Canvas.UP){
				if(this.saveIndex>0){
					this.saveIndex--;
				}else{
					// Wraps to the last slot, matching the wrap rule of the main menu.
					this.saveIndex=(byte)(GameData.chitNames.length-1);
				}return;
			} else if(keyCode==Canvas.DOWN){
				if(this.saveIndex<GameData.chitNames.length-1){
					this.saveIndex++;
				}else{
					this.saveIndex=0;
				}return;
			} else if (keyCode==Canvas.FIRE || keyCode==KeyMap.SOFT_LEFT_CODE) {
			    // An empty slot only shows a message and leaves the screen open.
			    if (GameData.chitInfo[saveIndex] == null) {
			        GameCanvas.game.showMessage("没有存档数据", true);
			    } else {
			        Main.instance.startTime = System.currentTimeMillis();//游戏开始时间
			        this.movie = null;
			        this.backImage= null;
	                Main.instance.loadingSave = true;
			        //加载存档
	                Main.instance.saveSlot=saveIndex;
			        Main.instance.continueGame();
			        clearFlyers();
			    }return;
			}
		}else if (this.state == 4 || this.state == 9) {
            if(keyCode==KeyMap.SOFT_RIGHT_CODE){
                state = 3;
            	// Dropping the layout forces a rebuild, so switching between help and about never
            	// shows stale text.
            	textMenu = null;
                return;
            }else if(textMenu!=null){
            	textMenu.turnPage(keyCode);
            	return;
            }
        } else if (state == 5) {
            if (keyCode == KeyMap.SOFT_RIGHT_CODE) {
                state = 3;
                // Clearing the bar arrays makes the volume bars grow again from zero on the next
                // visit.
                barHeights=null;barTargets=null;
                return;
            } else {
                adjustVolume(keyCode);
            	return;
            }
        } else if (state == 8) {
            // Any key in the prompt state starts the game. newGameStarted was set when New Game
            // was chosen.
            movie=null; backImage = null;
            if (Main.instance.newGameStarted) {
                Main.instance.newGame();
            }
        }else if(state==12){//精品推荐
            if(keyCode==KeyMap.SOFT_LEFT_CODE || keyCode==Canvas.FIRE){
            	// The list highlight is stored in GameScreen.optionIndex, which is shared with
            	// other option menus. It is bounds-checked before indexing the URLs.
            	if(this.downloadUrls!=null && GameScreen.optionIndex<this.downloadUrls.length && GameScreen.optionIndex>=0){
            		openUrl(this.downloadUrls[GameScreen.optionIndex]);return;
            	}
            }else if(keyCode==KeyMap.SOFT_RIGHT_CODE){//返回
            	// Resets the shared option index so another list does not start on this list's
            	// highlight.
            	state=3;GameScreen.resetOptionState();
            }else if(keyCode==Canvas.UP){
            	if(downloadTitles!=null){
	            	if(GameScreen.optionIndex>0){
	            		GameScreen.optionIndex--;
	            	}else{
	            		GameScreen.optionIndex=(byte)(downloadTitles.length-1);
	            	}
            	}
            }else if(keyCode==Canvas.DOWN){
            	if(downloadTitles!=null){
	            	if(GameScreen.optionIndex<downloadTitles.length-1){
	            		GameScreen.optionIndex++;
	            	}else{
	            		GameScreen.optionIndex=0;
	            	}
            	}
            }
        }
    }

    public final void paint(Graphics gc) {
        //开场动画
        this.updateScrollSpeed();
        // Advances the intro by one frame per paint. On the last frame it moves to the menu
        // instead.
        if (this.state==2) {
            if (movie!=null) {
                if (movie.getFrame()<movie.getFrameCount(movie.getSequence())-1) {
                    movie.nextFrame(true);
                } else {
                    RecordStore rs=null;
                    try {
                        // Opening with create set to true leaves an empty store behind. The
                        // store's presence is what later lets keyPressed skip the intro. A missing
                        // store is ignored silently here.
                        rs = RecordStore.openRecordStore(GameData.movieName,true);
                        rs.closeRecordStore();
                    } catch (RecordStoreFullException e) {
                        e.printStackTrace();
                    } catch (RecordStoreNotFoundException e) {
                    } catch (RecordStoreException e) {
                        e.printStackTrace();
                    } 
                    this.state=3;
                    this.titleBanner=null;
                }
            }
        }else if (this.state==7) {
            // When scrollY reaches scrollLimit the story ends and the press-any-key prompt (state
            // 8) appears.
            this.scrollY -= 3*this.scrollSpeed;
            if (this.scrollY <= this.scrollLimit) {
                this.movie = null;
                this.state=8;
            }
        }
        
        drawMenu(gc, this);
    }

    /**
     * Loads every menu resource and raises the splash's target progress in steps of 10, 30, 50 and
     * 100 as it goes. It then chooses the first state and releases the splash.
     */
    public final void enter() {
        // When caching is off, the cache is cleared both before and after loading so earlier
        // screens' images do not stay in memory.
        if (GameConfig.noCacheUsed) {
            ResourceCache.clearAll();
        }
        GameData.startMusic=null;
        ShopScreen2.loadState();
        // The animated path loads the intro and options movies, reusing them if already loaded.
        // The plain path loads a static background image instead.
        if(GameConfig.useStart){
            this.loadingScreen.targetProgress = 10;
            if (this.titleBanner == null) {
                this.titleBanner = ResourceCache.createImage("/movie/haishui.jpg", 1);
            }
            if (this.ripple == null) {
                this.ripple = new ImageDrawer();
            }
            if (this.movie == null) {
                this.movie = new Sprite();
                this.movie.loadWithIndex("/movie/movie.av", "/movie/pics", 0);
                this.movie.setPosition(GameCanvas.game.screenWidth / 2,GameCanvas.game.screenHeight/2);
            }
            if(this.optionsMovie==null){
                this.optionsMovie = new Sprite();
                this.optionsMovie.loadWithIndex("/movie/xuanxiang.av", "/movie/pics", 0);
                this.optionsMovie.setPosition(GameCanvas.game.screenWidth / 2, GameCanvas.game.screenHeight / 2);
            }
            this.menuImage = ResourceCache.loadImageOwned("/movie/menu.png", 0);
            this.titleImage = ResourceCache.loadImageOwned("/sys/wenzi08.png", 0);
        }else{
            this.loadingScreen.targetProgress = 10;
            this.menuImage = ResourceCache.loadImageOwned("/movie/menu.png", 0);
            this.backImage= ResourceCache.loadImageOwned("/movie/menuBack.jpg", 0);        
        }
        //箭头
        arrowImage = ResourceCache.loadImageOwned("/sys/arrow05.png", 0);
        this.loadingScreen.targetProgress = 30;
        String storyFile = TextUtil.loadTextFile("/bin/story.txt");
        GameData.startMusic = TextUtil.getString(storyFile,"startMusic");
        this.storyText = TextUtil.extractSection(storyFile,"startStory:","startStoryEnd");
        // Wraps the story at 20 px in from each side. The raw text is dropped once the lines
        // exist.
        this.storyLines=TextUtil.wrapText(this.storyText, "\r\n", GameCanvas.game.screenWidth-40);
        this.storyText=null;
        
        this.loadingScreen.targetProgress = 50;
        //music
        if (GameData.startMusic != null && !GameData.startMusic.equals("")) {
            // The start music plays only when story.txt names one.
            Main.instance.playMusic(GameData.startMusic, -1, GameConfig.musicVolume);
        }

        this.fire = new FireEffect();
        this.fire.init();
        this.fire.setOrigin(0, GameCanvas.game.screenHeight);
        // One fire copy per 80 px of width, rounded up. For example, width 240 gives 3 copies and
        // width 176 gives 2 + 1 = 3.
        this.fire.setCopies(GameCanvas.game.screenWidth / 80 + (GameCanvas.game.screenWidth % 80 != 0 ? 1 : 0));
        this.loadingScreen.targetProgress = 100;
        if (GameConfig.noCacheUsed) {
            ResourceCache.clearAll();
        }
        // Only the animated path creates movie, so the plain path always opens straight on the
        // menu.
        if (movie != null) {
            this.state=2;//movie
        } else {
            this.state=3;//menu
        }
        this.loadingScreen = null;
    }
    
    /**
     * Draws the looping options movie and the panel, then a header icon for the selected item. It
     * returns the Y that GameScreen.drawBackground gives, so callers can lay out content below it.
     */
    private short drawMenuBackground(Graphics g){
        short drawY = 0;
        if(this.optionsMovie!=null){
            this.optionsMovie.paintBody(g);
            if (GameCanvas.game.frameCount % GameData.stepRate == 0) {
                this.optionsMovie.nextFrame(true);
            }
        }
        //背景
        drawY = GameScreen.drawBackground(g, this.menuX, this.menuY);
        //标题图标
        if(this.titleImage!=null && this.selectedIndex<=4){
            int frameIndex = -1;
            if(menuItems[selectedIndex].equals("继续游戏")){
                frameIndex=1;
            }else if(menuItems[selectedIndex].equals("游戏帮助")){
                frameIndex=3;
            }else if(menuItems[selectedIndex].equals("游戏设置")){
                frameIndex=2;
            }else if(menuItems[selectedIndex].equals("关于我们")){
                frameIndex=4;
            }
            TextUtil.drawImageRegion(g, this.titleImage, this.titleImage.getWidth(), this.titleImage.getHeight()/5, 
                                frameIndex, (GameCanvas.game.screenWidth>>1),this.menuY+13,
                                Graphics.HCENTER|Graphics.TOP,0);
        }
        return drawY;
    }
    
    /**
     * Clears to black, then draws one screen per state. Most branches return right after their own
     * drawing.
     */
    private void drawMenu(Graphics g, MenuScreen menuScreen) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.game.screenWidth, GameCanvas.game.screenHeight);
        if (menuScreen.state == 1) {
            SplashScreen loading = menuScreen.loadingScreen;
            if (loading != null) {
                loading.drawScreen(g);
            }
        } else if (menuScreen.state==2 || menuScreen.state==3) {
            if (movie != null) {
                if(this.titleBanner!=null && this.ripple!=null){
                    // Draws the banner through the ripple drawer while the intro or menu is
                    // showing.
                    ripple.drawRegion(g, this.titleBanner, false, 3, 1, 3, 0, 0, this.titleBanner.getWidth(), this.titleBanner.getHeight(), 
                             (GameCanvas.game.screenWidth/2),titleDrawY, Graphics.BOTTOM | Graphics.HCENTER);
                }
                // Over intro frames 60 to 71 the banner drops faster and faster. Starting at speed
                // 10, the steps go 10, 10, 15, 15, 20, 20, with small nudges on frames 64, 65, 67
                // and above 69.
                if (movie.getFrame() > 59 && movie.getFrame() < 72) {
                    if (titleCounter == 0) {
                        titleSpeed += 5;
                        titleCounter = 2;
                    }
                    titleCounter--;
                    titleDrawY += titleSpeed;
                    if (movie.getFrame() == 64) {
                        titleDrawY -= 10;
                    } else if (movie.getFrame() == 65) {
                        titleDrawY += 5;
                    } else if (movie.getFrame() == 67) {
                        titleDrawY += 5;
                    } else if (movie.getFrame() > 69) {
                        titleDrawY += 1;
                    }
                }
                g.setClip(0, 0, GameCanvas.game.screenWidth, GameCanvas.game.screenHeight);
                movie.paintBody(g);
            }
            if (menuScreen.state==3) {
                if(optionsMovie!=null){
                    // The intro is painted once more in this frame and then dropped, so the menu
                    // alone shows from the next frame on.
                    this.movie=null;
                    optionsMovie.paintBody(g);
                    if(GameCanvas.game.frameCount%GameData.stepRate==0){
                        optionsMovie.nextFrame(true);
                    }
                }
                if(this.backImage!=null){
                    g.drawImage(backImage, (GameCanvas.game.screenWidth>>1), 0, Graphics.TOP|Graphics.HCENTER);
                }
                fire.paint(g);
                
                //绘制文本选项
                
                short drawY;int itemWidth;
                // The selected label sits 63 px above the bottom edge. Only the selected label is
                // drawn, and the arrows show that more items can be scrolled to.
                drawY = (short)(GameCanvas.game.screenHeight-63);
                itemWidth  = TextUtil.font.stringWidth(menuScreen.menuItems[menuScreen.selectedIndex]);
                //menuImage
                if(menuScreen.menuImage !=  null){
                    // The menu image holds six rows. New Game, Continue and Help use their list
                    // index (0, 1, 2) as the row. Settings, About and Exit name rows 3, 4 and 5
                    // directly, because their list index moves when Settings is absent.
                    int menuImageFH=menuScreen.menuImage.getHeight()/6;
                    itemWidth  = menuScreen.menuImage.getWidth();
                    if(menuScreen.menuItems[menuScreen.selectedIndex].equals("新游戏") ||
                       menuScreen.menuItems[menuScreen.selectedIndex].equals("继续游戏") ||
                       menuScreen.menuItems[menuScreen.selectedIndex].equals("游戏帮助")){
                        TextUtil.drawImageRegion(g, menuScreen.menuImage,menuScreen.menuImage.getWidth(),
                                            menuImageFH,
                                            menuScreen.selectedIndex,
                                            GameCanvas.game.screenWidth/2, drawY, Graphics.TOP | 
                                            Graphics.HCENTER, 0);
                    }else if(menuScreen.menuItems[menuScreen.selectedIndex].equals("游戏设置")){
                        TextUtil.drawImageRegion(g, menuScreen.menuImage,menuScreen.menuImage.getWidth(),
                                            menuImageFH,
                                            3,
                                            GameCanvas.game.screenWidth/2, drawY, Graphics.TOP | 
                                            Graphics.HCENTER, 0);
                    }else if(menuScreen.menuItems[menuScreen.selectedIndex].equals("关于我们")){
                        TextUtil.drawImageRegion(g, menuScreen.menuImage,menuScreen.menuImage.getWidth(),
                                            menuImageFH,
                                            4,
                                            GameCanvas.game.screenWidth/2, drawY, Graphics.TOP | 
                                            Graphics.HCENTER, 0);
                    }else if(menuScreen.menuItems[menuScreen.selectedIndex].equals("退出游戏")){
                        TextUtil.drawImageRegion(g, menuScreen.menuImage,menuScreen.menuImage.getWidth(),
                                            menuImageFH,
                                            5,
                                            GameCanvas.game.screenWidth/2, drawY, Graphics.TOP | 
                                            Graphics.HCENTER, 0);
                    }else{
                        // Extra items have no image row, so they are drawn as outlined text and
                        // the arrows are spaced by the text width.
                        itemWidth  = TextUtil.font.stringWidth(menuScreen.menuItems[menuScreen.selectedIndex]);
                        TextUtil.drawOutlinedText(g, menuScreen.menuItems[menuScreen.selectedIndex], 
                                    GameCanvas.game.screenWidth/2,
                                    drawY,
                                    0xFFE951, 0, Graphics.TOP | Graphics.HCENTER);
                    }
                }else{
                    TextUtil.drawOutlinedText(g, menuScreen.menuItems[menuScreen.selectedIndex], 
                                GameCanvas.game.screenWidth/2,
                                drawY,
                                0xFFE951, 0, Graphics.TOP | Graphics.HCENTER);
                }
                // The arrow image holds a left half (frame 0) and a right half (frame 1). Each
                // half is placed 4 px beyond the label edge plus bounceOffset, so the pair moves
                // apart and together.
                TextUtil.drawImageRegion(g, arrowImage, (arrowImage.getWidth()/2), arrowImage.getHeight(), 0, GameCanvas.game.screenWidth/2-itemWidth/2-4-GameCanvas.game.bounceOffset, drawY+TextUtil.lineHeight/2,Graphics.RIGHT|Graphics.VCENTER, 0);
                TextUtil.drawImageRegion(g, arrowImage, (arrowImage.getWidth()/2), arrowImage.getHeight(), 1, GameCanvas.game.screenWidth/2+itemWidth/2+4+GameCanvas.game.bounceOffset, drawY+TextUtil.lineHeight/2,Graphics.LEFT|Graphics.VCENTER, 0);
                return;
            }
        }
        else if (menuScreen.state == 10) {
        	int y=menuScreen.drawMenuBackground(g);
        	int x=menuX+15;
        	// The slot list is inset 15 px past the panel edge on both sides, so its width is the
        	// screen width minus twice x.
        	y+=5; int w=GameCanvas.game.screenWidth-(x<<1);
        	GameData.drawChitSlots(g, saveIndex, x, y, w);
            UiRenderer.drawYesNoButtons(g, (byte)3, 
                    menuX+7, menuY+GameScreen.panelHeight-7, 
                    menuX+GameScreen.panelWidth-7, menuY+GameScreen.panelHeight-7);
            return;
        } else if (menuScreen.state == 4 || menuScreen.state == 9) {
        	int layoutTop=menuScreen.drawMenuBackground(g);
        	int x=menuX+15;
            int y=layoutTop+15;
            int w=GameCanvas.game.screenWidth-x*2;
            // The height stops one line above the panel bottom, leaving that line for the button
            // row.
            int h=menuY+GameScreen.panelHeight-y-TextUtil.lineHeight;
            // The layout is parsed and paginated only once; after that only page turns from
            // keyPressed change it.
            if(textMenu==null){
            	textMenu=new RichTextLayout();
            	textMenu.setPosition(x, y);
            	textMenu.setSize(w, h);
                if(menuScreen.state==4){
                	textMenu.parseText(helpText,"|",0x373737);
                }else{
                	textMenu.parseText(this.aboutText,"|",0x0000FF);
                }
                textMenu.computePages();
            }
            textMenu.paintPage(g, 0);
            UiRenderer.drawYesNoButtons(g, (byte)2, 
                  menuX+7, menuY+GameScreen.panelHeight-7, 
                menuX+GameScreen.panelWidth-7, menuY+GameScreen.panelHeight-7);
            return;
        } else if (menuScreen.state == 5) {
            menuScreen.drawMenuBackground(g);
            drawVolumeBar(g, GameConfig.musicVolume);
            UiRenderer.drawYesNoButtons(g, (byte)2, 
                    menuX+7, menuY+GameScreen.panelHeight-7, 
                    menuX+GameScreen.panelWidth-7, menuY+GameScreen.panelHeight-7);
            return;
        } else if (menuScreen.state == 7) {
            //动画阶段
        	menuScreen.updateScrollSpeed();
        	g.setColor(0xffffff);
            for(int i=0;storyLines !=null && i<storyLines.length;i++){
            	// Lines are bottom-anchored, one line height apart, below the scrolling baseline.
            	g.drawString(storyLines[i], textX , scrollY+(TextUtil.lineHeight)*i, 
                                             Graphics.LEFT | Graphics.BOTTOM);
            }
            return;
        } else if (menuScreen.state == 8) {
            TextUtil.drawOutlinedText(g, "按任意键开始", 
                    GameCanvas.game.screenWidth/2, GameCanvas.game.screenHeight-TextUtil.lineHeight, 
                    0xFFE951,0x212121, 
                    Graphics.BOTTOM|Graphics.HCENTER);
            return;
        }else if (menuScreen.state == 12) {
        	int layoutTop=menuScreen.drawMenuBackground(g);
        	int x=menuX+10;
        	int y=layoutTop+10;
        	UiRenderer.drawYesNoButtons(g, (byte)3, 
                    x+7, y+GameScreen.panelHeight-7, 
                    x+GameScreen.panelWidth-7, y+GameScreen.panelHeight-7);
        	if(downloadTitles!=null){
            	int w=GameCanvas.game.screenWidth-x*2;
            	int h=menuY+GameScreen.panelHeight-y;
            	// The list fills the panel. The fee notice then scrolls in a strip from the list
            	// bottom down to 5 px above the screen edge.
            	GameScreen.drawOptionMenuFull(g, downloadTitles, x, y, w, h, 
        				w-10, 8, 32, Graphics.TOP | Graphics.LEFT, false,true);
            	x = 23;
            	y += h; 
            	w=GameCanvas.game.screenWidth-(x<<1);
            	h=GameCanvas.game.screenHeight-y-5;
            	String msg="温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！";
            	UiRenderer.drawScrollingTextSimple(g, msg, x, y, w, h, 8, 1, 0x373737);
        	}
        }
    }
    
    // x and y are not used; flyers are placed from the origin
    public static void drawFlyers(Graphics g,int x,int y,int width,int height){
    	// The first call only creates the sprites and draws nothing. width and height serve as
    	// modulus bounds, so both must be non-zero. Start positions fall within 1..width and
    	// 1..height.
    	if(flyers==null){
    		flyers=new Sprite[10];
    		flyerSpeedX=new byte[10];
    		flyerSpeedY=new byte[10];
    		for(int i=0;i<flyers.length;i++){
    			flyers[i]=new Sprite();
    			//piaohua
	    		flyers[i].load("/movie/piaohua.av", 1);
	    		byte sequence=(byte)Math.abs(GameCanvas.random.nextInt()%flyers[i].getSequenceCount());
	    		flyers[i].setSequence(sequence);
	    		flyers[i].positionX=(short)(width-Math.abs(GameCanvas.random.nextInt()%width));
	    		flyers[i].positionY=(short)(height-Math.abs(GameCanvas.random.nextInt()%height));
	    		flyerSpeedX[i]=(byte)UiRenderer.randomInt(-speedLimitX, speedLimitX);
	    		flyerSpeedY[i]=(byte)UiRenderer.randomInt(1, speedLimitY);
    		}
    	}else{
	    	for(int i=0;i<flyers.length;i++){
	    		flyers[i].paintBody(g);
	    		// Sprite frames advance every third frame, while position changes every frame.
	    		if(GameCanvas.game.frameCount%3==0){
	    			flyers[i].nextFrame(true);
	    		}
	    		flyers[i].positionX +=flyerSpeedX[i];
	    		flyers[i].positionY +=flyerSpeedY[i];
	    		// A sprite that leaves the area by more than 10 px respawns at a random X and at a
	    		// Y from -10 to -1, just above the top, with new speeds.
	    		if(flyers[i].positionX<-10 || flyers[i].positionX>(width+10) || flyers[i].positionY>(height+10)){
	    			flyers[i].positionX=(short)(width-Math.abs(GameCanvas.random.nextInt()%width));
	    			flyers[i].positionY=(short)(Math.abs(GameCanvas.random.nextInt()%10)-10);
	    			flyerSpeedX[i]=(byte)UiRenderer.randomInt(-speedLimitX, speedLimitX);
	    			flyerSpeedY[i]=(byte)UiRenderer.randomInt(1, speedLimitY);
	    		}
	    	}
    	}
    }
    
    /**
     * Releases the sprites and both speed arrays, so the next drawFlyers call builds a fresh set.
     */
    public static void clearFlyers(){
    	flyers=null;
    	flyerSpeedX=flyerSpeedY=null;
    }
    
    //volume
    static short[] barHeights;
	static short[] barTargets;

	/**
	 * Draws a 20-column by 15-row grid of 5 by 2 px cells spaced 7 px apart horizontally and 4 px
	 * apart vertically. One blue bar is drawn for every 5 volume points, followed by the volume
	 * text and two arrows below. When music is off, the stored volume is forced to 0 first.
	 */
	public static void drawVolumeBar(Graphics g, int volume) {
	    if(!GameConfig.playMusic){
	        volume=GameConfig.musicVolume=0;
	    }
		// 柱状线源数量-间距
		byte gap=7,originCount=20;
		byte heightRange=15;
		// 源位置
		final int initX = (GameCanvas.game.screenWidth - originCount * gap) / 2;
		final int initY = (GameCanvas.game.screenHeight - 60) / 2-10;

		
		/*---------------- BEGIN draw volume background ----------------*/
		
		g.setColor(0xD4B8AF);
		int x = initX;
		int y = initY;
		for (int i = 0; i < heightRange; i++) {
			for (int j = 0; j < originCount; j++) {
				g.fillRect(x + j * gap, y + i * 4, 5, 2);
			}
		}

		/*---------------- OK draw volume background ----------------*/
		
		int barCount = volume / (100 / originCount);
		if(barHeights!=null && barTargets!=null){
			// Shrinking keeps the first barCount bars and their heights, and a count of 0 drops
			// both arrays. Growing appends bars that start at height 0 with random targets from 0
			// to 59.
			if(barCount < barHeights.length && barCount < barTargets.length){
				if(barCount==0){
					barHeights=null;
					barTargets=null;
				}else{
					short[] shorter=new short[barCount];
					System.arraycopy(barHeights, 0, shorter, 0, barCount);
					barHeights=shorter;
					shorter=new short[barCount];
					System.arraycopy(barTargets, 0, shorter, 0, barCount);
					barTargets=shorter;
				}
			}else{
				
				int count=barCount;if(barTargets!=null){
					count-=barTargets.length;
				}
				for(int i=0; i<count; i++){
					barHeights=TextUtil.appendShort(barHeights, 0);
					barTargets=TextUtil.appendShort(barTargets, Math.abs(GameCanvas.random.nextInt())%60);
				}
			}
		}else{
			int count=barCount;
			for(int i=0; i<count; i++){
				barHeights=TextUtil.appendShort(barHeights, 0);
				barTargets=TextUtil.appendShort(barTargets, Math.abs(GameCanvas.random.nextInt())%60);
			}
		}
		
		for (int i = 0; barHeights!=null && barTargets!=null && i < barHeights.length && i < barTargets.length ; i++) {
			// A bar rises 4 px per frame and falls 1 px per frame. Each time it reaches its target
			// it gets a new random target, so the bars keep moving.
			if (barHeights[i] < barTargets[i]) {
				barHeights[i] += 4;
				if (barHeights[i] >= barTargets[i]) {
					barHeights[i] = barTargets[i];
					barTargets[i] = (short) (Math.abs(GameCanvas.random.nextInt()) % 60);
				}
			} else {
				--barHeights[i];
				if (barHeights[i] <= barTargets[i]) {
					barHeights[i] = barTargets[i];
					barTargets[i] = (short) (Math.abs(GameCanvas.random.nextInt()) % 60);
				}
			}
			// Bars grow upward from initY + 58, which lines up with the bottom row of the grid,
			// whose rows span 60 px.
			int barTop = initY + originCount * 3 - 2 - barHeights[i];
			g.setColor(0x476BCF);
			g.fillRect(initX + i * gap, barTop, 5, barHeights[i]);
		}
		
		/*---------------- BEGIN volume numbers ----------------*/
        g.setColor(0);
        String volumeText="音量："+volume;
        y=initY+originCount*3+10;
        g.drawString(volumeText, GameCanvas.game.screenWidth/2, y,Graphics.HCENTER|Graphics.TOP);
        int w=TextUtil.font.stringWidth(volumeText);
        if(arrowImage!=null){
            //左边箭头
            TextUtil.drawImageRegion(g, arrowImage, arrowImage.getWidth()/2,arrowImage.getHeight(),
                    0, GameCanvas.game.screenWidth/2-w/2-10-GameCanvas.game.bounceOffset, y, Graphics.TOP|Graphics.RIGHT, 0);
            //右边箭头
            TextUtil.drawImageRegion(g, arrowImage, arrowImage.getWidth()/2,arrowImage.getHeight(),
                    1, GameCanvas.game.screenWidth/2+w/2+10+GameCanvas.game.bounceOffset, y, Graphics.TOP|Graphics.LEFT, 0);
        }else{
            // Loads the arrows on first use here, so they appear on the next frame.
            arrowImage=ResourceCache.loadImageOwned("/sys/arrow05.png", 1);
        }
        /*---------------- OK volume numbers ----------------*/
	}

	/**
	 * Changes the volume in steps of 5 within 0..100. For example, pressing Left at 5 reaches 0,
	 * which stops the music and marks it off. Pressing Right from off turns the start music on
	 * again at 5; otherwise only the player volume changes.
	 */
	public static void adjustVolume(int keyCode) {
		if(keyCode==Canvas.LEFT){
	        GameConfig.musicVolume-=5;
			if(GameConfig.musicVolume<0)
			    GameConfig.musicVolume=0;
			if(GameConfig.musicVolume==0){
			    GameConfig.playMusic=false;
			    Main.instance.stopMusic();
			}else{
			    if(Main.musicPlayer!=null){
					Main.musicPlayer.setVolume(GameConfig.musicVolume);
		        }
			}
		}else if(keyCode==Canvas.RIGHT){
			GameConfig.musicVolume+=5;
			if(GameConfig.musicVolume>100)
			    GameConfig.musicVolume=100;
			if(GameConfig.musicVolume>0){
			    if(!GameConfig.playMusic){
			        GameConfig.playMusic=true;
			        Main.instance.playMusic(GameData.startMusic,-1,GameConfig.musicVolume);
			    }else{
			        if(Main.musicPlayer!=null){
                        Main.musicPlayer.setVolume(GameConfig.musicVolume);
                    }
			    }            
			}
		}
	}
	
	/**
	 * Stops the game thread and detaches the menu before making the platform request. It then
	 * always destroys the app, whether the URL was null or the request threw an exception.
	 */
	private static void openUrl(String url){
		Main.instance.stopThread();
        Main.instance.canvas.menu = null;
        try {
            if(url!=null){
                Main.instance.platformRequest(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Main.instance.destroyApp(true);//退出游戏
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
	}
}
