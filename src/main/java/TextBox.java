import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrollable text display element.
 */
public class TextBox extends Element {
	/**
	 * The font used to draw the text.
	 */
	private Font font;

	/**
	 * Lines of text to display.
	 */
	private String[][] lines;

	/**
	 * Number of columns to display.
	 */
	private int columnCount;

	/**
	 * Number of lines in the text element.
	 */
	private int lineCount;

	/**
	 * Offset for the scrolling text at the top.
	 */
	private int scrollOffset;

	/**
	 * x and y position of the text element.
	 */
	private int x, y;

	/**
	 * Width and height of the text element.
	 */
	private int width, height;

	/**
	 * x offsets of the text columns.
	 */
	private int[] columnX;

	/**
	 * Alignment to use for the columns.
	 */
	private int[] columnAlign;

	/**
	 * Text color to use for display.
	 */
	private int textColor;

	/**
	 * Color of the scroll indicators when the background is drawn.
	 */
	private int highlightColor = 0x2C79;

	/**
	 * Value reported as the selection when the user confirms, or 0 for none.
	 */
	private int confirmState;

	/**
	 * Indicates whether scrolling is enabled.
	 */
	private boolean scrollable;

	/**
	 * The index selected by the user, or -1 if none has been selected.
	 */
	private int selection = -1;

	/**
	 * The internal padding of this text box, or -1 for no background.
	 */
	private int padding = 3;

	/**
	 * The maximum number of lines.
	 */
	private final int maxLines = 64;

	/**
	 * Initializes the contents, dimensions, and other properties of the text
	 * display.
	 * 
	 * @param text
	 *            The text to display.
	 * @param ulx
	 *            The x coordinate of the upper left corner of the display area.
	 * @param uly
	 *            The y coordinate of the upper left corner of the display area.
	 * @param w
	 *            The width of the display area.
	 * @param h
	 *            The height of the display area.
	 * @param align
	 *            The text-alignment to use for drawing the text.
	 * @param color
	 *            The text color of the element.
	 * @param state
	 *            A constant representing the initial state of the object.
	 * @param internalPadding
	 *            The padding of the text box.
	 * @param fontSize
	 *            The size of the font to use.
	 * @param scrolling
	 *            Whether or not to show scroll indicators.
	 */
	public TextBox(String text, int ulx, int uly, int w, int h, int align,
			int color, int state, int internalPadding, int fontSize,
			boolean scrolling) {
		/* Set text to display and the font to use */
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
		// A padding of -1 means no background, and 0 means no inset.
		padding = internalPadding;

		/* Allocate the memory for the strings */
		lines = new String[1][maxLines];

		/* Initially there should be no scrolling */
		scrollOffset = 0;

		/* Initial position and alignment */
		x = ulx;
		y = uly;

		/* Dimensions and alignment information */
		width = w;
		height = h;

		/* Column x and alignment information */
		columnX = new int[1];
		columnX[0] = 0;
		columnCount = 1;
		columnAlign = new int[1];
		columnAlign[0] = align;

		/* Text color information */
		textColor = color;

		/* The state reported when the user confirms */
		confirmState = state;

		/* Indicates whether scrolling is enabled */
		scrollable = scrolling;

		/* Move the first column to the middle if it is centre-aligned */
		if (columnAlign[0] == Graphics.HCENTER) {
			// A centred column is anchored at the middle of the box, and paint shifts each line
			// left by half its width.
			columnX[0] = width / 2;
		}

		/* Wrap the text to produce multiple lines */
		wrapText(text);
	}

	/**
	 * Initializes the contents, dimensions, and other properties of the text
	 * display.
	 * 
	 * @param text
	 *            The array of columns and rows of strings to display.
	 * @param ulx
	 *            The x coordinate of the upper left corner of the display area.
	 * @param uly
	 *            The y coordinate of the upper left corner of the display area.
	 * @param w
	 *            The width of the display area.
	 * @param h
	 *            The height of the display area.
	 * @param offsetX
	 *            The x offsets of the columns of text.
	 * @param align
	 *            The text-alignments for the columns of text.
	 * @param color
	 *            The text color of the element.
	 * @param state
	 *            A constant representing the initial state of the object.
	 * @param internalPadding
	 *            The padding of the text box, or -1 for no background.
	 * @param fontSize
	 *            The size of the font to use.
	 * @param scrolling
	 *            Whether or not to show scroll indicators.
	 */
	public TextBox(String[][] text, int ulx, int uly, int w, int h,
			int[] offsetX, int[] align, int color, int state,
			int internalPadding, int fontSize, boolean scrolling) {
		/* Set text to display and the font to use */
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
		padding = internalPadding;

		/* Initialize the array of strings and number of lines */
		lines = text;
		// Every column must hold at least as many rows as column 0, because paint indexes all
		// columns with the same row.
		lineCount = lines[0].length;

		/* Initially there should be no scrolling */
		scrollOffset = 0;

		/* Initial position and alignment */
		x = ulx;
		y = uly;

		/* Dimensions and alignment information */
		width = w;
		height = h;

		/* Column x and alignment information */
		columnX = offsetX;
		columnCount = offsetX.length;
		columnAlign = align;

		/* Text color information */
		textColor = color;

		/* The state reported when the user confirms */
		confirmState = state;

		/* Indicates whether scrolling is enabled */
		scrollable = scrolling;
	}

	/**
	 * Obtains the current state of the text box.
	 * 
	 * @return The current state of the text box.
	 */
	public int getState() {
		return selection;
	}

	/**
	 * Checks if the selected text should change due to a specific key being
	 * pressed and whether scroll of the text should occur due to the user
	 * pressing the up or down arrow keys.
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
		/* Make sure that some interaction is enabled */
		if (confirmState == 0 && !scrollable) {
			return;
		}

		if (scrollable) {
			/* Check if the text should scroll up */
			if ((pressedKeys & 2) != 0) {
				if (scrollOffset > 0) {
					scrollOffset--;
				}
			}

			/* Check if the text should scroll down */
			if ((pressedKeys & 0x40) != 0) {
				// The text scrolls down only while the rows from scrollOffset onward still fill
				// the padded height.
				if ((lineCount - scrollOffset) * font.getHeight() >= height
						- padding * 2) {
					scrollOffset++;
				}
			}
		}

		// selection takes the state value only on confirm, left or right, and keeps that value
		// afterward.
		if (confirmState != 0) {
			if ((pressedKeys & 0x100) != 0
					|| (pressedKeys & 4) != 0
					|| (pressedKeys & 0x20) != 0) {
				selection = confirmState;
			}
		}
	}

	/**
	 * Draws the text box.
	 * 
	 * @param graphics
	 *            The graphics object to draw with.
	 */
	public void paint(Graphics graphics) {
		int ydown;
		int imageRadius;

		ydown = 0;

		/* Draw the background if padding is enabled */
		if (padding != -1) {
			// MIDP setColor ignores the alpha byte, so the background is drawn fully opaque.
			graphics.setColor(0xB0002C79);
			graphics.fillRect(x, y, width, height - 1);
		}

		/* Draw top arrow if text can scroll */
		if (padding != -1) {
			graphics.setColor(highlightColor);
		} else {
			graphics.setColor(textColor);
		}
		if (scrollable) {
			imageRadius = Math.max(4, font.getHeight() / 4);
			if (scrollOffset > 0) {
				for (int i = 0; i < imageRadius; i++) {
					graphics.drawLine(x + width / 2 - i, y - imageRadius - 1
							+ i, x + width / 2 + i, y - imageRadius - 1 + i);
				}
			}

			/* Draw the bottom arrow if text can be scrolled down */
			if ((lineCount - scrollOffset) * font.getHeight() >= height) {
				// This test uses the full height, not the padded height used in update, so the
				// arrow can disagree with whether scrolling is still possible.
				for (int i = 0; i < imageRadius; i++) {
					graphics.drawLine(x + width / 2 - i, y + height
							+ imageRadius - i, x + width / 2 + i, y + height
							+ imageRadius - i);
				}
			}
		}

		/* Draw the text elements in regular color */
		graphics.setColor(textColor);
		graphics.setFont(font);

		/* Draw the text */
		int curLine;

		curLine = scrollOffset;

		/* Draw padding if necessary */
		if (padding > 0) {
			graphics.setClip(x + padding, y + padding, width - 2 * padding,
					height - 2 * padding);
			// The last partly visible line is drawn as well and cut off by the clip.
			for (ydown += padding; ydown <= height && curLine < lineCount; ydown += font
					.getHeight(), curLine++) {
				for (int i = 0; i < columnCount; i++) {
					int left = x + columnX[i] + padding;

					if (columnAlign[i] == Graphics.RIGHT) {
						left -= font.stringWidth(lines[i][curLine]);
					} else if (columnAlign[i] == Graphics.HCENTER) {
						left -= font.stringWidth(lines[i][curLine]) / 2;
					}
					graphics.drawString(lines[i][curLine], left, y + ydown,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		/* Draw without padding */
		else {
			graphics.setClip(x, y, width, height);
			for (; ydown <= height && curLine < lineCount; ydown += font
					.getHeight(), curLine++) {
				for (int i = 0; i < columnCount; i++) {
					int left = x + columnX[i];

					if (columnAlign[i] == Graphics.RIGHT) {
						left -= font.stringWidth(lines[i][curLine]);
					} else if (columnAlign[i] == Graphics.HCENTER) {
						left -= font.stringWidth(lines[i][curLine]) / 2;
					}
					graphics.drawString(lines[i][curLine], left, y + ydown,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		/* Reset the clipping region to the full screen */
		graphics.setClip(0, 0, 132, 176);
	}

	/**
	 * Wrap the text so that it occupies multiple lines if necessary.
	 * 
	 * @param text
	 *            The text to wrap.
	 */
	private void wrapText(String text) {
		int lineBreak, start, index;
		boolean noEnter;
		char ch;
		int len;

		start = 0;
		lineCount = 0;
		index = 0;

		/* Loop over lines */
		while (index < text.length() && lineCount < maxLines) {
			lineBreak = -1;
			len = 0;

			/* Initialize the deficit amount */
			int deficit = 0;

			// A padded box loses 2 * padding of usable width.
			if (padding > 0) {
				deficit = 2 * padding;
			}

			/* Loop over the individual characters in the line */
			do {
				ch = text.charAt(index);

				/* Remember the last space as a possible line break */
				if (ch == ' ') {
					lineBreak = index;
				}
				len += font.charWidth(ch);
				index++;
			} while (index < text.length()
					&& ch != '\n'
					&& (len <= width - deficit || ch == ' '));
			if (len > width - deficit && ch != ' ' && ch != '\n') {
				if (lineBreak != -1) {
					index = lineBreak;
				} else {
					// With no space to break at, the long word is split one character before the
					// one that overflowed.
					index = index - 2;
				}
			} else {
				// The line stops on the newline or on the last character read.
				index = index - 1;
			}

			/* If the line ends in a newline, leave it out */
			noEnter = ch != '\n';

			/* Record this line in the strings vector */
			lines[0][lineCount] = text.substring(start, noEnter ? index + 1
					: index);

			/* Prep for next iteration */
			start = index + 1;
			index = start;
			lineCount++;
		}
	}
}
