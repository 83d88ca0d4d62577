/*
 * Shows one frame of an AnimationData2 resource and tracks the current sequence and frame. The
 * load methods fetch the data through ResourceCache.getEntry, passing the current mirrored flag.
 * Drawing and box queries pass positionX, positionY and mirrored to the data. setSequence and
 * setFrame ignore indexes past the data's range, and nextFrame either stops on or wraps from the
 * last frame.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite extends Widget {

	AnimationData2 data;
	private short sequenceIndex;
	private short frameIndex;
	boolean mirrored;
	/**
	 * Filled on the first getCachedBoxes call and not recomputed, so later changes to mirrored or
	 * data do not reach it.
	 */
	private short[] cachedBoxes;

	public final int getSequence() {
		return this.sequenceIndex;
	}

	public final int getSequenceCount() {
		return this.data != null ? this.data.getSequenceCount() : 0;
	}

	/**
	 * Boxes of the given type for the current frame at the current position; null when nothing is
	 * loaded.
	 */
	public final short[] getRegion(int type) {
		if (this.data != null) {
			return this.data.getBoxes(this.sequenceIndex, this.frameIndex, this.positionX, this.positionY, type, this.mirrored);
		} else {
			return null;
		}
	}

	/**
	 * Queries a whole sequence through the getBoxes overload that takes no frame.
	 */
	public final short[] getBoxesForSequence(int sequence, int type) {
		if (this.data != null) {
			return this.data.getBoxes(sequence, this.positionX, this.positionY, type, this.mirrored);
		} else {
			return null;
		}
	}

	private short[] getBoxesOfType(int sequence, int frame, int type) {
		if (this.data != null) {
			return this.data.getBoxes(sequence, frame, this.positionX, this.positionY, type, this.mirrored);
		} else {
			return null;
		}
	}

	/**
	 * Asks for sequence 0 at the origin with type 0; a null result is retried on the next call
	 * because the null check repeats.
	 */
	public final short[] getCachedBoxes() {
		if (this.cachedBoxes == null) {
			if (this.data != null) {
				this.cachedBoxes = this.data.getBoxes(0, 0, 0, 0, this.mirrored);
			} else {
				this.cachedBoxes = null;
			}
		}

		return this.cachedBoxes;
	}

	public final int getFrame() {
		return this.frameIndex;
	}

	public final int getCurrentFrameCount() {
		if ((this.sequenceIndex >= 0) && (this.data != null)) {
			return this.data.getFrameCount(this.sequenceIndex);
		} else {
			return 0;
		}
	}

	/**
	 * Guards on the current sequenceIndex, while the sequence argument goes straight to the data.
	 */
	public final int getFrameCount(int sequence) {
		if ((this.sequenceIndex >= 0) && (this.data != null)) {
			return this.data.getFrameCount(sequence);
		} else {
			return 0;
		}
	}

	/**
	 * Mirroring reflects the span around x 0. Example: bounds {-10, y, 30, h} become {-20, y, 30,
	 * h}, turning -10..20 into -20..10. Needs data loaded.
	 */
	public final short[] getBounds() {
		if (!this.mirrored) {
			return this.data.getBounds();
		} else {
			short[] bounds = this.data.getBounds();
			return new short[] {(short) (-(bounds[0] + bounds[2])), bounds[1], bounds[2], bounds[3]};
		}
	}

	/**
	 * With loop false the frame stays on the last one; IntroSlides compares getFrame with the
	 * frame count to see the end.
	 */
	public final void nextFrame(boolean loop) {
		if (this.frameIndex < this.getFrameCount(this.sequenceIndex) - 1) {
			++this.frameIndex;
		} else if (loop) {
			this.frameIndex = 0;
		}

	}

	public final void paintBody(Graphics g) {
		if (this.visible) {
			if (this.data != null) {
				this.data.drawFrame(g, this.sequenceIndex, this.frameIndex, this.positionX, this.positionY, this.mirrored);
			}

		}
	}

	/**
	 * Neither flag nor mirrored is used; it draws unmirrored through the seven-argument drawFrame
	 * with its last argument true.
	 */
	public final void drawReflection(Graphics g, boolean flag, boolean otherFlag) {
		if (this.visible) {
			if (this.data != null) {
				this.data.drawFrame(g, this.sequenceIndex, this.frameIndex, this.positionX, this.positionY, false, true);
			}

		}
	}

	/**
	 * Outlines box types 1, 2 and 3 of the current frame, each in its own colour; every box is
	 * four shorts in drawRect order.
	 */
	public final void paintOverlay(Graphics g) {
		short[] boxes = this.getBoxesOfType(this.sequenceIndex, this.frameIndex, 1);
		g.setColor(16711680);
		if (boxes != null) {
			for (int i = 0; i < boxes.length; i += 4) {
				g.drawRect(boxes[i], boxes[i + 1], boxes[i + 2], boxes[i + 3]);
			}
		}

		boxes = this.getBoxesOfType(this.sequenceIndex, this.frameIndex, 2);
		g.setColor(255);
		if (boxes != null) {
			for (int i = 0; i < boxes.length; i += 4) {
				g.drawRect(boxes[i], boxes[i + 1], boxes[i + 2], boxes[i + 3]);
			}
		}

		boxes = this.getBoxesOfType(this.sequenceIndex, this.frameIndex, 3);
		g.setColor(16711935);
		if (boxes != null) {
			for (int i = 0; i < boxes.length; i += 4) {
				g.drawRect(boxes[i], boxes[i + 1], boxes[i + 2], boxes[i + 3]);
			}
		}

	}

	/**
	 * The picture path argument is null here, unlike loadFromPath and loadWithIndex.
	 */
	public final boolean load(String path, int owner) {
		this.data = ResourceCache.getEntry(path, null, null, null, null, null, -1, this.mirrored, false, owner);
		if (this.data != null) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean loadFromPath(String path, String picsPath) {
		this.data = ResourceCache.getEntry(path, picsPath, null, null, null, null, -1, this.mirrored, false, 0);
		if (this.data != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same as loadFromPath but with a caller-chosen owner instead of 0.
	 */
	public final boolean loadWithIndex(String path, String picsPath, int owner) {
		this.data = ResourceCache.getEntry(path, picsPath, null, null, null, null, -1, this.mirrored, false, owner);
		if (this.data != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A sequence past the last keeps the current one but still clamps the frame; a negative
	 * sequence changes nothing.
	 */
	public final void setSequence(int sequence) {
		if (sequence >= 0) {
			if (sequence <= this.getSequenceCount() - 1) {
				this.sequenceIndex = (short) sequence;
			}

			// keep the current frame inside the new sequence
			if (this.frameIndex > this.getFrameCount(this.sequenceIndex) - 1
					&& this.getFrameCount(this.sequenceIndex) - 1 >= 0) {
				// Example: frame 7 in a sequence of 5 frames becomes 4; a sequence with no frames
				// leaves the frame as it was.
				this.frameIndex = (short) (this.getFrameCount(this.sequenceIndex) - 1);
			}
		}

	}

	/**
	 * A frame past the last of the current sequence is ignored and the frame stays put.
	 */
	public final void setFrame(int frame) {
		if (frame <= this.getFrameCount(this.sequenceIndex) - 1) {
			this.frameIndex = (short) frame;
		}

	}
}
