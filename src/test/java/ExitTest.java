/*
 * Moves the main-menu marker down five rows to the exit entry and presses fire, then checks the
 * emulator's current MIDlet changed and the engine's gameThread field is null.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  @Test
  public void exitDestroysTheMidletAndStopsTheEngine() throws Exception {
    Phone.startToMainMenu();
    for (int i = 0; i < 5; i++) {
      Phone.press(Phone.DOWN, 2);
    }
    Phone.press(Phone.FIRE, 4);
    assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    assertNull(Phone.get(Phone.engine(), GameEngine.class, "gameThread"));
  }
}
