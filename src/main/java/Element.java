import javax.microedition.lcdui.Graphics;

// Base class for elements that react to keys and can be painted.
public abstract class Element {

  public void update(int pressedKeys, int heldKeys, int elapsed) {
  }

  public void paint(Graphics g) {
  }
  
  public int getState() {
    return -1;
  }
}
