package com.ibm.ba.flint.io.buf;

import java.nio.ByteBuffer;

/**
 * A pool of reusable byte buffers.
 */
public interface ByteBufferPool {

  /**
   * How a pooled buffer is chosen for a request.
   */
  enum SelectionPolicy {
    /** The smallest pooled buffer that is large enough. */
    BEST_FIT
  }

  /**
   * @return a cleared buffer with position 0 and a limit of {@code capacity}
   */
  ByteBuffer allocate(int capacity);

  /**
   * Returns a buffer to the pool.
   */
  void release(ByteBuffer buffer);
}
