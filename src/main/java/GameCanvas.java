/*
 * Runs the game loop on its own thread. The platform's key callbacks queue game keys under
 * keyLock. Each tick drains that queue, advances frameCount and the bounce offset, expires timed
 * notices, and updates the scene while state is 5. The static state chooses which screen gets keys
 * and paint, but a notice waiting for a key or an open dialog takes keys first. Other classes
 * reach the canvas through the static game field set by the constructor. init starts the loop, and
 * release ends it after the pass in progress.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * This field is set by the constructor, so it holds the most recently created canvas.
	 */
	static GameCanvas game;

	// 0 blank, 1 sound prompt, 2 logos, 3 title menu, 5 game, 6 start refused, 7 paused
	static int state;
	static int lastState;
	static Random random = new Random();

	short screenWidth;
	short screenHeight;
	int frameCount;
	byte bounceOffset;
	// game keys held down now
	int[] keyState;
	boolean dialogOpen;
	DialogBox activeDialog;
	// a blocking notice is on screen
	boolean paused;
	boolean suspended;
	byte screenMode;
	int cancelButtonX;
	int cancelButtonY;

	IntroSlides intro;
	MenuScreen menu;
	GameSaver scene;
	// the world's loading screen, painted instead of the world while set
	SplashScreen splash;

	private Thread loopThread;
	private int[] pendingKeys;
	private final Object keyLock = new Object();
	private String[] noticeLines;
	private int noticeY;
	private int noticeEnd;
	private boolean noticeStays;

	public GameCanvas() {
		game = this;
		this.setFullScreenMode(true);
		this.screenWidth = (short) this.getWidth();
		this.screenHeight = (short) this.getHeight();
		this.cancelButtonX = this.screenWidth;
		this.cancelButtonY = this.screenHeight;
	}

	public final void init() {
		this.loopThread = new Thread(this);
		this.loopThread.start();
	}

	public final void release() {
		this.loopThread = null;
	}

	public final void resume() {
		this.keyState = null;
		synchronized (this.keyLock) {
			this.pendingKeys = null;
		}
		if (this.loopThread == null) {
			this.init();
		}
	}

	public final void run() {
		Thread current = Thread.currentThread();
		// The loop ends once loopThread no longer points at this thread, which happens when
		// release nulls it or init starts a new one.
		while (this.loopThread == current) {
			long start = System.currentTimeMillis();
			if (!this.suspended) {
				this.tick();
				this.repaint();
				this.serviceRepaints();
			}
			long used = System.currentTimeMillis() - start;
			try {
				// Each pass aims at 70 ms. For example, a pass that used 30 ms sleeps 40 ms, and
				// an overrun still sleeps 5 ms.
				Thread.sleep(used < 70L ? 70L - used : 5L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void tick() {
		this.frameCount++;
		// phase cycles 0–5, changing every second frame, and folding it at 3 gives 0,1,2,3,2,1.
		int phase = (this.frameCount >> 1) % 6;
		this.bounceOffset = (byte) (phase <= 3 ? phase : 6 - phase);
		int[] keys;
		// The queue is swapped out under the lock, so keys pressed during dispatch wait for the
		// next tick instead of being lost.
		synchronized (this.keyLock) {
			keys = this.pendingKeys;
			this.pendingKeys = null;
		}
		for (int i = 0; keys != null && i < keys.length; i++) {
			this.dispatchKey(keys[i]);
		}
		// A timed notice lasts 28 frames, about 2 s at 70 ms per pass. A notice that waits for a
		// key is cleared only in dispatchKey.
		if (this.noticeLines != null && !this.noticeStays && this.frameCount > this.noticeEnd) {
			this.noticeLines = null;
			this.paused = false;
		}
		if (state == 5 && this.scene != null && this.splash == null) {
			this.scene.update();
		}
	}

	private void dispatchKey(int key) {
		// A notice that waits for a key swallows that key. Timed notices let keys through.
		if (this.noticeLines != null && this.noticeStays) {
			this.noticeLines = null;
			this.paused = false;
			return;
		}
		// An open dialog gets every key in the menu and game states before their own screens do.
		if ((state == 3 || state == 5) && this.dialogOpen && this.activeDialog != null) {
			this.activeDialog.handleKey(key);
			return;
		}
		if (state == 1) {
			// On the sound prompt, only the left soft key or FIRE (music on) and the right soft
			// key (music off) leave the prompt.
			if (key == KeyMap.SOFT_LEFT_CODE || key == Canvas.FIRE) {
				GameConfig.playMusic = true;
			} else if (key == KeyMap.SOFT_RIGHT_CODE) {
				GameConfig.playMusic = false;
			} else {
				return;
			}
			Main.instance.showMenu();
		} else if (state == 3) {
			if (this.menu != null) {
				this.menu.keyPressed(key);
			}
		} else if (state == 5) {
			if (this.scene != null && this.splash == null) {
				this.scene.keyPressed(key);
			}
		} else if (state == 6) {
			// Any key on the refusal screen returns to the title-menu state.
			state = 3;
		} else if (state == 7) {
			// Unpausing restores the state saved in lastState and restarts the current track.
			state = lastState;
			Main.instance.playMusic(Main.currentMusic, Main.musicLoops, GameConfig.musicVolume);
		}
	}

	protected final void keyPressed(int keyCode) {
		int key = KeyMap.toGameKey(keyCode);
		// keyState lists each held key once, while pendingKeys keeps every press in order, repeats
		// included.
		if (!TextUtil.containsInt(this.keyState, key)) {
			this.keyState = TextUtil.appendInt(this.keyState, key);
		}
		synchronized (this.keyLock) {
			this.pendingKeys = TextUtil.appendInt(this.pendingKeys, key);
		}
	}

	protected final void keyReleased(int keyCode) {
		this.keyState = TextUtil.removeInt(this.keyState, KeyMap.toGameKey(keyCode));
	}

	protected final void paint(Graphics g) {
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		// splash is read once into a local, so the check and the draw use the same object even if
		// the loop thread changes the field.
		SplashScreen splash = this.splash;
		if (state == 2 && this.intro != null) {
			this.intro.draw(g);
		} else if (state == 3 && this.menu != null) {
			this.menu.paint(g);
		} else if (state == 5 && splash != null) {
			splash.drawScreen(g);
		} else if (state == 5 && this.scene != null) {
			this.scene.paint(g);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, this.screenWidth, this.screenHeight);
			if (state == 1) {
				this.drawCentered(g, "是否开启音乐？");
				UiRenderer.drawYesNoButtons(g, (byte) 3, 7, this.screenHeight - 7, this.screenWidth - 7, this.screenHeight - 7);
			} else if (state == 6) {
				this.drawCentered(g, "检测到非法修改的版本，无法开始游戏");
			} else if (state == 7) {
				this.drawCentered(g, "游戏暂停，按任意键继续");
			}
		}
		// Notices and dialogs are drawn over the menu or the game only, under a reset full-screen
		// clip.
		if (state == 3 || state == 5) {
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			String[] lines = this.noticeLines;
			if (lines != null) {
				this.drawNotice(g, lines);
			}
			DialogBox dialog = this.activeDialog;
			if (this.dialogOpen && dialog != null) {
				dialog.render(g);
			}
		}
	}

	private void drawCentered(Graphics g, String text) {
		String[] lines = TextUtil.wrapText(text, this.screenWidth - 20);
		int y = (this.screenHeight - lines.length * TextUtil.lineHeight) / 2;
		for (int i = 0; i < lines.length; i++) {
			TextUtil.drawOutlinedText(g, lines[i], this.screenWidth / 2, y + i * TextUtil.lineHeight, 0xFFE951, 0x212121, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void drawNotice(Graphics g, String[] lines) {
		int h = lines.length * TextUtil.lineHeight + 8;
		int y = this.noticeY - h / 2;
		g.setColor(0x212121);
		g.fillRect(10, y, this.screenWidth - 20, h);
		g.setColor(0xD4B8AF);
		g.drawRect(10, y, this.screenWidth - 21, h - 1);
		for (int i = 0; i < lines.length; i++) {
			TextUtil.drawOutlinedText(g, lines[i], this.screenWidth / 2, y + 4 + i * TextUtil.lineHeight, 0xFFE951, 0, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// the modal box: type 0 "确定键继续", 1 yes/no, 3 paper frame; action is handled by DialogBox when it closes
	public final void showDialog(String text, byte type, int action) {
		DialogBox box = new DialogBox();
		// The box is centred at half the screen height. For example, on 240×320 it is 200×160 at
		// (20,80).
		box.setOrigin(20, this.screenHeight / 4);
		box.setSize(this.screenWidth - 40, this.screenHeight / 2);
		box.show(text, type);
		box.pendingAction = (byte) action;
		this.activeDialog = box;
		this.dialogOpen = true;
	}

	// the timed notice; block holds the map (paused) while it shows
	public final void showMessage(String text, boolean block) {
		this.showMessage(text, block, false, this.screenHeight / 2);
	}

	// stays: the notice waits for a key instead of its time
	public final void showMessage(String text, boolean block, boolean stays, int y) {
		this.noticeLines = TextUtil.wrapText(text, this.screenWidth - 30);
		this.noticeY = y;
		this.noticeStays = stays;
		// The timeout counts from the current frame, so a new message restarts the 28 frames.
		this.noticeEnd = this.frameCount + 28;
		this.paused = block;
	}
}
