/*
 * Starts level 1 without placing anything so Jaydee runs off the world, then checks the run-away
 * message, its state flags, and that fire puts him back at his start point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FailTest {
  static void runAway() throws Exception {
    Phone.playLevel(1);
    Phone.startRink(2);
    // Polls every 250 ms for at most 10 s; a timeout is caught by the callers' own assertions.
    for (int t = 0; t < 10000 && !Phone.shows(PeteyAndJaydee.jaydeeRanAwayText); t += 250) {
      Thread.sleep(250);
    }
  }

  @Test
  public void jaydeeRunsOffTheWorldThenTheMessageShowsAndFireResetsTheLevel() throws Exception {
    Phone.startToMainMenu();
    runAway();
    assertTrue(Phone.shows(PeteyAndJaydee.jaydeeRanAwayText));
    assertEquals(0x10, GameScreen.getStateFlags());
    Phone.press(Phone.FIRE);
    assertEquals(0x20, GameScreen.getStateFlags());
    assertEquals(30, GameWorld.getObject(1).getX());
    assertEquals(70, GameWorld.getObject(1).getY());
  }
}
