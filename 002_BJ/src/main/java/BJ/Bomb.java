package BJ;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Beschreibt eine Bombe
 */

public class Bomb extends GameObject {
  
  /**
   * The previous-draw size starts equal to the sprite size, so it is valid before the first draw.
   */
  public Bomb(int xp, int yp, int id) {
    super(xp,yp);
    this.id = id;
    width = 8;
    height = 12;  
    owidth = width;
    oheight = height;
  }
  
  /**
   * Entfernt Bombe von Bildschirm
   * @return 200 Punkte bei Lunte, ansonsten 100 Punkte
   */
  public int collect() {
    displayCounter = 1;
    active = false;
    return isLit ? 200 : 100;
  }

  /**
   * Lesen des Hintergrundbildes und Speichern
   * unter der Bob
   * @param image Aktuelles Hintergrundbild
   */

  public void setClear(Image image) {
    clearImage = Image.createImage(width,height);
    Graphics g = clearImage.getGraphics();
    // Shifting the background by -x,-y copies the area under the bomb
    // into the width x height buffer.
    g.drawImage(image,-x,-y,Graphics.TOP|Graphics.LEFT);
  }
  
  /**
   * Die Bombe erhaelt Lunte
   */

  public void ignite() {
    isLit = true;
  }

  public void draw(Graphics g) {
    draw(g,x,y);
  }
  
  public void draw(Graphics g, int x, int y) {
    if (active) {
      g.setClip(x,y,width,height);
      // The image is a strip of frames, each width pixels wide. Frame 3 is drawn at x-24, and the
      // clip shows only that frame.
      g.drawImage(image,x-animCounter*width,y,Graphics.TOP|Graphics.LEFT);
      ox = x;
      oy = y;
      owidth = this.width;
      oheight = this.height;
    }
    if (isLit) animate();
  }
  
  /**
   * Zaehlt die Anzeigedauer der Punktzahl hoch
   * @return Wahr, wenn Punktanzeige verschwunden
   */
  
  public boolean checkRemoveScore() {
    // collect sets the counter to 1, so this post-increment returns true on the 41st call.
    return displayCounter++ > 40;
  }

  public void animate() {
    // Frame 0 is the unlit look. A lit bomb cycles through frames 1 to 8 only.
    animCounter = (short)((animCounter+1)%animMax);
    if (animCounter == 0) animCounter = 1;
  }

  public void move(int x, int y) {
  }
  
  /**
   * Bestimmt Position der Bombe im Raster
   * @return Position
   */
  
  public int[][] getGridPos(int x, int y) {
    // Grid cells are 4 pixels wide and 6 high. Pixel (10,13) gives cell (2,2) and its right, lower
    // and diagonal neighbours.
    int gridX = (this.x+x) / 4;
    int gridY = (this.y+y) / 6;
    int[][] grid = {
      {gridX,gridY},
      {gridX+1,gridY},
      {gridX,gridY+1},
      {gridX+1,gridY+1}
    };
    return grid;
  }
  
  public static Image image = ImageLoader.getImage(ImageLoader.BOMB);
  public Image clearImage;
  public int id;
  public boolean active = true;
  public boolean isLit = false;
  private short animCounter = 0;
  private short animMax = 9;
  private short displayCounter;
}
