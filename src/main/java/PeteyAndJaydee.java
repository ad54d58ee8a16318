/*
 * Acts as the MIDlet entry point and as a static toolbox shared by the rest of the game. The
 * platform lifecycle calls create, pause and stop one static GameEngine. The GameCanvas calls back
 * into drawGame and forwardKey, which reach the engine only once it exists. Static hashtables hold
 * images by URI or id and AnimatedSprite data by id; the bundle loaders fill them from resource
 * files and remember the last bundle name, so a repeat load is skipped until the matching clear
 * method resets it. Display texts live in public static fields, and the numeric helpers work on
 * fixed-point values with 10 fraction bits, where 1024 stands for 1.0.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// ************************************************************************************************
// Petey & Jaydee Main-Class
// ************************************************************************************************
public class PeteyAndJaydee extends MIDlet {

  // Data- Members
  private GameCanvas            gameCanvas;
  /**
   * Static so that the static bundle loaders can reach it. It is null until the first startApp,
   * which is why each instance method checks it before use.
   */
  private static GameEngine     engine                        = null;
  /**
   * Maps a resource URI or bundle image id to its Image; entries are added only through
   * cacheImage, either directly or from loadImageBundle.
   */
  private static Hashtable      imageCache   = new Hashtable(); 
  /**
   * Maps an id to the AnimatedSprite read by loadDataBundle or passed to registerData.
   */
  private static Hashtable      dataCache    = new Hashtable(); 
  /**
   * Name of the last bundle loaded into each cache; the clear methods reset it so the next load
   * reads the file again.
   */
  private static String         loadedImageBundle = "";
  private static String         loadedDataBundle = "";
  /**
   * One shared generator used by randomInt.
   */
  private static Random         random = new Random();

  /**
   * Texts shown by the screens, kept in public static fields so any class reads them directly.
   */
  public static String          versionLabel                  = "Version: ";
  public static String          backLabel                     = "Back";
  public static String          continueLabel                 = "Continue";
  public static String          menuLabel                     = "Menu";
  public static String          gameTitle                     = "Petey & Jaydee";
  public static String          copyrightText                 =  "Copyright by Example Rights Holder 2005, all rights reserved\nwww.rights-holder.example\n\nPublished by Sample Publisher\nwww.publisher.example\n\nDeveloped by Demo Developers\nwww.developer.example\n\nOriginal characters based on animation series \'Petey & Jaydee Go Exploring\' created by Sample Cartoon Works\nwww.series.example";
  public static String          levelLabel                    = "Level ";
  public static String          wellDoneText                  = "Well done!";
  public static String          yeahText                      = "Yeah!";
  public static String          congratulationsText           = "Congratulations!";
  public static String          complimentsTitle              = "Compliments!";
  public static String          respectText                   = "Respect!";
  public static String          levelPrefix                   = "Level ";
  public static String          completedSuffix               = " completed!";
  public static String          wowText                       =  "WOW!";
  public static String          unbelievableText              = "Unbelievable!";
  public static String          madeItText                    = "You made it!";
  public static String          complimentsText               = "Compliments!";
  public static String          goodOnYouText                 = "Good on you!";
  public static String          scoreLabel                    = "Score: ";
  public static String          levelLockedText               = "This level is locked. Complete the previous one to unlock it.";
  public static String          introText                     =  "Petey and Jaydee are on an expedition in the kitchen.\n\nIn each level, a new task is waiting to be accomplished. Arrange the objects in a way, that Jaydee or one of the objects activate the kitchen appliances in a chain reaction.\n\nJaydee runs in the direction he is facing. Objects evoke different reactions in Jaydee; e.g. shelves guide him in different directions. He will kick oranges and ping pong balls.\n\nWith \'up\' and \'down\' you can alternate between rink and inventory. You can place, change and delete objects with \'fire\'.\n\nThe tutor explains exactly how to use these objects. The less objects and time you need, the more points you will score.\nYour best score per level will be saved in the highscore list.";
  public static String          newHighscoreText              =  "New highscore for";
  public static String          highscoreLevelPrefix          =  "level ";
  public static String          exclamationMark               =  "!";
  public static String          timeLabel                     = "Time";
  public static String          remainingLabel                = "remaining:";
  public static String          itemsLabel                    = "Items";
  public static String          itemsRemainingLabel           = "remaining:";
  public static String          totalLabel                    = "Total";
  public static String          scoreSuffix                   =  "score:";
  public static String          separatorLine                 =  "---------------------------------";
  /**
   * The help texts and the item names share null entries at indices 6, 7, 9 and 11, so readers
   * must handle null. The names array has one more entry than the help array.
   */
  public static String[]        itemHelpTexts                 =  {"Jaydee is running in the direction that he is facing. He stops and kicks a few objects (orange, egg, ping pong ball, weights).", "Orange. Rolls down tilted shelves. Can be used to turn on kitchen appliances.", "Wooden spoon. Can be used as a see-saw.", "Kitchen scales with a spring. Catapults Jaydee and objects straight up into the air.", "Ping pong ball. Rolls down tilted shelves. Weighs less than the orange and bounces higher.", "Shelves. Can be positioned and can then be turned and extended.", null, null, "Blender. Particularly suitable to create Petey-Shake ...", null, "Toaster. Petey is stuck in one of the toast slots. What he does not know - it may get really hot inside ...", null, "In the \'VIEW\' mode, you can scroll the rink.", "The \'START\' button starts the simulation or stops a running one. You are automatically in \'VIEW\' mode once the simulation runs.", "You reset the level to its initial situation with the \'RESET\' button." };
  public static String[]        itemNames                     =  {"Jaydee",      "Orange",      "Wooden spoon", "Kitchen scales", "Pingpong ball", "Shelves",  null, null, "Blender", null, "Toaster", null, "", "VIEW", "START", "RESET"};
  public static String          jaydeeRanAwayText             =  "Ooops ... Jaydee has run away.\nTry it again!\nPress \'Fire\' ...";
  public static String          orangeRolledOutText           =  "Ooops ... the orange has rolled outside the level.\nTry it again!\nPress \'Fire\' ...";
  public static String          pingPongRolledOutText         =  "Ooops ... the ping pong ball has rolled outside the level.\nTry it again!\nPress \'Fire\' ...";
  /**
   * Eight intro texts; element i belongs to level i+1, as each text's own prefix shows.
   */
  public static String[]        levelIntroTexts                 =  {"Level 1:\nPoor Petey fell into the toaster. But Jaydee is \'burning\' to free him from this awkward situation.", "Level 2:\nPetey is intrigued by the blender and would like to explore it. Use Jaydee to show him that even a blender has a spin cycle.", "Level 3:\nPetey is intrigued by the blender and would like to explore it. Use Jaydee to show him that even a blender has a spin cycle.", "Level 4:\nPoor Petey fell into the toaster. But Jaydee is \'burning\' to free him from this awkward situation.", "Level 5:\nPetey is intrigued by the blender and would like to explore it. Use Jaydee to show him that even a blender has a spin cycle.", "Level 6:\nPoor Petey fell into the toaster. But Jaydee is \'burning\' to free him from this awkward situation.", "Level 7:\nPetey is intrigued by the blender and would like to explore it. Use Jaydee to show him that even a blender has a spin cycle.", "Level 8:\nPoor Petey fell into the toaster. But Jaydee is \'burning\' to free him from this awkward situation." };
  public static String          inventoryHelpText                 =  "The inventory is located at the bottom of the screen. You navigate through the slots with \'right\' and \'left\'. You place the current object or choose a function with \'fire\'. Once you\'ve placed objects on the field, you can change with \'up\' and \'down\' between the rink and the inventory.";
  public static String          finalWinPrefix                 =  "YEAH! You made it!\nYour total score for all levels is ";
  public static String          finalWinSuffix                 =  ".\n\nCan you improve your game? Play the levels again and break your own record!";

  // ************************************************************************************************
  // Default constructor.
  // ************************************************************************************************
  public PeteyAndJaydee() {
    super();
    // The canvas is created here, before startApp, so it is ready to be shown as soon as the
    // platform starts the MIDlet.
    gameCanvas = new GameCanvas(this);
  
    // initialise the settings
    SettingsStore.isSoundEnabled();
    SettingsStore.isTutorEnabled();
  }
  
  // ************************************************************************************************
  // Tries to forward the passed key event to the current level.
  // ************************************************************************************************
  public void forwardKey(int keyCode, int gameAction) {
    if (engine != null) {
      // Key events that arrive before the engine exists are dropped.
      engine.onInputEvent(keyCode, gameAction);
    }
  }
  
  // ************************************************************************************************
  // Exits the application.
  // ************************************************************************************************
  public void exitGame() {
    // notifyDestroyed does not make the platform call destroyApp, so it is called first to stop
    // the engine.
    this.destroyApp(false);
    this.notifyDestroyed();
  }
  
  // ************************************************************************************************
  // Start is called after the constructor. It creates and starts the game engine on first start.
  // ************************************************************************************************
  protected void startApp() throws MIDletStateChangeException {

    // No current displayable means this is the first start. Later calls, after pauseApp, only show
    // the canvas again, so the existing engine is kept rather than rebuilt.
    if (Display.getDisplay(this).getCurrent() == null) {
      engine = new GameEngine(this, this.gameCanvas);
      Display.getDisplay(this).setCurrent(this.gameCanvas);
      engine.start();
    }
    else {
      Display.getDisplay(this).setCurrent(this.gameCanvas);
    }
  }

  // ************************************************************************************************
  // Called by the platform when the MIDlet is paused. Pauses the game engine.
  // ************************************************************************************************
  protected void pauseApp() {
    if (engine != null) {
      // The engine is paused, not stopped, so the next startApp can show the canvas and continue
      // with the same engine.
      engine.pause();
    }
  }

  // ************************************************************************************************
  // Destroys the application and stops the game engine.
  // ************************************************************************************************
  protected void destroyApp(boolean unconditional) {
    if (engine != null) {
      // The engine is stopped whatever the unconditional flag says; the flag is not read.
      engine.stop();
    }
    
  }
  
  // ************************************************************************************************
  // Tries to draw the currentscreen.
  // ************************************************************************************************
  public void drawGame(Graphics g) {
    if (engine != null) {
      // Paint requests that arrive before the engine exists leave the screen undrawn.
      engine.paint(g);
    }
  }  
  
  // ************************************************************************************************
  // Loads the image from the passed source URI.
  // ************************************************************************************************
  public static Image loadImage(String sourceUri) {
    Image result = null;
    
    // try to read image from cache
    result = (Image)imageCache.get(sourceUri);
    
    if (result == null) {
      // not in cache, try to load it
      try {
        result = Image.createImage(sourceUri);
      } catch (IOException e) {
        System.err.println("ERROR: could not load " + sourceUri);
      }
    }
    
    return result;
  }
  
  // ************************************************************************************************
  // Puts a single frame into the cache.
  // ************************************************************************************************
  public static void cacheImage(String sourceUri, Image image) {
    imageCache.put(sourceUri, image);
  }
  
  // ************************************************************************************************
  // Loads the frames from the given bundle file into the cache. 
  // ************************************************************************************************
  public static void loadImageBundle(String sourceUri) {
    // check if the bundle is active
    if (loadedImageBundle.equals(sourceUri)) {
      // A bundle already marked as loaded is not read again; clearImageCache removes that mark.
      return;
    }
    
    DataInputStream dataStream;
    int i, numImages, datasize;
    String imageId;
    // Resources are looked up through the engine's class, so the engine must already exist when
    // this is called.
    dataStream = new DataInputStream(engine.getClass().getResourceAsStream(sourceUri));  
    try {
      // read count values
      numImages = dataStream.readUnsignedShort();
      // Bundle layout: an image count, then a byte count that sizes one buffer every entry is read
      // into, so no entry may be longer. Then, for each image, come a UTF id, its byte length and
      // its bytes. An entry longer than the buffer makes readFully throw, which ends the loop.
      datasize = dataStream.readUnsignedShort();
      
      // create data buffer
      byte[] cachedData = new byte[datasize];
      
      // read data
      for (i = 0; i < numImages; i++) {
        imageId = dataStream.readUTF();
        datasize = dataStream.readUnsignedShort();
        dataStream.readFully(cachedData, 0, datasize);
        // Each image is stored under its id, replacing any earlier image with the same id.
        cacheImage(imageId, Image.createImage(cachedData, 0, datasize));
      }
      
    } catch (Exception e) {
      // nothing to do
    } finally {
      try {
        // The stream is closed whether reading finished or failed.
        dataStream.close();
      } catch (Exception e) {
      }
    }
    
    // This is set even when reading stopped early on an exception, so the same URI is then skipped
    // until the cache is cleared.
    loadedImageBundle = sourceUri;
  }

  // ************************************************************************************************
  // Loads the data cache from the given bundle file into the registers. 
  // ************************************************************************************************
  public static void loadDataBundle(String sourceUri) {
    // check if the bundle is active
    if (loadedDataBundle.equals(sourceUri)) {
      return;
    }
    
    DataInputStream dataStream;
    int i, numData;
    String dataId;
    dataStream = new DataInputStream(engine.getClass().getResourceAsStream(sourceUri));  
    try {
      // read count values
      numData = dataStream.readShort();
      
      // read data
      for (i = 0; i < numData; i++) {
        // Records follow one another with no length field, so each AnimatedSprite constructor must
        // read exactly its own record for the next id to be found.
        dataId = dataStream.readUTF();
        registerData(dataId, new AnimatedSprite(dataStream));
      }
      
    } catch (Exception e) {
      // nothing to do
    } finally {
      try {
        dataStream.close();
      } catch (Exception e) {
      }
    }
    
    // As with images, the name is recorded even after a failed read, until clearDataCache resets
    // it.
    loadedDataBundle = sourceUri;
  }

  // ************************************************************************************************
  // Clears the image cache.
  // ************************************************************************************************
  public static void clearImageCache() {
    imageCache.clear();
    // Resetting the bundle name lets the same bundle be loaded again after clearing.
    loadedImageBundle = "";
  }

  // ************************************************************************************************
  // Registers animation data.
  // ************************************************************************************************
  public static void registerData(String id, AnimatedSprite animData) {
    // An entry with an existing id replaces the old one.
    dataCache.put(id, animData);
  }
  
  // ************************************************************************************************
  // Returns the registered animation data.
  // ************************************************************************************************
  public static AnimatedSprite getData(String id) {
    // An unknown id returns null.
    return (AnimatedSprite)dataCache.get(id);
  }
  
  // ************************************************************************************************
  // Clears the data cache.
  // ************************************************************************************************
  public static void clearDataCache() {
    dataCache.clear();
    loadedDataBundle = "";
  }

  // ************************************************************************************************
  // Generates a pseudo random number in the given range.
  // ************************************************************************************************
  public static int randomInt(int min, int max) {
    // Maps a random int into min..max inclusive. For example, randomInt(3, 5) takes the absolute
    // value modulo 3, which gives 0 to 2, then adds 3. max must not be less than min.
    return (Math.abs(random.nextInt()) % (max - min + 1)) + min;
  }
  
  // ************************************************************************************************
  // Calls Thread.sleep. Does nothing if milliseconds <= 0.
  // ************************************************************************************************
  public static void sleepMillis(int milliseconds) {
    try {
      // An interrupt ends the sleep early and is swallowed.
      if (milliseconds > 0) {
        Thread.sleep(milliseconds); 
      }
    } catch (InterruptedException e) {
    }
  }

  /**
   * Squares a fixed-point value: the product has 20 fraction bits, so shifting by 10 restores the
   * scale. For example, 2048 (2.0) gives 4096 (4.0). The argument is a long so the product cannot
   * overflow before the shift.
   */
  public static final int fixedSquare(long base) {
    return (int)((base*base) >> 10); 
  }
 
  /**
   * Square root of a fixed-point value by eight Newton steps, starting from (base + 1.0) / 2. Zero
   * or negative input yields 0.
   */
  public static final int fixedSqrt(long base) {
    if (base <= 0) {
      return 0;
    }

    long root = (base+1024) >> 1;
    for (int i = 0; i < 8; i++) {
      // One Newton step, root = (root + base / root) / 2, in fixed point: base is shifted left by
      // 20 so the quotient still has 10 fraction bits after the >> 10. For 4096 (4.0) the root
      // goes 2560, then 2099, then 2048 (2.0), where it stays.
      root = root + (((base<<20) / root) >> 10);
      root >>= 1;
    }
      
    return (int)root; 
  }
  
  // Integer square root of a long, using Newton's method.
  public static final int integerSqrt(long x) {
    // Plain integer square root, rounded down. For 10 the value goes 5, then 3, and stops since 9
    // is not above 10. Zero or negative input returns 0.
    long value = 0;
    if (x > 0) {
      long guess = 1;
      for (value = (guess + x / guess) / 2; value * value > x; value = (value + x / value) / 2) {
      }
    }
    return (int)value;
  }

  public static final int toFixed(int arg) {
    // Converts an integer to fixed point; for example, 3 becomes 3072.
    return arg << 10; 
  }

  public static final long fixedToLong(long base) {
    // Drops the fraction bits; the arithmetic shift rounds toward negative infinity, so -512
    // (-0.5) becomes -1.
    return base >> 10; 
  }

  public static final int fixedRound(int base) {
    // Rounds to the nearest integer, with exact halves going down: 1536 (1.5) gives 1 and 1537
    // gives 2. For negative values the remainder is never positive, so the result is the floor
    // from the shift.
    if (base%1024 > 512) {
      return (base>>10)+1;
    }
    return (base>>10);
  }
  
  public static final int fixedMultiply(int a, int b) {
    // The product is taken in int before the shift, so a and b must keep it within int range. For
    // example, 46.0 times itself (47104 times 47104) already exceeds it, while fixedSquare works
    // in long.
    return (a*b) >> 10; 
  }
  
  public static final int fixedDistance(int x1, int y1, int x2, int y2) {
    // Distance between two fixed-point points; for example, (0, 0) and (3072, 4096) give 5120,
    // that is 5.0.
    return fixedHypot(x1 - x2, y1 - y2);
  }

  public static final int fixedHypot(int a, int b) {
    // In that example the squares are 9216 and 16384, summing to 25600 (25.0). The two ints are
    // added before fixedSqrt, so their sum must stay within int range.
    return fixedSqrt(fixedSquare(a)+fixedSquare(b));
  }
}
