package unnamed;

/**
 * The position is given in tiles and stored multiplied by 16, so w = 3 is stored as 48.
 */
public final class Actor {
	public byte type;
	public String name;
	public short posX;
	public short posY;
	public byte facing;
	public byte state;
	public byte reach;
	public byte stepSize;
	public Animator display;
	public FieldScreen screen = null;
	public Behavior behavior;
	public short touchScript;
	public short serialScript;
	public TileMap tileMap;
	public byte coveredCell;
	public byte layer;

	public boolean visible = true;

	public boolean touched = false;

	public Actor(FieldScreen context2, int t, String l, int w, int h, int s, int m, int dir, int sq, int resId,
			short sx, short sy, short ex, short ey, int animSpeed, String aiMode) {
		this();
		this.screen = context2;
		this.type = (byte) t;
		this.name = l;
		this.posX = (short) (w << 4);
		this.posY = (short) (h << 4);
		this.facing = (byte) s;
		this.state = (byte) m;
		this.stepSize = GameTables.bitMasks[dir];
		this.display = new Animator(resId, (byte) 1, GameTables.sequence[sq]);
		this.display.setBoxA(sx, sy, ex, ey);
		// A positive animSpeed is stored with 1000 added, so 5 becomes 1005; zero or a negative
		// value stores 0.
		this.display.animTime = animSpeed > 0 ? animSpeed + 1000 : 0;
		if (aiMode.equals("still")) {
			this.behavior = new Behavior(this);
		} else if (aiMode.equals("manual")) {
			this.behavior = new Walker(this);
		} else if (aiMode.equals("auto")) {
			this.behavior = new Wanderer(this);
		} else if (aiMode.equals("serial")) {
			this.behavior = new StepRunner(this);
		} else {
			// Any other aiMode leaves behavior null. leaveCell() skips a null behavior, but
			// attachScene expects one to be set.
			this.behavior = null;
		}
		recalculate();
	}

	public static Actor create(FieldScreen context, int t, String l, int w, int h, int s, int m, int dir, int sq,
			int resId, short sx, short sy, short ex, short ey, int animSpeed, String aiMode) {
		return new Actor(context, t, l, w, h, s, m, dir, sq, resId, sx, sy, ex, ey, animSpeed, aiMode);
	}

	public final void refreshState() {
		if (this.behavior instanceof StepRunner) {
			((StepRunner) this.behavior).setTarget(this.screen.scriptTable.getRunner(this.serialScript, true));
		} else if (this.behavior instanceof Wanderer) {
			((Wanderer) this.behavior).reach = this.reach;
		}
		recalculate();
	}

	public final void leaveCell() {
		if (this.behavior != null) {
			this.behavior.leaveCell();
		}
	}

	public final void attachScene(TileMap n) {
		this.tileMap = n;
		this.behavior.placeInMap();
	}

	public void recalculate() {
		// State 2 keeps whatever frame is already shown.
		if (this.state != 2) {
			// each state uses four direction bits, offset by the current facing
			int i = 1 << (this.state << 2) + this.facing;
			// For example, state 1 and facing 2 give bit 1 << 6 = 64.
			this.display.setFrame(this.display.motion.pickFrame(i));
		}
	}

	public final int getBox(int i) {
		return this.display.boxA[i];
	}

	public final void setFacing(byte s) {
		// Only facings 0..3 are accepted, and the frame is recomputed only on a real change.
		if (s != this.facing && s >= 0 && s < 4) {
			this.facing = s;
			recalculate();
		}
	}

	public final void setState(byte m) {
		// Only states 0..2 are accepted.
		if (m != this.state && m >= 0 && m < 3) {
			this.state = m;
			recalculate();
		}
	}

	public final void setSerialScript(short l) {
		// The value goes into serialScript; a StepRunner is re-targeted from it at once.
		this.serialScript = l;
		if (this.behavior instanceof StepRunner) {
			((StepRunner) this.behavior).setTarget(this.screen.scriptTable.getRunner(this.serialScript, true));
		}
	}

	public final boolean isOverhead() {
		if (this.layer > 0) {
			return true;
		}
		return false;
	}

	private Actor() {
	}
}
