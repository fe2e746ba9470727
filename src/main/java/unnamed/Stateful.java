/*
 * Contract for objects that are stepped, read by index and reset.
 */
package unnamed;

public interface Stateful {
    public void update();

    public int getValue(int index);

    public void reset();
}
