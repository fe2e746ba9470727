/*
 * Runs a stack of menu sections. Each section is a ListCursor, `current` indexes the active one,
 * and `queue` holds the indices of the sections opened before it, root first. step() is meant to
 * be called once per tick: it first applies any transition requested earlier or queued by
 * setPending, then polls the active section's keys and reports 0 for nothing, 1 for cursor
 * movement, 2 for confirm and 3 for back. A confirm only records the target, and the switch
 * happens at the start of the next step() call.
 */
package unnamed;

import java.util.Vector;

public final class Dialog {
    /**
     * These four one-element key arrays are shared by every section set up with default mappings,
     * so changing one array changes it for all of them.
     */
    private static final byte[] tagA = new byte[]{3};
    private static final byte[] tagB = new byte[]{2};
    private static final byte[] tagC = new byte[]{6};
    private static final byte[] tagD = new byte[]{7};
    private ListCursor[] sections;
    private IntStack queue;
    /**
     * Index into sections of the section that reads input and is reported by getCurrent and
     * getQueueEntry.
     */
    private int  current;
    /**
     * Number of back steps still to apply; step() spends one per pass of its transition loop
     * before reading input.
     */
    private int  pending;
    /**
     * 1 means open nextIndex, -1 means return to the parent, and 0 means no transition; it is
     * consumed at the start of the next step().
     */
    private int  phase;
    /**
     * Item index of the last confirmed selection; it is read only when phase is 1.
     */
    private int  nextIndex;

    public Dialog(int sectionCount, int queueSize) {
        this.sections = new ListCursor[ sectionCount ];
        this.queue = new IntStack(queueSize);
    }

    public final void setSection(int index, ListCursor section, boolean applyDefaultMappings) {
        this.sections[index] = section;
        if (applyDefaultMappings) {
            section.setKeys(tagA, tagB, tagC, tagD);
        }
    }

    public final ListCursor getSection(int index) {
        return this.sections[index];
    }

    public final int getSectionValue(int index) {
        return this.sections[index].selected;
    }

    /**
     * Writes the selection directly and then calls clampWindow, the same call refreshSection
     * makes, so the cursor's dependent state follows the new value.
     */
    public final void setSectionValue(int index, int value) {
        ListCursor section = this.sections[index];
        int value2 = value;
        ListCursor ref = section;
        section.selected = value2;
        ref.clampWindow();
    }

    /**
     * Clears only the stack depth, leaving the stack's old entries, nextIndex and every section
     * untouched; afterwards the dialog sits at section 0 with nothing pending.
     */
    public final void reset() {
        this.queue.top = 0;
        this.phase = 0;
        this.pending = 0;
        this.current = 0;
    }

    public final void setPending(int pendingCount) {
        this.pending = pendingCount;
    }

    public final int getCurrent() {
        return this.current;
    }

    public final Vector getOptions(int index) {
        return this.sections[index].items;
    }

    public final TaggedValue getChosen(int index) {
        return this.sections[index].getSelected();
    }

    public final void refreshSection(int index) {
        this.sections[index].clampWindow();
    }

    /**
     * step() clears this flag on a section as it pops back from it.
     */
    public final void setEnabled(int index, boolean enabled) {
        this.sections[index].dirty = enabled;
    }

    /**
     * Returns 0 if no key acted, 1 if the cursor moved, 2 on confirm and 3 on back; a single call
     * never reports more than one of these.
     */
    public final int step() {
        ListCursor section;
        int i;
        // ── Phase/transition processing ──
        while (phase != 0 || pending > 0) {
            if (phase > 0) {
                // Child dialog requested — push parent and activate child
                if (nextIndex >= 0) {
                    // Only a non-negative item index opens a child, so confirming an item tagged
                    // -1 (as the factory methods below create) changes nothing.
                    this.queue.push(current);
                    current = nextIndex;
                }
            } else if (phase < 0) {
                // Returning from child dialog — restore parent
                if (queue.top > 0) {
                    // At the root (empty stack) a back step does nothing; otherwise the section
                    // being left is flagged off before its parent is restored.
                    setEnabled(current, false);
                    current = queue.pop();
                }
            }
            // ── Consume one pending return step ──
            phase = 0;
            // With pending at 2 and phase at 0, the loop runs three passes: two set phase to -1
            // and the last pops, so exactly two parents are restored.
            if (pending > 0) {
                phase = -1;
                --pending;
            }
        }
        // ── Read input from current section ──
        section = this.sections[this.current];
        // Any held key in rightKeys counts as back and is checked before movement, so it wins over
        // up, down and confirm.
        i = 0;
        int keyHit;
        while (true) {
            if (i >= section.rightKeys.length) {
                keyHit = 0;
                break;
            }

            boolean keyDown = KeyInput.isKeyDown(section.rightKeys[i]);
            if (keyDown) {
                keyHit = 1;
                break;
            }
            ++i;
        }

        if (keyHit != 0) {
            // "Back" — return from child dialog to parent
            KeyInput.reset();
            // At the root, back still returns 3 but queues no transition.
            if (this.queue.top > 0) {
                this.phase = -1;
            }
            return 3;
        }

        // A section with no items can only report back or 0.
        if (section.items.size() > 0) {
            if (section.handleUpKey()) {
                return 1;
            }

            if (section.handleDownKey()) {
                return 1;
            }

            i = 0;
            while (true) {
                if (i >= section.leftKeys.length) {
                    keyHit = 0;
                    break;
                }
                boolean keyDown = KeyInput.isKeyDown(section.leftKeys[i]);
                if (keyDown) {
                    keyHit = 1;
                    break;
                }
                ++i;
            }

            if (keyHit != 0) {
                // "Confirm" — activate child dialog for current selection
                KeyInput.reset();
                // The child opens on the next step() call, so callers see 2 while current still
                // names the parent.
                this.phase = 1;
                this.nextIndex = this.sections[this.current].getSelected().index;
                return 2;
            }
        }
        return 0;
    }

    /**
     * Type 2 gives one placeholder item with page size 1, type 1 gives two items with page size 2,
     * and any other type returns null; every item's index is -1, so confirming opens no child.
     */
    public static ListCursor createButtonSet(byte type) {
        ListCursor section;
        section = null;
        switch (type) {
            case 2: {
                Vector items = new Vector();
                items.addElement(new TaggedValue("none", null, -1));
                section = new ListCursor(items);
                section.setPageSize(1);
                break;
            }
            case 1: {
                Vector optionsb = new Vector();
                optionsb.addElement(new TaggedValue("确定", null, -1));
                optionsb.addElement(new TaggedValue("取消", null, -1));
                section = new ListCursor(optionsb);
                section.setPageSize(2);
            }
        }
        return section;
    }

    /**
     * Without indices each item gets -1 and opens nothing on confirm; otherwise indices must be at
     * least as long as labels, and the second argument is ignored.
     */
    public static ListCursor createSection(String[] labels, Object[] unused, int[] indices) {
        Vector options = new Vector();
        for (int i = 0; i < labels.length; ++i) {
            options.addElement(new TaggedValue(labels[i], null, indices == null ? -1 : indices[i]));
        }
        return new ListCursor(options);
    }

    public final boolean isEnabled(byte index) {
        return this.sections[index].dirty;
    }

    public final int getQueueItem(int i) {
        return this.queue.get(i);
    }

    public final int peekQueue() {
        if (this.queue.top > 0) {
            return this.queue.peek();
        }
        return 0;
    }

    public final int getQueueCount() {
        return this.queue.top;
    }

    /**
     * Walking i from 0 to getQueueCount() inclusive gives the path root to active: with a stack of
     * [0, 3] and current 5, the entries are 0, 3, 5.
     */
    public final int getQueueEntry(int i) {
        return i >= this.queue.top ? this.current : this.queue.get(i);
    }
}
