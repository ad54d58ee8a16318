import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// ************************************************************************************************
// This class contains the Canvas on which the game is drawn.
// ************************************************************************************************
public class GameCanvas extends Canvas {
  
  // Data- Members
  private PeteyAndJaydee   game;
  private int           heldKeys = 0;
  private int           pressedKeys = 0;

  // ************************************************************************************************
  // Creates the object and keeps a reference to the main game.
  // ************************************************************************************************
  public GameCanvas(PeteyAndJaydee parentGame) {
    super();
    this.setFullScreenMode(true);
    this.game = parentGame;
  }
  
  // ************************************************************************************************
  // Called every time the canvas has to be redrawn. Calls the drawGame-method of the main game.
  // ************************************************************************************************
  public void paint(Graphics g) {
    this.game.drawGame(g);
  }

  /**
   * Cleared when the canvas is hidden, because release events can be lost while it is off screen
   * and keys would otherwise look held.
   */
  protected void hideNotify() {
    this.heldKeys = 0;
    this.pressedKeys = 0;
  }
  
  // ************************************************************************************************
  // Called when a key is pressed. Stores the key and calls the forwardKey-method of the main game.
  // ************************************************************************************************
  protected void keyPressed (int keyCode) {
    // get the GameAction-Constant of this key
    int gameAction = 0;
    
    // -1 and -4 are taken here as the soft key codes; they get no game action, so they are never
    // marked held and their release is never tracked.
    if (keyCode == -1 || keyCode == -4)  {
      // in case of softkeys, set a bit of their own (0x20000000 left, 0x40000000 right)
      int theKey = (keyCode == -1 ? 0x20000000 : 0x40000000);
      this.pressedKeys |= theKey & ~this.heldKeys;
    } else {
      gameAction = this.getGameAction(keyCode);
    }

    // if there is a valid GameAction-Constant set the corresponding bit
    if (gameAction != 0) {
      // The press bit is set only when the key is not already held, so auto-repeat gives a single
      // press.
      this.pressedKeys |= (1 << gameAction) & ~this.heldKeys;
      this.heldKeys |= 1 << gameAction;
    }
    
    if (keyCode >= '0' && keyCode <= '9') {
      this.pressedKeys |= (1 << ((keyCode-'0')+16)) & ~this.heldKeys;
      this.heldKeys |= 1 << ((keyCode-'0')+16);
    } 
    
    // forward the keyPressed-event to the main game
    this.game.forwardKey(keyCode, gameAction);
  }
  
  // ************************************************************************************************
  // Called when a key is released. Clears the held bit of the key.
  // ************************************************************************************************
  protected void keyReleased (int keyCode) {
    // get the GameAction-Constant of this key
    int gameAction = this.getGameAction(keyCode);

    // if there is a valid GameAction-Constant clear the corresponding bit
    if (gameAction != 0) {
      heldKeys &= ~(1 << gameAction);
    }

    if (keyCode >= '0' && keyCode <= '9') {
      heldKeys &= ~(1 << ((keyCode-'0')+16));
    }
  }
  
  public int getHeldKeys() {
    return this.heldKeys;
  }

  /**
   * Returns the presses gathered since the last call and clears them, so each press is seen once.
   */
  public int consumePressed() {
    int keys = this.pressedKeys;
    this.pressedKeys &= ~keys;
    return keys;
  }
}
