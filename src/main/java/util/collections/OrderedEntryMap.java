/*
 * Keeps MapNodes in a list from head to tail, alongside an index HashMap and a size count.
 * toString, hashCode and equals all walk the list through fresh iterators from newIterator.
 */
package util.collections;

import java.util.HashMap;
import java.util.Iterator;
import java.util.WeakHashMap;

// 以双向链表保存条目的映射，按链表顺序迭代
// 创建的迭代器登记在弱引用表中
public final class OrderedEntryMap implements Iterable {

	public final HashMap index = new HashMap<>();
	public final WeakHashMap iterators = new WeakHashMap<>();
	public MapNode head, tail;
	public int size = 0;

	public final Iterator newIterator() {
		RangeIterator iterator = new RangeIterator(head, tail, 0);
		// Keys of a WeakHashMap are weakly held, so a registered iterator drops out once nothing
		// else refers to it.
		iterators.put(iterator, Boolean.FALSE);
		return iterator;
	}

	public final String describe() {
		StringBuilder builder = new StringBuilder("[");
		Iterator iterator = newIterator();
		while (iterator.hasNext()) {
			Object node = iterator.next();
			builder.append(node.toString());
			if (iterator.hasNext()) builder.append(", ");
		}
		return builder.append("]").toString();
	}

	public final int computeHash() {
		int computedhash = 0;
		Iterator iterator = newIterator();
		while (iterator.hasNext()) {
			// Summing node hashes ignores order, so two maps that are equal in list order always
			// get the same hash.
			computedhash += iterator.next().hashCode();
		}
		return computedhash;
	}

	public final boolean contentEquals(final Object another) {
		if (another == this) return true;
		if (!(another instanceof OrderedEntryMap)) return false;
		OrderedEntryMap by = ((OrderedEntryMap) another);
		// Different sizes rule out equality before any walk.
		if (size != by.size) return false;
		Iterator iterator1 = newIterator();
		Iterator iterator2 = by.newIterator();
		while (iterator1.hasNext() && iterator2.hasNext()) {
			Object node1 = iterator1.next();
			Object node2 = iterator2.next();
			boolean nodesNotEqual = (node1 == null && node2 != null) || (node1 != null && !node1.equals(node2));
			if (nodesNotEqual) return false;
		}
		// Leftover nodes on either side mean the lists differ in length even though the size
		// fields matched.
		boolean lengthsDiffer = iterator1.hasNext() || iterator2.hasNext();
		if (lengthsDiffer) return false;
		return true;
	}

	@Override
	public final Iterator iterator() {
		return newIterator();
	}

	@Override
	public final String toString() {
		return describe();
	}

	@Override
	public final int hashCode() {
		return computeHash();
	}

	@Override
	public final boolean equals(final Object another) {
		return contentEquals(another);
	}

}
