import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen displayed during a game.
 */
public class GameScreen extends Element {
	/**
	 * Number of steps to use for viewport movement.
	 */
	public static final int[] scrollSteps = { 1, 1, 2, 3, 4, 6 };

	/**
	 * A state flag used to indicate the current game state.
	 */
	private static int stateFlags = 0;

	/**
	 * The game world shown on this screen.
	 */
	private GameWorld world;

	/**
	 * The window for the level selector.
	 */
	private LevelSelector menu = null;

	/**
	 * The text box to display within.
	 */
	private static TextBox popup = null;

	/**
	 * The text box for toast notifications to display within.
	 */
	private static TextBox toast = null;

	/**
	 * The object ids available in the current level.
	 */
	private int[] itemIds;

	/**
	 * Images used to draw viewport scolling arrows.
	 */
	private Image[] arrowImages = new Image[4];

	/**
	 * Images used to display a time remaining.
	 */
	private Image[] digitImages = new Image[10];

	/**
	 * Image used to display the points symbol in the timer.
	 */
	private Image pointsImage;

	/**
	 * Screen dimensions.
	 */
	private static int screenWidth, screenHeight;

	/**
	 * Center point of the view in the current scroll operation.
	 */
	private int xscroll = 0, yscroll = 0;

	/**
	 * Distance in viewport scrolling arrows are drawn from the center point.
	 */
	private int loffset;

	/**
	 * Time remaining in the current level in milliseconds.
	 */
	private static int time;

	/**
	 * The number of objects matching the ones in the inventory that are in the
	 * world.
	 */
	private int matchCount;

	/**
	 * The total number of objects in the level which match the ones available.
	 */
	private int totalCount;

	/**
	 * The current number of steps to advance in the scrolling animation.
	 */
	private int step;

	/**
	 * The constant array of level time limits in milliseconds.
	 */
	private static final int[] times = { 60000, 45000, 80000, 80000, 120000,
			120000, 100000, 120000 };

	/**
	 * Constructor which initializes events and the menu.
	 */
	public GameScreen() {
		menu = new LevelSelector(this);
		arrowImages[0] = PeteyAndJaydee.loadImage("/view_up.png");
		arrowImages[1] = PeteyAndJaydee.loadImage("/view_down.png");
		arrowImages[2] = PeteyAndJaydee.loadImage("/view_left.png");
		arrowImages[3] = PeteyAndJaydee.loadImage("/view_right.png");
		for (int i = 0; i < 10; i++) {
			// Digit images are looked up by value, so index i must hold the picture of digit i.
			digitImages[i] = PeteyAndJaydee.loadImage("/" + i + ".png");
		}
		pointsImage = PeteyAndJaydee.loadImage("/points.png");
		screenWidth = 132;
		// The play area ends where the menu bar begins.
		screenHeight = menu.getBarY();
		xscroll = screenWidth / 2;
		yscroll = screenHeight / 2;
		loffset = 3;
		step = 0;
	}

	/**
	 * Starts the current level.
	 * 
	 * @param objectIds
	 *            The ids of the objects available in this level.
	 * 
	 * @param equipped
	 *            Counts per object which are added up to the total number of
	 *            matches in the level.
	 */
	public void startLevel(int[] objectIds, int[] equipped) {
		menu.setItems(objectIds, equipped);
		itemIds = objectIds;
		// Levels are numbered from 1; any level beyond the table uses the first time limit.
		if (GameEngine.getCurrentLevel() <= times.length) {
			time = times[GameEngine.getCurrentLevel() - 1];
		} else {
			time = times[0];
		}
		matchCount = 0;
		totalCount = 0;
		// equipped must be at least as long as objectIds.
		for (int i = 0; i < objectIds.length; i++) {
			totalCount += equipped[i];
		}
		if (popup != null) {
			popup = null;
		}
		setStateFlags(2);
		menu.setActive(false);
	}

	/**
	 * Obtains the current screen state.
	 * 
	 * @return The current screen state.
	 */
	public int getState() {
		// Bit 0x800 takes priority over 0x100 when both are set.
		if ((stateFlags & 0x800) == 0) {
			if ((stateFlags & 0x100) == 0) {
				return 0;
			} else {
				return 4607;
			}
		} else {
			return 1;
		}
	}

	/**
	 * Handles user interaction which changes the objects displayed in the
	 * current screen.
	 * 
	 * @param pressedKeys
	 *            The game keys pressed since the last update.
	 * 
	 * @param heldKeys
	 *            The game keys held down.
	 * 
	 * @param elapsed
	 *            The milliseconds per update.
	 */
	public void update(int pressedKeys, int heldKeys, int elapsed) {
		boolean moved;
		int worldWidth, worldHeight;
		int xmin, ymin;

		// The timer runs only while the inventory menu, scrolling, or an unpaused 0x80 state is
		// active; the 125 ms step assumes update runs eight times per second.
		if ((stateFlags & 0x20) != 0
				|| ((stateFlags & 0x80) != 0 && (stateFlags & 0x400) == 0)
				|| (stateFlags & 0x40) != 0) {
			if (time > 0) {
				time -= 125;
			} else {
				// Clamping to 0 keeps the timer display from indexing negative digits.
				time = 0;
			}
		}

		if (menu.isActive()) {
			menu.update(pressedKeys, heldKeys, elapsed);

			/* Display the current item description */
			if (SettingsStore.isTutorEnabled()) {
				showPopup(menu.getCurrentLabel(), (byte) 2);
			} else if (popup != null) {
				popup = null;
			}

			/* Check whether the player has chosen to scroll etc. */
			if ((pressedKeys & 0x10000) != 0) {
				if (GameWorld.getWorldWidth() > screenWidth
						|| GameWorld.getWorldHeight() > screenHeight) {
					// These assignments replace the whole flag word, clearing every other bit.
					stateFlags = 0x40;
					menu.setActive(false);
					if (popup != null) {
						popup = null;
					}
				}
			}
		} else if ((stateFlags & 0x40) != 0) {
			/* Get rid of description box */
			if (popup != null) {
				popup = null;
			}

			/* Check whether the player has chosen to end scrolling */
			if ((pressedKeys & 0x10000) != 0
					&& (stateFlags & 0x80) == 0) {
				stateFlags = 0x20;
				menu.setActive(true);
			}

			/* Check for scrolling based on the pressed and held keys */
			moved = false;
			// step grows by one each frame a direction is held, up to the last entry, so movement
			// speeds up from 1 to 6 pixels per frame.
			int moveSpeed = scrollSteps[step];
			worldWidth = GameWorld.getWorldWidth();
			worldHeight = GameWorld.getWorldHeight();
			xmin = GameWorld.getScrollX();
			ymin = GameWorld.getScrollY();
			// The pressed keys are included so that a press lasting less than one frame still
			// scrolls once. Only one direction is handled per frame, in the order left, right, up,
			// down.
			if (((pressedKeys | heldKeys) & 4) != 0) {
				moved = true;
				xmin -= moveSpeed;
				if (xmin < 0) {
					xmin = 0;
				}
				xscroll = xmin + screenWidth / 2;
			} else if (((pressedKeys | heldKeys) & 0x20) != 0) {
				moved = true;
				xmin += moveSpeed;
				if (xmin > worldWidth - screenWidth) {
					xmin = Math.max(0, worldWidth - screenWidth);
				}
				xscroll = xmin + screenWidth / 2;
			} else if (((pressedKeys | heldKeys) & 2) != 0) {
				moved = true;
				ymin -= moveSpeed;
				if (ymin < 0) {
					ymin = 0;
				}
				yscroll = ymin + screenHeight / 2;
			} else if (((pressedKeys | heldKeys) & 0x40) != 0) {
				moved = true;
				ymin += moveSpeed;
				if (ymin > worldHeight - screenHeight) {
					ymin = Math.max(0, worldHeight - screenHeight);
				}
				yscroll = ymin + screenHeight / 2;
			} else if ((pressedKeys & 0x100) != 0) {
				if ((stateFlags & 0x200) == 0) {
					if ((stateFlags & 0x80) != 0) {
						world.resetAll();
					}
					stateFlags = 0x20;
					menu.setActive(true);
				}
			}

			/*
			 * Scroll the view if necessary, speeding up scrolling when the
			 * player keeps scrolling and stopping it when the player stops
			 * scrolling
			 */
			if (moved) {
				GameWorld.setScroll(xmin, ymin);
				GameWorld.updateViewports();
			}
			// Releasing all direction keys resets scrolling to the slowest speed.
			if (!moved) {
				step = 0;
			} else if (step < GameScreen.scrollSteps.length - 1) {
				step++;
			}
		} else if ((stateFlags & 0x20) != 0) {
			/* Clear any remaining dialogs */
			if (popup != null) {
				popup = null;
			}
			if (toast != null) {
				toast = null;
			}
		} else if ((stateFlags & 0x80) == 0
				&& (stateFlags & 0x100) == 0) {
			// Intro sequence: the level text (state 2), then the inventory help (state 4), then
			// the menu (state 0x20); each popup waits for key 0x100, and with the setting off both
			// are skipped immediately.
			if ((stateFlags & 2) != 0) {
				if (SettingsStore.isTutorEnabled()) {
					if (popup == null) {
						showPopup(
								PeteyAndJaydee.levelIntroTexts[GameEngine
										.getCurrentLevel() - 1],
								(byte) 1);
					}
					if ((pressedKeys & 0x100) != 0) {
						popup = null;
						stateFlags = 4;
					}
				} else {
					if (popup != null) {
						popup = null;
					}
					stateFlags = 4;
				}
			} else if ((stateFlags & 4) != 0) {
				if (SettingsStore.isTutorEnabled()) {
					if (popup == null) {
						showPopup(PeteyAndJaydee.inventoryHelpText,
								(byte) 2);
					}
					if ((pressedKeys & 0x100) != 0) {
						popup = null;
						menu.setActive(true);
						stateFlags = 0x20;
					}
				} else {
					if (popup != null) {
						popup = null;
					}
					menu.setActive(true);
					stateFlags = 0x20;
				}
			} else if ((stateFlags & 8) != 0) {
				if ((pressedKeys & 0x100) != 0) {
					stateFlags = 0x20;
				}
			} else if ((stateFlags & 0x10) != 0) {
				// Closing the toast resets the world before returning to the menu.
				if ((pressedKeys & 0x100) != 0) {
					world.resetAll();
					stateFlags = 0x20;
					if (toast != null) {
						toast = null;
					}
					menu.setActive(true);
				}
			}
		}

		if (popup != null) {
			popup.update(pressedKeys, heldKeys, elapsed);
		}
		if (toast != null) {
			toast.update(pressedKeys, heldKeys, elapsed);
		}
	}

	/**
	 * Draws the screen to the specified graphics context.
	 * 
	 * @param graphics
	 *            The graphics context to draw on.
	 */
	public void paint(Graphics graphics) {
		int worldWidth, worldHeight, xmin, ymin;
		int time;
		int xpos;

		/* Draw the scroll buttons if necessary */
		if ((stateFlags & 0x40) != 0
				&& (stateFlags & 0x80) == 0) {
			xmin = GameWorld.getScrollX();
			ymin = GameWorld.getScrollY();
			worldWidth = GameWorld.getWorldWidth();
			worldHeight = GameWorld.getWorldHeight();

			// The arrows are drawn around the view center in screen coordinates, at loffset + 1
			// pixels from it, and only toward directions that can still scroll.
			xscroll = xmin + screenWidth / 2;
			yscroll = ymin + screenHeight / 2;

			if (ymin > 0) {
				graphics.drawImage(arrowImages[0], xscroll - xmin, yscroll
						- loffset - ymin - 1, Graphics.HCENTER | Graphics.BOTTOM);
			}
			if (ymin < worldHeight - screenHeight) {
				graphics.drawImage(arrowImages[1], xscroll - xmin, yscroll
						+ loffset - ymin + 1, Graphics.HCENTER | Graphics.TOP);
			}
			if (xmin > 0) {
				graphics.drawImage(arrowImages[2], xscroll - loffset - xmin - 1,
						yscroll - ymin, Graphics.RIGHT | Graphics.VCENTER);
			}
			if (xmin < worldWidth - screenWidth) {
				graphics.drawImage(arrowImages[3], xscroll + loffset - xmin + 1,
						yscroll - ymin, Graphics.LEFT | Graphics.VCENTER);
			}
		}

		xpos = 4;

		/* Draw the time remaining */
		time = GameScreen.time + 999;
		graphics.drawImage(digitImages[time / 60000], xpos, 3, Graphics.TOP
				| Graphics.LEFT);
		xpos += digitImages[time / 60000].getWidth() + 1;
		// The remaining seconds are split into tens and ones by the divisions below.
		time = time % 60000;
		graphics.drawImage(pointsImage, xpos, 5, Graphics.TOP
				| Graphics.LEFT);
		xpos += pointsImage.getWidth() + 1;
		graphics.drawImage(digitImages[time / 10000], xpos, 3, Graphics.TOP
				| Graphics.LEFT);
		xpos += digitImages[time / 10000].getWidth() + 1;
		time = time % 10000;
		graphics.drawImage(digitImages[time / 1000], xpos, 3, Graphics.TOP
				| Graphics.LEFT);

		/* Draw the menu if necessary */
		if (menu != null) {
			menu.paint(graphics);
		}

		/* Draw the dialog if necessary */
		if (popup != null && (stateFlags & 0x80) == 0
				&& (stateFlags & 0x800) == 0
				&& (stateFlags & 0x10) == 0) {
			popup.paint(graphics);
		}
		if (toast != null && (stateFlags & 0x10) != 0) {
			toast.paint(graphics);
		}
	}

	/**
	 * Obtains the number of matches remaining in the current level.
	 * 
	 * @return The number of matches remaining in the current level.
	 */
	public int getRemainingCount() {
		return totalCount - matchCount;
	}

	/**
	 * Obtains the time remaining in the current level in milliseconds.
	 * 
	 * @return The time remaining in the current level in milliseconds.
	 */
	public int getTimeLeft() {
		return time;
	}

	/**
	 * Resets the time limit at the start of a level.
	 */
	public static void resetTimeLimit() {
		if (GameEngine.getCurrentLevel() <= times.length) {
			time = times[GameEngine.getCurrentLevel() - 1];
		} else {
			time = times[0];
		}
	}

	/**
	 * Releases the screen's images and components.
	 */
	public void releaseImages() {
		// After this call, paint and update fail on the null fields, so the screen must not be
		// used again.
		arrowImages = null;
		digitImages = null;
		pointsImage = null;

		/* Dispose of all other UI components */
		popup = null;
		toast = null;
		menu = null;
		world = null;
	}

	/**
	 * Try to make a match.
	 * 
	 * @param index
	 *            The index of the item to match.
	 * 
	 * @return true of the match was successful
	 */
	public boolean tryMatch(int index) {
		boolean match;

		/* Check whether this match is valid */
		match = world.spawnObject(itemIds[index]);
		if (match) {
			matchCount++;
		}
		return match;
	}

	/**
	 * Obtains the menu.
	 * 
	 * @return The menu.
	 */
	public LevelSelector getMenu() {
		return menu;
	}

	/**
	 * Displays the specified state of the current level.
	 * 
	 * @param state
	 *            The state of the current level
	 */
	public static void setStateFlags(int state) {
		stateFlags = state;
	}

	/**
	 * Obtains the screen's state flags.
	 * 
	 * @return The screen's state flags.
	 */
	public static int getStateFlags() {
		return stateFlags;
	}

	/**
	 * Sets the game world shown on this screen.
	 * 
	 * @param world
	 *            The world to use in the game.
	 */
	public void setWorld(GameWorld world) {
		this.world = world;
	}

	/**
	 * Obtains the game world shown on this screen.
	 * 
	 * @return The game world shown on this screen.
	 */
	public GameWorld getWorld() {
		return world;
	}

	/**
	 * Returns the screen width.
	 * 
	 * @return The screen width.
	 */
	public static int getScreenWidth() {
		return screenWidth;
	}

	/**
	 * Returns the screen height.
	 * 
	 * @return The screen height.
	 */
	public static int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * Shows the specified text on the screen using a pop-up text box in special
	 * cases.
	 * 
	 * @param text
	 *            The text to display.
	 * 
	 * @param position
	 *            Indicates where on the screen the text should be displayed.
	 */
	public void showPopup(String text, byte position) {
		int xpos = 2;
		int ypos = 4;
		int svw = getScreenWidth() - 2 * xpos;
		int svh = getScreenHeight() - 2 * ypos;

		// A null text removes any current popup.
		if (text == null) {
			popup = null;
			return;
		}

		switch (position) {
		case 1:
			svh = (getScreenHeight() - 2 * ypos) / 2;
			break;

		case 2:
			// Position 2 places the box at a fixed height of 92 pixels starting at y = 63,
			// independent of the screen height.
			ypos = 63;
			svh = 92;
			break;
		}
		popup = new TextBox(text, xpos, ypos, svw, svh, Graphics.LEFT,
				0xEEEEEE, 0, 4, 8, true);
	}

	/**
	 * Shows the specified item description on the screen using a pop-up text
	 * box in special cases.
	 * 
	 * @param actor
	 *            The actor that has just been matched.
	 */
	public void showDialog(Actor actor) {
		int xpos = 2;
		int ypos = 4;
		int svw = getScreenWidth() - 2 * xpos;
		int svh;

		// A label is shown only when no popup is up and state 8 is not already set; setting state
		// 8 then blocks the next call until the player dismisses it.
		if (popup == null && (stateFlags & 8) == 0) {
			String label = menu.getLabel(actor);
			if (label == null) {
				popup = null;
				return;
			}

			/* Display the text in the top half of the screen */
			svh = (getScreenHeight() - 2 * ypos) / 2;
			popup = new TextBox(label, xpos, ypos, svw, svh, Graphics.LEFT,
					0xEEEEEE, 0, 4, 8,
					true);
			setStateFlags(8);
		}
	}

	/**
	 * Shows the specified text record on the screen using a pop-up text box in
	 * special cases.
	 * 
	 * @param label
	 *            The text record to display.
	 */
	public static void showToast(String label) {
		int x = 2;
		int y = 4;
		int w = GameScreen.getScreenWidth() - 2 * x;
		// Example: with a play-area height of 152, h = 144 * 3 / 4 = 108 and y = 76 - 54 = 22.
		int h = (GameScreen.getScreenHeight() - 2 * y) * 3 / 4;

		/* Display the text in 3/4 of the screen vertically */
		y = GameScreen.getScreenHeight() / 2 - h / 2;

		if (toast == null && (stateFlags & 0x10) == 0) {
			toast = new TextBox(label, x, y, w, h, Graphics.LEFT,
					0xEEEEEE, 0, 4, 8,
					true);
			setStateFlags(0x10);
		}
	}

	/**
	 * Updates the remaining count.
	 * 
	 * @param id
	 *            The identifier of the item that has been removed.
	 */
	public void removeMatch(int id) {
		// Assumes the id was counted by an earlier tryMatch; the first matching slot gets the item
		// back.
		matchCount--;
		for (int i = 0; i < itemIds.length; i++) {
			if (itemIds[i] == id) {
				menu.addItem(i);
				break;
			}
		}
	}
}
