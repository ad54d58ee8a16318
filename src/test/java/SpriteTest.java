/*
 * Drives menu-marker sprites directly with key bit masks and checks the row frame and the reported
 * state: fire adds the row to a base, left gives a link or a row below the base, and paging past
 * the rows gives a page trigger.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
  /**
   * Key bit masks taken by update, unlike the key codes in Phone.
   */
  static final int UP = 0x02, DOWN = 0x40, LEFT = 0x04, RIGHT = 0x20, FIRE = 0x100, SOFT_LEFT = 0x20000000;

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  static int frame(Sprite marker) throws Exception {
    return (Integer) Phone.get(marker, Sprite.class, "currentFrame");
  }

  @Test
  public void theMarkerStaysWithinItsRowsAndFireReportsTheRow() throws Exception {
    // The marker starts at row 0, so up stays there and three downs stop at row 2, the last of
    // three.
    Sprite marker = new Sprite("/menu_marker.png", 23, 55, 12, 0, 3, 3, 4096, 4736, -1, 0, 0, 0, -1, null, 0, -1);
    marker.update(UP, 0, 0);
    assertEquals(0, frame(marker));
    marker.update(DOWN, 0, 0);
    marker.update(DOWN, 0, 0);
    marker.update(DOWN, 0, 0);
    assertEquals(2, frame(marker));
    assertEquals(0, marker.getState());
    marker.update(FIRE, 0, 0);
    // 4098 is the base 4096 plus row 2; left then reports the link 4736.
    assertEquals(4098, marker.getState());
    marker.update(LEFT, 0, 0);
    assertEquals(4736, marker.getState());
  }

  @Test
  public void withoutALinkLeftReportsTheRowBelowTheBase() throws Exception {
    Sprite marker = new Sprite("/menu_marker.png", 23, 55, 12, 0, 3, 3, 8448, -1, -1, 2, 0, 0, -1, null, 0, -1);
    marker.update(SOFT_LEFT, 0, 0);
    // With no link, soft left gives 8448 - 2 and right 8448 + 2.
    assertEquals(8446, marker.getState());
    marker.update(RIGHT, 0, 0);
    assertEquals(8450, marker.getState());
  }

  @Test
  public void pastTheVisibleRowsTheMarkerReportsItsPageTriggers() throws Exception {
    Sprite marker = new Sprite("/menu_marker.png", 23, 43, 12, 0, 8, 1, 4352, 4736, -1, 0, 0, 0, -1, null, 4602, 10);
    marker.update(FIRE, 0, 0);
    assertEquals(4352, marker.getState());
    for (int i = 0; i < 7; i++) {
      marker.update(DOWN, 0, 0);
    }
    marker.update(FIRE, 0, 0);
    assertEquals(4352, marker.getState());
    marker.update(DOWN, 0, 0);
    // Down past the last of the eight rows reports 4602 instead of moving.
    assertEquals(4602, marker.getState());
  }
}
