/*
 * Runs a side-scrolling fish game on a fixed 128 by 128 canvas. The constructor loads the shared
 * images and starts a thread whose run loop requests a repaint every frameDelay milliseconds, and
 * paint then advances and draws one frame. gameState chooses between play (0) and the menu and
 * information screens (1), and menuScreen picks which screen; keyPressed switches these and sets
 * direction flags that paint turns into motion, while keyReleased stops all motion. During play,
 * paint moves the player and scrolls the layers, then drawScene draws them and steps the bubbles,
 * fish, bonus and critter through updateBubble, updateEnemy and updateBonus. loadLevel reloads the
 * level images and resets the level state, and two record stores keep the options with the high
 * score, and the saved level with the score. The splash sequence on screen 7 has to run first,
 * because it loads settings and progress and creates the offscreen buffer that drawScene renders
 * into outside of paint.
 */
import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class AquaLifeCanvas extends Canvas implements Runnable
{
  /**
   * Milliseconds the run loop sleeps between repaint requests. It starts at 200 and is set to 50
   * at splash frame 8, so the logo and title frames run slower than the game.
   */
  private long frameDelay;
  /**
   * 0 while a level is played, 1 for every menu and information screen. paint and keyPressed
   * branch on it first, and hideNotify and the '#' key switch it from 0 to 1 to pause play.
   */
  private int gameState;
  /**
   * Screen handled while gameState is 1, judged by what paint draws: 0 main menu, 1 options, 2
   * controls, 3 help, 4 about, 5 level intro, 7 splash, 8 game over, 9 level complete, 11 best
   * score.
   */
  private int menuScreen;
  /**
   * Record store names. The progress store is deleted whenever saved progress has to be forgotten
   * (new game, game over, last level done), and both stores are rewritten from scratch on each
   * save.
   */
  private String settingsStoreName;
  private String progressStoreName;
  /**
   * After the player grows past size level 6, finishScore is fixed once at the score then plus
   * finishScoreDelta (100 after loadLevel), and the level ends when score reaches it.
   */
  private int finishScoreDelta;
  private int finishScore;
  /**
   * Set by drawTransition when the fade has fully covered the screen. While it is set, screens
   * draw screenImages[4] under the tiles, and it is cleared on the first frame after the fade has
   * fully receded.
   */
  private boolean screenCovered;
  /**
   * Direction keys are ignored until the player has swum in from above; cleared on death and by
   * loadLevel, set when the entry ends in paint.
   */
  private boolean playerControllable;
  /**
   * Asks the main menu to start the menu music once. Cleared when the music starts, set again when
   * music is switched back on in the options.
   */
  private boolean musicPending;
  /**
   * Shared anchor for every drawImage call, so every position in this class is a top-left corner.
   */
  private static int drawAnchor;
  /**
   * While set, the main menu shows the enable-sound question instead of its item list; any answer
   * clears it for the rest of the run.
   */
  private boolean soundPrompt;
  /**
   * Scratch copy of the four option flags in the record order shared by saveSettings and
   * loadSettings: music, sound, vibration, blood.
   */
  private boolean[] savedOptions;
  private int highScore;
  /**
   * Level scenery filled by loadLevel: indices 0-3 are the animation frames of the near floor
   * strip, 4 is the far strip, and 5-7 are the placed objects named in backgroundObjects.
   */
  private static Image[] sceneryImages;
  /**
   * X positions of the four far-strip tiles, each treated as 64 px wide. loadLevel places them at
   * -64, 0, 64 and 128, and all four move by farScrollSpeed together.
   */
  private int[] farLayerX;
  /**
   * Horizontal shift per frame of the far layer: -2 or 2 while the view scrolls, else 0. Near and
   * world layers use 4 and 3 in the same situation, which gives the parallax.
   */
  private int farScrollSpeed;
  /**
   * Blood option. When off, the bite animation still runs its frames but is not drawn, so its
   * length does not depend on the option.
   */
  private boolean bloodEnabled;
  /**
   * Frame and position of the bite animation. Frames 12-14 are used when the bite faces right and
   * 21-23 when it faces left.
   */
  private int bloodFrame;
  private int bloodX;
  private int bloodY;
  /**
   * The falling bonus. bonusType is both its gameSprites index and its effect: 0 invincibility
   * with the shield icon, 1 an extra life, 2 a score bonus.
   */
  private int bonusHeight;
  private boolean bonusActive;
  private boolean shieldIconShown;
  private int bonusSpeedY;
  /**
   * Frames counted toward bonusSpawnInterval. Each time they meet it there is a one-in-ten chance
   * of a spawn; counting runs only while no bonus is active and the player is alive and not
   * invincible.
   */
  private int bonusSpawnCounter;
  private int bonusSpawnInterval;
  /**
   * Frames the bonus has rested on the bottom; it disappears when this reaches 10.
   */
  private int bonusGroundTimer;
  private int bonusType;
  private int bonusWidth;
  private int bonusX;
  private int bonusY;
  /**
   * Three bubble slots in parallel arrays. Age picks the animation frame, drift is the sideways
   * step for the current frame.
   */
  private int[] bubbleAge;
  private int[] bubbleSprite;
  private boolean[] bubbleActive;
  private int[] bubbleDriftX;
  private int bubbleRiseSpeed;
  private int[] bubbleX;
  private int[] bubbleY;
  /**
   * Y of the options cursor; kept at 34 plus 12 per optionsIndex step.
   */
  private int optionsCursorY;
  /**
   * X where the player re-enters, also used as the x of the shield icon in the top bar.
   */
  private int playerStartX;
  /**
   * Y at which a player swimming in from the top stops and gets control.
   */
  private int playerTargetY;
  /**
   * Enables the Continue item. When false, the main menu draws screenImages[3] over that item and
   * selecting it does nothing.
   */
  private boolean canContinue;
  /**
   * Y of the main menu cursor, kept at 22 plus 12 per mainMenuIndex step.
   */
  private int mainCursorY;
  // Read by the frame clock while the key thread sets it.
  private volatile boolean renderPaused;
  private boolean moveDown;
  private boolean bloodActive;
  /**
   * Counts paint calls on the splash and level-intro screens, whose steps are timed by it.
   */
  private int frameCounter;
  /**
   * Ten enemy images in size pairs: even indices face left and odd ones face right, with 0/1 the
   * smallest and 8/9 the largest.
   */
  private static Image[] enemySprites;
  /**
   * Set for about one in five of the smallest fish when they spawn; such a fish turns back after
   * passing the player.
   */
  private boolean[] enemyCanFlee;
  private boolean[] enemyFleeing;
  private int[] enemyRemainsTimer;
  /**
   * Which side each slot's fish comes from: true slots spawn past the right edge and swim left.
   * loadLevel switches slots 3 and 4 to false, so after it slots 0-2 come from the right and 3-9
   * from the left.
   */
  private boolean[] enemyFacingLeft;
  /**
   * Per-slot fish state in parallel arrays indexed 0-9. drawScene updates slots 0-4, 0-5 or 0-7
   * depending on the level.
   */
  private int[] enemyHeights;
  private int[] enemySpriteIndex;
  private boolean[] enemyActive;
  private boolean[] enemyEaten;
  /**
   * gameSprites index drawn for the remains after the fish is eaten; chosen by size and direction
   * at spawn.
   */
  private int[] enemyRemainsSprite;
  private int[] enemySpeed;
  private int[] enemyVelocityX;
  /**
   * Edibility class of the fish: 0, 1, 2, 4 or 6 for the five sizes. The player can eat it only
   * when playerSizeLevel is larger.
   */
  private int[] enemySizeClass;
  /**
   * Y where the remains of an eaten fish stop sinking; from 108 to 123 on the 128 px screen.
   */
  private int[] enemySinkY;
  /**
   * Rerolls in a row that turned a large size roll into one of the three smallest sizes. It is
   * shared by all slots and reset after the third.
   */
  private int smallSpawnStreak;
  private int[] enemyWidths;
  private int[] enemyX;
  private int[] enemyY;
  private boolean running;
  /**
   * Invincibility frames left: 40 at level start and after each respawn, 100 after a shield bonus.
   * It is reset to 40 when invincibility ends.
   */
  private int flashTimer;
  /**
   * Phase of the invincibility blink; also decides which shield icon frame is drawn in its last 20
   * frames.
   */
  private boolean flashToggle;
  /**
   * Cycles 0 to 3 on every drawScene call and selects which of sceneryImages 0-3 draws the near
   * floor strip.
   */
  private int nearLayerFrame;
  private int nearScrollSpeed;
  private int[] nearLayerX;
  /**
   * Fixed y of the near floor strip; the far strip sits higher at farLayerY.
   */
  private int nearLayerY;
  private static Image[] fontGlyphs;
  /**
   * Graphics of the mutable image that loadLevel stores in screenImages[4]. drawScene renders into
   * it from keyPressed, loadLevel and the level-end path, so menu screens that draw
   * screenImages[4] show a game frame behind them.
   */
  private Graphics offscreenGraphics;
  private int screenHeight;
  /**
   * Player frames in groups of four per size level 1-6: left base, left alternate, right base,
   * right alternate. 24 and 25 are the single left and right frames of the largest size.
   */
  private static Image[] playerSprites;
  private boolean playerFacingRight;
  private boolean playerEntering;
  private int playerHeight;
  private int playerSpriteIndex;
  private boolean playerDead;
  /**
   * Fish eaten since the last growth; paint compares it with growthThreshold.
   */
  private int eatCount;
  /**
   * gameSprites index drawn for the sinking dead player. It is kept across deaths and levels, so
   * sizes without a case reuse the last value.
   */
  private int deadPlayerSprite;
  /**
   * Current movement speed, ramping from 0 to 4 while a direction is held. updateEnemy also
   * compares it with fish speed to decide who wins a meeting from behind.
   */
  private int moveAccel;
  /**
   * Set once moveAccel has stayed at 4 for a frame, stopping the ramp until keyReleased or an edge
   * clears it.
   */
  private boolean moveAccelMax;
  private int playerDeltaX;
  private int playerDeltaY;
  /**
   * Size of the player, 1 after loadLevel and raised by one per growth. Once it passes 6, the
   * finish score is set.
   */
  private int playerSizeLevel;
  private int playerWidth;
  private int playerX;
  private int playerY;
  private int farLayerY;
  /**
   * Set when a game is started or continued and cleared on level complete. With it set, Continue
   * resumes the paused level at once instead of loading the saved level.
   */
  private boolean gameInProgress;
  /**
   * Values for the progress store: [0] the level to continue at, [1] the score. All five slots are
   * written, one record each.
   */
  private int[] savedProgress;
  private boolean playerInvincible;
  /**
   * Shared sprites: 0-2 bonus pickups (0 is also the shield icon), 1 the life icon, 3-5 critter
   * frames, 7-10 bubble frames, 12-14 and 21-23 bite frames, 15-17 and 24-26 dead player and fish
   * remains, 6, 19 and 20 foreground objects, 27 the alternate shield icon.
   */
  private static Image[] gameSprites;
  /**
   * Shift per frame applied to bubbles, fish, remains, bonus, critter and the world-speed objects:
   * -3, 0 or 3.
   */
  private int worldScrollSpeed;
  /**
   * Tells the next loadLevel to create a new offscreen image, because screenImages[4] has been
   * replaced by a splash or slide picture.
   */
  private boolean recreateOffscreen;
  private int lastGameAction;
  private boolean moveLeft;
  private int level;
  /**
   * When 2, drawScene skips foreground objects 1 and 2; loadLevel sets it to 1.
   */
  private int sceneLayout;
  /**
   * Cleared on the game-over and level-complete screens and by New game or Continue, so the level
   * intro calls loadLevel again.
   */
  private boolean levelLoaded;
  private int lives;
  private boolean levelIntroShown;
  /**
   * Index i of this table picks fontGlyphs[i]. The table has 32 entries but there are only 31
   * glyphs, which is why the trailing space is never drawn, only stepped over.
   */
  private char[] fontChars;
  private char[] digitChars;
  /**
   * Rows 0-2 move at near speed and are drawn in front of the fish; row 3 moves at world speed and
   * rows 4-6 at far speed, both drawn behind. Image indices refer to sceneryImages.
   */
  private int[][] backgroundObjects;
  /**
   * Rows of gameSprites index, x, y. Rows 0-2 move at world speed and are drawn behind the fish;
   * rows 3 and 4 move at near speed and are drawn last.
   */
  private int[][] foregroundObjects;
  private int maxLevel;
  /**
   * The clip playing now: the menu music or the end jingle. It is stopped before a game starts or
   * continues and when music is switched off.
   */
  private AudioClip music;
  /**
   * [0] cursor, [1] and [2] on and off marks, [3] the cover over a disabled Continue, [4] the
   * full-screen slot reused for the logo, title, slides and the offscreen buffer.
   */
  private static Image[] screenImages = new Image[5];
  /**
   * Owner, kept so the quit key can call exitApp. It is static, so each new canvas replaces it.
   */
  private static AquaLifeX midlet;
  private boolean musicOn;
  private Random random;
  private static Image[] digitSprites = new Image[10];
  private int optionsIndex;
  private int mainMenuIndex;
  /**
   * Slide show state on the level-complete screen: slideX moves by slideDx until it reaches 0,
   * then slideWait counts the hold frames.
   */
  private boolean slideShown;
  private int slideIndex;
  private boolean firstSlide;
  private boolean showSlides;
  private int slideDx;
  private int slideWait;
  private int slideX;
  private boolean moveRight;
  private RecordStore settingsStore;
  private RecordStore progressStore;
  /**
   * Level taken from the progress store. Progress is rewritten only when a higher level than this
   * is reached.
   */
  private int savedLevel;
  private int score;
  /**
   * A decorative critter that crosses right to left near the bottom; it has no collision.
   */
  private int critterStep;
  private int critterCounter;
  private int critterSprite;
  private boolean critterActive;
  private int critterSpeed;
  private int critterX;
  private int critterY;
  /**
   * Keeps finishScore from being reset on later frames once it has been set.
   */
  private boolean finishScoreSet;
  private boolean soundOn;
  /**
   * Keeps the end jingle from restarting on every frame of the game-over or level-complete screen.
   */
  private boolean endSoundPlayed;
  /**
   * Direction of the fade: true while tiles build up to cover the screen, false while they recede.
   */
  private boolean fadingIn;
  /**
   * Offset added to both coordinates inside each 16 px cell for fade steps 0-3: 6, 4, 2 and 0.
   */
  private int tileOffset0;
  private int tileOffset1;
  private int tileOffset2;
  private int tileOffset3;
  private int fadeStep;
  /**
   * 8 by 8 cells of 16 px cover the 128 by 128 screen.
   */
  private int tileColumns;
  private int tileRows;
  /**
   * Score as five zero-padded characters, set each play frame; the level-complete screen reuses
   * the last value.
   */
  private String scoreText;
  /**
   * eatCount must exceed this to grow. It starts at 4 in loadLevel and rises by the size level at
   * each growth.
   */
  private int growthThreshold;
  /**
   * Score counts up one per frame until it reaches this value, so a reward shows as a running
   * total.
   */
  private int targetScore;
  private Thread runThread;
  /**
   * 0-3 are the fade tiles from small to full, 4 is the game background; all are filled by
   * loadLevel.
   */
  private static Image[] tileImages;
  private boolean moveUp;
  private boolean transitionActive;
  private boolean vibrationOn;
  /**
   * Screen size is fixed here and in the constructor instead of being read from the canvas; spawn
   * points, edge tests and slide offsets are computed from it and screenHeight.
   */
  private int screenWidth = 128;
  /**
   * Set by the last growth. It stops the player blink and the shield icon, since the two largest
   * frames face opposite ways.
   */
  private boolean maxSizeReached;

  /**
   * Array sizes fix how many images each loader can fill: 8 scenery, 28 sprites, 10 enemies, 5
   * tiles, 26 player frames and 31 glyphs.
   */
  static
  {
    sceneryImages = new Image[8];
    gameSprites = new Image[28];
    enemySprites = new Image[10];
    tileImages = new Image[5];
    playerSprites = new Image[26];
    fontGlyphs = new Image[31];
    drawAnchor = Graphics.TOP | Graphics.LEFT;
  }

  /**
   * Sets the starting state, decodes the digit, menu, sprite, player and font images that stay
   * loaded for the whole run, then starts the frame thread once every field it reads has been set.
   * The scenery, enemy and fade images are not loaded here; loadLevel reads them during the splash
   * sequence.
   */
  public AquaLifeCanvas(AquaLifeX owner)
  {
    this.screenHeight = 128;
    this.playerStartX = 64;
    this.playerTargetY = 64;
    this.random = new Random();
    this.frameDelay = 200L;
    this.savedProgress = new int[5];
    this.playerDeltaX = 0;
    this.playerDeltaY = 0;
    // Starts on the right-facing base frame of the smallest size.
    this.playerSpriteIndex = 2;
    this.moveAccel = 0;
    this.playerSizeLevel = 0;
    this.eatCount = 0;
    // Small dead sprite facing right, used until a death picks another.
    this.deadPlayerSprite = 15;
    this.flashTimer = 40;
    this.playerFacingRight = true;
    this.moveAccelMax = false;
    this.playerControllable = false;
    this.nearScrollSpeed = 0;
    this.worldScrollSpeed = 0;
    this.farScrollSpeed = 0;
    this.tileRows = 8;
    this.tileColumns = 8;
    // Fade steps 0 to 3 draw tiles inset by 6, 4, 2 and 0 px inside their cells.
    this.tileOffset0 = 6;
    this.tileOffset1 = 4;
    this.tileOffset2 = 2;
    this.tileOffset3 = 0;
    this.fadeStep = 0;
    this.fadingIn = true;
    this.transitionActive = true;
    this.screenCovered = false;
    this.critterSprite = 3;
    this.critterSpeed = 3;
    this.critterCounter = 0;
    this.critterStep = 0;
    this.critterActive = false;
    this.bonusSpeedY = 4;
    this.bonusActive = false;
    this.smallSpawnStreak = 0;
    this.enemyX = new int[10];
    this.enemyY = new int[10];
    this.enemyWidths = new int[10];
    this.enemyHeights = new int[10];
    this.enemyVelocityX = new int[10];
    this.enemySpeed = new int[10];
    this.enemySpriteIndex = new int[10];
    this.enemySizeClass = new int[10];
    this.enemyRemainsTimer = new int[10];
    this.enemySinkY = new int[10];
    this.enemyRemainsSprite = new int[10];
    // Slots 0-4 start from the right and 5-9 from the left; loadLevel changes slots 3 and 4.
    this.enemyFacingLeft = new boolean[] { true, true, true, true, true, false, false, false, false, false };
    this.enemyActive = new boolean[10];
    this.enemyEaten = new boolean[10];
    this.enemyCanFlee = new boolean[10];
    this.enemyFleeing = new boolean[10];
    this.nearLayerX = new int[4];
    this.farLayerX = new int[4];
    this.nearLayerY = 112;
    this.farLayerY = 96;
    this.nearLayerFrame = 0;
    this.backgroundObjects = new int[7][3];
    this.foregroundObjects = new int[5][3];
    this.frameCounter = 0;
    this.highScore = 0;
    // Cursor rows start at the first item of each menu: y 34 in the options, y 22 in the main
    // menu.
    this.optionsCursorY = 34;
    this.mainCursorY = 22;
    this.optionsIndex = 0;
    this.mainMenuIndex = 0;
    this.bubbleSprite = new int[] { 7, 7, 7 };
    this.bubbleY = new int[3];
    this.bubbleX = new int[3];
    this.bubbleRiseSpeed = 3;
    this.bubbleDriftX = new int[3];
    this.bubbleAge = new int[] { 0, 0, 0 };
    this.bubbleActive = new boolean[] { false, false, false };
    this.maxLevel = 3;
    this.savedLevel = 1;
    this.lives = 3;
    this.score = 0;
    // The run opens on the splash sequence while gameState is 1.
    this.menuScreen = 7;
    this.gameState = 1;
    this.slideX = 0;
    this.slideWait = 0;
    this.slideIndex = 0;
    this.firstSlide = true;
    this.slideShown = false;
    this.showSlides = false;
    this.recreateOffscreen = false;
    this.progressStoreName = "rec_ints";
    this.progressStore = null;
    this.settingsStoreName = "rec_bool";
    this.settingsStore = null;
    this.renderPaused = false;
    this.savedOptions = new boolean[4];
    this.running = true;
    this.canContinue = false;
    this.levelLoaded = false;
    this.endSoundPlayed = false;
    this.moveRight = false;
    this.moveLeft = false;
    this.moveUp = false;
    this.moveDown = false;
    // Sound, music and vibration default to on until settings are loaded, and the sound question
    // is asked once per run.
    this.soundPrompt = true;
    this.musicOn = true;
    this.soundOn = true;
    this.vibrationOn = true;
    this.musicPending = true;
    this.levelIntroShown = false;
    this.bloodEnabled = false;
    this.gameInProgress = false;
    this.fontChars = new char[] { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
        't', 'u', 'v', 'w', 'x', 'y', 'z', ':', '.', '-', '*', '#', ' ' };
    this.digitChars = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
    midlet = owner;
    // Each resource file holds several PNG images packed back to back.
    try
    {
      // Each file is read one byte at a time into memory so that createImage(byte[], offset,
      // length) can decode every image from its own slice. Each offset is the previous offset plus
      // its length, e.g. 0 + 145 = 145 and 725 + 146 = 871.
      InputStream numIn = getClass().getResourceAsStream("/num.aga");
      ByteArrayOutputStream numOut = new ByteArrayOutputStream();
      int numRead;
      while ((numRead = numIn.read()) != -1)
      {
        numOut.write(numRead);
      }
      byte[] numBytes = numOut.toByteArray();
      numIn.close();
      digitSprites[0] = Image.createImage(numBytes, 0, 145);
      digitSprites[1] = Image.createImage(numBytes, 145, 145);
      digitSprites[2] = Image.createImage(numBytes, 290, 145);
      digitSprites[3] = Image.createImage(numBytes, 435, 145);
      digitSprites[4] = Image.createImage(numBytes, 580, 145);
      digitSprites[5] = Image.createImage(numBytes, 725, 146);
      digitSprites[6] = Image.createImage(numBytes, 871, 147);
      digitSprites[7] = Image.createImage(numBytes, 1018, 147);
      digitSprites[8] = Image.createImage(numBytes, 1165, 149);
      digitSprites[9] = Image.createImage(numBytes, 1314, 146);
      System.gc();
      InputStream menuIn = getClass().getResourceAsStream("/m.aga");
      ByteArrayOutputStream menuOut = new ByteArrayOutputStream();
      int menuRead;
      while ((menuRead = menuIn.read()) != -1)
      {
        menuOut.write(menuRead);
      }
      byte[] menuBytes = menuOut.toByteArray();
      menuIn.close();
      // In this file, as in the sprite, player and level files, the first slice begins at byte 90,
      // so the bytes before it are not decoded; later slices still follow end to end (90 + 174 =
      // 264).
      screenImages[0] = Image.createImage(menuBytes, 90, 174);
      screenImages[1] = Image.createImage(menuBytes, 264, 154);
      screenImages[2] = Image.createImage(menuBytes, 418, 173);
      screenImages[3] = Image.createImage(menuBytes, 591, 212);
      System.gc();
      InputStream spriteIn = getClass().getResourceAsStream("/i.aga");
      ByteArrayOutputStream spriteOut = new ByteArrayOutputStream();
      int spriteRead;
      while ((spriteRead = spriteIn.read()) != -1)
      {
        spriteOut.write(spriteRead);
      }
      byte[] spriteBytes = spriteOut.toByteArray();
      spriteIn.close();
      gameSprites[0] = Image.createImage(spriteBytes, 90, 159);
      gameSprites[1] = Image.createImage(spriteBytes, 249, 147);
      gameSprites[2] = Image.createImage(spriteBytes, 396, 146);
      gameSprites[3] = Image.createImage(spriteBytes, 542, 193);
      gameSprites[4] = Image.createImage(spriteBytes, 735, 193);
      gameSprites[5] = Image.createImage(spriteBytes, 928, 192);
      gameSprites[6] = Image.createImage(spriteBytes, 1120, 135);
      gameSprites[7] = Image.createImage(spriteBytes, 1255, 117);
      gameSprites[8] = Image.createImage(spriteBytes, 1372, 121);
      gameSprites[9] = Image.createImage(spriteBytes, 1493, 126);
      gameSprites[10] = Image.createImage(spriteBytes, 1619, 133);
      gameSprites[11] = Image.createImage(spriteBytes, 1752, 444);
      gameSprites[12] = Image.createImage(spriteBytes, 2196, 150);
      gameSprites[13] = Image.createImage(spriteBytes, 2346, 157);
      gameSprites[14] = Image.createImage(spriteBytes, 2503, 147);
      gameSprites[15] = Image.createImage(spriteBytes, 2650, 231);
      gameSprites[16] = Image.createImage(spriteBytes, 2881, 187);
      gameSprites[17] = Image.createImage(spriteBytes, 3068, 229);
      gameSprites[18] = Image.createImage(spriteBytes, 3297, 226);
      gameSprites[19] = Image.createImage(spriteBytes, 3523, 203);
      gameSprites[20] = Image.createImage(spriteBytes, 3726, 187);
      gameSprites[21] = Image.createImage(spriteBytes, 3913, 144);
      gameSprites[22] = Image.createImage(spriteBytes, 4057, 148);
      gameSprites[23] = Image.createImage(spriteBytes, 4205, 137);
      gameSprites[24] = Image.createImage(spriteBytes, 4342, 141);
      gameSprites[25] = Image.createImage(spriteBytes, 4483, 180);
      gameSprites[26] = Image.createImage(spriteBytes, 4663, 215);
      gameSprites[27] = Image.createImage(spriteBytes, 4878, 159);
      System.gc();
      InputStream heroIn = getClass().getResourceAsStream("/h.aga");
      ByteArrayOutputStream heroOut = new ByteArrayOutputStream();
      int heroRead;
      while ((heroRead = heroIn.read()) != -1)
      {
        heroOut.write(heroRead);
      }
      byte[] heroBytes = heroOut.toByteArray();
      heroIn.close();
      playerSprites[0] = Image.createImage(heroBytes, 90, 144);
      playerSprites[1] = Image.createImage(heroBytes, 234, 144);
      playerSprites[2] = Image.createImage(heroBytes, 378, 144);
      playerSprites[3] = Image.createImage(heroBytes, 522, 144);
      playerSprites[4] = Image.createImage(heroBytes, 666, 162);
      playerSprites[5] = Image.createImage(heroBytes, 828, 162);
      playerSprites[6] = Image.createImage(heroBytes, 990, 162);
      playerSprites[7] = Image.createImage(heroBytes, 1152, 162);
      playerSprites[8] = Image.createImage(heroBytes, 1314, 182);
      playerSprites[9] = Image.createImage(heroBytes, 1496, 182);
      playerSprites[10] = Image.createImage(heroBytes, 1678, 183);
      playerSprites[11] = Image.createImage(heroBytes, 1861, 183);
      playerSprites[12] = Image.createImage(heroBytes, 2044, 215);
      playerSprites[13] = Image.createImage(heroBytes, 2259, 215);
      playerSprites[14] = Image.createImage(heroBytes, 2474, 211);
      playerSprites[15] = Image.createImage(heroBytes, 2685, 211);
      playerSprites[16] = Image.createImage(heroBytes, 2896, 226);
      playerSprites[17] = Image.createImage(heroBytes, 3122, 226);
      playerSprites[18] = Image.createImage(heroBytes, 3348, 227);
      playerSprites[19] = Image.createImage(heroBytes, 3575, 227);
      playerSprites[20] = Image.createImage(heroBytes, 3802, 255);
      playerSprites[21] = Image.createImage(heroBytes, 4057, 255);
      playerSprites[22] = Image.createImage(heroBytes, 4312, 250);
      playerSprites[23] = Image.createImage(heroBytes, 4562, 250);
      playerSprites[24] = Image.createImage(heroBytes, 4812, 343);
      playerSprites[25] = Image.createImage(heroBytes, 5155, 345);
      System.gc();
      InputStream fontIn = getClass().getResourceAsStream("/font.aga");
      ByteArrayOutputStream fontOut = new ByteArrayOutputStream();
      int fontRead;
      while ((fontRead = fontIn.read()) != -1)
      {
        fontOut.write(fontRead);
      }
      byte[] fontBytes = fontOut.toByteArray();
      fontIn.close();
      fontGlyphs[0] = Image.createImage(fontBytes, 0, 145);
      fontGlyphs[1] = Image.createImage(fontBytes, 145, 148);
      fontGlyphs[2] = Image.createImage(fontBytes, 293, 143);
      fontGlyphs[3] = Image.createImage(fontBytes, 436, 147);
      fontGlyphs[4] = Image.createImage(fontBytes, 583, 148);
      fontGlyphs[5] = Image.createImage(fontBytes, 731, 148);
      fontGlyphs[6] = Image.createImage(fontBytes, 879, 145);
      fontGlyphs[7] = Image.createImage(fontBytes, 1024, 144);
      fontGlyphs[8] = Image.createImage(fontBytes, 1168, 141);
      fontGlyphs[9] = Image.createImage(fontBytes, 1309, 145);
      fontGlyphs[10] = Image.createImage(fontBytes, 1454, 146);
      fontGlyphs[11] = Image.createImage(fontBytes, 1600, 142);
      fontGlyphs[12] = Image.createImage(fontBytes, 1742, 142);
      fontGlyphs[13] = Image.createImage(fontBytes, 1884, 141);
      fontGlyphs[14] = Image.createImage(fontBytes, 2025, 145);
      fontGlyphs[15] = Image.createImage(fontBytes, 2170, 146);
      fontGlyphs[16] = Image.createImage(fontBytes, 2316, 145);
      fontGlyphs[17] = Image.createImage(fontBytes, 2461, 141);
      fontGlyphs[18] = Image.createImage(fontBytes, 2602, 143);
      fontGlyphs[19] = Image.createImage(fontBytes, 2745, 147);
      fontGlyphs[20] = Image.createImage(fontBytes, 2892, 144);
      fontGlyphs[21] = Image.createImage(fontBytes, 3036, 144);
      fontGlyphs[22] = Image.createImage(fontBytes, 3180, 143);
      fontGlyphs[23] = Image.createImage(fontBytes, 3323, 146);
      fontGlyphs[24] = Image.createImage(fontBytes, 3469, 146);
      fontGlyphs[25] = Image.createImage(fontBytes, 3615, 146);
      fontGlyphs[26] = Image.createImage(fontBytes, 3761, 138);
      fontGlyphs[27] = Image.createImage(fontBytes, 3899, 131);
      fontGlyphs[28] = Image.createImage(fontBytes, 4030, 135);
      fontGlyphs[29] = Image.createImage(fontBytes, 4165, 146);
      fontGlyphs[30] = Image.createImage(fontBytes, 4311, 144);
      System.gc();
    }
    catch (Exception e)
    {
      // Any failure ends the whole block, so the images after the failing one stay null; only a
      // message is printed and construction goes on.
      System.out.println("main images");
    }
    try
    {
      // Started after all loading, so the first repaint request comes once the shared images are
      // in place.
      this.runThread = new Thread(this);
      this.runThread.start();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Draws one game frame back to front into the given Graphics: background tile, far and near
   * strips, objects behind, moving things, then objects in front. While gameState is 0 it also
   * advances the bubbles, fish, bonus, bite, dead player and critter one step, so calling it
   * during play has side effects. When gameState is 1, only scenery is drawn.
   */
  private void drawScene(Graphics graphics)
  {
    graphics.drawImage(tileImages[4], 0, 0, drawAnchor);
    // Steps 0, 1, 2, 3 and back to 0 on every call, so the near strip shows sceneryImages 0-3 in
    // turn.
    switch (nearLayerFrame)
    {
      case 0:
        nearLayerFrame = 1;
        break;
      case 1:
        nearLayerFrame = 2;
        break;
      case 2:
        nearLayerFrame = 3;
        break;
      case 3:
        nearLayerFrame = 0;
        break;
      default:
        break;
    }
    // Tiles 0 and 1 are skipped only when fully off the left edge and tiles 2 and 3 only when past
    // the right edge; each tile is treated as 64 px wide.
    if (farLayerX[0] + 64 > 0)
    {
      graphics.drawImage(sceneryImages[4], farLayerX[0], farLayerY, drawAnchor);
    }
    if (farLayerX[1] + 64 > 0)
    {
      graphics.drawImage(sceneryImages[4], farLayerX[1], farLayerY, drawAnchor);
    }
    if (farLayerX[2] < screenWidth)
    {
      graphics.drawImage(sceneryImages[4], farLayerX[2], farLayerY, drawAnchor);
    }
    if (farLayerX[3] < screenWidth)
    {
      graphics.drawImage(sceneryImages[4], farLayerX[3], farLayerY, drawAnchor);
    }
    if (nearLayerX[0] + 64 > 0)
    {
      graphics.drawImage(sceneryImages[nearLayerFrame], nearLayerX[0], nearLayerY, drawAnchor);
    }
    if (nearLayerX[1] + 64 > 0)
    {
      graphics.drawImage(sceneryImages[nearLayerFrame], nearLayerX[1], nearLayerY, drawAnchor);
    }
    if (nearLayerX[2] < screenWidth)
    {
      graphics.drawImage(sceneryImages[nearLayerFrame], nearLayerX[2], nearLayerY, drawAnchor);
    }
    if (nearLayerX[3] < screenWidth)
    {
      graphics.drawImage(sceneryImages[nearLayerFrame], nearLayerX[3], nearLayerY, drawAnchor);
    }
    // Objects behind the fish: far rows 4-6, then world row 3. Each is skipped when it lies
    // entirely off screen, using its image width.
    if (backgroundObjects[4][1] + sceneryImages[backgroundObjects[4][0]].getWidth() > 0 && backgroundObjects[4][1] < screenWidth)
    {
      graphics.drawImage(sceneryImages[backgroundObjects[4][0]], backgroundObjects[4][1], backgroundObjects[4][2], drawAnchor);
    }
    if (backgroundObjects[5][1] + sceneryImages[backgroundObjects[5][0]].getWidth() > 0 && backgroundObjects[5][1] < screenWidth)
    {
      graphics.drawImage(sceneryImages[backgroundObjects[5][0]], backgroundObjects[5][1], backgroundObjects[5][2], drawAnchor);
    }
    if (backgroundObjects[6][1] + sceneryImages[backgroundObjects[6][0]].getWidth() > 0 && backgroundObjects[6][1] < screenWidth)
    {
      graphics.drawImage(sceneryImages[backgroundObjects[6][0]], backgroundObjects[6][1], backgroundObjects[6][2], drawAnchor);
    }
    if (backgroundObjects[3][1] + sceneryImages[backgroundObjects[3][0]].getWidth() > 0 && backgroundObjects[3][1] < screenWidth)
    {
      graphics.drawImage(sceneryImages[backgroundObjects[3][0]], backgroundObjects[3][1], backgroundObjects[3][2], drawAnchor);
    }
    // World-speed foreground rows 0-2, drawn behind the fish; layout 2 hides rows 1 and 2.
    if (foregroundObjects[0][1] + gameSprites[foregroundObjects[0][0]].getWidth() > 0 && foregroundObjects[0][1] < screenWidth)
    {
      graphics.drawImage(gameSprites[foregroundObjects[0][0]], foregroundObjects[0][1], foregroundObjects[0][2], drawAnchor);
    }
    if (sceneLayout != 2)
    {
      if (foregroundObjects[1][1] + gameSprites[foregroundObjects[1][0]].getWidth() > 0 && foregroundObjects[1][1] < screenWidth)
      {
        graphics.drawImage(gameSprites[foregroundObjects[1][0]], foregroundObjects[1][1], foregroundObjects[1][2], drawAnchor);
      }
      if (foregroundObjects[2][1] + gameSprites[foregroundObjects[2][0]].getWidth() > 0 && foregroundObjects[2][1] < screenWidth)
      {
        graphics.drawImage(gameSprites[foregroundObjects[2][0]], foregroundObjects[2][1], foregroundObjects[2][2], drawAnchor);
      }
    }
    // Moving objects are stepped and drawn only during play, so menu backgrounds rendered with
    // gameState 1 show scenery alone.
    if (gameState == 0)
    {
      updateBubble(graphics, 0);
      updateBubble(graphics, 1);
      updateBubble(graphics, 2);
      // Level 1 runs enemy slots 0-4, level 2 slots 0-5, level 3 slots 0-7; slots 8 and 9 are not
      // run by any case here.
      switch (level)
      {
        case 1:
          updateEnemy(graphics, 0);
          updateEnemy(graphics, 1);
          updateEnemy(graphics, 2);
          updateEnemy(graphics, 3);
          updateEnemy(graphics, 4);
          break;
        case 2:
          updateEnemy(graphics, 0);
          updateEnemy(graphics, 1);
          updateEnemy(graphics, 2);
          updateEnemy(graphics, 3);
          updateEnemy(graphics, 4);
          updateEnemy(graphics, 5);
          break;
        case 3:
          updateEnemy(graphics, 0);
          updateEnemy(graphics, 1);
          updateEnemy(graphics, 2);
          updateEnemy(graphics, 3);
          updateEnemy(graphics, 4);
          updateEnemy(graphics, 5);
          updateEnemy(graphics, 6);
          updateEnemy(graphics, 7);
          break;
        default:
          break;
      }
      updateBonus(graphics);
      // The bite plays three frames, 12-13-14 or 21-22-23, and turns off after drawing the last.
      // The frame advances whether or not blood is shown.
      if (bloodActive)
      {
        if (bloodEnabled)
        {
          graphics.drawImage(gameSprites[bloodFrame], bloodX, bloodY, drawAnchor);
        }
        switch (bloodFrame)
        {
          case 12:
            bloodFrame = 13;
            break;
          case 13:
            bloodFrame = 14;
            break;
          case 14:
            bloodActive = false;
            break;
          case 21:
            bloodFrame = 22;
            break;
          case 22:
            bloodFrame = 23;
            break;
          case 23:
            bloodActive = false;
            break;
          default:
            break;
        }
      }
      if (!playerDead)
      {
        graphics.drawImage(playerSprites[playerSpriteIndex], playerX, playerY, drawAnchor);
      }
      else
      {
        // Size levels 1-2 use the small dead sprite, 3-4 the middle one, 5 the large one, each in
        // the facing direction. Other levels fall to the default and keep the last chosen value.
        switch (playerSizeLevel)
        {
          case 1:
            if (playerFacingRight)
            {
              deadPlayerSprite = 15;
            }
            else
            {
              deadPlayerSprite = 24;
            }
            break;
          case 2:
            if (playerFacingRight)
            {
              deadPlayerSprite = 15;
            }
            else
            {
              deadPlayerSprite = 24;
            }
            break;
          case 3:
            if (playerFacingRight)
            {
              deadPlayerSprite = 16;
            }
            else
            {
              deadPlayerSprite = 25;
            }
            break;
          case 4:
            if (playerFacingRight)
            {
              deadPlayerSprite = 16;
            }
            else
            {
              deadPlayerSprite = 25;
            }
            break;
          case 5:
            if (playerFacingRight)
            {
              deadPlayerSprite = 17;
            }
            else
            {
              deadPlayerSprite = 26;
            }
            break;
          default:
            break;
        }
        // The body sinks 3 px per frame until it is within 10 px of the bottom. Then one life is
        // spent and the player re-enters from just above the screen, invincible for 40 frames.
        // With 3 lives the player can re-enter three times; the death at 0 lives ends the game.
        if (playerY < screenHeight - 10)
        {
          playerY += 3;
        }
        else if (lives > 0)
        {
          lives--;
          playerDead = false;
          playerEntering = true;
          playerX = playerStartX;
          playerY = -playerHeight;
          playerInvincible = true;
          flashTimer = 40;
        }
        else
        {
          // No lives left: switch to the game-over screen with Continue off, save a new high
          // score, and delete stored progress so a later start can't resume this game. The fade
          // starts at once.
          gameState = 1;
          menuScreen = 8;
          canContinue = false;
          if (score > highScore)
          {
            highScore = score;
            saveSettings();
          }
          try
          {
            RecordStore.deleteRecordStore(this.progressStoreName);
          }
          catch (Exception e)
          {
          }
          transitionActive = true;
        }
        // Drawn after the sink step, so the body is shown at its new position.
        graphics.drawImage(gameSprites[deadPlayerSprite], playerX, playerY, drawAnchor);
      }
      if (!critterActive)
      {
        // While inactive, a spawn check runs every 20 frames with a one-in-twenty chance. The
        // critter then starts at the right edge with y from 61 to 80 on the 128 px screen.
        if (critterCounter == 20)
        {
          critterCounter = 0;
          if (Math.abs(random.nextInt() % 20) == 1)
          {
            critterActive = true;
            critterY = screenHeight - 48 - Math.abs(random.nextInt() % 20);
            critterX = screenWidth;
            critterStep = 0;
          }
        }
        critterCounter++;
      }
      else
      {
        // Moves left 3 px per frame plus the world scroll. It is switched off once past x -10 but
        // still drawn on that frame.
        critterX -= critterSpeed;
        critterX += worldScrollSpeed;
        if (critterX < -10)
        {
          critterActive = false;
        }
        // Animation frames run 5, 4, 3, 4 and repeat.
        switch (critterStep)
        {
          case 0:
            critterSprite = 5;
            critterStep = 1;
            break;
          case 1:
            critterSprite = 4;
            critterStep = 2;
            break;
          case 2:
            critterSprite = 3;
            critterStep = 3;
            break;
          case 3:
            critterSprite = 4;
            critterStep = 0;
            break;
          default:
            break;
        }
        graphics.drawImage(gameSprites[critterSprite], critterX, critterY, drawAnchor);
      }
    }
    // Near-speed rows 0-2 and foreground rows 3-4 are drawn last, in front of the fish and the
    // player.
    if (backgroundObjects[0][1] + sceneryImages[backgroundObjects[0][0]].getWidth() > 0 && backgroundObjects[0][1] < screenWidth)
    {
      graphics.drawImage(sceneryImages[backgroundObjects[0][0]], backgroundObjects[0][1], backgroundObjects[0][2], drawAnchor);
    }
    if (backgroundObjects[1][1] + sceneryImages[backgroundObjects[1][0]].getWidth() > 0 && backgroundObjects[1][1] < screenWidth)
    {
      graphics.drawImage(sceneryImages[backgroundObjects[1][0]], backgroundObjects[1][1], backgroundObjects[1][2], drawAnchor);
    }
    if (backgroundObjects[2][1] + sceneryImages[backgroundObjects[2][0]].getWidth() > 0 && backgroundObjects[2][1] < screenWidth)
    {
      graphics.drawImage(sceneryImages[backgroundObjects[2][0]], backgroundObjects[2][1], backgroundObjects[2][2], drawAnchor);
    }
    if (foregroundObjects[3][1] + gameSprites[foregroundObjects[3][0]].getWidth() > 0 && foregroundObjects[3][1] < screenWidth)
    {
      graphics.drawImage(gameSprites[foregroundObjects[3][0]], foregroundObjects[3][1], foregroundObjects[3][2], drawAnchor);
    }
    if (foregroundObjects[4][1] + gameSprites[foregroundObjects[4][0]].getWidth() > 0 && foregroundObjects[4][1] < screenWidth)
    {
      graphics.drawImage(gameSprites[foregroundObjects[4][0]], foregroundObjects[4][1], foregroundObjects[4][2], drawAnchor);
    }
  }

  /**
   * Spawns, moves, collects and draws the single falling bonus. A new one can spawn only while the
   * player is alive and not invincible, so a shield or a respawn pauses spawning until
   * invincibility ends.
   */
  private void updateBonus(Graphics graphics)
  {
    if (!bonusActive)
    {
      if (!playerDead && !playerInvincible)
      {
        bonusSpawnCounter++;
        // The counter has to hit the interval exactly and restarts at 0 each time, so with the
        // loadLevel value of 40 a spawn roll happens every 40 counted frames.
        if (bonusSpawnCounter == bonusSpawnInterval)
        {
          bonusSpawnCounter = 0;
          if (Math.abs(random.nextInt() % 10) == 0)
          {
            // X from 20 to screenWidth - 21, which is 20 to 107 on the 128 px screen, so the bonus
            // never starts at an edge.
            bonusX = 20 + Math.abs(random.nextInt() % (screenWidth - 40));
            bonusSpeedY = 4;
            bonusGroundTimer = 0;
            int coin = Math.abs(random.nextInt() % 2);
            // Level 1: a coin of 1 gives the score bonus, otherwise an extra life if lives are 1
            // or fewer, else the score bonus again. Levels 2 and 3: a coin of 1 gives the shield
            // instead. Level 1 therefore never offers a shield, and any other level keeps the
            // previous type.
            switch (level)
            {
              case 1:
                if (coin == 1)
                {
                  bonusType = 2;
                  break;
                }
                if (lives <= 1)
                {
                  bonusType = 1;
                  break;
                }
                bonusType = 2;
                break;
              case 2:
                if (coin == 1)
                {
                  bonusType = 0;
                  break;
                }
                if (lives <= 1)
                {
                  bonusType = 1;
                  break;
                }
                bonusType = 2;
                break;
              case 3:
                if (coin == 1)
                {
                  bonusType = 0;
                  break;
                }
                if (lives <= 1)
                {
                  bonusType = 1;
                  break;
                }
                bonusType = 2;
                break;
              default:
                break;
            }
            bonusWidth = gameSprites[bonusType].getWidth();
            bonusHeight = gameSprites[bonusType].getHeight();
            // Starts just above the top edge so it slides into view.
            bonusY = -bonusHeight;
            bonusActive = true;
          }
        }
      }
      return;
    }
    // Counts as caught when either horizontal edge of the bonus lies strictly inside the player's
    // span and either vertical edge does too; edges that only touch the player's edges do not
    // count.
    if ((bonusX > playerX && bonusX < playerX + playerWidth || bonusX + bonusWidth > playerX && bonusX + bonusWidth < playerX + playerWidth)
        && (bonusY > playerY && bonusY < playerY + playerHeight || bonusY + bonusHeight > playerY && bonusY + bonusHeight < playerY + playerHeight))
    {
      // Collected bonuses are still moved and drawn for this frame, then vanish.
      bonusActive = false;
      switch (bonusType)
      {
        case 0:
          playerInvincible = true;
          shieldIconShown = true;
          flashTimer = 100;
          break;
        case 1:
          lives++;
          break;
        case 2:
          // Replaces any target not yet reached with score plus 50 times the level. At level 2
          // with score 120, the score then counts up to 220.
          targetScore = score + 50 * level;
          break;
        default:
          break;
      }
    }
    // The bonus rests on the bottom for a few frames before it disappears.
    if (bonusY > screenHeight - 16)
    {
      // Past y 112 the bonus stops. The timer goes 0 to 10 over 11 frames on the bottom, and it
      // can still be collected there until the frame it vanishes.
      bonusSpeedY = 0;
      if (bonusGroundTimer == 10)
      {
        bonusActive = false;
      }
      bonusGroundTimer++;
    }
    bonusY += bonusSpeedY;
    // Shifted with the world scroll so it keeps its place against the scenery.
    bonusX += worldScrollSpeed;
    graphics.drawImage(gameSprites[bonusType], bonusX, bonusY, drawAnchor);
  }

  /**
   * Steps one of the three bubble slots. An inactive slot has a one-in-fifteen chance per frame to
   * start at y screenHeight - 16 with a random x, and is not drawn on that frame.
   */
  private void updateBubble(Graphics graphics, int index)
  {
    if (!bubbleActive[index])
    {
      if (Math.abs(random.nextInt() % 15) == 1)
      {
        bubbleActive[index] = true;
        bubbleY[index] = screenHeight - 16;
        bubbleX[index] = Math.abs(random.nextInt() % screenWidth);
        bubbleDriftX[index] = Math.abs(random.nextInt() % 3);
        bubbleAge[index] = 0;
        bubbleSprite[index] = 7;
      }
      return;
    }
    // After a positive drift the next one is 0 to -2, otherwise 0 to 2, so the bubble wobbles
    // instead of drifting one way.
    if (bubbleDriftX[index] > 0)
    {
      bubbleDriftX[index] = Math.abs(random.nextInt() % 3);
      bubbleDriftX[index] = -bubbleDriftX[index];
    }
    else
    {
      bubbleDriftX[index] = Math.abs(random.nextInt() % 3);
    }
    // Rises 3 px per frame. From the start at y 112 it passes -10 after 41 frames and is then
    // freed, though still drawn on that last frame.
    bubbleY[index] -= bubbleRiseSpeed;
    bubbleX[index] += bubbleDriftX[index];
    bubbleX[index] += worldScrollSpeed;
    if (bubbleY[index] < -10)
    {
      bubbleActive[index] = false;
    }
    // The sprite changes at ages 10, 12 and 14 to frames 8, 9 and 10. The age stops at 15, so the
    // last frame stays until the bubble leaves.
    if (bubbleAge[index] < 15)
    {
      switch (bubbleAge[index])
      {
        case 10:
          bubbleSprite[index] = 8;
          break;
        case 12:
          bubbleSprite[index] = 9;
          break;
        case 14:
          bubbleSprite[index] = 10;
          break;
        default:
          break;
      }
      bubbleAge[index]++;
    }
    graphics.drawImage(gameSprites[bubbleSprite[index]], bubbleX[index], bubbleY[index], drawAnchor);
  }

  // Tiled fade between screens: steps through the four tile images and back.
  private void drawTransition(Graphics graphics)
  {
    // Draws the current step over every cell, then moves the step. A full transition takes eight
    // calls drawing steps 0, 1, 2, 3, 3, 2, 1, 0; the fourth call sets screenCovered, and the
    // eighth clears transitionActive and resets the direction for the next transition.
    int tileX = 0;
    int tileY = 0;
    for (int column = 0; column < tileColumns; column++)
    {
      for (int row = 0; row < tileRows; row++)
      {
        switch (fadeStep)
        {
          case 0:
            graphics.drawImage(tileImages[0], tileX + tileOffset0, tileY + tileOffset0, drawAnchor);
            break;
          case 1:
            graphics.drawImage(tileImages[1], tileX + tileOffset1, tileY + tileOffset1, drawAnchor);
            break;
          case 2:
            graphics.drawImage(tileImages[2], tileX + tileOffset2, tileY + tileOffset2, drawAnchor);
            break;
          case 3:
            graphics.drawImage(tileImages[3], tileX + tileOffset3, tileY + tileOffset3, drawAnchor);
            break;
          default:
            break;
        }
        tileY += 16;
      }
      tileX += 16;
      tileY = 0;
    }
    if (fadingIn)
    {
      if (fadeStep < 3)
      {
        fadeStep++;
      }
      else
      {
        fadingIn = false;
        screenCovered = true;
      }
      return;
    }
    if (fadeStep > 0)
    {
      fadeStep--;
      return;
    }
    transitionActive = false;
    fadingIn = true;
  }

  /**
   * Steps one enemy slot for one frame in one of three modes: an inactive slot is refilled at once
   * and not drawn that frame; a live fish moves, meets the player and leaves by an edge; an eaten
   * fish's remains sink and fade out.
   */
  private void updateEnemy(Graphics graphics, int index)
  {
    if (!enemyActive[index])
    {
      // A roll of 0-4 picks the size. When it is at least playerSizeLevel, up to three spawns in a
      // row get rerolled into 0-2; on the fourth such roll the streak resets and the large roll
      // stands. At size level 1 a roll of 3 is rerolled, for example.
      int sizeRoll = Math.abs(random.nextInt() % 5);
      enemyCanFlee[index] = false;
      enemyFleeing[index] = false;
      if (sizeRoll > playerSizeLevel - 1)
      {
        if (smallSpawnStreak < 3)
        {
          sizeRoll = Math.abs(random.nextInt() % 3);
          smallSpawnStreak++;
        }
        else
        {
          smallSpawnStreak = 0;
        }
      }
      // On level 3, slots 3-6 never get the largest fish; a roll of 4 is redrawn from 0-3.
      if (level == 3 && sizeRoll == 4 && index > 2 && index < 7)
      {
        sizeRoll = Math.abs(random.nextInt() % 4);
      }
      // Roll r gives sprite 2r for a left-swimming fish or 2r + 1 for a right-swimming one,
      // edibility class 0, 1, 2, 4 or 6, and remains sprite 24-26 or 15-17 by size.
      if (enemyFacingLeft[index])
      {
        switch (sizeRoll)
        {
          case 0:
            enemySpriteIndex[index] = 0;
            enemySizeClass[index] = 0;
            enemyRemainsSprite[index] = 24;
            // sizeRoll is reused here for the one-in-five flee roll, and the speed choice below
            // reads this new value.
            if ((sizeRoll = Math.abs(random.nextInt() % 5)) == 0)
            {
              enemyCanFlee[index] = true;
            }
            break;
          case 1:
            enemySpriteIndex[index] = 2;
            enemySizeClass[index] = 1;
            enemyRemainsSprite[index] = 24;
            break;
          case 2:
            enemySpriteIndex[index] = 4;
            enemySizeClass[index] = 2;
            enemyRemainsSprite[index] = 25;
            break;
          case 3:
            enemySpriteIndex[index] = 6;
            enemySizeClass[index] = 4;
            enemyRemainsSprite[index] = 25;
            break;
          case 4:
            enemySpriteIndex[index] = 8;
            enemySizeClass[index] = 6;
            enemyRemainsSprite[index] = 26;
            break;
          default:
            break;
        }
      }
      else
      {
        switch (sizeRoll)
        {
          case 0:
            enemySpriteIndex[index] = 1;
            enemySizeClass[index] = 0;
            enemyRemainsSprite[index] = 15;
            if ((sizeRoll = Math.abs(random.nextInt() % 5)) == 0)
            {
              enemyCanFlee[index] = true;
            }
            break;
          case 1:
            enemySpriteIndex[index] = 3;
            enemySizeClass[index] = 1;
            enemyRemainsSprite[index] = 15;
            break;
          case 2:
            enemySpriteIndex[index] = 5;
            enemySizeClass[index] = 2;
            enemyRemainsSprite[index] = 16;
            break;
          case 3:
            enemySpriteIndex[index] = 7;
            enemySizeClass[index] = 4;
            enemyRemainsSprite[index] = 16;
            break;
          case 4:
            enemySpriteIndex[index] = 9;
            enemySizeClass[index] = 6;
            enemyRemainsSprite[index] = 17;
            break;
          default:
            break;
        }
      }
      enemyWidths[index] = enemySprites[enemySpriteIndex[index]].getWidth();
      enemyHeights[index] = enemySprites[enemySpriteIndex[index]].getHeight();
      // A roll below 4 gives a speed of 2 to 4 px per frame, a roll of 4 gives 2 or 3.
      if (sizeRoll < 4)
      {
        enemySpeed[index] = Math.abs(random.nextInt() % 3) + 2;
      }
      else
      {
        enemySpeed[index] = Math.abs(random.nextInt() % 2) + 2;
      }
      // Left-swimming fish start 0 to 39 px past the right edge (x 128 to 167); right-swimming
      // fish start 0 to 39 px further left than their own width, so they begin fully off screen.
      if (enemyFacingLeft[index])
      {
        enemyX[index] = Math.abs(random.nextInt() % 40) + screenWidth;
        enemyVelocityX[index] = -enemySpeed[index];
      }
      else
      {
        enemyX[index] = 0 - (Math.abs(random.nextInt() % 40) + enemyWidths[index]);
        enemyVelocityX[index] = enemySpeed[index];
      }
      // Y from 2 to 109 on the 128 px screen.
      enemyY[index] = Math.abs(random.nextInt() % (screenHeight - 20)) + 2;
      enemySinkY[index] = screenHeight - 5 - Math.abs(random.nextInt() % 16);
      enemyEaten[index] = false;
      // The remains stay 11 frames on the bottom: the timer runs 10 down to -1.
      enemyRemainsTimer[index] = 10;
      enemyActive[index] = true;
      // A fresh fish is first moved and drawn on the next call.
      return;
    }
    if (!enemyEaten[index])
    {
      // Moves by its own velocity plus the world scroll.
      enemyX[index] += enemyVelocityX[index];
      enemyX[index] += worldScrollSpeed;
      // Overlap test: horizontally an edge of the fish must be strictly inside the player's span,
      // vertically an edge may also lie on the player's top or bottom edge.
      if ((enemyX[index] > playerX && enemyX[index] < playerX + playerWidth
          || enemyX[index] + enemyWidths[index] > playerX && enemyX[index] + enemyWidths[index] < playerX + playerWidth)
          && (enemyY[index] >= playerY && enemyY[index] <= playerY + playerHeight
          || enemyY[index] + enemyHeights[index] >= playerY && enemyY[index] + enemyHeights[index] <= playerY + playerHeight))
      {
        // The player eats when its size level is above the fish's class and it is neither dead nor
        // swimming in. Below size level 3 any such overlap eats. From level 3 up, the two must
        // face opposite ways or the player must be moving faster than the fish; otherwise the fish
        // passes through unharmed.
        if (playerSizeLevel > enemySizeClass[index] && !playerDead && !playerEntering)
        {
          if (playerSizeLevel < 3 || playerFacingRight && enemyFacingLeft[index] || !playerFacingRight && !enemyFacingLeft[index]
              || enemySpeed[index] < moveAccel)
          {
            eatCount++;
            enemyEaten[index] = true;
            // Replaces any pending target with score plus class plus ten times the level: a
            // class-2 fish at level 3 adds 32.
            targetScore = score + (enemySizeClass[index] + level * 10);
            if (!bloodActive)
            {
              // The bite starts at the player's mouth: at its right edge with frames 12-14 when
              // facing right, 12 px left of it with frames 21-23 when facing left. It is skipped
              // while one is already playing.
              bloodActive = true;
              bloodY = playerY;
              if (playerFacingRight)
              {
                bloodX = playerX + playerWidth;
                bloodFrame = 12;
              }
              else
              {
                bloodX = playerX - 12;
                bloodFrame = 21;
              }
            }
          }
        }
        else if (!playerDead && !playerInvincible
            && (playerFacingRight && enemyFacingLeft[index] || !playerFacingRight && !enemyFacingLeft[index] || enemySpeed[index] > moveAccel))
        {
          // Death stops every kind of motion and scrolling, so held keys have no effect until the
          // next entry gives control back.
          playerDead = true;
          this.playerControllable = false;
          moveAccel = 0;
          playerDeltaY = 0;
          playerDeltaX = 0;
          nearScrollSpeed = 0;
          farScrollSpeed = 0;
          worldScrollSpeed = 0;
          moveRight = false;
          moveLeft = false;
          moveDown = false;
          moveUp = false;
          if (vibrationOn)
          {
            try
            {
              // Vibration is started with its failure ignored.
              Vibration.start(25, 1);
            }
            catch (Exception e)
            {
            }
          }
          if (!bloodActive)
          {
            // Blood appears at the fish's mouth side: at its right edge when it swims right, 12 px
            // left of it when it swims left.
            bloodY = enemyY[index];
            if (!enemyFacingLeft[index])
            {
              bloodX = enemyX[index] + enemyWidths[index];
              bloodFrame = 12;
            }
            else
            {
              bloodX = enemyX[index] - 12;
              bloodFrame = 21;
            }
            bloodActive = true;
          }
        }
      }
      // Some small fish turn around once they pass the player.
      if (enemyCanFlee[index])
      {
        // A fleeing fish turns once it is 0 to 10 px past the player and more than 30 px inside
        // the screen, then swims back at 4 px per frame. enemyFacingLeft is left unchanged, so the
        // despawn test checks enemyFleeing against the opposite edge. A fish that never turned
        // leaves by its own edge, like the others.
        if (enemyFacingLeft[index])
        {
          if (enemyX[index] > playerX + playerWidth && enemyX[index] < playerX + playerWidth + 10 && enemyX[index] < screenWidth - 30
              && !enemyFleeing[index])
          {
            // The turned fish switches to the right-facing smallest sprite and matching remains,
            // keeping class 0.
            enemySpriteIndex[index] = 1;
            enemySizeClass[index] = 0;
            enemyRemainsSprite[index] = 15;
            enemyFleeing[index] = true;
            enemyVelocityX[index] = 4;
          }
          if (enemyFleeing[index] && enemyX[index] > screenWidth || !enemyFleeing[index] && enemyX[index] < -enemyWidths[index])
          {
            enemyActive[index] = false;
          }
        }
        else
        {
          if (enemyX[index] + enemyWidths[index] < playerX && enemyX[index] + enemyWidths[index] > playerX - 10 && enemyX[index] > 30
              && !enemyFleeing[index])
          {
            enemySpriteIndex[index] = 0;
            enemySizeClass[index] = 0;
            enemyRemainsSprite[index] = 24;
            enemyFleeing[index] = true;
            enemyVelocityX[index] = -4;
          }
          if (enemyFleeing[index] && enemyX[index] < -enemyWidths[index] || !enemyFleeing[index] && enemyX[index] > screenWidth)
          {
            enemyActive[index] = false;
          }
        }
      }
      else if (enemyFacingLeft[index])
      {
        if (enemyX[index] < -enemyWidths[index])
        {
          enemyActive[index] = false;
        }
      }
      else if (enemyX[index] > screenWidth)
      {
        enemyActive[index] = false;
      }
      graphics.drawImage(enemySprites[enemySpriteIndex[index]], enemyX[index], enemyY[index], drawAnchor);
      return;
    }
    // Remains of an eaten fish sink to the bottom and vanish.
    if (enemyY[index] < enemySinkY[index])
    {
      // Sinks 3 px per frame until it reaches its sink y, then waits out the timer.
      enemyY[index] += 3;
    }
    else
    {
      enemyRemainsTimer[index]--;
      if (enemyRemainsTimer[index] < 0)
      {
        enemyActive[index] = false;
      }
    }
    // Remains keep their place against the scenery while it scrolls.
    enemyX[index] += worldScrollSpeed;
    graphics.drawImage(gameSprites[enemyRemainsSprite[index]], enemyX[index], enemyY[index], drawAnchor);
  }

  /**
   * Called by the platform when the canvas is hidden. During play it pauses: it enables Continue,
   * saves a higher high score and, when the level is above the stored one, the level and score,
   * then switches to the menu state. menuScreen is left unchanged; the level intro has already set
   * it to 0, so the main menu appears with Continue selected.
   */
  public final void hideNotify()
  {
    if (gameState == 0)
    {
      canContinue = true;
      if (score > highScore)
      {
        highScore = score;
        saveSettings();
      }
      if (level > savedLevel)
      {
        savedProgress[0] = level;
        savedProgress[1] = score;
        saveProgress(savedProgress);
      }
      gameState = 1;
    }
  }

  /**
   * The negative key codes are accepted as alternatives alongside the MIDP keys and game actions.
   */
  public final void keyPressed(int keyCode)
  {
    // Every check below accepts the game action, the numeric key code, or a negative device code,
    // so arrows, number keys and soft keys all work.
    lastGameAction = getGameAction(keyCode);
    switch (gameState)
    {
      case 0:
        if (this.playerControllable)
        {
          // Turning right keeps the animation phase: each left-facing frame maps to the
          // right-facing frame two higher in its size group (0 to 2, 1 to 3), and the largest size
          // maps 24 to 25. Right-facing frames are left as they are.
          if (lastGameAction == RIGHT || lastGameAction == KEY_NUM6 || keyCode == KEY_NUM6)
          {
            switch (playerSpriteIndex)
            {
              case 0:
                playerSpriteIndex = 2;
                break;
              case 1:
                playerSpriteIndex = 3;
                break;
              case 4:
                playerSpriteIndex = 6;
                break;
              case 5:
                playerSpriteIndex = 7;
                break;
              case 8:
                playerSpriteIndex = 10;
                break;
              case 9:
                playerSpriteIndex = 11;
                break;
              case 12:
                playerSpriteIndex = 14;
                break;
              case 13:
                playerSpriteIndex = 15;
                break;
              case 16:
                playerSpriteIndex = 18;
                break;
              case 17:
                playerSpriteIndex = 19;
                break;
              case 20:
                playerSpriteIndex = 22;
                break;
              case 21:
                playerSpriteIndex = 23;
                break;
              case 24:
                playerSpriteIndex = 25;
                break;
              default:
                break;
            }
            moveRight = true;
            playerFacingRight = true;
          }
          // The reverse mapping: each right-facing frame goes two lower, and 25 goes to 24.
          if (lastGameAction == LEFT || lastGameAction == KEY_NUM4 || keyCode == KEY_NUM4)
          {
            switch (playerSpriteIndex)
            {
              case 2:
                playerSpriteIndex = 0;
                break;
              case 3:
                playerSpriteIndex = 1;
                break;
              case 6:
                playerSpriteIndex = 4;
                break;
              case 7:
                playerSpriteIndex = 5;
                break;
              case 10:
                playerSpriteIndex = 8;
                break;
              case 11:
                playerSpriteIndex = 9;
                break;
              case 14:
                playerSpriteIndex = 12;
                break;
              case 15:
                playerSpriteIndex = 13;
                break;
              case 18:
                playerSpriteIndex = 16;
                break;
              case 19:
                playerSpriteIndex = 17;
                break;
              case 22:
                playerSpriteIndex = 20;
                break;
              case 23:
                playerSpriteIndex = 21;
                break;
              case 25:
                playerSpriteIndex = 24;
                break;
              default:
                break;
            }
            moveLeft = true;
            playerFacingRight = false;
          }
          // Vertical flags can be set together with a horizontal one; paint applies every set flag
          // on each frame.
          if (lastGameAction == UP || lastGameAction == KEY_NUM2 || keyCode == KEY_NUM2)
          {
            moveUp = true;
          }
          if (lastGameAction == DOWN || lastGameAction == KEY_NUM8 || keyCode == KEY_NUM8)
          {
            moveDown = true;
          }
        }
        // During play, '#' or -7 pauses whether or not the player has control. drawScene runs
        // twice on the offscreen buffer while gameState is still 0, so the menu background shows
        // the current scene, and each call also steps the moving objects once.
        if (keyCode != KEY_POUND && keyCode != -7)
        {
          break;
        }
        if (gameState == 0)
        {
          canContinue = true;
          drawScene(offscreenGraphics);
          if (score > highScore)
          {
            highScore = score;
            saveSettings();
          }
          if (level > savedLevel)
          {
            savedProgress[0] = level;
            savedProgress[1] = score;
            saveProgress(savedProgress);
          }
          drawScene(offscreenGraphics);
          gameState = 1;
        }
        return;
      case 1:
        switch (menuScreen)
        {
          case 0:
            // '*' or -6 turns music and sound on, '#' or -7 turns both off, and either answer
            // closes the prompt. Other keys do nothing; '#' here answers the prompt rather than
            // quitting.
            if (soundPrompt)
            {
              if (keyCode == KEY_STAR || keyCode == -6)
              {
                musicOn = true;
                soundOn = true;
                soundPrompt = false;
              }
              if (keyCode != KEY_POUND && keyCode != -7)
              {
                break;
              }
              musicOn = false;
              soundOn = false;
              soundPrompt = false;
              break;
            }
            // Up and down move the cursor 12 px per item, clamped to items 0-6.
            if (keyCode != KEY_NUM2 && keyCode != -1)
            {
              if (keyCode != KEY_NUM8 && keyCode != -2)
              {
                if (keyCode == KEY_NUM5 || keyCode == KEY_STAR || keyCode == -6 || keyCode == -5)
                {
                  switch (mainMenuIndex)
                  {
                    // New game: go to the level intro with level 1 and score 0. Stored progress is
                    // deleted and the in-memory copy reset, and the music is stopped. Clearing
                    // levelLoaded makes the intro call loadLevel.
                    case 0:
                      menuScreen = 5;
                      levelIntroShown = false;
                      levelLoaded = false;
                      canContinue = false;
                      gameInProgress = true;
                      eatCount = 0;
                      frameCounter = 0;
                      level = 1;
                      savedLevel = 1;
                      score = 0;
                      try
                      {
                        RecordStore.deleteRecordStore(this.progressStoreName);
                      }
                      catch (Exception e)
                      {
                      }
                      savedProgress[0] = level;
                      savedProgress[1] = score;
                      if (music != null)
                      {
                        try
                        {
                          music.stop();
                        }
                        catch (Exception e)
                        {
                        }
                      }
                      break;
                    case 1:
                      // Continue works only when canContinue is set. A paused level resumes at
                      // once; otherwise the stored level and score are loaded through the level
                      // intro.
                      if (canContinue)
                      {
                        if (!gameInProgress)
                        {
                          level = savedProgress[0];
                          score = savedProgress[1];
                          levelLoaded = false;
                          menuScreen = 5;
                          levelIntroShown = false;
                        }
                        else
                        {
                          gameState = 0;
                        }
                        gameInProgress = true;
                        if (music != null)
                        {
                          try
                          {
                            music.stop();
                          }
                          catch (Exception e)
                          {
                          }
                        }
                      }
                      break;
                    case 2:
                      menuScreen = 1;
                      break;
                    case 3:
                      menuScreen = 11;
                      break;
                    case 4:
                      menuScreen = 2;
                      break;
                    case 5:
                      menuScreen = 3;
                      break;
                    case 6:
                      menuScreen = 4;
                      break;
                    default:
                      break;
                  }
                }
              }
              else if (mainMenuIndex < 6)
              {
                mainCursorY += 12;
                mainMenuIndex++;
              }
            }
            else if (mainMenuIndex > 0)
            {
              mainCursorY -= 12;
              mainMenuIndex--;
            }
            if (keyCode != KEY_POUND && keyCode != -7)
            {
              break;
            }
            // '#' or -7 on the main menu quits: the music is stopped, a higher high score saved,
            // and the owner asked to exit.
            if (music != null)
            {
              try
              {
                music.stop();
              }
              catch (Exception e)
              {
              }
            }
            if (score > highScore)
            {
              highScore = score;
              saveSettings();
            }
            midlet.exitApp();
            break;
          case 1:
            // The options cursor moves within items 0-3, 12 px per step.
            if (keyCode != KEY_NUM2 && keyCode != -1)
            {
              if ((keyCode == KEY_NUM8 || keyCode == -2) && optionsIndex < 3)
              {
                optionsCursorY += 12;
                optionsIndex++;
              }
            }
            else if (optionsIndex > 0)
            {
              optionsCursorY -= 12;
              optionsIndex--;
            }
            if (keyCode != KEY_NUM5 && keyCode != KEY_STAR && keyCode != -6 && keyCode != -5)
            {
              break;
            }
            // A select key toggles the option under the cursor, and saveSettings then runs on
            // every select. Turning music on sets musicPending so the main menu restarts it;
            // turning sound on clears endSoundPlayed so the end jingle can play again.
            switch (optionsIndex)
            {
              case 0:
                if (musicOn)
                {
                  musicOn = false;
                  if (music != null)
                  {
                    try
                    {
                      music.stop();
                    }
                    catch (Exception e)
                    {
                    }
                  }
                  break;
                }
                musicOn = true;
                musicPending = true;
                break;
              case 1:
                if (soundOn)
                {
                  soundOn = false;
                  break;
                }
                soundOn = true;
                endSoundPlayed = false;
                break;
              case 2:
                if (vibrationOn)
                {
                  vibrationOn = false;
                  break;
                }
                vibrationOn = true;
                break;
              case 3:
                if (bloodEnabled)
                {
                  bloodEnabled = false;
                  break;
                }
                bloodEnabled = true;
                break;
              default:
                break;
            }
            saveSettings();
            break;
          case 8:
            if (keyCode != KEY_POUND && keyCode != -7)
            {
              break;
            }
            // Leaving game over returns to the first main menu item with Continue off.
            menuScreen = 0;
            mainMenuIndex = 0;
            mainCursorY = 22;
            canContinue = false;
            break;
          case 9:
            if (keyCode != KEY_POUND && keyCode != -7)
            {
              break;
            }
            // On the level-complete screen, the first '#' starts the slide show and the second
            // returns to the main menu, where Continue plays the next level unless the last one
            // was completed. renderPaused stops repaints while loadLevel runs on the key thread,
            // and loadLevel clears it at its end.
            if (showSlides)
            {
              renderPaused = true;
              loadLevel(1);
              menuScreen = 0;
              mainMenuIndex = 0;
              mainCursorY = 22;
              // Continue then reads the next level from savedProgress, which paint set to level +
              // 1 when the level ended.
              canContinue = level < maxLevel;
              transitionActive = true;
              break;
            }
            // First '#': start the slide show from the first picture with a fade. The picture is
            // loaded now so the covered frames of the fade show it.
            firstSlide = true;
            slideShown = false;
            slideIndex = 0;
            transitionActive = true;
            showSlides = true;
            try
            {
              screenImages[4] = Image.createImage("/1.aga");
            }
            catch (Exception e)
            {
            }
            break;
          case 11:
            if (keyCode != KEY_POUND && keyCode != -7)
            {
              break;
            }
            menuScreen = 0;
            mainMenuIndex = 0;
            mainCursorY = 22;
            break;
          default:
            break;
        }
        // Options, controls, help and about also go back to the first main menu item on '#' or -7.
        if (menuScreen > 0 && menuScreen < 5 && (keyCode == KEY_POUND || keyCode == -7))
        {
          menuScreen = 0;
          mainMenuIndex = 0;
          mainCursorY = 22;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Any key release stops all movement and scrolling and resets the acceleration, so releasing one
   * of two held keys stops both.
   */
  public final void keyReleased(int keyCode)
  {
    playerDeltaX = 0;
    playerDeltaY = 0;
    nearScrollSpeed = 0;
    worldScrollSpeed = 0;
    farScrollSpeed = 0;
    moveAccel = 0;
    moveAccelMax = false;
    moveRight = false;
    moveLeft = false;
    moveUp = false;
    moveDown = false;
  }

  /**
   * Called by the platform for each repaint that run requests. During play it turns held
   * directions into velocity, grows the player, scrolls every layer, runs the blink and entry,
   * draws the scene, checks the level end and draws the top bar. For gameState 1 it draws the
   * screen chosen by menuScreen, some of which also step timers or load images.
   */
  public final synchronized void paint(Graphics graphics)
  {
    switch (gameState)
    {
      case 0:
      {
        if (!playerDead)
        {
          // The speed ramps by one per frame up to 4. All four directions share this ramp, so
          // holding two keys raises it twice per frame.
          if (moveRight)
          {
            if (!moveAccelMax)
            {
              if (moveAccel < 4)
              {
                moveAccel++;
              }
              else
              {
                moveAccelMax = true;
              }
            }
            // While the last near tile still reaches past the right edge, the scenery scrolls
            // (near -4, world -3, far -2). From the loadLevel start at x 128 that allows 64 px, 16
            // frames at 4 px. The edge test below sets playerDeltaX again, so the player still
            // moves while the scenery scrolls.
            if (nearLayerX[3] + 64 > screenWidth)
            {
              nearScrollSpeed = -4;
              worldScrollSpeed = -3;
              farScrollSpeed = -2;
              playerDeltaX = 0;
            }
            else
            {
              nearScrollSpeed = 0;
              worldScrollSpeed = 0;
              farScrollSpeed = 0;
            }
            // At the right edge the player stops and the ramp restarts from 0.
            if (playerX + playerWidth < screenWidth)
            {
              playerDeltaX = moveAccel;
            }
            else
            {
              playerDeltaX = 0;
              moveAccel = 0;
              moveAccelMax = false;
            }
          }
          if (moveLeft)
          {
            if (!moveAccelMax)
            {
              if (moveAccel < 4)
              {
                moveAccel++;
              }
              else
              {
                moveAccelMax = true;
              }
            }
            // Scrolling left mirrors the right case: it continues while the first near tile lies
            // left of 0, which is again 16 frames from its start at -64.
            if (nearLayerX[0] < 0)
            {
              nearScrollSpeed = 4;
              worldScrollSpeed = 3;
              farScrollSpeed = 2;
              playerDeltaX = 0;
            }
            else
            {
              nearScrollSpeed = 0;
              worldScrollSpeed = 0;
              farScrollSpeed = 0;
            }
            if (playerX > 0)
            {
              playerDeltaX = -moveAccel;
            }
            else
            {
              playerDeltaX = 0;
              moveAccel = 0;
              moveAccelMax = false;
            }
          }
          if (moveUp)
          {
            if (!moveAccelMax)
            {
              if (moveAccel < 4)
              {
                moveAccel++;
              }
              else
              {
                moveAccelMax = true;
              }
            }
            // The top and bottom edges stop vertical motion and reset the ramp, like the side
            // edges.
            if (playerY > 0)
            {
              playerDeltaY = -moveAccel;
            }
            else
            {
              playerDeltaY = 0;
              moveAccel = 0;
              moveAccelMax = false;
            }
          }
          if (moveDown)
          {
            if (!moveAccelMax)
            {
              if (moveAccel < 4)
              {
                moveAccel++;
              }
              else
              {
                moveAccelMax = true;
              }
            }
            if (playerY + playerHeight < screenHeight)
            {
              playerDeltaY = moveAccel;
            }
            else
            {
              playerDeltaY = 0;
              moveAccel = 0;
              moveAccelMax = false;
            }
          }
          // Enough fish eaten: the player grows to the next size.
          if (eatCount > growthThreshold)
          {
            // Growth needs eatCount above a threshold that starts at 4 and rises by the current
            // size level, so the six growths need 5, 6, 8, 11, 15 and 20 fish. Each growth keeps
            // the frame's position in its group of four, moving four places up; at size 6, both
            // left frames become 24 and both right frames 25.
            eatCount = 0;
            switch (playerSizeLevel)
            {
              case 1:
                growthThreshold++;
                switch (playerSpriteIndex)
                {
                  case 0:
                    playerSpriteIndex = 4;
                    break;
                  case 1:
                    playerSpriteIndex = 5;
                    break;
                  case 2:
                    playerSpriteIndex = 6;
                    break;
                  case 3:
                    playerSpriteIndex = 7;
                    break;
                  default:
                    break;
                }
                break;
              case 2:
                growthThreshold += 2;
                switch (playerSpriteIndex)
                {
                  case 4:
                    playerSpriteIndex = 8;
                    break;
                  case 5:
                    playerSpriteIndex = 9;
                    break;
                  case 6:
                    playerSpriteIndex = 10;
                    break;
                  case 7:
                    playerSpriteIndex = 11;
                    break;
                  default:
                    break;
                }
                break;
              case 3:
                growthThreshold += 3;
                switch (playerSpriteIndex)
                {
                  case 8:
                    playerSpriteIndex = 12;
                    break;
                  case 9:
                    playerSpriteIndex = 13;
                    break;
                  case 10:
                    playerSpriteIndex = 14;
                    break;
                  case 11:
                    playerSpriteIndex = 15;
                    break;
                  default:
                    break;
                }
                break;
              case 4:
                growthThreshold += 4;
                switch (playerSpriteIndex)
                {
                  case 12:
                    playerSpriteIndex = 16;
                    break;
                  case 13:
                    playerSpriteIndex = 17;
                    break;
                  case 14:
                    playerSpriteIndex = 18;
                    break;
                  case 15:
                    playerSpriteIndex = 19;
                    break;
                  default:
                    break;
                }
                break;
              case 5:
                growthThreshold += 5;
                switch (playerSpriteIndex)
                {
                  case 16:
                    playerSpriteIndex = 20;
                    break;
                  case 17:
                    playerSpriteIndex = 21;
                    break;
                  case 18:
                    playerSpriteIndex = 22;
                    break;
                  case 19:
                    playerSpriteIndex = 23;
                    break;
                  default:
                    break;
                }
                break;
              case 6:
                maxSizeReached = true;
                switch (playerSpriteIndex)
                {
                  case 20:
                    playerSpriteIndex = 24;
                    break;
                  case 21:
                    playerSpriteIndex = 24;
                    break;
                  case 22:
                    playerSpriteIndex = 25;
                    break;
                  case 23:
                    playerSpriteIndex = 25;
                    break;
                  default:
                    break;
                }
                break;
              default:
                break;
            }
            // The size is read from the new frame so collisions use the grown size at once.
            playerWidth = playerSprites[playerSpriteIndex].getWidth();
            playerHeight = playerSprites[playerSpriteIndex].getHeight();
            playerSizeLevel++;
          }
        }
        // Each row and tile moves by the speed of the layer it is drawn with; all speeds are 0
        // unless a side key is held within the scroll limits.
        backgroundObjects[0][1] += nearScrollSpeed;
        backgroundObjects[1][1] += nearScrollSpeed;
        backgroundObjects[2][1] += nearScrollSpeed;
        backgroundObjects[3][1] += worldScrollSpeed;
        foregroundObjects[0][1] += worldScrollSpeed;
        foregroundObjects[1][1] += worldScrollSpeed;
        foregroundObjects[2][1] += worldScrollSpeed;
        foregroundObjects[3][1] += nearScrollSpeed;
        foregroundObjects[4][1] += nearScrollSpeed;
        backgroundObjects[4][1] += farScrollSpeed;
        backgroundObjects[5][1] += farScrollSpeed;
        backgroundObjects[6][1] += farScrollSpeed;
        farLayerX[0] += farScrollSpeed;
        farLayerX[1] += farScrollSpeed;
        farLayerX[2] += farScrollSpeed;
        farLayerX[3] += farScrollSpeed;
        nearLayerX[0] += nearScrollSpeed;
        nearLayerX[1] += nearScrollSpeed;
        nearLayerX[2] += nearScrollSpeed;
        nearLayerX[3] += nearScrollSpeed;
        // While invincible the player sprite blinks between two frames.
        if (playerInvincible && !maxSizeReached)
        {
          // The blink alternates between the even base frame and the odd frame after it.
          // Invincibility ends only on the step back to the base, so the sprite is never left on
          // the alternate frame. It is skipped at max size because 24 and 25 face opposite ways,
          // but the invincibility still runs out there.
          if (flashToggle)
          {
            playerSpriteIndex++;
            flashToggle = false;
          }
          else
          {
            playerSpriteIndex--;
            flashToggle = true;
            if (flashTimer <= 0)
            {
              playerInvincible = false;
              shieldIconShown = false;
              flashTimer = 40;
            }
          }
          flashTimer--;
        }
        else if (playerInvincible && flashTimer-- <= 0)
        {
          playerInvincible = false;
          shieldIconShown = false;
          flashTimer = 40;
        }
        if (playerEntering)
        {
          // The player swims down 4 px per frame until reaching y 64, then gets control. From the
          // loadLevel start at y -5 this takes 18 moving frames, with control given on the 19th.
          if (playerY < playerTargetY)
          {
            playerDeltaY = 4;
          }
          else
          {
            playerDeltaY = 0;
            playerEntering = false;
            this.playerControllable = true;
          }
        }
        // The velocities stay as they are until keyReleased, death or an edge clears them, so the
        // player keeps moving while a key is held.
        playerX += playerDeltaX;
        playerY += playerDeltaY;
        drawScene(graphics);
        if (playerSizeLevel > 6)
        {
          // The finish score is fixed on the first frame past size 6 at score plus 100 from
          // loadLevel: at score 480 the level ends at 580. Score only climbs toward targetScore,
          // so more eating is needed to get there.
          if (!finishScoreSet)
          {
            finishScore = score + finishScoreDelta;
            finishScoreSet = true;
          }
          if (score >= finishScore)
          {
            // Below maxLevel (3) the next level is saved for Continue. After the last level, saved
            // progress is deleted and Continue is turned off. Both show the level-complete screen.
            if (level < maxLevel)
            {
              gameState = 1;
              this.menuScreen = 9;
              if (level + 1 > savedLevel)
              {
                savedProgress[0] = level + 1;
                savedProgress[1] = score;
                saveProgress(savedProgress);
              }
              if (score > highScore)
              {
                highScore = score;
                saveSettings();
              }
              // gameState is already 1 here, so drawScene paints scenery into the offscreen buffer
              // without stepping any objects.
              drawScene(offscreenGraphics);
              transitionActive = true;
            }
            else
            {
              gameState = 1;
              this.menuScreen = 9;
              if (score > highScore)
              {
                highScore = score;
                saveSettings();
              }
              try
              {
                RecordStore.deleteRecordStore(this.progressStoreName);
              }
              catch (Exception e)
              {
              }
              canContinue = false;
              drawScene(offscreenGraphics);
              transitionActive = true;
            }
          }
        }
        // The shield icon sits at x 64 in the top bar. It stays steady while more than 20 frames
        // remain, then alternates with gameSprites[27] in step with the player's blink.
        if (shieldIconShown && !maxSizeReached)
        {
          if (flashTimer > 20)
          {
            graphics.drawImage(gameSprites[0], playerStartX, 2, drawAnchor);
          }
          else if (flashToggle)
          {
            graphics.drawImage(gameSprites[0], playerStartX, 2, drawAnchor);
          }
          else
          {
            graphics.drawImage(gameSprites[27], playerStartX, 2, drawAnchor);
          }
        }
        // One life icon per life, 13 px apart from x 2; other counts draw none.
        switch (lives)
        {
          case 1:
            graphics.drawImage(gameSprites[1], 2, 2, drawAnchor);
            break;
          case 2:
            graphics.drawImage(gameSprites[1], 2, 2, drawAnchor);
            graphics.drawImage(gameSprites[1], 15, 2, drawAnchor);
            break;
          case 3:
            graphics.drawImage(gameSprites[1], 2, 2, drawAnchor);
            graphics.drawImage(gameSprites[1], 15, 2, drawAnchor);
            graphics.drawImage(gameSprites[1], 28, 2, drawAnchor);
            break;
          default:
            break;
        }
        // Rewards show as the score counting up by one per frame.
        if (targetScore > score)
        {
          score++;
        }
        // Pads to five characters: 42 becomes "00042".
        if (score < 10)
        {
          scoreText = "0000" + score;
        }
        else if (score < 100 && score > 9)
        {
          scoreText = "000" + score;
        }
        else if (score >= 100 && score < 1000)
        {
          scoreText = "00" + score;
        }
        else if (score >= 1000 && score < 10000)
        {
          scoreText = "0" + score;
        }
        else if (score >= 10000)
        {
          scoreText = "" + score;
        }
        // Digits are drawn right to left from x 118, 7 px apart; for each character the digit
        // table is searched to pick the sprite.
        int digitX = 118;
        for (int pos = 4; pos >= 0; pos--)
        {
          char ch = scoreText.charAt(pos);
          for (int digit = 9; digit >= 0; digit--)
          {
            if (ch == digitChars[digit])
            {
              graphics.drawImage(digitSprites[digit], digitX, 2, drawAnchor);
              digitX -= 7;
            }
          }
        }
        break;
      }
      case 1:
        switch (this.menuScreen)
        {
          case 0:
          {
            // The menu itself is drawn only when no fade is running and the screen is not covered.
            if (!transitionActive && !screenCovered)
            {
              graphics.drawImage(screenImages[4], 0, 0, drawAnchor);
              if (soundPrompt)
              {
                String promptText = "enable sound";
                int promptX = 28;
                // Text is drawn by looking each character up in fontChars and stepping 6 px on a
                // match. Characters not in the table, such as digits, are skipped without moving,
                // and the space only moves because it has no glyph.
                for (int pos = 0; pos < promptText.length(); pos++)
                {
                  char ch = promptText.charAt(pos);
                  for (int glyph = 0; glyph < fontChars.length; glyph++)
                  {
                    if (ch == fontChars[glyph])
                    {
                      if (ch != ' ')
                      {
                        graphics.drawImage(fontGlyphs[glyph], promptX, 60, drawAnchor);
                      }
                      promptX += 6;
                    }
                  }
                }
                String yesText = "yes*";
                int yesX = 2;
                for (int pos = 0; pos < yesText.length(); pos++)
                {
                  char ch = yesText.charAt(pos);
                  for (int glyph = 0; glyph < fontChars.length; glyph++)
                  {
                    if (ch == fontChars[glyph])
                    {
                      if (ch != ' ')
                      {
                        graphics.drawImage(fontGlyphs[glyph], yesX, 115, drawAnchor);
                      }
                      yesX += 6;
                    }
                  }
                }
                String noText = "no#";
                int noX = 107;
                for (int pos = 0; pos < noText.length(); pos++)
                {
                  char ch = noText.charAt(pos);
                  for (int glyph = 0; glyph < fontChars.length; glyph++)
                  {
                    if (ch == fontChars[glyph])
                    {
                      if (ch != ' ')
                      {
                        graphics.drawImage(fontGlyphs[glyph], noX, 115, drawAnchor);
                      }
                      noX += 6;
                    }
                  }
                }
              }
              else
              {
                // Seven items, 12 px apart from y 22, the same rows that mainCursorY steps
                // through.
                int itemX = 46;
                int itemY = 22;
                String[] items = { "new game", "continue", "options", "top score", "controls", "help", "about" };
                for (int item = 0; item < items.length; item++)
                {
                  for (int pos = 0; pos < items[item].length(); pos++)
                  {
                    char ch = items[item].charAt(pos);
                    for (int glyph = 0; glyph < fontChars.length; glyph++)
                    {
                      if (ch == fontChars[glyph])
                      {
                        if (ch != ' ')
                        {
                          graphics.drawImage(fontGlyphs[glyph], itemX, itemY, drawAnchor);
                        }
                        itemX += 6;
                      }
                    }
                  }
                  itemY += 12;
                  itemX = 46;
                }
                if (!canContinue)
                {
                  // screenImages[3] at y 34 covers the Continue row when it can't be chosen.
                  graphics.drawImage(screenImages[3], 46, 34, drawAnchor);
                }
                graphics.drawImage(screenImages[0], 22, mainCursorY, drawAnchor);
                String selectText = "select*";
                int selectX = 2;
                for (int pos = 0; pos < selectText.length(); pos++)
                {
                  char ch = selectText.charAt(pos);
                  for (int glyph = 0; glyph < fontChars.length; glyph++)
                  {
                    if (ch == fontChars[glyph])
                    {
                      if (ch != ' ')
                      {
                        graphics.drawImage(fontGlyphs[glyph], selectX, 115, drawAnchor);
                      }
                      selectX += 6;
                    }
                  }
                }
                String quitText = "quit#";
                int quitX = 95;
                for (int pos = 0; pos < quitText.length(); pos++)
                {
                  char ch = quitText.charAt(pos);
                  for (int glyph = 0; glyph < fontChars.length; glyph++)
                  {
                    if (ch == fontChars[glyph])
                    {
                      if (ch != ' ')
                      {
                        graphics.drawImage(fontGlyphs[glyph], quitX, 115, drawAnchor);
                      }
                      quitX += 6;
                    }
                  }
                }
                // Menu music starts only from the item list, after the sound question is answered,
                // and once per musicPending. A failure to create or play it is ignored.
                if (musicOn && musicPending)
                {
                  musicPending = false;
                  try
                  {
                    music = new AudioClip(1, "/m.mmf");
                    music.play(1, 5);
                  }
                  catch (Exception e)
                  {
                  }
                  System.gc();
                }
              }
            }
            // While the fade covers the screen, the full-screen image shows beneath it; the flag
            // clears on the first frame after the fade ends.
            if (screenCovered)
            {
              graphics.drawImage(screenImages[4], 0, 0, drawAnchor);
              if (!transitionActive)
              {
                screenCovered = false;
              }
            }
            if (transitionActive)
            {
              drawTransition(graphics);
            }
            break;
          }
          case 1:
          {
            // The option rows start at y 34 and step 12 px, and the on or off mark at x 80 of each
            // row follows the flag for that row.
            graphics.drawImage(screenImages[4], 0, 0, drawAnchor);
            int itemX = 46;
            int itemY = 34;
            String[] items = { "music", "sound", "vibra", "blood" };
            for (int item = 0; item < items.length; item++)
            {
              for (int pos = 0; pos < items[item].length(); pos++)
              {
                char ch = items[item].charAt(pos);
                for (int glyph = 0; glyph < fontChars.length; glyph++)
                {
                  if (ch == fontChars[glyph])
                  {
                    if (ch != ' ')
                    {
                      graphics.drawImage(fontGlyphs[glyph], itemX, itemY, drawAnchor);
                    }
                    itemX += 6;
                  }
                }
              }
              itemY += 12;
              itemX = 46;
            }
            if (musicOn)
            {
              graphics.drawImage(screenImages[1], 80, 34, drawAnchor);
            }
            else
            {
              graphics.drawImage(screenImages[2], 80, 34, drawAnchor);
            }
            if (soundOn)
            {
              graphics.drawImage(screenImages[1], 80, 46, drawAnchor);
            }
            else
            {
              graphics.drawImage(screenImages[2], 80, 46, drawAnchor);
            }
            if (vibrationOn)
            {
              graphics.drawImage(screenImages[1], 80, 58, drawAnchor);
            }
            else
            {
              graphics.drawImage(screenImages[2], 80, 58, drawAnchor);
            }
            if (bloodEnabled)
            {
              graphics.drawImage(screenImages[1], 80, 70, drawAnchor);
            }
            else
            {
              graphics.drawImage(screenImages[2], 80, 70, drawAnchor);
            }
            graphics.drawImage(screenImages[0], 22, optionsCursorY, drawAnchor);
            String selectText = "select*";
            int selectX = 2;
            for (int pos = 0; pos < selectText.length(); pos++)
            {
              char ch = selectText.charAt(pos);
              for (int glyph = 0; glyph < fontChars.length; glyph++)
              {
                if (ch == fontChars[glyph])
                {
                  if (ch != ' ')
                  {
                    graphics.drawImage(fontGlyphs[glyph], selectX, 115, drawAnchor);
                  }
                  selectX += 6;
                }
              }
            }
            String backText = "back#";
            int backX = 95;
            for (int pos = 0; pos < backText.length(); pos++)
            {
              char ch = backText.charAt(pos);
              for (int glyph = 0; glyph < fontChars.length; glyph++)
              {
                if (ch == fontChars[glyph])
                {
                  if (ch != ' ')
                  {
                    graphics.drawImage(fontGlyphs[glyph], backX, 115, drawAnchor);
                  }
                  backX += 6;
                }
              }
            }
            break;
          }
          case 2:
          {
            graphics.drawImage(screenImages[4], 0, 0, drawAnchor);
            // The first line begins at x 30 and the later ones at x 45, which leaves room for the
            // key digits drawn at x 30 on rows 2-5.
            int lineX = 30;
            int lineY = 30;
            String[] lines = { "joystick or:", "- up", "- down", "- right", "- left" };
            for (int line = 0; line < lines.length; line++)
            {
              for (int pos = 0; pos < lines[line].length(); pos++)
              {
                char ch = lines[line].charAt(pos);
                for (int glyph = 0; glyph < fontChars.length; glyph++)
                {
                  if (ch == fontChars[glyph])
                  {
                    if (ch != ' ')
                    {
                      graphics.drawImage(fontGlyphs[glyph], lineX, lineY, drawAnchor);
                    }
                    lineX += 6;
                  }
                }
              }
              lineY += 12;
              lineX = 45;
            }
            // The first entry matches no digit, so nothing is drawn beside the first line.
            String[] keys = { " ", "2", "8", "6", "4" };
            int keyX = 30;
            int keyY = 30;
            for (int line = 0; line < keys.length; line++)
            {
              for (int pos = 0; pos < keys[line].length(); pos++)
              {
                char ch = keys[line].charAt(pos);
                for (int digit = 0; digit < digitChars.length; digit++)
                {
                  char digitChar = digitChars[digit];
                  if (ch == digitChar)
                  {
                    if (digitChar != ' ')
                    {
                      graphics.drawImage(digitSprites[digit], keyX, keyY, drawAnchor);
                    }
                    keyX += 6;
                  }
                }
              }
              keyY += 12;
              keyX = 30;
            }
            String backText = "back#";
            int backX = 95;
            for (int pos = 0; pos < backText.length(); pos++)
            {
              char ch = backText.charAt(pos);
              for (int glyph = 0; glyph < fontChars.length; glyph++)
              {
                if (ch == fontChars[glyph])
                {
                  if (ch != ' ')
                  {
                    graphics.drawImage(fontGlyphs[glyph], backX, 115, drawAnchor);
                  }
                  backX += 6;
                }
              }
            }
            break;
          }
          case 3:
          {
            graphics.drawImage(screenImages[4], 0, 0, drawAnchor);
            int lineX = 20;
            int lineY = 29;
            String[] lines = { "keep clear of", "fishes that", "bigger than you.", "eat", "those", "that smaller." };
            for (int line = 0; line < lines.length; line++)
            {
              for (int pos = 0; pos < lines[line].length(); pos++)
              {
                char ch = lines[line].charAt(pos);
                for (int glyph = 0; glyph < fontChars.length; glyph++)
                {
                  if (ch == fontChars[glyph])
                  {
                    if (ch != ' ')
                    {
                      graphics.drawImage(fontGlyphs[glyph], lineX, lineY, drawAnchor);
                    }
                    lineX += 6;
                  }
                }
              }
              lineY += 12;
              lineX = 20;
            }
            String backText = "back#";
            int backX = 95;
            for (int pos = 0; pos < backText.length(); pos++)
            {
              char ch = backText.charAt(pos);
              for (int glyph = 0; glyph < fontChars.length; glyph++)
              {
                if (ch == fontChars[glyph])
                {
                  if (ch != ' ')
                  {
                    graphics.drawImage(fontGlyphs[glyph], backX, 115, drawAnchor);
                  }
                  backX += 6;
                }
              }
            }
            break;
          }
          case 4:
          {
            graphics.drawImage(screenImages[4], 0, 0, drawAnchor);
            int lineX = 20;
            int lineY = 17;
            String[] lines = { "aqualife", "version 1.0", "j.doe", "r.roe", "m.moe", "k.poe", "example co." };
            for (int line = 0; line < lines.length; line++)
            {
              for (int pos = 0; pos < lines[line].length(); pos++)
              {
                char ch = lines[line].charAt(pos);
                for (int glyph = 0; glyph < fontChars.length; glyph++)
                {
                  if (ch == fontChars[glyph])
                  {
                    if (ch != ' ')
                    {
                      graphics.drawImage(fontGlyphs[glyph], lineX, lineY, drawAnchor);
                    }
                    lineX += 6;
                  }
                }
              }
              lineY += 12;
              lineX = 20;
            }
            // Digit sprites are placed at fixed spots beside the text lines.
            graphics.drawImage(digitSprites[2], 82, 89, drawAnchor);
            graphics.drawImage(digitSprites[0], 89, 89, drawAnchor);
            graphics.drawImage(digitSprites[0], 96, 89, drawAnchor);
            graphics.drawImage(digitSprites[5], 103, 89, drawAnchor);
            graphics.drawImage(digitSprites[1], 63, 29, drawAnchor);
            graphics.drawImage(digitSprites[0], 75, 29, drawAnchor);
            String backText = "back#";
            int backX = 95;
            for (int pos = 0; pos < backText.length(); pos++)
            {
              char ch = backText.charAt(pos);
              for (int glyph = 0; glyph < fontChars.length; glyph++)
              {
                if (ch == fontChars[glyph])
                {
                  if (ch != ' ')
                  {
                    graphics.drawImage(fontGlyphs[glyph], backX, 115, drawAnchor);
                  }
                  backX += 6;
                }
              }
            }
            break;
          }
          case 5:
            // The level card is drawn on the first frame and frameCounter restarts. The next frame
            // calls loadLevel, inside this paint call, which renders the first scene into the
            // offscreen buffer. At frame 20 the fade starts, and when it has receded play begins
            // with the main menu set to Continue for the next pause.
            if (!levelIntroShown)
            {
              graphics.drawImage(screenImages[4], 0, 0, drawAnchor);
              String levelText = "level";
              int levelX = 46;
              for (int pos = 0; pos < levelText.length(); pos++)
              {
                char ch = levelText.charAt(pos);
                for (int glyph = 0; glyph < fontChars.length; glyph++)
                {
                  if (ch == fontChars[glyph])
                  {
                    if (ch != ' ')
                    {
                      graphics.drawImage(fontGlyphs[glyph], levelX, 60, drawAnchor);
                    }
                    levelX += 6;
                  }
                }
              }
              switch (level)
              {
                case 1:
                  graphics.drawImage(digitSprites[1], 80, 60, drawAnchor);
                  break;
                case 2:
                  graphics.drawImage(digitSprites[2], 80, 60, drawAnchor);
                  break;
                case 3:
                  graphics.drawImage(digitSprites[3], 80, 60, drawAnchor);
                  break;
                default:
                  break;
              }
              frameCounter = 0;
              levelIntroShown = true;
            }
            else if (!levelLoaded)
            {
              loadLevel(level);
            }
            if (frameCounter == 20)
            {
              transitionActive = true;
            }
            frameCounter++;
            if (screenCovered)
            {
              graphics.drawImage(screenImages[4], 0, 0, drawAnchor);
              if (!transitionActive)
              {
                screenCovered = false;
                gameState = 0;
                this.menuScreen = 0;
                mainCursorY = 34;
                mainMenuIndex = 1;
              }
            }
            if (transitionActive)
            {
              drawTransition(graphics);
            }
            break;
          case 7:
            // Splash steps are keyed on frameCounter: 0 shows the logo, 6 the title picture, 8
            // loads settings, progress and level 1 and switches to 50 ms frames, 16 opens the main
            // menu. The other frames draw nothing.
            switch (frameCounter)
            {
              case 0:
                try
                {
                  screenImages[4] = Image.createImage("/logo.aga");
                  graphics.drawImage(screenImages[4], 0, 0, drawAnchor);
                }
                catch (Exception e)
                {
                }
                break;
              case 6:
                try
                {
                  screenImages[4] = null;
                  System.gc();
                  screenImages[4] = Image.createImage("/s.aga");
                  graphics.drawImage(screenImages[4], 0, 0, drawAnchor);
                }
                catch (Exception e)
                {
                }
                break;
              case 8:
                frameDelay = 50L;
                loadSettings();
                loadProgress();
                level = 1;
                // loadLevel has to create a new offscreen image because screenImages[4] now holds
                // the title picture.
                recreateOffscreen = true;
                loadLevel(level);
                break;
              case 16:
                this.menuScreen = 0;
                break;
              default:
                break;
            }
            frameCounter++;
            break;
          case 8:
            // Clearing levelLoaded and canContinue here means the next game starts from the intro
            // with a fresh load.
            levelLoaded = false;
            canContinue = false;
            if (!transitionActive && !screenCovered)
            {
              graphics.drawImage(screenImages[4], 0, 0, drawAnchor);
              String overText = "game over";
              int overX = 35;
              for (int pos = 0; pos < overText.length(); pos++)
              {
                char ch = overText.charAt(pos);
                for (int glyph = 0; glyph < fontChars.length; glyph++)
                {
                  if (ch == fontChars[glyph])
                  {
                    if (ch != ' ')
                    {
                      graphics.drawImage(fontGlyphs[glyph], overX, 60, drawAnchor);
                    }
                    overX += 6;
                  }
                }
              }
              String menuText = "menu#";
              int menuX = 95;
              for (int pos = 0; pos < menuText.length(); pos++)
              {
                char ch = menuText.charAt(pos);
                for (int glyph = 0; glyph < fontChars.length; glyph++)
                {
                  if (ch == fontChars[glyph])
                  {
                    if (ch != ' ')
                    {
                      graphics.drawImage(fontGlyphs[glyph], menuX, 115, drawAnchor);
                    }
                    menuX += 6;
                  }
                }
              }
              if (soundOn && !endSoundPlayed)
              {
                endSoundPlayed = true;
                try
                {
                  music = new AudioClip(1, "/l.mmf");
                  music.play(1, 5);
                }
                catch (Exception e)
                {
                }
              }
            }
            if (screenCovered)
            {
              graphics.drawImage(screenImages[4], 0, 0, drawAnchor);
              if (!transitionActive)
              {
                screenCovered = false;
              }
            }
            if (transitionActive)
            {
              drawTransition(graphics);
            }
            break;
          case 9:
            // Reaching this screen ends the current game: Continue is off until '#' sets it from
            // the level number.
            levelLoaded = false;
            gameInProgress = false;
            canContinue = false;
            if (!transitionActive && !screenCovered)
            {
              if (!showSlides)
              {
                graphics.drawImage(screenImages[4], 0, 0, drawAnchor);
                String congratsText = "congratulation";
                int congratsX = 20;
                for (int pos = 0; pos < congratsText.length(); pos++)
                {
                  char ch = congratsText.charAt(pos);
                  for (int glyph = 0; glyph < fontChars.length; glyph++)
                  {
                    if (ch == fontChars[glyph])
                    {
                      if (ch != ' ')
                      {
                        graphics.drawImage(fontGlyphs[glyph], congratsX, 50, drawAnchor);
                      }
                      congratsX += 6;
                    }
                  }
                }
                String completedText = "level completed";
                int completedX = 19;
                for (int pos = 0; pos < completedText.length(); pos++)
                {
                  char ch = completedText.charAt(pos);
                  for (int glyph = 0; glyph < fontChars.length; glyph++)
                  {
                    if (ch == fontChars[glyph])
                    {
                      if (ch != ' ')
                      {
                        graphics.drawImage(fontGlyphs[glyph], completedX, 62, drawAnchor);
                      }
                      completedX += 6;
                    }
                  }
                }
                String scoreLabel = "your score:";
                int scoreLabelX = 31;
                for (int pos = 0; pos < scoreLabel.length(); pos++)
                {
                  char ch = scoreLabel.charAt(pos);
                  for (int glyph = 0; glyph < fontChars.length; glyph++)
                  {
                    if (ch == fontChars[glyph])
                    {
                      if (ch != ' ')
                      {
                        graphics.drawImage(fontGlyphs[glyph], scoreLabelX, 74, drawAnchor);
                      }
                      scoreLabelX += 6;
                    }
                  }
                }
                // Shows the score from the last play frame, drawn right to left like the top bar.
                int digitX = 73;
                for (int pos = 4; pos >= 0; pos--)
                {
                  char ch = scoreText.charAt(pos);
                  for (int digit = 9; digit >= 0; digit--)
                  {
                    if (ch == digitChars[digit])
                    {
                      graphics.drawImage(digitSprites[digit], digitX, 86, drawAnchor);
                      digitX -= 7;
                    }
                  }
                }
                String showText = "show#";
                int showX = 95;
                for (int pos = 0; pos < showText.length(); pos++)
                {
                  char ch = showText.charAt(pos);
                  for (int glyph = 0; glyph < fontChars.length; glyph++)
                  {
                    if (ch == fontChars[glyph])
                    {
                      if (ch != ' ')
                      {
                        graphics.drawImage(fontGlyphs[glyph], showX, 115, drawAnchor);
                      }
                      showX += 6;
                    }
                  }
                }
                if (soundOn && !endSoundPlayed)
                {
                  endSoundPlayed = true;
                  try
                  {
                    music = new AudioClip(1, "/l.mmf");
                    music.play(1, 5);
                  }
                  catch (Exception e)
                  {
                  }
                }
              }
              else
              {
                // Slide show: each picture slides in from alternating sides.
                if (!slideShown)
                {
                  // The previous picture is dropped and collected before the next one is decoded.
                  screenImages[4] = null;
                  System.gc();
                  slideShown = true;
                  // Pictures 1 to 4 come in turn, the odd ones sliding in from the right at -4 px
                  // per frame and the even ones from the left at +4, wrapping from the fourth back
                  // to the first.
                  switch (slideIndex)
                  {
                    case 0:
                      try
                      {
                        screenImages[4] = Image.createImage("/1.aga");
                      }
                      catch (Exception e)
                      {
                      }
                      slideDx = -4;
                      slideX = screenWidth;
                      slideIndex = 1;
                      break;
                    case 1:
                      try
                      {
                        screenImages[4] = Image.createImage("/2.aga");
                      }
                      catch (Exception e)
                      {
                      }
                      slideDx = 4;
                      slideX = -screenWidth;
                      slideIndex = 2;
                      break;
                    case 2:
                      try
                      {
                        screenImages[4] = Image.createImage("/3.aga");
                      }
                      catch (Exception e)
                      {
                      }
                      slideDx = -4;
                      slideX = screenWidth;
                      slideIndex = 3;
                      break;
                    case 3:
                      try
                      {
                        screenImages[4] = Image.createImage("/4.aga");
                      }
                      catch (Exception e)
                      {
                      }
                      slideDx = 4;
                      slideX = -screenWidth;
                      slideIndex = 0;
                      break;
                    default:
                      break;
                  }
                  // The slide now fills screenImages[4], so the next loadLevel has to make a new
                  // offscreen image.
                  recreateOffscreen = true;
                  System.gc();
                  // The first picture of a show appears at x 0 at once instead of sliding in.
                  if (firstSlide)
                  {
                    firstSlide = false;
                    slideIndex = 1;
                    slideX = 0;
                  }
                  slideWait = 0;
                }
                else
                {
                  // A picture slides from plus or minus 128 to 0 in 32 frames, then holds for 51
                  // frames if it is the first picture and 11 otherwise before the next loads.
                  // slideX has to land exactly on 0, so the width must stay a multiple of the 4 px
                  // step.
                  if (slideX != 0)
                  {
                    slideX += slideDx;
                  }
                  else
                  {
                    slideWait++;
                    if (slideWait > 10 && slideIndex != 1 || slideWait > 50 && slideIndex == 1)
                    {
                      slideShown = false;
                    }
                  }
                  graphics.drawImage(screenImages[4], slideX, 0, drawAnchor);
                }
                String menuText = "menu#";
                int menuX = 95;
                for (int pos = 0; pos < menuText.length(); pos++)
                {
                  char ch = menuText.charAt(pos);
                  for (int glyph = 0; glyph < fontChars.length; glyph++)
                  {
                    if (ch == fontChars[glyph])
                    {
                      if (ch != ' ')
                      {
                        graphics.drawImage(fontGlyphs[glyph], menuX, 115, drawAnchor);
                      }
                      menuX += 6;
                    }
                  }
                }
              }
            }
            if (screenCovered)
            {
              graphics.drawImage(screenImages[4], 0, 0, drawAnchor);
              if (!transitionActive)
              {
                screenCovered = false;
              }
            }
            if (transitionActive)
            {
              drawTransition(graphics);
            }
            break;
          case 11:
          {
            graphics.drawImage(screenImages[4], 0, 0, drawAnchor);
            String text = "best score:";
            int labelX = 31;
            for (int pos = 0; pos < text.length(); pos++)
            {
              char ch = text.charAt(pos);
              for (int glyph = 0; glyph < fontChars.length; glyph++)
              {
                if (ch == fontChars[glyph])
                {
                  if (ch != ' ')
                  {
                    graphics.drawImage(fontGlyphs[glyph], labelX, 52, drawAnchor);
                  }
                  labelX += 6;
                }
              }
            }
            // The high score is padded to five characters the same way as the score in play.
            if (highScore < 10)
            {
              text = "0000" + highScore;
            }
            else if (highScore < 100 && highScore > 9)
            {
              text = "000" + highScore;
            }
            else if (highScore >= 100 && highScore < 1000)
            {
              text = "00" + highScore;
            }
            else if (highScore >= 1000 && highScore < 10000)
            {
              text = "0" + highScore;
            }
            else if (highScore >= 10000)
            {
              text = "" + highScore;
            }
            int digitX = 73;
            for (int pos = 4; pos >= 0; pos--)
            {
              char ch = text.charAt(pos);
              for (int digit = 9; digit >= 0; digit--)
              {
                if (ch == digitChars[digit])
                {
                  graphics.drawImage(digitSprites[digit], digitX, 64, drawAnchor);
                  digitX -= 7;
                }
              }
            }
            String backText = "back#";
            int backX = 95;
            for (int pos = 0; pos < backText.length(); pos++)
            {
              char ch = backText.charAt(pos);
              for (int glyph = 0; glyph < fontChars.length; glyph++)
              {
                if (ch == fontChars[glyph])
                {
                  if (ch != ' ')
                  {
                    graphics.drawImage(fontGlyphs[glyph], backX, 115, drawAnchor);
                  }
                  backX += 6;
                }
              }
            }
            break;
          }
          default:
            break;
        }
        return;
      default:
        break;
    }
  }

  /**
   * Loads the scenery, enemy and fade images, then resets the layout, enemies, player, lives,
   * bonus and finish state, and renders the first scene into the offscreen buffer. It runs on
   * whichever thread calls it: paint for the splash and intro screens, the key handler on the
   * level-complete screen. Clearing renderPaused at the very end is what lets a paused frame clock
   * resume.
   */
  private void loadLevel(int levelNumber)
  {
    if (recreateOffscreen)
    {
      // Creates a mutable image the size of the screen; its Graphics becomes the target for
      // offscreen scene renders.
      screenImages[4] = null;
      System.gc();
      screenImages[4] = Image.createImage(screenWidth, screenHeight);
      offscreenGraphics = screenImages[4].getGraphics();
      recreateOffscreen = false;
    }
    // The old level images are released before decoding so the old and new sets are not held
    // together.
    for (int index = 0; index < sceneryImages.length; index++)
    {
      sceneryImages[index] = null;
    }
    for (int index = 0; index < enemySprites.length; index++)
    {
      enemySprites[index] = null;
    }
    System.gc();
    try
    {
      InputStream sceneryIn = getClass().getResourceAsStream("/g1.aga");
      ByteArrayOutputStream sceneryOut = new ByteArrayOutputStream();
      int sceneryRead;
      while ((sceneryRead = sceneryIn.read()) != -1)
      {
        sceneryOut.write(sceneryRead);
      }
      byte[] sceneryBytes = sceneryOut.toByteArray();
      sceneryIn.close();
      sceneryImages[0] = Image.createImage(sceneryBytes, 90, 614);
      sceneryImages[1] = Image.createImage(sceneryBytes, 704, 612);
      sceneryImages[2] = Image.createImage(sceneryBytes, 1316, 606);
      sceneryImages[3] = Image.createImage(sceneryBytes, 1922, 601);
      sceneryImages[4] = Image.createImage(sceneryBytes, 2523, 396);
      sceneryImages[5] = Image.createImage(sceneryBytes, 2919, 326);
      sceneryImages[6] = Image.createImage(sceneryBytes, 3245, 267);
      sceneryImages[7] = Image.createImage(sceneryBytes, 3512, 357);
      System.gc();
      InputStream enemyIn = getClass().getResourceAsStream("/e1.aga");
      ByteArrayOutputStream enemyOut = new ByteArrayOutputStream();
      int enemyRead;
      while ((enemyRead = enemyIn.read()) != -1)
      {
        enemyOut.write(enemyRead);
      }
      byte[] enemyBytes = enemyOut.toByteArray();
      enemyIn.close();
      enemySprites[0] = Image.createImage(enemyBytes, 90, 214);
      enemySprites[1] = Image.createImage(enemyBytes, 304, 216);
      enemySprites[2] = Image.createImage(enemyBytes, 520, 247);
      enemySprites[3] = Image.createImage(enemyBytes, 767, 248);
      enemySprites[4] = Image.createImage(enemyBytes, 1015, 292);
      enemySprites[5] = Image.createImage(enemyBytes, 1307, 288);
      enemySprites[6] = Image.createImage(enemyBytes, 1595, 364);
      enemySprites[7] = Image.createImage(enemyBytes, 1959, 369);
      enemySprites[8] = Image.createImage(enemyBytes, 2328, 520);
      enemySprites[9] = Image.createImage(enemyBytes, 2848, 518);
      System.gc();
      InputStream tileIn = getClass().getResourceAsStream("/t1.aga");
      ByteArrayOutputStream tileOut = new ByteArrayOutputStream();
      int tileRead;
      while ((tileRead = tileIn.read()) != -1)
      {
        tileOut.write(tileRead);
      }
      byte[] tileBytes = tileOut.toByteArray();
      tileIn.close();
      tileImages[0] = Image.createImage(tileBytes, 0, 154);
      tileImages[1] = Image.createImage(tileBytes, 154, 170);
      tileImages[2] = Image.createImage(tileBytes, 324, 187);
      tileImages[3] = Image.createImage(tileBytes, 511, 204);
      tileImages[4] = Image.createImage(tileBytes, 715, 716);
      System.gc();
    }
    catch (Exception e)
    {
    }
    // The player needs more than four fish to make the first growth.
    growthThreshold = 4;
    // Each object: image index, x, y.
    backgroundObjects[0][0] = 7;
    backgroundObjects[0][1] = -30;
    backgroundObjects[0][2] = 60;
    backgroundObjects[1][0] = 7;
    backgroundObjects[1][1] = 7;
    backgroundObjects[1][2] = 61;
    backgroundObjects[2][0] = 7;
    backgroundObjects[2][1] = 128;
    backgroundObjects[2][2] = 60;
    backgroundObjects[3][0] = 5;
    backgroundObjects[3][1] = 85;
    backgroundObjects[3][2] = 106;
    backgroundObjects[4][0] = 6;
    backgroundObjects[4][1] = -20;
    backgroundObjects[4][2] = 63;
    backgroundObjects[5][0] = 6;
    backgroundObjects[5][1] = 68;
    backgroundObjects[5][2] = 65;
    backgroundObjects[6][0] = 6;
    backgroundObjects[6][1] = 130;
    backgroundObjects[6][2] = 64;
    // Foreground rows index gameSprites, unlike background rows, which index sceneryImages.
    foregroundObjects[0][0] = 20;
    foregroundObjects[0][1] = 22;
    foregroundObjects[0][2] = 106;
    foregroundObjects[1][0] = 20;
    foregroundObjects[1][1] = 78;
    foregroundObjects[1][2] = 117;
    foregroundObjects[2][0] = 19;
    foregroundObjects[2][1] = 51;
    foregroundObjects[2][2] = 113;
    // Rows 3 and 4 start off screen at x -63 and 186; within the 64 px near-layer scroll they can
    // reach x 1 and 122.
    foregroundObjects[3][0] = 6;
    foregroundObjects[3][1] = -63;
    foregroundObjects[3][2] = 0;
    foregroundObjects[4][0] = 6;
    foregroundObjects[4][1] = 186;
    foregroundObjects[4][2] = 0;
    finishScoreDelta = 100;
    bonusSpawnInterval = 40;
    sceneLayout = 1;
    enemyFacingLeft[3] = false;
    enemyFacingLeft[4] = false;
    // The four near and far tiles cover x -64 to 192, so either layer can scroll 64 px in each
    // direction before a gap would show.
    nearLayerX[0] = -64;
    nearLayerX[1] = 0;
    nearLayerX[2] = 64;
    nearLayerX[3] = 128;
    farLayerX[0] = -64;
    farLayerX[1] = 0;
    farLayerX[2] = 64;
    farLayerX[3] = 128;
    // The player starts swimming in from y -5, invincible for 40 frames; flashToggle set means the
    // first blink step moves to the alternate frame.
    playerEntering = true;
    flashTimer = 40;
    flashToggle = true;
    playerInvincible = true;
    this.playerControllable = false;
    // All ten slots are freed so that every slot spawns a new fish on its first update.
    enemyActive[0] = false;
    enemyActive[1] = false;
    enemyActive[2] = false;
    enemyActive[3] = false;
    enemyActive[4] = false;
    enemyActive[5] = false;
    enemyActive[6] = false;
    enemyActive[7] = false;
    enemyActive[8] = false;
    enemyActive[9] = false;
    this.showSlides = false;
    playerSpriteIndex = 2;
    playerX = playerStartX;
    playerY = -5;
    playerSizeLevel = 1;
    // Lives reset to 3 on every level, while the score carries over.
    lives = 3;
    playerWidth = playerSprites[playerSpriteIndex].getWidth();
    playerHeight = playerSprites[playerSpriteIndex].getHeight();
    playerFacingRight = true;
    playerDead = false;
    bloodActive = false;
    maxSizeReached = false;
    // Matching the target to the score drops any count-up left from the previous level.
    targetScore = score;
    bonusActive = false;
    finishScore = 0;
    finishScoreSet = false;
    bonusGroundTimer = 0;
    bonusSpawnCounter = 0;
    shieldIconShown = false;
    endSoundPlayed = false;
    // Every caller here has gameState at 1, so this render draws scenery only and steps nothing.
    drawScene(offscreenGraphics);
    levelLoaded = true;
    renderPaused = false;
  }

  // Settings store: one record per option, each holding the option flag and the high score.
  private void loadSettings()
  {
    try
    {
      // Creates the store when it is missing. If opening fails, the read below throws at once and
      // the options keep their current values.
      settingsStore = RecordStore.openRecordStore(settingsStoreName, true);
    }
    catch (Exception e)
    {
    }
    try
    {
      // Each record is copied into a 50-byte buffer that the data stream reads from the start;
      // reset rewinds it to position 0 for the next record. Records are numbered from 1, and
      // record n holds option n's flag followed by the high score.
      byte[] buffer = new byte[50];
      ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer);
      DataInputStream dataIn = new DataInputStream(byteIn);
      for (int record = 1; record <= settingsStore.getNumRecords(); record++)
      {
        settingsStore.getRecord(record, buffer, 0);
        boolean flag = dataIn.readBoolean();
        /**
         * Every record carries the high score, so the value from the last record read is kept;
         * saveSettings writes the same value into all four.
         */
        highScore = dataIn.readInt();
        switch (record)
        {
          case 1:
            if (flag)
            {
              musicOn = true;
              break;
            }
            musicOn = false;
            break;
          case 2:
            if (flag)
            {
              soundOn = true;
              break;
            }
            soundOn = false;
            break;
          case 3:
            if (flag)
            {
              vibrationOn = true;
              break;
            }
            vibrationOn = false;
            break;
          case 4:
            if (flag)
            {
              bloodEnabled = true;
              break;
            }
            bloodEnabled = false;
            break;
          default:
            break;
        }
        byteIn.reset();
      }
      byteIn.close();
      dataIn.close();
    }
    catch (Exception e)
    {
    }
    try
    {
      settingsStore.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  private void loadProgress()
  {
    int recordCount = 0;
    try
    {
      // Creates the store when it is missing, so an empty store means no saved game.
      progressStore = RecordStore.openRecordStore(this.progressStoreName, true);
    }
    catch (Exception e)
    {
    }
    try
    {
      recordCount = progressStore.getNumRecords();
    }
    catch (Exception e)
    {
    }
    // An empty store is deleted again and Continue is disabled with the cursor on New game;
    // otherwise Continue is enabled and selected. After the delete no values are read below.
    if (recordCount == 0)
    {
      try
      {
        progressStore.closeRecordStore();
        RecordStore.deleteRecordStore(this.progressStoreName);
      }
      catch (Exception e)
      {
      }
      savedLevel = 1;
      canContinue = false;
      mainCursorY = 22;
      mainMenuIndex = 0;
    }
    else
    {
      canContinue = true;
      mainCursorY = 34;
      mainMenuIndex = 1;
    }
    try
    {
      byte[] buffer = new byte[50];
      ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer);
      DataInputStream dataIn = new DataInputStream(byteIn);
      for (int record = 1; record <= progressStore.getNumRecords(); record++)
      {
        progressStore.getRecord(record, buffer, 0);
        /**
         * Record n fills savedProgress[n - 1]; a sixth record would overflow the array and end the
         * read through the catch.
         */
        savedProgress[record - 1] = dataIn.readInt();
        byteIn.reset();
      }
      // The first record holds the level to continue at.
      savedLevel = savedProgress[0];
      byteIn.close();
      dataIn.close();
    }
    catch (Exception e)
    {
    }
    try
    {
      progressStore.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * The frame clock: request a full-screen repaint, then sleep frameDelay; paint does all the
   * frame work on the platform's UI thread. While renderPaused is set, the loop neither repaints
   * nor sleeps.
   */
  public final void run()
  {
    while (running)
    {
      if (!renderPaused)
      {
        try
        {
          repaint(0, 0, screenWidth, screenHeight);
          Thread.sleep(frameDelay);
        }
        catch (Exception e)
        {
        }
      }
    }
  }

  /**
   * Rewrites the settings store from scratch: delete it, create it again, then add four records in
   * savedOptions order. Each record holds one flag and the current high score, 5 bytes, so record
   * 1 with music on and a high score of 300 is a true byte followed by the int 300.
   */
  private void saveSettings()
  {
    savedOptions[0] = musicOn;
    savedOptions[1] = soundOn;
    savedOptions[2] = vibrationOn;
    savedOptions[3] = bloodEnabled;
    try
    {
      // Deleting a store that does not exist throws; that case is ignored.
      RecordStore.deleteRecordStore(settingsStoreName);
    }
    catch (Exception e)
    {
    }
    try
    {
      settingsStore = RecordStore.openRecordStore(settingsStoreName, true);
    }
    catch (Exception e)
    {
    }
    try
    {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(byteOut);
      for (int option = 0; option < savedOptions.length; option++)
      {
        dataOut.writeBoolean(savedOptions[option]);
        dataOut.writeInt(highScore);
        dataOut.flush();
        byte[] bytes = byteOut.toByteArray();
        settingsStore.addRecord(bytes, 0, bytes.length);
        // Resetting the byte stream keeps each record to its own option instead of accumulating
        // earlier ones.
        byteOut.reset();
      }
      byteOut.close();
      dataOut.close();
    }
    catch (Exception e)
    {
    }
    try
    {
      settingsStore.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Rewrites the progress store from scratch with one 4-byte record per array element, in order,
   * so record n holds values[n - 1] as loadProgress expects. A delete or open failure is ignored,
   * and the writes then fail inside the next catch.
   */
  private void saveProgress(int[] values)
  {
    try
    {
      RecordStore.deleteRecordStore(this.progressStoreName);
    }
    catch (Exception e)
    {
    }
    try
    {
      progressStore = RecordStore.openRecordStore(this.progressStoreName, true);
    }
    catch (Exception e)
    {
    }
    try
    {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(byteOut);
      for (int index = 0; index < values.length; index++)
      {
        dataOut.writeInt(values[index]);
        byte[] bytes = byteOut.toByteArray();
        progressStore.addRecord(bytes, 0, bytes.length);
        byteOut.reset();
      }
      byteOut.close();
      dataOut.close();
    }
    catch (Exception e)
    {
    }
    try
    {
      progressStore.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }
}
