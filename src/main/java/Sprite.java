/*
 * Draws one image that moves down by a fixed height per step as a selection runs through a range
 * of frames, and turns key presses into a number read through getState. Up and down move
 * currentFrame within the window from startFrame to startFrame+frameCount-1; pushing past either
 * end reports triggerValue+1 or triggerValue instead, when that value is positive. Fire, left or
 * right yield a value computed from baseValue and currentFrame, or the fixed linkValue or altValue
 * when those are not -1. Child elements are kept per frame: all of them get every update, but
 * paint draws only the current frame's row, under the image, plus optional end markers for a bar.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ************************************************************************************************
// Simple sprite with some specific properties that will be needed in the levels
// ************************************************************************************************
public class Sprite extends Element {

  // Data-Members
  private Image                 image;
  private int                   startFrame;
  private int                   frameCount;
  private Element[][]           children;
  private int                   currentFrame;
  private int                   baseValue;
  private int                   x, y, frameHeight, maxFrame;
  /**
   * Result reported to the owner; nothing in this class sets it back to 0 once a key has set it.
   */
  private int                   state = 0;
  /**
   * Down moves only while currentFrame is below this frame.
   */
  private int                   lastFrame;
  /**
   * A value of -1 means left keys compute a result from baseValue instead of reporting this value;
   * altValue works the same way for right keys.
   */
  private int                   linkValue;
  private int                   altValue;
  private int                   barLeft;
  private int                   barRight;
  /**
   * A negative value turns off the bar markers.
   */
  private int                   barY;
  private int                   triggerValue;
  
  // ************************************************************************************************
  // Creates a new Sprite instance.
  // ************************************************************************************************
  public Sprite(String imageUri, int ulX, int ulY, int frameJumpHeight, int firstVisibleBaseframe, int numberOfVisibleFrames, int numberOfMaximumFrames, int baseFrame, int returnvalueLinkedEndpoint, int returnvalueAlternativeEndpoint, int selectedFrame, int beginTimeBarX, int endTimeBarX, int yPositionOfTimeBar, Element[][] childSprites, int returnvalueEndpointBottom, int lastVisibleFrame) {
    this.image = PeteyAndJaydee.loadImage(imageUri);
    this.x = ulX;
    this.y = ulY;
    this.frameHeight = frameJumpHeight;
    this.startFrame = firstVisibleBaseframe;
    this.frameCount = numberOfVisibleFrames;
    this.baseValue = baseFrame;
    this.currentFrame = selectedFrame;
    this.maxFrame = numberOfMaximumFrames;
    this.linkValue = returnvalueLinkedEndpoint;
    this.altValue = returnvalueAlternativeEndpoint;
    this.barLeft = beginTimeBarX;
    this.barRight = endTimeBarX;
    this.barY = yPositionOfTimeBar;
    this.children = childSprites;
    this.triggerValue = returnvalueEndpointBottom;
    // lastVisibleFrame is taken as a count: a value n makes n-1 the last frame. A negative value
    // falls back to frameCount-1.
    if (lastVisibleFrame < 0) {
      this.lastFrame = this.frameCount-1;
    }
    else {
      this.lastFrame = lastVisibleFrame-1;
    }
  }

  public int getState() {
    // 0 means no result yet, unlike the -1 of Element.getState.
    return this.state;
  }
  
  // ************************************************************************************************
  // Updates the state of the sprite.
  // ************************************************************************************************
  public void update(int pressedKeys, int heldKeys, int elapsed) {

    // Interaction with this sprite
    // key bits: 0x02 up, 0x04 left, 0x20 right, 0x40 down, 0x100 fire,
    // 0x20000000 left soft key, 0x40000000 right soft key
    if ((pressedKeys & 0x02) != 0 && this.currentFrame > 0) {
      // At or above startFrame, up does not move; it reports triggerValue+1 when triggerValue is
      // positive and otherwise does nothing.
      if (this.currentFrame <= this.startFrame) {
        if (this.triggerValue > 0) {
          this.state = this.triggerValue+1; 
        }
      }
      else {
        this.currentFrame--;
      }
    }
    else if ((pressedKeys & 0x40) != 0 && this.currentFrame < this.lastFrame) {
      // At the bottom of the window, down reports triggerValue instead of moving.
      if (this.currentFrame >= this.startFrame+this.frameCount-1) {
        if (this.triggerValue > 0) {
          this.state = this.triggerValue; 
        }
      }
      else {
        this.currentFrame++;
      }
    }
    else if (this.currentFrame < this.maxFrame && ((pressedKeys & 0x100) != 0 || (((pressedKeys & 0x20000000) != 0) || (pressedKeys & 0x04) != 0) && this.linkValue == -1 || ((pressedKeys & 0x40000000) != 0 || (pressedKeys & 0x20) != 0) && this.altValue == -1) ) {
      // This branch is reached on fire, on a left key while linkValue is -1, or on a right key
      // while altValue is -1, as long as currentFrame is below maxFrame. Left keys subtract and
      // all others add: with baseValue 10 and currentFrame 2, fire gives 12 and left gives 8.
      if (((pressedKeys & 0x20000000) != 0 && this.linkValue == -1 || (pressedKeys & 0x04) != 0) && this.linkValue == -1) {
        this.state = this.baseValue-this.currentFrame;
      }
      else {
        this.state = this.baseValue+this.currentFrame;
      }
    }
    else {
      // Left and right keys with a set linkValue or altValue report that value unchanged.
      if ((((pressedKeys & 0x20000000) != 0) || (pressedKeys & 0x04) != 0) && this.linkValue != -1) {
        this.state = this.linkValue; 
      }
      else if (((pressedKeys & 0x40000000) != 0 || (pressedKeys & 0x20) != 0) && this.altValue != -1) {
        this.state = this.altValue; 
      }
    }
    
    // Children in every row get each key update, whichever frame is current.
    if (this.children != null) {
      for (int row = 0; row < this.children.length; row++) {
        if (this.children[row] != null) {
          for (int col = 0; col < this.children[row].length; col++) {
            if (this.children[row][col] != null) {
              this.children[row][col].update(pressedKeys, heldKeys, elapsed);
            }
          }
        }
      }
    }
  }
  
  // ************************************************************************************************
  // Paints the sprite.
  // ************************************************************************************************
  public void paint(Graphics g) {
    
    // With several rows, the row at currentFrame-startFrame is painted, so there must be one row
    // per window position. A single row is painted for every frame.
    if (this.children != null && this.children.length > 1) {
      for (int i = 0; i < this.children[this.currentFrame-this.startFrame].length; i++) {
        if (this.children[this.currentFrame-this.startFrame][i] != null) {
          this.children[this.currentFrame-this.startFrame][i].paint(g);
        }
      }
    }
    else if (this.children != null) {
      for (int i = 0; i < this.children[0].length; i++) {
        if (this.children[0][i] != null) {
          this.children[0][i].paint(g);
        }
      }
    }
    
    // Children are painted first so the image covers them. The image is drawn frameHeight lower
    // per step past startFrame; for example, frameHeight 20 and currentFrame two past startFrame
    // give y+40.
    g.drawImage(this.image, this.x, this.y+(this.currentFrame-this.startFrame)*this.frameHeight, Graphics.LEFT | Graphics.TOP);
    
    if (this.barY >= 0) {
      g.setColor(0x000000);
      for (int i = 0; i < 3; i++) {
        g.drawLine(this.barLeft+i, this.barY-i, this.barLeft+i, this.barY+i);
      }
      for (int i = 0; i < 3; i++) {
        g.drawLine(this.barRight-1-i, this.barY-i, this.barRight-1-i, this.barY+i);
      }
    }
  }
  
  /**
   * Empties every slot but keeps the row arrays, so update and paint then just skip the nulls.
   */
  public void clearChildren() {
    if (this.children != null) {
      for (int row = 0; row < this.children.length; row++) {
        if (this.children[row] != null) {
          for (int col = 0; col < this.children[row].length; col++) {
            this.children[row][col] = null;
          }
        }
      }
    }
  }
}
