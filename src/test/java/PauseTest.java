/*
 * Checks that the level clock stops both while the MIDlet is paused and while another displayable
 * hides the canvas, and runs on after a key once the game is back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
  /**
   * Reads the level screen's time field; it counts down, so a smaller value later means time
   * passed.
   */
  static int clock() throws Exception {
    return (Integer) Phone.get(null, GameScreen.class, "time");
  }

  @Test
  public void pausingOrHidingStopsTheClockAndShowingAgainWithAKeyGoesOn() throws Exception {
    Phone.startToMainMenu();
    Phone.playLevel(1);
    PeteyAndJaydee game = (PeteyAndJaydee) Phone.midlet;
    game.pauseApp();
    int paused = clock();
    Thread.sleep(1000);
    assertEquals(paused, clock());
    game.startApp();
    Phone.press(Phone.RIGHT, 8);
    assertTrue(clock() < paused);

    Display.getDisplay(game).setCurrent(new Form("call"));
    // Half a second lets the hide take effect before the clock is sampled.
    Thread.sleep(500);
    int hidden = clock();
    Thread.sleep(1000);
    assertEquals(hidden, clock());
    Display.getDisplay(game).setCurrent(Phone.canvas);
    Thread.sleep(500);
    Phone.press(Phone.LEFT, 8);
    assertTrue(clock() < hidden);
  }
}
