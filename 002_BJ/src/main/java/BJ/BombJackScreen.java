package BJ;

import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class BombJackScreen extends GameScreen {

	/**
	 * Set by showNotify; the run loop then recreates and redraws the level image.
	 */
	private static boolean dirtyScreen = false;

	private byte currentMenu;

	
    /** vibration enabled */
    public static boolean doVibrate = true;
    
    /** sound enabled */
    public static boolean doSound = true;
    
    
    /**
     * Full repaint flag.
     */
    public static final boolean FULLCLEAR = true;

	
	boolean fullRate;
    public static final int DOUBLECLICK = 320;
    public static final int HOVERCLICK = 500;
	
	/**
	 * Frames per second, used to turn seconds into frame counts.
	 */
	public static int FRAMERATE = 12;
	
	/**
	 * Extra life coin after this amount of points.
	 */
	public static int EXTRALIFEAT = 133340;
	
	/**
	 * Appear bonus coin after every "bonus_at" points". 
	 */
	public static int BONUSAT = 5000;

	/*
	 * Event type keyboard.
	 */
	private static final int PRESSED = 1;
	private static final int RELEASED = 0;

	/**
	 * Score popup behaviours.
	 */
	public static int SCORE_BOMB=1,SCORE_ENEMY=2;
	
	
	/**
	 * Animation frames on "level start".
	 */
	public static int START_ANIM_TIME = 10;

	/**
	 * Animation frames on "level end".
	 */
	public static int END_ANIM_TIME = 20;

	/**
	 * Animation frames on "game over".
	 */
	public static int OVER_ANIM_TIME = 25;

	/**
	 * High score name-related positions etc.
	 */
	private byte charPos, playerNamePos;
	private String[] playerName = {"_","_","_","_","_","_","_","_"};
	private String scoreChars;

	private Font fontB, fontM, fontSB;
	
	private int actionAnimCount; // count up to a maximal value, then switch begins anew from 0 upwards
	private int logoAnimCount;
	private int currentKey; // 0=none 1=up 2=left 5=right 6=down 8=fire/stop
	private int currentKeyState; // 0=released 1=pressed

	/**
	 * Keeps the update thread running.
	 */
	public boolean bRunning;

	
	public boolean livesCheat;

	/**
	 * First painting of the screen.
	 */
	public static boolean firstPaint = true;
	
	/**
	 * Current level index. 
	 */
	public byte currentLevel;

	/**
	 * Different screen modes
	 * -1 = paused
	 * 1 = game running
	 * 2 = game over
	 * 3 = completed scene
	 * 4 = were dead
	 * 10 = wait screen
	 * 11 = start level
	 * 12 = about screen
	 * 13 = hi-scores screen
	 * 14 = enter high score screen
	 * 23 = exit
	 * 24 = start game
	 * 50 = main menu
	 */
	public int gameMode;
	
	/**
	 * Old screen mode to return (after pause etc).
	 */
	public int oldGameMode;
	
	/**
	 * Type of the level's other enemy.
	 */
	private byte otherEnemyType;

	/**
	 * main image, canvas.
	 */
	private Image gameScreen;
	
	/**
	 * Status screen related images.
	 */
	private Image statusScreen,scoreImg, bombCollect, enemyCollect;
	
	/**
	 * Other image related to an enemy type.
	 */
	private Image otherEnemy;
	
	private Image logo, eemo, elite;
	private Image hiscores;
	
	private long time;
	protected static BombJack parent = null;
	
	/**
	 * Render canvas, rendering not active flag.
	 */
	private boolean 
		doPaint, chooseEndGame, invincible;
	
	private Bomb currentBomb;
	
	/**
	 * Random generator used through the game.
	 */
	private Random random;
	
	private int oldScrollX ;
	private int oldScrollY ;
		
	public int hoverCounter;
	public int doHover;
	public int lastDir;
	public int curDir;
	private long lastJump;
	private long lastFire;
	
	/**
	 * Cycled by actionAnimCount for blinking text. Indices are always taken modulo its length, so
	 * entries can be added freely.
	 */
	private int colortab[] = new int[]{
		0xFFFF00,
		0xFFFF40,
		0xFFFF80,
		0xFFFFC0,
		0xFFFFE0,
		0xFFFFFF,
		// variations
		0xFFE0E0,
		0xFFC0C0,
		0xFF8080,
		0xFF4040,
		0xFF2020,
		0xFF0000,
		0xFF2020,
		0xFF0040,
		0xFF0080,
		0xFF00C0,
		0xFF00E0,
		0xFF00FF,
		0xE000FF,
		0xC000FF,
		0x8000FF,
		0x4000FF,
		0x2000FF,
		0x0000FF,
		0x2020E0,
		0x404080,
		0x808060,
		0xC0C040,
		0xE0E020,

};
	
	/**
	 * Collision-situations that can occour.
	 */
	public static final int 
		COL_NONE	= 0,
		COL_LEFT 	= 1,
		COL_RIGHT	= 1<<4,
		COL_TOP 	= 1<<8,
		COL_BOTTOM 	= 1<<12,
		COL_ON_PF 	= 1<<16,
		COL_SKY		= 1<<20,
		COL_GROUND	= 1<<24;
	
	/**
	 * world data matrix.
	 */ 
	private byte[][] playfield;
	
	/**
	* enemy placing matrix.
	*/
	private short[][] enemymap;
	
	/**
	 * Enemies list.
	 */
	private Enemy[] enemies;
	
	/**
	 * Special coins.
	 */
	private Enemy powerball, bonuscoin, extracoin;
	
	/**
	 * Bombs on the field.
	 */
	private Bomb[] bombs;
	
	/**
	 * List of level's robot factories.
	 */
	private byte[] robotFactories;

	/**
	 * Screen overlay containment.
	 */
	private int[][] scorePos;
	
	/**
	 * About/help text scrolling state.
	 */
	private int aboutPointer,aboutScroll;
	/**
	 * Ten entries sorted from highest to lowest, with scoreNames kept parallel.
	 */
	private int[] scores;
	private String[] scoreNames;
	private RecordStore storage;
	
	/**
	 * About screen text lines.
	 */
	private String[] displayText;

	private boolean yesSelected = false;
	
	/**
	 * A string specifically for numbered keypad input.
	 */
	protected String currentString;

	private Graphics statusGraphics;

	/**
	 * Often played music instance and sound variables.
	 */
	protected static AudioClip AC;
	
	/**
	 * Plays the named sound clip; the in-game music is repeated.
	 */
	protected static void playSound(final String name){
		if (!doSound) return;
		try {
			// Only one clip plays at a time: the previous one is stopped first. Failures such as a
			// missing .mmf resource are ignored.
			stopSound();
			AC = new AudioClip(1, "/"+name+".mmf");
			if (name=="ingame") AC.play(255,5); else
				AC.play(1,5);
		} catch (final Exception e) {}
	}
	
	
	protected static void stopSound(){
		if (AC != null) {
			try {
				AC.stop();
			} catch (final Exception e) { }
		}
	}

	public BombJackScreen(BombJack parent){

		currentMenu = 0;
		fullRate = false;
		
		charPos = 0;
		playerNamePos = 0;
		// 40 characters, ten per row on the name entry grid; the last one, '<', erases.
		scoreChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-*.1234567890<";
		actionAnimCount = 0;
		logoAnimCount = 0;
		currentKeyState = RELEASED;
		currentLevel = 0;
		gameMode = -1;
		doPaint = false;
		chooseEndGame = false;
		invincible = false;
		currentBomb = null;
		random = new Random();
		oldScrollX = 999;
		oldScrollY = 999;
		doHover = 0;
		lastDir = -1;
		curDir = -2;
		lastJump = 0;
		lastFire = 0;
		// Rows are y and columns are x: 26 rows of 6 px and 34 columns of 4 px. enemymap has the
		// same shape, cell for cell.
		playfield = new byte[26][34];
		enemymap = new short[26][34];
		scorePos = new int[15][];
		scores = new int[10];
		scoreNames = new String[10];
		 
		currentString = "";
		updateThread = null;
		smc = 0;
		fcl = 0;
		zaehler = 0;
		sync = 2;
		
		System.gc(); // try to get some memory space back
		
		gameMode = 10; // go to wait mode
		
		// creating some new fonts
		fontB = Font.getFont(
				Font.FACE_PROPORTIONAL, 
				Font.STYLE_BOLD, 
				Font.SIZE_LARGE
				);
		fontM = Font.getFont(
				Font.FACE_PROPORTIONAL, 
				Font.STYLE_PLAIN, 
				Font.SIZE_MEDIUM
				);
		fontSB = Font.getFont(
				Font.FACE_PROPORTIONAL, 
				Font.STYLE_BOLD, 
				Font.SIZE_MEDIUM
				);

		this.parent = parent;
		doPaint = false;
		
		try {
			scoreImg	= ImageLoader.getImage(ImageLoader.SCORES);
			bombCollect = ImageLoader.getImage(ImageLoader.BOMB);
			enemyCollect = ImageLoader.getImage(ImageLoader.ENEMYAPPEAR);
			
			// Opens or creates the store. If this fails, storage stays null and later saves throw
			// inside their own catch.
			storage = RecordStore.openRecordStore("highscores",true); 
			buildLocalScores( );
			
		} catch (final Exception e) {
			// catches open RecordStore error
			e.printStackTrace();
		}
		firstPaint = true; // main screen, force initialization
		showMenu();
		

	}
	
	
	/**
	 * Closing down the game screen. 
	 */
	public void close(){
		bRunning = false;
		
		try {
			// The wait gives the update loop time to see bRunning false before the thread
			// reference is dropped.
			Thread.currentThread().sleep(300);
			updateThread = null;
			
		} catch (final Exception e){
			// do nothing
		}
	}

	
	/**
	 * Switches back into this screen.
	 */
	public void show(){
		doPaint = true;
		bRunning = true;

		// The update thread starts only once; later calls re-enable it and return to the main
		// menu.
		if (updateThread == null){
			updateThread = new Thread(this);
			updateThread.start();
		}
		
		gameMode = 50;
	}


	/**
	 * @return
	 * 		The position of the score in high scores list.
	 * 		If it returns 0 the score is at the top of high scores. 
	 * 		If it returns -1, 
	 * 		then the score is not good enough to get at least 
	 * 		the last position in the list.
	 */
	public final int getLocalPos(final int score){
		// Example: with 900, 500, 500 and lower scores, a new 500 returns 3, below both existing
		// 500s. With all entries 0, a score of 0 returns -1 and any positive score returns 0.
		int i=0;

		/*
		 * Find the lowest position where the score can be inserted.
		 * An equal score is placed below the existing one.
		 */
		for (i = 0; i < scores.length && (score <= scores[i]); i++){
			// search until position at the score is found
		}

		if (i == scores.length) {
			return -1;
		}

		return i;
	}

	
	/** 
	 * Add the chosen score to hiscores <br>
	 * Score is stored locally
	 */
	public final void storeLocalScore(final int score, final String playername){
		
		// -1 means the score does not rank. Otherwise the entries from pos downward shift one
		// place and the tenth is dropped.
		final int pos = getLocalPos(score);

		if (pos < 0) {
			return;
		}

		// make room for the tested score
		// the loop does nothing for the last position
		for (int j = scores.length - 1; j > pos; j--) {
			scores[j] = scores[j - 1];

			scoreNames[j] = scoreNames[j - 1];
		}

		// add the tested score in the place found
		scores[pos] = score;

		scoreNames[pos] = playername;
		
		saveScores();
	}
	
	
	private final void saveScores() {
		// Record layout: vibrate flag, sound flag, then ten pairs of int score and UTF name.
		// buildLocalScores reads the same order, so both must change together.
		try {
			// save settings and scores in the rms
			final ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
			final DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(doVibrate);
			dos.writeBoolean(doSound);

			for (int i = 0; i < scores.length; i++) {
				dos.writeInt(scores[i]);
				dos.writeUTF(scoreNames[i]);
			}
			final byte data[] = baos.toByteArray();
			
			// try to save the data in the RMS
			try {
				// Data always lives in record 1. In a new store setRecord throws
				// InvalidRecordIDException, and addRecord creates the store's first record, which
				// gets ID 1.
				storage.setRecord(1, data, 0, data.length);
			} catch (final InvalidRecordIDException irie) {
				
				storage.addRecord(data, 0, data.length);
			} catch (final Exception e){
				// do nothing
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Encodes a string for web use.
	 */
	private static final String encode(String s){
		// Letters, digits and , . - _ pass through, and a space becomes '+'. Any other char
		// becomes '%' plus its code in lowercase hex, so '!' gives %21.
		StringBuffer res=new StringBuffer();
		
		for (int i=0; i<s.length(); i++){
			char c=s.charAt(i);
			
			if ((c>='a'&&c<='z') ||
				(c>='A'&&c<='Z')||
				(c>='0'&&c<='9')||
				(c==','||c=='.'||c=='-'||c=='_')){
				
				res.append(c);
			} else if (c==' ') res.append('+'); else {
				res.append('%');	res.append(Integer.toHexString(c));
			}
		}
		return res.toString();
	}
	

	/** 
	 * Loads settings and scores from the record store;
	 * if that fails, default scores are written.
	 */
	public final void buildLocalScores() {
		try {
			// load data and put on arrays
			final ByteArrayInputStream bais = new ByteArrayInputStream(storage
					.getRecord(1));
			final DataInputStream dis = new DataInputStream(bais);
			// Any read error, a missing or short record included, resets all ten entries to 0 and
			// "(Anon)" and rewrites the record. Flags read before the error keep their new values.
			doVibrate = dis.readBoolean();
			doSound = dis.readBoolean();

			for (int i = 0; i < scores.length; i++) {
				scores[i] = dis.readInt();
				scoreNames[i] = dis.readUTF();
			}
			
			
		} catch (final Exception e) {
			// reset scores if they are missing or broken
			for (int i = 0; i < scores.length; i++) {
				scores[i] = 0;
				scoreNames[i] = "(Anon)";
			}
			saveScores();
		}
	}

	private void showMenu(){
		stopSound();

		// The wait screen is requested before level objects are freed and menu images load, so
		// something shows during the load.
		gameMode = 10; // show wait message
		doPaint = false;
		repaint();
		
		bombs = null;
		enemies = null;
		otherEnemy	= null;
		displayText = null;
		
		System.gc();
		
		logo = ImageLoader.getImage(ImageLoader.LOGO);
		eemo = ImageLoader.getImage(ImageLoader.EEMO);
		elite = ImageLoader.getImage(ImageLoader.ELITE);
		
		try { hiscores = Image.createImage("/img/hiscores.png");} catch (Exception e){}
		gameMode = 50;
		doPaint = true;
		
		
	}

	
	/**
	 * Begin a new game. 
	 * This resets stuff
	 * and builds the new level.
	 */
	public void startGame(){
		// get rid of 'old' images
		System.gc();
		
		gameMode = 10; // show wait message
		doPaint = false; // takes some time to build
		chooseEndGame = false;
		
		logo  = null;
		eemo  = null;
		elite = null;
		displayText = null;
		hiscores	= null;
		
		System.gc(); // free space 
		 
		 // The 136×156 level image and the 136×11 status bar are created once and reused for every
		 // level.
		 if (gameScreen==null) {
			 gameScreen = Image.createImage(136, 156);
			 System.gc();
		 }
 		if (statusScreen==null) {
 			statusScreen = Image.createImage(136, 11);
 			System.gc();
 		}

		// set defaults
		currentLevel = 0;
		Player.player.reset();
		buildLevel(); // construct the background and level 01
		startLevel();
		
		doPaint = true;	
		gameMode = 11; // begin level now
	}

	
	/**
	 * Prepares the level for play.
	 * Enemies, player, other items in playing field 
	 * must be reset or the level must be rebuilt.
	 */
	public void startLevel() {
		playSound("start");
		oldScrollX = -99;
		actionAnimCount = 0; 
		
		chooseEndGame = false;
		powerball = null;
		bonuscoin = null;
		extracoin = null;
		currentBomb = null;

		/*
		 * Place the player on the "start"-location.
		 */
		Player.player.x = (playfield[0].length / 2 - 1) * 4;
		// The player steps 3 px sideways, so the start x is snapped to a multiple of 3. (34/2-1)*4
		// = 64, minus 64%3 = 1, gives 63; y becomes (26/2-1)*6 = 72.
		Player.player.x -= Player.player.x % 3;

		Player.player.y = (playfield.length / 2 - 1) * 6;
		Player.player.mode = 0; // walking

		Player.player.jumpCounter = 0;
		Player.player.animCount = 0;

		Player.player.isDead = false;
		Player.player.isDying = false;
		Player.player.powerMode = false;

		/*
		 * Remove the currently active enemies and place new ones of 
		 * the specified kind and number. 
		 */
		Enemy.freeAll();

		enemies = null;
		scorePos = null;
		System.gc();

		// The ten slots hold the factory robots plus the level's type 2 enemies, with IDs 3..12.
		enemies = new Enemy[10]; // there can be ten enemies
		scorePos = new int[25][]; // the maximum score items at a time
		
		buildStatusScreen();

		for (int j = 0; j < enemymap.length; j++) {
			for (int i = 0; i < enemymap[j].length; i++) {
				enemymap[j][i] = 0;
			}
		}
		
		int enemycount = 0;
		Enemy o = null;
		
		// build factories
		Enemy.resetRobotFactories();

		for (byte i = 0; i < robotFactories.length; i++) {
			// create robot first, then add it to list at given place
			o = Enemy.produceRobot(i);

			if (o != null) {
				// An ID is also a bit position in enemymap, so slot n must carry ID n+3.
				// moveEnemies and checkExtras refill slot j with ID j+3 by the same rule.
				o.ID = (short) (enemycount + 3); // IDs 0-2 are used by powerball, bonus coin and extra coin
				// add enemy
				enemies[enemycount++] = o;
			}
		}
		
		// add enemies from list at given place
		short[][] enemy = ImageLoader.getEnemyData(currentLevel);
		
		for (int i = 0; i < enemy.length; i++) {
			
			if (enemy[i][0] == 2) {
				enemies[enemycount] = Enemy.getEnemy();
				enemies[enemycount].init(Enemy.ENEMY_BIRD, 
										 enemy[i][1] * 4, 
										 enemy[i][2] * 6,
									     ImageLoader.getImage(ImageLoader.ENEMYBIRD), enemycount+3);
				enemycount++;
			}
		}
		
		System.out.println("STARTLEVEL - DONE");
	}
	

	/**
	 * Build level graphics and appropriately set 
	 * the environment matrix as such.
	 * Also levels robot factories are initialized. 
	 */
	public void buildLevel(){
		System.out.println("buildlevel");
		Player.player.orderCollect = 0;
		Player.player.bombCollect = 0;
		Player.player.bonus = 1;
		
		bombs = null;
		enemies = null;
		robotFactories	= null;
		System.gc();
		
		for (int j=0; j<playfield.length; j++){
			for (int i=0; i<playfield[j].length; i++){
				playfield[j][i] = 0;
				enemymap[j][i] = 0;
			}
		}
		
		// get information and objects
		byte[][] platform 	= ImageLoader.getPlatformData(currentLevel);
		byte[][] bombs_list	= ImageLoader.getBombData(currentLevel);
		short[][] enemy 	= ImageLoader.getEnemyData(currentLevel);
		
		// initiate platfrom-, bombs- and enemies-objects lists
		Platform[] pflist = new Platform[platform.length];
		
		bombs = new Bomb[bombs_list.length];
		enemies = new Enemy[10]; // primary list at maximum placements
		
		// count robot factories
		int nr_factories = 0;
		for (int i = 0; i < enemy.length; i++){
			if (enemy[i][0] == 1) {
				nr_factories ++;
			}
		}
		
		robotFactories = new byte[nr_factories]; 
			
		// layout platforms
		for (int i=0; i< platform.length; i++){
			// get platform code from list
			byte x = platform[i][0];
			byte y = platform[i][1];
			byte nr = platform[i][2];
			byte sidePF = platform[i][3];
			
			// Tile coordinates scale to pixels by 4 across and 6 down, so the 34×26 grid covers
			// the 136×156 gameScreen.
			pflist[i] = new Platform(4 * x, 6 * y, nr, sidePF, currentLevel);
			
			// build platform matrix
			for (int j = 0; j < nr; j++) {
				// Type 1 is a horizontal run whose two end tiles stay passable, and type 2 is a
				// horizontal run that is solid over its full length. Any other value is a vertical
				// column two tiles wide and nr tiles high.
				switch (sidePF) {
				case 1:
					if (j != 0 && j != nr-1){
					// plant a platform tile in matrix 
					playfield[y][x + j] = 1;
					}
					break;
				case 2:
					// plant a platform tile in matrix 
					playfield[y][x + j] = 1;
					
					break;
					
				default:
					playfield[y + j][x] 	= 1; // add this vertical line to the colliding tiles structure
					playfield[y + j][x + 1] = 1;
					break;
				}
			}
			
		}
		
		// add bombs		
		for (int i=0; i< bombs_list.length; i++){
			// position
			byte x = bombs_list[i][0];
			byte y = bombs_list[i][1];
			// Bomb tiles hold 50 plus the bomb index, and movePlayer subtracts 50 to find the
			// bomb. Collision code takes tiles modulo 100 and tests for 1, so bomb tiles never
			// block. Example: bomb 7 at tile (10,4) sits at pixel (40,24) and marks four cells
			// with 57.
			bombs[i] = new Bomb(4*x,6*y,i);
			// mark the 2x2 tiles of this bomb with its index
			playfield[y][x]	    = (byte)(50 + i);
			playfield[y][x+1]   = (byte)(50 + i);
			playfield[y+1][x]   = (byte)(50 + i);
			playfield[y+1][x+1] = (byte)(50 + i);
		}		
		
		int nr_fa = 0;
		// add robot factories
		for (int i = 0; i < enemy.length; i++) {
			if (enemy[i][0] == 1) {
				robotFactories[nr_fa] = (byte) i;
				Enemy.addRobotFactory(nr_fa++, (byte) enemy[i][2], (byte) enemy[i][3], 
						(byte) enemy[i][1], enemy[i][4], (byte) enemy[i][6], enemy[i][5]);
			}
		}
		
		Image bckground = null;
		
		// The load retries every 43 ms until a background loads. Levels 0, 5, 10 and so on use
		// bg-01. The other-enemy image and type chosen here are what robots become when they reach
		// the floor.
		while (bckground==null){
			try {
				switch (currentLevel%5){
					case 1:
						otherEnemy = ImageLoader.getImage(ImageLoader.ENEMYBALL1);
						otherEnemyType = Enemy.ENEMY_BALL;
						bckground = Image.createImage("/img/bg-02.png");
						break;
					case 2:
						otherEnemy = ImageLoader.getImage(ImageLoader.ENEMYHAT);
						otherEnemyType = Enemy.ENEMY_HAT;
						bckground = Image.createImage("/img/bg-03.png");
						break;
					case 3:
						otherEnemy = ImageLoader.getImage(ImageLoader.ENEMYBALL2); 
						otherEnemyType = Enemy.ENEMY_BALL2;
						bckground = Image.createImage("/img/bg-04.png");
						break;
					case 4:
						otherEnemy = ImageLoader.getImage(ImageLoader.ENEMYANTENNA); 
						otherEnemyType = Enemy.ENEMY_ANTENNA;
						bckground = Image.createImage("/img/bg-05.png");
						break;
					default:
						otherEnemy = ImageLoader.getImage(ImageLoader.ENEMYHAT);
						otherEnemyType = Enemy.ENEMY_HAT;
						bckground = Image.createImage("/img/bg-01.png");
						break;
					}
				System.gc();
			} catch (Exception e) {
				// couldn't load image
				e.printStackTrace();
				try {
					Thread.sleep(43);
					Thread.yield();
				} catch (final Exception ex){}

			}
		}
		
		Graphics g = gameScreen.getGraphics();
		
		g.setClip(0, 0, 136, 156);
		g.drawImage(bckground,0,0,Graphics.LEFT | Graphics.TOP);
		
		// draw platforms
		for (int i=0; i< platform.length; i++)
			if (pflist[i]!=null)
				pflist[i].draw(g);
		
		// draw bombs
		for (int i=0; i< bombs_list.length; i++)
			if (bombs[i]!=null){
				bombs[i].setClear(gameScreen);
				bombs[i].draw(g);
			}
		
		pflist = null;
		bckground = null;
		System.gc();
		System.out.println("BUILD SCREEN FINISHED:"+currentLevel);
	}
	
	/**
	 * Rebuilds the level.
	 */
	public void rebuildLevel() {

		Image bckground = null;

		try {
			switch (currentLevel % 5) {
			case 1:
				bckground = Image.createImage("/img/bg-02.png");
				break;
			case 2:
				bckground = Image.createImage("/img/bg-03.png");
				break;
			case 3:
				bckground = Image.createImage("/img/bg-04.png");
				break;
			case 4:
				bckground = Image.createImage("/img/bg-05.png");
				break;
			default:
				bckground = Image.createImage("/img/bg-01.png");
				break;
			}
		} catch (Exception e) {
			// couldn't load image
		}
		
		
		Graphics g = gameScreen.getGraphics();

		// The translation is reset so drawing uses level coordinates. Only remaining bombs are
		// redrawn, since collected ones were set to null.
		g.translate(-g.getTranslateX(),-g.getTranslateY());
		
		g.setClip(0, 0, 136, 156);

		if (bckground!=null) g.drawImage(bckground, 0, 0, Graphics.LEFT | Graphics.TOP);

		// get information and objects
		byte[][] platform = ImageLoader.getPlatformData(currentLevel);
	
		// layout platforms
		for (int i = 0; i < platform.length; i++) {
			// get platform code from list
			byte x = platform[i][0];
			byte y = platform[i][1];
			byte nr = platform[i][2];
			byte sidePF = platform[i][3];

			Platform pflist = new Platform(4 * x, 6 * y, nr, sidePF, currentLevel);

			pflist.draw(g);
		}

		// draw bombs
		for (int i = 0; i < bombs.length; i++)
			if (bombs[i] != null) {
				bombs[i].draw(g);
			}

		bckground = null;
	}

	protected void showNotify(){
		this.dirtyScreen = true;

	}
	
	protected void hideNotify(){
		switch (gameMode){
		// Losing the screen pauses the running, level-complete, death and start modes; menus keep
		// their mode.
		case 1: // must stop game and notify about it,
		case 3:
		case 4:
		case 11:
			oldGameMode = gameMode;
			gameMode = -1;
			currentString = "";
			break;
		default:
			break;
		}
		
	}

	public void buildStatusScreen(){
		if (statusGraphics == null){
			statusGraphics = statusScreen.getGraphics();
		}
		
		Graphics g = statusGraphics;
		
		// clear
		g.setColor(0x000000);
		g.setClip(0,0,statusScreen.getWidth(),statusScreen.getHeight());
		g.fillRect(0,0,statusScreen.getWidth(),statusScreen.getHeight());
		
		// rule
		g.setColor(0xffffff);
		g.drawLine(0,0,statusScreen.getWidth(),0);
		
		// lives
		for (int i=0; i < Player.player.lives && i<5; i++){
			// At most five life icons, 9 px apart, each a 7×7 cell of the status image at x 111.
			g.setClip(9*i+1,2,7,7);
			g.drawImage(ImageLoader.getImage(ImageLoader.STATUS),9*i+1-111,2,Graphics.TOP|Graphics.LEFT);
		}
		
		int pos = 54;
		
		g.setClip(pos,0,20,10);
		g.drawImage(ImageLoader.getImage(ImageLoader.STATUS),pos-40-40,3,Graphics.TOP|Graphics.LEFT);
		
		// level
		int div = 10;

		int k = currentLevel+1;

		pos+=23;
		
		for (int i=0; i<2; i++){
			g.setClip(pos+i*4,3,3,5);
			// Two digits of currentLevel+1, so index 4 shows 0 then 5.
			g.drawImage(ImageLoader.getImage(ImageLoader.STATUS),pos+i*4-k/div*4-40,3,Graphics.TOP|Graphics.LEFT);
			k=k%div;
			div/=10;
		}
		
		
		
	}
	
	/**
	 * Finish a level. Increse level number.
	 *  
	 * @return Game mode to switch to.
	 */
	public int finishLevel(){
		gameMode = 10; // show wait message
		doPaint = false;
		currentBomb = null;
		currentLevel++;
		
		// The game ends after level index 98. Backgrounds repeat every five levels via
		// currentLevel % 5.
		if (currentLevel == 99){
			return 2; // GAME OVER
		} else {
			buildLevel();
			startLevel();
			return 11;
		}
	}
	
	
	/**
	 * Capsulate some command-like codes in value key.
	 * 
	 * @return false if no special command was given.
	 * 
	 */
	public boolean CommandKey(int key){
		boolean ok = false;
		
		// '#' pauses any in-game mode and remembers it for resuming.
		if (gameMode==1 || gameMode==4 || gameMode==2 || gameMode==3 || gameMode==11){ // pause
			if (key=='#'){
				oldGameMode = gameMode;
				gameMode = -1;
				this.currentString = "";
				yesSelected = false;
				ok = true;
			} 
			
		} else
		
		/*
		 * Places where other command keys are active.
		 */
		if (gameMode==-1){
			// While paused, keys -3 and -4 move the Yes/No highlight. -5 confirms it as '*' (end
			// game) or '#' (resume), and -8 also resumes.
			if (key==-3) yesSelected=true; 
			if (key==-4) yesSelected=false;
			if (key==-5 && yesSelected) key = '*'; 
			if (key==-5 && !yesSelected) key = '#';
			
			if (key=='*'){
				
				showMenu();
				
				gameMode = 50;
				ok = true;
			} else if (key=='#' || key==-8){
				gameMode = oldGameMode;
				oldScrollX = 9999;
				ok = true;
			}
		} else if (gameMode == 50){
			if (key==-5){
				
				performCommand();

				ok = true;
			}
		} else if (gameMode==12 || gameMode==13){
			
			showMenu();

			gameMode = 50;

			actionAnimCount = 0;
			
			ok = true;
		} else if (gameMode==14){
			if (key=='*'){
				
				doPaint = false;
				bombs = null;
				enemies = null;
				otherEnemy	= null;
				displayText = null;
				System.gc();

				try { hiscores = Image.createImage("/img/hiscores.png");} catch (Exception e){}
				
				try {
					
					// always update the RMS
					StringBuffer buffer = new StringBuffer();
					for (int i=0; i<playerName.length; i++){
						// The name ends at the first unused slot "_", so an empty name is stored
						// as an empty string.
						if (playerName[i].equals("_")) break;
						buffer.append(playerName[i]);
					}
					
					storeLocalScore(Player.player.score, buffer.toString());
					// -97 makes the hi-score list scroll in from below.
					actionAnimCount = -97;
					gameMode = 13; // show hiscores-screen
					doPaint = true;
					
					System.out.println("good111");
				} catch (Exception e){
					
					
				}
				System.out.println("good");
				ok = true;
			} else if (key=='#'){
				gameMode = 50; 
				ok = true;
			}
			
			
		} else
		
			ok = false;
		
		return ok;
	}
	
	
	/**
	 * Changes players long-time key state flag to either on/off.
	 */
	protected void keyPressed(int keyCode){
		if (CommandKey(keyCode)) return;
	
		int action = 0;
		
		try {action = getGameAction(keyCode);} catch (Exception e){}
		
		// Only in the running game mode do keys steer the player.
		if (gameMode==1){	
			if (action == Canvas.FIRE || keyCode==Canvas.KEY_NUM5){
				currentKey = Canvas.FIRE;
				currentKeyState = PRESSED;
				lastFire = System.currentTimeMillis();
				
			} else if (action == Canvas.LEFT || keyCode==Canvas.KEY_NUM4) {
				currentKey = Canvas.LEFT;
				currentKeyState = PRESSED;
				
				if (gameMode==-1)
					chooseEndGame = true;
						
			} else if (action == Canvas.RIGHT || keyCode==Canvas.KEY_NUM6) {
				currentKey = Canvas.RIGHT;
				currentKeyState = PRESSED;
			
				if (gameMode==-1){
					chooseEndGame = false;
				}
			} else if (action == Canvas.UP || keyCode==Canvas.KEY_NUM2) { // be on top
				currentKey = Canvas.UP;
				currentKeyState = PRESSED;
			} else if (action == Canvas.DOWN || keyCode==Canvas.KEY_NUM8) {
				currentKey = Canvas.DOWN;
				currentKeyState = PRESSED;
			}
		} else if (gameMode==-1){
			// While paused, digit keys accumulate in currentString. A complete sequence below
			// switches its effect on and clears the string.
			switch (keyCode){
			case Canvas.KEY_NUM0:
				this.currentString = currentString + "0";
				break;
			case Canvas.KEY_NUM1:
				this.currentString = currentString + "1";
				break;
			case Canvas.KEY_NUM2:
				this.currentString = currentString + "2";
				break;
			case Canvas.KEY_NUM3:
				this.currentString = currentString + "3";
				break;
			case Canvas.KEY_NUM4:
				this.currentString = currentString + "4";
				break;
			case Canvas.KEY_NUM5:
				this.currentString = currentString + "5";
				break;
			case Canvas.KEY_NUM6:
				this.currentString = currentString + "6";
				break;
			case Canvas.KEY_NUM7:
				this.currentString = currentString + "7";
				break;
			case Canvas.KEY_NUM8:
				this.currentString = currentString + "8";
				break;
			case Canvas.KEY_NUM9:
				this.currentString = currentString + "9";
				break;
			}
			
			// processing toggle commands
			if (currentString.equals("667626")){
				// lives are no longer lost
				currentString = "";
				livesCheat = true;
				
			} else if (currentString.equals("783556")){
				gameMode = 3; // finished level successfully
				
				currentString = "";
			}
		} else if (gameMode==14){
			
			if (action == Canvas.LEFT || keyCode==Canvas.KEY_NUM4){
				// The cursor moves on a grid of ten columns by four rows, so charPos stays within
				// 0..39.
				int rem = charPos%10;
				if (rem>0) charPos--;
			} else if (action == Canvas.RIGHT || keyCode==Canvas.KEY_NUM6){
				int rem = charPos%10;
				if (rem<9) charPos++;
			} else if (action == Canvas.UP || keyCode==Canvas.KEY_NUM2){
				int lin = charPos/10;
				if (lin>0) charPos-=10;
			} else if (action == Canvas.DOWN || keyCode==Canvas.KEY_NUM8){
				int lin = charPos/10;
				if (lin<3) charPos += 10;
			} else if (action == Canvas.FIRE || keyCode==Canvas.KEY_NUM5){
				if (playerNamePos <= playerName.length-1) {
					// The last character '<' erases the current slot and steps back. Any other
					// character fills the slot and advances, up to slot 7.
					if (charPos==scoreChars.length()-1){
						playerName[playerNamePos] = "_";
						if (playerNamePos>0) playerNamePos--;
					} else {
						playerName[playerNamePos] = scoreChars.substring(charPos,charPos+1);
						if (playerNamePos<7) playerNamePos++;
					}
				}
				repaint();
			} 
		} else if (gameMode==50){
			if (action == Canvas.FIRE || keyCode==Canvas.KEY_NUM5){
				
				performCommand();
			} else if (action == Canvas.UP || keyCode==Canvas.KEY_NUM2){
				if (currentMenu>0) currentMenu--;
			} else if (action == Canvas.DOWN || keyCode==Canvas.KEY_NUM8){
				// currentMenu stays within 0..options.length-1.
				if (currentMenu<GameScreen.options.length-1) currentMenu++;
			} 
			
			repaint();
		} else {
			currentKeyState = RELEASED;
		}
	}
	
	/**
	 * Changes players long-time key state flag to off.
	 */
	protected void keyReleased(int keyCode){
		currentKeyState = RELEASED;
	}
	
	
	protected void keyRepeated(int keyCode){
	}

	/**
	* Ends the power mode when its time is up and spawns
	* the bonus and extra life coins.
	*/
	public void checkExtras(){
		// powerstate deactivates
		if (Player.player.powerMode && Player.player.powerTime--<0){
			// powerTime is post-decremented in the test above. Starting from 7*FRAMERATE = 84, the
			// test fails for 84 down to 0, so power mode ends on the 86th call.
			Player.player.powerMode = false;
			
			Enemy.resetRobotFactories();
			// there is delay before the robot factories start working normally again
			for (int i=0; i < robotFactories.length; i++){ 
				Enemy.wait[i] = 2*FRAMERATE; // start producing robots 2 seconds after end
				
				for (int j = 0; j < enemies.length; j++) { 
					// Robots of this factory that are still on screen are counted back into
					// producedRobots after the reset.
					if (enemies[j]!=null)
						if (enemies[j].factory == (byte)i)
							Enemy.producedRobots[i]++; // robots with this factory already on screen
				}
			}	

			int normal = 0;
			
			for (int j = 0; j < enemies.length; j++) { 
				if (enemies[j]!=null)
					if (enemies[j].type == Enemy.ENEMY_BIRD)
						normal ++;
			}
			
			// re-add missing level enemies
			short[][] enemy = ImageLoader.getEnemyData(currentLevel);
			
			for (int i = 0; i < enemy.length; i++) {
				short type = enemy[i][0];
				short x = enemy[i][1];
				short y = enemy[i][2];
				
				
				if (type == 2){
					// Type 2 level entries are matched against living birds. Only
					// entries beyond that count are respawned, each in the first free slot with ID
					// slot+3.
					if (--normal<0) {
						
						for (int j = 0; j < enemies.length; j++) { 
							if (enemies[j]==null) { 
								enemies[j] = Enemy.getEnemy();
								enemies[j].init(Enemy.ENEMY_BIRD, 
										 x * 4, 
										 y * 6,
									     ImageLoader.getImage(ImageLoader.ENEMYBIRD), j+3);
								break;
							}
						}
					}
				}
			}
		}
		
		// realize bonus 
		if (bonuscoin == null
				&& Player.player.score- Player.player.lastBonus >= BONUSAT
				&& Player.player.bonus < 5) { 
			
			// The bonus coin appears once BONUSAT (5000) points have been scored since the last
			// one, and only while the multiplier is below 5. If no enemy object is free the coin
			// stays null, and it is tried again on the next call. Its ID 1 sets enemymap bit 2,
			// which movePlayer tests with extras & 2.
			bonuscoin = Enemy.getEnemy();
			
			if (bonuscoin!=null){
				bonuscoin.init(Enemy.BCOIN, 
						Enemy.gridX[0] * 4, 
						Enemy.gridY[0] * 6,
					    ImageLoader.getImage(ImageLoader.EXTRAS), 1);
				bonuscoin.cyclesToRevision = 0;
				bonuscoin.cyclecount = 0;
				bonuscoin.speedX = 100; // always move this to the right
				bonuscoin.speedY = 0; 
				Player.player.lastBonus = Player.player.score;
			}
			
		} 
		
		// realize additional lives coin
		if (extracoin == null && Player.player.score- Player.player.lastExtra >= EXTRALIFEAT) { 
			
			// ID 2 sets enemymap bit 4, which is tested with extras & 4. Speeds are in hundredths
			// of a pixel, so ±100 moves one pixel per frame.
			extracoin = Enemy.getEnemy();
			
			if (extracoin!=null){
				extracoin.init(Enemy.ECOIN, 
						Enemy.gridX[0] * 4, 
						Enemy.gridY[0] * 6,
					    ImageLoader.getImage(ImageLoader.EXTRAS), 2);
				extracoin.cyclesToRevision = 0;
				extracoin.cyclecount = 0;
				extracoin.speedX = -100; // always move this to the left
				extracoin.speedY = 0; 
				Player.player.lastExtra = Player.player.score;
			}
		} 
		
	}
	
	
	/**
	* Tests the keyboard and moves the player and captures
	* the public variable currentBomb (another bomb is "captured" by player).
	* this also tests bomb collection
	*/
	public void movePlayer(){
		// player modes: 0=walk, 1=jumping up, 2=falling, 4=hovering
		byte xstep = 0;
		int  ystep = 0;
		
		lastDir = curDir; // remember latest key pressed 
		
		long time = System.currentTimeMillis();
		
		if (currentKeyState == PRESSED && currentKey == Canvas.LEFT){ // free move left
			xstep = -3;
			curDir = Canvas.LEFT;
			// Fire pressed within the last 500 ms turns a sideways move into a hover. Refreshing
			// lastFire lets continued movement keep hovering.
			if (Player.player.mode==4 || 
					time-this.lastFire<500){ // fire+move=hovering
				Player.player.mode = 4;
				
				// For non-negative values jumpSpeed cycles 0, 3, 6, 9, 1, ..., so the step
				// jumpSpeed/10 stays 0 or 1. Java's % keeps the sign, so a start of -30 gives -5.
				Player.player.jumpSpeed = (Player.player.jumpSpeed+3) % 11;
				
				hoverCounter = 0;
				
				lastFire = time;
				
			}

		} else if (currentKeyState == PRESSED && currentKey == Canvas.RIGHT){ // free move right
			xstep = 3;
			curDir = Canvas.RIGHT;
			if (Player.player.mode==4 || 
					time-this.lastFire<500){ // fire+move=hovering
				Player.player.mode = 4;
				
				Player.player.jumpSpeed = (Player.player.jumpSpeed+3) % 11;
				
				hoverCounter = 0;
				lastFire = time;
				
				
			}
			
		// pressed jump key and can jump
		} else if (currentKeyState == PRESSED && currentKey == Canvas.UP){ 
			
			if (Player.player.mode == 0){
				// A jump starts at -120, which is -12 px and is clamped to -7 below. It slows by 5
				// per frame, so it rises for 24 frames. A press soon after fire adds -24, which
				// gives 29 frames.
				Player.player.jumpSpeed = -120;
				Player.player.mode = 1;
				Player.player.score(10);
				if (powerball!=null) powerball.changePowertype();
				// jump even higher after doubleclick
				if (time-this.lastFire<500)
				Player.player.jumpSpeed -= 24;
				
			} else if (Player.player.mode == 1){
				Player.player.mode = 2;
				Player.player.jumpSpeed = -10;
			}		
			currentKeyState = RELEASED; // stop jumping storm		
		} else if (currentKeyState == PRESSED && currentKey == Canvas.DOWN){
			if (Player.player.mode == 2){
				Player.player.jumpSpeed += 20;
			} else 
				if (Player.player.mode == 4){
					Player.player.mode = 2;
					Player.player.jumpSpeed = 10;
				}

		// pressed stop key and can stop
		} else if (currentKeyState == PRESSED && currentKey == Canvas.FIRE){ 
			if (Player.player.mode==2 || 
				 Player.player.mode==1){
				
				Player.player.mode = 4;
				Player.player.jumpSpeed = 0;
				hoverCounter = 0;
				
			} else if (Player.player.mode==4){
				Player.player.mode = 4;
				
				Player.player.jumpSpeed = (Player.player.jumpSpeed+5)%11;
				hoverCounter = 0;

			}		
			currentKeyState = RELEASED; // stop jumping storm	
		}
				
		
		/*
		 * Move the player up/down either by falling, 
		 * by hovering or by moving.
		 */
		if (Player.player.mode == 2){
			// Gravity adds 5 per frame. The cap of 50 limits a fall to 5 px per frame.
			Player.player.jumpSpeed += 5;
			if (Player.player.jumpSpeed > 50) Player.player.jumpSpeed = 50; // stop speedup
			ystep = Player.player.jumpSpeed / 10; 
		} else if (Player.player.mode == 4){
			hoverCounter++;
			// A hover lasts four frames after its last refresh; then the player drops from rest.
			if (hoverCounter>3){
				Player.player.mode = 2;
				Player.player.jumpSpeed = 0;
			} else {
				ystep = Player.player.jumpSpeed / 10; 
			}
		} else if (Player.player.mode == 1){
			Player.player.jumpSpeed += 5;
			if (Player.player.jumpSpeed >=0) Player.player.mode = 2;
			ystep = Player.player.jumpSpeed / 10;
		}
		
		
		// Vertical steps stay within -7..6 px per frame, whatever the mode produced.
		if (ystep < -7) ystep = -7;
		else if (ystep > 6) ystep = 6;

		/*
		 * Test bomb collection.
		 */
		int[][] grid = Player.player.getGridPos(0,0);
		
		for (int i = 0; i < grid.length; i++) {
			byte structure = playfield[grid[i][1]][grid[i][0]];
			// Each cell's low three bits mark the powerball (ID 0 gives bit 1), the bonus coin (ID
			// 1 gives bit 2) and the extra coin (ID 2 gives bit 4). Enemies use ID 3 upward, so
			// bit 8 and higher. A short holds sixteen bits, which covers the ten enemy slots with
			// IDs 3 to 12.
			int enemyBits = enemymap[grid[i][1]][grid[i][0]] & ~7;
			int extras     = enemymap[grid[i][1]][grid[i][0]] & 7; // powerball, bonus and extra coin bits
			
			/*
			 * If it's a bomb.
			 */
			if (structure >= 50 && structure <= 80) {
				// Only tile values 50..80 are bombs; the bomb index is the tile value minus 50.
				int collectedbomb = playfield[grid[i][1]][grid[i][0]] - 50;
				
				if (bombs[collectedbomb]!=null){
					Player.player.score(bombs[collectedbomb].collect());
						
					if (bombs[collectedbomb] == currentBomb){
						Player.player.orderCollect++;
					}
				
					Player.player.bombCollect++;
					
					if (powerball==null) 
						Player.player.allbombs++;
					
					removeBomb(bombs[collectedbomb]);
			
					// A level holds 24 bombs, and the 24th collected ends it. Bombs taken in
					// ignition order count in orderCollect. 20, 21, 22 or 23 of them pay 10000,
					// 20000, 30000 or 50000; any other count pays nothing extra. paint shows the
					// same amounts, so change both together.
					if (Player.player.bombCollect >= 24){
						int bscore = 0;
						
						switch (Player.player.orderCollect){
							case 20: bscore = 10000; break;
							case 21: bscore = 20000; break;
							case 22: bscore = 30000; break;
							case 23: bscore = 50000; break;
						}
						Player.player.score += bscore;
						gameMode = 3; // well done/level complete!!
			
						playSound("level");
						
						return;
					} else 
					if (Player.player.allbombs>9 && powerball==null && !Player.player.powerMode){
						// allbombs only grows while no powerball is out. A powerball therefore
						// appears after ten such bombs, and never while one exists or power mode
						// runs.
						powerball = Enemy.getEnemy();
						if (powerball!=null) {
							Player.player.allbombs = 0;
							powerball.init(Enemy.POWERBALL, 
												    (playfield[0].length/2 - 1) * 4, 
												    (playfield.length/2 - 1) * 6,
												    ImageLoader.getImage(ImageLoader.EXTRAS), 0);
							// calcX and calcY are in hundredths of a pixel, so 6800 and 7800 place
							// the ball at pixel (68,78).
							powerball.calcX = 6800;
							powerball.calcY = 7800;
							powerball.x = powerball.calcX / 100;
							powerball.y = powerball.calcY / 100;
						}
					}
				}
				
				// The break ends the scan at the first bomb tile, so at most one bomb is collected
				// per frame.
				break;
				
			} else 
				// player is colliding with enemy
				if (enemyBits > 0) {
					if (Player.player.powerMode) {
						for (int k = 0; k < enemies.length; k++) {
							if (enemies[k] != null) {
								int bit = (1 << enemies[k].ID);

								if ((enemyBits & bit) > 0) {
									// destroy enemy
									for (int j = 0; j < scorePos.length; j++) {
										if (scorePos[j] == null) {
											// Popup entries are {type, x, y, value, frame}. The
											// enemy popup is 25 px wide and centred on the enemy:
											// a 15 px enemy at x 40 gives 40-(25-15)/2 = 35.
											scorePos[j] = new int[] {
													SCORE_ENEMY,
													enemies[k].x
															- ((25 - enemies[k].width) / 2),
													enemies[k].y
															- ((25 - enemies[k].height) / 2),
													Player.player.enemyCollect,
													0, };
											break;
										}
									}

									int[][] eGrid = enemies[k].getGridPos(0, 0);

									// remove bit from enemymap
									short bb = (short) (~bit);

									for (int j = 0; j < eGrid.length; j++) {
										int vx = eGrid[j][0];
										int vy = eGrid[j][1];

										// The last column and row are never written.
										// applyEnemyMove uses the same bounds when setting bits,
										// so clearing and setting stay symmetric.
										if (vx >= 0 && vx < enemymap[0].length - 1
												&& vy >= 0
												&& vy < enemymap.length - 1) {

											enemymap[vy][vx] = (short) (enemymap[vy][vx] & bb);
										}
									}

									Player.player.score(enemies[k].getPoints());
									Player.player.enemyCollect++;

									// The slot becomes free for moveEnemies to refill. Its bits
									// were removed first because a null slot is never visited
									// again to clear them.
									enemies[k].active = false; // remove right now
									enemies[k] = null;
									oldScrollX = -99;

								}
							}
						}
					} else {
						// seize, ouch (death!)
						if (!invincible) {
							// Mode 4 runs the death animation. The run loop takes the life after
							// 50 frames.
							gameMode = 4;
							actionAnimCount = 0;
							currentBomb = null;
							Player.player.die();
						}
					}

				} else if (extras > 0) {
					// test which type is on bitfield
					if ((extras & 1) == 1) {
						// collect powerball

						Player.player.powerMode = true;
						Player.player.powerTime = 7 * FRAMERATE; // ca 7 seconds

						// enemyCollect selects the enemy popup frame and counts up per kill. It
						// restarts with each powerball.
						Player.player.enemyCollect = 0;

						int[][] pGrid = powerball.getGridPos(0, 0);

						int bit = (1 << powerball.ID);

						// remove bit from enemymap
						short bb = (short) (~bit);

						for (int j = 0; j < pGrid.length; j++) {
							int vx = pGrid[j][0];
							int vy = pGrid[j][1];

							if (vx >= 0 && vx < enemymap[0].length - 1 && vy >= 0
									&& vy < enemymap.length - 1) {
								enemymap[vy][vx] = (short) (enemymap[vy][vx] & bb);
							}
						}

						powerball.active = false;
						powerball = null;

						oldScrollX = -99;
					}

					if ((extras & 2) == 2) {
						// collect bonus
						Player.player.bonus++;

						int[][] bGrid = bonuscoin.getGridPos(0, 0);

						int bit = (1 << bonuscoin.ID);

						// remove bit from enemymap
						short bb = (short) (~bit);

						for (int j = 0; j < bGrid.length; j++) {
							int vx = bGrid[j][0];
							int vy = bGrid[j][1];

							if (vx >= 0 && vx < enemymap[0].length - 1 && vy >= 0
									&& vy < enemymap.length - 1) {
								enemymap[vy][vx] = (short) (enemymap[vy][vx] & bb);
							}
						}

						bonuscoin.active = false;
						bonuscoin = null;

						oldScrollX = -99;
					}

					if ((extras & 4) == 4) {
						// collect extra life
						Player.player.lives++;

						int[][] xGrid = extracoin.getGridPos(0, 0);

						int bit = (1 << extracoin.ID);

						// remove bit from enemymap
						short bb = (short) (~bit);

						for (int j = 0; j < xGrid.length; j++) {
							int vx = xGrid[j][0];
							int vy = xGrid[j][1];

							if (vx >= 0 && vx < enemymap[0].length - 1 && vy >= 0
									&& vy < enemymap.length - 1) {
								enemymap[vy][vx] = (short) (enemymap[vy][vx] & bb);
							}
						}

						extracoin.active = false;
						extracoin = null;

						oldScrollX = -99;

						buildStatusScreen();
					}

				}
		}
		
		// getRealMoves resolves collisions for the whole step at once. It may also change the
		// player's mode and jumpSpeed.
		int[] move = getRealMoves(Player.player, xstep, ystep);
		Player.player.move(move[0], move[1]);
	}
	
	/**
	* Predicts, how a moving object will actually move
	* depending on collisions with level bounds.
	* 
	* @param obj	object for reference.
	* @param xstep	desired xstep.
	* @param ystep	desired ystep.
	* 
	* @return		the actual [xstep,ystep] 
	* 				that should be passed to obj.move. 
	*/
	public int[] getRealMoves
		(GameObject obj, int xstep, int ystep){
		
		// The tuned probes look 3 px further left and 3 px further down. A move that stops just
		// short of a wall or platform still snaps to it.
		int movX = checkXCollision(obj, xstep);
		int movX_tuned = checkXCollision(obj, xstep-3);
		int movY = checkYCollision(obj, ystep);
		int movY_tuned = checkYCollision(obj, ystep+3);
		
		// Example of the wall snap below: x=63 gives (63/4)*4 - 63 = -3, back to the 4 px tile
		// edge.
		int xA = xstep;
		int yA = ystep;

		
		// Near the left border the tuned probe reaches outside the map, which checkXCollision
		// counts as a wall. The plain result is used there instead.
		if (obj.x + xstep < 7){
			movX_tuned = movX;
		}
		
		/*
		 * Check collision on horizontal planes. 
		 */
		if	   (movX == COL_LEFT || movX == COL_RIGHT){
			
			// move up to the colliding frame step, including it.
			xA	   = (obj.x / 4) * 4 - obj.x;
			
		} else if (movX_tuned == COL_LEFT || movX_tuned == COL_RIGHT){
		
			// be satisfied with the tuned move
			xA	   = (obj.x / 4) * 4 - obj.x;
		
		}
		
		/*
		 * Check collision on vertical planes.
		 */
		if (obj.mode != 2 && obj.mode != 4){
			// While rising, hitting a platform snaps y to the 6 px row and starts a fall.
			if (obj.mode == 1){
				if (movY == COL_TOP || movY == COL_BOTTOM){
					// bumped the head, start falling
					yA = (obj.y / 6) * 6 - obj.y;
					obj.mode = 2;
					obj.jumpSpeed = -5;
				} else if (movY == COL_SKY){
					// The top of the map stops the jump at y 0.
					yA = 0 - obj.y ;
					obj.mode = 2;
					obj.jumpSpeed = 0;
				}
			} else if (obj.mode == 0 &&
					obj.mode != 1 &&
					obj.mode != 4 &&
					checkYCollision(obj,0)!= COL_ON_PF)  {
				// walked off a platform
				obj.mode = 2;
				// Walking off a platform starts a fall with a small initial speed.
				obj.jumpSpeed = 8;
			}
		} else 
		if (movY == COL_BOTTOM){
			
			// put it back 1 grid pos, not including
			yA = ((obj.y+ystep) / 6 - 1) * 6 - obj.y;
			// Landing snaps the feet one row above the platform: y=70 with ystep 5 gives
			// (75/6-1)*6 - 70 = -4.
			obj.mode = 0;
			obj.jumpSpeed = 0;
			
		} else if (movY_tuned == COL_BOTTOM){
			// put it back 1 grid pos, not including
			yA = ((obj.y+ystep+3) / 6 - 1) * 6 - obj.y;

			obj.mode = 0;
			obj.jumpSpeed = 0;
		
		} else 
		if (movY == COL_GROUND){
			// The ground line is (26-2)*6 = 144.
			yA    = (playfield.length-2)*6 - obj.y;
			obj.mode = 0;
			obj.jumpCounter = 0;
		} 
		
		return new int[] {xA,yA};
	}
	

	
	/**
	 * Tune movement to object parameters
	 * and keep object on playfield.
	 * 
	 * @param obj		the enemy object.
	 * @param xstep	desired x-movement.
	 * @param ystep	desired y-movement.
	 * 
	 * @return		actual movements [x,y]
	 */
	public int[] getEnemyMove(Enemy obj, int xstep, int ystep){
		// Enemy positions and steps are in hundredths of a pixel, with x = calcX/100. Steps are
		// capped at ±600, which is 6 px per frame.
		int xA = xstep;
		int yA = ystep;
		
		// limiters
		if (xA > 600) xA = 600; 
		else if (xA < -600) xA = -600;
		if (yA > 600) yA = 600; 
		else if (yA < -600) yA = -600;
		
		// The probe converts the step to whole pixels: calcX 6850 with xA 300 gives 7150/100 - 68
		// = 3.
		int movX = checkXCollision(obj, (obj.calcX + xA) / 100 - obj.x);
		
		int movY = checkYCollision(obj, (obj.calcY + yA) / 100 - obj.y);
		int movY_tuned = checkYCollision(obj, (obj.calcY + yA) / 100 - obj.y + 3);

		if (obj.mode == 2){ // falling
			if (movY == COL_BOTTOM){
				// put it back 1 grid pos, not including
				obj.calcY = ((obj.calcY + ystep) / 100 / 6 - 1) * 6*100;
				obj.mode = 0;
				obj.jumpSpeed = 0;
				yA = 0;
			
			} else if (movY_tuned == COL_BOTTOM){
				// put it back 1 grid pos, not including
				obj.calcY = (((obj.calcY + ystep) / 100 + 3) / 6 - 1) * 6*100;
				obj.mode = 0;
				obj.jumpSpeed = 0;
				yA = 0;
				
			} else if (movY == COL_GROUND){
				obj.calcY = (playfield.length-2) * 6*100;
				obj.mode = 0;
				obj.jumpSpeed = 0;
				yA = 0;
			} 
		} else if (obj.mode == 5){ // floating
			// Floating enemies bounce off every vertical limit, except birds. A bird only
			// stops, and the forced revision below makes it choose a new direction.
			if (movY == COL_TOP){
				yA    = 0;
				
				if (obj.type!=Enemy.ENEMY_BIRD){
					obj.speedY = -obj.speedY;
				}
				
			} else if (movY == COL_BOTTOM){
				yA    = 0;
				
				if (obj.type!=Enemy.ENEMY_BIRD){
					obj.speedY = -obj.speedY;
				}
				
			} else if (movY == COL_SKY){
				obj.calcY = 0;
				yA    = 0;
				
				if (obj.type!=Enemy.ENEMY_BIRD){
					obj.speedY = -obj.speedY;
				}
				
			} else if (movY == COL_GROUND){
				yA    = 0; 
				
				if (obj.type!=Enemy.ENEMY_BIRD){
					obj.speedY = -obj.speedY;
				}
				
			} 
		} else if (obj.mode == 0){ // walking
			if (checkYCollision(obj,0)!= COL_ON_PF)  {
				obj.mode = 2;
				obj.jumpSpeed = 8;
			}
		}
		
		/*
		 * Check collision on horizontal planes. 
		 */
		if (movX == COL_LEFT){
			// move up to the colliding frame step, including it.
			obj.calcX = (obj.x/4)*4*100;
			xA    = 0;
			
			// Robots (10) and the bonus and extra coins (98, 99) turn round at walls, keep walking
			// and are pushed 1 px (100) back out. All other types just reverse.
			if (obj.type!=Enemy.ENEMY_ROBOT && 
				obj.type!=Enemy.BCOIN &&
				obj.type!=Enemy.ECOIN){
				obj.speedX = -obj.speedX;
			} else {
				obj.mode = 0;
				obj.jumpSpeed = 0;
				obj.speedX = -obj.speedX;
				obj.cyclecount++;
				
				xA = 100;
			}
		} else if (movX == COL_RIGHT){
			// move up to the colliding frame step, including it.
			obj.calcX = (obj.x/4)*4*100;
			xA    = 0;
			
			if (obj.type!=Enemy.ENEMY_ROBOT && 
					obj.type!=Enemy.BCOIN &&
					obj.type!=Enemy.ECOIN){
				obj.speedX = -obj.speedX;
			} else {
				obj.mode = 0;
				obj.jumpSpeed= 0;
				obj.speedX = -obj.speedX;
				obj.cyclecount++;
				xA = -100;
			}
		}
		
		// a blocked move forces a new direction decision
		if ((xA != xstep || yA != ystep) && obj.type!=Enemy.ENEMY_ROBOT && obj.type!=Enemy.ENEMY_UFO){
			obj.cyclecount = obj.cyclesToRevision;
		}
		return new int[] {xA,yA};
	}
	
	
	
	
	/**
	* @param xstep		change to test obj.
	* @return 			map tile x-slot value
	*/
	public int checkXCollision(GameObject obj, int xstep){
		int[][] grid = obj.getGridPos(xstep,0); // test map-code at another slot
		int[] tile = new int[grid.length];
		
		for (int i = 0; i < tile.length; i++) {
			// Cells outside the map count as walls here.
			if (grid[i][0] < 0 || grid[i][1] < 0 
					|| grid[i][0] > playfield[0].length - 1
					|| grid[i][1] > playfield.length - 1)
				tile[i] = 1; // collision
			else
				tile[i] = playfield[grid[i][1]][grid[i][0]]%100;
		}
			
		// Grid entries 0 and 2 are taken as the left column and 1 and 3 as the right. The left
		// side wins when both hit.
		if (tile[0] == 1 || tile[2]==1){
			return COL_LEFT;
		} else if (tile[1] == 1 || tile[3]==1){
			return COL_RIGHT;
		} else
			return 0;
	}
	
	/**
	* @param ystep	change to test obj.
	* @return 		positionvalue uses slot [1]
	*/
	public int checkYCollision(GameObject obj, int ystep){
		// Any exception, such as a grid shorter than four entries, yields COL_NONE.
		try {
		int[][] grid = obj.getGridPos(0,ystep); // test map-code at another slot
		
		int[] tile = new int[grid.length];
		
		for (int i = 0; i < tile.length; i++) {
			
			// Unlike the x test, cells outside the map read as empty here. Leaving through the top
			// or the bottom is reported as COL_SKY or COL_GROUND.
			if (grid[i][0] >= 0 && grid[i][1] >= 0 
					&& grid[i][0] < playfield[0].length - 1
					&& grid[i][1] < playfield.length - 1)
				tile[i] = playfield[grid[i][1]][grid[i][0]]%100;
			else
				tile[i] = 0;
		}
		
		if (grid[0][1] < 0){
			return COL_SKY;
		} else if (grid[2][1] > playfield.length-1){ // figure is all below us
			return COL_GROUND;
		}
		
		
		if (tile[0] == 1 || tile[1]==1){
			return COL_TOP;
		} else if (tile[2] == 1 || tile[3]==1){
			return COL_BOTTOM;
		} else {
			// If nothing is touched, the row just below the figure decides whether it stands on a
			// platform. Past the second-last row it always counts as standing.
			int tx = grid[grid.length-1][1]+1;
			int type1=1, type2=1;
			
			if (tx < playfield.length-1){
				type1 = playfield[tx][grid[grid.length-2][0]]%100;
				type2 = playfield[tx][grid[grid.length-2][0]+1]%100;
			}
			
			if (type1 == 1 || type2==1){
				return COL_ON_PF;
			} else
				return COL_NONE;
		}
		} catch (Exception e){}
		
		return COL_NONE;
		
	}
	
	
	/**
	 * Moves the coins and enemies and spawns new robots.
	 * Factory robots reaching the ground turn into the level's
	 * other enemy or into a UFO.
	 */
	public void moveEnemies(){

		// Coins keep moving in power mode. Robots, spawning and the other enemies pause until
		// power mode ends.
		if (powerball!=null) applyEnemyMove(powerball);
		if (bonuscoin!=null) applyEnemyMove(bonuscoin);
		if (extracoin!=null) applyEnemyMove(extracoin);
		
		if (Player.player.powerMode) return; // disable

		/*
		 * Spawn and move enemies:
		 */
		Enemy o = null;
		
		for (byte i = 0; i < robotFactories.length; i++) { 
			// create robot first, then add it to list at given place
			o = Enemy.produceRobot(i);

			if (o != null) {
				// look for a slot to place the enemy
				
				for (int j = 0; j < enemies.length; j++) { 
					if (enemies[j]==null) { 
						o.ID = (short) (j+3); // IDs 0-2 are used by powerball, bonus coin and extra coin
						// add enemy
						enemies[j] = o;
						break;
					}
				}
			}
		}
		o = null;
		
		// move enemies
		for (int i=0; i<enemies.length; i++){
			Enemy e = enemies[i];
			if (e==null) continue;
			
			if (e.mode == 6){ // appearing
				e.appear();
				continue;
			}
			
			
			applyEnemyMove(e);

			if (e.type == Enemy.ENEMY_ROBOT) {
				// A robot reaching y 144 is re-initialised in its slot as a UFO (16) or as the
				// level's other enemy. It keeps the robot's factory and first plays appear mode 6.
				if (e.y >= (playfield.length - 2) * 6) {
					// keep the factory of the transformed robot
					int bit = e.factory;
					
					if (e.transformToUfo) 
						enemies[i].init(Enemy.ENEMY_UFO, 
							e.x,
							(playfield.length - 2) * 6,
							ImageLoader.getImage(ImageLoader.ENEMYUFO), i+3);
					else
						enemies[i].init(otherEnemyType, 
								e.x,
								(playfield.length - 3) * 6,
								otherEnemy, i+3);
					enemies[i].factory = (byte)bit;
					enemies[i].mode = 6;
					e = null;
					oldScrollX = -99;
				}
			}
		} // -- next enemy
	}
	
	

	/**
	 * Computes and applies the next move of the given enemy
	 * and updates its bits in the enemy map.
	 */
	
	public void applyEnemyMove(Enemy e) {
		int[] move = new int[] { 0, 0 };
		
		if (e.type == Enemy.ENEMY_ROBOT || e.type == Enemy.BCOIN || e.type == Enemy.ECOIN){
			int old = e.mode;
				move = getEnemyMove(e, e.speedX, e.speedY);
			
			if (e.mode==2){ // falling
				// On an edge, while cyclecount is below cyclesToRevision, the fall is cancelled
				// and the object walks back. Coins start with cyclesToRevision 0 and so always
				// drop. A falling step is jumpSpeed*10 hundredths, capped at 6 px.
				if (e.cyclecount++ < e.cyclesToRevision){
					e.mode = 0;
					e.jumpSpeed = 0;
					move[0] = (e.direction != 0 ? -100 : 100);
					move[1] = 0;
					e.speedX = -e.speedX;
				} else {
					e.jumpSpeed += 5;
					move[1] = e.jumpSpeed * 10;
					if (move[1]>600) move[1] = 600;
					move[0] = 0;
				}
			} else
			if (e.mode == 0 && old==2){
				// The first frame after landing stands still.
				move[1] = 0;
				move[0] = 0;
				e.cyclecount = 1;
			}
		
		} else if (e.type == Enemy.ENEMY_HAT || e.type == Enemy.ENEMY_ANTENNA) {
				/*
				 * Chase the player with a little randomness and inertia.
				 */
				if (e.cyclecount++ >= e.cyclesToRevision) {
					// Java's % keeps the sign, so the target is jittered by -16..16 px in x and
					// -19..19 px in y.
					int xvec = (Player.player.x + (random.nextInt()%17) - e.x);
					int yvec = (Player.player.y + (random.nextInt()%20) - e.y );

					// The next revision comes in (20 - level) plus -19..19 frames, and never fewer
					// than 5.
					e.cyclesToRevision = (20-currentLevel)+ (random.nextInt()%20);
					if (e.cyclesToRevision<5) e.cyclesToRevision = 5;
					e.cyclecount = 0;
				
					// The speed is 80 + 2 per level, in hundredths of a pixel per frame; at level
					// 5 that is 0.9 px.
					int vc = (80+currentLevel*2);
					int preX = e.speedX, preY = e.speedY;
					
					e.speedX = (xvec>=0?vc:-vc);
					e.speedY = (yvec>=0?vc:-vc);
					
					// keep the old speed as latency when the direction turned
					if (preX <0 && e.speedX<0) e.latencyX = 0; else
					if (preX >0 && e.speedX>0) e.latencyX = 0; else
						e.latencyX = preX;
					if (preY <0 && e.speedY<0) e.latencyY = 0; else
					if (preY >0 && e.speedY>0) e.latencyY = 0; else
						e.latencyY = preY;
					
					move[0] = e.speedX+e.latencyX;
					move[1] = e.speedY+e.latencyY;
				} else {
					move = getEnemyMove(e, e.speedX+e.latencyX, e.speedY+e.latencyY);
				}
				// Latency decays 2% per frame with integer truncation: 100, 98, 96, 94 ...
				e.latencyX = e.latencyX*98/100;
				e.latencyY = e.latencyY*98/100;
		} else if (e.type == Enemy.ENEMY_UFO) { 
			/*
			 * UFO: rush towards the player or calm down.
			 */
			if (e.cyclecount++ >= e.cyclesToRevision) {
				int xvec = (Player.player.x - e.x);
				int yvec = (Player.player.y - e.y );

				e.cyclecount = 0;
				
				// By precedence this is (nextInt() % 100) * 2, which ranges -198..198. It exceeds
				// 70 for remainders 36..99, about a third of the time.
				if (random.nextInt() % 100*2 > 70) {
					// The speed is seven hundredths per pixel of distance, and getEnemyMove limits
					// it to 6 px per frame.
					e.speedX = xvec * 7;
					e.speedY = yvec * 7;
					e.cyclesToRevision = 42;
				} else {
					// take a quick calm down move
					e.speedX = 1;
					e.speedY = -20;
					e.cyclesToRevision = 80;
				}
			} else {
				move = getEnemyMove(e, e.speedX, e.speedY);
			}

		} else
			if (e.type == Enemy.ENEMY_BIRD) { 
					if (e.cyclecount++ >= e.cyclesToRevision) {

						/*
						 * Pick the free direction that leads towards the player.
						 */
						int xvec = (Player.player.x - e.x);
						int yvec = (Player.player.y - e.y );

						// shorter delay with high levels
						e.cyclesToRevision = (30-currentLevel);
						
						if (e.cyclesToRevision<5) e.cyclesToRevision = 5;
						
						e.cyclecount = 0;
						
						int vc = (90+currentLevel*2);
						// Direction indices: 0 left, 1 right, 2 stand still, 3 up, 4 down.
						byte prefDir = 2;
						byte prefDir2 = 2;
						byte prevDir = 2;
						
						// direction that would turn back
						if (e.speedX < 0) prevDir = 1; else 
						if (e.speedX > 0) prevDir = 0; 
						// prevDir is the reverse of the current motion; a vertical speed overrides
						// a horizontal one.
						if (e.speedY < 0) prevDir = 4; else 
						if (e.speedY > 0) prevDir = 3; 
						
						if (xvec*xvec > yvec*yvec){ // test x primary, y secondary
							prefDir = (byte)(xvec>=0?1:0);
							prefDir2 = (byte)(yvec>=0?4:3);
						} else {
							prefDir = (byte)(yvec>=0?4:3);
							prefDir2 = (byte)(xvec>=0?1:0);
						}
						
						int[] dirlist = new int[] {0,0,0,0,0};
						
						int[][] grid = e.getGridPos(0,0);
						
						for (int i=0; i<dirlist.length; i++){
							byte dx = 0;
							byte dy = 0;
							
							if (i == 0) dx = -1;
							else if (i == 1) dx = 1;
							else if (i == 3) dy = -1;
							else if (i == 4) dy = 1;
							
							dirlist[i] = 1; // available
							
							for (int j=0; j<grid.length; j++){
								// Cells on the outer border count as blocked, because the test
								// uses <= 0 and >= length-1. Platform tiles are blocked too.
								if (grid[j][0]+dx <= 0 || grid[j][1]+ dy <= 0 
										|| grid[j][0] + dx >= playfield[0].length-1 
										|| grid[j][1] + dy >= playfield.length-1 
										|| (playfield[grid[j][1]+dy][grid[j][0]+dx]%100)==1){
								
									// not available for this part
									dirlist[i] = -99;
									break;
								}
							}
							
							// Ratings: blocked -99, free 1, +2 for the main direction towards the
							// player, +1 for the other axis.
							if (i==prefDir){
								if (dirlist[i]>0){ 
									dirlist[i]+=2; // preferred
								}
							}
							
							if (i==prefDir2){
								if (dirlist[i]>0){ 
									dirlist[i]+=1; // preferred
								}
							}

						}
						
						
						// avoid turning back
						dirlist[prevDir] = -1;
						// never stand still
						dirlist[2] = -99;
						
						// pick the best rated direction
						byte chooseDir = 2;
						// Turning back rates -1, so it is chosen only when everything else is
						// blocked. With strict < the lowest index wins among equal ratings. If all
						// directions are -99, chooseDir stays 2 and the switch keeps the old
						// speed.
						for (int i=0; i<dirlist.length; i++){
							if (dirlist[chooseDir] < dirlist[i]){
								chooseDir = (byte)i;
							}
						}
						
						switch (chooseDir){
						case 0: // left
							e.speedX = -vc;
							e.speedY = 0;
							break;
						case 1: // right
							e.speedX = vc;
							e.speedY = 0;
							break;
						case 3: // up
							e.speedY = -vc;
							e.speedX = 0;
							break;
						case 4: // down
							e.speedY = vc;
							e.speedX = 0;
							break;
						}  
						
					} else {
						move = getEnemyMove(e, e.speedX, e.speedY);
					}
			} else if (e.type == Enemy.ENEMY_BALL || e.type == Enemy.ENEMY_BALL2 || e.type == Enemy.POWERBALL) {
				move = getEnemyMove(e, e.speedX, e.speedY);
			}

		// move on grid
		int[][] grid = e.getGridPos(0, 0);
		// clear enemy at old place in grid
		int bit = (1 << e.ID);
		// Bits are cleared at the old cells before the move and set at the new ones after it. A
		// cell thus holds only the bits of objects overlapping it now.
		short bb = (short) (~bit);

		for (int i = 0; i < grid.length; i++) {
			int x = grid[i][0];
			int y = grid[i][1];

			if (x >= 0 && x < enemymap[0].length - 1 && y >= 0
					&& y < enemymap.length - 1) {

				enemymap[y][x] = (short) (enemymap[y][x] & bb);
			}
		}

		e.move(move[0], move[1]);

		// place the enemy on its new slots in the grid
		grid = e.getGridPos(0, 0);

		for (int i = 0; i < grid.length; i++) {
			int x = grid[i][0];
			int y = grid[i][1];

			if (x >= 0 && x < enemymap[0].length - 1 && y >= 0
					&& y < enemymap.length - 1) {

				enemymap[y][x] = (short) (enemymap[y][x] | bit);
			}
		}

	}
	
	
	/**
	 * Paint the playfield to get an actual view.
	 */
	public void paint(Graphics g){
		System.out.println(gameMode);
		
		Graphics save= g;
		g.translate(-g.getTranslateX(),-g.getTranslateY());
		
		switch (gameMode){
		case 1:
		case 2: // game over
		case 3: // level complete
		case 11: 
		case 12: 
		case 14:
		case 50:
		case -1:
			// The modes listed above draw into an off-screen buffer 18 px taller than the canvas,
			// which is copied at the end. Other modes drop the buffer and draw directly.
			if (swapbuffer==null){
				System.gc();
				swapbuffer = Image.createImage(getWidth(),getHeight()+18);
				firstPaint = true;
			}
			if (swapbuffer!=null){
				g = swapbuffer.getGraphics();
				g.translate(-g.getTranslateX(),-g.getTranslateY());
			}
			
			break;
		default:
			swapbuffer = null;
		}
		
		
		if (gameMode==10 || gameMode==24){ // wait mode
			g.setClip(0,0,getWidth(),getHeight()+18);
			g.setColor(0);
			g.fillRect(0,0,getWidth(),getHeight()+18);
			g.setColor(0xffff40);
			g.drawString("Please wait",getWidth()/2-g.getFont().stringWidth("Please wait")/2,50,Graphics.TOP | Graphics.LEFT);
			return;
		}

		if (!doPaint || firstPaint){
			firstPaint = false;
		
			g.setClip(0, 0, getWidth(),getHeight()+18);
			g.setColor(0x000000);
		}
		
		if ( gameMode == 1 || gameMode==-1 || gameMode == 11 || gameMode ==4  ){
			/*
			 * Draw current frame.
			 */
			int scrx = 0 , scry = 0;
			
			// A 128×117 window scrolls over the 136×156 level, so scrx spans 0..8 and scry spans
			// 0..39. At y=72, scry = -9 + 39*72/117 = 15.
			scrx = 8 * Player.player.x / 128;
			scry = -9 + 39 * Player.player.y  / (128-11);
				
			if (scrx<0) scrx = 0; else 
			if (scrx>8) scrx = 8;
			
			if (scry<0) scry = 0; else 
			if (scry>39) scry = 39;
			
			g.setClip(0, 0, 128,128);
			
			g.drawImage(gameScreen,-scrx,-scry,Graphics.TOP|Graphics.LEFT);
			
			oldScrollX = scrx;
			oldScrollY = scry;
			
			/*
			 * Score popups.
			 */
			for (int i=0; i<scorePos.length; i++){
				if (scorePos[i]!=null){
					// Frames 0..3 draw the collect animation. Every test in this chain
					// post-increments the counter, so later phases advance it by up to four per
					// paint. Bomb popups with value -1 are removed at the first check after the
					// animation. Others show their score until the counter passes 40.
					if (scorePos[i][4]++<=3){
						if (scorePos[i][0]==SCORE_BOMB){
							g.setClip(scorePos[i][1]-2-scrx,scorePos[i][2]-4-scry, 12, 12); 
							g.drawImage(bombCollect,scorePos[i][1]-2-72-scrx-(scorePos[i][4]-1)*12,scorePos[i][2]-4-scry,Graphics.TOP|Graphics.LEFT);
						} else if (scorePos[i][0]==SCORE_ENEMY){
							g.setClip(scorePos[i][1]-2-scrx,scorePos[i][2]-4-scry, 25, 25); 
							g.drawImage(enemyCollect,scorePos[i][1]-2-scrx-(scorePos[i][4]+2)*25,scorePos[i][2]-4-scry,Graphics.TOP|Graphics.LEFT);
						}
					} else
						if (scorePos[i][4]++==5){
							if (scorePos[i][0]==SCORE_BOMB){
								if (scorePos[i][3] < 0){
									scorePos[i] = null;
								}
							}
						} else
					
					if (scorePos[i][4]++>40){
						scorePos[i] = null;
					} else if (scorePos[i][4]++>8){
						
						g.setClip(scorePos[i][1]-scrx-5,scorePos[i][2]-scry,16,6);
						// scoreImg has 16 px cells: scorePos[3] picks the value cell and bonus+8
						// picks the multiplier cell.
						g.drawImage(scoreImg,scorePos[i][1]-5-scrx-scorePos[i][3]*16,scorePos[i][2]-scry,Graphics.TOP|Graphics.LEFT);
						
						if (Player.player.bonus>1){
							g.setClip(scorePos[i][1]-scrx-5+8,scorePos[i][2]-scry+7,16,6);
							g.drawImage(scoreImg,scorePos[i][1]-scrx-5+8-(Player.player.bonus+8)*16,scorePos[i][2]-scry+7,Graphics.TOP|Graphics.LEFT);
						}
					}
				}
			}
		
			/*
			 * Draw the ignited bomb.
			 */
			if (currentBomb!=null){
				currentBomb.draw(g,currentBomb.x-scrx,currentBomb.y-scry);
			}
			
			if (gameMode != 11) {
				// draw enemies
				for (int i=0; i< enemies.length; i++)
					if (enemies[i]!=null)
						enemies[i].draw(g,enemies[i].x-scrx,enemies[i].y-scry);
				
				// draw powerball
				if (powerball!=null)
					powerball.draw(g,powerball.x-scrx,powerball.y-scry);
				
				// draw bonuscoin
				if (bonuscoin!=null)
					bonuscoin.draw(g,bonuscoin.x-scrx,bonuscoin.y-scry);
			
				// draw extralife coin
				if (extracoin!=null)
					extracoin.draw(g,extracoin.x-scrx,extracoin.y-scry);
			}
			
			// draw player
			int rX = Player.player.x-scrx;
			int rY = Player.player.y-scry;
			
			Player.player.draw(g,rX, rY);
			
			/*
			 * Draw status screen.
			 */
			
			g.setClip(0, 117, 128, 11);
			
			g.drawImage(
					statusScreen,
					0,117,
					Graphics.LEFT|Graphics.TOP
			);
				
			if (gameMode == 4){ // were just killed
				int live = Player.player.lives-1;
				
				if (live > 4) live = 4;
				// The life being lost blinks, drawn every third frame and blanked otherwise. The
				// icon index is capped at the fifth, matching buildStatusScreen's limit.
				g.setClip(9*live+1, 118,7,7);
				
				if (actionAnimCount%3==0)
					g.drawImage(
						ImageLoader.getImage(ImageLoader.STATUS),
						9*live+1-111,118,
						Graphics.TOP | Graphics.LEFT
						
					);
				else {
					g.setColor(0);
					g.fillRect(9*live+1, 118,7,7);
				}
				
			} 
			
			// Seven 4 px digits from the status image, so score 1234 draws as 0001234.
			int div = 1000000;
			
			int k = Player.player.score;

			for (int i=0; i<7; i++){
				g.setClip(100+i*4,120,3,5);
				g.drawImage(ImageLoader.getImage(ImageLoader.STATUS),100+i*4-k/div*4,120,Graphics.TOP|Graphics.LEFT);
				k=k%div;
				div/=10;
			}
			
				
			if (gameMode == 11){ // show "game start" message over orig. game screen
				g.setClip(0, 0, 128,117);
				
				g.setColor(0);
				g.setFont(fontB);
				int width = fontB.stringWidth("START!");

				g.fillRoundRect(64-width/2-5,
							   58-fontB.getHeight()/2-3,
							   width+10,fontB.getHeight()+6,
							   6,6
				);
				
				g.setColor(0xffffff);
				g.drawRoundRect(64-width/2-5,
						   58-fontB.getHeight()/2-3,
						   width+10,fontB.getHeight()+6,
						   6,6
				);
				
				g.setColor(colortab[actionAnimCount % colortab.length]);
				g.drawString("START!",64-width/2,58-fontB.getHeight()/2,Graphics.TOP|Graphics.LEFT);
				
				
			} else
			
			if (gameMode == -1){
				g.setClip(0, 0, 128,117);

				g.setColor(0);
				g.setFont(fontB);
				int pwidth = fontB.stringWidth("<PAUSED>");
				int mwidth = fontM.stringWidth("End game?");
				int nwidth = fontM.stringWidth("No");
				
				/*
				 * Draw the window.
				 */
				int cli = 20, clb = 10;
				g.setColor(0xffffff);

				g.fillRoundRect(clb,cli,128-clb*2,117-cli*2,6,6);
				g.setColor(0);
				g.drawRoundRect(clb,cli,128-clb*2,117-cli*2,6,6);
				
				
				
				cli+=3;				
				
				g.drawString("<PAUSED>",64-pwidth/2,cli,Graphics.TOP|Graphics.LEFT);
				g.setFont(fontM);
				cli+=3+fontB.getHeight();				
				
				g.drawString("End game?",64-mwidth/2,cli,Graphics.TOP|Graphics.LEFT);
				
				cli = 95-fontM.getHeight();
				if (yesSelected){
					g.drawRoundRect(clb+3,cli-2,clb+20,12,6,6);
				} else {
					g.drawRoundRect(108-clb-nwidth,cli-2,clb+20,12,6,6);
				}
				
				g.drawString("Yes",clb+7,cli-1,Graphics.TOP|Graphics.LEFT);
				g.drawString("No",118-clb-nwidth,cli-1,Graphics.TOP|Graphics.LEFT);
			}
			
		}
	
		
if (gameMode == 3){
		
		/*
		 * Show frame with level results.
		 */
		g.setClip(0, 0, 128,117);
		
		g.drawImage(
				gameScreen,0,0,
				Graphics.LEFT|Graphics.TOP
		);

			
		String[] messages;
		
		int cli = 20, clb = 10;
		
		// These amounts repeat the bonus table in movePlayer; keep both matched.
		if (Player.player.orderCollect>=20){
			
			messages = new String[] {"Bonus", Player.player.orderCollect + " Firebombs", "20000"}; 
			
			/*
			 * Draw the window.
			 */
			
			g.setColor(0xffffff);

			g.fillRoundRect(clb,cli,128-clb*2,117-cli*2,6,6);
			g.setColor(0);
			g.drawRoundRect(clb,cli,128-clb*2,117-cli*2,6,6);
			
			switch (Player.player.orderCollect){
				case 20: messages[2]="10000";break;
				case 21: messages[2]="20000";break;
				case 22: messages[2]="30000";break;
				case 23: messages[2]="50000";break;
			}
			
			int pwidth = fontB.stringWidth(messages[0]);
			int mwidth = fontM.stringWidth(messages[1]);
			int ywidth = fontM.stringWidth(messages[2]);
			
			
			/*
			 * Center messages.
			 */
			cli+=3;
			g.setFont(fontB);
			g.drawString(messages[0],64-pwidth/2,cli,Graphics.TOP|Graphics.LEFT);
			
			g.setFont(fontM);
			cli+=5+fontB.getHeight();
			g.drawString(messages[1],64-mwidth/2,cli,Graphics.TOP|Graphics.LEFT);

			cli+=3+fontM.getHeight()+2;
			g.drawString(messages[2],64-ywidth/2,cli,Graphics.TOP|Graphics.LEFT);
		} else {
			
			String msg = "Well done";
			
			int width = fontB.stringWidth(msg);

			g.setColor(0);

			g.fillRoundRect(64-width/2-5,
						   58-fontB.getHeight()/2-3,
						   width+10,fontB.getHeight()+6,
						   6,6
			);
			
			g.setColor(0xffffff);
			g.drawRoundRect(64-width/2-5,
					   58-fontB.getHeight()/2-3,
					   width+10,fontB.getHeight()+6,
					   6,6
			);

			g.setFont(fontB);
			
			g.setColor(colortab[actionAnimCount % colortab.length]);
			g.drawString("Well done",64-width/2,58-fontB.getHeight()/2,Graphics.TOP|Graphics.LEFT);
		}
		
	}	
		
	
	if (gameMode == 2){
		
		/*
		 * Show game over frame.
		 */
		g.setClip(0, 0, 128,128);
		
		g.drawImage(
				gameScreen,-oldScrollX,-oldScrollY,
				Graphics.LEFT|Graphics.TOP
		);

		g.setColor(0);
		g.setFont(fontB);
			
		int width = fontB.stringWidth("Game Over");

		g.fillRoundRect(64-width/2-5,
					   58-fontB.getHeight()/2-3,
					   width+10,fontB.getHeight()+6,
					   6,6
		);
		
		g.setColor(0xffffff);
		g.drawRoundRect(64-width/2-5,
				   58-fontB.getHeight()/2-3,
				   width+10,fontB.getHeight()+6,
				   6,6);
		
		g.setColor(colortab[actionAnimCount % colortab.length]);
		g.drawString("Game Over",64-width/2,58-fontB.getHeight()/2,Graphics.TOP|Graphics.LEFT);
	}
	
	/* **************
	 *  main menu 
	 * **************
	 */
	
	if (gameMode == 50){
		
		/*
		 * Clear.
		 */
		g.setClip(0,0,getWidth(),getHeight()+18);
		g.setColor(0);
		g.fillRect(0,0,getWidth(),getHeight()+18);
		
		
		int myoff = 128 - elite.getWidth() - 2 - 5;
		g.drawImage(elite,myoff,128-elite.getHeight()-2,Graphics.TOP|Graphics.LEFT);
		
		// logo
		
		g.setClip(64-logo.getWidth()/2,5,logo.getWidth(),43);
		// The logo strip has three frames 42 px apart, and the 43 px clip shows one at a time.
		g.drawImage(logo, 64-logo.getWidth()/2,5-actionAnimCount*42,Graphics.TOP|Graphics.LEFT);
		
		
		actionAnimCount = (actionAnimCount+1)%3;
		
		g.setClip(0,0,128,128);
		g.setColor(0xf0f000);
		g.setFont(fontSB);
		
		int x = 30;
		int y = 51;
		
		// draw menu
		for (int i=0; i<GameScreen.options.length; i++){
			if (i==currentMenu){
				g.setColor(0xf01010);
				g.setClip(x-17,y+i*fontSB.getHeight()-3,15,15);
				g.drawImage(ImageLoader.getImage(ImageLoader.PLAYER),x-17,y-3+i*fontSB.getHeight(),Graphics.TOP|Graphics.LEFT);
			} else {
				g.setColor(0xf0f000);
			}
			g.setClip(0,0,128,128);

			// Menu entry 2 is the sound toggle and shows its state.
			if (i==2)
				g.drawString(GameScreen.options[i]+(doSound?" is ON":" is OFF"),x, y+i*fontSB.getHeight() , Graphics.TOP|Graphics.LEFT);
				else
				g.drawString(GameScreen.options[i], x, y+i*fontSB.getHeight() , Graphics.TOP|Graphics.LEFT);
		}
		
	} else
	
	/* **************
	 *  About screen
	 * **************
	 */

	if (gameMode==12){
		
		
		/*
		 * Clear.
		 */
		g.setClip(0,0,128,128);
		g.setColor(0);
		g.fillRect(0,0,128,128);
		
		// each text line starts with a font index and a color index digit
		
		int col[] = new int[]{0x000000,0xE0E0E0,0xf0f0f0, 0xd0d0d0};
		Font fonts[] = new Font[]{
				Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_ITALIC,Font.SIZE_MEDIUM),
				Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM),
				Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_ITALIC,Font.SIZE_MEDIUM),
				Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_MEDIUM),
		};
		
		
		// Text scrolls 2 px per frame; each time a line has passed, the start pointer moves on and
		// wraps. rws covers 112 px plus six spare lines: ysize 16 gives 7 + 6 = 13.
		int ysize = fontSB.getHeight()+2;
		
		int rws = 112/(ysize);
		rws += 6;
		
		/*
		 * Build textfile, until page is full.
		 */
		g.setClip(0, 0, 128, 128);
		
		if (displayText==null) return;

		aboutScroll-=2;
		
		if (aboutScroll<=0){ 
			aboutScroll = ysize;
			aboutPointer = (aboutPointer+1)%displayText.length;
		}

		actionAnimCount = (actionAnimCount+1)%3;
		
		int off = aboutScroll-(43+ysize);
		
		int row = aboutPointer;
		
		for (int i=0; i<rws; i++){
			
			int fcol = 0, fonti = 0;
			// Each line starts with a font digit 0..3 and a colour digit 0..3, so it needs at
			// least two characters. The rest is text or one of the image markers [BJ], [EEMO],
			// [ELITE].
			String text = displayText[row].substring(2);
			
			int ofs = 0;
			
			try {
				fonti = displayText[row].charAt(0)-48;
				fcol = displayText[row].charAt(1)-48;
				
			} catch (Exception e){}
			
			// get font info
			g.setFont(fonts
					[fonti]);
			g.setColor(col
					[fcol]);
			
			ofs = g.getFont().stringWidth(text);

			g.setClip(0, 0, 128, 128);
			
			if (text.equals("[BJ]")){
				int pheight = 43;
				if (off+pheight>128) pheight = 128-off;
				g.clipRect(0,off,128,pheight);
				g.drawImage(logo,64-logo.getWidth()/2,off-actionAnimCount*42,Graphics.TOP|Graphics.LEFT);
			} else
			if (text.equals("[EEMO]")){
				g.drawImage(eemo,64-eemo.getWidth()/2,off,Graphics.TOP|Graphics.LEFT);
			} else 
			if (text.equals("[ELITE]")){
				g.drawImage(elite,64-elite.getWidth()/2,off-2,Graphics.TOP|Graphics.LEFT);
			} else g.drawString(text,64-ofs/2,off,Graphics.TOP|Graphics.LEFT);
			
			
			off+=ysize;
			row = (row+1) % displayText.length;
		}
		
	}
	
	/*
	 * Hi-Score display
	 */
		
	if (gameMode==13){
		
		Font hfont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		/*
		 * Clear.
		 */
		g.setClip(0,0,128,getHeight()+18);
		g.setColor(0);
		g.fillRect(0,0,128,getHeight()+18);
		
		int off = 1; 
		
		if (hiscores!=null){
			g.drawImage(hiscores,getWidth()/2-hiscores.getWidth()/2,off,Graphics.TOP|Graphics.LEFT);
			off+=hiscores.getHeight()+2;
		} else {
			g.setColor(0xffff80); // yellow title
			g.setFont(fontB);
			g.drawString("Hi-Scores",128/2,1,Graphics.TOP|Graphics.HCENTER);
			g.drawLine(0,1+fontB.getHeight(),128,1+fontB.getHeight());
			off += 1 + fontB.getHeight()+2;
		}
		
		int fh = hfont.getHeight();
		
		g.setFont(hfont);
		
		int off2 = 1;
		
		g.setClip(0,off,128,117);
		
		// The list moves up one pixel per paint. Once all ten rows have passed it restarts below
		// the visible area; the start value of -97 makes it scroll in from below.
		off -= actionAnimCount;
		
		if (actionAnimCount++ > 10*(fh+1)+5) actionAnimCount=(-117)+(fh+4);
		
		/*
		 * Local scores.
		 */
		
		for (int i=0; i<10; i++){
			try {
                StringBuffer lbuf = new StringBuffer();
				
				int lst = 1000000;
				int num = scores[i];

				// Scores print as seven digits with leading zeros, and ranks as 01..10.
				for (int k=0; k<7; k++){
					
					lbuf.append(num / lst);				
					num = num % lst;
					lst /= 10;
				}
				
				int li = (actionAnimCount+i) % colortab.length;
				
				// The counter is negative while the list scrolls in, and % keeps the sign, so the
				// index is made positive.
				if (li < 0) li = -li;
				
				g.setColor(colortab[li]);
				
				g.drawString(
						((i+1)>=10?"":"0") + 
						((i+1)) +
						". " + lbuf.toString() + " "+
						scoreNames[i],
						off2+5,
						off,Graphics.TOP|Graphics.LEFT);
				
				off += fh+2;
                
			}
			catch (final Exception ioe){
			
            } 
			
			
		}
		
		
	} else
	
	/*
	 * Hi-score: enter name for the score you just had.
	 */
	
	if (gameMode==14){
		/*
		 * Clear.
		 */
		g.setClip(0,0,128,getHeight()+18);
		g.setColor(0);
		g.fillRect(0,0,128,128);
		
		
		/*
		 * Header
		 */
		int off = 1;
		
		g.setColor(0xf0f0c0);
		g.setFont(fontB);
		g.drawString("Enter name",128/2-fontB.stringWidth("Enter name")/2,off,Graphics.TOP|Graphics.LEFT);
		g.drawLine(0,off+fontB.getHeight(),128,off+fontB.getHeight());
		off += 3+fontB.getHeight();
		
		// chw holds the font height and chh the width of a W. The eight name slots are spaced
		// chh+3 px apart and centred.
		int chw = fontSB.getHeight();
		int chh = fontSB.stringWidth("W");
		int dist = chh+3, dis = 3, coff;
		
		g.setColor(0xc0d0d0);	
		g.setFont(fontSB);
		coff = (128-(chh+dis)*8+dis)/2+chh/2;
		
		/*
		 * Score
		 */
		
		String scor = "Score: " + Player.player.score;

		g.drawString(
				   scor,
				   getWidth() / 2,
				   off, Graphics.HCENTER | Graphics.TOP);
		
		/*
		 * Commands and names.
		 */
		
		g.setColor(0x00f0a0);
		
		g.drawString("Ok *",5,getHeight()+4,Graphics.TOP|Graphics.LEFT);
		g.drawString("# Cancel",getWidth()-5,getHeight()+4,Graphics.TOP|Graphics.RIGHT);
		
		g.setColor(0xc0d0d0);
		off+=1+chw;
		
		for (int i=0; i<playerName.length; i++){
			
			String name = null;
			// The slot being edited shows the character under the cursor, unless the cursor is on
			// the erase character '<'.
			if (i == playerNamePos && charPos != scoreChars.length()-1){
				g.setColor(colortab[actionAnimCount%colortab.length]);
				name = scoreChars.substring(charPos,charPos+1);
			
			} else {
				g.setColor(0xc0d0d0);
				name = playerName[i];
			}
			
			g.drawString(name, coff+i*dist, off, Graphics.HCENTER | Graphics.TOP);	
		}
		
		
		off += 2+chw;
		
		// draw the character grid
		
		coff = (128-10*(chh+2)+2)/2;
		
		g.setColor(0x80888f);
		
		// 40 characters in rows of ten give four rows, matching the cursor limits in keyPressed.
		int yrs = scoreChars.length()/10;
		for (int j = 0; j<yrs; j++)
		for (int i = 0; i<10; i++){
			int chpos = (i+j*10) % scoreChars.length();
			
			String name;
			name = scoreChars.substring(chpos,chpos+1);
					
			g.drawString(name, coff +i*(chh+2)+chh/2, off + j*(chw+2), Graphics.HCENTER | Graphics.TOP);

		}

		int chi = charPos%10;
		int chj = charPos/10;
		
		g.setColor(colortab[actionAnimCount++%colortab.length] );
		g.drawRect(
				coff +chi*(chh+2)-1,
				off + chj*(chw+2)-1,
				chh+2,chw+2);
		
		g.drawRect(
				coff +chi*(chh+2)-2,
				off + chj*(chw+2)-2,
				chh+4,chw+4);
	}
	
		
	// -- end frame and game double-buffering -------------------------------------------------------------------

	
		if (swapbuffer!=null)	
			save.drawImage(swapbuffer, 0, 0, Graphics.LEFT|Graphics.TOP);
		
	}

	/**
	 * Removes the collected bomb from the playfield and the screen,
	 * adds its score popup and ignites the next remaining bomb
	 * if the collected one was the ignited bomb.
	 */
	public void removeBomb(final Bomb bomb){  
		final Graphics g = gameScreen.getGraphics(); 
		bomb.collect();
		int x = bomb.x/4;
		int y = bomb.y/6;
		
		playfield[y][x] 	= 0;
		playfield[y][x+1]   = 0;
		playfield[y+1][x]   = 0;
		playfield[y+1][x+1] = 0;
		g.drawImage(bomb.clearImage,bomb.x,bomb.y,Graphics.TOP|Graphics.LEFT);
			
		// build score information
		for (int i=0; i<scorePos.length; i++){
			if (scorePos[i]==null){
				// Only a bomb scoring 200 gets a score cell (value 1). Popups with -1 vanish after
				// the collect animation.
				scorePos[i] = new int[] {SCORE_BOMB, bomb.x, bomb.y+4, (bomb.collect()!=200?-1:1), 0};
				break;
			}
		} 
		
		if (bomb==currentBomb){ // reset currently ignited bomb
			currentBomb = null;
		}
		
		// remove this bomb by killing it
		bombs[bomb.id] = null;
		
		// test, if the next bomb has become the current bomb
		if (currentBomb==null){
			// The next bomb in index order ignites, wrapping at 24. The search probes at most 25
			// slots, so with no bombs left currentBomb stays null. bombs must have at least 24
			// entries.
			int p = (bomb.id +1 )%24;
			byte t=0;
			do {
				if (bombs[p]!=null){
					currentBomb = bombs[p];
					currentBomb.ignite();
					return;
				}
				p = (p+1)%24;
			} while (++t<=24);
		}
	}
	
	
	/**
	 * Saves the scores and closes the record store.
	 */
	public void writeScores(){
		try {
			saveScores();
			storage.closeRecordStore();
		} catch (Exception e){
		}
	}
	
	/**
	 * Activate the currently selected menu chain for gameMode 50.
	 */
	public void performCommand(){
		if (currentMenu==0){ // start
			gameMode = 24; 
		} else
		if (currentMenu==1){ // hi-scores
			gameMode = 13;
			actionAnimCount = -97;
		} else if (currentMenu==3){ // about
			aboutScroll=0;
			aboutPointer=0;actionAnimCount = 0;
			gameMode = 12; // about screen
			displayText = ImageLoader.loadText("/about");
		} else if (currentMenu==2){ // sound
			doSound = !doSound;
		} else if (currentMenu==4){ // help
			aboutScroll=0;
			aboutPointer=0;actionAnimCount = 0;
			gameMode = 12; // about screen
			displayText = ImageLoader.loadText("/help");	
		}
		
		if (currentMenu==5){ //exit
			gameMode = 23; // exit
			close(); // end thread
			parent.destroyApp(true);
		}
	}
	
	
	
	
	Thread updateThread;
	int smc;
	int fcl;
	static Image swapbuffer = null;
	public int zaehler;
	public int sync;
	
	public void run(){
		System.gc();
		
		bRunning = true;
		long delay;
		long last = System.currentTimeMillis();
		while (bRunning) {
			try {
				if (!dirtyScreen) serviceRepaints();
				
				/*
				* Refresh and wait
				*/
				try {
					delay = (System.currentTimeMillis() - last);

					// remaining frame time depends on the mode
					switch (gameMode){
					case 1:
						// Target frame lengths: 66 ms in play, 20 ms for the scrolling about
						// screen, 50 ms elsewhere.
						delay = 66 - delay;
						break;
					case 12:
						delay = 20 - delay;
						break;
					default:
						delay = 50 - delay;
					}
					
					if (delay>=0){
						// sleep in quarters, stop early when mode or menu changes
						delay = (delay/4)+1;
						int prev = gameMode; 
						byte bcp = currentMenu;
						
						int tcount = 0;
						do {
							if (prev == gameMode && bcp == currentMenu){
								Thread.sleep(delay);
								tcount++;
							} else 
								break;
						} while (tcount<4);
					} else Thread.yield();
					last = System.currentTimeMillis();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				
				/*
				* Rebuild the game screen after the canvas was shown again
				*/
				if (this.dirtyScreen){
					// After showNotify, the level image is recreated and redrawn while the wait
					// screen shows. The previous mode then resumes.
					this.dirtyScreen = false;

					int oldmode = gameMode;

					gameMode = 10;
					repaint();
					serviceRepaints();
					
					gameScreen = null;
					System.gc();
					gameScreen = Image.createImage(136, 156);
					
					try {
					rebuildLevel();
					} catch (Exception e) {	}
					
					gameMode = oldmode;
				}
				
				if (gameMode == 1){
					// Enemies move first, so enemymap holds their new cells when movePlayer tests
					// for collisions.
					moveEnemies();
					checkExtras();
					movePlayer();
					repaint();
					
				} else 
				if (gameMode == -1){
					repaint();
				} else 
				if (gameMode == 10){ // wait mode
					try {
						Thread.sleep(400);
					} catch (Exception e){
						e.printStackTrace();
					}
				} else if (gameMode == 11){ // counting up
					actionAnimCount++;
					
					if (actionAnimCount>START_ANIM_TIME){
						gameMode = 1; // now really begin
						actionAnimCount = 0;
						oldScrollX = 999;
						
						playSound("ingame");
					
					} else {
						repaint();
					}
				} else if (gameMode == 3){ // animation / counting up
					if (actionAnimCount==END_ANIM_TIME){
						
						doPaint = false;
						repaint();
						actionAnimCount = -1;
						gameMode = finishLevel();
						doPaint = true;
					} else {
						actionAnimCount++;
						repaint();
					}
				} else if (gameMode == 4){ // check if rebuild or game over -> rebuild/game over
					// After 50 death frames a life is taken unless livesCheat is set. With no
					// lives left the game ends; otherwise the level restarts with its bombs as
					// they were.
					if (actionAnimCount == 50){
 						actionAnimCount = -1;
						if (!livesCheat){
							Player.player.lives--;
						}
						if (Player.player.lives <= 0){
							gameMode = 2; // game over
							playSound("gameover");
						} else {
							startLevel();
							gameMode = 11;
						}
					}
					
					/*
					 * Draw player in animation.
					 */
					actionAnimCount++;
					repaint();
					
				} else if (gameMode == 2){ // game over in progress
					if (actionAnimCount>=OVER_ANIM_TIME){
						actionAnimCount = -1;
						doPaint = false;
						
						gameMode = 50;
						showMenu();
						// After game over, a ranking score goes to name entry (mode 14); otherwise
						// the menu stays.
						int pos = getLocalPos(Player.player.score);
						if (pos>=0) {
							actionAnimCount = 0;
							gameMode = 14;
						}
						
						doPaint = true;
					}

					
					/*
					 * Draw player in animation.
					 */
					actionAnimCount++;
					
					repaint();
					
				} else if (gameMode == 23){ // exit mode
					
				} else if (gameMode == 50 || 
						gameMode == 12 || 
						gameMode == 15 || 
						gameMode == 14 || 
						gameMode == 13){ // menu idle mode
					repaint();
				} else if (gameMode == 24){
					// Starting takes two passes: mode 10 paints the wait screen, then the level is
					// built here on the update thread.
					gameMode = 10; // show wait message
					repaint();
					
					startGame();
				}
			} catch (final Exception e){
				// on error try again
			}
		}
	}

}
