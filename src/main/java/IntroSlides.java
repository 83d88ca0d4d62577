/*
 * Plays a series of intro slides, each an image file or an animation, taking the file list,
 * per-slide durations and background colours from SmsConfig when it has logos and otherwise from
 * GameConfig. draw loads each slide's resource the first time its index is reached, paints it
 * centred, then calls advanceSlide. advanceSlide starts a timer on its first call for a slide and
 * moves on once that slide's duration in milliseconds has passed; after the last slide it hands
 * control to the sound setup state or the menu. The arrays are read in parallel by index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroSlides
{
  private Image image;
  private Sprite animation;
  /**
   * One flag per slide, so each slide's resource is loaded only on the first draw that reaches it.
   */
  private boolean[] shown;
  private byte index;
  private String[] files;
  private short[] durations;
  private int[] colors;
  private long slideStart;
  /**
   * Reset on every index change so each slide gets its own full duration, counted from its first
   * advanceSlide call.
   */
  private boolean timerStarted;

  public IntroSlides()
  {
    if (SmsConfig.logos != null)
    {
      this.files = SmsConfig.logos;
      this.durations = SmsConfig.logoTimes;
      this.colors = SmsConfig.logoBgColors;
    }
    else {
      this.files = GameConfig.logo;
      this.durations = GameConfig.logoTime;
      this.colors = GameConfig.logoBgColor;
    }
    if (this.files != null)
      this.shown = new boolean[this.files.length];
  }

  public final void draw(Graphics g)
  {
    if (this.colors != null)
      g.setColor(this.colors[this.index]);
    else
      g.setColor(16748544);
    g.setClip(0, 0, GameCanvas.game.getWidth(), GameCanvas.game.getHeight());
    g.fillRect(0, 0, GameCanvas.game.getWidth(), GameCanvas.game.getHeight());

    if (!this.shown[this.index])
    {
      if (this.files[this.index].toLowerCase().endsWith(".av"))
      {
        this.animation = new Sprite();
        this.animation.load(this.files[this.index], 1);
        this.animation.setPosition(GameCanvas.game.getWidth() / 2, GameCanvas.game.getHeight() / 2);
      }
      else if ((this.files[this.index].toLowerCase().endsWith(".gf")) || (this.files[this.index].toLowerCase().endsWith(".png")))
      {
        this.image = ResourceCache.loadImageOwned(this.files[this.index], 1);
        this.slideStart = System.currentTimeMillis();
      }
      this.shown[this.index] = true;
    }
    // Image slides start their timer at once; if the image did not load, only the background shows
    // for that duration.
    if ((this.files[this.index].toLowerCase().endsWith(".gf")) || (this.files[this.index].toLowerCase().endsWith(".png")))
    {
      if (this.image != null)
      {
        g.drawImage(this.image, GameCanvas.game.getWidth() / 2, GameCanvas.game.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      }

      advanceSlide();
    }
    else if ((this.files[this.index].toLowerCase().endsWith(".av")) && (this.animation != null))
    {
      this.animation.paintBody(g);
      // An animation steps one frame every third game frame and starts its timer only on its last
      // frame, where it then stays for its duration.
      if (this.animation.getFrame() < this.animation.getFrameCount(0) - 1)
      {
        if (GameCanvas.game.frameCount % 3 == 0)
        {
          this.animation.nextFrame(false); }
      }
      else
        advanceSlide();
    }
  }

  private void advanceSlide()
  {
    if (!this.timerStarted)
    {
      this.slideStart = System.currentTimeMillis();
      this.timerStarted = true;
    } else if (System.currentTimeMillis() - this.slideStart > this.durations[this.index])
    {
      // Example: with 3 files, indexes 0 and 1 advance; when index 2 times out, control leaves the
      // intro.
      if (this.index < this.files.length - 1)
      {
        this.index = (byte)(this.index + 1);
        this.timerStarted = false;
      }
      else
      {
        if (GameConfig.allowMusic)
        {
          Main.instance.showSoundSet();

          return;
        }
        Main.instance.showMenu();
      }
    }
  }
}
