package parcel;

import store.KeyedStore;

/**
 * Base of the keyed Parcel writers: holds the three stores that a writer hands on to its children.
 */
public abstract class AbstractParcelWriter {

    public final KeyedStore openStore;
    public final KeyedStore readStore;
    public final KeyedStore seekStore;

    public AbstractParcelWriter(KeyedStore openStore, KeyedStore readStore, KeyedStore seekStore) {
        this.openStore = openStore;
        this.readStore = readStore;
        this.seekStore = seekStore;
    }

    public abstract AbstractParcelWriter createChild();

    public abstract boolean seekKey(int find);

    public abstract void startField(int key);
}
