package com.oblavel.codebeamer.scm.chain.client;

import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.utils.diff.DiffOutputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.admin.SVNLookClient;
import org.tmatesoft.svn.util.Version;

/**
 * This is a process to parse SVN output from the SVN hook.
 */
public class SvnClient extends AbstractScmClient {

	/** Logger. */
	private static Logger logger = Logger.getLogger(SvnClient.class);

	
	private static final String CB_SVN_PROPERTIES_FILE = "conf" + File.separatorChar + "codebeamer.properties";

	private static final String encoding = "utf-8";

	public SvnClient() {
		setType(ScmRepositoryType.svn);
	}
	
	/**
	 * Create post-push information for SVN.
	 * 
	 * <pre>... [REPOSITORY] [REVISION]</pre>
	 */
	@Override
	protected List<ScmChangeSetDto> createPostPushInfo(List<String> arguments) throws Exception {
		// With more than eight arguments, anything after the eighth is ignored, so the revision is
		// read from the eighth position rather than the actual last one.
		int size = arguments.size();
		// only the first arguments are considered
		final int maxParameterCount = 8;
		if (size > maxParameterCount) {
			size = maxParameterCount;
		}

		// The revision is the last of the considered arguments and the repository path the one
		// before it, so fewer than two arguments throws IndexOutOfBoundsException.
		String revision = StringUtils.trimToNull(arguments.get(size - 1));
		String repository = StringUtils.trimToNull(arguments.get(size - 2));
		
		ScmChangeSetDto changeset = getSvnChanges(repository, null, revision); 
		changeset.setRevision(revision);
		return Collections.singletonList(changeset);
	}

	/**
	 * Creates pre-push information for SVN.
	 * 
	 * <pre>... [REPOSITORY] [TRANSACTION]</pre>
	 */
	@Override
	protected List<ScmChangeSetDto> createPrePushInfo(List<String> arguments) throws Exception {
		int size = arguments.size();
		// The transaction name is the last argument and the repository path the one before it;
		// fewer than two arguments throws.
		String transaction = StringUtils.trimToNull(arguments.get(size - 1));
		String repository = StringUtils.trimToNull(arguments.get(size - 2));			
		ScmChangeSetDto changeset = getSvnChanges(repository, transaction, null); 
		return Collections.singletonList(changeset);
	}	
	
	private ScmChangeSetDto getSvnChanges(String repository, String transaction, String revision) throws IOException {
		
		// First create  version info.
		String svnkitVersion = Version.getMajorVersion() + "." + Version.getMinorVersion() + "."
				+ Version.getMicroVersion() + " r"
				+ Version.getRevisionString();

		logger.info("SVNKit-" + svnkitVersion);
		
		// Create DTO
		ScmChangeSetDto changeset = new ScmChangeSetDto();
		
		// Registers the local file-system repository access that the look client needs for a
		// repository given as a directory path.
		FSRepositoryFactory.setup();
		// Stays 0 when no revision is given or it does not parse; with 0 the diff step further
		// down is skipped entirely.
		long rev = 0;
		
		if (revision != null && revision.length() != 0) {
			// SVN revisions are always long, but we don't want to crash
			// here...
			try {
				rev = Long.parseLong(revision);
			} catch (Throwable ex) {
				logger.error(ex + "; revision <" + revision + ">");
			}
		}

		try {
			// First print data for easy debugging.
			logger.info("Repository <" + repository + "> revision <"
					+ revision + "> transaction <" + transaction + ">");
			
			// The ID of the codeBeamer repository is read from a property file
			// in the repository.
			Integer repositoryId = readRepositoryId(repository, CB_SVN_PROPERTIES_FILE);
			getChangeSetInfo().repositoryId = repositoryId;
			changeset.setRepository(new ScmRepositoryDto(repositoryId, null));
			changeset.getRepository().setType(TrackerTypeDto.SUBVERSION);
			SVNClientManager clientManager = SVNClientManager.newInstance();
			SVNLookClient lookClient = clientManager.getLookClient();

			File repositoryRoot = new File(repository);
			SVNLogEntry logEntry = null;

			// Get information about repository such as commit date, time,
			// submitter, log message.
			if (transaction == null) {
				// With no transaction, the committed revision is inspected; otherwise the
				// uncommitted transaction of a pre-commit hook is inspected.
				logEntry = lookClient.doGetInfo(repositoryRoot, SVNRevision.create(rev));
			} else {
				logEntry = lookClient.doGetInfo(repositoryRoot, transaction);
			}
			
			// Collect basic information about repo changes.
			changeset.setAuthorName(logEntry.getAuthor());
			changeset.setSubmittedAt(new Date(logEntry.getDate().getTime()));
			changeset.setDescription(logEntry.getMessage());
			
			// Now print that information.
			if (logger.isDebugEnabled()) {
				logger.debug("Author <" + changeset.getAuthorName() + ">");
				logger.debug("Date <" + changeset.getSubmittedAt() + ">");
				logger.debug("Log message <" + changeset.getDescription() + ">");
			}

			// Now collect information about LOCATION of changes,
			// such as branch and path.
			
			SvnCustomChangeHandler handler = new SvnCustomChangeHandler(revision);
						
			if (transaction == null) {
				lookClient.doGetChanged(repositoryRoot, SVNRevision.create(rev), handler, false);
			} else {
				lookClient.doGetChanged(repositoryRoot, transaction, handler, false);
			}
			
			changeset.setChangeFiles(handler.getChanges());

			// And print that too.
			if (logger.isDebugEnabled()) {
				logger.debug("Changes <" + handler.getChanges() + ">");
			}

			// The diff is only built for a positive revision, so pre-push calls, which always pass
			// a null revision, never collect diffs or old/new file revisions.
			if (rev > 0) {
				DiffOutputStream result = new DiffOutputStream(4096);				
				if (transaction == null) {
					lookClient.doGetDiff(repositoryRoot, SVNRevision.create(rev), false, true, false, result);
				}
				else {					
					lookClient.doGetDiff(repositoryRoot, transaction, false, true, false, result);
				}
				
				Map<String, String> changesetToDiffMap = new HashMap<String, String>();
				String diff = result.toString(encoding);
				// The diff is keyed by the numeric revision as text, for example "55006".
				changesetToDiffMap.put(String.valueOf(rev), diff);
				getChangeSetInfo().changesetsToDiffMap = changesetToDiffMap;

				// SVN diff is formed like in this example:
				// Index: src/c_folder/deleteme.txt
				// ===================================================================
				// --- src/c_folder/deleteme.txt     (revision 55006)
				// +++ src/c_folder/deleteme.txt     (working copy)
				// @@ -1 +0,0 @@
				// -D
				// after "---" is the previous file version, and after "+++" is the current file version
				
				List<String> modFiles = getSvnModifiedFileListFromDiff(diff);
				
				// put the revisions in the ChangeFileDTO
				// FIXME: what if we have 2 ChangeFileDTO for the same file path?
				for (ScmChangeFileDto dto : changeset.getChangeFiles()) {
					// Each entry is "path oldRev newRev"; a path containing a space splits into
					// more than three parts and is skipped, so such files keep no revisions.
					for (String l : modFiles) {
						String[] parts = l.split(" ");
						// Every matching entry overwrites the previous one, so the last matching
						// diff entry wins.
						if (parts.length == 3 && parts[0].equals(dto.getPath())) {
							dto.setOldRevision(parts[1]);
							dto.setNewRevision(parts[2]);
						}
					}
				}
				
				logger.info("modified files: " + modFiles);

				
				if (logger.isDebugEnabled()) {
					logger.debug("Diff output <" + diff + ">");
				}
			}
		} catch (SVNException ex) {
			// SVN failures are only logged; a partly filled change set is still returned.
			logger.error(ex.toString(), ex);
		}
		
		return changeset;
	}

	/**
	 * Returns one entry per file in the diff: "path oldRevision newRevision".
	 */
	private List<String> getSvnModifiedFileListFromDiff(String svnDiff) {
		StringBuilder buf = new StringBuilder(svnDiff.length());
		List<String> result = new ArrayList<String>();
		
		BufferedReader reader = new BufferedReader(new StringReader(svnDiff));
		try {
			for (String line; (line = reader.readLine()) != null;) {
				if (line.length() == 0) {
					// Ignore empty lines.
					continue;
				}

				final char c = line.charAt(0);
				// A line starting with an ASCII letter opens a new file block ("Index: path"); the
				// block collected so far is flushed first.
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
					// This line is lower or upper ASCII character
					// So, it's a file name

					if (buf.length() != 0) {
						result.add(buf.toString());
						buf.setLength(0);
					}

					// Skip "Index: " from the beginning
					buf.append(StringUtils.substringAfter(line, " "));
				} else if (line.startsWith("+++") || line.startsWith("---")) {
					// The revision is the text after the last space with parentheses removed, e.g.
					// "(revision 55006)" gives "55006" and "(working copy)" gives "copy".
					String rev = StringUtils.substringAfterLast(line, " ");
					rev = rev.replace("(", "").replace(")", "");
					buf.append(" ").append(rev);
				}
			}
		} catch (IOException ex) {
			logger.warn(ex.getMessage(), ex);
		}

		// Flushes the last file block, which no following "Index:" line closes.
		if (buf.length() != 0) {
			result.add(buf.toString());
		}

		return result;
	}

}
