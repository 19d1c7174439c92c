/*
 * Writes keyed fields into an Android Parcel and seeks to them by key. Each field begins with a
 * size int and a key int. startField records each field's start and back-fills the previous
 * field's size when the next one opens, and seekKey walks the headers by those sizes. Child
 * writers share the Parcel and stores, with the prefix indented two spaces.
 */
package parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import store.KeyedStore;

public final class ParcelWriter extends AbstractParcelWriter {

    public final Parcel parcel;
    public final int start;
    public final int end;
    public int position;
    public final String prefix;
    // Start positions of the fields written to the Parcel, by key
    public final SparseIntArray positions = new SparseIntArray();
    // Key of the currently open field
    public int openKey = -1;
    // Key of the field header last read while seeking
    public int readKey = -1;


    public ParcelWriter(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "",
            new KeyedStore(),
            new KeyedStore(),
            new KeyedStore()
        );
    }

    public ParcelWriter(Parcel parcel, int start, int end, String prefix,
                         KeyedStore openStore,
                         KeyedStore readStore,
                         KeyedStore seekStore) {
        super(openStore, readStore, seekStore);

        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.position = start;
        this.prefix = prefix;
    }

    @Override
    public final ParcelWriter createChild() {
        // A child starts at the Parcel's current position. Its end is the parent's position, or
        // the parent's end if the parent has not moved.
        return new ParcelWriter(
                parcel,
                parcel.dataPosition(),
                position == start ? end : position,
                prefix + "  ",
                openStore,
                readStore,
                seekStore
        );
    }

    @Override
    public final boolean seekKey(int find) {
        while (position < end) {
            if (readKey == find) {
                return true;
            }

            // Keys are compared as decimal strings, so 10 sorts before 9. The walk stops once the
            // last read key is past the target.
            if (String.valueOf(readKey).compareTo(String.valueOf(find)) > 0) {
                return false;
            }

            parcel.setDataPosition(position);

            int size = parcel.readInt();
            readKey = parcel.readInt();
            // Sizes written by startField include the 8-byte header, so adding the size lands on
            // the next field's header.
            position += size;
        }

        return readKey == find;
    }

    @Override
    public final void startField(int key) {
        // Close previous field
        if (openKey >= 0) {
            int startPos = positions.get(openKey);
            int currentPos = parcel.dataPosition();
            int size = currentPos - startPos;
            // Update field size
            parcel.setDataPosition(startPos);
            parcel.writeInt(size);
            parcel.setDataPosition(currentPos);
        }

        // Open new field
        openKey = key;
        positions.put(key, parcel.dataPosition());
        parcel.writeInt(0);  // placeholder for field size
        parcel.writeInt(key);  // write key in the field header
    }

}
