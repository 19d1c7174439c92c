package util.collections;

import java.util.Iterator;

/**
 * Walks the nodes from first to last along their next links; kind 0 is the only direction.
 */
public final class RangeIterator implements Iterator {

	public MapNode next;
	public final MapNode last;
	public final int kind;

	public RangeIterator(final MapNode first, final MapNode last, final int kind) {
		this.next = first;
		this.last = last;
		this.kind = kind;
	}

	@Override
	public final boolean hasNext() {
		return next != null;
	}

	@Override
	public final Object next() {
		MapNode node = next;
		next = (node == null || node == last) ? null : node.next;
		return node;
	}

}
