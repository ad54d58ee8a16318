/*
 * Builds text boxes directly and reads their lines array to check wrapping at spaces and newlines
 * within the padded width, splitting of a word wider than the box, and scrolling that stops at the
 * top and once the remaining lines fit, with fire then reporting the box's link state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextBoxTest {
  /**
   * The small proportional font used here to measure the wrapped lines.
   */
  static Font font;

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  /**
   * Copies the first column of the lines array, cut to lineCount entries.
   */
  static String[] lines(TextBox box) throws Exception {
    String[] lines = new String[(Integer) Phone.get(box, TextBox.class, "lineCount")];
    System.arraycopy(((String[][]) Phone.get(box, TextBox.class, "lines"))[0], 0, lines, 0, lines.length);
    return lines;
  }

  @Test
  public void textWrapsAtSpacesWithinThePaddedWidthAndAtNewlines() throws Exception {
    String text = "Jaydee runs in the direction that he is facing.\nShelves guide him.";
    String[] lines = lines(new TextBox(text, 0, 0, 60, 40, Graphics.LEFT, 0, 0, 3, 8, true));
    StringBuilder joined = new StringBuilder();
    for (int i = 0; i < lines.length; i++) {
      // Each trimmed line must fit 60 - 6 pixels, the width less the padding on both sides.
      assertTrue(lines[i], font.stringWidth(lines[i].trim()) <= 60 - 6);
      // A newline is added back after each line ending in a period, so wrapped lines must keep
      // their spaces for the joined text to match.
      joined.append(lines[i]).append(lines[i].endsWith(".") ? "\n" : "");
    }
    assertEquals(text + "\n", joined.toString());
  }

  @Test
  public void aWordWiderThanTheBoxIsSplit() throws Exception {
    String[] lines = lines(new TextBox("abcdefghijklmnopqrstuvwxyz", 0, 0, 30, 40, Graphics.LEFT, 0, 0, 0, 8, true));
    assertTrue(lines.length > 1);
    StringBuilder joined = new StringBuilder();
    for (String line : lines) {
      assertTrue(line, font.stringWidth(line) <= 30);
      joined.append(line);
    }
    assertEquals("abcdefghijklmnopqrstuvwxyz", joined.toString());
  }

  @Test
  public void scrollingStopsAtTheTopAndOnceTheRestFits() throws Exception {
    TextBox box = new TextBox(PeteyAndJaydee.introText, 4, 43, 124, 90, 4, 0, 4736, -1, 8, true);
    int lineCount = lines(box).length;
    // 0x02 is up: at the top the offset stays 0.
    box.update(0x02, 0, 0);
    assertEquals(0, Phone.get(box, TextBox.class, "scrollOffset"));
    for (int i = 0; i < lineCount + 5; i++) {
      box.update(0x40, 0, 0);
    }
    int offset = (Integer) Phone.get(box, TextBox.class, "scrollOffset");
    // After more downs than there are lines, the lines from the offset fit within the height plus
    // 2, and one line more would not.
    assertTrue((lineCount - offset) * font.getHeight() < 90 + 2);
    assertTrue((lineCount - offset + 1) * font.getHeight() >= 90 + 2);
    // -1 means no state is reported until fire, which reports the link 4736.
    assertEquals(-1, box.getState());
    box.update(0x100, 0, 0);
    assertEquals(4736, box.getState());
  }
}
