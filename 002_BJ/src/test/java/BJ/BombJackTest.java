/*
 * Plays Bomberjack through the shared Phone harness. Before each test the phone goes home and the
 * highscores store is deleted; the test then launches the game and reads or writes fields of the
 * screen and of the Player instance by reflection. Tests follow gameMode: 50 menu, 11 START!, 1
 * play, -1 pause, 3 level done, 4 death, 2 game over, 14 name entry, 13 hi-scores, 12 a text
 * screen, 10 host pause. Helpers put the player onto an enemy or pickup to cause a touch, force
 * lives or counts, and decode the highscores record.
 */
package BJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import suite.Phone;

/**
 * Plays Bomberjack from the suite's launcher: what a player does, then the rules those rest on.
 */
public class BombJackTest {

  /**
   * The three negative codes are the soft keys and select, used by the pause dialog.
   */
  private static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, STAR = 42, HASH = 35;
  private static final int SOFT_LEFT = -3, SOFT_RIGHT = -4, SELECT = -5;

  private Displayable screen;
  /**
   * A Player instance read anew at every start, so it always belongs to the running game.
   */
  private Object player;

  @Before
  public void newPhone() throws Exception {
    Phone.home();
    Phone.deleteStores("highscores");
  }

  /** A new start of Bomberjack, up to its main menu. */
  private void start() throws Exception {
    screen = Phone.launch(1, "BJ.BombJackScreen");
    // Player is read as a static field of the class as loaded by the screen's own loader.
    player = Phone.get(Class.forName("BJ.Player", true, screen.getClass().getClassLoader()), "player");
    // Keys are dropped while the screen rebuilds its picture after being shown: the new picture, then
    // the menu's mode back, end that.
    Phone.await("the main menu", 10, () -> Phone.get(screen, "gameScreen") != null && mode() == 50);
  }

  /** Start game from the menu, up to "START!", with the enemies unable to hurt unless asked. */
  private void startGame() throws Exception {
    start();
    Phone.press(FIRE);
    Phone.await("START!", 10, () -> mode() == 11);
    // Set only once START! shows. The tests where a touch must count switch it off again.
    Phone.set(screen, "invincible", true);
  }

  private void play() throws Exception {
    startGame();
    Phone.await("play", 10, () -> mode() == 1);
  }

  /** Plays until the last life is lost to the bird, up to the name entry. */
  private void loseTheLastLife() throws Exception {
    play();
    waitForLanding();
    // With one life, the next touch of the bird, type 11, ends the game. The score from the
    // landing's bombs then ranks in the emptied table, which leads to the name entry.
    playerSet("lives", (short) 1);
    Phone.set(screen, "invincible", false);
    playerOnto(enemyOfType(11));
    Phone.await("the name entry", 15, () -> mode() == 14);
  }

  private int mode() throws Exception {
    return Phone.getInt(screen, "gameMode");
  }

  private int playerInt(String field) throws Exception {
    return Phone.getInt(player, field);
  }

  private void playerSet(String field, Object value) throws Exception {
    Phone.set(player, field, value);
  }

  /**
   * The array can hold null slots; enemyOfType skips them and returns null when no enemy of the
   * type is present.
   */
  private Object[] enemies() throws Exception {
    return (Object[]) Phone.get(screen, "enemies");
  }

  private Object enemyOfType(int type) throws Exception {
    for (Object enemy : enemies()) {
      if (enemy != null && Phone.getInt(enemy, "type") == type) {
        return enemy;
      }
    }
    return null;
  }

  /** Puts the player where the object is, as if it had walked there. */
  private void playerOnto(Object object) throws Exception {
    // Copies only x and y, so the player overlaps the object at once without walking, and the game
    // resolves the touch on its next update.
    playerSet("x", Phone.getInt(object, "x"));
    playerSet("y", Phone.getInt(object, "y"));
  }

  private int bombsLeft() throws Exception {
    int left = 0;
    // A collected bomb leaves a null slot, so the non-null slots are the bombs left.
    for (Object bomb : (Object[]) Phone.get(screen, "bombs")) {
      left += bomb == null ? 0 : 1;
    }
    return left;
  }

  private void waitForLanding() throws Exception {
    // Player mode 0 at y 144 is standing on the floor, where the opening fall of a level ends.
    Phone.await("the landing", 10, () -> playerInt("mode") == 0 && playerInt("y") == 144);
  }

  private static void type(String digits) throws Exception {
    for (char digit : digits.toCharArray()) {
      Phone.press(digit);
    }
  }

  private static int[] storedScores() throws Exception {
    // The exit test reads byte 1 as the sound setting. After the two leading booleans come ten
    // pairs, each an int score and a UTF name.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.records("highscores")[0]));
    in.readBoolean();
    in.readBoolean();
    int[] scores = new int[10];
    for (int i = 0; i < scores.length; i++) {
      scores[i] = in.readInt();
      in.readUTF();
    }
    return scores;
  }

  @Test
  public void startShowsTheMenuWithSixEntries() throws Exception {
    start();
    assertNotNull(Phone.get(screen, "logo"));
    // Six entries, 0 to 5: UP at 0 stays at 0, and eight DOWNs stop at 5 without wrapping.
    Phone.press(UP);
    assertEquals(0, Phone.getInt(screen, "currentMenu"));
    for (int i = 0; i < 8; i++) {
      Phone.press(DOWN);
    }
    assertEquals(5, Phone.getInt(screen, "currentMenu"));
    Phone.press(UP);
    assertEquals(4, Phone.getInt(screen, "currentMenu"));
  }

  @Test
  public void startGameBuildsTheLevelFromItsData() throws Exception {
    Phone.output();
    startGame();
    assertTrue(Phone.output().contains("AudioClip play /start.mmf"));
    Phone.await("play and its music", 10, () -> mode() == 1 && Phone.output().contains("AudioClip play /ingame.mmf loop 255"));
    // Level 0 holds 24 bombs, counted as those left plus those the landing has already collected.
    assertEquals(24, bombsLeft() + playerInt("bombCollect"));
    assertEquals(1, ((byte[]) Phone.get(screen, "robotFactories")).length);
    assertNotNull(enemyOfType(11));
    assertEquals(0, Phone.getInt(screen, "currentLevel"));
    assertEquals(3, playerInt("lives"));
  }

  @Test
  public void aFactoryListedAfterAnotherEnemyStillBuildsTheLevel() throws Exception {
    start();
    Class<?> loader = Class.forName("BJ.ImageLoader", true, screen.getClass().getClassLoader());
    short[][] enemyList = (short[][]) loader.getMethod("getEnemyData", int.class).invoke(null, 0);
    // Swaps the first two rows of the array getEnemyData returns for level 0, putting the factory
    // row second. The test relies on the level being built from this array.
    short[] factory = enemyList[0];
    enemyList[0] = enemyList[1];
    enemyList[1] = factory;
    Phone.press(FIRE);
    Phone.await("START!", 10, () -> mode() == 11);
    assertEquals(1, ((byte[]) Phone.get(screen, "robotFactories")).length);
    assertNotNull(enemyOfType(11));
  }

  @Test
  public void everyLevelMapsToALayoutInLevelsDat() throws Exception {
    start();
    int[] layouts = (int[]) Phone.get(Class.forName("BJ.ImageLoader", true, screen.getClass().getClassLoader()), "levelmap");
    // Each level's layout index must be below 21 for that level to have a layout.
    for (int level = 0; level < layouts.length; level++) {
      assertTrue("level " + level, layouts[level] < 21);
    }
  }

  @Test
  public void playWalksJumpsHoversAndCollectsBombsTheLitOneDouble() throws Exception {
    play();
    waitForLanding();
    // The landing has collected bombs worth 200, and bomb 0 is lit. Walking left takes the score
    // to 600, lights bomb 3 and counts one bomb taken in order; the jump then adds 10, for 610.
    assertEquals(200, playerInt("score"));
    Object lit = Phone.get(screen, "currentBomb");
    assertEquals(0, Phone.getInt(lit, "id"));
    Phone.hold(LEFT);
    Phone.await("the walk to the lit bomb and the next one lit", 10, () -> Phone.get(screen, "currentBomb") != lit && Phone.get(screen, "currentBomb") != null);
    Phone.release(LEFT);
    assertEquals(600, playerInt("score"));
    assertEquals(3, Phone.getInt(Phone.get(screen, "currentBomb"), "id"));
    assertEquals(1, playerInt("orderCollect"));
    Phone.hold(UP);
    Phone.await("the jump and its points", 5, () -> playerInt("mode") == 1 && playerInt("score") == 610);
    Phone.release(UP);
    // Holding FIRE in the air hovers (player mode 4). DOWN ends the hover with a fall (mode 2), or
    // with standing if the player has already landed.
    Phone.hold(FIRE);
    Phone.await("the hover", 5, () -> playerInt("mode") == 4);
    Phone.release(FIRE);
    Phone.hold(DOWN);
    Phone.await("the drop", 5, () -> playerInt("mode") == 2 || playerInt("mode") == 0);
    Phone.release(DOWN);
  }

  @Test
  public void aFallLandsOnAPlatformAndTheFloor() throws Exception {
    play();
    waitForLanding();
    // Dropped into the air above the platform: the fall lands at y 96, and walking right past x 56
    // falls off its end.
    playerSet("x", 44);
    playerSet("y", 60);
    Phone.await("the landing on the platform at row 18", 5, () -> playerInt("mode") == 0 && playerInt("y") == 96);
    Phone.hold(RIGHT);
    Phone.await("the fall past its end", 5, () -> playerInt("x") > 56 && playerInt("mode") == 2);
    Phone.release(RIGHT);
    waitForLanding();
  }

  @Test
  public void robotsLeaveTheFactoryAndTurnIntoTheOtherEnemyOrAUfoAtTheFloor() throws Exception {
    play();
    // Type 10 is a robot from the factory. At the floor it becomes type 12 or 16, and the
    // 60-second wait allows for the trip.
    Phone.await("a robot", 10, () -> enemyOfType(10) != null);
    Phone.await("the robot at the floor", 60, () -> enemyOfType(12) != null || enemyOfType(16) != null);
  }

  @Test
  public void thePowerballAfterTenBombsTurnsEnemiesIntoPoints() throws Exception {
    startGame();
    // With allbombs at 9, the landing's first bomb makes ten and brings out the powerball.
    playerSet("allbombs", (short) 9);
    Phone.await("the powerball", 10, () -> Phone.get(screen, "powerball") != null);
    waitForLanding();
    playerOnto(Phone.get(screen, "powerball"));
    // In power mode, touching the bird removes it for at least 100 points and one enemyCollect.
    // The bird returns once power mode ends.
    Phone.await("power mode and the powerball gone", 5, () -> (Boolean) Phone.get(player, "powerMode") && Phone.get(screen, "powerball") == null);
    int score = playerInt("score");
    Object bird = enemyOfType(11);
    playerOnto(bird);
    Phone.await("the bird eaten", 5, () -> enemyOfType(11) == null);
    assertTrue(playerInt("score") >= score + 100);
    assertEquals(1, playerInt("enemyCollect"));
    Phone.await("the end of power mode", 15, () -> !(Boolean) Phone.get(player, "powerMode"));
    Phone.await("the bird back", 5, () -> enemyOfType(11) != null);
  }

  @Test
  public void theBonusCoinRaisesTheMultiplierAndTheExtraCoinAddsALife() throws Exception {
    play();
    waitForLanding();
    // 5000 points bring the bonus coin, which sets the multiplier to 2. 140000 points bring the
    // extra coin, which adds a life: 3 to 4.
    playerSet("score", 5000);
    Phone.await("the bonus coin", 5, () -> Phone.get(screen, "bonuscoin") != null);
    playerOnto(Phone.get(screen, "bonuscoin"));
    Phone.await("the multiplier and the coin gone", 5, () -> playerInt("bonus") == 2 && Phone.get(screen, "bonuscoin") == null);
    playerSet("score", 140000);
    Phone.await("the extra coin", 5, () -> Phone.get(screen, "extracoin") != null);
    playerOnto(Phone.get(screen, "extracoin"));
    Phone.await("the extra life", 5, () -> playerInt("lives") == 4);
  }

  @Test
  public void theMultiplierCountsInBombScores() throws Exception {
    startGame();
    // With the multiplier at 3, the landing's bombs pay 600 instead of 200.
    playerSet("bonus", (short) 3);
    waitForLanding();
    assertEquals(600, playerInt("score"));
  }

  @Test
  public void touchingAnEnemyCostsALifeAndTheLastLifeEndsTheGame() throws Exception {
    play();
    waitForLanding();
    // A death replays the level with lives 3 to 2 and the bombs left as they were. With one life
    // left, a touch goes through game over, mode 2, to the name entry.
    int left = bombsLeft();
    Phone.output();
    Phone.set(screen, "invincible", false);
    playerOnto(enemyOfType(11));
    Phone.await("death and its clip", 5, () -> mode() == 4 && Phone.output().contains("AudioClip play /dead.mmf"));
    Phone.await("the level again", 10, () -> mode() == 11 || mode() == 1);
    assertEquals(2, playerInt("lives"));
    assertEquals(left, bombsLeft());
    Phone.await("play", 10, () -> mode() == 1);
    playerSet("lives", (short) 1);
    playerOnto(enemyOfType(11));
    Phone.await("game over and its clip", 10, () -> mode() == 2 && Phone.output().contains("AudioClip play /gameover.mmf"));
    Phone.await("the name entry", 10, () -> mode() == 14);
  }

  @Test
  public void allBombsCompleteTheLevelAndTheNextLevelFollows() throws Exception {
    startGame();
    // One bomb short of 24, the landing takes the last one. The score reads 100 at the level's
    // end, and level 1 follows with enemy type 13 and 24 bombs again.
    playerSet("bombCollect", (short) 23);
    Phone.output();
    Phone.await("well done and its clip", 10, () -> mode() == 3 && Phone.output().contains("AudioClip play /level.mmf"));
    assertEquals(100, playerInt("score"));
    Phone.await("the next level", 10, () -> mode() == 11);
    assertEquals(1, Phone.getInt(screen, "currentLevel"));
    assertEquals(13, Phone.getInt(screen, "otherEnemyType"));
    assertEquals(24, bombsLeft());
  }

  @Test
  public void bombsTakenInOrderPayTheBonus() throws Exception {
    startGame();
    playerSet("bombCollect", (short) 23);
    // With 22 of the 23 bombs taken in order, the order bonus adds 30000 to the 100, for 30100.
    playerSet("orderCollect", (short) 22);
    Phone.await("the bonus window", 10, () -> mode() == 3);
    assertEquals(30100, playerInt("score"));
  }

  @Test
  public void hashPausesAndTheCodesWorkWhilePaused() throws Exception {
    play();
    // HASH pauses (mode -1). SOFT_LEFT selects yes, and SOFT_RIGHT then SELECT resume play.
    Phone.press(HASH);
    assertEquals(-1, mode());
    Phone.press(SOFT_LEFT);
    assertTrue((Boolean) Phone.get(screen, "yesSelected"));
    Phone.press(SOFT_RIGHT, SELECT);
    assertEquals(1, mode());
    Phone.press(HASH);
    // Digits that form no code leave the pause as it was, and HASH resumes.
    type("12");
    Phone.press(HASH);
    assertEquals(1, mode());
    Phone.press(HASH);
    // Codes typed while paused act at once: the first sets livesCheat, the second ends the level
    // (mode 3). Afterwards HASH then STAR returns to the menu.
    type("667626");
    assertTrue((Boolean) Phone.get(screen, "livesCheat"));
    type("783556");
    assertEquals(3, mode());
    Phone.await("the next level", 10, () -> mode() == 11 || mode() == 1);
    Phone.press(HASH, STAR);
    assertEquals(50, mode());
  }

  @Test
  public void livesDoNotRunOutWithTheCode() throws Exception {
    play();
    Phone.press(HASH);
    type("667626");
    Phone.press(HASH);
    Phone.set(screen, "invincible", false);
    playerOnto(enemyOfType(11));
    Phone.await("death", 5, () -> mode() == 4);
    Phone.await("the level again", 10, () -> mode() == 11 || mode() == 1);
    // With livesCheat set, a death leaves lives at 3.
    assertEquals(3, playerInt("lives"));
  }

  @Test
  public void aRankingScoreEntersANameAndStarStoresIt() throws Exception {
    loseTheLastLife();
    // FIRE enters the picked character and RIGHT moves the picker, leaving playerNamePos at 3.
    Phone.press(FIRE, RIGHT, FIRE, FIRE);
    assertEquals(3, Phone.getInt(screen, "playerNamePos"));
    Phone.press(DOWN, DOWN, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
    // At charPos 39 each FIRE moves playerNamePos back by one, from 3 to 1; STAR then stores the
    // score with the name AB at rank 0.
    assertEquals(39, Phone.getInt(screen, "charPos"));
    Phone.press(FIRE, FIRE);
    assertEquals(1, Phone.getInt(screen, "playerNamePos"));
    Phone.press(STAR);
    Phone.await("the hi-scores", 5, () -> mode() == 13);
    assertEquals(playerInt("score"), storedScores()[0]);
    assertEquals("AB", ((String[]) Phone.get(screen, "scoreNames"))[0]);
  }

  @Test
  public void hashCancelsTheNameEntry() throws Exception {
    loseTheLastLife();
    // HASH cancels the entry: back to the menu with nothing stored.
    Phone.press(HASH);
    assertEquals(50, mode());
    assertEquals(0, storedScores()[0]);
  }

  @Test
  public void aNewScoreRanksBelowEqualScores() throws Exception {
    start();
    Phone.set(screen, "scores", new int[] {900, 500, 500, 100, 0, 0, 0, 0, 0, 0});
    // getLocalPos gives the rank a score would take: 500 goes below the two equal 500s, at 3. 901
    // takes the top, 0. A score of 0 ranks nowhere, -1, not even above the empty slots.
    assertEquals(3, screen.getClass().getMethod("getLocalPos", int.class).invoke(screen, 500));
    assertEquals(0, screen.getClass().getMethod("getLocalPos", int.class).invoke(screen, 901));
    assertEquals(-1, screen.getClass().getMethod("getLocalPos", int.class).invoke(screen, 0));
  }

  @Test
  public void hiScoresComeFromTheStoreAcrossStarts() throws Exception {
    start();
    // storeLocalScore writes to the store. The next start reads it back, DOWN FIRE opens the
    // hi-scores (mode 13), and UP leaves them.
    screen.getClass().getMethod("storeLocalScore", int.class, String.class).invoke(screen, 777, "JOE");
    start();
    Phone.press(DOWN, FIRE);
    assertEquals(13, mode());
    assertEquals(777, ((int[]) Phone.get(screen, "scores"))[0]);
    assertEquals("JOE", ((String[]) Phone.get(screen, "scoreNames"))[0]);
    Phone.press(UP);
    assertEquals(50, mode());
  }

  @Test
  public void theClipsPlayOnlyWhileSoundIsOn() throws Exception {
    start();
    // DOWN DOWN FIRE clears the static doSound, so starting play from row 0 plays no clip.
    // Pausing, STAR, toggling sound back and starting again brings the in-game music.
    Phone.press(DOWN, DOWN, FIRE);
    assertFalse((Boolean) Phone.get(screen.getClass(), "doSound"));
    Phone.press(UP, UP);
    Phone.output();
    Phone.press(FIRE);
    Phone.await("play", 10, () -> mode() == 1);
    assertFalse(Phone.output().contains("AudioClip play"));
    Phone.press(HASH, STAR, DOWN, DOWN, FIRE, UP, UP, FIRE);
    Phone.await("play and its music", 10, () -> mode() == 1 && Phone.output().contains("AudioClip play /ingame.mmf"));
  }

  @Test
  public void aboutAndHelpScrollTheirTextsAndAnyKeyReturns() throws Exception {
    start();
    // Row 3 opens About, a scrolling text screen in mode 12. Any key, here LEFT, returns to the
    // menu; row 4 opens Help the same way.
    Phone.press(DOWN, DOWN, DOWN, FIRE);
    assertEquals(12, mode());
    String[] about = (String[]) Phone.get(screen, "displayText");
    assertEquals("11Version: 1.0.0", about[1]);
    assertEquals("13[BJ]", about[3]);
    int pointer = Phone.getInt(screen, "aboutPointer");
    Phone.await("the scroll", 5, () -> Phone.getInt(screen, "aboutPointer") != pointer);
    Phone.press(LEFT);
    assertEquals(50, mode());
    Phone.press(DOWN, FIRE);
    assertEquals(12, mode());
    assertEquals("11Help", ((String[]) Phone.get(screen, "displayText"))[0]);
    Phone.press(FIRE);
    assertEquals(50, mode());
  }

  @Test
  public void exitStoresTheScoresWithTheSoundSettingAndEndsTheMIDlet() throws Exception {
    start();
    // Sound is turned off at row 2, then three DOWNs reach Exit at row 5. The launcher's List
    // returns, byte 1 of the record holds the sound setting, and the next start reads doSound back
    // as false.
    Phone.press(DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, FIRE);
    Phone.waitFor(List.class.getName());
    assertEquals(0, Phone.records("highscores")[0][1]);
    start();
    assertFalse((Boolean) Phone.get(screen.getClass(), "doSound"));
  }

  @Test
  public void theHostPausingAndHidingTheScreenPausePlay() throws Exception {
    play();
    // The host's pauseApp sets mode 10; its startApp brings a rebuilt picture back.
    MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
    assertEquals(10, mode());
    Object shown = Phone.get(screen, "gameScreen");
    MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
    // startApp shows the screen again, which MicroEmulator also hides: play comes back, or its pause.
    Phone.await("play back over a rebuilt picture", 5, () -> Phone.get(screen, "gameScreen") != shown && (mode() == 1 || mode() == -1));
    // Showing another Displayable hides the screen, which pauses play at -1. Showing the screen
    // again rebuilds its picture but keeps the pause until HASH.
    Phone.display().setCurrent(new Form("call"));
    Phone.await("the pause", 5, () -> mode() == -1);
    Object picture = Phone.get(screen, "gameScreen");
    Phone.display().setCurrent(screen);
    Phone.await("the rebuilt picture", 5, () -> Phone.get(screen, "gameScreen") != picture && mode() == -1);
    Phone.press(HASH);
    assertEquals(1, mode());
  }
}
