/*
 * Builds a single change set DTO for a Subversion hook with SVNKit's look client, which reads the
 * repository directory directly. Both hooks take the last two arguments as the repository path
 * followed by a transaction name (pre-commit) or a revision number (post-commit). Author, date,
 * message and changed paths come from the look client. For a revision above zero, a diff is also
 * made, stored in the changeset-to-diff map and parsed to fill in file old and new revisions. An
 * SVNException is logged and a partly filled DTO is returned.
 */
package com.oblavel.codebeamer.scm.chain.client;

import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.utils.diff.DiffOutputStream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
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

public class SvnClient extends AbstractScmClient {
	private static Logger logger = Logger.getLogger(SvnClient.class);
	/**
	 * Path relative to the repository directory of the properties file the repository id is read
	 * from.
	 */
	private static final String CB_SVN_PROPERTIES_FILE = "conf" + File.separatorChar + "codebeamer.properties";
	private static final String encoding="utf-8";

	public SvnClient() {
		setType(ScmRepositoryType.svn);
	}

	@Override
	protected List<ScmChangeSetDto> createPostPushInfo(List<String> arguments) throws Exception {
		// The SVN post-commit hook is always called after new commits in the repository,
		// so always return a result.
		int size = arguments.size();
		// At least two arguments are needed; the argument before the last one is the repository.
		String revision = StringUtils.trimToNull( arguments.get(size-1) );
		String repository = StringUtils.trimToNull( arguments.get(size-2) );
		ScmChangeSetDto changeset = getSvnChanges(repository, null, revision);
		// Only the post-commit DTO gets a revision; the pre-commit one is left without it.
		changeset.setRevision(revision);
		return Collections.singletonList(changeset);
	}

	@Override
	protected List<ScmChangeSetDto> createPrePushInfo(List<String> arguments) throws Exception {
		// The SVN pre-trans hook is always called before new commits in the
		// repository, so always return a result.
		int size = arguments.size();
		String transaction = StringUtils.trimToNull( arguments.get(size-1) );
		String repository = StringUtils.trimToNull( arguments.get(size-2) );
		ScmChangeSetDto changeset = getSvnChanges(repository, transaction, null);
		return Collections.singletonList(changeset);
	}
	
	/**
	 * Read revision info via Java SVNKit (no local SVN repo installation is needed)
	 *
	 * @param repository directory containing the repository
	 * @param transaction pre-commit hook: transaction name, e.g. r2-1
	 * @param revision post-commit hook: revision number
	 * @return SVN change set DTO
	 * @throws IOException
	 */
	private ScmChangeSetDto getSvnChanges(String repository, String transaction, String revision) throws IOException {
		String svnkitVersion = Version.getMajorVersion() + "." + Version.getMinorVersion() + "." + Version.getMicroVersion()
				+ " r" + Version.getRevisionNumber();
		logger.info("SVNKit-" + svnkitVersion);

		ScmChangeSetDto changeset = new ScmChangeSetDto();

		// for using local file system repositories
		FSRepositoryFactory.setup();

		// rev stays 0 when the revision is missing or not a number, and a rev of 0 skips the diff
		// step below.
		long rev = 0;
		if (revision != null && revision.length() != 0) {
			try {
				rev = Long.parseLong(revision);
			} catch (Throwable ex) {
				logger.error(ex + "; revision <" + revision + ">");
			}
		}

		try {
			logger.info("Repository <" + repository + ">"
				+ " revision <" + revision + ">"
				+ " transaction <" + transaction + ">");
			
			Integer repositoryId = readRepositoryId(repository, CB_SVN_PROPERTIES_FILE);
			setRepositoryId(repositoryId);
			changeset.setRepository(new ScmRepositoryDto(repositoryId, null));
			changeset.getRepository().setType(ScmRepositoryType.svn.name() );
	
			SVNClientManager clientManager = SVNClientManager.newInstance();
			SVNLookClient lookClient = clientManager.getLookClient();
	
			// directory containing repository
			File repositoryRoot = new File(repository);
			SVNLogEntry logEntry = null;
			if (transaction == null) {
				logEntry = lookClient.doGetInfo(repositoryRoot, SVNRevision.create(rev));
			} else {
				logEntry = lookClient.doGetInfo(repositoryRoot, transaction);
			}
	
			changeset.setAuthorName(logEntry.getAuthor());
			changeset.setSubmittedAt(new Date(logEntry.getDate().getTime()));
			changeset.setDescription(logEntry.getMessage()); // commit message

			if (logger.isDebugEnabled()) {
				logger.debug("Author <" + changeset.getAuthorName() + ">");
				logger.debug("Date <" + changeset.getSubmittedAt() + ">");
				logger.debug("Log message <" + changeset.getDescription() + ">");
			}
	
			// The handler gives every changed entry this revision string as its new revision; it
			// is null before a commit.
			SvnCustomChangeHandler handler = new SvnCustomChangeHandler(revision);

			if (transaction == null) {
				lookClient.doGetChanged(repositoryRoot, SVNRevision.create(rev), handler, false);
			} else {
				lookClient.doGetChanged(repositoryRoot, transaction, handler, false);
			}
	
			changeset.setChangeFiles( handler.getChanges() );
			if(logger.isDebugEnabled())
				logger.debug("Changes <" + handler.getChanges() + ">");

			if (rev > 0) {
				DiffOutputStream result = new DiffOutputStream(4096);
				if (transaction == null) {
					lookClient.doGetDiff(repositoryRoot, SVNRevision.create(rev), false, true, false, result);
				} else {
					lookClient.doGetDiff(repositoryRoot, transaction, false, true, false, result);
				}

				Map<String, String> changesetToDiffMap = new HashMap<String, String>();
				String diff = result.toString(encoding);
				// The key is the decimal revision, for example 42.
				changesetToDiffMap.put(String.valueOf(rev), diff);
				setChangesetToDiffMap(changesetToDiffMap);

				List<String> modFiles = getSvnModifiedFileListFromDiff(diff);

				Set<ScmChangeFileDto> files = changeset.getChangeFiles();
				// Each parsed entry must split into exactly three parts, path, old and new, and
				// the path must match the DTO's path, for example trunk/a.txt 41 42.
				for(ScmChangeFileDto dto: files) {
					for(String l: modFiles) {
						String[] parts = l.split(" ");
						if(parts.length==3 && parts[0].equals(dto.getPath())) {
							dto.setOldRevision(parts[1]);
							dto.setNewRevision(parts[2]);
						}
					}
				}

				logger.info("modified files: " + modFiles);

				if(logger.isDebugEnabled())
					logger.debug("Diff output <" + diff + ">");
			}
		} catch (SVNException ex) {
			logger.error(ex.toString(), ex);
		}

		return changeset;
	}

	/**
	 * A line that begins with a letter, such as Modified: a.txt, starts a new entry with the text
	 * after its first space. Each --- or +++ line then adds its last space-separated token without
	 * parentheses. Example: --- a.txt (revision 41) adds 41 and +++ a.txt (revision 42) adds 42,
	 * giving a.txt 41 42.
	 */
	private List<String> getSvnModifiedFileListFromDiff(String svnDiff) {
		StringBuilder buf = new StringBuilder(svnDiff.length());
		List<String> result = new ArrayList<String>();
		Scanner scanner = new Scanner(svnDiff);
		while(scanner.hasNextLine()) {
			String line = scanner.nextLine();
			// Empty lines are skipped before charAt(0) is read.
			if(line.length()==0)
				continue;

			// Search for something like this:
			// Modified: folder/filename.txt
			// ===================================================================
			// --- folder/filename.txt	(revision 123)
			// +++ folder/filename.txt	(working copy)

			char c = line.charAt(0);
			// Only ASCII letters start an entry; separator lines made of = are ignored.
			if(c >= 'a' && c <= 'z' || c>='A' && c<='Z' ) {
				if(buf.length()!=0) {
					result.add( buf.toString() );
					buf.setLength(0);
				}

				buf.append( StringUtils.substringAfter(line, " ") );
			} else if(line.startsWith("+++") || line.startsWith("---")) {
				String rev = StringUtils.substringAfterLast(line, " ");
				rev = rev.replace("(", "").replace(")", "");
				buf.append(" ").append(rev);
			}
		}

		// Adds the last entry, which no later letter line has flushed.
		if(buf.length()!=0)
			result.add( buf.toString() );

		return result;
	}
}
