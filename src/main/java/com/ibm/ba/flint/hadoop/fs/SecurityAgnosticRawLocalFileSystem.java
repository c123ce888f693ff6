/*
 * A raw local file system that hides real ownership and permissions. Every FileStatus returned by
 * getFileStatus, getFileLinkStatus and listStatus is rewritten to owner and group "nobody", with
 * Hadoop's default directory or file permission. Requests to set a permission are ignored.
 */
package com.ibm.ba.flint.hadoop.fs;

import java.io.IOException;

import org.apache.hadoop.fs.FSLinkResolver;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileStatusDefiler;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.fs.permission.FsPermission;

public class SecurityAgnosticRawLocalFileSystem extends RawLocalFileSystem {
    
    /**
     * Sets dummy {@link FileStatus} owner, group, and permissions.
     * 
     * @param status {@link FileStatus} to set dummy values on
     */
    private static void setDummyPermissions(FileStatus status) {
        FileStatusDefiler.setOwner(status, "nobody");
        FileStatusDefiler.setGroup(status, "nobody");
        if (status.isDirectory()) {
            // Only statuses for which isDirectory is true get the directory default. A symlink or
            // regular file gets the file default.
            FileStatusDefiler.setPermission(status, FsPermission.getDirDefault());
        } else {
            FileStatusDefiler.setPermission(status, FsPermission.getFileDefault());
        }
    }
    
    /**
     * Because this does nothing, a later getFileStatus still reports the default permission rather
     * than the one requested.
     */
    @Override
    public void setPermission(Path path, FsPermission permission) {
    }
    
    @Override
    public FileStatus getFileStatus(Path f) throws IOException {
        FileStatus status = super.getFileStatus(f);
        setDummyPermissions(status);
        return status;
    }
    
    @Override
    public FileStatus getFileLinkStatus(Path f) throws IOException {
        // The link-aware lookup does not follow a symbolic link, so the status is the link's own.
        FileStatus status = super.getFileLinkStatus(f);
        // Only a symlink has its stored target replaced. The target is qualified against this file
        // system's URI and the link's own path, so callers receive a fully qualified target.
        if (status.isSymlink()) {
            Path targetQual = FSLinkResolver.qualifySymlinkTarget(this.getUri(), status.getPath(),
                    status.getSymlink());
            status.setSymlink(targetQual);
        }
        setDummyPermissions(status);
        return status;
    }
    
    @Override
    public FileStatus[] listStatus(Path f) throws IOException {
        FileStatus[] list = super.listStatus(f);
        // The entries are changed in place, and the same array from the superclass is returned.
        for (FileStatus fileStatus : list) {
            setDummyPermissions(fileStatus);
        }
        return list;
    }
    
}
