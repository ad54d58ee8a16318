/*
 * Opens level 1's in-game menu with the right soft key and closes it with fire on its first row,
 * then opens it with the left soft key to turn tutor and sound off and leaves for the main menu
 * from its fourth row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest {
  @Test
  public void theSoftKeyMenuContinuesTogglesTutorAndSoundAndExitsToTheMainMenu() throws Exception {
    Phone.startToMainMenu();
    Phone.playLevel(1);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(0, Phone.markerRow());
    Phone.press(Phone.FIRE);
    // -1 means no marker is drawn, so the menu has closed.
    assertEquals(-1, Phone.markerRow());
    assertEquals(0x20, GameScreen.getStateFlags());

    Phone.press(Phone.SOFT_LEFT);
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.FIRE);
    assertFalse(SettingsStore.isTutorEnabled());
    assertEquals(1, Phone.markerRow());
    // 0xD04040 is the indicator's off colour.
    assertEquals(0xD04040, Phone.pixel(80, 72));
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.FIRE);
    assertFalse(SettingsStore.isSoundEnabled());
    assertEquals(0xD04040, Phone.pixel(80, 84));
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.FIRE, 4);
    assertTrue(Phone.onMainMenu());
  }
}
