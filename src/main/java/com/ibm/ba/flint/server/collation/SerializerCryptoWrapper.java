/*
 * Wraps a MapDB group serializer so that each value is encrypted at rest. The wrapped serializer
 * writes the value into a scratch buffer, those bytes are encrypted as one message, and the
 * ciphertext is stored after a packed length. Equality, hashing and ordering go straight to the
 * wrapped serializer on plain values.
 */
package com.ibm.ba.flint.server.collation;

import com.ibm.ba.flint.crypto.ICryptoProvider;

import java.io.IOException;

import org.mapdb.DataInput2;
import org.mapdb.DataOutput2;
import org.mapdb.serializer.GroupSerializer;
import org.mapdb.serializer.GroupSerializerObjectArray;

/**
 * Serializer that encrypts what the wrapped serializer writes. Equality, hashing and ordering use
 * the wrapped serializer on the plain values.
 */
class SerializerCryptoWrapper<T> extends GroupSerializerObjectArray<T> {

    private final GroupSerializer<T> serializer;
    private final ICryptoProvider cryptoProvider;

    SerializerCryptoWrapper(GroupSerializer<T> serializer, ICryptoProvider cryptoProvider) {
        this.serializer = serializer;
        this.cryptoProvider = cryptoProvider;
    }

    @Override
    public void serialize(DataOutput2 out, T value) throws IOException {
        DataOutput2 plain = new DataOutput2();
        serializer.serialize(plain, value);
        byte[] encrypted = cryptoProvider.encryptBytes(plain.copyBytes());
        // The prefix is required because ciphertext length can differ from plain length;
        // deserialize reads exactly this many bytes.
        out.packInt(encrypted.length);
        out.write(encrypted);
    }

    @Override
    public T deserialize(DataInput2 in, int available) throws IOException {
        byte[] encrypted = new byte[in.unpackInt()];
        in.readFully(encrypted);
        byte[] plain = cryptoProvider.decryptBytes(encrypted);
        // The wrapped serializer is handed the decrypted length as available, not the stored
        // length.
        return serializer.deserialize(new DataInput2.ByteArray(plain), plain.length);
    }

    @Override
    public boolean equals(T first, T second) {
        return serializer.equals(first, second);
    }

    @Override
    public int hashCode(T value, int seed) {
        return serializer.hashCode(value, seed);
    }

    @Override
    public int compare(T first, T second) {
        return serializer.compare(first, second);
    }
}
