package org.apache.hadoop.fs;

import org.apache.hadoop.fs.permission.FsPermission;

/**
 * Calls the protected setters of {@link FileStatus}; it sits in Hadoop's package for that reason
 * and must be loaded by the same class loader as FileStatus.
 */
public final class FileStatusDefiler {

    private FileStatusDefiler() {
    }

    public static void setOwner(FileStatus status, String owner) {
        status.setOwner(owner);
    }

    public static void setGroup(FileStatus status, String group) {
        status.setGroup(group);
    }

    public static void setPermission(FileStatus status, FsPermission permission) {
        status.setPermission(permission);
    }
}
