/*
 * MIDlet entry point that builds the game screen on the first start and reuses it afterwards.
 * Pausing stores the current game mode and switches the screen to mode 10. The next start puts the
 * stored mode back, and destroying writes the scores before leaving.
 */
package BJ;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Hauptklasse des Spieles "Bomberjack"
 */

public class BombJack extends MIDlet {

  private BombJackScreen gameScreen;
  /**
   * -999 means no pause has happened yet, so showGame leaves the mode alone; the stored value is
   * never reset after a pause.
   */
  private int oldmode = -999;

  /**
   * Konstruktor
   * Laden aller Bilder
   */

  public BombJack() {
    System.out.println("load");
    System.gc();
    new ImageLoader();
    System.gc();
  }

  /**
   * Erstellung des Hauptscreens
   * Wenn notwendig, wird das Spiel neu gestartet
   */

	public void showGame() {
    if (gameScreen == null) {
      System.gc();
      gameScreen = new BombJackScreen(this);
      Display.getDisplay(this).setCurrent(gameScreen);
      gameScreen.show();
    } else {
      Display.getDisplay(this).setCurrent(gameScreen);
      if (oldmode != -999)
        gameScreen.gameMode = oldmode;
    }
  }

  public void destroyApp(boolean unconditional) {
   	gameScreen.writeScores();
    Display.getDisplay(this).setCurrent(null);
   	notifyDestroyed();
  }

  protected void pauseApp() {
    System.out.println("pauseApp()");
    oldmode = gameScreen.gameMode;
    gameScreen.gameMode = 10;
    notifyPaused();
  }

  protected void startApp() {
    System.gc();
	  showGame();
    System.out.println("startApp()");
  }
}
