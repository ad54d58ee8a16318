import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
  @Test
  public void splashThenMainMenuWhereUpAndDownMoveTheMarker() throws Exception {
    Phone.start();
    // building the music players before the splash can take seconds in a fresh JVM
    assertTrue(Phone.waitState(-2, 20000));
    assertEquals("splash", 0xF0C030, Phone.pixel(66, 88));
    // With no key the splash times out; 3.5 s passes before the menu is read.
    Thread.sleep(3500);
    assertEquals(0, Phone.markerRow());
    Phone.press(Phone.DOWN);
    assertEquals(1, Phone.markerRow());
    Phone.press(Phone.UP);
    assertEquals(0, Phone.markerRow());
  }
}
