package unnamed;

/**
 * Width and height are given in tiles and stored multiplied by 16, so w = 3 is stored as 48.
 */
public final class Actor {
	public byte type;
	public String label;
	public short width;
	public short height;
	public byte speed;
	public byte state;
	public byte flag;
	public byte direction;
	public Animator display;
	public FieldScreen context = null;
	public Behavior mode;
	public short delay;
	public short limit;
	public TileMap scene;
	public byte pending;
	public byte counter;

	public boolean visible = true;

	public boolean dirty = false;

	public Actor(FieldScreen context2, int t, String l, int w, int h, int s, int m, int dir, int sq, int resId,
			short sx, short sy, short ex, short ey, int animSpeed, String aiMode) {
		this();
		this.context = context2;
		this.type = (byte) t;
		this.label = l;
		this.width = (short) (w << 4);
		this.height = (short) (h << 4);
		this.speed = (byte) s;
		this.state = (byte) m;
		this.direction = GameTables.bitMasks[dir];
		this.display = new Animator(resId, (byte) 1, GameTables.sequence[sq]);
		this.display.setBoxA(sx, sy, ex, ey);
		Animator anim = this.display;
		// A positive animSpeed is stored with 1000 added, so 5 becomes 1005; zero or a negative
		// value stores 0.
		int time = animSpeed > 0 ? animSpeed + 1000 : 0;
		anim.animTime = time;
		if (aiMode.equals("still")) {
			this.mode = new Behavior(this);
		} else if (aiMode.equals("manual")) {
			this.mode = new Walker(this);
		} else if (aiMode.equals("auto")) {
			this.mode = new Wanderer(this);
		} else if (aiMode.equals("serial")) {
			this.mode = new StepRunner(this);
		} else {
			// Any other aiMode leaves mode null. update() skips a null mode, but attachScene
			// expects one to be set.
			this.mode = null;
		}
		recalculate();
	}

	public static Actor create(FieldScreen context, int t, String l, int w, int h, int s, int m, int dir, int sq,
			int resId, short sx, short sy, short ex, short ey, int animSpeed, String aiMode) {
		return new Actor(context, t, l, w, h, s, m, dir, sq, resId, sx, sy, ex, ey, animSpeed, aiMode);
	}

	public final void refreshState() {
		if (this.mode instanceof StepRunner) {
			StepRunner stepRunner;
			(stepRunner = (StepRunner) this.mode).setTarget(this.context.input.getFrameSet(this.limit, true));
		} else if (this.mode instanceof Wanderer) {
			Wanderer wanderer = (Wanderer) this.mode;
			byte reach = this.flag;
			wanderer.reach = reach;
		}
		recalculate();
	}

	public final void update() {
		if (this.mode != null) {
			this.mode.leaveCell();
		}
	}

	public final void attachScene(TileMap n) {
		this.scene = n;
		this.mode.placeInMap();
	}

	public void recalculate() {
		// State 2 keeps whatever frame is already shown.
		if (this.state != 2) {
			// each state uses four direction bits, offset by the current speed
			int i = 1 << (this.state << 2) + this.speed;
			// For example, state 1 and speed 2 give bit 1 << 6 = 64.
			Animator anim = this.display;
			int frame = anim.motion.pickFrame(i);
			this.display.setFrame(frame);
		}
	}

	public final int getFrame(int i) {
		return this.display.boxA[i];
	}

	public final void setSpeed(byte s) {
		// Only speeds 0..3 are accepted, and the frame is recomputed only on a real change.
		if (s != this.speed && s >= 0 && s < 4) {
			this.speed = s;
			recalculate();
		}
	}

	public final void setMode(byte m) {
		// Only states 0..2 are accepted.
		if (m != this.state && m >= 0 && m < 3) {
			this.state = m;
			recalculate();
		}
	}

	public final void setDelay(short l) {
		// The value goes into limit, not delay; a StepRunner is re-targeted from it at once.
		this.limit = l;
		if (this.mode instanceof StepRunner) {
			StepRunner stepRunner;
			(stepRunner = (StepRunner) this.mode).setTarget(this.context.input.getFrameSet(this.limit, true));
		}
	}

	public final boolean isActive() {
		if (this.counter > 0) {
			return true;
		}
		return false;
	}

	private Actor() {
	}
}
