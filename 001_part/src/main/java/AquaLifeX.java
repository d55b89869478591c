import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts AquaLife: shows the one AquaLifeCanvas, which runs its own frame thread.
 */
public class AquaLifeX extends MIDlet
{
  private AquaLifeCanvas canvas;

  protected void startApp()
  {
    if (canvas == null)
    {
      canvas = new AquaLifeCanvas(this);
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  public void exitApp()
  {
    destroyApp(true);
    notifyDestroyed();
  }
}
