/*
 * Checks the level list: the locked-text area is blank on level 1 and filled on level 2, fire on
 * level 2 loads nothing, and level 1 loads its toaster, kitchen and bar, then shows its clock
 * after the two intro texts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelListTest {
  @Test
  public void aLockedLevelShowsTheLockedTextAndDoesNotStartAnUnlockedOneDoes() throws Exception {
    Phone.startToMainMenu();
    Phone.press(Phone.FIRE, 4);
    assertEquals(0, Phone.count(0xFFFFFF, 0, 142, 132, 34));
    Phone.press(Phone.DOWN, 2);
    // The level list's marker starts at y 43, not the default 55.
    assertEquals(1, Phone.markerRow(43));
    assertTrue("locked text", Phone.count(0xFFFFFF, 0, 142, 132, 34) > 20);
    Phone.press(Phone.FIRE, 8);
    assertEquals(1, Phone.markerRow(43));
    assertEquals(0, GameWorld.getCount());
    Phone.press(Phone.UP, 2);
    Phone.press(Phone.FIRE, 8);
    assertEquals(1, GameEngine.getCurrentLevel());
    assertEquals("TOASTER", GameWorld.getObject(2).toString());
    assertEquals("kitchen", 0xC8B898, Phone.pixel(1, 150));
    assertEquals("inventory bar", 0x002C79, Phone.pixel(1, 170));
    Phone.press(Phone.FIRE, 2);
    Phone.press(Phone.FIRE, 2);
    assertEquals("clock", 0xFFFFFF, Phone.pixel(5, 4));
  }
}
