/*
 * Plays level 1's rink: places a shelf, turns it with keys 1 and 3, rotates and resizes it through
 * its item menu, scrolls the view in the mode toggled by key 0, starts and stops Jaydee, and
 * deletes the shelf back to the bar.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RinkTest {
  @Test
  public void aShelfIsTurnedAndExtendedThenTheViewScrollsAndStartStopAndResetWork() throws Exception {
    Phone.startToMainMenu();
    Phone.playLevel(1);
    Phone.press(Phone.FIRE, 2);
    Phone.hold(Phone.LEFT, 5);
    Phone.press(Phone.FIRE, 2);
    Actor shelf = Phone.selected();
    Phone.press('1', 2);
    // One press of key 1 gives frame 7, and two of key 3 then give frame 1.
    assertEquals(7, shelf.getFrame());
    Phone.press('3', 2);
    Phone.press('3', 2);
    assertEquals(1, shelf.getFrame());
    // the menu from the bottom: okay, move, rotate, resize, help, delete
    Phone.press(Phone.UP, 2);
    Phone.press(Phone.UP, 2);
    Phone.press(Phone.FIRE, 2);
    assertEquals(0, shelf.getFrame());
    Phone.press('9', 2);
    Phone.press(Phone.UP, 2);
    Phone.press(Phone.FIRE, 2);
    // The shelf is built of one sprite per plank, so three here.
    assertEquals(3, shelf.getSpriteCount());
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.FIRE, 2);
    assertNull(Phone.selected());

    Phone.press(Phone.DOWN, 2);
    Phone.press('0', 2);
    // 0x40 is the view-scrolling mode, where left and right move the view.
    assertEquals(0x40, GameScreen.getStateFlags());
    Phone.hold(Phone.LEFT, 6);
    // Holding left stops at scroll 0, the left edge of the world.
    assertEquals(0, GameWorld.getScrollX());
    Phone.hold(Phone.RIGHT, 4);
    assertTrue(GameWorld.getScrollX() > 0);
    Phone.press('0', 2);
    assertEquals(0x20, GameScreen.getStateFlags());

    Phone.press(Phone.RIGHT, 2);
    Phone.press(Phone.RIGHT, 2);
    Phone.press(Phone.FIRE, 8);
    // 0xC0 means running; Jaydee falls below his start y of 70, and stopping puts him back there.
    assertEquals(0xC0, GameScreen.getStateFlags());
    Actor jaydee = GameWorld.getObject(1);
    assertTrue(jaydee.getY() > 70);
    Phone.press(Phone.FIRE, 2);
    assertEquals(0x20, GameScreen.getStateFlags());
    assertEquals(70, jaydee.getY());

    Phone.press(Phone.RIGHT, 2);
    Phone.press(Phone.FIRE, 2);
    // The shelf is gone from the world and back in the bar's first entry.
    assertEquals(3, GameWorld.getCount());
    assertEquals(1, ItemMenuTest.inventory(0));
  }
}
