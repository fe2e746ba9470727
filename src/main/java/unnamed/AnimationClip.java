/*
 * Parses one animation clip from a stream, then advances and draws it using per-instance state
 * held in an Animator. The constructor reads header fields, a timing type per frame, a list of
 * image ids to preload shifted by the kind's base id, and the part lists of each frame. update
 * moves Animator.loopCount, which draw then uses as the current frame index. release hands the
 * preloaded ids back to GraphicsCache.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One clip of an animation, read from a data stream. Image ids inside frames are offsets from a
 * base id chosen by kind.
 */
public final class AnimationClip {

	private int kind;
	/**
	 * Set from kind in the constructor; a kind outside 0 to 4 leaves it 0, so image ids are used
	 * unshifted.
	 */
	private int baseId;

	protected int stateMask;

	protected int byteSize;

	protected byte mode;

	private byte frameCount;

	private byte anchor;

	private byte pingPong;

	private byte[] frameTypes;

	/**
	 * Each frame is a flat list of 5-short parts: image offset, sub-frame, x, y and the subKind
	 * the part belongs to; a one-element frame holds the index of another frame instead.
	 */
	private short[][] frames;

	private int[] preloadIds;

	private boolean external;

	protected AnimationClip(DataInputStream stream, int kind) {
		this.kind = kind;
		switch (this.kind) {
		case 0:
			baseId = 5000;
			break;
		case 1:
			baseId = 1000;
			break;
		case 2:
			baseId = 3000;
			break;
		case 3:
			baseId = 6000;
			break;
		case 4:
			baseId = 2000;
			break;
		}

		// Counts completed sections so the failure log shows how far parsing got.
		int step = 0;
		try {
			stateMask = stream.readInt();
			pingPong = stream.readByte();
			external = stream.readBoolean();
			anchor = stream.readByte();
			mode = stream.readByte();

			frameCount = stream.readByte();
			// A negative count throws here and is reported as step 0.
			frameTypes = new byte[frameCount];
			frames = new short[frameCount][];
			step++;

			if (frameCount <= 0) {
				return;
			}

			for (int i = 0; i < frameCount; i++) {
				frameTypes[i] = stream.readByte();
			}
			step++;

			final byte len = stream.readByte();
			preloadIds = new int[len];
			for (byte i = 0; i < len; i++) {
				// Stored as absolute ids so release can free them without adding baseId again.
				preloadIds[i] = stream.readShort() + baseId;
			}
			step++;

			short frameLen;
			for (int i = 0; i < frameCount; i++) {
				// A non-positive length leaves the frame null, and draw treats that as nothing to
				// draw.
				if ((frameLen = stream.readShort()) > 0) {
					frames[i] = new short[frameLen];
					for (int j = 0; j < frameLen; j++) {
						frames[i][j] = stream.readShort();
					}
				}
			}
			step++;

			// Example: 3 frame types, 2 preload ids and frames of 5 and 10 shorts give 9 + 3 + 8 +
			// 15 = 35.
			byteSize = 9 + frameTypes.length + preloadIds.length * 4;
			for (int i = 0; i < frameCount; i++) {
				if (frames[i] != null) {
					byteSize += frames[i].length;
				}
			}
		} catch (Exception ex) {
			// Every read failure is logged and rethrown unchecked, so no half-built clip is
			// returned.
			ex.printStackTrace();
			GameUtil.log("Animation错误!" + step);
			throw new RuntimeException();
		}
	}

	public final void draw(Graphics graphics, Animator animator) {
		if (external) {
			// External clips take their single image id from animTime, and 0 means no image to
			// draw.
			if (animator.animTime == 0) {
				return;
			}
		}

		short[] frame;
		if ((frame = frames[animator.loopCount]) == null) {
			return;
		}

		if (frame.length == 1) {
			// Only one level of redirection is followed.
			frame = frames[frame[0]];
		}

		// The origin is the anchor offset inside boxB's size, plus boxB's origin, plus boxA's
		// origin.
		int startX = FrameSet.alignOffsetX(anchor, animator.boxB[2]) + animator.boxB[0];
		int startY = FrameSet.alignOffsetY(anchor, animator.boxB[3]) + animator.boxB[1];
		startX += animator.boxA[0];
		startY += animator.boxA[1];

		FrameSet image;
		int drawX;
		int drawY;
		final int len = frame.length;
		for (int i = 0; i < len; i += 5) {
			if (frame[i + 4] != animator.subKind) {
				continue;
			}

			if (external) {
				image = GraphicsCache.getImage(animator.animTime);
			} else {
				image = GraphicsCache.getImage(baseId + frame[i]);
			}

			drawX = (startX + frame[i + 2]);
			drawY = (startY + frame[i + 3]);
			// Parts lying wholly outside the view are skipped.
			if (drawX < DeviceConfig.viewWidth && drawX + image.getFrameWidth(frame[i + 1]) > 0 && drawY < DeviceConfig.viewHeight
					&& drawY + image.getFrameHeight(frame[i + 1]) > 0) {
				image.drawFrameSized(graphics, frame[i + 1], drawX, drawY, 0);
			}
		}
	}

	/**
	 * Returns true only on calls that move to a new frame. Each call counts tickCount up to
	 * animator.kind, then a pending frameTick hold is spent one step at a time. Example: kind 2
	 * and frameTick 0 advance on every second call. Past the last frame, pingPong 0 keeps the last
	 * frame and sets finished; any other value wraps to frame 0.
	 */
	public final boolean update(Animator animator) {
		if (frameCount <= 0 || animator == null) {
			return false;
		}

		if (++animator.tickCount < animator.kind) {
			return false;
		}
		animator.tickCount = 0;

		if (animator.frameTick > 0) {
			animator.frameTick--;
			return false;
		}

		if (++animator.loopCount >= frameCount) {
			animator.loopCount = (pingPong == 0 ? (byte) (frameCount - 1) : 0);
			animator.finished = (pingPong == 0);
		}

		// The new frame's type sets its extra hold; type 0 or above 10 leaves frameTick at 0.
		switch (frameTypes[animator.loopCount]) {
		case 1:
			animator.frameTick = 5;
			break;
		case 2:
			animator.frameTick = 5 + GameUtil.randomInt(2);
			break;
		case 3:
			animator.frameTick = 10;
			break;
		case 4:
			animator.frameTick = 10 + GameUtil.randomInt(3);
			break;
		case 5:
			animator.frameTick = 30;
			break;
		case 6:
			animator.frameTick = 30 + GameUtil.randomInt(3);
			break;
		case 7:
			animator.frameTick = 50;
			break;
		case 8:
			animator.frameTick = 50 + GameUtil.randomInt(3);
			break;
		case 9:
			animator.frameTick = 80;
			break;
		case 10:
			animator.frameTick = 80 + GameUtil.randomInt(3);
			break;
		}
		
		return true;
	}

	public final int getFrameType(int frame) {
		return frameTypes[frame];
	}

	public final void release() {
		for (int i = 0; i < preloadIds.length; i++) {
			final int id = preloadIds[i];
			GraphicsCache.releaseImage(id);
		}
	}
}
