package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * A log consumer implementation for parsing the log stream with <code>git log --name-status</code>.
 *  
 */
public class ScmGitLogConsumer implements OutputStreamLineConsumer {

	/**
	 * Sorted by path, so one entry is kept per path; a later change to the same path is dropped,
	 * not merged.
	 */
	private Set<ScmChangeFile> changeFiles = null;
	private Set<String> filter = null;
	private String[] parents;
	private String revision;
	
	private class ChangeSetComparator implements Comparator<ScmChangeFile> {
		@Override
		public int compare(ScmChangeFile o1, ScmChangeFile o2) {
			// Treats null entries as equal, so a second null is not added.
			if (o1 == null || o2 == null) {
				return 0;
			}
			
			return o1.getPath().compareTo(o2.getPath());
		}
	}

	/**
	 * Sets up object to generate list of all files from log stream
	 * @param revision
	 * @param parents the list of parents of the given 'revision'
	 */
	public ScmGitLogConsumer(String revision, String[] parents) {
		this(null, revision, parents, null);
		this.changeFiles = new TreeSet<ScmChangeFile>(new ChangeSetComparator());
	}

	/**
	 * Alternative constructor. Sets up object to filter files by given <code>fileSet</code> parameter 
	 * @param revision
	 * @param parents
	 * @param fileSet
	 */
	public ScmGitLogConsumer(String revision, String[] parents, ScmFileSet fileSet) {
		this(null, revision, parents, fileSet);
		this.changeFiles = new TreeSet<ScmChangeFile>(new ChangeSetComparator());
	}

	/**
	 * Alternative constructor. Sets up object to filter and add files to the given <code>changeFiles</code>
	 * @param changeFiles
	 * @param revision
	 * @param parents
	 * @param fileSet
	 */
	public ScmGitLogConsumer(Set<ScmChangeFile> changeFiles, String revision, String[] parents, ScmFileSet fileSet) {
		this.changeFiles = changeFiles;
		this.revision = revision;
		this.parents = parents;
		
		// An empty or missing file list means no filter: every path is accepted.
		if (fileSet != null && fileSet.getFileList() != null && fileSet.getFileList().size() > 0) {
			this.filter = new TreeSet<String>();
			this.filter.addAll(fileSet.getFileList());
		}
	}

	@Override
	public void consumeLine(String line) {
		// handle only status lines, whose second character is whitespace (e.g. "M\tpath"),
		// or rename/copy lines with a score (e.g. "R100\told\tnew", kept under the new path);
		// in the case of empty commits, no change files are represented
		if (StringUtils.isWhitespace(StringUtils.substring(line, 1, 2))) {
			String mode = StringUtils.substring(line, 0, 1);
			String file = StringUtils.trimToEmpty(StringUtils.substring(line, 2));
			createChangeFile(mode, file);
		} else if (line != null && line.matches("[RC]\\d+\t.*")) {
			String mode = StringUtils.substringBefore(line, "\t");
			String file = StringUtils.trimToEmpty(StringUtils.substringAfterLast(line, "\t"));
			createChangeFile(mode, file);
		}
	}

	@Override
	public void finished() {
		// nothing to do	
	}

	public Set<ScmChangeFile> getChangeFiles() {
		return changeFiles;
	}

	/**
	 * Creates {@link ScmChangeFile}s
	 * 
	 * @param status one of M, A, D, R100 etc. See Git docs
	 * @param path the path of the changed file
	 */
	protected void createChangeFile(String status, String path) {
		if (StringUtils.isNotBlank(path) && !filterPath(path)) {
			ScmChangeFile file = new ScmChangeFile();
    		file.setPath(path);
    		file.setAction(status);
    		
    		// A root commit has no parents, so the old revision stays unset; an empty parents
    		// array is required, as null throws here.
    		if (parents.length > 0) {
    			file.setOldRevision(parents[0]);
    		}
    		file.setNewRevision(revision);
    		
			changeFiles.add(file);
		}
	}
	
	private boolean filterPath(String path) {
		// Keeps only paths listed in the filter, compared by exact string.
		return this.filter != null && !this.filter.contains(path);
	}
}
