/*
 * Tracks a selected index and a visible window of pageSize rows over a Vector of TaggedValue
 * items. The up keys add 1 to the index and the down keys subtract 1, each with auto-repeat while
 * held. After every move, and after setPageSize, clampWindow wraps the index around the ends and
 * slides windowStart..windowEnd so the selection stays inside the window.
 */
package unnamed;

import java.util.Vector;

public final class ListCursor {
	public Vector items;
	private int pageSize;
	public int selected;
	public int windowStart;
	public int windowEnd;
	public boolean dirty;
	private byte[] upKeys;
	private byte[] downKeys;
	byte[] leftKeys;
	byte[] rightKeys;
	private int upRepeat;
	private int upHold = 0;
	private int downRepeat;
	private int downHold = 0;

	public ListCursor(Vector items) {
		this.items = items;
	}

	public final void setPageSize(int size) {
		if(size < 0) {
			throw new RuntimeException();
		} else {
			this.pageSize = size;
			this.clampWindow();
		}
	}

	public final void setKeys(byte[] up, byte[] down, byte[] left, byte[] right) {
		this.upKeys = up;
		this.downKeys = down;
		this.leftKeys = left;
		this.rightKeys = right;
	}

	/**
	 * Returns null only for an empty list; on a non-empty Vector an index out of range makes
	 * elementAt throw.
	 */
	public final TaggedValue getItem(int index) {
		return this.items.size() == 0 ? null : (TaggedValue)this.items.elementAt(index);
	}

	public final TaggedValue getSelected() {
		return this.getItem(this.selected);
	}

	public final boolean handleUpKey() {
		for(int i = 0; i < this.upKeys.length; ++i) {
			if(KeyInput.isKeyDown(this.upKeys[i])) {
				// upRepeat cycles 1, 2, 0 and only 1 moves. Held from frame 1, the index moves on
				// frame 1, then on frame 7 once upHold passes 3, then every third frame after
				// that.
				if(this.upRepeat < 2 || ++this.upHold > 3) {
					this.upRepeat = ++this.upRepeat % 3;
				}

				if(this.upRepeat == 1) {
					this.moveSelection(1);
					return true;
				}
				return false;
			}
		}

		// When no up key is down the repeat state resets, so the next press moves at once.
		this.upRepeat = 0;
		this.upHold = 0;
		return false;
	}

	public final boolean handleDownKey() {
		for(int i = 0; i < this.downKeys.length; ++i) {
			if(KeyInput.isKeyDown(this.downKeys[i])) {
				if(this.downRepeat < 2 || ++this.downHold > 3) {
					this.downRepeat = ++this.downRepeat % 3;
				}

				if(this.downRepeat == 1) {
					this.moveSelection(-1);
					return true;
				}

				return false;
			}
		}

		this.downRepeat = 0;
		this.downHold = 0;
		return false;
	}

	private void moveSelection(int delta) {
		this.selected += delta;
		this.clampWindow();
	}

	public final void clampWindow() {
		if(this.selected < 0) {
			this.selected = this.items.size() - 1;
		} else if(this.selected >= this.items.size()) {
			this.selected = 0;
		}

		int count = this.items.size();
		int size = this.pageSize;
		if(this.windowStart <= 0) {
			this.windowStart = 0;
			this.windowEnd = size;
		}

		while(this.windowStart > 0 && count < this.windowEnd) {
			--this.windowStart;
			this.windowEnd = this.windowStart + size;
		}

		// Example with pageSize 3 and ten items: moving from 2 to 3 gives window 1..4, and
		// wrapping from 9 to 0 resets it to 0..3.
		if(this.selected < this.windowStart) {
			this.windowStart = this.selected;
			this.windowEnd = this.windowStart + size;
		}

		if(this.selected >= this.windowEnd) {
			this.windowEnd = this.selected + 1;
			this.windowStart = this.windowEnd - size;
		}

	}

	public final int getCount() {
		return this.items == null ? 0 : this.items.size();
	}
}
