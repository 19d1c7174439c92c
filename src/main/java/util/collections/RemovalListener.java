package util.collections;

/**
 * Told when an entry leaves the map, so a cursor on it can step back.
 */
public interface RemovalListener {
	void onEntryRemoved(MapNode removed);
}
