/*
 * Holds the script runners waiting to run. current mirrors the top of stack, nesting makes
 * ScriptEngine.execute report busy without running anything, and holdCount only feeds isPaused.
 */
package unnamed;

import java.util.Stack;

public final class ScriptStack {
	public ScriptRunner current;

	public Stack stack = new Stack();

	public int nesting;

	public int holdCount;

	public final void push(ScriptRunner r, boolean f) {
		if (r == null) {
			return;
		}
		// With f false and a runner already active, the new runner is placed at the bottom and
		// runs after the others; otherwise it becomes current at once.
		if (!f && !this.stack.isEmpty() && this.current != null) {
			this.stack.insertElementAt(r, 0);
			return;
		}
		this.current = r;
		this.stack.push(r);
	}

	public final void pop() {
		this.current = null;
		if (!this.stack.isEmpty()) {
			this.stack.pop();
		}
		if (!this.stack.isEmpty()) {
			this.current = (ScriptRunner) this.stack.peek();
		}
	}

	public final void enter() {
		this.nesting++;
	}

	public final void exit() {
		this.nesting--;
	}

	public final boolean isBusy() {
		if (this.nesting > 0) {
			return true;
		}
		return false;
	}

	public final boolean isPaused() {
		if (this.holdCount > 0) {
			return true;
		}
		return false;
	}

	public final boolean isEmpty() {
		if (this.stack.isEmpty()) {
			return true;
		}
		return false;
	}
}
