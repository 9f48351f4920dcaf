package com.oblavel.codebeamer.scm.chain.client;

import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;

import java.util.HashSet;
import java.util.Set;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.wc.admin.ISVNChangeEntryHandler;
import org.tmatesoft.svn.core.wc.admin.SVNChangeEntry;

/**
 * Custom implementation of ISVNChangeEntryHandler that
 * <li>generates the name of the <i>changed file</i> from the start and end paths.
 * <p/>
 * 
 * Basically the default path is the <i>end path</i> if the file was copied:
 * for example:
 * <code>
 *     copy folder/Jira-server.png to folder/notes/thumb.png
 *     folder
 *         -- notes
 *             -- thumb.png [+]; oldrev= 9; newrev=9; /e2efolder/Jira-server.png
 * </code>
 */
class SvnCustomChangeHandler implements ISVNChangeEntryHandler {
	private String revision;

	public SvnCustomChangeHandler(String revision) {
		this.revision = revision;
	}

	private Set<ScmChangeFileDto> changes = new HashSet<ScmChangeFileDto>();

	@Override
	public void handleEntry(final SVNChangeEntry entry) throws SVNException {
		ScmChangeFileDto cf = new ScmChangeFileDto();

		// Other change types such as 'A' and 'D' are kept as their letter.
		if(entry.getType()=='U') {
			// content updates are reported as modifications
			cf.setAction("M");
		} else {
			cf.setAction(Character.toString(entry.getType()));
		}
		// Entries that were not copied still get the copy-from revision as text, whatever SVNKit
		// returns for it.
		cf.setOldRevision("" + entry.getCopyFromRevision());
		// Every entry gets the hook's revision, which is null for a pre-commit transaction.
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

		/* Ensure (sub)directory path ends with '/' */
		String path = ((!entry.getPath().endsWith("/")) && entry.getKind() == SVNNodeKind.DIR) ? entry.getPath() + '/' : entry.getPath();
		path = (path.startsWith("/")) ? path.substring(1) : path;
		if (entry.getCopyFromPath() != null) {
			String copyFromPath = entry.getCopyFromPath();
			if (copyFromPath.startsWith("/"))
				copyFromPath = copyFromPath.substring(1);

			if ((!copyFromPath.endsWith("/")) && entry.getKind() == SVNNodeKind.DIR)
				copyFromPath += '/';

			// Only nodes that are neither file nor directory fall back to the copy source as their
			// name.
			if (cf.getFileName() == null)
				cf.setFileName(copyFromPath);
		}

		// The name is split into file and directory parts only after it has been chosen.
		String fn = cf.getFileName();
		cf.setFileName( AbstractScmClient.getFileNameFromPath(fn) );
		cf.setDirName( AbstractScmClient.getDirectoryNameFromPath(fn) );

		changes.add(cf);
	}

	public Set<ScmChangeFileDto> getChanges() {
		return changes;
	}
}
