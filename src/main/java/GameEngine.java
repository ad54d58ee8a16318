/*
 * Runs the game on its own thread as a fixed 125 ms loop, moving between a splash screen, menus,
 * level loading, play and result screens through one static integer state. Each frame, run() may
 * hand the state to advanceState, then calls updateFrame, which passes key input to the level
 * screen, the world and the active sprite list and reads the next state back from the menu marker
 * or from the level and sprites. advanceState handles values from 4096 upward at once, and
 * positive values after an idle delay; it tears down and rebuilds the sprite list for each screen
 * and usually leaves the state at -1 or 0. Sprites sit in a fixed 40-slot array, and removals are
 * queued and applied after updates. Starting a level reads a binary level resource into the world
 * before the screen's startLevel is called.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Implements Runnable so that start() can run it on a fresh thread. Much of the state is static
 * and so is shared by every instance and by static callers such as addSprite and getState.
 */
class GameEngine implements Runnable {
    public static int debugCounter = 0;
    private static PeteyAndJaydee midlet = null;
    private static GameCanvas canvas = null;
    private static MusicPlayer audio = null;
    private static String lastMessage = null;
    /**
     * The run loop keeps going only while this field refers to the thread running it. Assigning
     * null, or a new thread, makes the old thread leave after its current frame.
     */
    private volatile Thread gameThread;
    /**
     * Milliseconds left in the current 125 ms frame, as computed at the end of each loop pass.
     */
    private volatile int sleepTime;
    /**
     * Set by pause() when the canvas is hidden and cleared by resume(). While it is true,
     * updateFrame does nothing and run does not advance the state.
     */
    private volatile boolean paused;
    /**
     * Becomes true once a frame has read input while the canvas was shown. A hidden canvas pauses
     * the game only after that, and loadLevel resets it for each new level.
     */
    private volatile boolean wasShown;
    /**
     * -3 means the splash screen is not yet built and -2 means it is showing. -1 and 0 are resting
     * values that run never advances. 1 to 3 are end-of-level results taken after the idle delay,
     * and values from 4096 up are requests that advanceState handles on the next frame.
     */
    private static volatile int state;
    private static int currentLevel;
    /**
     * Counts up by 125 per frame while the state waits to be advanced, and reaching 3000 triggers
     * advanceState. That is 24 frames, about 3 s. onInputEvent may jump it past the limit.
     */
    private int idleTimer;
    /**
     * Update and paint order follow insertion order, so later sprites draw on top. Only the first
     * activeCount slots are filled.
     */
    private static Element[] activeSprites;
    /**
     * Sprites waiting to be taken out of activeSprites. They are removed in a batch by
     * removeQueuedSprites.
     */
    private static Element[] removedSprites;
    private static GameScreen level;
    private static GameWorld world;
    private static int activeCount;
    private static int removeCount;
    /**
     * While true, paint draws the loading text over everything else.
     */
    private boolean loading;
    /**
     * Page of the level-select screen, eight levels per page. It is moved by cases 4602 and 4603
     * and reset to 0 when a level starts.
     */
    private int menuPage;
    /**
     * Starting cursor position handed to the level-select marker.
     */
    private int scrollOffset;
    /**
     * Menu cursor sprite. When it is set, updateFrame takes the next state from it instead of from
     * the level, and paint draws an overlay band for it when a level exists.
     */
    private volatile Sprite marker;
    /**
     * Starting cursor row for the options screen and the pause menu. The pause menu resets it to 0
     * once it has been built.
     */
    private int menuOption;
    private boolean firstLevelStarted;
    
    /**
     * Column x offsets for the three-column highscore table.
     */
    static final int[] columnStops = { 0, 20, 122 };
    /**
     * Passed to TextBox in the same argument position as columnStops, for the two-column result
     * table.
     */
    static final int[] rowStops = { 0, 122 };
    
    /**
     * Does not start the thread, so start() must be called. State -3 makes the first frame build
     * the splash screen.
     */
    public GameEngine(final PeteyAndJaydee midlet, final GameCanvas canvas) {
        this.gameThread = null;
        this.sleepTime = 0;
        this.paused = false;
        this.wasShown = false;
        this.idleTimer = 0;
        this.marker = null;
        this.menuPage = 0;
        this.loading = false;
        this.menuOption = 0;
        GameEngine.midlet = midlet;
        GameEngine.canvas = canvas;
        GameEngine.activeSprites = new Element[40];
        GameEngine.removedSprites = new Element[40];
        GameEngine.activeCount = 0;
        GameEngine.removeCount = 0;
        GameEngine.state = -3;
        this.firstLevelStarted = false;
    }
    
    public void run() {
        Thread t = Thread.currentThread();
        try {
            // start() replaces gameThread, and loadLevel calls start() from this very thread. The
            // current thread then ends after this frame while the new one carries on.
            while (t == this.gameThread) {
                final long start = System.currentTimeMillis();
                // The MusicPlayer is created here, on the first frame, so audio stays null until
                // then. resume() checks for that.
                if (GameEngine.state == -3) {
                    this.clearSprites();
                    GameEngine.audio = new MusicPlayer(GameEngine.midlet);
                    this.addSprite(new ScrollingImage("/splash.png", 0, 0));
                    GameEngine.audio.play(1);
                    GameEngine.state = -2;
                }
                // -1 and 0 are resting states that wait for input instead of a timer.
                if (!this.paused && GameEngine.state != 0 && GameEngine.state != -1) {
                    // Requests from 4096 upward are handled on the next frame, with no idle delay.
                    if (GameEngine.state >= 4096) {
                        this.advanceState();
                    }
                    else if (this.idleTimer < 3000) {
                        this.idleTimer += 125;
                    }
                    else {
                        // After 3000 ms in a waiting state such as the splash (-2) or a level
                        // result (1 to 3), the state is advanced automatically.
                        this.advanceState();
                    }
                }
                // The elapsed value is always 125, even when a frame ran longer.
                this.updateFrame(125);
                if (GameEngine.canvas.isShown()) {
                    GameEngine.canvas.repaint();
                    GameEngine.canvas.serviceRepaints();
                    // Menus in state -1 resume on their own once the canvas shows again. In-game
                    // state 0 stays paused until onInputEvent resumes it.
                    if (this.paused && GameEngine.state == -1) {
                        this.resume();
                    }
                }
                // Keeps each frame at 125 ms. For example, a frame that took 40 ms sleeps 85 ms,
                // and one that took 120 ms leaves 5, which is not above 6, so the thread only
                // yields.
                this.sleepTime = (int)(125L - (System.currentTimeMillis() - start));
                if (this.sleepTime > 6) {
                    PeteyAndJaydee.sleepMillis(this.sleepTime);
                }
                else {
                    Thread.yield();
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Works only while not paused and either in a resting state or with a marker present. It reads
     * the pressed and held keys once, so each press is seen by exactly one frame.
     */
    public void updateFrame(final int elapsed) {
        if (!this.paused && (GameEngine.state == -1 || GameEngine.state == 0 || this.marker != null)) {
            if (GameEngine.canvas.isShown()) {
                final int pressed = GameEngine.canvas.consumePressed();
                final int keys = GameEngine.canvas.getHeldKeys();
                this.wasShown = true;
                if (this.marker != null) {
                    // The marker gets elapsed 0 here. A marker that was also added to the sprite
                    // list is updated a second time in the loop below.
                    this.marker.update(pressed, keys, 0);
                }
                else if ((pressed & 0x60000000) != 0x0) {
                    this.setupMenuState();
                    return;
                }
                // Holds the lock that clearSprites and removeQueuedSprites also take, so the
                // sprite list does not change in the middle of an update pass.
                synchronized (this) {
                    try {
                        // With a marker over a running game (state 0), the level, world and
                        // sprites are not updated, so play freezes while only the marker moves.
                        if (this.marker == null || GameEngine.state == -1) {
                            if (GameEngine.level != null) {
                                GameEngine.level.update(pressed, keys, elapsed);
                            }
                            if (GameEngine.world != null) {
                                GameEngine.world.update(pressed, keys, elapsed);
                            }
                            for (int i = 0; i < GameEngine.activeCount; ++i) {
                                GameEngine.activeSprites[i].update(pressed, keys, elapsed);
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Removals queued during the updates are applied before states are read, so
                    // removed sprites no longer vote on the state.
                    this.removeQueuedSprites();
                    if (this.marker != null) {
                        // A marker alone decides the next state, for example a menu selection such
                        // as 4096.
                        GameEngine.state = this.marker.getState();
                    }
                    else {
                        // The level's state is the base and then the largest sprite state wins.
                        // For example, level 0 with a text box reporting 4736 gives 4736. With no
                        // level and no sprites, the state is left unchanged.
                        if (GameEngine.level != null) {
                            GameEngine.state = GameEngine.level.getState();
                        }
                        for (int i = 0; i < GameEngine.activeCount; ++i) {
                            GameEngine.state = Math.max(GameEngine.state, GameEngine.activeSprites[i].getState());
                        }
                    }
                    // Applies any removals queued by the getState calls.
                    this.removeQueuedSprites();
                }
                // Restarts the idle delay whenever a result such as 1 is reported, so the result
                // screen follows a full 3000 ms later.
                if (GameEngine.state > 0 && GameEngine.state < 4096) {
                    this.idleTimer = 0;
                }
            }
            else if (this.wasShown) {
                this.pause();
            }
        }
    }
    
    /**
     * Dispatches on the current state. Each screen case clears the marker's children and the
     * sprite list before building its own sprites, then parks the state at -1 or 0, or sets
     * another request such as 4096 for the next frame.
     */
    private void advanceState() {
        // The splash (-2) and other non-positive states with no marker lead to the main menu.
        if (this.marker == null && GameEngine.state < 1) {
            this.setupMenuState();
            return;
        }
        switch (GameEngine.state) {
            case 1: {
                int bonusCount = 0;
                int seconds = 0;
                int points = 0;
                boolean newRecord = false;
                // Case 1 is a completed level. It scores the level, tears down the game, loads the
                // menu bundles and shows a result table.
                if (this.marker != null) {
                    this.marker.clearChildren();
                }
                this.clearSprites();
                this.marker = null;
                if (GameEngine.level != null) {
                    bonusCount = GameEngine.level.getRemainingCount();
                    final int millis = GameEngine.level.getTimeLeft();
                    // time left rounded up to whole seconds
                    if (millis % 1000 != 0) {
                        seconds = millis / 1000 + 1;
                    }
                    else {
                        seconds = millis / 1000;
                    }
                    // Worked example: 12 001 ms rounds up to 13 s, and with 2 items left that is 1000
                    // + 1300 + 1000 = 3300 points. More seconds add points here.
                    points = 1000 + seconds * 100 + bonusCount * 500;
                    GameEngine.level.releaseImages();
                    GameEngine.level = null;
                }
                if (GameEngine.world != null) {
                    GameEngine.world.clear();
                }
                GameEngine.world = null;
                // Caches are emptied and collected before the menu bundles load, so the game
                // images are released first.
                System.gc();
                PeteyAndJaydee.clearImageCache();
                PeteyAndJaydee.clearDataCache();
                System.gc();
                PeteyAndJaydee.loadImageBundle("/menu.set");
                PeteyAndJaydee.loadImageBundle("/lang_EN_menu.set");
                PeteyAndJaydee.loadImageBundle("/lang_EN_both.set");
                // currentLevel counts from 1 and score slots from 0. Only a strictly higher score
                // counts as a new record.
                if (points > ScoreStore.getScore(GameEngine.currentLevel - 1)) {
                    newRecord = true;
                    ScoreStore.setScore(GameEngine.currentLevel - 1, points, null, true);
                }
                // After finishing level 3 while lastLevel is 2, lastLevel becomes 3, and level
                // select then treats 3 + 1 = 4 levels as open.
                if (GameEngine.currentLevel < 8 && GameEngine.currentLevel > ScoreStore.getLastLevel()) {
                    ScoreStore.setLastLevel(GameEngine.currentLevel);
                }
                // Two columns, labels and values. A new record needs one more row for the
                // highscore line.
                final String[][] results;
                if (newRecord) {
                    results = new String[2][9];
                }
                else {
                    results = new String[2][8];
                }
                final int[] columnAlign = { Graphics.LEFT, Graphics.RIGHT };
                // wellDoneText stays as the fallback if the pick falls outside 1 to 5.
                String cheer = PeteyAndJaydee.wellDoneText;
                // randomInt(1, 5) chooses one of five cheer texts, from a different set when a new
                // record was set.
                final int pick = PeteyAndJaydee.randomInt(1, 5);
                if (newRecord) {
                    if (pick == 1) {
                        cheer = PeteyAndJaydee.wowText;
                    }
                    else if (pick == 2) {
                        cheer = PeteyAndJaydee.unbelievableText;
                    }
                    else if (pick == 3) {
                        cheer = PeteyAndJaydee.madeItText;
                    }
                    else if (pick == 4) {
                        cheer = PeteyAndJaydee.complimentsText;
                    }
                    else if (pick == 5) {
                        cheer = PeteyAndJaydee.goodOnYouText;
                    }
                }
                else if (pick == 1) {
                    cheer = PeteyAndJaydee.wellDoneText;
                }
                else if (pick == 2) {
                    cheer = PeteyAndJaydee.yeahText;
                }
                else if (pick == 3) {
                    cheer = PeteyAndJaydee.congratulationsText;
                }
                else if (pick == 4) {
                    cheer = PeteyAndJaydee.complimentsTitle;
                }
                else if (pick == 5) {
                    cheer = PeteyAndJaydee.respectText;
                }
                // Value cells sit beside their labels in the same row and blank rows give spacing.
                // For example, 125 seconds shows as "2 min 5 s" beside the time label.
                results[0][0] = cheer;
                if (newRecord) {
                    results[0][1] = PeteyAndJaydee.newHighscoreText;
                    results[0][2] = PeteyAndJaydee.highscoreLevelPrefix + GameEngine.currentLevel + PeteyAndJaydee.exclamationMark;
                    results[0][3] = "";
                    results[0][4] = PeteyAndJaydee.scoreLabel;
                    results[0][5] = PeteyAndJaydee.timeLabel;
                    results[0][6] = PeteyAndJaydee.remainingLabel;
                    results[0][7] = PeteyAndJaydee.itemsLabel;
                    results[0][8] = PeteyAndJaydee.totalLabel;
                }
                else {
                    results[0][1] = PeteyAndJaydee.levelPrefix + GameEngine.currentLevel + PeteyAndJaydee.completedSuffix;
                    results[0][2] = "";
                    results[0][3] = PeteyAndJaydee.scoreLabel;
                    results[0][4] = PeteyAndJaydee.timeLabel;
                    results[0][5] = PeteyAndJaydee.remainingLabel;
                    results[0][6] = PeteyAndJaydee.itemsLabel;
                    results[0][7] = PeteyAndJaydee.totalLabel;
                }
                results[1][0] = "";
                results[1][1] = "";
                results[1][2] = "";
                results[1][3] = "";
                if (newRecord) {
                    results[1][4] = "";
                    results[1][5] = seconds / 60 + " min " + seconds % 60 + " s";
                    results[1][6] = "";
                    results[1][7] = String.valueOf(bonusCount);
                    results[1][8] = String.valueOf(points);
                }
                else {
                    results[1][4] = seconds / 60 + " min " + seconds % 60 + " s";
                    results[1][5] = "";
                    results[1][6] = String.valueOf(bonusCount);
                    results[1][7] = String.valueOf(points);
                }
                this.addSprite(new ScrollingImage("/menu_bg.png", 0, 0));
                // Levels below 8 pass 2 and the last level passes 3, in the same slot where other
                // text screens pass 4736. These values match cases 2 and 3 of this switch.
                if (GameEngine.currentLevel < 8) {
                    this.addSprite(new TextBox(results, 4, 43, 124, 90, GameEngine.rowStops, columnAlign, 0xFFFFFF, 2, -1, 8, true));
                }
                else {
                    this.addSprite(new TextBox(results, 4, 43, 124, 90, GameEngine.rowStops, columnAlign, 0xFFFFFF, 3, -1, 8, true));
                }
                GameEngine.getAudio().stop();
                // -1 keeps the result on screen until input changes the state.
                GameEngine.state = -1;
                break;
            }
            // Screen between levels. Its marker carries 4864, which case 4864 turns into the start
            // of the next level, and 4736, which returns to the main menu.
            case 2: {
                this.clearSprites();
                this.marker = null;
                this.addSprite(new ScrollingImage("/menu_bg.png", 0, 0));
                this.addSprite(new ScrollingImage("/menu_interlvl.png", 23, 78));
                this.marker = new Sprite("/menu_marker_xxl.png", 7, 78, 12, 0, 2, 2, 4864, 4736, -1, 0, 0, 0, -1, null, 0, -1);
                this.addSprite(this.marker);
                GameEngine.state = -1;
                break;
            }
            // The final total adds the scores of levels 1 to 8 from slots 0 to 7 and stores the
            // sum in slot 8.
            case 3: {
                int totalScore = 0;
                if (this.marker != null) {
                    this.marker.clearChildren();
                }
                this.clearSprites();
                this.marker = null;
                if (GameEngine.level != null) {
                    GameEngine.level.releaseImages();
                }
                GameEngine.level = null;
                if (GameEngine.world != null) {
                    GameEngine.world.clear();
                }
                GameEngine.world = null;
                System.gc();
                for (int i = 0; i < 8; ++i) {
                    totalScore += ScoreStore.getScore(i);
                }
                ScoreStore.setScore(8, totalScore, null, true);
                final String text = PeteyAndJaydee.finalWinPrefix + String.valueOf(totalScore) + PeteyAndJaydee.finalWinSuffix;
                this.addSprite(new ScrollingImage("/menu_bg.png", 0, 0));
                this.addSprite(new TextBox(text, 4, 43, 124, 90, Graphics.LEFT, 0xFFFFFF, 4736, -1, 8, true));
                GameEngine.state = -1;
                break;
            }
            // Level select. Rows sit 12 px apart from y 43, so on page 0 levels 1 to 8 are drawn
            // at y 43 to 127.
            case 4096: {
                if (this.marker != null) {
                    this.marker.clearChildren();
                }
                this.clearSprites();
                this.marker = null;
                this.addSprite(new ScrollingImage("/menu_bg.png", 0, 0));
                if (this.scrollOffset >= 8) {
                    this.addSprite(new ScrollingImage("/view_up.png", 59, 38));
                }
                if (8 - this.menuPage * 8 > 8) {
                    this.addSprite(new ScrollingImage("/view_down.png", 59, 85));
                }
                // lastLevel + 1 is the number of open levels, and rows with an index j below it
                // use the "on" images.
                final int completed = ScoreStore.getLastLevel() + 1;
                int firstLevel = this.menuPage * 8;
                int maxLevel = firstLevel + 8;
                if (maxLevel > 8) {
                    maxLevel = 8 - maxLevel % 8;
                }
                while (maxLevel > 8) {
                    maxLevel -= 8;
                }
                int col = 0;
                for (int j = firstLevel; j < maxLevel + 8 * this.menuPage && j < 8; ++j, ++col) {
                    // For levels 1 to 8, tens is 0, so a blank image comes before the single
                    // digit. For example, j = 4 draws "/menu_5_on.png" at y 91 when j < completed.
                    final int tens = (j + 1) / 10;
                    final int y = 43 + col * 12;
                    if (j < completed) {
                        this.addSprite(new ScrollingImage("/menu_lvl_on.png", 44, y));
                        if (tens == 0) {
                            this.addSprite(new ScrollingImage("/menu_space.png", 78, y));
                            this.addSprite(new ScrollingImage("/menu_" + (j + 1) + "_on.png", 82, y));
                        }
                        else {
                            this.addSprite(new ScrollingImage("/menu_" + tens + "_on.png", 78, y));
                            this.addSprite(new ScrollingImage("/menu_" + (j - tens * 10 + 1) + "_on.png", 82, y));
                        }
                    }
                    else {
                        this.addSprite(new ScrollingImage("/menu_lvl_off.png", 44, y));
                        if (tens == 0) {
                            this.addSprite(new ScrollingImage("/menu_space.png", 78, y));
                            this.addSprite(new ScrollingImage("/menu_" + (j + 1) + "_off.png", 82, y));
                        }
                        else {
                            this.addSprite(new ScrollingImage("/menu_" + tens + "_off.png", 78, y));
                            this.addSprite(new ScrollingImage("/menu_" + (j - tens * 10 + 1) + "_off.png", 82, y));
                        }
                    }
                }
                // One text per row, shown as the marker's child. For example, with completed 4 on
                // page 0, rows 4 to 7 get the locked text and the others stay empty.
                final Element[][] lockTexts = new Element[maxLevel][1];
                for (int k = 0; k < maxLevel; ++k) {
                    String desc = "";
                    if (k >= completed - this.menuPage * 8) {
                        desc = PeteyAndJaydee.levelLockedText;
                    }
                    lockTexts[k][0] = new TextBox(desc, 0, 142, 132, 35, Graphics.LEFT, 0xFFFFFF, 0, -1, 8, false);
                }
                // 4352 is the first of the level-start cases below, 4736 returns to the main menu,
                // and 4602 is the next-page case.
                this.marker = new Sprite("/menu_marker.png", 23, 43, 12, 8 * this.menuPage, maxLevel, completed, 4352, 4736, -1, this.scrollOffset, 0, 0, -1, lockTexts, 4602, 8);
                this.addSprite(this.marker);
                GameEngine.state = -1;
                break;
            }
            // Options screen, with back, tutor and sound rows 12 px apart from y 55. The marker's
            // 8448 is the value of the case that returns to the main menu, and cases 8446 to 8450
            // toggle a setting and rebuild this screen.
            case 4097: {
                if (this.marker != null) {
                    this.marker.clearChildren();
                }
                this.clearSprites();
                this.marker = null;
                this.addSprite(new ScrollingImage("/menu_bg.png", 0, 0));
                this.addSprite(new ScrollingImage("/menu_back.png", 40, 55));
                this.addSprite(new ScrollingImage("/menu_tutor.png", 40, 67));
                if (SettingsStore.isTutorEnabled()) {
                    this.addSprite(new ScrollingImage("/menu_on.png", 75, 67));
                }
                else {
                    this.addSprite(new ScrollingImage("/menu_off.png", 75, 67));
                }
                this.addSprite(new ScrollingImage("/menu_sound.png", 40, 79));
                if (SettingsStore.isSoundEnabled()) {
                    this.addSprite(new ScrollingImage("/menu_on.png", 75, 79));
                }
                else {
                    this.addSprite(new ScrollingImage("/menu_off.png", 75, 79));
                }
                this.marker = new Sprite("/menu_marker.png", 23, 55, 12, 0, 3, 3, 8448, -1, -1, this.menuOption, 0, 0, -1, null, 0, -1);
                this.addSprite(this.marker);
                GameEngine.state = -1;
                break;
            }
            // Highscore table, three columns by eleven rows: eight levels, a separator, the total
            // label and the total.
            case 4098: {
                if (this.marker != null) {
                    this.marker.clearChildren();
                }
                this.clearSprites();
                this.marker = null;
                this.addSprite(new ScrollingImage("/menu_bg.png", 0, 0));
                final String[][] grid = new String[3][11];
                final int[] columnAlign = { Graphics.LEFT, Graphics.LEFT, Graphics.RIGHT };
                int savedScore = 0;
                for (int i = 0; i < 8; ++i) {
                    grid[0][i] = PeteyAndJaydee.levelLabel + String.valueOf(i + 1) + ": ";
                    grid[1][i] = ScoreStore.getName(i);
                    grid[2][i] = "" + ScoreStore.getScore(i);
                    savedScore += ScoreStore.getScore(i);
                }
                // The total is recomputed from slots 0 to 7 and stored in slot 8 before being
                // shown, so row 10 reads back that sum.
                ScoreStore.setScore(8, savedScore, null, true);
                grid[0][8] = PeteyAndJaydee.separatorLine;
                grid[1][8] = "";
                grid[2][8] = "";
                grid[0][9] = PeteyAndJaydee.totalLabel;
                grid[1][9] = "";
                grid[2][9] = "";
                grid[0][10] = PeteyAndJaydee.scoreSuffix;
                grid[1][10] = "";
                grid[2][10] = "" + ScoreStore.getScore(8);
                final Element[][] table = new Element[1][1];
                table[0][0] = new TextBox(grid, 4, 43, 124, 90, GameEngine.columnStops, columnAlign, 0xFFFFFF, 0, -1, 8, true);
                // The marker is placed off screen at y -100 and exists only to hold the table as
                // its child. Its result values are all 4736, back to the main menu.
                this.marker = new Sprite("/menu_marker.png", 0, -100, 0, 0, 1, 1, 4736, 4736, 4736, 0, 0, 0, -1, table, 0, -1);
                this.addSprite(this.marker);
                GameEngine.state = -1;
                break;
            }
            case 4099: {
                if (this.marker != null) {
                    this.marker.clearChildren();
                }
                this.clearSprites();
                this.marker = null;
                this.addSprite(new ScrollingImage("/menu_bg.png", 0, 0));
                this.addSprite(new TextBox(PeteyAndJaydee.introText, 4, 43, 124, 90, Graphics.LEFT, 0xFFFFFF, 4736, -1, 8, true));
                GameEngine.state = -1;
                break;
            }
            case 4100: {
                if (this.marker != null) {
                    this.marker.clearChildren();
                }
                this.clearSprites();
                this.marker = null;
                this.addSprite(new ScrollingImage("/menu_bg.png", 0, 0));
                // getAppProperty reads the MIDlet-Version attribute from the application
                // descriptor or manifest.
                final String version = "\n" + PeteyAndJaydee.versionLabel + " " + GameEngine.midlet.getAppProperty("MIDlet-Version");
                final String info = PeteyAndJaydee.gameTitle + version + "\n\n" + PeteyAndJaydee.copyrightText;
                this.addSprite(new TextBox(info, 4, 43, 124, 90, Graphics.LEFT, 0xFFFFFF, 4736, -1, 8, true));
                GameEngine.state = -1;
                break;
            }
            case 4101: {
                if (this.marker != null) {
                    this.marker.clearChildren();
                }
                this.clearSprites();
                this.marker = null;
                GameEngine.midlet.exitGame();
                break;
            }
            // Level starts. For example, 4352 gives currentLevel 1 and 4355 gives 4.
            case 4352:
            case 4353:
            case 4354:
            case 4355:
            case 4356:
            case 4357:
            case 4358:
            case 4359:
            case 4360:
            case 4361:
            case 4362:
            case 4363:
            case 4364:
            case 4365:
            case 4366: {
                this.scrollOffset = 0;
                this.menuPage = 0;
                GameEngine.currentLevel = GameEngine.state - 4352 + 1;
                if (this.marker != null) {
                    this.marker.clearChildren();
                }
                this.clearSprites();
                this.marker = null;
                GameEngine.lastMessage = null;
                this.removeQueuedSprites();
                // The background and loading text are painted synchronously through
                // serviceRepaints so they appear before the slow loading below. The background is
                // then queued and removed straight away.
                final Element loadingBackground = this.addSprite(new ScrollingImage("/menu_bg.png", 0, 0));
                this.loading = true;
                GameEngine.canvas.repaint();
                GameEngine.canvas.serviceRepaints();
                this.queueRemoval(loadingBackground);
                this.removeQueuedSprites();
                Runtime.getRuntime().gc();
                if (!this.firstLevelStarted) {
                    this.firstLevelStarted = true;
                }
                // Music stops and the menu caches are emptied before the in-game bundles load.
                GameEngine.audio.stop();
                PeteyAndJaydee.clearImageCache();
                PeteyAndJaydee.clearDataCache();
                System.gc();
                PeteyAndJaydee.loadImageBundle("/ingame.set");
                PeteyAndJaydee.loadImageBundle("/lang_EN_ingame.set");
                PeteyAndJaydee.loadImageBundle("/lang_EN_both.set");
                // The world must exist before the screen so that setWorld receives it. Both are
                // reused if still present.
                if (GameEngine.world == null) {
                    GameEngine.world = new GameWorld(GameEngine.currentLevel);
                }
                if (GameEngine.level == null) {
                    GameEngine.level = new GameScreen();
                    GameEngine.level.setWorld(GameEngine.world);
                    GameEngine.world.setScreen(GameEngine.level);
                }
                PeteyAndJaydee.loadDataBundle("/sprites.set");
                // Reads the level file and starts a new game thread. This thread finishes the
                // current frame and then leaves its loop.
                this.loadLevel();
                this.loading = false;
                GameEngine.audio.play(0);
                // Overrides the -1 that loadLevel set, so the level begins in play state 0.
                GameEngine.state = 0;
                break;
            }
            // Next page of level select. From page 0 it moves to page 1 with the cursor at 8.
            // State 4096 rebuilds the screen on the next frame.
            case 4602: {
                if (this.marker != null) {
                    this.marker.clearChildren();
                }
                this.clearSprites();
                this.marker = null;
                this.addSprite(new ScrollingImage("/menu_bg.png", 0, 0));
                this.scrollOffset = 7;
                if (this.menuPage < 1) {
                    ++this.menuPage;
                    this.scrollOffset = this.menuPage * 8;
                }
                GameEngine.state = 4096;
                break;
            }
            // Previous page. From page 1 it moves to page 0 with the cursor at 7, and on page 0
            // the cursor goes to 0.
            case 4603: {
                if (this.marker != null) {
                    this.marker.clearChildren();
                }
                this.clearSprites();
                this.marker = null;
                this.addSprite(new ScrollingImage("/menu_bg.png", 0, 0));
                this.scrollOffset = 0;
                if (this.menuPage > 0) {
                    this.scrollOffset = 8 * this.menuPage - 1;
                    --this.menuPage;
                }
                GameEngine.state = 4096;
                break;
            }
            case 4607: {
                if (GameEngine.world != null) {
                    GameEngine.world.removeTrailing();
                }
                if (GameEngine.level != null) {
                    GameScreen.setStateFlags(32);
                }
                GameEngine.state = 0;
                break;
            }
            // Closes a marker overlay. 4608 resumes play in state 0, and 4864 asks for the next
            // level, for example 4352 + 3 = 4355, which is level 4 when currentLevel is 3. The
            // pause-menu marker is not in the sprite list, so the removal finds nothing there.
            case 4608:
            case 4864: {
                if (this.marker != null) {
                    this.marker.clearChildren();
                }
                this.queueRemoval(this.marker);
                this.marker = null;
                this.removeQueuedSprites();
                GameEngine.state = ((GameEngine.state == 4864) ? (4352 + GameEngine.currentLevel) : 0);
                break;
            }
            // Toggles the tutor setting. From the pause menu (4609) the pause menu is rebuilt with
            // the cursor on row 1, and otherwise the options screen is rebuilt.
            case 4609:
            case 8447:
            case 8449: {
                if (this.marker != null) {
                    this.marker.clearChildren();
                }
                this.marker = null;
                this.menuOption = 1;
                // Each case in this switch that reaches this line flips the setting once, so the
                // toggle takes effect once per selection.
                SettingsStore.setTutorEnabled(!SettingsStore.isTutorEnabled());
                if (GameEngine.state == 4609) {
                    GameEngine.state = 0;
                    this.setupMenuState();
                    break;
                }
                GameEngine.state = 4097;
                break;
            }
            // Pause-menu sound toggle. Turning sound off also stops the music. The pause menu is
            // then rebuilt with the cursor on row 2.
            case 4610: {
                if (this.marker != null) {
                    this.marker.clearChildren();
                }
                this.marker = null;
                this.menuOption = 2;
                SettingsStore.setSoundEnabled(!SettingsStore.isSoundEnabled());
                if (!SettingsStore.isSoundEnabled()) {
                    GameEngine.audio.stop();
                }
                GameEngine.state = 0;
                this.setupMenuState();
                break;
            }
            // Quits to the main menu. It unlinks world and screen from each other, releases
            // images, stops music and empties the caches. State -1 makes setupMenuState take its
            // main-menu branch.
            case 4611:
            case 4736:
            case 4865: {
                if (GameEngine.world != null) {
                    GameEngine.world.clear();
                    GameEngine.world.setScreen(null);
                }
                if (GameEngine.level != null) {
                    GameEngine.level.releaseImages();
                    GameEngine.level.setWorld(null);
                }
                if (this.marker != null) {
                    this.marker.clearChildren();
                }
                GameEngine.audio.stop();
                this.clearSprites();
                this.marker = null;
                GameEngine.level = null;
                GameEngine.world = null;
                this.removeQueuedSprites();
                PeteyAndJaydee.clearImageCache();
                PeteyAndJaydee.clearDataCache();
                System.gc();
                GameEngine.state = -1;
                this.setupMenuState();
                break;
            }
            // Options-screen sound toggle, rebuilding the options screen with the cursor on row 2.
            case 8446:
            case 8450: {
                if (this.marker != null) {
                    this.marker.clearChildren();
                }
                this.marker = null;
                this.menuOption = 2;
                SettingsStore.setSoundEnabled(!SettingsStore.isSoundEnabled());
                GameEngine.state = 4097;
                break;
            }
            // Back from options. State -1 selects the main-menu branch of setupMenuState.
            case 8448: {
                this.menuOption = 0;
                GameEngine.state = -1;
                this.setupMenuState();
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Resets wasShown so that a hidden canvas pauses the new level only after it has been shown.
     * The state is set to -1 before the new thread starts.
     */
    private synchronized void loadLevel() {
        this.loadLevelFile("lvl_" + GameEngine.currentLevel + ".pjl");
        this.wasShown = false;
        GameEngine.state = -1;
        this.start();
    }
    
    /**
     * Discards any pending press so the key that started the thread is not read again by the first
     * frame. Any thread already running ends because gameThread is replaced.
     */
    public synchronized void start() {
        this.resume();
        GameEngine.canvas.consumePressed();
        (this.gameThread = new Thread(this)).start();
    }
    
    /**
     * Setting gameThread to null ends the run loop after its current frame. The sprite arrays are
     * emptied here as well.
     */
    public synchronized void stop() {
        this.gameThread = null;
        GameEngine.audio.stop();
        this.marker = null;
        GameEngine.activeCount = 0;
        GameEngine.removeCount = 0;
        for (int i = 0; i < 40; ++i) {
            GameEngine.activeSprites[i] = null;
            GameEngine.removedSprites[i] = null;
        }
    }
    
    /**
     * Only the background fill is drawn before the splash is built (state -3). After that, the
     * world, the level, any overlay marker and then the sprites are painted in that order, each on
     * top of the previous one.
     */
    public void paint(final Graphics g) {
        g.setColor(0x2D78);
        g.fillRect(0, 0, GameEngine.canvas.getWidth(), GameEngine.canvas.getHeight());
        if (GameEngine.state != -3) {
            if (GameEngine.world != null) {
                GameEngine.world.paint(g);
            }
            if (GameEngine.level != null) {
                GameEngine.level.paint(g);
                // The pause-menu marker is not in the sprite list, so it is painted here over a
                // band from y 48 to 103 with double edge lines. setColor uses only the low 24
                // bits, so the top byte of 0xFF137FDF has no effect.
                if (this.marker != null) {
                    g.setColor(0x2C79);
                    g.fillRect(0, 48, 132, 54);
                    g.setColor(0xFF137FDF);
                    g.drawLine(0, 48, 132, 48);
                    g.drawLine(0, 102, 132, 102);
                    g.drawLine(0, 49, 132, 49);
                    g.drawLine(0, 103, 132, 103);
                    this.marker.paint(g);
                }
            }
            for (int i = 0; i < GameEngine.activeCount; ++i) {
                GameEngine.activeSprites[i].paint(g);
            }
        }
        if (this.loading) {
            // -1 has all 24 colour bits set, which is white.
            g.setColor(-1);
            // x 66 is the middle of the 132 px wide layout.
            g.drawString("Loading...", 66, 80, Graphics.HCENTER | Graphics.TOP);
        }
    }
    
    /**
     * Any input resumes a paused game while the canvas is shown. In a waiting state past 1500 ms,
     * it pushes idleTimer over 3000. For example, a key pressed 1625 ms into the splash opens the
     * menu on the next frame.
     */
    public void onInputEvent(final int keyCode, final int eventKind) {
        if (this.paused && GameEngine.canvas.isShown()) {
            this.resume();
        }
        if (GameEngine.state != 0 && GameEngine.state != -1 && this.idleTimer > 1500) {
            this.idleTimer = 1000000;
        }
    }
    
    /**
     * With the state at -2 or -1, it rebuilds the main menu from scratch. Otherwise, with no
     * marker, it opens the pause menu over the running level. In all cases it discards the press
     * that led here.
     */
    private void setupMenuState() {
        if (GameEngine.state == -2 || GameEngine.state == -1) {
            this.clearSprites();
            if (GameEngine.level != null) {
                GameEngine.level.releaseImages();
            }
            if (GameEngine.world != null) {
                GameEngine.world.clear();
            }
            GameEngine.level = null;
            GameEngine.world = null;
            PeteyAndJaydee.clearImageCache();
            PeteyAndJaydee.clearDataCache();
            System.gc();
            PeteyAndJaydee.loadImageBundle("/menu.set");
            PeteyAndJaydee.loadImageBundle("/lang_EN_menu.set");
            PeteyAndJaydee.loadImageBundle("/lang_EN_both.set");
            this.addSprite(new ScrollingImage("/menu_bg.png", 0, 0));
            // Six rows 12 px apart from y 55. 4096 is the first of the six consecutive cases 4096
            // to 4101, and 4736 is the same return-to-menu value used elsewhere.
            this.marker = new Sprite("/menu_marker.png", 23, 55, 12, 0, 6, 6, 4096, 4736, -1, 0, 0, 0, -1, null, 0, -1);
            this.addSprite(this.marker);
            this.addSprite(new ScrollingImage("/menu_main.png", 39, 55));
            GameEngine.canvas.consumePressed();
            GameEngine.state = -1;
        }
        else if (this.marker == null) {
            final Element[][] menuItems = new Element[1][6];
            menuItems[0][0] = new ScrollingImage("/menu_continue.png", 40, 55);
            menuItems[0][1] = new ScrollingImage("/menu_tutor.png", 40, 67);
            if (SettingsStore.isTutorEnabled()) {
                menuItems[0][2] = new ScrollingImage("/menu_on.png", 75, 67);
            }
            else {
                menuItems[0][2] = new ScrollingImage("/menu_off.png", 75, 67);
            }
            menuItems[0][3] = new ScrollingImage("/menu_sound.png", 40, 79);
            if (SettingsStore.isSoundEnabled()) {
                menuItems[0][4] = new ScrollingImage("/menu_on.png", 75, 79);
            }
            else {
                menuItems[0][4] = new ScrollingImage("/menu_off.png", 75, 79);
            }
            menuItems[0][5] = new ScrollingImage("/menu_exit.png", 40, 91);
            this.marker = new Sprite("/menu_marker.png", 23, 55, 12, 0, 4, 4, 4608, 4608, -1, this.menuOption, 0, 0, -1, menuItems, 0, -1);
            this.menuOption = 0;
            // State 0 stops run from advancing while the menu is open, and updateFrame then
            // updates only the marker.
            GameEngine.state = 0;
        }
        GameEngine.canvas.consumePressed();
    }
    
    public void pause() {
        this.paused = true;
        // Stopping the audio here means nothing plays while the canvas is hidden.
        GameEngine.audio.stop();
    }
    
    public void resume() {
        // audio is null until the first frame creates it, so it is checked before use.
        if (GameEngine.audio != null) {
            GameEngine.audio.release();
        }
        this.paused = false;
    }
    
    /**
     * Returns the element, or null when all 40 slots are full, in which case the element is not
     * shown.
     */
    public static Element addSprite(final Element e) {
        if (GameEngine.activeCount < 40) {
            GameEngine.activeSprites[GameEngine.activeCount++] = e;
            return e;
        }
        return null;
    }
    
    /**
     * Removal waits until the next removeQueuedSprites call, so an element can be queued safely
     * during an update pass.
     */
    public static void queueRemoval(final Element e) {
        GameEngine.removedSprites[GameEngine.removeCount++] = e;
    }
    
    /**
     * Each queued element is found by identity, and the later entries shift left to keep their
     * order. For example, removing B from [A, B, C] leaves [A, C] with a count of 2. Elements that
     * are not found are skipped.
     */
    private synchronized void removeQueuedSprites() {
        for (int i = 0; i < GameEngine.removeCount; ++i) {
            int foundPos;
            for (foundPos = 0; foundPos < GameEngine.activeCount && GameEngine.activeSprites[foundPos] != GameEngine.removedSprites[i]; ++foundPos) {}
            if (foundPos < GameEngine.activeCount) {
                for (int j = foundPos; j < GameEngine.activeCount - 1; ++j) {
                    GameEngine.activeSprites[j] = GameEngine.activeSprites[j + 1];
                }
                --GameEngine.activeCount;
                GameEngine.activeSprites[GameEngine.activeCount] = null;
            }
            GameEngine.removedSprites[i] = null;
        }
        GameEngine.removeCount = 0;
    }
    
    /**
     * Also drops the marker reference. Callers still call clearChildren on the marker first,
     * before this runs.
     */
    public synchronized void clearSprites() {
        GameEngine.activeCount = 0;
        GameEngine.removeCount = 0;
        this.marker = null;
        for (int i = 0; i < 40; ++i) {
            GameEngine.activeSprites[i] = null;
            GameEngine.removedSprites[i] = null;
        }
    }
    
    public static MusicPlayer getAudio() {
        return GameEngine.audio;
    }
    
    public static int getState() {
        return GameEngine.state;
    }
    
    public static int getCurrentLevel() {
        return GameEngine.currentLevel;
    }
    
    /**
     * The level file is read big-endian through DataInputStream. It holds an inventory count
     * followed by item type and item count byte pairs, then an object count followed by
     * per-object records. Each record is a type byte, x and y shorts, animation, orientation and
     * sprite count bytes and a hidden flag byte.
     * Next comes an attachment count with, for each entry, a parent index, an item count and the
     * item indices. The file ends with one skipped byte, the selected index and the queued index.
     */
    private void loadLevelFile(final String fileName) {
        InputStream is = null;
        int[] itemTypes = null;
        int[] itemCounts = null;
        Actor actor = null;
        is = this.getClass().getResourceAsStream(fileName);
        if (is != null) {
            final DataInputStream dataStream = new DataInputStream(is);
            try {
                // readByte is signed, so every count and index here ranges from -128 to 127.
                final int inventoryCount = dataStream.readByte();
                itemTypes = new int[inventoryCount];
                itemCounts = new int[inventoryCount];
                for (int m = 0; m < inventoryCount; ++m) {
                    itemTypes[m] = dataStream.readByte();
                    itemCounts[m] = dataStream.readByte();
                }
                final int objectCount = dataStream.readByte();
                // The object count is given to the world before any object is added.
                GameEngine.world.setMinCount(objectCount);
                for (int i = 0; i < objectCount; ++i) {
                    final int objType = dataStream.readByte();
                    final int posX = dataStream.readShort();
                    final int posY = dataStream.readShort();
                    final int startFrame = dataStream.readByte();
                    final int orientation = dataStream.readByte();
                    final int spriteCount = dataStream.readByte();
                    final boolean hidden = dataStream.readByte() != 0;
                    // A failure while building one object is caught here, so parsing goes on with
                    // the next record, whose bytes follow anyway.
                    try {
                        actor = new Actor(objType, posX, posY, false, false, startFrame, orientation, spriteCount, hidden);
                        GameEngine.world.addObject(actor);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                final int attachedCount = dataStream.readByte();
                for (int i = 0; i < attachedCount; ++i) {
                    final int parentIdx = dataStream.readByte();
                    final int itemCount = dataStream.readByte();
                    for (int n = 0; n < itemCount; ++n) {
                        final int itemIndex = dataStream.readByte();
                        // -1 marks an empty slot
                        if (itemIndex != -1) {
                            // Links the item to its parent in slot n. Both calls receive the same
                            // parent, item and slot.
                            GameWorld.getObject(parentIdx).attachItem(GameWorld.getObject(itemIndex), n);
                            GameWorld.getObject(parentIdx).setAttachment(GameWorld.getObject(itemIndex), n);
                        }
                    }
                }
                // Read only to step over the skipped byte.
                dataStream.readByte();
                GameWorld.selectByIndex(dataStream.readByte());
                GameWorld.queueByIndex(dataStream.readByte());
            }
            catch (Exception ex) {}
            finally {
                try {
                    is.close();
                }
                catch (Exception ex2) {}
            }
        }
        // This runs even when the file is missing, in which case itemTypes and itemCounts are
        // null.
        GameEngine.level.startLevel(itemTypes, itemCounts);
    }
}
