/*
 * Small checks on helper classes: equality and description of the linked entry map, keyed fields
 * in a Parcel, short reads from a byte buffer window, and the executor's main-thread test.
 */
package com.mw.pda;

import static org.junit.Assert.*;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.concurrent.FutureTask;

import app.task.DefaultTaskExecutor;
import bytes.ByteBufferReader;
import parcel.ParcelWriter;
import util.collections.MapNode;
import util.collections.MapValue;
import util.collections.OrderedEntryMap;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Links nodes by hand from alternating key and value arguments, setting head, tail, prev, next
     * and size directly, so the tests do not depend on any insert method of the map.
     */
    static OrderedEntryMap map(String... keyValues) {
        OrderedEntryMap map = new OrderedEntryMap();
        for (int i = 0; i < keyValues.length; i += 2) {
            MapNode node = new MapNode(keyValues[i], new MapValue(keyValues[i + 1]));
            if (map.tail == null) map.head = node; else { map.tail.next = node; node.prev = map.tail; }
            map.tail = node;
            map.size++;
        }
        return map;
    }

    @Test
    public void orderedEntryMapIteratesDescribesAndCompares() {
        OrderedEntryMap map = map("k1", "v1", "k2", "v2");
        assertEquals("[k1=v1, k2=v2]", map.describe());
        assertEquals(map("k1", "v1", "k2", "v2"), map);
        assertEquals(map("k1", "v1", "k2", "v2").hashCode(), map.hashCode());
        // The same entries in another order are unequal, so equality follows link order.
        assertNotEquals(map("k2", "v2", "k1", "v1"), map);
        assertNotEquals(map("k1", "v1", "k2", "v3"), map);
        assertEquals("[]", new OrderedEntryMap().describe());
    }

    @Test
    public void parcelFieldsAreFoundAgainByKey() {
        Parcel parcel = Parcel.obtain();
        ParcelWriter writer = new ParcelWriter(parcel);
        writer.startField(1);
        parcel.writeInt(111);
        writer.startField(2);
        parcel.writeString("second");
        writer.startField(3);
        parcel.writeInt(333);
        // A trailing startField with no value after it follows the last field.
        writer.startField(4);

        parcel.setDataPosition(0);
        ParcelWriter reader = new ParcelWriter(parcel);
        assertTrue(reader.seekKey(2));
        assertEquals("second", parcel.readString());
        assertTrue(reader.seekKey(3));
        assertEquals(333, parcel.readInt());
        // After reading past field 1, seeking it again fails, so the search only moves forward
        // from the current position.
        assertFalse(reader.seekKey(1));
        parcel.recycle();
    }

    @Test
    public void readShortReadsFromOffsetAndZeroPastLimit() {
        ByteBufferReader reader = new ByteBufferReader() { };
        reader.buffer = ByteBuffer.wrap(new byte[]{9, 9, 0x01, 0x02, (byte) 0xFF, (byte) 0xFE});
        reader.offset = 2;
        reader.limit = 3;
        // readShort(i) reads big-endian bytes offset+i and offset+i+1: i=0 gives 0x01,0x02 = 258,
        // i=2 gives 0xFF,0xFE = -2 as a signed short, and i=3 reaches the limit and returns 0.
        assertEquals(0x0102, reader.readShort(0));
        assertEquals(-2, reader.readShort(2));
        assertEquals(0, reader.readShort(3));
    }

    @Test
    public void mainThreadIsTheMainLooperOnly() throws Exception {
        DefaultTaskExecutor executor = new DefaultTaskExecutor();
        assertTrue(executor.isMainThread());
        // Runs isMainThread on a new plain thread, where it must report false.
        FutureTask<Boolean> elsewhere = new FutureTask<>(executor::isMainThread);
        new Thread(elsewhere).start();
        assertFalse(elsewhere.get());
    }
}
