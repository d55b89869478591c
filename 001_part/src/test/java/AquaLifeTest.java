import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import suite.Phone;

public class AquaLifeTest {

  @Test
  public void startsFromTheLauncherOnTheMainMenu() throws Exception {
    final Displayable canvas = Phone.launch(0, "AquaLifeCanvas");
    Phone.await("main menu", 10, () -> Phone.getInt(canvas, "menuScreen") == 0);
    assertEquals(1, Phone.getInt(canvas, "gameState"));
  }
}
