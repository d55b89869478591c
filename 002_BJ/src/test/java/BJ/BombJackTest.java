package BJ;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import suite.Phone;

public class BombJackTest {

  @Test
  public void startsFromTheLauncherOnTheMainMenu() throws Exception {
    final Displayable screen = Phone.launch(1, "BJ.BombJackScreen");
    Phone.await("main menu", 10, () -> Phone.getInt(screen, "gameMode") == 50);
  }
}
