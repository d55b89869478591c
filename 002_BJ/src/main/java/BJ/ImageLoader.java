/*
 * Loads the game's sprite sheets into a shared static image table and serves per-level platform,
 * bomb and enemy records read from the /levels.dat resource. The constructor fills the table and
 * then publishes the instance that every static level and text helper reads through, so it must
 * run before any of them. The level getters first fold the requested level onto one of 21 stored
 * layouts. They reload the three record arrays only when that layout differs from the one already
 * cached. The text and raw-data helpers read other resources by name.
 */
package BJ;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class ImageLoader
{
	/**
	 * Copied from BombJackScreen.FRAMERATE once, when this class initialises; later changes there
	 * are not seen here.
	 */
	public static int FRAMERATE = BombJackScreen.FRAMERATE;

    /**
     * Indexes into images; each constant names the slot that the constructor fills with the
     * matching PNG.
     */
    public static final int BOMB 		= 0;
	public static final int ENEMYROBOT 	= 1;
	public static final int ENEMYBIRD	= 2;
	public static final int ENEMYUFO	= 3;
	public static final int ENEMYAPPEAR = 4;
	public static final int ENEMYBALL1 	= 5;
	public static final int ENEMYBALL2 	= 6;
	public static final int ENEMYHAT 	= 7;
	public static final int ENEMYANTENNA= 8;
	public static final int PLAYER 		= 9;
	public static final int SCORES		= 10;
    public static final int SMILEY      = 11;
	public static final int STATUS		= 12;
	public static final int EXTRAS		= 13;
	public static final int LOGO        = 14;
	public static final int EEMO        = 15;
	public static final int ELITE       = 16;
	
	/**
	 * Returns the slot without checks, so it holds null if the constructor has not run or its
	 * loading stopped before reaching that slot.
	 */
	public static Image getImage(int index)
	{
        return images[index];
    }

	public ImageLoader()
    {
        try
        {
            // Seventeen slots, one for each index constant from BOMB (0) to ELITE (16).
            ImageLoader.images      = new Image[17];

            images[BOMB]        =  Image.createImage("/img/bomb.png");
            // Requests a collection between image decodes so memory freed by one load is available
            // for the next on a small heap.
            System.gc();
            images[ENEMYROBOT]  =  Image.createImage("/img/EnemyRobot.png");
            System.gc();
            images[ENEMYBIRD]   =  Image.createImage("/img/EnemyBird.png");
            System.gc();
            images[ENEMYUFO]    =  Image.createImage("/img/EnemyUfo.png");
            System.gc();
            images[ENEMYAPPEAR] =  Image.createImage("/img/EnemyAppear.png");
            System.gc();
            images[ENEMYBALL1]  =  Image.createImage("/img/EnemyBall1.png");
            System.gc();
            images[ENEMYBALL2]  =  Image.createImage("/img/EnemyBall2.png");
            System.gc();
            images[ENEMYHAT]    =  Image.createImage("/img/EnemyHat.png");
            System.gc();
            images[ENEMYANTENNA]=  Image.createImage("/img/EnemyAntenna.png");
            System.gc();
            images[PLAYER]      =  Image.createImage("/img/jack.png");
            System.gc();
            images[SCORES]      =  Image.createImage("/img/scores.png");
            System.gc();
            images[SMILEY]      =  Image.createImage("/img/smiley.png");
            System.gc();
            images[STATUS]      =  Image.createImage("/img/status.png");
            System.gc();
            images[EXTRAS]      =  Image.createImage("/img/extras.png");
            System.gc();
            images[LOGO]      =  Image.createImage("/img/logo.png");
            System.gc();
            images[EEMO]      =  Image.createImage("/img/logomini.png");
            System.gc();
            images[ELITE]      =  Image.createImage("/img/elite.png");
            System.gc();
        } catch (Exception ex)
        {
            // A failing image stops the remaining loads and leaves those slots null, yet instance
            // is still published below.
            ex.printStackTrace();
        }
        instance = this;
    }

    public static byte[][] getPlatformData(int level)
	{
        // Levels above 63 step back by 32, so level 70 reads levelmap[38], which is layout 5;
        // indexes 0 to 20 map to themselves and 21 to 63 reuse those layouts in a fixed order.
        if( level > 63 ) level -= 32;
        // Reloading happens only on a layout change, so consecutive levels sharing a layout get
        // the very same arrays back and callers must not treat them as private copies.
        if( instance.levelLoaded != levelmap[level] ) instance.loadLevel( levelmap[level] );
		return instance.pfdata;
	}

    public static byte[][] getBombData(int level)
	{
        if( level > 63 ) level -= 32;
        if( instance.levelLoaded != levelmap[level] ) instance.loadLevel( levelmap[level] );
		return instance.bombdata;
	}

    public static short[][] getEnemyData(int level)
	{
        if( level > 63 ) level -= 32;
        if( instance.levelLoaded != levelmap[level] ) instance.loadLevel( levelmap[level] );
		return instance.enemydata;
	}

    private final void loadLevel(int level)
    {
        // Repeats the callers' check so a direct call also avoids rereading the file.
        if( levelLoaded == level ) return;

        try {
            // Dropping the old arrays before reading lets them be collected ahead of the new
            // allocations.
            pfdata = null;
            bombdata = null;
            enemydata = null;

            System.gc();
                
            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/levels.dat"));

			int offset = 0;
            // The header holds 21 ints, one offset per layout; all of them are read so the stream
            // ends just past the 84-byte header whichever layout is chosen.
            for( int n = 0; n < 21; n++ ) {
                if( n == level )
                    offset = dis.readInt();
                else 
                    dis.readInt();
            }
            // The offset therefore counts from the end of the header, not from the start of the
            // file.
            dis.skip(offset);

            // Counts are read as signed bytes, so each record list holds at most 127 entries.
            byte size = dis.readByte();
            pfdata = new byte[size][4];
            for( int i = 0; i < pfdata.length; i++ ) {
                pfdata[i][0] = dis.readByte();
                pfdata[i][1] = dis.readByte();
                pfdata[i][2] = dis.readByte();
                pfdata[i][3] = dis.readByte();
            }

            size = dis.readByte();
            bombdata = new byte[size][2];
            for( int i = 0; i < bombdata.length; i++ ) {
                bombdata[i][0] = dis.readByte();
                bombdata[i][1] = dis.readByte();
            }

            size = dis.readByte();
            enemydata = new short[size][];
            for( int i = 0; i < enemydata.length; i++ ) {
                short type = dis.readShort();
                // Type 1 records carry six further shorts and every other type carries two,
                // matching the layout described on the enemydata field.
                if( type == 1 )  {
                    enemydata[i] = new short[7];
                    enemydata[i][0] = type;
                } else {
                    enemydata[i] = new short[3];
                    enemydata[i][0] = type;
                }

                for( int j = 1; j < enemydata[i].length; j++ )
                    enemydata[i][j] = dis.readShort();
            }
				
            dis.close();
            // Set only after a full read; after an exception the cache key keeps its old value
            // while the arrays may be null or partly filled.
            levelLoaded = level;
            dis = null;

            System.gc();
            return;
        } catch (Exception ex)
        {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Reads at most 1024 bytes in a single read call and splits them on byte 10 into lines without
     * the newline. Text after the last newline is dropped, so "ab\ncd" yields just "ab". An empty
     * stream makes read return -1 and the result an empty array.
     */
    public static final String[] loadText( String file )
    {
            try
            {
                    DataInputStream dis = new DataInputStream( instance.getClass().getResourceAsStream(file) );
                    byte[] data = new byte[1024];
                    int size = dis.read( data );
                    dis.close();
                    dis = null;

                    int n = 0;
                    for( int i = 0; i < size; i++ )
                    {
                            if( data[i] == 10 )
                            {
                                    n++;
                            }
                    }

                    String[] text = new String[n];
                    n = 0;
                    int s = 0;
                    for( int i = 0; i < size; i++ )
                    {
                            if( data[i] == 10 )
                            {
                                    // Bytes become a String in the platform default encoding.
                                    text[n] = new String( data, s, i - s );
                                    // The marker line is replaced by a line carrying the
                                    // MIDlet-Version property from the application descriptor.
                                    if( text[n].equals( "00[VER]" ) )
                                    {
                                        text[n] = "11Version: " + BombJackScreen.parent.getAppProperty("MIDlet-Version");
                                    }
                                    n++;
                                    s = i + 1;
                            }
                    }

                    data = null;
                    System.gc();

                    return ( text );
            } catch (Exception ex)
            {
                    ex.printStackTrace();
                    return ( null );
            }
    }
    
    /**
     * Repeats read until exactly length bytes have arrived, since one read may return fewer; the
     * resource must hold at least length bytes.
     */
    public static final byte[] loadData( String file, int length )
    {
            try
            {
                    DataInputStream dis = new DataInputStream( instance.getClass().getResourceAsStream(file) );
                    byte[] data = new byte[length];
                    int size = 0;
                    while( (size += dis.read( data, size, length - size )) != length  );
                    dis.close();
                    dis = null;

                    return ( data );
            } catch (Exception ex)
            {
                    ex.printStackTrace();
                    return ( null );
            }
    }

    /**
     * 64 entries, covering levels 0 to 63 after the fold done in the getters.
     */
    private static final int[] levelmap = new int[]{0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,
                                                    6,3,12,14,17,7,16,10,9,5,2,13,15,9,8,11,16,5,4,7,17,6,3,9,2,12,8,18,19,10,15,20,13,4,0,16,5,7,9,17,6,3,2 };

    public static Image[] images;

    /**
     * Set at the end of the constructor; every static level and text helper dereferences it.
     */
    private static ImageLoader instance;

        //      pfdata -> four bytes per platform
    private byte[][] pfdata;
        //      bombdata -> two bytes per bomb
    private byte[][] bombdata;
        //      enemydata -> [type, six values] when type is 1
        //                   [type, two values] otherwise
    private short[][] enemydata;

    /**
     * Minus one matches no layout, so the first getter call always triggers a load.
     */
    private int levelLoaded = -1;

    /**
     * Same values as Platform's type codes: a type's ones digit picks the top shape and its tens
     * digit the bottom.
     */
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
}
