import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CompleteLevelTest {
  /** Plays level 1 with keys: a shelf from the inventory bridges Jaydee's way to the toaster. */
  static void solveLevel1() throws Exception {
    Phone.playLevel(1);
    Phone.place(0, 50, 101, 4, 0);
    Phone.startRink(2);
    // State -1 is the results; 30 s lets the run play out before the wait gives up.
    assertTrue("results", Phone.waitState(-1, 30000));
  }

  @Test
  public void levelOneIsPlayedToItsResultsThenTheScoreIsStoredAndLevelTwoOpens() throws Exception {
    Phone.startToMainMenu();
    solveLevel1();
    // The clock is read in milliseconds and rounded up to whole seconds: 12001 gives 13, so the
    // expected score is 1000 + 1300.
    int secondsLeft = ((Integer) Phone.get(null, GameScreen.class, "time") + 999) / 1000;
    assertEquals(1000 + secondsLeft * 100, ScoreStore.getScore(0));
    assertTrue(Phone.shows("New highscore for\nlevel 1!"));
    assertEquals(1, ScoreStore.getLastLevel());

    // the kick's middle frame is outlined by one y for each x
    Actor kicking = new Actor(0, 36, 80, false, false, 4, 0, 1, false);
    kicking.getMainSprite().nextFrame();
    kicking.getMainSprite().nextFrame();
    // Two steps of the kick's sprite must land on frame 5.
    assertEquals(5, kicking.getMainSprite().getFrameNumber());
    assertEquals(kicking.getPolygonX()[0].length, kicking.getPolygonY()[0].length);

    // a worse score is not stored: the results say 'completed' and the record stays
    ScoreStore.setScore(0, 100000, null, true);
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitState(0, 5000));
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE, 4);
    assertEquals(0, Phone.markerRow());
    solveLevel1();
    assertEquals(100000, ScoreStore.getScore(0));
    assertTrue(Phone.shows("Level 1 completed!"));

    // 'next level' loads level 2
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitState(0, 5000));
    // Eight frames let level 2 load before its objects are read.
    Phone.press(Phone.FIRE, 8);
    assertEquals(2, GameEngine.getCurrentLevel());
    assertEquals("BLENDER", GameWorld.getObject(2).toString());
  }
}
