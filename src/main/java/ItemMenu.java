/*
 * Builds and shows a vertical icon menu beside one selected Actor, and turns key presses into
 * edits of that actor or of the GameWorld. setTarget must run before handleKeys or paint, because
 * both read the target and the menuItems array it builds. Each entry is both an action code and an
 * index into the seven loaded icons. handleKeys moves the highlight with up and down, applies
 * digit-key shortcuts directly, and on fire runs the highlighted action. paint picks the side of
 * the target with the most free screen space and stacks the icons there, with the first entry at
 * the bottom.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ************************************************************************************************
// Menu for a single placed item.
// ************************************************************************************************
public class ItemMenu extends Element {

  // Data-Members
  private Image[]     icons = null;
  private int[]       menuItems;
  /**
   * Actor the menu edits; it is replaced by setTarget and set to null after a delete.
   */
  private Actor       target;
  private GameWorld   board;
  /**
   * Position in menuItems that is highlighted; it goes back to 0 (the okay entry) on each new
   * target, after move and after delete.
   */
  private int         selectedIndex = 0;
  
  // ************************************************************************************************
  // Creates the ItemMenu and loads the graphic.
  // ************************************************************************************************
  public ItemMenu(GameWorld board) {
    super();
    
    this.board = board;
    
    // The order of the icons here defines the action codes: menuItems values index this array
    // directly, so they must stay within 0 to 6.
    this.icons = new Image[7];
    this.icons[0] = PeteyAndJaydee.loadImage("/item_okay.png");
    this.icons[1] = PeteyAndJaydee.loadImage("/item_delete.png");
    this.icons[2] = PeteyAndJaydee.loadImage("/item_move.png");
    this.icons[3] = PeteyAndJaydee.loadImage("/item_flip.png");
    this.icons[4] = PeteyAndJaydee.loadImage("/item_rotate.png");
    this.icons[5] = PeteyAndJaydee.loadImage("/item_resize.png");
    this.icons[6] = PeteyAndJaydee.loadImage("/item_help.png");
  }

  // ************************************************************************************************
  // Sets the current target for this menu.
  // Menu entries are icon indices: 0 okay, 1 delete, 2 move, 3 flip, 4 rotate, 5 resize, 6 help.
  // ************************************************************************************************
  public void setTarget(Actor newTarget) {
    this.target = newTarget;
    this.selectedIndex = 0;
    
    // generate the menu according to the object functions
    int ySpot = 0;
    // The array is sized from the item's function list without 7, 8 and 9, plus 2. Entries are
    // filled only for hasFunction 2 to 6 and then delete, so that list must match, or the array has
    // unused zero (okay) slots or overflows.
    int numberOfMenuItems = Actor.functions[this.target.getType()].length;
    
    // functions 7, 8 and 9 get no menu entry
    for (int i=0; i < Actor.functions[this.target.getType()].length; i++) {
      if (Actor.functions[this.target.getType()][i] == 7 || Actor.functions[this.target.getType()][i] == 8 || Actor.functions[this.target.getType()][i] == 9) {
        numberOfMenuItems--;
      }
    }
    
    // One extra slot holds okay at the front and one holds delete at the end. For example,
    // functions {2, 4, 7} leave numberOfMenuItems at 2, which gives [0, 2, 4, 1] when
    // hasFunction(2) and hasFunction(4) hold.
    this.menuItems = new int[2+numberOfMenuItems];
    
    this.menuItems[ySpot++] = 0;
    
    // button #1
    if (target.hasFunction(2)) {
      this.menuItems[ySpot++] = 2;
    }

    // button #2
    if (target.hasFunction(3)) {
      this.menuItems[ySpot++] = 3;
    }

    // button #3
    if (target.hasFunction(4)) {
      this.menuItems[ySpot++] = 4;
    }

    // button #4
    if (target.hasFunction(5)) {
      this.menuItems[ySpot++] = 5;
    }

    // button #5
    if (target.hasFunction(6)) {
      this.menuItems[ySpot++] = 6;
    }

    // button #6
    this.menuItems[ySpot] = 1;
  }
  
  // ************************************************************************************************
  // Handles interaction with the menu.
  // ************************************************************************************************
  public void handleKeys(int pressedKeys, int heldKeys) {
    // up
    if ((pressedKeys & 0x02) != 0) {
      // Canvas.UP is game action 1, so GameCanvas stores it as bit 0x02. Because paint stacks
      // entries from the bottom, raising the index moves the highlight upward; it wraps from the
      // last entry to 0.
      this.selectedIndex++;
      if (this.selectedIndex > this.menuItems.length-1) {
        this.selectedIndex = 0;
      }
    }
    // down
    if ((pressedKeys & 0x40) != 0) {
      // Down is game action 6, bit 0x40; it lowers the index and wraps from 0 to the last entry.
      this.selectedIndex--;
      if (this.selectedIndex < 0) {
        this.selectedIndex = this.menuItems.length-1;
      }
    }
    // Digit keys map to bit 16 plus the digit, so 0x20000 is key 1, 0x80000 key 3, 0x800000 key 7
    // and 0x2000000 key 9. Each shortcut works whatever entry is highlighted, but only when the
    // target has the matching function.
    if ((pressedKeys & 0x20000) != 0 && this.target.hasFunction(4)) {
      // key 1: rotate
      this.target.cycleFrame(true);
    }
    if ((pressedKeys & 0x80000) != 0 && this.target.hasFunction(4)) {
      // key 3: rotate the other way
      this.target.cycleFrame(false);
    }
    if ((pressedKeys & 0x800000) != 0 && this.target.hasFunction(3)) {
      // key 7: flip
      this.target.toggleFacing();
    }
    
    if ((pressedKeys & 0x2000000) != 0 && this.target.hasFunction(5)) {
      // key 9: expand
      this.target.addSprite();
    }

    // fire
    if ((pressedKeys & 0x100) != 0) {
      // Fire is game action 8, bit 0x100; the code stored in the highlighted entry picks the
      // branch below.
      int selectedAction = this.menuItems[this.selectedIndex];

      if (selectedAction == 0) {
        // Okay deselects only when the board accepts the target's current position; otherwise
        // nothing changes.
        if (this.board.canPlace(this.target)) {
          this.board.setSelected(null);
        }
      }
      // move
      else if (selectedAction == 2) {
        // Move switches the board to dragging with the target marked active, and puts the
        // highlight back on okay.
        this.board.setDragging(true);
        this.target.setActive(true);
        this.selectedIndex = 0;
      }
      // delete
      else if (selectedAction == 7) {
        this.board.removeObject(this.target, true);
        this.board.setSelected(null);
        this.target = null;
        this.selectedIndex = 0;
      }
      else if (selectedAction == 1) {
        // Delete removes the target from the board and deselects it, then drops the menu's own
        // reference to it.
        this.board.removeObject(this.target, true);
        this.board.setSelected(null);
        this.target = null;
        this.selectedIndex = 0;
      }
      // flip
      else if (selectedAction == 3) {
        this.target.toggleFacing();
      }
      // rotate
      else if (selectedAction == 4) {
        this.target.cycleFrame(true);
      }
      // expand
      else if (selectedAction == 5) {
        this.target.addSprite();
      }
      // info / help
      else if (selectedAction == 6) {
        // Help hands the target to the board to show its information.
        this.board.showObject(this.target);
      }
      else if (selectedAction == 8) {
        GameWorld.setCurrent(this.target);
      }
      else if (selectedAction == 9) {
        GameWorld.setQueued(this.target);
      }
      // toggle the hidden state
      else if (selectedAction == 10) {
        this.target.setHidden(!this.target.isHidden());
      }
    }
  }
  
  // ************************************************************************************************
  // Paints the ItemMenu.
  // ************************************************************************************************
  public void paint(Graphics g) {
    int       scrollX, scrollY;
    int       screenWidth, screenHeight;
    int       toolSpacing = 4;
    int       toolSize;
    int       menuHeight;
    int       itemWidth;
    int       itemX = 0, itemY = 0;
    int       maxItems = this.menuItems.length;
    int       spaceLeft, spaceRight, spaceTop, spaceBottom;
    int       maxHoriz, maxVertic, maxTotal;
    
    // get scroll offset
    scrollX = GameWorld.getScrollX();
    scrollY = GameWorld.getScrollY();

    // get visible screen size
    screenWidth = GameScreen.getScreenWidth();
    screenHeight = GameScreen.getScreenHeight();
    
    // get the menu cell size
    toolSize = this.icons[0].getHeight();
    
    // calculate total dimensions
    menuHeight = maxItems*toolSize;
    itemWidth = this.icons[0].getWidth();
    
    // Free space left between the menu and each screen edge if the menu is placed on that side, in
    // screen coordinates after subtracting the scroll offset. A negative value means the menu
    // would not fit there.
    spaceLeft = this.target.getLeft()-itemWidth-scrollX;
    spaceRight = (scrollX+screenWidth)-(this.target.getLeft()+this.target.getWidth()+itemWidth);
    spaceTop = this.target.getTop()-menuHeight-scrollY;
    spaceBottom = (scrollY+screenHeight)-(this.target.getTop()+this.target.getHeight()+menuHeight);
    
    // The largest of the four spaces wins, and the if-chain below checks left, right, top and
    // bottom in that order, so ties go to the earlier side. For example, with spaceLeft 10,
    // spaceRight 40, spaceTop 5 and spaceBottom 40, maxTotal is 40 and the menu goes to the right.
    maxHoriz = Math.max(spaceLeft, spaceRight);
    maxVertic = Math.max(spaceTop, spaceBottom);
    maxTotal = Math.max(maxHoriz, maxVertic);
    
    if (maxTotal == spaceLeft) {
      // Beside the target, the menu sits 2 pixels off its edge and extends toward the larger
      // vertical space. If above is roomier, its bottom lines up with the target's bottom;
      // otherwise its top lines up with the target's top.
      itemX = this.target.getLeft()-itemWidth-scrollX -2;
      if (maxVertic == spaceTop) {
        itemY = this.target.getTop()+this.target.getHeight()-menuHeight-scrollY;
      }
      else {
        itemY = this.target.getTop()-scrollY;
      }
    }
    else if (maxTotal == spaceRight) {
      itemX = this.target.getLeft()+this.target.getWidth()+2-scrollX;
      if (maxVertic == spaceTop) {
        itemY = this.target.getTop()+this.target.getHeight()-menuHeight-scrollY;
      }
      else {
        itemY = this.target.getTop()-scrollY;
      }
    }
    else if (maxTotal == spaceTop) {
      // Above the target, a target wider than an icon gets the menu flush with its edge on the
      // roomier side. A narrower target gets the menu aligned to its other edge, so the column
      // overhangs toward the roomier side.
      itemY = this.target.getTop()-menuHeight-2-scrollY;
      if (maxHoriz == spaceLeft) {
        if (this.target.getWidth() > itemWidth) {
          itemX = this.target.getLeft()-2-scrollX;
        } else {
          itemX = this.target.getLeft()+this.target.getWidth()-2-itemWidth-scrollX;
        }
      } else {
        if (this.target.getWidth() > itemWidth) {
          itemX = this.target.getLeft()+this.target.getWidth()-2-itemWidth-scrollX;
        } else {
          itemX = this.target.getLeft()-2-scrollX;
        }
      }
    }
    else if (maxTotal == spaceBottom) {
      // Below the target, the same horizontal rule applies, starting 2 pixels under the target.
      itemY = this.target.getTop()+this.target.getHeight()+2-scrollY;
      if (maxHoriz == spaceLeft) {
        if (this.target.getWidth() > itemWidth) {
          itemX = this.target.getLeft()-2-scrollX;
        } else {
          itemX = this.target.getLeft()+this.target.getWidth()-2-itemWidth-scrollX;
        }
      } else {
        if (this.target.getWidth() > itemWidth) {
          itemX = this.target.getLeft()+this.target.getWidth()-2-itemWidth-scrollX;
        } else {
          itemX = this.target.getLeft()-2-scrollX;
        }
      }
    }
    
    // output the menu icons
    for (int i=maxItems-1; i >= 0; i--) {
      // Entry i is drawn at row maxItems-1-i from the top, so entry 0 (okay) is the bottom row and
      // the last entry (delete) is the top row. The green fill behind the highlighted entry is
      // drawn before its icon.
      if (this.selectedIndex == i) {
        g.setColor(0x0, 235, 0);
        g.fillRect(itemX, itemY+(maxItems-1-i)*toolSize, itemWidth, toolSize);
      }
      // Icons sit 1 pixel in from the left edge of the highlight box.
      g.drawImage(this.icons[this.menuItems[i]], itemX+1, itemY+(maxItems-(i+1))*toolSize, Graphics.LEFT | Graphics.TOP);
    }
  }
}
