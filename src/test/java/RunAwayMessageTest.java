/*
 * Leaves level 1 through the in-game menu's fourth row while the run-away message shows, then runs
 * away again and checks that the message and its state flags return.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RunAwayMessageTest {
  @Test
  public void theMessageShowsAgainAfterLeavingThroughTheInGameMenuWhileItShowed() throws Exception {
    Phone.startToMainMenu();
    FailTest.runAway();
    Phone.press(Phone.SOFT_LEFT);
    for (int i = 0; i < 3; i++) {
      Phone.press(Phone.DOWN, 2);
    }
    Phone.press(Phone.FIRE, 4);
    assertEquals(0, Phone.markerRow());
    FailTest.runAway();
    assertTrue(Phone.shows(PeteyAndJaydee.jaydeeRanAwayText));
    assertEquals(0x10, GameScreen.getStateFlags());
  }
}
