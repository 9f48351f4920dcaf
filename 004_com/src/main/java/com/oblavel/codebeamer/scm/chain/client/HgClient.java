/*
 * Turns a Mercurial changegroup hook call into change set DTOs by reading the hook arguments and
 * running the hg executable. Both push entry points first copy the node id, source and URL from
 * the arguments into fields, and later calls read that shared state, so it has to happen first.
 * For sources other than unbundle and pull (and strip before a push), they set the user,
 * repository path and id, then run hg log from the new node to tip as XML and build one DTO per
 * changeset. After a push, file revisions are also chained and diffs of modified files collected.
 * Branch names on the changesets are checked against each branch's first commit to report which
 * branches are new.
 */
package com.oblavel.codebeamer.scm.chain.client;

import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmPushDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.chain.HgUtils;
import com.oblavel.codebeamer.utils.diff.DiffOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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
import org.xml.sax.InputSource;

/**
 * Collects Mercurial changegroup information by running the hg executable
 * and converts it into change set DTOs.
 */
public class HgClient extends ExecutableClient {
	private static final Logger log = Logger.getLogger(HgClient.class);
	/**
	 * Command name that starts every hg command list; the commands are run through the executor
	 * provided by the superclass.
	 */
	private static String EXECUTABLE = "hg";
	private static final String encoding = "utf-8";
	private static final String HGTAGS_NAME = ".hgtags";
	private String source;
	private String url;
	private String pusher;
	/**
	 * First node of the incoming changegroup, taken from -nodeid; it becomes the start of the hg
	 * log range node:tip.
	 */
	private String newRevisionId;

	public HgClient() {
		setType(ScmRepositoryType.hg);
	}

	@Override
	protected List<ScmChangeSetDto> createPrePushInfo(List<String> arguments) throws Exception {
		setCommonChangegroupInfo(arguments);
		List<ScmChangeSetDto> changesets = null;
		// Precondition: the arguments must contain -source with a value, because source is
		// dereferenced here; for the skipped sources the method returns null, not an empty list.
		if (!(source.equals("unbundle") || source.equals("pull") || source.equals("strip"))) {
			// A user name from the environment overrides the pusher derived from the hg URL.
			String userName = readUserNameFromEnv();
			if (userName != null) {
				pusher = userName;
			}

			setUser(pusher);
			String dir = getWorkingDir();
			setRepositoryPath(dir);
			setRepositoryId(readRepositoryId(dir, ".hg/hgrc"));
			// Before a push, neither diffs nor the previous node are computed, so file revisions
			// stay as hg log reported them.
			changesets = processChangesets(false, false);
			setNewBranches(findNewBranchesOrTags(changesets));
		}

		return changesets;
	}

	/**
	 * A branch counts as new when its earliest changeset, as found by hg, is one of the pushed
	 * revisions. Example: revisions A and B are pushed and B is on branch feature; if the first
	 * commit of feature is B, then feature is returned. Empty and null input return an empty list
	 * without running hg.
	 */
	private List<String> findNewBranchesOrTags(List<ScmChangeSetDto> changesets) throws IOException {
		if(changesets==null || changesets.isEmpty())
			return Collections.emptyList();

		Set<String> branches = new HashSet<String>();
		List<String> changeSetIds = new ArrayList<String>();
		for(ScmChangeSetDto change: changesets) {
			changeSetIds.add(change.getRevision());
			String[] tags = change.getTags();
			if(tags==null || tags.length==0)
				continue;
			
			if(log.isDebugEnabled())
				log.debug("Tags/branches: " + StringUtils.join(tags, ","));

			for(String tag: tags) {
				// Empty names, default and tip are never reported as branches.
				if(tag.length()==0 || "default".equals(tag) || "tip".equals(tag))
					continue;

				branches.add(tag);
			}
		}

		log.info("Changesets on branches: " + StringUtils.join(branches, ","));

		List<String> newBranches = new ArrayList<String>();
		if(!branches.isEmpty()) {
			for(String branch: branches) {
				// Runs one hg process for each distinct branch name.
				String id = findFirstCommitOfBranch(branch);
				// The node hg returns is trimmed, so it can match the full revision strings
				// collected above.
				if(changeSetIds.contains(id))
					newBranches.add(branch);
			}

			if(newBranches.isEmpty()) {
				log.info("No new branches");
			} else {
				log.info("New branches: " + StringUtils.join(newBranches, ","));
			}
		}

		return newBranches;
	}

	@Override
	protected List<ScmChangeSetDto> createPostPushInfo(List<String> arguments) throws Exception {
		setCommonChangegroupInfo(arguments);

		List<ScmChangeSetDto> changesets = null;
		// Unlike the pre-push path, a strip source is processed here.
		if (!(source.equals("unbundle") || source.equals("pull"))) {
			String userName = readUserNameFromEnv();
			if (userName != null) {
				pusher = userName;
			}

			String dir = getWorkingDir();
			setRepositoryPath(dir);
			setRepositoryId(readRepositoryId(dir, ".hg/hgrc"));
			// After a push, diffs are collected and each file gets old and new revisions.
			changesets = processChangesets(true, true);
			setNewBranches(findNewBranchesOrTags(changesets));
		}

		return changesets;
	}

	/**
	 * Each flag is followed by its value, so a flag that is the last argument throws
	 * IndexOutOfBoundsException. An absent flag leaves the field's earlier value. The pusher is
	 * the text after the last colon of the URL; for example, x:y:z gives z.
	 */
	private void setCommonChangegroupInfo(List<String> arguments) {
		int index = -1;
		if((index = arguments.indexOf("-nodeid"))!=-1) {
			newRevisionId = arguments.get(index + 1);
		}

		if((index = arguments.indexOf("-source"))!=-1) {
			source = arguments.get(index + 1);
		}

		if((index = arguments.indexOf("-hgurl")) != -1 ) {
			url = arguments.get(index + 1);
		}

		if (url != null) {
			int colonIndex = url.lastIndexOf(':');
			if (colonIndex > -1)
				pusher = url.substring(colonIndex + 1);
		}
	}

	/**
	 * The hg output is written to a temporary file and then parsed by HgUtils. The file is kept
	 * when trace logging is on, so the path logged below can be inspected.
	 */
	private List<ScmChangeSet> getOutgoingChangesets(String node) throws IOException {
		// parse file
		List<String> command = new ArrayList<String>();
		command.add(EXECUTABLE);
		command.add("log");
		command.add("--rev");
		// The range node:tip is inclusive, so the changegroup's first node is part of the result.
		command.add(node + ":tip");
		command.add("--verbose");
		command.add("--style");
		command.add("xml");

		File outFile = File.createTempFile("cbhglog", ".xml");
		if(log.isTraceEnabled())
			log.trace("Storing into <" + outFile + ">");

		try {
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
			try {
				// The stream is closed in finally before the file is read back, so all buffered
				// output has been flushed.
				getExecutor().execute(command, out, null, null, null);
			} finally {
				out.close();
			}

			BufferedInputStream input = new BufferedInputStream(new FileInputStream(outFile));
			try {
				return HgUtils.getScmChangeSets(new InputSource(input));
			} finally {
				input.close();
			}
		} finally {
			if(!log.isTraceEnabled())
				outFile.delete();
		}
	}

	/**
	 * Each changeset's files get the previous changeset as old revision and the changeset itself
	 * as new revision; the first changeset uses the node from getPreviousNode. Example: for C1 and
	 * C2, C1's files get prev to C1 and C2's files get C1 to C2. This relies on the list being in
	 * hg log order.
	 */
	private void setOldNewRevisions(List<ScmChangeSet> changesets) throws IOException {
		String lastRevision = getPreviousNode(changesets.size());
		for (ScmChangeSet change : changesets) {
			if (change.getChangedFiles() != null) {
					for (ScmChangeFile file : change.getChangedFiles()) {
						file.setOldRevision(lastRevision);
						file.setNewRevision(change.getRevision());
					}
			}
			lastRevision = change.getRevision();
		}
	}

	/**
	 * All DTOs share one ScmPushDto that carries the pusher name.
	 */
	private List<ScmChangeSetDto> processChangesets(boolean showDiffs, boolean getPreviousNode) throws Exception {
		// parse file
		List<ScmChangeSet> changesets = getOutgoingChangesets(newRevisionId);
		if (getPreviousNode)
			setOldNewRevisions(changesets);

		ScmPushDto push = new ScmPushDto();
		push.setSubmitterName(pusher);
		List<ScmChangeSetDto> commits = new ArrayList<ScmChangeSetDto>(changesets.size());
		Map<String, String> changesetsToDiffMap = new HashMap<String, String>();
		for (ScmChangeSet change : changesets) {
			final ScmChangeSetDto cs = new ScmChangeSetDto();
			commits.add(cs);
			cs.setPush(push);

			// parse the response for this commit
			String node = change.getRevision();
			cs.setRevision(node);

			String author = trim(change.getAuthor());
			cs.setAuthorName(author);

			String description = trim(change.getMessage());
			cs.setDescription(description);
			cs.setSubmittedAt(change.getDate());

			String branch = trim(change.getBranch());
			cs.setTag(branch);
			
			try {
				// The parent string is split on whitespace; any exception, such as a null parent
				// string, is swallowed and the parents stay unset.
				cs.setParents( Arrays.asList(change.getParentRevisions().split("\\s")) );
			} catch (Exception ex) {
			}

			List<String> filesModified = new ArrayList<String>();
			Collection<ScmChangeFile> files = change.getChangedFiles();
			// A TreeSet keeps the file DTOs in compareTo order and drops entries that compare as
			// equal.
			Set<ScmChangeFileDto> fileDtos = new TreeSet<ScmChangeFileDto>();
			if (files != null) {
				for (ScmChangeFile f: files) {
					ScmChangeFileDto dto = new ScmChangeFileDto();
					dto.setAction(f.getAction());
					dto.setFileName(getFileNameFromPath(f.getPath()));
					dto.setDirName(getDirectoryNameFromPath(f.getPath()));
					dto.setOldRevision(f.getOldRevision());
					dto.setNewRevision(f.getNewRevision());
					dto.setCopyPath(f.getCopyPath());
					dto.setScmChangeSet(cs);

					fileDtos.add(dto);
					// Only modified files are diffed; added and removed files are left out.
					if (showDiffs && "M".equals(f.getAction())) {
						filesModified.add(f.getPath());
					}

					// A changeset that touches .hgtags flags new tags for the whole push.
					if(HGTAGS_NAME.equals(f.getPath())) {
						setNewTags(true);
					}
				}
				cs.setChangeFiles(fileDtos);
			}

			if(showDiffs && !filesModified.isEmpty()) {
				DiffOutputStream out = new DiffOutputStream();
				try {
					getDiffs(change.getRevision(), filesModified, out);
					// Keyed by revision. The same map is set again after each changeset, so it
					// ends up holding every diff.
					changesetsToDiffMap.put(cs.getRevision(), out.toString(encoding));
				} finally {
					out.close();
				}

				setChangesetToDiffMap(changesetsToDiffMap);
			}
		}

		return commits;
	}

	/**
	 * Runs hg diff -c on the node for the listed files and appends to dst the diff length in
	 * characters, a space, the diff, and a space. Example: a diff abc is written as "3 abc ".
	 */
	private void getDiffs(String node, List<String> fileMods, DiffOutputStream dst) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(EXECUTABLE);
		command.add("diff");
		command.add("--encoding");
		command.add(encoding);
		command.add("-c");
		command.add(node);
		command.addAll(fileMods);

		DiffOutputStream out = new DiffOutputStream();
		getExecutor().execute(command, out, null, null, null);

		String diff = out.toString(encoding);
		out.close();

		String s = diff.length() + " " + diff + " ";
		dst.write(s.getBytes(encoding));
	}

	private String getPreviousNode(int numberOfCommits) throws IOException {
		// get prev. revision from HG log
		List<String> command = new ArrayList<String>();
		command.add(EXECUTABLE);
		command.add("log");
		command.add("--rev");
		// Negative revisions count back from tip, where -1 is tip, so with 3 pushed commits -4
		// names the changeset just before them, as long as they are the newest.
		command.add("-" + (numberOfCommits + 1));
		command.add("--template");
		command.add("{node}");
		command.add("--encoding");
		command.add(encoding);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		getExecutor().execute(command, out, null, null, null);
		out.close();

		// Not trimmed, so any trailing whitespace in hg's output reaches the file revisions.
		String result = out.toString(encoding);
		log.info("getPreviousNode() <" + result + ">");

		return result;
	}

	private String findFirstCommitOfBranch(String branchName) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(EXECUTABLE);
		command.add("log");
		command.add("--rev");
		// Find the first changeset on this branch
		command.add("0:\"" + branchName + "\"");
		command.add("-b");
		command.add(branchName);
		command.add("--limit");
		command.add("1");
		command.add("--template");
		command.add("{node}");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		getExecutor().execute(command, out, null, null, null);
		out.close();
		String result = out.toString(encoding).trim();

		if(log.isDebugEnabled())
			log.debug("First changeset-id is <" + result + "> on branch <" + branchName + ">");

		return result;
	}
}
