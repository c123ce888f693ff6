package com.ibm.ba.flint.io.buf;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

/**
 * A pool shared by all threads that gives each thread its own pool. A buffer must be released on
 * the thread that allocated it.
 */
public class ThreadLocalByteBufferPool implements ByteBufferPool {

  private final ThreadLocal<ByteBufferPool> pools;

  /**
   * @param perThreadFactory creates the pool of each thread
   */
  public ThreadLocalByteBufferPool(Supplier<? extends ByteBufferPool> perThreadFactory) {
    this.pools = ThreadLocal.withInitial(perThreadFactory);
  }

  @Override
  public ByteBuffer allocate(int capacity) {
    return pools.get().allocate(capacity);
  }

  @Override
  public void release(ByteBuffer buffer) {
    pools.get().release(buffer);
  }
}
