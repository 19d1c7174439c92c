/*
 * Walks an OrderedEntryMap's nodes from head along the next links and returns each MapNode;
 * beforeFirst stands for the position before head. When the node just returned is removed, current
 * moves to prev, or back before head if there is none. The following next() then reads from that
 * earlier position.
 */
package util.collections;

import java.util.Iterator;

public final class ForwardIterator implements Iterator, RemovalListener {

	public MapNode current;
	public final OrderedEntryMap owner;
	public boolean beforeFirst;

	public ForwardIterator(final OrderedEntryMap m) {
		owner = m;
		beforeFirst = true;
	}

	// 当前条目被移除时退回到它的前一个条目
	@Override
	public final void onEntryRemoved(final MapNode removed) {
		MapNode node = current;
		if (removed == node) {
			current = node.prev;
			beforeFirst = current == null;
		}
	}

	@Override
	public final boolean hasNext() {
		if (beforeFirst) return owner.head != null;
		return current != null && current.next != null;
	}

	@Override
	public final Object next() {
		if (beforeFirst) {
			beforeFirst = false;
			current = owner.head;
		} else {
			current = (current != null) ? current.next : null;
		}
		return current;
	}

}
