/*
 * Holds the single player, with its position, score, lives, collection counters and power state,
 * along with its sprite animation. Movement sets the facing direction from the horizontal step and
 * advances the frame. Drawing clips one frame out of the player sprite strip and records where it
 * was drawn. Dying switches drawing to a fixed frame sequence that ends by marking the player
 * dead.
 */
package BJ;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Player extends GameObject
{
	/**
	 * Created when the class is first used, and the constructor reads the PLAYER image, so
	 * ImageLoader must have loaded its images before then.
	 */
	public static Player player = new Player();

	private Image playerImage;
	/**
	 * Indexed [mode][direction][step]; each value is a frame number in the horizontal sprite
	 * strip.
	 */
	private int[][][] playerAnim;
	public int animCount = 0;

	public byte direction = 1;

	public int score = 0;

	public short lives = 3;
	public short orderCollect = 0;
        public short bombCollect = 0;
        public short bonus = 2;
        public short allbombs = 0;

	public boolean powerMode = false;
	public int powerTime = 0;
        public int enemyCollect = 0;
        
        public int lastBonus = 0;
        public int lastExtra = 0;

	private Player()
	{
            super(0, 0);

			playerImage = ImageLoader.getImage(ImageLoader.PLAYER);

			playerAnim = new int[5][][];
			playerAnim[0] = new int[3][];

			// Each frame appears twice, so a walking frame stays on screen for two animate calls.
			playerAnim[0][0] = new int[] { 7, 7, 8, 8, 9, 9, 10, 10 };
			playerAnim[0][1] = new int[] { 11, 11, 12, 12, 13, 13, 14, 14 };
			playerAnim[0][2] = new int[] { 0 };

			playerAnim[1] = new int[3][];
			playerAnim[1][0] = new int[] { 5 };
			playerAnim[1][1] = new int[] { 6 };
			playerAnim[1][2] = new int[] { 4 };

			playerAnim[2] = new int[3][];
			playerAnim[2][0] = new int[] { 2 };
			playerAnim[2][1] = new int[] { 3 };
			playerAnim[2][2] = new int[] { 1 };

			playerAnim[4] = new int[3][];
			playerAnim[4][0] = new int[] { 2 };
			playerAnim[4][1] = new int[] { 3 };
			playerAnim[4][2] = new int[] { 1 };

			// Played once while dying; frame 15 closes the sequence.
			dieAnim = new int[] { 7, 7, 11, 11, 7, 7, 11, 11, 15, 15, 15 };

			width = 15;
			height = 18;

			mode = 0;
            direction = 2;
	}

	public void die()
	{
            isDying = true;
            animCount = 0;
            
            BombJackScreen.playSound("dead");
        }

        public void score(int points)
        {
            // Points are multiplied by bonus, so score(100) adds 200 while bonus is 2.
            score += points * bonus;
            return;
        }

	public void reset()
	{
            score = 0;
            lives = 3;
            orderCollect = 0;
            bombCollect = 0;
            allbombs = 0;
            // reset sets bonus to 1 although a fresh instance starts at 2; power state, position,
            // mode and direction are left as they are.
            bonus = 1;
            animCount = 0;
            lastBonus = 0;
            lastExtra = 0;

            isDying = false;
            isDead = false;
            return;
        }

        public void draw(Graphics g)
        {
            draw(g,x,y);
        }

	public void draw(Graphics g,int ox, int oy)
	{
            byte pad_x = -3;
            byte pad_y = -4;

            if (isDying)
            {
                g.setClip(ox + pad_x, oy + pad_y, width, height);
				// The clip shows a window one frame wide and the strip is shifted left by frame
				// times width, so frame 7 starts 105 pixels left of the window.
				g.drawImage(playerImage, ox + pad_x - dieAnim[animCount] * width, oy + pad_y, Graphics.LEFT | Graphics.TOP);

                animCount++;
                // Once the sequence ends, animCount is pinned to the last index, so later draws
                // keep showing the final frame.
                if ((animCount >= dieAnim.length) || isDead)
                {
                    isDead = true;
                    animCount = dieAnim.length -1;
                }
                return;
            }
            // Mode 2 lifts the sprite three more pixels.
            if( mode == 2 ) pad_y = -7;
            g.setClip(ox + pad_x, oy + pad_y, width, height);
            g.drawImage(playerImage, ox + pad_x - playerAnim[mode][direction][animCount] * width, oy + pad_y, Graphics.LEFT | Graphics.TOP);
            // The drawn rectangle is stored in the inherited ox, oy, owidth and oheight fields;
            // the dying branch does not update them.
            this.ox = ox + pad_x;
            this.oy = oy + pad_y;
            this.owidth = width;
            this.oheight = height; 

            return;
	}

	public void animate()
	{
            // Wraps within the current sequence, so single-frame sequences always stay on step 0.
            animCount = (animCount + 1) % playerAnim[mode][direction].length;
            return;
	}

	public void move(int x, int y)
	{
        this.x += x;
        this.y += y;
        if (x < 0)
        {
            // Resetting animCount on a direction change keeps it inside the new sequence, whose
            // length can differ, such as eight walking frames against one standing frame in mode
            // 0.
            if (direction != 0)
                animCount = 0;
            direction = 0;
        } else if (x > 0)
        {
            if (direction != 1)
                animCount = 0;
            direction = 1;
        } else 
        {
            if( direction != 2 )
                animCount = 0;
            direction = 2;
        }
        if( x != 0 || y != 0 ) {
            animate();
        }
        return;
	}

    public int[][] getGridPos(int move_x, int move_y)
    {
        // Grid cells are 4 pixels wide and 6 tall, matching the platform size units.
        int x = (this.x + move_x)/4;
        int y = (this.y + move_y)/6;
        int x_point = (this.x + move_x)%4;
        int y_point = (this.y +move_y)%6;

        if(move_x < 0)
        {
            // While moving sideways, an offset of 3 inside a cell rounds the column up: x 10 plus
            // a step of 1 gives 11/4 = 2 with remainder 3, so column 3.
            if(x_point > 2 )
                x++;
        }else if(move_x > 0)
        {
            if(x_point > 2 )
                x++;
        }

        // Integer division rounds toward zero, so -3/4 would give cell 0; negative positions are
        // forced to -1 instead.
        if( this.x + move_x < 0 ) x = -1;
        if( this.y + move_y < 0 ) y = -1;

        // The player's 2 by 2 block of cells: the origin cell, the one to its right, the one below
        // and the one below right.
        int pos[][] = {{x, y},
                       {x + 1,y},
                       {x,y + 1},
                       {x+1,y+1}};

        return pos;
    }
}
