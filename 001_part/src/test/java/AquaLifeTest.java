/*
 * Plays AquaLife through the shared Phone harness as a player would. Before each test the phone
 * goes home and both record stores are deleted; the test then launches the game, presses keys and
 * waits until canvas fields reach the expected values. Private fields are read and written by
 * reflection. Reads take the canvas's monitor, and so do setups of several fields, so that no
 * frame sees a half-made state. Helpers build scenes such as a fish at the player, a forced score
 * or a finished level, and they decode both stores as big-endian ints.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Array;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import suite.Phone;

/**
 * Plays AquaLife from the suite's launcher: what a player does, then the rules those rest on.
 */
public class AquaLifeTest {

  /**
   * Key codes handed to Phone.press, hold and release.
   */
  private static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SELECT = 53, STAR = 42, HASH = 35;

  /**
   * Replaced at each launch, so every reflective read and write below targets the canvas of the
   * most recent start.
   */
  private Displayable canvas;

  @Before
  public void newPhone() throws Exception {
    // Deleting both stores keeps options, best score and saved progress from carrying over between
    // tests.
    Phone.home();
    Phone.deleteStores("rec_bool", "rec_ints");
  }

  /** A new start of AquaLife, up to the main menu with its sound question. */
  private void start() throws Exception {
    // The Displayable returned here is the canvas every helper reads and writes.
    canvas = Phone.launch(0, "AquaLifeCanvas");
    // The tiles' cover lifts a frame after the transition ends; a new game chosen before that skips
    // its intro.
    Phone.await("the main menu", 10, () -> is("menuScreen", 0) && is("gameState", 1) && !flag("transitionActive") && !flag("screenCovered"));
  }

  /**
   * STAR answers the sound question with yes: later tests expect the menu music to play. HASH, as
   * the first test shows, turns music and sound off.
   */
  private void startAndAnswerYes() throws Exception {
    start();
    Phone.press(STAR);
    Phone.await("the menu items", 5, () -> !flag("soundPrompt"));
  }

  private boolean is(String field, int value) throws Exception {
    return value(field) == value;
  }

  /**
   * Reads a field between two frames: all the work of a frame happens in the canvas's synchronized
   * paint, so a value seen here comes with everything its frame did after setting it.
   */
  private int value(String field) throws Exception {
    synchronized (canvas) {
      return Phone.getInt(canvas, field);
    }
  }

  /**
   * The cast unboxes a Boolean field, so a field of another type makes this throw instead of
   * returning false.
   */
  private boolean flag(String field) throws Exception {
    synchronized (canvas) {
      return (Boolean) Phone.get(canvas, field);
    }
  }

  /**
   * Array.getInt reads one element of an int array field such as enemyX without needing its static
   * type.
   */
  private int valueAt(String field, int index) throws Exception {
    synchronized (canvas) {
      return Array.getInt(Phone.get(canvas, field), index);
    }
  }

  private boolean flagAt(String field, int index) throws Exception {
    synchronized (canvas) {
      return Array.getBoolean(Phone.get(canvas, field), index);
    }
  }

  /**
   * Takes no monitor itself: callers that set several fields a frame reads together wrap the calls
   * in synchronized (canvas).
   */
  private void set(String field, Object value) throws Exception {
    Phone.set(canvas, field, value);
  }

  /**
   * Changes the element inside the array the canvas holds, so the next frame sees it.
   */
  private void setAt(String field, int index, Object value) throws Exception {
    Array.set(Phone.get(canvas, field), index, value);
  }

  /** New game from the main menu, until the fish has dropped in and answers the keys. */
  private void newGame() throws Exception {
    // UP at index 0 leaves the cursor at 0, as the main-menu test asserts, so this loop ends from
    // any start index.
    while (!is("mainMenuIndex", 0)) {
      Phone.press(UP);
    }
    Phone.press(SELECT);
    // menuScreen 5 is the level intro. gameState 0 alone is not enough to steer, so the wait also
    // needs playerControllable.
    Phone.await("the level intro", 5, () -> is("menuScreen", 5));
    Phone.await("play", 10, () -> is("gameState", 0) && flag("playerControllable"));
  }

  /** Select on Continue, through the level intro into play. */
  private void continueGame() throws Exception {
    // Expects the cursor to be on Continue already: callers either start with saved progress,
    // which opens the menu at index 1, or press DOWN first. Unlike newGame, this does not wait for
    // control.
    Phone.press(SELECT);
    Phone.await("the level intro", 5, () -> is("menuScreen", 5));
    Phone.await("play", 10, () -> is("gameState", 0));
  }

  /** Puts a fish of the given size class into slot 0, at the player and facing it. */
  private void fishAtPlayer(int sizeClass) throws Exception {
    // A point just inside the player's position, so the 6 by 4 fish overlaps the player at once.
    int x = value("playerX") + 2;
    int y = value("playerY") + 1;
    // Every per-slot field a frame reads is set, not only the position. Otherwise an eaten flag,
    // flee permission or speed left from the slot's last fish would change how this one moves or
    // collides.
    setAt("enemyActive", 0, true);
    setAt("enemyEaten", 0, false);
    setAt("enemyCanFlee", 0, false);
    setAt("enemyFacingLeft", 0, true);
    setAt("enemyX", 0, x);
    setAt("enemyY", 0, y);
    setAt("enemyWidths", 0, 6);
    setAt("enemyHeights", 0, 4);
    // Zero velocity keeps the fish where it was put until the collision is resolved; tests that
    // need movement overwrite it afterwards.
    setAt("enemyVelocityX", 0, 0);
    setAt("enemySpeed", 0, 2);
    // The size class decides the outcome: against a new fish, class 0 is eaten, while classes 1, 2
    // and 4 kill it unless it is invincible.
    setAt("enemySizeClass", 0, sizeClass);
    setAt("enemySinkY", 0, 120);
    setAt("enemyRemainsTimer", 0, 10);
    clearOtherFish();
  }

  /** Sends fish 1 to 4 off, to come in again from the edges, far from the player. */
  private void clearOtherFish() throws Exception {
    // Slot 0 is left to the caller. Slots 1 to 4 are switched off so that no other fish collides
    // during the scene.
    for (int slot = 1; slot < 5; slot++) {
      setAt("enemyActive", slot, false);
    }
  }

  /** Sets the score shown, the fish kept safe from the others. */
  private void playWithScore(int score) throws Exception {
    // Under the monitor, no frame sees the score without invincibility, or score apart from
    // targetScore. Making the two equal leaves nothing for the count-up to add.
    synchronized (canvas) {
      keepInvincible();
      set("score", score);
      set("targetScore", score);
    }
  }

  /**
   * flashTimer is set as well, large enough that it does not run out during a test.
   */
  private void keepInvincible() throws Exception {
    set("playerInvincible", true);
    set("flashTimer", 100000);
  }

  /** Takes the fish to its largest size, then the score to the finish, up to the congratulation. */
  private void completeLevel() throws Exception {
    // Size level 7, sprite 25 and maxSizeReached together are the state after the last growth. The
    // game answers by setting a finish score, which the next step waits for.
    synchronized (canvas) {
      keepInvincible();
      set("playerSizeLevel", 7);
      set("playerSpriteIndex", 25);
      set("maxSizeReached", true);
    }
    Phone.await("the finish score", 5, () -> flag("finishScoreSet"));
    // Score one short of the finish with the target at it: one frame of counting up crosses the
    // finish, so the level ends through the game's own path.
    synchronized (canvas) {
      set("score", value("finishScore") - 1);
      set("targetScore", value("finishScore"));
    }
    // menuScreen 9 is the congratulation, shown with play stopped.
    Phone.await("the congratulation", 5, () -> is("menuScreen", 9) && is("gameState", 1));
  }

  /** '#' starts the slides and, once two have shown, '#' again goes to the settled main menu. */
  private void slidesToTheMenu() throws Exception {
    Phone.press(HASH);
    assertTrue(flag("showSlides"));
    Phone.await("the second slide", 10, () -> is("slideIndex", 2));
    Phone.press(HASH);
    Phone.await("the main menu", 5, () -> is("menuScreen", 0) && !flag("transitionActive") && !flag("screenCovered"));
  }

  /** The high score kept in every record of rec_bool. */
  private static int storedHighScore() throws Exception {
    // The options test reads byte 0 of each rec_bool record as one setting. So the high score is
    // the big-endian int in bytes 1 to 4 of the first record.
    byte[][] records = Phone.records("rec_bool");
    return new DataInputStream(new ByteArrayInputStream(records[0], 1, 4)).readInt();
  }

  /** Progress as a game saved it: level, score and three zeros, one int a record. */
  private static void storeProgress(int level, int score) throws Exception {
    // Each value is stored in the low byte of a four-byte record. readInt reads values 0 to 255
    // back unchanged, for example 120 becomes {0,0,0,120} and reads as 120; higher bits are lost.
    RecordStore store = RecordStore.openRecordStore("rec_ints", true);
    for (int value : new int[] {level, score, 0, 0, 0}) {
      store.addRecord(new byte[] {0, 0, 0, (byte) value}, 0, 4);
    }
    store.closeRecordStore();
  }

  private static int[] storedProgress() throws Exception {
    byte[][] records = Phone.records("rec_ints");
    // The tests take a missing store, read as null, to mean the progress was dropped.
    if (records == null) {
      return null;
    }
    int[] values = new int[records.length];
    for (int i = 0; i < values.length; i++) {
      values[i] = new DataInputStream(new ByteArrayInputStream(records[i])).readInt();
    }
    return values;
  }

  @Test
  public void startShowsTheSplashLoadsLevelOneAndAsksForSound() throws Exception {
    // Launched directly rather than through start(), so the splash screen, menuScreen 7, is still
    // up at the first read.
    canvas = Phone.launch(0, "AquaLifeCanvas");
    assertEquals(7, value("menuScreen"));
    Phone.await("the main menu", 10, () -> is("menuScreen", 0));
    assertTrue(flag("levelLoaded"));
    assertEquals(1, value("level"));
    assertNotNull(Phone.records("rec_bool"));
    assertTrue(flag("soundPrompt"));
    // Called alone to set a mark, so the later output check covers only what happens after the
    // question is answered.
    Phone.output();
    Phone.press(SELECT);
    // SELECT leaves the question open.
    assertTrue("only * or # answer the question", flag("soundPrompt"));
    Phone.press(HASH);
    Phone.await("the answer and the menu items", 5, () -> !flag("soundPrompt") && !flag("transitionActive") && !flag("screenCovered"));
    assertFalse(flag("musicOn"));
    assertFalse(flag("soundOn"));
    // A frame is painted before the output is checked, so any sound the menu would start has had
    // its chance.
    Phone.painted(canvas);
    assertFalse(Phone.output().contains("AudioClip play"));
  }

  @Test
  public void mainMenuMovesOpensAndQuits() throws Exception {
    Phone.output();
    startAndAnswerYes();
    Phone.await("the menu music", 5, () -> Phone.output().contains("AudioClip play /m.mmf"));
    Phone.press(UP);
    assertEquals(0, value("mainMenuIndex"));
    // Nine DOWNs from 0 stop at 6: the cursor does not wrap. Rows are 12 pixels apart from y 22,
    // so row 6 is at 22 + 72 = 94.
    for (int i = 0; i < 9; i++) {
      Phone.press(DOWN);
    }
    assertEquals(6, value("mainMenuIndex"));
    assertEquals(22 + 12 * 6, value("mainCursorY"));
    // Three UPs from 6 reach row 3, Top score, which opens menuScreen 11.
    Phone.press(UP, UP, UP, SELECT);
    assertEquals(11, value("menuScreen"));
    Phone.press(HASH);
    assertEquals(0, value("menuScreen"));
    // HASH on the main menu quits: the launcher's List returns and the menu music stops.
    Phone.press(HASH);
    Phone.waitFor(List.class.getName());
    assertTrue(Phone.output().contains("AudioClip stop /m.mmf"));
  }

  @Test
  public void newGameSteersTheFishWhichEatsAndGrows() throws Exception {
    startAndAnswerYes();
    newGame();
    assertEquals(3, value("lives"));
    // The near layer scrolls left while RIGHT is held, so a drop in its first x shows that the
    // steering reached the game.
    int nearX = ((int[]) Phone.get(canvas, "nearLayerX"))[0];
    int y = value("playerY");
    Phone.hold(RIGHT);
    Phone.await("the layers to scroll", 5, () -> ((int[]) Phone.get(canvas, "nearLayerX"))[0] < nearX);
    Phone.release(RIGHT);
    Phone.hold(DOWN);
    Phone.await("the fish to swim down", 5, () -> value("playerY") > y);
    Phone.release(DOWN);
    // Zeroing score, target and eatCount makes one bite exactly countable: eatCount 1 and
    // targetScore 10.
    synchronized (canvas) {
      keepInvincible();
      set("score", 0);
      set("targetScore", 0);
      set("eatCount", 0);
      fishAtPlayer(0);
    }
    Phone.await("the fish to be eaten", 5, () -> flagAt("enemyEaten", 0));
    assertEquals(1, value("eatCount"));
    assertEquals(10, value("targetScore"));
    Phone.await("the score to count up", 5, () -> value("score") >= 10);
    // Once eatCount passes growthThreshold, the next frame grows the fish from size 1 to 2, width
    // 10.
    synchronized (canvas) {
      set("eatCount", value("growthThreshold") + 1);
    }
    Phone.await("growth", 5, () -> is("playerSizeLevel", 2));
    assertEquals(10, value("playerWidth"));
  }

  @Test
  public void growthTakesMoreFishAtEachSizeUpToTheLargest() throws Exception {
    startAndAnswerYes();
    newGame();
    // growthThreshold is read at each size before growth is forced, which gives the counts for
    // sizes 1 to 6.
    int[] thresholds = new int[6];
    for (int size = 1; size < 7; size++) {
      thresholds[size - 1] = value("growthThreshold");
      final int next = size + 1;
      synchronized (canvas) {
        keepInvincible();
        set("eatCount", value("growthThreshold") + 1);
      }
      Phone.await("size " + next, 5, () -> is("playerSizeLevel", next));
    }
    assertArrayEquals(new int[] {4, 5, 7, 10, 14, 19}, thresholds);
    assertTrue(flag("maxSizeReached"));
    assertEquals(22, value("playerWidth"));
  }

  @Test
  public void aBiggerFishKillsTheFishWhichSinksAndComesBackWithASpareLife() throws Exception {
    startAndAnswerYes();
    newGame();
    Phone.output();
    // bloodEnabled is switched on so that the death also starts the blood effect asserted below.
    synchronized (canvas) {
      set("playerInvincible", false);
      set("bloodEnabled", true);
      fishAtPlayer(1);
    }
    Phone.await("death", 5, () -> flag("playerDead"));
    assertFalse(flag("playerControllable"));
    assertTrue(flag("bloodActive"));
    assertTrue(Phone.output().contains("Vibration for 25"));
    // A death with lives left takes one, 3 to 2, and the fish enters again before control returns.
    Phone.await("the spare life", 10, () -> is("lives", 2) && flag("playerEntering"));
    Phone.await("control again", 10, () -> flag("playerControllable"));
  }

  @Test
  public void aFishThatMayFleeButNeverTurnsStillLeavesAtItsEdge() throws Exception {
    startAndAnswerYes();
    newGame();
    // The fish sits at x 2 heading left at speed 4. It may flee but is not fleeing, and it must
    // still leave at the edge. The slot then takes a new fish from an edge, which shows as x above
    // 2.
    synchronized (canvas) {
      keepInvincible();
      fishAtPlayer(0);
      setAt("enemyCanFlee", 0, true);
      setAt("enemyFleeing", 0, false);
      setAt("enemyX", 0, 2);
      setAt("enemyY", 0, 2);
      setAt("enemyVelocityX", 0, -4);
    }
    Phone.await("the fish gone and a new one coming in", 5, () -> valueAt("enemyX", 0) > 2);
  }

  @Test
  public void onlyAFishOfALowerSizeClassIsEatenAndTheShieldKeepsTheFishAlive() throws Exception {
    startAndAnswerYes();
    newGame();
    // An invincible size-1 fish meets a class-1 fish drifting left at speed 1. The wait ends on a
    // death, a bite, or the fish's right edge (x + 6) passing the player's x, and only the last
    // may have happened.
    synchronized (canvas) {
      keepInvincible();
      fishAtPlayer(1);
      setAt("enemyVelocityX", 0, -1);
    }
    Phone.await("the fish to swim through", 5,
        () -> flag("playerDead") || flagAt("enemyEaten", 0) || valueAt("enemyX", 0) + 6 < value("playerX"));
    assertFalse(flag("playerDead"));
    assertFalse(flagAt("enemyEaten", 0));
  }

  @Test
  public void vibraOffDiesWithoutVibrating() throws Exception {
    startAndAnswerYes();
    // Vibration is turned off before the game starts.
    synchronized (canvas) {
      set("vibrationOn", false);
    }
    newGame();
    Phone.output();
    synchronized (canvas) {
      set("playerInvincible", false);
      fishAtPlayer(2);
    }
    Phone.await("death", 5, () -> flag("playerDead"));
    assertFalse(Phone.output().contains("Vibration"));
  }

  @Test
  public void bonusItemsGiveAShieldALifeOrPoints() throws Exception {
    startAndAnswerYes();
    newGame();
    // Bonus types 0, 1 and 2 are dropped on the player in turn, with no fall speed. The score is
    // zeroed each round, so the 50 in targetScore comes from the last pickup alone.
    for (int type = 0; type < 3; type++) {
      synchronized (canvas) {
        keepInvincible();
        clearOtherFish();
        set("score", 0);
        set("targetScore", 0);
        set("bonusType", type);
        set("bonusWidth", 8);
        set("bonusHeight", 8);
        set("bonusX", value("playerX") + 2);
        set("bonusY", value("playerY") + 2);
        set("bonusSpeedY", 0);
        set("bonusActive", true);
      }
      Phone.await("the pickup of bonus " + type, 5, () -> !flag("bonusActive"));
    }
    assertTrue(flag("shieldIconShown"));
    assertEquals(4, value("lives"));
    assertEquals(50, value("targetScore"));
  }

  @Test
  public void hashPausesToTheMenuStoresTheBestScoreAndContinueResumes() throws Exception {
    startAndAnswerYes();
    newGame();
    // HASH in play stops it (gameState 1) and returns to the menu with the cursor on Continue. By
    // then the best score, 37, has already been written.
    playWithScore(37);
    Phone.press(HASH);
    assertEquals(1, value("gameState"));
    assertEquals(0, value("menuScreen"));
    assertTrue(flag("canContinue"));
    assertEquals(37, storedHighScore());
    assertEquals(1, value("mainMenuIndex"));
    Phone.press(SELECT);
    assertEquals(0, value("gameState"));
    // Continue resumes the same game, so the score is at least what it was.
    assertTrue(value("score") >= 37);
  }

  @Test
  public void hidingTheCanvasPausesTheGameLikeHash() throws Exception {
    startAndAnswerYes();
    newGame();
    playWithScore(21);
    // hideNotify is called directly, as the platform does when another screen covers the canvas,
    // and its effects match those of HASH.
    canvas.getClass().getMethod("hideNotify").invoke(canvas);
    assertEquals(1, value("gameState"));
    assertTrue(flag("canContinue"));
    assertEquals(21, storedHighScore());
  }

  @Test
  public void levelCompleteAfterTheLastGrowthShowsTheScoreThenTheSlides() throws Exception {
    startAndAnswerYes();
    newGame();
    Phone.output();
    completeLevel();
    Phone.await("the end jingle", 5, () -> Phone.output().contains("AudioClip play /l.mmf"));
    // Finishing level 1 stores 100 as the best score, and the progress as level 2 with score 100
    // and the three zeros.
    assertEquals(100, storedHighScore());
    assertArrayEquals(new int[] {2, 100, 0, 0, 0}, storedProgress());
    slidesToTheMenu();
    assertTrue(flag("canContinue"));
    Phone.press(DOWN);
    // DOWN moves from New game to Continue, which resumes at level 2 with the saved score.
    continueGame();
    assertEquals(2, value("level"));
    assertEquals(100, value("score"));
  }

  @Test
  public void theLastLevelCompleteDropsTheProgressAndContinueStaysOff() throws Exception {
    // Progress saved at level 3: finishing it deletes the store, so Continue is off afterwards.
    storeProgress(3, 0);
    start();
    Phone.press(STAR);
    continueGame();
    completeLevel();
    assertNull(storedProgress());
    slidesToTheMenu();
    assertFalse(flag("canContinue"));
  }

  @Test
  public void gameOverWithoutASpareLifeStoresTheBestScoreAndDropsTheProgress() throws Exception {
    startAndAnswerYes();
    newGame();
    synchronized (canvas) {
      set("playerInvincible", false);
      set("lives", 0);
      set("score", 55);
      set("targetScore", 55);
      fishAtPlayer(4);
    }
    // With no lives left, a class-4 fish ends the game: menuScreen 8 during its transition. By
    // then the best score 55 is written and the progress is deleted.
    Phone.await("game over and its stores written", 10, () -> is("menuScreen", 8) && is("gameState", 1) && flag("transitionActive"));
    assertEquals(55, storedHighScore());
    assertNull(storedProgress());
    assertFalse(flag("canContinue"));
    Phone.await("the game over screen", 5, () -> !flag("transitionActive"));
    Phone.press(HASH);
    assertEquals(0, value("menuScreen"));
  }

  @Test
  public void optionsToggleAtOnceAndAreReadBackAtTheNextStart() throws Exception {
    Phone.output();
    startAndAnswerYes();
    Phone.await("the menu music", 5, () -> Phone.output().contains("AudioClip play /m.mmf"));
    // DOWN, DOWN and SELECT open Options, menuScreen 1. Its first row, music, toggles on SELECT
    // and stops the menu music at once.
    Phone.press(DOWN, DOWN, SELECT);
    assertEquals(1, value("menuScreen"));
    Phone.output();
    Phone.press(SELECT);
    assertFalse(flag("musicOn"));
    assertTrue(Phone.output().contains("AudioClip stop /m.mmf"));
    // These turn sound and vibration off, then blood on. The extra DOWN on the last row leaves the
    // cursor at row 3, y 34 + 12 × 3.
    Phone.press(DOWN, SELECT, DOWN, SELECT, DOWN, DOWN, SELECT);
    assertEquals(3, value("optionsIndex"));
    assertEquals(34 + 36, value("optionsCursorY"));
    // Byte 0 of the four rec_bool records holds music, sound, vibration and blood in that order,
    // written as each one toggles.
    assertArrayEquals(new byte[] {0, 0, 0, 1}, new byte[] {
        Phone.records("rec_bool")[0][0], Phone.records("rec_bool")[1][0], Phone.records("rec_bool")[2][0], Phone.records("rec_bool")[3][0]});
    // The new start reads all four settings back.
    start();
    assertFalse(flag("musicOn"));
    assertFalse(flag("soundOn"));
    assertFalse(flag("vibrationOn"));
    assertTrue(flag("bloodEnabled"));
    // HASH answers the new sound question with no and DOWN DOWN SELECT reopens Options; the UP and
    // SELECT that follow turn music back on.
    Phone.press(HASH, DOWN, DOWN, SELECT);
    Phone.output();
    Phone.press(UP, SELECT);
    assertTrue(flag("musicOn"));
    // Leaving Options with HASH starts the menu music again, because music is on.
    Phone.press(HASH);
    Phone.await("the menu music", 5, () -> Phone.output().contains("AudioClip play /m.mmf"));
  }

  @Test
  public void topScoreShowsTheBestScoreKeptAcrossStarts() throws Exception {
    startAndAnswerYes();
    newGame();
    // Pausing with HASH writes 420 as the best score, which the next start reads back into
    // highScore.
    playWithScore(420);
    Phone.press(HASH);
    start();
    assertEquals(420, value("highScore"));
    Phone.press(STAR);
    while (!is("mainMenuIndex", 3)) {
      Phone.press(DOWN);
    }
    Phone.press(SELECT);
    assertEquals(11, value("menuScreen"));
  }

  @Test
  public void controlsHelpAndAboutOpenAndHashGoesBack() throws Exception {
    startAndAnswerYes();
    // Controls, Help and About sit at rows 4, 5 and 6. HASH back from each screen puts the cursor
    // at row 0, and SELECT inside a screen changes nothing.
    int[] screens = {2, 3, 4};
    for (int i = 0; i < screens.length; i++) {
      for (int row = 0; row < 4 + i; row++) {
        Phone.press(DOWN);
      }
      Phone.press(SELECT);
      assertEquals(screens[i], value("menuScreen"));
      Phone.press(SELECT);
      assertEquals(screens[i], value("menuScreen"));
      Phone.press(HASH);
      assertEquals(0, value("menuScreen"));
      assertEquals(0, value("mainMenuIndex"));
    }
  }

  @Test
  public void savedProgressEnablesContinueWhichLoadsTheSavedLevelAndScore() throws Exception {
    // Saved progress opens the menu on Continue at row 1, y 34. The sound question still has to be
    // answered with STAR before SELECT.
    storeProgress(1, 120);
    start();
    assertTrue(flag("canContinue"));
    assertEquals(1, value("mainMenuIndex"));
    assertEquals(34, value("mainCursorY"));
    Phone.press(STAR);
    continueGame();
    assertEquals(1, value("level"));
    assertEquals(120, value("score"));
    playWithScore(130);
    Phone.press(HASH);
    // Progress is written only for a level beyond the saved one.
    assertEquals(120, storedProgress()[1]);
  }

  @Test
  public void newGameDropsTheSavedProgressAndStartsAtZero() throws Exception {
    // New game deletes existing progress and starts the score at 0.
    storeProgress(1, 90);
    startAndAnswerYes();
    newGame();
    assertNull(storedProgress());
    assertEquals(0, value("score"));
  }
}
