/*
 * Draws a level's platforms as six-pixel bands of graded colour inside the 136 by 156 play area.
 * The type code selects a horizontal bar, a bar with wider ends, or a vertical column whose top
 * and bottom ends are shaped separately, and the level number picks the palette. Platforms do not
 * move and report no grid cells.
 */
package BJ;

import javax.microedition.lcdui.Graphics;

public class Platform extends GameObject
{
    /**
     * size counts grid cells, 4 pixels each for horizontal bars and 6 for vertical columns, as
     * used in draw.
     */
    public Platform(int x, int y, byte size, byte type, byte level){
        super(x, y);
        this.type = type;
        this.size = size;
        this.level= level;
    }

	public void move(int x, int y){}
    public void draw(Graphics g){
        draw(g,x,y);
    }

    /**
     * Every form draws six lines, one per palette entry 0 to 5; levels ending in 1 or 6 use the
     * green palette and all others the yellow-to-red one.
     */
    public void draw(Graphics g,int ox, int oy){
        g.setClip(0,0,136,156);
        boolean dbl = false;
        if( type % 10 == HORIZONTAL ) {
            for( int x = 0; x < 6; x++ ) {
                if( level % 10 == 1 || level % 10 == 6 )
                    g.setColor( palette2[x] );
                else
                    g.setColor( palette1[x] );
                    int var;
                    // Edge rows 0 and 5 are one pixel shorter at each end than the middle rows,
                    // which rounds the ends: with ox 20 and size 5 the middle rows span 22 to 38
                    // and the edge rows 23 to 37.
                    if( x == 5 || x == 0) var = 1;
                    else var = 2;
                    // A bar at x 0 starts flush at ox, and one reaching the right wall runs to 136
                    // plus ox, so no rounded end shows at either wall.
                    if( this.x==0 )
                        g.drawLine(ox,oy+x,ox+size*4-4+var,oy+x);
                    else if( this.x+size*4>=136 )
                        g.drawLine(ox+4-var,oy+x,136+ox,oy+x);
                    else g.drawLine(ox+4-var,oy+x,ox+size*4-4+var,oy+x);
            }
            return;
        }
        else if( type % 10 == HORIZONTAL_BIG ) {
            for( int x = 0; x < 6; x++ ) {
                if( level % 10 == 1 || level % 10 == 6 )
                    g.setColor( palette2[x] );
                else
                    g.setColor( palette1[x] );
                    int var;
                    // Same layout as a horizontal bar, but each end sits one pixel further out.
                    if( x == 5 || x == 0) var = 2;
                    else var = 3;
                    if( this.x==0 )
                        g.drawLine(ox,oy+x,ox+size*4-4+var,oy+x);
                    else if( this.x+size*4>=136 )
                        g.drawLine(ox+4-var,oy+x,136+ox,oy+x);
                    else g.drawLine(ox+4-var,oy+x,ox+size*4-4+var,oy+x);
            }
            return;
        } else {
            int[] topOffsets = new int[] {1 ,0 ,0 ,0 ,0 ,1 };
            int[] bottomOffsets = new int[] {1 ,0 ,0 ,0 ,0 ,1 };
            // The ones digit picks the top end shape and type/10*10 the bottom, so type 24 gives a
            // VERTICAL_TL top and a VERTICAL_BL bottom; unmatched digits keep the rounded default.
            if( type % 10 == VERTICAL_TN ){
                topOffsets = new int[] {1 ,0 ,0 ,0 ,0 ,1 };
            }else if( type % 10 == VERTICAL_TL ){
                topOffsets = new int[] {5 ,4 ,3 ,2 ,0, 0};
            }else if( type % 10 == VERTICAL_TR ){
                topOffsets = new int[] {0, 0 ,2 ,3 ,4, 5};
            }else if( type % 10 == VERTICAL_TB ){
                // Negative offsets push the middle columns past the box, deepest at columns 2 and
                // 3, which gives a pointed end.
                topOffsets = new int[] {-1, -2, -3, -3, -2, -1};
            }

            if( type/10*10 == VERTICAL_BN  ){
                bottomOffsets = new int[] {1 ,0 ,0 ,0 ,0 ,1 };
            }else if( type/10*10 == VERTICAL_BL ){
                bottomOffsets = new int[] {5, 4 ,3 ,2 ,0, 0};
            }else if( type/10*10 == VERTICAL_BR ){
                bottomOffsets = new int[] {0, 0 ,2 ,3 ,4, 5};
            }else if(type/10*10 == VERTICAL_BB){
                bottomOffsets = new int[] {-1, -2, -3, -3, -2, -1};
            }
            // Slanted ends shift the whole column one pixel toward their low side.
            if( type % 10 == VERTICAL_TL ||
                    type/10*10 == VERTICAL_BL) ox+=1;
            if( type % 10 == VERTICAL_TR ||
                    type/10*10 == VERTICAL_BR) ox-=1;
            for( int x = 0; x < 6; x++ ) {
                if( level % 10 == 1 || level % 10 == 6 )
                    g.setColor( palette2[x] );
                else
                    g.setColor( palette1[x] );
                    // Columns sit at ox+2 to ox+7; with size 4 and default ends the edge columns
                    // run from oy+1 to oy+22 and the middle ones from oy to oy+23.
                    g.drawLine(ox+x+2,oy+topOffsets[x],ox+x+2,oy+size*6-bottomOffsets[x]-1);
            }
            return;
        }
    }

    /**
     * Platforms report no occupied cells.
     */
    public int[][] getGridPos(int moveX,int moveY){
        return null;
    }

    private byte type;
    private byte size;
    private byte level;

    public static final byte  HORIZONTAL    = 1;
    public static final byte  HORIZONTAL_BIG= 2;
    public static final byte  VERTICAL_TN   = 3;
    public static final byte  VERTICAL_TL   = 4;
    public static final byte  VERTICAL_TR   = 5;
    public static final byte  VERTICAL_TB   = 6;
    public static final byte  VERTICAL_BN   = 10;
    public static final byte  VERTICAL_BL   = 20;
    public static final byte  VERTICAL_BR   = 30;
    public static final byte  VERTICAL_BB   = 40;

    /**
     * Yellow fading to red, one entry per drawn row or column.
     */
    public static final int[] palette1 = new int[] { 0xffff00, 0xffdd00, 0xffbb00, 0xff9900,
                                            0xff7700, 0xff5500, 0xff3300 };
    public static final int[] palette2 = new int[] { 0x00ff00, 0x00ee00, 0x00cc00, 0x00aa00,
                                            0x008800, 0x006600, 0x004400 };
}
