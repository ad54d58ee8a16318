/*
 * Opens each main menu entry from one shared start and checks what its screen shows, including
 * help scrolling and the about text; each test must leave the game on the main menu, since the
 * next one starts from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.startToMainMenu();
  }

  /**
   * Presses down once per row and then fire; the assertions catch a screen that did not change.
   */
  static void open(int row) throws Exception {
    assertTrue(Phone.onMainMenu());
    for (int i = 0; i < row; i++) {
      Phone.press(Phone.DOWN, 2);
    }
    Phone.press(Phone.FIRE, 4);
    assertFalse(Phone.onMainMenu());
  }

  /**
   * Presses the given back key and allows four frames for the main menu to return.
   */
  static void back(int key) throws Exception {
    Phone.press(key, 4);
    assertTrue(Phone.onMainMenu());
  }

  @Test
  public void eachEntryOpensItsScreenAndBackOrLeftReturns() throws Exception {
    open(0);
    // Open levels are drawn light grey and locked ones darker, read at the rows of levels 1 and 2.
    assertEquals("level 1 open", 0xE0E0E0, Phone.pixel(50, 49));
    assertEquals("level 2 locked", 0x808080, Phone.pixel(50, 61));
    back(Phone.SOFT_LEFT);
    open(1);
    assertEquals("back", 0xE0E0E0, Phone.pixel(45, 60));
    assertEquals("tutor on", 0x40D040, Phone.pixel(80, 72));
    back(Phone.LEFT);
    open(2);
    assertTrue(Phone.shows("Level 8:"));
    back(Phone.LEFT);
    open(3);
    assertTrue(Phone.shows(PeteyAndJaydee.introText));
    back(Phone.SOFT_LEFT);
    open(4);
    assertTrue(Phone.shows(PeteyAndJaydee.gameTitle));
    back(Phone.LEFT);
  }

  @Test
  public void helpScrollsDownAndUp() throws Exception {
    open(3);
    // The help text box is the second active sprite; here each down press raises its scrollOffset
    // by one.
    TextBox help = (TextBox) ((Element[]) Phone.get(null, GameEngine.class, "activeSprites"))[1];
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.DOWN, 2);
    assertEquals(2, Phone.get(help, TextBox.class, "scrollOffset"));
    Phone.press(Phone.UP, 2);
    assertEquals(1, Phone.get(help, TextBox.class, "scrollOffset"));
    back(Phone.SOFT_LEFT);
  }

  @Test
  public void aboutShowsTheTitleTheSuiteVersionAndTheCredits() throws Exception {
    open(4);
    assertTrue(Phone.shows(PeteyAndJaydee.gameTitle + "\nVersion: 1.0.0"));
    assertTrue(Phone.shows(PeteyAndJaydee.copyrightText));
    back(Phone.SOFT_LEFT);
  }
}
