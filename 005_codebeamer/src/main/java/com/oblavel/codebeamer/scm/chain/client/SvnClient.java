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
 * This CallChainClient implementatin allows to record Subverion commits to codeBeamer.
 * <p>
 * For Subversion we use the SVNkit API to process subversion repositories directly in JVM without starting
 * any external
 * processes.
 * 
 * @see AbstractScmClient
 * @see SVNLookClient
 */
public class SvnClient extends AbstractScmClient {

	/** class logger */
	private static Logger logger = Logger.getLogger(SvnClient.class);

	/**
	 * The path is relative to the repository directory and is passed to readRepositoryId.
	 */
	private static final String CB_SVN_PROPERTIES_FILE = "conf" + File.separatorChar + "codebeamer.properties";
	/** utf-8 charset */
	private static final String encoding = "utf-8";

	@Override
	public ScmRepositoryType getType() {
		return ScmRepositoryType.svn;
	}

	/**
	 * Collects subversion modified files, date, message, author via API. Subversion's post commit hook command line parameters:
	 * 
	 * <p>
	 * {path_to_scm}{options}[repository-dir] [{revision} | {transaction}].
	 * 
	 * @param arguments
	 *            hook command line parameters
	 * @return list of push-related commit objects
	 */
	@Override
	protected List<ScmChangeSetDto> createPostPushInfo(List<String> arguments) throws Exception {
		// The argument list is capped at 8 entries, so with longer lists the revision and
		// repository are read from positions 8 and 7, not from the real end. Fewer than 2
		// arguments throws IndexOutOfBoundsException.
		int size = arguments.size();
		// only the first 8 arguments are considered
		int maxParameterCount = 8;
		if (size > maxParameterCount) {
			size = maxParameterCount;
		}

		String revision = StringUtils.trimToNull(arguments.get(size - 1)); // revision pass
		String repository = StringUtils.trimToNull(arguments.get(size - 2));

		ScmChangeSetDto changeset = getSvnChanges(repository, null, revision);
		changeset.setRevision(revision);
		return Collections.singletonList(changeset);

	}

	/**
	 * Collects subversion modified files, date, message, author via API. Subversion's pre commit hook command line parameters:
	 * 
	 * <p>
	 * {path_to_scm}{options}[repository-dir] [{revision} | {transaction}].
	 * 
	 * @param arguments
	 *            hook command line parameters
	 * @return list of push-related commit objects
	 */
	@Override
	protected List<ScmChangeSetDto> createPrePushInfo(List<String> arguments) throws Exception {
		// Unlike the post-commit path there is no cap here, so the last two arguments are always
		// used.
		int size = arguments.size();
		// the last two arguments are the repository and the transaction
		String transaction = StringUtils.trimToNull(arguments.get(size - 1)); // transaction name
		String repository = StringUtils.trimToNull(arguments.get(size - 2));

		// The revision is null here, so rev stays 0 and the diff and per-file revision step is
		// skipped for pre-commit checks.
		ScmChangeSetDto changeset = getSvnChanges(repository, transaction, null);

		return Collections.singletonList(changeset);
	}

	/**
	 * Parameter transaction must be null for getting the data from a post commit hook.
	 * 
	 * @param repository
	 *            subversion repository directory to read
	 * @param transaction
	 *            transaction name (in case of post commit null value)
	 * @param revision
	 *            revision pass (in case of pre commit null value)
	 * @return one commit object which represents a transaction or a revision
	 * @throws IOException
	 */
	private ScmChangeSetDto getSvnChanges(String repository, String transaction, String revision) throws IOException {

		String svnkitVersion = Version.getMajorVersion() + "." + Version.getMinorVersion() + "." + Version.getMicroVersion()
				+ " r" + Version.getRevisionString();

		logger.info("SVNKit-" + svnkitVersion);

		ScmChangeSetDto changeset = new ScmChangeSetDto();

		if ("true".equals(System.getProperty("scmloop.debug"))) {
			return changeset;
		}

		// The FSFS factory must be registered so SVNKit can open the repository directly from the
		// local path.
		FSRepositoryFactory.setup();

		long rev = 0;

		// An unparsable revision is only logged and leaves rev at 0, which disables the diff
		// section below.
		if (revision != null && revision.length() != 0) {
			try {
				rev = Long.parseLong(revision);
			} catch (Throwable ex) {
				logger.error(ex + "; revision <" + revision + ">");
			}
		}

		try {
			logger.info("Repository <" + repository + "> revision <" + revision + "> transaction <" + transaction + ">");

			Integer repositoryId = readRepositoryId(repository, CB_SVN_PROPERTIES_FILE);

			getChangeSetInfo().repositoryId = repositoryId;

			changeset.setRepository(new ScmRepositoryDto(repositoryId, null));
			changeset.getRepository().setType(TrackerTypeDto.SUBVERSION);

			SVNClientManager clientManager = SVNClientManager.newInstance();
			SVNLookClient lookClient = clientManager.getLookClient();

			SVNLogEntry logEntry = null;
			File repositoryRoot = new File(repository);
			if (transaction == null) {
				logEntry = lookClient.doGetInfo(repositoryRoot, SVNRevision.create(rev));
			} else {
				logEntry = lookClient.doGetInfo(repositoryRoot, transaction);
			}
			changeset.setAuthorName(logEntry.getAuthor());
			changeset.setSubmittedAt(new Date(logEntry.getDate().getTime()));
			changeset.setDescription(logEntry.getMessage());

			if (logger.isDebugEnabled()) {
				logger.debug("Author <" + changeset.getAuthorName() + ">");
				logger.debug("Date <" + changeset.getSubmittedAt() + ">");
				logger.debug("Log message <" + changeset.getDescription() + ">");
			}

			// set the revision, etc. additional infos
			SvnCustomChangeHandler handler = new SvnCustomChangeHandler(revision);
			if (transaction == null) {
				lookClient.doGetChanged(repositoryRoot, SVNRevision.create(rev), handler, false);
			} else {
				lookClient.doGetChanged(repositoryRoot, transaction, handler, false);
			}

			changeset.setChangeFiles(handler.getChanges());

			if (logger.isDebugEnabled()) {
				logger.debug("Changes <" + handler.getChanges() + ">");
			}

			// Diffs are only collected for a known revision. The diff text is stored in the change
			// set info, keyed by the revision number as a string.
			if (rev > 0) {

				// Command line: svnlook diff REPOS any_path.
				DiffOutputStream result = new DiffOutputStream(4096);
				if (transaction == null) {
					lookClient.doGetDiff(repositoryRoot, SVNRevision.create(rev), false, true, false, result);
				} else {
					lookClient.doGetDiff(repositoryRoot, transaction, false, true, false, result);
				}

				Map<String, String> changesetToDiffMap = new HashMap<String, String>();
				String diff = result.toString(encoding);
				changesetToDiffMap.put(String.valueOf(rev), diff);
				getChangeSetInfo().changesetsToDiffMap = changesetToDiffMap;

				List<String> modFiles = getSvnModifiedFileListFromDiff(diff);
				// Here we set the oldRevision and the newRevision of the changed files from the diff
				Set<ScmChangeFileDto> files = changeset.getChangeFiles();
				// Each "path old new" line overrides the revisions that the change handler
				// guessed, but only on an exact path match with exactly three space-separated
				// parts. Paths containing spaces therefore never match.
				for (ScmChangeFileDto dto : files) {
					for (String l : modFiles) {
						String[] parts = l.split(" ");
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
			logger.error(ex.toString(), ex);
		}

		return changeset;
	}

	/**
	 * Collects the modified files as relative repository URL with the following format:
	 * 
	 * <pre>
	 * /tags/Rel-1-0/src/utils/ReflectionUtils.java -3 -2 
	 * </pre>
	 * 
	 * After splitting this line by space, we have
	 * <ol>
	 * <li>relative path to the repository root</li>
	 * <li>the old revision number</li>
	 * <li>the new revision number</li>
	 * </ol>
	 */
	private List<String> getSvnModifiedFileListFromDiff(String svnDiff) {
		// Each line starting with a letter (for example a "Modified: path" header) begins a new
		// entry holding the text after its first space. Its "---" and "+++" header lines append
		// their last token with parentheses removed.
		StringBuilder buf = new StringBuilder(svnDiff.length());
		List<String> result = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new StringReader(svnDiff));

		try {
			String line;
			int revisions = 0;
			while ((line = reader.readLine()) != null) {
				if (line.length() == 0) {
					continue;
				}

				char c = line.charAt(0);
				if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z') {
					if (buf.length() != 0) {
						result.add(buf.toString());
						buf.setLength(0);
					}
					String fileName = StringUtils.substringAfter(line, " ");
					buf.append(fileName);
					revisions = 0;
				} else if ((line.startsWith("+++") || line.startsWith("---")) && revisions < 2) {
					// this is the old and new file revision; later such lines are removed or
					// added content lines
					String rev = StringUtils.substringAfterLast(line, " ");
					rev = rev.replace("(", "").replace(")", "");
					buf.append(" ").append(rev);
					revisions++;
				}
			}
		} catch (IOException ex) {
			logger.warn(ex.getMessage(), ex);
		}

		// The last entry is flushed here, because no header line follows it.
		if (buf.length() != 0) {
			result.add(buf.toString());
		}

		return result;
	}

}
