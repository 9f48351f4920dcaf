/*
 * Collects the changesets of a Mercurial changegroup hook into the shared ChangeSetInfo. Both hook
 * entry points go through createPushInfo. It reads the hook flags from the argument list into
 * fields and ignores changegroups from unbundle or pull, and on pre-push also from strip. It then
 * sets the repository path and id, runs hg log in XML style from the pushed node to tip, and turns
 * each changeset into a dto under one push parent. Diffs are fetched with hg diff only on
 * post-push and only for pushes of at most five changesets.
 */
package com.oblavel.codebeamer.scm.chain.client;

import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.chain.HgXmlChangeLogProcessor;
import com.oblavel.codebeamer.utils.diff.DiffOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class HgClient extends ExecutableClient {
	
	private static final Logger log = Logger.getLogger(HgClient.class);
	private static String EXECUTABLE = "hg";
	
	private static final String encoding = "utf-8";
    private static final String HGTAGS_NAME = ".hgtags";
	
	/**
	 * These four fields are filled by setCommonChangegroupInfo and read by the later steps of the
	 * same call; a flag missing from the arguments leaves the value from any earlier call on this
	 * instance.
	 */
	private String source;
	private String url;
	private String newRevisionId;
	private String pushedBranch;

	@Override
	public ScmRepositoryType getType() {
		return ScmRepositoryType.hg;
	}

	@Override
	protected List<ScmChangeSetDto> createPrePushInfo(List<String> arguments) throws Exception {
		// With the scmloop.debug property set to true, the hook reports an empty list and runs no
		// hg command.
		if ("true".equals(System.getProperty("scmloop.debug"))) {
			return new ArrayList<ScmChangeSetDto>();
		}
		return createPushInfo(arguments, true);
	}

	/**
	 * @param arguments
	 * @param pre
	 * @return <code>null</code> indicates that the push events should be ignored
	 * @throws Exception
	 */
	private List<ScmChangeSetDto> createPushInfo(List<String> arguments, boolean pre) throws Exception {
		// Must run first: source, newRevisionId and pushedBranch are read below, and source has to
		// have been set by a -source argument before the equals checks.
		setCommonChangegroupInfo(arguments);

		//changegroups coming from unbundle or pull (and strip before the push) are ignored
		if (pre) {
			// Returning null tells the caller to ignore the event, which differs from the empty
			// list returned further down.
			if (source.equals("unbundle") || source.equals("pull") || source.equals("strip")) {
				return null;
			}

		} else {
			if (source.equals("unbundle") || source.equals("pull")) {
					return null;
			}
		}

		determinePusherUser(arguments);

		String dir = getWorkingDir();
		setRepositoryPath(dir);
		// The repository id is read from .hg/hgrc under the working directory, which also becomes
		// the repository path for every later hg command.
		getChangeSetInfo().repositoryId = readRepositoryId(dir, ".hg/hgrc");

		String rev = newRevisionId;
		// The node id may arrive as "number:hash"; only the part after the colon is kept, so
		// "12:ab34" becomes "ab34".
		if (rev != null && rev.indexOf(":") > -1) {
			rev = rev.split(":")[1];
		}

		// Applies only after the push and only when a subclass enables the check; if the revision
		// is already on default, an empty commit list is returned so nothing is reported twice.
		if (checkRefContainment() && !pre && containsRevision("default", rev)) {
			if (log.isDebugEnabled()) {
				log.debug("repository already contains revision <" + rev + ">, returning empty commit list");
			}
			return Collections.emptyList();
		}

		return processChangesets(!pre);
	}

	protected boolean checkRefContainment() {
		return false;
	}

	/**
	 * Asks hg log for the node of the revision restricted to the branch and answers whether the
	 * output contains the revision. It answers false without running hg when the revision is null
	 * or the pushed branch is default, and also when the command fails or its output can't be
	 * decoded.
	 */
	private boolean containsRevision(String branch, String revision) {
		if (revision != null && (pushedBranch == null || !pushedBranch.equals("default"))) {
			List<String> cmd = createHgCommand();
			cmd.add("log");
			cmd.add("--template");
			cmd.add("{node}");
			// A null or blank branch falls back to "default", so " " and null both query default.
			branch = StringUtils.defaultString(StringUtils.trimToNull(branch), "default");
			cmd.add("-b");
			cmd.add(branch);
			cmd.add("-r");
			cmd.add(revision);

			String lines = null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				getExecutor().execute(cmd, out, null, null, new File(getRepositoryPath()));
			} catch (IOException e) {
				return false;
			} finally {
				try {
					out.close();
				} catch (IOException e) {
				}
			}

			try {
				lines = out.toString(encoding);
			} catch (UnsupportedEncodingException e) {
				log.warn("couldn't convert command output");
			}

			if (lines == null)
			{
				return false;
			}

			// A substring check, so a short hash also matches the full node id that hg prints.
			return lines.contains(revision);
		}
		return false;
	}

	@Override
	protected List<ScmChangeSetDto> createPostPushInfo(List<String> arguments) throws Exception {
		if ("true".equals(System.getProperty("scmloop.debug"))) {
			return new ArrayList<ScmChangeSetDto>();
		}		
		return createPushInfo(arguments, false);
	}
	
	/**
	 * Sets some common (in pre and post push) source, url and new revision id
	 * Sets branch name if pushing only a specific branch.
	 * 
	 * @param arguments
	 */
	private void setCommonChangegroupInfo(List<String> arguments) {
		// Each flag's value is the next list element, so a flag must not be the last argument or
		// get(index + 1) throws.
		int index = -1;
		if ((index = arguments.indexOf("-nodeid")) != -1) {
			newRevisionId = arguments.get(index + 1);
		}

		if ((index = arguments.indexOf("-source")) != -1) {
			source = arguments.get(index + 1);
		}

		if ((index = arguments.indexOf("-hgurl")) != -1) {
			url = arguments.get(index + 1);
		}

		if ((index = arguments.indexOf("-branch")) != -1) {
			pushedBranch = arguments.get(index + 1);
		}

		// The pusher is the text after the last colon of the URL, so "a:b:c" gives "c"; a URL
		// without a colon leaves pusher unchanged.
		if (url != null) {
			int i = url.lastIndexOf(':');
			if (i > -1)
				pusher = url.substring(i + 1);
		}
	}

	/**
	 * Generates the changelog xml document with <code>hg log --style xml</code>
	 * and parses it with {@link HgXmlChangeLogProcessor}.
	 * 
	 * @param node
	 * @return
	 */
	private List<ScmChangeSet> getOutgoingChangesets(final String node) throws IOException {
		// The command is built inside executeChangeLog so that it uses the encoding the processor
		// passes in, not the fixed utf-8.
		HgXmlChangeLogProcessor processor = new HgXmlChangeLogProcessor() {
			@Override
			public void executeChangeLog(OutputStream out, String enc) throws SAXException, IOException {
				List<String> command = createHgCommand(enc);

				command.add("log");
				command.add("--debug");

				// A null or empty node adds no --rev, so the whole log is read; a plain node
				// "ab34" becomes the range "ab34:tip", while a node that already contains a colon
				// is passed on unchanged.
				if (node != null && node.length() != 0) {
					command.add("--rev");
					if (node.indexOf(':') == -1) {
						command.add(node + ":tip");
					} else {
						command.add(node);
					}
				}

				command.add("--style");
				command.add("xml");

				getExecutor().execute(command, out, null, null, new File(getRepositoryPath()));
			}
		};

		return processor.call();
	}

	/**
	 * Gets diffs and converts the changelog to a list of ScmChangesetDto.
	 * 
	 * @return
	 * @throws Exception
	 */
	private List<ScmChangeSetDto> processChangesets(boolean showDiffs) throws Exception {
		List<ScmChangeSet> changesets = getOutgoingChangesets(newRevisionId);
		if (log.isDebugEnabled()) {
			log.debug("outgoing changesets found:" + changesets);
		}

		// One push dto is the parent of every commit dto; a blank pusher is only logged, and
		// processing goes on.
		ScmChangeSetDto push = new ScmChangeSetDto();
		push.setType(ScmChangeSetDto.PUSH);
		push.setSubmitterName(pusher);

		if (StringUtils.isBlank(pusher)) {
			log.warn("No pusher is available");
		}

		// These collections are put into ChangeSetInfo before the loop fills them, so the info
		// sees every entry added below.
		List<ScmChangeSetDto> commits = new ArrayList<ScmChangeSetDto>(changesets.size());
		getChangeSetInfo().changesets = commits;
		Map<String, String> changesetsToDiffMap = new HashMap<String, String>();
		getChangeSetInfo().changesetsToDiffMap = changesetsToDiffMap;

		Set<String> branches = new HashSet<String>();
		getChangeSetInfo().branches = branches;

		// More than five changesets turn diffs off for all of them: with six outgoing changesets,
		// no diff is fetched for any.
		showDiffs = showDiffs && changesets.size() <= 5;

		for (ScmChangeSet change : changesets) {
			ScmChangeSetDto cs = new ScmChangeSetDto();
			commits.add(cs);

			cs.setParent(push);
			String node = change.getRevision();
			cs.setRevision(node);

			String author = trim(change.getAuthor());
			cs.setAuthorName(author);

			String description = trim(change.getMessage());
 			cs.setDescription(description);

			cs.setSubmittedAt(change.getDate());
			cs.setTag(change.getTag());

			// The branch is attached as a tag on the dto, and only non-empty branch names are
			// added to the branch set.
			String branch = trim(change.getBranch());
			cs.addTag(branch);

			if (!StringUtils.isEmpty(branch)) {
				branches.add(branch);
			}

			// Parents are split on each whitespace character; when the parent revisions are null
			// or the split fails, the exception is swallowed and the parents stay unset.
			try {
				cs.setParents(Arrays.asList(change.getParentRevisions().split("\\s")));
			} catch (Exception e) {
				// ignore, the parents stay unset
			}

			List<String> filesModified = new ArrayList<String>();
			Collection<ScmChangeFile> files = change.getChangedFiles();

			// A TreeSet keeps the file dtos in their natural order, and entries that compare as
			// equal collapse to one.
			Set<ScmChangeFileDto> fileDtos = new TreeSet<ScmChangeFileDto>();

			if (files != null) {
				for (ScmChangeFile f : files) {
					ScmChangeFileDto dto = convertScmChangeFileToDto(f);
					dto.setScmChangeSet(cs);
					fileDtos.add(dto);

					// Only files with action "M" are diffed; added or deleted files get no diff.
					if (showDiffs && "M".equals(f.getAction())) {
						filesModified.add(f.getPath());
					}

					// Any changeset that touches .hgtags marks the push as having new tags.
					if (HGTAGS_NAME.equals(f.getPath())) {
						getChangeSetInfo().newTags = true;
					}
				}

				cs.setChangeFiles(fileDtos);
			}

			// The diff text is stored under the changeset's revision, and the stream is closed in
			// finally even when hg fails.
			if (showDiffs && !filesModified.isEmpty()) {
				DiffOutputStream out = new DiffOutputStream();
				try {
					getDiffs(change.getRevision(), filesModified, out);
					changesetsToDiffMap.put(cs.getRevision(), out.toString(encoding));
				} finally {
					out.close();
				}
			}
		}
		return commits;
	}

	/**
	 * Runs hg diff -c for the node, limited to the given files, and writes the result to dst as
	 * its length, a space, the diff and a trailing space, so "abc" becomes "3 abc ". The length is
	 * the number of Java chars, not bytes.
	 */
	private void getDiffs(String node, List<String> fileMods, DiffOutputStream dst) throws IOException {
		List<String> command = createHgCommand();
		command.add("diff");
		command.add("-c");
		command.add(node);
		command.addAll(fileMods);

		DiffOutputStream out = new DiffOutputStream();
		getExecutor().execute(command, out, null, null, new File(getRepositoryPath()));
		String diff = out.toString(encoding);
		out.close();
		String s = diff.length() + " " + diff + " ";
		dst.write(s.getBytes(encoding));
	}

	private List<String> createHgCommand() {
		return createHgCommand(encoding);
	}
	
	/**
	 * Every hg command starts with the executable, the output encoding and -y, which makes hg
	 * answer yes to any prompt instead of waiting for input.
	 */
	private List<String> createHgCommand(String enc) {
		List<String> command = new ArrayList<String>();
		command.add(EXECUTABLE);
		command.add("--encoding");
		command.add(enc);
		command.add("-y");
		return command;
	}
}
