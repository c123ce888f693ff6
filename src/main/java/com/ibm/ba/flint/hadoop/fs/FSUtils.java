/*
 * Helper functions over a Hadoop FileSystem that write a list of byte buffers into one file and
 * delete paths or directory contents. saveToFile drains every buffer through copyToStream into a
 * single stream from create(), and try-with-resources closes that stream even when a write fails.
 * The deletion helpers all build on delete, which checks that a path exists before removing it, so
 * a missing path gives false and a warning instead of an exception. Strict variants pass
 * IOException on, while quiet variants log it and return false.
 */
package com.ibm.ba.flint.hadoop.fs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FSUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FSUtils.class);

    private FSUtils() {
    }

    /**
     * Returns the total number of bytes written. Each buffer is read from its position to its
     * limit and left with position equal to limit, so passing the same list again writes none of
     * their bytes.
     */
    public static long saveToFile(FileSystem fs, Path path, List<ByteBuffer> buffers, boolean overwrite)
            throws IOException {
        long bytesWritten = 0;
        // The debug line runs only after the stream has closed without error, so a logged count
        // always belongs to a completed file.
        try (FSDataOutputStream out = fs.create(path, overwrite)) {
            for (ByteBuffer buf : buffers) {
                bytesWritten += copyToStream(buf, out);
            }
        }
        LOGGER.debug("Saved {} bytes to file: {}", bytesWritten, path);
        return bytesWritten;
    }

    public static boolean delete(FileSystem fs, Path path, boolean recursive)
            throws IOException {
        LOGGER.debug("Deleting path (recursive:{}): {}", recursive, path);
        // A missing path is reported as false, not as an error, so callers cannot tell it apart
        // from a delete that fs.delete refused.
        if (fs.exists(path)) {
            return fs.delete(path, recursive);
        }
        LOGGER.warn("Path does not exist: {}", path);
        return false;
    }

    /**
     * Never throws IOException: any failure from the existence check or the delete is logged with
     * its stack trace and turned into false.
     */
    public static boolean deleteQuietly(FileSystem fs, Path path, boolean recursive) {
        try {
            return delete(fs, path, recursive);
        } catch (IOException ex) {
            LOGGER.warn("Failed to delete path (recursive:{}): {}", recursive, path, ex);
            return false;
        }
    }

    /**
     * An empty directory returns true.
     */
    public static boolean cleanDirectory(FileSystem fs, Path dir) throws IOException {
        LOGGER.debug("Cleaning directory: {}", dir);
        for (FileStatus stat : fs.listStatus(dir)) {
            // Stops at the first entry that cannot be deleted, so entries listed after it are left
            // in place.
            if (!delete(fs, stat.getPath(), true)) {
                return false;
            }
        }
        return true;
    }

    public static boolean cleanDirectoryQuietly(FileSystem fs, Path dir) {
        LOGGER.debug("Cleaning directory: {}", dir);
        boolean result = true;
        try {
            if (fs.exists(dir)) {
                for (FileStatus stat : fs.listStatus(dir)) {
                    // The &= keeps deleting the remaining entries after one fails, unlike
                    // cleanDirectory. For example, if entry A fails and entry B succeeds, B is
                    // still removed and the result is false.
                    result &= deleteQuietly(fs, stat.getPath(), true);
                }
            } else {
                // A missing directory counts as a failure, while an existing empty one gives true.
                result = false;
            }
        } catch (IOException ex) {
            LOGGER.warn("Failed to clean directory: {}", dir, ex);
            result = false;
        }
        return result;
    }

    /**
     * Writes the bytes from the buffer's position to its limit and advances the position past
     * them, choosing the copy path by whether the buffer exposes a backing array.
     */
    private static long copyToStream(ByteBuffer buf, OutputStream out) throws IOException {
        byte[] copyBuf = null;
        long bytesWritten = 0;
        while (buf.hasRemaining()) {
            // A heap buffer is written in one call straight from its array. arrayOffset is added
            // so that slices start at the right place: a slice with arrayOffset 10, position 2 and
            // 5 remaining writes array elements 10+2 through 16.
            if (buf.hasArray()) {
                int len = buf.remaining();
                out.write(buf.array(), buf.arrayOffset() + buf.position(), len);
                // Moving the position to the limit ends the loop after this single pass.
                buf.position(buf.position() + len);
                bytesWritten += len;
            } else {
                // Direct and read-only buffers have no accessible array, so they are copied
                // through an 8192-byte scratch array that is allocated at most once per call.
                if (null == copyBuf) {
                    copyBuf = new byte[8192];
                }
                // 20000 remaining bytes go out as chunks of 8192, 8192 and 3616.
                int len = Math.min(copyBuf.length, buf.remaining());
                buf.get(copyBuf, 0, len);
                out.write(copyBuf, 0, len);
                bytesWritten += len;
            }
        }
        return bytesWritten;
    }

}
