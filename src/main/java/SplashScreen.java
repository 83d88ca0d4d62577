/*
 * Shows a loading screen while a background thread prepares the next screen. start runs run on a
 * new thread, which enters the menu, resets the battle or loads the scene, then zeroes both
 * progress values, rewinds the loading animation and drops the tip text. drawScreen, called each
 * frame, picks a random tip when none is held, fills the screen, draws the tip and animation, and
 * eases displayedProgress toward targetProgress, which is package-visible for loading code to
 * raise.
 */
import javax.microedition.lcdui.Graphics;

final class SplashScreen implements Runnable
{
  private Thread loaderThread;
  byte targetProgress;
  private byte displayedProgress;
  private String[] messageLines;
  private Sprite loadingAnimation;

  public SplashScreen()
  {
    if (GameConfig.noCacheUsed)
    {
      ResourceCache.clearAll();
    }
    if (this.loadingAnimation == null)
    {
      this.loadingAnimation = new Sprite();
      this.loadingAnimation.loadWithIndex("/av/loading.av", "/av/pics", 0);
      int x = GameCanvas.game.getWidth() >> 1;
      // Centred horizontally, 36 pixels above the bottom edge.
      int y = GameCanvas.game.getHeight() - 25 - 11;
      this.loadingAnimation.setPosition(x, y);
    }
    if (GameConfig.noCacheUsed)
    {
      ResourceCache.clearAll();
    }
  }

  public final void start()
  {
    this.loaderThread = new Thread(this);
    this.loaderThread.start();
  }

  public final void run()
  {
    // Only one branch runs: a menu wins over a scene, and a scene with a battle is reset instead
    // of loaded.
    if (GameCanvas.game.menu != null) {
      GameCanvas.game.menu.enter();
    } else if ((GameCanvas.game.scene != null) && (GameCanvas.game.scene.battle != null))
      GameCanvas.game.scene.battle.reset();
    else if (GameCanvas.game.scene != null) {
      GameCanvas.game.scene.load();
    }

    // These resets follow the load, so the next splash starts from zero progress and picks a fresh
    // tip.
    this.displayedProgress = 0;
    this.targetProgress = this.displayedProgress;

    this.loadingAnimation.setFrame(0);
    this.messageLines = null;
  }

  public final void drawScreen(Graphics g)
  {
    if ((GameData.tipTexts != null) && (this.messageLines == null))
    {
      int nTipText = Math.abs(GameCanvas.random.nextInt()) % GameData.tipTexts.length;

      // Wrapped to the screen width less 20, the tip stays until run clears it, so one tip lasts a
      // whole load.
      this.messageLines = TextUtil.wrapText(GameData.tipTexts[nTipText], GameCanvas.game.screenWidth - 20);
    }
    g.setColor(0);
    g.fillRect(0, 0, GameCanvas.game.screenWidth, GameCanvas.game.screenHeight);
    // Example: target 10 from 0 climbs 3, 6, 9, 12 on every second frame, then snaps back to 10.
    if (this.displayedProgress < this.targetProgress)
    {
      if (GameCanvas.game.frameCount % 2 == 0)
        this.displayedProgress = (byte)(this.displayedProgress + 3);
    }
    else
      this.displayedProgress = this.targetProgress;

    String[] lines = this.messageLines;
    if (lines != null)
    {
      g.setColor(16773120);
      for (int i = 0; i < lines.length; i++)
      {
        // Lines start 10 pixels from the top, each lineHeight + 2 below the last.
        g.drawString(lines[i], GameCanvas.game.screenWidth / 2, 10 + i * (TextUtil.lineHeight + 2), Graphics.TOP | Graphics.HCENTER);
      }
    }

    if (this.loadingAnimation != null)
    {
      this.loadingAnimation.paintBody(g);
      if (GameCanvas.game.frameCount % GameData.stepRate == 0)
      {
        this.loadingAnimation.nextFrame(false);
      }
    }
  }
}
