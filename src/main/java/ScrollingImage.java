/*
 * Draws an image that moves with the world: each update shifts its screen position by how much
 * GameWorld's scroll changed since the last update, so scrolling right by 10 moves it 10 pixels
 * left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollingImage extends Element
{
    private Image image;
    private int offsetX;
    private int offsetY;
    private int initialX;
    private int initialY;
    private int lastScrollX = 0;
    private int lastScrollY = 0;

    // Constructor
    public ScrollingImage(String resourcePath, int x, int y)
    {
        image = PeteyAndJaydee.loadImage(resourcePath);
        offsetX = x;
        offsetY = y;
        initialX = x;
        initialY = y;
        // The scroll at construction is the baseline, so the given position counts as a screen
        // position at that scroll and only later changes move the image.
        lastScrollX = GameWorld.getScrollX();
        lastScrollY = GameWorld.getScrollY();
    }

    public void update(int pressedKeys, int heldKeys, int elapsed)
    {
        if (GameWorld.getScrollX() != lastScrollX || GameWorld.getScrollY() != lastScrollY)
        {
            offsetX = offsetX - (GameWorld.getScrollX() - lastScrollX);
            offsetY = offsetY - (GameWorld.getScrollY() - lastScrollY);
            lastScrollX = GameWorld.getScrollX();
            lastScrollY = GameWorld.getScrollY();
        }
    }

    public void paint(Graphics g)
    {
        g.drawImage(image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
    }
}
