/*
 * Enemies and pickups share one fixed pool of twelve objects created when the class loads.
 * getEnemy and produceRobot hand out inactive ones, and freeAll returns them all. A taken object
 * must be set up with init, which resets every per-use field and picks size, animation rows, speed
 * and start mode by type. Robot factories live in static arrays indexed by factory and advance by
 * one step on each call to produceRobot. Positions are kept in hundredths of a pixel so move can
 * add fractional speeds, and draw picks a sprite strip frame by type, mode and the player's power
 * state.
 */
package BJ;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>Beschreibt einen Gegner</p>
 */

public class Enemy extends GameObject {

  // Punktliste fuer Super-Bonus
  public static final int[] POWERPOINTS = {100,200,300,500,800,1200,2000};
  
  /**
   * Size of every per-factory array below; addRobotFactory ignores any higher index.
   */
  public static final byte MAXROBOTFACTORIES = 2;

  public static final byte ENEMY_ROBOT = 10;
  public static final byte ENEMY_BIRD = 11;
  public static final byte ENEMY_HAT = 12;
  public static final byte ENEMY_BALL = 13;
  public static final byte ENEMY_ANTENNA = 14;
  public static final byte ENEMY_BALL2 = 15;
  public static final byte ENEMY_UFO = 16;
  public static final byte POWERBALL = 97;
  public static final byte BCOIN = 98;
  public static final byte ECOIN = 99;

  private static final Image smileyImage = ImageLoader.getImage(ImageLoader.SMILEY);
  private static final Image appearImage = ImageLoader.getImage(ImageLoader.ENEMYAPPEAR);

  public byte type;
  public int points = 100;
  public byte powertype = 1;
  protected byte direction = 2;
  public boolean active = false;
  private int animCount = 0;
  private Image animImage;
  protected int[][] anim;
  public int destinationX;
  public int destinationY;
  public int speedX = 200;
  public int speedY = 0;
  public int calcX;
  public int calcY;
  public int latencyX;
  public int latencyY;
  public int cyclecount = 0;
  public int cyclesToRevision = 5;
  public int turnCount = 0;
  public byte factory;
  public short ID;
  public boolean transformToUfo = false;

  /**
   * Per-factory state kept in parallel static arrays shared by all enemies; gridX and gridY count
   * cells of 4 by 6 pixels.
   */
  public static byte[] gridX = new byte[MAXROBOTFACTORIES];
  public static byte[] gridY = new byte[MAXROBOTFACTORIES];
  public static byte[] maxRobots = new byte[MAXROBOTFACTORIES];
  public static byte[] producedRobots = new byte[MAXROBOTFACTORIES];

  public static int[] productionCycle = new int[MAXROBOTFACTORIES];
  public static int[] cycleCounter = new int[MAXROBOTFACTORIES];
  public static byte[] robotTurns = new byte[MAXROBOTFACTORIES];
  public static int[] wait = new int[MAXROBOTFACTORIES];

  private static Random random = new Random();
  /**
   * Only these twelve objects ever exist; when all are active, getEnemy and produceRobot return
   * null.
   */
  private static Enemy[] allEnemies = new Enemy[12];

  static {
    for (int i=0; i<allEnemies.length; i++) {
      allEnemies[i] = new Enemy();
      allEnemies[i].active = false;
    }
  }

  /**
   * Private, so instances come only from the pool.
   */
  private Enemy() {
    super(0,0);
  }

  /**
   * Loeschen aller Gegner
   */
  public static void freeAll() {
    for (int i=0; i<allEnemies.length; i++) {
      allEnemies[i].active = false;
    }
  }

  /**
   * Hinzufuegen einer Roboter-Fabrik
   * @param index Index der Fabrik
   * @param gridx x-Gitterkoordinate
   * @param gridy y-Gitterkoordinaten
   * @param newRobots Anzahl der Roboter, die produziert werden sollen
   * @param production Produktionszeitpunkt (alle n Takte)
   * @param robotturns Anzahl der Bewegungsschritte, nach denen Roboter sich zu Ufo entwickelten
   * @param initWait Wartezeit am Anfang
   */

  public static void addRobotFactory(int index, byte gridx, byte gridy, byte newRobots,
                                     int production, byte robotturns, int initWait) {
    if (index > MAXROBOTFACTORIES-1) return;
    gridX[index] = gridx;
    gridY[index] = gridy;
    maxRobots[index] = newRobots;
    // Caps the quota at four robots. When a second factory is added it gets exactly two and the
    // first is cut to at most three, e.g. requests of 6 and 5 become 3 and 2.
    if (maxRobots[index] > 4) maxRobots[index] = 4;
    if (index > 0) {
      maxRobots[index] = 2;
      if (maxRobots[0] > 3) maxRobots[0] = 3;
    }
    producedRobots[index] = 0;
    // The counter starts 13 steps short of the cycle, so the first robot comes on the 13th call to
    // produceRobot; after that one comes every production+13 calls.
    productionCycle[index] = production+13;
    cycleCounter[index] = production;
    robotTurns[index] = robotturns;
    wait[index] = initWait;
  }

  /**
   * Ruecksetzen der Roboter-Fabriken
  */

  public static void resetRobotFactories() {
    for (int i=0; i<MAXROBOTFACTORIES; i++) {
      // Starts each counter wait steps short of its cycle, so after a reset the first robot
      // appears on call number wait, or on the first call when wait is 0 or less.
      cycleCounter[i] = productionCycle[i] - wait[i];
      producedRobots[i] = 0;
    }
  }

  /**
   * Marks the first inactive object as active but sets nothing else, so the caller must call init
   * before using it; returns null when the pool is full.
   */
  public static Enemy getEnemy() {
    for (int i=0; i<allEnemies.length; i++) {
      if (!allEnemies[i].active) {
        allEnemies[i].active = true;
        return allEnemies[i];
      }
    }
    return null;
  }

  /**
   * Produziere Roboter
   * @param factory Index der Fabrik
   */

  public static Enemy produceRobot(byte factory) {
    // The counter advances on every call, so production timing depends on calling this once per
    // step for each factory.
    cycleCounter[factory]++;
    if (cycleCounter[factory] >= productionCycle[factory]) {
      if (producedRobots[factory] < maxRobots[factory]) {
        // The counter is reset before a free slot is searched, so if the pool is full the next try
        // waits a whole cycle.
        cycleCounter[factory] = 0;
        producedRobots[factory]++;
        for (int i=0; i<allEnemies.length; i++) {
          if (!allEnemies[i].active) {
            // Grid cells are 4 by 6 pixels, the same cells getGridPos uses.
            allEnemies[i].init(ENEMY_ROBOT,gridX[factory]*4,gridY[factory]*6,
                               ImageLoader.getImage(ImageLoader.ENEMYROBOT),-1);
            allEnemies[i].factory = factory;
            allEnemies[i].cyclesToRevision = robotTurns[factory];
            allEnemies[i].cyclecount = 0;
            allEnemies[i].speedX = 100;
            allEnemies[i].speedY = 0;
            allEnemies[i].transformToUfo = false;
            // The last robot of a quota is always flagged transformToUfo. Other robots are flagged
            // when nextInt()%100, which lies in -99..99, exceeds 50, which happens roughly a
            // quarter of the time.
            if (producedRobots[factory] == maxRobots[factory])
              allEnemies[i].transformToUfo = true;
            else if (random.nextInt()%100*2 > 100)
              allEnemies[i].transformToUfo = true;
            allEnemies[i].active = true;
            return allEnemies[i];
          }
        }
        // With no free enemy the robot is not counted, so the factory's quota is kept.
        producedRobots[factory]--;
      }
    }
    return null;
  }

  /**
   * Resets all per-use state, because pooled objects keep values from their previous use. x and y
   * are pixels, and calcX and calcY hold them in hundredths. Robots and any unlisted type keep
   * mode 6, the appear animation; the other listed enemies and the power ball start in mode 5, and
   * coins in mode 0. active is not changed here.
   */
  public void init(byte type, int x, int y, Image image, int id) {
    this.x = x;
    this.y = y;
    points = 100;
    powertype = 1;
    direction = 2;
    animCount = 0;
    speedX = 200;
    speedY = 0;
    cyclecount = 0;
    cyclesToRevision = 5;
    turnCount = 0;
    this.type = type;
    this.mode = 6;
    ID = (short)id;
    this.isDying = false;
    transformToUfo = false;
    destinationX = x;
    destinationY = y;
    calcX = x*100;
    calcY = y*100;
    animImage = image;
    if (type == ENEMY_ROBOT) {
      width = 12;
      height = 14;
      // anim rows are indexed by direction (0 left, 1 right, 2 still, 3 up, 4 down, as set in
      // move). Each entry is a frame column in the sprite strip, and a doubled entry shows its
      // frame for two steps.
      anim = new int[5][];
      anim[0] = new int[]{5,5,6,6,7,7};
      anim[1] = new int[]{2,2,3,3,4,4};
      anim[2] = new int[]{0};
      anim[4] = new int[]{1};
      anim[3] = new int[]{1};
      direction = 1;
    } else if (type == ENEMY_HAT) {
      width = 12;
      height = 12;
      anim = new int[5][];
      anim[0] = new int[]{4,4,5,5,6,6,7,7};
      anim[1] = new int[]{0,0,1,1,2,2,3,3};
      anim[2] = new int[]{0,0,1,1,2,2,3,3};
      anim[4] = new int[]{0,0,1,1,2,2,3,3};
      anim[3] = new int[]{4,4,5,5,6,6,7,7};
      direction = 1;
      mode = 5;
    } else if (type == ENEMY_BALL) {
      width = 12;
      height = 12;
      anim = new int[5][];
      anim[0] = new int[]{0,0,1,1,2,2,3,3,4,4,5,5,6,6,7,7,8,8};
      anim[1] = new int[]{0,0,1,1,2,2,3,3,4,4,5,5,6,6,7,7,8,8};
      anim[2] = new int[]{0,0,1,1,2,2,3,3,4,4,5,5,6,6,7,7,8,8};
      anim[4] = new int[]{0,0,1,1,2,2,3,3,4,4,5,5,6,6,7,7,8,8};
      anim[3] = new int[]{0,0,1,1,2,2,3,3,4,4,5,5,6,6,7,7,8,8};
      direction = 1;
      mode = 5;
      speedX = 100;
      speedY = -100;
    } else if (type == ENEMY_BALL2) {
        width = 11;
        height = 11;
        anim = new int[5][];
        anim[0] = new int[]{0,0,1,1,2,2,3,3,4,4,5,5};
        anim[1] = new int[]{0,0,1,1,2,2,3,3,4,4,5,5};
        anim[2] = new int[]{0,0,1,1,2,2,3,3,4,4,5,5};
        anim[4] = new int[]{0,0,1,1,2,2,3,3,4,4,5,5};
        anim[3] = new int[]{0,0,1,1,2,2,3,3,4,4,5,5};
        direction = 0;
        mode = 5;
        speedX = -110;
        speedY = 130;
    } else if (type == ENEMY_ANTENNA) {
      width = 12;
      height = 12;
      anim = new int[5][];
      anim[0] = new int[]{0,0,1,1,2,2,3,3};
      anim[1] = new int[]{0,0,1,1,2,2,3,3};
      anim[2] = new int[]{0,0,1,1,2,2,3,3};
      anim[4] = new int[]{0,0,1,1,2,2,3,3};
      anim[3] = new int[]{0,0,1,1,2,2,3,3};
      direction = 1;
      mode = 5;
      speedX = 200;
      speedY = -200;
    } else if (type == ENEMY_UFO) {
      width = 13;
      height = 8;
      anim = new int[5][];
      anim[0] = new int[]{0,0,1,1,2,2,3,3,4,4,5,5};
      anim[1] = new int[]{0,0,1,1,2,2,3,3,4,4,5,5};
      anim[2] = new int[]{0,0,1,1,2,2,3,3,4,4,5,5};
      anim[4] = new int[]{0,0,1,1,2,2,3,3,4,4,5,5};
      anim[3] = new int[]{0,0,1,1,2,2,3,3,4,4,5,5};
      direction = 0;
      mode = 5;
      speedX = -20;
      speedY = -2;
    } else if (type == ENEMY_BIRD) {
      width = 12;
      height = 10;
      anim = new int[5][];
      anim[0] = new int[]{6,6,7,7,8,8};
      anim[1] = new int[]{3,3,4,4,5,5};
      anim[2] = new int[]{0,0,1,1,2,2};
      anim[4] = new int[]{0,0,1,1,2,2};
      anim[3] = new int[]{0,0,1,1,2,2};
      direction = 2;
      mode = 5;
    } else if (type == POWERBALL) {
      // Power ball and coins build no anim rows; their draw branches do not read anim.
      width = 10;
      height = 10;
      speedX = 200;
      speedY = -200;
      direction = 1;
      mode = 5;
      powertype = 0;
    } else if (type == BCOIN) {
      width = 11;
      height = 11;
      speedX = 100;
      speedY = 0;
      direction = 1;
      mode = 0;
    } else if (type == ECOIN) {
      width = 11;
      height = 11;
      speedX = 100;
      speedY = 0;
      direction = 1;
      mode = 0;
    }
  }

  /**
   * Called each step while in mode 6. The check passes on the seventh call, when animCount was 6,
   * so draw shows appear frames 0 to 6 before robots switch to mode 0 and others to mode 5.
   */
  public void appear() {
      if (animCount++ >= 6) {
        if (type == ENEMY_ROBOT)
          mode = 0;
        else
          mode = 5;
      animCount = 0;
    }
  }

  public void changePowertype() {
    // Cycles 0..6 through POWERPOINTS, e.g. 6 wraps to 0, which is worth 100 points.
    powertype = (byte)((powertype+1)%POWERPOINTS.length);
  }

  public void move(int x, int y) {
    // x and y are deltas in hundredths of a pixel, so speedX 200 moves two pixels per call;
    // inactive objects and those in mode 7 do not move.
    if (!active || mode == 7) return;
    calcX += x;
    calcY += y;
    // Integer division truncates, e.g. calcX 1299 gives x 12.
    this.x = calcX/100;
    this.y = calcY/100;
    byte dir = direction;
    // Vertical movement overrides the horizontal direction except for hats, which also keep their
    // last horizontal direction while x is 0.
    if (x < 0) direction = 0;
    else if (x > 0) direction = 1;
    else if (type != ENEMY_HAT) direction = 2;
    if (type != ENEMY_HAT) {
      if (y < 0) direction = 3;
      else if (y > 0) direction = 4;
    }
    // Restarting the frame count on a direction change keeps the index inside the new, possibly
    // shorter anim row.
    if (dir != direction) animCount = 0;
    try {
      // Robots animate only while moving; other types advance their frame in draw instead.
      if (type == ENEMY_ROBOT && (x != 0 || y != 0))
        animate();
    } catch (Exception e) { };
  }

  public void draw(Graphics g) {
    try {
      draw(g,x,y);
    } catch (Exception e) { };
  }

  /**
   * Each sprite is a horizontal strip: clipping to the object's rectangle and shifting the strip
   * left by frame times width shows one frame. Every branch records the painted rectangle in ox,
   * oy, owidth and oheight.
   */
  public void draw(Graphics g, int x, int y) {
    if (type == POWERBALL) {
      g.setClip(x-1,y-2,width,height);
      // The power ball's frame is its powertype, so the picture follows the point value.
      g.drawImage(animImage,x-1-powertype*width,y-2,Graphics.TOP|Graphics.LEFT);
      ox = x-1;
      oy = y-2;
      owidth = this.width;
      oheight = this.height;
    } else if (type == BCOIN) {
      g.setClip(x-1,y,width,height);
      // Coins draw the strip 10 pixels higher, which shows its lower row; BCOIN uses the first
      // 11-pixel column and ECOIN the second.
      g.drawImage(animImage,x-1,y-10,Graphics.TOP|Graphics.LEFT);
      ox = x-1;
      oy = y;
      owidth = this.width;
      oheight = this.height;
    } else if (type == ECOIN) {
      g.setClip(x-1,y,width,height);
      g.drawImage(animImage,x-1-width,y-10,Graphics.TOP|Graphics.LEFT);
      ox = x-1;
      oy = y;
      owidth = this.width;
      oheight = this.height;
    } else if (!Player.player.powerMode && mode != 7) {
      if (mode == 6) {
        // Centres the 25 by 25 appear frame on the object, e.g. width 12 gives x1 = -6.
        int y1 = -(25-height)/2;
        int x1 = -(25-width)/2;
        g.setClip(x+x1,y+y1,25,25);
        g.drawImage(appearImage,x+x1-animCount*25,y+y1,Graphics.TOP|Graphics.LEFT);
        ox = x+x1;
        oy = y+y1;
        owidth = 25;
        oheight = 25;
      } else if (active) {
        byte y1 = -2;
        int x1 = 0;
        if (type == ENEMY_HAT) y1 = -3;
        // Brings animCount inside the current row before it is used as an index.
        animCount = animCount%anim[direction].length;
        g.setClip(x-1+x1,y+y1,width,height);
        g.drawImage(animImage,x-1+x1-anim[direction][animCount]*width,y+y1,Graphics.TOP|Graphics.LEFT);
        ox = x-1+x1;
        oy = y+y1;
        owidth = this.width;
        oheight = this.height;
        if (type != ENEMY_ROBOT)
          animate();
      }
    } else if (Player.player.powerTime >= 60 || Player.player.powerTime%6 >= 2) {
      animCount = (animCount+1)%5;
      // Centres the 10 by 10 smiley; width 12 gives x1 = 1, so it sits inside the sprite.
      int y1 = -(10-height)/2;
      int x1 = -(10-width)/2;
      g.setClip(x+x1,y+y1,10,10);
      g.drawImage(smileyImage,x+x1-animCount*10,y+y1,Graphics.TOP|Graphics.LEFT);
      ox = x+x1;
      oy = y+y1;
      owidth = 10;
      oheight = 10;
    }
  }

  public int getPoints() {
    if (type == POWERBALL) return POWERPOINTS[powertype];
    // In power mode the points come from the player's enemyCollect index, which must stay within
    // 0..6; the points field is not read here.
    if (Player.player.powerMode) return POWERPOINTS[Player.player.enemyCollect];
    return 100;
  }

  public boolean isDestroyable() {
    return mode == 7;
  }

  public void animate() {
    animCount = (animCount+1)%anim[direction].length;
  }

  /**
   * Maps position plus offset to cells of 4 by 6 pixels and returns the 2 by 2 block starting
   * there, e.g. x 13 and y 20 give cells (3,3), (4,3), (3,4) and (4,4).
   */
  public int[][] getGridPos(int x, int y) {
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

}
