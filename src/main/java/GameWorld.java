/*
 * Holds the actors of one level in a fixed array of 40, runs their per-frame update and paint, and
 * keeps the shared scroll offset that turns world coordinates into screen coordinates. Most state
 * is static, so other classes read and steer it through static methods, and a second instance
 * overwrites the first one's arrays and level. update branches on GameScreen state flags: flag 32
 * lets the player browse, pick up, drag and drop actors, while other flags make the view follow
 * the queued, pending or target actor. Removals are first recorded in a second array and then
 * applied by compactRemoved, which keeps live actors packed in slots 0 to count-1. setScreen must
 * be called before update or paint, since both use screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameWorld extends Element
{
    /**
     * The actor being placed or moved; it is updated and painted after the others and may not be
     * in objects yet, because spawnObject creates it outside the array.
     */
    private static Actor selected = null;
    private ItemMenu selectorCursor;
    /**
     * Created once when flag 1024 appears in flag-128 mode; it is also added to objects and is
     * painted again above everything.
     */
    private Actor overlay = null;
    /**
     * Followed by scrollTo in flag-4 mode and made the target again by resetAll.
     */
    private static Actor pending = null;
    /**
     * Centered instantly on every update in flag-2 mode.
     */
    private static Actor queued = null;
    /**
     * Followed in flag-128 mode and checked on each update for leaving the world.
     */
    private static Actor target = null;
    /**
     * Cleared by any of key bits 4, 32, 2 or 64 in flag-128 mode; only resetAll sets it again.
     */
    private boolean autoScroll = true;
    /**
     * Level number from 1 to 8; the per-level tables are indexed with level - 1.
     */
    private static int level;
    private GameScreen screen;
    /**
     * Live actors sit in slots 0 to count-1, and slots from count up are null.
     */
    private static Actor[] objects;
    /**
     * Actors waiting to be cut out of objects by compactRemoved.
     */
    private static Actor[] removedObjects;
    private static int count;
    private static int removedCount;
    /**
     * Actors below this index are skipped by browsing and kept by removeTrailing.
     */
    private static int minCount;
    /**
     * Browse position in objects, or -1 when nothing is browsed.
     */
    private int selectedIndex;
    private boolean dragging = false;
    private Image[] arrowImages = new Image[4];
    private static int scrollX = 0;
    private static int scrollY = 0;
    private Image background = null;
    /**
     * Level size in 16-pixel tiles, indexed by level - 1; level 5 gives 10 columns and 10 rows, a
     * 160 by 160 world.
     */
    private static final int[] columnsPerLevel = new int[] { 9, 9, 9, 9, 10, 11, 12, 9 };
    private static final int[] rowsPerLevel = new int[] { 11, 11, 10, 11, 10, 11, 10, 12 };
    private static int tileWidth = 16;
    private static int tileHeight = 16;

    // Constructor
    public GameWorld(int level)
    {
        selectorCursor = new ItemMenu(this);
        // level is static, so building a world changes the size that every static method reports.
        this.level = level;
        objects = new Actor[40];
        removedObjects = new Actor[40];
        selectedIndex = -1;
        count = 0;
        removedCount = 0;
        minCount = 0;
        arrowImages[0] = PeteyAndJaydee.loadImage("/view_up.png");
        arrowImages[1] = PeteyAndJaydee.loadImage("/view_down.png");
        arrowImages[2] = PeteyAndJaydee.loadImage("/view_left.png");
        arrowImages[3] = PeteyAndJaydee.loadImage("/view_right.png");
        background = PeteyAndJaydee.loadImage("/bg_loop.png");
    }

    public void update(int pressedKeys, int heldKeys, int elapsed)
    {
        // Set when this update's bit-256 press dropped the dragged actor, so the same press cannot
        // also pick an actor in the browse step below.
        boolean consumed = false;          
        if ((GameScreen.getStateFlags() & 32) != 0)
        {
            if ((pressedKeys & 256) != 0 && dragging)
            {
                // A visible actor is hidden and added to the world when dropped; a hidden one is
                // only deactivated. saveAnchor then records where it was left.
                if (selected.isVisible())
                {
                    selected.setActive(false);
                    selected.setVisible(false);
                    addObject(selected);
                }
                else
                {
                    selected.setActive(false);
                }
                dragging = false;
                selected.saveAnchor();
                consumed = true;
            }
            
            // After a drop the actor is inactive, so this cannot restart dragging on the same
            // press.
            if ((pressedKeys & 256) != 0 && selected != null && selected.isActive())
            {
                dragging = true;
            }
            
            // Browsing runs only with the menu closed, nothing dragged and at least one actor
            // above minCount.
            if (!screen.getMenu().isActive() && !dragging && count > minCount && !consumed)
            {
                if (selected != null)
                {
                    // While an actor is selected, the cursor menu takes all keys.
                    if (selectorCursor != null)
                    {
                        selectorCursor.handleKeys(pressedKeys, heldKeys);
                    }
                }
                else if ((pressedKeys & 4) != 0)
                {
                    // Wraps around the browsable range; with minCount 2 and count 5, moving back
                    // from 2 gives 4.
                    selectedIndex = selectedIndex - 1 < minCount ? count - 1 : selectedIndex - 1;
                    centerOn(objects[selectedIndex], false);
                }
                else if ((pressedKeys & 32) != 0)
                {
                    // With minCount 2 and count 5, moving on from 4 wraps to 2.
                    selectedIndex = selectedIndex + 1 >= count ? minCount : selectedIndex + 1;
                    centerOn(objects[selectedIndex], false);
                }
                else if ((pressedKeys & 64) != 0)
                {
                    screen.getMenu().setActive(true);
                }
                else if ((pressedKeys & 256) != 0 && selectedIndex >= 0)
                {
                    selected = objects[selectedIndex];
                    if (selected != null)
                    {
                        selectorCursor.setTarget(selected);
                        centerOn(selected, false);
                    }
                }
            }
            
            // Applies any removals still recorded before count is tested below.
            compactRemoved();
            
            // No browsable actors are left, so the menu is reopened.
            if (count == minCount && !dragging)
            {
                screen.getMenu().setActive(true);
            }
            else if (selected == null && !screen.getMenu().isActive() && selectedIndex >= 0)
            {
                centerOn(objects[selectedIndex], false);
            }
        }
        else if ((GameScreen.getStateFlags() & 2) != 0)
        {
            if (queued != null)
            {
                centerOn(queued, true);
            }
        }
        else if ((GameScreen.getStateFlags() & 4) != 0)
        {
            if (pending != null)
            {
                scrollTo(pending);
            }
        }
        else if ((GameScreen.getStateFlags() & 128) != 0)
        {
            // Any of these key bits hands the view to the player until resetAll turns following
            // back on.
            if ((pressedKeys & 4) != 0 || (pressedKeys & 32) != 0 || (pressedKeys & 2) != 0 || (pressedKeys & 64) != 0)
            {
                autoScroll = false;
            }
            
            if ((GameScreen.getStateFlags() & 1024) == 0 && autoScroll)
            {
                scrollTo(target);
            }
            else if ((GameScreen.getStateFlags() & 1024) != 0 && overlay == null)
            {
                // The overlay null check makes this run only once; the new actor also joins
                // objects.
                overlay = new Actor(12, -1, -1, false, false, 0, 0, 1, false);
                addObject(overlay);
                selected = null;
            }
        }
        
        // selected is updated first, and the loop below skips it, so an actor that is both
        // selected and in objects is not updated twice.
        if (selected != null)
        {
            selected.update(pressedKeys, heldKeys, elapsed);
        }
        
        int i = 0;
        while (i < count)
        {
            if (!objects[i].equals(selected))
            {
                objects[i].update(pressedKeys, heldKeys, elapsed);
            }
            i++;
        }
        // On each update where the target is off the world to the left, right or bottom and none
        // of flags 512, 1024 or 2048 is set, its timer is started with 16.
        if (target != null && (target.getLeft() + target.getWidth() < 0 || target.getLeft() > getWorldWidth() || target.getTop() > getWorldHeight()) && (GameScreen.getStateFlags() & 512) == 0 && (GameScreen.getStateFlags() & 1024) == 0 && (GameScreen.getStateFlags() & 2048) == 0)
        {
            target.startTimer(16);
        }
    }

    public void paint(Graphics g)
    {
        if (background != null)
        {
            int i = 0;
            // Level 1 draws 9 columns of 11 / 3 + 1 = 4 tiles, each column 16 pixels to the right
            // of the last.
            while (i < columnsPerLevel[level - 1])
            {
                int j = 1;
                // Draws rows/3 + 1 background tiles per column starting at j = 1, with each
                // tile's bottom edge at j times its height.
                while (j <= rowsPerLevel[level - 1] / 3 + 1)
                {
                    g.drawImage(background, i * tileWidth - scrollX, j * background.getHeight() - scrollY, Graphics.LEFT | Graphics.BOTTOM);
                    j++;
                }
                i++;
            }
        }
        
        // Drawn in array order so later actors cover earlier ones; selected is held back and drawn
        // last, on top.
        int i = 0;
        while (i < count)
        {
            if (!objects[i].equals(selected))
            {
                objects[i].paint(g);
            }
            i++;
        }
        if (selected != null)
        {
            selected.paint(g);
        }
        if (overlay != null)
        {
            overlay.paint(g);
        }
        // The cursor shows only while the selected actor is inactive.
        if (selected != null && !selected.isActive())
        {
            selectorCursor.paint(g);
        }
        // The selection frame marks the selected actor if there is one, otherwise the browsed one.
        if (!screen.getMenu().isActive() && ((GameScreen.getStateFlags() & 32) != 0 || (GameScreen.getStateFlags() & 8) != 0))
        {
            if (selected != null)
            {
                drawSelection(g, selected);
            }
            else if (count > minCount && selectedIndex >= 0)
            {
                drawSelection(g, objects[selectedIndex]);
            }
        }
    }

    public void addObject(Actor object)
    {
        // When all 40 slots are used, the new actor is ignored without notice.
        if (count < 40)
        {
            // In flag-32 mode the newly added actor becomes the browsed one.
            if ((GameScreen.getStateFlags() & 32) != 0)
            {
                selectedIndex = count;
            }
            objects[count++] = object;
        }
    }

    public static Actor getObject(int index)
    {
        return index >= 0 && index < count ? objects[index] : null;
    }

    public void removeObject(Actor object, boolean returnToMenu)
    {
        // The actor is only recorded here; the compactRemoved call at the end takes it out of
        // objects.
        removedObjects[removedCount++] = object;
        // The browse index steps back one but not below minCount; with count 5, minCount 2 and
        // index 3 it becomes 2. If this removal leaves nothing above minCount, browsing is cleared
        // to -1.
        if (count - 1 > minCount)
        {
            selectedIndex = selectedIndex - 1 < minCount ? minCount : selectedIndex - 1;
        }
        else
        {
            selectedIndex = -1;
        }
        // At most one of pending and queued is cleared, pending first; target is checked
        // separately.
        if (object.equals(pending))
        {
            pending = null;
        }
        else if (object.equals(queued))
        {
            queued = null;
        }
        if (object.equals(target))
        {
            target = null;
        }
        if (returnToMenu)
        {
            screen.removeMatch(object.getType());
        }
        // The menu is reopened after every removal.
        screen.getMenu().setActive(true);
        compactRemoved();
    }

    /**
     * For each recorded removal, finds the actor by identity, shifts the later actors down one
     * slot and nulls the freed last slot, so order is kept and slots from count up stay null.
     * Example: [A, B, C] with B recorded becomes [A, C, null] with count 2. A recorded actor that
     * is not found is simply dropped from the record.
     */
    private void compactRemoved()
    {
        int k = 0;
        while (k < removedCount)
        {
            int j;
            int i = 0;
            while (i < count && objects[i] != removedObjects[k])
            {
                i++;
            }
            
            if (i < count)
            {
                for (j = i; j < count - 1; j++)
                {
                    objects[j] = objects[j + 1];
                }
                objects[--count] = null;
            }
            removedObjects[k] = null;
            k++;
        }
        
        removedCount = 0;
    }

    /**
     * Queues every object for removal, compacts, then drops all references, including screen; the
     * world cannot be used again until setScreen is called.
     */
    public synchronized void clear()
    {
        int i = 0;
        while (i < count)
        {
            // Each actor is disposed before it is recorded for removal.
            if (objects[i] != null)
                objects[i].dispose();
            removedObjects[removedCount++] = objects[i];
            i++;
        }
        compactRemoved();
        selectedIndex = -1;
        if (selected != null)
        {
            selected = null;
        }
        if (pending != null)
        {
            pending = null;
        }
        if (queued != null)
        {
            queued = null;
        }
        if (overlay != null)
        {
            overlay = null;
        }
        if (background != null)
        {
            background = null;
        }
        screen = null;
    }

    public boolean canPlace(Actor object)
    {
        boolean blocked = false;
        
        int i = 0;
        // Scans the full capacity rather than count, skipping null slots and the object itself;
        // placement is refused only when another actor both overlaps it and passes checkCollision.
        while (i < objects.length)
        {
            if (objects[i] != null && !objects[i].equals(object) && object.overlaps(objects[i]) && object.checkCollision(objects[i]))
            {
                return false;
            }
            i++;
        }
        
        return true;
    }

    public void setScreen(GameScreen screen)
    {
        this.screen = screen;
    }

    public boolean spawnObject(int type)
    {
        // The new actor is not put into objects here; the drop in update adds it if it is visible.
        // The method returns true in every case.
        selected = new Actor(type, -1, -1, true, true, 0, 0, 1, false);
        selectorCursor.setTarget(selected);
        return true;
    }

    public void setSelected(Actor object)
    {
        selected = object;
    }

    public static void setCurrent(Actor actor)
    {
        // Makes the actor both the one followed in flag-4 mode and the target.
        pending = actor;
        target = actor;
    }

    public static void setQueued(Actor object)
    {
        queued = object;
    }

    public static void setTarget(Actor object)
    {
        // null is ignored, so target cannot be cleared here; removeObject and selectByIndex can
        // clear it.
        if (object != null)
        {
            target = object;
        }
    }

    public static Actor getTarget()
    {
        return target;
    }

    public static void selectByIndex(int index)
    {
        // An out-of-range index clears both pending and target.
        pending = index >= 0 && index < count ? objects[index] : null;
        target = pending;
    }

    public static void queueByIndex(int index)
    {
        queued = index >= 0 && index < count ? objects[index] : null;
    }

    public void setDragging(boolean drag)
    {
        dragging = drag;
    }

    public void resetAll()
    {
        // Resets every actor, turns auto-follow back on, and makes pending the target again before
        // scrolling to it.
        int i = 0;
        while (i < count)
        {
            objects[i].reset();
            i++;
        }
        autoScroll = true;
        target = pending;
        scrollTo(pending);
    }

    public void removeTrailing()
    {
        // Works from the end down to minCount; each removeObject compacts at once, so the actor
        // removed is the current last one and lower indices stay valid.
        int i = count - 1;
        while (i >= minCount)
        {
            removeObject(objects[i], true);
            i--;
        }
        resetAll();
        GameScreen.resetTimeLimit();
    }

    public static Actor[] getObjects()
    {
        // Returns the live array itself; only slots below getCount hold actors.
        return objects;
    }

    public static int getCount()
    {
        return count;
    }

    public static int getMinCount()
    {
        return minCount;
    }

    public void setMinCount(int n)
    {
        minCount = n;
    }

    private void drawSelection(Graphics g, Actor object)
    {
        int height = object.getHeight();
        int width = object.getWidth();
        // The frame sits one pixel outside the actor's bounds, in screen coordinates.
        int x = object.getLeft() - 1 - scrollX;
        int y = object.getTop() - 1 - scrollY;
        if (object.isActive())
        {
            // Each arrow rests on the outer side of its edge.
            g.drawImage(arrowImages[0], x + width / 2, y - 2, Graphics.HCENTER | Graphics.BOTTOM);
            g.drawImage(arrowImages[2], x - 2, y + height / 2, Graphics.RIGHT | Graphics.VCENTER);
            g.drawImage(arrowImages[1], x + width / 2, y + height + 2, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(arrowImages[3], x + width + 2, y + height / 2, Graphics.LEFT | Graphics.VCENTER);
        }
        
        g.setStrokeStyle(Graphics.SOLID);
        // A blocked position is crossed out in red with two doubled diagonals; otherwise the frame
        // is green.
        if (!canPlace(object))
        {
            g.setColor(250, 0, 0);
            g.drawLine(x, y, x + width, y + height);
            g.drawLine(x, y + 1, x + width, y + height + 1);
            g.drawLine(x, y + height, x + width, y);
            g.drawLine(x, y + height + 1, x + width, y + 1);
        }
        else
        {
            g.setColor(0, 230, 0);
        }
        // Two nested rectangles give a frame two pixels thick in the colour chosen above.
        g.drawRect(x, y, width, height);
        g.drawRect(x - 1, y - 1, width + 2, height + 2);
    }

    public static void centerOn(Actor object, boolean instant)
    {
        if (object != null)
        {
            int targetScrollX = scrollX;
            int targetScrollY = scrollY;
            int worldWidth = getWorldWidth();
            int worldHeight = getWorldHeight();
            int screenWidth = GameScreen.getScreenWidth();
            int screenHeight = GameScreen.getScreenHeight();
            int objectWidth = object.getWidth();
            int objectHeight = object.getHeight();
            // Instant mode puts the actor's centre at the screen centre.
            if (instant)
            {
                targetScrollX = object.getLeft() + objectWidth / 2 - screenWidth / 2;
                targetScrollY = object.getTop() + objectHeight / 2 - screenHeight / 2;
                if (targetScrollX < 0)
                {
                    targetScrollX = 0;
                }
                else if (targetScrollX + screenWidth > worldWidth)
                {
                    targetScrollX = worldWidth - screenWidth;
                }
                if (targetScrollY < 0)
                {
                    targetScrollY = 0;
                }
                else if (targetScrollY + screenHeight > worldHeight)
                {
                    targetScrollY = worldHeight - screenHeight;
                }
            }
            else
            {
                // Otherwise the view moves only as far as needed to bring the actor fully on
                // screen. Example with a 128-pixel screen at scrollX 0 and an actor at left 150,
                // width 16: 166 > 128, so scrollX becomes 38, and on level 1, 144 wide, the clamp
                // below lowers it to 16.
                int objectLeft = object.getLeft();
                int objectTop = object.getTop();
                if (objectLeft < targetScrollX)
                {
                    targetScrollX = objectLeft;
                }
                else if (objectLeft + objectWidth > targetScrollX + screenWidth)
                {
                    targetScrollX = objectLeft + objectWidth - screenWidth;
                }
                if (objectTop < targetScrollY)
                {
                    targetScrollY = objectTop;
                }
                else if (objectTop + objectHeight > targetScrollY + screenHeight)
                {
                    targetScrollY = objectTop + objectHeight - screenHeight;
                }
            }
            // Clamps to the world edges; when the world is smaller than the screen, the upper
            // clamp yields a negative scroll of world size minus screen size.
            if (targetScrollX < 0)
            {
                targetScrollX = 0;
            }
            else if (targetScrollX + screenWidth > worldWidth)
            {
                targetScrollX = worldWidth - screenWidth;
            }
            if (targetScrollY < 0)
            {
                targetScrollY = 0;
            }
            else if (targetScrollY + screenHeight > worldHeight)
            {
                targetScrollY = worldHeight - screenHeight;
            }
            // updateViewports must follow each scroll change so the sprites move to their new
            // screen positions.
            setScroll(targetScrollX, targetScrollY);
            updateViewports();
        }
    }

    public static void scrollTo(Actor object)
    {
        // Does nothing when the actor lies wholly left of the world or beyond its right or bottom
        // edge.
        if (object != null && object.getLeft() + object.getWidth() >= 0 && object.getLeft() <= getWorldWidth() && object.getTop() <= getWorldHeight())
        {
            int i = 0;
            int j = 0;
            int worldWidth = getWorldWidth();
            int worldHeight = getWorldHeight();
            int screenWidth = GameScreen.getScreenWidth();
            int screenHeight = GameScreen.getScreenHeight();
            // Before clamping, the actor's screen x runs from a third to two thirds of the screen
            // width as its x goes from 0 to the world width, and its screen y runs from a quarter
            // to half the height. Example with world 144 and screen 128: x 72 gives (144 - 42) *
            // 72 / 144 - 42 = 9.
            i = (worldWidth - screenWidth / 3) * object.getX() / worldWidth - screenWidth / 3;
            j = (worldHeight - screenHeight / 4) * object.getY() / worldHeight - screenHeight / 4;
            if (i < 0)
            {
                i = 0;
            }
            else if (i + screenWidth > worldWidth)
            {
                i = worldWidth - screenWidth;
            }
            if (j < 0)
            {
                j = 0;
            }
            else if (j + screenHeight > worldHeight)
            {
                j = worldHeight - screenHeight;
            }
            setScroll(i, j);
            updateViewports();
        }
    }

    public void showObject(Actor object)
    {
        screen.showDialog(object);
    }

    public static void updateViewports()
    {
        // Converts each live actor's world position to a screen position by subtracting the
        // scroll, then has it move its segments, attachments and bounds to match. setScroll alone
        // does not do this.
        int i = 0;
        while (i < count)
        {
            objects[i].getMainSprite().setPosition(objects[i].getX() - scrollX, objects[i].getY() - scrollY);
            objects[i].shiftSegments(scrollX, scrollY);
            objects[i].updateAttachments();
            objects[i].updateBounds();
            i++;
        }
    }

    public static int getWorldWidth()
    {
        // Valid only for level 1 to 8; level 1 gives 9 * 16 = 144.
        return columnsPerLevel[level - 1] * tileWidth;
    }

    public static int getWorldHeight()
    {
        return rowsPerLevel[level - 1] * tileHeight;
    }

    public static int getScrollX()
    {
        return scrollX;
    }

    public static int getScrollY()
    {
        return scrollY;
    }

    public static void setScroll(int x, int y)
    {
        scrollX = x;
        scrollY = y;
    }
}
