/*
 * On arrival, steps the ScriptRunner given to setTarget through ScriptEngine.runCommands until a
 * step returns 0 or 2, halted is set, or there is no target.
 */
package unnamed;

public final class StepRunner extends Behavior {
    public boolean halted = false;  // when true, onArrive stops stepping the target
    public boolean enabled = true;
    private ScriptRunner target;

    public StepRunner(Actor actor) {
        super(actor);
    }

    public StepRunner(Behavior parent) {
        super(parent);
    }

    public final void setActive(boolean active) {
    }

    public final void onArrive() {
        byte result;
        while(this.target != null && !this.halted && (result = ScriptEngine.runCommands(this.target, this.actor)) != 0 && result != 2) {
            ;
        }
    }

    public final boolean onBlocked(int value) {
        return true;
    }

    public final void setTarget(ScriptRunner target) {
        this.target = target;
        // A null target throws NullPointerException here; setting a target clears any earlier
        // halt.
        this.target.repeating = true;
        this.halted = false;
    }
}
