/*
 * Builds change-set DTOs for Mercurial push hooks by running the hg executable. Hook arguments
 * supply the first new node, the push source and the remote URL. createPushInfo drops pull and
 * unbundle sources (and strip before the push), reads the repository id from .hg/hgrc, then lists
 * the changesets from that node to tip through hg log in XML style. Post-push runs also diff the
 * modified files. findNewBranchesOrTags runs one hg log per branch to check whether that branch's
 * first commit arrived in this push.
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
	 * Filled from hook arguments by setCommonChangegroupInfo; a field keeps its earlier value when
	 * its flag is missing.
	 */
	private String source, url;

	/**
	 * First new node of the push; if null or empty, hg log is run without a revision range.
	 */
	private String newRevisionId;

	public HgClient() {
		setType(ScmRepositoryType.hg);
	}

	@Override
	protected List<ScmChangeSetDto> createPrePushInfo(List<String> arguments) throws Exception {
		return createPushInfo(arguments, true);
	}

	private List<ScmChangeSetDto> createPushInfo(List<String> arguments, boolean pre) throws Exception {
		setCommonChangegroupInfo(arguments);
		if (pre) {
			// Pre mode returns null for the unbundle, pull and strip sources, and post mode only
			// for unbundle and pull, so no changesets are reported for those.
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

		// The working directory serves both as the repository path and as the base for .hg/hgrc,
		// where the repository id is read.
		getChangeSetInfo().repositoryId = readRepositoryId(dir, ".hg/hgrc");
        // Diffs are requested only in the post-push run.
        List<ScmChangeSetDto> changesets = processChangesets(!pre);
        getChangeSetInfo().newBranches = findNewBranchesOrTags(changesets);
        return changesets;
	}

	/**
	 * Returns the branches whose first commit is among the given changesets
	 * @param changesets
	 * @return
	 * @throws IOException
	 */
	private List<String> findNewBranchesOrTags(List<ScmChangeSetDto> changesets) throws IOException {
		if (changesets == null || changesets.isEmpty()) {
			return Collections.emptyList();
		}
		// Tags include the branch names that processChangesets added, so branches and tags are
		// checked together.
		Set<String> branches = new HashSet<String>();
		List<String> changeSetIds = new ArrayList<String>();
		for (ScmChangeSetDto change : changesets) {
			changeSetIds.add(change.getRevision());
			String[] tags = change.getTags();
			if (tags == null || tags.length == 0) {
				continue;
			}
			if (log.isDebugEnabled()) {
				log.debug("Tags/branches: " + StringUtils.join(tags, ","));
			}
			branches.addAll(Arrays.asList(tags));
		}
		// Empty, default and tip are removed before any branch lookup.
		branches.removeAll(Arrays.asList("", "default", "tip"));
		log.info("Changesets on branches: " + StringUtils.join(branches, ","));

		List<String> newBranches = new ArrayList<String>();
		if (!branches.isEmpty()) {
			// A name counts as new when its first commit is among this push's revisions. For
			// example, if the push holds r5 and r6 and the branch began at r5, it is reported.
			for (String branch : branches) {
				String id = findFirstCommitOfBranch(branch);
				if (changeSetIds.contains(id)) {
					newBranches.add(branch);
				}
			}
		}
		if (newBranches.isEmpty()) {
			log.info("No new branches");
		} else {
			log.info("New branches: " + StringUtils.join(newBranches, ","));
		}
		return newBranches;
	}

	@Override
	protected List<ScmChangeSetDto> createPostPushInfo(List<String> arguments) throws Exception {
		return createPushInfo(arguments, false);
	}

	/**
	 * Filters out from arguments the important information:
	 *
	 * - newRevisionId (oldest changeset which was added)
	 * - source and url for determining the pusher user
	 *
	 * @param arguments
	 */
	private void setCommonChangegroupInfo(List<String> arguments) {
		// Each flag's value is the argument right after it.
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

		// The pusher is the text after the last colon of the URL, e.g. a:b:c gives c; a URL
		// without a colon leaves the pusher unchanged.
		if (url != null) {
			int i = url.lastIndexOf((int)':');
			if (i > -1) {
				pusher = url.substring(i + 1);
			}
		}
	}

	/**
	 * Runs hg log --debug in XML style through an anonymous HgXmlChangeLogProcessor; call()
	 * returns the change sets built from that output.
	 */
	private List<ScmChangeSet> getOutgoingChangesets(final String node) throws IOException {
		HgXmlChangeLogProcessor processor = new HgXmlChangeLogProcessor(){
			public void executeChangeLog(OutputStream out, String enc) throws SAXException, java.io.IOException {
                List<String> command = createHgCommand(enc);
				command.add("log");
				command.add("--debug");
                if (node != null && node.length() != 0) {
                    command.add("--rev");
                    // A node without a colon becomes node:tip, covering everything from it to the
                    // tip; a node that already contains a colon is used as the range as given.
                    if (node.indexOf( (int) ':') == -1) {
                    	command.add( node + ":tip" );
                    } else {
                        command.add( node );
                    }
                }
                command.add("--style");
                command.add("xml");
				getExecutor().execute(command, out, null, null, new File(getRepositoryPath()));
			};
		};
		List<ScmChangeSet> result = processor.call();
		return result;
	}

	/**
	 * The commits list, diff map and branch set are attached to the change-set info before the
	 * loop, so they fill in place as each changeset is processed.
	 */
	private List<ScmChangeSetDto> processChangesets(boolean showDiffs) throws Exception {
        List<ScmChangeSet> changesets = getOutgoingChangesets(newRevisionId);
    	ScmChangeSetDto push = new ScmChangeSetDto();
    	push.setType(ScmChangeSetDto.PUSH);
    	push.setSubmitterName(pusher);
    	if (StringUtils.isBlank(pusher)) {
    		log.warn("No pusher is available");
    	}
    	List<ScmChangeSetDto> commits = new ArrayList<ScmChangeSetDto>( changesets.size() );
		getChangeSetInfo().changesets = commits;

    	Map<String, String> changesetsToDiffMap = new HashMap<String, String>();
        getChangeSetInfo().changesetsToDiffMap = changesetsToDiffMap;

		final Set<String> branches = new HashSet<String>();
		getChangeSetInfo().branches = branches;
        for (ScmChangeSet change : changesets) {
        	ScmChangeSetDto cs = new ScmChangeSetDto();
        	commits.add( cs );
        	cs.setParent(push);

        	String node = change.getRevision();
        	cs.setRevision( node );

        	String author = trim(change.getAuthor());
    		cs.setAuthorName( author );

    		String description = trim(change.getMessage());
    		cs.setDescription( description );

    		cs.setSubmittedAt( change.getDate() );

    		cs.setTag( change.getTag() );

    		String branch = trim(change.getBranch());
    		cs.addTag(branch);
            // Only non-empty branch names enter the branch set, while the branch is added to the
            // tags either way.
            if (!StringUtils.isEmpty(branch)) {
            	branches.add(branch);
            }
            try {
            	cs.setParents(Arrays.asList( change.getParentRevisions().split("\\s") ));
            } catch (Exception ex) {
            }

        	List<String> filesModified = new ArrayList<String>();

        	Collection<ScmChangeFile> files = change.getChangedFiles();
        	Set<ScmChangeFileDto> fileDtos = new TreeSet<ScmChangeFileDto>();

        	// A change set without a file collection gets no change files and produces no diff.
        	if (files != null) {
	        	for (ScmChangeFile f : files) {
	        		ScmChangeFileDto dto = new ScmChangeFileDto();
	        		dto.setAction(f.getAction());
	        		dto.setFileName(getFileNameFromPath(f.getPath()));
	        		dto.setDirName(getDirectoryNameFromPath(f.getPath()));
	    			dto.setOldRevision(f.getOldRevision());
	        		dto.setNewRevision(f.getNewRevision());
	        		dto.setCopyPath(f.getCopyPath());
	        		dto.setScmChangeSet(cs);
	        		fileDtos.add(dto);
	        		if (showDiffs && "M".equals(f.getAction())) {
    					filesModified.add(f.getPath());
    				}
	        		// Any change to .hgtags marks the push as carrying new tags.
	        		if (HGTAGS_NAME.equals(f.getPath())) {
		        		// hgtags file contains the list of tags in the repository
	        			getChangeSetInfo().newTags = true;
	        		}
	        	}
	        	cs.setChangeFiles(fileDtos);
        	}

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
	 * Gets new diffs for files
	 * @param node
	 * @param fileMods
	 * @param dst
	 * @throws IOException
	 */
	private void getDiffs(String node, List<String> fileMods, DiffOutputStream dst) throws IOException {
		// Runs hg diff -c for the one changeset, limited to the given files, in the repository
		// directory.
		List<String> command = createHgCommand();
		command.add("diff");
		command.add("-c");
		command.add(node);
		command.addAll(fileMods);
		DiffOutputStream out = new DiffOutputStream();
        getExecutor().execute(command, out, null, null, new File(getRepositoryPath()));
        String diff = out.toString(encoding);
		out.close();
		// length-prefixed diff text
		String s =  (diff.length() + " " + diff + " ");
        // The prefix counts characters of the decoded text, not encoded bytes; a diff abc is
        // written as "3 abc " with a trailing space.
        dst.write(s.getBytes(encoding));
	}

	/**
	 * Returns the oldest node on the branch. The revset runs from revision 0 to the branch name,
	 * -b keeps only that branch, --limit 1 takes the first entry, and the template prints only its
	 * node id.
	 */
	private String findFirstCommitOfBranch(final String branchName) throws IOException {
		List<String> command = createHgCommand();
		command.add("log");
		command.add("--rev");
		command.add("0:\"" + branchName + "\"");
		command.add("-b");
		command.add(branchName);
		command.add("--limit");
		command.add("1");
		command.add("--template");
		command.add("{node}");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Runs with a null working directory, unlike the other hg calls, which pass the repository
        // path.
        getExecutor().execute(command, out, null, null, null);
        out.close();
		String result = out.toString(encoding).trim();
        if(log.isDebugEnabled()){
            log.debug("First changeset-id is <" + result + "> on branch <" + branchName + ">");
		}
		return result;
	}

	private List<String> createHgCommand() {
        return createHgCommand(encoding);
    }

    /**
     * Every command starts with the executable, the output encoding and -y, Mercurial's
     * non-interactive flag, so hg does not wait for a prompt.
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
