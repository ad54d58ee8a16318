/*
 * Draws and drives the bar where the player steps through the level's placeable items followed by
 * three fixed actions, and activates one. Key bits 4 and 32 move the selection, bit 256 activates
 * it and bit 2 closes the bar; activating changes GameScreen's state flags, which GameWorld.update
 * reads to choose its branch. An item is placed only through screen.tryMatch, and its remaining
 * count drops on success. setItems must be called before paint, since paint reads the item arrays.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelSelector extends Element
{  
    private GameScreen screen;
    /**
     * The bar is 132 by 16 pixels with its top at y 160.
     */
    private int barX;
    private int barY;
    private int[] itemTypes;
    private int[] itemCounts;
    private int ready;
    private Image leftArrow;
    private Image rightArrow;
    private int itemCount = 0;
    private static Font font;
    private int lastIndex = 0;
    private int selected = 0;
    private boolean active = true;
    /**
     * Updates to wait before a held direction key repeats; both directions share it.
     */
    private int repeatDelay = 0;

    public LevelSelector(GameScreen gameScreen)
    {
        screen = gameScreen;
        leftArrow = PeteyAndJaydee.loadImage("/view_left.png");
        rightArrow = PeteyAndJaydee.loadImage("/view_right.png");
        barX = 0;
        barY = 160;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        repeatDelay = 1;
    }

    public void setItems(int[] types, int[] counts)
    {
        itemTypes = types;
        ready = 1;
        // The last three entries are the fixed actions, so itemCounts is indexed only for
        // selected < itemCount - 3.
        itemCount = itemTypes.length + 3;
        itemCounts = counts;
        lastIndex = 0;
        selected = 0;
    }

    public void update(int pressedKeys, int heldKeys, int elapsed)
    {
        if (active)
        {
            // Bit 2 closes the bar only when the world holds an actor above minCount.
            if ((pressedKeys & 2) != 0)
            {
                if (GameWorld.getCount() > GameWorld.getMinCount())
                {
                    active = false;
                }
            }
            else if (((pressedKeys | heldKeys) & 4) != 0 && selected > 0)
            {
                // A fresh press moves at once; while the key is only held, repeatDelay alternates
                // between 1 and 0, so the selection moves on every second update.
                if ((pressedKeys & 4) != 0)
                {
                    selected--;
                }
                else if (repeatDelay <= 0)
                {
                    selected--;
                    repeatDelay = 1;
                }
                else
                {
                    repeatDelay--;
                }
            }
            else if (((pressedKeys | heldKeys) & 32) != 0 && selected < itemCount - 1)
            {
                if ((pressedKeys & 32) != 0)
                {
                    selected++;
                }
                else if (repeatDelay <= 0)
                {
                    selected++;
                    repeatDelay = 1;
                }
                else
                {
                    repeatDelay--;
                }
            }
            else if ((pressedKeys & 256) != 0)
            {
                // The first fixed action works only when the world is larger than the screen in
                // some direction. It adds flag 64, keeping the others when 128 is set and
                // otherwise leaving 64 as the only flag.
                if (selected == itemCount - 3 && (GameWorld.getWorldWidth() > GameScreen.getScreenWidth() || GameWorld.getWorldHeight() > GameScreen.getScreenHeight()))
                {
                    if ((GameScreen.getStateFlags() & 128) != 0)
                    {
                        GameScreen.setStateFlags(GameScreen.getStateFlags() | 64);
                    }
                    else
                    {
                        GameScreen.setStateFlags(64);
                    }
                    active = false;
                }
                else if (selected == itemCount - 2)
                {
                    // Replaces all flags with 128 and then adds 64.
                    GameScreen.setStateFlags(128);
                    GameScreen.setStateFlags(GameScreen.getStateFlags() | 64);
                    active = false;
                }
                else if (selected == itemCount - 1)
                {
                    // The last fixed action leaves 256 as the only flag and keeps the bar active.
                    GameScreen.setStateFlags(256);
                }
                else if (selected < itemCount - 3 && itemCounts[selected] > 0)
                {
                    // An item is placed only if some remain; one is used per successful match.
                    if ((GameScreen.getStateFlags() & 128) != 0)
                    {
                        // In flag-128 mode the world is reset before the placement is tried.
                        screen.getWorld().resetAll();
                    }
                    if (screen.tryMatch(selected))
                    {
                        itemCounts[selected]--;
                        // After a successful match, 32 becomes the only flag, which selects
                        // GameWorld.update's browse and drag branch, and the bar gives up the
                        // keys.
                        GameScreen.setStateFlags(32);
                        active = false;
                    }
                }
            }
        }
    }

    public void paint(Graphics g)
    {
        g.setColor(0x2C79);
        g.fillRect(barX, barY, 132, 16);
        // Each arrow shows only when there is an entry further in its direction.
        if (selected > 0)
        {
            g.drawImage(leftArrow, barX + 4, barY + leftArrow.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if (selected < itemCount - 1)
        {
            g.drawImage(rightArrow, 132 - (rightArrow.getWidth() + 4), barY + leftArrow.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(font);
        // The label is grey while the bar is inactive, except for the second-to-last entry in
        // flag-128 mode, which keeps the red box and white text.
        if (!active && ((GameScreen.getStateFlags() & 128) == 0 || selected != itemCount - 2))
        {
            g.setColor(0x777777);
        }
        else
        {
            g.setColor(255, 0, 0);
            g.drawRect(barX + 12, barY + 2, 112 - rightArrow.getWidth(), 12);
            g.setColor(0xFFFFFF);
        }
        // In flag-128 mode the second-to-last entry reads STOP instead of its name.
        if ((GameScreen.getStateFlags() & 128) != 0 && selected == itemCount - 2)
        {
            g.drawString("STOP", 15, 163, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            String name = "";
            // Item entries use their type as the name index; the three fixed actions use names 13,
            // 14 and 15.
            if (selected < itemTypes.length)
            {
                name = PeteyAndJaydee.itemNames[itemTypes[selected]];
            }
            else if (selected == itemCount - 3)
            {
                name = PeteyAndJaydee.itemNames[13];
            }
            else if (selected == itemCount - 2)
            {
                name = PeteyAndJaydee.itemNames[14];
            }
            else if (selected == itemCount - 1)
            {
                name = PeteyAndJaydee.itemNames[15];
            }
            g.drawString(name, 15, 163, Graphics.TOP | Graphics.LEFT);
            if (selected < itemCount - 3)
            {
                // Counts above 9 are drawn as two separately placed digits, right-aligned.
                int tens = itemCounts[selected] / 10;
                // For a count of 12, a 1 is drawn ending at x 112 and a 2 ending at x 116.
                if (tens == 0)
                {
                    g.drawString(String.valueOf(itemCounts[selected]), 116, 163, Graphics.TOP | Graphics.RIGHT);
                }
                else
                {
                    g.drawString(String.valueOf(tens), 112, 163, Graphics.TOP | Graphics.RIGHT);
                    g.drawString(String.valueOf(itemCounts[selected] % 10), 116, 163, Graphics.TOP | Graphics.RIGHT);
                }
            }
        }
    }

    public int getBarY()
    {
        return barY;
    }

    public void setActive(boolean isActive)
    {
        active = isActive;
    }

    public boolean isActive()
    {
        return active;
    }

    public String getCurrentLabel()
    {
        // The fixed actions take the last three help texts in order; items take the text at their
        // type index.
        if (selected == itemCount - 3)
        {
            return PeteyAndJaydee.itemHelpTexts[PeteyAndJaydee.itemHelpTexts.length - 3];
        }
        else if (selected == itemCount - 2)
        {
            return PeteyAndJaydee.itemHelpTexts[PeteyAndJaydee.itemHelpTexts.length - 2];
        }
        else if (selected == itemCount - 1)
        {
            return PeteyAndJaydee.itemHelpTexts[PeteyAndJaydee.itemHelpTexts.length - 1];
        }
        return PeteyAndJaydee.itemHelpTexts[itemTypes[selected]];
    }

    public String getLabel(Actor object)
    {
        return PeteyAndJaydee.itemHelpTexts[object.getType()];
    }

    public void addItem(int index)
    {
        // index is a position in the item list, not an item type.
        itemCounts[index]++;
    }
}
