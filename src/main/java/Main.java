/*
 * Acts as the MIDlet entry point and switches the game between screens by setting GameCanvas.state
 * and building the matching screen object on the shared canvas. The constructor opens the resource
 * index, loads game and SMS configuration, applies application properties, then picks the first
 * screen before making the canvas current. showMenu, newGame and continueGame release the previous
 * screen, clear the resource cache when noCacheUsed is set, and hold state 0 while the next screen
 * is built. The lifecycle methods suspend and resume the canvas, and the music methods keep one
 * MidiPlayer in the static musicPlayer.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Main extends MIDlet {

	long startTime;
	long pauseTime;
	private static Display display;

	GameCanvas canvas;

	static Main instance;

	boolean newGameStarted;

	boolean loadingSave;

	byte saveSlot;

	static MidiPlayer musicPlayer;

	static String currentMusic;

	static int musicLoops = -1;

	static boolean paused = false;

	public Main() {
		instance = this;

		display = Display.getDisplay(this);

		canvas = new GameCanvas();

		ResourcePack.setCacheEnabled(true);

		ResourcePack.openIndex("/00");

		GameConfig.loadConfig();

		// Reads rmsCount, so it has to follow GameConfig.loadConfig.
		GameData.initChitNames(GameConfig.rmsCount);

		// Forcing noCacheUsed makes every later screen change below clear the resource cache.
		if (GameConfig.unloadBeforeBattle) {
			GameConfig.noCacheUsed = true;
		}

		SmsConfig.loadConfig();
		String cid = this.getAppProperty("cid");
		String sid = this.getAppProperty("sid");
		// cid is applied only when it is exactly two characters; without sid the sub-channels come
		// from SmsConfig.loadSubChannels.
		if (cid != null && cid.length() == 2) {
			SmsConfig.channelId = cid;
		}

		if (sid != null) {
			SmsConfig.subChannels = sid;
		} else {
			SmsConfig.loadSubChannels();
		}

		String copyRight;
		// Changed only when the property exists: "1" turns it on and any other value turns it off.
		if ((copyRight = instance.getAppProperty("needCopyRight")) != null) {
			if (copyRight.equals("1")) {
				GameConfig.needCopyRight = true;
			} else {
				GameConfig.needCopyRight = false;
			}
		}

		String nus;
		if ((nus = instance.getAppProperty("nus")) != null) {
			// Only "0" has an effect; any other value keeps the configured useShadow.
			if (nus.equals("0")) {
				GameConfig.useShadow = false;
			}
		}

		// A zero or negative entry keeps the canvas's own size; the array is then nulled so the
		// override applies once.
		if (GameConfig.screenSize != null) {
			if (GameConfig.screenSize[0] > 0) {
				canvas.screenWidth = GameConfig.screenSize[0];
			}

			if (GameConfig.screenSize[1] > 0) {
				canvas.screenHeight = GameConfig.screenSize[1];
			}

			GameConfig.screenSize = null;
		}

		this.showLogo();
		canvas.init();
		display.setCurrent(canvas);
		if (GameConfig.model != null) {
			// Model K1 raises TextUtil.lineHeight by 2.
			if (GameConfig.model.equals("K1")) {
				TextUtil.lineHeight += 2;
			}
		}

	}

	public final void showSoundSet() {
		GameCanvas.state = 1;
	}

	/**
	 * Tries intro slides first if either config lists logos, then the sound setup state if music
	 * is allowed, then the menu, the same fallback IntroSlides uses after its last slide.
	 */
	public final void showLogo() {
		if (SmsConfig.logos != null || GameConfig.logo != null) {
			canvas.intro = new IntroSlides();
			GameCanvas.state = 2;
		} else if (GameConfig.allowMusic) {
			GameCanvas.state = 1;
		} else {
			instance.showMenu();
		}
	}

	/**
	 * State 3 is set only after menu.start returns, so the menu is not in use before it is built.
	 */
	public final void showMenu() {
		GameCanvas.state = 0;
		canvas.scene = null;
		canvas.intro = null;
		if (GameConfig.noCacheUsed) {
			ResourceCache.clearAll();
		}

		// With moreSleep, a collection and a 200 ms pause run before the menu allocates its
		// resources.
		if (GameConfig.moreSleep) {
			try {
				System.gc();
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		canvas.menu = new MenuScreen();
		canvas.menu.start();
		GameCanvas.state = 3;
	}

	/**
	 * The GameSaver scene and role tables are created only when no scene exists yet; later games
	 * reuse the scene. newGameStarted is set here and never by continueGame.
	 */
	public final void newGame() {
		canvas.menu = null;
		GameCanvas.state = 0;
		this.stopMusic();
		if (GameConfig.noCacheUsed) {
			ResourceCache.clearAll();
		}

		GameData.loadChitData();
		if (GameCanvas.game.scene == null) {
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			GameCanvas.game.scene = new GameSaver();
			GameData.loadRoleTables();
		}

		this.newGameStarted = true;
		canvas.scene.start();
		GameCanvas.state = 5;
	}

	/**
	 * Same steps as newGame except that chit data is not reloaded and newGameStarted is left as it
	 * was.
	 */
	public final void continueGame() {
		GameCanvas.state = 0;
		this.stopMusic();
		canvas.menu = null;
		if (GameConfig.noCacheUsed) {
			ResourceCache.clearAll();
		}

		if (GameCanvas.game.scene == null) {
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			GameCanvas.game.scene = new GameSaver();
			GameData.loadRoleTables();
		}

		canvas.scene.start();
		GameCanvas.state = 5;
	}

	/**
	 * Runs on first start and on every resume; only after a pause does it resume the game and set
	 * state 7.
	 */
	protected final void startApp() {
		if (canvas != null) {
			display.setCurrent(canvas);
			if (paused) {
				paused = false;
				GameCanvas.game.resume();
				GameCanvas.state = 7;
			}

			GameCanvas.game.splash = null;
			canvas.suspended = false;
		}

	}

	/**
	 * The paused flag makes repeated calls harmless: lastState is saved and music stopped once per
	 * pause, and state 7 is never saved as lastState.
	 */
	protected final void pauseApp() {
		if (canvas != null) {
			if (!paused) {
				paused = true;
				if (GameCanvas.state != 7) {
					GameCanvas.lastState = GameCanvas.state;
				}

				this.stopMusic();
			}

			canvas.suspended = true;
		}
	}

	/**
	 * Releases the canvas and waits 200 ms before notifyDestroyed, whatever unconditional is.
	 */
	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if (canvas != null) {
			canvas.release();

			try {
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		this.notifyDestroyed();
	}

	/**
	 * Does nothing unless playMusic is on and name is non-empty. An existing player is stopped and
	 * released, then reused. Example: name "a.mid" with loops 3 loads /music/a.mid and stores 3 in
	 * musicLoops; volume is kept in GameConfig.musicVolume as a byte.
	 */
	public final void playMusic(String name, int loops, int volume) {
		if (GameConfig.playMusic && (name != null) && (!name.equals(""))) {
			currentMusic = name;
			String path = new StringBuffer().append("/music/").append(name).toString();

			if (musicPlayer == null) {
				musicPlayer = new MidiPlayer();
			} else {
				musicPlayer.stop();
				musicPlayer.release();
			}

			musicPlayer.load(path);
			musicPlayer.setLoopCount(loops);
			musicPlayer.setVolume(volume);
			musicPlayer.play();
			musicLoops = loops;
			GameConfig.musicVolume = (byte) volume;
		}

	}

	/**
	 * After this, playMusic() has nothing to resume and the next playMusic(name, ...) creates a
	 * new player.
	 */
	public final void stopMusic() {
		if (musicPlayer != null) {
			musicPlayer.stop();
			musicPlayer.release();
			musicPlayer = null;
		}

	}

	public final void playMusic() {
		if (musicPlayer != null) {
			musicPlayer.play();
		}

	}

	/**
	 * Stops without releasing, so playMusic() can start the same loaded track again.
	 */
	public final void pauseMusic() {
		if (musicPlayer != null) {
			musicPlayer.stop();
		}

	}

	/**
	 * Releases the canvas like destroyApp but waits two seconds and does not end the MIDlet.
	 */
	public final void stopThread() {
		if (canvas != null) {
			canvas.release();

			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}
}
