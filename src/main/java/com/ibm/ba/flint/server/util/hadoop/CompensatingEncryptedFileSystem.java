package com.ibm.ba.flint.server.util.hadoop;

import com.palantir.crypto2.hadoop.StandaloneEncryptedFileSystem;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FilterFileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Wraps a {@code StandaloneEncryptedFileSystem}. Directory renames are
 * passed to the raw file system below it, and recursive deletes are
 * done one entry at a time with non-recursive deletes.
 */
public class CompensatingEncryptedFileSystem extends FilterFileSystem {
	
	public CompensatingEncryptedFileSystem() {
		super(new StandaloneEncryptedFileSystem());
	}
	
	
	@Override
	public void initialize(URI name, Configuration conf) throws IOException {
		fs.initialize(name, conf);
	}
	
	
	@Override
	public boolean rename(Path src, Path dst) throws IOException {
		// Directories go to the raw file system two wrapper levels down. This assumes both levels
		// are FilterFileSystems, or the casts throw ClassCastException.
		if (fs.isDirectory(src)) {
			FileSystem underFS = ((FilterFileSystem)fs).getRawFileSystem();
			underFS = ((FilterFileSystem)underFS).getRawFileSystem();
			return underFS.rename(src, dst);
		} else {
			return fs.rename(src, dst);
		}
	}
	
	
	@Override
	public boolean delete(Path f, boolean recursive) throws IOException {
		// Removes the children first and the parent last. It stops at the first child that fails
		// and returns false, leaving the part already deleted gone.
		if (recursive) {
			return deleteRecursively(f);
		} else {
			return this.fs.delete(f, false);
		}
	}
	
	
	private boolean deleteRecursively(Path f) throws IOException {
		if (this.fs.isDirectory(f)) {
			for (FileStatus child : this.fs.listStatus(f)) {
				if (! deleteRecursively(child)) {
					return false;
				}
			}
		}
		// Children are already gone, so a non-recursive delete suffices
		return this.fs.delete(f, false);
	}
	
	
	private boolean deleteRecursively(FileStatus fileStatus) throws IOException {
		if (fileStatus.isDirectory()) {
			for (FileStatus child : this.fs.listStatus(fileStatus.getPath())) {
				if (! deleteRecursively(child)) {
					return false;
				}
			}
		}
		// Children are already gone, so a non-recursive delete suffices
		return this.fs.delete(fileStatus.getPath(), false);
	}
	
}
