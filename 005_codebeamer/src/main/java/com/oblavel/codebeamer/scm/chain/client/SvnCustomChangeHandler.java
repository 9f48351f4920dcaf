package com.oblavel.codebeamer.scm.chain.client;

import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.math.NumberUtils;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.wc.admin.ISVNChangeEntryHandler;
import org.tmatesoft.svn.core.wc.admin.SVNChangeEntry;

/**
 * Custom ISVNChangeEntryHandler implementation, neccessary to set the
 * revision number for the current repository. See also SvnClient.
 */
class SvnCustomChangeHandler implements ISVNChangeEntryHandler {
	/**
	 * Converts each svnlook change entry into a DTO. The revision may be null for transactions, in
	 * which case it parses as 0.
	 */
	public SvnCustomChangeHandler(String revision) {
		this.revision = revision;
	}

	private String revision;
	private Set<ScmChangeFileDto> changes = new HashSet<ScmChangeFileDto>();

	public void handleEntry(SVNChangeEntry entry) throws SVNException {
		ScmChangeFileDto cf = new ScmChangeFileDto();

		// An svnlook 'U' (updated) is reported as "M". Other action letters are kept unchanged.
		if (entry.getType() == 'U') {
			cf.setAction("M");
		} else {
			cf.setAction(Character.toString(entry.getType()));
		}

		// This is not a good solution, since we do not know
		// the oldRevision number of the file(s) at this point.
		long rv = NumberUtils.toLong(revision, 0);

		// This sums the numeric revision and the copy-from revision, and is only a placeholder.
		// SvnClient overwrites it from the diff when a matching line exists.
		cf.setOldRevision(String.valueOf(rv + entry.getCopyFromRevision()));
		cf.setNewRevision(revision);
		SVNNodeKind kind = entry.getKind();
		if (kind.equals(SVNNodeKind.DIR)) {
			cf.setKind("dir");
			cf.setFileName(entry.getPath());
		} else if (kind.equals(SVNNodeKind.FILE)) {
			cf.setKind("file");
			cf.setFileName(entry.getPath());
		}

		cf.setCopyPath(entry.getCopyFromPath());

		// normalize the file name and directory name
		String path = !entry.getPath().endsWith("/") && entry.getKind() == SVNNodeKind.DIR ? entry.getPath() + "/" : entry.getPath();
		path = path.startsWith("/") ? path.substring(1) : path;

		// handle copy path for copied nodes
		if (entry.getCopyFromPath() != null) {
			String copyFromPath = entry.getCopyFromPath();
			if (copyFromPath.startsWith("/")) {
				copyFromPath = copyFromPath.substring(1);
			}

			if (!copyFromPath.endsWith("/") && entry.getKind() == SVNNodeKind.DIR) {
				copyFromPath += "/";
			}

			// The copy source is only used as the name when the kind was neither a file nor a
			// directory.
			if (cf.getFileName() == null) {
				cf.setFileName(copyFromPath);
			}
		}

		// extract file and directory names
		String fn = cf.getFileName();

		// Splits the stored path into a file name and a directory name. If no name was set, fn is
		// null here.
		cf.setFileName(AbstractScmClient.getFileNameFromPath(fn));
		cf.setDirName(AbstractScmClient.getDirectoryNameFromPath(fn));

		// Entries are kept in a HashSet, so duplicates are collapsed according to the DTO's
		// equals.
		changes.add(cf);
	}

	public Set<ScmChangeFileDto> getChanges() {
		return changes;
	}
}
