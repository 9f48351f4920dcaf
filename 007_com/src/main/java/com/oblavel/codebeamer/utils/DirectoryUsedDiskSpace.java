/*
 * Measures the bytes used by a file or directory tree and keeps each result in an Ehcache Cache
 * keyed by the File, together with the file's last-modified time when it was measured.
 * getUsedDiskSpace serves cached values and otherwise calls getPhysicalUsedDiskSpace, which walks
 * directories. setCache must be called before getUsedDiskSpace, clear or remove, because they use
 * the cache without a null check.
 */
package com.oblavel.codebeamer.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.io.DirectoryWalker;
import org.apache.log4j.Logger;

public class DirectoryUsedDiskSpace {
	
	private static final Logger logger = Logger.getLogger(DirectoryUsedDiskSpace.class);

	private Cache cache;
	
	class FileInfo {
		
		private long lastModified, length;
		
		FileInfo (long lastModified, long length) {
			this.lastModified = lastModified;
			this.length = length;
		}
	}
	
	public long getUsedDiskSpace(File file) {
		return getUsedDiskSpace(file, true);
	}
	
	/**
	 * Returns -1 for a null or missing file. A cached entry is reused only while its stored
	 * timestamp equals file.lastModified(). Otherwise the size is measured again and stored, and
	 * the same happens whenever cached is false.
	 */
	public long getUsedDiskSpace(File file, boolean cached) {
		long size = -1;
		
		if (file != null && file.exists()) {
			try {
				if (!cached) {
					size = getPhysicalUsedDiskSpace(file);
				} else {
					Element element = cache.get(file);
					if (element != null) {
						FileInfo fileInfo = (FileInfo) element.getObjectValue();
						// Only the top-level timestamp is compared. A change deep inside a
						// directory that leaves this timestamp unchanged therefore returns the
						// stored size.
						if (fileInfo.lastModified == file.lastModified()) {
							return fileInfo.length;
						}
					}
					size = getPhysicalUsedDiskSpace(file);
				}
			} catch (IOException ex) {
				// On failure size stays -1, and that -1 is still cached below under the current
				// timestamp.
				logger.warn(ex.toString(), ex);
			}
			
			FileInfo fileInfo = new FileInfo(file.lastModified(), size);
			cache.put(new Element(file, fileInfo));
			return size;
		}
		
		return size;
	}

	/**
	 * A plain file returns its length. A directory is walked, and the result is the sum of the
	 * lengths of every visited directory and file.
	 */
	protected long getPhysicalUsedDiskSpace(File file) throws IOException {
		if (!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}
		if (file.isFile()) {
			return file.length();
		}

		class MyDirectoryWalker extends DirectoryWalker<File> {

			long totalLength = 0;
			Set<File> alreadyVisitedDirs = new HashSet<>();

			@Override
			protected boolean handleDirectory( File directory, int depth, Collection<File> results ) throws IOException {
				if (logger.isDebugEnabled()) logger.debug("Visiting:" + directory);
				
				if (depth > 100) {
					// stop descending into unreasonably deep directory trees
					logger.info("Skipping directory too deep, might be an loop here? " + directory);
					return false;
				}
				
				if (!alreadyVisitedDirs.add(directory.getCanonicalFile())) {
					// the canonical directory was already counted, e.g. reached again through a link
					logger.info("Skipping already visited dirs:" + directory + " there is a loop!");
					return false;
				}
				
				// The directory's own length() is counted as well as the lengths of its files.
				totalLength += directory.length();
				return super.handleDirectory(directory, depth, results);
			}

			protected void handleFile( File source, int depth, Collection<File> results ) throws IOException {
				totalLength += source.length();
			}

			long getTotalSize() {
				return totalLength;
			}

			public void walk( File source ) throws IOException {
				// A null results collection is enough, because the handlers add into totalLength
				// instead of collecting files.
				super.walk(source, null);
			}
		}

		MyDirectoryWalker dw = new MyDirectoryWalker();
		dw.walk(file);
		return dw.getTotalSize();
	}
	
	public void clear() {
		cache.removeAll();
	}
	
	public void remove(File file) {
		if (file != null) {
			cache.remove(file);
		}
	}

	public void setCache(Cache cache) {
		this.cache = cache;
	}
	
	@Override
	public String toString() {
		return cache == null ? null : cache.toString();
	}
	
}
