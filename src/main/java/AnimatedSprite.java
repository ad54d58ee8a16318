import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite which obtains its image from a sprite sheet.
 */
public class AnimatedSprite {
	/**
	 * The sprite sheet to read images from.
	 */
	private Image image;

	/**
	 * The order of frames to display.
	 */
	private int[] frameOrder;

	/**
	 * Orientations available, in the order their blocks of frames appear in
	 * the sprite sheet.
	 */
	private int[] orientations;

	/**
	 * Number of frames for each orientation.
	 */
	private int framesPerOrientation;

	/**
	 * Index of the frame most recently shown.
	 */
	private int frameIndex;

	/**
	 * Total number of frames in the sprite sheet.
	 */
	private int frameCount;

	/**
	 * Offset for the current frame.
	 */
	private int frameOffset;

	/**
	 * Position of the animated sprite.
	 */
	private int posX, posY;

	/**
	 * Anchor point of the animated sprite.
	 */
	private int anchorX, anchorY;

	/**
	 * Requested position before the anchor and orientation are applied.
	 */
	private int targetX, targetY;

	/**
	 * Current orientation of the animated sprite.
	 */
	private int orientation;

	/**
	 * Width of a single frame (not counting transforms).
	 */
	private int frameWidth;

	/**
	 * Height of a single frame (not counting transforms).
	 */
	private int frameHeight;

	/**
	 * Indicates whether the sprite is currently hidden.
	 */
	private boolean hidden;

	/**
	 * Arrays to store information about specific frames.
	 */
	private int[] srcX;
	private int[] srcY;
	private int[] srcWidth;
	private int[] srcHeight;

	/**
	 * Constructor which loads animated sprite data from the specified resource.
	 * Ensures that only one copy of the data is stored, even if the animated
	 * sprite is constructed many times.
	 * 
	 * @param name
	 *            The name of the resource to obtain the animated sprite data
	 *            from.
	 */
	public AnimatedSprite(String name) {
		// A null result means no instance has loaded this resource yet; otherwise the sheet image
		// and frame tables are shared by reference, so no instance may modify them in place.
		AnimatedSprite storedData = PeteyAndJaydee.getData(name);

		if (storedData == null) {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(name));
			try {
				load(stream);
			} catch(Exception e) {
				// A missing or truncated resource is reported here and is never registered.
				throw new RuntimeException("could not load " + name);
			} finally {
				try {
					stream.close();
				} catch(Exception e) {
				}
			}
			PeteyAndJaydee.registerData(name, this);
		} else {
			this.framesPerOrientation = storedData.framesPerOrientation;
			this.orientations = storedData.orientations;
			this.srcX = storedData.srcX;
			this.srcY = storedData.srcY;
			this.srcWidth = storedData.srcWidth;
			this.srcHeight = storedData.srcHeight;
			this.image = storedData.image;
		}

		// reset() must run after the tables are in place because it derives frameCount and
		// frameWidth from orientations, framesPerOrientation and image.
		reset();
	}

	/**
	 * Constructor which loads animated sprite data from the specified data
	 * input stream.
	 * 
	 * @param stream
	 *            The stream to obtain animated sprite data from.
	 */
	public AnimatedSprite(DataInputStream stream) throws IOException {
		load(stream);
		reset();
	}

	/**
	 * Loads animated sprite data from the data input stream.
	 * 
	 * @param stream
	 *            The stream to obtain animated sprite data from.
	 * 
	 * @throws IOException
	 */
	public void load(DataInputStream stream) throws IOException {
		int length;
		byte[] bytes;

		// framesPerOrientation and the orientation count are read as signed bytes, so header
		// values above 127 come back negative and the array allocations below throw.
		framesPerOrientation = stream.readByte();
		length = stream.readByte();
		orientations = new int[length];
		for (int i = 0; i < length; i++) {
			orientations[i] = stream.readByte();
		}
		// One rectangle per frame: with 4 orientations of 3 frames each, 12 entries of four
		// unsigned bytes are read.
		srcX = new int[length * framesPerOrientation];
		srcY = new int[length * framesPerOrientation];
		srcWidth = new int[length * framesPerOrientation];
		srcHeight = new int[length * framesPerOrientation];
		for (int i = 0; i < length * framesPerOrientation; i++) {
			srcX[i] = stream.readUnsignedByte();
			srcY[i] = stream.readUnsignedByte();
			srcWidth[i] = stream.readUnsignedByte();
			srcHeight[i] = stream.readUnsignedByte();
		}
		// The image is decoded only when this instance has none yet, so calling load() again
		// replaces the frame tables but keeps the existing sheet.
		if (image == null) {
			// The image block is a 4-byte length followed by that many bytes of encoded image
			// data.
			length = stream.readInt();
			bytes = new byte[length];
			stream.readFully(bytes, 0, length);
			image = Image.createImage(bytes, 0, length);
		}
	}

	/**
	 * Restores the animated sprite to its initial state.
	 */
	public void reset() {
		// This needs framesPerOrientation already loaded, because a null order builds the
		// sequence 0..framesPerOrientation-1.
		setFrameOrder(null);

		posX = 0;
		posY = 0;
		anchorX = 0;
		anchorY = 0;
		targetX = 0;
		targetY = 0;
		// -1 matches no orientation, so the setOrientation(0) call below cannot return early and
		// always recomputes the position.
		orientation = -1;
		hidden = false;
		frameCount = orientations.length * framesPerOrientation;
		// Frames sit side by side in one strip, so a 240-pixel-wide sheet holding 12 frames gives
		// 20-pixel frames; the srcX/srcY tables are not used here.
		frameWidth = image.getWidth() / frameCount;
		frameHeight = image.getHeight();
		// If 0 is not listed in orientations, orientation stays -1 and setPosition leaves
		// posX/posY at 0.
		setOrientation(0);
	}

	/**
	 * Draws the animated sprite to the screen.
	 * 
	 * @param graphics
	 *            The graphics object to draw the animated sprite with.
	 */
	public void draw(Graphics graphics) {
		int clipX, clipY, clipWidth, clipHeight;
		int frameNumber;

		if (hidden) {
			return;
		}

		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();
		// frameOffset selects the block of framesPerOrientation frames for the current
		// orientation, and frameOrder picks a frame inside that block.
		frameNumber = frameOrder[frameIndex] + frameOffset;
		// Drawing is skipped when the sprite rectangle lies fully outside the current clip.
		if (overlaps(posX, posX + getDrawWidth(), clipX, clipX + clipWidth)
				&& overlaps(posY, posY + getDrawHeight(), clipY, clipY + clipHeight)) {
			// Clipping to the sprite rectangle hides the other frames of the strip, and the image
			// is shifted left so the chosen frame falls inside it.
			graphics.setClip(posX, posY, getDrawWidth(), getDrawHeight());
			graphics.drawImage(image, posX - frameNumber * frameWidth, posY,
					Graphics.TOP | Graphics.LEFT);
			// Restores the caller's clip so later drawing is not limited to this sprite.
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * Obtains the width of the animated sprite as drawn on the screen.
	 * 
	 * @return The width of the animated sprite.
	 */
	public int getDrawWidth() {
		// Odd orientations swap width and height, as for a quarter-turn rotation.
		return (orientation & 1) == 0 ? frameWidth
				: frameHeight;
	}

	/**
	 * Obtains the height of the animated sprite as drawn on the screen.
	 * 
	 * @return The height of the animated sprite.
	 */
	public int getDrawHeight() {
		return (orientation & 1) == 0 ? frameHeight
				: frameWidth;
	}

	/**
	 * Sets the anchor point for the animated sprite.
	 * 
	 * @param anchorX
	 *            The x coordinate of the anchor point.
	 * @param anchorY
	 *            The y coordinate of the anchor point.
	 */
	public void setAnchor(int anchorX, int anchorY) {
		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}

	/**
	 * Sets the position of the animated sprite.
	 * 
	 * @param x
	 *            The x coordinate of the animated sprite.
	 * @param y
	 *            The y coordinate of the animated sprite.
	 */
	public void setPosition(int x, int y) {
		// The requested point is kept so a later change of orientation can reposition the sprite
		// from it.
		targetX = x;
		targetY = y;
		// Each case converts the anchor, given in unrotated frame coordinates, into the top-left
		// corner for that orientation; an unknown orientation leaves posX/posY unchanged.
		switch (orientation) {
		case 0:
			posX = x - anchorX;
			posY = y - anchorY;
			break;

		case 1:
			posX = x - anchorY;
			// Example: frameWidth 20, anchor (5, 8), target (100, 100) gives a top-left of (92,
			// 85).
			posY = y - frameWidth + anchorX;
			break;

		case 2:
			posX = x - frameWidth + anchorX;
			posY = y - frameHeight + anchorY;
			break;

		case 3:
			posX = x - frameHeight + anchorY;
			posY = y - anchorX;
			break;

		case 4:
			posX = x - frameWidth + anchorX;
			posY = y - anchorY;
			break;

		case 5:
			posX = x - anchorY;
			posY = y - anchorX;
			break;

		case 6:
			posX = x - anchorX;
			posY = y - frameHeight + anchorY;
			break;

		case 7:
			posX = x - frameHeight + anchorY;
			posY = y - frameWidth + anchorX;
			break;
		}
	}

	/**
	 * Obtains the x coordinate of the animated sprite's anchor point.
	 * 
	 * @return The x coordinate of the animated sprite's anchor point.
	 */
	public int getAnchorX() {
		return anchorX;
	}

	/**
	 * Obtains the y coordinate of the animated sprite's anchor point.
	 * 
	 * @return The y coordinate of the animated sprite's anchor point.
	 */
	public int getAnchorY() {
		return anchorY;
	}

	/**
	 * Obtains the x coordinate of the animated sprite.
	 * 
	 * @return The x coordinate of the animated sprite.
	 */
	public int getX() {
		return posX;
	}

	/**
	 * Obtains the y coordinate of the animated sprite.
	 * 
	 * @return The y coordinate of the animated sprite.
	 */
	public int getY() {
		return posY;
	}

	/**
	 * Sets the order of frame indices in the animated sequence.
	 * 
	 * @param frames
	 *            The new order of frames or null for sequential play of frames.
	 */
	public void setFrameOrder(int[] frames) {
		int i;

		if (frames == null) {
			frameOrder = new int[framesPerOrientation];
			for (i = 0; i < framesPerOrientation; i++) {
				frameOrder[i] = i;
			}
		} else {
			// The array is copied, so later changes to the caller's array do not affect playback.
			frameOrder = new int[frames.length];
			for (i = 0; i < frameOrder.length; i++) {
				frameOrder[i] = frames[i];
			}
		}
		// Values in the order are frame indices within one orientation block, from 0 to
		// framesPerOrientation - 1.
		frameIndex = 0;
	}

	/**
	 * Advances to the next frame in the animated sequence.
	 * 
	 * @return true if the sequence has just wrapped around to its first frame
	 */
	public boolean nextFrame() {
		frameIndex++;
		// The index wraps to 0 instead of stopping, so the sequence loops.
		if (frameIndex >= frameOrder.length) {
			frameIndex = 0;
			return true;
		}
		return false;
	}

	/**
	 * Obtains the index of the frame most recently shown.
	 * 
	 * @return The index of the frame most recently shown.
	 */
	public int getFrameIndex() {
		return frameIndex;
	}

	/**
	 * Obtains the frame number of the frame most recently shown.
	 * 
	 * @return The frame number of the frame most recently shown.
	 */
	public int getFrameNumber() {
		return frameOrder[frameIndex] + frameOffset;
	}

	/**
	 * Obtains the total number of frames in the sprite sheet.
	 * 
	 * @return The total number of frames in the sprite sheet.
	 */
	public int getFrameCount() {
		return frameCount;
	}

	/**
	 * Sets the orientation of the animated sprite.
	 * 
	 * @param orientation
	 *            The new orientation of the animated sprite.
	 */
	public void setOrientation(int orientation) {
		int i;

		if (orientation == this.orientation) {
			return;
		}

		// A value not listed in orientations leaves orientation and frameOffset unchanged.
		for (i = 0; i < orientations.length; i++) {
			if (orientation == orientations[i]) {
				this.orientation = orientation;
				// Example: with 3 frames per orientation, the third listed orientation starts at frame 6.
				frameOffset = i * framesPerOrientation;
			}
		}

		// Reapplies the anchor for the new orientation at the previously requested point.
		setPosition(targetX, targetY);
	}

	/**
	 * Obtains the current orientation of the animated sprite.
	 * 
	 * @return The current orientation of the animated sprite.
	 */
	public int getOrientation() {
		return orientation;
	}

	/**
	 * Indicates whether the animated sprite should be hidden.
	 * 
	 * @param hidden
	 *            true to hide the animated sprite, false to show it
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Indicates whether the animated sprite is hidden.
	 * 
	 * @return true if the animated sprite is hidden, false if it is shown
	 */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Obtains a rectangle describing the specified frame's location in the
	 * sprite sheet.
	 * 
	 * @param frameIndex
	 *            The index of the frame to obtain the rectangle for.
	 * 
	 * @return The rectangle describing the specified frame.
	 */
	public int[] getFrameRect(int frameIndex) {
		return new int[] { srcX[frameIndex], srcY[frameIndex],
				srcWidth[frameIndex], srcHeight[frameIndex] };
	}

	/**
	 * Determines whether or not one interval overlaps another.
	 * 
	 * @param a
	 *            The lower bound of the first interval.
	 * @param b
	 *            The upper bound of the first interval.
	 * @param c
	 *            The lower bound of the second interval.
	 * @param d
	 *            The upper bound of the second interval.
	 * 
	 * @return Whether or not the first interval overlaps the second.
	 */
	private boolean overlaps(int a, int b, int c, int d) {
		// Intervals are half-open, so ranges that only touch at an edge do not overlap.
		return a < d && b > c;
	}
}
