package com.ibm.ba.flint.server.collation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import net.jpountz.xxhash.XXHash32;
import net.jpountz.xxhash.XXHashFactory;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Wrapper class for comparing raw key bytes
 */
public class SortKey implements Comparable<SortKey>, Serializable {

    private static final XXHash32 HASHER = XXHashFactory.fastestJavaInstance().hash32();
    private static final long serialVersionUID = 1L;

    private final byte[] rawKey;

    /**
     * Constructs a new SortKey using the passed byte buffer
     *
     * @param rawKey the raw key bytes.
     */
    public SortKey(byte[] rawKey) {
        Objects.requireNonNull(rawKey, "key must not be null");
        this.rawKey = rawKey;
    }

    /**
     * Returns the raw bytes
     *
     * @return raw bytes
     */
    public byte[] rawKey() {
        return rawKey;
    }

    @Override
    public int compareTo(SortKey other) {
        if (this == other) {
            return 0;
        }
        if (null == other) {
            return 1;
        }
        int len = Math.min(this.rawKey.length, other.rawKey.length);
        for (int i = 0; i < len; i++) {
            int res = (rawKey[i] & 0xFF) - (other.rawKey[i] & 0xFF);
            if (res != 0) {
                return res;
            }
        }
        // shorter keys sort first
        return this.rawKey.length - other.rawKey.length;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SortKey)) {
            return false;
        }
        SortKey other = (SortKey) o;
        return Arrays.equals(this.rawKey, other.rawKey);
    }

    @Override
    public int hashCode() {
        return hash(13);
    }

    /**
     * Computes a seeded hash of the key.
     * @param seed hash seed
     * @return computed hash
     */
    public int hash(int seed) {
        return HASHER.hash(rawKey, 0, rawKey.length, seed);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("rawKey", Hex.encodeHexString(rawKey))
                .toString();
    }
}
