/*
 * Stores SortKey values in MapDB: each key is written as a packed length followed by its raw
 * bytes. The key arrays used by MapDB's grouped nodes are plain SortKey[] arrays, and changes
 * return new arrays rather than altering the old one. Ordering, equality and hashing all defer to
 * SortKey, so searches expect arrays sorted by its unsigned byte order.
 */
package com.ibm.ba.flint.server.collation;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.mapdb.DataInput2;
import org.mapdb.DataOutput2;
import org.mapdb.serializer.GroupSerializer;

/**
 * Serializer class for {@link com.ibm.ba.flint.server.collation.SortKey}
 */
public final class SerializerSortKey implements GroupSerializer<SortKey> {

    /**
     * Shared instance of the {@link SerializerSortKey}
     */
    public static final SerializerSortKey SORT_KEY = new SerializerSortKey();

    /**
     * Returned for every empty group; a zero-length array has no slots to change, so one instance
     * can be shared.
     */
    private static final SortKey[] EMPTY_VALUE_ARRAY = new SortKey[0];

    @Override
    public void serialize(DataOutput2 out, SortKey value) throws IOException {
        byte[] rawKey = value.rawKey();
        // The length goes first so deserialize knows how many bytes to read back.
        out.packInt(rawKey.length);
        out.write(rawKey);
    }

    @Override
    public SortKey deserialize(DataInput2 in, int available) throws IOException {
        // The available size hint is ignored; the packed length written by serialize decides how
        // many bytes are read.
        int len = in.unpackInt();
        byte[] rawKey = new byte[len];
        in.readFully(rawKey);
        return new SortKey(rawKey);
    }

    @Override
    public boolean isTrusted() {
        return true;
    }

    @Override
    public boolean equals(SortKey k1, SortKey k2) {
        return k1.equals(k2);
    }

    @Override
    public int hashCode(SortKey key, int seed) {
        return key.hash(seed);
    }

    @Override
    public int compare(SortKey k1, SortKey k2) {
        return k1.compareTo(k2);
    }

    @Override
    public int valueArraySearch(Object vals, SortKey key) {
        // Binary search by SortKey.compareTo, so the array must already be sorted; a miss returns
        // minus the insertion point minus one.
        return Arrays.binarySearch((SortKey[]) vals, key);
    }

    @Override
    public int valueArraySearch(Object vals, SortKey key, Comparator comparator) {
        Object[] array = valueArrayToArray(vals);
        return Arrays.binarySearch(array, key, comparator);
    }

    @Override
    public void valueArraySerialize(DataOutput2 out, Object vals) throws IOException {
        SortKey[] keys = (SortKey[]) vals;
        // Writes the group count first, then each key with its own length prefix, matching
        // valueArrayDeserialize.
        out.packInt(keys.length);
        for (SortKey k : keys) {
            serialize(out, k);
        }
    }

    @Override
    public SortKey[] valueArrayDeserialize(DataInput2 in, int size) throws IOException {
        // The size argument is not used; the count comes from the stream.
        int len = in.unpackInt();
        SortKey[] keys = new SortKey[len];
        for (int i = 0; i < len; i++) {
            keys[i] = deserialize(in, -1);
        }
        return keys;
    }

    @Override
    public SortKey valueArrayGet(Object vals, int pos) {
        return ((SortKey[]) vals)[pos];
    }

    @Override
    public int valueArraySize(Object vals) {
        return ((SortKey[]) vals).length;
    }

    @Override
    public SortKey[] valueArrayEmpty() {
        return EMPTY_VALUE_ARRAY;
    }

    @Override
    public SortKey[] valueArrayPut(Object vals, int pos, SortKey newValue) {
        SortKey[] keys = (SortKey[]) vals;

        // Example: [a, b, c] with pos 1 becomes [a, x, b, c]. The tail is shifted right by one and
        // the input array is left as it was.
        SortKey[] keys2 = Arrays.copyOf(keys, keys.length + 1);
        if (pos < keys.length) {
            System.arraycopy(keys, pos, keys2, pos + 1, keys.length - pos);
        }
        keys2[pos] = newValue;
        return keys2;
    }

    @Override
    public SortKey[] valueArrayUpdateVal(Object vals, int pos, SortKey newValue) {
        // Clones first so callers holding the old array still see the old value.
        SortKey[] keys = ((SortKey[]) vals).clone();
        keys[pos] = newValue;
        return keys;
    }

    @Override
    public SortKey[] valueArrayFromArray(Object[] objects) {
        SortKey[] keys = new SortKey[objects.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = (SortKey) objects[i];
        }
        return keys;
    }

    @Override
    public SortKey[] valueArrayCopyOfRange(Object vals, int from, int to) {
        return Arrays.copyOfRange((SortKey[]) vals, from, to);
    }

    @Override
    public SortKey[] valueArrayDeleteValue(Object vals, int pos) {
        SortKey[] vals2 = new SortKey[((SortKey[]) vals).length - 1];
        System.arraycopy(vals, 0, vals2, 0, pos - 1);
        System.arraycopy(vals, pos, vals2, pos - 1, vals2.length - (pos - 1));

        return vals2;
    }

    @Override
    public SortKey nextValue(SortKey value) {
        // The clone keeps the caller's key unchanged while the bytes are incremented.
        byte[] nextRawKey = value.rawKey().clone();
        int i = nextRawKey.length - 1;

        int b1;
        // Adds one to the key as an unsigned big-endian number: trailing 0xFF bytes roll over to 0
        // and carry left. Example: [0x01, 0xFF] becomes [0x02, 0x00]. If every byte is 0xFF there
        // is no larger key of the same length, and null is returned.
        for (b1 = nextRawKey[i] & 0xFF; b1 == 0xFF; b1 = nextRawKey[i] & 0xFF) {
            if (i == 0) return null;
            nextRawKey[i--] = 0;
        }

        nextRawKey[i] = (byte) ((b1 + 1) & 0xFF);

        return new SortKey(nextRawKey);
    }

}
