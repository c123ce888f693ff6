package com.ibm.ba.flint.io.buf;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A pool that keeps at most a fixed number of released buffers. Not thread-safe.
 */
public class FixedSizeByteBufferPool implements ByteBufferPool {

  private final int maxPooledBuffers;
  private final ByteBufferAllocator allocator;
  private final int minBufferCapacity;
  private final List<ByteBuffer> pooled = new ArrayList<>();

  /**
   * @param maxPooledBuffers the most released buffers kept; further ones are dropped
   * @param allocator allocates a buffer when none pooled fits
   * @param policy how a pooled buffer is chosen; BEST_FIT, the only one, takes the smallest that
   *          fits
   * @param minBufferCapacity the least capacity of a newly allocated buffer
   */
  public FixedSizeByteBufferPool(int maxPooledBuffers, ByteBufferAllocator allocator,
      ByteBufferPool.SelectionPolicy policy, int minBufferCapacity) {
    this.maxPooledBuffers = maxPooledBuffers;
    this.allocator = allocator;
    this.minBufferCapacity = minBufferCapacity;
  }

  @Override
  public ByteBuffer allocate(int capacity) {
    ByteBuffer best = null;
    for (ByteBuffer buf : pooled) {
      if (buf.capacity() >= capacity && (null == best || buf.capacity() < best.capacity())) {
        best = buf;
      }
    }
    if (null != best) {
      pooled.remove(best);
    } else {
      best = allocator.allocate(Math.max(capacity, minBufferCapacity));
    }
    best.clear().limit(capacity);
    return best;
  }

  @Override
  public void release(ByteBuffer buffer) {
    if (pooled.size() < maxPooledBuffers) {
      pooled.add(buffer);
    }
  }
}
