/*
 * Holds a name, any value and an integer index, all public and mutable.
 */
package unnamed;

public final class TaggedValue {
	public String name;// 名字

	// 值
	public Object value;

	public int index;// 索引

	public TaggedValue(String name, Object value, int index) {
		this.index = index;
		this.value = value;
		this.name = name;
	}
}
