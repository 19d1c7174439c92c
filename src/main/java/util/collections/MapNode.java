/*
 * Holds a fixed key and value, while list code rewires its public next and prev links, and
 * setValue always throws. hashCode XORs the key and value hashes as Map.Entry specifies. equals
 * accepts only another MapNode. Both need a non-null key and value.
 */
package util.collections;

import java.util.Map;

// 双向链表中的只读条目
public final class MapNode implements Map.Entry {

	public final Object key;
	public final Object value;
	public MapNode next, prev;

	public MapNode(final Object key, final MapValue value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public final Object getKey() {
		return key;
	}

	@Override
	public final Object getValue() {
		return value;
	}

	@Override
	public final Object setValue(final Object objvalue) {
		throw new UnsupportedOperationException("An entry modification is not supported");
	}

	@Override
	public final String toString() {
		return key + "=" + value;
	}

	@Override
	public final int hashCode() {
		return key.hashCode() ^ value.hashCode();
	}

	@Override
	public final boolean equals(final Object another) {
		if (another == this) return true;
		if (!(another instanceof MapNode)) return false;
		MapNode by = ((MapNode) another);
		return key.equals(by.key)
		&& value.equals(by.value);
	}

}
