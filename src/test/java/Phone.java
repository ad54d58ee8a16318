import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts the game in MicroEmulator without a window and plays it with the keys of the phone
 * described in emulator/device/device.xml.
 */
public class Phone {
  /**
   * Key codes of the emulated device; digit keys are pressed by their character.
   */
  static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, SOFT_LEFT = -1, SOFT_RIGHT = -4;
  /**
   * One engine frame in milliseconds; frame counts are turned into sleeps with it.
   */
  static final int FRAME = 125;
  /**
   * Colour of the menu marker, sampled to find the selected row.
   */
  static final int MARKER = 0xFF6000;

  static MIDlet midlet;
  static GameCanvas canvas;

  static void start(String... extra) throws Exception {
    // Three fixed arguments before the extras, two after, the MIDlet class last.
    String[] args = new String[6 + extra.length];
    args[0] = "--usesystemclassloader";
    args[1] = "--device";
    args[2] = "device/device.xml";
    System.arraycopy(extra, 0, args, 3, extra.length);
    args[3 + extra.length] = "--propertiesjad";
    args[4 + extra.length] = "emulator/PeteyAndJaydee.jad";
    args[args.length - 1] = "PeteyAndJaydee";
    org.microemu.app.Headless.main(args);
    // Polls up to 5 s, 100 times 50 ms; canvas stays null if the game never shows one.
    for (int i = 0; i < 100 && canvas == null; i++) {
      Thread.sleep(50);
      midlet = MIDletBridge.getCurrentMIDlet();
      canvas = midlet == null ? null : (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }
  }

  /** Starts the game and leaves the splash with a key press. */
  static void startToMainMenu(String... extra) throws Exception {
    start(extra);
    // The engine is created after the canvas, so it is polled for separately.
    for (int t = 0; t < 5000 && engine() == null; t += 25) {
      Thread.sleep(25);
    }
    // the splash takes a key once it has shown for 1.5 s
    for (int t = 0; t < 5000 && (Integer) get(engine(), GameEngine.class, "idleTimer") <= 1500; t += 25) {
      Thread.sleep(25);
    }
    press(FIRE, 4);
  }

  /** Presses and releases a key, then lets the engine run the given number of frames. */
  static void press(int keyCode, int frames) throws Exception {
    canvas.keyPressed(keyCode);
    // The release follows 5 ms later, well inside one 125 ms frame.
    Thread.sleep(5);
    canvas.keyReleased(keyCode);
    Thread.sleep(frames * FRAME);
  }

  static void press(int keyCode) throws Exception {
    press(keyCode, 3);
  }

  /** Holds a key down for the given number of frames. */
  static void hold(int keyCode, int frames) throws Exception {
    canvas.keyPressed(keyCode);
    // Five frames hold for 625 − 62 = 563 ms; two frames then pass after the release.
    Thread.sleep(frames * FRAME - FRAME / 2);
    canvas.keyReleased(keyCode);
    Thread.sleep(2 * FRAME);
  }

  /** Waits until the engine reaches the given state. */
  static boolean waitState(int state, int millis) throws Exception {
    for (int t = 0; t < millis && GameEngine.getState() != state; t += 25) {
      Thread.sleep(25);
    }
    return GameEngine.getState() == state;
  }

  /** Paints the current screen into an off-screen image through the canvas. */
  static Image screen() {
    // Painting is done on demand, so every check sees the current state; coordinates must lie in
    // 132 by 176.
    Image image = Image.createImage(132, 176);
    canvas.paint(image.getGraphics());
    return image;
  }

  static int pixel(int x, int y) {
    int[] rgb = new int[1];
    screen().getRGB(rgb, 0, 1, x, y, 1, 1);
    // Alpha is masked off so colours compare as 0xRRGGBB.
    return rgb[0] & 0xFFFFFF;
  }

  /** How many pixels of the given colour the screen shows in a rectangle. */
  static int count(int rgb, int x, int y, int width, int height) {
    int[] pixels = new int[width * height];
    screen().getRGB(pixels, 0, width, x, y, width, height);
    int found = 0;
    for (int i = 0; i < pixels.length; i++) {
      if ((pixels[i] & 0xFFFFFF) == rgb) {
        found++;
      }
    }
    return found;
  }

  /** The row of a menu whose marker starts at y 55, or -1 when no marker is seen. */
  static int markerRow() {
    return markerRow(55);
  }

  static int markerRow(int top) {
    for (int row = 0; row < 8; row++) {
      // Rows are 12 pixels apart, sampled at x 28 and 6 below their top: row 2 of a menu at 55 is
      // y 85.
      if (pixel(28, top + 6 + row * 12) == MARKER) {
        return row;
      }
    }
    return -1;
  }

  /** The main menu: its marker on the first row and its six entries beside it. */
  static boolean onMainMenu() {
    // The white pixel at y 120 tells the main menu from other menus with their marker on row 0.
    return markerRow() == 0 && pixel(45, 120) == 0xE0E0E0;
  }

  static Object get(Object target, Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    // The fields read are private, so access is forced.
    field.setAccessible(true);
    return field.get(target);
  }

  static GameEngine engine() throws Exception {
    return (GameEngine) get(null, PeteyAndJaydee.class, "engine");
  }

  /** All text of the text boxes on the screen, the marker's, and the level's popups. */
  static String texts() throws Exception {
    StringBuilder text = new StringBuilder();
    Element[] sprites = (Element[]) get(null, GameEngine.class, "activeSprites");
    for (int i = 0; i < sprites.length; i++) {
      addText(text, sprites[i]);
    }
    Object marker = get(engine(), GameEngine.class, "marker");
    // A marker without children adds nothing.
    if (marker != null && get(marker, Sprite.class, "children") != null) {
      for (Element[] row : (Element[][]) get(marker, Sprite.class, "children")) {
        for (Element child : row) {
          addText(text, child);
        }
      }
    }
    addText(text, (Element) get(null, GameScreen.class, "popup"));
    addText(text, (Element) get(null, GameScreen.class, "toast"));
    return text.toString();
  }

  /** Whether the screen's texts hold the given text, wherever the boxes wrap it. */
  static boolean shows(String text) throws Exception {
    // Whitespace is dropped on both sides, so wrapping and newlines never affect the match.
    return texts().replaceAll("\\s", "").contains(text.replaceAll("\\s", ""));
  }

  private static void addText(StringBuilder text, Element element) throws Exception {
    if (element instanceof TextBox) {
      for (String[] column : (String[][]) get(element, TextBox.class, "lines")) {
        for (String line : column) {
          if (line != null) {
            text.append(line).append('\n');
          }
        }
      }
    }
  }

  /** From the main menu, opens a level from the level list and closes its two intro texts. */
  static void playLevel(int level) throws Exception {
    press(FIRE, 4);
    for (int i = 1; i < level; i++) {
      press(DOWN, 2);
    }
    press(FIRE, 4);
    // Flag 2 is the level's intro; the two fire presses then close its texts.
    for (int t = 0; t < 5000 && GameScreen.getStateFlags() != 2; t += 25) {
      Thread.sleep(25);
    }
    press(FIRE, 2);
    press(FIRE, 2);
  }

  /** Unlocks the level in the score record, read first as the game does, then plays it. */
  static void playUnlockedLevel(int level) throws Exception {
    ScoreStore.getLastLevel();
    ScoreStore.setLastLevel(level - 1);
    playLevel(level);
  }

  /** The item being placed or edited. */
  static Actor selected() throws Exception {
    return (Actor) get(null, GameWorld.class, "selected");
  }

  /** Moves the item being placed to the given foot point with the arrow keys. */
  static void moveTo(int x, int y) throws Exception {
    Actor item = selected();
    // At most 100 steps; x is matched before y, and more than 12 away on that axis is held for
    // five frames.
    for (int steps = 0; steps < 100 && (item.getX() != x || item.getY() != y); steps++) {
      int dx = x - item.getX();
      int dy = y - item.getY();
      int key = dx < 0 ? LEFT : dx > 0 ? RIGHT : dy < 0 ? UP : DOWN;
      if (Math.abs(dx != 0 ? dx : dy) > 12) {
        hold(key, 5);
      }
      else {
        press(key, 2);
      }
    }
  }

  /**
   * Takes the inventory entry to the right of the current one by the given count, places it at
   * the foot point, extends it to the given number of planks, turns it with key 3 and closes its
   * menu with okay.
   */
  static void place(int entriesRight, int x, int y, int planks, int turns) throws Exception {
    for (int i = 0; i < entriesRight; i++) {
      press(RIGHT, 2);
    }
    press(FIRE, 2);
    moveTo(x, y);
    press(FIRE, 2);
    // The first plank comes with the item; each '9' adds one.
    for (int i = 1; i < planks; i++) {
      press('9', 2);
    }
    for (int i = 0; i < turns; i++) {
      press('3', 2);
    }
    // Moved again because resizing or turning can shift the foot point.
    moveTo(x, y);
    press(FIRE, 2);
  }

  /** From the rink, opens the inventory bar and presses START, the bar's last entry but one. */
  static void startRink(int entriesRight) throws Exception {
    // DOWN goes from the rink to the inventory bar.
    press(DOWN, 2);
    for (int i = 0; i < entriesRight; i++) {
      press(RIGHT, 2);
    }
    press(FIRE, 2);
  }
}
