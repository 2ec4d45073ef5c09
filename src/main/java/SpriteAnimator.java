/*
 * Plays sprite animations from an AnimationData. setSequence picks a sequence, setFrame loads one
 * frame record, advanceFrame counts ticks and steps frames, and drawParts paints the frame's part
 * as a list of image and shape commands. Subclasses supply the draw position through getOffsetX
 * and getOffsetY and receive each new frame's movement through translate.
 */
import javax.microedition.lcdui.Graphics;

public abstract class SpriteAnimator {
	AnimationData data;

	int frame;

	int partIndex;

	int frameSet;

	/**
	 * Frame to jump to after the last one; the default 0 loops to the start, and any negative
	 * value holds the last frame.
	 */
	int loopTarget;

	private int tick;

	int frameCount;

	/**
	 * Reused on every findBoxPart call, so a returned box is overwritten by the next call.
	 */
	private int partBox[] = new int[4];

	public SpriteAnimator(AnimationData data) {
		this.data = data;
	}

	/**
	 * sequenceRanges holds an inclusive first and last frame index per sequence; for example, a
	 * range of 10 to 14 gives 5 frames.
	 */
	public final void setSequence(int animation) {
		frameSet = animation;
		int slot = frameSet << 1;
		frameCount = data.sequenceRanges[slot + 1] - data.sequenceRanges[slot] + 1;
		setFrame(0);
	}

	public final int getFrameCount() {
		return frameCount;
	}

	public final int getFrame() {
		return frame;
	}

	/**
	 * Each frame record is four shorts: part index, hold ticks, then x and y movement. Only the
	 * part index is read here, and the tick count restarts.
	 */
	public final void setFrame(int frame) {
		this.frame = frame;
		tick = 0;
		int index = data.sequenceRanges[frameSet << 1] + frame;
		partIndex = data.frameIndexes[index << 2];
	}

	public final void stopLooping() {
		loopTarget = -1;
	}

	/**
	 * Commands are four shorts each: shape, x, y and type. Returns the first command of type 15 as
	 * x, y, width, height, or null when the part has none.
	 */
	public final int[] findBoxPart() {
		int start = data.commandRanges[partIndex << 1];
		int end = data.commandRanges[(partIndex << 1) + 1];

		for (int i = start; i < end;) {
			short shape = data.commandStream[i++];
			short offsetX = data.commandStream[i++];
			short offsetY = data.commandStream[i++];
			byte type = (byte) data.commandStream[i++];
			if (type == 0xf) {
				int wrapped = shape << 1;
				partBox[2] = data.shapeIndexes[wrapped];
				partBox[3] = data.shapeIndexes[wrapped + 1];
				partBox[0] = offsetX;
				partBox[1] = offsetY;
				return partBox;
			}
		}

		return null;
	}

	protected abstract int getOffsetX();

	protected abstract int getOffsetY();

	protected abstract void translate(int dx, int dy);

	/**
	 * While tick is below the frame's hold count, only tick grows. The tick++ after a step counts
	 * that call for the new frame, so a hold of 3 shows the frame for 3 calls.
	 */
	public final void advanceFrame() {
		int index = data.sequenceRanges[frameSet << 1] + frame;
		if (tick < data.frameIndexes[(index << 2) + 1]) {
			tick++;
			return;
		}
		// At the last frame, setting frame to loopTarget - 1 makes the following +1 land on
		// loopTarget.
		if (frame >= frameCount - 1) {
			if (loopTarget < 0) {
				return;
			}
			frame = loopTarget - 1;
		}
		setFrame(frame + 1);
		// Movement comes from the new frame's record and is applied once, when that frame starts.
		index = data.sequenceRanges[frameSet << 1] + frame;
		translate(data.frameIndexes[(index << 2) + 2], data.frameIndexes[(index << 2) + 3]);
		tick++;
	}

	/**
	 * Draws each command of the current part at the sprite offset plus the command offset.
	 */
	public final void drawParts(Graphics g) {
		int start = data.commandRanges[partIndex << 1];
		int end = data.commandRanges[(partIndex << 1) + 1];
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		for (int i = start; i < end;) {
			short shape = data.commandStream[i++];
			short offsetX = data.commandStream[i++];
			short offsetY = data.commandStream[i++];
			byte type = (byte) data.commandStream[i++];

			// Even types draw an image region: bits 3 to 7 pick the image group and bits 1 and 2
			// pick the variant.
			if ((type & 1) == 0) {
				byte group = (byte) ((type & 0xf8) >> 3);
				byte rotation = (byte) ((byte) (type & 7) >> 1);
				int ri = shape << 2;
				int sx = data.rectData[ri++];
				int sy = data.rectData[ri++];
				short sw = data.rectData[ri++];
				short sh = data.rectData[ri];
				byte frameIndex = rotation == 0 ? (byte) 0 : (byte) rotation;
				int frames[] = (int[]) data.colorTable.elementAt(group);
				// Variants 1 and 2 mirror the source rectangle against the base image; for
				// example, width 100, sx 10 and sw 20 give sx 70.
				if (frameIndex == 1) {
					sx = Engine.getImageWidth(frames[0]) - sw - sx;
				} else if (frameIndex == 2) {
					sy = Engine.getImageHeight(frames[0]) - sh - sy;
				}
				int drawX = offsetX + getOffsetX();
				int drawY = offsetY + getOffsetY();
				// Clipping to the destination box lets the whole image be drawn shifted so that
				// only the source region shows.
				g.clipRect(drawX, drawY, sw, sh);
				Engine.drawImage(g, frames[frameIndex], drawX - sx, drawY - sy, 20);
			} else if (type == 1 || type == 3) {
				int ai = shape * 5;
				int arcWidth = data.arcData[ai];
				int arcHeight = data.arcData[ai + 1];
				int startAngle = data.arcData[ai + 2];
				int arcAngle = data.arcData[ai + 3];
				int arcColor = data.arcData[ai + 4];
				boolean fill = type == 3;
				int drawX = offsetX + getOffsetX();
				int drawY = offsetY + getOffsetY();
				g.setColor(arcColor);
				if (fill) {
					g.fillArc(drawX, drawY, arcWidth, arcHeight, startAngle, arcAngle);
				} else {
					g.drawArc(drawX, drawY, arcWidth, arcHeight, startAngle, arcAngle);
				}
			} else if (type == 5) {
				// A line's end point is relative to the sprite offset alone, not to the command
				// offset.
				int li = shape * 3;
				int endX = data.lineColors[li];
				int endY = data.lineColors[li + 1];
				int lineColor = data.lineColors[li + 2];
				int startX = offsetX + getOffsetX();
				int endX2 = endX + getOffsetX();
				int startY = offsetY + getOffsetY();
				int endY2 = endY + getOffsetY();
				g.setColor(lineColor);
				g.drawLine(startX, startY, endX2, endY2);
			} else if (type == 7 || type == 9) {
				int ri = shape * 3;
				int rectW = data.rectColors[ri];
				int rectH = data.rectColors[ri + 1];
				int rectColor = data.rectColors[ri + 2];
				boolean fill = type == 9;
				g.setColor(rectColor);
				int drawX = offsetX + getOffsetX();
				int drawY = offsetY + getOffsetY();
				if (fill) {
					g.fillRect(drawX, drawY, rectW, rectH);
				} else {
					g.drawRect(drawX, drawY, rectW, rectH);
				}
			} else if (type == 11 || type == 13) {
				int ri = shape * 5;
				int rectW = data.roundRectData[ri];
				int rectH = data.roundRectData[ri + 1];
				int arcWidth = data.roundRectData[ri + 2];
				int arcHeight = data.roundRectData[ri + 3];
				int rectColor = data.roundRectData[ri + 4];
				boolean fill = type == 13;
				int drawX = offsetX + getOffsetX();
				int drawY = offsetY + getOffsetY();
				g.setColor(rectColor);
				if (fill) {
					g.fillRoundRect(drawX, drawY, rectW, rectH, arcWidth, arcHeight);
				} else {
					g.drawRoundRect(drawX, drawY, rectW, rectH, arcWidth, arcHeight);
				}
			}
			// clipRect only narrows the clip, so the original clip is restored after every
			// command.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
}
