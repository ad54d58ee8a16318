/*
 * Stores a score for each of the eight levels, opens the highscores screen and checks it lists
 * them one per line, then their total.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighscoresTest {
  @Test
  public void theTableShowsEachLevelsStoredScoreAndTheirTotal() throws Exception {
    Phone.startToMainMenu();
    ScoreStore.getScore(0); // the record is read before it is changed, as the game does
    StringBuilder column = new StringBuilder();
    for (int level = 0; level < 8; level++) {
      ScoreStore.setScore(level, 1100 + level * 100, null, true);
      column.append(1100 + level * 100).append('\n');
    }
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.FIRE, 4);
    // 1100 to 1800 in steps of 100 sum to 11600.
    assertTrue(Phone.texts().contains(column + "\n\n11600\n"));
  }
}
