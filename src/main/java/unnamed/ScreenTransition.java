/*
 * Paints full-screen effects in a fixed layer order: a timed colour flash, a steady tint, up to 32
 * full-view sprites, a column wipe, and a black fill while uncovered. startTransition locks the
 * screen through GameController, and the wipe unlocks it only when its timer runs out, so a
 * transition must be painted to its end. paintBubble is a separate pass. It darkens everything
 * outside a window around the field screen's focus actor and draws bars at the top and bottom.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenTransition {
	/**
	 * While false, every paint ends by blanking the whole view; startTransition and markCovered
	 * set it.
	 */
	private boolean covered;
	private int timer = 0;
	private int mode;
	private boolean wipeRight = false;
	private boolean transitioning = false;
	private int tintR;
	private int tintG;
	private int tintB;
	private boolean tinted = false;
	private Animator[] sprites = new Animator[32];
	private int fadeR;
	private int fadeG;
	private int fadeB;
	private byte fadeFrames;
	private int bubbleStep;
	private int bubbleSteps;
	private boolean bubbleActive;
	private boolean bubbleRising;
	private int bubbleSize;
	private boolean bubbleEnabled = false;
	private static int bubbleSpriteBase = 203;

	public ScreenTransition(GameController owner) {
		this.reset();
	}

	public final void reset() {
		this.transitioning = false;
		this.timer = 0;
		this.wipeRight = false;
		this.mode = 0;
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
		if(this.fadeFrames > 0) {
			--this.fadeFrames;
			g.setColor(this.fadeR, this.fadeG, this.fadeB);
			g.fillRect(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
		}

		if(this.tinted) {
			g.setColor(this.tintR, this.tintG, this.tintB);
			g.fillRect(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
		}

		for(int i = 0; i < this.sprites.length; ++i) {
			if(this.sprites[i] != null) {
				this.sprites[i].stepFrame();
				this.sprites[i].drawFrame(g);
			}
		}

		if(this.transitioning) {
			switch(this.mode) {
			// Mode 0 counts timer down from 16. Each 16-px column is filled from its left by 16 -
			// timer pixels, or, when wipeRight is set, only its right-hand timer pixels are
			// filled. The screen unlocks on the first paint after timer goes negative.
			case 0: {
				if(this.timer < 0 && this.transitioning) {
					GameController.unlockScreen(true);
					this.transitioning = false;
				}

				int columns = DeviceConfig.viewWidth / 16;
				// Rounds up so a partial last column is covered; a width of 170 gives 11.
				int count = DeviceConfig.viewWidth % 16 == 0 ? columns : columns + 1;
				g.setColor(0);

				for(int i = 0; i < count; ++i) {
					if(this.wipeRight) {
						g.fillRect((i << 4) + 16 - this.timer, 0, this.timer, DeviceConfig.viewHeight);
					} else {
						g.fillRect(i << 4, 0, 16 - this.timer, DeviceConfig.viewHeight);
					}
				}

				--this.timer;
				break;
			}
			// Mode 1 staggers the columns: column i starts changing i frames after column 0 and
			// moves 4 px per frame, so the edge sweeps from left to right.
			case 1: {
				if(this.timer < 0) {
					g.setColor(0);
					g.setClip(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
					int columns = DeviceConfig.viewWidth / 16;
					if(DeviceConfig.viewWidth % 16 != 0) {
						++columns;
					}

					for(int i = 0; i < columns; ++i) {
						int right = i + 1 << 4;
						int filled;
						// While opening (negative timer), filled is the open part of the column,
						// clamped to 0..16, and the rest at its right stays black.
						if((filled = -this.timer - i << 2) > 16) {
							filled = 16;
						}

						if(filled < 0) {
							filled = 0;
						}

						int gap;
						if((gap = 16 - filled) > 0) {
							g.fillRect(right - gap, 0, gap, DeviceConfig.viewHeight);
						}
					}

					// Ends once the last column has had time to open; a 176-px view has 11 columns
					// and stops at timer -17.
					if(--this.timer == -columns - 6) {
						this.timer = 0;
						GameController.unlockScreen(true);
						this.transitioning = false;
					}
					break;
				}

				if(this.timer > 0) {
					g.setColor(0);
					g.setClip(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
					int columns = DeviceConfig.viewWidth / 16;
					if(DeviceConfig.viewWidth % 16 != 0) {
						++columns;
					}

					for(int i = 0; i < columns; ++i) {
						int left = i << 4;
						int filled;
						// While closing (positive timer), each column is blacked from its left,
						// and the wipe ends at columns + 6.
						if((filled = this.timer - i << 2) > 16) {
							filled = 16;
						}

						if(filled > 0) {
							g.fillRect(left, 0, filled, DeviceConfig.viewHeight);
						}
					}

					if(++this.timer == columns + 6) {
						this.timer = 0;
						GameController.unlockScreen(true);
						this.transitioning = false;
					}
				}
				break;
			}
			default:
				break;
			}
		}

		if(!this.covered) {
			g.setColor(0);
			g.fillRect(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
		}

	}

	public final void paintBubble(Graphics g) {
		g.setClip(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
		if(this.bubbleEnabled) {
			// darken everything outside a window centred on the focused actor
			FieldScreen screen = (FieldScreen)GameController.getInstance().getComponent(4);
			FrameSet mask = GraphicsCache.getImage(6000 + bubbleSpriteBase);
			Actor focus = screen.focus;
			int maskWidth = mask.getFrameWidth(0);
			int maskHeight = mask.getFrameHeight(0);
			// The mask is centred on the actor's position plus the screen offset, 8 px to the
			// right. The four rectangles then black out the areas above, below, left and right of
			// it.
			int centerX = focus.posX + screen.offsetX + 8;
			int centerY = focus.posY + screen.offsetY;
			int maskX = centerX - maskWidth / 2;
			int maskY = centerY - maskHeight / 2;
			mask.drawFrameSized(g, 0, maskX, maskY, 0);
			g.setColor(0);
			int left = Math.min(0, maskX);
			int top = Math.min(0, maskY);
			int maskRight = maskX + maskWidth;
			int bottom = Math.max(DeviceConfig.viewHeight, maskY);
			g.fillRect(left, top, DeviceConfig.viewWidth, maskY);
			g.fillRect(left, maskY + maskHeight, DeviceConfig.viewWidth, bottom);
			g.fillRect(left, top, Math.max(0, maskX), DeviceConfig.viewHeight);
			g.fillRect(Math.min(DeviceConfig.viewWidth, maskRight), top, DeviceConfig.viewWidth - Math.min(DeviceConfig.viewWidth, maskRight), DeviceConfig.viewHeight);
		}

		if(this.bubbleActive) {
			if(this.bubbleStep < this.bubbleSteps) {
				++this.bubbleStep;
			} else if(!this.bubbleRising) {
				this.bubbleActive = false;
			}

			// Rising bars grow by bubbleSize each paint and then stay. Falling bars shrink back,
			// and the effect turns off once they are gone.
			int barHeight = this.bubbleRising ? this.bubbleStep * this.bubbleSize : (this.bubbleSteps - this.bubbleStep) * this.bubbleSize;
			g.setColor(0);
			g.fillRect(0, 0, DeviceConfig.viewWidth, barHeight);
			g.fillRect(0, DeviceConfig.viewHeight - barHeight, DeviceConfig.viewWidth, barHeight);
		}

	}

	public final void markCovered() {
		this.covered = true;
	}

	/**
	 * Only types 0 and 1 start a wipe. siestaCut chooses opening over closing: in mode 0 it sets
	 * wipeRight, and in mode 1 it starts a negative timer.
	 */
	public final void startTransition(boolean siestaCut, int type) {
		switch(type) {
		case 0:
			this.covered = true;
			this.wipeRight = siestaCut;
			this.mode = type;
			this.transitioning = true;
			this.timer = 16;
			GameController.lockScreen(true);
			break;
		case 1:
			this.covered = true;
			this.wipeRight = siestaCut;
			this.mode = type;
			this.transitioning = true;
			if(siestaCut) {
				this.timer = -1;
			} else {
				this.timer = 1;
			}

			GameController.lockScreen(true);
		}

	}

	public final void setTint(boolean ifset, int red, int green, int blue) {
		this.tinted = ifset;
		if(this.tinted) {
			this.tintR = red & 255;
			this.tintG = green & 255;
			this.tintB = blue & 255;
		}

	}

	public final void setBubbleEnabled(int mode) {
		this.bubbleEnabled = mode > 0;
	}

	public final void markUncovered() {
		this.covered = false;
	}

	/**
	 * A positive spriteId loads a full-view sprite into the slot. Otherwise any sprite already
	 * there is reloaded and dropped. slot must be 0..31.
	 */
	public final void setSprite(int slot, int spriteId, int frame) {
		if(spriteId > 0) {
			this.sprites[slot] = new Animator(spriteId, (byte)1, GameTables.sequence[1]);
			this.sprites[slot].setFrame(frame);
			this.sprites[slot].setBoxB(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
		} else {
			if(this.sprites[slot] != null) {
				this.sprites[slot].reload();
				System.gc();
			}

			this.sprites[slot] = null;
		}

	}

	public final void setFade(int red, int green, int blue, int frames) {
		this.fadeFrames = (byte)frames;
		this.fadeR = red;
		this.fadeG = green;
		this.fadeB = blue;
	}

	public final void startBubble(boolean rising, int steps, int offset, int margin) {
		this.bubbleActive = true;
		this.bubbleRising = rising;
		this.bubbleStep = 0;
		this.bubbleSteps = steps;
		// The height left after margin is split over 2 × steps. For example, view 208, margin 48
		// and steps 8 give 10 px, so full bars leave a 48-px band. steps of 0 throws
		// ArithmeticException.
		this.bubbleSize = (DeviceConfig.viewHeight - margin) / (2 * this.bubbleSteps);
	}
}
