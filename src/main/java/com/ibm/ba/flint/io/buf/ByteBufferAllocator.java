/*
 * Allocates a new byte buffer of a requested capacity; DIRECT allocates it off-heap.
 */
package com.ibm.ba.flint.io.buf;

import java.nio.ByteBuffer;

/**
 * Allocates new byte buffers.
 */
@FunctionalInterface
public interface ByteBufferAllocator {

  ByteBufferAllocator DIRECT = ByteBuffer::allocateDirect;

  ByteBuffer allocate(int capacity);
}
