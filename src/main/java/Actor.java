/*
 * Models one game object whose behaviour is chosen by a type index into parallel static tables:
 * sprite resource, animations, step durations, collision outlines, physics constants, role codes
 * and capability flags. On each tick update() takes one of two paths. An active actor moves from
 * key bits and scrolls the world. Otherwise, while bit 128 of the screen state flags is set, a
 * gravity actor sweeps along its velocity in substeps, tests itself against every world object,
 * records contacts in its hit arrays, pushes out with applyHits and reflects with bounce. After
 * motion, per-type rules turn the role of the touched object into animation changes, pushes that
 * tip a target between animations 0 and 1, and timed sequences on blender and toaster attachments
 * that set global state flags. The collision tests record contacts only while bit 128 is set, so
 * the same calls act as plain yes/no tests at other times.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every per-type table below is indexed first by the type field, so row order in each table must
 * follow the type ids; type 3 has no named constant and is written as a literal where it is used.
 */
public class Actor extends Element {
    /**
     * Resource loaded into AnimatedSprite for each type id. Stacked shelf segments load the same
     * path as their owner, while attachment actors load the path of their own type; type 8 loads
     * "/blender.spr" for its body and its two children load the paths at indices 9 and 6.
     */
    private static final String[] spritePaths = {
            "/jaydee.spr",
            "/orange.spr",
            "/seesaw.spr",
            "/scale.spr",
            "/pingpong.spr",
            "/shelf.spr",
            "/petey_spin.spr",
            "/petey_toaster.spr",
            "/blender.spr",
            "/blender_jar.spr",
            "/toaster.spr",
            "/toaster_fire.spr",
            "/jaydee_laugh.spr"
    };
    /**
     * Animations indexed [type][animation]. The frame field picks the animation, and each inner
     * array is the sprite frame order handed to setFrameOrder; for example, type 0 animation 1
     * plays sprite frames 1, 2, 1, 3.
     */
    private static final int[][][] animFrames = {
            {{0}, {1, 2, 1, 3}, {4}, {1}, {0, 1, 5, 1, 0}},
            {{0}, {1, 2, 0}, {2, 1, 0}},
            {{0}, {1}},
            {{0}, {1, 0, 2, 0}},
            {{0}, {1, 2, 0}, {2, 1, 0}},
            {{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}},
            {{0}, {1, 2, 3, 0}, {1, 2, 3, 0}, {1, 3}, {4, 4}},
            {{0}, {1, 1}, {2}},
            {{0}},
            {{0}, {1}},
            {{0}},
            {{0}, {1, 2, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0}},
            {{0, 1}}
    };
    /**
     * Step duration for each animation, same shape as animFrames and in the same units as the 125
     * that update adds per tick, so 250 steps every second tick and 125 every tick. A multi-frame
     * animation needs a positive entry here, because a zero would never drain the timer in
     * update's stepping loop; single-frame animations are never stepped and may hold 0.
     */
    private static final int[][] frameDurations = {
            {0, 125, 250, 0, 250},
            {0, 250, 250},
            {0, 0},
            {0, 125},
            {0, 125, 125},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 250, 125, 125, 250},
            {0, 600, 0},
            {0},
            {0, 0},
            {0},
            {0, 250},
            {375}
    };
    /**
     * X coordinates of the collision polygons, indexed [type][sprite frame number][polygon]. They
     * pair index-for-index with the Y lists in polygonY and are relative to the frame
     * rectangle's left edge.
     */
    private static final int[][][][] polygonX = {
            {
                    {{0, 0, 5, 9, 9}},
                    {{5, 5, 14, 14}, {0, 0, 9, 14, 14}},
                    {{6, 6, 18, 18}, {0, 0, 15, 18, 18}},
                    {{9, 9, 21, 21}, {0, 0, 18, 21, 21}},
                    {{3, 0, 10, 15, 24, 15}},
                    {{0, 0, 6, 13, 13, 9}},
                    {{0, 0, 4, 9, 9}},
                    {{0, 0, 9, 9}, {0, 0, 5, 14, 14}},
                    {{0, 0, 12, 12}, {0, 0, 5, 18, 18}},
                    {{0, 0, 12, 12}, {0, 0, 4, 21, 21}},
                    {{10, 0, 10, 15, 24, 24}},
                    {{0, 0, 7, 13, 13}}
            },
            {new int[0][]},
            {
                    {{0, 0, 10, 15, 15, 4}, {16, 16, 47, 44}, {19, 19, 28, 28}},
                    {{0, 0, 7, 13, 13, 11}, {14, 14, 44, 47}, {20, 18, 28, 28}}
            },
            {new int[0][]},
            {new int[0][]},
            {
                    {{0, 0, 12, 12}},
                    {{0, 0, 12, 12}},
                    {{0, 0, 12, 12}},
                    {{0, 0, 8, 8}},
                    {{0, 5, 5, 0}},
                    {{0, 0, 8, 8}},
                    {{0, 0, 12, 12}},
                    {{0, 0, 12, 12}}
            },
            {new int[0][]},
            {new int[0][]},
            {new int[0][]},
            {new int[0][]},
            {new int[0][]},
            {new int[0][]},
            {new int[0][]},
            {new int[0][]}
    };
    /**
     * Y coordinates matching polygonX, relative to the frame rectangle's top edge. Each Y list
     * must have the same length as its X list.
     */
    private static final int[][][][] polygonY = {
            {
                    {{0, 28, 28, 11, 0}},
                    {{0, 13, 13, 0}, {14, 26, 26, 22, 14}},
                    {{0, 11, 11, 0}, {12, 27, 27, 22, 12}},
                    {{0, 11, 11, 0}, {12, 28, 28, 24, 12}},
                    {{0, 20, 25, 25, 13, 0}},
                    {{0, 28, 28, 23, 13, 0}},
                    {{0, 11, 28, 28, 0}},
                    {{0, 13, 13, 0}, {14, 22, 26, 26, 14}},
                    {{0, 11, 11, 0}, {12, 22, 27, 27, 12}},
                    {{0, 11, 11, 0}, {12, 24, 28, 28, 12}},
                    {{0, 13, 25, 25, 21, 0}},
                    {{0, 24, 28, 28, 0}}
            },
            {new int[0][]},
            {
                    {{9, 13, 13, 10, 6, 6}, {7, 9, 2, 0}, {9, 13, 13, 7}},
                    {{0, 6, 8, 6, 3, 0}, {3, 6, 13, 11}, {8, 13, 13, 9}}
            },
            {new int[0][]},
            {new int[0][]},
            {
                    {{0, 5, 5, 0}},
                    {{0, 4, 8, 4}},
                    {{0, 4, 10, 6}},
                    {{0, 4, 12, 8}},
                    {{12, 12, 0, 0}},
                    {{8, 12, 4, 0}},
                    {{6, 10, 4, 0}},
                    {{4, 8, 4, 0}}
            },
            {new int[0][]},
            {new int[0][]},
            {new int[0][]},
            {new int[0][]},
            {new int[0][]},
            {new int[0][]},
            {new int[0][]}
    };

    /**
     * Collision kinds from typeStats column 0. NONE never collides, BOX uses the sprite
     * rectangle, CIRCLE uses a circle of radius getRadius() around the centre, and POLYGON uses
     * the polygon tables.
     */
    private static final int NONE = 1;
    private static final int BOX = 2;
    private static final int CIRCLE = 3;
    private static final int POLYGON = 4;

    /**
     * Named type ids used as table rows; type 3 is referenced only as a literal in update and
     * toString.
     */
    private static final int TYPE_JAYDEE = 0;
    private static final int TYPE_ORANGE = 1;
    private static final int TYPE_SEESAW = 2;
    private static final int TYPE_PINGPONG = 4;
    private static final int TYPE_SHELF = 5;
    private static final int TYPE_PETEY_SPIN = 6;
    private static final int TYPE_PETEY_TOASTER = 7;
    private static final int TYPE_BLENDER = 8;
    private static final int TYPE_BLENDER_JAR = 9;
    private static final int TYPE_TOASTER = 10;
    private static final int TYPE_TOASTER_FIRE = 11;
    private static final int TYPE_JAYDEE_LAUGH = 12;

    /**
     * State value 4. bounce stops a TYPE_JAYDEE in this state and marks it blocked, and update
     * uses the same literal 4 for the state that plays animation 4 and acts on the target.
     */
    private static final int STATE_FREEFALL = 4;

    /**
     * Columns in order: collision kind, radius, gravity, weight, friction, drag,
     * turnLimit, deadZone, stopLimit, stopSpeed. Friction and drag are out of 1024. A gravity of 0
     * disables all physics for the type.
     */
    private static final int[][] typeStats = {
            {4, 0, 500, 15, 10, 150, 10, 2, 15, 5},
            {3, 7, 500, 20, 100, 120, 10, 5, 25, 7},
            {4, 0, 0, 0, 5, 500, 15, 7, 30, 10},
            {2, 0, 500, 0, 50, 300, 10, 3, 20, 7},
            {3, 4, 500, 40, 300, 50, 15, 4, 30, 8},
            {4, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {2, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {2, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {2, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {2, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {2, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {2, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {1, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };
    /**
     * Role codes read through computeRole by whoever touches an object of this type, indexed
     * [type][sprite frame]. A row with at least as many entries as the sprite has frames is read
     * at the current frame number; a shorter row gives its first entry, and an empty row gives 0.
     */
    private static final int[][] actionCodes = {
            {},
            {4},
            {5},
            {3},
            {4},
            {1, 2, 2, 2, 0, 2, 2, 2},
            {},
            {},
            {4},
            {},
            {4},
            {},
            {}
    };
    /**
     * Capabilities checked through hasFunction. 3 allows toggleFacing, 4 allows cycleFrame, 5
     * allows stacked sprites, and 8 or 9 allows positioned attachments.
     */
    public static final int[][] functions = {
            {2, 3, 6},
            {2, 6},
            {2, 4, 6},
            {2, 6},
            {2, 6},
            {2, 4, 5, 6},
            {},
            {},
            {2, 8},
            {},
            {2, 8},
            {},
            {}
    };
    /**
     * Per-animation offset between successive shelf segments: segment n is drawn at the anchor
     * plus n times (stackDx, stackDy). A negative stackDy stacks upward, which updateBounds,
     * getHeight and the key-driven clamps correct for; animation 4 with three segments puts the
     * top one 24 pixels above the first.
     */
    private static final int[] stackDx = {12, 12, 12, 8, 0, 8, 12, 12};
    private static final int[] stackDy = {0, 4, 6, 8, -12, -8, -6, -4};
    /**
     * Slot 0 is the main sprite that bounds, centre and collision outlines use. Shelves reserve
     * eight slots, one per stackDx entry, and other types reserve exactly one.
     */
    private AnimatedSprite[] sprites = null;
    /**
     * Number of filled sprite slots, never below 1; addSprite cycles it from 1 up to the slot
     * count and back to 1.
     */
    private int spriteCount;
    /**
     * Attachment offsets from the owner sprite's top-left, read by attachItem. Only blender and
     * toaster allocate them, and the blender shake sequence edits them during play until reset()
     * restores them.
     */
    private int[] itemOffsetX;
    private int[] itemOffsetY;
    private int itemCount = 0;
    /**
     * Child actors owned by this one. They are created in the constructor for blender and toaster,
     * positioned by attachItem, and updated, painted, reset, flipped and disposed together with
     * their owner.
     */
    private Actor[] attachments = null;
    /**
     * World coordinates of the sprite anchor, which the constructor puts at the bottom-centre
     * pixel of the drawn frame.
     */
    private int posX;
    private int posY;
    /**
     * Position that reset() restores. saveAnchor and clampToScreen overwrite it, and attachItem
     * saves it each time it repositions a child.
     */
    private int savedX;
    private int savedY;
    /**
     * World coordinates of the current frame rectangle's top-left corner. updateBounds derives
     * them from the sprite's screen position plus scroll, so they are only correct after the
     * sprite position has been synced.
     */
    private int boundLeft;
    private int boundTop;
    /**
     * Scroll position at construction, used only to place the first sprite.
     */
    private int viewX;
    private int viewY;
    /**
     * Index into GameScreen.scrollSteps. It rises by one on each tick a direction key is down and
     * drops to 0 when none is, so held keys accelerate the actor.
     */
    private int moveIndex;
    private int type;
    /**
     * Animation and orientation that reset() restores. cycleFrame and toggleFacing write the
     * current values here, so those edits survive a reset.
     */
    private int startFrame;
    private int startOrientation;
    /**
     * Hidden flag given at construction and reapplied by reset(); isHidden reads the sprite
     * instead.
     */
    private boolean hidden;
    /**
     * Time accumulated toward the next sprite step. update adds 125 per simulated tick and
     * subtracts one duration per step.
     */
    private int animTimer = 0;
    /**
     * Animation index into animFrames[type], not a sprite frame number.
     */
    private int frame;
    /**
     * Sprite steps taken since the last setFrame or reset. The timed sequences in update wait for
     * particular counts.
     */
    private int stepCount = 0;
    /**
     * Current step length for orange and pingpong, derived from the table duration and velX; other
     * types only ever hold the initial table value.
     */
    private int moveDelay;
    /**
     * Role code last taken from a touched object's computeRole, or 0. update maps it to animations
     * and actions.
     */
    private int state;
    /**
     * Object whose role set state. It is cleared on reset and after a push.
     */
    private Actor target;
    /**
     * When true, key bits move the actor and scroll the world, and no physics runs.
     */
    private boolean active;
    private boolean visible;
    /**
     * Collision kind from typeStats column 0: one of NONE, BOX, CIRCLE or POLYGON.
     */
    private int collisionKind;
    private int radius;
    /**
     * Contact phase. 10 means no contact on the last tick and 11 a new contact to resolve. 12
     * means a bounce has already been applied and the actor is sliding along the tracked normal,
     * with substeps carrying on through contacts.
     */
    private int phase;
    /**
     * Contact records written by the collision tests at index hitCount before it is incremented.
     * hitDx/hitDy hold the contact normal, hitX/hitY the contact point, hitPower the fixed-point
     * depth and hitTargets the touched object. The arrays hold ten entries.
     */
    private int[] hitX;
    private int[] hitY;
    private int[] hitDx;
    private int[] hitDy;
    private Actor[] hitTargets;
    private int hitCount;
    /**
     * Normal of the contact that started phase 12. A later contact with a different normal ends
     * the slide.
     */
    private int trackDx;
    private int trackDy;
    /**
     * Substeps spent in phase 12 while touching. bounce reflects regardless of angle once it
     * reaches 5, and the sweep leaves phase 12 when it reaches the substep count.
     */
    private int stallCount;
    /**
     * Set by bounce when differing contacts pin a slow actor. While it is set and velX is 0,
     * applyHits skips push-out; setVelX and setVelY clear it.
     */
    private boolean blocked = false;
    private int[] hitPower;
    /**
     * A positive gravity enables the physics sweep in update and makes hasGravity true; the
     * remaining physics fields are copied from the typeStats columns.
     */
    private int gravity;
    private int weight;
    private int friction;
    private int drag;
    private int velX;
    private int velY;
    private int turnLimit;
    private int deadZone;
    private int stopLimit;
    private int stopSpeed;
    /**
     * Factors out of 1024 applied to small along-surface (dampX) and normal (dampY) bounce
     * components. Each use lowers a factor by 170 while it is above 170, giving 1024, 854, 684,
     * 514, 344, 174 and then 4. reset() and ticks outside the simulation restore 1024.
     */
    private int dampX;
    private int dampY;
    /**
     * Tick countdown started by startTimer. When it reaches 0 during simulation, a toast appears
     * if this actor is the world target, and timerRunning turns off.
     */
    private int fuseTimer;
    private boolean timerRunning;
    /**
     * Shelf outlines shared by every shelf and built once by the first shelf constructed, indexed
     * [sprite frame][segment count - 1][point]. For shelves, animation n shows sprite frame n, so
     * this frame index lines up with stackDx and stackDy.
     */
    private static int[][][] stackedPolygonX;
    private static int[][][] stackedPolygonY;

    /**
     * typeId selects the table rows. Negative x or y spawns the actor at the screen centre, and
     * spriteCount is honoured only for types with function 5. Blender and toaster also build two
     * inactive, invisible child actors.
     */
    public Actor(int typeId, int x, int y, boolean visible, boolean active, int startFrame,
                 int startOrientation, int spriteCount, boolean hidden) {
        this.type = typeId;
        this.visible = visible;
        this.active = active;
        this.frame = startFrame;
        // The scroll captured here places the first sprite on screen before any update runs.
        this.viewX = GameWorld.getScrollX();
        this.viewY = GameWorld.getScrollY();
        // Offsets and the attachment array are allocated here; the children themselves are created
        // only at the end, once this actor's own fields are set.
        switch (type) {
            case TYPE_BLENDER:
                this.itemOffsetX = new int[]{10, 11};
                this.itemOffsetY = new int[]{31, 26};
                this.itemCount = 2;
                this.attachments = new Actor[itemCount];
                break;
            case TYPE_TOASTER:
                this.itemOffsetX = new int[]{17, 17};
                this.itemOffsetY = new int[]{4, 2};
                this.itemCount = 2;
                this.attachments = new Actor[itemCount];
                break;
            default:
                break;
        }
        // Eight slots for shelves match the eight stackDx entries, and addSprite fills them.
        if (type == TYPE_SHELF) {
            sprites = new AnimatedSprite[8];
        } else {
            sprites = new AnimatedSprite[1];
        }
        sprites[0] = new AnimatedSprite(spritePaths[type]);
        // The anchor sits at the bottom centre, so posX/posY name the middle of the bottom row; a
        // 20 x 30 frame anchors at (10, 29).
        sprites[0].setAnchor(sprites[0].getDrawWidth() / 2, sprites[0].getDrawHeight() - 1);
        // Example with scroll (0, 0), a 176 x 208 screen and a 30-pixel-tall sprite: the anchor
        // lands at (88, 119), so the sprite's vertical middle sits at the screen centre.
        if (x >= 0 && y >= 0) {
            posX = x;
            posY = y;
        } else {
            posX = GameWorld.getScrollX() + GameScreen.getScreenWidth() / 2;
            posY = GameWorld.getScrollY() + GameScreen.getScreenHeight() / 2 + sprites[0].getDrawHeight() / 2;
        }
        // The spawn position becomes the reset position.
        savedX = posX;
        savedY = posY;
        // startFrame must be a valid animation index for this type, because setFrame's wrapping is
        // not applied here.
        sprites[0].setFrameOrder(animFrames[type][frame]);
        this.startFrame = startFrame;
        sprites[0].setOrientation(startOrientation);
        this.startOrientation = startOrientation;
        this.target = null;
        // Screen position is world position minus the scroll captured above.
        sprites[0].setPosition(posX - viewX, posY - viewY);
        // The field starts at 1 and addSprite raises it. The loop bound is the parameter of the
        // same name, so a shelf built with 3 calls addSprite twice, and each call also clamps the
        // actor and may recentre the view.
        this.spriteCount = 1;
        if (hasFunction(5)) {
            for (int spriteIndex = this.spriteCount; spriteIndex < spriteCount; spriteIndex++) {
                addSprite();
            }
        }
        // Applied after stacking so that every segment gets the flag.
        setHidden(hidden);
        this.hidden = hidden;
        // Needs the sprite position set above.
        updateBounds();
        this.moveDelay = frameDurations[type][frame];
        this.state = 0;
        this.collisionKind = typeStats[type][0];
        this.radius = typeStats[type][1];
        // The actor starts with no contact.
        this.phase = 10;
        this.gravity = typeStats[type][2];
        this.weight = typeStats[type][3];
        this.friction = typeStats[type][4];
        this.drag = typeStats[type][5];
        this.turnLimit = typeStats[type][6];
        this.deadZone = typeStats[type][7];
        this.stopLimit = typeStats[type][8];
        this.stopSpeed = typeStats[type][9];
        // 1024 means no damping.
        this.dampX = 1024;
        this.dampY = 1024;
        this.hitX = new int[10];
        this.hitY = new int[10];
        this.hitDx = new int[10];
        this.hitDy = new int[10];
        this.hitCount = 0;
        this.hitTargets = new Actor[10];
        this.trackDx = 0;
        this.trackDy = 0;
        this.stallCount = 0;
        this.blocked = false;
        this.hitPower = new int[10];
        clearHits();
        this.velX = 0;
        this.velY = 0;
        // Default fuse, which reset() also restores.
        this.fuseTimer = 50;
        this.timerRunning = false;
        // Children are created at -1 coordinates and inactive, so they sit at the screen centre
        // until updateAttachments moves them to the owner's offsets on the first update or
        // setFrame.
        switch (type) {
            case TYPE_BLENDER:
                attachments[0] = new Actor(TYPE_BLENDER_JAR, -1, -1, false, false, 0, startOrientation, 1, false);
                attachments[1] = new Actor(TYPE_PETEY_SPIN, -1, -1, false, false, 0, startOrientation, 1, false);
                break;
            case TYPE_TOASTER:
                attachments[0] = new Actor(TYPE_PETEY_TOASTER, -1, -1, false, false, 0, startOrientation, 1, false);
                attachments[1] = new Actor(TYPE_TOASTER_FIRE, -1, -1, false, false, 0, startOrientation, 1, false);
                break;
            default:
                break;
        }
        // Shelf outlines are precomputed once for every possible stack height.
        if (type == TYPE_SHELF && stackedPolygonX == null && stackedPolygonY == null) {
            stackedPolygonX = new int[polygonX[5].length][][];
            stackedPolygonY = new int[polygonY[5].length][][];
            // Only polygon 0 of each shelf frame is used. Points 0 and 1 keep the first segment's
            // left edge, and later points move by the stack offset times the segment index, except
            // in animation 4, whose X moves by one offset only. With stack index 2, animation 0's
            // X {0,0,12,12} becomes {0,0,36,36}, and animation 4's Y {12,12,0,0} becomes
            // {12,12,-24,-24}.
            for (int anim = 0; anim < stackedPolygonX.length; anim++) {
                stackedPolygonX[anim] = new int[8][];
                stackedPolygonY[anim] = new int[8][];
                for (int stack = 0; stack < stackedPolygonX[anim].length; stack++) {
                    stackedPolygonX[anim][stack] = new int[polygonX[5][anim][0].length];
                    stackedPolygonY[anim][stack] = new int[polygonY[5][anim][0].length];
                    for (int point = 0; point < stackedPolygonX[anim][stack].length; point++) {
                        if (point > 1) {
                            if (anim != 4) {
                                stackedPolygonX[anim][stack][point] = polygonX[5][anim][0][point] + stackDx[anim] * stack;
                            } else {
                                stackedPolygonX[anim][stack][point] = polygonX[5][anim][0][point] + stackDx[anim];
                            }
                            stackedPolygonY[anim][stack][point] = polygonY[5][anim][0][point] + stackDy[anim] * stack;
                        } else {
                            stackedPolygonX[anim][stack][point] = polygonX[5][anim][0][point];
                            stackedPolygonY[anim][stack][point] = polygonY[5][anim][0][point];
                        }
                    }
                }
            }
        }
    }

    public int getType() {
        return type;
    }

    /**
     * Runs one tick. Key bits valued 2, 4, 32 and 64 move the actor up, left, right and down, and
     * dt is the elapsed time multiplied into velocities. Blender and toaster children are updated
     * after this actor, so the sequences here read their step counts from the previous tick.
     */
    public void update(int pressedKeys, int heldKeys, int dt) {
        int scrollX = GameWorld.getScrollX();
        int scrollY = GameWorld.getScrollY();
        // Start of the tick. The physics sweep computes each substep position from here, so
        // rounding does not accumulate across substeps.
        int startX = this.posX;
        int startY = this.posY;
        if (this.active) {
            int step = GameScreen.scrollSteps[this.moveIndex];
            int moved = 0;
            int worldWidth = GameWorld.getWorldWidth();
            int worldHeight = GameWorld.getWorldHeight();
            int screenWidth = GameScreen.getScreenWidth();
            int screenHeight = GameScreen.getScreenHeight();
            // Frame rectangle of the current sprite frame relative to the sprite position, as
            // [left, top, right, bottom].
            int[] spriteOffset = getSpriteOffset();
            int width = getWidth();
            int height = getHeight();
            // Distance from the frame rectangle's edge to the anchor, used to rebuild posX/posY
            // from a clamped boundLeft or boundTop.
            int leftX = this.sprites[0].getAnchorX() - spriteOffset[0];
            int topY = this.sprites[0].getAnchorY() - spriteOffset[1];
            // Pressed and held keys are ORed, so a single press moves the actor this tick as well.
            // A move past the left screen edge drags the scroll along; once the scroll would go
            // below 0, the actor is pinned to the world's left edge.
            if (((heldKeys | pressedKeys) & 4) != 0) {
                moved = 1;
                this.posX -= step;
                this.boundLeft -= step;
                int overflow = this.boundLeft - scrollX;
                if (overflow < 0) {
                    scrollX += overflow;
                    if (scrollX < 0) {
                        this.boundLeft = 0;
                        scrollX = 0;
                        this.posX = leftX;
                    }
                }
            }
            if (((heldKeys | pressedKeys) & 32) != 0) {
                moved = 1;
                this.posX += step;
                this.boundLeft += step;
                // overflow measures the actor's right edge on screen. With a 176-pixel screen,
                // width 20 and the left edge 160 pixels in, overflow is 180, so the scroll moves 4
                // and the actor is pinned with its right edge at the screen edge; at the world's
                // right end the scroll stops moving.
                int overflow = this.boundLeft - scrollX + width;
                if (overflow >= screenWidth) {
                    scrollX += overflow - screenWidth;
                    if (scrollX > worldWidth - screenWidth) {
                        scrollX = worldWidth - screenWidth;
                    }
                    this.boundLeft = scrollX + screenWidth - width;
                    this.posX = this.boundLeft + leftX;
                }
            }
            if (((heldKeys | pressedKeys) & 2) != 0) {
                moved = 1;
                this.posY -= step;
                this.boundTop -= step;
                int overflow = this.boundTop - scrollY;
                if (overflow < 0) {
                    scrollY += overflow;
                    if (scrollY < 0) {
                        this.boundTop = 0;
                        scrollY = 0;
                        this.posY = topY;
                        // An upward stack puts boundTop above the first segment, so the anchor
                        // moves down by the stack height. Three segments at stackDy -12 push posY
                        // down by 24, which leaves the top segment at 0.
                        if (type == TYPE_SHELF && stackDy[this.frame] < 0) {
                            this.posY -= (this.spriteCount - 1) * stackDy[this.frame];
                        }
                    }
                }
            }
            if (((heldKeys | pressedKeys) & 64) != 0) {
                moved = 1;
                this.posY += step;
                this.boundTop += step;
                int overflow = this.boundTop - scrollY + height;
                if (overflow >= screenHeight) {
                    scrollY += overflow - screenHeight;
                    if (scrollY > worldHeight - screenHeight) {
                        scrollY = worldHeight - screenHeight;
                    }
                    this.boundTop = scrollY + screenHeight - height;
                    this.posY = this.boundTop + topY;
                    // The same stack correction as the upward move, applied when the actor is
                    // pinned at the bottom.
                    if (type == TYPE_SHELF && stackDy[this.frame] < 0) {
                        this.posY -= (this.spriteCount - 1) * stackDy[this.frame];
                    }
                }
            }
            // A tick with no direction key restarts acceleration; otherwise the step grows until
            // the last scrollSteps entry.
            if (moved == 0) {
                this.moveIndex = 0;
            } else if (this.moveIndex < GameScreen.scrollSteps.length - 1) {
                this.moveIndex++;
            }
            // The scroll is applied once, after all four directions.
            GameWorld.setScroll(scrollX, scrollY);
        } else if ((GameScreen.getStateFlags() & 128) != 0) {
            Actor[] others = GameWorld.getObjects();
            int count = GameWorld.getCount();
            // Bounds are refreshed first because the scroll may have changed since the last tick.
            updateBounds();
            int hit = 0;
            int snapVelX = 0;
            int snapVelY = 0;
            // Physics runs for gravity types until the anchor is more than two sprite heights
            // below the world bottom; after that, position and velocity stay as they are.
            if (this.gravity > 0 && this.posY < GameWorld.getWorldHeight() + 2 * this.sprites[0].getDrawHeight()) {
                // The step size is dt divided by the larger per-axis travel, so the sweep takes
                // roughly one substep per pixel. With dt 40 and a travel of 8 pixels, stepSize is
                // 5 and the substeps run at 0, 5, ..., 40, nine tests in all; a step size of 0
                // becomes 1.
                int absX = Math.abs(PeteyAndJaydee.fixedMultiply(this.velX, dt));
                int absY = Math.abs(PeteyAndJaydee.fixedMultiply(this.velY, dt));
                if (absX != 0 || absY != 0) {
                    int stepSize;
                    if (absX >= absY) {
                        stepSize = Math.abs(dt / absX);
                    } else {
                        stepSize = Math.abs(dt / absY);
                    }
                    if (stepSize == 0) {
                        stepSize = 1;
                    }
                    // Each substep first tests the current position and then moves to the position
                    // reached at elapsed, so a contact stops the actor at the last clear spot.
                    for (int elapsed = 0; elapsed <= dt; elapsed += stepSize) {
                        int hitsThisStep = 0;
                        for (int idx = 0; idx < count; idx++) {
                            // overlaps is the cheap rectangle filter. checkCollision then records
                            // one contact at the current hitCount and increments it, which is why
                            // the target is stored at hitCount - 1. Once any contact occurs, hit
                            // stays 1 for the rest of the tick.
                            if (others[idx] != null && !others[idx].equals(this) && overlaps(others[idx]) && checkCollision(others[idx])) {
                                hit = 1;
                                hitsThisStep++;
                                this.hitTargets[this.hitCount - 1] = others[idx];
                            }
                        }
                        // Outside phase 12 the position freezes once a contact is seen. In phase
                        // 12 the actor keeps moving while contacts matching the tracked normal are
                        // discarded.
                        if (hit == 0 || this.phase == 12) {
                            this.posX = startX + PeteyAndJaydee.fixedMultiply(this.velX, elapsed);
                            this.posY = startY + PeteyAndJaydee.fixedMultiply(this.velY, elapsed);
                            this.sprites[0].setPosition(this.posX - GameWorld.getScrollX(), this.posY - GameWorld.getScrollY());
                            updateBounds();
                        }
                        if (hit != 0) {
                            // Push-out is skipped only for a straight downward fall, where velX is
                            // 0 and velY is above 0.
                            if (this.velX == 0 && this.velY <= 0 || this.velX != 0) {
                                applyHits();
                            }
                            // Outside phase 12 the first contact ends the sweep, and the contact
                            // is resolved after the loop.
                            if (this.phase != 12) {
                                break;
                            }
                            // In phase 12, any contact normal other than the tracked one, or
                            // running out of substeps while still touching, drops back to phase
                            // 11, so the new contact is bounced after the loop.
                            int mismatch = 0;
                            for (int checkIndex = 1; checkIndex <= this.hitCount; checkIndex++) {
                                if (this.trackDx != this.hitDx[checkIndex - 1] || this.trackDy != this.hitDy[checkIndex - 1]) {
                                    mismatch = 1;
                                }
                            }
                            if (mismatch != 0 || this.stallCount >= dt / stepSize && hitsThisStep > 0) {
                                this.phase = 11;
                                this.trackDx = 0;
                                this.trackDy = 0;
                                break;
                            }
                            // Otherwise the contact is ignored, counted as a stall, and the
                            // records are cleared for the next substep.
                            this.stallCount++;
                            this.hitCount = 0;
                        }
                    }
                }
                // With no contact, state is cleared only when the previous tick also had none
                // (phase already 10), so a role survives one airborne tick; TYPE_JAYDEE keeps
                // state 4. Gravity is then added to velY.
                if (hit == 0) {
                    switch (type) {
                        case TYPE_JAYDEE:
                            if (this.phase == 10 && this.state != 4) {
                                this.state = 0;
                            }
                            break;
                        default:
                            if (this.phase == 10) {
                                this.state = 0;
                            }
                            break;
                    }
                    this.phase = 10;
                    this.hitCount = 0;
                    this.stallCount = 0;
                    this.velY += PeteyAndJaydee.fixedMultiply(this.gravity, dt);
                } else if (this.phase != 12) {
                    this.phase = 11;
                    if (this.hitCount > 0) {
                        int hitRole = this.hitTargets[this.hitCount - 1].computeRole();
                        switch (type) {
                            case TYPE_JAYDEE:
                                // A TYPE_JAYDEE in state 1 treats role 2 as role 1.
                                if (hitRole == 2 && this.state == 1) {
                                    hitRole = 1;
                                }
                                int frameNo = this.hitTargets[this.hitCount - 1].getMainSprite().getFrameNumber();
                                // frameNo is the target's sprite frame. With role 1, the actor is
                                // lifted 6 pixels in two cases: its right edge is within 3 pixels
                                // of the target's left edge on target frames 5-7, or its left edge
                                // is within 4 pixels of the target's right edge on frames 1-4.
                                if (hitRole == 1 && (Math.abs(getLeft() + getWidth() - this.hitTargets[this.hitCount - 1].getLeft()) <= 3 && frameNo >= 5 && frameNo <= 7
                                        || Math.abs(getLeft() - (this.hitTargets[this.hitCount - 1].getLeft() + this.hitTargets[this.hitCount - 1].getWidth())) <= 4
                                        && frameNo >= 1 && frameNo <= 4)) {
                                    this.posY -= 6;
                                }
                                // Role 2 within 3 pixels of either target edge, on target frames
                                // 1-3 or 5-7, becomes role 0.
                                if (hitRole == 2 && (Math.abs(getLeft() + getWidth() - this.hitTargets[this.hitCount - 1].getLeft()) <= 3
                                        || Math.abs(getLeft() - (this.hitTargets[this.hitCount - 1].getLeft() + this.hitTargets[this.hitCount - 1].getWidth())) <= 3)
                                        && (frameNo >= 5 && frameNo <= 7 || frameNo >= 1 && frameNo <= 3)) {
                                    hitRole = 0;
                                }
                                // The target's bottom is its anchor Y, or the bottom of its bounds
                                // when it is stacked. Roles 1 and 2 from an actor whose anchor is
                                // below that line become 0.
                                int targetY = this.hitTargets[this.hitCount - 1].getY();
                                if (this.hitTargets[this.hitCount - 1].getSpriteCount() > 1) {
                                    targetY = this.hitTargets[this.hitCount - 1].getTop() + this.hitTargets[this.hitCount - 1].getHeight();
                                }
                                if (getY() > targetY && (hitRole == 2 || hitRole == 1)) {
                                    hitRole = 0;
                                }
                                // In state 4 only roles 3 and 5 replace the current state and
                                // target; other contacts leave both untouched.
                                if (this.state == 4 && hitRole != 3 && hitRole != 5) {
                                    break;
                                }
                                this.target = this.hitTargets[this.hitCount - 1];
                                this.state = hitRole;
                                break;
                            // These types adopt the role and target as they are; all other types
                            // clear the target and keep their state.
                            case TYPE_ORANGE:
                            case TYPE_PINGPONG:
                            case 20:
                            case 21:
                                this.target = this.hitTargets[this.hitCount - 1];
                                this.state = hitRole;
                                break;
                            default:
                                this.target = null;
                                break;
                        }
                    }
                } else {
                    // A contact during phase 12 that did not end the slide is dropped.
                    this.hitCount = 0;
                }
                // Velocity is clamped and snapshotted before bounce, so a push uses the
                // pre-reflection velocity.
                clampVelocity();
                snapVelX = this.velX;
                snapVelY = this.velY;
                // A new contact with records is reflected once. Phase 12 then tracks the normal of
                // the last record, and the records and stall count start over.
                if (this.phase == 11) {
                    if (this.hitCount > 0) {
                        bounce();
                        this.phase = 12;
                        this.trackDx = this.hitDx[this.hitCount - 1];
                        this.trackDy = this.hitDy[this.hitCount - 1];
                        this.hitCount = 0;
                        this.stallCount = 0;
                    } else {
                        this.phase = 10;
                    }
                }
            }
            // Role effects. Role 3 sets the target to animation 1 on every tick the state holds.
            // Role 5 pushes the target once with the snapshotted velocity and then drops it; a
            // TYPE_JAYDEE whose anchor is right of the target's left edge, and whose right half
            // ends left of the target's right edge, also stops and takes animation 0.
            switch (type) {
                case TYPE_JAYDEE:
                case TYPE_ORANGE:
                case TYPE_PINGPONG:
                case 20:
                case 21:
                    if (this.state == 3) {
                        if (this.target != null) {
                            this.target.setFrame(1);
                        }
                        break;
                    }
                    if (this.state == 5 && this.target != null) {
                        if (type == TYPE_JAYDEE && getX() > this.target.getX() - this.target.getWidth() / 2 && getX() + getWidth() / 2 < this.target.getX() + this.target.getWidth() / 2) {
                            this.velX = 0;
                            setFrame(0);
                        }
                        pushActor(this.target, snapVelX, snapVelY);
                        this.target = null;
                    }
                    break;
                default:
                    break;
            }
            // Animation choice for TYPE_JAYDEE by state. Role 2 picks animation 1 when facing 0
            // meets target sprite frames 5-7, or facing 4 meets frames 1-3, and animation 2
            // otherwise. Role 1 picks 0 while velX is within deadZone and 1 otherwise.
            switch (type) {
                case TYPE_JAYDEE:
                    if (this.state == 2) {
                        if (this.target != null) {
                            if (getMainSprite().getOrientation() == 0 && this.target.getFrame() >= 5 && this.target.getFrame() <= 7
                                    || getMainSprite().getOrientation() == 4 && this.target.getFrame() >= 1 && this.target.getFrame() <= 3) {
                                setFrame(1);
                                break;
                            }
                            setFrame(2);
                        }
                        break;
                    }
                    if (this.state == 1) {
                        if (this.velX < this.deadZone && this.velX > -this.deadZone) {
                            setFrame(0);
                            break;
                        }
                        setFrame(1);
                        break;
                    }
                    // State 4 is a one-shot. Entering it from any animation except 0 starts
                    // animation 4, which acts on the target at step 2 and returns to 0 at step 5;
                    // from animation 0 nothing starts. stepCount can stay at 2 for two ticks, so
                    // each action checks the target's current animation or velocity before
                    // changing it.
                    if (this.state == 4) {
                        if (this.frame == 4) {
                            if (this.stepCount == 2) {
                                if (this.target != null) {
                                    // If this actor is the world target, the target becomes the
                                    // world target instead.
                                    if (equals(GameWorld.getTarget())) {
                                        GameWorld.setTarget(this.target);
                                    }
                                    switch (this.target.getType()) {
                                        case TYPE_ORANGE:
                                        case TYPE_PINGPONG:
                                        case 20:
                                        case 21:
                                            // A nearly resting orange or pingpong (velX 0, velY
                                            // from 0 to 70) is launched at 80 in the facing
                                            // direction.
                                            if (this.target.getVelX() == 0 && this.target.getVelY() <= 70 && this.target.getVelY() >= 0) {
                                                if (this.sprites[0].getOrientation() == 0) {
                                                    this.target.setVelX(80);
                                                    break;
                                                }
                                                if (this.sprites[0].getOrientation() == 4) {
                                                    this.target.setVelX(-80);
                                                }
                                            }
                                            break;
                                        // Starts attachment 1's animation 2 on a blender, or
                                        // attachment 0's animation 1 on a toaster, only from
                                        // animation 0; this begins their sequences below.
                                        case TYPE_BLENDER:
                                            if (this.target.attachments[1].getFrame() == 0) {
                                                this.target.attachments[1].setFrame(2);
                                            }
                                            break;
                                        case TYPE_TOASTER:
                                            if (this.target.attachments[0].getFrame() == 0) {
                                                this.target.attachments[0].setFrame(1);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            if (this.stepCount == 5) {
                                setFrame(0);
                            }
                            break;
                        }
                        if (this.frame != 0) {
                            setFrame(4);
                        }
                        break;
                    }
                    // State 0 with vertical speed beyond stopSpeed switches to animation 3.
                    if (this.state == 0 && (this.velY > this.stopSpeed || this.velY < -this.stopSpeed)) {
                        setFrame(3);
                    }
                    break;
                case TYPE_ORANGE:
                case TYPE_PINGPONG:
                case 20:
                case 21:
                    // The roll animation follows horizontal direction: 1 for right and 2 for left.
                    // Within deadZone the current animation is kept.
                    if (type == TYPE_ORANGE || type == TYPE_PINGPONG) {
                        if (this.velX > this.deadZone) {
                            setFrame(1);
                        } else if (this.velX < -this.deadZone) {
                            setFrame(2);
                        }
                    }
                    // State 4 on these types starts the same appliance sequences as the kick above
                    // and hands over the world target.
                    if (this.state == 4 && this.target != null) {
                        if (equals(GameWorld.getTarget())) {
                            GameWorld.setTarget(this.target);
                        }
                        switch (this.target.getType()) {
                            case TYPE_BLENDER:
                                if (this.target.attachments[1].getFrame() == 0) {
                                    this.target.attachments[1].setFrame(2);
                                }
                                break;
                            case TYPE_TOASTER:
                                if (this.target.attachments[0].getFrame() == 0) {
                                    this.target.attachments[0].setFrame(1);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // After 13 steps the state flags are replaced outright by 2048, not ORed. Control
                // then falls into case 3, whose type check fails for this type.
                case TYPE_JAYDEE_LAUGH:
                    if (this.stepCount >= 13) {
                        GameScreen.setStateFlags(2048);
                    }
                // Type 3 returns from animation 1 to 0 after 3 steps.
                case 3:
                    if (this.frame == 1 && type == 3 && this.stepCount >= 3) {
                        setFrame(0);
                    }
                    break;
                // Blender sequence driven by attachment 1. In animations 2 and 3 it sets flag 512
                // and shakes attachment 0 by editing itemOffsetX[0], which updateAttachments
                // applies. Animation 2 nudges by sprite frame index (-1, -1, +1, +1 for frames
                // 0-3) and hands over to 3 after 8 steps; animation 3 alternates +1 and -1 by step
                // parity, lowers attachment 1 by 5 at step 28 and hands over to 4 at step 29.
                case TYPE_BLENDER:
                    if (this.attachments[1].getFrame() > 1 && this.attachments[1].getFrame() < 4) {
                        if ((GameScreen.getStateFlags() & 512) == 0) {
                            GameScreen.setStateFlags(GameScreen.getStateFlags() | 512);
                        }
                        if (this.attachments[1].getFrame() == 2) {
                            switch (this.attachments[1].getMainSprite().getFrameIndex()) {
                                case 0:
                                    this.itemOffsetX[0]--;
                                    break;
                                case 1:
                                    this.itemOffsetX[0]--;
                                    break;
                                case 2:
                                    this.itemOffsetX[0]++;
                                    break;
                                case 3:
                                    this.itemOffsetX[0]++;
                                    break;
                                default:
                                    break;
                            }
                            if (this.attachments[1].getStepCount() >= 8) {
                                this.attachments[1].setFrame(3);
                            }
                        } else if (this.attachments[1].getFrame() == 3) {
                            switch (this.attachments[1].getStepCount()) {
                                case 1:
                                case 3:
                                case 5:
                                case 7:
                                case 9:
                                case 11:
                                case 13:
                                case 15:
                                case 17:
                                case 19:
                                case 21:
                                case 23:
                                case 25:
                                case 27:
                                    this.itemOffsetX[0]++;
                                    break;
                                case 2:
                                case 4:
                                case 6:
                                case 8:
                                case 10:
                                case 12:
                                case 14:
                                case 16:
                                case 18:
                                case 20:
                                case 22:
                                case 24:
                                case 26:
                                    this.itemOffsetX[0]--;
                                    break;
                                case 28:
                                    this.itemOffsetX[0]--;
                                    this.itemOffsetY[1] += 5;
                                    break;
                                case 29:
                                    this.itemOffsetX[0]++;
                                    this.attachments[1].setFrame(4);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // In animation 4, attachment 0 switches to animation 1, and at step 4 flag 64
                    // is cleared and flag 1024 set.
                    if (this.attachments[1].getFrame() == 4) {
                        this.attachments[0].setFrame(1);
                        if (this.attachments[1].getStepCount() == 4) {
                            GameScreen.setStateFlags(GameScreen.getStateFlags() & ~64);
                            GameScreen.setStateFlags(GameScreen.getStateFlags() | 1024);
                        }
                    }
                    break;
                // Toaster sequence. Attachment 0 in animation 1 sets flag 512 and, after 6 steps,
                // moves to animation 2 while attachment 1 starts animation 1. At step 11 of that,
                // attachment 1 returns to 0, flag 64 is cleared and flag 1024 set.
                case TYPE_TOASTER:
                    if (this.attachments[0].getFrame() == 1) {
                        if ((GameScreen.getStateFlags() & 512) == 0) {
                            GameScreen.setStateFlags(GameScreen.getStateFlags() | 512);
                        }
                        if (this.attachments[0].getStepCount() >= 6) {
                            this.attachments[0].setFrame(2);
                            this.attachments[1].setFrame(1);
                        }
                    }
                    if (this.attachments[1].getFrame() == 1 && this.attachments[1].getStepCount() == 11) {
                        this.attachments[1].setFrame(0);
                        GameScreen.setStateFlags(GameScreen.getStateFlags() & ~64);
                        GameScreen.setStateFlags(GameScreen.getStateFlags() | 1024);
                    }
                    break;
                default:
                    break;
            }
            // Sprite stepping runs only for multi-frame animations, and types 1, 2, 4 and 5 step
            // only while velX is beyond deadZone. Several steps can happen in one tick when a
            // duration is below 125. Orange and pingpong still compare against the table duration
            // but subtract a delay shortened by velX, with a floor of 50; at duration 250 and velX
            // 100, each step removes only 150.
            if (animFrames[type][frame].length > 1 && (velX > deadZone || velX < -deadZone || type == TYPE_JAYDEE || type == 3 || type >= 6)) {
                this.animTimer += 125;
                while (this.animTimer >= frameDurations[type][frame]) {
                    stepCount++;
                    this.sprites[0].nextFrame();
                    if (type != TYPE_ORANGE && type != TYPE_PINGPONG) {
                        this.animTimer -= frameDurations[type][frame];
                        continue;
                    }
                    this.moveDelay = frameDurations[type][frame] - this.velX;
                    if (this.moveDelay < 50) {
                        this.moveDelay = 50;
                    }
                    this.animTimer -= this.moveDelay;
                }
            }
            // The fuse counts simulated ticks. The toast depends on the actor's type and appears
            // only if the actor is still the world target.
            if (timerRunning) {
                fuseTimer--;
                if (fuseTimer <= 0) {
                    if (equals(GameWorld.getTarget())) {
                        if (type == TYPE_JAYDEE) {
                            GameScreen.showToast(PeteyAndJaydee.jaydeeRanAwayText);
                        } else if (type == TYPE_ORANGE) {
                            GameScreen.showToast(PeteyAndJaydee.orangeRolledOutText);
                        } else if (type == TYPE_PINGPONG) {
                            GameScreen.showToast(PeteyAndJaydee.pingPongRolledOutText);
                        }
                    }
                    timerRunning = false;
                }
            }
        } else {
            dampX = 1024;
            dampY = 1024;
        }
        // Screen positions are resynced on every tick in all branches, because the scroll may have
        // moved.
        this.sprites[0].setPosition(this.posX - GameWorld.getScrollX(), this.posY - GameWorld.getScrollY());
        if (this.spriteCount > 1) {
            shiftSegments(GameWorld.getScrollX(), GameWorld.getScrollY());
        }
        updateBounds();
        // Children are repositioned before they update. Because they are inactive and have zero
        // gravity, they run only the animation and sequence parts of the simulation branch, and
        // only while bit 128 is set.
        updateAttachments();
        switch (type) {
            case TYPE_BLENDER:
            case TYPE_TOASTER:
                this.attachments[0].update(pressedKeys, heldKeys, dt);
                this.attachments[1].update(pressedKeys, heldKeys, dt);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the segments from the first upward, then the two children over the body.
     */
    public void paint(Graphics g) {
        for (int i = 0; i < this.spriteCount; i++) {
            this.sprites[i].draw(g);
        }
        if (this.attachments != null) {
            switch (type) {
                case TYPE_BLENDER:
                case TYPE_TOASTER:
                    this.attachments[0].paint(g);
                    this.attachments[1].paint(g);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Recursively releases the children and drops the sprite references. Afterwards the sprites
     * are null, so the actor must not be updated, painted or reset.
     */
    public void dispose() {
        this.target = null;
        if (this.attachments != null) {
            for (int i = 0; i < this.attachments.length; i++) {
                if (this.attachments[i] != null) {
                    this.attachments[i].dispose();
                }
                this.attachments[i] = null;
            }
        }
        for (int i = 0; i < this.spriteCount; i++) {
            this.sprites[i] = null;
        }
    }

    public AnimatedSprite getMainSprite() {
        return this.sprites[0];
    }

    public AnimatedSprite getSprite(int index) {
        return this.sprites[index];
    }

    /**
     * Moves the anchor only. The sprite and bounds keep their old values until the caller resyncs
     * them, as attachItem and reset do.
     */
    public void setPosition(int newX, int newY) {
        this.posX = newX;
        this.posY = newY;
    }

    public int getX() {
        return this.posX;
    }

    public int getY() {
        return this.posY;
    }

    /**
     * The frame rectangle's offset, added to the sprite's screen position plus scroll, gives world
     * bounds. For an upward shelf stack the top is raised by the stack: three segments at stackDy
     * -8 lower boundTop by 16.
     */
    public void updateBounds() {
        int[] offset = getSpriteOffset();
        this.boundLeft = this.sprites[0].getX() + offset[0] + GameWorld.getScrollX();
        this.boundTop = this.sprites[0].getY() + offset[1] + GameWorld.getScrollY();
        if (type == TYPE_SHELF && stackDy[this.frame] < 0) {
            this.boundTop += (this.spriteCount - 1) * stackDy[this.frame];
        }
    }

    public int getLeft() {
        return this.boundLeft;
    }

    public int getTop() {
        return this.boundTop;
    }

    /**
     * One frame's height plus the stack's extent in either direction; three shelf segments at
     * stride 8 or -8 both add 16.
     */
    public int getHeight() {
        int[] offset = getSpriteOffset();
        int height = offset[3] - offset[1];
        if (hasFunction(5)) {
            int stride = stackDy[this.frame];
            if (stride < 0) {
                height -= (this.spriteCount - 1) * stride;
            } else {
                height += (this.spriteCount - 1) * stride;
            }
        }
        return height;
    }

    /**
     * Frame width plus (segments - 1) * stackDx. Non-shelves have one segment, so nothing is
     * added; three shelf segments in animation 0 add 24.
     */
    public int getWidth() {
        int[] offset = getSpriteOffset();
        return offset[2] - offset[0] + (this.spriteCount - 1) * stackDx[this.frame];
    }

    /**
     * Returns the actor to its saved position, start animation and start orientation, and clears
     * motion, contact and timer state.
     */
    public void reset() {
        // setFrame does nothing when the animation is unchanged, so the step count is cleared
        // explicitly.
        setFrame(this.startFrame);
        resetStepCount();
        this.animTimer = 0;
        this.sprites[0].setOrientation(this.startOrientation);
        setHidden(this.hidden);
        setPosition(this.savedX, this.savedY);
        this.velX = 0;
        this.velY = 0;
        // Sprite, segments and bounds are resynced in that order, since updateBounds reads the
        // sprite.
        this.sprites[0].setPosition(this.posX - GameWorld.getScrollX(), this.posY - GameWorld.getScrollY());
        if (this.spriteCount > 1) {
            shiftSegments(GameWorld.getScrollX(), GameWorld.getScrollY());
        }
        updateBounds();
        this.state = 0;
        this.target = null;
        this.phase = 10;
        this.dampX = 1024;
        this.dampY = 1024;
        clearHits();
        this.trackDx = 0;
        this.trackDy = 0;
        this.stallCount = 0;
        this.blocked = false;
        this.fuseTimer = 50;
        this.timerRunning = false;
        if (type == TYPE_BLENDER) {
            // The shake sequence nudges the jar and drops Petey, so their offsets start over.
            this.itemOffsetX[0] = 10;
            this.itemOffsetY[1] = 26;
        }
        // Children only get their fuse and animation restored; their positions follow from the
        // owner through updateAttachments.
        if (this.attachments != null) {
            for (int i = 0; i < this.attachments.length; i++) {
                if (this.attachments[i] != null) {
                    this.attachments[i].fuseTimer = 50;
                    this.attachments[i].timerRunning = false;
                    this.attachments[i].setFrame(0);
                }
            }
        }
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isHidden() {
        return this.sprites[0].isHidden();
    }

    public void setHidden(boolean hidden) {
        for (int i = 0; i < this.spriteCount; i++) {
            this.sprites[i].setHidden(hidden);
        }
    }

    /**
     * Makes the current anchor the position that reset() returns to.
     */
    public void saveAnchor() {
        this.savedX = this.posX;
        this.savedY = this.posY;
    }

    public int getFrame() {
        return this.frame;
    }

    /**
     * Out-of-range requests wrap: any negative index becomes the last animation, and the count
     * becomes 0, so a shelf at 7 moving up goes to 0. The same index is passed to every child,
     * which wraps it against its own table, and the step count restarts. Asking for the current
     * animation changes nothing, not even the step count.
     */
    public void setFrame(int newFrame) {
        if (newFrame != this.frame) {
            if (newFrame < 0) {
                newFrame = animFrames[type].length - 1;
            }
            if (newFrame >= animFrames[type].length) {
                newFrame = 0;
            }
            this.frame = newFrame;
            for (int spriteIdx = 0; spriteIdx < this.spriteCount; spriteIdx++) {
                this.sprites[spriteIdx].setFrameOrder(animFrames[type][newFrame]);
            }
            updateAttachments();
            if (this.attachments != null) {
                for (int idx = 0; idx < this.attachments.length; idx++) {
                    if (this.attachments[idx] != null) {
                        this.attachments[idx].setFrame(newFrame);
                    }
                }
            }
            resetStepCount();
        }
    }

    public int getStepCount() {
        return this.stepCount;
    }

    public void resetStepCount() {
        this.stepCount = 0;
    }

    public int getSpriteCount() {
        return this.spriteCount;
    }

    /**
     * Flips between orientation 0 and 4, then re-clamps the actor to the world. The orientation
     * becomes the start orientation, so reset() keeps the change.
     */
    public void toggleFacing() {
        // Without function 3 the call does nothing.
        if (hasFunction(3)) {
            if (this.sprites[0].getOrientation() == 0) {
                this.sprites[0].setOrientation(4);
            } else {
                this.sprites[0].setOrientation(0);
            }
            // Each child gets the same call and is then repositioned, because attachItem mirrors
            // offsets by the owner's facing.
            if (this.attachments != null) {
                for (int i = 0; i < this.attachments.length; i++) {
                    if (this.attachments[i] != null) {
                        this.attachments[i].toggleFacing();
                        attachItem(this.attachments[i], i);
                    }
                }
            }
            updateBounds();
            clampToScreen();
            this.startOrientation = this.sprites[0].getOrientation();
            // Below engine state 4352, the view recentres on the actor after the change.
            if (GameEngine.getState() < 4352) {
                GameWorld.centerOn(this, false);
            }
        }
    }

    /**
     * forward moves to the previous animation index and backward to the next, wrapping through
     * setFrame. The result becomes the start animation, so reset keeps it.
     */
    public void cycleFrame(boolean forward) {
        if (hasFunction(4)) {
            if (forward) {
                setFrame(this.frame - 1);
            } else {
                setFrame(this.frame + 1);
            }
            updateAttachments();
            if (this.spriteCount > 1) {
                shiftSegments(GameWorld.getScrollX(), GameWorld.getScrollY());
            }
            updateBounds();
            clampToScreen();
            this.startFrame = getFrame();
            if (GameEngine.getState() < 4352) {
                GameWorld.centerOn(this, false);
            }
        }
    }

    /**
     * Adds one shelf segment at the current stack offset until all slots are used. The next call
     * collapses the stack to one segment, so repeated calls cycle through 1, 2, ..., 8 and back to
     * 1.
     */
    public void addSprite() {
        if (hasFunction(5)) {
            if (this.spriteCount < this.sprites.length) {
                this.sprites[this.spriteCount] = new AnimatedSprite(spritePaths[type]);
                this.sprites[this.spriteCount].setAnchor(this.sprites[this.spriteCount].getDrawWidth() / 2, this.sprites[this.spriteCount].getDrawHeight() - 1);
                // Segment n sits n stack offsets from the anchor, the same placement that
                // shiftSegments uses.
                this.sprites[this.spriteCount].setPosition(this.posX + this.spriteCount * stackDx[this.frame] - GameWorld.getScrollX(), this.posY + this.spriteCount * stackDy[this.frame] - GameWorld.getScrollY());
                this.sprites[this.spriteCount].setFrameOrder(animFrames[type][this.frame]);
                this.spriteCount++;
            } else {
                this.spriteCount = 1;
                for (int spriteIdx = this.spriteCount; spriteIdx < this.sprites.length; spriteIdx++) {
                    this.sprites[spriteIdx] = null;
                }
                // The dropped segments are released before a collection is requested.
                System.gc();
            }
            updateBounds();
            clampToScreen();
            if (GameEngine.getState() < 4352) {
                GameWorld.centerOn(this, false);
            }
        }
    }

    /**
     * Linear scan of this type's row in functions; an empty row answers false for every
     * capability.
     */
    public boolean hasFunction(int function) {
        for (int idx = 0; idx < functions[type].length; idx++) {
            if (functions[type][idx] == function) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any exception from the store, such as a missing attachment array or an index past its end,
     * is swallowed, and nothing changes.
     */
    public void setAttachment(Actor attachment, int index) {
        try {
            this.attachments[index] = attachment;
        } catch (Exception ex) {
        }
    }

    /**
     * Only types with function 8 or 9 place children.
     */
    public void updateAttachments() {
        if ((hasFunction(8) || hasFunction(9)) && this.attachments != null) {
            for (int i = 0; i < this.attachments.length; i++) {
                if (this.attachments[i] != null) {
                    attachItem(this.attachments[i], i);
                }
            }
        }
    }

    /**
     * Frame rectangle of the main sprite's current frame as [left, top, right, bottom], relative
     * to the sprite's screen position.
     */
    private int[] getSpriteOffset() {
        return this.sprites[0].getFrameRect(this.sprites[0].getFrameNumber());
    }

    /**
     * The same rectangle for a given segment, shifted into world coordinates.
     */
    public int[] getSpriteBounds(int index) {
        int[] bounds = this.sprites[index].getFrameRect(this.sprites[index].getFrameNumber());
        bounds[0] += this.sprites[index].getX() + GameWorld.getScrollX();
        bounds[1] += this.sprites[index].getY() + GameWorld.getScrollY();
        bounds[2] += this.sprites[index].getX() + GameWorld.getScrollX();
        bounds[3] += this.sprites[index].getY() + GameWorld.getScrollY();
        return bounds;
    }

    /**
     * World-space X lists of the outline, or null for non-POLYGON kinds. For shelves, every
     * polygon takes the precomputed stack outline for the current count.
     */
    public int[][] getPolygonX() {
        // Each call builds new arrays. The sprite frame number must have a row in polygonX[type]:
        // twelve rows for TYPE_JAYDEE, two for TYPE_SEESAW and eight for TYPE_SHELF. Shelves have
        // one polygon per frame, so reading the stacked outline at every index yields that single
        // polygon.
        if (this.collisionKind == POLYGON) {
            int[] bounds = getSpriteBounds(0);
            int frameNo = this.sprites[0].getFrameNumber();
            int[][] polygons = new int[polygonX[type][frameNo].length][];
            for (int i = 0; i < polygonX[type][frameNo].length; i++) {
                polygons[i] = new int[polygonX[type][frameNo][i].length];
                for (int pt = 0; pt < polygonX[type][frameNo][i].length; pt++) {
                    if (type == TYPE_SHELF) {
                        polygons[i][pt] = stackedPolygonX[frameNo][this.spriteCount - 1][pt] + bounds[0];
                    } else {
                        polygons[i][pt] = polygonX[type][frameNo][i][pt] + bounds[0];
                    }
                }
            }
            return polygons;
        }
        return null;
    }

    /**
     * Y counterpart of getPolygonX, with the same fresh arrays per call and the same shelf rule.
     */
    public int[][] getPolygonY() {
        if (this.collisionKind == POLYGON) {
            int[] bounds = getSpriteBounds(0);
            int frameNo = this.sprites[0].getFrameNumber();
            int[][] polygons = new int[polygonY[type][frameNo].length][];
            for (int i = 0; i < polygonY[type][frameNo].length; i++) {
                polygons[i] = new int[polygonY[type][frameNo][i].length];
                for (int pt = 0; pt < polygonY[type][frameNo][i].length; pt++) {
                    if (type == TYPE_SHELF) {
                        polygons[i][pt] = stackedPolygonY[frameNo][this.spriteCount - 1][pt] + bounds[1];
                    } else {
                        polygons[i][pt] = polygonY[type][frameNo][i][pt] + bounds[1];
                    }
                }
            }
            return polygons;
        }
        return null;
    }

    /**
     * Centre of the main sprite's drawn rectangle in world coordinates, used as the circle centre.
     * It ignores the frame rectangle and any stacked segments.
     */
    public int getCenterX() {
        return this.sprites[0].getX() + this.sprites[0].getDrawWidth() / 2 + GameWorld.getScrollX();
    }

    public int getCenterY() {
        return this.sprites[0].getY() + this.sprites[0].getDrawHeight() / 2 + GameWorld.getScrollY();
    }

    public int getRadius() {
        return this.radius;
    }

    public int getKind() {
        return this.collisionKind;
    }

    public int getWeight() {
        return this.weight;
    }

    public int getVelX() {
        return this.velX;
    }

    /**
     * Any velocity set from outside clears blocked, and the usual limits then apply.
     */
    public void setVelX(int value) {
        this.velX = value;
        this.blocked = false;
        clampVelocity();
    }

    public int getVelY() {
        return this.velY;
    }

    public void setVelY(int value) {
        this.velY = value;
        this.blocked = false;
        clampVelocity();
    }

    /**
     * Example: an orange always yields 4, because its single entry is read at index 0 or as the
     * fallback. For a shelf whose sprite has no more than eight frames, sprite frame 4 yields 0
     * and frame 0 yields 1. Any exception prints a trace and yields 0.
     */
    public int computeRole() {
        try {
            if (actionCodes[type].length <= 0) {
                return 0;
            }
            if (actionCodes[type].length >= this.sprites[0].getFrameCount()) {
                return actionCodes[type][this.sprites[0].getFrameNumber()];
            }
            return actionCodes[type][0];
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Dispatches on the other object's kind first, then on this actor's kind. Boxes come from the
     * last stacked segment only, and circles use getCenterX/Y and getRadius. NONE on either side
     * never collides, and contacts are recorded in this actor's hit arrays.
     */
    public boolean checkCollision(Actor other) {
        int[][] xs = new int[1][4];
        int[][] ys = new int[1][4];
        switch (other.getKind()) {
            case NONE:
                return false;
            case BOX:
                switch (this.collisionKind) {
                    case NONE:
                        return false;
                    case BOX:
                        // Box against box reuses the polygon test on two four-corner outlines,
                        // listed left-top, left-bottom, right-bottom, right-top.
                        int[] box = getSpriteBounds(this.spriteCount - 1);
                        int[] otherBox = other.getSpriteBounds(other.getSpriteCount() - 1);
                        int[][] ox = new int[1][4];
                        int[][] oy = new int[1][4];
                        xs[0][0] = box[0];
                        xs[0][1] = box[0];
                        xs[0][2] = box[2];
                        xs[0][3] = box[2];
                        ys[0][0] = box[1];
                        ys[0][1] = box[3];
                        ys[0][2] = box[3];
                        ys[0][3] = box[1];
                        ox[0][0] = otherBox[0];
                        ox[0][1] = otherBox[0];
                        ox[0][2] = otherBox[2];
                        ox[0][3] = otherBox[2];
                        oy[0][0] = otherBox[1];
                        oy[0][1] = otherBox[3];
                        oy[0][2] = otherBox[3];
                        oy[0][3] = otherBox[1];
                        return polygonOverlap(xs, ys, ox, oy);
                    case CIRCLE:
                        int[] box2 = other.getSpriteBounds(other.spriteCount - 1);
                        // Circle owner against a box: this actor's centre and radius are tested
                        // against the other's box.
                        return boxInside(new int[]{getCenterX(), getCenterY()}, getRadius(), box2);
                    case POLYGON:
                        int[] box3 = other.getSpriteBounds(other.spriteCount - 1);
                        xs[0][0] = box3[0];
                        xs[0][1] = box3[0];
                        xs[0][2] = box3[2];
                        xs[0][3] = box3[2];
                        ys[0][0] = box3[1];
                        ys[0][1] = box3[3];
                        ys[0][2] = box3[3];
                        ys[0][3] = box3[1];
                        if (getPolygonX() != null && getPolygonY() != null) {
                            return polygonOverlap(getPolygonX(), getPolygonY(), xs, ys);
                        }
                        return false;
                    default:
                        return false;
                }
            case CIRCLE:
                switch (this.collisionKind) {
                    case NONE:
                        return false;
                    case BOX:
                        int[] box4 = getSpriteBounds(this.spriteCount - 1);
                        // Box owner against a circle: the other's circle is tested against this
                        // box, and boxInside flips the normal for the BOX owner.
                        return boxInside(new int[]{other.getCenterX(), other.getCenterY()}, other.getRadius(), box4);
                    case CIRCLE:
                        return overlapResolve(getCenterX(), getCenterY(), getRadius(), other.getCenterX(), other.getCenterY(), other.getRadius());
                    case POLYGON:
                        int[] point = {other.getCenterX(), other.getCenterY()};
                        if (getPolygonX() != null && getPolygonY() != null) {
                            return circleOverlap(point, other.getRadius(), getPolygonX(), getPolygonY());
                        }
                        return false;
                    default:
                        return false;
                }
            case POLYGON:
                switch (this.collisionKind) {
                    case NONE:
                        return false;
                    case BOX:
                        int[] box5 = getSpriteBounds(this.spriteCount - 1);
                        int[][] ox2 = new int[1][4];
                        int[][] oy2 = new int[1][4];
                        ox2[0][0] = box5[0];
                        ox2[0][1] = box5[0];
                        ox2[0][2] = box5[2];
                        ox2[0][3] = box5[2];
                        oy2[0][0] = box5[1];
                        oy2[0][1] = box5[3];
                        oy2[0][2] = box5[3];
                        oy2[0][3] = box5[1];
                        if (other.getPolygonX() != null && other.getPolygonY() != null) {
                            return polygonOverlap(ox2, oy2, other.getPolygonX(), other.getPolygonY());
                        }
                        return false;
                    case CIRCLE:
                        int[] point2 = {getCenterX(), getCenterY()};
                        if (other.getPolygonX() != null && other.getPolygonY() != null) {
                            return circleOverlap(point2, getRadius(), other.getPolygonX(), other.getPolygonY());
                        }
                        return false;
                    case POLYGON:
                        if (getPolygonX() != null && getPolygonY() != null && other.getPolygonX() != null && other.getPolygonY() != null) {
                            return polygonOverlap(getPolygonX(), getPolygonY(), other.getPolygonX(), other.getPolygonY());
                        }
                        return false;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    /**
     * Circles touch when the fixed-point centre distance is at most the sum of the radii. The
     * normal runs from the other centre to this one, and the contact splits the centre line in the
     * ratio r1 : r2. With (0, 0) radius 7 and (10, 0) radius 4, the contact x is 10 * 7 / 11 = 6
     * and the depth is one pixel in fixed point.
     */
    private boolean overlapResolve(int x1, int y1, int r1, int x2, int y2, int r2) {
        int dist = PeteyAndJaydee.fixedDistance(PeteyAndJaydee.toFixed(x1), PeteyAndJaydee.toFixed(y1), PeteyAndJaydee.toFixed(x2), PeteyAndJaydee.toFixed(y2));
        if (Math.abs(dist) <= PeteyAndJaydee.toFixed(r1 + r2)) {
            if ((GameScreen.getStateFlags() & 128) != 0) {
                this.hitDx[this.hitCount] = x1 - x2;
                this.hitDy[this.hitCount] = y1 - y2;
                this.hitX[this.hitCount] = x1 + (x2 - x1) * r1 / (r1 + r2);
                this.hitY[this.hitCount] = y1 + (y2 - y1) * r1 / (r1 + r2);
                this.hitPower[this.hitCount] = PeteyAndJaydee.toFixed(r1 + r2) - Math.abs(dist);
                this.hitCount++;
            }
            return true;
        }
        return false;
    }

    /**
     * Squared distance from the point to the nearest point of the box, 0 when inside. Point (5,
     * 20) with radius 8 against box [10, 0, 30, 15] gives offsets -5 and 5, a total of 50, within
     * 64, so they touch.
     */
    private boolean boxInside(int[] point, int radius, int[] box) {
        int distSq = 0;
        for (int axis = 0; axis < 2; axis++) {
            if (point[axis] < box[axis]) {
                int diff = point[axis] - box[axis];
                distSq += diff * diff;
            } else if (point[axis] > box[axis + 2]) {
                int diff = point[axis] - box[axis + 2];
                distSq += diff * diff;
            }
        }
        if (distSq > radius * radius) {
            return false;
        }
        if ((GameScreen.getStateFlags() & 128) != 0) {
            int power = 0;
            int isCorner = 0;
            int dx, dy, hx, hy;
            // A point outside a corner uses that corner, with depth from the centre distance.
            // Beside a vertical edge, depth is how far the circle reaches past the edge; centre x
            // 5 with radius 8 against left edge 10 gives 3. Within the horizontal span, the nearer
            // of top and bottom is used.
            if (point[0] < box[0]) {
                if (point[1] < box[1]) {
                    dx = point[0] - box[0];
                    dy = point[1] - box[1];
                    hx = box[0];
                    hy = box[1];
                    isCorner = 1;
                } else if (point[1] > box[3]) {
                    dx = point[0] - box[0];
                    dy = point[1] - box[3];
                    hx = box[0];
                    hy = box[3];
                    isCorner = 1;
                } else {
                    dx = -(box[3] - box[1]);
                    dy = box[0] - box[0];
                    hx = box[0];
                    hy = point[1];
                    power = PeteyAndJaydee.toFixed(point[0] + radius - box[0]);
                }
            } else if (point[0] > box[2]) {
                if (point[1] < box[1]) {
                    dx = point[0] - box[2];
                    dy = point[1] - box[1];
                    hx = box[2];
                    hy = box[1];
                    isCorner = 1;
                } else if (point[1] > box[3]) {
                    dx = point[0] - box[2];
                    dy = point[1] - box[3];
                    hx = box[2];
                    hy = box[3];
                    isCorner = 1;
                } else {
                    dx = -(box[1] - box[3]);
                    dy = box[2] - box[2];
                    hx = box[2];
                    hy = point[1];
                    power = PeteyAndJaydee.toFixed(box[2] + radius - point[0]);
                }
            } else if (Math.abs(point[1] - box[1]) < Math.abs(point[1] - box[3])) {
                dx = -(box[1] - box[1]);
                dy = box[0] - box[2];
                hx = point[0];
                hy = box[1];
                power = PeteyAndJaydee.toFixed(point[1] + radius - box[1]);
            } else {
                dx = -(box[3] - box[3]);
                dy = box[2] - box[0];
                hx = point[0];
                hy = box[3];
                power = PeteyAndJaydee.toFixed(box[3] + radius - point[1]);
            }
            // The normal is flipped for a BOX owner, so that it points away from the other
            // object toward this one.
            if (this.collisionKind == BOX) {
                dx = -dx;
                dy = -dy;
            }
            if (isCorner != 0) {
                power = PeteyAndJaydee.toFixed(radius) - PeteyAndJaydee.fixedDistance(PeteyAndJaydee.toFixed(hx), PeteyAndJaydee.toFixed(hy), PeteyAndJaydee.toFixed(point[0]), PeteyAndJaydee.toFixed(point[1]));
            }
            this.hitDx[this.hitCount] = dx;
            this.hitDy[this.hitCount] = dy;
            this.hitX[this.hitCount] = hx;
            this.hitY[this.hitCount] = hy;
            this.hitPower[this.hitCount] = power;
            this.hitCount++;
        }
        return true;
    }

    // Returns 0 when the vertices lie on both sides of the line, -1 when none lies behind it.
    private int sideOfLine(int[] xs, int[] ys, int dx, int dy, int px, int py) {
        // A vertex exactly on the line counts for neither side, so a polygon that only touches the
        // line is not split by it.
        int hasPositive = 0;
        int hasNegative = 0;
        int negIndex = 0;
        for (int vertex = 0; vertex < xs.length; vertex++) {
            int side = (xs[vertex] - px) * dx + (ys[vertex] - py) * dy;
            if (side > 0) {
                hasPositive = 1;
            } else if (side < 0) {
                hasNegative = 1;
                negIndex = vertex;
            }
            if (hasPositive != 0 && hasNegative != 0) {
                return 0;
            }
        }
        return hasPositive != 0 ? -1 : negIndex;
    }

    // Meeting point of two segments; result[2] is 1 for overlapping collinear segments, 0 for a crossing.
    private int[] segmentIntersect(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        // Cheap rejection first: on each axis the extents of the two segments must overlap.
        int[] result = {-1, -1, -1};
        int ex = ax2 - ax1;
        int fx = bx1 - bx2;
        int loX, hiX;
        if (ex < 0) {
            loX = ax2;
            hiX = ax1;
        } else {
            hiX = ax2;
            loX = ax1;
        }
        if (fx > 0) {
            if (hiX < bx2 || bx1 < loX) return result;
        } else if (fx < 0) {
            if (hiX < bx1 || bx2 < loX) return result;
        }
        int ey = ay2 - ay1;
        int fy = by1 - by2;
        int loY, hiY;
        if (ey < 0) {
            loY = ay2;
            hiY = ay1;
        } else {
            hiY = ay2;
            loY = ay1;
        }
        if (fy > 0) {
            if (hiY < by2 || by1 < loY) return result;
        } else if (fy < 0) {
            if (hiY < by1 || by2 < loY) return result;
        }
        int pdx = ax1 - bx1;
        int pdy = ay1 - by1;
        // tNum/den and uNum/den are the parameters along the first and second segments. Both must
        // fall in [0, 1], which is checked without division for either sign of den.
        int tNum = fy * pdx - fx * pdy;
        int den = ey * fx - ex * fy;
        if (den > 0) {
            if (tNum < 0 || tNum > den) return result;
        } else if (den < 0) {
            if (tNum > 0 || tNum < den) return result;
        }
        int uNum = ex * pdy - ey * pdx;
        if (den > 0) {
            if (uNum < 0 || uNum > den) return result;
        } else if (den < 0) {
            if (uNum > 0 || uNum < den) return result;
        }
        // Parallel segments report a point only when both are horizontal or both vertical with the
        // same direction and the numerators equal one of the extents. The point is then built from
        // an endpoint and the offsets, and result[2] is set to 1.
        if (den == 0) {
            if ((Math.abs(tNum) == Math.abs(ex) || Math.abs(tNum) == Math.abs(fx) || Math.abs(tNum) == Math.abs(ey) || Math.abs(tNum) == Math.abs(fy))
                    && (Math.abs(uNum) == Math.abs(ex) || Math.abs(uNum) == Math.abs(fx) || Math.abs(uNum) == Math.abs(ey) || Math.abs(uNum) == Math.abs(fy))
                    && ((ey < 0 && fy < 0 || ey > 0 && fy > 0) && ex == 0 && fx == 0
                    || (ex < 0 && fx < 0 || ex > 0 && fx > 0) && ey == 0 && fy == 0)) {
                if (ex >= fx) {
                    if (Math.abs(pdx) >= Math.abs(ex)) result[0] = bx1 + ex + pdx;
                    else result[0] = ax2 - ex - pdx;
                } else if (Math.abs(pdx) >= Math.abs(fx)) result[0] = ax1 - fx - pdx;
                else result[0] = bx2 + fx + pdx;
                if (ey >= fy) {
                    if (Math.abs(pdy) > Math.abs(ey)) result[1] = by1 + ey + pdy;
                    else result[1] = ay2 - ey - pdy;
                } else if (Math.abs(pdy) >= Math.abs(fy)) result[1] = ay1 - fy - pdy;
                else result[1] = by2 + fy + pdy;
                result[2] = 1;
            }
            return result;
        }
        // Example: (0, 0)-(10, 0) against (5, -5)-(5, 5) gives tNum 50 and den 100, so the
        // crossing is (5, 0). Half the denominator is added with the quotient's sign, so the
        // division rounds to nearest.
        result[2] = 0;
        int denFixed = PeteyAndJaydee.toFixed(den);
        int xNum = PeteyAndJaydee.toFixed(tNum * ex);
        int halfX = (xNum ^ denFixed) > 0 ? denFixed / 2 : -denFixed / 2;
        result[0] = ax1 + (xNum + halfX) / denFixed;
        int yNum = PeteyAndJaydee.toFixed(tNum * ey);
        int halfY = (yNum ^ denFixed) > 0 ? denFixed / 2 : -denFixed / 2;
        result[1] = ay1 + (yNum + halfY) / denFixed;
        return result;
    }

    /**
     * Open intervals: ranges ending at 10 and starting at 10 share only an edge and do not
     * overlap.
     */
    private boolean rangesOverlap(int aStart, int aEnd, int bStart, int bEnd) {
        return aStart < bEnd && aEnd > bStart;
    }

    /**
     * Limits velX to plus or minus 120 and velY to plus or minus 300.
     */
    private void clampVelocity() {
        if (this.velX < -120) {
            this.velX = -120;
        } else if (this.velX > 120) {
            this.velX = 120;
        }
        if (this.velY < -300) {
            this.velY = -300;
        } else if (this.velY > 300) {
            this.velY = 300;
        }
    }

    public boolean hasGravity() {
        if (this.gravity > 0) {
            return true;
        }
        return false;
    }

    /**
     * Finds the contact record for the target, and its x against the target's anchor decides the
     * side. A contact right of the anchor tips an animation-0 target to 1, and one left of it tips
     * an animation-1 target back to 0. Each tip launches the objects on the target and cuts this
     * actor's velocity to a sixth of the given values, so 60 becomes 10.
     */
    private void pushActor(Actor other, int pushX, int pushY) {
        int idx;
        for (idx = 0; idx < this.hitCount && this.hitTargets[idx] != other; idx++) {
        }
        if (this.hitX[idx] > other.getX()) {
            if (other.getFrame() == 0) {
                other.setFrame(1);
                pushNeighbours(other);
                this.velX = pushX / 6;
                this.velY = pushY / 6;
            }
        } else if (this.hitX[idx] < other.getX() && other.getFrame() == 1) {
            other.setFrame(0);
            pushNeighbours(other);
            this.velX = pushX / 6;
            this.velY = pushY / 6;
        }
    }

    /**
     * Launches every gravity object overlapping the target on one side. When the target is now in
     * animation 1, that means objects whose right edge (anchor plus half the draw width) lies left
     * of the target's anchor; when it is now in animation 0, objects reaching right of the anchor.
     */
    private void pushNeighbours(Actor other) {
        Actor[] others = GameWorld.getObjects();
        int count = GameWorld.getCount();
        Actor pushed = null;
        for (int i = 0; i < count; i++) {
            if (!others[i].equals(other) && others[i].hasGravity() && others[i].overlaps(other)) {
                if (others[i].getX() + others[i].getMainSprite().getDrawWidth() / 2 < other.getX()) {
                    if (other.getFrame() == 1) {
                        // The object is lifted 10 pixels and launched upward by its share of the
                        // combined weight. An object of weight 20 pushed by weight 15 gets -600 *
                        // 20 / 35 = -342, which setVelY clamps to -300.
                        others[i].posY -= 10;
                        others[i].getMainSprite().setPosition(others[i].getX() - GameWorld.getScrollX(), others[i].getY() - GameWorld.getScrollY());
                        others[i].updateAttachments();
                        others[i].updateBounds();
                        others[i].setVelX(0);
                        if (getWeight() > 0 && others[i].getWeight() > 0) {
                            others[i].setVelY((-600) * others[i].getWeight() / (getWeight() + others[i].getWeight()));
                        } else {
                            others[i].setVelY(-300);
                        }
                        if (equals(GameWorld.getTarget())) {
                            pushed = others[i];
                        }
                    }
                } else if (others[i].getX() + others[i].getMainSprite().getDrawWidth() / 2 > other.getX() && other.getFrame() == 0) {
                    // The other side is lifted 15 pixels and launched at half the strength: -300 *
                    // 20 / 35 = -171.
                    others[i].posY -= 15;
                    others[i].getMainSprite().setPosition(others[i].getX() - GameWorld.getScrollX(), others[i].getY() - GameWorld.getScrollY());
                    others[i].updateAttachments();
                    others[i].updateBounds();
                    others[i].setVelX(0);
                    if (getWeight() > 0 && others[i].getWeight() > 0) {
                        others[i].setVelY((-300) * others[i].getWeight() / (getWeight() + others[i].getWeight()));
                    } else {
                        others[i].setVelY(-150);
                    }
                    if (equals(GameWorld.getTarget())) {
                        pushed = others[i];
                    }
                }
            }
        }
        // When this actor was the world target, focus passes to the last object launched.
        if (pushed != null) {
            GameWorld.setTarget(pushed);
        }
    }

    /**
     * A running fuse is not restarted.
     */
    public void startTimer(int fuse) {
        if (!this.timerRunning) {
            this.fuseTimer = fuse;
            this.timerRunning = true;
        }
    }

    private void bounce() {
        // Starts from the first contact's normal. dot is the fixed-point cosine between velocity
        // and that normal, and falls back to the raw dot product when either length is 0.
        int vx = this.hitDx[0];
        int vy = this.hitDy[0];
        int velLen = PeteyAndJaydee.integerSqrt(this.velX * this.velX + this.velY * this.velY);
        int dirLen = PeteyAndJaydee.integerSqrt(vx * vx + vy * vy);
        int dot;
        if (dirLen != 0 && velLen != 0) {
            dot = PeteyAndJaydee.toFixed(this.velX * vx + this.velY * vy) / (dirLen * velLen);
        } else {
            dot = PeteyAndJaydee.toFixed(this.velX * vx + this.velY * vy);
        }
        int idx;
        // For each contact from 1 onward, the actor is marked blocked when some pair meets all of
        // these: normals whose product is below 768, contact points at least 3 pixels apart, and
        // |velX| within turnLimit. The actor's bottom must also be no lower than both targets'
        // bottoms, or lower only than a target that is not a shelf. The normal with the lowest
        // cosine, the one most against the motion, is then kept.
        for (idx = 1; idx < this.hitCount; idx++) {
            for (int inner = 1; inner < this.hitCount; inner++) {
                if (inner - 1 != idx) {
                    int dotDir = this.hitDx[inner - 1] * this.hitDx[idx] + this.hitDy[inner - 1] * this.hitDy[idx];
                    if (dotDir != 1024 && dotDir < 768
                            && (Math.abs(this.hitX[inner - 1] - this.hitX[idx]) >= 3 || Math.abs(this.hitY[inner - 1] - this.hitY[idx]) >= 3)
                            && Math.abs(this.velX) <= this.turnLimit && this.hitTargets[inner - 1] != null && this.hitTargets[idx] != null
                            && (getTop() + getHeight() <= this.hitTargets[inner - 1].getTop() + this.hitTargets[inner - 1].getHeight()
                            && getTop() + getHeight() <= this.hitTargets[idx].getTop() + this.hitTargets[idx].getHeight()
                            || getTop() + getHeight() <= this.hitTargets[inner - 1].getTop() + this.hitTargets[inner - 1].getHeight()
                            && getTop() + getHeight() > this.hitTargets[idx].getTop() + this.hitTargets[idx].getHeight()
                            && this.hitTargets[idx].getType() != TYPE_SHELF
                            || getTop() + getHeight() <= this.hitTargets[idx].getTop() + this.hitTargets[idx].getHeight()
                            && getTop() + getHeight() > this.hitTargets[inner - 1].getTop() + this.hitTargets[inner - 1].getHeight()
                            && this.hitTargets[inner - 1].getType() != TYPE_SHELF)) {
                        this.blocked = true;
                        break;
                    }
                }
            }
            int vxi = this.hitDx[idx];
            int vyi = this.hitDy[idx];
            int nLen = PeteyAndJaydee.integerSqrt(vxi * vxi + vyi * vyi);
            if (vx == 0 && vy == 0) {
                vx = vxi;
                vy = vyi;
                dirLen = nLen;
                if (nLen != 0 && velLen != 0) {
                    dot = PeteyAndJaydee.toFixed(this.velX * vxi + this.velY * vyi) / (nLen * velLen);
                } else {
                    dot = PeteyAndJaydee.toFixed(this.velX * vxi + this.velY * vyi);
                }
            } else {
                int score;
                if (nLen != 0 && velLen != 0) {
                    score = PeteyAndJaydee.toFixed(this.velX * vxi + this.velY * vyi) / (nLen * velLen);
                } else {
                    score = PeteyAndJaydee.toFixed(this.velX * vxi + this.velY * vyi);
                }
                if (score < dot) {
                    vx = vxi;
                    vy = vyi;
                    dot = score;
                    dirLen = nLen;
                }
            }
        }
        // Several contacts pinning a slow actor that is not TYPE_JAYDEE stop it dead, without
        // reflection.
        if (this.hitCount > 1 && this.blocked && this.velX <= this.deadZone && type != TYPE_JAYDEE) {
            this.velX = 0;
            this.velY = 0;
            return;
        }
        // Cosine between velocity and the chosen normal, clamped to plus or minus 1024; a negative
        // value means the actor is moving into the surface.
        int proj;
        if (dirLen != 0 && velLen != 0) {
            proj = PeteyAndJaydee.toFixed(this.velX * vx + this.velY * vy) / (dirLen * velLen);
        } else {
            proj = PeteyAndJaydee.toFixed(this.velX * vx + this.velY * vy);
        }
        if (proj < -1024) {
            proj = -1024;
        } else if (proj > 1024) {
            proj = 1024;
        }
        // dirSign keeps the horizontal direction from before the reflection, for the TYPE_JAYDEE
        // turn rules below.
        int dirSign;
        if (this.velX > 0) {
            dirSign = 1;
        } else if (this.velX < 0) {
            dirSign = -1;
        } else {
            dirSign = 0;
        }
        // Reflection happens only when moving into the surface, or unconditionally after 5 stalled
        // substeps. The subtracted impulse is built from 2048, the cosine, the speed and the
        // normal direction.
        if (proj < 0 || this.stallCount >= 5) {
            long impulseX;
            long impulseY;
            if (dirLen != 0 && velLen != 0) {
                impulseX = PeteyAndJaydee.fixedToLong(PeteyAndJaydee.fixedToLong(2048 * vx * proj) * velLen / dirLen);
                impulseY = PeteyAndJaydee.fixedToLong(PeteyAndJaydee.fixedToLong(2048 * vy * proj) * velLen / dirLen);
            } else {
                impulseX = PeteyAndJaydee.fixedToLong(PeteyAndJaydee.fixedToLong(2048 * vx * proj));
                impulseY = PeteyAndJaydee.fixedToLong(PeteyAndJaydee.fixedToLong(2048 * vy * proj));
            }
            this.velX = (int) (this.velX - impulseX);
            this.velY = (int) (this.velY - impulseY);
            // Splits the new velocity into its component along the normal (dvx, dvy) and along the
            // surface (nvx, nvy), each by projection divided by the squared normal length.
            int dvx, dvy, nvx, nvy;
            if (dirLen != 0) {
                dvx = (this.velX * vx + this.velY * vy) * vx / dirLen / dirLen;
                dvy = (this.velX * vx + this.velY * vy) * vy / dirLen / dirLen;
                nvx = (this.velX * -vy + this.velY * vx) * (-vy) / dirLen / dirLen;
                nvy = (this.velX * -vy + this.velY * vx) * vx / dirLen / dirLen;
            } else {
                dvx = (this.velX * vx + this.velY * vy) * vx;
                dvy = (this.velX * vx + this.velY * vy) * vy;
                nvx = (this.velX * -vy + this.velY * vx) * (-vy);
                nvy = (this.velX * -vy + this.velY * vx) * vx;
            }
            int fx, fy;
            // In state 3 the along-surface part is dropped and the normal part kept whole,
            // replaced by stopSpeed on both axes when it is zero. Otherwise the along-surface part
            // keeps (1024 - drag)/1024 and the normal part keeps friction/1024; for TYPE_JAYDEE, a
            // normal part of 100 becomes 0 and a surface part of 100 becomes 85.
            if (this.state == 3) {
                fx = 0;
                fy = 0;
                if (dvx == 0 && dvy == 0) {
                    dvx = this.stopSpeed;
                    dvy = this.stopSpeed;
                }
            } else {
                fx = nvx * (1024 - this.drag) / 1024;
                fy = nvy * (1024 - this.drag) / 1024;
                dvx = dvx * this.friction / 1024;
                dvy = dvy * this.friction / 1024;
            }
            // A slow result below turnLimit has its surface part damped by dampX, which then
            // decays; below deadZone the surface part is zeroed.
            if (Math.abs(fx + dvx) < this.turnLimit) {
                fx = fx * this.dampX / 1024;
                fy = fy * this.dampX / 1024;
                if (this.dampX > 170) {
                    this.dampX -= 170;
                }
            }
            if (Math.abs(fx + dvx) < this.deadZone) {
                fx = 0;
                fy = 0;
            }
            // The last contact's target decides this step. Its bottom is its anchor Y, or the
            // bottom of its bounds when stacked. Above that line, small normal parts are damped by
            // dampY and those under stopSpeed are cancelled.
            int otherY = this.hitTargets[idx - 1].getY();
            if (this.hitTargets[idx - 1].getSpriteCount() > 1) {
                otherY = this.hitTargets[idx - 1].boundTop + this.hitTargets[idx - 1].getHeight();
            }
            if (getY() < otherY) {
                if (Math.abs(fy + dvy) < this.stopLimit) {
                    dvx = dvx * this.dampY / 1024;
                    dvy = dvy * this.dampY / 1024;
                    if (this.dampY > 170) {
                        this.dampY -= 170;
                    }
                }
                if (Math.abs(fy + dvy) < this.stopSpeed) {
                    dvx = 0;
                    dvy = 0;
                }
            } else if (type == TYPE_JAYDEE || type == TYPE_ORANGE || type == TYPE_PINGPONG) {
                if (dvx >= 0 && dvx <= 3) {
                    dvx = 3;
                } else if (dvx < 0 && dvx >= -3) {
                    dvx = -3;
                }
                if (dvy >= 0 && dvy <= 3) {
                    dvy = 3;
                } else if (dvy < 0 && dvy >= -3) {
                    dvy = -3;
                }
            }
            this.velX = fx + dvx;
            this.velY = fy + dvy;
        }
        clampVelocity();
        // Type rules after clamping. TYPE_JAYDEE in STATE_FREEFALL stops and is marked blocked,
        // and in state 3 loses horizontal motion. Outside state 5, it keeps walking at a speed of
        // at least 70 and turns to face the direction of travel; with no horizontal result, it
        // walks at 35 against its previous direction, or along its facing when it had none.
        switch (type) {
            case TYPE_JAYDEE: {
                if (this.state == STATE_FREEFALL) {
                    this.velX = 0;
                    this.velY = 0;
                    this.blocked = true;
                    break;
                } else if (this.state == 3) {
                    this.velX = 0;
                    break;
                } else if (this.state != 5) {
                    if (this.velX <= 0) {
                        if (this.velX < 0) {
                            if (this.velX > -70) {
                                this.velX = -70;
                            }
                            if (dirSign == 1 || this.sprites[0].getOrientation() == 0) {
                                this.sprites[0].setOrientation(4);
                                break;
                            }
                        } else if (this.velX == 0) {
                            if (dirSign == 1) {
                                this.velX = -35;
                                this.sprites[0].setOrientation(4);
                                break;
                            } else if (dirSign == -1) {
                                this.velX = 35;
                                this.sprites[0].setOrientation(0);
                                break;
                            } else if (dirSign == 0) {
                                if (this.sprites[0].getOrientation() == 0) {
                                    this.velX = 35;
                                    break;
                                } else if (this.sprites[0].getOrientation() == 4) {
                                    this.velX = -35;
                                    break;
                                }
                            }
                        }
                    } else {
                        if (this.velX < 70) {
                            this.velX = 70;
                        }
                        if (dirSign == -1 || this.sprites[0].getOrientation() == 4) {
                            this.sprites[0].setOrientation(0);
                            break;
                        }
                    }
                }
                break;
            }
            // Orange and pingpong in state 3 lose horizontal motion.
            case TYPE_ORANGE:
            case TYPE_PINGPONG:
            case 20:
            case 21:
                if (this.state == 3) {
                    this.velX = 0;
                    break;
                }
                break;
        }
    }

    /**
     * Pushes the actor out along each recorded normal by that record's depth: a normal (0, -4)
     * with a depth of two pixels in fixed point moves it 2 pixels up. Entries with no depth or a
     * zero normal are skipped, and so is every entry while the actor is blocked and velX is 0.
     */
    private void applyHits() {
        if (this.hitCount > 0) {
            for (int i = 0; i < this.hitCount; i++) {
                int hypot = PeteyAndJaydee.fixedHypot(PeteyAndJaydee.toFixed(this.hitDx[i]), PeteyAndJaydee.toFixed(this.hitDy[i]));
                if (this.hitPower[i] > 0 && (this.velX != 0 || !this.blocked) && hypot != 0) {
                    this.posX += PeteyAndJaydee.fixedRound(PeteyAndJaydee.toFixed(this.hitDx[i] * this.hitPower[i]) / hypot);
                    this.posY += PeteyAndJaydee.fixedRound(PeteyAndJaydee.toFixed(this.hitDy[i] * this.hitPower[i]) / hypot);
                    this.sprites[0].setPosition(this.posX - GameWorld.getScrollX(), this.posY - GameWorld.getScrollY());
                    updateAttachments();
                    updateBounds();
                }
            }
        }
    }

    /**
     * Clears all ten slots, not only the used ones, so no earlier target stays referenced.
     */
    private void clearHits() {
        for (int i = 0; i < this.hitX.length; i++) {
            this.hitX[i] = 0;
            this.hitY[i] = 0;
            this.hitDx[i] = 0;
            this.hitDy[i] = 0;
            this.hitTargets[i] = null;
            this.hitPower[i] = 0;
        }
        this.hitCount = 0;
    }

    /**
     * Places segments 1 onward at n stack offsets from the anchor for the current animation; the
     * caller places segment 0. Only shelves have segments.
     */
    public void shiftSegments(int scrollX, int scrollY) {
        if (type == TYPE_SHELF) {
            for (int seg = 1; seg < this.spriteCount; seg++) {
                int offX = seg * stackDx[this.frame];
                int offY = seg * stackDy[this.frame];
                this.sprites[seg].setPosition(this.posX + offX - scrollX, this.posY + offY - scrollY);
            }
        }
    }

    /**
     * Places a child at the owner's offset for the animation and slot, measured from the owner
     * sprite's top-left. Facing 4 mirrors the x offset from the right edge, so offset 10 on a
     * 40-pixel-wide drawing becomes 29. The child's saved anchor, sprite and bounds follow, so a
     * reset keeps it attached; an exception prints a message and skips the rest of the placement.
     */
    public void attachItem(Actor attachment, int index) {
        try {
            if (hasFunction(8) || hasFunction(9)) {
                int ox = this.itemOffsetX[this.frame * 2 + index];
                int oy = this.itemOffsetY[this.frame * 2 + index];
                if (this.sprites[0].getOrientation() == 4) {
                    ox = this.sprites[0].getDrawWidth() - 1 - this.itemOffsetX[index];
                }
                int attachX = this.sprites[0].getX() + ox + GameWorld.getScrollX();
                int attachY = this.sprites[0].getY() + oy + GameWorld.getScrollY();
                attachment.setPosition(attachX, attachY);
                attachment.saveAnchor();
                attachment.getSprite(0).setPosition(attachX - GameWorld.getScrollX(), attachY - GameWorld.getScrollY());
                attachment.updateBounds();
            }
        } catch (Exception ex) {
            System.out.println("Attach item failed!");
        }
    }

    /**
     * Keeps the bounds inside the world rectangle, not the screen. A left edge at -5 shifts the
     * anchor 5 pixels right, and a 30-wide actor at 300 in a 320-wide world shifts 10 pixels left.
     * A moved actor also takes the new spot as its reset position.
     */
    private void clampToScreen() {
        int height = getHeight();
        int width = getWidth();
        int worldW = GameWorld.getWorldWidth();
        int worldH = GameWorld.getWorldHeight();
        int outX = 0;
        int outY = 0;
        if (this.boundLeft < 0) {
            outX = this.boundLeft;
        } else if (this.boundLeft + width > worldW) {
            outX = this.boundLeft + width - worldW;
        }
        if (this.boundTop < 0) {
            outY = this.boundTop;
        } else if (this.boundTop + height > worldH) {
            outY = this.boundTop + height - worldH;
        }
        if ((outX | outY) != 0) {
            this.posX -= outX;
            this.posY -= outY;
            this.sprites[0].setPosition(this.posX - GameWorld.getScrollX(), this.posY - GameWorld.getScrollY());
            if (this.spriteCount > 1) {
                shiftSegments(GameWorld.getScrollX(), GameWorld.getScrollY());
            }
            updateBounds();
            saveAnchor();
        }
    }

    /**
     * Debug label; shelves also include their segment count.
     */
    public String toString() {
        switch (type) {
            case TYPE_JAYDEE:
                return "JAYDEE";
            case TYPE_ORANGE:
                return "ORANGE";
            case TYPE_SEESAW:
                return "SEESAW";
            case 3:
                return "SCALE";
            case TYPE_PINGPONG:
                return "PINGPONG";
            case TYPE_SHELF:
                return "SHELF, multi = " + this.spriteCount;
            case TYPE_PETEY_SPIN:
                return "PETEY_SPIN";
            case TYPE_BLENDER:
                return "BLENDER";
            case TYPE_BLENDER_JAR:
                return "BLENDER_JAR";
            case TYPE_TOASTER:
                return "TOASTER";
            case TYPE_TOASTER_FIRE:
                return "TOASTER_FIRE";
            case 21:
                return "WEIGHT_HEAVY";
            default:
                return "TYPE_UNKNOWN";
        }
    }

    /**
     * World-space rectangle test over the bounds including stacks, used as the cheap filter before
     * checkCollision and by pushNeighbours.
     */
    public boolean overlaps(Actor other) {
        return rangesOverlap(this.boundLeft, this.boundLeft + getWidth(), other.boundLeft, other.boundLeft + other.getWidth())
                && rangesOverlap(this.boundTop, this.boundTop + getHeight(), other.boundTop, other.boundTop + other.getHeight());
    }

    // Separating-axis test between two polygon sets; records the contact while bit 0x80 of the state flags is set.
    private boolean polygonOverlap(int[][] ax, int[][] ay, int[][] bx, int[][] by) {
        // Each polygon of a is paired with each polygon of b. An edge normal, built from the edge
        // from the previous vertex turned a quarter turn, separates the pair when every vertex of
        // the other polygon lies on its positive side.
        for (int ia = 0; ia < ax.length; ia++) {
            for (int ib = 0; ib < bx.length; ib++) {
                int sep = 0;
                int last = ax[ia].length - 1;
                for (int v = 0; v < ax[ia].length; v++) {
                    int nx = -(ay[ia][v] - ay[ia][last]);
                    int ny = ax[ia][v] - ax[ia][last];
                    if (sideOfLine(bx[ib], by[ib], nx, ny, ax[ia][v], ay[ia][v]) < 0) {
                        sep = 1;
                        break;
                    }
                    last = v;
                }
                if (sep != 0) continue;
                int lastB = bx[ib].length - 1;
                for (int w = 0; w < bx[ib].length; w++) {
                    int nbx = -(by[ib][w] - by[ib][lastB]);
                    int nby = bx[ib][w] - bx[ib][lastB];
                    if (sideOfLine(ax[ia], ay[ia], nbx, nby, bx[ib][w], by[ib][w]) < 0) {
                        sep = 1;
                        break;
                    }
                    lastB = w;
                }
                if (sep != 0) continue;
                // Contact search walks b's edges against a's edges with segmentIntersect. A
                // collinear overlap takes b's edge normal and stops the inner walk. A crossing
                // within 2 pixels of a b vertex takes the direction from that vertex to this
                // actor's centre if it also lies at an a vertex, and a's edge normal otherwise;
                // other crossings take b's edge normal. The outer walk ends after an edge whose
                // last test gave a point.
                if ((GameScreen.getStateFlags() & 128) != 0) {
                    int[] found = {-1, -1, -1};
                    int sdx = 0;
                    int sdy = 0;
                    int bestRx = 200, bestRy = 200;
                    int firstDx = 0, firstDy = 0, bestScore = 0;
                    int lastV = bx[ib].length - 1;
                    for (int vi = 0; vi < bx[ib].length && found[0] < 0 && found[1] < 0; vi++) {
                        int lastE = ax[ia].length - 1;
                        for (int ei = 0; ei < ax[ia].length && found[2] <= 0; ei++) {
                            found[0] = -1;
                            found[1] = -1;
                            found = segmentIntersect(bx[ib][vi], by[ib][vi], bx[ib][lastV], by[ib][lastV], ax[ia][ei], ay[ia][ei], ax[ia][lastE], ay[ia][lastE]);
                            if (found[0] >= 0 && found[1] >= 0) {
                                int hx = found[0];
                                int hy = found[1];
                                if (found[2] > 0) {
                                    sdx = by[ib][lastV] - by[ib][vi];
                                    sdy = -(bx[ib][lastV] - bx[ib][vi]);
                                    if (Math.abs(hx - ax[ia][ei]) < Math.abs(hx - ax[ia][lastE])
                                            && Math.abs(hy - ay[ia][ei]) < Math.abs(hy - ay[ia][lastE])) {
                                        bestRx = ax[ia][ei] - hx;
                                        bestRy = ay[ia][ei] - hy;
                                    } else {
                                        bestRx = ax[ia][lastE] - hx;
                                        bestRy = ay[ia][lastE] - hy;
                                    }
                                    this.hitDx[this.hitCount] = sdx;
                                    this.hitDy[this.hitCount] = sdy;
                                    this.hitX[this.hitCount] = hx;
                                    this.hitY[this.hitCount] = hy;
                                    break;
                                }
                                if (Math.abs(found[0] - bx[ib][vi]) <= 2
                                        && Math.abs(found[1] - by[ib][vi]) <= 2) {
                                    if (Math.abs(found[0] - ax[ia][ei]) <= 2
                                            && Math.abs(found[1] - ay[ia][ei]) <= 2) {
                                        sdx = getCenterX() - bx[ib][vi];
                                        sdy = getCenterY() - by[ib][vi];
                                    } else if (Math.abs(found[0] - ax[ia][lastE]) <= 2
                                            && Math.abs(found[1] - ay[ia][lastE]) <= 2) {
                                        sdx = getCenterX() - bx[ib][vi];
                                        sdy = getCenterY() - by[ib][vi];
                                    } else {
                                        sdx = -(ay[ia][lastE] - ay[ia][ei]);
                                        sdy = ax[ia][lastE] - ax[ia][ei];
                                    }
                                    bestRx = bx[ib][vi] - hx;
                                    bestRy = by[ib][vi] - hy;
                                } else if (Math.abs(found[0] - bx[ib][lastV]) <= 2
                                        && Math.abs(found[1] - by[ib][lastV]) <= 2) {
                                    if (Math.abs(found[0] - ax[ia][ei]) <= 2
                                            && Math.abs(found[1] - ay[ia][ei]) <= 2) {
                                        sdx = getCenterX() - bx[ib][lastV];
                                        sdy = getCenterY() - by[ib][lastV];
                                    } else if (Math.abs(found[0] - ax[ia][lastE]) <= 2
                                            && Math.abs(found[1] - ay[ia][lastE]) <= 2) {
                                        sdx = getCenterX() - bx[ib][lastV];
                                        sdy = getCenterY() - by[ib][lastV];
                                    } else {
                                        sdx = -(ay[ia][lastE] - ay[ia][ei]);
                                        sdy = ax[ia][lastE] - ax[ia][ei];
                                    }
                                    bestRx = bx[ib][lastV] - hx;
                                    bestRy = by[ib][lastV] - hy;
                                } else {
                                    sdx = by[ib][lastV] - by[ib][vi];
                                    sdy = -(bx[ib][lastV] - bx[ib][vi]);
                                    if (Math.abs(hx - ax[ia][ei]) < Math.abs(hx - ax[ia][lastE])
                                            && Math.abs(hy - ay[ia][ei]) < Math.abs(hy - ay[ia][lastE])) {
                                        bestRx = ax[ia][ei] - hx;
                                        bestRy = ay[ia][ei] - hy;
                                    } else {
                                        bestRx = ax[ia][lastE] - hx;
                                        bestRy = ay[ia][lastE] - hy;
                                    }
                                }
                                // Among the candidates, the normal with the lowest cosine to the
                                // velocity is kept, replacing the record at hitCount.
                                int dLen = PeteyAndJaydee.integerSqrt(this.velX * this.velX + this.velY * this.velY);
                                int normalLen = PeteyAndJaydee.integerSqrt(sdx * sdx + sdy * sdy);
                                if (firstDx == 0 && firstDy == 0) {
                                    this.hitDx[this.hitCount] = sdx;
                                    this.hitDy[this.hitCount] = sdy;
                                    this.hitX[this.hitCount] = hx;
                                    this.hitY[this.hitCount] = hy;
                                    firstDx = sdx;
                                    firstDy = sdy;
                                    if (normalLen != 0 && dLen != 0) {
                                        bestScore = PeteyAndJaydee.toFixed(this.velX * sdx + this.velY * sdy) / (normalLen * dLen);
                                    } else {
                                        bestScore = this.velX * sdx + this.velY * sdy;
                                    }
                                } else {
                                    int score;
                                    if (normalLen != 0 && dLen != 0) {
                                        score = PeteyAndJaydee.toFixed(this.velX * sdx + this.velY * sdy) / (normalLen * dLen);
                                    } else {
                                        score = this.velX * sdx + this.velY * sdy;
                                    }
                                    if (score < bestScore) {
                                        this.hitDx[this.hitCount] = sdx;
                                        this.hitDy[this.hitCount] = sdy;
                                        this.hitX[this.hitCount] = hx;
                                        this.hitY[this.hitCount] = hy;
                                        firstDx = sdx;
                                        firstDy = sdy;
                                        bestScore = score;
                                    }
                                }
                            } else {
                                found[2] = -1;
                            }
                            lastE = ei;
                        }
                        lastV = vi;
                    }
                    // Depth is the length of the projection of (bestRx, bestRy), the offset from
                    // the contact to the chosen vertex, onto the last normal computed. With no
                    // normal, the depth defaults to 1024.
                    int sumLen = PeteyAndJaydee.integerSqrt(sdx * sdx + sdy * sdy);
                    if (sumLen != 0) {
                        int ux = PeteyAndJaydee.toFixed((bestRx * sdx + bestRy * sdy) * sdx) / sumLen / sumLen;
                        int uy = PeteyAndJaydee.toFixed((bestRx * sdx + bestRy * sdy) * sdy) / sumLen / sumLen;
                        sumLen = PeteyAndJaydee.integerSqrt(ux * ux + uy * uy);
                    } else {
                        sumLen = 1024;
                    }
                    this.hitPower[this.hitCount] = sumLen;
                    this.hitCount++;
                }
                // Only the first overlapping pair is reported, with at most one record.
                return true;
            }
        }
        return false;
    }

    /**
     * Tests a circle against every edge of every polygon, each edge running from the previous
     * vertex to the current one. All touching edges feed one record, which keeps the normal most
     * against the motion, and hitCount rises at most once per call.
     */
    private boolean circleOverlap(int[] point, int radius, int[][] xs, int[][] ys) {
        boolean hit = false;
        int bestX = 0;
        int bestY = 0;
        int bestScore = 0;
        int radiusFixed = PeteyAndJaydee.toFixed(radius * radius);
        for (int poly = 0; poly < xs.length; poly++) {
            int prev = xs[poly].length - 1;
            for (int cur = 0; cur < xs[poly].length; cur++) {
                // rel is the current vertex as seen from the centre, and proj is the length of its
                // projection onto the edge.
                int relX = xs[poly][cur] - point[0];
                int relY = ys[poly][cur] - point[1];
                int edgeX = xs[poly][cur] - xs[poly][prev];
                int edgeY = ys[poly][cur] - ys[poly][prev];
                long edgeLen = PeteyAndJaydee.fixedHypot(PeteyAndJaydee.toFixed(edgeX), PeteyAndJaydee.toFixed(edgeY));
                int dot = relX * edgeX + relY * edgeY;
                long proj = PeteyAndJaydee.fixedHypot(PeteyAndJaydee.toFixed(dot) / (edgeX * edgeX + edgeY * edgeY) * edgeX, PeteyAndJaydee.toFixed(dot) / (edgeX * edgeX + edgeY * edgeY) * edgeY);
                long relLen = PeteyAndJaydee.fixedHypot(PeteyAndJaydee.toFixed(relX), PeteyAndJaydee.toFixed(relY));
                long relLenSq = PeteyAndJaydee.fixedToLong(relLen * relLen);
                // Quick rejections: the centre lies beyond the current vertex along the edge with
                // that vertex outside the radius, or the line's squared distance exceeds the
                // squared radius by more than the fixed margin.
                if (dot < 0 && relLenSq - radiusFixed > 1024) {
                    prev = cur;
                    continue;
                }
                long perpSq = relLenSq - PeteyAndJaydee.fixedToLong(proj * proj);
                if (perpSq - radiusFixed > 32768) {
                    prev = cur;
                    continue;
                }
                long gap = radiusFixed - perpSq;
                // The edge touches when it is long enough to reach the near point where the circle
                // crosses its line.
                if (edgeLen >= proj - PeteyAndJaydee.fixedSqrt(gap)) {
                    hit = true;
                    if ((GameScreen.getStateFlags() & 128) != 0) {
                        int contact;
                        if (relLenSq > radiusFixed) {
                            contact = (int) proj - PeteyAndJaydee.fixedSqrt(gap);
                        } else {
                            contact = (int) proj + PeteyAndJaydee.fixedSqrt(gap);
                        }
                        int sx = xs[poly][prev] - point[0];
                        int sy = ys[poly][prev] - point[1];
                        int sDot = sx * -edgeX + sy * -edgeY;
                        int nx, ny, cx, cy, power;
                        // When the centre projects inside the edge from both ends, the edge normal
                        // is used, with depth equal to the radius minus the perpendicular
                        // distance. Otherwise the nearer endpoint is used, with the normal from
                        // that vertex toward the centre and depth equal to the radius minus its
                        // distance.
                        if (dot > 0 && sDot > 0) {
                            nx = -(ys[poly][cur] - ys[poly][prev]);
                            ny = xs[poly][cur] - xs[poly][prev];
                            cx = xs[poly][cur] + (-edgeX * contact / (int) edgeLen);
                            cy = ys[poly][cur] + (-edgeY * contact / (int) edgeLen);
                            power = PeteyAndJaydee.toFixed(radius) - PeteyAndJaydee.toFixed(PeteyAndJaydee.integerSqrt(PeteyAndJaydee.fixedToLong(perpSq)));
                        } else {
                            int dist = PeteyAndJaydee.fixedDistance(PeteyAndJaydee.toFixed(xs[poly][prev]), PeteyAndJaydee.toFixed(ys[poly][prev]), PeteyAndJaydee.toFixed(point[0]), PeteyAndJaydee.toFixed(point[1]));
                            if (relLen < dist) {
                                nx = -relX;
                                ny = -relY;
                                cx = xs[poly][cur];
                                cy = ys[poly][cur];
                                power = PeteyAndJaydee.toFixed(radius) - (int) relLen;
                            } else {
                                nx = -sx;
                                ny = -sy;
                                cx = xs[poly][prev];
                                cy = ys[poly][prev];
                                power = PeteyAndJaydee.toFixed(radius) - dist;
                            }
                        }
                        // A POLYGON owner reverses the normal so that it points toward itself, as
                        // boxInside does for BOX.
                        if (this.collisionKind == POLYGON) {
                            nx = -nx;
                            ny = -ny;
                        }
                        int velLen = PeteyAndJaydee.integerSqrt(this.velX * this.velX + this.velY * this.velY);
                        int nLen = PeteyAndJaydee.integerSqrt(nx * nx + ny * ny);
                        if (bestX == 0 && bestY == 0) {
                            this.hitDx[this.hitCount] = nx;
                            this.hitDy[this.hitCount] = ny;
                            this.hitX[this.hitCount] = cx;
                            this.hitY[this.hitCount] = cy;
                            this.hitPower[this.hitCount] = power;
                            bestX = nx;
                            bestY = ny;
                            if (nLen != 0 && velLen != 0) {
                                bestScore = PeteyAndJaydee.toFixed(this.velX * nx + this.velY * ny) / (nLen * velLen);
                            } else {
                                bestScore = this.velX * nx + this.velY * ny;
                            }
                        } else {
                            int score;
                            if (nLen != 0 && velLen != 0) {
                                score = PeteyAndJaydee.toFixed(this.velX * nx + this.velY * ny) / (nLen * velLen);
                            } else {
                                score = this.velX * nx + this.velY * ny;
                            }
                            if (score < bestScore) {
                                this.hitDx[this.hitCount] = nx;
                                this.hitDy[this.hitCount] = ny;
                                this.hitX[this.hitCount] = cx;
                                this.hitY[this.hitCount] = cy;
                                this.hitPower[this.hitCount] = power;
                                bestX = nx;
                                bestY = ny;
                                bestScore = score;
                            }
                        }
                    }
                }
                prev = cur;
            }
        }
        // One increment covers every touching edge, so the call adds a single record.
        if ((GameScreen.getStateFlags() & 128) != 0 && hit) {
            this.hitCount++;
        }
        return hit;
    }
}
