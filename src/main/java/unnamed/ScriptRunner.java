/*
 * Steps through a queue of short[] commands. nextCommand handles conditionals (1, 2) itself,
 * passes over 3 and 4, and returns the first other command to the caller. In repeating mode
 * commands are read with readNext instead of being dequeued. waitCount lets the caller hold the
 * script for a number of calls.
 */
package unnamed;

public final class ScriptRunner {
	public ShortRingBuffer queue;
	public ScriptTable table;
	public short waitCount;
	public boolean repeating = false;

	public ScriptRunner(int size, ScriptTable script) {
		this.queue = new ShortRingBuffer(size);
		this.table = script;
	}

	public ScriptRunner(short[][] commands, ScriptTable script, boolean copy) {
		// Only the outer array is copied; the command arrays themselves are shared.
		if(copy) {
			short[][] copied = new short[commands.length][];

			for(int i = 0; i < copied.length; ++i) {
				copied[i] = commands[i];
			}

			this.queue = new ShortRingBuffer(copied);
		} else {
			this.queue = new ShortRingBuffer(commands);
		}

		this.table = script;
	}

	public final boolean isFinished() {
		return this.queue.count < 1 && this.waitCount <= 0;
	}

	public final boolean consumeWait() {
		// True while a wait remains. Each call uses one, and the count keeps going below zero.
		return this.waitCount-- > 0;
	}

	public final short[] nextCommand() {
		while(this.queue.count >= 1) {
			short[] command;
			if((command = this.repeating ? this.queue.readNext() : this.queue.dequeue()) != null) {
				boolean handled;
				switch(command[0]) {
				case 1:
				case 2:
					if(!ExpressionParser.evaluate(this.getString(command[1]))) {
						// condition is false: skip the commands of this branch
						int skip = command[2] != 0 ? command[2] : command[3];

						// Skips skip - 1 further commands, taking the count from command[2] or,
						// when that is zero, from command[3].
						for(int i = 1; i < skip; ++i) {
							if(this.repeating) {
								this.queue.readNext();
							} else {
								this.queue.dequeue();
							}
						}
					} else {
						// condition is true: clear the commands of the alternative branch
						int from = command[2];
						int to = command[3];
						if(from > 0 && from != to) {
							ShortRingBuffer buffer = this.queue;

							// Nulls entries from..to-1, counted from the head, and the loop above
							// passes over those nulls.
							for(int i = from; i < to; ++i) {
								buffer.buffers[(i + buffer.head) % buffer.buffers.length] = null;
							}
						}
					}

					handled = true;
					break;
				case 3:
				case 4:
					handled = true;
					break;
				default:
					handled = false;
				}

				if(!handled) {
					return command;
				}
			}
		}

		return null;
	}

	public final int resolveIndex(int index) {
		// Indices of 20000 and above read table.intValues, so 20003 gives intValues[3].
		if(index < 20000) {
			return index;
		} else {
			return this.table.intValues[index - 20000];
		}
	}

	public final String getString(short index) {
		return this.table.strings[index];
	}
}
