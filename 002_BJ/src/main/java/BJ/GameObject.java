/*
 * Common base for sprites: pixel position and size, the last painted rectangle in ox, oy, owidth
 * and oheight, a mode code, and jump and dying state. Subclasses supply movement, drawing and grid
 * cells.
 */
package BJ;

import javax.microedition.lcdui.Graphics;

public abstract class GameObject {
   public int x;
   public int y;
   public int width;
   public int height;
   public int ox = 0;
   public int oy = 0;
   public int owidth = 0;
   public int oheight = 0;
   public int mode;
   public int jumpCounter;
   public int jumpSpeed = 0;
   public boolean isDying = false;
   public boolean isDead = false;
   public int[] dieAnim;


   public GameObject(int x, int y) {
     this.x = x;
     this.y = y;
     width = 0;
     height = 0;
   }

   public abstract void move(int x, int y);
   public abstract void draw(Graphics g);
   public abstract int[][] getGridPos(int x, int y);
}
