/*
 * Places Jaydee from level 2's inventory, nudges him one unit right, then works his item menu:
 * flip, help, delete back to the bar, and a placement that okay refuses until move shifts him up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemMenuTest {
  /**
   * Reads how many of an inventory entry are left, from the itemCounts array of the bar held by
   * the level screen, through private fields.
   */
  static int inventory(int entry) throws Exception {
    LevelSelector bar = (LevelSelector) Phone.get(Phone.get(null, GameEngine.class, "level"), GameScreen.class, "menu");
    return ((int[]) Phone.get(bar, LevelSelector.class, "itemCounts"))[entry];
  }

  @Test
  public void jaydeeIsPlacedMovedFlippedExplainedAndDeletedBackToTheBar() throws Exception {
    Phone.startToMainMenu();
    Phone.playUnlockedLevel(2);
    Phone.press(Phone.FIRE, 2);
    Actor jaydee = Phone.selected();
    assertEquals(0, inventory(0));
    int x = jaydee.getX();
    Phone.press(Phone.RIGHT, 2);
    assertEquals(x + 1, jaydee.getX());
    Phone.press(Phone.FIRE, 2);
    // Once placed, Jaydee is the world's object at index 3.
    assertSame(jaydee, GameWorld.getObject(3));

    // the menu from the bottom: okay, move, flip, help, delete
    Phone.press(Phone.UP, 2);
    Phone.press(Phone.UP, 2);
    Phone.press(Phone.FIRE, 2);
    assertEquals(4, jaydee.getMainSprite().getOrientation());
    Phone.press('7', 2);
    // Key 7 flips as the menu's flip entry does, taking orientation 4 back to 0.
    assertEquals(0, jaydee.getMainSprite().getOrientation());
    Phone.press(Phone.UP, 2);
    Phone.press(Phone.FIRE, 2);
    assertTrue(Phone.shows(PeteyAndJaydee.itemHelpTexts[0]));
    Phone.press(Phone.FIRE, 2);
    assertEquals(0x20, GameScreen.getStateFlags());
    Phone.press(Phone.UP, 2);
    Phone.press(Phone.FIRE, 2);
    // Deleting leaves three world objects and returns Jaydee to the bar, raising its count from 0
    // to 1.
    assertEquals(3, GameWorld.getCount());
    assertEquals(1, inventory(0));

    // placed again over the shelf, where okay refuses; moved clear by the menu's move entry
    Phone.press(Phone.FIRE, 2);
    Phone.press(Phone.FIRE, 2);
    jaydee = Phone.selected();
    Phone.press(Phone.FIRE, 2);
    // Jaydee stays selected because okay refused the placement.
    assertSame(jaydee, Phone.selected());
    Phone.press(Phone.UP, 2);
    Phone.press(Phone.FIRE, 2);
    int y = jaydee.getY();
    Phone.hold(Phone.UP, 10);
    assertTrue(jaydee.getY() < y);
    Phone.press(Phone.FIRE, 2);
    Phone.press(Phone.FIRE, 2);
    // Once moved clear, okay places him: nothing is selected and the world holds four objects.
    assertNull(Phone.selected());
    assertEquals(4, GameWorld.getCount());
  }
}
