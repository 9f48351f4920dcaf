/*
 * Turns a Mercurial file listing, one path per line, into directory and file entries that
 * getEntries returns in arrival order. Each consumeLine call normalizes the path and trims the
 * listing prefix. It adds a directory entry the first time a parent directory appears, using the
 * dirs set that is shared across calls. With recursion off, only top-level items are kept.
 */
package com.oblavel.codebeamer.scm.provider.hg;

import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;
import com.oblavel.codebeamer.utils.OutputStreamListConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class ScmHgListConsumer extends ScmLoggerConsumer implements OutputStreamListConsumer {

	/**
	 * Normalizes the prefix to forward slashes with one trailing slash, so "src\main" becomes
	 * "src/main/". A blank prefix becomes null and a blank revision becomes tip.
	 */
	public ScmHgListConsumer(boolean recursive, String relativePath, String revision) {
		this.recursive = recursive;
		this.relativePath = StringUtils.trimToNull(StringUtils.replaceChars(relativePath, '\\', '/'));
		if (this.relativePath!=null && !this.relativePath.endsWith("/")) {
			this.relativePath = this.relativePath + "/";
		}
		
		this.revision = StringUtils.trimToNull(revision);
		if (this.revision == null) {
			this.revision = "tip";
		}
	}
	
	/**
	 * Keeps the field defaults: recursive, an empty prefix and revision tip.
	 */
	public ScmHgListConsumer() {
	}

	private List<ScmDirEntry> entries = new ArrayList<ScmDirEntry>();
	/**
	 * Directory paths already emitted, so each directory gets only one entry across all lines.
	 */
	private SortedSet<String> dirs = new TreeSet<String>();
	private boolean recursive = true;
	private String relativePath = "";
	private String revision = "tip";

	@Override
	public void consumeLine(String line) {
		super.consumeLine(line);
		
		String path = StringUtils.trimToNull(line);
		if (path == null) {
			return;
		}
		
		path = StringUtils.replace(path, "\\", "/");

		// Check for relative path and trim
		if (relativePath != null && path.length() > relativePath.length()) {
			// Cuts as many leading characters as the prefix has, without comparing them, so prefix
			// "src/" turns "src/a/b.txt" into "a/b.txt".
			path = StringUtils.substring(path, relativePath.length());
		}
		
		// With recursion off, "a/b/c.txt" (two slashes) yields only a dir entry "a", and only
		// once; "a/b.txt" has one slash and goes on below.
		if (!recursive && StringUtils.countMatches(path, "/") > 1) {
			int cntBase = StringUtils.indexOf(path, '/');
			if (!dirs.contains(StringUtils.substring(path, 0, cntBase))) {
				path = StringUtils.substring(path, 0, cntBase);
				
				ScmDirEntry dirEntry = new ScmDirEntry();
				dirEntry.setKind("dir");
				dirEntry.setName(path);
				if (relativePath != null) {
					dirEntry.setRelativePath(relativePath + path);
				} else {
					dirEntry.setRelativePath(path);
				}
				entries.add(dirEntry);
				dirs.add(path);
			}
			return;
		}

		String filename = "";
		String filepath = path;
		
		// "a/b.txt" gives filename "b.txt" while filepath and path become "a", so the file's
		// relative path is its parent directory.
		if (path.indexOf("/") >= 0) {
			filename = StringUtils.substringAfterLast(path, "/");
			filepath = StringUtils.substringBeforeLast(path, "/");
			
			path = StringUtils.substringBeforeLast(path, "/");
		} else {
			filename = path;
			path = "";
		}
		
		if (StringUtils.isEmpty(filename)) {
			filename = path;
		}
		
		if (path.length() > 0) {
			// ensure all folders are added in the list of entries
			if (!dirs.contains(path)) {
				String dirname = filename;
				
				// The dir entry takes the parent's last segment as its name and the grandparent as
				// its relative path, while dirs records the full parent.
				if (path.indexOf("/") >= 0) {
					dirname = StringUtils.substringAfterLast(path, "/");
					path = StringUtils.substringBeforeLast(path, "/");
				} else {
					dirname = path;
				}
				
				ScmDirEntry dirEntry = new ScmDirEntry();
				dirEntry.setKind("dir");
				dirEntry.setName(dirname);
				if (relativePath != null) {
					dirEntry.setRelativePath(relativePath + path);
				} else {
					dirEntry.setRelativePath(path);
				}

				entries.add(dirEntry);
				dirs.add(filepath);
				
				// in recursive mode the file itself is listed as well
				if (recursive) {
					path = "";
				}
			}
		}
		
		// With recursion off, path stays non-empty for a file inside a directory, so only
		// top-level files such as "b.txt" are listed.
		if (recursive || path.length() == 0) {
			ScmDirEntry fileEntry = new ScmDirEntry();
			fileEntry.setKind("file");
			fileEntry.setName(filename);
			if (relativePath != null) {
				fileEntry.setRelativePath(relativePath + filepath);
			} else {
				fileEntry.setRelativePath(filepath);
			}
			fileEntry.setRevision(revision);
	
			entries.add(fileEntry);
		}
	}

	/**
	 * Returns the live list, so later consumeLine calls keep adding to it.
	 */
	public List<ScmDirEntry> getEntries() {
		return entries;
	}

}
