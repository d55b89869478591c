/*
 * Abstract game canvas that is a Runnable, with show and close hooks and six menu labels.
 */
package BJ;

import javax.microedition.lcdui.Canvas;

public abstract class GameScreen extends Canvas implements Runnable {

   public static final String[] options = new String[] {
     "Start game",
     "Hi-Scores",
     "Sound",
     "About",
     "Help",
     "Exit"
   };

   public abstract void run();

   public abstract void close();

   public abstract void show();

}
