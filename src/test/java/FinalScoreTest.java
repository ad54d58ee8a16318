import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FinalScoreTest {
  @Test
  public void completingLevelEightLeadsToTheTotalScore() throws Exception {
    Phone.startToMainMenu();
    Phone.playUnlockedLevel(8);
    // an upright shelf turns Jaydee round, a second one catches him on the way to the toaster
    Phone.place(0, 22, 64, 2, 4);
    Phone.press(Phone.DOWN, 2);
    Phone.place(0, 70, 151, 3, 0);
    Phone.startRink(2);
    assertTrue(Phone.waitState(-1, 30000));
    assertTrue(Phone.shows("New highscore for level 8!"));
    Phone.press(Phone.FIRE);
    // The total score screen is state -1 as well.
    assertTrue(Phone.waitState(-1, 5000));
    // Level 8 is score slot 7; slot 8 is expected to hold the same value as the total.
    int total = ScoreStore.getScore(7);
    assertEquals(total, ScoreStore.getScore(8));
    assertTrue(Phone.shows(PeteyAndJaydee.finalWinPrefix + total + PeteyAndJaydee.finalWinSuffix));
  }
}
